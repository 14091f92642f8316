package com.brivorio.master.polyreduce;

/**
 * This class is responsible for checking normals during edge contraction
 * 
 * @see EdgeCollapse
 *
 */
public class NormalsCheck {

    /* normal buffers. */
    private static float[] normalFirst = new float[3];
    private static float[] normalSecond = new float[3];

    /**
     * Performs normals check before performing collapse operation
     * @param mesh mesh the contraction is performed on
     * @param contraction contraction to perform check on
     * @return true if normals are inverted, otherwise false
     */
    public static boolean normals_inverted(DecimationMesh mesh, EdgeCollapse contraction) {
        // For each affected face, the normal is compared before and after
        // vertex2 is temporarily replaced by vertex1.

        int fid;
        TriangleFace face;
        // The static buffers normalFirst and normalSecond make this unfit for concurrent use.
        int temp = -1;
        int index = -1;
        int v1 = contraction.keepVertex;
        int v2 = contraction.removeVertex;

        double dot;

        // check normals of each triangle after the collapse

        for (int j = contraction.faceStart; j < contraction.affectedFaces.size(); j++) {
            // Every face from faceStart on must contain vertex2. find_vertex otherwise gives
            // -1, and face.v[-1] throws.
            fid = contraction.affectedFaces.element[j];
            face = mesh.f_data(fid);

            // let's compute the normal
            mesh.compute_face_normal(fid, normalFirst, true);
            VecMath.mxv_unitize(normalFirst);

            // When both vertices are the same, nothing is substituted. The dot product is then
            // that of a normal with itself, so it never reports an inversion.
            if (v1 != v2) {
                index = face.find_vertex(v2);
                temp = face.v[index];

                face.v[index] = v1;
            }

            mesh.compute_face_normal(fid, normalSecond, true);

            // Only the sign is used, so normalSecond need not be unit length.
            dot = Vector3.dot(normalFirst, normalSecond);

            // The face is restored before the test, so an early return leaves the mesh unchanged.
            if (v1 != v2) face.v[index] = temp;

            if (dot < 0)
                return true;
        }
        return false;
    } // normals_inverted()


} // class NormalsCheck
