/*
 * Adds raster work to a Blackboard: init registers named functions, loads raster.txt, copies
 * applet sizes to display instances and starts two threads that share one run method. The loader
 * thread moves each Data instance through the states _NEW, _OPEN and then _CLOSED or _FAILED,
 * opening URL connections under a permit count and reading one entry at a time into a
 * MesonInputStream kept on the blackboard. The decoder thread, while the applet is idle, asks each
 * stream to decode queued work. Both threads hand off through the blackboard monitor, where
 * closeAllDataStreams raises pause flags, waits for both threads to report paused, resets open
 * streams and clears the flags. builtIn dispatches the function names, and static helpers cover
 * embedded fonts, rounding, a small random generator and a reversible byte permutation.
 */
package com.brivorio.meson.raster;

import com.brivorio.meson.Blackboard;
import com.brivorio.meson.FastHashtable;
import com.brivorio.meson.FastVector;
import com.brivorio.meson.Gluon;
import com.brivorio.meson.MesonApplet;
import com.brivorio.meson.MesonException;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.security.AccessControlException;
import java.text.NumberFormat;
import java.util.zip.CRC32;

/**
 * <p>The <code>RasterGluon</code> class adds raster
 * image rendering, animation, data loading and
 * embedded font support to the "core Meson"
 * installation.
 */

public final class RasterGluon implements Runnable, Gluon {

  /**
   * Set by init; its monitor is the lock and wait/notify channel for the pause handshake between
   * closeAllDataStreams and the two worker threads.
   */
  private Blackboard blackboard;

  /**
   * run compares these against the current thread to pick a loop, so replacing or nulling a field
   * makes that thread leave its loop at its next check.
   */
  private Thread dataLoaderThread;
  private Thread waveletThread;

  /**
   * One shared formatter that formatFloat reconfigures on every call; settings a call leaves
   * untouched keep the value from the previous call.
   */
  private NumberFormat numberFormat = NumberFormat.getInstance();

  private Image offscreenImage;
  private Graphics offscreenGraphics;

  /**
   * Raised by closeAllDataStreams and read by the workers; the paused flags below are each
   * worker's acknowledgement that it has parked.
   */
  private boolean loaderPauseRequested;
  private boolean decoderPauseRequested;

  private boolean loaderPaused;
  private boolean decoderPaused;

  /**
   * How many streams may be between opening and closing at once: 2 when java.version starts with
   * "1.1", otherwise 16.
   */
  private int connectionPermits = System.getProperty("java.version").startsWith("1.1") ? 2 : 16;
  private long startTime = System.currentTimeMillis();
  private long lastTime = 0;

  /**
   * Static and shared by every instance: off on 1.1 and 1.2 runtimes, and switched off for good
   * after any failure in embedFont or getEmbeddedFont.
   */
  private static boolean fontEmbeddingEnabled = !System.getProperty("java.version").startsWith("1.1") &&
                                                !System.getProperty("java.version").startsWith("1.2");
  /**
   * Keys are a font name followed by a style digit 0 to 3, as written by embedFont and read by
   * getEmbeddedFont.
   */
  private static FastHashtable embeddedFonts = new FastHashtable(251);

  /**
   * Locks the gluon rather than the blackboard and never waits: at zero it returns false, the
   * stream stays _NEW, and the loader tries again on a later pass.
   */
  private synchronized boolean tryAcquirePermit() {

    if(connectionPermits == 0) {
      return false;
    }

    connectionPermits--;
    return true;
  }

  /**
   * Called when a stream closes or fails, returning the permit taken when it was opened.
   */
  private synchronized void releasePermit() {
    connectionPermits++;
  }

  /**
   * <p>Pauses the data loader and wavelet decoder threads and
   * closes all open data streams.
   */

  public void closeAllDataStreams() {

    // Waits in one-second slices so that a dead blackboard ends the wait even if a worker never
    // acknowledges the pause.
    try {
      synchronized(blackboard) {
        // Called on the loader thread itself, for example from advanceStream code, only the
        // decoder is paused, because the loader cannot wait for its own acknowledgement.
        if(dataLoaderThread == Thread.currentThread()) {
          decoderPauseRequested = true;
          blackboard.notifyAll();
          while(blackboard.isDead() == false && decoderPaused == false) {
            blackboard.wait(1000);
          }
        }
        else {
          decoderPauseRequested = true;
          loaderPauseRequested = true;
          blackboard.notifyAll();
          while(blackboard.isDead() == false && (loaderPaused == false || decoderPaused == false)) {
            blackboard.wait(1000);
          }
        }
      }

      // The resets run on the calling thread, outside the monitor, while both workers are parked,
      // so no worker touches a stream during the reset.
      FastVector data = blackboard.getInstances("Data");
      if(data == null) {
        return;
      }

      for(int i = 0; i < data.size(); i++) {
        String d = (String)data.get(i);
        String state = (String)blackboard.getGlobal(d + ".state", String.class);

        // With reset set to "true", advanceStream reads nothing, closes the stream, marks it
        // _CLOSED and returns its permit. The loader's next pass then sees _CLOSED with reset
        // "true", sets the state back to _NEW and clears the file list, and the pass after that
        // reopens the URL.
        if(state == "_OPEN") {
          blackboard.setGlobal(d + ".reset", "true");
          advanceStream(d);
        }
      }

      // The pause flags are cleared only after every open stream has been reset; the paused
      // threads are woken to go on.
      synchronized(blackboard) {
        decoderPauseRequested = false;
        loaderPauseRequested = false;
        blackboard.notifyAll();
      }
    }
    catch(InterruptedException ex) {
    }
  }

