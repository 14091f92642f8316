/*
 * Turns one reduction factor into the global settings of PolyreducerConstants, SpatialRenderer,
 * SpatialRenderer2 and Ring. setReductionFactor stores the factor first, because every interpolate
 * call reads it, and then derives each setting. Most settings grow linearly from their value at
 * factor 2, and none has an upper clamp unless one is applied afterwards.
 */
package com.brivorio.master.polyreduce;

public class ReductionTuning {

    public static double MINMIN_CRACK_WIDTH_THRESHOLD = 300;

    public static double MIN_CRACK_WIDTH_THRESHOLD = 1000;

    public static double MAX_CRACK_WIDTH_THRESHOLD = 1500;

    public static double MAX_COMPACTNESS_CHANGE_RATIO = 0.6;

    public static double MIN_COMPACTNESS_CHANGE_RATIO = 0.2;

    public static double MIN_TOLERANCE_ON_TEXTURE_DISTORTION = 0.05;
    public static double MAX_TOLERANCE_ON_TEXTURE_DISTORTION = 0.1;

    public static double MIN_DOT_LIMIT = 0.05;
    public static double MAX_DOT_LIMIT = 0.4;

    public static double MIN_OPEN_EDGE_DOT_LIMIT = Math.cos(2.0 * Math.PI / 180.0);
    public static double MAX_OPEN_EDGE_DOT_LIMIT = Math.cos(8.0 * Math.PI / 180.0);

    public static double MIN_PERCENT_OF_EDGES_TO_CONSIDER = 50;
    public static double MAX_PERCENT_OF_EDGES_TO_CONSIDER = 95;

    static double minEdgeLimit = 2.0;
    static double maxEdgeLimit = 10.0;

    private static float currentFactor;

    public static void setReductionFactor(float factor) {
             
        // Negative factors are treated as 0, which gives every interpolated setting its starting
        // value.
        if (factor < 0.0f) {
        	factor = 0.0f;
        }
        
        currentFactor = factor;
        
        PolyreducerConstants.useSpatialIndex = factor > 1.0f;

        // Factors of 1 or less get a maxError of 0 and consider all edges; above 1, the spatial
        // index is turned on.
        if (factor <= 1.0f) {
            PolyreducerConstants.maxError = 0.0;
            PolyreducerConstants.percentOfEdgesToConsider = 100.0;
        } else {
            PolyreducerConstants.maxError = -Double.MAX_VALUE;
            // Starts at 50 at factor 2 and rises 45/14 per unit: 95 at factor 16, and about 107.9
            // at factor 20, which the next check caps at 100.
            PolyreducerConstants.percentOfEdgesToConsider = interpolate(2.0f, MIN_PERCENT_OF_EDGES_TO_CONSIDER,
                    16.0f, MAX_PERCENT_OF_EDGES_TO_CONSIDER);
            if (PolyreducerConstants.percentOfEdgesToConsider > 100.0) {
                PolyreducerConstants.percentOfEdgesToConsider = 100.0;
            }
        }

        PolyreducerConstants.toleranceOnTextureDistortion = interpolate(2.0f, MIN_TOLERANCE_ON_TEXTURE_DISTORTION,
                9.0f, MAX_TOLERANCE_ON_TEXTURE_DISTORTION);
        PolyreducerConstants.edgeLimit = interpolate(2.0f, minEdgeLimit,
                14.0f, maxEdgeLimit);
        PolyreducerConstants.dotLimit = interpolate(2.0f, MIN_DOT_LIMIT,
                9.0f, MAX_DOT_LIMIT);
        PolyreducerConstants.openEdgeDotLimit = interpolate(2.0f, MIN_OPEN_EDGE_DOT_LIMIT,
                9.0f, MAX_OPEN_EDGE_DOT_LIMIT);
        // Falls from 1500 by 50 per unit of factor and reaches 1000 at factor 12. From factor 26
        // on it would drop below 300, so it is held there.
        PolyreducerConstants.crackWidthThreshold = interpolate(2.0f, MAX_CRACK_WIDTH_THRESHOLD,
                12.0f, MIN_CRACK_WIDTH_THRESHOLD);
        if (PolyreducerConstants.crackWidthThreshold < MINMIN_CRACK_WIDTH_THRESHOLD) {
            PolyreducerConstants.crackWidthThreshold = MINMIN_CRACK_WIDTH_THRESHOLD;
        }

        PolyreducerConstants.compactnessChangeRatio = interpolate(2.0f, MAX_COMPACTNESS_CHANGE_RATIO,
                32.0f, MIN_COMPACTNESS_CHANGE_RATIO);

        PolyreducerConstants.keepInternals = factor <= 6.0f;

        // 0 up to factor 6 and 1 at factor 9; above 9 it goes past 1.
        PolyreducerConstants.unprotectProbability = interpolate(6.0f, 0.0,
                9.0f, 1.0);

        // WEB_RES_N at factor 2 and LOW_RES_N at factor 9, extended linearly outside that range
        // and truncated to int.
        int spatialResolution = (int)(SpatialRenderer.WEB_RES_N + 
                (((SpatialRenderer.LOW_RES_N - SpatialRenderer.WEB_RES_N) / 7.0) * 
                (factor - 2.0f)));
        SpatialRenderer.setResolution(spatialResolution);
        SpatialRenderer2.setResolution(spatialResolution);
        
        PolyreducerConstants.POLYREDUCER_FACTOR = String.valueOf(factor);
        
        // Runs last, once every constant above holds its new value.
        Ring.setRingDetectionParameters();
    }

    // linear interpolation between min and max as the current factor goes from minFactor to maxFactor
    static double interpolate(float minFactor, double min, float maxFactor, double max) {
    	
        // At or below minFactor it returns min. Above maxFactor the line continues past max: for
        // example, factor 16 on the 2..9 dot-limit range gives 0.05 + 0.35*14/7 = 0.75.
        if (currentFactor <= minFactor) {
            return min;
        }
        
        return min + ((max - min) * (currentFactor - minFactor)) / (maxFactor - minFactor);
    }

}
