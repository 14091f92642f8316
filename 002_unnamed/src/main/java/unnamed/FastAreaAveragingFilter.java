package unnamed;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.AreaAveragingScaleFilter;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.awt.image.PixelGrabber;
import java.util.Hashtable;

/**
 * Acts as an ImageConsumer to collect the source pixels and as an ImageProducer to hand the scaled
 * image to a single consumer. When neither axis grows, the fixed-point path below does the
 * scaling; any enlargement goes through the AWT AreaAveragingScaleFilter instead.
 */
public class FastAreaAveragingFilter implements ImageConsumer, ImageProducer {

// box filtering (area averaging) for downscaling images
// uses fixed-point arithmetic for speed, transparency handling for correctness
// can reuse the source pixel array when the source passes its pixels through
// supports multithreaded scanning

  public static int ALPHA_HINT = 16384;
  /**
   * These hint bits lie above the standard ImageConsumer flags. TOP_DOWN_HINT makes setPixels
   * adopt the delivered int array as the whole source image.
   */
  private static int TOP_DOWN_HINT = 32768;
  public static int PREMULTIPLIED_HINT = 65536;
  public static int SINGLE_FRAME_HINT = 131072;
  /**
   * Fixed point with 10 fraction bits means one destination pixel is 1024 units per axis. The
   * weights of one destination pixel therefore total about 2^20, and writeRow shifts by 20 to
   * average. The largest channel sum, 255 * 2^20, still fits in an int.
   */
  private int shift = 10;
  private int doubleShift = 2*shift;
  private int scale = 1<<shift;
  private int scaleSquared = scale*scale;
  private int fracMask = scale-1;
  private int sourcePixels[];
  private int srcWidth;
  private int srcHeight;
  private boolean alphaOutput;
  private boolean premultiplied;
  private boolean hasTransparency;
  private boolean clampColors;
  private int outputPixels[];
  private int dstWidth;
  private int dstHeight;
  private int threadCount = 1;           // number of threads
  private int rowBuffer[];               // scratch storage
  private ImageProducer source;          // the source of the image to be scaled
  private ImageConsumer consumer;              // consumer to notify
  private boolean complete;              // source image complete flag
  private boolean passThrough;
  private boolean singleFrame;
  public static ColorModel defaultColorModel = ColorModel.getRGBdefault();
  private boolean debugTiming = false;
  private int channels=3;
  
// 24-bit RGB color model without alpha
  private static final ColorModel argbModel =
   new DirectColorModel(24, 0x00ff0000, 0x0000ff00, 0x000000ff);

/**
  *  Scale the source image using box filtering (area averaging)
  *  @param src source image
  *  @param dstWidth desired width
  *  @param dstHeight desired height
  *  @param clampColors flag that disables dividing the output colors by alpha.
  */
public FastAreaAveragingFilter(ImageProducer src, int dstWidth, int dstHeight, boolean clampColors) {
  source = src;
  this.dstWidth = dstWidth;
  this.dstHeight = dstHeight;
  this.clampColors = clampColors;
  }

/**
 * Interrupts are swallowed and the wait resumes, so this returns only once imageComplete has set
 * the flag.
 */
private synchronized void awaitComplete() {
// Wait until the source image has been delivered
   while (!complete) {
      try { wait(); }
      catch (InterruptedException e) {
         }
      }
   }

private synchronized void markComplete() {
// Mark the source image as delivered
  complete = true;
  notifyAll();
  }

/**
  * Get the pixel array (for scaled pixels)
  * @return the array of integer pixels
  */
public int[] getPixels() {
   // Scales to the size given at construction; repeated calls return the same cached array.
   return scaleTo(dstWidth,dstHeight);
   }

/**
  * Scale the pixels from the source image into the internal buffer.
  * Reinitializes the internal buffers if the destination image size has changed.
  * Only recomputes the scaling if necessary.
  * @see #scaleTo
  */
public int[] scaleTo(int dstWidth, int dstHeight) {
  long startTime=0;
  // Any zero dimension yields an empty array without loading the source.
  if (dstWidth*dstHeight == 0) return new int[0];
  if (outputPixels != null && this.dstWidth == dstWidth && this.dstHeight == dstHeight) return outputPixels;
  rowBuffer = null;        // force reinitialization of working buffers
  if (debugTiming) startTime = (long) PerfTimer.elapsedMicros();
  // The source is loaded only once; later sizes rescale the retained pixels. A producer that
  // delivers synchronously has already set complete before awaitComplete runs.
  if (!complete) {
// load the source pixels
     source.startProduction(this);
     awaitComplete();
     }
  int spareThreads = 1;
  boolean done;
  outputPixels = new int[dstWidth*dstHeight];
  this.dstWidth = dstWidth;
  this.dstHeight = dstHeight;
// bail immediately if one of the source image dimensions is zero
  if (srcWidth * srcHeight == 0) return outputPixels;
  // accumulateRows assumes each source pixel covers at most two destination pixels per axis, which
  // holds only when no axis grows. clampColors is cleared so that startProduction does not
  // announce premultiplied output for this result.
  if (dstWidth > srcWidth || dstHeight > srcHeight) {
     clampColors = false;
     Image img = Toolkit.getDefaultToolkit().
         createImage(new FilteredImageSource(source,
            new AreaAveragingScaleFilter(dstWidth,dstHeight)));
     PixelGrabber pg = new PixelGrabber(img,0,0,dstWidth,dstHeight,
                                        outputPixels, 0, dstWidth);
     try {
        // Failures are only printed, and the array is returned as it is.
        pg.grabPixels();
        } catch (Exception e) { e.printStackTrace(System.err); };
     if (debugTiming) System.out.println("FastAreaAveragingFilter " +srcWidth +"x" +srcHeight +" -> " +dstWidth+"x" +dstHeight +" time=" +((long) PerfTimer.elapsedMicros()-startTime));
  } else {
     do {
        // Fewer than 128 destination rows are not split across threads.
        if (dstHeight < 128 || this.threadCount == 1) {
           accumulateRows(0,dstHeight-1);
        }
        else {
           Thread thread[] = new Thread[this.threadCount-1];
           for (int i=0; i < this.threadCount; i++) {
              // Rows are split evenly; e.g. 300 rows over 3 threads gives 0-99, 100-199 and
              // 200-299. The calling thread takes the last range itself. Each call uses its own
              // accumulators and writes disjoint output rows.
              final int rowStart = (i*dstHeight) / this.threadCount;
              final int rowEnd = (((i+1)*dstHeight) / this.threadCount) - 1;
              if (i == this.threadCount - 1) accumulateRows(rowStart,rowEnd);
              else {
// scan a range of output rows
                 thread[i] = new Thread() {
                     public void run() {
                        accumulateRows(rowStart,rowEnd);
                        }
                     };
                 thread[i].start();
                 }
              }
           for (int i=0; i < this.threadCount-1; i++) {
              try {
                 thread[i].join();
                 } catch (InterruptedException e) {}
              }
           }
     done = true;
     // The first pass stops at the first non-opaque pixel. The rerun rescans everything with four
     // channels and overwrites any rows written before the stop. alphaOutput stays set for later
     // calls.
     if (hasTransparency && !alphaOutput) {
// try again with alpha output if the image has transparent pixels
        done = false;
        alphaOutput = true;
        rowBuffer = null;  // free the old row buffer
        }
     } while (!done);
  if (debugTiming) System.out.println("FastAreaAveragingFilter " +srcWidth +"x" +srcHeight +" -> " +dstWidth+"x" +dstHeight +" time=" +((long) PerfTimer.elapsedMicros()-startTime));
  }
  return outputPixels;
  }

/**
 * Each source pixel's span is tracked in destination units, [srcXStart, srcXEnd] and [srcYStart,
 * srcYEnd]; the high bits give the destination index and the low 10 bits the position inside it. A
 * thread limited to startRow..endRow still walks the source rows from the top to keep these spans
 * in step.
 */
public void accumulateRows(int startRow, int endRow) {
/** Scan the source pixels and accumulate the averages into a row buffer,
  * writing each destination row once all of its source rows have been processed.
  * dstWidth and dstHeight MUST be >= 1
  */
  int lastRow = -1;
  if (alphaOutput) channels=4;
  int accumRow[] = new int[dstWidth*channels];    // one accumulator per channel and destination column
  int nextRow[] = new int[dstWidth*channels];
  // rowBuffer is only read, never written, so it serves as a zero row for clearing nextRow.
  if (rowBuffer == null) rowBuffer = new int[dstWidth*channels];
  int alpha,red,green,blue;
  // Source pixel extent in 1/1024 of a destination pixel, split into an integer part and
  // thousandths. E.g. 300 columns scaled to 100 give xa = 102400/300 = 341 and xaFrac = 341333 %
  // 1000 = 333, so roughly every third pixel gets one extra unit. The product dstWidth*scale*1000
  // is computed in long, as it exceeds the int range once a destination dimension is above 2097.
  int xa = dstWidth*scale / srcWidth;         // integer part
  int ya = dstHeight*scale / srcHeight;
  int xaFrac = (int) ((long) dstWidth*scale*1000/srcWidth % 1000);       // fractional part, in thousandths
  int yaFrac = (int) ((long) dstHeight*scale*1000/srcHeight % 1000);
  // Weight of a source pixel lying wholly inside one destination pixel.
  int scaleFactor = xa*ya;
  int dPos;
  int x;
  int aFracSum=0,bFracSum=0,dFracSum=0;
  int yaFracSum=0;
  int alphaThreshold = 255;
  int dstRow;
  int srcYStart = 0;
  int srcYEnd = ya-1;
  int srcOffset;
   // Truncating xa, ya and the carries can leave the last span short of dstHeight*1024, so the
   // final destination row may never reach the write below. The flush after the loop handles that
   // case.
   for (int srcRow = 0; srcRow < srcHeight; srcRow++) {
      // Carry the accumulated thousandths into this row's span, lengthening it by one unit.
      if (yaFracSum >= 1000) {
         yaFracSum -= 1000;
         srcYEnd++;
         }
      int xaFracSum=0;
      // The row's top and bottom edges differ in destination row only when the row straddles a
      // destination row boundary.
      dstRow = srcYStart >> shift;             // destination row
      int nextDstRow = srcYEnd >> shift;
      // Rows past this range end the scan, and rows wholly above it only advance the span. A row
      // straddling startRow-1 and startRow is still accumulated, so its lower part reaches
      // startRow through nextRow.
      if (dstRow > endRow) break;
      if (nextDstRow < startRow) {
         srcYStart = srcYEnd + 1;
         srcYEnd = srcYStart + ya-1;
         yaFracSum += yaFrac;
         continue;          // next source row range if dst rows out of range
         }
      // aScale is the part of the row above the boundary and bScale the part below. E.g. srcYStart
      // 1000 and srcYEnd 1340 give 24 and 317, together 341.
      int aScale = scale - (srcYStart & fracMask);
      int bScale = (srcYEnd & fracMask) + 1;
      int srcXStart = 0;
      int srcXEnd = xa-1;
      srcOffset = srcRow*srcWidth;
      for (x = 0; x < srcWidth; x++) {
         if (xaFracSum >= 1000) {
            xaFracSum -= 1000;
            srcXEnd++;
            }
         red = (sourcePixels[srcOffset+x] >> 16) & 0xff;
         green = (sourcePixels[srcOffset+x] >> 8) & 0xff;
         blue = (sourcePixels[srcOffset+x]) & 0xff;
         // The unsigned shift yields alpha as 0-255 rather than a negative value.
         alpha = (sourcePixels[srcOffset+x] >>> 24);
         if (alphaOutput) {
// pre-multiply if the source is transparent and not already premultiplied
            if (alpha != 255 && !premultiplied) {
               // Approximates red*alpha/255 without a division; e.g. alpha 128 and red 200 give
               // 129*200 >> 8 = 100, and alpha 0 gives 0.
               red = ((alpha+1)*red) >> 8;
               green = ((alpha+1)*green) >> 8;
               blue = ((alpha+1)*blue) >> 8;
               }
         }
         else {
// bail if there is transparency in the source and alpha output is not specified
            if (alpha != 255) {
               hasTransparency=true;
               return;          // abort and try again with alphaOutput=true
               }
         }
         int dstXStart = srcXStart >> shift;       // label each source pixel as starting at left dst col
         int dstXEnd = srcXEnd >> shift;
         // xa and ya never exceed 1024 on this path, so a pixel touches at most two columns and
         // two rows. Each share of its weight is the covered width times the covered height.
         if (dstXStart == dstXEnd) {
            if (dstRow == nextDstRow) {
// the pixel lies within a single destination pixel
               dPos = channels*dstXStart;
               accumRow[dPos] += scaleFactor * red;
               accumRow[dPos+1] += scaleFactor * green;
               accumRow[dPos+2] += scaleFactor * blue;
               if (alphaOutput)
                 accumRow[dPos+3] += scaleFactor * alpha;
               }
            else {
// the pixel straddles two destination rows: top part to the current row, bottom part to the next row
               int topWeight = xa*aScale;
               dPos = channels*dstXStart;
               accumRow[dPos] += topWeight * red;
               accumRow[dPos + 1] += topWeight * green;
               accumRow[dPos + 2] += topWeight * blue;
               if (alphaOutput)
                  accumRow[dPos+3] += topWeight * alpha;
               int bottomWeight = xa*bScale;
               nextRow[dPos] += bottomWeight * red;
               nextRow[dPos + 1] += bottomWeight * green;
               nextRow[dPos + 2] += bottomWeight * blue;
               if (alphaOutput)
                  nextRow[dPos+3] += bottomWeight * alpha;
               }
          }
         else {
            if (dstRow == nextDstRow) {
// the pixel straddles two destination columns on the same row
               int leftWeight = ya*(scale - (srcXStart & fracMask));
               dPos = channels*dstXStart;
               accumRow[dPos] += leftWeight * red;
               accumRow[dPos + 1] += leftWeight * green;
               accumRow[dPos + 2] += leftWeight * blue;
               if (alphaOutput)
                  accumRow[dPos+3] += leftWeight * alpha;
               int rightWeight = ya*((srcXEnd & fracMask) + 1);
               dPos = channels*dstXEnd;
               accumRow[dPos] += rightWeight * red;
               accumRow[dPos + 1] += rightWeight * green;
               accumRow[dPos + 2] += rightWeight * blue;
               if (alphaOutput)
                  accumRow[dPos+3] += rightWeight * alpha;
               }
            else {
// Both top and bottom rows contribute to destination row
               int leftFrac = scale - (srcXStart & fracMask);
               int rightFrac = (srcXEnd & fracMask) + 1;
// top row
               int topLeft = leftFrac * aScale;
               dPos = channels*dstXStart;
               accumRow[dPos] += topLeft * red;
               accumRow[dPos + 1] += topLeft * green;
               accumRow[dPos + 2] += topLeft * blue;
               if (alphaOutput)
                  accumRow[dPos+3] += topLeft * alpha;
               int topRight = rightFrac * aScale;
               dPos = channels*dstXEnd;
               accumRow[dPos] += topRight * red;
               accumRow[dPos + 1] += topRight * green;
               accumRow[dPos + 2] += topRight * blue;
               if (alphaOutput)
                  accumRow[dPos+3] += topRight * alpha;
// bottom row
               int bottomLeft = leftFrac * bScale;
               dPos = channels*dstXStart;
               nextRow[dPos] += bottomLeft * red;
               nextRow[dPos + 1] += bottomLeft * green;
               nextRow[dPos + 2] += bottomLeft * blue;
               if (alphaOutput)
                  nextRow[dPos+3] += bottomLeft * alpha;
               int bottomRight = rightFrac * bScale;
               dPos = channels*dstXEnd;
               nextRow[dPos] += bottomRight * red;
               nextRow[dPos + 1] += bottomRight * green;
               nextRow[dPos + 2] += bottomRight * blue;
               if (alphaOutput)
                  nextRow[dPos+3] += bottomRight * alpha;
               }
            }
         srcXStart = srcXEnd+1;
         srcXEnd = srcXStart+xa-1;
         xaFracSum += xaFrac;
         }
      // Rows before startRow are completed but not written; only their spill into nextRow is kept.
      if ((srcYEnd + 1) >> shift > dstRow) {
// next source row will be in the next destination row, so divide accum row and write it out
         if (dstRow >= startRow) writeRow(dstRow,accumRow);
         lastRow = dstRow;
         // After the swap, accumRow already holds the lower parts added for the following row, and
         // the old row is cleared.
         int temp[] = accumRow;
         accumRow = nextRow;
         nextRow = temp;
         System.arraycopy(rowBuffer,0,nextRow,0,rowBuffer.length);
         }
// next source rows
      srcYStart = srcYEnd + 1;
      srcYEnd = srcYStart+ya-1;
      yaFracSum += yaFrac;
      }
// flush the last row
   if (lastRow == dstHeight-2) writeRow(dstHeight-1,accumRow);
   }

/**
  * Write a destination row from the source accumulation buffer
  */
private void writeRow(int dstRow, int accumRow[]) {
  int rowOffset = dstRow*dstWidth;
  int off;
  int alpha,red,green,blue;
  // Each channel sum is about 2^20 times the average, so shifting by 20 recovers 0-255.
  if (alphaOutput) {
// values are already premultiplied
     if (premultiplied) {
        for (int dstX = 0; dstX < dstWidth; dstX++) {
            outputPixels[rowOffset+dstX] =
              (accumRow[off=channels*dstX] >> doubleShift << 16) |
              (accumRow[off+1] >> doubleShift << 8) |
              (accumRow[off+2] >> doubleShift) |
              (accumRow[off+3] >> doubleShift << 24);
            }
         }
     else {
// undo the premultiplication unless clampColors is set
        for (int dstX = 0; dstX < dstWidth; dstX++) {
            red = accumRow[off=channels*dstX] >> doubleShift;
            green = accumRow[off+1] >> doubleShift;
            blue = accumRow[off+2] >> doubleShift;
            alpha = accumRow[off+3] >> doubleShift;
            // Dividing by alpha undoes the premultiply; e.g. red 100 at alpha 128 gives 199.
            // Rounding can push a value over 255, hence the clamp. With clampColors the colors
            // stay premultiplied.
            if (!clampColors && alpha != 0xff && alpha != 0) {
               red = (red * 255) / alpha;
               if (red > 255) red = 255;
               green = (green * 255) / alpha;
               if (green > 255) green = 255;
               blue = (blue * 255) / alpha;
               if (blue > 255) blue = 255;
               }
            outputPixels[rowOffset+dstX] =
               (alpha << 24) |(red << 16) |(green << 8) |blue;
            }
         }
   } else {
        // Only reached when every source pixel was opaque, so alpha is forced to 255.
        for (int dstX = 0; dstX < dstWidth; dstX++) {
            outputPixels[rowOffset+dstX] =
              0xff000000 | (accumRow[off=channels*dstX] >> doubleShift << 16) |
              (accumRow[off+1] >> doubleShift << 8)|
              (accumRow[off+2] >> doubleShift);
            }
        }
  }

/**
 * The status is ignored; any status, including an error, wakes the waiting scaleTo.
 */
public void imageComplete(int arg1) {
   markComplete();
   }

public void setColorModel(ColorModel colorModel) {
   }

public void setDimensions(int width, int height) {
   srcWidth = width;
   srcHeight = height;
   sourcePixels = new int[srcWidth * srcHeight];
   }

/**
 * This method only sets flags and never clears them.
 */
public void setHints(int hintFlags) {
   if ((hintFlags & TOP_DOWN_HINT) != 0)
         passThrough = true;
   if ((hintFlags & ALPHA_HINT) != 0)
      alphaOutput = true;
   if ((hintFlags & PREMULTIPLIED_HINT) != 0)
      premultiplied = true;
   if ((hintFlags & SINGLE_FRAME_HINT) != 0)
      singleFrame = true;
   }

/**
 * Bytes are masked because Java bytes are signed, and color-model indexes must be 0-255.
 */
public void setPixels(int x, int y, int w, int h, ColorModel model,
         byte[] pixels, int off, int scansize) {
   for (int sy=y; sy < y+h; sy++) {
      if (sy >= srcHeight) break;
      for (int sx=x; sx < x+w; sx++) {
         sourcePixels[sy*srcWidth+sx] = model.getRGB(0xff&pixels[off+sx-x]);
         }
      off += scansize;
      }
   }

public void setPixels(int x, int y, int w, int h, ColorModel model,
         int[] pixels, int off, int scansize) {
   // Adopts the caller's array without copying and takes w and h as the full image. off and
   // scansize are ignored, so the delivery must be the whole frame with packed rows from index 0.
   if (passThrough) {
      srcWidth = w;
      srcHeight = h;
      sourcePixels = pixels;
      return;
      }
   // A 24-bit model has no alpha bits, so its pixels carry 0 in the top byte and would read as
   // transparent.
   boolean isArgb = model.equals(argbModel);
   boolean isRGB = model.equals(ColorModel.getRGBdefault());
   // Each row copies srcWidth values, so deliveries must be full-width rows starting at x = 0.
   // Rows past srcHeight are dropped.
   for (int sy=y; sy < y+h; sy++) {
      if (sy >= srcHeight) break;
      if (isArgb) {
// make the pixels opaque, also in the caller's array
         for (int soff=off,doff=sy*srcWidth+x; soff < off+srcWidth; soff++,doff++) {
            sourcePixels[doff] = pixels[soff] |= 0xff000000;
            }
         }
      else if (!isRGB) {
         for (int soff=off,doff=sy*srcWidth+x; soff < off+srcWidth; soff++,doff++) {
            sourcePixels[doff] = model.getRGB(pixels[soff]);
            }
         }
      else {
// pixels already in rgb format for this model
         System.arraycopy(pixels, off, sourcePixels, sy*srcWidth+x, srcWidth);
         }
      off += scansize;
      }
   }

public void setProperties(Hashtable hashtable) {
   // do nothing
   }

/**
 * Only one consumer is kept; adding another replaces it.
 */
public void addConsumer(ImageConsumer ic) {
   consumer = ic;
   }

public boolean isConsumer(ImageConsumer ic) {
   return (ic == consumer);
   }

public void removeConsumer(ImageConsumer ic) {
  if (ic == consumer)
    consumer = null;
  }

public void requestTopDownLeftRightResend(ImageConsumer ic) {
  if (ic == consumer) {
    startProduction(ic);
    }
  }

public void startProduction(final ImageConsumer ic) {
// scale the image, then pass the scaled image to the consumer
  boolean spawnThread = (dstWidth > 128) || (dstHeight > 128);
  consumer = ic;
  if (!spawnThread) {
// small images are scaled in the calling thread
     new Thread() {
        public void run() {
           try {
              FastAreaAveragingFilter.this.getPixels();
              if (!isPassThrough(FastAreaAveragingFilter.this) || isSingleFrame(FastAreaAveragingFilter.this))
                 getConsumer(FastAreaAveragingFilter.this).setDimensions(getDstWidth(FastAreaAveragingFilter.this),getDstHeight(FastAreaAveragingFilter.this));
              if (isAlphaOutput(FastAreaAveragingFilter.this) || getSrcWidth(FastAreaAveragingFilter.this)==0 && getSrcHeight(FastAreaAveragingFilter.this)==0)
                 getConsumer(FastAreaAveragingFilter.this).setHints(FastAreaAveragingFilter.ALPHA_HINT);
              // A chained FastAreaAveragingFilter receiving the top-down hint adopts the output
              // array. The setPixels call below sends the whole frame at offset 0 with scansize
              // dstWidth, as that path requires.
              if (isPassThrough(FastAreaAveragingFilter.this) || isClampColors(FastAreaAveragingFilter.this)) getConsumer(FastAreaAveragingFilter.this).setHints(getTopDownHint());
              if (isClampColors(FastAreaAveragingFilter.this)) getConsumer(FastAreaAveragingFilter.this).setHints(FastAreaAveragingFilter.PREMULTIPLIED_HINT);
              getConsumer(FastAreaAveragingFilter.this).setPixels(0,0,getDstWidth(FastAreaAveragingFilter.this),getDstHeight(FastAreaAveragingFilter.this),FastAreaAveragingFilter.defaultColorModel,getOutputPixels(FastAreaAveragingFilter.this),0,getDstWidth(FastAreaAveragingFilter.this));
              // An empty source reports IMAGEERROR (1); otherwise STATICIMAGEDONE (3).
              if (getSrcWidth(FastAreaAveragingFilter.this)==0 && getSrcHeight(FastAreaAveragingFilter.this)==0) getConsumer(FastAreaAveragingFilter.this).imageComplete(1);
              else getConsumer(FastAreaAveragingFilter.this).imageComplete(3);
              } catch (Exception e) {
                 // A consumer removed during production leaves consumer null, and the resulting
                 // exception ends the run quietly.
                 if (getConsumer(FastAreaAveragingFilter.this) == null) return; else e.printStackTrace();
                 }
              }
           }.run();
        }
    else {
// spawn a thread for large images
     new Thread() {
        public void run() {
           try {
              FastAreaAveragingFilter.this.getPixels();
              if (!isPassThrough(FastAreaAveragingFilter.this) || isSingleFrame(FastAreaAveragingFilter.this))
                 getConsumer(FastAreaAveragingFilter.this).setDimensions(getDstWidth(FastAreaAveragingFilter.this),getDstHeight(FastAreaAveragingFilter.this));
              if (isAlphaOutput(FastAreaAveragingFilter.this) || getSrcWidth(FastAreaAveragingFilter.this)==0 && getSrcHeight(FastAreaAveragingFilter.this)==0)
                 getConsumer(FastAreaAveragingFilter.this).setHints(FastAreaAveragingFilter.ALPHA_HINT);
              if (isPassThrough(FastAreaAveragingFilter.this) || isClampColors(FastAreaAveragingFilter.this)) getConsumer(FastAreaAveragingFilter.this).setHints(getTopDownHint());
              if (isClampColors(FastAreaAveragingFilter.this)) getConsumer(FastAreaAveragingFilter.this).setHints(FastAreaAveragingFilter.PREMULTIPLIED_HINT);
              getConsumer(FastAreaAveragingFilter.this).setPixels(0,0,getDstWidth(FastAreaAveragingFilter.this),getDstHeight(FastAreaAveragingFilter.this),FastAreaAveragingFilter.defaultColorModel,getOutputPixels(FastAreaAveragingFilter.this),0,getDstWidth(FastAreaAveragingFilter.this));
              if (getSrcWidth(FastAreaAveragingFilter.this)==0 && getSrcHeight(FastAreaAveragingFilter.this)==0) getConsumer(FastAreaAveragingFilter.this).imageComplete(1);
              else getConsumer(FastAreaAveragingFilter.this).imageComplete(3);
              } catch (Exception e) {
                 if (getConsumer(FastAreaAveragingFilter.this) == null) return; else e.printStackTrace();
                 }
              }
           }.start();
     }

}

/** Accessors for private fields
  */
public static boolean isPassThrough(FastAreaAveragingFilter obj) {
   return obj.passThrough;
   }

public static boolean isSingleFrame(FastAreaAveragingFilter obj) {
   return obj.singleFrame;
   }

public static int getDstWidth(FastAreaAveragingFilter obj) {
   return obj.dstWidth;
   }

public static int getDstHeight(FastAreaAveragingFilter obj) {
   return obj.dstHeight;
   }

public static ImageConsumer getConsumer(FastAreaAveragingFilter obj) {
   return obj.consumer;
   }

public static boolean isAlphaOutput(FastAreaAveragingFilter obj) {
   return obj.alphaOutput;
   }

public static int getSrcWidth(FastAreaAveragingFilter obj) {
   return obj.srcWidth;
   }

public static int getSrcHeight(FastAreaAveragingFilter obj) {
   return obj.srcHeight;
   }

public static boolean isClampColors(FastAreaAveragingFilter obj) {
   return obj.clampColors;
   }

public static int getTopDownHint() {
   return TOP_DOWN_HINT;
   }

public static int[] getOutputPixels(FastAreaAveragingFilter obj) {
   return obj.outputPixels;
   }

}