  /**
   * <p>The run method, common to both the data loader
   * thread and the wavelet decoder thread.
   */

  public void run() {

    // Both worker threads enter here. The loader runs the first loop; when its field no longer
    // names it, it falls into the second loop, whose own identity check also fails, and the thread
    // ends.
    try {
      while(dataLoaderThread == Thread.currentThread() && blackboard.isDead() == false) {

        // Parks the loader: it sets loaderPaused and notifies so the waiting closeAllDataStreams
        // sees it, then waits with no timeout until the request is cleared, the thread is replaced
        // or the blackboard dies.
        if(loaderPauseRequested) {
          synchronized(blackboard) {
            loaderPaused = true;
            blackboard.notifyAll();
            while(loaderPauseRequested && dataLoaderThread == Thread.currentThread() && blackboard.isDead() == false) {
              blackboard.wait();
            }
          }
          loaderPaused = false;
        }

        // Stays true only if no stream advanced this pass, so a busy loader loops at once and an
        // idle one waits up to 250 ms or until notified.
        boolean doSleep = true;

        FastVector data = blackboard.getInstances("Data");
        if(data != null) {
          for(int i = 0; i < data.size(); i++) {
            String d = (String)data.get(i);
            String stall = (String)blackboard.getGlobal(d + ".stall", String.class);
            // Instances whose stall global is "true" are skipped and keep their state until it
            // changes.
            if(stall != "true") {
              if(advanceStream(d)) {
                doSleep = false;
              }
            }
          }
        }

        if(doSleep) {
          synchronized(blackboard) {
            blackboard.wait(250);
          }
        }
      }

      while(waveletThread == Thread.currentThread() && blackboard.isDead() == false) {
        // While the applet is busy the decoder polls every 50 ms and does no work, but a pending
        // pause request breaks through, so closeAllDataStreams is still answered.
        if(MesonApplet.appletIsIdle() == false && decoderPauseRequested == false) {
          Thread.sleep(50);
          continue;
        }

        if(decoderPauseRequested) {
          synchronized(blackboard) {
            decoderPaused = true;
            blackboard.notifyAll();
            while(decoderPauseRequested && waveletThread == Thread.currentThread() && blackboard.isDead() == false) {
              blackboard.wait();
            }
          }
          decoderPaused = false;
        }

        boolean foundOne = false;

        FastVector data = blackboard.getInstances("Data");
        if(data != null) {
          for(int i = 0; i < data.size(); i++) {
            String d = (String)data.get(i);
            String stall = (String)blackboard.getGlobal(d + ".stall", String.class);
            if(stall != "true") {
              d = d + ".stream";
              MesonInputStream stream = (MesonInputStream)blackboard.getGlobal(d, MesonInputStream.class);
              // When any stream had decode work, the loop runs again without waiting; otherwise it
              // waits up to a second or until notified.
              if(stream != null && stream.decodeQueued()) {
                foundOne = true;
              }
            }
          }
        }

        if(foundOne == false) {
          synchronized(blackboard) {
            blackboard.wait(1000);
          }
        }
      }
    }
    catch(InterruptedException iex) {
    }
  }

  /**
   *  <p>Advance the state machine in the processing of data files.
   *  For an object defined using the <code>~Data</code> instance type,
   *  the <i>d</i> parameter will contain the instance name.
   */

