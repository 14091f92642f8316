/*
 * Checks the script timeline view on the door project: the static tick helpers, keys edited
 * through the view and through mouse events on its Timeline, and playback driven by step. Each
 * scenario loads a fresh model through read and builds a KLwScriptView with a History that records
 * the undo calls. Where the mouse is used, the view is laid out on an LwDriver desktop and the
 * host validated first, so xOf and yOf give positions on the laid-out Timeline. The assertions
 * compare the recorded History steps and the strings the VCR listener builds.
 */
package com.brivorio.ui.lightweight;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brivorio.master.VcrStateListener;
import com.brivorio.master.model.AtModel;
import com.brivorio.master.model.MasterDataSource;
import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.ScriptModel;
import com.brivorio.master.runtime.ObjectRuntime;
import com.brivorio.serialize.XMLOutputStream;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Vector;

import org.junit.Test;
import org.zaval.lw.LwBorderLayout;
import org.zaval.lw.LwComponent;
import org.zaval.lw.LwToolkit;

/**
 * The script timeline: its tick and time conversions, keys set, deleted and moved on the script
 * of a project, and a script played in the scene.
 */
public class KLwScriptViewTest
{
    /**
     * Opens a project from a classpath resource with a fresh MasterDataSource; if opening yields
     * null, the assertion reports MasterModel.getLastError() as its message.
     */
    static MasterModel read(String resource) throws Exception
    {
        MasterModel m = MasterModel.openFromStream(new MasterDataSource(),
            KLwScriptViewTest.class.getResourceAsStream(resource), null);
        assertNotNull(MasterModel.getLastError(), m);
        // The scene runtime is requested once before returning, so every test starts from a model
        // whose scene runtime has already been asked for.
        m.getSceneRuntime();
        return m;
    }

    /** The undo steps the view takes. */
    static class History implements Undoable
    {
        /**
         * Holds each saveState type, then "commit" or "undo", in call order; the tests compare its
         * toString, such as [autoKey, commit].
         */
        Vector steps = new Vector();

        public void saveState(String type)
        {
            steps.addElement(type);
        }

        public void commitChange()
        {
            steps.addElement("commit");
        }

        public void undo()
        {
            steps.addElement("undo");
        }
    }

    /**
     * A linear scan of the script's at list that compares times with ==, so only a key stored at
     * exactly t matches; null means no such key, and the first match wins if two share a time.
     */
    static AtModel keyAt(ScriptModel s, float t)
    {
        for (Enumeration e = s.getAt().elements(); e.hasMoreElements();) {
            AtModel at = (AtModel)e.nextElement();
            if (at.getT() == t)
                return at;
        }
        return null;
    }

    @Test
    public void ticksAreThirtiethsOfASecondAndRulersAreLabelledInWholeSeconds()
    {
        // One second is 30 ticks, so 1/30 s is one tick and 0.1 s gives 3; toTime is the inverse,
        // 45 ticks giving 1.5 s.
        assertEquals(30, KLwScriptView.toTick(1f));
        assertEquals(1, KLwScriptView.toTick(1f / 30));
        assertEquals(3, KLwScriptView.toTick(0.1f));
        assertEquals(1.5f, KLwScriptView.toTime(45), 0f);
        // A 3.5 s script gets a label at each whole second from 0, that is 0, 30, 60 and 90 ticks;
        // a 25 s one steps by 150 ticks (5 s); 0 s still gives the single label 0.
        assertArrayEquals(new int[] { 0, 30, 60, 90 }, KLwScriptView.genTicks(3.5f));
        assertArrayEquals(new int[] { 0, 150, 300, 450, 600, 750 }, KLwScriptView.genTicks(25f));
        assertArrayEquals(new int[] { 0 }, KLwScriptView.genTicks(0f));
    }

