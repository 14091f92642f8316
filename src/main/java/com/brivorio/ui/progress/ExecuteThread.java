/*
 * Worker thread that runs one task with a progress meter and then hides its owning dialog,
 * whatever the task's outcome.
 */
package com.brivorio.ui.progress;

class ExecuteThread extends Thread
{
    private ProgressTask task = null;
    private ProgressMeter meter = null;
    private Object[] args = null;
    private final ProgressDialog owner;


    public ExecuteThread(ProgressDialog owner, ProgressTask task, ProgressMeter meter, Object[] args)
    {
        super();
        this.owner = owner;
        this.task = task;
        // Without a meter, progress goes to standard output.
        if (meter == null)
            meter = new ProgressBroadcaster(new PrintProgressDisplay(System.out));
        this.meter = meter;
        this.args = args;
        setPriority(Thread.currentThread().getPriority() - 1);
    }


    public void run()
    {
        if (task == null)
            return;
        // Catching Throwable lets owner.hide() run even when the task fails, so the dialog still
        // closes.
        try {
            // run task
            task.run(meter, args);
        }
        catch (Throwable e) {
            System.err.println(e);
            e.printStackTrace();
        }

        owner.hide();
    }

}
