/*
 * Reads a video stream of data blocks, supplied as byte buffers or taken from a jar file, and
 * returns decoded frames by frame number. A frame map of parallel per-block lists records each
 * block's position, type and frame number and the macroblock stream state each block needs.
 * getVideoFrame uses the map to pick the cheapest route to a frame: the cache, a repeat of the
 * last frame, the background decode thread, a jump to an I-frame, a short step forward, or a roll
 * back to an earlier I-frame. Construction reads only the stream's frame count, size and alpha
 * flag. initialize must run before any frame is returned. Audio is converted from Ogg to au bytes,
 * and bindBuffer and renderFrame hand the frame pixel buffer to OpenGL as a texture.
 */
package com.brivorio.compress.video;

import com.brivorio.compress.IntList;
import com.brivorio.compress.ImageScaler;
import com.brivorio.compress.audio.OggToAuConverter;
import com.brivorio.compress.image.HighResTimer;
import com.brivorio.meson.MesonApplet;
import com.brivorio.meson.MesonByteBuffer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import javax.media.opengl.GL;

// use setCompositeAlpha method to select alpha compositing scheme
public class KVCJarReader implements Runnable {

  /**
   * When true, getAudio sizes its buffer at 44,100 bytes per second instead of 88,200 and switches
   * the converter to mu-law encoding.
   */
  public static boolean USE_MU_LAW = false; // don't  create an au file with u-law audio
  /**
   * When zero or more, getVideoFrame skips every other strategy and decodes the requested frame as
   * an I-frame from the data block found for this frame number.
   */
  private static int seekFrame = -1;        // set to -1 for normal operation
  public static boolean TRACE = false;

  /**
   * Values stored by setCompositeAlpha and returned by getCompositeAlpha.
   */
  public static int COMPOSITE_ALPHA_NONE = 0;
  public static int COMPOSITE_ALPHA_MAX_RGB = 1;
  public int COMPOSITE_ALPHA = 0;
  public boolean ALPHA_CHANNEL;   // alpha channel present
  public boolean USE_ARITH_SCHRO;

  /**
   * When false, the constructor turns CUDA off whatever the caller asked for and marks
   * CUDA_Adapter as unavailable.
   */
  private boolean cudaSupported = true;
  private boolean cudaAccelerated = true;
  /**
   * When true, the constructor rewinds the caller's buffer and copies all of it into a new array,
   * so position changes made while decoding act on the copy.
   */
  private boolean copyVideoBuffer = false;

  public int refImageDevicePtr;       // internal
  public int framePixelBufferObjectID;// for accessing frame pixels in OpenGL
  /**
   * Static, so every reader shares it; 0 means the black placeholder buffer has not been allocated
   * yet, and bindBuffer allocates it on first use before initialize.
   */
  private static int blackBufferObjectID = 0;
  /**
   * WIDTH_TILES * TILE_SIZE and HEIGHT_TILES * TILE_SIZE give the texture size that getU, getV and
   * bindBuffer use.
   */
  public int WIDTH_TILES;
  public int HEIGHT_TILES;
  public int TILE_SIZE;
  public int FRAME_BUFFER_SIZE_BYTES;


  /**
   * When true, each step forward starts a background decode of the following frame, and the next
   * request joins it.
   */
  boolean useDecodeThread = false;
  /**
   * The constructor sets this only for video without audio, and CUDA mode forces it off; the cache
   * still stays idle until a backward request sets frameCacheActive.
   */
  public boolean USE_FRAME_CACHE = false;

  private InputStream metaDataStream;

  private MesonByteBuffer audioBuffer;
  private MesonByteBuffer videoBuffer;

  private boolean powerOfTwo;

  /**
   * -1 means the decoder stands at the start of the stream; getVideoFrame also sets it to -1 to
   * force a roll back.
   */
  private int lastDecodedFrame    = -1;
  private int lastBlockIndex      = -1;

  /**
   * In CUDA mode this is null between construction or initialize and the first getVideoFrame call,
   * which creates the decoder lazily.
   */
  private ImageSequenceDecoder frameDecoder;
  private FrameSequenceReader streamState;

  private int requestedFrame;
  private int frameCount;
  /**
   * Size of the decoded image; tiledWidth and tiledHeight hold the power-of-two sizes that
   * getWidth and getHeight report when tiling is on.
   */
  private int decodedWidth,  decodedHeight;
  private int tiledWidth,    tiledHeight;
  private int[] pow2Pixels;
  private BufferedImage scaleImage;

  private boolean frameMapRead = false;
  /**
   * One entry per frame giving the index of its data block; the next five lists and
   * macroBlockIndices hold one entry per data block, and the two key lists hold one entry per
   * I-frame.
   */
  private IntList frameBlockIndex = new IntList();
  private IntList blockPositions  = new IntList();
  private IntList blockFrameNumbers = new IntList();
  private IntList blockTypes        = new IntList();
  private IntList keyBlockIndex     = new IntList();
  private IntList keyFrameNumbers   = new IntList();
  private IntList macroBlockIndices = new IntList();
  private IntList firstMacroBlockBlocks = new IntList();
  private boolean initialized = false;

  // Frame Cache:
  private FrameCache frameCache;
  /**
   * Once set by the first backward request, it stays set for the life of the reader.
   */
  private boolean frameCacheActive = false;
  /**
   * Set when a frame came from the cache: lastDecodedFrame then names a frame the decoder did not
   * decode itself, so the fast forward and step forward paths are blocked until a roll back clears
   * it.
   */
  private boolean cachedLastFrame;

  // Decode Thread:
  private Thread decodeThread;
  /**
   * Frame the background thread decodes; set before the thread starts and read after join.
   */
  private int    threadFrameNumber;
  private int[]  threadPixels;

  /**
   * Stays 0 until parseFrameTiming succeeds; while 0, getAudio converts through a temporary file
   * and getAudioLength returns 0.
   */
  private float durationSeconds; // used to pre-allocate au file

  // Simple Profiling Data:
  private long lastFrameTime;
  private long pendingTime;
  /**
   * Timed frames so far; logFrameTiming averages totalDecodeTime only over frames after the first
   * ten.
   */
  private int  timedFrameCount;

