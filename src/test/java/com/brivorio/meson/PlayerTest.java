/*
 * Runs the player end to end. Several tests start Console in a separate JVM with this test's class
 * path, pipe script lines into its meson> prompt, and check the echoed answers and the files the
 * program left in a temporary folder. The listener tests talk to a child Console over a local TCP
 * port. The rest work in this JVM: a MesonByteBuffer over a large file, mouse events on a live
 * applet window, and Console.main with -batch, whose results are read from the Primary blackboard.
 * Work the child finishes asynchronously is awaited with bounded sleep-and-poll loops.
 */
package com.brivorio.meson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeTrue;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The player as its README command starts it, Console: the meson> read-eval loop and an
 * archive run.
 */
public class PlayerTest {

  /**
   * A fresh folder for each test; the files the programs write land here.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /** Console in a process of its own, in dir, with these lines piped in; what it printed. */
  static String console(File dir, String lines, String[] args) throws Exception {
    // java from the running JDK, the same class path and Console as main class, followed by the
    // test's arguments.
    String[] command = new String[4 + args.length];
    command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    command[1] = "-cp";
    command[2] = System.getProperty("java.class.path");
    command[3] = "com.brivorio.meson.Console";
    System.arraycopy(args, 0, command, 4, args.length);
    // Stderr is merged into stdout so error lines appear in the returned text; a null dir leaves
    // the child in this JVM's working folder.
    Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
    OutputStream in = p.getOutputStream();
    in.write(lines.getBytes("UTF8"));
    // Closing stdin ends the read-eval loop, so the child can exit and the read below can finish.
    in.close();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    InputStream s = p.getInputStream();
    // Reads until the child closes its output.
    for (int n; (n = s.read()) != -1;) out.write(n);
    // A nonzero exit status fails the test even if the text matched.
    assertEquals(0, p.waitFor());
    return out.toString("UTF8");
  }

  @Test
  public void readEvalLoopAnswersPipedLines() throws Exception {
    // x is 6*7=42, and A's width formula gives 42+1=43; each answer follows a meson> prompt.
    String text = console(null, "x=6*7\nImage.A<<\n  .width={x+1}\n>>\nImage.A.width\n", new String[0]);
    assertTrue(text, text.indexOf("meson> 42") >= 0);
    assertTrue(text, text.indexOf("meson> 43") >= 0);
  }

  /** A program named without a folder is in the working folder, which becomes its data source. */
  @Test
  public void programNamedWithoutFolderIsInTheWorkingFolder() throws Exception {
    File dir = folder.getRoot();
    new File(dir, "alpha.meson").createNewFile();
    String text = console(dir, "Meson.currentDataSource\n", new String[] { "alpha.meson" });
    // File.toURI of an existing folder ends in "/", so the expected answer is the folder URL with
    // a trailing slash, then the newline.
    assertTrue(text, text.indexOf("meson> " + dir.toURI().toURL() + "\n") >= 0);
  }

