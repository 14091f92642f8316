/*
 * Supplies macroblocks for motion compensation from a stream image that holds mbStreamWidth blocks
 * side by side in one row, one block high. Each copyMacroBlock takes the block at column mbIndex,
 * and after the last column the next queued image becomes current. With DEFERRED_DECODING, queued
 * entries are raw bytes, decoded only when needed into the reused active buffer. Otherwise each
 * image is decoded on arrival and queued as pixels.
 */
package com.brivorio.compress.video;

import java.io.IOException;
import java.util.Vector;

public class MacroBlockStream {
public static boolean DEFERRED_DECODING = true;
protected int frameWidth;
protected int frameHeight;
protected int macroBlockSize;
protected int mbStreamWidth;
protected int macroBlockArea;
protected int streamSize;

protected int mbIndex = 0;
protected FrameDecoder frameDecoder;
protected int[] currentBuffer;
protected Vector freeBuffers = new Vector();
protected Vector pendingFrames = new Vector();
protected int[] activeBuffer = null;
protected int compression;
protected KVCJarReader reader;

public MacroBlockStream(KVCJarReader reader, int width, int height, int macroBlockSize, int macroBlocksStreamImageWidth, int compression) {
	this.reader = reader;
	this.frameWidth = width;
	this.frameHeight = height;
	this.macroBlockSize = macroBlockSize;
	this.macroBlockArea = macroBlockSize * macroBlockSize;
	this.mbStreamWidth = macroBlocksStreamImageWidth;
	// Pixels in one stream image: 16-pixel blocks with 40 per row give 256 * 40 = 10240.
	this.streamSize = macroBlockArea * macroBlocksStreamImageWidth;
	this.frameDecoder = new FrameDecoder(reader, macroBlocksStreamImageWidth * macroBlockSize, macroBlockSize, compression);
	currentBuffer = new int[streamSize];
	this.compression = compression;
}

public void decode(byte[] data) throws IOException {
	if (DEFERRED_DECODING) {
		if (activeBuffer == null) {
			if (freeBuffers.isEmpty()) {
				currentBuffer = new int[streamSize];
			}
			else {
				currentBuffer = (int[])freeBuffers.firstElement();
				freeBuffers.remove(currentBuffer);
			}
			frameDecoder.decode(data, currentBuffer);
			activeBuffer = currentBuffer;
			mbIndex = 0;
		}
		else {
			pendingFrames.addElement(data);
		}
	}
	else { /* Decode immediately */
		if (freeBuffers.isEmpty()) {
			currentBuffer = new int[streamSize];
		}
		else {
			currentBuffer = (int[])freeBuffers.firstElement();
			freeBuffers.remove(currentBuffer);
		}
		frameDecoder.decode(data, currentBuffer);
		if (activeBuffer == null) {
			activeBuffer = currentBuffer;
			mbIndex = 0;
		}
		else {
			pendingFrames.addElement(currentBuffer);
		}
	}
}

public void copyMacroBlock(int[] pix, int x0, int y0) throws IOException {
	if (activeBuffer == null) throw new IOException("Macro Blocks Stream exhausted");
	/* copy macro block to output */
	if (y0 + macroBlockSize < frameHeight && x0 + macroBlockSize < frameWidth) {
		for (int y = 0; y < macroBlockSize; y++) {
			// Start of row y of block mbIndex in the one-row stream. With 16-pixel blocks and
			// mbStreamWidth 40, row 2 of block 3 starts at 2*640 + 48 = 1328.
			int offset = y * mbStreamWidth * macroBlockSize + mbIndex * macroBlockSize;
			System.arraycopy(activeBuffer, offset, pix, (y0 + y) * frameWidth + x0, macroBlockSize);
		}
	}
	else { // Clipped case
		for (int y = 0; y < macroBlockSize && y0 + y < frameHeight; y++) {
			int offset = y * mbStreamWidth * macroBlockSize + mbIndex * macroBlockSize;
			if (x0 + macroBlockSize >= frameWidth) {
				// Copies only up to the right edge: with frameWidth 100 and x0 96, that is 4
				// pixels.
				for (int x = 0; x < frameWidth - x0; x++)
					pix[(y0 + y) * frameWidth + (x0 + x)] = activeBuffer[offset + x];
			}
			else System.arraycopy(activeBuffer, offset, pix, (y0 + y) * frameWidth + x0, macroBlockSize);
		}
	}
	mbIndex++;
	if (mbIndex >= mbStreamWidth) {
		if (DEFERRED_DECODING) {
			if (pendingFrames.isEmpty()) {
				freeBuffers.addElement(activeBuffer);
				activeBuffer = null;
			}
			else {
				/* if mbIndex wraps around then decode next frame immediately */
				if (activeBuffer == null) {
					activeBuffer = (int[])freeBuffers.firstElement();
					freeBuffers.remove(activeBuffer);
				}
				byte[] data = (byte[])pendingFrames.firstElement();
				// The next image is decoded in place into the buffer just consumed, and mbIndex
				// restarts at 0 below.
				frameDecoder.decode(data, activeBuffer);
				pendingFrames.remove(data);
			}
		}
		else {
			freeBuffers.addElement(activeBuffer);
			if (pendingFrames.isEmpty()) {
				activeBuffer = null;
			}
			else {
				activeBuffer = (int[])pendingFrames.firstElement();
				pendingFrames.remove(activeBuffer);
			}
		}
		mbIndex = 0;
	}
}

public void clear() {
	while (!pendingFrames.isEmpty()) {
		Object pending = pendingFrames.firstElement();
		pendingFrames.remove(pending);
		// Pending entries are pixel buffers only in immediate mode, so only then are they
		// recycled. In deferred mode they are raw bytes and are dropped.
		if (!DEFERRED_DECODING) freeBuffers.add(pending);
	}
	activeBuffer = null;
}

public void setMBIndex(int mbIndex) {
	this.mbIndex = mbIndex;
}

}
