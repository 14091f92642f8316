package com.brivorio.master.polyreduce;

/**
 * Shape measures of a triangle given by its three corners.
 */
public class TriangleMath {

    // 6/sqrt(sqrt(3)) scales the compactness of an equilateral triangle to 1
    private static final double qualityConst = 6.0 / Math.sqrt(Math.sqrt(3));

    private static Vector3 edgeU = new Vector3();
    private static Vector3 edgeV = new Vector3();
    private static Vector3 edgeW = new Vector3();
    private static Vector3 crossScratch = new Vector3();

    /**
     * 1 for an equilateral triangle, 0 for a flat one. The static buffers make it unfit for
     * concurrent use.
     */
    public static double triangleCompactness(Vector3 v0, Vector3 v1, Vector3 v2) {
        edgeU.copyFrom(v0);
        edgeU.subtract(v1);
        edgeV.copyFrom(v2);
        edgeV.subtract(v1);
        edgeW.copyFrom(v2);
        edgeW.subtract(v0);

        crossScratch.cross(edgeU, edgeV);
        double S = 0.5 * crossScratch.norm();
        double L = edgeU.norm() + edgeV.norm() + edgeW.norm();

        return qualityConst * Math.sqrt(S) / L;
    }

    /**
     * Unit normal of (v1-v0) x (v2-v0), the winding DecimationMesh.compute_face_normal uses.
     */
    public static void triangle_normal(Vector3 v0, Vector3 v1, Vector3 v2, Vector3 normal) {
        edgeU.copyFrom(v1);
        edgeU.subtract(v0);
        edgeV.copyFrom(v2);
        edgeV.subtract(v0);
        normal.cross(edgeU, edgeV);
        normal.unitize();
    }
}
