/*
 * Declares two operations on a MesonRaster: display, with position, angle, scale, alpha and clip,
 * and release.
 */
package com.brivorio.meson.raster;

public interface RasterGLHook {
  void display (MesonRaster image, float x, float y, float angle, float scale, int alpha, MesonRaster parent, boolean displayBasis, int [] clip);
  void release (MesonRaster image);
}
