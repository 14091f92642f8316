package com.brivorio.master.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.brivorio.master.runtime.GeometryBuffer;
import com.brivorio.master.runtime.ObjectRuntime;
import com.brivorio.master.runtime.SceneRuntime;
import com.brivorio.serialize.XMLComparator;
import com.brivorio.serialize.XMLOutputStream;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Scanner;
import java.util.Vector;

import org.junit.Test;

/**
 * The objects of a project (model/objects.xml): a box moved, turned about a pivot and half
 * transparent, with a private child; a loft from another object to the box; an ambient and a
 * directional light. Read and written back, and turned into the scene runtime the renderer draws.
 */
public class ObjectsModelTest {

  static String file() {
    return new Scanner(ObjectsModelTest.class.getResourceAsStream("/model/objects.xml"), "UTF-8")
        .useDelimiter("\\A").next();
  }

  static MasterModel open(InputStream in) {
    MasterModel master = MasterModel.openFromStream(new MasterDataSource(), in, "master.xml");
    assertNotNull(MasterModel.getLastError(), master);
    return master;
  }

  /** The objects element as toXMLString writes it on its own. */
  static String objects(String xml) {
    int from = xml.indexOf("<objects");
    return xml.substring(from, xml.indexOf("</objects>") + 10).replaceAll("\n\t", "\n");
  }

  @Test
  public void projectIsSavedBackAsRead() throws Exception {
    MasterModel master = open(new ByteArrayInputStream(file().getBytes("UTF-8")));
    ObjectsModel objects = master.getObjects();
    assertEquals(2, objects.getObject().size());
    assertSame(objects.getObject("box"), objects.getObject("handle").getParentObject());
    assertEquals("box", objects.getObject("handle").getPublicObject().getID());
    assertEquals(2, objects.collectObjects(null, false).size());
    assertEquals(3, objects.collectObjects(null, true).size());
    assertEquals(2, objects.getObject("box").getMesh().getPolyCount());

    String saved = XMLOutputStream.toXMLString(objects, false);
    assertEquals(objects(file()), saved);
    MasterModel again = open(new ByteArrayInputStream(XMLOutputStream.toXMLString(master, false)
        .getBytes("UTF-8")));
    assertTrue(XMLComparator.equal(master, again));
  }

  static float[] world(GeometryBuffer g, ObjectRuntime o, float x, float y, float z) {
    float[] p = new float[3];
    com.brivorio.master.runtime.MatMath.matMul(x, y, z, g.world4x3[o.index], p, 0);
    return p;
  }

  /** The material of the face of the buffer that has a vertex at p. */
  static String materialAt(GeometryBuffer g, float[] p) {
    for (int t = 0; t < g.numTri; t++) {
      for (int c = 0; c < 3; c++) {
        int v = g.tri[4 * t + c];
        if (Math.abs(g.vert[v] - p[0]) + Math.abs(g.vert[v + 1] - p[1])
            + Math.abs(g.vert[v + 2] - p[2]) < 1e-4f) {
          return g.omMat[g.tri[4 * t + 3] >>> GeometryBuffer.OM_CODE_SHIFT].id;
        }
      }
    }
    return null;
  }

