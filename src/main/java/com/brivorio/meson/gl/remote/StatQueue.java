/*
 * Tracks time-weighted queue statistics by adding length × elapsed milliseconds to an area total
 * at every arrival, departure or query. Average length divides that area by the time since start
 * or reset; average wait divides it by the number of arrivals.
 */
package com.brivorio.meson.gl.remote;

public class StatQueue {

	 private int totalArrivals;
    private int currentLength;
	 private double areaUnderQueue;
	 private double startTime;
    private double lastTime;

	public StatQueue() {
		    startTime = lastTime = nowMillis();
	}

   public void queue() {

	    double t = nowMillis();
	    // The area is brought up to date before the length changes, so each interval is weighted
	    // by the length it actually had.
	    areaUnderQueue += (t - lastTime) * (double) currentLength;
	    totalArrivals++;
	    currentLength++;
    	 lastTime = t;

	 }

   public void depart() {

      // A departure from an empty queue is logged and ignored, so the length never goes negative.
      if( currentLength == 0 ) {
			System.err.println("Invalid depart operation on StatQueue");
			return;
	   }

      double t = nowMillis();
		areaUnderQueue += (t - lastTime) * (double) currentLength;
		currentLength--;
		lastTime = t;
	}
	
	 public double getAverageLength() {
		 double t = nowMillis();
		 areaUnderQueue += (t - lastTime) * (double) currentLength;
		 lastTime = t;
		 // For example, length 2 for 500 ms and then 0 for 500 ms gives 1000 / 1000 = 1.0.
		 return areaUnderQueue / (t - startTime);

	 }

   public double getAverageWaitTime() {
       
       if( totalArrivals == 0 ) {
           return 0.0;
       }
		 double t = nowMillis();
		 areaUnderQueue += (t - lastTime) * (double) currentLength;
		 lastTime = t;    
		return areaUnderQueue / (double)totalArrivals;
	 }

   public float getCurrentLength() {
		return currentLength;
	 }
	 
	 public void reset() {
       
		 startTime = lastTime = nowMillis();
		 areaUnderQueue = 0.0;
		 // Items still queued count as arrivals, so the wait average covers them after a reset.
		 totalArrivals = currentLength;   
	 }
	 
	  private static double nowMillis() {
		    try {
		        // Calls nanoTime through reflection and converts it to milliseconds; if the call
		        // fails, it falls back to currentTimeMillis().
		        return ((Long) System.class.getMethod("nanoTime").invoke(null, null)).longValue() / 1e6;
		      } catch(Exception e) {
		        return System.currentTimeMillis();
		     }
		  }

}
