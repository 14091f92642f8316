package com.brivorio.meson.scene;

import com.brivorio.meson.Blackboard;

/**
 * Depth-sorts one range of alpha triangles for one core. Each instance handles every coreCount-th
 * triangle from coreIndex and writes a per-triangle key into sortZ, where larger keys belong to
 * earlier triangles.
 */
public class MesonAlphaSort implements Runnable {
    
    private int coreIndex, coreCount;
    
    private int[]          triSort;
    int[]                  triangles;
    double[]               sortZ;         // sort keys for this range
    double[]               masterSortZ;   // sortZ where the master can get to it
    private float[]        vertices;      // this corresponds to meshData.vertexList
    Blackboard blackboard;
    int vertStride;
    int rangeStart, rangeEnd;
 

    public MesonAlphaSort(int coreNumber, int numCores) {
        coreIndex = coreNumber;
        coreCount = numCores;
    }

    /**
     * Core 0 writes keys straight into masterSortZ. Other cores use a private buffer, which only
     * grows and never shrinks, so they must call getSortZ after run to copy their entries back.
     */
    public void init(int start, int end, int[] ts, int[] t, float[] v,
                      Blackboard bb, int stride, double[] sz) {        
        rangeStart = start; rangeEnd = end;
        triSort = ts; triangles = t; vertices = v; blackboard = bb; vertStride = stride; masterSortZ = sz;
        if (coreIndex > 0) {
            if (sortZ == null || sortZ.length < (end - start)) sortZ = new double[end - start]; 
        }
        else    sortZ = masterSortZ;
    }

    public void run() {
        sortRange(rangeStart, rangeEnd);
    }

    // per-instance cache to avoid memory alloc each frame
    private float[] triZ        = null;
    private float[] triBounds  = null;
    private int[]   skipIndex   = null;
    private float[] prefixMaxZ = null;
    // transfer variables used by comparitor.  Put them here to avoid memory alloc per render
    private double paramQ, paramR;
    private int cachedTri = -1;
    private double cachedV0X, cachedV0Y;  /* These caches for one - few times */
    private double cachedV1X, cachedV1Y;  /* around each loop */
    private double cachedV2X, cachedV2Y;
    private int cachedV0, cachedV1, cachedV2;
        
