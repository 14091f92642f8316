/*
 * Registers a set of script-callable functions on a Blackboard, runs two background threads that
 * download and parse named Data instances and decode their streams, and supplies offscreen image
 * buffering, embedded fonts and small numeric helpers. Per-instance state lives in Blackboard
 * globals named by instance plus a suffix such as .state, .url, .stream or .reset, and loadData
 * moves each Data instance from _NEW to _OPEN to _CLOSED or _FAILED. init must run first: it
 * stores the blackboard and calls reinit to start the threads. destroy and restoring park both
 * threads through flags guarded by the blackboard's monitor before closing open streams. builtIn
 * dispatches script calls by name, including Raster.tick, which eases animated values toward their
 * goals each frame.
 */
package com.brivorio.meson.raster;

import com.brivorio.meson.Blackboard;
import com.brivorio.meson.FastHashtable;
import com.brivorio.meson.FastVector;
import com.brivorio.meson.Gluon;
import com.brivorio.meson.MesonApplet;
import com.brivorio.meson.MesonException;

import java.awt.Font;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.AccessControlException;

/**
 * RasterGluon provides draw functions, data loading and animation.
 */
public final class RasterGluon implements Runnable, Gluon {

	/**
	 * Creates a new RasterGluon object. init() is called after
	 * construction.
	 */
	public RasterGluon() {
		super();
	}

	/**
	 * The blackboard holds all per-instance state and is also the monitor on which the pause and
	 * stop handshake waits and notifies.
	 */
	private Blackboard blackboard;
	/**
	 * Both threads run the same run(). Comparing Thread.currentThread() with these fields picks
	 * the loop, and setting a field to null ends that thread's loop at its next check.
	 */
	private Thread loaderThread;
	private Thread decoderThread;
	/**
	 * Shared by every Raster.formatFloat call, which sets its digit limits again before each use.
	 */
	private java.text.NumberFormat numberFormat = java.text.NumberFormat.getInstance();

	/**
	 * Offscreen buffer kept and grown by getOffscreenGraphics; graphics is its matching drawing
	 * context.
	 */
	public java.awt.Image image;
	private java.awt.Graphics graphics;

	/**
	 * stopRequested parks the loader thread and pauseRequested parks the decoder. loaderPaused and
	 * decoderPaused are the threads' acknowledgements, which closeAllDataStreams waits for.
	 */
	private boolean stopRequested;
	private boolean pauseRequested;
	private boolean loaderPaused;
	private boolean decoderPaused;

    /**
     * Sets the max number of downloads to run at once.
     */
	private int permits = System.getProperty("java.version").startsWith("1.1") ? 2 : 16;

	private long startTime = System.currentTimeMillis();
	private long elapsedTime = 0L;

    /**
     * Try to acquire a permit for downloading.  Return true on success,
     * false on failure.  Never blocks.
     */
    private synchronized boolean tryAcquire() {
        // A permit is taken when loadData opens a _NEW instance and given back when its stream
        // closes or loading fails, so the starting count limits how many downloads are open
        // together.
        if (permits == 0) {
            return false;
        }
        else {
            permits--;
            return true;
        }
    }

    /**
     * Release a permit.
     */
    private synchronized void releasePermit() {
        permits++;
    }

	/**
	 * Closes all data streams, pausing the loader and the wavelet decoder
	 * while doing so.  Called from restoring and destroy.
	 */
	public void closeAllDataStreams() {
		try {
			// On the loader thread itself the loader cannot park, so only the decoder is asked to
			// pause; from any other thread both threads are asked to stop. Each wait lasts at most
			// one second, so a dead blackboard ends the loop instead of hanging it.
			synchronized(blackboard) {
				if (loaderThread == Thread.currentThread()) {
					pauseRequested = true;
					blackboard.notifyAll();
					while (!blackboard.isDead() && !decoderPaused) {
						blackboard.wait(1000);
					}
				} else {
					pauseRequested = true;
					stopRequested = true;
					blackboard.notifyAll();
					while (!blackboard.isDead() && (!loaderPaused || !decoderPaused)) {
						blackboard.wait(1000);
					}
				}
			}
			// With the threads parked, each _OPEN instance gets .reset set to true and one
			// loadData call, which skips reading, closes the stream, marks it _CLOSED and releases
			// its permit. The reset flag stays true, so a later loadData returns the instance to
			// _NEW.
			FastVector vector = blackboard.getInstances("Data");
			if (vector == null) {
				return;
			}
			for (int i = 0; i < vector.size(); i++) {
				String dataName = (String)vector.get(i);
				String state = (String)blackboard.getGlobal(dataName + ".state", String.class);
				if (state == "_OPEN") {
					blackboard.setGlobal(dataName + ".reset", "true");
					loadData(dataName);
				}
			}
			// Clearing both flags and notifying wakes the threads parked in run().
			synchronized(blackboard) {
				pauseRequested = false;
				stopRequested = false;
				blackboard.notifyAll();
			}
		} catch (InterruptedException e) { }
	}

