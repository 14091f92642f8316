/*
 * Decodes a progressive image stream and hands the result to an AWT ImageConsumer, calling decode
 * once per received chunk. GIF chunks carry an alpha mask, which the toolkit decodes back into
 * this object as consumer. The first other chunk is a base image, decoded as JPEG through the Sun
 * codec or else through the toolkit, and it fills the top-left part of a larger pixel buffer. A
 * later JWL chunk supplies coded subband tiles for the rest of that buffer. These are
 * inverse-transformed and colour-converted with the alpha plane merged in, and startProduction
 * then pushes the pixels out. Work buffers are shared fields, and large ones are taken from and
 * returned to ReusableArrays.
 */
package com.brivorio.compress.image;

import com.brivorio.compress.shared.BitInputStream;
import com.brivorio.compress.shared.IntervalDecoder;
import com.brivorio.meson.MesonApplet;
import com.brivorio.ui.ImageLoadObserver;
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGImageDecoder;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.awt.image.PixelGrabber;
import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Hashtable;

/**
 * Acts both as producer of the decoded image and as consumer of the toolkit-produced alpha mask.
 */
public class ImageDecoderJWL implements ImageProducer, ProgressiveImageDecoder, ImageConsumer {

  //--- debug flags ---
  public static boolean OPTIMIZED_DECODING = true;
  /**
   * True only when the Sun JPEG codec is enabled and the final resolution is HIGH; cleared again
   * if that codec throws, which moves the base image to the toolkit path.
   */
  private boolean useSunJpegDecoder;
  public static boolean USE_SUN_JPEG_DECODER = ImageDecoderJWL.OPTIMIZED_DECODING;
  public static boolean USE_REUSABLE_ARRAYS = ImageDecoderJWL.OPTIMIZED_DECODING;

  /**
   * Cached class object used as the parameter type when looking up the CUDA worker's
   * reconstruction method; filled on first use by class$.
   */
  static Class decoderClass;

  /**
   * Instance copy of the flag; the constructor narrows it further, and decode clears it for GIF
   * data or for images under 2048 in either dimension.
   */
  public boolean USE_CUDA = ImageDecoderJWL.OPTIMIZED_DECODING && MesonApplet.HEADLESS_MODE == false;
  public boolean cudaDecodingComplete = false;
  public boolean USE_PIXEL_BUFFERS = false;

  public static boolean TEST = false;
  /**
   * Final resolution modes: HIGH doubles both base dimensions, MED doubles only the width, LOW
   * keeps the base image as the output.
   */
  public static int FINAL_RESOLUTION_HIGH = 0;
  public static int FINAL_RESOLUTION_MED = 1;
  public static int FINAL_RESOLUTION_LOW = 2;

  private static int encoderVersion;
  private int mipmapCount;
  /**
   * Extra ints added to each row when the doubled width is a power of two, see computeScanWidth.
   */
  private int paddingWidth = 2;
  /**
   * Hint bits passed through setHints: HAS_ALPHA for premultiplied output with an alpha plane,
   * CUDA_ACCELERATED for the pixel-buffer CUDA path.
   */
  public static  int HAS_ALPHA = 0x4000;
  public static  int CUDA_ACCELERATED = 0x8000;
  private static boolean smoothAlpha = true;

  // producer and consumer
  private ImageConsumer consumer;

  // input stream
  protected BitInputStream bitReader;

  // runtime flags
  private boolean pending, finished;
  /**
   * Counts consumed decode calls, GIF chunks included; it decides whether an alpha chunk is
   * deferred or applied and whether a non-GIF chunk is the refinement stream.
   */
  private int decodeCount = 0;
  private boolean failed = false;

  // image geometry properties

  // size of the original (decompressed, decoded, reconstructed) image
  private int imageWidth, imageHeight;
  /**
   * Row stride of pixels; it exceeds imageWidth by paddingWidth when the width is a power of two.
   */
  private int scanWidth;
  /**
   * Size reported to the consumer: the base size first, then the full size after reconstruction.
   */
  private int outputWidth, outputHeight;

  // size of the Y channel's samples
  private int sampleStride, sampleHeight;

  /**
   * Final image buffer with scanWidth ints per row while decoding; chanY aliases it, and
   * convertToRgb rewrites it packed at imageWidth per row.
   */
  private int[] pixels;
  public int[] chanY;
  /**
   * Packed differences from computeChroma: B-G in the upper 16 bits, R-G as a signed value in the
   * lower 16.
   */
  private int[] chroma;

