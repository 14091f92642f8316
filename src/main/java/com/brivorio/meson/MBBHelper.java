/*
 * Keeps 32 cached 512 KB blocks of a byte range of a file, filled by a daemon thread that reads
 * ahead of where the caller last read. read() copies whatever the cache holds at the caller's file
 * pointer and reads the rest directly from the caller's own RandomAccessFile. It then publishes
 * the new position in readPosition and drops blocks outside a window around it. The background
 * loop claims a free slot, waiting if there is none. It then walks forward from readPosition past
 * cached blocks and reads the first uncached block into that slot. The object's monitor guards
 * blockOffsets; notifyAll from eviction or close wakes the prefetch thread, and close ends its
 * loop by clearing the thread field.
 */
package com.brivorio.meson;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

// Helper for MesonByteBuffer that prefetches blocks of a large file in a background thread.
public class MBBHelper implements Runnable {
    /**
     * 32 blocks of 512 KB give a cache of at most 16 MB, the same size as the look-ahead window in
     * evictOutOfRange.
     */
    static final int blockSize = 512*1024;
    static final int blockCount = 32;
    static final long noBlock = -1;

    RandomAccessFile file;
    long endOfFile;
    /**
     * Each entry is the file offset of the first byte held in the row of blocks with the same
     * index.
     */
    long blockOffsets[] = new long[blockCount];        // -1 means no block allocated
    byte blocks[][] = new byte[blockCount][blockSize];
    Thread thread;
    /**
     * Volatile so the prefetch thread sees the latest position written by read() without taking
     * the lock.
     */
    volatile long readPosition;             // for prefetch
    
    public MBBHelper(String path, long startOfFile, long endOfFile) throws IOException {
        file = new RandomAccessFile(path,"r");
        this.endOfFile = endOfFile;
        for (int i = 0; i < blockCount; i++) blockOffsets[i] = noBlock;
        readPosition = startOfFile;
        // run() keeps looping only while this field refers to its own thread; as a daemon it does
        // not keep the JVM alive.
        thread = new Thread(this,"MBBHelper for "+(new File(path)).getName());
        thread.setDaemon(true);
        thread.start();
    }
    
    public synchronized void close() {
        try {
            file.close();
        } catch (Exception ex) {
        }
        // Clearing thread makes run()'s identity check fail, and notifyAll wakes a prefetch thread
        // blocked in wait() so it can exit.
        thread = null;
        notifyAll();
    }
    
    public void read(RandomAccessFile mainFile, byte[] dst, int offset, int length) throws IOException {
        long at = mainFile.getFilePointer();
        int bytesRead = 0;
        boolean gotSome;
        synchronized (this) {
        // Each pass finds the block holding the current position and copies up to that block's
        // end, so a request spanning consecutive cached blocks takes several passes; the loop
        // stops at the first gap.
        do {        // keep the loop working to provide quick locality
            gotSome = false;
            for (int i = 0; i < blockCount; i++) {
                long bl = blockOffsets[i];
                if (bl != noBlock && bl <= at && at < bl+blockSize) {
                    // yes, it's here; read it
                    int start = (int)(at-bl);
                    // Example: a block at 1,048,576 with at = 1,300,000 gives start 251,424 and
                    // 272,864 bytes left in the block, then clipped to what the request still
                    // needs.
                    int len = blockSize-start;
                    if (len+bytesRead > length) len = length-bytesRead;
                    System.arraycopy(blocks[i],start,dst,offset+bytesRead,len);
                    at += len;
                    bytesRead += len;
                    gotSome = true;
                    break;
                }
            }
        } while (gotSome && bytesRead < length);
        }

        if (bytesRead > 0) {
            // The main pointer must move past the bytes served from cache so the direct read below
            // continues from the right place.
            mainFile.seek(at);     // moving it along
        }
        if (length > bytesRead) {
            mainFile.read(dst,offset+bytesRead,length-bytesRead);
        }
        // at is the position after the cached bytes, and adding the directly read count gives the
        // caller's new position, which steers prefetching.
        readPosition = at+length-bytesRead;
        evictOutOfRange(at);
    }
    
    // delete any blocks which are out of range
    synchronized void evictOutOfRange(long at) {
        // The window runs from 1 MB behind to 16 MB ahead of at; slots outside it are freed and
        // the prefetch thread is woken to refill them.
        long earliest = at-(1024*1024);
        long latest = at+(16*1024*1024);
        boolean freed = false;
        for (int i = 0; i < blockCount; i++) {
            long bl = blockOffsets[i];
            if (bl < earliest || bl > latest) {
                blockOffsets[i] = noBlock;
                freed = true;
            }
        }
        if (freed) notifyAll();
    }

    public void run() {
        while (thread == Thread.currentThread()) {
            try {
                prefetchBlock();
            } catch (Exception ex) {
                // Any exception, including reads after close(), clears thread and stops the loop.
                thread = null;
            }
        }
    }

    // finds a free block, or waits and returns -1
    synchronized int findFreeBlock() throws InterruptedException {
        for (int i = 0; i < blockCount; i++) {
            if (blockOffsets[i] == noBlock) {
                return i;
            }
        }
        // With all slots full, sleep until eviction or close() notifies; the -1 makes
        // prefetchBlock return so run() rechecks the thread field.
        wait();
        return -1;
    }
    
    void prefetchBlock() throws Exception {
        int blockIndex = findFreeBlock();
        if (blockIndex == -1) return;    // try again
        // have a block.  Go for a new offset.
        long at = readPosition;
        while (at < endOfFile) {
            boolean found = false;
            for (int i = 0; i < blockCount; i++) {
                long bl = blockOffsets[i];
                if (bl != noBlock && bl <= at && at < bl+blockSize) {
                    found = true;
                    at = bl+blockSize;
                    break;
                }
            }
            if (!found) {
                file.seek(at);
                int size = blockSize;
                // The last block is shortened so no read goes past endOfFile.
                if (at+size > endOfFile) size = (int)(endOfFile-at);
                file.read(blocks[blockIndex],0,size);
                synchronized (this) {
                    // The slot stays marked free while its bytes are filled, so read() skips it
                    // until the offset is set here.
                    blockOffsets[blockIndex] = at;
                }
                return;
            }
        }
        // readPosition has not yet advanced to this.  Wait.
        synchronized(this) {
            // Everything from readPosition to endOfFile is already cached, so wait until an
            // eviction or close() notifies.
            wait();
        }
    }
}