  /** The desktop built-ins a program calls: files, folders, a command, its window's title and capture. */
  @Test
  public void programUsesTheDesktopBuiltIns() throws Exception {
    File dir = folder.getRoot();
    FileOutputStream program = new FileOutputStream(new File(dir, "desk.meson"));
    // notes.txt is written fresh and then appended to; the CSV row is extended with 3; the copy is
    // renamed, so copy.txt is gone by the time the piped lines run.
    program.write(("Meson.newApplet(\"Main\", 200, 100)\n"
        + "f=Meson.fileOpen(^name=\"notes.txt\"; ^append=\"false\")\n"
        + "Meson.fileWrite(^file=f; ^text=\"first\\n\")\n"
        + "Meson.fileClose(^file=f)\n"
        + "f=Meson.fileOpen(^name=\"notes.txt\"; ^append=\"true\")\n"
        + "Meson.fileWrite(^file=f; ^text=\"second\\n\")\n"
        + "Meson.fileClose(^file=f)\n"
        + "c=Meson.fileOpen(^name=\"table.csv\")\n"
        + "Meson.fileWriteCSV(^file=c; ^row=(\"a\", \"say \\\"hi\\\"\"))\n"
        + "Meson.fileWriteCSVExtendPreviousRow(^file=c; ^row=(3))\n"
        + "Meson.fileClose(^file=c)\n"
        + "Meson.fileCopy(^from=\"notes.txt\"; ^to=\"copy.txt\")\n"
        + "Meson.fileRename(^from=\"copy.txt\"; ^to=\"moved.txt\")\n"
        + "Meson.setTitle(^applet=\"Applet.Main\"; ^title=\"Desk\")\n"
        + "Meson.exec((\"touch\", \"ran.flag\"))\n"
        + "Meson.screenCapture(^file=\"shot.png\"; ^applet=\"Applet.Main\")\n").getBytes("UTF8"));
    program.close();

    // The program runs first; these piped lines are then evaluated against its globals.
    String text = console(dir, "Meson.fileExists(\"moved.txt\")\nMeson.fileExists(\"copy.txt\")\n"
        + "Meson.listFiles(^dir=\".\"; ^match=\".*\\\\.txt\")\nApplet.Main.javaWindow->getTitle()\n"
        + "Meson.fileRename(^from=\"copy.txt\"; ^to=\"again.txt\")\n",
        new String[] { "desk.meson" });
    // Each answer is followed by an empty line. The Java literal's four backslashes become two in
    // the script string and one in the regex, which matches a literal dot, so listFiles returns
    // the two .txt names.
    assertTrue(text, text.indexOf("meson> true\n\nmeson> false\n\nmeson> (\"moved.txt\",\"notes.txt\")\n\nmeson> Desk\n") >= 0);
    // copy.txt is gone, so renaming it again fails and says so
    assertTrue(text, text.indexOf("meson> Unable to rename") >= 0);
    assertEquals("first\nsecond\n", read(new File(dir, "moved.txt")));
    // Every field is quoted with inner quotes doubled; the extension appends "3" to the same row,
    // which ends with a comma and CRLF.
    assertEquals("\"a\",\"say \"\"hi\"\"\",\"3\",\r\n", read(new File(dir, "table.csv")));
    // exec does not wait for touch, so the flag is polled for up to 5 seconds, 50 times 100 ms.
    for (int i = 0; i < 50 && !new File(dir, "ran.flag").exists(); i++) Thread.sleep(100);
    assertTrue(new File(dir, "ran.flag").exists());
    BufferedImage shot = ImageIO.read(new File(dir, "shot.png"));
    // The capture has the 200 by 100 size given to newApplet.
    assertEquals(200, shot.getWidth());
    assertEquals(100, shot.getHeight());
  }

