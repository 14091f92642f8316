/*
 * Edits a scene's orientation (theta, phi, psi) and pivot (x, y, z) in one of two modes, chosen by
 * whether a waypoint model was given. With no waypoint, each field change goes straight to the
 * master model's scene runtime. With a waypoint, the change is stored in the waypoint's
 * orientation and pivot models and then copied to the runtime. The constructor snapshots the
 * runtime before building the fields, so revert() can restore it. syncFields then loads the fields
 * while a flag makes actionPerformed ignore the events those updates cause; pivot fields hold
 * hundredths of a scene unit.
 */
package com.brivorio.ui.lightweight;

import com.brivorio.i18n.Translator;
import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.OrientationModel;
import com.brivorio.master.model.PivotModel;
import com.brivorio.master.model.WaypointModel;
import com.brivorio.master.runtime.SceneRuntime;

import org.zaval.lw.LwBorderPan;
import org.zaval.lw.LwPanel;
import org.zaval.lw.event.LwActionEvent;
import org.zaval.lw.event.LwActionListener;

/**
 * LwComponent for editing scene paramaters.
 */
public class KLwSceneEditor extends LwPanel implements LwActionListener
{
    /**
     * Supplies the SceneRuntime that every edit is pushed to; a null waypointModel selects direct
     * runtime editing.
     */
    MasterModel masterModel;
    WaypointModel waypointModel;

    /** current editable fields **/
    DecimalSpin thetaField;
    DecimalSpin phiField;
    DecimalSpin psiField;
    DecimalSpin pivotXField;
    DecimalSpin pivotYField;
    DecimalSpin pivotZField;
    KLwButton pivotCenterButton;

    /**
     * Ten-value snapshot from readState, taken once in the constructor and used only by revert.
     */
    float[] originalState;

    /** set while fields are updated, so that their events are ignored **/
    private boolean syncing;

    /**
     * captureState runs before any field exists, so the snapshot holds the runtime exactly as it
     * was before this editor could change it.
     */
    KLwSceneEditor(MasterModel masterModel, WaypointModel waypointModel)
    {
        this.masterModel = masterModel;
        this.waypointModel = waypointModel;

        captureState();

        // orientation fields
        setLwLayout(new GridLayout2(2));
        add(LayoutConstraints.DEFAULT, makePanel("orientation", new Object []
        {
          KLwApplet.NEW_LINE, new Float(1), new LwPanel(), "theta", thetaField = new DecimalSpin(0),
          KLwApplet.NEW_LINE, new Float(1), new LwPanel(), "phi", phiField = new DecimalSpin(0),
          KLwApplet.NEW_LINE, new Float(1), new LwPanel(), "psi", psiField = new DecimalSpin(0)
        }, KLwApplet.NEW_LINE));
        // Orientation fields are bounded to -360..360 and feed actionPerformed on every change.
        thetaField.setBound(-360, 360);
        thetaField.addActionListener(this);
        phiField.setBound(-360, 360);
        phiField.addActionListener(this);
        psiField.setBound(-360, 360);
        psiField.addActionListener(this);

        // pivot fields
        add(LayoutConstraints.DEFAULT, makePanel("pivot", new Object []
        {
          KLwApplet.NEW_LINE, "pivotX", pivotXField = new DecimalSpin(2),
          KLwApplet.NEW_LINE, "pivotY", pivotYField = new DecimalSpin(2),
          KLwApplet.NEW_LINE, "pivotZ", pivotZField = new DecimalSpin(2),
          KLwApplet.NEW_LINE, "pivotCenterOf", pivotCenterButton = new KLwButton(
              Translator.get(this.getClass(), "pivotVisible"))
        }, KLwApplet.NEW_LINE));
        // Pivot fields hold hundredths, so ±999999 covers about ±9999.99 scene units.
        pivotXField.setBound(-999999, 999999);
        pivotXField.addActionListener(this);
        pivotYField.setBound(-999999, 999999);
        pivotYField.addActionListener(this);
        pivotZField.setBound(-999999, 999999);
        pivotZField.addActionListener(this);
        pivotCenterButton.addActionListener(this);

        // Fills the fields from the runtime or waypoint; the syncing flag keeps these updates from
        // being handled as edits.
        syncFields();
    }

