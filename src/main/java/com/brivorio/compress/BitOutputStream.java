package com.brivorio.compress;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes bits to a byte stream, most significant bit first, as BitInputStream reads them back.
 */
public class BitOutputStream
{
  private OutputStream out;
  private int bitBuffer = 0;   // the pending bits, in the low bitCount bits
  private int bitCount = 0;    // always below 8 between calls

  public BitOutputStream(OutputStream out)
  {
    this.out = out;
  }

  /**
   * Writes the low n bits of code, highest first; n runs from 0 to 32. With mask false the caller
   * guarantees that code has no bit set above them.
   */
  public void writeBits(int code, int n, boolean mask) throws IOException
  {
    if(n > 24)
    {
      writeBits(code >>> 16, n - 16, true);
      writeBits(code, 16, true);
      return;
    }
    if(mask && n < 32)
      code &= (1 << n) - 1;
    bitBuffer = (bitBuffer << n) | code;
    bitCount += n;
    while(bitCount >= 8)
    {
      bitCount -= 8;
      out.write(bitBuffer >>> bitCount);
      bitBuffer &= (1 << bitCount) - 1;
    }
  }

  /**
   * With align true a partly filled last byte is padded with zeros and written, so the next bit
   * starts a new byte; the underlying stream is flushed in either case.
   */
  public void flush(boolean align) throws IOException
  {
    if(align && bitCount > 0)
      writeBits(0, 8 - bitCount, false);
    out.flush();
  }
}
