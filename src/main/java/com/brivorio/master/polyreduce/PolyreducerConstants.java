/*
 * Package-private holder of reduction settings and integer codes; the non-final static fields are
 * mutable, so a change made anywhere applies to every later reader in the same class loader.
 */
package com.brivorio.master.polyreduce;

/**
 * Polyreductor constants.
 */
class PolyreducerConstants {
    public static String POLYREDUCER_VENDOR = "Kaon";
    public static String POLYREDUCER_VERSION = "1.1";
    public static String POLYREDUCER_FACTOR = "";

    static double percentOfEdgesToConsider = 100;
    static double toleranceOnTextureDistortion = 0;
    static double dotLimit = 0;
    static double openEdgeDotLimit = 0;
    static double maxError = Double.MAX_VALUE;
    static double unprotectProbability = 0;
    static double edgeLimit = 10;
    static double crackWidthThreshold = 1000;
    static double compactnessChangeRatio = 0.4;
    static boolean useSpatialIndex = true;
    static boolean useSpatialRenderer2 = false;
    static boolean enableSilhouettes = true;
    static boolean decimateRings = true;
    static boolean decimateRingsOnly = false;
    static boolean keepInternals = true;

    // ===Constants===
    static final int INVALID_INDEX = 2147483647;

    static final int FLAG_NONE = 0;
    static final int FLAG_FIRST = 0x1;
    static final int FLAG_SECOND = 0x2;

    static final int DIMENSIONS_2D = 2;
    static final int DIMENSIONS_3D = 3;

    /**
     * 0xc covers bits 2 and 3, matching FLAG_BIT2 | FLAG_BIT3; 0x30 covers bits 4 and 5; 0x3f is
     * bits 0 to 5, the union of the two low flag bits and both masks.
     */
    static final int MASK_LOW_BITS = 0xc;
    static final int MASK_MID_BITS = 0x30;
    static final int MASK_ALL = 0x3f;

    static final int FLAG_BIT0 = 0x1;
    static final int FLAG_BIT1 = 0x2;
    static final int FLAG_BIT2 = 0x4;
    static final int FLAG_BIT3 = 0x8;

    static final int STATE_IDLE = 0;
    static final int STATE_RUNNING = 1;
    static final int STATE_PAUSED = 2;
    static final int STATE_DONE = 3;

    /**
     * Phase codes run 0 to 5 in steps of one, like the state codes 0 to 3 above.
     */
    static final int PHASE_INIT = 0;
    static final int PHASE_COLLAPSE = 1;
    static final int PHASE_RELAX = 2;
    static final int PHASE_EXPORT = 3;
    static final int PHASE_CLEANUP = 4;
    static final int PHASE_FINAL = 5;
}
