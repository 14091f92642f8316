package com.brivorio.master.polyreduce;

/**
 * One edge collapse, filled by DecimationMesh.prepareCollapse: removeVertex
 * moves onto keepVertex. sharedFaces hold both vertices and disappear;
 * affectedFaces hold one of them, those from faceStart on hold removeVertex.
 */
public class EdgeCollapse {
    int keepVertex = -1;
    int removeVertex = -1;

    // moves of the two vertices to the new position
    float[] keepDelta = new float[3];
    float[] removeDelta = new float[3];

    FaceList affectedFaces = new FaceList();
    FaceList sharedFaces = new FaceList();
    int faceStart;

    public void clear() {
        keepVertex = -1;
        removeVertex = -1;
        for (int i = 0; i < 3; i++) {
            keepDelta[i] = 0;
            removeDelta[i] = 0;
        }
        affectedFaces.clearFaces();
        sharedFaces.clearFaces();
        faceStart = 0;
    }
}
