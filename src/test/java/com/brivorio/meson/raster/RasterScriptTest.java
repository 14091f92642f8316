/*
 * Writes images and zip archives into a temporary folder, points Meson.documentBase at it, loads a
 * script into a blackboard of its own name and steps frames until an image has loaded or a data
 * source has reached a state. It then reads pixels from the display's output buffer or values from
 * globals. Each test takes a reference to its blackboard with referenceCount(1) before loading and
 * gives it back with referenceCount(-1) at its end.
 */
package com.brivorio.meson.raster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.brivorio.compress.image.JwlEncoder;
import com.brivorio.compress.image.WaveletEncoder;
import com.brivorio.meson.Blackboard;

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
 * raster.txt through the calls the player makes: images and areas on a display, frame by frame,
 * and Data instances through the loader thread.
 */
public class RasterScriptTest {

  /**
   * Each test gets a fresh folder, deleted afterwards; relative urls and files resolve there
   * through documentBase.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /** Frames as MesonApplet runs them: queued assignments, triggers, the display's paint */
  static void frames(Blackboard bb, int n) throws InterruptedException {
    for (int i = 0; i < n; i++) {
      // One player frame: assignments queued since the last frame first, then the triggers they
      // set off, then the paint; the 20 ms sleep gives loader threads time between frames.
      bb.applyQueuedAssignments();
      bb.runTriggers();
      bb.invoke("Display.Main.paint", "");
      Thread.sleep(20);
    }
  }

