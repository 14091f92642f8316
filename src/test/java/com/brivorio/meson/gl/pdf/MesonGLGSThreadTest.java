package com.brivorio.meson.gl.pdf;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * The Ghostscript thread, run in the test's own thread, against a viewer made without its
 * constructor, which needs a GL drawable.
 */
public class MesonGLGSThreadTest {

  /** Keeps what the thread tells the viewer at its end. */
  public static class Viewer extends MesonGLPDFViewer {
    boolean finished;
    int exitCode;

    Viewer() {
      super(null, null, null);
    }

    public void gsThreadFinished(int exitcode) {
      finished = true;
      exitCode = exitcode;
    }
  }

  private static Viewer viewer() throws Exception {
    Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
    f.setAccessible(true);
    Object unsafe = f.get(null);
    return (Viewer) unsafe.getClass().getMethod("allocateInstance", new Class[] { Class.class })
        .invoke(unsafe, new Object[] { Viewer.class });
  }

  @Test
  public void aDocumentThatIsNotRenderedIsReportedAsFailed() throws Exception {
    Viewer viewer = viewer();
    // Ghostscript, where it is installed, fails on a missing document; where it is not, it
    // cannot be started
    new MesonGLGSThread(viewer, "/nonexistent/document.pdf", 175, 36).run();
    assertTrue(viewer.finished);
    assertTrue(viewer.exitCode != 0);
  }
}
