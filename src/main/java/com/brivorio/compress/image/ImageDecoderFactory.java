package com.brivorio.compress.image;

import java.awt.image.ImageConsumer;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Factory for decoding multiple images simultaneously in separate threads
 */

public class ImageDecoderFactory {

    /**
     * Static, so every factory shares one setting and any instance calling setEnableMultiCore
     * changes it for all of them.
     */
    public static boolean MULTI_CORE = true;
	private static boolean debugEnabled = false;
	private float availableMemory = 0f;
    private Hashtable dataBlocksByName = new Hashtable();
    private Hashtable decodersByName = new Hashtable();
    private Hashtable decoderThreads = new Hashtable();
    private int totalSize = 0;
    private int loadedSize = 0;
    private boolean streamWavelets = true;
    private Object textureBudget;
    private boolean hasTextureProperties = false;
    private int decodedBlockCount = 0;
    private double progressValue = 0.0;
    private Runnable listener;
    /**
     * Once set, addImage, addConsumer and decode return at once and take no more data.
     */
    private boolean disposed = false;    // indicates that this factory is finished
    private long startTime = System.currentTimeMillis();

    public ImageDecoderFactory() {
        this(null, MULTI_CORE);
    }

    public ImageDecoderFactory(Runnable listener) {
        this(listener, true);
    }

    public ImageDecoderFactory(boolean multiCore) {
        this(null, multiCore);
    }

    public ImageDecoderFactory(Runnable listener, boolean multiCore) {
        this.listener = listener;
        setEnableMultiCore(multiCore);
    }
    
    public void dispose() {
    	if (debugEnabled) System.out.println("ImageDecoderFactory.dispose() called");
        // Set before the threads are cancelled so that no new block or consumer is accepted while
        // they stop.
        disposed = true;    // send a signal to each thread to stop decoding
        if (MULTI_CORE || !decoderThreads.isEmpty()) {
            synchronized(decoderThreads) { // stop each decoder thread
                Enumeration e = decoderThreads.keys();
                while (e.hasMoreElements()) {
                    Object decoder = e.nextElement();
                    // cancel() also wakes a thread that is waiting for data, so it can end.
                    DecoderTask t = (DecoderTask) decoderThreads.get(decoder);
                    if (t != null) {
                        t.cancel();
                    }
                }
            }
        }
    }

	public void setAvailableMemory(float availableMemoryMB) {
		availableMemory = availableMemoryMB;
	}

    public void setStreamWavelets(boolean streamWavelets) {
        this.streamWavelets = streamWavelets;
    }

    public void setEnableMultiCore(boolean enableMultiCore) {
        if (enableMultiCore) {
            // first look up the processors count
            int availableProcessors = 1;
            // Any exception leaves the count at 1, which turns multi-core off.
            try {
                Method m = Runtime.class.getMethod("availableProcessors");
                availableProcessors = ((Integer)m.invoke(Runtime.getRuntime())).intValue();
            } catch (Exception e) {}
            // A single processor turns multi-core off even when it was requested.
            MULTI_CORE = availableProcessors > 1;
        } else {
            MULTI_CORE = false;
        }
    }

    public void setTextureProperties(byte[] props) throws IOException {
        // Texture budgets always run with multi-core requested, whatever the constructor chose.
        setEnableMultiCore(true);
        textureBudget = new TextureBudget(availableMemory);
        ((TextureBudget)textureBudget).setTextureProperties(props);
        hasTextureProperties = true;
    }

    synchronized public int getPercent() {
        // With texture properties the percentage is always 100, because jwl blocks never add to
        // the sizes.
        if (hasTextureProperties) {
            return 100;
        }
        // Nothing announced yet; returning 0 here avoids a division by zero.
        if (totalSize == 0) {
            return 0;
        }
        // Rounded ratio of loaded to total bytes, e.g. 250 loaded of 1000 total gives 25.
        return Math.round((float)loadedSize * 100 / (float)totalSize);
    }

    public int getActualResolution() {
        if (!hasTextureProperties) {
            return 100;
        }
        return ((TextureBudget)textureBudget).getActualResolution();
    }

    public float getTotalTextureSize() {
        if (!hasTextureProperties) {
            return 0;
        }
        return ((TextureBudget)textureBudget).getTotalTextureSize();
    }

    public float getActualTextureSize() {
        if (!hasTextureProperties) {
            return 0;
        }
        return ((TextureBudget)textureBudget).getActualTextureSize();
    }
    
