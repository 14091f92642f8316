/*
 * Keeps the scene's own transform and alpha, a name-to-string variable store, the script, object,
 * material and light arrays, and a listener list to which currentStateChanged forwards events. The
 * position, orientation and pivot setters drop the cached 4x3 matrix, which getCurrent4x3 rebuilds
 * on demand and which bounds, object transforms and light directions all use. newGeometryBuffer
 * flattens the object tree once into a parent-before-child order and sizes a buffer.
 * updateGeometryBuffer then computes world matrices in that order on each call, writes the
 * geometry of shadow casters before the rest, and assigns material slots through addMaterial.
 * uninit resets the owned runtimes and empties the stores and listeners.
 */
package com.brivorio.master.runtime;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds the scene transform, alpha, string properties and runtime arrays, and flattens the object
 * tree into a GeometryBuffer each frame.
 */
public final class SceneRuntime implements CurrentStateChangeListener {

  public boolean havePos;
  public float posX, posY, posZ;
  public boolean haveOri;
  public float oriTh, oriPh, oriPs;
  public boolean havePiv;
  public float pivX, pivY, pivZ;
  public boolean haveAlpha;
  public float alpha;
  
  /**
   * Cached product of position, orientation and pivot; null means a setter has run since it was
   * built.
   */
  private float[] matrix;
  private ScriptRuntime[] scripts;
  private ScriptRuntime initScript;
  public ObjectRuntime[] objects;
  private LightRuntime[] lights;


  public MaterialRuntime[] materials;


  /**
   * getVariable casts every value it reads to String.
   */
  public Dictionary properties = new Hashtable();

  /**
   * Every name ever given a non-null value; only uninit clears it.
   */
  private Hashtable propertyNames = new Hashtable();

  /**
   * Next free slot in the batch's paired object and material arrays; restarted on each
   * updateGeometryBuffer.
   */
  private int nextMaterialIndex;


  private Vector listeners = new Vector();
  

  public Object userData;


  /**
   * Scripts, objects and materials are reset before their arrays are dropped; lights are only
   * dropped. The variable stores and the listener list are replaced with empty ones.
   */
  public final void uninit() {
    if (scripts != null) {
      for (int i = 0; i < scripts.length; i++) {
        scripts[i].reset();
      }
    }

    if (objects != null) {
      for (int i = 0; i < objects.length; i++) {
        objects[i].reset();
      }
    }

    if (materials != null) {
      for (int i = 0; i < materials.length; i++) {
        materials[i].reset();
      }
    }

    initScript = null;
    scripts = null;
    objects = null;
    lights = null;
    materials = null;
    properties = new Hashtable();
    propertyNames = new Hashtable();
    listeners = new Vector();
    userData = null;
  }

  public final void initScripts(ScriptRuntime[] scripts, ScriptRuntime initScript) {
    this.scripts = scripts;
    this.initScript = initScript;
  }

  public final void initObjects(ObjectRuntime[] objects, MaterialRuntime[] materials) {
    // materials must not be null, since its length is read.
    boolean replacing = this.objects != null;

    this.objects = objects;
    this.materials = materials;
    for (int i = 0; i < materials.length; i++) {
      // Each material records its position in the array.
      materials[i].index = i;
    }
    if (replacing) {
      // objects were replaced, tell the listeners about the new set
      currentStateChanged(objects);
    }
  }

  public final void initLights(LightRuntime[] lights) {
    this.lights = lights;
  }

  /**
   * A NaN x turns the position off. Otherwise the flag turns on when any component is nonzero and
   * stays on through later zero values; only NaN clears it. Example: (0,0,0) leaves it off,
   * (1,0,0) turns it on, and a later (0,0,0) keeps it on. Every call drops the cached matrix.
   */
  public final void setPosition(float x, float y, float z) {
    if (Float.isNaN(x)) {
      havePos = false;
    } else {
      havePos = havePos || (x != 0.0f || y != 0.0f || z != 0.0f);
      posX = x;
      posY = y;
      posZ = z;
    }
    matrix = null;
  }

