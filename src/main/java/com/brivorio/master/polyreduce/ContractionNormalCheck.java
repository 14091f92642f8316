package com.brivorio.master.polyreduce;

/** Checks if a contraction is valid: Checks if the contracted edge
* deviates too far from the planes of the changed faces.
*/

public class ContractionNormalCheck {
    // scratch objects
    private static Vector3 edgeVector = new Vector3();
    private static float[] faceNormal = new float[3];

    /**
     * Rejects when the unit edge direction and any unit face normal have |cos| above
     * min(2.5*dotLimit, 0.9). For example, dotLimit 0.1 gives a limit of 0.25, about 14.5
     * degrees out of the face plane.
     */
    public static boolean edge_contraction_normals_are_valid(DecimationMesh mesh, 
            EdgeCollapse contraction) {
        //vector between the two vertices
        Vertex vertexA = mesh.v_data(contraction.keepVertex);
        Vertex vertexB = mesh.v_data(contraction.removeVertex);
        edgeVector.copyFrom(vertexA.pos);
        edgeVector.subtract(vertexB.pos);
        edgeVector.unitize();
        for (int j=contraction.faceStart; j<contraction.affectedFaces.size(); j++) {
            int faceId = contraction.affectedFaces.element[j];
            mesh.compute_face_normal(faceId, faceNormal);
            Vector3.unitize(faceNormal);
            double dot = edgeVector.dot(faceNormal);
            if (Math.abs(dot) > Math.min(2.5*PolyreducerConstants.dotLimit, 0.9))
                return false;
        }
        return true;
    }

}
