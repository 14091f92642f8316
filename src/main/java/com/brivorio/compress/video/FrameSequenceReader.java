package com.brivorio.compress.video;

import com.brivorio.image.ImageEncoder;
import com.brivorio.meson.MesonByteBuffer;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Iterates an image sequence (reads one image at a time from the stream), 
 * bufferred decoding ensures that the decompression can happen in parallel to your analysis/transcoding
 */
public class FrameSequenceReader implements Runnable {
	private int bufferCapacity;

	private ImageSequenceDecoder decoder;

	/**
	 * Ring buffer of bufferCapacity slots, each one full frame. readIndex and writeIndex wrap
	 * modulo bufferCapacity, and framesInBuffer stays between 0 and bufferCapacity.
	 */
	private int[][] frameBuffer;

	private int width, height, frameCount;

	private int readIndex = 0, writeIndex = 0, framesInBuffer = 0;

	private boolean endOfSequence = false;

	private boolean cancelRequested = false;

	private int currentFrameNo;

	private boolean workerActive;

    private KVCJarReader jarReader;

	// -----------------------------------------------------------------------------
	/**
	 * Creates a FrameSequenceReader with content from an InputStream and starts the decoding thread at frame 0
	 * 
	 * @param jarReader the jar reader to use
	 * @param iStream the InputStream that provides a stream of bytes encoded by ImageSequenceDecoder
	 * @param bufferCapacity the size of the frame buffer between worker thread and main thread
	 * @throws IOException
	 */
	public FrameSequenceReader(KVCJarReader jarReader, InputStream iStream, int bufferCapacity) throws IOException {
        this.jarReader = jarReader;
		this.bufferCapacity = bufferCapacity;
		decoder = new ImageSequenceDecoder(jarReader, iStream);

		width = decoder.getWidth();
		height = decoder.getHeight();
		frameCount = decoder.getFrameCount();
		// All slots are allocated up front. For example, capacity 5 at 640x480 takes 5 * 307200
		// ints.
		frameBuffer = new int[bufferCapacity][width * height];
		setStartFrame(0);
	}

    public FrameSequenceReader(KVCJarReader jarReader, MesonByteBuffer byteBuffer, int bufferCapacity) throws IOException {
        this(jarReader, byteBuffer, bufferCapacity, true);
    }

	// -----------------------------------------------------------------------------
	/**
	 * Creates a FrameSequenceReader with content from a MesonByteBuffer
	 * 
	 * @param jarReader the jar reader to use
	 * @param byteBuffer the MesonByteBuffer that contains the image sequence binary data
	 * @param bufferCapacity the size of the frame buffer between worker thread and main thread
	 * @param newThread whether to start the decoding thread at frame 0 right away
	 * @throws IOException
	 */
	public FrameSequenceReader(KVCJarReader jarReader, MesonByteBuffer byteBuffer, int bufferCapacity, boolean newThread) throws IOException {
        this.jarReader = jarReader;
		this.bufferCapacity = bufferCapacity;
		decoder = new ImageSequenceDecoder(jarReader, byteBuffer);
		width = decoder.getWidth();
		height = decoder.getHeight();
		frameCount = decoder.getFrameCount();
		frameBuffer = new int[bufferCapacity][width * height];
		System.out.println("BISD created " + this);
		if (newThread) {
			setStartFrame(0);
		}
	}
	
	public ImageSequenceDecoder getDecoder() {
	    return this.decoder;
	}
	
	public MacroBlockStream getMBStreamDecoder() {
	    return this.decoder.getMBStreamDecoder();
	}
	
	public void setMBStreamDecoder(MacroBlockStream mbsd) {
	    this.decoder.setMBStreamDecoder(mbsd);
	}

	// -----------------------------------------------------------------------------
	/**
	 * @return the pixel width of the images that this Sequence contains
	 */
	public int getWidth() {
		return width;
	}

	// -----------------------------------------------------------------------------
	/**
	 * @return the pixel height of the images that this Sequence contains
	 */
	public int getHeight() {
		return height;
	}

