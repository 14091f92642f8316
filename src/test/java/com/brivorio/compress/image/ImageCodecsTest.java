/*
 * Most tests follow one path: photo() makes a deterministic image, an encoder turns it into data
 * blocks, decode() runs them through BlockDecoder and checks the size, and psnr() or
 * assertAlphaEquals() judges the result against the original. The JWL test instead rebuilds the
 * decoder's steps by hand, from the JPEG's low band and the detail block's three bands. The
 * remaining tests check palette reduction, the seed image round trip through CoeffDecoder, and the
 * quantiser table that WaveletQuantizer.main prints, captured from standard output.
 */
package com.brivorio.compress.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.brivorio.compress.shared.BitInputStream;
import com.brivorio.compress.shared.IntervalDecoder;
import com.sun.image.codec.jpeg.JPEGCodec;

import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Random;

import org.junit.Test;

/**
 * Each texture format written by its encoder and read back by the player's decoder for it.
 */
public class ImageCodecsTest {

  /**
   * Only the width is odd: 75 columns split into 38 and 37, while 50 rows split evenly into 25 and
   * 25.
   */
  static final int W = 75, H = 50;   // odd: bands of unequal sizes

  /** Shading, edges and a little noise; with alpha, a ramp and a hole. */
  static int[] photo(boolean alpha) {
    int[] pixels = new int[W * H];
    // A fixed seed keeps the noise, and so every PSNR threshold, the same from run to run.
    Random random = new Random(5);
    for (int y = 0; y < H; y++) {
      for (int x = 0; x < W; x++) {
        // A base of 128 with a wave of up to 60 either way, plus a step of 30 on the right half (x
        // > 37) for a hard edge.
        double v = 128 + 60 * Math.sin(x / 9.0) * Math.cos(y / 13.0) + (x > W / 2 ? 30 : 0);
        int r = clamp(v + 30 * Math.sin(y / 7.0) + random.nextGaussian() * 2);
        int g = clamp(v * 0.8 + 20 + random.nextGaussian() * 2);
        int b = clamp(255 - v + random.nextGaussian() * 2);
        int a = 255;
        // Alpha is 0 inside a circle of radius 8 around (20, 25) and elsewhere a ramp of 100 + 2x,
        // reaching 248 at x = 74.
        if (alpha) a = (x - 20) * (x - 20) + (y - 25) * (y - 25) < 64 ? 0 : clamp(100 + 2 * x);
        // Each channel lies in 0..255, so the shifts pack them without overlap; a << 24 may set
        // the sign bit, which the >>> reads elsewhere ignore.
        pixels[y * W + x] = a << 24 | r << 16 | g << 8 | b;
      }
    }
    return pixels;
  }

  static int clamp(double v) {
    return (int) Math.max(0, Math.min(255, v));
  }

  /** Over the colour channels, and alpha when asked. */
  static double psnr(int[] a, int[] b, boolean alpha) {
    double sum = 0;
    int n = 0;
    for (int i = 0; i < a.length; i++) {
      // Shifts 0, 8 and 16 cover blue, green and red, and 24 adds alpha; n counts every sample
      // compared, so the mean is over channels times pixels.
      for (int shift = 0; shift <= (alpha ? 24 : 16); shift += 8, n++) {
        int d = ((a[i] >>> shift) & 0xFF) - ((b[i] >>> shift) & 0xFF);
        sum += d * d;
      }
    }
    // PSNR = 10 log10(255² n / sum of squared errors); the 1e-9 floor turns identical images into
    // a very large finite value instead of a division by zero.
    return 10 * Math.log10(255.0 * 255 * n / Math.max(sum, 1e-9));
  }

  static void assertAlphaEquals(int[] a, int[] b) {
    for (int i = 0; i < a.length; i++)
      assertEquals("alpha at " + i, a[i] >>> 24, b[i] >>> 24);
  }

  static int[] decode(byte[][] blocks) {
    // One helper decodes every format's blocks; a null pixel array or a wrong size fails the test
    // here rather than later inside psnr().
    BlockDecoder decoded = new BlockDecoder(blocks);
    assertNotNull(decoded.getPixels());
    assertEquals(W, decoded.getWidth());
    assertEquals(H, decoded.getHeight());
    return decoded.getPixels();
  }

  @Test
  public void kwlPhotoComesBackWithinQuality() {
    int[] pixels = photo(false);
    WaveletEncoder encoder = new WaveletEncoder(pixels, W, H, false, false, null, false, false, false, false, "1", 0, 1, false);
    encoder.setYFactor(2);
    encoder.setCrCbFactor(1);
    encoder.encode();
    assertTrue(psnr(pixels, decode(encoder.getDataBlocks()), false) > 40);
  }

