/*
 * Runs the thin-client applet outside a browser by acting as its stub and applet context itself.
 * main turns the arguments into parameters, takes the codebase parameter as both code base and
 * document base, registers itself as the applet's stub, and then shows the frame before calling
 * init and start. Closing the window stops and destroys the applet before the process exits.
 */
package com.brivorio.meson.gl.remote;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import edu.stanford.ejalbert.BrowserLauncher;

/**
 * Hosts the screen-cast thin client in a window, as a browser hosted it on the server's page.
 * Each name=value argument is a parameter of the applet; codebase, the page's address, names the
 * server, e.g. codebase=http://host:27488/ protocol=tcp. The status goes to the window's title.
 */
public class MesonGLClientFrame implements AppletStub, AppletContext {
	/**
	 * Keys are stored lower-cased by main, and getParameter lower-cases its lookup, so parameter
	 * names match in any case.
	 */
	private Hashtable parameters = new Hashtable();
	private URL codeBase;
	private Frame frame = new Frame("MesonGLSocketClient");
	private Applet applet = new MesonGLSocketClient();

	public static void main(String[] args) throws Exception {
		final MesonGLClientFrame host = new MesonGLClientFrame();
		for (int j = 0; j < args.length; j++) {
			// Only the first '=' splits, so a value may itself contain '='; an argument with no
			// '=' gives -1 here and substring throws out of main.
			int eq = args[j].indexOf('=');
			host.parameters.put(args[j].substring(0, eq).toLowerCase(), args[j].substring(eq + 1));
		}
		// codebase must be given as a full URL; otherwise the URL constructor throws before any
		// window appears.
		host.codeBase = new URL((String) host.parameters.get("codebase"));
		// The stub has to be set before init, because the applet reaches its parameters and code
		// base through it.
		host.applet.setStub(host);
		host.frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// stop comes before destroy, so the applet is shut down in lifecycle order before
				// the process exits.
				host.applet.stop();
				host.applet.destroy();
				System.exit(0);
			}
		});
		host.frame.add(host.applet);
		host.frame.setSize(640, 480);
		host.frame.setVisible(true);
		host.applet.init();
		host.applet.start();
	}

	public boolean isActive() { return true; }
	public URL getDocumentBase() { return codeBase; }
	public URL getCodeBase() { return codeBase; }
	public String getParameter(String name) { return (String) parameters.get(name.toLowerCase()); }
	public AppletContext getAppletContext() { return this; }
	public void appletResize(int width, int height) { }

	public AudioClip getAudioClip(URL url) { return null; }
	public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
	public Applet getApplet(String name) { return null; }
	public Enumeration getApplets() { return null; }
	public void showDocument(URL url) { showDocument(url, "_self"); }
	/**
	 * The target is only printed; the address opens through BrowserLauncher, and any failure is
	 * printed rather than thrown.
	 */
	public void showDocument(URL url, String target) {
		System.out.println("Show Document \"" + url + "\" in window \"" + target + "\"");
		try {
			BrowserLauncher.openURL(url.toString());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	public void showStatus(String status) { frame.setTitle(status); }
	public InputStream getStream(String key) { return null; }
	public Iterator getStreamKeys() { return null; }
	public void setStream(String key, InputStream stream) { }
}
