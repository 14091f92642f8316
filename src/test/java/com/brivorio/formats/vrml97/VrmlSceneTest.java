/*
 * Imports vrml/scene.wrl through VrmlScene.importVRML into a fresh MasterDataSource and checks the
 * light, each shape's placement, materials, texture coordinates and the sequences made from
 * interpolators. It then exports to VRML and imports again to see the box and cylinder where they
 * were, and checks that parse errors report their line. assertBounds carries an object's mesh into
 * the scene through its current 4×3 matrix, compares the resulting box and, for closed shapes,
 * checks that each triangle's normal points away from the box centre. The small helpers look up
 * face groups, their materials and an object's sequence.
 */
package com.brivorio.formats.vrml97;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brivorio.master.model.DirectionalLightModel;
import com.brivorio.master.model.GroupModel;
import com.brivorio.master.model.MasterDataSource;
import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.MaterialModel;
import com.brivorio.master.model.MeshModel;
import com.brivorio.master.model.ObjectModel;
import com.brivorio.master.model.SequenceModel;
import com.brivorio.master.model.WaypointModel;
import com.brivorio.master.runtime.MatMath;

import iicm.vrml.pw.ParseException;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * vrml/scene.wrl imported into a project as the editor's File > Import VRML does it. The
 * project's axes are VRML's with z turned round.
 */
public class VrmlSceneTest {