  @Test
  public void kwlAlphaComesBackAsPlaneOrLosslessBlock() {
    int[] pixels = photo(true);
    WaveletEncoder plane = new WaveletEncoder(pixels, W, H, true, false, null, false, false, false, false, "1", 0, 1, false);
    plane.setYFactor(2);
    plane.encode();
    // Alpha counts in the PSNR here because the plane need not come back exactly; 38 dB is
    // required over all four channels.
    assertTrue(psnr(pixels, decode(plane.getDataBlocks()), true) > 38);

    WaveletEncoder lossless = new WaveletEncoder(pixels, W, H, true, true, null, false, false, false, true, "1", 0, 1, false);
    // The lossless variant must return alpha bit for bit, while its colour only needs 28 dB.
    lossless.setAlphaPalette(256);
    lossless.encode();
    int[] decoded = decode(lossless.getDataBlocks());
    assertAlphaEquals(pixels, decoded);
    assertTrue(psnr(pixels, decoded, false) > 28);
  }

  /** One channel: the colour is the image's average chroma. */
  @Test
  public void kwlOneChannelKeepsATintedGreyImage() {
    int[] pixels = photo(false);
    for (int i = 0; i < pixels.length; i++) {
      int g = (pixels[i] >> 8) & 0xFF;
      // Red is green plus 20, capped at 255, and blue equals green, so every pixel is a grey with
      // the same tint.
      pixels[i] = 0xFF000000 | Math.min(255, g + 20) << 16 | g << 8 | g;
    }
    WaveletEncoder encoder = new WaveletEncoder(pixels, W, H, false, false, null, false, false, true, false, "1", 0, 1, false);
    encoder.setYFactor(2);
    encoder.encode();
    assertTrue(psnr(pixels, decode(encoder.getDataBlocks()), false) > 38);
  }

  @Test
  public void kwlMeetsItsBitRateAndQualityTargets() {
    int[] pixels = photo(false);
    WaveletEncoder encoder = new WaveletEncoder(pixels, W, H, false, false, null, false, false, false, false, "1", 0, 1, true);
    // encode(1.5f, true) aims at a bit rate that getBPP must not exceed; encode(90f) then reuses
    // the encoder and must reach a QualityMeter score of at least 90.
    encoder.encode(1.5f, true);
    assertTrue(encoder.getBPP() <= 1.5f);
    encoder.encode(90f);
    assertTrue(new QualityMeter(pixels, W, H).getQuality(decode(encoder.getDataBlocks())) >= 90);
  }

  @Test
  public void jw2PhotoComesBackWholeOrInStrips() {
    int[] pixels = photo(false);
    // strip takes 0 and 32: the whole image, then 32-row strips, which for 50 rows are 32 and 18
    // rows high.
    for (int strip = 0; strip <= 32; strip += 32) {
      Jwl2Encoder encoder = new Jwl2Encoder(pixels, W, H, 3, 95, 1, false, "1", 0, 1);
      encoder.setStripHeight(strip);
      encoder.encode(2);
      assertTrue(psnr(pixels, decode(encoder.getDataBlocks()), false) > 38);
    }
  }

  @Test
  public void jw2AlphaComesBackExactlyLosslessOrAsGrid() {
    int[] pixels = photo(true);
    // grid 0 and 1 run the same image without and with alpha grid encoding; alpha must be exact
    // either way.
    for (int grid = 0; grid < 2; grid++) {
      Jwl2Encoder encoder = new Jwl2Encoder(pixels, W, H, 1.5f, 95, 1, true, "1", 0, 1);
      encoder.setAlphaGridEncoding(grid == 1);
      encoder.setStripHeight(32);
      encoder.encode(2);
      int[] decoded = decode(encoder.getDataBlocks());
      assertAlphaEquals(pixels, decoded);
      assertTrue(psnr(pixels, decoded, false) > 30);
    }
  }

  @Test
  public void jw2FitsAFileSize() {
    Jwl2Encoder encoder = new Jwl2Encoder(photo(false), W, H, 1.5f, 90, 0.2f, false, "1", 0, 1);
    encoder.encode(1500, false);
    // Sizes are summed over all data blocks, so the 1500-byte budget covers the whole output.
    int size = 0;
    for (int i = 0; i < encoder.getDataBlocks().length; i++)
      size += encoder.getDataBlocks()[i].length;
    assertTrue(size <= 1500);
  }

