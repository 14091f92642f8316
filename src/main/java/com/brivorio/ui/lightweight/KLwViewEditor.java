/*
 * Tabbed editor for one ViewModel's camera parameters, with four pages: basic, detail, limits and
 * advanced. edit() binds a view and the master model, registers for current-state changes and
 * fills the named-view combo; stopEdit() undoes the tracking and the listener. User actions
 * convert control values into model units and write them to the view, then call setCurrent: focal
 * lengths in mm, negated phi degrees, percent offsets, log-scaled distance and hundredths of
 * target coordinates. State-change notifications run the reverse conversions in updateControls.
 * While that happens, the updatingControls flag makes the listener methods ignore the events the
 * spinners raise.
 */
package com.brivorio.ui.lightweight;

import com.brivorio.i18n.Translator;
import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.ViewModel;
import com.brivorio.master.runtime.CurrentStateChangeListener;
import com.brivorio.master.runtime.ViewRuntime;

import java.awt.Dimension;
import java.awt.Image;
import java.util.Enumeration;
import java.util.Vector;

import org.zaval.lw.LwBorderPan;
import org.zaval.lw.LwComponent;
import org.zaval.lw.LwImage;
import org.zaval.lw.LwImgSetRender;
import org.zaval.lw.LwList;
import org.zaval.lw.LwListLayout;
import org.zaval.lw.LwNotebook;
import org.zaval.lw.LwPanel;
import org.zaval.lw.LwTabRender;
import org.zaval.lw.LwToolkit;
import org.zaval.lw.event.LwActionEvent;
import org.zaval.lw.event.LwActionListener;
import org.zaval.lw.event.LwFocusEvent;
import org.zaval.lw.event.LwSelectionEvent;
import org.zaval.lw.event.LwSelectionListener;

