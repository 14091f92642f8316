package com.brivorio.meson.gl;

import com.brivorio.compress.IntList;
import com.brivorio.master.runtime.CurrentStateChangeListener;
import com.brivorio.master.runtime.MatMath;
import com.brivorio.master.runtime.MaterialRuntime;
import com.brivorio.master.runtime.ObjectRuntime;
import com.brivorio.master.runtime.SceneRuntime;
import com.brivorio.meson.Blackboard;
import com.brivorio.meson.MesonApplet;
import com.brivorio.meson.gl.MesonGLApplet.SceneOp;
import com.brivorio.meson.gl.MesonGLObjectRenderable.MaterialGroup;
import com.brivorio.meson.scene.MesonScene;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Vector;

import javax.media.opengl.GL;
import javax.media.opengl.glu.GLU;

public class MesonGLSceneRenderable implements CurrentStateChangeListener {

	public static boolean OPTIMIZE_STATE_CHANGE = true;

	/** material groups */
	Vector materialGroups = new Vector();
	MaterialGroup sortedMaterialGroups[];

	/** image names */
	Vector imageNames = new Vector();

	/** are material groups sorted */
	private boolean groupsSorted = false;

	/**Prints the debugging statements. */
	public static boolean PRINT = false;

	/** use VBO */
	public boolean USE_VBO = true;

	/** use vertex colors for chrome */
	public boolean USE_VERTEX_COLORS_FOR_CHROME = false;

	/** max Z */
	public static final float MAX_Z_FACTOR = 1.0f;

	/** Big endian check */
	static final boolean bigEndian = (System.getProperty("sun.cpu.endian").equals("big"));

	/**
	 * Applet.
	 */
	MesonGLApplet applet;
	SceneOp sceneOp;

	/**
	 * The scene containing all objects
	 */
	MesonScene scene;

	SceneRuntime sceneRuntime;

	/** The blackboard. */
	Blackboard blackboard;

	MesonGLShaders shaders;

	/** The object runtimes. */
	private ObjectRuntime[] objectRuntimes;

	/** The material runtimes. */
	private MaterialRuntime[] materialRuntimes;

	/** The object graphic renderables. */
	private MesonGLObjectRenderable[] objectRenderables;

	/**
	 * The vertex buffer. x,y,z, normal x,y,z, textureU, textureV
	 */
	private FloatBuffer vertexBuffer;

	/** The normal buffer */
	private FloatBuffer normalBuffer;

	/** The texture coord buffer */
	private FloatBuffer texCoordBuffer;

	float viewScale;

	/**
	 * object ids whose state changed and hence objectRuntimRenderable needs re
	 * calculating
	 */
	HashSet changedObjectIds = new HashSet();

	/** Scene's state changed. */
	private boolean stateChanged = false;

	/** Vertex Buffer Object identifiers. */
	private int vboIds[]; // size = 1: position,normal,textureCoords

	/** The vertex count. */
	private int vertexCount = 0;

	/** The GL. */
	private GL gl;

	/** The min x. */
	float minX = Float.MAX_VALUE;

	/** The max x. */
	float maxX;

	/** The min y. */
	float minY;

	/** The max y. */
	float maxY;

	/** The min z. */
	float minZ;

	/** The max z. */
	float maxZ;

	/** The spherical normal scale. */
	float sphericalNormalScale;

	/** The last cam x. */
	float lastCamX; // to detect camera movement

	/** The last cam y. */
	float lastCamY;

	/** The last cam z. */
	float lastCamZ;

	/** Camera moved. */
	private boolean cameraMoved = false;

	/** The alpha tri count. */
	private int alphaTriCount = -1;

	/** Occlusion query enabled. */
	boolean occlusionQueryEnabled;

	/** Query Ids. */
	int queryIds[];

	IntList allocatedBuffers = new IntList();

