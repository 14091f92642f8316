/*
 * Stand-in for the outside lightweight GUI toolkit org.zaval (LwVCL), which no registry serves.
 * Written from the project's own callers: only what they use.
 */
package org.zaval.lw;

import java.awt.Component;
import java.awt.PopupMenu;
import java.util.Hashtable;

/**
 * The AWT popup menus of components, shown on a right press over them or their children.
 */
public class LwPopupManager extends LwManager
{
    public static LwPopupManager manager = new LwPopupManager();

    private Hashtable popups = new Hashtable();

    public void setPopup(LwComponent c, PopupMenu m)
    {
        if (m == null)
            popups.remove(c);
        else
            popups.put(c, m);
    }

    boolean show(LwComponent target, Component host, int x, int y)
    {
        for (LwComponent c = target; c != null; c = c.getLwParent()) {
            PopupMenu m = (PopupMenu)popups.get(c);
            if (m == null)
                continue;
            if (m.getParent() != host) {
                if (m.getParent() instanceof Component)
                    ((Component)m.getParent()).remove(m);
                host.add(m);
            }
            m.show(host, x, y);
            return true;
        }
        return false;
    }
}
