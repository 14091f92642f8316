/*
 * Starts the editor. It reads the console flag and an optional file path from the arguments and
 * picks the log mode. A Java runtime whose version starts with 1.0 to 1.3 gets a notice window and
 * nothing more. Otherwise it configures Swing and shows the splash, whose status sets the two
 * licence flags, then builds the main frame. In console mode it finally feeds each standard-input
 * line to the primary blackboard until end of input.
 */
package com.brivorio.master;

import com.brivorio.diag.Log;
import com.brivorio.i18n.Translator;
import com.brivorio.meson.Blackboard;
import com.brivorio.ui.LicenseManager;
import com.brivorio.ui.MesonSplash;
import com.brivorio.ui.PropertyStore;

import java.awt.Event;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Date;
import java.util.Locale;

import javax.swing.JPopupMenu;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;

public class MasterEditor {
   
   /**
    * True when the splash status is zero or positive.
    */
   public static boolean isLicensed = false;
   
   /**
    * True only when the splash status is exactly zero.
    */
   public static boolean isEnterprise = false;

	/**
	 * Path given on the command line, or null. The constructor reads it, so main must set it
	 * before creating the editor.
	 */
	public static String dropFile = null;

	public MasterEditor() {
		MainFrame mainFrame = new MainFrame();
		
		mainFrame.makeVisible();

		// If we have been launched to edit some file, edit it.
		if(dropFile != null) {
			mainFrame.fileDropped(dropFile);
		}
	}

  /**
   * Appends the text, framed by newlines, to MasterEditor.lax in the working directory. Any
   * failure is silently ignored.
   */
  static void appendToLaxLog(String s) {
    try {
      PrintStream ps = new PrintStream(new FileOutputStream("MasterEditor.lax", true));
      ps.print("\n"+s+"\n");
      ps.close();
    }
    catch (Exception ignore) { }
  }

  public static void main(String[] args) {
  	if("strata" != null) {
  		PropertyStore.propfile = "strata.properties";
  	}
		// "-console" counts only as the first argument, and the file path then moves to the second
		// slot. For example, {"-console", "a.xml"} and {"a.xml"} both give dropFile "a.xml", but
		// only the first enables console input.
		boolean viaConsole = args.length > 0 && "-console".equals(args[0]);
		int dropFileIndex = viaConsole ? 1 : 0;
		
		if(args.length > dropFileIndex) {
			dropFile = args[dropFileIndex];
		}
		
		if (viaConsole || "Dumb".equals(PropertyStore.getProperty("com.brivorio.diag.LogImpl", ""))) {
			System.err.println("Passing system output through.");
			Log.getDumbInstance();
		}
		else {
			System.err.println("Capturing system output in a log file.");
			Log.getInstance();
		}


		String vers = System.getProperty("java.version");
		// The check matches on the version prefix. The early return leaves main without building
		// the editor, and closing the notice window ends the process.
		if (vers.startsWith("1.0") || vers.startsWith("1.1") || vers.startsWith("1.2") || vers.startsWith("1.3")) {
			Frame f = new Frame("Insufficient Java Version: " + vers) {
				public boolean handleEvent(Event e) {
					// Closing this window exits.
					if (e.id == Event.WINDOW_DESTROY) {
						System.exit(0);
					}
					return false;
				}
			};
			Panel p = new Panel();
			p.add(new Label("MasterEditor requires the Java 2 Platform, JDK 1.4 or higher"));
			p.add( new Label("If you are using Windows, download the full installer."));
			p.add(new Label("Otherwise, visit java.sun.com for an update for your platform."));
			f.add(p);
			f.resize(400, 150);
			f.move(100, 100);
			f.show();
			return;
		}

		Log.getInstance().setAppName("master");
    Log.whisper("Started at " + new Date());
    try {
    	// Uses the LAF property if set, otherwise the platform look and feel. Tooltips and popup
    	// menus are made heavyweight.
    	UIManager.setLookAndFeel(PropertyStore.getProperty("LAF", UIManager.getSystemLookAndFeelClassName()));
    	ToolTipManager.sharedInstance().setLightWeightPopupEnabled(false);
    	JPopupMenu.setDefaultLightWeightPopupEnabled(false);
    	// Under a Japanese default locale, the same cancel label is put into three UI keys.
    	if ( Locale.getDefault().getLanguage().equals("ja")) {
    		String ttl = "キャンセル";
    		UIManager.put("OptionPane.cancelButtonText", ttl);
    		UIManager.put("FileChooser.cancelButtonText", ttl);
    		UIManager.put("ColorChooser.cancelText", ttl);
    	}
    }
    catch (Exception e1) {
      e1.printStackTrace();
    }

		Translator.branding = "strata";
    int flavor = 0;
    if ("strata".equals("strata")) {
      LicenseManager.expiredURL = "http://www.vendor.example/rd/live3dexpired.html";
		  // 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms, which is above the int maximum of
		  // 2,147,483,647. The long suffix keeps the product from overflowing.
		  LicenseManager.trialDuration = 30 * 24 * 60 * 60 * 1000l; // 30 days
      flavor = 3;
    }
    int stat = MesonSplash.show("splash.txt", flavor);
    isLicensed = stat >= 0;
    isEnterprise = stat == 0;
		new MasterEditor();

		// If we're in console mode, read input from stdin and pass it on to the blackboard as commands.
		if(viaConsole) {
			try {
				System.out.println("======= CONSOLE INPUT ENABLED =======");
				BufferedReader in = new BufferedReader(new InputStreamReader(System.in), 256);
				String line = null;
				// readLine returns null at end of input, which ends the loop. Flushing after each
				// line makes any output from the command appear at once.
				while((line = in.readLine()) != null) {
					Blackboard.getInstance("Primary").loadParameter(line);
					System.out.flush();
				}
			}
			catch(IOException e) {
				e.printStackTrace();
				System.err.println("======= END OF CONSOLE INPUT =======");
			}	
		}

	}
}
