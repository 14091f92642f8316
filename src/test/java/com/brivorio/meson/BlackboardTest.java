/*
 * Exercises Blackboard, the script engine, through the entry points its Java callers use: loading,
 * parsing and evaluating script text, typed reads and writes of globals, gluon built-ins,
 * hand-built expression trees, queued assignments, checkpoints, triggers and calls into Java
 * classes. Each test passes its own name to Blackboard.getInstance. ProbeGluon's static restorings
 * counter is shared across tests, so the restore test compares against a value read just before.
 * assertSame on strings checks that the engine hands back the identical interned String, not only
 * an equal one.
 */
package com.brivorio.meson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The script engine through the calls the player, the editor view and the gluons make.
 */
public class BlackboardTest {

  /** A gluon as RasterGluon and SceneGluon are: loaded by name, built-ins read and set locals */
  public static class ProbeGluon implements Gluon {
    /**
     * Counts restoring calls over every ProbeGluon instance and every test; it is never reset, so
     * readers compare differences.
     */
    static int restorings;

    public void init(Blackboard bb) {
      // Registers both names against this gluon; builtIn then receives one of these names for each
      // such call from a script.
      bb.registerFunctionHandlers(new String[] { "Probe.measure", "Probe.run" }, this);
    }
    public void reinit(Blackboard bb) {}
    public void destroy(Blackboard bb) {}
    public void restoring(Blackboard bb) {
      restorings++;
    }

    /**
     * Inputs arrive as locals set by the caller's ^name arguments, and outputs go back as locals
     * the script reads with ^name; the returned string is the call's value. == compares
     * references, so a match needs the very String registered in init, which as a literal is
     * interned.
     */
    public Object builtIn(Blackboard bb, String name) throws Exception {
      if (name == "Probe.measure") {
        double x = ((Double) bb.getLocal("x", Double.class)).doubleValue();
        double y = ((Double) bb.getLocal("y", Double.class)).doubleValue();
        // For ^x=3 and ^y=4, length is sqrt(9+16)=5, which the script joins with unit into "5px".
        bb.setLocal("length", new Double(Math.sqrt(x * x + y * y)));
        bb.setLocal("unit", "px");
        // Returns "true" so that the script's ? branch runs.
        return "true";
      }
      // Runs the Runnable passed as ^arg; treesBuiltByJavaAreEvaluated uses this through a
      // deferred call tree.
      if (name == "Probe.run") {
        ((Runnable) bb.getLocal("arg", null)).run();
      }
      return "";
    }
  }

  @Test
  public void loadedClassInstanceAndFormulaReadBackTyped() {
    Blackboard bb = Blackboard.getInstance("load");
    bb.load("Test",
        "Image.Class<<\n" +
        "  .buffer=\"0000\"\n" +
        "  .area={.width*.height}\n" +
        ">>\n" +
        "Display.Class.super=\"Image\"\n" +
        "Display.Main<<\n" +
        "  .width=40\n" +
        "  .height={Display.Main.width/2}  // a formula of its own\n" +
        "  .anchor=_C\n" +
        "  .offsets=(1, 2+3)\n" +
        "  .buffer=\"f80\"\n" +
        ">>\n" +
        "Image.Logo.parent=\"Display.Main\"\n" +
        "Image.Logo.x={.parent->width-10}\n");

    // Display inherits area={.width*.height} from Image.Class through super; width 40 and height
    // 40/2=20 give 800.
    assertEquals(new Double(800), bb.getGlobal("Display.Main.area", Double.class));
    bb.setGlobal("Display.Main.width", new Double(10));
    // Both formulas stay live: width 10 makes height 10/2=5 and area 10*5=50.
    assertEquals(new Double(50), bb.getGlobal("Display.Main.area", Double.class));
    assertSame("5", bb.getGlobal("Display.Main.height", String.class));
    assertSame("_C", bb.getGlobal("Display.Main.anchor", String.class));
    // Logo's parent is Display.Main, so .parent->width-10 is 10-10=0.
    assertEquals(new Double(0), bb.getGlobal("Image.Logo.x", Double.class));
    assertEquals(new Integer(0xFFFF8800), bb.getGlobal("Display.Main.buffer", Integer.class));
    // Main overrides buffer with "f80"; Logo keeps the class's "0000", which reads as 0.
    assertEquals(new Integer(0), bb.getGlobal("Image.Logo.buffer", Integer.class));
    FastVector offsets = (FastVector) bb.getGlobal("Display.Main.offsets", FastVector.class);
    assertEquals(2, offsets.size());
    // The list's second element, 2+3, reads back as 5.
    assertEquals(new Double(5), offsets.get(1));

    // missing values, as the callers expect them
    assertSame("", bb.getGlobal("Image.Logo.text", String.class));
    assertEquals(new Double(0), bb.getGlobal("Image.Logo.layer", Double.class));
    assertEquals(0, ((FastVector) bb.getGlobal("Image.Logo.children", FastVector.class)).size());
    // Integer and Runnable reads give null, unlike String, Double and FastVector, which give "", 0
    // and an empty list.
    assertNull(bb.getGlobal("Image.Logo.color", Integer.class));
    assertNull(bb.getGlobal("Image.Logo.javaRaster", Runnable.class));

    FastVector images = bb.getInstances("Image");
    // Display.Main counts as an Image through Display.Class.super, alongside Image.Logo; instance
    // names appear quoted in the list's text.
    assertEquals(2, images.size());
    assertTrue(images.toString().indexOf("\"Display.Main\"") >= 0);
    assertTrue(images.toString().indexOf("\"Image.Logo\"") >= 0);
  }