	/**
	 * This is a background thread for loading data (non-concurrently) and
	 * for doing wavelet decoding.
	 */
	public void run() {
		try {
			while (loaderThread == Thread.currentThread() && !blackboard.isDead()) {
				// Parks while stopRequested is set, publishing loaderPaused under the monitor so
				// closeAllDataStreams knows the loader is idle before it touches streams.
				if (stopRequested) {
					synchronized(blackboard) {
						loaderPaused = true;
						blackboard.notifyAll();
						while (stopRequested && loaderThread == Thread.currentThread() && !blackboard.isDead()) {
							blackboard.wait();
						}
					}
					loaderPaused = false;
				}
				// isStalled stays true only if no loadData call reported an open stream; the
				// loader then waits up to 250 ms, or until notified, instead of spinning.
				boolean isStalled = true;
				FastVector vector = blackboard.getInstances("Data");
				if (vector != null) {
					for (int i = 0; i < vector.size(); i++) {
						String dataName = (String)vector.get(i);
						if (blackboard.getGlobal(dataName + ".stall", String.class) == "true") {
						} else if (loadData(dataName)) {
							isStalled = false;
						}
					}
				}
				if (isStalled) {
					synchronized(blackboard) {
						blackboard.wait(250);
					}
				}
			}
			// Only decoderThread runs this loop; the loader thread drops through it after its own
			// loop ends.
			while (decoderThread == Thread.currentThread() && !blackboard.isDead()) {
				// Decoding runs only while the applet reports it is idle or a pause is pending, so
				// a pause is answered promptly; otherwise the thread sleeps 50 ms and checks
				// again.
				if (MesonApplet.appletIsIdle() || pauseRequested) {
					// Yay, we got some leftover CPU time!
				} else {
					Thread.sleep(50);
					continue;
				}
				if (pauseRequested) {
					synchronized(blackboard) {
						decoderPaused = true;
						blackboard.notifyAll();
						while (pauseRequested && decoderThread == Thread.currentThread() && !blackboard.isDead()) {
							blackboard.wait();
						}
					}
					decoderPaused = false;
				}
				// Each non-stalled instance with a stream gets one decodeNext step per pass; when
				// no step reports work, the thread waits up to one second.
				boolean isEmpty = true;
				FastVector vector = blackboard.getInstances("Data");
				if (vector != null) {
					for (int i = 0; i < vector.size(); i++) {
						String dataName = (String)vector.get(i);
						if (blackboard.getGlobal(dataName + ".stall", String.class) == "true") {
						} else {
							String streamName = dataName + ".stream";
							MesonInputStream stream = (MesonInputStream)blackboard.getGlobal(streamName, MesonInputStream.class);
							if (stream != null && stream.decodeNext()) {
								isEmpty = false;
							}
						}
					}
				}
				if (isEmpty) {
					synchronized(blackboard) {
						blackboard.wait(1000);
					}
				}
			}
		} catch (InterruptedException e) { }
	}

