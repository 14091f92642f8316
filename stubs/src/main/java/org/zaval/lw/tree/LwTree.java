/*
 * Stand-in for the outside lightweight GUI toolkit org.zaval (LwVCL), which no registry serves.
 * Written from the project's own callers: only what they use.
 */
package org.zaval.lw.tree;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.util.Hashtable;
import java.util.Vector;

import org.zaval.data.Item;
import org.zaval.data.Tree;
import org.zaval.lw.LwCanvas;
import org.zaval.lw.LwTextRender;
import org.zaval.lw.LwView;
import org.zaval.lw.LwViewProvider;
import org.zaval.lw.event.LwMouseEvent;
import org.zaval.lw.event.LwMouseListener;
import org.zaval.lw.event.LwSelectionEvent;
import org.zaval.lw.event.LwSelectionListener;

/**
 * Shows a tree model, an item a row, each under its parent and indented; the box before an item
 * with children folds and unfolds them. A press on a row selects its item. The views come from
 * the view provider, or show the item's value.
 */
public class LwTree extends LwCanvas implements LwMouseListener
{
    private static final int INDENT = 16;
    private static final Color SELECTION = new Color(0xB8CCE8);

    private Tree model;
    private LwViewProvider provider;
    private Item selected;
    private Hashtable folded = new Hashtable();
    private Vector listeners = new Vector(1);
    private Vector rows = new Vector(), depths = new Vector();

    public LwTree(Tree t)
    {
        model = t;
        setBackground(Color.white);
    }

    public void setModel(Tree t)
    {
        model = t;
        selected = null;
        folded.clear();
        labelsChanged();
    }

    public void setViewProvider(LwViewProvider p)
    {
        provider = p;
        labelsChanged();
    }

    /** Measures the rows again, as their views may have changed. */
    public void labelsChanged()
    {
        invalidate();
        repaint();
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

    public Item getSelectedItem()
    {
        return selected;
    }

    public void select(Item item)
    {
        if (item == selected)
            return;
        Item old = selected;
        selected = item;
        repaint();
        rows();
        if (old != null)
            fire(LwSelectionEvent.DESELECTED, rows.indexOf(old));
        if (item != null)
            fire(LwSelectionEvent.SELECTED, rows.indexOf(item));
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

    private void rows()
    {
        rows.removeAllElements();
        depths.removeAllElements();
        if (model != null)
            add(model.getRoot(), 0);
    }

    private void add(Item item, int depth)
    {
        rows.addElement(item);
        depths.addElement(new Integer(depth));
        if (folded.get(item) == null) {
            Vector ch = model.getChildren(item);
            for (int i = 0; i < ch.size(); i++)
                add((Item)ch.elementAt(i), depth + 1);
        }
    }

    private LwView view(Item item)
    {
        LwView v = provider == null ? null : provider.getView(this, item);
        return v != null ? v : new LwTextRender(item.toString());
    }

    private int rowHeight(Item item)
    {
        return Math.max(16, view(item).getPreferredSize().height + 2);
    }

    protected Dimension calcPreferredSize()
    {
        rows();
        Dimension d = new Dimension();
        for (int i = 0; i < rows.size(); i++) {
            Item item = (Item)rows.elementAt(i);
            int x = (((Integer)depths.elementAt(i)).intValue() + 1) * INDENT;
            d.width = Math.max(d.width, x + view(item).getPreferredSize().width + 4);
            d.height += rowHeight(item);
        }
        return d;
    }

    public void paint(Graphics g)
    {
        rows();
        Insets in = getInsets();
        int y = in.top;
        for (int i = 0; i < rows.size(); i++) {
            Item item = (Item)rows.elementAt(i);
            int h = rowHeight(item), x = in.left + ((Integer)depths.elementAt(i)).intValue() * INDENT;
            LwView v = view(item);
            int w = v.getPreferredSize().width + 4;
            if (item == selected) {
                g.setColor(SELECTION);
                g.fillRect(x + INDENT - 2, y, w, h);
            }
            if (model.getChildren(item).size() > 0) {
                int bx = x + 3, by = y + h / 2 - 4;
                g.setColor(Color.gray);
                g.drawRect(bx, by, 8, 8);
                g.setColor(Color.black);
                g.drawLine(bx + 2, by + 4, bx + 6, by + 4);
                if (folded.get(item) != null)
                    g.drawLine(bx + 4, by + 2, bx + 4, by + 6);
            }
            v.paint(g, x + INDENT, y, w, h, this);
            y += h;
        }
    }

    public void mousePressed(LwMouseEvent e)
    {
        rows();
        int y = getInsets().top;
        for (int i = 0; i < rows.size(); i++) {
            Item item = (Item)rows.elementAt(i);
            int h = rowHeight(item);
            if (e.getY() >= y && e.getY() < y + h) {
                int x = getInsets().left + ((Integer)depths.elementAt(i)).intValue() * INDENT;
                if (e.getX() >= x && e.getX() < x + INDENT && model.getChildren(item).size() > 0) {
                    if (folded.remove(item) == null)
                        folded.put(item, item);
                    labelsChanged();
                }
                else
                    select(item);
                return;
            }
            y += h;
        }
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
