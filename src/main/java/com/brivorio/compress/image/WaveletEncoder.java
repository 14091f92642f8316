package com.brivorio.compress.image;

import com.brivorio.compress.BitOutputStream;
import com.brivorio.compress.ValueEncoder;
import com.brivorio.compress.lossless.LosslessEncoder;
import com.brivorio.compress.shared.BitInputStream;
import com.brivorio.ui.progress.ProgressMeter;

import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Writes the wavelet image stream (.kwl) that WaveletImageDecoder reads, one block per data block:
 * block 0 holds the header and the seed image (the lowest band, SeedImageEncoder); then come the
 * region-of-interest mask, the alpha plane stored lossless, and one block per wavelet level,
 * coarsest first. Colours are Y, Cb, Cr; the transform is the float 9/7 wavelet whose inverse is
 * WaveletTransform2.
 *
 * A level block holds one interval code section; for each channel and detail band a quantizer
 * (steps, min, max) and the band's values as a tree of non-empty regions (SubbandDecoder). The
 * quantizer step of a band is the Y factor (the chroma ones divided by the CrCb factor), 2^power0
 * times coarser on the finest level and 2^(depth * power1) times finer on the others.
 */
public class WaveletEncoder
{
  static final int MAGIC = 0xAF;
  private static final int MAX_LEVELS = 6;
  private static final int SEED_SIZE = 16;
  private static final float DEAD_ZONE = 0.2f;     // of a step: zero reaches 0.5 + 0.2 steps
  private static final float SHARPENING = 1.2f;
  private static final int ROI_CELL_SIZE = 8;

  private int[]   pixels;
  private int     width, height;
  private boolean alpha, alphaLossless, sharpen, oneChannel, channels1_5, qualityDriven;
  private float   power0, power1;
  private float   yFactor = 4, crCbFactor = 0.5f;
  private float   roiQuality;
  private PixelRegion roi;
  private int     alphaPalette = 32;
  private int     intervals = 6;

  private byte[][] dataBlocks;
  private float   bpp;

  // the image as last prepared
  private int     levels, channels;
  private boolean subsampled, alphaPlane;
  private float[][] planes;
  private float   averageCb, averageCr;
  private byte[]  roiBlock, alphaBlock;
  private RoiDecoder roiMask;
  private float   enhancement;

  /**
   * alphaLossless: alpha goes in a lossless block rather than a fourth wavelet plane; so it does
   * with one or 1.5 channels (Y with Cb and Cr at half resolution on the finest level). Levels are
   * written whole, not in stripes, with the one bit allocation above, so progress, stripes and
   * bitAllocVersion are not read.
   */
  public WaveletEncoder(int[] pixels, int width, int height, boolean alpha, boolean alphaLossless, ProgressMeter progress,
                        boolean stripes, boolean sharpen, boolean oneChannel, boolean channels1_5, String bitAllocVersion,
                        float power0, float power1, boolean qualityDriven)
  {
    this.pixels = pixels;
    this.width = width;
    this.height = height;
    this.alpha = alpha;
    this.alphaLossless = alphaLossless;
    this.sharpen = sharpen;
    this.oneChannel = oneChannel;
    this.channels1_5 = channels1_5;
    this.power0 = power0;
    this.power1 = power1;
    this.qualityDriven = qualityDriven;
  }

  public void setYFactor(float yFactor)
  {
    this.yFactor = yFactor;
  }

  public void setCrCbFactor(float crCbFactor)
  {
    this.crCbFactor = crCbFactor;
  }

  /**
   * Quantizer steps inside the region are divided by quality.
   */
  public void setROI(float quality, PixelRegion region)
  {
    roiQuality = quality;
    roi = region;
    planes = null;
  }

  /**
   * Alpha levels kept in the lossless alpha block.
   */
  public void setAlphaPalette(int size)
  {
    alphaPalette = size;
    planes = null;
  }

  /**
   * The interval coder gives up to 2^n small magnitudes a code of their own.
   */
  public void setNumberOfIntervals(int n)
  {
    intervals = n;
  }

