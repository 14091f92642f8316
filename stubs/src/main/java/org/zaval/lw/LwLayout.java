/*
 * Stand-in for the outside lightweight GUI toolkit org.zaval (LwVCL), which no registry serves.
 * Written from the project's own callers: only what they use.
 */
package org.zaval.lw;

import java.awt.Dimension;

/**
 * A layout manager: told of each child added (with its constraints) and removed, asked for the
 * preferred size of the children (without the container's insets) and to place them.
 */
public interface LwLayout
{
    void componentAdded(Object constr, Layoutable c, int index);
    void componentRemoved(Layoutable c, int index);
    Dimension calcPreferredSize(LayoutContainer target);
    void layout(LayoutContainer target);
}
