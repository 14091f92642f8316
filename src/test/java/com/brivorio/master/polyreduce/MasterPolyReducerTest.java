/*
 * Checks the polygon reducer end to end on generated meshes: a subdivided icosahedron, an open
 * tube and a grid bent up at a right angle. The mesh helpers build vertex and face arrays, object
 * wraps them in an object element, project wraps objects in a master document and open parses it.
 * The tests run MasterPolyReducer through main, in this JVM or a child one, or call reduce
 * directly, then reopen the project and check each LOD's face counts and face validity. toolValues
 * runs another class's main and reads back the numbers it prints.
 */
package com.brivorio.master.polyreduce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.brivorio.master.model.MasterDataSource;
import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.MeshModel;
import com.brivorio.master.model.ObjectModel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The polygon reducer on projects made here: a subdivided sphere and an open pipe, reduced by the
 * command line into a .xmm and a project folder, and a floor folded up into a wall, reduced as the
 * editor's LOD generation does.
 */
public class MasterPolyReducerTest {

  /**
   * JUnit gives each test a fresh folder for its .xmm, project folder and VRML output, and deletes
   * it after the test.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Runs before every test, so the static mode one test leaves behind cannot reach the next one,
   * whatever order JUnit runs them in.
   */
  @Before
  public void levelMode() {
    // main leaves the budget mode on for the rest of the run
    MasterPolyReducer.TOTAL_REDUCE_TO_BUDGET = false;
  }

  /** The output lines of a tool's main, as "name=value" pairs in order. */
  private static Vector toolValues(String tool) throws Exception {
    // Captures the tool's printout by swapping System.out; the finally block restores the console
    // even when the invoked main throws.
    ByteArrayOutputStream told = new ByteArrayOutputStream();
    PrintStream console = System.out;
    System.setOut(new PrintStream(told));
    try {
      Class.forName(tool).getMethod("main", new Class[] {String[].class}).invoke(null, new Object[] {new String[0]});
    } finally {
      System.setOut(console);
    }
    Vector values = new Vector();
    // Each line's number is the text after its last '='; a line with no number makes
    // Double.valueOf throw, which fails the test.
    String[] lines = told.toString().split("\n");
    for (int i = 0; i < lines.length; i++) {
      values.add(Double.valueOf(lines[i].substring(lines[i].lastIndexOf('=') + 1)));
    }
    return values;
  }

  /**
   * The compactness checks' tools: CompactnessCheck scores an isosceles triangle of base 2 as it
   * grows from flat, best at height 2, the nearest tried to equilateral; MeshEnhancer scores the
   * two ways of splitting a quad, as the measure the reducer's edge flips compare.
   */
  @Test
  public void compactnessToolsScoreTrianglesAlike() throws Exception {
    Vector growing = toolValues("com.brivorio.master.polyreduce.CompactnessCheck");
    // Relies on the tool's output layout: index 0 is the flat triangle, which must score exactly
    // 0, and by the checks below index 21 is height 2 and index 24 is height 5.
    assertEquals(20 + 499, growing.size());
    assertEquals(0, ((Double) growing.get(0)).doubleValue(), 0);
    int best = 0;
    for (int i = 1; i < growing.size(); i++) {
      double c = ((Double) growing.get(i)).doubleValue();
      assertTrue(c > 0 && c <= 1);
      // The strict comparison keeps the earliest index when scores tie.
      if (c > ((Double) growing.get(best)).doubleValue()) best = i;
    }
    assertEquals(20 + 1, best);   // y = 2
    assertTrue(((Double) growing.get(best)).doubleValue() > 0.99);

    // c[0] and c[1] are the first two printed scores and c[2] and c[3] the next two; value 4 must
    // equal their difference, c[2] + c[3] - c[0] - c[1].
    Vector flip = toolValues("com.brivorio.master.polyreduce.MeshEnhancer");
    double[] c = new double[4];
    for (int i = 0; i < 4; i++) c[i] = ((Double) flip.get(i)).doubleValue();
    assertEquals(c[0], c[1], 1e-9);
    // (10,0) (0,-2) (0,2) is (-1,0) (1,0) (0,5) scaled up: both score the same
    assertEquals(((Double) growing.get(20 + 4)).doubleValue(), c[2], 1e-6);
    assertEquals(c[2] + c[3] - c[0] - c[1], ((Double) flip.get(4)).doubleValue(), 1e-9);
    assertEquals(1, ((Double) flip.get(5)).doubleValue(), 1e-6);
    assertEquals(1, ((Double) flip.get(6)).doubleValue(), 1e-6);
    assertEquals(1, ((Double) flip.get(7)).doubleValue(), 1e-6);
  }

