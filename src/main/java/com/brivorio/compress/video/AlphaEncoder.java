/*
 * Checks whether a block's alpha samples all share one value and writes a 2-bit header through the
 * shared MacroBlockEncoder. For a uniform block the header is followed by an 8-bit value.
 * Otherwise the caller must encode the plane itself. setBlock must run before encode.
 */
package com.brivorio.compress.video;

import java.io.IOException;

public class AlphaEncoder              // Encoder for the alpha channel of a macroblock
{
  private int width, height;  

  private MacroBlockEncoder blockEncoder;
  private int[] alphaData;
  private boolean nonUniform;
  private int uniformValue;

  public AlphaEncoder(int w, int h, MacroBlockEncoder blockEncoder)
  {
    width     = w;
    height    = h;
    this.blockEncoder = blockEncoder;

  }

  
 /**
  * Keeps a reference to data and compares every sample with data[0]. It returns true at the first
  * difference. Needs at least one element.
  */
 public boolean setBlock(int[] data)                 
  {
    alphaData = data;
    uniformValue = data[0];

    for(int j=1;j<data.length;++j)
   
      if(data[j] != uniformValue)
      {
         nonUniform = true;
         return true;
      }

    nonUniform = false;
    return false;
  }
  
 /**
  * Returns false when the 8-bit uniform value was written. Returns true when the non-uniform flag
  * was written and the coefficients still have to follow.
  */
 public boolean encode()
  {
    try
    {
      if(! nonUniform)
      {
        blockEncoder.writeMiscBits(com.brivorio.compress.video.AlphaDecoder.UNIFORM_ALPHA,2);
        blockEncoder.writeMiscBits(uniformValue,8);
        return false;
      }

     blockEncoder.writeMiscBits(com.brivorio.compress.video.AlphaDecoder.NON_UNIFORM_ALPHA,2);
     
    }
     
    catch(IOException ex)
    {
      System.err.println("IOException in AlphaEncoder");
    }

    return true;
  }
}
