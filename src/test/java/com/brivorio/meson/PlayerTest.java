package com.brivorio.meson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The player as its README command starts it, Console: the meson> read-eval loop and an
 * archive run.
 */
public class PlayerTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void readEvalLoopAnswersPipedLines() throws Exception {
    Process p = new ProcessBuilder(new String[] {
        System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
        "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
        "com.brivorio.meson.Console" }).redirectErrorStream(true).start();
    OutputStream in = p.getOutputStream();
    in.write("x=6*7\nImage.A<<\n  .width={x+1}\n>>\nImage.A.width\n".getBytes("UTF8"));
    in.close();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    InputStream s = p.getInputStream();
    for (int n; (n = s.read()) != -1;) out.write(n);
    assertEquals(0, p.waitFor());
    String text = out.toString("UTF8");
    assertTrue(text, text.indexOf("meson> 42") >= 0);
    assertTrue(text, text.indexOf("meson> 43") >= 0);
  }

  @Test
  public void listenerSendsAnErrorBackAtOnce() throws Exception {
    ServerSocket free = new ServerSocket(0);
    int port = free.getLocalPort();
    free.close();
    Process p = new ProcessBuilder(new String[] {
        System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
        "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
        "com.brivorio.meson.Console", "-listen=" + port }).start();
    try {
      Socket socket = null;
      for (int i = 0; i < 100 && socket == null; i++) {
        try { socket = new Socket("127.0.0.1", port); } catch (IOException ex) { Thread.sleep(100); }
      }
      socket.setSoTimeout(5000);
      PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
      BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF8"));
      out.println("Meson.noSuchFunction(1)");
      String answer = in.readLine();
      assertTrue(answer, answer.indexOf("undefined function Meson.noSuchFunction") >= 0);
      socket.close();
    } finally {
      p.destroy();
    }
  }

  /** Pressed and released between two frames, as a quick click on a slow frame is */
  @Test
  public void clickShorterThanAFrameReachesAnAreaAndATrigger() throws Exception {
    // set up before the window opens: the class's set-up and a new window's first X events wait
    // for each other
    Class.forName(MouseEvent.class.getName());
    Blackboard bb = Blackboard.getInstance("click");
    bb.referenceCount(1);
    // Console's window for Meson.newApplet; its Meson.exit is left out, so closing it ends no run
    bb.registerFunctionHandlers(new String[] { "Meson.newApplet" }, new Console());
    bb.load("Test", "Meson.newApplet(\"Click\", 200, 150)\n" +
        "Meson.gluon(\"com.brivorio.meson.raster.RasterGluon\")\n" +
        "Image.Button<<\n" +
        "  .parent=\"Display.Click\"\n" +
        "  .buffer=\"f00\"\n" +
        "  .width=100\n" +
        "  .height=100\n" +
        ">>\n" +
        "Area.Button.image=\"Image.Button\"\n" +
        "Click.count=0\n" +
        "Trigger.Click.test={Area.Button.press}\n" +
        "Trigger.Click.exec={Click.count=Click.count+1}\n");
    MesonApplet applet = (MesonApplet) bb.getGlobal("Applet.Click.javaApplet", MesonApplet.class);
    applet.mouseMoved(new MouseEvent(applet, MouseEvent.MOUSE_MOVED, 0, 0, 50, 50, 0, false));
    Thread.sleep(500);
    applet.mousePressed(new MouseEvent(applet, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_DOWN_MASK, 50, 50, 1, false, MouseEvent.BUTTON1));
    applet.mouseReleased(new MouseEvent(applet, MouseEvent.MOUSE_RELEASED, 0, 0, 50, 50, 1, false, MouseEvent.BUTTON1));
    Thread.sleep(500);
    assertEquals(new Double(1), bb.getGlobal("Click.count", Double.class));
    assertSame("false", bb.getGlobal("Display.Click.press", String.class));
    ((Window) bb.getGlobal("Applet.Click.javaWindow", Window.class)).dispose();
    bb.referenceCount(-1);
  }

  @Test
  public void archiveIsUnpackedAndItsProgramRun() throws Exception {
    File jar = new File(folder.getRoot(), "demo.mesonjar");
    ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jar));
    zip.putNextEntry(new ZipEntry("demo/logo.png"));
    zip.write(new byte[] { 1 });
    zip.putNextEntry(new ZipEntry("demo/demo.meson"));
    zip.write("Archive.ran=true\nArchive.base=Meson.documentBase\n".getBytes("UTF8"));
    zip.close();

    Console.main(new String[] { "-batch", jar.getPath() });
    Blackboard bb = Blackboard.getInstance("Primary");
    assertSame("true", bb.getGlobal("Archive.ran", String.class));
    File unpacked = new File(new URL((String) bb.getGlobal("Archive.base", String.class)).toURI());
    assertTrue(unpacked.toString(), new File(unpacked, "logo.png").exists());
  }
}
