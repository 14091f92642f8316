/*
 * Checks how the materials and image settings of model/materials.xml are read, written back text
 * for text, exported to a material library file and imported into another project, and turned into
 * MaterialRuntimes. The text comparisons cut the materials and images elements out of the resource
 * file and set them against what toXMLString writes for each part. The library tests switch a
 * material to library output only while it is serialized. They then read the file back either into
 * an existing material through a custom factory, or as a new material through MaterialModel's own
 * factory.
 */
package com.brivorio.master.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.brivorio.master.runtime.MaterialRuntime;
import com.brivorio.serialize.XMLAttributes;
import com.brivorio.serialize.XMLFactory;
import com.brivorio.serialize.XMLInputStream;
import com.brivorio.serialize.XMLOutputStream;
import com.brivorio.serialize.XMLParent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Materials, their alternates and curves, and the images' compression settings of a project:
 * read and written back, saved to and loaded from a material library as MaterialsView does, and
 * turned into the MaterialRuntimes of the scene.
 */
public class MaterialsModelTest {

  static final String PROJECT = "/model/materials.xml";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Reads the stream to its end in 4096-byte chunks, closes it, and decodes all the bytes at once
   * as UTF-8, so no multi-byte character is split between chunks.
   */
  static String text(InputStream in) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
    in.close();
    return out.toString("UTF-8");
  }

  static MasterModel open(InputStream in) {
    MasterModel master = MasterModel.openFromStream(new MasterDataSource(), in, "master.xml");
    assertNotNull(MasterModel.getLastError(), master);
    return master;
  }

  /** The element as it stands in the project file, unindented to the depth toXMLString writes. */
  static String fragment(String file, String element) {
    int from = file.indexOf("<" + element);
    // Skips the closing tag by the name's length plus 3 for the characters around it, for example
    // 9 + 3 = 12 for </materials>; only the first opening tag and the first closing tag are used.
    int to = file.indexOf("</" + element + ">") + element.length() + 3;
    // Removing one tab after each newline shifts the nested lines left by one level.
    return file.substring(from, to).replaceAll("\n\t", "\n");
  }

  /**
   * Both parts must match the file character for character, which also pins attribute order and
   * the way numbers are written.
   */
  static void assertPartsAsInFile(String file, MasterModel master) {
    assertEquals(fragment(file, "materials"), XMLOutputStream.toXMLString(master.getMaterials(), false));
    assertEquals(fragment(file, "images"), XMLOutputStream.toXMLString(master.getImages(), false));
  }

  @Test
  public void projectMaterialsAndImagesAreReadAndSavedBackEqual() throws Exception {
    String file = text(getClass().getResourceAsStream(PROJECT));
    MasterModel master = open(getClass().getResourceAsStream(PROJECT));
    assertPartsAsInFile(file, master);

    MaterialsModel materials = master.getMaterials();
    MaterialModel paint = materials.getMaterial("paint");
    MaterialModel blue = paint.getAlternateMaterial("paint-blue");
    // An alternate knows both its parent material and the materials list, yet it is not found
    // among the top-level materials.
    assertTrue(blue.isAlternate());
    assertSame(paint, blue.getParentMaterial());
    assertSame(materials, blue.getMaterialsParent());
    assertNull(materials.getMaterial("paint-blue"));
    // paint's swap element names its alternate paint-blue, which the runtime test below finds
    // shown.
    assertEquals("paint-blue", paint.getSwapMaterial().getSwap());
    assertFalse(materials.getMaterial("wood").getWrapV());

    ImagesModel images = master.getImages();
    // The upper-case lookup here and the lower-case wood.png below both find an image entry.
    WebModel web = images.getImage("WOOD.PNG").getWebModel();
    assertEquals("wavelet", web.getCompressionType());
    assertEquals(0.5f, web.getScale(), 0);
    assertEquals(85f, web.getWaveletCompressionModel().getQuality(), 0);
    // The channel count is kept as the string 1.5, not as a number.
    assertEquals("1.5", web.getWaveletCompressionModel().getNChannels());
    assertEquals(1, web.getWaveletCompressionModel().getROIsModel().getROIs().size());
    assertEquals("411", web.getJPEGCompressionModel().getSubsampling());
    assertEquals(JWL2CompressionModel.WAVELET_NOISE_ADD,
        images.getImage("sky.jpg").getWebModel().getJWL2CompressionModel().getWaveletNoise());
    assertEquals("true", images.getImage("sky.jpg").getHasAlpha());
    assertTrue(images.getImage("sky.jpg").isInComposite());
    assertFalse(images.getImage("wood.png").isInComposite());
    assertEquals(85f, images.getDefaultQualityWavelet(), 0);

    ByteArrayOutputStream saved = new ByteArrayOutputStream();
    XMLOutputStream x = new XMLOutputStream(saved);
    // The whole project is written, and the stream is closed before its bytes are read; the bytes
    // are then parsed again and compared with the file once more.
    master.serialize(x);
    x.close();
    assertPartsAsInFile(file, open(new ByteArrayInputStream(saved.toByteArray())));
  }

  @Test
  public void materialSavedToLibraryIsLoadedIntoAnotherProject() throws Exception {
    MaterialModel wood = open(getClass().getResourceAsStream(PROJECT)).getMaterials().getMaterial("wood");
    File lib = tmp.newFile("Wood.mat_xml");
    // Library mode is on only for this write and is switched off right after; the file then holds
    // no image reference and no id attribute.
    wood.setLibraryMode(true);
    XMLOutputStream x = new XMLOutputStream(new FileOutputStream(lib));
    x.serialize(wood);
    x.close();
    wood.setLibraryMode(false);
    String saved = text(new FileInputStream(lib));
    assertEquals(-1, saved.indexOf("wood.png"));
    assertEquals(-1, saved.indexOf(" id="));

    MasterModel other = new MasterModel(new MasterDataSource());
    // A fresh material with a generated id serves as the target, and that id must survive the
    // load.
    final MaterialModel target = other.getMaterials().addMaterial(null, null, "000000");
    String id = target.getID();
    XMLInputStream in = new XMLInputStream(new FileInputStream(lib));
    // The no-op parent drops the child, so the result is taken from read(). The factory fills the
    // existing target through init instead of creating a material, so the library values land in
    // it.
    in.register(new XMLParent() {
      public void newChild(Object child) {
      }
    }, new XMLFactory() {
      public String getElementName() {
        return "material";
      }
      public Object newInstance(XMLInputStream xstream, XMLAttributes attrs, Object parent) {
        target.init(xstream, attrs);
        return target;
      }
    });
    assertSame(target, in.read());
    assertEquals(id, target.getID());
    assertEquals("Wood", target.getDesc());
    assertNull(target.getImage());
    assertEquals(0.4f, target.getAmbient(), 0);
    assertEquals(0.5f, target.getGlossiness(), 0);
    assertFalse(target.getWrapV());
    // The runtime shows the loaded ambient as well, so loading through init also reaches it.
    assertEquals(0.4f, target.getRuntime().ambient, 0);
  }

  @Test
  public void materialWithAlternatesFromLibraryReplacesTheMaterial() throws Exception {
    MaterialModel paint = open(getClass().getResourceAsStream(PROJECT)).getMaterials().getMaterial("paint");
    File lib = tmp.newFile("Paint.mats_xml");
    paint.setLibraryMode(true);
    XMLOutputStream x = new XMLOutputStream(new FileOutputStream(lib));
    x.serialize(paint);
    x.close();
    paint.setLibraryMode(false);
    // The library file leaves out the swap, even though paint is saved with its alternates.
    assertEquals(-1, text(new FileInputStream(lib)).indexOf("swap-material"));

    MasterModel other = open(getClass().getResourceAsStream(PROJECT));
    MaterialsModel materials = other.getMaterials();
    XMLInputStream in = new XMLInputStream(new FileInputStream(lib));
    in.register(new XMLParent() {
      public void newChild(Object child) {
      }
    }, MaterialModel.getFactory());
    MaterialModel loaded = (MaterialModel) in.read();
    // The loaded material takes wood's place under the same id after the old one is removed, which
    // leaves three top-level materials.
    loaded.setID("wood");
    materials.removeMaterial("wood");
    materials.addMaterial(loaded);

    assertSame(loaded, materials.getMaterial("wood"));
    assertEquals(3, materials.getMaterial().size());
    MaterialModel alt = (MaterialModel) loaded.getAlternateMaterials().elementAt(0);
    assertEquals("0033CC", alt.getColor());
    // The alternate gets an id other than paint-blue, which the project's own paint still uses.
    assertFalse("paint-blue".equals(alt.getID()));
    assertSame(materials, alt.getMaterialsParent());
    assertEquals(2, loaded.getRuntime().alternateMaterials.length);
  }

  @Test
  public void runtimeIsBuiltFromTheModel() throws Exception {
    MaterialsModel materials = open(getClass().getResourceAsStream(PROJECT)).getMaterials();
    MaterialRuntime wood = materials.getMaterial("wood").getRuntime();
    assertEquals("wood", wood.id);
    assertEquals("wood.png", wood.image);
    assertEquals(1, wood.numTextures);
    assertEquals(1, wood.light);
    assertEquals(0.8f, wood.diffuse, 0);
    assertFalse(wood.wrapV);
    assertNull(wood.filter);

    MaterialModel paintModel = materials.getMaterial("paint");
    MaterialRuntime paint = paintModel.getRuntime();
    // The hex color CC2200 becomes the int 0xCC2200.
    assertEquals(0xCC2200, paint.color);
    assertEquals(2, paint.alternateMaterials.length);
    assertEquals("paint-blue", paint.getCurrentMaterial().id);
    // An edit sets the same runtime again, and the alternate it shows stays shown.
    paint.setSwapMaterialID("paint-wood");
    paintModel.setColor("00FF00");
    assertSame(paint, paintModel.getRuntime());
    assertEquals(0x00FF00, paint.color);
    assertEquals("paint-wood", paint.getCurrentMaterial().id);

    // glass has lighting off, composite mode 2, half alpha and no texture.
    MaterialRuntime glass = materials.getMaterial("glass").getRuntime();
    assertEquals(0, glass.light);
    assertEquals(2, glass.composite);
    assertEquals(0.5f, glass.alpha, 0);
    assertEquals(0, glass.numTextures);
    // The curve inverts red and takes green and blue 128 to 192.
    assertEquals(0xFF00C0C0, glass.filter.filter(0xFFFF8080));

    int[] lut = new int[256];
    // With control points (0,0), (64,255), (128,0) and (255,0), the table must pass through its
    // points, so lut[64] is 255 and lut[128] is 0, and the loop checks that every entry stays
    // within 0..255.
    CurveChannelModel.plotColorCurveLUT(new int[] { 0, 64, 128, 255 }, new int[] { 0, 255, 0, 0 }, lut);
    assertEquals(255, lut[64]);
    assertEquals(0, lut[128]);
    for (int i = 0; i < 256; i++) assertTrue(lut[i] >= 0 && lut[i] <= 255);
  }
}
