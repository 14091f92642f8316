package com.brivorio.compress.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivorio.meson.MesonByteBuffer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Test;

/**
 * A few frames through VideoEncoder and back through the decoders, on each entropy path the
 * encoder offers.
 */
public class VideoCodecTest {

  static final int W = 96, H = 72, FRAMES = 5;
  static final double MIN_PSNR = 32;   // dB, at quality 80

  /** Shading with a square that moves right faster than the motion search reaches. */
  static int[] frame(int n) {
    int[] pixels = new int[W * H];
    for (int y = 0; y < H; y++) {
      for (int x = 0; x < W; x++) {
        int r = 60 + x, g = 80 + y, b = 200 - x / 2 - y / 2;
        if (x >= 10 + 7 * n && x < 34 + 7 * n && y >= 20 && y < 44) {
          r = 200; g = 120 + x - 7 * n; b = 90;
        }
        pixels[y * W + x] = 0xFF000000 | r << 16 | g << 8 | b;
      }
    }
    return pixels;
  }

  static byte[] encode(int compression, float quality) throws Exception {
    VideoEncoder.setSilent(true);
    VideoEncoder encoder = new VideoEncoder(quality, quality, 0x0411, compression, false);
    for (int n = 0; n < FRAMES; n++) {
      encoder.addImage(frame(n), W, H);
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    encoder.encode(new DataOutputStream(bytes));
    return bytes.toByteArray();
  }

  static void assertFramesClose(ImageSequenceDecoder decoder) throws IOException {
    assertEquals(FRAMES, decoder.getFrameCount());
    int[] pix = new int[W * H];
    for (int n = 0; n < FRAMES; n++) {
      decoder.getNextFrame(pix);
      double psnr = VideoEncoder.getPSNR_RGB(frame(n), pix);
      assertTrue("frame " + n + ": " + psnr + " dB", psnr > MIN_PSNR);
    }
  }

  @After
  public void defaults() {
    MacroBlockEncoder.USE_ARITH_SCHRO = false;
    FrameEncoder2.USE_VARBIT_ENCODING = true;
  }

  /** VideoEncoder.main's JPEG frames; P-frames code their block modes with ArithmeticCoder. */
  @Test
  public void jpegFramesDecodeCloseToTheInput() throws Exception {
    byte[] kvc = encode(ImageSequenceDecoder.JPEG_COMPRESSION, 80);
    assertFramesClose(new ImageSequenceDecoder(null, new ByteArrayInputStream(kvc)));
  }

  @Test
  public void waveletFramesOnThePlainBitPath() throws Exception {
    byte[] kvc = encode(ImageSequenceDecoder.WAVELET_COMPRESSION, 80);
    assertFramesClose(new ImageSequenceDecoder(null, new ByteArrayInputStream(kvc)));
  }

  /** The header's flag reaches the wavelet decoder through the player's KVCJarReader. */
  @Test
  public void waveletFramesOnTheArithmeticBitPath() throws Exception {
    MacroBlockEncoder.USE_ARITH_SCHRO = true;
    byte[] kvc = encode(ImageSequenceDecoder.WAVELET_COMPRESSION, 80);
    KVCJarReader reader = new KVCJarReader(null, null, MesonByteBuffer.wrap(kvc), false, false);
    reader.initialize();
    assertEquals(FRAMES, reader.getFrameCount());
    int[] pix = new int[W * H];
    for (int n = 0; n < FRAMES; n++) {
      assertTrue(reader.getVideoFrame(n, pix));
      double psnr = VideoEncoder.getPSNR_RGB(frame(n), pix);
      assertTrue("frame " + n + ": " + psnr + " dB", psnr > MIN_PSNR);
    }
  }

  @Test
  public void waveletFramesOnTheRangeCoderPath() throws Exception {
    FrameEncoder2.USE_VARBIT_ENCODING = false;
    byte[] kvc = encode(ImageSequenceDecoder.WAVELET_COMPRESSION, 80);
    assertFramesClose(new ImageSequenceDecoder(null, new ByteArrayInputStream(kvc)));
  }
}