    /**
     * ntri is the exclusive end index, not a count. The triangles are triSort[start..ntri-1], and
     * all local arrays are indexed from 0 (i - start).
     */
    private void sortRange(int start, int ntri) {
        int vs = vertStride;
        cachedTri = -1;
        // Sort triangles[start]..triangles[ntri-1]
        int n;
        
        // Extract common data we need about faces
        n = ntri - start;
        // allow for some growth to save memory allocation
        if (triZ == null || triZ.length < n) {
            // Example: start=0 and ntri=100 gives n=100, so 2n exceeds ntri and alloc is 1124.
            // start=80 and ntri=100 gives n=20, so alloc is 40.
            int alloc = (n + n) > ntri ? ntri + 1024 : n + n;
            triZ = new float[alloc];
            prefixMaxZ = new float[alloc];
            skipIndex = new int[alloc];
            triBounds = new float[4*alloc];
        }

        // Get the depth back in the direction we're looking
        int nxt = 0; // nxt val in case it never changes
        float prevZ = Float.NEGATIVE_INFINITY;
        float prevMaxZ = Float.NEGATIVE_INFINITY;
        // Keys count up from the back. n=3 gives sortZ {3,2,1}, so every triangle starts with a
        // distinct whole-number key.
        float ord = 0;
        for (int i = ntri - 1; i >= start ; i--) { // Reverse order to simplify back to front sort
            int ti = triSort[i];
            int flag = triangles[3 + ti];
            float maxZ;
            // The far depth is the z of the corner picked by bits 5-6 of the flag word at
            // triangles[ti+3].
            triZ[i - start] = maxZ = vertexZByShift5(ti, flag);
            
            // Built backwards, so prefixMaxZ[k] is the max of triZ[k..n-1] and never increases
            // with k. findInsertIndex depends on that.
            prefixMaxZ[i - start] = prevMaxZ = maxZ > prevMaxZ ? maxZ : prevMaxZ;

            // Bounding box
            int off = vs - 5;
            float minY,maxY,minX,maxX;
            minY = minX = Float.POSITIVE_INFINITY;
            maxY = maxX = Float.NEGATIVE_INFINITY;
            for (int t = 0; t < 3; t++) {
                float x,y;
                int v = triangles[ti + t];
                if ((x=vertices[off + v]) < minX)
                    minX = x;
                if (x > maxX)
                    maxX = x;
                if ((y=vertices[off + v + 1]) < minY)
                    minY = y;
                if (y > maxY)
                    maxY = y;                
            }
            int offset = ((i - start) << 2);
            triBounds[offset]               = minX;
            triBounds[offset+1]          = maxX;
            triBounds[offset+2]      = minY;
            triBounds[offset+3]   = maxY;
            
            // Going from back to front, initialise the facet Z keys to a range
            // that maintains the original order
            sortZ[i - start] = ord += 1;            
        }

        // setup the skip table to jump backwards across sorted sections
        prevZ = Float.NEGATIVE_INFINITY;
        // skipIndex[i] is the start of the non-decreasing run holding i. Example: triZ {5,2,3,4,1}
        // gives {0,1,1,1,4}.
        for (int i = 0; i < n; i++) {
            float maxZ = triZ[i];
            if (prevZ > maxZ)
                nxt = i;
            skipIndex[i] = nxt;
            prevZ = maxZ;
        }
        
        float[] minmax = triBounds;
        float[] maxZs = triZ;
        
        int[] triSortLocal = triSort;
        int nlim = n-1;
        // Iterate over polys and sort into place
        for (int i = coreIndex; i < nlim; i+=coreCount) {
            int ti = triSortLocal[i + start];           
            // The near depth uses the corner picked by bits 3-4 of the flag.
            float tiMinZ = vertexZByShift3(ti,triangles[3 + ti]);
            int mm = (i << 2);
            
            float minX = minmax[mm];
            float maxX = minmax[mm + 1];
            float minY = minmax[mm + 2];
            float maxY = minmax[mm + 3];
            
            // Search range[i..n-1] and put elem[i] in this order
            // Use comparison function for this
            int insert = findInsertIndex(i+1, n - 1, tiMinZ);
            for (int j = insert; j > i; j--) {
                if (maxZs[j] <= tiMinZ) {
                    // Every entry from the run start up to j has triZ no greater than triZ[j], so
                    // all of them fail too. The continue then steps to the run start minus one.
                    j = skipIndex[j];
                    continue;
                }
                mm = (j << 2);
                // Boxes that only touch count as disjoint.
                if (minmax[mm+1] <= minX 
                   || maxX <= minmax[mm]
                   || minmax[mm+3] <= minY
                   || maxY <= minmax[mm+2]
                   || compareTriangles(ti, triSortLocal[j + start]) != 1)
                    continue;

                // Facet triSort[j] is bigger than us
                // Make us a little bigger, that way we'll still tend to maintain the original z traversal order.
                sortZ[i] = sortZ[j] - 0.5; 
                // The first hit scanning down is the highest overlapping triangle in front.
                // Example with initial keys: n=10, j=6 has key 4, so i gets 3.5, between j (4) and
                // j+1 (3).
                break;
            }
        }
    }

    /**
     * Copies only the indices this core owns. It must run after sortRange has finished.
     */
    public void getSortZ() {
        if (coreIndex > 0) {
            int nlim = (rangeEnd - rangeStart) - 1;
            for (int i = coreIndex; i <= nlim; i+=coreCount) {
                masterSortZ[i] = sortZ[i];
            }
        }
    }

