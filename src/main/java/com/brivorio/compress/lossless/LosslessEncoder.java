package com.brivorio.compress.lossless;

import com.brivorio.compress.BitOutputStream;
import com.brivorio.compress.ValueEncoder;
import com.brivorio.compress.image.PaletteReducer;
import com.brivorio.compress.image.PixelRegion;
import com.brivorio.master.model.LosslessCompressionModel;
import com.brivorio.ui.progress.ProgressMeter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Writes the lossless image stream (.kif, magic 0xAC) that LosslessDecoder reads. The image is
 * split in halves down to single pixels; before a block whose size occurred before, one bit tells
 * whether it repeats one of the recent blocks of that size, whose index from the most recent
 * follows interval coded. Those lists are kept as the decoder's ContextCache keeps them: a block
 * enters its list once all of it is written, a repeated block moves to the front.
 */
public class LosslessEncoder
{
  public static final int MAGIC = 0xAC;
  private static final int VERSION = 0x10;
  private static final int HEADER_SIZE = 24;

  private int[]   pixels;
  private int     width, height;
  private boolean useAlpha;
  private PixelRegion roi;
  private int     roiFactor;
  private ProgressMeter progress;
  private int     sizeLimit;
  private int     paletteSize;

  private int[]   canonical;       // the pixels as the decoder gives them back
  private int     channels;
  private int     colors;
  private int     codepageSize, kh = 1, kw = 1;
  private float   bpp;

  // state of one pass
  private Hashtable histories;
  private BitOutputStream bits;
  private ValueEncoder values;

  /**
   * paletteSize: colours the image is reduced to before coding (0 keeps them all); pixels inside
   * roi weigh roiFactor times in that reduction. encode() gives null above sizeLimit bytes.
   */
  public LosslessEncoder(int[] pixels, int width, int height, int paletteSize, boolean alpha, PixelRegion roi, int roiFactor, ProgressMeter progress, int sizeLimit)
  {
    this.pixels = pixels;
    this.width = width;
    this.height = height;
    this.paletteSize = paletteSize;
    this.useAlpha = alpha;
    this.roi = roi;
    this.roiFactor = roiFactor;
    this.progress = progress;
    this.sizeLimit = sizeLimit;
  }

  /**
   * The palette size comes from the model.
   */
  public LosslessEncoder(int[] pixels, int width, int height, LosslessCompressionModel model, boolean alpha, PixelRegion roi, int roiFactor, ProgressMeter progress, int sizeLimit)
  {
    this(pixels, width, height, model.getPalette(), alpha, roi, roiFactor, progress, sizeLimit);
  }

  /**
   * Tries two history sizes and three split ratios and keeps the shortest stream.
   */
  public byte[] encode()
  {
    int[] histories = {64, 256};
    int[][] ratios = {{1, 1}, {2, 1}, {1, 2}};
    byte[] best = null;
    int bestH = 0, bestKH = 1, bestKW = 1;
    if(progress != null) progress.start("Lossless compression", 0, 6);
    for(int i = 0; i < histories.length; i++)
    {
      for(int j = 0; j < ratios.length; j++)
      {
        byte[] b = encode(histories[i], ratios[j][0], ratios[j][1]);
        if(best == null || b.length < best.length)
        {
          best = b;
          bestH = histories[i];
          bestKH = ratios[j][0];
          bestKW = ratios[j][1];
        }
        if(progress != null) progress.completed(i * ratios.length + j + 1);
      }
    }
    codepageSize = bestH;
    kh = bestKH;
    kw = bestKW;
    bpp = best.length * 8f / (width * height);
    return best.length > sizeLimit ? null : best;
  }

  /**
   * history: recent blocks kept per block size; a block is split top and bottom while
   * kh * height > kw * width.
   */
  public byte[] encode(int history, int kh, int kw)
  {
    prepare();
    codepageSize = history;
    this.kh = kh;
    this.kw = kw;
    try
    {
      // first pass: the statistics of the coded indices
      values = new ValueEncoder(4);
      writeBody(new BitOutputStream(new ByteArrayOutputStream()));

      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      BitOutputStream out = new BitOutputStream(bytes);
      out.writeBits(MAGIC, 8, true);
      out.writeBits(VERSION, 8, true);
      out.writeBits(width, 16, true);
      out.writeBits(height, 16, true);
      out.writeBits(0, 24, true);          // length, set below
      out.writeBits(channels, 8, true);
      out.writeBits(0, 16, true);          // flags
      out.writeBits(kw, 16, true);
      out.writeBits(kh, 16, true);
      out.writeBits(history, 16, true);
      out.writeBits(0, 16, true);
      out.writeBits(0, 32, true);
      values.writeHeader(out);
      writeBody(out);
      out.flush(true);

      byte[] b = bytes.toByteArray();
      b[6] = (byte)(b.length >> 16);
      b[7] = (byte)(b.length >> 8);
      b[8] = (byte)b.length;
      bpp = b.length * 8f / (width * height);
      return b;
    }
    catch(IOException x)
    {
      return null;
    }
  }

  public int getPaletteSize()
  {
    return colors;
  }

  public int getCodepageSize()
  {
    return codepageSize;
  }

  public int getKH()
  {
    return kh;
  }

  public int getKW()
  {
    return kw;
  }

