package com.brivorio.master;

/**
 * Deferred task that processes a queued command on the frame.
 */
class MainFrame$108 implements Runnable {

    private final MainFrame frame;

  MainFrame$108(MainFrame frame) {
    this.frame = frame;
  }
public void run() {
  frame.processDeferredCommand(null);
}
 
}
