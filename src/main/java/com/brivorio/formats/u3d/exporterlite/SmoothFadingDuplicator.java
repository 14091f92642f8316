/*
 * Gathers the distinct objects named by the model's fade sequences, in first-seen order. Each one
 * whose mesh has vertices and faces gets a twin object built from copies of its transform and mesh
 * tables, placed under the same parent. The fadeTwins declaration is printed before any twin, and
 * each twin created adds one assignment after it. The model itself is changed, so any later walk
 * of its objects sees the twins.
 */
package com.brivorio.formats.u3d.exporterlite;

import com.brivorio.master.model.FacesModel;
import com.brivorio.master.model.MapsModel;
import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.MeshModel;
import com.brivorio.master.model.ObjectModel;
import com.brivorio.master.model.OrientationModel;
import com.brivorio.master.model.PivotModel;
import com.brivorio.master.model.PositionModel;
import com.brivorio.master.model.SequenceModel;
import com.brivorio.master.model.VertsModel;

import java.io.PrintStream;
import java.util.Vector;

/**
 * Gives each object that a fade sequence acts on a twin beside it, "<id>_fade", with a copy of its
 * mesh: the viewer shows the object opaque and fades the twin, so that the object is not sorted
 * as transparent while it is opaque. The pairs are written into the JavaScript as fadeTwins.
 */
public class SmoothFadingDuplicator {

  private PrintStream js;
  private MasterModel model;

  public SmoothFadingDuplicator(PrintStream js, MasterModel model) {
    this.js = js;
    this.model = model;
  }

  public void duplicate() {
    Vector faded = new Vector();
    Vector sequences = model.getSequences().getFadeSequences();
    for (int i = 0; i < sequences.size(); i++) {
      String id = ((SequenceModel)sequences.elementAt(i)).getObject();
      // An object faded by several sequences is listed once and gets a single twin.
      if (!faded.contains(id)) faded.addElement(id);
    }
    js.println("var fadeTwins = {};");
    for (int i = 0; i < faded.size(); i++) {
      ObjectModel obj = model.getObjects().getObject((String)faded.elementAt(i));
      MeshModel mesh = obj == null ? null : obj.getCurrentMesh();
      // Missing objects, and meshes without both vertex and face tables, get no twin and no
      // fadeTwins entry.
      if (mesh == null || mesh.getVerts() == null || mesh.getFaces() == null) continue;
      ObjectModel twin = new ObjectModel(model.getObjects());
      twin.setID(obj.getID() + "_fade");
      twin.setPrivate(obj.isPrivate());
      PositionModel p = obj.getPosition();
      // New position, orientation and pivot objects are made, so a later change to the twin's
      // transform leaves the original's alone.
      if (p != null) twin.setPosition(new PositionModel(p.getX(), p.getY(), p.getZ()));
      OrientationModel o = obj.getOrientation();
      if (o != null) twin.setOrientation(new OrientationModel(o.getTheta(), o.getPhi(), o.getPsi()));
      PivotModel v = obj.getPivot();
      if (v != null) twin.setPivot(new PivotModel(v.getX(), v.getY(), v.getZ()));
      // Map coordinates are cloned only when the mesh has them. Without them the twin's mesh has
      // no maps either.
      float[] maps = mesh.getMaps() == null ? null : mesh.getMaps().getMapTable().clone();
      twin.setMesh(new MeshModel(twin, new VertsModel(mesh.getVerts().getVertexTable().clone()),
        maps == null ? null : new MapsModel(maps),
        new FacesModel(mesh.getFaces().getFaceTable().clone(), mesh.getFaces().getFaceTableStride(),
          new Vector(mesh.getFaces().getGroup()))));
      // The twin is attached beside the original, so it sits under the same parent transform.
      if (obj.getParentObject() != null) {
        obj.getParentObject().getObject().addElement(twin);
      } else {
        model.getObjects().addObject(twin);
      }
      // Both ids go through AnnotationScriptWriter.quote because they are placed inside JavaScript
      // string literals.
      js.println("fadeTwins[\"" + AnnotationScriptWriter.quote(obj.getID()) + "\"] = \""
        + AnnotationScriptWriter.quote(twin.getID()) + "\";");
    }
  }
}
