/*
 * Stand-in for the outside lightweight GUI toolkit org.zaval (LwVCL), which no registry serves.
 * Written from the project's own callers: only what they use.
 */
package org.zaval.lw.event;

/**
 * A key pressed, typed or released. The key code is the AWT virtual key (for a typed key, the code
 * of the key pressed before it) and the mask holds the AWT modifiers (1 shift, 2 ctrl).
 */
public class LwKeyEvent extends LwAWTEvent
{
    public static final int KEY_PRESSED = 1;
    public static final int KEY_TYPED = 2;
    public static final int KEY_RELEASED = 3;

    private int code, mask;
    private char ch;

    public LwKeyEvent(Object src, int id, int code, char ch, int mask)
    {
        super(src, id);
        this.code = code;
        this.ch = ch;
        this.mask = mask;
    }

    public int getKeyCode()
    {
        return code;
    }

    public char getKeyChar()
    {
        return ch;
    }

    public int getMask()
    {
        return mask;
    }
}
