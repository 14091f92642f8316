/*
 * Connects a script blackboard to MesonScene objects. init registers six function names with this
 * object as their handler and loads scene.txt from beside the class. builtIn is then handed one of
 * those names; it reads its arguments as blackboard locals, finds the scene stored as the global
 * "<name>.javaScene", and hands results back as locals or as the return value. restoring and
 * destroy both stop the render threads of every scene the blackboard lists under "Scene". The
 * three public Class fields are filled on first use and shared by all instances.
 */
package com.brivorio.meson.scene;

import com.brivorio.master.runtime.MaterialRuntime;
import com.brivorio.master.runtime.ObjectRuntime;
import com.brivorio.meson.Blackboard;
import com.brivorio.meson.FastVector;
import com.brivorio.meson.Gluon;
import com.brivorio.meson.MesonException;

import java.io.IOException;

public final class SceneGluon implements Gluon {
  /**
   * Must run before any builtIn call, since the handlers and the scene.txt definitions come from
   * here; a failed load is rethrown as MesonException carrying only a fixed message, not the
   * IOException.
   */
  public void init(Blackboard blackboard) throws MesonException {
    this.blackboard = blackboard;

    blackboard.registerFunctionHandlers(new String[] {
      "Scene.newScene",
      "Scene.render",
      "Scene.setMaterialTexture",
      "Scene.setObjectWriteZAlpha",
      "Scene.measure",
      "Scene.pick"
    }, this);

    try {
      blackboard.load("Scene Gluon", this.getClass().getResourceAsStream("scene.txt"));
    } catch (IOException e) {
      throw new MesonException("Unable to load scene.txt");
    }
  }

  public void restoring(Blackboard blackboard) {
    // Each entry of the "Scene" instance list is a name string, and the scene object itself is
    // fetched as the global "<name>.javaScene"; a null list means there is nothing to stop.
    FastVector fastVector = blackboard.getInstances("Scene");
    if(fastVector != null) {
      for(int i = 0; i < fastVector.size(); ++i) {
        String name = (String)fastVector.get(i);
        MesonScene scene = (MesonScene)blackboard.getGlobal(name + ".javaScene", mesonSceneClass != null?mesonSceneClass:(mesonSceneClass = lookupClass("com.brivorio.meson.scene.MesonScene")));
        scene.stopRenderThreads();
      }

    }
  }

  public void reinit(Blackboard blackboard) {
  }

  public void destroy(Blackboard blackboard) {
    this.restoring(blackboard);
  }

