package com.brivorio.master.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

import com.brivorio.compress.MeshDecoder;

/**
 * The runtime as the 3D view drives it: meshes decoded into objects, objects placed in a
 * GeometryBuffer, sequences between waypoints, a script stepping its sequences.
 */
public class RuntimeTest {

  private static final float E = 1e-4f;

  private SceneRuntime scene = new SceneRuntime();
  private Vector changes = new Vector();

  private ObjectRuntime object(String id, ObjectRuntime parent) {
    ObjectRuntime o = new ObjectRuntime();
    o.init(id, parent, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1);
    // one triangle, material 0
    o.initMesh(new float[] {0, 0, 0, 1, 0, 0, 0, 0, 1}, null, null, new int[] {0, 1, 2, 0});
    return o;
  }

  private void load(ObjectRuntime[] objects) {
    MaterialRuntime m = new MaterialRuntime();
    m.init("m", 0, null, 0, false, 0, 0, null, null, 0, null);
    scene.initObjects(objects, new MaterialRuntime[] {m});
    scene.addCurrentStateChangeListener(new CurrentStateChangeListener() {
      public void currentStateChanged(Object source) {
        changes.addElement(source);
      }
    });
  }

  private static void assertPoint(float x, float y, float z, float[] v, int at) {
    assertEquals(x, v[at], E);
    assertEquals(y, v[at + 1], E);
    assertEquals(z, v[at + 2], E);
  }

  @Test
  public void objectMatrixTurnsAboutThePivotThenMoves() {
    ObjectRuntime parent = object("parent", null);
    ObjectRuntime child = object("child", parent);
    parent.initChildren(new ObjectRuntime[] {child});
    load(new ObjectRuntime[] {parent});
    // theta 90 turns about Y, x toward z; about the pivot (1,0,0), then moved by (0,0,5)
    parent.setPosition(0, 0, 5);
    parent.setOrientation(90, 0, 0);
    parent.setPivot(1, 0, 0);
    child.setPosition(1, 0, 0);
    scene.setPosition(0, 1, 0);

    GeometryBuffer g = scene.newGeometryBuffer(5, false, 0, 0);
    g.update();

    assertEquals(6, g.numVert);
    assertEquals(2, g.numTri);
    int s = g.vertStride;
    // the pivot (1,0,0) stays put; the origin, -x from it, comes out -z from it
    assertPoint(1, 1, 5, g.vert, s);
    assertPoint(1, 1, 4, g.vert, 0);
    assertPoint(0, 1, 4, g.vert, 2 * s);
    // the child's origin sits at the parent's (1,0,0); its (1,0,0) turns with the parent
    assertPoint(1, 1, 5, g.vert, 3 * s);
    assertPoint(1, 1, 6, g.vert, 4 * s);
    // faces are vertex offsets, the child's after the parent's
    assertEquals(3 * s, g.tri[4]);

    // the interactors' scene-space matrix is the buffer's without the scene's own transform
    float[] world = MatMath.compose(scene.getCurrent4x3(), child.getCurrentScene4x3());
    for (int i = 0; i < 12; i++) {
      assertEquals(g.world4x3[child.index][i], world[i], E);
    }
    float[] a = MatMath.toEulerAngles(parent.getCurrentLocal4x3(), null);
    assertPoint(90, 0, 0, a, 0);

    // squared in place: the origin goes to (1,0,4), and that to (-3,0,5)
    float[] twice = (float[]) parent.getCurrentLocal4x3().clone();
    assertTrue(MatMath.compose(twice, twice, twice) == twice);
    float[] p = new float[3];
    MatMath.matMul(0, 0, 0, twice, p, 0);
    assertPoint(-3, 0, 5, p, 0);
  }

  /** One object slot, waypoints "a" at 0 and "b" at 2, position only. */
  private SequenceRuntime sequence(ObjectRuntime o) {
    SequenceRuntime seq = new SequenceRuntime();
    seq.init("walk", scene, new Object[] {o}, new float[] {0, 2}, new String[] {"a", "b"},
        new int[] {1, 1}, new float[] {0, 2}, new float[] {0, 4}, new float[] {0, 6},
        null, null, null, null, null, null, null, null, null, null, null, null);
    return seq;
  }