	/**
	 * Loading data:
	 *   - if in state NEW, then start loading data by setting state to OPEN
	 *   - if in state OPEN, then read & parse. set state to CLOSED if EOF.
	 *     Also handle .reset flag at this point.
	 *   - otherwise, handle reset flag and possibly set state to NEW
	 */
	private boolean loadData(String dataName) {
		// Returns true only while the instance is _OPEN, meaning a read step ran or the stream was
		// just closed. A _NEW instance that could not open, any other state, and any failure
		// return false, which run() counts as stalled.
		try {
			String state = (String)blackboard.getGlobal(dataName + ".state", String.class);
			if (state == "_NEW") {
				blackboard.setGlobal(dataName + ".reset", "false");
				String urlString = (String)blackboard.getGlobal(dataName + ".url", String.class);
				// An empty .url leaves the instance in _NEW without taking a permit, so it is
				// tried again on each loader pass.
				if (urlString == "") {
					return false;
				}
                // With no free permit the state also stays _NEW; loading starts on a later pass,
                // once another stream has released a permit.
                if (!tryAcquire()) {
                    return false;
                }
				// Get the URL!
				for (int tries = 0; tries < 10; ++tries) {
					try {
						// The .url value is resolved against Meson.documentBase, so a relative
						// path is taken from the page's location.
						URL url = new URL(new URL((String)blackboard.getGlobal("Meson.documentBase", String.class)), urlString);
						URLConnection connection = url.openConnection();
						if (tries > 0) {
							// try again!
							connection.setUseCaches(false);
						}
						InputStream is = connection.getInputStream();
						blackboard.setGlobal(dataName + ".contentLength", new Double(connection.getContentLength()));
						// Without a Content-Encoding header, the charset comes from Content-Type.
						// For "text/html; charset=UTF-8; x", the text after charset= is "UTF-8;
						// x", and cutting it at the semicolon leaves "UTF-8". Without charset= the
						// encoding stays null.
						String encoding = connection.getContentEncoding();
						if (encoding == null) {
							encoding = connection.getContentType();
							if (encoding != null) {
								int pos = encoding.lastIndexOf("charset=");
								if (pos == -1) {
									encoding = null;
								} else {
									encoding = encoding.substring(pos + "charset=".length());
									pos = encoding.indexOf(';');
									if (pos > 0) encoding = encoding.substring(0, pos);
								}
							}
						}
						if (encoding != null) {
							encoding = encoding.trim();
						}
						// Increase buffer size if local filesystem
						BufferedInputStream bis = new BufferedInputStream(is, (url.getProtocol().equals("file") ? 1024 : 16) * 1024);
						// Stored under .stream, where the decoder thread also finds it; a .parse
						// value of "true" is passed on as a flag.
						blackboard.setGlobal(dataName + ".stream", new MesonInputStream(blackboard, dataName, bis, url.toString(), blackboard.getGlobal(dataName + ".parse", String.class) == "true", encoding, null));
						// Updating the local state as well lets this same call fall into the _OPEN
						// branch and read the first chunk at once.
						blackboard.setGlobal(dataName + ".state", state = "_OPEN");
						break;
					} catch (NullPointerException e) {
						// Retry; rethrow on the last attempt.
						if (tries < 9) continue;
						throw e;
					} catch (AccessControlException e) {
						// Retry; rethrow only when it happens on the second attempt.
						if (tries != 1) continue;
						throw e;
					}
				}
			}
			if (state == "_OPEN") {
				MesonInputStream stream = (MesonInputStream)blackboard.getGlobal(dataName + ".stream", MesonInputStream.class);
				boolean hasMore = false;
				// Any reset value other than "false" skips reading, so hasMore stays false and the
				// stream is closed in this call.
				if (blackboard.getGlobal(dataName + ".reset", String.class) == "false") {
					hasMore = stream.readNext();
					blackboard.setGlobal(dataName + ".bytesRead", new Double(stream.bytesRead));
				}
				if (!hasMore) {
					stream.close();
					blackboard.setGlobal(dataName + ".state", "_CLOSED");
					// After the close, contentLength is replaced by the bytes actually read, so it
					// is exact even when the server reported no length (-1).
					blackboard.setGlobal(dataName + ".contentLength", new Double(stream.bytesRead));
                    releasePermit();
				}
				return true;
			}
			// For states other than _NEW and _OPEN, a reset flag sends the instance back to _NEW.
			// It blanks every global named in .fileList, starts a fresh list and resets the
			// parser, so the data loads again from scratch.
			if (blackboard.getGlobal(dataName + ".reset", String.class) == "true") {
                blackboard.setGlobal(dataName + ".state", "_NEW");
				FastVector fileList = (FastVector)blackboard.getGlobal(dataName + ".fileList", FastVector.class);
				for (int i = 0; i < fileList.size(); i++) {
					String fileName = (String)fileList.get(i);
					blackboard.setGlobal(dataName + "." + fileName, "");
				}
				blackboard.setGlobal(dataName + ".fileList", new FastVector(8, 8));
				MesonInputStream stream = (MesonInputStream)blackboard.getGlobal(dataName + ".stream", MesonInputStream.class);
				if (stream != null) {
					stream.resetParser();
				}
			}
		} catch (Exception e) {
			// On any failure the instance is marked _FAILED, the exception is kept in
			// .errorMessage, the stream is closed if present and a permit is released.
			e.printStackTrace();
			System.err.println("Problem loading data for " + dataName + ": " + e);
			blackboard.setGlobal(dataName + ".state", "_FAILED");
			blackboard.setGlobal(dataName + ".errorMessage", e);
			try {
				MesonInputStream stream = (MesonInputStream)blackboard.getGlobal(dataName + ".stream", MesonInputStream.class);
				stream.close();
			} catch (Exception e2) { }
            releasePermit();
		}
		return false;
	}




