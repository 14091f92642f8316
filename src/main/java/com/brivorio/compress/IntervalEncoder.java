package com.brivorio.compress;

import java.io.IOException;

/**
 * The writing side of the interval coder that compress.shared.IntervalDecoder reads. A value is a
 * Huffman coded interval symbol, a sign bit for signed values (none for a zero symbol without
 * extra bits), then the offset inside the interval in the symbol's extra bits.
 *
 * The first 2^k symbols hold one magnitude each; symbol 2^k+j holds 2^(k+j) to 2^(k+j+1)-1, so
 * every int magnitude has a symbol. The table ends at the largest symbol in use.
 */
public class IntervalEncoder
{
  public static final int MAGIC = 0xAD;
  // longer codes would make the decoder's lookup table (2^(length+1) bytes) large
  private static final int MAX_CODE_LENGTH = 12;

  private int   bitWidth;
  private int   singles;         // 2^k
  private int   k;
  private int   symbolCount;
  private int   valueCount;
  private int[] extraBits;
  private int[] baseValues;
  private int[] codes;
  private int[] lengths;

  /**
   * Chooses k from 0 to maxBits (at most 6, so that the symbols stay below 128) for the smallest
   * estimated size of the header and of the values, and builds the code for them.
   */
  public IntervalEncoder(int maxBits, int[] magnitudes, int count)
  {
    bitWidth = maxBits;
    valueCount = count;
    if(maxBits > 6) maxBits = 6;
    if(maxBits < 0) maxBits = 0;

    int[] magnitudeClass = new int[32 + 64];  // magnitudes 0..63 alone, then by bit length
    for(int i = 0; i < count; i++)
    {
      int m = magnitudes[i];
      if(m < 64)
        magnitudeClass[m]++;
      else
        magnitudeClass[64 + bitLength(m) - 1]++;
    }

    double best = Double.MAX_VALUE;
    for(int kk = 0; kk <= maxBits; kk++)
    {
      int[] frequency = symbolFrequencies(kk, magnitudeClass);
      double cost = 24.0 * frequency.length;
      for(int s = 0; s < frequency.length; s++)
      {
        if(frequency[s] == 0) continue;
        cost += frequency[s] * (Math.log((double)count / frequency[s]) / Math.log(2) + extra(kk, s));
      }
      if(cost < best)
      {
        best = cost;
        k = kk;
      }
    }
    singles = 1 << k;
    int[] frequency = symbolFrequencies(k, magnitudeClass);
    symbolCount = frequency.length;
    extraBits = new int[symbolCount];
    baseValues = new int[symbolCount];
    int base = 0;
    for(int s = 0; s < symbolCount; s++)
    {
      extraBits[s] = extra(k, s);
      baseValues[s] = base;
      base += 1 << extraBits[s];
    }
    buildCode(frequency);
  }

  private static int bitLength(int m)
  {
    return 32 - Integer.numberOfLeadingZeros(m);
  }

  private static int extra(int k, int symbol)
  {
    return symbol < (1 << k) ? 0 : k + symbol - (1 << k);
  }

  private int symbolOf(int m)
  {
    if(m < singles) return m;
    return singles + bitLength(m) - 1 - k;
  }

  /**
   * Symbol frequencies for 2^k single values, up to the largest symbol in use (at least one).
   */
  private static int[] symbolFrequencies(int k, int[] magnitudeClass)
  {
    int s = 1 << k;
    int[] frequency = new int[s + 32];
    int last = 0;
    for(int m = 0; m < 64; m++)
    {
      int symbol = m < s ? m : s + bitLength(m) - 1 - k;
      frequency[symbol] += magnitudeClass[m];
    }
    for(int b = 7; b <= 31; b++)
      frequency[s + b - 1 - k] += magnitudeClass[64 + b - 1];
    for(int i = 0; i < frequency.length; i++)
      if(frequency[i] > 0) last = i;
    int[] used = new int[last + 1];
    System.arraycopy(frequency, 0, used, 0, last + 1);
    return used;
  }

