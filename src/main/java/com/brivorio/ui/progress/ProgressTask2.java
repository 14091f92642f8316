package com.brivorio.ui.progress;

/**
 * This allows you to implement the run task directly and pass in
 * arguments in the constructor, which can be retrieved during the run.
 *<p>
 * This implements ProgressTask but allows convenience to implement
 * a simple run() method and retrieve set progress metering using getMonitor()
 * during a run.
 */
public abstract class ProgressTask2 implements Runnable, ProgressTask {
  /**
   * Replaced on each run(ProgressMeter, Object[]) call, so getArgs() returns the latest run's
   * array, or the constructor's array before the first run.
   */
  private Object args[];
  /**
   * Assigned only in run(ProgressMeter, Object[]). It stays null if run() is invoked directly
   * through Runnable before any such call.
   */
  private ProgressMeter monitor;

  /**
   * Construct a new ProgressTask that takes an array of arguments,
   * these can be retrieved during the run method call. getArgs()
   * @param monitor the progress monitor; it is not stored here, the
   *        monitor is set when the task is run.
   * @param args arguments to use on starting up.
   */
  public ProgressTask2(ProgressMeter monitor, Object args[]) {
      this.args = args;
  }

  /**
   * Returns the progress monitor set for this task.
   * @return the progressmonitor used for feedback
   */
  protected ProgressMeter getMonitor() {
      return monitor;
  }

  /**
   * Get the arguments for this task.
   * @return get arguments
   */
  protected final Object[] getArgs() {
      return args;
  }

  /**
   * Sets the arguments for this task, and runs.  The progress
   * monitor is set into <tt>getMonitor()</tt>
   * @param monitor the monitor to use for progress. 
   * @param args applicable arguments for this task.
   */
  public void run(ProgressMeter monitor, Object args[]) {
      // store the new progress arguments, and set the new monitor.
      this.args = args;
      // Must be assigned before run() so that the subclass body can read it through getMonitor().
      this.monitor = monitor;
      run();
  }

  /**
   * This is implemented as run like the <tt>Runnable</tt> interface.
   * See <tt>run(ProgressMeter, Object[])</tt>
   */
  public abstract void run();
}
