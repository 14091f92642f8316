package com.brivorio.formats.u3d.exporterlite;

import com.brivorio.master.model.EllipticalHermiteLoftModel;
import com.brivorio.master.model.FacesModel;
import com.brivorio.master.model.GroupModel;
import com.brivorio.master.model.MapsModel;
import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.MaterialModel;
import com.brivorio.master.model.MeshModel;
import com.brivorio.master.model.ObjectModel;
import com.brivorio.master.model.VertsModel;
import com.brivorio.master.runtime.EHLoftRuntime;
import com.brivorio.master.runtime.ObjectRuntime;
import com.keypoint.PngEncoder;

import java.awt.image.BufferedImage;
import java.util.Vector;

/**
 * Turns the lofts (elliptical Hermite lofts) of the model into plain meshes of their objects, as
 * EHLoftRuntime shapes them between the object and its target in the current state: a U3D file
 * has no lofts. This one shapes them afresh with SEGMENTS_COUNT_RATIO times the segments along and
 * around, and round (flatten 1) with EHL_IGNORE_FLATTEN; a loft shaped afresh maps its texture
 * unturned and unmirrored. With U3DExporterLite.EHL_TEXTURED the lofts of materials without an
 * image take a copy of the material shaded across the tube by the image EHL_TEXTURE, which this
 * puts into the data source. The loft objects are listed for the exporter.
 */
public class EhlProcessor {

  public static float SEGMENTS_COUNT_RATIO = 1.0f;
  public static boolean EHL_IGNORE_FLATTEN = false;
  public static final String EHL_TEXTURE = "ehl_shading.png";

  protected MasterModel model;
  private Vector loftObjects = new Vector();

  public EhlProcessor(MasterModel model) {
    this.model = model;
  }

  /** True when the loft is shaped again with other segments or flatten. */
  protected boolean reshape() {
    return SEGMENTS_COUNT_RATIO != 1 || EHL_IGNORE_FLATTEN;
  }

  public void perform() throws Exception {
    Vector lofts = new Vector();
    Vector objects = model.getObjects().collectObjects(null, true);
    for (int i = 0; i < objects.size(); i++) {
      ObjectModel obj = (ObjectModel)objects.elementAt(i);
      if (obj.getMesh() instanceof EllipticalHermiteLoftModel) lofts.addElement(obj);
    }
    if (lofts.isEmpty()) return;
    model.getSceneRuntime();
    Vector materials = model.getMaterials().getMaterial();
    Vector meshes = new Vector();
    for (int i = 0; i < lofts.size(); i++) {
      ObjectModel obj = (ObjectModel)lofts.elementAt(i);
      ObjectRuntime rt = model.getObjects().getRuntime(obj);
      meshes.addElement(rt instanceof EHLoftRuntime ? triangulate(obj, (EHLoftRuntime)rt, materials) : null);
    }
    for (int i = 0; i < lofts.size(); i++) {
      ObjectModel obj = (ObjectModel)lofts.elementAt(i);
      obj.setMesh((MeshModel)meshes.elementAt(i));
      loftObjects.addElement(obj.getID());
    }
  }

  /** The IDs of the objects whose lofts became meshes. */
  public Vector getLoftObjects() {
    return loftObjects;
  }

  /** The loft as a mesh in its object's space, one face group per material; null without target. */
  private MeshModel triangulate(ObjectModel obj, EHLoftRuntime rt, Vector materials) throws Exception {
    if (rt.target == null) return null;
    if (reshape()) {
      rt.initEHLoft(rt.target, rt.sourceWeight, rt.targetWeight,
        Math.max(1, Math.round(rt.segmentsLong * SEGMENTS_COUNT_RATIO)),
        Math.max(2, Math.round(rt.segmentsAround * SEGMENTS_COUNT_RATIO)),
        rt.radius, EHL_IGNORE_FLATTEN ? 1 : rt.flatten, rt.texP, rt.texD, rt.material);
      rt.initEHLoft2(0, false, false, 0, false, false, rt.backMaterial);
    }
    rt.update(rt.target.getCurrentScene4x3(), rt.getCurrentScene4x3());
    int vertexCount = (rt.segmentsLong + 1) * (rt.segmentsAround + 1);
    float[] verts = new float[vertexCount * 3];
    float[] maps = new float[vertexCount * 2];
    System.arraycopy(rt.coords, 0, verts, 0, verts.length);
    System.arraycopy(rt.texCoords[0], 0, maps, 0, maps.length);
    int triangles = rt.tris.length / 4;
    int[] faces = new int[triangles * 7];
    Vector groups = new Vector();
    int back = rt.backMaterial == null ? -2 : rt.backMaterial.index;
    int f = 0;
    for (int pass = 0; pass < 2; pass++) {
      int count = 0;
      for (int t = 0; t < triangles; t++) {
        if ((rt.tris[t * 4 + 3] == back) != (pass == 1)) continue;
        for (int k = 0; k < 3; k++) {
          faces[f * 7 + k] = rt.tris[t * 4 + k];
          faces[f * 7 + 3 + k] = rt.tris[t * 4 + k];
        }
        faces[f * 7 + 6] = 1;
        f++;
        count++;
      }
      int index = pass == 1 ? back : rt.material == null ? -1 : rt.material.index;
      String material = index >= 0 && index < materials.size()
        ? ((MaterialModel)materials.elementAt(index)).getID() : null;
      if (count > 0) groups.addElement(new GroupModel(shadedMaterial(material), count, 1));
    }
    return new MeshModel(obj, new VertsModel(verts), new MapsModel(maps), new FacesModel(faces, 7, groups));
  }

  /**
   * With EHL_TEXTURED, the copy of an imageless material that takes the shading image, made once;
   * else the material itself.
   */
  private String shadedMaterial(String id) throws Exception {
    MaterialModel mat = id == null ? null : model.getMaterials().getMaterial(id);
    if (!U3DExporterLite.EHL_TEXTURED || mat == null || mat.getImage() != null) return id;
    String shadedID = id + "_ehl";
    if (model.getMaterials().getMaterial(shadedID) == null) {
      model.getMaterials().addMaterial(shadedID, mat.getDesc(), EHL_TEXTURE, mat);
    }
    if (model.getDataSource().getBytes(EHL_TEXTURE) == null) {
      BufferedImage shading = new BufferedImage(64, 1, BufferedImage.TYPE_INT_RGB);
      for (int x = 0; x < 64; x++) {
        int g = (int)(96 + 159 * Math.abs(Math.cos(Math.PI * (x + 0.5) / 64)));
        shading.setRGB(x, 0, (g << 16) | (g << 8) | g);
      }
      model.getDataSource().putBytes(EHL_TEXTURE, new PngEncoder(shading, false).pngEncode());
    }
    return shadedID;
  }
}