	/**
	 * init() is called once, first of all.
	 */
	public void init(final Blackboard blackboard) throws MesonException {
		// Stores the blackboard and registers the function names that builtIn handles. It then
		// loads the raster.txt script resource, turning an IOException into a MesonException.
		this.blackboard = blackboard;
		blackboard.registerFunctionHandlers(new String[] {
			"Raster.alpha",
			"Raster.formatFloat",
			"Raster.newImage",
			"Raster.paintImage",
			"Raster.tick",
			"Raster.updateMouse",
			"Raster.checksum",
			"Raster.embedFont",
			"Raster.unload",
			"Raster.reload"
		}, this);
		try {
			blackboard.load("Raster Gluon", getClass().getResourceAsStream("raster.txt"));
		} catch (java.io.IOException e) {
			throw new MesonException("Unable to load raster.txt");
		}
		// Copies each Applet instance's size to its Display counterpart; substring(6) drops the
		// six-letter prefix, so "Applet2" maps to "Display2".
		FastVector vector = blackboard.getInstances("Applet");
		for (int i = 0; i < vector.size(); i++) {
			String applet = (String)vector.get(i);
			Double width = (Double)blackboard.getGlobal(applet + ".width", Double.class);
			Double height = (Double)blackboard.getGlobal(applet + ".height", Double.class);
			String display = "Display" + applet.substring(6);
			blackboard.setGlobal(display + ".width", width);
			blackboard.setGlobal(display + ".height", height);
		}
		this.reinit(blackboard);
	}

	/**
	 * reinit() is called after init().
	 * Starts the data loader and wavelet decoder threads.
	 */
	public void reinit(Blackboard blackboard) {
		// Each field is assigned before its thread starts, because run() identifies its loop by
		// comparing the current thread with these fields.
		loaderThread = new Thread(this, "Meson Data Loader");
		loaderThread.start();
		decoderThread = new Thread(this, "Meson Wavelet Decoder");
		decoderThread.start();
	}

	/**
	 * destroy() closes all data streams and stops the background threads.
	 */
	public void destroy(Blackboard blackboard) {
		// Streams are closed while both threads are parked. The threads leave their loops once
		// they see these fields set to null.
		this.closeAllDataStreams();
		loaderThread = null;
		decoderThread = null;
	}

	/**
	 * restoring() closes all data streams.
	 */
	public void restoring(Blackboard blackboard) {
		this.closeAllDataStreams();
	}

