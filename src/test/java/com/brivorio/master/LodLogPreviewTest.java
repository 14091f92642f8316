package com.brivorio.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brivorio.diag.Log;
import com.brivorio.i18n.Translator;
import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.MeshModel;
import com.brivorio.master.model.ObjectModel;
import com.brivorio.master.runtime.ObjectRuntime;
import com.brivorio.ui.LogViewer;
import com.brivorio.ui.PropertyStore;
import com.brivorio.ui.lightweight.KLwButton;
import com.brivorio.ui.lightweight.KLwFrame;
import com.brivorio.ui.lightweight.KLwOptionPane;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zaval.lw.LayoutContainer;
import org.zaval.lw.LwCheckbox;
import org.zaval.lw.LwComponent;
import org.zaval.lw.LwContainer;
import org.zaval.lw.LwFocusManager;
import org.zaval.lw.LwLabel;
import org.zaval.lw.LwTextField;
import org.zaval.lw.LwToolkit;
import org.zaval.lw.tree.LwTree;

/**
 * The editor started as the README starts it (with -console, on a project folder; Cancel at the
 * licence prompt starts the trial) on the door of model/door.xml beside a floor of 8 by 8 squares
 * holding a tile of 4 by 4: LOD generation from the popup of the objects tree, the log window and
 * the preview window (needs a display, e.g. xvfb-run).
 */
public class LodLogPreviewTest {

  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  private static MainFrame frame;

  @BeforeClass
  public static void startTheEditorOnTheProject() throws Exception {
    ByteArrayOutputStream door = new ByteArrayOutputStream();
    InputStream in = LodLogPreviewTest.class.getResourceAsStream("/model/door.xml");
    for (int b; (b = in.read()) >= 0;) door.write(b);
    String xml = door.toString("UTF-8");
    int at = xml.indexOf("<object id=\"door\"");
    File project = new File(tmp.newFolder("floor"), "master.xml");
    FileOutputStream out = new FileOutputStream(project);
    out.write((xml.substring(0, at) + grid("floor", 8, grid("tile", 4, "")) + xml.substring(at)).getBytes("UTF-8"));
    out.close();

    ProjectController.getInstance().closeProject();
    startTheEditor(new String[] { "-console", project.getPath() });
    frame = MainFrame.getInstance();
    for (int i = 0; i < 100 && (project() == null || project().getObjects().getObject("floor") == null); i++) {
      Thread.sleep(100);
    }
    assertNotNull(project().getObjects().getObject("floor"));
    idle();
  }

  /**
   * Starts the editor as the README does, with the arguments given and nothing on standard input;
   * Cancel at the licence prompt starts the trial.
   */
  static void startTheEditor(String[] args) throws Exception {
    new Thread() {
      public void run() {
        try {
          click(dialogButton("OptionPane.cancelButtonText"));
        } catch (Exception e) {
        }
      }
    }.start();
    InputStream console = System.in;
    String properties = PropertyStore.propfile;
    System.setIn(new ByteArrayInputStream(new byte[0]));
    try {
      MasterEditor.main(args);
    } finally {
      System.setIn(console);
      PropertyStore.propfile = properties;
    }
  }

  @AfterClass
  public static void closeTheProject() {
    ProjectController.getInstance().closeProject();
  }

  /** An object of n by n squares of two triangles over y = 0, holding the objects given. */
  private static String grid(String id, int n, String inside) {
    StringBuffer s = new StringBuffer("<object id=\"" + id + "\" desc=\"" + id + "\"><mesh><verts>");
    for (int i = 0; i <= n; i++) {
      for (int j = 0; j <= n; j++) {
        s.append("<v x=\"" + (float) i / n + "\" y=\"0\" z=\"" + (float) j / n + "\"/>");
      }
    }
    s.append("</verts><faces stride=\"4\"><group material=\"paint\" count=\"" + 2 * n * n + "\" s=\"1\"/>");
    for (int a = 0; a < n * (n + 1); a++) {
      if (a % (n + 1) < n) {
        s.append("<f v1=\"" + a + "\" v2=\"" + (a + 1) + "\" v3=\"" + (a + n + 1) + "\" s=\"1\"/>");
        s.append("<f v1=\"" + (a + 1) + "\" v2=\"" + (a + n + 2) + "\" v3=\"" + (a + n + 1) + "\" s=\"1\"/>");
      }
    }
    return s + "</faces></mesh>" + inside + "</object>";
  }

  private static MasterModel project() {
    return ProjectController.getInstance().getProject();
  }