  /**
   * ImageDecoderJWL needs the player's applet class, so its steps are taken here: the JPEG's luma
   * samples as the low band, the detail block's three bands, the inverse wavelet.
   */
  @Test
  public void jwlLumaComesBackThroughTheDecodersSteps() throws Exception {
    int[] pixels = photo(false);
    JwlEncoder encoder = new JwlEncoder(pixels, W, H, 95, 2, false);
    assertTrue(encoder.encode());
    byte[][] blocks = encoder.getDataBlocks();
    assertEquals(2, blocks.length);
    // Half size rounded up: (75 + 1) / 2 = 38 columns and (50 + 1) / 2 = 25 rows for the low band.
    int w0 = (W + 1) / 2, h0 = (H + 1) / 2;
    Raster base = JPEGCodec.createJPEGDecoder(new ByteArrayInputStream(blocks[0])).decodeAsRaster();
    assertEquals(w0, base.getWidth());
    int[] luma = new int[W * H];
    int[] row = new int[w0];
    for (int y = 0; y < h0; y++) {
      // Band 0 of the JPEG raster is taken as luma and copied into the top-left corner of a buffer
      // whose rows are W wide.
      base.getSamples(0, y, w0, 1, 0, row);
      System.arraycopy(row, 0, luma, y * W, w0);
    }
    BitInputStream in = new BitInputStream(blocks[1]);
    // The header is read field by field, marker, skipped byte, 16-bit width and height, a zero
    // byte and two skipped 32-bit fields, so the bit position lines up for IntervalDecoder.
    assertEquals(0xDA, in.readBits(8));
    in.readBits(8);
    assertEquals(W, in.readBits(16));
    assertEquals(H, in.readBits(16));
    assertEquals(0, in.readBits(8));
    in.readBits(32);
    in.readBits(32);
    IntervalDecoder header = new IntervalDecoder(in);
    header.readHeader();
    // The three detail bands: top-right (from x = 38, 37 wide, 25 high), bottom-left (38 wide, 25
    // high) and bottom-right; all share the header and the row stride W.
    new TileDecoder(luma, w0, 0, W - w0, h0, W, header, null, 0, 0).decode();
    new TileDecoder(luma, 0, h0, w0, H - h0, W, header, null, 0, 0).decode();
    new TileDecoder(luma, w0, h0, W - w0, H - h0, W, header, null, 0, 0).decode();
    // Inverts one wavelet level in place over the whole 75x50 buffer, turning the four bands back
    // into pixels.
    WaveletTransform.reconstruct(luma, 0, 0, W, H, W);
    int[] expected = new int[W * H];
    for (int i = 0; i < pixels.length; i++) {
      int p = pixels[i];
      // Expected luma uses the Rec. 601 weights 0.299, 0.587 and 0.114, rounded to an integer.
      int y = Math.round(0.299f * ((p >> 16) & 0xFF) + 0.587f * ((p >> 8) & 0xFF) + 0.114f * (p & 0xFF));
      expected[i] = y;
      // Reconstructed values may fall outside 0..255, so they are clamped before the comparison.
      luma[i] = Math.max(0, Math.min(255, luma[i]));
    }
    assertTrue(psnr(expected, luma, false) > 38);
  }

  @Test
  public void paletteIsReducedToTheColoursAsked() {
    int[] pixels = photo(false);
    // A copy is passed so that pixels stays the original for the final PSNR.
    PaletteReducer reducer = new PaletteReducer(pixels.clone(), W, H);
    assertTrue(reducer.getNColors() > 1000);
    reducer.convert(12);
    int colours = reducer.getNColors();
    // convert(12) may end with fewer colours than asked; anything from 7 to 12 passes.
    assertTrue(colours <= 12 && colours > 6);
    assertTrue(psnr(pixels, reducer.getPixels(), false) > 20);
  }

  /** The seed image of a .kwl stream: two interval sections as CoeffDecoder reads them. */
  @Test
  public void seedImageIsReadBackByCoeffDecoder() throws Exception {
    int w = 9, h = 7, stride = 12;
    // Rows are 12 floats wide but only the first 9 hold the image; the 3 extra columns per row are
    // never compared.
    float[][] planes = new float[4][stride * h];
    Random random = new Random(9);
    for (int c = 0; c < 4; c++)
      for (int i = 0; i < planes[c].length; i++)
        planes[c][i] = (float) (random.nextGaussian() * 40 + (c == 0 ? 128 : 0));
    byte[] bytes = new SeedImageEncoder(3, planes[0], planes[1], planes[2], planes[3], w, h, stride).encodeSeedImage();
    float[][] decoded = new float[4][stride * h];
    new CoeffDecoder(decoded[0], decoded[1], decoded[2], decoded[3], w, h, stride).decode(new BitInputStream(bytes));
    for (int c = 0; c < 4; c++)
      for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++)
          assertEquals(Math.round(planes[c][y * stride + x]), decoded[c][y * stride + x], 0);
  }

  /** The quantiser's table: each value, its step (max 10, 5 steps) and back within half a step. */
  @Test
  public void waveletQuantizerTableRoundsToTheNearestStep() {
    ByteArrayOutputStream table = new ByteArrayOutputStream();
    PrintStream console = System.out;
    // Standard output is swapped for a buffer and restored in finally, so a throwing main still
    // leaves System.out in place for later tests.
    System.setOut(new PrintStream(table));
    try {
      WaveletQuantizer.main(new String[0]);
    } finally {
      System.setOut(console);
    }
    String[] lines = table.toString().split("\n");
    // Steps are 2 wide (10 over 5 steps), so the reconstruction must be twice the step index and
    // lie within 1, half a step, of the value; the extra 0.0001 allows for float rounding.
    for (int i = 0; i < 101; i++) {
      String[] v = lines[i].trim().split(" ");
      float value = Float.parseFloat(v[0]);
      assertEquals(2 * Integer.parseInt(v[1]), Float.parseFloat(v[2]), 1e-4);
      assertEquals(value, Float.parseFloat(v[2]), 1.0001);
    }
  }
}
