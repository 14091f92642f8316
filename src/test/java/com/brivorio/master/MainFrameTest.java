/*
 * Drives the editor's singleton main window in-process. Each test opens a project through the open
 * task, fires menu commands by action command straight into MainFrame.actionPerformed, then checks
 * ProjectController's project, an archive read back from disk, or the Swing and lightweight
 * widgets. The frame and the controller are shared by all tests, so setup closes whatever project
 * the previous test left open. A default uncaught-exception handler stores anything thrown on
 * another thread, the event thread included, so tests can assert that nothing failed there.
 * Helpers flush the event queue after each open so queued merges and menu updates have run before
 * a test asserts.
 */
package com.brivorio.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.brivorio.diag.Log;
import com.brivorio.master.interact.Int3DPositionInteractor;
import com.brivorio.master.model.EllipticalHermiteLoftModel;
import com.brivorio.master.model.MasterDataSource;
import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.ObjectModel;
import com.brivorio.master.model.ScriptModel;
import com.brivorio.master.model.SequenceModel;
import com.brivorio.master.model.WaypointModel;
import com.brivorio.ui.lightweight.KLwObjectsView;
import com.brivorio.ui.lightweight.MultiStateButton;
import com.brivorio.ui.progress.ProgressBroadcaster;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zaval.data.Item;
import org.zaval.lw.LwLabel;
import org.zaval.lw.LwStButton;
import org.zaval.lw.LwTextRender;
import org.zaval.lw.event.LwMouseEvent;
import org.zaval.lw.tree.LwTree;

/**
 * MainFrame's commands on the cube project (editor/cube) reaching ProjectController: open, save,
 * undo, run on the main window of the editor started with the trial, as its menus run them
 * (needs a display, e.g. xvfb-run).
 */
public class MainFrameTest {

  /**
   * A fresh folder for each test: open writes cube.xmm into its root, the U3D export writes
   * cube.pdf next to it, and save as writes copy.xmm and other/ there.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * The editor's one main window, reused by every test rather than created per test.
   */
  private MainFrame frame;
  /**
   * JUnit makes a new instance for each test, so this starts null; it stays null unless some
   * thread dies with an uncaught throwable during the test.
   */
  private Throwable onEventThread;