  @Test
  public void sceneRuntimeHoldsTheTransformedObjectsLightsAndLoft() throws Exception {
    MasterModel master = open(ObjectsModelTest.class.getResourceAsStream("/model/objects.xml"));
    SceneRuntime scene = master.getSceneRuntime();
    ObjectsModel objects = master.getObjects();
    ObjectRuntime box = objects.getRuntime("box");
    ObjectRuntime handle = objects.getRuntime("handle");
    ObjectRuntime loft = objects.getRuntime("loft");
    assertSame(box, scene.getObjects()[0]);
    assertSame(handle, box.children[0]);

    GeometryBuffer g = scene.newGeometryBuffer(0, true, 0, 0);
    g.update();
    // The box turns 90 degrees about its pivot (1,0,0), then moves by (10,0,0): its corner
    // (2,0,0) lands on (11,0,1), on the green face; (0,2,0) on (11,2,-1), on the red one.
    assertEquals("green", materialAt(g, new float[] { 11, 0, 1 }));
    assertEquals("red", materialAt(g, new float[] { 11, 2, -1 }));
    // The child's origin is 3 up from the box's.
    assertEquals("red", materialAt(g, new float[] { 11, 3, -1 }));
    assertEquals(0.5f, handle.getEffectiveAlpha(), 0f);
    assertSame(box, handle.getAlphaObject());

    assertEquals(2, g.light.length);
    assertEquals(0.3f, g.light[0].intensity, 1e-6f);
    assertTrue(g.light[1].isDirectional);
    assertEquals(-1f, g.lightDir[8], 1e-6f);

    // The loft's rings are centred on its own origin and, at the other end, on the box's.
    int around = 6;
    float[] first = new float[3], last = new float[3];
    for (int j = 0; j < around; j++) {
      for (int k = 0; k < 3; k++) {
        first[k] += world(g, loft, loft.coords[3 * j], loft.coords[3 * j + 1], loft.coords[3 * j + 2])[k] / around;
        int l = 3 * (4 * (around + 1) + j);
        last[k] += world(g, loft, loft.coords[l], loft.coords[l + 1], loft.coords[l + 2])[k] / around;
      }
    }
    float[] boxOrigin = world(g, box, 0, 0, 0);
    for (int k = 0; k < 3; k++) {
      assertEquals(new float[] { 0, 0, -5 }[k], first[k], 1e-4f);
      assertEquals(boxOrigin[k], last[k], 1e-4f);
    }
    assertEquals(0.5f, Math.abs(world(g, loft, loft.coords[0], loft.coords[1], loft.coords[2])[0]), 1e-4f);
    assertEquals("red", g.omMat[g.tri[4 * (g.numTri - 1) + 3] >>> GeometryBuffer.OM_CODE_SHIFT].id);
  }

  @Test
  public void pickedWorldPointsSetPivotAndPosition() throws Exception {
    MasterModel master = open(ObjectsModelTest.class.getResourceAsStream("/model/objects.xml"));
    master.getSceneRuntime();
    ObjectModel handle = master.getObjects().getObject("handle");
    // As the interactors' locationSelected do it. The handle's origin is at (11,3,-1) in the
    // world, and the box it hangs on is turned: one up in the world is one up for the handle.
    handle.setWorldPivot(11, 4, -1);
    assertEquals(1f, handle.getPivot().getY(), 1e-5f);
    assertEquals(0f, handle.getPivot().getX(), 1e-5f);
    assertEquals(1f, master.getObjects().getRuntime(handle).pivY, 1e-5f);
    // (11,0,-1) is the box's (0,0,0); the handle's pivot goes there.
    handle.setWorldPosition(11, 0, -1);
    assertEquals(-1f, handle.getPosition().getY(), 1e-5f);
    assertEquals(0f, handle.getPosition().getZ(), 1e-5f);
  }

  static MeshModel mesh(int faces) {
    Vector groups = new Vector();
    groups.addElement(new GroupModel("red", faces, 1));
    return new MeshModel(null, new VertsModel(new float[9]), null,
        new FacesModel(new int[4 * faces], 4, groups));
  }

  @Test
  public void lodStrategyPicksTheMeshShown() throws Exception {
    MasterModel master = open(ObjectsModelTest.class.getResourceAsStream("/model/objects.xml"));
    ObjectsModel objects = master.getObjects();
    ObjectModel box = objects.getObject("box");
    MeshModel original = box.getMesh();
    MeshModel reduced = mesh(1);
    reduced.setDecimation("test;1;0.5;50%");
    // As MasterPolyReducer.applyNewMesh does it.
    LODModel lod = new LODModel(box);
    lod.addMesh(original);
    box.setMesh(null);
    box.setLOD(lod);
    lod.addMesh(mesh(3));
    lod.addMesh(reduced);

    objects.setCurrentLODStrategy(0);
    assertEquals(3, box.getCurrentMesh().getPolyCount());
    objects.setCurrentLODStrategy(1);
    assertSame(reduced, box.getCurrentMesh());
    objects.setCurrentLODStrategy(2);
    assertSame(reduced, box.getCurrentMesh());
    objects.setCurrentLODStrategy(2, true);
    assertEquals(1, box.runtime.tris.length / 4);

    objects.removeAutoLOD("box", false);
    assertEquals(2, lod.getMesh().size());
    objects.setCurrentLODStrategy(2);
    assertEquals(3, box.getCurrentMesh().getPolyCount());
    lod.getMesh().removeElementAt(1);
    objects.removeAutoLOD(null, true);
    assertNull(box.getLOD());
    assertSame(original, box.getCurrentMesh());
  }
}
