package com.brivorio.meson;

/** An interface implemented by a clock providing Meson timing */
public interface TimeSource {
    /** Return a current time */
    public double getTime();

    /** Return the actual time this time represents, for clocks that step-freeze or scale*/
    public double getActualTime();
}
