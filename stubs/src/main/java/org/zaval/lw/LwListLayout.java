/*
 * Stand-in for the outside lightweight GUI toolkit org.zaval (LwVCL), which no registry serves.
 * Written from the project's own callers: only what they use.
 */
package org.zaval.lw;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;

/**
 * Children one under another, each as wide as the container and as high as it prefers.
 */
public class LwListLayout implements LwLayout
{
    public void componentAdded(Object constr, Layoutable c, int index)
    {
    }

    public void componentRemoved(Layoutable c, int index)
    {
    }

    public Dimension calcPreferredSize(LayoutContainer t)
    {
        Dimension r = new Dimension();
        for (int i = 0; i < t.count(); i++) {
            Layoutable c = t.get(i);
            if (!c.isVisible())
                continue;
            Dimension d = c.getPreferredSize();
            r.width = Math.max(r.width, d.width);
            r.height += d.height;
        }
        return r;
    }

    public void layout(LayoutContainer t)
    {
        Dimension size = t.getSize();
        Insets in = t.getInsets();
        Point off = t.getLayoutOffset();
        int y = in.top + off.y, x = in.left + off.x;
        for (int i = 0; i < t.count(); i++) {
            Layoutable c = t.get(i);
            if (!c.isVisible())
                continue;
            int h = c.getPreferredSize().height;
            c.setLocation(x, y);
            c.setSize(size.width - x - in.right, h);
            y += h;
        }
    }
}
