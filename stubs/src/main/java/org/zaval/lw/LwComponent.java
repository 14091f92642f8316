/*
 * Stand-in for the outside lightweight GUI toolkit org.zaval (LwVCL), which no registry serves.
 * Written from the project's own callers: only what they use.
 */
package org.zaval.lw;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;

/**
 * A lightweight component: a rectangle inside its parent, painted by the desktop that holds it.
 */
public interface LwComponent extends Layoutable, Drawable
{
    LwComponent getLwParent();
    void setLwParent(LwContainer p);
    Point getLocation();
    boolean isEnabled();
    void setEnabled(boolean b);
    void setVisible(boolean b);
    boolean isOpaque();
    Color getBackground();
    void setBackground(Color c);
    Insets getInsets();
    LwViewMan getViewMan(boolean create);
    boolean canHaveFocus();
    boolean isValid();
    void invalidate();
    void validate();
    void repaint();
    /** Paints the content, at the origin of the component. */
    void paint(Graphics g);
}
