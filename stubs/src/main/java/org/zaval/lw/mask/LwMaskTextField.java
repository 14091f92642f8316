/*
 * Stand-in for the outside lightweight GUI toolkit org.zaval (LwVCL), which no registry serves.
 * Written from the project's own callers: only what they use.
 */
package org.zaval.lw.mask;

import java.awt.Point;

import org.zaval.lw.LwTextField;
import org.zaval.lw.event.LwKeyEvent;

/**
 * A text field whose text fits a mask, one mask character a place: x takes a hex digit, any
 * other mask character takes any character. A full field overwrites at the caret.
 */
public class LwMaskTextField extends LwTextField
{
    private String mask;

    public LwMaskTextField(String text, String mask)
    {
        super(text, mask.length());
        this.mask = mask;
    }

    public void setMask(String m)
    {
        mask = m;
        if (getText().length() > m.length())
            setText(getText().substring(0, m.length()));
    }

    public void keyTyped(LwKeyEvent e)
    {
        char ch = e.getKeyChar();
        if ((e.getMask() & 10) != 0 || ch < 32 || ch == 127)
            return;
        Point sel = getSelectionOffsets();
        if (sel != null)
            remove(sel.x, sel.y - sel.x);
        int p = getPosController().getOffset();
        if (p < 0 || p >= mask.length() || (mask.charAt(p) == 'x' && Character.digit(ch, 16) < 0))
            return;
        String t = getText();
        if (t.length() < mask.length())
            write(p, String.valueOf(ch));
        else {
            setText(t.substring(0, p) + ch + t.substring(p + 1));
            getPosController().setOffset(p + 1);
        }
    }
}