    @Test
    public void keysSetDeletedAndMovedOnTheTimelineChangeTheScript() throws Exception
    {
        MasterModel m = read("/model/door.xml");
        ScriptModel open = m.getScripts().getScript("open");
        History history = new History();
        LwDriver d = new LwDriver(700, 200);
        KLwScriptView v = new KLwScriptView(history, null, null, null);
        // Editing is switched on before the edit controls are put on the desktop.
        v.setEditable(true);
        d.desktop.setLwLayout(new LwBorderLayout());
        d.desktop.add(LwBorderLayout.NORTH, v.getEditControls());
        d.desktop.add(LwBorderLayout.CENTER, v);
        v.setScriptModel(m, open);

        // Halfway through the swing, the sequence is keyed at its p.
        v.jumpTo(1f);
        // At t = 1 the key stores p = 0.5 for "swing", as the assertions below check.
        v.autoKey("swing");
        AtModel key = keyAt(open, 1f);
        assertEquals("swing", key.getSequence());
        assertEquals(new Float(0.5f), key.getP());
        // The same key must also show in the XML the project writes, attribute order included;
        // indexOf > 0 requires it after the first character.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XMLOutputStream xs = new XMLOutputStream(out);
        xs.serialize(m);
        xs.close();
        assertTrue(out.toString("UTF-8").indexOf("<at t=\"1.0\" sequence=\"swing\" p=\"0.5\"/>") > 0);

        // A press on the key selects it; the delete button deletes it.
        KLwScriptView.Timeline t =
            (KLwScriptView.Timeline)KLwObjectsViewTest.find(v, KLwScriptView.Timeline.class, null);
        // Validated before clicking so the Timeline has bounds; the click goes 8 pixels below
        // yOf(0) at the key's x.
        d.host.validate();
        d.click(t, t.xOf(1f), t.yOf(0) + 8);
        // The third edit control deletes the selected key; two keys are left afterwards.
        d.click((LwComponent)v.getEditControls().get(2), 3, 3);
        assertNull(keyAt(open, 1f));
        assertEquals(2, open.getAt().size());

        // The key at the end dragged to 3 seconds.
        Point from = LwToolkit.getRelLocation(t.xOf(2f), t.yOf(0) + 8, t, d.desktop);
        Point to = LwToolkit.getRelLocation(t.xOf(3f), t.yOf(0) + 8, t, d.desktop);
        mouse(d, MouseEvent.MOUSE_PRESSED, from);
        mouse(d, MouseEvent.MOUSE_DRAGGED, to);
        mouse(d, MouseEvent.MOUSE_RELEASED, to);
        assertNull(keyAt(open, 2f));
        // The moved key keeps p = 1, and the script's duration grows to 3 s with it.
        assertEquals(new Float(1f), keyAt(open, 3f).getP());
        assertEquals(3f, open.getDuration(), 0f);

        // Each of the three edits saves its own undo type and commits once, in the order they were
        // done.
        assertEquals("[autoKey, commit, deleteKey, commit, moveKey, commit]", history.steps.toString());
    }

    /**
     * Dispatches one button-1 event at desktop point p; unlike LwDriver.click, a press, a drag and
     * a release can each go to a different point.
     */
    private static void mouse(LwDriver d, int id, Point p)
    {
        d.host.dispatchEvent(new MouseEvent(d.host, id, 0, InputEvent.BUTTON1_DOWN_MASK, p.x, p.y, 1, false,
                                            MouseEvent.BUTTON1));
    }

    @Test
    public void playRunsTheScriptInTheSceneAndPausesAtItsEnd() throws Exception
    {
        MasterModel m = read("/model/door.xml");
        final Vector states = new Vector();
        KLwScriptView v = new KLwScriptView(new History(), null, null, null);
        v.addVCRStateListener(new VcrStateListener() {
            public void vcrStateChange(float duration, float time, float rate)
            {
                states.addElement(duration + " " + time + " " + rate);
            }
        });
        v.setScriptModel(m, m.getScripts().getScript("open"));
        ObjectRuntime door = m.getObjects().getRuntime("door");

        v.vcrCommand("play");
        // After play, step advances the scene by the given seconds; the door's posX follows script
        // time, 1 at 1 s.
        v.step(1f);
        assertEquals(1f, door.posX, 1e-4f);
        assertFalse(v.isKeyModeActive());
        // 1 + 1.5 s runs past the 2 s end: posX stops at 2 and the listener hears duration 2, time
        // 2, rate 0, a pause at the end.
        v.step(1.5f);
        assertEquals(2f, door.posX, 1e-4f);
        assertEquals("2.0 2.0 0.0", states.lastElement());
        // A further step after the pause leaves the door where it is.
        v.step(1f);
        assertEquals(2f, door.posX, 1e-4f);
    }

    @Test
    public void aPressOnTheTimelinePausesAndPastTheEndShowsTheEnd() throws Exception
    {
        MasterModel m = read("/model/door.xml");
        final Vector states = new Vector();
        LwDriver d = new LwDriver(700, 200);
        KLwScriptView v = new KLwScriptView(new History(), null, null, null);
        v.addVCRStateListener(new VcrStateListener() {
            public void vcrStateChange(float duration, float time, float rate)
            {
                states.addElement(duration + " " + time + " " + rate);
            }
        });
        d.desktop.setLwLayout(new LwBorderLayout());
        d.desktop.add(LwBorderLayout.CENTER, v);
        v.setScriptModel(m, m.getScripts().getScript("open"));
        KLwScriptView.Timeline t =
            (KLwScriptView.Timeline)KLwObjectsViewTest.find(v, KLwScriptView.Timeline.class, null);
        d.host.validate();

        v.vcrCommand("play");
        v.step(0.5f);
        // A press on the labels pauses where the script is.
        d.click(t, 3, t.yOf(0) + 8);
        assertEquals("2.0 0.5 0.0", states.lastElement());

        // A press on the padding right of the track goes to the end, no further.
        d.click(t, t.getWidth() - 2, t.yOf(0) + 8);
        // The press 2 pixels short of the right edge lies past the 2 s mark, yet the reported time
        // stays at the duration.
        assertEquals("2.0 2.0 0.0", states.lastElement());
    }
}
