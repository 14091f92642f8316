/*
 * Stand-in for the outside lightweight GUI toolkit org.zaval (LwVCL), which no registry serves.
 * Written from the project's own callers: only what they use.
 */
package org.zaval.lw;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.util.Vector;

import org.zaval.lw.event.LwFocusEvent;
import org.zaval.lw.event.LwFocusListener;
import org.zaval.lw.event.LwMouseEvent;
import org.zaval.lw.event.LwMouseListener;

/**
 * Pages with a row of tabs, at the top or (orient 8) at the bottom; a press on a tab shows its
 * page. Only the shown page is visible.
 */
public class LwNotebook extends LwPanel implements LwFocusListener, LwMouseListener
{
    private Vector tabs = new Vector();
    private Rectangle[] rects = new Rectangle[0];
    private int orient, selected = -1;

    public LwNotebook(int orient)
    {
        this.orient = orient;
        setLwLayout(new LwLayout() {
            public void componentAdded(Object constr, Layoutable c, int index)
            {
            }

            public void componentRemoved(Layoutable c, int index)
            {
            }

            public Dimension calcPreferredSize(LayoutContainer t)
            {
                Dimension d = new Dimension();
                for (int i = 0; i < count(); i++) {
                    Dimension p = get(i).getPreferredSize();
                    d.width = Math.max(d.width, p.width);
                    d.height = Math.max(d.height, p.height);
                }
                int w = 4;
                for (int i = 0; i < tabs.size(); i++)
                    w += ((LwView)tabs.elementAt(i)).getPreferredSize().width;
                return new Dimension(Math.max(d.width, w), d.height + tabHeight());
            }

            public void layout(LayoutContainer t)
            {
                layoutPages();
            }
        });
    }

    private int tabHeight()
    {
        int h = 0;
        for (int i = 0; i < tabs.size(); i++)
            h = Math.max(h, ((LwView)tabs.elementAt(i)).getPreferredSize().height);
        return h + 2;
    }

    private boolean bottom()
    {
        return orient == 8;
    }

    private void layoutPages()
    {
        Insets in = getInsets();
        int th = tabHeight(), w = getWidth() - in.left - in.right, h = getHeight() - in.top - in.bottom - th;
        int y = bottom() ? in.top : in.top + th;
        for (int i = 0; i < count(); i++) {
            get(i).setLocation(in.left, y);
            get(i).setSize(w, h);
        }
        rects = new Rectangle[tabs.size()];
        int x = in.left + 2, ty = bottom() ? in.top + h : in.top;
        for (int i = 0; i < rects.length; i++) {
            int tw = ((LwView)tabs.elementAt(i)).getPreferredSize().width;
            rects[i] = new Rectangle(x, ty, tw, th);
            x += tw;
        }
    }

    public void addPage(LwView tab, LwComponent page)
    {
        tabs.addElement(tab);
        add(page);
        if (selected < 0)
            select(0);
        else
            page.setVisible(false);
    }

    private void select(int i)
    {
        if (i == selected)
            return;
        selected = i;
        for (int j = 0; j < count(); j++)
            ((LwComponent)get(j)).setVisible(j == i);
        repaint();
    }

    /** Measures the tabs and pages again. */
    public void recalc()
    {
        invalidate();
        repaint();
    }

    public boolean canHaveFocus()
    {
        return true;
    }

    public void focusGained(LwFocusEvent e)
    {
        repaint();
    }

    public void focusLost(LwFocusEvent e)
    {
        repaint();
    }

    public void paint(Graphics g)
    {
        Insets in = getInsets();
        int th = tabHeight();
        int y = bottom() ? in.top : in.top + th, h = getHeight() - in.top - in.bottom - th;
        new LwBorder(LwBorder.RAISED).paint(g, in.left, y, getWidth() - in.left - in.right, h, this);
        for (int i = 0; i < rects.length; i++) {
            Rectangle r = rects[i];
            g.setColor(i == selected ? LwToolkit.BACK_COLOR : new Color(0xCFCFCB));
            g.fillRect(r.x, r.y, r.width, r.height);
            new LwBorder(LwBorder.RAISED).paint(g, r.x, r.y, r.width, r.height, this);
            if (i == selected) {
                g.setColor(LwToolkit.BACK_COLOR);
                g.drawLine(r.x + 1, bottom() ? r.y : r.y + r.height - 1, r.x + r.width - 2,
                           bottom() ? r.y : r.y + r.height - 1);
            }
            ((LwView)tabs.elementAt(i)).paint(g, r.x, r.y, r.width, r.height, this);
            if (i == selected && hasFocus()) {
                g.setColor(Color.gray);
                g.drawRect(r.x + 3, r.y + 2, r.width - 7, r.height - 5);
            }
        }
    }

    public void mousePressed(LwMouseEvent e)
    {
        for (int i = 0; i < rects.length; i++)
            if (rects[i].contains(e.getX(), e.getY()))
                select(i);
    }

    public void mouseReleased(LwMouseEvent e)
    {
    }

    public void mouseClicked(LwMouseEvent e)
    {
    }

    public void mouseEntered(LwMouseEvent e)
    {
    }

    public void mouseExited(LwMouseEvent e)
    {
    }
}
