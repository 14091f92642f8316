/*
 * Stand-in for the outside lightweight GUI toolkit org.zaval (LwVCL), which no registry serves.
 * Written from the project's own callers: only what they use.
 */
package org.zaval.lw;

import org.zaval.lw.event.LwActionEvent;
import org.zaval.lw.event.LwActionListener;
import org.zaval.lw.event.LwActionSupport;

/**
 * Turns a switchable on and off, and tells its action listeners (the event's source and data are
 * the switchable).
 */
public class LwSwitchManager
{
    private LwActionSupport actions = new LwActionSupport();

    public void setState(Switchable s, boolean on)
    {
        if (s.getState() == on)
            return;
        s.switched(on);
        fire(s);
    }

    protected void fire(Switchable s)
    {
        actions.perform(new LwActionEvent(s, s));
    }

    public void addActionListener(LwActionListener l)
    {
        actions.addListener(l);
    }

    public void removeActionListener(LwActionListener l)
    {
        actions.removeListener(l);
    }
}
