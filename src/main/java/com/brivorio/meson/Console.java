/*
 * Starts the Meson desktop runtime. main gathers the command-line arguments and may start a splash
 * Blackboard; startInterpreter then fills the primary Blackboard with platform globals and config
 * files, treats each argument as a flag, an archive, an inline expression or a script, and finally
 * runs a stdin read-eval loop unless -batch was given. A Console instance is registered as the
 * Gluon that answers the built-in Meson.* functions (applet windows, file I/O, full screen,
 * auto-complete, speech, GL hooks) and as the Blackboard's TimeSource. Each applet lives in a
 * MesonAppletContainer, which is its stub, context and window listener; choosing another
 * application from its menu tears it down and restarts the interpreter on a new thread with the
 * saved flags. Static fields such as arguments, startupDir, startupFile and the hook handlers are
 * shared by all these paths.
 */
package com.brivorio.meson;

import com.brivorio.compress.video.CUDA_Adapter;
import com.brivorio.meson.gl.MesonGLApplet;
import com.brivorio.meson.gl.MesonGLAppletInt;
import com.brivorio.meson.movie.MesonSound;
import com.brivorio.meson.raster.MesonRaster;
import com.keypoint.PngEncoder;

import edu.stanford.ejalbert.BrowserLauncher;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.StringCharacterIterator;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;


/**
 * Meson interactive console. Registers the built-in Meson functions for creating applet windows,
 * file access and other desktop services, and runs the interactive interpreter.
 */
public class Console implements Gluon,TimeSource
{
	/**
	 * Command-line arguments in order. main fills it and passes it to the Mac handlers.
	 * actionPerformed replaces it with the saved flags plus -batch and the chosen file before a
	 * restart.
	 */
	static Vector arguments = new Vector();
	/**
	 * Flags that startInterpreter recognised, kept so a restart from the switch menu reuses them;
	 * file arguments and -browse are not saved.
	 */
	static Vector savedArguments = new Vector();
	/**
	 * OS flags come from the os.name prefix; isOtherOs covers everything that is neither Mac nor
	 * Windows, and showDocument uses it to try the applet's PDF path first.
	 */
	static boolean isMac = System.getProperty("os.name").startsWith("Mac");
	static boolean isWindows = System.getProperty("os.name").startsWith("Windows");
	static boolean isOtherOs = !isMac && !isWindows;
	/**
	 * Set by -twistmon; addTwistMonitor clears it again when the monitor class cannot be used, so
	 * closing an applet then skips the removal call.
	 */
	static boolean twistMonitorEnabled = false;
	/**
	 * Last archive or script loaded from the arguments; the 3D mode switch reloads this file and
	 * issue reports include it.
	 */
	static File startupFile;
	/**
	 * Directory the file dialog opens in and that the switch menu lists; set from -browse, the
	 * loaded file's parent, or the archive's parent.
	 */
	static File startupDir;
	/**
	 * Set by -quiet; suppresses console messages, and createSplashBlackboard returns no splash
	 * when it is set.
	 */
	static boolean quiet = false;
	/**
	 * True on Mac OS 10.5 and later; suspendFullScreen then only updates Meson.isFullScreen and
	 * leaves the full-screen window alone.
	 */
	static boolean macFakeFullScreen = false;
	/**
	 * Ensures only the first eligible MesonApplet receives the switch submenu; actionPerformed
	 * resets it before a restart.
	 */
	static boolean switcherMenuAdded = false;


	/**
	 * These labels double as action commands, so actionPerformed can tell the Browse and 3D items
	 * apart from items whose command is a file path.
	 */
	static final String browseLabel = "Browse...";
	static final String hardware3DLabel = "Hardware 3D";
	static final String software3DLabel = "Software 3D";

	/**
	 * Captured at class load, before redirectConsoleOutput replaces System.out and System.err; the
	 * redirect echoes into originalErr and an application switch restores both.
	 */
	static PrintStream originalOut = System.out;
	static PrintStream originalErr = System.err;
	/**
	 * True when either of two fixed program directories exists; startInterpreter then turns GL
	 * off, and a GL applet request with GL still enabled ends the process.
	 */
	static boolean isTouchSmart=new File("\\Program Files (x86)\\Hewlett-Packard\\TouchSmart").exists() || new File("\\Program Files\\Hewlett-Packard\\TouchSmart").exists();

	/**
	 * Short date and short time in the default locale, used for Meson.currentDataTimestamp.
	 */
	static DateFormat timestampFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
	/**
	 * Thread that reruns startInterpreter after actionPerformed has disposed the old applet and
	 * rebuilt the arguments, so the event handler itself returns at once.
	 */
	static class SwitcherThread extends Thread
	{
		public SwitcherThread()
		{
			super("Console Switcher");
		}

		public void run()
		{
			try {
				// Waits 1.5 s, asks for a collection, then reports used heap in whole MB; for
				// example (300000000 − 100000000) / 1024 / 1024 prints 190.
				Thread.sleep(1500);
				System.gc();
				System.err.println("Memory in use: " + ((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024 / 1024) + " MB");
			}
			catch (Exception ex) {}

			try {
				// No splash on a restart; any failure while restarting prints the trace and exits
				// with status 0.
				startInterpreter(null);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				System.exit(0);
			}
		}

	}

	/**
	 * TransitionGLHook used by the <code>Meson.screenTransition</code> function.
	 */
	static TransitionGLHook transitionHandler;

	/**
	 * PresenterGLHook used by the <code>Meson.setProjectedRect</code> and <code>Meson.resetPresenter</code> functions.
	 */
	static PresenterGLHook presenterHandler;

	/**
	 * KeyboardGLHook used to handle on-screen keyboards. This is used from
	 * the <code>Meson.showKeyboard</code> and <code>Meson.setKeyboardMode</code> functions.
	 */
	static KeyboardGLHook keyboardHandler;

	/**
	 * Drops each GL hook that is this exact applet object, so the hook-based Meson functions
	 * return "false" afterwards instead of calling a destroyed applet.
	 */
	static void clearHandler(Object applet)
	{
		if (applet==transitionHandler) {
			System.err.println("Clearing transition handler");
			transitionHandler=null;
		}
		if (applet==presenterHandler) {
			System.err.println("Clearing presenter handler");
			presenterHandler=null;
		}
		if (applet==keyboardHandler) {
			System.err.println("Clearing onScreenKeyboard handler");
			keyboardHandler=null;
		}
	}

	/**
	 * Sets platform properties, collects arguments, checks quiet mode, prepares an optional
	 * splash, then hands control to startInterpreter.
	 */
	public static void main(String args[]) throws Exception
	{
		System.setProperty("browser","");

		if (isMac)
		{
			// Turns off Quartz rendering on Mac before any AWT use.
			System.setProperty("apple.awt.graphics.UseQuartz","false");
			// Parses os.version down to major.minor, e.g. "10.6.8" becomes "10.6": major 10, minor
			// 6 > 4, so fake full screen is enabled; "10.4.11" gives minor 4 and leaves it off;
			// "11" has no dot and gives major 11. Any parse error leaves the flag false.
			String ver=System.getProperty("os.version");

			try {
				int dot=ver.indexOf('.');

				if (dot!=-1) {
					int dot2=ver.indexOf('.',dot+1);
					if (dot2!=-1) ver=ver.substring(0,dot2);
				}
				
				int major=Integer.parseInt(dot==-1 ? ver : ver.substring(0,dot));
				int minor=dot==-1 ? 0 : Integer.parseInt(ver.substring(dot+1));
				if ( major > 10 || (major == 10 && minor > 4) ) {
					System.setProperty("apple.awt.fakefullscreen","true");
					macFakeFullScreen=true;
				}
			} catch (Exception ex) {
			}
		}

		for (int i = 0; i < args.length; ++i)
			arguments.addElement(args[i]);

		// Mac handlers are set up before the option scans below.
		if (isMac) initMacHandlers();

		//	Check to see if quiet mode is requested
		for (Enumeration en = arguments.elements(); en.hasMoreElements();)
		{
			String s = (String) en.nextElement();
			if ("-quiet".equals(s))
			{
				Blackboard.quietMode = quiet = true;
			}

		}

		// A splash exists only when not quiet and splash.txt is present in the working directory.
		Blackboard splashBB = createSplashBlackboard();
		if (splashBB!=null)
		{
			// Each archive argument resets splash progress to 0, so unpack progress starts from
			// the beginning.
			for (Enumeration en = arguments.elements(); en.hasMoreElements();)
			{
				String arg = (String)en.nextElement();
				if (isArchive(arg))
				{
					splashBB.setGlobal("progress", new Double(0));
				}
			}

		}

		startInterpreter(splashBB);
	}

	/**
	 * Target of the intercepted Applet.newAudioClip call. Reads the whole resource into memory and
	 * wraps it in a MesonSound. If reading fails, the trace is printed and the returned clip holds
	 * no sound, so play, loop and stop do nothing.
	 */
	public static AudioClip newAudioClip(URL url)
	{
		MesonSound s=null;
		InputStream in=null;
		try {
			in=url.openStream();
			// available() only sizes the initial buffer; the loop reads byte by byte until end of
			// stream.
			ByteArrayOutputStream out=new ByteArrayOutputStream(in.available());
			int b;
			while ((b=in.read())!=-1)
				out.write(b);
			s=new MesonSound(out.toByteArray());
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (in!=null) in.close();
			} catch (IOException ex) {}
		}
		final MesonSound sound=s;
		return new AudioClip()
		{
			public void play()
			{
				if (sound!=null) {
					// play and loop rewind to the start first, so each call restarts the sound;
					// loop passes true to repeat.
					sound.seek(0);
					sound.play(false);
				}
			}
			public void loop()
			{
				if (sound!=null) {
					sound.seek(0);
					sound.play(true);
				}
			}
			public void stop()
			{
				if (sound!=null)
					sound.pause();
			}
		};
	}

