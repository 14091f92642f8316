/*
 * Encodes a frame the same way as the asynchronous encoder but on the calling thread, using the
 * P-frame quantizer factors, MACROBLOCK_SIZE and the given frame number for the wavelet path. Each
 * result's length is added to the static VideoEncoder.totalLength.
 */
package com.brivorio.compress.video;

import com.brivorio.image.ImageEncoder;

import java.awt.image.BufferedImage;

public class FrameEncoder {

  private int width;
  private int height;
  private float quality;
  private BufferedImage image;
  private int sampling;
  private int compression;
  private boolean alphaChannel;

  public FrameEncoder(int width, int height, float quality, int sampling, int compression, boolean ALPHA_CHANNEL) {
    this.width=width;
    this.height=height;
    this.quality=quality;
    this.sampling = sampling;
    this.compression = compression;
    this.alphaChannel = ALPHA_CHANNEL;
  }

  public byte[] encode(int[] frame, int frameNo) {

    byte[] frameData;
    if(compression==ImageSequenceDecoder.JPEG_COMPRESSION) {
	    if(image==null)
	       image=new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
  	  // Row stride is width, so frame must hold at least width*height ARGB ints.
  	  image.setRGB(0,0,width,height,frame,0,width);
    	frameData=ImageEncoder.encode(image, (int) quality, sampling, 1.0F);
    }
    else {
    	FrameEncoder2 fe = new FrameEncoder2(width, height, VideoEncoder.WAVELET_QUANTIZER_FACTOR_Q0_PFRAME,
    			VideoEncoder.WAVELET_QUANTIZER_FACTOR_Q1_PFRAME, true, alphaChannel);
    	frameData = fe.encode(frame, frameNo, VideoEncoder.MACROBLOCK_SIZE, VideoEncoder.MACROBLOCK_SIZE);
    }

    // Static running total shared by every FrameEncoder instance and every call.
    VideoEncoder.totalLength = VideoEncoder.totalLength + frameData.length;
	return frameData;
  }
}
