package com.brivorio.ui.lightweight;

import com.brivorio.i18n.Translator;
import com.brivorio.master.CompletionListener;
import com.brivorio.master.VcrStateListener;
import com.brivorio.master.model.AssignModel;
import com.brivorio.master.model.AtModel;
import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.ObjectsModel;
import com.brivorio.master.model.ScriptModel;
import com.brivorio.master.model.SequenceModel;
import com.brivorio.master.model.ViewModel;
import com.brivorio.master.model.WaypointModel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.Vector;

import org.zaval.lw.LwBorderLayout;
import org.zaval.lw.LwCanvas;
import org.zaval.lw.LwFlowLayout;
import org.zaval.lw.LwGroup;
import org.zaval.lw.LwLabel;
import org.zaval.lw.LwPanel;
import org.zaval.lw.LwScrollPan;
import org.zaval.lw.LwToolkit;
import org.zaval.lw.event.LwActionEvent;
import org.zaval.lw.event.LwActionListener;
import org.zaval.lw.event.LwMouseEvent;
import org.zaval.lw.event.LwMouseListener;
import org.zaval.lw.event.LwMouseMotionEvent;
import org.zaval.lw.event.LwMouseMotionListener;

/**
 * The timeline of one script: a ruler of seconds over one row of keys (the script's at entries)
 * for each thing the script drives, with VCR controls that play it in the 3D view and edit
 * controls that key the camera, a sequence or the lights at the current time. Edits are made
 * between saveState and commitChange of the Undoable passed in.
 */
