/*
 * Counts the distinct ARGB values among the first nPixels entries, numbering each new colour in
 * first-seen order, and reports that count and the mean number of pixels per colour.
 */
package com.brivorio.compress.image;

import com.brivorio.compress.IndexSet;

public class PaletteCounter
{
  private IndexSet colorMap = new IndexSet(100000);
  private int paletteSize;
  private int pixelCount;

  public PaletteCounter(int[] argbPixels, int nPixels)
  {
    pixelCount = nPixels;

    for(int j=0; j < nPixels; j++)
    {
      int pix = argbPixels[j];
      long index = colorMap.get(pix);
      if(index == -1) // inexistent: insert
      {
        colorMap.put(pix, paletteSize);
        paletteSize++;
      }
    }
  }

  public int getPaletteSize()
  {
    return paletteSize;
  }

  public float getPixelsPerColor()
  {
    return (float)pixelCount/paletteSize;
  }
}
