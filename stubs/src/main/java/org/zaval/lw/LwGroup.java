/*
 * Stand-in for the outside lightweight GUI toolkit org.zaval (LwVCL), which no registry serves.
 * Written from the project's own callers: only what they use.
 */
package org.zaval.lw;

/**
 * A switch manager that keeps at most one of its switchables on, as for radio boxes.
 */
public class LwGroup extends LwSwitchManager
{
    private Switchable selected;

    public Switchable getSelected()
    {
        return selected;
    }

    public void setSelected(Switchable s)
    {
        if (s != null)
            setState(s, true);
        else if (selected != null)
            setState(selected, false);
    }

    public void setState(Switchable s, boolean on)
    {
        if (on) {
            if (s == selected)
                return;
            Switchable prev = selected;
            selected = s;
            if (prev != null)
                prev.switched(false);
            s.switched(true);
            fire(s);
        }
        else if (s == selected) {
            selected = null;
            s.switched(false);
            fire(s);
        }
    }
}
