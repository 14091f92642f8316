/*
 * Declares two callbacks: display takes a scene, two rasters, a render batch and many drawing
 * arguments and returns an int; undisplay takes one raster.
 */
package com.brivorio.meson.scene;

import com.brivorio.meson.raster.MesonRaster;

import unnamed.RenderBatch;

public interface SceneGLHook {
  int display(MesonScene scene, MesonRaster raster, int mode, int[] data, int offset, RenderBatch batch, float scale, MesonRaster overlay, float alpha, float[] transform, int flags, String label, double first, double second, int count);

  void undisplay(MesonRaster raster);
}
