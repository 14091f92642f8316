/*
 * Routes compressed image data, which arrives as named blocks, to decoders attached for image
 * consumers, and tracks how far decoding has got. Each stream type keeps a vector of every block
 * seen and a vector of decoders. decode stores each block and hands it to the current decoders.
 * addConsumer creates a decoder and replays the stored blocks into it, so consumers may attach
 * before or after the data arrives. When threaded, each decoder gets its own ImageDecoderFactory$1
 * thread, held in threads under that decoder. Otherwise decoding runs on the caller's thread
 * inside the synchronized methods. addProgress sums byte counts for getPercentComplete, and
 * dispose cancels threads and stops initStream, addConsumer and decode.
 */
package com.brivorio.compress.image;

import java.awt.image.ImageConsumer;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.ImageHeader;
import unnamed.WaveletImageDecoder;
import unnamed.WaveletImageProducer;

public class ImageDecoderFactory
{

    /**
     * Static, so the value set by configureThreading in one factory applies to every instance and
     * becomes the default for the no-argument constructor.
     */
    public static boolean threaded = true;
    private static boolean debug = false;
    public float progress;
    /**
     * Maps a stream type to a Vector of byte arrays holding every block received for it, replayed
     * to consumers added later.
     */
    private Hashtable dataBlocks;
    /**
     * Maps a stream type to a Vector of ImageHeader decoders currently fed by decode.
     */
    private Hashtable consumers;
    /**
     * Maps each decoder to the thread feeding it; entries are added when a thread starts and
     * removed by that thread when it ends.
     */
    private Hashtable threads;
    /**
     * Sum of expected sizes, or of block lengths for KIF; the denominator of getPercentComplete.
     */
    private int totalBytes;
    private int decodedBytes;
    public boolean progressive;
    private boolean finished;
    private int blockCount;
    private double estimate;
    /**
     * Called after every progress update, on whichever thread made the update.
     */
    private Runnable listener;
    private boolean disposed;
    private long startTime;

    public ImageDecoderFactory(Runnable listener, boolean threadStarter)
    {
        progress = 0.0F;
        dataBlocks = new Hashtable();
        consumers = new Hashtable();
        threads = new Hashtable();
        totalBytes = 0;
        decodedBytes = 0;
        progressive = true;
        finished = false;
        blockCount = 0;
        estimate = 0.0D;
        disposed = false;
        startTime = System.currentTimeMillis();
        this.listener = listener;
        configureThreading(threadStarter);
    }

    public ImageDecoderFactory()
    {
        this(null, threaded);
    }

    public void dispose()
    {
        if(debug)
            System.out.println("ImageDecoderFactory.dispose() called");
        disposed = true;
        // With threading off and no threads left there is nothing to cancel.
        if(!threaded && threads.isEmpty())
            return;
        // Locking threads matches Hashtable's own lock, so no thread can remove its entry while
        // the keys are walked.
        synchronized(threads)
        {
            for(Enumeration enumeration = threads.keys(); enumeration.hasMoreElements();)
            {
                Object key = enumeration.nextElement();
                ImageDecoderFactory$1 thread = (ImageDecoderFactory$1)threads.get(key);
                if(thread != null)
                    thread.cancel();
            }

        }
    }

    public void configureThreading(boolean threadStarter)
    {
        // Passing false turns threading off for all factories, since threaded is static.
        if(!threadStarter)
        {
            threaded = false;
            return;
        }
        int processors = 1;
        try
        {
            // Runtime is found by reflection and cached in runtimeClass; any exception here falls
            // back to one processor.
            Class runtime = runtimeClass != null ? runtimeClass : (runtimeClass = loadClass("java.lang.Runtime"));
            java.lang.reflect.Method availableProcessors = runtime.getMethod("availableProcessors", null);
            Object scount = availableProcessors.invoke(Runtime.getRuntime(), null);
            processors = ((Integer)scount).intValue();
        }
        catch(Exception nse)
        {
            processors = 1;
        }
        // Threads are used only when more than one processor is reported.
        threaded = processors > 1;
    }

    public int getFullPercent()
    {
        return 100;
    }

    public float getStartPercent()
    {
        return 0.0F;
    }

    public float getEndPercent()
    {
        return 0.0F;
    }

