/*
 * Stand-in for the outside lightweight GUI toolkit org.zaval (LwVCL), which no registry serves.
 * Written from the project's own callers: only what they use.
 */
package org.zaval.lw.event;

/**
 * Focus gained (FOCUS_GAINED, 8192) or lost (FOCUS_LOST, 4096).
 */
public class LwFocusEvent extends LwAWTEvent
{
    public static final int FOCUS_LOST = 4096;
    public static final int FOCUS_GAINED = 8192;

    public LwFocusEvent(Object src, int id)
    {
        super(src, id);
    }
}
