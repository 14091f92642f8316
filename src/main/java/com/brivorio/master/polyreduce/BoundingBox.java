/*
 * Tracks the axis-aligned extent of a set of 3D points: add widens the per-axis min and max, and
 * the center and size getters work those values out from the bounds when asked.
 */
package com.brivorio.master.polyreduce;

import java.util.Arrays;

public class BoundingBox {

    float[] center = new float[3];
    
    float[] min = new float[3];
    
    float[] max = new float[3];

    /**
     * Starting at opposite infinities makes the first added point set both bounds. With no points
     * added, every size is negative infinity and the center is NaN.
     */
    public BoundingBox() {
        Arrays.fill(min, Float.POSITIVE_INFINITY);
        Arrays.fill(max, Float.NEGATIVE_INFINITY);
    }
    
    public void add(float x, float y, float z) {
        if (x < min[0]) {
            min[0] = x;
        }
        if (x > max[0]) {
            max[0] = x;
        }
        if (y < min[1]) {
            min[1] = y;
        }
        if (y > max[1]) {
            max[1] = y;
        }
        if (z < min[2]) {
            min[2] = z;
        }
        if (z > max[2]) {
            max[2] = z;
        }        
    }
    
    public void calculateCenter() {
        for (int i=0; i<3; i++) {
            center[i] = (min[i] + max[i]) / 2;            
        }
    }
    
    /**
     * Recomputes on each call, so the center includes points added since the last call; the
     * returned array is the box's own field.
     */
    public float[] getCenter() {
        calculateCenter(); 
        return center;
    }
    
    public float getSizeX() {
        return max[0] - min[0];
    }
    
    public float getSizeY() {
        return max[1] - min[1];
    }
    
    public float getSizeZ() {
        return max[2] - min[2];        
    }
    
    public float getMaxSize() {
        return Math.max(getSizeX(), Math.max(getSizeY(), getSizeZ()));
    }
}