  /**
   * Bands 0, 1 and 2 of the Sun decoder raster, each sampleStride by sampleHeight ints.
   */
  private int[] lumaSamples;
  public int[] samplesU, samplesV;

  private boolean dirty = false;
  /**
   * Alpha values filled by the ImageConsumer callbacks from a GIF image; only the palette's blue
   * component is kept.
   */
  private int[] alphaPlane;
  private int alphaStride, alphaHeight;

  public static ColorModel JWL_COLOR_MODEL = ColorModel.getRGBdefault();
  private boolean usedInMeson = false;

  private int reserved;

  private int resolution = ImageDecoderJWL.FINAL_RESOLUTION_HIGH;
  private boolean lowResComplete = false;
  private boolean highResComplete = false;
  private boolean alphaReady = false;
  /**
   * Set before the toolkit produces the alpha image and cleared by imageComplete; volatile because
   * waitForAlpha polls it while the producer callbacks may run on another thread.
   */
  private volatile boolean awaitingAlpha = false;
  /**
   * First GIF chunk, held back when the final resolution is not LOW and decoded just before the
   * refinement stream.
   */
  private byte[] pendingData;

  public ImageDecoderJWL() {
    this((ImageConsumer)null, false, FINAL_RESOLUTION_HIGH);
  }

  public ImageDecoderJWL(ImageConsumer consumer) {
    this(consumer, false, FINAL_RESOLUTION_HIGH);
  }

  public ImageDecoderJWL(ImageConsumer consumer, int finalResolution) {
    this(consumer, false, finalResolution);
  }

  /**
   * CUDA stays on only if the static flag allowed it, the Sun decoder is used and the adapter
   * reports availability.
   */
  public ImageDecoderJWL(ImageConsumer consumer, boolean usedInMeson, int finalResolution) {
    this.consumer = consumer;
    this.usedInMeson = usedInMeson;
    this.resolution = finalResolution;
    useSunJpegDecoder = (USE_SUN_JPEG_DECODER && finalResolution == FINAL_RESOLUTION_HIGH);
    USE_CUDA = (USE_CUDA && useSunJpegDecoder && isCudaAvailable());
  }

  /**
   * Finds the adapter by name, so there is no compile-time link; any failure, including a missing
   * class, yields false.
   */
  private boolean isCudaAvailable() {
    try {
      Class c = Class.forName("com.brivorio.compress.video.CUDA_Adapter");
      Method m = c.getMethod("isAvailable");
      return ((Boolean)m.invoke(null)).booleanValue();
    } catch (Exception ex) {  }
    return false;
  }

  public boolean hasAlphaChannel() {
    return alphaPlane != null;
  }

  public int getImageWidth() {
    return imageWidth;
  }

  public int getImageHeight() {
    return imageHeight;
  }

  public int getTotalSize() {
    return 0;
  }

  public float getChannelCount() {
    return 3f;
  }

  public int getAverageCr() {
    return 0;
  }

  public int getAverageCb() {
    return 0;
  }

  /**
   * returns the output pixel buffer of the decoder
   */
  public int[] getPixels() {
    return pixels;
  }

  public void setConsumer(ImageConsumer consumer) {
    this.consumer = consumer;
  }

  public ImageConsumer getConsumer() {
    return consumer;
  }