	/**
	 * Builds the primary Blackboard, registers this class's functions, loads config, processes the
	 * arguments in order, then either reads from stdin until exit or, in batch mode, returns.
	 */
	static void startInterpreter(Blackboard splashBB) throws Exception
	{
		if (!quiet) {
			System.out.println("Meson Blackboard Interactive Interface");
		}

		Blackboard bb = Blackboard.getInstance("Primary");
		Console console = new Console();

		bb.setTimeSource(console);

		// Redirects scripts' calls to Applet.newAudioClip to Console.newAudioClip.
		bb.interceptGetMethodCall("java.applet.Applet", "newAudioClip", "com.brivorio.meson.Console");

		//  Register the built-in functions handled here
		bb.registerFunctionHandlers( new String[]
		{
			"Meson.newApplet",
			"Meson.newApplet_",
			"Meson.exit",
			"Meson.clearGLTextureCache",
			"Meson.saveWhiteboard",
			"Meson.setWhiteboardStencil",
			"Meson.setOnTopImages",
			"Meson.suspendFullScreen",
			"Meson.resumeFullScreen",
			"Meson.setTitle",
			"Meson.fileExists",
			"Meson.fileLastModified",
			"Meson.fileOpen",
			"Meson.fileWrite",
			"Meson.fileWriteCSV",
			"Meson.fileWriteCSVExtendPreviousRow",
			"Meson.fileClose",
			"Meson.screenCapture",
			"Meson.listFiles",
			"Meson.fileCopy",
			"Meson.fileRename",
			"Meson.autoComplete",
			"Meson.exec",
			"Meson.speak",
			"Meson.screenTransition",
			"Meson.setProjectedRect",
			"Meson.resetPresenter",
			"Meson.showKeyboard",
			"Meson.setKeyboardMode",
		}, console);

		//	Set some defaults
		bb.setGlobal("Meson.documentBase", new File(".").toURL());
		// Platform flags are stored as the strings "true" and "false"; the later checks compare
		// against those literals.
		bb.setGlobal("Meson.isMac", isMac?"true":"false");
		bb.setGlobal("Meson.isWindows", isWindows?"true":"false");
		bb.setGlobal("Meson.language", Locale.getDefault().getLanguage().intern());
		// These defaults can still be changed by glconf.txt, screen.txt and session.txt, which
		// load below before some names are made static.
		bb.setGlobal("Meson.enableGL", "true");
		bb.setGlobal("Meson.enableFullScreen", "true");
		bb.setGlobal("Meson.forceSoftware3D", "false");
		bb.setGlobal("Meson.availableAcceleratedMemory", "0");
		bb.setGlobal("Meson.isDesktop", "true");
		bb.setGlobal("Meson.enableCUDA", "true");
		bb.setGlobal("Meson.enableTextureReuse", "true");

		//	Retrieve screen dimensions
		FastVector actualScreen = null;

		// Builds Meson.screens as a list of [x, y, width, height] Doubles per screen device;
		// headless gives an empty list and leaves actualScreen null. The first device is
		// remembered as actualScreen.
		GraphicsEnvironment genv = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice gdev[] = GraphicsEnvironment.isHeadless() ? new GraphicsDevice[0] : genv.getScreenDevices();
		FastVector mesonScreens = new FastVector(gdev.length, 1);
		for (int i = 0; i < gdev.length; i++)
		{
			FastVector screen = new FastVector(4, 1);
			mesonScreens.add(screen);
			GraphicsConfiguration gcon = gdev[i].getDefaultConfiguration();
			Rectangle bounds = gcon.getBounds();
			screen.add(new Double(bounds.x));
			screen.add(new Double(bounds.y));
			screen.add(new Double(bounds.width));
			screen.add(new Double(bounds.height));

			if (i==0) actualScreen=screen;
		}
		bb.setGlobal("Meson.screens", mesonScreens);

		//  Load global configuration and session
		if (new File("glconf.txt").exists())
		{
			try {
				// Loads glconf.txt, then screen.txt, then session.txt, so later files can override
				// earlier ones; a failure in one is printed and the rest still load.
				bb.load("glconf.txt", new FileInputStream("glconf.txt"));
			}
			catch (Exception ex) 
			{
				ex.printStackTrace();
			}
		}
		if (new File("screen.txt").exists())
		{
			try {
				bb.load("screen.txt", new FileInputStream("screen.txt"));
			}
			catch (Exception ex) 
			{
				ex.printStackTrace();
			}
		}
		if (new File("session.txt").exists())
		{
			try {
				bb.load("session.txt", new FileInputStream("session.txt"));
			}
			catch (Exception ex) 
			{
				ex.printStackTrace();
			}
		}
		// Applied after the config files, so no file can re-enable GL on those systems or when GL
		// is unavailable.
		if (isTouchSmart) bb.setGlobal("Meson.enableGL","false");
		if (!MesonGLApplet.isGLAvailable()) bb.setGlobal("Meson.enableGL","false");

		//  Prevent users from overriding these
		bb.declareStatic(new String[] { "Meson.isMac", "Meson.isWindows", "Meson.forceSoftware3D", "Meson.isDesktop" } );

		//  Override the screen dimensions if forced
		try {
			// A 4-element Meson.forceScreen replaces the screen list with a single screen of the
			// forced size. On Mac with Meson.enableConsole "true" and no valid override, the real
			// first screen is forced. Any exception here is printed and leaves the screen list as
			// it was.
			FastVector screenOverride = (FastVector)bb.getGlobal("Meson.forceScreen", FastVector.class );
			if (isMac) {
				Object d = bb.getGlobal("Meson.enableConsole", String.class);
				if ( d=="true" && (screenOverride.size() != 4) ) {
					bb.setGlobal("Meson.forceScreen", actualScreen);
					screenOverride=actualScreen;
				}
			}
			if (screenOverride.size() == 4)
			{
				FastVector forcedScreens = new FastVector(1, 1);
				FastVector fakeScreen = new FastVector(4, 1);
				fakeScreen.add(new Double(0));
				fakeScreen.add(new Double(0));
				// Only width and height are copied; the published screen sits at 0,0, while
				// MesonAppletContainer still adds forceScreen's left and top to window positions.
				fakeScreen.add(screenOverride.get(2));  // Width
				fakeScreen.add(screenOverride.get(3));  // Height
				forcedScreens.add(fakeScreen);
				bb.setGlobal("Meson.screens", forcedScreens);
			}
		}
		catch (Exception scex) {
			scex.printStackTrace();
		}

		boolean vt100 = false;
		boolean batch = false;
		boolean nocache = false;

		// -1 means no listener; only a positive port starts ListenThread.
		int listenPort = -1;

		boolean loadedSomething = false;

		//  Determine whether to add file browser when loading
		boolean addBrowse = false;
		// addBrowse ends true only when the last -batch has no later non-flag argument or -browse.
		// For example ["-batch"] gives true, ["-batch","app.mesonjar"] gives false, and
		// ["app.meson","-batch"] gives true.
		for (Enumeration en = arguments.elements(); en.hasMoreElements();)
		{
			String arg = (String)en.nextElement();
			if (arg.equals("-batch"))
			{
				addBrowse = true;
				continue;
			}
			else if (arg.startsWith("-browse"))
			{
				addBrowse = false;
				continue;
			}
			else if (!arg.startsWith("-")) addBrowse = false;
		}
		if (addBrowse) arguments.addElement("-browse");

		// Rebuilt on every start so it only holds the flags seen in this run.
		savedArguments = new Vector();
		for (Enumeration en = arguments.elements(); en.hasMoreElements();)
		{
			String arg = (String)en.nextElement();
			if (arg.equals("-vt100"))
			{
				vt100 = true;
				savedArguments.addElement(arg);
				continue;
			}
			else if (arg.equals("-batch"))
			{
				batch = true;
				savedArguments.addElement(arg);
				continue;
			}
			else if (arg.equals("-quiet"))
			{
				savedArguments.addElement(arg);
				continue;
			}
			else if (arg.equals("-nocache"))
			{
				savedArguments.addElement(arg);
				nocache = true;
				continue;
			}
			else if (arg.equals("-twistmon"))
			{
				savedArguments.addElement(arg);
				twistMonitorEnabled = true;
				continue;
			}
			else if (arg.indexOf("-listen") == 0)
			{
				savedArguments.addElement(arg);
				// substring(8) skips "-listen" and one separator, so "-listen:9000" gives 9000; a
				// malformed number throws out of startInterpreter.
				listenPort = Integer.parseInt(arg.substring(8));
				continue;
			}
			else if (arg.indexOf("-screencast") == 0)
			{
				savedArguments.addElement(arg);
				// "-screencast" is 11 characters, so substring(12) drops one separator, e.g.
				// "-screencast=5900" gives 5900.
				screencastPort = Integer.parseInt(arg.substring(12));
				continue;
			}
			else if (arg.indexOf("-headless") == 0)
			{
				savedArguments.addElement(arg);
				// "-headless" plus one separator is 10 characters; besides the port it turns on
				// headless display and sound modes.
				screencastPort = Integer.parseInt(arg.substring(10));
				MesonApplet.HEADLESS_MODE=true;
				MesonApplet.HEADLESS_SOUND_MODE=true;
				continue;
			}
			else if (arg.indexOf("-multi-port") == 0)
			{
				savedArguments.addElement(arg);
				// Switches the applet off single-port mode.
				MesonApplet.SINGLE_PORT=false;
				continue;
			}
			else if (arg.indexOf("-http") == 0)
			{
				savedArguments.addElement(arg);
				// "-http" plus one separator is 6 characters; the port goes to screencastPort and
				// HTTP-only mode is set.
				screencastPort = Integer.parseInt(arg.substring(6));
				MesonApplet.HTTP_ONLY=true;
				continue;
			}
			else if (arg.indexOf("-protocol") == 0)
			{
				savedArguments.addElement(arg);
				// Accepts "tcp" or "http" after "-protocol" and one separator, in any case;
				// anything else is reported and ignored.
				if (arg.substring(10).equalsIgnoreCase("tcp")) MesonApplet.HTTP_TUNNELING=false;
				else if (arg.substring(10).equalsIgnoreCase("http")) MesonApplet.HTTP_TUNNELING=true;
				else System.err.println("Invalid protocol: "+arg);
				continue;
			}
			else if (arg.indexOf("-idleExit") == 0)
			{
				savedArguments.addElement(arg);
				// Idle timeout for headless mode, parsed after "-idleExit" and one separator.
				MesonApplet.HEADLESS_MODE_TIMEOUT = Integer.parseInt(arg.substring(10));
				continue;
			}
			else if (arg.indexOf("-browse") == 0)
			{
				// -browse alone starts the dialog in the home directory; "-browse=dir" starts it
				// in dir. Cancelling skips the argument, and a chosen file falls through below as
				// if it had been given directly. -browse is not added to savedArguments.
				if (splashBB != null) splashBB.setGlobal("progress", new Double(0));
				startupDir = new File(System.getProperty("user.home"));
				if (arg.length() > 8) startupDir = new File(arg.substring(8));
				if (!quiet) System.out.println("Browsing " + startupDir);
				String f = promptForFile(new Frame());
				if (f == null) continue;
				// A non-archive needs no unpacking, so splash progress jumps straight to 1.
				if ((splashBB != null) & !isArchive(f)) splashBB.setGlobal("progress", new Double(1));
				arg = f;
			}

			// Archives go through the unpack cache; the last one loaded becomes startupFile.
			if (isArchive(arg))
			{
				startupFile = new File(arg);
				loadArchive(bb, arg, splashBB, nocache);
				loadedSomething = true;
			}
			else
			{
				// An argument in braces is evaluated as an expression, e.g. "{x=1}" is loaded as
				// "@{x=1}".
				if (arg.startsWith("{") && arg.endsWith("}"))
				{
					if (!quiet) System.out.println("Evaluating " + arg);
					bb.load("Console", "@" + arg);
				}
				else
				{
					// A plain script waits for the splash to stop stalling. Its directory becomes
					// the document base and data source, and its modification time is published
					// before it is loaded.
					waitForStall(splashBB);
					if (!quiet) System.out.println("Reading " + arg);
					startupFile = new File(arg);
					File parentFile = startupFile.getAbsoluteFile().getParentFile();
					if (parentFile != null) {
						bb.setGlobal("Meson.documentBase", parentFile.toURL());
						bb.invoke("Meson.setCurrentDataSource", parentFile.toURL());
						startupDir=parentFile;
					}
					bb.setGlobal("Meson.currentDataTimestamp", timestampFormat.format(new Date(startupFile.lastModified())));
					bb.load(arg, new FileInputStream(arg));
					loadedSomething = true;
				}
			}
		}

		// Drops the splash reference once every argument has been processed.
		if (splashBB != null) splashBB = null;

		//	Check to see if console output is enabled
		if (bb.getGlobal("Meson.enableConsole",String.class) == "true")
		{
			vt100 = true;
			redirectConsoleOutput(bb);
		}

		//  Add the TwistMonitor, if requested
		if (twistMonitorEnabled) addTwistMonitor(bb);

		bb.setVT100Mode(vt100);

		// The listener runs on its own thread, beside either the stdin loop or batch mode.
		if (listenPort > 0) new ListenThread(listenPort, bb).start();
		// Interactive mode reads stdin until it ends, then exits. Batch mode exits at once only if
		// nothing was loaded; otherwise it returns and leaves the loaded application's windows
		// running.
		if (!batch)
		{
			bb.readEvalLoop(System.in, "\nmeson> ");
			System.exit(0);
		}
		else
		{
			if (!loadedSomething) System.exit(0);
		}

	}

