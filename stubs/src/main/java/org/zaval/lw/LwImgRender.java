/*
 * Stand-in for the outside lightweight GUI toolkit org.zaval (LwVCL), which no registry serves.
 * Written from the project's own callers: only what they use.
 */
package org.zaval.lw;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

/**
 * Paints an image stretched (1), tiled (2) or at its own size (3).
 */
public class LwImgRender extends LwRender
{
    public LwImgRender(Image img, int type)
    {
        super(img);
        this.type = type;
    }

    public Image getImage()
    {
        return (Image)target;
    }

    public void paint(Graphics g, int x, int y, int w, int h, Drawable d)
    {
        Image img = getImage();
        if (img == null)
            return;
        int iw = img.getWidth(null), ih = img.getHeight(null);
        if (iw <= 0 || ih <= 0)
            return;
        if (type == STRETCH)
            g.drawImage(img, x, y, w, h, null);
        else if (type == MOSAIC) {
            Graphics cg = g.create(x, y, w, h);
            for (int yy = 0; yy < h; yy += ih)
                for (int xx = 0; xx < w; xx += iw)
                    cg.drawImage(img, xx, yy, null);
            cg.dispose();
        }
        else
            g.drawImage(img, x, y, null);
    }

    protected Dimension calcPreferredSize()
    {
        Image img = getImage();
        if (img == null)
            return new Dimension();
        return new Dimension(Math.max(0, img.getWidth(null)), Math.max(0, img.getHeight(null)));
    }
}