  /**
   * this should be called repeatedly until the final image is received
   */
  public void decode(byte[] data) throws IOException {
    // Without a consumer nothing is decoded, unless TEST is set.
    if (consumer == null && TEST == false) {
      return;
    }
    try {
      bitReader = new BitInputStream(data);

      // The leading bytes decide the chunk kind; the reader is rebuilt later for non-GIF data
      // because these reads consumed input.
      if ((bitReader.readBits(8) == 'G') &&
          (bitReader.readBits(8) == 'I') &&
          (bitReader.readBits(8) == 'F')) {

        //GIF data carries the alpha mask
        USE_CUDA = false;
        // At LOW the first GIF is applied at once; otherwise it waits for the base image. A GIF
        // arriving after any other chunk is decoded now and sets alphaReady, so convertToRgb reads
        // alpha per output pixel instead of upsampling.
        if (decodeCount == 0) {
          if (resolution == FINAL_RESOLUTION_LOW) {
            decodeAlphaImage(data);
          }
          else {
            pendingData = data;
          }
        }
        else {
          if (resolution != FINAL_RESOLUTION_LOW) {
            decodeAlphaImage(data);
            alphaReady = (decodeCount > 0);
            pendingData = null;
          }
        }
        decodeCount++;
        return;
      }
      else {
        // Once the base image is done, a non-GIF chunk is the refinement stream; at LOW it is
        // ignored and not counted.
        if (decodeCount > 1 || lowResComplete) {
          if (resolution == FINAL_RESOLUTION_LOW) {
            return;
          }
          // The deferred mask is decoded here so that its plane exists before convertToRgb waits
          // for it.
          if (pendingData != null) {
            decodeAlphaImage(pendingData);
          }
          bitReader = new BitInputStream(data);

          readHeader();

          // The Sun path holds luma in a packed sampleStride buffer, so each row is copied into
          // the padded buffer; with sampleStride 512 and scanWidth 1026, row 3 moves from offset
          // 1536 to offset 3078.
          if (useSunJpegDecoder) {
            //lumaSamples contains output of sun decoder
            chanY = pixels;
            for (int y = 0; y < sampleHeight; y++) {
              System.arraycopy(lumaSamples, y * sampleStride,
                               chanY, y * scanWidth,
                               sampleStride);
            }
            if (USE_REUSABLE_ARRAYS) {
              ReusableArrays.free(lumaSamples);
            }
            else {
              lumaSamples = null;
            }
          }
          else {
            // The toolkit path has RGB in pixels and converts it in place to luma plus a separate
            // chroma array.
            computeChroma();
          }
          // Fills the regions of chanY beside and below the base image with coded subband values.
          decodeTiles(bitReader,
                      chanY, imageWidth, imageHeight, scanWidth);

          // CUDA is used only when both dimensions are at least 2048.
          if (imageWidth < 2048 || imageHeight < 2048) {
            USE_CUDA = false;
          }

          if (USE_CUDA) {
            if (USE_PIXEL_BUFFERS) {
              outputWidth = imageWidth;
              outputHeight = imageHeight;

              if (consumer != null) {
                consumer.setHints(CUDA_ACCELERATED);
                consumer.setPixels(0, 0, imageWidth, imageHeight, null, (int[])null, 0, imageWidth);
                if (consumer != null) {
                  consumer.imageComplete(ImageConsumer.STATICIMAGEDONE);
                }
              }
            }
            else {
              outputWidth = imageWidth;
              outputHeight = imageHeight;
              cudaDecodingComplete = false;
              //hand reconstruction over to the CUDA worker via reflection
              try {
                Class c = Class.forName("com.brivorio.compress.video.CUDA_Worker_JWL");
                Method m = c.getMethod("requestWaveletReconstrust",
                                       new Class[] {
                    decoderClass == null ? (decoderClass = class$("com.brivorio.compress.image.ImageDecoderJWL")) :
                    decoderClass}
                                       );
                m.invoke(null, new Object[] {this});
              }
              catch (Exception e) {
                e.printStackTrace();
              }
              if (USE_REUSABLE_ARRAYS) {
                ReusableArrays.free(samplesU);
                ReusableArrays.free(samplesV);
              }
              else {
                samplesU = null;
                samplesV = null;
              }
              if (consumer != null && TEST == false) {
                startProduction(consumer);
              }
            }
          }
          else {
            // CPU path: in-place inverse transform, then colour conversion with alpha, then
            // delivery.
            reconstructWavelet(chanY, imageWidth, imageHeight, scanWidth);
            convertToRgb();

            outputWidth = imageWidth;
            outputHeight = imageHeight;

            if (consumer != null && TEST == false) {
              //will call imageComplete
              startProduction(consumer);
            }
          }
          // Marks completion for isComplete and counts the chunk.
          highResComplete = true;
          decodeCount++;
          return;
        }
        else {
          // Any non-GIF chunk before that point is the base image.
          decodeBaseImage(data);
          decodeCount++;
          return;
        }
      }
    }
    catch (IOException ex) {
      // Records the failure so that a later startProduction reports IMAGEERROR.
      failed = true;
      throw ex;
    }
  }

  /**
   * The toolkit producer feeds the GIF into this object through setDimensions, setPixels and
   * imageComplete; awaitingAlpha is raised first, so waitForAlpha blocks until imageComplete
   * clears it.
   */
  private void decodeAlphaImage(byte[] data) {
    Image alphaImage = Toolkit.getDefaultToolkit().createImage(data);
    awaitingAlpha = true;
    alphaImage.getSource().startProduction(this);
  }

