/*
 * Extends a triangle mesh with per-vertex and per-face bit flags and byte marks, and uses them to
 * plan, test, apply and reverse edge collapses, then to export the surviving geometry. Flag bit 1
 * means valid, bit 2 marks a vertex, and bit 4 protects faces and vertices. Face and vertex byte
 * marks are scratch state shared by the neighbourhood routines, and each routine writes them
 * before it reads them. A collapse goes through prepareCollapse, which sorts the surrounding
 * faces, then isCollapseAllowed, which runs the checks, then applyCollapse; applyContraction works
 * from the same record. For export, getValidVerticesArray and getValidTVerticesArray fill the
 * index maps that getValidFacesArray reads, so those two must run first.
 */
package com.brivorio.master.polyreduce;

import com.brivorio.compress.LongKeyMap;

import java.util.Arrays;
import java.util.Vector;

/*
	Mesh used by the decimator: vertex and face flags, face marks
	and the edge-collapse operations built on them.
*/
public class DecimationMesh extends PolyMeshBase {
	/**
	 * alloc_vertex writes MARK_ZERO over the whole flag word, which clears validity, marking and
	 * protection before the valid bit is set again.
	 */
	final int MARK_ZERO = 0;
	final int MARK_ONE = 1;
	final int MARK_TWO = 2;
	
	/**
	 * refreshMesh clears this once it has removed the faces that collapsed to two equal corners.
	 */
	boolean dirty;
	
	SpatialRenderer errorRenderer = null;
	SpatialRenderer2 crossingRenderer = null;
	SpatialRenderer2 distanceRenderer = null;
	/**
	 * Interleaved u,v pairs that are reached through tvertMap: texture vertex tv reads its u at
	 * uvCoords[2*tvertMap[tv]] and its v at the next slot.
	 */
	float[] uvCoords;
	int[] tvertMap;

	EdgeLoopFinder outerEdgeBuilder = null;
	
    public DecimationMesh() {
	    outerEdgeBuilder = new EdgeLoopFinder(this,256);
    }

    /**
     * Builds the outer edge loops, then counts the loops of exactly three vertices. When
     * MasterPolyReducer.PRINT is on it prints every loop and, for each three-vertex loop, the
     * coordinates of its corners.
     */
    public void createOuterEdge() {
	    outerEdgeBuilder.createOuterEdge();
    	Vector v = outerEdgeBuilder.getOuterEdges();
    	int nTris = 0;
    	
    	for(int j=0;j<v.size();++j) {
    		IntList l = (IntList) v.elementAt(j);
    		if(MasterPolyReducer.PRINT)
    		System.out.println("\n"+j+": "+l);
    		if(l.size() == 3) nTris++; 
    	}

    	for(int j=0;j<v.size();++j) {
    		IntList l = (IntList) v.elementAt(j);
    		// Only triangular loops get their corner positions printed. Longer loops appear only
    		// in the first listing.
    		if(MasterPolyReducer.PRINT && l.size() == 3) {
	    		System.out.println("\n"+j+": "+l);
	    		Vertex p1 = v_data(l.element[0]);
	    		Vertex p2 = v_data(l.element[1]);
	    		Vertex p3 = v_data(l.element[2]);
	    		System.out.println(p1.pos[0]+" "+p1.pos[1]+" "+p1.pos[2]);
	    		System.out.println(p2.pos[0]+" "+p2.pos[1]+" "+p2.pos[2]);
	    		System.out.println(p3.pos[0]+" "+p3.pos[1]+" "+p3.pos[2]);
    		}
	    }
    }
    
    public void setSpatialRenderer(SpatialRenderer r) {
    	errorRenderer = r;
    }

    /**
     * The crossing renderer is the given object. The distance renderer is a separate
     * SpatialRenderer2 built from it, so the two fields refer to different objects.
     */
    public void setSpatialRenderer2(SpatialRenderer2 r) {
    	crossingRenderer = r;
    	distanceRenderer = new SpatialRenderer2(r);
    }
    
    
    public void setTMap(float[] uv,int[] tvertmap) {	
    	uvCoords = uv;
    	tvertMap = tvertmap;
	}

	/**
	 * Returns 0 while no texture map is set. Example: tvertMap[5] = 3 makes getU(5) read
	 * uvCoords[6] and getV(5) read uvCoords[7].
	 */
	float getU(int tv) {
		if(uvCoords == null) return 0;
		return uvCoords[2*tvertMap[tv]];
	}
	
	float getV(int tv) {
		if(uvCoords == null) return 0;
		return uvCoords[2*tvertMap[tv]+1];
	}

// ========================================
// 			flag and mark accessors
// ========================================
    protected boolean hasVertexFlag(int id,int tag) {
    	// The test is bitwise, so a tag with several bits passes when any one of them is set.
    	return (v_data(id).flags & tag) != 0; 
    }

    protected void setVertexFlag(int id,int tag) {
    	v_data(id).flags |= tag;
    }

    protected void clearVertexFlag(int id,int tag) {
    	v_data(id).flags &= ~tag;
    }

    protected byte getVertexMark(int id) {
    	return v_data(id).mark;
    }

    protected void setVertexMark(int id,byte b) {
    	v_data(id).mark = b;
    }

    protected boolean hasFaceFlag(int id,int tag) {
    	return (f_data(id).flags & tag) != 0; 
    }

    /**
     * The corners inherit protection only when the tag is exactly 4. A combined tag such as 5 sets
     * bits 1 and 4 on the face alone.
     */
    protected void setFaceFlag(int id,int tag) {
    	f_data(id).flags |= tag; 
    	// the protection flag (4) also applies to the face's vertices
    	if (tag == 4) {
    		int[] v = f_data(id).v;
    		setVertexFlag(v[0],tag);
    		setVertexFlag(v[1],tag);
    		setVertexFlag(v[2],tag);
    	}
    }
    
    /**
     * Clearing flag 4 removes it from all three corners, whatever other faces still use those
     * vertices.
     */
    protected void clearFaceFlag(int id,int tag) {
    	TriangleFace f = f_data(id);
    	
    	f.flags &= ~tag;  
    	if (tag == 4) {
    		clearVertexFlag(f.v[0],tag);
    		clearVertexFlag(f.v[1],tag);
    		clearVertexFlag(f.v[2],tag);
    	}
    }
    
    protected byte getFaceMark(int id) {
    	return f_data(id).mark;
    }

    protected void setFaceMark(int id,byte m) {
    	f_data(id).mark = m; 
    }

    /**
     * Empty hook; adding a vertex needs no extra bookkeeping here.
     */
    void onVertexAdded(int id)
	{
	};

	public float[] vertex(int id) {
		return v_data(id).pos;
	}

	public int[] face(int id) {
		return f_data(id).v;
	}

	FaceList getFaceLinks(int id) {
		return v_data(id).face_links;
	}

	public int alloc_face(int v1, int v2, int v3) {
		return alloc_face(v1, v2, v3, false);
	}

