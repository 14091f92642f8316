/*
 * Stand-in for the outside lightweight GUI toolkit org.zaval (LwVCL), which no registry serves.
 * Written from the project's own callers: only what they use.
 */
package org.zaval.data.event;

import java.util.EventObject;

/**
 * Text inserted, removed or replaced (updated) in a text model.
 */
public class TextEvent extends EventObject
{
    public static final int INSERTED = 1;
    public static final int REMOVED = 2;
    public static final int UPDATED = 3;

    private int id;

    public TextEvent(Object src, int id)
    {
        super(src);
        this.id = id;
    }

    public int getID()
    {
        return id;
    }
}
