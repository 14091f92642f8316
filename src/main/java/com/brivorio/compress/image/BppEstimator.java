package com.brivorio.compress.image;

/**
 * Predicts the bits per pixel that the wavelet encoders need for a good rendering of an image,
 * from the entropy of its luma after median edge prediction: about a quarter of what lossless
 * coding would take, plus the alpha channel's share when it has one.
 */
public class BppEstimator
{
  private static final float LOSSY_RATIO = 0.25f;

  private int[]   pixels;
  private int     width, height;
  private float   bpp;
  private boolean alpha;

  public BppEstimator(int[] pixels, int width, int height)
  {
    this.pixels = pixels;
    this.width = width;
    this.height = height;
  }

  /**
   * sampled: only every other row and column is looked at.
   */
  public void perform(boolean sampled)
  {
    int step = sampled ? 2 : 1;
    alpha = false;
    for(int i = 0; i < pixels.length; i++)
      if((pixels[i] >>> 24) != 0xFF) alpha = true;
    bpp = LOSSY_RATIO * entropy(step, false);
    if(alpha)
      bpp += LOSSY_RATIO * entropy(step, true);
  }

  private float entropy(int step, boolean alphaChannel)
  {
    int[] histogram = new int[511];
    int n = 0;
    for(int y = step; y < height; y += step)
    {
      for(int x = step; x < width; x += step)
      {
        int left = value(x - step, y, alphaChannel), up = value(x, y - step, alphaChannel);
        int upLeft = value(x - step, y - step, alphaChannel);
        int p;
        if(upLeft >= Math.max(left, up)) p = Math.min(left, up);
        else if(upLeft <= Math.min(left, up)) p = Math.max(left, up);
        else p = left + up - upLeft;
        histogram[value(x, y, alphaChannel) - p + 255]++;
        n++;
      }
    }
    double bits = 0;
    for(int i = 0; i < histogram.length; i++)
      if(histogram[i] > 0) bits -= histogram[i] * Math.log((double)histogram[i] / n) / Math.log(2);
    return n == 0 ? 0 : (float)(bits / n);
  }

  private int value(int x, int y, boolean alphaChannel)
  {
    int p = pixels[y * width + x];
    if(alphaChannel) return p >>> 24;
    return (299 * ((p >> 16) & 0xFF) + 587 * ((p >> 8) & 0xFF) + 114 * (p & 0xFF)) / 1000;
  }

  public float getBPP()
  {
    return bpp;
  }

  public boolean hasAlpha()
  {
    return alpha;
  }
}
