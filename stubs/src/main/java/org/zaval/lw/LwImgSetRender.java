/*
 * Stand-in for the outside lightweight GUI toolkit org.zaval (LwVCL), which no registry serves.
 * Written from the project's own callers: only what they use.
 */
package org.zaval.lw;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

/**
 * Paints one piece (x, y, w, h) of an image holding several pictures.
 */
public class LwImgSetRender extends LwImgRender
{
    private int ix, iy, iw, ih;

    public LwImgSetRender(Image img, int x, int y, int w, int h, int type)
    {
        super(img, type);
        ix = x;
        iy = y;
        iw = w;
        ih = h;
    }

    public void paint(Graphics g, int x, int y, int w, int h, Drawable d)
    {
        Image img = getImage();
        if (img == null)
            return;
        if (type != STRETCH) {
            w = iw;
            h = ih;
        }
        g.drawImage(img, x, y, x + w, y + h, ix, iy, ix + iw, iy + ih, null);
    }

    protected Dimension calcPreferredSize()
    {
        return new Dimension(iw, ih);
    }
}
