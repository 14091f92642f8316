/*
 * Drives the shared ProjectController the way the editor opens, saves, merges and undoes projects,
 * using the house and garden test folders and a broken file. open() loads a file into the
 * controller's data source, parses it and merges the result, so the first open after closeProject
 * makes that model the project and a later open merges into it. Saves go to a temporary folder,
 * either as an .xmm archive or as a folder with master.xml, and are read back into fresh data
 * sources to be compared with the project. The controller comes from getInstance, so each test
 * first closes whatever project an earlier test left in it.
 */
package com.brivorio.master.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.brivorio.master.ProjectController;
import com.brivorio.serialize.XMLComparator;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Projects opened, saved, merged and undone through ProjectController, as the editor's open task
 * (MainFrame.OpenMasterFileTask) and MergeProjectTask do it. The test projects are the folders model/house and
 * model/garden, each a master.xml with an image.
 */
public class MasterModelTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  ProjectController pc = ProjectController.getInstance();

  @Before
  public void closeProject() {
    pc.closeProject();
  }

  static File resource(String name) {
    // URL.getFile keeps URL escapes such as %20, so this works only while the test resources sit
    // in a folder whose path needs none, and not inside a jar.
    return new File(MasterModelTest.class.getResource("/model/" + name).getFile());
  }

  /** Opens a .xmm or a master.xml into the controller's data source and merges it, as the editor does. */
  MasterModel open(File file) throws Exception {
    MasterDataSource ds = pc.getDataSource();
    MasterModel project;
    // Upper-casing the name lets both .xmm and .XMM take the archive path.
    if (file.getName().toUpperCase().endsWith(".XMM")) {
      // The archive's entries go into the shared data source first, so master.xml and its images
      // are then read from it.
      ds.putZIP(new BufferedInputStream(new FileInputStream(file)));
      project = MasterModel.openFromStream(ds, ds.getStream("master.xml"), file.getPath(), null,
          pc.getLODStrategy());
    } else {
      project = MasterModel.openFromStream(ds, new FileInputStream(file), file.getPath(), null,
          pc.getLODStrategy());
    }
    // The last error is the assertion message, so a failed parse shows why it failed.
    assertNotNull(MasterModel.getLastError(), project);
    // A successful open must also leave no error behind.
    assertNull(MasterModel.getLastError());
    // Merging into a closed controller makes this model the project, while merging into an open
    // one folds it into the existing project, as the merge test shows by getting a different
    // object back.
    pc.mergeProject(project);
    pc.getProject().getScripts().setCurrentToInit();
    return project;
  }

  /**
   * The house project's known content, checked after each load, save, undo and merge to show that
   * nothing was lost.
   */
  static void assertHouse(MasterModel p) {
    assertEquals("Little house", p.getName());
    assertEquals("336699", p.getObjects().getBackgroundColor());
    assertEquals(1, p.getObjects().getObject().size());
    assertEquals("door", ((ObjectModel) p.getObjects().getObject("box").getObject().firstElement()).getID());
    assertEquals(1, p.getMaterials().getMaterial("paint").getAlternateMaterials().size());
    assertEquals(20f, p.getViews().getView("side").getMinFOV(), 0f);
    assertEquals(2, p.getScripts().getScript().size());
    BookmarkModel b = (BookmarkModel) p.getBookmarks().getBookmark().firstElement();
    assertEquals("Box hidden", b.getDesc());
    assertEquals(45f, b.getView().getTheta(), 0f);
    assertEquals(1, b.getState().getAt().size());
  }

  @Test
  public void openSaveOpenKeepsTheProjectEqual() throws Exception {
    MasterModel house = open(resource("house/master.xml"));
    assertSame(house, pc.getProject());
    assertHouse(house);
    byte[] wood = pc.getDataSource().getBytes("wood.png");
    assertEquals(73, wood.length);

    File xmm = new File(tmp.getRoot(), "house.xmm");
    // A path ending in .xmm writes an archive, and afterwards the project's base name is the file
    // name without its extension, house.
    pc.saveProject(xmm.getPath());
    assertEquals("house", house.getFileBaseName());
    File folder = new File(tmp.getRoot(), "copy/master.xml");
    // A path to master.xml inside a new folder writes the folder form instead.
    pc.saveProject(folder.getPath());

    MasterDataSource ds = new MasterDataSource();
    ds.putZIP(new FileInputStream(xmm));
    MasterModel fromXMM = MasterModel.openFromStream(ds, ds.getStream("master.xml"), xmm.getPath());
    assertTrue(XMLComparator.equal(house, fromXMM));
    assertHouse(fromXMM);
    assertArrayEquals(wood, ds.getBytes("wood.png"));

    ds = new MasterDataSource();
    // With no stream, master.xml is read from the given path and the data source serves the
    // folder's other files; the base name then comes from the folder, copy.
    MasterModel fromFolder = MasterModel.openFromStream(ds, (InputStream) null, folder.getPath());
    assertTrue(XMLComparator.equal(house, fromFolder));
    assertArrayEquals(wood, ds.getBytes("wood.png"));
    assertEquals("copy", fromFolder.getFileBaseName());
  }

  @Test
  public void undoAndRedoReplaceTheProjectWithItsSnapshots() throws Exception {
    open(resource("house/master.xml"));
    MasterModel before = pc.getProject();

    // The snapshot must be taken before the edits, because undo returns to it.
    pc.saveForUndo("editView");
    before.getViews().getView("front").setTheta(33f);
    before.getObjects().getObject().removeAllElements();
    assertTrue(before.isDirty());

    pc.undo();
    MasterModel undone = pc.getProject();
    // Undo swaps in a new model built from the snapshot, yet that model keeps the controller's
    // data source and stays marked dirty.
    assertNotSame(before, undone);
    assertSame(pc.getDataSource(), undone.getDataSource());
    assertEquals(0f, undone.getViews().getView("front").getTheta(), 0f);
    assertHouse(undone);
    assertTrue(undone.isDirty());

    // Redo brings back both edits: the view angle and the emptied object list.
    pc.redo();
    assertEquals(33f, pc.getProject().getViews().getView("front").getTheta(), 0f);
    assertEquals(0, pc.getProject().getObjects().getObject().size());
  }

  @Test
  public void mergingASecondProjectAddsWhatItLacks() throws Exception {
    open(resource("house/master.xml"));
    // The second open merges: the returned garden model is not the project, which keeps the
    // house's name and gains the garden's objects, materials and views.
    MasterModel garden = open(resource("garden/master.xml"));
    MasterModel p = pc.getProject();
    assertNotSame(garden, p);

    assertNotNull(p.getObjects().getObject("box"));
    assertNotNull(p.getObjects().getObject("tree"));
    assertEquals("Wood", p.getMaterials().getMaterial("wood").getDesc());
    assertEquals("Leaf", p.getMaterials().getMaterial("leaf").getDesc());
    assertEquals("Front", p.getViews().getView("front").getDesc());
    assertEquals("Top", p.getViews().getView("top").getDesc());
    assertEquals("Little house", p.getName());

    // Merged scripts belong to the project and play its views.
    ScriptModel walk = p.getScripts().getScript("walk");
    // Merged scripts are reparented, their at steps point at the project's own view objects, and
    // the scene runtime has one entry per script.
    assertSame(p.getScripts(), walk.getParent());
    assertSame(p.getViews().getView("top"), ((AtModel) walk.getAt().firstElement()).getView());
    assertEquals(p.getScripts().getScript().size(), p.getSceneRuntime().getScripts().length);

    // The files of both folders stay readable from the one data source.
    assertEquals(73, pc.getDataSource().getBytes("wood.png").length);
    assertEquals(73, pc.getDataSource().getBytes("leaf.png").length);

    // A single undo takes back the whole merge and leaves the house as it was.
    pc.undo();
    assertNull(pc.getProject().getObjects().getObject("tree"));
    assertHouse(pc.getProject());
  }

  @Test
  public void aFolderMergedIntoAnArchiveProjectBringsItsFiles() throws Exception {
    open(resource("house/master.xml"));
    File xmm = new File(tmp.getRoot(), "house.xmm");
    // The house is saved as an archive and reopened from it, then the garden folder is merged and
    // the same archive is overwritten; the rewritten archive must hold both images.
    pc.saveProject(xmm.getPath());
    pc.closeProject();
    open(xmm);
    open(resource("garden/master.xml"));
    pc.saveProject(xmm.getPath());

    MasterDataSource saved = new MasterDataSource();
    saved.putZIP(new FileInputStream(xmm));
    assertEquals(73, saved.getBytes("wood.png").length);
    assertEquals(73, saved.getBytes("leaf.png").length);
  }

  @Test
  public void aMissingOrBrokenFileGivesNullWithTheError() throws Exception {
    File missing = new File(tmp.getRoot(), "none/master.xml");
    // A missing file yields null and an error that starts with its path and a colon.
    assertNull(MasterModel.openFromStream(new MasterDataSource(), (InputStream) null, missing.getPath()));
    assertTrue(MasterModel.getLastError(), MasterModel.getLastError().startsWith(missing.getPath() + ": "));

    File broken = resource("broken.xml");
    assertNull(MasterModel.openFromStream(new MasterDataSource(), null, broken.getPath(), null, 0));
    // The error for the broken file mentions object, after its start.
    assertTrue(MasterModel.getLastError(), MasterModel.getLastError().indexOf("object") > 0);

    assertNull(MasterModel.openFromStream(new MasterDataSource(),
        new ByteArrayInputStream("<scene/>".getBytes()), "scene.xml"));
    // Well-formed XML with another root element is refused with this exact message.
    assertEquals("scene.xml: not a project, its root element is not <master>", MasterModel.getLastError());
  }
}