    /** Caches current state of the runtime scene model. **/
    private void captureState()
    {
        originalState = readState();
    }

    /**
     * Revert to scene state before editing session started.
     */
    public void revert()
    {
        restoreState(originalState);
        SceneRuntime srt = masterModel.getSceneRuntime();
        // Notifies the runtime through currentStateChanged, as every edit path in this class does
        // after changing it.
        srt.currentStateChanged(srt);
    }

    /**
     * Captures the current state of the runtime scene model.
     * Compatible with revert().
     * @return state array
     */
    private float[] readState()
    {
        SceneRuntime srt = masterModel.getSceneRuntime();
        // Indices 0-2 hold position, 3-5 orientation, 6-8 pivot and 9 alpha. Only the first slot
        // of a group becomes NaN when the runtime lacks that group; the remaining slots are copied
        // as they are.
        return new float[] {
          srt.havePos ? srt.posX : Float.NaN, srt.posY, srt.posZ,
          srt.haveOri ? srt.oriTh : Float.NaN, srt.oriPh, srt.oriPs,
          srt.havePiv ? srt.pivX : Float.NaN, srt.pivY, srt.pivZ,
          srt.haveAlpha ? srt.alpha : Float.NaN
        };
    }

    /**
     * Restores the specified state to the runtime scene model.
     */
    private void restoreState(float[] state)
    {
        SceneRuntime srt = masterModel.getSceneRuntime();
        // Writes the groups back in the same index order readState uses, NaN markers included.
        srt.setPosition(state[0], state[1], state[2]);
        srt.setOrientation(state[3], state[4], state[5]);
        srt.setPivot(state[6], state[7], state[8]);
        srt.setAlpha(state[9]);
    }

    /**
     * Sets the editor field values according to the current state.
     */
    private void syncFields()
    {
        // Set before any setValue so actionPerformed returns early; the finally block clears it
        // even if a setter throws.
        syncing = true;
        try
        {
            if (waypointModel == null)
            {
                SceneRuntime srt = masterModel.getSceneRuntime();
                // Missing groups show as 0. Values are rounded, and pivots are scaled by 100, so a
                // pivX of 1.234 becomes 123.4 and is shown as 123.
                thetaField.setValue(Math.round(srt.haveOri ? srt.oriTh : 0));
                phiField.setValue(Math.round(srt.haveOri ? srt.oriPh : 0));
                psiField.setValue(Math.round(srt.haveOri ? srt.oriPs : 0));
                pivotXField.setValue(Math.round(srt.havePiv ? srt.pivX*100 : 0));
                pivotYField.setValue(Math.round(srt.havePiv ? srt.pivY*100 : 0));
                pivotZField.setValue(Math.round(srt.havePiv ? srt.pivZ*100 : 0));
            }
            else
            {
                OrientationModel o = waypointModel.getOrientation();
                // Absent orientation or pivot models are created at zero here, so actionPerformed
                // in waypoint mode can use them without null checks.
                if (o == null)
                    waypointModel.setOrientation(o = new OrientationModel(0f, 0f, 0f));
                thetaField.setValue(Math.round(o.getTheta()));
                phiField.setValue(Math.round(o.getPhi()));
                psiField.setValue(Math.round(o.getPsi()));
                PivotModel p = waypointModel.getPivot();
                if (p == null)
                    waypointModel.setPivot(p = new PivotModel(0f, 0f, 0f));
                pivotXField.setValue(Math.round(p.getX()*100));
                pivotYField.setValue(Math.round(p.getY()*100));
                pivotZField.setValue(Math.round(p.getZ()*100));
            }
        }
        finally
        {
            syncing = false;
        }
    }

