/*
 * Draws a cursor image at a given opacity by picking one of twenty copies made in advance, whose
 * alpha channel is scaled from fully transparent up to the original. The constructor builds the
 * copies after waiting for the image to report its size; draw picks the nearest copy and shifts it
 * down and right as opacity drops.
 */
package com.brivorio.meson.gl.remote;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;

public class MesonGLClientHandCursor {

    private int imageCount = 20;
    private Image cursorImage;
    private Image[] alphaImages = new Image[imageCount];


    public MesonGLClientHandCursor(Image cursorImage) {

        this.cursorImage = cursorImage;

        buildAlphaImages();

    }

    /******************************************/

    public void draw(Graphics g, int x, int y, float alpha) {

        Image image = cursorImage;

        if (alpha < 1.0f) {

            // Rounds to the nearest copy: alpha 0.5 gives 0.5 * 19 + 0.5 = 10, a copy at 10/19 of
            // the original opacity; alpha 1 or more uses the original image.
            int index = (int) (alpha * (imageCount - 1) + 0.5f);

            if (index > imageCount - 1)
                index = imageCount - 1;

            if (index < 0)
                index = 0;

            image = alphaImages[index];

        }

        // The offset grows from 0 at full opacity to 8 pixels at zero, e.g. 4 pixels right and
        // down at alpha 0.5.
        g.drawImage(image, x + (int) (8.0f * (1.0f - alpha)),
                (int) (y + (1.0f - alpha) * 8.0f), null);

    }

    /******************************************/

    private void buildAlphaImages() {

        // Width and height are -1 until the image has loaded, so the loop sleeps in 32 ms steps
        // until both are known, holding up the constructor.
        int w = cursorImage.getWidth(null);
        int h = cursorImage.getHeight(null);

        // wait for the image to load

        do {
            try {
                Thread.sleep(32);
            }
            catch (InterruptedException e) {
            }

            w = cursorImage.getWidth(null);
            h = cursorImage.getHeight(null);

        }
        while (w == -1 || h == -1);

        int[] pixel = new int[w * h];

        PixelGrabber pixelGrabber = new PixelGrabber(cursorImage, 0, 0, w, h,
                pixel, 0, w);

        try {
            pixelGrabber.grabPixels();
        }
        catch (Exception e) {
            e.printStackTrace(System.out);
        }


        float alphaFactor = 0.0f;
        float alphaStep = 1.0f / (float) (imageCount - 1);

        for (int i = 0; i < imageCount; i++) {

            buildAlphaImage(pixel, w, h, i, alphaFactor);

            alphaFactor += alphaStep;

        }

    }

    /******************************************/

    private void buildAlphaImage(int[] origPixel, int w, int h, int index, float alphaFactor) {

        int[] pixel = new int[w * h];

        for (int i = 0; i < pixel.length; i++) {

            // Only the alpha byte is scaled and the RGB bits pass through unchanged; the copy at
            // index i uses the factor i/19.
            int a = (origPixel[i] >> 24) & 0xff;

            a = (int) (a * alphaFactor);

            if (a < 0)
                a = 0;
            if (a > 255)
                a = 255;

            pixel[i] = (origPixel[i] & 0xffffff | (a << 24));

        }

        alphaImages[index] = Toolkit.getDefaultToolkit().createImage(
                new MemoryImageSource(w, h, pixel, 0, w));

    }

}
