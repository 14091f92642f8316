package com.brivorio.compress.image;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;

/**
 * Removes fine noise before compression with a sigma filter: each colour channel of a pixel
 * becomes the mean of those of its 3x3 neighbours that lie within THRESHOLD of it, so edges stay.
 * Alpha is kept.
 */
public class ImageNoiseReducer
{
  private static final int THRESHOLD = 12;

  public static Image reduce(Image image)
  {
    int w = image.getWidth(null), h = image.getHeight(null);
    int[] pixels = new int[w * h];
    try
    {
      new PixelGrabber(image, 0, 0, w, h, pixels, 0, w).grabPixels();
    }
    catch(InterruptedException x)
    {
      return image;
    }
    BufferedImage buffered = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    buffered.setRGB(0, 0, w, h, pixels, 0, w);
    return reduce(buffered, null);
  }

  /**
   * Pixels of the excluded region (may be null) stay as they are.
   */
  public static BufferedImage reduce(BufferedImage image, PixelRegion excluded)
  {
    int w = image.getWidth(), h = image.getHeight();
    int[] in = image.getRGB(0, 0, w, h, null, 0, w);
    int[] out = new int[w * h];
    for(int y = 0; y < h; y++)
    {
      for(int x = 0; x < w; x++)
      {
        int p = in[y * w + x];
        if(excluded != null && excluded.belongsTo(x, y))
        {
          out[y * w + x] = p;
          continue;
        }
        int result = p & 0xFF000000;
        for(int shift = 0; shift <= 16; shift += 8)
        {
          int c = (p >> shift) & 0xFF, sum = 0, n = 0;
          for(int j = Math.max(0, y - 1); j <= Math.min(h - 1, y + 1); j++)
          {
            for(int i = Math.max(0, x - 1); i <= Math.min(w - 1, x + 1); i++)
            {
              int v = (in[j * w + i] >> shift) & 0xFF;
              if(Math.abs(v - c) <= THRESHOLD)
              {
                sum += v;
                n++;
              }
            }
          }
          result |= ((sum + n / 2) / n) << shift;
        }
        out[y * w + x] = result;
      }
    }
    BufferedImage reduced = new BufferedImage(w, h, image.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
    reduced.setRGB(0, 0, w, h, out, 0, w);
    return reduced;
  }
}
