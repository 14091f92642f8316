package com.brivorio.compress.video;

import com.brivorio.compress.image.HighResTimer;
import com.brivorio.compress.image.ImageDecoderJWL;

import java.util.Vector;

/**
 *  CUDA_Worker_JWL
 *  Execution thread that performs CUDA decompression.
 */
public class CUDA_Worker_JWL implements Runnable {
	boolean debug = false;	
	/** static instance of this class
	 */
	private static CUDA_Worker_JWL instance;
	/**
	 * Decoders queued for reconstruction; the submitting threads wait until their decoder is done
	 */
	private Vector pendingDecoders;
	
	/** CUDA pointers and their allocated lengths in bytes
	 *  
	 */
	public int waveletCoefDevPtr;
	public int waveletCoefDevPtrLength;
	public int channelUDevPtr;
	public int channelUDevPtrLength;
	public int channelVDevPtr;
	public int channelVDevPtrLength;
	
	public int imageDevPtr;
	public int imageDevPtrLength;
	private CUDA_Adapter cuda;

	
	/**
	 * The class lock stays held while the caller waits inside enqueueAndWait, so only one decoder
	 * at a time is queued through here.
	 */
	public static synchronized void requestWaveletReconstrust(ImageDecoderJWL decoder) {
		if(instance==null) {
			instance = new CUDA_Worker_JWL();
		}
		instance.enqueueAndWait(decoder);
	}

