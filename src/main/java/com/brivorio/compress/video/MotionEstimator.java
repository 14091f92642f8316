/*
 * For each macroblock, searches the motion map's displacements in the reference frame. It records
 * either the index of a good enough displacement or mode 0, meaning the block is coded explicitly,
 * and builds decodedFrame the way a decoder would rebuild it. getMotionEstimation(ref, pix) fills
 * blockModes, which encode or encodeSchro then read: they pass mode-0 blocks to MacroBlockEncoder2
 * and arithmetic-code every mode. Above 256*256 pixels the work can be split over worker threads,
 * each taking every threadCount-th block. The calling thread takes block 0's share and waits on
 * pendingWorkers.
 */
package com.brivorio.compress.video;

import com.brivorio.compress.arithmetic.ArithmeticCoder;
import com.brivorio.compress.arithmetic.ArithmeticEncoder;

import java.lang.reflect.Method;

public class MotionEstimator {


  /**
   * Static, so each constructor overwrites it for all instances.
   */
  public static boolean USE_MULTICORE = true;
  /**
   * Per-channel tolerance for checkForPerfectMatch; 0 means the ints must be exactly equal.
   */
  public int RGB_COMPARE_THRESHOLD = 0;
  private double psnrThreshold = 30;
  public static double SAE_THRESHOLD_FACTOR;
  private int width, height;
  private int[] decodedFrame;
  // per macroblock: 0 = coded as a block, otherwise motion map index + 1
  private int[] blockModes;
  ArithmeticCoder arithEncoder;
  ArithmeticEncoder schroEncoder;
  private int predictedTotal = 0;
  private int totalMacroBlocks = 0;
  private MacroBlockEncoder2 blockEncoder;
  private int[] motionMap;
  private boolean perfectMatch;
  private int mbColumns, mbRows;
  private int mbCount;
  private int[] currentFrame;
  private int[] referenceFrame;
  private int threadCount;
  private Thread[] threads;
  private EstimatorThread[] workers;
  private int encodedMbCount;
  final private int macroBlockSize;
  private boolean alphaChannel;

  public MotionEstimator(int width, int height, double PSNR_THRESHOLD, MacroBlockEncoder2 blockEncoder, int SEARCH_RADIUS,
	int MACROBLOCK_SIZE, boolean ALPHA_CHANNEL) {
    this.width = width;
    this.height = height;
    this.alphaChannel = ALPHA_CHANNEL;
    this.macroBlockSize = MACROBLOCK_SIZE;
    this.psnrThreshold = PSNR_THRESHOLD;
    this.blockEncoder = blockEncoder;
    decodedFrame = new int[width * height];
    motionMap = MotionCompensator.getMotionMap(SEARCH_RADIUS);
    // Mean squared error matching the PSNR threshold: at 30 dB it is 65025/1000 = 65.025. Above
    // 100 dB it is 0, so only an exact match (found) can predict a block.
    SAE_THRESHOLD_FACTOR = (255.0 * 255.0) / (Math.pow(10, PSNR_THRESHOLD / 10.0));
    if(PSNR_THRESHOLD > 100) SAE_THRESHOLD_FACTOR = 0.0;
    mbColumns = width / MACROBLOCK_SIZE;
    if(width % MACROBLOCK_SIZE != 0) mbColumns++;
    mbRows = height / MACROBLOCK_SIZE;
    if(height % MACROBLOCK_SIZE != 0) mbRows++;
    mbCount = mbColumns * mbRows;
    blockModes = new int[mbCount];
    threadCount = 1;
    // 256*256 = 65536 pixels; only larger frames ask for the processor count.
    USE_MULTICORE = width * height > 256 * 256;
    if(USE_MULTICORE) {
      try {
        // Looks up Runtime.availableProcessors by reflection and caches the class; on any
        // exception threadCount stays 1.
        Method m = (runtimeClass == null ? (runtimeClass = classForName("java.lang.Runtime")) : runtimeClass).getMethod("availableProcessors");
        threadCount = ((java.lang.Integer)m.invoke(Runtime.getRuntime())).intValue();
      } catch(Exception ex) {
      }
      if(threadCount > 1) {
        workers = new EstimatorThread[threadCount];
        threads = new Thread[threadCount];
        // Slot 0 is left empty because the calling thread does share 0. Workers start now but
        // block in await until start is called.
        for(int j = 1; j < threadCount; j++) {
          workers[j] = new EstimatorThread(j);
          threads[j] = new Thread(workers[j]);
          threads[j].start();
        }
      }
    }
  }

