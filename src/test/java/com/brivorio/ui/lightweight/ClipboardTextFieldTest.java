package com.brivorio.ui.lightweight;

import static org.junit.Assert.assertEquals;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import org.junit.Test;
import org.zaval.lw.LwBorderLayout;
import org.zaval.lw.LwClipboardMan;

/**
 * A ClipboardTextField on a desktop taking typed keys, and cutting and pasting with Ctrl; a
 * DecimalSpin taking a pasted number.
 */
public class ClipboardTextFieldTest
{
    @Test
    public void takesTypedKeysAndCutsAndPastesWithCtrl()
    {
        LwClipboardMan.manager = new LwClipboardMan();
        LwDriver d = new LwDriver(300, 100);
        ClipboardTextField f = new ClipboardTextField("", 20);
        d.desktop.setLwLayout(new LwBorderLayout());
        d.desktop.add(LwBorderLayout.NORTH, f);

        d.click(f, 2, 2);
        d.type("max cut");
        assertEquals("max cut", f.getText());

        // Shift+Left three times selects "cut", Ctrl+X moves it to the clipboard
        for (int i = 0; i < 3; i++)
            d.key(KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED, InputEvent.SHIFT_DOWN_MASK);
        d.key(KeyEvent.VK_X, (char)24, InputEvent.CTRL_DOWN_MASK);
        assertEquals("max ", f.getText());
        assertEquals("cut", LwClipboardMan.manager.get());

        // Home, then Ctrl+V pastes at the caret
        d.key(KeyEvent.VK_HOME, KeyEvent.CHAR_UNDEFINED, 0);
        d.key(KeyEvent.VK_V, (char)22, InputEvent.CTRL_DOWN_MASK);
        assertEquals("cutmax ", f.getText());

        // Home, then Shift+Right three times selects "cut" with the caret at its end; Ctrl+V
        // replaces it
        d.key(KeyEvent.VK_HOME, KeyEvent.CHAR_UNDEFINED, 0);
        for (int i = 0; i < 3; i++)
            d.key(KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED, InputEvent.SHIFT_DOWN_MASK);
        LwClipboardMan.manager.put("new");
        d.key(KeyEvent.VK_V, (char)22, InputEvent.CTRL_DOWN_MASK);
        assertEquals("newmax ", f.getText());
    }

    @Test
    public void decimalSpinRoundsAPastedNegativeNumberToTheNearestStep()
    {
        LwClipboardMan.manager = new LwClipboardMan();
        LwDriver d = new LwDriver(300, 100);
        DecimalSpin s = new DecimalSpin(2);
        s.setBound(-100000, 100000);
        d.desktop.setLwLayout(new LwBorderLayout());
        d.desktop.add(LwBorderLayout.NORTH, s);

        d.click(s.getEditor(), 2, 2);
        LwClipboardMan.manager.put("-1.236");
        d.key(KeyEvent.VK_V, (char)22, InputEvent.CTRL_DOWN_MASK);
        assertEquals(-124, s.getValue());
    }
}
