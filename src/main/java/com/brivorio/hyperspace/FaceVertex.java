package com.brivorio.hyperspace;

/** Specifies an indexed node within a face, along with texture coordinates.
 * @see Face
 * @see Node
  */
public final class FaceVertex {

/** Index of the node in the object. */
	int nodeIndex;

/** Reference to node in VertexList, for gradient shading and fast access. */
	public Node node;

/** Texture coordinates of the node. */
	public float u,v;
	int tag;
	Vector3 color;

/** Filtered position in the bitmap corresponding to node. */
	public float filterU,filterV;
	
/** Construct from a node index and texture coordinates. */
	public FaceVertex(VertexList vertices,int nodeIndex,float u,float v) {
		this.nodeIndex=nodeIndex;
		this.node=vertices.nodes[nodeIndex];
		this.u=u;
		this.v=v;
	}

/** Cloning constructor.
 *@param vertices vertex list for replicated object.
 *@param original vertex specification above replication level.
 */
	public FaceVertex(VertexList vertices,FaceVertex original) {
		this(vertices,original.nodeIndex,original.u,original.v);
		loadedBits=original.loadedBits;
		storedBits=original.storedBits;
	}

/** Construct from another FaceVertex. */
	public FaceVertex(FaceVertex original) {
		nodeIndex=original.nodeIndex;
		node=original.node;
		u=original.u;
		v=original.v;
		loadedBits=original.loadedBits;
		storedBits=original.storedBits;
		// The arrays are shared, so this also writes 0x10 into the original's slots 3 and 4. Each
		// array needs at least five entries.
		if (loadedBits!=null) loadedBits[3]=loadedBits[4]=0x10;
		if (storedBits!=null) storedBits[3]=storedBits[4]=0x10;
	}

/** Construct a vertex with its own node, used for clipping. */
	FaceVertex() {
		// Owns its node, so clip points never move mesh nodes.
		node=new Node(new Vector3());
	}

/** Interpolate values from endpoints across a clipping line.
 *@param renderer viewport used for projection.
 *@param toCopy FaceVertex to interpolate from
 *@param other opposite FaceVertex to interpolate along
 */
	void interpolateFrom(AppContext renderer,FaceVertex toCopy,FaceVertex other) {
		Node from=toCopy.node,to=other.node;
		Node target=node;
		// p is the fraction along the edge where eye z reaches 1. With from at z 0.5 and to at z
		// 3, p is 0.2. Face.split always passes one clipped and one kept vertex, so the divisor is
		// never 0.
		float p=(1f-from.viewPoint.z)/(to.viewPoint.z-from.viewPoint.z);
		target.viewPoint.set(to.viewPoint);
		target.viewPoint.subtract(from.viewPoint);
		target.viewPoint.scale(p);
		target.viewPoint.add(from.viewPoint);
		float wh=renderer.width*renderer.zoom;
		float cx=renderer.centerX,cy=renderer.centerY;
		// Depth is exactly 1 at the clip point, so the divide is by 1.
		float nz=1f;
		target.projected.x=cx+wh*target.viewPoint.x/nz;
		target.projected.y=cy-wh*target.viewPoint.y/nz;
		node.projected.z=nz;
		// Shade and texture coordinates use the same linear fraction p.
		node.shade=from.shade+p*(to.shade-from.shade);
		u=toCopy.u+p*(other.u-toCopy.u);
		v=toCopy.v+p*(other.v-toCopy.v);
	}

	int[] loadedBits,storedBits;
}
