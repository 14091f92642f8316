package com.brivorio.master.polyreduce;

/**
 * List of vertex ids, filled by DecimationMesh.collectNeighborVertices.
 */
public class VertexList extends IntList {

    public int get(int j) {
        return elementAt(j);
    }

    public void clear() {
        removeAllElements();
    }
}
