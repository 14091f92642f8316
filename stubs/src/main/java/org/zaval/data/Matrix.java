/*
 * Stand-in for the outside lightweight GUI toolkit org.zaval (LwVCL), which no registry serves.
 * Written from the project's own callers: only what they use.
 */
package org.zaval.data;

import java.util.Vector;

import org.zaval.data.event.MatrixEvent;
import org.zaval.data.event.MatrixListener;

/**
 * A matrix model kept as a vector of rows; put() grows it as needed. Its listeners hear each
 * change of a cell and of the size.
 */
public class Matrix implements MatrixModel
{
    private Vector rows = new Vector();
    private int cols;
    private Vector listeners = new Vector(1);

    public int getCols()
    {
        return cols;
    }

    public Object get(int row, int col)
    {
        if (row < 0 || row >= rows.size())
            return null;
        Vector r = (Vector)rows.elementAt(row);
        return col >= 0 && col < r.size() ? r.elementAt(col) : null;
    }

    public void put(int row, int col, Object value)
    {
        boolean resized = false;
        if (row >= rows.size()) {
            setRowCount(row + 1);
            resized = true;
        }
        if (col >= cols) {
            cols = col + 1;
            resized = true;
        }
        Vector r = (Vector)rows.elementAt(row);
        if (col >= r.size())
            r.setSize(col + 1);
        r.setElementAt(value, col);
        if (resized)
            fire(false, row, col);
        fire(true, row, col);
    }

    public void setRows(int n)
    {
        rows.removeAllElements();
        setRowCount(n);
        fire(false, n, cols);
    }

    private void setRowCount(int n)
    {
        while (rows.size() < n)
            rows.addElement(new Vector());
        rows.setSize(n);
    }

    public void addMatrixListener(MatrixListener l)
    {
        if (!listeners.contains(l))
            listeners.addElement(l);
    }

    private void fire(boolean modified, int row, int col)
    {
        MatrixEvent e = new MatrixEvent(this, row, col);
        Object[] ls = listeners.toArray();
        for (int i = 0; i < ls.length; i++) {
            if (modified)
                ((MatrixListener)ls[i]).cellModified(e);
            else
                ((MatrixListener)ls[i]).matrixResized(e);
        }
    }
}
