package com.brivorio.ui.progress;

/**
 * A task that ProgressDialog runs off the event thread.
 */
public interface KRunnable extends Runnable
{
}
