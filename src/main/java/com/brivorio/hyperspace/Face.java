package com.brivorio.hyperspace;

/** A 3D face.
 * Contains an array of 3 FaceVertex to define vertices.
 * @see Mesh
 * @see VertexList
 */
public final class Face {

/** The three vertices. */
	public FaceVertex[] v=new FaceVertex[3];

/**	Always render this face. */
	boolean forceVisible;

/** Face is completely invisible. */
	boolean culled;

/** Indicates face may be culled. */
	public boolean backface;

	boolean needsBounds;	// screen bounds computed
	public boolean sortFlag;

	Vector3 maxBound=new Vector3();
	Vector3 minBound=new Vector3();
	float sortDepth;

	Material material;
	public Vector3 normal,worldNormal;
	public static final int LIGHT_NONE=0,LIGHT_FLAT=1,LIGHT_GOURAUD=2,LIGHT_SHADOW=3,LIGHT_BLEND=4;
	int lightMode;
	float lightFactor;

/** Back pointer to owner mesh object. */
	public Mesh object;

	private Face front,back;	// divide faces if needed
	private Face frontCache,backCache;
	private FaceVertex clipA,clipB;

/** Construct new face from Mesh parser.
 */
	public Face(FaceVertex[] vl,int a,int b,int c,Material material,int light,Mesh object) {
		this.object=object;
		v[0]=vl[a];
		v[1]=vl[b];
		v[2]=vl[c];
		this.material=material;
		lightMode=light;

		normal=new Vector3();
		// worldNormal aliases normal until transformLighting gives the face its own vector.
		worldNormal=normal;
		Node n0=v[0].node,
			n1=v[1].node,
			n2=v[2].node;
		normal.crossNormal(n1.xyz,n0.xyz,n2.xyz,n0.xyz);
		computeLighting();

		// Prepare for smoothing group detection.
		n0.normal.add(normal);
		n1.normal.add(normal);
		n2.normal.add(normal);
		n0.refCount++;
		n1.refCount++;
		n2.refCount++;
	}

/** Construct new face by cloning from a given Face and VertexList.
 *	@param original face to copy.
 *	@param vertices vertex list of the new model.
 */
	public Face(Face original,VertexList vertices) {
		this(original.v,0,1,2,original.material,original.lightMode,original.object);
		this.v[0]=new FaceVertex(vertices,this.v[0]);
		this.v[1]=new FaceVertex(vertices,this.v[1]);
		this.v[2]=new FaceVertex(vertices,this.v[2]);
	}

/** Compute composite alpha value for the face.
	This is the product (normalized to 0..255) of alpha for the entire mesh object
	and the given alpha. */
	public int getAlpha(int materialAlpha) {
		int objectAlpha=object.getAlpha();
		// A fully opaque object passes alpha through unchanged; the product path would darken it,
		// since 255*255>>8 is 254. Otherwise, 128*200>>8 gives 100.
		if (objectAlpha==0xff) return materialAlpha;
		return (objectAlpha*materialAlpha)>>8;
	}
	
	public Material getMaterial() {
		return material;
	}

