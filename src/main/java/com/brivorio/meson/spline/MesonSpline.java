/*
 * Builds an arc-length-parameterised curve from control points kept in a Blackboard, or passed in
 * directly. update reads the points, asks the subclass how many segments there are, and lets it
 * fill the per-segment sample and normalized-length arrays. It then turns the segment lengths into
 * fractions of the whole length. The getters map a global parameter in 0..1 to a segment and a
 * local fraction of that segment. They then binary-search its cumulative lengths and interpolate
 * between neighbouring samples. update must have run, with sampleCount set, before any getter.
 */
package com.brivorio.meson.spline;

import com.brivorio.meson.Blackboard;
import com.brivorio.meson.FastVector;
import com.brivorio.meson.MesonException;
import com.brivorio.meson.StringPair;

public abstract class MesonSpline {
    protected int sampleCount = 500;// Points per segment
    protected String kind;
    protected String instanceName;
    private FastVector controlPoints;
    private StringPair kindPair, controlPointsPair, sampleCountPair;
    protected int pointCount;
    protected double[] xs, ys, zs;
    /**
     * Indexed [segment][sample]; cumulativeLengths rows rise from 0 at the first sample to 1 at
     * the last.
     */
    protected double[][] segmentXs, segmentYs, segmentZs, cumulativeLengths;
    private int segmentCount;
    private double[] segmentLengths;
    /**
     * Each segment's share of totalLength; together they sum to 1.
     */
    private double[] segmentFractions;
    private double totalLength;
    protected boolean has3D;
    private boolean initialized;
    abstract int countSegments();
    abstract double computeSegment(int segmIndex);
    abstract boolean validate();
    public MesonSpline() {}
    public MesonSpline(Blackboard bb, String inst) {
        instanceName = inst;
        kindPair = bb.newStringPair(inst, ".kind");
        controlPointsPair = bb.newStringPair(inst, ".controlPoints");
        sampleCountPair = bb.newStringPair(inst, ".N");
    }
    public boolean checkInitialized(Blackboard bb) {
        if (!initialized) {
            update(bb);
        }
        return initialized;
    }
    public void update(Blackboard bb) {
        controlPoints = ((FastVector)bb.getGlobal(controlPointsPair, FastVector.class));
        // Leaves initialized false, so checkInitialized tries again on its next call.
        if (controlPoints.size() == 0) return;// not ready yet
        initialized = true;
        kind = (String)bb.getGlobal(kindPair, String.class);
        // Read before update(bb, control) because the sample arrays are sized from it.
        sampleCount = Integer.parseInt( (String)bb.getGlobal(sampleCountPair, String.class) );
        update(bb, controlPoints);
    }
    public void update(FastVector control) {
        update(null, control);
    }
    public void update(Blackboard bb, FastVector control) {
        pointCount = control.size();
        validate();
        xs = new double[pointCount];
        ys = new double[pointCount];
        zs = new double[pointCount];
        for (int j = 0; j < pointCount; j++) {
            FastVector v = (FastVector)control.get(j);
            xs[j] = readControlValue(bb, v, 0);
            ys[j] = readControlValue(bb, v, 1);
            // Points without a third value keep z = 0; once any point has one, has3D stays true,
            // because this method never clears it.
            if (v.size() > 2) {// 3-rd dimension is specified
                zs[j] = readControlValue(bb, v, 2);
                has3D = true;
            }
        }
        segmentCount = countSegments();
        cumulativeLengths = new double[segmentCount][sampleCount];
        segmentXs = new double[segmentCount][sampleCount];
        segmentYs = new double[segmentCount][sampleCount];
        if (has3D) segmentZs = new double[segmentCount][sampleCount];
        segmentLengths = new double[segmentCount];
        totalLength = 0.0;
        for (int segm = 0; segm < segmentCount; segm++) {
            segmentLengths[segm] = computeSegment(segm);
            totalLength += segmentLengths[segm];
        }
        
        segmentFractions = new double[segmentCount];
        double totalSegmentT = 0.0;
        // The last fraction is not divided out but set to 1 minus the rest, so the sum is exactly
        // 1.0 and an argument of 1 always falls inside the last segment; lengths 3 and 1 give 0.75
        // and 0.25.
        for (int segm = 0; segm < segmentCount - 1; segm++) {
            segmentFractions[segm] = segmentLengths[segm] / totalLength;
            totalSegmentT += segmentFractions[segm];
        }
        segmentFractions[segmentCount - 1] = 1.0 - totalSegmentT;
    }
    private double readControlValue(Blackboard bb, FastVector v, int i) {
        if (i < 0 || i >= v.size()) return 0;
        // Without a Blackboard each entry must already be a Double; with one, it is evaluated, and
        // failures yield 0.
        if (bb == null) return (Double)v.get(i);
        try {
            return (Double) bb.evaluate(v.get(i), Double.class);
        } catch (MesonException mex) {
            return 0;
        }
    }
    public double getLength() { return totalLength; }
    /**
     * Sum of the lengths of segments before segmIndex; 0 for index 0.
     */
    public double getSegmentLengthTo(int segmIndex) {
        double total = 0;
        for (int j = 0; j < segmIndex; j++) {
            total += segmentLengths[j];
        }
        return total;
    }
    public double getSegmentLength(int segmIndex) {
        return segmentLengths[segmIndex];
    }
    public double getX(double arg) {
        if (arg < 0.0) arg = 0.0;
        if (arg > 1.0) arg = 1.0;
        double totalSegmentT = 0.0;
        // Running sums of the fractions mark each segment's end. With fractions 0.75 and 0.25 and
        // arg 0.8, segment 1 matches, arg becomes 0.05 and t = 0.05/0.25 = 0.2.
        for (int segm = 0; segm < segmentCount; segm++) {
            totalSegmentT += segmentFractions[segm];
            if (arg <= totalSegmentT) {
                arg -= totalSegmentT - segmentFractions[segm];
                double t = arg / segmentFractions[segm];
                return getSegmentCoord(cumulativeLengths[segm], segmentXs[segm], t);
            }
        }
        return xs[xs.length - 1];
    }
    public int getSample(double arg) {
        int sum = 0;
        if (arg < 0.0) arg = 0.0;
        if (arg > 1.0) arg = 1.0;
        double totalSegmentT = 0.0;
        for (int segm = 0; segm < segmentCount; segm++) {
            totalSegmentT += segmentFractions[segm];
            if (arg <= totalSegmentT) {
                arg -= totalSegmentT - segmentFractions[segm];
                double t = arg / segmentFractions[segm];
                return sum + getSegmentSample(cumulativeLengths[segm], t);
            }
            // Each earlier segment adds sampleCount-1, because its last sample is the next one's
            // first; this matches the indices of getAllX.
            sum += sampleCount - 1;
        }
        return sum + 1;
    }
    public double getSegmentCoord(double[] p, double[] c, double t) {
        int i = 0;
        int j = sampleCount - 1;
        
        // Keeps p[i] <= t < p[j] (or t at the top) until i and j are neighbours; p must be
        // nondecreasing, as cumulative lengths are.
        while (j - i > 1) {
            int mid = (i + j) / 2;
            if (t < p[mid]) j = mid; else i = mid;
        }
        // Straight-line interpolation between the two bracketing samples, weighted by where t sits
        // between their normalized lengths.
        return c[i] + ((t - p[i]) / (p[j] - p[i])) * (c[j] - c[i]);
    }
    
