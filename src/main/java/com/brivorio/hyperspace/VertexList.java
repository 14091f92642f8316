package com.brivorio.hyperspace;

/** The vertex list for a 3D mesh object.
 */
public final class VertexList {

/** The node list. */
	public Node[] nodes;
/** Current node count. */
	int nodeCount=0;
/** Back pointer to the AppContext. */
	public AppContext renderer;
	Vector3 tempVector=new Vector3();
	Vector3 transformed=new Vector3();

	public VertexList(AppContext renderer,int size) {
		this.renderer=renderer;
		this.nodes=new Node[size];
	}

/** Clone from another vertex list. */
	public VertexList(VertexList o) {
		this.renderer=o.renderer;
		// Sized to the count, so there is no spare room and pushBack on the copy throws. The new
		// Nodes share xyz and normal objects with the source.
		this.nodes=new Node[o.nodeCount];
		for (int i=0;i<this.nodes.length;i++) {
			this.nodes[i]=new Node(o.nodes[i]);
		}
		this.nodeCount=o.nodeCount;
	}

/** Append a node to the list.
 *@param position position vector of the node.
 *@return index in the node list of the added node.
 */
	public int pushBack(Vector3 position) {
		// No growth; the array size given to the constructor caps the node count.
		int n=nodeCount;
		nodes[n]=new Node(position);
		nodeCount++;
		return n;
	}
 
/** Set all the normal vectors to unit length. */
	void updateNormals() {
		for (int i=0;i<nodeCount;i++) {
			nodes[i].normal.normal();
		}
		shadeNodes();
	}

/** Compute shade factors from normal vectors. */
	void shadeNodes() {
		for (int i=0;i<nodeCount;i++) {
			nodes[i].shade=renderer.computeShade(nodes[i].normal);
			// worldNormal aliases normal until transformNormals gives the node its own vector.
			nodes[i].worldNormal=nodes[i].normal;
		}
	}

/** Compute world-coordinate normal vectors and shade factors. */
	void transformNormals(Orientation orientation) {
		for (int i=0;i<nodeCount;i++) {
			Node node=nodes[i];
			// Breaks the alias first; otherwise the object-space normal would be overwritten.
			if (node.worldNormal==node.normal) node.worldNormal=new Vector3();
			orientation.preMultiply(node.normal,node.worldNormal);
			node.shade=renderer.computeShade(node.worldNormal);
		}
	}

/** Transform nodes to world and eye coordinates and project them onto the screen.
 * @param offset translation of the mesh object in world coordinates, or null.
 * @param orientation of the mesh object in world coordinates, or null.
 */
	void projectNodes(Vector3 offset,Orientation orientation) {
		float wh=renderer.width*renderer.zoom;
		float cx=renderer.centerX,cy=renderer.centerY;
		Orientation viewOrientation=renderer.viewOrientation;
		Vector3 viewPosition=renderer.viewPosition;
		for (int i=0;i<nodeCount;i++) {
			Node node=nodes[i];
			Vector3 xyz=node.xyz,world=node.world,viewPoint=node.viewPoint;
			if (orientation!=null) {
				if (offset==null) {
					orientation.preMultiply(xyz,world);
					viewOrientation.eyeTransform(world,viewPosition,viewPoint);
				} else {
					orientation.objTransform(xyz,offset,world);
					viewOrientation.eyeTransform(world,viewPosition,viewPoint);
				}
			} else
			if (offset!=null) {
				world.add(xyz,offset);
				viewOrientation.eyeTransform(world,viewPosition,viewPoint);
			} else {
				world.set(xyz);
				viewOrientation.eyeTransform(xyz,viewPosition,viewPoint);
			}
			// Perspective divide by eye depth, with y flipped because screen y grows downward.
			// With wh=500, x=2 and z=4, projected.x is cx+250. Nodes with z<1 are clipped by
			// Face.updateBounds.
			float nz=viewPoint.z;
			node.projected.x=cx+wh*viewPoint.x/nz;
			node.projected.y=cy-wh*viewPoint.y/nz;
			node.projected.z=nz;
		}
	}

