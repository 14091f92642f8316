/*
 * Stand-in for the outside lightweight GUI toolkit org.zaval (LwVCL), which no registry serves.
 * Written from the project's own callers: only what they use.
 */
package org.zaval.lw;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;

import org.zaval.lw.event.LwActionEvent;
import org.zaval.lw.event.LwActionListener;
import org.zaval.lw.event.LwActionSupport;
import org.zaval.lw.event.LwMouseEvent;
import org.zaval.lw.event.LwMouseListener;
import org.zaval.lw.event.LwMouseMotionEvent;
import org.zaval.lw.event.LwMouseMotionListener;

/**
 * A value between min and max, set by dragging a handle along a track, horizontal (1) or
 * vertical (2). A press beside the handle moves it a page, or there (jumpOnPress). Under the
 * track a scale marks every scale step and names the interval values; over it a title names the
 * value. The names are the views the view provider gives for the values. Each change performs
 * the action.
 */
public class LwSlider extends LwCanvas implements LwMouseListener, LwMouseMotionListener
{
    private int orient, min = 0, max = 100, value, page = 10, scaleStep, scaleGap;
    private int[] intervals = new int[0];
    private boolean scale = true, title, jump, dragging;
    private LwView bundle;
    private LwViewProvider provider;
    private LwActionSupport actions = new LwActionSupport();

    public LwSlider()
    {
        this(1);
    }

    public LwSlider(int orient)
    {
        this.orient = orient;
        setInsets(2, 2, 2, 2);
    }

    private boolean vertical()
    {
        return orient == 2;
    }

    public void setValues(int min, int max, int[] intervals, int page, int unit)
    {
        this.min = min;
        this.max = Math.max(min, max);
        this.intervals = intervals == null ? new int[0] : intervals;
        this.page = page;
        invalidate();
        setValue(value);
        repaint();
    }

    public int getValue()
    {
        return value;
    }

    public void setValue(int v)
    {
        v = Math.max(min, Math.min(max, v));
        if (v != value) {
            value = v;
            repaint();
            actions.perform(new LwActionEvent(this));
        }
    }

    public void setScaleStep(int s)
    {
        scaleStep = s;
        repaint();
    }

    public void setScaleGap(int g)
    {
        scaleGap = g;
        invalidate();
    }

    public void showScale(boolean b)
    {
        scale = b;
        invalidate();
    }

    public void showTitle(boolean b)
    {
        title = b;
        invalidate();
    }

    public void jumpOnPress(boolean b)
    {
        jump = b;
    }

    /** Sets the view of the handle (id 0). */
    public void setView(int id, LwView v)
    {
        if (id == 0)
            bundle = v;
        invalidate();
    }

    public void setViewProvider(LwViewProvider p)
    {
        provider = p;
        invalidate();
    }

    public void addActionListener(LwActionListener l)
    {
        actions.addListener(l);
    }

    private LwView valueView(int v)
    {
        LwView r = provider != null ? provider.getView(this, new Integer(v)) : null;
        return r != null ? r : new LwTextRender(Integer.toString(v));
    }

    private Dimension handle()
    {
        Dimension d = bundle == null ? null : bundle.getPreferredSize();
        if (d == null || d.width <= 0 || d.height <= 0)
            d = vertical() ? new Dimension(16, 10) : new Dimension(10, 16);
        return d;
    }

    private Dimension label()
    {
        Dimension d = new Dimension();
        for (int i = 0; i < intervals.length + 2; i++) {
            Dimension l = valueView(i < intervals.length ? intervals[i] : i == intervals.length ? min : max).getPreferredSize();
            d.width = Math.max(d.width, l.width);
            d.height = Math.max(d.height, l.height);
        }
        return d;
    }

    protected Dimension calcPreferredSize()
    {
        Dimension h = handle(), l = label();
        int side = (title ? (vertical() ? l.width : l.height) : 0) + (scale ? 6 + scaleGap + (vertical() ? l.width : l.height) : 0);
        return vertical() ? new Dimension(h.width + Math.max(0, side), 100)
                          : new Dimension(100, h.height + Math.max(0, side));
    }