	/**
	 * Instantiates a new meson gl scene renderable.
	 * 
	 * @param bb
	 *            the bb
	 * @param applet
	 *            the applet
	 * @param so
	 *            the so
	 * @param ms
	 *            the ms
	 * @param vbo_supported
	 *            the vbo_supported
	 * @param shader_enabled
	 *            the shader_enabled
	 */
	public MesonGLSceneRenderable(Blackboard bb, MesonGLApplet applet, SceneOp so, MesonScene ms, boolean vbo_supported, boolean shader_enabled) {
		this.blackboard = bb;
		this.applet = applet;
		this.sceneOp = so;
		this.scene = ms;
		this.sphericalNormalScale = ms.getGeometryBuffer().sphericalNormalScale;
		this.USE_VBO = vbo_supported;
		MesonGLObjectRenderable.USE_ELEMENT_ARRAY = vbo_supported;

		loadScene();
		// if !shader && hasChromes
		hasChromeMaterials = hasChromeMaterials();
		// Without shaders, chrome falls back to per-vertex colours, which needs client-side
		// arrays, so VBOs and element arrays are turned off. USE_ELEMENT_ARRAY is static and
		// affects every object renderable.
		if (!shader_enabled && hasChromeMaterials) {
			USE_VBO = false;
			USE_VERTEX_COLORS_FOR_CHROME = true;
			MesonGLObjectRenderable.USE_ELEMENT_ARRAY = false;
		}
		if (OPTIMIZE_STATE_CHANGE) {
			sortedMaterialGroups = sortGroups(materialGroups);
		}
	}
	private int[] bufferIdScratch = new int[1];
	
	/**
	 * Allocate buffer.
	 * 
	 * @return the int
	 */
	public int allocateBuffer() {
		// Needs gl, which is only set by renderScene. Every id is recorded so getAllocatedBuffers
		// can report it.
		gl.glGenBuffers(1, bufferIdScratch, 0);
		allocatedBuffers.add(bufferIdScratch[0]);
		return bufferIdScratch[0];
	}

	/**
	 * Gets the allocated buffers.
	 * 
	 * @return the allocated buffers
	 */
	public int[] getAllocatedBuffers() {
		return allocatedBuffers.toArray();
	}

	/**
	 * Inits the scene.
	 */
	private void loadScene() {
		sceneRuntime = scene.getSceneRuntime();
		// create material runtimes
		materialRuntimes = sceneRuntime.getMaterials();

		if (PRINT) System.out.println(((System.currentTimeMillis() % 100000)) / 1000.0 + "MesonGLSceneRenderable.init: Materials Count " + materialRuntimes.length);

		this.objectRuntimes = sceneRuntime.getObjects();

		if (PRINT) System.out.println("MesonGLSceneRenderable.init: Objects Count " + objectRuntimes.length);
		if (PRINT) System.out.println("MesonGLSceneRenderable.HEAP:  " + (Runtime.getRuntime().totalMemory() / 1024 / 1024));

		// create object runtime renderables
		objectRenderables = new MesonGLObjectRenderable[objectRuntimes.length];

		for (int i = 0; i < objectRuntimes.length; i++) {
			// One renderable per object runtime, in the same order.
			objectRenderables[i] = new MesonGLObjectRenderable(applet, this, null, objectRuntimes[i], materialRuntimes);
		}

		sceneRuntime.addCurrentStateChangeListener(this);

		if (PRINT) System.out.println();
	}

	/**
	 * Sets the occlusion query.
	 * 
	 * @param on
	 *            the new occlusion query
	 */
	public void setOcclusionQuery(boolean on) {
		this.occlusionQueryEnabled = on;

		// Needs gl set; the query id is generated once and kept on later calls.
		if (on && queryIds == null) {
			queryIds = new int[1];
			gl.glGenQueries(1, queryIds, 0);
		}
	}

	/**
	 * Gets the alpha tri count.
	 * 
	 * @return the alpha tri count
	 */
	public int getAlphaTriCount() {
		// Recomputed from all objects on every call.
		alphaTriCount = 0;
		for (int i = 0; i < objectRenderables.length; i++) {
			alphaTriCount += objectRenderables[i].getAlphaTriCount();
		}
		return alphaTriCount;
	}

	private boolean hasChromeMaterials;