	/**
	 * Returns the shared transformed field, which the next call overwrites.
	 */
	Vector3 transformPoint(Vector3 offset,Orientation orientation,Vector3 point) {
		if (orientation!=null) {
			if (offset==null) orientation.preMultiply(point,transformed);
			else orientation.objTransform(point,offset,transformed);
		} else
		if (offset!=null) transformed.add(point,offset);
		else transformed.set(point);
		return transformed;
	}

/** Compute the bounding box of the nodes.
 * @param offset translation of the mesh object in world coordinates, or null.
 * @param orientation of the mesh object in world coordinates, or null.
 * @param minBound vector to which the minimum bounds should be compared.
 * @param maxBound vector to which the maximum bounds should be compared.
 */
	void getBounds(Vector3 offset,Orientation orientation,Vector3 minBound,Vector3 maxBound) {
		// Bounds are only widened, so the caller must seed them. An empty list leaves them
		// unchanged.
		for (int i=0;i<nodeCount;i++) {
			transformPoint(offset,orientation,nodes[i].xyz);
			minBound.x=Math.min(minBound.x,transformed.x);
			minBound.y=Math.min(minBound.y,transformed.y);
			minBound.z=Math.min(minBound.z,transformed.z);
			maxBound.x=Math.max(maxBound.x,transformed.x);
			maxBound.y=Math.max(maxBound.y,transformed.y);
			maxBound.z=Math.max(maxBound.z,transformed.z);
		}
	}

/** Get number of nodes in the vertex list. */
	public int getSize() {
		return nodeCount;
	}

/** Append node and normal vectors from another vertex list to this one.
 */
	void append(VertexList other) {
		Node[] arr=nodes;
		// Exact-size array with no spare room. Node objects are shared with other, not copied.
		nodes=new Node[nodeCount+other.nodeCount];
		System.arraycopy(arr,0,nodes,0,nodeCount);
		System.arraycopy(other.nodes,0,nodes,nodeCount,other.nodeCount);
		nodeCount+=other.nodeCount;
	}

/** Quantize the original node coordinates to the given accuracy.
 *@return total number of bits used for the three axes.
 */
	public int emulateAccuracy(int bits) {
		// Restores the unquantized coordinates first, so repeated calls do not compound the error.
		for (int i=0;i<nodeCount;i++) {
			Node node=nodes[i];
			node.xyz.set(node.actual);
		}
 		Vector3 minBound=new Vector3(1e29f,1e29f,1e29f);
		Vector3 maxBound=new Vector3(-1e29f,-1e29f,-1e29f);
		getBounds(null,null,minBound,maxBound);
		Vector3 diffBound=new Vector3(maxBound);
		diffBound.subtract(minBound);
		float scale=Mesh.bitScale(bits);
		// err is the quantization step, taken from the largest extent. Smaller axes then get fewer
		// bits for the same step.
		float err=scale*Math.max(Math.max(diffBound.x,diffBound.y),diffBound.z);
		// When all nodes coincide, err is 0 and each axis keeps the full 24 bits.
		int xbits=err==0 ? 24 : Mesh.bitsFor((int)(diffBound.x/err));
		float xscale=Mesh.bitScale(xbits);
		int ybits=err==0 ? 24 : Mesh.bitsFor((int)(diffBound.y/err));
		float yscale=Mesh.bitScale(ybits);
		int zbits=err==0 ? 24 : Mesh.bitsFor((int)(diffBound.z/err));
		float zscale=Mesh.bitScale(zbits);
		for (int i=0;i<nodeCount;i++) {
			Vector3 xyz=nodes[i].xyz;
			// The shift drops the 24-bit quantized value down to this axis's bit count.
			int thisx=Mesh.quantize(xyz.x,minBound.x,maxBound.x)>>(24-xbits);
			int thisy=Mesh.quantize(xyz.y,minBound.y,maxBound.y)>>(24-ybits);
			int thisz=Mesh.quantize(xyz.z,minBound.z,maxBound.z)>>(24-zbits);
			xyz.x=Mesh.dequantize(thisx,minBound.x,maxBound.x,xscale);
			xyz.y=Mesh.dequantize(thisy,minBound.y,maxBound.y,yscale);
			xyz.z=Mesh.dequantize(thisz,minBound.z,maxBound.z,zscale);
		}
		return xbits+ybits+zbits;
	}
}
