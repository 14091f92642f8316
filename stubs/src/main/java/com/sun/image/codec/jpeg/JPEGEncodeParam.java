// Stand-in for com.sun.image.codec.jpeg.JPEGEncodeParam (removed from the JDK): the quality and
// the subsampling of each component, as JPEGImageEncoder hands them to javax.imageio.
package com.sun.image.codec.jpeg;

public class JPEGEncodeParam implements JPEGDecodeParam
{
  float quality = 0.75f;

  // 1 keeps a component whole, 2 halves it; the default is 4:2:0
  int[] horizontal = {1, 2, 2};
  int[] vertical   = {1, 2, 2};

  public void setQuality(float quality, boolean forceBaseline)
  {
    this.quality = quality;
  }

  public void setHorizontalSubsampling(int component, int factor)
  {
    horizontal[component] = factor;
  }

  public void setVerticalSubsampling(int component, int factor)
  {
    vertical[component] = factor;
  }

  /**
   * The tables are always written, so an abbreviated stream is never made.
   */
  public void setTableInfoValid(boolean valid)
  {
  }
}
