package com.brivorio.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.brivorio.diag.Log;
import com.brivorio.master.model.MasterDataSource;
import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.ScriptModel;
import com.brivorio.ui.progress.ProgressBroadcaster;

import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * MainFrame's commands on the cube project (editor/cube) reaching ProjectController: open, save,
 * undo, run on the main window as its menus run them (needs a display, e.g. xvfb-run).
 */
public class MainFrameTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private MainFrame frame;
  private Throwable onEventThread;

  @Before
  public void frameWithoutWindow() throws Exception {
    Log.getDumbInstance();
    frame = MainFrame.getInstance() != null ? MainFrame.getInstance() : new MainFrame();
    ProjectController.getInstance().closeProject();
    Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
      public void uncaughtException(Thread t, Throwable e) {
        onEventThread = e;
      }
    });
  }

  @After
  public void noHandler() {
    Thread.setDefaultUncaughtExceptionHandler(null);
  }

  /** Opens the cube as a .xmm archive through the open task, as File › Open runs it. */
  private MasterModel open() throws Exception {
    File xmm = tmp.newFile("cube.xmm");
    ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(xmm));
    zip.putNextEntry(new ZipEntry("master.xml"));
    InputStream in = getClass().getResourceAsStream("/editor/cube/master.xml");
    for (int b; (b = in.read()) >= 0;) {
      zip.write(b);
    }
    zip.close();
    new MainFrame$104(frame).run(new ProgressBroadcaster(), new Object[] { xmm.getPath() });
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
      }
    });
    return ProjectController.getInstance().getProject();
  }

  private void menu(String command) {
    frame.actionPerformed(new ActionEvent(frame, ActionEvent.ACTION_PERFORMED, command));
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
    Files.write(xml.toPath(), "<master xmlns=\"http://brivorio.com/master/1.0/\"><objects><obj".getBytes());
    Files.write(xmm.toPath(), "not an archive".getBytes());
    File[] broken = { xml, xmm };
    for (int i = 0; i < broken.length; i++) {
      PrintStream err = System.err;
      ByteArrayOutputStream log = new ByteArrayOutputStream();
      System.setErr(new PrintStream(log, true));
      try {
        frame.processDeferredCommand(broken[i].getPath());
        SwingUtilities.invokeAndWait(new Runnable() {
          public void run() {
          }
        });
      } finally {
        System.setErr(err);
      }
      assertTrue(log.toString(), log.toString().indexOf("Open: The project could not be opened. " + broken[i].getPath() + ": ") >= 0);
      assertSame(project, ProjectController.getInstance().getProject());
      assertNull(onEventThread);
    }
  }

  @Test
  public void saveWritesTheProjectBackToItsArchive() throws Exception {
    MasterModel project = open();
    project.getObjects().setBackgroundColor("ff0000");
    menu("save");
    assertTrue(!project.isDirty());
    MasterDataSource ds = new MasterDataSource();
    ds.putZIP(new FileInputStream(project.getFileName()));
    MasterModel saved = MasterModel.openFromStream(ds, ds.getStream("master.xml"), project.getFileName());
    assertEquals("ff0000", saved.getObjects().getBackgroundColor());
  }

  @Test
  public void deleteScriptTakesTheScriptChosenInTheScriptsWindowOutUndoably() throws Exception {
    MasterModel project = open();
    menu("insertScript");
    String id = ((ScriptModel) project.getScripts().getScript().lastElement()).getID();
    menu("deleteScript");
    assertNull(ProjectController.getInstance().getProject().getScripts().getScript(id));
    menu("undo");
    assertNotNull(ProjectController.getInstance().getProject().getScripts().getScript(id));
    assertNull(onEventThread);
  }

  @Test
  public void undoAndRedoRestoreTheEditsState() throws Exception {
    open();
    ProjectController.getInstance().saveForUndo("insertNull");
    ProjectController.getInstance().getProject().getObjects().getObject("cube").setDesc("Changed");
    menu("undo");
    assertEquals("Cube", ProjectController.getInstance().getProject().getObjects().getObject("cube").getDesc());
    menu("redo");
    assertEquals("Changed", ProjectController.getInstance().getProject().getObjects().getObject("cube").getDesc());
  }
}
