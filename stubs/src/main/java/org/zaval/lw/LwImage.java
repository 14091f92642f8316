/*
 * Stand-in for the outside lightweight GUI toolkit org.zaval (LwVCL), which no registry serves.
 * Written from the project's own callers: only what they use.
 */
package org.zaval.lw;

import java.awt.Image;

/**
 * Shows a picture at its own size.
 */
public class LwImage extends LwCanvas
{
    public LwImage(Image img)
    {
        this(new LwImgRender(img, LwView.ORIGINAL));
    }

    public LwImage(LwImgRender r)
    {
        getViewMan(true).setView(r);
    }
}
