/*
 * Stand-in for the outside lightweight GUI toolkit org.zaval (LwVCL), which no registry serves.
 * Written from the project's own callers: only what they use.
 */
package org.zaval.lw.event;

import java.util.Vector;

/**
 * A list of action listeners that an event is handed to in the order they were added.
 */
public class LwActionSupport
{
    private Vector listeners = new Vector(1);

    public void addListener(LwActionListener l)
    {
        if (!listeners.contains(l))
            listeners.addElement(l);
    }

    public void removeListener(LwActionListener l)
    {
        listeners.removeElement(l);
    }

    public void perform(LwActionEvent e)
    {
        Object[] ls = listeners.toArray();
        for (int i = 0; i < ls.length; i++)
            ((LwActionListener)ls[i]).actionPerformed(e);
    }
}
