/*
 * Shows a splash screen by running a Meson script on the "Splash" blackboard, then returns a
 * license code based on what the user chose. show falls back to a direct license check when the
 * script file is absent or the splash throws. runSplash seeds blackboard globals, routes
 * "Meson.splash" and "Meson.exit" to builtIn, loads the script, and polls the "userOption" global
 * every half second. The script's "Meson.splash" call builds a SplashWindow: an undecorated,
 * centred Frame that hosts a MesonApplet, with this object as the AppletContext and the window as
 * the AppletStub. Window events start and stop the applet, and the first open releases the
 * blackboard reference taken in runSplash.
 */
package com.brivorio.ui;

import com.brivorio.meson.Blackboard;
import com.brivorio.meson.Gluon;
import com.brivorio.meson.MesonApplet;
import com.brivorio.meson.MesonException;

import edu.stanford.ejalbert.BrowserLauncher;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;

/******************************************************************************
** Display a splash screen as a MesonApplet.
*/
public class MesonSplash implements Gluon, AppletContext
{
        /**************************************************************************
        ** Runs the splash screen and returns the license code. If the splash file
        ** is missing or the splash fails, the license is checked directly. If the
        ** user leaves the screen without entering a license key, an unlicensed
        ** copy starts a trial period and zero is returned.
        */
        public static int show(String splashFile, int licenseSalt)
        {
                // Without a splash script there is nothing to show, so the license is checked
                // directly.
                File spash = new File(splashFile);
                if (! spash.exists())
                        return LicenseManager.isLicensed(licenseSalt);

                MesonSplash ms = new MesonSplash();
                try
                {
                        // Any exception from the splash is printed and ends in the same direct
                        // license check as a missing file.
                        return ms.runSplash(splashFile, licenseSalt);
                }
                catch (Exception ex)
                {
                        ex.printStackTrace();
                }
                return LicenseManager.isLicensed(licenseSalt);
        }

        int runSplash(String splashFile, int licenseSalt) throws Exception
        {
                // The license state is read once before the script runs. A value of zero or more
                // is published as licensed, and the same value is returned later if the user does
                // not enter a key.
                int lic = LicenseManager.peekLicensed(licenseSalt);

                // Set base parameters in blackboard, load file, and run APPLET
                Blackboard bb = Blackboard.getInstance("Splash");
                // Takes a reference on the blackboard, which SplashWindow.windowOpened gives back
                // with -1 on the window's first open. Keep the two paired.
                bb.referenceCount(1);
                bb.registerFunctionHandlers(new String[] { "Meson.splash", "Meson.exit" }, this);
                // The document base is the current working directory as a URL.
                // SplashWindow.getDocumentBase reads it back from this global.
                bb.setGlobal("Meson.documentBase", (new File(".")).toURL());
                bb.setGlobal("isLicensed", (lic >= 0) ? "true" : "false");
                bb.setGlobal("licenseKey", LicenseManager.publicPart);
				// The globals and handlers are set before loading, so the script can see them as
				// soon as it starts.
				bb.load("Splash", new FileInputStream(splashFile));

                // Wait until the splash script reports the user's choice.
                String userOption = "";
                // Blocks the calling thread, checking every 500 ms, until the script sets
                // "userOption" to something other than the empty initial value.
                while ((userOption = (String)bb.getGlobal("userOption", String.class)) == "")
                {
                        Thread.sleep(500);
                }

                // The choice "key" means a license key may have just been entered, so the license
                // is checked again instead of reusing the earlier peek.
                if (userOption == "key")
                {
                        // The user entered a key; check it.
                        return LicenseManager.isLicensed(licenseSalt);
                }

                // The user did NOT enter a license code; force a trial period...
                if (lic < 0)
                {
                        // Any other choice on an unlicensed copy starts a trial and returns 0. For
                        // example, a peek of -1 returns 0 after enforceTrial, while a licensed
                        // peek of 3 returns 3 unchanged.
                        LicenseManager.enforceTrial();
                        lic = 0;
                }
                return lic;
        }

        /**
         * The four lifecycle callbacks do nothing, because this handler keeps no per-blackboard
         * state.
         */
        public void init(Blackboard bb) { }

        public void reinit(Blackboard bb) { }

        public void destroy(Blackboard bb) { }

        public void restoring(Blackboard bb) { }

        /******************************************************************************
        ** <code>builtIn</code> calls implement "Meson." function calls.
        */
        public Object builtIn(Blackboard bb, String operation) throws MesonException
        {
                // Reads the script locals "width" and "height" as Doubles and truncates them to
                // ints. It then builds and shows the window and returns its appName, "Primary", to
                // the script.
                if (operation == MesonSplash.this.MESON_SPLASH)
                {
                        int width = ((Double)bb.getLocal("width", Double.class)).intValue();
                        int height = ((Double)bb.getLocal("height", Double.class)).intValue();
                        SplashWindow sw = new SplashWindow(bb, width, height);
                        return sw.appName;
                }

                if (operation == MesonSplash.this.MESON_EXIT)
                {
                        // Ends the whole JVM with the script's "arg" truncated to an int (2.0
                        // becomes exit status 2), so nothing after this call runs.
                        System.exit(((Double)(bb.getLocal("arg", Double.class))).intValue());
                }

                // Any operation other than the two registered names yields an empty string.
                return "";
        }