    public int getSegmentSample(double[] p, double t) {
        int i = 0, j = sampleCount - 1;
        while (j - i > 1) {
            int mid = (i + j) / 2;
            if (t < p[mid]) j = mid; else i = mid;
        }
        // Returns the lower of the two bracketing sample indices.
        return i;
    }
    
    public double getAngle(double arg) {
        if (arg < 0.0) arg = 0.0;
        if (arg > 1.0) arg = 1.0;
        double totalSegmentT = 0.0;
        for (int segm = 0; segm < segmentCount; segm++) {
            totalSegmentT += segmentFractions[segm];
            if (arg <= totalSegmentT) {
                arg -= totalSegmentT - segmentFractions[segm];
                double t = arg / segmentFractions[segm];
                return angleAt(cumulativeLengths[segm], segmentXs[segm], segmentYs[segm], t);
            }
        }
        return 0;
    }
    /**
     * t is a fraction of segment i's own arc length, not of the whole curve.
     */
    public double getSegmentAngle(double t, int i) {
        if (i < 0 || i >= segmentCount) {
            System.err.println("Spline " + instanceName + ". Invalid segment index: " + i);
            return 0;
        }
        if (t < 0.0) t = 0.0;
        if (t > 1.0) t = 1.0;
        return angleAt(cumulativeLengths[i], segmentXs[i], segmentYs[i], t);
    }
    private double angleAt(double[] p, double[] x, double[] y, double t) {
        int i = 0;
        int j = sampleCount - 1;
        while (j - i > 1) {
            int mid = (i + j) / 2;
            if (t < p[mid]) j = mid; else i = mid;
        }
        // Direction of the chord between the bracketing samples, in degrees and negated; a step of
        // (+1, +1) gives -45.
        return -Math.atan2(y[j] - y[i], x[j] - x[i]) * 180 / Math.PI;
    }
    public double getSegmentX(double t, int i) {
        if (i < 0 || i >= segmentCount) {
            System.err.println("Spline " + instanceName + ". Invalid segment index: " + i);
            return 0;
        }
        if (t < 0.0) t = 0.0;
        if (t > 1.0) t = 1.0;
        return getSegmentCoord(cumulativeLengths[i], segmentXs[i], t);
    }
    public double getY(double arg) {
        if (arg < 0.0) arg = 0.0;
        if (arg > 1.0) arg = 1.0;
        double totalSegmentT = 0.0;
        for (int segm = 0; segm < segmentCount; segm++) {
            totalSegmentT += segmentFractions[segm];
            if (arg <= totalSegmentT) {
                arg -= totalSegmentT - segmentFractions[segm];
                double t = arg / segmentFractions[segm];
                return getSegmentCoord(cumulativeLengths[segm], segmentYs[segm], t);
            }
        }
        return ys[ys.length - 1];
    }
    public double getSegmentY(double t, int i) {
        if (i < 0 || i >= segmentCount) {
            System.err.println("Spline " + instanceName + ". Invalid segment index: " + i);
            return 0;
        }
        if (t < 0.0) t = 0.0;
        if (t > 1.0) t = 1.0;
        return getSegmentCoord(cumulativeLengths[i], segmentYs[i], t);
    }
    public double getZ(double arg) {
        if (!has3D) return 0;
        if (arg < 0.0) arg = 0.0;
        // Clamping with >= instead of > has the same effect as in getX.
        if (arg >= 1.0) arg = 1.0;
        double totalSegmentT = 0.0;
        for (int segm = 0; segm < segmentCount; segm++) {
            totalSegmentT += segmentFractions[segm];
            if (arg <= totalSegmentT) {
                arg -= totalSegmentT - segmentFractions[segm];
                double t = arg / segmentFractions[segm];
                return getSegmentCoord(cumulativeLengths[segm], segmentZs[segm], t);
            }
        }
        return zs[zs.length - 1];
    }
    public double getSegmentZ(double t, int i) {
        if (i < 0 || i >= segmentCount) {
            System.err.println("Spline " + instanceName + ". Invalid segment index: " + i);
            return 0;
        }
        if (!has3D) return 0;
        if (t < 0.0) t = 0.0;
        if (t > 1.0) t = 1.0;
        return getSegmentCoord(cumulativeLengths[i], segmentZs[i], t);
    }

