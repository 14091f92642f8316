package com.brivorio.compress.image;

/**
 * Scores an image against a reference as the lowest structural similarity (SSIM) of its 8x8
 * windows, taken over the red, green and blue channels, in percent: 100 for an identical image.
 * Alpha is not compared.
 */
public class QualityMeter
{
  private static final int   WINDOW = 8;
  private static final float C1 = 6.5025f;    // (0.01 * 255)^2
  private static final float C2 = 58.5225f;   // (0.03 * 255)^2

  private int[] reference;
  private int   width, height;

  public QualityMeter(int[] reference, int width, int height)
  {
    this.reference = reference;
    this.width = width;
    this.height = height;
  }

  public float getQuality(int[] pixels)
  {
    return getQuality(pixels, Float.NEGATIVE_INFINITY);
  }

  /**
   * Stops at the first window scoring below target, and returns that score.
   */
  public float getQuality(int[] pixels, float target)
  {
    float min = 100;
    for(int y0 = 0; y0 < height; y0 += WINDOW)
    {
      for(int x0 = 0; x0 < width; x0 += WINDOW)
      {
        int x1 = Math.min(x0 + WINDOW, width), y1 = Math.min(y0 + WINDOW, height);
        float n = (x1 - x0) * (y1 - y0);
        for(int shift = 0; shift <= 16; shift += 8)
        {
          float sa = 0, sb = 0, saa = 0, sbb = 0, sab = 0;
          for(int y = y0; y < y1; y++)
          {
            for(int x = x0; x < x1; x++)
            {
              int a = (reference[y * width + x] >> shift) & 0xFF;
              int b = (pixels[y * width + x] >> shift) & 0xFF;
              sa += a;
              sb += b;
              saa += a * a;
              sbb += b * b;
              sab += a * b;
            }
          }
          float ma = sa / n, mb = sb / n;
          float va = saa / n - ma * ma, vb = sbb / n - mb * mb, cov = sab / n - ma * mb;
          float ssim = (2 * ma * mb + C1) * (2 * cov + C2) / ((ma * ma + mb * mb + C1) * (va + vb + C2));
          if(100 * ssim < min)
          {
            min = 100 * ssim;
            if(min < target) return min;
          }
        }
      }
    }
    return min;
  }
}
