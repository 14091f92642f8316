/*
 * Stand-in for the outside lightweight GUI toolkit org.zaval (LwVCL), which no registry serves.
 * Written from the project's own callers: only what they use.
 */
package org.zaval.lw.event;

public class LwWinEvent extends LwAWTEvent
{
    public static final int WIN_CLOSED = 2;

    public LwWinEvent(Object src, int id)
    {
        super(src, id);
    }
}
