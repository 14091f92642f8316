/*
 * Decodes a binary screen-cast stream into AWT images and paints them. Each decode call reads a
 * fixed 68-byte header into fields. Depending on the frame type, it then reads either a
 * changed-tile bitmap plus one JPEG holding those tiles, or up to four JPEG strips, which are
 * decoded on parallel threads when more than one processor is reported. Optional overlay, audio
 * and XML blocks follow. drawImage later paints what the last successful decode left, so decode
 * must finish and set ready before anything is drawn. The header-derived fields are the state
 * shared between the two.
 */
package com.brivorio.meson.gl.remote;

import java.awt.Canvas;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.lang.reflect.Method;

/**
 * Serves as the ImageObserver for every drawImage call it issues.
 */
public class MesonGLScreenCastDecoder implements ImageObserver {
  static public boolean PROGRESSIVE_ENCODING = true;
  static public boolean ABBREVIATED_STREAM = false;

  static public boolean LOG = false;

  /**
   * Bit masks tested against the 32-bit flags word read from each header; for example, flags 0x90
   * sets both PDF_FLAG and AUDIO_DATA_FLAG.
   */
  static public int WHITEBOARD_MODE_FLAG = 0x01;
  static public int MODE_CHANGED_FLAG = 0x02;
  static public int PLAY_AUDIO_FLAG = 0x04;
  static public int PDF_FLAG = 0x10;
  static public int HIGH_QUALITY_FLAG = 0x20;
  static public int ABBREVIATED_STREAM_FLAG = 0x40;
  static public int AUDIO_DATA_FLAG = 0x80;
  static public int XML_FLAG = 0x100;
  static public int ZOOMED_RECT_FLAG = 0x200;
  static public int SMART_ZOOM_FLAG = 0x400;
  static public int HIDDEN_TOOLBAR_FLAG = 0x800;
  static public int HIDDEN_TOOLBAR_CHANGED_FLAG = 0x1000;
  static public int SHOW_TOOLBAR_FLAG = 0x2000;
  static public int PDF_TOOLBAR_FLAG = 0x4000;
  static public int DEPTH_MAP_AVAILABLE_FLAG = 0x8000;
  static public int DEPTH_MAP_CHANGED_FLAG = 0x10000;
  static public int SMART_ZOOM_PDF_FLAG = 0x20000;
  static public int SMART_ZOOMOUT_ANIMATION_FLAG = 0x40000;
  static public int KEYBOARD_FLAG = 0x80000;

  static public int JPEG_QUALITY = 90;
  static public int HEADLESS_JPEG_QUALITY = 90;
  static public int PROGRESSIVE_LO_QUALITY = 60;
  public static int CURR_QUALITY;
  public static int LO_QUALITY;

  static public int HI_QUALITY = 98;
  static public int HEADLESS_HI_QUALITY = 95;

  static public int SUBSAMPLING = 1041;

  @SuppressWarnings("unused")
  private boolean flagCache = false;

  public boolean hasPlayAudioFlag() {
    return (flags & PLAY_AUDIO_FLAG) != 0;
  }

  public void setLog(boolean aLOG) {
    LOG = aLOG;
  }

  static public int THREAD_COUNT_X = 2;
  static public int THREAD_COUNT_Y = 2;

  static public int RAW_JPEG_ENCODING = 0;
  static public int JPEG_ENCODING = 1;

  static public int I_FRAME = 0;
  static public int P_FRAME = 1;
  static public int LP_FRAME = 2;
  static public int Z_FRAME = 3;

  private static int tileShift = 4;
  /**
   * Overwritten by every header, so all decoder instances share the tile size of the most recently
   * read frame; 1 << 4 = 16 applies only before the first header.
   */
  static public int TILE_SIZE = 1 << tileShift;

  @SuppressWarnings("unused")
  private int encoding;
  private byte[] buffer;
  private int rectX, rectY, reservedG, reservedH;
  private int width, height;
  private int rectWidth, rectHeight;
  private int frameType;
  private int pad;
  private int sourceW, sourceH;

  private Image frameImage;
  private Image overlayImage;
  /**
   * One slot per strip; its length (2 * 2 = 4) is the largest tile count decode accepts.
   */
  private Image[] stripImages = new Image[THREAD_COUNT_X * THREAD_COUNT_Y];
  private int frameNo;
  private int tilesX, tilesY;
  private int tileCount, idleCount;
  /**
   * -1 is the no-press value that getMouseButtonPressed checks.
   */
  private float mouseRelativeX = -1, mouseRelativeY = -1;
  private int flags;
  private int encodingTime;
  private int decodingTime;
  private boolean pingResponse;
  private boolean ready;
  private long timeStamp;
  private int graphicMemoryUsed;
  @SuppressWarnings("unused")
  private final int version = 1;
  private int overlayRow = -1;

