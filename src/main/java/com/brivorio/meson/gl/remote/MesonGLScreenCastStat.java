/*
 * Collects session statistics and writes them to a file named stat in the user's home directory
 * when the JVM shuts down. The constructor registers the instance as a shutdown hook. Callers
 * report traffic through addBitsSent and activity through setActive. run then writes peaks,
 * totals, elapsed seconds and active seconds as KEY="value" lines.
 */
package com.brivorio.meson.gl.remote;

import com.brivorio.meson.MesonApplet;
import com.brivorio.meson.gl.MesonGLGraphicMemory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

public class MesonGLScreenCastStat implements Runnable {
  private long startTime = System.currentTimeMillis();
  private long bitsSent;
  private int peakGraphicMemory;
  private long peakHeap;
  private int framesSent;
  private long activeDuration;
  private long lastActiveMoment;
  private long activeSince;
  private boolean active;

  public MesonGLScreenCastStat() {
      Runtime.getRuntime().addShutdownHook(new Thread(this));
    }

    /**
     * Accumulates active time: a true-to-false change adds the elapsed interval, a false-to-true
     * change starts a new one, and repeated true calls refresh lastActiveMoment.
     */
    public void setActive(boolean b) {
        if (active==b) {
            if (active) lastActiveMoment = System.currentTimeMillis();
            return;
        }
        if (active && !b) {
            long t = System.currentTimeMillis();
            lastActiveMoment = t;
            activeDuration += t - activeSince;
        }
        if (!active && b) activeSince = System.currentTimeMillis();
        active = b;
    }

    public boolean isActive() {
        return active;
    }

    public long getLastActiveMoment() {
        return lastActiveMoment;
    }

    public void addBitsSent(int n) {
      addBitsSent(n,false);
    }

    /**
     * Each call also samples graphic memory and used heap in megabytes to keep their peaks; for
     * example, a 512 MB heap with 128 MB free records 384.
     */
    public void addBitsSent(int n, boolean frame) {
      bitsSent+=n;
      int GM = (MesonGLGraphicMemory.tracker.getTotalBuf()+MesonGLGraphicMemory.tracker.getTotalTex())/1024/1024;
      if (GM>peakGraphicMemory) peakGraphicMemory = GM;
     long freeMem = Runtime.getRuntime().freeMemory();
     long totalMem = Runtime.getRuntime().totalMemory();
     long occupiedMem = (totalMem-freeMem)/1024L/1024L;
     if (occupiedMem>peakHeap) peakHeap = occupiedMem;
     if (frame) framesSent++;
    }

    public void run() {
      try {
      PrintWriter pr = new PrintWriter(new FileOutputStream(new File(System.getProperty("user.home"),"stat")));
      long duration = (System.currentTimeMillis()-startTime)/1000L;
      pr.println("PEAKGMEM=\""+peakGraphicMemory+"\"");
      pr.println("PEAKHEAP=\""+peakHeap+"\"");
      pr.println("BITSSENT=\""+bitsSent+"\"");
      pr.println("FRAMESSENT=\""+framesSent+"\"");
      pr.println("DURATION=\""+duration+"\"");
      // Closes any open active interval so that ACTIVE includes the time up to shutdown.
      setActive(false);
      pr.println("ACTIVE=\""+(activeDuration/1000L)+"\"");
      // The PROTOCOL value is written without quotes, unlike the other keys.
      if (MesonApplet.HTTP_TUNNELING)
        pr.println("PROTOCOL="+"HTTP");
      else
        pr.println("PROTOCOL="+"TCP");
      pr.close();
      } catch (Exception e) {
        System.err.println("Can't write stat file");
      }
    }
}
