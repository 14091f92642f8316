/*
 * Stand-in for the outside lightweight GUI toolkit org.zaval (LwVCL), which no registry serves.
 * Written from the project's own callers: only what they use.
 */
package org.zaval.lw;

/**
 * Paints desktops through an off-screen buffer or straight to the screen.
 */
public class LwPaintManImpl extends LwPaintManager
{
    boolean doubleBuffer = true;

    public void useDoubleBuffer(boolean b)
    {
        doubleBuffer = b;
    }
}
