/*
 * Provides the Raster opcodes for a Meson blackboard and runs two background threads that load and
 * decode Data instances. init registers the opcode names, loads raster.txt, copies Applet sizes to
 * Display globals and starts a loader thread and a decoder thread. Both threads run run(), which
 * picks its loop by comparing the current thread with the two thread fields. The loader moves each
 * Data instance through the _NEW, _OPEN, _CLOSED and _FAILED states kept as blackboard globals,
 * with a slot counter that starts at two limiting how many streams are open, while the decoder
 * calls decodeChunk on each instance's stream when the applet is idle. closeAllDataStreams pauses
 * both loops through flags guarded by the blackboard's monitor, resets every open stream and
 * resumes them. builtIn dispatches the opcodes, and static helpers supply embedded fonts, quick
 * rounding and a small random generator.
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
import java.text.NumberFormat;
import java.util.zip.CRC32;

/**
 * This gluon handles all opcodes that have to do with rasters and images.
 */
public final class RasterGluon implements Runnable, Gluon {
    // Variables common to both loading and decoding threads
    private Blackboard blackboard;

    /**
     * The loader loop in run keeps going only while this field still names the running thread, so
     * reassigning it, as reinit and destroy do, makes an earlier loader leave its loop after its
     * current pass.
     */
    private Thread loaderThread;
    
    /**
     * Plays the same role for the decoder loop; closeAllDataStreams also compares against the
     * loader field to tell the loader thread from any other caller.
     */
    private Thread decoderThread;

    /**
     * Shared by every Raster.formatFloat call, which reconfigures it each time, so settings a call
     * does not touch carry over from the previous call; it formats in the default locale.
     */
    private NumberFormat numberFormat = NumberFormat.getInstance();
    public Image image;
    private Graphics graphics;

    /**
     * Pause requests, set and cleared by closeAllDataStreams under the blackboard monitor;
     * dataPaused stops the loader loop and decodePaused stops the decoder loop.
     */
    private boolean dataPaused;
    private boolean decodePaused;

    /**
     * Each loop sets its flag once it is waiting inside its pause, so closeAllDataStreams knows no
     * chunk is being read or decoded while it resets streams.
     */
    private boolean loaderParked;
    private boolean decoderParked;

    // Number of data streams that may still be opened at the same time
    private int openSlots = 2;

    /**
     * Called before a stream is opened; false leaves the Data instance in _NEW, so the loader
     * tries again on a later pass. Synchronized on this object, separately from the blackboard
     * monitor.
     */
    private synchronized boolean tryAcquireSlot() {
        if (openSlots == 0) {
            return false;
        } else {
            openSlots--;
            return true;
        }
    }

    /**
     * Gives one slot back when a stream is closed or its loading fails.
     */
    private synchronized void releaseSlot() {
        openSlots++;
    }
    
    private long startTime = System.currentTimeMillis();

    /**
     * Both worker loops must be parked before the streams are touched. On the loader thread itself
     * that thread cannot park, so only the decoder is paused and awaited; any other caller pauses
     * both and waits for both. Each wait lasts at most one second, so a dead blackboard ends the
     * waiting. An interrupt ends the method at once, before the reset and resume steps.
     */
    public void closeAllDataStreams() {
        try {
            synchronized (blackboard) {
                if (loaderThread == Thread.currentThread()) {
                    decodePaused = true;
                    while (!blackboard.isDead() && !decoderParked) {
                        blackboard.wait(1000);
                    }
                } else {
                    decodePaused = true;
                    dataPaused = true;

                    while (!blackboard.isDead() && !(loaderParked && decoderParked)) {
                        blackboard.wait(1000);
                    }
                }
            }

            // With the loops parked, each _OPEN instance gets reset set to true and one
            // advanceDataState step, which takes the close branch: the stream is closed, the state
            // becomes _CLOSED and its slot is released. The loader then sees reset on a later pass
            // and reloads the instance from _NEW.
            FastVector v = blackboard.getInstances("Data");
            if (v == null) { return; }
            
            for (int i = 0; i < v.size(); i++) {
                String dataPrefix = (String)v.get(i);
                String state = (String)blackboard.getGlobal(dataPrefix + ".state", stringClass);
                if (state == "_OPEN") {
                    blackboard.setGlobal(dataPrefix + ".reset", "true");
                    advanceDataState(dataPrefix);
                }
            }

            // Clearing the flags and notifying inside the monitor wakes both loops from their
            // untimed pause waits.
            synchronized (blackboard) {
                decodePaused = false;
                dataPaused = false;
                blackboard.notifyAll();
            }

        } catch (InterruptedException e) {
        }
    }
    
