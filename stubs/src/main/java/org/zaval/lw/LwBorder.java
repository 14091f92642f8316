/*
 * Stand-in for the outside lightweight GUI toolkit org.zaval (LwVCL), which no registry serves.
 * Written from the project's own callers: only what they use.
 */
package org.zaval.lw;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;

/**
 * A border: 1 a plain line, 2 raised, 3 sunken, 4 a thin sunken line.
 */
public class LwBorder extends LwView
{
    public static final int PLAIN = 1, RAISED = 2, SUNKEN = 3, SUNKEN2 = 4;

    private int kind;

    public LwBorder(int kind)
    {
        this.kind = kind;
    }

    public void paint(Graphics g, int x, int y, int w, int h, Drawable d)
    {
        int x2 = x + w - 1, y2 = y + h - 1;
        if (kind == PLAIN) {
            g.setColor(Color.gray);
            g.drawRect(x, y, w - 1, h - 1);
            return;
        }
        Color light = Color.white, dark = Color.gray;
        if (kind != RAISED) {
            light = Color.gray;
            dark = Color.white;
        }
        g.setColor(light);
        g.drawLine(x, y, x2, y);
        g.drawLine(x, y, x, y2);
        g.setColor(dark);
        g.drawLine(x2, y, x2, y2);
        g.drawLine(x, y2, x2, y2);
        if (kind == SUNKEN2)
            return;
        g.setColor(Color.darkGray);
        if (kind == RAISED) {
            g.drawLine(x2 - 1, y + 1, x2 - 1, y2 - 1);
            g.drawLine(x + 1, y2 - 1, x2 - 1, y2 - 1);
        }
        else {
            g.drawLine(x + 1, y + 1, x2 - 1, y + 1);
            g.drawLine(x + 1, y + 1, x + 1, y2 - 1);
        }
    }

    public Insets getInsets()
    {
        int n = kind == PLAIN || kind == SUNKEN2 ? 1 : 2;
        return new Insets(n, n, n, n);
    }
}