  /**
   * Same flag rules as setPosition, applied to the three angles.
   */
  public final void setOrientation(float rx, float ry, float rz) {
    if (Float.isNaN(rx)) {
      haveOri = false;
    } else {
      haveOri = haveOri || (rx != 0.0f || ry != 0.0f || rz != 0.0f);
      oriTh = rx;
      oriPh = ry;
      oriPs = rz;
    }
    matrix = null;
  }

  /**
   * Same flag rules as setPosition, applied to the pivot.
   */
  public final void setPivot(float x, float y, float z) {
    if (Float.isNaN(x)) {
      havePiv = false;
    } else {
      havePiv = havePiv || (x != 0.0f || y != 0.0f || z != 0.0f);
      pivX = x;
      pivY = y;
      pivZ = z;
    }
    matrix = null;
  }

  /**
   * The flag turns on for any value other than 1, and only NaN clears it; the matrix stays cached
   * because alpha is not part of it.
   */
  public final void setAlpha(float value) {
    if (Float.isNaN(value)) {
      haveAlpha = false;
    } else {
      haveAlpha = haveAlpha || (value != 1.0f);
      alpha = value;
    }
  }

  /**
   * A null value removes the entry, but the name stays in propertyNames, so scriptStarted brings
   * it back as "".
   */
  public void setVariable(String name, Object value) {
    if (value == null) {
      properties.remove(name);
    } else {
      properties.put(name, value);
      propertyNames.put(name, name);
    }
  }

  public String getVariable(String name) {
    // A missing name reads as "", and a stored value that is not a String makes this cast throw
    // ClassCastException.
    String value = (String)properties.get(name);
    return (value == null) ? "" : value;
  }

  public void setCurrentToInit() {
    if (initScript != null) {
      initScript.jumpCurrent(initScript.getDuration());
    }
  }

  public void scriptStarted(ScriptRuntime script) {
    // Only the init script triggers this: every recorded name is set to "", including names
    // removed by a null value.
    if (script == initScript) {
      Enumeration e = propertyNames.keys();
      while (e.hasMoreElements()) {
        String name = (String)e.nextElement();
        properties.put(name, "");
      }
    }
  }

  public String getInitID() {
    return (initScript != null) ? initScript.id : null;
  }

  public float[] getCurrent4x3() {
    // Rebuilt lazily, and every caller gets the same cached array until a setter clears it.
    if (matrix == null) {
      matrix = MatMath.to4x3(
        havePos, posX, posY, posZ,
        haveOri, oriTh, oriPh, oriPs,
        havePiv, pivX, pivY, pivZ);
    }
    return matrix;
  }

  /**
   * The bounds {minX, minY, minZ, maxX, maxY, maxZ} of all objects through the scene's transform.
   */
  public float[] getCurrentMinMax() {
    return getCurrentMinMax(false);
  }

  public float[] getCurrentMinMax(boolean visibleOnly) {
    float inf = Float.POSITIVE_INFINITY;
    // Minimums start at +infinity and maximums at -infinity, so each object can only widen the
    // box; with no objects these inverted bounds are returned.
    float[] minmax = new float[] { inf, inf, inf, -inf, -inf, -inf };
    if (objects != null) {
      for (int i = 0; i < objects.length; i++) {
        objects[i].getCurrentMinMax(getCurrent4x3(), minmax, true, visibleOnly);
      }
    }
    return minmax;
  }

  public ObjectRuntime[] getObjects() {
    return objects;
  }

  public MaterialRuntime[] getMaterials() {
    return materials;
  }

  public ScriptRuntime[] getScripts() {
    return scripts;
  }

  public ScriptRuntime getInitScript() {
    return initScript;
  }

  /**
   * The variables are kept in the given dictionary from now on.
   */
  public void setDictionary(Dictionary properties) {
    this.properties = properties;
  }

