/*
 * Stand-in for the outside lightweight GUI toolkit org.zaval (LwVCL), which no registry serves.
 * Written from the project's own callers: only what they use.
 */
package org.zaval.lw.event;

/**
 * An action of a button, spin, slider or switch; data says what happened, if anything.
 */
public class LwActionEvent extends LwAWTEvent
{
    private Object data;

    public LwActionEvent(Object src)
    {
        this(src, null);
    }

    public LwActionEvent(Object src, Object data)
    {
        super(src, 1);
        this.data = data;
    }

    public Object getData()
    {
        return data;
    }
}