  private int tileGrid[][] = new int[2][2];
  /**
   * Evaluated once at class load; a value of 1 selects single-threaded strip decoding.
   */
  private static int processorCount = countProcessors();
  /**
   * Changed-tile bitmap of the current P frame, one bit per tile in row-major order, least
   * significant bit first within each byte.
   */
  private byte[] changedTiles;

  private int tileCols;
  private int tileRows;
  private int pFrameFlag;

  /**
   * Same bitmap format as changedTiles, covering the single overlay tile row.
   */
  private byte[] overlayTiles;

  private int overlaySize;

  private byte[] audioData;
  private int connectionCount;
  private byte[] overlayBuffer;

  /**
   * Returning false tells AWT that no further updates are wanted; decodeJpeg waits on a
   * MediaTracker until each image has loaded.
   */
  public boolean imageUpdate(Image img, int infoflags, int x, int y,
      int width, int height) {
    return false;
  }

  public int getFrameNo() {
    return frameNo;
  }

  public int getGraphicMemoryUsed() {
    return graphicMemoryUsed;
  }

  public boolean isPingResponse() {
    return pingResponse;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  public boolean getMouseButtonPressed() {
    return mouseRelativeX != -1;
  }

  public float getMouseRelativeX() {
    return mouseRelativeX;
  }

  public float getMouseRelativeY() {
    return mouseRelativeY;
  }

  public int getEncodingTime() {
    return encodingTime;
  }

  public int getDecodingTime() {
    return decodingTime;
  }

  /**
   * Any frameType value other than I, Z or LP is reported as P.
   */
  public String getFrameType() {
    if (frameType == I_FRAME)
      return "I";
    if (frameType == Z_FRAME)
      return "Z";
    if (frameType == LP_FRAME)
      return "LP";
    return "P";
  }

  public int getSourceW() {
    return sourceW;
  }

  public int getSourceH() {
    return sourceH;
  }

  public long getTimeStamp() {
    return timeStamp;
  }

  public int getConnectionCount() {
    return connectionCount;
  }

  public boolean isWhiteboardMode() {
    return (flags & WHITEBOARD_MODE_FLAG) != 0;
  }

  public boolean isServerInPrimaryMode() {
    return (flags & MODE_CHANGED_FLAG) != 0;
  }

  public boolean isPDF() {
    return (flags & PDF_FLAG) != 0;
  }

  private boolean isHighQuality() {
    return (flags & HIGH_QUALITY_FLAG) != 0;
  }

  private boolean isAbbreviatedStream() {
    return (flags & ABBREVIATED_STREAM_FLAG) != 0;
  }

  public boolean hasAudioData() {
    return (flags & AUDIO_DATA_FLAG) != 0;
  }

  public boolean hasAttachedXML() {
    return (flags & XML_FLAG) != 0;
  }

  public byte[] getAudioData() {
    return audioData;
  }

  /**
   * idleCount grows by one per Z frame and resets when a picture frame is decoded, so this turns
   * true after 201 consecutive Z frames.
   */
  public boolean isIdling() {
    return idleCount > 200;
  }

  /**
   * Convenience entry for a whole frame; the byte count returned by the stream variant is dropped.
   */
  public void decode(byte[] block) throws IOException {
    decode(block, false);
  }

  public void decode(byte[] block, boolean readHeaderOnly) throws IOException {
    DataInputStream data = new DataInputStream(new ByteArrayInputStream(block));
    decode(data, readHeaderOnly);
  }

  /**
   * Static, so the abbreviated-stream notice prints once per change, counted across all decoder
   * instances.
   */
  private static boolean lastAbbreviated = false;

  public int decode(DataInputStream data, boolean readHeaderOnly)
      throws IOException {
    // decodingTime is measured from here, including failed attempts; drawImage later adds its
    // drawing time.
    long t1 = nowMillis();

    // Cleared first so drawImage paints nothing while this frame is half-read or after it fails.
    ready = false;
    int bytesRead = 0;
    audioData = null;
    try {
      readHeader(data);
      // readHeader consumes 18 shorts, 4 ints, 2 floats and 1 long: 36 + 16 + 8 + 8 = 68 bytes.
      // Later counts add block payload lengths only, not their 4-byte length prefixes.
      bytesRead += 68;
      if (lastAbbreviated != isAbbreviatedStream()) {
        lastAbbreviated = isAbbreviatedStream();
        System.out.println("JPEG Stream is " + (lastAbbreviated ? "" : "not ") + "abbreviated");
      }

      if (pingResponse) {
        bytesRead += MesonGLSocketClient.PING_LENGTH;
        ready = true;
        return bytesRead;
      }

      // A header-only call leaves ready false, so drawImage paints nothing for that frame.
      if (readHeaderOnly)
        return bytesRead;

      if (encoding != JPEG_ENCODING) {
        System.err.println("MesonGLScreenCastDecoder: unsupported encoding: "
            + encoding);
        return 0;
      }

      // Z frames keep the previous images; only the trailing blocks are consumed, and the idle
      // counter advances.
      if (frameType == Z_FRAME) {
        ready = true;
        if (overlaySize > 0)
          bytesRead += decodeOverlay(data);
        if (hasAudioData()) {
          audioData = readBlock(data);
          bytesRead += audioData.length;
        }
        if (hasAttachedXML()) {
          byte b[] = readBlock(data);
          bytesRead += b.length;
        }
        decodingTime = (int) (nowMillis() - t1);
        idleCount++;
        return bytesRead;
      }

      if (frameType == P_FRAME) {
        // Releases the resources of the previous image before it is replaced.
        if (frameImage != null) {
          frameImage.flush();
        }
        // Order matters: the tile bitmap block comes before the JPEG that holds those tiles.
        changedTiles = readBlock(data);
        bytesRead += changedTiles.length;
        byte[] bytes = readBlock(data);
        bytesRead += bytes.length;
        frameImage = decodeJpeg(bytes, isHighQuality(), true);
        idleCount = 0;
      } else if (frameType == I_FRAME || frameType == LP_FRAME) {
        if (frameImage != null) {
          frameImage.flush();
        }
        // Example: tilesX 2 and tilesY 2 give 4, the maximum; 3 by 2 gives 6 and throws, and the
        // catch below turns that into a return of 0.
        tileCount = tilesX * tilesY;
        if (tileCount < 0 || tileCount > stripImages.length)
          throw new IOException(
              "MesonGLScreenCastDecoder: invalid tile count " + tileCount);
        // Each strip's block is read on this thread in stream order, then decoded on its own
        // thread; every thread is joined before ready is set.
        if (processorCount > 1) { // multi-threaded decoding
          DecodingThread[] decodingThread = new DecodingThread[tileCount];
          for (int n = 0; n < tileCount; n++) {
            byte[] bytes = readBlock(data);
            bytesRead += bytes.length;
            if (stripImages[n] != null)
              stripImages[n].flush();
            decodingThread[n] = new DecodingThread(stripImages, n, bytes);
            decodingThread[n].start();
          }
          try {
            for (int n = 0; n < tileCount; n++) {
              decodingThread[n].join();
            }
          } catch (InterruptedException e) {
          }

        } else { // single-threaded decoding
          for (int n = 0; n < tileCount; n++) {
            byte[] bytes = readBlock(data);
            bytesRead += bytes.length;
            if (stripImages[n] != null)
              stripImages[n].flush();
            stripImages[n] = decodeJpeg(bytes, isHighQuality(), false);
          }
        }
      }
      // Trailing blocks follow in a fixed order: overlay, audio, then XML. The XML payload is read
      // only to advance the stream.
      if (overlaySize > 0)
        bytesRead += decodeOverlay(data);
      if (hasAudioData()) {
        audioData = readBlock(data);
        bytesRead += audioData.length;
      }
      if (hasAttachedXML()) {
        byte b[] = readBlock(data);
        bytesRead += b.length;
      }
      ready = true;
      idleCount = 0;
    } catch (Exception e) {
      if (LOG) {
        if (!(e instanceof InterruptedException)) {
          e.printStackTrace(System.err);
        }
      }
      decodingTime = (int) (nowMillis() - t1);
      return 0;
    }
    decodingTime = (int) (nowMillis() - t1);
    return bytesRead;
  }

  /**
   * Decodes one strip into the shared array slot given by its index; each thread is handed a
   * distinct index.
   */
  class DecodingThread extends Thread {

    private int stripIndex;
    private byte[] stripData;
    private Image[] strips;

    private MediaTracker tracker = new MediaTracker(new Canvas());

    DecodingThread(Image[] decodedStrip, int i, byte[] bytes) {
      strips = decodedStrip;
      stripIndex = i;
      stripData = bytes;
    }

    public void run() {
      try {
        strips[stripIndex] = decodeJpeg(stripData, isHighQuality(), false);
      } catch (Exception e) {
        if (LOG)
          e.printStackTrace();
      }
    }

  }

  /**
   * Reads the overlay tile bitmap and then its JPEG, and returns their payload byte count for
   * decode's total.
   */
  private int decodeOverlay(DataInputStream data) throws IOException {
    int n = 0;
    if (overlayImage != null) {
      overlayImage.flush();
    }
    overlayTiles = readBlock(data);
    n += overlayTiles.length;
    byte bytes[] = readBlock(data);
    n += bytes.length;
    overlayImage = decodeJpeg(bytes, true, true);
    return n;
  }

  /**
   * Big-endian layout: magic 2733, frame type, encoding, tile size and source size, then four
   * shorts whose meaning depends on the frame type, then the remaining fields in a fixed order.
   */
  private void readHeader(DataInputStream data) throws IOException {
    short magic = data.readShort();
    if (magic != 2733)
      throw new IOException(
          "MesonGLScreenCastDecoder: invalid data stream 0x"
              + Integer.toHexString(magic & 0xffff));
    pingResponse = false;
    frameType = data.readShort();
    encoding = data.readShort();
    TILE_SIZE = data.readShort();
    sourceW = data.readShort();
    sourceH = data.readShort();
    // P frames reuse the rectangle slots for one skipped short, a flag, and the tile grid's
    // columns and rows; other frames read the strip rectangle.
    if (frameType == P_FRAME) {
      data.readShort();
      pFrameFlag = data.readShort();
      tileCols = data.readShort();
      tileRows = data.readShort();
    } else {
      rectX = data.readShort();
      rectY = data.readShort();
      rectWidth = data.readShort();
      rectHeight = data.readShort();
    }
    width = data.readShort();
    height = data.readShort();
    frameNo = data.readInt();
    tilesX = data.readShort();
    tilesY = data.readShort();
    mouseRelativeX = data.readFloat();
    mouseRelativeY = data.readFloat();
    flags = data.readInt();
    encodingTime = data.readInt();
    timeStamp = data.readLong();
    graphicMemoryUsed = data.readInt();
    overlaySize = data.readShort();
    overlayRow = data.readShort();
    connectionCount = data.readShort();
    // The trailing short is read and discarded, which brings the header to 68 bytes.
    data.readShort();
  }

  /**
   * Reads a 4-byte big-endian length, then exactly that many bytes.
   */
  private byte[] readBlock(DataInputStream data) throws IOException {
    int len = data.readInt();
    if (len < 0)
      throw new IOException(
          "MesonGLScreenCastDecoder: invalid block length " + len);
    // Reads in pieces of at most 64 KiB; for example, len 150000 needs reads of at least 65536,
    // 65536 and 18928 bytes. A length of 0 yields an empty array.
    int chunkSize = Math.min(len, 65536);
    ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
    byte[] chunk = new byte[chunkSize];
    int remaining = len;
    while (remaining > 0) {
      int n = data.read(chunk, 0, Math.min(remaining, chunk.length));
      // The stream ended before the declared length was reached.
      if (n < 0)
        throw new EOFException();
      out.write(chunk, 0, n);
      remaining -= n;
    }
    return out.toByteArray();
  }

  /**
   * Paints the last decoded frame at the given offset; scale divides positions and sizes, so scale
   * 2 draws at half size.
   */
  public void drawImage(Graphics g, int offsetX, int offsetY, float scale) {
    if (!ready)
      return;

    long drawingStartTime = nowMillis();
    // P frames draw only the changed tiles, over tile rows 0 to tileRows - 1, on top of what the
    // Graphics already shows.
    if (frameType == P_FRAME) {

      drawTiles(g, frameImage, 0, tileRows, changedTiles, offsetX, offsetY);

    } else {
      if (rectWidth == 0 || rectHeight == 0)
        return;
      // With one strip at scale 1, the image is placed at the offset alone, without rectX and
      // rectY.
      if (tileCount == 1) {
        if (scale == 1.0f)
          g.drawImage(stripImages[0], offsetX, offsetY, this);
        else
          g.drawImage(stripImages[0], offsetX + (int) (rectX / scale), offsetY
              + (int) (rectY / scale), (int) (rectWidth / scale),
              (int) (rectHeight / scale), this);

      } else if (frameType == I_FRAME || frameType == LP_FRAME) {
        // Strips are placed row-major, matching decode order. Example: a 1000 by 600 rect with 2
        // by 2 strips gives ws 500 and hs 300, with strip 1 at (rectX+500, rectY) and strip 2 at
        // (rectX, rectY+300).
        int ws = rectWidth / tilesX;
        int hs = rectHeight / tilesY;
        int j = 0;
        for (int y = rectY; y < rectY + hs * tilesY; y += hs) {
          for (int x = rectX; x < rectX + ws * tilesX; x += ws) {
            if (scale == 1.0f)
              g.drawImage(stripImages[j++], offsetX + x, offsetY + y, this);
            else
              g.drawImage(stripImages[j++], offsetX + (int) (x / scale),
                  offsetY + (int) (y / scale), (int) (ws / scale),
                  (int) (hs / scale), this);

          }
        }
      }
    }

    // The overlay covers one tile row starting at overlayRow and is drawn after the frame, so it
    // lies on top.
    if (overlaySize > 0)
      drawTiles(g, overlayImage, overlayRow, 1, overlayTiles, offsetX, offsetY);
    // Adds the drawing time to the decode time of the same frame.
    decodingTime += nowMillis() - drawingStartTime;
  }

  /**
   * Walks tile rows y0 to y0 + imth - 1 across tileCols columns, where bit npt of the bitmap marks
   * tile npt. The nt-th marked tile is copied from the band starting at y = nt * TILE_SIZE in
   * decodedImage, which stacks the marked tiles vertically.
   */
  private void drawTiles(Graphics g, Image decodedImage, int y0, int imth,
      byte[] tiles, int offsetX, int offsetY) {
    int nt = 0;
    int npt = 0;
    for (int ty = y0; ty < y0 + imth; ty++)
      for (int tx = 0; tx < tileCols; tx++) {
        int i = (npt >> 3);
        // At the end of the bitmap the inner loop stops; each later row stops at once too, so no
        // further tiles are drawn.
        if (i >= tiles.length)
          break;
        int k = npt & 7;
        if (((tiles[i] >> k) & 1) == 1) {
          int y = ty * TILE_SIZE;
          int x = tx * TILE_SIZE;
          int tw = TILE_SIZE, th = TILE_SIZE;
          int x1 = x + TILE_SIZE;
          // Clips edge tiles: with TILE_SIZE 16 and width 100, column 6 starts at 96, so x1
          // becomes 100, tw becomes 4, and only 4 source columns are copied.
          if (x1 >= width) {
            x1 = width;
            tw = width - x;
          }
          int y1 = y + TILE_SIZE;
          if (y1 >= height) {
            y1 = height;
            th = height - y;
          }
          g.drawImage(decodedImage, x + offsetX, y + offsetY, x1 + offsetX, y1
              + offsetY, 0, nt * TILE_SIZE, tw, (nt) * TILE_SIZE + th, this);
          nt++;
        }
        npt++;
      }
  }

  private Image decodeJpeg(byte[] bytes, boolean hiQuality, boolean Pframe)
      throws IOException {
    Image im = null;
    
    // An abbreviated stream yields null after the message is printed.
    if (isAbbreviatedStream()) {
      System.err.println("Abbreviated JPEG stream is not supported");
    } else {
      try {
        // Load image
        MediaTracker tracker = new MediaTracker(new Canvas());
        im = Toolkit.getDefaultToolkit().createImage(bytes);
        tracker.addImage(im, 0);
        tracker.waitForAll();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return im;
  }

  /**
   * Calls System.nanoTime through reflection and converts to milliseconds; if the lookup fails, it
   * falls back to wall-clock milliseconds. Callers use only differences of these values.
   */
  private static long nowMillis() {
    try {
      Class<?> systemClass = System.class;
      Method nanoMethod = systemClass.getMethod("nanoTime");
      return ((Long) nanoMethod.invoke(null, null)) / 1000000L;
    } catch (Exception e2) {
      return System.currentTimeMillis();
    }
  }

  private static long nowMicros() {
    try {
      Class<?> systemClass = System.class;
      Method nanoMethod = systemClass.getMethod("nanoTime");
      return ((Long) nanoMethod.invoke(null, null)) / 1000L;
    } catch (Exception e2) {
      return System.currentTimeMillis();
    }
  }

  /**
   * Looks up availableProcessors through reflection; any failure returns 1, which forces
   * single-threaded decoding.
   */
  private static int countProcessors() {

    try {
      Class<?> runtimeClass = Runtime.class;
      Method getRuntime = runtimeClass.getMethod("getRuntime");
      Object runtime = getRuntime.invoke(null, null);

      Method avProc = runtimeClass.getMethod("availableProcessors");
      return ((Integer) avProc.invoke(runtime, null)).intValue();
    } catch (Exception e) {
    }

    return 1;
  }

}