  public void encode()
  {
    prepare();
    Vector blocks = new Vector();
    try
    {
      blocks.addElement(null);
      if(roiBlock != null) blocks.addElement(roiBlock);
      if(alphaBlock != null) blocks.addElement(alphaBlock);
      for(int level = 1; level <= levels; level++)
        blocks.addElement(levelBlock(level, blocks.size()));
      blocks.setElementAt(headerBlock(), 0);
    }
    catch(IOException x)
    {
      throw new IllegalStateException(x.getMessage());
    }
    dataBlocks = new byte[blocks.size()][];
    blocks.copyInto(dataBlocks);
    int total = 0;
    for(int i = 0; i < dataBlocks.length; i++)
      total += dataBlocks[i].length;
    byte[] header = dataBlocks[0];
    for(int i = 0; i < 4; i++)
      header[7 + i] = (byte)(total >> (24 - 8 * i));
    bpp = total * 8f / (width * height);
  }

  /**
   * Finds the Y factor that meets bpp bits per pixel, by bisection (twice as many steps when
   * exact), and encodes with it.
   */
  public void encode(float bpp, boolean exact)
  {
    float lo = 0.125f, hi = 256;
    for(int i = exact ? 12 : 6; i > 0; i--)
    {
      yFactor = (float)Math.sqrt(lo * hi);
      encode();
      if(this.bpp > bpp) lo = yFactor;
      else hi = yFactor;
    }
    yFactor = hi;
    encode();
  }

  /**
   * Finds the largest Y factor whose decoded image keeps quality (QualityMeter) and encodes with
   * it. Quality driven, 1.5 channels are kept only if they can reach that quality.
   */
  public void encode(float quality)
  {
    float lo = 0.125f, hi = 64;
    if(qualityDriven && channels1_5 && !oneChannel)
    {
      yFactor = lo;
      encode();
      if(measureQuality() < quality)
      {
        channels1_5 = false;
        planes = null;
      }
    }
    for(int i = 8; i > 0; i--)
    {
      yFactor = (float)Math.sqrt(lo * hi);
      encode();
      if(measureQuality() >= quality) lo = yFactor;
      else hi = yFactor;
    }
    yFactor = lo;
    encode();
  }

  private float measureQuality()
  {
    BlockDecoder decoded = new BlockDecoder(dataBlocks);
    if(decoded.getPixels() == null) return 0;
    return new QualityMeter(pixels, width, height).getQuality(decoded.getPixels());
  }

  public byte[][] getDataBlocks()
  {
    return dataBlocks;
  }

  public float getYFactor()
  {
    return yFactor;
  }

  public float getCrCbFactor()
  {
    return crCbFactor;
  }

  public float getBPP()
  {
    return bpp;
  }

  public boolean getChannels1_5()
  {
    return subsampled;
  }

