/*
 * Checks the JPEG part of the JW2 texture path: ImageEncoder's output is fed, after a hand-built
 * JW2 header block, to JW2ImageDecoder, and Sink records the size, hints, pixels and final status
 * the decoder passes on. samplingFactors walks the JPEG markers to check the subsampling each
 * ImageEncoder code yields, and a last test cuts the JPEG block short to see that the decoder
 * reports an error and stays in it.
 */
package com.brivorio.compress.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivorio.image.ImageEncoder;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

/**
 * A JPEG written by ImageEncoder is the colour block of a JW2 texture; the player's decoder shows
 * it before the wavelet levels arrive.
 */
public class JpegPathTest {

  static final int W = 64, H = 48;

  static BufferedImage gradient() {
    BufferedImage image = new BufferedImage(W, H, BufferedImage.TYPE_INT_ARGB);
    for (int y = 0; y < H; y++)
      for (int x = 0; x < W; x++)
        image.setRGB(x, y, 0xFF000000 | (x * 4) << 16 | (y * 5) << 8 | (128 + x - y));
    return image;
  }

  /** Collects what the decoder hands to the texture. */
  static class Sink implements ImageConsumer {
    /**
     * Sized for the full image; setPixels indexes rows by W, so only frames W wide fit.
     */
    int[] pixels = new int[W * H];
    Vector hints = new Vector();
    int width, height, status = -1;
    public void setDimensions(int w, int h) { width = w; height = h; }
    public void setProperties(Hashtable props) {}
    public void setColorModel(ColorModel model) {}
    public void setHints(int flags) { hints.addElement(new Integer(flags)); }
    public void setPixels(int x, int y, int w, int h, ColorModel model, byte[] pix, int off, int scan) {}
    public void setPixels(int x, int y, int w, int h, ColorModel model, int[] pix, int off, int scan) {
      for (int j = 0; j < h; j++)
        for (int i = 0; i < w; i++)
          pixels[(y + j) * W + x + i] = model.getRGB(pix[off + j * scan + i]);
    }
    public void imageComplete(int s) { status = s; }
  }

  /** The JW2 header block: 0xDA, version 2, length, size, 4:2:0 chroma, no alpha, ROI or aux planes. */
  static byte[] jw2Header() {
    // The declared size, 128 x 96, is twice the JPEG's, matching the image width the decoder
    // reports.
    return new byte[] {(byte) 0xDA, 2, 0, 0, 0, 0, (byte) (2 * W), 0, (byte) (2 * H),
        1, 16, 0, 0, 0, 0, 0, 100, 100, 0, 0, 0, 0, 0, 0};
  }

  @Test
  public void jw2DecoderShowsTheJpegWithinJpegError() throws Exception {
    BufferedImage original = gradient();
    byte[] jpeg = ImageEncoder.encode(original, 90, 1041, 1.0f);

    Sink sink = new Sink();
    JW2ImageDecoder decoder = new JW2ImageDecoder(sink, true);
    decoder.decode(jw2Header());
    decoder.decode(jpeg);

    assertEquals(2 * W, decoder.getImageWidth());
    assertEquals(W, sink.width);
    assertEquals(H, sink.height);
    // The first and last hints bracket the JPEG decoding.
    assertEquals(new Integer(JW2ImageDecoder.JPEG_DECODING_STARTED), sink.hints.firstElement());
    assertEquals(new Integer(JW2ImageDecoder.JPEG_DECODING_ENDED), sink.hints.lastElement());
    // SINGLEFRAMEDONE rather than STATICIMAGEDONE: the image still waits for its wavelet levels.
    assertEquals(ImageConsumer.SINGLEFRAMEDONE, sink.status);
    long sum = 0;
    for (int i = 0; i < W * H; i++) {
      int a = original.getRGB(i % W, i / W), b = sink.pixels[i];
      assertEquals(0xFF, b >>> 24);
      for (int shift = 0; shift < 24; shift += 8) {
        int d = Math.abs((a >> shift & 0xFF) - (b >> shift & 0xFF));
        assertTrue("pixel " + i + " off by " + d, d <= 8);
        sum += d;
      }
    }
    // Besides the limit of 8 per channel, the mean error over all channels must stay under 2.
    assertTrue("mean error " + sum / (3.0 * W * H), sum < 2 * 3 * W * H);
  }

  /** Luma and chroma sampling factors of the JPEG frame header, e.g. 0x22 and 0x11 for 4:2:0. */
  static int[] samplingFactors(byte[] jpeg) {
    // Starts after the two-byte SOI marker; each segment is skipped by its big-endian length,
    // which counts its own two length bytes but not the marker.
    int i = 2;
    while ((jpeg[i + 1] & 0xFF) != 0xC0)
      i += 2 + ((jpeg[i + 2] & 0xFF) << 8 | jpeg[i + 3] & 0xFF);
    // In the SOF0 segment the first component's sampling byte sits 11 bytes past the marker and
    // the next two 3 and 6 bytes further on: high nibble horizontal, low nibble vertical.
    return new int[] {jpeg[i + 11] & 0xFF, jpeg[i + 14] & 0xFF, jpeg[i + 17] & 0xFF};
  }

  @Test
  public void samplingCodeSetsTheChromaSubsampling() {
    BufferedImage image = gradient();
    // Code 1041 must give 0x22, 0x11, 0x11, luma at twice the chroma resolution both ways; code
    // 1092 must give 0x11 for all three.
    int[] f411 = samplingFactors(ImageEncoder.encode(image, 70, 1041, 1.0f));
    int[] f444 = samplingFactors(ImageEncoder.encode(image, 70, 1092, 1.0f));
    assertEquals(0x22, f411[0]);
    assertEquals(0x11, f411[1]);
    assertEquals(0x11, f411[2]);
    for (int c = 0; c < 3; c++)
      assertEquals(0x11, f444[c]);
  }

  /**
   * The timeout turns a decoder that blocks on the cut JPEG into a failure instead of a hang.
   */
  @Test(timeout = 20000)
  public void jw2DecoderReportsACutJpegAndTakesNoMoreBlocks() throws Exception {
    int[] pixels = gradient().getRGB(0, 0, W, H, null, 0, W);
    Jwl2Encoder encoder = new Jwl2Encoder(pixels, W, H, 3, 95, 1, false, "1", 0, 1);
    encoder.encode(2);
    byte[][] blocks = encoder.getDataBlocks();
    Sink sink = new Sink();
    JW2ImageDecoder decoder = new JW2ImageDecoder(sink, true);
    decoder.decode(blocks[0]);
    // Keeping a third of the JPEG makes it end mid-stream.
    decoder.decode(java.util.Arrays.copyOf(blocks[1], blocks[1].length / 3));   // the JPEG

    assertEquals(ImageConsumer.IMAGEERROR, sink.status);
    // A further block after the error must leave the status at IMAGEERROR.
    decoder.decode(blocks[2]);
    assertEquals(ImageConsumer.IMAGEERROR, sink.status);
  }
}
