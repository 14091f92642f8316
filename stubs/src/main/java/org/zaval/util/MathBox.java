/*
 * Stand-in for the outside lightweight GUI toolkit org.zaval (LwVCL), which no registry serves.
 * Written from the project's own callers: only what they use.
 */
package org.zaval.util;

import java.awt.Point;

public class MathBox
{
    /**
     * The row (x) and column (y) of an index laid out row by row in cols columns.
     */
    public static Point index2point(int index, int cols)
    {
        return new Point(index / cols, index % cols);
    }
}
