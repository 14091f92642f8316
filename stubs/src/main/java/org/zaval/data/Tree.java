/*
 * Stand-in for the outside lightweight GUI toolkit org.zaval (LwVCL), which no registry serves.
 * Written from the project's own callers: only what they use.
 */
package org.zaval.data;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A tree of items under one root.
 */
public class Tree
{
    private Item root;
    private Hashtable children = new Hashtable();

    public Tree(Item root)
    {
        this.root = root;
    }

    public Item getRoot()
    {
        return root;
    }

    public void add(Item parent, Item child)
    {
        Vector v = (Vector)children.get(parent);
        if (v == null)
            children.put(parent, v = new Vector());
        v.addElement(child);
    }

    /**
     * The children of an item in the order they were added; never null.
     */
    public Vector getChildren(Item item)
    {
        Vector v = (Vector)children.get(item);
        return v == null ? new Vector() : v;
    }
}