	private synchronized void enqueueAndWait(ImageDecoderJWL decoder) {
		// start the worker thread on first use
		if(pendingDecoders==null) {
			pendingDecoders = new Vector();
			// pendingDecoders is created under the instance lock before the thread starts, because
			// perform reads it without a null check.
			Thread thread = new Thread(instance,"CUDA Worker JWL Thread");
			thread.setPriority(Math.min(Thread.MAX_PRIORITY, Thread.currentThread().getPriority() + 1));
			thread.start();
		}
		
		pendingDecoders.addElement(decoder);

		notifyAll();
		
		// reconstruct sets the flag under this lock and perform then calls notifyAll. The loop
		// also absorbs wakeups meant for other decoders.
		while(!decoder.cudaDecodingComplete) {
			try {
				wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	// Takes the next decoder from the queue and processes it
	public synchronized void perform() {

		// If empty, wait
		while(pendingDecoders.isEmpty()) {
			try {
				wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		// Oldest first: removeElement drops the first equal element, which is this one.
		ImageDecoderJWL decoder = (ImageDecoderJWL) pendingDecoders.firstElement();
		pendingDecoders.removeElement(decoder);
		
		// Reconstruction runs while holding the lock, so callers cannot add work until it
		// finishes.
		try {
			reconstruct(decoder);
		} catch (Throwable t) {
			t.printStackTrace();
			decoder.cudaDecodingComplete = true;
		}

		// wake up the threads waiting for their decoder to complete
		notifyAll();

	}
	
	/**
	 * Infinite loop processing queued decoders on the GPU.
	 */
	public void run() {
		if(debug)
			System.out.println("CUDA Worker JWL Thread started");
		
		cuda = BufferObjects.getCUDA();
		
		// Alloc GPU arrays
		waveletCoefDevPtrLength = 16793600;
		waveletCoefDevPtr = cuda.cudaMalloc(waveletCoefDevPtrLength);

		// ---- RESERVING FOR U Channel = 4194304
		channelUDevPtrLength = 1024*1024*4;
		channelUDevPtr = cuda.cudaMalloc(channelUDevPtrLength);

		// ---- RESERVING FOR V Channel = 4194304
		channelVDevPtrLength = 1024*1024*4;
		channelVDevPtr = cuda.cudaMalloc(channelVDevPtrLength);

		// 1024*1024*4*4 is 16,777,216 bytes.
		imageDevPtrLength = 1024*1024*4*4;
		imageDevPtr = cuda.cudaMalloc(imageDevPtrLength);

		// This loop never exits, so the thread and its device memory stay for the rest of the
		// process.
		while(true) {
			perform();
		}

	}
	
	/** 
	 * Copies the decoder's channels to the device, reconstructs the image and copies it back
	 */
	private void reconstruct(ImageDecoderJWL decoder) {

		CUDA_Adapter cuda = BufferObjects.getCUDA();
		
		long t0=0,t1=0,t2=0;

		// grow device buffers when the decoder needs more room
		int length = decoder.chanY.length*4;
		if(length>waveletCoefDevPtrLength) {
			if(waveletCoefDevPtr!=0)
				cuda.cudaFree(waveletCoefDevPtr);
			waveletCoefDevPtr = cuda.cudaMalloc(length);
			waveletCoefDevPtrLength = length;
		}
		length = decoder.samplesU.length*4;
		if(length>channelUDevPtrLength) {
			if(channelUDevPtr!=0)
				cuda.cudaFree(channelUDevPtr);
			channelUDevPtr = cuda.cudaMalloc(length);
			channelUDevPtrLength = length;
		}
		length = decoder.samplesV.length*4;
		if(length>channelVDevPtrLength) {
			if(channelVDevPtr!=0)
				cuda.cudaFree(channelVDevPtr);
			channelVDevPtr = cuda.cudaMalloc(length);
			channelVDevPtrLength = length;
		}
			

		// A 2048x2048 image needs exactly 16,777,216 bytes and reuses the starting buffer.
		length = decoder.getImageWidth() * decoder.getImageHeight() * 4;
		if(length>imageDevPtrLength) {
			if(imageDevPtr!=0)
				cuda.cudaFree(imageDevPtr);
			imageDevPtr = cuda.cudaMalloc(length);
			imageDevPtrLength = length;
		}
		
	    if(debug) { t0=(long) HighResTimer.getTimeMicros() ; System.out.println(t0+" CUDA decoding STARTED width="+decoder.getImageWidth()+" height="+decoder.getImageHeight());
	    t1 = (long) HighResTimer.getTimeMicros();
	    }
		// The copies take element counts, while the device lengths above are in bytes.
		cuda.cudaMemcpyHostToDevice(waveletCoefDevPtr, decoder.chanY, decoder.chanY.length);
		if(debug) { t2=(long) HighResTimer.getTimeMicros(); System.out.println(t2+" cuda.cudaMemcpyHostToDevice time = "+(t2-t1));t1=(long) HighResTimer.getTimeMicros(); }
		cuda.cudaMemcpyHostToDevice(channelUDevPtr, decoder.samplesU, decoder.samplesU.length);
		if(debug) { t2=(long) HighResTimer.getTimeMicros(); System.out.println(t2+" cuda.cudaMemcpyHostToDevice time = "+(t2-t1));t1=(long) HighResTimer.getTimeMicros(); }
		cuda.cudaMemcpyHostToDevice(channelVDevPtr, decoder.samplesV, decoder.samplesV.length);
		if(debug) { t2=(long) HighResTimer.getTimeMicros(); System.out.println(t2+" cuda.cudaMemcpyHostToDevice time = "+(t2-t1)); }

		int []imageDevPtrArray = new int[1];
		imageDevPtrArray[0] = imageDevPtr;

	    if(debug) t1 = (long) HighResTimer.getTimeMicros();
		cuda.CUDA_WaveletReconstructJWL(waveletCoefDevPtr, imageDevPtrArray, channelUDevPtr, channelVDevPtr, decoder.getImageWidth(), decoder.getImageHeight(), decoder.getScan(), -1,-1,1);
	    if(debug) { t2=(long) HighResTimer.getTimeMicros(); System.out.println(t2+" cuda.kernel time = "+(t2-t1)); }

		// wait for the kernel to finish before copying the result back
		cuda.cudaThreadSynchronize();

		if(debug) t1 = (long) HighResTimer.getTimeMicros();
		// The result overwrites chanY. The count is width*height, for example 307,200 for 640x480.
		cuda.cudaMemcpyDeviceToHost(decoder.chanY, imageDevPtrArray[0], decoder.getImageWidth() * decoder.getImageHeight());
		if(debug) { t2=(long) HighResTimer.getTimeMicros(); System.out.println(t2+" cuda.cudaMemcpyDeviceToHost time = "+(t2-t1)); }

	    if(debug) {
	    	System.out.println("***************** Wavelet Reconstruct and YUV->RGB CUDA time = "+(((long) HighResTimer.getTimeMicros()) - t0) +"\n");
	    }

	    // Set last, after the copy back, so a woken caller sees the finished data.
	    decoder.cudaDecodingComplete = true;
	}


}
