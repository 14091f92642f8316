/*
 * Stand-in for the outside lightweight GUI toolkit org.zaval (LwVCL), which no registry serves.
 * Written from the project's own callers: only what they use.
 */
package org.zaval.lw.grid;

import java.util.Vector;

import org.zaval.lw.LwComponent;
import org.zaval.lw.LwPanel;

/**
 * The base of the grids: columns of set widths, and a caption added as TOP_CAPTION_EL.
 */
public class LwGrid extends LwPanel
{
    public static final Integer TOP_CAPTION_EL = new Integer(1);

    private Vector widths = new Vector();
    LwGridCaption caption;

    public void add(Object constr, LwComponent c)
    {
        if (TOP_CAPTION_EL.equals(constr))
            caption = (LwGridCaption)c;
        super.add(constr, c);
    }

    public void setColWidth(int col, int w)
    {
        if (col >= widths.size())
            widths.setSize(col + 1);
        widths.setElementAt(new Integer(w), col);
        invalidate();
        repaint();
    }

    public int getColWidth(int col)
    {
        Object w = col < widths.size() ? widths.elementAt(col) : null;
        return w == null ? 100 : ((Integer)w).intValue();
    }

    public int getColCount()
    {
        return Math.max(widths.size(), caption == null ? 0 : caption.getTitleCount());
    }
}
