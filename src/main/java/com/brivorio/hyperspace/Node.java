package com.brivorio.hyperspace;

/** A specification of a node in polygon clipping.
 *@see Face
 */
public final class Node {
/** Original node position in object. */
	public Vector3 xyz;

/** Node position in world coordinates. */
	public Vector3 world;

/** Node projected on viewport. */
	public Vector3 projected;

/** Node position in eye coordinates. */
	Vector3 viewPoint;
	public Vector3 normal;
	public Vector3 worldNormal;
	public float shade;

	// Number of faces sharing this node.
	int refCount;

	/** Keeps around the non-quantized coordinates. */
	public Vector3 actual;

	public Node(Vector3 xyz) {
		this.xyz=xyz;
		this.world=new Vector3();
		this.projected=new Vector3();
		this.viewPoint=new Vector3();
		normal=new Vector3(0f,0f,0f);
		// worldNormal aliases normal until a transform gives the node its own vector.
		worldNormal=normal;
		shade=1f;
		this.actual=new Vector3(xyz);
	}

	public Node(Node o) {
		// Shares the xyz and normal objects with o but gets fresh world, projected and viewPoint
		// vectors. refCount restarts at 0.
		this.xyz=o.xyz;
		this.world=new Vector3();
		this.projected=new Vector3();
		this.viewPoint=new Vector3();
		normal=o.normal;
		worldNormal=o.worldNormal;
		shade=o.shade;
		this.actual=new Vector3(o.actual);
	}
}
