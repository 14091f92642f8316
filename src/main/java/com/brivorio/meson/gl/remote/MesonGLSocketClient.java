/*
 * Remote-display client that connects to a render server, requests screen frames, decodes them and
 * paints the newest one with a fading touch cursor, optional local zoom buttons and a status line.
 * start() launches worker threads named by index; each runs runTCP_HTTP, which logs on, reads a
 * session id, sends a batch of screen requests and then loops reading responses into pooled
 * decoders. update() on the AWT thread takes decoded frames off decoderQueue, puts the previous
 * decoder back in freeDecoders and draws the frame. Mouse and key events become mouse requests or
 * tunnel commands, and idle time drives a timeout dialog and an optional restart redirect. Frame
 * hand-off, the decoder pool and the HTTP response slot are guarded by the instance monitor, and
 * AWT changes asked for from other threads are queued in pendingInvocations and run in the next
 * update().
 */
package com.brivorio.meson.gl.remote;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Vector;

public class MesonGLSocketClient extends Applet implements Runnable, MouseListener, MouseMotionListener, WindowListener, KeyListener,
		ActionListener {

	/**
	 * Toggled by the 'L' test-mode key; gates nearly all diagnostic printing, including stack
	 * traces of exceptions that are otherwise swallowed.
	 */
	public boolean LOG = false;
	private String appVersion = "5.3";
	/**
	 * Set in init() when java.version starts with "1.1"; disables audio setup and the hand cursor,
	 * and makes the first screen request carry JAVA_1_REQUEST once, tracked by javaRequestSent.
	 */
	private boolean oldJava = false;
	private boolean javaRequestSent;
	/**
	 * Set by the instance initializer to the most recently constructed client; the retry monitor
	 * and decodeStream reach updateCount and waitForUpdate through it.
	 */
	private static MesonGLSocketClient instance;
	/**
	 * Incremented by update() each time a frame is shown in HTTP mode; the retry monitor compares
	 * snapshots taken 5 s apart to detect a stall, and waitForUpdate blocks until it changes.
	 */
	private int updateCount = 0;
	public boolean HTTP_TUNNELING = true;
	private boolean audioEnabled = true;
	/**
	 * Set by the 'U' test-mode key; the response loop then sends a fresh batch of advance requests
	 * and clears it.
	 */
	private boolean advanceNeeded = false;
	/**
	 * Number of the last frame shown in HTTP mode, seeded by establishSession; isNextFrameReady
	 * accepts only frameNo + 1 as the next frame.
	 */
	private int frameNo = 0;
	/**
	 * True while the head of decoderQueue is not the next frame in sequence; keeps update()
	 * scheduling repaints until the missing frame arrives.
	 */
	private boolean waitingForFrame;
	/**
	 * Captured from the AWT thread on the first update(); each DecodingThread runs one priority
	 * step below it.
	 */
	private int threadPriority;
	private boolean magnifierSet = false;
	/**
	 * Magnifier width and height are fractions of the window sent with every mouse request; a
	 * magnifier_width of 25 or "25%" becomes 0.25.
	 */
	private float magnifierWidth = 0.25f;
	private float magnifierHeight = 0.3f;
	private long magnifierDelay = 3000;
	private boolean fullMagnifier = false;
	/**
	 * Number of TCP connections and worker threads; the per-connection arrays below are sized from
	 * it when the client is constructed.
	 */
	public static int CONN_COUNT = 3;
	public static int BUFFER_SIZE = 16777216;
	private int port;
	public static int IPTOS_LOWCOST = 0x2;
	public static int IPTOS_RELIABILITY = 0x4;
	public static int IPTOS_THROUGHPUT = 0x8;
	public static int IPTOS_LOWDELAY = 0x10;

	private int sampleCount = 5;
	private int testCode = 777;
	private boolean testMode = false;

	private int socketTimeout = 2000;

	/**
	 * How many screen requests sendAdvanceRequests fires before the loop waits on responses;
	 * raised to 5 in HTTP mode and adjustable with the '+' and '-' test keys.
	 */
	public int ADVANCE_REQUESTS_COUNT = 4;

	private static boolean unusedFlag = false;

	private String mode = "Primary";
	private boolean mouseEnabled = true;

	private boolean localZoom = false;
	private boolean serverInPrimaryMode = false;

	/**
	 * Request codes, each written as a short followed by the session id; sendScreenRequest puts
	 * any pending one-shot codes first and SCREEN_REQUEST last in the same buffer.
	 */
	public static final int SCREEN_REQUEST = 0;
	public static final int MOUSE_REQUEST = 1;
	public static final int PING_REQUEST = 2;
	public static final int LOGON_REQUEST = 3;
	public static final int LOGOFF_REQUEST = 4;
	public static final int ALIVE_REQUEST = 5;
	public static final int SIMULATE_TIMEOUT_REQUEST = 6;
	public static final int PFRAME_REQUEST = 7;
	public static final int LIMIT_FPS_REQUEST = 8;
	public static final int BENCHMARKING_REQUEST = 9;
	public static final int LOW_QUALITY_REQUEST = 10;
	public static final int AUDIO_LATENCY = 11;
	public static final int DYNAMIC_PROGRESSIVE_REQUEST = 12;
	public static final int SYNC_RESPONSE = 13;
	public static final int JAVA_1_REQUEST = 15;
	public static final int ADVANCE_ENCODING = 16;

	/**
	 * Cleared when the multi_port parameter is "yes"; then each thread connects to port +
	 * threadIndex, otherwise all threads share one port and announce their index as the first
	 * byte.
	 */
	private static boolean multiPort = true;
	private boolean timeoutRequested = false;
	private boolean fpsLimitRequested = false;
	private boolean benchmarkRequested = false;
	private boolean progressiveRequested = false;
	private boolean syncRequested = false;
	private boolean qualityToggled = false;
	private boolean quality90 = true;
	private boolean advancedRequested;
	/**
	 * Sentinel values read where a session id is expected: WAIT_RESPONSE is skipped, LOG_ACTION is
	 * followed by a short length and that many message bytes.
	 */
	public static long WAIT_RESPONSE = -5913879499330703891L;
	public static long LOG_ACTION = -5931894172722287190L;
	/**
	 * Maximum mouse moves forwarded per second; 100 allows one every 10 ms, and HTTP mode lowers
	 * it to 30, about one every 33 ms.
	 */
	private int mouseRate = 100;
	private boolean stopped = false;
	/**
	 * Sent with each screen request; reset to -1 on reconnect or when all connections drop, set to
	 * 0 after the first advance request and to the shown frame's number in update().
	 */
	private volatile int lastFrameNo = -1;
	private Thread thread;

	private int frameWidth, frameHeight;
	private int offsetX, offsetY;
	private Integer lock = new Integer(0);

	private int framesCount;
	private int bytesCount;
	private float totalMbytes = 0;
	private int eventCount;
	private long lastSecond;

	/**
	 * A decoder cycles from freeDecoders, to a network or decoding thread that fills it, to
	 * decoderQueue, to currentDecoder while displayed, and back to freeDecoders when replaced.
	 */
	MesonGLScreenCastDecoder currentDecoder = new MesonGLScreenCastDecoder();
	private Vector decoderQueue = new Vector();
	private Vector freeDecoders = new Vector();
	private StatQueue statQueue = new StatQueue();

	/**
	 * bufferImage holds the decoded frame at frame size; renderImage is a second copy with the
	 * cursor drawn over it, so the cursor never marks bufferImage.
	 */
	private Image bufferImage;
	private Image renderImage;

	private boolean mouseWasPressed;
	private long lastMouseTime;
	/**
	 * After a release the cursor stays visible this many milliseconds with fading alpha; 300 ms
	 * after release alpha is 0.5.
	 */
	private long fadeMillis = 600;

	private float cursorRelX, cursorRelY;
	private int pressX, pressY;
	private int spareX, spareY;
	private int spareW, spareH;
	private boolean moved;

	/**
	 * Region of the server's source image requested in each screen request; zoomScale is the
	 * source size divided by this region's size.
	 */
	private Rectangle viewRect = new Rectangle();
	/**
	 * Snapshot of viewRect when a meta-drag pan starts; moveViewport offsets from it rather than
	 * from the current rectangle.
	 */
	private Rectangle dragStartRect = new Rectangle();
	private float zoomScale = 1;
	private int dragStartX, dragStartY;
	private int spareLeft;
	private int sourceWidth;
	private int sourceHeight;
	private MesonGLClientHandCursor handCursor;
	private boolean connectionLost;
	/**
	 * Cleared after the first frame response is handled; while set the status message blinks and
	 * the retry monitor may redirect after restartTimeout.
	 */
	private boolean awaitingFirstResponse = true;
	/**
	 * Milliseconds without a first response, or since all connections were lost, before
	 * redirecting to restartUrl; restart_timeout is given in seconds.
	 */
	private int restartTimeout = 15000;
	private String restartUrl;
	private long lostSince;
	private long startTime = System.currentTimeMillis();

	private Image zoomInIcon;
	private Image zoomOutIcon, zoomOutDisabledIcon;
	private Image homeIcon, homeDisabledIcon;
	private Image maximizeIcon;
	private Image minimizeIcon;

	private Rectangle zoomInBounds = new Rectangle();
	private Rectangle zoomOutBounds = new Rectangle();
	private Rectangle homeBounds = new Rectangle();
	private Rectangle maximizeBounds = new Rectangle();

	private boolean blinkToggle;

	private boolean serverBusy;

	/**
	 * Indexed by thread index. In HTTP mode only slot 0 of socketInputs is used, holding the
	 * stream of the current HTTP response, handed over through setHTTPResponse and
	 * closeHttpResponse.
	 */
	private Socket sockets[] = new Socket[CONN_COUNT];
	private DataInputStream socketInputs[] = new DataInputStream[CONN_COUNT];
	private DataOutputStream socketOutputs[] = new DataOutputStream[CONN_COUNT];
	private long sessionId;
	private Container dialogParent;
	/**
	 * Each element is a {Method, target, args} triple queued by invokeAWT and invoked at the start
	 * of the next update().
	 */
	private Vector pendingInvocations;
	private int maxWidth = 970, maxHeight = 650;
	private String maxTitle = "v-Connect";
	private boolean repaintNeeded;

	private boolean runningAsApp;
	private int screenWidth, screenHeight;
	private String statusText;
	private boolean pingPending;
	public static int PING_LENGTH = 65536;
	private boolean showBattery = false;
	private int batteryMinutes;
	private long lastBatteryCheck;
	private InetAddress address;
	private boolean cursorToggle = false;

	/**
	 * Index of the TCP connection currently streaming frames; set to -1 when that connection
	 * fails, and the next thread to log on or read a response claims it.
	 */
	private volatile int activeThread;
	private boolean[] connected = new boolean[CONN_COUNT];
	private long statsStart;
	private float sumMbps;
	private long lastRequestTime;
	private float avgEncodeTime, avgDecodeTime, avgFps;
	private boolean drawFps = false;
	/**
	 * Frame-to-frame display intervals in milliseconds: 50 bins of 5 ms from 0, so intervals of
	 * 250 ms or more are dropped.
	 */
	private Histogram latencyHistogram = new Histogram(0, 5, 50);
	private long lastFrameTime;
	private boolean throttle = false;
	/**
	 * Ring of the last sampleCount per-second Mbps readings; their mean feeds peakMbps.
	 */
	private float mbpsSamples[] = new float[sampleCount];
	private int sampleIndex;
	private float peakMbps;
	private long latencyStart;
	private long latency;
	private int staticFrames;

	/**
	 * Idle limit from the timeout parameter, compared with whole idle seconds in
	 * showTimeoutDialog; the Long.MAX_VALUE default means the warning is never reached. timeoutMs2
	 * replaces it after Continue is pressed.
	 */
	private long timeoutMs = Long.MAX_VALUE;
	private long timeoutMs2 = Long.MAX_VALUE;
	private long warnBeforeSec = 10;

	private Dialog timeoutDialog;
	private Button continueButton, endButton;
	private boolean userContinued;
	private MesonSoundStreamAdapter audioStream;
	private float requestedFps = 0;
	private float lastFpsSent = -1;
	private boolean spareFlag1;
	private boolean benchmarkOn;
	private long spareLong1;
	private boolean pdfShown;
	private long javaWarningTime;
	private boolean javaWarningShown;

	private Dialog restartDialog;
	private Button restartButton, endRestartButton;
	private boolean redirecting = false;
	private int lastW;
	private int lastH;

	/**
	 * Twenty-character strip, shifted by one symbol on every update(), showing the recent frame
	 * types on the status line.
	 */
	private String frameTypeHistory = "                    ";
	private int prevFrames;
	private byte[] spareBytes;

	/**
	 * Shared scratch buffer: every synchronized sender serializes its whole request here and sends
	 * it in one write, so senders must not overlap.
	 */
	private ByteArrayOutputStream requestBuffer = new ByteArrayOutputStream();
	private DataOutputStream requestStream;
	private boolean metaDown;
	private float metaX;
	private float metaY;
	private int lastEventX = -1;
	private int lastEventY = -1;
	private boolean lastPressed;
	private long lastEventTime;
	private long lastActivity;
	private long lastEventMicros;
	private boolean inDialog;

	/**
	 * Set by the 'R' and 'P' test keys; recording stores pressed mouse events in recordedEvents,
	 * and playing replays them through a Player thread.
	 */
	private boolean recording, playing;
	private Vector recordedEvents = new Vector();
	private Player player;

	/**
	 * Decimal number built from consecutive digit keys; any other key resets it, and reaching
	 * testCode enables test mode.
	 */
	private int digitBuffer = 0;
	int decodingThreads = 0;

	{
		// Each new client overwrites the static instance used by the monitor threads.
		instance = this;
	}

	/**
	 * Indexed by position and overridable by applet parameters msg0 to msg15; update() picks 0, 1,
	 * 2 or 10 for status, drawButtons uses 3, and the dialogs use 4 to 8 and 11 to 15.
	 */
	private String[] messages = { "Session has been ended due to user's inactivity",
			"  Connection lost.   Trying to reconnect...", "vOSK server is busy. Trying to reconnect...",
			"Use your right mouse button or use \u2318 while dragging to pan", "v-OSK Client session is about to be ended",
			"Your session is about to be ended due to your inactivity.", "Do you want to continue the session?", "Yes", "No",
			"Upgrade Java Plug-in to have sound, please", "Connecting to the server...", "v-OSK Client session ended", "Restart", "End",
			"Interactive session has timed out due to user inactivity", "Would you like to Restart or End? " };

	public MesonGLSocketClient() {
	}

	/**
	 * Used when hosted as an application: sets the status overlay flag and stores the screen size
	 * instead of relying on applet parameters.
	 */
	public MesonGLSocketClient(boolean drawFPS, boolean runningAsApp, int screenWidth, int screenHeight) {
		this.drawFps = drawFPS;
		this.runningAsApp = runningAsApp;
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
	}

	/**
	 * Both size getters go through getSize(), which older AWT versions provide.
	 */
	public int getWidth() {
		return getSize().width;
	}

	public int getHeight() {
		return getSize().height;
	}

	public void drawStatus(boolean enable) {
		this.drawFps = enable;
	}

	/**
	 * Background watchdog: while the first response is pending it repaints every 500 ms and
	 * redirects once restartTimeout passes; in HTTP mode it then checks every 5 s that updateCount
	 * moved, reloading the page or redirecting when it did not.
	 */
	private void startRetryMonitor() {
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					blinkToggle = true;
					while (awaitingFirstResponse) {
						MesonGLSocketClient.this.repaint();
						Thread.sleep(500);
						// With the default 15000 ms, a client still waiting 15 s after
						// construction is sent to restartUrl with "&retry=true" appended.
						if (restartUrl != null && awaitingFirstResponse && System.currentTimeMillis() - startTime > restartTimeout) {
							redirect(restartUrl + "&retry=true");
							break;
						}
					}
					if (HTTP_TUNNELING) {
						while (true) {
							// Snapshot taken before sleeping; if no frame was shown in the 5 s and
							// no dialog is open, the session is treated as stalled.
							int updateCount = MesonGLSocketClient.instance.updateCount;
							Thread.sleep(5000);
							if (stopped) {
								return;
							}
							if (updateCount == MesonGLSocketClient.instance.updateCount && restartDialog == null && timeoutDialog == null) {
								if (restartUrl == null) {
									evalScript("window.location.reload()");
									return;
								}
								redirect(restartUrl + "&retry=true");
								break;
							}
						}
					}
				} catch (Exception e) {
				}
			}
		});
		t.start();
	}

	/**
	 * The redirecting flag makes only the first call navigate; stop() follows so the worker loops
	 * end even when the URL is malformed.
	 */
	private void redirect(String url) {
		if (redirecting) {
			return;
		}
		redirecting = true;
		try {
			getAppletContext().showDocument(new URL(getDocumentBase(), url));
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		stop();
	}

	/**
	 * Reads applet parameters into fields; invalid numbers print a message and keep the defaults,
	 * then it loads icons, fills the decoder pool and tries to open audio.
	 */
	public void init() {
		String ver = System.getProperty("java.version");
		oldJava = ver.startsWith("1.1");
		if (oldJava) {
			System.gc();
			validate();
			show();
		}

		System.err.println("vOSK Client Applet Version " + appVersion);

		getParameter("reset");

		String portParam = getParameter("port");
		// Without a port parameter the port of the code base URL is used.
		if (portParam == null) {
			// Take the port of the code base
			port = getCodeBase().getPort();
		} else {
			try {
				port = Integer.parseInt(portParam);
			} catch (Exception e) {
				System.out.println("Invalid value of port parameter");
			}
		}

		String multi_port = getParameter("multi_port");
		if (multi_port != null) {
			multiPort = !multi_port.equalsIgnoreCase("yes");
		}

		String modeParam = getParameter("mode");
		if (modeParam != null) {
			mode = modeParam;
		}
		String mouse = getParameter("mouse");
		if (mouse != null && mouse.equalsIgnoreCase("no"))
			mouseEnabled = false;

		try {
			String maxw = getParameter("maxw");
			if (maxw != null) {
				maxWidth = Integer.parseInt(maxw);
			}
		} catch (Exception e) {
			System.out.println("Invalid value of maxw parameter");
		}

		try {
			String maxh = getParameter("maxh");
			if (maxh != null) {
				maxHeight = Integer.parseInt(maxh);
			}
		} catch (Exception e) {
			System.out.println("Invalid value of maxh parameter");
		}

		if (getParameter("maxtitle") != null) {
			maxTitle = getParameter("maxtitle");
		}

		try {
			String timeout = getParameter("timeout");
			if (timeout != null) {
				timeoutMs = Integer.parseInt(timeout);
				timeoutMs2 = timeoutMs;
			}
		} catch (Exception e) {
			System.out.println("Invalid value of timeout parameter");
		}

		try {
			String timeout2 = getParameter("timeout2");
			if (timeout2 != null) {
				timeoutMs2 = Integer.parseInt(timeout2);
			}
		} catch (Exception e) {
			System.out.println("Invalid value of timeout2 parameter");
		}

		String mgnw = getParameter("magnifier_width");
		if (mgnw != null) {
			if (mode.equals("Dialog")) {
				System.err.println("Magnifier feature is not compatible with Dialog mode");
			} else {
				try {
					if (mgnw.endsWith("%")) {
						mgnw = mgnw.substring(0, mgnw.length() - 1);
					}
					// A trailing percent sign is stripped first, so "30%" and "30" both give 0.3;
					// width also sets height unless a later magnifier_height overrides it.
					magnifierWidth = Integer.parseInt(mgnw) / 100f;
					magnifierHeight = magnifierWidth;
					magnifierSet = true;
				} catch (Exception e) {
					System.out.println("Invalid value of magnifier_width parameter");
				}
			}
		}
		String mgnh = getParameter("magnifier_height");
		if (mgnh != null) {
			if (mode.equals("Dialog")) {
				System.err.println("Magnifier feature is not compatible with Dialog mode");
			} else {
				try {
					if (mgnh.endsWith("%")) {
						mgnh = mgnh.substring(0, mgnh.length() - 1);
					}
					magnifierHeight = Integer.parseInt(mgnh) / 100f;
					// When only magnifier_height is given, the width follows it so the magnifier
					// stays square in relative terms.
					if (!magnifierSet) {
						magnifierWidth = magnifierHeight;
					}
					magnifierSet = true;
				} catch (Exception e) {
					System.out.println("Invalid value of magnifier_height parameter");
				}
			}
		}
		String mgnt = getParameter("magnifier_delay");
		if (mgnt != null) {
			if (mode.equals("Dialog")) {
				System.err.println("Magnifier feature is not compatible with Dialog mode");
			} else {
				try {
					magnifierDelay = Integer.parseInt(mgnt);
					magnifierSet = true;
				} catch (Exception e) {
					System.out.println("Invalid value of magnifier_delay parameter");
				}
			}
		}
		String protocol = getParameter("protocol");
		if (protocol != null) {
			// Anything other than tcp or http falls back to HTTP tunneling with a warning.
			if (protocol.toLowerCase().equalsIgnoreCase("tcp")) {
				HTTP_TUNNELING = false;
			} else if (protocol.toLowerCase().equalsIgnoreCase("http")) {
				HTTP_TUNNELING = true;
			} else {
				System.err.println("Invalid command-line parameter -protocol:" + protocol + " HTTP is used by default.");
				HTTP_TUNNELING = true;
			}
		}
		// HTTP mode uses more advance requests, a lower mouse rate and the 30 fps throttle in
		// update(), and resets the tunnel state.
		if (HTTP_TUNNELING) {
			ADVANCE_REQUESTS_COUNT = 5;
			mouseRate = 30;
			throttle = true;
			HTTP_TunnelThread.reset();
		}
		try {
			String restart = getParameter("restart");
			if (restart != null && !"".equals(restart)) {
				restartUrl = restart;
			}
			String reload = getParameter("restart_timeout");
			if (reload != null && !"".equals(reload)) {
				restartTimeout = Integer.parseInt(reload) * 1000;
			}
		} catch (Exception e) {
			System.out.println("Invalid value of reload_timeout parameter");
		}

		localZoom = "yes".equals(getParameter("localzoom"));
		// Each msgN parameter replaces messages[N]; missing ones keep the built-in text.
		for (int j = 0; j < messages.length; j++) {
			String msg = getParameter("msg" + j);
			if (msg != null) {
				messages[j] = msg;
			}
		}
		lastFrameNo = -1;
		addKeyListener(this);
		addMouseListener(this);
		addMouseMotionListener(this);
		// With sourceWidth still 0 this falls into resetZoom, giving scale 1 and an empty view
		// rectangle until the first frame supplies the source size.
		zoom(1);

		// Icons are loaded as resources next to this class; ownClassCache is filled on first use
		// and reused by the following loads.
		zoomInIcon = Toolkit.getDefaultToolkit().getImage(
				(ownClassCache == null ? (ownClassCache = loadClass("com.brivorio.meson.gl.remote.MesonGLSocketClient"))
						: ownClassCache).getResource("zoomin.png"));
		zoomOutIcon = Toolkit.getDefaultToolkit().getImage(
				(ownClassCache == null ? (ownClassCache = loadClass("com.brivorio.meson.gl.remote.MesonGLSocketClient")) : ownClassCache)
				.getResource("zoomout.png"));
		zoomOutDisabledIcon = Toolkit.getDefaultToolkit().getImage(
				(ownClassCache == null ? (ownClassCache = loadClass("com.brivorio.meson.gl.remote.MesonGLSocketClient"))
						: ownClassCache).getResource("zoomoutDisabled.png"));
		homeIcon = Toolkit.getDefaultToolkit().getImage(
				(ownClassCache == null ? (ownClassCache = loadClass("com.brivorio.meson.gl.remote.MesonGLSocketClient")) : ownClassCache)
				.getResource("home.png"));
		homeDisabledIcon = Toolkit.getDefaultToolkit().getImage(
				(ownClassCache == null ? (ownClassCache = loadClass("com.brivorio.meson.gl.remote.MesonGLSocketClient")) : ownClassCache)
				.getResource("homeDisabled.png"));
		maximizeIcon = Toolkit.getDefaultToolkit().getImage(
				(ownClassCache == null ? (ownClassCache = loadClass("com.brivorio.meson.gl.remote.MesonGLSocketClient")) : ownClassCache)
				.getResource("maximize.png"));
		minimizeIcon = Toolkit.getDefaultToolkit().getImage(
				(ownClassCache == null ? (ownClassCache = loadClass("com.brivorio.meson.gl.remote.MesonGLSocketClient")) : ownClassCache)
				.getResource("minimize.png"));
		pendingInvocations = new Vector();
		// Pool size is ADVANCE_REQUESTS_COUNT decoders in TCP mode (4 by default) and 3 in HTTP
		// mode, in addition to currentDecoder.
		int n = ADVANCE_REQUESTS_COUNT;
		if (HTTP_TUNNELING) {
			n = 3;
		}
		for (int j = 0; j < n; j++) {
			freeDecoders.addElement(new MesonGLScreenCastDecoder());
		}
		// Audio failures are swallowed, leaving audioStream null; frames with audio then show the
		// upgrade message instead of playing.
		if (!oldJava) {
			try {
				audioStream = new MesonSoundStreamAdapter();
				audioStream.initLine();
				audioStream.init();
			} catch (Exception e) {
				if (LOG) {
					e.printStackTrace(System.err);
				}
			}
		}
	}

	/**
	 * Starts thread "0" always and threads "1" to CONN_COUNT-1 only in TCP mode; the names are
	 * parsed back into array indexes by currentThreadIndex.
	 */
	public void start()
			// Override the start method - it is part of Applet
	{
		lastFrameNo = -1;
		stopped = false;
		requestFocus();
		activeThread = 0;
		Thread t = new Thread(this, "0");
		t.setPriority(Thread.currentThread().getPriority() - 1);
		t.start();
		if (!HTTP_TUNNELING) {
			for (int j = 1; j < CONN_COUNT; j++) {
				t = new Thread(this, j + "");
				t.setPriority(Thread.currentThread().getPriority() - 1);
				t.start();
			}
		}
		System.err.println("vOSK Client Applet started");
		lastActivity = System.currentTimeMillis();
		repaint();
		startRetryMonitor();
	}

	/**
	 * Setting stopped ends the worker, retry and player loops at their next check; audio is
	 * stopped and released.
	 */
	public void stop() {
		System.err.println("vOSK Client Applet stopped");
		stopped = true;
		if (audioStream != null) {
			audioStream.stop();
			audioStream = null;
		}
		if (!runningAsApp) {
			showStatus("");
		}
	}

	/**
	 * Sends logoff before setting stopped so the sockets are still open; any failure there is
	 * ignored.
	 */
	public void destroy() {
		try {
			writeLogOnOff(false);
		} catch (Exception e) {
		}
		stopped = true;
		if (audioStream != null) {
			audioStream.stop();
		}
		if (timeoutDialog != null) {
			timeoutDialog.hide();
		}
		if (!runningAsApp) {
			showStatus("");
		}

	}

	/**
	 * Threads not named with a number, such as the AWT, decoding and player threads, map to index
	 * 0.
	 */
	private int currentThreadIndex() {
		try {
			return Integer.parseInt(Thread.currentThread().getName());
		} catch (Exception e) {
			return 0;
		}
	}

	public void setShowMinutesLeft(boolean b) {
		this.showBattery = b;
	}

	/**
	 * Toggles a flag that makes each following screen request carry a PING_REQUEST asking for
	 * PING_LENGTH bytes, until toggled off or a connection error clears it.
	 */
	public void ping() {
		pingPending = !pingPending;
	}

	private synchronized int getUpdateCount() {
		return updateCount;
	}

	private synchronized void incrementUpdateCount() {
		updateCount++;

	}

	/**
	 * Holds the monitor, but wait(32) releases it so update() can increment the count; a repaint
	 * is requested every 32 ms until a new frame has been shown.
	 */
	private synchronized void waitForUpdate() {
		int currUpdateCount = getUpdateCount();
		while (currUpdateCount == getUpdateCount()) {
			try {
				repaint();
				wait(32);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Requires decoderQueue to be non-empty. TCP frames are shown as they arrive; HTTP frames
	 * strictly in sequence, so with frameNo 7 and frame 9 at the head it waits for 8.
	 */
	private boolean isNextFrameReady() {
		waitingForFrame = false;
		if (!HTTP_TUNNELING) {
			return true;
		}
		MesonGLScreenCastDecoder dec = (MesonGLScreenCastDecoder) decoderQueue.firstElement();
		int fn = dec.getFrameNo();
		if (fn == frameNo + 1) {
			frameNo = fn;
			return true;
		}
		waitingForFrame = true;
		return false;
	}

	public void paint(Graphics g)
	// Overrides the paint method - it is part of Applet
	{
		update(g);
	}

	/**
	 * Runs on the AWT thread: drains queued AWT calls, swaps in the next decoded frame, draws it
	 * with cursor and margins, overlays status and controls, then throttles and schedules more
	 * repaints.
	 */
	public void update(Graphics g) {
		if (threadPriority == 0) {
			threadPriority = Thread.currentThread().getPriority();
		}
		if (LOG) {
			System.out.print("*** UPDATE decoders in a queue: ");
			for (int j = 0; j < decoderQueue.size(); j++) {
				MesonGLScreenCastDecoder dec = (MesonGLScreenCastDecoder) decoderQueue.elementAt(j);
				System.out.print(dec.getFrameNo() + " ");
			}
			System.out.println();
		}
		// Records when the server-reported button went from pressed to released; the cursor fade
		// timing starts there.
		if (mouseWasPressed && !currentDecoder.getMouseButtonPressed()) {
			lastMouseTime = System.currentTimeMillis();
		}
		mouseWasPressed = currentDecoder.getMouseButtonPressed();
		while (pendingInvocations != null && !pendingInvocations.isEmpty()) {
			Object inv[] = (Object[]) pendingInvocations.firstElement();
			pendingInvocations.removeElementAt(0);
			try {
				((Method) inv[0]).invoke(inv[1], (Object[]) inv[2]);
			} catch (Exception ex) {
				if (LOG) {
					ex.printStackTrace();
				}
			}
		}
		// Same monitor as the network threads, so the queue head, the pool and the frame fields
		// change together.
		synchronized (this) {
			boolean frameChanged = false;
			if (!decoderQueue.isEmpty()) {
				if (isNextFrameReady()) {
					if (currentDecoder != null) {
						returnDecoder(currentDecoder);
					}
					currentDecoder = (MesonGLScreenCastDecoder) decoderQueue.firstElement();
					decoderQueue.removeElementAt(0);
					statQueue.depart();
					if (HTTP_TUNNELING) {
						incrementUpdateCount();
					}
					frameWidth = currentDecoder.getWidth();
					frameHeight = currentDecoder.getHeight();
					lastFrameNo = currentDecoder.getFrameNo();
					// sourceWidth stays 0 until the first frame, so the first frame resets
					// viewRect to the full source size through zoom(1).
					boolean firstDecode = sourceWidth == 0;
					sourceWidth = currentDecoder.getSourceW();
					sourceHeight = currentDecoder.getSourceH();
					if (firstDecode) {
						zoom(1);
					}
					// Exponential averages weighting the newest frame by 0.2; an average of 10 and
					// a new value of 20 give 12.
					avgDecodeTime = 0.8f * avgDecodeTime + 0.2f * currentDecoder.getDecodingTime();
					avgEncodeTime = 0.8f * avgEncodeTime + 0.2f * currentDecoder.getEncodingTime();
					// "Z" frames count as static; the first other frame after a timed press
					// records the press-to-change latency for the status line.
					if (currentDecoder.getFrameType().equals("Z")) {
						staticFrames++;
					} else if (latencyStart > 0) {
						latency = nanoTime() - latencyStart;
						staticFrames = 0;
						latencyStart = 0;
					}
					if (audioEnabled && currentDecoder.hasAudioData()) {
						if (audioStream != null) {
							if (LOG && HTTP_TUNNELING) {
								System.out.println("*** decoder has " + currentDecoder.getAudioData().length + " bytes of AUDIO");
							}
							audioStream.putAudioData(currentDecoder.getAudioData());
						} else if (!javaWarningShown) {
							javaWarningTime = System.currentTimeMillis();
							javaWarningShown = true;
						}
					}
				}
			}
			if (bufferImage == null && frameWidth != 0 && frameHeight != 0) {
				bufferImage = createImage(frameWidth, frameHeight);
			}
			if (bufferImage != null) {
				int bufferImageWidth = bufferImage.getWidth(null);
				int bufferImageHeight = bufferImage.getHeight(null);
				// A frame of a new size replaces bufferImage so drawImage never writes past its
				// bounds.
				if (bufferImageWidth != frameWidth || bufferImageHeight != frameHeight) {
					bufferImage.flush();
					bufferImage = createImage(frameWidth, frameHeight);
				}
				Graphics g2 = bufferImage.getGraphics();
				currentDecoder.drawImage(g2, 0, 0, 1);
			}
			if (currentDecoder.hasPlayAudioFlag() && oldJava) {
				if (!javaWarningShown) {
					javaWarningTime = System.currentTimeMillis();
					javaWarningShown = true;
				}
			}
			// The warning shows for 4 s after javaWarningTime; with the initial 0 the difference
			// is far larger, so nothing is drawn.
			boolean displayJavaWarning = System.currentTimeMillis() - javaWarningTime < 4000;
			if (displayJavaWarning) {
				drawMessage(bufferImage.getGraphics(), messages[9]);
			}
		}
		// Once any frame reports primary mode the flag stays set, hiding the zoom and home buttons
		// from then on.
		if (currentDecoder.isServerInPrimaryMode()) {
			serverInPrimaryMode = true;
		}
		if (repaintNeeded) {
			g.clearRect(0, 0, getWidth(), getHeight());
			repaintNeeded = false;
		}
		if (bufferImage != null) {
			int w, h, imw, imh, x0, y0;
			boolean resized;
			synchronized (this) {
				w = getWidth();
				h = getHeight();
				imw = bufferImage.getWidth(null);
				imh = bufferImage.getHeight(null);
				// Centres the image horizontally with rounding: a 800 px window and 640 px image
				// give x0 = 80; the image is top-aligned.
				x0 = (int) ((w - imw) / 2f + 0.5f);
				y0 = 0;
				resized = w != lastW || h != lastH;
				lastW = w;
				lastH = h;
				// The cursor is composited into renderImage so the next frame starts from an
				// unmarked bufferImage.
				if (isCursorShown()) {
					int bufferImageWidth = bufferImage.getWidth(null);
					int bufferImageHeight = bufferImage.getHeight(null);
					if (renderImage == null || bufferImageWidth != frameWidth || bufferImageHeight != frameHeight) {
						if (renderImage != null) {
							renderImage.flush();
						}
						renderImage = createImage(frameWidth, frameHeight);
					}
					Graphics g2 = renderImage.getGraphics();
					g2.drawImage(bufferImage, 0, 0, null);
					boolean touchingHandDrawn = false;
					if (currentDecoder.getMouseButtonPressed()) {
						touchingHandDrawn = drawCursor(g2, true);
					}
					if (!touchingHandDrawn) {
						if (drawCursor(g2, false)) {
						}
					}
					g.drawImage(renderImage, x0, y0, null);
				} else {
					g.drawImage(bufferImage, x0, y0, null);
				}
			}

			// Margins are cleared every frame without local zoom, and with local zoom only after a
			// resize, so the buttons drawn there are not wiped each frame.
			if (resized || !localZoom) {
				int bottomH = h - imh - y0;
				if (bottomH > 0) {
					g.clearRect(0, h - bottomH, w, bottomH);
				}
				g.clearRect(0, 0, x0, h);
				int rightW = w - imw - x0;
				if (rightW > 0) {
					g.clearRect(w - rightW, 0, rightW, h);
				}
			}
			offsetX = x0;
			offsetY = y0;
			if (localZoom) {
				if (!currentDecoder.isWhiteboardMode()) {
					drawButtons(g);
				} else {
					int bottomH = h - imh - y0;
					if (bottomH > 0) {
						g.clearRect(0, h - bottomH, w, bottomH);
					}
				}
			}
			// Status text is drawn in the bottom 30 px strip; statusText is set by showFPS once
			// per second.
			if (drawFps) {
				int fpsX = 10;
				int fpsY = h - 30;
				g.clearRect(fpsX, fpsY, w, 30);
				g.setColor(Color.white);
				g.drawString(statusText, fpsX, h - 10);
			}
		}
		// While connecting, lost, busy or stopped, a message blinks once per second; the
		// one-second sleep here runs on the AWT thread.
		if (awaitingFirstResponse || connectionLost || serverBusy || stopped) {
			if (restartUrl != null && connectionLost) {
				// Redirect once restartTimeout passes since all connections were lost;
				// "&retry=true" is added only if no frame had ever arrived.
				if (System.currentTimeMillis() - lostSince > restartTimeout) {
					String rurl = restartUrl;
					if (awaitingFirstResponse) {
						rurl = rurl + "&retry=true";
					}
					redirect(rurl);
				}
			}
			if (blinkToggle) {
				String msg = null;
				if (stopped && restartUrl == null) {
					msg = messages[0];
				} else if (connectionLost) {
					msg = messages[1];
				} else if (serverBusy) {
					msg = messages[2];
				} else if (awaitingFirstResponse) {
					msg = messages[10];
				}
				drawMessage(g, msg);
			}
			blinkToggle = !blinkToggle;
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
			}
			repaint();
		}
		showFPS();
		long t = nanoTime();
		if (throttle) {
			// Caps display at about 30 fps: 33,333,333 ns per frame, so 10 ms after the previous
			// frame it sleeps about 23.3 ms; gaps under 1 ms are not slept.
			long delta = 33333333 - (t - lastFrameTime);
			if (delta > 1000000) { // if more than 1ms
				try {
					Thread.sleep(delta / 1000000, (int) (delta % 1000000));
				} catch (InterruptedException e) {
				}
			}
			t = nanoTime();
		}
		if (lastFrameTime > 0) {
			latencyHistogram.put((t - lastFrameTime) / 1000000f);
		}
		lastFrameTime = t;
		// Keeps the paint loop going while frames wait in the queue or an out-of-order frame is
		// pending.
		if (!decoderQueue.isEmpty() || waitingForFrame) {
			repaint();
		}
		// Audio timing follows the shown frame's timestamp, and playing audio that is neither
		// looping nor idling counts as activity for the inactivity timeout.
		if (audioStream != null && audioStream.isPlaying()) {
			audioStream.setFrameMicrosecondPosition(currentDecoder.getTimeStamp());
			if (!(audioStream.hasLoop() || currentDecoder.isIdling())) {
				lastActivity = System.currentTimeMillis();
			}
		}
		if (benchmarkOn) {
			lastActivity = System.currentTimeMillis();
		}
	}

	/**
	 * The box's left edge is computed from a 230 px width, then the box is widened to the text
	 * width plus 20, so long text extends to the right of centre.
	 */
	private void drawMessage(Graphics g, String msg) {
		g.setColor(Color.yellow);
		int textW = 230;
		int x = (getWidth() - textW) / 2;
		int y = getHeight() / 2;
		FontMetrics fm = g.getFontMetrics();
		if (msg != null) {
			textW = fm.stringWidth(msg) + 20;
			g.fillRect(x, y, textW, 20);
			g.setColor(Color.black);
			g.drawString(msg, x + 5, y + 15);
		}
	}

	/**
	 * Prefixes each single quote and backslash with a backslash, so "it's" becomes "it\'s", for
	 * use inside the single-quoted script call built in runTCP_HTTP.
	 */
	private String escapeQuotes(String s) {
		if (s.indexOf("'") == -1 && s.indexOf("\\") == -1) {
			return s;
		}
		StringBuffer sb = new StringBuffer();
		for (int j = 0; j < s.length(); j++) {
			if (s.charAt(j) == '\'' || s.charAt(j) == '\\') {
				sb.append("\\");
			}
			sb.append(s.charAt(j));
		}
		return sb.toString();
	}

	/**
	 * Calls JSObject.getWindow(this).eval(function) by reflection so the class loads where that
	 * plugin class is absent; any failure is swallowed.
	 */
	private void evalScript(String function) {
		try {
			Class c = Class.forName("netscape.javascript.JSObject");
			Method getWindow = c.getMethod("getWindow", appletClassCache == null ? (appletClassCache = loadClass("java.applet.Applet"))
					: appletClassCache);
			Object js = getWindow.invoke(c, this);
			Method eval = c.getMethod("eval", stringClassCache == null ? (stringClassCache = loadClass("java.lang.String"))
					: stringClassCache);
			Object args[] = { function };
			eval.invoke(js, args);
		} catch (Exception e) {
			if (LOG) {
				e.printStackTrace(System.out);
			}
		}

	}

	/**
	 * Lays out icons left to right, 8 px above the bottom; zoom and home are skipped when the
	 * server is in primary mode, and out and home show disabled images at scale 1.
	 */
	private void drawButtons(Graphics g) {
		int X = 10;
		int Y = getHeight() - zoomInIcon.getHeight(null) - 8;
		if (!serverInPrimaryMode) {
			zoomInBounds.setBounds(X, Y, zoomInIcon.getWidth(null), zoomInIcon.getHeight(null));
			g.drawImage(zoomInIcon, zoomInBounds.x, zoomInBounds.y, zoomInBounds.width, zoomInBounds.height, null);
			X += zoomInIcon.getWidth(null) + 5;
			zoomOutBounds.setBounds(X, Y, zoomOutIcon.getWidth(null), zoomOutIcon.getHeight(null));
			if (zoomScale > 1) {
				g.drawImage(zoomOutIcon, zoomOutBounds.x, zoomOutBounds.y, zoomOutBounds.width, zoomOutBounds.height, null);
			} else {
				g.drawImage(zoomOutDisabledIcon, zoomOutBounds.x, zoomOutBounds.y, zoomOutBounds.width, zoomOutBounds.height, null);
			}
			X += zoomOutIcon.getWidth(null) + 5;

			homeBounds.setBounds(X, Y, homeIcon.getWidth(null), homeIcon.getHeight(null));
			if (zoomScale > 1) {
				g.drawImage(homeIcon, homeBounds.x, homeBounds.y, homeBounds.width, homeBounds.height, null);
			} else {
				g.drawImage(homeDisabledIcon, homeBounds.x, homeBounds.y, homeBounds.width, homeBounds.height, null);
			}

			X += zoomOutIcon.getWidth(null) + 5;
		}
		maximizeBounds.setBounds(X, Y, maximizeIcon.getWidth(null), maximizeIcon.getHeight(null));
		if (inDialog()) {
			g.drawImage(minimizeIcon, maximizeBounds.x, maximizeBounds.y, maximizeBounds.width, maximizeBounds.height, null);
		} else {
			g.drawImage(maximizeIcon, maximizeBounds.x, maximizeBounds.y, maximizeBounds.width, maximizeBounds.height, null);
		}
		X += maximizeIcon.getWidth(null) + 10;
		// When zoomed, the pan hint from messages[3] is drawn after the buttons over a cleared 500
		// px strip.
		if (!serverInPrimaryMode && zoomScale > 1) {
			g.clearRect(X, Y, 500, maximizeBounds.height);
			g.drawString(messages[3], X, zoomOutBounds.y + zoomOutBounds.height * 2 / 3);
		}
	}

	/**
	 * The cursor is shown while the server reports a press and for fadeMillis afterwards, matching
	 * the alpha range drawCursor uses.
	 */
	private boolean isCursorShown() {
		if (currentDecoder.getMouseButtonPressed()) {
			return true;
		}
		float disappearing = (float) (System.currentTimeMillis() - lastMouseTime) / fadeMillis;
		if (disappearing >= 0 && disappearing < 1) {
			return true;
		}
		return false;
	}

	/**
	 * With uncond set the position is refreshed from the decoder and drawn even after the fade;
	 * otherwise the last stored position is used and nothing is drawn once faded. A relative x of
	 * 0.5 on a 640 px frame draws at 320.
	 */
	private boolean drawCursor(Graphics g, boolean uncond) {
		float alpha = 1;
		float disappearing = (float) (System.currentTimeMillis() - lastMouseTime) / fadeMillis;
		if (disappearing >= 0 && disappearing < 1) {
			alpha = 1 - disappearing;
		} else if (!uncond) {
			return false;
		}
		if (uncond) {
			cursorRelX = currentDecoder.getMouseRelativeX();
			cursorRelY = currentDecoder.getMouseRelativeY();
		}
		int cursorX = (int) (frameWidth * cursorRelX + 0.5f);
		int cursorY = (int) (frameHeight * cursorRelY + 0.5f);
		handCursor.draw(g, cursorX, cursorY, alpha);
		return true;
	}

	/**
	 * Called every update(): appends the frame-type symbol each time, and once per wall-clock
	 * second rebuilds statusText from the counters collected during that second and resets them.
	 */
	public void showFPS()
	// Shows the frames-per-second and Mbps speed
	{
		long t = System.currentTimeMillis();
		long sec = t / 1000;
		if (showBattery) {
			// The battery file is read at most once every 10 s.
			if (sec - lastBatteryCheck > 10) {
				readBattery();
				lastBatteryCheck = sec;
			}
		}
		String type = currentDecoder.getFrameType();
		if (type.equals("I")) {
			type = "|";
		} else if (type.equals("LP")) {
			type = "-";
		} else if (type.equals("Z")) {
			type = ".";
		} else if (type.equals("P")) {
			type = ":";
		}
		frameTypeHistory = frameTypeHistory.substring(1) + type;
		if (sec > lastSecond) {
			// bytesCount bits in binary megabits, rounded to two decimals: 262144 bytes in a
			// second give 2.0 Mbps; totalMbytes adds that divided by 8.
			float Mbps = bytesCount * 8f / 1024 / 1024;
			Mbps = (int) (Mbps * 100f + 0.5) / 100f;
			totalMbytes += Mbps / 8;
			float audioMbps = 0;
			if (audioStream != null && !audioStream.isStopped()) {
				// Bytes-per-second figure scaled and truncated to two decimals: 1,280,000 gives
				// 1.28.
				audioMbps = (int) (audioStream.getBps() / 10000f) / 100f;
			}
			float averageMBPS;
			// The first second only sets statsStart; later seconds divide the running sum by
			// elapsed whole seconds.
			if (statsStart == 0) {
				statsStart = sec;
				averageMBPS = 0;
				sumMbps = 0;
			} else {
				sumMbps += Mbps;
				averageMBPS = sumMbps / (sec - statsStart);
				averageMBPS = (int) (averageMBPS * 100f + 0.5) / 100f;
			}
			// FPS averages half old and half new, but restarts from the raw count when either is
			// zero.
			if (avgFps == 0 || framesCount == 0) {
				avgFps = framesCount;
			} else {
				avgFps = 0.5f * avgFps + 0.5f * framesCount;
			}
			// Peak is the highest mean of the last sampleCount per-second readings, truncated to
			// two decimals, so a one-second spike counts only for its share of the mean.
			mbpsSamples[sampleIndex] = Mbps;
			sampleIndex = (sampleIndex + 1) % sampleCount;
			float sumMpbs = 0;
			for (int j = 0; j < sampleCount; j++) {
				sumMpbs += mbpsSamples[j];
			}
			sumMpbs /= sampleCount;
			if (sumMpbs > peakMbps) {
				peakMbps = sumMpbs;
				peakMbps = (int) (peakMbps * 100) / 100f;
			}
			statusText = HTTP_TUNNELING ? "http: " : "tcp/ip: ";
			statusText += frameWidth + "x" + frameHeight + " @ " + (int) (avgFps + 0.5f) + " FPS  Mbps:" + Mbps;
			if (audioMbps > 0) {
				statusText += "+" + audioMbps;
			}
			statusText += " Avg.Mbps:" + averageMBPS;
			statusText += " Peak Mbps:" + peakMbps;
			statusText += " Frames: " + frameTypeHistory;
			statusText += " Enc:" + (int) avgEncodeTime / 1000 + "ms Dec:" + (int) avgDecodeTime + "ms";
			statusText += " Ltnc: " + latency / 1000000 + "ms";
			statusText += "  GM:" + currentDecoder.getGraphicMemoryUsed() + "MB";
			statusText += " Recv.Data:" + (int) totalMbytes + "MB";
			if (audioMbps > 0 && audioStream != null) {
				statusText += " Buf:" + audioStream.getBufferedSeconds() + "s";
			}
			if (HTTP_TUNNELING) {
				statusText += " Req:" + HTTP_TunnelThread.getThreadCount() + "/" + currentDecoder.getConnectionCount();
			}
			if (showBattery) {
				if (batteryMinutes < 0) {
					statusText += "  Battery: Charging";
				} else {
					statusText += "  Battery: " + batteryMinutes + " Minutes Remaining";
				}
			}
			statusText += "  Applet Version " + appVersion;
			if (!runningAsApp) {
				showStatus(statusText);
			}
			prevFrames = framesCount;
			framesCount = 0;
			lastSecond = sec;
			eventCount = 0;
			bytesCount = 0;
		}
	}

	/**
	 * Non-modal dialog centred on the client with Restart and End buttons handled in
	 * actionPerformed; it is created fresh on each call.
	 */
	private void showRestartDialog() {
		int w = 450;
		int h = 150;
		restartDialog = new Dialog(new Frame(), messages[11], false);

		restartDialog.setLayout(new FlowLayout());
		restartDialog.setSize(w, h);
		restartDialog.setResizable(false);
		Point xy = getLocationOnScreen();
		int x = xy.x + (getWidth() - w) / 2;
		int y = xy.y + (getHeight() - h) / 2;
		restartDialog.setLocation(x, y);
		restartDialog.add(new Label(messages[14]));
		restartDialog.add(new Label(messages[15]));
		restartButton = new Button(messages[12]);
		restartButton.addActionListener(this);
		restartDialog.add(restartButton);
		endRestartButton = new Button(messages[13]);
		endRestartButton.addActionListener(this);
		restartDialog.add(endRestartButton);

		restartDialog.show();

	}

	/**
	 * Opens the inactivity warning once idle seconds exceed timeoutMs minus warnBeforeSec; a timer
	 * thread then waits warnBeforeSec seconds and ends the session unless userContinued was set.
	 */
	private void showTimeoutDialog() {
		int w = 450;
		int h = 150;
		// With timeoutMs 600 and warnBeforeSec 10 the dialog appears once integer idle seconds
		// reach 591.
		if ((System.currentTimeMillis() - lastActivity) / 1000 > timeoutMs - warnBeforeSec) {
			if (timeoutDialog == null) {
				timeoutDialog = new Dialog(new Frame(), messages[4], false);

				timeoutDialog.setLayout(new FlowLayout());
				timeoutDialog.setSize(w, h);
				timeoutDialog.setResizable(false);
				Point xy = getLocationOnScreen();
				int x = xy.x + (getWidth() - w) / 2;
				int y = xy.y + (getHeight() - h) / 2;
				timeoutDialog.setLocation(x, y);
				timeoutDialog.add(new Label(messages[5]));
				timeoutDialog.add(new Label(messages[6]));
				continueButton = new Button(messages[7]);
				continueButton.addActionListener(this);
				timeoutDialog.add(continueButton);
				endButton = new Button(messages[8]);
				endButton.addActionListener(this);
				timeoutDialog.add(endButton);

				timeoutDialog.show();
				userContinued = false;
				// A mouse press during the countdown also sets userContinued, so the session is
				// kept without the button.
				Thread t = new Thread(new Runnable() {
					public void run() {
						try {
							Thread.sleep(warnBeforeSec * 1000);
							if (stopped) {
								return;
							}
						} catch (InterruptedException e) {
						}
						if (timeoutDialog != null) {
							timeoutDialog.hide();
						}
						// When a restart URL exists the restart dialog is offered before the
						// session is ended.
						if (!userContinued) {
							if (restartUrl != null && !stopped) {
								showRestartDialog();
							}
							endSession();
						}
					}
				});
				t.start();

			}
		}
		// Keeps an open warning centred over the client and in front, unless the restart dialog
		// has taken over.
		if (timeoutDialog != null && restartDialog == null) {
			Point xy = getLocationOnScreen();
			int x = xy.x + (getWidth() - w) / 2;
			int y = xy.y + (getHeight() - h) / 2;
			timeoutDialog.setLocation(x, y);
			timeoutDialog.toFront();
		}
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == continueButton) {
			// Continue switches to the timeout2 limit and restarts the idle clock; End and the
			// restart dialog's End ask the page to close its window.
			timeoutMs = timeoutMs2;
			lastActivity = System.currentTimeMillis();
			timeoutDialog.hide();
			timeoutDialog = null;
			userContinued = true;
		} else if (e.getSource() == endButton) {
			evalScript("window.close()");
		} else if (e.getSource() == endRestartButton) {
			evalScript("window.close()");
		} else if (e.getSource() == restartButton) {
			restartDialog.hide();
			restartDialog = null;
			redirect(restartUrl);
		}
	}

	/**
	 * Stops the loops, waits 500 ms so worker threads can observe stopped, then destroys and
	 * repaints so the ended-session message shows; a second call returns after hiding the dialog.
	 */
	private void endSession() {
		if (timeoutDialog != null) {
			timeoutDialog.hide();
			timeoutDialog = null;
		}
		if (stopped) {
			return;
		}
		stop();
		try {
			Thread.sleep(500);
		} catch (Exception ex) {
		}
		destroy();
		repaint();
	}

	/**
	 * Reads an integer of remaining minutes from the first line; showFPS treats a negative value
	 * as charging. A missing file turns the display off for good.
	 */
	private void readBattery() {
		try {
			DataInputStream d = new DataInputStream(new FileInputStream("/tmp/battery"));
			String line = d.readLine();
			d.close();
			batteryMinutes = Integer.parseInt(line);
		} catch (FileNotFoundException e) {
			System.err.println("File /tmp/battery not found");
			showBattery = false;
		} catch (Exception e) {
			if (LOG) {
				e.printStackTrace(System.err);
			}
		}
	}

	/**
	 * Sends logon, then reads the session id from the reply; in HTTP mode a non-zero id is
	 * followed by the starting frame number. An id of 0 marks the server busy, and errors leave
	 * sessionId unchanged.
	 */
	private void establishSession() {
		if (LOG) {
			System.out.println("establishSession  entered");
		}
		serverBusy = false;
		try {
			if (LOG) {
				System.out.println("establishSession  writeLogOnOff(true)");
			}
			writeLogOnOff(true);
			if (LOG) {
				System.out.println("establishSession  writeLogOnOff(true) DONE socketInput[getThreadIndex()]="
						+ socketInputs[currentThreadIndex()]);
			}

			if (socketInputs[currentThreadIndex()] != null) {
				sessionId = socketInputs[currentThreadIndex()].readLong();
				if (LOG) {
					System.out.println("establishSession  GOT sessionID=" + sessionId);
				}
				if (HTTP_TUNNELING && sessionId != 0) {
					frameNo = socketInputs[currentThreadIndex()].readInt();
					HTTP_TunnelThread.setFrameNo(frameNo);

				}

			}
			if (LOG) {
				System.out.println("establishSession  sessionID=" + sessionId);
			}

			if (HTTP_TUNNELING) {
				closeHttpResponse();
			}
			serverBusy = sessionId == 0;
			lastActivity = System.currentTimeMillis();
		} catch (Exception e) {
			if (LOG) {
				e.printStackTrace(System.err);
			}
		}
	}

	private synchronized void waitForInput() {
		while (socketInputs[0] == null) {
			try {
				wait();
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Waits until slot 0 is free, then stores the new response stream and wakes waiters.
	 */
	public synchronized void setHTTPResponse(DataInputStream socketInput) {
		while (socketInputs[0] != null) {
			try {
				wait();
			} catch (InterruptedException e) {
			}
		}
		socketInputs[0] = socketInput;
		notifyAll();
	}

	/**
	 * Closes the stream in slot 0, empties it and wakes any setHTTPResponse waiter.
	 */
	private synchronized void closeHttpResponse() {
		if (socketInputs[0] != null) {
			try {
				socketInputs[0].close();
			} catch (IOException e) {
				e.printStackTrace(System.out);
			}
		}
		socketInputs[0] = null;
		notifyAll();
	}

	/**
	 * Waits until the component has a size, since every screen request carries width and height,
	 * then resolves the server address and enters the connection loop.
	 */
	public void run()
	// Runs as a separate thread
	{
		while (getWidth() == 0 || getHeight() == 0) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}
		if (handCursor == null && !oldJava) {
			handCursor = new MesonGLClientHandCursor(Toolkit.getDefaultToolkit().getImage(
					(ownClassCache == null ? (ownClassCache = loadClass("com.brivorio.meson.gl.remote.MesonGLSocketClient"))
							: ownClassCache).getResource("hand_small.png")));
		}
		if (address == null) {
			try {
				address = InetAddress.getByName(getCodeBase().getHost());
			} catch (UnknownHostException e) {
				if (LOG) {
					e.printStackTrace(System.out);
				}
			}
		}
		runTCP_HTTP();
	}

	/**
	 * Reconnect loop for one thread: opens or resets its connection, logs on and reads responses
	 * until an exception, then tears the connection down, marks it disconnected and tries again
	 * until stopped.
	 */
	public void runTCP_HTTP() {
		boolean advanceRequestsSent = false;
		int threadIndex = currentThreadIndex();
		// HTTP tunneling uses only thread 0; other threads exit at once.
		if (HTTP_TUNNELING && threadIndex > 0) {
			return;
		}
		while (!stopped) {
			try {
				int connPort = port;
				if (!multiPort) {
					connPort += threadIndex;
				}
				if (LOG) {
					System.out.println("Thread " + threadIndex + " connects to the server using port " + connPort + " " + getWidth() + "x"
							+ getHeight());
				}
				// Each TCP attempt replaces this thread's socket; the 2000 ms read timeout makes a
				// silent server raise an exception and lead to a reconnect.
				if (!HTTP_TUNNELING) {
					if (sockets[threadIndex] != null) {
						sockets[threadIndex].close();
					}
					sockets[threadIndex] = new Socket(getCodeBase().getHost(), connPort);
					setKeepAlive(sockets[threadIndex]);
					setReceiveBufferSize(sockets[threadIndex], BUFFER_SIZE);
					setSendBufferSize(sockets[threadIndex], 8192);
					setTrafficClass(sockets[threadIndex], IPTOS_LOWDELAY);
					sockets[threadIndex].setTcpNoDelay(true);
					sockets[threadIndex].setSoTimeout(socketTimeout);
					socketInputs[threadIndex] = new DataInputStream(sockets[threadIndex].getInputStream());
					socketOutputs[threadIndex] = new DataOutputStream(sockets[threadIndex].getOutputStream());
				} else {
					if (socketOutputs[threadIndex] != null) {
						socketOutputs[threadIndex].close();
					}
					socketOutputs[threadIndex] = null;
					if (socketInputs[threadIndex] != null) {
						socketInputs[threadIndex].close();
					}
					socketInputs[threadIndex] = null;
					if (sockets[threadIndex] != null) {
						sockets[threadIndex].close();
					}
					sockets[threadIndex] = null;
					if (threadIndex > 0) {
						return;
					}
				}
				// On a shared port the server learns which connection this is from this first
				// byte.
				if (multiPort && !HTTP_TUNNELING) {
					socketOutputs[threadIndex].write(threadIndex);
				}

				if (LOG) {
					System.out.println("Thread " + threadIndex + " socketInput=" + socketInputs[threadIndex]);
				}
				if (LOG) {
					System.out.println("Thread " + threadIndex + " calls establishSession()");
				}
				// TCP threads log on one at a time under the instance monitor; the first HTTP
				// logon runs without it.
				if (HTTP_TUNNELING && sessionId == 0) {
					establishSession();
				} else {
					synchronized (instance) {
						establishSession();
					}
				}
				connectionLost = false;
				lostSince = 0;
				// A busy server leads to a 2 s pause, after which the outer loop reconnects and
				// logs on again.
				if (serverBusy) {
					repaint();
					Thread.sleep(2000);
				} else {
					if (!HTTP_TUNNELING) {
						synchronized (this) {
							if (activeThread == -1) {
								activeThread = threadIndex;
								if (LOG) {
									System.out.println("***** Switched to thread " + activeThread);
								}
							}
							connected[threadIndex] = true;
						}
					}
					// HTTP sends the advance batch once per thread run; in TCP the active
					// connection sends it and the others only send an alive request.
					if (HTTP_TUNNELING) {
						if (!advanceRequestsSent) {
							sendAdvanceRequests();
							advanceRequestsSent = true;
						}
					} else {
						if (threadIndex == activeThread) {
							sendAdvanceRequests();
						} else {
							sendActivate();
						}
					}
					while (!stopped) {
						if (activeThread == threadIndex) {
							if (timeoutDialog == null) {
								showTimeoutDialog();
							}
						}
						if (advanceNeeded && HTTP_TUNNELING) {
							sendAdvanceRequests();
							advanceNeeded = false;
						}
						// Every response starts with a long: 0 means busy, the two sentinels are
						// handled in place, anything else precedes frame data.
						long sessionID = socketInputs[threadIndex].readLong();
						connected[threadIndex] = true;
						if (LOG) {
							System.out.println("runTCP gets RESPONSE sessionID=" + sessionID);
						}
						if (sessionID == 0) {
							serverBusy = true;
							throw new Exception("Server is busy");
						}
						if (stopped) {
							break;
						}
						if (sessionID == WAIT_RESPONSE) {
							continue;
						}
						if (sessionID == LOG_ACTION) {
							int len = socketInputs[threadIndex].readShort();
							// Length-prefixed message from the server, quoted and passed to the
							// page's logAction function.
							byte msg[] = new byte[len];
							socketInputs[threadIndex].readFully(msg);
							String stringMsg = escapeQuotes(new String(msg));
							// Pass the server's log message to the page script
							evalScript("logAction('" + stringMsg + "')");

							continue;
						}
						if (!HTTP_TUNNELING) {
							synchronized (this) {
								if (activeThread == -1) {
									activeThread = threadIndex;
									if (LOG) {
										System.out.println("***** Switched to thread " + activeThread);
									}
									sendAdvanceRequests();
									continue;
								}
							}
						}
						// Standby connections wait 333 ms and send alive requests; one that became
						// active meanwhile requests a screen instead of decoding this response.
						if (!HTTP_TUNNELING && threadIndex != activeThread) {
							Thread.sleep(333);
							if (threadIndex != activeThread) {
								sendActivate();
								continue;
							}
							requestScreen();
							continue;
						}
						if (lastRequestTime != 0) {
							long t = System.currentTimeMillis() - lastRequestTime;
							if (LOG && t > 1000) {
								System.out.println("Waiting for response for " + t + " ms");
							}
						}
						// In TCP mode the next request goes out before this response is decoded,
						// so the server can prepare the following frame.
						if (!HTTP_TUNNELING) {
							requestScreen();
						}
						if (stopped) {
							break;
						}
						// HTTP responses are decoded on a separate thread with a decoder from the
						// pool; slot 0 is then cleared and the next request issued, its reply
						// becoming the new slot 0.
						if (HTTP_TUNNELING) {
							MesonGLScreenCastDecoder decoder = takeDecoder();
							new DecodingThread(decoder, socketInputs[0]).start();
						} else {
							decodeResponse(socketInputs[threadIndex]);
							repaint();
						}
						if (HTTP_TUNNELING) {
							closeHttpResponse();
							requestScreen();
						}
						awaitingFirstResponse = false;
						framesCount++;
					}
				}

			} catch (Exception e) {
				pingPending = false;
				try {
					if (HTTP_TUNNELING) {
						closeHttpResponse();
					} else {
						if (socketOutputs[threadIndex] != null) {
							socketOutputs[threadIndex].close();
						}
						socketOutputs[threadIndex] = null;
						if (socketInputs[threadIndex] != null) {
							socketInputs[threadIndex].close();
						}
						socketInputs[threadIndex] = null;
						if (sockets[threadIndex] != null) {
							sockets[threadIndex].close();
						}
						sockets[threadIndex] = null;
					}
				} catch (Exception e2) {
					if (LOG) {
						e2.printStackTrace(System.out);
					}
				}

				connected[threadIndex] = false;
				if (LOG) {
					System.out.println("Exception caught in runTCP threadIndex=" + threadIndex);
				}
				if (LOG) {
					e.printStackTrace(System.out);
				}

				if (threadIndex == activeThread) {
					activeThread = -1;
				}
				boolean allConnectionsAreLost = true;
				for (int j = 0; j < CONN_COUNT; j++) {
					if (connected[j]) {
						allConnectionsAreLost = false;
						break;
					}
				}
				if (allConnectionsAreLost) {
					connectionLost = true;
					if (lostSince == 0) {
						lostSince = System.currentTimeMillis();
					}
					zoomScale = 1;
					lastFrameNo = -1;
					if (LOG) {
						if (e.getMessage() != null && !e.getMessage().startsWith("Connection")) {
							System.out.println(e.getMessage());
						}
					}
					repaint();
				}
			}
		}
	}

	/**
	 * Fires ADVANCE_REQUESTS_COUNT screen requests 100 ms apart; only the last waits for its reply
	 * in HTTP mode. The first carries lastFrameNo -1 and the rest 0, and HTTP mode then pauses 1
	 * s.
	 */
	private void sendAdvanceRequests() throws Exception {
		lastFrameNo = -1;
		for (int j = 0; j < ADVANCE_REQUESTS_COUNT; j++) {
			sendScreenRequest(j >= ADVANCE_REQUESTS_COUNT - 1);
			lastFrameNo = 0;
			Thread.sleep(100);
		}
		if (HTTP_TUNNELING) {
			Thread.sleep(1000);
		}
	}

	private synchronized void requestScreen() throws IOException {
		sendScreenRequest(true);
	}

	/**
	 * Builds one message in requestBuffer: every pending one-shot command as a short code plus
	 * session id, then the screen request with mode, width, height, lastFrameNo, zoomScale and
	 * viewRect.
	 */
	private synchronized void sendScreenRequest(boolean waitForResponse) throws IOException {
		requestBuffer.reset();
		requestStream = new DataOutputStream(requestBuffer);
		if (pingPending) {
			requestStream.writeShort(PING_REQUEST);
			requestStream.writeLong(sessionId);
			requestStream.writeInt(PING_LENGTH);
		}
		if (oldJava && !javaRequestSent) {
			requestStream.writeShort(JAVA_1_REQUEST);
			requestStream.writeLong(sessionId);
			javaRequestSent = true;
		}

		if (benchmarkRequested) {
			requestStream.writeShort(BENCHMARKING_REQUEST);
			requestStream.writeLong(sessionId);
			benchmarkRequested = false;
			System.out.println("Request to start/stop benchmarking is sent...");
		}
		if (progressiveRequested) {
			requestStream.writeShort(DYNAMIC_PROGRESSIVE_REQUEST);
			requestStream.writeLong(sessionId);
			progressiveRequested = false;
			System.out.println("Request for progressive encoding is sent...");
		}
		if (syncRequested) {
			requestStream.writeShort(SYNC_RESPONSE);
			requestStream.writeLong(sessionId);
			syncRequested = false;
			System.out.println("Request for sync HTTP response is sent...");
		}
		if (advancedRequested) {
			requestStream.writeShort(ADVANCE_ENCODING);
			requestStream.writeLong(sessionId);
			advancedRequested = false;
			System.out.println("Request for advanced encoding is sent...");
		}
		if (qualityToggled) {
			requestStream.writeShort(LOW_QUALITY_REQUEST);
			requestStream.writeLong(sessionId);
			qualityToggled = false;
		}
		if (timeoutRequested) {
			requestStream.writeShort(SIMULATE_TIMEOUT_REQUEST);
			requestStream.writeLong(sessionId);
			timeoutRequested = false;
			System.out.println("Request to simulate time-out is sent...");
		}
		if (fpsLimitRequested) {
			requestStream.writeShort(LIMIT_FPS_REQUEST);
			requestStream.writeLong(sessionId);
			fpsLimitRequested = false;
			System.out.println("Request to switch FPS limiting is sent...");
		}

		// lastFpsSent starts at -1, so the first request always carries the AUDIO_LATENCY value,
		// and later ones only when it changes.
		if (requestedFps != lastFpsSent) {
			requestStream.writeShort(AUDIO_LATENCY);
			requestStream.writeLong(sessionId);
			requestStream.writeFloat(requestedFps);
			lastFpsSent = requestedFps;
		}

		requestStream.writeShort(SCREEN_REQUEST);
		requestStream.writeLong(sessionId);
		// An unknown mode parameter requests NO_SCREENCAST.
		if (mode.equals("Primary")) {
			requestStream.writeShort(MesonGLRenderServer.PRIMARY);
		} else if (mode.equals("Secondary")) {
			requestStream.writeShort(MesonGLRenderServer.SECONDARY);
		} else if (mode.equals("Control")) {
			requestStream.writeShort(MesonGLRenderServer.CONTROL);
		} else if (mode.equals("Dialog")) {
			requestStream.writeShort(MesonGLRenderServer.DIALOG);
		} else {
			requestStream.writeShort(MesonGLRenderServer.NO_SCREENCAST);
		}
		requestStream.writeShort(getWidth());
		requestStream.writeShort(getHeight());
		requestStream.writeInt(lastFrameNo);
		requestStream.writeFloat(zoomScale);
		requestStream.writeShort(viewRect.x);
		requestStream.writeShort(viewRect.y);
		requestStream.writeShort(viewRect.width);
		requestStream.writeShort(viewRect.height);
		requestStream.close();
		// Each HTTP request uses a new tunnel thread and stores the response stream in slot 0; TCP
		// writes to the calling thread's socket and flushes.
		if (HTTP_TUNNELING) {
			if (LOG)
				System.out.println("----------------- Screen request sent ");
			socketInputs[0] = new HTTP_TunnelThread(getCodeBase().getHost(), port).sendRequestGetResponse(requestBuffer.toByteArray(),
					waitForResponse);
			if (LOG && waitForResponse) {
				System.out.println("----------------- Screen response got ");
			}
		} else {
			int threadIndex = currentThreadIndex();
			socketOutputs[threadIndex].write(requestBuffer.toByteArray());
			flushOutput(threadIndex);
		}
		lastRequestTime = System.currentTimeMillis();
	}

	/**
	 * Sends cursor position as fractions of the frame, press and meta state and the magnifier
	 * settings; TCP frames it with MOUSE_REQUEST and session id, HTTP posts the bare body to
	 * "tunnelMouse".
	 */
	private synchronized void sendMouse(float fx, float fy, boolean pressed, boolean isMetaDown) throws IOException {
		requestBuffer.reset();
		requestStream = new DataOutputStream(requestBuffer);
		if (!HTTP_TUNNELING) {
			requestStream.writeShort(MOUSE_REQUEST);
			requestStream.writeLong(sessionId);
		}
		requestStream.writeFloat(fx);
		requestStream.writeFloat(fy);
		requestStream.write(pressed ? 1 : 0);
		if (isMetaDown) {
			metaDown = true;
			metaX = fx;
			metaY = fy;
		} else {
			metaDown = false;
		}
		// The server-side magnifier flag is set only when a magnifier was configured and the meta
		// button is held.
		boolean meta = magnifierSet && metaDown;
		requestStream.write(meta ? 1 : 0);
		requestStream.writeFloat(fullMagnifier ? 1 : magnifierWidth);
		requestStream.writeFloat(fullMagnifier ? 1 : magnifierHeight);
		requestStream.writeInt((int) magnifierDelay);
		requestStream.close();
		if (!HTTP_TUNNELING) {
			// Mouse data goes to the first connected socket other than the active one and returns;
			// only when none exists does it fall back to the first connected socket.
			for (int j = 0; j < CONN_COUNT; j++) {
				if (socketOutputs[j] != null && connected[j]) {
					if (j != activeThread) {
						socketOutputs[j].write(requestBuffer.toByteArray());
						socketOutputs[j].flush();
						return;
					}
				}
			}
			synchronized (this) {
				for (int j = 0; j < CONN_COUNT; j++) {
					if (socketOutputs[j] != null && connected[j]) {
						socketOutputs[j].write(requestBuffer.toByteArray());
						socketOutputs[j].flush();
						break;
					}
				}
			}
		} else {
			new HTTP_TunnelThread(getCodeBase().getHost(), port).sendRequestNoResponse(requestBuffer.toByteArray(), "tunnelMouse");
		}
	}

	/**
	 * Writes ALIVE_REQUEST and the session id on the calling thread's socket without flushing;
	 * HTTP mode does nothing.
	 */
	private synchronized void sendActivate() throws IOException {
		if (HTTP_TUNNELING) {
			return;
		}
		int threadIndex = currentThreadIndex();
		socketOutputs[threadIndex].writeShort(ALIVE_REQUEST);
		socketOutputs[threadIndex].writeLong(sessionId);
	}

	/**
	 * Logon writes LOGON_REQUEST and session id on the calling thread's socket, or sends it
	 * through the tunnel with the reply in slot 0 for establishSession to read; TCP logoff is
	 * written to every open socket.
	 */
	private synchronized void writeLogOnOff(boolean logon) throws IOException {
		requestBuffer.reset();
		requestStream = new DataOutputStream(requestBuffer);
		int threadIndex = currentThreadIndex();
		if (!logon && !HTTP_TUNNELING) {
			for (int j = 0; j < CONN_COUNT; j++) {
				if (socketOutputs[j] != null) {
					socketOutputs[j].writeShort(logon ? LOGON_REQUEST : LOGOFF_REQUEST);
					socketOutputs[j].writeLong(sessionId);
					socketOutputs[j].flush();
				}
			}
		} else {
			requestStream.writeShort(logon ? LOGON_REQUEST : LOGOFF_REQUEST);
			requestStream.writeLong(sessionId);
		}
		requestStream.close();
		if (HTTP_TUNNELING) {
			socketInputs[0] = new HTTP_TunnelThread(getCodeBase().getHost(), port).sendRequestGetResponseDirect(requestBuffer
					.toByteArray(), "tunnel");
		} else {
			socketOutputs[threadIndex].write(requestBuffer.toByteArray());
		}
	}

	private void sendLogOnOffTunnel(boolean logon) throws IOException {
		requestBuffer.reset();
		if (!logon && HTTP_TUNNELING) {
			return;
		}
		requestStream = new DataOutputStream(requestBuffer);
		requestStream.writeShort(logon ? LOGON_REQUEST : LOGOFF_REQUEST);
		requestStream.writeLong(sessionId);
		requestStream.close();
		socketInputs[0] = new HTTP_TunnelThread(getCodeBase().getHost(), port).sendRequestGetResponseDirect(requestBuffer.toByteArray(),
				"tunnel");
	}

	private void flushOutput(int threadIndex) throws IOException {
		socketOutputs[threadIndex].flush();
	}

	/**
	 * Blocks, polling every 16 ms with the monitor released, until update() returns a decoder to
	 * the pool.
	 */
	private synchronized MesonGLScreenCastDecoder takeDecoder() {
		while (freeDecoders.isEmpty()) {
			try {
				wait(16);
			} catch (InterruptedException e) {
			}
		}
		MesonGLScreenCastDecoder dec = (MesonGLScreenCastDecoder) freeDecoders.firstElement();
		freeDecoders.removeElementAt(0);
		return dec;
	}

	/**
	 * notifyAll wakes any thread polling in takeDecoder.
	 */
	private synchronized void returnDecoder(MesonGLScreenCastDecoder decoder) {
		freeDecoders.addElement(decoder);
		notifyAll();
	}

	private void decodeResponse(DataInputStream data) throws Exception {
		decodeStream(null, data);
	}

	/**
	 * Decodes one response into a pooled decoder and queues it for display; ping replies are not
	 * queued, and zero decoded bytes return the decoder and throw so the caller reconnects. In
	 * HTTP mode it then waits until update() has shown a frame.
	 */
	private void decodeStream(MesonGLScreenCastDecoder decoder, DataInputStream data) throws Exception {
		if (decoder == null) {
			decoder = takeDecoder();
		}
		decoder.setLog(LOG);
		if (LOG && HTTP_TUNNELING) {
			System.out.println("*** start decoder");
		}
		int bytes = decoder.decode(data, false);
		if (LOG && HTTP_TUNNELING) {
			System.out.println("*** ended decoder");
		}
		if (!audioEnabled && decoder.hasAudioData()) {
			if (audioStream != null) {
				if (LOG && HTTP_TUNNELING) {
					System.out.println("*** decoder has " + decoder.getAudioData().length + " bytes of AUDIO");
				}
				audioStream.putAudioData(decoder.getAudioData());
			} else if (!javaWarningShown) {
				javaWarningTime = System.currentTimeMillis();
				javaWarningShown = true;
			}
		}
		bytesCount += bytes;
		if (decoder.isPingResponse()) {
			return;
		}
		if (bytes == 0) {
			returnDecoder(decoder);
			throw new IOException("Decoder error");
		}

		statQueue.queue();
		if (HTTP_TUNNELING) {
			insertDecoder(decoderQueue, decoder);
		} else {
			decoderQueue.addElement(decoder);
		}

		if (LOG && HTTP_TUNNELING) {
			System.out.println("*** ended decoder added to queue " + decoder.getFrameNo());
		}

		// Asks the page to show a download link while frames report PDF content and to hide it
		// when they stop.
		if (decoder.isPDF()) {
			if (!pdfShown) {
				evalScript("showDownload()");
				pdfShown = true;
			}
		} else if (pdfShown) {
			evalScript("hideDownload()");
			pdfShown = false;
		}

		if (HTTP_TUNNELING) {
			if (LOG) {
				System.out.println("*** repaintRepeat() called");
			}
			instance.waitForUpdate();
		}
	}

	/**
	 * Keeps the queue sorted by frame number: inserting 8 into 5, 7, 9 gives 5, 7, 8, 9, and a
	 * duplicate number goes after the existing one.
	 */
	synchronized private void insertDecoder(Vector decoders, MesonGLScreenCastDecoder decoder) {
		int frameNo = decoder.getFrameNo();
		if (decoders.size() == 0) {
			decoders.addElement(decoder);
		} else {
			for (int j = 0; j < decoders.size(); j++) {
				int fn = ((MesonGLScreenCastDecoder) decoders.elementAt(j)).getFrameNo();
				if (fn > frameNo) {
					decoders.insertElementAt(decoder, j);
					return;
				}
			}
			decoders.addElement(decoder);
		}
	}

	public void mouseClicked(MouseEvent e) {
	}

	/**
	 * Hit-tests the overlay buttons first, maximize before zoom in, zoom out and home; a meta
	 * press with local zoom starts a pan, and anything else is forwarded as a press.
	 */
	public void mousePressed(MouseEvent e) {

		moved = false;
		if (connectionLost) {
			return;
		}
		if (maximizeBounds.contains(e.getX(), e.getY())) {
			if (inDialog()) {
				doCloseDialog();
			} else {
				moveToDialog(maxTitle, maxWidth, maxHeight);
			}
			return;
		}

		if (zoomInBounds.contains(e.getX(), e.getY()) && !currentDecoder.isWhiteboardMode()) {
			zoom(1.414f);
			return;
		}

		// Zoom out multiplies by about 1/1.414, so one zoom in followed by one zoom out returns
		// close to the previous scale.
		if (zoomScale > 1 && zoomOutBounds.contains(e.getX(), e.getY()) && !currentDecoder.isWhiteboardMode()) {
			zoom(0.7072136f);
			return;
		}

		if (zoomScale > 1 && homeBounds.contains(e.getX(), e.getY()) && !currentDecoder.isWhiteboardMode()) {
			resetZoom();
			return;
		}
		if (e.isMetaDown() && localZoom && !serverInPrimaryMode) {
			dragStartX = e.getX();
			dragStartY = e.getY();
			dragStartRect.setBounds(viewRect);
		} else {
			handleMouse(e, true);
		}
	}

	public void mouseReleased(MouseEvent e) {
		moved = false;
		if (connectionLost) {
			return;
		}
		if (zoomInBounds.contains(e.getX(), e.getY()) && !currentDecoder.isWhiteboardMode()) {
			return;
		}
		if (zoomOutBounds.contains(e.getX(), e.getY()) && !currentDecoder.isWhiteboardMode()) {
			return;
		}
		handleMouse(e, false);
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void mouseMoved(MouseEvent e) {

		// Updates the stored position whenever moved is false or the pointer moves more than 40 px
		// away, then forwards the move as unpressed.
		if (!moved || Math.abs(pressX - e.getX()) > 40 || Math.abs(pressY - e.getY()) > 40) {
			pressX = e.getX();
			pressY = e.getY();
		}
		handleMouse(e, false);
	}

	public void mouseDragged(MouseEvent e) {
		moved = false;
		if (connectionLost) {
			return;
		}
		if (zoomInBounds.contains(e.getX(), e.getY()) && !currentDecoder.isWhiteboardMode()) {
			return;
		}
		if (zoomOutBounds.contains(e.getX(), e.getY()) && !currentDecoder.isWhiteboardMode()) {
			return;
		}
		if (e.isMetaDown() && localZoom && !serverInPrimaryMode) {
			dragWindow(e);
		} else {
			handleMouse(e, true);
		}
	}

	/**
	 * Converts window coordinates to fractions of the frame and sends them; repeats faster than
	 * 1/mouseRate s with the same press state are dropped, but a change of press state always
	 * passes.
	 */
	private void handleMouse(final MouseEvent e, boolean pressed) {
		if (!mouseEnabled) {
			return;
		}
		// A press after more than 20 static frames starts the latency clock that update() stops at
		// the next changing frame.
		if (pressed && !lastPressed && staticFrames > 20) {
			latencyStart = nanoTime();
		}
		long t = nanoTime();
		if (t - lastEventTime < 1000000000 / mouseRate && pressed == lastPressed)
			// Ignore too frequent mouse rate
		{
			return;
		}
		lastEventTime = t;
		if (pressed || e.isMetaDown()) {
			lastActivity = System.currentTimeMillis();
			userContinued = true;
		}

		// With offsetX 80, a click at x 400 on a 640 px frame gives fx 0.5.
		int x = e.getX() - offsetX;
		int y = e.getY() - offsetY;
		float fx = x / (float) frameWidth;
		float fy = y / (float) frameHeight;

		try {
			eventCount++;
			sendMouse(fx, fy, pressed, e.isMetaDown());
			// Only pressed events are recorded, each with the microseconds since the previous
			// recorded one.
			if (pressed && recording) {
				t = getTimeMicros();
				recordedEvents.addElement(new TouchEvent(fx, fy, pressed, t - lastEventMicros));
				lastEventMicros = t;
			}
		} catch (Exception ex) {
			connectionLost = true;
			if (lostSince == 0) {
				lostSince = System.currentTimeMillis();
			}
			repaint();
		}
		lastEventX = x;
		lastEventY = y;
		lastPressed = pressed;
	}

	private void dragWindow(MouseEvent e) {
		int dx = e.getX() - dragStartX;
		int dy = e.getY() - dragStartY;
		moveViewport(dx, dy);
	}

	/**
	 * Converts the drag distance from frame pixels to source pixels and offsets the start
	 * rectangle, clamping to the source; at scale 2 with a 640 px view shown on a 640 px frame, a
	 * 100 px drag moves the view 100 source pixels the other way.
	 */
	private void moveViewport(int dx, int dy) {
		dx *= (float) dragStartRect.width / frameWidth;
		dy *= (float) dragStartRect.height / frameHeight;
		viewRect.x = dragStartRect.x - dx;
		if (viewRect.x < 0) {
			viewRect.x = 0;
		}
		if (viewRect.x + viewRect.width >= sourceWidth) {
			viewRect.x = sourceWidth - viewRect.width;
		}
		viewRect.y = dragStartRect.y - dy;
		if (viewRect.y < 0) {
			viewRect.y = 0;
		}
		if (viewRect.y + viewRect.height >= sourceHeight) {
			viewRect.y = sourceHeight - viewRect.height;
		}
	}

	/**
	 * Multiplies the scale and resizes viewRect around its current centre, clamping only at the
	 * top-left; a result below 1.01 resets to the full view. From 1280x720 at scale 1, 1.414 gives
	 * a 905x509 view.
	 */
	private void zoom(float scaleAdjustment) {
		float currentScale = zoomScale;
		if (zoomScale * scaleAdjustment < 1.01) {
			resetZoom();
			return;
		}
		int centerX = viewRect.x + viewRect.width / 2;
		int centerY = viewRect.y + viewRect.height / 2;
		currentScale *= scaleAdjustment;
		viewRect.width = (int) (sourceWidth / currentScale + 0.5f);
		viewRect.height = (int) (sourceHeight / currentScale + 0.5f);
		viewRect.x = centerX - viewRect.width / 2;
		if (viewRect.x < 0) {
			viewRect.x = 0;
		}
		viewRect.y = centerY - viewRect.height / 2;
		if (viewRect.y < 0) {
			viewRect.y = 0;
		}
		zoomScale = currentScale;
	}

	private void resetZoom() {
		zoomScale = 1;
		viewRect.x = 0;
		viewRect.y = 0;
		viewRect.width = sourceWidth;
		viewRect.height = sourceHeight;
	}

	/**
	 * Queues doMoveToDialog for the AWT thread via reflection; failures are ignored.
	 */
	public void moveToDialog(String title, int width, int height) {
		try {
			invokeAWT(getClass().getMethod("doMoveToDialog",
					stringClassCache == null ? (stringClassCache = loadClass("java.lang.String")) : stringClassCache,
					int.class, int.class), this,
					new Object[] { title, new Integer(width), new Integer(height) });
		} catch (Exception ex) {
		}
	}

	/**
	 * Reparents the client into a new frame centred on the screen and remembers the original
	 * parent so doCloseDialog can put it back.
	 */
	public void doMoveToDialog(String title, int width, int height) {
		if (inDialog)
			return;
		if (dialogParent == null) {
			dialogParent = getParent();
		}
		Frame f = new Frame(title);
		f.setSize(width, height);
		Dimension ss = Toolkit.getDefaultToolkit().getScreenSize();
		f.setLocation(((ss.width - width) / 2), ((ss.height - height) / 2));
		f.add(this);
		f.addWindowListener(this);
		f.show();
		inDialog = true;
	}

	public boolean inDialog()
	// Returns true if the applet is shown in its own frame
	{
		return inDialog;
	}

	public void closeDialog() {
		try {
			invokeAWT(getClass().getMethod("doCloseDialog"), this, new Object[] {});
		} catch (Exception ex) {
		}
	}

	/**
	 * Returns the client to its remembered parent, disposes the frame it was in and flags the next
	 * update() to clear the whole area.
	 */
	public void doCloseDialog() {
		if (!inDialog) {
			return;
		}
		Component p = getParent();
		if (dialogParent != null) {
			dialogParent.add(this);
			dialogParent.invalidate();
			dialogParent.validate();
		}
		if (p instanceof Frame) {
			((Frame) p).dispose();
		}
		inDialog = false;
		repaintNeeded = true;
	}

	public void windowActivated(WindowEvent wev) {
	}

	public void windowClosed(WindowEvent wev) {
	}

	public void windowClosing(WindowEvent wev) {
		doCloseDialog();
	}

	public void windowDeactivated(WindowEvent wev) {
	}

	public void windowDeiconified(WindowEvent wev) {
	}

	public void windowIconified(WindowEvent wev) {
	}

	public void windowOpened(WindowEvent wev) {
	}

	/**
	 * The call runs at the start of the next update(), so it takes effect only once a repaint
	 * happens.
	 */
	public void invokeAWT(Method method, Object target, Object args[]) {
		pendingInvocations.addElement(new Object[] { method, target, args });
	}

	/**
	 * Every key is forwarded as a tunnel command whatever the protocol; digits also accumulate
	 * toward testCode, and once test mode is on the letter keys set flags that the next screen
	 * request turns into commands.
	 */
	public void keyPressed(KeyEvent e) {
		String command = "keypressed?code=" + e.getKeyCode() + "&" + "char=" + (int) e.getKeyChar();
		HTTP_TunnelThread.sendCommand(command);

		if (e.getKeyChar() >= '0' && e.getKeyChar() <= '9') {
			digitBuffer = digitBuffer * 10 + (e.getKeyChar() - '0');
			if (digitBuffer == testCode) {
				testMode = true;

				System.out.println("Testing mode enabled...");
				System.out.println("'R' - start/stop mouse events recording");
				System.out.println("'Q' - stop mouse events recording and clear pre-recorded events");
				System.out.println("'P' - start/stop playing of pre-recorded mouse events recording");
				System.out.println("'T' - simulate server-side timeout");
				System.out.println("'E' - reset Average Mbps and Average FPS");
				System.out.println("'L' - enable/disable log");
				System.out.println("'B' - enable/disable 3D benchmarking");
				System.out.println("'M' - enable/disable full-window magnifier");
				System.out.println("'+/-' - change audio latency");
				digitBuffer = 0;

			}
		} else {
			digitBuffer = 0;
		}
		if (!testMode) {
			return;
		}
		if (e.getKeyChar() == 'z' || e.getKeyChar() == 'Z') {
			redirect(restartUrl + "&retry=true");
		}
		if (e.getKeyChar() == 'x' || e.getKeyChar() == 'X') {
			cursorToggle = !cursorToggle;
		} else if (e.getKeyChar() == 't' || e.getKeyChar() == 'T') {
			timeoutRequested = true;
		}
		if (e.getKeyChar() == 'y' || e.getKeyChar() == 'Y') {
			System.out.println("********************** Timing mark ************************");
		} else if (e.getKeyChar() == 'c' || e.getKeyChar() == 'C') {
			syncRequested = true;
		} else if (e.getKeyChar() == 'u' || e.getKeyChar() == 'U') {
			HTTP_TUNNELING = true;
			advanceNeeded = true;
			System.out.println("Switched to HTTP Tunneling Mode");
		} else if (e.getKeyChar() == 'l' || e.getKeyChar() == 'L') {
			LOG = !LOG;
			if (LOG) {
				System.out.println("Log enabled...");
			} else {
				System.out.println("Log disabled...");
			}
		} else if (e.getKeyChar() == '+') {
			// Raising the count also adds a decoder so the pool keeps pace with the advance batch;
			// '-' never goes below 1 and removes one decoder.
			ADVANCE_REQUESTS_COUNT++;
			System.out.println("ADVANCE_REQUESTS_COUNT=" + ADVANCE_REQUESTS_COUNT);
			timeoutRequested = true;
			freeDecoders.addElement(new MesonGLScreenCastDecoder());

		} else if (e.getKeyChar() == '-') {
			ADVANCE_REQUESTS_COUNT--;
			if (ADVANCE_REQUESTS_COUNT <= 0) {
				ADVANCE_REQUESTS_COUNT = 1;
			} else {
				System.out.println("ADVANCE_REQUESTS_COUNT=" + ADVANCE_REQUESTS_COUNT);
				freeDecoders.removeElement(freeDecoders.firstElement());
				timeoutRequested = true;
			}
		} else if (e.getKeyChar() == 'e' || e.getKeyChar() == 'E') {
			statsStart = 0;
			avgFps = 0;
			peakMbps = 0;
			latencyHistogram.reset();
			statQueue.reset();
		} else if (e.getKeyChar() == 'b' || e.getKeyChar() == 'B') {
			benchmarkRequested = true;
			benchmarkOn = !benchmarkOn;
		} else if (e.getKeyChar() == 'f' || e.getKeyChar() == 'F') {
			fpsLimitRequested = true;
		} else if (e.getKeyChar() == 'h' || e.getKeyChar() == 'H') {
			latencyHistogram.print();
		} else if (e.getKeyChar() == 's' || e.getKeyChar() == 'S') {
			throttle = !throttle;
		} else if (e.getKeyChar() == 'd' || e.getKeyChar() == 'D') {
			progressiveRequested = !progressiveRequested;
		} else if (e.getKeyChar() == 'a' || e.getKeyChar() == 'A') {
			advancedRequested = !advancedRequested;
		} else if (e.getKeyChar() == 'm' || e.getKeyChar() == 'M') {
			fullMagnifier = !fullMagnifier;
		} else if (e.getKeyChar() == 'j' || e.getKeyChar() == 'J') {
			qualityToggled = true;
			quality90 = !quality90;
			if (quality90) {
				System.out.println("JPEG Quality 80%");
			} else {
				System.out.println("JPEG Quality 90%");
			}
		} else if (e.getKeyChar() == 'd' || e.getKeyChar() == 'D') {
			try {
				getAppletContext().showDocument(new URL("http", getCodeBase().getHost(), port, "/pdf"), "_blank");
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else if (e.getKeyChar() == 'r' || e.getKeyChar() == 'R') {
			recording = !recording;
			if (recording) {
				System.out.println("Recording started...");
				recordedEvents = new Vector();
				lastEventMicros = getTimeMicros();
			} else {
				System.out.println("Recording ended...");
			}
		} else if (e.getKeyChar() == 'q' || e.getKeyChar() == 'Q') {
			if (recording) {
				System.out.println("Recording ended...");
			}
			recording = false;
			recordedEvents = new Vector();
			System.out.println("Recorded events are cleared...");
		} else if (e.getKeyChar() == 'p' || e.getKeyChar() == 'P') {
			if (recording) {
				recording = false;
				System.out.println("Recording ended...");
			}
			playing = !playing;
			if (playing) {
				if (recordedEvents.size() == 0) {
					System.out.println("No recorded events ...");
				} else {
					System.out.println("Playing recorded events ...");
					player = new Player();
					player.start();
				}
			} else {
				if (player != null) {
					System.out.println("Playing recorded events stopped...");
					player.stopRequested = true;
				}
			}
		}

	}

	/**
	 * Replays recordedEvents in a loop, sleeping each event's recorded gap converted from
	 * microseconds to milliseconds and wrapping to the start until stopRequested is set.
	 */
	class Player extends Thread {
		int index;
		boolean stopRequested;

		Player() {
		}

		public void run() {
			index = 0;
			int n = recordedEvents.size();
			while (!stopRequested) {
				TouchEvent o = (TouchEvent) recordedEvents.elementAt(index);
				try {
					Thread.sleep(o.timeMs / 1000);
				} catch (Exception exc) {
				}
				try {
					sendMouse(o.touchX, o.touchY, o.pressed, false);
					lastActivity = System.currentTimeMillis();
				} catch (Exception ex) {
					connectionLost = true;
					repaint();
				}
				index++;
				if (index >= recordedEvents.size()) {
					index = 0;
				}
			}
			System.out.println("Playing recorded events stopped ...");
		}
	}

	/**
	 * timeMs holds the gap in microseconds since the previous recorded press, as computed in
	 * handleMouse.
	 */
	class TouchEvent {
		float touchX, touchY;
		boolean pressed;
		long timeMs;

		TouchEvent(float touchX, float touchY, boolean pressed, long timeMs) {
			this.touchX = touchX;
			this.touchY = touchY;
			this.pressed = pressed;
			this.timeMs = timeMs;
		}
	}

	public void keyReleased(KeyEvent e) {
		String command = "keyreleased?code=" + e.getKeyCode() + "&" + "char=" + (int) e.getKeyChar();
		HTTP_TunnelThread.sendCommand(command);
	}

	public void keyTyped(KeyEvent e) {
		String command = "keytyped?code=" + e.getKeyCode() + "&" + "char=" + (int) e.getKeyChar();
		HTTP_TunnelThread.sendCommand(command);

	}

	/**
	 * Millisecond clock scaled to microseconds, so values always step by 1000.
	 */
	public static long getTimeMicros() {
		return System.currentTimeMillis() * 1000;
	}

	/**
	 * Fixed-width bins starting at minValue; values below it or past the last bin are ignored.
	 * With width 5, a value of 12.3 lands in bin 2.
	 */
	class Histogram {
		private float minValue, binWidth;
		private int binCount;
		private float sum;
		private int count;
		private int bins[];

		public Histogram(float minValue, float binWidth, int binCount) {
			this.minValue = minValue;
			this.binWidth = binWidth;
			this.binCount = binCount;
			reset();
		}

		public void reset() {
			bins = new int[binCount];
			sum = 0;
			count = 0;
		}

		public void put(float x) {
			if (x < minValue) {
				return;
			}
			int j = (int) ((x - minValue) / binWidth);
			if (j >= binCount) {
				return;
			}
			bins[j]++;
			count++;
			sum += x;
		}

		public void print() {
			if (count == 0) {
				System.out.println("Histogram is empty");
				return;
			}
			System.out.println(" Mean=" + (sum / count));
			float x = minValue;
			int k;
			// Trailing empty bins are trimmed before printing, but bin 0 is always printed.
			for (k = binCount - 1; k >= 1 && (bins[k] <= 0); k--) {
			}
			for (int j = 0; j <= k; j++) {
				System.out.println(x + " : " + bins[j]);
				x += binWidth;
			}
		}
	}

	/**
	 * Calls System.nanoTime by reflection where it exists, and otherwise falls back to
	 * milliseconds scaled to nanoseconds.
	 */
	private static long nanoTime() {
		try {
			Method nanoTime = (systemClassCache == null ? (systemClassCache = loadClass("java.lang.System")) : systemClassCache)
					.getMethod("nanoTime");
			return ((Long) nanoTime.invoke(null, null)).longValue();
		} catch (Exception e) {
			return System.currentTimeMillis() * 1000000;
		}
	}

	/**
	 * These socket option helpers use reflection, so a runtime lacking the option method just
	 * skips it without failing the connection.
	 */
	public static void setKeepAlive(Socket socket) {
		try {
			Method m = (socketClassCache == null ? (socketClassCache = loadClass("java.net.Socket")) : socketClassCache).getMethod(
					"setKeepAlive", boolean.class);
			m.invoke(socket, new Boolean(true));
		} catch (Exception e) {
		}
	}

	public static void setReceiveBufferSize(Socket socket, int BUFFER_SIZE) {
		try {
			Method m = (socketClassCache == null ? (socketClassCache = loadClass("java.net.Socket")) : socketClassCache).getMethod(
					"setReceiveBufferSize", int.class);
			m.invoke(socket, new Integer(BUFFER_SIZE));
		} catch (Exception e) {
		}
	}

	public static void setSendBufferSize(Socket socket, int BUFFER_SIZE) {
		try {
			Method m = (socketClassCache == null ? (socketClassCache = loadClass("java.net.Socket")) : socketClassCache).getMethod(
					"setSendBufferSize", int.class);
			m.invoke(socket, new Integer(BUFFER_SIZE));
		} catch (Exception e) {
		}
	}

	public static void setTrafficClass(Socket socket, int TRAFFIC_CLASS) {
		try {
			Method m = (socketClassCache == null ? (socketClassCache = loadClass("java.net.Socket")) : socketClassCache).getMethod(
					"setTrafficClass", int.class);
			m.invoke(socket, new Integer(TRAFFIC_CLASS));
		} catch (Exception e) {
		}
	}

	/**
	 * Decodes one HTTP response on its own thread with a decoder taken from the pool;
	 * decodingThreads is incremented at construction and decremented only when decoding finishes
	 * without an exception.
	 */
	class DecodingThread extends Thread {
		private MesonGLScreenCastDecoder decoder;
		private DataInputStream socketInput;

		public DecodingThread(MesonGLScreenCastDecoder decoder, DataInputStream socketInput) {
			decodingThreads++;
			this.decoder = decoder;
			this.socketInput = socketInput;
		}

		public void run() {
			Thread.currentThread().setPriority(threadPriority - 1);
			try {
				decodeStream(decoder, socketInput);
				decodingThreads--;
			} catch (Exception e) {
				System.err.println(e);
			}
		}
	}

	/**
	 * Lazily filled Class references shared by the reflective calls above.
	 */
	static Class ownClassCache;
	static Class appletClassCache;
	static Class stringClassCache;
	static Class systemClassCache;
	static Class socketClassCache;

	/**
	 * Rethrows a missing class as NoClassDefFoundError with the original exception as its cause.
	 */
	static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}
}
