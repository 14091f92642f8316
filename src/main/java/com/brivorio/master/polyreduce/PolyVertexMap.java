/*
 * Gives texture vertices shared indices by snapping each (u, v) into a grid cell scaled to the
 * coordinate range, then reusing the index of the first vertex seen in that cell. The constructor
 * scans all pairs for the range and sizes the map. putTVertex is then called once per vertex and
 * fills the map that getMap returns.
 */
package com.brivorio.master.polyreduce;

import com.brivorio.compress.IndexSet;

/**
 * Maps texture vertices to shared indices: vertices whose (u, v)
 * coordinates fall into the same quantized cell get the index of the
 * first vertex put into that cell.
 */
public class PolyVertexMap {

    private final int baseResolution = 1000;
    private int resolution = baseResolution;
    private IndexSet vertexHash = new IndexSet(10 * baseResolution);
    private int[] vertexMap;

    // range for current indexed vertices.
    private float minU = Float.MAX_VALUE;
    private float maxU = -Float.MAX_VALUE;
    private float minV = Float.MAX_VALUE;
    private float maxV = -Float.MAX_VALUE;

    private int zeroIndex = -1;

    public PolyVertexMap(float[] uv) {
        super();

        for (int i = 0; i < uv.length; i += 2) {
            float u = uv[i];
            if (u < minU) {
                minU = u;
            }
            if (u > maxU) {
                maxU = u;
            }
            float v = uv[i+1];
            if (v < minV) {
                minV = v;
            }
            if (v > maxV) {
                maxV = v;
            }
        }
        // One slot per (u, v) pair plus one; the ind passed to putTVertex must stay below this
        // length.
        vertexMap = new int[uv.length / 2 + 1];
        // Cell count along the wider of the two spans: a span of 0.5 gives 500 cells.
        resolution = (int)(Math.max(maxU - minU, maxV - minV) * baseResolution);
    }

    public int putTVertex(int ind, float u, float v) {
        // Only the first exact (0, 0) vertex is hashed; later ones reuse its shared index directly.
        if (u == 0.0f && v == 0.0f) {
            if (zeroIndex != -1) {
                vertexMap[ind] = zeroIndex;
                return zeroIndex;
            } else {
                zeroIndex = ind;
            }
        }
        // Normalizes into [0, resolution] and rounds; with resolution 1000, a u at the middle of
        // the range lands in cell 500.
        long quantU = quantize((u - minU) / (maxU - minU) * resolution);
        long quantV = quantize((v - minV) / (maxV - minV) * resolution);
        // U takes the high 32 bits of the key and V the low bits.
        long key = (quantU << 32) | quantV;

        long index = vertexHash.get(key);
        if (index == -1) {
            index = ind;
            vertexHash.put(key, index);
        }
        if (u == 0.0f && v == 0.0f) {
            zeroIndex = (int)index;
        }
        vertexMap[ind] = (int)index;
        return (int)index;
    }

    public int[] getMap() {
        return vertexMap;
    }

    /**
     * Identity map of the same length, sending index i to i and ignoring any sharing.
     */
    public int[] getOriginalMap() {
        int[] origMap = new int[vertexMap.length];
        for (int i = 0; i < vertexMap.length; i++) {
            origMap[i] = i;
        }
        return origMap;
    }

    public int getSize() {
        return vertexHash.getSize();
    }

    /**
     * Rounds half away from zero: 2.5 gives 3, -1.2 becomes -1.7 and truncates to -1, and -1.6
     * gives -2.
     */
    private long quantize(float v) {
        if (v >= 0.0f) {
            return (long)(v + 0.5f);
        } else {
            v = v - 1.0f + 0.5f;
            return -(long)(-v);
        }
    }
}
