/*
 * Stand-in for the outside lightweight GUI toolkit org.zaval (LwVCL), which no registry serves.
 * Written from the project's own callers: only what they use.
 */
package org.zaval.lw;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.util.Vector;

import org.zaval.lw.event.LwKeyEvent;
import org.zaval.lw.event.LwKeyListener;
import org.zaval.lw.event.LwMouseEvent;
import org.zaval.lw.event.LwMouseListener;
import org.zaval.lw.event.LwSelectionEvent;
import org.zaval.lw.event.LwSelectionListener;
import org.zaval.misc.PosController;

/**
 * Rows of components, one of which may be selected by a press or the up and down keys. Each
 * change of the selection tells the listeners: deselected for the old row, selected for the new.
 */
public class LwList extends LwPanel implements LwMouseListener, LwKeyListener
{
    static final Color SELECTION = new Color(0xB8CCE8);

    private int selected = -1;
    private Vector listeners = new Vector(1);
    private PosController pos = new PosController(null);

    public LwList()
    {
        setLwLayout(new LwListLayout());
        setBackground(Color.white);
    }

    public void add(String s)
    {
        LwLabel l = new LwLabel(s);
        l.setInsets(1, 3, 1, 3);
        add(null, l);
    }

    public boolean canHaveFocus()
    {
        return true;
    }

    public void addSelectionListener(LwSelectionListener l)
    {
        if (!listeners.contains(l))
            listeners.addElement(l);
    }

    public PosController getPosController()
    {
        return pos;
    }

    public int getSelectedIndex()
    {
        return selected;
    }

    public LwComponent getSelected()
    {
        return selected < 0 ? null : (LwComponent)get(selected);
    }

    /**
     * Selects a row; -1, or a row past the end, selects none.
     */
    public void select(int i)
    {
        if (i < 0 || i >= count())
            i = -1;
        if (i == selected)
            return;
        int old = selected;
        selected = i;
        pos.setOffset(i);
        repaint();
        if (old >= 0)
            fire(LwSelectionEvent.DESELECTED, old);
        if (i >= 0)
            fire(LwSelectionEvent.SELECTED, i);
    }

    private void fire(int id, int index)
    {
        LwSelectionEvent e = new LwSelectionEvent(this, id, index, 1);
        Object[] ls = listeners.toArray();
        for (int i = 0; i < ls.length; i++)
            if (id == LwSelectionEvent.SELECTED)
                ((LwSelectionListener)ls[i]).selected(e);
            else
                ((LwSelectionListener)ls[i]).deselected(e);
    }

    public void remove(int i)
    {
        super.remove(i);
        if (i == selected) {
            selected = -1;
            pos.clearPos();
            fire(LwSelectionEvent.DESELECTED, i);
        }
        else if (i < selected)
            pos.setOffset(--selected);
    }

    public void removeAll()
    {
        if (selected >= 0) {
            int old = selected;
            selected = -1;
            pos.clearPos();
            fire(LwSelectionEvent.DESELECTED, old);
        }
        super.removeAll();
    }

    public void paint(Graphics g)
    {
        if (selected >= 0) {
            Rectangle b = get(selected).getBounds();
            g.setColor(SELECTION);
            g.fillRect(b.x, b.y, b.width, b.height);
        }
    }

    public void mousePressed(LwMouseEvent e)
    {
        for (int i = 0; i < count(); i++)
            if (get(i).isVisible() && get(i).getBounds().contains(e.getX(), e.getY()))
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

    public void keyPressed(LwKeyEvent e)
    {
        if (e.getKeyCode() == KeyEvent.VK_UP && selected > 0)
            select(selected - 1);
        else if (e.getKeyCode() == KeyEvent.VK_DOWN && selected < count() - 1)
            select(selected + 1);
    }

    public void keyReleased(LwKeyEvent e)
    {
    }

    public void keyTyped(LwKeyEvent e)
    {
    }
}