  private boolean advanceStream(String d) {

    // Returns true only when the stream was _OPEN during this call, whether an entry was read or
    // the stream was closed. It returns false for every other state, for a _NEW stream that could
    // not open, and after a failure.
    try {
      String state = (String)blackboard.getGlobal(d + ".state", String.class);

      if(state == "_NEW") {

        // Cleared before opening so that the _OPEN block, reached in this same call, reads entries
        // instead of closing at once.
        blackboard.setGlobal(d + ".reset", "false");

        String url = (String)blackboard.getGlobal(d + ".url", String.class);
        // An empty url leaves the instance _NEW without taking a permit, so it is checked again on
        // every loader pass.
        if(url == "") {
          return false;
        }

        if(tryAcquirePermit() == false) {
          return false;
        }

        // Up to ten attempts, and attempts after the first turn caches off. A NullPointerException
        // is rethrown only on the tenth attempt, an AccessControlException only on the second, and
        // any other exception leaves the loop at once for the outer handler.
        for(int retry = 0; retry < 10; retry++) {
          try {
            // The url is resolved against the Meson.documentBase global, so relative paths are
            // taken from the document's location.
            URL u = new URL(new URL((String)blackboard.getGlobal("Meson.documentBase", String.class)), url);
            URLConnection uconn = u.openConnection();

            if(retry > 0) {
              uconn.setUseCaches(false);
            }

            InputStream istr = uconn.getInputStream();

            // URLConnection reports -1 when the length is unknown; the value is replaced by the
            // real byte count when the stream closes.
            blackboard.setGlobal(d + ".contentLength", new Double(uconn.getContentLength()));

            // The Content-Encoding header is tried first, then the charset parameter of the
            // content type. For "text/plain; charset=UTF-8; q=1" the text after "charset=" is
            // "UTF-8; q=1", which is cut at the semicolon to "UTF-8". With no charset parameter
            // the result is null.
            String encoding = uconn.getContentEncoding();
            if(encoding == null) {
              encoding = uconn.getContentType();
              if(encoding != null) {
                int eq = encoding.lastIndexOf("charset=");
                if(eq != -1) {
                  encoding = encoding.substring(eq + 8);
                  eq = encoding.indexOf(';');
                  if(eq > 0) {
                    encoding = encoding.substring(0, eq);
                  }
                }
                else {
                  encoding = null;
                }
              }
            }
            if(encoding != null) {
              encoding = encoding.trim();
            }

            // The buffer is 1 MiB for file: URLs and 16 KiB for any other protocol.
            istr = new BufferedInputStream(istr,
                                           1024 * ("file".equals(u.getProtocol()) ? 1024 : 16));

            blackboard.setGlobal(d + ".stream", new MesonInputStream(blackboard, d, istr,
                                                                     u.toString(),
                                                                     blackboard.getGlobal(d + ".parse", String.class) == "true",
                                                                     encoding, null));

            // Updating the local state as well lets the _OPEN block below read the first entry in
            // the same call.
            state = "_OPEN";
            blackboard.setGlobal(d + ".state", "_OPEN");

            break;
          }
          catch(NullPointerException npex) {
            if(retry == 9) {
              throw npex;
            }
          }
          catch(AccessControlException acex) {
            if(retry == 1) {
              throw acex;
            }
          }
        }
      }

      // Each call reads a single entry, so the loader loop moves all open instances forward in
      // turn, one entry each per pass.
      if(state == "_OPEN") {

        MesonInputStream stream = (MesonInputStream)blackboard.getGlobal(d + ".stream", MesonInputStream.class);

        boolean more = false;

        // When reset is "true", nothing is read, more stays false and the stream is closed;
        // closeAllDataStreams relies on this.
        if(blackboard.getGlobal(d + ".reset", String.class) == "false") {
          more = stream.readNextEntry();
          blackboard.setGlobal(d + ".bytesRead", new Double(stream.getBytesRead()));
        }

        if(more == false) {
          stream.close();
          blackboard.setGlobal(d + ".state", "_CLOSED");
          // The header length is replaced by the bytes actually read, so length and bytesRead
          // match once the stream is _CLOSED.
          blackboard.setGlobal(d + ".contentLength", new Double(stream.getBytesRead()));
          releasePermit();
        }

        return true;
      }

      // Reached for _CLOSED or _FAILED instances, or for _NEW ones that returned early. A reset
      // blanks each loaded file's global, empties the list and reinitialises the stream so it can
      // be opened again.
      if(blackboard.getGlobal(d + ".reset", String.class) == "true") {
        blackboard.setGlobal(d + ".state", "_NEW");

        FastVector fileList = (FastVector)blackboard.getGlobal(d + ".fileList", FastVector.class);
        for(int i = 0; i < fileList.size(); i++) {
          String file = (String)fileList.get(i);
          blackboard.setGlobal(d + "." + file, "");
        }

        blackboard.setGlobal(d + ".fileList", new FastVector(8, 8));

        MesonInputStream stream = (MesonInputStream)blackboard.getGlobal(d + ".stream", MesonInputStream.class);
        if(stream != null) {
          stream.reinit();
        }
      }
    }
    catch(Exception ex) {
      // Any failure in any state marks the instance _FAILED, stores the exception itself as
      // errorMessage, closes the stream and returns a permit.
      ex.printStackTrace();
      System.err.println("Problem loading data for " + d + ": " + ex);
      blackboard.setGlobal(d + ".state", "_FAILED");
      blackboard.setGlobal(d + ".errorMessage", ex);
      // A close that fails, including when no stream exists yet, is ignored so that the state and
      // permit updates above are kept.
      try {
        ((MesonInputStream)blackboard.getGlobal(d + ".stream", MesonInputStream.class)).close();
      }
      catch(Exception exx) {
      }
      releasePermit();
    }

    return false;
  }

/**
 * <p>Performs per-Blackboard initialization: registers the raster
 * function handlers, loads <code>raster.txt</code>, copies the applet
 * sizes to the matching display instances and starts the worker threads.
 */

