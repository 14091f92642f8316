/*
 * Stand-in for the outside lightweight GUI toolkit org.zaval (LwVCL), which no registry serves.
 * Written from the project's own callers: only what they use.
 */
package org.zaval.lw;

import java.awt.Insets;
import java.awt.Point;

/**
 * What a layout reads of the container it lays out. The layout offset is a further top-left
 * indent of the children.
 */
public interface LayoutContainer extends Layoutable
{
    int count();
    Layoutable get(int i);
    Insets getInsets();
    Point getLayoutOffset();
}