  @Test
  public void sequenceMovesAnObjectBetweenWaypoints() {
    ObjectRuntime o = object("box", null);
    load(new ObjectRuntime[] {o});
    SequenceRuntime seq = sequence(o);

    seq.setCurrentP(0.5f);
    assertEquals(0.5f, o.posX, E);
    assertEquals(1, o.posY, E);
    assertEquals(1.5f, o.posZ, E);
    // between waypoints there is no current id
    assertNull(seq.currentID);
    assertEquals("", scene.getVariable("walk"));
    assertTrue(changes.contains(o));
    assertTrue(changes.contains(seq));

    seq.setCurrentP(5);
    assertEquals(2, o.posX, E);
    assertEquals("b", seq.currentID);
    assertEquals("b", scene.getVariable("walk"));

    assertTrue(seq.setCurrentID("a"));
    assertEquals(0, o.posZ, E);
    assertEquals(0, seq.currentP, E);
  }

  @Test
  public void scriptStepsItsSequence() {
    ObjectRuntime o = object("box", null);
    load(new ObjectRuntime[] {o});
    SequenceRuntime seq = sequence(o);
    ScriptRuntime script = new ScriptRuntime();
    // from waypoint time 0 to 2 over the script's seconds 0 to 2, then "door" is "open"
    script.init("play", scene, null, new String[] {"door", "open"}, null, null,
        new float[] {0, 2}, new int[] {1, 0}, new SequenceRuntime[] {seq, seq},
        new float[] {0, 2}, null, null, null, null);
    ScriptRuntime locked = new ScriptRuntime();
    locked.init("locked", scene, new String[] {"door", "open"}, null, null, null,
        new float[] {0, 2}, new int[] {1, 0}, new SequenceRuntime[] {seq, seq},
        new float[] {2, 2}, null, null, null, null);
    scene.initScripts(new ScriptRuntime[] {script, locked}, null);

    // its precondition fails, so stepping it ends it without touching the sequence
    assertFalse(locked.prepareToPlay());
    assertTrue(locked.stepCurrent(1));
    assertEquals(0, o.posX, E);

    assertTrue(script.prepareToPlay());
    assertFalse(script.stepCurrent(0));
    assertEquals(0, o.posX, E);
    assertFalse(script.stepCurrent(1.5f));
    assertEquals(1.5f, o.posX, E);
    assertEquals("", scene.getVariable("door"));
    assertTrue(script.stepCurrent(0.5f));
    assertEquals(2, o.posX, E);
    assertEquals(6, o.posZ, E);
    assertEquals("open", scene.getVariable("door"));
  }

  @Test
  public void loftWithADifferentBackMappingDropsOnlyTheSeamQuad() {
    EHLoftRuntime loft = new EHLoftRuntime();
    loft.initEHLoft(object("end", null), 1, 1, 2, 4, 1, 1, 1, 0, null);
    // ring vertices 0..2 are the front, 3..4 the back: quad 2 of each segment spans the seam
    loft.initEHLoft2(0, false, false, 0, true, false, null);
    int[] t = loft.tris;
    for (int c = 0; c < t.length; c += 8) {
      boolean seam = c / 8 % 4 == 2;
      assertEquals(seam, t[c] == t[c + 2] && t[c + 1] == t[c + 2]);
      assertEquals(seam, t[c + 4] == t[c + 6] && t[c + 5] == t[c + 6]);
    }
  }

  @Test
  public void nestedScriptPlaysToItsEndBeforeItsParentEnds() {
    ObjectRuntime o = object("box", null);
    load(new ObjectRuntime[] {o});
    ScriptRuntime outer = nested(o);

    assertTrue(outer.prepareToPlay());
    assertFalse(outer.stepCurrent(0));
    assertFalse(outer.stepCurrent(1));
    assertFalse(outer.stepCurrent(1.5f));
    // a paused frame leaves the nested script where it is
    assertFalse(outer.stepCurrent(0));
    assertEquals(1.5f, o.posX, E);
    assertEquals("", scene.getVariable("door"));
    assertTrue(outer.stepCurrent(0.5f));
    assertEquals(2, o.posX, E);
    assertEquals("open", scene.getVariable("door"));
  }