  /**
   * The stamp records the object that last claimed this material. All faces of one object that use
   * a material share one slot, while another object using the same material gets a slot of its
   * own.
   */
  private int addMaterial(int sgIndex, MaterialRuntime m, GeometryBuffer batch) {
    if (m.stamp == sgIndex) {
      return m.batchIndex;
    }
    m.stamp = sgIndex;
    m.batchIndex = nextMaterialIndex++;
    int batchIndex = m.batchIndex;
    if (batchIndex >= batch.omObj.length) {
      int length = batch.omObj.length;
      // Example: arrays of length 0 grow to 1280, and arrays of length 1280 grow to 2880.
      int newLength = (length + 1024) * 5 / 4;
      ObjectRuntime[] tmpObjects = new ObjectRuntime[newLength];
      System.arraycopy(batch.omObj, 0, tmpObjects, 0, length);
      batch.omObj = tmpObjects;
      MaterialRuntime[] tmpMaterials = new MaterialRuntime[newLength];
      System.arraycopy(batch.omMat, 0, tmpMaterials, 0, length);
      batch.omMat = tmpMaterials;
    }
    // The slot pairs the object at sgIndex with the material.
    batch.omObj[batchIndex] = batch.obj[sgIndex];
    batch.omMat[batchIndex] = m;
    return batchIndex;
  }

  public void updateGeometryBuffer(GeometryBuffer batch) {
    updateGeometryBuffer(batch, false);
  }