	/**
	 * Registers the hook behind Meson.screenTransition; a later call replaces it, and clearHandler
	 * drops it when that applet closes.
	 */
	public static void setTransitionHandler(TransitionGLHook handler)
	{
		transitionHandler = handler;
	}

	/**
	 * Registers the hook behind Meson.setProjectedRect and Meson.resetPresenter; replaced or
	 * cleared the same way.
	 */
	public static void setPresenterHandler(PresenterGLHook handler)
	{
		presenterHandler = handler;
	}

	/**
	 * Registers the hook behind Meson.showKeyboard and Meson.setKeyboardMode; replaced or cleared
	 * the same way.
	 */
	public static void setKeyboardHandler(KeyboardGLHook handler)
	{
		keyboardHandler = handler;
	}

	/**
	 * Shows an AWT open dialog in startupDir that lists .mesonjar, .meson and names ending in "_".
	 * Returns the chosen file's canonical path, or null on cancel. A chosen directory is searched
	 * with findMesonFile, and null is returned if it holds no .meson file. On an exception the
	 * bare file name, or null, is returned.
	 */
	public static String promptForFile(Frame theFrame)
	{
		String file=null;

		try {
			FileDialog fd = new FileDialog(theFrame, "Open", FileDialog.LOAD);
			if (startupDir != null)
				fd.setDirectory(startupDir.getCanonicalPath());
			fd.setFilenameFilter(new FilenameFilter()
			{
				public boolean accept(File dir, String name)
				{
					String up = name.toUpperCase();
					if (up.endsWith(".MESONJAR") || up.endsWith(".MESON") || up.endsWith("_"))
						return true;
					else
						return false;
				}
			});
			// Blocks until the user picks a file or cancels.
			fd.show();
			file=fd.getFile();
			if (file==null) return null;
			// A trailing underscore is removed, e.g. "App.meson_" becomes "App.meson".
			if (file.toUpperCase().endsWith("_"))
				file=file.substring(0, file.length()-1);
			File theFile=new File(fd.getDirectory(), file);
			if (theFile.isDirectory()) {
				theFile = findMesonFile(theFile);
				if (theFile==null) return null;
			}
			return theFile.getCanonicalPath();
		} catch (Exception ex) {
			ex.printStackTrace();
			return file;
		}
	}

	//  TimeSource support
	private static boolean quantizeEnabled;
	/**
	 * Time captured by the last quantizeTimeAdvance or quantized getTime call.
	 */
	private static double quantizedTime;
	/**
	 * Turns quantized time on or off for getTime; getActualTime is never quantized.
	 */
	public static void quantizeTime(boolean b)
	{
		quantizeEnabled=b;
	}
	/**
	 * Stores the current time as the next value that a quantized getTime will return.
	 */
	public static void quantizeTimeAdvance()
	{
		quantizedTime=getAccurateTime();
	}

	/**
	 * Converts System.nanoTime ticks to seconds, e.g. 2500000000 ns becomes 2.5 s.
	 */
	static double perfPeriod = 1e-9;
	public static double getAccurateTime()
	{
		return (double)System.nanoTime() * perfPeriod;

	}

	/**
	 * With quantizing on, each call returns the stored time and stores the current time, so it
	 * always lags one call. For example, after an advance at 10.0, a call at 10.2 returns 10.0 and
	 * a call at 10.5 returns 10.2.
	 */
	public double getTime()
	{
		if (quantizeEnabled) {
			double ret=quantizedTime;
			quantizedTime=getAccurateTime();
			return ret;
		} else {
			return getAccurateTime();
		}
	}
	public double getActualTime()
	{
		return getAccurateTime();
	}

	//	Initialize MRJ handlers
	static void initMacHandlers()
	{
		// Throwable is caught, so a missing or failing Mac handler class does not stop startup.
		try {
			new ConsoleMRJ(arguments);
		}
		catch (Throwable ex)
		{}
	}

	/**
	 * Case-insensitive suffix test with no dot required, so "app.mesonjar" and "DATA.ZIP" both
	 * count as archives.
	 */
	static boolean isArchive(String arg)
	{
		return arg.toLowerCase().endsWith("jar") || arg.toLowerCase().endsWith("zip");
	}

	/**
	 * Creates a separate "Splash" Blackboard that only knows Meson.newApplet and Meson.exit. It
	 * loads screen.txt while ignoring errors, then splash.txt, whose errors propagate to main.
	 * Returns null in quiet mode or when splash.txt is missing.
	 */
	static Blackboard createSplashBlackboard() throws Exception
	{
		Blackboard sbb = null;

		if (quiet) return null;

		File splash = new File("splash.txt");
		if (splash.exists()==false) return null;
		sbb = Blackboard.getInstance("Splash");
		sbb.registerFunctionHandlers( new String[]
		{
			"Meson.newApplet",
			"Meson.exit"
		}, new Console());
		sbb.setGlobal("Meson.documentBase", new File(".").toURL());
		if (new File("screen.txt").exists())
		{
			try {
				sbb.load("screen.txt", new FileInputStream("screen.txt"));
			} catch (Exception ex) {
			}
		}
		sbb.load("Splash", new FileInputStream(splash));
		return sbb;
	}

	//	Redirects console output to debugging console
	static void redirectConsoleOutput(Blackboard bb)
	{
		// Sends both stdout and stderr through one buffering stream. Each flush decodes the buffer
		// as UTF-8, echoes it to the original stderr, queues it to
		// DebugConsole._DebugConsole.stdout and empties the buffer. After installing the stream it
		// loads console.txt.
		final Blackboard theBB = bb;
		OutputStream ostr = new OutputStream()
		{
			private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

			public void close() throws IOException
			{
				flush();
			}

			public void flush() throws IOException
			{
				String s = buffer.toString("UTF8");
				originalErr.print(s);
				theBB.queueAssignment("DebugConsole._DebugConsole.stdout", s);
				buffer.reset();
			}

			public void write(byte[] b) throws IOException
			{
				buffer.write(b);
			}

			public void write(byte[] b, int off, int len) throws IOException
			{
				buffer.write(b, off, len);
			}

			public void write(int b) throws IOException
			{
				buffer.write(b);
			}

		};

		try {
			// With autoflush on, each println or byte-array write flushes, so text reaches the
			// debug console line by line.
			PrintStream pstr = new PrintStream(ostr, true, "UTF8");
			System.setOut(pstr);
			System.setErr(pstr);
			bb.load("console.txt", new FileInputStream("console.txt"));
		} catch (Exception ex) {
			System.err.println("Error creating console output stream:");
			ex.printStackTrace();
		}

	}

	/**
	 * Single background thread that forces queued RandomAccessFile writes to disk, so fileWrite
	 * and the CSV functions return without waiting on the disk.
	 */
	static Thread fileFlusher = null;
	static Vector pendingFlushes = new Vector();

	/**
	 * Queues the file and starts the flusher on first use. The thread loops while it is still the
	 * current fileFlusher and forces one queued file at a time. An interrupt sets fileFlusher to
	 * null, ending it, and the next call starts a new one. Other errors, e.g. a file closed
	 * meanwhile, are ignored. A file queued twice is forced twice.
	 */
	static void scheduleFlush(RandomAccessFile file)
	{
		synchronized (pendingFlushes) {
			pendingFlushes.add(file);
			if (fileFlusher==null) {
				fileFlusher=new Thread(new Runnable() {
					public void run() {
						while (Thread.currentThread()==fileFlusher) {
							RandomAccessFile file=null;
							synchronized (pendingFlushes) {
								if (!pendingFlushes.isEmpty()) {
									file=(RandomAccessFile)pendingFlushes.remove(0);
								}
							}
							try {
								if (file!=null)
									file.getChannel().force(false);
								else
									synchronized (pendingFlushes) {
										// Emptiness is checked again under the lock before
										// waiting, so a notify sent after the earlier check is not
										// missed.
										if (pendingFlushes.isEmpty()) pendingFlushes.wait();
									}
							} catch (InterruptedException ex) {
								fileFlusher=null;
							} catch (Exception ex) {}
						}
					}
				}
				, "File Flusher");
				fileFlusher.start();
			}
			// Wakes the flusher if it is waiting on the empty queue.
			pendingFlushes.notify();
		}
	}

	public Console()
	{
	}


	/**
	 * The Gluon lifecycle callbacks need no work here.
	 */
	public void init(Blackboard bb)
	{
	}

	public void reinit(Blackboard bb)
	{
	}

	public void destroy(Blackboard bb)
	{
	}

	public void restoring(Blackboard bb)
	{
	}

