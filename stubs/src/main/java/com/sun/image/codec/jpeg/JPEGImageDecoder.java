// Stand-in for com.sun.image.codec.jpeg.JPEGImageDecoder (removed from the JDK), over
// javax.imageio.
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

public class JPEGImageDecoder
{
  private InputStream in;

  JPEGImageDecoder(InputStream in)
  {
    this.in = in;
  }

  /**
   * The samples as stored, not converted to RGB: bands 0, 1 and 2 hold Y, Cb and Cr of a colour
   * JPEG, each at full size.
   */
  public Raster decodeAsRaster() throws IOException
  {
    ImageReader reader = createReader();
    try
    {
      return reader.readRaster(0, null);
    }
    finally
    {
      reader.dispose();
    }
  }

  public BufferedImage decodeAsBufferedImage() throws IOException
  {
    ImageReader reader = createReader();
    try
    {
      return reader.read(0);
    }
    finally
    {
      reader.dispose();
    }
  }

  private ImageReader createReader() throws IOException
  {
    Iterator readers = ImageIO.getImageReadersByFormatName("jpeg");
    ImageReader reader = (ImageReader) readers.next();
    reader.setInput(ImageIO.createImageInputStream(in));
    return reader;
  }
}
