package com.brivorio.master.polyreduce;

import java.util.Vector;

/**
 * This class represents check for collapsing edges
 * 
 * @see EdgeCollapse
 *
 */
public class CollapsePossibleCheck {


    /**
     * Performs check for collapsing possibilities before performing collapse operation
     * @param mesh mesh the contraction is performed on
     * @param contraction contraction to perform check on
     * @return true if the collapse must be rejected, otherwise false
     */
    public static boolean collapse_is_possible(DecimationMesh mesh, EdgeCollapse contraction) {
        // Returns true as soon as some vertex adjacent to both v1 and v2 lies on none of the
        // removed faces. Returns false when every shared neighbor lies on a removed face, or when
        // there is no shared neighbor.
        int v1 = contraction.keepVertex;
        int v2 = contraction.removeVertex;

        // Check each collection of edges associated with each of the vertices
        // The idea is if there is any other vertex common to both.

        Vector edgesV1 = mesh.v_data(v1).neighbors;
        Vector edgesV2 = mesh.v_data(v2).neighbors;
        Edge e1, e2;

        int v3, v4;

        int n1 = edgesV1.size();
        int n2 = edgesV2.size();

        // The cost is n1 * n2 edge pairs, times the removed-face count for each match.
        for (int j = 0; j < n1; j++) {
            e1 = (Edge) edgesV1.elementAt(j);
            v3 = e1.otherVertex(v1);

            for (int k = 0; k < n2; k++) {
                e2 = (Edge) edgesV2.elementAt(k);
                v4 = e2.otherVertex(v2);

                // v3 == v4 means v1, v2 and v3 form a triangle in the edge graph.
                if (v3 == v4) {
                    boolean found = false;

                    // possible edge-collapse.
                    // iterate over the removed faces and check whether such triangle is present.
                    for (int l = 0; l < contraction.sharedFaces.size(); l++) {
                        int fid = contraction.sharedFaces.element[l];
                        TriangleFace tri = mesh.f_data(fid);

                        if (tri.find_vertex(v3) != -1) {
                            found = true;
                            break;
                        }
                    }

                    if (!found)
                        return true;
                } // if possible edge collapse 
            } // for each vertex
        } // for each vertex


        return false;
    }


} // class CollapsePossibleCheck
