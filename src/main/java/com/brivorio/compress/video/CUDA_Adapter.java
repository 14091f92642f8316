package com.brivorio.compress.video;

import com.brivorio.compress.image.HighResTimer;
import com.brivorio.meson.gl.MesonGLGraphicMemory;

/**
 * Java wrapper for the NVidia CUDA library
 *
 */
public class CUDA_Adapter {
	/**
	 * Public and static, so it can also be written directly. setAvailable only ever lowers it.
	 */
	static public boolean isAvailable = false;
	/**
	 * number of cudaMalloc'd arrays currently not cudaFree'd
	 */
	static public int ALLOCATED_CUDA_ARRAYS = 0;

	
	static {
		// A failed library load leaves isAvailable false. A zero from isCUDASupported turns it
		// back off after the load.
		try {
			// The native library is only loaded when the "browser" property is an empty string
			if(! "".equals(System.getProperty("browser"))) {
				isAvailable = false;
			} else {
				System.loadLibrary("Meson_CUDA_Library");

				isAvailable = true;
				// This runs during class initialization, so the native probe happens the first
				// time CUDA_Adapter is used.
				if(new CUDA_Adapter().isCUDASupported()==0) {
					isAvailable = false;
					System.err.println("CUDA Acceleration is disabled as GPU doesn't support CUDA");
				}
			}
		} catch (UnsatisfiedLinkError e) {
			System.err.println("CUDA Acceleration is disabled as Meson_CUDA_Library or dependent libraries not found");
		} catch (Exception ex) {
			System.err.println("CUDA Acceleration is disabled");
		}
	}
	
	/**
	 * Disables CUDA; passing true has no effect
	 */
	public static void setAvailable(boolean isAvailable) {
		// Prints its message on every call with false, even when CUDA was already off.
		if(! isAvailable) {
			CUDA_Adapter.isAvailable = false;
			System.err.println("CUDA Acceleration disabled by the application");
		}
	}
	
	/**
	 * 	Determine whether CUDA is available or not
	 */
	public static boolean isAvailable() {
		return isAvailable;
	}
	
	/**
     * Allocates CUDA device memory
     */
	private native int nativeCudaMalloc(int mallocSize);
	public int cudaMalloc(int mallocSize) {
		// Raised before the native call, so an allocation that fails is still counted. The counter
		// is static, shared by every instance, and not synchronized.
		ALLOCATED_CUDA_ARRAYS++;
		
		int ptr = nativeCudaMalloc(mallocSize);
		// Recorded in the tracker with no GL object and keyed by the device pointer. cudaFree
		// removes it by the same pointer.
		MesonGLGraphicMemory.tracker.putBuffer(null, ptr, mallocSize, getClass());
		return ptr;
	}
	
	/**
     * Deallocates device memory that was allocated using cudaMalloc
	 */
	private native void nativeCudaFree(int dev_ptr);
	public void cudaFree(int dev_ptr) {
		// Lowered on every call, so freeing a pointer twice, or one that did not come from
		// cudaMalloc, throws the count off.
		ALLOCATED_CUDA_ARRAYS--;
		
		nativeCudaFree(dev_ptr);
		MesonGLGraphicMemory.tracker.delBuffer(dev_ptr);
	}

	/**
     * Sets a buffer on the device to a known value
	 * 
     * d_Dst - Destination buffer on the GPU
     * c - Value that will be set in the buffer
     * size - Size of the region to set
     */
	private native void nativeCudaMemset(int d_Dst, int c, int size);
	public void cudaMemset(int d_Dst, int c, int size) {
		nativeCudaMemset(d_Dst, c, size);
	}
	/**
     * Copies a buffer from the host to the GPU.
	 * 
     * d_Dst - Destination buffer on the GPU
     * h_Src - Source of data on host
     * size - Amount of data to transfer
     */
	private native void nativeCudaMemcpyHostToDevice(int d_Dst, short[] h_Src, int size);
	public void cudaMemcpyHostToDevice(int d_Dst, short[] h_Src, int size) {
		nativeCudaMemcpyHostToDevice(d_Dst, h_Src, size);
	}

	/**
     * Copies a buffer from the GPU back to the host.
	 * 
     * h_Dest - Destination array on host
     * d_Src - Device array to copy to host
     * size - Size of data to copy
     */
	private native void nativeCudaMemcpyDeviceToHost(short[] h_Dest, int d_Src, int size);
	public void cudaMemcpyDeviceToHost(short[] h_Dest, int d_Src, int size) {
		nativeCudaMemcpyDeviceToHost(h_Dest, d_Src, size);
	}
	
