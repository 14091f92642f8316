/*
 * Stand-in for the outside lightweight GUI toolkit org.zaval (LwVCL), which no registry serves.
 * Written from the project's own callers: only what they use.
 */
package org.zaval.lw.event;

import java.util.EventObject;

/**
 * Base of the lightweight events: a source and an id.
 */
public class LwAWTEvent extends EventObject
{
    private int id;

    public LwAWTEvent(Object src, int id)
    {
        super(src);
        this.id = id;
    }

    public int getID()
    {
        return id;
    }
}