  /**
   * reads and validates the JWL stream header
   */
  private void readHeader() throws IOException {
    // Reads the magic byte, one skipped byte, 16-bit width and height, an 8-bit version and two
    // skipped 32-bit fields, in that order.
    int magic = bitReader.readBits(8);
    if (magic != Jwl2Encoder.MAGIC) {
      throw new IOException("Invalid JWL data stream");
    }
    bitReader.readBits(8);

    int width = bitReader.readBits(16);
    int height = bitReader.readBits(16);
    // The size must fit within twice the base image, and pixels must exist, so the base image has
    // to come first; height is checked and taken only at HIGH, while other modes keep the
    // base-derived height.
    if (pixels == null || width > 2 * sampleStride ||
        (resolution == FINAL_RESOLUTION_HIGH && height > 2 * sampleHeight)) {
      throw new IOException("Invalid JWL data stream");
    }
    imageWidth = width;
    if (resolution == FINAL_RESOLUTION_HIGH) {
      imageHeight = height;
    }

    int version = bitReader.readBits(8);
    // The version must equal encoderVersion exactly.
    if (version != encoderVersion) {
      throw new IOException("Unknown version of JWL encoder");
    }
    bitReader.readBits(32);
    bitReader.readBits(32);
  }

  /**
   * prepares buffers for reverse-S-transform and subband
   * also prepares pregenerated lowpass JPEG
   */
  private void decodeBaseImage(byte[] data) {
    long t0 = 0;
    Image image = null;

    // decode the pregenerated lowpass image
    if (useSunJpegDecoder) {
      // The raster gives separate colour bands for convertToRgb; an IOException falls back to the
      // toolkit path below.
      try {
        ByteArrayInputStream ba = new ByteArrayInputStream(data);
        JPEGImageDecoder jpegDecoder = JPEGCodec.createJPEGDecoder(ba);
        Raster raster = jpegDecoder.decodeAsRaster();
        sampleStride = outputWidth = this.imageWidth = raster.getWidth();
        sampleHeight = outputHeight = imageHeight = raster.getHeight();
        scanWidth = imageWidth;

        // Not zeroed, since getSamples overwrites every entry.
        if (USE_REUSABLE_ARRAYS) {
          lumaSamples = ReusableArrays.alloc(sampleStride * sampleHeight, false);
          samplesU = ReusableArrays.alloc(sampleStride * sampleHeight, false);
          samplesV = ReusableArrays.alloc(sampleStride * sampleHeight, false);
        }
        else {
          lumaSamples = new int[sampleStride * sampleHeight];
          samplesU = new int[sampleStride * sampleHeight];
          samplesV = new int[sampleStride * sampleHeight];
        }
        raster.getSamples(0, 0, sampleStride, sampleHeight,
                          0, lumaSamples);
        raster.getSamples(0, 0, sampleStride, sampleHeight,
                          1, samplesU);
        raster.getSamples(0, 0, sampleStride, sampleHeight,
                          2, samplesV);
      }
      catch (IOException ex) {
        useSunJpegDecoder = false;
      }
    }

    if (useSunJpegDecoder == false) {
      image = Toolkit.getDefaultToolkit().createImage(data);
      // Blocks up to 300000 ms for the toolkit to load the image.
      ImageLoadObserver.waitForPixels(image, 300000); //5 minutes
      sampleStride = outputWidth = this.imageWidth = image.getWidth(null);
      sampleHeight = outputHeight = imageHeight = image.getHeight(null);
      scanWidth = imageWidth;
    }
    // A 300 by 200 base at HIGH gives imageWidth 600, scanWidth 600 and imageHeight 400, while at
    // MED the height stays 200; a 512 wide base doubles to 1024, a power of two, so scanWidth
    // becomes 1026.
    if (resolution != FINAL_RESOLUTION_LOW) {
      imageWidth = 2 * outputWidth;
      scanWidth = computeScanWidth(imageWidth);
    }
    if (resolution == FINAL_RESOLUTION_HIGH) {
      imageHeight = 2 * outputHeight;
    }

    // A negative size, such as from a toolkit image whose size is unknown, or a buffer beyond the
    // int range ends the call without allocating pixels; lowResComplete stays false, and
    // readHeader rejects a later stream because pixels is null.
    if (imageWidth < 0 || imageHeight < 0) {
      return;
    }
    if ((long) scanWidth * imageHeight > Integer.MAX_VALUE) {
      return;
    }

    // create buffer for the final image pixels
    if (USE_REUSABLE_ARRAYS) {
      pixels = ReusableArrays.alloc(scanWidth * imageHeight);
    }
    else {
      pixels = new int[scanWidth * imageHeight];
    }

    // Copies the toolkit image into the top-left corner of the larger buffer with stride
    // scanWidth.
    if(!useSunJpegDecoder){
      PixelGrabber pg = new PixelGrabber(image, 0, 0, outputWidth, outputHeight,
                                         pixels, 0, scanWidth);
      try {
        pg.grabPixels();
      }
      catch (InterruptedException ex) {
        System.err.println("interrupted waiting for pixels!");
        return;
      }
    }
    // at low final resolution the base image is delivered right away
    if (consumer != null && TEST == false && resolution == FINAL_RESOLUTION_LOW) {

      //update with alpha mask if present
      waitForAlpha();
      if (alphaPlane != null) {
        // Each pixel keeps its RGB and takes the low byte of the matching alpha value,
        // premultiplied when used in Meson.
        int n = imageWidth * imageHeight;
        if (usedInMeson) {
          for (int j = n - 1; j >= 0; --j) {
            pixels[j] = preMultiply(alphaPlane[j] & 0xFF, pixels[j] & 0xFFFFFF);
          }
        }
        else {
          for (int j = n - 1; j >= 0; --j) {
            pixels[j] = (alphaPlane[j] & 0xFF) << 24 |
                pixels[j] & 0xFFFFFF;
          }
        }
      }
      startProduction(consumer);
    }
    lowResComplete = true;
  }

