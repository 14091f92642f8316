/*
 * Stand-in for the outside lightweight GUI toolkit org.zaval (LwVCL), which no registry serves.
 * Written from the project's own callers: only what they use.
 */
package org.zaval.lw.event;

/**
 * An item selected or deselected at an index of a list, tree or grid.
 */
public class LwSelectionEvent extends LwAWTEvent
{
    public static final int SELECTED = 1;
    public static final int DESELECTED = 2;

    private int index, count;

    public LwSelectionEvent(Object src, int id, int index, int count)
    {
        super(src, id);
        this.index = index;
        this.count = count;
    }

    public int getIndex()
    {
        return index;
    }

    public int getCount()
    {
        return count;
    }
}
