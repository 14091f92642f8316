/*
 * Stand-in for the outside lightweight GUI toolkit org.zaval (LwVCL), which no registry serves.
 * Written from the project's own callers: only what they use.
 */
package org.zaval.lw.grid;

import java.awt.Dimension;
import java.awt.Graphics;
import java.util.Vector;

import org.zaval.lw.LwBorder;
import org.zaval.lw.LwCanvas;
import org.zaval.lw.LwTextRender;

/**
 * The column titles over a grid, each as wide as its column.
 */
public class LwGridCaption extends LwCanvas
{
    private LwGrid grid;
    private Vector titles = new Vector();

    public LwGridCaption(LwTreeGrid grid)
    {
        this.grid = grid;
    }

    public void putTitle(int col, String s)
    {
        if (col >= titles.size())
            titles.setSize(col + 1);
        titles.setElementAt(new LwTextRender(s), col);
        invalidate();
        repaint();
    }

    public int getTitleCount()
    {
        return titles.size();
    }

    protected Dimension calcPreferredSize()
    {
        int w = 0;
        for (int i = 0; i < grid.getColCount(); i++)
            w += grid.getColWidth(i);
        return new Dimension(w, new LwTextRender("").getPreferredSize().height + 6);
    }

    public void paint(Graphics g)
    {
        int x = 0;
        for (int i = 0; i < grid.getColCount(); i++) {
            int w = grid.getColWidth(i);
            new LwBorder(LwBorder.RAISED).paint(g, x, 0, w, getHeight(), this);
            LwTextRender r = i < titles.size() ? (LwTextRender)titles.elementAt(i) : null;
            if (r != null)
                r.paint(g, x + 4, 0, w - 8, getHeight(), this);
            x += w;
        }
    }
}
