package com.brivorio.compress.image;

import java.awt.image.ImageConsumer;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.ConsumerDecoder;
import unnamed.Jw2ConsumerDecoder;
import unnamed.StandardConsumerDecoder;

public class ImageDecoderFactory
{
    // When true, consumer decoders decode data in their own threads.
    public static boolean useThreads = true;

    // Set to true to send diagnostic messages to std out.
    private static boolean debug = false;


    public float progress = 0.0f;

    // Key is the fileName (excluding any kif prefix like '0.')
    // Value is a Vector of byte[] data blocks, one block per addData call.
    private Hashtable dataBlocks = new Hashtable();

    // Vector of ConsumerDecoder objects for each consumer being fed the data blocks.
    // Key is the file name, Value is the Vector of ConsumerDecoder objects for the file.
    private Hashtable consumers = new Hashtable();

    // Key is the ConsumerDecoder.
    // Value is the DecoderTask decoding for that consumer.
    private Hashtable decoderThreads = new Hashtable();

    // Sum of the total expected sizes of all the files being decoded.
    private int totalSize = 0;

    // Sum of the bytes decoded so far for all files.
    private int decodedSize = 0;

    // Passed to each consumer decoder when it is created.
    public boolean incremental = true;

    // When true, getPercentComplete reports 100.
    private boolean complete = false;

    // The number of data blocks decoded so far.
    private int blocksDecoded = 0;

    private double scale = 0;
    private Runnable progressListener;
    private boolean disposed = false;
    private long startTime = System.currentTimeMillis();

    public ImageDecoderFactory()
    {
        this(null, useThreads);
    }


    // This constructor accepts:
    // 1. A runnable object which will be run whenever progress is updated.
    // 2. A boolean to decide if threads should be used

    public ImageDecoderFactory(Runnable progressListener, boolean useThreads)
    {
        this.progressListener = progressListener;
        configureThreads(useThreads);
    }

    // Call this method to terminate decoder threads and release memory.
    public void dispose()
    {
        if (debug) System.out.println("ImageDecoderFactory.dispose() called");
        disposed = true;
        if (useThreads || !decoderThreads.isEmpty())
        {
            synchronized (decoderThreads)
            {
                for (Enumeration decoders = decoderThreads.keys(); decoders.hasMoreElements();)
                {
                    DecoderTask thread = (DecoderTask)decoderThreads.get(decoders.nextElement());
                    if (thread != null) thread.cancel();
                }
            }
        }
    }

    public void configureThreads(boolean useThreads)
    {
        if (useThreads)
        {
            int processors = 1;
            try
            {
                // Runtime.availableProcessors is looked up by reflection.
                if (runtimeClass == null) runtimeClass = classForName("java.lang.Runtime");
                Method availableProcessors = runtimeClass.getMethod("availableProcessors", new Class[] {});
                java.lang.Integer value = (java.lang.Integer)availableProcessors.invoke(Runtime.getRuntime(), new Object[] {});
                processors = value.intValue();
            }
            catch (Exception e) {}
            ImageDecoderFactory.useThreads = processors > 1;
        }
        else ImageDecoderFactory.useThreads = false;
    }


    public static Class runtimeClass;

    public synchronized int getPercentComplete()
    {
        if (complete) return 100;
        if (totalSize == 0) return 0;
        int percentComplete = Math.round((decodedSize * 100.0f) / totalSize);
        return percentComplete;
    }


    public int getFullProgress()
    {
        return 100;
    }


    public float getMinProgress()
    {
        return 0f;
    }


    public float getMinScale()
    {
        return 0f;
    }