    public synchronized int getPercentComplete()
    {
        if(finished)
            return 100;
        if(totalBytes == 0)
            return 0;
        // Example: 500 decoded of 2000 expected bytes gives round(25.0) = 25.
        return Math.round((100F * (float)decodedBytes) / (float)totalBytes);
    }

    public synchronized void initStream(String type)
    {
        if(disposed)
            return;
        // Existing vectors are kept, so repeated calls never lose stored blocks or decoders.
        if(dataBlocks.containsKey(type))
        {
            return;
        } else
        {
            dataBlocks.put(type, new Vector());
            consumers.put(type, new Vector());
            return;
        }
    }

    public synchronized ImageHeader addConsumer(ImageConsumer consumer, String type)
            throws IOException
    {
        if(disposed)
            return null;
        if(debug)
            System.out.println((new StringBuffer()).append("ImageDecoderFactory.addConsumer ").append(type).toString());
        boolean startThreads = false;
        initStream(type);
        Vector current = (Vector)consumers.get(type);
        // A consumer already attached to this type is detached first, so it is not fed twice.
        for(int i = 0; i < current.size(); i++)
            if(((ImageHeader)current.elementAt(i)).isConsumer(consumer))
            {
                removeConsumer(consumer, type);
                break;
            }

        ImageHeader sender;
        // Type names ending in .JW2, in any case, get a WaveletImageDecoder and all others a
        // WaveletImageProducer, each created with the current progressive flag.
        if(isJw2(type))
            sender = new WaveletImageDecoder(consumer, progressive);
        else
            sender = new WaveletImageProducer(consumer, progressive);
        current.addElement(sender);
        Vector data = (Vector)dataBlocks.get(type);
        // Without threading, every stored block is decoded on this thread before returning, with
        // progress counted as in decode.
        if(!threaded)
        {
            for(int i = 0; i < data.size(); i++)
            {
                byte b[] = (byte[])data.elementAt(i);
                sender.decode(b);
                if(debug)
                    System.out.println((new StringBuffer()).append("ImageDecoderFactory.addConsumer data block ").append(i).append(" decoded for ").append(type).toString());
                int onblock = 0;
                if(isKif(type))
                    onblock = b.length;
                else
                if(i == 0)
                    onblock = sender.getExpectedSize();
                addProgress(onblock, b.length);
                blockCount++;
                if(startThreads && sender.isComplete())
                    return sender;
            }

            return sender;
        }
        // In threaded mode the replay runs on a new thread of its own, kept in threads under the
        // sender.
        ImageDecoderFactory$1 thread = new ImageDecoderFactory$1(this, type, sender, data);
        // The thread gets a copy of the blocks stored so far; newer blocks reach it through decode
        // calling addData.
        threads.put(sender, thread);
        (new Thread(thread, (new StringBuffer()).append("ImageDecoder for ").append(type).toString())).start();
        if(debug)
            System.out.println((new StringBuffer()).append("ImageDecoderFactory.addConsumer new Thread started for ").append(type).toString());
        return sender;
    }

    public synchronized void removeConsumer(ImageConsumer consumer, String type)
    {
        // The type must already be initialized, since a missing vector is not handled; addConsumer
        // calls initStream before this. Decoders are matched by the identity of their consumer.
        Vector current = (Vector)consumers.get(type);
        for(int i = 0; i < current.size(); i++)
        {
            ImageHeader header = (ImageHeader)current.elementAt(i);
            if(header.getConsumer() == consumer)
            {
                header.removeConsumer(consumer);
                current.removeElement(header);
            }
        }

    }

