package com.brivorio.ui.lightweight;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;

import org.zaval.lw.LwComponent;
import org.zaval.lw.LwDesktop;
import org.zaval.lw.LwToolkit;

/**
 * Drives a lightweight desktop headless: AWT mouse and key events handed to its component.
 */
class LwDriver
{
    final LwDesktop desktop = LwToolkit.createDesktop();
    final Component host = (Component)desktop;

    LwDriver(int w, int h)
    {
        host.setSize(w, h);
    }

    /** A press and release (a click) at (x, y) of a component. */
    void click(LwComponent c, int x, int y)
    {
        host.validate();
        Point p = LwToolkit.getRelLocation(x, y, c, desktop);
        mouse(MouseEvent.MOUSE_PRESSED, p);
        mouse(MouseEvent.MOUSE_RELEASED, p);
        mouse(MouseEvent.MOUSE_CLICKED, p);
    }

    private void mouse(int id, Point p)
    {
        host.dispatchEvent(new MouseEvent(host, id, 0, InputEvent.BUTTON1_DOWN_MASK, p.x, p.y, 1, false,
                                          MouseEvent.BUTTON1));
    }

    /** Types the characters of s. */
    void type(String s)
    {
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            key(KeyEvent.getExtendedKeyCodeForChar(ch), ch, 0);
        }
    }

    /**
     * Presses a key (with modifiers such as InputEvent.CTRL_DOWN_MASK); printable ones are typed.
     * Headless there is no keyboard focus, so the events go to the key listeners as AWT would
     * hand them to the focused component.
     */
    void key(int code, char ch, int modifiers)
    {
        KeyListener[] ls = host.getKeyListeners();
        for (int i = 0; i < ls.length; i++) {
            ls[i].keyPressed(new KeyEvent(host, KeyEvent.KEY_PRESSED, 0, modifiers, code, ch));
            if (ch != KeyEvent.CHAR_UNDEFINED)
                ls[i].keyTyped(new KeyEvent(host, KeyEvent.KEY_TYPED, 0, modifiers, KeyEvent.VK_UNDEFINED, ch));
            ls[i].keyReleased(new KeyEvent(host, KeyEvent.KEY_RELEASED, 0, modifiers, code, ch));
        }
    }
}
