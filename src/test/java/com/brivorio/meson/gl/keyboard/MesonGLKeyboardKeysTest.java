package com.brivorio.meson.gl.keyboard;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

public class MesonGLKeyboardKeysTest {

  /** The key map of an image given by rows, '#' opaque and '.' transparent. */
  private static MesonGLKeyboardKeys keys(String[] rows) throws Exception {
    // the map needs a key code for each key it finds
    Field codes = MesonGLKeyboardKeys.class.getDeclaredField("keyCodes");
    codes.setAccessible(true);
    codes.set(null, new int[51]);
    int w = rows[0].length();
    int[] pix = new int[w * rows.length];
    for (int y = 0; y < rows.length; y++)
      for (int x = 0; x < w; x++)
        pix[y * w + x] = rows[y].charAt(x) == '#' ? 0xff000000 : 0;
    MesonGLKeyboardKeys keys = new MesonGLKeyboardKeys(null, null);
    keys.createKeyMap(pix, w, rows.length);
    return keys;
  }

  @Test
  public void aKeyContinuesFromTheRowAboveTenPixelsToTheRight() throws Exception {
    MesonGLKeyboardKeys keys = keys(new String[] {
      "..........####",
      "#............." });
    keys.setOffsets(0, 0, 14, 2, 0);
    assertEquals(keys.getKeyIndex(10, 0), keys.getKeyIndex(0, 1));
  }

  @Test
  public void twistedKeyboardsFindTheKeysAtTheirEdges() throws Exception {
    // the left key is 1, the right one 2
    MesonGLKeyboardKeys keys = keys(new String[] {
      "######.#####",
      "######.#####" });
    // turned a quarter, the image's right edge is at the top
    keys.setOffsets(0, 0, 2, 12, 1);
    assertEquals(2, keys.getKeyIndex(0, 0));
    assertEquals(2, keys.getKeyIndex(1, 0));
    assertEquals(1, keys.getKeyIndex(1, 11));
    // turned the other way, the image's bottom row is at the left
    keys.setOffsets(0, 0, 2, 12, -1);
    assertEquals(1, keys.getKeyIndex(0, 0));
    assertEquals(2, keys.getKeyIndex(0, 11));
    assertEquals(2, keys.getKeyIndex(1, 11));
  }
}
