package com.brivorio.compress.image;

/**
 * The pixels of a texture that lie in its regions of interest, one flag per pixel. The encoders
 * spend more bits there, and the palette reduction weighs them more.
 */
public class PixelRegion
{
  int width, height;
  boolean[] mask;    // row-major, width by height; null when no pixel belongs

  public boolean isEmpty()
  {
    if(mask != null)
      for(int i = 0; i < mask.length; i++)
        if(mask[i]) return false;
    return true;
  }

  /**
   * Pixels outside the image do not belong.
   */
  public boolean belongsTo(int x, int y)
  {
    return mask != null && x >= 0 && y >= 0 && x < width && y < height && mask[y * width + x];
  }
}
