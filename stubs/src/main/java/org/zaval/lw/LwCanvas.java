/*
 * Stand-in for the outside lightweight GUI toolkit org.zaval (LwVCL), which no registry serves.
 * Written from the project's own callers: only what they use.
 */
package org.zaval.lw;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * The base lightweight component. Its preferred size is the one set by setPSSize, or else what
 * calcPreferredSize gives plus the insets; the insets are those set plus the border's.
 */
public class LwCanvas implements LwComponent
{
    private int x, y, width, height;
    private LwContainer parent;
    private boolean visible = true, enabled = true, opaque = true;
    private boolean valid, vmChanged;
    private Color bg;
    private Insets insets = new Insets(0, 0, 0, 0), own = new Insets(0, 0, 0, 0);
    private int psWidth = -1, psHeight = -1;
    private Dimension psCache;
    private LwViewMan viewMan;

    public LwComponent getLwParent()
    {
        return parent;
    }

    public void setLwParent(LwContainer p)
    {
        parent = p;
    }

    public Rectangle getBounds()
    {
        return new Rectangle(x, y, width, height);
    }

    public Point getLocation()
    {
        return new Point(x, y);
    }

    public Dimension getSize()
    {
        return new Dimension(width, height);
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    public void setLocation(int x, int y)
    {
        this.x = x;
        this.y = y;
    }

    public void setSize(int w, int h)
    {
        if (w != width || h != height) {
            width = w;
            height = h;
            valid = false;
        }
    }

    public boolean isVisible()
    {
        return visible;
    }

    public void setVisible(boolean b)
    {
        if (b != visible) {
            visible = b;
            invalidate();
            repaint();
        }
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean b)
    {
        if (b != enabled) {
            enabled = b;
            repaint();
        }
    }

    public boolean isOpaque()
    {
        return opaque;
    }

    public void setOpaque(boolean b)
    {
        opaque = b;
        repaint();
    }

    public Color getBackground()
    {
        return bg;
    }

    public void setBackground(Color c)
    {
        bg = c;
        repaint();
    }

    /**
     * The insets, as a live object: a change to its fields holds until setInsets or a new border.
     */
    public Insets getInsets()
    {
        return insets;
    }

    public void setInsets(int top, int left, int bottom, int right)
    {
        own = new Insets(top, left, bottom, right);
        recalcInsets();
        invalidate();
    }

    void recalcInsets()
    {
        LwView b = viewMan == null ? null : viewMan.getBorder();
        Insets bi = b == null ? new Insets(0, 0, 0, 0) : b.getInsets();
        insets.top = own.top + bi.top;
        insets.left = own.left + bi.left;
        insets.bottom = own.bottom + bi.bottom;
        insets.right = own.right + bi.right;
    }

    /**
     * Fixes the preferred width and height; -1 leaves one computed.
     */
    public void setPSSize(int w, int h)
    {
        psWidth = w;
        psHeight = h;
        invalidate();
    }

    public Dimension getPreferredSize()
    {
        if (psCache == null) {
            Dimension d = calcPreferredSize();
            Insets i = getInsets();
            psCache = new Dimension(d.width + i.left + i.right, d.height + i.top + i.bottom);
        }
        Dimension d = new Dimension(psCache);
        if (psWidth >= 0)
            d.width = psWidth;
        if (psHeight >= 0)
            d.height = psHeight;
        return d;
    }

    /**
     * The size of the content, without the insets: here the face view's.
     */
    protected Dimension calcPreferredSize()
    {
        LwView v = viewMan == null ? null : viewMan.getView();
        return v == null ? new Dimension() : v.getPreferredSize();
    }

    public LwViewMan getViewMan(boolean create)
    {
        if (viewMan == null && create)
            setViewMan(new LwViewMan());
        return viewMan;
    }

    public void setViewMan(LwViewMan m)
    {
        if (viewMan != null)
            viewMan.owner = null;
        viewMan = m;
        if (m != null)
            m.owner = this;
        vmChanged = true;
        recalcInsets();
        invalidate();
        repaint();
    }

    /**
     * Called on the next validation after the view manager was replaced.
     */
    protected void viewManChanged()
    {
    }

    public boolean canHaveFocus()
    {
        return false;
    }

    public void requestFocus()
    {
        LwFocusManager.manager.requestFocus(this);
    }

    public boolean hasFocus()
    {
        return LwFocusManager.manager.getFocusOwner() == this;
    }

    public boolean isValid()
    {
        return valid;
    }

    /**
     * Marks this component and its parents for a new layout and preferred size.
     */
    public void invalidate()
    {
        valid = false;
        psCache = null;
        if (parent != null)
            parent.invalidate();
    }

    public void validate()
    {
        if (vmChanged) {
            vmChanged = false;
            viewManChanged();
        }
        if (!valid) {
            valid = true;
            doLayout();
        }
    }

    void doLayout()
    {
    }

    public void repaint()
    {
        LwComponent c = this;
        while (c != null && !(c instanceof LwDesktop))
            c = c.getLwParent();
        if (c instanceof Component)
            ((Component)c).repaint();
    }

    /** Validates and repaints. */
    public void vrp()
    {
        validate();
        repaint();
    }

    /**
     * Paints the face view inside the insets.
     */
    public void paint(Graphics g)
    {
        LwView v = viewMan == null ? null : viewMan.getView();
        if (v != null) {
            Insets i = getInsets();
            v.paint(g, i.left, i.top, width - i.left - i.right, height - i.top - i.bottom, this);
        }
    }
}
