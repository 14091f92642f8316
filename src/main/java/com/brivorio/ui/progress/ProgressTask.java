package com.brivorio.ui.progress;

/**
 * interface for dialog to run
 */

public interface ProgressTask
{
    /**
     * Runs the work. It should report through meter and poll meter.isInterrupted().
     */
    void run(ProgressMeter meter, Object[] args);
}