  /**
   * JUnit makes a new folder for each test and deletes it afterwards.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void importPlacesObjectsWithMaterialsAndSequences() throws Exception {
    MasterDataSource data = new MasterDataSource();
    // The imported texture must land in the data source under its bare file name.
    MasterModel master = VrmlScene.importVRML(new File(getClass().getResource("/vrml/scene.wrl").toURI()).getPath(), data);
    assertNotNull(data.getBytes("checker.png"));
    // lit as by VRML's headlight: its default viewpoint looks down its -z, the project's +z; no ambient part
    assertEquals(0, master.getObjects().getAmbientLight().size());
    assertEquals(1, master.getObjects().getDirectionalLight().size());
    DirectionalLightModel light = (DirectionalLightModel) master.getObjects().getDirectionalLight().elementAt(0);
    // The unit vector (0, 0, 1) at full intensity.
    assertArrayEquals(new double[] { 0, 0, 1, 1 },
        new double[] { light.getX(), light.getY(), light.getZ(), light.getIntensity() }, 1e-6);
    master.getSceneRuntime();

    // Where the transforms put them: the box 2 x 1 x 0.5 turned 90 degrees about y and moved to
    // (1,2,3); the cone scaled by 2 at (-2,0,0); the cylinder 1 up in the cone's frame; the
    // floor outside any Transform. Every triangle of the closed shapes faces out.
    assertBounds(master, "Box", new float[] { 0.75f, 1.5f, -4, 1.25f, 2.5f, -2 }, true);
    assertBounds(master, "Spire", new float[] { -4, -2, -2, 0, 2, 2 }, true);
    assertBounds(master, "Drum", new float[] { -3, 1, -1, -1, 3, 1 }, true);
    // The floor lies flat at y = −2, so its faces are not tested for facing out.
    assertBounds(master, "scene", new float[] { -5, -2, -5, 5, -2, 5 }, false);
    // The cylinder's nesting in the cone's Transform is kept as the parent link.
    assertEquals("Spire", master.getObjects().getObject("Drum").getParentObject().getID());

    MaterialModel checker = material(master, "Box", 0);
    assertEquals("checker.png", checker.getImage());
    assertEquals(false, checker.getWrapV());
    MaterialModel glass = material(master, "Spire", 0);
    assertEquals("0000FF", glass.getColor());
    assertEquals(0.5f, glass.getAlphaValue(), 1e-6f);
    assertEquals("00FF00", material(master, "Drum", 0).getColor());
    // the floor's colour per face: faces 0 and 2 red, 1 and 3 green, unlit
    assertEquals("FF0000", material(master, "scene", 0).getColor());
    assertEquals("00FF00", material(master, "scene", 1).getColor());
    assertEquals(MaterialModel.LIGHT_NONE, material(master, "scene", 1).getLight());
    // Group 1 of the floor covers 2 faces.
    assertEquals(2, group(master, "scene", 1).getCount());

    // Each corner of the box keeps the texture point its polygon gave it: there the point is
    // the corner's position in the plane of its face, (x,y), (z,y) or (x,z).
    MeshModel mesh = master.getObjects().getObject("Box").getMesh();
    float[] v = mesh.getVerts().getVertexTable();
    float[] uv = mesh.getMaps().getMapTable();
    int[] f = mesh.getFaces().getFaceTable();
    // Seven ints per face: three vertex indices, three indices into the map table, and one the
    // test leaves alone; 12 faces are two triangles per side of the box.
    assertEquals(12, f.length / 7);
    for (int i = 0; i < f.length; i += 7) {
      float[] n = normal(v, f[i], f[i + 1], f[i + 2]);
      for (int k = 0; k < 3; k++) {
        // z is negated back to VRML's axes, in which the texture points were given; positions are
        // local, before the object's transform.
        float x = v[3 * f[i + k]], y = v[3 * f[i + k] + 1], z = -v[3 * f[i + k] + 2];
        // The largest normal component picks the face's plane: sides facing ±z map by (x, y),
        // sides facing ±x by (z, y), the rest by (x, z); the absolute value makes the turned z
        // irrelevant.
        float[] expected = Math.abs(n[2]) > 0.5f ? new float[] { x, y }
            : Math.abs(n[0]) > 0.5f ? new float[] { z, y } : new float[] { x, z };
        assertArrayEquals(expected, new float[] { uv[2 * f[i + 3 + k]], uv[2 * f[i + 3 + k] + 1] }, 1e-4f);
      }
    }

    // The interpolators as sequences: the cylinder's keys in the frame of the cone (scale 2),
    // the box turned a half turn.
    SequenceModel lift = sequence(master, "Drum");
    assertEquals(3, lift.getWaypoint().size());
    float[] ys = new float[3];
    for (int i = 0; i < 3; i++) {
      WaypointModel w = (WaypointModel) lift.getWaypoint().elementAt(i);
      // Keys sit at p = 0, 0.5 and 1.
      assertEquals(0.5f * i, w.getP().floatValue(), 1e-6f);
      ys[i] = w.getPosition().getY();
    }
    assertArrayEquals(new float[] { 2, 4, 2 }, ys, 1e-5f);
    SequenceModel turn = sequence(master, "Box");
    assertEquals(2, turn.getWaypoint().size());
    assertEquals(0, ((WaypointModel) turn.getWaypoint().elementAt(0)).getOrientation().getTheta(), 1e-3f);
    // The half turn may come out as +180 or −180, so only its size is checked.
    assertEquals(180, Math.abs(((WaypointModel) turn.getWaypoint().elementAt(1)).getOrientation().getTheta()), 1e-3f);
  }

  @Test
  public void exportedSceneImportsAsItWas() throws Exception {
    MasterModel master = VrmlScene.importVRML(new File(getClass().getResource("/vrml/scene.wrl").toURI()).getPath(), new MasterDataSource());
    File wrl = tmp.newFile("again.wrl");
    PrintWriter out = new PrintWriter(new FileWriter(wrl));
    master.writeVRML(out, null, new File(tmp.getRoot(), "again_wrl_images").getPath());
    out.close();
    // Read back into a new data source, so nothing of the first import is shared.
    MasterModel again = VrmlScene.importVRML(wrl.getPath(), new MasterDataSource());
    again.getSceneRuntime();
    assertEquals(master.getObjects().getObject("Box").getOrientation().getTheta(),
        again.getObjects().getObject("Box").getOrientation().getTheta(), 1e-3f);
    assertBounds(again, "Box", new float[] { 0.75f, 1.5f, -4, 1.25f, 2.5f, -2 }, true);
    assertBounds(again, "Drum", new float[] { -3, 1, -1, -1, 3, 1 }, true);
  }

  @Test
  public void parseErrorsNameTheirLine() throws Exception {
    // Lines count from 1 with the header first: a bad height on the fourth line, a USE of an
    // undefined name after a comment and a blank line, a Transform left open reported where it
    // begins, and a ROUTE to an undefined node.
    assertParseError("#VRML V2.0 utf8\nShape {\n  geometry Cone {\n    height tall\n  }\n}\n", 4);
    assertParseError("#VRML V2.0 utf8\n# a comment\n\nShape { geometry USE Nothing }\n", 4);
    assertParseError("#VRML V2.0 utf8\nDEF T Transform {\n  children [\n    Shape { }\n  ]\n", 2);
    assertParseError("#VRML V2.0 utf8\nDEF T Transform { }\nROUTE T.translation_changed TO U.set_translation\n", 3);
  }

  private void assertParseError(String text, int line) throws Exception {
    File file = tmp.newFile();
    FileWriter out = new FileWriter(file);
    out.write(text);
    out.close();
    // fail throws an AssertionError rather than a ParseException, so text that parses still fails
    // the test.
    try {
      VrmlScene.importVRML(file.getPath(), new MasterDataSource());
      fail("no error in " + text);
    }
    catch (ParseException e) {
      // The message is shown on failure and must itself begin with "line N: ".
      assertEquals(e.getMessage(), line, e.getLine());
      assertTrue(e.getMessage().startsWith("line " + line + ": "));
    }
  }

  /** The box of the object's mesh in the scene, {min x, y, z, max x, y, z}. */
  private static void assertBounds(MasterModel master, String id, float[] expected, boolean closed) {
    ObjectModel obj = master.getObjects().getObject(id);
    // The object's current scene matrix; matMul writes each transformed vertex into w at the same
    // index.
    float[] m = master.getObjects().getRuntime(obj).getCurrentScene4x3();
    float[] v = obj.getMesh().getVerts().getVertexTable();
    float[] w = new float[v.length];
    // Starts empty, min at MAX_VALUE and max at −MAX_VALUE, so the first vertex sets both.
    float[] bounds = { Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE };
    for (int i = 0; i < v.length; i += 3) {
      MatMath.matMul(v[i], v[i + 1], v[i + 2], m, w, i);
      for (int k = 0; k < 3; k++) {
        bounds[k] = Math.min(bounds[k], w[i + k]);
        bounds[k + 3] = Math.max(bounds[k + 3], w[i + k]);
      }
    }
    assertArrayEquals(id, expected, bounds, 1e-4f);
    int[] f = obj.getMesh().getFaces().getFaceTable();
    // With closed false the loop does not run.
    for (int i = 0; closed && i < f.length; i += 7) {
      float[] n = normal(w, f[i], f[i + 1], f[i + 2]);
      float out = 0;
      for (int k = 0; k < 3; k++) {
        // Dot of the normal with the vector from the box centre to the triangle's centroid:
        // positive means the face points out, which holds for convex shapes centred in their box.
        out += n[k] * ((w[3 * f[i] + k] + w[3 * f[i + 1] + k] + w[3 * f[i + 2] + k]) / 3 - (bounds[k] + bounds[k + 3]) / 2);
      }
      assertTrue(id + " face " + i / 7 + " faces in", out > 0);
    }
  }

