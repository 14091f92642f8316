package com.brivorio.compress.image;

/**
  * Filters every pixel that is not the background colour (the upper left
  * pixel) to twice its colour minus the mean of its eight neighbours. A row
  * following a filtered one is skipped unless the row below the filtered one
  * holds a non-background pixel.
  */
public class ColorSmoother {
  private final int threshold = 10;

  private final int limit = 6;

  public void smooth(
    int[] pixels,
    int width, int height) {
    int w = width;
    // The background is compared as the full ARGB value of the first pixel.
    int background = pixels[0];
    int yMax = height - 1;
    boolean skipNextRow = false;

    for (int y = 0; y < height; y++) {
      if (skipNextRow) {
        skipNextRow = false;
        continue;
      }

      skipNextRow = true;
      int v = y * w;

      // previous scanline (the current one on the first scanline)
      int t = y == 0 ? 0 : v - w;
      int upLeft = pixels[t++];
      int up = pixels[t++];
      int upRight = pixels[t++];

      int s = v;
      int left = pixels[s++];
      int center = pixels[s++];
      int right = pixels[s++];

      // next scanline (the current one on the last scanline)
      int u = y == yMax ? v : v + w;
      int downLeft = pixels[u++];
      int down = pixels[u++];
      int downRight = pixels[u++];

      // Only columns 1 to width - 3 are filtered, so width must be at least 3.
      for (int x1 = v + width - 2, x = v + 1; x < x1; x++) {
        if (center != background) {
          // Sixteen times the centre minus the eight neighbours, shifted right by 3, gives twice
          // the centre minus their mean; centre 100 with neighbours of 80 gives 120.
          int red = (center >>> 12 & 0xff0)
              - ((upLeft >>> 16 & 0xff) + (up >>> 16 & 0xff) + (upRight >>> 16 & 0xff))
              - ((left >>> 16 & 0xff) + (right >>> 16 & 0xff))
              - ((downLeft >>> 16 & 0xff) + (down >>> 16 & 0xff) + (downRight >>> 16 & 0xff));
          int green = (center >>> 4 & 0xff0)
              - ((upLeft >>> 8 & 0xff) + (up >>> 8 & 0xff) + (upRight >>> 8 & 0xff))
              - ((left >>> 8 & 0xff) + (right >>> 8 & 0xff))
              - ((downLeft >>> 8 & 0xff) + (down >>> 8 & 0xff) + (downRight >>> 8 & 0xff));
          int blue = (center << 4 & 0xff0)
              - ((upLeft & 0xff) + (up & 0xff) + (upRight & 0xff))
              - ((left & 0xff) + (right & 0xff))
              - ((downLeft & 0xff) + (down & 0xff) + (downRight & 0xff));

          red >>= 3;
          if (red > 0xff)
            red = 0xff;
          else if (red < 0)
            red = 0;

          green >>= 3;
          if (green > 0xff)
            green = 0xff;
          else if (green < 0)
            green = 0;

          blue >>= 3;
          if (blue > 0xff)
            blue = 0xff;
          else if (blue < 0)
            blue = 0;

          // Alpha is kept from the centre. Left and right come from unfiltered locals, while rows
          // above are read back from pixels and may already be filtered.
          pixels[x] = center & 0xff000000 | red << 16 | green << 8 | blue;
        }

        upLeft = up;
        up = upRight;
        upRight = pixels[t++];
        left = center;
        center = right;
        right = pixels[s++];
        downLeft = down;
        down = downRight;
        downRight = pixels[u++];

        // Row y + 1 is also filtered if the row below holds a non-background pixel.
        if (skipNextRow && downRight != background)
          skipNextRow = false;
      }
    }
  }
}
