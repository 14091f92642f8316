/*
 * Stand-in for the outside lightweight GUI toolkit org.zaval (LwVCL), which no registry serves.
 * Written from the project's own callers: only what they use.
 */
package org.zaval.lw;

import java.awt.Color;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.Hashtable;

import javax.imageio.ImageIO;

/**
 * Desktops, images and a few helpers.
 */
public class LwToolkit
{
    public static final Color BACK_COLOR = new Color(0xE6E6E2);
    public static final Color darkBlue = new Color(0, 0, 128);

    static LwDesktopImpl current;
    private static Hashtable images = new Hashtable();

    public static LwDesktop createDesktop()
    {
        return new LwDesktopImpl();
    }

    /**
     * The desktop that holds the component; for null, or a component on no desktop, the desktop
     * used last.
     */
    public static LwDesktop getDesktop(LwComponent c)
    {
        for (; c != null; c = c.getLwParent())
            if (c instanceof LwDesktop)
                return (LwDesktop)c;
        return current;
    }

    /**
     * An image beside a class. A missing or unreadable one is a blank (transparent) placeholder.
     */
    public static Image getImage(Class c, String name)
    {
        String key = c.getName() + "/" + name;
        Image img = (Image)images.get(key);
        if (img != null)
            return img;
        URL u = c.getResource(name);
        try {
            if (u != null)
                img = ImageIO.read(u);
        }
        catch (Exception e) {
        }
        if (img == null)
            img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        images.put(key, img);
        return img;
    }

    /** Forgets the images loaded. */
    public static void flush()
    {
        images.clear();
    }

    /**
     * The point (x, y) of component from, in the coordinates of component to.
     */
    public static Point getRelLocation(int x, int y, LwComponent from, LwComponent to)
    {
        Point a = absLocation(from), b = absLocation(to);
        return new Point(x + a.x - b.x, y + a.y - b.y);
    }

    static Point absLocation(LwComponent c)
    {
        Point p = new Point();
        for (; c != null && !(c instanceof LwDesktop); c = c.getLwParent()) {
            Point l = c.getLocation();
            p.translate(l.x, l.y);
        }
        return p;
    }

    /** True for the mask of the left (action) button. */
    public static boolean isActionMask(int mask)
    {
        return mask == 0 || (mask & InputEvent.BUTTON1_MASK) != 0;
    }

    /** A component is enabled when it and all its parents are. */
    static boolean isEnabled(LwComponent c)
    {
        for (; c != null && !(c instanceof LwDesktop); c = c.getLwParent())
            if (!c.isEnabled())
                return false;
        return true;
    }
}