    /**
     * Returns 1 when t0 has the smaller depth where the two overlap, 0 when it does not, and -1
     * when no overlap is found or the geometry is degenerate. It leaves t0's coordinates in the
     * cached fields that containsPoint reads.
     */
    private int compareTriangles(int t0, int t1) {
        int vs = vertStride;
        int offsetX = 5; // x sits 5 floats before the end of each vertex
        int offsetY = 4; // y sits 4 floats before the end of each vertex

        int c0v0 = t0, c0v1 = t0 + 1, c0v2 = t0 + 2;
        int c1v0 = t1, c1v1 = t1 + 1, c1v2 = t1 + 2;

        double c0v0x, c0v0y, c0v1x, c0v1y, c0v2x, c0v2y;
        
        // Cache the previous triangle to speed up the common case
        if (t0 != cachedTri) {
            cachedTri = t0;
            cachedV0 = triangles[c0v0] + vs;
            cachedV1 = triangles[c0v1] + vs;
            cachedV2 = triangles[c0v2] + vs;

            cachedV0X = vertices[cachedV0 - offsetX] ;
            cachedV0Y = vertices[cachedV0 - offsetY];

            cachedV1X = vertices[cachedV1 - offsetX];
            cachedV1Y = vertices[cachedV1 - offsetY];

            cachedV2X = vertices[cachedV2 - offsetX];
            cachedV2Y = vertices[cachedV2 - offsetY];
        }

        // From here on, c0v0..c0v2 hold t1's vertex offsets, not t0's.
        c0v0 = triangles[c1v0] + vs;
        c0v1 = triangles[c1v1] + vs;
        c0v2 = triangles[c1v2] + vs;

        c0v0x = vertices[c0v0 - offsetX];
        c0v0y = vertices[c0v0 - offsetY];

        c0v1x = vertices[c0v1 - offsetX];
        c0v1y = vertices[c0v1 - offsetY];

        c0v2x = vertices[c0v2 - offsetX];
        c0v2y = vertices[c0v2 - offsetY];

        // vars to store the end points of the two crossing edges
        int tv0 = -1;
        int tv1 = -1;
        int tv2 = -1;
        int tv3 = -1;
        // Find the first pair of edges, one from each triangle, that cross
        if (intersectEdges(cachedV0X, cachedV0Y, cachedV1X,  cachedV1Y, c0v0x, c0v0y, c0v1x, c0v1y, true)) {
            tv0 = cachedV0; tv1 = cachedV1; tv2 = c0v0; tv3 = c0v1;
        }
        else if (intersectEdges(cachedV0X, cachedV0Y, cachedV1X,  cachedV1Y, c0v1x, c0v1y, c0v2x, c0v2y, true)) {
            tv0 = cachedV0; tv1 = cachedV1; tv2 = c0v1; tv3 = c0v2;
        }
        else if (intersectEdges(cachedV0X, cachedV0Y, cachedV1X,  cachedV1Y, c0v2x, c0v2y, c0v0x, c0v0y, true)) {
            tv0 = cachedV0; tv1 = cachedV1; tv2 = c0v2; tv3 = c0v0;
        }
        else if (intersectEdges(cachedV1X, cachedV1Y,  cachedV2X, cachedV2Y, c0v0x, c0v0y, c0v1x, c0v1y, true)) {
            tv0 = cachedV1; tv1 = cachedV2; tv2 = c0v0; tv3 = c0v1;
        }
        else if (intersectEdges(cachedV1X, cachedV1Y,  cachedV2X, cachedV2Y, c0v1x, c0v1y, c0v2x, c0v2y, true)) {
            tv0 = cachedV1; tv1 = cachedV2; tv2 = c0v1; tv3 = c0v2;
        }
        else if (intersectEdges(cachedV1X, cachedV1Y,  cachedV2X, cachedV2Y, c0v2x, c0v2y, c0v0x, c0v0y, true)) {
            tv0 = cachedV1; tv1 = cachedV2; tv2 = c0v2; tv3 = c0v0;
        }
        else if (intersectEdges(cachedV2X, cachedV2Y,  cachedV0X, cachedV0Y, c0v0x, c0v0y, c0v1x, c0v1y, true)) {
            tv0 = cachedV2; tv1 = cachedV0; tv2 = c0v0; tv3 = c0v1;
        }
        else if (intersectEdges(cachedV2X, cachedV2Y,  cachedV0X, cachedV0Y, c0v1x, c0v1y, c0v2x, c0v2y, true)) {
            tv0 = cachedV2; tv1 = cachedV0; tv2 = c0v1; tv3 = c0v2;
        }
        else if (intersectEdges(cachedV2X, cachedV2Y,  cachedV0X, cachedV0Y, c0v2x, c0v2y, c0v0x, c0v0y, true)) {
            tv0 = cachedV2; tv1 = cachedV0; tv2 = c0v2; tv3 = c0v0;
        }

        // paramQ runs along t0's edge from tv0 and paramR along t1's edge from tv2, so each side
        // gets its own interpolated depth.
        if (tv0 != -1) {
            // Compare the depths of both edges at the crossing point
            if (vertices[tv1 + 2 - 5] * paramQ + (1 - paramQ) * vertices[tv0 + 2 - 5]
                >= vertices[tv3 + 2 - 5] * paramR + (1 - paramR) * vertices[tv2 + 2 - 5]) 
                return 0;
            else  
                return 1;
        }

        // Find first point that is contained with other
        double qx = 0, qy = 0, qz = 0;
        // A vertex shared with t0 (same vertex-list offset) is skipped. Containment is strict, so
        // a point on an edge does not count.
        int q = -1;
        // c0v0
        if (c0v0 != cachedV0 && c0v0 != cachedV1 && c0v0 != cachedV2
            && containsPoint(c0v0x, c0v0y)) {
            q = c0v0;
            qx = c0v0x;
            qy = c0v0y;
        }
        // c0v1
        else if (c0v1 != cachedV0 && c0v1 != cachedV1 && c0v1 != cachedV2
            && containsPoint(c0v1x, c0v1y)) {
            q = c0v1;
            qx = c0v1x;
            qy = c0v1y;
        }
        // c0v2
        else if (c0v2 != cachedV0 && c0v2 != cachedV1 && c0v2 != cachedV2
            && containsPoint(c0v2x, c0v2y)) {
            q = c0v2;
            qx = c0v2x;
            qy = c0v2y;
        }

        if (q != -1) {
            qz = vertices[q + 2 - 5];

            // Find param such that Z of P lies on line from cachedV1 to cachedV2
            boolean ok = intersectEdges(cachedV0X, cachedV0Y, qx, qy, cachedV1X, cachedV1Y, cachedV2X, cachedV2Y, false);
            if (!ok) {
                System.err.println("MesonScene: Something wrong in Secondary alpha sort");
                return -1;
            }

            double pz = vertices[cachedV2 + 2 - 5] * paramR + vertices[cachedV1 + 2 - 5] * (1 - paramR);
            // Scales back from the edge point to q. Example: z0=0, edge z=4, paramQ=2 gives z 2 at
            // q.
            pz = vertices[cachedV0 + 2 - 5] + (pz - vertices[cachedV0 + 2 - 5]) / paramQ;

            if (pz > qz)
                return 0;
            else
                return 1;
        }
          
        // Find first point of the cached triangle that is contained within the other
        // tv0
        if (cachedV0 != c0v0 && cachedV0 != c0v1 && cachedV0 != c0v2
            && pointInTriangle(cachedV0X, cachedV0Y, c0v0x, c0v0y, c0v1x, c0v1y, c0v2x, c0v2y)) {
            q = cachedV0;
            qx = cachedV0X;
            qy = cachedV0Y;
        }
        // tv1
        else if (cachedV1 != c0v0 && cachedV1 != c0v1 && cachedV1 != c0v2
            && pointInTriangle(cachedV1X, cachedV1Y, c0v0x, c0v0y, c0v1x, c0v1y, c0v2x, c0v2y)) {
            q = cachedV1;
            qx = cachedV1X;
            qy = cachedV1Y;
        }
        // tv2
        else if (cachedV2 != c0v0 && cachedV2 != c0v1 && cachedV2 != c0v2
            && pointInTriangle(cachedV2X, cachedV2Y, c0v0x, c0v0y, c0v1x, c0v1y, c0v2x, c0v2y)) {
            q = cachedV2;
            qx = cachedV2X;
            qy = cachedV2Y;
        }

        // No crossing edges and no contained vertex means the projections do not overlap.
        if (q == -1)
            return -1; // the triangles don't overlap

        qz = vertices[q + 2 - 5];

        // Find param such that Z of P lies on line from c0v1 to c0v2
        boolean ok = intersectEdges(c0v0x, c0v0y, qx, qy, c0v1x, c0v1y, c0v2x, c0v2y, false);
        if (!ok) {
          System.err.println("MesonScene: Something wrong in Secondary alpha sort");
          return -1;
        }

        double pz = vertices[c0v2 + 2 - 5] * paramR + vertices[c0v1 + 2 - 5] * (1 - paramR);
        // This mirrors the case above using t1's plane, which is why the return values are
        // swapped.
        pz = vertices[c0v0 + 2 - 5] + (pz - vertices[c0v0 + 2 - 5]) / paramQ;

        if (pz > qz)
            return 1;
        else
            return 0;
    }

