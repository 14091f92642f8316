package com.brivorio.master.polyreduce;

import com.brivorio.master.model.MasterModel;

/**
 * Class is responsible for improving mesh obtained with SLIM
 */

public class MeshEnhancer {

    private MasterModel master;
    private DecimationMesh mesh;
    private IntList pendingLinks = new IntList();
    private IntList otherLinks = new IntList();
    private final double edgeLimit = 15;
    /**
     * The cosine of the largest angle allowed between unit normals, about 0.966. A dot product
     * below this rejects the flip.
     */
    private final double cosThreshold = Math.cos( 0.2617993877991494 );
    /**
     * This scale makes an equilateral triangle score exactly 1. For side 1, S = 0.433, sqrt(S) =
     * 0.658 and L = 3, so 4.559 * 0.658 / 3 = 1.0. A degenerate triangle scores 0.
     */
    private final double compactnessScale = 6 / Math.sqrt( Math.sqrt( 3 ) );

    public MeshEnhancer( MasterModel master, DecimationMesh mesh ) {

        this.master = master;
        this.mesh = mesh;

    } // constructor




    /** current flagged faces. */
    private boolean[] faceDone;

    private int adjacentFace = -1;
    private int candidateFace = -1;

    /**
     * Makes one pass over the faces in index order, applying each chosen flip at once so later
     * faces see the updated mesh. Returns the number of edges flipped.
     */
    public int enhance() {

        int nTurnedEdges = 0;
        int NF = mesh.face_count();
        faceDone = new boolean[ NF ];

        // loop through all faces:
        for ( int i = 0; i < NF; ++i ) {
            if ( !mesh.face_is_valid(i) ) continue;
            // Both faces of a flip are marked, so neither is flipped again in this pass.
            if ( faceDone[i] ) continue;

            int[] v = mesh.f_data( i ).v;
            if ( isOnCylinder( v[0], v[1], v[2] ) ) continue;

            double maxCompactness = -Double.MAX_VALUE;
            int pickCase = -1;

            // flipGain returns -Double.MAX_VALUE for every rejected edge. With the strict
            // comparison, pickCase stays -1 unless some edge has a positive gain.
            for ( int j = 0; j < 3; j++ ) {
                double compactness = flipGain( i, j );

                if ( compactness > maxCompactness ) {
                    maxCompactness = compactness;
                    pickCase = j;
                    // candidateFace is set as a side effect of flipGain, even for rejected edges,
                    // so it must be captured here, right after the call that produced the best
                    // gain.
                    adjacentFace = candidateFace;
                }
            } // for each edge

            // if there was a viable turn:
            if (pickCase != -1) {
                flipEdge(i, pickCase, adjacentFace);
                faceDone[i] = true;
                faceDone[adjacentFace] = true;
                ++nTurnedEdges;
            }

        } // for each face

        return nTurnedEdges;
    }

    private boolean isOnCylinder(int v0, int v1, int v2) {
        // vertex flag 8 marks a vertex lying on a cylinder
        boolean onCylinder =  mesh.hasVertexFlag(v0, 8) &&
                mesh.hasVertexFlag(v1, 8) &&
                mesh.hasVertexFlag(v2, 8);
        return onCylinder;
    }

