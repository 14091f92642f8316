/*
 * Stand-in for the outside lightweight GUI toolkit org.zaval (LwVCL), which no registry serves.
 * Written from the project's own callers: only what they use.
 */
package org.zaval.lw;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;

/**
 * Children in a row (direction 1) or a column (2) at their preferred sizes, with a gap between
 * them. The row is placed by ax (1 left, 2 right, else centre) and each child in it by ay (4 top,
 * 8 bottom, else centre); a column the other way round.
 */
public class LwFlowLayout implements LwLayout
{
    private int ax, ay, dir, gap = 4;

    public LwFlowLayout()
    {
        this(0, 0, 1);
    }

    public LwFlowLayout(int ax, int ay)
    {
        this(ax, ay, 1);
    }

    public LwFlowLayout(int ax, int ay, int dir)
    {
        this.ax = ax;
        this.ay = ay;
        this.dir = dir;
    }

    public void componentAdded(Object constr, Layoutable c, int index)
    {
    }

    public void componentRemoved(Layoutable c, int index)
    {
    }

    public Dimension calcPreferredSize(LayoutContainer t)
    {
        Dimension r = new Dimension();
        int n = 0;
        for (int i = 0; i < t.count(); i++) {
            Layoutable c = t.get(i);
            if (!c.isVisible())
                continue;
            Dimension d = c.getPreferredSize();
            if (dir == 1) {
                r.width += d.width + (n > 0 ? gap : 0);
                r.height = Math.max(r.height, d.height);
            }
            else {
                r.height += d.height + (n > 0 ? gap : 0);
                r.width = Math.max(r.width, d.width);
            }
            n++;
        }
        return r;
    }

    private static int place(int free, int align, int start, int end)
    {
        return align == start ? 0 : align == end ? free : free / 2;
    }

    public void layout(LayoutContainer t)
    {
        Dimension size = t.getSize(), ps = calcPreferredSize(t);
        Insets in = t.getInsets();
        Point off = t.getLayoutOffset();
        int left = in.left + off.x, top = in.top + off.y;
        int w = size.width - left - in.right, h = size.height - top - in.bottom;
        int x = left, y = top;
        if (dir == 1)
            x += place(w - ps.width, ax, 1, 2);
        else
            y += place(h - ps.height, ay, 4, 8);
        for (int i = 0; i < t.count(); i++) {
            Layoutable c = t.get(i);
            if (!c.isVisible())
                continue;
            Dimension d = c.getPreferredSize();
            c.setSize(d.width, d.height);
            if (dir == 1) {
                c.setLocation(x, top + place(h - d.height, ay, 4, 8));
                x += d.width + gap;
            }
            else {
                c.setLocation(left + place(w - d.width, ax, 1, 2), y);
                y += d.height + gap;
            }
        }
    }
}