    /**
     * Callback to respond to GUI events.
     */
    public void actionPerformed(LwActionEvent e)
    {
        // Ignores events fired by syncFields' own field updates.
        if (syncing)
            return;
        Object src = e.getSource();

        if (waypointModel == null)
        {
            // handle events for immediate editing of the runtime
            SceneRuntime srt = masterModel.getSceneRuntime();
            if (src == pivotCenterButton)
            {
                // pivotCenterButton: just modifies the pivot fields
                float[] state = readState();
                // Orientation and pivot are zeroed so the bounds are measured unrotated. minmax
                // holds min x, y, z then max x, y, z, and the pivot becomes their midpoint: x from
                // -2 to 4 gives 1. The saved state keeps the old orientation and only receives the
                // new pivot.
                srt.setOrientation(0f, 0f, 0f); // reset orientation and pivot before measuring bounds
                srt.setPivot(0f, 0f, 0f);
                float[] minmax = srt.getCurrentMinMax(true);
                state[6] = (minmax[0]+minmax[3])/2;
                state[7] = (minmax[1]+minmax[4])/2;
                state[8] = (minmax[2]+minmax[5])/2;
                restoreState(state);
                syncFields();
            }
            else
            {
                // Any field change in runtime mode re-applies all six fields, not just the source,
                // and divides the pivot back by 100.
                srt.setOrientation(
                        thetaField.getValue(),
                        phiField.getValue(),
                        psiField.getValue());
                srt.setPivot(pivotXField.getValue()*0.01f,
                             pivotYField.getValue()*0.01f,
                             pivotZField.getValue()*0.01f);
            }
            srt.currentStateChanged(srt);
        }
        else
        {
            // handle events for waypoint/model editing
            OrientationModel ori = waypointModel.getOrientation();
            PivotModel piv = waypointModel.getPivot();
            // Waypoint mode changes only the component whose field fired, again turning pivot
            // hundredths into units.
            if (src == thetaField)
                ori.setTheta(thetaField.getValue());
            else if (src == phiField)
                ori.setPhi(phiField.getValue());
            else if (src == psiField)
                ori.setPsi(psiField.getValue());
            else if (src == pivotXField)
                piv.setX(pivotXField.getValue()*0.01f);
            else if (src == pivotYField)
                piv.setY(pivotYField.getValue()*0.01f);
            else if (src == pivotZField)
                piv.setZ(pivotZField.getValue()*0.01f);
            else if (src == pivotCenterButton)
            {
                // pivotCenterButton: modifies the pivot
                SceneRuntime srt = masterModel.getSceneRuntime();
                // The runtime is zeroed only for measuring; the waypoint's orientation and pivot
                // are written back to it a few lines below.
                srt.setOrientation(0f, 0f, 0f); // reset orientation and pivot before measuring bounds
                srt.setPivot(0f, 0f, 0f);
                float[] minmax = srt.getCurrentMinMax(true);
                piv.setX((minmax[0]+minmax[3])/2);
                piv.setY((minmax[1]+minmax[4])/2);
                piv.setZ((minmax[2]+minmax[5])/2);
                // Refreshes the pivot fields with the computed center.
                syncFields();
            }
            // After any waypoint edit, the runtime receives the waypoint's full orientation and
            // pivot, which also undoes the zeroing done for centering.
            SceneRuntime srt = masterModel.getSceneRuntime();
            srt.setOrientation(ori.getTheta(), ori.getPhi(), ori.getPsi());
            srt.setPivot(piv.getX(), piv.getY(), piv.getZ());
            srt.currentStateChanged(srt);
        }
    }

    /**
     * Creates a border panel with the given title and contents.
     */
    private LwBorderPan makePanel(String name, Object[] contents, Object layout)
    {
        // Builds the titled border panel through KLwApplet using this class and the given name,
        // contents and layout.
        return KLwApplet.makeBorderPanel(getClass(), name, contents, layout);
    }
}