  /**
   * splash.txt in the working folder runs on a blackboard of its own while an archive loads: it
   * holds the program back with stall until its progress reaches 1.
   */
  @Test
  public void splashHoldsTheArchiveUntilItsProgressIsWhole() throws Exception {
    File dir = folder.getRoot();
    // The archive holds only demo/demo.meson.
    ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "demo.mesonjar")));
    zip.putNextEntry(new ZipEntry("demo/demo.meson"));
    zip.write("Archive.ran=true\n".getBytes("UTF8"));
    zip.close();
    FileOutputStream splash = new FileOutputStream(new File(dir, "splash.txt"));
    // stall starts as "true"; the trigger sets it to "false" once progress equals 1 and leaves
    // splash.done as proof that it ran.
    splash.write(("Meson.newApplet(\"Splash\", 120, 60)\nstall=\"true\"\nTrigger.Loaded.test={progress==1}\n"
        + "Trigger.Loaded.exec={stall=\"false\"; java.io.File.new(\"splash.done\")->createNewFile()}\n").getBytes("UTF8"));
    splash.close();

    // Archive.ran printing true shows the archive's program ran.
    String text = console(dir, "Archive.ran\n", new String[] { "demo.mesonjar" });
    assertTrue(text, text.indexOf("meson> true") >= 0);
    assertTrue(new File(dir, "splash.done").exists());
  }

  /**
   * Reads a whole file as UTF-8 text.
   */
  static String read(File file) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    InputStream in = new FileInputStream(file);
    for (int n; (n = in.read()) != -1;) out.write(n);
    in.close();
    return out.toString("UTF8");
  }

  @Test
  public void listenerSendsAnErrorBackAtOnce() throws Exception {
    // Binding port 0 picks a free port, which is closed again so the player can bind it.
    ServerSocket free = new ServerSocket(0);
    int port = free.getLocalPort();
    free.close();
    Process p = listener(port);
    try {
      Socket socket = connect(port);
      // The 5 second read timeout makes a missing answer fail the test instead of hanging it.
      socket.setSoTimeout(5000);
      PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
      BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF8"));
      out.println("Meson.noSuchFunction(1)");
      // The error comes back as the first line of the reply.
      String answer = in.readLine();
      assertTrue(answer, answer.indexOf("undefined function Meson.noSuchFunction") >= 0);
      socket.close();
    } finally {
      // The child is destroyed whatever the outcome, since nothing else here ends it.
      p.destroy();
    }
  }

  /** The player started with -listen=port, in a process of its own. */
  private static Process listener(int port) throws IOException {
    // Headless, so the child needs no display; -listen follows the class name as Console's own
    // argument.
    return new ProcessBuilder(new String[] {
        System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
        "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
        "com.brivorio.meson.Console", "-listen=" + port }).start();
  }

  /** A connection to the port on 127.0.0.1, tried for up to ten seconds while the player starts. */
  private static Socket connect(int port) throws InterruptedException {
    Socket socket = null;
    // Up to 100 attempts 100 ms apart; returns null if none succeeds.
    for (int i = 0; i < 100 && socket == null; i++) {
      try { socket = new Socket("127.0.0.1", port); } catch (IOException ex) { Thread.sleep(100); }
    }
    return socket;
  }

  /** The listener answers this machine's loopback address only, not its network address. */
  @Test
  public void listenerTakesLinesFromThisMachineOnly() throws Exception {
    InetAddress network = null;
    for (Enumeration e = NetworkInterface.getNetworkInterfaces(); e.hasMoreElements();) {
      for (Enumeration a = ((NetworkInterface) e.nextElement()).getInetAddresses(); a.hasMoreElements();) {
        InetAddress address = (InetAddress) a.nextElement();
        // Keeps the last non-loopback IPv4 address found on any interface.
        if (address instanceof Inet4Address && !address.isLoopbackAddress()) network = address;
      }
    }
    // Without such an address the test is skipped rather than failed.
    assumeTrue(network != null);
    ServerSocket free = new ServerSocket(0);
    int port = free.getLocalPort();
    free.close();
    Process p = listener(port);
    try {
      // Connecting over loopback first shows the listener is up before the network address is
      // tried.
      Socket socket = connect(port);
      socket.close();
      try {
        // Connecting to the same port on the network address must be refused.
        new Socket(network, port).close();
        fail("connected from " + network);
      } catch (ConnectException ex) {}
    } finally {
      p.destroy();
    }
  }

  /** A file above the map threshold is read lazily, by a prefetch thread that ends with the player. */
  @Test
  public void lazilyReadLargeFileLeavesNoThreadThatKeepsThePlayerRunning() throws Exception {
    File big = folder.newFile("big.bin");
    RandomAccessFile file = new RandomAccessFile(big, "rw");
    // 21 << 20 is 22,020,096 bytes, 21 MiB.
    file.setLength(21 << 20);
    MesonByteBuffer buffer = new MesonByteBuffer(big.toURI().toURL().toString(), file.getChannel(), 0, big.length());
    // Eight spare slots leave room for threads started between activeCount and enumerate, which
    // drops any that don't fit.
    Thread[] threads = new Thread[Thread.activeCount() + 8];
    int n = Thread.enumerate(threads);
    int prefetch = 0;
    for (int i = 0; i < n; i++) {
      // The prefetch thread's name carries the file's name.
      if (!threads[i].getName().equals("MBBHelper for big.bin")) continue;
      prefetch++;
      // A daemon thread does not keep the JVM alive once all other threads have ended.
      assertTrue(threads[i].isDaemon());
    }
    // Exactly one prefetch thread exists for this file.
    assertEquals(1, prefetch);
    // finalize is called directly, before the file is closed, rather than left to the garbage
    // collector.
    buffer.finalize();
    file.close();
  }

  /** Pressed and released between two frames, as a quick click on a slow frame is */
  @Test
  public void clickShorterThanAFrameReachesAnAreaAndATrigger() throws Exception {
    // set up before the window opens: the class's set-up and a new window's first X events wait
    // for each other
    Class.forName(MouseEvent.class.getName());
    Blackboard bb = Blackboard.getInstance("click");
    // Paired with referenceCount(-1) at the end of the test.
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
    // Moves the pointer to (50,50) and waits half a second, so a frame sees it there before the
    // click.
    applet.mouseMoved(new MouseEvent(applet, MouseEvent.MOUSE_MOVED, 0, 0, 50, 50, 0, false));
    Thread.sleep(500);
    // Press and release are sent back to back with no pause between them.
    applet.mousePressed(new MouseEvent(applet, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_DOWN_MASK, 50, 50, 1, false, MouseEvent.BUTTON1));
    applet.mouseReleased(new MouseEvent(applet, MouseEvent.MOUSE_RELEASED, 0, 0, 50, 50, 1, false, MouseEvent.BUTTON1));
    Thread.sleep(500);
    // The trigger counted exactly one press, and the display's press state reads "false" again.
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

    // Runs Console in this JVM with -batch; the checks below read the Primary blackboard after
    // main has returned.
    Console.main(new String[] { "-batch", jar.getPath() });
    Blackboard bb = Blackboard.getInstance("Primary");
    assertSame("true", bb.getGlobal("Archive.ran", String.class));
    // documentBase is the URL string of the folder the archive was unpacked to; logo.png there
    // shows the other entry was unpacked too.
    File unpacked = new File(new URL((String) bb.getGlobal("Archive.base", String.class)).toURI());
    assertTrue(unpacked.toString(), new File(unpacked, "logo.png").exists());
  }
}
