package com.brivorio.formats;

import com.brivorio.master.model.LODModel;
import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.MeshModel;
import com.brivorio.master.model.ObjectModel;
import com.brivorio.master.model.OrientationModel;
import com.brivorio.master.model.PivotModel;
import com.brivorio.master.model.PositionModel;
import com.brivorio.master.model.SequenceModel;
import com.brivorio.master.model.WaypointModel;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Turns the model from the editor's left-handed axes into right-handed ones by mirroring z: the
 * vertices, positions and pivots of the objects and of the waypoints of the sequences change the
 * sign of z, every face is turned over so that it still faces out, and each orientation turns
 * the other way about x and y (theta and phi change sign, psi stays), which is the mirrored
 * rotation.
 */
public class RightHandTransformer {

  private MasterModel model;

  public RightHandTransformer(MasterModel model) {
    this.model = model;
  }

  public void transform() {
    transformObjects(model.getObjects().getObject());
    for (Enumeration e = model.getSequences().getSequence().elements(); e.hasMoreElements(); ) {
      Vector sequences = ((SequenceModel)e.nextElement()).getSubSequences(null);
      for (int i = 0; i < sequences.size(); i++) {
        Vector waypoints = ((SequenceModel)sequences.elementAt(i)).getWaypoint();
        for (int j = 0; j < waypoints.size(); j++) {
          WaypointModel wp = (WaypointModel)waypoints.elementAt(j);
          mirror(wp.getPosition(), wp.getOrientation(), wp.getPivot());
        }
      }
    }
    model.getObjects().setDirty();
    model.setDirty();
  }

  private void transformObjects(Vector objects) {
    for (int i = 0; i < objects.size(); i++) {
      ObjectModel obj = (ObjectModel)objects.elementAt(i);
      mirror(obj.getPosition(), obj.getOrientation(), obj.getPivot());
      Vector meshes = new Vector();
      if (obj.getMesh() != null) meshes.addElement(obj.getMesh());
      LODModel lod = obj.getLOD();
      if (lod != null) meshes.addAll(lod.getMesh());
      for (int j = 0; j < meshes.size(); j++) {
        if (meshes.elementAt(j) instanceof ObjectModel) {
          Vector one = new Vector();
          one.addElement(meshes.elementAt(j));
          transformObjects(one);
        } else {
          mirror((MeshModel)meshes.elementAt(j));
        }
      }
      transformObjects(obj.getObject());
    }
  }

  private static void mirror(PositionModel position, OrientationModel orientation, PivotModel pivot) {
    if (position != null) position.setZ(-position.getZ());
    if (pivot != null) pivot.setZ(-pivot.getZ());
    if (orientation != null) {
      orientation.setTheta(-orientation.getTheta());
      orientation.setPhi(-orientation.getPhi());
    }
  }

  /** Mirrors the vertices and swaps the second and third corner (vertex and map) of each face. */
  private static void mirror(MeshModel mesh) {
    if (mesh.getVerts() != null) {
      float[] v = mesh.getVerts().getVertexTable();
      for (int i = 2; i < v.length; i += 3) {
        v[i] = -v[i];
      }
      mesh.getVerts().setVertexTable(v);
    }
    if (mesh.getFaces() != null) {
      int[] f = mesh.getFaces().getFaceTable();
      int stride = mesh.getFaces().getFaceTableStride();
      for (int i = 0; i + stride <= f.length; i += stride) {
        for (int j = i + 1; j + 1 < i + stride; j += 3) {
          int k = f[j];
          f[j] = f[j + 1];
          f[j + 1] = k;
        }
      }
      mesh.getFaces().setFaceTable(f);
    }
  }
}
