/*
 * Stand-in for the outside lightweight GUI toolkit org.zaval (LwVCL), which no registry serves.
 * Written from the project's own callers: only what they use.
 */
package org.zaval.lw.event;

public interface LwKeyListener
{
    void keyPressed(LwKeyEvent e);
    void keyReleased(LwKeyEvent e);
    void keyTyped(LwKeyEvent e);
}
