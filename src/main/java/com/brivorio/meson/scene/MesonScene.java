/*
 * Renders a scene runtime's triangles into a raster's pixel, depth and triangle-flag buffers,
 * either by software scan conversion split across worker threads or through a static OpenGL hook
 * when one is set and the display is enabled. render() pulls settings, camera and the scene
 * runtime from the blackboard, flushes state values written through the Dictionary methods, and
 * then calls doRender. doRender transforms and projects the vertices, fits the optional shadow
 * quad, classifies and orders the triangles (depth-sorting the alpha ones) and runs renderPass.
 * renderPass gives each per-core Scanner a band of rows and waits on a task counter guarded by
 * this object's monitor. Once the view has stayed unchanged for several calls, jittered passes are
 * summed at 16 bits per channel for antialiasing, and the z-buffer and flags serve picking,
 * measuring and hot-spot projection.
 */
package com.brivorio.meson.scene;

import com.brivorio.compress.MeshDecoder;
import com.brivorio.master.runtime.CurrentStateChangeListener;
import com.brivorio.master.runtime.GeometryBuffer;
import com.brivorio.master.runtime.LightRuntime;
import com.brivorio.master.runtime.MatMath;
import com.brivorio.master.runtime.MaterialRuntime;
import com.brivorio.master.runtime.ObjectRuntime;
import com.brivorio.master.runtime.PixelFilter;
import com.brivorio.master.runtime.SceneRuntime;
import com.brivorio.master.runtime.ViewRuntime;
import com.brivorio.meson.Blackboard;
import com.brivorio.meson.FastHashtable;
import com.brivorio.meson.FastVector;
import com.brivorio.meson.MesonApplet;
import com.brivorio.meson.MesonException;
import com.brivorio.meson.StringPair;
import com.brivorio.meson.raster.MesonRaster;
import com.brivorio.meson.raster.RasterGluon;