	/**
	 * Whatever flags the base allocation left are replaced by the valid bit alone. The face is
	 * then linked into the face lists of its three corners.
	 */
	public int alloc_face(int v1, int v2, int v3,boolean may_be_invalid) {
		int id = super.alloc_face(v1, v2, v3);
		
		f_data(id).flags = 0;
		markFaceValid(id);

		registerFace(id,may_be_invalid);

		return id;
	}

	/**
	 * A triple with a repeated vertex is refused with -1 before anything is allocated. The protect
	 * argument is passed on as may_be_invalid, so true keeps flag 4 on the corners.
	 */
	public int alloc_face(int[] v, int i, int ord, int mat, boolean protect, boolean isLit) {
		if (v[i+0]==v[i+1] || v[i+0]==v[i+2] || v[i+1]==v[i+2])
			return -1;

		int id = super.alloc_face(v, i, mat, ord, isLit);
		
		f_data(id).flags = 0;
		markFaceValid(id);

		registerFace(id,protect);

		return id;
	}

	void onFaceAdded(int id)
	{
		registerFace(id,false);
	}

    /**
     * Links face id into the face list of each corner. Unless may_be_invalid is set, it also
     * removes flag 4 from those corners, so an ordinary new face unprotects the vertices it
     * touches.
     */
    void registerFace(int id,boolean may_be_invalid) {
    	
    	for (int j=0; j<3; j++) {
    		int vid = f_data(id).v[j];
    		v_data(vid).face_links.add(id);
            if (!may_be_invalid) {
    			if (hasVertexFlag(vid,4)) {
    				clearVertexFlag(vid,4);
    			}
    		}
        }
    }

// ========================================
// 			face-related ops
// ========================================

	public int compute_face_count() {
		// Walks every face slot and counts only those whose valid bit is set, so removed faces
		// still take up slots but are not counted.
		int valid_faces = 0;
		for (int i=0; i<face_count(); i++) {
			if (face_is_valid(i)) valid_faces++;
		}
		return valid_faces;
	}

	/**
	 * Removes the faces that contractions left with two equal corners.
	 */
	public void refreshMesh() {
		for (int j=0; j<face_count(); j++) {
			int[] v = face(j);
			// Only faces that are still valid are checked. A face with two equal corners is
			// invalidated and dropped from the face list of each of its corners.
			if (face_is_valid(j) && (v[0]==v[1] || v[1]==v[2] || v[0]==v[2])) {
				clearFaceValid(j);
				for (int k=0; k<3; k++) getFaceLinks(v[k]).removeElement(j);
			}
		}
		dirty = false;
	}

	/**
	 * First pass: faces of the material lose protection and all other faces gain it, corners
	 * included. Because every face in turn sets or clears flag 4 on its corners, a vertex shared
	 * by both kinds keeps the state set by the highest-indexed face that uses it. Second pass: the
	 * endpoints of each edge left in the map are protected again.
	 */
	public void setDecimatedMaterial(int material) {

		LongKeyMap map = new LongKeyMap(1000);
		int matfaces_count = 0;
		
		for(int j=0;j<face_count();++j) {
			TriangleFace f = super.faces[j];
			if(f.mat == material) {
				clearFaceFlag(j,4);
				matfaces_count++;
				// The three directed edges of each material face are toggled, so an edge seen in
				// both directions cancels out. Example: faces (0,1,2) and (2,1,3) leave (0,1),
				// (2,0), (1,3) and (3,2), while the shared edge 1-2 drops out.
				toggleEdge(map, f.v[0], f.v[1]);
				toggleEdge(map, f.v[1], f.v[2]);
				toggleEdge(map, f.v[2], f.v[0]);
			}
		    else 
				setFaceFlag(j,4);
		}

		for(int j=0;j<face_count();++j) {
			TriangleFace f = super.faces[j];
			if(f.mat == material) { 
				protectEdgeVertices(map, f.v[0], f.v[1]);
				protectEdgeVertices(map, f.v[1], f.v[2]);
				protectEdgeVertices(map, f.v[2], f.v[0]);
			}
		}
	}
	
	/**
	 * If the reverse edge (v1,v0) is stored, it is removed. Otherwise (v0,v1) is stored unless it
	 * is already there, so a repeated edge in the same direction is kept once.
	 */
	private void toggleEdge(LongKeyMap map, int v0, int v1) {
		if(map.get(v1, v0) != -1) map.remove(v1, v0);
		else if(map.get(v0, v1) == -1) map.put(v0, v1, 0, 0);
	}

	/**
	 * An edge still in the map after toggling had no matching reverse edge in the material, so
	 * both its endpoints get flag 4.
	 */
	private void protectEdgeVertices(LongKeyMap map,int v0, int v1) {
		if(map.get(v0, v1) != -1) {
			setVertexFlag(v0,4);
			setVertexFlag(v1,4);
		}
	}
	
	/**
	 * Prints the material of every face slot that is no longer valid.
	 */
	public void printMaterials() {
		for(int j=0;j<face_count();++j) {
			TriangleFace f = super.faces[j];
			if(!face_is_valid(j)) System.out.println("Face deleted of mat "+f.mat);
		}
	}

// ========================================
// 			vertex-related ops
// ========================================

	public int alloc_vertex(float x,float y,float z) {
		// The whole flag word is reset before the valid bit is set, so nothing carries over from a
		// reused slot.
		int id = super.alloc_vertex(x,y,z);
		super.vertices[id].flags = MARK_ZERO;  
		markVertexValid(id); 
		return id;
	}

	public int alloc_vertex(float x,float y,float z,boolean may_be_invalid) {
		int id = super.alloc_vertex(x,y,z);
		super.vertices[id].flags = MARK_ZERO;  
		markVertexValid(id); 
		// Unlike the three-argument version, this one protects the new vertex when may_be_invalid
		// is true.
		if (may_be_invalid) setVertexFlag(id,4);
		return id;
	}

	boolean isVertexValid(int id) {
		// Bit 1 is the vertex validity bit. clearVertexValid removes vertices from output without
		// deleting their slots.
		return hasVertexFlag(id,1);  
	}

	void markVertexValid(int id) {
		setVertexFlag(id,1); 
	}

	void clearVertexValid(int id) {
		clearVertexFlag(id,1); 
	}

	public boolean face_is_valid(int id) {
		return hasFaceFlag(id,1);
	}

	void markFaceValid(int id) {
		setFaceFlag(id,1);
	}

	void clearFaceValid(int id) {
		clearFaceFlag(id,1);
	}

	boolean isVertexMarked(int i) {
		// Bit 2 is the marked-vertex bit. It is separate from the byte mark that getVertexMark
		// returns.
		return hasVertexFlag(i,2);
	}

	void markVertex(int i) {
		setVertexFlag(i,2);
	}

	void clearVertexMark(int i) {
		clearVertexFlag(i,2);
	}

	void setFaceMarksAround(int v,byte val) {
		FaceList f_list = v_data(v).face_links;
		for (int i=0; i<f_list.size(); i++) {
			int face = f_list.element(i);
			setFaceMark(face,val);
		}
	}