	// -----------------------------------------------------------------------------
	/**
	 * @return the number of frames (images) that this Sequence contains
	 */
	public int getFrameCount() {
		return frameCount;
	}

	// -----------------------------------------------------------------------------
	/**
	 * Passes the pixel buffer on to the decoder
	 * 
	 * @param pix
	 */
	public void setPixels(int[] pix) {
	    decoder.setPixels(pix);
	}

	// -----------------------------------------------------------------------------
	/**
	 * Skip the next frame (takes it from the buffer without copying it)
	 */
	public synchronized void skipNextFrame() throws IOException {
		getNextFrame(null);
	}

	// -----------------------------------------------------------------------------
	/**
	 * Cancel the decoding thread
	 */
	public synchronized void cancel() {
		System.out.println("BISD: cancel workerIsActive=" + workerActive);
		// The flag is set before notifyAll so that a worker woken from a full buffer in
		// decodeNextFrame sees it and returns.
		cancelRequested = true;
		notifyAll();

		// Blocks until run clears workerActive. wait releases the lock, which lets the worker
		// finish its current decodeNextFrame.
		while (workerActive) {
			try {
				System.out.println("BISD: Main Thread goes to wait for worker to cancel");
				wait();
			} catch (InterruptedException ie) {
				ie.printStackTrace(System.err);
			}
		}
	}

	// -----------------------------------------------------------------------------
	/**
	 * Start the decoding with a specific frame no (resets the buffer and starts a new decoding thread)
	 */
	public synchronized void setStartFrame(int frameNo) {
		// Clears the buffer state without stopping a running worker, so a restart has to call
		// cancel first, as getIFrame does.
		cancelRequested = false;
		endOfSequence = false;
		currentFrameNo = frameNo;
		readIndex = 0;
		writeIndex = 0;
		framesInBuffer = 0;
		// Set before start so that a cancel issued right after this call still waits for the new
		// worker.
		workerActive = true;
		System.out.println("BISD: setStartFrame " + frameNo + " Start Thread");
		new Thread(this).start();
	}

	// -----------------------------------------------------------------------------
	/**
	 * Restarts decoding at the given frame and reads that frame into pix
	 */
	public int getIFrame(int frameNo, int[] pix) throws IOException {
		// Stops the old worker before the indices are reset, so it no longer writes into
		// frameBuffer.
		cancel();
		setStartFrame(frameNo);
		getNextFrame(pix);
		return frameNo++;
	}

	// -----------------------------------------------------------------------------
	/**
	 * Takes the next decoded frame from the buffer, waiting for the worker thread if none is ready.
	 * @param pix the int[] buffer that will get the contents of the frame, or null to drop the frame
	 * @throws IOException if the end of the sequence was reached
	 */
	public synchronized void getNextFrame(int[] pix) throws IOException {
		// The end is reported only once the buffer is empty, so frames decoded before the end are
		// still handed out.
		if (framesInBuffer == 0 && endOfSequence)
			throw new IOException("End of Image Sequence reached");

		// Loops because a wakeup does not guarantee a frame is ready. wait releases the lock so
		// the worker can fill a slot.
		while (framesInBuffer == 0) {
			if (endOfSequence)
				throw new IOException("End of Image Sequence reached");
			try {
				System.out.println("BISD: Main Thread goes to wait");
				wait();
			} catch (InterruptedException ie) {
				ie.printStackTrace(System.err);
			}
		}
		if (pix != null)
			System.arraycopy(frameBuffer[readIndex], 0, pix, 0, frameBuffer[readIndex].length);
		// Wraps around, for example index 4 with capacity 5 becomes 0.
		readIndex = (readIndex + 1) % bufferCapacity;
		framesInBuffer--;
		System.out.println("BISD: Main Thread took frame framesInBufferCount=" + framesInBuffer);
		// Wakes the worker if it is waiting on a full buffer.
		notify();
	}

