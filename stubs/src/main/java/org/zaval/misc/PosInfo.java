/*
 * Stand-in for the outside lightweight GUI toolkit org.zaval (LwVCL), which no registry serves.
 * Written from the project's own callers: only what they use.
 */
package org.zaval.misc;

/**
 * Lines of offsets that a PosController moves over.
 */
public interface PosInfo
{
    int getLines();
    int getLineSize(int line);
    int getMaxOffset();
}
