/*
 * Connects scripts to scenes: init registers six built-in function names with the blackboard and
 * loads the script definitions in scene.txt, and builtIn then serves those functions by name. Most
 * handlers find their MesonScene through the global "<scene>.javaScene", read arguments from
 * blackboard locals, and write results back as locals or return values. restoring stops the
 * scanners of every scene instance, and destroy reuses it.
 */
package com.brivorio.meson.scene;

import com.brivorio.master.runtime.MaterialRuntime;
import com.brivorio.master.runtime.ObjectRuntime;
import com.brivorio.meson.Blackboard;
import com.brivorio.meson.FastVector;
import com.brivorio.meson.Gluon;
import com.brivorio.meson.MesonException;

import java.io.IOException;

/**
 * Gluon implementation for scenes
 */

public final class SceneGluon implements Gluon {

   private Blackboard blackboard;

   public void init(Blackboard bb) throws MesonException {
      blackboard = bb;

      // Register builtIn handlers

      bb.registerFunctionHandlers(new String[] {
         "Scene.newScene",
         "Scene.render",
         "Scene.setMaterialTexture",
         "Scene.setObjectWriteZAlpha",
         "Scene.measure",
         "Scene.pick"
      }, this);

      // Read in the script definitions
      try {
         // A failed read of the script definitions is rethrown as a MesonException, so
         // initialisation stops instead of leaving handlers registered without their script side.
         bb.load("Scene Gluon", getClass().getResourceAsStream("scene.txt"));
      } catch (IOException ioe) {
         throw new MesonException("Unable to load scene.txt");
      }
   }

   public void restoring(Blackboard bb) {
      // Stop the scanners of every scene
      FastVector scenes = bb.getInstances("Scene");
      // With no Scene instances there is nothing to stop.
      if (scenes == null)   return;
      for (int i = 0; i < scenes.size(); i++) {
         String sceneName = (String) scenes.get(i);
         // Each name in the instance list is combined with ".javaScene" to find the Java scene
         // object behind that script instance.
         MesonScene scene = (MesonScene) bb.getGlobal(sceneName + ".javaScene", MesonScene.class);
         scene.stopScanners();
      }
   }

   public void reinit(Blackboard bb) {}

   public void destroy(Blackboard bb) {
      // Stop all scene scanners
      restoring(bb);
   }

   /*
    * Handles the builtIn functions registered in init - see scene.txt
    */
   public Object builtIn(Blackboard bb, String function) throws MesonException {

      // ********* Functions for MesonScene ******************************************************
      if (function == "Scene.newScene") {
         // The name passed by the script becomes the new scene's name, and the scene object itself
         // is returned to the script.
         String name = (String) bb.getLocal("arg", String.class);
         return new MesonScene(bb, name);
      } else if (function == "Scene.render") {
         MesonScene scene = (MesonScene) bb.getLocal("arg", MesonScene.class);
         scene.render();
      } else if (function == "Scene.setMaterialTexture") {
         MesonScene scene = (MesonScene) bb.getGlobal(bb.getLocal("scene", String.class) + ".javaScene", MesonScene.class);
         String materialName   = (String) bb.getLocal("material", String.class);
         String textureID      = (String) bb.getLocal("texture", String.class);
         scene.setMaterialTexture(materialName, textureID);
      } else if (function == "Scene.setObjectWriteZAlpha") {
         MesonScene scene = (MesonScene) bb.getGlobal(bb.getLocal("scene", String.class) + ".javaScene", MesonScene.class);
         String objectName = (String) bb.getLocal("object", String.class);
         boolean writeZAlpha = "true"==bb.getLocal("write", String.class);
         scene.setObjectWriteZAlpha(objectName, writeZAlpha);
      } else if (function == "Scene.measure") {
         MesonScene scene = (MesonScene) bb.getGlobal(bb.getLocal("scene", String.class) + ".javaScene", MesonScene.class);
         // Script numbers arrive as Double and are truncated by intValue, so 3.7 becomes 3 and
         // -3.7 becomes -3.
         int x1 = ((Double) bb.getLocal("x0", Double.class)).intValue();
         int y1 = ((Double) bb.getLocal("y0", Double.class)).intValue();
         int x2 = ((Double) bb.getLocal("x1", Double.class)).intValue();
         int y2 = ((Double) bb.getLocal("y1", Double.class)).intValue();
         return new Double(scene.measure(x1, y1, x2, y2));
      } else if (function == "Scene.pick") {
         MesonScene scene = (MesonScene) bb.getGlobal(bb.getLocal("scene", String.class) + ".javaScene", MesonScene.class);
         int x = ((Double) bb.getLocal("x", Double.class)).intValue();
         int y = ((Double) bb.getLocal("y", Double.class)).intValue();
         // Try to resolve a material id
         MaterialRuntime mat = scene.pickMaterial(x, y);
         if (mat != null) {
            // Pick was successful.  We got a material.  Now do we have an object, too?
            bb.setLocal("material", mat.id);
            // pickObject fills these two arrays, and their three entries become the locals x, y, z
            // and lx, ly, lz.
            float[] xyz = new float[3];
            float[] lxyz = new float[3];
            ObjectRuntime object = scene.pickObject(x, y, xyz, lxyz);
            if (object != null) {
               // Success 2-fold.  We got both a material and an object.  Fill in the rest of the details
               bb.setLocal("object", object.id);
               bb.setLocal("x", new Double(xyz[0]));
               bb.setLocal("y", new Double(xyz[1]));
               bb.setLocal("z", new Double(xyz[2]));
               bb.setLocal("lx", new Double(lxyz[0]));
               bb.setLocal("ly", new Double(lxyz[1]));
               bb.setLocal("lz", new Double(lxyz[2]));
               return "true";
            }
         } else {
            // A failed material pick clears the material local so no value from an earlier pick
            // remains.
            bb.setLocal("material", "");
         }
         // Output a blank object for convenience
         bb.setLocal("object", "");
         return "false";
      }

      // Render, setMaterialTexture, setObjectWriteZAlpha and any unmatched function name all
      // return the empty string.
      return "";
   }



}
