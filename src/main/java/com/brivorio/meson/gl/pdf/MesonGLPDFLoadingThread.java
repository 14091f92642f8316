package com.brivorio.meson.gl.pdf;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

/**
 * Polls the Ghostscript output directories. It adds one page per thumbnail as each appears, then
 * attaches the full-size images in order.
 */
public class MesonGLPDFLoadingThread
extends Thread {

  private MesonGLPDFViewer viewer;

  private volatile boolean cancelled;
  private String document;

  private int resolution = 175;
  private int thumbResolution = 36;
  private volatile boolean gsFinished;

  public MesonGLPDFLoadingThread(MesonGLPDFViewer viewer, String document) {
    this.viewer = viewer;
    this.document = document;

    startRendering();
  }

  private void startRendering() {
    viewer.gsThread =
      new MesonGLGSThread(
        viewer,
        document,
        resolution,
        thumbResolution);
    viewer.gsThread.eraseAll();
    viewer.gsThread.start();
    viewer.setThumbnailScale((float)thumbResolution/(float)resolution);
  }

  private void stopRendering() {
    viewer.gsThread.cancel();
    while (viewer.gsThread.getProcess() != null) {
      try { Thread.sleep(16); } catch (Exception e) {}
    }
  }

  public void cancel() {
    cancelled = true;
  }

  public void run() {
    int nPages = 0;
    // Wait until at least two thumbs are available
    int n = 1;
    while (true) {
      // Quit on cancellation
      if (cancelled) {
        return;
      }
      // Try to measure the first thumbnail
      if (n == 1 && thumbFile(n).exists()) {
        boolean measured = measureThumbnail();
        if (measured) {
          stopRendering();
          startRendering();
          continue;
        }
      }
      // First thumbnail already measured -- add all thumbs
      if (thumbFile(n).exists() && thumbFile(n+1).exists()) {
        addPage(n);
        n++;
      }
      // All thumbs have been generated -- start loading pages
      else if (pageFile(1).exists()) {
        addPage(n);
        nPages = n;
        break;
      }
      else {
        try { Thread.sleep(16); } catch (Exception e) {}
      }
    }
    // Upload the pages
    n = 1;
    while (n <= nPages) {
      if (cancelled) {
        return;
      }
      // The last page has no successor, so it waits for gsThreadFinished(). Without that call this
      // loop never ends.
      if (pageFile(n).exists() && (pageFile(n+1).exists() || gsFinished)) {
        loadPageFile(n++);
      }
      else {
        try { Thread.sleep(32); } catch (Exception e) {}
      }
    }
    viewer.setLoadingFinished();
  }

  public void gsThreadFinished() {
    this.gsFinished = true;
  }

  // PRIVATE METHODS

  private File thumbFile(int n) {
    return new File(
      MesonGLGSThread.THUMBDIR+File.separator+n+".jpg");
  }

  private File pageFile(int n) {
    return new File(
      MesonGLGSThread.PAGEDIR+File.separator+n+".jpg");
  }


  /**
   * Adds a page with its thumbnail to the viewer
   */
  private void addPage(int n) {
    viewer.addPage(new MesonGLPDFPage(viewer, n, thumbFile(n)));
  }

  /**
   * Sets the rendered page file on a previously added page.
   */
  private void loadPageFile(int n) {
    MesonGLPDFPage page = viewer.getPage(n);
    page.setFile(pageFile(n), false);
  }

  /**
   * Tries to measure the first thumbnail. Returns true if the
   * thumbnail was too large and the resolutions were scaled down.
   */
  private boolean measureThumbnail() {
    byte[] buffer = null;
    File file = thumbFile(1);
    if (!file.exists()) {
      return false;
    }
    // Wait until the file size stops changing
    long l, nl = 0;
    while (true) {
      l = nl;
      try { Thread.sleep(16); } catch (Exception e) {}
      nl = file.length();
      if (nl != 0 && nl == l) break;
    }
    try {
      DataInputStream is = new DataInputStream(new FileInputStream(file));
      buffer = new byte[(int)file.length()];
      is.readFully(buffer);
      is.close();
    }
    catch (Exception e) { e.printStackTrace(System.err); }
    Image image = Toolkit.getDefaultToolkit().createImage(buffer);
    int thumbW, thumbH;
    while (true) {
      try { Thread.sleep(16); } catch (Exception e) {}
      thumbW = image.getWidth(null);
      thumbH = image.getHeight(null);
      // Toolkit images load asynchronously and report -1 until the size is known.
      if (thumbW != -1 && thumbH != -1) {
        break;
      }
    }
    int maxSize = Math.max(thumbW, thumbH);
    if (maxSize < 400) {
      return false;
    }
    // Now divide the page into its largest side
    float factor = maxSize/396f;
    resolution /= factor;
    thumbResolution /= factor;
    return true;
  }

}
