/*
 * Reduces the face count of a DecimationMesh by repeatedly collapsing edges ranked by quadric
 * error. initialize builds one Edge per neighbouring vertex pair, stores it in both endpoints'
 * neighbour vectors and places it in the heap. Placing means computeOptimalPlacement picks a
 * target point and sets the cost to the negated error, then updateHeap may subtract mesh-quality
 * penalties before inserting or updating the heap entry. decimate takes edges from the heap and
 * asks the mesh to prepare and allow each collapse. contract then merges the quadrics, moves the
 * removed vertex's edges onto the survivor and re-places all of the survivor's edges. The scratch
 * vectors and lists are instance fields that each call overwrites, and triangleScratch is static
 * and shared by all instances.
 */
package com.brivorio.master.polyreduce;

import java.util.Vector;

public class EdgeCollapseSlim extends Simplifier
{
    /**
     * Scratch lists of neighbour vertex ids, cleared and refilled by mergeVertexEdges and
     * relinkEdges.
     */
    VertexList  linksV1  = new VertexList();
    VertexList  linksV2  = new VertexList();
    EdgeCollapse newLinks = new EdgeCollapse();

    //-----------------------------------------------------------------------

    public EdgeCollapseSlim(DecimationMesh _mesh)
    {
        super(_mesh);
        mesh = _mesh;
    }

    //-----------------------------------------------------------------------

    void initialize()
    {
        // buildEdges costs every edge at once from the per-vertex quadrics and feeds the heap, so
        // it comes after the base initialization.
        super.initialize();
        buildEdges();
    }

    //-----------------------------------------------------------------------

    private Vector getLinks(int v)
    {
        // Returns the mesh's own vector of Edge objects for v, not vertex ids, so changes made
        // through it change the mesh data.
        return mesh.v_data(v).neighbors; 
    }

    //-----------------------------------------------------------------------

    void buildEdges()
    {
        // One list is reused for every vertex and cleared before each fill.
        VertexList neighbors = new VertexList();

        for (int i = 0; i < mesh.vert_count(); i++)
        {
            // Vertices with flag 4, which RingCylinder.decimate sets on its ring vertices, get no
            // edges, either as source or as neighbour.
            if (mesh.hasVertexFlag(i, 4)) continue;

            neighbors.clear();
            mesh.collectNeighborVertices(i, neighbors);

            for (int j = 0; j < neighbors.size(); j++)
            {
                int k = neighbors.get(j);
                // Each unordered pair is met from both ends, so without
                // add_both_incoming_and_outcoming_edges only the lower index adds it: vertices 3
                // and 7 give one edge, created while i is 3.
                if ((add_both_incoming_and_outcoming_edges || i < k)
                        && !mesh.hasVertexFlag(k, 4))
                    addEdge(i, k);
            }
        }
    }

    //-----------------------------------------------------------------------

    void addEdge(int v1, int v2)
    {
        // The same Edge object goes into both endpoint vectors, so a change made through either
        // endpoint reaches the single heap entry.
        Edge  p = new Edge(v1, v2);
        mesh.v_data(v1).neighbors.add(p);
        mesh.v_data(v2).neighbors.add(p);
        placeEdge(p);
    }

    //-----------------------------------------------------------------------

    void placeEdge(Edge p)
    {
        // Placement comes first because updateHeap and computeEdgeCost read the cost and placement
        // it writes.
        computeOptimalPlacement(p);
        updateHeap(p);
    }

    //-----------------------------------------------------------------------

    float tolerance(double alpha)
    {
        return heap.getTolerance((float) alpha);
    }

    /**
     * Scratch values overwritten by every computeOptimalPlacement call.
     */
    private Quadric quadricSum   = new Quadric();
    private Vector3 posI = new Vector3();
    private Vector3 posJ = new Vector3();
    private Vector3 bestPos = new Vector3();
    private Vector3 midPos = new Vector3();

