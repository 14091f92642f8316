/*
 * Stand-in for the outside lightweight GUI toolkit org.zaval (LwVCL), which no registry serves.
 * Written from the project's own callers: only what they use.
 */
package org.zaval.lw;

import java.awt.Dimension;
import java.awt.Rectangle;

/**
 * What a layout reads and sets on each child.
 */
public interface Layoutable
{
    Rectangle getBounds();
    Dimension getPreferredSize();
    Dimension getSize();
    boolean isVisible();
    void setLocation(int x, int y);
    void setSize(int w, int h);
}
