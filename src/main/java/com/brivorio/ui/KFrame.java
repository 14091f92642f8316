/*
 * Base window that remembers its bounds and visibility between runs through PropertyStore, under a
 * key prefix unique to its class and optional extension. The constructor loads the icon and
 * translated title. It reads stored x, y, width and height over the given rectangle and keeps them
 * only if checkWindowAgainstGraphicsEnvironment accepts them or clamps them onto a screen. It then
 * listens to itself, so each later move, resize, show or hide writes back to the same keys.
 */
package com.brivorio.ui;

import com.brivorio.diag.Log;
import com.brivorio.i18n.Translator;

import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.net.URL;
import java.util.HashSet;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class KFrame extends JFrame implements ComponentListener, WindowListener {
	private String scopeName;

	/**
	 * Every scope name handed out so far, shared by all frames and touched only inside the
	 * synchronized uniqueScopeName.
	 */
	private static HashSet usedScopeNames = new HashSet();

	public KFrame(Class forClass, Rectangle rect) {
		this(forClass, null, rect);
	}

	public KFrame(Class forClass, String scopeExtension, Rectangle rect) {
		this(forClass, scopeExtension, rect, true);
	}

	/**
	 * With restoreVisibility false the frame stays hidden whatever is stored; with true it is
	 * shown unless the stored show flag is exactly "false".
	 */
	public KFrame(
		Class forClass,
		String scopeExtension,
		Rectangle rect,
		boolean restoreVisibility) {
		super();

		URL iconURL =
			KFrame.class.getResource(
				Translator.branding + "A_icon16.gif");
		if (iconURL != null) {
			Image iconImage = Toolkit.getDefaultToolkit().createImage(iconURL);
			// The icon is applied only if ImageLoadObserver reports its size within the 500 limit;
			// otherwise the frame keeps the default icon.
			if (ImageLoadObserver.waitForSize(iconImage, 500)) {
				setIconImage(iconImage);
			}
		}

		// Claimed before any property read, because every stored key starts with this name.
		scopeName = uniqueScopeName(forClass, scopeExtension);

		String diagName = "";
		if (Translator.getInstance().exists(forClass, "title")) {
			setTitle((diagName = Translator.get(forClass, "title")));
		} else if (Translator.branding == "") {
			setTitle("Kaon Interactive");
		}
		// prev is a copy, so a stored value that fails to parse, such as a non-numeric width,
		// jumps to the catch and leaves the caller's rect in use.
		try {
			Rectangle prev = new Rectangle(rect);
			prev.x =
				Integer
					.parseInt(
						PropertyStore.getProperty(
							scopeName + ".KFrame.x",
							Integer.toString(prev.x)));
			prev.y =
				Integer
					.parseInt(
						PropertyStore.getProperty(
							scopeName + ".KFrame.y",
							Integer.toString(prev.y)));
			prev.width =
				Integer
					.parseInt(
						PropertyStore.getProperty(
							scopeName + ".KFrame.width",
							Integer.toString(prev.width)));
			prev.height =
				Integer
					.parseInt(
						PropertyStore.getProperty(
							scopeName + ".KFrame.height",
							Integer.toString(prev.height)));
			// The check may shrink or shift prev in place, so the accepted bounds can differ from
			// the stored ones.
			if (checkWindowAgainstGraphicsEnvironment(prev)) {
				rect = prev;
			} else {
				Log.whisper(
					"Unable to put window "
						+ diagName
						+ " at previous location, because it would be off-screen");
			}
		} catch (Exception ex) {
			Log.whisper(ex);
		}

		resize(rect.width, rect.height);
		move(rect.x, rect.y);

		// From here on the handlers below persist every change under scopeName.
		addComponentListener(this);
		addWindowListener(this);
		setVisible(
			restoreVisibility
				&& !"false".equals(
					PropertyStore.getProperty(
						scopeName + ".KFrame.show",
						"true")));
	}

	/**
	 * Returns true when a configuration fully contains bounds. Otherwise, if one overlaps it,
	 * bounds is changed in place and true is returned: an oversized side becomes 90% of that
	 * screen's, then the rectangle is shifted inside. Example: screen 0,0,1920x1080 and bounds
	 * 1800,100,400x300; the width fits, but the right edge 2200 passes 1920, so x becomes 1520.
	 * With no overlap, bounds is untouched and the result is false.
	 */
	public static boolean checkWindowAgainstGraphicsEnvironment(Rectangle bounds) {
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice gs[] = ge.getScreenDevices();
		for (int j = 0; j < gs.length; j++) {
			GraphicsDevice gd = gs[j];
			GraphicsConfiguration gc[] = gd.getConfigurations();
			for (int i = 0; i < gc.length; i++) {
				Rectangle gcBounds = gc[i].getBounds();
				if (gcBounds.contains(bounds)) {
					return true;
				}
			}

			for (int i = 0; i < gc.length; i++) {
				Rectangle gcBounds = gc[i].getBounds();
				if (gcBounds.intersects(bounds)) {

					// Shrink to fit the screen, then shift inside its bounds

					if( bounds.width >= gcBounds.width ) {
						bounds.width = gcBounds.width * 90 / 100;
					}
					if( bounds.height >= gcBounds.height ) {
						bounds.height = gcBounds.height * 90 / 100;
					}
					
					if (bounds.x + bounds.width > gcBounds.x + gcBounds.width) {
						bounds.x = gcBounds.x + gcBounds.width - bounds.width;
					} else if (bounds.x < gcBounds.x) {
						bounds.x = gcBounds.x;
					}

					if (bounds.y + bounds.height > gcBounds.y + gcBounds.height) {
						bounds.y = gcBounds.y + gcBounds.height - bounds.height;
					} else if (bounds.y < gcBounds.y) {
						bounds.y = gcBounds.y;
					}
					return true;
				}
			}

		}
		return false;
	}

	/**
	 * When this frame is minimized or restored, the child follows, but only if it is visible at
	 * that moment.
	 */
	public void makeChildDialogish(KFrame child) {
		final KFrame theChild = child;
		this.addWindowListener(new WindowListener() {
			public void windowActivated(WindowEvent e) {
			}
			public void windowClosed(WindowEvent e) {
			}
			public void windowClosing(WindowEvent e) {
			}
			public void windowDeactivated(WindowEvent e) {
			}
			public void windowDeiconified(WindowEvent e) {
				if(theChild.isVisible()) {
					theChild.setState(Frame.NORMAL);
				}
			}
			public void windowIconified(WindowEvent e) {
				if(theChild.isVisible()) {
					theChild.setState(Frame.ICONIFIED);
				}
			}
			public void windowOpened(WindowEvent e) {
			}
		});
		
	}

	/**
	 * Each handler writes the current state at once, so the stored values are always the frame's
	 * latest ones.
	 */
	public void componentHidden(ComponentEvent evt) {
		PropertyStore.setProperty(scopeName + ".KFrame.show", "false");
	}
	public void componentShown(ComponentEvent evt) {
		PropertyStore.setProperty(scopeName + ".KFrame.show", "true");
	}
	public void componentMoved(ComponentEvent evt) {
		PropertyStore.setProperty(scopeName + ".KFrame.x", getX());
		PropertyStore.setProperty(scopeName + ".KFrame.y", getY());
	}
	public void componentResized(ComponentEvent evt) {
		PropertyStore.setProperty(scopeName + ".KFrame.width", getWidth());
		PropertyStore.setProperty(scopeName + ".KFrame.height", getHeight());

	}
	public void windowActivated(WindowEvent e) {
		// JOptionPane dialogs opened without a parent then attach to the most recently activated
		// frame.
		JOptionPane.setRootFrame(this);
	}
	public void windowClosed(WindowEvent e) {
	}
	public void windowClosing(WindowEvent e) {
	}

	public void windowDeactivated(WindowEvent e) {
	}

	public void windowDeiconified(WindowEvent e) {
	}

	public void windowIconified(WindowEvent e) {
	}

	public void windowOpened(WindowEvent e) {
	}

	/**
	 * setVisible alone would leave a minimized frame minimized; setState restores it.
	 */
	public void makeVisible() {
		setVisible(true);
		toFront();
		setState(JFrame.NORMAL);
	}

	/**
	 * Frames sharing a class and extension get a counted suffix, e.g. com.brivorio.ui.LogViewer, then
	 * com.brivorio.ui.LogViewer1, so their saved bounds stay separate. Names are never released. It is
	 * synchronized because the set is shared.
	 */
	private synchronized static String uniqueScopeName(
		Class forClass,
		String ext) {
		String cname = forClass.getName();
		if (ext != null) {
			cname += "." + ext;
		}
		String testName = cname;
		int count = 0;
		// The suffix starts at 1, so a third frame with the same scope gets suffix 2.
		while (usedScopeNames.contains(testName)) {
			++count;
			testName = cname + count;
		}
		usedScopeNames.add(testName);
		return testName;
	}

}