  @Test
  public void gluonBuiltInTakesNamedLocalsAndHandsResultsBack() {
    Blackboard bb = Blackboard.getInstance("gluon");
    bb.load("Test",
        "Meson.gluon(\"com.brivorio.meson.BlackboardTest$ProbeGluon\")\n" +
        "Meson.gluon(\"com.brivorio.meson.BlackboardTest$ProbeGluon\")\n" +
        "Tool.Ruler.check={Probe.measure(^x=3; ^y=.dy) ? (.result=^length+^unit)}\n" +
        "Tool.Ruler.dy=4\n" +
        "Tool.Ruler.check\n");

    // dy is assigned before the bare Tool.Ruler.check statement evaluates the formula, so ^y=.dy
    // passes 4 and length is 5.
    assertSame("5px", bb.getGlobal("Tool.Ruler.result", String.class));
    // a script function, as RendererView calls masterEditorSetup
    bb.load("Test", "setup={last=^resolution*2; ^arg}\nsetup(^print=false,^resolution=-1)");
    // setup is called with ^resolution=-1, so last is -1*2=-2.
    assertEquals(new Double(-2), bb.getGlobal("last", Double.class));
  }

  @Test
  public void treesBuiltByJavaAreEvaluated() throws MesonException {
    Blackboard bb = Blackboard.getInstance("trees");
    bb.load("Test",
        "Meson.gluon(\"com.brivorio.meson.BlackboardTest$ProbeGluon\")\n" +
        "Area.Class.hover={.mouseHover}\n" +
        "Display.Main.invokeNextPaint={Display.Main.nextPaint=^arg}\n");
    // MesonRaster: an area stays enabled while its image shows the same text
    bb.setGlobal("Area.A.image", "Image.T");
    bb.setGlobal("Image.T.text", "Hello");
    // Stores a hand-built tree without parsing; the asserts show its outcome follows Image.T.text,
    // "true" while it is "Hello".
    bb.setGlobalDirect("Area.A.enabled", new Object[] {
        new char[] {' ', '@', ' ', '\u00ac', ' ', '\u2248'}, "Area.A.image", "text", "Hello" });
    // B's tree refers to A.enabled, so B's value tracks A's tree.
    bb.setGlobalDirect("Area.B.enabled", new Object[] { new char[] {' ', '@'}, "Area.A.enabled" });
    assertSame("true", bb.getGlobal("Area.B.enabled", String.class));
    bb.setGlobal("Image.T.text", "Bye");
    // Changing the text flips B to "false", so the trees are evaluated on each read.
    assertSame("false", bb.getGlobal("Area.B.enabled", String.class));

    bb.setGlobal("Area.A.mouseHover", "false");
    bb.setGlobal("Area.B.mouseHover", "true");
    // The unevaluated tree behind Area.A.hover, which the new tree embeds.
    Object[] masterHover = (Object[]) bb.getGlobalDirect("Area.A.hover");
    bb.setGlobalDirect("Area.A.hover", new Object[] {
        new char[] {' ', '@', ' ', '|'}, "Area.B.mouseHover", masterHover });
    // B.mouseHover is "true" while A's own is "false", and the combined tree reads "true".
    assertSame("true", bb.getGlobal("Area.A.hover", String.class));

    // MesonAdapter.invokeLater: the call tree is kept and runs when read
    final int[] runs = new int[1];
    Runnable r = new Runnable() {
      public void run() {
        runs[0]++;
      }
    };
    // invoke stores the call tree for Probe.run, with r as its argument, instead of running it
    // now.
    bb.invoke("Display.Main.invokeNextPaint", new Object[] { "  (".toCharArray(), "Probe.run", r });
    assertEquals(0, runs[0]);
    // Reading nextPaint evaluates the stored tree, which runs r once.
    bb.getGlobal("Display.Main.nextPaint", null);
    assertEquals(1, runs[0]);

    // MesonAdapter.parseAsExpr and setProperties
    bb.setGlobal("Display.Main.width", new Double(8));
    // Width 8 plus 1 gives 9.
    assertEquals(new Double(9), bb.evaluate(bb.parse("@{Display.Main.width+1}"), Double.class));
    // The parsed formula itself is queued, not its result.
    bb.queueAssignments(new Object[] { "Display.Main.half", bb.parse("{Display.Main.width/2}") });
    bb.applyQueuedAssignments();
    bb.setGlobal("Display.Main.width", new Double(30));
    // half follows width: 30/2=15, not the 8/2=4 it had when the queue was applied.
    assertEquals(new Double(15), bb.getGlobal("Display.Main.half", Double.class));
  }