	/**
	 * Checks for chrome materials.
	 * 
	 * @return true, if successful
	 */
	public boolean hasChromeMaterials() {
		for (int i = 0; i < objectRenderables.length; i++) {
			if (objectRenderables[i].hasChromeMaterials()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks for filter materials.
	 * 
	 * @return true, if successful
	 */
	public boolean hasFilterMaterials() {
		for (int i = 0; i < objectRenderables.length; i++) {
			if (objectRenderables[i].hasFilterMaterials()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Render scene.
	 * 
	 * @param gl
	 *            the gl
	 * @param doOpaques
	 *            the do opaques
	 * @param doAlphas
	 *            the do alphas
	 * @param setMaterials
	 *            the set materials
	 * @param reflected
	 *            the reflected
	 * @param renderShadows
	 *            the render shadows
	 */
	public void renderScene(GL gl, boolean doOpaques, boolean doAlphas, boolean setMaterials, float reflected, boolean renderShadows, MesonGLShaders shaders, boolean shader_enabled) {

		this.gl = gl;
		useShader = shader_enabled;
		if (!shader_enabled && hasChromeMaterials && !renderShadows) {
			USE_VBO = false;
			USE_VERTEX_COLORS_FOR_CHROME = true;
			MesonGLObjectRenderable.USE_ELEMENT_ARRAY = false;
		}
		// Compares with the camera position seen on the previous call.
		cameraMoved = (lastCamX != scene.camTx || lastCamY != scene.camTy || lastCamZ != scene.camTz);
		lastCamX = scene.camTx;
		lastCamY = scene.camTy;
		lastCamZ = scene.camTz;
		this.shaders = shaders;
		// Bounds used here and in calculateMaxZ are those of the last uploadVertices.
		this.updateFloorInclination();

		calculateMaxZ();

		this.viewScale = applet.shadowScale;

		// ----
		// upload vertices if not uploaded
		// ----

		if (this.vertexBuffer == null) {

			// create buffer on first run.
			vertexCount = 0;
			for (int i = 0; i < objectRenderables.length; i++) {
				vertexCount += objectRenderables[i].getVertCount();
			}
			// Direct, native-ordered storage is needed for GL client arrays. Example: 1000
			// vertices take 1000 * 8 * 4 = 32000 bytes.
			ByteBuffer bb = ByteBuffer.allocateDirect(vertexCount * 8 * (Float.SIZE / 8));
			bb.order(bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
			this.vertexBuffer = bb.asFloatBuffer();
			// The three views share one interleaved direct buffer of 8 floats per vertex; position
			// 12 bytes (3 floats) starts the normal slice, so normalBuffer element 0 is the first
			// vertex's normal x.
			bb.position(3 * 4); // 3 float size
			this.normalBuffer = bb.slice().asFloatBuffer();
			// Position 24 bytes (6 floats) starts the texture coordinate slice; with stride 32
			// bytes each slice steps to the same field of the next vertex.
			bb.position(3 * 8); // 6 float size
			this.texCoordBuffer = bb.slice().asFloatBuffer();
			// upload vertices
			this.uploadVertices(gl, true);
		}

		if (this.stateChanged) {
			this.uploadVertices(gl, false);
			this.stateChanged = false;
		}

		// bind vertex array buffer
		if (this.USE_VBO){
			gl.glBindBuffer(GL.GL_ARRAY_BUFFER, vboIds[0]);
		} else {
			// Binding 0 makes the pointer calls below take the client-side buffers instead of VBO
			// offsets.
			gl.glBindBuffer(GL.GL_ARRAY_BUFFER, 0);
		}
		// set vertex array
		gl.glEnableClientState(GL.GL_VERTEX_ARRAY);
		if (this.USE_VBO) {
			// With a VBO bound the last argument is a byte offset into it: position at 0, normal
			// at 12, texture coordinates at 24, stride 32.
			gl.glVertexPointer(3, GL.GL_FLOAT, 8 * (Float.SIZE / 8), 0);
		} else {
			gl.glVertexPointer(3, GL.GL_FLOAT, 8 * (Float.SIZE / 8), vertexBuffer);
		}
		// set normal vertex array
		gl.glEnableClientState(GL.GL_NORMAL_ARRAY);
		if (this.USE_VBO) {
			gl.glNormalPointer(GL.GL_FLOAT, 8 * (Float.SIZE / 8), 3 * (Float.SIZE / 8));
		} else {
			gl.glNormalPointer(GL.GL_FLOAT, 8 * (Float.SIZE / 8), normalBuffer);
		}

		// set texture coordinates vertex array

		gl.glEnableClientState(GL.GL_TEXTURE_COORD_ARRAY);
		if (this.USE_VBO) {
			gl.glTexCoordPointer(2, GL.GL_FLOAT, 8 * (Float.SIZE / 8), 6 * (Float.SIZE / 8));
		} else {
			gl.glTexCoordPointer(2, GL.GL_FLOAT, 8 * (Float.SIZE / 8), texCoordBuffer);
		}
		if (USE_VERTEX_COLORS_FOR_CHROME) {
			// The colour buffer is allocated once, sized from vertexCount; colours are recomputed
			// every frame. Three tightly packed floats per vertex give stride 12.
			if (this.chromeColors == null) {
				chromeColors = new float[vertexCount * 3];
				ByteBuffer bb = ByteBuffer.allocateDirect(vertexCount * 3 * (Float.SIZE / 8));
				bb.order(bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
				chromeColorBuffer = bb.asFloatBuffer();
			}
			this.calculateChromeColors(sceneOp);
			chromeColorBuffer.rewind();
			chromeColorBuffer.put(chromeColors);
			chromeColorBuffer.rewind();
			gl.glColorPointer(3, GL.GL_FLOAT, 3 * (Float.SIZE / 8), chromeColorBuffer);
		}

		// reset occlusionQueries.
		if (occlusionQueryEnabled) {
			for (int i = 0; i < objectRenderables.length; i++) {
				objectRenderables[i].resetOcclusions();
			}

		}

		if (OPTIMIZE_STATE_CHANGE) {
			// sort all materialGroups if object state changed
			if (!stateChanged && !groupsSorted) {
				for (int i = 0; i < materialGroups.size(); i++) {
					MaterialGroup mgroup = (MaterialGroup) materialGroups.elementAt(i);
					mgroup.computeSortKey();
				}
				sortedMaterialGroups = sortGroups(materialGroups);
				groupsSorted = true;
			}
		}

		if (OPTIMIZE_STATE_CHANGE && groupsSorted) {
			MaterialGroup lastMaterialGroup = null;
			if (doOpaques) {
				for (int j = 0; j < sortedMaterialGroups.length; j++) {
					MaterialGroup mgroup = sortedMaterialGroups[j];
					// A group is drawn when its effective alpha equals the requested alpha, or in
					// a shadow pass when it casts shadows and is not fully transparent.
					if (mgroup.effectiveAlpha == reflected || (renderShadows && mgroup.effectiveAlpha != 0 && mgroup.groupRuntime.castShadow)) {

						// check if need to set the material
						boolean doMaterial = setMaterials;
						// Material setup is skipped when the group can merge with the one drawn
						// just before it; sorting puts such groups next to each other.
						if (doMaterial && lastMaterialGroup != null && mgroup.canMerge(lastMaterialGroup)) {
							doMaterial = false;
						}
						mgroup.owner.renderMaterialGroup(sceneOp, gl, mgroup, false, doMaterial, mgroup.effectiveAlpha);
						lastMaterialGroup = mgroup;
					}
				}
			} else {
				for (int j = 0; j < sortedMaterialGroups.length; j++) {
					MaterialGroup mgroup = sortedMaterialGroups[j];
					// check if need to set the material
					boolean doMaterial = setMaterials;
					if (doMaterial && lastMaterialGroup != null && mgroup.canMerge(lastMaterialGroup)) {
						doMaterial = false;
					}
					mgroup.owner.renderMaterialGroup(sceneOp, gl, mgroup, true, doMaterial, mgroup.effectiveAlpha);
				}
			}
		} else {
			if (doOpaques) {
				for (int i = 0; i < this.objectRenderables.length; i++) {
					this.objectRenderables[i].renderOpaqueTriangles(sceneOp, gl, setMaterials, reflected, renderShadows);
				}
			}
			if (doAlphas) {
				for (int i = 0; i < this.objectRenderables.length; i++) {
					this.objectRenderables[i].renderAlphaTriangles(sceneOp, gl, setMaterials, reflected);
				}
			}
		}
		// Changed ids apply to one frame only.
		this.changedObjectIds.clear();
		if (this.USE_VBO) {
			// Unbinds the element buffer so later index draws are not read as VBO offsets.
			gl.glBindBuffer(GL.GL_ELEMENT_ARRAY_BUFFER, 0);
		}

	}

	/** The alpha values. */
	float alphaValues[] = new float[1024];

	/** The alpha value count. */
	int alphaValueCount;

	/** The query result scratch. */
	int queryResultScratch[] = new int[1];

	/**
	 * Render alpha objects.
	 * 
	 * @param gl
	 *            the gl
	 * @param setMaterial
	 *            the set material
	 */
	public void renderAlphaObjects(GL gl, boolean setMaterial) {

		alphaValueCount = 0;

		// get all the objects alphas sorted
		for (int i = 0; i < this.objectRenderables.length; i++) {
			objectRenderables[i].getObjectAlpha();
		}

		// Only the first alphaValueCount entries are sorted; equal alphas end up adjacent, which
		// lets the loop skip repeats.
		Arrays.sort(alphaValues, 0, alphaValueCount);

		float lastAlpha = -1;
		// try objects of high alpha first
		for (int i = alphaValueCount - 1; i >= 0; i--) {
			float alpha = alphaValues[i];

			// Alphas below 0.004 are skipped.
			if (alpha < 0.004f) {
				continue;
			}

			if (alpha == lastAlpha) {
				// skip rendering repeating alphas
				continue;
			}

			// disable color mask
			gl.glColorMask(false, false, false, false);
			// render depth values only
			renderScene(gl, true, setMaterial, true, alpha, false, shaders, useShader);
			// enable color mask
			gl.glColorMask(true, true, true, true);

			// The current depth function is saved so it can be restored after the LEQUAL pass.
			gl.glGetIntegerv(GL.GL_DEPTH_FUNC, queryResultScratch, 0);

			// set depth test so only those pixels are renderered
			gl.glDepthFunc(GL.GL_LEQUAL);
			renderScene(gl, true, setMaterial, true, alpha, false, shaders, useShader);
			gl.glDepthFunc(queryResultScratch[0]);

			lastAlpha = alpha;
		}

	}

	/**
	 * Upload vertices.
	 * 
	 * @param gl
	 *            the gl
	 * @param forceUpload
	 *            the force upload
	 */
	private void uploadVertices(GL gl, boolean forceUpload) {

		// Bounds start at opposite extremes so the first collected vertex sets both min and max.
		this.minZ = Float.MAX_VALUE;
		this.minY = Float.MAX_VALUE;
		this.minX = Float.MAX_VALUE;

		this.maxZ = -Float.MAX_VALUE;
		this.maxY = -Float.MAX_VALUE;
		this.maxX = -Float.MAX_VALUE;

		// collect all objects' vertices and recompute the bounding box
		this.vertexBuffer.rewind();

		int count = 0;

		for (int i = 0; i < objectRenderables.length; i++) {
			// collectVertices returns the next write offset, so objects are packed back to back in
			// array order.
			count = objectRenderables[i].collectVertices(vertexBuffer, count, forceUpload);
		}
		vertexBuffer.rewind();
		if (this.USE_VBO) {
			// The single interleaved VBO is created once and reused; later uploads replace its
			// whole contents.
			if (this.vboIds == null) {
				vboIds = new int[1]; // one interleaved buffer
				vboIds[0] = allocateBuffer();
			}
			gl.glBindBuffer(GL.GL_ARRAY_BUFFER, vboIds[0]);
			// Size in bytes is 32 per vertex.
			gl.glBufferData(GL.GL_ARRAY_BUFFER, 8 * (Float.SIZE / 8) * vertexCount, vertexBuffer, GL.GL_STATIC_DRAW);
			MesonGLGraphicMemory.tracker.putBuffer(gl, vboIds[0], 8 * (Float.SIZE / 8) * vertexCount, this.getClass());
		}

		this.scene.minY = this.minY;
		this.scene.maxY = this.maxY;
	}

	/** The chrome colors. */
	float[] chromeColors;

	/** The chrome color buffer. */
	private FloatBuffer chromeColorBuffer;

	/** Use shader. */
	private boolean useShader;

	/**
	 * Update colors.
	 * 
	 * @param sceneOp
	 *            the scene op
	 */
	private void calculateChromeColors(SceneOp sceneOp) {
		for (int i = 0; i < objectRenderables.length; i++) {
			objectRenderables[i].calculateChromeVertexColors(sceneOp);
		}
	}

	/**
	 * Discard reflection groups.
	 */
	public void discardReflectionGroups() {
		for (int i = 0; i < objectRenderables.length; i++) {
			objectRenderables[i].discardReflectionGroups();
		}
	}

	/** The transformed point. */
	private float[] transformedPoint = new float[3];

	/** Updates the scene's floor inclination. */
	private void updateFloorInclination() {

		float minTransZ = Float.MAX_VALUE;
		float maxTransZ = -Float.MAX_VALUE;
		float maxZorig = 0;
		float minZorig = 0;
		float maxXorig = 0;
		float minXorig = 0;
		float x = this.minX;
		// Each loop swaps min for max after its first pass, visiting the 8 corners of the bounding
		// box.
		for (int jx = 0; jx < 2; jx++) {
			float y = this.minY;
			for (int jy = 0; jy < 2; jy++) {
				float z = this.minZ;
				for (int jz = 0; jz < 2; jz++) {
					MatMath.matMul(x, y, z, scene.cameraTransform, transformedPoint, 0);
					float cz = transformedPoint[2];
					if (cz > maxTransZ) {
						maxTransZ = cz;
						maxZorig = z;
						maxXorig = x;
					}
					if (cz < minTransZ) {
						minTransZ = cz;
						minZorig = z;
						minXorig = x;
					}
					z = this.maxZ;
				}
				y = this.maxY;
			}
			x = this.maxX;
		}

		// Both points use minY, so the inclination comes from the x and z of the corners nearest
		// and farthest in camera z.
		scene.floorInclination = scene.getFloorInclination(minXorig, minY, minZorig, maxXorig, minY, maxZorig);
	}

	/**
	 * Gets the center z.
	 * 
	 * @return the center z
	 */
	public float getCenterZ() {
		float x = (minX + maxX) / 2f;
		float y = minY;
		float z = (minZ + maxZ) / 2f;
		MatMath.matMul(x, y, z, scene.cameraTransform, transformedPoint, 0);
		return transformedPoint[2];
	}

	/**
	 * Calculate max z.
	 * 
	 * @return the float
	 */
	public float calculateMaxZ() {
		float maxTransZ = -Float.MAX_VALUE;
		float minTransZ = Float.MAX_VALUE;
		float x = this.minX;
		for (int jx = 0; jx < 2; jx++) {
			float y = this.minY;
			for (int jy = 0; jy < 2; jy++) {
				float z = this.minZ;
				for (int jz = 0; jz < 2; jz++) {
					MatMath.matMul(x, y, z, scene.cameraTransform, transformedPoint, 0);
					float cz = transformedPoint[2];
					if (cz > maxTransZ) maxTransZ = cz;
					if (cz < minTransZ) minTransZ = cz;
					z = this.maxZ;
				}
				y = this.maxY;
			}
			x = this.maxX;
		}

		// maxZ and minZ are the extreme camera-space z of the bounding box corners.
		scene.maxZ = MAX_Z_FACTOR * maxTransZ;
		scene.minZ = minTransZ;

		return scene.maxZ;
	}

	/** The glu. */
	private GLU glu = new GLU();

	/** The projection matrix. */
	private double[] projectionMatrix = new double[16];

	/** The modelview matrix. */
	private double[] modelviewMatrix = new double[16];

	/** The viewport rect. */
	private int[] viewportRect = new int[4];

	/** The win position. */
	private double[] winPosition = new double[4];

	/**
	 * Gets the screen bounding rectangle.
	 * 
	 * @param rect
	 *            the rect
	 * @return the screen bounding rectangle
	 */
	public boolean getScreenBoundingRectangle(float rect[]) {

		// gl is null until the first renderScene call.
		if (this.gl == null) {
			return false;
		}

		gl.glGetDoublev(GL.GL_PROJECTION_MATRIX, projectionMatrix, 0);
		gl.glGetDoublev(GL.GL_MODELVIEW_MATRIX, modelviewMatrix, 0);
		gl.glGetIntegerv(GL.GL_VIEWPORT, viewportRect, 0);

		double minScreenX = Float.MAX_VALUE;
		double maxScreenX = -Float.MAX_VALUE;
		double minScreenY = Float.MAX_VALUE;
		double maxScreenY = -Float.MAX_VALUE;

		double x = this.minX;
		for (int jx = 0; jx < 2; jx++) {
			double y = this.minY;
			for (int jy = 0; jy < 2; jy++) {
				double z = this.minZ;
				for (int jz = 0; jz < 2; jz++) {
					// Z is passed negated to gluProject.
					glu.gluProject(x, y, -z, modelviewMatrix, 0, projectionMatrix, 0, viewportRect, 0, winPosition, 0);

					if (winPosition[0] < minScreenX) minScreenX = winPosition[0];
					if (winPosition[0] > maxScreenX) maxScreenX = winPosition[0];

					if (winPosition[1] < minScreenY) minScreenY = winPosition[1];
					if (winPosition[1] > maxScreenY) maxScreenY = winPosition[1];

					z = this.maxZ;
				}
				y = this.maxY;
			}
			x = this.maxX;
		}

		int canvasWidth = ((MesonApplet) this.applet).getWidth();
		int canvasHeight = ((MesonApplet) this.applet).getHeight();

		// Result is x, y, width, height in window pixels, clamped to the canvas. Example: x from
		// -20 to 900 on an 800 wide canvas gives rect[0] = 0, rect[2] = 799.
		if (minScreenX >= 0) {
			rect[0] = (float) minScreenX;
		} else {
			rect[0] = 0;
		}

		if (minScreenY >= 0) {
			rect[1] = (float) minScreenY;
		} else {
			rect[1] = 0;
		}

		if (maxScreenX >= canvasWidth) {
			maxScreenX = canvasWidth - 1;
		}

		if (maxScreenY >= canvasHeight) {
			maxScreenY = canvasHeight - 1;
		}

		rect[2] = (float) (maxScreenX - rect[0]);
		rect[3] = (float) (maxScreenY - rect[1]);

		return true;
	}

	/**
	 * Gets the screen bounding rectangle vertices.
	 * 
	 * @param xPoints
	 *            the x points
	 * @param yPoints
	 *            the y points
	 * @return the screen bounding rectangle vertices
	 */
	public boolean getScreenBoundingRectangleVertices(float[] xPoints, float[] yPoints) {

		if (this.gl == null) {
			return false;
		}

		gl.glGetDoublev(GL.GL_PROJECTION_MATRIX, projectionMatrix, 0);
		gl.glGetDoublev(GL.GL_MODELVIEW_MATRIX, modelviewMatrix, 0);
		gl.glGetIntegerv(GL.GL_VIEWPORT, viewportRect, 0);

		int vi = 0;

		double x = this.minX;
		for (int jx = 0; jx < 2; jx++) {
			double y = this.minY;
			for (int jy = 0; jy < 2; jy++) {
				double z = this.minZ;
				for (int jz = 0; jz < 2; jz++) {
					glu.gluProject(x, y, -z, modelviewMatrix, 0, projectionMatrix, 0, viewportRect, 0, winPosition, 0);

					// xPoints and yPoints need room for 8 corners.
					xPoints[vi] = (float) winPosition[0];
					yPoints[vi++] = (float) winPosition[1];

					z = this.maxZ;
				}
				y = this.maxY;
			}
			x = this.maxX;
		}

		return true;
	}

	/* (non-Javadoc)
	 * @see com.brivorio.master.runtime.CurrentStateChangeListener#currentStateChanged(java.lang.Object)
	 */
	public void currentStateChanged(Object source) {
		/*
		 * Only dealing with objects here change
		 */
		if (source instanceof ObjectRuntime) {
			if (PRINT) System.out.println("-------- currentStateChanged " + ((ObjectRuntime) source).id);
			this.stateChanged = true;
			this.groupsSorted = false;
			this.changedObjectIds.add(((ObjectRuntime) source).id);
		}
	}

	/**
	 * Sort groups.
	 * 
	 * @param groups
	 *            the groups
	 * @return the material group[]
	 */
	private MaterialGroup[] sortGroups(Vector groups) {
		Object mat[] = groups.toArray();
		// Uses the natural ordering of MaterialGroup; an empty vector gives an empty array.
		Arrays.sort(mat);
		MaterialGroup mats[] = new MaterialGroup[mat.length];
		int stateChange = 0;
		for (int i = 0; i < mat.length; i++) {
			mats[i] = (MaterialGroup) mat[i];
			if (i == 0) {
				stateChange++;
			} else {
				boolean similar = mats[i].canMerge(mats[i - 1]);
				if (!similar) stateChange++;
			}

		}
		return mats;
	}

	/**
	 * Gets the image index.
	 * 
	 * @param imageName
	 *            the image name
	 * @return the image index
	 */
	public int getImageIndex(String imageName) {
		int ind = imageNames.indexOf(imageName);
		// Unknown names are appended; the index returned is 1-based, so the first name gives 1.
		if (ind == -1) {
			imageNames.add(imageName);
			ind = imageNames.indexOf(imageName);
		}
		return ind + 1;
	}

}
