package com.brivorio.master.polyreduce;

/** Checks weather a vertex contraction enlargens the border between any to clusters
* of faces with the same smoothing group.
*/
public class SmoothingGroupCheck {
    /**
     * Results of moreThanTwoSmgr, read afterwards by interSmgrBorderDistorted. -2 means no group
     * was found for that slot.
     */
    private static int smgrA;
    private static int smgrB;
    
    /** Checks whether more than two different smoothing groups occur among
    the faces of the list from index start on */
    public static boolean moreThanTwoSmgr(DecimationMesh mesh, FaceList faceList, int start) {
        // -2 marks an unfilled slot. Groups fill A first, then B, in list order.
        smgrA = -2;
        smgrB = -2;
        for (int j=start; j<faceList.size(); j++) {
            int iF = faceList.element[j];
            TriangleFace face = mesh.f_data(iF);
            int smgr = face.getSmgr();
           if (smgr==smgrA || smgr==smgrB) continue;
            if (smgrA==-2) {
                smgrA = smgr;
                continue;
            }
            if (smgrB==-2) {
                smgrB = smgr;
                continue;
            }
            if (smgr!=smgrA && smgr!=smgrB) 
                return true;
        }
        return false;
    }
    
    private static float[] sumNormalsA = new float[3];
    private static float[] sumNormalsB = new float[3];
    private static float[] sumNormalsAEdge = new float[3];
    private static float[] sumNormalsBEdge = new float[3];

    /** If vertices a and b are contracted, checks weather the border of two
     smoothing groups will shift by too much */
    public static boolean interSmgrBorderDistorted(DecimationMesh mesh, 
            EdgeCollapse contraction) {
    	
        // Must run first: it fills smgrA and smgrB, which the sums below filter on. With a single
        // group, smgrB stays -2.
        if (moreThanTwoSmgr(mesh, contraction.affectedFaces, contraction.faceStart)) return true;
        for (int j=0; j<3; j++)
            sumNormalsA[j] = sumNormalsB[j] = sumNormalsAEdge[j] = sumNormalsBEdge[j] = 0.0f;
        accumulateFaceNormals(mesh, sumNormalsA, contraction.sharedFaces, 0, smgrA, 0, 0);
        accumulateFaceNormals(mesh, sumNormalsA, contraction.affectedFaces, contraction.faceStart, smgrA, 0, 0);
        accumulateFaceNormals(mesh, sumNormalsB, contraction.sharedFaces, 0, smgrB, 0, 0);
        accumulateFaceNormals(mesh, sumNormalsB, contraction.affectedFaces, contraction.faceStart, smgrB, 0, 0);
        // now accumulate edge attached normals with vertex b replaced by a
        accumulateFaceNormals(mesh, sumNormalsAEdge, contraction.affectedFaces, contraction.faceStart, smgrA,
                contraction.keepVertex, contraction.removeVertex);
        accumulateFaceNormals(mesh, sumNormalsBEdge, contraction.affectedFaces, contraction.faceStart, smgrB,
                contraction.keepVertex, contraction.removeVertex);
        // compute ratios    
        double s00 = 0.5*magnitude(sumNormalsA);
        double s01 = 0.5*magnitude(sumNormalsB);
        double s10 = 0.5*magnitude(sumNormalsAEdge);
        double s11 = 0.5*magnitude(sumNormalsBEdge);
        // A zero sum on either side skips the test, which also avoids dividing by zero.
        if (s00>0.0 && s10>0.0 && Math.abs((s10-s00)/s00) > PolyreducerConstants.toleranceOnTextureDistortion) return true;
        if (s01>0.0 && s11>0.0 && Math.abs((s11-s01)/s01) > PolyreducerConstants.toleranceOnTextureDistortion) return true;
        return false;
    }
    
    /** Returns the length of the given vector */
    private static double magnitude(float[] normal) {
        return Math.sqrt(normal[0]*normal[0] + normal[1]*normal[1] + normal[2]*normal[2]);
    }

    private static float[] tempNormal = new float[3];

    /** Accumulates the normals of all faces with smoothing group smgr.
    If v1 and v2 differ, v2 is temporarily replaced by v1 in each face.  Otherwise
    (v1 and v2 set to the same index) the normals are accumulated without replacement. */
    private static void accumulateFaceNormals(DecimationMesh mesh, float[] normal,
                FaceList faceList, int startIndex, int smgr, int v1, int v2) {
        int index=0, temp=0;
        for (int j=startIndex; j<faceList.size(); j++) {
            int faceIndex = faceList.element[j];
            TriangleFace face = mesh.f_data(faceIndex);
            int faceSmgr = face.getSmgr();
            if (smgr == faceSmgr) {
                if (v1 != v2) {
                    // replace b by a
                    index = face.find_vertex(v2);
                    temp = face.v[index];
                    face.v[index] = v1;
                }
                mesh.compute_face_normal(faceIndex, tempNormal, false);
                normal[0] += tempNormal[0];
                normal[1] += tempNormal[1];
                normal[2] += tempNormal[2];
                if (v1 != v2) {
                    // undo replacement
                    face.v[index] = temp;
                }
            }
       }
    }
    
}