  /**
   * methodName is matched with == against the literals registered in init, so it must be the same
   * String instance, not just equal text. The two setter calls and any unmatched name fall through
   * and return an empty string.
   */
  public Object builtIn(Blackboard blackboard, String methodName) throws MesonException {
    if(methodName == "Scene.newScene") {
      String name = (String)blackboard.getLocal("arg", stringClass != null?stringClass:(stringClass = lookupClass("java.lang.String")));
      // Returns the MesonScene object itself, built with the name read from the local "arg".
      return new MesonScene(blackboard, name);
    } else if(methodName == "Scene.render") {
      // Unlike the other calls, "arg" holds the scene object here, not its name.
      MesonScene scene = (MesonScene)blackboard.getLocal("arg", mesonSceneClass != null?mesonSceneClass:(mesonSceneClass = lookupClass("com.brivorio.meson.scene.MesonScene")));
      scene.update();
      return "";
    } else if(methodName == "Scene.setMaterialTexture") {
      // Locals are read by key: "material" goes into texture and "texture" into scene2, and they
      // are passed to setMaterialRaster in that order, the material name first.
      String scene1 = (String)blackboard.getLocal("scene", stringClass != null?stringClass:(stringClass = lookupClass("java.lang.String")));
      MesonScene material = (MesonScene)blackboard.getGlobal(scene1 + ".javaScene", mesonSceneClass != null?mesonSceneClass:(mesonSceneClass = lookupClass("com.brivorio.meson.scene.MesonScene")));
      String texture = (String)blackboard.getLocal("material", stringClass != null?stringClass:(stringClass = lookupClass("java.lang.String")));
      String scene2 = (String)blackboard.getLocal("texture", stringClass != null?stringClass:(stringClass = lookupClass("java.lang.String")));
      material.setMaterialRaster(texture, scene2);
    } else if(methodName == "Scene.setObjectWriteZAlpha") {
      String scene3 = (String)blackboard.getLocal("scene", stringClass != null?stringClass:(stringClass = lookupClass("java.lang.String")));
      MesonScene object = (MesonScene)blackboard.getGlobal(scene3 + ".javaScene", mesonSceneClass != null?mesonSceneClass:(mesonSceneClass = lookupClass("com.brivorio.meson.scene.MesonScene")));
      String str = (String)blackboard.getLocal("object", stringClass != null?stringClass:(stringClass = lookupClass("java.lang.String")));
      // write is true only when the returned local is the very "true" literal object, again
      // compared by reference.
      boolean write = blackboard.getLocal("write", stringClass != null?stringClass:(stringClass = lookupClass("java.lang.String"))) == "true";
      object.setObjectWriteZAlpha(str, write);
    } else {
      double x1;
      double y1;
      double x2;
      if(methodName == "Scene.measure") {
        String scene4 = (String)blackboard.getLocal("scene", stringClass != null?stringClass:(stringClass = lookupClass("java.lang.String")));
        MesonScene x0 = (MesonScene)blackboard.getGlobal(scene4 + ".javaScene", mesonSceneClass != null?mesonSceneClass:(mesonSceneClass = lookupClass("com.brivorio.meson.scene.MesonScene")));
        // Each coordinate is truncated to an int before use, so 3.7 becomes 3; holding it in a
        // double and casting back to int changes nothing.
        x1 = ((Double)blackboard.getLocal("x0", doubleClass != null?doubleClass:(doubleClass = lookupClass("java.lang.Double")))).intValue();
        y1 = ((Double)blackboard.getLocal("y0", doubleClass != null?doubleClass:(doubleClass = lookupClass("java.lang.Double")))).intValue();
        x2 = ((Double)blackboard.getLocal("x1", doubleClass != null?doubleClass:(doubleClass = lookupClass("java.lang.Double")))).intValue();
        double y2 = (double)((Double)blackboard.getLocal("y1", doubleClass != null?doubleClass:(doubleClass = lookupClass("java.lang.Double")))).intValue();
        // The pixel distance comes back boxed as a Double.
        return new Double(x0.pixelDistance((int)x1, (int)y1, (int)x2, (int)y2));
      }

      if(methodName == "Scene.pick") {
        String scene5 = (String)blackboard.getLocal("scene", stringClass != null?stringClass:(stringClass = lookupClass("java.lang.String")));
        MesonScene mesonScene = (MesonScene)blackboard.getGlobal(scene5 + ".javaScene", mesonSceneClass != null?mesonSceneClass:(mesonSceneClass = lookupClass("com.brivorio.meson.scene.MesonScene")));
        x1 = ((Double)blackboard.getLocal("x", doubleClass != null?doubleClass:(doubleClass = lookupClass("java.lang.Double")))).intValue();
        y1 = (double)((Double)blackboard.getLocal("y", doubleClass != null?doubleClass:(doubleClass = lookupClass("java.lang.Double")))).intValue();
        // A material is looked up first; without one, both material and object are set to empty
        // strings and the result is "false".
        MaterialRuntime material = mesonScene.pickMaterial((int)x1, (int)y1);
        if(material != null) {
          blackboard.setLocal("material", material.name);
          float[] point = new float[3];
          float[] localPoint = new float[3];
          // pickObject fills point and localPoint, which are read only when it returns an object.
          // If a material is found but no object, material keeps its name while object is emptied
          // and "false" is returned.
          ObjectRuntime object = mesonScene.pickObject((int)x1, (int)y1, point, localPoint);
          if(object != null) {
            blackboard.setLocal("object", object.name);
            // World coordinates overwrite the input pixel locals x and y and add z; object-local
            // coordinates go to lx, ly and lz.
            blackboard.setLocal("x", new Double((double)point[0]));
            blackboard.setLocal("y", new Double((double)point[1]));
            blackboard.setLocal("z", new Double((double)point[2]));
            blackboard.setLocal("lx", new Double((double)localPoint[0]));
            blackboard.setLocal("ly", new Double((double)localPoint[1]));
            blackboard.setLocal("lz", new Double((double)localPoint[2]));
            return "true";
          }
        } else {
          blackboard.setLocal("material", "");
        }

        blackboard.setLocal("object", "");
        return "false";
      }
    }

    return "";
  }

  private Blackboard blackboard;
  // Lazily resolved class objects used for typed blackboard lookups
  public static Class mesonSceneClass;
  public static Class stringClass;
  public static Class doubleClass;

  /**
   * A missing class becomes NoClassDefFoundError, an Error, so a caller catching only Exception
   * does not see it.
   */
  public static Class lookupClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
