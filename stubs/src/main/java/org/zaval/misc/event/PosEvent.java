/*
 * Stand-in for the outside lightweight GUI toolkit org.zaval (LwVCL), which no registry serves.
 * Written from the project's own callers: only what they use.
 */
package org.zaval.misc.event;

import java.util.EventObject;

/**
 * The position of a PosController moved.
 */
public class PosEvent extends EventObject
{
    public PosEvent(Object src)
    {
        super(src);
    }
}
