package com.brivorio.compress.image;

import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Decodes the data blocks of a compressed texture (.kwl, .kif or .jw2, told apart by the first
 * block) into ARGB pixels of the size of the last image the decoder delivered. The pixels are null
 * if decoding failed.
 */
public class BlockDecoder implements ImageConsumer
{
  private int[] pixels;
  private int   width, height;

  public BlockDecoder(byte[][] dataBlocks)
  {
    ProgressiveImageDecoder decoder;
    if((dataBlocks[0][0] & 0xFF) == Jwl2Encoder.MAGIC)
      decoder = new JW2ImageDecoder(this, true);
    else
      decoder = new WaveletImageDecoder(this, true);
    try
    {
      for(int i = 0; i < dataBlocks.length; i++)
        decoder.decode(dataBlocks[i]);
    }
    catch(IOException x)
    {
      pixels = null;
    }
  }

  public int[] getPixels()
  {
    return pixels;
  }

  public int getWidth()
  {
    return width;
  }

  public int getHeight()
  {
    return height;
  }

  public void setDimensions(int width, int height)
  {
    this.width = width;
    this.height = height;
    pixels = new int[width * height];
  }

  public void setPixels(int x, int y, int w, int h, ColorModel model, int[] pix, int off, int scansize)
  {
    for(int j = 0; j < h; j++)
      for(int i = 0; i < w; i++)
        pixels[(y + j) * width + x + i] = model == null ? pix[off + j * scansize + i] : model.getRGB(pix[off + j * scansize + i]);
  }

  public void setPixels(int x, int y, int w, int h, ColorModel model, byte[] pix, int off, int scansize)
  {
    for(int j = 0; j < h; j++)
      for(int i = 0; i < w; i++)
        pixels[(y + j) * width + x + i] = model.getRGB(pix[off + j * scansize + i] & 0xFF);
  }

  public void setProperties(Hashtable properties)
  {
  }

  public void setColorModel(ColorModel model)
  {
  }

  public void setHints(int hints)
  {
  }

  public void imageComplete(int status)
  {
    if(status == IMAGEERROR) pixels = null;
  }
}
