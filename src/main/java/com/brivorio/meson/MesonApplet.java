package com.brivorio.meson;

import java.applet.Applet;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.lang.reflect.Method;

/**
 * The software player surface, one per window.  Its frame loop applies the blackboard's queued
 * assignments, runs the triggers and calls the paint function of its display, Display.<name>
 * (raster.txt: tick the images, follow the mouse, compose the display), then shows the display's
 * javaImage.  Mouse, keys and size go to the display's attributes, and its useCursor picks the
 * cursor.  The stub names the applet (parameter "mesonName") and its blackboard ("blackboard").
 * MesonGLApplet extends it for the OpenGL path.
 */
public class MesonApplet extends Applet implements Runnable, MouseListener, MouseMotionListener, KeyListener
{
	// Modes of the headless screen-cast player, set by Console's options
	public static boolean HEADLESS_MODE = false;
	public static boolean HEADLESS_SOUND_MODE = false;
	public static boolean SINGLE_PORT = true;
	public static boolean HTTP_ONLY = false;
	public static boolean HTTP_TUNNELING = false;
	public static boolean CLIENT_IS_iPAD = false;
	public static boolean HEADLESS_CLIENT_IS_JAVA_1 = false;
	public static boolean HEADLESS_MODE_START_AUDIO = false;
	public static String HEADLESS_MODE_LOG_ACTION = null;
	/** Seconds a headless player waits for a client before it exits (-idleExit); never by default */
	public static int HEADLESS_MODE_TIMEOUT = Integer.MAX_VALUE;

	/** Where the popup menu was last opened, in the display's pixels */
	public static int popupMouseX, popupMouseY;
	/** The cursor named "_NONE" */
	public static Cursor invisibleCursor;

	/** Frames a second the loop aims at; Meson.frameStep counts frames of this rate */
	static final int FRAME_RATE = 30;
	/** Heaps smaller than this count as low memory */
	static final long LOW_MEMORY = 128L << 20;

	private static volatile long busyUntil;

	public int patentClock;
	public boolean useWidthHack;

	protected Blackboard blackboard;
	/** The applet's name; its display is Display.<name> */
	protected String name;
	protected String displayName;

	private volatile Thread frameThread;
	private PopupMenu popup;
	private long lastFrameMicros;
	private double frameRate;
	private int publishedWidth, publishedHeight;
	private String cursorName = "";
	/** A press that no frame has shown yet, and a release that waits for that frame */
	private boolean pressUnseen, releaseLater;

	/** Whether no high-priority frame work (animation, scene rendering) is going on */
	public static boolean appletIsIdle()
	{
		return System.currentTimeMillis() > busyUntil;
	}

	/** Marks the player busy for a few frames, so that background decoding waits */
	public static void appletSetBusy()
	{
		busyUntil = System.currentTimeMillis() + 3000 / FRAME_RATE;
	}

	/** Whether the heap is too small for mipmaps and decoder caches */
	public static boolean lowMemory()
	{
		return Runtime.getRuntime().maxMemory() < LOW_MEMORY;
	}

	public void init()
	{
		name = getParameter("mesonName");
		displayName = "Display." + name;
		blackboard = Blackboard.getInstance(getParameter("blackboard"));
		blackboard.referenceCount(1);
		blackboard.setGlobal("Applet." + name + ".javaApplet", this);
		popup = new PopupMenu();
		add(popup);
		addMouseListener(this);
		addMouseMotionListener(this);
		addKeyListener(this);
	}

	public void start()
	{
		frameThread = new Thread(this, "Meson Applet " + name);
		frameThread.start();
	}

	public void stop()
	{
		frameThread = null;
	}

	public void destroy()
	{
		stop();
		blackboard.referenceCount(-1);
	}

