/*
 * Stand-in for the outside lightweight GUI toolkit org.zaval (LwVCL), which no registry serves.
 * Written from the project's own callers: only what they use.
 */
package org.zaval.lw;

import java.awt.Dimension;
import java.awt.Insets;
import java.util.Hashtable;

/**
 * Children at the north, south, west and east edges at their preferred sizes; the centre one
 * takes what is left.
 */
public class LwBorderLayout implements LwLayout
{
    public static final Integer NORTH = new Integer(1);
    public static final Integer SOUTH = new Integer(2);
    public static final Integer WEST = new Integer(3);
    public static final Integer EAST = new Integer(4);
    public static final Integer CENTER = new Integer(5);

    private int hgap, vgap;
    private Hashtable places = new Hashtable();

    public LwBorderLayout()
    {
        this(0, 0);
    }

    public LwBorderLayout(int hgap, int vgap)
    {
        this.hgap = hgap;
        this.vgap = vgap;
    }

    public void componentAdded(Object constr, Layoutable c, int index)
    {
        places.put(c, constr instanceof Integer ? constr : CENTER);
    }

    public void componentRemoved(Layoutable c, int index)
    {
        places.remove(c);
    }

    private Layoutable at(LayoutContainer t, Integer place)
    {
        for (int i = t.count() - 1; i >= 0; i--) {
            Layoutable c = t.get(i);
            if (c.isVisible() && place.equals(places.get(c)))
                return c;
        }
        return null;
    }

    private static Dimension ps(Layoutable c)
    {
        return c == null ? new Dimension() : c.getPreferredSize();
    }

    public Dimension calcPreferredSize(LayoutContainer t)
    {
        Dimension n = ps(at(t, NORTH)), s = ps(at(t, SOUTH)), w = ps(at(t, WEST));
        Dimension e = ps(at(t, EAST)), c = ps(at(t, CENTER));
        int width = w.width + c.width + e.width + (w.width > 0 ? hgap : 0) + (e.width > 0 ? hgap : 0);
        int height = Math.max(c.height, Math.max(w.height, e.height));
        height += n.height + s.height + (n.height > 0 ? vgap : 0) + (s.height > 0 ? vgap : 0);
        return new Dimension(Math.max(width, Math.max(n.width, s.width)), height);
    }

    public void layout(LayoutContainer t)
    {
        Dimension size = t.getSize();
        Insets in = t.getInsets();
        int top = in.top, bottom = size.height - in.bottom;
        int left = in.left, right = size.width - in.right;
        Layoutable c = at(t, NORTH);
        if (c != null) {
            int h = c.getPreferredSize().height;
            c.setLocation(left, top);
            c.setSize(right - left, h);
            top += h + vgap;
        }
        c = at(t, SOUTH);
        if (c != null) {
            int h = c.getPreferredSize().height;
            c.setLocation(left, bottom - h);
            c.setSize(right - left, h);
            bottom -= h + vgap;
        }
        c = at(t, WEST);
        if (c != null) {
            int w = c.getPreferredSize().width;
            c.setLocation(left, top);
            c.setSize(w, bottom - top);
            left += w + hgap;
        }
        c = at(t, EAST);
        if (c != null) {
            int w = c.getPreferredSize().width;
            c.setLocation(right - w, top);
            c.setSize(w, bottom - top);
            right -= w + hgap;
        }
        c = at(t, CENTER);
        if (c != null) {
            c.setLocation(left, top);
            c.setSize(right - left, bottom - top);
        }
    }
}