  @Test
  public void commandLineReducesXmmInPlace() throws Exception {
    // Writes the test's own .xmm: a zip with one master.xml entry holding the sphere-and-pipe
    // project.
    File xmm = tmp.newFile("sphere.xmm");
    ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(xmm));
    zip.putNextEntry(new ZipEntry("master.xml"));
    zip.write(project().getBytes("UTF-8"));
    zip.close();

    // With "_" in the object slot, both objects get an LOD. The budget test passes "sphere" there,
    // and only that object gets one.
    MasterPolyReducer.main(new String[] {"full", xmm.getPath(), "_", "MED"});

    // Reads the project back from the same file, so the checks see what main wrote there.
    MasterDataSource mds = new MasterDataSource(true);
    mds.putZIP(new FileInputStream(xmm));
    MasterModel master = MasterModel.openFromStream(mds, mds.getStream("MASTER.XML"), null);
    assertNotNull(MasterModel.getLastError(), master);
    // The original sphere(3) mesh has 20 * 4^3 = 1280 faces, and pipe(16, 12) has 2 * 16 * 11 =
    // 352.
    assertReduced(master.getObjects().getObject("sphere"), 1280);
    assertReduced(master.getObjects().getObject("pipe"), 2 * 16 * 11);
  }

  @Test
  public void commandLineNamesTheProjectItCannotOpen() throws Exception {
    // Two inputs: a path that is never created, and a file that is plain text rather than a zip.
    File damaged = tmp.newFile("damaged.xmm");
    FileWriter w = new FileWriter(damaged);
    w.write("not a zip");
    w.close();
    String[] models = { new File(tmp.getRoot(), "missing").getPath(), damaged.getPath() };
    for (int i = 0; i < models.length; i++) {
      // Runs main in a child JVM on the same classpath, because the test checks its exit status.
      // Stderr is merged into stdout so the message is found on either stream.
      Process p = new ProcessBuilder(new String[] {
          System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
          "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
          "com.brivorio.master.polyreduce.MasterPolyReducer", "full", models[i], "_", "MED" }).redirectErrorStream(true).start();
      java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
      // Reads the output to its end before waitFor, so the child cannot stall on a full pipe.
      for (int b; (b = p.getInputStream().read()) != -1;) bytes.write(b);
      String out = bytes.toString("UTF-8");
      assertEquals(out, 1, p.waitFor());
      // The message must name the path, and the output must not contain the word Exception.
      assertTrue(out, out.indexOf("Cannot open " + models[i] + ": ") >= 0 && out.indexOf("Exception") < 0);
      // as the editor says of the same file
      assertTrue(out, i == 0 || out.indexOf(": " + damaged.getPath() + ": not a project archive, it holds no master.xml") >= 0);
    }
  }

  @Test
  public void budgetIsMetInProjectFolder() throws Exception {
    File dir = tmp.newFolder("sphere");
    FileWriter w = new FileWriter(new File(dir, "master.xml"));
    w.write(project());
    w.close();

    // "0.6K" is a budget of 600 faces, so the total must end up between 570 and 600.
    MasterPolyReducer.main(new String[] {"full", dir.getPath(), "sphere", "0.6K"});

    // With a null stream and a file path, the project is read from the folder's master.xml.
    MasterModel master = MasterModel.openFromStream(new MasterDataSource(), (InputStream) null,
        new File(dir, "master.xml").getPath());
    assertNotNull(MasterModel.getLastError(), master);
    // only the named object is reduced, until the project is within 5% under the budget
    int total = assertReduced(master.getObjects().getObject("sphere"), 1280).getPolyCount()
        + master.getObjects().getObject("pipe").getMesh().getPolyCount();
    assertEquals(null, master.getObjects().getObject("pipe").getLOD());
    assertTrue(total + " faces", total <= 600 && total >= 570);
  }

  @Test
  public void redundancyPassKeepsFoldAndSmoothsEachSide() {
    // fold(12) has 2 * 12 * 6 = 144 faces, half on the floor and half on the wall, meeting at a
    // 90-degree crease, well above the 30-degree threshold.
    MasterModel master = open(project(object("fold", fold(12))));
    ObjectModel fold = master.getObjects().getObject("fold");
    MasterPolyReducer reducer = new MasterPolyReducer(master, master.getDataSource(), false);
    reducer.setCreaseAngleThreshold(30);
    reducer.reduce(fold, false, 1f, null);

    MeshModel mesh = assertReduced(fold, 2 * 12 * 6);
    // Fewer than 72 faces means the pass removed more than half of the 144.
    assertTrue(mesh.getPolyCount() + " faces", mesh.getPolyCount() < 12 * 6);
    float[] v = mesh.getVerts().getVertexTable();
    int[] f = mesh.getFaces().getFaceTable();
    int floor = -1, wall = -1;
    // Faces are 7 ints: three vertex indices, three map indices, then the group value read at i +
    // 6. A face is on the floor only if all three corners have z = 0, and on the wall only if all
    // three have x = 1.
    for (int i = 0; i < f.length; i += 7) {
      boolean onFloor = true, onWall = true;
      for (int c = 0; c < 3; c++) {
        onFloor &= v[3 * f[i + c] + 2] == 0;
        onWall &= v[3 * f[i + c]] == 1;
      }
      // every face stays on the floor or on the wall: the pass moves no surface
      assertTrue(onFloor != onWall);
      // check makes every floor face share one group value and every wall face share another.
      if (onFloor) floor = check(floor, f[i + 6]);
      else wall = check(wall, f[i + 6]);
    }
    assertTrue(floor != 0 && wall != 0 && floor != wall);
  }

  @Test
  public void collapseThatFlipsAFaceIsRejected() {
    // removing r moves the corner of face (r, a, b) onto k, beyond the edge a-b
    assertFalse(CollapseValidator.isValidCollapse(fan(2f), collapse));
    assertTrue(CollapseValidator.isValidCollapse(fan(0.5f), collapse));
  }

  /**
   * A new test instance gets a new collapse, and fan fills it before isValidCollapse reads it.
   */
  private EdgeCollapse collapse = new EdgeCollapse();

  private DecimationMesh fan(float kx) {
    DecimationMesh mesh = new DecimationMesh();
    int r = mesh.alloc_vertex(0, 0, 0);
    int a = mesh.alloc_vertex(1, -1, 0);
    int b = mesh.alloc_vertex(1, 1, 0);
    int k = mesh.alloc_vertex(kx, 0, 0);
    // The second face, (r, d, k), makes r-k an edge of the mesh so it can be prepared for
    // collapse.
    int d = mesh.alloc_vertex(0.5f, -3, 0);
    mesh.alloc_face(r, a, b);
    mesh.alloc_face(r, d, k);
    mesh.prepareCollapse(k, r, collapse, null);
    return mesh;
  }

  /** The model.wrl export writes the model it is given, also on a second call. */
  @Test
  public void vrmlExportWritesTheModelItIsGiven() throws Exception {
    String master = new File(tmp.getRoot(), "master.xml").getPath();
    // Both exports write to the same vrml/model.wrl beside the master.xml path. The second call
    // must succeed, and the file must then hold the second model.
    VrmlExporter2.exportVRML97(open(project(object("first", fold(4)))), master, "model", true);
    assertTrue(VrmlExporter2.exportVRML97(open(project(object("second", fold(4)))), master, "model", true));
    String wrl = new String(Files.readAllBytes(new File(tmp.getRoot(), "vrml/model.wrl").toPath()), "UTF-8");
    assertTrue(wrl, wrl.indexOf("DEF second Transform") >= 0);
  }

  /**
   * The first face of a side fixes that side's value, shown by -1 still in group. Every later face
   * on that side must match it.
   */
  private static int check(int group, int s) {
    assertTrue(group == -1 || group == s);
    return s;
  }

  /** The object's LOD: its mesh and a smaller valid mesh the reducer made. */
  private static MeshModel assertReduced(ObjectModel object, int faces) {
    // The LOD's first mesh is the reduced one and its last is the original, which must still have
    // the given face count.
    Vector levels = object.getLOD().getMesh();
    assertEquals(2, levels.size());
    MeshModel reduced = (MeshModel) levels.firstElement();
    assertTrue(reduced.isAutoReduced());
    assertEquals(faces, ((MeshModel) levels.lastElement()).getPolyCount());
    assertTrue(reduced.getPolyCount() + " faces", reduced.getPolyCount() < faces);

    float[] v = reduced.getVerts().getVertexTable();
    // Vertices take 3 floats each and map entries 2, so these bound the indices in the face table.
    int n = v.length / 3;
    int maps = reduced.getMaps().getMapTable().length / 2;
    int[] f = reduced.getFaces().getFaceTable();
    for (int i = 0; i < f.length; i += 7) {
      for (int c = 0; c < 3; c++) {
        assertTrue(f[i + c] >= 0 && f[i + c] < n);
        assertTrue(f[i + 3 + c] >= 0 && f[i + 3 + c] < maps);
      }
      // p holds the three corners, xyz each. The cross product (p1 - p0) x (p2 - p0) is nonzero
      // only for a face with area: (0,0,0), (1,0,0), (0,1,0) gives (0,0,1).
      float[] p = new float[9];
      for (int c = 0; c < 9; c++) p[c] = v[3 * f[i + c / 3] + c % 3];
      double x = (p[4] - p[1]) * (p[8] - p[2]) - (p[5] - p[2]) * (p[7] - p[1]);
      double y = (p[5] - p[2]) * (p[6] - p[0]) - (p[3] - p[0]) * (p[8] - p[2]);
      double z = (p[3] - p[0]) * (p[7] - p[1]) - (p[4] - p[1]) * (p[6] - p[0]);
      assertTrue("degenerate face", x * x + y * y + z * z > 0);
    }
    return reduced;
  }

  private static MasterModel open(String xml) {
    MasterModel master = MasterModel.openFromStream(new MasterDataSource(),
        new ByteArrayInputStream(xml.getBytes()), null);
    assertNotNull(MasterModel.getLastError(), master);
    return master;
  }

  private static String project() {
    // The sphere has 642 vertices and 1280 faces; the pipe has 192 vertices and 352 faces.
    return project(object("sphere", sphere(3)) + object("pipe", pipe(16, 12)));
  }

  private static String project(String objects) {
    // Every face group refers to the single material "clay" declared here.
    return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<master xmlns=\"" + MasterModel.NAMESPACE
        + "\"><materials><material id=\"clay\" color=\"cc9966\" light=\"phong\"/></materials>"
        + "<objects>" + objects + "</objects></master>\n";
  }

  // vertices and faces (as floats) of the mesh; texture coordinates follow the vertices
  private static String object(String id, float[][] mesh) {
    StringBuffer s = new StringBuffer();
    s.append("<object id=\"" + id + "\"><mesh><verts>");
    float[] v = mesh[0];
    for (int i = 0; i < v.length; i += 3) {
      s.append("<v x=\"" + v[i] + "\" y=\"" + v[i + 1] + "\" z=\"" + v[i + 2] + "\"/>");
    }
    s.append("</verts><maps>");
    // One map entry per vertex, at u = x + z and v = y, so each face can use its vertex indices as
    // map indices.
    for (int i = 0; i < v.length; i += 3) {
      s.append("<m u=\"" + (v[i] + v[i + 2]) + "\" v=\"" + v[i + 1] + "\"/>");
    }
    float[] f = mesh[1];
    // One group spans all f.length / 3 faces with s="1". The faces stride of 7 matches the face
    // table the reducer tests read.
    s.append("</maps><faces stride=\"7\"><group material=\"clay\" count=\"" + f.length / 3 + "\" s=\"1\"/>");
    for (int i = 0; i < f.length; i += 3) {
      // Indices travel as floats, which hold them exactly while they stay under 2^24.
      int a = (int) f[i], b = (int) f[i + 1], c = (int) f[i + 2];
      s.append("<f v1=\"" + a + "\" v2=\"" + b + "\" v3=\"" + c + "\" t1=\"" + a + "\" t2=\"" + b
          + "\" t3=\"" + c + "\"/>");
    }
    s.append("</faces></mesh></object>");
    return s.toString();
  }

  // vertices and faces (as floats) of an icosahedron subdivided level times onto the unit sphere
  private static float[][] sphere(int level) {
    // t is the golden ratio. The 12 points (±1, ±t, 0) and their cyclic turns are the
    // icosahedron's corners, and f lists its 20 faces.
    float t = (float) ((1 + Math.sqrt(5)) / 2);
    float[] v0 = {-1, t, 0, 1, t, 0, -1, -t, 0, 1, -t, 0, 0, -1, t, 0, 1, t, 0, -1, -t, 0, 1, -t,
        t, 0, -1, t, 0, 1, -t, 0, -1, -t, 0, 1};
    int[] f = {0, 11, 5, 0, 5, 1, 0, 1, 7, 0, 7, 10, 0, 10, 11, 1, 5, 9, 5, 11, 4, 11, 10, 2, 10, 7,
        6, 7, 1, 8, 3, 9, 4, 3, 4, 2, 3, 2, 6, 3, 6, 8, 3, 8, 9, 4, 9, 5, 2, 4, 11, 6, 2, 10, 8, 6, 7,
        9, 8, 1};
    Vector v = new Vector();
    for (int i = 0; i < v0.length; i += 3) v.add(unit(v0[i], v0[i + 1], v0[i + 2]));
    for (int l = 0; l < level; l++) {
      HashMap mid = new HashMap();
      int[] g = new int[f.length * 4];
      for (int i = 0; i < f.length; i += 3) {
        int[] m = new int[3];
        for (int c = 0; c < 3; c++) {
          int a = f[i + c], b = f[i + (c + 1) % 3];
          // Shares one midpoint per undirected edge. The key stays unique while indices are under
          // 100000; level 3 reaches 642.
          Long key = new Long(Math.min(a, b) * 100000L + Math.max(a, b));
          if (!mid.containsKey(key)) {
            float[] p = (float[]) v.get(a), q = (float[]) v.get(b);
            // Normalizing the summed endpoints puts the midpoint back on the unit sphere.
            v.add(unit(p[0] + q[0], p[1] + q[1], p[2] + q[2]));
            mid.put(key, new Integer(v.size() - 1));
          }
          m[c] = ((Integer) mid.get(key)).intValue();
        }
        // Each face becomes three corner triangles and the middle one, written at 4 * i because i
        // counts 3 ints per face and each face yields 12 ints.
        int[] four = {f[i], m[0], m[2], f[i + 1], m[1], m[0], f[i + 2], m[2], m[1], m[0], m[1], m[2]};
        System.arraycopy(four, 0, g, 4 * i, 12);
      }
      f = g;
    }
    float[] vs = new float[3 * v.size()];
    for (int i = 0; i < v.size(); i++) System.arraycopy((float[]) v.get(i), 0, vs, 3 * i, 3);
    return new float[][] {vs, toFloats(f)};
  }

  private static float[] unit(float x, float y, float z) {
    // Every caller passes a nonzero vector, so l is never 0.
    float l = (float) Math.sqrt(x * x + y * y + z * z);
    return new float[] {x / l, y / l, z / l};
  }

  // an open tube of n-gon rings at x = 3
  private static float[][] pipe(int n, int rings) {
    // Ring j sits at height y = 3j / (rings - 1) with radius 0.5 about x = 3, z = 0. For 12 rings
    // that is 0 to 3 in steps of 3/11.
    float[] v = new float[3 * n * rings];
    for (int j = 0, k = 0; j < rings; j++) {
      for (int i = 0; i < n; i++) {
        double a = 2 * Math.PI * i / n;
        v[k++] = 3 + (float) (0.5 * Math.cos(a));
        v[k++] = 3f * j / (rings - 1);
        v[k++] = (float) (0.5 * Math.sin(a));
      }
    }
    int[] f = new int[6 * n * (rings - 1)];
    for (int j = 0, k = 0; j < rings - 1; j++) {
      for (int i = 0; i < n; i++) {
        // The % n wraps the last column back to the first, closing the tube; the first and last
        // rings stay open.
        int a = j * n + i, b = j * n + (i + 1) % n;
        int[] two = {a, a + n, b, b, a + n, b + n};
        System.arraycopy(two, 0, f, k, 6);
        k += 6;
      }
    }
    return new float[][] {v, toFloats(f)};
  }

  // an n by n/2 grid over the floor z = 0 for x < 1, turned up into the wall x = 1
  private static float[][] fold(int n) {
    int h = n / 2;
    float[] v = new float[3 * (n + 1) * (h + 1)];
    for (int i = 0, k = 0; i <= n; i++) {
      for (int j = 0; j <= h; j++) {
        // s runs from 0 to 2. Columns up to n/2 lie on the floor at z = 0, later ones rise on the
        // wall at x = 1, and column n/2 is the crease.
        float s = 2f * i / n;
        v[k++] = Math.min(s, 1);
        v[k++] = (float) j / h;
        v[k++] = Math.max(s - 1, 0);
      }
    }
    int[] f = new int[6 * n * h];
    for (int i = 0, k = 0; i < n; i++) {
      for (int j = 0; j < h; j++) {
        // Vertex (i, j) is at i * (h + 1) + j, so b is the same row in the next column. Each cell
        // splits into two triangles: 12 columns * 6 rows * 2 = 144.
        int a = i * (h + 1) + j, b = a + h + 1;
        int[] two = {a, b, a + 1, a + 1, b, b + 1};
        System.arraycopy(two, 0, f, k, 6);
        k += 6;
      }
    }
    return new float[][] {v, toFloats(f)};
  }

  private static float[] toFloats(int[] f) {
    float[] r = new float[f.length];
    for (int i = 0; i < f.length; i++) r[i] = f[i];
    return r;
  }
}