    /**
     * Sums the endpoint quadrics and stores the chosen target position in p.placement.
     */
    void computeOptimalPlacement(Edge p)
    {
        int i = p.from;
        int j = p.to;
        Quadric Qi = mesh.v_data(i).quadric;
        Quadric Qj = mesh.v_data(j).quadric;
        quadricSum.copy(Qi);
        quadricSum.add(Qj);

        double error = -Double.MAX_VALUE;

        // Policy 3 uses the unconstrained optimum; if optimize fails, control falls through to the
        // endpoint-based choice below.
        if (placement_policy == 3
                && quadricSum.optimize(p.placement)) 
        {
            error = quadricSum.evaluate(p.placement.x,
                    p.placement.y,
                    p.placement.z);
        }

        else
        {
            posI.copyFrom(mesh.v_data(i).pos);
            posJ.copyFrom(mesh.v_data(j).pos);

            // Policy 2 or higher tries the three-argument optimize with both endpoint positions;
            // if it fails, the endpoints are compared instead.
            if (placement_policy >= 2
                    && quadricSum.optimize( bestPos, posI, posJ)) 
            {
                error = quadricSum.evaluate( bestPos.x,
                        bestPos.y, 
                        bestPos.z);
            }

            else 
            {
                double erri = quadricSum.evaluate(posI.x, posI.y, posI.z);
                double errj = quadricSum.evaluate(posJ.x, posJ.y, posJ.z);

                // On a tie the second endpoint wins, since only a strictly lower erri picks posI.
                if (erri < errj) {
                    error = erri;
                    bestPos.copyFrom(posI);
                } else {
                    error = errj;
                    bestPos.copyFrom(posJ);
                }

                // Policy 1 or higher also tries the midpoint and takes it only if its error is
                // strictly lower; endpoint errors 0.4 and 0.3 with a midpoint error of 0.1 choose
                // the midpoint.
                if (placement_policy >= 1) 
                {
                    midPos.copyFrom(posI);
                    midPos.add(posJ);
                    midPos.divBy(2.0);

                    double errm = quadricSum.evaluate(midPos.x,
                            midPos.y,
                            midPos.z);

                    if (errm < error) 
                    {
                        error = errm;
                        bestPos.copyFrom(midPos);
                    }
                }
                else 
                {
                    // With policy 0 the edge is turned round when posJ won, so p.from names the
                    // endpoint whose position was kept; decimate passes p.from first to
                    // prepareCollapse.
                    if (!(erri < errj)) 
                    {
                        int temp = p.from;
                        p.from = p.to;
                        p.to = temp;
                    }
                }
            }

            p.placement.copyFrom(bestPos);
        }

        // Weighting policy 4 divides the error by the summed quadric's area.
        if (weighting_policy == 4) 
        {
            error /= quadricSum.area();
        }

        // The cost is the negated error, so an error of 0.25 gives a cost of -0.25, and cheaper
        // collapses carry higher costs.
        p.setCost((float) -error);
    }

    //-----------------------------------------------------------------------

    void updateHeap(Edge p)
    {
        // Penalties apply only when meshing_penalty exceeds 1.0, so SlimFacade's default of 1.0
        // leaves them off.
        if (meshing_penalty > 1.0) {
            computeEdgeCost(p);
        }

        // A tagged edge is treated as already in the heap and re-keyed; an untagged one is
        // inserted.
        if (p.hasTag()) 
        {
            heap.update(p);
        }
        else
        {
            heap.insert(p);
        }
    }

    //-----------------------------------------------------------------------

    EdgeCollapse contractCandidate = new EdgeCollapse();
    private float[] candidatePos = new float[3];

