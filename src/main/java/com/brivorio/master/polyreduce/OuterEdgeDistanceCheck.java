package com.brivorio.master.polyreduce;

public class OuterEdgeDistanceCheck {
    private static IntList segmentBuffer = new IntList();
    // scratch objects:
    private static Vector3 edgeVec = new Vector3();
    private static Vector3 relVec = new Vector3();
    private static Vector3 crossVec = new Vector3();

    private static double tolerance = -1;
    private static DecimationMesh lastMesh = null;
    
   /** Checks if a contraction can happen between vertices a and b (constraint is enforced
    *  only if the contraction is followed by removing dangling faces).
    *  Vertices of an open edge are only contracted if the border segment stays
    *  close enough to the new edge. */
    public static boolean distance_from_outer_edge_is_valid(DecimationMesh mesh, 
                EdgeCollapse contraction) {
        // Recomputed only when a different mesh instance arrives.
        if (lastMesh != mesh) { // model has changed!
            tolerance = MasterPolyReducer.getObjectBoundingBox().getMaxSize() /
                    PolyreducerConstants.crackWidthThreshold;
            lastMesh = mesh;
        }
        // The flag stays false unless v2 lies on an outer edge. It is set before any border
        // rejection, so the caller sees it even when false is returned.
        mesh.dirty = false;
        EdgeLoopFinder builder = mesh.outerEdgeBuilder;
        if (builder == null) {
            mesh.createOuterEdge(); // slow
            builder = mesh.outerEdgeBuilder;
        }
        int v1 = contraction.keepVertex;
        int v2 = contraction.removeVertex;
        IntList outerEdge = builder.getOuterEdge(v2);
        if (outerEdge == null) return true;  // v2 not in border edge
        mesh.dirty = true;
        if (! outerEdge.contains(v1) ) return false;  // v1 is not in border edge
        // both v1 and v2 are on a border.
        int v3 = builder.findPreviousValid(v2);
        if (v3 == -1) return false;  // no valid predecessor of v2
        // Swaps the two vertices when v1 is the predecessor of v2. v3 is then re-read as the
        // predecessor of the new v2, and the segment runs from v3 to v1.
        if (v3 == v1) { // swap the roles of v1 and v2
            int t = v2; v2 = v1; v1 = t;
        } 
        v3 = builder.findPreviousValid(v2); 
        // v3 equal to v1 means the loop has only these vertices, so there is no segment to
        // measure.
        if (v3 == -1 || v3 == v1)
          return false;   
        else {
            builder.getSegment(v3, v1, segmentBuffer);
            // compute max distance of all points in the segment between v3 and v1
            // from the new edge {v3, v1}
            Vertex origin = mesh.v_data(v3);
            edgeVec.copyFrom((mesh.v_data(v1)).pos);
            edgeVec.subtract(origin.pos);
            double newEdgeLength = edgeVec.norm();
            double maxDistance = -Double.MAX_VALUE;
            for (int i=0; i < segmentBuffer.length; i++) {
                int v = segmentBuffer.element[i];
                Vertex other = mesh.v_data(v);
                relVec.copyFrom(other.pos);
                relVec.subtract(origin.pos); // translate segment to {v3, v1}
                crossVec.cross(relVec, edgeVec);
                // The cross norm is the parallelogram area, so dividing by the edge length gives
                // the perpendicular distance. For example, a point 3 from an edge of length 4 gives
                // 12/4 = 3.
                double distance = crossVec.norm()/newEdgeLength; // distance to contracted edge
                if (distance > maxDistance)
                    maxDistance = distance;
            }
            if (maxDistance >= builder.getMaxSize() / PolyreducerConstants.crackWidthThreshold)
                return false;
            else 
                return true;
        }
    }
 

}
