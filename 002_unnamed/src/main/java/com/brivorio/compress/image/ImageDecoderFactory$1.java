/*
 * Feeds the data blocks of one image stream to a single decoder on a thread of its own, and
 * reports progress to the owning factory. The factory builds it with the blocks held so far and
 * passes each new block through addData. run decodes the blocks in order and waits between them
 * until addData or cancel calls notify(). However the loop ends (finished, cancelled or an
 * IOException), the thread removes its entry from the factory's thread table and drops its
 * references.
 */
package com.brivorio.compress.image;

import java.io.IOException;
import java.util.Vector;

import unnamed.ImageHeader;
import unnamed.WaveletImageDecoder;
import unnamed.WaveletImageProducer;

public class ImageDecoderFactory$1
    implements Runnable
{

    private String streamName;
    private ImageHeader decoder;
    private Vector dataBlocks;
    private boolean isKif;
    private boolean cancelled;
    private final ImageDecoderFactory factory;

    public ImageDecoderFactory$1(ImageDecoderFactory factory, String ns, ImageHeader sc, Vector bytes)
    {
        this.factory = factory;
        cancelled = false;
        streamName = ns;
        decoder = sc;
        // The blocks are copied into a new vector element by element, so later additions to the
        // factory's vector do not reach this thread; it gets them only through addData.
        dataBlocks = new Vector();
        for(int i = 0; i < bytes.size(); i++)
            dataBlocks.addElement(bytes.elementAt(i));

        // KIF streams never wait for more data: run stops after the blocks it already has.
        isKif = ImageDecoderFactory.isKifOf(factory, ns);
    }

    public ImageDecoderFactory$1(ImageDecoderFactory factory, String ns, ImageHeader sc, byte b[])
    {
        this.factory = factory;
        cancelled = false;
        streamName = ns;
        decoder = sc;
        dataBlocks = new Vector();
        dataBlocks.addElement(b);
        isKif = ImageDecoderFactory.isKifOf(factory, ns);
    }

    public synchronized void cancel()
    {
        if(ImageDecoderFactory.isDebug())
            System.out.println((new StringBuffer()).append("Thread ").append(streamName).append(" cancel command accepted").toString());
        // Setting the flag before notify() lets a thread blocked in awaitData wake and see it at
        // once.
        cancelled = true;
        notify();
    }

    private void releaseResources()
    {
        streamName = null;
        decoder = null;
        dataBlocks = null;
    }

    public synchronized void addData(byte nb[])
    {
        dataBlocks.addElement(nb);
        if(ImageDecoderFactory.isDebug())
            System.out.println((new StringBuffer()).append("ImageDecoderFactory Thread.addData ").append(streamName).append(" ").append(dataBlocks.size()).append(" data blocks").toString());
        notify();
    }

    private synchronized void awaitData()
    {
        // Once cancelled the thread must not wait again, since no further notify() may come.
        if(cancelled)
            return;
        try
        {
            if(ImageDecoderFactory.isDebug())
                System.out.println((new StringBuffer()).append("ImageDecoderFactory Thread ").append(streamName).append(" goes to wait state").toString());
            wait();
            if(ImageDecoderFactory.isDebug())
                System.out.println((new StringBuffer()).append("ImageDecoderFactory Thread ").append(streamName).append(" goes from wait state").toString());
        }
        catch(InterruptedException e)
        {
            // An interrupt ends the wait just as notify() would; the caller then rechecks its own
            // condition.
            return;
        }
    }

    public void run()
    {
        // A thread started with no blocks waits for the first one before entering the loop.
        if(dataBlocks.size() == 0)
            awaitData();
        block0:
        try
        {
            // The size is reread on every pass, so blocks appended by addData while decoding are
            // handled in arrival order.
            for(int i = 0; i < dataBlocks.size(); i++)
            {
                if(cancelled)
                {
                    if(ImageDecoderFactory.isDebug())
                        System.out.println((new StringBuffer()).append("Thread cancelled ").append(streamName).toString());
                    break block0;
                }
                byte b[] = (byte[])dataBlocks.elementAt(i);
                decoder.decode(b);
                if(ImageDecoderFactory.isDebug())
                    System.out.println((new StringBuffer()).append("ImageDecoderFactory Thread data block ").append(i).append(" decoded for ").append(streamName).append(" isKIF=").append(isKif).toString());
                // Counts the block in the factory's shared block counter.
                ImageDecoderFactory.nextBlockIndex(factory);
                if(decoder instanceof WaveletImageProducer)
                {
                    int onblock = 0;
                    // For KIF each block adds its own length to the expected total. Otherwise the
                    // decoder's expected size is added once, on the first block, and later blocks
                    // add only to the decoded count. A decoder of any other type reports no
                    // progress.
                    if(isKif)
                        onblock = b.length;
                    else
                    if(i == 0)
                        onblock = decoder.getExpectedSize();
                    factory.addProgress(onblock, b.length);
                } else
                if(decoder instanceof WaveletImageDecoder)
                {
                    int onblock = 0;
                    if(isKif)
                        onblock = b.length;
                    else
                    if(i == 0)
                        onblock = decoder.getExpectedSize();
                    factory.addProgress(onblock, b.length);
                }
                // A non-KIF stream that is not yet complete waits while the current block is the
                // last one known. The check and the wait both hold this object's lock, which
                // addData also needs, so a block added in between cannot go unnoticed.
                if(!isKif && !decoder.isComplete())
                    synchronized(this)
                    {
                    while(i == dataBlocks.size() - 1) 
                    {
                        awaitData();
                        if(cancelled)
                        {
                            if(ImageDecoderFactory.isDebug())
                                System.out.println((new StringBuffer()).append("Thread cancelled ").append(streamName).toString());
                            break block0;
                        }
                    }
                    }
            }

        }
        catch(IOException ex)
        {
            // A decoding error ends the loop; the cleanup below still runs.
            ex.printStackTrace(System.err);
        }
        // Removing the entry lets the next decode call for this sender start a fresh thread.
        ImageDecoderFactory.getThreads(factory).remove(decoder);
        if(ImageDecoderFactory.isDebug())
            System.out.println((new StringBuffer()).append("ImageDecoderFactory Thread ended ").append(streamName).append(" ").append(ImageDecoderFactory.getThreads(factory).size()).append(" threads remain ").append(factory.getPercentComplete()).append("%").toString());
        releaseResources();
    }
}
