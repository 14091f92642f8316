package com.brivorio.ui.progress;

/**
 * This class mirror another progress monitor but applies to a sub-portion of
 * of progress to the other monitor.  It operates just like any other progress
 * monitor but is actually just forwarding the progress to another 
 * progress monitor.  Progress given to this monitor (0 to 1) is mapped
 * linearly onto the range from min to max of the other monitor.
 *<p>
 * This allows you to have a set of steps, and provide progress feedback for
 *  a sub step.
 */
public class SubProgressMonitor implements ProgressDisplay {
	/**
	 * Every call is forwarded to this meter; this class keeps no progress state of its own.
	 */
	private ProgressMeter monitor;
	/**
	 * startProgress and endProgress bound this monitor's share of the parent's range, and
	 * progress(p) reports start + (end - start) * p. For example, with 0.25 and 0.75,
	 * progress(0.5) reports 0.5 to the parent. Values of p outside 0..1 are not clamped and land
	 * outside the range. A min greater than max makes the parent run backwards.
	 */
	private double startProgress;
	private double endProgress;

	/**
	 * Create a new SubProgressMonitor that is a view on the given monitor.
   * @param monitor the monitor to update.
   * @param min the range of progress minimum.
   * @param max the range of progress maximum.
   */
	public SubProgressMonitor(ProgressMeter monitor, double min, double max) {
		this.monitor = monitor;
		startProgress = min;
		endProgress = max;
  } 

  /**
   * Update the progress monitor bounded within this minimum/maximum.
   * @param prog the percent completed in this range.
   */
  public void progress(double prog) {
  	//translate the progress to our range.
		monitor.completed(startProgress +(endProgress - startProgress) * prog);
	}

  /**
   * Update the message. This is just forwarded to our parent.
   * @param msg the new message
   */
  public void message(String msg) {
    monitor.message(msg);
  }

  /**
   * Update the message. This is just forwarded to our parent.
   * @param msg the new message.
   * @param kind the kind of message.
   */
  public void message(String msg, int kind) {
  	monitor.message(msg, kind);
	}

  /**
   * Update the title. This is just forwarded to our parent.
   * @param msg the new title.
   */
  public void title(String msg) {
  	monitor.title(msg);
  }

  /**
   * Post an object.  This will simply forward this object
   * to our parent
   * @param obj some object.
   */
  public void post(Object obj) {
  	monitor.post(obj);
  }

	/**
	 * Has the process been canceled.
   * @return <tt>true</tt> if something should be canceled.
		 */
	public boolean isInterrupted() {
		// Interruption belongs to the parent, so every sub-monitor on the same parent reports the
		// same state.
		return monitor.isInterrupted();
	}
}
