/*
 * Encodes synthetic images with LosslessEncoder and decodes them both with LosslessDecoder and
 * through BlockDecoder, requiring exact pixels. The tests cover the four channel layouts, tile
 * references for a repeating pattern, a palette cap, and a size limit under which encode returns
 * null.
 */
package com.brivorio.compress.lossless;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brivorio.compress.image.BlockDecoder;
import com.brivorio.compress.image.PaletteCounter;

import java.util.Random;

import org.junit.Test;

/**
 * .kif textures: written by LosslessEncoder, read by the player through WaveletImageDecoder
 * (LosslessDecoder).
 */
public class LosslessEncoderTest {

  static final int W = 61, H = 40;

  static int[] image(boolean alpha, boolean grey) {
    int[] pixels = new int[W * H];
    Random random = new Random(7);
    for (int i = 0; i < pixels.length; i++) {
      int x = i % W, y = i / W;
      // Red gets random low bits so it is no plain ramp; all three channels wrap at 0xFF.
      int r = (x * 4 + random.nextInt(8)) & 0xFF, g = (y * 6) & 0xFF, b = (x * y) & 0xFF;
      if (grey) r = b = g;
      int a = alpha ? (x < 10 ? 0 : 255 - y) : 255;
      pixels[i] = a << 24 | r << 16 | g << 8 | b;
    }
    return pixels;
  }

  @Test
  public void everyChannelLayoutComesBackExactly() throws Exception {
    // layout % 2 picks alpha and layout >= 2 picks grey: colour 3, colour with alpha 4, grey 1,
    // grey with alpha 2.
    int[] channels = {3, 4, 1, 2};
    for (int layout = 0; layout < 4; layout++) {
      int[] pixels = image(layout % 2 == 1, layout >= 2);
      byte[] kif = new LosslessEncoder(pixels, W, H, 0, true, null, 0, null, Integer.MAX_VALUE).encode();
      LosslessDecoder decoder = new LosslessDecoder(kif, true, false);
      decoder.decode();
      assertEquals(channels[layout], decoder.getNChannels());
      assertArrayEquals(pixels, decoder.getPixels());
      assertArrayEquals(pixels, new BlockDecoder(new byte[][] {kif}).getPixels());
    }
  }

  /** Repeated tiles are sent as references to recent blocks, in every split ratio. */
  @Test
  public void repeatedTilesBecomeReferences() {
    int[] pixels = new int[W * H];
    for (int i = 0; i < pixels.length; i++)
      pixels[i] = 0xFF000000 | ((i % W) / 5 + (i / W) / 5) % 3 * 0x404040;
    LosslessEncoder encoder = new LosslessEncoder(pixels, W, H, 0, false, null, 0, null, Integer.MAX_VALUE);
    for (int ratio = 1; ratio <= 2; ratio++) {
      byte[] kif = encoder.encode(16, ratio, 1);
      assertArrayEquals(pixels, new BlockDecoder(new byte[][] {kif}).getPixels());
      // W * H / 4 is 610 bytes, fewer than one byte per four pixels.
      assertTrue(kif.length < W * H / 4);
    }
  }

  @Test
  public void paletteAndSizeLimitApply() {
    int[] pixels = image(false, false);
    LosslessEncoder encoder = new LosslessEncoder(pixels, W, H, 8, false, null, 0, null, Integer.MAX_VALUE);
    int[] decoded = new BlockDecoder(new byte[][] {encoder.encode()}).getPixels();
    assertTrue(new PaletteCounter(decoded, decoded.length).getPaletteSize() <= 8);
    // The palette size the encoder reports must equal the number of distinct colours decoded.
    assertEquals(encoder.getPaletteSize(), new PaletteCounter(decoded, decoded.length).getPaletteSize());
    // 100 bytes is too small for this image, so encode returns null.
    assertNull(new LosslessEncoder(pixels, W, H, 0, false, null, 0, null, 100).encode());
  }
}
