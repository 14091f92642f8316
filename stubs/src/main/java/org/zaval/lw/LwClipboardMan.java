/*
 * Stand-in for the outside lightweight GUI toolkit org.zaval (LwVCL), which no registry serves.
 * Written from the project's own callers: only what they use.
 */
package org.zaval.lw;

/**
 * The clipboard of the text fields. This one keeps the object in memory; a subclass installed as
 * manager may hand on to the system clipboard.
 */
public class LwClipboardMan extends LwManager
{
    public static LwClipboardMan manager = new LwClipboardMan();

    private Object data;

    public Object get()
    {
        return data;
    }

    public void put(Object o)
    {
        data = o;
    }

    public void clear()
    {
        put(null);
    }
}
