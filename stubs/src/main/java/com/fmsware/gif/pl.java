// Stand-in for com.fmsware.gif.pl, the colour quantizer that compress.image.PaletteReducer calls
// (no registry serves it). It reduces to any palette size by median cut, with the members
// PaletteReducer calls.
package com.fmsware.gif;

public class pl
{
  private byte[] pixels;     // blue, green, red triples
  private int    length;
  private int    sample;
  private int    colors;
  private int[]  palette;    // 0xRRGGBB
  private int    paletteLength;
  private int[]  cacheKeys = new int[1 << 16];
  private int[]  cacheIndices = new int[1 << 16];

  /**
   * bgr holds len bytes, three a pixel; every sample-th pixel is looked at.
   */
  public pl(byte[] bgr, int len, int sample, int colors)
  {
    this.pixels = bgr;
    this.length = len;
    this.sample = sample < 1 ? 1 : sample;
    this.colors = colors < 1 ? 1 : colors;
  }

  /**
   * Returns the palette, colors triples of blue, green, red; entries beyond the colours found
   * are black.
   */
  public byte[] process()
  {
    int n = length / 3;
    int[] rgb = new int[(n + sample - 1) / sample];
    int count = 0;
    for(int i = 0; i < n; i += sample)
      rgb[count++] = (pixels[3 * i + 2] & 0xFF) << 16 | (pixels[3 * i + 1] & 0xFF) << 8 | (pixels[3 * i] & 0xFF);

    // boxes are ranges of rgb; each split sorts the widest box along its widest channel and
    // halves it at the median
    int[] starts = new int[colors + 1];
    int[] ranges = new int[colors];
    int[] shifts = new int[colors];
    int boxes = 1;
    starts[1] = count;
    measure(rgb, starts, 0, ranges, shifts);
    int[] sorted = new int[count];
    while(boxes < colors)
    {
      int best = -1, bestRange = 0;
      for(int b = 0; b < boxes; b++)
      {
        if(ranges[b] > bestRange)
        {
          bestRange = ranges[b];
          best = b;
        }
      }
      if(best == -1) break;
      int lo = starts[best], hi = starts[best + 1], shift = shifts[best];
      int[] histogram = new int[257];
      for(int i = lo; i < hi; i++)
        histogram[((rgb[i] >> shift) & 0xFF) + 1]++;
      for(int c = 1; c <= 256; c++)
        histogram[c] += histogram[c - 1];
      for(int i = lo; i < hi; i++)
        sorted[histogram[(rgb[i] >> shift) & 0xFF]++] = rgb[i];
      System.arraycopy(sorted, 0, rgb, lo, hi - lo);
      // the median, moved so that equal values stay in one box and neither box is empty
      int mid = lo + (hi - lo) / 2;
      int v = (rgb[mid] >> shift) & 0xFF;
      while(mid > lo && ((rgb[mid - 1] >> shift) & 0xFF) == v) mid--;
      if(mid == lo)
        while(mid < hi && ((rgb[mid] >> shift) & 0xFF) == v) mid++;
      System.arraycopy(starts, best + 1, starts, best + 2, boxes - best);
      System.arraycopy(ranges, best + 1, ranges, best + 2, boxes - best - 1);
      System.arraycopy(shifts, best + 1, shifts, best + 2, boxes - best - 1);
      starts[best + 1] = mid;
      boxes++;
      measure(rgb, starts, best, ranges, shifts);
      measure(rgb, starts, best + 1, ranges, shifts);
    }

    palette = new int[colors];
    paletteLength = count == 0 ? 0 : boxes;
    byte[] table = new byte[3 * colors];
    for(int b = 0; b < paletteLength; b++)
    {
      long r = 0, g = 0, bl = 0;
      int size = starts[b + 1] - starts[b];
      for(int i = starts[b]; i < starts[b + 1]; i++)
      {
        r += (rgb[i] >> 16) & 0xFF;
        g += (rgb[i] >> 8) & 0xFF;
        bl += rgb[i] & 0xFF;
      }
      int color = (int)((r + size / 2) / size) << 16 | (int)((g + size / 2) / size) << 8 | (int)((bl + size / 2) / size);
      palette[b] = color;
      table[3 * b] = (byte)color;
      table[3 * b + 1] = (byte)(color >> 8);
      table[3 * b + 2] = (byte)(color >> 16);
    }
    return table;
  }

  /**
   * The widest channel of box b and its range of values.
   */
  private static void measure(int[] rgb, int[] starts, int b, int[] ranges, int[] shifts)
  {
    ranges[b] = 0;
    for(int shift = 0; shift <= 16; shift += 8)
    {
      int min = 255, max = 0;
      for(int i = starts[b]; i < starts[b + 1]; i++)
      {
        int c = (rgb[i] >> shift) & 0xFF;
        if(c < min) min = c;
        if(c > max) max = c;
      }
      if(max - min > ranges[b])
      {
        ranges[b] = max - min;
        shifts[b] = shift;
      }
    }
  }

  /**
   * Index of the nearest palette colour.
   */
  public int map(int b, int g, int r)
  {
    int key = r << 16 | g << 8 | b;
    int slot = (key ^ (key >>> 12)) & 0xFFFF;
    if(cacheKeys[slot] == key + 1) return cacheIndices[slot];
    int best = 0, bestDistance = Integer.MAX_VALUE;
    for(int i = 0; i < paletteLength; i++)
    {
      int dr = ((palette[i] >> 16) & 0xFF) - r;
      int dg = ((palette[i] >> 8) & 0xFF) - g;
      int db = (palette[i] & 0xFF) - b;
      int d = dr * dr + dg * dg + db * db;
      if(d < bestDistance)
      {
        bestDistance = d;
        best = i;
      }
    }
    cacheKeys[slot] = key + 1;
    cacheIndices[slot] = best;
    return best;
  }
}
