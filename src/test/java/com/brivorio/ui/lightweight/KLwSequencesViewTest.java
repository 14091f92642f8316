/*
 * Checks the sequences window on scripts.xml: a sequence chosen by clicking its toggle, then
 * merged through the last UserItemCombo or deleted, and the tick labels of the script chooser's
 * slider. show loads the project, populates the view on an 800 by 400 desktop and collects the
 * ActionCheckbox toggles and KLwButtons in tree order. The indexes the tests use therefore depend
 * on the order in which the view adds its children. The History shared by the view records the
 * undo steps each action takes.
 */
package com.brivorio.ui.lightweight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.ObjectModel;
import com.brivorio.master.model.SequenceModel;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;
import org.zaval.lw.LwBorderLayout;
import org.zaval.lw.LwCheckbox;
import org.zaval.lw.LwComponent;
import org.zaval.lw.LwPanel;
import org.zaval.lw.LwSlider;

/**
 * The sequences window on the sequences of scripts.xml (lift, then tint), as SequencesView holds
 * it: a sequence chosen by a click, moved, merged and deleted, and the script chooser's slider.
 */
public class KLwSequencesViewTest
{
    /**
     * A SequenceEditor whose edit does nothing and whose newSequence returns null; no test here
     * edits or creates a sequence through it.
     */
    static final SequenceEditor NO_EDITOR = new SequenceEditor() {
        public void edit(SequenceModel seq)
        {
        }

        public SequenceModel newSequence(ObjectModel scene, boolean group)
        {
            return null;
        }
    };

    /** The components of a type under c, in tree order */
    static Vector find(LwComponent c, Class type, Vector found)
    {
        // c itself is added before its children, so siblings appear in panel order; only LwPanel
        // children are descended into.
        if (type.isInstance(c))
            found.addElement(c);
        if (c instanceof LwPanel)
            for (int i = 0; i < ((LwPanel)c).count(); i++)
                find((LwComponent)((LwPanel)c).get(i), type, found);
        return found;
    }

    MasterModel m;
    /**
     * JUnit makes a new instance for each test method, so every test gets its own history, driver
     * and view.
     */
    KLwScriptViewTest.History history = new KLwScriptViewTest.History();
    LwDriver d = new LwDriver(800, 400);
    KLwSequencesView v = new KLwSequencesView(history, NO_EDITOR);
    Vector toggles, buttons;

    void show() throws Exception
    {
        m = KLwScriptViewTest.read("/model/scripts.xml");
        d.desktop.setLwLayout(new LwBorderLayout());
        d.desktop.add(LwBorderLayout.CENTER, v);
        // Populated after the view is on the desktop, then validated so the clicks below land on
        // laid-out components.
        v.populate(m);
        d.host.validate();
        toggles = find(v, ActionCheckbox.class, new Vector());
        buttons = find(v, KLwButton.class, new Vector());
    }

    @Test
    public void aSequenceClickedEnablesMovingAndMergesUnderAnotherUndoably() throws Exception
    {
        show();
        // moveUp, moveDown and sort end the view.
        KLwButton moveUp = (KLwButton)buttons.elementAt(buttons.size() - 3);
        assertFalse(moveUp.isEnabled());
        // Toggle 1 is tint, the second of the two sequences.
        d.click((LwComponent)toggles.elementAt(1), 3, 3);
        assertTrue(moveUp.isEnabled());

        // The merge combo offers lift; picking it nests tint under lift.
        SequenceModel tint = m.getSequences().getSequence("tint");
        // The merge combo is the last UserItemCombo in tree order; its list row 1 picks lift.
        UserItemCombo merge = (UserItemCombo)find(v, UserItemCombo.class, new Vector()).lastElement();
        d.click(merge, 5, 5);
        d.click((LwComponent)merge.getList().get(1), 3, 3);
        // Only lift is left at the top level, with tint among its sub-sequences.
        assertEquals(1, m.getSequences().getSequence().size());
        assertTrue(m.getSequences().getSequence("lift").getSubSequences(null).contains(tint));
        assertEquals("[undoMergeSequences, commit]", history.steps.toString());
    }

    @Test
    public void deleteTakesTheClickedSequenceOutOfTheProjectAndItsScriptsUndoably() throws Exception
    {
        show();
        d.click((LwComponent)toggles.elementAt(1), 3, 3);
        // Deleting tint also takes it out of the init script and records a single undo step.
        v.deleteSelected();
        assertNull(m.getSequences().getSequence("tint"));
        assertFalse(m.getScripts().getScript("init").actsOnSequence("tint"));
        assertEquals("[undoDeleteSequence, commit]", history.steps.toString());
    }

    @Test
    public void scriptSliderTicksShowTheirOwnSeconds() throws Exception
    {
        show();
        // The bookmark combo's last entry opens the script chooser; the user-defined tour lasts 3 s.
        UserItemCombo bookmarks = v.bookmarkCombo;
        d.click(bookmarks, 5, 5);
        d.click((LwComponent)bookmarks.getList().get(1), 3, 3);
        // dialog is private to KLwSequencesView, so the test reads it by reflection.
        Field dialog = KLwSequencesView.class.getDeclaredField("dialog");
        dialog.setAccessible(true);
        LwComponent w = (LwComponent)dialog.get(v);
        // Checkbox 1 of the dialog and script row 0 pick the 3 s tour named above.
        d.click((LwComponent)find(w, LwCheckbox.class, new Vector()).elementAt(1), 3, 3);
        UserItemCombo scripts = (UserItemCombo)find(w, UserItemCombo.class, new Vector()).firstElement();
        d.click(scripts, 5, 5);
        d.click((LwComponent)scripts.getList().get(0), 3, 3);
        d.host.validate();

        // The dark blue names, told apart by the columns they take: under the ticks 0 (with the
        // title over it), 1, 2 and 3, each its own.
        LwSlider slider = (LwSlider)find(w, LwSlider.class, new Vector()).firstElement();
        // The slider is painted off screen into an RGB image to read its labels back as pixels.
        BufferedImage image = new BufferedImage(slider.getWidth(), slider.getHeight(), BufferedImage.TYPE_INT_RGB);
        slider.paint(image.getGraphics());
        Hashtable names = new Hashtable();
        StringBuffer name = new StringBuffer();
        // A pixel counts as blue where its blue byte exceeds its red one by more than 60. A run of
        // columns holding such pixels is one name, keyed by each column's offset from the run's
        // left edge and its blue rows, so only labels painted alike share a key. x runs one past
        // the width, where the column stays empty, so a run touching the right edge is still
        // stored.
        for (int x = 0, left = 0; x <= image.getWidth(); x++) {
            StringBuffer column = new StringBuffer();
            for (int y = 0; x < image.getWidth() && y < image.getHeight(); y++) {
                int p = image.getRGB(x, y);
                if ((p & 255) > (p >> 16 & 255) + 60)
                    column.append(' ').append(y);
            }
            if (column.length() > 0) {
                if (name.length() == 0)
                    left = x;
                name.append(x - left).append(':').append(column).append(';');
            }
            else if (name.length() > 0) {
                names.put(name.toString(), name.toString());
                name.setLength(0);
            }
        }
        // Four distinct shapes mean the labels 0 to 3 each come out differently; identical labels
        // would collapse into one key.
        assertEquals(4, names.size());
    }
}
