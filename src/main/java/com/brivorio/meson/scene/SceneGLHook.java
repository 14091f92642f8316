package com.brivorio.meson.scene;

import com.brivorio.master.runtime.GeometryBuffer;
import com.brivorio.meson.FastVector;
import com.brivorio.meson.raster.MesonRaster;

/**
 * Accelerates the scene display, if possible
 */

public interface SceneGLHook {
   /**
    * Displays the given formation for the given scene
    */
   public int display(MesonScene parent, MesonRaster formationRenderer, int formationID, int[] formationData, int formationChangedHint, GeometryBuffer geometryBuffer,
                      boolean isWater, float mainAtlasScaleFactor, MesonRaster mainAtlas, float mesonAlpha, float[] alphaAtlasIndex, int alphaAtlasIndexIndex,
                      String textTexture, double textScale, double textColor, int textSubIndex,
                      double originX, double originY, FastVector openGLMaterials);
      
   /**
    * Removes a raster from the hook
    */
   public void undisplay(MesonRaster parent);
}