  public void init(Blackboard bb)
              throws MesonException {
    blackboard = bb;
    // builtIn later compares the operation name against these literals with ==.
    bb.registerFunctionHandlers(new String[] { "Raster.alpha",
                                               "Raster.formatFloat",
                                               "Raster.newImage",
                                               "Raster.paintImage",
                                               "Raster.tick",
                                               "Raster.updateMouse",
                                               "Raster.checksum",
                                               "Raster.embedFont",
                                               "Raster.unload",
                                               "Raster.reload",
                                              },
                                this);

    try {
      // raster.txt is read as a resource next to this class; an IOException becomes a
      // MesonException, and the threads are then not started.
      bb.load("Raster Gluon", RasterGluon.class.getResourceAsStream("raster.txt"));
    }
    catch(IOException ex) {
      throw new MesonException("Unable to load raster.txt");
    }

    FastVector v = bb.getInstances("Applet");
    for(int i = 0; i < v.size(); i++) {
      String s = (String)v.get(i);
      Double width = (Double)bb.getGlobal(s + ".width", Double.class);
      Double height = (Double)bb.getGlobal(s + ".height", Double.class);
      // Drops the first six characters of the applet instance name, so an instance named
      // AppletMain gives DisplayMain.
      String inst = "Display" + s.substring(6);

      bb.setGlobal(inst + ".width", width);
      bb.setGlobal(inst + ".height", height);
    }

    reinit(bb);
  }

/**
 * <p>Starts the data loader and wavelet decoder threads.
 */

  public void reinit(Blackboard bb) {

    // Each call makes fresh threads; older threads whose identity no longer matches leave their
    // loops.
    dataLoaderThread = new Thread(this, "Meson Data Loader");
    dataLoaderThread.start();

    waveletThread = new Thread(this, "Meson Wavelet Decoder");
    waveletThread.start();
  }

/**
 * <p>Closes all data streams and lets the worker threads end.
 */

  public void destroy(Blackboard bb) {

    // Parks and resets every stream first; the final notifyAll in closeAllDataStreams wakes the
    // workers, which then find their fields null and stop.
    closeAllDataStreams();

    dataLoaderThread = null;
    waveletThread = null;
  }

/**
 * <p>Closes all data streams.
 */

  public void restoring(Blackboard bb) {
    closeAllDataStreams();
  }