  public void setAlphaChannel(boolean ALPHA_CHANNEL) {
	this.alphaChannel = ALPHA_CHANNEL;
  }

  /**
   * Wakes each worker with stopped set, so its run loop ends.
   */
  public void stopThreads() {
  	for(int j = 1; j < threadCount; j++)
  		workers[j].stop();
  }

  /**
   * Count of workers still busy with the current pass; awaitWorkers waits for it to reach 0.
   */
  volatile int pendingWorkers;

  synchronized void workerDone() {
    pendingWorkers--;
    notifyAll();
  }

  /**
   * Returns at once if wait throws, e.g. on interrupt, even with workers still pending.
   */
  synchronized void awaitWorkers() {
    while (pendingWorkers > 0) {
       try {
          wait();
       } catch(Exception ex) {
         return;
       }
     }
  }

  synchronized void addPredicted(int incr) {
    predictedTotal+=incr;
  }

  /**
   * Returns how many macroblocks were predicted. pendingWorkers is set before any worker starts,
   * so no decrement can come before the count exists.
   */
  public int getMotionEstimation(int[] ref, int[] pix) {
    referenceFrame = ref;
    currentFrame = pix;
    predictedTotal = 0;
    totalMacroBlocks = 0;
    if(threadCount == 1) {
      getMotionEstimation(0);
    } else {
      pendingWorkers = threadCount - 1;
      for(int j = 1; j < threadCount; j++) {
        workers[j].start();
      }
      getMotionEstimation(0);
      awaitWorkers();
    }
    return predictedTotal;
  }

  /**
   * Interleaved split: with 4 threads, core 1 handles blocks 1, 5, 9 and so on. Each core writes
   * only its own blockModes entries and decodedFrame tiles.
   */
  public void getMotionEstimation(int coreNo) {
    int predictedCount = 0;
    int blockCount = 0;
    int mbsize = macroBlockSize;
    double minSAE = 0.0;
    // (2R+1)^2 candidates, e.g. R=8 gives 289 (dx, dy) pairs in motionMap.
    int N = (2 * VideoEncoder.SEARCH_RADIUS + 1) * (2 * VideoEncoder.SEARCH_RADIUS + 1);
    int shiftX = 0, shiftY = 0, shiftIndex = 0;

    for(int m = coreNo; m < mbCount; m += threadCount) {
      int y0 = (m / mbColumns) * mbsize;
      // Tiles are clipped at the edges: height 100 with size 16 gives the last row y0=96 and
      // tileHeight 4.
      final int tileHeight = min(height - y0, mbsize);
      int x0 = (m % mbColumns) * mbsize;
      blockCount++;
      final int tileWidth = min(width - x0, mbsize);
      minSAE = Double.POSITIVE_INFINITY;
      boolean found = false;
      for(int j = 0; j < N; j++) {
        int dx = motionMap[2 * j];
        int dy = motionMap[2 * j + 1];
        // Candidates that would read outside the reference frame are skipped.
        if(y0 + dy < 0 || y0 + dy + tileHeight > height) continue;
        if(x0 + dx < 0 || x0 + dx + tileWidth > width) continue;
        // minSAE is passed so the sum can stop early once it can no longer win.
        double sae = computeTileError(x0, y0, x0 + dx, y0 + dy, tileWidth, tileHeight, minSAE);
        if(sae==0.0) {
          shiftX = dx;
          shiftY = dy;
          shiftIndex = j;
          found = true;
          break;
        }
        if(sae < minSAE) {
          minSAE = sae;
          shiftX = dx;
          shiftY = dy;
          shiftIndex = j;
        }
      }
      // The threshold scales with tile area: a 16*16 tile at 30 dB allows 256*65.025 = 16646.4.
      if(found || minSAE < tileWidth * tileHeight * SAE_THRESHOLD_FACTOR) {
        blockModes[m] = 1 + shiftIndex;
        predictedCount++;
        // Copies the shifted reference tile so decodedFrame matches the decoder's output.
        for(int ddy = 0; ddy < tileHeight; ddy++) {
          for(int ddx = 0; ddx < tileWidth; ddx++) {
            decodedFrame[(y0 + ddy) * width + (x0 + ddx)] =
                 referenceFrame[(y0 + ddy + shiftY) * width + (x0 + ddx + shiftX)];
          }
        }
      } else {
        blockModes[m] = 0;
        // Explicitly coded tiles are taken unchanged from the current frame.
        for(int ddy = 0; ddy < tileHeight; ddy++) {
          for(int ddx = 0; ddx < tileWidth; ddx++) {
            decodedFrame[(y0 + ddy) * width + (x0 + ddx)] = currentFrame[(y0 + ddy) * width + (x0 + ddx)];
          }
        }
      }
    }
    // Several cores add to the totals, so both updates take the monitor.
    addPredicted(predictedCount);
    synchronized(this) {
      totalMacroBlocks += blockCount;
    }
  }

