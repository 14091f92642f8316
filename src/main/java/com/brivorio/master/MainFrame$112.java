package com.brivorio.master;

/**
 * Deferred task that processes a queued refresh on the frame.
 */
class MainFrame$112 implements Runnable {

    private final MainFrame frame;

  MainFrame$112(MainFrame frame) {
    this.frame = frame;
  }
public void run() {
  frame.processDeferredRefresh(null);
}
 
}