    public boolean decimate(int target)
    {
        if (MasterPolyReducer.PRINT)
        {
            System.out.println("Start polygon reduction from "+valid_faces+" to "+target+" polygons");
        }

        int edgesWeTested = 0;
        int nRestrictedEdges = 0;

        int last_face_count = valid_faces;
        int initial_face_count = valid_faces;

        // heap size when the reduction starts
        int initialHeapLength = heap.length();
        // Example: 10000 edges with PolyreducerConstants.percentOfEdgesToConsider 70 give a limit of 3000. Below that heap
        // size, an edge with negative cost ends the run.
        int nEdgesLimit = (int)(initialHeapLength*(100-PolyreducerConstants.percentOfEdgesToConsider)/100);

        while (valid_faces > target)
        {
            // extract takes the edge out of the heap, and the skips below do not put it back.
            Edge p = (Edge)heap.extract();

            // An empty heap ends the run even when the target has not been reached.
            if (p == null)
            {
                if (MasterPolyReducer.PRINT)
                {
                    System.out.println("MxEdgeQSlim: Reducing has been interrupted due to nothing more to reduce");
                }
                break;
            }

            edgesWeTested++;

            if (heap.length() < nEdgesLimit && p.cost < 0.0f)
            {
                if (heap.length() < nEdgesLimit)
                {
                    if (MasterPolyReducer.PRINT)
                    {
                        System.out.println("MxEdgeQSlim: Reducing has been interrupted with the given percent of edges to consider");
                    }
                    break;
                }

            }

            // Cost is negated error, so this stops once the error exceeds -PolyreducerConstants.maxError.
            if (p.cost < PolyreducerConstants.maxError)
            {
                if (MasterPolyReducer.PRINT)
                {
                    System.out.println("MxEdgeQSlim: Reducing has been interrupted with tolerance");
                }

                break;
            }

            int v1 = p.from;
            int v2 = p.to;

            // Edges with an endpoint removed by an earlier collapse are dropped.
            if (!mesh.isVertexValid(v1) || !mesh.isVertexValid(v2))
            {
                continue;
            }
            
            contractCandidate.clear();
            candidatePos[0] = p.placement.x;
            candidatePos[1] = p.placement.y;
            candidatePos[2] = p.placement.z;
            // prepareCollapse may move the target position, and the result is written back into
            // p.placement below.
            mesh.prepareCollapse(v1, v2, contractCandidate, candidatePos);
            
            p.placement.x = candidatePos[0];
            p.placement.y = candidatePos[1];
            p.placement.z = candidatePos[2];
            
            // Refused collapses are counted for the closing report and skipped.
            if (!mesh.isCollapseAllowed(contractCandidate, p.cost))
            {
                nRestrictedEdges++;
                continue;
            }
            
            // With will_join_only set, a collapse with any affected face is skipped.
            if (will_join_only && contractCandidate.affectedFaces.count() > 0)
            {
                continue;
            }

            contract(contractCandidate);

            if (last_face_count - valid_faces > 1000 
                    || valid_faces <= target)
            {
                last_face_count = valid_faces;

            }
        }

        if (MasterPolyReducer.PRINT)
        {
            System.out.println("Polygon reduction ended. "+edgesWeTested+" edges considered. ");
            System.out.println("Polygon reduction ended. "+nRestrictedEdges+" edges have not been reduced due to explicit restrictions.");
            mesh.refreshMesh();
            int finalFaceCount = mesh.compute_face_count();
            System.out.println("Polygon reduction ended. "+"Target model contains "+finalFaceCount+" faces. "+(float)finalFaceCount/initial_face_count*100.0+"%");
        }

        // Returns true on every path, including runs that stop early.
        return true;
    }

    /**
     * Counts the entries of flist that the mesh still reports as valid; an empty list gives 0.
     */
    int countValidFaces(FaceList flist)
    {
        int n = 0;

        for (int i = 0; i < flist.size(); i++)
        {
            if (mesh.face_is_valid(flist.element(i)))
            {
                n++;
            }
        }

        return n;
    }

    //-----------------------------------------------------------------------

    void contract(EdgeCollapse cc)
    {
        // Each collapse removes exactly one vertex.
        valid_verts--;
        // The shared faces are the ones the collapse removes.
        int n = countValidFaces(cc.sharedFaces);
        valid_faces -= n;

        // The survivor cc.keepVertex takes on the error of both vertices, so later placements around it
        // account for the merged geometry.
        mesh.v_data(cc.keepVertex).quadric.add(mesh.v_data(cc.removeVertex).quadric);

        // Edges are merged before mesh.applyCollapse, and the survivor's edges are re-placed only
        // after both steps, so their new costs see the merged quadric and the updated mesh.
        mergeVertexEdges(cc);

        mesh.applyCollapse(cc);

        onContract(cc);

        // Every edge now attached to cc.keepVertex is re-placed, since its quadric and neighbourhood
        // changed.
        for (int i = 0; i < getLinks(cc.keepVertex).size(); i++) 
        {
            placeEdge((Edge) getLinks(cc.keepVertex).elementAt(i));
        }
    }

    //-----------------------------------------------------------------------

    void uncontract(EdgeCollapse cu)
    {
        onUncontract(cu);
        uncontract(cu);
        valid_verts++;
        valid_faces += cu.sharedFaces.count();

        // Subtracting the removed vertex's quadric reverses the sum added in contract.
        mesh.v_data(cu.keepVertex).quadric.subtract(mesh.v_data(cu.removeVertex).quadric);

        relinkEdges(cu);
    }

