/*
 * Static helpers for float-array vector arithmetic, tolerance comparisons, float/double array
 * conversion, a shared random source and rounding of doubles to int. Quadric.optimize uses FEQ
 * with FEQ_EPS2 to test determinants and denominators.
 */
package com.brivorio.master.polyreduce;

import java.util.Random;

public class VecMath {
    // Vector math
    public static void mxv_set(float[] v, float value) {
        for (int i = 0; i < v.length; i++) {
            v[i] = value;
        }
    }

    /**
     * The loops run over v.length, so src must be at least as long as v; the same holds for the
     * other in-place helpers here.
     */
    public static void mxv_set(float[] v, float[] src) {
        for (int i = 0; i < v.length; i++) {
            v[i] = src[i];
        }
    }

    public static void mxv_addinto(float[] v, float[] src) {
        for (int i = 0; i < v.length; i++) {
            v[i] += src[i];
        }
    }

    public static void mxv_sub(float[] v, float[] a, float[] b) {
        for (int i = 0; i < v.length; i++) {
            v[i] = a[i] - b[i];
        }
    }

    /**
     * The length comes from from, so to must be at least as long.
     */
    public static float mxv_dist(float[] from, float[] to) {
        float s = 0;
        for (int i = 0; i < from.length; i++) {
            float r = to[i] - from[i];
            s += r * r;
        }

        return (float)Math.sqrt(s);
    }

    public static void mxv_subfrom(float[] v, float[] src) {
        for (int i = 0; i < v.length; i++) {
            v[i] -= src[i];
        }
    }

    /**
     * Returns the original length and scales v to unit length. A squared length of exactly 1 or 0
     * is returned as is, with v unchanged. For example, (3, 4) becomes (0.6, 0.8) and 5 is
     * returned.
     */
    public static float mxv_unitize(float[] v) {
        float len = mxv_norm2(v);
        if (len!=1.0 && len!=0.0) {
            len = (float)Math.sqrt(len);
            mxv_invscale(v, len);
        }
        return len;
    }

    public static void mxv_invscale(float[] v, float divisor) {
        for (int i = 0; i < v.length; i++) {
            v[i] /= divisor;
        }
    }

    public static void mxv_scale(float[] v, float factor) {
        for (int i = 0; i < v.length; i++) {
            v[i] *= factor;
        }
    }

    public static float mxv_norm2(float[] v) {
        return mxv_dot(v, v);
    }

    public static float mxv_norm(float[] v) {
        return (float)Math.sqrt(mxv_dot(v, v));
    }

    public static float mxv_dot(float[] a, float[] b) {
        float s = 0;
        for (int i = 0; i < a.length; i++) {
            s += a[i] * b[i];
        }
        return s;
    }

    /**
     * Writes u × v into r. If r is the same array as u or v, the later components read values that
     * have already been overwritten.
     */
    public static void mxv_cross3(float[] r, float[] u, float[] v) {
        r[0] = u[1] * v[2] - v[1] * u[2];
        r[1] = -u[0] * v[2] + v[0] * u[2];
        r[2] = u[0] * v[1] - v[0] * u[1];
    }

    public static final double FEQ_EPS = 1e-6;
    public static final double FEQ_EPS2 = 1e-12;

    /**
     * FEQ and FEQ2 run the same strict test and differ only in their default tolerance, 1e-6
     * versus 1e-12.
     */
    public static boolean FEQ(double x, double y) {
        return FEQ(x, y, FEQ_EPS);
    }

    public static boolean FEQ(double x, double y, double eps) {
        return Math.abs(x - y) < eps;
    }

    public static boolean FEQ2(double x, double y) {
        return FEQ2(x, y, FEQ_EPS2);
    }

    public static boolean FEQ2(double x, double y, double eps) {
        return Math.abs(x - y) < eps;
    }

    public static double[] floatToDouble(float[] src) {
        double[] result = new double[src.length];
        for (int i = 0; i < src.length; i++) {
            result[i] = src[i];
        }
        return result;
    }

    public static float[] doubleToFloat(double[] src) {
        float[] result = new float[src.length];
        for (int i = 0; i < src.length; i++) {
            result[i] = (float)src[i];
        }
        return result;
    }

    // Service methods
    private static Random random = new Random();

    /**
     * Draws from one Random shared by all callers. A pr of 1 or more always gives true, and a pr
     * of 0 or less never does.
     */
    public static boolean prob(double pr) {
        return random.nextDouble() < pr;
    }

    /**
     * Rounds toward negative infinity: -1.5 floors to -2 before the cast.
     */
    public static int floor(double v) {
        if (v >= 0.0) {
            return (int)v;
        } else {
            v = Math.floor(v);
            return -(int)(-v);
        }
    }

    /**
     * Rounds half away from zero: 2.5 gives 3, -2.5 becomes -3.0 and gives -3, and -1.2 gives -1.
     */
    public static int round(double v) {
        if (v >= 0.0) {
            return (int)(v + 0.5);
        } else {
            v = v - 1.0 + 0.5;
            return -(int)(-v);
        }
    }
}
