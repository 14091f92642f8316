/*
 * Writes progress events as text. Percentages build up on one open line, while each message and
 * each title banner ends that line, and every call flushes the writer.
 */
package com.brivorio.ui.progress;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

/**
 * Send progrss message to print stream
 */

public class PrintProgressDisplay implements ProgressDisplay
{
    /**
     * True while a progress line has been started but not yet ended by a newline.
     */
    private boolean lineOpen = false;
    private PrintWriter writer;


    public PrintProgressDisplay(OutputStream ostr)
    {
        this(new PrintWriter(new OutputStreamWriter(ostr)));
    }


    public PrintProgressDisplay(PrintWriter out)
    {
        this.writer = out;
    }


    public void progress(double prog)
    {
        // convert from 0..1 to 0..100
        int pc = (int)(prog * 100.0);
        // The value is truncated and clamped: 0.456 gives 45 and 1.2 gives 100.
        if (pc > 100)
            pc = 100;
        else if (pc < 0)
            pc = 0;

        // The label is written once per line, so three calls print "Progress :      10% 20% 30%".
        if (!lineOpen)
            writer.print("Progress :     ");
        writer.print(" " + pc + "%");
        lineOpen = true;
        writer.flush();
    }


    public void message(String msg, int kind)
    {
        //TBD distingush different kinds of message
        writer.println(msg);
        lineOpen = false;
        writer.flush();
    }


    public void message(String msg)
    {
        message(msg, MSG_INFO);
    }


    public void title(String title)
    {
        writer.println("/******************************");
        writer.println(" * " + title);
        writer.println(" ******************************/");
        lineOpen = false;
        writer.flush();
    }


    public void post(Object obj)
    {
    }


    public boolean isInterrupted()
    {
        return false;
    }
}
