/*
 * Exports a project loaded from a test resource, with a generated 64×64 PNG texture, to U3D and to
 * a PDF. It then walks the U3D bytes as little-endian blocks to check the header, nodes,
 * modifiers, meshes, textures and motions, and checks that the PDF's 3D annotation embeds exactly
 * those bytes. blocks() flattens the file, nested modifier-chain blocks included, into Block
 * readers, and find() leaves a block's cursor just past its name so each assertion reads the
 * following fields in order. Decoder replays the arithmetic coding through U3DOutputBuffer's own
 * histogram helpers, so encoder and decoder share one frequency model. A last test checks that the
 * right-hand transform mirrors a rotation in z.
 */
package com.brivorio.formats.u3d.exporterlite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.brivorio.compress.MasterModelCompressorU3D;
import com.brivorio.formats.RightHandTransformer;
import com.brivorio.master.model.MasterDataSource;
import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.ObjectModel;
import com.brivorio.master.model.OrientationModel;
import com.brivorio.master.runtime.MatMath;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.junit.Test;

public class U3DExportTest {

  /** The test project (a textured box with a coloured side, a loft, a sequence) in a data source. */
  static MasterModel project(MasterDataSource ds) throws Exception {
    // Copies the XML resource byte by byte into the data source under MASTER_XML, the same key the
    // model is opened from below.
    InputStream in = U3DExportTest.class.getResourceAsStream("/u3d/project/master.xml");
    ByteArrayOutputStream xml = new ByteArrayOutputStream();
    for (int b; (b = in.read()) != -1; ) xml.write(b);
    ds.putBytes(MasterModel.MASTER_XML, xml.toByteArray());
    // The texture is a gradient: pixel (x, y) gets red 4x, green 4y and blue 40, so (63, 63) is
    // 252, 252, 40; every channel stays below 256, so no shift spills into its neighbour.
    BufferedImage wood = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) wood.setRGB(x, y, (x * 4 << 16) | (y * 4 << 8) | 40);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(wood, "png", png);
    // Stored as wood.png, the name the texture declaration and continuation blocks are looked up
    // by in the export test.
    ds.putBytes("wood.png", png.toByteArray());
    return MasterModel.openFromStream(ds, ds.getStream(MasterModel.MASTER_XML), "");
  }

  /** A block of a U3D file: its type and data, read as plain values (no-compression mode). */
  static class Block {
    int type;
    byte[] data;
    /**
     * Read cursor into data; every reader advances it, and find() resets it to 0 before reading
     * the name.
     */
    int at;
    Block(int type, byte[] data) { this.type = type; this.data = data; }
    int u8() { return data[at++] & 0xFF; }
    /**
     * Values are little-endian: u16 takes the low byte first and u32 the low half first, so bytes
     * 01 02 03 04 read as 0x04030201.
     */
    int u16() { return u8() | u8() << 8; }
    int u32() { return u16() | u16() << 16; }
    float f32() { return Float.intBitsToFloat(u32()); }
    /**
     * A string is a u16 byte count followed by that many bytes, decoded with the platform charset.
     */
    String string() { int n = u16(); String s = new String(data, at, n); at += n; return s; }
  }

  /** The blocks from offset to end; those of modifier chains are listed after their chain. */
  static Vector blocks(byte[] file, int offset, int end) {
    Vector blocks = new Vector();
    while (offset < end) {
      // A block header is three little-endian u32s: type, data size and metadata size; the data
      // starts 12 bytes in.
      Block b = new Block(u32(file, offset), new byte[u32(file, offset + 4)]);
      System.arraycopy(file, offset + 12, b.data, 0, b.data.length);
      blocks.addElement(b);
      // A modifier chain's data holds its own blocks: skip the name and two u32s, pad the cursor
      // to 4 bytes, read the count, then parse the rest up to the last 4 bytes; nested blocks
      // follow their chain in the flat list.
      if (b.type == U3DOutputBuffer.MODIFIER_CHAIN) {
        b.string();
        b.u32();
        b.u32();
        // Rounds up to a multiple of 4: 13 becomes 16, 16 stays 16.
        b.at = (b.at + 3) & ~3;
        int count = b.u32();
        Vector inner = blocks(b.data, b.at, b.data.length - 4);
        assertEquals(count, inner.size());
        blocks.addAll(inner);
      }
      // Data and metadata are each padded to 4 bytes, so 5 bytes of data and no metadata move the
      // offset by 12 + 8 + 0 = 20.
      offset += 12 + ((b.data.length + 3) & ~3) + ((u32(file, offset + 8) + 3) & ~3);
    }
    return blocks;
  }

  /**
   * Reads four bytes at 'at' as a little-endian int, like Block.u32 but without a cursor.
   */
  static int u32(byte[] b, int at) {
    return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16 | (b[at + 3] & 0xFF) << 24;
  }

  /**
   * Returns the first block of the type whose name matches, with its cursor just past the name, or
   * null if none matches.
   */
  static Block find(Vector blocks, int type, String name) {
    for (int i = 0; i < blocks.size(); i++) {
      Block b = (Block)blocks.elementAt(i);
      if (b.type == type) {
        b.at = 0;
        if (b.string().equals(name)) return b;
      }
    }
    return null;
  }

  @Test
  public void exportsProjectAsU3DInPdf() throws Exception {
    MasterDataSource ds = new MasterDataSource();
    MasterModel model = project(ds);
    MasterModelCompressorU3D compressor = new MasterModelCompressorU3D(model, ds);
    // the project's scripts, as File › exportU3D hands them on
    compressor.setCustomScripts(model.getSceneRuntime().getInitScript(), model.getSceneRuntime().getScripts());
    assertNotNull(compressor.compress());
    String js = new String(compressor.getJavaScript(), "UTF-8");
    // The generated JavaScript must carry the sequence's keys: t 0 at waypoint start and t 2
    // reaching p 1.
    assertTrue(js, js.indexOf("{t:0.0, sequence:\"move\", waypoint:\"start\"}, {t:2.0, sequence:\"move\", p:1.0}") >= 0);
    byte[] u3d = compressor.getU3D();

    // Every block, nested ones included, must have a type from the ECMA-363 list.
    Vector blocks = blocks(u3d, 0, u3d.length);
    for (int i = 0; i < blocks.size(); i++) {
      int type = ((Block)blocks.elementAt(i)).type;
      boolean known = false;
      for (int k = 0; k < ECMA_363.length; k++) known |= ECMA_363[k] == type;
      assertTrue(Integer.toHexString(type), known);
    }
    // Header data: a skipped u32, the value 4, a byte offset, the total file size, another skipped
    // u32 and 106; the block starting at that offset must be a base mesh.
    Block header = (Block)blocks.firstElement();
    assertEquals(U3DOutputBuffer.FILE_HEADER, header.type);
    header.u32();
    assertEquals(4, header.u32());
    int declarations = header.u32();
    assertEquals(u3d.length, header.u32());
    header.u32();
    assertEquals(106, header.u32());
    assertEquals(U3DOutputBuffer.CLOD_BASE_MESH, u32(u3d, declarations));

    Block box = find(blocks, U3DOutputBuffer.MODEL_NODE, "box");
    assertEquals(1, box.u32());
    assertEquals("", box.string());
    assertNotNull(find(blocks, U3DOutputBuffer.GROUP_NODE, "target"));
    // the moving box: an animation modifier in its node's chain playing the motion of its sequence
    Block animation = find(blocks, 0xFFFFFF43, "box");
    // Two u32s and a float are skipped before the count 1 and the motion name.
    animation.u32();
    animation.u32();
    animation.f32();
    assertEquals(1, animation.u32());
    assertEquals("move", animation.string());
    Block shading = find(blocks, U3DOutputBuffer.SHADING_MODIFIER, "box");
    shading.u32();
    shading.u32();
    assertEquals(2, shading.u32());

    // the box: 4 faces, 8 positions, 4 texture coordinates, the wood side textured
    Block mesh = find(blocks, U3DOutputBuffer.CLOD_MESH_DECLARATION, "box");
    // After the name and one skipped u32 come 1, the face count and the position count.
    mesh.u32();
    assertEquals(1, mesh.u32());
    assertEquals(4, mesh.u32());
    assertEquals(8, mesh.u32());
    Block base = find(blocks, U3DOutputBuffer.CLOD_BASE_MESH, "box");
    base.u32();
    // Six counts follow one skipped u32; the three zeros sit between the position count and the
    // texture coordinate count.
    int[] counts = {base.u32(), base.u32(), base.u32(), base.u32(), base.u32(), base.u32()};
    assertArrayEquals(new int[] {4, 8, 0, 0, 0, 4}, counts);
    // (-1, -1, -1) scaled up and mirrored in z
    assertTrue(base.f32() < 0 && base.f32() < 0 && base.f32() > 0);
    // Skips the other 7 positions (three floats, 12 bytes each) and the 4 sixteen-byte entries
    // counted last, landing on the first face.
    base.at += 7 * 12 + 4 * 16;
    // first face: shading 0 (wood), the corners turned over by the right-hand transform
    assertArrayEquals(new int[] {0, 0, 0, 2, 2, 1, 1}, new int[] {base.u32(), base.u32(), base.u32(),
      base.u32(), base.u32(), base.u32(), base.u32()});

    // the loft became a mesh of 2 x 4 x 6 faces
    Block tube = find(blocks, U3DOutputBuffer.CLOD_BASE_MESH, "tube");
    // The tube's face count is the first count after the skipped u32: 48 = 2 × 4 × 6.
    tube.u32();
    assertEquals(48, tube.u32());

    // Height and width are both 64, so their order goes unchecked; the u32 after the skipped
    // fields, read inside the assertion below, is the image's byte size.
    Block texture = find(blocks, U3DOutputBuffer.TEXTURE_DECLARATION, "wood.png");
    assertEquals(64, texture.u32());
    assertEquals(64, texture.u32());
    texture.u8();
    assertEquals(1, texture.u32());
    texture.u8();
    texture.u8();
    texture.u16();
    Block image = find(blocks, U3DOutputBuffer.TEXTURE_CONTINUATION, "wood.png");
    image.u32();
    // The image bytes run from the cursor to 4 bytes before the end of the continuation and must
    // count exactly the declared size.
    assertEquals(texture.u32(), image.data.length - image.at - 4);
    BufferedImage decoded = ImageIO.read(new java.io.ByteArrayInputStream(image.data, image.at, image.data.length - image.at - 4));
    assertEquals(64, decoded.getWidth());

    // The motion: 1, two skipped floats, the target object box, then 2.
    Block motion = find(blocks, 0xFFFFFF56, "move");
    assertEquals(1, motion.u32());
    motion.f32();
    motion.f32();
    assertEquals("box", motion.string());
    assertEquals(2, motion.u32());

    // Page 0's first annotation must be the 3D one; its 3DD stream must hold the U3D bytes
    // unchanged with an OnInstantiate entry, and the catalog must name a JavaScript U3D.
    PDDocument pdf = Loader.loadPDF(compressor.getPDF(null));
    PDAnnotation annotation = (PDAnnotation)pdf.getPage(0).getAnnotations().get(0);
    assertEquals("3D", annotation.getSubtype());
    COSStream stream = (COSStream)annotation.getCOSObject().getDictionaryObject(COSName.getPDFName("3DD"));
    assertEquals("U3D", stream.getNameAsString(COSName.SUBTYPE));
    InputStream data = stream.createInputStream();
    ByteArrayOutputStream embedded = new ByteArrayOutputStream();
    for (int b; (b = data.read()) != -1; ) embedded.write(b);
    assertArrayEquals(u3d, embedded.toByteArray());
    assertNotNull(stream.getDictionaryObject(COSName.getPDFName("OnInstantiate")));
    assertTrue(pdf.getDocumentCatalog().getNames().getJavaScript().getNames().containsKey("U3D"));
    pdf.close();
  }

  /** The block types of ECMA-363 */
  static final int[] ECMA_363 = { 0x00443355, 0xFFFFFF12, 0xFFFFFF14, 0xFFFFFF15, 0xFFFFFF16, 0xFFFFFF21, 0xFFFFFF22,
    0xFFFFFF23, 0xFFFFFF24, 0xFFFFFF31, 0xFFFFFF36, 0xFFFFFF37, 0xFFFFFF3B, 0xFFFFFF3C, 0xFFFFFF3E, 0xFFFFFF3F,
    0xFFFFFF41, 0xFFFFFF42, 0xFFFFFF43, 0xFFFFFF44, 0xFFFFFF45, 0xFFFFFF46, 0xFFFFFF51, 0xFFFFFF52, 0xFFFFFF53,
    0xFFFFFF54, 0xFFFFFF55, 0xFFFFFF56, 0xFFFFFF5C };

  /** Reads a block's data back through the format's arithmetic decoder. */
  static class Decoder {
    byte[] data;
    /**
     * Index of the next bit; bits are taken from each byte's lowest bit upward.
     */
    int bit;
    int low = 0, high = 0xFFFF, code;
    /**
     * Frequency tables per context, kept through U3DOutputBuffer's static helpers and updated
     * after each symbol as the encoder does, so both sides see the same counts.
     */
    Hashtable histograms = new Hashtable();
    Decoder(byte[] data) {
      this.data = data;
      // Primes code with the first 16 bits.
      for (int i = 0; i < 16; i++) code = (code << 1) | next();
    }
    int next() {
      int i = bit++;
      // Past the end of data the stream reads as zero bits.
      return (i >> 3) < data.length ? (data[i >> 3] >> (i & 7)) & 1 : 0;
    }
    int symbol(int context) {
      int total = U3DOutputBuffer.totalFrequency(histograms, context);
      long range = high + 1 - low;
      // Scales the code's place in [low, high] to a cumulative count; the long product keeps (code
      // − low + 1) × total from overflowing int.
      int cum = (int)(((code - low + 1) * (long)total - 1) / range);
      int s = 0;
      // Takes the first symbol with nonzero frequency whose share reaches past cum: with
      // frequencies 2, 0, 3 and cumulative counts 0, 2, 2, cum 3 passes symbol 0 (2 ≤ 3) and
      // symbol 1 (frequency 0) and stops at symbol 2 (5 > 3).
      while (U3DOutputBuffer.frequency(histograms, context, s) == 0
          || U3DOutputBuffer.cumulativeFrequency(histograms, context, s) + U3DOutputBuffer.frequency(histograms, context, s) <= cum) s++;
      int c = U3DOutputBuffer.cumulativeFrequency(histograms, context, s);
      int f = U3DOutputBuffer.frequency(histograms, context, s);
      // High is narrowed before low because both are computed from the old low.
      high = (int)(low - 1 + range * (c + f) / total);
      low = (int)(low + range * c / total);
      U3DOutputBuffer.addSymbol(histograms, context, s);
      // While the top bits of low and high agree they are settled: shift them out and take in one
      // more code bit.
      while ((high & 0x8000) == (low & 0x8000)) {
        high = ((high << 1) & 0xFFFF) | 1;
        low = (low << 1) & 0xFFFF;
        code = ((code << 1) & 0xFFFF) | next();
      }
      // Underflow: low in 01… and high in 10… straddle the middle, so a quarter (0x4000) is
      // subtracted and the interval doubled.
      while ((low & 0xC000) == 0x4000 && (high & 0xC000) == 0x8000) {
        low = (low - 0x4000) << 1;
        high = ((high - 0x4000) << 1) | 1;
        code = ((code - 0x4000) << 1) | next();
      }
      return s;
    }
    int u8() {
      // A byte is symbol − 1 in context 0 with its 8 bits reversed: 1 gives 128, 6 (00000110)
      // gives 96 (01100000).
      int v = symbol(0) - 1, r = 0;
      for (int i = 0; i < 8; i++) r = (r << 1) | ((v >> i) & 1);
      return r;
    }
    int u32() { return u8() | u8() << 8 | u8() << 16 | u8() << 24; }
    int compressed(int context) {
      // Symbol 0 is an escape: the value follows as a raw u32 and is then counted as symbol v + 1,
      // so a later 3 in that context decodes directly as symbol 4.
      int s = symbol(context);
      if (s > 0) return s - 1;
      int v = u32();
      U3DOutputBuffer.addSymbol(histograms, context, v + 1);
      return v;
    }
  }

  @Test
  public void compressedValuesDecode() {
    U3DOutputBuffer b = new U3DOutputBuffer(null);
    // With compression on, plain writeU32 values are also coded, and the decoder reads them as
    // four context-0 bytes.
    b.compressed = true;
    // Three interleaved streams with a fixed seed: 0–4 in context 1, 0–299 in context STATIC_FULL
    // + 300, and plain u32s from 100000 to 100008.
    int[] values = new int[3000];
    java.util.Random random = new java.util.Random(7);
    for (int i = 0; i < values.length; i++) {
      values[i] = i % 3 == 0 ? random.nextInt(5) : i % 3 == 1 ? random.nextInt(300) : 100000 + random.nextInt(9);
      if (i % 3 == 0) b.writeCompressedU32(1, values[i]);
      else if (i % 3 == 1) b.writeCompressedU32(U3DOutputBuffer.STATIC_FULL + 300, values[i]);
      else b.writeU32(values[i]);
    }
    b.endBlock(U3DOutputBuffer.CLOD_BASE_MESH);
    byte[] file = b.getData();
    // Decodes the second block in the same order and contexts as written, since each symbol
    // changes the shared histograms.
    byte[] data = ((Block)blocks(file, 0, file.length).elementAt(1)).data;
    Decoder d = new Decoder(data);
    for (int i = 0; i < values.length; i++) {
      int v = i % 3 == 0 ? d.compressed(1) : i % 3 == 1 ? d.compressed(U3DOutputBuffer.STATIC_FULL + 300) : d.u32();
      assertEquals("value " + i, values[i], v);
    }
  }

  /** Mirroring z turns theta and phi round: the rotation becomes S R S with S = diag(1, 1, -1). */
  @Test
  public void rightHandTransformMirrorsRotations() throws Exception {
    MasterModel model = project(new MasterDataSource());
    ObjectModel box = model.getObjects().getObject("box");
    box.setOrientation(new OrientationModel(30, 20, 10));
    // The rotation alone, from the same angles, before the transform.
    float[] before = MatMath.to4x3(false, 0, 0, 0, true, 30, 20, 10, false, 0, 0, 0);
    new RightHandTransformer(model).transform();
    OrientationModel o = box.getOrientation();
    float[] after = MatMath.to4x3(false, 0, 0, 0, true, o.getTheta(), o.getPhi(), o.getPsi(), false, 0, 0, 0);
    for (int row = 0; row < 3; row++) {
      for (int col = 0; col < 3; col++) {
        // S R S multiplies entry (row, col) by s_row × s_col, so only entries with exactly one
        // index 2 change sign: (0,2) and (2,0) flip, (2,2) keeps its sign; entries are read at row
        // × 4 + col.
        float sign = (row == 2) != (col == 2) ? -1 : 1;
        assertEquals(sign * before[row * 4 + col], after[row * 4 + col], 1e-5f);
      }
    }
  }
}
