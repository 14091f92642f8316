/*
 * Callback that shows a raster through an outside renderer and later releases what it keeps for
 * that raster.
 */
package com.brivorio.meson.raster;

public interface RasterGLHook {

    void display(MesonRaster outputRaster, float left, float top, float width, float height,
            float rotation, int constColour, MesonRaster maskRaster, boolean hasPixelAlpha,
            int maskMap[]);

    void release(MesonRaster raster);
}