	/**
     * Copies int[] data from the host to the GPU.
	 * 
     * d_Dst - Destination buffer on the GPU
     * h_Src - Source of data on host
     * size - Amount of data to transfer
     */
	private native void nativeCudaMemcpyHostToDeviceInt(int d_Dst, int[] h_Src, int size);
	public void cudaMemcpyHostToDevice(int d_Dst, int[] h_Src, int size) {
		long t1=(long) HighResTimer.getTimeMicros(); // start time
		nativeCudaMemcpyHostToDeviceInt(d_Dst, h_Src, size);
	}

	/**
     * Copies int[] data from the GPU back to the host.
	 *
     * h_Dest - Destination array on host
     * d_Src - Device array to copy to host
     * size - Size of data to copy
     */
	private native void nativeCudaMemcpyDeviceToHostInt(int[] h_Dest, int d_Src, int size);
	public void cudaMemcpyDeviceToHost(int[] h_Dest, int d_Src, int size) {
		long t1=(long) HighResTimer.getTimeMicros(); // start time
		nativeCudaMemcpyDeviceToHostInt(h_Dest, d_Src, size);
	}

	/**
     * Copies between device buffers
	 * 
     * d_Dest - Destination array to copy to 
     * d_Src - Device array to copy from 
     * size - Size of data to copy in INTS 
     */
	private native void nativeCudaMemcpyDeviceToDeviceInt(int d_Dest,  int d_Src, int size);
	public void cudaMemcpyDeviceToDeviceInt(int d_Dest,  int d_Src, int size) {
		long t1=(long) HighResTimer.getTimeMicros(); // start time
		nativeCudaMemcpyDeviceToDeviceInt(d_Dest, d_Src, size);
	}

		
	/**
     * Copies between device buffers
	 * 
     * d_Dest - Destination array to copy to 
     * d_Src - Device array to copy from 
     * size - Size of data to copy
     */
	private native void nativeCudaMemcpyDeviceToDevice(int d_Dest,  int d_Src, int size);
	public void cudaMemcpyDeviceToDevice(int d_Dest,  int d_Src, int size) {
		nativeCudaMemcpyDeviceToDevice(d_Dest, d_Src, size);
	}

	/**
     * Does a 2D DeviceToDevice block copy
     * d_Dst - Destination buffer on the GPU
     * d_Src - Source of data on GPU
     */
	private native 
		void nativeCudaMemcpy2DDeviceToDeviceInt(int d_Dst, int dst_INTS_width,  int dst_INTS_height, int dst_INTS_pitch,  
					int d_Src, int src_INTS_width,  int src_INTS_height, int src_INTS_pitch, 
					int BLOCK_Rectangle_width);
	/**
	 * All widths, heights and pitches are in ints, as the native method's parameter names state.
	 */
	public void cudaMemcpy2DDeviceToDevice(int d_Dst, 
			int dst_INTS_width,  int dst_INTS_height, int dst_INTS_pitch,  
			int d_Src, int src_INTS_width,  int src_INTS_height, 
			int src_INTS_pitch, int BLOCK_Rectangle_width) {
		nativeCudaMemcpy2DDeviceToDeviceInt(d_Dst, dst_INTS_width, dst_INTS_height, dst_INTS_pitch,  d_Src, src_INTS_width, src_INTS_height, src_INTS_pitch, BLOCK_Rectangle_width);
		
	}

	/**
     * Registers an OpenGL buffer object for use with CUDA.
     */
	public native void cudaGLRegisterBufferObject(int d_Src);

	/**
     * Unregisters an OpenGL buffer object for use with CUDA, releasing
     * any resources associated with the registered buffer.
     */
	public native void cudaGLUnregisterBufferObject(int d_Src);

	/**
     * Maps the buffer object specified by d_Src for access by CUDA.
     * @param	d_Src	openGL buffer object name
     * returns   the device pointer for future use
     */
	public native int cudaGLMapBufferObject(int d_Src);
		
	/**
	 * Unmaps the buffer object specified by d_Src for access by CUDA.
	 */
	public native void cudaGLUnmapBufferObject(int d_Src);

	
	/**
     * Blocks until the device has completed all preceding requested tasks.
     */
	public native void cudaThreadSynchronize();
	