  /**
   * Operations are matched by == against the registered names, and their arguments come from
   * locals such as "arg". A name that matches nothing, and every operation done only for its
   * effect, returns "".
   */
  public Object builtIn(Blackboard bb, String operation)
                throws Exception {

    if(operation == "Raster.newImage") {
      String name = (String)bb.getLocal("arg", String.class);
      return new MesonRaster(bb, this, name);
    }

    if(operation == "Raster.paintImage") {
      MesonRaster raster = (MesonRaster)bb.getLocal("arg", MesonRaster.class);
      raster.render(null, null);
      return "";
    }

    if(operation == "Raster.updateMouse") {
      MesonRaster raster = (MesonRaster)bb.getLocal("arg", MesonRaster.class);
      if(raster != null) {
        MesonRaster painter = raster.pickAtMouse();
        String cursor = raster.resolveCursor(painter);
        // An empty cursor from the picked painter falls back to the cursor global of Image.Class.
        if(cursor == "") {
          cursor = (String)bb.getGlobal("Image.Class.cursor", String.class);
        }

        raster.setCursorName(cursor);
      }

      return "";
    }

    if(operation == "Raster.alpha") {
      int color = ((Integer)bb.getLocal("arg", Integer.class)).intValue();
      // The unsigned shift keeps the top byte non-negative: 0x80FF0000 gives 128 / 255, about
      // 0.502.
      return new Double((color >>> 24) / 255.0);
    }

    if(operation == "Raster.checksum") {
      FastVector arg = (FastVector)bb.getLocal("arg", FastVector.class);
      // An empty list returns "" rather than a number.
      if(arg.size() == 0) {
        return "";
      }

      CRC32 crc = new CRC32();
      for(int i = 0; i < arg.size(); i++) {
        // Each value's 64-bit IEEE pattern is fed to the CRC low byte first; 1.0 is
        // 0x3FF0000000000000, so six zero bytes go in, then 0xF0, then 0x3F.
        long d = Double.doubleToLongBits(((Double)bb.evaluate(arg.get(i), Double.class)).doubleValue());
        for(int j = 0; j < 64; j += 8) {
          crc.update((int)((d >> j) & 255));
        }
      }

      return new Double(crc.getValue());
    }

    if(operation == "Raster.embedFont") {
      String name = (String)bb.getLocal("name", String.class);
      FastVector fonts = (FastVector)bb.getLocal("ttf", FastVector.class);
      // The static embedFont is invoked reflectively on the AWT thread through invokeAWT, with a
      // null target.
      bb.invokeAWT(RasterGluon.class.getMethod("embedFont",
                                               new Class[] { Blackboard.class,
                                                             String.class,
                                                             FastVector.class }),
                                               null, new Object[] { bb, name, fonts });
      return "";
    }

    // The format is "int.frac". For "03.2" and 7.456, intPart is 3, fracPart 2 and the leading
    // zero turns grouping off, giving "007.46". For "0.2" intPart is 0, so at least one integer
    // digit is shown and the grouping setting is left from the previous call.
    if(operation == "Raster.formatFloat") {

      Double value = (Double)bb.getLocal("value", Double.class);
      String format = (String)bb.getLocal("format", String.class);

      int dot = format.indexOf('.');
      int intPart = 0;
      int fracPart = 0;

      if(dot == -1) {
        intPart = Integer.parseInt(format);
      }
      else {
        intPart = Integer.parseInt(format.substring(0, dot));
        fracPart = Integer.parseInt(format.substring(dot + 1));
      }

      if(intPart < 1) {
        numberFormat.setMinimumIntegerDigits(1);
        numberFormat.setMaximumIntegerDigits(1000);
      }
      else {
        if(format.startsWith("0")) {
          numberFormat.setGroupingUsed(false);
        }
        else {
          numberFormat.setGroupingUsed(true);
        }

        numberFormat.setMinimumIntegerDigits(intPart);
        numberFormat.setMaximumIntegerDigits(1000);
      }

      numberFormat.setMinimumFractionDigits(fracPart);
      numberFormat.setMaximumFractionDigits(fracPart);

      return numberFormat.format(value.doubleValue());
    }

    if(operation == "Raster.unload") {
      MesonRaster raster = (MesonRaster)bb.getLocal("arg", MesonRaster.class);
      raster.unload();
      return "";
    }

    if(operation == "Raster.reload") {
      MesonRaster raster = (MesonRaster)bb.getLocal("arg", MesonRaster.class);
      raster.reload();
      return "";
    }

    // Only an enabled value of exactly "false" disables an animation; a missing or other value
    // counts as enabled.
    if(operation == "Raster.tick") {
      FastVector anims = bb.getInstances("Anim");
      double frameStep = ((Double)bb.getGlobal("Meson.frameStep", Double.class)).doubleValue();

      for(int i = 0; i < anims.size(); i++) {
        String t = (String)anims.get(i);

        if(bb.getGlobal(t + ".enabled", String.class) != "false") {

          try {
            FastVector attrs = (FastVector)bb.getGlobal(bb.newStringPair(t, ".attr"), FastVector.class);
            FastVector goals = (FastVector)bb.getGlobal(bb.newStringPair(t, ".goal"), FastVector.class);
            double thresh = ((Double)bb.getGlobal(bb.newStringPair(t, ".threshold"), Double.class)).doubleValue();
            double modulus = ((Double)bb.getGlobal(bb.newStringPair(t, ".modulus"), Double.class)).doubleValue();

            if(attrs.size() != goals.size()) {
              throw new MesonException(t + " attr (" + attrs + ") and goal (" + goals + ") are different lengths");
            }

            for(int j = 0; j < attrs.size(); j++) {

              Object attrObj = attrs.get(j);
              if(attrObj == "") {
                continue;
              }

              String attr = (String)bb.evaluate(attrObj, String.class);
              double cur, next, goal;

              goal = ((Double)bb.evaluate(goals.get(j), Double.class)).doubleValue();
              cur = ((Double)bb.getGlobal(attr, Double.class)).doubleValue();

              // Wraps cur to within half a modulus of goal so the value takes the short way. With
              // modulus 360, cur 350 and goal 10, delta is 340, fastRound(0.944) is 1 and cur
              // becomes -10, so it moves 20 rather than 340.
              if(modulus > 0) {
                double delta = cur - goal;
                if(delta > 0.5 * modulus) {
                  cur -= modulus * fastRound(delta / modulus);
                }
                else
                if(delta < -0.5 * modulus) {
                  cur += modulus * fastRound(-delta / modulus);
                }
              }

              if(cur != goal) {

                // alpha is smooth raised to frameStep, and next lies that fraction of the way back
                // from goal toward cur. With smooth 0.5 and frameStep 2, alpha is 0.25, so cur 0
                // and goal 100 give 75; rate 10 caps the step at 20, so next becomes 20. A smooth
                // of zero or less jumps straight to goal, and a rate of zero or less means no cap.
                double smooth = ((Double)bb.getGlobal(bb.newStringPair(t, ".smooth"), Double.class)).doubleValue();
                double rate = ((Double)bb.getGlobal(bb.newStringPair(t, ".rate"), Double.class)).doubleValue();
                double maxStep = rate <= 0 ? Double.POSITIVE_INFINITY : frameStep * rate;
                double alpha = smooth <= 0 ? 0 : Math.pow(smooth, frameStep);

                next = goal * (1 - alpha) + cur * alpha;
                if(next > cur) {
                  if(next - cur > maxStep) {
                    next = cur + maxStep;
                  }

                  // Once within the threshold of goal the value snaps to it, so the easing ends in
                  // finite steps.
                  if(goal - cur < thresh) {
                    next = goal;
                  }
                }
                else {
                  if(cur - next > maxStep) {
                    next = cur - maxStep;
                  }

                  if(cur - goal < thresh) {
                    next = goal;
                  }
                }

                if("true" == bb.getGlobal(bb.newStringPair(t, ".highPriority"), String.class)) {
                  MesonApplet.appletSetBusy();
                }

                // The stored value follows the wrapped cur, so with a modulus it can fall outside
                // the usual range, such as -10 in the example above.
                bb.setGlobal(attr, new Double(next));

                if(next == goal) {
                  // With autoDisable set, the animation turns itself off once every attribute it
                  // moves has reached its goal value.
                  if("true" == bb.getGlobal(bb.newStringPair(t, ".autoDisable"), String.class)) {
                    bb.setGlobal(t + ".enabled", "false");
                  }
                }
              }
            }
          }
          catch(Exception ex) {

            // The animation's attr global is replaced by "" before the error is rethrown with the
            // instance name in front of the message.
            bb.setGlobal(t + ".attr", "");

            if(ex instanceof MesonException) {
              throw new MesonException(t + ":\n" + ex.getMessage(), ((MesonException)ex).nested);
            }

            throw new MesonException(t + ":\n", ex);
          }
        }
      }

      // After the animations, every Image that has a javaRaster is asked to update.
      FastVector images = bb.getInstances("Image");
      for(int i = 0; i < images.size(); i++) {
        String s = (String)images.get(i);
        MesonRaster raster = (MesonRaster)bb.getGlobal(bb.newStringPair(s, ".javaRaster"),
                                                       MesonRaster.class);
        if(raster != null) {
          raster.update();
        }
      }
    }

    return "";
  }