  private long totalDecodeTime;

  /**
   * Builds a reader with no frame map and with CUDA requested, which still depends on
   * cudaSupported and CUDA_Adapter.
   */
  public KVCJarReader(InputStream metaData, MesonByteBuffer audio, MesonByteBuffer video, boolean toPowerOfTwo) throws IOException {
    this(metaData, audio, video, toPowerOfTwo, null, true);
  }

  public KVCJarReader(InputStream metaData, MesonByteBuffer audio, MesonByteBuffer video, boolean toPowerOfTwo, boolean enableCUDA) throws IOException {
    this(metaData, audio, video, toPowerOfTwo, null, enableCUDA);
  }

  /**
   * Takes metadata, an audio buffer and a video buffer; a null audio buffer enables the frame
   * cache by default, and a non-null frameMap lets initialize skip the full scan of the stream.
   */
  public KVCJarReader(InputStream metaData, MesonByteBuffer audio, MesonByteBuffer video, boolean toPowerOfTwo, MesonByteBuffer frameMap, boolean enableCUDA) throws IOException {

    metaDataStream = metaData;
    audioBuffer = audio;
    videoBuffer = video;

    // CUDA is used only when the caller asks for it and this class allows it.
    enableCUDA = enableCUDA && cudaSupported;
    if (!cudaSupported) {
      CUDA_Adapter.setAvailable(false);
    }

    //copy video buffer:
    if (copyVideoBuffer) {
      // Rewinding first makes the copy hold the whole stream whatever the caller's position was.
      video.rewind();
      int length = video.remaining();
      byte[] videoBytes = new byte[length];
      video.get(videoBytes, 0, length);
      videoBuffer = MesonByteBuffer.wrap(videoBytes);
    }

    powerOfTwo = toPowerOfTwo;

    // Determine whether CUDA should be used:
    set_CUDA_Accelerated(enableCUDA);
    // The adapter's runtime check overrides the request.
    if (!CUDA_Adapter.isAvailable) {
      set_CUDA_Accelerated(false);
    }

    // Create Decoder & extract frame info:
    if (cudaAccelerated) {
      // In CUDA mode this decoder only supplies the header values and is then dropped;
      // getVideoFrame creates the working decoder on its first call.
      frameDecoder = new ImageSequenceDecoder(this, null, videoBuffer, true);
      frameCount = frameDecoder.getFrameCount();
      decodedWidth = frameDecoder.getWidth();
      decodedHeight = frameDecoder.getHeight();
      ALPHA_CHANNEL = frameDecoder.getHasAlphaChannel();
      frameDecoder = null;
      if (cudaAccelerated) {
        // CUDA mode ignores toPowerOfTwo, so getWidth and getHeight report the decoded size.
        powerOfTwo = false; // texture tiling not necessary
      }
    }
    else {
      frameDecoder = new ImageSequenceDecoder(this, videoBuffer);
      frameCount = frameDecoder.getFrameCount();
      decodedWidth = frameDecoder.getWidth();
      decodedHeight = frameDecoder.getHeight();
      ALPHA_CHANNEL = frameDecoder.getHasAlphaChannel();
    }

    // With tiling on, getWidth and getHeight report sizes from JarDecompressor.closestPowerOfTwo.
    if (powerOfTwo) {
      tiledWidth          = JarDecompressor.closestPowerOfTwo(decodedWidth);
      tiledHeight         = JarDecompressor.closestPowerOfTwo(decodedHeight);
      pow2Pixels          = new int[decodedWidth * decodedHeight];
      scaleImage          = new BufferedImage(decodedWidth, decodedHeight, BufferedImage.TYPE_INT_ARGB);
    }

    // If the map's version check fails, frameMapRead stays false and initialize scans the stream
    // instead.
    if (frameMap != null) { // frame Map was supplied
      setFrameMap(frameMap);
    }

    // enableFrameCache cannot turn the cache back on in CUDA mode, because it checks the same
    // flag.
    USE_FRAME_CACHE = audio == null;
    if (cudaAccelerated) {
      USE_FRAME_CACHE  = false;
      useDecodeThread  = false;
    }
  }

  public void setCompositeAlpha(int compositeAlpha) {
    COMPOSITE_ALPHA = compositeAlpha;
  }

  public int getCompositeAlpha() {
    return COMPOSITE_ALPHA;
  }

  public boolean getHasAlphaChannel() {
    return ALPHA_CHANNEL;
  }

  public boolean is_CUDA_Accelerated() {
    return cudaAccelerated;
  }

  public void set_CUDA_Accelerated(boolean enable) {
    cudaAccelerated = enable;
  }

  /**
   * Fraction of the padded texture width covered by the image; for example, a width of 600 with 5
   * tiles of 128 gives 600 / 640 = 0.9375.
   */
  public float getU( ) {
    return (float) decodedWidth / (WIDTH_TILES * TILE_SIZE);
  }

  public float getV( ) {
    return (float) decodedHeight / (HEIGHT_TILES * TILE_SIZE);
  }


  /**
   * Opens the jar with CUDA off.
   */
  public static KVCJarReader getKVCJarReader(String filename) throws IOException {
    return getKVCJarReader(filename, false);
  }