    public synchronized void decode(String file, byte b[])
            throws IOException
    {
        if(disposed)
            return;
        if(debug)
            System.out.println((new StringBuffer()).append("ImageDecoderFactory.decode ").append(file).append(" ").append(b.length).append(" bytes").toString());
        boolean isKif = false;
        boolean isBase = true;
        boolean isKifBase = false;
        boolean startThreads = false;
        String type;
        // The type key comes from the file name. A KIF name starting with 0., 1. or 2. loses that
        // two-character prefix, and other KIF names are kept whole. Any other name keeps what
        // follows its first dot, or the whole name if it has none. Examples: 1.pic.kif gives
        // pic.kif, a.b.jw2 gives b.jw2.
        if(file.toUpperCase().endsWith(".KIF"))
        {
            isKif = true;
            isKifBase = isBaseKif(file);
            if(isKifBase)
                type = file.substring(2);
            else
                type = file;
        } else
        {
            int dot = file.indexOf('.');
            type = file.substring(dot + 1);
        }
        initStream(type);
        Vector data = (Vector)dataBlocks.get(type);
        Vector current = (Vector)consumers.get(type);
        // The loop does nothing without decoders; in every case the block is stored at the end for
        // later consumers.
        if(current.size() != 0 || data.size() != 0)
        {
            ImageHeader sender = null;
            for(int i = 0; i < current.size(); i++)
            {
                sender = (ImageHeader)current.elementAt(i);
                if(threaded)
                {
                    // One thread per sender: the first is started with this block, later blocks
                    // are queued to it.
                    ImageDecoderFactory$1 thread = (ImageDecoderFactory$1)threads.get(sender);
                    if(thread == null)
                    {
                        thread = new ImageDecoderFactory$1(this, type, sender, b);
                        threads.put(sender, thread);
                        (new Thread(thread, (new StringBuffer()).append("ImageDecoder for ").append(type).toString())).start();
                        if(debug)
                            System.out.println((new StringBuffer()).append("ImageDecoderFactory.decode new thread started for ").append(type).toString());
                    } else
                    {
                        if(debug)
                            System.out.println((new StringBuffer()).append("ImageDecoderFactory.decode add data to thread ").append(type).toString());
                        thread.addData(b);
                    }
                    // Threaded decoders count progress on their worker thread, so this path skips
                    // the accounting below.
                    continue;
                }
                sender.decode(b);
                if(debug)
                    System.out.println((new StringBuffer()).append("ImageDecoderFactory.decode data block ").append(file).append(" decoded for ").append(type).append(" ").append(getPercentComplete()).append("%").toString());
                blockCount++;
                if(!startThreads)
                {
                    // The expected size is counted only while no block is stored yet, so it joins
                    // the total once per consumer.
                    int onblock = 0;
                    if(isKif)
                        onblock = b.length;
                    else
                    if(data.size() == 0)
                        onblock = sender.getExpectedSize();
                    addProgress(onblock, b.length);
                }
            }

            // Only the last decoder in the vector is checked. When it reports complete the whole
            // list is emptied, so later blocks are stored but no longer decoded for those
            // consumers.
            if(sender != null && sender.isComplete())
                current.removeAllElements();
        }
        // Stored after feeding, so the data.size() == 0 test above tells whether this is the
        // stream's first block.
        data.addElement(b);
    }

    private boolean isJw2(String file)
    {
        return file.toUpperCase().endsWith(".JW2");
    }

    private boolean isKif(String file)
    {
        return file.toUpperCase().endsWith(".KIF");
    }

    private boolean isBaseKif(String file)
    {
        // The suffix test ignores case but the prefix test does not.
        return file.toUpperCase().endsWith(".KIF") && (file.startsWith("0.") || file.startsWith("1.") || file.startsWith("2."));
    }

    /**
     * The counters change under the factory lock, and the listener is called after that block.
     */
    public void addProgress(int toAdd, int decodedBlockSize)
    {
        synchronized(this)
        {
            totalBytes += toAdd;
            decodedBytes += decodedBlockSize;
        }
        if(listener != null)
            listener.run();
    }

    public static Class loadClass(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch(ClassNotFoundException ccn)
        {
            // A missing class becomes an Error, which the catch of Exception in configureThreading
            // does not handle.
            throw new NoClassDefFoundError(ccn.getMessage());
        }
    }

    // Helpers used by the decoding threads
    public static boolean isKifOf(ImageDecoderFactory factory, String file)
    {
        return factory.isKif(file);
    }

    public static boolean isDebug()
    {
        return debug;
    }

    public static int nextBlockIndex(ImageDecoderFactory factory)
    {
        // Returns the count before incrementing it.
        return factory.blockCount++;
    }

    public static Hashtable getThreads(ImageDecoderFactory factory)
    {
        return factory.threads;
    }

    /**
     * Cache for the class looked up in configureThreading; null until first used.
     */
    public static Class runtimeClass;
}