  Image getImage() {
    return offscreenImage;
  }

  /**
   * Sizes are raised to at least 1536 by 384, and the buffer only grows. A request for 2000 by 300
   * against a 1536 by 384 buffer rebuilds it at 2000 by 384, disposing the old graphics and
   * flushing the old image first. It returns null if createImage returns null.
   */
  Graphics ensureGraphics(int w, int h) {

    if(w < 1536) {
      w = 1536;
    }

    if(h < 384) {
      h = 384;
    }

    if(offscreenImage == null ||
       offscreenImage.getWidth(null) < w ||
       offscreenImage.getHeight(null) < h) {

      if(offscreenGraphics != null) {
        offscreenGraphics.dispose();
        offscreenGraphics = null;
      }

      if(offscreenImage != null) {
        offscreenImage.flush();
        offscreenImage = null;
      }

      offscreenImage = blackboard.createImage(w, h);
      if(offscreenImage == null) {
        return null;
      }

      offscreenGraphics = offscreenImage.getGraphics();
    }

    return offscreenGraphics;
  }

  /**
   * Cached on the first embedFont call. getEmbeddedFont reaches deriveFontMethod only after
   * finding a stored font, and fonts are stored only after this has been set.
   */
  private static Method createFontMethod = null;
  private static Method deriveFontMethod = null;