	/**
	 * A face is added only while its mark is 0 and is then set to 1, so it is collected at most
	 * once even if it appears in the list twice.
	 */
	void collectUnmarkedFaces(int v,IntList dst) {
		FaceList face_list = getFaceLinks(v);
		for (int i=0; i<face_list.size(); i++) {
			int face = face_list.element(i);
			if (getFaceMark(face) == 0) {
				dst.add(face);
				setFaceMark(face,(byte) 1);
			}
		}
	}

	/**
	 * The mark is a byte, so a sum above 127 wraps around to a negative value.
	 */
	void addToFaceMarks(int v,short amount) {
		FaceList f_list = getFaceLinks(v);
		for (int i=0; i<f_list.size(); i++) {
			int face = f_list.element(i);
			byte b = getFaceMark(face);
			setFaceMark(face,(byte)(b+amount));
		}
	}

	/**
	 * Faces with mark 0 are skipped. A nonzero mark below limitVal goes to f_less and anything
	 * else to f_more, and the mark is then reset to 0 so a later call on a neighbouring vertex
	 * ignores the face.
	 */
	void partitionFaces(int v,int limitVal, IntList f_less, IntList f_more) {
		FaceList f_list = getFaceLinks(v);

		for (int i=0; i<f_list.size(); i++) {
			int face = f_list.element(i);
			if (getFaceMark(face) != 0) { 
				if (getFaceMark(face) < limitVal) f_less.add(face);
				else f_more.add(face);
				setFaceMark(face,(byte)0);
			}
		}
	}

	/**
	 * mark_val is narrowed to a byte and written to every corner of every listed face.
	 */
	void setVertexMarksOfFaces(FaceList faces,short mark_val) {
		for (int j=0; j<faces.size(); j++)
			for (int i=0; i<3; i++)
				setVertexMark(f_data(faces.element(j)).v[i],(byte)mark_val);
	}

	/**
	 * Adds each corner whose mark is 0 and sets its mark to 1, so each vertex appears in
	 * neighbours once.
	 */
	void collectVerticesOf(FaceList faces,VertexList neighbours) {
		for (int j=0; j<faces.size(); j++)
			for (int i=0; i<3; i++) {
				int v = f_data(faces.element(j)).v[i];
				if (getVertexMark(v) == 0) {
					neighbours.add(new Integer(v));
					setVertexMark(v,(byte) 1);
				}
			}
	}

	/**
	 * Faces around vKeep get mark 1 and faces around vRemove are then overwritten with 0. Only
	 * faces that touch both vertices end up at 0 in vKeep's list, so collapseFaces receives
	 * exactly the faces on the edge.
	 */
	void markCollapseFaces(int vKeep,int vRemove,IntList collapseFaces) {
		setFaceMarksAround(vKeep,(byte) 1);
		setFaceMarksAround(vRemove,(byte) 0);
		collectUnmarkedFaces(vKeep,collapseFaces);
	}

	/**
	 * Zeroes the marks of every vertex on the faces around v, then marks v itself. The collection
	 * step therefore returns each neighbour once and never v.
	 */
	void collectNeighborVertices(int v,VertexList neighbours) {

		FaceList faces = getFaceLinks(v);

		setVertexMarksOfFaces(faces,(short) 0);
		setVertexMark(v,(byte) 1);
		collectVerticesOf(faces,neighbours);
	}

	/**
	 * Sums the normals of the faces around v. The sum is unitized only when at least one face was
	 * found, so an isolated vertex gets a zero vector.
	 */
	void computeVertexNormal(int v,float[] normal) {
		IntList flist = getFaceLinks(v);
		VecMath.mxv_set(normal,0);
		float[] fnormal = new float[3];
		int j;
		for (j=0; j<flist.size(); j++) {
			int face = flist.element[j];
			compute_face_normal(face,fnormal,false);
			VecMath.mxv_addinto(normal,fnormal);
		}
		if (j>0) VecMath.mxv_unitize(normal);
	}

	/**
	 * Appends one normal per face or one per vertex, depending on the binding, through add_normal.
	 */
	void synthesizeNormals() {
		float[] normal = new float[3];

		// binding 1: per face, binding 2: per vertex
		if (normal_binding() == 1) {
			for (int face=0; face<face_count(); face++) {
				compute_face_normal(face,normal);
				add_normal(normal[0],normal[1],normal[2]);
			}
		} else if (normal_binding() == 2) {
			for (int v=0; v<vert_count(); v++) {
				computeVertexNormal(v,normal);
				add_normal(normal[0],normal[1],normal[2]);
			}
		} else {
			System.out.println("Unsupported normal binding. MxStdModel.synthesize_normals");
		}
	}

	/**
	 * Every face around vRemove is rewritten to use vKeep. Those faces are then added to vKeep's
	 * list unless they are already there.
	 */
	void collapseVertex(int vRemove,int vKeep) {
		SanityCheck(isVertexValid(vRemove));
		SanityCheck(isVertexValid(vKeep));

		FaceList flist = getFaceLinks(vRemove);
		for (int j=0; j<flist.size(); j++) {
			super.faces[flist.element[j]].remap_vertex(vRemove,vKeep);
		}
		// Marks go to 0 around vRemove and then to 1 around vKeep. Faces already linked to vKeep
		// are at 1 and are skipped by the collection below, which prevents duplicate links.
		setFaceMarksAround(vRemove,(byte) 0);
		setFaceMarksAround(vKeep,(byte) 1);
		// The shared faces now hold vKeep twice. refreshMesh is what removes such faces later.
		collectUnmarkedFaces(vRemove,getFaceLinks(vKeep));
		clearVertexValid(vRemove);
		getFaceLinks(vRemove).clearFaces();
	}

	/**
	 * The new vertex sits at the average of the two endpoints. Example: (0,0,0) and (2,4,6) give
	 * (1,2,3).
	 */
	int splitEdgeAtMidpoint(int vA,int vB) {
		float[] a = super.vertices[vA].pos;
		float[] b = super.vertices[vB].pos;
		return splitEdgeAt(vA,vB,(a[0]+b[0])/2,(a[1]+b[1])/2,(a[2]+b[2])/2);
	}

	/**
	 * Each face on edge v1-v2 is cut in two. The existing face keeps v1 and takes the new vertex
	 * in place of v2, and a new face is made from the new vertex, v2 and the opposite vertex.
	 */
	int splitEdgeAt(int v1,int v2,float x,float y,float z) {
		SanityCheck(isVertexValid(v1));
		SanityCheck(isVertexValid(v2));
		SanityCheck(v1 != v2);

		IntList for_split = new IntList();
		// Uses the face marks to find the faces that contain both v1 and v2. An edge with no such
		// face fails the sanity check.
		markCollapseFaces(v1,v2,for_split);
		SanityCheck(for_split.size() > 0);

		int vNew = add_vertex(x,y,z);

		for (int j=0; j<for_split.size(); j++) {
			int face = for_split.element[j];
			int v3 = f_data(face).opposite_vertex(v1,v2);
			SanityCheck((v3 != v1) && (v3 != v2));
			SanityCheck(isVertexValid(v3));

			// The face is moved from v2's link list to the new vertex's list before the second
			// half is added, so v2 keeps only the faces that still use it.
			f_data(face).remap_vertex(v2,vNew);
			getFaceLinks(vNew).add(face);
			removeFaceFromList(getFaceLinks(v2),face);

			// is_inorder chooses between the windings (vNew,v2,v3) and (vNew,v3,v2) for the added
			// face.
			if (f_data(face).is_inorder(vNew,v3))
				add_face(vNew,v2,v3);
			else add_face(vNew,v3,v2);
		}

		return vNew;
	}