    /**
     * Strict inside test against the cached triangle. All three cross products must share a sign,
     * so either winding works.
     */
    private boolean containsPoint(double x, double y)
    {
        double a =
            (cachedV0X - x) * (cachedV1Y - y) - (cachedV0Y - y) * (cachedV1X - x);
        double b =
            (cachedV1X - x) * (cachedV2Y - y) - (cachedV1Y - y) * (cachedV2X - x);
        double c =
            (cachedV2X - x) * (cachedV0Y - y) - (cachedV2Y - y) * (cachedV0X - x);
        if (a * b <= 0)
            return false;
        if (a * c <= 0)
            return false;
        return true;
    }

    // The point is strictly inside when the cross products of all three edges share a sign
    private boolean pointInTriangle(double Px, double Py,
                                    double Ax, double Ay,
                                    double Bx, double By,
                                    double Cx, double Cy){
        double a = (Ax - Px) * (By - Py) - (Ay - Py) * (Bx - Px);
        double b = (Bx - Px) * (Cy - Py) - (By - Py) * (Cx - Px);
        if ((a * b) <= 0)
            return false;
        double c = (Cx - Px) * (Ay - Py) - (Cy - Py) * (Ax - Px);
        if ((a * c) <= 0)
            return false;
        return true;
    }

