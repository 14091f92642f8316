/*
 * Lays out every child of a container against the same content area, so children overlap. Each
 * child keeps its preferred size unless fill bits stretch it, and all children are placed by one
 * shared horizontal and vertical alignment. The preferred size takes the widest width and the
 * tallest height over all children, each separately. The static helper builds a panel that uses
 * this layout with default settings, which stacks the given components on top of each other.
 */
package com.brivorio.ui.lightweight;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;

import org.zaval.lw.LayoutContainer;
import org.zaval.lw.Layoutable;
import org.zaval.lw.LwComponent;
import org.zaval.lw.LwLayout;
import org.zaval.lw.LwPanel;
import org.zaval.misc.Alignment;

/**
 * Aligning layout manager
 */

public class AlignmentLayout implements LwLayout
{
    private int alignX;
    private int alignY;
    /**
     * Bit 1 stretches each child to the content width and bit 2 to the content height; 3 does
     * both.
     */
    private int fillMode;


    public AlignmentLayout()
    {
        this(0,0,0);
    }


    public AlignmentLayout(int ax, int ay)
    {
        this(ax,ay,0);
    }


    public AlignmentLayout(int fill)
    {
        this(0,0,fill);
    }


    public AlignmentLayout(int ax, int ay, int fill)
    {
        alignX = ax;
        alignY = ay;
        fillMode = fill;
    }


    public void componentAdded(Object id, Layoutable lw, int index)
    {
    }


    public void componentRemoved(Layoutable lw, int index)
    {
    }


    /**
     * Insets are not added, and an empty container yields 0 by 0.
     */
    public Dimension calcPreferredSize(LayoutContainer c)
    {
        // find largest component
        Dimension dim = new Dimension(0,0);
        int count = c.count();
        for(int i = 0; i < count; i++) {
            Layoutable l = c.get(i);
            Dimension s = l.getPreferredSize();
            if(dim.width < s.width)
                dim.width = s.width;
            if(dim.height < s.height)
                dim.height = s.height;
        }
        return dim;
    }


    public void layout(LayoutContainer c)
    {
        Dimension size = c.getSize();
        Insets insets = c.getInsets();
        Point offs = c.getLayoutOffset();
        int top = insets.top + offs.y;
        int bottom = size.height - insets.bottom;
        int left = insets.left + offs.x;
        int right = size.width - insets.right;
        // size now holds the content area. Example: a 200x100 container with insets of 10 on every
        // side and zero offset gives left 10, top 10 and a 180x80 content area.
        size.width = right - left;
        size.height = bottom - top;

        int count = c.count();
        for(int i = 0; i < count; i++) {
            // compute location
            Layoutable l = c.get(i);
            Dimension psSize = l.getPreferredSize();
            if((fillMode & 1) != 0)
                psSize.width = size.width;
            if((fillMode & 2) != 0)
                psSize.height = size.height;

            // The location is relative to the content area, hence the shift by left and top.
            Point p = Alignment.getLocation(psSize,alignX,alignY,size);
            l.setLocation(p.x + left,p.y + top);
            l.setSize(psSize.width,psSize.height);
        }
    }


    public static LwPanel overlap(LwComponent[] components)
    {
        LwPanel p = new LwPanel();
        p.setLwLayout(new AlignmentLayout());
        for(int i = 0; i < components.length; i++)
            p.add(components[i]);
        return p;
    }
}