  public int getScan(){
    return scanWidth;
  }

  /**
   * pads the scan width when the width is a power of 2
   */
  private int computeScanWidth(int width) {
    int scan;
    // A power of two has one set bit, so ORing it with the value below sets all lower bits: 8 | 7
    // = 15 = 2*8-1, while 6 | 5 = 7, not 11.
    if ( (width | (width - 1)) == (2 * width - 1)) {
      //width is a power of 2 so pad it
      scan = width + paddingWidth;
    }
    else {
      //width is not a power of 2
      scan = width;
    }
    return scan;
  }

  /**
   * converts RGB to Y, Cb and Cr (actually computes Y and
   * (B-G) and (R-G) differences)
   */
  private void computeChroma() {
    long t0 = 0;
    // Luma overwrites the RGB values in place, only inside the base region of sampleStride by
    // sampleHeight.
    chanY = pixels;
    if (USE_REUSABLE_ARRAYS) {
      chroma = ReusableArrays.alloc(sampleStride * sampleHeight);
    }
    else {
      chroma = new int[sampleStride * sampleHeight];
    }

    for (int y = sampleHeight - 1; y >= 0; y--) {
      for (int x = sampleStride - 1; x >= 0; x--) {
        int pixel = pixels[y * scanWidth + x];
        // With r 200, g 100 and b 50, luma is (200+200+50)/4 = 112, B-G is -50 and R-G is 100,
        // packed as -50 shifted left 16 ORed with 100 masked to 16 bits.
        int r = (pixel >> 16) & 0xFF;
        int g = (pixel >> 8) & 0xFF;
        int b = pixel & 0xFF;
        // luma
        chanY[y * scanWidth + x] = (r + (g << 1) + b) / 4;
        // chroma
        chroma[y * sampleStride + x] = (((b - g) << 16) |
                                        ( (r - g) & 0xffff));
      }
    }
  }

  /**
   * decodes the subband samples of the remaining quadrants
   * into the luma buffer so that we can reconstruct later
   */
  private void decodeTiles(BitInputStream reader,
                           int[] chanY, int width, int height,
                           int scan) throws IOException {
    long t0 = 0;

    // read subband header
    IntervalDecoder decoder = new IntervalDecoder(reader);
    // The interval decoder's header is read first; the tiles then take their data from this one
    // decoder in sequence.
    decoder.readHeader();

    boolean hiRes = resolution == FINAL_RESOLUTION_HIGH;

    // decode the subband samples back from the compressed data
    int x0 = (width+1)/2;
    int y0 = (height+1)/2;
    if (resolution != FINAL_RESOLUTION_HIGH) {
      y0 = height;
    }

    int w0 = x0;
    int h0 = y0;

    final int w1 = width - w0;
    final int h1 = height - h0;

    // The tiles read the shared decoder one after another, so the order top-right, bottom-left,
    // bottom-right fixes which coded data each receives.
    new TileDecoder(chanY, x0, 0, w1, h0, scan, decoder, null, 0, 0).decode();
    if (hiRes) {
      new TileDecoder(chanY, 0, y0, w0, h1, scan, decoder, null, 0, 0).decode();
      new TileDecoder(chanY, x0, y0, w1, h1, scan, decoder, null, 0, 0).decode();
    }
  }

