/*
 * Stand-in for the outside lightweight GUI toolkit org.zaval (LwVCL), which no registry serves.
 * Written from the project's own callers: only what they use.
 */
package org.zaval.lw;

/**
 * How desktops paint.
 */
public class LwPaintManager extends LwManager
{
    public static LwPaintManager manager = new LwPaintManImpl();
}
