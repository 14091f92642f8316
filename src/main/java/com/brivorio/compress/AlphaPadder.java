/*
 * Fills fully transparent pixels of an ARGB pixel array with colours spread in from their opaque
 * neighbours, changing the caller's array in place. getPadded first zeroes and counts the alpha-0
 * pixels. It then runs createOnePixelPad repeatedly, each pass colouring one more ring of zero
 * pixels from the previous pass's result, and finally paints any pixel still zero with
 * backgroundColor. paddedCopy is kept between passes as a scratch buffer the size of the image.
 */
package com.brivorio.compress;

public class AlphaPadder
{
    private int[] pixels;
    private int width;
    private int height;
    /**
     * Total pad depth: padWidth/2 plain passes are followed by padWidth/2 background-mixing
     * passes, so 10 gives 5 of each.
     */
    private int padWidth = 10;
    private int backgroundColor = 0x808080;
    private int transparentCount;
    private int[] paddedCopy;

    public AlphaPadder(int[] pixels, int width, int height)
    {
        this.pixels = pixels;
        this.width = width;
        this.height = height;
    }

    public int[] getPadded()
    {
        countTransparent();
        // With nothing transparent the array is returned untouched.
        if (transparentCount == 0)
            return pixels;

        for (int i = 0; i < padWidth/2; i++)
            createOnePixelPad(false, 0);
        // These passes let up to bgCount+1 transparent neighbours add backgroundColor into the
        // average. i/2 gives bgCount 0, 0, 1, 1, 2 for i = 0..4, so the fill mixes in more grey
        // the further it reaches.
        for (int i = 0; i < padWidth/2; i++)
            createOnePixelPad(true, i/2);
        restoreBackground();
        return pixels;
    }

    private void countTransparent()
    {
        transparentCount = 0;
        int npix = pixels.length;
        for (int i = 0; i < npix; i++)
        {
            if (pixels[i] >>> 24 == 0)
            {
                // Zeroing the colour as well makes 0 the single marker for an empty pixel, which
                // both the pad passes and restoreBackground test for.
                pixels[i] = 0;
                transparentCount++;
            }
        }
    }

    public void createOnePixelPad(boolean bg, int bgCount)
    {
        // Reads come from pixels and writes go to paddedCopy, so a pixel filled in this pass
        // cannot feed its neighbours until the next pass; this limits each pass to one ring.
        if (paddedCopy == null || paddedCopy.length < width*height)
        {
            paddedCopy = new int[width*height];
            System.arraycopy(pixels, 0, paddedCopy, 0, pixels.length);
        }

        int w = width;
        int wm1 = width-1;
        int hm1 = height-1;
        int rc = 0;
        // Border rows and columns are skipped so the 3x3 window never leaves the array;
        // restoreBackground is the only step that changes them.
        for (int y = 1; y < hm1; y++)
        {
            for (int x = 1; x < wm1; x++)
            {
                int r = 0, g = 0, b = 0, c = 0, nb = 0, nbg = 0;
                int i = y*w + x;
                int p = pixels[i];
                if (p != 0)
                    continue;
                nb = c = 0;
                for (int dy = -1; dy <= 1; dy++)
                {
                    int yw = (y+dy)*w;
                    for (int dx = -1; dx <= 1; dx++)
                    {
                        int p1 = pixels[yw + x + dx];
                        if (p1 != 0)
                        {
                            r += (p1 >>> 16) & 0xff;
                            g += (p1 >>> 8) & 0xff;
                            b += (p1) & 0xff;
                            c++;
                            nb++;
                        }
                        else if (bg && nbg <= bgCount)
                        {
                            r += (backgroundColor >>> 16) & 0xff;
                            g += (backgroundColor >>> 8) & 0xff;
                            b += (backgroundColor) & 0xff;
                            c++;
                            nbg++;
                        }
                    }
                }
                // A pixel is filled only when at least two non-zero neighbours exist. For example,
                // neighbours 0xFF0000 and 0x0000FF plus one background sample of 0x808080 give
                // r=(255+0+128)/3=127, g=128/3=42 and b=127.
                if (nb > 1)
                {
                    r = r/c;
                    g = g/c;
                    b = b/c;
                    if (r < 0)
                        r = 0;
                    else if (r > 255)
                        r = 255;
                    if (g < 0)
                        g = 0;
                    else if (g > 255)
                        g = 255;
                    if (b < 0)
                        b = 0;
                    else if (b > 255)
                        b = 255;
                    // The result carries no alpha bits, so the pixel stays transparent while
                    // holding a colour; an average of exactly 0 leaves it marked empty.
                    paddedCopy[y*w+x] = (r << 16) | (g << 8) | b;
                    rc++;
                }
            }
        }
        // Copying back keeps pixels and paddedCopy identical at the start of every pass.
        System.arraycopy(paddedCopy, 0, pixels, 0, pixels.length);
    }

    private void restoreBackground()
    {
        int npix = pixels.length;
        for (int i = 0; i < npix; i++)
        {
            if (pixels[i] == 0)
                pixels[i] = backgroundColor;
        }
    }
}