public class KLwScriptView extends LwPanel
    implements LwActionListener, CompletionListener {

    /** Ticks of a time slider per second: one a frame at 30 frames a second. */
    private static final int TICKS_PER_SECOND = 30;

    /** Whole seconds between the labels of a ruler: the first step giving at most ten labels. */
    private static final int[] LABEL_STEPS = { 1, 2, 5, 10, 15, 30, 60, 120, 300, 600, 1800, 3600 };

    private Undoable context;
    private ViewHandler viewFactory;
    private LightingEditorListener lightingEditor;
    private LwActionListener renameListener;
    private Vector vcrListeners = new Vector(1);

    private MasterModel master;
    private ScriptModel script;
    private float time;
    private boolean playing;
    private float fps = 30;
    private boolean editable;
    private boolean editAdvanced;
    private boolean allowDeleteCamera;
    private boolean allowPartialCamera;
    private AtModel selectedKey;
    /** The state last sent to the VCR listeners; NaN before the first. */
    private float sentDuration = Float.NaN, sentTime, sentRate;
    /** Set while the controls are set from the script, so that their actions edit nothing. */
    private boolean suppressEvents;

    private Timeline timeline;
    private LwPanel vcrControls;
    private LwPanel editControls;
    private KLwButton rewindButton, prevButton, playButton, nextButton, endButton;
    private LwLabel timeLabel;
    private KLwButton keyCameraButton, keyLightsButton, deleteKeyButton, setEndButton, renameButton;
    private ActionCheckbox autoKeyBox, builtInBox, userDefinedBox;
    private LwGroup builtInGroup;
    private NumberFormat timeFormat;

    public KLwScriptView(Undoable context, ViewHandler viewFactory,
                         LightingEditorListener lightingEditor, LwActionListener renameListener) {
        this.context = context;
        this.viewFactory = viewFactory;
        this.lightingEditor = lightingEditor;
        this.renameListener = renameListener;

        timeFormat = NumberFormat.getInstance();
        timeFormat.setMinimumFractionDigits(2);
        timeFormat.setMaximumFractionDigits(2);

        vcrControls = new LwPanel();
        vcrControls.setLwLayout(new LwFlowLayout());
        // The VCR buttons show the usual signs rather than words.
        rewindButton = addButton(vcrControls, "|<");
        prevButton = addButton(vcrControls, "<<");
        playButton = addButton(vcrControls, ">");
        nextButton = addButton(vcrControls, ">>");
        endButton = addButton(vcrControls, ">|");
        timeLabel = new LwLabel("");
        vcrControls.add(timeLabel);

        editControls = new LwPanel();
        editControls.setLwLayout(new LwFlowLayout());
        keyCameraButton = addButton(editControls, Translator.get(KLwScriptView.class, "keyCamera"));
        keyLightsButton = addButton(editControls, Translator.get(KLwScriptView.class, "keyLights"));
        deleteKeyButton = addButton(editControls, Translator.get(KLwScriptView.class, "deleteKey"));
        setEndButton = addButton(editControls, Translator.get(KLwScriptView.class, "setEnd"));
        renameButton = addButton(editControls, Translator.get(KLwScriptView.class, "rename"));
        autoKeyBox = new ActionCheckbox(Translator.get(KLwScriptView.class, "autoKey"));
        editControls.add(autoKeyBox);
        // One group action reaches both boxes; actionPerformed acts on the box it switched on.
        builtInGroup = new LwGroup();
        builtInBox = new ActionCheckbox(Translator.get(KLwScriptView.class, "builtIn"), 1);
        userDefinedBox = new ActionCheckbox(Translator.get(KLwScriptView.class, "userDefined"), 1);
        builtInBox.setSwitchManager(builtInGroup);
        userDefinedBox.setSwitchManager(builtInGroup);
        builtInBox.addActionListener(this);
        userDefinedBox.addActionListener(this);
        editControls.add(builtInBox);
        editControls.add(userDefinedBox);

        timeline = new Timeline();
        setLwLayout(new LwBorderLayout());
        add(LwBorderLayout.CENTER, new LwScrollPan(timeline, 2));

        setEditAdvanced(false);
        updateControls();
        showTime();
    }

    private KLwButton addButton(LwPanel panel, String label) {
        KLwButton b = new KLwButton(label, this);
        panel.add(b);
        return b;
    }

    // ---------------- time ----------------

    public static int toTick(float sec) {
        return Math.round(sec * TICKS_PER_SECOND);
    }

    public static float toTime(int tick) {
        return tick / (float)TICKS_PER_SECOND;
    }

    /**
     * The ticks of the labelled whole seconds of a ruler from 0 to dur, e.g. 0, 1, 2, 3 seconds
     * for 3.5 and every 5 seconds for 25.
     */
    public static int[] genTicks(float dur) {
        int step = LABEL_STEPS[LABEL_STEPS.length - 1];
        for (int i = 0; i < LABEL_STEPS.length; i++) {
            if (dur / LABEL_STEPS[i] <= 10) {
                step = LABEL_STEPS[i];
                break;
            }
        }
        int[] ticks = new int[Math.max(1, (int)(dur / step) + 1)];
        for (int i = 0; i < ticks.length; i++) {
            ticks[i] = toTick(i * step);
        }
        return ticks;
    }

    private float getDuration() {
        return script == null ? 0 : script.getDuration();
    }

    private boolean sameTick(float t1, float t2) {
        return toTick(t1) == toTick(t2);
    }

    // ---------------- the callers' interface ----------------

    public LwPanel getVCRControls() {
        return vcrControls;
    }

    public LwPanel getEditControls() {
        return editControls;
    }

    /** Frames a second; a step of the VCR is one frame. */
    public void setFPS(float fps) {
        if (fps > 0)
            this.fps = fps;
    }

    /** Shows the controls for the lights and the built-in flag. */
    public void setEditAdvanced(boolean editAdvanced) {
        this.editAdvanced = editAdvanced;
        keyLightsButton.setVisible(editAdvanced);
        builtInBox.setVisible(editAdvanced);
        userDefinedBox.setVisible(editAdvanced);
        editControls.invalidate();
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
        updateControls();
    }

    public void setViewFactory(ViewHandler viewFactory) {
        this.viewFactory = viewFactory;
    }

    public void setLightingEditor(LightingEditorListener lightingEditor) {
        this.lightingEditor = lightingEditor;
    }

    /** A camera key may be deleted. */
    public void setAllowDeleteCamera(boolean allowDeleteCamera) {
        this.allowDeleteCamera = allowDeleteCamera;
    }

    /**
     * The camera may be keyed from a later time on only; otherwise the first camera key of a
     * script is also set at its start.
     */
    public void setAllowPartialCamera(boolean allowPartialCamera) {
        this.allowPartialCamera = allowPartialCamera;
    }

    public void addVCRStateListener(VcrStateListener listener) {
        if (!vcrListeners.contains(listener))
            vcrListeners.addElement(listener);
    }

    public void clear() {
        master = null;
        script = null;
        playing = false;
        selectedKey = null;
        time = 0;
        timeline.keysChanged();
        updateControls();
        showTime();
        sendVCRState(false);
    }

    /** Shows the script, or none, from its start. */
    public void setScriptModel(MasterModel master, ScriptModel script) {
        this.master = master;
        this.script = script;
        playing = false;
        selectedKey = null;
        if (script != null) {
            try {
                suppressEvents = true;
                builtInGroup.setSelected(script.getBuiltIn() ? builtInBox : userDefinedBox);
            }
            finally {
                suppressEvents = false;
            }
        }
        timeline.keysChanged();
        jumpTo(0);
        updateControls();
    }

    /**
     * Puts the scene into the state of the script at time t; a script whose preconditions fail
     * has them primed first.
     */
    public void jumpTo(float t) {
        time = Math.max(0, t);
        if (script != null) {
            if (!script.testPreconditions())
                script.primePreconditions();
            script.jumpCurrent(time);
        }
        showTime();
        sendVCRState(false);
    }

    /**
     * Tells the VCR listeners the script's duration (-1 with none), the time and the rate (1
     * playing, 0 paused), unless they know it already and force is not set.
     */
    public void sendVCRState(boolean force) {
        float duration = script == null ? -1 : getDuration();
        float rate = playing ? 1 : 0;
        if (!force && duration == sentDuration && time == sentTime && rate == sentRate)
            return;
        sentDuration = duration;
        sentTime = time;
        sentRate = rate;
        for (Enumeration e = vcrListeners.elements(); e.hasMoreElements();)
            ((VcrStateListener)e.nextElement()).vcrStateChange(duration, time, rate);
    }

    /** Plays on by dt seconds while playing; at the end the script pauses. */
    public void step(float dt) {
        if (!playing || script == null)
            return;
        boolean done = script.stepCurrent(dt);
        time = Math.min(script.getCurrentTime(), getDuration());
        if (done) {
            playing = false;
            time = getDuration();
            updateControls();
        }
        showTime();
        sendVCRState(false);
    }

    /** Shows the keys of the script again and puts the scene back into its state at this time. */
    public void refreshView() {
        timeline.keysChanged();
        jumpTo(time);
    }

    /**
     * The VCR commands: play, pause, stop, rewind, end, prev and next (key), stepBack and
     * stepForward (a frame).
     */
    public void vcrCommand(String cmd) {
        if (script == null)
            return;
        float dur = getDuration();
        if ("play".equals(cmd)) {
            jumpTo(time < dur ? time : 0);
            playing = true;
        }
        else {
            playing = false;
            if ("stop".equals(cmd) || "rewind".equals(cmd))
                jumpTo(0);
            else if ("end".equals(cmd))
                jumpTo(dur);
            else if ("prev".equals(cmd))
                jumpTo(keyTime(time, false));
            else if ("next".equals(cmd))
                jumpTo(keyTime(time, true));
            else if ("stepBack".equals(cmd))
                jumpTo(time - 1 / fps);
            else if ("stepForward".equals(cmd))
                jumpTo(Math.min(dur, time + 1 / fps));
        }
        updateControls();
        sendVCRState(false);
    }

    /** Pauses and shows the script at time toTime. */
    public void vcrShuttle(float toTime) {
        if (script == null)
            return;
        playing = false;
        jumpTo(Math.min(toTime, getDuration()));
        updateControls();
    }

    /** The time of the nearest key after t (next) or before it; the end or the start without. */
    private float keyTime(float t, boolean next) {
        float found = next ? getDuration() : 0;
        for (Enumeration e = script.getAt().elements(); e.hasMoreElements();) {
            float kt = ((AtModel)e.nextElement()).getT();
            if (sameTick(kt, t))
                continue;
            if (next ? kt > t && kt < found : kt < t && kt > found)
                found = kt;
        }
        return found;
    }

    /** Edits in the 3D view make keys: a script is shown, editable and paused. */
    public boolean isKeyModeActive() {
        return canEdit() && !playing;
    }

    public boolean isAutoKey() {
        return autoKeyBox.getState();
    }

    // ---------------- key edits ----------------

    private boolean canEdit() {
        return script != null && editable;
    }

    private void commit() {
        context.commitChange();
        refreshView();
    }

    /** The key of the row at this time, or null. */
    private AtModel keyAt(String row, float t) {
        for (Enumeration e = script.getAt().elements(); e.hasMoreElements();) {
            AtModel at = (AtModel)e.nextElement();
            if (row.equals(rowOf(at)) && sameTick(at.getT(), t))
                return at;
        }
        return null;
    }

    /** Keys the camera of the 3D view at the current time. */
    public void autoKeyCamera() {
        if (!canEdit() || viewFactory == null)
            return;
        context.saveState("keyCamera");
        boolean first = !script.hasViews();
        ViewModel view = viewFactory.createView(script, false);
        AtModel at = keyAt("camera", time);
        if (at != null)
            at.setView(view);
        else
            script.addAt(time, view);
        if (first && time > 0 && !allowPartialCamera)
            script.addAt(0, (ViewModel)view.clone());
        commit();
    }

    /**
     * Keys the sequence at the current time in the state it is in: at its waypoint, or else at its
     * p. A sequence in no state is not keyed.
     */
    public void autoKey(String seqID) {
        if (!canEdit())
            return;
        SequenceModel seq = master.getSequences().getSequence(seqID);
        if (seq == null)
            return;
        WaypointModel wp = seq.getCurrentWaypoint();
        String w = wp == null ? null : wp.getID();
        Float p = null;
        if (w == null) {
            p = wp != null && wp.getP() != null ? wp.getP() : new Float(seq.getCurrentP());
            if (p.isInfinite())
                return;
        }
        context.saveState("autoKey");
        AtModel at = keyAt("sequence:" + seqID, time);
        if (at != null)
            at.setPOrWaypoint(p, w);
        else
            script.addAt(time, seqID, p, w);
        commit();
    }

    /** Deletes the selected key; a camera key only where that is allowed. */
    void deleteKey() {
        if (!canEdit() || selectedKey == null)
            return;
        if (selectedKey.getView() != null && !allowDeleteCamera)
            return;
        context.saveState("deleteKey");
        script.removeAt(selectedKey);
        selectedKey = null;
        commit();
        updateControls();
    }

    /** Moves a key to time t. */
    void moveKey(AtModel at, float t) {
        if (!canEdit())
            return;
        context.saveState("moveKey");
        at.setT(Math.max(0, t));
        script.setDirty();
        commit();
    }

    /** The script ends at the current time, or at its last key if that is later. */
    private void setEnd() {
        if (!canEdit())
            return;
        context.saveState("setEnd");
        script.setDuration(time);
        commit();
    }

    /**
     * The lights are edited in the 3D view while a dialog is open; OK keys them at the current
     * time, Cancel undoes the edit.
     */
    private void keyLights() {
        if (!canEdit() || lightingEditor == null)
            return;
        context.saveState("keyLights");
        ObjectsModel objects = master.getObjects();
        lightingEditor.showLightingEditor(objects.getAmbientLight(), objects.getDirectionalLight());
        KLwOptionPane.showOptionDialog(this, Translator.get(KLwScriptView.class, "keyLights"),
            new TooltipLabel2(Translator.get(KLwScriptView.class, "lightEdit")),
            KLwOptionPane.PLAIN_MESSAGE, null, KLwOptionPane.OK_CANCEL_OPTIONS, null, null, this, keyLightsButton);
    }

    private void rename() {
        if (!canEdit())
            return;
        KLwOptionPane.showOptionDialog(this, Translator.get(KLwScriptView.class, "renameTitle"),
            Translator.get(KLwScriptView.class, "renameMsg"), KLwOptionPane.QUESTION_MESSAGE,
            null, KLwOptionPane.OK_CANCEL_OPTIONS, KLwOptionPane.TEXT_INPUT, script.getDesc(),
            this, renameButton);
    }

    public void complete(Object dialog, Object option, Object value) {
        if (dialog == keyLightsButton) {
            lightingEditor.showLightingEditor(null, null);
            if (option != KLwOptionPane.OK_OPTION || script == null) {
                context.undo();
                return;
            }
            AtModel at = keyAt("lights", time);
            if (at != null)
                script.removeAt(at);
            ObjectsModel objects = master.getObjects();
            script.addAt(time, objects.getAmbientLight(), objects.getDirectionalLight());
            commit();
        }
        else if (dialog == renameButton) {
            if (option != KLwOptionPane.OK_OPTION || value == null || value.equals("") || script == null)
                return;
            context.saveState("renameScript");
            script.setDesc(value.toString());
            context.commitChange();
            renameListener.actionPerformed(new LwActionEvent(this, "SCRIPT_RENAMED"));
        }
    }

    public void actionPerformed(LwActionEvent e) {
        Object src = e.getSource();
        if (src == rewindButton)
            vcrCommand("rewind");
        else if (src == prevButton)
            vcrCommand("prev");
        else if (src == playButton)
            vcrCommand(playing ? "pause" : "play");
        else if (src == nextButton)
            vcrCommand("next");
        else if (src == endButton)
            vcrCommand("end");
        else if (src == keyCameraButton)
            autoKeyCamera();
        else if (src == keyLightsButton)
            keyLights();
        else if (src == deleteKeyButton)
            deleteKey();
        else if (src == setEndButton)
            setEnd();
        else if (src == renameButton)
            rename();
        else if ((src == builtInBox || src == userDefinedBox) && !suppressEvents && canEdit()) {
            boolean builtIn = e.getData() == builtInBox;
            if (builtIn != script.getBuiltIn()) {
                context.saveState("setBuiltIn");
                script.setBuiltIn(builtIn);
                context.commitChange();
            }
        }
    }

    private void updateControls() {
        boolean shown = script != null;
        rewindButton.setEnabled(shown);
        prevButton.setEnabled(shown);
        playButton.setEnabled(shown);
        nextButton.setEnabled(shown);
        endButton.setEnabled(shown);
        ((LwLabel)playButton.get(0)).setText(playing ? "||" : ">");
        boolean edit = canEdit();
        keyCameraButton.setEnabled(edit && viewFactory != null);
        keyLightsButton.setEnabled(edit && lightingEditor != null);
        deleteKeyButton.setEnabled(edit && selectedKey != null
            && (selectedKey.getView() == null || allowDeleteCamera));
        setEndButton.setEnabled(edit);
        renameButton.setEnabled(edit);
        builtInBox.setEnabled(edit);
        userDefinedBox.setEnabled(edit);
    }

    private void showTime() {
        timeLabel.setText(timeFormat.format(time) + " / " + timeFormat.format(getDuration()));
        timeline.repaint();
    }

    // ---------------- the timeline ----------------

    /** The row of a key: what the at entry drives, first of camera, sequence, script, scene, lights, variable. */
    static String rowOf(AtModel at) {
        if (at.getView() != null)
            return "camera";
        if (at.getSequence() != null)
            return "sequence:" + at.getSequence();
        if (at.getScript() != null)
            return "script:" + at.getScript();
        if (at.getWaypointModel() != null)
            return "scene";
        if (at.hasLights())
            return "lights";
        if (at.getAssign().size() > 0)
            return "assign:" + ((AssignModel)at.getAssign().firstElement()).getVariable();
        return "end";
    }

    private String labelOf(String row) {
        int colon = row.indexOf(':');
        if (colon < 0)
            return Translator.get(KLwScriptView.class, row);
        String id = row.substring(colon + 1);
        if (row.startsWith("sequence:")) {
            SequenceModel seq = master.getSequences().getSequence(id);
            return seq == null || seq.getDesc() == null ? id : seq.getDesc();
        }
        if (row.startsWith("script:")) {
            ScriptModel s = master.getScripts().getScript(id);
            return s == null ? id : s.getDesc();
        }
        return id;
    }

    /**
     * The ruler and the rows of keys. A press on a key selects it and shows its time, elsewhere it
     * shows the time pressed; dragging a key of an editable script moves it.
     */
    class Timeline extends LwCanvas implements LwMouseListener, LwMouseMotionListener {
        static final int LABEL_WIDTH = 110, PAD = 12, RULER_HEIGHT = 22, ROW_HEIGHT = 16;
        final Font font = new Font("SansSerif", Font.PLAIN, 10);
        final Image bundle = LwToolkit.getImage(KLwScriptView.class, "bundle.gif");
        Vector rows = new Vector();
        Vector keys = new Vector();
        Vector keyRows = new Vector();
        AtModel pressedKey;
        boolean moved;
        float moveTime;

        Timeline() {
            setBackground(Color.white);
        }

        void keysChanged() {
            rows.removeAllElements();
            keys.removeAllElements();
            keyRows.removeAllElements();
            if (script != null) {
                for (Enumeration e = script.getAt().elements(); e.hasMoreElements();) {
                    AtModel at = (AtModel)e.nextElement();
                    String row = rowOf(at);
                    if (!rows.contains(row))
                        rows.addElement(row);
                    keys.addElement(at);
                    keyRows.addElement(new Integer(rows.indexOf(row)));
                }
            }
            if (!keys.contains(selectedKey))
                selectedKey = null;
            invalidate();
            repaint();
        }

        private float span() {
            return Math.max(1, getDuration());
        }

        private int trackWidth() {
            return Math.max(1, getWidth() - LABEL_WIDTH - 2 * PAD);
        }

        int xOf(float t) {
            return LABEL_WIDTH + PAD + Math.round(t / span() * trackWidth());
        }

        int yOf(int row) {
            return RULER_HEIGHT + row * ROW_HEIGHT;
        }

        /** The time at x, to a tick. */
        float timeAt(int x) {
            return toTime(toTick(Math.max(0, (x - LABEL_WIDTH - PAD) * span() / trackWidth())));
        }

        private AtModel keyAt(int x, int y) {
            int row = y < RULER_HEIGHT ? -1 : (y - RULER_HEIGHT) / ROW_HEIGHT;
            for (int i = 0; i < keys.size(); i++) {
                AtModel at = (AtModel)keys.elementAt(i);
                if (((Integer)keyRows.elementAt(i)).intValue() == row && Math.abs(xOf(at.getT()) - x) <= 4)
                    return at;
            }
            return null;
        }

        protected Dimension calcPreferredSize() {
            return new Dimension(LABEL_WIDTH + 300, RULER_HEIGHT + rows.size() * ROW_HEIGHT + 4);
        }

        public void paint(Graphics g) {
            int w = getWidth(), h = getHeight();
            g.setFont(font);
            FontMetrics fm = g.getFontMetrics();
            g.setColor(Color.gray);
            g.drawLine(LABEL_WIDTH, RULER_HEIGHT - 1, w, RULER_HEIGHT - 1);
            // Tenths of a second are marked while they are 3 pixels apart or more.
            for (int tick = 0; xOf(0.1f) - xOf(0) >= 3 && tick <= toTick(span()); tick += toTick(0.1f)) {
                int x = xOf(toTime(tick));
                g.drawLine(x, RULER_HEIGHT - 3, x, RULER_HEIGHT - 1);
            }
            int[] ticks = genTicks(span());
            g.setColor(Color.darkGray);
            for (int i = 0; i < ticks.length; i++) {
                int x = xOf(toTime(ticks[i]));
                g.drawLine(x, RULER_HEIGHT - 7, x, RULER_HEIGHT - 1);
                g.drawString(Integer.toString(ticks[i] / toTick(1)), x + 2, RULER_HEIGHT - 9);
            }
            for (int r = 0; r < rows.size(); r++) {
                int y = yOf(r);
                if (r % 2 == 1) {
                    g.setColor(new Color(0xF0F0EC));
                    g.fillRect(0, y, w, ROW_HEIGHT);
                }
                String label = labelOf((String)rows.elementAt(r));
                while (label.length() > 1 && fm.stringWidth(label) > LABEL_WIDTH - 6)
                    label = label.substring(0, label.length() - 1);
                g.setColor(Color.black);
                g.drawString(label, 3, y + ROW_HEIGHT - 4);
            }
            for (int i = 0; i < keys.size(); i++) {
                AtModel at = (AtModel)keys.elementAt(i);
                int x = xOf(at == pressedKey && moved ? moveTime : at.getT());
                int y = yOf(((Integer)keyRows.elementAt(i)).intValue()) + ROW_HEIGHT / 2;
                g.setColor(at == selectedKey ? Color.orange : LwToolkit.darkBlue);
                g.fillPolygon(new int[] { x - 4, x, x + 4, x }, new int[] { y, y - 4, y, y + 4 }, 4);
            }
            if (script != null) {
                int x = xOf(time);
                g.setColor(Color.red);
                g.drawLine(x, 0, x, h);
                g.fillPolygon(new int[] { x - 4, x + 5, x }, new int[] { 0, 0, 6 }, 3);
                g.drawImage(bundle, x - bundle.getWidth(null) / 2, 0, null);
            }
        }

        public void mousePressed(LwMouseEvent e) {
            if (script == null || !LwToolkit.isActionMask(e.getMask()))
                return;
            playing = false;
            pressedKey = keyAt(e.getX(), e.getY());
            moved = false;
            if (pressedKey != null) {
                selectedKey = pressedKey;
                jumpTo(pressedKey.getT());
            }
            else if (e.getX() >= LABEL_WIDTH)
                jumpTo(Math.min(timeAt(e.getX()), getDuration()));
            updateControls();
            sendVCRState(false);
            repaint();
        }

        public void mouseDragged(LwMouseMotionEvent e) {
            if (script == null)
                return;
            if (pressedKey == null)
                jumpTo(Math.min(timeAt(e.getX()), getDuration()));
            else if (canEdit()) {
                moved = true;
                moveTime = timeAt(e.getX());
                repaint();
            }
        }

        public void mouseReleased(LwMouseEvent e) {
            AtModel key = pressedKey;
            pressedKey = null;
            if (key != null && moved) {
                moved = false;
                moveKey(key, moveTime);
                jumpTo(key.getT());
            }
        }

        public void startDragged(LwMouseMotionEvent e) {
        }

        public void endDragged(LwMouseMotionEvent e) {
        }

        public void mouseMoved(LwMouseMotionEvent e) {
        }

        public void mouseClicked(LwMouseEvent e) {
        }

        public void mouseEntered(LwMouseEvent e) {
        }

        public void mouseExited(LwMouseEvent e) {
        }
    }
}
