/*
 * Declares one callback taking transition parameters, returning boolean.
 */
package com.brivorio.meson;

public interface TransitionGLHook {
    public boolean setTransition(FastVector trans);
}