    /**
     * Scores flipping edge j (v[j] to v[j+1]). Returns the compactness gain, which is always
     * positive, or -Double.MAX_VALUE if the flip is rejected. Sets candidateFace to the face
     * across the edge, or -1 if there is none.
     */
    private double flipGain( int i, int j ) {

        TriangleFace face = mesh.f_data(i);
        if ( !face.isLit ) return -Double.MAX_VALUE;

        // This normal is compared with the neighbor's normal below.
        face.calcFaceNormal(mesh);

        // check if edge j is shared with any other face:
        int[] v = face.v;
        int v0 = v[j];
        int v1 = v[(j + 1) % 3];
        candidateFace = findAdjacentFace(i, v0, v1);
        if (candidateFace == -1) return -Double.MAX_VALUE;
        if (faceDone[candidateFace]) return -Double.MAX_VALUE;

        // check that the materials match and there are at least
        // two texture vertices in common:
        TriangleFace neighbor = mesh.f_data(candidateFace);
        if (!sharesEdge(face, neighbor)) return -Double.MAX_VALUE;

        // simply do not touch cylinder faces:
        int[] adjV = neighbor.v;
        if ( isOnCylinder(  adjV[0], adjV[1], adjV[2]) ) return -Double.MAX_VALUE;

        // check if normals do not change too much:
        neighbor.calcFaceNormal(mesh);
        if ( VecMath.mxv_dot( face.normal, neighbor.normal )  < cosThreshold ) return  -Double.MAX_VALUE ;

        // candidate for swapping:

        // obtain the four points:
        // be sure, vertex v3 has the same index:
        int v2 = v[(j + 2) % 3];
        // v3 is the neighbor's vertex off the shared edge. After the flip the diagonal runs v2 to
        // v3, and the two faces become (v0,v3,v2) and (v1,v2,v3).
        int v3 = neighbor.opposite_vertex ( v[j], v[(j+1)%3]);

        // check if new normals do change:
        // copy data:
        System.arraycopy( mesh.v_data(v0).pos, 0, vertex0Pos, 0, 3 );
        System.arraycopy( mesh.v_data(v1).pos, 0, vertex1Pos, 0, 3 );
        System.arraycopy( mesh.v_data(v2).pos, 0, vertex2Pos, 0, 3 );
        System.arraycopy( mesh.v_data(v3).pos, 0, vertex3Pos, 0, 3 );

        // The two triangles the flip would create must also lie within the same angle of each
        // other.
        computeTriangleNormal( normalNew, vertex0Pos, vertex3Pos, vertex2Pos );
        computeTriangleNormal( normalOld, vertex1Pos, vertex2Pos, vertex3Pos );
        if ( VecMath.mxv_dot(normalNew, normalOld) < cosThreshold ) return -Double.MAX_VALUE;

        // whether new triangles lie inside each other:
        if ( pointInTriangle(  vertex1Pos,  vertex0Pos, vertex3Pos,  vertex2Pos ) ) return -Double.MAX_VALUE;
        // If either old shared vertex lies inside or on a line through the new triangle opposite
        // it, the quad is not convex enough and the flip is rejected.
        if ( pointInTriangle(  vertex0Pos,  vertex1Pos, vertex2Pos,  vertex3Pos ) ) return -Double.MAX_VALUE;

        // if we have come here, 
        //those two triangles suit:

        double compactnessBefore =  addValues( triangleCompactness( vertex0Pos,  vertex1Pos, vertex2Pos ), 
        									   triangleCompactness( vertex1Pos,  vertex0Pos, vertex3Pos ) ) ;
        double compactnessAfter =  addValues( triangleCompactness( vertex0Pos,  vertex3Pos, vertex2Pos ), 
									   		  triangleCompactness( vertex1Pos,  vertex2Pos, vertex3Pos ) ) ;
        // The flip is accepted only if the summed compactness of the two triangles rises. A NaN
        // score fails this test.
        double diff = compactnessAfter - compactnessBefore;
        if ( diff > 0 ) 
        	return  diff ;
        return -Double.MAX_VALUE;
    } // flipGain()

	private double addValues( double first, double second ) {
        return first + second;
    } // addValues()


	/**
	 * Returns the first face other than faceID that is linked to v0 and also contains v1, or -1 if
	 * there is none.
	 */
	private int findAdjacentFace( int faceID, int v0, int v1 ) {
        IntList face_links = mesh.v_data(v0).face_links;

        // traverse through faces:
        for ( int j = 0; j< face_links.size(); ++j ) {
            if ( face_links.element[j] == faceID ) continue;

            // if face has same link - stop:
            int opposite = mesh.f_data( face_links.element[j]).opposite_vertex_check(v0, v1);
            if ( opposite != -1 ) return  face_links.element[j];

        } // traverse through faces

        return -1;

    } // findAdjacentFace


    /**
     * Positions of the four vertices of the two faces around the flipped edge.
     */
    private float[] vertex0Pos = new float[3];
    private float[] vertex1Pos = new float[3];
    private float[] vertex2Pos = new float[3];
    private float[] vertex3Pos = new float[3];


    // temporary vectors:
    private float[] edgeA = new float[3];
    private float[] edgeB = new float[3];
    private float[] edgeC = new float[3];
    private float[] vecR = new float[3];
    private float[] vecS = new float[3];
    private float[] vecT = new float[3];
    /**
     * normalNew is also overwritten by pointInTriangle and triangleCompactness. A value from
     * computeTriangleNormal is valid only until the next of those calls. None of these buffers may
     * be used by two threads.
     */
    private float[] normalNew = new float[3];
    private float[] normalOld = new float[3];
    private float[] crossTmp = new float[3];


