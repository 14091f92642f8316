/*
 * Wraps a resource stream and loads what it contains into a Blackboard. An unparsed stream is read
 * whole as text into a global, and a parsed text file is handed to blackboard.load. A parsed
 * archive is walked one entry per readNextEntry call: each entry's bytes, or a memory-mapped
 * buffer, are stored as a global named after the stream, text programs are loaded, and image
 * entries are queued for decoding. Nested archives are read through a child stream, while images
 * queue at the root stream, which owns the decoder and the queue. Callers repeat readNextEntry
 * until it returns false, and call decodeQueued to decode one queued image at a time.
 */
package com.brivorio.meson.raster;

import com.brivorio.compress.image.ImageDecoderFactory;
import com.brivorio.meson.Blackboard;
import com.brivorio.meson.MesonApplet;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.util.Date;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class MesonInputStream extends FilterInputStream implements Runnable {
    Blackboard blackboard;
    String name;
    String url;
    /**
     * Bytes consumed through this wrapper; for archives these are the raw archive bytes that the
     * zip reader pulls through it.
     */
    int bytesRead;

    boolean parse;
    boolean memoryMapFiles;
    String encoding;
    /**
     * Stream over a nested archive entry; while it is set, readNextEntry asks it first.
     */
    MesonInputStream child;
    ZipInputStream zip;

    ImageDecoderFactory decoder;
    /**
     * Images waiting for decodeQueued, stored as name and bytes pairs; only the root stream has
     * this queue.
     */
    Vector pending;
    MesonInputStream parent;
    
    /**
     * Formats entry timestamps for the Meson.currentDataTimestamp global.
     */
    static DateFormat dateFormat = DateFormat.getDateTimeInstance (DateFormat.SHORT, DateFormat.SHORT);
    /**
     * Set once a KVC entry is mapped; after that, readNextEntry returns false until reinit clears
     * it.
     */
    boolean done;
    
    public static long lastModelJarOpenTime = 0L;
    /**
     * Set to true together with the time above; nothing in this class clears it.
     */
    public static boolean lastModelJarOpenTimeChanged;
    
    private static boolean isTextFile (String fileName) {
        return fileName.toUpperCase ().endsWith (".TXT") || fileName.toUpperCase ().endsWith (".MESON");
    }
    
    /**
     * Expects a name that is already upper-cased; entries that match are never memory mapped.
     */
    private static boolean isDataFile (String upperName) {
        return upperName.endsWith (".JW2") || 
            upperName.endsWith (".KWL") || 
            upperName.endsWith (".KIF") ||
            upperName.endsWith (".JWL.JPG") ||
            upperName.endsWith (".JWL.JWL") ||
            upperName.endsWith (".JWL.GIF") ||
            upperName.equalsIgnoreCase ("texture.props");
    }
    
   /**
    * When a non-text URL is parsed, the zip reader wraps this stream, so its raw reads pass
    * through the counting read methods. A child gets an empty URL, so it always reads its parent's
    * current entry as an archive.
    */
   public MesonInputStream (Blackboard blackboard, String name, InputStream in, String url, boolean parse, String encoding, MesonInputStream parent) {
      super (in);
      this.blackboard = blackboard;
      this.name = name;
      this.url = url;
      this.parse = parse;
      this.encoding = encoding == null ? "ISO-8859-1" : encoding;
      this.parent = parent;
      if (parse) {
         if (!isTextFile (url)) {
            zip = new ZipInputStream (this);
         }
         reinit ();
        }
        // Records the blackboard time when a stream named Data.Model is opened from a URL ending
        // in jar.
        if (name.equals ("Data.Model") && url.endsWith ("jar")) {
            lastModelJarOpenTime = blackboard.getTimeMicros ();
            lastModelJarOpenTimeChanged = true;
        }
    }

   /**
    * Only the root stream makes a decoder and a queue and registers the decoder under
    * name.imageDecoderFactory; child streams reach the root's decoder and queue through parent.
    */
   public void reinit () {
        if (decoder != null) {
            decoder.dispose ();
        }
        memoryMapFiles = false;
        done = false;
        
        if (parse) {
            if (parent == null) {
                decoder = new ImageDecoderFactory (this, !MesonApplet.lowMemory ());
                pending = new Vector ();
                blackboard.setGlobal (name + ".imageDecoderFactory", decoder);
                decoder.setAvailableMemory ((float)((Double) blackboard.getGlobal ("Meson.availableAcceleratedMemory", Double.class)).doubleValue ());
                // # Memory-mapped file I/O is only available under JDK1.4
                if (blackboard.getGlobal (name + ".memoryMapFiles", String.class) == "true"
                    && url.startsWith ("file:")) {
                    String jvm = System.getProperty ("java.version");
                    memoryMapFiles = !jvm.startsWith ("1.0") && !jvm.startsWith ("1.1") &&
                        !jvm.startsWith ("1.2") && !jvm.startsWith ("1.3");
                    if (memoryMapFiles) {
                        // # Only map files when the browser property is empty
                        memoryMapFiles = "".equals (System.getProperty ("browser"));
                    }
                }
            }
        }
    }

   public int read () throws IOException {
      int result = super.read ();
      if (result != -1) bytesRead ++;
      return result;
   }

    /**
     * FilterInputStream.read(byte[]) calls the three-argument read below, so the bytes are counted
     * only once, there.
     */
    public int read (byte [] buffer) throws IOException {
      return super.read (buffer);
    }

    public int read (byte [] buffer, int offset, int length) throws IOException {
      int result = super.read (buffer, offset, length);
      if (result > 0)
        bytesRead += result;
      return result;
    }
    
    public int getBytesRead () {
        return bytesRead;
    }

   /**
    * Returns true when an entry was handled and more may follow, and false once the source is used
    * up; unparsed sources and plain text sources finish in one call.
    */
   boolean readNextEntry () throws IOException {
        if (!parse) {
            // The name is interned so the == tests against literals compare contents; the common
            // names are mapped to Java's older charset names.
            String cannon = encoding.toUpperCase ().intern ();
            if (cannon == "US-ASCII") {
                cannon = "ASCII";
            } else if (cannon == "ISO-8859-1") {
                cannon = "ISO8859_1";
            } else if (cannon == "UTF-8") {
                cannon = "UTF8";
            } else if (cannon == "UTF-16BE") {
                cannon = "UnicodeBigUnmarked";
            } else if (cannon == "UTF-16LE") {
                cannon = "UnicodeLittleUnmarked";
            }
            
            InputStreamReader rdr = null;
            try {
                rdr = new InputStreamReader (this, cannon);
            } catch (UnsupportedEncodingException ex) {
                // Fall back to ISO-8859-1 if the encoding isn't supported.
                rdr = new InputStreamReader (this, "ISO8859_1");
            }
            BufferedReader brdr = new BufferedReader (rdr, 1);
            StringBuffer asString = new StringBuffer ();
            while (true) {
                String line = brdr.readLine ();
                if (line == null) {
                    break;
                }
                // Lines are rejoined with \n and no trailing newline, so a\r\nb\n is stored as
                // a\nb.
                if (asString.length () > 0) {
                    asString.append ('\n');
                }
                asString.append (line);
            }
            blackboard.setGlobal (this.name + ".unparsed", asString.toString ());
            return false;
        } 
        
        if (zip == null) {
            // The data source is the URL up to its last slash, or up to its colon when there is no
            // slash: a/b/c.txt gives a/b/, and file:c.txt gives file:.
            int slash = url.lastIndexOf ('/');
            if (slash == -1) {
                slash = url.indexOf (':');
            }
            // The previous data source and data object are saved here and restored after the load.
            Object lastDS = blackboard.getGlobal ("Meson.currentDataSource", null);
            Object lastDO = blackboard.getGlobal ("Meson.currentDataObject", null);
            blackboard.invoke ("Meson.setCurrentDataSource", url.substring (0, slash + 1));
            blackboard.invoke ("Meson.setCurrentDataObject", name);
            blackboard.setGlobal ("Meson.currentDataTimestamp", "");
            blackboard.load (url, this);
            blackboard.invoke ("Meson.setCurrentDataSource", lastDS);
            blackboard.invoke ("Meson.setCurrentDataObject", lastDO);
            applyStreamWavelets ();
            return false;
        } else {
            // A nested archive supplies entries until it runs dry; then its outer entry is closed
            // and the walk goes on in this archive.
            if (child != null) {
                if (child.readNextEntry ()) {
                    return true;
                }
                zip.closeEntry ();
                child = null;
            }
            while (true) {
                if (done) {
                    return false;
                }
                ZipEntry entry = zip.getNextEntry ();
                if (entry == null) {
                    return false;
                }
                if (entry.isDirectory ()) {
                    zip.closeEntry ();
                    continue;
                }
                String entryName = entry.getName ();
                String upperName = entryName.toUpperCase ();
                if (upperName.endsWith (".JAR") || upperName.endsWith (".ZIP")) {
                    // The child reads the current entry's data as an archive; the recursive call
                    // then goes through the branch above and returns the child's first entry.
                    child = new MesonInputStream (blackboard, name, zip, "", parse, null, this);
                    return readNextEntry ();
                }
                
                // For files that are stored uncompressed we can just memory
                // map the data directly
                Object mapped;
                // A mapped entry is not read here; getNextEntry skips its data on the next call.
                if (memoryMapFiles && entry.getMethod () == ZipEntry.STORED &&
                    !isTextFile (upperName) && !isDataFile (upperName) &&
                    (mapped = createByteBuffer (zip, entry.getSize ())) != null) {
                    blackboard.setGlobal (name + "." + entryName, mapped);
                    // Stop reading further entries once a KVC file has been mapped
                    if (upperName.endsWith ("KVC")) {
                        done = true;
                    }
                    blackboard.invoke (name + ".fileAdded", entryName);
                    return true;
                }
                
                // The chunk size is the entry size capped at 64 KB, or 1024 when the size is
                // unknown (-1) or zero: a 200000-byte entry is read in 65536-byte chunks, a
                // 100-byte entry in one 100-byte chunk.
                int size = (int) Math.min (entry.getSize (), 64L * 1024L);
                if (size <= 0) {
                    size = 1024;
                }
                ByteArrayOutputStream buf = new ByteArrayOutputStream (size);
                byte[] chunk = new byte[size];
                boolean finished = false;
                long timestamp = entry.getTime ();
                while (!finished) {
                    int bytesToGo = size;
                    int offset = 0;
                    
                    // Each chunk is filled completely before it is copied out; the last, partial
                    // chunk is copied when the entry ends.
                    while (bytesToGo > 0) {
                        int count = zip.read (chunk, offset, bytesToGo);
                        if (count == -1) {
                            finished = true;
                            break;
                        }
                        bytesToGo -= count;
                        offset += count;
                    }
                    
                    if (offset > 0) {
                        buf.write (chunk, 0, offset);
                    }
                }
                buf.close ();
                zip.closeEntry ();
                // Programs load only when the name.loadPrograms global is true. The data source is
                // then the stream name, and the timestamp is the entry time, or empty when that is
                // unknown (-1).
                if (isTextFile (upperName) &&
                    blackboard.getGlobal (name + ".loadPrograms", String.class) == "true") {
                    Object lastDS = blackboard.getGlobal ("Meson.currentDataSource", null);
                    Object lastDO = blackboard.getGlobal ("Meson.currentDataObject", null);
                    blackboard.invoke ("Meson.setCurrentDataSource", name);
                    blackboard.invoke ("Meson.setCurrentDataObject", name);
                    blackboard.setGlobal ("Meson.currentDataTimestamp", timestamp == -1 ? "" : dateFormat.format (new Date (timestamp)));
                    blackboard.load (name + "/" + entryName, new ByteArrayInputStream (buf.toByteArray ()));
                    blackboard.invoke ("Meson.setCurrentDataSource", lastDS);
                    blackboard.invoke ("Meson.setCurrentDataObject", lastDO);
                    applyStreamWavelets ();
                    return true;
                } else if (
                    upperName.endsWith (".JW2") || 
                    upperName.endsWith (".KWL") || 
                    upperName.endsWith (".KIF") ||
                    upperName.endsWith (".JWL.JPG") ||
                    upperName.endsWith (".JWL.JWL") ||
                    upperName.endsWith (".JWL.GIF")) {
                    
                    // Image entries are queued at the root for decodeQueued and, unlike other
                    // entries, get no global and no fileAdded call.
                    queueDecode (entryName, buf.toByteArray ());
                    return true;
                } else if (upperName.equalsIgnoreCase ("texture.props")) {
                    // texture.props goes to the root's decoder and is also kept as a global.
                    MesonInputStream root = this;
                    while (root.parent != null) root = root.parent;
                    root.decoder.setTextureProperties (buf.toByteArray ());
                    blackboard.setGlobal (name + "." + entryName, buf.toByteArray ());
                } else {
                    blackboard.setGlobal (name + "." + entryName, buf.toByteArray ());
                }
                blackboard.invoke (name + ".fileAdded", entryName);
                return true;
            }
        }
    }
    
   /**
    * Looks only at fields declared by the class itself, not inherited ones; returns null if none
    * matches.
    */
   private static Field findField (Class theClass, String name) {
      Field[] fields = theClass.getDeclaredFields ();
      for (int index = 0; index < fields.length; index ++) {
         if (name.equals (fields[index].getName ())) {
            return fields[index];
         }
      }
      return null;
   }
    
   /**
    * Calls setAccessible through reflection; a failure is printed and the field is left as it was,
    * so a later get may throw.
    */
   private static void makeAccessible (Field field) {
      try {
         Method method = Class.forName ("java.lang.reflect.Field").getMethod ("setAccessible", 
            new Class[] {boolean.class});
         method.invoke (field, new Object[] {Boolean.TRUE});
      } catch (Exception ex) {
         ex.printStackTrace ();
      }
   }
    
   /**
    * Follows the in field of each FilterInputStream down to the underlying FileInputStream. Any
    * other stream type ends in an exception, which createByteBuffer turns into a null result.
    */
   private FileInputStream getFileStream (Object in) throws Exception {
      if (in instanceof FileInputStream) {
         return (FileInputStream) in;
      }
      Field field = null;
      if (in instanceof FilterInputStream) {
         field = findField (FilterInputStream.class, "in");
      }
      if (field == null) {
         throw new Exception ("Unabled to find file input stream in " + in);
      }
      makeAccessible (field);
      return getFileStream (field.get (in));
   }
    
    /**
     * Each BufferedInputStream adds pos - count, and the zip reader's PushbackInputStream pos -
     * buf.length, which is minus its unread bytes. Adding this to the channel position gives the
     * logical position. Example: channel at 8192, count 8192 and pos 100 give 8192 - 8092 = 100.
     */
    private long fileOffset (Object in) throws Exception {
        // The walk ends with 0 at the file stream, or at a stream that is not a filter.
        if (in instanceof FileInputStream) {
            return 0;
        }        
        Field field = null;
        long offset = 0; 
        if (in instanceof BufferedInputStream) {
            field = findField (FilterInputStream.class, "in");
            Field pos = findField (BufferedInputStream.class, "pos");
            makeAccessible (pos);
            Field cnt = findField (BufferedInputStream.class, "count");
            makeAccessible (cnt);
            offset = ((Integer) pos.get (in)).intValue () - ((Integer) cnt.get (in)).intValue ();
        } else if (in instanceof PushbackInputStream) {
            field = findField (FilterInputStream.class, "in");
            Field pbuf = findField (PushbackInputStream.class, "buf");
            makeAccessible (pbuf);
            Field ppos = findField (PushbackInputStream.class, "pos");
            makeAccessible (ppos);
            offset = ((Integer) ppos.get (in)).intValue () - ((byte []) pbuf.get (in)).length;
        } else if (in instanceof FilterInputStream) {
            // Any other filter adds nothing and is only passed through.
            field = findField (FilterInputStream.class, "in");
	}
        if (field == null) {
            return 0;
        }
        makeAccessible (field);
        return offset + fileOffset (field.get (in));
    }

   /**
    * Reflection handles are looked up once and cached in the static fields. The buffer is built
    * from the URL, the file's channel, the entry's start position and the entry size.
    */
   private Object createByteBuffer (ZipInputStream zipStream, long size) {
      try {
         if (mappedBufferClass == null) {
            mappedBufferClass = Class.forName ("com.brivorio.meson.MesonByteBuffer");
            fileChannelClass = Class.forName ("java.nio.channels.FileChannel");
            mappedBufferCtor = mappedBufferClass.getConstructor (new Class [] {String.class, fileChannelClass, long.class, long.class});
            positionMethod = fileChannelClass.getMethod ("position", new Class [] {});
            getChannelMethod = FileInputStream.class.getMethod ("getChannel", new Class[] {});
         }

         FileInputStream file = getFileStream (this);
         Object channel = getChannelMethod.invoke (file, null);
         // The entry starts at the channel position plus fileOffset's correction for bytes read
         // ahead but not yet consumed: a channel at 16384 with 1000 such bytes gives 15384.
         long position = ((Long) positionMethod.invoke (channel, null)).longValue () + 
            fileOffset (zipStream);
         return mappedBufferCtor.newInstance (new Object [] {url, channel, new Long (position), new Long (size)});
      } catch (Exception ex) {
         ex.printStackTrace ();
         // On failure the entry is read into memory instead.
         return null;
      } 
   }

    
    /**
     * Sets stream wavelets from the name.streamWavelets global, on this stream's decoder or, for a
     * nested stream, on its parent's decoder.
     */
    private void applyStreamWavelets () {
        ImageDecoderFactory factory = decoder;
        if (factory == null && parent != null) {
            factory = parent.decoder;
        }
        if (factory != null) {
	    factory.setStreamWavelets (blackboard.getGlobal (name + ".streamWavelets", String.class) == "true");
        }
    }
    
    /**
     * Passes the image up the parent chain, so every image queues at the root.
     */
    private void queueDecode (String name, byte [] bytes) {
        if (parent != null) {
            parent.queueDecode (name, bytes);
        } else {
            pending.addElement (new Object[] {name, bytes});
        }
    }
    
    /**
     * Takes the oldest queued image under the queue's lock and decodes it outside the lock, so
     * entries can be queued meanwhile. A decode error is printed and the image is dropped. Returns
     * false when nothing is queued or this stream has no queue.
     */
    boolean decodeQueued () {
        if (pending == null) {
            return false;
        }
        Object [] queued;
        synchronized (pending) {
            if (pending.isEmpty ()) {
                return false;
            }
            queued = (Object[]) pending.firstElement ();
            pending.removeElementAt (0);
        }
        String name = (String)queued [0];
        byte[] bytes = (byte[])queued [1];
        try {
            decoder.decode (name, bytes);
        } catch (Exception ex) {
           ex.printStackTrace ();
           System.err.println ("Error decoding " + name + ": " + ex);
        }
        // Publishes progress after each decode.
        run ();
        return true;
    }
    
    /**
     * Publishes the decoder's progress figures as globals, under the blackboard's lock, but only
     * while this stream is the one registered under name.stream.
     */
    public void run () {
        synchronized (blackboard) {
            if (this == blackboard.getGlobal (name + ".stream", null)) {
                blackboard.setGlobal (name + ".imagePercentLoaded", new Double (decoder.getPercent ()));
                blackboard.setGlobal (name + ".texturePercentUsed", new Double (decoder.getActualResolution ()));
                blackboard.setGlobal (name + ".textureMPDisplayed", new Double (decoder.getActualTextureSize ()));
                blackboard.setGlobal (name + ".textureMPAvailable", new Double (decoder.getTotalTextureSize ()));
            }
        }
    }
    
    /**
     * Reflection handles for memory mapping, filled on the first createByteBuffer call and shared
     * by all streams.
     */
    private static Class mappedBufferClass;
    private static Constructor mappedBufferCtor;
    
    private static Class fileChannelClass;
    private static Method positionMethod;
    private static Method getChannelMethod;
}
