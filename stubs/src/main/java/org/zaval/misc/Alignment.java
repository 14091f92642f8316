/*
 * Stand-in for the outside lightweight GUI toolkit org.zaval (LwVCL), which no registry serves.
 * Written from the project's own callers: only what they use.
 */
package org.zaval.misc;

import java.awt.Dimension;
import java.awt.Point;

/**
 * Places a size inside an area. ax: 1 left, 2 right, anything else centre. ay: 4 top, 8 bottom,
 * anything else centre.
 */
public class Alignment
{
    public static final int LEFT = 1, RIGHT = 2, TOP = 4, BOTTOM = 8;

    public static Point getLocation(Dimension size, int ax, int ay, Dimension area)
    {
        Point p = new Point();
        if (ax == LEFT)
            p.x = 0;
        else if (ax == RIGHT)
            p.x = area.width - size.width;
        else
            p.x = (area.width - size.width) / 2;
        if (ay == TOP)
            p.y = 0;
        else if (ay == BOTTOM)
            p.y = area.height - size.height;
        else
            p.y = (area.height - size.height) / 2;
        return p;
    }
}