  public float getBPP()
  {
    return bpp;
  }

  /**
   * Reduces the palette once and finds the channels: 1 grey, 2 grey and alpha, 3 RGB, 4 ARGB.
   */
  private void prepare()
  {
    if(canonical != null) return;
    int n = width * height;
    int[] pix = new int[n];
    System.arraycopy(pixels, 0, pix, 0, n);
    PaletteReducer reducer = new PaletteReducer(pix, width, height, roi, roiFactor);
    colors = reducer.getNColors();
    if(paletteSize > 0 && colors > paletteSize)
    {
      reducer.convert(paletteSize);
      colors = reducer.getNColors();
    }
    boolean alpha = false, gray = true;
    for(int i = 0; i < n; i++)
    {
      int p = pix[i];
      if(useAlpha && (p >>> 24) != 0xFF) alpha = true;
      if(((p >> 16) & 0xFF) != (p & 0xFF) || ((p >> 8) & 0xFF) != (p & 0xFF)) gray = false;
    }
    channels = gray ? (alpha ? 2 : 1) : (alpha ? 4 : 3);
    for(int i = 0; i < n; i++)
    {
      int p = alpha ? pix[i] : pix[i] | 0xFF000000;
      if(gray) p = (p & 0xFF000000) | (p & 0xFF) * 0x010101;
      pix[i] = p;
    }
    canonical = pix;
  }

  private void writeBody(BitOutputStream out) throws IOException
  {
    bits = out;
    histories = new Hashtable();
    writeBlock(0, 0, width, height);
  }

  private void writeBlock(int x, int y, int w, int h) throws IOException
  {
    int hash = hash(x, y, w, h);
    History list = (History)histories.get(new Integer((w << 16) | h));
    if(list != null)
    {
      int i = list.find(hash, x, y, w, h);
      bits.writeBits(i >= 0 ? 1 : 0, 1, false);
      if(i >= 0)
      {
        values.putUnsigned(i);
        list.touch(i);
        return;
      }
    }
    if(w == 1 && h == 1)
    {
      writePixel(canonical[y * width + x]);
    }
    else if(w == 1 || kh * h > kw * w && h >= 2)
    {
      int h1 = (h + 1) / 2;
      writeBlock(x, y, w, h1);
      writeBlock(x, y + h1, w, h - h1);
    }
    else
    {
      int w1 = (w + 1) / 2;
      writeBlock(x, y, w1, h);
      writeBlock(x + w1, y, w - w1, h);
    }
    if(list == null)
    {
      list = new History(w == 1 && h == 1 ? 256 : codepageSize);
      histories.put(new Integer((w << 16) | h), list);
    }
    list.push(x, y, hash);
  }

  private void writePixel(int p) throws IOException
  {
    switch(channels)
    {
      case 4:
        bits.writeBits(p, 32, false);
        break;
      case 3:
        bits.writeBits(p & 0xFFFFFF, 24, false);
        break;
      case 2:
        bits.writeBits(p >>> 24, 8, false);
        bits.writeBits(p & 0xFF, 8, false);
        break;
      default:
        bits.writeBits(p & 0xFF, 8, false);
    }
  }

  private int hash(int x, int y, int w, int h)
  {
    int hash = 0;
    for(int j = y; j < y + h; j++)
      for(int i = j * width + x, end = i + w; i < end; i++)
        hash = 31 * hash + canonical[i];
    return hash;
  }

  private boolean sameBlock(int x0, int y0, int x1, int y1, int w, int h)
  {
    for(int j = 0; j < h; j++)
    {
      int a = (y0 + j) * width + x0, b = (y1 + j) * width + x1;
      for(int i = 0; i < w; i++)
        if(canonical[a + i] != canonical[b + i]) return false;
    }
    return true;
  }

  /**
   * The recent blocks of one size, oldest first, as RecentHistory keeps them.
   */
  private class History
  {
    private int[] xs, ys, hashes;
    private int   length = 0;

    History(int capacity)
    {
      xs = new int[capacity];
      ys = new int[capacity];
      hashes = new int[capacity];
    }

    void push(int x, int y, int hash)
    {
      if(length == xs.length)
      {
        length--;
        System.arraycopy(xs, 1, xs, 0, length);
        System.arraycopy(ys, 1, ys, 0, length);
        System.arraycopy(hashes, 1, hashes, 0, length);
      }
      xs[length] = x;
      ys[length] = y;
      hashes[length++] = hash;
    }

    /**
     * Index counted from the most recent, or -1.
     */
    int find(int hash, int x, int y, int w, int h)
    {
      for(int i = 0; i < length; i++)
      {
        int e = length - 1 - i;
        if(hashes[e] == hash && sameBlock(xs[e], ys[e], x, y, w, h)) return i;
      }
      return -1;
    }

    void touch(int i)
    {
      int e = length - 1 - i;
      int x = xs[e], y = ys[e], hash = hashes[e];
      System.arraycopy(xs, e + 1, xs, e, length - e - 1);
      System.arraycopy(ys, e + 1, ys, e, length - e - 1);
      System.arraycopy(hashes, e + 1, hashes, e, length - e - 1);
      xs[length - 1] = x;
      ys[length - 1] = y;
      hashes[length - 1] = hash;
    }
  }
}
