package com.brivorio.compress.image;

import com.brivorio.compress.BitOutputStream;
import com.brivorio.compress.ValueEncoder;
import com.brivorio.compress.lossless.LosslessEncoder;
import com.brivorio.compress.shared.BitInputStream;
import com.brivorio.image.ImageEncoder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;
import javax.imageio.ImageIO;

/**
 * Writes a JW2 texture as JW2ImageDecoder reads it, one data block each: the header, [the alpha
 * channel, lossless or as an alpha grid], [the region-of-interest mask], a JPEG at a quarter of
 * the size, then two blocks of the integer wavelet (WaveletTransform): the half size level, whose
 * low band is the JPEG, and the full size level, in strips of the strip height when that is set.
 * Colours are the reversible Y, R-G, B-G; with 1.5 channels the chroma has no full size level,
 * with one channel it is a constant.
 *
 * A band's quantizer step is the compression factor, divided by the colour compression for
 * chroma, 2^power0 times coarser on the full size level and 2^power1 times finer on the half size
 * one.
 */
public class Jwl2Encoder
{
  static final int MAGIC = 0xDA;
  static final int VERSION = 2;
  private static final int ROI_CELL_SIZE = 8;
  private static final int GRID_TILE = 8;
  private static final int SAMPLING_444 = 0x444;

  private int[]   pixels;
  private int     width, height;
  private int     subsampling;      // 0: one channel, 1: 1.5 channels, 2: three
  private float   jpegQuality, colorCompression;
  private boolean alpha;
  private float   power0, power1;
  private boolean correction, alphaGrid;
  private int     alphaStep = 1;
  private float   sharpening;
  private int     stripHeight;
  private int     waveletNoise;
  private int     roiParam;
  private PixelRegion roi;

  private float   compression;
  private byte[][] dataBlocks;
  private float   bpp;

  // state of one encoding
  private RoiDecoder roiMask;
  private int     l1Width, l1Height, baseWidth, baseHeight;

  /**
   * nChannels 1, 1.5 or 3; jpegQuality of the base JPEG, 0 to 100. There is one bit allocation,
   * the one above, whatever bitAllocVersion names.
   */
  public Jwl2Encoder(int[] pixels, int width, int height, float nChannels, float jpegQuality, float colorCompression,
                     boolean alpha, String bitAllocVersion, float power0, float power1)
  {
    this.pixels = pixels;
    this.width = width;
    this.height = height;
    subsampling = nChannels < 1.25f ? 0 : nChannels < 2 ? 1 : 2;
    this.jpegQuality = jpegQuality;
    this.colorCompression = colorCompression;
    this.alpha = alpha;
    this.power0 = power0;
    this.power1 = power1;
  }

  /**
   * With correction the JPEG's colour errors are sent too, as three planes in the header block.
   */
  public void setCorrection(boolean correction)
  {
    this.correction = correction;
  }

  /**
   * Alpha as a grid of repeated 8x8 tiles (AlphaGridDecoder) instead of a lossless block.
   */
  public void setAlphaGridEncoding(boolean grid)
  {
    alphaGrid = grid;
  }

  /**
   * Alpha values are rounded to multiples of step, 255 excepted.
   */
  public void setAlphaQuantizerStep(int step)
  {
    alphaStep = Math.max(1, step);
  }

  /**
   * Full size details are enlarged by 1 + coefficient.
   */
  public void setSharpening(float coefficient)
  {
    sharpening = coefficient;
  }

  /**
   * Rows of a full size strip (even, at most 254); 0 writes that level whole.
   */
  public void setStripHeight(int rows)
  {
    stripHeight = Math.max(0, Math.min(254, rows & ~1));
  }

  /**
   * 0: none; 1: noise added where details are zero; n: only noise, in steps of n.
   */
  public void setWaveletNoise(int noise)
  {
    waveletNoise = Math.max(0, Math.min(255, noise));
  }

  /**
   * Steps inside the region are divided by divisor.
   */
  public void setROI(int divisor, PixelRegion region)
  {
    roiParam = Math.max(1, Math.min(255, divisor));
    roi = region;
  }

