/*
 * Stand-in for the outside lightweight GUI toolkit org.zaval (LwVCL), which no registry serves.
 * Written from the project's own callers: only what they use.
 */
package org.zaval.lw.event;

public class LwMouseMotionEvent extends LwMouseEvent
{
    public static final int MOUSE_MOVED = 10;
    public static final int MOUSE_DRAGGED = 11;
    public static final int START_DRAGGED = 12;
    public static final int END_DRAGGED = 13;

    public LwMouseMotionEvent(Object src, int id, int x, int y, int mask)
    {
        super(src, id, x, y, mask, 0);
    }
}