	/**
     * Determine if this workstation has CUDA supported card or not.
     */
	public native int isCUDASupported();
	
	
	/**
	 *	CUDA Wavelet Reconstructor
	 *
	 * waveletCoefDevPtr - wavelet coefficients
	 * imageDevPtr - CUDA surface array for current frame for given viewport
	 * 
	 * WIDTH_TILES - number of tiles contained in viewport
	 * HEIGHT_TILES - number of strips that contain viewport
	 * TILE_SIZE - tile size in pixels
	 * STRIP_HEIGHT_TILES - number of TILE rows in a strip
	 * STRIP_OFFSET_TILES - starting row of the strip in tiles
	 */
	public native void nativeCUDA_WaveletReconstruct(int waveletCoefDevPtr, int imageDevPtr, int WIDTH_TILES, int HEIGHT_TILES, int TILE_SIZE, int STRIP_HEIGHT_TILES, int STRIP_OFFSET_TILES);

	/**
	 * Calls nativeCUDA_WaveletReconstruct
	 * @param waveletCoefDevPtr
	 * @param imageDevPtr
	 * @param WIDTH_TILES
	 * @param HEIGHT_TILES
	 * @param TILE_SIZE
	 * @param STRIP_HEIGHT_TILES
	 * @param STRIP_OFFSET_TILES
	 */
	public void CUDA_WaveletReconstruct(int waveletCoefDevPtr, int imageDevPtr, 
			int WIDTH_TILES, int HEIGHT_TILES, int TILE_SIZE, 
			int STRIP_HEIGHT_TILES, int STRIP_OFFSET_TILES)
	{
		// Unlike CUDA_WaveletReconstructNativeCode, this does not synchronize. Call
		// cudaThreadSynchronize before reading imageDevPtr.
		nativeCUDA_WaveletReconstruct( waveletCoefDevPtr, imageDevPtr, 
				WIDTH_TILES, HEIGHT_TILES, TILE_SIZE, 
				STRIP_HEIGHT_TILES, STRIP_OFFSET_TILES);
	}
	
	 /* CUDA_WaveletReconstructNativeCode
	  * 
	  * Reconstructs the wavelet strip from encoded data
	  * 
	  **/
	public native void nativeCUDA_WaveletReconstructNativeCode(byte [] Malloc_m_encodedData, int m_encodedDataLength, 
			int imageDevPtr, 
			int WIDTH_TILES, int HEIGHT_TILES, 
			int TILE_SIZE, 
			int STRIP_HEIGHT_TILES, int STRIP_OFFSET_TILES, int TRANSFORM_LEVEL,
			boolean Y_Only, int UV_QUANTIZER_FACTOR, int [] quantizerInt, int DENOM_SHIFT, 
			int Alpha, int Grediant, int Composit, int Arith);
	
	public void CUDA_WaveletReconstructNativeCode(byte [] Malloc_m_encodedData, int m_encodedDataLength, 
			int imageDevPtr, 
			int WIDTH_TILES, int HEIGHT_TILES, 
			int TILE_SIZE, 
			int STRIP_HEIGHT_TILES, int STRIP_OFFSET_TILES, int TRANSFORM_LEVEL,
			boolean Y_Only, int UV_QUANTIZER_FACTOR, int [] quantizerInt, int DENOM_SHIFT, 
			boolean Alpha, boolean Grediant_Delta, int Composit, boolean Arith) {
		// The native side takes these flags as ints, so each boolean becomes 1 or 0. The
		// synchronize makes the call blocking: imageDevPtr holds the finished result when this
		// returns.
		nativeCUDA_WaveletReconstructNativeCode(Malloc_m_encodedData, m_encodedDataLength, imageDevPtr, WIDTH_TILES, HEIGHT_TILES, TILE_SIZE, STRIP_HEIGHT_TILES, STRIP_OFFSET_TILES, TRANSFORM_LEVEL, Y_Only, UV_QUANTIZER_FACTOR, quantizerInt, DENOM_SHIFT, Alpha ? 1 : 0, Grediant_Delta ? 1 : 0, Composit, Arith ? 1 : 0);
		cudaThreadSynchronize(); // Wait for GPU to complete
	}
	
