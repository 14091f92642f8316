/*
 * Stand-in for the image reader library com.imagero.reader, which no registry serves. Written
 * from the project's own callers: only what they use, reading through javax.imageio.
 */
package com.imagero.reader;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Picks a reader for an image file by its content.
 */
public class ReaderFactory
{
    /**
     * Returns a reader holding the file's image, or null if no reader knows its format.
     */
    public static ImageReader createReader(String path) throws IOException
    {
        BufferedImage image = ImageIO.read(new File(path));
        return image == null ? null : new ImageReader(image);
    }
}
