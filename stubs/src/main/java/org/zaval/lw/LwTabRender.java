/*
 * Stand-in for the outside lightweight GUI toolkit org.zaval (LwVCL), which no registry serves.
 * Written from the project's own callers: only what they use.
 */
package org.zaval.lw;

import java.awt.Dimension;
import java.awt.Graphics;

/**
 * The title of a notebook tab: its text with some room around it.
 */
public class LwTabRender extends LwTextRender
{
    public LwTabRender(String s)
    {
        super(s);
    }

    public void paint(Graphics g, int x, int y, int w, int h, Drawable d)
    {
        super.paint(g, x + 6, y, w - 12, h, d);
    }

    protected Dimension calcPreferredSize()
    {
        Dimension d = super.calcPreferredSize();
        d.width += 12;
        d.height += 4;
        return d;
    }
}