  /**
   * recovers the original image pixel samples from decoded subbands
   */
  private void reconstructWavelet(int[] chan,
                                  int width, int height, int scan) {
    long t0 = 0;

    // HIGH undoes both directions; the other modes doubled only the width, so only the horizontal
    // step is undone.
    if (resolution == FINAL_RESOLUTION_HIGH) {
      WaveletTransform.reconstruct(chan, 0, 0, width, height,
                                   scan);
    }
    else {
      WaveletTransform.reconstructHorizontal(chan, 0, 0, width, height,
                                             scan);
    }
  }

  /**
   * convert to RGB
   */
  private void convertToRgb() {
    // wait for the alpha mask to finish loading
    waitForAlpha();

    long t0 = 0;
    // chanY is the pixel buffer itself, so RGB output overwrites the luma it reads; writes are
    // packed at imageWidth while reads use scanWidth, which is never smaller, so a write never
    // overtakes a read.
    this.pixels = chanY;

    int cb = 0, cr = 0;
    int a = 0xff<<24;
    // Smoothing weights: centre sample 8, two edge neighbours 2 each and one corner 1, summing to
    // the divisor 13.
    final int divisor = 13;
    final int centerWeight = 8;
    int a0=0,a1=0,a2=0,a3=0,a4=0,a5=0,a6=0,a7=0,a8=0;
    int outIndex = 0;

    // Chroma and the half-resolution alpha are indexed by halving x always, and y only at HIGH.
    int shiftY = 0;
    if (resolution == FINAL_RESOLUTION_HIGH) {
      shiftY = 1;
    }
    int shiftX = 1;

    for (int y = 0; y < imageHeight; y++) {
      for (int x = 0; x < imageWidth; x++) {
        int yb = chanY[y * scanWidth + x];
        int r, g, b;

        // R
        if (useSunJpegDecoder) {
          // Fixed-point JPEG YCbCr to RGB with 10 fraction bits, where 1436, 352, 731 and 1814 are
          // 1.402, 0.344, 0.714 and 1.772 times 1024; luma 100, cb 0 and cr 20 give r = (102400 +
          // 28720) >> 10 = 128. Chroma is fetched on even x and reused for the next odd x.
          yb <<= 10;
          if((x&1)==0){
            int uv_index = (y>>shiftY)*sampleStride + (x>>shiftX);
            cb = samplesU[uv_index] - 128;
            cr = samplesV[uv_index] - 128;
          }
          r = (yb + 1436 * cr) >> 10;
          if (r < 0) {
            r = 0;
          }
          else if (r > 255) {
            r = 255;
          }
          // G
          g = (yb - 352 * cb - 731 * cr) >> 10;
          if (g < 0) {
            g = 0;
          }
          else if (g > 255) {
            g = 255;
          }

          // B
          b = (yb + 1814 * cb) >> 10;
          if (b < 0) {
            b = 0;
          }
          else if (b > 255) {
            b = 255;
          }
        }
        else {
          // Reverses computeChroma, with the arithmetic shifts sign-extending both halves; luma
          // 112, cb -50 and cr 100 give g = 112 - (50 >> 2) = 100, r = 200 and b = 50.
          int uv = chroma[(y>>shiftY)*sampleStride + (x>>shiftX)];
          cb = uv >> 16;
          cr = (uv << 16) >> 16;

          // revert Y to G
          g = ( (yb) - ( (cb + cr) >> 2));
          if (g < 0) {
            g = 0;
          }
          else if (g > 255) {
            g = 255;
          }
          // revert Cr-G back to R
          r = (g + cr);
          if (r < 0) {
            r = 0;
          }
          else if (r > 255) {
            r = 255;
          }

          // revert Cb-G back to B
          b = (g + cb);
          if (b < 0) {
            b = 0;
          }
          else if (b > 255) {
            b = 255;
          }
        }
        if (alphaPlane != null) {
          // A full-resolution mask is read directly; otherwise the half-resolution mask is
          // upsampled.
          if (alphaReady) {
            a = alphaPlane[y * alphaStride + x] & 255;
          }
          else {
            // Away from the border, each pixel blends its half-resolution sample with the
            // neighbours on the side it lies toward; a centre of 255 with the three others 0 gives
            // 2040 / 13 = 156.
            if (smoothAlpha && x>=2 &&
                               x < imageWidth - 3 &&
                               y>=2 &&
                               y < imageHeight - 3) {
              int x2 = (x>>shiftX);
              int y2 = (y>>shiftY) * alphaStride;

              // a0 a1 a2
              // a3 a4 a5
              // a6 a7 a8   (a4 is the current half-resolution sample)
              if ((y&1) == 0) {
                if ((x&1) == 0) {
                        //   y even and x even
                        a4 =  alphaPlane[y2 + x2] & 255;
                        a0 =  alphaPlane[y2 - alphaStride + x2 -1] & 255;
                        a1 =  alphaPlane[y2 - alphaStride + x2] & 255;
                        a3 =  alphaPlane[y2 + x2 -1] & 255;
                        a = (centerWeight*a4 + a0 + (a1<<1) + (a3<<1))/divisor;
                }
               else {
                        //   y even and x odd
                        a2 = alphaPlane[y2 - alphaStride + x2 + 1] & 255;
                        // The odd-x cases reuse a4, a1 and a7 set by the even-x pixel just before,
                        // so this relies on x rising within each row.
                        a5 = alphaPlane[y2 + x2+1] & 255;
                        a = (centerWeight*a4 + (a1<<1) + a2 + (a5<<1))/divisor;
                }
              }
              else {
                if ((x&1) == 0) {
                        //   y odd and x even
                        a4 = alphaPlane[y2 + x2] & 255;
                        a3 = alphaPlane[y2 + x2 -1] & 255;
                        a6 = alphaPlane[y2 + alphaStride + x2 -1] & 255;
                        a7 = alphaPlane[y2 + alphaStride + x2] & 255;
                        a = (centerWeight*a4 + (a3<<1) + a6 + (a7<<1))/divisor;
                }
                else {
                        //   y odd and x odd
                        a5 = alphaPlane[y2 + x2 +1] & 255;
                        a8 = alphaPlane[y2 +alphaStride + x2+1] & 255;
                        a = (centerWeight*a4 + (a5<<1) + (a7<<1) + a8)/divisor;
                }
              }
            }
            else {
              // Near the border, or with smoothing off, the nearest half-resolution sample is
              // used.
              a = alphaPlane[(y>>shiftY) * alphaStride + (x>>shiftX)] & 255;
            }
          }
          // Meson receives premultiplied values, other consumers straight ARGB.
          if (usedInMeson) {
            this.pixels[outIndex++] = preMultiply(a, (r << 16) |
                                                     (g << 8) | b);
          }
          else {
            this.pixels[outIndex++] = (a << 24) |
                                      (r << 16) |
                                      (g << 8) | b;
          }
        }
        else {
          // Without a mask every pixel is fully opaque.
          this.pixels[outIndex++] = 0xFF000000 |
                                    (r << 16) |
                                    (g << 8) | b;
        }
      }
    }

    // free arrays for reuse
    if (USE_REUSABLE_ARRAYS) {
      // Returns the chroma and alpha buffers to the pool for later decodes.
      ReusableArrays.free(chroma);
      ReusableArrays.free(alphaPlane);
    }
  }