	/**
	 * Removes only the first occurrence of the face and does nothing when the face is absent.
	 */
	void removeFaceFromList(IntList fl,int face) {
		int idx = indexOfFace(fl,face);
		if (idx != -1) fl.removeElementAt(idx);
	}

	int indexOfFace(IntList fl,int face) {
		int j = 0;
		for (j=0; j<fl.size(); j++) {
			if (fl.element[j] == face) return j;
		}
		return -1;
	}


	/**
	 * The order of steps matters. Texture vertices are remapped while the affected faces still
	 * contain vRemove, because remapTVerticesFrom looks that vertex up in them. Shared faces are
	 * deleted before the others are rewired.
	 */
	void applyCollapse(EdgeCollapse collapse) {
		int vKeep = collapse.keepVertex;
		int vRemove = collapse.removeVertex;
		int j,fid;
		float[] newNormal;

		// Adds keepDelta, which prepareCollapse set to the target position minus the current one,
		// so the kept vertex lands on the target. With no target the delta is zero and the vertex
		// stays where it is.
		VecMath.mxv_addinto(vertex(vKeep),collapse.keepDelta);
// Apply changes to T-vertices
		boolean mapped = remapTVertices(collapse,true);
		if(!mapped) System.out.println("Face of the same material not found while remapping Tvertices");
// Delete shared faces
		for (j=0; j<collapse.sharedFaces.size(); j++)
			removeFace(collapse.sharedFaces.element(j));

// Update and link affected faces
		for (j=collapse.faceStart; j<collapse.affectedFaces.size(); j++) {
			// Only entries from faceStart onward came from vRemove. The earlier entries already
			// contain vKeep and are already in its list.
			fid = collapse.affectedFaces.element(j);
			f_data(fid).remap_vertex(vRemove,vKeep);
			getFaceLinks(vKeep).add(fid);
		}

// Update per-face normals, if there are any
		if (normal_binding() == 1) {
			newNormal = new float[3];

			for (j=0; j<collapse.affectedFaces.size(); j++) {
				compute_face_normal(collapse.affectedFaces.element(j),newNormal);
				f_data(collapse.affectedFaces.element(j)).normal = new float[3];
				for (int i=0; i<3; i++)
					f_data(collapse.affectedFaces.element(j)).normal[i] = newNormal[i];
			}
		}

// Clear unreferenced vertex
		clearVertexValid(vRemove);
		// Once its faces are gone or rewired, vRemove is left invalid with an empty face list.
		getFaceLinks(vRemove).clearFaces();
	}

    /**
     * Each counter records collapses rejected by one check. isCollapseAllowed raises only the
     * counter of the first check that fails.
     */
    private int rejectedNormals	= 0;
    private int rejectedCollapse	= 0;
    private int rejectedV2Edge		= 0;
    private int rejectedEdgeNormals	= 0;
    private int rejectedSpatial	= 0;
    private int rejectedSmgr		= 0;
    private int rejectedBorder		= 0;
    private int rejectedUV			= 0;
    private int rejectedCompact		= 0;
    private int rejectedDistance		= 0;
    
    /**
     * The checks run in a fixed order and stop at the first rejection, so later checks never see a
     * collapse an earlier one refused, and the counters count first failures only.
     */
    boolean isCollapseAllowed(EdgeCollapse c, float distanceToNextVertex) {
    	
    	if(CompactnessCheck.compactness_violated(this,c)) {rejectedCompact++; return false;}
    	if(NormalsCheck.normals_inverted(this,c)) {rejectedNormals++; return false;}
    	// This check rejects when collapse_is_possible returns true.
    	if(CollapsePossibleCheck.collapse_is_possible(this,c)) {rejectedCollapse++; return false;}
    	
    
		// The open-edge test runs only when outer edges are not being built. The outer-edge
		// distance test below runs only when they are.
		if(MasterPolyReducer.createOuterEdges == false && OpenEdgeCheck.v2_on_open_edge_is_valid(this,c)==false) {rejectedV2Edge++; return false;}
	    if(ContractionNormalCheck.edge_contraction_normals_are_valid(this,c)==false) {rejectedEdgeNormals++; return false;}
	    if(SmoothingGroupCheck.moreThanTwoSmgr(this,c.affectedFaces,c.faceStart)) {rejectedSmgr++; return false;}
	    if(SmoothingGroupCheck.interSmgrBorderDistorted(this,c)) {rejectedBorder++; return false;}
	    if(CollapseValidator.isValid(this,c)==false) {rejectedUV++; return false;}
	    
	    //outeredge valid
	    if(MasterPolyReducer.createOuterEdges==true && OuterEdgeDistanceCheck.distance_from_outer_edge_is_valid(this,c)==false) {rejectedDistance++; return false;}
	    
	    // The geometric error check runs only when the next vertex is more than 0.001 away and
	    // useSpatialIndex is on; useSpatialRenderer2 chooses which check is used.
	    if(Math.abs(distanceToNextVertex) > 0.001) {
	    	if(PolyreducerConstants.useSpatialIndex) {
	    		if(PolyreducerConstants.useSpatialRenderer2) {
		    		if(GeometryErrorCheck.tooLargeGeometryError(this,c)) {rejectedSpatial++; return false;}
    			} else {
	    			if(ErrorRenderCheck.tooLargeGeometryError(this,c)) {rejectedSpatial++; return false;}
    			}
	    	}
	    }

	    return true;
    }
    
    /**
     * Prints every counter except the order of the checks, which differs from the order they run
     * in.
     */
    void printRejectionCounts() {
    	System.out.println(rejectedDistance+" contractions rejected by distance_from_outer_edge_is_valid");
    	System.out.println(rejectedCompact+" contractions rejected by compactness_violated");
    	System.out.println(rejectedNormals+" contractions rejected by normals_inverted");
        System.out.println(rejectedCollapse+" contractions rejected by collapse_is_possible condition");
		System.out.println(rejectedV2Edge+" contractions rejected by v2_on_open_edge filter");
		System.out.println(rejectedEdgeNormals+" contractions rejected by edge_contraction_normals filter");
		System.out.println(rejectedSpatial+" contractions rejected by spatial renderer");
        System.out.println(rejectedSmgr+" contractions rejected by more than 2 smgrs");
	    System.out.println(rejectedBorder+" contractions rejected by inter-smgr border distorted");
	    System.out.println(rejectedUV+" contractions rejected by conraction_valid_in_UV_space filter");
	}

