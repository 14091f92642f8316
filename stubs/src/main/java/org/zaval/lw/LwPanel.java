/*
 * Stand-in for the outside lightweight GUI toolkit org.zaval (LwVCL), which no registry serves.
 * Written from the project's own callers: only what they use.
 */
package org.zaval.lw;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Vector;

/**
 * A component holding others. Without a layout the children keep their bounds (one of no size
 * takes its preferred size).
 */
public class LwPanel extends LwCanvas implements LwContainer
{
    private Vector children = new Vector();
    private LwLayout layout;

    public void add(LwComponent c)
    {
        insert(null, c);
    }

    public void add(Object constr, LwComponent c)
    {
        insert(constr, c);
    }

    private void insert(Object constr, LwComponent c)
    {
        LwComponent p = c.getLwParent();
        if (p instanceof LwPanel)
            ((LwPanel)p).remove(c);
        children.addElement(c);
        c.setLwParent(this);
        if (layout != null)
            layout.componentAdded(constr, c, children.size() - 1);
        invalidate();
        repaint();
    }

    public void remove(int i)
    {
        removeAt(i);
    }

    public void remove(LwComponent c)
    {
        int i = children.indexOf(c);
        if (i >= 0)
            removeAt(i);
    }

    private void removeAt(int i)
    {
        LwComponent c = (LwComponent)children.elementAt(i);
        children.removeElementAt(i);
        c.setLwParent(null);
        if (layout != null)
            layout.componentRemoved(c, i);
        invalidate();
        repaint();
    }

    public void removeAll()
    {
        while (children.size() > 0)
            removeAt(children.size() - 1);
    }

    public int count()
    {
        return children.size();
    }

    public Layoutable get(int i)
    {
        return (Layoutable)children.elementAt(i);
    }

    public void setLwLayout(LwLayout l)
    {
        if (l == layout)
            return;
        layout = l;
        if (l != null)
            for (int i = 0; i < children.size(); i++)
                l.componentAdded(null, (Layoutable)children.elementAt(i), i);
        invalidate();
    }

    public Point getLayoutOffset()
    {
        return new Point(0, 0);
    }

    /**
     * The larger of what the layout needs and what the face view needs.
     */
    protected Dimension calcPreferredSize()
    {
        Dimension d = super.calcPreferredSize();
        Dimension l;
        if (layout != null)
            l = layout.calcPreferredSize(this);
        else {
            l = new Dimension();
            for (int i = 0; i < children.size(); i++) {
                LwComponent c = (LwComponent)children.elementAt(i);
                Rectangle b = c.getBounds();
                Dimension ps = c.getPreferredSize();
                l.width = Math.max(l.width, b.x + ps.width);
                l.height = Math.max(l.height, b.y + ps.height);
            }
        }
        return new Dimension(Math.max(d.width, l.width), Math.max(d.height, l.height));
    }

    void doLayout()
    {
        if (layout != null)
            layout.layout(this);
        else
            for (int i = 0; i < children.size(); i++) {
                LwComponent c = (LwComponent)children.elementAt(i);
                Dimension s = c.getSize();
                if (s.width == 0 && s.height == 0) {
                    Dimension ps = c.getPreferredSize();
                    c.setSize(ps.width, ps.height);
                }
            }
    }

    public void validate()
    {
        super.validate();
        for (int i = 0; i < children.size(); i++)
            ((LwComponent)children.elementAt(i)).validate();
    }
}
