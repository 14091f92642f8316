/*
 * Stand-in for the outside lightweight GUI toolkit org.zaval (LwVCL), which no registry serves.
 * Written from the project's own callers: only what they use.
 */
package org.zaval.lw.event;

public interface LwMouseListener
{
    void mouseClicked(LwMouseEvent e);
    void mousePressed(LwMouseEvent e);
    void mouseReleased(LwMouseEvent e);
    void mouseEntered(LwMouseEvent e);
    void mouseExited(LwMouseEvent e);
}