  public void encode(float compression)
  {
    this.compression = compression;
    try
    {
      Vector blocks = new Vector();
      encodeBlocks(blocks);
      dataBlocks = new byte[blocks.size()][];
      blocks.copyInto(dataBlocks);
    }
    catch(IOException x)
    {
      throw new IllegalStateException(x.getMessage());
    }
    int total = 0;
    for(int i = 0; i < dataBlocks.length; i++)
      total += dataBlocks[i].length;
    dataBlocks[0][2] = (byte)(total >> 16);
    dataBlocks[0][3] = (byte)(total >> 8);
    dataBlocks[0][4] = (byte)total;
    bpp = total * 8f / (width * height);
  }

  /**
   * Quality: finds the largest compression factor that keeps that quality (QualityMeter); file
   * size: the smallest whose blocks fit in target bytes. Then encodes with it.
   */
  public void encode(float target, boolean isQuality)
  {
    float lo = 0.5f, hi = 255;
    for(int i = 8; i > 0; i--)
    {
      float factor = (float)Math.sqrt(lo * hi);
      encode(factor);
      boolean compressMore;
      if(isQuality)
      {
        BlockDecoder decoded = new BlockDecoder(dataBlocks);
        compressMore = decoded.getPixels() != null
            && new QualityMeter(pixels, width, height).getQuality(decoded.getPixels()) >= target;
      }
      else
        compressMore = bpp * width * height / 8 > target;
      if(compressMore) lo = factor;
      else hi = factor;
    }
    encode(isQuality ? lo : hi);
  }

  public byte[][] getDataBlocks()
  {
    return dataBlocks;
  }

  public float getCompFactor()
  {
    return compression;
  }

  public float getBPP()
  {
    return bpp;
  }

  private int step(int level, int plane)
  {
    float s = compression;
    if(plane > 0 && colorCompression > 0) s /= colorCompression;
    s *= (float)Math.pow(2, level == 2 ? power0 : -power1);
    return Math.max(1, Math.min(255, Math.round(s)));
  }

