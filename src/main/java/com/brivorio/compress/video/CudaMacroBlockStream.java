/*
 * Runs the macroblock stream on the GPU. Each buffer is a one-element int array holding a device
 * pointer, the frame decoder writes each decoded stream image straight into device memory, and
 * macroblocks reach the frame through a device-to-device 2D copy. Queueing follows the parent's
 * deferred mode: there is one active device buffer, raw bytes wait in pendingFrames, and a buffer
 * goes back to freeBuffers once all mbStreamWidth blocks are consumed.
 */
package com.brivorio.compress.video;

import java.io.IOException;

public class CudaMacroBlockStream extends MacroBlockStream{

public CudaMacroBlockStream(KVCJarReader reader, int width, int height, int macroBlockSize, int macroBlocksStreamImageWidth, int compression) {
	super(reader, width, height, macroBlockSize, macroBlocksStreamImageWidth, compression);
}

public void decode(byte[] data) throws IOException {
	if (activeBuffer == null) {
		if (freeBuffers.isEmpty()) {
			currentBuffer = new int[1];
			// streamSize counts pixels, and times 4 gives bytes for one int per pixel.
			currentBuffer[0] = BufferObjects.getCUDA().cudaMalloc(streamSize * 4);
		}
		else {
			currentBuffer = (int[])freeBuffers.firstElement();
			freeBuffers.remove(currentBuffer);
		}
		frameDecoder.setImageDevPtr(currentBuffer[0], false);
		// The pixel array is null because output goes to the device pointer set just above.
		frameDecoder.decode(data, null);
		activeBuffer = currentBuffer;
		mbIndex = 0;
	}
	else {
		pendingFrames.addElement(data);
	}
}

public void copyMacroBlock(int[] pix, int x0, int y0) throws IOException {
	if (activeBuffer == null) throw new IOException("Macro Blocks Stream exhausted");
	copyMacroBlockOnDevice(activeBuffer, pix, x0, y0);
	mbIndex++;
	if (mbIndex >= mbStreamWidth) {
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
			frameDecoder.setImageDevPtr(activeBuffer[0], false);
			frameDecoder.decode(data, activeBuffer);
			pendingFrames.remove(data);
		}
		mbIndex = 0;
	}
}

private void copyMacroBlockOnDevice(int[] ref, int[] pix, int x0, int y0) {
	int strideDst = reader.WIDTH_TILES * reader.TILE_SIZE;
	int strideSrc = mbStreamWidth * reader.TILE_SIZE;
	// The source is column mbIndex of the one-row stream image (x = mbIndex * TILE_SIZE, y = 0,
	// stride mbStreamWidth * TILE_SIZE). The target is (x0, y0) in a frame that is WIDTH_TILES *
	// TILE_SIZE wide.
	BufferObjects.getCUDA().cudaMemcpy2DDeviceToDevice(pix[0], x0, y0, strideDst, ref[0], mbIndex * reader.TILE_SIZE, 0, strideSrc, reader.TILE_SIZE);
}

public void clear() {
	// Device memory is released through cudaFreeDeferred, and pendingFrames is left as it is.
	if (activeBuffer != null) BufferObjects.cudaFreeDeferred(activeBuffer[0]);
	while (!freeBuffers.isEmpty()) {
		int[] buffer = (int[])freeBuffers.firstElement();
		BufferObjects.cudaFreeDeferred(buffer[0]);
		freeBuffers.remove(buffer);
	}
	activeBuffer = null;
}

protected void finalize() throws Throwable {
	clear();
}

}
