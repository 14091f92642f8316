package com.brivorio.master.meson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivorio.diag.Log;
import com.brivorio.master.CaptureListener;
import com.brivorio.master.SelectionPickListener;
import com.brivorio.master.SequenceEditListener;
import com.brivorio.master.model.MasterDataSource;
import com.brivorio.master.model.MasterModel;
import com.brivorio.meson.Blackboard;
import com.brivorio.meson.raster.MesonRaster;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Scanner;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ui.txt, the editor's 3D view, as RendererView runs it through MesonAdapter: the cube of
 * editor/cube drawn in the scene, and a click on it picked and handed to the editor.
 */
public class UiScriptTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /** The log writes to standard error, as the editor's with -console, not to files in logs/ */
  @BeforeClass
  public static void dumbLog() {
    Log.getDumbInstance();
  }

  /** Frames as the applet runs them, on a display of 200 x 150 */
  static void frames(Blackboard bb, int n) throws InterruptedException {
    for (int i = 0; i < n; i++) {
      bb.setGlobals(new Object[] { "Display.Primary.width", new Double(200), "Display.Primary.height", new Double(150) });
      bb.applyQueuedAssignments();
      bb.runTriggers();
      bb.invoke("Display.Primary.paint", "");
      Thread.sleep(20);
    }
  }

  @Test
  public void openedProjectIsDrawnAndAClickOnItSelectsIt() throws Exception {
    MesonAdapter adapter = new MesonAdapter("UiScriptTest");
    Blackboard bb = Blackboard.getInstance("UiScriptTest");
    final Vector picked = new Vector();
    adapter.addSelectionListener(new SelectionPickListener() {
      public void selectionPickChanged(Vector ids) {
        picked.addElement(ids.clone());
      }
    });
    adapter.load("masterEditorSetup(^print=false;^resolution=-1)");
    MasterModel cube = MasterModel.openFromStream(new MasterDataSource(),
        getClass().getResourceAsStream("/editor/cube/master.xml"), "master.xml");
    cube.getScripts().setCurrentToInit();
    adapter.setMasterModel(cube);
    frames(bb, 5);

    // The orange cube (ff8800, lit) fills the middle of the scene; the corners stay empty.
    int[] px = ((MesonRaster) bb.getGlobal("Scene.3d.javaRaster", MesonRaster.class)).getPixels();
    int middle = px[75 * 200 + 100];
    assertTrue(Integer.toHexString(middle), (middle >>> 24) == 0xff && ((middle >> 16) & 0xff) > 2 * (middle & 0xff));
    assertEquals(0, px[0]);

    // A press and release without moving is a click: the object under it is selected.
    bb.setGlobals(new Object[] { "Display.Primary.mouseX", new Double(100), "Display.Primary.mouseY", new Double(75), "Display.Primary.press", "true" });
    frames(bb, 1);
    bb.setGlobal("Display.Primary.press", "false");
    frames(bb, 1);
    assertEquals(1, picked.size());
    assertEquals("cube", ((Vector) picked.firstElement()).firstElement());
  }

  /** In key mode the key button over the scene captures a key, as the scripts window's keyCamera. */
  @Test
  public void keyButtonCapturesInKeyMode() throws Exception {
    MesonAdapter adapter = new MesonAdapter("UiScriptKey");
    Blackboard bb = Blackboard.getInstance("UiScriptKey");
    final Vector captures = new Vector();
    adapter.addCaptureListener(new CaptureListener() {
      public void doCapture() {
        captures.addElement("key");
      }
    });
    adapter.addSequenceEditListener(new SequenceEditListener() {
      public void sequenceEdited(String seqID, boolean noAutoKeyOverride) {
      }
      public boolean isKeyModeActive() {
        return true;
      }
      public boolean isAutoKey() {
        return false;
      }
    });
    adapter.load("masterEditorSetup(^print=false;^resolution=-1)");
    frames(bb, 2);

    // The key button sits at the top right of the 200 x 150 view.
    bb.setGlobals(new Object[] { "Display.Primary.mouseX", new Double(170), "Display.Primary.mouseY", new Double(35), "Display.Primary.press", "true" });
    frames(bb, 1);
    bb.setGlobal("Display.Primary.press", "false");
    frames(bb, 1);
    assertEquals(1, captures.size());
  }

  /**
   * A project without views and scripts, opened as MergeProjectTask opens it: the 3D view gets the
   * project first, then the init script (and its view) is generated and made current, before the
   * scene has loaded the runtime and listens to it. The scene loads with no view from the runtime
   * and keeps the 3D view's own start: the cube is drawn.
   */
  @Test
  public void projectWithoutViewsIsDrawn() throws Exception {
    MesonAdapter adapter = new MesonAdapter("UiScriptNoViews");
    Blackboard bb = Blackboard.getInstance("UiScriptNoViews");
    adapter.load("masterEditorSetup(^print=false;^resolution=-1)");
    String xml = new Scanner(getClass().getResourceAsStream("/editor/cube/master.xml"), "UTF-8").useDelimiter("\\A").next();
    MasterModel cube = MasterModel.openFromStream(new MasterDataSource(),
        new ByteArrayInputStream(xml.replaceAll("(?s)<views.*</scripts>", "").getBytes("UTF-8")), "master.xml");
    assertEquals(0, cube.getViews().getView().size());
    adapter.setMasterModel(cube);
    cube.getScripts().setCurrentToInit();
    frames(bb, 5);

    int[] px = ((MesonRaster) bb.getGlobal("Scene.3d.javaRaster", MesonRaster.class)).getPixels();
    int middle = px[75 * 200 + 100];
    assertTrue(Integer.toHexString(middle), (middle >>> 24) == 0xff && ((middle >> 16) & 0xff) > 2 * (middle & 0xff));
  }

  /**
   * The view goes back to its init checkpoint while no project is open (RendererView.makeVisible);
   * data streams opened afterwards, as the compression preview's, still load.
   */
  @Test
  public void dataLoadsAfterTheViewIsRestoredToItsInit() throws Exception {
    MesonAdapter adapter = new MesonAdapter("UiScriptRestore");
    Blackboard bb = Blackboard.getInstance("UiScriptRestore");
    adapter.checkpointInit();
    adapter.restoreInit();

    ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder.getRoot(), "notes.zip")));
    zip.putNextEntry(new ZipEntry("note.bin"));
    zip.write(new byte[] { 1, 2, 3 });
    zip.close();
    bb.setGlobal("Meson.documentBase", folder.getRoot().toURI().toURL().toString());
    bb.setGlobal("Data.Notes.url", "notes.zip");
    for (int i = 0; i < 100 && bb.getGlobal("Data.Notes.state", String.class) != "_CLOSED"; i++) {
      Thread.sleep(50);
    }
    assertEquals("_CLOSED", bb.getGlobal("Data.Notes.state", String.class));
  }
}