  public void getDecodedFrame(int[] pix) {
    System.arraycopy(decodedFrame, 0, pix, 0, decodedFrame.length);
  }

  public int getTotalMacroBlocks() {
    return totalMacroBlocks;
  }

  public boolean isPerfectlyTheSame() {
    return perfectMatch;
  }

  /**
   * With threshold 0, whole ints are compared, alpha bits included. Otherwise each channel's
   * absolute difference must not exceed the threshold, e.g. red 100 vs 103 with threshold 2 fails.
   * The result is kept for isPerfectlyTheSame.
   */
  public boolean checkForPerfectMatch(int[] pix, int[] ref) {
    if(RGB_COMPARE_THRESHOLD == 0) {
      perfectMatch = false;
      for(int j = 0, n = pix.length; j < n; j++)
        if(pix[j] != ref[j]) return false;
      perfectMatch = true;
      return true;
    }
    perfectMatch = false;
    for(int j = 0, n = pix.length; j < n; j++) {
      int p = pix[j];
      int r = ref[j];
      int d = ((p >> 16) & 0xff) - ((r >> 16) & 0xff);
      if(d < 0) d = -d;
      if(d > RGB_COMPARE_THRESHOLD) return false;
      d = ((p >> 8) & 0xff) - ((r >> 8) & 0xff);
      if(d < 0) d = -d;
      if(d > RGB_COMPARE_THRESHOLD) return false;
      d = (p & 0xff) - (r & 0xff);
      if(d < 0) d = -d;
      if(d > RGB_COMPARE_THRESHOLD) return false;
      //check alpha
      if(alphaChannel) {
        d = ((p >> 24) & 0xff) - ((r >> 24) & 0xff);
        if(d < 0) d = -d;
        if(d > RGB_COMPARE_THRESHOLD) return false;
      }
    }
    perfectMatch = true;
    return true;
  }


  /**
   * Visits blocks in raster order, passing mode-0 blocks to blockEncoder and writing each mode in
   * the MotionCompensator context. Two zero words then end the data.
   */
  public int[] encode(int frameNo, int[] pix) {
    encodedMbCount = 0;
    blockEncoder.setImage(pix);
    arithEncoder = new ArithmeticCoder();

    for(int j = 0; j < blockModes.length; j++) {
      if(blockModes[j] == 0) {
        blockEncoder.putMacroBlock(j, frameNo);
        encodedMbCount++;
      }
      arithEncoder.WriteCompressedU8(MotionCompensator.CONTEXT, blockModes[j]);
    }

    arithEncoder.WriteU32(0);
    arithEncoder.WriteU32(0);

    return arithEncoder.getEncodedDataInt();
  }

