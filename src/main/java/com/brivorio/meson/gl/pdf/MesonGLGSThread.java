/*
 * Renders a PDF to JPEG images by running Ghostscript as an external process on its own thread,
 * first as thumbnails into THUMBDIR and then as full pages into PAGEDIR, with each page written as
 * its number plus ".jpg". Each run that exits nonzero is retried once with a fallback command, and
 * the page run starts only if the thumbnail run ended with exit code zero. When work stops without
 * cancellation, the viewer receives the last exit code through gsThreadFinished. cancel() kills
 * the running process and makes run() return at its next check without notifying the viewer.
 */
package com.brivorio.meson.gl.pdf;

import com.brivorio.diag.InputStreamGobbler;

import java.io.File;
import java.io.IOException;

public class MesonGLGSThread
extends Thread {

  // Public Static constants
  public static String THUMBDIR = "/tmp/thumbs";
  public static String PAGEDIR = "/tmp/pages";

  // Private data
  private MesonGLPDFViewer viewer;

  private String document;
  /**
   * Replaced by the constructor argument, so this default only shows the expected scale.
   */
  private int resolution = 175;
  private int thumbResolution = 36;

  private boolean finished;

  /**
   * Holds the process of the current run, and null between runs and after the last one, so a
   * caller can wait on getProcess() becoming null.
   */
  public Process gsProcess;
  private boolean cancelled;
  private int exitCode;


  /**
   * In each command, the final "$PDF" element is overwritten with the document path just before
   * the command runs.
   */
  private String thumbCommand[];
  private String thumbFallbackCommand[];
  private String pageCommand[];
  private String pageFallbackCommand[];

  public MesonGLGSThread(
    MesonGLPDFViewer viewer,
    String document,
    int RESOLUTION,
    int THUMB_RESOLUTION) {

    this.viewer = viewer;
    this.document = document;
    this.resolution = RESOLUTION;
    this.thumbResolution = THUMB_RESOLUTION;

    thumbCommand = new String[] {
      "gs",
      "-q",
      "-dQUIET",
      "-dBATCH",
      "-dNOPROMPT",
      "-dNOPAUSE",
      "-dDisableFAPI",
      "-sDEVICE=jpeg",
      "-dJPEGQ=100",
      "-r"+THUMB_RESOLUTION+"x"+THUMB_RESOLUTION,
      "-dTextAlphaBits=4",
      "-dUseCIEColor",
      "-dmaxBitmap=50000000",
      "-sOutputFile="+THUMBDIR+"/%d.jpg",
      "$PDF"
    };

    thumbFallbackCommand = new String[] {
      "gs",
      "-q",
      "-dQUIET",
      "-dBATCH",
      "-dNOPROMPT",
      "-dNOPAUSE",
      "-dDisableFAPI",
      "-sDEVICE=jpeg",
      "-dJPEGQ=100",
      "-r"+THUMB_RESOLUTION+"x"+THUMB_RESOLUTION,
      "-dTextAlphaBits=4",
      "-dUseCIEColor",
      "-dmaxBitmap=50000000",
      "-sOutputFile="+THUMBDIR+"/%d.jpg",
      "$PDF"
    };

    // Unlike the thumbnail commands, this one adds graphics antialiasing and interpolation. The
    // page fallback is the same apart from dropping -dUseCIEColor.
    pageCommand = new String[] {
      "gs",
      "-q",
      "-dQUIET",
      "-dBATCH",
      "-dNOPROMPT",
      "-dNOPAUSE",
      "-dDisableFAPI",
      "-sDEVICE=jpeg",
      "-dJPEGQ=100",
      "-r"+RESOLUTION+"x"+RESOLUTION,
      "-dTextAlphaBits=4",
      "-dGraphicsAlphaBits=4",
      "-dDOINTERPOLATE",
      "-dUseCIEColor",
      "-dmaxBitmap=50000000",
      "-sOutputFile="+PAGEDIR+"/%d.jpg",
      "$PDF"
    };

    // dmaxbitmap determines the maximum size in bytes of any one of the
    // internal, in-memory objects which go to make up a page description or
    // display list
    pageFallbackCommand = new String[] {
      "gs",
      "-q",
      "-dQUIET",
      "-dBATCH",
      "-dNOPROMPT",
      "-dNOPAUSE",
      "-dDisableFAPI",
      "-sDEVICE=jpeg",
      "-dJPEGQ=100",
      "-r"+RESOLUTION+"x"+RESOLUTION,
      "-dTextAlphaBits=4",
      "-dGraphicsAlphaBits=4",
      "-dDOINTERPOLATE",
      "-dmaxBitmap=50000000",
      "-sOutputFile="+PAGEDIR+"/%d.jpg",
      "$PDF"
    };
  }

  /**
   * Synchronized so a polling thread sees the field's latest value.
   */
  public synchronized Process getProcess() {
    return gsProcess;
  }

  /** Starts the command with its output read and dropped, so that it never waits on a full pipe. */
  private Process exec(String[] command) throws IOException {
    Process process = Runtime.getRuntime().exec(command);
    new InputStreamGobbler(process.getInputStream(), null).startGobbling();
    new InputStreamGobbler(process.getErrorStream(), null).startGobbling();
    return process;
  }

  public void run() {
    finished = false;

    // On Windows the console Ghostscript executable is used, and the path loses its first
    // character and gets backslashes, so "/C:/docs/a.pdf" becomes "C:\docs\a.pdf".
    if (System.getProperty("os.name").startsWith("Windows")) {
      pageFallbackCommand[0] =
        pageCommand[0] =
        thumbFallbackCommand[0] =
        thumbCommand[0] = "gswin32c";
      // Replace '/' by '\'
      String fn = document.substring(1);
      int j1 = -1;
      // Each pass replaces only the first remaining '/', so the loop runs once per slash.
      while ((j1 = fn.indexOf("/")) != -1) {
        fn = fn.substring(0, j1)+"\\"+fn.substring(j1+1);
      }
      document = fn;
    }

    try {
      // Generate thumbs
      thumbCommand[thumbCommand.length-1] = document;

      // cancel() may have run before gsProcess was assigned and destroyed nothing, so the flag is
      // checked before waiting.
      gsProcess = exec(thumbCommand); // GS is here
      if (cancelled) {
        return;
      }
      exitCode = gsProcess.waitFor();
      // Cancelled while waiting for the process
      if (cancelled) {
        gsProcess = null;
        return;
      }
      // After a fallback, exitCode holds the fallback's result, and that value decides whether
      // pages are rendered.
      if (exitCode != 0) {
        thumbFallbackCommand[thumbFallbackCommand.length-1] = document;
        gsProcess = exec(thumbFallbackCommand);
        exitCode = gsProcess.waitFor();
      }
      // The process has already exited here, so destroy only releases its resources before the
      // field is cleared.
      gsProcess.destroy();
      gsProcess = null;
      if (cancelled) {
        return;
      }

      // Generate pages
      pageCommand[pageCommand.length-1] = document;
      // Use the resolution as set on the GUI
      pageCommand[9] = "-r"+resolution+"x"+resolution;

      // Pages are skipped when both thumbnail runs failed.
      if (exitCode != 0) {
        // Notify the viewer that something went bad
        viewer.gsThreadFinished(exitCode);
        finished = true;
        return;
      }
      // The resolution at index 9 was rewritten from the field just above, so a value changed
      // after construction takes effect for pages.
      gsProcess = exec(pageCommand);
      // Cancel was called during exec
      if (cancelled) {
        return;
      }
      exitCode = gsProcess.waitFor();
      // Cancelled while waiting for the process
      if (cancelled) {
        gsProcess = null;
        return;
      }
      if (exitCode != 0) {
        pageFallbackCommand[pageFallbackCommand.length-1] = document;
        gsProcess = exec(pageFallbackCommand);
        exitCode = gsProcess.waitFor();
      }
      gsProcess.destroy();
      gsProcess = null;
      if (cancelled) {
        return;
      }
    }
    catch (Exception e) {
      // Any I/O or interrupt failure ends rendering and is reported to the viewer as exit code -1.
      e.printStackTrace(System.err);
      exitCode = -1;
    }

    // Also reached after an exception, which the viewer is told of as exit code -1.
    gsProcess = null;
    // Cancelled runs return earlier, so the viewer hears only of runs that were not cancelled, and
    // finished then stays false.
    viewer.gsThreadFinished(exitCode);
    finished = true;
  }


  /**
   * Destroying the process makes a pending waitFor in run() return, and run() then sees the flag
   * and stops.
   */
  public void cancel() {
    if (gsProcess != null) {
      gsProcess.destroy();
    }
    cancelled = true;
  }

  /**
   * Creates either output directory if it does not exist and deletes the files in it, so files
   * left by an earlier document are not read as new output.
   */
  public void eraseAll() {
    File thumbs = new File(THUMBDIR);
    if (!thumbs.exists()) {
      thumbs.mkdir();
    }
    File[] files = thumbs.listFiles();
    if (files != null) {
      for (int i = 0; i < files.length; i++) {
        files[i].delete();
      }
    }
    File pages = new File(PAGEDIR);
    if (!pages.exists()) {
      pages.mkdir();
    }
    files = pages.listFiles();
    if (files != null) {
      for (int i = 0; i < files.length; i++) {
        files[i].delete();
      }
    }
  }


  private void copyTestFiles() {
    try {
      final String TEST_THUMB = "PDF_PAGES/thumb";
      final String TEST_PAGE = "PDF_PAGES/page";
      File[] files = new File(TEST_THUMB).listFiles();
      for (int i = 0; i < files.length; i++) {
        String absPath = files[i].getAbsolutePath();
        Runtime.getRuntime().exec("cmd /c copy "+absPath+" \\tmp\\thumbs");
        Thread.sleep(300);
      }
      files = new File(TEST_PAGE).listFiles();
      for (int i = 0; i < files.length; i++) {
        String absPath = files[i].getAbsolutePath();
        Runtime.getRuntime().exec("cmd /c copy "+absPath+" \\tmp\\pages");
        Thread.sleep(1000);
      }
    } catch (Exception e) { e.printStackTrace(System.out); }
  }
}
