package com.brivorio.compress.image;

import com.brivorio.compress.shared.BitInputStream;
import com.brivorio.compress.shared.IntervalDecoder;

import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.io.IOException;

/**
 * Decodes one wavelet level on top of parentProd's output and hands the image to an ImageConsumer
 * in strips of stripHeight rows.
 */
public class StripDecoder extends WaveletImageDecoder implements ImageProducer {
  private WaveletImageDecoder parentProd;
  private ImageConsumer stripConsumer;
  private byte[] data;
  private IntervalDecoder decoder;
  private int stripHeight;
  private boolean smoothing = false;
  private boolean lastLevel;
  private boolean subsampled;
  private SubbandDecoder[] subbands = null;
  private int subbandIndex;
  private int pending = 0;
  private float[] tempBuffer = new float[16];

  public StripDecoder(WaveletImageDecoder waveletImageProducer, int level, int stripHeight, boolean smoothing, boolean lastLevel, boolean subsampled) {
    this.stripHeight = stripHeight;
    this.smoothing  = smoothing;
    this.parentProd = waveletImageProducer;
    super.level = level;
    this.stripConsumer = parentProd.consumer;
    super.imageWidth = parentProd.imageWidth;
    super.imageHeight = parentProd.imageHeight;
    super.maxLevel = parentProd.maxLevel;
    super.roiEnabled = parentProd.roiEnabled;
    super.roiEnhancement = parentProd.roiEnhancement;
    super.channelCount = parentProd.channelCount;
    super.roiReader = parentProd.roiReader;
    // Wraps the parent's context for this level; the other fields are taken from the parent, not
    // recomputed.
    super.levelState = new LevelState(parentProd.levelState, level);
    this.lastLevel = lastLevel;
    this.subsampled = subsampled;
    this.avgCb = parentProd.avgCb;
    this.avgCr = parentProd.avgCr;
    this.pixelBytes = parentProd.pixelBytes;
    this.pixelWidth = parentProd.pixelWidth;
    this.pixelHeight = parentProd.pixelHeight;
  }

  public void decode(byte[] data) throws IOException {
    computeLevelSize();
    super.currentWidth = super.levelWidth;
    super.currentHeight = levelHeight;
    this.data = data;
    this.readHeader();
  }

  public void readHeader() throws IOException {
    reader = new BitInputStream(data);
    // the stream starts with the marker byte 0xaf followed by two bytes that are skipped
    if (reader.readBits(8) != WaveletEncoder.MAGIC)
      throw new IOException("Invalid data stream");
    reader.readBits(8);
    reader.readBits(8);
    decoder = new IntervalDecoder(reader);
    decoder.readHeader();
    // Existing subbands hold the previous decoder, so they are rebuilt on the next decodeBands
    // call.
    subbands = null;

    // Each StripDecoder in the parent chain rereads its own header, down to the first
    // parent that is not one.
    if (parentProd != null && (parentProd instanceof StripDecoder))
      ((StripDecoder) parentProd).readHeader();

    pending = 0;
  }

  /**
   * Decodes one strip of the coarser levels first, then the subbands of this
   * level, and inverse transforms each decoded component.
   */
  public void decodeBands(
    int level, 
    int levels,
    int y,
    float[][] pix,
    int xs, int ys,
    int imageWidth, 
    int imageHeight,
    int currentImageWidth, 
    int currentImageHeight, 
    int originalImageHeight) 
    throws Exception {

    // Coarser levels fill pix first, at half the row and rounded-up half size; 101 columns become
    // 51.
    if (parentProd instanceof StripDecoder) {
      ((StripDecoder) parentProd).decodeBands(level + 1, levels - 1, 
      	y / 2, pix, xs, ys,
        (imageWidth  + 1) / 2, (imageHeight + 1) / 2, currentImageWidth, 
        currentImageHeight, originalImageHeight);
    }
    else
      parentProd.getCoeffs(y / 2, pix, xs, ys, (imageWidth  + 1) / 2,
        (imageHeight + 1) / 2, currentImageWidth);

    // Twelve slots cover up to four components with three detail bands each.
    if (subbands == null)
      subbands = new SubbandDecoder[12];

    subbandIndex = 0;

    for (int band, c = 0, bandCt; c < channelCount; c++) {
      // On the last level with subsampling only component 0 gets detail bands here, so chroma
      // stays at half resolution.
      if ( lastLevel && subsampled && c > 0) continue;

      // A one-row strip has a single band; otherwise bands 1 to 3.
      for (band = 1, bandCt = imageHeight == 1 ? 1 : 3; band <= bandCt; band++) {
        // Subbands are created once per header and reused for later strips at a new strip
        // position.
        if (subbands[subbandIndex] == null) {
          subbands[subbandIndex] = new SubbandDecoder(level, band, pix[c],
            currentImageWidth, currentImageHeight, decoder, levelState);
          subbands[subbandIndex].setLevel(levels);
        }

        subbands[subbandIndex].setStripY(y / 2);
        subbands[subbandIndex].decode();
        subbandIndex++;
      }

      WaveletTransform2.reconstruct(level, pix[c], 
        currentImageWidth, currentImageHeight);

      Thread.yield();
    }
  }

