/*
 * Collects directed triangle edges in a long-keyed map, storing each length in thousandths, and
 * cancels each edge against its reverse, so only the boundary edges of a consistently wound mesh
 * remain. It then chains those edges into closed vertex loops. createOuterEdge fills the map from
 * the faces of model. getOuterEdges walks the map, marking used edges in visitedEdges, and records
 * each closed loop with its largest axis extent. getOuterEdge picks the loop holding a vertex and
 * stores it in currentEdge and maxEdgeSize, which getMaxSize, getSegment and findPreviousValid
 * read, so it must be called before them.
 */
package com.brivorio.master.polyreduce;

import com.brivorio.compress.IndexSet;
import com.brivorio.compress.MarkedIndexIterator;
import com.brivorio.compress.LongKeyMap;

import java.util.Vector;

/**
 * Map of directed mesh edges, keyed by their two vertex IDs, with the
 * edge length as value. Used to find the closed loops of outer edges.
 */
public class EdgeLoopFinder extends LongKeyMap {
    private DecimationMesh model;
    private Vector outerEdges;

    /**
     * Loop chosen by the last successful getOuterEdge call; null until then.
     */
    private IntList currentEdge;

    private float maxEdgeSize;

    /**
     * Largest axis extents of the loops in outerEdges, kept at the same indexes.
     */
    private Vector edgeSizes;

    /**
     * Keys of edges already placed in a path during the current getOuterEdges run; replaced at the
     * start of each run.
     */
    private IndexSet visitedEdges;

    public EdgeLoopFinder(DecimationMesh model, int capacity) {
        super(capacity);
        this.model = model;
    }

    public DecimationMesh getModel() {
        return model;
    }

    public void setModel(DecimationMesh model) {
        this.model = model;
    }

    /**
     * Removes every stored edge.
     */
    public void clear() {
        MarkedIndexIterator iterator = new MarkedIndexIterator(this);
        while (iterator.hasNext()) {
            remove(iterator.next());
            // a removal may rehash the table, so the scan starts over
            iterator = new MarkedIndexIterator(this);
        }
    }

    public void put(int v1, int v2) {
        Vertex pt1 = model.v_data(v1);
        Vertex pt2 = model.v_data(v2);
        // Euclidean distance between the two vertex positions; e.g. from (0,0,0) to (1,2,2) it is
        // 3, stored as 3000.
        double dist = 0;
        for (int j = 0; j < 3; j++) {
            float x = pt2.pos[j] - pt1.pos[j];
            dist += x * x;
        }
        dist = Math.sqrt(dist);

        // lengths are stored as integers in thousandths
        int edgeLength = VecMath.round(dist * 1000);
        super.put(v1, v2, 0, edgeLength);
    }

    /**
     * Adds v1→v2 unless its reverse v2→v1 is stored, in which case that reverse is removed and
     * nothing is added. Two faces wound the same way give their shared edge once in each
     * direction, so it cancels, while a boundary edge, seen once, stays.
     */
    public void putCond(int v1, int v2) {
        if (edgeExists(v2, v1)) {
            remove(v2, v1);
        }
        else {
            put(v1, v2);
        }
    }

    public boolean edgeExists(int vid1, int vid2) {
        // The map reports a missing key as -1.
        return (super.get(vid1, vid2) != -1);
    }

    public float edgeLength(int vid1, int vid2) {
        long stored = super.get(vid1, vid2);
        if (stored == -1)
            return -1f;
        // Turns thousandths back into a length, e.g. 3000 becomes 3.0.
        return stored / 1000f;
    }

    // Edges shared by two faces cancel out, leaving only the outer edges
    public void createOuterEdge() {
        int faceCount = model.face_count();

        for (int j = 0; j < faceCount; j++) {
            TriangleFace face = model.f_data(j);
            putCond(face.v[0], face.v[1]);
            putCond(face.v[1], face.v[2]);
            putCond(face.v[2], face.v[0]);
        }
    }