    //=================================================================================================
	//Operations with per-shape texture vertices 
	//=================================================================================================
	
	private float[] tmpVec = new float[3];
	private Vector3 tmpQ2A = new Vector3(); 
	private Vector3 tmpQ2B = new Vector3(); 

	/**
	 * Walks the faces that came from the removed vertex. The first face without texture vertices
	 * ends the scan with true. Each other face must find a matching source among the shared faces
	 * or, failing that, among the faces around the kept vertex. With doRemap false nothing is
	 * written and only the density test runs.
	 */
	boolean remapTVertices(EdgeCollapse collapse, boolean doRemap) {
		int j,fid;

		// Update and link affected faces
		for (j=collapse.faceStart; j<collapse.affectedFaces.size(); j++) {
			fid = collapse.affectedFaces.element(j);
			
			TriangleFace affected = f_data(fid);
			// This returns from the whole method, not just skipping the face, so faces later in
			// the list are not examined.
			if(affected.tv == null || affected.tv.length == 0) return true;

			boolean mapped  = remapTVerticesFrom(affected,collapse.keepVertex,collapse.removeVertex,collapse.sharedFaces,doRemap) ||
							  remapTVerticesFrom(affected,collapse.keepVertex,collapse.removeVertex,getFaceLinks(collapse.keepVertex),doRemap);
			if(!mapped) return false;
		}
		return true;
	}


	/**
	 * Uses the first face in fl that has the same material, shares a texture vertex and contains
	 * v1. Returns true as soon as that face has been handled and false if none qualifies. With
	 * doRemap false, a density failure also returns false, so the caller sees it the same way as
	 * no match.
	 */
	boolean remapTVerticesFrom(TriangleFace affected,int v1,int v2,FaceList fl,boolean doRemap) {

		boolean mapped = false;

		for (int i=0; i<fl.count(); i++) {
			TriangleFace fromFace = super.faces[fl.element(i)];

			// sharesTVertex compares materials again itself, so this test only adds the
			// requirement of a shared texture vertex.
			if(fromFace.mat == affected.mat && sharesTVertex(affected,fromFace)) {

				int fromVertexID = fromFace.find_vertex(v1);
				if (fromVertexID == -1) continue;

				if(doRemap) {
					int toVertexID = affected.find_vertex(v2);
					// tv is read as groups of three entries, one per corner. Example: with 6
					// entries, fromVertexID 1 and v2 at corner 2, it copies from.tv[1] to tv[2]
					// and from.tv[4] to tv[5].
					for(int j=fromVertexID;j<affected.tv.length;j+=3) {
						affected.tv[toVertexID] = fromFace.tv[j];
						toVertexID+=3;
					}
				} else {
					for (int j=0;j<3;++j) {
						int toVertexID = affected.find_vertex(v2);
						if(j==toVertexID) continue; //collapsed edge vertices must stay the same in TVspace!

						int l = 0;
						for(int m=fromVertexID;m<affected.tv.length;m+=3) {
							Vertex afv0 = v_data(affected.v[j]);
							Vertex afv1 = v_data(v1);
							Vertex afv2 = v_data(v2);

							float uu0 = getU(affected.tv[j+l]);
							float vv0 = getV(affected.tv[j+l]);
							float uu1 = getU(fromFace.tv[m]);
							float vv1 = getV(fromFace.tv[m]);
							float uu2 = getU(affected.tv[toVertexID]);
							float vv2 = getV(affected.tv[toVertexID]);
									
							// texel density criterion
					
							float[] a0 = new float[3];
							a0[0] = afv0.pos[0];
							a0[1] = afv0.pos[1];
							a0[2] = afv0.pos[2];
							float[] a1 = new float[3];
							a1[0] = afv1.pos[0];
							a1[1] = afv1.pos[1];
							a1[2] = afv1.pos[2];
							float[] a2 = new float[3];
							a2[0] = afv2.pos[0];
							a2[1] = afv2.pos[1];
							a2[2] = afv2.pos[2];

							double d20 = Math.sqrt((a2[0]-a0[0])*(a2[0]-a0[0])+(a2[1]-a0[1])*(a2[1]-a0[1])+(a2[2]-a0[2])*(a2[2]-a0[2]));
							double d10 = Math.sqrt((a1[0]-a0[0])*(a1[0]-a0[0])+(a1[1]-a0[1])*(a1[1]-a0[1])+(a1[2]-a0[2])*(a1[2]-a0[2]));
							
							double uvdist20 = Math.sqrt((uu2-uu0)*(uu2-uu0)+(vv2-vv0)*(vv2-vv0));
							double uvdist10 = Math.sqrt((uu1-uu0)*(uu1-uu0)+(vv1-vv0)*(vv1-vv0));

							// A corner whose texture coordinates match both edge ends has no
							// stretch to compare, so both indices move to the next group.
							if(uvdist20 == 0 && uvdist10 == 0) {
								l+=3;
								toVertexID+=3;
								continue;
							}

							// Each density is texture distance divided by 3D distance, for the
							// edge from corner j to v2 (20) and to v1 (10). Example: 0.4 over 2
							// gives 0.2 and 0.3 over 1 gives 0.3, a ratio of 1.5. If corner j
							// coincides with v2 in space while their uv differ, density20 is
							// infinite and the ratio 0 rejects.
							double density20 = uvdist20/d20;
							double density10 = uvdist10/d10;
							
							// This is the ratio of texture-space stretch along the two edges from
							// corner j. With edgeLimit 2, a ratio of 3 or 0.4 rejects and 0.8
							// passes.
							double texelDensity = Math.abs(density10/density20);
							
							if((texelDensity < (1.0/PolyreducerConstants.edgeLimit)) || (texelDensity > PolyreducerConstants.edgeLimit)){
								return false;
							}

							l+=3;
							toVertexID+=3;

						}
					}
				}
				mapped = true;
				return mapped;
			}
		}
		return mapped;
	}

	/**
	 * Faces of different materials never match. Otherwise any of f0's first three texture indices
	 * equal to any of f1's first three is a match, and later groups are not compared.
	 */
	boolean sharesTVertex(TriangleFace f0,TriangleFace f1) {
		if(f0.mat != f1.mat) return false;
		for(int j=0;j<3;j++) {
			int ntv = f0.tv[j];
			for(int i=0;i<3;i++) {
				if(ntv == f1.tv[i]) return true;	
			}
		}
		return false;
	}



// Undo-specific code

