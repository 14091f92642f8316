/*
 * Stand-in for the outside lightweight GUI toolkit org.zaval (LwVCL), which no registry serves.
 * Written from the project's own callers: only what they use.
 */
package org.zaval.lw;

import java.awt.Insets;

/**
 * Where a child goes in its cell: ax 1 left, 2 right, else centre; ay 4 top, 8 bottom, else
 * centre; fill 1 stretches the width and 2 the height; insets, if any, keep room around it.
 */
public class LwConstraints
{
    public int ax = 0;
    public int ay = 0;
    public int fill = 3;
    public Insets insets;
}
