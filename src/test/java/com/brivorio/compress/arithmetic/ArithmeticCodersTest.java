/*
 * Round-trip tests for the arithmetic coders, each fed from a seeded Random so its data repeats.
 * Each coder gets its matching decoder: ArithmeticCoder with ArithmeticDecoder, ArithmeticEncoder
 * with ArithmeticBitDecoder, and ArithmeticModel with itself. ArithmeticEncoder2 goes through
 * ArithmeticModel streams that MacroBlockDecoder reads. The read calls must repeat the write
 * calls' order and contexts, value for value. A cut data block must end in IOException.
 */
package com.brivorio.compress.arithmetic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

/**
 * Each coder read back by its decoder, as the video encoder and decoders call them.
 */
public class ArithmeticCodersTest {

  /** Block modes as MotionEstimator writes them: mostly small, some larger, in two contexts. */
  @Test
  public void coderWordsReadBackByDecoder() throws IOException {
    Random random = new Random(3);
    int[] symbols = new int[3000];
    ArithmeticCoder coder = new ArithmeticCoder();
    for (int j = 0; j < symbols.length; j++) {
      // About 80% of the symbols are 0 to 2, and the rest span 0 to 255.
      symbols[j] = random.nextInt(10) < 8 ? random.nextInt(3) : random.nextInt(256);
      // Every seventh symbol uses context 2 and the others context 1; the reading loop picks the
      // same context by the same index.
      coder.WriteCompressedU8(j % 7 == 0 ? 2 : 1, symbols[j]);
    }
    coder.WriteU32(0);
    coder.WriteU32(0);
    int[] words = coder.getEncodedDataInt();
    // Fewer bytes than symbols: under 8 bits for each symbol.
    assertTrue(words.length * 4 < symbols.length);

    // The words start at offset 2 of a larger array, so SetDataBlock must honour its offset.
    int[] block = new int[words.length + 2];
    System.arraycopy(words, 0, block, 2, words.length);
    ArithmeticDecoder decoder = new ArithmeticDecoder();
    decoder.SetDataBlock(block, 2, words.length);
    for (int j = 0; j < symbols.length; j++) {
      assertEquals("symbol " + j, symbols[j], decoder.ReadCompressedU8(j % 7 == 0 ? 2 : 1));
    }
  }

  @Test
  public void cutDataBlockEndsInIOException() {
    ArithmeticCoder coder = new ArithmeticCoder();
    Random random = new Random(4);
    for (int j = 0; j < 2000; j++) {
      coder.WriteCompressedU8(1, random.nextInt(40));
    }
    int[] words = coder.getEncodedDataInt();
    ArithmeticDecoder decoder = new ArithmeticDecoder();
    // Only half the words are given, so the 2000 reads must fail with IOException before they
    // finish.
    decoder.SetDataBlock(words, 0, words.length / 2);
    try {
      for (int j = 0; j < 2000; j++) {
        decoder.ReadCompressedU8(1);
      }
      fail("read past the data block");
    } catch (IOException expected) {
    }
  }

  /** Bit fields, single bits and unsigned values in the eight contexts, as MacroBlockEncoder writes them. */
  @Test
  public void bitsReadBackByBitDecoder() {
    Random random = new Random(5);
    int n = 2000;
    int[] kinds = new int[n], contexts = new int[n], widths = new int[n], values = new int[n];
    ArithmeticEncoder encoder = new ArithmeticEncoder();
    for (int j = 0; j < n; j++) {
      kinds[j] = random.nextInt(3);
      contexts[j] = random.nextInt(8);
      widths[j] = random.nextInt(16);
      values[j] = random.nextInt(50) - 25;
      if (kinds[j] == 0) {
        // Negative values are cut to their low bits, e.g. -3 at width 4 is read back as 13. At
        // width 0 the mask is 0, so 0 is expected.
        encoder.writeBits(contexts[j], values[j], widths[j]);     // negative values keep their low bits
        values[j] &= (1 << widths[j]) - 1;
      } else if (kinds[j] == 1) {
        values[j] &= 1;
        encoder.writeBit(contexts[j], values[j]);
      } else {
        // Negative draws are replaced by Integer.MAX_VALUE, which tests the largest value.
        values[j] = values[j] < 0 ? Integer.MAX_VALUE : values[j];
        // The second context is the next one round the eight, e.g. context 7 pairs with context 0.
        encoder.writeUnsigned(contexts[j], (contexts[j] + 1) % 8, values[j]);
      }
    }
    encoder.flush();
    // After flush, getEncoded and getEncodedLength must agree on the size.
    assertEquals(encoder.getEncoded().length, encoder.getEncodedLength());

    ArithmeticBitDecoder decoder = new ArithmeticBitDecoder(encoder.getEncoded());
    for (int j = 0; j < n; j++) {
      int v;
      if (kinds[j] == 0) v = decoder.readBits(contexts[j], widths[j]);
      else if (kinds[j] == 1) v = decoder.readBit(contexts[j]);
      else v = decoder.readUnsigned(contexts[j], (contexts[j] + 1) % 8);
      assertEquals("value " + j, values[j], v);
    }
  }