  /**
   * Colour planes, their forward transform, the ROI mask and the alpha block; done again only
   * when a setting they depend on changed.
   */
  private void prepare()
  {
    if(planes != null) return;
    int n = width * height;
    alphaPlane = alpha && !alphaLossless && !oneChannel && !channels1_5;
    subsampled = channels1_5 && !oneChannel;
    channels = oneChannel ? 1 : alphaPlane ? 4 : 3;
    planes = new float[4][];
    for(int c = 0; c < 3; c++)
      planes[c] = new float[n];
    if(alphaPlane) planes[3] = new float[n];
    double sumCb = 0, sumCr = 0;
    for(int i = 0; i < n; i++)
    {
      int p = pixels[i];
      int r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, b = p & 0xFF;
      // the decoder truncates, so Y and alpha carry half a unit
      planes[0][i] = 0.299f * r + 0.587f * g + 0.114f * b + 0.5f;
      float cb = -0.168736f * r - 0.331264f * g + 0.5f * b;
      float cr = 0.5f * r - 0.418688f * g - 0.081312f * b;
      sumCb += cb;
      sumCr += cr;
      if(!oneChannel)
      {
        planes[1][i] = cb;
        planes[2][i] = cr;
      }
      if(alphaPlane) planes[3][i] = (p >>> 24) + 0.5f;
    }
    averageCb = (float)(sumCb / n);
    averageCr = (float)(sumCr / n);

    levels = 0;
    int w = width, h = height;
    while(levels < MAX_LEVELS && (w + 1) / 2 >= 4 && (h + 1) / 2 >= 4 && (w > SEED_SIZE || h > SEED_SIZE))
    {
      w = (w + 1) / 2;
      h = (h + 1) / 2;
      levels++;
    }
    for(int c = 0; c < channels; c++)
    {
      w = width;
      h = height;
      for(int level = 0; level < levels; level++)
      {
        analyze(planes[c], w, h, width);
        if(level == 0 && sharpen && c == 0)
        {
          for(int y = 0; y < h; y++)
            for(int x = 0; x < w; x++)
              if(x >= (w + 1) / 2 || y >= (h + 1) / 2) planes[c][y * width + x] *= SHARPENING;
        }
        w = (w + 1) / 2;
        h = (h + 1) / 2;
      }
    }

    roiBlock = null;
    roiMask = null;
    if(roi != null && !roi.isEmpty() && levels > 0)
    {
      enhancement = Math.round(roiQuality * 100) / 100f;
      roiBlock = roiBlock();
      roiMask = new RoiDecoder(width, height, new BitInputStream(roiBlock, 3));
      try
      {
        roiMask.decode();
      }
      catch(IOException x)
      {
        throw new IllegalStateException(x.getMessage());
      }
    }

    alphaBlock = null;
    if(alpha && !alphaPlane)
    {
      int levelCount = alphaPalette < 2 ? 2 : alphaPalette > 256 ? 256 : alphaPalette;
      int[] gray = new int[n];
      for(int i = 0; i < n; i++)
      {
        int a = pixels[i] >>> 24;
        a = Math.round(Math.round(a * (levelCount - 1) / 255f) * 255f / (levelCount - 1));
        gray[i] = 0xFF000000 | a * 0x010101;
      }
      alphaBlock = new LosslessEncoder(gray, width, height, 0, false, null, 0, null, Integer.MAX_VALUE).encode();
    }
  }

  /**
   * One level of the forward 9/7 transform of the top-left w by h region: columns, then rows, so
   * that WaveletTransform2's rows-then-columns inverse undoes it.
   */
  static void analyze(float[] data, int w, int h, int stride)
  {
    float[] line = new float[Math.max(w, h)];
    float[] out = new float[line.length];
    for(int x = 0; x < w; x++)
    {
      for(int y = 0; y < h; y++)
        line[y] = data[y * stride + x];
      analyzeLine(line, h, out);
      for(int y = 0; y < h; y++)
        data[y * stride + x] = out[y];
    }
    for(int y = 0; y < h; y++)
    {
      System.arraycopy(data, y * stride, line, 0, w);
      analyzeLine(line, w, out);
      System.arraycopy(out, 0, data, y * stride, w);
    }
  }

  /**
   * Undoes LiftingFilter.liftLine's four steps in reverse order: n samples become (n+1)/2 low
   * ones followed by n/2 high ones. A missing neighbour at either end is the one present.
   */
  static void analyzeLine(float[] x, int n, float[] out)
  {
    final float K0 = 1.2301741f, K1 = 0.8128931f, PREDICT = 0.3605738f,
        GAMMA = 0.8829111f, BETA = -0.052980117f, ALPHA = -1.5861343f;
    int k0 = (n + 1) / 2, kl = n / 2;
    if(n < 2)
    {
      out[0] = x[0];
      return;
    }
    float[] s = new float[k0], d = new float[kl];
    for(int l = 0; l < k0; l++) s[l] = x[2 * l];
    for(int l = 0; l < kl; l++) d[l] = x[2 * l + 1];
    for(int l = 0; l < kl; l++) d[l] += ALPHA * (s[l] + s[l + 1 < k0 ? l + 1 : l]);
    for(int l = 0; l < k0; l++) s[l] += BETA * (d[l > 0 ? l - 1 : 0] + d[l < kl ? l : l - 1]);
    for(int l = 0; l < kl; l++) d[l] = (d[l] + GAMMA * (s[l] + s[l + 1 < k0 ? l + 1 : l])) / K1;
    for(int l = 0; l < k0; l++) out[l] = (s[l] + PREDICT * (d[l > 0 ? l - 1 : 0] + d[l < kl ? l : l - 1])) / K0;
    System.arraycopy(d, 0, out, k0, kl);
  }

