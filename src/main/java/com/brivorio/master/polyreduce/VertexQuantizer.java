/*
 * Merges vertices that fall in the same cell of a grid spanning the bounding box of a flat xyz
 * array. The constructor finds the box, then each putVertex call gives a vertex the dense index of
 * the first vertex seen in its cell.
 */
package com.brivorio.master.polyreduce;

import com.brivorio.compress.IndexSet;

public class VertexQuantizer {
    private final int QUANT_STEPS = 1000 * 100;

    private IndexSet hashGrid = new IndexSet(1000 * 10);

    private float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE;
    private float minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
    private float minZ = Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;

    private int[] map;

    private boolean[] used;

    private int uniqueCount;

    public VertexQuantizer(float[] vertices) {
        float x, y, z;
        for (int j = 0; j < vertices.length; j += 3) {
            x = vertices[j];
            if (x < minX)
                minX = x;
            if (x > maxX)
                maxX = x;
            y = vertices[j + 1];
            if (y < minY)
                minY = y;
            if (y > maxY)
                maxY = y;
            z = vertices[j + 2];
            if (z < minZ)
                minZ = z;
            if (z > maxZ)
                maxZ = z;
        }
        map = new int[vertices.length / 3 + 1];
        used = new boolean[vertices.length / 3 + 1];
        uniqueCount = 0;
    }

    // Maps a vertex to the index of the first vertex with the same quantized position
    public int putVertex(int ind, float x, float y, float z) {
        // Each coordinate is scaled to 0..100000 across the box and rounded; e.g. an x halfway
        // between minX and maxX gives 50000. If every vertex shares one value on an axis, the
        // division gives NaN, which quantize turns into 0.
        long qx = quantize(((x - minX) / (maxX - minX)) * QUANT_STEPS);
        long qy = quantize(((y - minY) / (maxY - minY)) * QUANT_STEPS);
        long qz = quantize(((z - minZ) / (maxZ - minZ)) * QUANT_STEPS);
        // Each axis gets 21 bits, which holds values up to 2097151, well above 100000, so in-range
        // cells never overlap in the packed key.
        long key = qx << 42 | qy << 21 | qz;
        long index = hashGrid.get(key);
        if (index == -1) {
            index = uniqueCount;
            hashGrid.put(key, index);
            uniqueCount++;
            // Only the first vertex of each cell is marked as used.
            used[ind] = true;
        }
        map[ind] = (int) index;
        return (int) index;
    }

    public int[] getMap() {
        return map;
    }

    public int[] getOriginalMap() {
        int[] origMap = new int[map.length];
        for (int j = 0; j < map.length; j++) {
            origMap[j] = j;
        }
        return origMap;
    }

    public boolean[] getUsed() {
        return used;
    }

    public int getSize() {
        return hashGrid.getSize();
    }

    /**
     * Rounds to nearest, with halves away from zero: 2.5 gives 3, -1.5 gives -2 and -1.2 gives -1.
     */
    private long quantize(float v) {
        if (v >= 0.0f) {
            return (long) (v + 0.5f);
        }
        v = (v - 1.0f) + 0.5f;
        return -((long) -v);
    }
}