  @Test
  public void modelValuesReadBackInOrder() {
    ArithmeticModel model = new ArithmeticModel();
    Random random = new Random(6);
    for (int j = 0; j < 2000; j++) {
      // A quarter of the values span -1000 to 1000, and the rest -4 to 0.
      model.put(random.nextInt(4) == 0 ? random.nextInt(2001) - 1000 : random.nextInt(5) - 4);
    }
    model.put(Integer.MAX_VALUE);
    model.put(-Integer.MAX_VALUE);
    // The values in the order they were put, kept as the expected sequence.
    int[] values = model.getInputStream();
    byte[] encoded = model.encode();

    byte[] longer = new byte[encoded.length + 10];
    System.arraycopy(encoded, 0, longer, 0, encoded.length);
    ArithmeticModel decoder = new ArithmeticModel();
    // The buffer is 10 bytes longer than the data, so decode must stop at the length it is given.
    decoder.decode(longer, encoded.length);
    for (int j = 0; j < values.length; j++) {
      assertEquals("value " + j, values[j], decoder.get());
    }
  }

  /** Planes and codes of ArithmeticEncoder2 as the video's MacroBlockDecoder reads them. */
  @Test
  public void macroBlockPlanesReadBackByMacroBlockDecoder() {
    int w = 8, h = 8;
    int[][] planes = new int[5][w * h];
    // Plane 0 stays all zeros, and the next ones test a leading value, a trailing value, a random
    // mix and no zeros at all.
    planes[1][0] = 5;                                   // one value, then zeros
    planes[2][w * h - 1] = -7;                          // zeros up to the last value
    Random random = new Random(7);
    for (int j = 0; j < w * h; j++) {
      planes[3][j] = random.nextInt(3) == 0 ? 0 : random.nextInt(21) - 10;
      planes[4][j] = j + 1;                             // no zero at all
    }
    ArithmeticModel runs = new ArithmeticModel(), values = new ArithmeticModel();
    ArithmeticEncoder2 encoder = new ArithmeticEncoder2(w, h, runs, values);
    // The block's mode goes first; decodeMacroBlockAndDequantizeY returns it below.
    encoder.encodeInt(MacroBlockDecoder.LEFT_PREDICTED);
    for (int p = 0; p < planes.length; p++) {
      encoder.encode(planes[p], 0);
    }
    byte[] runBytes = runs.encode(), valueBytes = values.encode();

    ArithmeticModel runSource = new ArithmeticModel(), valueSource = new ArithmeticModel();
    runSource.decode(runBytes, runBytes.length);
    valueSource.decode(valueBytes, valueBytes.length);
    MacroBlockDecoder decoder = new MacroBlockDecoder(w, h, runSource, valueSource, true, 2048);
    int[] unit = new int[w * h];
    // Unit dequantization factors leave the values unchanged.
    Arrays.fill(unit, 1);
    assertEquals(MacroBlockDecoder.LEFT_PREDICTED, decoder.decodeMacroBlockAndDequantizeY(new int[w * h], unit, 0));
    for (int p = 0; p < planes.length; p++) {
      int[] decoded = new int[w * h];
      // Filled with 99, so every zero has to be written by the decoder rather than left over from
      // the array's start.
      Arrays.fill(decoded, 99);
      decoder.decodeMacroBlock(decoded);
      assertArrayEquals("plane " + p, planes[p], decoded);
    }
  }
}