    // Leaves the crossing parameters along each edge in paramQ and paramR
    private boolean intersectEdges(double e1v0x, double e1v0y, double e1v1x, double e1v1y,
                            double e2v0x, double e2v0y, double e2v1x, double e2v1y, boolean checkBounds) {

        // paramQ is the fraction along e1 from e1v0 and paramR the fraction along e2 from e2v0.
        // With checkBounds both must lie in [0,1], so endpoints count. Read them only after a true
        // return, because a false return may leave them partly overwritten.
        double l1dx = e1v1x - e1v0x;
        double l1dy = e1v1y - e1v0y;
        double l2dx = e2v0x - e2v1x;
        double l2dy = e2v0y - e2v1y;
        // The two lines will only cross once unless they are parallel
        double denom = l1dx * l2dy - l2dx * l1dy;
        if (denom == 0)
            return false;
        paramQ = ((e2v0x - e1v0x) * l2dy - l2dx * (e2v0y - e1v0y)) / denom;
        if (checkBounds && (paramQ < 0 || paramQ > 1))
            return false;
        paramR = (l1dx * (e2v0y - e1v0y) - (e2v0x - e1v0x) * l1dy) / denom;
        if (checkBounds && (paramR < 0 || paramR > 1))
            return false;
        return true;
    }

    /**
     * Binary search on the non-increasing prefixMaxZ. Example: {9,7,7,4,2} with start 1, end 4 and
     * val 5 returns 3, and everything past 3 has max 2.
     */
    private int findInsertIndex(int startIdx, int endIdx, float val) {
        if (prefixMaxZ[startIdx] < val)
            return startIdx;
        if (prefixMaxZ[endIdx] > val)
            return endIdx;
        while (startIdx < endIdx - 1) {
            int pos = (startIdx + endIdx) / 2;
            float mid = prefixMaxZ[pos];
            if (mid > val)
                startIdx = pos;
            else
                endIdx = pos;
        }
        return endIdx;
    }
    
    /**
     * z sits at offset vs-3 within a vertex. The flag bits choose which of the triangle's corner
     * slots supplies it.
     */
    private float vertexZByShift5(int index, int flag) {
        int vs = vertStride;
        return vertices[(vs - 5) + 2 + triangles[index + ((flag >> 5) & 3)]];
    }

    private float vertexZByShift3(int index, int flag) {
        int vs = vertStride;
        return vertices[(vs - 5) + 2 + triangles[index + ((flag >> 3) & 3)]];
    }
}