  @Before
  public void frameWithoutWindow() throws Exception {
    Log.getDumbInstance();
    // The editor's commands run behind its licence check, as its start leaves them.
    if (!MasterEditor.isLicensed) {
      LodLogPreviewTest.startTheEditor(new String[] { "-console" });
    }
    frame = MainFrame.getInstance();
    // Closing the project first means each test starts with nothing open, whatever the previous
    // test left behind.
    ProjectController.getInstance().closeProject();
    // Clears the flag that the DWF test leaves set, so it cannot carry into a later open.
    MainFrame.setConvertedFromDwf(frame, false);
    Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
      public void uncaughtException(Thread t, Throwable e) {
        onEventThread = e;
      }
    });
  }

  @After
  public void noHandler() {
    // Removes the handler so a later test class does not report into this instance's field.
    Thread.setDefaultUncaughtExceptionHandler(null);
  }

  static String cube() {
    // The \A delimiter matches only at the start of input, so next() returns the whole file as one
    // string; a missing resource gives a null stream and Scanner throws.
    return new Scanner(MainFrameTest.class.getResourceAsStream("/editor/cube/master.xml"), "UTF-8").useDelimiter("\\A").next();
  }

  /** Opens the cube as a .xmm archive through the open task, as File › Open runs it. */
  private MasterModel open() throws Exception {
    return open(cube());
  }

  private MasterModel open(String xml) throws Exception {
    // newFile fails if the file already exists, so this helper can run only once per test.
    File xmm = tmp.newFile("cube.xmm");
    ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(xmm));
    zip.putNextEntry(new ZipEntry("master.xml"));
    zip.write(xml.getBytes("UTF-8"));
    zip.close();
    return openFile(xmm.getPath());
  }

  private MasterModel openFile(String path) throws Exception {
    // Runs the task synchronously on the test thread, with the path as its only argument and a
    // progress broadcaster that nothing listens to.
    new MainFrame.OpenMasterFileTask(frame).run(new ProgressBroadcaster(), new Object[] { path });
    // the merge, then the menus' update it queues
    for (int i = 0; i < 2; i++) {
      // An empty body still blocks until every event queued before it has run.
      SwingUtilities.invokeAndWait(new Runnable() {
        public void run() {
        }
      });
    }
    return ProjectController.getInstance().getProject();
  }

  /** The menu item with this action command, or null. */
  private AbstractButton item(String command) {
    // Looks only at the top-level items of each menu, not inside submenus, and returns the first
    // match.
    for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++) {
      JMenu menu = frame.getJMenuBar().getMenu(i);
      for (int j = 0; j < menu.getItemCount(); j++) {
        // getItem returns null for separators, so those entries are skipped.
        if (menu.getItem(j) != null && command.equals(menu.getItem(j).getActionCommand())) {
          return menu.getItem(j);
        }
      }
    }
    return null;
  }

  private void menu(String command) {
    // A command with no menu item is still sent; one that has an item must be enabled, as a user
    // could only pick it then.
    assertTrue(command, item(command) == null || item(command).isEnabled());
    // Dispatches on the test thread, bypassing the menu item itself.
    frame.actionPerformed(new ActionEvent(frame, ActionEvent.ACTION_PERFORMED, command));
  }

  /** Runs File › Save and reads the project back from its archive. */
  private MasterModel save(MasterModel project) throws Exception {
    menu("save");
    MasterDataSource ds = new MasterDataSource();
    // Reads the archive from disk into a new data source, so the check sees what was written, not
    // the in-memory model; it needs the project's file to be a ZIP.
    ds.putZIP(new FileInputStream(project.getFileName()));
    return MasterModel.openFromStream(ds, ds.getStream("master.xml"), project.getFileName());
  }

  @Test
  public void openedArchiveBecomesTheProjectAndAsksForThe3DView() throws Exception {
    MasterModel project = open();
    assertNotNull(project);
    assertTrue(project.getFileName().endsWith("cube.xmm"));
    assertNotNull(project.getObjects().getObject("cube"));
    // The merge ends by making the 3D view.
    assertNull(onEventThread);
  }

  /** A master.xml cut off mid-element and a .xmm that is not a ZIP, opened as a dropped file. */
  @Test
  public void aBrokenProjectIsShoutedWithItsFileAndTheOpenProjectStays() throws Exception {
    MasterModel project = open();
    File xml = new File(tmp.newFolder("cut"), "master.xml");
    File xmm = tmp.newFile("text.xmm");
    // Cut off inside an element, so parsing fails partway through.
    Files.write(xml.toPath(), "<master xmlns=\"http://brivorio.com/master/1.0/\"><objects><obj".getBytes());
    Files.write(xmm.toPath(), "not an archive".getBytes());
    File[] broken = { xml, xmm };
    for (int i = 0; i < broken.length; i++) {
      // Standard error is swapped to capture the editor's error message and restored in finally,
      // even if the open throws.
      PrintStream err = System.err;
      ByteArrayOutputStream log = new ByteArrayOutputStream();
      System.setErr(new PrintStream(log, true));
      try {
        // A path given as a deferred command is opened as a dropped file would be.
        frame.processDeferredCommand(broken[i].getPath());
        SwingUtilities.invokeAndWait(new Runnable() {
          public void run() {
          }
        });
      } finally {
        System.setErr(err);
      }
      // The message must name the failing path followed by ": ", so each of the two files is
      // reported by its own path.
      assertTrue(log.toString(), log.toString().indexOf("Open: The project could not be opened. " + broken[i].getPath() + ": ") >= 0);
      // The failed open must not replace the project: the same object is still current.
      assertSame(project, ProjectController.getInstance().getProject());
      assertNull(onEventThread);
    }
  }

  @Test
  public void saveWritesTheProjectBackToItsArchive() throws Exception {
    MasterModel project = open();
    // Changing the colour marks the project dirty; a successful save clears the flag.
    project.getObjects().setBackgroundColor("ff0000");
    MasterModel saved = save(project);
    assertTrue(!project.isDirty());
    assertEquals("ff0000", saved.getObjects().getBackgroundColor());
  }

  @Test
  public void deleteScriptTakesTheScriptChosenInTheScriptsWindowOutUndoably() throws Exception {
    MasterModel project = open();
    menu("insertScript");
    // insertScript appends its script, so the last element is the new one.
    String id = ((ScriptModel) project.getScripts().getScript().lastElement()).getID();
    menu("deleteScript");
    assertNull(ProjectController.getInstance().getProject().getScripts().getScript(id));
    // Undo restores the project state saved before deleteScript, so the script with that ID is
    // back.
    menu("undo");
    assertNotNull(ProjectController.getInstance().getProject().getScripts().getScript(id));
    assertNull(onEventThread);
  }

  /** Insert › Loft in a project with a material gives the loft that material and adds none. */
  @Test
  public void insertLoftUsesTheProjectsMaterial() throws Exception {
    MasterModel project = open();
    menu("insertLoft");
    ObjectModel loft = project.getObjects().getObject("loft_1");
    assertEquals("orange", ((EllipticalHermiteLoftModel) loft.getMesh()).getMaterial());
    // The cube already has exactly one material, orange; the loft reuses it, so the count stays at
    // one.
    assertEquals(1, project.getMaterials().getMaterial().size());
  }

  @Test
  public void undoAndRedoRestoreTheEditsState() throws Exception {
    open();
    // The snapshot is taken before the edit, which bypasses any menu: undo brings back "Cube" from
    // it and redo reapplies "Changed".
    ProjectController.getInstance().saveForUndo("insertNull");
    ProjectController.getInstance().getProject().getObjects().getObject("cube").setDesc("Changed");
    menu("undo");
    assertEquals("Cube", ProjectController.getInstance().getProject().getObjects().getObject("cube").getDesc());
    menu("redo");
    assertEquals("Changed", ProjectController.getInstance().getProject().getObjects().getObject("cube").getDesc());
  }

  /**
   * The sequence editor's position toggle shows; pressed, it puts the handle on the sequence's
   * object, and a drag of the handle is kept in the waypoint and saved.
   */
  @Test
  public void sequenceEditorsPositionHandleIsSeenAndMovesTheObject() throws Exception {
    // Adds a sequence moving the cube from x=0 at p=0 to x=2 at p=1, inserted just before the
    // views element.
    final MasterModel project = open(cube().replace("<views", "<sequences><sequence id=\"move\" desc=\"Move\" object=\"cube\">"
        + "<waypoint id=\"w0\" p=\"0\"><position x=\"0\" y=\"0\" z=\"0\"/></waypoint>"
        + "<waypoint id=\"w1\" p=\"1\"><position x=\"2\" y=\"0\" z=\"0\"/></waypoint></sequence></sequences><views"));
    // A one-element array carries the panel out of the anonymous runnable.
    final SequenceEditorPanel[] panel = new SequenceEditorPanel[1];
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        SequencesView.getInstance().edit(project.getSequences().getSequence("move"));
        panel[0] = SequencesView.getInstance().createSequenceEditDialog(project.getSequences().getSequence("move"));
      }
    });
    // The first MultiStateButton found in the panel is taken as the position toggle.
    MultiStateButton toggle = (MultiStateButton) LodLogPreviewTest.all(panel[0], MultiStateButton.class).firstElement();
    BufferedImage shown = new BufferedImage(26, 26, BufferedImage.TYPE_INT_ARGB);
    toggle.paint(shown.getGraphics());
    // A nonzero alpha at the centre of a 26 x 26 paint means the toggle drew something there.
    assertTrue((shown.getRGB(13, 13) >>> 24) != 0);

    toggle.mousePressed(new LwMouseEvent(toggle, LwMouseEvent.MOUSE_PRESSED, 13, 13, InputEvent.BUTTON1_MASK, 1));
    Int3DPositionInteractor handle = panel[0].translationInteractor;
    // Looking down +Z from 5 units in front, 500 pixels wide: 100 pixels is 1 unit along X.
    float[] camera = { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 1 }, pick = { 0, 0, 5 };
    assertTrue(handle.mousePressed("__INT3DPOSITION_X_OBJECT", 0, 0, pick, pick, camera, 500, 500));
    handle.mouseDragged(100, 0);
    handle.mouseReleased(100, 0);
    // A 100-pixel drag at 100 pixels per unit moves w0 from x=0 to x=1, and the saved project must
    // keep that value.
    SequenceModel saved = save(project).getSequences().getSequence("move");
    assertEquals(1, saved.getWaypoint("w0").getPosition().getX(), 1e-4);
  }

  /** The sequence editor's Move up puts the selected waypoint before the one above it, in the list and in the saved project. */
  @Test
  public void sequenceEditorsMoveUpPutsTheWaypointBeforeTheOneAbove() throws Exception {
    // Three waypoints at p 0, 0.5 and 1, labelled First, Second and Third.
    MasterModel project = open(cube().replace("<views", "<sequences><sequence id=\"move\" desc=\"Move\" object=\"cube\">"
        + "<waypoint id=\"w0\" p=\"0\" desc=\"First\"/><waypoint id=\"w1\" p=\"0.5\" desc=\"Second\"/>"
        + "<waypoint id=\"w2\" p=\"1\" desc=\"Third\"/></sequence></sequences><views"));
    SequenceEditorPanel panel = editMove(project);
    panel.waypointList.selectByIndex(1);
    click(panel.moveUpButton);
    // Labels read "desc at p". Moving Second up swaps the order and the p values: Second takes 0.0
    // and First takes 0.5, so the IDs change order while the p column stays in order.
    assertEquals("Second at 0.0", ((LwLabel) panel.waypointList.get(0)).getText());
    assertEquals("First at 0.5", ((LwLabel) panel.waypointList.get(1)).getText());
    SequenceModel saved = save(project).getSequences().getSequence("move");
    assertEquals("w1", ((WaypointModel) saved.getWaypoint().elementAt(0)).getID());
    assertEquals(0, saved.getWaypoint("w1").getP().floatValue(), 0);
  }

  /**
   * The sequence editor's Delete takes the chosen column out of each sub-sequence that has a
   * waypoint there, also when the first has none, and the list follows.
   */
  @Test
  public void sequenceEditorsDeleteTakesTheColumnOutOfEverySubSequence() throws Exception {
    // The list has one column per distinct p across the sequence and its sub-sequence: 0, 0.5 and
    // 1, so three. Column 1 (p=0.5) exists only in sub, so deleting it removes s1 and leaves two.
    MasterModel project = open(cube().replace("<views", "<sequences><sequence id=\"move\" desc=\"Move\" object=\"cube\">"
        + "<waypoint id=\"w0\" p=\"0\"/><waypoint id=\"w2\" p=\"1\"/><sequence id=\"sub\" desc=\"Sub\" object=\"cube\">"
        + "<waypoint id=\"s0\" p=\"0\"/><waypoint id=\"s1\" p=\"0.5\"/><waypoint id=\"s2\" p=\"1\"/></sequence></sequence></sequences><views"));
    SequenceEditorPanel panel = editMove(project);
    assertEquals(3, panel.waypointList.count());
    panel.waypointList.selectByIndex(1);
    click(panel.deleteWpButton);
    // getSubSequences(null) here returns the one nested sequence, "sub", as its last element.
    SequenceModel sub = (SequenceModel) project.getSequences().getSequence("move").getSubSequences(null).lastElement();
    assertNull(sub.getWaypoint("s1"));
    assertEquals(2, panel.waypointList.count());
  }

  /** The sequence editor of the project's sequence "move", made on the event thread. */
  private static SequenceEditorPanel editMove(final MasterModel project) throws Exception {
    final SequenceEditorPanel[] panel = new SequenceEditorPanel[1];
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        panel[0] = SequencesView.getInstance().createSequenceEditDialog(project.getSequences().getSequence("move"));
      }
    });
    return panel[0];
  }

  private static void click(LwStButton button) {
    // A press and then a release at the same point, as a mouse click would send them.
    button.mousePressed(new LwMouseEvent(button, LwMouseEvent.MOUSE_PRESSED, 8, 8, InputEvent.BUTTON1_MASK, 1));
    button.mouseReleased(new LwMouseEvent(button, LwMouseEvent.MOUSE_RELEASED, 8, 8, InputEvent.BUTTON1_MASK, 1));
  }

  /** View › lodOriginal shows an object's original mesh, lodAuto its reduced one; the radio items follow. */
  @Test
  public void lodItemsShowTheOriginalAndTheReducedMesh() throws Exception {
    // A one-triangle mesh from three vertices, used as the reduced level against the cube's
    // 12-triangle original.
    String reduced = "<mesh decimation=\"test;1;12;8%\"><verts><v x=\"-1\" y=\"-1\" z=\"-1\"/><v x=\"1\" y=\"-1\" z=\"-1\"/>"
        + "<v x=\"-1\" y=\"1\" z=\"-1\"/></verts><maps><m u=\"0\" v=\"0\"/></maps><faces stride=\"7\"><group material=\"orange\" count=\"1\" s=\"1\"/>"
        + "<f v1=\"0\" v2=\"1\" v3=\"2\" t1=\"0\" t2=\"0\" t3=\"0\" s=\"1\"/></faces></mesh>";
    // Wraps each mesh element in a lod element with the reduced mesh placed before it.
    MasterModel project = open(cube().replace("</mesh>", "</mesh></lod>").replace("<mesh>", "<lod>" + reduced + "<mesh>"));
    ObjectModel cube = project.getObjects().getObject("cube");
    menu("lodOriginal");
    // Applies the update the menu command queued right away, so the current mesh is switched
    // before it is checked.
    frame.processDeferredUpdate(null);
    assertEquals(12, cube.getCurrentMesh().getPolyCount());
    assertTrue(item("lodOriginal").isSelected());
    menu("lodAuto");
    frame.processDeferredUpdate(null);
    assertEquals(1, cube.getCurrentMesh().getPolyCount());
    assertTrue(item("lodAuto").isSelected());
  }

  /** File › importVRML of a file with a syntax error: the project that was open stays. */
  @Test
  public void aFailedVrmlImportLeavesTheProjectOpen() throws Exception {
    MasterModel project = open();
    final File wrl = tmp.newFile("broken.wrl");
    // "tall" where the cone's height expects a number makes the parse fail.
    Files.write(wrl.toPath(), "#VRML V2.0 utf8\nShape {\n  geometry Cone {\n    height tall\n  }\n}\n".getBytes());
    // The file chooser is answered with the file once it shows.
    final Timer answer = new Timer(100, null);
    answer.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        Window[] windows = Window.getWindows();
        for (int i = 0; i < windows.length; i++) {
          if (windows[i].isShowing() && windows[i] instanceof JDialog
              && ((JDialog) windows[i]).getContentPane().getComponent(0) instanceof JFileChooser) {
            JFileChooser chooser = (JFileChooser) ((JDialog) windows[i]).getContentPane().getComponent(0);
            chooser.setSelectedFile(wrl);
            chooser.approveSelection();
            answer.stop();
          }
        }
      }
    });
    answer.start();
    menu("importVRML");
    assertSame(project, ProjectController.getInstance().getProject());
  }

  /** File › exportU3D of the cube (background-color 336699): the PDF's 3D view shows that colour. */
  @Test
  public void u3dExportShowsTheProjectsBackgroundColour() throws Exception {
    open();
    menu("exportU3D");
    // The export writes cube.pdf next to the opened cube.xmm in the temp root.
    PDDocument pdf = Loader.loadPDF(new File(tmp.getRoot(), "cube.pdf"));
    // Follows the first annotation of page 0 to its 3DD stream, then the first view in its VA
    // array, then the C colour array of that view's BG dictionary.
    COSStream stream = (COSStream) pdf.getPage(0).getAnnotations().get(0).getCOSObject().getDictionaryObject(COSName.getPDFName("3DD"));
    COSDictionary view = (COSDictionary) ((COSArray) stream.getDictionaryObject(COSName.getPDFName("VA"))).getObject(0);
    COSArray color = (COSArray) ((COSDictionary) view.getDictionaryObject(COSName.getPDFName("BG"))).getDictionaryObject(COSName.C);
    // 0x33, 0x66 and 0x99 are 51, 102 and 153, so about 0.2, 0.4 and 0.6 as fractions of 255.
    float[] expected = { 0x33 / 255f, 0x66 / 255f, 0x99 / 255f };
    for (int i = 0; i < 3; i++) {
      assertEquals(expected[i], ((COSFloat) color.getObject(i)).floatValue(), 1e-4);
    }
    InputStream js = ((COSStream) stream.getDictionaryObject(COSName.getPDFName("OnInstantiate"))).createInputStream();
    String script = new Scanner(js, "UTF-8").useDelimiter("\\A").next();
    // String concatenation formats the floats as Java prints them, so the script must contain
    // exactly those digits.
    assertTrue(script, script.indexOf("scene.background.setColor(new Color(" + expected[0] + ", " + expected[1] + ", " + expected[2] + "))") >= 0);
    pdf.close();
  }

  /** Nothing sets the info window's text, so the window menu does not offer it. */
  @Test
  public void windowMenuOffersNoEmptyInfoWindow() {
    assertNull(item("info"));
  }

  /**
   * Save as of a folder project: a .xmm holds master.xml and the files the project uses, another
   * name.xml is the folder name holding master.xml, and the tree's root shows the new name.
   */
  @Test
  public void saveAsWritesTheProjectUnderItsNewName() throws Exception {
    File dir = tmp.newFolder("house");
    FileOutputStream out = new FileOutputStream(new File(dir, "master.xml"));
    // Gives the cube's ff8800 material an image, so wood.png becomes a file the project uses;
    // notes.txt is left unused.
    out.write(cube().replace("color=\"ff8800\"", "color=\"ff8800\" image=\"wood.png\"").getBytes("UTF-8"));
    out.close();
    ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "wood.png"));
    new FileOutputStream(new File(dir, "notes.txt")).close();
    MasterModel project = openFile(new File(dir, "master.xml").getPath());

    // saveProject reports success with true; a name ending in .xmm is written as an archive.
    assertTrue(frame.saveProject(new File(tmp.getRoot(), "copy.xmm").getPath()));
    HashSet names = new HashSet();
    for (Enumeration e = new ZipFile(new File(tmp.getRoot(), "copy.xmm")).entries(); e.hasMoreElements();) {
      names.add(e.nextElement().toString());
    }
    // Only master.xml and the referenced wood.png are packed; the unused notes.txt is left out, so
    // there are exactly two entries.
    assertEquals(2, names.size());
    assertTrue(names.contains("master.xml") && names.contains("wood.png"));

    // A name ending in .xml becomes a folder named after it holding master.xml.
    assertTrue(frame.saveProject(new File(tmp.getRoot(), "other.xml").getPath()));
    assertTrue(new File(tmp.getRoot(), "other/master.xml").isFile());
    KLwObjectsView objects = (KLwObjectsView) LodLogPreviewTest.all(frame.objectsView.getComponent(0), KLwObjectsView.class).firstElement();
    LwTree tree = (LwTree) LodLogPreviewTest.all(objects, LwTree.class).firstElement();
    // A press near the top-left of the tree selects its first row, which is the root.
    tree.mousePressed(new LwMouseEvent(tree, LwMouseEvent.MOUSE_PRESSED, 40, 2, InputEvent.BUTTON1_MASK, 1));
    Item root = tree.getSelectedItem();
    assertEquals("other", ((LwTextRender) objects.getView(tree, root)).getTextModel().getText());
  }

  /** File › importDWF through the converter's stand-in (stubs/bin, on the tests' PATH): opened auto-scaled. */
  @Test
  public void dwfDrawingIsConvertedAndOpenedAutoScaled() throws Exception {
    // An empty plan.dwf is passed as a deferred command; the converter found on PATH writes the
    // plan-MASTER.XML project that is then opened.
    frame.processDeferredCommand(tmp.newFile("plan.dwf").getPath());
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
      }
    });
    MasterModel project = ProjectController.getInstance().getProject();
    assertTrue(project.getFileName().endsWith("plan-MASTER.XML"));
    // The box holds the minimum x, y, z and then the maximum, so indices 3 and 0 give the width
    // along X, scaled to 1000.
    float[] box = project.getSceneRuntimeUnupdated().getCurrentMinMax();
    assertEquals(1000, box[3] - box[0], 0.1);
  }
}
