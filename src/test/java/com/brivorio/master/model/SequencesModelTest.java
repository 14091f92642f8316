/*
 * Tests the sequences and scripts of model/door.xml and model/scripts.xml: parsing and writing
 * back text for text, playing the scripts step by step against the scene runtime, adding and
 * pruning waypoints, and undo and redo through the shared ProjectController. Documents are written
 * with xml() and cut into parts with section(), so each part can be compared with the same part of
 * the source file. Playing calls getSceneRuntime and setCurrentToInit first, so that the runtime
 * objects exist and hold the initial state before a script is prepared and stepped.
 */
package com.brivorio.master.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brivorio.master.ProjectController;
import com.brivorio.master.runtime.MaterialRuntime;
import com.brivorio.master.runtime.ObjectRuntime;
import com.brivorio.master.runtime.SceneRuntime;
import com.brivorio.serialize.UndoController;
import com.brivorio.serialize.XMLComparator;
import com.brivorio.serialize.XMLOutputStream;
import com.brivorio.serialize.XMLSerializable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Test;

/**
 * Sequences and scripts read from a project, written back, and played in the scene runtime; a
 * scripts and sequences document through XML and through the SXML snapshots of undo.
 */
public class SequencesModelTest {

  /**
   * Reads one byte at a time until -1, then decodes the collected bytes as UTF-8.
   */
  static String text(String resource) throws Exception {
    InputStream in = SequencesModelTest.class.getResourceAsStream(resource);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int c; (c = in.read()) >= 0; ) out.write(c);
    return out.toString("UTF-8");
  }

  /**
   * No file name is given, so the XML comes only from the string.
   */
  static MasterModel read(String xml) throws Exception {
    MasterModel m = MasterModel.openFromStream(new MasterDataSource(),
      new ByteArrayInputStream(xml.getBytes("UTF-8")), null);
    assertNotNull(MasterModel.getLastError(), m);
    return m;
  }

  static String xml(XMLSerializable x) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    XMLOutputStream xs = new XMLOutputStream(out);
    // Serializes the single object as a whole document, and closes the stream before the bytes are
    // decoded so that nothing is left unwritten.
    xs.serialize(x);
    xs.close();
    return out.toString("UTF-8");
  }

  /** The element of the part, as the text of a project has it. */
  static String section(String doc, String element) {
    int from = doc.indexOf("<" + element);
    // The closing tag is searched from the opening one and left out of the result; no indentation
    // is removed, so both texts must nest the part at the same depth.
    return doc.substring(from, doc.indexOf("</" + element + ">", from));
  }

  @Test
  public void projectWithASequenceAndScriptsIsSavedBackEqual() throws Exception {
    String doc = text("/model/door.xml");
    String saved = xml(read(doc));

    assertEquals(section(doc, "sequences"), section(saved, "sequences"));
    assertEquals(section(doc, "scripts"), section(saved, "scripts"));
    // Writing the written text a second time gives the same text, so saving is stable.
    assertEquals(saved, xml(read(saved)));
  }

  @Test
  public void scriptsPlayTheSequenceInterpolatedAndByWaypoint() throws Exception {
    MasterModel m = read(text("/model/door.xml"));
    SceneRuntime scene = m.getSceneRuntime();
    ObjectRuntime door = m.getObjects().getRuntime("door");
    MaterialRuntime paint = m.getMaterials().getMaterial("paint").getRuntime();
    // Puts the scene into its initial state, so paint shows red before the script runs.
    m.getScripts().setCurrentToInit();
    assertEquals("red", paint.getCurrentMaterial().id);

    ScriptModel open = m.getScripts().getScript("open");
    assertTrue(open.prepareToPlay());
    open.stepCurrent(0f);  // the before script, init without its camera
    // Two steps of 1 finish the script, so after the first the door is half way: posX 1 of 2,
    // oriTh 45 of 90, and alpha 0.75 between 1 and 0.5. The false result says the script has not
    // finished.
    assertFalse(open.stepCurrent(1f));
    assertEquals(1f, door.posX, 1e-5f);
    assertEquals(-0.5f, door.posZ, 1e-5f);
    assertEquals(45f, door.oriTh, 1e-4f);
    assertEquals(0.75f, door.alpha, 1e-5f);
    // A swap is not interpolated: the lower waypoint's holds until the next is reached.
    assertEquals("red", paint.getCurrentMaterial().id);
    assertEquals(0.5f, m.getSequences().getSequence("swing").getCurrentP(), 1e-5f);

    // true marks the end: the end values are reached and the script's variables are set.
    assertTrue(open.stepCurrent(1f));
    assertEquals(2f, door.posX, 1e-5f);
    assertEquals(90f, door.oriTh, 1e-4f);
    assertEquals(0.5f, door.alpha, 1e-5f);
    assertEquals("blue", paint.getCurrentMaterial().id);
    assertEquals("opened", scene.getVariable("door"));
    assertEquals("open", scene.getVariable("swing"));
    // With the door open, open's preconditions no longer hold; after slam they hold again.
    assertFalse(open.testPreconditions());

    // Waypoint entries jump to their state, with no course between them.
    ScriptModel slam = m.getScripts().getScript("slam");
    slam.prepareToPlay();
    slam.stepCurrent(0f);
    // Half of slam still leaves posX at 2.
    slam.stepCurrent(0.5f);
    assertEquals(2f, door.posX, 1e-5f);
    assertTrue(slam.stepCurrent(0.5f));
    assertEquals(0f, door.posX, 1e-5f);
    assertEquals("red", paint.getCurrentMaterial().id);
    assertEquals("closed", m.getSequences().getSequence("swing").getCurrentWaypointID());
    assertTrue(open.testPreconditions());
  }

  @Test
  public void aWaypointAddedBetweenTwoIsStoredInOrderOfP() throws Exception {
    SequenceModel swing = read(text("/model/door.xml")).getSequences().getSequence("swing");
    // As the sequence editor adds one: the state at its p, given its ID and p.
    swing.setCurrentP(0.5f);
    WaypointModel half = swing.getCurrentWaypointState();
    half.setID("half");
    half.setP(0.5f);
    swing.addWaypoint(half);
    // Stored by p, it lands at index 1 between the p 0 and p 1 waypoints, and open stays last.
    assertEquals(half, swing.getWaypoint().elementAt(1));
    assertEquals("open", ((WaypointModel) swing.getWaypoint().lastElement()).getID());
  }

  @Test
  public void pruningASwapKeepsTheOtherStatesOfTheSequence() throws Exception {
    // Adds a tint sequence before the closing tag: waypoint red only swaps paint to red, and
    // waypoint plain holds nothing.
    MasterModel m = read(text("/model/door.xml").replaceFirst("</sequences>",
        "<sequence id=\"tint\"><waypoint id=\"red\" p=\"0.0\">"
        + "<swap-material material=\"paint\" swap=\"red\"/></waypoint>"
        + "<waypoint id=\"plain\" p=\"1.0\"/></sequence></sequences>"));
    // Pruning paint's red swap empties waypoint red, which is removed, while tint itself and plain
    // stay and swing keeps both of its waypoints.
    m.getSequences().pruneMaterialSwaps("paint", "red");
    SequenceModel tint = m.getSequences().getSequence("tint");
    assertNotNull(tint);
    assertEquals(1, tint.getWaypoint().size());
    assertEquals("plain", ((WaypointModel) tint.getWaypoint().firstElement()).getID());
    assertEquals(2, m.getSequences().getSequence("swing").getWaypoint().size());
  }

  @Test
  public void scriptsAndSequencesAreWrittenBackEqual() throws Exception {
    String doc = text("/model/scripts.xml");
    MasterModel m = read(doc);
    MasterModel again = read(xml(m));

    // Checks structural equality first and then the parts as text, so both content and layout are
    // covered.
    assertTrue(XMLComparator.equal(m.getScripts(), again.getScripts()));
    assertTrue(XMLComparator.equal(m.getSequences(), again.getSequences()));
    assertEquals(section(doc, "sequences"), section(xml(again), "sequences"));
    assertEquals(section(doc, "scripts"), section(xml(again), "scripts"));
  }

  @Test
  public void scriptsAndSequencesSurviveUndoAndRedo() throws Exception {
    String doc = text("/model/scripts.xml");
    MasterModel m = read(doc);
    ProjectController pc = ProjectController.getInstance();
    // The controller is shared, so it is closed before the merge and again at the end, leaving it
    // empty for other tests.
    pc.closeProject();
    pc.mergeProject(m);
    UndoController undo = new UndoController(pc);

    // The state is saved before the edits that undo must reverse.
    undo.saveState("edit", false);
    m.getScripts().delete(m.getScripts().getScript("tour"));
    m.getSequences().deleteSequence(m.getSequences().getSequence("tint"));
    String edited = xml(m);

    undo.undo();
    MasterModel restored = pc.getProject();
    // Undo builds a new project from the snapshot instead of editing m back.
    assertTrue(restored != m);
    assertTrue(XMLComparator.equal(read(doc).getScripts(), restored.getScripts()));
    assertTrue(XMLComparator.equal(read(doc).getSequences(), restored.getSequences()));
    assertEquals(section(doc, "scripts"), section(xml(restored), "scripts"));

    undo.redo();
    assertNull(pc.getProject().getScripts().getScript("tour"));
    // Redo restores the edited project exactly as it was written before the undo.
    assertEquals(edited, xml(pc.getProject()));
    pc.closeProject();
  }
}