  @Test
  public void queuedAssignmentsAreAppliedInOrder() throws InterruptedException {
    final Blackboard bb = Blackboard.getInstance("queue");
    Thread loader = new Thread() {
      public void run() {
        // Queued from another thread; join makes both calls finish before the checks.
        bb.queueAssignment("Data.D.state", "_OPEN");
        bb.queueAssignment("Data.D.state", "_CLOSED");
      }
    };
    loader.start();
    loader.join();
    // Queued values stay unseen until applied, so the read gives the empty String.
    assertSame("", bb.getGlobal("Data.D.state", String.class));
    bb.applyQueuedAssignments();
    // Applied in queue order, the later _CLOSED wins.
    assertSame("_CLOSED", bb.getGlobal("Data.D.state", String.class));
    // The applied assignment also makes Data.D an instance of Data.
    assertEquals("Data.D", bb.getInstances("Data").get(0));
  }

  @Test
  public void restoreRollsBackToTheCheckpoint() {
    Blackboard bb = Blackboard.getInstance("checkpoint");
    bb.load("Test", "Meson.gluon(\"com.brivorio.meson.BlackboardTest$ProbeGluon\")\nImage.A.x=1");
    // Taken after the gluon load and x=1; the next load changes x and adds Image.B.
    Object checkpoint = bb.checkpoint();
    bb.load("Test", "Image.A.x=2\nImage.B<<\n.x={Image.A.x}\n>>");
    assertEquals(2, bb.getInstances("Image").size());
    int before = ProbeGluon.restorings;

    // Restoring calls the gluon's restoring hook once and undoes both changes.
    bb.restore(checkpoint);
    assertEquals(before + 1, ProbeGluon.restorings);
    assertEquals(new Double(1), bb.getGlobal("Image.A.x", Double.class));
    assertEquals(1, bb.getInstances("Image").size());
    assertTrue(!bb.globalExists("Image.B.x"));
    bb.setGlobal("Image.A.x", new Double(3));
    // The same checkpoint can be restored again; this second restore drops the later x=3.
    bb.restore(checkpoint);
    assertEquals(new Double(1), bb.getGlobal("Image.A.x", Double.class));
  }