  /**
   * With onlyLocal true, only the world matrices are written; vertex, face, count and light data
   * keep their previous values.
   */
  public void updateGeometryBuffer(GeometryBuffer batch, boolean onlyLocal) {
    int vi = 0;
    int fi = 0;

    int baseIndex = 0;

    int stride = batch.vertStride;
    float[] vertices = batch.vert;
    int[] faces = batch.tri;
    float bendAmount = batch.sphericalNormalScale;
    float snX = batch.snX;
    float snY = batch.snY;
    float snZ = batch.snZ;
    boolean requireUnitNormals = batch.requireUnitNormals;
    float[] tm = getCurrent4x3();
    nextMaterialIndex = 0;
    // -1 never matches an object index, so every material gets a fresh slot on its first use in
    // this update.
    for (int i = 0; i < materials.length; i++) {
      materials[i].stamp = -1;
    }

    if (batch.obj != null) {
      for (int oi = 0; oi < batch.obj.length; oi++) {
        ObjectRuntime obj = batch.obj[oi];
        float[] om = batch.world4x3[oi];
        ObjectRuntime parent = obj.parent;
        if (parent == null) {
          // A parent's matrix must already be combined here. newGeometryBuffer places every child after
          // its parent and stores that position in index.
          obj.transform(tm, om);
        } else {
          obj.transform(batch.world4x3[parent.index], om);
        }
      }

      if (onlyLocal) {
        return;
      }

      // Pass 0 writes shadow-casting objects, pass 1 the rest; numShadowVert marks where the second
      // group starts.
      for (int pass = 0; pass < 2; pass++) {
        if (pass == 1) {
          // Every vertex written so far belongs to a shadow caster.
          batch.numShadowVert = vi / stride;
        }


        for (int oi = 0; oi < batch.obj.length; oi++) {
          ObjectRuntime obj = batch.obj[oi];
          if (obj.castShadow != (pass == 0)) {
            continue;
          }

          float[] om = batch.world4x3[oi];

          // Filtered objects, and fully transparent ones unless includeTransparency is set, write
          // no vertices or faces, and baseIndex does not count them.
          if (batch.filterObjects != null && batch.filterObjects[oi]) {
            continue;
          }
          if (!batch.includeTransparency && obj.getEffectiveAlpha() == 0.0f) {
            continue;
          }
          
          obj.update(batch);
          float[] vtx = obj.coords;
          float ou = obj.uOffset;
          float ov = obj.vOffset;
          
          if (vtx != null) {
            float[] norm = obj.normals;
            float[][] uv = obj.texCoords;
            int[] fc = obj.tris;

            int uck = 0;
            // Each vertex takes stride floats: position at 0-2, normal at 3-5, then one (u, v)
            // pair per texture coordinate set from 6. uck advances by two per vertex.
            for (int vtck = 0, vtckmax = vtx.length; vtck < vtckmax; vtck += 3) {
              float vtx0 = vtx[vtck + 0];
              float vtx1 = vtx[vtck + 1];
              float vtx2 = vtx[vtck + 2];
              // The position goes through the full 4x3 matrix, whose rows sit at 0-3, 4-7 and
              // 8-11.
              vertices[vi + 0] = vtx0 * om[0] + vtx1 * om[1] + vtx2 * om[2] + om[3];
              vertices[vi + 1] = vtx0 * om[4] + vtx1 * om[5] + vtx2 * om[6] + om[7];
              vertices[vi + 2] = vtx0 * om[8] + vtx1 * om[9] + vtx2 * om[10] + om[11];

              if (norm != null) {
                float nx = norm[vtck + 0];
                float ny = norm[vtck + 1];
                float nz = norm[vtck + 2];
                // Zero normals are written as zero and skip the bend.
                if (nx == 0.0f && ny == 0.0f && nz == 0.0f) {
                  vertices[vi + 3] = 0.0f;
                  vertices[vi + 4] = 0.0f;
                  vertices[vi + 5] = 0.0f;
                } else {
                  // Normals use only the rotation part of the matrix, without the translation.
                  float n1x = nx * om[0] + ny * om[1] + nz * om[2];
                  float n1y = nx * om[4] + ny * om[5] + nz * om[6];
                  float n1z = nx * om[8] + ny * om[9] + nz * om[10];
                  // Pushes the normal along the offset d from the bend point by
                  // sphericalNormalScale*2l/(l*l+|d|^2), with l = 0.618034 times the sum of the absolute
                  // components. Example: d = (1,0,0) gives l 0.618 and a factor of about
                  // 0.894*sphericalNormalScale.
                  if (bendAmount != 0.0f) {
                    float dx = vertices[vi + 0] - snX;
                    float dy = vertices[vi + 1] - snY;
                    float dz = vertices[vi + 2] - snZ;
                    float vl = dx * dx + dy * dy + dz * dz;
                    float l = 0.618034f * (((dx < 0.0f) ? -dx : dx) + ((dy < 0.0f) ? -dy : dy) + ((dz < 0.0f) ? -dz : dz));
                    float mag = bendAmount * (l + l) / (l * l + vl);
                    n1x += mag * dx;
                    n1y += mag * dy;
                    n1z += mag * dz;
                    // Rescales by 2h/(h*h+n1l), where n1l is the squared length. Example:
                    // sphericalNormalScale 1 and a unit normal give ll 1.5, h 1.083 and a factor of about
                    // 0.997.
                    if (requireUnitNormals) {
                      float n1l = n1x * n1x + n1y * n1y + n1z * n1z;
                      float ll = (1.0f + bendAmount)*0.75f;
                      float ll2 = ll * ll;
                      float h = (ll2 + n1l) / (ll + ll);
                      float h2 = h * h;

                      float mag2 = (h + h) / (h2 + n1l);
                      n1x *= mag2;
                      n1y *= mag2;
                      n1z *= mag2;
                    }
                  }
                  vertices[vi + 3] = n1x;
                  vertices[vi + 4] = n1y;
                  vertices[vi + 5] = n1z;
                }
              }

              if (uv != null) {
                // A null coordinate set leaves its two slots as they were.
                for (int uvi = 0, vi2 = vi + 6, uvL = uv.length; uvi < uvL; uvi++, vi2 += 2) {
                  float[] uv0 = uv[uvi];
                  if (uv0 != null) {
                    vertices[vi2 + 0] = uv0[uck + 0] + ou;
                    vertices[vi2 + 1] = uv0[uck + 1] + ov;
                  }
                }
              }
              uck += 2;
              vi += stride;
            }

            // Each face takes four ints: three vertex references already multiplied by stride, so
            // they are float offsets into vertices, and a material code. Example: baseIndex 10,
            // stride 12 and local vertex 2 give 144.
            for (int fck = 0, fckMax = fc.length; fck < fckMax; fck += 4) {
              faces[fi + 0] = stride * (baseIndex + fc[fck + 0]);
              faces[fi + 1] = stride * (baseIndex + fc[fck + 1]);
              faces[fi + 2] = stride * (baseIndex + fc[fck + 2]);
              
              // The batch slot goes above OM_CODE_SHIFT, while the low 11 bits of the value
              // already in this entry are kept.
              faces[fi + 3] = ((addMaterial(oi, materials[fc[fck + 3]], batch) << GeometryBuffer.OM_CODE_SHIFT) | (faces[fi + 3] & 0x7ff));
              
              fi += 4;

            }
            // baseIndex counts the vertices written so far, so the next object's local indices are
            // shifted past them.
            baseIndex += vtx.length / 3;
          }
        }
      }
    }

    int vertexCount = vi / stride;
    int faceCount = fi >> 2;
    batch.numVert = vertexCount;
    // newTri is raised only when the face count changes; it is never cleared here.
    if (batch.numTri != faceCount) {
      batch.numTri = faceCount;
      batch.newTri = true;
    }

    if (batch.light != null) {
      // lightDir holds six floats per light. For directional lights the first three get the
      // direction rotated by the scene matrix, without translation; other lights are left alone.
      for (int li = 0, ldi = 0; li < batch.light.length; li++, ldi += 6) {
        LightRuntime light = batch.light[li];
        if (light.isDirectional) {
          float lx = light.dirX;
          float ly = light.dirY;
          float lz = light.dirZ;
          batch.lightDir[ldi + 0] = lx * tm[0] + ly * tm[1] + lz * tm[2];
          batch.lightDir[ldi + 1] = lx * tm[4] + ly * tm[5] + lz * tm[6];
          batch.lightDir[ldi + 2] = lx * tm[8] + ly * tm[9] + lz * tm[10];
        }
      }
    }
  }

