package com.brivorio.compress.image;

import com.brivorio.compress.BitOutputStream;
import com.brivorio.compress.ValueEncoder;
import com.brivorio.image.ImageEncoder;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Writes a JWL texture as ImageDecoderJWL reads it: [the alpha mask at half size as a grey GIF]
 * then a JPEG at half size, whose luma samples become the low band of one level of the integer
 * wavelet (WaveletTransform), then one block with the other three bands of the full size luma,
 * quantized with one step.
 */
public class JwlEncoder
{
  private static final int SAMPLING_444 = 0x444;

  private int[]   pixels;
  private int     width, height;
  private float   jpegQuality;
  private int     quantStep;
  private boolean alpha;
  private byte[][] dataBlocks;

  public JwlEncoder(int[] pixels, int width, int height, float jpegQuality, int quantStep, boolean alpha)
  {
    this.pixels = pixels;
    this.width = width;
    this.height = height;
    this.jpegQuality = jpegQuality;
    this.quantStep = Math.max(1, Math.min(255, quantStep));
    this.alpha = alpha;
  }

  /**
   * Returns false if the image is too small or a block could not be written.
   */
  public boolean encode()
  {
    if(width < 2 || height < 2) return false;
    int n = width * height;
    int w0 = (width + 1) / 2, h0 = (height + 1) / 2;
    int[][] rgb = new int[3][n];
    int[] luma = new int[n];
    boolean transparent = false;
    for(int i = 0; i < n; i++)
    {
      int p = pixels[i];
      for(int c = 0; c < 3; c++)
        rgb[c][i] = (p >> (16 - 8 * c)) & 0xFF;
      luma[i] = Math.round(0.299f * rgb[0][i] + 0.587f * rgb[1][i] + 0.114f * rgb[2][i]);
      if((p >>> 24) != 0xFF) transparent = true;
    }
    // the low bands of the colour planes make the JPEG, so that its luma is the luma's low band
    BufferedImage base = new BufferedImage(w0, h0, BufferedImage.TYPE_INT_RGB);
    for(int c = 0; c < 3; c++)
      WaveletTransform.transform(rgb[c], 0, 0, width, height, width);
    for(int y = 0; y < h0; y++)
    {
      for(int x = 0; x < w0; x++)
      {
        int p = 0;
        for(int c = 0; c < 3; c++)
          p = p << 8 | Math.max(0, Math.min(255, rgb[c][y * width + x]));
        base.setRGB(x, y, p);
      }
    }
    WaveletTransform.transform(luma, 0, 0, width, height, width);
    try
    {
      byte[] jpeg = ImageEncoder.encode(base, Math.round(jpegQuality), SAMPLING_444, 1.0f);
      byte[] detail = detailBlock(luma, w0, h0);
      if(alpha && transparent)
        dataBlocks = new byte[][] {alphaBlock(w0, h0), jpeg, detail};
      else
        dataBlocks = new byte[][] {jpeg, detail};
      return true;
    }
    catch(IOException x)
    {
      return false;
    }
  }

  private byte[] detailBlock(int[] luma, int w0, int h0) throws IOException
  {
    int[][] bands = {{w0, 0, width - w0, h0}, {0, h0, w0, height - h0}, {w0, h0, width - w0, height - h0}};
    int[][] q = new int[3][];
    for(int b = 0; b < 3; b++)
    {
      q[b] = new int[bands[b][2] * bands[b][3]];
      for(int y = 0; y < bands[b][3]; y++)
      {
        for(int x = 0; x < bands[b][2]; x++)
        {
          int d = luma[(bands[b][1] + y) * width + bands[b][0] + x];
          int k = (Math.abs(d) + 2 * quantStep / 5) / quantStep;
          q[b][y * bands[b][2] + x] = d < 0 ? -k : k;
        }
      }
    }
    ValueEncoder values = new ValueEncoder(6);
    BitOutputStream scratch = new BitOutputStream(new ByteArrayOutputStream());
    for(int b = 0; b < 3; b++)
      writeBand(q[b], bands[b], scratch, values);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    BitOutputStream out = new BitOutputStream(bytes);
    out.writeBits(Jwl2Encoder.MAGIC, 8, true);
    out.writeBits(0, 8, true);
    out.writeBits(width, 16, true);
    out.writeBits(height, 16, true);
    out.writeBits(0, 8, true);       // encoder version
    out.writeBits(0, 32, true);
    out.writeBits(0, 32, true);
    values.writeHeader(out);
    for(int b = 0; b < 3; b++)
      writeBand(q[b], bands[b], out, values);
    out.flush(true);
    return bytes.toByteArray();
  }

  /**
   * A TileDecoder band: its step, then its tree.
   */
  private void writeBand(int[] q, int[] band, BitOutputStream out, ValueEncoder values) throws IOException
  {
    out.writeBits(quantStep, 8, true);
    new WaveletEncoder.BandTree(q, band[2], band[3], out, values).write(true, 0, 0, band[2], band[3]);
  }

  /**
   * Alpha averaged over 2x2 pixels, as grey levels of a GIF.
   */
  private byte[] alphaBlock(int w0, int h0) throws IOException
  {
    byte[] levels = new byte[256];
    for(int i = 0; i < 256; i++)
      levels[i] = (byte)i;
    BufferedImage mask = new BufferedImage(w0, h0, BufferedImage.TYPE_BYTE_INDEXED,
        new IndexColorModel(8, 256, levels, levels, levels));
    byte[] samples = new byte[w0 * h0];
    for(int y = 0; y < h0; y++)
    {
      for(int x = 0; x < w0; x++)
      {
        int sum = 0, count = 0;
        for(int j = 2 * y; j < Math.min(2 * y + 2, height); j++)
          for(int i = 2 * x; i < Math.min(2 * x + 2, width); i++, count++)
            sum += pixels[j * width + i] >>> 24;
        samples[y * w0 + x] = (byte)((sum + count / 2) / count);
      }
    }
    mask.getRaster().setDataElements(0, 0, w0, h0, samples);
    return writeGif(mask);
  }

  /**
   * A GIF written line by line, not interlaced; also used by Jwl2Encoder.
   */
  static byte[] writeGif(BufferedImage image) throws IOException
  {
    Iterator writers = ImageIO.getImageWritersByFormatName("gif");
    ImageWriter writer = (ImageWriter)writers.next();
    ImageWriteParam param = writer.getDefaultWriteParam();
    param.setProgressiveMode(ImageWriteParam.MODE_DISABLED);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ImageOutputStream out = ImageIO.createImageOutputStream(bytes);
    writer.setOutput(out);
    writer.write(null, new IIOImage(image, null, null), param);
    out.close();
    writer.dispose();
    return bytes.toByteArray();
  }

  public byte[][] getDataBlocks()
  {
    return dataBlocks;
  }

  public boolean hasAlphaChannel()
  {
    return dataBlocks != null && dataBlocks.length == 3;
  }
}
