/*
 * Stand-in for the outside lightweight GUI toolkit org.zaval (LwVCL), which no registry serves.
 * Written from the project's own callers: only what they use.
 */
package org.zaval.lw.event;

/**
 * A mouse event at (x, y) of the component that receives it. The mask holds the AWT modifiers.
 */
public class LwMouseEvent extends LwAWTEvent
{
    public static final int MOUSE_PRESSED = 1;
    public static final int MOUSE_CLICKED = 2;
    public static final int MOUSE_RELEASED = 3;
    public static final int MOUSE_ENTERED = 4;
    public static final int MOUSE_EXITED = 5;

    private int x, y, mask, clicks;

    public LwMouseEvent(Object src, int id, int x, int y, int mask, int clicks)
    {
        super(src, id);
        this.x = x;
        this.y = y;
        this.mask = mask;
        this.clicks = clicks;
    }

    public int getX()
    {
        return x;
    }

    public int getY()
    {
        return y;
    }

    public int getMask()
    {
        return mask;
    }

    public int getClickCount()
    {
        return clicks;
    }
}
