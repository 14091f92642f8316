package com.brivorio.ui.progress;

/**
 * AbstractProgressMeter is abstract implementation of ProgressMeter interface.
 */

public abstract class AbstractProgressMeter implements ProgressMeter, ProgressDisplay
{
    private long interval;                // flush period in msec
    private double startPc, endPc;        // current task subrange
    private long lastTime;                // time at last flush in msec.
    private double lastPc;                // value if pc at last flush
    private String pendingTitle;
    private boolean titleSent;


    public AbstractProgressMeter()
    {
        // By default, reports come at most every 2000 ms.
        this(2000);
    }


    public AbstractProgressMeter(int msec)
    {
        interval = msec;
        lastTime = System.currentTimeMillis();
    }


    /**
     * Let 'completed' be reported at most once per this period in milliseconds. Calls beyond this
     * will be subject to 'downsampling', that is, they will be discarded with no effect.
     */
    public void setInterval(int period_msec)
    {
        interval = period_msec;
    }


    /**
     * A message saying what is about to happen, and parameters which map source range to target range.
     */
    public void start(String title, double bpc, double epc)
    {
        startPc = bpc;
        endPc = epc;
        lastTime = System.currentTimeMillis();
        pendingTitle = title;
        titleSent = false;
        // bpc - 1 is always below startPc. This sends the pending title and resets the display to
        // 0.
        completed(bpc - 1);
    }


    /**
     * Source subrange completed [0..1]
     * Panel should discard this info if progress has been called more recently
     */
    public void completed(double pc)
    {
        // The title goes out with the first report after start().
        if (!titleSent) {
            titleSent = true;
            title(pendingTitle);
        }
        // Values outside [startPc, endPc) jump to 0 or 1 without downsampling.
        if (pc < startPc) {
            lastPc = startPc;
            progress(0);
            return;
        }
        if (pc >= endPc) {
            lastPc = endPc;
            progress(1);
            return;
        }
        if (endPc == startPc) {
            progress(1);
            return;
        }

        long current = lastTime;
        // Reports when interval is 0, when interval ms have passed, or when pc has advanced 1% of
        // the range. For example, a range of 0..1000 also reports after every 10 units.
        if (interval == 0 || (current = System.currentTimeMillis()) - lastTime >= interval ||
            pc >= lastPc + 0.01 * (endPc - startPc)) {
            lastTime = current;
            // Maps pc into 0..1. For example, start 200, end 600 and pc 300 give 0.25.
            double percent = (pc - startPc) / (endPc - startPc);

            // clip percent to target range 0..1
            if (percent < 0)
                percent = 0;
            else if (percent > 1)
                percent = 1;
            lastPc = pc;
            progress(percent);
        }
    }


    public void message(String msg)
    {
        message(msg, MSG_INFO);
    }


    abstract public void progress(double prog);
    abstract public void message(String msg, int kind);
    abstract public void title(String title);
    abstract public void post(Object obj);
    abstract public boolean isInterrupted();
}
