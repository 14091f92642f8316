/*
 * Stand-in for the outside lightweight GUI toolkit org.zaval (LwVCL), which no registry serves.
 * Written from the project's own callers: only what they use.
 */
package org.zaval.misc;

import java.util.Vector;

import org.zaval.misc.event.PosEvent;
import org.zaval.misc.event.PosListener;

/**
 * A position (offset) over the lines that its PosInfo describes; -1 is no position. Without a
 * PosInfo each offset is a line of its own.
 */
public class PosController
{
    private int offset = -1;
    private PosInfo info;
    private Vector listeners = new Vector(1);

    public PosController(PosInfo info)
    {
        this.info = info;
    }

    public int getOffset()
    {
        return offset;
    }

    public void setOffset(int o)
    {
        if (o < 0)
            o = -1;
        else if (info != null && o > info.getMaxOffset())
            o = info.getMaxOffset();
        if (o == offset)
            return;
        offset = o;
        PosEvent e = new PosEvent(this);
        Object[] ls = listeners.toArray();
        for (int i = 0; i < ls.length; i++)
            ((PosListener)ls[i]).posChanged(e);
    }

    public void clearPos()
    {
        setOffset(-1);
    }

    /**
     * The line that holds the offset, or -1 with no position.
     */
    public int getCurrentLine()
    {
        if (offset < 0 || info == null)
            return offset;
        int o = offset;
        for (int line = 0; line < info.getLines(); line++) {
            o -= info.getLineSize(line);
            if (o < 0)
                return line;
        }
        return info.getLines() - 1;
    }

    public void addPosListener(PosListener l)
    {
        if (!listeners.contains(l))
            listeners.addElement(l);
    }
}
