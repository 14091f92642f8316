/*
 * Stand-in for the outside lightweight GUI toolkit org.zaval (LwVCL), which no registry serves.
 * Written from the project's own callers: only what they use.
 */
package org.zaval.lw;

/**
 * A component that holds others, placed by its LwLayout.
 */
public interface LwContainer extends LwComponent, LayoutContainer
{
    void add(LwComponent c);
    void add(Object constr, LwComponent c);
    void removeAll();
    void setLwLayout(LwLayout l);
}