	/**
	 * Built-in functions.
	 */
	public Object builtIn(Blackboard blackboard, String fn) throws Exception {
		// Names are matched with ==, which fits the interned literals registered in init; a name
		// not matched by any branch returns "".
		if (fn == "Raster.newImage") {
			String scene = (String)blackboard.getLocal("arg", String.class);
			return new MesonRaster(blackboard, this, scene);
		} else if (fn == "Raster.paintImage") {
			MesonRaster raw = (MesonRaster)blackboard.getLocal("arg", MesonRaster.class);
			raw.draw(null, null);
			return "";
		} else if (fn == "Raster.updateMouse") {
			MesonRaster raw = (MesonRaster)blackboard.getLocal("arg", MesonRaster.class);
			if (raw != null) {
				// The raster under the mouse supplies a cursor name; an empty result falls back to
				// Image.Class.cursor.
				String useCursor = raw.pickRaster(raw.getMouseLocation());
				if (useCursor == "") {
					useCursor = (String)blackboard.getGlobal("Image.Class.cursor", String.class);
				}
				raw.setUseCursor(useCursor);
			}
			return "";
		} else if (fn == "Raster.alpha") {
			// The top eight bits of an ARGB int become a fraction from 0 to 1; 0x80FFFFFF gives
			// 128/255, about 0.502. The unsigned shift keeps alpha 255 from turning negative.
			int a = ((Integer)blackboard.getLocal("arg", Integer.class)).intValue();
			return new Double((a >>> 24) / 255.0);
		} else if (fn == "Raster.checksum") {
			FastVector arg = (FastVector)blackboard.getLocal("arg", FastVector.class);
			// Each argument is evaluated to a double, and its 64-bit pattern is fed to CRC32 one
			// byte at a time, lowest byte first. An empty list returns "" instead of a number.
			if (arg.size() == 0) {
				return "";
			} else {
				java.util.zip.CRC32 crc = new java.util.zip.CRC32();
				for (int i = 0; i < arg.size(); i++) {
					double d = ((Double)blackboard.evaluate(arg.get(i), Double.class)).doubleValue();
					long l = Double.doubleToLongBits(d);
					for (int j = 0; j < 64; j += 8) {
						crc.update((int)((l >> j) & 0xff));
					}
				}
				return new Double(crc.getValue());
			}
		} else if (fn == "Raster.embedFont") {
			String name = (String)blackboard.getLocal("name", String.class);
			FastVector ttf = (FastVector)blackboard.getLocal("ttf", FastVector.class);
			// embedFont is reached by reflection through invokeAWT with a null receiver, which
			// works because the method is static.
			blackboard.invokeAWT(this.getClass().getMethod("embedFont", new Class[] { Blackboard.class, String.class, FastVector.class }),
							  null, new Object[] { blackboard, name, ttf });
			return "";
		} else if (fn == "Raster.formatFloat") {
			Double number = (Double)blackboard.getLocal("value", Double.class);
			String format = (String)blackboard.getLocal("format", String.class);
			int minInt = 0, minFrac = 0;
			// The format is "int.frac": "3.2" means at least three integer digits and exactly two
			// fraction digits. "05" has no dot, so minInt is 5 and the leading zero turns grouping
			// off, printing 42 as "00042". Separators follow the default locale.
			int pos = format.indexOf('.');
			if (pos == -1) {
				minInt = Integer.parseInt(format);
			} else {
				minInt = Integer.parseInt(format.substring(0, pos));
				minFrac = Integer.parseInt(format.substring(pos + 1));
			}
			// A minimum below 1, as in "0.2", still keeps one integer digit, so 0.5 prints as
			// "0.50".
			if (minInt < 1) {
				numberFormat.setMinimumIntegerDigits(1);
				numberFormat.setMaximumIntegerDigits(1000);
			} else {
				if (format.startsWith("0")) {
					numberFormat.setGroupingUsed(false);
				} else {
					numberFormat.setGroupingUsed(true);
				}
				numberFormat.setMinimumIntegerDigits(minInt);
				numberFormat.setMaximumIntegerDigits(1000);
			}
			// Setting equal minimum and maximum fraction digits fixes the number of decimals and
			// rounds away any extra ones.
			numberFormat.setMinimumFractionDigits(minFrac);
			numberFormat.setMaximumFractionDigits(minFrac);
			return numberFormat.format(number.doubleValue());
		} else if (fn == "Raster.unload") {
			((MesonRaster)blackboard.getLocal("arg", MesonRaster.class)).unload();
			return "";
		} else if (fn == "Raster.reload") {
			((MesonRaster)blackboard.getLocal("arg", MesonRaster.class)).reload();
			return "";
		} else if (fn == "Raster.tick") {
			// Each enabled Anim instance moves every attribute named in .attr one frame toward the
			// matching .goal value, using Meson.frameStep as the frame length dt.
			FastVector vector = blackboard.getInstances("Anim");
			double dt = ((Double)blackboard.getGlobal("Meson.frameStep", Double.class)).doubleValue();
			for (int i = 0; i < vector.size(); i++) {
				String instance = (String)vector.get(i);
				if (blackboard.getGlobal(instance + ".enabled", String.class) == "false") {
				} else try {
					FastVector attr = (FastVector)blackboard.getGlobal(blackboard.newStringPair(instance, ".attr"), FastVector.class);
					FastVector goal = (FastVector)blackboard.getGlobal(blackboard.newStringPair(instance, ".goal"), FastVector.class);
					double threshold = ((Double)blackboard.getGlobal(blackboard.newStringPair(instance, ".threshold"), Double.class)).doubleValue();
					double modulus = ((Double)blackboard.getGlobal(blackboard.newStringPair(instance, ".modulus"), Double.class)).doubleValue();
					// attr and goal are paired by index, so a length mismatch is reported instead
					// of reading past the end of the shorter list.
					if (attr.size() != goal.size()) throw new MesonException(instance + " attr (" + attr + ") and goal (" + goal + ") are different lengths");
					for (int j = 0; j < attr.size(); j++) {
						Object attrName = attr.get(j);
						if (attrName == "") continue;
						String name = (String)blackboard.evaluate(attrName, String.class);
						double to = ((Double)blackboard.evaluate(goal.get(j), Double.class)).doubleValue();
						double old = ((Double)blackboard.getGlobal(name, Double.class)).doubleValue();
						// With a positive modulus, old is shifted by whole periods to the copy
						// nearest the goal. With modulus 360, old 350 and to 10, the distance 340
						// is above 180 and fastRound(0.944) is 1, so old becomes -10 and the value
						// moves 20 forward instead of 340 back.
						if (modulus > 0) {
							double distance = old - to;
							if (distance > 0.5 * modulus) {
								old -= modulus * fastRound(distance / modulus);
							} else if (distance < -0.5 * modulus) {
								old += modulus * fastRound(-distance / modulus);
							}
						}
						if (old == to) continue;
						double smooth = ((Double)blackboard.getGlobal(blackboard.newStringPair(instance, ".smooth"), Double.class)).doubleValue();
						double rate = ((Double)blackboard.getGlobal(blackboard.newStringPair(instance, ".rate"), Double.class)).doubleValue();
						// A rate of 0 or less means no speed limit, and a smooth of 0 or less
						// means a scale of 0, so the value heads straight for the goal. Raising
						// smooth to the power dt scales the easing with frame length. With smooth
						// 0.5, dt 1, old 0 and to 10, animate is 5, and rate 2 then clamps it to
						// 2.
						double maxDelta = rate <= 0 ? Double.POSITIVE_INFINITY : rate * dt;
						double trunkScale = smooth <= 0 ? 0 : Math.pow(smooth, dt);
						double animate = to * (1 - trunkScale) + old * trunkScale;
						// Clamp the step to the rate limit and snap to the goal within the threshold
						if (animate > old) {
							if (animate - old > maxDelta) animate = old + maxDelta;
							if (to - old < threshold) animate = to;
						} else {
							if (old - animate > maxDelta) animate = old - maxDelta;
							if (old - to < threshold) animate = to;
						}
						// MesonApplet.appletSetBusy is called on every frame in which a
						// highPriority instance still moves.
						if ("true" == blackboard.getGlobal(blackboard.newStringPair(instance, ".highPriority"), String.class)) {
							MesonApplet.appletSetBusy();
						}
						blackboard.setGlobal(name, new Double(animate));
						// autoDisable only triggers once animate equals the goal exactly, which
						// the threshold snap makes reachable.
						if (animate == to && "true" == blackboard.getGlobal(blackboard.newStringPair(instance, ".autoDisable"), String.class)) {
							blackboard.setGlobal(instance + ".enabled", "false");
						}
					}
				} catch (Exception e) {
					// On any failure, the instance's .attr is overwritten with "" and the error is
					// rethrown with the instance name in front, keeping the nested cause.
					blackboard.setGlobal(instance + ".attr", "");
					if (e instanceof MesonException) {
						MesonException f = (MesonException)e;
						throw new MesonException(instance + ":\n" + f.getMessage(), f.nested);
					} else {
						throw new MesonException(instance + ":\n", e);
					}
				}
			}
			// After all animations step, each Image instance with a .javaRaster gets update(), so
			// every raster sees this frame's values.
			vector = blackboard.getInstances("Image");
			for (int i = 0; i < vector.size(); i++) {
				String instance = (String)vector.get(i);
				MesonRaster mraw = (MesonRaster)blackboard.getGlobal(blackboard.newStringPair(instance, ".javaRaster"), MesonRaster.class);
				if (mraw != null) {
					mraw.update();
				}
			}
		}
		return "";
	}