    void applyContraction(PolyReducer c) {
    	// Works from a recorded contraction: positions are restored from the two stored deltas,
    	// the shared faces are revived, and the affected faces are rewired.
    	int vRemove = c.removeVertex;
    	int vKeep = c.keepVertex;
    	int j,fid;
    	float[] newNormal;

    	VecMath.mxv_sub(v_data(vKeep).pos,v_data(vRemove).pos,c.keepDelta);
    	VecMath.mxv_subfrom(v_data(vRemove).pos,c.removeDelta);

// Return deleted faces
    	for (j=0; j<c.sharedFaces.count(); j++) {
    		// A revived face is marked valid and linked back into the face lists of all three of
    		// its corners.
    		fid = c.sharedFaces.element(j);
    		markFaceValid(fid);
    		getFaceLinks(f_data(fid).v[0]).add(fid);
    		getFaceLinks(f_data(fid).v[1]).add(fid);
    		getFaceLinks(f_data(fid).v[2]).add(fid);
    	}

// Update and link affected faces
    	for (j=c.faceStart; j<c.affectedFaces.count(); j++) {
    		// Each face from faceStart onward is rewritten to vKeep, added to vKeep's list and
    		// taken out of vRemove's list. It must be present in vRemove's list or the sanity
    		// check fails.
    		fid = c.affectedFaces.element(j);
    		f_data(fid).remap_vertex(vRemove,vKeep);
    		getFaceLinks(vKeep).add(fid);
    		int idx = getFaceLinks(vRemove).findIndex(fid);
    		SanityCheck(idx >= 0);
    		getFaceLinks(vRemove).remove(idx);
    	}

// Update per-face normals, if there are any
    	if (normal_binding() == 1) {
    		newNormal = new float[3];
    		for (j=0; j<c.affectedFaces.count(); j++) {
    			compute_face_normal(c.affectedFaces.element(j),newNormal);
    			f_data(c.affectedFaces.element(j)).normal = new float[3];
    			for (int i=0; i<3; i++)
    				f_data(c.affectedFaces.element(j)).normal[i] = newNormal[i];
    		}
    		for (j=0; j<c.sharedFaces.count(); j++) {
    			compute_face_normal(c.sharedFaces.element(j),newNormal);
    			f_data(c.sharedFaces.element(j)).normal = new float[3];
    			for (int i=0; i<3; i++)
    				f_data(c.sharedFaces.element(j)).normal[i] = newNormal[i];
    		}
    	}

// Mark the kept vertex valid again
    	markVertexValid(vKeep);
    }

    /**
     * Records the two vertices, computes the deltas and splits the faces around the edge into
     * sharedFaces and affectedFaces using the face marks.
     */
    void prepareCollapse(int vKeep,int vRemove,EdgeCollapse collapse,float[] newPos) {

    	collapse.keepVertex = vKeep;
    	collapse.removeVertex = vRemove;

    	// Each delta is newPos minus that vertex's current position. A null target gives zero
    	// deltas, so applying the collapse moves nothing.
    	if (newPos != null) {
    		VecMath.mxv_sub(collapse.keepDelta,newPos,vertex(vKeep));
    		VecMath.mxv_sub(collapse.removeDelta,newPos,vertex(vRemove));
    	} else {
    		collapse.keepDelta[2] = collapse.keepDelta[1] = collapse.keepDelta[0] = 0;
    		collapse.removeDelta[2] = collapse.removeDelta[1] = collapse.removeDelta[0] = 0;
    	}

    	collapse.affectedFaces.clearFaces();
    	collapse.sharedFaces.clearFaces();

    	// The order here is required: 0 around vRemove, then 1 around vKeep, then +1 around
    	// vRemove. This leaves shared faces at 2 and faces on one side only at 1. In the other
    	// order, shared faces would finish at 1.
    	setFaceMarksAround(vRemove,(byte) 0);
    	setFaceMarksAround(vKeep,(byte) 1);
    	addToFaceMarks(vRemove,(short) 1);
    	// partitionFaces sends faces at 1 to affectedFaces and faces at 2 to sharedFaces, and
    	// resets their marks. faceStart then divides the faces that had only vKeep from the ones
    	// added next.
    	partitionFaces(vKeep,2,collapse.affectedFaces,collapse.sharedFaces);
    	collapse.faceStart = collapse.affectedFaces.count();
    	// The shared faces were reset to 0 by the previous call, so this call adds only the faces
    	// that had vRemove alone. Example: 4 faces around vKeep, 5 around vRemove and 2 shared
    	// give faceStart 2, 5 affected faces and 2 shared.
    	partitionFaces(vRemove,2,collapse.affectedFaces,collapse.sharedFaces);
    }

    /**
     * Invalidates the face and removes it from the link list of each corner. At least two corners
     * must have listed it, otherwise the sanity check fails.
     */
    void removeFace(int fid) {

    	clearFaceValid(fid);

    	int found = 0;

    	for(int k=0; k<3; k++) {
    		int vid = f_data(fid).v[k];

    		if (v_data(vid).face_links.removeElement(fid)) {
    			found++;
    		}
    	}
    	SanityCheck(found > 1);
    }

// Output cleanup code

    public void cleanup_for_output() {
    	for (int i=0; i<vert_count(); i++) {
    		if (isVertexValid(i) && getFaceLinks(i).size() == 0)
    			clearVertexValid(i);
    	}

    	compact_vertices();	
    }

    /**
     * Validity is rebuilt from the valid faces, the used vertices are packed to the front, the
     * vertex count is trimmed, and the valid faces are renumbered.
     */
    public void compact_vertices() {
    	int i;
    	int j;
		// Every flag-1 bit is cleared first, so a vertex stays valid only if some valid face uses
		// it.
		for(i=0;i<vert_count();++i) clearVertexValid(i);
		for(j=0;j<face_count();++j) {
			if(face_is_valid(j)) {
				int[] whichDecVerts = face(j);
				markVertexValid(whichDecVerts[0]);
				markVertexValid(whichDecVerts[1]);
				markVertexValid(whichDecVerts[2]);
			}
		}

		// newID never exceeds oldID, so the slot being overwritten has already been copied or was
		// unused. Example: valid {0,2,4} maps 0→0, 2→1, 4→2, and the count is trimmed to 3.
		int newID = 0;
		int []map = new int[vert_count()];
		Arrays.fill(map,-1);

		for (int oldID=0;oldID<vert_count(); ++oldID) {
			if (isVertexValid(oldID)) {
				if (newID != oldID) {
					System.arraycopy(vertex(oldID),0,v_data(newID).pos,0,3);
					v_data(newID).face_links = v_data(oldID).face_links;
					markVertexValid(newID);
				}
				map[oldID] = newID;
				newID++;
			}
		}

		while(vert_count() > newID) removeElementAt();

		// Only valid faces are renumbered. A face whose new indices coincide is invalidated.
		for (j=0;j<face_count();j++) {
			if (face_is_valid(j)) {
				TriangleFace f = super.faces[j];
				f.v[0] = map[f.v[0]];
				f.v[1] = map[f.v[1]];
				f.v[2] = map[f.v[2]];
				if(f.v[0] == f.v[1] ||f.v[0] == f.v[2] || f.v[1] == f.v[2]) clearFaceValid(j);
			}
		}
    }

   
   private  int[] scratchA = new int[128];
   private  int[] scratchB = new int[2];
   private  int[] scratchC = new int[2];
   
   
//    Vertex map and protection flags filled by getValidVerticesArray