  private static void idle() throws Exception {
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
      }
    });
  }

  /** The components of the type under c, depth first, in AWT containers and lightweight ones. */
  static Vector all(Object c, Class type) {
    Vector found = new Vector();
    if (type.isInstance(c)) {
      found.addElement(c);
    }
    if (c instanceof LayoutContainer) {
      for (int i = 0; i < ((LayoutContainer) c).count(); i++) {
        found.addAll(all(((LayoutContainer) c).get(i), type));
      }
    } else if (c instanceof Container) {
      Component[] children = ((Container) c).getComponents();
      for (int i = 0; i < children.length; i++) {
        found.addAll(all(children[i], type));
      }
    }
    return found;
  }

  /** A showing window of the type holding a component of the other type. */
  private static Window window(Class type, Class holding) throws Exception {
    for (int i = 0; i < 100; i++) {
      Window[] windows = Window.getWindows();
      for (int j = 0; j < windows.length; j++) {
        Object root = windows[j] instanceof KLwFrame ? ((KLwFrame) windows[j]).getRoot() : windows[j];
        if (type.isInstance(windows[j]) && windows[j].isShowing() && all(root, holding).size() > 0) {
          return windows[j];
        }
      }
      Thread.sleep(100);
    }
    fail("no " + type.getName());
    return null;
  }

  /** The button of a showing dialog whose text is the look and feel's text of the key. */
  private static AbstractButton dialogButton(String key) throws Exception {
    for (int i = 0; i < 100; i++) {
      Window[] windows = Window.getWindows();
      for (int j = 0; j < windows.length; j++) {
        Vector buttons = windows[j] instanceof JDialog && windows[j].isShowing() ? all(windows[j], AbstractButton.class) : new Vector();
        for (int k = 0; k < buttons.size(); k++) {
          if (((AbstractButton) buttons.get(k)).getText().equals(UIManager.getString(key))) {
            return (AbstractButton) buttons.get(k);
          }
        }
      }
      Thread.sleep(100);
    }
    fail("no dialog button " + key);
    return null;
  }

  /** A click on a Swing button, on the event thread; it returns once the click is queued. */
  private static void click(final AbstractButton b) {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        b.doClick();
      }
    });
  }

  /** Chooses the item of the main window's menus, as a click does. */
  private static void menu(String command) throws Exception {
    JMenuBar bar = frame.getJMenuBar();
    for (int i = 0; i < bar.getMenuCount(); i++) {
      JMenu m = bar.getMenu(i);
      for (int j = 0; j < m.getItemCount(); j++) {
        JMenuItem item = m.getItem(j);
        if (item != null && command.equals(item.getActionCommand())) {
          click(item);
          idle();
          return;
        }
      }
    }
    fail("no menu item " + command);
  }

  /** A press and release of the mouse button at (x, y) of a lightweight component. */
  private static void click(LwComponent c, int x, int y, final int button) throws Exception {
    final Component host = (Component) LwToolkit.getDesktop(c);
    final Point p = LwToolkit.getRelLocation(x, y, c, LwToolkit.getDesktop(c));
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        int mask = button == MouseEvent.BUTTON1 ? InputEvent.BUTTON1_DOWN_MASK : InputEvent.BUTTON3_DOWN_MASK;
        host.dispatchEvent(new MouseEvent(host, MouseEvent.MOUSE_PRESSED, 0, mask, p.x, p.y, 1, button != MouseEvent.BUTTON1, button));
        host.dispatchEvent(new MouseEvent(host, MouseEvent.MOUSE_RELEASED, 0, mask, p.x, p.y, 1, false, button));
      }
    });
  }

  private static void click(LwComponent c) throws Exception {
    click(c, 4, 4, MouseEvent.BUTTON1);
  }

  private static String label(Object button) {
    return ((LwLabel) ((LwContainer) button).get(0)).getText();
  }

  /**
   * generateLOD from the popup of the floor in the objects tree, its dialog set to factor 1 (only
   * collapses that change no surface), crease 30, cylinders on and the children off: the floor
   * gets its LOD, a reduced mesh shown before its own, the tile under it none; undo takes it back.
   */
  @Test
  public void generateLodFromTheTreePopupGivesTheObjectItsLodAndUndoTakesItBack() throws Exception {
    LwTree tree = (LwTree) all(frame.objectsView, LwTree.class).firstElement();
    // rows: the project, floor, tile, door
    int row = tree.getPreferredSize().height / 4;
    click(tree, 40, row + row / 2, MouseEvent.BUTTON3);
    // the popup ends with generateLOD and exportVRML
    Robot robot = new Robot();
    robot.delay(500);
    int[] keys = { KeyEvent.VK_UP, KeyEvent.VK_UP, KeyEvent.VK_ENTER };
    for (int i = 0; i < keys.length; i++) {
      robot.keyPress(keys[i]);
      robot.keyRelease(keys[i]);
      robot.delay(200);
    }
    LwComponent pane = null;
    for (int i = 0; i < 100 && !(pane instanceof KLwOptionPane); i++) {
      Thread.sleep(100);
      idle();
      for (pane = LwFocusManager.manager.getFocusOwner(); pane != null && !(pane instanceof KLwOptionPane);) {
        pane = pane.getLwParent();
      }
    }
    assertNotNull("the dialog of generateLOD", pane);
    Vector fields = all(pane, LwTextField.class), boxes = all(pane, LwCheckbox.class), buttons = all(pane, KLwButton.class);
    ((LwTextField) fields.get(0)).setText("1");
    ((LwTextField) fields.get(1)).setText("30");
    click((LwComponent) boxes.get(0));
    click((LwComponent) boxes.get(1));
    assertTrue(((LwCheckbox) boxes.get(0)).getState());
    assertFalse(((LwCheckbox) boxes.get(1)).getState());
    for (int i = 0; i < buttons.size(); i++) {
      if (label(buttons.get(i)).equals(KLwOptionPane.OK_OPTION)) {
        click((LwComponent) buttons.get(i));
      }
    }

    ObjectModel floor = project().getObjects().getObject("floor");
    Vector levels = floor.getLOD().getMesh();
    assertEquals(2, levels.size());
    MeshModel reduced = (MeshModel) levels.firstElement();
    assertTrue(reduced.isAutoReduced());
    assertEquals(128, ((MeshModel) levels.lastElement()).getPolyCount());
    assertTrue(reduced.getPolyCount() + " faces", reduced.getPolyCount() < 128);
    assertSame(reduced, floor.getCurrentMesh());
    assertNull(project().getObjects().getObject("tile").getLOD());

    menu("undo");
    floor = project().getObjects().getObject("floor");
    assertNull(floor.getLOD());
    assertEquals(128, floor.getCurrentMesh().getPolyCount());
  }

  /**
   * Window › log over the log the editor keeps when started without -console: the records from
   * the level chosen up, the warnings in red; viewDetail shows the log's file.
   */
  @Test
  public void logWindowShowsTheRecordsFromTheLevelChosen() throws Exception {
    // The log of the -console start is put back afterwards for the tests that follow.
    Field instance = Log.class.getDeclaredField("instance");
    instance.setAccessible(true);
    Object consoleLog = instance.get(null);
    PrintStream out = System.out, err = System.err;
    File file = new File(Log.getNewInstance().getFilePath());
    try {
      Log.whisper("Floor laid");
      Log.say(LodLogPreviewTest.class, "doorStuck");
      menu("log");
      LogViewer viewer = (LogViewer) window(LogViewer.class, JRadioButton.class);
      Vector levels = all(viewer, JRadioButton.class);
      click((AbstractButton) levels.get(1));
      JLabel whisper = record(viewer, "Floor laid", true);
      assertEquals(Translator.get(Log.Message.class, "header1") + "Floor laid", whisper.getText());
      assertEquals(Color.black, whisper.getForeground());
      String stuck = Translator.get(LodLogPreviewTest.class, "doorStuck");
      assertEquals(Translator.get(Log.Message.class, "header2") + stuck, record(viewer, stuck, true).getText());
      assertEquals(Color.red, record(viewer, stuck, true).getForeground());

      click((AbstractButton) levels.get(2));
      assertNull(record(viewer, "Floor laid", false));
      assertNotNull(record(viewer, stuck, true));

      Vector buttons = all(viewer, JButton.class);
      for (int i = 0; i < buttons.size(); i++) {
        if (Translator.get(LogViewer.class, "viewDetail").equals(((JButton) buttons.get(i)).getText())) {
          click((JButton) buttons.get(i));
        }
      }
      JDialog detail = (JDialog) window(JDialog.class, JTextArea.class);
      assertTrue(((JTextArea) all(detail, JTextArea.class).get(0)).getText().indexOf("Floor laid") >= 0);
      click(dialogButton("OptionPane.okButtonText"));
      viewer.setVisible(false);
    } finally {
      instance.set(null, consoleLog);
      System.setOut(out);
      System.setErr(err);
      file.delete();
      file.getParentFile().delete();
    }
  }

  /** The label of the log window ending in the text, once it shows (or no longer shows) it. */
  private static JLabel record(LogViewer viewer, String text, boolean shown) throws Exception {
    for (int i = 0; i < 50; i++) {
      Vector labels = all(viewer, JLabel.class);
      JLabel found = null;
      for (int j = 0; j < labels.size(); j++) {
        if (((JLabel) labels.get(j)).getText().endsWith(text)) found = (JLabel) labels.get(j);
      }
      if ((found != null) == shown) return found;
      Thread.sleep(100);
      idle();
    }
    return null;
  }

  /**
   * Window › preview: a button for each script; a click on "Open the door" plays it in the 3D
   * view's scene, the door moving from its closed place to its open one, and the window is
   * enabled again once it has played.
   */
  @Test
  public void previewWindowPlaysTheScriptOfTheButtonClicked() throws Exception {
    ObjectRuntime door = project().getObjects().getRuntime("door");
    assertEquals(0f, door.posX, 0f);
    menu("preview");
    KLwFrame preview = (KLwFrame) window(KLwFrame.class, PreviewView.ScriptButton.class);
    Vector buttons = all(preview.getRoot(), PreviewView.ScriptButton.class);
    assertEquals(3, buttons.size());
    assertEquals("Open the door", label(buttons.get(1)));
    click((LwComponent) buttons.get(1));
    for (int i = 0; i < 200 && !(Math.abs(door.posX - 2) < 1e-4 && preview.isEnabled()); i++) {
      Thread.sleep(100);
      idle();
    }
    assertEquals(2f, door.posX, 1e-4f);
    assertEquals(-1f, door.posZ, 1e-4f);
    assertTrue(preview.isEnabled());
    preview.setVisible(false);
  }
}
