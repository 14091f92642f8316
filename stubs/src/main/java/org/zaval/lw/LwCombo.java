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
import org.zaval.lw.event.LwSelectionEvent;
import org.zaval.lw.event.LwSelectionListener;

/**
 * Shows the selected row of its list; a press drops the list down over the desktop, and picking
 * a row closes it. It holds no children: the list is shown in a popup.
 */
public class LwCombo extends LwCanvas implements LwSelectionListener, LwMouseListener
{
    private static final int ARROW = 15;

    private LwList list = new LwList();
    private LwScrollPan pan;

    public LwCombo()
    {
        list.addSelectionListener(this);
        setBackground(Color.white);
        getViewMan(true).setBorder("br.sunken");
    }

    public LwList getList()
    {
        return list;
    }

    public void selected(LwSelectionEvent e)
    {
        hidePopup();
        invalidate();
        repaint();
    }

    public void deselected(LwSelectionEvent e)
    {
        repaint();
    }

    private void hidePopup()
    {
        if (pan != null && pan.getLwParent() instanceof LwDesktopImpl)
            ((LwDesktopImpl)pan.getLwParent()).hidePopup(pan);
    }

    protected Dimension calcPreferredSize()
    {
        Dimension d = list.getPreferredSize();
        int h = LwTextRender.metrics(LwTextRender.FONT).getHeight() + 2;
        for (int i = 0; i < list.count(); i++)
            h = Math.max(h, list.get(i).getPreferredSize().height);
        return new Dimension(d.width + ARROW, h);
    }

    public void paint(Graphics g)
    {
        Insets in = getInsets();
        int w = getWidth() - in.left - in.right - ARROW, h = getHeight() - in.top - in.bottom;
        LwComponent item = list.getSelected();
        if (item != null && w > 0) {
            Rectangle b = item.getBounds();
            item.setLocation(in.left, in.top);
            item.setSize(w, h);
            item.validate();
            Graphics cg = g.create(0, 0, in.left + w, getHeight());
            LwDesktopImpl.paintTree(item, cg);
            cg.dispose();
            item.setLocation(b.x, b.y);
            item.setSize(b.width, b.height);
        }
        int x = in.left + Math.max(0, w);
        g.setColor(LwToolkit.BACK_COLOR);
        g.fillRect(x, in.top, ARROW, h);
        new LwBorder(LwBorder.RAISED).paint(g, x, in.top, ARROW, h, this);
        g.setColor(LwToolkit.isEnabled(this) ? Color.black : Color.gray);
        int cx = x + ARROW / 2, cy = in.top + h / 2 - 1;
        for (int i = 0; i < 4; i++)
            g.drawLine(cx - 3 + i, cy - 1 + i, cx + 3 - i, cy - 1 + i);
    }

    public void mousePressed(LwMouseEvent e)
    {
        LwComponent c = this;
        while (c != null && !(c instanceof LwDesktopImpl))
            c = c.getLwParent();
        if (c == null)
            return;
        LwDesktopImpl d = (LwDesktopImpl)c;
        if (pan != null && d.isShowing(pan)) {
            d.hidePopup(pan);
            return;
        }
        if (pan == null)
            pan = new LwScrollPan(list, 2);
        Point p = LwToolkit.absLocation(this);
        Dimension ps = list.getPreferredSize();
        int w = Math.max(getWidth(), ps.width + LwScrollPan.BAR + 4), h = Math.min(ps.height + 4, 200);
        int y = p.y + getHeight();
        if (y + h > d.getHeight() && p.y - h >= 0)
            y = p.y - h;
        pan.setLocation(p.x, y);
        pan.setSize(w, h);
        d.showPopup(pan, this);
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
