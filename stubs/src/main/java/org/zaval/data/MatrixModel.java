/*
 * Stand-in for the outside lightweight GUI toolkit org.zaval (LwVCL), which no registry serves.
 * Written from the project's own callers: only what they use.
 */
package org.zaval.data;

/**
 * Rows and columns of values.
 */
public interface MatrixModel
{
    Object get(int row, int col);
    void put(int row, int col, Object value);
}