  /**
   * Reads the whole file into memory and scans the jar entries. A .kvc entry builds the reader and
   * a .frm entry supplies the frame map, applied whichever of the two comes first. A later .kvc
   * entry replaces an earlier reader. Ogg and text entries are skipped, so the reader gets null
   * metadata and audio. The reader is initialized before it is returned.
   */
  public static KVCJarReader getKVCJarReader(String filename, boolean enableCUDA) throws IOException {

    KVCJarReader reader = null;

    try {
      long length = new File(filename).length();
      byte[] buffer = new byte[(int) length];
      DataInputStream dataStream = new DataInputStream(new FileInputStream(filename));
      dataStream.readFully(buffer);
      dataStream.close();

      JarInputStream inJar = new JarInputStream(new ByteArrayInputStream(buffer));

      byte[] frameMap = null;
      JarEntry entry;
      do {
        entry =  inJar.getNextJarEntry();
        if (entry!=null) {
          // Suffixes are compared in lower case, so .KVC also matches.
          if (entry.getName().toLowerCase().endsWith(".kvc")) {
            byte[] videoBytes = readJarEntry(inJar, entry);
            MesonByteBuffer bb = MesonByteBuffer.wrap(videoBytes);
            reader = new KVCJarReader(null, null, bb, false, enableCUDA);
            // A frame map read before the video entry is applied as soon as the reader exists.
            if (frameMap != null) {
              reader.setFrameMap(MesonByteBuffer.wrap(frameMap));
            }
          }
          else if (entry.getName().toLowerCase().endsWith(".ogg") || entry.getName().toLowerCase().endsWith(".txt")) {
          }
          else if (entry.getName().toLowerCase().endsWith(".frm")) {
            frameMap = readJarEntry(inJar, entry);
            // A frame map that comes after the video entry is applied to the reader already built.
            if (reader != null) {
              reader.setFrameMap(MesonByteBuffer.wrap(frameMap));
            }
          }
        }
      }
      while (entry!=null);
    }
    catch (Exception e) {
      // Any failure, including one from the constructor, is printed and rethrown as an IOException
      // that carries only its text.
      e.printStackTrace(System.out);
      throw new IOException(e.toString());
    }

    // A jar with no .kvc entry throws IOException.
    if (reader == null) throw new IOException("No video entry found in " + filename);
    reader.initialize();
    return reader;
  }

