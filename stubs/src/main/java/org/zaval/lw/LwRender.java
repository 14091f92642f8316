/*
 * Stand-in for the outside lightweight GUI toolkit org.zaval (LwVCL), which no registry serves.
 * Written from the project's own callers: only what they use.
 */
package org.zaval.lw;

/**
 * A view that paints a target object: a text, an image.
 */
public abstract class LwRender extends LwView
{
    protected Object target;

    public LwRender(Object target)
    {
        this.target = target;
    }
}