    /**
     * Add the block data processors for the image
     * @param filename  the name of the image file
     */
    synchronized public void addImage(String filename) {
    	if (disposed) return;
        if (isJwlName(filename)) {
            // jwl names are keyed by their normalized form, so the same image under different
            // suffixes shares one entry.
            filename = normalizeName(filename);
        }
        // A duplicate add keeps the blocks and decoders already stored.
        if (dataBlocksByName.containsKey(filename)) return;   // already in list
        dataBlocksByName.put(filename, new Vector());
        decodersByName.put(filename, new Vector());
    }

    /** Removes from the map the block data processors for an image
     * @param filename
     */
    synchronized public void removeImage(String filename) {
        if (isJwlName(filename)) {
            filename = normalizeName(filename);
        }
        if (!dataBlocksByName.containsKey(filename)) return;   // not in list
        dataBlocksByName.remove(filename);
        decodersByName.remove(filename);
    }

    /** Add an image consumer for a new image. Multiple consumers can be added at the same time and decoded
     * for one file. If have any data, start processing it and distribute over consumers.
     * @param consumer  the ImageConsumer waiting to be notified
     * @param filename  the file being loaded
     * @return  The ProgressiveImageDecoder used to decode blocks
     * @throws IOException
     */
    synchronized public ProgressiveImageDecoder addConsumer(ImageConsumer consumer, String filename) throws IOException {
    	// Returns null after dispose, so callers must allow for a missing decoder.
    	if (disposed) return null;
    	if (debugEnabled) System.out.println("ImageDecoderFactory.addConsumer "+filename);
        boolean isJWL = false;
        isJWL = isJwlName(filename);
        if (isJWL) {
            filename = normalizeName(filename);
        }
        addImage(filename); // add data block processors, if necessary

        Vector decs = (Vector) decodersByName.get(filename);
        
        // if this consumer is already specified in the list of decoders for this image, remove this consumer to start over
        for (int j = 0; j < decs.size(); j++) {
        	if (((ProgressiveImageDecoder)decs.elementAt(j)).isConsumer(consumer)) { // stop this consumer
        		removeConsumer(consumer, filename);
        		break;
        	}
        }
        
        ProgressiveImageDecoder decoder;
        if (isJWL) {
            // The resolution comes from the texture budget; without texture properties it is full.
            decoder = new ImageDecoderJWL(consumer, true, hasTextureProperties ?
                ((TextureBudget)textureBudget).getResolution(filename) : ImageDecoderJWL.FINAL_RESOLUTION_HIGH);
        }
        else if (isJw2Name(filename)) {
        	decoder = new JW2ImageDecoder(consumer, streamWavelets);
        }
        else {
            decoder = new WaveletImageDecoder(consumer, streamWavelets);
        }
        decs.addElement(decoder); // register the decoder for this file

        // process already existing data blocks
        Vector dataBlocks = (Vector) dataBlocksByName.get(filename);    // data blocks received so far
        // Single-core replays every stored block on the caller's thread while this factory's lock
        // is held.
        if (!MULTI_CORE) { // single-core
            byte[] data;
            for (int j = 0; j < dataBlocks.size(); j++) {
                data = (byte[]) dataBlocks.elementAt(j);
                decoder.decode(data);
                if (debugEnabled) System.out.println("ImageDecoderFactory.addConsumer data block "+j+" decoded for "+filename);
                int totalIncrement = 0;
                // For .kif each block adds its own length to the total; otherwise the decoder's
                // total size is counted once, after the first block.
                if (isKifName(filename)) {
                    totalIncrement = data.length;
                }
                else if (j == 0){
                    totalIncrement = decoder.getTotalSize();
                }
                increaseSize(totalIncrement, data.length);
                decodedBlockCount++;
                // A complete jwl image stops the replay, and any remaining stored blocks are not
                // decoded.
                if (isJWL && decoder.isComplete()) return decoder;
            }
        }
        else {  // multi-core: create a new thread and register it in the thread map
        	// The thread gets its own copy of the stored blocks. Each decoder has its own thread,
        	// so several consumers of one file are all fed.
        	DecoderTask task = new DecoderTask(this,filename, decoder, dataBlocks);
            decoderThreads.put(decoder, task);
            new Thread(task, "ImageDecoder for "+filename).start(); // Multi-Core
            if (debugEnabled) System.out.println("ImageDecoderFactory.addConsumer new Thread started for "+filename);
        }
        return decoder;
    }

