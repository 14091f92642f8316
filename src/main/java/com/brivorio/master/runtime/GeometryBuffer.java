/*
 * Carries a renderer's geometry: a flat vertex array with vertStride floats per vertex, triangles
 * as four ints each, shallow copies of the material, object and light arrays, a 12-float world
 * matrix per object and six floats of light data per light. Capacity covers the given counts plus
 * reserves, and update asks the scene to refill everything.
 */
package com.brivorio.master.runtime;

// -----------------------------------------------------------------------
// Renderer data-carrying classes
// -----------------------------------------------------------------------
public class GeometryBuffer {
	public int numVert, numTri;
	public boolean newTri;

	public int vertStride;
	public int numShadowVert;
	public float[] vert;
	public int[] tri;
	public MaterialRuntime[] mat;
	public ObjectRuntime[] obj;
	public float[][] world4x3;
	public LightRuntime[] light;
	public float[] lightDir;

	// filtering options
	public boolean[] filterObjects;
	public boolean includeTransparency;

	public float sphericalNormalScale;
	public float snX, snY, snZ;

	// renderer requirements
	public boolean requireUnitNormals;

	public SceneRuntime scene;

	public ObjectRuntime[] omObj = new ObjectRuntime[1024];
	public MaterialRuntime[] omMat = new MaterialRuntime[1024];
	public static final int OM_CODE_SHIFT = 14;

	public GeometryBuffer(SceneRuntime scene,
			int				numVert,
			int				reserveVert,
			int				numTri,
			int				reserveTri,
			int				vertStride,
			MaterialRuntime[]	mat,
			ObjectRuntime[]	obj,
			LightRuntime[]	light)
	{
		this.scene = scene;
		this.numVert = numVert;
		this.numTri = numTri;
		this.vertStride = vertStride;

		// The reserve counts add room beyond numVert and numTri.
		vert = new float		[(numVert + reserveVert) * vertStride];
		tri = new int			[(numTri + reserveTri) * 4];
		// Null arrays become empty ones, so world4x3 and lightDir are then sized zero.
		this.mat = mat == null ? new MaterialRuntime[ 0 ] : mat.clone( );
		this.obj = obj == null ? new ObjectRuntime[ 0 ] : obj.clone( );
		world4x3 = new float [this.obj.length] [12];
		this.light = light == null ? new LightRuntime[0] : light.clone();
		lightDir = new float[this.light.length*6];

		newTri = true;
	}

	// refresh the buffer contents from the scene
	public void update() {
		scene.updateGeometryBuffer(this);
	}
	
	// rotating hash over the objects selected by filterObjects
	public int getFilterHash() {
		if (filterObjects == null)
			return 0;
		int h = 0;
		// Rotates left one bit before each XOR, so order matters: selected hashes a then b give
		// rotl(a) ^ b.
		for (int i = 0; i < filterObjects.length; i++) {
			if (filterObjects[i])
				h = ((h << 1)|(h >>> 31)) ^ obj[i].hashCode();
		}
		return h;
	}

}
