/*
 * Runs the AU rate-halving tool and the Ogg-to-AU converter on temporary files and a bundled Ogg
 * resource, then reopens each output with AuInputStream to check its header fields, data length
 * and samples. The chain helper doubles the resource's bytes so one input holds two streams, and
 * one test wraps that input in a stream that throws partway through, to see what the converter
 * leaves on disk. A last check round-trips the two most negative 16-bit samples through
 * MuLawCodec.
 */
package com.brivorio.compress.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import com.brivorio.meson.MesonByteBuffer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The two audio command-line tools, run through their main methods as a user starts them.
 */
public class AudioToolsTest {

  /**
   * Gives each test a fresh directory that JUnit deletes afterwards, so the .au files of different
   * tests never collide.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void auOutputStreamMainHalvesTheSamplingRate() throws IOException {
    String in = new File(tmp.getRoot(), "in.au").getPath();
    String out = new File(tmp.getRoot(), "out.au").getPath();
    // Each stereo frame holds i on the left and -i on the right, so any frame read back tells
    // which input frame it came from.
    AuOutputStream w = new AuOutputStream(in, AuOutputStream.SND_FORMAT_LINEAR_16, 22050, 2);
    for (int i = 0; i < 100; i++) {
      w.writeShort(i);
      w.writeShort(-i);
    }
    w.close();

    AuOutputStream.main(new String[] {in, out});

    AuInputStream r = new AuInputStream(out);
    assertEquals(AuOutputStream.SND_FORMAT_LINEAR_16, r.getFormatCode());
    // Half of 22050 is 11025.
    assertEquals(11025, r.getSamplingRate());
    assertEquals(2, r.getNumberOfChannels());
    // every other stereo frame of the input: 50 frames of 4 bytes
    assertEquals(200, r.getDataLength());
    // The kept frames are the even-numbered ones, 0, 2, ..., 98, so each starts with its own
    // index.
    for (int i = 0; i < 100; i += 2) {
      assertEquals(i, r.readShort());
      assertEquals(-i, r.readShort());
    }
    // read() returns -1 only at the end of the data, showing that nothing follows the 50 frames.
    assertEquals(-1, r.read());
    r.close();
  }

  @Test
  public void oggToAuConverterMainDecodesVorbis() throws Exception {
    // tone.ogg: 0.2 s of stereo 440/660 Hz at 22050 Hz, made with oggenc
    String in = new File(getClass().getResource("/tone.ogg").toURI()).getPath();
    String out = new File(tmp.getRoot(), "tone.au").getPath();

    OggToAuConverter.main(new String[] {in, out});

    AuInputStream r = new AuInputStream(out);
    assertEquals(AuOutputStream.SND_FORMAT_LINEAR_16, r.getFormatCode());
    assertEquals(22050, r.getSamplingRate());
    assertEquals(2, r.getNumberOfChannels());
    // Four bytes per frame: two channels of 16-bit samples.
    int frames = r.getDataLength() / 4;
    // 0.2 s at 22050 Hz is 4410 frames; the bound allows up to 511 frames beyond that.
    assertTrue("frames " + frames, frames >= 4410 && frames < 4410 + 512);
    int peak = 0;
    for (int i = 0; i < frames * 2; i++)
      peak = Math.max(peak, Math.abs(r.readShort()));
    // The peak bounds show that real audio came out, neither silence nor full-scale samples.
    assertTrue("peak " + peak, peak > 4000 && peak < 12000);
    r.close();
  }

  /** Two copies of tone.ogg one after the other, as a chained Ogg holds its streams. */
  private byte[] chain() throws Exception {
    File tone = new File(getClass().getResource("/tone.ogg").toURI());
    // A single read is expected to fill the whole array, and the assertion checks that it did.
    byte[] ogg = new byte[(int) tone.length()];
    FileInputStream f = new FileInputStream(tone);
    assertEquals(ogg.length, f.read(ogg));
    f.close();
    byte[] chain = new byte[2 * ogg.length];
    System.arraycopy(ogg, 0, chain, 0, ogg.length);
    System.arraycopy(ogg, 0, chain, ogg.length, ogg.length);
    return chain;
  }

  @Test
  public void oggToAuConverterDecodesEveryStreamOfAChain() throws Exception {
    byte[] chain = chain();
    String out = new File(tmp.getRoot(), "chain.au").getPath();

    new OggToAuConverter(MesonByteBuffer.wrap(chain), out).convert();

    AuInputStream r = new AuInputStream(out);
    int frames = r.getDataLength() / 4;
    // Each of the two streams adds 4410 to 4921 frames, so the total must lie between twice those
    // bounds.
    assertTrue("frames " + frames, frames >= 2 * 4410 && frames < 2 * (4410 + 512));
    r.close();
  }

  @Test
  public void oggToAuConverterReportsAFailedReadAndClosesTheFile() throws Exception {
    final byte[] chain = chain();
    // a connection that breaks off inside the second stream's audio
    InputStream broken = new FilterInputStream(new ByteArrayInputStream(chain)) {
      // Bytes still allowed through; once this reaches zero every read throws, so the last 200
      // bytes never arrive.
      int left = chain.length - 200;
      public int read(byte[] b, int off, int len) throws IOException {
        if (left <= 0) throw new IOException("connection reset");
        // At most 512 bytes per call, so the failure comes after many small reads.
        int n = super.read(b, off, Math.min(len, Math.min(left, 512)));
        left -= n;
        return n;
      }
    };
    String out = new File(tmp.getRoot(), "broken.au").getPath();
    try {
      new OggToAuConverter(broken, out).convert();
      fail("no IOException");
    } catch (IOException e) {
      // The converter must pass the stream's own IOException on unchanged.
      assertEquals("connection reset", e.getMessage());
    }
    AuInputStream r = new AuInputStream(out);
    int frames = r.getDataLength() / 4;
    // Only the first stream's audio is counted, in the same range as a single tone.
    assertTrue("frames " + frames, frames >= 4410 && frames < 4410 + 512);
    // The file length minus its 24-byte header must equal the declared data length, so the header
    // was brought up to date and the file closed despite the failure.
    assertEquals(new File(out).length() - 24, r.getDataLength());
    r.close();
  }

  @Test
  public void muLawKeepsTheLoudestNegativeSampleLoud() {
    // Both inputs must decode to -32124, the loudest negative level the 8-bit code holds.
    assertEquals(-32124, MuLawCodec.decode(MuLawCodec.encode((short) -32768)));
    assertEquals(-32124, MuLawCodec.decode(MuLawCodec.encode((short) -32767)));
  }
}
