/*
 * Rewrites a jar archive entry by entry into a new jar whose entries are all stored uncompressed,
 * writing the manifest first. Entries ending in .kvc are decoded frame by frame through
 * FrameSequenceReader and written as numbered JPEG images. An .ogg entry becomes audio.au, a .txt
 * entry becomes video.txt with its placeholders filled in, and any other entry is copied
 * unchanged. The hasAudio flag set during audio conversion is read later during metadata
 * conversion, so the order of entries in the input changes the output text. Both streams are
 * closed when decompress returns or throws.
 */
package com.brivorio.compress.video;

import com.brivorio.compress.audio.OggToAuConverter;
import com.brivorio.compress.ImageScaler;
import com.brivorio.image.ImageEncoder;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class JarDecompressor
{
    private JarInputStream input;
    private JarOutputStream output;
    private float quality;
    private boolean toPowerOfTwo;
    private VideoEncoder reader;

    /**
     * convertAudio sets hasAudio, and convertMetadata reads it to decide whether $AUDIO$ becomes
     * audio.au or an empty string.
     */
    private boolean hasAudio = false, hasVideo = false;
    
    /**
     * Holds the fraction of frames written for the .kvc entry being converted, in the range (0,
     * 1], and restarts with each .kvc entry.
     */
    private double progress;
    
    private Runnable progressRunner;
    private String sourceName; 
    
    public JarDecompressor(JarInputStream in, JarOutputStream out, float quality, boolean toPowerOfTwo)
    {
        input = in;
        output = out;
        this.quality = quality;
        this.toPowerOfTwo = toPowerOfTwo;
    }
    
    public void decompress() throws Exception
    {
        decompress(null);
    }
    
    public void decompress(Runnable progressRunner) throws Exception
    {
        this.progressRunner = progressRunner;
        // STORED entries must carry their size, compressed size and CRC before their data, which
        // is why writeEntry computes all three from a complete byte array.
        output.setMethod(ZipOutputStream.STORED);
        
        try
        {
        // JarInputStream reads the manifest itself and does not return it from getNextJarEntry, so
        // it is written out explicitly before the loop.
        Manifest manifest = input.getManifest();
        if (manifest != null)
        {
            ByteArrayOutputStream manifestBytes = new ByteArrayOutputStream();
            manifest.write(manifestBytes);
            writeEntry(JarFile.MANIFEST_NAME, manifestBytes.toByteArray());
        }
        JarEntry entry;
        do
        {
            entry = input.getNextJarEntry();
            if (entry != null)
            {
                // The suffix checks ignore case, and the first matching branch wins.
                if (entry.getName().toLowerCase().endsWith(".kvc"))
                {
                    convertKvc(entry);
                }
                else if (entry.getName().toLowerCase().endsWith(".ogg"))
                {
                    convertAudio(entry);
                }
                else if (entry.getName().toLowerCase().endsWith(".txt"))
                {
                    convertMetadata(entry);
                }
                else
                {
                    copyEntry(entry);
                }
            }
        }
        while (entry != null);
        }
        finally
        {
            try
            {
                input.close();
            }
            finally
            {
                // The nested finally closes the output even when closing the input throws.
                output.close();
            }
        }
    }
    
    private void copyEntry(JarEntry entry) throws IOException
    {
        writeEntry(entry.getName(), readEntry(entry));
    }
    
    public double getProgress()
    {
        return progress;
    }
    
    private void convertKvc(JarEntry entry) throws IOException
    {
        // An out-of-range quality is reset on the field itself, so later .kvc entries also use 90.
        if (quality < 0 || quality > 100) quality = 90;
        // The reader pulls its data straight from input, which JarInputStream has positioned at
        // the current entry.
        FrameSequenceReader frameReader = new FrameSequenceReader(null, input, 4);
        int frameCount = frameReader.getFrameCount();
        
        int width = frameReader.getWidth(), height = frameReader.getHeight();
        
        // One pixel array and one image are reused for every frame, and each call to getNextFrame
        // overwrites them.
        int[] pix = new int[width*height];
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

        for(int j = 0; j < frameCount; j++)
        {
            frameReader.getNextFrame(pix);
            image.setRGB(0, 0, width, height, pix, 0, width);
            BufferedImage rescaled;
            if(toPowerOfTwo)
            {
                // Example: a width of 640 maps to 512, because 640-512=128 is smaller than
                // 1024-640=384.
                int newW = closestPowerOfTwo(width);
                int newH = closestPowerOfTwo(height);
                rescaled = ImageScaler.rescale(image, 1f, newW, newH);
            } else {
                rescaled = image;
            }

            // The cast truncates any fractional quality.
            byte[] bytes = ImageEncoder.encode(rescaled, (int)quality, 1041,1.0f);
            // Zero-pads to six digits, for example j=42 gives "00000042", then "000042", then
            // video000042.jpg; only the last six digits are kept.
            String s = "000000"+j;
            s = s.substring(s.length()-6);
            s = "video"+s+".jpg";
            writeEntry(s, bytes);
            // Example: with 10 frames, progress is 0.5 after j=4.
            progress = (j + 1) / (double)frameCount;
            if (progressRunner != null)
            {
                progressRunner.run();
            }
        }
    }
    
    /**
     * The conversion goes through a temporary file. Each .ogg entry is written under the same
     * name, audio.au, and ZipOutputStream rejects a duplicate entry name with a ZipException.
     */
    private void convertAudio(JarEntry entry) throws IOException
    {
        byte[] data = readEntry(entry);
        ByteArrayInputStream bar = new ByteArrayInputStream(data);
        
        File tempAU = File.createTempFile("Temp_", ".au");
        tempAU.deleteOnExit();
        
        new OggToAuConverter(bar, tempAU.getAbsolutePath()).convert();
        // Reads the whole converted file into memory; its length is cast to int.
        byte[] buffer = new byte[(int)tempAU.length()];
        DataInputStream ds = new DataInputStream(new FileInputStream(tempAU));
        ds.readFully(buffer);
        ds.close();
        writeEntry("audio.au", buffer);
        hasAudio = true;
        tempAU.delete();
    }
    
    private void convertMetadata(JarEntry entry) throws IOException
    {
        // Decoding here and encoding at the write both use the platform default charset.
        String meta = new String(readEntry(entry));
        // $AUDIO$ becomes audio.au only once an .ogg entry has been written; a .kvcjar holds its
        // .ogg before its .txt.
        meta = modifyMetaData(meta, toPowerOfTwo, hasAudio);
        writeEntry("video.txt", meta.getBytes());
    }
    
    /**
     * All three placeholders are replaced only when $ACTUAL_WIDTH$ is present. The dimensions come
     * from the aspectCorrection field, and each is snapped to a power of two when requested.
     */
    public static String modifyMetaData(String meta,boolean toPowerOfTwo, boolean hasAudio) throws IOException
    {
        // Text without $ACTUAL_WIDTH$ is returned unchanged, including any $AUDIO$ it holds.
        if (meta.indexOf("$ACTUAL_WIDTH$") != -1)
        {
            int[] dim = new int[2];
            parseAspectCorrection(meta, dim);
            if(toPowerOfTwo)
            {
                meta = replaceAll(meta, "$ACTUAL_WIDTH$", closestPowerOfTwo(dim[0])+"");
                meta = replaceAll(meta, "$ACTUAL_HEIGHT$", closestPowerOfTwo(dim[1])+"");
            } else {
                meta = replaceAll(meta, "$ACTUAL_WIDTH$", dim[0]+"");
                meta = replaceAll(meta, "$ACTUAL_HEIGHT$", dim[1]+"");
            }
            meta = replaceAll(meta, "$AUDIO$", hasAudio ? "audio.au" : "");
        }
        return meta;
    }
    
    /**
     * Returns the text between the end of key and the next newline, parsed as an int. It throws if
     * no newline follows or the text is not a plain integer.
     */
    private int parseIntField(String meta, String key)
    {
        int keyStart = meta.indexOf(key);
        int keyEnd = meta.indexOf("\n", keyStart);
        String value = meta.substring(keyStart + key.length(), keyEnd);
        return Integer.parseInt(value);
    }

    /**
     * Example: "aspectCorrection (4/3)" yields dim = {4, 3}. Spaces inside the parentheses make
     * parseInt throw.
     */
    private static void parseAspectCorrection(String meta, int[] dim)
    {
        // Expects "aspectCorrection" followed by "(width/height)"
        String key = "aspectCorrection";
        int keyIndex = meta.indexOf(key);
        int openParen = meta.indexOf("(", keyIndex + key.length());
        int slash = meta.indexOf("/", openParen);
        String widthText = meta.substring(openParen + 1, slash);
        int closeParen = meta.indexOf(")",slash+1);
        String heightText = meta.substring(slash + 1, closeParen);
        dim[0] = Integer.parseInt(widthText);
        dim[1] = Integer.parseInt(heightText);
    }
    
    // Replace all source substrings 'search' with string 'replacement'
    public static String replaceAll(String source, String search, String replacement)
    {
        // Each pass replaces only the first occurrence and then rescans from the start, stopping
        // when a pass leaves the string unchanged.
        while(true)
        {
            String target = replace(source, search, replacement);
            if(source.equals(target)) return target; // Fixed point reached
            source = target;
        }
    }

    // Replace first source substring 'search' with string 'replacement'
    public static String replace(String source, String search, String replacement)
    {
        int ind = source.indexOf(search);
        int l = search.length();
        if(ind == -1) return source;
        return source.substring(0, ind) + replacement + source.substring(ind+l);
    }
    
    private byte[] readEntry(JarEntry entry) throws IOException
    {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int l;
        // The read returns -1 at the end of the current entry, not at the end of the archive, so
        // only this entry's bytes are collected.
        while ((l = input.read(chunk, 0, chunk.length)) != -1)
        {
            buffer.write(chunk, 0, l);
        }
        return buffer.toByteArray();
    }
    
    /**
     * Size and CRC are computed over the full array before putNextEntry, which the STORED method
     * requires.
     */
    private void writeEntry(String name, byte[] data) throws IOException
    {
        ZipEntry outEntry = new ZipEntry(name);
        outEntry.setMethod(ZipEntry.STORED);
        outEntry.setSize(data.length);
        outEntry.setCompressedSize(data.length);
        CRC32 crc = new CRC32();
        crc.update(data);
        outEntry.setCrc(crc.getValue());
        output.putNextEntry(outEntry);
        output.write(data);
        output.closeEntry();
    }
    
    /**
     * Tries the powers 2 through 65536. Because the comparison is strict, a tie keeps the smaller
     * power: n=3 gives 2, and any n of 2 or less also gives 2.
     */
    public static int closestPowerOfTwo(int n)
    {
        int minPower = 0;
        int minDif = Integer.MAX_VALUE;
        int power = 1;
        for(int j = 0; j < 16; j++)
        {
            power *= 2;
            int dif = Math.abs(n - power);
            if(dif < minDif)
            {
                minDif = dif;
                minPower = power;
            }
        }
        return minPower;
    }
    
    /**
     * Arguments are the input path, the output path, an optional integer quality and an optional
     * power-of-two flag.
     */
    public static void main(String[] arg)
    {
        if(arg.length<2)
        {
            System.err.println("Utility Parameters:");
            System.err.println(  "   Input KVCJAR path");
            System.err.println(  "   Output JAR path");
            System.err.println(  "   Quality [10..100] Decompressed JPEGs Quality (10..100) (90 if omitted)");
            System.err.println(  "   -vOSK - decompress for vOSK (will decompress for Desktop if omitted)");
            System.exit(1);
        }
        if(!new File(arg[0]).exists())
        {
            System.err.println("File not found: " + arg[0]);
            System.exit(1);
        }
        float quality = 90f;
        if(arg.length>2)
        {
            try
            {
                // Quality is parsed as an integer here; convertKvc later replaces a value outside
                // 0..100 with 90.
                quality = Integer.parseInt(arg[2]);
            }catch(NumberFormatException e)
            {
                System.err.println("Invalid parameter: " + arg[2] + ". Must be an integer number");
                System.exit(1);
            }   
        }
        
        boolean powerOfTwo = false;
        if(arg.length>3)
        {
            // The comparison ignores case, so "-vOSK" also enables power-of-two rescaling of
            // frames and of the metadata dimensions.
            powerOfTwo = arg[3].equalsIgnoreCase("-Vosk");
        }
                    
        try
        {
            // Both streams use 1 MiB buffers.
            JarInputStream in = new JarInputStream(new BufferedInputStream(new FileInputStream(arg[0]), 1024*1024));
            JarOutputStream out = new JarOutputStream(new BufferedOutputStream(new FileOutputStream(arg[1]), 1024*1024));
            new JarDecompressor(in, out, quality, powerOfTwo).decompress();
        }catch(FileNotFoundException e)
        {
            System.err.println("File not found: " + arg[0]);
            System.exit(1);
        }catch(Exception e)
        {
            e.printStackTrace(System.err);
            System.exit(1);
        }        
    }
    
}
