package com.brivorio.compress.video;

import com.brivorio.compress.arithmetic.MacroBlockDecoder;

/**
 * A runnable instance that will decode macroblocks to a pixel array.
 * One instance of this class is created for each core.
 * The decode process is started from WaveletVideoDecoder.decode(). 
 */
class MacroBlockWorker implements Runnable {
	private int core;
	private int numCores;
	private int[] blockPix;
	private int[] tempPix;
	private short[] alphaPix;
	private long[] blockPixLong;
	private long[] tempPixLong;
	private int[] xy;
	private int[] scratchInt;
	private long[] scratchLong;
	private boolean[] nonUniformAlpha;
	private GradientCoder[] gradientCoders;
	/**
	 * The owner decoder is shared by all workers. Every buffer below is private to this worker.
	 */
	private final WaveletVideoDecoder owner;
    MacroBlockWorker(WaveletVideoDecoder decoder, int core,int numCores) {
        this.owner = decoder;
		this.xy=new int[2];
		this.nonUniformAlpha=new boolean[1];
		this.gradientCoders=new GradientCoder[4];
		this.core=core;
		this.numCores=numCores;
		this.blockPix=new int[owner.getPaddedWidth()*owner.getPaddedHeight()];
		this.tempPix=new int[owner.getPaddedWidth()*owner.getPaddedHeight()];
		this.scratchInt=new int[owner.getPaddedWidth()*owner.getPaddedHeight()];
		this.scratchLong=new long[owner.getPaddedWidth()*owner.getPaddedHeight()];
		if(owner.isUseVarBitDecoder()) {
			this.blockPixLong=new long[owner.getPaddedWidth()*owner.getPaddedHeight()];
			this.tempPixLong=new long[owner.getPaddedWidth()*owner.getPaddedHeight()];
		}
		if(owner.alphaChannel) {
			this.alphaPix=new short[owner.getPaddedWidth()*owner.getPaddedHeight()];
		}
    }
	/**
	 * Loop until end of image, reconstruct macroblocks from wavelet coded transform values.
	 * This code is re-entrant because it accesses the same bit stream reader that decodes
	 * bits for other threads. Therefore the decodeMacroBlock sections are
	 * synchronized. The reconstruction, YUV to ARGB conversion and clipping are run in parallel.
	 */
	public void run() {
		try {
			boolean USE_LONG_RECONSTRUCT;
			int returnCode;
			do {
				USE_LONG_RECONSTRUCT=false;
				// Only bitstream reads and the block-position advance are serialized. xy is
				// captured inside the lock, so reconstruction and ARGB storage can run in parallel
				// on disjoint blocks.
				synchronized(owner.getWorkerThreads()) {
					if(owner.isUseVarBitDecoder()) {
						// VarBit WaveletMacroBlockDecoder instance will return all kinds of prediction and blocked Y component and the completed UV components
						returnCode=owner.decodeMacroBlockVarBit(nonUniformAlpha,alphaPix,blockPix,blockPixLong,xy,gradientCoders);
						if(returnCode==WaveletMacroBlockDecoder.USE_LONG_RECONSTRUCT) {
							USE_LONG_RECONSTRUCT=true;
							returnCode=1;
						}
						if(returnCode==Integer.MAX_VALUE) {
							return;
						}
						if(returnCode==0) {
							// Prediction to be used
							returnCode=1;
						}
					} else {
						// the arithmetic decoder will return blocked Y component then UV components 
						returnCode=owner.decodeMacroBlock(blockPix,xy);
						if(returnCode==MacroBlockDecoder.USE_LONG_RECONSTRUCT) {
							USE_LONG_RECONSTRUCT=true;
							// Long buffers are allocated lazily in the arithmetic path, once per
							// worker, the first time a block needs them.
							if(blockPixLong==null) {
								blockPixLong=new long[owner.getPaddedWidth()*owner.getPaddedHeight()];
								tempPixLong=new long[owner.getPaddedWidth()*owner.getPaddedHeight()];
							}
							returnCode=owner.decodeMacroBlock(blockPixLong,xy);
						}
					}
				}
				// Predicted blocks return their prediction code and are not reconstructed here;
				// their pixels are copied later in fillSkippedBlocks. The loop ends on 0
				// (arithmetic path) or Integer.MAX_VALUE (varbit path).
				if(returnCode==1) {
					if(USE_LONG_RECONSTRUCT) {
						// get size/offset right, paste to bitmap (which still may be being written)
						owner.processMacroBlock(nonUniformAlpha[0],alphaPix,blockPixLong,tempPixLong,xy[0],xy[1],gradientCoders);
					} else {
						owner.processMacroBlock(nonUniformAlpha[0],alphaPix,blockPix,tempPix,xy[0],xy[1],gradientCoders);
					}
				}
			} while(returnCode!=0 && returnCode!=Integer.MAX_VALUE);
	    } catch(Exception e) {
	        // An exception ends only this worker, and decode() still joins the remaining threads.
	        System.err.println("Exception on decoding: "+e);
			System.out.println("Exception on decoding: "+e);
			e.printStackTrace(System.out);
	    }
	}
}
