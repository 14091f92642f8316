/*
 * Stand-in for the outside lightweight GUI toolkit org.zaval (LwVCL), which no registry serves.
 * Written from the project's own callers: only what they use.
 */
package org.zaval.lw.event;

public interface LwMouseMotionListener
{
    void startDragged(LwMouseMotionEvent e);
    void mouseDragged(LwMouseMotionEvent e);
    void endDragged(LwMouseMotionEvent e);
    void mouseMoved(LwMouseMotionEvent e);
}
