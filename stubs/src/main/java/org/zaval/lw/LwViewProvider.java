/*
 * Stand-in for the outside lightweight GUI toolkit org.zaval (LwVCL), which no registry serves.
 * Written from the project's own callers: only what they use.
 */
package org.zaval.lw;

/**
 * Gives the view that paints an object (a tree item, a slider value) for a drawable.
 */
public interface LwViewProvider
{
    LwView getView(Drawable d, Object obj);
}
