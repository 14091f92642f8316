package com.brivorio.master.polyreduce;

import com.brivorio.compress.MarkedIndexIterator;

/** Checks if a contraction is valid.  This is the case when either both vertices
are on the edge, or neither.  In addition, the shared face has to disappear, i.e., the
contracted edge is not inside any of the 1-ring faces. 
*/

public class OpenEdgeCheck {
    // scratch objects
    private static Vector3 edgeVector = new Vector3();
    private static Vector3 scratchVector = new Vector3();
    private static EdgeLoopFinder vertexPairs = new EdgeLoopFinder(null, 100);

    /**
     * Accepts the collapse when the removed vertex seems off any open edge, or when it is on one
     * and exactly one scanned face holds the kept vertex. The static scratch fields are shared by
     * every call, so calls must not overlap.
     */
    public static boolean v2_on_open_edge_is_valid(DecimationMesh mesh, EdgeCollapse contraction) {
        vertexPairs.setModel(mesh);
        vertexPairs.clear();
        int keepVertex = contraction.keepVertex;
        int removeVertex = contraction.removeVertex;
        // Cleared on every call and set again only in the accepted on-edge case, so the flag
        // always reflects this contraction alone.
        mesh.dirty = false;
        
        //vector between the two vertices
        Vertex vertexA = mesh.v_data(contraction.keepVertex);
        Vertex vertexB = mesh.v_data(contraction.removeVertex);
        edgeVector.copyFrom(vertexA.pos);
        edgeVector.subtract(vertexB.pos);
        edgeVector.unitize();

        int nTrisWithV1 = 0;
        // check all adjacent faces for adjacency to both vertices
        for (int j=contraction.faceStart; j<contraction.affectedFaces.size(); j++) {
            int faceId = contraction.affectedFaces.element[j];
            TriangleFace face = mesh.f_data(faceId);
            if (face.find_vertex(keepVertex) != -1)  
                nTrisWithV1++;
            // check B:
            if (face.v[0] == removeVertex || face.v[1] == removeVertex)
                vertexPairs.putCond(face.v[0], face.v[1]);
            if (face.v[1] == removeVertex || face.v[2] == removeVertex)
                vertexPairs.putCond(face.v[1], face.v[2]);
            if (face.v[2] == removeVertex || face.v[0] == removeVertex)
                vertexPairs.putCond(face.v[2], face.v[0]);
        }
        // Neighbour faces are scanned from index 0, while changed faces start at faceStart.
        for (int j=0; j<contraction.sharedFaces.size(); j++) {
            int faceId = contraction.sharedFaces.element[j];
            TriangleFace face = mesh.f_data(faceId);
            if (face.find_vertex(keepVertex) != -1)  
                nTrisWithV1++;
            // check B:
            if (face.v[0] == removeVertex || face.v[1] == removeVertex)
                vertexPairs.putCond(face.v[0], face.v[1]);
            if (face.v[1] == removeVertex || face.v[2] == removeVertex)
                vertexPairs.putCond(face.v[1], face.v[2]);
            if (face.v[2] == removeVertex || face.v[0] == removeVertex)
                vertexPairs.putCond(face.v[2], face.v[0]);
        }
        // Any pair still marked after all putCond calls is taken to mean both vertices lie on an
        // open edge.
        if (new MarkedIndexIterator(vertexPairs).hasNext()) {
            // both vertices on edge
            if (nTrisWithV1==1) {
                mesh.dirty = true; // contraction must be followed by dangling face remover
                return true;
            }
            else return false;
            // neither vertex on edge
        } else {
            return true;
        }
    }
}
