/*
 * Reports elapsed time as whole numbers held in doubles: milliseconds since the class was loaded,
 * and microseconds from System.nanoTime since the first getTimeMicros call.
 */
package com.brivorio.compress.image;

public class HighResTimer {

    static double secondsPerTick = 1e-9;
    static double baseMicros;
    static long startMillis = System.currentTimeMillis();

    public HighResTimer() {
    }
    
	static public double getTimeMillis() {
		double time = System.currentTimeMillis()-startMillis;

        return ((int)time);
	}

    static public double getTimeMicros() {
        // Zero marks the base as not yet taken, so the first call returns a value near 0.
        if (baseMicros == 0) {
            baseMicros = 1e6 * System.nanoTime() * secondsPerTick;
        }

        long tick = System.nanoTime();
        double time = 1e6 * tick * secondsPerTick - baseMicros;

        return (double)((int)(time));
	}
}