	 /* CUDA_WaveletAllocArrays
	  * 
	  * 
	  **/
	public native void CUDA_WaveletAllocArrays(			int waveletCoefDevPtr, int imageDevPtr, 
			int arrayCount);

	/**
	 * CUDA_WaveletExecuteKernel - 
	 * Executes the kernel.
	 * @param imageDevPtr
	 * @param WIDTH_TILES
	 * @param HEIGHT_TILES
	 * @param TILE_SIZE
	 * @param STRIP_HEIGHT_TILES
	 * @param STRIP_OFFSET_TILES
	 */
	public native void CUDA_WaveletExecuteKernel(		int waveletCoefDevPtr, int imageDevPtr, 
			int WIDTH_TILES, int HEIGHT_TILES, 
			int TILE_SIZE, 
			int STRIP_HEIGHT_TILES, int STRIP_OFFSET_TILES);

	/**
	 * CUDA_WaveletDecodeNativeCode - 
	 * Decodes the encoded data on the GPU.
	 * @param WIDTH_TILES
	 * @param HEIGHT_TILES
	 * @param TILE_SIZE
	 * @param STRIP_HEIGHT_TILES
	 * @param STRIP_OFFSET_TILES
	 */
	public native void CUDA_WaveletDecodeNativeCode(byte [] Malloc_m_encodedData, int m_encodedDataLength, 
			int imageDevPtr, 
			int WIDTH_TILES, int HEIGHT_TILES, 
			int TILE_SIZE, 
			int STRIP_HEIGHT_TILES, int STRIP_OFFSET_TILES, int TRANSFORM_LEVEL,
			boolean Y_Only, int UV_QUANTIZER_FACTOR, int [] quantizerInt, int DENOM_SHIFT, 
			int Alpha, int Grediant,
			int Composit, int Arith);

	// Task based decoding
	public native void CUDA_WaveletDecodeTask(			byte [] Malloc_m_encodedData, int m_encodedDataLength, 
			int imageDevPtr, 
			int WIDTH_TILES, int HEIGHT_TILES, 
			int TILE_SIZE);
	
	// Native Threads
	public native void CUDA_WaveletDecodeNativeThreads(	int imageDevPtr, int WIDTH_TILES, 
			int HEIGHT_TILES, 
			int TILE_SIZE, 
			int STRIP_HEIGHT_TILES, 
			boolean Y_Only, int TRANSFORM_LEVEL,
			int [] quantizerInt, int DENOM_SHIFT, int Alpha, int Grediant, int Composit, int Arith);

	/**
	 * CUDA memcpy tile-tile
	 * @param imageDevPtr - destination surface to copy data to
	 * @param stride - size 
	 * @param refListPtr - reference list
	 * @param refCount - number of references
	 */
	public native void nativeCUDA_CopyTiles(int imageDevPtr, int stride, int refListPtr, int refCount);
	
	/**
	 * Does nothing.
	 */
	public void CUDA_CopyTiles(int screenIntsPtr, int screenPitch, int[] refList, int i) { return; }
	
	/**
	 * 	JWL Wavelet Reconstructor
	 *
	 * waveletCoefDevPtr - wavelet coefficients
	 * imageDevPtr - CUDA surface array for current frame for given viewport
	 */
	public native void nativeCUDA_WaveletReconstructJWL(int wlcDevicePtr, int [] imageDevicePtrArray, int xDevicePtr, int yDevicePtr, 
			int WIDTH_PIXELS, int HEIGHT_PIXELS, int SCAN, int original_width, int original_height, int mipmapLevel);

	/**
	 * CUDA_WaveletReconstruct Interface method
	 * @param wlcDevicePtr
	 * @param WIDTH_PIXELS
	 * @param HEIGHT_PIXELS
	 * @param SCAN
	 */
	public void CUDA_WaveletReconstructJWL(int wlcDevicePtr, int [] imageDevicePtrArray, int xDevicePtr, int yDevicePtr, 
			int WIDTH_PIXELS, int HEIGHT_PIXELS, int SCAN, int original_width, int original_height, int mipmapLevel) {
		// No synchronize here. CUDA_Worker_JWL calls cudaThreadSynchronize itself before copying
		// the image back.
		nativeCUDA_WaveletReconstructJWL(wlcDevicePtr, imageDevicePtrArray, xDevicePtr, yDevicePtr, WIDTH_PIXELS, HEIGHT_PIXELS, SCAN, original_width, original_height, mipmapLevel);
	}
	

}
