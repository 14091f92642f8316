/*
 * Presents a file region as a ByteBuffer-like reader with one of two backings. Regions under
 * mapThresholdMb megabytes are memory-mapped, and each call delegates to that buffer. Larger
 * regions are read through a RandomAccessFile whose pointer serves as the position, with an
 * MBBHelper prefetching blocks. In file mode positions are relative to startOffset, so position 0
 * is the region start. Multi-byte getters in file mode build big-endian values from a scratch
 * array. IOExceptions are printed and turned into zero results instead of being thrown.
 */
package com.brivorio.meson;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/** Wraps ByteBuffer or provides a bufferable equivalent
 */
public class MesonByteBuffer {
    /**
     * Regions smaller than this many megabytes are mapped; larger ones are read through the file
     * with prefetching.
     */
    static int mapThresholdMb = 20;

    ByteBuffer buffer;
    RandomAccessFile file;
    long startOffset;
    long length;
    MBBHelper helper;

    public MesonByteBuffer(ByteBuffer buf) {
        buffer = buf;
    }
    
    public static MesonByteBuffer wrap(byte[] data) {
        return new MesonByteBuffer(ByteBuffer.wrap(data));
    }

    /** Greedy constructor; if the data is smaller than mapThreshold, loads and mmaps it.  Otherwise
     * does it lazily.
     */
    public MesonByteBuffer(String url, FileChannel fileChannel, long offset, long length) throws Exception {
        // With the threshold at 20, a 5 MB region is mapped and a 50 MB region is read lazily; the
        // product is computed in int.
        if (length < mapThresholdMb*1024*1024) {
            buffer = fileChannel.map(FileChannel.MapMode.READ_ONLY, offset, length);
        } else {
            // Lazy loading...
            String path = url.substring(5);
            while(path.startsWith("/")) path = path.substring(1);
            if (!System.getProperty("os.name").startsWith("Windows") ||
                path.length() <= 2 || path.charAt(2) != ':') path = "/"+path;
            helper = new MBBHelper(path,offset,offset+length);
            // The helper opens its own handle, while this one's pointer is the position callers
            // see.
            file = new RandomAccessFile(path,"r");     // could be shared, but, lazy
            startOffset = offset;
            this.length = length;
            // Seeks to offset so that position 0 refers to the region start.
            rewind();
        }
    }

    /**
     * Closes both handles; with file null, later calls return zeros.
     */
    public void finalize() {
        if (file != null) {
            try {
                file.close();
                helper.close();
            } catch (Exception ex) {
            }
            file = null;
            helper = null;
        }
    }
    
    public void rewind() {
        if (buffer != null) {
            buffer.rewind();
            return;
        }
        if (file != null) {
            try {
                file.seek(startOffset);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
    
    public int remaining() {
        if (buffer != null) return buffer.remaining();
        if (file != null) { 
            try {
                // The cast limits the reported count to the int range.
                return (int)(length - (file.getFilePointer()-startOffset));
            } catch (IOException ex) {
                ex.printStackTrace();
                return 0;
            }
        }
        return 0;
    }
    
    public byte[] toByteArray() {
        // Rewinding first makes the array cover the whole region or buffer, not just what follows
        // the current position.
        rewind();
        int len = remaining();
        byte rv[] = new byte[len];
        get(rv,0,len);
        return rv;
    }
    
    public void get(byte[] dst, int offset, int length) {
        if (buffer != null) {
            buffer.get(dst,offset,length);
            return;
        }
        if (file != null) {
            try {
                // The helper serves cached bytes, reads the rest directly from file and leaves
                // file's pointer after the requested bytes.
                helper.read(file,dst,offset,length);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Four bytes hold the widest value read in file mode, by getInt.
     */
    private byte scratch[] = new byte[4];
    
    public byte get() {
        if (buffer != null) return buffer.get();
        if (file != null) {
            try {
                helper.read(file,scratch,0,1);
                return scratch[0];
            } catch (IOException ex) {
                ex.printStackTrace();
                return 0;
            }
        }
        return 0;
    }
    
    public int getInt() {
        if (buffer != null) return buffer.getInt();
        if (file != null) {
            try {
                helper.read(file,scratch,0,4);
                int ch1 = scratch[0]&0xff; 
                int ch2 = scratch[1]&0xff; 
                int ch3 = scratch[2]&0xff; 
                int ch4 = scratch[3]&0xff;
                // Big-endian, the same as ByteBuffer's default order: bytes 01 02 03 04 give
                // 0x01020304.
                return ((ch1 << 24) | (ch2 << 16) | (ch3 << 8) | ch4);
            } catch (IOException ex) {
                ex.printStackTrace();
                return 0;
            }
        }
        return 0;
    }
    
    public short getShort() {
        if (buffer != null) return buffer.getShort();
        if (file != null) {
            try {
                helper.read(file,scratch,0,2);
                int ch1 = scratch[0]&0xff; 
                int ch2 = scratch[1]&0xff; 
                return (short)((ch1 << 8) | ch2);
            } catch (IOException ex) {
                ex.printStackTrace();
                return 0;
            }
        }
        return 0;
    }
    
    public float getFloat() {
        if (buffer != null) return buffer.getFloat();
        // Reuses getInt's big-endian bits.
        if (file != null) return Float.intBitsToFloat(getInt());
        return 0;
    }
    
    public void position(int pos) {
        if (buffer != null) {
            buffer.position(pos);
            return;
        }
        if (file != null) {
            try {      
                // pos is relative: with startOffset 4096, pos 10 seeks to 4106.
                file.seek(pos+startOffset);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            return;
        }
    }
    
    public int position() {
        if (buffer != null) return buffer.position();
        if (file != null)
            try {
                // Turns the absolute file pointer back into a position relative to the region
                // start.
                return (int)(file.getFilePointer()-startOffset);
            } catch (IOException ex) {
                ex.printStackTrace();
                return 0;
            }
        return 0;
    }
}
