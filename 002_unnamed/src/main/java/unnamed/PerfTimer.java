package unnamed;

import sun.misc.Perf;

/**
  * Retrieves a high resolution time in microseconds.
  *
  */
public class PerfTimer {
  public static Perf perf = null;
  public static double secondsPerTick;
  public static double offset;
  public static long startTime = System.currentTimeMillis();
  /**
    * @return the number of microseconds since the first call to <tt>elapsedMicros</tt>.
    */
  public static double elapsedMicros() {
    // The first call fixes offset, so it returns about zero.
    if (perf == null) {
      perf = Perf.getPerf();
      secondsPerTick = 1.0 / perf.highResFrequency();
      offset = 1000000.0 * perf.highResCounter() * secondsPerTick;
    }
    // The int cast drops fractions and stops at Integer.MAX_VALUE, about 35.8 minutes in.
    return (int)(1000000.0 * perf.highResCounter() * secondsPerTick - offset);
  }
}
