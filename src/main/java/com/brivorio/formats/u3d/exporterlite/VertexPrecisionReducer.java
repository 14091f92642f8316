/*
 * For every object gathered from the model's object tree, takes its current mesh's vertex table of
 * x, y, z triples and, one axis at a time, snaps each coordinate to the nearest of evenly spaced
 * levels between that axis's minimum and maximum, then stores the table back.
 */
package com.brivorio.formats.u3d.exporterlite;

import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.MeshModel;
import com.brivorio.master.model.ObjectModel;

import java.util.Vector;

/**
 * Rounds each mesh's vertex positions to U3DExporterLite.BITS_PER_VERTEX bits per axis over the
 * mesh's bounds, so that the positions take fewer distinct values.
 */
public class VertexPrecisionReducer {

  private MasterModel model;

  public VertexPrecisionReducer(MasterModel model) {
    this.model = model;
  }

  public void perform() {
    Vector objects = model.getObjects().collectObjects(null, true);
    for (int i = 0; i < objects.size(); i++) {
      ObjectModel obj = (ObjectModel)objects.elementAt(i);
      MeshModel mesh = obj.getCurrentMesh();
      if (mesh != null && mesh.getVerts() != null) {
        float[] v = mesh.getVerts().getVertexTable();
        // Capping at 31 bits keeps the level count within int range; 8 bits gives 255 steps, or
        // 256 levels.
        double steps = Math.pow(2, Math.min(U3DExporterLite.BITS_PER_VERTEX, 31)) - 1;
        for (int axis = 0; axis < 3; axis++) {
          float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
          for (int j = axis; j < v.length; j += 3) {
            min = Math.min(min, v[j]);
            max = Math.max(max, v[j]);
          }
          double step = (max - min) / steps;
          // A step of zero (all coordinates equal) or below zero (empty table) leaves the axis
          // unchanged.
          for (int j = axis; step > 0 && j < v.length; j += 3) {
            // With min 0, max 10 and 255 steps, 5.01 rounds to level 128, which is 5.0196.
            v[j] = (float)(min + Math.round((v[j] - min) / step) * step);
          }
        }
        mesh.getVerts().setVertexTable(v);
      }
    }
  }
}