	public void setMaterial(Material material) {
		this.material=material;
		material.renderer.setDirty();
	}

/** Prepare lighting factor for flat shading.
 */
	void computeLighting() {
		worldNormal=normal;
		// Unlit, shadow and blend modes take no light shading.
		if (lightMode==LIGHT_NONE || lightMode==LIGHT_SHADOW || lightMode==LIGHT_BLEND) {
			lightFactor=1f;
		} else {
			lightFactor=material.renderer.computeShade(normal);
		}
	}

/** Convert normals in object coordinates to world coordinates and dot with light vector.
 *@param orientation of transformation to world coords.
 */
	void transformLighting(Orientation orientation) {
		// Breaks the alias before writing, so the object-space normal survives.
		if (worldNormal==normal) worldNormal=new Vector3();
		orientation.preMultiply(normal,worldNormal);
		if (lightMode==LIGHT_NONE || lightMode==LIGHT_SHADOW || lightMode==LIGHT_BLEND) {
			lightFactor=1f;
		} else {
			lightFactor=material.renderer.computeShade(worldNormal);
		}
	}

/** Update crop bounds for the face.
 */
	void updateBounds() {
		Vector3 node0=v[0].node.projected,
			 node1=v[1].node.projected,
			 node2=v[2].node.projected;
		float sz0=node0.z,sz1=node1.z,sz2=node2.z;
		// Eye z below 1 lies before the near plane. If all three nodes are there, the face is
		// culled outright.
		boolean cull0=sz0<1f,cull1=sz1<1f,cull2=sz2<1f;
		if (cull0 && cull1 && cull2) {
			culled=true;
			maxBound.z=0f;
			sortDepth=0f;
			return;
		}

		if (forceVisible) {
			needsBounds=false;
			// Forced faces sort at a fixed 5e27 and skip bounds. Faces that need no depth sort sit
			// at 1e28.
			sortDepth=5e27f;
		} else {
			// Only shadow, blend, translucent or alpha faces get screen bounds; they also flag the
			// renderer for depth sorting.
			needsBounds=lightMode==LIGHT_SHADOW || lightMode==LIGHT_BLEND || material.isTranslucent() || object.hasAlpha();
			if (needsBounds) {
				material.renderer.needsDepthSort=true;
				minBound.z=Math.min(Math.min(sz0,sz1),sz2);
				maxBound.z=Math.max(Math.max(sz0,sz1),sz2);
				// Backfaces sort by their farthest depth, front faces by their nearest.
				if (backface) sortDepth=maxBound.z;
				else sortDepth=minBound.z;
			} else {
				sortDepth=1e28f;
			}
		}

		float sx0=node0.x,sy0=node0.y,sx1=node1.x,sy1=node1.y,sx2=node2.x,sy2=node2.y;
		if (needsBounds) {
			minBound.x=Math.min(Math.min(sx0,sx1),sx2);
			maxBound.x=Math.max(Math.max(sx0,sx1),sx2);
			minBound.y=Math.min(Math.min(sy0,sy1),sy2);
			maxBound.y=Math.max(Math.max(sy0,sy1),sy2);
		}
		culled=false;
	
		// A partly clipped face renders through one or two sub-faces, which stay valid until the
		// next updateBounds.
		if (cull0 || cull1 || cull2) {
			split(cull0,cull1,cull2);
		} else {
			back=null;
			front=null;

			if (!culled) {
				float rw=material.renderer.width;
				float rh=material.renderer.height;
				// Culled only when all three nodes lie outside the same viewport edge.
				culled=(sx0<0 && sx1<0 && sx2<0) || (sx0>=rw && sx1>=rw && sx2>=rw)
					|| (sy0<0 && sy1<0 && sy2<0) || (sy0>=rh && sy1>=rh && sy2>=rh);
			}
			if (!culled) {
				// Sign of the 2D cross product of the edges from node 1 gives the winding on
				// screen.
				backface=(sx2-sx1)*(sy0-sy1)<(sx0-sx1)*(sy2-sy1);
			}
		}
	}

/** Construct an empty face for use as a split part. */
	private Face() { }

/** Split a face to avoid clipping.
 *@param c0 node k (k=0..2) is clipped if ck==true.
 */
	private void split(boolean c0,boolean c1,boolean c2) {
		// Clip vertices and sub-faces are allocated on the first split and reused afterwards.
		if (clipA==null) {
			clipA=new FaceVertex();
			clipB=new FaceVertex();
			frontCache=new Face();
			backCache=new Face();
		}
		AppContext renderer=material.renderer;
		front=frontCache;
		front.forceVisible=this.forceVisible;
		front.material=material;
		front.normal=normal;
		front.lightMode=lightMode;
		front.lightFactor=lightFactor;
		front.object=object;

		FaceVertex v0=v[0],v1=v[1],v2=v[2];
		if ((c0 && c1 && !c2) || (c0 && !c1 && c2) || (!c0 && c1 && c2)) {
			// One vertex on front side, two on back side
			back=null;	// the clipped part is a single triangle
			if (!c0) {
				front.v[0]=v0;
				front.v[1]=clipA;
				front.v[2]=clipB;
				clipA.interpolateFrom(renderer,v1,v0);
				clipB.interpolateFrom(renderer,v2,v0);
			} else
			if (!c1) {
				front.v[0]=clipA;
				front.v[1]=v1;
				front.v[2]=clipB;
				clipA.interpolateFrom(renderer,v0,v1);
				clipB.interpolateFrom(renderer,v2,v1);
			} else {
				front.v[0]=clipA;
				front.v[1]=clipB;
				front.v[2]=v2;
				clipA.interpolateFrom(renderer,v0,v2);
				clipB.interpolateFrom(renderer,v1,v2);
			}
			front.updateBounds();
		} else {
			// Two vertices on front side, one on back side
			back=backCache;
			back.forceVisible=this.forceVisible;
			back.material=material;
			back.normal=normal;
			back.lightMode=lightMode;
			back.lightFactor=lightFactor;
			back.object=object;
			if (c0) {
				front.v[0]=clipA;
				front.v[1]=v1;
				front.v[2]=v2;
				back.v[0]=clipA;
				back.v[1]=v2;
				back.v[2]=clipB;
				clipA.interpolateFrom(renderer,v0,v1);
				clipB.interpolateFrom(renderer,v0,v2);
			} else
			if (c1) {
				front.v[0]=v0;
				front.v[1]=clipA;
				front.v[2]=v2;
				back.v[0]=v0;
				back.v[1]=clipB;
				back.v[2]=clipA;
				clipA.interpolateFrom(renderer,v1,v2);
				clipB.interpolateFrom(renderer,v1,v0);
			} else {
				front.v[0]=v0;
				front.v[1]=v1;
				front.v[2]=clipA;
				back.v[0]=v1;
				back.v[1]=clipB;
				back.v[2]=clipA;
				clipA.interpolateFrom(renderer,v2,v0);
				clipB.interpolateFrom(renderer,v2,v1);
			}
			front.updateBounds();
			back.updateBounds();
		}
	}

/** Check if face is visible and if polygon needs to be rendered. */
	public boolean willSkip(boolean showBack) {
		// A forced-visible backface is drawn even when back faces are hidden.
		return culled || (backface && !forceVisible && !showBack);
	}

/** Render face, splitting at the clipping plane if necessary.
 *@return the sum of the material's render results for the rendered parts. 
 */
	int renderPolygon() {
		// Split parts render in place of this face.
		if (back!=null) return front.renderPolygon()+back.renderPolygon();
		if (front!=null) return front.renderPolygon();
		return material.render(this);
	}

/** Test whether all vertices of another face lie on one side of this face's plane.
 * @param outward the side to test; it is flipped if this face is a backface.
 */
	boolean isHiddenBy(Face other,boolean outward) {
		Vector3 node0=v[0].node.world;
		if (backface) outward=!outward;
		for (int i=0;i<3;i++) {
			float dot=worldNormal.subdot(other.v[i].node.world,node0);
			// Nodes within 0.0001 of the plane count as lying on either side.
			if (Math.abs(dot)<=0.0001f) continue;
			if (outward==dot<0) continue;
			return false;
		}
		return true;
	}
}
