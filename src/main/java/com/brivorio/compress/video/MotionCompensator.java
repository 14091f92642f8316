/*
 * Rebuilds a predicted frame one macroblock at a time in raster order. For each block an
 * arithmetic-coded index is read: 0 takes the next block from the MacroBlockStream, 1 leaves that
 * block of pix untouched, and k > 1 copies the block from the reference frame displaced by entry
 * k-1 of a spiral motion map. On a CUDA-accelerated reader, ref and pix hold device pointers in
 * element 0 and the copies run on the device.
 */
package com.brivorio.compress.video;

import com.brivorio.compress.arithmetic.ArithmeticBitDecoder;
import com.brivorio.compress.arithmetic.ArithmeticDecoder;

import java.io.IOException;

public class MotionCompensator {
public static int CONTEXT = 1;
private int frameWidth;
private int frameHeight;
private MacroBlockStream macroBlockStream;
private int[] motionMap;
private ArithmeticDecoder motionDecoder;
private ArithmeticBitDecoder schroDecoder;
private int macroBlockSize;
private KVCJarReader reader;

public MotionCompensator(KVCJarReader reader, int width, int height, MacroBlockStream macroBlockStream, int SEARCH_RADIUS, int MACROBLOCK_SIZE) {
	this.reader = reader;
	this.frameWidth = width;
	this.frameHeight = height;
	this.macroBlockStream = macroBlockStream;
	this.macroBlockSize = MACROBLOCK_SIZE;
	this.motionMap = getMotionMap(SEARCH_RADIUS);
}

public void decode(byte[] schroData, int[] data, int[] ref, int[] pix) throws IOException {
	int mbsize = macroBlockSize, mbs, dx, dy, motionVectorIndex, n = 0;

	// Byte data selects the bit decoder, and otherwise the int data feeds ArithmeticDecoder;
	// getMacroBlockCount has one version for each.
	boolean USE_ARITH_SCHRO = schroData != null;
	if (USE_ARITH_SCHRO) {
		schroDecoder = new ArithmeticBitDecoder(schroData);
	}
	else {
		motionDecoder = new ArithmeticDecoder();
		motionDecoder.SetDataBlock(data, 0, data.length);
	}

	mbs = macroBlockSize;
	for (int y0 = 0; y0 < frameHeight; y0 += mbsize)
		for (int x0 = 0; x0 < frameWidth; x0 += mbsize) {
			if (USE_ARITH_SCHRO)
				motionVectorIndex = schroDecoder.readUnsigned(0, CONTEXT);
			else
				motionVectorIndex = motionDecoder.ReadCompressedU8(CONTEXT);
			if(reader != null && reader.is_CUDA_Accelerated())
			{
				if (motionVectorIndex == 0) { /* decode next macroblock */
					macroBlockStream.copyMacroBlock(pix, x0, y0);
					n++;
				}
				else if (--motionVectorIndex > 0) { /* decode motion block, using reference data */
					dx = motionMap[2 * motionVectorIndex];
					dy = motionMap[2 * motionVectorIndex + 1];
					copyMotionBlockOnDevice(ref, pix, x0, y0, dx, dy);
				}
			}
			else if (motionVectorIndex == 0) { /* decode next macroblock */
				macroBlockStream.copyMacroBlock(pix, x0, y0);
				n++;
			}
			else if (--motionVectorIndex > 0) { /* decode motion block, using reference data */
				dx = motionMap[2 * motionVectorIndex];
				dy = motionMap[2 * motionVectorIndex + 1];
				// The clipped copy is used for 8-pixel blocks and whenever the block or its
				// displaced source runs past the right or bottom edge.
				if (macroBlockSize == 8 || y0 + mbs > frameHeight || y0 + mbs + dy > frameHeight ||
				    x0 + mbs > frameWidth || x0 + mbs + dx > frameWidth) {
					copyMotionBlockClipped(ref, pix, x0, y0, dx, dy);
				}
				else
					copyMotionBlock(ref, pix, x0, y0, dx, dy);
			}
		}
	if(reader != null && reader.is_CUDA_Accelerated() && reader.refImageDevicePtr != 0) {
		BufferObjects.getCUDA().cudaMemcpyDeviceToDevice(ref[0], pix[0], reader.FRAME_BUFFER_SIZE_BYTES);
		BufferObjects.unmapDevicePointer(pix[0]);
	}
}

private void copyMotionBlockClipped(int[] ref, int[] pix, int x0, int y0, int dx, int dy) {
	int n = macroBlockSize;
	// Stops each row and column at the frame edge, for both the target and the displaced source.
	for (int y = 0; y < n && y0 + y < frameHeight && y0 + y + dy < frameHeight; y++)
		for (int x = 0; x < n && x0 + x < frameWidth && x0 + x + dx < frameWidth; x++)
			pix[(y0 + y) * frameWidth + (x0 + x)] = ref[(y0 + y + dy) * frameWidth + (x0 + x + dx)];
}

private void copyMotionBlock(int[] ref, int[] pix, int x0, int y0, int dx, int dy) {
	int n = macroBlockSize;
	for (int y = 0; y < n; y++) {
		// Takes the whole block and its source to lie inside the frame, as checked in decode.
		System.arraycopy(ref, (y0 + y + dy) * frameWidth + (x0 + dx), pix, (y0 + y) * frameWidth + x0, n);
	}
}

/**
 * Lists offsets as (dx, dy) pairs spiralling outward from (0, 0), ring by ring. For radius 1 the
 * nine pairs are (0,0), (1,0), (1,1), (0,1), (-1,1), (-1,0), (-1,-1), (0,-1), (1,-1), so coded
 * index 3 in decode selects (1,1).
 */
public static int[] getMotionMap(int SEARCH_RADIUS) {
	int j, N, dx = 0, dy = 0, signX = 1, signY = 1;
	int[] map;
	boolean stepX = true;
	int rad = 1;
	int incr = 1;

	N = (2 * SEARCH_RADIUS + 1) * (2 * SEARCH_RADIUS + 1);
	map = new int[2 * N];
	int m = 0;
	for (j = 0; j < N; j++) {
		map[m++] = dx;
		map[m++] = dy;
		if (stepX) {
			if (Math.abs(dx) - rad == 0) {
				stepX = !stepX;
				signX = -signX;
				dy += signY;
			}
			else
				dx += signX;
		}
		else if (Math.abs(dy) - rad == 0) {
			stepX = !stepX;
			signY = -signY;
			if (signX == 1) rad++;
			dx += signX;
		}
		else
			dy += signY;
	}
	return map;
}

/**
 * Counts the zero indices in a frame's motion data, which is how many blocks decode will take from
 * the MacroBlockStream. It must walk the blocks in the same order and context as decode.
 */
public int getMacroBlockCount(int[] data) throws IOException {
	int mbsize = macroBlockSize, motionVectorIndex, n = 0;

	motionDecoder = new ArithmeticDecoder();
	motionDecoder.SetDataBlock(data, 0, data.length);

	for (int y0 = 0; y0 < frameHeight; y0 += mbsize)
		for (int x0 = 0; x0 < frameWidth; x0 += mbsize) {
			motionVectorIndex = motionDecoder.ReadCompressedU8(CONTEXT);
			if (motionVectorIndex == 0) n++;
		}
	return n;
}

public int getMacroBlockCount(byte[] data) throws IOException {
	int mbsize = macroBlockSize, motionVectorIndex, n = 0;

	ArithmeticBitDecoder decoder = new ArithmeticBitDecoder(data);

	for (int y0 = 0; y0 < frameHeight; y0 += mbsize)
		for (int x0 = 0; x0 < frameWidth; x0 += mbsize) {
			motionVectorIndex = decoder.readUnsigned(0, CONTEXT);
			if (motionVectorIndex == 0) n++;
		}
	return n;
}

private void copyMotionBlockOnDevice(int[] ref, int[] pix, int x0, int y0, int dx, int dy) {
	int stride = reader.WIDTH_TILES * reader.TILE_SIZE;
	// Source and target share one frame stride, and the source origin is shifted by (dx, dy).
	BufferObjects.getCUDA().cudaMemcpy2DDeviceToDevice(pix[0], x0, y0, stride, ref[0], x0 + dx, y0 + dy, stride, reader.TILE_SIZE);
}

}
