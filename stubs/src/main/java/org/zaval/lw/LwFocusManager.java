/*
 * Stand-in for the outside lightweight GUI toolkit org.zaval (LwVCL), which no registry serves.
 * Written from the project's own callers: only what they use.
 */
package org.zaval.lw;

import java.util.Vector;

import org.zaval.lw.event.LwFocusEvent;
import org.zaval.lw.event.LwFocusListener;

/**
 * Knows the component that has the keyboard focus and tells the one that loses it and the one
 * that gains it (its focus listeners, then itself if it is a focus listener).
 */
public class LwFocusManager extends LwManager
{
    public static LwFocusManager manager = new LwFocusManager();

    private LwComponent owner;

    public LwComponent getFocusOwner()
    {
        return owner;
    }

    public void requestFocus(LwComponent c)
    {
        if (c == owner)
            return;
        LwComponent old = owner;
        owner = c;
        if (old != null) {
            fire(old, false);
            old.repaint();
        }
        if (c != null) {
            fire(c, true);
            c.repaint();
        }
    }

    private void fire(LwComponent c, boolean gained)
    {
        LwFocusEvent e = new LwFocusEvent(c, gained ? LwFocusEvent.FOCUS_GAINED : LwFocusEvent.FOCUS_LOST);
        Object[] ls = c instanceof LwTextField ? ((LwTextField)c).focusListeners.toArray() : new Object[0];
        for (int i = 0; i <= ls.length; i++) {
            Object l = i < ls.length ? ls[i] : c;
            if (!(l instanceof LwFocusListener))
                continue;
            if (gained)
                ((LwFocusListener)l).focusGained(e);
            else
                ((LwFocusListener)l).focusLost(e);
        }
    }
}