  private byte[] headerBlock() throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    BitOutputStream out = new BitOutputStream(bytes);
    out.writeBits(MAGIC, 8, true);
    out.writeBits(0, 8, true);
    out.writeBits(0, 8, true);
    out.writeBits(width, 16, true);
    out.writeBits(height, 16, true);
    out.writeBits(0, 32, true);                  // total size, set by encode
    out.writeBits(levels, 4, true);
    out.writeBits(roiBlock != null ? 1 : 0, 1, true);
    out.writeBits(channels == 3 && subsampled ? 2 : channels, 3, true);
    if(roiBlock != null)
      out.writeBits(Math.round(enhancement * 100), 16, true);
    out.writeBits(WaveletImageDecoder.OPT_WAVELET | (alphaBlock != null ? WaveletImageDecoder.OPT_ALPHA : 0), 8, true);
    if(channels == 1)
    {
      writeSignMagnitude(out, Math.round(averageCb));
      writeSignMagnitude(out, Math.round(averageCr));
      out.writeBits(0, 6, true);
    }
    else
      out.writeBits(0, 24, true);
    out.flush(true);

    int w = width, h = height;
    for(int i = 0; i < levels; i++)
    {
      w = (w + 1) / 2;
      h = (h + 1) / 2;
    }
    float[] zeros = channels == 1 ? new float[width * height] : null;
    SeedImageEncoder seed = new SeedImageEncoder(levels, planes[0], channels == 1 ? zeros : planes[1],
        channels == 1 ? zeros : planes[2], planes[3], w, h, width);
    bytes.write(seed.encodeSeedImage());
    return bytes.toByteArray();
  }

  private static void writeSignMagnitude(BitOutputStream out, int v) throws IOException
  {
    int m = Math.min(Math.abs(v), 255);
    out.writeBits((v < 0 ? 0x100 : 0) | m, 9, true);
  }

  /**
   * Cells of ROI_CELL_SIZE pixels, set where a pixel of the region lies, as RoiDecoder reads them.
   */
  private byte[] roiBlock()
  {
    int cols = width / ROI_CELL_SIZE + 1, rows = height / ROI_CELL_SIZE + 1;
    boolean[] cells = new boolean[cols * rows];
    for(int y = 0; y < height; y++)
      for(int x = 0; x < width; x++)
        if(roi.belongsTo(x, y)) cells[(y / ROI_CELL_SIZE) * cols + x / ROI_CELL_SIZE] = true;
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      BitOutputStream out = new BitOutputStream(bytes);
      out.writeBits(MAGIC, 8, true);
      out.writeBits(1, 8, true);
      out.writeBits(0, 8, true);
      writeRoi(out, cells, cols, rows, ROI_CELL_SIZE);
      return bytes.toByteArray();
    }
    catch(IOException x)
    {
      throw new IllegalStateException(x.getMessage());
    }
  }

  /**
   * The cell size, then the cell tree of RoiDecoder.readNode; also used by Jwl2Encoder.
   */
  static void writeRoi(BitOutputStream out, boolean[] cells, int cols, int rows, int cellSize) throws IOException
  {
    out.writeBits(cellSize, 4, true);
    writeRoiNode(out, cells, cols, 0, 0, cols, rows);
    out.flush(true);
  }

  private static void writeRoiNode(BitOutputStream out, boolean[] cells, int stride, int col, int row, int cols, int rows) throws IOException
  {
    if(cols == 1 && rows == 1) return;
    int[][] parts;
    if(cols == 1)
      parts = new int[][] {{col, row, 1, rows / 2}, {col, row + rows / 2, 1, rows - rows / 2}};
    else if(rows == 1)
      parts = new int[][] {{col, row, cols / 2, 1}, {col + cols / 2, row, cols - cols / 2, 1}};
    else
      parts = new int[][] {{col, row, cols / 2, rows / 2}, {col + cols / 2, row, cols - cols / 2, rows / 2},
          {col, row + rows / 2, cols / 2, rows - rows / 2}, {col + cols / 2, row + rows / 2, cols - cols / 2, rows - rows / 2}};
    int[] count = new int[parts.length];
    for(int p = 0; p < parts.length; p++)
    {
      for(int y = parts[p][1]; y < parts[p][1] + parts[p][3]; y++)
        for(int x = parts[p][0]; x < parts[p][0] + parts[p][2]; x++)
          if(cells[y * stride + x]) count[p]++;
      out.writeBits(count[p] > 0 ? 1 : 0, 1, true);
    }
    for(int p = 0; p < parts.length; p++)
      if(count[p] > 0) out.writeBits(count[p] == parts[p][2] * parts[p][3] ? 1 : 0, 1, true);
    for(int p = 0; p < parts.length; p++)
      if(count[p] > 0 && count[p] < parts[p][2] * parts[p][3])
        writeRoiNode(out, cells, stride, parts[p][0], parts[p][1], parts[p][2], parts[p][3]);
  }

  private byte[] levelBlock(int level, int frameId) throws IOException
  {
    int w = width, h = height;
    for(int i = level; i < levels; i++)
    {
      w = (w + 1) / 2;
      h = (h + 1) / 2;
    }
    ValueEncoder values = new ValueEncoder(intervals);
    writeLevel(level, w, h, new BitOutputStream(new ByteArrayOutputStream()), values);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    BitOutputStream out = new BitOutputStream(bytes);
    out.writeBits(MAGIC, 8, true);
    out.writeBits(frameId, 8, true);
    out.writeBits(0, 8, true);
    values.writeHeader(out);
    writeLevel(level, w, h, out, values);
    out.flush(true);
    return bytes.toByteArray();
  }

  private void writeLevel(int level, int w, int h, BitOutputStream out, ValueEncoder values) throws IOException
  {
    for(int c = 0; c < channels; c++)
    {
      if(channels == 1 && c > 0) break;
      if(subsampled && c > 0 && c < 3 && level == levels) continue;
      float step = yFactor;
      if((c == 1 || c == 2) && crCbFactor > 0) step /= crCbFactor;
      int depth = levels - level;
      step *= (float)(depth == 0 ? Math.pow(2, power0) : Math.pow(2, -depth * power1));
      for(int b = 1; b <= 3; b++)
        writeBand(level, SubbandDecoder.getSubband(1, w, h, b), planes[c], step, out, values);
    }
  }

  /**
   * The quantizer header, then the band's tree. A value k stands for min + k (max - min) / steps
   * with the sign; min is DEAD_ZONE steps.
   */
  private void writeBand(int level, Rectangle band, float[] plane, float step, BitOutputStream out, ValueEncoder values) throws IOException
  {
    int steps = 255;
    float limit = 0xFFFFFF / 1000f;
    if(DEAD_ZONE * step + steps * step > limit)
      steps = Math.max(1, (int)((limit - DEAD_ZONE * step) / step));
    int minInt = Math.round(DEAD_ZONE * step * 1000);
    int maxInt = (int)Math.min(0xFFFFFF, Math.round((DEAD_ZONE * step + steps * step) * 1000.0));
    out.writeBits(steps, 8, true);
    out.writeBits(minInt, 24, true);
    out.writeBits(maxInt, 24, true);
    float min = minInt / 1000.0f, max = maxInt / 1000.0f;
    float delta = (max - min) / steps;
    float roiDelta = delta;
    if(roiMask != null)
    {
      int m = Math.round(steps * enhancement);
      if(m == steps) m = steps + 1;
      roiDelta = (max - min) / m;
    }
    int scale = 1 << (levels - level + 1);
    int[] q = new int[band.width * band.height];
    for(int y = 0; y < band.height; y++)
    {
      for(int x = 0; x < band.width; x++)
      {
        float c = plane[(band.y + y) * width + band.x + x];
        float d = roiMask != null && roiMask.isSet(x * scale, y * scale) ? roiDelta : delta;
        int k = (int)((Math.abs(c) - min) / d + 0.5f);
        q[y * band.width + x] = k < 1 ? 0 : c < 0 ? -k : k;
      }
    }
    new BandTree(q, band.width, band.height, out, values).write(true, 0, 0, band.width, band.height);
  }

  /**
   * Writes quantized values as the region tree that SubbandDecoder.decodeSubbandTree and
   * TileDecoder.decodeQuadtree read: regions holding no value other than zero are left out.
   */
  static class BandTree
  {
    private int[] q;
    private int   width;
    private int[] counts;     // non-zero values above and left of each point
    private BitOutputStream out;
    private ValueEncoder values;

    BandTree(int[] q, int width, int height, BitOutputStream out, ValueEncoder values)
    {
      this.q = q;
      this.width = width;
      this.out = out;
      this.values = values;
      counts = new int[(width + 1) * (height + 1)];
      for(int y = 0; y < height; y++)
        for(int x = 0; x < width; x++)
          counts[(y + 1) * (width + 1) + x + 1] = counts[y * (width + 1) + x + 1] + counts[(y + 1) * (width + 1) + x]
              - counts[y * (width + 1) + x] + (q[y * width + x] != 0 ? 1 : 0);
    }

    private boolean any(int x, int y, int w, int h)
    {
      int s = width + 1;
      return counts[(y + h) * s + x + w] - counts[y * s + x + w] - counts[(y + h) * s + x] + counts[y * s + x] > 0;
    }

    void write(boolean allNonZero, int x, int y, int w, int h) throws IOException
    {
      if(w == 1 && h == 1)
      {
        values.put(q[y * width + x]);
        return;
      }
      if(w == 1 || h / w >= 2)
      {
        int h1 = (h + 1) / 2;
        writePair(x, y, w, h1, x, y + h1, w, h - h1);
      }
      else if(h == 1 || w / h >= 2)
      {
        int w1 = (w + 1) / 2;
        writePair(x, y, w1, h, x + w1, y, w - w1, h);
      }
      else
      {
        int w1 = (w + 1) / 2, h1 = (h + 1) / 2;
        boolean a = any(x, y, w1, h1), b = any(x + w1, y, w - w1, h1);
        boolean c = any(x, y + h1, w1, h - h1), d = any(x + w1, y + h1, w - w1, h - h1);
        if(allNonZero && a && b && c && d)
          out.writeBits(1, 1, true);
        else
        {
          if(allNonZero) out.writeBits(0, 1, true);
          allNonZero = false;
          out.writeBits((a ? 8 : 0) | (b ? 4 : 0) | (c ? 2 : 0) | (d ? 1 : 0), 4, true);
        }
        if(a) write(allNonZero, x, y, w1, h1);
        if(b) write(allNonZero, x + w1, y, w - w1, h1);
        if(c) write(allNonZero, x, y + h1, w1, h - h1);
        if(d) write(allNonZero, x + w1, y + h1, w - w1, h - h1);
      }
    }

    private void writePair(int x0, int y0, int w0, int h0, int x1, int y1, int w1, int h1) throws IOException
    {
      boolean a = any(x0, y0, w0, h0), b = any(x1, y1, w1, h1);
      out.writeBits((a ? 2 : 0) | (b ? 1 : 0), 2, true);
      if(a) write(false, x0, y0, w0, h0);
      if(b) write(false, x1, y1, w1, h1);
    }
  }
}
