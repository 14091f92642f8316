/*
 * Produces resized copies of AWT images as ARGB BufferedImages. The core rescale overload draws
 * the source into a new image, using bilinear interpolation whenever scaling applies, and keeps
 * redrawing until the image has fully loaded. Images with alpha take a separate path: their pixels
 * are grabbed, optionally edge-padded by AlphaPadder and split into a grey alpha image and an
 * opaque colour image. Each of these is scaled through the core overload to the same size, and the
 * two are then recombined. The other overloads only supply defaults, where a width of -1 means the
 * size is derived from scale.
 */
package com.brivorio.compress;

import com.brivorio.ui.ImageLoadObserver;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;

public class ImageScaler {

    /**
     * Creates and returns a new <code>BufferedImage</code> object at the specified
     * scale.
     * @return <code>BufferedImage</code> at the specified scale.
     */
    public static BufferedImage rescale(Image originalImage, float scale, boolean hasAlpha) {
        return rescale(originalImage, scale, -1, -1, hasAlpha);
    }

    /**
     * Creates and returns a new <code>BufferedImage</code> object at the specified
     * scale.
     */
    public static BufferedImage rescale(Image img, float scale)
    {
        return rescale(img, scale, -1, -1, false);
    }

    public static BufferedImage rescale(Image img, float scale, int w, int h)
    {
        if (img == null)
            return null;

        ImageLoadObserver.waitForSize(img, 60000L);

        int imgWidth=img.getWidth(null);
        int imgHeight=img.getHeight(null);
        
        // A w of -1 alone selects the size from scale and overwrites h. For example, a 101x40
        // image at 0.5 becomes (int)(50.5+0.5)=51 by (int)(20.5)=20.
        if (w == -1)
        {
            w = imgWidth;
            h = imgHeight;
            if (scale != 1.0f)
            {
                w = (int)((float)imgWidth * scale + 0.5f);
                h = (int)((float)imgHeight * scale + 0.5f);
            }
        }
        else if (w != imgWidth || h != imgHeight)
            scale = 0.5f;

        // Very small scales can round to 0, for example 0.001 on 100 pixels gives 0, and
        // BufferedImage needs at least 1.
        if (w <= 0)
            w = 1;
        if (h <= 0)
            h = 1;

        BufferedImage bimg=null;
        Graphics2D gfx = null;
        
        bimg=new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);

        try
        {
            gfx = bimg.createGraphics();
            if (scale != 1.0f)
            {
                gfx.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            }

            ImageLoadObserver observer = new ImageLoadObserver();

            while (true)
            {
                // On a Mac OS name the image is drawn once unscaled at the origin before each
                // scaled draw.
                if (System.getProperty("os.name").startsWith("Mac"))
                    gfx.drawImage(img, 0, 0, null);
                
                // drawImage returns true only once the whole image has been drawn. Otherwise the
                // loop waits on the observer and retries, and it gives up with a message when
                // waitForPixels reports a timeout, returning whatever was drawn so far.
                if (gfx.drawImage(img, 0, 0, w, h, 0, 0, imgWidth, imgHeight, observer))
                    break;
                if (!observer.waitForPixels(60000L))
                {
                    System.err.println("Timed out waiting for pixels.");
                    break;
                }
            }
        }
        finally
        {
            if (gfx != null)
                gfx.dispose();
        }

        return bimg;
    }

    public static BufferedImage rescale(Image img, float scale, int w, int h, boolean hasAlpha)
    {
        return rescale(img, scale, w, h, hasAlpha, true);
    }

    public static BufferedImage rescale(Image img, float scale, int w, int h, boolean hasAlpha,
                                        boolean alphaPadding)
    {
        // Without alpha the opaque path is used directly; the same path is the fallback below when
        // pixels cannot be grabbed.
        if (!hasAlpha)
            return rescale(img, scale, w, h);

        ImageLoadObserver.waitForSize(img, 60000L);

        int iw = img.getWidth(null);
        int ih = img.getHeight(null);
        int pix[]=new int[iw*ih];
        int alphaPixels[]=new int[iw*ih];
        int colorPixels[]=new int[iw*ih];

        try
        {
            PixelGrabber pg = new PixelGrabber(img, 0, 0, iw, ih, pix, 0, iw);
            if (!pg.grabPixels())
                return rescale(img, scale, w, h);
        }
        catch(Exception exc)
        {
            exc.printStackTrace();
            // Restores the interrupt flag, which catching InterruptedException clears, before
            // falling back.
            if (exc instanceof InterruptedException)
                Thread.currentThread().interrupt();
            return rescale(img, scale, w, h);
        }

        if (alphaPadding)
        {
            AlphaPadder p = new AlphaPadder(pix, iw, ih);
            // The padder works in place, so pix is the same array; its transparent pixels now
            // carry neighbouring colours while keeping alpha 0.
            pix = p.getPadded();
        }

        // split into a grey image of the alpha channel and an opaque color image
        for (int i = 0; i < pix.length; i++)
        {
            int a = pix[i] >>> 24;
            // The alpha byte is copied into R, G and B so the scaler interpolates it like a
            // colour; for example, alpha 0x80 becomes 0xFF808080.
            alphaPixels[i] = 0xff000000 | (a << 16) | (a << 8) | a;
            colorPixels[i] = pix[i] | 0xff000000;
        }

        BufferedImage alphaImage = new BufferedImage(iw, ih, BufferedImage.TYPE_INT_RGB);
        alphaImage.setRGB(0, 0, iw, ih, alphaPixels, 0, iw);
        alphaImage = ImageScaler.rescale(alphaImage, scale, w, h);
        // Taking w and h from the scaled alpha image resolves any -1 sizes, so the colour image is
        // scaled to exactly the same dimensions.
        w = alphaImage.getWidth();
        h = alphaImage.getHeight();
        alphaPixels = new int[w*h];
        alphaImage.getRGB(0, 0, w, h, alphaPixels, 0, w);

        BufferedImage colorImage = new BufferedImage(iw, ih, BufferedImage.TYPE_INT_RGB);
        colorImage.setRGB(0, 0, iw, ih, colorPixels, 0, iw);
        colorImage = ImageScaler.rescale(colorImage, scale, w, h);
        colorPixels = new int[w*h];
        colorImage.getRGB(0, 0, w, h, colorPixels, 0, w);

        for (int i = 0; i < alphaPixels.length; i++)
            alphaPixels[i] = (alphaPixels[i] << 24) | (colorPixels[i] & 0x00ffffff);

        // The core overload returned the scaled alpha image as TYPE_INT_ARGB, so it can hold the
        // combined pixels and is reused as the result.
        alphaImage.setRGB(0, 0, w, h, alphaPixels, 0, w);
        return alphaImage;
    }
}