    // check whether point lies in the triangle:
    private boolean pointInTriangle( float[] point, float[] xyz0, float[] xyz1, float[] xyz2 ) {
        // bad situation happens, when 2 dot products have 0

        VecMath.mxv_sub( edgeA, xyz0, xyz1 );
        // Only the sign of dot products with this plane normal is used below, so its length does
        // not matter.
        VecMath.mxv_sub( edgeB, xyz2, xyz1 );

        VecMath.mxv_cross3( normalNew, edgeB, edgeA );
        VecMath.mxv_norm( normalNew );

        VecMath.mxv_sub( vecR, xyz0, point );
        VecMath.mxv_sub( vecS, xyz1, point );
        VecMath.mxv_sub( vecT, xyz2, point );

        VecMath.mxv_cross3( crossTmp, vecR, vecS );

        // special situation
        if ( VecMath.mxv_dot( crossTmp, crossTmp ) == 0 ) return true;

        // The point is inside when all three cross products point the same way along the plane
        // normal.
        boolean sign = VecMath.mxv_dot( normalNew, crossTmp ) > 0;

        // no sense to check next dot product
        VecMath.mxv_cross3( crossTmp, vecS, vecT );
        // A zero cross product means the point is collinear with two corners. That case counts as
        // inside, so flipGain rejects the flip.
        if ( VecMath.mxv_dot( crossTmp, crossTmp ) == 0 ) return true;
        if ( sign != VecMath.mxv_dot( normalNew, crossTmp ) > 0 ) return false;

        VecMath.mxv_cross3( crossTmp, vecT, vecR );
        if ( sign == VecMath.mxv_dot( normalNew, crossTmp ) > 0 )
            return true;
        return false;
    } // pointInTriangle()


    /**
     * Computes compactnessScale * sqrt(area) / perimeter. The result is 1 for an equilateral
     * triangle and 0 for a flat one. If all three points coincide it is NaN (0/0).
     */
    private double triangleCompactness( float[] xyz0, float[] xyz1, float[] xyz2 ) {
        // edge subtraction
        VecMath.mxv_sub( edgeA, xyz0, xyz1 );
        VecMath.mxv_sub( edgeB, xyz2, xyz1 );
        VecMath.mxv_sub( edgeC, xyz2, xyz0 );

        // area = 0.5 * norm( cross(edgeA, edgeB) )

        VecMath.mxv_cross3( normalNew, edgeA, edgeB );

        double S = 0.5 * VecMath.mxv_norm( normalNew );
        double L = VecMath.mxv_norm( edgeA ) + VecMath.mxv_norm( edgeB ) + VecMath.mxv_norm( edgeC );

        // compactness is scaled by 6/sqrt{sqrt3}
        return compactnessScale * Math.sqrt( S ) / L;
    } // triangleCompactness


    /**
     * Writes the unit normal of (xyz0 - xyz1) x (xyz2 - xyz1) into n. It overwrites edgeA and
     * edgeB.
     */
    private void computeTriangleNormal( float[] n, float[] xyz0, float[] xyz1, float[] xyz2 ) {
        VecMath.mxv_sub( edgeA, xyz0, xyz1 );
        VecMath.mxv_sub( edgeB, xyz2, xyz1 );
        VecMath.mxv_cross3( n, edgeA, edgeB );
        VecMath.mxv_unitize( n );
    } // computeTriangleNormal





    /** temporary buffers for texture values. */
    private int[] tvFirst = null;
    private int[] tvSecond = null;
    private int[] tvThird = null;
    private int[] tvFourth = null;



    /**
     * Turns the shared edge v0-v1 into v2-v3. Face i becomes (v0,v3,v2) and the neighbor becomes
     * (v1,v2,v3). Each texture index moves with its vertex.
     */
    private void flipEdge(int i, int pickCase, int adjacentFaceId) {

        TriangleFace face = mesh.f_data(i);
        TriangleFace neighbor = mesh.f_data(adjacentFaceId);


        // get indices of those vertices:        
        int[] v = face.v;
        int v0 = v[pickCase];
        int v1 = v[(pickCase + 1) % 3];
        int v2 = v[(pickCase + 2) % 3];
        int v3 = neighbor.opposite_vertex(v1, v0);

        int tlen = face.tv.length;
        // face.tv holds nT groups of three texture indices. Group j sits at [3j..3j+2], in the
        // same order as face.v.
        int nT = face.tv.length / 3;

        // The buffers are reallocated only when the group count changes between calls.
        if (tvFirst == null || tvFirst.length != nT) {
            tvFirst = new int[nT];
            tvSecond = new int[nT];
            tvThird = new int[nT];
            tvFourth = new int[nT];
        }

        for (int j = 0; j < nT; j++) tvFirst[j] = face.tv[j * 3 + (pickCase % 3)];
        for (int j = 0; j < nT; j++) tvSecond[j] = face.tv[j * 3 + ((pickCase + 1) % 3)];
        for (int j = 0; j < nT; j++) tvThird[j] = face.tv[j * 3 + ((pickCase + 2) % 3)];
        // nv is v3's position (0 to 2) in the neighbor. The neighbor's tv is read with the same nT
        // groups.
        int nv = neighbor.find_vertex(v3);
        for (int j = 0; j < nT; j++) tvFourth[j] = neighbor.tv[j * 3 + nv];


        // replace old face's vertices and texture coordinates:
        replaceFaceVertices(face, i, v0, v3, v2, tvFirst, tvFourth, tvThird);
        // replace neighbor face's vertices, uvs and links:
        replaceFaceVertices(neighbor, adjacentFaceId, v1, v2, v3, tvSecond, tvThird, tvFourth);

    } // flipEdge


