package com.brivorio.master;

import com.brivorio.ui.MesonSplash;

/**
 * Shows the splash with the F_STRATA3D flavor, the same value main passes.
 */
class MainFrame$115 implements Runnable {

    private final MainFrame frame;

  MainFrame$115(MainFrame frame) {
    this.frame = frame;
  }
public void run() {
    final int F_STRATA3D = 3;
    int flavor = 0;
    if ("strata".equals("strata")) {
      flavor = F_STRATA3D;
    }
    MesonSplash.show("splash.txt", flavor);
  }
 
}
