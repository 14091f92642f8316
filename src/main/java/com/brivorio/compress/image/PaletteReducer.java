/*
 * Reduces an image's colours in place. Pixels are taken from a BufferedImage or an ARGB array and
 * packed into blue, green, red byte triples for pl. The colour table from process and the index
 * from map replace each pixel's RGB, while alpha is kept. getOptimalPaletteSize repeats convert on
 * restored copies of the pixels to search for a colour count that meets a quality target.
 */
package com.brivorio.compress.image;

import com.fmsware.gif.pl;
import com.brivorio.compress.IndexSet;
import com.brivorio.compress.IntList;
import com.brivorio.ui.progress.ProgressMeter;

import java.awt.image.BufferedImage;

public class PaletteReducer
{
  private int       maxSamples = 100000;
  private int       width;
  private int       height;
  private int[]     pixels;
  private int       pixelCount;
  private PixelRegion mask;
  private int       factor;
  private ProgressMeter progress;

  /**
   * Built by fillRgbBytes on the first convert only, so later conversions still sample the pixels
   * as they were then.
   */
  private byte[]    rgbBytes      = null;
  private int       rgbLength     = 0;

  public PaletteReducer(BufferedImage image)
  {
    this.width      = image.getWidth();
    this.height     = image.getHeight();
    this.pixelCount = width * height;
    this.pixels     = new int[pixelCount];
    image.getRGB(0, 0, width, height, pixels, 0, width);
  }

  public PaletteReducer(BufferedImage image, PixelRegion mask, int factor)
  {
    this.width      = image.getWidth();
    this.height     = image.getHeight();
    this.pixelCount = width * height;
    this.pixels     = new int[pixelCount];
    image.getRGB(0, 0, width, height, pixels, 0, width);
    this.mask = mask;
    this.factor = factor;
  }

  public PaletteReducer(int[] pixels, int width, int height)
  {
    this.pixels     = pixels;
    this.width      = width;
    this.height     = height;
    this.pixelCount = width * height;
  }

  public PaletteReducer(int[] pixels, int width, int height, PixelRegion mask, int factor)
  {
    this.pixels     = pixels;
    this.width      = width;
    this.height     = height;
    this.pixelCount = width * height;
    this.mask = mask;
    this.factor = factor;
  }

  private void fillRgbBytes()
  {
    if(null != mask)
    {
      IntList pix = new IntList(pixelCount*6);

      for (int y = 0; y < height; y++)
      {
        for (int x = 0; x < width; x++)
        {
          int p = pixels[y * width + x];
          pix.add(p);

          // Pixels inside the mask appear factor times instead of once (factor 3 adds two copies),
          // so their colours take a larger share of the stream handed to pl.
          if(mask.belongsTo(x, y))
          {
            for (int j = 0; j < factor - 1; j++) pix.add(p);
          }
        }
      }

      rgbLength = pix.length * 3;

      rgbBytes = new byte[rgbLength];
      int pos = 0;
      for (int j = 0; j < pix.length; j++)
      {
        int p = pix.element[j];
        rgbBytes[pos++] = (byte) (p & 0xFF);         // Blue
        rgbBytes[pos++] = (byte) ((p >> 8) & 0xFF);  // Green
        rgbBytes[pos++] = (byte) ((p >> 16) & 0xFF); // Red
      }

    }
    else
    {
      rgbLength = pixelCount * 3;
      rgbBytes = new byte[rgbLength];
      int pos = 0;
      for (int j = 0; j < pixelCount; j++)
      {
        int p = pixels[j];
        rgbBytes[pos++] = (byte) (p & 0xFF);         // Blue
        rgbBytes[pos++] = (byte) ((p >> 8) & 0xFF);  // Green
        rgbBytes[pos++] = (byte) ((p >> 16) & 0xFF); // Red
      }
    }
  }

  public void convert(int nColors)
  {
    convert(nColors, true);
  }

