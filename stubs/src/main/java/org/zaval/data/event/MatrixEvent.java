/*
 * Stand-in for the outside lightweight GUI toolkit org.zaval (LwVCL), which no registry serves.
 * Written from the project's own callers: only what they use.
 */
package org.zaval.data.event;

import java.awt.Point;
import java.util.EventObject;

/**
 * A cell of a matrix was modified (x is the row, y the column), or the matrix was resized.
 */
public class MatrixEvent extends EventObject
{
    private Point cell;

    public MatrixEvent(Object src, int row, int col)
    {
        super(src);
        cell = new Point(row, col);
    }

    public Point getModifiedCell()
    {
        return new Point(cell);
    }
}