    /** Remove a consumer from the list of consumers for an image in case a new one is added or the consumer is no longer used
     * @param consumer
     * @param filename
     */
    synchronized public void removeConsumer(ImageConsumer consumer, String filename) {
        if (isJwlName(filename)) {
            filename = normalizeName(filename);
        }
        // The image must already be added, otherwise there is no decoder list for it.
        Vector decs = (Vector) decodersByName.get(filename);
        for (int j = 0; j < decs.size(); j++) {
        	ProgressiveImageDecoder decoder = (ProgressiveImageDecoder) decs.elementAt(j);
        	if (decoder.getConsumer() == consumer) {
        		decoder.removeConsumer(consumer);
        		decs.removeElement(decoder);
        	}
        }        
    }
    
    /**
     * Process block data.
     * @param blockname the name of the data block, possibly with a numeric prefix
     * @param data  part of the image data
     * @throws IOException
     */
    synchronized public void decode(String blockname, byte[] data) throws IOException {
    	if (disposed) return;   // do not process any more data 
    	if (debugEnabled) System.out.println("ImageDecoderFactory.decode "+blockname+" "+data.length+" bytes");
        boolean isKIF = false;          // indicates a kif file
        boolean isJWL = false;          // indicates the use of a jwl file
        isJWL = isJwlName(blockname);
        boolean isGIF = false;          // indicates a GIF file
        isGIF = blockname.toUpperCase().endsWith(".GIF");
        boolean isKWL = false;          // indicates a kwl file
        String filename;
        // GIF block names may carry a prefix from 0. to 2., e.g. "1.pic.gif" gives "pic.gif".
        if (isGIF) {
            if (blockname.startsWith("0.") || blockname.startsWith("1.") || blockname.startsWith("2.")) {
                filename = blockname.substring(2);
            } else filename = blockname;
            filename = normalizeName(filename);
        }
        else if (isJWL) {
            // jwl block names also allow the prefix 3.
            if (blockname.startsWith("0.") || blockname.startsWith("1.") ||
                blockname.startsWith("2.") || blockname.startsWith("3.")) {
                filename = blockname.substring(2);
            } else filename = blockname;
            filename = normalizeName(filename);
            isJWL = true;
        }
        else if (blockname.toUpperCase().endsWith(".KIF")) {
            isKIF = true;
            if (hasKifPrefix(blockname)) {
                filename = blockname.substring(2);
            } else filename = blockname;
        }
        else {
            // Everything up to the first dot is dropped, e.g. "5.pic.kwl" gives "pic.kwl"; a name
            // without a dot is used whole.
            int indx = blockname.indexOf('.');
            filename = blockname.substring(indx + 1);
            isKWL = true;
        }
        addImage(filename); // add data block processors, if necessary
        Vector dataBlocks = (Vector) dataBlocksByName.get(filename);    // data blocks received so far
        Vector decs = (Vector) decodersByName.get(filename);            // registered decoders awaiting data

		// No decoder yet and nothing stored: the block is only buffered until addConsumer replays
		// it.
		if (decs.size() == 0 && dataBlocks.size() == 0) { // no decoders are ready, add the block to the list and return
			dataBlocks.addElement(data);
			 return;
		}
		// Only the last decoder in the list decides below whether the image is complete.
		ProgressiveImageDecoder decoder = null;  // the last decoder processed in the loop
		for (int j = 0; j < decs.size(); j++) {
            decoder = (ProgressiveImageDecoder) decs.elementAt(j);

            if (MULTI_CORE) {
                /* register for multi-core if it has not been done before or
                 * decoder thread has been stopped (when the decoder was complete, then more data came) */
                DecoderTask task = (DecoderTask) decoderThreads.get(decoder);
                if (task == null) {
                    task = new DecoderTask(this,filename, decoder, data);
                    decoderThreads.put(decoder, task);
                    new Thread(task, "ImageDecoder for "+filename).start(); // Multi-Core
                    if (debugEnabled) System.out.println("ImageDecoderFactory.decode new thread started for "+filename);
                } else { // thread exists and is still running, add new data
                	if (debugEnabled) System.out.println("ImageDecoderFactory.decode add data to thread "+filename);
                    task.addData(data);
                }
            } else {    // process block data here, no thread
                decoder.decode(data);
                if (debugEnabled) System.out.println("ImageDecoderFactory.decode data block "+blockname+" decoded for "+filename + " "+getPercent()+"%");
                decodedBlockCount++;
                // jwl blocks are decoded but never added to the sizes.
                if (!isJWL) {  // if not jwl, jw2...
                    int totalIncrement = 0;
                    if (isKIF) {	// for .kif files, each block adds its own size to the total
                        totalIncrement = data.length;
                    } else {
                        // Each decoder counts the total once, on the first block of the image, as
                        // it counts the bytes of every block.
                        if (dataBlocks.size() == 0) {
                            totalIncrement = decoder.getTotalSize();
                        }
                    }
                    increaseSize(totalIncrement, data.length);
                }
            }
		}
        // Once complete, the image has no decoders left, and later blocks are only stored.
        if (decoder != null && decoder.isComplete()) { // image is complete, clear the decoder list for the image
            decs.removeAllElements();
        }
		// Every block is kept, so a consumer added later can be fed the whole image from the
		// start.
		dataBlocks.addElement(data);   // add the received block to the list so it can be used later or for another consumer
    }