    //-----------------------------------------------------------------------

    void relinkEdges(EdgeCollapse cc)
    {
        int v1 = cc.keepVertex;
        int v2 = cc.removeVertex;

        linksV1.clear();
        linksV2.clear();
        mesh.collectNeighborVertices(cc.keepVertex, linksV1);
        mesh.collectNeighborVertices(cc.removeVertex, linksV2);

        // i advances only when the edge stays with v1; after remove(i), the next edge has shifted
        // into slot i.
        for (int i = 0; i < getLinks(v1).size();) 
        {
            Edge e = (Edge) getLinks(v1).elementAt(i); // edge attached to v1
            int v = (e.from == v1 ? e.to : e.from);     // other vertex of edge
            PolyMeshBase.SanityCheck(e.from == v1 || e.to == v1);
            PolyMeshBase.SanityCheck(v != v1 && v != v2);

            boolean v1Linked = linksV1.contains(v); //was linked to v1
            boolean v2Linked = linksV2.contains(v); //is now linked to v2
            // A neighbour still linked to v1 keeps its edge, and also gets a new edge to v2 when
            // the mesh links it to v2 as well. A neighbour no longer linked to v1 has its edge
            // moved over to v2.
            if (v1Linked) 
            {
                if (v2Linked) 
                {
                    addEdge(v2, v);
                }
                i++;
            } 
            else 
            {
                e.from = v2;
                e.to = v;
                getLinks(v2).add(e);
                getLinks(v1).remove(i);
            }

            // Every visited edge is re-costed, whether it was kept or moved.
            placeEdge(e);
        }

        // Adds an edge between the two vertices when the mesh links them again.
        if (linksV1.contains(v2)) 
        {
            addEdge(v1, v2);
        }
    }

    //-----------------------------------------------------------------------

    void mergeVertexEdges(EdgeCollapse cc)
    {
        int v1 = cc.keepVertex;
        int v2 = cc.removeVertex;

        // linksV1 collects the far endpoints of v1's edges so that duplicates can be detected.
        linksV1.clear();

        for (int i = 0; i < getLinks(v1).size(); i++) 
        {
            int v = ((Edge) getLinks(v1).elementAt(i)).otherVertex(v1);
            linksV1.add(v);
        }

        int count = 0;
        for (int i = 0; i < getLinks(v2).size(); i++) 
        {
            Edge e = (Edge) getLinks(v2).elementAt(i);
            int v = (e.from == v2 ? e.to : e.from);
            PolyMeshBase.SanityCheck(e.from == v2 || e.to == v2);
            PolyMeshBase.SanityCheck(v != v2);

            // An edge to v1 itself, or to a vertex v1 already reaches, would duplicate an existing
            // edge. It is removed from the other endpoint's vector and from the heap, and for the
            // edge to v1 this also takes it out of v1's vector. Example: v1 is linked to a and b,
            // and v2 to v1, b and c; v2-v1 and v2-b are dropped, and v2-c becomes v1-c.
            if (v == v1 || linksV1.contains(v)) 
            {
                getLinks(v).contains(e);
                count++;
                getLinks(v).remove(e);
                heap.remove(e);
                continue;
            }

            // The kept edge is rewritten to start at v1 and joins v1's vector.
            e.from = v1;
            e.to = v;
            getLinks(v1).add(e);
            count++;
        }

        // Every edge of v2 was either dropped or moved, so count must equal the size of v2's
        // vector before it is emptied.
        PolyMeshBase.SanityCheck(count == getLinks(v2).size());

        getLinks(v2).removeAllElements();
    }

    //-----------------------------------------------------------------------

    void onContract(EdgeCollapse cc)
    {
        // nothing to do
    }

    //-----------------------------------------------------------------------

    void onUncontract(EdgeCollapse cc)
    {
        // nothing to do
    }

    //-----------------------------------------------------------------------

    static double minCompactness(DecimationMesh mesh, int v1, int v2, float[] vnew) 
    {
        double c_min;

        // Starting from 1 caps the result at 1. When no face around v1 is marked, minTriangleRatio
        // returns Double.MAX_VALUE and the result is 1.
        c_min = 1; // minimum compactness
        c_min = Math.min(c_min, minTriangleRatio(mesh, v1, v2, vnew));

        return c_min;
    }

