package com.brivorio.compress;

import java.io.IOException;

/**
 * Collects signed and unsigned values for one interval coded section and writes them with a code
 * table built from their statistics (IntervalEncoder).
 *
 * encode writes a whole section: header, values, then 32 zero bits and byte alignment, as
 * image.CoeffDecoder reads it. Where other bits lie between the values in the same stream, the
 * values are put once to gather the statistics, writeHeader writes the header, and the same values
 * are put again: from then on each one is written to the stream at once.
 */
public class ValueEncoder
{
  private int   maxBits;
  private int[] values = new int[256];
  private boolean[] signs = new boolean[256];
  private int   count = 0;

  private IntervalEncoder intervals;
  private BitOutputStream out;

  /**
   * maxBits: up to 2^maxBits small magnitudes get a code of their own (at most 6 is used).
   */
  public ValueEncoder(int maxBits)
  {
    this.maxBits = maxBits;
  }

  public void put(int value)
  {
    put(value, true);
  }

  public void putUnsigned(int value)
  {
    put(value, false);
  }

  private void put(int value, boolean signed)
  {
    if(out != null && intervals != null)
    {
      try
      {
        intervals.write(out, value, signed);
      }
      catch(IOException x)
      {
        throw new IllegalStateException(x.getMessage());
      }
      return;
    }
    if(count == values.length)
    {
      int[] v = new int[2 * count];
      boolean[] s = new boolean[2 * count];
      System.arraycopy(values, 0, v, 0, count);
      System.arraycopy(signs, 0, s, 0, count);
      values = v;
      signs = s;
    }
    values[count] = value;
    signs[count++] = signed;
  }

  /**
   * Values put after this are written to out as soon as a code table exists (see writeHeader).
   */
  public void setOutputStream(BitOutputStream out)
  {
    this.out = out;
  }

  /**
   * Builds the code table from the values put so far, writes its header to out and drops the
   * values: later puts go straight to out.
   */
  public void writeHeader(BitOutputStream out) throws IOException
  {
    int[] magnitudes = new int[count];
    for(int i = 0; i < count; i++)
      magnitudes[i] = values[i] < 0 ? -values[i] : values[i];
    intervals = new IntervalEncoder(maxBits, magnitudes, count);
    intervals.writeHeader(out);
    count = 0;
    setOutputStream(out);
  }

  public void encode(BitOutputStream out) throws IOException
  {
    int n = count;
    int[] v = values;
    boolean[] s = signs;
    writeHeader(out);
    for(int i = 0; i < n; i++)
      intervals.write(out, v[i], s[i]);
    out.writeBits(0, 32, true);
    out.flush(true);
  }
}