    private long lastTick = 0;
    
    // Runs either the data loader loop or the decoder loop, depending on the calling thread.
    public void run() {
        // Both threads enter here; only the loop whose thread field matches the current thread
        // executes, and the other loop's condition fails immediately.
        try {
            while ((loaderThread == Thread.currentThread()) && !blackboard.isDead()) {
                // Before parking, the loader notifies so a waiting closeAllDataStreams can see
                // loaderParked; the inner wait has no timeout and ends on the notifyAll at the end
                // of closeAllDataStreams.
                if (dataPaused) {
                    synchronized (blackboard) {
                        loaderParked = true;
                        blackboard.notifyAll();

                        while (dataPaused && loaderThread == Thread.currentThread() && !blackboard.isDead()) {
                            blackboard.wait();
                        }
                    }
                    loaderParked = false;
                }
                
                // Any instance that did work this pass keeps the loop going without the 250 ms
                // sleep, so an active stream is read chunk after chunk.
                boolean goToSleep = true;

                FastVector v = blackboard.getInstances("Data");
                if (v != null) {
                    for (int i = 0; i < v.size(); i++) {
                        String dataPrefix = (String)v.get(i);

                        // Instances whose stall global is true are skipped by both loops.
                        if (blackboard.getGlobal(dataPrefix + ".stall", stringClass) != "true") {
                            if (advanceDataState(dataPrefix)) {
                                goToSleep = false;
                            }
                        }
                    }
                }

                if (goToSleep) {
                    Thread.sleep(250);
                }
            }

            while ((decoderThread == Thread.currentThread()) && !blackboard.isDead()) {
                // While the applet is busy the decoder only polls every 50 ms, unless a pause is
                // pending, in which case it goes on to park so closeAllDataStreams is not held up.
                if ((!MesonApplet.appletIsIdle() && !decodePaused)) {
                    Thread.sleep(50);
                    continue;
                }

                if (decodePaused) {
                    synchronized (blackboard) {
                        decoderParked = true;
                        blackboard.notifyAll();

                        while (decodePaused && decoderThread == Thread.currentThread() && !blackboard.isDead()) {
                            blackboard.wait();
                        }
                    }
                    decoderParked = false;
                }

                // Each stream gets one decodeChunk call per pass; the decoder sleeps a full second
                // only when no call returned true.
                boolean doDecode = false;

                FastVector v = blackboard.getInstances("Data");
                if (v != null) {
                    for (int i = 0; i < v.size(); i++) {
                        String dataPrefix = (String)v.get(i);
                        if (blackboard.getGlobal(dataPrefix + ".stall", stringClass) != "true") {
                            String streamName = dataPrefix + ".stream";
                            MesonInputStream stream = (MesonInputStream)blackboard.getGlobal(streamName, mesonInputStreamClass);
                            if ((stream != null) && stream.decodeChunk()) { doDecode = true; }
                        }
                    }
                }

                if (!doDecode) {
                    Thread.sleep(1000);
                }
            }
        } catch (InterruptedException e) {}
    }

