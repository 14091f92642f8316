package com.brivorio.image;

import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Writes an image as a JPEG. The sampling code holds one hex digit per component, luma first: 4
 * keeps the component whole and any other digit halves it both ways, so 1041 (0x411) gives 4:2:0
 * and 1092 (0x444) no subsampling.
 */
public class ImageEncoder
{
  /**
   * quality runs from 0 to 100. Every caller passes 1 as the last argument, which changes
   * nothing. A write error is only printed, and the bytes written so far are returned.
   */
  public static byte[] encode(Image image, int quality, int sampling, float scale)
  {
    BufferedImage buffered = toBufferedImage(image);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(out);
    JPEGEncodeParam param = encoder.getDefaultJPEGEncodeParam(buffered);
    for (int c = 0; c < 3; c++)
    {
      int factor = ((sampling >> (8 - 4 * c)) & 0xF) == 4 ? 1 : 2;
      param.setHorizontalSubsampling(c, factor);
      param.setVerticalSubsampling(c, factor);
    }
    param.setQuality(0.01f * quality, true);
    encoder.setJPEGEncodeParam(param);
    try
    {
      encoder.encode(buffered);
    }
    catch (IOException x)
    {
      x.printStackTrace(System.out);
    }
    return out.toByteArray();
  }

  private static BufferedImage toBufferedImage(Image image)
  {
    if (image instanceof BufferedImage)
      return (BufferedImage) image;
    PixelGrabber grabber = new PixelGrabber(image, 0, 0, -1, -1, true);
    try
    {
      grabber.grabPixels();
    }
    catch (InterruptedException x)
    {
    }
    int w = grabber.getWidth(), h = grabber.getHeight();
    BufferedImage buffered = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    buffered.setRGB(0, 0, w, h, (int[]) grabber.getPixels(), 0, w);
    return buffered;
  }
}
