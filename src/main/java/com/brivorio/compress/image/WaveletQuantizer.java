/*
 * Quantizes rectangular subbands of a wavelet coefficient plane stored row by row with row length
 * width. getSubband turns a subband number into its rectangle. encode quantizes each value
 * uniformly against the subband's largest magnitude, applies a dead zone and writes zero runs and
 * nonzero levels to the first ValueEncoder, printing histograms and run statistics. requantize
 * quantizes the same way but writes each reconstruction back into the coefficient array. Further
 * methods give a subband's energy, mean, variance and range.
 */
package com.brivorio.compress.image;

import com.brivorio.compress.BitOutputStream;
import com.brivorio.compress.ValueEncoder;

import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public class WaveletQuantizer
{
  private final boolean DISABLED = false;
  private final boolean ENABLED  = true;

  /**
   * encode zeroes values whose magnitude is below this before quantizing; at 0 no value is zeroed.
   */
  private float clipLevel = 0f;

  private int    channel;
  private float[] coefficients;
  private int    width;
  private int    height;
  private int    levels;

  private ValueEncoder encoder;
  private ValueEncoder secondEncoder;

  /**
   * waveletCoef is kept by reference, so requantize changes the caller's array.
   */
  public WaveletQuantizer(int n, int channel, float[] waveletCoef, int w, int h, ValueEncoder encoder, ValueEncoder secondEncoder)
  {
    this.levels = n;
    this.channel = channel;
    coefficients = waveletCoef;
    width = w;
    height = h;
    this.encoder = encoder;
    this.secondEncoder = secondEncoder;
  }

  public int encode(int subBand, int quantization, boolean deadZoneInPercents, int deadZone) throws Exception
  {
    Rectangle subband = getSubband(subBand);
    System.out.println("Encode subband "+subband);
    return encode(subBand, subband, quantization, deadZoneInPercents, deadZone);
  }

  /**
   * Returns the number of (run, level) pairs written.
   */
  public int encode(int subBand, Rectangle subband, int quantization, boolean deadZoneInPercents, int deadZone) throws Exception
  {
    int[]           poshisto = new int[quantization + 1], neghisto = new int[quantization + 1];
    DataOutputStream data     = null;
    final int       OUT_BAND = 10;

    int nPairs = 0;

    int histoRes = 10;
    float minV = Float.MAX_VALUE;
    float maxV = -Float.MAX_VALUE;
    int x1 = subband.x + subband.width;
    int y1 = subband.y + subband.height;
    for(int y=subband.y; y<y1; y++)
    {
      for(int x=subband.x; x<x1; x++)
      {
        float v = coefficients[y*width + x];
        if(v < minV) minV = v;
        if(v > maxV) maxV = v;
      }
    }
    System.out.println("minV="+minV+" maxV="+maxV);
    // If every value is 0, max is 0, v/max is NaN and (int) of NaN is 0, so every level becomes 0.
    float max = Math.max(Math.abs(minV),  Math.abs(maxV));
    // Bins are 1/histoRes wide: max 3.5 gives (int)4.5*10 = 40 bins, and the largest index,
    // (int)35.0 = 35, fits.
    int[] histo = new int[(int)(max+1)*histoRes];
    int n = 0;
    for(int y=subband.y; y<y1; y++)
    {
      for(int x=subband.x; x<x1; x++)
      {
        int v = (int)Math.abs(coefficients[y*width + x]*histoRes);
        histo[v]++;
        n++;
      }
    }

    // Halving the count makes the scan stop at the bin holding the median magnitude; thresh, that
    // median over 0.6745, is only printed.
    n /= 2;
    int j, s = 0;
    for(j=0; j < histo.length; j++)
    {
      s += histo[j];
      if(s >= n)
        break;
    }

    float thresh = j / (float)histoRes / 0.6745f;

    System.out.println("Shrink threshold = "+thresh);

    int nZeroes = 0;
    int totalRuns = 0, totalZeroes=0, maxRun = 0;
    x1 = subband.x + subband.width;
    y1 = subband.y + subband.height;
    for(int y=subband.y; y<y1; y++)
    {
      for(int x=subband.x; x<x1; x++)
      {
        float v = coefficients[y*width + x];
        if(Math.abs(v) < clipLevel) v = 0;
        int qv = quantize(v, max, quantization); // qv within [-quantization .. +quantization]
        // Percent mode zeroes values below deadZone percent of max (max 50 and deadZone 5 zero |v|
        // < 2.5); otherwise levels with |qv| up to deadZone become 0.
        if(deadZoneInPercents)
        {
          if(Math.abs(v)/max*100 < deadZone)
            qv = 0;
        }
        else if(Math.abs(qv) <= deadZone) qv = 0;
        // |v| <= max keeps |qv| <= quantization, so both histograms have a slot for every level.
        if(qv >= 0)
          poshisto[qv]++;
        else
          neghisto[-qv]++;
        // Zero runs are counted in raster order and carry across rows. Each nonzero level writes
        // the preceding run unsigned, then the signed level, and a run at the end of the subband
        // writes nothing.
        if(qv == 0)
        {
          nZeroes++;
        }
        else
        {
          encoder.putUnsigned(nZeroes);
          encoder.put(qv);

          nPairs++;
          totalRuns++;
          totalZeroes += nZeroes;
          if(nZeroes > maxRun) maxRun = nZeroes;
          nZeroes = 0;
        }
      }
    }

    for(j=quantization; j > 0; j--)
    {
      System.out.print(neghisto[j]+" ");
    }
    System.out.println("\n-------------------- 0 ------------------------\n");
    for(j=0; j <= quantization; j++)
    {
      System.out.print(poshisto[j]+" ");
    }
    System.out.println();
    System.out.println("Average run length = "+(float)totalZeroes/totalRuns);
    System.out.println("Maximal run length = "+maxRun+"\n\n");

    return nPairs;
  }

  /**
   * Subband 0 uses baseLevelQ; every other subband uses quantization.
   */
  public void requantize(int subBand, int baseLevelQ, int quantization, boolean deadZoneInPercents, int deadZone) throws Exception
  {
    Rectangle band = getSubband(subBand);
    int quant = (subBand == 0 ? baseLevelQ : quantization);
    requantize(subBand, band, quant, deadZoneInPercents, deadZone);
  }

  /**
   * Uses the same quantization and dead zone as encode, without the clipLevel test, and stores
   * each value's reconstruction in its place. Example: v -3.7, max 10, quantization 5 gives level
   * -2, stored as -4.
   */
  public void requantize(int subBand, Rectangle subband, int quantization, boolean deadZoneInPercents, int deadZone) throws Exception
  {
    int[]           poshisto = new int[quantization + 1], neghisto = new int[quantization + 1];

    float minV = Float.MAX_VALUE;
    float maxV = -Float.MAX_VALUE;
    int x1 = subband.x + subband.width;
    int y1 = subband.y + subband.height;
    for(int y=subband.y; y<y1; y++)
    {
      for(int x=subband.x; x<x1; x++)
      {
        float v = coefficients[y*width + x];
        if(v < minV) minV = v;
        if(v > maxV) maxV = v;
      }
    }
    System.out.println("minV="+minV+" maxV="+maxV);
    float max = Math.max(Math.abs(minV),  Math.abs(maxV));

    int nZeroes = 0;
    int totalRuns = 0, totalZeroes=0, maxRun = 0;
    x1 = subband.x + subband.width;
    y1 = subband.y + subband.height;
    for(int y=subband.y; y<y1; y++)
    {
      for(int x=subband.x; x<x1; x++)
      {
        float v = coefficients[y*width + x];
        int qv = quantize(v, max, quantization); // qv within [-quantization .. +quantization]
        if(deadZoneInPercents)
        {
          if(Math.abs(v)/max*100 < deadZone)
            qv = 0;
        }
        else if(Math.abs(qv) <= deadZone) qv = 0;
        if(qv >= 0)
          poshisto[qv]++;
        else
          neghisto[-qv]++;

        coefficients[y*width + x] = dequantize(qv, max, quantization);

        if(qv == 0)
        {
          nZeroes++;
        }
        else
        {
          totalRuns++;
          totalZeroes += nZeroes;
          if(nZeroes > maxRun) maxRun = nZeroes;
          nZeroes = 0;
        }
      }
    }

    System.out.println("**************  DISTRIBUTION ************************");

    for(int j=quantization; j > 0; j--)
    {
      System.out.print(neghisto[j]+" ");
    }
    System.out.println("\n-------------------- 0 ------------------------\n");
    for(int j=0; j <= quantization; j++)
    {
      System.out.print(poshisto[j]+" ");
    }
    System.out.println();
    System.out.println("Average run length = "+(float)totalZeroes/totalRuns);
    System.out.println("Maximal run length = "+maxRun+"\n\n");
  }

  private final double base   = 10;
  private final double logBase = Math.log(base);

  private double log10(double p)
  {
    return Math.log(p) / logBase;
  }

  private final double exponent = 0.9;

  /**
   * Maps [0,1] onto [0,1] along the sine of x to the 0.9 times π/2; inverseWarp undoes it there,
   * as asin recovers that angle.
   */
  private double warpSine(double x)
  {
    return Math.sin(Math.pow(x, exponent) * Math.PI / 2);
  }

  private double inverseWarp(double y)
  {
    return Math.pow(2*Math.asin(y)/Math.PI, 1/exponent);
  }

  private int quantize(float v, float max, int quantization)
  {
    // Rounds |v|/max*quantization to the nearest level and restores the sign, so levels are
    // symmetric about zero: v -3.7, max 10, quantization 5 gives 2.35, truncated to 2, so -2.
    int sign = 1;
    if(v < 0)
    {
      sign = -1;
      v = -v;
    }

    float s = v/max*quantization + 0.5f; // + 0.5f for rounding

    return sign*(int)s;
  }

  private double log10Two = log10(2);

  /**
   * Level nq maps back to nq steps of max/quantization: -2 with max 10 and quantization 5 gives
   * -4, within half a step of -3.7.
   */
  private float dequantize(int nq, float max, int quantization)
  {
    int sign = 1;
    if(nq < 0)
    {
      sign = -1;
      nq = -nq;
    }

    float v2 = max/quantization*nq;
    v2 = sign*v2;
    return v2;
  }

  /**
   * Numbers run from 3*levels down to 1, three per level in the order bottom-right, bottom-left,
   * top-right, with 0 the remaining top-left block. On odd sizes the details take the larger half,
   * so width 9 splits into 4 and 5. For 8x8 and one level: 3 is (4,4,4,4), 2 is (0,4,4,4), 1 is
   * (4,0,4,4) and 0 is (0,0,4,4); other numbers give null.
   */
  public Rectangle getSubband(int subband)
  {
    int w0 = width  / 2; // approximation coefficients
    int w1 = width  - w0;// detail coefficients
    int h0 = height / 2; // approximation coefficients
    int h1 = height - h0;// detail coefficients
    int n = 3*this.levels;
    int x = w0, y = h0;
    do
    {
      if(n == subband) return n == 0 ? new Rectangle(0, 0, w0 + w1, h0 + h1) : new Rectangle(x, y, w1, h1);
      x = 0; // next hor. stripe of details
      if(--n == subband) return new Rectangle(x, y, w0, h1);
      y = 0; x = w0; // next vert. stripe of details
      if(--n == subband) return new Rectangle(x, y, w1, h0);
      w1 = w0 - (w0/2);
      w0 /= 2;         // new approx coefs
      h1 = h0 - (h0/2);
      h0 /= 2;
      x = w0; // next hor. stripe of details
      y = h0;
    }
    while(--n >= 0);
    return null;
  }

  /**
   * i and j are column and row offsets inside the rectangle.
   */
  public float getSubbandElement(Rectangle subband, int i, int j)
  {
    int x = subband.x + i;
    int y = subband.y + j;
    return coefficients[y*width + x];
  }


  /**
   * Sums squared values; scale divides by max - min, which for a constant subband is zero and
   * yields Infinity or NaN.
   */
  public float subBandEnergy(int subband, boolean scale)
  {
    Rectangle rect = getSubband(subband);
    float s = 0;
    float min = Float.MAX_VALUE;
    float max = -Float.MAX_VALUE;
    for(int y=rect.y; y<rect.y+rect.height; y++)
    {
      for(int x=rect.x; x<rect.x+rect.width; x++)
      {
        float w = coefficients[y*width + x];
        s += w*w;
        if(w < min) min = w;
        if(w > max) max = w;
      }
    }
    if(scale)
    {
      s /= (max - min);
    }
    return s;
  }

  public float subBandAverageEnergy(int subband, boolean scale)
  {
    Rectangle rect = getSubband(subband);
    return subBandEnergy(subband, scale)/(rect.width*rect.height);
  }

  public float subBandMean(int subband)
  {
    Rectangle rect = getSubband(subband);
    float s = 0;
    for(int y=rect.y; y<rect.y+rect.height; y++)
    {
      for(int x=rect.x; x<rect.x+rect.width; x++)
      {
        float w = coefficients[y*width + x];
        s += w;
      }
    }
    return s/(rect.width*rect.height);
  }

  /**
   * Population variance around the given mean, dividing by the area rather than the area minus
   * one.
   */
  public float subBandVariance(int subband, float mean)
  {
    Rectangle rect = getSubband(subband);
    float s = 0;
    for(int y=rect.y; y<rect.y+rect.height; y++)
    {
      for(int x=rect.x; x<rect.x+rect.width; x++)
      {
        float w = coefficients[y*width + x] - mean;
        s += w*w;
      }
    }
    return s/(rect.width*rect.height);
  }

  /**
   * Returns the largest magnitude rather than max minus min, matching the max that encode
   * computes.
   */
  public float subBandRange(int subband)
  {
    Rectangle rect = getSubband(subband);
    float min = Float.MAX_VALUE;
    float max = -Float.MAX_VALUE;
    for(int y=rect.y; y<rect.y+rect.height; y++)
    {
      for(int x=rect.x; x<rect.x+rect.width; x++)
      {
        float w = coefficients[y*width + x];
        if(w < min) min = w;
        if(w > max) max = w;
      }
    }
    return Math.max(Math.abs(min), Math.abs(max));
  }

  /**
   * Prints quantize and dequantize results for v from -10 to 10 in steps of 0.2, with max 10 and 5
   * levels, then samples the warpSine curve. The null coefficient array is never read by these
   * calls.
   */
  public static void main(String[] argv)
  {
    ValueEncoder enc = new ValueEncoder(5);
    ValueEncoder enc2 = new ValueEncoder(5);
    enc.setOutputStream(new BitOutputStream(new ByteArrayOutputStream()));

    WaveletQuantizer wq = new WaveletQuantizer(0, 4, null, 1024, 1024, enc, enc2);

    for(float v = -10; v <= 10; v += 0.2f)
    {
      int q = wq.quantize(v, 10, 5);
      float vq = wq.dequantize(q, 10, 5);
      System.out.println(v+" "+q+" "+vq);
    }

    for(float x = 0f; x <= 1.0f; x += 0.05f)
    {
      System.out.println(x+" "+Math.sin(Math.pow(x, 0.9) * Math.PI / 2));
    }

  }
}
