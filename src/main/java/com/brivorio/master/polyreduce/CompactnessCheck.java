package com.brivorio.master.polyreduce;

/**
 * This class is responsible for checking triangle compactness during edge contraction
 * 
 * @see EdgeCollapse
 *
 */
public class CompactnessCheck {

    /**
     * Performs compactness check before performing collapse operation
     * @param mesh mesh the contraction is performed on
     * @param contraction contraction to perform check on
     * @return true if the compactness of a face drops too much, otherwise false
     */
    public static boolean compactness_violated(DecimationMesh mesh, EdgeCollapse contraction) {
        int conxv1 = contraction.keepVertex;
        int conxv2 = contraction.removeVertex;

        int fid;
        TriangleFace face;

        // For each face from faceStart on, the face is scored as it is and again with vertex2
        // moved onto vertex1's position.
        for (int j = contraction.faceStart; j < contraction.affectedFaces.size(); j++) {
            fid = contraction.affectedFaces.element[j];
            face = mesh.f_data(fid);

            // get all three vertex positions of the face
            float[] vNew = mesh.v_data(conxv1).pos;

            float[] v0 = mesh.v_data(face.v[0]).pos;
            float[] v1 = mesh.v_data(face.v[1]).pos;
            float[] v2 = mesh.v_data(face.v[2]).pos;

            // compute originally:
            double compactnessBefore = triangleCompactness(v0, v1, v2);

            // Faces without vertex2 keep the same corners, so their ratio is 1.
            if (face.v[0] == conxv2) v0 = vNew;
            if (face.v[1] == conxv2) v1 = vNew;
            if (face.v[2] == conxv2) v2 = vNew;

            double compactnessAfter = triangleCompactness(v0, v1, v2);

            // A face that was degenerate before gives +Infinity or NaN here. Neither is below the
            // limit, so such faces never report a violation.
            if (compactnessAfter / compactnessBefore < PolyreducerConstants.compactnessChangeRatio) {
                return true;
            }
        }

        return false;
    }


    /*********************** new compactness check **************************/

    /**
     * Scaled optimal value, which is actually expressed as<p>
     * 6.0 / Math.sqrt( Math.sqrt(3) )
     */
    private static final double qualityConst = 6.0 / Math.sqrt(Math.sqrt(3));

    // buffer edges:
    private static float[] edgeU = new float[3];
    private static float[] edgeV = new float[3];
    private static float[] edgeW = new float[3];

    // temporary cross product:
    private static float[] crossScratch = new float[3];


    /**
     * Same measure as MeshEnhancer.triangleCompactness: 1 for an equilateral triangle, 0 for a
     * flat one. The static buffers make it unfit for concurrent use.
     */
    private static double triangleCompactness(float[] xyz0, float[] xyz1, float[] xyz2) {
        // edge subtraction
        VecMath.mxv_sub(edgeU, xyz0, xyz1);
        VecMath.mxv_sub(edgeV, xyz2, xyz1);
        VecMath.mxv_sub(edgeW, xyz2, xyz0);

        // area = 0.5 * norm( cross(edgeU, edgeV) )
        VecMath.mxv_cross3(crossScratch, edgeU, edgeV);

        double S = 0.5 * VecMath.mxv_norm(crossScratch);
        double L = VecMath.mxv_norm(edgeU) + VecMath.mxv_norm(edgeV) + VecMath.mxv_norm(edgeW);

        // compactness is scaled by 6/sqrt{sqrt3}
        return qualityConst * Math.sqrt(S) / L;
    }


    public static void main(String[] args) {
        float[] v0 = new float[]{-1, 0, 0};
        float[] v1 = new float[]{1, 0, 0};
        float[] v2 = new float[]{0, 0, 0};

        // The base runs from -1 to 1, so the triangle is equilateral, scoring 1, near y = 1.732.
        for (float y = 0; y < 1; y += 0.05) {
            v2[1] = y;
            System.out.println("y=" + y + " compactness=" + triangleCompactness(v0, v1, v2));
        }

        for (float y = 1; y < (float) 500; y += 1) {
            v2[1] = y;
            System.out.println("y=" + y + " compactness=" + triangleCompactness(v0, v1, v2));
        }


    } // main()


} // class CompactnessCheck