  /**
   * Unit normal of (b − a) × (c − a): corners counter-clockwise seen from the front give a normal
   * toward the viewer, e.g. (0,0,0), (1,0,0), (0,1,0) give (0, 0, 1); a degenerate triangle
   * divides by zero and its NaN components fail every comparison.
   */
  private static float[] normal(float[] v, int a, int b, int c) {
    float ux = v[3 * b] - v[3 * a], uy = v[3 * b + 1] - v[3 * a + 1], uz = v[3 * b + 2] - v[3 * a + 2];
    float vx = v[3 * c] - v[3 * a], vy = v[3 * c + 1] - v[3 * a + 1], vz = v[3 * c + 2] - v[3 * a + 2];
    float[] n = { uy * vz - uz * vy, uz * vx - ux * vz, ux * vy - uy * vx };
    float l = (float) Math.sqrt(n[0] * n[0] + n[1] * n[1] + n[2] * n[2]);
    return new float[] { n[0] / l, n[1] / l, n[2] / l };
  }

  private static GroupModel group(MasterModel master, String id, int i) {
    // Face group i of the object's mesh, cast without a check.
    return (GroupModel) master.getObjects().getObject(id).getMesh().getFaces().getGroup().elementAt(i);
  }

  private static MaterialModel material(MasterModel master, String id, int i) {
    // The material is fetched from the project's materials by the key the group holds.
    return master.getMaterials().getMaterial(group(master, id, i).getMaterial());
  }

  private static SequenceModel sequence(MasterModel master, String object) {
    // Returns the first sequence whose object is the given id; fail throws, so the null return is
    // never reached.
    Vector sequences = master.getSequences().getSequence();
    for (int i = 0; i < sequences.size(); i++) {
      if (object.equals(((SequenceModel) sequences.elementAt(i)).getObject())) {
        return (SequenceModel) sequences.elementAt(i);
      }
    }
    fail("no sequence of " + object);
    return null;
  }
}
