/*
 * Stand-in for the outside lightweight GUI toolkit org.zaval (LwVCL), which no registry serves.
 * Written from the project's own callers: only what they use.
 */
package org.zaval.lw;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;

import org.zaval.lw.event.LwMouseEvent;
import org.zaval.lw.event.LwMouseListener;
import org.zaval.lw.event.LwMouseMotionEvent;
import org.zaval.lw.event.LwMouseMotionListener;

/**
 * Shows a part of a larger component and scrolls it: horizontally (type 1), vertically (2) or
 * both (3), with scroll bars where it does not fit. The scrolled component is as large as it
 * prefers, and at least as large as the view; in a direction that does not scroll, as large as
 * the view.
 */
public class LwScrollPan extends LwPanel implements LwMouseListener, LwMouseMotionListener
{
    static final int BAR = 12;

    private LwComponent obj;
    private LwPanel port = new LwPanel();
    private int type, drag, dragFrom, dragStart;
    private boolean hBar, vBar;

    public LwScrollPan(LwComponent c)
    {
        this(c, 3);
    }

    public LwScrollPan(LwComponent c, int type)
    {
        obj = c;
        this.type = type;
        port.add(c);
        add(port);
        setLwLayout(new LwLayout() {
            public void componentAdded(Object constr, Layoutable c, int index)
            {
            }

            public void componentRemoved(Layoutable c, int index)
            {
            }

            public Dimension calcPreferredSize(LayoutContainer t)
            {
                return obj.getPreferredSize();
            }

            public void layout(LayoutContainer t)
            {
                layoutPort();
            }
        });
        getViewMan(true).setBorder("br.sunken");
    }

    private void layoutPort()
    {
        Insets in = getInsets();
        int w = getWidth() - in.left - in.right, h = getHeight() - in.top - in.bottom;
        Dimension ps = obj.getPreferredSize();
        vBar = (type & 2) != 0 && ps.height > h;
        hBar = (type & 1) != 0 && ps.width > w - (vBar ? BAR : 0);
        vBar = (type & 2) != 0 && ps.height > h - (hBar ? BAR : 0);
        int pw = w - (vBar ? BAR : 0), ph = h - (hBar ? BAR : 0);
        port.setLocation(in.left, in.top);
        port.setSize(pw, ph);
        int ow = (type & 1) != 0 ? Math.max(ps.width, pw) : pw;
        int oh = (type & 2) != 0 ? Math.max(ps.height, ph) : ph;
        Point l = obj.getLocation();
        obj.setLocation(Math.max(pw - ow, Math.min(0, l.x)), Math.max(ph - oh, Math.min(0, l.y)));
        obj.setSize(ow, oh);
    }

    /**
     * Moves the scrolled component to (x, y) of the view, as far as it goes.
     */
    public void scrollObjMoved(int x, int y)
    {
        obj.setLocation(x, y);
        invalidate();
        repaint();
    }

    /**
     * Scrolls as little as needed to show the point (x, y) of the scrolled component.
     */
    public void makeVisible(int x, int y)
    {
        Point l = obj.getLocation();
        Dimension s = port.getSize();
        if (x + l.x < 0)
            l.x = -x;
        else if (x + l.x >= s.width)
            l.x = s.width - 1 - x;
        if (y + l.y < 0)
            l.y = -y;
        else if (y + l.y >= s.height)
            l.y = s.height - 1 - y;
        scrollObjMoved(l.x, l.y);
    }

    void scrollBy(int dy)
    {
        Point l = obj.getLocation();
        scrollObjMoved(l.x, l.y - dy);
    }

    private Rectangle track(boolean vertical)
    {
        Rectangle p = port.getBounds();
        return vertical ? new Rectangle(p.x + p.width, p.y, BAR, p.height)
                        : new Rectangle(p.x, p.y + p.height, p.width, BAR);
    }

    private Rectangle thumb(boolean vertical)
    {
        Rectangle t = track(vertical);
        int view = vertical ? t.height : t.width;
        int all = vertical ? obj.getSize().height : obj.getSize().width;
        int at = vertical ? -obj.getLocation().y : -obj.getLocation().x;
        int size = Math.max(16, view * view / Math.max(1, all));
        int p = all > view ? at * (view - size) / (all - view) : 0;
        return vertical ? new Rectangle(t.x, t.y + p, BAR, size) : new Rectangle(t.x + p, t.y, size, BAR);
    }

    public void paint(Graphics g)
    {
        for (int i = 0; i < 2; i++) {
            boolean vertical = i == 0;
            if (vertical ? !vBar : !hBar)
                continue;
            Rectangle t = track(vertical), th = thumb(vertical);
            g.setColor(new Color(0xD8D8D4));
            g.fillRect(t.x, t.y, t.width, t.height);
            g.setColor(LwToolkit.BACK_COLOR);
            g.fillRect(th.x, th.y, th.width, th.height);
            new LwBorder(LwBorder.RAISED).paint(g, th.x, th.y, th.width, th.height, this);
        }
    }

    public void mousePressed(LwMouseEvent e)
    {
        for (int i = 0; i < 2; i++) {
            boolean vertical = i == 0;
            if ((vertical ? !vBar : !hBar) || !track(vertical).contains(e.getX(), e.getY()))
                continue;
            Rectangle th = thumb(vertical);
            int at = vertical ? e.getY() : e.getX();
            if (th.contains(e.getX(), e.getY())) {
                drag = vertical ? 2 : 1;
                dragFrom = at;
                Point l = obj.getLocation();
                dragStart = vertical ? -l.y : -l.x;
            }
            else {
                int page = vertical ? port.getHeight() : port.getWidth();
                int d = at < (vertical ? th.y : th.x) ? -page : page;
                Point l = obj.getLocation();
                if (vertical)
                    scrollObjMoved(l.x, l.y - d);
                else
                    scrollObjMoved(l.x - d, l.y);
            }
        }
    }

    public void mouseDragged(LwMouseMotionEvent e)
    {
        if (drag == 0)
            return;
        boolean vertical = drag == 2;
        Rectangle t = track(vertical), th = thumb(vertical);
        int view = vertical ? t.height : t.width, size = vertical ? th.height : th.width;
        int all = vertical ? obj.getSize().height : obj.getSize().width;
        int moved = (vertical ? e.getY() : e.getX()) - dragFrom;
        int to = dragStart + moved * (all - view) / Math.max(1, view - size);
        Point l = obj.getLocation();
        if (vertical)
            scrollObjMoved(l.x, -to);
        else
            scrollObjMoved(-to, l.y);
    }

    public void endDragged(LwMouseMotionEvent e)
    {
        drag = 0;
    }

    public void startDragged(LwMouseMotionEvent e)
    {
    }

    public void mouseMoved(LwMouseMotionEvent e)
    {
    }

    public void mouseReleased(LwMouseEvent e)
    {
        drag = 0;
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
