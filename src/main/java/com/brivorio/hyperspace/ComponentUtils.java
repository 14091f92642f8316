/*
 * Holds build-time switches and small AWT helpers: boolean constants mark which feature groups are
 * built in, a build serial string is kept, createImage delegates to the component, and
 * waitForImage blocks until an image loads.
 */
package com.brivorio.hyperspace;

import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;

class ComponentUtils {
  public static final boolean includeCollab = false;
  public static final boolean includeEdit = true;
  public static final boolean includePickBuffer = true;
  public static final boolean includeBasic = true;
  public static final boolean includeIntermediate = true;
  public static final boolean includeToolbar = true;
  public static final boolean includeHotList = true;
  public static final boolean includeBehavior = true;
  public static final boolean includeReset = false;
  public static final boolean includeLogo = true;
  public static final boolean includeSpecular = true;
  public static final boolean includeColorPerVertex = true;

  public static final String buildSerial = "11161124";

  static void noop() {
  }

  static Image createImage(Component c, int width, int height) {
    return c.createImage(width, height);
  }

  static void waitForImage(Component c, Image i) {
    MediaTracker mt = new MediaTracker(c);
    mt.addImage(i, 0);
    try {
      // Waits at most five minutes (5 * 60 * 1000 = 300000 ms); an interrupt or timeout returns
      // quietly, so the image may still be incomplete.
      mt.waitForAll(5 * 60L * 1000L);
    }
    catch (InterruptedException exc) {
    }
  }
}
