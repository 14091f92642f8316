package com.brivorio.ui.progress;

/**
 * Generic progress message indicator
 */

public interface ProgressMeter extends ProgressDisplay
{
    /**
     * Let 'completed' be reported at most once per this period in milliseconds.  Calls beyond this
     * will be subject to 'downsampling', that is, they will be discarded with no effect.
     */
    public void setInterval (int period_msec);

    /**
     * A message saying what is about to happen. and parameters which map subrange of 0..1 onto
     * subrange of 0..1
     */
    public void start (String msg, double startPc, double endPc);

    /**
     *  A subrange of 0..1
     *  Pannel should discard this info if progress has been called more recently
     */
    public void completed (double pc);
}
