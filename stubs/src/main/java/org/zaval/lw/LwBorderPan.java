/*
 * Stand-in for the outside lightweight GUI toolkit org.zaval (LwVCL), which no registry serves.
 * Written from the project's own callers: only what they use.
 */
package org.zaval.lw;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;

/**
 * A titled frame round a component: the title (added as TITLE) sits in the top line of the
 * frame, left (x alignment 1), right (2) or centred; the centre (CENTER) fills the frame.
 */
public class LwBorderPan extends LwPanel
{
    public static final Integer TITLE = new Integer(1);
    public static final Integer CENTER = new Integer(2);

    private LwComponent title, center;
    private int xAlign = 1;

    public LwBorderPan()
    {
        setLwLayout(new LwLayout() {
            public void componentAdded(Object constr, Layoutable c, int index)
            {
                if (TITLE.equals(constr))
                    title = (LwComponent)c;
                else
                    center = (LwComponent)c;
            }

            public void componentRemoved(Layoutable c, int index)
            {
                if (c == title)
                    title = null;
                if (c == center)
                    center = null;
            }

            public Dimension calcPreferredSize(LayoutContainer t)
            {
                Dimension tp = title == null ? new Dimension() : title.getPreferredSize();
                Dimension cp = center == null ? new Dimension() : center.getPreferredSize();
                return new Dimension(Math.max(tp.width + 16, cp.width + 12), Math.max(tp.height, 6) + cp.height + 8);
            }

            public void layout(LayoutContainer t)
            {
                Insets in = getInsets();
                int w = getWidth() - in.left - in.right, th = 6;
                if (title != null) {
                    Dimension tp = title.getPreferredSize();
                    th = Math.max(th, tp.height);
                    int x = xAlign == 1 ? 8 : xAlign == 2 ? w - tp.width - 8 : (w - tp.width) / 2;
                    title.setLocation(in.left + x, in.top);
                    title.setSize(tp.width, tp.height);
                }
                if (center != null) {
                    center.setLocation(in.left + 6, in.top + th + 2);
                    center.setSize(w - 12, getHeight() - in.top - in.bottom - th - 8);
                }
            }
        });
    }

    public void setXAlignment(int a)
    {
        xAlign = a;
        invalidate();
    }

    public void paint(Graphics g)
    {
        Insets in = getInsets();
        int th = title == null ? 6 : Math.max(6, title.getSize().height);
        int x1 = in.left, y1 = in.top + th / 2, x2 = getWidth() - in.right - 2, y2 = getHeight() - in.bottom - 2;
        int g1 = title == null ? x1 : title.getLocation().x - 2, g2 = title == null ? x1 : g1 + title.getSize().width + 4;
        for (int i = 0; i < 2; i++) {
            g.setColor(i == 0 ? Color.gray : Color.white);
            g.drawLine(x1 + i, y1 + i, g1, y1 + i);
            g.drawLine(g2, y1 + i, x2 + i, y1 + i);
            g.drawLine(x1 + i, y1 + i, x1 + i, y2 + i);
            g.drawLine(x2 + i, y1 + i, x2 + i, y2 + i);
            g.drawLine(x1 + i, y2 + i, x2 + i, y2 + i);
        }
    }
}
