/*
 * Stand-in for the outside lightweight GUI toolkit org.zaval (LwVCL), which no registry serves.
 * Written from the project's own callers: only what they use.
 */
package org.zaval.data;

/**
 * A node of a tree model, holding one value.
 */
public class Item
{
    private Object value;

    public Item()
    {
        this(null);
    }

    public Item(Object value)
    {
        this.value = value;
    }

    public Object getValue()
    {
        return value;
    }

    public String toString()
    {
        return value == null ? "" : value.toString();
    }
}
