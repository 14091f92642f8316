package com.brivorio.meson.gl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.Test;

/**
 * Without the JOGL natives (none are served to this build) the player takes its software applet.
 */
public class GLFallbackTest {

  @Test
  public void consoleTurnsOpenGLOffWhenItCannotLoad() throws Exception {
    assertFalse(MesonGLApplet.isGLAvailable());

    // Meson.newApplet takes MesonApplet for a MesonGLApplet while Meson.enableGL is not true
    String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    Process p = new ProcessBuilder(new String[] { java, "-Djava.awt.headless=true",
        "-cp", System.getProperty("java.class.path"), "com.brivorio.meson.Console", "-quiet" })
        .redirectErrorStream(true).start();
    OutputStream in = p.getOutputStream();
    in.write("\"enableGL=\" + Meson.enableGL\n".getBytes());
    in.close();
    InputStream out = p.getInputStream();
    ByteArrayOutputStream text = new ByteArrayOutputStream();
    for (int c; (c = out.read()) != -1; ) text.write(c);
    p.waitFor();
    assertTrue(text.toString(), text.toString().indexOf("enableGL=false") >= 0);
  }
}
