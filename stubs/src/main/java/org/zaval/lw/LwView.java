/*
 * Stand-in for the outside lightweight GUI toolkit org.zaval (LwVCL), which no registry serves.
 * Written from the project's own callers: only what they use.
 */
package org.zaval.lw;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;

/**
 * Paints something into a rectangle for a drawable. The type says how a picture fills it:
 * 1 stretched, 2 tiled, 3 at its own size.
 */
public abstract class LwView
{
    public static final int STRETCH = 1, MOSAIC = 2, ORIGINAL = 3;

    protected int type;

    public LwView()
    {
        this(STRETCH);
    }

    public LwView(int type)
    {
        this.type = type;
    }

    public abstract void paint(Graphics g, int x, int y, int w, int h, Drawable d);

    public Dimension getPreferredSize()
    {
        return calcPreferredSize();
    }

    protected Dimension calcPreferredSize()
    {
        return new Dimension();
    }

    /** The room a border view takes at the edges; none for the others. */
    public Insets getInsets()
    {
        return new Insets(0, 0, 0, 0);
    }
}