  /**
   * Same as encode, but with ArithmeticEncoder and byte output. Blocks in a partly filled strip
   * stay in blockEncoder until it fills or endBlock is called.
   */
  public byte[] encodeSchro(int frameNo, int[] pix) {
    encodedMbCount = 0;

    blockEncoder.setImage(pix);

    schroEncoder = new ArithmeticEncoder();

    for(int j = 0; j < blockModes.length; j++) {
      if(blockModes[j] == 0) {
        blockEncoder.putMacroBlock(j, frameNo);
        encodedMbCount++;
      }
      schroEncoder.writeUnsigned(0, MotionCompensator.CONTEXT, blockModes[j]);
    }

    schroEncoder.flush();
    return schroEncoder.getEncoded();
  }

  public int getMBCount() {
    return encodedMbCount;
  }


  /**
   * Sum of squared channel differences over the tile, with alpha added when enabled. Once the sum
   * exceeds minSAE it returns infinity. The check is off when minSAE is 0 and never fires while
   * minSAE is still infinite.
   */
  private double computeTileError(int x0, int y0, int refx0, int refy0, int tileWidth, int tileHeight, double minSAE) {
    double sum = 0;
    for(int dy = 0; dy < tileHeight; dy++) {
      int jr = (refy0 + dy) * width + refx0;
      int jp =  (y0 + dy) * width + x0;
      for(int dx = 0; dx < tileWidth; dx++) {
        int refPixel = referenceFrame[jr++];
        int curPixel = currentFrame[jp++];
        double diff = ((refPixel >> 16) & 0xff) - ((curPixel >> 16) & 0xff);
        sum += diff * diff;

        diff = ((refPixel >> 8) & 0xff) - ((curPixel >> 8) & 0xff);
        sum += diff * diff;

        diff = (refPixel & 0xff) - (curPixel & 0xff);
        sum += diff * diff;

        if(alphaChannel) {
          diff = ((refPixel >> 24) & 0xff) - ((curPixel >> 24) & 0xff);
          sum += diff * diff;
        }
        if(minSAE > 0.0) if(sum > minSAE) return Double.POSITIVE_INFINITY;
      }
    }
    return sum;
  }

  /**
   * Handshake per pass: start sets startPending and notifies, await sleeps until start or stop and
   * then clears startPending, and run does one share per start and reports through workerDone.
   */
  private class EstimatorThread implements Runnable {

    private MotionEstimator estimator;
    private int coreNo;
    private boolean stopped = false;
    private boolean startPending = false;

    EstimatorThread(int coreNo) {
      this.estimator = MotionEstimator.this;
      this.coreNo = coreNo;
    }

    public synchronized void stop() {
      stopped = true;
      notify();
    }

    public synchronized void start() {
      stopped = false;
      startPending = true;
      notify();
    }

    /**
     * An interrupt ends the wait, and startPending is cleared all the same.
     */
    private synchronized void await() {
      try {
        while(!startPending && !stopped) wait();
      } catch(InterruptedException ex) {
      }
      startPending = false;
    }

    public void run() {
      await();
      while(!stopped) {
        estimator.getMotionEstimation(coreNo);
        workerDone();
        await();
      }
    }
  }

  private int min(int x, int y) {
    return x <= y ? x : y;
  }

  private int max(int x, int y) {
    return x >= y ? x : y;
  }
  static Class runtimeClass;


  /**
   * A ClassNotFoundException is rethrown as NoClassDefFoundError with the original as its cause.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (java.lang.ClassNotFoundException ex) {
      throw (java.lang.NoClassDefFoundError) new java.lang.NoClassDefFoundError().initCause(ex);
    }
  }
}