	/**
	 * Dispatches a registered function by comparing the operation with each literal by reference.
	 * Arguments are read from the locals "arg" or named locals. Operations without a specific
	 * result return "".
	 */
	public Object builtIn(Blackboard bb, String operation) throws MesonException
	{
		if (operation == "Meson.newApplet" || operation == "Meson.newApplet_")
		{
			// Argument order is name, width, height, left, top, applet class, required version.
			// Defaults are 300×300, position -999 (centre), MesonApplet, and version -1, which
			// passes the version check.
			FastVector args = (FastVector)bb.getLocal("arg", FastVector.class);

			String name = "Primary";
			double width = 300;
			double height = 300;
			double left = -999.0;
			double top = -999.0;
			String appletClass = "com.brivorio.meson.MesonApplet";
			double version = -1.0;

			if (args.size() > 0) name = (String)bb.evaluate(args.get(0), String.class);
			// A name of ")" is treated as no name.
			if (name==")") name="Primary";
			if (args.size() > 1) width = ((Double)bb.evaluate(args.get(1), Double.class)).doubleValue();
			if (args.size() > 2) height = ((Double)bb.evaluate(args.get(2), Double.class)).doubleValue();
			if (args.size() > 3) left = ((Double)bb.evaluate(args.get(3), Double.class)).doubleValue();
			if (args.size() > 4) top = ((Double)bb.evaluate(args.get(4), Double.class)).doubleValue();
			if (args.size() > 5) appletClass = (String)bb.evaluate(args.get(5), String.class);
			if (args.size() > 6) version = ((Double)bb.evaluate(args.get(6), Double.class)).doubleValue();

			if ("".equals(appletClass)) appletClass = "com.brivorio.meson.MesonApplet";

			// An empty name becomes "Primary"; the result is the container's name after any
			// leading *, # or ! has been removed.
			MesonAppletContainer c = new MesonAppletContainer(bb, name=="" ? "Primary" : name, width, height, left, top, appletClass, version);
			return c.appletName;
		}
		else if (operation == "Meson.exit")
		{
			// The exit status is the argument truncated to an int, e.g. 1.7 exits with 1.
			System.exit(((Double)bb.getLocal("arg", Double.class)).intValue());
		}
		else if (operation=="Meson.clearGLTextureCache")
		{
			// Only GL applets have a texture cache; any other argument is ignored.
			Object arg=bb.getLocal("arg",null);
			if (arg instanceof MesonGLAppletInt)
				((MesonGLAppletInt)arg).clearTextureCache();
		}
		else if (operation=="Meson.saveWhiteboard")
		{
			String path=(String)bb.getLocal("arg",String.class);
			MesonGLApplet.saveWhiteboard(path);
		}
		else if (operation=="Meson.setWhiteboardStencil")
		{
			// Each entry is [x, y, width, height], evaluated and truncated into a Rectangle; an
			// empty list passes null to the stencil setter.
			FastVector vlist=(FastVector)bb.getLocal("arg",FastVector.class);
			FastVector rlist=null;
			if (vlist.size()>0) {
				rlist=new FastVector(vlist.size(),1);
				for (int i=0;i<vlist.size();i++) {
					FastVector v=(FastVector)vlist.get(i);
					rlist.add(i,new Rectangle(
									((Double)bb.evaluate(v.get(0),Double.class)).intValue(),
									((Double)bb.evaluate(v.get(1),Double.class)).intValue(),
									((Double)bb.evaluate(v.get(2),Double.class)).intValue(),
									((Double)bb.evaluate(v.get(3),Double.class)).intValue()));
				}
			}
			MesonGLApplet.setWhiteboardStencil(rlist);
		}
		else if (operation=="Meson.setOnTopImages")
		{
			FastVector vlist=(FastVector)bb.getLocal("arg",FastVector.class);
			MesonGLApplet.setOnTopImages(vlist);
		}
		// Remembers the current full-screen window in fullScreenWindow, keeping an earlier one
		// when none is active now, then leaves full-screen mode. With Mac fake full screen only
		// the global flag changes; errors are printed.
		if (operation=="Meson.suspendFullScreen")
		{
			try {
				if (!macFakeFullScreen) {
					Window w=GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getFullScreenWindow();
					if (w != null) fullScreenWindow=w;
					GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().setFullScreenWindow(null);
					if (fullScreenWindow!=null)
						fullScreenWindow.validate();
				}
				bb.setGlobal("Meson.isFullScreen", "false");
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
		}
		try{
			// Does nothing unless a window was remembered; the field is cleared after restoring,
			// so a second resume is a no-op.
			if (operation=="Meson.resumeFullScreen" && fullScreenWindow!=null)
			{
				GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().setFullScreenWindow(fullScreenWindow);
				fullScreenWindow.validate();
				fullScreenWindow=null;
				bb.setGlobal("Meson.isFullScreen", "true");
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
		if (operation == "Meson.setTitle")
		{
			// "applet" must be the full prefix such as Applet.Primary, matching the
			// Applet.<name>.javaWindow key set by MesonAppletContainer.
			String applet = (String)bb.getLocal("applet", String.class);
			String title = (String)bb.getLocal("title", String.class);
			Window window = (Window) bb.getGlobal(applet+".javaWindow", Window.class);

			if (window == null) return "";
			Frame f=null;
			if (window instanceof Frame)
				f=(Frame)window;
			else {
				// An undecorated splash or capture Window takes the title through its owning
				// Frame.
				Component parent=window.getParent();
				if ( parent!=null && parent instanceof Frame )
					f=(Frame)parent;
			}
			if (f!=null){
				MesonApplet ma = (MesonApplet)bb.getGlobal(applet+".javaApplet", MesonApplet.class);
				try {
					// The title change goes through the applet's invokeAWT with the reflected
					// Frame.setTitle method; failures are printed.
					ma.invokeAWT(Frame.class.getMethod("setTitle",new Class[]{String.class}), f, new Object[]{title});
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		else if (operation == "Meson.fileExists")
		{
			String name = (String)bb.getLocal("arg", String.class);
			// Returns the strings "true" or "false".
			return new File(name).exists() ? "true" : "false";
		}
		else if (operation == "Meson.fileLastModified")
		{
			String name = (String)bb.getLocal("arg", String.class);
			// Milliseconds since the epoch as a string; File.lastModified yields 0 for a missing
			// file.
			return ""+new File(name).lastModified();
		}
		else if (operation == "Meson.fileOpen")
		{
			// Opens or creates the file for read and write and returns the RandomAccessFile
			// itself; scripts pass it back to fileWrite, the CSV functions and fileClose. When
			// append is "true" writing starts at the end; otherwise the file is truncated.
			String name = (String)bb.getLocal("name", String.class);
			boolean append=("true"==(String)bb.getLocal("append",String.class)?true:false);
			try {
				RandomAccessFile f = new RandomAccessFile(name,"rw");
				if (append)
					f.seek(f.length());
				else
					f.setLength(0);

				return f;
			} catch (IOException ex) {
				throw new MesonException(ex.toString());
			}
		}
		else if (operation == "Meson.fileWrite")
		{
			RandomAccessFile file = (RandomAccessFile)bb.getLocal("file", RandomAccessFile.class);
			String text=(String)bb.getLocal("text",String.class);
			try {
				// Writes UTF-8 bytes at the current position, then queues a background flush.
				file.write(text.getBytes("UTF8"));
				scheduleFlush(file);
			} catch (IOException ex) {
				throw new MesonException(ex.toString());
			}
		}
		else if (operation == "Meson.fileWriteCSV" || operation == "Meson.fileWriteCSVExtendPreviousRow")
		{
			// Each cell is quoted, has its quotes doubled and CR or LF replaced by '|', is encoded
			// as Windows-1252, and is followed by a comma, the last cell included. The row ends
			// with CRLF. For example, cells a"b and x write "a""b","x", followed by CR LF.
			RandomAccessFile file = (RandomAccessFile)bb.getLocal("file", RandomAccessFile.class);
			FastVector row = (FastVector)bb.getLocal("row", FastVector.class);
			try {
				if (operation == "Meson.fileWriteCSVExtendPreviousRow") {
					// Seeking back two bytes overwrites the previous row's CRLF, so the new cells
					// extend that row; e.g. a file ending "a",CRLF continues right after the
					// comma.
					file.seek(file.length()-2);
				}
				for (int c=0;c<row.size();c++) {
					String text = (String)bb.evaluate(row.get(c), String.class);
					StringBuffer sb = new StringBuffer(text);
					for (int i=0;i<sb.length();i++) {
						char ch = sb.charAt(i);
						// insert(i++) leaves i on the original quote, so each quote is doubled
						// once: a"b becomes a""b and the loop continues at b.
						if (ch=='"') sb.insert(i++,'"');
						if (ch=='\n' || ch=='\r') sb.setCharAt(i,'|');
					}
					// The quote and separator characters are written as single bytes.
					file.write('"');
					file.write(sb.toString().getBytes("WINDOWS-1252"));
					file.write('"');
					file.write(',');
				}
				file.write('\r');
				file.write('\n');
				scheduleFlush(file);
			} catch (IOException ex) {
				throw new MesonException(ex.toString());
			}
		}
		else if (operation == "Meson.fileClose")
		{
			RandomAccessFile file = (RandomAccessFile)bb.getLocal("file", RandomAccessFile.class);
			try {
				// Forces content and metadata before closing; this does not wait for the
				// background flusher.
				file.getChannel().force(true);
				file.close();
			} catch (IOException ex) {
				throw new MesonException(ex.toString());
			}
		}
		else if (operation == "Meson.screenCapture")
		{
			// Returns "" on success or when the applet has no window, otherwise the exception text
			// from captureWindow.
			String file = (String)bb.getLocal("file", String.class);
			String applet = (String)bb.getLocal("applet", String.class);
			Window window = (Window) bb.getGlobal(applet+".javaWindow", Window.class);

			if (window == null) return "";
			return captureWindow(window, file);
		}
		else if (operation == "Meson.listFiles")
		{
			String dir=(String)bb.getLocal("dir",String.class);
			String match=(String)bb.getLocal("match",String.class);
			return listMatchingFiles(dir,match);
		}
		else if (operation == "Meson.fileCopy")
		{
			// Copies the whole source with one transferTo and forces the copy to disk. Returns ""
			// on success or the IOException message.
			String from=(String)bb.getLocal("from",String.class);
			String to=(String)bb.getLocal("to",String.class);
			FileChannel sourceChannel = null;
			FileChannel destinationChannel = null;
			try {
			    sourceChannel = new FileInputStream(from).getChannel();
			    destinationChannel = new FileOutputStream(to).getChannel();
				sourceChannel.transferTo(0, sourceChannel.size(), destinationChannel);
				destinationChannel.force(true);
			    // The finally block closes the channels again; closing a closed channel has no
			    // effect.
			    sourceChannel.close();
			    destinationChannel.close();
			} catch (IOException ex) {
				return ex.getMessage();
			} finally {
				try {
					if (sourceChannel!=null) sourceChannel.close();
				} catch (IOException ex) {}
				try {
					if (destinationChannel!=null) destinationChannel.close();
				} catch (IOException ex) {}
			}
			return "";

		}
		else if (operation == "Meson.fileRename")
		{
			String from=(String)bb.getLocal("from",String.class);
			String to=(String)bb.getLocal("to",String.class);
			// Returns an error message when renameTo fails, otherwise "".
			if (!new File(from).renameTo(new File(to))) return "Unable to rename \"" + from + "\" to \"" + to + "\"";
			return "";
		}
		else if (operation == "Meson.autoComplete")
		{
			// Scans back from the end of the line to the last operator or punctuation character;
			// the text after it is the word to complete. An empty word, such as a line ending in
			// "(", returns an empty list.
			String line=(String)bb.getLocal("line",String.class);
			int max=((Double)bb.getLocal("max",Double.class)).intValue();
			int c;
			for (c=line.length()-1;c>=0;c--) {
				char ch=line.charAt(c);
				if ("#^@->!~&+-*/%<=?:()[]{},;\u00ac\u222a\u2216\u2248\u2260\u2264\u2265\u00ab\u00bb$\"".indexOf(ch)!=-1) break;
			}
			c++;
			if (c==line.length()) return new FastVector(0,0);
			String word=line.substring(c);
			int wlen=word.length();
			FastVector hits=new FastVector(1024,8);
			String common=null;
			// Collects every Blackboard key that starts with the word and shrinks common to the
			// part after the word that all hits share. For word "Disp" and keys
			// Display.Primary.width and Display.Primary.height, common becomes "lay.Primary." and
			// is returned alone as the text to insert.
			for (long k=bb.iterator();k!=-1;k=bb.advance(k)) {
				String key=bb.getKey(k);
				if (key.startsWith(word)) {
					hits.add(key);
					// Once common has shrunk to "" it stays empty, so later hits skip the
					// comparison.
					if (!"".equals(common)) {
						String s=key.substring(wlen);
						if (common==null)
							common=s;
						else {
							int c0=0;
							int c1=0;
							while (c0<common.length() && c1<s.length()) {
								if (common.charAt(c0)!=s.charAt(c1)) break;
								c0++;
								c1++;
							}
							common=common.substring(0,c0);
						}
					}
				}
			}
			// No hits returns an empty list; a single hit that equals the word also returns empty,
			// since nothing is left to add.
			if (common==null) return new FastVector(0,0);
			if (!"".equals(common)) {
				FastVector v=new FastVector(1,0);
				v.add(common);
				return v;
			}
			if (hits.size()==1) {
				hits.clear();
				return hits;
			}
			// Several hits with no shared extension are grouped by the next dotted segment. For
			// word "Applet." and keys Applet.A.width, Applet.A.height and Applet.B.width, the
			// groups are "Applet.A." and "Applet.B.". The hashtable drops duplicates; the order
			// follows its iteration, not sorting.
			FastHashtable ht=new FastHashtable(63);
			for (int i=0;i<hits.size();i++) {
				String s=(String)hits.get(i);
				int dot=s.indexOf('.',wlen);
				if (dot==-1)
					ht.put(s,"");
				else
					ht.put(s.substring(0,dot+1),"");
			}
			// At most max entries are returned, plus a final note when more remain; e.g. max 3
			// with 5 groups gives three names and "and 2 more...". With exactly max groups no note
			// is added.
			hits=new FastVector(max+1,0);
			for (long k=ht.iterator();k!=-1;k=ht.advance(k)) {
				if (hits.size()==max) {
					hits.add("and "+(ht.size()-max)+" more...");
					return hits;
				}
				String key=(String)ht.getKey(k);
				hits.add(key);
			}
			return hits;
		}
		else if (operation == "Meson.exec")
		{
			// Each element is evaluated to a String and used as one argv entry with no shell. The
			// process is not waited for, and failures are only printed.
			FastVector arg=(FastVector)bb.getLocal("arg",FastVector.class);
			String args[]=new String[arg.size()];
			for (int i=0;i<arg.size();i++) {
				args[i]=(String)bb.evaluate(arg.get(i), String.class);
			}
			try {
				Runtime.getRuntime().exec(args);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return "";
		}
		else if (operation == "Meson.speak")
		{
			// stripMarkup also drops double quotes, so the text can sit inside the quoted literal
			// of the generated script. Non-Windows systems run "say"; Windows writes a temporary
			// VBScript that calls the speech voice and runs it with wscript.
			String text=stripMarkup((String)bb.getLocal("arg",String.class));
			try {
				if (!isWindows) {
					Runtime.getRuntime().exec(new String[] {"say",text});
				} else {
					File speak = File.createTempFile("say",".vbs");
					speak.deleteOnExit();
					BufferedWriter out = new BufferedWriter(new FileWriter(speak));
					out.write("CreateObject(\"SAPI.SpVoice\").Speak \""+text+"\"");
					out.close();
					Runtime.getRuntime().exec(new String[] {"wscript.exe", speak.getCanonicalPath()});
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return "";
		}
		else if (operation == "Meson.screenTransition")
		{
			// Returns "false" when no transition hook is registered, otherwise the hook's result
			// as "true" or "false".
			FastVector args = (FastVector)bb.getLocal("arg", FastVector.class);
			if (transitionHandler==null) return "false".intern();
			boolean ok=transitionHandler.setTransition(args);
			if (ok)
				return "true";
			else
				return "false";
		}
		else if (operation == "Meson.setProjectedRect")
		{
			if (presenterHandler==null) return "false".intern();
			// The argument list is evaluated as four Doubles before it reaches the presenter hook.
			FastVector args = bb.evaluate((FastVector)bb.getLocal("arg", FastVector.class), new Class[]{Double.class,Double.class,Double.class,Double.class});
			boolean ok=presenterHandler.setProjectedRect(args);
			if (ok)
				return "true";
			else
				return "false";
		}
		else if (operation == "Meson.resetPresenter")
		{
			if (presenterHandler==null) return "false".intern();
			presenterHandler.resetPresenter();
			return "true".intern();
		}
		else if (operation == "Meson.showKeyboard")
		{
			if (keyboardHandler==null) return "false".intern();
			// The same String-typed argument is passed to both keyboard hook calls; "false" means
			// no keyboard hook is registered.
			Object arg = bb.getLocal("arg", String.class);
			keyboardHandler.showKeyboard(arg);
			return "true".intern();
		}
		else if (operation == "Meson.setKeyboardMode")
		{
			if (keyboardHandler==null) return "false".intern();
			Object arg = bb.getLocal("arg", String.class);
			keyboardHandler.setKeyboardMode(arg);
			return "true".intern();
		}
		return "";
	}

	/**
	 * Removes text styling so plain text can be spoken. '%' starts a style name that is skipped up
	 * to '{'; "%%", "%{" and "%}" give the literal character. '}', tab and newline become spaces,
	 * and double quotes are dropped. For example, %b{Hi} "there" becomes "Hi  there".
	 */
	static String stripMarkup(String text)
	{
		StringBuffer toRender = new StringBuffer();
		boolean styleName = false;

		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			// At the last character the lookahead is a space, so a trailing '%' only starts an
			// empty style name.
			char n = i == text.length() - 1 ? ' ' : text.charAt(i + 1);
			if (c == '%')
			{
				if (n == '%' || n == '{' || n == '}')
				{
					toRender.append(n);
					i++;
				}
				else
					styleName = true;
			}
			else if (c == '{')
				styleName = false;
			else if (c == '}' || c == '\t' || c == '\n')
				toRender.append(' ');
			else if (!styleName && c != '"')
				toRender.append(c);
		}
		return toRender.toString();
	}

	/**
	 * Grabs the screen area the window covers, so anything on top of it is captured too, and
	 * writes it as a PNG. Returns "" or the exception text.
	 */
	private static String captureWindow(Window window, String file)
	{

		try {
			Point loc=window.getLocationOnScreen();
			Dimension size=window.getSize();
			Rectangle rect=new Rectangle(loc.x,loc.y,size.width,size.height);
			BufferedImage img=(new Robot()).createScreenCapture(rect);
			byte bytes[]=(new PngEncoder(img, false, 0, 9)).pngEncode();
			FileOutputStream f=new FileOutputStream(file);
			f.write(bytes);
			f.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			return ex.toString();
		}
		return "";
	}

	/**
	 * Lists the names in dir that fully match a regex, sorted by name. A "file:" URL is turned
	 * into a local path, e.g. "file:/C:/data" becomes "\C:\data" on Windows and then "C:\data". A
	 * pattern not starting with '^' gets "^[^\.]" in front, so ".*\.meson" skips hidden names and
	 * needs at least one character first.
	 */
	private static FastVector listMatchingFiles(String dir, String match)
		throws MesonException
	{
		try {
			if (dir.startsWith("file:")) {
				dir=dir.substring(5).replace('/',File.separatorChar);
				if (dir.length()>3 && dir.charAt(0)=='\\' && dir.charAt(2)==':') dir=dir.substring(1);
			}
			if (!match.startsWith("^")) match="^[^\\.]"+match;
			Pattern p = Pattern.compile(match);
			String f[]=new File(dir).list();
			// File.list returns null for a missing path or a non-directory; the message is then
			// wrapped in a MesonException like any other error.
			if (f==null) throw new IOException("\"" + dir + "\" is not a directory");
			FastVector v=new FastVector(f.length,8);
			Arrays.sort(f);
			for (int i=0;i<f.length;i++)
				if (p.matcher(f[i]).matches()) v.add(f[i]);
			return v;
		} catch (Exception ex) {
			throw new MesonException("Error listing files", ex);
		}
	}

	/**
	 * Extracts every entry into destDir and updates splash progress as the archive is read. The
	 * directory is made with a single mkdir, so its parent must exist. An entry whose canonical
	 * path lies outside destDir closes the archive and throws.
	 */
	private static void unpackJar(String pathname, File destDir, Blackboard splashBB, boolean videoPowerOfTwo) throws Exception
	{
		destDir.mkdir();
		TrackingInputStream fis = new TrackingInputStream(new FileInputStream(pathname));
		double jarSize = (double)new File(pathname).length();
		ZipInputStream jar = new ZipInputStream(fis);
		String destCanonical = destDir.getCanonicalPath();
		String destPrefix = destCanonical.endsWith(File.separator) ? destCanonical : destCanonical + File.separator;
		ZipEntry file;
		try {
		while ((file=jar.getNextEntry())!=null)
		{
			File f = new File(destDir, file.getName());
			String entryCanonical = f.getCanonicalPath();
			if (!entryCanonical.equals(destCanonical) && !entryCanonical.startsWith(destPrefix))
			{
				jar.close();
				throw new IOException("Archive entry \"" + file.getName() + "\" lies outside of " + destDir);
			}
			if (file.isDirectory())
			{
				f.mkdir();
				jar.closeEntry();
				continue;
			}
			File par = f.getParentFile();
			if (par!=null) par.mkdirs();
			// The buffer matches the entry size, capped at 1 MiB; an unknown size (≤ 0) also uses
			// 1 MiB. A 300 KB entry gets a 307200-byte buffer, and a 5 MB entry is copied in
			// 1048576-byte chunks.
			int size = (int)file.getSize();
			if (size <= 0 || size > 1048576) size = 1048576;
			FileOutputStream fos = new FileOutputStream(f);
			byte b[] = new byte[size];
			try {

			//  Dump the archive entry to a file
			boolean done = false;
			// Each pass fills the buffer completely before writing, unless the entry ends; the end
			// sets done and the partly filled buffer is still written.
			while (!done)
			{
				//  Read bytes into the buffer
				int bytesToGo = size;
				int off = 0;
				while (bytesToGo > 0)
				{
					int read = jar.read(b, off, bytesToGo);
					if (read==-1)
					{
						done = true;
						break;
					}
					bytesToGo -= read;
					off += read;

					// Progress is the fraction of raw archive bytes consumed so far, e.g. 2 MB
					// read of an 8 MB file is 0.25.
					if (splashBB != null) splashBB.queueAssignment("progress", new Double((double)fis.getBytesRead() / jarSize));
				}
				if (off > 0) fos.write(b, 0, off);
			}

			} finally {
				fos.close();
			}
			// Keeps the entry's modification time on the extracted file.
			f.setLastModified(file.getTime());
			if (splashBB != null) splashBB.queueAssignment("progress", new Double((double)fis.getBytesRead() / jarSize));

			jar.closeEntry();
		}
		} finally {
			jar.close();
		}
	}

	/**
	 * Counts bytes read from the raw archive file beneath the ZipInputStream, so progress compares
	 * compressed bytes with the compressed file size.
	 */
	static class TrackingInputStream extends FilterInputStream
	{
		int bytesRead;
		public TrackingInputStream(InputStream s)
		{
			super(s);
		}
		public int read() throws IOException
		{
			int r = super.read();
			bytesRead++;
			return r;
		}
		public int read(byte b[]) throws IOException
		{
			int r = super.read(b);
			bytesRead += r;
			return r;
		}
		public int read(byte b[], int o, int l) throws IOException
		{
			int r = super.read(b, o, l);
			bytesRead += r;
			return r;
		}
		public int getBytesRead()
		{
			return bytesRead;
		}
	}

	/**
	 * Polls every 500 ms while the splash Blackboard's "stall" global is "true"; returns at once
	 * when there is no splash.
	 */
	private static void waitForStall(Blackboard splashBB) throws Exception
	{
		//  Wait while the splash screen asks to stall
		if (splashBB != null)
		{
			while (splashBB.getGlobal("stall", String.class) == "true")
			{
				Thread.sleep(500);
			}
		}
	}

	/**
	 * Unpacks an archive into a per-user cache folder named by a hash, then loads the first .meson
	 * file found. Its directory becomes the document base.
	 */
	private static void loadArchive(Blackboard bb, String pathname, Blackboard splashBB, boolean nocache) throws Exception
	{
		File startupFile = new File(pathname);
		File parentFile = startupFile.getAbsoluteFile().getParentFile();
		if (parentFile != null) startupDir = parentFile;

		boolean videoPowerOfTwo = bb.getGlobal("Meson.enableGL", String.class) == "true";

		/*  Create a hash of the jar file so we can be sure to use the cached
		 *  version later.
		 */
		String hash;
		// With -nocache the key is the current time, so every start unpacks afresh.
		if (nocache)
		{
			hash = ""+System.currentTimeMillis();
		}
		else
		{
			// The cache key is the MD5 of at most the last 1 MiB of the archive, written in base
			// 36. A 200-byte file is hashed whole from offset 0. A negative BigInteger simply
			// gives a leading '-' in the name.
			byte[] buffer=new byte[1024*1024];
			RandomAccessFile raf=new RandomAccessFile(pathname,"r");
			MessageDigest md=MessageDigest.getInstance("MD5");
			int len=buffer.length;
			if (len>raf.length()) len=(int)raf.length();
			raf.seek(raf.length()-len);
			raf.read(buffer,0,len);
			md.update(buffer,0,len);
			raf.close();
			hash = new StringBuffer((new BigInteger(md.digest())).toString(36)).toString();
		}

		/*
		 * Name the unpack directory after the current user.
		 */
		File tempDir=new File(new File(System.getProperty("user.home")),
					"MesonCache_"+System.getProperty("user.name"));
		// The cache root is MesonCache_<user name> in the home directory.
		tempDir.mkdirs();
		File unpackDir = new File(tempDir, hash);

		if (!unpackDir.exists())
		{
			// The archive is unpacked into a fresh MCtmp folder and renamed to the hash name
			// afterwards, so a half-unpacked folder never carries the hash name.
			File tmpUnpackDir=new File(tempDir, "MCtmp"+System.currentTimeMillis());
			unpackJar(pathname, tmpUnpackDir, splashBB, videoPowerOfTwo);
			tmpUnpackDir.renameTo(unpackDir);
		}

		// A cached folder without a .meson file is moved aside under a DeleteThis name and
		// unpacked again; a second miss throws.
		File openFile = findMesonFile(unpackDir);

		if (openFile == null)
		{
			//  If the open file cannot be found the cache may be corrupt, rebuild it.
			try {
				unpackDir.renameTo(new File(tempDir, "DeleteThis" + System.currentTimeMillis()));
			}
			catch (Exception ex) {}

			File tmpUnpackDir=new File(tempDir, "MCtmp"+System.currentTimeMillis());
			unpackJar(pathname, tmpUnpackDir, splashBB, videoPowerOfTwo);
			tmpUnpackDir.renameTo(unpackDir);

			//  If the open file still cannot be found bail.
			openFile = findMesonFile(unpackDir);
			if (openFile == null) throw new Exception("Unable to find .meson file in " + pathname);
		}

		// Progress is completed before waiting on the splash stall, so the splash can show
		// completion.
		if (splashBB != null) splashBB.queueAssignment("progress", new Double(1));
		waitForStall(splashBB);
		// The document base is the folder holding the .meson file, which may be a subfolder of the
		// unpacked tree.
		bb.setGlobal("Meson.documentBase", openFile.getParentFile().toURL());
		bb.invoke("Meson.setCurrentDataSource", openFile.getParentFile().toURL());
		bb.setGlobal("Meson.currentDataTimestamp", timestampFormat.format(new Date(openFile.lastModified())));

		bb.load(openFile.toString(), new FileInputStream(openFile));
	}

	/**
	 * Depth-first search of an existing directory. A non-hidden .meson name in dir itself wins,
	 * otherwise each subdirectory is searched in turn. Both follow File.list order; null means
	 * none was found.
	 */
	private static File findMesonFile(File dir)
	{
		String listing[] = dir.list();
		for (int i = 0; i < listing.length; i++)
			if (!listing[i].startsWith(".") && listing[i].endsWith(".meson")) return new File(dir, listing[i]);
		for (int i = 0; i < listing.length; i++)
		{
			File l = new File(dir, listing[i]);
			if (l.isDirectory())
			{
				File f = findMesonFile(l);
				if (f != null) return f;
			}
		}
		return null;
	}


	/**
	 * Hosts one applet in a Frame, or in a borderless Window owned by a Frame, and serves as its
	 * AppletStub and AppletContext. It also handles window events and the switch-menu actions.
	 * closed starts true: windowOpened starts the applet, and closeApplet or actionPerformed stop
	 * it once.
	 */
	class MesonAppletContainer implements AppletStub, WindowListener, ActionListener, AppletContext
	{
		String appletName;
		Applet applet;
		Frame frame;
		Window window;
		Blackboard blackboard;
		boolean closed = true;
		boolean fullScreen = false;
		boolean forcedScreen = false;
		boolean kioskMode = false;
		boolean minimized = false;

		/**
		 * Called after an application switch so the finished container no longer holds the applet,
		 * windows or Blackboard.
		 */
		private void clearReferences()
		{
			applet=null;
			frame=null;
			window=null;
			blackboard=null;
		}

		/**
		 * Checks the required version, works out size and position from the screen, picks and
		 * configures the applet class, and builds the window. It then initialises the applet,
		 * publishes its globals and shows the window.
		 */
		MesonAppletContainer(Blackboard bb, String name, double width, double height, double left, double top, String appletClass, double version)
		{
			{
				// When Meson.version is below the required version, a dialog offers three choices:
				// index 0 continues, 1 quits, 2 opens the update page and then quits. Closing the
				// dialog returns -1, which also quits.
				final double required = version;
				final double atVersion = ((Double)bb.getGlobal("Meson.version", Double.class)).doubleValue();
				if (atVersion < required)
				{
					int whatToDo = JOptionPane.showOptionDialog(null,
						"Meson Platform version " + required + " is required for this application.\n" +
						"This Platform is version " + atVersion + ".\n\n" +
						"Some features of this application may not work correctly.",
						"Platform out of Date",
						JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null,
						new Object[] {
							"Try Anyway",
							"Quit",
							"Update the Platform" } ,
						"Update the Platform" );
					if (whatToDo==2) {
						try {
							BrowserLauncher.openURL("http://updates.example/autoupdate");
						} catch (Exception ex) {}
					}
					if (whatToDo!=0) System.exit(0);
				}
			}

			blackboard = bb;
			// Starts true on Windows and is turned off by a forced screen or a software fallback;
			// it only reaches the applet in kiosk full-screen mode.
			boolean useWidthHack = isWindows;
			double screenWidth = 0;
			double screenHeight = 0;
			double screenLeft = 0;
			double screenTop = 0;

			Dimension ss = Toolkit.getDefaultToolkit().getScreenSize();
			screenWidth = ss.width;
			screenHeight = ss.height;

			// One pixel is added to the screen width on Windows.
			if (isWindows) screenWidth+=1;

			try {
				// A 4-element Meson.forceScreen supplies left, top, width and height. These
				// replace the toolkit screen size and offset the final window position; errors are
				// printed.
				FastVector screenOverride = (FastVector)bb.getGlobal("Meson.forceScreen", FastVector.class );
				if (screenOverride.size() == 4)
				{
					bb.evaluate(screenOverride, new Class[]{Double.class,Double.class,Double.class,Double.class});
					screenLeft = ((Double)screenOverride.get(0)).doubleValue();
					screenTop = ((Double)screenOverride.get(1)).doubleValue();
					screenWidth = ((Double)screenOverride.get(2)).doubleValue();
					screenHeight = ((Double)screenOverride.get(3)).doubleValue();
					forcedScreen = true;
					useWidthHack=false;
				}
			}
			catch (Exception scex) {
				scex.printStackTrace();
			}

			// Values strictly between 0 and 1 are fractions of the screen. On a 1920-pixel-wide
			// screen, width 0.5 becomes 960 and left 0.25 becomes 480; 0, values of 1 or more, and
			// -999 stay as given.
			if (width>0 & width<1) width=screenWidth*width;
			if (height>0 & height<1) height=screenHeight*height;
			if (left>0 & left<1) left=screenWidth*left;
			if (top>0 & top<1) top=screenHeight*top;

			//	Determine if this is a splash screen
			boolean doSplash = name.startsWith("*");
			boolean doCapture = name.startsWith("#");
			kioskMode = name.startsWith("!");
			if (doSplash || doCapture || kioskMode) name = name.substring(1);

			// When a GL applet is requested, the process exits on the fixed-directory systems with
			// GL still enabled. When GL is off or software 3D is forced, plain MesonApplet is
			// used, and kiosk mode falls back to a window of at most 800×600.
			if (appletClass.endsWith("MesonGLApplet"))
			{
				if (isTouchSmart && (bb.getGlobal("Meson.enableGL",null) == "true")) System.exit(0);
				if
				(
					(bb.getGlobal("Meson.enableGL",null) != "true")
					||
					(bb.getGlobal("Meson.forceSoftware3D",null) == "true")
				)
				{
					appletClass = "com.brivorio.meson.MesonApplet";
					if (kioskMode)
					{
						kioskMode = false;
						if (width > 800) width = 800;
						if (height > 600) height = 600;
						useWidthHack = false;
					}
				}
			}

			// Kiosk with a forced screen, or with full screen disabled, just covers the whole
			// screen and sets fullScreen. Other kiosk windows keep fullScreen false, so
			// bringToFront switches them into exclusive full screen.
			if (kioskMode && (forcedScreen || (bb.getGlobal("Meson.enableFullScreen",null) != "true")))
			{
				fullScreen = true;
				left = 0;
				top = 0;
				width = screenWidth;
				height = screenHeight;
			}


			++appletContainerCount;
			Window w;
			// A Frame is always made; for splash and capture it only owns a Window with a fully
			// transparent background, while normal windows are opaque black.
			Frame f=new Frame(name);
			if (doSplash || doCapture)
			{
				w = new Window(f);
				w.setBackground(new Color(0, 0, 0, 0));
			}
			else
			{
				w = f;
				w.setBackground(new Color(0.0F, 0.0F, 0.0F, 1.0F));
			}
			if (new File("appicon.gif").exists())
				f.setIconImage(Toolkit.getDefaultToolkit().createImage( "appicon.gif" ));

			// Kiosk frames lose their decorations before they are shown, as AWT requires.
			if (kioskMode) f.setUndecorated(true);
			w.addWindowListener(this);
			this.window=w;
			this.frame=f;
			appletName=name;

			try {
				// The class is loaded by name and built with its no-argument constructor. On
				// failure the trace is printed and the constructor returns without a window; the
				// caller still gets the name.
				applet=(Applet)Class.forName(appletClass).newInstance();
			} catch (Exception ex) {
				ex.printStackTrace();
				return;
			}

			// GL applets are configured from the globals before init. Boolean options are on only
			// when their global is the literal "true", except hidePresentationTools, which turns
			// tools off.
			if (applet instanceof MesonGLAppletInt)
			{
				((MesonGLAppletInt)applet).setFSAA(((Double)bb.getGlobal("Meson.FSAA", Double.class)).intValue());
				((MesonGLAppletInt)applet).setEnableShader(bb.getGlobal("Meson.enableShader", null) == "true");
				((MesonGLAppletInt)applet).setHeadlessPresenterMode(bb.getGlobal("Meson.headlessPresenter", null) == "true");
				if (bb.getGlobal("Meson.headlessPresenter", null) == "true")
					MesonApplet.HEADLESS_SOUND_MODE=false;
				else
					System.out.println("Meson Version: "+bb.getGlobal("Meson.versionFull", null));
				((MesonGLAppletInt)applet).setUseSecondaryMonitor(bb.getGlobal("Meson.enablePresentationMode", null) == "true");
				((MesonGLAppletInt)applet).enablePresentationTools(bb.getGlobal("Meson.hidePresentationTools", null) != "true");
				((MesonGLAppletInt)applet).forcePresentationTools(bb.getGlobal("Meson.forcePresentationTools", null) == "true");
				((MesonGLAppletInt)applet).setAsync(bb.getGlobal("Meson.enableAsync", null) == "true");
				((MesonGLAppletInt)applet).setEnableFloorReflection(bb.getGlobal("Meson.enableFloorReflection", null) == "true");
				// An empty Meson.enableReflectionBlur counts as on; otherwise only "true" turns
				// blur on.
				String blur = (String)bb.getGlobal("Meson.enableReflectionBlur", null);
				((MesonGLAppletInt)applet).setEnableReflectionBlur(blur=="" ? true : blur=="true");
				((MesonGLAppletInt)applet).setEnableGlow(bb.getGlobal("Meson.enableGlow", null) == "true");
				((MesonGLAppletInt)applet).setTouchFeedback((String)bb.getGlobal("Meson.enableTouchFeedback", null));
				((MesonGLAppletInt)applet).setPresentationAutoHideDelay(((Double)bb.getGlobal("Meson.presentationAutoHideDelay", Double.class)).intValue());
				((MesonGLAppletInt)applet).setEmulateHD(bb.getGlobal("Meson.emulateHD", null) == "true");
				((MesonGLAppletInt)applet).enableWhiteboard(bb.getGlobal("Meson.enableWhiteboard", null) == "true");
				if (kioskMode && fullScreen) ((MesonApplet)applet).useWidthHack = useWidthHack;
				if (bb.getGlobal("Meson.enableCUDA", null) != "true")
					CUDA_Adapter.setAvailable(false);
				((MesonGLAppletInt)applet).enableTextureReuse(bb.getGlobal("Meson.enableTextureReuse", null) == "true");
				MesonRaster.enablePNGX(bb.getGlobal("Meson.enablePNGX", null) == "true");
			}
			else {
				// Non-GL applets, other than the debug console applet, report 256 in
				// Meson.availableAcceleratedMemory.
				if (!name.equals("_DebugConsoleApplet"))
					bb.setGlobal("Meson.availableAcceleratedMemory",new Double(256));
				MesonRaster.enablePNGX(bb.getGlobal("Meson.enablePNGX", null) == "true");
			}

			// The stub is set before init, so init can already read getParameter and
			// getDocumentBase.
			applet.setStub(this);
			applet.init();

			// MesonApplet instances get the issue-report item and, for the first one only, the
			// switch submenu. Both are skipped for the debug console applet, the Splash
			// Blackboard, and when the meson.sysid property is set. Each also gets a transparent
			// 1×1 cursor.
			if (applet instanceof MesonApplet)
			{
				((MesonApplet)applet).patentClock = -1;

				if (
					!name.equals("_DebugConsoleApplet") &&
					!bb.toString().equals("Splash") &&
					"".equals(System.getProperty("meson.sysid",""))
				)
				{
					MenuItem k = new MenuItem("Report an Issue");
					k.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ev)
						{
							reportIssue();
						}
					});

					((MesonApplet)applet).addPopupMenuItem(k);
				}

				//	Add application switching menu item
				if (
					!switcherMenuAdded &&
					!name.equals("_DebugConsoleApplet") &&
					!bb.toString().equals("Splash") &&
					"".equals(System.getProperty("meson.sysid",""))
				)
				{
					switcherMenuAdded = true;
					addSwitchMenu((MesonApplet)applet);
				}
				((MesonApplet)applet).invisibleCursor = Toolkit.getDefaultToolkit().createCustomCursor(new BufferedImage(1,1,BufferedImage.TYPE_INT_ARGB),new Point(0,0),"HIDE");
			}

			// Every applet starts with a windowClosed handler that exits. closeApplet invokes it,
			// so closing the window ends the process unless a script reassigns the handler.
			bb.load("Console", "\"Applet."+name+".windowClosed\"={Meson.exit(0)}");
			// setTitle and screenCapture find the window through the Applet.<name>.javaWindow key.
			bb.setGlobal("Applet."+name+".javaWindow", w);
			bb.setGlobal("Applet."+name+".width", new Double(width));
			bb.setGlobal("Applet."+name+".height", new Double(height));
			w.add("Center", applet);
			// The outer size grows by the window insets, e.g. 800×600 with insets 30 top, 8 on the
			// other sides becomes 816×638.
			Insets ins=w.getInsets();
			width+=ins.left+ins.right;
			height+=ins.top+ins.bottom;

			// Decorated windows on Mac get 22 extra pixels of height.
			if (isMac && !doSplash && !doCapture && !kioskMode) height+=22;

			// -999 in either coordinate centres both: a 1920×1080 screen and an 816×638 window
			// give left 552 and top 221.
			if (left==-999 || top==-999) {
				left = (screenWidth - width) / 2;
				top = (screenHeight - height) / 2;
			}
			// The forced screen's left and top are added only here, so fractions and centring work
			// relative to the forced screen.
			Rectangle rect=new Rectangle((int)(screenLeft + left), (int)(screenTop + top), (int)width, (int)height);

			// For '#' names a raster display is created and the screen area the window will cover
			// is copied into its pixels before the window appears, one row of width pixels at a
			// time.
			if (doCapture)
			{
				bb.load("Console", "Meson.gluon(\"com.brivorio.meson.raster.RasterGluon\")");
				MesonRaster raster = (MesonRaster)bb.getGlobal("Display."+name+".javaRaster", MesonRaster.class);
				bb.setGlobal("Display."+name+".width", new Double(width));
				bb.setGlobal("Display."+name+".height", new Double(height));
				bb.load("Console", "Raster.tick()");
				try {
					BufferedImage img=(new Robot()).createScreenCapture(rect);
					PixelGrabber pg = new PixelGrabber(img, 0, 0, (int)width, (int)height, raster.getPixels(), 0, (int)width);
					pg.grabPixels();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			// Showing the window triggers windowOpened, which brings it forward and starts the
			// applet.
			window.setBounds(rect);
			window.setVisible(true);
		}

		/**
		 * A kiosk window not already covering the screen enters exclusive full screen on the
		 * default device and sets Meson.isFullScreen; errors are printed. It is always raised.
		 */
		private void bringToFront()
		{
			if (kioskMode && !fullScreen)
			{
				try {
					GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().setFullScreenWindow(window);
					blackboard.setGlobal("Meson.isFullScreen", "true");
				} catch (Throwable ex) {
					ex.printStackTrace();
				}
			}
			window.toFront();
		}

		/**
		 * Builds a "Switch to..." submenu with one item per .mesonjar or .meson file in
		 * startupDir; the label drops the extension and the action command is the canonical path.
		 * With GL enabled a toggle offers the other 3D mode, and Browse comes last. Any error
		 * leaves no submenu.
		 */
		private void addSwitchMenu(MesonApplet applet)
		{
			if (startupDir==null) return;
			try {
				PopupMenu menu = new PopupMenu("Switch to...");
				String list[] = startupDir.list();
				for (int i=0;i<list.length;i++) {
					String up=list[i].toUpperCase();
					if (up.endsWith(".MESONJAR") || up.endsWith(".MESON")) {
						MenuItem item=new MenuItem(list[i].substring(0,list[i].lastIndexOf('.')));
						item.setActionCommand(new File(startupDir,list[i]).getCanonicalPath());
						item.addActionListener(this);
						menu.add(item);
					}
				}
				//  Add 3D mode selections, if appropriate
				if (blackboard.getGlobal("Meson.enableGL",null)=="true") {
					menu.addSeparator();
					MenuItem item;
					if (blackboard.getGlobal("Meson.forceSoftware3D", null)=="true") {
						item=new MenuItem(hardware3DLabel);
					} else {
						item=new MenuItem(software3DLabel);
					}
					item.addActionListener(this);
					menu.add(item);
				}
				menu.addSeparator();
				MenuItem item = new MenuItem(browseLabel);
				item.addActionListener(this);
				menu.add(item);
				applet.addPopupSubmenu(menu);
			} catch (Exception ex) { }
		}

		/**
		 * The command is a file path, the Browse label or a 3D label. Browse asks for a file; a 3D
		 * label writes the mode to session.txt and reloads startupFile. The current application is
		 * then torn down and the interpreter restarted on a SwitcherThread.
		 */
		public void actionPerformed(ActionEvent evt)
		{
			String file = evt.getActionCommand();

			if (browseLabel.equals(file)) {
				file = promptForFile(frame);
				if (file==null) return;
			}	
			//  3D mode selection
			if (hardware3DLabel.equals(file) || software3DLabel.equals(file))
			{
				try {
					FileOutputStream fout=new FileOutputStream("session.txt",false);
					// session.txt is replaced with a single line, e.g.
					// "Meson.forceSoftware3D=true", which the next startInterpreter loads before
					// that name is made static.
					fout.write(("Meson.forceSoftware3D="+software3DLabel.equals(file)+"\n").getBytes("UTF8"));
					fout.close();
					file=startupFile.getCanonicalPath();
				} catch (IOException ex) {
					ex.printStackTrace();
					return;
				}
			}
			// Closes the debug console window, if any, and puts the original streams back before
			// the restart.
			Window w=(Window)blackboard.getGlobal("Applet._DebugConsoleApplet.javaWindow", Window.class);
			if (w!=null) w.dispose();

			System.setOut(originalOut);
			System.setErr(originalErr);
			if (GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getFullScreenWindow()!=null)
				GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().setFullScreenWindow(null);
			// closed is set before the window is disposed, so the resulting windowClosed reaches
			// closeApplet and returns early instead of running the exit handler.
			closed = true;
			applet.stop();
			applet.destroy();
			clearHandler(applet);
			window.dispose();
			if (twistMonitorEnabled) removeTwistMonitor(blackboard);

			// Lets the restarted application's first applet receive the switch submenu again.
			switcherMenuAdded = false;
			// The restart uses the saved flags plus -batch, so it starts no second stdin loop,
			// followed by the chosen file.
			arguments=(Vector)savedArguments.clone();
			arguments.addElement("-batch");
			arguments.addElement(file);
			clearReferences();

			(new SwitcherThread()).start();
		}

		/**
		 * Builds a file URL from an absolute path; e.g. the directory C:\data\app on Windows
		 * becomes "file:/C:/data/app/".
		 */
		private String toFileUrl(File f)
		{
			String path = f.getAbsolutePath();
			if (File.separatorChar != '/') path=path.replace(File.separatorChar, '/');
			if (!path.startsWith("/")) path="/" + path;
			if (!path.endsWith("/") && f.isDirectory()) path=path + "/";
			return "file:" + path;
		}

		public boolean isActive()
		{
			return true;
		}

		/**
		 * Read as a string from Meson.documentBase; a malformed value yields null.
		 */
		public URL getDocumentBase()
		{
			try {
				return new URL((String)blackboard.getGlobal("Meson.documentBase", String.class));
			}
			catch (MalformedURLException ex)
			{
				return null;
			}
		}

		public URL getCodeBase()
		{
			return getDocumentBase();
		}

		/**
		 * Only "mesonName" and "blackboard" are answered; the comparison is by reference, and any
		 * other name returns null.
		 */
		public String getParameter(String p)
		{
			if (p=="mesonName") return appletName; else if (p=="blackboard") return blackboard.toString(); else return null;
		}

		public AppletContext getAppletContext()
		{
			return this;
		}

		/**
		 * Resize requests from the applet are ignored.
		 */
		public void appletResize(int w, int h)
		{
		}

		/**
		 * Runs once per open: invokes the applet's windowClosed handler (by default an exit), then
		 * stops, destroys and unhooks the applet and disposes the window.
		 */
		void closeApplet()
		{
			if (closed) return;
			closed = true;
			blackboard.invoke("Applet." + appletName + ".windowClosed", "");
			applet.stop();
			applet.destroy();
			clearHandler(applet);
			window.dispose();
			if (twistMonitorEnabled) removeTwistMonitor(blackboard);
		}

		public void windowActivated(WindowEvent e)
		{
		}
		public void windowClosed(WindowEvent e)
		{
			closeApplet();
		}
		/**
		 * The window is hidden first; its later dispose brings windowClosed, which finds closed
		 * already set.
		 */
		public void windowClosing(WindowEvent e)
		{
			window.setVisible(false);
			closeApplet();
		}
		public void windowDeactivated(WindowEvent e)
		{
		}
		public void windowDeiconified(WindowEvent e)
		{
			window.toFront();
			window.requestFocus();
		}
		/**
		 * Undoes the minimising that windowOpened applies to non-full-screen kiosk windows off
		 * Mac: the first iconify event returns the frame to normal, once.
		 */
		public void windowIconified(WindowEvent e)
		{
			if (minimized)
			{
				minimized = false;
				frame.setExtendedState(Frame.NORMAL);
			}
		}
		/**
		 * Acts only on the first open while closed: raises the window, possibly into full screen,
		 * marks it open and starts the applet.
		 */
		public void windowOpened(WindowEvent e)
		{
			if (!closed) return;
			bringToFront();
			closed = false;
			applet.start();
			if (kioskMode && !fullScreen && !isMac)
			{
				minimized = true;
				frame.setExtendedState(Frame.ICONIFIED);
			}
		}

		/**
		 * Gathers a JPEG of the window (skipped on failure), selected globals, and the text of
		 * every Image raster at the popup mouse position. It adds startup paths, system properties
		 * and the popup coordinates, and posts them as a multipart form to the meson.reportURL
		 * property or a default address. The response body is read as a URL and shown.
		 */
		public void reportIssue()
		{
			ByteArrayOutputStream bytes = null;

			try {
				Point loc=window.getLocationOnScreen();
				Dimension size=window.getSize();
				Rectangle rect=new Rectangle(loc.x,loc.y,size.width,size.height);
				BufferedImage img=(new Robot()).createScreenCapture(rect);
				bytes = new ByteArrayOutputStream();
				ImageIO.write(img, "jpg", bytes);
			}
			catch (Exception ex)
			{
				System.err.println("Unable to capture screen for issue report:");
				ex.printStackTrace();
			}

			StringBuffer mesonVars = new StringBuffer();
			String[] varNames = {
				"Meson.documentBase",
				"Meson.versionFull",
				"Meson.forceSoftware3D",
				"Meson.enableGL",
				"Meson.enableFullScreen",
				"Meson.availableAcceleratedMemory",
				"Meson.FSAA",
				"Meson.enableShader",
				"Meson.enableGeometryAcceleration",
				"Meson.enableFloorReflection",
				"Meson.touchScreen",
				"Meson.displayDepth",
				"Meson.isMac",
				"Meson.isWindows",
				"Meson.language",
				"Meson.enableDebug",
				"language",
				"currentSlide",
				"currentSlide->folder",
				"trackingAddress",
				"lastAction",
				"displayScale",
				"globalScale",
				"Display.Primary.width",
				"Display.Primary.height",
				"Display.Primary.mouseX",
				"Display.Primary.mouseY",
			};

			for (int i = 0; i < varNames.length; i++)
			{
				try {
					// Each name is parsed and evaluated as an expression; names that fail are left
					// out of the report.
					mesonVars.append(varNames[i]).append(" = ").append(blackboard.evaluate(blackboard.parse(varNames[i]), String.class)).append("\n");
				}
				catch (MesonException ex)
				{
					//  Ignore errors
				}
			}

			StringBuffer bugText = new StringBuffer();

			// Capture text elements at the popup position
			FastVector images = blackboard.getInstances("Image");
			for (int i = 0; i < images.size(); i++)
			{
				MesonRaster r = (MesonRaster)blackboard.getGlobal(images.get(i) + ".javaRaster", MesonRaster.class);
				if (r != null)
				{
					String s = r.getText(MesonApplet.popupMouseX, MesonApplet.popupMouseY);
					if (s != null) bugText = bugText.append(s).append('\n');
				}
			}

			// The list alternates field name and value; the lone final "capture" names the image
			// part.
			FastVector post = new FastVector(16,8);

			post.add("meson");
			post.add(mesonVars.toString());
			post.add("startupDir");
			post.add(startupDir==null ? "" : startupDir.toString());
			post.add("startupFile");
			post.add(startupFile==null ? "" : startupFile.toString());
			post.add("system");
			StringWriter sw = new StringWriter();
			System.getProperties().list(new PrintWriter(sw));
			post.add(sw.toString());
			post.add("x");
			post.add(""+MesonApplet.popupMouseX);
			post.add("y");
			post.add(""+MesonApplet.popupMouseY);
			post.add("bug");
			post.add(bugText.toString());
			post.add("capture");

			try {
				//	Multipart form upload
				String url = System.getProperty("meson.reportURL", "http://issues.example/report");
				// The boundary is twenty dashes followed by the current time in hex, so it differs
				// per report.
				String boundary = "--------------------"+Long.toString(System.currentTimeMillis(),16);
				URLConnection conn = (new URL(url)).openConnection();

				conn.setDoOutput(true);
				conn.setDoInput(true);
				conn.setUseCaches(false);
				conn.setDefaultUseCaches(false);

				conn.setRequestProperty("Accept", "*/*");
				conn.setRequestProperty("Content-Type", "multipart/form-data; boundary="+boundary);
				conn.setRequestProperty("Cache-Control", "no-cache");

				DataOutputStream out = new DataOutputStream(conn.getOutputStream());
				// With 15 list entries the loop stops at i = 12, writing seven name/value parts
				// and leaving "capture" for the image.
				for (int i=0;i<post.size()-1;i+=2)
				{
					out.writeBytes("--");
					out.writeBytes(boundary);
					out.writeBytes("\r\n");
					out.writeBytes("Content-Disposition: form-data; name=\"" + (String)post.get(i) + "\"\r\n\r\n");
					out.write(((String)post.get(i + 1)).getBytes("UTF-8"));
					out.writeBytes("\r\n");
				}
				// The image part is written only when the screen capture succeeded.
				if (bytes != null)
				{
					out.writeBytes("--");
					out.writeBytes(boundary);
					out.writeBytes("\r\n");
					out.writeBytes("Content-Disposition: form-data; name=\"" + post.get(post.size() - 1) + "\"; filename=\"capture.jpg\"\r\n");
					out.writeBytes("Content-Type: image/jpg\r\n\r\n");
					out.write(bytes.toByteArray());
					out.writeBytes("\r\n");
				}
				// The closing boundary ends with "--", which finishes the form.
				out.writeBytes("--");
				out.writeBytes(boundary);
				out.writeBytes("--\r\n");
				out.flush();
				out.close();
				// The response lines are joined without separators and the result is opened as a
				// URL.
				BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(),"ISO8859_1"));

				String line;
				StringBuffer response = new StringBuffer();
				while ((line = in.readLine()) != null) response.append(line);
				in.close();

				//	Show the page whose URL the server returned
				showDocument(new URL(response.toString()));
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				return;
			}
		}

		/**
		 * Applet stream storage is not supported: getStream and getStreamKeys return null and
		 * setStream discards its input.
		 */
		public InputStream getStream(String key)
		{
			return null;
		}

		public Iterator getStreamKeys()
		{
			return null;
		}

		public void setStream(String key, InputStream stream)
		{
		}

		public AudioClip getAudioClip(URL url)
		{
			 //  Dummy, use our own implementation
			return null;
		}

		/**
		 * Images load through the default Toolkit.
		 */
		public Image getImage(URL url)
		{
			return Toolkit.getDefaultToolkit().getImage(url);
		}

		/**
		 * Other applets cannot be looked up; getApplet and getApplets return null.
		 */
		public Applet getApplet(String name)
		{
			return null;
		}

		public Enumeration getApplets()
		{
			return null;
		}

		/**
		 * The single-argument form uses target "_self"; the target is only logged.
		 */
		public void showDocument(URL url)
		{
			showDocument(url, "_self");
		}

		/**
		 * On other systems the applet's openPDF gets the first chance and returning true ends
		 * here. Spaces are encoded, e.g. "file:/a b.pdf" becomes "file:/a%20b.pdf". The URL then
		 * opens in the default browser; failures are printed.
		 */
		public void showDocument(URL url, String target)
		{
			try {
				String urlString = url.toString();
				if (isOtherOs && ((MesonApplet)applet).openPDF(urlString)) return;
				if (urlString.indexOf(' ') != -1)
				{
					StringBuffer b = new StringBuffer(urlString.length() + 64);
					for (StringCharacterIterator it = new StringCharacterIterator(urlString);
					it.current() != StringCharacterIterator.DONE;
					it.next())
					{
						char c = it.current();
						if (c == ' ') b.append("%20");
						else
							b.append(c);
					}
					urlString = b.toString();
				}
				if (!quiet) System.out.println("Show Document \"" + urlString + "\" in window \"" + target + "\"");
				BrowserLauncher.openURL(urlString);
				if (isOtherOs) ((MesonApplet)applet).updateNotReached();
			} catch (Exception ex) {
				System.err.println("Show Document \"" + url + "\"");
				ex.printStackTrace();
			}
		}

		/**
		 * Status text is printed to stdout unless quiet.
		 */
		public void showStatus(String status)
		{
			if (!quiet) System.out.println(status);
		}
	}

	/**
	 * Line-based TCP server on the loopback address, one client at a time. Each line is parsed and
	 * evaluated on the shared Blackboard and the result printed back; a MesonException sends its
	 * stack trace instead. Serving stops when the Blackboard is dead.
	 */
	static class ListenThread extends Thread
	{
		int port;
		Blackboard blackboard;

		public ListenThread(int port, Blackboard bb)
		{
			super("Listen on Port " + port);

			this.port = port;
			this.blackboard = bb;
		}

		public void run()
		{
			ServerSocket server = null;
			try {
				server = new ServerSocket(port, 50, InetAddress.getByName(null));
				// The 1 s accept timeout lets the loop check isDead regularly even with no
				// clients.
				server.setSoTimeout(1000);
				// Local copy, so a client's "quiet" command affects only this thread's logging.
				boolean quiet=Console.quiet;

				while (!blackboard.isDead())
				{
					String addr="";
					Socket client;
					BufferedReader in = null;
					PrintWriter out = null;
					try {
						client = server.accept();
						addr=client.getInetAddress().toString();
						if (!quiet) System.err.println("Accepted connection from " + addr);
						in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF8"));
						out = new PrintWriter(new OutputStreamWriter(client.getOutputStream(), "UTF8"));

						while (true)
						{
							String line=in.readLine();
							if (line==null) {
								if (!quiet) System.err.println(addr+" closed connection");
								client=null;
								in.close();
								in=null;
								out.close();
								out=null;
								break;
							}
							// Any line starting with "quiet" silences this listener's logging for
							// the rest of its life, later clients included, and gets no reply.
							if (line.startsWith("quiet"))
							{
								quiet=true;
								continue;
							}
							if (!quiet) System.err.println(addr+" -> " + line);
							try {
								Object obj = blackboard.evaluate(blackboard.parse(line), null);
								if (!quiet) System.err.println(addr+" <- " + obj);
								out.println(obj);
								out.flush();
							} catch (MesonException mex) {
								mex.printStackTrace(out);
								out.flush();
							}
						}
					} catch (InterruptedIOException ex) {
						//  Timeout expired, check to see if we need to die
					} catch (SocketException ex) {
						// The connection error is logged after the client address; the loop then
						// waits for the next client.
						if (!quiet) System.err.println(addr+ex.getMessage());
					}
					// Closes streams that an error left open before the next accept.
					try {
						if (in!=null) in.close();
					} catch (Exception ex) {}
					try {
						if (out!=null) out.close();
					} catch (Exception ex) {}
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			finally
			{
				try {
					if (server!=null) server.close();
				} catch (Exception ex) {}
			}
			// Drops the Blackboard reference once the server has stopped.
			blackboard = null;
		}
	}
    /**
     * Port from -screencast, -headless or -http; it stays 0 when none is given.
     */
    public static int screencastPort;

	/**
	 * Loads the monitor class by name and calls its static addListener; any failure is printed and
	 * the flag cleared so removal is skipped later.
	 */
	private static void addTwistMonitor(Blackboard bb)
	{
		try {
			Class tm = Class.forName("com.brivorio.meson.phidget.TwistMonitor");
			tm.getMethod("addListener", new Class[] { Blackboard.class } ).invoke(null, new Object[] { bb } );
		} catch (Throwable ex) {
			ex.printStackTrace();
			System.err.println("Ignoring -twistMon argument");
			twistMonitorEnabled=false;
		}
	}

	/**
	 * Calls the monitor's static removeListener by reflection; failures are only printed.
	 */
	private static void removeTwistMonitor(Blackboard bb)
	{
		try {
			Class tm = Class.forName("com.brivorio.meson.phidget.TwistMonitor");
			tm.getMethod("removeListener", new Class[] { Blackboard.class } ).invoke(null, new Object[] { bb } );
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Window that left full screen through suspendFullScreen, kept per Console instance until
	 * resumeFullScreen restores it.
	 */
	Window fullScreenWindow=null;

	/**
	 * MesonAppletContainer is an inner class, so each container increments the counter of the
	 * Console instance that created it.
	 */
	private int appletContainerCount=0; // Number of applet containers created
}
