/*
 * Stand-in for the outside lightweight GUI toolkit org.zaval (LwVCL), which no registry serves.
 * Written from the project's own callers: only what they use.
 */
package org.zaval.lw;

/**
 * A component that has a tooltip, which may depend on the point (x, y) under the mouse.
 */
public interface TooltipInfo
{
    LwComponent getTooltip(int x, int y);
}