  /**
   * fonts holds byte arrays for plain, bold, italic and bold italic in that order. Missing styles
   * fall back: bold and italic to plain, bold italic to bold. Each array passes through the
   * trailer-checking inverse permutation before createFont. Every Image with non-empty text is
   * then flagged for rebuild, even when the list is empty.
   */
  public static void embedFont(Blackboard bb, String name, FastVector fonts) {

    if(fontEmbeddingEnabled == false) {
      return;
    }

    try {
      if(createFontMethod == null) {
        createFontMethod = Font.class.getMethod("createFont", new Class[] { Integer.TYPE, InputStream.class });
        deriveFontMethod = Font.class.getMethod("deriveFont", new Class[] { Float.TYPE });
      }

      if(fonts.size() > 0) {
        System.out.println("Embedded font: " + name);

        Font plain = (Font)createFontMethod.invoke(null,
                                                   new Object[] { new Integer(Font.TRUETYPE_FONT),
                                                                   new ByteArrayInputStream(deobfuscate((byte[])fonts.get(0))) });
        Font bold;
        if(fonts.size() > 1) {
          bold = (Font)createFontMethod.invoke(null,
                                               new Object[] { new Integer(Font.TRUETYPE_FONT),
                                                                         new ByteArrayInputStream(deobfuscate((byte[])fonts.get(1))) });
        }
        else {
          bold = plain;
        }

        Font italic;
        if(fonts.size() > 2) {
          italic = (Font)createFontMethod.invoke(null,
                                                 new Object[] { new Integer(Font.TRUETYPE_FONT),
                                                                           new ByteArrayInputStream(deobfuscate((byte[])fonts.get(2))) });
        }
        else {
          italic = plain;
        }

        Font boldItalic;
        if(fonts.size() > 3) {
          boldItalic = (Font)createFontMethod.invoke(null,
                                                     new Object[] { new Integer(Font.TRUETYPE_FONT),
                                                                               new ByteArrayInputStream(deobfuscate((byte[])fonts.get(3))) });
        }
        else {
          boldItalic = bold;
        }

        // The suffix is the style number: a font named Sans is stored as Sans0 to Sans3, matching
        // Font.PLAIN 0, BOLD 1, ITALIC 2 and BOLD|ITALIC 3.
        embeddedFonts.put(name + 0, plain);
        embeddedFonts.put(name + 1, bold);
        embeddedFonts.put(name + 2, italic);
        embeddedFonts.put(name + 3, boldItalic);
      }

      FastVector image = bb.getInstances("Image");
      if(image != null) {
        for(int i = 0; i < image.size(); i++) {
          String d = (String)image.get(i);
          if(bb.getGlobal(d + ".text", String.class) != "") {
            bb.setGlobal(d + ".rebuild", "true");
          }
        }
      }
    }
    catch(Throwable th) {
      th.printStackTrace();
      fontEmbeddingEnabled = false;
    }
  }

  public static Font getEmbeddedFont(String name, int style, int size) {

    if(fontEmbeddingEnabled == false) {
      return null;
    }

    Font f = (Font)embeddedFonts.get(name + style);
    if(f == null) {
      return null;
    }

    try {
      // The stored font is resized through deriveFont(float); any failure returns null and
      // switches embedding off.
      return (Font)deriveFontMethod.invoke(f, new Object[] { new Float(size) });
    }
    catch(Throwable th) {
      th.printStackTrace();
      fontEmbeddingEnabled = false;
      return null;
    }
  }

  /**
   * <p>The instances of a type (subtypes included) whose attribute holds the value.
   * raster.txt derives an image's <code>children</code> (by <code>parent</code>) and
   * <code>areas</code> (by <code>image</code>) with it.
   */

  public static FastVector select(Blackboard bb, String type, String attr, String value) {
    FastVector all = bb.getInstances(type);
    FastVector v = new FastVector(all.size(), 0);
    for(int i = 0; i < all.size(); i++) {
      String s = (String)all.get(i);
      // Calling equals on value means value must not be null, and matches keep the order of
      // getInstances.
      if(value.equals(bb.getGlobal(s + "." + attr, String.class))) {
        v.add(s);
      }
    }

    return v;
  }

  public static final int fastCeil(float f) {
    // The cast truncates toward zero, which already ceils negatives, so only positive non-integers
    // need the added 1: 2.3 gives 3 and -2.3 gives -2.
    int i = (int)f;
    return f < 0 || f == i ? i : i + 1;
  }

  public static final int fastCeil(double f) {
    int i = (int)f;
    return f < 0 || f == i ? i : i + 1;
  }

  public static final int fastFloor(float f) {
    // The mirror case: truncation already floors positives, so negative non-integers subtract 1:
    // -2.7 gives -3, and -3.0 stays -3.
    int i = (int)f;
    return f > 0 || f == i ? i : i - 1;
  }