    //-----------------------------------------------------------------------

    static private Vector3[] triangleScratch = new Vector3[3];

    static {
        // triangleScratch is static and shared by minTriangleRatio and minNormalDot on every
        // instance.
        triangleScratch[0] = new Vector3();
        triangleScratch[1] = new Vector3();
        triangleScratch[2] = new Vector3();
    }

    static double minTriangleRatio(DecimationMesh mesh, int v1, int v2, float[] vnew) 
    {
        FaceList flist;
        int[] tri;
        double ratio;
        double minRatio = Double.MAX_VALUE;

        flist = mesh.getFaceLinks(v1);

        for (int i = 0; i < flist.count(); i++) 
        {
            // Only faces marked 1 by computeEdgeCost, those around v1 that are not shared with v2,
            // are measured.
            if (mesh.getFaceMark(flist.element[i]) == 1) 
            {
                tri = mesh.face(flist.element[i]);
                for (int j = 0; j < 3; j++) 
                {
                    // The corner at v1 is replaced by the candidate position, and the other
                    // corners keep their mesh positions.
                    if (tri[j] == v1) 
                    {
                        triangleScratch[j].copyFrom(vnew);
                    }
                    else 
                    {
                        triangleScratch[j].copyFrom(mesh.vertex(tri[j]));
                    }
                }
                ratio = TriangleMath.triangleCompactness( triangleScratch[0], triangleScratch[1], triangleScratch[2]);
                minRatio = Math.min(minRatio, ratio);
            }
        }

        return minRatio;
    }

    //-----------------------------------------------------------------------

    private float[] normalScratch = new float[3];
    private Vector3 triNormal = new Vector3();

    double minNormalDot(int v1, int v2, float[] vnew) 
    {
        FaceList flist;
        int[] tri;
        double delta;
        // Starts at 1, which is also the result when no face is marked.
        double minDot = 1;

        flist = mesh.getFaceLinks(v1);

        for (int i = 0; i < flist.count(); i++) 
        {
            if (mesh.getFaceMark(flist.element[i]) == 1) 
            {
                tri = mesh.face(flist.element[i]);

                // The face normal at current positions is taken before the corners are rebuilt
                // with v1 moved to vnew; a lower dot product means the normal turned further.
                mesh.compute_face_normal(flist.element[i], normalScratch);

                for (int j = 0; j < 3; j++) 
                {
                    if (tri[j] == v1) 
                    {
                        triangleScratch[j].copyFrom(vnew);
                    } 
                    else 
                    {
                        triangleScratch[j].copyFrom(mesh.vertex(tri[j]));
                    }
                }
                TriangleMath.triangle_normal( triangleScratch[0],
                        triangleScratch[1],
                        triangleScratch[2],
                        triNormal);
                delta = triNormal.dot(normalScratch);
                if (delta < minDot) 
                {
                    minDot = delta;
                }
            }
        }

        return minDot;
    }

    //-----------------------------------------------------------------------

    private float[] edgeVec = new float[3];
    private float[] toVertexVec = new float[3];
    private float[] toNewVec = new float[3];
    private float[] crossVec = new float[3];
    private float[] normalVec = new float[3];

    int countFoldovers(int v1, int v2, float[] vnew) 
    {
        FaceList flist;
        int[] tri;
        int nfailed = 0;
        int ni, i;
        int vn, vng;

        flist = mesh.getFaceLinks(v1);

        for (int ii = 0; ii < flist.count(); ii++) 
        {
            if (mesh.getFaceMark(flist.element[ii]) == 1) 
            {
                tri = mesh.face(flist.element[ii]);
                // vn and vng are the other two corners, in winding order after v1.
                i = TriangleFace.find_vertex(tri, v1);
                ni = (i + 1) % 3;
                vn = tri[ni];
                vng = tri[(i + 2) % 3];

                /* Make sure normal remains consistent */
                VecMath.mxv_sub(edgeVec, mesh.vertex(vng), mesh.vertex(vn));
                VecMath.mxv_sub(toVertexVec, mesh.vertex(v1), mesh.vertex(vn));
                VecMath.mxv_sub(toNewVec, vnew, mesh.vertex(vn));
                // The double cross product (edge × toVertex) × edge lies in the face plane,
                // perpendicular to the opposite edge and pointing toward v1's side.
                VecMath.mxv_cross3(crossVec, edgeVec, toVertexVec);
                VecMath.mxv_cross3(normalVec, crossVec, edgeVec);
                VecMath.mxv_unitize(normalVec);
                // The face fails when vnew's distance from the opposite edge along that direction
                // drops below local_validity_threshold times v1's own distance; with a threshold
                // of 0, moving past the edge line counts as a failure.
                if (VecMath.mxv_dot(toNewVec, normalVec) < local_validity_threshold * VecMath.mxv_dot(toVertexVec, normalVec)) 
                {
                    nfailed++;
                }
            }
        }

        return nfailed;
    }

