package com.brivorio.hyperspace;

/**
 * The view asked for by the mouse, the toolbar or a camera behavior; AppContext moves its view
 * there on the next frame.
 */
public final class Camera {
    /** View angles in degrees. */
    public float desired_theta, desired_phi;
    /** Screen position of the view's centre, in pixels. */
    public float desired_cx, desired_cy;
    /** Projection scale, as AppContext.fovToScale gives it. */
    public float desired_scale;
}
