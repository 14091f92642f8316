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
    // The result keeps fractions and is not bounded by Integer.MAX_VALUE.
    return 1000000.0 * perf.highResCounter() * secondsPerTick - offset;
  }
}
