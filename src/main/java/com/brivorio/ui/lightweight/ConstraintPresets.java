/*
 * Supplies shared, ready-made constraint objects that pair a fill mask (bit 1 stretches width, bit
 * 2 height) with horizontal and vertical alignment values. The presets are static and shared by
 * every user, so insets() and dup() hand out clones instead of changing them. insets() also gives
 * its clone a new Insets object of its own.
 */
package com.brivorio.ui.lightweight;

import java.awt.Insets;

import org.zaval.lw.LwConstraints;
import org.zaval.misc.Alignment;

/**
 * Useful Contraints presets for use with LwComponent
 */

public class ConstraintPresets extends LwConstraints implements Cloneable
{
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
        // Every preset is built once here. F, HF and VF leave some of ax and ay at whatever
        // LwConstraints sets by default.
        F = new ConstraintPresets();
        // 3 sets both bits, so the component stretches in both directions.
        F.fill = 1 | 2;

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
        // These presets use ax and ay 0 for centre.
        L.ax = Alignment.LEFT;
        L.ay = 0;

        R = new ConstraintPresets();
        R.fill = 0;
        R.ax = Alignment.RIGHT;
        R.ay = 0;

        T = new ConstraintPresets();
        T.fill = 0;
        T.ax = 0;
        T.ay = Alignment.TOP;

        B = new ConstraintPresets();
        B.fill = 0;
        B.ax = 0;
        B.ay = Alignment.BOTTOM;

        LF = new ConstraintPresets();
        // Fill 2 stretches only the height, giving a full-height strip at the left; RF mirrors it
        // on the right.
        LF.fill = 2;
        LF.ax = Alignment.LEFT;
        LF.ay = 0;

        RF = new ConstraintPresets();
        RF.fill = 2;
        RF.ax = Alignment.RIGHT;
        RF.ay = 0;

        TF = new ConstraintPresets();
        // Fill 1 stretches only the width, giving a full-width strip at the top; BF does the same
        // at the bottom.
        TF.fill = 1;
        TF.ax = 0;
        TF.ay = Alignment.TOP;

        BF = new ConstraintPresets();
        BF.fill = 1;
        BF.ax = 0;
        BF.ay = Alignment.BOTTOM;

        TL = new ConstraintPresets();
        TL.fill = 0;
        TL.ax = Alignment.LEFT;
        TL.ay = Alignment.TOP;

        TR = new ConstraintPresets();
        TR.fill = 0;
        TR.ax = Alignment.RIGHT;
        TR.ay = Alignment.TOP;

        BL = new ConstraintPresets();
        BL.fill = 0;
        BL.ax = Alignment.LEFT;
        BL.ay = Alignment.BOTTOM;

        BR = new ConstraintPresets();
        BR.fill = 0;
        BR.ax = Alignment.RIGHT;
        BR.ay = Alignment.BOTTOM;
    }


    public ConstraintPresets insets(int l, int t, int r, int b)
    {
        // Working on a copy leaves the shared preset untouched: L.insets(2,2,2,2) yields a new
        // object, and L keeps its own insets.
        ConstraintPresets copy = dup();
        copy.insets = new Insets(l,t,r,b);
        return copy;
    }


    public ConstraintPresets dup()
    {
        try {
            return(ConstraintPresets)super.clone();
        }
        catch(CloneNotSupportedException cnse) {
            cnse.printStackTrace();
            // Null is returned only when cloning fails, after the trace is printed.
            return null;
        }
    }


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
