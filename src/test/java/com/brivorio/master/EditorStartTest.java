package com.brivorio.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivorio.ui.PropertyStore;

import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.prefs.Preferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The editor as the README starts it, in a folder without license.txt: it asks for a key,
 * Escape (Cancel) starts the trial, whose first day goes into the user preferences, and the main
 * window opens; no key is written.
 */
public class EditorStartTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void cancelAtTheLicencePromptStartsTheTrialAndOpensTheMainWindow() throws Exception {
    File dir = tmp.getRoot();
    Process editor = new ProcessBuilder(new String[] {
        System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
        "-cp", System.getProperty("java.class.path"), "com.brivorio.master.MasterEditor", "-console" })
        .directory(dir).redirectErrorStream(true).start();
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    final InputStream printed = editor.getInputStream();
    new Thread() {
      public void run() {
        try {
          for (int n; (n = printed.read()) != -1;) out.write(n);
        } catch (Exception closed) {
        }
      }
    }.start();
    try {
      Robot robot = new Robot();
      for (int i = 0; i < 60 && out.toString().indexOf("CONSOLE INPUT ENABLED") < 0; i++) {
        robot.keyPress(KeyEvent.VK_ESCAPE);
        robot.keyRelease(KeyEvent.VK_ESCAPE);
        Thread.sleep(1000);
      }
      assertTrue(out.toString(), out.toString().indexOf("CONSOLE INPUT ENABLED") >= 0);
      OutputStream console = editor.getOutputStream();
      console.write(("com.brivorio.master.MainFrame.getInstance()->isShowing() ? "
          + "java.io.File.new(\"shown.flag\")->createNewFile()\n").getBytes());
      console.flush();
      File shown = new File(dir, "shown.flag");
      for (int i = 0; i < 100 && !shown.exists(); i++) Thread.sleep(100);
      assertTrue(out.toString(), shown.exists());
      assertFalse(new File(dir, "license.txt").exists());
      assertTrue(Preferences.userRoot().nodeExists("1.4.1_3"));
    } finally {
      editor.destroy();
    }
  }

  /** Preferences in a folder that takes no lock file read as unset, as the editor's start asks them. */
  @Test
  public void preferencesWhereNoLockFileCanBeMadeReadAsUnset() {
    String properties = PropertyStore.propfile;
    PropertyStore.propfile = new File(tmp.getRoot(), "gone/strata.properties").getPath();
    PropertyStore.refresh();
    try {
      assertEquals("Dumb", PropertyStore.getProperty("com.brivorio.diag.LogImpl", "Dumb"));
    } finally {
      PropertyStore.propfile = properties;
      PropertyStore.refresh();
    }
  }

  /**
   * A preference saved while another editor holds the lock file leaves that lock; a lock left a
   * minute ago by an editor that ended is removed.
   */
  @Test
  public void savingAPreferenceLeavesTheLockOfAnotherEditor() throws Exception {
    String properties = PropertyStore.propfile;
    PropertyStore.propfile = new File(tmp.getRoot(), "strata.properties").getPath();
    PropertyStore.refresh();
    File lock = tmp.newFile("strata.properties.lock");
    try {
      PropertyStore.setProperty("MasterOpenDir", "held");
      assertTrue(lock.exists());
      lock.setLastModified(System.currentTimeMillis() - 60000);
      PropertyStore.setProperty("MasterOpenDir", "left");
      assertFalse(lock.exists());
    } finally {
      PropertyStore.propfile = properties;
      PropertyStore.refresh();
    }
  }
}