	public void run()
	{
		while (frameThread == Thread.currentThread() && !blackboard.isDead())
		{
			long started = System.currentTimeMillis();
			try {
				frame();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			long wait = 1000 / FRAME_RATE - (System.currentTimeMillis() - started);
			try {
				Thread.sleep(wait > 5 ? wait : 5);
			} catch (InterruptedException ex) {
				return;
			}
		}
	}

	/**
	 * One frame: Meson.frameStep and Meson.frameRate from the time since the last frame, the
	 * release of a press that the last frame showed, the queued assignments, the size, the
	 * triggers, the display's paint function, the cursor, and showFrame.
	 */
	protected void frame()
	{
		long now = blackboard.getTimeMicros();
		if (lastFrameMicros != 0 && now > lastFrameMicros)
		{
			double seconds = (now - lastFrameMicros) / 1e6;
			frameRate = Blackboard.mix(frameRate, 1 / seconds);
			blackboard.setGlobal("Meson.frameStep", new Double(seconds * FRAME_RATE));
			blackboard.setGlobal("Meson.frameRate", new Double(frameRate));
		}
		lastFrameMicros = now;
		synchronized (this)
		{
			if (releaseLater && !pressUnseen)
			{
				releaseLater = false;
				blackboard.setGlobal(displayName + ".press", "false");
			}
			pressUnseen = false;
		}
		blackboard.applyQueuedAssignments();
		publishSize();
		blackboard.runTriggers();
		blackboard.invoke(displayName + ".paint", "");
		showCursor();
		showFrame();
	}

	/** Shows the frame just composed: repaints the applet, which draws the display's javaImage */
	protected void showFrame()
	{
		repaint();
	}

	/** Applet.<name> and the display take the applet's size when it changes */
	protected void publishSize()
	{
		int w = getWidth();
		int h = getHeight();
		if (w <= 0 || h <= 0 || (w == publishedWidth && h == publishedHeight)) return;
		publishedWidth = w;
		publishedHeight = h;
		Double dw = new Double(w);
		Double dh = new Double(h);
		blackboard.setGlobals(new Object[] {
			"Applet." + name + ".width", dw, "Applet." + name + ".height", dh,
			displayName + ".width", dw, displayName + ".height", dh });
	}

	/** The cursor named by the display's useCursor (set by Raster.updateMouse) */
	protected void showCursor()
	{
		String c = (String)blackboard.getGlobal(displayName + ".useCursor", String.class);
		if (c == cursorName) return;
		cursorName = c;
		int type = Cursor.DEFAULT_CURSOR;
		if (c == "_HAND") type = Cursor.HAND_CURSOR;
		else if (c == "_CROSSHAIR") type = Cursor.CROSSHAIR_CURSOR;
		else if (c == "_MOVE") type = Cursor.MOVE_CURSOR;
		else if (c == "_TEXT") type = Cursor.TEXT_CURSOR;
		else if (c == "_WAIT") type = Cursor.WAIT_CURSOR;
		if (c == "_NONE" && invisibleCursor != null) setCursor(invisibleCursor);
		else setCursor(Cursor.getPredefinedCursor(type));
	}

	public void update(Graphics g)
	{
		paint(g);
	}

	/** Draws the display's javaImage, which raster.txt has MesonRaster make */
	public void paint(Graphics g)
	{
		Image img = blackboard == null ? null : (Image)blackboard.getGlobal(displayName + ".javaImage", Image.class);
		if (img != null) g.drawImage(img, 0, 0, this);
		else g.clearRect(0, 0, getWidth(), getHeight());
	}

	public void addPopupMenuItem(MenuItem item)
	{
		popup.add(item);
	}

	public void addPopupSubmenu(PopupMenu menu)
	{
		popup.add(menu);
	}

	/** Runs the method on the AWT event thread and returns its result */
	public Object invokeAWT(Method m, Object target, Object[] args) throws Exception
	{
		return blackboard.invokeAWT(m, target, args);
	}

	/** Opens a PDF document inside the player; this one has no viewer */
	public boolean openPDF(String url)
	{
		return false;
	}

	/** Told that a document was handed to the desktop's browser; nothing to do here */
	public void updateNotReached()
	{
	}

	private void setMouse(MouseEvent e)
	{
		blackboard.setGlobals(new Object[] {
			displayName + ".mouseX", new Double(e.getX()), displayName + ".mouseY", new Double(e.getY()) });
	}

	private boolean showPopup(MouseEvent e)
	{
		if (!e.isPopupTrigger() || popup.getItemCount() == 0) return false;
		popupMouseX = e.getX();
		popupMouseY = e.getY();
		popup.show(this, e.getX(), e.getY());
		return true;
	}

	public void mousePressed(MouseEvent e)
	{
		requestFocus();
		if (showPopup(e)) return;
		setMouse(e);
		synchronized (this)
		{
			pressUnseen = true;
			releaseLater = false;
			blackboard.setGlobal(displayName + ".press", "true");
		}
	}

	public void mouseReleased(MouseEvent e)
	{
		if (showPopup(e)) return;
		setMouse(e);
		synchronized (this)
		{
			// a press shorter than a frame is shown to the next frame, and released after it
			releaseLater = pressUnseen;
			if (!releaseLater) blackboard.setGlobal(displayName + ".press", "false");
		}
	}

	public void mouseMoved(MouseEvent e)
	{
		setMouse(e);
	}

	public void mouseDragged(MouseEvent e)
	{
		setMouse(e);
	}

	public void mouseClicked(MouseEvent e)
	{
	}

	public void mouseEntered(MouseEvent e)
	{
	}

	public void mouseExited(MouseEvent e)
	{
	}

	/**
	 * Calls the display's keyPressed function with the key's name (_LEFT, _RIGHT, _UP, _DOWN,
	 * else the typed character) after setting its shift, ctrl and meta flags.
	 */
	public void keyPressed(KeyEvent e)
	{
		String key;
		switch (e.getKeyCode())
		{
			case KeyEvent.VK_LEFT: key = "_LEFT"; break;
			case KeyEvent.VK_RIGHT: key = "_RIGHT"; break;
			case KeyEvent.VK_UP: key = "_UP"; break;
			case KeyEvent.VK_DOWN: key = "_DOWN"; break;
			default:
				if (e.getKeyChar() == KeyEvent.CHAR_UNDEFINED) return;
				key = String.valueOf(e.getKeyChar());
		}
		blackboard.setGlobals(new Object[] {
			displayName + ".shift", e.isShiftDown() ? "true" : "false",
			displayName + ".ctrl", e.isControlDown() ? "true" : "false",
			displayName + ".meta", e.isMetaDown() ? "true" : "false" });
		blackboard.invoke(displayName + ".keyPressed", key.intern());
	}

	public void keyReleased(KeyEvent e)
	{
	}

	public void keyTyped(KeyEvent e)
	{
	}
}
