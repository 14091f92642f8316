/*
 * Copies pixels from an image producer into a caller-supplied int array, laid out row by row with
 * the given width. awaitProduction starts production and waits on this object's monitor until
 * imageComplete sets done and calls notifyAll, or until the time limit passes. Meanwhile,
 * setPixels fills the array, provided the first colour model it sees is a 24-bit RGB direct model.
 * The result is true only if production finished without an error or abort.
 */
package com.brivorio.meson.raster;

import java.awt.Image;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.util.Hashtable;

public class MesonRaster$1 implements ImageConsumer {

    private ImageProducer producer;
    private int width;
    private int height;
    private int[] pixels;
    private boolean done;
    private boolean failed;
    private boolean awaitingColorModel;
    private final MesonRaster raster;

    public MesonRaster$1(MesonRaster raster, Image img, int width, int height, int[] pix) {
        this(raster, img.getSource(), width, height, pix);
    }

    public MesonRaster$1(MesonRaster raster, ImageProducer producer, int width, int height, int[] pixels) {
        super();
        this.raster = raster;
        awaitingColorModel = true;
        this.producer = producer;
        this.width = width;
        this.height = height;
        this.pixels = pixels;
    }

    /**
     * A wait of zero or less waits with no time limit. For example, with wait 500 the loop gives
     * up after about 500 ms and the method returns false. The consumer is removed on both paths.
     */
    public synchronized boolean awaitProduction(long wait) throws InterruptedException {
        done = false;
        producer.startProduction(this);
        long end = System.currentTimeMillis() + wait;
        while (!done) {
            long left = end - System.currentTimeMillis();
            if (wait > 0 && left <= 0)
                break;
            wait(wait > 0 ? left : 0);
        }
        producer.removeConsumer(this);
        if (failed || !done)
            return false;
        return true;
    }

    public void setPixels(int x, int y, int w, int h, ColorModel model, int pix[], int off, int scansize) {
        // Only the first call's colour model is checked; later calls reuse that verdict.
        if (awaitingColorModel) {
            checkColorModel(model);
            awaitingColorModel = false;
        }
        if (failed)
            return;
        // Each row copies w ints from pix at off to row y0, starting at column x. With width 100,
        // x 10 and y0 2, the copy lands at index 210. Rows at or past height end the copy.
        for (int y0 = y; y0 < y + h; y0++) {
            if (y0 >= height)
                return;
            System.arraycopy(pix, off, pixels, y0 * width + x, w);
            off += scansize;
        }

    }

    public synchronized void imageComplete(int x) {
        if (x == IMAGEERROR || x == IMAGEABORTED)
            failed = true;
        done = true;
        notifyAll();
    }

    public void setDimensions(int i, int j) {
    }

    public void setHints(int i) {
    }

    public void setProperties(Hashtable h) {
    }

    public void setColorModel(ColorModel colormodel) {
    }

    /**
     * Byte pixels are dropped, so nothing is filled from them.
     */
    public void setPixels(int i, int j, int k, int l, ColorModel colormodel, byte abyte0[], int i1, int j1) {
    }

    // Only 24-bit RGB direct colour models can be copied straight into the pixel buffer
    private void checkColorModel(ColorModel model) {
        if (!(model instanceof DirectColorModel)) {
            failed = true;
            return;
        }
        if (model.getPixelSize() < 24)
            failed = true;
        if (((DirectColorModel) model).getRedMask() != 0xff0000)
            failed = true;
        if (((DirectColorModel) model).getGreenMask() != 65280)
            failed = true;
        if (((DirectColorModel) model).getBlueMask() != 255)
            failed = true;
    }
}