import java.awt.Dimension;
import java.lang.reflect.Method;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
* The <tt>MesonScene</tt> class renders a scene runtime into a raster, either in
* software or through an optional OpenGL hook. It also exposes scene state values
* through the <tt>Dictionary</tt> interface.
*/
public final class MesonScene extends Dictionary
	implements CurrentStateChangeListener
	{
	/**
	 * Reassigned by render on each call: it takes GEOMETRY_ACCELERATION_ENABLED while the OpenGL
	 * hook is active and is false otherwise. While true, render and doRender skip the software
	 * vertex update, transform and triangle sort unless sceneChanged or new triangles ask for
	 * them, and updateHotSpots refreshes the geometry buffer through the runtime first.
	 */
	public boolean GEOMETRY_ACCELERATION = true;
	/**
	 * Set once in the constructor from the global Meson.enableGeometryAcceleration; only the value
	 * "true" enables it.
	 */
	public boolean GEOMETRY_ACCELERATION_ENABLED = true;
	/**
	 * Set on each scene load from the sign of betaPassCount: true only when the stored count is
	 * below -1.
	 */
	public boolean USE_GAMMA_BLENDING_ON_G80 = false;
	/**
	 * Lets sortTriangles split the alpha sort over the scanner threads once more than 300 alpha
	 * triangles need ordering.
	 */
	public static boolean DUAL_CORE_ALPHA_SORT = true;
	/**
	 * Selects the sort-key rules that computeSortKey applies before its OpenGL hook checks. render
	 * derives it from betaPassCount (true for a negative count or for one of 2 or more) on load
	 * and whenever geometry or the GL frame changes, unless DONT_CHANGE_NO_SORT_ON_MIN_Z is set.
	 */
	public static boolean NO_SORT_ON_MIN_Z = false;
	/**
	 * When set, render leaves NO_SORT_ON_MIN_Z as it is.
	 */
	public static boolean DONT_CHANGE_NO_SORT_ON_MIN_Z = false;
	/**
	 * When set with the OpenGL hook active, sortTriangles skips the alpha sort, and under
	 * NO_SORT_ON_MIN_Z computeSortKey gives alpha triangles per-object keys.
	 */
	public static boolean SKIP_ALPHA_SORT = false;
	
	/**
	 * One sorter per core taking part in a split alpha sort, indexed like the scanners;
	 * Scanner.run calls the entry of its own core. sortTriangles re-creates the first usedCores
	 * entries when that count changes, and the single-core path keeps its sorter in entry 0.
	 */
	MesonAlphaSort[] alphaSorters = new MesonAlphaSort[16];
	MesonAlphaSort alphaSorter;
	/**
	 * Number of cores the sorters in alphaSorters were made for; -1 before the first sort, so the
	 * first split sort always creates them.
	 */
	int alphaSortCoreCount = -1;
	public static int usedCoresForAlphaSortReport = -1;
    
	/**
	 * Optional OpenGL renderer shared by all scenes; hasGlHook also requires illustration mode off
	 * and the display enabled.
	 */
	public static SceneGLHook glHook;

	/**
	* The shared Meson blackboard for this scene.
	*/
	Blackboard blackboard;

	/**
	* Our blackboard instance name.
	*/
	String instance;

	/**
	* The instance name without its prefix, used for HotSpot instances.
	*/
	String shortName;

	/**
	* The name prefix of this scene's state variables.
	*/
	String stateKey;

	/**
	* State values written through the Dictionary interface, flushed to the blackboard on render.
	*/
	FastHashtable overrides = new FastHashtable(13);

	/**
	* The java raster used in making pixels.
	*/
	MesonRaster raster;

	/**
	* The size of the raster.
	*/
	public Dimension size = new Dimension(0,0);

	/**
	* The name of the scene runtime loaded into this scene.
	*/
	String sceneName = "";

	/**
	* The scene's run-time data.
	*/
	SceneRuntime runtime;

	/**
	* The actual geometry buffer.
	*/
	GeometryBuffer geometry;

	/**
	* The OpenGL hook must rebuild its buffers.
	*/
	boolean needsRebuild;

	/**
	* Ten times the scene's '<tt>cm</tt>' value.
	*/
	float sceneScale = 1;

	/**
	 * Read from the blackboard as an absolute value and passed to the hook's display call, whose
	 * return value replaces it; sortTriangles and computeSortKey branch on whether it is 0 or 1.
	 */
	public int betaPassCount = 0;
	
	/**
	 * This and the reflection, self-shadow, shader alpha and glow fields below are read from the
	 * blackboard on load and when geometry or the GL frame changes, and are only handed on to the
	 * OpenGL hook's display call.
	 */
	String floorReflectionColor = "";

	double floorReflectionFadeIn;

	double floorReflectionFadeOut;

	double shaderShadowAlpha;

	double shaderFloorAlpha;

	int selfShadowFlags = 0;
	
	FastVector glowObjects;

	/**
	 * Forces the full transform and sort in doRender even under geometry acceleration; true when
	 * the runtime differs from the one last rendered or after an accelerated update, and cleared
	 * at the end of each full render.
	 */
	private boolean sceneChanged = true;
	private SceneRuntime lastRuntime;
	/**
	 * Set when an idle doRender call under geometry acceleration updated the geometry, so that
	 * call falls through to a full render, which ends with a software pass refreshing the z-buffer
	 * and flags.
	 */
	private boolean geometryUpdated = false;

	/**
	 * Copied from the view's attributes by getCameraFromBlackboard. The angles orient billboard
	 * objects in render, the position is the centre of the spherical normal effect, and camPhi
	 * overrides the floor inclination at near-vertical views.
	 */
	public float camTx;

	public float camTy;

	public float camTz;

	public float camTheta;

	public float camPhi;

	public float camPsi;

	public float camDist;

	public float camFOV;
	
	/**
	 * Filled by MatMath.toView. This class reads element 12 as the factor that, times the raster
	 * width, gives the projection scale wh; elements 13 and 14 as the projection centre as
	 * fractions of width and height; and elements 8 to 10 in the light half-vector sums and the
	 * shadow quad offset.
	 */
	public float[] cameraTransform = new float[15];

	/**
	 * The previous camera transform, to determine if the view changed.
	 */
	float[] previousCameraTransform = new float[15];

	/**
	 * The sort order index.
	 */
	int sortOrder[];
	/**
	 * sortScratch and sortKeys are parallel: quickSortKeys reorders the triangle offsets in
	 * sortScratch together with their keys. Both are sized with sortOrder to the triangle capacity
	 * of the geometry buffer.
	 */
	int sortScratch[];
	double sortKeys[];

	/**
	 * The current set of triangles.
	 */
	int[] triangles;

	/**
	 * The current vertices.
	 */
	float[] vertices;

	/**
	 * The vertex stride.
	 */
	int vertStride;

	/**
	 * First index into the sort order past the unsorted triangles.
	 */
	int sortStart;

	/**
	 * First index into the sort order of the culled triangles.
	 */
	int sortEnd;

	/**
	 * The number of extra shadow and split triangles, if any.
	 */
	int extraTriangles;

	/**
	 * The number of extra shadow and split vertices, if any.
	 */
	int extraVertices;
	
	/**
	 * The software pixels were rendered while the OpenGL hook is active.
	 */
	boolean needsPixelCopy;

	/**
	 * Count of antialias passes sampled so far at the current view.
	 */
	int accumulatedPasses;
	/**
	 * Per-pixel sums of antialias samples, sixteen bits per channel, packed alpha, red, green,
	 * blue from the high bits down; made lazily by ensureAccumulators and dropped on resize.
	 */
	long accumulator[];
	/**
	 * Target of antialias sample passes; after a power-of-two pass it is swapped with the raster's
	 * pixel array, so it and the displayed pixels trade places.
	 */
	int pixelBuffer[];
	/**
	 * 16-bit depth codes of 1/z for the main render, with 0 marking an empty pixel (see
	 * readDepth). Read back by picking, measuring, hot spots, the edge blend and the illustration
	 * lines.
	 */
	short zBuffer[];
	/**
	 * Depth buffer of the antialias sample passes and of the second quarter-pixel sample of an
	 * antialias-pass scan.
	 */
	short zBufferBack[];
	/**
	 * All-zero arrays copied over rows to clear them when java.util.Arrays.fill could not be found
	 * by reflection; they only ever grow.
	 */
	int fallbackPixels[];
	short fallbackZBuffer[];
	/**
	 * Per-column state of the vertical runs in applyEdgeAntialias, packed as the run's start pixel
	 * shifted left by two with the run state in the low two bits.
	 */
	int topFlags[];
	int bottomFlags[];

	/**
	 * The pixels of the shadow raster, if any.
	 */
	int[] shadowPixels;

	/**
	 * Buffer for triangle flags (holding omCodes) from the render pass.
	 */
	int omCodes[];

	int alphaBuffer[];
	short zBufferCopy[];
	short serialZBuffer[];
	/**
	 * True after a pass with a flag buffer cleared its buffers; scanRows resets it when it
	 * rasterizes, so the next flagged pass clears again. It stays true when the OpenGL hook takes
	 * a scan without a pixel copy, and the next flagged pass then draws without clearing.
	 */
	boolean flagsCleaned;
	/**
	 * When set, a main pass into a buffer other than pixelBuffer scans each triangle at two
	 * quarter-pixel offsets and averages them, and doRender skips the z-buffer edge blend.
	 */
	boolean noAntialias;

	/**
	 * The shadow texture map raster.
	 */
	MesonRaster shadowRaster;

	/**
	 * The size of the shadow texture map.
	 */
	Dimension shadowSize = new Dimension(0,0);

	/**
	 * Shadow texture pixels per world unit.
	 */
	float shadowScale;

	/**
	 * The minimum X extent of the shadow square.
	 */
	float shadowMinX;

	/**
	 * The Y position of the shadow plane.
	 */
	float shadowMinY;

	/**
	 * The minimum Z extent of the shadow square.
	 */
	float shadowMinZ;

	/**
	 * The horizontal extent of the shadow square.
	 */
	float shadowExtent;

	/**
	 * The shadow's '<tt>below</tt>' factor.
	 */
	float shadowBelow;

	/**
	 * The distance of the shadow plane below the shadowing geometry.
	 */
	float shadowHeight;

	/**
	 * The alpha channel of the shadow.
	 */
	float shadowAlpha;

	/**
	 * Fade of the shadow as the geometry rises above the shadow plane.
	 */
	float shadowFraction;

	/**
	 * The shadow's position doesn't vary with scene updates.
	 */
	boolean shadowFixed;

	/**
	 * The scene needs another render pass.
	 */
	boolean needsRender;

	/**
	 * The geometry buffer must be updated.
	 */
	boolean transformDirty;

	/**
	 * The scene runtime was replaced and its geometry must be rebuilt.
	 */
	boolean sceneReloaded;

	/**
	 * Stops an ongoing antialias accumulation.
	 */
	volatile boolean renderInterrupted = true;

	/**
	 * Antialiasing should not start.
	 */
	volatile boolean pauseAntialias = false;

	/**
	 * Mipmapped texture lookups may be used.
	 */
	boolean mipmapEnabled;

	/**
	 * A repaint must be issued.
	 */
	boolean repaintPending;

	/**
	 * The frame rate is below the minimum.
	 */
	boolean lowFps;
	
	/**
	 * The frame rate is well above the minimum.
	 */
	boolean highFps;

	/**
	 * All texture maps have loaded.
	 */
	boolean texturesLoaded;

	/**
	 * Some triangles need alpha order sorting.
	 */
	boolean hasAlphaTriangles;

	/**
	 * Some objects in the scene do not cast shadows.
	 */
	boolean hasNonCastingObjects;

	/**
	 * Scene is in wire frame display mode.
	 */
	boolean drawWireFrame;

	/**
	 * Multiplier of the frame rate limit for entering and keeping the high frame rate state;
	 * doRender sets it to 2 after a slow frame and to 1 after a fast one.
	 */
	float fpsSensitivity = 2.0f;

	/**
	 * The color to fill a wire frame.
	 */
	int fillWireFrameColor;

	/**
	 * The number of render calls without changes.
	 */
	int idlePasses;

	/**
	 * HotSpot projections are written on the next update.
	 */
	boolean projectionWritten;
	/**
	 * Time in milliseconds of the last textureDirty poll; render checks that flag at most once a
	 * second while nothing else asks for a render.
	 */
	long lastTextureCheck;

	/**
	 * Total intensity of the non-directional lights, at most 1.
	 */
	float lightIntensity;

	/**
	 * Minimum Z encountered in transforming the scene.
	 */
	public float minZ;

	/**
	 * Maximum Z encountered in transforming the scene.
	 */
	public float maxZ;

	/**
	 * The minimum Y encountered in transforming the scene, in world coordinates.
	 */
	public static float minY;

	/**
	 * The maximum Y encountered in transforming the scene, in world coordinates.
	 */
	public static float maxY;

	/**
	 * Projected screen height difference between the nearest and farthest floor points.
	 */
	public float floorInclination;

	/**
	 * Scratch output of the two projections in getFloorInclination.
	 */
	private float[] projectionBuffer = new float[8];

	/**
	 * The X at the minimum Z, in untransformed world coordinates.
	 */
	public float minXorig;

	/**
	 * The X at the maximum Z, in untransformed world coordinates.
	 */
	public float maxXorig;

	/**
	 * The minZ encountered in transforming the scene, in untransformed world coordinates.
	 */
	public float minZorig;

	/**
	 * The maxZ encountered in transforming the scene, in untransformed world coordinates.
	 */
	public float maxZorig;

	/**
	 * The smallest 1/z stored in the z-buffer.
	 */
	float depthOffset;

	/**
	 * The largest 1/z stored in the z-buffer.
	 */
	float depthFar;

	/**
	 * depthScale maps 1/z minus depthOffset onto depth codes 1 to 65535, and depthStep maps codes
	 * back; both come from the depth range fixed in doRender.
	 */
	float depthScale;
	float depthStep;

	/**
	 * The parameter types for evaluating HotSpot locations.
	 */
	static Class[] evaluateTypesSceneObject =
		new Class[] {
			SceneRuntime.class,
			ObjectRuntime.class,
			Double.class,
			Double.class,
			Double.class,
			Double.class};

	/**
	 * Argument types for evaluating the glow object list read from the blackboard.
	 */
	static Class[] evaluateTypesDoubles =
		new Class[] {
			Double.class,
			Double.class,
			Double.class,
			Double.class,
			Double.class,
			Double.class,
			Double.class,
			Double.class};
	
	/**
	 * Scratch for updateHotSpots: the camera-times-object transform, kept while consecutive hot
	 * spots share an object, and the transformed hot spot centre.
	 */
	float[] composedTransform = new float[12];
	float[] hotSpotPosition = new float[3];
	/**
	 * Read once at class load; on a match, scans into pixelBuffer yield the thread after every
	 * triangle.
	 */
	private static boolean isMacOs = System.getProperty("os.name").equals("Mac OS");
		
    float[] spareFloats;
    float[] tmpFloats;
    int[] tmpInts;
    int[] tmpInts2;
    
    /**
     * Illustration rendering mode.
     */
    boolean illustrationMode;
    /**
     * Read from the blackboard on each render while illustration mode is on: the thickness times
     * the projection scale gives a line width in pixels at unit 1/z, the threshold is the squared
     * cosine of 180 degrees minus the crease angle, and the line color is premultiplied by its
     * alpha.
     */
    float illustrationThickness;
    float illustrationThreshold;
    int illustrationLineColor;
    int illustrationFillColor;
    /**
     * Set by scanRows when a software pass follows the OpenGL hook's display; prepareTriangle then
     * fills every triangle solid white, so that pass lays down coverage, depth and flags.
     */
    boolean glHookDrawn;
    /**
     * True when the scene's display global is empty; it turns the OpenGL hook off for this scene.
     */
    boolean displayDisabled;
    
    public static long repaintIssueTime;
                        
    /**
     * The number of idle passes before antialiasing can start.
     */
    static final int STABLE_PASS_COUNT = 5;
    /**
     * Thrown by prepareTriangle when a texture turns out to have pixel alpha on a triangle
     * classified opaque; doRender compares the message by identity and sorts again.
     */
    static final String RESORT_MESSAGE = "RE-SORT";

    /**
     * Sort key marking triangles that need no depth sorting; partitionTriangles puts these first
     * in the draw order, in triangle order.
     */
    public static final double zUnsorted = 9.99999944211969E27;

    /**
     * Boxed zero arguments for the reflective Arrays.fill calls.
     */
    private static final Integer zeroInteger = new Integer(0);
    private static final Short zeroShort = new Short((short)0);

	/**
	 * Offsets into a vertex record. Normal and texture offsets count from the start; the affine
	 * (camera-space x, y, z) and projected (screen x, y) offsets count back from the stride, so
	 * camera x is at stride minus 5 and screen x at stride minus 2. Triangle entries already hold
	 * a vertex's element offset, its index times the stride.
	 */
	public static final int VERT_NORMAL_OFFSET = 3;
	public static final int VERT_U_OFFSET = 6;
	public static final int VERT_V_OFFSET = 7;
	public static final int VERT_MISC_OFFSET = 5;
	public static final int VERT_AFFINE_OFFSET = 5;
	public static final int VERT_PROJECTED_OFFSET = 2;

	/**
	* Triangle flag bit: the triangle is culled.
	*/
	public static final int FLAG_CULLED = 1;

	/**
	* Triangle flag bit: the triangle has alpha.
	*/
	public static final int FLAG_ALPHA = 2;
	/**
	 * Triangle flag bit: the projected winding is reversed. Such triangles are culled unless the
	 * material is drawn from both sides.
	 */
	static final int FLAG_BACKFACE = 4;

	/**
	* Shift of the minimum Z vertex index in the flag entry.
	*/
	public static final int FLAG_MIN_Z_SHIFT = 3;

	/**
	* Shift of the maximum Z vertex index in the flag entry.
	*/
	public static final int FLAG_MAX_Z_SHIFT = 5;
	/**
	 * Further flag bits: 256 lets alpha pixels write depth, 512 draws the triangle after all
	 * others, 1024 marks alpha that comes from the object or the shadow rather than the material.
	 * The low 14 bits hold all flag bits; the omCode sits above them.
	 */
	static final int FLAG_WRITE_Z = 256;
	static final int FLAG_DRAW_LAST = 512;
	static final int FLAG_FORCE_ALPHA = 1024;
	static final int FLAG_OM_CODE_MASK = 0x00003FFF;

	/**
	* The amount to shift to get omObj and omMat entries.
	*/
	public static final int FLAG_OM_CODE_SHIFT = 14;

	/**
	 * One more than the largest omCode, since 18 bits remain above the 14 flag bits; sizes
	 * alphaFromObjects.
	 */
	static final int OM_CODE_SHADOW_LIMIT = 262144;

	/**
	 * omCode which stands for the shadow.
	 */
	public static final int FLAG_OM_CODE_SHADOW = 262143;
	/**
	 * The shadow omCode with every flag bit clear: 0xffffc000 shifted right by 14 gives 262143.
	 * The shadow quad triangles are written with this flag.
	 */
	static final int FLAG_NO_OBJECT = 0xffffc000;

	/**
	* Flag bits that select the scan setup of a triangle.
	*/
	public static final int FLAG_SETUP_MASK = ~0xEFC;

	/**
	 * Used only in drawSpan's chrome term: the gamma scales the material's chrome value, and
	 * subtracting the offset from the glossiness makes the chrome term start at a half-vector
	 * cosine of 0.6 whatever the glossiness.
	 */
	static final float CHROME_BETA_OFFSET = 0.6f;
	static final float CHROME_GAMMA = 6.250001f;

	static final int MIN_REPAINT_INTERVAL_MS = 1000;

	static final int SAMPLE_STATE_0 = 0;
	static final int SAMPLE_STATE_1 = 1;
	static final int SAMPLE_STATE_2 = 2;
	static final int SAMPLE_STATE_0B = 0;
	static final int SAMPLE_STATE_1B = 1;
	static final int SAMPLE_STATE_2B = 2;
	static final int SAMPLE_STATE_3 = 3;
	static final int SAMPLE_STATE_4 = 4;
	static final int SAMPLE_STATE_5 = 5;
	static final int SAMPLE_STATE_6 = 6;
	static final int SAMPLE_STATE_7 = 7;

	/**
	 * Number of directional lights, counted by each scanner in allocateBuffers; sizes the
	 * per-light specular slots.
	 */
	int directionalLightCount;

	/**
	 * Number of scanners, row bands and worker threads; 1 unless the processor count could be read
	 * and memory isn't low. With 1, scans run on the calling thread.
	 */
	static int coreCount = 1;
	/**
	 * Arrays.fill for int and short arrays, looked up by reflection; null when the lookup fails,
	 * in which case rows are cleared by copying the fallback arrays.
	 */
	private static Method arraysFillIntMethod;
	private static Method arraysFillShortMethod;

	/**
	 * Timings in microseconds smoothed with Blackboard.mix: the full render preparation and the
	 * alpha sort.
	 */
	public static double preparationTime;
	public static double alphaSortTime;
	/**
	 * Maps a sample count to its log2 when the count is a power of two from 4 to 256, and to 0
	 * otherwise; accumulateSample shows the averaged image only at nonzero entries.
	 */
	static int[] log2Table;
	/**
	 * Antialias sample offsets in pixels, in the coarse-to-fine order built by the static
	 * initializer.
	 */
	static float[] sampleOffsetX;
	static float[] sampleOffsetY;

	/**
	 * Blackboard names of this instance's settings, each the instance name plus a suffix, built
	 * once in the constructor.
	 */
	private StringPair aaPowerKey;
	private StringPair absVisibleKey;
	private StringPair antialiasKey;
	private StringPair betaPassCountKey;
	private StringPair centerXKey;
	private StringPair centerYKey;
	private StringPair cmKey;
	private StringPair dataSourceKey;
	private StringPair dirtyKey;
	private StringPair displayKey;
	private StringPair drawWireFrameKey;
	private StringPair enabledKey;
	private StringPair fillWireFrameKey;
	private StringPair floorReflectionColorKey;
	private StringPair floorReflectionFadeInKey;
	private StringPair floorReflectionFadeOutKey;
	private StringPair hideObjectsKey;
	private StringPair illustrationFillColorKey;
	private StringPair illustrationLineColorKey;
	private StringPair illustrationModeKey;
	private StringPair illustrationThicknessKey;
	private StringPair illustrationThresholdKey;
	private StringPair javaRasterKey;
	private StringPair javaSceneKey;
	private StringPair layerKey;
	private StringPair loadedKey;
	private StringPair minFPSKey;
	private StringPair mipmapKey;
	private StringPair pauseAntialiasKey;
	private StringPair repaintKey;
	private StringPair runtimeKey;
	private StringPair selfShadowFlagsKey;
	private StringPair shaderFloorAlphaKey;
	private StringPair shaderShadowAlphaKey;
	private StringPair shadowKey;
	private StringPair skipNextInitKey;
	private StringPair sphericalNormalEffectKey;
	private StringPair stableKey;
	private StringPair textureDirtyKey;
	private StringPair unloadRuntimesKey;
	private StringPair viewKey;
	private StringPair glowKey; 

	/**
	 * FOV and view centre saved by the five-argument getCameraFromBlackboard when saveParameters
	 * is set, and reused when it isn't.
	 */
	private float savedFOV;

	private float savedCX;

	private float savedCY;

	static long frameCounter;

	private String pendingName;

	private static final int SAMPLE_KIND_0 = 0;
	private static final int SAMPLE_KIND_1 = 1;
	private static final int SAMPLE_KIND_2 = 2;
	private static final int SAMPLE_KIND_3 = 3;
	private static final int SAMPLE_KIND_3B = 3;
	private static final int SAMPLE_KIND_2B = 2;
	/**
	 * Result array of findAlphaObjects, sized by the omCode limit and reused on every call.
	 */
	private int[] alphaFromObjects = new int[MesonScene.OM_CODE_SHADOW_LIMIT];
	/**
	 * Results of edgeFlag in drawIllustrationLines: a sample outside the image, an empty pixel,
	 * which draws a silhouette line, or a covered pixel.
	 */
	private static int EDGE_OUTSIDE;
	private static int EDGE_NONE_CODE;
	private static int EDGE_FOUND_CODE;

	/**
	 * Set when a scan into pixelBuffer is abandoned because the applet stopped being idle;
	 * runScanners then returns false.
	 */
	private boolean renderFailed;

	Scanner[] scanners;

	/**
	* Scanner tasks that must be done before we can continue.
	*/
	volatile int pendingScanTasks;

	static {
		// log2 of the powers of two up to 256
		log2Table = new int[257];
		// Entries for 1 and 2 stay 0, so the first averaged antialias image appears at four
		// samples.
		for (int i=2; i<=8; i++) {
			log2Table[1<<i] = i;
		}

		// Antialias sample offsets, refined from coarse to fine on a 16x16 grid
		sampleOffsetX = new float[256];
		sampleOffsetY = new float[256];

		// Entry 0 is the pixel centre, grid cell (8,8) with code 136, so that cell is pre-marked.
		// Each pass halves the grid step and adds only unseen cells: step 8 adds offsets of ±0.25
		// on both axes (4 samples), step 4 adds 16, step 2 adds 64 and step 1 the remaining 171,
		// filling all 256 entries.
		boolean[] doneSoFar = new boolean[256];
		int seq = 0;
		sampleOffsetY[0] = 0.0f;
		sampleOffsetX[0] = 0.0f;
		doneSoFar[136] = true;
		for (int i=2; i<=16; i<<=1) {
			int step = 16 / i;
			int start = step >> 1;
			for (int y = start; y < 16; y += step) {
				for (int x = start; x < 16; x += step) {
					// The cell code packs row and column as y*16+x; offsets run from -0.5 to
					// 0.4375 in steps of 1/16.
					int code = (y << 4) | x;
					if (! doneSoFar[code]) {
						doneSoFar[code] = true;
						seq++;
						sampleOffsetX[seq] = x * 0.0625f - 0.5f;
						sampleOffsetY[seq] = y * 0.0625f - 0.5f;
					}
				}
			}
		}
		
		// Runtime.availableProcessors is called through reflection; any failure leaves one core.
		if (!MesonApplet.lowMemory()) {
			try {
				Method m = Runtime.class.getMethod("availableProcessors");
				Object ret = m.invoke(Runtime.getRuntime());
				coreCount = ((Integer) ret).intValue();
			} catch (Exception ex) {
				// leave it with a single core
			}		
		}
		
		try {
			arraysFillIntMethod = Class.forName("java.util.Arrays").getMethod("fill", new int[1].getClass(), int.class, int.class, int.class);
			arraysFillShortMethod = Class.forName("java.util.Arrays").getMethod("fill", new int[1].getClass(), int.class, int.class, short.class);
		} catch (Exception e) {
			arraysFillIntMethod = null;
			arraysFillShortMethod = null;	
		}

		frameCounter = 0;
		EDGE_OUTSIDE = 0;
		EDGE_NONE_CODE = 1;
		EDGE_FOUND_CODE = 2;
	}

	/**
	 * Runs one scan of all triangles in draw order into the given buffers. Returns false without
	 * geometry or when a scan into pixelBuffer was abandoned, and true at once for a scene without
	 * triangles, leaving the buffers as they were. A null omCodes means no flag buffer, as in
	 * shadow passes, which always clear.
	 */
	private boolean renderPass(int[] pixels, int omCodes[], short flagsS[], short zBuffer[], boolean fastMode, boolean shadowMode) {
    	if (geometry == null) return false;
			if (geometry.numTri + extraTriangles == 0) return true;

			// Buffers are cleared unless an earlier flagged pass already cleared them and no scan
			// has rasterized since.
			boolean cleanBuffers = (omCodes == null) || ! flagsCleaned;
			if (cleanBuffers) {
				flagsCleaned = (omCodes != null);
			}

			startScan(pixels, omCodes, flagsS, zBuffer, fastMode, shadowMode, cleanBuffers);
	        // Made before scanning because copyPixelRows copies from the fallback arrays when
	        // Arrays.fill is unavailable.
	        ensureFallbackBuffers(pixels.length);

	        try {
	        	// With worker threads the supplemental lock is held until they finish; on a single
	        	// core the finally step instead unlocks the texture prepareTriangle locked.
	        	if (MesonScene.coreCount != 1) blackboard.acquireSupplementalLock();

	        	return runScanners();
	        } finally {
	        	if (MesonScene.coreCount == 1) finishScanners();
	        	else blackboard.releaseSupplementalLock();
	        }
	    }

	/**
	 * Averages two ARGB colors per byte without carries between bytes: the shared bits plus half
	 * the differing bits, each byte's low bit masked before the shift. Example byte 0x10 with
	 * 0x21: (0x31 & 0xfe) >> 1 = 0x18, plus 0x10 & 0x21 = 0, gives 24, the floor of 24.5.
	 */
	private static int averageColors(int a, int b) {
		return (((a ^ b) & 0xfefefefe) >>> 1) + (a & b);
	}

	/**
	 * Scanner objects and their threads persist across calls; their buffers are allocated again
	 * each time, since the number of directional lights sizes them.
	 */
	private void createScanners() {
		if (scanners == null) {
			// Filled before it is shared, so stopScanners on another thread sees whole scanners.
			Scanner[] made = new Scanner[MesonScene.coreCount];
			for (int i=0; i<MesonScene.coreCount; i++) {
				made[i] = new Scanner(this, i);
			}
			scanners = made;
		}
		for (int i=0; i<scanners.length; i++) {
			scanners[i].allocateBuffers();
		}
	}

	/**
	 * Stop the scanner threads.
	 */
	synchronized void stopScanners() {
		if (scanners != null) {
			for (int i=0; i<scanners.length; i++) {
				scanners[i].stopThread();
			}
		}
		scanners = null;
		// The tasks of stopped scanners are no longer awaited, nor counted down.
		pendingScanTasks = 0;
		notifyAll();
	}

	/**
	* Prepare to begin a render scan on all available cores.
	*
	* @param pixels destination for the resulting pixels
	* @param omCodes buffer for the triangle flags of a pixel, may be null
	* @param zBuffer buffer for pixel depth values
	* @param fastMode use fastest method of rendering possible
	* @param shadowMode if true, only mark the shadow coverage
	*/
	private void startScan(int[] pixels, int omCodes[], short flagsS[], short zBuffer[], boolean fastMode, boolean shadowMode, boolean cleanBuffers) {
		if (scanners == null) createScanners();

		for (int i=0; i<scanners.length; i++) {
			scanners[i].setupScan(pixels, omCodes, flagsS, zBuffer, fastMode, shadowMode, cleanBuffers);
		}
	}

	/**
	* Release the textures locked during the scan.
	*/
	private void finishScanners() {
		if (scanners == null) return;

		for (int i=0; i<scanners.length; i++) {
			scanners[i].unlockTexture();
		}
	}

	/**
	 * A notification from a scanner that a task is queued or completed.
	 */
	synchronized void adjustPendingTasks(int incr) {
		pendingScanTasks += incr;
		notifyAll();
	}

	/**
	 * Wait for all scanner tasks. Throws a runtime exception if the blackboard is dead.
	 */
	synchronized void waitForScanners() {
		while (pendingScanTasks > 0 && ! blackboard.isDead() && scanners != null) {
			try {
				wait(500);
			} catch (Exception ex) {
				return;
			}
		}
		if (blackboard.isDead()) {
			System.err.println("Blackboard died. Bailing out of rendesvous");
			throw new RuntimeException("Blackboard Died");
		}
	}

	/**
	 * Run the scan set up earlier on all scanners.
	 * @return false if the scan was abandoned
	 */
	private boolean runScanners() {
		renderFailed = false;
		if (scanners == null) createScanners();
		if (MesonScene.coreCount > 1) {
			for (int i=0; i<scanners.length; i++) {
				scanners[i].requestScan();
			}
			if (pendingScanTasks > 0) waitForScanners();
		} else {
			scanners[0].scanRows();
		}

		if (renderFailed) return false;

		if (illustrationMode) {
			drawIllustrationLines(scanners[0].pixelTarget, scanners[0].flagTarget, scanners[0].zTarget);
		}

		raster.setReportNotSolid(true);
		return true;
	}

	/**
	 * Classify all triangles, on all scanners.
	 */
	private void runFlagScan() {
		if (scanners == null) createScanners();
		if (MesonScene.coreCount > 1) {
			for (int i=0; i<scanners.length; i++) {
				scanners[i].requestFlags();
			}
			if (pendingScanTasks > 0) waitForScanners();
		} else {
			scanners[0].scanAllTriangles();
		}

		// Classify the extra triangles
		GeometryBuffer g = geometry;
		int ntri = g.numTri;
		for (int i=ntri; i<ntri + extraTriangles; i++) {
			g.tri[(i<<2)+3] = classifyTriangle(i<<2);
		}
	}

	/**
	 * Scans the triangles of one row band into the shared buffers. Each Scanner holds its own edge
	 * and span interpolators and the per-triangle setup; with more than one core it owns a thread
	 * that waits for scan, flag or sort requests.
	 */
	public class Scanner implements Runnable
		{
		MesonScene sceneRef;

		int core;
		boolean fastMode;
		boolean shadowMode;
		boolean cleanBuffers;

		/**
		 * Range of attribute slots interpolated for the current triangle: start 0 includes texture
		 * u and v, start 2 skips them; last 2 is unlit, 6 is lit without specular, and 6 plus the
		 * directional light count adds one specular slot per light.
		 */
		int attrStart;
		int attrLast;

		/**
		 * Per triangle vertex, each attribute divided by the vertex depth, which makes linear
		 * interpolation in screen space perspective correct.
		 */
		float gradientsOverZ[][];
		float[] directionalIntensity;
		float dAttrDx[];
		float dAttrDy[];
		/**
		 * Edge walkers indexed 0 for top to middle, 1 for middle to bottom and 2 for the long edge
		 * from top to bottom: current x and its step per row, first row and row count, attributes
		 * and their steps per row.
		 */
		float edgeX[];
		float edgeXStep[];
		int edgeRow[];
		int edgeRowSpan[];
		float edgeAttr[][];
		float edgeAttrStep[][];
		float spanAttr[];
		float argbScratch[];

		MesonRaster texture;
		int solidColor;
		int lightMode;

		float ambientScan, diffuseScan, specularScan, glossinessScan, specularGammaInv;

		float chromeScan;				

		int compositeMode;
		int alphaScan;
		int objectAlpha;
		int triFlags;
		/**
		 * Setup-relevant flag bits of the last prepared triangle, or -1 to force a full setup.
		 */
		int lastMaskedFlag;

		int texWidth;
		int texHeight;
		/**
		 * Buffers being drawn; the source fields keep the caller's buffers so an antialias-pass
		 * scan can switch targets for its second sample and restore them.
		 */
		int[] pixelTarget;
		int[] flagTarget;
		short[] zTemp;
		short[] zTarget;
		int[] pixelSource;
		int[] flagSource;
		short[] fallbackZ;
		short[] zSource;

		/**
		 * Selects the nearest-texel lookup in drawSpan in place of the filtered getTexel path.
		 */
		boolean fastPath;
		boolean writesZAlpha;
		boolean noTexture;
		boolean blurTexture;		
		boolean backfaceCulled;		
		boolean wrapU;
		boolean wrapV;

		/**
		 * The sample offset subtracted from the projected vertices.
		 */
		float offsetX;
		float offsetY;

		/**
		* The material's pixel filter, if any.
		*/
		PixelFilter filterA;

		/**
		* The object's pixel filter, if any.
		*/
		PixelFilter filterB;
		/**
		 * Row band of this scanner, first row inclusive and last row exclusive.
		 */
		int rowStart;
		int rowEnd;
		boolean antialiasPass;
		Thread thread;
		volatile boolean scanRequested;
		volatile boolean flagsRequested;
		volatile boolean sortRequested;
		short passSerial;

		/**
		 * Starts the worker thread only with more than one core; on one core the scanner runs on
		 * the calling thread and thread stays null.
		 */
		public Scanner(MesonScene scene, int core) {
			this.sceneRef = scene;
			this.core = core;

			if (MesonScene.coreCount > 1) {
				this.thread = new Thread(this, "Render Core " + core);
				thread.start();
			}
		}

		/**
		 * The task count rises under the scene monitor before the request flag is set, so
		 * waitForScanners cannot see zero before the worker has begun. A scanner without a thread
		 * ignores the request.
		 */
		void requestScan() {
			synchronized (MesonScene.this) {
				if (thread == null) return;
				adjustPendingTasks(1);
				setRequests(true, false, false);
			}
		}
		
	    void requestFlags() {
	    	synchronized (MesonScene.this) {
	    		if (thread == null) return;
	    		adjustPendingTasks(1);
	    		setRequests(false, true, false);
	    	}
	    }

	    void requestSort() {
	    	synchronized (MesonScene.this) {
				if (thread == null) return;
				adjustPendingTasks(1);
				setRequests(false, false, true);
			}
		}

		/**
		 * Loops while this thread is still the scanner's thread and the blackboard lives. Flag
		 * requests go first, then scans, then sorts; taskDone in finally releases the waiting
		 * render thread even if a task throws.
		 */
		public void run() {
			while (thread == Thread.currentThread() && ! blackboard.isDead()) {
				if (flagsRequested) {
					flagsRequested = false;
					try {
						scanAllTriangles();
					} finally {
						taskDone();
					}
				} else if (scanRequested) {
					scanRequested = false;
					try {
						scanRows();
					} finally {
						taskDone();
					}
				} else if (sortRequested) {
					sortRequested = false;
					try {
						alphaSorters[core].run();
					} finally {
						taskDone();
					}
				} else {
					try {
						waitForRequest(1000);
					} catch (Exception ex) {
						return;
					}
				}
			}
		}

		/**
		* Wait for a request, unless one is already pending.
		*
		* @param timeout milliseconds to wait
		*/
		private synchronized void waitForRequest(int timeout) {
			if ((scanRequested) || (flagsRequested) || (sortRequested)) {
				return;
			}

			try {
				wait(timeout);
			} catch (InterruptedException ex) {
			}
		}

		/**
		 * Replaces all three requests at once, so a new request cancels one not yet taken.
		 */
		private synchronized void setRequests(boolean runScan, boolean runGetAllFlags, boolean runAlphaSort) {
			this.scanRequested = runScan;
			this.flagsRequested = runGetAllFlags;
			this.sortRequested = runAlphaSort;
			this.notify();
		}

		void stopThread() {
			thread = null;
			setRequests(false, false, false);
		}

		/** A task of a stopped scanner is no longer counted. */
		private void taskDone() {
			synchronized (MesonScene.this) {
				if (thread == Thread.currentThread()) adjustPendingTasks(-1);
			}
		}

		/**
		 * Classifies this core's share of triangles by integer division. Example: 10 triangles on
		 * 4 cores give the ranges 0-2, 2-5, 5-7 and 7-10.
		 */
		void scanAllTriangles() {
			GeometryBuffer g = geometry;
			int low = g.numTri * core / MesonScene.coreCount;
			int high = g.numTri * (core+1) / MesonScene.coreCount;

			for (int i=low; i<high; i++) {
				g.tri[(i<<2)+3] = classifyTriangle(i<<2);
			}
		}

		/**
		 * Attribute slots: u, v, 1/z, the three normal components over z, diffuse light, then one
		 * specular term per directional light, so two directional lights give 9 slots.
		 */
		void allocateBuffers() {
			int ndir = 0;
			for (int i=0; i<geometry.light.length; i++) {
	    		if (geometry.light[i].isDirectional) ndir++;
			}
			// Writes the scene's shared count; every scanner computes the same value from the same
			// geometry.
			directionalLightCount = ndir;
			final int ng = 1+directionalLightCount+6;

			gradientsOverZ = new float[3][ng];
			dAttrDx = new float[ng];
			dAttrDy = new float[ng];
			edgeX = new float[3];
			edgeXStep = new float[3];
			edgeRow = new int[3];
			edgeRowSpan = new int[3];
			edgeAttr = new float[3][ng];
			edgeAttrStep = new float[3][ng];
			spanAttr = new float[ng];
			directionalIntensity = new float[ndir];
			argbScratch = new float[4];
		}

		/**
		 * Bands split the rows by integer division: 481 rows on 4 cores give 0-120, 120-240,
		 * 240-360 and 360-481. Shadow passes split the shadow raster's rows the same way.
		 */
		void setupScan(int[] pixels, int omCodes[], short flagsS[], short zBuffer[], boolean fastMode, boolean shadowMode, boolean cleanBuffers) {
			lastMaskedFlag = -1;

			pixelSource = pixels;
			pixelTarget = pixels;
			flagSource = omCodes;
			flagTarget = omCodes;
			zSource = zBuffer;
			zTarget = zBuffer;
			this.fastMode = fastMode;
			this.shadowMode = shadowMode;
			this.cleanBuffers = cleanBuffers;

			int height = shadowMode?shadowSize.height:size.height;
			rowStart = height*core / MesonScene.coreCount;
			rowEnd = height*(core+1) / MesonScene.coreCount;

			// A main pass outside pixelBuffer with noAntialias set scans each triangle twice,
			// first at a -0.25 pixel offset and then at +0.25; other passes use the accumulator
			// jitter, which is 0 for a normal render.
			antialiasPass = noAntialias && ! shadowMode && pixels != pixelBuffer;
			if (antialiasPass) {
				ensureAccumulators();
				offsetY = -0.25f;
				offsetX = -0.25f;				
			} else {
				offsetX = jitterX;
				offsetY = jitterY;
			}
		}
		
		/**
		 * Clears this scanner's rows of the pixel, flag and depth targets.
		 */
		private void copyPixelRows() {
			final int len;
			final int st;

			if (shadowMode) {
				int j = shadowSize.width;
				st = rowStart*j;
				len = (rowEnd-rowStart)*j;
			} else {
				int j = size.width;
				st = rowStart*j;
				len = (rowEnd-rowStart)*j;				
			}

			try {
				if (MesonScene.arraysFillIntMethod != null) {
					final Integer j0 = new Integer(st);
					final Integer j2 = new Integer(st + len);

					MesonScene.arraysFillIntMethod.invoke(null, new Object[] {pixelTarget, j0, j2, MesonScene.zeroInteger});
					// The pixel rows were just zeroed, so they serve as the zero source for the
					// flag rows.
					if (flagTarget != null) {
						System.arraycopy(pixelTarget, st, flagTarget, st, len);
					}
					if (zTarget != null) {
						MesonScene.arraysFillShortMethod.invoke(null, new Object[] {zTarget, j0, j2, MesonScene.zeroShort});
					}
				} else {
					System.arraycopy(fallbackPixels, 0, pixelTarget, st, len);
					if (flagTarget != null) {
						System.arraycopy(fallbackPixels, 0, flagTarget, st, len);
					}
					if (zTarget != null) {
						System.arraycopy(fallbackZBuffer, 0, zTarget, st, len);
					}
				}

				// The second sample of an antialias-pass scan draws into pixelBuffer and
				// zBufferBack, so their rows are cleared from the same zeros.
				if (antialiasPass) {
					System.arraycopy(pixelTarget, st, pixelBuffer, st, len);
					System.arraycopy(zTarget, st, zBufferBack, st, len);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		/**
		 * Draws all triangles, the mesh ones and the extra split and shadow ones, in sortOrder.
		 */
		void scanRows() {
			if (cleanBuffers) copyPixelRows();

			int ntri= geometry.numTri+extraTriangles;
			boolean checkForIdle = pixelTarget == pixelBuffer;
			boolean yieldLots = checkForIdle && MesonScene.isMacOs;
			
			if (! shadowMode) {
				// With the OpenGL hook, core 0 hands the whole frame to the hook; the software
				// scan then continues only when needsPixelCopy asks for depth and flags, drawing
				// in solid white. Without the hook, core 0 calls the hook's undisplay for this
				// raster.
				if (hasGlHook()) {
					if (core == 0) {
						betaPassCount = MesonScene.glHook.display(
							sceneRef, raster, ntri, sortOrder, geometry.numVert + extraVertices,
							geometry, needsRebuild, shadowFraction * shadowAlpha,
							shadowRaster, maxZ, cameraTransform, betaPassCount,
		                	floorReflectionColor, floorReflectionFadeIn, floorReflectionFadeOut, selfShadowFlags,
		                	shaderShadowAlpha, shaderFloorAlpha,
		                	glowObjects);
						needsRebuild = false;
					}
					if (! needsPixelCopy) return;
					glHookDrawn = true;
				} else if (MesonScene.glHook != null && core == 0) {
					MesonScene.glHook.undisplay(raster);
				}
			}

			flagsCleaned = false;
			// Scans into pixelBuffer stop as soon as the applet reports activity, and the whole
			// pass is then reported as failed.
			for (int i=0; i<ntri; i++) {
				rasterizeTriangle(sortOrder[i]);

				if (checkForIdle && ! MesonApplet.appletIsIdle()) {
					renderFailed = true;
					return;
				}
				
				if (yieldLots) Thread.yield();
			}

			// Done per band, so each core averages only its own rows.
			if (antialiasPass) mergeAntialiasPasses();
		}

		void unlockTexture() {
			if (texture != null && core == 0) texture.unlock();
		}

		/**
		 * Loads material, texture and lighting state for a triangle and returns false to skip it.
		 * Consecutive triangles whose flags agree under FLAG_SETUP_MASK reuse the setup: the mask
		 * keeps bits 0, 1, 8, 12, 13 and the omCode, so triangles differing only in backface,
		 * depth-vertex, draw-last or forced-alpha bits share it.
		 */
		private boolean prepareTriangle(int index) {
			GeometryBuffer g = geometry;
			int flag = g.tri[index+3];
			// Culling is ignored in shadow passes, which draw every triangle of a casting object.
			if (! shadowMode && (flag & FLAG_CULLED) == FLAG_CULLED) return false;
			triFlags = flag;
			int masked = flag & FLAG_SETUP_MASK;
			if (lastMaskedFlag == masked) return true;
			lastMaskedFlag = masked;
			fastPath = fastMode;

			int omCode = flag >>> FLAG_OM_CODE_SHIFT;
			if (shadowMode) {
				// Shadow passes only mark coverage of casting objects, so all shading is switched
				// off.
				if (omCode == MesonScene.FLAG_OM_CODE_SHADOW) return false;
				ObjectRuntime o = g.omObj[omCode];
				if (o == null || ! o.castShadow) return false;
				alphaScan = 255;
				objectAlpha = 255;
				lightMode = 0;
				compositeMode = 0;
				diffuseScan = ambientScan = 255;
				specularScan = 0;
				texture = null;
				texHeight = texWidth = 1;
				noTexture = true;
				writesZAlpha = false;
				filterA = filterB = null;
				backfaceCulled = false;
			} else if (omCode == MesonScene.FLAG_OM_CODE_SHADOW) {
				// The shadow quad is textured with the shadow raster and faded by shadowFraction
				// times shadowAlpha; a result under 1/255 skips it.
				alphaScan = (int) (255 * shadowFraction * shadowAlpha);
				if (alphaScan < 1) return false;
				objectAlpha = 255;
				lightMode = 0;
				compositeMode = 0;
				diffuseScan = ambientScan = 255;
				specularScan = 0;
				texture = shadowRaster;
				texWidth = texture.getWidth();
				texHeight = texture.getHeight();
				noTexture = false;
				writesZAlpha = false;
				fastPath = false;
				filterA = filterB = null;
				backfaceCulled = false;
				texture.setWrap(wrapU=false, wrapV=false);
			} else {
				MaterialRuntime m = g.omMat[omCode].getCurrentMaterial();
				ObjectRuntime o = g.omObj[omCode];

				// Example: material alpha 0.5 and object alpha 0.8 give alphaScan (int)(255 * 0.4)
				// = 102 and objectAlpha 204, which later scales the specular highlight.
				if ((flag & FLAG_ALPHA) == FLAG_ALPHA) {
					float oa = o.getEffectiveAlpha();
					alphaScan = (int) (255 * m.alpha * oa);					

					// skip invisible objects
					if (alphaScan == 0) return false;
					if (oa < 1.0f) {
						objectAlpha = (int) (255 * oa);					
					} else {
						objectAlpha = 255;
					}
				} else {
					objectAlpha = 255;
					alphaScan = 255;
				}

				lightMode = m.light;
				compositeMode = m.composite;
				ambientScan = 255 * m.ambient;
				diffuseScan = 255 * m.diffuse;
				specularScan = 255 * m.specular;
				chromeScan = 255 * m.chrome;
				// Glossiness g gives specularGammaInv = 1/(1-g)^2; g = 0.5 gives 4.
				if (specularScan > 0) {
					glossinessScan = m.glossiness;
					specularGammaInv = (1-glossinessScan);
					specularGammaInv = 1 / (specularGammaInv*specularGammaInv);
				}

				noTexture = m.numTextures == 0;
				backfaceCulled = m.backface;

				// On one core the previous texture stays locked until another texture replaces it
				// or the pass ends.
				if (MesonScene.coreCount == 1 && texture != m.userData && texture != null) {
					texture.unlock();
				}

				// Illustration fill and wire frame fill, as well as the white coverage pass after
				// the OpenGL hook, replace shading with a solid color that writes depth.
				if (illustrationMode && illustrationFillColor != 0) {
					lightMode = 0;
					diffuseScan = ambientScan = 255;
					specularScan = 0;
					texture = null;
					solidColor = (illustrationFillColor | 0xFF000000);
					texHeight = texWidth = 1;
					noTexture = true;
					writesZAlpha = true;
					filterA = filterB = null;
				} else if ((drawWireFrame && fillWireFrameColor != 0) || (glHookDrawn)) {
					lightMode = 0;
					diffuseScan = ambientScan = 255;
					specularScan = 0;
					texture = null;
					if (glHookDrawn) {
						solidColor = 0xffffffff;
					} else {
						solidColor = (fillWireFrameColor | 0xFF000000);						
					}
					texHeight = texWidth = 1;
					noTexture = true;
					writesZAlpha = true;
					filterA = m.filter;
					filterB = o.filter;
				} else {
					texture = (MesonRaster) m.userData;
					if (texture == null) {
						solidColor = 0xFF000000 | m.color;
						texHeight = texWidth = 1;
					} else {
						// Textures are locked only on single-core scans, and only then is their
						// pixel alpha checked against the triangle's classification.
						if (MesonScene.coreCount == 1 && core == 0) {
							texture.lock();
							if (texture.hasPixelAlpha() && (flag & FLAG_ALPHA) != FLAG_ALPHA) {
								throw new RuntimeException(MesonScene.RESORT_MESSAGE);
							}
						}
						texWidth = texture.getWidth();
						texHeight = texture.getHeight();
						if (texWidth == 0 || texHeight == 0) {
							return false;
						}
						
						// Blurred textures always take the filtered lookup.
						if (blurTexture = texture.getBlurFlag()) {
							fastPath = false;
						}
						
						texture.setWrap(wrapU=m.wrapU, wrapV=m.wrapV);
					}
					
					// Alpha pixels write depth only with FLAG_WRITE_Z; opaque pixels write it
					// regardless in drawSpan.
					writesZAlpha = (flag & MesonScene.FLAG_WRITE_Z) == MesonScene.FLAG_WRITE_Z;
					filterA = m.filter;
					filterB = o.filter;
				}
			}
			return true;
		}

		/**
		* Scan convert one triangle.
		*
		* @param index the triangle's offset into the triangle array
		*/
		private void rasterizeTriangle(int index) {
			if (! prepareTriangle(index)) {
				lastMaskedFlag = -1;
				return;
			}
			int off, i;
			float x0, x1, x2, y0, y1, y2, dX;
			GeometryBuffer g = geometry;
			float[] vert = g.vert;
			int[] tri = g.tri;
			int vs = g.vertStride;

			// Skip triangles entirely outside of this scanner's rows.
			off = shadowMode?2:vs-VERT_PROJECTED_OFFSET+1;
			// Screen y is at stride minus 1. The first band skips the upper test and the last band
			// the lower one, so nothing beyond the image edges is rejected by them.
			if (MesonScene.coreCount > 1 && ! shadowMode) {
				int stm1 = rowStart-1;
				if (
					(rowStart > 0 && vert[off+tri[index  ]] < stm1
					&& vert[off+tri[index+1]] < stm1
					&& vert[off+tri[index+2]] < stm1)
					|| (
					(rowEnd < size.height) && vert[off+tri[index  ]] > rowEnd
					&& vert[off+tri[index+1]] > rowEnd
					&& vert[off+tri[index+2]] > rowEnd)) return;
			}

			attrStart = noTexture? 2 : 0;
			attrLast = lightMode == 0? 2 : 6 + (specularScan == 0? 0 : directionalLightCount);

			// Gradients and edge attr arrays layout:
			// [0] - texture u
			// [1] - texture v
			// [2] - 1/z
			// [3] - normal x/z
			// [4] - normal y/z
			// [5] - normal z/z
			// [6] - diffuse light
			// [7...] - specular term per directional light

			off = shadowMode?0:vs-VERT_PROJECTED_OFFSET;
			x0 = vert[off+tri[index  ]];
			x1 = vert[off+tri[index+1]];
			x2 = vert[off+tri[index+2]];

			off += shadowMode?2:1;
			y0 = vert[off+tri[index  ]];
			y1 = vert[off+tri[index+1]];
			y2 = vert[off+tri[index+2]];

			// Shadow passes use world x and z, offset by the shadow square's corner and scaled to
			// texels: with shadowMinX -2 and shadowScale 64, x = 0 maps to 128.
			if (shadowMode) {
				float s = shadowScale;
				float base = shadowMinX;

				x0 = (x0 - base) * s;
				x1 = (x1 - base) * s;
				x2 = (x2 - base) * s;

				base = shadowMinZ;
				y0 = (y0 - base) * s;
				y1 = (y1 - base) * s;
				y2 = (y2 - base) * s;
			}

			// Twice the signed screen area; zero means a degenerate triangle, which is skipped.
			dX = (x1 - x2) * (y0 - y2) - (x0 - x2) * (y1 - y2);
			if (dX == 0) return;

			// Camera-space depth is at stride minus 3.
			int zloc = shadowMode?1:vs-VERT_AFFINE_OFFSET+2;
			
			for (i = 0; i < 3; i++) {
				int vindex = tri[index+i];
				float Z = vert[zloc+vindex];
				float OneOverZ = 1.0f/Z;
				float[] aGOverZi = gradientsOverZ[i];
				aGOverZi[2] = OneOverZ;

				if (! noTexture) {
					aGOverZi[0] = (vert[VERT_U_OFFSET+vindex]) * OneOverZ;
					aGOverZi[1] = (vert[VERT_V_OFFSET+vindex]) * OneOverZ;
				}

				if (lightMode != 0) {
					off = VERT_NORMAL_OFFSET + vindex;
					float nax = vert[off] * OneOverZ;
					float nay = vert[off+1] * OneOverZ;
					float naz = vert[off+2] * OneOverZ;

					// Backfacing triangles of two-sided materials get flipped normals, so the lit
					// side faces the camera.
					if (backfaceCulled && (triFlags & FLAG_BACKFACE) ==  FLAG_BACKFACE) {
						nax = -nax;
						nay = -nay;
						naz = -naz;
					}

					aGOverZi[3] = nax;
					aGOverZi[4] = nay;
					aGOverZi[5] = naz;
					aGOverZi[6] = 0;

					// lightDir holds six floats per light, the direction and then the half vector
					// doRender computes; j6 advances for every light, ndir only for directional
					// ones. Diffuse adds diffuse times intensity times the negated dot product,
					// counting only lights the normal faces; since the normal is over z, slot 6
					// holds diffuse over z like the others.
					int ndir = 0;
					int j6 = 0;
					for (int j=0; j<g.light.length; j++) {
						if (g.light[j].isDirectional) {
							float dot = nax * g.lightDir[j6]
								+ nay * g.lightDir[j6+1]
								+ naz * g.lightDir[j6+2];

							if (dot > 0) dot = 0;
							float intensity = g.light[j].intensity;
							aGOverZi[6] -= diffuseScan * intensity * dot;

							if (specularScan != 0) {
								aGOverZi[(7+ndir)] = - (nax * g.lightDir[j6+3]
									+ nay * g.lightDir[j6+4]
									+ naz * g.lightDir[j6+5]);
								if (i == 0) directionalIntensity[ndir] = intensity;
							}

							ndir += 1;
						}

						j6 += 6;
					}
				}
			}

			// Plane-equation gradients per screen pixel. Example: vertices (0,0), (10,0), (0,10)
			// with an attribute equal to x give dX = -100, dy02 = dy12 = 0.1, dx02 = 0 and dx12 =
			// 0.1, so dAttrDx = 10*0.1 - 0 = 1 and dAttrDy = 0.
			float dx02 = (x2 - x0) / dX;
			float dx12 = (x2 - x1) / dX;
			float dy02 = (y0 - y2) / dX;
			float dy12 = (y1 - y2) / dX;

			float[] aGOverZ0 = gradientsOverZ[0];
			float[] aGOverZ1 = gradientsOverZ[1];
			float[] aGOverZ2 = gradientsOverZ[2];

			for (int j=attrStart; j<=attrLast; j++) {
				float common = aGOverZ2[j];
				float da12 = aGOverZ1[j] - common;
				float da02 = aGOverZ0[j] - common;
				dAttrDx[j] = da12 * dy02 - da02 * dy12;
				dAttrDy[j] = da12 * dx02 - da02 * dx12;
			}

			// Orders the vertices by y. The compare codes give each vertex's place in the cyclic
			// order after the top vertex (vertex 0 counts as 3 when vertex 1 is on top), so
			// bottomCompare > middleCompare means top, middle and bottom follow the vertex order.
			int top, middle, bottom;
			int middleCompare, bottomCompare;
			if (y0 < y1) {
				if (y2 < y0) {
					top = 2;
					middle = 0;
					bottom = 1;
					middleCompare = 0;
					bottomCompare = 1;
				} else {
					top = 0;
					if (y1 < y2) {
						middle = 1;
						bottom = 2;
						middleCompare = 1;
						bottomCompare = 2;
					} else {
						middle = 2;
						bottom = 1;
						middleCompare = 2;
						bottomCompare = 1;
					}
				}
			} else {
				if (y2 < y1) {
					top = 2;
					middle = 1;
					bottom = 0;
					middleCompare = 1;
					bottomCompare = 0;
				} else {
					top = 1;
					if (y0 < y2) {
						middle = 0;
						bottom = 2;
						middleCompare = 3;
						bottomCompare = 2;
					} else {
						middle = 2;
						bottom = 0;
						middleCompare = 2;
						bottomCompare = 3;
					}
				}
			}

			// Combined with the sign of the area, this tells whether the middle vertex lies right
			// of the long edge (frontFace) or left of it.
			boolean frontFace = (bottomCompare > middleCompare) == (dX < 0);

			if (antialiasPass) ++passSerial;

			// An antialias pass scans the triangle a second time into the pixel buffer.
			for (int rtaaPass = 1; rtaaPass < 3; rtaaPass++) {
				for (i = 0; i < 3; i++) {
					int upper = (i == 1)? middle : top;
					int lower = (i == 0)? middle : bottom;

					off = shadowMode?0:vs-VERT_PROJECTED_OFFSET;
					float topx = vert[off+tri[upper+index]] - offsetX;
					float botx = vert[off+tri[lower+index]] - offsetX;
					off += shadowMode?2:1;

					float topy = vert[off+tri[upper+index]] - offsetY;
					float boty = vert[off+tri[lower+index]] - offsetY;

					if (shadowMode) {
						float s = shadowScale;
						float base = shadowMinX;

						topx = (topx - base) * s;
						botx = (botx - base) * s;

						base = shadowMinZ;
						topy = (topy - base) * s;
						boty = (boty - base) * s;
					}

					// Example: a top y of 10.3 gives first row 11 and a prestep of 0.7; with an x
					// step of 2 per row, the edge starts at topx + 1.4. Clamping all three edges
					// to the band keeps edge 2 level with edge 1 when the middle vertex lies above
					// the band, because edge 0's row count is then zero or negative.
					int yStart = RasterGluon.fastCeil(topy);
					int yEnd = RasterGluon.fastCeil(boty);

					if (yStart < rowStart) yStart = rowStart;
					if (yEnd > rowEnd) yEnd = rowEnd;

					edgeRow[i] = yStart;
					edgeRowSpan[i] = yEnd-yStart;

					float yPrestep = edgeRow[i] - topy;
					float realHeight = boty - topy;
					float realWidth = botx - topx;

					if (rtaaPass == 1) {
						edgeXStep[i] = realWidth/realHeight;

						float xPrestep = edgeXStep[i] * yPrestep;
						edgeX[i] = xPrestep + topx;

						final float[] aGOverZupper = gradientsOverZ[upper];
						for (int j=attrStart; j<=attrLast; j++) {
							// The start value adds the attribute's change over the vertical and
							// horizontal prestep; the step per row follows the edge: x step times
							// the x gradient plus the y gradient.
							edgeAttr[i][j] =  aGOverZupper[j] + yPrestep * dAttrDy[j] + xPrestep * dAttrDx[j];
							edgeAttrStep[i][j] = edgeXStep[i] * dAttrDx[j] + dAttrDy[j];
						}
					} else {
						float xPrestep = edgeXStep[i] * yPrestep;
						edgeX[i] = xPrestep + topx;

						final float[] aGOverZupper = gradientsOverZ[upper];
						for (int j=attrStart; j<=attrLast; j++) {
							edgeAttr[i][j] =  aGOverZupper[j] + yPrestep * dAttrDy[j] + xPrestep * dAttrDx[j];
						}
					}
				}

				boolean middleIsLeft;
				int left, right, height;
				if (frontFace) {
					middleIsLeft = false;
					left = 2;
					right = 0;
				} else {
					middleIsLeft = true;
					left = 0;
					right = 2;
				}

				// Upper half: the long edge 2 and edge 0 step together; the long edge then carries
				// on through the lower half with edge 1.
				height = edgeRowSpan[0];
				while (height-- > 0) {
					if (shadowMode) {
						fillSpanMarker(left, right);
					} else {
						int xStart = RasterGluon.fastCeil(edgeX[left]);
						int xEnd = RasterGluon.fastCeil(edgeX[right]);

						if (xStart != xEnd) drawSpan(left, right, xStart, xEnd);
					}
					stepEdge(0);
					stepEdge(2);
				}

				if (middleIsLeft) {
					left = 1;
					right = 2;
				} else {
					left = 2;
					right = 1;
				}

				height = edgeRowSpan[1];
				while (height-- > 0) {
					if (shadowMode) {
						fillSpanMarker(left, right);
					} else {
						int xStart = RasterGluon.fastCeil(edgeX[left]);
						int xEnd = RasterGluon.fastCeil(edgeX[right]);

						if (xStart != xEnd) drawSpan(left, right, xStart, xEnd);
					}
					stepEdge(1);
					stepEdge(2);
				}

				// Without an antialias pass the triangle is done after one pass.
				if (! antialiasPass) return;

				// Second sample: drawn into pixelBuffer and zBufferBack at +0.25, without the
				// fallback depth.
				if (rtaaPass == 1) {
					pixelTarget = pixelBuffer;
					zTemp = null;
					zTarget = zBufferBack;
					offsetX = 0.25f;
					offsetY = 0.25f;
				}
			}

			// Restores the caller's buffers and the first-sample offset for the next triangle.
			pixelTarget = pixelSource;
			zTemp = fallbackZ;
			zTarget = zSource;
			offsetY = -0.25f;
			offsetX = -0.25f;
		}

		/**
		 * Advances an edge by one row. The switch falls through from the last used slot down to
		 * slot 2 and, for textured triangles, on to u and v; counts beyond slot 9, more than three
		 * directional lights, use the loop.
		 */
		private void stepEdge(int which) {
			edgeX[which] += edgeXStep[which];
			edgeRow[which]++;

			float[] a = edgeAttr[which];
			float[] b = edgeAttrStep[which];
			switch (attrLast) {
			case 9:	a[9] += b[9];
			case 8:	a[8] += b[8];
			case 7:	a[7] += b[7];
			case 6:	a[6] += b[6];
			case 5:	a[5] += b[5];
			case 4:	a[4] += b[4];
			case 3:	a[3] += b[3];
			case 2:	a[2] += b[2];	// texture coordinates follow only if used
			if (attrStart == 2) break;
			case 1:	a[1] += b[1];
			case 0:	a[0] += b[0];
			break;
			default:
				for (int j=attrStart; j<=attrLast; j++) {
					a[j] += b[j];
				}
			}
		}

		/**
		 * Marks the covered texels of one shadow row with 1; spans are not clipped, and any
		 * exception ends the span without a report.
		 */
		private void fillSpanMarker(int left, int right) {
			try {
				int xStart = RasterGluon.fastCeil(edgeX[left]);
				int xEnd = RasterGluon.fastCeil(edgeX[right]);
				int pout = edgeRow[left] * shadowSize.width;
				final int pMax = pout + xEnd;
				pout += xStart;
				while (pout < pMax) {
					pixelTarget[pout++] = 1;
				}
			} catch (Throwable ex) {
			}
		}

		/**
		 * Shades one row of the triangle. Only rows of this band are drawn, and x is clipped to
		 * the image: with width 100, a span from 95 to 110 is cut to the five pixels 95 to 99.
		 */
		private void drawSpan(int left, int right, int sxs, int sxe) {
			int rowy = edgeRow[left];

			if (rowy < rowStart || rowy >= rowEnd) return;

			int rwidth = size.width;
			int leftPixel = sxs;
			int rightPixel = sxe;
			int xStart = sxs;
			int xEnd = sxe;

			if (xStart < 0) xStart = 0;
			if (xStart >= rwidth) return;

			int width = xEnd - xStart;
			if (xStart + width >= rwidth) width = rwidth - xStart;
			if (width < 1) return;

			float xPrestep = xStart - edgeX[left];
			int pout = rowy*rwidth;
			// Wire frame: leftPixel and rightPixel mark how far the edge treatment reaches into
			// the span, widened by the edge slope; a left edge moving 3 pixels per row reaches 2
			// pixels past the span start.
			if (drawWireFrame) {
				int extra = (int) edgeXStep[left];
				leftPixel += pout;
				if (extra > 1) {
					leftPixel += extra-1;
				} else if (extra < -1) {
					leftPixel -= extra+1;
				}
				rightPixel += pout;
				extra = (int) edgeXStep[right];
				if (extra < -1) {
					rightPixel += extra;
				} else if (extra > 0) {
					rightPixel -= extra;
				} else {
					rightPixel--;
				}
			}

			pout += xStart;
			int solidColor = (texture==null)?this.solidColor:0;
			int light = lightMode;
			int composite = compositeMode;
			int texwidth = texWidth;
			int texheight = texHeight;
			boolean doSpecular = specularScan != 0;
			float specBeta = glossinessScan;
			float specGamma = specularScan * specularGammaInv;
			float ambient = 0;
			float chromeGamma = chromeScan * MesonScene.CHROME_GAMMA;
			float betaDiff = specBeta - MesonScene.CHROME_BETA_OFFSET;

			float dOneOverZdX = dAttrDx[2];

			for (int j=attrStart; j<=attrLast; j++) {
				spanAttr[j] = edgeAttr[left][j] + xPrestep * dAttrDx[j];
			}

			// For lit spans phongLevel is 1/z over the length of the interpolated normal-over-z,
			// which is one over the normal's true length, taken at the span start; mode 1
			// recomputes it per pixel.
			float phongLevel = 1.0f;
			if (light != 0) {
				phongLevel = (float) (spanAttr[2]/Math.sqrt(
					  spanAttr[3]*spanAttr[3]
					+ spanAttr[4]*spanAttr[4]
					+ spanAttr[5]*spanAttr[5]));
				ambient = lightIntensity * ambientScan;
			}

			float[] argb = argbScratch;
			int[] pixels = pixelTarget;
			int triFlag = triFlags;
			short[] zBuffer = zTarget;
			boolean fastMode = fastPath;
			boolean writeZAlpha = writesZAlpha;
			int vsub = texheight - 1;
			float vsubf = vsub + 0.5f;
			// isShadow: the texture is the shadow raster, whose texels give only alpha. getMip:
			// mipmaps apply to passes outside pixelBuffer and to blurred textures, when enabled.
			boolean isShadow = shadowRaster != null && texture == shadowRaster;
			boolean getMip = (pixels != pixelBuffer || blurTexture) && mipmapEnabled;

			// Texel steps per pixel of u/z and v/z for the mip level estimate; zero for solid
			// colors.
			float dudx = solidColor == 0 ? dAttrDx[0] * texwidth : 0;
			float dvdx = solidColor == 0 ? dAttrDx[1] * texheight : 0;
			float mipStep = 0;

			int pixAA = -1;
			MesonRaster baseRaster = texture;

			boolean checkSerial = false;
			while (width-- > 0) {
				float OneOverZ = spanAttr[2];

				// Depth test on 1/z: larger is nearer, an empty pixel reads 0 and always passes,
				// equal depth passes so a later coplanar triangle wins, and anything at z 1 or
				// nearer is rejected.
				if (OneOverZ < 1 && OneOverZ >= readDepth(zBuffer, pout)) {
					int t;
					if (checkSerial && serialZBuffer[pout] == passSerial) {
						t = pixelSource[pout];
					} else {
						// Undoes the perspective division: the interpolated u/z times z gives the
						// texel coordinate.
						final float z = 1/OneOverZ;
						if (solidColor == 0 && ! fastMode) {
							float u = spanAttr[0]*texwidth*z;
							float v = spanAttr[1]*texheight*z;

							// mipStep is the squared texel distance per screen pixel, from the
							// derivative of u = (u/z)/(1/z), taken at the next pixel's depth.
							if (getMip) {
								float dupart = dudx-dOneOverZdX*u, dvpart = dvdx-dOneOverZdX*v;
								float zzz = z / (1 + dOneOverZdX*z);
								mipStep = zzz*zzz*(dupart*dupart+dvpart*dvpart);
							} else {
								mipStep = 0;
							}
							// Shifts to texel centres and flips v, since v counts from the bottom
							// row.
							u=-0.5f+u;
							v=vsubf-v;

							if (! texture.getTexel(u, v, mipStep, argb)) {
								t = 0;
							} else if (isShadow) {
								t = ((int)argb[0])<<24;
							} else {
								float a = argb[0];
								float r = argb[1];
								float g = argb[2];
								float b = argb[3];
								// Composite 2 adds the destination color with clamping; other
								// nonzero modes multiply by the destination channel over 255. An
								// empty destination leaves the texel unchanged.
								if (composite != 0) {
									int p = pixels[pout];
									if (p != 0) {
										if (composite == 2) {
											b += (p & 0xff);
											if (b > 255) b = 255;
											g += ((p >> 8) & 0xff);
											if (g > 255) g = 255;
											r += ((p >> 16) & 0xff);
											if (r > 255) r = 255;
										} else {
											b = b * (p & 0xff) * 0.00392156f;
											g = g * ((p >> 8) & 0xff) * 0.00392156f;
											r = r * ((p >> 16) & 0xff) * 0.00392156f;
										}
									}
								}
								t = ((int) a & 0xff)<<24 | ((int) b & 0xff) | ((int) g & 0xff)<<8 | ((int) r & 0xff)<<16;
							}
						} else {
							if (solidColor != 0) {
								t = solidColor;
							} else {
								float u = spanAttr[0]*texwidth*z;
								float v = spanAttr[1]*texheight*z;

								// Nearest texel: wrapped coordinates use a modulo made positive
								// (u0 = -3 on a 64-texel row becomes 61); clamped ones stay on the
								// border texel.
								int u0 = (int) u;
								int v0 = vsub - (int) v;
								if (wrapU) {
									if (u0 < 0 || u0 >= texwidth) {
										u0 = u0 % texwidth;
										if (u0 < 0) {
											u0 = u0 + texwidth;
										}
									}
								} else {
									if (u0 < 0) {
										u0 = 0;
									} else if (u0 >= texwidth) {
										u0 = texwidth - 1;
									}
								}

								if (wrapV) {
									if (v0 < 0 || v0 >= texheight) {
										v0 = v0 % texheight;
										if (v0 < 0) {
											v0 = v0 + texheight;
										}
									}									
								} else {
									if (v0 < 0) {
										v0 = 0;
									} else if (v0 >= texheight) {
										v0 = texheight - 1;
									}
								}

								// The base level is used while the texel step is under 2 per
								// pixel: the squared derivative is compared with 4 times the next
								// pixel's 1/z squared.
								if (getMip) {
									float dupart = dudx-dOneOverZdX*u, dvpart = dvdx-dOneOverZdX*v;
									float zzz = OneOverZ+dOneOverZdX;
									if (dupart*dupart+dvpart*dvpart < 4*zzz*zzz) {
										t = baseRaster.getPixel(u0, v0);
									} else {
										t = baseRaster.getMipPixel(u0, v0);
									}
								} else {
									t = baseRaster.getPixel(u0, v0);
								}
							}
							if (composite != 0) {
								int p = pixels[pout];
								if (p != 0) {
									if (composite == 2) {
										int b = (t & 0xff) + (p & 0xff);
										if (b > 255) b = 255;
										int g = ((t >> 8) & 0xff) + ((p >> 8) & 0xff);
										if (g > 255) g = 255;
										int r = ((t >> 16) & 0xff) + ((p >> 16) & 0xff);
										if (r > 255) r = 255;
										t = t & 0xff000000 | (r << 16) | (g << 8) | b;
									} else {
										int b = (t & 0xff) * (p & 0xff) >> 8;
										int g = ((t >> 8) & 0xff) * ((p >> 8) & 0xff) >> 8;
										int r = ((t >> 16) & 0xff) * ((p >> 16) & 0xff) >> 8;
										t = t & 0xff000000 | (r << 16) | (g << 8) | b;
									}
								}
							}
						}

						// A zero texel is fully transparent black and is left undrawn.
						if (t != 0) {
							// Apply the material and object transparency
							if (alphaScan != 255) {
								int alpha = t >>> 24;
								if (alpha == 255) {
									alpha = alphaScan;
								} else {
									alpha = (alphaScan * alpha) >> 8;
								}
								if (isShadow) {
									t = alpha << 24;
								} else {
									t = (alpha << 24) | (((((t >> 16) & 0xff) * alphaScan) << 8) & 0xff0000)
										| ((((t >> 8) & 0xff) * alphaScan) & 0xff00)
										| (((t & 0xff) * alphaScan) >> 8);
								}
							}

							// The material filter runs first, then the object filter.
							if (filterA != null) {
								t = filterA.filter(t);
							}

							if (filterB != null) {
								t = filterB.filter(t);	
							}

							// The diffuse slot times z gives the diffuse level; mode 1 also
							// renormalizes the normal per pixel. The shade, ambient plus diffuse
							// clamped to 0..255, scales the color channels by shade/256 and leaves
							// alpha: shade 128 turns red 200 into 100.
							if (light != 0) {
								if (light == 1) {
									// Phong shading: renormalize per pixel.
									float nX = spanAttr[3];
									float nY = spanAttr[4];
									float nZ = spanAttr[5];
									phongLevel = (float) (OneOverZ/Math.sqrt(nX*nX+nY*nY+nZ*nZ));
								}

								float diffuseLevel = ambient;
								float diffuseLt = spanAttr[6] * z;
								if (diffuseLt > 0) {
									if (light == 1) {
										diffuseLevel += diffuseLt * phongLevel;
									} else {
										diffuseLevel += diffuseLt;
									}
								}
								
								int shade = (int) diffuseLevel;
								if (shade > 255)
									shade = 255;
								if (shade < 0)
									shade = 0;
								t = t & 0xff000000 | (t&0xff)*shade >> 8 | ((t>>8)&0xff)*shade&0xff00 |((t>>16)&0xff)*shade<<8&0xff0000;

								// Specular: per directional light, the half-vector cosine minus
								// glossiness, squared when positive and weighted by intensity,
								// times specular*255/(1-glossiness)^2. Example: glossiness 0.5,
								// specular 1, cosine 0.9 give 0.16 * 1020 = 163 added to each
								// channel. The chrome term is subtracted, object alpha scales the
								// result, and its magnitude is added to alpha.
								if (doSpecular) {
									float spec = 0;
									float chrm = 0;
									final float zP = z*phongLevel;
									for (int j=0; j<directionalLightCount; j++) {
										float ss = spanAttr[7+j]*zP - specBeta;
										if (ss > 0) {
											spec += directionalIntensity[j] * ss*ss;
										}
										
										if (chromeGamma > 0) {
											ss += betaDiff;
											if (ss > 0) chrm += directionalIntensity[j] * ss*ss;
										}
									}
									
									int ll = (int) (spec * specGamma - chrm*chromeGamma);
									if (objectAlpha != 255) ll = (ll * objectAlpha)>>8;

									int ta = (t >>> 24) + (ll>0?ll:-ll); if (ta > 255) ta = 255;
									int tr = (0xff & (t >> 16)) + ll; if (tr > 255) tr = 255; else if (tr < 0) tr = 0;
									int tg = (0xff & (t >> 8)) + ll; if (tg > 255) tg = 255; else if (tg < 0) tg = 0;
									int tb = (0xff & t) + ll; if (tb > 255) tb = 255; else if (tb < 0) tb = 0;

									t = ta <<24 | tr <<16 | tg <<8 | tb;
								}
							}
						}
					}

					if (t != 0) {
						// Wire frame edges: pixels up to leftPixel get three quarters of their
						// color plus a grey of a quarter of their alpha, and pixels from
						// rightPixel on are darkened to three quarters.
						if (drawWireFrame) {
							if (pout <= leftPixel) {
								int cc = t >>> 26;
								t = t & 0xff000000 | ((cc << 16) | (cc << 8) | cc) + 3*((t >> 2) & 0x3f3f3f);
							} else if (pout >= rightPixel) {
								t = t & 0xff000000 | 3*((t >> 2) & 0x3f3f3f);
							}
						}

						boolean writeThisZ;
						// Shadow texels write no depth unless some objects don't cast shadows.
						if (isShadow && ! hasNonCastingObjects) {
							writeThisZ = false;
						} else if ((t & 0xff000000) != 0xff000000) {
							// Blend with the pixel behind
							int p = pixels[pout];
							if ((p & 0xff000000) != 0) {
								int backBeta = 255 - (p >>> 24);
								int foreBeta = 255 - (t >>> 24);
								int r = ((t>>16) & 0xff) + ((foreBeta * ((p>>16) & 0xff)) >> 8);
								int g = ((t>>8) & 0xff) + ((foreBeta * ((p>>8) & 0xff)) >> 8);
								int b = (t & 0xff) + ((foreBeta * (p & 0xff)) >> 8);
								t = (255 - ((foreBeta * backBeta)>>8)) << 24 | (r << 16) | (g << 8) | b;
							}
							writeThisZ = writeZAlpha;
						} else {
							writeThisZ = true;
						}

						pixels[pout] = t;

						// Flags are recorded only where depth is written, so picking sees the
						// depth-writing surface.
						if (writeThisZ) {
							writeDepth(zBuffer, pout, OneOverZ);
							if (flagTarget != null) flagTarget[pout] = triFlag;
						}
					}
				}

				pout++;
				stepAttributes();
			}
		}

		/**
		 * Advances the span attributes by one pixel, with the same fall-through layout as
		 * stepEdge.
		 */
		private void stepAttributes() {
			switch (attrLast) {
			case 9:	spanAttr[9] += dAttrDx[9];
			case 8:	spanAttr[8] += dAttrDx[8];
			case 7:	spanAttr[7] += dAttrDx[7];
			case 6:	spanAttr[6] += dAttrDx[6];
			case 5:	spanAttr[5] += dAttrDx[5];
			case 4:	spanAttr[4] += dAttrDx[4];
			case 3:	spanAttr[3] += dAttrDx[3];
			case 2:	spanAttr[2] += dAttrDx[2];	// texture coordinates follow only if used
			if (attrStart == 2) break;
			case 1:	spanAttr[1] += dAttrDx[1];
			case 0:	spanAttr[0] += dAttrDx[0];
			break;
			default:
				for (int j=attrStart; j<=attrLast; j++) {
					spanAttr[j] += dAttrDx[j];
				}
			}
		}

		/**
		* Average the two antialias sample passes of this scanner's rows.
		*/
		private void mergeAntialiasPasses() {
			int[] po = pixelTarget;
			int[] pi = pixelBuffer;
			int stride = size.width;
			int startIndex = rowStart * stride;
			int endIndex = rowEnd * stride;

			for (int i=startIndex; i<endIndex; i++) {
				po[i] = averageColors(po[i], pi[i]);
			}
		}
		}

	/**
* Construct a scene
*
* @param bb the blackboard
* @param instance the scene's blackboard instance name
*/
	public MesonScene(Blackboard bb, String instance) {
		this.blackboard = bb;
		this.instance = instance;
		this.shortName = instance.substring(1+instance.indexOf('.'));
		this.stateKey = "SceneState." + shortName;
		GEOMETRY_ACCELERATION_ENABLED = bb.getGlobal("Meson.enableGeometryAcceleration", String.class) == "true";

		aaPowerKey = bb.newStringPair(instance, ".aaPower");
		absVisibleKey = bb.newStringPair(instance, ".absVisible");
		antialiasKey = bb.newStringPair(instance, ".antialias");
		betaPassCountKey = bb.newStringPair(instance, ".betaPassCount");
		centerXKey = bb.newStringPair(instance, ".centerX");
		centerYKey = bb.newStringPair(instance, ".centerY");
		cmKey = bb.newStringPair(instance, ".cm");
		dataSourceKey = bb.newStringPair(instance, ".dataSource");
		dirtyKey = bb.newStringPair(instance, ".dirty");
		displayKey = bb.newStringPair(instance, ".display");
		drawWireFrameKey = bb.newStringPair(instance, ".drawWireFrame");
		enabledKey = bb.newStringPair(instance, ".enabled");
		fillWireFrameKey = bb.newStringPair(instance, ".fillWireFrame");
		floorReflectionColorKey = bb.newStringPair(instance, ".floorReflectionColor");
		floorReflectionFadeInKey = bb.newStringPair(instance, ".floorReflectionFadeIn");
		floorReflectionFadeOutKey = bb.newStringPair(instance, ".floorReflectionFadeOut");
		hideObjectsKey = bb.newStringPair(instance, ".hideObjects");
		illustrationFillColorKey = bb.newStringPair(instance, ".illustrationFillColor");
		illustrationLineColorKey = bb.newStringPair(instance, ".illustrationLineColor");
		illustrationModeKey = bb.newStringPair(instance, ".illustrationMode");
		illustrationThicknessKey = bb.newStringPair(instance, ".illustrationThickness");
		illustrationThresholdKey = bb.newStringPair(instance, ".illustrationThreshold");
		javaRasterKey = bb.newStringPair(instance, ".javaRaster");
		javaSceneKey = bb.newStringPair(instance, ".javaScene");
		layerKey = bb.newStringPair(instance, ".layer");
		loadedKey = bb.newStringPair(instance, ".loaded");
		minFPSKey = bb.newStringPair(instance, ".minFPS");
		mipmapKey = bb.newStringPair(instance, ".mipmap");
		pauseAntialiasKey = bb.newStringPair(instance, ".pauseAntialias");
		repaintKey = bb.newStringPair(instance, ".repaint");
		runtimeKey = bb.newStringPair(instance, ".runtime");
		selfShadowFlagsKey = bb.newStringPair(instance, ".selfShadowFlags");
		shaderFloorAlphaKey = bb.newStringPair(instance, ".shaderFloorAlpha");
		shaderShadowAlphaKey = bb.newStringPair(instance, ".shaderShadowAlpha");
		shadowKey = bb.newStringPair(instance, ".shadow");
		skipNextInitKey = bb.newStringPair(instance, ".skipNextInit");
		sphericalNormalEffectKey = bb.newStringPair(instance, ".sphericalNormalEffect");
		stableKey = bb.newStringPair(instance, ".stable");		
		textureDirtyKey = bb.newStringPair(instance, ".textureDirty");
		unloadRuntimesKey = bb.newStringPair(instance, ".unloadRuntimes");
		viewKey = bb.newStringPair(instance, ".view");
		glowKey = bb.newStringPair(instance, ".glow");
		
		raster = (MesonRaster) bb.getGlobal(javaRasterKey, MesonRaster.class);
		raster.force32bit();
		bb.setGlobal(javaSceneKey, this);
	}

	/**
* Returns the <tt>SceneRuntime</tt> of this scene.
*/
	public SceneRuntime getSceneRuntime() {
		return runtime;
	}

	/**
	 * Only get, put and remove carry data; the other Dictionary methods return fixed values.
	 */
	public int size() { return 0; }
	public boolean isEmpty() { return false; }
	public Enumeration keys() { return null; }
	public Enumeration elements() { return null; }

	/**
* Return a scene state value.
*
* @param key the state key
* @return the value
*/
	public Object get(Object key) {
		// A pending value written by put is returned before the blackboard's, so a read sees the
		// put before render flushes it. Key "x" is looked up as stateKey + ".x".
		StringPair vname = overrides.newStringPair(stateKey,"." + key);
		Object cached = overrides.get(vname);
		if (cached != null) return cached;
		return blackboard.getGlobal(vname, String.class);
	}

	/**
* Set a scene state value. It is written to the blackboard on the next render.
*
* @param key the state key
* @param value the value
* @return the value
*/
	public Object put(Object key, Object value) {
		overrides.put(overrides.newStringPair(stateKey,"." + key), value);
		return value;
	}

	/**
* Clear a scene state value by setting it to the empty string.
*
* @param key the state key
* @return the empty string
*/
	public Object remove(Object key) {
		return put(key, "");
	}

	/**
* Return this scene's <tt>GeometryBuffer</tt>.
*/
	public GeometryBuffer getGeometryBuffer() {
			return geometry;
		}

	/**
* Returns the texture raster mapped to a material, or null if none applies.
*/
	private MesonRaster loadMaterialTexture(String materialID, String filename) {
		String sceneShortName = sceneName.substring(1+sceneName.lastIndexOf('.'));
		String mappingName = sceneShortName + "_" + materialID;
		String s = (String)blackboard.getGlobal("MaterialTextureMapping." + mappingName + ".texture", String.class);

		MesonRaster tex = null;
		if (filename != "" || (blackboard.globalExists(s + ".javaRaster") &&
				(blackboard.getGlobal(s + ".fromScene", String.class) == "false"))) {
			tex = (MesonRaster) blackboard.getGlobal(s + ".javaRaster", MesonRaster.class);
			String dataSource = (String)blackboard.getGlobal(dataSourceKey, String.class);

			// Non-dynamic textures take the scene's data source and the material's file name.
			if (blackboard.getGlobal(s + ".dynamic", String.class) == "false") {
				// A texture that showed another file is dropped, so reload() below loads this one.
				String shown = (String)blackboard.getGlobal(s + ".file", String.class);
				if (shown != "" && shown != filename) tex.unload();
				blackboard.setGlobal(s + ".dataSource", dataSource);
				blackboard.setGlobal(s + ".file", filename);
			}

			// The texture is then marked as set from a scene, told about this instance, given its
			// blur flag and reloaded.
			blackboard.setGlobal(s + ".fromScene", "true");
			blackboard.invoke((s + ".addScene").intern(), instance);

			if ((blackboard.getGlobal(s + ".blur", String.class) == "true")) tex.setBlurFlag();
			tex.reload();
		}

		return tex;
	}

	/**
	 * Writes every pending put to the blackboard, walking the table with its long cursor until -1,
	 * then empties it.
	 */
	private void flushOverrides() {
		for (long i = overrides.iterator(); i != -1L; i = overrides.advance(i)) {
			blackboard.setGlobal(overrides.getKey(i), overrides.getValue(i));
		}
		overrides.clear();
	}

	/**
* Update this scene from the blackboard and render it if it is visible.
*/
	public void render() throws MesonException {
		flushOverrides();

		displayDisabled = blackboard.getGlobal(displayKey, String.class) == "";
		
		// An empty runtime name means no scene; otherwise the runtime object is stored under the
		// name plus ".javaObject".
		String srtN = (String) blackboard.getGlobal(runtimeKey, String.class);
		SceneRuntime srtO = null;
		if (srtN!="") {
			srtO = (SceneRuntime)blackboard.getGlobal(blackboard.newStringPair(srtN, ".javaObject"), SceneRuntime.class);
		}

		if (srtO != runtime) {
			// Leaving the old runtime: textures are unloaded only when unloadRuntimes is "true",
			// the shadow raster is dropped so prepareShadow fetches it anew, and the listener is
			// removed.
			if (runtime != null) {
				if (blackboard.getGlobal(unloadRuntimesKey, String.class) == "true") {
					unloadTextures();
				}
				shadowRaster = null;
				runtime.removeCurrentStateChangeListener(this);
			}

			sceneName = srtN;
			// Without a runtime the geometry is dropped, a repaint is requested and antialiasing
			// stops.
			if (srtO == null) {
				this.runtime = null;
				geometry = null;
				raster.setReportNotSolid(false);
				renderPass(raster.getPixels(), null, null, zBuffer, false, false);
				blackboard.invoke(repaintKey, "");
				renderInterrupted = true;
				return;
			}

			// loaded stays "false" until checkTexturesLoaded succeeds in this or a later call.
			blackboard.setGlobal(loadedKey, "false");
			texturesLoaded = false;
			runtime = srtO;
			runtime.addCurrentStateChangeListener(this);
			runtime.setDictionary(this);
			
			if (blackboard.getGlobal(skipNextInitKey, String.class) != "true") {
				runtime.setCurrentToInit();				
			} else {
				// skipNextInit applies only once
				blackboard.setGlobal(skipNextInitKey, "false");
			}

			// The view snaps to its desired values, sceneReloaded makes rebuildGeometry run below,
			// and cm times 10 becomes sceneScale (cm 2.5 gives 25).
			String view = (String)blackboard.getGlobal(viewKey, String.class);
			blackboard.invoke(blackboard.newStringPair(view, ".snap"), "");
			sceneReloaded = true;
			sceneScale = ((Double)blackboard.getGlobal(cmKey, Double.class)).floatValue() * 10;
			
			// The sign of betaPassCount carries options: -2 sets gamma blending and
			// NO_SORT_ON_MIN_Z and leaves a count of 2; -1 sets NO_SORT_ON_MIN_Z only; a count of
			// 2 or more also sets NO_SORT_ON_MIN_Z.
			betaPassCount = ((Double)blackboard.getGlobal(betaPassCountKey, Double.class)).intValue();
			if (betaPassCount < 0) {
				USE_GAMMA_BLENDING_ON_G80 = betaPassCount < -1;
				if (! DONT_CHANGE_NO_SORT_ON_MIN_Z) NO_SORT_ON_MIN_Z = true;
				betaPassCount = Math.abs(betaPassCount);
			} else {
				USE_GAMMA_BLENDING_ON_G80 = false;
				if (! DONT_CHANGE_NO_SORT_ON_MIN_Z) NO_SORT_ON_MIN_Z = betaPassCount >= 2;
			}
			
            floorReflectionColor = (String)blackboard.getGlobal(floorReflectionColorKey, String.class);
            floorReflectionFadeIn = ((Double)blackboard.getGlobal(floorReflectionFadeInKey, Double.class)).doubleValue();
            floorReflectionFadeOut = ((Double)blackboard.getGlobal(floorReflectionFadeOutKey, Double.class)).doubleValue();
            
            selfShadowFlags = ((Double)blackboard.getGlobal(selfShadowFlagsKey, Double.class)).intValue();
            shaderShadowAlpha = ((Double)blackboard.getGlobal(shaderShadowAlphaKey, Double.class)).doubleValue();
            shaderFloorAlpha = ((Double)blackboard.getGlobal(shaderFloorAlphaKey, Double.class)).doubleValue();

            glowObjects = blackboard.evaluate((FastVector) blackboard.getGlobal(glowKey, FastVector.class), evaluateTypesDoubles);
		}

		if (runtime == null) return;
		boolean geometryWasDirty = false;

		if (sceneReloaded) {
			needsRebuild = true;
		}

		boolean updateShadow;
		// Geometry rebuild, filtering and update happen while holding the runtime's monitor.
		synchronized (runtime) {
			if (hasGlHook()) {
				GEOMETRY_ACCELERATION = GEOMETRY_ACCELERATION_ENABLED;
			} else {
				GEOMETRY_ACCELERATION = false;
			}

			if (sceneReloaded) {
				rebuildGeometry();
			}

			if (! texturesLoaded) {
				if (texturesLoaded = checkTexturesLoaded()) {
					blackboard.setGlobal(loadedKey, "true");
				}
			}

			// Hidden scenes stop here, after texture loading was checked.
			if (blackboard.getGlobal(absVisibleKey, String.class) != "true") {
				return;
			}

			GeometryBuffer g = this.geometry;
			int oldw = this.size.width, oldh = this.size.height;
			// A size change, or no z-buffer yet, reallocates the pixel-size buffers and forces a
			// render.
			raster.getSize(this.size);

			if (this.size.width == 0 || this.size.height == 0) {
				return;
			}
			if (oldw != this.size.width || oldh != this.size.height || zBuffer == null) {
				needsRender = true;
				resetBuffers();
			}

			getCameraFromBlackboard();

			pauseAntialias = blackboard.getGlobal(pauseAntialiasKey, String.class) == "true";

			// The filter hash before and after the hide list and billboards are applied tells
			// whether the triangle set changed; a change rebuilds the hook's buffers and
			// retransforms.
			int crc = g.getFilterHash();
			FastVector hideList = (FastVector) blackboard.getGlobal(hideObjectsKey, FastVector.class);
			// An empty hide list clears the filter; otherwise each object is hidden when its id
			// equals any listed id.
			if (hideList.size() == 0) {
				g.filterObjects = null;
			} else {
				int nobj = g.obj.length;
				if (g.filterObjects == null) g.filterObjects = new boolean[nobj];

				for (int i=0; i<nobj; i++) {
					boolean hidden = false;
					ObjectRuntime obji = g.obj[i];
					String id = obji.id;
					for (int j=0; j<hideList.size(); j++) {
						if (id.equals(hideList.get(j))) {
							hidden = true;
							break;
						}
					}
					g.filterObjects[i] = hidden;
				}
			}

			int nobj = g.obj.length;
			for (int i=0; i<nobj; i++) {
				ObjectRuntime obji = g.obj[i];
				// Visible billboard objects turn to the camera angles on every render and mark the
				// transform dirty.
				if (obji.billboardMode == 1 && obji.getEffectiveAlpha() > 0) {
					obji.setOrientation(camTheta, camPhi, camPsi);
					transformDirty = true;
				}
			}
			if (g.getFilterHash() != crc) {
				needsRebuild = true;
				transformDirty = true;
			}

			// The software shadow is used only without the OpenGL hook; updateShadow starts true
			// when the shadow raster hasn't been fetched yet.
			String shadowName = "";
			if (! hasGlHook()) {
				shadowName = (String)blackboard.getGlobal(shadowKey, String.class);
			}

			if (shadowName=="") {
				updateShadow = false;
				shadowAlpha = 0;
			} else {
				updateShadow = shadowRaster == null;
				shadowAlpha = ((Double)blackboard.getGlobal(blackboard.newStringPair(shadowName, ".alpha"), Double.class)).floatValue();
			}			

			// Applies pending changes: spherical normal settings centred on the camera position
			// and a geometry update, unless acceleration covers it. The shadow square is refitted
			// whenever the shadow is visible.
			if (transformDirty) {
				float sne = ((Double)blackboard.getGlobal(sphericalNormalEffectKey, Double.class)).floatValue();
				g.sphericalNormalScale = sne;
				g.snX = camTx;
				g.snY = camTy;
				g.snZ = camTz;
				g.requireUnitNormals = hasGlHook();
				if (! GEOMETRY_ACCELERATION || sceneChanged || g.newTri) {
					g.update();
				}
				transformDirty = false;
				updateShadow = shadowAlpha > 0;
				geometryWasDirty = true;
			}

			needsRender |= g.newTri;
		}

		// A pending render marks the scene unstable and the applet busy. Otherwise the dirty flag
		// is polled on every call and textureDirty at most once a second.
		if (needsRender) {
			blackboard.setGlobal(stableKey, "false");
			MesonApplet.appletSetBusy();
			needsPixelCopy = false;
		} else {
			needsRender = "true" == (String)blackboard.getGlobal(dirtyKey, String.class);
			if (! needsRender) {
				long now = System.currentTimeMillis();
				if (now > lastTextureCheck + 1000) {
					needsRender = "true" == (String)blackboard.getGlobal(textureDirtyKey, String.class);
					lastTextureCheck = now;
				}
			}
		}

		if (needsRender) {
			// Cancel any ongoing antialias process
			renderInterrupted = true;
		}

		// The hook's parameters are read again only when the geometry moved or the GL frame must
		// be redrawn.
		if ((hasGlHook() && needsRender) || geometryWasDirty) {
			betaPassCount = ((Double)blackboard.getGlobal(betaPassCountKey, Double.class)).intValue();
			if (betaPassCount < 0) {
				if (! DONT_CHANGE_NO_SORT_ON_MIN_Z) NO_SORT_ON_MIN_Z = true;
				betaPassCount = Math.abs(betaPassCount);
			} else {
				if (! DONT_CHANGE_NO_SORT_ON_MIN_Z) NO_SORT_ON_MIN_Z = betaPassCount >= 2;				
			}

            floorReflectionColor = (String)blackboard.getGlobal(floorReflectionColorKey, String.class);
            floorReflectionFadeIn = ((Double)blackboard.getGlobal(floorReflectionFadeInKey, Double.class)).doubleValue();
            floorReflectionFadeOut = ((Double)blackboard.getGlobal(floorReflectionFadeOutKey, Double.class)).doubleValue();
            
            selfShadowFlags = ((Double)blackboard.getGlobal(selfShadowFlagsKey, Double.class)).intValue();
            shaderShadowAlpha = ((Double)blackboard.getGlobal(shaderShadowAlphaKey, Double.class)).doubleValue();
            shaderFloorAlpha = ((Double)blackboard.getGlobal(shaderFloorAlphaKey, Double.class)).doubleValue();

            glowObjects = blackboard.evaluate((FastVector) blackboard.getGlobal(glowKey, FastVector.class), evaluateTypesDoubles);
		}

		// A negative layer stops the scene before any pass.
		if ((Double) blackboard.getGlobal(layerKey, Double.class) < 0) {
			return;
		}

		mipmapEnabled = ! MesonApplet.lowMemory() && "true" == blackboard.getGlobal(mipmapKey, String.class);
		// A missing fill color means no fill.
		if (drawWireFrame = "true" == blackboard.getGlobal(drawWireFrameKey, String.class)) {
			Integer f = (Integer) blackboard.getGlobal(fillWireFrameKey, Integer.class);
			fillWireFrameColor = f==null ? 0 : f.intValue();
		}
		glHookDrawn = false;		
		
		boolean wasIllustrationMode = illustrationMode;
		// Example: a threshold angle of 150 degrees gives cos 30 = 0.866, squared 0.75; the
		// constant factor turns degrees into the radians Math.cos takes.
		if (illustrationMode = "true" == blackboard.getGlobal(illustrationModeKey, String.class)) {
			Integer f = (Integer) blackboard.getGlobal(illustrationLineColorKey, Integer.class);
			int lc = f==null ? 0 : f.intValue();
			illustrationLineColor = MesonRaster.preMultiply((lc>>>24), lc&0xFFFFFF);
			f = (Integer) blackboard.getGlobal(illustrationFillColorKey, Integer.class);
			illustrationFillColor = f==null ? 0 : f.intValue();
	
			illustrationThickness = ((Double) blackboard.getGlobal(illustrationThicknessKey, Double.class)).floatValue();
			illustrationThreshold = (float) Math.cos((180 - ((Double) blackboard.getGlobal(illustrationThresholdKey, Double.class)).doubleValue()) * 0.01745329238474369);
			illustrationThreshold *= illustrationThreshold;
		}
		
		// Entering or leaving illustration mode changes every pixel, so it forces a render.
		if (illustrationMode != wasIllustrationMode) {
			needsRender = true;
		}
		
		doRender(updateShadow);
	}

	/**
	 * Decodes the meshes of all objects, builds a new geometry buffer with shadow room when the
	 * scene has a shadow, and assigns textures to every material and alternate. createScanners
	 * must follow the new buffer, as it counts that buffer's directional lights. The triangle and
	 * vertex arrays are cached for the sorting and splitting code.
	 */
	private void rebuildGeometry() throws MesonException {
		ObjectRuntime[] o = runtime.getObjects();
		for (int i=0; i<o.length; i++) loadObjectMeshes(o[i]);
		geometry = runtime.newGeometryBuffer(5, blackboard.getGlobal(shadowKey, String.class) != "",
				2000, 1000);
		
		transformDirty = true;
		sceneReloaded = false;

		createScanners();

		GeometryBuffer g = this.geometry;
		for (int i=0; i<g.mat.length; i++) {
			assignMaterialTexture(g.mat[i]);
			if (g.mat[i].alternateMaterials != null) {
				for (int j=0; j<g.mat[i].alternateMaterials.length; j++) {
					assignMaterialTexture(g.mat[i].alternateMaterials[j]);
				}
			}
		}

		this.triangles = g.tri;
		this.vertices = g.vert;
		this.vertStride = g.vertStride;
	}

	private float getFloatAttribute(String obj, String attr) {
		return ((Double)blackboard.getGlobal(blackboard.newStringPair(obj, attr), Double.class)).floatValue();
	}

	private void setDoubleAttribute(String obj, String attr, double value) {
		blackboard.setGlobal(blackboard.newStringPair(obj, attr), new Double(value));
	}

	/**
	 * Swaps the two transform arrays, builds the new one from the view and compares them element
	 * by element; any difference forces a render.
	 */
	public void getCameraFromBlackboard() {
		float[] tmp = cameraTransform;
		cameraTransform = this.previousCameraTransform;
		this.previousCameraTransform = tmp;
		String view = (String) blackboard.getGlobal(viewKey, String.class);
		MatMath.toView(
			camTx = getFloatAttribute(view, ".x"),
			camTy = getFloatAttribute(view, ".y"),
			camTz = getFloatAttribute(view, ".z"),
			camTheta = getFloatAttribute(view, ".theta"),
			camPhi = getFloatAttribute(view, ".phi"),
			camPsi = getFloatAttribute(view, ".psi"),
			camDist = getFloatAttribute(view, ".dist"),
			camFOV = getFloatAttribute(view, ".fov"),
			getFloatAttribute(view, ".aspect"), size.width, size.height,
			((Double)blackboard.getGlobal(centerXKey, Double.class)).floatValue(),
			((Double)blackboard.getGlobal(centerYKey, Double.class)).floatValue(),
			getFloatAttribute(view, ".cx"), getFloatAttribute(view, ".cy"),
			cameraTransform);

		for (int i=0; i<cameraTransform.length; i++) {
			if (cameraTransform[i] != previousCameraTransform[i]) {
				needsRender = true;
				return;
			}
		}
	}
	
	/**
	 * Computes a camera transform from the view offset by dTheta and dPhi. If saveParameters
	 * is set, the FOV and center are saved; otherwise the saved ones are used.
	 * A negative FOV scales the view's FOV.
	 */
	public void getCameraFromBlackboard(float dTheta, float dPhi, float FOV, float[] cameraTransform, boolean saveParameters) {
		String view = (String) blackboard.getGlobal(viewKey, String.class);
		float currentFOV;
		// Example: FOV -1.5 with a view FOV of 40 gives 60.
		if (FOV < 0) {
			currentFOV = getFloatAttribute(view, ".fov") * Math.abs(FOV);
		} else {
			currentFOV = FOV;
		}
		float currentCX = getFloatAttribute(view, ".cx");
		float currentCY = getFloatAttribute(view, ".cy");
		float currentTheta = getFloatAttribute(view, ".theta") + dTheta;
		float currentPhi = getFloatAttribute(view, ".phi") + dPhi;
		
		// phi is remapped as -126 * (1 - e^(phi/90)): 0 stays 0 and -90 gives about -79.6.
		currentPhi = -126.0f * (1 - (float)java.lang.Math.exp(currentPhi/90.0f));
				
		if (saveParameters) {
			savedFOV = currentFOV;
			savedCX = currentCX;
			savedCY = currentCY;
		} else {
			currentFOV = savedFOV;
			currentCX = savedCX;
			currentCY = savedCY;
		}
		
		MatMath.toView(
			getFloatAttribute(view, ".x"), 
			getFloatAttribute(view, ".y"), 
			getFloatAttribute(view, ".z"), 
			currentTheta,
			currentPhi,
			getFloatAttribute(view, ".psi"),
			getFloatAttribute(view, ".dist"),
			currentFOV,  
			getFloatAttribute(view, ".aspect"), 
			size.width, 
			size.height,
			((Double)blackboard.getGlobal(centerXKey, Double.class)).floatValue(),
			((Double)blackboard.getGlobal(centerYKey, Double.class)).floatValue(),
			currentCX,
			currentCY,
			cameraTransform);
	}
	
	/**
	 * Set the view's desired theta 7 degrees past its current theta.
	 * 
	 * @return the view's field of view
	 */
	public float increaseTheta() {
		String view = (String) blackboard.getGlobal(viewKey, String.class);
		
		float theta = getFloatAttribute(view, ".theta");
		theta += 7;
		setDoubleAttribute(view, ".desiredTheta", theta);
		return getFloatAttribute(view, ".fov");
	}
	

	/**
	 * Decodes the mesh of each object that has binary data and no triangles yet, then recurses
	 * into the children. The data is found under the data source name, a dot and the mesh name; an
	 * empty value means it is missing.
	 */
	private void loadObjectMeshes(ObjectRuntime o) throws MesonException {
		if (o.meshBinary != null && o.tris == null) {
			String dataSource = (String)blackboard.getGlobal(dataSourceKey, String.class);
			Object bytes = blackboard.getGlobal(dataSource + '.' + o.meshBinary, null);

			if (bytes == "") {
				throw new MesonException("Unable to find binary data " + dataSource + "."+ o.meshBinary);
			}

			try {
				MeshDecoder meshDecoder = new MeshDecoder((byte[])bytes);
				meshDecoder.decode();
				int[] nfpm = meshDecoder.getNFacesPerMaterial();

				// Normals are required only for lit materials
				boolean computeNormals = false;
				// nfpm[i] counts the faces of material i, so only materials that have faces count.
				for (int i=0; i<nfpm.length; i++) {
					if (nfpm[i] > 0 && materialUsesLight(i)) {
						computeNormals = true;
						break;
					}
				}

				o.initMesh(
					meshDecoder.getVertices(),
					meshDecoder.getUV(),
					meshDecoder.getFaces(), nfpm,
					meshDecoder.getMaxTexturesPerMaterial(), computeNormals);
			} catch (Exception e) {
				throw new MesonException("Decoding " + o.meshBinary, e);
			}
		}

		if (o.children != null) {
			for (int i=0; i<o.children.length; i++) {
				loadObjectMeshes(o.children[i]);
			}
		}
	}

	/** 
	* Returns true if this material or any of its alternate materials use lighting. 
	*/	 
	private boolean materialUsesLight(int matIdx) {
		MaterialRuntime m = runtime.getMaterials()[matIdx];
		
		if (m.light != 0) {
			return true;
		}
		
		if (m.alternateMaterials != null) {
			for (int j=0; j<m.alternateMaterials.length; j++) {
				if (m.alternateMaterials[j].light != 0) {
					return true;
				}
			}
		}
		
		return false;
	}

	/**
	 * All primary and alternate materials must have loaded rasters; untextured materials count as
	 * loaded.
	 */
	public boolean checkTexturesLoaded() {
		GeometryBuffer g = this.geometry;
		for (int i=0; i<g.mat.length; i++) {
			if (! isTextureLoaded(g.mat[i])) return false;
			if (g.mat[i].alternateMaterials != null) {
				for (int j=0; j<g.mat[i].alternateMaterials.length; j++) {
					if (! isTextureLoaded(g.mat[i].alternateMaterials[j])) return false;
				}
			}
		}

		return true;
	}

	private boolean isTextureLoaded(MaterialRuntime m) {
		if (m.userData == null) return true;
		MesonRaster mt = (MesonRaster) m.userData;
		return mt.isLoaded();
	}

	private void assignMaterialTexture(MaterialRuntime m) {
		// The file name is interned, as loadMaterialTexture compares names with == and !=. A
		// material left without a raster drops its image name.
		m.userData = loadMaterialTexture(m.id, m.image == null ? "" : m.image.intern());
		if (m.userData == null) {
			m.image = null;
		}
	}

	/**
	* Unload all material textures.
	*/
	private void unloadTextures() {
		GeometryBuffer g = this.geometry;
		for (int i=0; i<g.mat.length; i++) {
			unloadMaterialTexture(g.mat[i]);
			if (g.mat[i].alternateMaterials != null) {
				for (int j=0; j<g.mat[i].alternateMaterials.length; j++) {
					unloadMaterialTexture(g.mat[i].alternateMaterials[j]);
				}
			}
		}
	}

	private void unloadMaterialTexture(MaterialRuntime m) {
		if (m.userData != null) ((MesonRaster) m.userData).unload();
	}

	/**
* Assign the raster of a texture to a material.
*/
	public void setMaterialTexture(String matID, String texture) {
		GeometryBuffer g = this.geometry;
		MaterialRuntime m = null;

		for (int i=0; i<g.mat.length; i++) {
			if (g.mat[i].id.equals(matID)) {
				m = g.mat[i];
				break;
			} else if (g.mat[i].alternateMaterials != null) {
				for (int j=0; j<g.mat[i].alternateMaterials.length; j++) {
					if (g.mat[i].alternateMaterials[j].id.equals(matID)) {
						m = g.mat[i].alternateMaterials[j];
						break;
					}
				}
			}
		}

		if (m != null) {
			m.userData = blackboard.getGlobal(texture + ".javaRaster", MesonRaster.class);
			needsRender = true;
		}
	}

	/**
	* Sets the writeZAlpha setting of an object.
	*/
	public void setObjectWriteZAlpha(String objID, boolean write) {
		GeometryBuffer g = this.geometry;
		for (int i=0; i<g.obj.length; i++) {
			if (g.obj[i].id.equals(objID)) {
				g.obj[i].writeZAlpha = write;
				break;
			}
		}
	}

	/**
	* Read 1/z from the z-buffer; 0 means empty.
	*/
	private float readDepth(short zbuffer[], int index) {
		// Codes 1 to 65535 map linearly onto 1/z from depthOffset to depthFar. Example: a range of
		// 0.01 to 0.5 gives depthScale about 133743, and 1/z = 0.25 is stored as 1 + (int)(0.24 *
		// 133743) = 32099, read back unsigned.
		int z = zbuffer[index] & 0xFFFF;
		if (z == 0) return 0.0f;
		return depthOffset + (z-1)*depthStep;
	}

	private void writeDepth(short zbuffer[], int index, float value) {
		zbuffer[index] = (short) (1 + (int) ((value - depthOffset) * depthScale));
	}

	/**
* Return the 3D distance between the surfaces visible at two screen pixels.
*
* @param x0 Left coordinate of point 0
* @param y0 Top coordinate of point 0
* @param x1 Left coordinate of point 1
* @param y1 Top coordinate of point 1
*
* @return the distance, or -1 if a point is invalid
*/
	public double measure(int x0, int y0, int x1, int y1) {
		if (x0 < 0 || y0 < 0 || x1 < 0 || y1 < 0
				|| x0 >= size.width || x1 >= size.width || y0 >= size.height || y1 >= size.height) return -1;

		// Each pixel's depth is turned back into camera space as X = (x - cx) * Z / wh and Y = (cy
		// - y) * Z / wh; either pixel being empty gives -1.
		double wh = size.width * cameraTransform[12];
		double z0 = readDepth(zBuffer, x0 + y0 * size.width);
		double z1 = readDepth(zBuffer, x1 + y1 * size.width);
		if (z0 == 0 || z1 == 0) return -1;

		float cx = size.width * cameraTransform[13], cy = size.height * cameraTransform[14];
		z0 = 1/z0;
		z1 = 1/z1;

		double dx = (x0 - cx) * z0 - (x1 - cx) * z1;
		double dy = (cy - y0) * z0 - (cy - y1) * z1;
		double dz = z0 - z1;

		return Math.sqrt((dx*dx + dy*dy)/(wh*wh) + dz*dz);
	}

	/**
* Pick the 3D point on the closest surface visible at a pixel.
*
* @param x X coordinate in screen pixels
* @param y Y coordinate in screen pixels
* @param xyz receives the location in world coordinates
*
* @return true if there's a surface at this pixel
*/
	public synchronized boolean pickXYZ(int x, int y, float[] xyz) {
		if (x < 0 || y < 0 || x >= size.width || y >= size.height) return false;

		// Unprojects the pixel with its stored depth into camera space and maps it to world
		// coordinates through the inverse camera transform.
		float wh = size.width * cameraTransform[12];
		float z = readDepth(zBuffer, x + y * size.width);
		if (z == 0) return false;
		z = 1/z;
		float az_wh = z/wh;
		float cx = size.width * cameraTransform[13], cy = size.height * cameraTransform[14];
		MatMath.matMulInverse((x - cx) * az_wh, (cy - y) * az_wh, z, cameraTransform, xyz, 0);

		return true;
	}

	/**
* Called when the scene runtime's current state changes.
*/
	public void currentStateChanged(Object source) {
		// View changes copy the view runtime's limits and desired position onto the blackboard
		// view, unless the view is locked. A changed object list forces a geometry rebuild; other
		// runtime changes mark the transform dirty. Every call asks for a render.
		if (source instanceof ViewRuntime) {
			ViewRuntime vrt = (ViewRuntime)source;
			String view = (String)blackboard.getGlobal(viewKey, String.class);
			if (blackboard.getGlobal(blackboard.newStringPair(view, ".locked"), String.class) == "true") {
				return;
			}

			setDoubleAttribute(view, ".minPhi", vrt.getMinPhi());
			setDoubleAttribute(view, ".maxPhi", vrt.getMaxPhi());
			setDoubleAttribute(view, ".minFOV", vrt.getMinFOV());
			setDoubleAttribute(view, ".maxFOV", vrt.getMaxFOV());
			setDoubleAttribute(view, ".aspect", vrt.getAspect());

			blackboard.invoke(blackboard.newStringPair(view, ".setDesiredFov"), new Double(vrt.getFOV()));

			setDoubleAttribute(view, ".desiredX", vrt.getX());
			setDoubleAttribute(view, ".desiredY", vrt.getY());
			setDoubleAttribute(view, ".desiredZ", vrt.getZ());
			setDoubleAttribute(view, ".desiredTheta", vrt.getTheta());
			setDoubleAttribute(view, ".desiredPhi", vrt.getPhi());
			setDoubleAttribute(view, ".desiredCx", vrt.getCx());
			setDoubleAttribute(view, ".desiredCy", vrt.getCy());
			setDoubleAttribute(view, ".desiredDist", vrt.getDist());

			if (((Double) blackboard.getGlobal(blackboard.newStringPair(view, ".smooth"), Double.class)).doubleValue() == 0) {
				// No smoothing: jump to the desired view
				blackboard.invoke(blackboard.newStringPair(view, ".snap"), "");
			}
		} else if (source instanceof ObjectRuntime[]) {
			sceneReloaded = true;
		} else if (! transformDirty) {
			if (source instanceof ObjectRuntime) {
				transformDirty = true;
			} else if (source instanceof MaterialRuntime) {
				transformDirty = true;
			} else if (source instanceof SceneRuntime) {
				transformDirty = true;
			} else if (source instanceof LightRuntime) {
				transformDirty = true;
			}
		}
		
		
		// With the hook, a changed material that has a pixel filter marks its texture raster's
		// dirty bits.
		if (hasGlHook() && (source instanceof MaterialRuntime)) {
			MaterialRuntime m = (MaterialRuntime) source;
			if (m.filter != null) {
				MesonRaster raster = (MesonRaster) m.userData;
				if (raster != null) {
					blackboard.queueAssignment(raster.getInst() + ".dirtyBits", "_SELF");
				}										
			}
		}
		
		needsRender = true;
	}

	/**
	* Transform, sort and render the scene, or continue antialiasing if nothing changed.
	*/
	public synchronized void doRender(boolean updateShadow) throws MesonException {
		// A full render runs when needsRender is set: transform and projection, shadow fit, depth
		// range, sort, shadow and main passes, edge blend and hot spots. Otherwise the call
		// advances antialiasing, repaints and updates hot spots, or with the OpenGL hook runs the
		// deferred software pass for depth and flags.
		long startTime = blackboard.getTimeMicros();

		GeometryBuffer g = this.geometry;
		if (! needsRender) {
			// After a hook frame, the first idle call either updates the geometry under
			// acceleration and falls through to a full render, or runs one white software pass
			// into the z-buffer and flags, marking projections to be written.
			if (hasGlHook()) {
				if (! needsPixelCopy) {
					if (GEOMETRY_ACCELERATION) {
						g.update();
						geometryUpdated = true;
						sceneChanged = true;
					} else {
						needsPixelCopy = true;
						projectionWritten = true;
						renderPass(raster.getPixels(), omCodes, zBufferCopy, zBuffer, false, false);
					}
				}
				
				if (! geometryUpdated) {
					updateHotSpots(false);
					projectionWritten = false;
					return;
				}
			}
				
    		// Idle call: one antialias sample when allowed, a repaint once a sample image is
    		// ready, hot spots (projections written once after a render), and after five idle
    		// calls the scene is marked stable.
    		if (! geometryUpdated) {
	    		maybeStartAntialias();
	    		if (repaintPending) {
	    			repaintPending = false;
	    			blackboard.invoke(repaintKey, "");
	    		}
	    		updateHotSpots(false);
	    		projectionWritten = false;
	
	    		idlePasses += 1;
	    		if (idlePasses == MesonScene.STABLE_PASS_COUNT) {
					blackboard.setGlobal(stableKey, "true");
	   			}
	    		return;
    		}
		}

		needsRender = false;
		blackboard.setGlobal(dirtyKey, "false");
		blackboard.setGlobal(textureDirtyKey, "false");
		repaintPending = false;
		idlePasses = 0;
		accumulatedPasses = 0;
		projectionWritten = true;
		
		boolean aa = blackboard.getGlobal(antialiasKey, String.class) == "true";

		int vs = g.vertStride;
		int outAffine = vs-VERT_AFFINE_OFFSET;
		int outProjected = vs-VERT_PROJECTED_OFFSET;

		// Projection constants: screen x = cx + wh * X / Z and screen y = cy - wh * Y / Z.
		// Example: wh 500, cx 320, X 1 and Z 10 give x 370.
		final float wh = size.width * cameraTransform[12];
		final float cx = size.width * cameraTransform[13];
		final float cy = size.height * cameraTransform[14];
		final int ilim0 = vs * g.numVert;
		final int ilim1 = vs * g.numShadowVert;
		int ilim = ilim0;
		// The square is refitted when there is no raster yet, or when the shadow isn't fixed and
		// an update was asked for.
		boolean newShadow = shadowRaster == null;
		if (updateShadow && ! shadowFixed) {
			newShadow = true;
		}
		
		// With a shadow raster, the four quad vertices after the mesh are transformed too.
		if (prepareShadow()) {
			ilim += vs * 4;
		}

		float gal = 0;

		if (! geometryUpdated) {
			sceneChanged = runtime != lastRuntime;
		}
		
		lastRuntime = runtime;
		
		if (! GEOMETRY_ACCELERATION || sceneChanged) {
			maxZ = 0;
			minZ = 1.0e37f;
 
			minY = Float.MAX_VALUE;
			maxY = -Float.MAX_VALUE;
		}

		boolean hasReflection = true;
		// Each directional light's half vector is the camera vector plus the light direction,
		// normalized into slots 3 to 5 of its six.
		for (int j=0; j<g.light.length; j++) {
			if (g.light[j].isDirectional) {
				// Normalized half vector between light and view direction
				int j6 = 6*j;
				float dx = cameraTransform[8]+g.lightDir[j6++];
				float dy = cameraTransform[9]+g.lightDir[j6++];
				float dz = cameraTransform[10]+g.lightDir[j6++];
				float im = (float) (1 / Math.sqrt(dx*dx + dy*dy + dz*dz));
				g.lightDir[j6++] = im*dx;
				g.lightDir[j6++] = im*dy;
				g.lightDir[j6++] = im*dz;
			} else {
				gal += g.light[j].intensity;
			}
		}				

		// Non-directional intensities add up to the ambient level, capped at 1: 0.4 and 0.8 give
		// 1.
		lightIntensity = RasterGluon.fastMin(1, gal);

		final float[] gvert = g.vert;
		
		if (! GEOMETRY_ACCELERATION || sceneChanged) {					
			int i = 0;
			while (i < ilim) {
				// The square is fitted when the loop reaches the first quad vertex, from the world
				// coordinates of the casting vertices, which come first in the vertex array.
				if (updateShadow && i == ilim0) {
					// Fit the shadow square around the shadow casting vertices
					float x0 = 1e24f;
					float x1 = -x0;
					float z0 = x0;
					float z1 = x1;
					float y0 = x0;

					for (int j=0; j<ilim1; j+=vs) {
						float d = gvert[j];
						if (d < x0) x0 = d;
						if (d > x1) x1 = d;
						d = gvert[j+1];
						if (d < y0) y0 = d;
						d = gvert[j+2];
						if (d < z0) z0 = d;
						if (d > z1) z1 = d;
					}

					float dx = x1 - x0;
					float dz = z1 - z0;
					float dim = RasterGluon.fastMax(dx, dz);

					// A new shadow puts the plane below the lowest point by below times the
					// smaller horizontal size. Otherwise the fade is the lowest point's height
					// above the plane over that distance, capped at 1: with height 2, a lowest
					// point 1 above the plane gives 0.5. Geometry leaving the square refits it.
					if (newShadow) {
						shadowHeight = shadowBelow * RasterGluon.fastMin(dx, dz);
						shadowMinY = y0 - shadowHeight;
						shadowFraction = 1;
					} else {
						shadowFraction = (y0 - shadowMinY)/shadowHeight;
						if (shadowFraction > 1) shadowFraction = 1;

						if (x0 < shadowMinX || x1 > shadowMinX + shadowExtent
									|| z0 < shadowMinZ || z1 > shadowMinZ + shadowExtent) {
							newShadow = true;
						}
					}

					// The square is 1.4 times the larger size, centred: sizes 10 by 6 give extent
					// 14, minX = x0 - 2 and minZ = z0 - 4; shadowScale is then the texture width
					// over 14.
					if (newShadow) {
						shadowExtent = dim * 1.4f;
						shadowMinX = x0-0.5f*(shadowExtent-dx);
						shadowMinZ = z0-0.5f*(shadowExtent-dz);
					}
					shadowScale = shadowSize.width / shadowExtent;

					// Two triangles for the shadow quad
					int j = g.numTri * 4;
					g.tri[j + 0] =
					g.tri[j + 4] = vs*g.numVert;
					g.tri[j + 1] =
					g.tri[j + 6] = vs*(g.numVert+2);
					g.tri[j + 2] = vs*(g.numVert+1);
					g.tri[j + 5] = vs*(g.numVert+3);
					g.tri[j + 3] =
					g.tri[j + 7] = MesonScene.FLAG_NO_OBJECT;
				}

				// Corner 0 is at (ox, oz), corner 1 adds the extent to x, corner 2 to both, corner
				// 3 to z, all at the plane height, with texture coordinates (0,1), (1,1), (1,0),
				// (0,0). The offset is minus the horizontal view direction scaled to twice the
				// shadow height, plus its perpendicular.
				if (shadowFraction * shadowAlpha > 0 && i==ilim0) {
					// Place the shadow quad vertices, offset away from the camera
					float off = shadowHeight * 2;
					float dx = cameraTransform[8];
					float dz = cameraTransform[10];
					float mag = (float) Math.sqrt(dx*dx+dz*dz);
					if (mag > 0) {
						mag = off/mag;
						dx *= mag;
						dz *= mag;
					}
					float ox = shadowMinX - dx + dz;
					float oz = shadowMinZ - dz - dx;

					int j = g.numVert * vs;
					gvert[j + vs*3] = ox;
					gvert[j] = ox;
					float f = ox + shadowExtent;
					gvert[j + vs*2] = f;
					gvert[j + vs] = f;
					j++;
					float y = shadowMinY;
					gvert[j + vs*3] = y;
					gvert[j + vs*2] = y;
					gvert[j + vs] = y;
					gvert[j] = y;
					j++;
					gvert[j + vs] = oz;
					gvert[j] = oz;
					float f1 = oz + shadowExtent;
					gvert[j + vs*3] = f1;
					gvert[j + 2*vs] = f1;
					j += 4;
					// Texture coordinates
					gvert[1 + j + vs*3] = 0;
					gvert[j + vs*3] = 0;
					gvert[1 + j + vs*2] = 0;
					gvert[j] = 0;
					gvert[1 + j + vs] = 1;
					gvert[1 + j] = 1;
					gvert[j + vs*2] = 1;
					gvert[j + vs] = 1;
				}

				// Camera-space position into the affine slots, then the projection below.
				MatMath.matMul(gvert[i],gvert[i+1], gvert[i+2], cameraTransform, gvert, outAffine);

				float zz = gvert[outAffine+2];

				// Mesh vertices also record the world x and z of the nearest and farthest vertex
				// and the world y range for the floor inclination; quad vertices only widen the
				// depth range.
				if (hasReflection && i<ilim0) {
					if (zz > maxZ) {
						maxZ = zz;
						maxZorig = gvert[i + 2];
						maxXorig = gvert[i];
					} else if (zz < minZ) {
						minZ = zz;
						minZorig = gvert[i + 2];
						minXorig = gvert[i];
					}

					if (gvert[i+1] < minY) {
						minY = gvert[i+1];
					} else if (gvert[i+1] > maxY) {
						maxY = gvert[i+1];
					}
				} else {
					if (zz > maxZ) {
						maxZ = zz;
					}
					if (zz < minZ) {
						minZ = zz;
					}
				}

				float wh_az = wh / zz;

				gvert[outProjected] = cx + wh_az * gvert[outAffine];
				gvert[outProjected+1] = cy - wh_az * gvert[outAffine+1];

				i += vs;
				outAffine += vs;
				outProjected += vs;
			}

			if (hasReflection) {
				floorInclination = getFloorInclination(minXorig, minY, minZorig, maxXorig, minY, maxZorig);	
			}
		
			// Near depth: 1 when something reaches in front of z = 1, otherwise halfway from 1 to
			// the nearest vertex (5 gives 3); the far end is the farthest vertex.
			if (minZ < 1) {
				minZ = 1;
			} else {
				minZ = (1 + minZ) * 0.5f;
			}
			
			// The 1/z range from 1/maxZ to 1/minZ spans the 65534 depth codes after 0.
			depthOffset = 1/maxZ;
			depthFar = 1/minZ;
			depthScale = 65534.0f / (depthFar - depthOffset);
			depthStep = (depthFar - depthOffset) / 65534.0f;		
		}
		
		// Repeated when a texture turns out to have alpha and the triangles must be re-sorted.
		while (true) {
			if (! GEOMETRY_ACCELERATION || sceneChanged) {
				sortTriangles(g.newTri);
			}
			
			g.newTri = false;			
			
			// Frame rate hysteresis with a limit of 10: a rate of 8 goes low, and leaving low
			// needs 15 or more. High starts above 2 * sensitivity * limit and holds above
			// sensitivity * limit; a slow frame while high clears both states. Low frames render
			// in fast mode and skip the edge blend.
			double frameRate = (Double) blackboard.getGlobal("Meson.frameRate", Double.class);
			Double minFPS = (Double) blackboard.getGlobal(minFPSKey, Double.class);
			
			double fpsLimit = minFPS.doubleValue();
			if (lowFps) {
				fpsLimit *= 1.5;
			}

			lowFps = frameRate < fpsLimit;

			if (highFps) {
				if (lowFps) {
					highFps = false;
					lowFps = false;
				} else {
					highFps = frameRate > fpsSensitivity*fpsLimit;
				}
			} else {
				highFps = frameRate > 2*fpsSensitivity*fpsLimit;			
			}

			if (lowFps) {
				fpsSensitivity = 2;
			}

			if (highFps) {
				fpsSensitivity = 1;
			}
			
			// A full render samples at pixel centres; only accumulation passes jitter.
			jitterY = 0;
			jitterX = 0;
			
			// The shadow pass marks covered texels, the blur counts neighbours, and the shadow
			// raster is marked dirty.
			if (updateShadow && shadowPixels != null) {
				renderPass(shadowPixels, null, null, null, true, true);
				blurShadowPixels();
				blackboard.setGlobal(shadowRaster.getInst() + ".dirtyBits", "_SELF");
			}
			
			// A RESORT message starts the loop again, which classifies and sorts anew where
			// sorting applies.
			try {
				renderPass(raster.getPixels(), omCodes, zBufferCopy, zBuffer, lowFps, false);
			} catch (RuntimeException ex) {
				if (ex.getMessage() == MesonScene.RESORT_MESSAGE) {
					continue;
				}
				throw ex;
			}

			// The z-buffer edge blend runs only for software renders at a good frame rate with
			// antialiasing on.
			if (aa && ! noAntialias && ! lowFps && ! illustrationMode && ! glHookDrawn && ! hasGlHook()) {
				applyEdgeAntialias();
			}

			updateHotSpots(true);
			// Leaving renderInterrupted false lets idle calls accumulate antialias samples; low
			// memory or antialiasing off keeps them stopped.
			renderInterrupted = MesonApplet.lowMemory() || ! aa;
			repaintPending = false;
			blackboard.invoke(repaintKey, "");

			long t1 = blackboard.getTimeMicros();
			repaintIssueTime = t1;
			preparationTime = Blackboard.mix(preparationTime, t1 - startTime);
			sceneChanged = false;
			
			// After an accelerated update the software pass supplies depth and flags.
			if (geometryUpdated) {
				needsPixelCopy = true;
				projectionWritten = true;
				renderPass(raster.getPixels(), omCodes, zBufferCopy, zBuffer, false, false);
				geometryUpdated = false;
			}
				
			return;
		}
	}

	/**
	 * Projects two world points and returns the first one's screen y minus the second one's;
	 * looking nearly straight down gives 1000 and straight up gives 0.
	 */
	public float getFloorInclination(final float x0, final float y0, final float z0, final float x1, final float y1, final float z1) {
		float wh = size.width * cameraTransform[12];
		float cx = size.width * cameraTransform[13];
		float cy = size.height * cameraTransform[14];
		
		MatMath.matMul(x0, y0, z0, cameraTransform, projectionBuffer, 0);
		float projectedY0 = cy - wh/projectionBuffer[2]*projectionBuffer[1];
		
		MatMath.matMul(x1, y1, z1, cameraTransform, projectionBuffer, 0);
		float projectedY1 = cy - wh/projectionBuffer[2]*projectionBuffer[1];
		
		float floorInclination = (projectedY0 - projectedY1);
		
		// Looking straight down or up
		if (camPhi < -89.99f) floorInclination = 1000;
		if (camPhi > 89.99f) floorInclination = 0;

		return floorInclination;
	}

	private float jitterX = 0;

	private float jitterY = 0;

	/**
	 * Adds one grid sample per call, ignoring interruptions, until 2^logLimit are accumulated, and
	 * returns true once complete; logLimit 2 means 4 samples.
	 */
	public boolean renderAntialias(int logLimit) {
		int limit = 1 << logLimit;
		if (accumulatedPasses < limit) accumulateSample(true, logLimit);
		return accumulatedPasses == limit;
	}

	/**
	* Get an antialiased pixel's color from the accumulator.
	*
	* @param x The column of the pixel
	* @param y The row of the pixel
	* @param oversample log2 of the accumulator pixels per output pixel side
	* @param argbPre receives premultiplied alpha, red, green, blue in 0 to 1
	*/
	public void getAAPixel(int x, int y, int oversample, double[] argbPre) {
		// Sums a 2^oversample square block of accumulator cells and divides by 255 times the pass
		// count times the block size. Example: 4 passes and oversample 1 sum 4 cells and divide by
		// 255 * 16.
		long p = 0;
		int stride = size.width;

		 for (int j=0; j<1 << oversample; j++) {
			for (int i=0; i<1 << oversample; i++) {
				int idx = (x << oversample) + i + ((y << oversample) + j) * stride;
				p+= accumulator[idx];
			}
		 }

		double div = 1D/(255D * (accumulatedPasses << (oversample + oversample)));
		argbPre[0] = (double) (p >>> 48) * div;
		argbPre[1] = (double) ((p >> 32) & 0xFFFF) * div;
		argbPre[2] = (double) ((p >> 16) & 0xFFFF) * div;
		argbPre[3] = (double) (p & 0xFFFF) * div;
	}

	/**
	* Blend the pixels along the silhouette edges found in the z-buffer.
	*/
	private void applyEdgeAntialias() {
		// Scans z-buffer coverage and, for each of the four neighbour directions, follows runs of
		// covered pixels that border empty ones. A state machine per direction (0 outside, 1 run
		// begun beside an empty neighbour, 2 covered beside covered, 3 run begun where the
		// neighbour turned empty) calls blendEdge when a run ends. Above and below runs go along
		// the row in locals; right and left runs go down columns in topFlags and bottomFlags.
		int[] pixel = raster.getPixels();
		short[] zbuf = zBuffer;
		int width = size.width;
		int height = size.height;
		int pix = 0;

		int[] topFlags = this.topFlags;
		int[] bottomFlags = this.bottomFlags;
		for (int i=0; i<width; i++) {
			bottomFlags[i] = 0;
			topFlags[i] = 0;
		}

		for (int row=0; row<height; row++) {
			int flag;
			int topState = 0;
			int bottomState = 0;
			int topMarker = 0;
			int bottomMarker = 0;

			for (int col=0; col<width; col++, pix++) {
				boolean thisFore = zbuf[pix] != 0;
				int state = topState;
				int marker = topMarker;

				// At the image border a pixel is its own neighbour, so border pixels see their own
				// coverage.
				int nextPix = (row == 0) ? pix : pix-width;

				// Check the neighbours above, below, right and left in turn
				for (int i=0; i<4; i++) {
					boolean adjFore = zbuf[nextPix] != 0;

					switch (state) {
					case 0:
						if (thisFore) {
							state = adjFore ? 2 : 1;
							marker = pix;
						}
						break;

					case 1:
						if (! thisFore) {
							blendEdge(pixel, i < 2, 0, 0, marker, pix+1, nextPix-pix);
							state = 0;
						} else if (adjFore) {
							blendEdge(pixel, i < 2, 0, 1, marker, pix, nextPix-pix);
							state = 2;
						}
						break;

					case 2:
						if (! adjFore) {
							state = 3;
							marker = pix;
						}
						break;

					case 3:
						if (! thisFore) {
							blendEdge(pixel, i < 2, 1, 0, marker, pix+1, nextPix-pix);
							state = 0;
						} else {
							if (adjFore) {
								blendEdge(pixel, i < 2, 1, 1, marker, pix, nextPix-pix);
								state = 2;
							}
						}
						break;
					}

					switch (i) {
					case 0:	// Above
						topState = state;
						topMarker = marker;
						state = bottomState;
						marker = bottomMarker;
						nextPix = (row == height - 1) ? pix : pix+width;
						break;

					case 1:	// Below
						bottomState = state;
						bottomMarker = marker;
						flag = topFlags[col];
						state = flag & 3;
						marker = flag >>> 2;
						nextPix = (col == width - 1) ? pix : pix+1;
						break;

					case 2:	// Right
						topFlags[col] = marker<<2 | state;
						flag = bottomFlags[col];
						state = flag & 3;
						marker = flag >>> 2;
						nextPix = (col == 0) ? pix : pix-1;
						break;

					case 3:	// Left
						bottomFlags[col] = marker<<2 | state;
						break;
					}
				}
			}

		}
	}

	/**
	 * Blends a run of pixels with the pixels blendWith away across the edge. A run of one is
	 * blended half and half. Different end alphas ramp linearly, spreading the remainder of 255:
	 * four pixels get 31, 94, 158 and 221. Equal end alphas ramp by 128 over the length towards
	 * the run's middle and back.
	 */
	private void blendEdge(int[] pixel, boolean doRow, int fromAlpha, int toAlpha, int fromPix, int toPix, int blendWith) {
		int dpix = toPix-fromPix;
		int pstep;

		if (doRow) {
			pstep = 1;
		} else {
			pstep = size.width;
			dpix /= pstep;
		}

		if (dpix == 1) {
			pixel[fromPix] = blendPixel(128, pixel[fromPix], pixel[fromPix+blendWith]);
		} else if (fromAlpha != toAlpha) {
			// Ramp alpha from one end of the run to the other
			int alpha, incr;

			incr = 255 / dpix;
			alpha = incr >> 1;
			int stepExtra = 255 - incr * dpix;
			if (stepExtra == 0) {
				stepExtra = -1;
			} else {
				stepExtra = 1+dpix/stepExtra;
			}
			int incrExtra = 1;

			if (fromAlpha == 1) {
				alpha = 255-alpha;
				incr =- incr;
				incrExtra =- incrExtra;
			}

			int i=fromPix;
			for (int j = 0; i < toPix; j++) {
				if (j == stepExtra) {
					alpha+= incrExtra;
					j = 0;
				}

				pixel[i] = blendPixel(alpha, pixel[i], pixel[i+blendWith]);
				i+= pstep;
				alpha+= incr;
			}
		} else {
			// Ramp alpha towards the middle of the run and back
			int alpha, incr;
			incr = 128 / dpix;
			alpha = incr >> 1;

			if (fromAlpha == 1) {
				alpha = 255-alpha;
				incr =- incr;
			}

			int i;
			int halfLo = fromPix + toPix - 1 >> 1;
			int halfHi = fromPix + toPix >> 1;
			int incr0 = incr;

			for (i=fromPix; i<toPix;) {
				pixel[i] = blendPixel(alpha, pixel[i], pixel[i+blendWith]);
				if (i == halfHi) {
					incr =- incr0;
				} else if (i == halfLo) {
					incr = 0;
				}

				i+= pstep;
				alpha+= incr;
			}
		}
	}

	/**
	 * Weights pixel by alpha against blendWith by 255 minus alpha, divided by 256; an empty pixel
	 * or alpha 0 gives the neighbour, alpha 255 the pixel, and an empty neighbour fades the pixel
	 * out. A result with zero alpha becomes 0.
	 */
	private static int blendPixel(int alpha, int pixel, int blendWith) {
        if (pixel == 0 || alpha <= 0) {
        	return blendWith;
        }
        if (alpha >= 255) {
        	return pixel;
        }
        
		int a, r, g, b;

		if (blendWith == 0) {
			a = (pixel >>> 24) * alpha >> 8;
			r = ((pixel >> 16) & 0xFF) * alpha >> 8;
			g = ((pixel >> 8) & 0xFF) * alpha >> 8;
			b = (pixel & 0xFF) * alpha >> 8;
		} else {
			int beta = 255-alpha;
			a = ((pixel >>> 24) * alpha + (blendWith >>> 24) * beta)>>8;
			r = (((pixel >> 16) & 0xFF) * alpha + ((blendWith >> 16) & 0xFF) * beta)>>8;
			g = (((pixel >> 8) & 0xFF) * alpha + ((blendWith >> 8) & 0xFF) * beta)>>8;
			b = ((pixel & 0xFF) * alpha + (blendWith & 0xFF) * beta)>>8;
		}
		
		if (a == 0) {
			return 0;
		} else {
			return a<<24 | r<<16 | g<<8 | b;
		}
	}


	/**
	* Find the objects that get their alpha from a given object ID.
	*
	* @param id the object ID
	* @return -1 terminated array of object indices, reused between calls
	*/
	private int[] findAlphaObjects(String id) {
		int cnt= 0;

		if (this.geometry != null) {
			ObjectRuntime[] o = this.geometry.obj;
			for (int i=0; i<o.length; i++) {
				if (o[i].getsAlphaFrom(id)) alphaFromObjects[cnt++] =i;
			}
		}
		alphaFromObjects[cnt] =-1;
		return alphaFromObjects;
	}

	public void renderPhoto(String id) {
	}

	public void renderLine(String id, float radius, float angleSensitivity, int lineColor, int fillColor) {
	}

	/**
	 * Linear depth between a pixel and its right neighbour; 0 when either is empty.
	 */
	private float interpolateDepthX(float xf, int y, short[] zbuf) {
		int x = (int) xf;
		int row = y * size.width;

		float a = readDepth(zbuf, row + x);
		if (a == 0) return 0.0f;

		float b = readDepth(zbuf, row + x + 1);
		if (b == 0) return 0.0f;

		float g = xf - x;
		return a*(1-g) + b*g;
	}

	/**
	 * Linear depth between a pixel and the one below it; 0 when either is empty.
	 */
	private float interpolateDepthY(int x, float yf, short[] zbuf) {
		int y = (int) yf;
		int w = size.width;
		int row = y * w;

		float a = readDepth(zbuf, row + x);
		if (a == 0) return 0.0f;

		float b = readDepth(zbuf, row + x + w);
		if (b == 0) return 0.0f;

		float g = yf - y;
		return a*(1-g) + b*g;
	}

	private int edgeFlag(int[] flags, int idx, int omCode, short[] zbuf, float z) 
	{
		// EDGE_NONE_CODE for an empty pixel, otherwise EDGE_FOUND_CODE.
		float zb = readDepth(zbuf, idx);
		if (zb == 0) return MesonScene.EDGE_NONE_CODE;
		return MesonScene.EDGE_FOUND_CODE;
	}

	/**
	* Draw illustration lines where the surface ends or creases.
	*/
	private void drawIllustrationLines(int[] pixel, int[] flags, short[] zbuf) {
		// For each interior covered pixel, samples depth r pixels away on four sides, r being the
		// line thickness projected at the pixel's depth (wh 500, thickness 0.01, depth 5 give 1
		// pixel). Any empty sample draws a silhouette line. With both samples of an axis covered,
		// they are rebuilt in camera space and a crease line is drawn when the angle at the pixel
		// is acute or its squared cosine is under the threshold.
		if (pixel == null || zbuf == null) return;

		int width = size.width;
		int height = size.height;

		float wh = width * cameraTransform[12];
		float inv_wh = 1/wh;
		float maxW = width - 1;
		float maxH = height - 1;

		float cx = width * cameraTransform[13], cy = height * cameraTransform[14];

		for (int y=1; y<height-1; y++) {
			int row = y*width;

			for (int x=1; x<width-1; x++) {
				int obj = 0;
				int omcode = 0;

				// Line thickness in pixels at this depth
				float whr = wh * illustrationThickness;
				if (whr == 0) continue;

				float threshold = illustrationThreshold;
				int lineColor = illustrationLineColor;

				float z = readDepth(zbuf, row + x);
				if (z == 0) continue;

				float r = whr * z;
				float n = x - r;
				int flagL = n < 1 ? MesonScene.EDGE_OUTSIDE : edgeFlag(flags, row + (int) n, omcode, zbuf, z);

				drawEdge: {
					if (flagL == MesonScene.EDGE_NONE_CODE) break drawEdge;

					n = x + r + 1;
					int flagR = n > maxW ? MesonScene.EDGE_OUTSIDE : edgeFlag(flags, row + (int) n, omcode, zbuf, z);
					if (flagR == MesonScene.EDGE_NONE_CODE) break drawEdge;

					n = y - r;
					int flagU = n < 1 ? MesonScene.EDGE_OUTSIDE : edgeFlag(flags, x + width * (int) n, omcode, zbuf, z);
					if (flagU == MesonScene.EDGE_NONE_CODE) break drawEdge;

					n = y + r + 1;
					int flagD = n > maxH ? MesonScene.EDGE_OUTSIDE : edgeFlag(flags, x + width * (int) n, omcode, zbuf, z);
					if (flagD == MesonScene.EDGE_NONE_CODE) break drawEdge;

					float z0 = 1/z;
					float x0 = (x - cx) * z0 * inv_wh;
					float y0 = (cy - y) * z0 * inv_wh;

					if (flagL == MesonScene.EDGE_FOUND_CODE && flagR == MesonScene.EDGE_FOUND_CODE) {
						// Crease test across the left and right sides
						float z1 = 1 / interpolateDepthX(x - r, y, zbuf);
						float s = z1 * inv_wh;
						float x1 = (x - r - cx) * s;
						float y1 = (cy - y) * s;

						float z2 = 1 / interpolateDepthX(x + r, y, zbuf);
						s = z2 * inv_wh;
						float x2 = (x + r - cx) * s;
						float y2 = (cy - y) * s;

						float dot = (x2-x0)*(x1-x0)+(y2-y0)*(y1-y0)+(z2-z0)*(z1-z0);
						if (dot > 0) break drawEdge;

						float m1 = (x1 - x0) * (x1 - x0) + (y1 - y0) * (y1 - y0) + (z1 - z0) * (z1 - z0);
						float m2 = (x2 - x0) * (x2 - x0) + (y2 - y0) * (y2 - y0) + (z2 - z0) * (z2 - z0);
						if (dot*dot < m1*m2*threshold) break drawEdge;
					}

					// A flat horizontal pair still needs the vertical pair; a vertical sample
					// outside the image draws nothing.
					if (flagU != MesonScene.EDGE_FOUND_CODE || flagD != MesonScene.EDGE_FOUND_CODE) continue;

					// Crease test across the top and bottom sides
					float z1 = 1 / interpolateDepthY(x, y - r, zbuf);
					float s = z1 * inv_wh;
					float x1 = (x - cx) * s;
					float y1 = (cy - (y - r)) * s;

					float z2 = 1 / interpolateDepthY(x, y + r, zbuf);
					s = z2 * inv_wh;
					float x2 = (x - cx) * s;
					float y2 = (cy - (y + r)) * s;

					float dot = (x2-x0)*(x1-x0)+(y2-y0)*(y1-y0)+(z2-z0)*(z1-z0);
					if (dot > 0) break drawEdge;

					float m1 = (x1 - x0) * (x1 - x0) + (y1 - y0) * (y1 - y0) + (z1 - z0) * (z1 - z0);
					float m2 = (x2 - x0) * (x2 - x0) + (y2 - y0) * (y2 - y0) + (z2 - z0) * (z2 - z0);
					if (!(dot*dot < m1*m2*threshold)) continue;
				}

				// Draw the line color over the pixel
				int t = lineColor;
				int curPix = pixel[row + x];
				if ((curPix & 0xFF000000) != 0) {
					int backBeta = 255 - (curPix >>> 24);
					int foreBeta = 255 - (t >>> 24);
					int rr = ((t >> 16) & 0xFF) + ((foreBeta * ((curPix >> 16) & 0xFF)) >> 8);
					int gg = ((t >> 8) & 0xFF) + ((foreBeta * ((curPix >> 8) & 0xFF)) >> 8);
					int bb = (t & 0xFF) + ((foreBeta * (curPix & 0xFF)) >> 8);
					t = (255 - ((foreBeta * backBeta) >> 8)) << 24 | (rr << 16) | (gg << 8) | bb;
				}
				pixel[row + x] = t;
			}
		}
	}

	/**
	 * Counts covered markers among each interior texel, its left and right neighbours and those
	 * above and below into bits 28 to 30; five covered cells give 5 << 28. The row above already
	 * carries count bits from 28 up, but they sit above the 3-bit mask and cannot carry into it,
	 * and p0 and p1 keep the left values from before they changed.
	 */
	private void blurShadowPixels() {
		int w = shadowSize.width;
		int h = shadowSize.height;
		int[] p = shadowPixels;

		for (int y=1; y<h-1; y++) {
			// Count the covered neighbours into the top bits
			int row = y*w;
			int p0 = p[row];
			int p1 = p[row+1];
			for (int x=1; x<w-1; x++) {
				int p2 = p[row+x+1];
				p[row+x]|=
					((p0+p1+p2)
					+ p[row+x-w]
					+ p[row+x+w]
					& 0x7) << 28;
				p0=p1;
				p1=p2;
			}
		}
	}

	/**
	 * Projects each HotSpotRT instance of this runtime, writes its screen position, radius and
	 * visibility, and sets mouseHover from the 3D distance between its centre and the surface
	 * under the mouse. Assignments are batched into setGlobals calls.
	 */
	private void updateHotSpots(boolean projectionChanged) throws MesonException {
		if (GEOMETRY_ACCELERATION) {
			runtime.updateGeometryBuffer(geometry, true);
		}
		
		float wh = size.width * cameraTransform[12];
		float cx = size.width * cameraTransform[13];
		float cy = size.height * cameraTransform[14];
		// Hover needs the scene enabled, a non-negative layer and the mouse over a covered pixel,
		// whose depth gives the mouse point in camera space.
		boolean isEnabled = blackboard.getGlobal(enabledKey, String.class) == "true"
			&& getFloatAttribute(instance, ".layer") >= 0;

		float mouseX = 0, mouseY = 0, mouseZ = 0;
		if (isEnabled) {
			int mx = (int) getFloatAttribute(instance, ".mouseX");
			int my = (int) getFloatAttribute(instance, ".mouseY");
			if (mx < 0 || mx >= size.width || my < 0 || my >= size.height) {
				isEnabled = false;
			} else {
				mouseZ = readDepth(zBuffer, mx + size.width * my);
				if (mouseZ == 0) {
					isEnabled = false;
				} else {
					mouseZ = 1/mouseZ;
					float z_wh = mouseZ / wh;
					mouseX = (mx - cx) * z_wh;
					mouseY = (cy - my) * z_wh;
				}
			}
		}

		FastVector hotSpots = blackboard.getInstances("HotSpotRT");
		ObjectRuntime lastObj = null;

		Object[] assignBuf = new Object[hotSpots.size()*14];
		int assignCnt = 0;
		final int assignLim = 63;
		Vector distance = null;
		Vector ref = null;

		final boolean increasedSensitivityRadius = MesonApplet.CLIENT_IS_iPAD || MesonApplet.HEADLESS_MODE;
		if (increasedSensitivityRadius) {
			distance = new Vector();
			ref = new Vector();
		}

		for (int i=0; i<hotSpots.size(); i++) {
			String h = (String)hotSpots.get(i);
			// On a render, projections are written only for hot spots that update every frame, and
			// others are set invisible and not hovered; an idle call writes them once after a
			// render.
			boolean writeProjection = (projectionChanged && blackboard.getGlobal(blackboard.newStringPair(h, ".updateEveryFrame"), String.class) == "true")
				|| (! projectionChanged && projectionWritten);
			// The HotSpot name joins the scene's short name and the part of h after its first dot.
			String hotSpot = ("HotSpot." + shortName + "_" + h.substring(1+h.indexOf('.'))).intern();

			if (projectionChanged && ! writeProjection) {
				if (blackboard.getGlobal(blackboard.newStringPair(hotSpot, ".visible"), String.class) == "true") {
					assignBuf[assignCnt++] = blackboard.newStringPair(hotSpot, ".visible");
					assignBuf[assignCnt++] = "false";
					assignBuf[assignCnt++] = blackboard.newStringPair(hotSpot, ".mouseHover");
					assignBuf[assignCnt++] = "false";
				}
				continue;
			}

			FastVector loc = (FastVector)blackboard.getGlobal(blackboard.newStringPair(h, ".location"), FastVector.class);
			boolean alwaysVisible = "true" == blackboard.getGlobal(blackboard.newStringPair(h, ".alwaysVisible"), String.class);
			// The evaluated location holds the runtime, the object, the local x, y, z and the
			// radius.
			loc = blackboard.evaluate(loc, evaluateTypesSceneObject);
			if (loc.get(0) != runtime) continue;
			ObjectRuntime obj = (ObjectRuntime) loc.get(1);
			if (obj == null) continue;

			if (obj != lastObj) {
				MatMath.compose(cameraTransform, geometry.world4x3[obj.index], composedTransform);
				lastObj = obj;
			}

			float x, y, z, r;
			MatMath.matMul(((Double)loc.get(2)).floatValue(), ((Double)loc.get(3)).floatValue(), ((Double)loc.get(4)).floatValue(), composedTransform, hotSpotPosition, 0);

			r = ((Double)loc.get(5)).floatValue();
			boolean visible = alwaysVisible;
			boolean hover = false;

			if (writeProjection) {
				assignBuf[assignCnt++] = blackboard.newStringPair(hotSpot, ".parent");
				assignBuf[assignCnt++] = instance;

				z = hotSpotPosition[2];
				float wh_az = wh / z;

				x = cx + wh_az * hotSpotPosition[0];
				y = cy - wh_az * hotSpotPosition[1];

				assignBuf[assignCnt++] = blackboard.newStringPair(hotSpot, ".x");
				assignBuf[assignCnt++] = new Double(x);
				assignBuf[assignCnt++] = blackboard.newStringPair(hotSpot, ".y");
				assignBuf[assignCnt++] = new Double(y);
				assignBuf[assignCnt++] = blackboard.newStringPair(hotSpot, ".z");
				assignBuf[assignCnt++] = new Double(z);
				assignBuf[assignCnt++] = blackboard.newStringPair(hotSpot, ".radius");
				assignBuf[assignCnt++] = new Double(wh_az * r);

				int ix = (int) x;
				int iy = (int) y;
				// Visible when the surface depth at the projected centre lies within the radius of
				// the centre's depth and the flags there show the same object.
				if (! alwaysVisible && ix >= 0 && iy >= 0 && ix < size.width && iy < size.height) {
					int pickIdx = ix + iy * size.width;
					float zb = readDepth(zBuffer, pickIdx);
					if (zb == 0) {
						visible = false;
					} else {
						zb = 1/zb;
						visible = (z - r < zb) && (zb < z + r);
						if (visible && geometry.omObj[omCodes[pickIdx]>>>FLAG_OM_CODE_SHIFT] != obj) {
							// Another object covers the hot spot
							visible = false;
						}
					}
				}

				assignBuf[assignCnt++] = blackboard.newStringPair(hotSpot, ".visible");
				assignBuf[assignCnt++] = visible ? "true" : "false";
			} else {
				visible = blackboard.getGlobal(blackboard.newStringPair(hotSpot, ".visible"), String.class) == "true";
			}

			if (visible && isEnabled) {
				x = hotSpotPosition[0]-mouseX;
				y = hotSpotPosition[1]-mouseY;
				z = hotSpotPosition[2]-mouseZ;

				float dist2 = x*x+y*y+z*z;
				// With increasedSensitivityRadius the hover radius is three times larger, and
				// hovered hot spots are collected so only the nearest keeps hovering.
				if (increasedSensitivityRadius) {
					hover = dist2 < 9*r*r;

					if (hover) {
						distance.addElement(new Float(dist2));
						ref.addElement(blackboard.newStringPair(hotSpot, ".mouseHover"));
					}
				} else {
					hover = dist2 < r*r;
				}
			}

			assignBuf[assignCnt++] = blackboard.newStringPair(hotSpot, ".mouseHover");
			assignBuf[assignCnt++] = hover ? "true" : "false";

			// The batch is flushed after more than 63 values; one hot spot adds at most 14, within
			// the buffer's 14 per hot spot.
			if (assignCnt > assignLim) {
				blackboard.setGlobals(assignBuf, assignCnt);
				assignCnt = 0;
			}
		}

		blackboard.setGlobals(assignBuf, assignCnt);
		// All hovered hot spots but the nearest are set back to not hovering.
		if (increasedSensitivityRadius && distance.size() > 1) {
			// Keep only the closest hovered hot spot
			assignCnt = 0;
			float minDist = ((Float)distance.elementAt(0)).floatValue();
			Object closest = ref.elementAt(0);

			for (int j=1; j<distance.size(); j++) {
				float d = ((Float)distance.elementAt(j)).floatValue();
				if (d < minDist) {
					assignBuf[assignCnt++] = closest;
					assignBuf[assignCnt++] = "false";
					minDist = d;
					closest = ref.elementAt(j);
				} else {
					assignBuf[assignCnt++] = ref.elementAt(j);
					assignBuf[assignCnt++] = "false";
				}
			}

			blackboard.setGlobals(assignBuf, assignCnt);
		}		
	}

	/**
	 * Adds one jittered sample per idle call once five idle calls passed without interruption or
	 * pause, until 2^aaPower samples exist (aaPower 3 gives 8).
	 */
	private void maybeStartAntialias() {
		if (renderInterrupted || pauseAntialias || idlePasses < MesonScene.STABLE_PASS_COUNT) return;
		if (accumulatedPasses >= (1 << ((Double)blackboard.getGlobal(aaPowerKey, Double.class)).intValue())) return;
		accumulateSample(false, -1);
	}

	/**
	 * Allocated on first use at the raster's size; resetBuffers drops them when the size changes.
	 */
	private void ensureAccumulators() {
		if (accumulator == null) {
			int len = raster.getPixels().length;
			accumulator = new long[len];
			pixelBuffer = new int[len];
			zBufferBack = new short[len];
			alphaBuffer = new int[len];
		}
	}

	/**
	 * Renders one jittered sample into pixelBuffer and adds it to the accumulator. logLimit -1
	 * takes the next offset from the static table; otherwise samples lie on a grid: logLimit 2
	 * gives a 2 by 2 grid with jitter 0.25 or 0.75 on each axis.
	 */
	private void accumulateSample(boolean ignoreStopFlag, int logLimit) {
		ensureAccumulators();

		if (logLimit == -1) {
			jitterX = sampleOffsetX[accumulatedPasses];
			jitterY = sampleOffsetY[accumulatedPasses];
		} else {
			// Sample positions on a regular grid
			int resX = logLimit >> 1, resY = logLimit-resX;
			int sampX = 1<<resX;
			float stepX = (1<<(4-resX)) * 0.0625f;
			int sampY = 1<<resY;
			float stepY = (1<<(4-resY)) * 0.0625f;

			jitterX = (accumulatedPasses & (sampX-1)) * stepX - (sampX-1)*stepX*0.5f;
			jitterY = (accumulatedPasses >> resX) * stepY - (sampY-1)*stepY*0.5f;
			jitterX += 0.5f;
			jitterY += 0.5f;
		}

		accumulatedPasses++;
		// An abandoned pass takes back the count and restarts the idle wait.
		if (! renderPass(pixelBuffer, alphaBuffer, serialZBuffer, zBufferBack, false, false)) {
			// Try again later
			accumulatedPasses--;
			idlePasses = 0;
			return;
		}

		// Accumulate 16 bits per channel
		int len = pixelBuffer.length;
		long p;
		int ip;

		// The first sample sets the sums: alpha moves to bits 48 to 55, red to 32 to 39, green to
		// 16 to 23, blue stays at 0 to 7, each in its own 16-bit field with room for 256 samples
		// of 255. Empty pixels store 0.
		if (accumulatedPasses == 1) {
			for (int i=0; i<len; i++) {
				if (! ignoreStopFlag && renderInterrupted) return;
				p = pixelBuffer[i];
				long alpha = p&0xFF000000L;
				if (alpha == 0) {
					accumulator[i] = 0;
				} else {
					accumulator[i] = alpha<<24 | (p&0xFF0000L)<<16 | (p&0xFF00L)<<8 | (p&0xFFL);
				}
			}
			return;
		}

		// Between powers of two the sample is only added; empty sample pixels add nothing but
		// still count in the divisor.
		int lg2 = log2Table[accumulatedPasses];
		if (lg2 == 0) {
			for (int i=0; i<len; i++) {
				if (! ignoreStopFlag && renderInterrupted) return;
				ip = pixelBuffer[i];
				if ((ip & 0xFF000000) != 0) {
					p = ip;
					accumulator[i]+= (p&0xFF000000L)<<24 | (p&0xFF0000L)<<16 | (p&0xFF00L)<<8 | (p&0xFFL);
				}
			}
			return;
		}

		// At a power of two passes, show the average
		for (int i=0; i<len; i++) {
			long a;

			if (! ignoreStopFlag && renderInterrupted) return;
			ip = pixelBuffer[i];
			a = accumulator[i];
			if ((ip & 0xFF000000) != 0) {
				p = ip;
				a+= (p&0xFF000000L)<<24 | (p&0xFF0000L)<<16 | (p&0xFF00L)<<8 | (p&0xFFL);
				accumulator[i] = a;
			}

			// Shifting by log2 of the count averages each channel: red 200, 200, 100, 100 sum to
			// 600, which shifted by 2 gives 150. Pixels averaging zero alpha keep the last sample.
			int alpha = (int) (~0xFFFFFFL & a>>>lg2+24);
			if (alpha != 0) pixelBuffer[i] = alpha | 0xFF0000 & (int)(a >> lg2+16) | 0xFF00 & (int)(a >> lg2+8) | 0xFF & (int)(a >> lg2);
		}

		// The averaged pixels become the raster's, and its previous array serves as the next
		// sample buffer; the repaint follows on the next idle call.
		pixelBuffer = raster.swapPixels(pixelBuffer);
		repaintPending = true;
	}

	/**
* @return Hashtable of the IDs of objects drawn backfacing in the last render
*/
	public synchronized Hashtable getBackfacingObjects() {
		// Reads the flags of the last render, so only triangles that wrote depth count.
		Hashtable result = new Hashtable();
		int flag;
		String id;

		for (int i=0; i<omCodes.length; i++) {
			flag = omCodes[i];
			if ((flag & FLAG_BACKFACE) == FLAG_BACKFACE) {
				id = geometry.omObj[flag >>> FLAG_OM_CODE_SHIFT].id;
				result.put(id, id);
			}
		}

		return result;
	}

	/**
* Select the object visible at a pixel in the last render.
*
* @param x X coordinate in screen pixels
* @param y Y coordinate in screen pixels
* @param worldXYZ receives the location in world coordinates
* @param localXYZ receives the location in object coordinates
*
* @return the object visible at <tt>x</tt> and <tt>y</tt>, or null
*/
	public synchronized ObjectRuntime pickObject(int x, int y, float[] worldXYZ, float[] localXYZ) {
		// The object comes from the omCode in the pixel's flags, and the world point goes to
		// object space through the inverse of its world transform.
		if (! pickXYZ(x, y, worldXYZ)) return null;

		if (geometry == null) {
			return null;
		}

		int offset = x + y * size.width;
		if (this.omCodes.length <= offset) {
			return null;
		}

		ObjectRuntime obj = geometry.omObj[omCodes[offset] >>> (FLAG_OM_CODE_SHIFT)];
		if (obj == null) return null;

		MatMath.matMulInverse(worldXYZ[0], worldXYZ[1], worldXYZ[2], geometry.world4x3[obj.index], localXYZ, 0);
		return obj;
	}

	/**
* Returns the material visible at a pixel in the last render.
*/
	public synchronized MaterialRuntime pickMaterial(int x, int y) {
		if (x < 0 || y < 0 || x >= size.width || y >= size.height) return null;

		if (geometry == null) return null;
		int offset = x + y * size.width;
		if (this.omCodes.length <= offset) return null;
		// An empty pixel keeps the cleared code 0, that of the first material drawn; as in
		// pickXYZ, its depth tells it.
		if (readDepth(zBuffer, offset) == 0) return null;

		return geometry.omMat[this.omCodes[offset] >>> (FLAG_OM_CODE_SHIFT)];
	}

	/**
	* Allocate or re-allocate pixel-size buffers.
	*/
	private synchronized void resetBuffers() {
		// Drops the antialias buffers, made again lazily at the new size, and allocates depth,
		// flags and the per-column edge state.
		int pixels[] = raster.getPixels();
		if (pixels == null) return;
		int len = pixels.length;

		accumulator = null;
		pixelBuffer = null;
		zBufferBack = null;
		zBuffer = null;
		omCodes = null;
		zBufferCopy = null;

		zBuffer = new short[len];
		omCodes = new int[len];

		topFlags = new int[size.width];
		bottomFlags = new int[size.width];

		ensureFallbackBuffers(len);
	}

	/**
	* Allocate the zero buffers used to clear rows when Arrays.fill is unavailable.
	*/
	private void ensureFallbackBuffers(int len) {
		// The arrays only grow.
		if (MesonScene.arraysFillIntMethod != null) return;

		if (this.fallbackPixels == null || len > this.fallbackPixels.length) this.fallbackPixels = new int[len];
		if (this.fallbackZBuffer == null || len > this.fallbackZBuffer.length) this.fallbackZBuffer = new short[len];
	}

	/**
	* Set up the shadow raster, if the scene has a shadow.
	*
	* @return true if the shadow is ready
	*/
	private boolean prepareShadow() throws MesonException {
		// Fetched once per runtime: the shadow raster, with one update retried while its size is
		// zero, then its below factor, fixed flag and pixel array.
		if (shadowRaster != null) return true;
		String shadow = (String)blackboard.getGlobal(shadowKey, String.class);
		if (shadow == "") return false;

		MesonRaster r = (MesonRaster) blackboard.getGlobal(blackboard.newStringPair(shadow, ".javaRaster"), MesonRaster.class);
		r.getSize(shadowSize);

		if (shadowSize.width == 0 || shadowSize.height == 0) {
			r.update();
			r.getSize(shadowSize);
			if (shadowSize.width == 0 || shadowSize.height == 0) return false;
		}
		shadowBelow = ((Double) blackboard.getGlobal(blackboard.newStringPair(shadow, ".below"), Double.class)).floatValue();

		shadowFixed = blackboard.getGlobal(blackboard.newStringPair(shadow, ".fixed"), null) == "true";
		shadowPixels = r.getPixels();
		r.setShadowFlag();

		this.shadowRaster = r;

		int len = shadowSize.width * shadowSize.height;
		ensureFallbackBuffers(len);
		return true;
	}

	/**
	 * Whether two triangles overlap in projected screen x (coord 0) or y (coord 1).
	 */
	private boolean rangesOverlap(int a, int b, int coord) {
		int vs = vertStride;
		int off = vs - 2 + coord;

		float bmin, bmax, amin, amax, c;
		bmin = Float.POSITIVE_INFINITY;
		amin = Float.POSITIVE_INFINITY;
		bmax = Float.NEGATIVE_INFINITY;
		amax = Float.NEGATIVE_INFINITY;

		for (int i=0; i<3; i++) {
			c = vertices[off+triangles[i+a]];
			if (c<amin) {
				amin = c;
			}
			if (c>amax) {
				amax = c;
			}
			c = vertices[off+triangles[i+b]];
			if (c<bmin) {
				bmin = c;
			}
			if (c>bmax) {
				bmax = c;
			}
		}

		return ! (amax < bmin || bmax < amin);
	}

	/**
	 * Whether all vertices of other lie on the expected side of test's plane in camera space,
	 * within 1e-4; backside selects the negative side and a backfacing test triangle swaps the
	 * sides.
	 */
	boolean isOnFrontSide(int test, int other, boolean backside) {
		int[] tri = this.triangles;
		float[] vert = this.vertices;

		if ((tri[test+3] & FLAG_BACKFACE) == FLAG_BACKFACE) {
			backside = ! backside;
		}

		int vs = vertStride;
		int p = tri[test] + vs - VERT_AFFINE_OFFSET;
		float px = vert[p];
		float py = vert[1+p];
		float pz = vert[2+p];

		p = tri[test+1] + vs - VERT_AFFINE_OFFSET;
		float qx = vert[p];
		float qy = vert[1+p];
		float qz = vert[2+p];

		p = tri[test+2] + vs - VERT_AFFINE_OFFSET;
		float rx = vert[p];
		float ry = vert[1+p];
		float rz = vert[2+p];

		// Plane normal of the test triangle
		float nx = (qy - py) * (rz - pz) - (ry - py) * (qz - pz);
		float ny = (qz - pz) * (rx - px) - (rz - pz) * (qx - px);
		float nz = (qx - px) * (ry - py) - (rx - px) * (qy - py);

		float mag = (float) Math.sqrt(nx*nx + ny*ny + nz*nz);
		nx /= mag;
		ny /= mag;
		nz /= mag;

		float topt;
		for (int i=0; i<3; i++) {
			topt = nx * (vert[tri[other+i] + vs - VERT_AFFINE_OFFSET] - px)
				+ ny * (vert[tri[other+i] + vs + 1 - VERT_AFFINE_OFFSET] - py)
				+ nz * (vert[tri[other+i] + vs + 2 - VERT_AFFINE_OFFSET] - pz);
			if (RasterGluon.fastAbs(topt) > 1.0E-4f && backside != (topt < 0)) return false;
		}

		return true;
	}

	/**
	* Classify the triangles and build the draw order, sorting alpha triangles by depth.
	*/
	private void sortTriangles(boolean regenerate) {
		// Reclassifies all triangles and builds sortOrder, a list of triangle offsets. Without
		// alpha triangles or the hook the order is plain triangle order. Otherwise
		// partitionTriangles orders unsorted, keyed and culled groups, and the alpha region up to
		// the first culled triangle is depth-sorted by the alpha sorters when the beta pass
		// settings allow.
		GeometryBuffer g = this.geometry;
		if (g.numTri == 0) return;

		hasAlphaTriangles = false;
		hasNonCastingObjects = false;
		int oldExtraTriangles = this.extraTriangles;
		extraVertices = 0;
		extraTriangles = 0;

		// The shadow quad's two triangles and four vertices come first among the extras; splits
		// append after them.
		if (shadowSize.width != 0 && shadowAlpha > 0) {
			// Room for the shadow quad
			extraVertices = 4;
			extraTriangles = 2;
		}

		runFlagScan();

		// The order arrays grow to the buffer's triangle capacity when triangles were regenerated
		// or the extra count changed.
		if (regenerate || oldExtraTriangles != this.extraTriangles) {
			int room = g.tri.length>>2;
			if (this.sortOrder == null || room > sortOrder.length) {
				sortOrder = new int[room];
				sortScratch = new int[room];
				sortKeys = new double[room];
			}
		}

		if (! hasGlHook() && ! hasAlphaTriangles) {
			int room = g.numTri + extraTriangles;
			for (int index=0; index < room; index++) {
				this.sortOrder[index] = (index<<2);
			}
			return;
		}

		// Sets sortStart and sortEnd
		partitionTriangles(0, g.numTri + extraTriangles - 1);

		int start;
		int ntri = g.numTri + extraTriangles;
		// The alpha region starts at the first triangle with non-forced alpha and ends at the
		// first culled one.
		for (start=sortStart; start<ntri; start++) {
			int fl = g.tri[3+this.sortOrder[start]];
			if ((fl & FLAG_ALPHA) == FLAG_ALPHA && (fl & FLAG_FORCE_ALPHA) != FLAG_FORCE_ALPHA) break;
		}
		if (start==ntri) return;

		for (int i=start; i<ntri; i++) {
			int fi = 3 + this.sortOrder[i];
			int f = g.tri[fi];
			if ((f & FLAG_CULLED) == FLAG_CULLED) {
				ntri = i;
				break;
			}
		}

		double t0 = blackboard.getTimeMicros();
		// Sorting runs with the hook only when SKIP_ALPHA_SORT is off and betaPassCount is 0, and
		// without the hook whenever betaPassCount isn't 1.
		if (! SKIP_ALPHA_SORT && hasGlHook() && betaPassCount==0 || (!hasGlHook() && betaPassCount != 1)) {
			if (start < ntri) {
				int maxTriCountForDualCore = 300;

				// Example: 1000 alpha triangles use 1000 / 300 + 1 = 4 cores, capped at the core
				// count. The scanner threads run the sorters while this thread waits, then
				// getSortZ is called on every sorter but the first.
				if (MesonScene.DUAL_CORE_ALPHA_SORT && MesonScene.coreCount > 1 && ntri-start > maxTriCountForDualCore) {
					int usedCores = (ntri-start) / maxTriCountForDualCore + 1;
					if (usedCores > MesonScene.coreCount) {
						usedCores = MesonScene.coreCount;
					}
					if (usedCores != alphaSortCoreCount) {
						for (int i=0; i<usedCores; i++) {
							alphaSorters[i] = new MesonAlphaSort(i, usedCores);
						}
						MesonScene.usedCoresForAlphaSortReport = usedCores;
						alphaSortCoreCount = usedCores;
					}

					try {
						for (int i=0; i<usedCores; i++) {
							alphaSorters[i].init(start, ntri, this.sortOrder, this.triangles, vertices, blackboard, vertStride, sortKeys);
							scanners[i].requestSort();
						}
					
						if (pendingScanTasks > 0) {
							this.waitForScanners();
						}								
						
						for (int i=1; i<usedCores; i++) {
							alphaSorters[i].getSortZ();
						}
					} catch (Exception ex) {
						ex.printStackTrace(System.err);
					}
				} else {
					if (alphaSorter == null) {
						alphaSorter = alphaSorters[0] = new MesonAlphaSort(0, 1);
					}
					alphaSorter.init(start, ntri, this.sortOrder, this.triangles, vertices, blackboard, vertStride, sortKeys);
					alphaSorter.run();
					MesonScene.usedCoresForAlphaSortReport = 1;
					alphaSortCoreCount = 1;
				}
				// quickSortKeys then orders the region's offsets by sortKeys, which the sorters
				// were given, and the result is copied back.
				System.arraycopy(sortOrder, start, sortScratch, 0, ntri-start);
				quickSortKeys(0, ntri-start-1);
				System.arraycopy(sortScratch, 0, sortOrder, start, ntri-start);
			}

			MesonScene.alphaSortTime = Blackboard.mix(MesonScene.alphaSortTime, blackboard.getTimeMicros() - t0);
		} else {
			MesonScene.alphaSortTime = 0;
		}
	}

	/**
	* Compute the flag entry of a triangle: culling, alpha, backface and depth order bits.
	* Triangles crossing the z=1 plane are split into extra triangles.
	*/
	private int classifyTriangle(int index) {
		float[] vert = this.vertices;
		int[] tri = this.triangles;

		int v0 = tri[index];
		int v1 = tri[index+1];
		int v2 = tri[index+2];
		// Only the omCode is kept; all flag bits are recomputed.
		int flag = tri[index + 3] & ~MesonScene.FLAG_OM_CODE_MASK;

		int vs = this.vertStride;
		int aff = vs - VERT_AFFINE_OFFSET;
		int proj = vs - VERT_PROJECTED_OFFSET;

		float p0z = vert[v0+aff+2];
		float p1z = vert[v1+aff+2];
		float p2z = vert[v2+aff+2];

		// A vertex with camera z below 1 is behind the near plane; all three behind culls the
		// triangle.
		boolean p0back = p0z < 1;
		boolean p1back = p1z < 1;
		boolean p2back = p2z < 1;
		if (p0back && p1back && p2back) return flag | FLAG_CULLED;

		boolean hasAlpha;
		boolean backface;
		int omCode = (flag >>> FLAG_OM_CODE_SHIFT);
		if (omCode == MesonScene.FLAG_OM_CODE_SHADOW) {
			hasAlpha = true;
			backface = false;
			flag |= MesonScene.FLAG_FORCE_ALPHA;
		} else {
			MaterialRuntime m = geometry.omMat[omCode].getCurrentMaterial();
			ObjectRuntime o = geometry.omObj[omCode];

			float oAlpha = o.getEffectiveAlpha();
			if (m.alpha == 0 || oAlpha == 0) {
				// Completely transparent
				return flag | FLAG_CULLED;
			}

			backface = m.backface;
			// Alpha comes from compositing, material alpha below 1 or texture pixel alpha. Object
			// alpha alone sets forced alpha, and the object's writeZAlpha then decides
			// FLAG_WRITE_Z.
			hasAlpha = m.composite != 0 || m.alpha != 1 || (m.userData != null && ((MesonRaster)m.userData).hasPixelAlpha());
			if (! hasAlpha && oAlpha != 1) {
				flag |= (FLAG_FORCE_ALPHA | FLAG_WRITE_Z);
				hasAlpha = true;
			}

			if (hasAlpha) {
				if (o.writeZAlpha) {
					flag |= MesonScene.FLAG_WRITE_Z;
				} else {
					flag = flag & ~MesonScene.FLAG_WRITE_Z;
				}
				hasAlphaTriangles = true;
			}
			
			// Draw-last and non-casting objects also need the ordered path, so they set
			// hasAlphaTriangles.
			if (o.drawLast) {
				flag |= FLAG_DRAW_LAST;
				hasAlphaTriangles = true;
			}
			
			if (! o.castShadow) {
				hasAlphaTriangles = true;
				hasNonCastingObjects = true;
			}
		}
		
		// Bits 3-4 and 5-6 record which vertex has the smallest and the largest z. Example: z 5,
		// 3, 4 gives min vertex 1 (value 8) and max vertex 0 (no bits).
		if (hasAlpha) {
			flag |= FLAG_ALPHA;
			if (p1z <= p0z && p1z <= p2z) {
				flag |= (1<<FLAG_MIN_Z_SHIFT);
			} else if (p2z <= p0z && p2z <= p1z) {
				flag |= (2<<FLAG_MIN_Z_SHIFT);
			}
			
			if (p1z >= p0z && p1z >= p2z) {
				flag |= (1<<FLAG_MAX_Z_SHIFT);
			} else if (p2z >= p0z && p2z >= p1z) {
				flag |= (2<<FLAG_MAX_Z_SHIFT);
			}
		}

		if (! p0back && ! p1back && ! p2back) {
			float p0x = vert[v0 + proj];
			float p1x = vert[v1 + proj];
			float p2x = vert[v2 + proj];
			proj+=1;

			float p0y = vert[v0 + proj];
			float p1y = vert[v1 + proj];
			float p2y = vert[v2 + proj];

			float rw = (size.width - 1);
			float rh = (size.height - 1);

			// Entirely off screen
			if ((p0x <= 0
						&& p1x <= 0
						&& p2x <= 0)
				|| (p0x >= rw
						&& p1x >= rw
						&& p2x >= rw)
				|| (p0y <= 0
						&& p1y <= 0
						&& p2y <= 0)
				|| (p0y >= rh
						&& p1y >= rh
						&& p2y >= rh)) {
				return flag | FLAG_CULLED;
			}

			// A negative cross product of the projected edges means reversed winding.
			if ((p2x-p1x)*(p0y-p1y) < (p0x-p1x)*(p2y-p1y)) {
				if (! backface) {
					return flag | FLAG_CULLED | FLAG_BACKFACE;
				}
				flag |= FLAG_BACKFACE;
			}

			return flag;
		}

		// Partly behind: the front part becomes extra triangles and the original is culled.
		splitTriangle(index, p0back, p1back, p2back);
		return flag | FLAG_CULLED;
	}

	/**
* Replace the part of a triangle in front of the plane z=1 by one or two extra triangles.
*/
	private synchronized void splitTriangle(int index, boolean p0back, boolean p1back, boolean p2back) {
		GeometryBuffer g = this.geometry;
		int[] tri = this.triangles;
		// Without room for two more triangles the split is skipped, and only the culled original
		// remains.
		if (((g.numTri + extraTriangles + 1)<<2) >= g.tri.length) return;

		// New triangles and vertices append after the existing extras; the flag is copied and
		// classified later by runFlagScan. Two new vertices are taken in every case.
		int subTri1 = (g.numTri + extraTriangles)<<2;
		extraTriangles++;
		tri[subTri1+3] = tri[index+3];

		int v0 = tri[index];
		int v1 = tri[index+1];
		int v2 = tri[index+2];

		int vs = this.vertStride;

		int newV1 = vs * (g.numVert + extraVertices);
		extraVertices++;
		int newV2 = vs * (g.numVert + extraVertices);
		extraVertices++;

		if ((p0back && p1back && ! p2back)
				||  (p0back && ! p1back && p2back)
				||  (!p0back && p1back && p2back)) {
			// One vertex in front: one triangle
			if (! p0back) {
				tri[subTri1+0] = v0;
				tri[subTri1+1] = newV1;
				tri[subTri1+2] = newV2;

				interpolateVertex(newV1, v1, v0);
				interpolateVertex(newV2, v2, v0);
			} else if (! p1back) {
				tri[subTri1+0] = newV1;
				tri[subTri1+1] = v1;
				tri[subTri1+2] = newV2;

				interpolateVertex(newV1, v0, v1);
				interpolateVertex(newV2, v2, v1);
			} else {
				tri[subTri1+0] = newV1;
				tri[subTri1+1] = newV2;
				tri[subTri1+2] = v2;

				interpolateVertex(newV1, v0, v2);
				interpolateVertex(newV2, v1, v2);
			}
		} else {
			// Two vertices in front: two triangles
			int subTri2 = (g.numTri + extraTriangles)<<2;
			extraTriangles++;
			tri[subTri2+3] = tri[index+3];

			if (p0back) {
				tri[subTri1] = newV1;
				tri[subTri1+1] = v1;
				tri[subTri1+2] = v2;

				tri[subTri2] = newV1;
				tri[subTri2+1] = v2;
				tri[subTri2+2] = newV2;

				interpolateVertex(newV1, v0, v1);
				interpolateVertex(newV2, v0, v2);
			} else if (p1back) {
				tri[subTri1] = v0;
				tri[subTri1+1] = newV1;
				tri[subTri1+2] = v2;

				tri[subTri2] = v0;
				tri[subTri2+1] = newV2;
				tri[subTri2+2] = newV1;

				interpolateVertex(newV1, v1, v2);
				interpolateVertex(newV2, v1, v0);
			} else {
				tri[subTri1] = v0;
				tri[subTri1+1] = v1;
				tri[subTri1+2] = newV1;

				tri[subTri2] = v1;
				tri[subTri2+1] = newV2;
				tri[subTri2+2] = newV1;

				interpolateVertex(newV1, v2, v0);
				interpolateVertex(newV2, v2, v1);
			}
		}
	}

	/**
* Build vertex n at z=1 on the edge from vertex fn to vertex tn, and project it.
*/
	void interpolateVertex(int n, int fn, int tn) {
		// p is the fraction from fn to tn where z reaches 1: z 0.5 and 3 give p = 0.2. Camera x
		// and y are interpolated, z is set to 1, so the projection needs no division. Further
		// attributes are interpolated from slot 6, the texture coordinates, or from slot 0 with
		// the hook.
		float[] vert = this.vertices;
		int vs = vertStride;

		int affineZ = vs - VERT_AFFINE_OFFSET + 2;
		float p = (1-vert[fn+affineZ])/(vert[tn+affineZ]-vert[fn+affineZ]);
		float q = 1-p, f, nax, nay;

		int off = vs - VERT_AFFINE_OFFSET;

		nax = f = vert[tn+off]*p + vert[fn+off]*q;
		vert[n+off] = f; off+=1;
		
		nay = f = vert[tn+off]*p + vert[fn+off]*q;
		vert[n+off] = f; off+=1;

		vert[n+off] = 1;

		float wh = size.width * cameraTransform[12];
		float cx = size.width * cameraTransform[13];
		float cy = size.height * cameraTransform[14];

		off = n + vs - VERT_PROJECTED_OFFSET;

		vert[off++] = cx + wh * nax;
		vert[off++] = cy - wh * nay;

		int startI= 6;
		if (hasGlHook()) startI = 0;
		
		for (int i=startI; i <= vs - VERT_AFFINE_OFFSET; i++) {
			vert[n+i] = vert[tn+i]*p + vert[fn+i]*q;
		}
	}

	/**
* The Z of the triangle's vertex selected by the maximum Z bits of the flag.
*/
	private float selectVertexZ(int index, int flag) {
		// The vertex number 0-2 comes from the two flag bits.
		return vertices[vertStride-VERT_AFFINE_OFFSET+2+triangles[index+(flag>>FLAG_MAX_Z_SHIFT & 0x3)]];
	}

	/**
* The Z of the triangle's vertex selected by the minimum Z bits of the flag.
*/
	private float selectVertexZLow(int index, int flag) {
		return vertices[vertStride-VERT_AFFINE_OFFSET+2+triangles[index+(flag>>FLAG_MIN_Z_SHIFT & 0x3)]];
	}

	/**
	 * @return the sort key of a triangle: 0 if culled, zUnsorted if it needs no sorting
	 */
	private double computeSortKey(int index) {
		// Keys sort descending. 0 sends culled triangles to the end, and zUnsorted draws first in
		// triangle order. Draw-last gets 1e-20, the smallest; the shadow quad 1e20, before all
		// depths; forced alpha 1e10 times (1 + object alpha) minus the nearest z, with more opaque
		// objects first. Other alpha goes by nearest vertex z, farthest first. With the hook,
		// opaque triangles are grouped by omCode.
		GeometryBuffer g = this.geometry;
		int tindex = index<<2;
		int flag = triangles[tindex + 3];
		if ((flag & FLAG_CULLED) == FLAG_CULLED)
			return 0;
		if ((flag & FLAG_DRAW_LAST) == FLAG_DRAW_LAST)
			return 1e-20;

		if (NO_SORT_ON_MIN_Z) {
			if ((flag & ~MesonScene.FLAG_OM_CODE_MASK) == MesonScene.FLAG_NO_OBJECT)
				return 1e+20;
			if ((flag & FLAG_FORCE_ALPHA) == FLAG_FORCE_ALPHA)
				return 1e10 * (1 + g.omObj[flag >>> MesonScene.FLAG_OM_CODE_SHIFT].getEffectiveAlpha()) - selectVertexZLow(tindex, flag);				
		}
		
		if (hasGlHook()) {
			if (NO_SORT_ON_MIN_Z) {
				if ((flag & FLAG_ALPHA) != FLAG_ALPHA) {
					return zUnsorted - 1e25 * (1 + (flag >>> MesonScene.FLAG_OM_CODE_SHIFT));
				}
				if (SKIP_ALPHA_SORT || betaPassCount != 0) {
					return zUnsorted - 1e27 * (1 + (flag >>> MesonScene.FLAG_OM_CODE_SHIFT));
				}
			} else if ((flag & FLAG_ALPHA) != FLAG_ALPHA) {
				return zUnsorted - 1e25 * (1 + (flag >>> MesonScene.FLAG_OM_CODE_SHIFT));
			}
		} else {
			if ((flag & FLAG_ALPHA) != FLAG_ALPHA) {
				return zUnsorted;
			}
		}

		if (NO_SORT_ON_MIN_Z) {
			return selectVertexZLow(tindex, flag);
		} else {
			if ((flag & ~MesonScene.FLAG_OM_CODE_MASK) == MesonScene.FLAG_NO_OBJECT)
				return 1e+20;
			if ((flag & FLAG_FORCE_ALPHA) == FLAG_FORCE_ALPHA)
				return 1e10 * (1 + g.omObj[flag >>> MesonScene.FLAG_OM_CODE_SHIFT]
					.getEffectiveAlpha()) - selectVertexZLow(tindex, flag);
			return selectVertexZLow(tindex, flag);
		}
	}

	/**
	* Put the unsorted triangles first, the culled triangles last and the
	* others sorted by key in between.
	*/
	private void partitionTriangles(int lowIndex, int highIndex) {
		// Unsorted triangles fill sortOrder from the front and culled ones from the back, while
		// keyed ones collect in sortScratch, are sorted and copied in between; every triangle
		// lands in one group, so the keyed block ends exactly where the culled begin. With the
		// hook, sortStart then skips the leading non-alpha keyed triangles.
		int low = lowIndex, high = highIndex;
		int midIndex = 0;

		for (int i=lowIndex; i<=highIndex; i++) {			
			double z = computeSortKey(i);
			if (z == zUnsorted) {
				this.sortOrder[low++] = i << 2;
			} else if (z == 0) {
				this.sortOrder[high--] = i << 2;
			} else {
				sortKeys[midIndex] = z;
				sortScratch[midIndex++] = i << 2;
			}
		}

		sortStart = low;
		sortEnd = high + 1;

		if (midIndex > 1) {
			quickSortKeys(0, midIndex-1);
		}
		System.arraycopy(sortScratch, 0, this.sortOrder, low, midIndex);

		if (hasGlHook()) {
			GeometryBuffer g = this.geometry;
			while (sortStart <= high && (g.tri[this.sortOrder[sortStart] + 3] & FLAG_ALPHA) != FLAG_ALPHA) {
				sortStart++;
			}
		}
	}

	/**
	* Sort the keys in descending order, moving the scratch entries along.
	*/
	private void quickSortKeys(int lowIndex, int highIndex) {
		// Returns at once when the range already descends. Otherwise a middle pivot splits the
		// range by swapping entries out of order around it, and both sides recurse; each swap
		// moves the scratch offset with its key.
		double prev, cur;

		{
			// Already sorted?
			prev = sortKeys[lowIndex];
			int i;
			for (i=lowIndex+1; i<=highIndex; i++) {
				cur = sortKeys[i];
				if (prev < cur)	break;
				prev = cur;
			}

			if (i == highIndex+1) return;
		}

		int lowToHighIndex = lowIndex;
		int highToLowIndex = highIndex;
		int pivotIndex = lowToHighIndex + highToLowIndex >> 1;
		double pivotValue = sortKeys[pivotIndex];
		int newLowIndex = highIndex + 1;
		int newHighIndex = lowIndex - 1;

		while (newHighIndex + 1 < newLowIndex) {
			double lowToHighValue = sortKeys[lowToHighIndex];
			while (lowToHighIndex < newLowIndex && lowToHighValue > pivotValue) {
				newHighIndex = lowToHighIndex++;
				lowToHighValue = sortKeys[lowToHighIndex];
			}

			double highToLowValue = sortKeys[highToLowIndex];
			while (newHighIndex <= highToLowIndex && highToLowValue < pivotValue) {
				newLowIndex = highToLowIndex--;
				highToLowValue = sortKeys[highToLowIndex];
			}

			if (lowToHighIndex == highToLowIndex) {
				newHighIndex = lowToHighIndex;
			} else if (lowToHighIndex < highToLowIndex) {
				if (lowToHighValue <= highToLowValue) {
					double temp = sortKeys[lowToHighIndex];
					sortKeys[lowToHighIndex] = sortKeys[highToLowIndex];
					sortKeys[highToLowIndex] = temp;

					int tempI = sortScratch[lowToHighIndex];
					sortScratch[lowToHighIndex] = sortScratch[highToLowIndex];
					sortScratch[highToLowIndex] = tempI;

					newLowIndex = highToLowIndex;
					newHighIndex = lowToHighIndex++;
					highToLowIndex--;
				}
			}
		}

		if (lowIndex < newHighIndex) quickSortKeys(lowIndex, newHighIndex);
		if (newLowIndex < highIndex) quickSortKeys(newLowIndex, highIndex);
	}
	
	private boolean hasGlHook() {
		// The software renderer is used whenever the hook is unset, illustration mode is on or the
		// display is disabled.
		return MesonScene.glHook != null && !illustrationMode && !displayDisabled;
	}
}
