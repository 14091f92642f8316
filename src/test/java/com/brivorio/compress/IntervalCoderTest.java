/*
 * Round-trip tests for ValueEncoder and IntervalDecoder. Each test fills an encoder, writes it
 * through BitOutputStream, and reads the bytes back with a decoder that has read its header. The
 * values must come back in the order they were put, with the same signedness flag. Two tests work
 * on the raw bit layout: one puts two sections one after the other, and one interleaves raw bits
 * with coded values. A last test hand-builds a bad header that must be refused with IOException.
 */
package com.brivorio.compress;

import static org.junit.Assert.assertEquals;

import com.brivorio.compress.shared.BitInputStream;
import com.brivorio.compress.shared.IntervalDecoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;

import org.junit.Test;

/**
 * ValueEncoder writes what the player's IntervalDecoder reads back: every image and mesh stream
 * rests on it.
 */
public class IntervalCoderTest {

  @Test
  public void signedUnsignedAndLongValuesComeBack() throws Exception {
    // Covers zero, both sides of 64 and 128, large magnitudes, and both Integer.MAX_VALUE and its
    // negation, plus some repeats.
    int[] values = {0, 1, -1, 63, 64, -65, 127, 128, 1 << 20, -(1 << 20) - 3, Integer.MAX_VALUE,
        -Integer.MAX_VALUE, 5, 0, 0, 7};
    ValueEncoder encoder = new ValueEncoder(6);
    for (int i = 0; i < values.length; i++) {
      // Every third value (index 2, 5, 8, ...) goes through the unsigned path as its absolute
      // value: -1 is sent as 1, -65 as 65 and -Integer.MAX_VALUE as Integer.MAX_VALUE. The reading
      // loop below has to make the same choice for each index.
      if (i % 3 == 2) encoder.putUnsigned(Math.abs(values[i]));
      else encoder.put(values[i]);
    }
    // This last value is read back with decodeLongData instead of decodeData, so both read paths
    // take part.
    encoder.putUnsigned(3000000);
    IntervalDecoder decoder = decoderOf(encoder);
    for (int i = 0; i < values.length; i++) {
      if (i % 3 == 2) assertEquals(Math.abs(values[i]), decoder.decodeData(false));
      else assertEquals(values[i], decoder.decodeData(true));
    }
    assertEquals(3000000, decoder.decodeLongData(false));
  }

  /** Many symbols with very skewed counts give long codes, whose values the header keeps in 8 bits. */
  @Test
  public void skewedValuesOverManySymbolsComeBack() throws Exception {
    Random random = new Random(3);
    int[] values = new int[5000];
    ValueEncoder encoder = new ValueEncoder(6);
    for (int i = 0; i < values.length; i++) {
      // The bit count comes from an exponential draw with mean 1.5. For example, nextDouble 0.5
      // gives 1.04, so 1 bit and a value of 0 or ±1. Most codes are therefore short, with a thin
      // tail of long ones. The cap of 30 keeps 1 << bits positive, because 1 << 31 is negative and
      // nextInt rejects a bound that is not positive.
      int bits = Math.min(30, (int) (-Math.log(random.nextDouble()) * 1.5));
      values[i] = random.nextInt(1 << bits) * (random.nextBoolean() ? 1 : -1);
      encoder.put(values[i]);
    }
    IntervalDecoder decoder = decoderOf(encoder);
    for (int i = 0; i < values.length; i++)
      assertEquals(values[i], decoder.decodeData(true));
  }

  /** An empty section and a one-value one, back to back: each ends with 32 bits and alignment. */
  @Test
  public void emptyAndSingleValueSectionsFollowEachOther() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    BitOutputStream out = new BitOutputStream(bytes);
    // The empty encoder writes a section with no values, and the next section starts right after
    // it in the same stream.
    new ValueEncoder(3).encode(out);
    ValueEncoder one = new ValueEncoder(0);
    one.put(-42);
    one.encode(out);
    BitInputStream in = new BitInputStream(bytes.toByteArray());
    // The first section has no values, so after reading its header the test skips the trailing 32
    // bits and the padding by hand. That leaves the stream on the byte where the second header
    // begins.
    new IntervalDecoder(in).readHeader();
    in.readBits(32);
    in.alignToByteBoundary();
    IntervalDecoder second = new IntervalDecoder(in);
    second.readHeader();
    assertEquals(-42, second.decodeData(true));
  }

  /** The encoders' way: values put once for the table, then streamed between other bits. */
  @Test
  public void streamedValuesInterleaveWithRawBits() throws Exception {
    int[] values = {9, -2, 0, 300, -1};
    ValueEncoder encoder = new ValueEncoder(4);
    for (int i = 0; i < values.length; i++) encoder.put(values[i]);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    BitOutputStream out = new BitOutputStream(bytes);
    // The header holds the table built from the first round of puts, and the second round streams
    // the same values against that table.
    encoder.writeHeader(out);
    for (int i = 0; i < values.length; i++) {
      // Three raw bits go out before each coded value, and the reader takes them from the same
      // BitInputStream in the same order.
      out.writeBits(i, 3, true);
      encoder.put(values[i]);
    }
    out.flush(true);
    BitInputStream in = new BitInputStream(bytes.toByteArray());
    IntervalDecoder decoder = new IntervalDecoder(in);
    decoder.readHeader();
    for (int i = 0; i < values.length; i++) {
      assertEquals(i, in.readBits(3));
      assertEquals(values[i], decoder.decodeData(true));
    }
  }

  /** A header whose code table declares a 30-bit code is refused before any table is built. */
  @Test(expected = IOException.class)
  public void overlongCodeInTheHeaderIsRefused() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    BitOutputStream out = new BitOutputStream(bytes);
    // Eight 8-bit header fields, the last of which declares a code 30 bits long. The wider fields
    // after it give readHeader enough stream to reach that entry.
    int[] header = {IntervalEncoder.MAGIC, 0, 2, 0, 0, 1, 1, 30};
    for (int i = 0; i < header.length; i++) out.writeBits(header[i], 8, true);
    out.writeBits(2, 32, true);
    out.writeBits(1, 32, true);
    out.writeBits(0, 16, true);
    out.writeBits(0, 32, true);
    out.flush(true);
    new IntervalDecoder(new BitInputStream(bytes.toByteArray())).readHeader();
  }

  /**
   * Encodes the whole section (header and values) and returns a decoder whose header is already
   * read, ready for decodeData.
   */
  static IntervalDecoder decoderOf(ValueEncoder encoder) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    encoder.encode(new BitOutputStream(bytes));
    IntervalDecoder decoder = new IntervalDecoder(new BitInputStream(bytes.toByteArray()));
    decoder.readHeader();
    return decoder;
  }
}