    public double[] getAllX() {
        // Each segment contributes all but its last sample, to skip the shared endpoint, then the
        // final sample is appended; 2 segments of 500 samples give 999 values.
        final double[] out = new double[segmentCount * (sampleCount - 1) + 1];
        int o = 0;
        for (int i = 0; i < segmentCount; i++) {
            for (int j = 0; j < sampleCount - 1; j++) {
                out[o++] = segmentXs[i][j];
            }
        }
        out[out.length - 1] = segmentXs[segmentCount - 1][sampleCount - 1];
        
        return out;
    }
    public double[] getAllY() {
        final double[] out = new double[segmentCount * (sampleCount - 1) + 1];
        int o = 0;
        for (int i = 0; i < segmentCount; i++) {
            for (int j = 0; j < sampleCount - 1; j++) {
                out[o++] = segmentYs[i][j];
            }
        }
        out[out.length - 1] = segmentYs[segmentCount - 1][sampleCount - 1];
        
        return out;
    }
    public double[] getAllP() {
        final double[] out = new double[segmentCount * (sampleCount - 1) + 1];
        double totalSegmentT = 0;
        double st;
        int o = 0;
        for (int i = 0; i < segmentCount; i++) {
            st = segmentFractions[i];
            for (int j = 0; j < sampleCount - 1; j++) {
                // The global parameter of a sample is the start fraction of its segment plus its
                // normalized length scaled by that segment's fraction.
                out[o++] = totalSegmentT + cumulativeLengths[i][j] * st;
            }
            totalSegmentT += st;
        }
        // Set to exactly 1 so the final entry matches the end of getX's range regardless of
        // rounding.
        out[out.length - 1] = 1;
        return out;
    }
}