  /**
   * sends the reconstructed image to the consumer
   */
  public synchronized void startProduction(ImageConsumer ic) {
    long t0=0;
    // A null consumer is ignored; any other replaces the stored one.
    if (ic == null) {
      return;
    }
    consumer = ic;

    if (failed == true) {
      consumer.imageComplete(ImageConsumer.IMAGEERROR);
      return;
    }
    // Meson consumers get no setDimensions call; the buffer goes out as one block with row stride
    // outputWidth, matching the packed rows that convertToRgb and the LOW path write.
    if(!usedInMeson)
       consumer.setDimensions(outputWidth, outputHeight);
    consumer.setPixels(0, 0, outputWidth, outputHeight, JWL_COLOR_MODEL,
                       pixels, 0, outputWidth);
    if(alphaPlane != null && usedInMeson)
      consumer.setHints(HAS_ALPHA);
    consumer.imageComplete(ImageConsumer.STATICIMAGEDONE);
  }

  // used to quickly set internal consumer
  public void addConsumer(ImageConsumer ic) {
    consumer = ic;
  }

  public synchronized void removeConsumer(ImageConsumer ic) {
    // Only the current consumer is finished with SINGLEFRAMEDONE and detached; other consumers are
    // ignored.
    if (consumer != null && consumer == ic) {
      consumer.imageComplete(ImageConsumer.SINGLEFRAMEDONE);
      consumer = null;
    }
  }

  public boolean isConsumer(ImageConsumer ic) {
    return (consumer == ic);
  }

  /**
   * Only records the consumer; nothing is resent.
   */
  public void requestTopDownLeftRightResend(ImageConsumer ic) {
    consumer = ic;
  }

