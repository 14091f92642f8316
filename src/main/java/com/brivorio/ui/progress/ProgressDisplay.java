/*
 * Receiver of progress events: a 0..1 fraction, messages tagged with one of the three kind codes,
 * a title, posted objects and an interruption query.
 */
package com.brivorio.ui.progress;

/**
 * Generic progress message indicator
 */

public interface ProgressDisplay
{
    public static final int MSG_INFO = 0;
    public static final int MSG_WARNING = 1;
    public static final int MSG_ERROR = 2;

    void progress(double prog);
    void message(String msg, int kind);
    void message(String msg);
    void title(String title);
    void post(Object obj);
    boolean isInterrupted();
}