  /** An archive with the blocks of one image, entry names as given */
  void writeArchive(String archive, String[] names, byte[][] blocks) throws Exception {
    // Names pair with blocks by index; a blocks array longer than names loses its extra entries, a
    // shorter one throws.
    ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder.getRoot(), archive)));
    for (int i = 0; i < names.length; i++) {
      zip.putNextEntry(new ZipEntry(names[i]));
      zip.write(blocks[i]);
    }
    zip.close();
  }

  /** Frames until the image is loaded, then its colour at (10, 10) of the display */
  static int shownColour(Blackboard bb, String image) throws InterruptedException {
    // Gives up after 250 frames, about five seconds of sleeps, without failing, so a slow load
    // shows as a wrong colour; two more frames then get the loaded image drawn.
    for (int i = 0; i < 250 && bb.getGlobal(image + ".completelyLoaded", String.class) != "true"; i++) frames(bb, 1);
    frames(bb, 2);
    // Row 10, column 10 of a display 100 wide, the width DISPLAY sets; a display of another width
    // would need another index.
    return ((MesonRaster) bb.getGlobal("Display.Main.javaRaster", MesonRaster.class)).getOutputBuffer()[10 * 100 + 10];
  }

  /**
   * Alpha is ignored and each colour channel may differ by up to 23, for lossy codecs: 0xFF0000
   * against 0xF01008 passes, with differences 15, 16 and 8.
   */
  static void assertNear(int rgb, int argb) {
    for (int shift = 0; shift < 24; shift += 8)
      assertTrue(Integer.toHexString(argb), Math.abs((rgb >> shift & 0xFF) - (argb >> shift & 0xFF)) < 24);
  }

  /**
   * The gluon registration and a 100 x 80 display, the part every image test shares.
   */
  static final String DISPLAY =
      "Meson.gluon(\"com.brivorio.meson.raster.RasterGluon\")\n" +
      "Display.Main.width=100\n" +
      "Display.Main.height=80\n";

  @Test
  public void waveletImageCreatedWithItsArchiveShowsOnceTheArchiveOpens() throws Exception {
    int[] pixels = new int[40 * 30];
    java.util.Arrays.fill(pixels, 0xFFFF0000);
    // A solid red 40 x 30 picture; each block is stored as its index before "red.kwl", while the
    // image names only red.kwl.
    WaveletEncoder kwl = new WaveletEncoder(pixels, 40, 30, false, false, null, false, false, false, false, "1", 0, 1, false);
    kwl.setYFactor(2);
    kwl.encode();
    byte[][] blocks = kwl.getDataBlocks();
    String[] names = new String[blocks.length];
    for (int i = 0; i < names.length; i++) names[i] = i + ".red.kwl";
    writeArchive("pix.zip", names, blocks);

    Blackboard bb = Blackboard.getInstance("archiveImage");
    bb.referenceCount(1);
    // As a string URL, so the relative "pix.zip" resolves inside the temporary folder.
    bb.setGlobal("Meson.documentBase", folder.getRoot().toURI().toURL().toString());
    // The image is declared in the same load as its data source, so it has to wait for the archive
    // to open before it can show.
    bb.load("Test", DISPLAY +
        "Data.Pix.url=\"pix.zip\"\n" +
        "Image.Red<<\n" +
        "  .parent=\"Display.Main\"\n" +
        "  .dataSource=\"Data.Pix\"\n" +
        "  .file=\"red.kwl\"\n" +
        ">>\n");
    assertNear(0xFF0000, shownColour(bb, "Image.Red"));
    bb.referenceCount(-1);
  }

  /** Named by hand, in lower case, and without the publisher's texture.props */
  @Test
  public void jwlImageShows() throws Exception {
    int[] pixels = new int[40 * 30];
    java.util.Arrays.fill(pixels, 0xFFFF00FF);
    JwlEncoder jwl = new JwlEncoder(pixels, 40, 30, 95, 2, false);
    jwl.encode();
    // The JPEG block and a block with a "1." prefix, named by hand rather than by the encoder.
    writeArchive("jwl.zip", new String[] { "pink.jwl.jpg", "1.pink.jwl.jwl" }, jwl.getDataBlocks());

    Blackboard bb = Blackboard.getInstance("jwlImage");
    bb.referenceCount(1);
    bb.setGlobal("Meson.documentBase", folder.getRoot().toURI().toURL().toString());
    bb.load("Test", DISPLAY + "Data.Pix.url=\"jwl.zip\"\n");
    // Waits up to 200 × 50 ms for the archive to close before the image is declared, so here the
    // image meets a source already read.
    for (int i = 0; i < 200 && bb.getGlobal("Data.Pix.state", String.class) != "_CLOSED"; i++) Thread.sleep(50);
    bb.load("Test",
        "Image.Pink<<\n" +
        "  .parent=\"Display.Main\"\n" +
        "  .dataSource=\"Data.Pix\"\n" +
        "  .file=\"pink.jwl.jpg\"\n" +
        ">>\n");
    assertNear(0xFF00FF, shownColour(bb, "Image.Pink"));
    bb.referenceCount(-1);
  }

  @Test
  public void imageFileShowsOnItsDisplayAndItsAreaFollowsTheMouse() throws Exception {
    BufferedImage red = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < 30; y++)
      for (int x = 0; x < 40; x++) red.setRGB(x, y, 0xFF0000);
    ImageIO.write(red, "png", new File(folder.getRoot(), "red.png"));

    Blackboard bb = Blackboard.getInstance("raster");
    bb.referenceCount(1);
    // as Console sets it for a program named without its folder
    bb.setGlobal("Meson.documentBase", folder.getRoot().toURI().toURL());
    bb.load("Test",
        "Meson.gluon(\"com.brivorio.meson.raster.RasterGluon\")\n" +
        "Display.Main.width=100\n" +
        "Display.Main.height=80\n" +
        "Image.Logo<<\n" +
        "  .parent=\"Display.Main\"\n" +
        "  .file=\"red.png\"\n" +
        "  .anchor=_C\n" +
        "  .x={Display.Main.width/2}\n" +
        "  .y=40\n" +
        ">>\n" +
        "Area.Logo.image=\"Image.Logo\"\n");
    for (int i = 0; i < 250 && bb.getGlobal("Image.Logo.completelyLoaded", String.class) != "true"; i++) frames(bb, 1);
    frames(bb, 2);

    // centred on (50, 40): x 30..69, y 25..54, on the display's white
    int[] out = ((MesonRaster) bb.getGlobal("Display.Main.javaRaster", MesonRaster.class)).getOutputBuffer();
    // Both corners are checked, and the pixel just outside the top and right edges, so a placement
    // off by one column or row fails.
    assertEquals(0xFFFF0000, out[25 * 100 + 30]);
    assertEquals(0xFFFF0000, out[54 * 100 + 69]);
    assertEquals(0xFFFFFFFF, out[24 * 100 + 30]);
    assertEquals(0xFFFFFFFF, out[54 * 100 + 70]);

    // Mouse at (35, 30), inside the image whose left edge is 30, so the image's own mouseX is 35 -
    // 30 = 5.
    bb.setGlobals(new Object[] { "Display.Main.mouseX", new Double(35), "Display.Main.mouseY", new Double(30),
                                 "Display.Main.press", "true" });
    frames(bb, 1);
    assertEquals(new Double(5), bb.getGlobal("Image.Logo.mouseX", Double.class));
    assertSame("true", bb.getGlobal("Area.Logo.hover", String.class));
    assertSame("true", bb.getGlobal("Area.Logo.press", String.class));
    // Column 80 lies past the image's right edge at 69, so hover drops to false.
    bb.setGlobal("Display.Main.mouseX", new Double(80));
    frames(bb, 1);
    assertSame("false", bb.getGlobal("Area.Logo.hover", String.class));
    bb.referenceCount(-1);
  }

  @Test
  public void programInAnArchiveShowsTheArchivesImages() throws Exception {
    // red.png in the archive, a blue one of that name beside the program that loads it
    BufferedImage image = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
    // Written before any pixel is set, so this loose red.png has a colour other than the archive's
    // entry, which is made red below.
    ImageIO.write(image, "png", new File(folder.getRoot(), "red.png"));
    for (int y = 0; y < 10; y++)
      for (int x = 0; x < 10; x++) image.setRGB(x, y, 0xFF0000);
    ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder.getRoot(), "pics.zip")));
    zip.putNextEntry(new ZipEntry("red.png"));
    ImageIO.write(image, "png", zip);
    // The archive's program names no dataSource; the test expects Image.R to take Data.Pics and
    // draw the archive's red.png.
    zip.putNextEntry(new ZipEntry("show.meson"));
    zip.write("Image.R<<\n  .parent=\"Display.Main\"\n  .file=\"red.png\"\n>>\n".getBytes("UTF8"));
    zip.close();

    Blackboard bb = Blackboard.getInstance("archived");
    bb.referenceCount(1);
    // as Console sets them for the program it runs
    bb.setGlobal("Meson.documentBase", folder.getRoot().toURI().toURL().toString());
    bb.invoke("Meson.setCurrentDataSource", folder.getRoot().toURI().toURL().toString());
    bb.load("Test",
        "Meson.gluon(\"com.brivorio.meson.raster.RasterGluon\")\n" +
        "Display.Main.width=20\n" +
        "Display.Main.height=20\n" +
        "Data.Pics.url=\"pics.zip\"\n");
    for (int i = 0; i < 250 && bb.getGlobal("Image.R.completelyLoaded", String.class) != "true"; i++) frames(bb, 1);
    frames(bb, 2);
    assertSame("Data.Pics", bb.getGlobal("Image.R.dataSource", String.class));
    // Row 5, column 5 of the 20-wide display.
    assertEquals(0xFFFF0000, ((MesonRaster) bb.getGlobal("Display.Main.javaRaster", MesonRaster.class)).getOutputBuffer()[5 * 20 + 5]);
    bb.referenceCount(-1);
  }

  @Test
  public void dataLoaderRunsAnArchiveAndFailsOnAMissingFile() throws Exception {
    // The script entry is run as the archive loads, so Loaded.value becomes 6*7 = 42; the binary
    // entry is kept as bytes under the source's name.
    ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder.getRoot(), "data.zip")));
    zip.putNextEntry(new ZipEntry("setup.meson"));
    zip.write("Loaded.value=6*7\n".getBytes("UTF8"));
    zip.putNextEntry(new ZipEntry("note.bin"));
    zip.write(new byte[] { 1, 2, 3 });
    zip.close();

    Blackboard bb = Blackboard.getInstance("data");
    bb.referenceCount(1);
    bb.setGlobal("Meson.documentBase", folder.getRoot().toURI().toURL().toString());
    bb.load("Test",
        "Meson.gluon(\"com.brivorio.meson.raster.RasterGluon\")\n" +
        "Data.Good.url=\"data.zip\"\n" +
        "Data.Missing.url=\"missing.zip\"\n");
    // Up to 200 × 50 ms for both states; the == checks compare references, as the assertSame calls
    // below do.
    for (int i = 0; i < 200; i++) {
      if (bb.getGlobal("Data.Good.state", String.class) == "_CLOSED" &&
          bb.getGlobal("Data.Missing.state", String.class) == "_FAILED") break;
      Thread.sleep(50);
    }
    assertSame("_CLOSED", bb.getGlobal("Data.Good.state", String.class));
    assertEquals(new Double(42), bb.getGlobal("Loaded.value", Double.class));
    assertEquals(3, ((byte[]) bb.getGlobal("Data.Good.note.bin", Blackboard.BYTE_ARRAY_CLASS)).length);
    assertSame("_FAILED", bb.getGlobal("Data.Missing.state", String.class));
    // A null class takes the value as it is stored, here the exception that failed the load.
    assertTrue(bb.getGlobal("Data.Missing.errorMessage", null) instanceof Exception);
    bb.referenceCount(-1);
  }

  /** An archive inside the archive, with the publisher's texture.props, is read through */
  @Test
  public void dataLoaderReadsAnArchiveWithinTheArchive() throws Exception {
    // The inner archive exists only in memory and becomes the single entry of outer.zip; its
    // note.bin must surface as Data.Outer.note.bin, under the outer source's name.
    ByteArrayOutputStream inner = new ByteArrayOutputStream();
    ZipOutputStream zip = new ZipOutputStream(inner);
    zip.putNextEntry(new ZipEntry("texture.props"));
    zip.write("red.jpg.width=40\nred.jpg.height=30\nred.jpg.bpp=1\n".getBytes("UTF8"));
    zip.putNextEntry(new ZipEntry("note.bin"));
    zip.write(new byte[] { 1, 2, 3 });
    zip.close();
    writeArchive("outer.zip", new String[] { "inner.zip" }, new byte[][] { inner.toByteArray() });

    Blackboard bb = Blackboard.getInstance("nested");
    bb.referenceCount(1);
    bb.setGlobal("Meson.documentBase", folder.getRoot().toURI().toURL().toString());
    bb.load("Test", "Meson.gluon(\"com.brivorio.meson.raster.RasterGluon\")\nData.Outer.url=\"outer.zip\"\n");
    for (int i = 0; i < 200 && bb.getGlobal("Data.Outer.state", String.class) != "_CLOSED"; i++) Thread.sleep(50);
    assertSame("_CLOSED", bb.getGlobal("Data.Outer.state", String.class));
    assertEquals(3, ((byte[]) bb.getGlobal("Data.Outer.note.bin", Blackboard.BYTE_ARRAY_CLASS)).length);
    bb.referenceCount(-1);
  }

  /**
   * A one-channel wavelet image on a 16-bit Image is kept at a byte a pixel and shows its grays,
   * here with its left 21 columns off the display
   */
  @Test
  public void grayWaveletImageShowsItsGrays() throws Exception {
    int[] pixels = new int[40 * 30];
    // Columns 0 to 29 are light gray, 30 to 39 dark gray.
    for (int i = 0; i < pixels.length; i++) pixels[i] = i % 40 < 30 ? 0xFFC0C0C0 : 0xFF404040;
    // Differs from the red image's encoder only in its ninth argument.
    WaveletEncoder kwl = new WaveletEncoder(pixels, 40, 30, false, false, null, false, false, true, false, "1", 0, 1, false);
    kwl.setYFactor(2);
    kwl.encode();
    byte[][] blocks = kwl.getDataBlocks();
    String[] names = new String[blocks.length];
    for (int i = 0; i < names.length; i++) names[i] = i + ".gray.kwl";
    writeArchive("gray.zip", names, blocks);

    Blackboard bb = Blackboard.getInstance("grayImage");
    bb.referenceCount(1);
    bb.setGlobal("Meson.documentBase", folder.getRoot().toURI().toURL().toString());
    bb.load("Test", DISPLAY +
        "Data.Pix.url=\"gray.zip\"\n" +
        "Image.Gray<<\n" +
        "  .parent=\"Display.Main\"\n" +
        "  .dataSource=\"Data.Pix\"\n" +
        "  .file=\"gray.kwl\"\n" +
        "  .depth=16\n" +
        "  .x=-21\n" +
        ">>\n");
    // With x = -21 the display column is the image column less 21: (10, 10) shows image column 31,
    // dark; column 4 shows 25, light; (14, 29) shows 35 on the last row, dark; column 19 is past
    // the image's 40 columns and stays white.
    assertNear(0x404040, shownColour(bb, "Image.Gray"));
    int[] out = ((MesonRaster) bb.getGlobal("Display.Main.javaRaster", MesonRaster.class)).getOutputBuffer();
    assertNear(0xC0C0C0, out[10 * 100 + 4]);
    assertNear(0x404040, out[29 * 100 + 14]);
    assertEquals(0xFFFFFFFF, out[10 * 100 + 19]);
    bb.referenceCount(-1);
  }

  /** A copy drawn at twice the size about its centre, on a sheared basis, keeps that centre */
  @Test
  public void scaledCopyOfAShearedImageKeepsItsAnchor() throws Exception {
    Blackboard bb = Blackboard.getInstance("shearedCopy");
    bb.referenceCount(1);
    bb.load("Test", DISPLAY +
        "Image.Red<<\n" +
        "  .parent=\"Display.Main\"\n" +
        "  .buffer=\"f00\"\n" +
        "  .width=20\n" +
        "  .height=20\n" +
        "  .anchor=_C\n" +
        "  .x=50\n" +
        "  .y=30\n" +
        "  .w10=0.5\n" +
        "  .offsets=(0, 0)\n" +
        "  .scales=(2)\n" +
        ">>\n");
    // The image comes from its buffer rather than a file, so three frames are enough and no load
    // is waited for.
    frames(bb, 3);
    int[] out = ((MesonRaster) bb.getGlobal("Display.Main.javaRaster", MesonRaster.class)).getOutputBuffer();
    // the centre (10, 10) is at (50, 30 + 10 * 0.5); the copy spans 40 rows about it
    assertEquals(0xFFFFFFFF, out[13 * 100 + 50]);
    // Scale 2 turns the 20 rows into 40 about the centre row 35, so rows 15 to 54; rows 16 and 53
    // fall inside, 13 and 56 outside, with a pixel of margin at each edge.
    assertEquals(0xFFFF0000, out[16 * 100 + 50]);
    assertEquals(0xFFFF0000, out[53 * 100 + 50]);
    assertEquals(0xFFFFFFFF, out[56 * 100 + 50]);
    bb.referenceCount(-1);
  }
}