  public void convert(int nColors, boolean checkColorCount)
  {
    // With checkColorCount, an image that already has nColors or fewer distinct RGB values is left
    // untouched.
    if(checkColorCount && getNColors() <= nColors) return;

    if(null == rgbBytes)
      fillRgbBytes();

    int sampleFactor = 1;
    // Takes the smallest step whose integer quotient is at most maxSamples: 1,000,000 pixels give
    // 111,111 at step 9 and 100,000 at step 10, so the step is 10.
    while((pixelCount / sampleFactor) > maxSamples)
      sampleFactor++;

    pl quant = new pl(rgbBytes, rgbLength, sampleFactor, nColors);
    byte[] colorTab = quant.process();

    int pos = 0;
    for(int i=0; i<pixelCount; i++)
    {
      int p = pixels[i];
      int alpha = p & 0xFF000000;
      int red   = (p >> 16) & 0xFF;
      int green = (p >> 8)  & 0xFF;
      int blue  = p & 0xFF;

      int index   = quant.map(blue, green, red);

      red   = colorTab[3 * index + 2];
      green = colorTab[3 * index + 1];
      blue  = colorTab[3 * index];

      // The & 0xFF removes sign extension from the table's signed bytes, and the original alpha
      // bits are ORed back in.
      pixels[i] = alpha | ((red & 0xFF) << 16) | ((green & 0xFF) << 8) | (blue & 0xFF);
    }
  }

  public int[] getPixels()
  {
    return pixels;
  }

  public int getNColors()
  {
    // Alpha is masked off below, so pixels that differ only in transparency count as one colour.
    IndexSet indexSet = new IndexSet(103037);
    int ind = 0;

    for(int j=0; j < pixels.length; j++)
    {
      int pix = pixels[j];
      pix &= 0x00FFFFFF; // get rid of alpha channel
      long index = indexSet.get(pix);

      if(index == -1) // non-existent: insert it
      {
        indexSet.put(pix, ind);
        ind++;
      }
    }
    return ind;
  }

  /**
   * Binary search between loNC and hiNC. Each trial converts the original pixels to n colours and
   * measures quality against them. Returns -1 when hiNC already misses the target, or when the
   * meter is interrupted before a result is set.
   */
  public int getOptimalPaletteSize(int originalPaletteSize, int maxPaletteSize, float targetQuality, ProgressMeter progress)
  {
    int retCode = -1;

    if(null!=progress) progress.start("Reducing colors...", 0d, 8d);
    int nPasses = 0;

    // convert overwrites pixels, so each trial and the final exit restore them from this copy, and
    // the image is unchanged on return.
    int[] origPix = new int[pixels.length];
    System.arraycopy(pixels, 0, origPix, 0, pixels.length);
    int hiNC = Math.min(maxPaletteSize, originalPaletteSize), loNC = 1;
    int n = 0;

    // checkColorCount is false so this pass runs even when the image has few colours; its quality
    // is the best any count up to hiNC is expected to reach.
    convert(hiNC, false);
    if(null!=progress)
    {
      nPasses++;
      progress.completed(nPasses);
    }


    float quality;

    // get max quality

    QualityMeter qualityMeter = new QualityMeter(origPix, width, height);
    quality = qualityMeter.getQuality(pixels);

    if(quality >= targetQuality)
    {
      while(true)
      {
        // Example: loNC 1 and hiNC 256 try n 128; a quality below target moves loNC to 128. hiNC
        // only takes counts that met the target, so once the bounds are adjacent n equals loNC and
        // hiNC is returned.
        n = (hiNC + loNC) / 2;
        if(n == loNC)
        {
          retCode = hiNC;
          break;
        }

        System.arraycopy(origPix, 0, pixels, 0, pixels.length);
        convert(n, false);

        quality = qualityMeter.getQuality(pixels, targetQuality);
        if(null != progress)
        {
          nPasses++;
          progress.completed(nPasses);
          if(progress.isInterrupted()) break;
        }

        // A quality within one unit of the target ends the search at once, even when slightly
        // below it.
        if(Math.abs(quality-targetQuality) < 1)
        {
          retCode = n;
          break;
        }
        if(quality < targetQuality)
          loNC = n;
        else
          hiNC = n;
      }
    }
    System.arraycopy(origPix, 0, pixels, 0, pixels.length);

    return retCode;
  }

}