    private int[]vertMap;
    private boolean[]protectedVerts;
    
    
    /**
     * For each valid face, flips the first later face not yet flipped that contains one of its
     * edges in the same direction. The changed array stops any face from being flipped twice.
     */
    public void checkFaceOrientation() {

		int n = face_count();
		boolean[] changed = new boolean[n];
		
		for(int i=0;i<n-1;++i) {
			TriangleFace f0 = super.faces[i];
			if(face_is_valid(i) == false) continue;
			for(int j=i+1;j<n;j++) {
				TriangleFace f1 = super.faces[j];
				if(sharesEdge(f0,f1) && changed[j] == false) {
					f1.invertNormal();
					changed[j] = true;
					break;
				}
			}
		}

 	}


	/**
	 * Copies the first two vertex indices the faces have in common into a and b. It returns true
	 * only when there are at least two.
	 */
	private boolean findSharedEdge(TriangleFace f0,int[]a,TriangleFace f1,int[]b) {
		int idx = 0;
		for(int i=0;i<3;++i) {
			for(int j=0;j<3;++j) {
				if(f0.v[i] == f1.v[j]) {
					a[idx] = f0.v[i];
					b[idx] = f1.v[j];
					if(++idx==2) return true;
				} 
			}
		}
		return false;
	}

	/**
	 * hasEdge matches only directed edges in cyclic order. For f1 (1,2,3), the edge 2→3 matches
	 * and 3→2 does not, so this finds neighbours with the same winding direction on their shared
	 * edge.
	 */
	private boolean sharesEdge(TriangleFace f0,TriangleFace f1) {
		if(hasEdge(f1,f0.v[0],f0.v[1])) return true;
		if(hasEdge(f1,f0.v[1],f0.v[2])) return true;
		if(hasEdge(f1,f0.v[2],f0.v[0])) return true;
		return false;
	}

	private boolean hasEdge(TriangleFace f,int v0,int v1) {
		if(f.v[0] == v0 && f.v[1] == v1) return true;
		else if(f.v[1] == v0 && f.v[2] == v1) return true;
		else if(f.v[2] == v0 && f.v[0] == v1) return true;
		else return false;
	}
	
	/**
	 * i and j count as connected when some face around i also contains j.
	 */
	public boolean connected(int i,int j) {
    	
    	IntList a = v_data(i).face_links;
		int nA = a.size();
		
		for(int k=0;k<nA;++k) {
			TriangleFace f = f_data(a.element[k]);
			if(f.find_vertex(j) != -1) return true;
		}

    	return false;
    }
    
    /**
     * Collects the valid faces and prints each pair whose corners match in the same order.
     * Rotations such as (1,2,3) and (2,3,1) are not reported.
     */
    public void checkFaces() {
    	
    	int nF = compute_face_count();
    	TriangleFace[] al = new TriangleFace[nF];
    	
    	
    	int j=0;
    	for(int i=0;i<face_count();++i) if(face_is_valid(i)) al[j++] = f_data(i);
    	nF = j;
    
    	
    	for(int i=0;i<nF-1;++i) {
    		for(j=i+1;j<nF;++j) {
    			TriangleFace f1 = al[i];
    			TriangleFace f2 = al[j];
    			if(f1.v[0] == f2.v[0] && f1.v[1] == f2.v[1] && f1.v[2] == f2.v[2]) System.out.println("Triangle "+i+" the same as "+j);
    		}
    	}
    }
    
    /**
     * For every valid face, finds the faces that share two vertices with it. A face whose three
     * neighbours all have normals opposite to its own first tries moving one vertex; if that does
     * not help, the face is flipped.
     */
    public void repairFaceOrientation() {
    	//brute force with quadratic complexity

		System.currentTimeMillis();

		int nFaces = compute_face_count();
		float[] a = new float[3];
		float[] b = new float[3];
		float[] c = new float[3];
		
		float[] vertToChange = new float[3];

		TriangleFace[] fa = new TriangleFace[nFaces];
		int j=0;

		for(int i=0;i<face_count();++i) {
			if(face_is_valid(i)) {
				fa[j++] = f_data(i);
				fa[j-1].calcFaceNormal(this);
			} 
		}
		nFaces = j;

		// Room for 100 neighbours per face.
		TriangleFace[] neighbours = new TriangleFace[100];

		for(int i=0;i<nFaces;++i) {
			TriangleFace f0 = fa[i];
			int nN = 0;
			//collect neighbours - common edges
			for(j=0;j<nFaces;++j) {
				TriangleFace f1 = fa[j];
				if(f1 != f0) {
					// Counts matching vertex pairs, so exactly 2 means the faces share an edge.
					int numVv = 0;
					for(int k=0;k<3;++k) 
						for(int l=0;l<3;++l) 
							if(f0.v[k] == f1.v[l]) numVv++;
					if(numVv == 2) {
						neighbours[nN++] = f1;
					} 
				}
			}

			int nNb = countOppositeNeighbors(f0,neighbours,nN);
			// Only faces with exactly three opposite-facing neighbours are repaired.
			if(nNb == 3) {
				int nv = -1;
				float maxLength = -1;
				// These are the mesh's own position arrays, not copies, so the changes made
				// through vertToChange below move the vertex itself.
				a = (v_data(f0.v[0]).pos);
				b = (v_data(f0.v[1]).pos);
				c = (v_data(f0.v[2]).pos);
				
				// Picks the vertex opposite the longest edge, with ties kept by the earlier edge.
				// Example: ab=3, bc=5, ac=4 picks vertex a, so nv is 0.
				float d = VecMath.mxv_dist(a,b);
				if(d > maxLength) {
					maxLength = d;
					nv = 2;
					vertToChange = c;
				} 
		
				d = VecMath.mxv_dist(b,c);
				if(d > maxLength) {
					maxLength = d;
					nv = 0;
					vertToChange = a;
				} 
				
				d = VecMath.mxv_dist(a,c);
				if(d > maxLength) {
					maxLength = d;
					nv = 1;
					vertToChange = b;
				}
			
				
				for(int k=0;k<nN;++k){
					//find 2 matching vertices
					TriangleFace n0 = neighbours[k];
					int m;
					// Only the first neighbour that contains the chosen vertex is used. The outer
					// loop stops after it whether or not a far vertex was found.
					if((m = n0.find_vertex(f0.v[nv])) != -1) {
						for(int l=0;l<3;++l) if(l!=m && f0.find_vertex(n0.v[l]) == -1) {
							float[] d0 = v_data(n0.v[l]).pos;
						
							// Moves the chosen vertex to the midpoint between itself and the
							// neighbour's far corner, then recomputes the normal to see whether it
							// now agrees.
							VecMath.mxv_addinto(vertToChange,d0);
							VecMath.mxv_invscale(vertToChange,2);
							f0.calcFaceNormal(this);

							int numOpp = countOppositeNeighbors(f0,neighbours,nN);
							if(numOpp == 3) {
								// Reverses the move, for example (0,0,0) with d0 (2,0,0): midpoint
								// (1,0,0), then 2·(1,0,0)−(2,0,0) gives (0,0,0) again. The face is
								// flipped instead.
								VecMath.mxv_scale(vertToChange,2);
								VecMath.mxv_subfrom(vertToChange,d0);

								f0.invertNormal();
								f0.calcFaceNormal(this);
							}

							break;
						}
						break;
					} 
				}
			}
		}
    }
    
