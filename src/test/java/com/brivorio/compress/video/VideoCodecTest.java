/*
 * Encodes a few synthetic frames with VideoEncoder and reads them back through
 * ImageSequenceDecoder, KVCJarReader, FrameSequenceReader or JarDecompressor, requiring each
 * frame's RGB PSNR to exceed MIN_PSNR. Several tests set public static switches on
 * MacroBlockEncoder and FrameEncoder2 to choose the entropy coder or the strip count; these are
 * global state, so the @After method restores them after every test. The jar tests build .kvcjar
 * archives in a temporary folder and inspect the entries of the jar the tool writes.
 */
package com.brivorio.compress.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivorio.meson.MesonByteBuffer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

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
        // At x = 95, y = 71 blue is 200 - 47 - 35 = 118, so every channel stays within a byte.
        int r = 60 + x, g = 80 + y, b = 200 - x / 2 - y / 2;
        // The 24x24 square starts at x = 10 and moves 7 columns per frame; its green is measured
        // from the square's left edge (130 there), so its pattern moves with it.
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

  static void assertFrameClose(int n, int[] pix) {
    // frame() is deterministic, so a fresh copy of frame n serves as the reference.
    double psnr = VideoEncoder.getPSNR_RGB(frame(n), pix);
    assertTrue("frame " + n + ": " + psnr + " dB", psnr > MIN_PSNR);
  }

  static void assertFramesClose(ImageSequenceDecoder decoder) throws IOException {
    assertEquals(FRAMES, decoder.getFrameCount());
    int[] pix = new int[W * H];
    for (int n = 0; n < FRAMES; n++) {
      // Frames come out in order, so the nth call must match frame(n).
      decoder.getNextFrame(pix);
      assertFrameClose(n, pix);
    }
  }

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @After
  public void defaults() {
    // Runs even after a failed assertion, so a switch set in one test never reaches the next.
    MacroBlockEncoder.USE_ARITH_SCHRO = false;
    FrameEncoder2.USE_VARBIT_ENCODING = true;
    FrameEncoder2.STRIP_COUNT = 2;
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
    // The reader takes the bytes as a MesonByteBuffer; initialize() is called before any frame
    // count or frame is asked for.
    KVCJarReader reader = new KVCJarReader(null, null, MesonByteBuffer.wrap(kvc), false, false);
    reader.initialize();
    assertEquals(FRAMES, reader.getFrameCount());
    int[] pix = new int[W * H];
    for (int n = 0; n < FRAMES; n++) {
      // Frames are fetched here by index; false means the frame was not produced.
      assertTrue(reader.getVideoFrame(n, pix));
      assertFrameClose(n, pix);
    }
  }

  @Test
  public void waveletFramesOnTheRangeCoderPath() throws Exception {
    // With variable-bit encoding off, the wavelet frames go through the range coder.
    FrameEncoder2.USE_VARBIT_ENCODING = false;
    byte[] kvc = encode(ImageSequenceDecoder.WAVELET_COMPRESSION, 80);
    assertFramesClose(new ImageSequenceDecoder(null, new ByteArrayInputStream(kvc)));
  }

  /** With the alpha option an opaque black first frame matches the starting buffer, yet starts the clip as an I-frame. */
  @Test
  public void alphaClipStartingOnOpaqueBlackStartsWithAnIFrame() throws Exception {
    VideoEncoder.setSilent(true);
    VideoEncoder encoder = new VideoEncoder(80, 80, 0x0411, ImageSequenceDecoder.JPEG_COMPRESSION, true);
    int[] black = new int[W * H];
    Arrays.fill(black, 0xFF000000);
    encoder.addImage(black, W, H);
    encoder.addImage(frame(1), W, H);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    encoder.encode(new DataOutputStream(bytes));
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    // Building the decoder reads the stream header from in, leaving it at the first frame's data
    // block.
    new ImageSequenceDecoder(null, in, null, true);
    DataBlock first = new DataBlock();
    first.read(in);
    assertEquals(DataBlock.I_FRAME, first.frameType);
  }

  /** Taller frames cut into three strips: 200 rows give strips of 64, 416 rows strips of 128. */
  @Test
  public void waveletFramesInThreeStripsKeepTheirBottomRows() throws Exception {
    FrameEncoder2.STRIP_COUNT = 3;
    VideoEncoder.setSilent(true);
    int[] heights = { 200, 416 };
    for (int k = 0; k < heights.length; k++) {
      int h = heights[k];
      int[] pixels = new int[W * h];
      for (int j = 0; j < pixels.length; j++) {
        // Red ramps with the column and green with every second row: at 416 rows green reaches 40
        // + 207 = 247, still one byte.
        pixels[j] = 0xFF000000 | (60 + j % W) << 16 | (40 + j / W / 2) << 8 | 90;
      }
      VideoEncoder encoder = new VideoEncoder(80, 80, 0x0411, ImageSequenceDecoder.WAVELET_COMPRESSION, false);
      encoder.addImage(pixels, W, h);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      encoder.encode(new DataOutputStream(bytes));
      int[] pix = new int[W * h];
      new ImageSequenceDecoder(null, new ByteArrayInputStream(bytes.toByteArray())).getNextFrame(pix);
      double psnr = VideoEncoder.getPSNR_RGB(pixels, pix);
      // The PSNR covers the whole frame, last rows included, so a strip that loses them fails
      // here.
      assertTrue(h + " rows: " + psnr + " dB", psnr > MIN_PSNR);
    }
  }

  /** FrameSequenceReader's tool: each frame of a .kvc written as OUTPREFIX0001.jpg, .... */
  @Test
  public void frameSequenceReaderWritesEachFrameAsAJpeg() throws Exception {
    File kvc = tmp.newFile("clip.kvc");
    FileOutputStream out = new FileOutputStream(kvc);
    out.write(encode(ImageSequenceDecoder.JPEG_COMPRESSION, 80));
    out.close();
    String prefix = new File(tmp.getRoot(), "frame").getPath();
    // The output prefix comes first, then the .kvc path.
    FrameSequenceReader.main(new String[] { prefix, kvc.getPath() });
    for (int n = 0; n < FRAMES; n++) {
      // Names are the prefix, 000 and the 1-based index; with five frames the index is one digit,
      // giving frame0001.jpg to frame0005.jpg.
      assertFrameClose(n, ImageIO.read(new File(prefix + "000" + (n + 1) + ".jpg")).getRGB(0, 0, W, H, null, 0, W));
    }
    // No sixth file: one JPEG per frame, no more.
    assertTrue(!new File(prefix + "000" + (FRAMES + 1) + ".jpg").exists());
  }

  /**
   * JarDecompressor's tool: a .kvcjar's video as JPEGs, its Ogg as audio.au and its settings with
   * the placeholders filled; with -vOSK the frames are scaled to the nearest powers of two (96x72 to 64x64).
   */
  @Test
  public void jarDecompressorMakesAPlayableJar() throws Exception {
    File kvcjar = tmp.newFile("clip.kvcjar");
    JarOutputStream jar = new JarOutputStream(new FileOutputStream(kvcjar));
    jar.putNextEntry(new JarEntry("clip.kvc"));
    jar.write(encode(ImageSequenceDecoder.JPEG_COMPRESSION, 80));
    jar.putNextEntry(new JarEntry("clip.ogg"));
    InputStream ogg = getClass().getResourceAsStream("/tone.ogg");
    // Copies the Ogg resource byte by byte into the jar entry.
    for (int b; (b = ogg.read()) >= 0;) {
      jar.write(b);
    }
    jar.putNextEntry(new JarEntry("clip.txt"));
    jar.write("frameRate=25\nlastFrame=4\naspectCorrection(96/72)\nsize=$ACTUAL_WIDTH$x$ACTUAL_HEIGHT$\nsound=$AUDIO$\n".getBytes());
    jar.close();
    File playable = new File(tmp.getRoot(), "clip.jar");

    // -vOSK turns on the power-of-two scaling the checks below expect.
    JarDecompressor.main(new String[] { kvcjar.getPath(), playable.getPath(), "80", "-vOSK" });

    Hashtable entries = new Hashtable();
    JarInputStream in = new JarInputStream(new FileInputStream(playable));
    for (JarEntry e; (e = in.getNextJarEntry()) != null;) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      for (int b; (b = in.read()) >= 0;) {
        bytes.write(b);
      }
      entries.put(e.getName(), bytes.toByteArray());
    }
    // Five frame JPEGs plus audio.au and video.txt make seven entries; the source jar's .kvc, .ogg
    // and .txt are not copied over.
    assertEquals(FRAMES + 2, entries.size());
    for (int n = 0; n < FRAMES; n++) {
      // Frame entries are named video00000 plus a 0-based index.
      BufferedImage image = ImageIO.read(new ByteArrayInputStream((byte[]) entries.get("video00000" + n + ".jpg")));
      assertEquals(64, image.getWidth());
      assertEquals(64, image.getHeight());
    }
    // An AU file starts with the four bytes .snd.
    assertEquals(".snd", new String((byte[]) entries.get("audio.au"), 0, 4));
    // The placeholders were filled with the scaled size 64x64 and the name audio.au.
    assertTrue(new String((byte[]) entries.get("video.txt")).endsWith("size=64x64\nsound=audio.au\n"));
  }

  /** Without an Ogg entry no audio.au is written, so the settings name no sound either. */
  @Test
  public void jarDecompressorLeavesTheSoundOutOfASilentClip() throws Exception {
    File kvcjar = tmp.newFile("silent.kvcjar");
    JarOutputStream jar = new JarOutputStream(new FileOutputStream(kvcjar));
    jar.putNextEntry(new JarEntry("silent.kvc"));
    jar.write(encode(ImageSequenceDecoder.JPEG_COMPRESSION, 80));
    jar.putNextEntry(new JarEntry("silent.txt"));
    jar.write("aspectCorrection(96/72)\nsize=$ACTUAL_WIDTH$x$ACTUAL_HEIGHT$\nsound=$AUDIO$\n".getBytes());
    jar.close();
    File playable = new File(tmp.getRoot(), "silent.jar");

    JarDecompressor.main(new String[] { kvcjar.getPath(), playable.getPath() });

    JarInputStream in = new JarInputStream(new FileInputStream(playable));
    String meta = null;
    for (JarEntry e; (e = in.getNextJarEntry()) != null;) {
      // With no Ogg in the source jar, no entry may be audio.au.
      assertTrue(!e.getName().equals("audio.au"));
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      for (int b; (b = in.read()) >= 0;) {
        bytes.write(b);
      }
      if (e.getName().equals("video.txt")) meta = bytes.toString();
    }
    // Without -vOSK the frames keep 96x72, and $AUDIO$ is filled with nothing.
    assertTrue(meta, meta.endsWith("size=96x72\nsound=\n"));
  }
}
