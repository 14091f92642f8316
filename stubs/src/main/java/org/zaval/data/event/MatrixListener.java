/*
 * Stand-in for the outside lightweight GUI toolkit org.zaval (LwVCL), which no registry serves.
 * Written from the project's own callers: only what they use.
 */
package org.zaval.data.event;

public interface MatrixListener
{
    void cellModified(MatrixEvent e);
    void matrixResized(MatrixEvent e);
}