  public static final int fastFloor(double f) {
    int i = (int)f;
    return f > 0 || f == i ? i : i - 1;
  }

  public static final int fastRound(double f) {
    // Halves round up: 2.5 gives 3 and -2.5 gives -2.
    return fastFloor(f + 0.5);
  }

  public static final int fastRound(float f) {
    return fastFloor(f + 0.5f);
  }

  public static final float fastAbs(float f) {
    return f < 0.0 ? -f : f;
  }

  public static final float fastMin(float a, float b) {
    return a < b ? a : b;
  }

  public static final double fastMin(double a, double b) {
    return a < b ? a : b;
  }

  public static final int fastMin(int a, int b) {
    return a < b ? a : b;
  }

  public static final float fastMax(float a, float b) {
    return a > b ? a : b;
  }

  public static final double fastMax(double a, double b) {
    return a > b ? a : b;
  }

  public static final int fastMax(int a, int b) {
    return a > b ? a : b;
  }

  /**
   * A single generator state shared by every caller of the three methods below; it starts at 0.
   */
  private static int randomState;

  /**
   * Returns the previous state so a caller can restore it later and replay the same sequence.
   */
  public static final int fastRandSeed(int s) {
    int r = randomState;
    randomState = s;
    return r;
  }

  public static final int fastRandBits(int bits) {
    // For a state between 0 and 714024, the product stays below 2^31, so no overflow occurs. The
    // result is the state shifted right by 20 - bits; with bits = 8 the values run from 0 to 174.
    randomState = (1366 * randomState + 150889) % 714025;
    return randomState >> (20 - bits);
  }

  public static final double fastRandDouble() {
    randomState = (1366 * randomState + 150889) % 714025;
    // Divides by the largest reachable state, so results run from 0 to 1 inclusive.
    return randomState / 714024.0;
  }

  private static int[] buildPermutation(int len) {
    // The permutation is seeded only by its length, so equal lengths always give the same
    // permutation; that lets the inverse rebuild it without storing it. For length 3 the first
    // seed is 154987, and 154987 % 3 = 1, so positions 0 and 1 are swapped first.
    int seed = len;
    int[] swap = new int[len];

    for(int i = 0; i < len; i++) {
      swap[i] = i;
    }

    for(int i = 0; i < len; i++) {
      seed = (1366 * seed + 150889) % 714025;
      int index = seed % len;
      int s = swap[i];
      swap[i] = swap[index];
      swap[index] = s;
    }

    return swap;
  }

  public static byte[] obfuscate(byte[] bytes) {

    int len = bytes.length;
    // Input that already ends with the eight-byte trailer is returned as is, so applying this
    // twice does nothing extra; inputs of 8 bytes or fewer are always permuted.
    if(len > 8 &&
       bytes[len - 1] == 'n' &&
       bytes[len - 2] == 'o' &&
       bytes[len - 3] == 'a' &&
       bytes[len - 4] == 'k' &&
       bytes[len - 5] == 'N' &&
       bytes[len - 6] == 'O' &&
       bytes[len - 7] == 'A' &&
       bytes[len - 8] == 'K') {
      return bytes;
    }

    int[] swap = buildPermutation(len);

    byte[] bout = new byte[len + 8];

    // Gathers with the permutation: output byte i is input byte swap[i].
    for(int i = 0; i < len; i++) {
      bout[i] = bytes[swap[i]];
    }

    bout[len++] = 'K';
    bout[len++] = 'A';
    bout[len++] = 'O';
    bout[len++] = 'N';
    bout[len++] = 'k';
    bout[len++] = 'a';
    bout[len++] = 'o';
    bout[len++] = 'n';

    return bout;
  }

  private static byte[] deobfuscate(byte[] bytes) {

    int len = bytes.length;
    // Input without the trailer is returned unchanged, so byte arrays that were never permuted
    // pass straight through to createFont.
    if(len > 8 &&
       bytes[len - 1] == 'n' &&
       bytes[len - 2] == 'o' &&
       bytes[len - 3] == 'a' &&
       bytes[len - 4] == 'k' &&
       bytes[len - 5] == 'N' &&
       bytes[len - 6] == 'O' &&
       bytes[len - 7] == 'A' &&
       bytes[len - 8] == 'K') { }
    else {
      return bytes;
    }

    len -= 8;

    // The permutation is rebuilt from the length without the trailer, which is the length the
    // forward permutation was built from.
    int[] swap = buildPermutation(len);

    byte[] bout = new byte[len];
    for(int i = 0; i < len; i++) {
      // Scatters by the same permutation, byte i going back to position swap[i], which undoes the
      // gather in the forward method.
      bout[swap[i]] = bytes[i];
    }

    return bout;
  }
}
