/*
 * Stand-in for the outside lightweight GUI toolkit org.zaval (LwVCL), which no registry serves.
 * Written from the project's own callers: only what they use.
 */
package org.zaval.lw;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import org.zaval.data.Text;
import org.zaval.data.TextModel;

/**
 * Paints the text of a text model in one line, left aligned and centred vertically; grey for a
 * disabled component.
 */
public class LwTextRender extends LwRender
{
    static final Font FONT = new Font("Dialog", Font.PLAIN, 12);
    private static Graphics measure;

    private Font font = FONT;
    private Color fg = Color.black;

    public LwTextRender(String s)
    {
        super(new Text(s));
    }

    public TextModel getTextModel()
    {
        return (TextModel)target;
    }

    public void setFont(Font f)
    {
        font = f;
    }

    public void setForeground(Color c)
    {
        fg = c;
    }

    public FontMetrics getFontMetrics()
    {
        return metrics(font);
    }

    static synchronized FontMetrics metrics(Font f)
    {
        if (measure == null)
            measure = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).getGraphics();
        return measure.getFontMetrics(f);
    }

    public void paint(Graphics g, int x, int y, int w, int h, Drawable d)
    {
        FontMetrics fm = metrics(font);
        g.setFont(font);
        g.setColor(d instanceof LwComponent && !LwToolkit.isEnabled((LwComponent)d) ? Color.gray : fg);
        g.drawString(getTextModel().getText(), x, y + (h - fm.getHeight()) / 2 + fm.getAscent());
    }

    protected Dimension calcPreferredSize()
    {
        FontMetrics fm = metrics(font);
        return new Dimension(fm.stringWidth(getTextModel().getText()), fm.getHeight());
    }
}
