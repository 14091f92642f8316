/*
 * Stand-in for the outside lightweight GUI toolkit org.zaval (LwVCL), which no registry serves.
 * Written from the project's own callers: only what they use.
 */
package org.zaval.lw;

import java.util.Hashtable;

/**
 * A view manager with views of its own by key (st.over, msb.0.enabled, ...), looked up before
 * the shared ones.
 */
public class LwAdvViewMan extends LwViewMan
{
    private Hashtable views = new Hashtable();

    public void put(String key, LwView v)
    {
        views.put(key, v);
    }

    protected LwView lookup(String key)
    {
        LwView v = (LwView)views.get(key);
        return v != null ? v : super.lookup(key);
    }
}
