/*
 * Decodes a queue of compressed data blocks for one ConsumerDecoder on its own thread. The factory
 * creates the task with the blocks it has cached and starts it, then passes each later block to
 * addData, which appends the block and calls notify. run decodes the blocks in order and reports
 * each one to the factory's counters. For non-KIF files it then waits for more data until the
 * decoder is complete or cancel is called. The queue and the cancelled flag are shared between
 * threads under the task's monitor.
 */
package com.brivorio.compress.image;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.ConsumerDecoder;
import unnamed.Jw2ConsumerDecoder;
import unnamed.StandardConsumerDecoder;

public class DecoderTask implements Runnable
{
    final private ImageDecoderFactory factory;
    private String fileName;
    private ConsumerDecoder decoder;
    /**
     * Blocks in arrival order; run walks them by index while addData may still append.
     */
    private Vector pendingData;
    private boolean isKifFile;
    private boolean cancelled;

    public DecoderTask(ImageDecoderFactory factory, String fileName, ConsumerDecoder decoder, Vector pendingData)
    {
        this.factory = factory;
        cancelled = false;
        this.fileName = fileName;
        this.decoder = decoder;
        this.pendingData = new Vector();
        // The blocks are copied into a new Vector, so addData appends only to this task's queue
        // and not to the factory's cache.
        for (int i = 0; i < pendingData.size(); i++) this.pendingData.addElement(pendingData.elementAt(i));
        // True for names ending in .KIF; this changes the progress accounting and stops the task
        // from waiting for more blocks.
        isKifFile = ImageDecoderFactory.isKifFileOf(factory, fileName);
    }

    public DecoderTask(ImageDecoderFactory factory, String fileName, ConsumerDecoder decoder, byte[] pendingData)
    {
        this.factory = factory;
        cancelled = false;
        this.fileName = fileName;
        this.decoder = decoder;
        this.pendingData = new Vector();
        this.pendingData.addElement(pendingData);
        isKifFile = ImageDecoderFactory.isKifFileOf(factory, fileName);
    }

    // Marks the task cancelled and wakes it if it is waiting.
    synchronized public void cancel()
    {
        if (factory.isDebug()) { System.out.println("Thread " + fileName + " cancel command accepted");}
        cancelled = true;
        notify();
    }

    /**
     * Runs only at the end of run; it lets the decoder and the blocks be collected.
     */
    private void release(){ fileName = null; decoder = null; pendingData = null;}

    synchronized public void addData(byte[] b)
    {
        pendingData.addElement(b);
        if (ImageDecoderFactory.isDebug()) System.out.println("ImageDecoderFactory " +  "Thread.addData " + fileName + " " + pendingData.size() + " data blocks");
        notify();
    }

    private synchronized void waitForData()
    {
        // The flag is checked while holding the lock that cancel also takes, so a cancel that came
        // earlier cannot leave the thread waiting forever.
        if (cancelled) return;
        try
        {
            if (ImageDecoderFactory.isDebug()) System.out.println("ImageDecoderFactory " +  "Thread " + fileName + " goes to wait state");
            wait();
            if (ImageDecoderFactory.isDebug()) System.out.println("ImageDecoderFactory " +  "Thread " + fileName + " goes from wait state");
        }
        catch (InterruptedException e)
        {
        }
    }

    public void run()
    {
        // A Vector copied from an empty cache holds no block, so the thread waits before it
        // decodes anything.
        if (pendingData.size() == 0) waitForData();
        try
        {
            blocks:
            for (int i = 0; i < pendingData.size(); i++)
            {
                if (cancelled)
                {
                    if (ImageDecoderFactory.isDebug()) System.out.println("Thread cancelled " + fileName);
                    break;
                }
                byte[] data = (byte[])pendingData.elementAt(i);
                decoder.decode(data);
                if (ImageDecoderFactory.isDebug()) System.out.println("ImageDecoderFactory " +  "Thread data block " + i + " decoded for " + fileName + " isKIF=" + isKifFile);
                {
                    factory.nextBlockIndex(factory);
                    if ((decoder instanceof StandardConsumerDecoder) || (decoder instanceof Jw2ConsumerDecoder))
                    {
                        int requestedBytes = 0;
                        // For example, take a total of 5000 bytes sent in blocks of 2000 and 3000.
                        // The first block adds 5000 expected and 2000 decoded, which is 40%; later
                        // blocks add 0 expected.
                        if (isKifFile) requestedBytes = data.length;
                        else if (i == 0) requestedBytes = decoder.getTotalSize();
                        factory.addProgress(requestedBytes, data.length);
                    }
                }
                if (!isKifFile && !decoder.isComplete())
                {
                    // Wait until another block arrives or the task is cancelled
                    do
                    {
                        synchronized (this)
                        {
                            // The index is compared with the size under the lock that addData
                            // holds. A block added before this check resumes the loop, and one
                            // added later triggers the notify that ends the wait.
                            if (i != pendingData.size() - 1) continue blocks;
                            waitForData();
                        }
                    }
                    while (!cancelled);
                    if (ImageDecoderFactory.isDebug()) System.out.println("Thread cancelled " + fileName);
                    // The wait loop only exits on cancellation.
                    break;
                }
            }
        }
        catch (IOException ex)
        {
            ex.printStackTrace(System.err);
        }

        // Decoding has finished or was cancelled.

        // Remove self from the decoderThreads collection
        final Hashtable decoderThreads = factory.getDecoderThreads(factory);
        // After this removal, the factory's next addData for this decoder starts a new task
        // instead of queueing onto this finished one.
        decoderThreads.remove(decoder);
        if (ImageDecoderFactory.isDebug()) System.out.println("ImageDecoderFactory " +  "Thread ended " + fileName + " " + decoderThreads.size() + " threads remain " + factory.getPercentComplete() + "%");
        release();
    }
}