    // Along the track: the first and last places of the handle's centre (leaving room for half a
    // scale name), and the place of a value.
    private int margin()
    {
        int m = (vertical() ? handle().height : handle().width) / 2;
        return scale ? Math.max(m, (vertical() ? label().height : label().width) / 2) : m;
    }

    private int from()
    {
        Insets in = getInsets();
        return (vertical() ? in.top : in.left) + margin();
    }

    private int to()
    {
        Insets in = getInsets();
        return (vertical() ? getHeight() - in.bottom : getWidth() - in.right) - margin();
    }

    private int at(int v)
    {
        return from() + (int)((long)(v - min) * (to() - from()) / Math.max(1, max - min));
    }

    private int valueAt(int p)
    {
        return min + (int)Math.round((double)(p - from()) * (max - min) / Math.max(1, to() - from()));
    }

    // Across the track: the place of the track's middle.
    private int across()
    {
        Insets in = getInsets();
        Dimension h = handle(), l = label();
        return vertical() ? in.left + (title ? l.width : 0) + h.width / 2
                          : in.top + (title ? l.height : 0) + h.height / 2;
    }

    private void line(Graphics g, int a1, int b1, int a2, int b2)
    {
        if (vertical())
            g.drawLine(b1, a1, b2, a2);
        else
            g.drawLine(a1, b1, a2, b2);
    }

    private void view(Graphics g, LwView v, int a, int b, boolean before)
    {
        Dimension d = v.getPreferredSize();
        if (vertical())
            v.paint(g, before ? b - d.width : b, a - d.height / 2, d.width, d.height, this);
        else
            v.paint(g, a - d.width / 2, before ? b - d.height : b, d.width, d.height, this);
    }

    public void paint(Graphics g)
    {
        boolean enabled = LwToolkit.isEnabled(this);
        Dimension h = handle();
        int half = (vertical() ? h.width : h.height) / 2, c = across(), a1 = from(), a2 = to();
        g.setColor(Color.gray);
        line(g, a1, c - 1, a2, c - 1);
        g.setColor(Color.white);
        line(g, a1, c + 1, a2, c + 1);
        if (scale) {
            int s = c + half + 2 + scaleGap;
            g.setColor(enabled ? Color.darkGray : Color.gray);
            if (scaleStep > 0)
                for (long v = min; v <= max; v += scaleStep)
                    line(g, at((int)v), s, at((int)v), s + 2);
            for (int i = 0; i < intervals.length; i++) {
                // The place first: finding it asks the provider for every name.
                int a = at(intervals[i]);
                line(g, a, s, a, s + 4);
                view(g, valueView(intervals[i]), a, s + 5, false);
            }
        }
        int p = at(value);
        if (title)
            view(g, valueView(value), p, c - half, true);
        int x = vertical() ? c - h.width / 2 : p - h.width / 2, y = vertical() ? p - h.height / 2 : c - h.height / 2;
        if (bundle != null && bundle.getPreferredSize().width > 0)
            bundle.paint(g, x, y, h.width, h.height, this);
        else {
            g.setColor(enabled ? LwToolkit.BACK_COLOR : Color.lightGray);
            g.fillRect(x, y, h.width, h.height);
            new LwBorder(LwBorder.RAISED).paint(g, x, y, h.width, h.height, this);
        }
    }

    public void mousePressed(LwMouseEvent e)
    {
        int p = vertical() ? e.getY() : e.getX(), hp = at(value);
        int half = (vertical() ? handle().height : handle().width) / 2;
        dragging = Math.abs(p - hp) <= half || jump;
        if (jump)
            setValue(valueAt(p));
        else if (!dragging)
            setValue(value + (p < hp ? -page : page));
    }

    public void mouseDragged(LwMouseMotionEvent e)
    {
        if (dragging)
            setValue(valueAt(vertical() ? e.getY() : e.getX()));
    }

    public void mouseReleased(LwMouseEvent e)
    {
        dragging = false;
    }

    public void startDragged(LwMouseMotionEvent e)
    {
    }

    public void endDragged(LwMouseMotionEvent e)
    {
    }

    public void mouseMoved(LwMouseMotionEvent e)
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
