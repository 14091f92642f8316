/*
 * Publishing a test project, checked at the player's end. The first test exports through the
 * ProjectController singleton, unzips the .mesonjar and loads its program into a Blackboard
 * instance. It then steps frames until the scene runtime and the texture exist, and compares them
 * with the editor's runtime, mesh, PNG and painted display. The second test strips the <web>
 * element from the project and checks that the image still reaches the model jar. The third
 * serializes the project into a MasterDataSource, compresses it, and streams the bytes back
 * through a Data.* channel. The first two tests share the singleton, so each closes the current
 * project before merging its own.
 */
package com.brivorio.compress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.brivorio.master.ProjectController;
import com.brivorio.master.model.MasterDataSource;
import com.brivorio.master.model.MasterModel;
import com.brivorio.master.runtime.SceneRuntime;
import com.brivorio.meson.Blackboard;
import com.brivorio.meson.raster.MesonInputStream;
import com.brivorio.meson.raster.MesonRaster;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A project published as the player gets it: exported as a .mesonjar and run through its player
 * program, the model jar read by the player's Data loader (MesonInputStream); and compressed for
 * the editor's preview as CompressionPreviewView does it.
 */
public class PublishTest {

  /**
   * A fresh folder for each test. The export is looked for as crate.mesonjar in this folder's
   * root, beside the crate project directory.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /** The test project (publish/): a textured cube with a coloured side, a child, a sequence, two scripts */
  private File project() throws Exception {
    // Both files go into one directory, so master.xml can refer to crate.png beside it.
    File dir = folder.newFolder("crate");
    String[] files = { "master.xml", "crate.png" };
    for (int i = 0; i < files.length; i++) write(readAll(getClass().getResourceAsStream("/publish/" + files[i])), new File(dir, files[i]));
    return new File(dir, "master.xml");
  }

  /**
   * Creates or overwrites the file with exactly these bytes.
   */
  private static void write(byte[] bytes, File to) throws Exception {
    FileOutputStream out = new FileOutputStream(to);
    out.write(bytes);
    out.close();
  }

  /** Frames as MesonApplet runs them */
  private static void frames(Blackboard bb, int n) throws InterruptedException {
    // Queued assignments are applied before the triggers run, so the triggers and the paint see
    // this frame's values. The 20 ms sleep makes n frames last at least n × 20 ms.
    for (int i = 0; i < n; i++) {
      bb.applyQueuedAssignments();
      bb.runTriggers();
      bb.invoke("Display.Main.paint", "");
      Thread.sleep(20);
    }
  }

