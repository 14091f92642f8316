/*
 * Stand-in for the outside lightweight GUI toolkit org.zaval (LwVCL), which no registry serves.
 * Written from the project's own callers: only what they use.
 */
package org.zaval.lw;

/**
 * Whatever a view paints for: a component, a list row, a tree item.
 */
public interface Drawable
{
}