  @Test
  public void scriptErrorsNameTheirLine() {
    Blackboard bb = Blackboard.getInstance("errors");
    try {
      bb.parse("a=1\nb=(2+)\nc=3");
      fail("no MesonException");
    } catch (MesonException ex) {
      assertTrue(ex.getMessage(), ex.getMessage().startsWith("line 2: "));
    }
    try {
      // Parsing succeeds; the unknown function fails only on evaluation.
      bb.evaluate(bb.parse("Nowhere.fn(1)"), null);
      fail("no MesonException");
    } catch (MesonException ex) {
      assertTrue(ex.getMessage(), ex.getMessage().indexOf("undefined function Nowhere.fn") >= 0);
    }

    PrintStream err = System.err;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // load reports errors on System.err instead of throwing, so the stream is captured here and
    // put back in finally.
    System.setErr(new PrintStream(out, true));
    try {
      bb.load("Test", "a=1\n\nc=Nowhere.fn(2)\nd=4 4\ne=5");
    } finally {
      System.setErr(err);
    }
    String report = out.toString();
    assertTrue(report, report.indexOf("Test, line 3: undefined function Nowhere.fn") >= 0);
    assertTrue(report, report.indexOf("Test, line 4: expected end of statement") >= 0);
    assertEquals(new Double(5), bb.getGlobal("e", Double.class));
  }

  @Test
  public void triggersRunOnTheirTest() {
    Blackboard bb = Blackboard.getInstance("triggers");
    // CompressionPreviewView's mouse forwarding
    bb.load("Test",
        "HairTrigger.PreviewMouse.test={Display.Preview.mouseX;Display.Preview.mouseY}\n" +
        "HairTrigger.PreviewMouse.exec={Area.PreviewArea.hover?(\n" +
        "    Display.Primary.mouseX=Display.Preview.mouseX+100;\n" +
        "    moves=moves+1)\n" +
        "};\n" +
        "Trigger.Big.test={Display.Preview.mouseX>50}\n" +
        "Trigger.Big.exec={bigs=bigs+1}\n" +
        "Area.PreviewArea.hover=true\n");
    // The first run fires no HairTrigger; moves ends at 2, not 3.
    bb.runTriggers();
    bb.setGlobal("Display.Preview.mouseX", new Double(60));
    // mouseX 60 changes a value the HairTrigger's test reads, so it sets Primary.mouseX to
    // 60+100=160 and moves to 1; Big's test turns true, so bigs becomes 1.
    bb.runTriggers();
    // Nothing changed, so neither fires, and bigs stays 1 though Big's test is still true.
    bb.runTriggers();
    bb.setGlobal("Display.Preview.mouseY", new Double(1));
    // Only mouseY changed, which fires the HairTrigger again and makes moves 2.
    bb.runTriggers();
    assertEquals(new Double(160), bb.getGlobal("Display.Primary.mouseX", Double.class));
    assertEquals(new Double(2), bb.getGlobal("moves", Double.class));
    assertEquals(new Double(1), bb.getGlobal("bigs", Double.class));
  }

  @Test
  public void scriptsMakeAndCallJavaObjects() {
    Blackboard bb = Blackboard.getInstance("java");
    bb.load("Test",
        "Spline.S.controlPoints=((0,0),(1,2),(2,2),(3,0))\n" +
        "Spline.S.N=50\n" +
        "Spline.S.javaSpline=com.brivorio.meson.spline.MesonBezier.new(\"Spline.S\")\n" +
        "Spline.S.ready=Spline.S.javaSpline->checkInitialized()\n" +
        "Spline.S.midX=Spline.S.javaSpline->getX(0.5)\n");
    assertSame("true", bb.getGlobal("Spline.S.ready", String.class));
    // The control points mirror about x=1.5, so the curve's midpoint lies there; the 0.05
    // tolerance allows for approximation.
    assertEquals(1.5, ((Double) bb.getGlobal("Spline.S.midX", Double.class)).doubleValue(), 0.05);
  }

  @Test
  public void scriptsPassNumbersToShortAndByteParameters() {
    Blackboard bb = Blackboard.getInstance("javaShort");
    // Script numbers reach parameters of type short and byte; 7 and -3 fit both.
    bb.load("Test", "T.s=java.lang.Short.toString(7)\nT.b=java.lang.Byte.toString(-3)\n");
    assertEquals("7", bb.getGlobal("T.s", String.class));
    assertEquals("-3", bb.getGlobal("T.b", String.class));
  }
}
