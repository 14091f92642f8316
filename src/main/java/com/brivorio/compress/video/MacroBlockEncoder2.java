/*
 * Packs chosen macroblocks of a frame side by side into a strip one block high and
 * MACROBLOCK_STREAM_BLOCK_SIZE blocks wide. When the strip is full it is encoded with a
 * FrameEncoder and stored as an MB_STREAM DataBlock. setImage must come before putMacroBlock,
 * because blocks are copied from that array. A strip is tagged with the frame number of its first
 * block, so without an endBlock call in between, one strip can hold blocks from consecutive
 * frames.
 */
package com.brivorio.compress.video;

import java.util.Arrays;
import java.util.Vector;

public class MacroBlockEncoder2 {

  public int INTRA_PREDICTION = 0;

  private boolean busy = false;
  private int macroBlockSize;
  private int[] blockBuffer;
  private int blockIndex = 0;
  private int[] pixels;
  private int width;
  private int height;
  private int compression;
  private int streamFrameNo;
  private int streamWidth;
  private int streamHeight;
  private Vector dataBlocks = new Vector();
  private FrameEncoder frameEncoder;
  private int lastMacroBlock = -1;
  private int pendingCount = 0;
  private int macroBlocksPerRow;
  private int predictedCount;
  private boolean alphaChannel;

  public MacroBlockEncoder2(int width, int height, int macroBlockSize, float quality, int sampling, int  compression, boolean ALPHA_CHANNEL) {
    this.macroBlockSize = macroBlockSize;
    this.width = width;
    this.height = height;
    this.compression = compression;
    this.alphaChannel = ALPHA_CHANNEL;
    // For example, with a stream block count of 8 and 16-pixel blocks, the strip is 128 by 16
    // pixels.
    streamWidth = VideoEncoder.MACROBLOCK_STREAM_BLOCK_SIZE * macroBlockSize;
    streamHeight = macroBlockSize;
    blockBuffer = new int[streamWidth * streamHeight];
    frameEncoder = new FrameEncoder(streamWidth, streamHeight, quality, sampling, compression, ALPHA_CHANNEL);
    // Ceiling division: width 100 with 16-pixel blocks gives 6 full columns plus 1 partial, so 7.
    macroBlocksPerRow = width /macroBlockSize;

    if(width % macroBlockSize != 0)
      macroBlocksPerRow++;

    predictedCount = 0;
  }

  public void setAlphaChannel(boolean ALPHA_CHANNEL) {
    this.alphaChannel = ALPHA_CHANNEL;
  }

  public Vector getDataBlocks () {
      return dataBlocks;
  }

  public void setImage(int[] pix) {
    pixels = pix;
  }

  /**
   * Returns 0 when the block is copied into the strip. When intra prediction finds a close earlier
   * block in the strip, it returns the distance back to it, and nothing is copied and blockIndex
   * is unchanged.
   */
  public int putMacroBlock(int mbIndex, int frameNo) {

    if(blockIndex == 0)
      streamFrameNo = frameNo;

    // Raster position: with 7 blocks per row and size 16, mbIndex 9 is column 2, row 1, so x0=32
    // and y0=16.
    int x0 = (mbIndex % macroBlocksPerRow ) * macroBlockSize;
    int y0 = (mbIndex / macroBlocksPerRow ) * macroBlockSize;
    int offsetX = blockIndex * macroBlockSize;

    if(INTRA_PREDICTION > 0) {
      // Tests up to INTRA_PREDICTION preceding slots, nearest first, stopping at the start of the
      // strip.
      for(int j = blockIndex - 1; j >= blockIndex - INTRA_PREDICTION; j-- ) {
        if(j < 0 ) break;
        double sae = computeSae(blockBuffer, j * macroBlockSize, 0, pixels, x0, y0);
        // Uses the static threshold that the MotionEstimator constructor derives from its PSNR
        // setting.
        if(sae < MotionEstimator.SAE_THRESHOLD_FACTOR) {
          predictedCount++;
          return blockIndex - j;
        }
      }
    }

    // Parts of the block beyond the frame edge repeat the nearest edge column or row, and the
    // bottom-right corner repeats the frame's last pixel.
    for(int y = 0; y < macroBlockSize; y++)
      for(int x = 0; x < macroBlockSize; x++)
        if(y0 + y >= height && x0 + x >= width)
          blockBuffer[y * streamWidth + offsetX + x] = pixels[pixels.length-1];
        else
          if(y0 + y >= height)
            blockBuffer[y * streamWidth + offsetX + x] = pixels[(height-1) * width + (x0 + x)];
          else
            if(x0 + x >= width)
              blockBuffer[y * streamWidth + offsetX + x] = pixels[(y0 + y) * width + (width - 1)];
            else
              blockBuffer[y * streamWidth + offsetX + x] = pixels[(y0 + y) * width + (x0 + x)];

    blockIndex ++;

    if(blockIndex == VideoEncoder.MACROBLOCK_STREAM_BLOCK_SIZE)
      endBlock(frameNo);

    return 0;
  }

  /**
   * Encodes with the given frameNo but tags the DataBlock with the frame number of the strip's
   * first block. It can be called directly to flush a partly filled strip.
   */
  public void endBlock(int frameNo) {

    blockIndex = 0;

    byte[] bytes = frameEncoder.encode(blockBuffer, frameNo);
    dataBlocks.add( new DataBlock(DataBlock.MB_STREAM, streamFrameNo, bytes));
    // Zeroed so that slots not filled in the next strip encode as 0.
    Arrays.fill(blockBuffer,0);

    VideoEncoder.mbStreamCount++;
    VideoEncoder.mbStreamTotalSize += bytes.length + 12;
  }

  /**
   * Mean squared channel difference between a block of the strip (a, stride streamWidth) and a
   * block of the frame (b, stride width). Rows and columns past the frame edge are skipped, but
   * the sum is always divided by size*size*3, e.g. 768 for 16-pixel blocks.
   */
  private double computeSae(int[] a, int ax0, int ay0, int[] b, int bx0, int by0) {
    double sae = 0;
    int n = macroBlockSize * macroBlockSize * 3;

    for(int dy = 0; dy  < macroBlockSize; dy++) {
      if(by0 + dy >= height) break;
      for(int dx = 0; dx < macroBlockSize; dx++) {
        int aj = a[streamWidth * (ay0 + dy) + (ax0 + dx)];
        if(bx0 + dx >= width) break;
        int bj = b[width * (by0 + dy) + (bx0 + dx)];

        double diff = ((aj >> 16) & 0xff) - ((bj >> 16) & 0xff);
        sae += diff * diff;

        diff = ((aj >> 8) & 0xff) - ((bj >> 8) & 0xff);
        sae += diff * diff;

        diff = (aj & 0xff) - (bj & 0xff);
        sae += diff * diff;

        if(alphaChannel) {
          diff = ((aj >> 24) & 0xff) - ((bj >> 24) & 0xff);
          sae += diff * diff;
        }
      }
    }
    sae /= n;
    return sae;
  }

}