	/**
	 * Returns a drawing context for one shared offscreen image of at least 1536 x 384 pixels,
	 * grown only when a request exceeds it; a request for 2000 x 300 asks for 2000 x 384. The old
	 * context is disposed and the old image flushed before they are replaced, and null is returned
	 * if the blackboard cannot create an image.
	 */
	public java.awt.Graphics getOffscreenGraphics(final int width, final int height) {
		int desiredWidth = width;
		int desiredHeight = height;
		if (desiredWidth < 1536) desiredWidth = 1536;
		if (desiredHeight < 384) desiredHeight = 384;

		// Reuse the same image buffer repeatedly, growing it as needed
		// but otherwise not creating/destroying it.

		if (image == null || image.getWidth(null) < desiredWidth || image.getHeight(null) < desiredHeight) {
			if (graphics != null) {
				graphics.dispose();
				graphics = null;
			}
			if (image != null) {
				image.flush();
				image = null;
			}

			image = blackboard.createImage(desiredWidth, desiredHeight);
			if (image == null) { return null; }
			graphics = image.getGraphics();
		}
		return graphics;
	}

	/**
	 * Font embedding is off on JVMs whose java.version starts with 1.1 or 1.2, and any later error
	 * also turns it off. Font.createFont and deriveFont are found by reflection on first use.
	 */
	private static boolean fontsEnabled = !System.getProperty("java.version").startsWith("1.1") && !System.getProperty("java.version").startsWith("1.2");
	/**
	 * Keys are the font name followed by the style number.
	 */
	private static FastHashtable embeddedFonts = new FastHashtable(251);
	private static java.lang.reflect.Method createFontMethod = null;
	private static java.lang.reflect.Method deriveFontMethod = null;

