/*
 * Stand-in for the image reader library com.imagero.reader, which no registry serves. Written
 * from the project's own callers: only what they use, reading through javax.imageio.
 */
package com.imagero.reader;

import java.awt.image.BufferedImage;
import java.awt.image.ImageProducer;

/**
 * The images of one file, read by ReaderFactory.
 */
public class ImageReader
{
    private BufferedImage image;

    ImageReader(BufferedImage image)
    {
        this.image = image;
    }

    /**
     * A producer of the image at index; a file read through javax.imageio holds one image.
     */
    public ImageProducer getProducer(int index)
    {
        if (index != 0) throw new IndexOutOfBoundsException("image " + index);
        return image.getSource();
    }
}