  /** "outer" starts "inner", which moves the box from x 0 to 2 over 2 seconds, then "door" is "open". */
  private ScriptRuntime nested(ObjectRuntime o) {
    SequenceRuntime seq = sequence(o);
    ScriptRuntime inner = new ScriptRuntime();
    inner.init("inner", scene, null, null, null, null,
        new float[] {0, 2}, new int[] {1, 0}, new SequenceRuntime[] {seq, seq},
        new float[] {0, 2}, null, null, null, null);
    ScriptRuntime outer = new ScriptRuntime();
    outer.init("outer", scene, null, new String[] {"door", "open"}, null, null,
        new float[] {0}, new int[] {0}, null, null, null,
        new ScriptRuntime[] {inner}, null, null);
    scene.initScripts(new ScriptRuntime[] {outer, inner}, null);
    return outer;
  }

  @Test
  public void jumpToEndOfAScriptWithANestedScriptEndsBoth() {
    ObjectRuntime o = object("box", null);
    load(new ObjectRuntime[] {o});
    ScriptRuntime outer = nested(o);

    outer.jumpToEnd();
    assertEquals(2, o.posX, E);
    assertEquals("open", scene.getVariable("door"));
    assertTrue(outer.stepCurrent(0));
  }

  @Test
  public void smoothingBitsMergedAtAVertexSmoothEveryFaceThatSharesThem() {
    ObjectRuntime o = object("fan", null);
    // four faces about vertex 0, facing +z, +x, +y and -x, with smoothing bits 6, 3, 1 and 4:
    // 1 meets 3, 3 meets 6 and 6 meets 4, so all four smooth together there
    o.initMesh(new float[] {0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 0, -1, 0}, null,
        new int[] {0, 1, 2, 6, 0, 2, 3, 3, 0, 3, 1, 1, 0, 4, 3, 4}, new int[] {4}, 0, true);
    float h = (float) Math.sqrt(0.5);
    assertPoint(0, h, h, o.normals, 3 * o.tris[12]);
  }

  private StringBuffer bits = new StringBuffer();

  private void put(int value, int count) {
    for (int i = count - 1; i >= 0; i--) {
      bits.append((value >>> i) & 1);
    }
  }

  @Test
  public void decodedMeshLoadsIntoAnObject() throws Exception {
    put(173, 8); put(1, 4); put(0, 4);         // magic, version, mesh type
    put(1, 24); put(3, 24); put(0, 24);        // faces, vertices, uvs
    put(1, 16); put(0, 16); put(0, 16); put(1, 24); // one material, with one face
    put(0, 8);                                 // no textures
    put(4, 32); put(4, 32); put(4, 32);        // grid steps over the bounds 0..4
    for (int i = 0; i < 6; i++) put(Float.floatToIntBits(i < 3 ? 0 : 4), 32);
    put(1, 16); put(7, 32);                    // shared material ids: 7
    put(1, 8); put(0, 16); put(1, 8); put(24, 8); // ops: "0" starts a triangle
    put(1, 8); put(0, 16); put(1, 8); put(3, 8);  // vertex tags: "0" is an explicit vertex
    put(0xAD, 8); put(0, 8); put(2, 8); put(8, 8); // data: "0" is 0, "1" sign 3 bits is 1..8
    put(0, 8); put(1, 8); put(1, 8); put(1, 8);
    put(16, 32); put(0, 32); put(0, 8); put(3, 8); put(0, 32);
    // the op, then a triangle of grid points (0,0,0), (1,0,0), (0,0,1), each a tag and 3 values
    put(0, 1);
    put(0, 4);
    put(0, 1); put(0x10, 5); put(0, 2);
    put(0, 3); put(0x10, 5);
    byte[] data = new byte[bits.length() / 8 + 4];
    for (int i = 0; i < bits.length(); i++) {
      data[i / 8] |= (bits.charAt(i) - '0') << (7 - i % 8);
    }

    MeshDecoder d = new MeshDecoder(data);
    d.decode();
    assertEquals(7, d.getFaces()[3]);
    ObjectRuntime o = object("mesh", null);
    o.initMesh(d.getVertices(), d.getUV(), d.getFaces(), d.getNFacesPerMaterial(),
        d.getMaxTexturesPerMaterial(), true);

    // a grid point g stands for 0 + (g + 4/2) * 4/4
    assertPoint(2, 2, 2, o.coords, 3 * o.tris[0]);
    assertPoint(3, 2, 2, o.coords, 3 * o.tris[1]);
    assertPoint(2, 2, 3, o.coords, 3 * o.tris[2]);
    assertEquals(0, o.tris[3]);
    assertPoint(0, -1, 0, o.normals, 3 * o.tris[0]);
  }
}
