/*
 * Fans each progress event out to a list of displays. The range mapping and downsampling of start
 * and completed come from AbstractProgressMeter, which then calls progress here. Displays are
 * called in the order they were added, and with no displays the events are dropped.
 */
package com.brivorio.ui.progress;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Delegates progress messages to a set of display handlers
 */

public class ProgressBroadcaster extends AbstractProgressMeter
{
    private Vector displays = new Vector();


    public ProgressBroadcaster()
    {
    }


    public ProgressBroadcaster(ProgressDisplay display)
    {
        this();
        addProgressDisplay(display);
    }


    public void addProgressDisplay(ProgressDisplay display)
    {
        // Null displays and displays already in the list are ignored, so no display receives an
        // event twice.
        if (display != null && !displays.contains(display))
            displays.addElement(display);
    }


    public void removeProgressDisplay(ProgressDisplay display)
    {
        displays.removeElement(display);
    }


    public void progress(double prog)
    {
        Enumeration e = displays.elements();
        while (e.hasMoreElements())
            ((ProgressDisplay)e.nextElement()).progress(prog);
    }


    public void message(String msg, int kind)
    {
        Enumeration e = displays.elements();
        while (e.hasMoreElements())
            ((ProgressDisplay)e.nextElement()).message(msg, kind);
    }


    public void title(String ttl)
    {
        Enumeration e = displays.elements();
        while (e.hasMoreElements())
            ((ProgressDisplay)e.nextElement()).title(ttl);
    }


    public void post(Object obj)
    {
        Enumeration e = displays.elements();
        while (e.hasMoreElements())
            ((ProgressDisplay)e.nextElement()).post(obj);
    }


    /**
     * One display reporting an interruption is enough; an empty list reports false.
     */
    public boolean isInterrupted()
    {
        Enumeration e = displays.elements();
        while (e.hasMoreElements())
            if (((ProgressDisplay)e.nextElement()).isInterrupted())
                return true;
        return false;
    }
}
