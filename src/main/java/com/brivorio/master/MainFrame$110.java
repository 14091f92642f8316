package com.brivorio.master;

/**
 * Deferred task that processes a queued update on the frame.
 */
class MainFrame$110 implements Runnable {

    private final MainFrame frame;

  MainFrame$110(MainFrame frame) {
    this.frame = frame;
  }
public void run() {
  frame.processDeferredUpdate(null);
}
 
}