    //-----------------------------------------------------------------------

    int excessDegree(int v1, int v2, float[] vnew) 
    {
        FaceList flist1;
        FaceList flist2;
        int degree;
        int i;

        flist1 = mesh.getFaceLinks(v1);
        flist2 = mesh.getFaceLinks(v2);

        // Counts faces marked 1 around both endpoints, so shared faces are left out; with
        // vertex_degree_limit 10 and 13 such faces, the result is 3.
        degree = 0;
        for (i = 0; i < flist1.count(); i++) 
        {
            if (mesh.getFaceMark(flist1.element[i]) == 1) 
            {
                degree++;
            }
        }

        for (i = 0; i < flist2.count(); i++) 
        {
            if (mesh.getFaceMark(flist2.element[i]) == 1) 
            {
                degree++;
            }
        }

        if (degree > vertex_degree_limit) 
        {
            return degree - vertex_degree_limit;
        }
        else 
        {
            return 0;
        }
    }

    //-----------------------------------------------------------------------

    private float[] vnewScratch = new float[3];

    void computeEdgeCost(Edge p)
    {
        FaceList flist1 = mesh.getFaceLinks(p.from);
        FaceList flist2 = mesh.getFaceLinks(p.to);


        // Marking: v2's faces are set to 0, v1's to 1, then v2's are raised by one. A face
        // touching only one endpoint ends at 1 and a shared face ends at 2. The helper checks
        // below read these marks, so they must run after this step.
        for (int i = 0; i < flist2.count(); i++) 
        {
            mesh.setFaceMark(flist2.element[i], (byte)0);
        }

        for (int i = 0; i < flist1.count(); i++) 
        {
            mesh.setFaceMark(flist1.element[i], (byte)1);
        }

        for (int i = 0; i < flist2.count(); i++) 
        {
            mesh.setFaceMark(flist2.element[i], (byte)(mesh.getFaceMark(flist2.element[i]) + 1));
        }

        // The starting cost is the negated error set by computeOptimalPlacement, and every penalty
        // below lowers it.
        double e = (double)p.getCost();
        double absEdgeCost;

        absEdgeCost = 0;
        // The degree penalty uses the larger raw face-list size: counts 12 and 8, with limit 10
        // and meshing_penalty 2, add (12-10)*2*0.001 = 0.004.
        int maxlinks = Math.max(flist1.count(), flist2.count());
        if (maxlinks > vertex_degree_limit) 
        {
            absEdgeCost += (maxlinks - vertex_degree_limit) * meshing_penalty * 0.001;
        }

        vnewScratch[0] = p.placement.x;
        vnewScratch[1] = p.placement.y;
        vnewScratch[2] = p.placement.z;

        // Foldovers are counted from both ends, and each failing face adds meshing_penalty.
        int ff = countFoldovers(p.from, p.to, vnewScratch);
        ff += countFoldovers(p.to, p.from, vnewScratch);
        if (ff > 0) 
        {
            absEdgeCost += ff * meshing_penalty;
        }

        if (compactness_ratio > 0.0) 
        {
            double c_min = minCompactness(mesh, p.from, p.to, vnewScratch);

            // A poorly shaped triangle adds -log(c_min), so a c_min of 0.2 adds about 1.61; a
            // non-positive c_min adds 1e6.
            if (c_min < 1 && c_min < compactness_ratio) 
            {
                if (c_min > 0) 
                {
                    absEdgeCost += -Math.log(c_min);
                }
                else 
                {
                    absEdgeCost += 1e+6;
                }
            }
        }

        p.setCost((float)(e - absEdgeCost));
    }
}