  private void encodeBlocks(Vector blocks) throws IOException
  {
    int n = width * height;
    int strip = stripHeight;
    int rows = strip > 0 ? (height + strip - 1) / strip * strip : height;
    // Y, R-G, B-G at full size, rows past the image repeating the last one
    int[][] full = new int[3][width * rows];
    long sumU = 0, sumV = 0;
    for(int y = 0; y < rows; y++)
    {
      for(int x = 0; x < width; x++)
      {
        int p = pixels[Math.min(y, height - 1) * width + x];
        int r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, b = p & 0xFF;
        full[0][y * width + x] = (r + 2 * g + b) / 4;
        full[1][y * width + x] = r - g;
        full[2][y * width + x] = b - g;
        if(y < height)
        {
          sumU += r - g;
          sumV += b - g;
        }
      }
    }
    l1Width = (width + 1) / 2;
    l1Height = (height + 1) / 2;
    baseWidth = (l1Width + 1) / 2;
    baseHeight = (l1Height + 1) / 2;
    int[][] half = new int[3][l1Width * l1Height];
    for(int c = 0; c < 3; c++)
    {
      if(strip > 0)
      {
        for(int y0 = 0; y0 < rows; y0 += strip)
          WaveletTransform.transform(full[c], 0, y0, width, strip, width);
        for(int y = 0; y < l1Height; y++)
          System.arraycopy(full[c], (y / (strip / 2) * strip + y % (strip / 2)) * width, half[c], y * l1Width, l1Width);
      }
      else
      {
        WaveletTransform.transform(full[c], 0, 0, width, height, width);
        for(int y = 0; y < l1Height; y++)
          System.arraycopy(full[c], y * width, half[c], y * l1Width, l1Width);
      }
      WaveletTransform.transform(half[c], 0, 0, l1Width, l1Height, l1Width);
    }
    if(sharpening != 0)
    {
      for(int y = 0; y < rows; y++)
        for(int x = 0; x < width; x++)
          if(x >= l1Width || (strip > 0 ? y % strip >= strip / 2 : y >= l1Height))
            full[0][y * width + x] = Math.round(full[0][y * width + x] * (1 + sharpening));
    }

    // the quarter size JPEG whose Y, R-G, B-G are the low bands
    int[] target = new int[baseWidth * baseHeight * 3];
    BufferedImage base = new BufferedImage(baseWidth, baseHeight, BufferedImage.TYPE_INT_RGB);
    int offsetU = (int)(sumU / n), offsetV = (int)(sumV / n);
    for(int y = 0; y < baseHeight; y++)
    {
      for(int x = 0; x < baseWidth; x++)
      {
        int i = y * l1Width + x;
        int u = subsampling > 0 ? half[1][i] : offsetU, v = subsampling > 0 ? half[2][i] : offsetV;
        int g = half[0][i] - ((u + v) >> 2);
        int t = 3 * (y * baseWidth + x);
        target[t] = subsampling > 0 ? u + g : half[0][i];
        target[t + 1] = subsampling > 0 ? g : half[0][i];
        target[t + 2] = subsampling > 0 ? v + g : half[0][i];
        base.setRGB(x, y, clamp(target[t]) << 16 | clamp(target[t + 1]) << 8 | clamp(target[t + 2]));
      }
    }
    byte[] jpeg = ImageEncoder.encode(base, Math.round(jpegQuality), SAMPLING_444, 1.0f);

    roiMask = null;
    byte[] roiBlock = null;
    if(roi != null && !roi.isEmpty())
    {
      int cols = width / ROI_CELL_SIZE + 1, cellRows = height / ROI_CELL_SIZE + 1;
      boolean[] cells = new boolean[cols * cellRows];
      for(int y = 0; y < height; y++)
        for(int x = 0; x < width; x++)
          if(roi.belongsTo(x, y)) cells[(y / ROI_CELL_SIZE) * cols + x / ROI_CELL_SIZE] = true;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      BitOutputStream out = new BitOutputStream(bytes);
      out.writeBits(WaveletEncoder.MAGIC, 8, true);
      WaveletEncoder.writeRoi(out, cells, cols, cellRows, ROI_CELL_SIZE);
      roiBlock = bytes.toByteArray();
      roiMask = new RoiDecoder(width, height, new BitInputStream(roiBlock, 1));
      roiMask.decode();
    }

    blocks.addElement(headerBlock(jpeg, target, offsetU, offsetV));
    if(alpha) alphaBlocks(blocks);
    if(roiBlock != null) blocks.addElement(roiBlock);
    blocks.addElement(jpeg);

    // half size level
    int planes = subsampling > 0 ? 3 : 1;
    int[][] rects = bands(l1Width, l1Height, 0);
    Vector bands = new Vector();
    for(int c = 0; c < planes; c++)
      for(int b = 0; b < 3; b++)
        bands.addElement(band(half[c], l1Width, rects[b], step(1, c), 4, 0));
    blocks.addElement(levelBlock(1, bands, 0));

    // full size level, whole or in strips
    planes = subsampling == 2 ? 3 : 1;
    bands = new Vector();
    for(int y0 = 0; y0 < rows; y0 += strip > 0 ? strip : rows)
    {
      rects = bands(width, strip > 0 ? strip : height, y0);
      for(int c = 0; c < planes; c++)
        for(int b = 0; b < 3; b++)
          bands.addElement(band(full[c], width, rects[b], step(2, c), 2, y0));
    }
    blocks.addElement(levelBlock(2, bands, strip > 0 ? planes * 3 : 0));
  }

  private static int clamp(int v)
  {
    return v < 0 ? 0 : v > 255 ? 255 : v;
  }

  /**
   * HL, LH, HH of one wavelet level of a w by h region starting at row y0: x, y, width, height.
   */
  private static int[][] bands(int w, int h, int y0)
  {
    int w0 = (w + 1) / 2, h0 = (h + 1) / 2;
    return new int[][] {{w0, y0, w - w0, h0}, {0, y0 + h0, w0, h - h0}, {w0, y0 + h0, w - w0, h - h0}};
  }