public class KLwViewEditor extends LwNotebook implements LwActionListener,
        CurrentStateChangeListener, LwSelectionListener {

    private ViewHandler viewFactory;

    /**
     * The constant in the focal/FOV conversions: fov = 2*atan(17.5/mm) in degrees, so 50 mm gives
     * about 38.6 degrees.
     */
    private static final double SENSOR_HEIGHT = 17.5; // mm
    /**
     * Focal lengths in mm accepted for zoom and FOV limits; typed values outside this range are
     * ignored by actionPerformed and clamped by focusLost.
     */
    private static final int MIN_FOCAL = 20, MAX_FOCAL = 999;

    private UserItemCombo viewList;
    /**
     * Runs parallel to the combo rows: index 0 holds null for the placeholder row, and index i
     * holds the ViewModel shown in row i.
     */
    private Vector views;
    private KLwButton straightenThetaButton;
    private KLwButton straightenPhiButton;
    private KLwButton nearButton;
    private KLwButton farButton;
    private DecimalSpin distanceSpinner;
    private KLwButton zoomInButton;
    private KLwButton zoomOutButton;
    private DecimalSpin zoomSpinner;
    private DecimalSpin thetaSpinner;
    private DecimalSpin phiSpinner;
    private DecimalSpin cxSpinner;
    private DecimalSpin cySpinner;
    private DecimalSpin maxFovSpinner;
    private DecimalSpin minFovSpinner;
    private DecimalSpin maxPhiSpinner;
    private DecimalSpin minPhiSpinner;
    private DecimalSpin targetXSpinner;
    private DecimalSpin targetYSpinner;
    private DecimalSpin targetZSpinner;
    private KLwButton targetCenterButton;
    private boolean updatingControls; // Suppress callbacks while updating

    private LwPanel basicPanel, detailPanel, limitsPanel, advancedPanel;
    private ViewModel currentView;
    private MasterModel master;

    /**
     * Builds each page from border panels via makePanel, keeps references to the spinners and
     * buttons, and registers this as their action listener. Only the zoom, maxFov and minFov
     * spinners also get a focus listener, so that typed focal lengths are clamped when focus
     * leaves them.
     */
    public KLwViewEditor(ViewHandler viewFactory) {
        super(8);
        this.viewFactory = viewFactory;
        basicPanel = new LwPanel();
        detailPanel = new LwPanel();
        limitsPanel = new LwPanel();
        advancedPanel = new LwPanel();
        Image icons = LwToolkit.getImage(KLwViewEditor.class, "camIcons.gif");

        basicPanel.setLwLayout(new LwListLayout());
        detailPanel.setLwLayout(new LwListLayout());
        limitsPanel.setLwLayout(new LwListLayout());
        advancedPanel.setLwLayout(new LwListLayout());
        basicPanel.add(makePanel(
            "namedView",
            new Object[] { new Float(1.f), viewList = new UserItemCombo() },
            new LwBoxLayout()));
        // Choosing a row in the named-view combo ends in applySelectedView.
        viewList.getList().addSelectionListener(this);
        basicPanel.add(makePanel("distance",
                                 new Object[] {
                                     nearButton
                                     = new KLwButton(Translator.get(this.getClass(), "near")),
                                     distanceSpinner = new DecimalSpin(0),
                                     farButton
                                     = new KLwButton(Translator.get(this.getClass(), "far")),
                                 },
                                 KLwApplet.FLOW_LAYOUT));
        // The spinner holds 100*ln(dist), so 0..999 covers distances from 1 to about e^9.99.
        distanceSpinner.setBound(0, 999);
        distanceSpinner.addActionListener(this);
        nearButton.addActionListener(this);
        farButton.addActionListener(this);
        basicPanel.add(makePanel("straighten",
                                 new Object[] {
                                     straightenThetaButton
                                     = new KLwButton(Translator.get(this.getClass(), "straightenTheta")),
                                     straightenPhiButton
                                     = new KLwButton(Translator.get(this.getClass(), "straightenPhi")),
                                 },
                                 KLwApplet.FLOW_LAYOUT));
        straightenThetaButton.setTooltip(Translator.get(this.getClass(), "straightenThetaTip"));
        straightenThetaButton.addActionListener(this);
        straightenPhiButton.setTooltip(Translator.get(this.getClass(), "straightenPhiTip"));
        straightenPhiButton.addActionListener(this);

        detailPanel.add(makePanel("zoom",
                                  new Object[] {
                                      zoomInButton = new KLwButton(Translator.get(this.getClass(), "in")),
                                      zoomSpinner = new DecimalSpin(0),
                                      zoomOutButton = new KLwButton(Translator.get(this.getClass(), "out"))
                                  },
                                  KLwApplet.FLOW_LAYOUT));
        zoomSpinner.setBound(0, MAX_FOCAL);
        zoomSpinner.addActionListener(this);
        zoomSpinner.addFocusListener(this);
        zoomInButton.addActionListener(this);
        zoomOutButton.addActionListener(this);
        // Each LwImage shows a 12x12 cell of camIcons.gif, taken at x offset 0, 12, 24 or 36,
        // beside its spinner.
        detailPanel.add(makePanel("angles",
                                  new Object[] {
                                      thetaSpinner = new DecimalSpin(0),
                                      new LwImage(new LwImgSetRender(icons, 0, 0, 12, 12, 3)),
                                      phiSpinner = new DecimalSpin(0),
                                      new LwImage(new LwImgSetRender(icons, 12, 0, 12, 12, 3)),
                                  },
                                  KLwApplet.FLOW_LAYOUT));
        thetaSpinner.setBound(-99999, 99999);
        thetaSpinner.addActionListener(this);
        phiSpinner.setBound(-90, 90);
        phiSpinner.addActionListener(this);
        detailPanel.add(makePanel("offsets",
                                  new Object[] {
                                      cxSpinner = new DecimalSpin(0),
                                      new LwImage(new LwImgSetRender(icons, 24, 0, 12, 12, 3)),
                                      cySpinner = new DecimalSpin(0),
                                      new LwImage(new LwImgSetRender(icons, 36, 0, 12, 12, 3)),
                                  },
                                  KLwApplet.FLOW_LAYOUT));
        // Offsets are percent away from 0.5, so -1000..1000 maps to coordinates -9.5..10.5.
        cxSpinner.setBound(-1000, 1000);
        cxSpinner.addActionListener(this);
        cySpinner.setBound(-1000, 1000);
        cySpinner.addActionListener(this);

        // The first spinner holds the focal length of the widest angle (fewer mm) and the second
        // that of the narrowest angle (more mm).
        limitsPanel.add(makePanel("zoomLens",
                                  new Object[] {
                                      maxFovSpinner = new DecimalSpin(0),
                                      "zoomLowLabel",
                                      minFovSpinner = new DecimalSpin(0),
                                      "zoomHighLabel",
                                  },
                                  KLwApplet.FLOW_LAYOUT));
        maxFovSpinner.setBound(0, MAX_FOCAL);
        maxFovSpinner.addActionListener(this);
        maxFovSpinner.addFocusListener(this);
        minFovSpinner.setBound(0, MAX_FOCAL);
        minFovSpinner.addActionListener(this);
        minFovSpinner.addFocusListener(this);
        limitsPanel.add(makePanel("phiLimit",
                                  new Object[] {
                                      maxPhiSpinner = new DecimalSpin(0),
                                      "phiLowLabel",
                                      minPhiSpinner = new DecimalSpin(0),
                                      "phiHighLabel",
                                  },
                                  KLwApplet.FLOW_LAYOUT));
        maxPhiSpinner.setBound(-180, 180);
        maxPhiSpinner.addActionListener(this);
        minPhiSpinner.setBound(-180, 180);
        minPhiSpinner.addActionListener(this);

        advancedPanel.add(makePanel("target",
                                    new Object[] {
                                        KLwApplet.NEW_LINE,
                                        "targetX", targetXSpinner = new DecimalSpin(2),
                                        KLwApplet.NEW_LINE,
                                        "targetY", targetYSpinner = new DecimalSpin(2),
                                        KLwApplet.NEW_LINE,
                                        "targetZ", targetZSpinner = new DecimalSpin(2),
                                        KLwApplet.NEW_LINE,
                                        "targetCenterOf",
                                        targetCenterButton
                                        = new KLwButton(Translator.get(this.getClass(), "targetVisible")),
                                    },
                                    KLwApplet.NEW_LINE));
        // These spinners hold coordinates multiplied by 100; see updateControls and the target
        // branch of actionPerformed.
        targetXSpinner.setBound(-999999, 999999);
        targetXSpinner.addActionListener(this);
        targetYSpinner.setBound(-999999, 999999);
        targetYSpinner.addActionListener(this);
        targetZSpinner.setBound(-999999, 999999);
        targetZSpinner.addActionListener(this);
        targetCenterButton.addActionListener(this);

        addPage(new LwTabRender(Translator.get(this.getClass(), "basic")), basicPanel);
        addPage(new LwTabRender(Translator.get(this.getClass(), "detail")), detailPanel);
        addPage(new LwTabRender(Translator.get(this.getClass(), "limits")), limitsPanel);
        addPage(new LwTabRender(Translator.get(this.getClass(), "advanced")), advancedPanel);

        // Each page gets the largest preferred width and the largest preferred height found among
        // the four, so all tabs share one size.
        Dimension s = basicPanel.getPreferredSize();
        s = maxSize(s, detailPanel.getPreferredSize());
        s = maxSize(s, limitsPanel.getPreferredSize());
        s = maxSize(s, advancedPanel.getPreferredSize());
        basicPanel.setPSSize(s.width, s.height);
        detailPanel.setPSSize(s.width, s.height);
        limitsPanel.setPSSize(s.width, s.height);
        advancedPanel.setPSSize(s.width, s.height);

        recalc();
    }

    public void addToAdvancedTab(LwComponent c) {
        advancedPanel.add(c);
    }

    /**
     * Each panel is checked for null because the panels are only assigned in the constructor body,
     * after super(8) has run.
     */
    public void setEnabled(boolean enabled) {
        if (basicPanel != null)
            basicPanel.setEnabled(enabled);
        if (detailPanel != null)
            detailPanel.setEnabled(enabled);
        if (limitsPanel != null)
            limitsPanel.setEnabled(enabled);
        if (advancedPanel != null)
            advancedPanel.setEnabled(enabled);
    }

    private static final Dimension maxSize(Dimension a, Dimension b) {
        return new Dimension(Math.max(a.width, b.width),
                             Math.max(a.height, b.height));
    }

    public void setViewFactory(ViewHandler viewFactory) {
        this.viewFactory = viewFactory;
    }

    private LwBorderPan makePanel(String title, Object[] content, Object layout) {
        return KLwApplet.makeBorderPanel(this.getClass(), title, content, layout);
    }

    /**
     * Returns null and changes nothing when there is no view factory. With a null vm, a fresh view
     * is created. The view is tracked and this editor is registered for state changes; stopEdit()
     * reverses both steps.
     */
    public ViewModel edit(ViewModel vm, MasterModel mm) {
        if (viewFactory == null)
            return null;
        if (vm == null) {
            vm = viewFactory.createView(null, false);
        }
        this.currentView = vm;
        this.master = mm;
        viewFactory.trackView(currentView, true);
        master.addCurrentStateChangeListener(this);

        LwList list = viewList.getList();
        list.removeAll();
        views = new Vector();
        // The placeholder row is paired with a null entry in views, so row indexes and vector
        // indexes line up.
        list.add(Translator.get((Class)null, "select"));
        views.addElement(null);
        for (Enumeration i = master.getViews().getView().elements(); i.hasMoreElements(); ) {
            ViewModel v = (ViewModel)i.nextElement();
            String desc = v.getDesc();
            // Views without a description are left out of both the list and the vector, which
            // keeps them aligned.
            if (desc == null)
                continue;
            views.addElement(v);
            list.add(desc);
        }
        // Row 0 is ignored by applySelectedView, so selecting it does not overwrite the view that
        // was just bound.
        list.select(0);
        viewList.invalidate();         // Recalc size of received rendering
        viewList.getList().invalidate();

        // Must come after currentView is assigned, because every control is read from it.
        updateControls();

        return this.currentView;
    }

    /**
     * Returns at once when nothing is being edited, so a second call does nothing.
     */
    public void stopEdit() {
        if (master == null)
            return;

        if (viewFactory != null && currentView != null) {
            viewFactory.trackView(currentView, false);
        }
        currentView = null;
        master.removeCurrentStateChangeListener(this);
        master = null;
    }

    /**
     * The flag stays true for the whole try block, so spinner events raised by setValue are
     * dropped by the listener methods; finally clears it even if a getter throws.
     */
    private void updateControls() {
        updatingControls = true;
        try {
            // A wider FOV means a shorter focal length, so max FOV gives lo. For example, FOV 60
            // gives 17.5/tan(30°) = 30.3, which becomes 30 mm; min FOV gives hi.
            int lo = fovToFocal(currentView.getMaxFOV());
            int hi = fovToFocal(currentView.getMinFOV());
            maxFovSpinner.setValue(lo);
            minFovSpinner.setValue(hi);
            zoomSpinner.setValue(fovToFocal(currentView.getFOV()));

            int zv = zoomSpinner.getValue();
            // Zooming in is only enabled below the focal length of the min FOV, and zooming out
            // only above that of the max FOV.
            zoomInButton.setEnabled(zv < hi);
            zoomOutButton.setEnabled(zv > lo);

            thetaSpinner.setValue(Math.round(currentView.getTheta()));

            // Phi is shown negated, so max phi becomes the lower bound: maxPhi 60 and minPhi -30
            // give lo -60 and hi 30. The two limit spinners are bounded by each other's value so
            // that lo stays at or below hi.
            lo = Math.round(-currentView.getMaxPhi());
            hi = Math.round(-currentView.getMinPhi());
            maxPhiSpinner.setBound(-90, hi);
            maxPhiSpinner.setValue(lo);
            minPhiSpinner.setBound(lo, 90);
            minPhiSpinner.setValue(hi);

            // Note lo==hi means the axis is locked
            if (lo == hi) {
                // A locked axis gets a range one step wide and the spinner is disabled, while it
                // still shows the current phi.
                phiSpinner.setBound(lo, hi+1);
                phiSpinner.setValue(Math.round(-currentView.getPhi()));
                phiSpinner.setEnabled(false);
            } else {
                phiSpinner.setBound(lo, hi);
                phiSpinner.setValue(Math.round(-currentView.getPhi()));
                phiSpinner.setEnabled(true);
            }

            // A coordinate of 0.5 shows as 0 and 0.75 as 25.
            cxSpinner.setValue(coordToPercent(currentView.getCx()));
            cySpinner.setValue(coordToPercent(currentView.getCy()));

            // Distance 1 shows as 0 and distance e as 100.
            distanceSpinner.setValue((int)Math.round(100. * Math.log(currentView.getDist())));

            // Target in advanced panel
            targetXSpinner.setValue(Math.round(100 * currentView.getX()));
            // Values are kept as hundredths: 1.234 becomes 123, and the action path divides by
            // 100.
            targetYSpinner.setValue(Math.round(100 * currentView.getY()));
            targetZSpinner.setValue(Math.round(100 * currentView.getZ()));
        }
        finally {
            updatingControls = false;
        }
    }

    /**
     * Each branch converts one control back to model units. Branches that change the view fall
     * through to the placeholder reselect and setCurrent; the straighten buttons return first.
     */
    public void actionPerformed(LwActionEvent e) {
        if (updatingControls)
            return;

        Object src = e.getSource();
        // Steps 10 log units, which multiplies or divides the distance by e^0.1, about 1.105,
        // within the spinner bounds. This branch only moves the spinner: it neither writes the
        // view nor calls setCurrent.
        if (src == nearButton || src == farButton) {
            distanceSpinner.setValue(
                Math.max(distanceSpinner.getMinValue(),
                         Math.min(distanceSpinner.getMaxValue(),
                                  distanceSpinner.getValue()
                                  + (src == nearButton ? -10 : 10))));
        }
        else {
            if (src == zoomInButton || src == zoomOutButton) {
                // Zoom in multiplies the focal length by 1.2 and zoom out by 5/6: 50 mm becomes 60
                // going in, or round(41.67) = 42 going out.
                int mm = (int)(Math.max(zoomSpinner.getMinValue(),
                                    Math.min(zoomSpinner.getMaxValue(),
                                     Math.round(zoomSpinner.getValue()
                                                * (src == zoomOutButton
                                                   ? 5f/6f : 1.2f)))) + 0.5);
                // The maxFov spinner holds the shortest allowed focal length and the minFov
                // spinner the longest, so mm is pushed back inside them.
                if (mm < maxFovSpinner.getValue())
                    mm = maxFovSpinner.getValue();
                else if (mm > minFovSpinner.getValue())
                    mm = minFovSpinner.getValue();
                currentView.setFOV(focalToFov(mm));
            }

            if (src == straightenThetaButton) {
                // Snaps to the nearest multiple of 45: 100 gives round(2.22) = 2, which becomes
                // 90.
                thetaSpinner.setValue(45 * Math.round(thetaSpinner.getValue() / 45f));
                return;
            } else if (src == straightenPhiButton) {
                phiSpinner.setValue(0);
                return;
            }
            else if (src == distanceSpinner) {
                // The inverse of the logarithmic display: 100 gives exp(1), about 2.718.
                currentView.setDist((float)Math.exp(distanceSpinner.getValue()
                                                 / 100.f));
            }
            else if (src == zoomSpinner) {
                int mm = zoomSpinner.getValue();
                // Out-of-range entries are ignored here; focusLost clamps them once the field
                // loses focus.
                if (mm < MIN_FOCAL || mm > MAX_FOCAL)
                    return;
                float fov = focalToFov(mm);
                // An FOV outside the view's own limits is rejected too, leaving the view
                // unchanged.
                if (fov < currentView.getMinFOV()
                    || fov > currentView.getMaxFOV())
                    return;
                currentView.setFOV(fov);
            }
            else if (src == maxFovSpinner) {
                int mm = maxFovSpinner.getValue();
                if (mm < MIN_FOCAL || mm > MAX_FOCAL)
                    return;
                // Setting a limit also moves the current FOV onto that limit.
                currentView.setMaxFOV(focalToFov(mm));
                currentView.setFOV(currentView.getMaxFOV());
            }
            else if (src == minFovSpinner) {
                int mm = minFovSpinner.getValue();
                if (mm < MIN_FOCAL || mm > MAX_FOCAL)
                    return;
                currentView.setMinFOV(focalToFov(mm));
                currentView.setFOV(currentView.getMinFOV());
            }
            else if (src == thetaSpinner) {
                currentView.setTheta(thetaSpinner.getValue());
            }
            else if (src == phiSpinner) {
                // Undoes the sign flip used for display.
                currentView.setPhi(-(float)phiSpinner.getValue());
            }
            else if (src == maxPhiSpinner) {
                currentView.setMaxPhi(-maxPhiSpinner.getValue());
                currentView.setPhi(currentView.getMaxPhi());
            }
            else if (src == minPhiSpinner) {
                currentView.setMinPhi(-minPhiSpinner.getValue());
                currentView.setPhi(currentView.getMinPhi());
            }
            else if (src == cxSpinner) {
                 currentView.setCx(percentToCoord(cxSpinner.getValue()));
            }
            else if (src == cySpinner) {
                 currentView.setCy(percentToCoord(cySpinner.getValue()));
            }
            else if (src == targetXSpinner || src == targetYSpinner ||
                     src == targetZSpinner) {
                // All three spinners are read together, so editing any one writes the whole target
                // point.
                currentView.setXYZ(targetXSpinner.getValue() / 100f,
                                   targetYSpinner.getValue() / 100f,
                                   targetZSpinner.getValue() / 100f);
            }
            else if (src == targetCenterButton) {
                float[] minmax = master.getSceneRuntime().getCurrentMinMax(
                    src == targetCenterButton);
                // Centres the target on the midpoint of each axis, pairing minmax[0..2] with
                // minmax[3..5].
                currentView.setXYZ((minmax[0] + minmax[3]) / 2,
                                    (minmax[1] + minmax[4]) / 2,
                                    (minmax[2] + minmax[5]) / 2);
            }

            // The edited view no longer matches a named view; the selection handlers ignore row 0.
            viewList.getList().select(0); // Untitled
            currentView.setCurrent();
        }
    }

    /**
     * Unlike actionPerformed, values are clamped rather than rejected: 10 becomes 20 and 1500
     * becomes 999. The zoom value is not checked against the view's FOV limits here.
     */
    public void focusLost(LwFocusEvent fe) {
        Object source = fe.getSource();
        if (source == minFovSpinner) {
            int mm = minFovSpinner.getValue();
            if (mm < MIN_FOCAL)
                mm = MIN_FOCAL;
            else if (mm > MAX_FOCAL)
                mm = MAX_FOCAL;
            currentView.setMinFOV(focalToFov(mm));
            currentView.setFOV(currentView.getMinFOV());
            currentView.setCurrent();
        }
        else if (source == maxFovSpinner) {
            int mm = maxFovSpinner.getValue();
            if (mm < MIN_FOCAL)
                mm = MIN_FOCAL;
            else if (mm > MAX_FOCAL)
                mm = MAX_FOCAL;
            currentView.setMaxFOV(focalToFov(mm));
            currentView.setFOV(currentView.getMaxFOV());
            currentView.setCurrent();
        }
        else if (source == zoomSpinner) {
            int mm = zoomSpinner.getValue();
            if (mm < MIN_FOCAL)
                mm = MIN_FOCAL;
            else if (mm > MAX_FOCAL)
                mm = MAX_FOCAL;
            currentView.setFOV(focalToFov(mm));
            currentView.setCurrent();
        }
        else
            super.focusLost(fe);

    }

    public void deselected(LwSelectionEvent ev) {
    }

    /**
     * Choosing the already-selected row applies that named view again.
     */
    public void reselected(LwSelectionEvent ev) {
        if (updatingControls)
            return;
        applySelectedView();
    }

    public void selected(LwSelectionEvent ev) {
        if (updatingControls)
            return;
        applySelectedView();
    }

    /**
     * Does nothing for the placeholder row or an empty selection. Otherwise it copies the named
     * view's parameters into the edited view and makes it current.
     */
    private void applySelectedView() {
        int sel = viewList.getList().getSelectedIndex();
        if (sel < 1)
            return;             // Untitled placeholder

        // Copy the chosen named view's parameters into the current view
        ViewModel chosen = (ViewModel)views.elementAt(sel);
        // Called with the edited view before copyParams overwrites that view's parameters.
        chosen.fixTheta(currentView, currentView);
        currentView.copyParams(chosen);
        currentView.setCurrent();
    }

    /**
     * Ignored when nothing is being edited. Only ViewRuntime changes refresh the controls.
     */
    public void currentStateChanged(Object obj) {
        if (currentView == null)
            return;
        if (obj instanceof ViewRuntime) {
            // Skips copying when the change comes from the edited view's own runtime.
            if (obj != currentView.getRuntime()) {
                currentView.copyParams((ViewRuntime)obj);
            }
            viewList.getList().select(0); // Untitled
            updateControls();
        }
    }

    /**
     * 50 mm gives 2*atan(0.35) = 0.6735 rad, about 38.6 degrees.
     */
    private static final float focalToFov(int mm) {
        return (float)(2 * Math.atan(SENSOR_HEIGHT / mm))
            / (float)(Math.PI / 180.);
    }

    private static final int fovToFocal(float fov) {
        // The inverse of focalToFov, with +0.5 rounding to the nearest mm: 38.6 degrees gives
        // 49.97, which becomes 50.
        return (int)(0.5 + SENSOR_HEIGHT / Math.tan(0.5 * (float)(Math.PI / 180.) * fov));
    }

    private static final float percentToCoord(int pct) {
        // 25 percent gives 0.75, and -50 gives 0.
        return 0.5f + 0.01f * pct;
    }

    private static final int coordToPercent(float off) {
        // 0.75 gives 25, and 0.5 gives 0.
        return Math.round(100.f * (off - 0.5f));
    }
}
