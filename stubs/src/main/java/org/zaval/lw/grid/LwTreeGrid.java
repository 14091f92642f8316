/*
 * Stand-in for the outside lightweight GUI toolkit org.zaval (LwVCL), which no registry serves.
 * Written from the project's own callers: only what they use.
 */
package org.zaval.lw.grid;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.util.Vector;

import org.zaval.data.Item;
import org.zaval.data.Matrix;
import org.zaval.data.MatrixModel;
import org.zaval.data.Tree;
import org.zaval.data.event.MatrixListener;
import org.zaval.lw.LayoutContainer;
import org.zaval.lw.Layoutable;
import org.zaval.lw.LwComponent;
import org.zaval.lw.LwFocusManager;
import org.zaval.lw.LwLayout;
import org.zaval.lw.LwTextRender;
import org.zaval.lw.event.LwAWTEvent;
import org.zaval.lw.event.LwMouseEvent;
import org.zaval.lw.event.LwMouseListener;
import org.zaval.misc.PosController;
import org.zaval.misc.PosInfo;

/**
 * A grid whose rows are the items of a tree model, in order, each under its parent: the first
 * column shows the item indented, the other columns the values of the matrix model. A press
 * moves the position to a row; a cell is edited when the editor provider says so, and the edited
 * value goes into the matrix (whose listeners hear it).
 */
public class LwTreeGrid extends LwGrid implements LwMouseListener
{
    private static final Color SELECTION = new Color(0xB8CCE8);

    private Tree tree;
    private Matrix model = new Matrix();
    private Vector rows = new Vector(), depths = new Vector();
    private LwEditorProvider provider;
    private LwComponent editor;
    private int editRow, editCol;
    private PosController pos;

    public LwTreeGrid()
    {
        setBackground(Color.white);
        pos = new PosController(new PosInfo() {
            public int getLines()
            {
                return rows().size();
            }

            public int getLineSize(int line)
            {
                return 1;
            }

            public int getMaxOffset()
            {
                return rows().size() - 1;
            }
        });
        setLwLayout(new LwLayout() {
            public void componentAdded(Object constr, Layoutable c, int index)
            {
            }

            public void componentRemoved(Layoutable c, int index)
            {
            }

            public Dimension calcPreferredSize(LayoutContainer t)
            {
                int w = 0;
                for (int i = 0; i < getColCount(); i++)
                    w += getColWidth(i);
                return new Dimension(w, top() + rows().size() * rowHeight());
            }

            public void layout(LayoutContainer t)
            {
                Insets in = getInsets();
                if (caption != null) {
                    caption.setLocation(in.left, in.top);
                    caption.setSize(getWidth() - in.left - in.right, caption.getPreferredSize().height);
                }
                if (editor != null) {
                    int x = in.left;
                    for (int i = 0; i < editCol; i++)
                        x += getColWidth(i);
                    editor.setLocation(x, top() + editRow * rowHeight());
                    editor.setSize(getColWidth(editCol), rowHeight());
                }
            }
        });
    }

    public void setTreeModel(Tree t)
    {
        stopEditing(false);
        tree = t;
        pos.clearPos();
        model.setRows(rows().size());
        invalidate();
        repaint();
    }

    /** The rows as the tree model holds them now, so that items added later show. */
    private Vector rows()
    {
        rows.removeAllElements();
        depths.removeAllElements();
        if (tree != null)
            add(tree.getRoot(), 0);
        return rows;
    }

    private void add(Item item, int depth)
    {
        rows.addElement(item);
        depths.addElement(new Integer(depth));
        Vector ch = tree.getChildren(item);
        for (int i = 0; i < ch.size(); i++)
            add((Item)ch.elementAt(i), depth + 1);
    }

    public MatrixModel getModel()
    {
        return model;
    }

    public void addMatrixListener(MatrixListener l)
    {
        model.addMatrixListener(l);
    }

    public Object get(int row, int col)
    {
        return model.get(row, col);
    }

    /** The row of the model shown at a row of the grid: all rows are shown, so the same. */
    public int getModelRow(int row)
    {
        return row;
    }

    public PosController getPosController()
    {
        return pos;
    }

    public int getColCount()
    {
        return Math.max(Math.max(super.getColCount(), model.getCols()), 1);
    }

    public void setEditorProvider(LwEditorProvider p)
    {
        provider = p;
    }

    public boolean canHaveFocus()
    {
        return true;
    }

    private int rowHeight()
    {
        return new LwTextRender("").getPreferredSize().height + 4;
    }

    private int top()
    {
        return getInsets().top + (caption == null ? 0 : caption.getPreferredSize().height);
    }

    public void startEditing(int row, int col)
    {
        stopEditing(true);
        if (provider == null || row < 0 || row >= rows().size())
            return;
        LwComponent ed = provider.getEditor(row, col, get(row, col));
        if (ed == null)
            return;
        editor = ed;
        editRow = row;
        editCol = col;
        add(ed);
        LwFocusManager.manager.requestFocus(ed);
    }

    /**
     * Ends an edit; with apply the edited value goes into the matrix.
     */
    public void stopEditing(boolean apply)
    {
        if (editor == null)
            return;
        LwComponent ed = editor;
        editor = null;
        Object v = apply ? provider.fetchEditedValue(editRow, editCol, ed) : null;
        remove(ed);
        if (LwFocusManager.manager.getFocusOwner() == ed)
            LwFocusManager.manager.requestFocus(this);
        if (apply)
            model.put(editRow, editCol, v);
        repaint();
    }

    public void paint(Graphics g)
    {
        Insets in = getInsets();
        int rh = rowHeight(), y = top(), cols = getColCount();
        LwTextRender r = new LwTextRender("");
        rows();
        for (int row = 0; row < rows.size(); row++, y += rh) {
            if (row == pos.getCurrentLine()) {
                g.setColor(SELECTION);
                g.fillRect(in.left, y, getWidth() - in.left - in.right, rh);
            }
            int x = in.left;
            for (int col = 0; col < cols; col++) {
                int w = getColWidth(col);
                Object v = get(row, col);
                int indent = 0;
                if (col == 0 && v == null) {
                    v = rows.elementAt(row);
                    indent = ((Integer)depths.elementAt(row)).intValue() * 12;
                }
                r.getTextModel().setText(v == null ? "" : v.toString());
                Graphics cg = g.create(x, y, w, rh);
                r.paint(cg, 3 + indent, 0, w - 6 - indent, rh, this);
                cg.dispose();
                g.setColor(Color.lightGray);
                g.drawLine(x + w - 1, y, x + w - 1, y + rh - 1);
                x += w;
            }
            g.setColor(Color.lightGray);
            g.drawLine(in.left, y + rh - 1, x, y + rh - 1);
        }
    }

    private void mouse(LwMouseEvent e)
    {
        int row = (e.getY() - top()) / rowHeight(), x = getInsets().left, col = -1;
        if (e.getY() < top() || row >= rows().size())
            return;
        for (int i = 0; i < getColCount() && col < 0; i++) {
            x += getColWidth(i);
            if (e.getX() < x)
                col = i;
        }
        pos.setOffset(row);
        repaint();
        if (col >= 0 && provider != null && provider.shouldStartEdit(row, col, (LwAWTEvent)e))
            startEditing(row, col);
    }

    public void mousePressed(LwMouseEvent e)
    {
        mouse(e);
    }

    public void mouseClicked(LwMouseEvent e)
    {
        mouse(e);
    }

    public void mouseReleased(LwMouseEvent e)
    {
    }

    public void mouseEntered(LwMouseEvent e)
    {
    }

    public void mouseExited(LwMouseEvent e)
    {
    }
}
