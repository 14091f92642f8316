/*
 * Stand-in for the outside lightweight GUI toolkit org.zaval (LwVCL), which no registry serves.
 * Written from the project's own callers: only what they use.
 */
package org.zaval.lw;

/**
 * The root of a tree of lightweight components; the object is also the java.awt.Component that
 * shows them. Windows open over its content.
 */
public interface LwDesktop extends LwContainer
{
    void openWin(LwWindow w, Object constr, int mode);
    void closeWin(LwWindow w);
}
