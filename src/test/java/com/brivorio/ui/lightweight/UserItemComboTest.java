/*
 * Checks that choosing rows of a UserItemCombo's drop-down list reaches listeners added to the
 * combo, with the combo as the event source and getSelectedUserItem already updated when selected
 * is heard.
 */
package com.brivorio.ui.lightweight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Vector;

import org.junit.Test;
import org.zaval.lw.LwBorderLayout;
import org.zaval.lw.LwComponent;
import org.zaval.lw.event.LwSelectionEvent;
import org.zaval.lw.event.LwSelectionListener;

/**
 * Picking a row of a UserItemCombo's drop-down list reaches the combo's own listeners.
 */
public class UserItemComboTest
{
    @Test
    public void pickingARowTellsTheComboListenersWithTheComboAsSource()
    {
        LwDriver d = new LwDriver(200, 150);
        final UserItemCombo combo = new UserItemCombo();
        // Each row pairs a shown name with a user item; the B and R in the expected events are
        // user items.
        combo.add("red", "R");
        combo.add("green", "G");
        combo.add("blue", "B");
        final Vector heard = new Vector();
        combo.addLwSelectionListener(new LwSelectionListener() {
            public void selected(LwSelectionEvent e)
            {
                heard.addElement("selected " + e.getIndex() + " " + combo.getSelectedUserItem());
                assertSame(combo, e.getSource());
            }

            public void deselected(LwSelectionEvent e)
            {
                heard.addElement("deselected " + e.getIndex());
                assertSame(combo, e.getSource());
            }
        });
        d.desktop.setLwLayout(new LwBorderLayout());
        d.desktop.add(LwBorderLayout.NORTH, combo);

        // Each pick opens the list with a click on the combo, then clicks a row of it.
        d.click(combo, 5, 5);
        d.click((LwComponent)combo.getList().get(2), 3, 3);
        d.click(combo, 5, 5);
        d.click((LwComponent)combo.getList().get(0), 3, 3);

        // Choosing row 0 while row 2 is selected first deselects 2, then selects 0.
        assertEquals("[selected 2 B, deselected 2, selected 0 R]", heard.toString());
        assertEquals("R", combo.getSelectedUserItem());
    }
}