	synchronized public Vector getDecoder(String filename) {
        if (isJwlName(filename)) {
            filename = normalizeName(filename);
        }
		return (Vector) decodersByName.get(filename);
	}

    synchronized public Vector getDataBlocks(String filename) {
        if (isJwlName(filename)) {
            filename = normalizeName(filename);
        }
        return (Vector) dataBlocksByName.get(filename);
    }

    private boolean isJwlName(String name) {
        return name.toUpperCase().endsWith(".JWL.JPG") ||
        	   name.toUpperCase().endsWith(".JWL.JWL") ||
        	   name.toUpperCase().endsWith(".JWL.GIF") ;

    }

    private boolean isJw2Name(String name) {
    	return name.toUpperCase().endsWith(".JW2");
    }
    
    private boolean isKifName(String name) {
        return name.toUpperCase().endsWith(".KIF");
    }

    private boolean hasKifPrefix(String name) {
        if (name.toUpperCase().endsWith(".KIF") && (name.startsWith("0.") || name.startsWith("1.") || name.startsWith("2."))) {
            return true;
        }
        return false;
    }

    /**
     * Cuts everything from "@" and maps a jwl.jwl or jwl.gif suffix to jpg in the suffix's case,
     * e.g. "a.jwl.gif@3" gives "a.jwl.jpg" and "a.JWL.JWL" gives "a.JWL.JPG".
     */
    private String normalizeName(String name) {
        int ind = name.indexOf("@");
        if (ind != -1) name = name.substring(0, ind);
    	if (name.toUpperCase().endsWith(".JWL.JWL") || name.toUpperCase().endsWith(".JWL.GIF")) {
    		return name.substring(0, name.length()-3) + (name.endsWith("JWL") || name.endsWith("GIF") ? "JPG" : "jpg");
    	}
    	else return name;
    }

    /** Record the number of bytes loaded and run the listener to report progress
     * @param totalIncrement
     * @param loadedIncrement
     */
    public void increaseSize(int totalIncrement, int loadedIncrement) {
        // The counters change under this factory's lock; the listener runs after the update,
        // outside this block.
        synchronized (this) {
            totalSize += totalIncrement;
            loadedSize += loadedIncrement;
        }
        if (listener != null) {
            listener.run();
        }
    }

    // accessors used by the decoder threads
    static boolean checkKifName(ImageDecoderFactory factory, String name) {
        return factory.isKifName(name);
    }

    static boolean isDebugEnabled() {
        return debugEnabled;
    }

    static int incrementDecodedCount(ImageDecoderFactory factory) {
        // Returns the count as it was before the increment.
        return factory.decodedBlockCount++;
    }

    static Hashtable getDecoderThreads(ImageDecoderFactory factory) {
        // Returns the live table, which threads use to remove their own entry.
        return factory.decoderThreads;
    }

    /**
     * Decodes the blocks of one file on its own thread and waits for more through addData until the
     * image is complete or the thread is cancelled.
     */
    static class DecoderTask implements Runnable {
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
    	DecoderTask(ImageDecoderFactory factory, String filename, ProgressiveImageDecoder decoder, Vector dataBlocks) {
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
    	DecoderTask(ImageDecoderFactory factory, String filename, ProgressiveImageDecoder decoder, byte[] data) {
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
    					int totalIncrement = 0;
    					if (isKif) {
    					    totalIncrement = data.length;
    					} else {
    						// j counts this thread's own blocks, so the total is added at the first
    						// block the thread decodes.
    						if (j == 0) {
    						    totalIncrement = decoder.getTotalSize();	// increase the total size with the first block only
    						}
    					}
    					factory.increaseSize(totalIncrement,data.length);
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
}