        /**
         * Audio clips, applet lookup and the stream methods below return null or do nothing. Only
         * images, documents and status messages are supported.
         */
        public AudioClip getAudioClip(URL url) { return null; }
        public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
        public Applet getApplet(String str) { return null; }
        public Enumeration getApplets() { return null; }
        public void showDocument(URL url) { showDocument(url, "_self"); }
        public void showDocument(URL url, String s)
        {
                System.out.println("Show Document \"" + url + "\" in window \"" + s + "\"");
                try
                {
                        // Opens the URL in the system browser. Whatever window name was given,
                        // only the console message shows it. A failure is reported through
                        // showStatus, which prints to standard output.
                        BrowserLauncher.openURL(url.toString());
                }
				catch (Exception ex) { showStatus("Unable to show document \"" + url + "\""); ex.printStackTrace(); }
        }
        public void showStatus(String s) { System.out.println(s); }
        public InputStream getStream(String key) { return null; }
        public Iterator getStreamKeys() { return null; }
        public void setStream(String key, InputStream stream) { }

        /******************************************************************************
        ** Embed Applet into a visible window.
        */
        class SplashWindow implements AppletStub, WindowListener
        {
                /**
                 * The constructor does all the work: it builds the frame and applet, registers the
                 * frame on the blackboard and makes it visible. builtIn keeps only appName.
                 */
                SplashWindow(Blackboard bb, int width, int height)
                {
                        blackboard = bb;

                        // Find size and location of visible screen area...
                        Dimension ss = Toolkit.getDefaultToolkit().getScreenSize();
                        int screenWidth = ss.width;
                        int screenHeight = ss.height;

                        // Create frame contents
                        MesonSplash.this.initCount++;
                        // The window title is appName, though the undecorated frame shows no title
                        // bar.
                        Frame frame = new Frame(appName);

                        // No border and no controls
                        frame.setUndecorated(true);

                        // Find an application icon
                        if ((new File("appicon.gif")).exists())
                               frame.setIconImage(Toolkit.getDefaultToolkit().createImage("appicon.gif"));

                        // Add this as the listener...
                        frame.addWindowListener(SplashWindow.this);

                        // Save frame references
                        window = frame;
                        this.frame = frame;

                        applet = new MesonApplet();
                        ((MesonApplet)applet).patentClock = -1;
                        // The stub must be set before init, so the applet can read its parameters,
                        // document base and context while it initialises.
                        applet.setStub(this);

                        applet.init();

                        // Publishes the frame under "Applet.Primary.javaWindow" so the script can
                        // reach its own window.
                        bb.setGlobal("Applet." + appName + ".javaWindow", frame);
                        frame.add("Center", applet);

                        // Set initial location and size
                        int left = (screenWidth - width) / 2;
                        // Centres the window on the screen. For example, a 600x400 splash on a
                        // 1920x1080 screen gets left 660 and top 340.
                        int top = (screenHeight - height) / 2;
                        Rectangle rect = new Rectangle(left, top, width, height);
                        frame.setBounds(rect);
                        frame.setVisible(true);
                        // Brings the splash above other windows when it first appears.
                        // windowDeactivated below keeps doing this.
                        frame.toFront();
                }

                /**************************************************************************
                ** Required AppletStub methods implemented here...
                */
                public boolean isActive() { return true; }
                /**
                 * Builds the base URL from the "Meson.documentBase" global; a malformed value
                 * yields null.
                 */
                public URL getDocumentBase()
                {
                        try { return new URL((String)blackboard.getGlobal("Meson.documentBase", String.class)); }
                        catch (MalformedURLException ex) { return null; }
                }

                /**
                 * The code base is the same as the document base, the working directory.
                 */
                public URL getCodeBase() { return getDocumentBase(); }

                /**
                 * These are the only parameters the hosted applet can get: its name, and the
                 * blackboard's string form. Any other name gets null.
                 */
                public String getParameter(String name)
                {
                        if (name == "mesonName") return appName;
                        if (name == "blackboard") return blackboard.toString();
                        return null;
                }

                public AppletContext getAppletContext() { return MesonSplash.this; }
                public void appletResize(int w, int h) { }

                /**
                 * The closed flag makes this run at most once per open. This matters because
                 * windowClosing and windowClosed can both call it, and the script should get one
                 * "Applet.<appName>.windowClosed" call followed by one applet stop.
                 */
                void close()
                {
                        if (closed) return;
                        closed = true;
                        blackboard.invoke("Applet." + appName + ".windowClosed", "");
                        applet.stop();
                }

                /**************************************************************************
                ** Implementation of WindowListener.
                */
                public void windowActivated(WindowEvent e) { }
                public void windowClosed(WindowEvent e) { close(); }
                public void windowClosing(WindowEvent e)
                {
                        // Immediately remove the window...
                        window.setVisible(false);
                        // The window is hidden first so it disappears before the script's close
                        // handler and the applet stop run.
                        close();
                }

                /**
                 * Whenever the splash loses focus it is raised again, so it stays above other
                 * windows.
                 */
                public void windowDeactivated(WindowEvent e) { window.toFront(); }
                public void windowDeiconified(WindowEvent e) { }
                public void windowIconified(WindowEvent e) { }
                public void windowOpened(WindowEvent e)
                {
                        // closed starts as true, so the first windowOpened starts the applet.
                        // firstOpen makes the reference-count release happen only once, balancing
                        // the +1 in runSplash.
                        if (! closed) return;
                        closed = false;
                        applet.start();
                        if (firstOpen)
                        {
                                blackboard.referenceCount(-1);
                                firstOpen = false;
                        }
                }

                private boolean firstOpen = true;
                String appName = "Primary";
                Applet applet;
                Frame frame;
                Window window;
                Blackboard blackboard;
                /**
                 * Starts true so the applet is not counted as running until the window reports it
                 * has opened.
                 */
                boolean closed = true;
        }

        private static final String MESON_EXIT = "Meson.exit";
        private static final String MESON_SPLASH = "Meson.splash";

        private int initCount = 0;
        static boolean isMac = System.getProperty("os.name").startsWith("Mac");
}