	/**
	 * Counts only strictly negative dot products, so a perpendicular neighbour is not counted as
	 * opposite.
	 */
	private int countOppositeNeighbors(TriangleFace f0, TriangleFace[] neighbours,int nN) {
		int oppositeNeighbours = 0;
		for(int l=0;l<nN;++l){
			TriangleFace n1 = neighbours[l];
			if(VecMath.mxv_dot(f0.normal, n1.normal) < 0) oppositeNeighbours++;
		}
		return oppositeNeighbours;
	}

	/**
	 * vertMap maps each old index to its packed position, or to -1 for an invalid vertex. Example:
	 * validity {T,F,T} gives {0,-1,1} and 6 floats. getValidFacesArray reads this map, so this
	 * method must run first.
	 */
	public float[] getValidVerticesArray() {
		compute_face_count();

		int nV = super.vertexCount;
		vertMap = new int[nV];
		int m = 0;
		
		//Map from vertex index to index in the compacted array
		for(int j=0;j<nV;++j) {	
			if(isVertexValid(j)) {
				vertMap[j] = m;
				m++;
			} else {
				vertMap[j] = -1;
			}
		}

		float[] verts = new float[3*m];
		// Parallel to the packed vertices: entry k tells whether packed vertex k carries flag 4.
		protectedVerts = new boolean[m];
		int v = 0;
		int pv = 0;
		
		for(int j=0; j < nV;++j) {
			Vertex vert = v_data(j);
			if(isVertexValid(j)) {
				verts[v++] = vert.pos[0];
				verts[v++] = vert.pos[1];
				verts[v++] = vert.pos[2];
				protectedVerts[pv++] = hasVertexFlag(j,4);
			}
		}
		return verts;
	}
	
	public int[] getVertMap() {return vertMap;}
	public boolean[] getProtectedVertices() {return protectedVerts;}
    
	private int[]validTVertMap;
	
	/**
	 * origTVerts holds u,v pairs. Each texture vertex used by a valid face gets the next packed
	 * index, in the order first seen. Example: faces using tv 7 then 3 give 7→0, 3→1 and
	 * [u7,v7,u3,v3].
	 */
	public float[] getValidTVerticesArray(float[] origTVerts) {
		int nTV = origTVerts.length/ 2;
		
//      Make a map in the original TVertex array to where we want to see it in the output
		validTVertMap = new int[nTV];
		Arrays.fill(validTVertMap, -1);
		
		float[] newTVerts = new float[origTVerts.length];
		
// 		Pick out the tVerts that are actually mapped in TriFaces with validity flag set to true;
		int m= 0;
	
		for(int f=0;f<face_count();++f) {
			if(face_is_valid(f)) {
				TriangleFace tf = f_data(f);
				for(int j=0;j<tf.tv.length;++j) {
					int tv = tf.tv[j];
					if(validTVertMap[tv] == -1) {
						// m counts floats, so m/2 is the index of the pair about to be written.
						validTVertMap[tv] = m/2;
						newTVerts[m++] = origTVerts[2*tv];
						newTVerts[m++] = origTVerts[2*tv+1];
					
					}
				}
			}
		}
	
		//cpy new tverts to right size array
		float[] tverts = new float[m];
		// The working array was sized to the input as an upper bound. This trims it to the pairs
		// actually used.
		System.arraycopy(newTVerts, 0, tverts, 0, tverts.length); 
	
		return tverts;
	}
	
	public int[] getTVertMap() {
		return validTVertMap;
	}

	
	/**
	 * Writes ord ints per valid face: three packed vertex indices, then for ord above 4 the
	 * remapped texture indices (or ord-4 zeros when a map is missing), then the smoothing group.
	 * Example ord 7: v0 v1 v2 t0 t1 t2 smgr.
	 */
	public int[] getValidFacesArray(int ord)	{
		int nF = compute_face_count();
		int[] face = new int[nF*ord];
		int n = 0;
		for(int j=0;j<face_count();++j) {
			TriangleFace triangle = super.faces[j];
			if(face_is_valid(j)) {
				for(int vi = 0;vi<3;++vi) {
					face[n++] = vertMap[triangle.v[vi]];
				}
				if(ord > 4) {
					if(triangle.tv != null && validTVertMap != null) {
						for(int tvi=0;tvi<triangle.tv.length;tvi++) {
							face[n++] = validTVertMap[triangle.tv[tvi]];
						}
					}
					else {
						for(int tvi=0;tvi<ord-4;tvi++) {
							face[n++] = 0;
						}
					}
				}
				// The smoothing group always closes the face record, so with ord 4 the record is
				// v0 v1 v2 smgr.
				face[n++] = triangle.smgr;
			}
		}
		return face;
	}

    // Copies the valid geometry of another mesh, with all new vertices protected
    public int[] copy(DecimationMesh clone) {
  
    	// Changes the source mesh's flags as well: its vertices are marked valid only when a valid
    	// face uses them. The returned map gives -1 for source vertices that were not copied.
    	int nv = clone.vertexCount;
    	int[] vertMap = new int[nv];
    	Arrays.fill(vertMap,-1);
    	
		//invalidate all
    	for(int j=0; j < nv; j++) clone.clearVertexValid(j);
    	
    	int nf = clone.face_count();
    	//Validate the vertices that have faces connected
    	for(int f=0;f<nf;++f) {
    		if(clone.face_is_valid(f)) {
    			int[] v = clone.face(f);
    			clone.markVertexValid(v[0]);
    			clone.markVertexValid(v[1]);
    			clone.markVertexValid(v[2]);
    		}
    	}

        int id;
        Vertex v;
        for (int j=0; j < nv; j++) {
            if(clone.isVertexValid(j)) {
				v = clone.vertices[j];
				id = alloc_vertex(v.pos[0], v.pos[1], v.pos[2]);
                setVertexFlag(id,4);
                vertMap[j] = id;
            }   
        }
        
        for(int f=0;f<nf;++f) {
        	if(clone.face_is_valid(f)) {
        		TriangleFace cf = clone.faces[f];
				// alloc_face registers with may_be_invalid true, which keeps flag 4 on the three
				// vertices flagged above.
				alloc_face(vertMap[cf.v[0]],vertMap[cf.v[1]],vertMap[cf.v[2]],true);
        	} 
        }
        return vertMap;
    }
    
    /**
     * Clears flag 4 on every vertex, then on every face. Clearing the faces also clears their
     * corners a second time.
     */
    public void unprotectAll() {
    	
    	int nv = super.vertexCount;
    	for(int i=0;i<nv;++i) clearVertexFlag(i,4);
    	
    	int nf = super.faceCount;
    	for(int i=0;i<nf;++i) clearFaceFlag(i,4);
    
    }
}
