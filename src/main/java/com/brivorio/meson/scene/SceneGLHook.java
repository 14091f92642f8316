package com.brivorio.meson.scene;

import com.brivorio.master.runtime.GeometryBuffer;
import com.brivorio.meson.FastVector;
import com.brivorio.meson.raster.MesonRaster;

/**
 * Accelerates the scene display, if possible
 */

public interface SceneGLHook {
   /**
    * Displays the given scene's geometry in its raster
    */
   public int display(MesonScene parent, MesonRaster raster, int triangleCount, int[] sortOrder, int vertexCount, GeometryBuffer geometry,
                      boolean needsRebuild, float shadowAlpha, MesonRaster shadowRaster, float maxZ, float[] cameraTransform, int betaPassCount,
                      String floorColor, double fadeIn, double fadeOut, int selfShadowFlags,
                      double shaderShadowAlpha, double shaderFloorAlpha, FastVector glowObjects);
      
   /**
    * Removes a raster from the hook
    */
   public void undisplay(MesonRaster raster);
}