    /** Replace vertices and links in one face with new ones. */
    private void replaceFaceVertices(TriangleFace face, int id, int v0, int v1, int v2, int[] tv0, int[] tv1, int[] tv2) {
        // Links must be removed while v still holds the old vertices. Doing it after the overwrite
        // would remove links from the new vertices instead.
        int[] v = face.v;

        // remove links:
        mesh.v_data(v[0]).face_links.remove(id);
        mesh.v_data(v[1]).face_links.remove(id);
        mesh.v_data(v[2]).face_links.remove(id);

        // set vertex
        v[0] = v0;
        v[1] = v1;
        v[2] = v2;

        // set uvs:
        int ntv = 0;
        // This writes 3 * tv0.length entries, so face.tv must be at least that long.
        for (int j = 0; j < tv0.length; j++) {
            face.tv[ntv++] = tv0[j];
            face.tv[ntv++] = tv1[j];
            face.tv[ntv++] = tv2[j];
        }

        // add links:
        mesh.v_data(v[0]).face_links.add(id);
        mesh.v_data(v[1]).face_links.add(id);
        mesh.v_data(v[2]).face_links.add(id);
    } // replaceFaceVertices





    /** true, when materials are the same and at least two texture vertices are shared. */
    boolean sharesEdge(TriangleFace first, TriangleFace second) {

        // The materials must be equal before the texture indices are compared.
        if (first.mat != second.mat) {
            return false;
        }

        int n = 0;
        // Only the first texture group (tv[0..2]) is compared. Every equal pair counts, so
        // repeated indices can be counted more than once.
        for (int i = 0; i < 3; i++) {
            int tv0 = first.tv[i];

            for (int j = 0; j < 3; j++) {
                if (tv0 == second.tv[j]) n++;
            } // for
        }

        return n >= 2;
    }





	public static void main( String[] args ) {

    	// With a null mesh, only the geometry helpers, which never touch mesh, can be called here.
    	MeshEnhancer meshEnhancer = new MeshEnhancer( null, null );

        float[] xyz0 = { 10, 0, 0 };
        float[] xyz1 = { -0.2f, 0, 0};
        float[] xyz2 = { 0, 2, 0 };
        float[] xyz3 = { 0, -2, 0};
        float[] normal = new float[3];
        float[] normal2 = new float[3];

        System.out.println( "compactness( 0, 1, 2 )="+meshEnhancer.triangleCompactness( xyz0, xyz1, xyz2 ) );
        System.out.println( "compactness( 1, 0, 3 )="+meshEnhancer.triangleCompactness( xyz1, xyz0, xyz3 ) );
        System.out.println( "compactness( 0, 3, 2 )="+meshEnhancer.triangleCompactness( xyz0, xyz3, xyz2 ) );
        System.out.println( "compactness( 1, 2, 3 )="+meshEnhancer.triangleCompactness( xyz1, xyz2, xyz3 ) );

        double compactnessBefore =  meshEnhancer.addValues( meshEnhancer.triangleCompactness( xyz0,  xyz1, xyz2 ),
        		meshEnhancer.triangleCompactness( xyz1,  xyz0, xyz3 ) );
        double compactnessAfter =  meshEnhancer.addValues( meshEnhancer.triangleCompactness( xyz0,  xyz3, xyz2 ),
        		meshEnhancer.triangleCompactness( xyz1,  xyz2, xyz3 ) );

        double diff = compactnessAfter - compactnessBefore;
        System.out.println( "diff="+diff );
        meshEnhancer.computeTriangleNormal( normal, xyz0, xyz3, xyz2 );
        meshEnhancer.computeTriangleNormal( normal2, xyz1, xyz2, xyz3 );

        System.out.println( "normal length ="+VecMath.mxv_norm( normal ) );
        System.out.println( "normal2 length ="+VecMath.mxv_norm( normal2 ) );
        System.out.println( "dot 2 ="+VecMath.mxv_dot( normal, normal2 ) );
    }

} // class MeshEnhancer