	/**
	 * ttf holds up to four font byte arrays in the order plain, bold, italic, bold italic. Missing
	 * entries fall back: bold and italic to plain, bold italic to bold. Every Image instance with
	 * non-empty .text is then flagged for rebuild, even when ttf is empty.
	 */
	public static void embedFont(Blackboard blackboard, String name, FastVector ttf) {
		if (!fontsEnabled) return;
		try {
			if (createFontMethod == null) {
				createFontMethod = Font.class.getMethod("createFont", new Class[] { Integer.TYPE, InputStream.class });
				deriveFontMethod = Font.class.getMethod("deriveFont", new Class[] { Float.TYPE });
			}
			if (ttf.size() > 0) {
				System.out.println("Embedded font: " + name);
				Font base = (Font)createFontMethod.invoke(null, new Object[] { new Integer(Font.TRUETYPE_FONT), new ByteArrayInputStream(deobfuscate((byte[])ttf.get(0))) });
				Font bold = base;
				if (ttf.size() > 1) {
					bold = (Font)createFontMethod.invoke(null, new Object[] { new Integer(Font.TRUETYPE_FONT), new ByteArrayInputStream(deobfuscate((byte[])ttf.get(1))) });
				}
				Font italic = base;
				if (ttf.size() > 2) {
					italic = (Font)createFontMethod.invoke(null, new Object[] { new Integer(Font.TRUETYPE_FONT), new ByteArrayInputStream(deobfuscate((byte[])ttf.get(2))) });
				}
				Font bolditalic = bold;
				if (ttf.size() > 3) {
					bolditalic = (Font)createFontMethod.invoke(null, new Object[] { new Integer(Font.TRUETYPE_FONT), new ByteArrayInputStream(deobfuscate((byte[])ttf.get(3))) });
				}
				// With Font.PLAIN 0, BOLD 1 and ITALIC 2, a font named X is stored under X0
				// through X3.
				embeddedFonts.put(name + Font.PLAIN, base);
				embeddedFonts.put(name + Font.BOLD, bold);
				embeddedFonts.put(name + Font.ITALIC, italic);
				embeddedFonts.put(name + (Font.BOLD | Font.ITALIC), bolditalic);
			}
			FastVector vector = blackboard.getInstances("Image");
			if (vector != null) {
				for (int i = 0; i < vector.size(); i++) {
					String imageInstance = (String)vector.get(i);
					if (blackboard.getGlobal(imageInstance + ".text", String.class) == "") {
					} else {
						blackboard.setGlobal(imageInstance + ".rebuild", "true");
					}
				}
			}
		} catch (Throwable e) {
			// Any Throwable, reflection failures included, turns embedding off for all later
			// calls.
			e.printStackTrace();
			fontsEnabled = false;
		}
	}

	/**
	 * Derives the stored font for name and style at the requested size. Returns null when
	 * embedding is off, when that style was never stored, or when derivation fails, which also
	 * turns embedding off.
	 */
	public static Font getEmbeddedFont(String name, int style, int size) {
		if (!fontsEnabled) return null;
		Font base = (Font)embeddedFonts.get(name + style);
		if (base == null) return null;
		try {
			Font d = (Font)deriveFontMethod.invoke(base, new Object[] { new Float(size) });
			return d;
		} catch (Throwable e) {
			e.printStackTrace();
			fontsEnabled = false;
			return null;
		}
	}




	/**
	 * The cast truncates toward zero, which is already the ceiling for negatives and whole
	 * numbers, so only positive fractions get one added; 2.3 gives 3 and -2.3 gives -2.
	 */
	public static final int fastCeil(float v) {
		int b = (int)v;
		return ((v < 0) || (v == b)) ? b : b + 1;
	}

	public static final int fastCeil(double v) {
		int b = (int)v;
		return ((v < 0) || (v == b)) ? b : b + 1;
	}

	/**
	 * Works the mirror way: positives keep the truncation and negative fractions lose one, so 2.3
	 * gives 2 and -2.3 gives -3.
	 */
	public static final int fastFloor(float v) {
		int b = (int)v;
		return ((v > 0) || (v == b)) ? b : b - 1;
	}

	public static final int fastFloor(double v) {
		int b = (int)v;
		return ((v > 0) || (v == b)) ? b : b - 1;
	}

