package com.brivorio.compress.video;

/**
 * The CUDA path of the wavelet frame decoder, taken only while reader.is_CUDA_Accelerated(). That
 * needs the native Meson_CUDA_Library, which is not part of this build: CUDA_Adapter then reports
 * CUDA unavailable and CompressedImageDecoder uses WaveletVideoDecoder. This plain stand-in keeps
 * the device pointer it is given and decodes as its superclass does.
 */
public class CudaPixelDecoder extends WaveletVideoDecoder {

	private boolean useArith;
	private int imageDevPtr;
	private boolean copyIntoRef;

	public CudaPixelDecoder(KVCJarReader reader, int MACROBLOCK_WIDTH, int MACROBLOCK_HEIGHT, int TRANSFORM_LEVEL, int BORDER,
			boolean USE_VARBIT_DECODER, boolean ALPHA_CHANNEL, boolean USE_ARITH, int STRIP_COUNT) {
		super(reader, MACROBLOCK_WIDTH, MACROBLOCK_HEIGHT, TRANSFORM_LEVEL, BORDER, USE_VARBIT_DECODER, ALPHA_CHANNEL, STRIP_COUNT);
		this.useArith = USE_ARITH;
	}

	public void setImageDevPtr(int imageDevPtr, boolean copyIntoRef) {
		this.imageDevPtr = imageDevPtr;
		this.copyIntoRef = copyIntoRef;
	}
}
