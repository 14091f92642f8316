/*
 * Shows a combo of the master model's scripts above a KLwScriptView that plays and edits the
 * selected one. populate() copies the model's script vector, rebuilds the combo from it and
 * reselects the script by id, and it restores the playback time. Choosing a row in the combo calls
 * selected(), which hands the chosen script and the master model to the script view. When the
 * script view reports a rename, the combo is rebuilt. Most other public methods pass straight
 * through to the script view. populate() must run first, because it is the only place that sets
 * master and scripts.
 */
package com.brivorio.ui.lightweight;

import com.brivorio.i18n.Translator;
import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.ScriptModel;
import com.brivorio.master.model.ScriptsModel;

import java.util.Enumeration;
import java.util.Vector;

import org.zaval.lw.LwBorderLayout;
import org.zaval.lw.LwCombo;
import org.zaval.lw.LwFlowLayout;
import org.zaval.lw.LwLabel;
import org.zaval.lw.LwList;
import org.zaval.lw.LwPanel;
import org.zaval.lw.event.LwActionEvent;
import org.zaval.lw.event.LwActionListener;
import org.zaval.lw.event.LwSelectionEvent;
import org.zaval.lw.event.LwSelectionListener;

public class KLwScriptsView extends LwPanel
    implements LwSelectionListener, LwActionListener {

    private Undoable context;
    private MasterModel master;
    private LwLabel chooseLabel;
    private LwCombo scriptCombo;
    private KLwScriptView scriptView;
    /**
     * Cloned from the model in populate, so combo row i maps to element i even if the model's own
     * vector changes later.
     */
    private Vector scripts;      // What is in the combo
    /**
     * Once set, it outranks the combo selection in getCurrentScriptId until clear() resets it.
     */
    private String pendingEditId; // Id of script being edited, which may not
                                  // be in model yet

    public KLwScriptsView(Undoable context, ViewHandler viewFactory,
                          LightingEditorListener lightingEditor) {

        this.context = context;

        scriptView = new KLwScriptView(context, viewFactory, lightingEditor, this);

        LwPanel ctrlPan = new LwPanel();
        ctrlPan.setLwLayout(new LwFlowLayout());

        chooseLabel = new LwLabel(Translator.get(this.getClass(), "choose"));

        scriptCombo = new UserItemCombo();
        scriptCombo.getList().addSelectionListener(this);
        scriptCombo.setPSSize(200, -1);

        ctrlPan.add(chooseLabel);
        ctrlPan.add(scriptCombo);
        ctrlPan.add(scriptView.getVCRControls());
        ctrlPan.add(scriptView.getEditControls());

        setLwLayout(new LwBorderLayout());
        add(LwBorderLayout.NORTH, ctrlPan);
        add(LwBorderLayout.CENTER, scriptView);

        validate();
    }

    public KLwScriptView getScriptView() {
        return scriptView;
    }

    public void setFPS(float fps) {
        scriptView.setFPS(fps);
    }

    public void setEditAdvanced(boolean editAdvanced) {
        scriptView.setEditAdvanced(editAdvanced);
    }

    public void setViewFactory(ViewHandler viewFactory) {
        scriptView.setViewFactory(viewFactory);
    }

    public void setLightingEditor(LightingEditorListener lightingEditor) {
        scriptView.setLightingEditor(lightingEditor);
    }

    public void setEditable(boolean editable) {
        scriptView.setEditable(editable);
    }

    /**
     * Returns to the unloaded state: with scripts null, setEdit only records the id, and the combo
     * has no rows to select.
     */
    public void clear() {
        scriptView.clear();
        scriptCombo.getList().removeAll();
        this.pendingEditId = null;
        this.scripts = null;
    }

    /**
     * Records the id first, so a later populate can select the script even if it is not loaded
     * yet; if scripts are loaded, the matching row is selected.
     */
    public void setEdit(String id) {
        pendingEditId = id;
        if ((scripts == null) || scripts.isEmpty())
            return;
        for (int i = 0; i < scripts.size(); i++) {
            if (((ScriptModel) scripts.elementAt(i)).getID().equals(id)) {
                scriptCombo.getList().select(i);
                break;
            }
        }
        // Runs even when no id matched, so the script view gets whatever row is still selected, or
        // null if none is.
        scriptView.setScriptModel(master, getCurrentScript());
    }

    public void populate(MasterModel master) {
        this.master = master;
        // The id and playback time are read before the list is emptied, because getCurrentScript
        // depends on the combo's selected index.
        String cur = getCurrentScriptId();
        float t = 0;
        ScriptModel c = getCurrentScript();
        if (c != null) {
            t = c.getCurrentTime();
        }
        ScriptsModel scripts = master.getScripts();
        LwList list = scriptCombo.getList();
        list.removeAll();
        // Rows are added in vector order, so combo index and vector index stay equal.
        this.scripts = (Vector) scripts.getScript().clone();
        int sel = -1;
        int cnt = 0;
        for (Enumeration i = this.scripts.elements(); i.hasMoreElements(); cnt++) {
            ScriptModel s = (ScriptModel)i.nextElement();
            list.add(s.getDesc());
            if (s.getID().equals(cur)) {
                sel = cnt;
            }
        }
        // If the previous id is no longer in the model, the combo is left with nothing selected.
        if (sel != -1) {
            list.select(sel);
        }
        // Jumps to the time captured from the previous script, so rebuilding the list keeps the
        // playback position.
        scriptView.jumpTo(t);
        scriptView.sendVCRState(true);
    }

    public void step(float t) {
        scriptView.step(t);
    }

    /**
     * Returns null when nothing is selected; otherwise the selected row's index is used directly
     * into the cloned scripts vector.
     */
    public ScriptModel getCurrentScript() {
        int sel = scriptCombo.getList().getSelectedIndex();
        if (sel < 0)
            return null;
        return (ScriptModel) scripts.elementAt(sel);
    }

    private String getCurrentScriptId() {
        if (pendingEditId != null)
            return pendingEditId;
        ScriptModel cur = getCurrentScript();
        if (cur == null)
            return null;
        return cur.getID();
    }

    public void refreshView() {
        scriptView.refreshView();
    }

    public void setAllowDeleteCamera(boolean allowDeleteCamera) {
        scriptView.setAllowDeleteCamera(allowDeleteCamera);
    }

    public void setAllowPartialCamera(boolean allowPartialCamera) {
        scriptView.setAllowPartialCamera(allowPartialCamera);
    }

    public void deselected(LwSelectionEvent ev) {
    }

    public void reselected(LwSelectionEvent ev) {
    }

    /**
     * When the selected script is changed, copy it to vcr view.
     */
    public void selected(LwSelectionEvent ev) {
        // Load changed script
        scriptView.setScriptModel(master, getCurrentScript());
    }

    public void actionPerformed(LwActionEvent ae) {
        // Sent when a script is renamed
        if (ae.getSource() == scriptView && ae.getData() == "SCRIPT_RENAMED") {
            // populate re-reads every description and reselects by id, so the renamed script stays
            // selected under its new name.
            populate(master);
        }
    }

}