  /**
   * The header fields, then the JPEG's colour corrections when they are on.
   */
  private byte[] headerBlock(byte[] jpeg, int[] target, int offsetU, int offsetV) throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    BitOutputStream out = new BitOutputStream(bytes);
    out.writeBits(MAGIC, 8, true);
    out.writeBits(VERSION, 8, true);
    out.writeBits(0, 24, true);               // stream length, set by encode
    out.writeBits(width, 16, true);
    out.writeBits(height, 16, true);
    out.writeBits(subsampling, 8, true);
    out.writeBits(stripHeight, 8, true);
    out.writeBits(0, 8, true);                // encoder version
    out.writeBits(alpha ? 1 : 0, 8, true);
    out.writeBits(roiMask != null ? 1 : 0, 8, true);
    if(roiMask != null) out.writeBits(roiParam, 8, true);
    out.writeBits(waveletNoise, 8, true);
    out.writeBits(correction ? 1 : 0, 8, true);
    if(subsampling == 0)
    {
      out.writeBits((offsetU < 0 ? 0x100 : 0) | Math.min(255, Math.abs(offsetU)), 9, true);
      out.writeBits((offsetV < 0 ? 0x100 : 0) | Math.min(255, Math.abs(offsetV)), 9, true);
      out.writeBits(0, 6, true);
    }
    out.writeBits(100, 8, true);              // detail scale 100/100
    out.writeBits(100, 8, true);
    out.writeBits(0, 16, true);
    out.writeBits(0, 32, true);
    if(correction)
    {
      BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(jpeg));
      int step = step(1, 0);
      ValueEncoder values = new ValueEncoder(6);
      int[][] q = new int[3][baseWidth * baseHeight];
      for(int y = 0; y < baseHeight; y++)
      {
        for(int x = 0; x < baseWidth; x++)
        {
          int p = decoded.getRGB(x, y);
          for(int c = 0; c < 3; c++)
          {
            int d = target[3 * (y * baseWidth + x) + c] - ((p >> (16 - 8 * c)) & 0xFF);
            int k = (Math.abs(d) + 2 * step / 5) / step;
            q[c][y * baseWidth + x] = d < 0 ? -k : k;
          }
        }
      }
      BitOutputStream scratch = new BitOutputStream(new ByteArrayOutputStream());
      for(int c = 0; c < 3; c++)
        writeTree(q[c], baseWidth, baseHeight, step, scratch, values);
      out.writeBits(baseWidth, 16, true);
      out.writeBits(baseHeight, 16, true);
      values.writeHeader(out);
      for(int c = 0; c < 3; c++)
        writeTree(q[c], baseWidth, baseHeight, step, out, values);
    }
    out.flush(true);
    return bytes.toByteArray();
  }

  private static void writeTree(int[] q, int w, int h, int step, BitOutputStream out, ValueEncoder values) throws IOException
  {
    out.writeBits(step, 8, true);
    new WaveletEncoder.BandTree(q, w, h, out, values).write(true, 0, 0, w, h);
  }

  /**
   * Lossless, or as a grid: then a lossless opaque plane gives the decoder the size, and the
   * grid the tiles that are not opaque.
   */
  private void alphaBlocks(Vector blocks) throws IOException
  {
    int n = width * height;
    int[] a = new int[n];
    for(int i = 0; i < n; i++)
    {
      int v = pixels[i] >>> 24;
      a[i] = v == 255 ? 255 : Math.min(255, (v + alphaStep / 2) / alphaStep * alphaStep);
    }
    int[] gray = new int[n];
    for(int i = 0; i < n; i++)
      gray[i] = 0xFF000000 | (alphaGrid ? 0xFFFFFF : a[i] * 0x010101);
    blocks.addElement(new LosslessEncoder(gray, width, height, 0, false, null, 0, null, Integer.MAX_VALUE).encode());
    if(!alphaGrid) return;
    // tiles that are not wholly opaque, each distinct one with the places it goes
    Hashtable places = new Hashtable();
    Vector tiles = new Vector();
    for(int y0 = 0; y0 < height; y0 += GRID_TILE)
    {
      for(int x0 = 0; x0 < width; x0 += GRID_TILE)
      {
        byte[] tile = new byte[GRID_TILE * GRID_TILE];
        boolean opaque = true;
        for(int y = 0; y < GRID_TILE; y++)
        {
          for(int x = 0; x < GRID_TILE; x++)
          {
            int v = x0 + x < width && y0 + y < height ? a[(y0 + y) * width + x0 + x] : 255;
            tile[y * GRID_TILE + x] = (byte)v;
            if(v != 255) opaque = false;
          }
        }
        if(opaque) continue;
        String key = new String(tile, "ISO-8859-1");
        Vector at = (Vector)places.get(key);
        if(at == null)
        {
          at = new Vector();
          places.put(key, at);
          tiles.addElement(tile);
        }
        at.addElement(new int[] {x0, y0});
      }
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeByte(0xAE);
    out.writeByte(0);
    out.writeShort(width);
    out.writeShort(height);
    out.writeShort(tiles.size());
    out.writeInt(0);
    for(int t = 0; t < tiles.size(); t++)
    {
      byte[] tile = (byte[])tiles.elementAt(t);
      Vector at = (Vector)places.get(new String(tile, "ISO-8859-1"));
      out.writeShort(at.size());
      out.writeShort(GRID_TILE);
      out.writeShort(GRID_TILE);
      out.write(tile);
      for(int i = 0; i < at.size(); i++)
      {
        int[] xy = (int[])at.elementAt(i);
        out.writeShort(xy[0]);
        out.writeShort(xy[1]);
      }
    }
    blocks.addElement(bytes.toByteArray());
  }

  /**
   * Quantizes a band of plane (x, y, w, h as bands gives them) to multiples of step, the step
   * divided by the ROI parameter where TileDecoder finds the mask set: roiScale is the band's
   * pixels per value, stripY the first image row of the strip.
   */
  private Band band(int[] plane, int stride, int[] rect, int step, int roiScale, int stripY)
  {
    Band band = new Band();
    band.width = rect[2];
    band.height = rect[3];
    band.step = step;
    band.q = new int[band.width * band.height];
    int[] histogram = new int[255];
    int count = 0;
    for(int y = 0; y < band.height; y++)
    {
      for(int x = 0; x < band.width; x++)
      {
        int qs = step;
        if(roiMask != null && roiMask.isSet(x * roiScale, stripY + y * roiScale))
          qs = Math.max(1, step / roiParam);
        int d = plane[(rect[1] + y) * stride + rect[0] + x];
        int k = (Math.abs(d) + 2 * qs / 5) / qs;
        band.q[y * band.width + x] = d < 0 ? -k : k;
        if(waveletNoise > 1 || waveletNoise == 1 && k == 0)
        {
          histogram[Math.max(-127, Math.min(127, Math.round((float)d / waveletNoise))) + 127]++;
          count++;
        }
      }
    }
    if(waveletNoise > 0)
    {
      // the distribution of the values left to noise, in percent (rounded up), from the lowest
      // value to the highest; at least 0
      int lo = 127, hi = 127;
      for(int v = 0; v < 255; v++)
      {
        if(histogram[v] == 0) continue;
        lo = Math.min(lo, v);
        hi = Math.max(hi, v);
      }
      band.noise = new int[hi - lo + 3];
      band.noise[0] = lo - 127;
      band.noise[1] = hi - 127;
      for(int v = lo; v <= hi; v++)
        band.noise[v - lo + 2] = count == 0 ? (v == 127 ? 100 : 0) : (histogram[v] * 100 + count - 1) / count;
    }
    return band;
  }

  /**
   * The values of one band and what its TileDecoder header holds.
   */
  private static class Band
  {
    int[] q;
    int   width, height, step;
    int[] noise;     // lowest and highest value, then their weights
  }

  /**
   * A level block: its dimensions, one interval code section, then the bands. Whole, each band
   * is its header and its tree; in strips (headers above 0) the first headers bands' headers come
   * first, then the trees of all.
   */
  private byte[] levelBlock(int level, Vector bands, int headers) throws IOException
  {
    ValueEncoder values = new ValueEncoder(6);
    writeBands(bands, headers, new BitOutputStream(new ByteArrayOutputStream()), values);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    BitOutputStream out = new BitOutputStream(bytes);
    out.writeBits(MAGIC, 8, true);
    out.writeBits(VERSION, 8, true);
    out.writeBits(width, 16, true);
    out.writeBits(height, 16, true);
    out.writeBits(level, 8, true);            // chroma format: 1 half size, 2 full size
    values.writeHeader(out);
    writeBands(bands, headers, out, values);
    out.flush(true);
    return bytes.toByteArray();
  }

  private void writeBands(Vector bands, int headers, BitOutputStream out, ValueEncoder values) throws IOException
  {
    for(int i = 0; i < headers; i++)
      writeBandHeader((Band)bands.elementAt(i), out);
    for(int i = 0; i < bands.size(); i++)
    {
      Band band = (Band)bands.elementAt(i);
      if(headers == 0) writeBandHeader(band, out);
      // noise alone replaces the details
      if(waveletNoise <= 1)
        new WaveletEncoder.BandTree(band.q, band.width, band.height, out, values).write(true, 0, 0, band.width, band.height);
    }
  }

  private void writeBandHeader(Band band, BitOutputStream out) throws IOException
  {
    out.writeBits(band.step, 8, true);
    if(waveletNoise == 0) return;
    out.writeBits(band.noise[0], 8, true);
    out.writeBits(band.noise[1], 8, true);
    out.writeBits(band.noise.length - 2, 8, true);
    for(int i = 2; i < band.noise.length; i++)
      out.writeBits(band.noise[i], 8, true);
  }
}
