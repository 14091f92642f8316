package com.brivorio.compress.image;

import java.io.IOException;
import java.util.Vector;

/**
 * Decodes the blocks of one file on its own thread and waits for more through addData until the
 * image is complete or the thread is cancelled.
 */
class ImageDecoderFactory$1 implements Runnable {
    private String fileName;
    private ProgressiveImageDecoder decoder;
    private Vector pendingData;
    private boolean isKif;
    private boolean cancelled;
    private final ImageDecoderFactory factory;

	/** create a new decoder runnable with a list of image data to start with
	 * @param factory
	 * @param filename
	 * @param decoder
	 * @param dataBlocks
	 */
	ImageDecoderFactory$1(ImageDecoderFactory factory, String filename, ProgressiveImageDecoder decoder, Vector dataBlocks) {
		this.factory = factory;
		cancelled = false;
		fileName = filename;
	    this.decoder = decoder;
	    pendingData = new Vector();
	    for (int j = 0; j < dataBlocks.size(); j++) {
	    	// Blocks that arrive later come only through addData.
	    	pendingData.addElement(dataBlocks.elementAt(j));	// use a copy of the data block list, so the original list will not be changed during iteration
	    }
	    isKif = ImageDecoderFactory.checkKifName(factory, filename);
	}

	/** create a new decoder runnable with just a single block
	 * @param factory
	 * @param filename
	 * @param decoder
	 * @param data
	 */
	ImageDecoderFactory$1(ImageDecoderFactory factory, String filename, ProgressiveImageDecoder decoder, byte[] data) {
		this.factory = factory;
		cancelled = false;
		fileName = filename;
	    this.decoder = decoder;
	    pendingData = new Vector();
		pendingData.addElement(data);
	    isKif = ImageDecoderFactory.checkKifName(factory, filename);
	}
	
	/** cancel this thread, which may be waiting for data
	 * 
	 */
	public synchronized void cancel() {
		if (ImageDecoderFactory.isDebugEnabled()) System.out.println("Thread "+fileName+" cancel command accepted");
		cancelled = true;
		// Wakes waitForData if it is waiting; if not, the cancelled flag stops the loop at its
		// next check.
		notify();	// signal to resume running whether this thread is in wait state or not
	}

	/** Clear references to all local vars so they can be garbage collected ASAP
	 * 
	 */
	private void clearState() {
		fileName = null;
		decoder = null;
		pendingData = null;
	}

	/** Add a data block to this decoder, and signal this thread to continue if it is waiting.
	 * Do not do any processing here to avoid slow down
	 * @param data
	 */
    public synchronized void addData(byte[] data) {
    	pendingData.addElement(data);
    	if (ImageDecoderFactory.isDebugEnabled()) System.out.println("ImageDecoderFactory Thread.addData "+fileName+" "+pendingData.size()+" data blocks");
    	notify();						// tell run method to continue reading
    }

    /** This method causes the thread to go to wait state until addData() or cancel() is called.
     * 
     */
    private synchronized void waitForData() {
    	// Checked under the same lock as cancel(), so a cancel that comes before the wait is not
    	// lost.
    	if (cancelled) return;
		try {
			if (ImageDecoderFactory.isDebugEnabled()) System.out.println("ImageDecoderFactory Thread "+fileName+" goes to wait state");
			wait();
			if (ImageDecoderFactory.isDebugEnabled()) System.out.println("ImageDecoderFactory Thread "+fileName+" goes from wait state");
		} catch (InterruptedException e) {
		}
    }
    
	/** This runnable decodes image data block by block, until all data have been processed.
	 */
	public void run() {
    	// A thread started with no blocks waits for the first one before decoding.
    	if (pendingData.size() == 0) waitForData();
	    byte[] data;
	    try {
			blocks:
			for (int j = 0; j < pendingData.size(); j++) {         // process the pending data blocks
				if (cancelled) { // cancel() was called, end this thread
					if (ImageDecoderFactory.isDebugEnabled()) System.out.println("Thread cancelled "+fileName);
					break;	// end this thread
				}
				data = (byte[]) pendingData.elementAt(j);
				decoder.decode(data);
				if (ImageDecoderFactory.isDebugEnabled()) System.out.println("ImageDecoderFactory Thread data block "+j+" decoded for "+fileName+" isKIF="+isKif);

				ImageDecoderFactory.incrementDecodedCount(factory);
				// Only wavelet and jw2 decoders report sizes; jwl progress is not counted.
				if (decoder instanceof WaveletImageDecoder || 
						decoder instanceof JW2ImageDecoder) {
					int ti = 0;
					if (isKif) {
					    ti = data.length;
					} else {
						// j counts this thread's own blocks, so the total is added at the first
						// block the thread decodes.
						if (j == 0) {
						    ti = decoder.getTotalSize();	// increase the total size with the first block only
						}
					}
					factory.increaseSize(ti,data.length);
				}
				// A .kif thread never waits, so it ends after its last pending block.
				if (!isKif && !decoder.isComplete()) {	// wait for more data unless this is a .kif file or the image is complete
					do {
						// More blocks are already queued, so the outer loop moves on to the next
						// one.
						synchronized (this) {
						if (j != pendingData.size() - 1) continue blocks;	// more data are already available
						waitForData();	// wait for new data
						}
					} while (!cancelled);
					if (ImageDecoderFactory.isDebugEnabled()) System.out.println("Thread cancelled "+fileName);
					break;
				}
			}
		} catch (IOException e) {
			e.printStackTrace(System.err);
		}
	    // Removing the entry makes the next decode for this decoder start a new thread.
	    ImageDecoderFactory.getDecoderThreads(factory).remove(decoder);		// remove itself from the list
	    if (ImageDecoderFactory.isDebugEnabled()) System.out.println("ImageDecoderFactory Thread ended "+fileName+" "+ImageDecoderFactory.getDecoderThreads(factory).size()+" threads remain "+factory.getPercent()+"%");
	    // Runs last, after the entry is removed, because the fields are not used after this point.
	    clearState();	// remove references to allow garbage collect this thread ASAP
	}
}