    public static Class classForName(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch (java.lang.ClassNotFoundException ex)
        {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }



    public synchronized void register(String key)
    {
        if (disposed) return;
        if (dataBlocks.containsKey(key)) return;
        Vector blocks = new Vector();
        dataBlocks.put(key, blocks);
        Vector decoders = new Vector();
        consumers.put(key, decoders);
    }


    // Several consumers may receive the image data.
    // This method adds or replaces an image consumer and returns the
    // decoder used for the consumer.
    public synchronized ConsumerDecoder addConsumer(ImageConsumer consumer, String fileName) throws IOException
    {
        if (disposed) return null;
        if (debug) System.out.println("ImageDecoderFactory.addConsumer " + fileName);
        int percentLimit = 0;// when nonzero, stop feeding blocks once the decoder is complete
        register(fileName);
        Vector consumerDecoders = (Vector)consumers.get(fileName);

        // The consumer may already exist
        for (int index = 0; index < consumerDecoders.size(); index++)
            if (((ConsumerDecoder)consumerDecoders.elementAt(index)).isConsumer(consumer))
            {
                removeConsumer(consumer, fileName);
                break;
            }

        // Construct a suitable decoder for the kind of data
        ConsumerDecoder decoder = null;
        if (isJw2File(fileName)) decoder = new Jw2ConsumerDecoder(consumer, incremental);
        else decoder = new StandardConsumerDecoder(consumer, incremental);

        consumerDecoders.addElement(decoder);

        // Run all accumulated data blocks through the new consumer decoder
        Vector blocks = (Vector)dataBlocks.get(fileName);
        if (!useThreads)
        {for (int blockIndex = 0; blockIndex < blocks.size(); blockIndex++)
        {
            byte[] bytes = (byte[])blocks.elementAt(blockIndex);
            decoder.decode(bytes);
            if (debug) System.out.println("ImageDecoderFactory.addConsumer data block " + blockIndex + " decoded for " + fileName);
            int requestedBytes = 0;
            if (isKifFile(fileName)) requestedBytes = bytes.length;
            else if (blockIndex == 0) requestedBytes = decoder.getTotalSize();
            addProgress(requestedBytes, bytes.length);
            blocksDecoded++;

            if ((percentLimit > 0) && decoder.isComplete()) return decoder;
        }}
        else
        {
            DecoderTask t = new DecoderTask(this, fileName, decoder, blocks);
            decoderThreads.put(decoder, t);
            Thread thread = new Thread(t, "ImageDecoder for " + fileName);
            thread.start();
            if (debug) System.out.println("ImageDecoderFactory.addConsumer new Thread started for " + fileName);
        }
        return decoder;
    }

    public synchronized void removeConsumer(ImageConsumer consumer, String fileName)
    {
        Vector consumerDecoders = (Vector)consumers.get(fileName);
        for (int index = 0; index < consumerDecoders.size(); index++)
        {
            ConsumerDecoder decoder = (ConsumerDecoder)consumerDecoders.elementAt(index);
            if (decoder.getConsumer() == consumer)
            {
                decoder.removeConsumer(consumer);
                consumerDecoders.removeElement(decoder);
            }
        }
    }

    /*
     * Accepts compressed image data one block at a time. For a .KIF file
     * name a prefix such as "0." is dropped from the key; for other names
     * everything up to the first '.' is dropped.
     */
    public synchronized void addData(String fileName, byte[] bytes) throws IOException
    {
        if (disposed) return;
        if (debug) System.out.println("ImageDecoderFactory.decode " + fileName + " " + bytes.length + " bytes");
        String key;
        int minThreadsPerProcessor = 0;
        int index = 0;
        int imghandle = 0;

        boolean isKifFile = false;

        // The key is the file name without its prefix.
        if (fileName.toUpperCase().endsWith(".KIF"))
        {
            isKifFile = true;
            if (hasKifPrefix(fileName)) key = fileName.substring(2);
            else key = fileName;
        }
        else
        {
            key = fileName.substring(fileName.indexOf('.') + 1);
            minThreadsPerProcessor = 1;
        }

        // make sure there are vectors for this key
        register(key);

        Vector blocks = (Vector)dataBlocks.get(key);
        Vector consumerDecoders = (Vector)consumers.get(key);
        if ((consumerDecoders.size() != 0) || (blocks.size() != 0))
        {
            ConsumerDecoder decoder = null;
            for (int index2 = 0; index2 < consumerDecoders.size(); index2++)

            {
                decoder = (ConsumerDecoder)consumerDecoders.elementAt(index2);
                if (useThreads)
                {

                    DecoderTask t = (DecoderTask)decoderThreads.get(decoder);
                    if (t == null)            // start new thread
                    {
                        t = new DecoderTask(this, key, decoder, bytes);
                        decoderThreads.put(decoder, t);
                        Thread threadDecode = new Thread(t, "ImageDecoder for " + key);
                        threadDecode.start();
                        if (debug) System.out.println("ImageDecoderFactory.decode new thread started for " + key);
                    }
                    else
                    {
                        // send data to existing thread
                        if (debug) System.out.println("ImageDecoderFactory.decode add data to thread " + key);
                        t.addData(bytes);
                    }
                }
                else
                {
                    decoder.decode(bytes);
                    if (debug) System.out.println("ImageDecoderFactory.decode data block " + fileName + " decoded for " + key + " " + getPercentComplete() + "%");
                    blocksDecoded++;
                    if (index == 0)
                    {
                        int requestedBytes = 0;
                        if (isKifFile) requestedBytes = bytes.length;
                        else
                        {
                            if (blocks.size() == 0) requestedBytes = decoder.getTotalSize();
                        }
                        addProgress(requestedBytes, bytes.length);
                    }
                }
            }

            if ((decoder != null) && (decoder.isComplete()))      // reset vector if done
            {
                consumerDecoders.removeAllElements();
            }
        }
        // add data received to cache hashtable - for new consumers
        blocks.addElement(bytes);
    }

    private boolean isJw2File(String fileName)
    {
        if (fileName.toUpperCase().endsWith(".JW2")) return true;
        return false;
    }

    private boolean isKifFile(String fileName)
    {
        if (fileName.toUpperCase().endsWith(".KIF")) return true;
        return false;
    }

    private boolean hasKifPrefix(String fileName)
    {
        if (fileName.toUpperCase().endsWith(".KIF"))
            if ((fileName.startsWith("0.")) || (fileName.startsWith("1.")) || (fileName.startsWith("2."))) return true;
        return false;
    }

    public void addProgress(int requested, int decoded)
    {
        synchronized(this)
        {

            totalSize += requested;
            decodedSize += decoded;
        }

        // call progress listener only if it exists
        if (progressListener != null)
            progressListener.run();
    }

    public static boolean isKifFileOf(ImageDecoderFactory factory, String fileName)
    {
        return factory.isKifFile(fileName);
    }

    public static boolean isDebug()
    {
        return ImageDecoderFactory.debug;
    }

    public static int nextBlockIndex(ImageDecoderFactory factory)
    {
        return factory.blocksDecoded++;
    }

    public static Hashtable getDecoderThreads(ImageDecoderFactory factory)
    {
        return factory.decoderThreads;
    }
}
