package com.brivorio.compress.image;

import com.brivorio.compress.ImageScaler;

import java.awt.Image;
import java.awt.image.BufferedImage;

/**
 * Finds how far a texture can be scaled down: the smallest scale, in percent, at which the image
 * scaled down and back up still scores the given quality (QualityMeter).
 */
public class ImageRescaler
{
  private static final int MIN_PERCENT = 10;

  private Image image;
  private int[] pixels;
  private int   width, height;

  public ImageRescaler(BufferedImage image)
  {
    this.image = image;
    width = image.getWidth();
    height = image.getHeight();
    pixels = image.getRGB(0, 0, width, height, null, 0, width);
  }

  /**
   * pixels: the image's own pixels, grabbed row by row.
   */
  public ImageRescaler(Image image, int[] pixels)
  {
    this.image = image;
    this.pixels = pixels;
    width = image.getWidth(null);
    height = image.getHeight(null);
  }

  /**
   * Bisects the scale to within 5 percent; returns 100 when no smaller scale keeps the quality.
   */
  public float rescale(float quality)
  {
    QualityMeter meter = new QualityMeter(pixels, width, height);
    int lo = MIN_PERCENT, hi = 100;
    if(meter.getQuality(roundTrip(lo), quality) >= quality) return lo;
    while(hi - lo > 5)
    {
      int mid = (lo + hi) / 2;
      if(meter.getQuality(roundTrip(mid), quality) >= quality)
        hi = mid;
      else
        lo = mid;
    }
    return hi;
  }

  private int[] roundTrip(int percent)
  {
    BufferedImage small = ImageScaler.rescale(image, percent / 100f);
    BufferedImage back = ImageScaler.rescale(small, 1, width, height);
    return back.getRGB(0, 0, width, height, null, 0, width);
  }
}