  /**
   * Vertex stride is 6 + 2*maxUvs + charsSize. Example: lights on and a largest numTextures of 2
   * give 10 + charsSize.
   */
  public GeometryBuffer newGeometryBuffer(
      int charsSize,
      boolean useLights, 
      int extraReallocVertexCount, int extraReallocFaceCount) {
    // Flattens the tree level by level: top-level objects come first, then each object's children
    // are appended after everything already listed, so every parent precedes its children and
    // index holds the object's position. Example: A and B, with A's children A1 and A2, give A, B,
    // A1, A2 at indices 0 to 3.
    Vector sourceObjectVector = new Vector();
    if (objects != null) {
      ObjectRuntime[] toAppend = objects;
      int j = 0;
      while (toAppend != null) {
        for (int i = 0; i < toAppend.length; i++) {
          sourceObjectVector.addElement(toAppend[i]);
        }
        toAppend = null;
        while (j < sourceObjectVector.size()) {
          ObjectRuntime currentObj = (ObjectRuntime)sourceObjectVector.elementAt(j++);
          currentObj.index = j - 1;
          toAppend = currentObj.children;
          if (toAppend != null) {
            break;
          }
        }
      }
    }

    ObjectRuntime[] sourceObjects = new ObjectRuntime[sourceObjectVector.size()];

    sourceObjectVector.copyInto(sourceObjects);

    int vertexCount = 0;
    int faceCount = 0;
    // Sizes count each object's own vertices (coords/3) and faces (tris/4); null objects and
    // objects without coords add nothing.
    for (int i = 0; i < sourceObjects.length; i++) {
      ObjectRuntime o = sourceObjects[i];
      if (o != null && o.coords != null) {
        vertexCount += o.coords.length / 3;
        faceCount += o.tris.length / 4;
      }
    }

    // Lighting reserves at least one UV pair per vertex.
    int maxUvs = (useLights) ? 1 : 0;
    for (int i = 0; i < materials.length; i++) {
      MaterialRuntime m = materials[i];
      if (m.numTextures > maxUvs) {
        maxUvs = m.numTextures;
      }
    }

    return new GeometryBuffer(
      this,
      vertexCount, extraReallocVertexCount, faceCount, extraReallocFaceCount,
      6 + 2 * maxUvs + charsSize, materials, sourceObjects, lights);
  }

  public void addCurrentStateChangeListener(CurrentStateChangeListener listener) {
    // Removing first keeps each listener registered once and moves a re-added one to the end.
    listeners.removeElement(listener);
    listeners.addElement(listener);
  }

  public void removeCurrentStateChangeListener(CurrentStateChangeListener listener) {
    listeners.removeElement(listener);
  }

  @Override
  public void currentStateChanged(Object source) {
    // Forwards the event to each listener in registration order.
    Enumeration e = listeners.elements();
    while (e.hasMoreElements()) {
      CurrentStateChangeListener listener = (CurrentStateChangeListener)e.nextElement();
      listener.currentStateChanged(source);
    }
  }

}