  /**
   * Copies the current entry in 8 KB chunks until read reports no more bytes, which JarInputStream
   * does at the end of each entry.
   */
  private static byte[] readJarEntry(JarInputStream inJar, JarEntry entry) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] chunk = new byte[8192];
    int l;
    while ((l = inJar.read(chunk, 0, chunk.length)) > 0) {
      out.write(chunk, 0, l);
    }
    return out.toByteArray();
  }

  public int getImageBufferObjectID() {
    return framePixelBufferObjectID;
  }


  /**
   * Ignored in CUDA mode, so the cache stays off there.
   */
  public void enableFrameCache(boolean enable) {
    if (!cudaAccelerated) {
      USE_FRAME_CACHE = enable;
    }
  }

  /**
   * Builds the frame map unless setFrameMap already supplied one, then creates the decoder that
   * getVideoFrame uses and marks the reader ready; getVideoFrame and setVideoFrame do nothing
   * until this has run.
   */
  public void initialize() throws IOException {

    if (!frameMapRead) {
      // The CUDA flag is cleared while the map is built and restored afterwards, and the scanning
      // decoder is dropped so that getVideoFrame creates the CUDA decoder on first use.
      if (cudaAccelerated) {
        cudaAccelerated = false;
        buildFrameMap();
        cudaAccelerated = true;
        frameDecoder = null;
      }
      else {
        buildFrameMap();
      }
    }
    // A fresh decoder replaces the one that read the whole stream during the scan.
    recreateFrameDecoder();
    initialized = true;
  }


  /**
   * Writes the eight lists in the same order setFrameMap reads them, each as a count followed by
   * its values, big-endian; for example the list [5, 9] becomes the ints 2, 5, 9.
   */
  public byte[] getFrameMap() throws IOException {

    ByteArrayOutputStream bs = new ByteArrayOutputStream();
    DataOutputStream      ds = new DataOutputStream(bs);

    writeIntList(ds, frameBlockIndex);
    writeIntList(ds, blockPositions);
    writeIntList(ds, blockFrameNumbers);
    writeIntList(ds, blockTypes);
    writeIntList(ds, keyBlockIndex);
    writeIntList(ds, keyFrameNumbers);
    writeIntList(ds, macroBlockIndices);
    writeIntList(ds, firstMacroBlockBlocks);

    return bs.toByteArray();
  }

  private void writeIntList(DataOutputStream ds, IntList intList) throws IOException {
    int count = intList.length;
    ds.writeInt(count);
    for (int index=0; index<count; index++) {
      ds.writeInt(intList.element[index]);
    }
  }

  /**
   * Loads a map written by getFrameMap. Only the first list's count carries the version; on a
   * version mismatch it returns with frameBlockIndex emptied, the other lists untouched and
   * frameMapRead false.
   */
  public void setFrameMap(MesonByteBuffer frameMap) throws IOException {
    boolean correctVersion;
    correctVersion = readIntList(frameMap, frameBlockIndex, true);
    if (!correctVersion) return;
    readIntList(frameMap, blockPositions, false);
    readIntList(frameMap, blockFrameNumbers, false);
    readIntList(frameMap, blockTypes, false);
    readIntList(frameMap, keyBlockIndex, false);
    readIntList(frameMap, keyFrameNumbers, false);
    readIntList(frameMap, macroBlockIndices, false);
    readIntList(frameMap, firstMacroBlockBlocks, false);

    frameMapRead = true;
  }

  // high 8 bits of first int contain Video Frame Map version number.
  // Only version 0 is supported.
  private boolean readIntList(MesonByteBuffer frameMap, IntList intList, boolean checkVersion) throws IOException {
    // Empties the list before filling it, so a list is never appended to an older one.
    intList.removeAllElements();
    int count = frameMap.getInt();
    if (checkVersion) {
      // The unsigned shift keeps only the top 8 bits; for example 0x01000003 gives version 1 and
      // is rejected, while any count below 2^24 reads as version 0.
      int version = count >>> 24;
      if (version != 0) {
        System.err.println("Unsupported compression of the Video Frame Map");
        return false;
      }
    }
    // A count that is negative or larger than the ints left in the buffer throws before anything
    // is read; for example 40 remaining bytes allow at most 10 entries.
    if (count < 0 || count > frameMap.remaining() / 4) {
      throw new IOException("Invalid Video Frame Map entry count: " + count);
    }
    for (int index=0; index<count; index++) {
      intList.add(frameMap.getInt());
    }
    return true;
  }

  private void printFrameMap() {
    for (int index=0; index<blockPositions.length; index++) {
      System.out.println(index + ": pos=" + blockPositions.element[index] +
                         " frameNo=" + blockFrameNumbers.element[index] +
                         " type=" + blockTypes.element[index]);
    }
  }

  /**
   * In CUDA mode the decoder is left null for getVideoFrame to create.
   */
  private void recreateFrameDecoder() throws IOException {
    if (!cudaAccelerated) { // otherwise Decoder was not created
      frameDecoder = new ImageSequenceDecoder(this, videoBuffer);
    }
  }

  public int getFrameCount() {
    return frameCount;
  }

  /**
   * Reports the tiled size only when tiling is on, which CUDA mode never allows.
   */
  public int getWidth() {
    if (powerOfTwo)
      return tiledWidth;

    return decodedWidth;
  }

  public int getHeight() {
    if (powerOfTwo)
      return tiledHeight;

    return decodedHeight;
  }

  /**
   * Reads the metadata stream to its end, turning each byte into one char of the same value, and
   * consumes the stream as it goes.
   */
  public String getMetaData() throws IOException {

    // read the metadata file into a String
    StringBuffer sb = new StringBuffer();
    int value = metaDataStream.read();
    while (value !=-1) {
      sb.append((char) value);
      value = metaDataStream.read();
    }

    String meta = sb.toString();

    // process the metadata, replacing $ACTUAL_WIDTH$ & $ACTUAL_HEIGHT$
    return processMetaData(meta, decodedWidth, decodedHeight, powerOfTwo, hasAudio());
  }

  /**
   * Placeholders, including $AUDIO$, are replaced only when $ACTUAL_WIDTH$ occurs in the text; the
   * timing is parsed in either case.
   */
  private String processMetaData(String meta, int width, int height, boolean toPowerOfTwo, boolean hasAudio) throws IOException {
    if (meta.indexOf("$ACTUAL_WIDTH$") != -1) {
      if (toPowerOfTwo) {
        // replace $ACTUAL_WIDTH$ and $ACTUAL_HEIGHT$ with adjusted values
        meta = JarDecompressor.replaceAll(meta, "$ACTUAL_WIDTH$", JarDecompressor.closestPowerOfTwo(width) + "");
        meta = JarDecompressor.replaceAll(meta, "$ACTUAL_HEIGHT$", JarDecompressor.closestPowerOfTwo(height) + "");
      }
      else {
        meta = JarDecompressor.replaceAll(meta, "$ACTUAL_WIDTH$", width + "");
        meta = JarDecompressor.replaceAll(meta, "$ACTUAL_HEIGHT$", height + "");
      }

      meta = JarDecompressor.replaceAll(meta, "$AUDIO$", hasAudio ? "audio.au" : "");
    }

    parseFrameTiming(meta);
    return meta;
  }

  // reads the frameRate= and lastFrame= lines to compute the duration
  private void parseFrameTiming(String meta) {
    // Each value runs from just after its key to the next newline or to the end of the text; for
    // example frameRate=25 and lastFrame=250 give 10 seconds. Any parse failure leaves
    // durationSeconds unchanged.
    try {
      // Adding 10 skips the ten characters of the key itself.
      int startIndex = meta.indexOf("frameRate=") + 10;
      int endIndex = meta.indexOf("\n", startIndex);
      if (endIndex < 0) endIndex = meta.length();
      String fpsStr = meta.substring(startIndex, endIndex);

      startIndex = meta.indexOf("lastFrame=") + 10;
      endIndex = meta.indexOf("\n", startIndex);
      if (endIndex < 0) endIndex = meta.length();
      String countStr = meta.substring(startIndex, endIndex);

      float fps = Float.parseFloat(fpsStr);
      int frameCount = Integer.parseInt(countStr);
      durationSeconds = frameCount / fps;
    }
    catch (Exception e) {
      System.err.println("Error extracting FPS and Frame Count from video.txt");
    }
  }

  /**
   * Returns au bytes for the audio, or null when there is no audio or when headless mode defers
   * audio decoding to the client.
   */
  public byte[] getAudio() throws IOException {

    if (audioBuffer == null) return null;

    if (MesonApplet.HEADLESS_MODE &&  // older Java version; defer audio decoding
        MesonApplet.HEADLESS_CLIENT_IS_JAVA_1) {
      // Sets the flag that tells headless mode to start the audio later, and returns null now.
      MesonApplet.HEADLESS_MODE_START_AUDIO = true;
      return null;
    }

    long t0 = 0;
    if (TRACE) t0 = (long) HighResTimer.getTimeMicros();

    byte[] buffer;

    // With a known duration, the buffer is sized up front and filled by a background converter;
    // for example 10 seconds gives 24 + 882,000 + 100,000 = 982,024 bytes, or 491,024 with mu-law.
    // The duration is truncated, so for 10.9 seconds only the margin covers the extra 0.9 s.
    if (durationSeconds > 0) {
      // reserve a little more than 88,200 bytes/sec
      int bufferLength = 24 + 88200 * (int)durationSeconds + 100000;
      if (USE_MU_LAW) bufferLength = 24 + 44100 * (int)durationSeconds + 50000;
      buffer = new byte[bufferLength];

      OggToAuConverter oggConverter = new OggToAuConverter(audioBuffer, buffer);
      if (USE_MU_LAW) {
        oggConverter.setMuLawEncoding();
      }
      // The call returns once the converter has decoded the header and after a further 100 ms; the
      // rest of the buffer keeps filling while the caller uses it.
      new Thread(oggConverter).start();
      oggConverter.waitForHeaderDecoded();
      try {
        Thread.sleep(100);
      } catch (InterruptedException e) {}
    }
    else {
      // Create a temporary file to hold the audio:
      File tempAU = File.createTempFile("Temp_", ".au");
      // Asks for deletion at exit in case the explicit delete below is never reached.
      tempAU.deleteOnExit();
      new OggToAuConverter(audioBuffer, tempAU.getAbsolutePath()).convert();

      buffer = new byte[(int) tempAU.length()];
      DataInputStream ds = new DataInputStream(new FileInputStream(tempAU));
      ds.readFully(buffer);
      ds.close();

      // Delete the temporary file:
      tempAU.delete();
    }
    if (TRACE) System.out.println("Audio Decompression length=" + buffer.length + " bytes time =" + ((long) HighResTimer.getTimeMicros() - t0) + " mcsec");
    return buffer;
  }

  /**
   * Uses the 88,200 bytes per second sizing of getAudio, and returns 0 when the duration is
   * unknown or audio is deferred.
   */
  public int getAudioLength() throws IOException {
    if (MesonApplet.HEADLESS_MODE &&  // older Java version; defer audio decoding
        MesonApplet.HEADLESS_CLIENT_IS_JAVA_1) {
      return 0;
    }

    if (durationSeconds > 0) {
      // reserve a little more than 88200 bytes/sec
      int audioLength = 24 + 88200 * (int)durationSeconds + 100000;
      return audioLength;
    }
    return 0;
  }


  /**
   * Records the frame that the no-argument getVideoFrame will decode; ignored before initialize.
   */
  public void setVideoFrame(int frameNumber) {
    if (!initialized) return;
    requestedFrame = frameNumber;
  }

  /**
   * Decodes the frame chosen by setVideoFrame, passing no pixel array.
   */
  public boolean getVideoFrame() throws IOException {
    if (!initialized) return false;
    return getVideoFrame(requestedFrame, null);
  }

  /**
   * Returns false before initialize or when the frame number is outside 0 to frameCount - 1.
   * Otherwise it tries, in order: seek mode, the cache or a repeat of the last frame, the
   * background thread's result, an I-frame jump, a step of up to three frames, and finally a roll
   * back.
   */
  public boolean getVideoFrame(int frameNumber, int[] pixels) throws IOException {

    if (TRACE) System.out.println("\nKVCJarReader.getVideoFrame called frameNumber=" + frameNumber + " current clock=" + (long) HighResTimer.getTimeMicros());
    
    if (!initialized) return false;

    long t0 = 0;
    int skipped = 0;
    if (TRACE) {
      t0 = (long) HighResTimer.getTimeMicros();
      skipped = frameNumber - lastDecodedFrame;
    }

    if (cudaAccelerated) {
      // Runs on every call in CUDA mode, before any decoding.
      BufferObjects.disposeUnusedBuffers();
    }

    //////////////////////////////
    ///// Delayed CUDA Startup: //
    //////////////////////////////
    if (cudaAccelerated && frameDecoder==null) { // startup was delayed
      // The CUDA decoder is created here on the first frame request after construction or
      // initialize.
      frameDecoder = new ImageSequenceDecoder(this, videoBuffer);
    }


    // The cache switches on at the first request that goes backwards; for example, after frame 50
    // a request for 40 activates it, but no request made before any frame was decoded does.
    if (USE_FRAME_CACHE && !frameCacheActive && lastDecodedFrame != -1 && frameNumber < lastDecodedFrame) {
      // the frame cache is used whenever a frame is requested whose number is less than that of the last requested frame.
      frameCacheActive = true;
      if (frameCache == null) {
        frameCache = new FrameCache();
      }
    }

    int dbIndex;

    if (frameNumber >= 0 && frameNumber < frameCount) {

      //////////////////////////////////////////////////////////////////////////////////
      ///// Find the correct data block to decode (so as to minimize decoding time): ///
      //////////////////////////////////////////////////////////////////////////////////

      ///////////////////////
      // Single seek frame mode:
      ///////////////////////
      if (seekFrame >= 0) {
        int testFrameNumber = seekFrame;
        boolean isIFrame;
        do {
          dbIndex = frameBlockIndex.element[testFrameNumber];
          isIFrame = blockTypes.element[dbIndex] == DataBlock.I_FRAME;
        }
        while (!isIFrame);
        videoBuffer.position(blockPositions.element[dbIndex]);
        // Every block is decoded as an I-frame here, and lastDecodedFrame is set to the request.
        frameDecoder.getIFrame(frameNumber, pixels);
        lastDecodedFrame = frameNumber;
        skipped = 0;
        if (TRACE) logFrameTiming(frameNumber, skipped, t0);
        return true;
      }

      //////////////////////////////////////////////////////////////////////////////////
      // Retrieve a cached frame value:
      //////////////////////////////////////////////////////////////////////////////////
      if (frameCacheActive) {
        // A cache hit copies the stored pixels and sets cachedLastFrame, because the decoder
        // itself has not moved to this frame.
        int[] cached = frameCache.get(frameNumber);
        if (cached != null) {
          System.arraycopy(cached, 0, pixels, 0, cached.length);
          lastDecodedFrame = frameNumber;
          cachedLastFrame = true;
          if (TRACE) logFrameTiming(frameNumber, skipped, t0);
          return true;
        }
      }
      else if (frameNumber == lastDecodedFrame) { // same frame as previously decoded
        if (!cudaAccelerated) {
          frameDecoder.getLastDecodedFrame(pixels);
        }
        if (TRACE) logFrameTiming(frameNumber, skipped, t0);
        return true;
      }

      //////////////////////////////////////////////////////////////////////////////////
      // Retrieve last frame from decode thread:
      //////////////////////////////////////////////////////////////////////////////////
      if (useDecodeThread && decodeThread != null) {
        // Joining means the decoder has moved on to threadFrameNumber whether or not it matches
        // the request, so lastDecodedFrame is updated before the match test.
        try {
          decodeThread.join();
          decodeThread = null;
          lastDecodedFrame = threadFrameNumber; // decoder has advanced to the thread's frame

          if (frameNumber == threadFrameNumber) {  // The requested frame was decoded in the thread:
            System.arraycopy(threadPixels, 0, pixels, 0, threadPixels.length);
            lastDecodedFrame = frameNumber;
            if (frameCacheActive) {
              frameCache.put(frameNumber, pixels);
            }
            if (frameNumber < frameCount - 1) {
              // Keeps the decoder one frame ahead during steady forward playback.
              startDecodeThread(frameNumber + 1); // start decoding next frame
            }
            if (TRACE) logFrameTiming(frameNumber, skipped, t0);
            return true;
          }
        }
        catch (InterruptedException e) {
        }
      }

      //////////////////////////////////////////////////////////////////////////////////
      // Check if a "fast forward" is possible:
      //////////////////////////////////////////////////////////////////////////////////
      dbIndex = frameBlockIndex.element[frameNumber];
      boolean isIFrame = blockTypes.element[dbIndex] == DataBlock.I_FRAME;

      if (isIFrame && frameNumber > lastDecodedFrame + 1 && !cachedLastFrame) {

        boolean allIFrames = true;
        int skip=0;

        int skippedDbIndex = frameBlockIndex.element[lastDecodedFrame + 1];
        for (int index = skippedDbIndex; index < dbIndex; index++) {
          if (blockTypes.element[index] != DataBlock.I_FRAME) {
            allIFrames = false;
            break;
          }
          skip++;
        }

        if (allIFrames) {
          videoBuffer.position(blockPositions.element[dbIndex]);
          frameDecoder.getNextFrame(pixels, false); // skipDataCompensation
          lastDecodedFrame = frameNumber;
          // The logged skip count is the number of blocks passed over plus one.
          if (TRACE) logFrameTiming(frameNumber, skip + 1, t0);
          return true;
        }
      }

      //////////////////////////////////////////////////////////////////////////////////
      // Check if a "step forward" is possible:
      //////////////////////////////////////////////////////////////////////////////////
      if ((frameNumber == lastDecodedFrame + 1 ||
           frameNumber == lastDecodedFrame + 2 ||
           frameNumber == lastDecodedFrame + 3) &&
          !cachedLastFrame) {

        while (lastDecodedFrame < frameNumber) {
          boolean skipIFrame = isIFrame && lastDecodedFrame + 1 < frameNumber;
          frameDecoder.getNextFrame(pixels, skipIFrame); // skipDataCompensation
          lastDecodedFrame++;
          if (frameCacheActive) {
            frameCache.put(lastDecodedFrame, pixels);
          }
        }
        if (frameCacheActive) {
          frameCache.put(frameNumber, pixels);
        }
        if (useDecodeThread) {
          // The thread's pixel array is allocated at the decoded size on first use.
          if (threadPixels ==null) threadPixels = new int[decodedWidth * decodedHeight];
          if (frameNumber < frameCount - 1) {
            startDecodeThread(frameNumber + 1); // start decoding next frame
          }
        }
        if (TRACE) logFrameTiming(frameNumber, skipped, t0);
        return true;
      }

      //////////////////////////////////////
      // Rolling back the frame decoder ...
      //////////////////////////////////////
      if (cachedLastFrame) {
        cachedLastFrame = false;
        lastDecodedFrame = -1; // force decoder roll back
      }

      if (blockTypes.element[dbIndex] == DataBlock.I_FRAME) {
        // A requested I-frame decodes directly once the macroblock stream is primed for its block.
        primeMacroBlockStream(dbIndex);
        videoBuffer.position(blockPositions.element[dbIndex]);
        frameDecoder.getIFrame(frameNumber, pixels);
        lastDecodedFrame = frameNumber;
        if (frameCacheActive) {
          frameCache.put(frameNumber, pixels);
        }
        if (TRACE) logFrameTiming(frameNumber, skipped, t0);
        return true;
      }
      else {
        // look back towards the start of frames for an I-frame
        dbIndex--;
        boolean streamStartFound = false;
        boolean iFrameFound = false;
        while (true) {
          if (dbIndex < 0) {
            streamStartFound = true;
            break;
          }
          if (lastDecodedFrame != -1 && dbIndex == frameBlockIndex.element[lastDecodedFrame]) {
            // no earlier frames after frame decoder roll-back
            break;
          }
          if (blockTypes.element[dbIndex] == DataBlock.I_FRAME) {
            iFrameFound = true;
            break;
          }
          dbIndex--;
        }

        if (streamStartFound) { // seek to the beginning of the video stream and re-create the decoder:
          // Reaching the start recreates the decoder and sets lastDecodedFrame to -1, so the loop
          // below decodes from frame 0.
          lastDecodedFrame = -1;
          frameDecoder = new ImageSequenceDecoder(this, videoBuffer);
        }

        if (iFrameFound) {
          // roll back the frame decoder to this frame:
          if (TRACE) System.out.println("Roll back to frame " + dbIndex + " clock=" + (long) HighResTimer.getTimeMicros());
          primeMacroBlockStream(dbIndex);
          videoBuffer.position(blockPositions.element[dbIndex]);
          frameDecoder.getIFrame(dbIndex, pixels);
          // The decoder now stands at the frame number stored for that I-frame's block.
          lastDecodedFrame = blockFrameNumbers.element[dbIndex];
          if (frameCacheActive) {
            frameCache.put(lastDecodedFrame, pixels);
          }
          if (TRACE) System.out.println("Rolled back to frame " + dbIndex + " clock=" + (long) HighResTimer.getTimeMicros());
        }

        // Decodes forward to the target; for example, from an I-frame at frame 20 a request for 23
        // decodes 21 and 22 with the flag true and 23 with it false.
        while (lastDecodedFrame < frameNumber){
          frameDecoder.getNextFrame(pixels, lastDecodedFrame + 1 < frameNumber); // skipDataCompensation
          lastDecodedFrame++;
          if (frameCacheActive) {
            frameCache.put(lastDecodedFrame, pixels);
          }
        }

        if (frameCacheActive) {
          frameCache.put(frameNumber, pixels);
        }
        if (TRACE) logFrameTiming(frameNumber, skipped, t0);
        return true;
      }
    }
    else {
      // Out-of-range frame numbers return false and change no state.
      return false;
    }
  }

  /**
   * Prints one asterisk for each skipped frame beyond the first; the average leaves out the first
   * ten timed frames, so on the eleventh it equals that frame's time.
   */
  private void logFrameTiming(int frameNumber, int skipped, long t0) {
    long t1 = (long) HighResTimer.getTimeMicros() - t0;
    System.out.print(t0 + "(" + (t0 - lastFrameTime) + ")" + " getVideoFrame " + frameNumber + " time=" + t1 + " mcs ");
    for (int index = 0; index < skipped - 1; index++) {
      System.out.print("*");
    }
    System.out.println("\n");
    lastFrameTime = t0;
    timedFrameCount++;
    if (timedFrameCount > 10) {
      totalDecodeTime += t1;
      System.out.println("------------------------ Average Decoding Time = " + (totalDecodeTime / (timedFrameCount - 10)) + " mcs -------------------------------");
    }
  }

  /**
   * Holding this object's monitor while the thread starts means run's notify cannot happen until
   * wait has released it, so the signal is not lost; the method returns once decoding has begun,
   * and getVideoFrame joins the thread later.
   */
  private void startDecodeThread(int frameNumber) {
    threadFrameNumber = frameNumber;
    decodeThread = new Thread(this);
    synchronized (this) {
      decodeThread.start();
      waitForDecodeThread();
    }
  }

  private synchronized void waitForDecodeThread() {
      try {
        // Wait for signal ...
        wait();
      }
      catch (InterruptedException e) { }
  }

  private synchronized void signalDecodeThread() {
    notify(); // signal the foreground thread that decoding has started
  }

  /**
   * Runs on the decode thread: it wakes the waiting caller, then decodes the decoder's next frame
   * into threadPixels.
   */
  public void run() {
    try {
      signalDecodeThread();
      frameDecoder.getNextFrame(threadPixels);
    } catch (IOException e) {
      e.printStackTrace(System.err);
    }
  }

  // The macroblock stream decoder must be in a valid state that allows seeking to an I-frame position.
  // -------------------------------------------------------------------------------------------------
  // The frame map stores the first macroblock buffer block prior to the I-frame;
  // the decoder reads through all macroblock buffer blocks from there up to the I-frame.
  private void primeMacroBlockStream(int dbIndex) {
    // Clears the macroblock stream decoder. Unless the map holds -1 for this block, it decodes
    // again every macroblock stream block from the recorded first block up to the target. It then
    // positions the video buffer at the target and sets the macroblock index stored for it.
    MacroBlockStream mbStreamDecoder = frameDecoder.getMBStreamDecoder();
    mbStreamDecoder.clear();

    if (firstMacroBlockBlocks.element[dbIndex] == -1) return; // valid state already

    DataBlock dataBlock = new DataBlock();
    int firstBlockToSearch = firstMacroBlockBlocks.element[dbIndex];
    videoBuffer.position(blockPositions.element[firstBlockToSearch]);
    for (int index=firstBlockToSearch; index<dbIndex; index++) {
      if (blockTypes.element[index] == DataBlock.MB_STREAM) {
        videoBuffer.position(blockPositions.element[index]);
        // decode the data block again to ensure decoder state is valid
        try {
          // A block that fails to read is printed and skipped, and priming goes on with the next
          // one.
          dataBlock.read(videoBuffer, true);
          if (dataBlock.frameType == DataBlock.MB_STREAM) {
            mbStreamDecoder.decode(dataBlock.getData());
          }
        }
        catch (IOException e) {
          e.printStackTrace(System.err);
        }
      }
    }
    videoBuffer.position(blockPositions.element[dbIndex]);
    mbStreamDecoder.setMBIndex(macroBlockIndices.element[dbIndex]);
  }

  /**
   * Reports no audio in the deferred headless case and raises the flag to start audio later;
   * hasAudioActually ignores that case.
   */
  public boolean hasAudio() {
    if (audioBuffer!= null && MesonApplet.HEADLESS_MODE &&  // older Java version; defer audio decoding
        MesonApplet.HEADLESS_CLIENT_IS_JAVA_1) {
      MesonApplet.HEADLESS_MODE_START_AUDIO = true;
      return false;
    }

    return audioBuffer != null;
  }

  public void dropAudio() {
    audioBuffer = null;
  }

  public boolean hasAudioActually() {
    return audioBuffer != null;
  }

  public int mostRecentFrame() {
    return lastDecodedFrame;
  }

  /**
   * Walks every block header from the buffer's current position to its end, appending one entry
   * per block to the parallel lists, then rewinds. mbBufferSize counts the macroblock stream
   * blocks still needed, and mbIndex is the offset into the oldest of them. Each full
   * MACROBLOCK_STREAM_BLOCK_SIZE that P-frames use up retires one block; for example, with a size
   * of 100, an mbIndex of 90 plus 25 gives 15 and one fewer pending block.
   */
  public void buildFrameMap() throws IOException {

    long t0 = (long) HighResTimer.getTimeMicros();

    // Create/recreate the frame decoder:
    frameDecoder = new ImageSequenceDecoder(this, videoBuffer);

    frameCount       = frameDecoder.getFrameCount();

    MotionCompensator motionCompensator  = new MotionCompensator(null, decodedWidth, decodedHeight, null, frameDecoder.getSearchRadius(), frameDecoder.getMacroBlockSize());

    // read data blocks and discover the data block sizes & I-frame positions
    DataBlock dataBlock = new DataBlock();

    // number of macroblocks in current/pending macroblock stream block
    int mbIndex = 0;
    int mbBufferSize = 0;
    int index=-1;
    int dbIndex = 0;
    while (videoBuffer.remaining()>0) {
      int pos = videoBuffer.position();
      blockPositions.add(pos);

      dataBlock.readDataBlockHeader(videoBuffer, true);

      blockTypes.add(dataBlock.frameType);
      blockFrameNumbers.add(dataBlock.frameNo);

      if (dataBlock.frameType == DataBlock.MB_STREAM) {
        mbBufferSize++;
      }
      else { // not a macroblock buffer
        // Only non-macroblock blocks are frames, so frame n maps to the n-th such block.
        frameBlockIndex.add(dbIndex);  // the index of this datablock
        if (dataBlock.frameType == DataBlock.I_FRAME) {
          int nmb = mbBufferSize;
          index=dbIndex;
          keyBlockIndex.add(dbIndex);
          keyFrameNumbers.add(dataBlock.frameNo);

          // hack to find the location of the first macroblock buffer for this frame
          // ----------------------------------------------------------------------
          while (nmb>0) {
            index--;
            if (blockTypes.element[index] == DataBlock.MB_STREAM) nmb--;
          }
        }
        else if (dataBlock.frameType == DataBlock.P_FRAME ||
                 dataBlock.frameType  == DataBlock.P_FRAME2) {
          int mbCount = dataBlock.mbCount;
          // A count of 0 means the header did not set it, so it is computed from the block data;
          // -1 means the frame has no macroblocks.
          if (dataBlock.mbCount==0) { // not set
            if (dataBlock.frameType==DataBlock.P_FRAME) {
              mbCount = motionCompensator.getMacroBlockCount(dataBlock.intData);
            }
            else {
              mbCount = motionCompensator.getMacroBlockCount(dataBlock.encodedData);
            }
          }
          else if (dataBlock.mbCount ==-1) { // no macroblocks in current frame
            mbCount = 0;
          }

          mbIndex += mbCount;
          while (mbIndex>=frameDecoder.MACROBLOCK_STREAM_BLOCK_SIZE) { // previous macroblock stream blocks are not relevant
            mbIndex -= frameDecoder.MACROBLOCK_STREAM_BLOCK_SIZE;
            mbBufferSize--;
          }
        }
      }

      // -1 marks a block that needs no earlier macroblock stream blocks, which
      // primeMacroBlockStream treats as already valid.
      if (mbBufferSize>0) {
        firstMacroBlockBlocks.add(index);
      }
      else {
        firstMacroBlockBlocks.add(-1); // no macroblocks required for decoding
      }

      macroBlockIndices.add(mbIndex);
      dbIndex++;
    }

    // Rewinds so the decoder created afterwards reads from the start of the stream.
    videoBuffer.rewind();

    if (TRACE) {
      System.out.println("Frame Map Size = " + blockPositions.length);
      System.out.println("Building frame map time=" + (((long) HighResTimer.getTimeMicros() - t0)/1000) + " ms");
    }
  }

  // unused
  private void rescaleFrame(int[] original, int[] rescaled) {
    scaleImage.setRGB(0, 0, decodedWidth, decodedHeight, original, 0, decodedWidth);
    BufferedImage rescaledImage = ImageScaler.rescale(scaleImage, 1.0f, tiledWidth, tiledHeight);
    rescaledImage.getRGB (0, 0, tiledWidth, tiledHeight, rescaled, 0, tiledWidth);
  }

  public void bindBuffer() {
    bindBuffer(true);
  }

  // surface map:
  // binds the OpenGL texture to a buffer the decoder writes RGB pixels to
  // unbindBuffer to revert to standard texturing
  public void bindBuffer(boolean setTexEnv) {
    // Before initialize, a shared 16-byte buffer of black pixels stands in for the frame buffer.
    GL gl = BufferObjects.getGL();
    // if the video is not yet initialized, bind a small buffer of black pixels
    if (!initialized &&  blackBufferObjectID == 0) {
      blackBufferObjectID = BufferObjects.getBufferObject(16);
      byte[] black = new byte[16];
      BufferObjects.putDataByte(blackBufferObjectID, 0, black, 0, 16);
    }

    gl.glActiveTexture(GL.GL_TEXTURE0);
    gl.glEnable(GL.GL_TEXTURE_2D);

    if (initialized) { // bind the video frame pixel buffer
      // The buffer is unmapped from the device side before OpenGL binds it.
      BufferObjects.unmapDevicePointer(framePixelBufferObjectID);
      BufferObjects.bindBuffer(framePixelBufferObjectID);
    }
    else { // bind a buffer with black pixels
      BufferObjects.unmapDevicePointer(blackBufferObjectID);
      BufferObjects.bindBuffer(blackBufferObjectID);
    }

    // Passes offset 0L instead of an array, so the texel data is taken from the buffer just bound,
    // as BGRA bytes at the padded tile size.
    gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, GL.GL_RGBA, WIDTH_TILES*TILE_SIZE, HEIGHT_TILES*TILE_SIZE, 0, GL.GL_BGRA, GL.GL_UNSIGNED_BYTE, 0L);

    // Callers that set their own texture state pass false to keep it.
    if (setTexEnv) {
      gl.glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, GL.GL_CLAMP_TO_EDGE);
      gl.glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, GL.GL_CLAMP_TO_EDGE);
      gl.glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_LINEAR);
      gl.glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_LINEAR);
      gl.glTexEnvf(GL.GL_TEXTURE_ENV, GL.GL_TEXTURE_ENV_MODE, GL.GL_MODULATE);
    }
    // Blending is turned on and left on for the caller.
    gl.glEnable(GL.GL_BLEND);
  }

  public void unbindBuffer() {
    BufferObjects.bindBuffer(0);
  }

  /**
   * Binds the frame, draws one quad at depth -5 with the texture flipped vertically and inset by
   * half a pixel, then unbinds the buffer; texturing and blending stay enabled.
   */
  public void renderFrame(GL gl, int x, int y, int width, int height) {

    bindBuffer();

    float dx = 0.5f/width;
    float dy = 0.5f/height;

    // image buffer is texture mapped onto a rectangular surface
    gl.glBegin(GL.GL_QUADS);
    gl.glTexCoord2f(dx/width, (height-dy)/height);
    gl.glVertex4f(x + dx, y + dy, -5.0f, 1.0f);

    gl.glTexCoord2f(dx/width, dy/height);
    gl.glVertex4f(x + dx, y + height - dy, -5.0f, 1.0f);

    gl.glTexCoord2f((width-dx)/width, dy/height);
    gl.glVertex4f(x + width - dx, y + height - dy, -5.0f, 1.0f);

    gl.glTexCoord2f((width-dx)/width, (height-dy)/height);
    gl.glVertex4f(x + width - dx, y + dy, -5.0f, 1.0f);
    gl.glEnd();

    BufferObjects.bindBuffer(0);
  }


  /**
   * Releases the device pointer through a deferred free and disposes of the frame pixel buffer
   * object when they are non-zero.
   */
  protected void finalize() throws Throwable {
    try {
      // clean up any non-gc'able structures/buffers/arrays/etc.
      if (refImageDevicePtr != 0) {
        BufferObjects.cudaFreeDeferred(refImageDevicePtr); // defer the clean up
      }
      if (framePixelBufferObjectID != 0) {
        BufferObjects.disposeBufferObject(framePixelBufferObjectID);
      }
    } finally {
        super.finalize();
    }
  }


}
