/*
 * Declares a two-method callback contract: display takes a scene, a target raster, an overlay
 * raster, pose, matrix, position and vector data and returns an int, while undisplay takes only a
 * raster.
 */
package com.brivorio.meson.scene;

import com.brivorio.meson.FastVector;
import com.brivorio.meson.raster.MesonRaster;

import unnamed.PoseState;

public interface SceneGLHook {

    int display(MesonScene scene, MesonRaster raster, int mode, int[] values, int count, PoseState pose, boolean enabled, float scale, MesonRaster overlay, float factor, float[] matrix, int index, String label, double x, double y, int level, double width, double height, FastVector vectors);

    void undisplay(MesonRaster raster);
}