    /**
     * Advances one Data instance by one step and returns true when a stream was read or closed,
     * which keeps the loader from sleeping. _NEW opens the url and falls through to _OPEN in the
     * same call; _OPEN reads one chunk or closes; any other state whose reset is true goes back to
     * _NEW with its file list cleared. Any exception marks the instance _FAILED, stores the
     * exception as errorMessage and releases a slot.
     */
    private boolean advanceDataState(String dataPrefix) {
        String state;
        
        try {
            state = (String)blackboard.getGlobal(dataPrefix + ".state", stringClass);
            
            if (state == "_NEW") {
                // Clearing reset before opening means only a reset requested after this point
                // closes the new stream.
                blackboard.setGlobal(dataPrefix + ".reset", "false");
                String url = (String)blackboard.getGlobal(dataPrefix + ".url", stringClass);
                
                if (url == "") {
                    return false; // An empty url means there is nothing to load.
                }

                // Do I already have too many HTTP connections?
                if (!tryAcquireSlot()) {
                    return false;
                }
                
                // Retry up to 10 times when opening the stream throws a NullPointerException.
                for (int i = 0; i < 10; i++) {
                    try {
                        // The url is resolved against Meson.documentBase, so a relative url loads
                        // beside the document and an absolute one replaces the base.
                        URL url2 = new URL(new URL((String)blackboard.getGlobal("Meson.documentBase", stringClass)), url);
                        URLConnection uc = url2.openConnection();
                        InputStream rawStream = uc.getInputStream();
                        BufferedInputStream bufferedStream;
                        // Here contentLength is the length the connection reports, -1 when
                        // unknown; once the stream closes it is replaced by the bytes actually
                        // read.
                        blackboard.setGlobal(dataPrefix + ".contentLength", new Double(uc.getContentLength()));                        
                        // The charset comes from the content encoding if present, otherwise from
                        // the charset parameter of the content type: text/html;
                        // charset=ISO-8859-1; x=y gives ISO-8859-1 after cutting at the semicolon
                        // and trimming. With neither, encoding stays null.
                        String encoding = uc.getContentEncoding();
                        if (encoding == null) {
                            encoding = uc.getContentType();
                            if (encoding != null) {
                                int idx = encoding.lastIndexOf("charset=");
                                if (idx == -1) {
                                    encoding = null;
                                } else {
                                    encoding = encoding.substring(idx + 8);
                                    idx = encoding.indexOf(';');
                                    if (idx > 0) {
                                        encoding = encoding.substring(0, idx);
                                    }
                                }
                            }
                        }
                        if (encoding != null) { encoding = encoding.trim(); }

                        // Local files get a 1 MiB buffer (1024 × 1024 bytes), other protocols 16
                        // KiB.
                        bufferedStream = new BufferedInputStream(rawStream, ("file".equals(url2.getProtocol()) ? 1024 : 16) * 1024);
                        // The stream is stored before the state becomes _OPEN, so whoever sees
                        // _OPEN also finds the stream; parsing is on only when the instance's
                        // parse global is true.
                        blackboard.setGlobal(dataPrefix + ".stream", new MesonInputStream(blackboard, dataPrefix, bufferedStream, url2.toString(), blackboard.getGlobal(dataPrefix + ".parse", stringClass) == "true", encoding, null));
                        blackboard.setGlobal(dataPrefix + ".state", "_OPEN");
                        break;
                    } catch (NullPointerException npe) {
                        // Only the tenth NullPointerException in a row escapes, reaching the outer
                        // handler that marks the instance _FAILED; any other exception goes there
                        // at once.
                        if (i == 9) { throw npe; }
                    }
                }
                
                // Lets the _OPEN branch below read the first chunk in this same call.
                state = "_OPEN";
            }

            if (state == "_OPEN") {
                MesonInputStream stream = (MesonInputStream)blackboard.getGlobal(dataPrefix + ".stream", mesonInputStreamClass);
                
                boolean doReset = false;
                // A reset request skips reading, so doReset stays false and the stream is closed
                // below; otherwise a true result from readChunk keeps the stream open and false
                // closes it.
                if (blackboard.getGlobal(dataPrefix + ".reset", stringClass) == "false") {
                    doReset = stream.readChunk();
                    blackboard.setGlobal(dataPrefix + ".bytesRead", new Double(stream.bytesRead));
                }

                if (!doReset) {
                    stream.close();
                    blackboard.setGlobal(dataPrefix + ".state", "_CLOSED");
                    blackboard.setGlobal(dataPrefix + ".contentLength", new Double(stream.bytesRead));
                    releaseSlot();
                }
                
                // Returned after either a read or a close, so the loader takes another pass
                // without sleeping.
                return true;
            }
            
            // Reached for any state other than _NEW or _OPEN. Each name in the old file list has
            // its prefixed global emptied before a fresh list of capacity 8 is installed, and any
            // old stream has its state reset; reset stays true until the next _NEW step clears it.
            if (blackboard.getGlobal(dataPrefix + ".reset", stringClass) == "true") {
                blackboard.setGlobal(dataPrefix + ".state", "_NEW");

                // Run through the old file list and discard all properties in it
                FastVector v = (FastVector)blackboard.getGlobal(dataPrefix + ".fileList", fastVectorClass);
                for (int i = 0; i < v.size(); i++) {
                    String field = (String)v.get(i);
                    blackboard.setGlobal(dataPrefix + "." + field, "");
                }
                
                blackboard.setGlobal(dataPrefix + ".fileList", new FastVector(8, 8));
                
                MesonInputStream stream = (MesonInputStream)blackboard.getGlobal(dataPrefix + ".stream", mesonInputStreamClass);
                if (stream != null) { stream.resetState(); }
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.err.println("Problem loading data for " + dataPrefix + ": " + e);
            // The instance stays _FAILED until something sets its reset to true, after which the
            // branch above sends it back to _NEW.
            blackboard.setGlobal(dataPrefix + ".state", "_FAILED");
            blackboard.setGlobal(dataPrefix + ".errorMessage", e);
            try {
                // The stream may be null if opening failed; the exception that follows is ignored
                // here.
                MesonInputStream stream = (MesonInputStream)blackboard.getGlobal(dataPrefix + ".stream", mesonInputStreamClass);
                stream.close();
            } catch (Exception ignore) {}
            releaseSlot();
            return false;
        }

        return false;
    }
    
    /**
     * This method binds the Meson opcodes defined in this class.
     */
    public void init(Blackboard blackboard) throws MesonException {
        // Must be set before reinit starts the threads, since both loops read it straight away.
        this.blackboard = blackboard;
        
        blackboard.registerFunctionHandlers(new String[] {
                "Raster.alpha", "Raster.formatFloat",
                "Raster.newImage", "Raster.paintImage",
                "Raster.tick", "Raster.updateMouse", "Raster.checksum",
                "Raster.embedFont"
            }, this);
        
        try {
            // raster.txt is read as a resource beside this class; a read failure aborts init
            // before any thread starts.
            blackboard.load("Raster Gluon", getClass().getResourceAsStream("raster.txt"));
        } catch (IOException e) {
            throw new MesonException("Unable to load raster.txt");
        }

        // Copies each Applet instance's width and height to a Display instance named by dropping
        // the first six characters, so Applet2 maps to Display2.
        FastVector v = blackboard.getInstances("Applet");
        for (int i = 0; i < v.size(); i++) {
            String dataPrefix = (String)v.get(i);
            
            Double width = (Double)blackboard.getGlobal(dataPrefix + ".width", doubleClass);
            Double height = (Double)blackboard.getGlobal(dataPrefix + ".height", doubleClass);
            
            dataPrefix = "Display" + dataPrefix.substring(6);
            blackboard.setGlobal(dataPrefix + ".width", width);
            blackboard.setGlobal(dataPrefix + ".height", height);
        }
        
        // The worker threads start only after the globals above are in place.
        reinit(blackboard);
    }
    
    public void reinit(Blackboard blackboard) {
        // Creates fresh threads on every call; reassigning the fields makes any earlier loader and
        // decoder leave their loops, since their identity checks now fail.
        loaderThread = new Thread(this, "Meson Data Loader");
            loaderThread.start();

        decoderThread = new Thread(this, "Meson Wavelet Decoder");
            decoderThread.start();
    }

    /**
     * Streams are closed first, while the loops still match their fields and can park; nulling the
     * fields afterwards ends both loops.
     */
    public void destroy(Blackboard blackboard) {
        closeAllDataStreams();
        loaderThread = null;
        decoderThread = null;
    }
    
    /**
     * Closes and resets all open streams, which the loader later reopens from _NEW.
     */
    public void restoring(Blackboard blackboard) {
        closeAllDataStreams();
    }

    /**
     * This is the callback method that handles the opcodes defined in this
     * class.
     */
    public Object builtIn(Blackboard blackboard, String functionName) throws Exception {
        // Opcode names are compared with ==, which matches only when functionName is the very
        // String instance of the literal.
        if (functionName == "Raster.newImage") {
            String text = (String)blackboard.getLocal("arg", stringClass);
            return new MesonRaster(blackboard, this, text);
            
        } else if (functionName == "Raster.paintImage") {
            MesonRaster rasterObject = (MesonRaster)blackboard.getLocal("arg", mesonRasterClass);
            rasterObject.renderTo(null, null);
            return "";

        } else if (functionName == "Raster.updateMouse") {
            MesonRaster rasterObject = (MesonRaster)blackboard.getLocal("arg", mesonRasterClass);

            // A null raster makes updateMouse do nothing; the first setCursor call is given the
            // prefix found under the mouse.
            if (rasterObject != null) {
                String dataPrefix = rasterObject.findRasterUnderMouse();
                String newCursor = rasterObject.setCursor(dataPrefix);
                
                // An empty result from that call falls back to the Image.Class.cursor global, and
                // the chosen value is passed to setCursor again.
                if (newCursor == "") {
                    newCursor = (String)blackboard.getGlobal("Image.Class.cursor", stringClass);
                }
                
                rasterObject.setCursor(newCursor);
            }
            
            return "";

        } else if (functionName == "Raster.alpha") {
            // The top eight bits are taken unsigned: 0x80FFFFFF gives 128 and 128 / 255 ≈ 0.502,
            // while 0xFF000000 gives 255 and so 1.0.
            int bits = ((Integer)blackboard.getLocal("arg", integerClass)).intValue();
            bits >>>= 24;
            
            return new Double((double)bits / 255.0);

        } else if (functionName == "Raster.checksum") {
            FastVector v = (FastVector)blackboard.getLocal("arg", fastVectorClass);
            // An empty list gives an empty string rather than a checksum.
            if (v.size() == 0) { return ""; }
            
            CRC32 checksum = new CRC32();
            for (int i = 0; i < v.size(); i++) {
                // Each value's 64-bit double pattern is fed to CRC32 low byte first; the result is
                // printed as unsigned hex of the low 32 bits, without leading zeros.
                long t = Double.doubleToLongBits(((Double)blackboard.evaluate(v.get(i), doubleClass)).doubleValue());
                for (int sh = 0; sh < 64; sh += 8) {
                    checksum.update((int)((t >> sh) & 0xFF));
                }
            }
            
            String abc = Integer.toHexString((int)checksum.getValue());
            return abc;

        } else if (functionName == "Raster.embedFont") {
            String fontName = (String)blackboard.getLocal("name", stringClass);
            FastVector ttf = (FastVector)blackboard.getLocal("ttf", fastVectorClass);
            // Registration comes first, so rebuilt images can find the font; when embedding is
            // unsupported it does nothing, yet images are still flagged below.
            registerEmbeddedFont(fontName, ttf);

            // Mark every image that has text for rebuilding.
            FastVector v = blackboard.getInstances("Image");
            if (v != null) {
                for (int i = 0; i < v.size(); i++) {
                    String dataPrefix = (String)v.get(i);
                    if (blackboard.getGlobal(dataPrefix + ".text", stringClass) != "") {
                        blackboard.setGlobal(dataPrefix + ".rebuild", "true");
                    }
                }
            }
            return "";
            
        } else if (functionName == "Raster.formatFloat") {
            Double value = (Double)blackboard.getLocal("value", doubleClass);
            String pattern = (String)blackboard.getLocal("format", stringClass);
            int leadingDigits;
            int trailingDigits;
            
            // The pattern gives leading.trailing digit counts: 3.2 formats 5.5 as 005.50, and 4
            // means four integer digits and no fraction.
            int idx = pattern.indexOf('.');
            if (idx == -1) {
                leadingDigits = Integer.parseInt(pattern);
                trailingDigits = 0;
            } else {
                leadingDigits = Integer.parseInt(pattern.substring(0, idx));
                trailingDigits = Integer.parseInt(pattern.substring(idx + 1));
            }

            // A leading count below one allows a single zero integer digit and leaves grouping as
            // the previous call set it.
            if (leadingDigits < 1) {
                numberFormat.setMinimumIntegerDigits(1);
                numberFormat.setMaximumIntegerDigits(1000);
            } else {
                // A pattern starting with 0 turns grouping off: 06 formats 12345 as 012345, while
                // 6 gives 012,345 in a locale that groups thousands with commas.
                if (pattern.startsWith("0")) {
                    numberFormat.setGroupingUsed(false);
                } else {
                    numberFormat.setGroupingUsed(true);
                }

                numberFormat.setMinimumIntegerDigits(leadingDigits);
                numberFormat.setMaximumIntegerDigits(1000);
            }

            numberFormat.setMinimumFractionDigits(trailingDigits);
            numberFormat.setMaximumFractionDigits(trailingDigits);

            return numberFormat.format(value.doubleValue());
            
        } else if (functionName == "Raster.tick") {
            // Every Anim instance whose enabled global is not false moves each global named in
            // attr toward the goal at the same index, by one step scaled by Meson.frameStep.
            FastVector v = blackboard.getInstances("Anim");
            double frameStep = ((Double)blackboard.getGlobal("Meson.frameStep", doubleClass)).doubleValue();
            
            for (int i = 0; i < v.size(); i++) {
                String dataPrefix = (String)v.get(i);
                if ((blackboard.getGlobal(dataPrefix + ".enabled", stringClass) == "false")) { continue; }

                try {
                    FastVector attr = (FastVector)blackboard.getGlobal(dataPrefix + ".attr", fastVectorClass);
                    FastVector goal = (FastVector)blackboard.getGlobal(dataPrefix + ".goal", fastVectorClass);
                    double threshold = ((Double)blackboard.getGlobal(dataPrefix + ".threshold", doubleClass)).doubleValue();
                    double modulus = ((Double)blackboard.getGlobal(dataPrefix + ".modulus", doubleClass)).doubleValue();

                    if (attr.size() != goal.size()) {
                        throw new MesonException(dataPrefix + " attr (" + attr + ") and goal (" + goal + ") are different lengths");
                    }

                    for (int j = 0; j < attr.size(); j++) {
                        String attrName = (String)blackboard.evaluate(attr.get(j), stringClass);
                        double goalValue = ((Double)blackboard.evaluate(goal.get(j), doubleClass)).doubleValue();

                        // Each attr entry names a global whose current value must be a Double.
                        double x = ((Double)blackboard.getGlobal(attrName, doubleClass)).doubleValue();
                        
                        // With a positive modulus, x is shifted by whole periods toward the goal
                        // so wrapping values take the short way: modulus 360, x 350, goal 10 gives
                        // z 340, fastRound(0.944) is 1 and x becomes -10.
                        if (modulus > 0) {
                            double z = x - goalValue;
                            
                            if (z > 0.5 * modulus) {
                                x -= fastRound(z / modulus) * modulus;
                            } else if (z < -0.5 * modulus) {
                                x += fastRound(-z / modulus) * modulus;
                            }
                        }
                        
                        if (x != goalValue) {
                            double smooth = ((Double)blackboard.getGlobal(dataPrefix + ".smooth", doubleClass)).doubleValue();
                            double rate = ((Double)blackboard.getGlobal(dataPrefix + ".rate", doubleClass)).doubleValue();
                            
                            // rate caps each step at frameStep × rate, with no cap when rate is
                            // not positive; smooth^frameStep is the share of the distance kept.
                            // Smooth 0.5, frameStep 2, x -10, goal 10 gives 0.25 and newX 5, and
                            // rate 3 caps it at -10 + 6 = -4. A non-positive smooth aims straight
                            // at the goal, subject to the cap.
                            double maxGuard1 = (rate <= 0) ? Double.POSITIVE_INFINITY : (frameStep * rate);
                            double maxGuard2 = (smooth <= 0) ? 0 : Math.pow(smooth, frameStep);
                            double newX = goalValue * (1.0 - maxGuard2) + x * maxGuard2;
                            
                            if (newX > x) {
                                // moving up toward the goal...
                                if (newX - x > maxGuard1) { newX = x + maxGuard1; }
                                // The threshold test uses the distance before this step, so once x
                                // is within threshold of the goal it snaps there.
                                if (goalValue - x < threshold) { newX = goalValue; }
                            } else {
                                // moving down toward the goal...
                                if (x - newX > maxGuard1) { newX = x - maxGuard1; }
                                if (x - goalValue < threshold) { newX = goalValue; }
                            }
                            
                            // highPriority animations call appletSetBusy on each step that moves a
                            // value.
                            if ("true" == blackboard.getGlobal(dataPrefix + ".highPriority", stringClass)) { MesonApplet.appletSetBusy(); }
                            blackboard.setGlobal(attrName, new Double(newX));

                            // autoDisable turns the animation off as soon as any one of its values
                            // lands on its goal; the remaining attrs are still stepped in this
                            // pass.
                            if ((newX == goalValue) && ("true" == blackboard.getGlobal(dataPrefix + ".autoDisable", stringClass))) {
                                blackboard.setGlobal(dataPrefix + ".enabled", "false");
                            }
                        }
                    }
                } catch (Exception e) {
                    // Clear .attr, then report the error with the animation's name.
                    blackboard.setGlobal(dataPrefix + ".attr", "");
                    
                    // A MesonException keeps its nested cause under the new message; any other
                    // exception becomes the cause itself.
                    if (e instanceof MesonException) {
                        throw new MesonException(dataPrefix + ":\n" + e.getMessage(), ((MesonException)e).nested);
                    } else {
                        throw new MesonException(dataPrefix + ":\n", e);
                    }
                }
            }

            // After the animations, each Image instance's raster object, found under its
            // javaRaster key, is updated; instances without one are skipped.
            v = blackboard.getInstances("Image");
            for (int i = 0; i < v.size(); i++) {
                String text = (String)v.get(i);
                MesonRaster rasterObject = (MesonRaster)blackboard.getGlobal(blackboard.cachedDotAppend(text, "javaRaster"), mesonRasterClass);
                if (rasterObject != null) {
                    rasterObject.update();
                }
            }
        }

        // Unrecognized names fall through and also return an empty string.
        return "";
    }

    /**
     * One off-screen image is shared: requests are raised to at least 1536 × 384, and the image is
     * replaced only when it is smaller than the request in either dimension. A 2000 × 300 request
     * on a 1536 × 384 image creates a 2000 × 384 image, and a later 1600 × 384 request reuses it.
     */
    public Graphics getCanvasGraphics(int width, int height) {
        if (width < 1536) { width = 1536; }
        if (height < 384) { height = 384; }
        
        if (image == null || image.getWidth(null) < width || image.getHeight(null) < height) {
            // The old graphics is disposed and the image flushed before replacement, so both
            // fields are null if createImage fails and the next call tries again.
            if (graphics != null) {
                graphics.dispose();
                graphics = null;
            }

            if (image != null) {
                image.flush();
                image = null;
            }

            image = blackboard.createImage(width, height);
            if (image == null) {
                // The image could not be created; the caller has to do without it.
                return null;
            }
            graphics = image.getGraphics();
        }

        return graphics;
    }

    // Embedded fonts, keyed by font name followed by the style index.
    private static FastHashtable embeddedFonts = new FastHashtable(251);
    private static Method createFontMethod = null;
    private static Method deriveFontMethod = null;
    /**
     * Embedding needs Font.createFont and deriveFont, found by reflection, and is off for Java
     * versions reported as 1.1 or 1.2; any later reflective failure also clears it for the rest of
     * the run.
     */
    private static boolean fontEmbeddingSupported = !System.getProperty("java.version").startsWith("1.1") && !System.getProperty("java.version").startsWith("1.2");
    
    private static void registerEmbeddedFont(String name, FastVector ttf) {
        if (!fontEmbeddingSupported) { return; }
        
        try {
            // Both methods are looked up once and kept in the static fields.
            if (createFontMethod == null) {
                createFontMethod = fontClass.getMethod("createFont", new Class[] { Integer.TYPE, inputStreamClass });
                deriveFontMethod = fontClass.getMethod("deriveFont", new Class[] { Float.TYPE });
            }

            // The list holds up to four font byte arrays, and missing ones fall back: one entry
            // fills all four keys, two give abc, abcItalic, abc, abcItalic, and three reuse
            // abcItalic for the fourth. An empty list stores nothing.
            if (ttf.size() > 0) {
                Font abc = (Font)createFontMethod.invoke(null, new Object[] { new Integer(0 /*Font.TRUETYPE_FONT*/), new ByteArrayInputStream((byte[])ttf.get(0)) });
                Font abcItalic = abc;
                Font def = abc;
                Font defItalic;

                if (ttf.size() > 1) {
                    abcItalic = (Font)createFontMethod.invoke(null, new Object[] { new Integer(0 /*Font.TRUETYPE_FONT*/), new ByteArrayInputStream((byte[])ttf.get(1)) });
                }
                defItalic = abcItalic;

                if (ttf.size() > 2) {
                    def = (Font)createFontMethod.invoke(null, new Object[] { new Integer(0 /*Font.TRUETYPE_FONT*/), new ByteArrayInputStream((byte[])ttf.get(2)) });

                    if (ttf.size() > 3) {
                        defItalic = (Font)createFontMethod.invoke(null, new Object[] { new Integer(0 /*Font.TRUETYPE_FONT*/), new ByteArrayInputStream((byte[])ttf.get(3)) });
                    }
                }
            
                // Keys append the style index to the name, so name Sans with style 2 gives Sans2,
                // the key getEmbeddedFont builds from its style argument.
                embeddedFonts.put(name + 0, abc);
                embeddedFonts.put(name + 1, abcItalic);
                embeddedFonts.put(name + 2, def);
                embeddedFonts.put(name + 3, defItalic);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            fontEmbeddingSupported = false;
        }
    }

    /**
     * Returns null when embedding is off or nothing is stored for that name and style; otherwise
     * deriveFont yields the stored font at the requested size, passed as a float.
     */
    public static Font getEmbeddedFont(String name, int style, int size) {
        if (!fontEmbeddingSupported) { return null; }
        Font font = (Font)embeddedFonts.get(name + style);
        if (font == null) { return null; }
        try {
            return (Font)deriveFontMethod.invoke(font, new Object[] { new Float(size) });
        } catch (Throwable t) {
            t.printStackTrace();
            fontEmbeddingSupported = false;
            return null;
        }
    }

    /**
     * A cast truncates toward zero, so only positive non-integers need the +1: 2.3 gives 3 and
     * -2.3 stays -2.
     */
    public static final int fastCeil(float val) { int u = (int)val; if (!(val < 0) && val != u) { u++; } return u; }
    public static final int fastCeil(double val) { int u = (int)val; if (!(val < 0) && val != u) { u++; } return u; }
    /**
     * The mirror case: only negative non-integers need the -1, so -2.3 gives -3 and 2.3 gives 2.
     */
    public static final int fastFloor(float val) { int u = (int)val; if (!(val > 0) && val != u) { u--; } return u; }
    public static final int fastFloor(double val) { int u = (int)val; if (!(val > 0) && val != u) { u--; } return u; }

    /**
     * Halves round upward: 2.5 gives 3 and -2.5 gives fastFloor(-2.0) = -2; tick uses this to
     * count whole periods.
     */
    public static final int fastRound(double val) { return fastFloor(val + 0.5); }
    public static final int fastRound(float val) { return fastFloor(val + 0.5F); }

    public static final float fastAbs(float val) { if (val < 0.0) { return -val; } return val; }
    
    public static final double fastMin(double a, double b) { return a < b ? a : b; }
    public static final float fastMin(float a, float b) { return a < b ? a : b; }
    public static final int fastMin(int a, int b) { return a < b ? a : b; }

    public static final double fastMax(double a, double b) { return a > b ? a : b; }
    public static final float fastMax(float a, float b) { return a > b ? a : b; }
    public static final int fastMax(int a, int b) { return a > b ? a : b; }

    // Simple linear congruential generator shared by the fastRand functions.
    private static int randomState;
    /**
     * Returns the previous state so a caller can restore the sequence afterwards; a negative seed
     * can give negative states, since % keeps the dividend's sign, e.g. -200 steps to -122311.
     */
    public static final int fastRandSeed(int seed) { int tem = randomState; randomState = seed; return tem; }
    /**
     * A non-negative state stays within 0 to 714024 without int overflow. The result runs up to
     * 714024 >> (20 - bits), e.g. 0 to 174 for bits 8.
     */
    public static final int fastRandBits(int bits) { randomState = (randomState * (2 * 683) + 150889) % 714025; return randomState >> (20 - bits); }
    /**
     * Advances the same state as fastRandBits and divides by the largest state, so for a
     * non-negative state the result lies in 0 to 1 inclusive.
     */
    public static final double fastRandDouble() { randomState = (randomState * (2 * 683) + 150889) % 714025; return ((double)randomState) / 714024.0; }

    /**
     * Passed as the expected type to the blackboard getters and evaluate; each is resolved once
     * when the class initializes.
     */
    public static Class stringClass = classForName("java.lang.String");
    public static Class fastVectorClass = classForName("com.brivorio.meson.FastVector");
    public static Class doubleClass = classForName("java.lang.Double");
    public static Class integerClass = classForName("java.lang.Integer");
    public static Class inputStreamClass = classForName("java.io.InputStream");
    public static Class fontClass = classForName("java.awt.Font");
    public static Class mesonInputStreamClass = classForName("com.brivorio.meson.raster.MesonInputStream");
    public static Class mesonRasterClass = classForName("com.brivorio.meson.raster.MesonRaster");
    
    /**
     * Turns a missing class into NoClassDefFoundError, an Error, so the static initializers above
     * can call it without handling a checked exception.
     */
    public static Class classForName(String m) { try { return Class.forName(m); } catch (ClassNotFoundException ex) { throw new NoClassDefFoundError(ex.getMessage()); } } 
}