  public void startProduction(ImageConsumer consumer) {
    final int width = super.currentWidth;
    final int height = super.currentHeight;

    this.stripConsumer = consumer;
    if (stripConsumer == null)
    return;

    int[] pixels = new int[width * stripHeight];
    // Only channelCount planes are allocated; the rest stay null, so alphaPlane is null without a
    // fourth component.
    float[][] pix = new float[4][];

    for (int chn=0; chn<channelCount; chn++)
      pix[chn] = new float[width * stripHeight];

    float[] yPlane = pix[0];
    float[] cbPlane = pix[1];
    float[] crPlane = pix[2];
    float[] alphaPlane = pix[3];

    float alphaScale = (float) pixelWidth / width;

    int alpha, y = 0, k;
    float cr1 = 0, cb1 = 0;
    float rt1 = 0, gt1 = 0, bt1 = 0;

    if (stripConsumer == null) return;
    
    stripConsumer.setDimensions(width, height);
    
    int ph = stripHeight;
    
    // With one component the chroma terms come from the constant cr and cb and are computed once.
    if (channelCount == 1) {
      cr1 = this.avgCr;
      cb1 = this.avgCb;
      rt1 = 1.402F * cr1;
      gt1 = 0.34413F * cb1 + 0.71414F * cr1;
      bt1 = 1.772F * cb1;
    }

    // convert strip by strip, then write out the strips.
    while (y < height) {
      // keep ph at stripHeight except for the last strip (where it may be smaller)
      ph = height - y >= ph ? ph : height - y;

      int tw = pix[0].length;
      // Resets pix[0] from tempBuffer before decoding; the other planes copy it so all start
      // alike.
      resizePlane(pix[0]);

        if (channelCount > 1) {
          System.arraycopy(pix[0], 0, pix[1], 0, tw);
          System.arraycopy(pix[0], 0, pix[2], 0, tw);
          if (pix[3] != null)
            System.arraycopy(pix[0], 0, pix[3], 0, tw);
        }

        try {
          decodeBands(1, super.level, y, pix, 0, 0, width, ph, width, 
            ph, height);
        } catch (Exception e) {
          e.printStackTrace(System.out);
          stripConsumer.imageComplete(ImageConsumer.IMAGEERROR);
          return;
        }

        boolean yuv = lastLevel && subsampled;

        // convert the strip from YCbCr to ARGB, line by line
        for (int v = 0; v < ph; v++) {
          int row = v * width;
          // One chroma sample covers a 2 by 2 block; row 5, column 7 reads chroma row 2, column 3.
          int chromaRow = v / 2 * width;
          int c0 = -1;

          for (int x = 0; x < width; x++) {
            int index = row + x;

            if (yuv) {
              k = chromaRow + (x >> 1);
            } else {
              k = index;
            }

            float yFloat = yPlane[index];

            // c0 caches the last chroma index, so the coefficients are only recomputed when k
            // changes.
            if (c0 != k && channelCount > 1) {
              // Plane 2 holds Cr and plane 1 holds Cb, both centred on zero; Y 100 with Cr 10
              // gives red 114.
              cr1 = crPlane[k];
              cb1 = cbPlane[k];
              rt1 = 1.402F * cr1;
              gt1 = 0.34413F * cb1 + 0.71414F * cr1;
              bt1 = 1.772F * cb1;
              c0 = k;
            }

            int red, green, blue;

            red = (int) (yFloat + rt1);
            if (red < 0)
              red = 0;
            else if (red > 255)
              red = 255;

            green = (int) (yFloat - gt1);
            if (green < 0)
              green = 0;
            else if (green > 255)
              green = 255;

            blue = (int) (yFloat + bt1);
            if (blue < 0)
              blue = 0;
            else if (blue > 255)
              blue = 255;

            alpha = 255;

            if (alphaPlane != null) {
              alpha = (int) alphaPlane[index];

              if (alpha < 0)
                alpha = 0;
              else if (alpha > 255)
                alpha = 255;
            } else if (pixelBytes != null) {
              // Lookup 8-bit alpha channel
              int px = (int) (x * alphaScale);
              // Alpha is scaled by the width ratio on both axes; pixelWidth 64 and width 256 map
              // pixel (100, 40) to (25, 10). Positions outside the plane keep 255.
              int py = (int) ((y + v) * alphaScale);
              if (py < pixelHeight && px < pixelWidth)
                alpha = pixelBytes[py * pixelWidth + px];
            }

            pixels[index] = alpha << 24 | red << 16 | green << 8 | blue;
        }
      }

      if (stripConsumer == null) return;

      // Smoothing only runs on the last level and needs at least four rows.
      if (smoothing && lastLevel && ph >= 4) {
        new ColorSmoother().smooth(pixels, width, ph);
      }

      stripConsumer.setPixels(0, y, width, ph, colorModel, pixels, 0, width);
      y += ph;
      Thread.yield();
    }

    if (stripConsumer == null) return;
    // SINGLEFRAMEDONE tells the consumer that a finer level may follow.
    if (this.reachedMaxLevel())
      stripConsumer.imageComplete(ImageConsumer.STATICIMAGEDONE);
    else
      stripConsumer.imageComplete(ImageConsumer.SINGLEFRAMEDONE);

    pix = null;
    yPlane = cbPlane = crPlane = null;
  }

  // fills the plane with copies of tempBuffer, doubling the copied block each step
  private void resizePlane(float[] plane) {
    // The plane needs at least 16 entries. For length 100 the blocks are 16, 16, 32, then the last
    // 36.
    int j = tempBuffer.length;
    int m = plane.length - j;
    int i = j;

    System.arraycopy(tempBuffer, 0, plane, 0, j);

    for (; j < m; j <<= 1) {
      System.arraycopy(plane, 0, plane, i, j);
      m -= j;
      i += j;
    }

    // m never exceeds i here, so the source range is already filled.
    System.arraycopy(plane, 0, plane, i, m);
  }
}
