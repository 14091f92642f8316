package com.brivorio.hyperspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A model archive of two square meshes facing the initial view (theta 180: the eye on the +z
 * side), a red and green textured one in front of a larger blue one, and a hotspot on the front
 * one whose click hides it.
 */
public class AppContextTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void archiveIsDrawnAndItsHotspotHidesTheFrontMesh() throws Exception {
    File zip = tmp.newFile("scene.zip");
    ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
    // left half red, right half green as seen from the eye
    put(out, "front.png", png(8, 0xffff0000, 0xff00ff00));
    put(out, "blue.png", png(1, 0xff0000ff, 0xff0000ff));
    square(out, "FRONT", "front.png", 50, 20);
    square(out, "BACK", "blue.png", 100, -30);
    put(out, "scene.hot", ("H \"door\" 0 0 20 30\n"
        + "B \"door\" C \"hide\" 0 0 \"\" O \"FRONT\" HI\n").getBytes("ASCII"));
    out.close();

    AppContext view = new AppContext(200, 150);
    ModelArchive archive = new ModelArchive(zip.toURI().toURL(), null, view);
    assertTrue(archive.unpack());
    assertTrue(archive.createObjects());
    view.load(archive);
    assertEquals(1, view.sealStatus);   // an unsealed local file is shown
    assertTrue(view.render() > 0);

    assertEquals(0xffff0000, pixel(view, 85, 75));
    assertEquals(0xff00ff00, pixel(view, 115, 75));
    assertEquals(0xff0000ff, pixel(view, 45, 75));
    assertEquals(0xff000000, pixel(view, 5, 5));

    // the click lands on the front mesh within the hotspot; its behavior hides the mesh
    assertTrue(view.mouseDown(100, 75));
    view.render();
    assertEquals(0xff0000ff, pixel(view, 85, 75));
  }

  /** An empty file stored in the archive (its header gives size 0) is read past. */
  @Test(timeout = 10000)
  public void archiveWithAnEmptyFileUnpacks() throws Exception {
    File zip = tmp.newFile("empty.zip");
    ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
    ZipEntry empty = new ZipEntry("empty.txt");
    empty.setMethod(ZipEntry.STORED);
    empty.setSize(0);
    empty.setCrc(0);
    out.putNextEntry(empty);
    out.closeEntry();
    put(out, "blue.png", png(1, 0xff0000ff, 0xff0000ff));
    out.close();

    ModelArchive archive = new ModelArchive(zip.toURI().toURL(), null, new AppContext(20, 20));
    assertTrue(archive.unpack());
    assertNotNull(archive.getBytes("blue.png"));
  }

  private static int pixel(AppContext view, int x, int y) {
    return view.pixels[x + y * view.pixelWidth];
  }

  static byte[] png(int size, int left, int right) throws Exception {
    BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
    for (int y = 0; y < size; y++)
      for (int x = 0; x < size; x++)
        image.setRGB(x, y, x < size / 2 ? left : right);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ImageIO.write(image, "png", bytes);
    return bytes.toByteArray();
  }

  /**
   * A square mesh of half size s at depth z: its index file and its geometry of 8 bits for x, y,
   * u, v and none for z. Texture u runs from +x to -x, so the image reads left to right from
   * the +z side.
   */
  static void square(ZipOutputStream out, String name, String material, int s, int z)
      throws Exception {
    put(out, name + ".idx", ("1 4 2\n\"" + material + "\"\n\"" + name + ".bin\"\n"
        + "V 4 " + -s + " " + s + " 8 " + -s + " " + s + " 8 " + z + " " + z + " 0 0 1 8 0 1 8\n"
        + "F 2 0 8 0\n").getBytes("ASCII"));
    // x, y, u, stored v (1 - v) per vertex: (-s,-s), (s,-s), (-s,s), (s,s); faces 0 1 2, 1 3 2
    put(out, name + ".bin", new byte[] { 0, 0, -1, 0, -1, 0, 0, 0, 0, -1, -1, -1, -1, -1, 0, -1,
        0, 1, 2, 1, 3, 2 });
  }

  static void put(ZipOutputStream out, String name, byte[] data) throws Exception {
    out.putNextEntry(new ZipEntry(name));
    out.write(data);
    out.closeEntry();
  }
}