  @Test
  public void exportedProjectPlaysInThePlayer() throws Exception {
    // The controller is process-wide, so whatever project an earlier test merged is closed first.
    ProjectController pc = ProjectController.getInstance();
    pc.closeProject();
    MasterModel project = MasterModel.openFromStream(pc.getDataSource(), (InputStream) null, project().getPath());
    pc.mergeProject(project);
    // The name passed here is the one the player program file carries, rochester.meson, read
    // below.
    pc.export(false, true, -1, "rochester", false, false);

    // unpacked as Console unpacks it; its program run but for the window
    File player = folder.newFolder("player");
    ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(folder.getRoot(), "crate.mesonjar")));
    // Each entry is written flat into the player folder under its own name; readAll stops at the
    // end of the current entry.
    for (ZipEntry e; (e = zip.getNextEntry()) != null;) write(readAll(zip), new File(player, e.getName()));
    zip.close();
    Blackboard bb = Blackboard.getInstance("publish");
    // Held for the test and released with referenceCount(-1) at its end.
    bb.referenceCount(1);
    // The document base is the unpacked folder, so the program's files are sought there.
    bb.setGlobal("Meson.documentBase", player.toURI().toURL());
    bb.setGlobal("Display.Main.width", new Double(160));
    bb.setGlobal("Display.Main.height", new Double(120));
    FileInputStream in = new FileInputStream(new File(player, "rochester.meson"));
    String program = new String(readAll(in), "UTF8");
    in.close();
    // Removes the line that creates the applet, from Meson.newApplet to the end of that line, so
    // the program runs without a window.
    bb.load("rochester.meson", program.replaceFirst("Meson.newApplet[^\n]*", ""));
    String runtime = "";
    // Steps up to 500 frames, at least 10 s, until the scene publishes the name of its runtime.
    for (int i = 0; i < 500 && runtime == ""; i++) {
      frames(bb, 1);
      runtime = (String) bb.getGlobal("Scene.Main.runtime", String.class);
    }
    // The texture's global name is built from the part after the runtime's last dot. For example,
    // a runtime named Scene.A.r1 gives MaterialTextureMapping.r1_crate.
    String texture = "MaterialTextureMapping." + runtime.substring(runtime.lastIndexOf('.') + 1) + "_crate";
    for (int i = 0; i < 500 && bb.getGlobal(texture + ".completelyLoaded", String.class) != "true"; i++) frames(bb, 1);
    // A few more frames, so that the loaded texture is drawn on the display.
    frames(bb, 5);

    // the scene runtime is the project's, in the state its init script sets
    SceneRuntime played = (SceneRuntime) bb.getGlobal(runtime + ".javaObject", SceneRuntime.class);
    assertNotNull(runtime, played);
    SceneRuntime expected = project.getSceneRuntime();
    // Runs the init script on the editor's side, so the values it sets are alike on both sides
    // before the comparison.
    pc.runInit();
    // Maps each editor runtime object to the player object it was matched with, shared across the
    // three comparisons.
    Hashtable pairs = new Hashtable();
    assertSameRuntime(expected, played, pairs, "scene");
    assertSameRuntime(expected.getScripts(), played.getScripts(), pairs, "scripts");
    assertSameRuntime(expected.getInitScript(), played.getInitScript(), pairs, "init");
    // Published, the material's image is named crate.jw2, not the project's crate.png.
    assertEquals("crate.jw2", played.getMaterials()[0].image);
    // the mesh the player decoded: the same triangles, within the grid step
    assertEquals(triangles(expected.getObjects()[0].coords, expected.getObjects()[0].tris),
                 triangles(played.getObjects()[0].coords, played.getObjects()[0].tris));

    // the texture, from its wavelet blocks through the data source's ImageDecoderFactory
    MesonRaster raster = (MesonRaster) bb.getGlobal(texture + ".javaRaster", MesonRaster.class);
    BufferedImage original = ImageIO.read(getClass().getResourceAsStream("/publish/crate.png"));
    // The texture checks below assume a 64 by 64 raster.
    assertEquals(64, raster.getWidth());
    // Sums the absolute difference over the blue, green and red bytes (shifts 0, 8 and 16),
    // leaving alpha out.
    int[] pixels = raster.getPixels();
    double error = 0;
    for (int y = 0; y < 64; y++)
      for (int x = 0; x < 64; x++)
        for (int c = 0; c < 24; c += 8)
          error += Math.abs((original.getRGB(x, y) >> c & 0xFF) - (pixels[y * 64 + x] >> c & 0xFF));
    // The mean error per channel, over 64 × 64 × 3 samples, must be under 12 of 255 levels.
    assertTrue("mean error " + error / (64 * 64 * 3), error / (64 * 64 * 3) < 12);

    // and the display shows the cube on the project's background colour
    int[] out = ((MesonRaster) bb.getGlobal("Display.Main.javaRaster", MesonRaster.class)).getOutputBuffer();
    int drawn = 0;
    // Counts pixels whose RGB is not the background colour; alpha is masked off.
    for (int i = 0; i < out.length; i++) if ((out[i] & 0xFFFFFF) != 0x336699) drawn++;
    assertEquals(0x336699, out[0] & 0xFFFFFF);
    // More than a twentieth of the buffer must be drawn; for a 160 by 120 buffer, that is over 960
    // pixels.
    assertTrue("drawn " + drawn, drawn > out.length / 20);
    bb.referenceCount(-1);
  }

  @Test
  public void imageWithoutWebSettingsIsPublished() throws Exception {
    // as a hand-written project or a VRML import writes it: <image> without <web>
    File xml = project();
    FileInputStream in = new FileInputStream(xml);
    String text = new String(readAll(in), "UTF8");
    in.close();
    // Removes the first <web .../> element together with the whitespace before it, then rewrites
    // master.xml.
    write(text.replaceFirst("\\s*<web [^>]*/>", "").getBytes("UTF8"), xml);
    ProjectController pc = ProjectController.getInstance();
    pc.closeProject();
    pc.mergeProject(MasterModel.openFromStream(pc.getDataSource(), (InputStream) null, xml.getPath()));
    pc.export(false, true, -1, "rochester", false, false);

    ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(folder.getRoot(), "crate.mesonjar")));
    while (!zip.getNextEntry().getName().equals("model.jar"));
    // The model jar is itself a zip, read here from its bytes.
    ZipInputStream model = new ZipInputStream(new ByteArrayInputStream(readAll(zip)));
    zip.close();
    String entries = "";
    // Each name is prefixed by a space, so a match sits at index 1 or later, and index 0 can never
    // occur.
    for (ZipEntry e; (e = model.getNextEntry()) != null;) entries += " " + e.getName();
    assertTrue(entries, entries.indexOf("crate.") > 0);
  }

  @Test
  public void previewIsReadAsADataSource() throws Exception {
    // CompressionPreviewView's steps: the project serialized, read back, compressed for preview
    MasterDataSource data = new MasterDataSource();
    MasterModel source = MasterModel.openFromStream(data, (InputStream) null, project().getPath());
    // Set before serializing, so the data source holds what the preview reads back.
    data.setSaveBin(false);
    source.serialize(data);
    // The model is read back from the serialized master.xml in the data source, not from the file
    // on disk.
    MasterModel compressed = MasterModel.openFromStream(data, data.getStream("master.xml"), "");
    compressed.getObjects().setCurrentLODStrategy(1);
    MasterModelCompressor compressor = new MasterModelCompressor(compressed, data);
    byte[] bytes = compressor.compress(null, null, null, null, true);
    assertTrue(bytes.length > 1000);

    Blackboard bb = Blackboard.getInstance("preview");
    bb.referenceCount(1);
    bb.invoke("Meson.gluon", "com.brivorio.meson.scene.SceneGluon");
    // The stream and its length are in place before the state becomes _OPEN, which is set last.
    bb.setGlobal("Data.CompressedPreview.reset", "false");
    bb.setGlobal("Data.CompressedPreview.contentLength", new Double(bytes.length));
    bb.setGlobal("Data.CompressedPreview.stream",
        new MesonInputStream(bb, "Data.CompressedPreview", new ByteArrayInputStream(bytes), "bytes", true, null, null));
    bb.setGlobal("Data.CompressedPreview.state", "_OPEN");
    // Applies queued assignments for up to 500 rounds of 20 ms, until the channel leaves _OPEN.
    for (int i = 0; i < 500 && bb.getGlobal("Data.CompressedPreview.state", String.class) == "_OPEN"; i++) {
      bb.applyQueuedAssignments();
      Thread.sleep(20);
    }
    assertSame("_CLOSED", bb.getGlobal("Data.CompressedPreview.state", String.class));

    SceneRuntime scene = (SceneRuntime) bb.getGlobal(compressor.getSceneQName() + ".javaObject", SceneRuntime.class);
    assertEquals("cube", scene.getObjects()[0].id);
    // The object's own global refers to the same instance as the scene's first object.
    assertSame(scene.getObjects()[0], bb.getGlobal(compressor.getObjectQName("cube") + ".javaObject", null));
    // in preview an opaque texture is a JPEG
    assertEquals("crate.jpg", scene.getMaterials()[0].image);
    // The JPEG's bytes are stored as a global under the channel's name.
    assertTrue(bb.getGlobal("Data.CompressedPreview.crate.jpg", null) instanceof byte[]);
    bb.referenceCount(-1);
  }

  /** Reads to the end, leaving the stream open */
  private static byte[] readAll(InputStream in) throws Exception {
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    // read returns -1 at the end of the stream, which ends the loop; the stream itself is left
    // open.
    for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
    return out.toByteArray();
  }

  /** Fields that the scene and its textures set while it plays, and the meshes compared apart */
  private static final String[] PLAYING = { "userData", "index", "stamp", "batchIndex", "mipLevel", "frame", "properties",
      "image", "coords", "normals", "texCoords", "tris", "meshBinary", "paletteBuffers" };

  /**
   * The public fields of the two runtime graphs are equal, runtime object for runtime object;
   * current values only where the init script sets them alike.
   */
  private static void assertSameRuntime(Object e, Object p, Hashtable pairs, String path) throws Exception {
    // A null on either side must be matched by a null on the other.
    if (e == null || p == null) {
      assertEquals(path, e, p);
      return;
    }
    if (e.getClass().isArray()) {
      assertEquals(path, Array.getLength(e), Array.getLength(p));
      // Arrays compare element by element, and the path gains the index, e.g. scene.objects[0].
      for (int i = 0; i < Array.getLength(e); i++) assertSameRuntime(Array.get(e, i), Array.get(p, i), pairs, path + "[" + i + "]");
      return;
    }
    // Values outside the runtime package compare with equals.
    if (!e.getClass().getName().startsWith("com.brivorio.master.runtime.")) {
      assertEquals(path, e, p);
      return;
    }
    assertEquals(path, e.getClass(), p.getClass());
    // An editor object seen before must map to the same player instance it was first paired with.
    // This keeps shared references shared and stops the walk on cycles.
    if (pairs.get(e) != null) {
      assertSame(path, pairs.get(e), p);
      return;
    }
    pairs.put(e, p);
    // getFields returns only public fields, inherited ones included.
    Field[] fields = e.getClass().getFields();
    for (int i = 0; i < fields.length; i++) {
      String name = fields[i].getName();
      boolean playing = Modifier.isStatic(fields[i].getModifiers()) || name.startsWith("current");
      for (int j = 0; j < PLAYING.length; j++) playing |= name.equals(PLAYING[j]);
      if (!playing) assertSameRuntime(fields[i].get(e), fields[i].get(p), pairs, path + "." + name);
    }
  }

  /** The triangles, each its corners from the least on, to 0.001, and its material, sorted */
  private static String triangles(float[] coords, int[] tris) {
    Vector v = new Vector();
    // Each triangle takes four ints: three vertex indices, then its material.
    for (int t = 0; t < tris.length; t += 4) {
      String[] c = new String[3];
      for (int k = 0; k < 3; k++)
        c[k] = Math.round(coords[3 * tris[t + k]] * 1000) + "," + Math.round(coords[3 * tris[t + k] + 1] * 1000) + ","
             + Math.round(coords[3 * tris[t + k] + 2] * 1000);
      int first = 0;
      // Rotates each triangle so that it starts at its least corner, compared as strings, which
      // keeps the winding. Sorting then makes the order of triangles not matter.
      for (int k = 1; k < 3; k++) if (c[k].compareTo(c[first]) < 0) first = k;
      v.addElement(c[first] + " " + c[(first + 1) % 3] + " " + c[(first + 2) % 3] + " m" + tris[t + 3]);
    }
    String[] s = new String[v.size()];
    v.copyInto(s);
    java.util.Arrays.sort(s);
    return java.util.Arrays.asList(s).toString();
  }
}