  /**
   * Huffman code lengths, limited by halving the weights until the longest code fits. Codes are
   * then given longest first from zero upwards, so every code value stays below the symbol count:
   * the decoder keeps them in 8 bits.
   */
  private void buildCode(int[] frequency)
  {
    int n = frequency.length;
    int[] weight = new int[n];
    for(int i = 0; i < n; i++)
      weight[i] = frequency[i] > 0 ? frequency[i] : 1;
    lengths = new int[n];
    while(true)
    {
      huffmanLengths(weight, lengths);
      int max = 0;
      for(int i = 0; i < n; i++)
        if(lengths[i] > max) max = lengths[i];
      if(max <= MAX_CODE_LENGTH) break;
      for(int i = 0; i < n; i++)
        weight[i] = (weight[i] + 1) / 2;
    }
    codes = new int[n];
    boolean[] done = new boolean[n];
    int code = 0, length = MAX_CODE_LENGTH;
    for(int j = 0; j < n; j++)
    {
      int s = -1;
      for(int i = 0; i < n; i++)
        if(!done[i] && (s == -1 || lengths[i] > lengths[s])) s = i;
      done[s] = true;
      if(lengths[s] < length)
      {
        int shift = length - lengths[s];
        code = (code + (1 << shift) - 1) >> shift;
        length = lengths[s];
      }
      codes[s] = code++;
    }
  }

  private static void huffmanLengths(int[] weight, int[] lengths)
  {
    int n = weight.length;
    if(n == 1)
    {
      lengths[0] = 1;
      return;
    }
    // nodes 0..n-1 are the symbols, n.. the merged ones
    long[] nodeWeight = new long[2 * n];
    int[] parent = new int[2 * n];
    boolean[] merged = new boolean[2 * n];
    for(int i = 0; i < n; i++)
      nodeWeight[i] = weight[i];
    for(int next = n; next < 2 * n - 1; next++)
    {
      int a = -1, b = -1;
      for(int i = 0; i < next; i++)
      {
        if(merged[i]) continue;
        if(a == -1 || nodeWeight[i] < nodeWeight[a])
        {
          b = a;
          a = i;
        }
        else if(b == -1 || nodeWeight[i] < nodeWeight[b])
          b = i;
      }
      merged[a] = merged[b] = true;
      parent[a] = parent[b] = next;
      nodeWeight[next] = nodeWeight[a] + nodeWeight[b];
    }
    for(int i = 0; i < n; i++)
    {
      int depth = 0;
      for(int node = i; node != 2 * n - 2; node = parent[node])
        depth++;
      lengths[i] = depth;
    }
  }

  /**
   * The header as IntervalDecoder.readHeader reads it.
   */
  public void writeHeader(BitOutputStream out) throws IOException
  {
    out.writeBits(MAGIC, 8, true);
    out.writeBits(0, 8, true);
    out.writeBits(symbolCount, 8, true);
    out.writeBits(bitWidth, 8, true);
    for(int s = 0; s < symbolCount; s++)
    {
      out.writeBits(codes[s], 8, true);
      out.writeBits(lengths[s], 8, true);
    }
    // the block size of decodeLongData: the range of the table
    out.writeBits(baseValues[symbolCount - 1] + (1 << extraBits[symbolCount - 1]), 32, true);
    out.writeBits(valueCount, 32, true);
    for(int s = 0; s < symbolCount; s++)
      out.writeBits(extraBits[s], 8, true);
    out.writeBits(0, 16, true);
    out.writeBits(0, 16, true);
  }

  /**
   * Writes one value; a magnitude beyond the symbols the table was built for throws.
   */
  public void write(BitOutputStream out, int value, boolean signed) throws IOException
  {
    int m = value < 0 ? -value : value;
    int s = symbolOf(m);
    if(s >= symbolCount)
      throw new IOException("Value " + value + " outside the interval table");
    out.writeBits(codes[s], lengths[s], false);
    if(signed && (s != 0 || extraBits[0] != 0))
      out.writeBits(value < 0 ? 1 : 0, 1, false);
    out.writeBits(m - baseValues[s], extraBits[s], false);
  }
}