  /**
   *
   * @return true when decoder has finished decoding pixels
   */
  public boolean isComplete(){
    // LOW is complete after the base image, the other modes only after the refinement stream.
    if(resolution == FINAL_RESOLUTION_LOW){
      return lowResComplete;
    }
    return highResComplete;
  }

  /**
   * converts alpha component and RGB into argb pixel
   * alpha component should be between 0 and 255 inclusive
   * RGB component should be between 0 and 0xFFFFFF inclusive
   */
  public static int preMultiply(int a, int rgb) {
    // Shortcuts for opaque and fully transparent alpha; transparent yields 0 whatever the colour.
    if (a == 255) {
      return 0xFF000000 | rgb;
    }
    else if (a == 0) {
      return 0;
    }
    // Each channel is multiplied by alpha and divided by 256 through the shifts and masks; alpha
    // 128 with rgb 0xFF8040 gives 0x807F4020.
    return (a << 24) |
        ( (a * ( (rgb >> 16) & 0xFF)) << 8) & 0xFF0000 |
        (a * ( (rgb >> 8) & 0xFF)) & 0xFF00 |
        (a * (rgb & 0xFF)) >> 8;
  }

  private int[] inputdata;

/*
         implements ImageConsumer
 */
  public void setDimensions(int w, int h) {
    // Called by the alpha image producer; the plane matches the GIF size and comes zeroed from
    // ReusableArrays.alloc.
    alphaStride = w;
    alphaHeight = h;
    if (USE_REUSABLE_ARRAYS) {
      alphaPlane = ReusableArrays.alloc(alphaStride * alphaHeight);
    }
    else {
      alphaPlane = new int[alphaStride * alphaHeight];
    }
  }

  /**
   * Integer pixel deliveries are ignored; only indexed byte deliveries fill the alpha plane.
   */
  public void setPixels(int x, int y, int w, int h,
                        ColorModel model, int[] pixels, int off, int scansize) {
  }

  /**
   * Sleeps in 8 ms steps until imageComplete clears the flag; interrupts do not end the wait.
   */
  private synchronized void waitForAlpha() {
    while (awaitingAlpha) {
      try {
        Thread.sleep(8);
      }
      catch (InterruptedException ex) {
      }
    }
  }

  public void setPixels(int x, int y, int w, int h,
                        ColorModel model, byte[] pixels, int off, int scansize) {
    // Each stored value is the palette's blue component for the byte index. At MED, rows go to row
    // >> 1, so source rows 6 and 7 both write alpha row 3 and the later one remains.
    if (resolution == FINAL_RESOLUTION_MED) {
      for (int i = 0; i < h; i++) {
        int row = y + i;
        for (int j = 0; j < w; j++) {
          if (resolution != FINAL_RESOLUTION_MED && row % 1 != 0) {
            int blue = model.getBlue(0xff & pixels[off + i * scansize + j]);

            this.alphaPlane[ (row >> 1) * alphaStride + (x + j)] =
                (this.alphaPlane[ (row >> 1) * alphaStride + (x + j)] + blue) >> 1;
          }
          else {
            this.alphaPlane[ (row >> 1) * alphaStride + (x + j)] =
                model.getBlue(0xff & pixels[off + i * scansize + j]);
          }
        }
      }
    }
    else {
      // Other modes copy rows one to one.
      for (int i = 0; i < h; i++) {
        for (int j = 0; j < w; j++) {
          this.alphaPlane[ (y + i) * alphaStride + (x + j)] =
              model.getBlue(0xff & pixels[off + i * scansize + j]);
        }
      }
    }
  }

  public void setProperties(Hashtable props) {
  }

  public void setColorModel(ColorModel model) {
  }

  public void imageComplete(int status) {
    // Error, abort and both completion statuses all end the wait in waitForAlpha.
    if (status == ImageConsumer.IMAGEERROR ||
        status == ImageConsumer.IMAGEABORTED) {
      awaitingAlpha = false;
    }
    if (status == ImageConsumer.STATICIMAGEDONE ||
        status == ImageConsumer.SINGLEFRAMEDONE) {
      awaitingAlpha = false;
    }
  }

  public void setHints(int hintflags) {
  }

  public int getMipmapCount() {
    return mipmapCount;
  }

  /**
   * Loads a class by name and turns ClassNotFoundException into NoClassDefFoundError with the
   * cause attached.
   */
  static Class class$(String className) {
    try {
      return Class.forName(className);
    }
    catch (ClassNotFoundException ex) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
    }
  }
}
