/*
 * Implements the spline segment logic for a chain of cubic Bezier curves. Control points are read
 * in groups of four, where the last point of one group is the first of the next. Each segment is
 * sampled at sampleCount evenly spaced parameter values. The samples and their cumulative chord
 * lengths, rescaled to 0..1, are written into the arrays the base class allocates before it calls
 * computeSegment.
 */
package com.brivorio.meson.spline;

import com.brivorio.meson.Blackboard;

public class MesonBezier extends MesonSpline {
    public MesonBezier() {}
    public MesonBezier(Blackboard bb, String inst) { super(bb, inst); }
    boolean validate() {
        // Four points per segment, with shared endpoints, need exactly 3k+1 points; 4 and 7 pass,
        // while 6 only produces a message.
        if ((pointCount - 1) % 3 != 0) {
            System.err.println("Spline " + instanceName + ". Invalid count " + pointCount + " of the Bezier spline sequence's control points");
        }
        return true;
    }
    int countSegments() {
        // Integer division drops leftover points, e.g. 8 points give 2 segments using indices
        // 0..6.
        return (pointCount - 1) / 3;
    }
    double computeSegment(int segmIndex) {
        // Segment s starts at point 3s, so segment 1 reuses point 3, the end of segment 0.
        int fromIndex = 3 * segmIndex;
        double P0x = xs[fromIndex];
        double P0y = ys[fromIndex];
        double P1x = xs[fromIndex + 1];
        double P1y = ys[fromIndex + 1];
        double P2x = xs[fromIndex + 2];
        double P2y = ys[fromIndex + 2];
        double P3x = xs[fromIndex + 3];
        double P3y = ys[fromIndex + 3];
        double P0z = 0.0, P1z = 0.0, P2z = 0.0, P3z = 0.0;
        if (has3D) {
            P0z = zs[fromIndex];
            P1z = zs[fromIndex + 1];
            P2z = zs[fromIndex + 2];
            P3z = zs[fromIndex + 3];
        }
        double prevX = 0.0, prevY = 0.0, prevZ = 0.0, L = 0.0;
        // Dividing by sampleCount-1 makes the last sample land on t = 1 exactly, e.g. 500 samples
        // give a step of 1/499.
        double step = 1.0 / (sampleCount - 1);
        for (int np = 0; np < sampleCount; np++) {
            double t = np * step;
            double x = (1 - t) * (1 - t) * (1 - t) * P0x + 3 * t * (1 - t) * (1 - t) * P1x + 3 * t * t * (1 - t) * P2x + t * t * t * P3x;
            double y = (1 - t) * (1 - t) * (1 - t) * P0y + 3 * t * (1 - t) * (1 - t) * P1y + 3 * t * t * (1 - t) * P2y + t * t * t * P3y;
            double z = 0.0;
            if (has3D) {
                z = (1 - t) * (1 - t) * (1 - t) * P0z + 3 * t * (1 - t) * (1 - t) * P1z + 3 * t * t * (1 - t) * P2z + t * t * t * P3z;
            }
            // The first sample has no predecessor, so its length stays 0.
            if (t > 0) {
                // This holds previous minus current; the sign is irrelevant once squared.
                prevX -= x; prevY -= y; prevZ -= z;
                L += Math.sqrt(prevX * prevX + prevY * prevY + prevZ * prevZ);
            }
            cumulativeLengths[segmIndex][np] = L;
            segmentXs[segmIndex][np] = x;
            segmentYs[segmIndex][np] = y;
            if (has3D) segmentZs[segmIndex][np] = z;
            prevX = x; prevY = y; prevZ = z;
        }
        // Rescaling makes each row run from 0 to 1, so lookups take a fraction of the segment's
        // arc length rather than the Bezier parameter.
        for (int j = 0; j < sampleCount; j++) {
            cumulativeLengths[segmIndex][j] /= L;
        }
        return L;
    }
}