    public boolean belongs(int v) {
        MarkedIndexIterator iterator = new MarkedIndexIterator(this);
        while (iterator.hasNext()) {
            long keyValue = iterator.next();
            // The key's high 32 bits are read as the start vertex, and the int cast keeps the low
            // 32 bits as the end vertex; every scan below splits keys the same way.
            int vid1 = (int) ((keyValue >>> 32) & (~0L));
            int vid2 = (int) ((keyValue) & (~0L));
            if ((vid1 == v) || (vid2 == v)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Prints one loop: the first stored edge, then the edges followed from its end vertex until
     * one returns to the start.
     */
    public void print() {
        MarkedIndexIterator iterator = new MarkedIndexIterator(this);
        if (iterator.hasNext()) {
            long keyValue = iterator.next();
            int vid1 = (int) ((keyValue >>> 32) & (~0L));
            int vid2 = (int) ((keyValue) & (~0L));
            System.out.print(vid1 + " " + vid2);
            print(vid1, vid2);
        }
    }

    /**
     * Finds an edge starting at lastVertex. If it ends at firstVertex, the loop is closed and a
     * newline is printed; otherwise its end is printed and the walk recurses from there, so
     * recursion depth grows with loop length.
     */
    public void print(int firstVertex, int lastVertex) {
        MarkedIndexIterator iterator = new MarkedIndexIterator(this);
        while (iterator.hasNext()) {
            long keyValue = iterator.next();
            int vid1 = (int) ((keyValue >>> 32) & (~0L));
            int vid2 = (int) ((keyValue) & (~0L));
            if (vid1 == lastVertex) {
                if (vid2 == firstVertex) {
                    System.out.println();
                    break;
                }
                System.out.print(" " + vid2);
                print(firstVertex, vid2);
                break;
            }
        }
    }

    public IntList getOuterEdge(int vertexID) {
        // Loops are built on the first call only and reused on every later call.
        if (outerEdges == null) {
            outerEdges = getOuterEdges();
        }
        for (int j = 0; j < outerEdges.size(); j++) {
            IntList vertexList = (IntList) outerEdges.elementAt(j);
            if (vertexList.contains(vertexID)) {
                currentEdge = vertexList;
                // edgeSizes runs parallel to outerEdges, so index j gives this loop's extent.
                maxEdgeSize = ((Float) edgeSizes.elementAt(j)).floatValue();
                return vertexList;
            }
        }
        // When no loop contains the vertex, currentEdge and maxEdgeSize keep their earlier values.
        return null;
    }

    public float getMaxSize() {
        return maxEdgeSize;
    }

    public Vector getOuterEdges() {
        visitedEdges = new IndexSet(10240);
        Vector results = new Vector();
        edgeSizes = new Vector();
        while (true) {
            boolean started = false;
            MarkedIndexIterator iterator = new MarkedIndexIterator(this);
            while (iterator.hasNext()) {
                long keyValue = iterator.next();
                if (!visitedEdges.contains(keyValue)) {
                    visitedEdges.put(keyValue, 0);
                    int vid1 = (int) ((keyValue >>> 32) & (~0L));
                    int vid2 = (int) ((keyValue) & (~0L));
                    IntList path = new IntList();
                    path.add(vid1);
                    path.add(vid2);
                    // Only paths that close back on vid1 are kept; edges of an open chain stay
                    // marked visited and the path is dropped.
                    if (getVertexList(path, vid1, vid2)) {

                        results.add(path);
                        edgeSizes.add(new Float(computeMaxExtent(path)));
                    }
                    // restart the scan from the beginning
                    started = true;
                    break;
                }
            }
            if (!started) {
                break;
            }
        }
        return results;
    }

    /**
     * Extends path from lastVertex by following unvisited edges that start at it, marking each
     * used edge. One pass may add several vertices, because lastVertex moves on within the pass.
     * Returns true once an edge leads back to firstVertex; that closing edge is not marked
     * visited. Returns false after a whole pass adds nothing. E.g. edges 1→2, 2→3, 3→1 with path
     * [1,2]: 2→3 adds 3, then 3→1 closes the loop.
     */
    public boolean getVertexList(IntList path, int firstVertex, int lastVertex) {
        boolean found;
        while (true) {
            found = false;
            MarkedIndexIterator iterator = new MarkedIndexIterator(this);
            while (iterator.hasNext()) {
                long keyValue = iterator.next();
                if (visitedEdges.contains(keyValue)) {
                    continue;
                }
                int vid1 = (int) ((keyValue >>> 32) & (~0L));
                int vid2 = (int) ((keyValue) & (~0L));

                if (vid1 == lastVertex) {
                    if (vid2 == firstVertex) {
                        return true;
                    }
                    path.add(vid2);
                    visitedEdges.put(keyValue, 0);
                    lastVertex = vid2;
                    found = true;
                }
            }
            if (!found) {
                return false;
            }
        }
    }

    /**
     * Largest of the three axis-aligned extents of the loop's vertices; e.g. points spanning x
     * 0..4, y 0..1 and z 0..0 give 4.
     */
    private float computeMaxExtent(IntList path) {
        float maxX = -Float.MAX_VALUE;
        float minX = Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float maxZ = -Float.MAX_VALUE;
        float minZ = Float.MAX_VALUE;
        float[] pos;
        for (int j = 0; j < path.length; j++) {
            pos = model.v_data(path.element[j]).pos;
            if (pos[0] > maxX)
                maxX = pos[0];
            if (pos[0] < minX)
                minX = pos[0];
            if (pos[1] > maxY)
                maxY = pos[1];
            if (pos[1] < minY)
                minY = pos[1];
            if (pos[2] > maxZ)
                maxZ = pos[2];
            if (pos[2] < minZ)
                minZ = pos[2];
        }
        float max = Math.max(maxX - minX, maxY - minY);
        max = Math.max(max, maxZ - minZ);
        return max;
    }

    /**
     * Fills vertexList with the vertices of currentEdge strictly between vertexID1 and vertexID2,
     * walking forward and wrapping round. E.g. loop [5,7,9,11] gives [9] for (7,11) and [5] for
     * (11,7). If vertexID1 is absent, the list stays empty.
     */
    public void getSegment(int vertexID1, int vertexID2, IntList vertexList) {
        vertexList.removeAllElements();
        int next = -1;
        for (int j = 0; j < currentEdge.length; j++) {
            if (currentEdge.element[j] == vertexID1) {
                for (int k = 0; k < currentEdge.length; k++) {
                    j = (j + 1) % (currentEdge.length);
                    next = currentEdge.element[j];
                    if (next == vertexID2) {
                        return;
                    }
                    vertexList.add(next);
                }
            }
        }
    }

    /**
     * Walks currentEdge forward from vertexID round to itself and returns the last vertex that
     * model reports valid, which is the nearest valid vertex before vertexID in loop order. E.g.
     * loop [5,7,9,11] with only 5 and 9 valid gives 5 for vertex 7. Returns -1 if vertexID is not
     * in the loop or no other vertex is valid.
     */
    public int findPreviousValid(int vertexID) {
        int prevValid;
        for (int j = 0; j < currentEdge.length; j++) {
            if (currentEdge.element[j] == vertexID) {
                prevValid = -1;
                for (int k = 0; k < currentEdge.length; k++) {
                    j = (j + 1) % (currentEdge.length);
                    int next = currentEdge.element[j];

                    if (next == vertexID) {
                        return prevValid;
                    }
                    if (model.isVertexValid(next)) {
                        prevValid = next;
                    }
                }
            }
        }
        return -1;
    }
}
