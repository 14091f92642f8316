package com.brivorio.meson.raster;

public interface RasterGLHook {
  void display (MesonRaster image, float slop, float factor, float adjust, float bias, int materialId, MesonRaster raster, boolean maskFilter, int [] clip);
  void release (MesonRaster image);
}
