package com.brivorio.ui.lightweight;

import java.awt.Insets;

import org.zaval.lw.LwConstraints;

/**
 * Useful Contraints presets for use with LwComponent
 */

public class ConstraintPresets extends LwConstraints implements Cloneable
{
    /**
     * These are shared instances with mutable fields. Never change their fields in place; use
     * dup() or insets() to get a private copy.
     */
    public static final ConstraintPresets F;  // fill
    public static final ConstraintPresets C;  // center
    public static final ConstraintPresets L;  // left
    public static final ConstraintPresets R;  // right
    public static final ConstraintPresets T;  // top
    public static final ConstraintPresets B;  // bottom
    public static final ConstraintPresets LF; // left & fill
    public static final ConstraintPresets VF; // vertical fill
    public static final ConstraintPresets RF; // right & fill
    public static final ConstraintPresets TF; // top fill
    public static final ConstraintPresets HF; // horizontal fill
    public static final ConstraintPresets BF; // bottom fill
    public static final ConstraintPresets TL;
    public static final ConstraintPresets TR;
    public static final ConstraintPresets BL;
    public static final ConstraintPresets BR;

    static {
        F = new ConstraintPresets();
        // fill bits: 1 is horizontal and 2 is vertical, so 1|2 = 3 stretches both ways. ax and ay
        // keep the LwConstraints defaults.
        F.fill = 1 | 2;

        // Each preset below sets only the fields it names. Unset fields keep the LwConstraints
        // defaults.
        HF = new ConstraintPresets();
        HF.fill = 1;
        HF.ay = 0;

        VF = new ConstraintPresets();
        VF.fill = 2;
        VF.ax = 0;

        C = new ConstraintPresets();
        C.fill = 0;
        C.ax = 0;
        C.ay = 0;

        L = new ConstraintPresets();
        L.fill = 0;
        // These presets use ax 0 for centre, 1 for left and 2 for right, and ay 0 for centre, 4
        // for top and 8 for bottom.
        L.ax = 1;
        L.ay = 0;

        R = new ConstraintPresets();
        R.fill = 0;
        R.ax = 2;
        R.ay = 0;

        T = new ConstraintPresets();
        T.fill = 0;
        T.ax = 0;
        T.ay = 4;

        B = new ConstraintPresets();
        B.fill = 0;
        B.ax = 0;
        B.ay = 8;

        LF = new ConstraintPresets();
        LF.fill = 2;
        LF.ax = 1;
        LF.ay = 0;

        RF = new ConstraintPresets();
        RF.fill = 2;
        RF.ax = 2;
        RF.ay = 0;

        TF = new ConstraintPresets();
        TF.fill = 1;
        TF.ax = 0;
        TF.ay = 4;

        BF = new ConstraintPresets();
        BF.fill = 1;
        BF.ax = 0;
        BF.ay = 8;

        TL = new ConstraintPresets();
        TL.fill = 0;
        TL.ax = 1;
        TL.ay = 4;

        TR = new ConstraintPresets();
        TR.fill = 0;
        TR.ax = 2;
        TR.ay = 4;

        BL = new ConstraintPresets();
        BL.fill = 0;
        BL.ax = 1;
        BL.ay = 8;

        BR = new ConstraintPresets();
        BR.fill = 0;
        BR.ax = 2;
        BR.ay = 8;
    }


    /**
     * Returns a modified copy and leaves the receiver unchanged, so this is how to add insets to a
     * shared preset.
     */
    public ConstraintPresets insets(int l, int t, int r, int b)
    {
        ConstraintPresets copy = dup();
        copy.insets = new Insets(l,t,r,b);
        return copy;
    }


    /**
     * Makes a shallow copy, so the copy shares the insets object until insets() replaces it. This
     * class implements Cloneable, so the catch path is not expected.
     */
    public ConstraintPresets dup()
    {
        try {
            return(ConstraintPresets)super.clone();
        }
        catch(CloneNotSupportedException cnse) {
            cnse.printStackTrace();
            return null;
        }
    }


    /**
     * Public override so callers can clone a preset. It makes the same shallow copy as dup().
     */
    public Object clone()
    {
        try {
            return super.clone();
        }
        catch(CloneNotSupportedException cnse) {
            cnse.printStackTrace();
            return null;
        }
    }
}
