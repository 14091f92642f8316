/*
 * Declares callbacks for a projected rectangle and a presenter reset.
 */
package com.brivorio.meson;

public interface PresenterGLHook {
    public boolean setProjectedRect(FastVector projectedRect);

    public boolean resetPresenter();
}
