package com.brivorio.meson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The rules of the Meson list and table that their callers rely on.
 */
public class FastCollectionsTest {

  @Test
  public void addAtAnIndexSetsTheElement() {
    // MesonAdapter keeps a six-slot hotspot location and overwrites slots in place
    FastVector v = new FastVector(6, 0);
    for (int i = 0; i < 6; i++) v.add(new Double(i));
    v.add(1, "");
    assertEquals(6, v.size());
    assertEquals("", v.get(1));
    v.add(6, "end");
    assertEquals(7, v.size());
    // MesonRaster shifts down with add(j, get(j+1)), then truncates
    v.remove(0);
    v.setSize(3);
    assertEquals("(\"\",2,3)", v.toString());
  }

  @Test
  public void aStringPairFindsItsConcatenation() {
    FastHashtable t = new FastHashtable(8);
    for (int i = 0; i < 100; i++) t.put("Image.I" + i + ".x", new Integer(i));
    StringPair p = t.newStringPair("Image.I42", ".x");
    assertEquals(new Integer(42), t.get(p));
    t.put(t.newStringPair("Scene.S", ".dirty"), "true");
    assertEquals("true", t.get("Scene.S.dirty"));
    assertEquals("true", t.get(t.newStringPair("Scene.", "S.dirty")));
    assertNull(t.get("Scene.S.dirt"));
    int n = 0;
    for (long i = t.iterator(); i != -1; i = t.advance(i)) n++;
    assertEquals(101, n);
    assertEquals(101, t.size());
  }
}
