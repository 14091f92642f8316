/*
 * Encodes one ARGB frame, either as JPEG through ImageEncoder or through FrameEncoder2 with the
 * I-frame quantizer factors and macroblock size, depending on the compression code given at
 * construction. The two-argument encode copies the frame into its own buffer, stores the
 * destination DataBlock and starts a new thread whose run encodes that copy and passes the bytes
 * to putData, so the caller's array can change once encode returns.
 */
package com.brivorio.compress.video;

import com.brivorio.image.ImageEncoder;

import java.awt.image.BufferedImage;

public class AsyncFrameEncoder implements Runnable {

  private int width;
  private int height;
  private float quality;
  private BufferedImage image;
  private int[] pixels;
  private DataBlock output;
  private int sampling;
  private int compression;
  private boolean alphaChannel;

  public AsyncFrameEncoder(int width, int height, float quality, int sampling, int compression, boolean ALPHA_CHANNEL) {
    this.width=width;
    this.height=height;
    this.quality=quality;
    this.sampling = sampling;
    this.compression = compression;
    this.alphaChannel = ALPHA_CHANNEL;
  }

  public void setAlphaChannel(boolean ALPHA_CHANNEL) {
  	this.alphaChannel = ALPHA_CHANNEL;
  }

  public byte[] encode(int[] frame) {
    byte[] bytes = null;
    if(compression==ImageSequenceDecoder.JPEG_COMPRESSION) {
      // Created on first use and reused; setRGB fills all width*height pixels with row stride
      // width, so frame needs at least that many ints.
      if(image==null)
         image=new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
      image.setRGB(0, 0, width, height, frame, 0, width);
      // The float quality is truncated, e.g. 85.7 becomes 85.
      bytes = ImageEncoder.encode(image, (int) quality, sampling, 1.0F);
    }
    else {
      bytes = new FrameEncoder2(width, height, VideoEncoder.WAVELET_QUANTIZER_FACTOR_Q0,
                                VideoEncoder.WAVELET_QUANTIZER_FACTOR_Q1, true, alphaChannel)
              .encode(frame, 0, VideoEncoder.WAVELET_MACROBLOCK_SIZE_IFRAME, VideoEncoder.WAVELET_MACROBLOCK_SIZE_IFRAME);
    }
    return bytes;
  }

  public void encode(int[] frame, DataBlock f) {
    // Sized by the first frame, so a longer later frame makes arraycopy throw.
    if(pixels==null) pixels = new int[frame.length];
    System.arraycopy(frame, 0, pixels, 0, frame.length);
    output = f;
    new Thread(this).start();
  }

  public void run() {
    byte[] data = encode(pixels);
    output.putData(data);
  }
}