	// -----------------------------------------------------------------------------
	/**
	 * Decodes one frame into the buffer, waiting while the buffer is full.
	 * @return true if decoding was cancelled
	 */
	private synchronized boolean decodeNextFrame() throws IOException {
		// Cancel is only seen here after a wakeup, or after a frame has been stored.
		while (framesInBuffer == bufferCapacity) {
			try {
				System.out.println("BISD: Worker Thread goes to wait");
				wait();
				System.out.println("BISD: Worker Thread notified cancelled=" + cancelRequested);
				if (cancelRequested)
					return true;
			} catch (InterruptedException ie) {
				ie.printStackTrace(System.err);
			}
		}
		// Decoding runs while holding the lock, so getNextFrame waits until this frame is done.
		decoder.getNextFrame(frameBuffer[writeIndex]);
		writeIndex = (writeIndex + 1) % bufferCapacity;
		framesInBuffer++;
		System.out.println("BISD: Worker Thread frame decoded framesInBufferCount=" + framesInBuffer);
		notify();

		// A cancelled decode still leaves its frame in the buffer. setStartFrame discards it.
		if (cancelRequested)
			return true;

		return false;
	}

	// -----------------------------------------------------------------------------
	/**
	 * Notifies the waiting threads
	 */
	private synchronized void notifyWaiters() {
		notifyAll();
	}

	// -----------------------------------------------------------------------------
	/**
	 * The worker thread's run method (started by setStartFrame)
	 */
	public void run() {
		boolean stopped = false;
		// run is not synchronized. Other threads read workerActive and endOfSequence without a
		// handshake apart from the notify calls.
		workerActive = true;
		System.out.println("BISD: Worker Thread started frameNo=" + currentFrameNo);
		while (currentFrameNo < frameCount && !stopped) {
			try {
				stopped = decodeNextFrame();
				if (stopped) {
					// Lets cancel(), waiting on the monitor, see that the worker has stopped.
					workerActive = false;
					notifyWaiters();
					return;
				}
				System.out.println("BISD: Worker Thread decoded frameNo=" + currentFrameNo + " stopped=" + stopped);
			} catch (IOException ioe) {
				ioe.printStackTrace(System.err);
				// A decode error ends the loop with stopped still false, so it is reported as end
				// of sequence.
				break;
			}
			currentFrameNo++;
		}
		// Set only on a normal end or an error, never after a cancel.
		if (!stopped)
			endOfSequence = true;
		workerActive = false;
		notifyWaiters();
	}

	// -----------------------------------------------------------------------------
	/**
	 * Takes an output path prefix and an input file from the argument list, and writes the decoded image sequence as JPEG files. 
	 */
	public static void main(String[] arg) {

        System.currentTimeMillis();
		try {
			String outDirName = arg[0];

			BufferedInputStream iStream = new BufferedInputStream(new FileInputStream(arg[1]), 1024 * 1024);
			// No jar reader is used here. The buffer holds up to 5 decoded frames ahead of the
			// loop.
			FrameSequenceReader frameSequenceReader = new FrameSequenceReader(null, iStream, 5);

			int frameCount = frameSequenceReader.getFrameCount();
			int width = frameSequenceReader.getWidth();
			int height = frameSequenceReader.getHeight();
			int[] pix = new int[width * height];
			for (int ii = 0; ii < frameCount; ii++) {
				frameSequenceReader.getNextFrame(pix);

				// this BufferedImage is not animated GIF, its one frame of the sequence
				BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
				bi.setRGB(0, 0, width, height, pix, 0, width);

				byte[] bytes = ImageEncoder.encode(bi, 90, 1041, 1.0f);
				// Keeps the last four digits, so frame 12 becomes "0012".
				String fileNoStr = "00000" + (ii + 1);
				fileNoStr = fileNoStr.substring(fileNoStr.length() - 4);
				String fn = outDirName + fileNoStr + ".jpg";
				FileOutputStream oStr = new FileOutputStream(fn);
				oStr.write(bytes);
				oStr.close();
			}

		} catch (Exception e) {
			e.printStackTrace(System.out);
		}

	}
}
