/*
 * Opens a text-input KLwOptionPane over a panel on an LwDriver desktop, drives it with typed keys
 * and clicks, and checks the answers it reports through a CompletionListener. Each answer is
 * stored as context, option and value in order of arrival, so a test that opens several panes
 * reads answers at indices 0, 1 and 2. The button helper finds a pane's buttons by their label
 * text.
 */
package com.brivorio.ui.lightweight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.Vector;

import org.junit.Test;
import org.zaval.lw.LwBorderLayout;
import org.zaval.lw.LwComponent;
import org.zaval.lw.LwContainer;
import org.zaval.lw.LwImgRender;
import org.zaval.lw.LwLabel;
import org.zaval.lw.LwPanel;
import org.zaval.lw.LwToolkit;

import com.brivorio.master.CompletionListener;

/**
 * A KLwOptionPane opened on a desktop answers with the option pressed and the text typed.
 */
public class KLwOptionPaneTest
{
    /**
     * JUnit creates a new instance for each test method, so answers starts empty in each test.
     */
    private final Vector answers = new Vector();
    private final CompletionListener listener = new CompletionListener() {
        public void complete(Object context, Object option, Object value)
        {
            answers.addElement(new Object[] { context, option, value });
        }
    };

    private KLwOptionPane open(LwDriver d, Object[] options)
    {
        KLwOptionPane.setBg(new LwImgRender(null, 2));
        LwPanel root = new LwPanel();
        d.desktop.setLwLayout(new LwBorderLayout());
        d.desktop.add(LwBorderLayout.CENTER, root);
        // The pane starts with the text "ab" and the context "ctx"; typing "c" afterwards must
        // give "abc", so the caret starts after the initial text.
        return KLwOptionPane.showOptionDialog(root, "Title", "Name?", KLwOptionPane.PLAIN_MESSAGE, null,
                                              options, KLwOptionPane.TEXT_INPUT, "ab", listener, "ctx");
    }

    static LwComponent button(LwContainer p, String text)
    {
        // Depth first; a KLwButton is expected to hold its LwLabel as its first child, and a
        // subtree that has the button is searched twice.
        for (int i = 0; i < p.count(); i++) {
            LwComponent c = (LwComponent)p.get(i);
            if (c instanceof KLwButton && text.equals(((LwLabel)((LwContainer)c).get(0)).getText()))
                return c;
            if (c instanceof LwContainer && button((LwContainer)c, text) != null)
                return button((LwContainer)c, text);
        }
        return null;
    }

    @Test
    public void answersTheButtonPressedWithTheTextTyped()
    {
        LwDriver d = new LwDriver(400, 300);
        KLwOptionPane pane = open(d, KLwOptionPane.OK_CANCEL_OPTIONS);
        d.type("c");

        // the pane is painted on the desktop, its caption in the active colour
        BufferedImage img = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        d.host.paint(img.getGraphics());
        // The image covers the whole desktop, so a point inside the pane is converted to desktop
        // coordinates before sampling.
        Point p = LwToolkit.getRelLocation(5, 5, pane, d.desktop);
        assertEquals(KLwOptionPane.activeCaptionColor.getRGB(), img.getRGB(p.x, p.y));

        d.click(button(pane, KLwOptionPane.CANCEL_OPTION), 4, 4);
        Object[] a = (Object[])answers.elementAt(0);
        assertEquals("ctx", a[0]);
        assertSame(KLwOptionPane.CANCEL_OPTION, a[1]);
        assertEquals("abc", a[2]);
        // Pressing Cancel detaches the pane from its parent.
        assertNull(pane.getLwParent());
    }

    @Test
    public void enterAnswersOkEscapeClosesAndApplyKeepsThePaneOpen()
    {
        LwDriver d = new LwDriver(400, 300);
        KLwOptionPane pane = open(d, KLwOptionPane.OK_CANCEL_OPTIONS);
        // Enter with no button clicked answers OK.
        d.key(KeyEvent.VK_ENTER, '\n', 0);
        assertSame(KLwOptionPane.OK_OPTION, ((Object[])answers.elementAt(0))[1]);

        pane = open(d, KLwOptionPane.OK_CANCEL_OPTIONS);
        // Escape answers CLOSED_OPTION rather than CANCEL_OPTION and removes the pane.
        d.key(KeyEvent.VK_ESCAPE, (char)27, 0);
        assertSame(KLwOptionPane.CLOSED_OPTION, ((Object[])answers.elementAt(1))[1]);
        assertNull(pane.getLwParent());

        pane = open(d, KLwOptionPane.OK_APPLY_CANCEL_OPTIONS);
        d.click(button(pane, KLwOptionPane.APPLY_OPTION), 4, 4);
        assertSame(KLwOptionPane.APPLY_OPTION, ((Object[])answers.elementAt(2))[1]);
        // Apply reports an answer but leaves the pane attached and open.
        assertNotNull(pane.getLwParent());
    }
}