	/**
	 * Rounds half up by flooring v + 0.5, so 2.5 gives 3 and -2.5 gives -2.
	 */
	public static final int fastRound(double v) {
		return fastFloor(v + 0.5);
	}

	public static final int fastRound(float v) {
		return fastFloor(v + 0.5f);
	}

	public static final float fastAbs(float v) {
		return (v < 0.0) ? (float)(-v) : v;
	}

	public static final float fastMin(float a, float b) {
		return (a < b) ? a : b;
	}

	public static final double fastMin(double a, double b) {
		return (a < b) ? a : b;
	}

	public static final int fastMin(int a, int b) {
		return (a < b) ? a : b;
	}

	public static final float fastMax(float a, float b) {
		return (a > b) ? a : b;
	}

	public static final double fastMax(double a, double b) {
		return (a > b) ? a : b;
	}

	public static final int fastMax(int a, int b) {
		return (a > b) ? a : b;
	}



	/**
	 * One state is shared by all the fastRand methods and by every caller, and each draw replaces
	 * it.
	 */
	private static int randomState = 0;

	/**
	 * Returns the previous state, so a caller can reseed, draw a repeatable sequence and then
	 * restore the old state.
	 */
	public static final int fastRandSeed(int newSeed) {
		int oldState = randomState;
		randomState = newSeed;
		return oldState;
	}
	/**
	 * For a state from 0 to 714024, the product stays below 2^31 and the next state fits in 20
	 * bits. Shifting by 20 - bitCount therefore leaves a value below 2^bitCount; bitCount 4 gives
	 * 0 to 10.
	 */
	public static final int fastRandBits(int bitCount) {
		randomState = (randomState * 1366 + 150889) % 714025;
		return randomState >> (20 - bitCount);
	}
	/**
	 * Dividing by the largest possible state maps the result onto 0 to 1, with both ends included.
	 */
	public static final double fastRandDouble() {
		randomState = (randomState * 1366 + 150889) % 714025;
		return randomState / 714024.0;
	}

	// Pseudorandom permutation driven by a linear congruential generator
	// seeded with the length.
	private static int[] permutation(int length) {
		int newState = length;
		int[] p = new int[length];
		// Initialize the permutation array
		for (int i = 0; i < length; i++) {
			p[i] = i;
		}
		// Shuffle it.
		for (int i = 0; i < length; i++) {
			newState = (newState * 1366 + 150889) % 714025;
			int j = newState % length;
			int temp = p[i];
			p[i] = p[j];
			p[j] = temp;
		}
		return p;
	}

	/**
	 * Reorders the bytes by permutation(length) and appends an eight-byte marker, so the result is
	 * eight bytes longer. Input longer than eight bytes that already ends with the marker is
	 * returned as is. With the length-3 permutation {2, 1, 0}, the bytes abc become cba followed
	 * by the marker.
	 */
	public static byte[] obfuscate(byte[] data) {
		int dataLength = data.length;
		// check for an existing signature
		if (dataLength > 8 && data[dataLength-1] == 'n' && data[dataLength-2] == 'o' && data[dataLength-3] == 'a' && data[dataLength-4] == 'k' && data[dataLength-5] == 'N' && data[dataLength-6] == 'O' && data[dataLength-7] == 'A' && data[dataLength-8] == 'K') {
			return data;
		}
		int[] permutation = permutation(dataLength);
		byte[] result = new byte[dataLength + 8];
		// Apply the permutation to the data
		for (int i = 0; i < dataLength; i++) {
			result[i] = data[permutation[i]];
		}
		// Add an identifying postfix
		result[dataLength++] = 'K';
		result[dataLength++] = 'A';
		result[dataLength++] = 'O';
		result[dataLength++] = 'N';
		result[dataLength++] = 'k';
		result[dataLength++] = 'a';
		result[dataLength++] = 'o';
		result[dataLength++] = 'n';
		return result;
	}

	private static byte[] deobfuscate(byte[] data) {
		int dataLength = data.length;
		// Check for the identifying postfix
		if (dataLength <= 8 || data[dataLength-1] != 'n' || data[dataLength-2] != 'o' || data[dataLength-3] != 'a' || data[dataLength-4] != 'k' || data[dataLength-5] != 'N' || data[dataLength-6] != 'O' || data[dataLength-7] != 'A' || data[dataLength-8] != 'K') {
			return data;
		}
		dataLength -= 8;
		int[] p = permutation(dataLength);
		// Apply the inverse permutation to the data, leaving off the postfix
		byte[] result = new byte[dataLength];
		for (int i = 0; i < dataLength; i++) {
			result[p[i]] = data[i];
		}
		return result;
	}
}
