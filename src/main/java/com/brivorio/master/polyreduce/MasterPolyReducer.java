package com.brivorio.master.polyreduce;

import com.brivorio.formats.vrml97.SmoothingGroupCalculator;
import com.brivorio.i18n.Translator;
import com.brivorio.master.model.FacesModel;
import com.brivorio.master.model.GroupModel;
import com.brivorio.master.model.LODModel;
import com.brivorio.master.model.MapsModel;
import com.brivorio.master.model.MasterDataSource;
import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.MaterialModel;
import com.brivorio.master.model.MeshModel;
import com.brivorio.master.model.ObjectModel;
import com.brivorio.master.model.ObjectsModel;
import com.brivorio.master.model.VertsModel;
import com.brivorio.serialize.XMLOutputStream;
import com.brivorio.ui.progress.ProgressMeter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class MasterPolyReducer
{
	// Flag used to export all objects in a VRML file
	private static boolean EXPORT_VRML97 = false;
	// Flag to assess quality real time performing model
	private static boolean EXPORT_MODEL_T6 = false;

	/**
	 * LOD strategy used while reducing; setLODLevelToReduce changes it.
	 */
	private int lodLevel = 3;

	/** if true, replace mesh only and not LOD */
	private boolean replaceMeshOnly = false;

	static boolean createOuterEdges = true;

	public static boolean PRINT = false;
	public static boolean PRINT_GEOM = false;

	public static final boolean TOTAL_REDUCE = true;

	public static boolean TOTAL_REDUCE_TO_BUDGET = false;

	public static final boolean WELD_VERTICES = true;
	
	public static boolean DONT_INCLUDE_CYLINDERS_INTO_REDUNDANCY_ELIMINATION = true;

	private MasterModel masterModel;
	private MasterDataSource dataSource;
	private ProgressMeter progress;

	// scratch fields
	public int matNo;
	public int[] matCount;
	public int ord;

	private MeshModel currentMesh;
	private FacesModel currentFaces;
	private VertsModel currentVerts;
	public MapsModel mapsModel;

	public static String objectID;

	private int processedFaceTotal = 0;
	private int reducedFaceTotal = 0;

	private int currentFaceCount = 0;

	private Hashtable protectedVerticesByID = new Hashtable();

	private static SpatialRenderer cachedRenderer;

	private static BoundingBox objectBoundingBox;

	private static BoundingBoxBuilder boundingBoxProvider;

	DecimationMesh currentModel;

	/** root node of the object graph */
	private ObjectsModel objects;
	private int progressStep;
	private ReducedObjectCache objectCache = new ReducedObjectCache();

	private String progressLabel = Translator.get(MasterPolyReducer.class,
			"prgPolygonReducing");

	private int initialTriangleCount;

	private int currentTriangleCount;

	/** in radians */
	private double creaseAngleThreshold = Double.NaN;

	public MasterPolyReducer(MasterModel masterModel, MasterDataSource mds)
	{
		this(masterModel, mds, true);
	}

	public MasterPolyReducer(MasterModel masterModel, MasterDataSource mds,
			boolean decimateCylinders)
	{
		// decimateRings is static, so this setting applies to every reducer and decides whether
		// the ring pass runs.
		PolyreducerConstants.decimateRings = decimateCylinders;
		this.masterModel = masterModel;
		this.dataSource = mds;
		// objectID is static, so the public constructors clear the object selection for all
		// instances.
		objectID = null;

		objects = masterModel.getObjects();
		// boundingBoxProvider is static and is replaced on each construction.
		boundingBoxProvider = new BoundingBoxBuilder(masterModel);
	}

	/**
	 * This method is used to select one object
	 * 
	 */
	protected MasterPolyReducer(MasterModel masterModel, MasterDataSource mds,
			boolean decimateCylinders, String objectID)
	{
		PolyreducerConstants.decimateRings = decimateCylinders;
		this.masterModel = masterModel;
		this.dataSource = mds;
		// Assigns the static field, so the selection applies to every instance.
		this.objectID = objectID;

		objects = masterModel.getObjects();
		boundingBoxProvider = new BoundingBoxBuilder(masterModel);
	}

	/**
	 * 
	 * @param degrees
	 */
	public void setCreaseAngleThreshold(double degrees)
	{
		// Degrees to radians; for example 30 gives about 0.5236. Until this is called the
		// threshold stays NaN and no smoothing groups are computed.
		this.creaseAngleThreshold = Math.PI * degrees / 180;
	}

	/**
	 * Returns the master model resulted from the MasterPolyReducer.
	 * 
	 * @see com.brivorio.master.polyreduce.MasterPolyReducer
	 * @see com.brivorio.master.model.MasterModel
	 * 
	 * @return the master model being reduced.
	 */
	public MasterModel getMasterModel()
	{
		return masterModel;
	}

	public static BoundingBox getObjectBoundingBox()
	{
		return objectBoundingBox;
	}

	/**
	 * Sets level of detail for reduction. Reduction will take place on mesh-s of
	 * this level (if exist).
	 * 
	 * @see com.brivorio.master.model.MasterModel
	 * @param lodLevel
	 *          the LOD level to reduce.
	 */
	public void setLODLevelToReduce(int lodLevel)
	{
		this.lodLevel = lodLevel;
	}

	// ***************************************************************************
	// reduce
	// ***************************************************************************

	public void reset()
	{
		protectedVerticesByID = new Hashtable();
		objectCache.reset();
	}

	public boolean isCancelled()
	{
		return progress != null && progress.isInterrupted();
	}

	/**
	 * Reducing polygon count to budget.
	 * 
	 * @see com.brivorio.master.polyreduce.ReductionTuning
	 */
	public boolean reduceToBudget(int budget, ProgressMeter d)
	{
		// initialize bounding box
		// handy if method called without reduce() call first
		if (boundingBoxProvider == null)
			boundingBoxProvider = new BoundingBoxBuilder(masterModel);

		// already low enough
		if (getPolyCount(true) <= budget)
			return true;

		// determine low, med, high bounds
		float fh = 1, fm = 0, fl = 13;
		int pm, ph = 0, pl;
		float TOLERANCE = (float) (1.0 / 8);
		// MAX_ERROR_RATE is relative to the budget; TOLERANCE is a width in factor units.
		double MAX_ERROR_RATE = 0.05;

		// try both bounds first,
		//  if either already decides the result, don't do any more work
		reduce(fh, d);
		// The search assumes a higher factor gives fewer polygons, so factor 1 bounds the count
		// from above and 13 from below. Each reduce call starts over from the original mesh,
		// because reduceObject first drops the previous auto reduced mesh. If even factor 1 meets
		// the budget, no search is needed.
		ph = getPolyCount(false);
		if (ph <= budget)
			return true;
		// If the strongest factor, 13, still leaves more than the budget, the model is left at
		// that reduction and false is returned.
		reduce(fl, d);
		pl = getPolyCount(false);
		if (pl > budget)
			return false;

		// do binary search between fl and fh and
		//  check result vs. budget
		while (true)
		{
			// handle tolerance case
			if ((fl - fh) < TOLERANCE)
				break;

			// try mid way value
			fm = (fh + fl) / 2;
			// Bisection on the factor. The first midpoint is (1 + 13) / 2 = 7. The interval starts
			// at 12 and halves each pass, so it falls below the 1/8 tolerance after at most 7
			// passes (12 / 2^7 is about 0.094).
			reduce(fm, d);
			pm = getPolyCount(false);

			// adjust bounds
			if (pm > budget)
			{
				// Over budget: the midpoint becomes the weaker bound, so the next try reduces
				// harder.
				fh = fm;
				ph = pm;
			}
			else
			{
				// terminate if we are close enough
				if (Math.abs((float) (pm - budget) / (float) budget) <= MAX_ERROR_RATE)
					break;

				// Reached only when the result is under budget by more than 5%. For a budget of
				// 10000, a result of 9600 ends the search, but 9400 makes the midpoint the
				// stronger bound so the next try keeps more polygons.
				fl = fm;
				pl = pm;

				// safety check
				if (fl <= 2.0)
					break;
			}
		}

		// if the last try was above the budget,
		//  reduce again with the lower bound
		if (fm == fh)
			reduce(fl, d);
		// The model holds the result of the last reduce call. Only when that last try went over
		// budget (fm == fh) is it redone at the stronger bound fl.
		// Once the search has begun, true is returned either way.
		return true;
	}

	/**
	 * Reduces polygon count to certain level.
	 * 
	 * @see com.brivorio.master.polyreduce.ReductionTuning
	 * 
	 * @see com.brivorio.master.polyreduce.ReductionTuning
	 */
	public boolean reduce(float reduceFactor, ProgressMeter d)
	{
		long l0 = System.currentTimeMillis();

		// initialize bounding box
		// handy if method called without reduce() call first
		if (boundingBoxProvider == null)
			boundingBoxProvider = new BoundingBoxBuilder(masterModel);

		// Clears the protected flags and the cache so each factor is applied afresh.
		reset();

		ReductionTuning.setReductionFactor(reduceFactor);

		boolean res = reduceAll(d);

		return res;
	}

	/**
	 * Reduction of polygon count of one object and it's children eventually.
	 * 
	 * @param object
	 *          object to be reduced.
	 * @param reduceChildren
	 *          true if this obejct's children should be reduced too.
	 * 
	 * @param reduceFactor
	 */
	public boolean reduce(ObjectModel object, boolean reduceChildren,
			float reduceFactor, ProgressMeter h)
	{
		// initialize bounding box
		// handy if method called without reduce() call first
		if (boundingBoxProvider == null)
			boundingBoxProvider = new BoundingBoxBuilder(masterModel);

		reset();

		initialTriangleCount = getPolyCount(object, true, true);
		currentTriangleCount = initialTriangleCount;

		ReductionTuning.setReductionFactor(reduceFactor);

		int n = 1;
		if (reduceChildren)
			n = countReducibleObject(object);
		progress = h;
		if (h != null)
		{
			h.start(progressLabel + "  " + currentTriangleCount + " triangles", 0,
					n);
		}

		this.progressStep = 0;
		objects.setCurrentLODStrategy(lodLevel, false);

		return reduceObject(object, reduceChildren);
	}

	/**
	 * Reduction of polygon count for this master model at the given ratio.
	 */
	private boolean reduceAll(ProgressMeter h)
	{
		long l0 = System.currentTimeMillis();

		this.progress = h;

		initialTriangleCount = getPolyCount(true);
		currentTriangleCount = initialTriangleCount;

		if (h != null)
		{
			// progressStep counts from 0, so n reducible objects finish at step n - 1.
			h.start(progressLabel + "  " + currentTriangleCount + " triangles", 0,
					countReducibleObjects() - 1);
		}

		this.progressStep = 0;
		objects.setCurrentLODStrategy(lodLevel, false);

		boolean res = reduceObjects(objects.getObject(), true);

		if (isCancelled())
			return false;

		return res;
	}

	/**
	 * Reduction of polygon count for this vector of objects at the given ratio.
	 */
	private boolean reduceObjects(Vector objects, boolean reduceChildren)
	{
		boolean res = false;
		if (objects == null)
			return false;
		for (int j = 0; j < objects.size(); j++)
		{
			ObjectModel objectModel = (ObjectModel) objects.elementAt(j);
			res |= reduceObject(objectModel, reduceChildren);
			if (isCancelled())
				return false;
		}
		return res;
	}

	/**
	 * Reduces one object (rings first, then redundancy) and optionally its
	 * children.
	 */
	private boolean reduceObject(ObjectModel object, boolean reduceChildren)
	{
		boolean res = false;
		if (object == null)
			return false;

		if (object.getCurrentMesh() != null)
		{
			if (object.getCurrentMesh().getVerts() != null)
			{
				objects.setCurrentLODStrategy(lodLevel, false);

				// * must remove auto reduced LOD-s to reflect new state of Mesh
				if (objectID == null || object.getID().equalsIgnoreCase(objectID))
				{
					// Dropping the previous auto reduced mesh first makes every reduce call start
					// from the original mesh, which the budget search depends on. With an objectID
					// set, only that object is touched.
					removeAutoReducedMesh(object);
				}

				ObjectModel objectFromCache = null;

				// * don't use cache if an ObjectID was set
				if (objectID == null)
				{
					// The cache is consulted only when no objectID is set; a hit reuses its
					// reduced mesh instead of running the reducers.
					objectFromCache = objectCache.find(object);
				}

				if (objectFromCache != null)
				{
					// * restore reduced mesh
					restoreFromCache(object, objectFromCache);
				}
				else
				{
					// Face count is table length over stride; for example a 7000 entry table with
					// stride 7 holds 1000 faces.
					int nF = object.getCurrentMesh().getFaces().getFaceTable().length
							/ object.getCurrentMesh().getFaces().getFaceTableStride();
					currentFaceCount = nF;
					processedFaceTotal += nF;
					int nnF = nF;
					if (objectID == null || object.getID().equalsIgnoreCase(objectID))
					{
						currentModel = null;
						if (isCancelled())
							return false;
						if (PolyreducerConstants.decimateRings)
						{
							// Ring pass first. Its result is written back only when it removed
							// faces. Its protected vertex flags are kept by object ID so that
							// buildReducedModel can protect them in the redundancy pass that
							// follows.
							reduceRingsOfObject(object, false);
							int n = currentModel.compute_face_count();
							if (n < currentFaceCount)
							{
								writeBackDecimated(object, currentModel);

								// preserve protected vertices
								boolean[] protectedVertices = currentModel.getProtectedVertices();

								protectedVerticesByID.put(object.getID(), protectedVertices);

								// Switches to LOD strategy 2, the strategy restoreFromCache and
								// reduceRedundancyAll also use, before the redundancy pass reads
								// the current mesh.
								objects.setCurrentLODStrategy(2, false);

								// Running total used only for the progress title.
								currentTriangleCount -= (currentFaceCount - n);
							}
							// From here currentFaceCount is the count after the ring pass. The
							// redundancy pass is measured against it, and so is the percent
							// written by writeBackDecimated.
							currentFaceCount = currentModel.compute_face_count();
							currentModel = null;
						}
						if (isCancelled())
							return false;
						// decimateRingsOnly, set by the rings command, skips the redundancy pass.
						if (!PolyreducerConstants.decimateRingsOnly)
						{
							// currentModel was cleared above, so a result is written back only if
							// this pass left a model there with fewer faces.
							reduceRedundancyOfObject(object, false);
							if (currentModel != null)
							{
								int n = currentModel.compute_face_count();
								if (n < currentFaceCount)
								{
									writeBackDecimated(object, currentModel);
									currentTriangleCount -= (currentFaceCount - n);
								}
							}
						}
						if (progress != null)
						{
							progress.completed(progressStep++);

							progress.title(progressLabel + "  " + currentTriangleCount + "/"
									+ initialTriangleCount + " triangles");
						}
					}
					reducedFaceTotal += nnF;
				}
			}
		}
		// Children are reduced even when this object has no mesh. A cancel stops the walk and
		// leaves the objects already reduced as they are.
		if (reduceChildren)
		{
			Vector children = object.getObject();
			res |= reduceObjects(children, reduceChildren);
			if (isCancelled())
				return false;
		}
		return res;
	}

	/**
	 * Returns the number of polygon count for this master model.
	 */
	public int getPolyCount(boolean highestLOD)
	{
		ObjectsModel objectsModel = masterModel.getObjects();
		return sumPolyCounts(objectsModel.getObject(), highestLOD);
	}

	/**
	 * Returns the polygon count of the object, using its highest or lowest LOD
	 * mesh, optionally including its children.
	 */
	public int getPolyCount(ObjectModel object, boolean highestLOD,
			boolean includeChildren)
	{
		int count = 0;
		if (object == null)
			return 0;
		LODModel lod = object.getLOD();
		if (lod != null)
		{
			Vector meshes = lod.getMesh();
			if (meshes != null && meshes.size() >= 1)
			{
				if (highestLOD)
				{
					// The last LOD entry is counted as the highest detail and the first as the
					// lowest. An entry may itself be an object, which is counted recursively.
					Object obj = meshes.lastElement();
					if (obj instanceof MeshModel)
						count += ((MeshModel) obj).getPolyCount();
					else if (obj instanceof ObjectModel)
						count += getPolyCount((ObjectModel) obj, highestLOD,
								includeChildren);
				}
				else
				{
					// lowest
					Object obj = meshes.firstElement();
					if (obj instanceof MeshModel)
						count += ((MeshModel) obj).getPolyCount();
					else if (obj instanceof ObjectModel)
						count += getPolyCount((ObjectModel) obj, highestLOD,
								includeChildren);
				}
			}
		}
		else
		{
			MeshModel mesh = object.getMesh();
			if (mesh != null)
				count += mesh.getPolyCount();
		}

		if (includeChildren)
		{
			Vector children = object.getObject();
			count += sumPolyCounts(children, highestLOD);
		}
		return count;
	}

	/**
	 * This method is called recursively in a similar fashion to <br>
	 * getPolyCount(ObjectModel object, ...)
	 */
	private int sumPolyCounts(Vector objects, boolean highestLOD)
	{
		int count = 0;
		if (objects == null)
			return 0;
		for (int j = 0; j < objects.size(); j++)
		{
			ObjectModel objectModel = (ObjectModel) objects.elementAt(j);
			count += getPolyCount(objectModel, highestLOD, true);
		}
		return count;
	}

	/**
	 * Reduction of polygon count for this master model at the given ratio.
	 */
	private boolean reduceRingsAll(boolean reduceChildren)
	{
		ObjectsModel objectsModel = masterModel.getObjects();
		objectsModel.setCurrentLODStrategy(lodLevel, false);
		return reduceRingsOfObjects(objectsModel.getObject(), reduceChildren);
	}

	/**
	 * Reduction of polygon count for this vector of objects at the given ratio.
	 */
	private boolean reduceRingsOfObjects(Vector objects, boolean reduceChildren)
	{
		boolean res = false;
		if (objects == null)
			return false;
		for (int j = 0; j < objects.size(); j++)
		{
			ObjectModel objectModel = (ObjectModel) objects.elementAt(j);
			res |= reduceRingsOfObject(objectModel, reduceChildren);
		}
		return res;
	}

	/**
	 * Runs the ring reduction on one object and keeps the resulting model in
	 * currentModel.
	 */
	private boolean reduceRingsOfObject(ObjectModel object,
			boolean reduceChildren)
	{
		boolean res = false;
		if (object == null)
			return false;
		if (object.getCurrentMesh() != null)
		{
			if (objectID == null || object.getID().equalsIgnoreCase(objectID))
			{
				// reduce
				processedFaceTotal += object.getCurrentMesh().getFaces()
						.getFaceTable().length
						/ object.getCurrentMesh().getFaces().getFaceTableStride();
				RingReducer ringReducer = new RingReducer(this, object);
				reducedFaceTotal += ringReducer.perform();
				currentModel = ringReducer.getModel();
			}
		}
		if (reduceChildren)
		{
			Vector children = object.getObject();
			res |= reduceRingsOfObjects(children, reduceChildren);
		}
		return res;
	}

	/**
	 * Reduction of polygon count for this master model at the given ratio.
	 */
	private boolean reduceRedundancyAll(boolean reduceChildren)
	{
		ObjectsModel objectsModel = masterModel.getObjects();
		objectsModel.setCurrentLODStrategy(2, false);
		return reduceRedundancyOfObjects(objectsModel.getObject(), reduceChildren);
	}

	/**
	 * Reduction of polygon count for this vector of objects at the given ratio.
	 */
	private boolean reduceRedundancyOfObjects(Vector objects,
			boolean reduceChildren)
	{
		boolean res = false;
		if (objects == null)
			return false;
		for (int j = 0; j < objects.size(); j++)
		{
			ObjectModel objectModel = (ObjectModel) objects.elementAt(j);
			res |= reduceRedundancyOfObject(objectModel, reduceChildren);
		}
		return res;
	}

	/**
	 * Runs the redundancy reduction on one object; a result of -1 keeps the
	 * original face count.
	 */
	private boolean reduceRedundancyOfObject(ObjectModel object,
			boolean reduceChildren)
	{
		boolean res = false;
		if (object == null)
			return false;
		if (object.getCurrentMesh() != null)
		{
			{
				int nF = object.getCurrentMesh().getFaces().getFaceTable().length
						/ object.getCurrentMesh().getFaces().getFaceTableStride();
				processedFaceTotal += nF;
				int nnF = nF;
				if (objectID == null || object.getID().equalsIgnoreCase(objectID))
				{
					RedundancyReducer rr = new RedundancyReducer(this, object);
					nnF = rr.perform();
					// A result of -1 means perform gave no count, so the original count is
					// recorded.
					if (nnF == -1)
						nnF = nF;
				}
				reducedFaceTotal += nnF;
			}
		}
		if (reduceChildren)
		{
			Vector children = object.getObject();
			res |= reduceRedundancyOfObjects(children, reduceChildren);
		}
		return res;
	}

	private int countReducibleObjects()
	{
		return countReducibleObjects(objects.getObject());
	}

	private int countReducibleObjects(Vector objects)
	{
		int n = 0;
		if (objects == null)
			return 0;
		for (int j = 0; j < objects.size(); j++)
		{
			ObjectModel objectModel = (ObjectModel) objects.elementAt(j);
			n += countReducibleObject(objectModel);
		}
		return n;
	}

	/**
	 * Counts the object and its descendants that have a current mesh.
	 */
	private int countReducibleObject(ObjectModel object)
	{
		int n = 0;
		if (object == null)
			return 0;
		if (object.getCurrentMesh() != null)
		{
			n = 1;
		}
		Vector children = object.getObject();
		n += countReducibleObjects(children);
		return n;
	}

	/**
	 * Writes the master model back, as a zip if the name ends with .xmm,
	 * otherwise into the directory.
	 */
	private void saveMaster(File dir)
	{
		String filename = dir.toString();

		try
		{
			ByteArrayOutputStream x = new ByteArrayOutputStream();
			XMLOutputStream xos = new XMLOutputStream(x);
			xos.setContext(masterModel.getDataSource());
			masterModel.serialize(xos);
			xos.close();

			// If serializing fails, MASTER.XML keeps its previous bytes in the data source and the
			// rest is still written.
			dataSource.putBytes("MASTER.XML", x.toByteArray());
		}
		catch (Exception e)
		{
			e.printStackTrace(System.out);
		}

		// A name ending in .xmm, in any case, is written to a single file stream; anything else
		// goes to a directory. An I/O failure exits with status 1.
		if (filename.toLowerCase().endsWith(".xmm"))
		{
			try
			{
				dataSource.serialize(new FileOutputStream(dir));
			}
			catch (IOException e)
			{
				e.printStackTrace(System.out);
				System.exit(1);
			}
		}
		else
		{
			try
			{
				dataSource.serialize(dir);
			}
			catch (IOException e)
			{
				e.printStackTrace(System.out);
				System.exit(1);
			}
		}
	}

	/**
	 * Loads a master model from a .xmm file or a master directory.
	 */
	protected static MasterModel loadMaster(String master_dir)
	{
		MasterDataSource mds = new MasterDataSource(true);
		if (master_dir.toLowerCase().endsWith(".xmm"))
		{
			try
			{
				mds.putZIP(new FileInputStream(master_dir));
				MasterModel masterModel = MasterModel.openFromStream(mds, mds
						.getStream("MASTER.XML"), master_dir);
				if (masterModel != null)
					return masterModel;
			}
			catch (java.io.FileNotFoundException ex)
			{
				System.out.println("File not found " + master_dir);
				// A missing file exits with status 0; other failures exit with status 1.
				System.exit(0);
			}
			catch (Exception ex)
			{
				ex.printStackTrace(System.err);
				System.exit(1);
			}
		}
		else
		{
			try
			{
				mds.setBaseDir(master_dir);
				MasterModel masterModel = MasterModel.openFromStream(mds,
						(InputStream) null, master_dir + File.separator + "master.xml");
				if (masterModel != null)
					return masterModel;
			}
			catch (Exception ex)
			{
				ex.printStackTrace(System.err);
				System.exit(1);
			}
		}
		System.out.println("Cannot open " + master_dir + ": " + MasterModel.getLastError());
		System.exit(1);
		return null;
	}

	/**
	 * Builds a decimation mesh from an object of the master model.
	 * 
	 * @see MasterModel
	 * @see DecimationMesh
	 */
	protected DecimationMesh buildReducedModel(ObjectModel objectModel,
			boolean ringsOnly)
	{
		// Protected vertex flags left by an earlier ring pass on this object; null when there were
		// none, for instance after reset().
		boolean[] pv = (boolean[]) protectedVerticesByID.get(objectModel.getID());

		// --- first figure polygon counts
		this.currentMesh = objectModel.getCurrentMesh();
		if (this.currentMesh == null)
			return null;
		this.currentFaces = this.currentMesh.getFaces();
		this.currentVerts = this.currentMesh.getVerts();

		this.mapsModel = this.currentMesh.getMaps();

		int[] fc = this.currentFaces.getFaceTable();
		// Works on a copy, since vertex and texture indices are rewritten below and the object's
		// own face table must stay unchanged.
		int[] faces = new int[fc.length];
		System.arraycopy(fc, 0, faces, 0, faces.length);
		ord = this.currentFaces.getFaceTableStride();

		int nFaces = faces.length / ord;
		float[] verts = this.currentVerts.getVertexTable();
		if (PRINT)
			System.out.println("loadStdModel " + objectModel.getID().toLowerCase()
					+ " desc=" + objectModel.getDesc());
		if (PRINT_GEOM)
		{
			System.out.println("ORIGINAL VERTICES");
			for (int j = 0; j < verts.length; j += 3)
			{
				System.out.println(j / 3 + ": " + verts[j] + " " + verts[j + 1] + " "
						+ verts[j + 2]);
			}
		}

		// --- load mapping and vertices
		float[] uv = null;
		// Without maps a two-float placeholder is used, and the uv.length > 2 test below then
		// zeroes every texture index.
		if (this.mapsModel != null)
			uv = this.mapsModel.getMapTable();
		else
			uv = new float[2];

		// --- create mesh
		DecimationMesh ms = new DecimationMesh();

		// --- run vertex quantization
		VertexQuantizer vertexQuantizer = new VertexQuantizer(verts);
		// Faces are remapped through vertMap and only vertices marked used are allocated, so both
		// must come from the same quantizer run.
		for (int j = 0; j < verts.length; j += 3)
			vertexQuantizer.putVertex(j / 3, verts[j], verts[j + 1], verts[j + 2]);

		// built vertices
		boolean[] used = null;
		int[] vertMap = vertexQuantizer.getMap();
		used = vertexQuantizer.getUsed();

		int[] tvertMap = null;
		if (uv != null)
		{
			// --- run T-vertex quantization
			PolyVertexMap polyVertexMap = new PolyVertexMap(uv);
			for (int j = 0; j < uv.length / 2; j++)
			{
				polyVertexMap.putTVertex(j, uv[2 * j], uv[2 * j + 1]);
			}
			tvertMap = polyVertexMap.getMap();
		}
		ms.setTMap(uv, tvertMap);

		for (int j = 0; j < verts.length; j += 3)
		{
			boolean protect = false;
			if (PolyreducerConstants.keepInternals && pv != null)
			{
				// reduce border protection
				if (pv[j / 3] && VecMath.prob(PolyreducerConstants.unprotectProbability))
					pv[j / 3] = false;

				protect = pv[j / 3];
			}
			if (used == null || used[j / 3])
				ms.alloc_vertex(verts[j], verts[j + 1], verts[j + 2], protect);
		}

		if (PRINT_GEOM)
		{
			System.out.println("USED VERTICES");
			for (int j = 0, l = 0; j < verts.length; j += 3)
			{
				if (used == null || used[j / 3])
				{
					System.out.println(l + ": " + verts[j] + " " + verts[j + 1] + " "
							+ verts[j + 2]);
					l++;
				}
			}
		}

		// DEBUG
		if (PRINT_GEOM)
		{
			System.out.println("MAP");
			for (int j = 0; j < vertMap.length; j++)
			{
				System.out.println(j + ": " + vertMap[j]);
			}
		}

		Vector group = this.currentFaces.getGroup();

		// alloc_faces
		matNo = 0;
		// One count per group. Faces are laid out group after group in the same order, and the
		// group counts must add up to the number of face records.
		matCount = new int[group.size()];
		if (PRINT_GEOM)
			System.out.println("\nFACES");
		int j = 0;
		int f = 0;
		for (Enumeration i = group.elements(); i.hasMoreElements();)
		{
			GroupModel gm = (GroupModel) i.nextElement();
			int cnt = gm.getCount();
			matCount[matNo] = cnt;

			MaterialModel materialModel = masterModel.getMaterials().getMaterial(
					gm.getMaterial());

			boolean isLit = !materialModel.getLight().equals(MaterialModel.LIGHT_NONE);

			for (; cnt > 0; cnt--)
			{
				boolean protect = false;
				if (PRINT_GEOM)
					System.out.println("\n(" + j + ": " + faces[f] + " " + faces[f + 1]
							+ " " + faces[f + 2] + ")");
				// copy vertex data and parameter
				for (int v = 0; v < 3; v++)
				{
					// Record layout: entries 0 to 2 are vertex indices, 3 to ord - 2 are texture
					// indices, and the last entry is left for the smoothing group that
					// applyNewMesh may fill.
					faces[f + v] = vertMap[faces[f + v]];
					if (pv != null && pv[faces[f + v]])
						protect = true;
				}

				if (tvertMap != null && uv.length > 2)
				{
					for (int tv = 3; tv < ord - 1; tv++)
					{
						faces[f + tv] = tvertMap[faces[f + tv]];
					}
				}
				else
				{
					for (int tv = 3; tv < ord - 1; tv++)
					{
						faces[f + tv] = 0;
					}
				}

				if (PRINT_GEOM)
					System.out.println(" " + (j++) + ": " + faces[f] + " " + faces[f + 1]
							+ " " + faces[f + 2]);
				// check if degenerated
				if (faces[f] != faces[f + 1] && faces[f + 1] != faces[f + 2]
						&& faces[f] != faces[f + 2])
				{
					// allocate face
					ms.alloc_face(faces, f, ord, matNo, protect, isLit);
					// Both branches step f by one record to keep it aligned. A face with two equal
					// vertex indices after remapping is degenerate and is not allocated, while
					// matCount still holds the source counts.
					f += ord;
				}
				else
				{
					f += ord;
				}
			}
			matNo++;

		}

		// --- Create a spatial index
		if (!ringsOnly)
		{
			// objectBoundingBox is static, so getObjectBoundingBox returns the box of whichever
			// object was built last, by any instance. No spatial index is built when any side of
			// the box is zero, as for a flat object.
			objectBoundingBox = boundingBoxProvider.getBoundingBox(objectModel
					.getID());
			if (PolyreducerConstants.useSpatialIndex
					&& (objectBoundingBox.getSizeX() != 0
							&& objectBoundingBox.getSizeY() != 0 && objectBoundingBox
							.getSizeZ() != 0))
			{
				if (PolyreducerConstants.useSpatialRenderer2)
				{
					long t = System.currentTimeMillis();

					if (PRINT)
						System.out.println("Create original spatial renderer of MxStdModel");

					SpatialRenderer2 spatialRenderer2 = new SpatialRenderer2(ms);
					spatialRenderer2.render();

					if (PRINT)
						System.out.println("bitmap of MxStdModel created and rendered t="
								+ (System.currentTimeMillis() - t));

					ms.setSpatialRenderer2(spatialRenderer2);
				}
				else
				{
					long t = System.currentTimeMillis();

					if (PRINT)
						System.out.println("Create bitmap of MxStdModel");

					SpatialRenderer spatialRenderer = new SpatialRenderer(this, ms, 1);
					spatialRenderer.render();

					if (PRINT)
						System.out.println("bitmap of MxStdModel created and rendered t="
								+ (System.currentTimeMillis() - t));

					spatialRenderer.setThreshold(0);

					ms.setSpatialRenderer(spatialRenderer);
				}
			}
		}

		if (createOuterEdges)
			ms.createOuterEdge();

		return ms;
	}

	/**
	 * Writes the valid faces of the decimated mesh back into the object as a new
	 * auto reduced mesh.
	 */
	private void writeBackDecimated(ObjectModel objectModel,
			DecimationMesh decimationMesh)
	{
		MeshModel mesh = objectModel.getCurrentMesh();
		if (mesh == null)
			return;
		FacesModel facesModel = mesh.getFaces();
		int ord = facesModel.getFaceTableStride();
		Vector group = facesModel.getGroup();
		MapsModel oldMapsModel = mesh.getMaps();

		// matCount is the array buildReducedModel sized for this mesh's groups. It is refilled
		// here with the valid faces per material index.
		Arrays.fill(matCount, 0);

		// count faces
		int NF = decimationMesh.face_count();
		int validFaceCount = 0;
		for (int i = 0; i < NF; i++)
		{
			if (decimationMesh.face_is_valid(i))
			{
				TriangleFace triangleFace = decimationMesh.f_data(i);
				validFaceCount++;
				matCount[triangleFace.mat]++;
			}
		}

		// write back group records
		int n = 0;
		Vector newGroups = new Vector();
		for (Enumeration i = group.elements(); i.hasMoreElements();)
		{
			GroupModel gm = (GroupModel) i.nextElement();
			int cnt = matCount[n];
			// New groups keep each material and default smoothing group in the old order; only the
			// counts change.
			newGroups.add(new GroupModel(gm.getMaterial(), cnt, gm
					.getDefaultSmoothingGroup()));
			n++;
		}

		// Integer percent kept against the face count before this pass; for example 250 of 1000
		// faces gives 25. A zero currentFaceCount throws ArithmeticException.
		int percent = 100 * validFaceCount / currentFaceCount;

		String decimation = PolyreducerConstants.POLYREDUCER_VENDOR + ";"
				+ PolyreducerConstants.POLYREDUCER_VERSION + ";"
				+ PolyreducerConstants.POLYREDUCER_FACTOR + ";" + percent + "%";

		applyNewMesh(objectModel, decimationMesh.getValidVerticesArray(),
				oldMapsModel != null && oldMapsModel.getMapTable() != null ? decimationMesh
						.getValidTVerticesArray(oldMapsModel.getMapTable())
						: null, decimationMesh.getValidFacesArray(ord), ord, newGroups,
				decimation);
	}

	/**
	 * Applies the reduced mesh of a cached object to the given object.
	 */
	private void restoreFromCache(ObjectModel objectModel,
			ObjectModel objectFromCache)
	{
		LODModel lod = objectFromCache.getLOD();
		if (lod == null)
			return;

		objects.setCurrentLODStrategy(2, false);

		MeshModel mesh = objectFromCache.getCurrentMesh();
		if (mesh == null)
			return;
		FacesModel facesModel = mesh.getFaces();
		int ord = facesModel.getFaceTableStride();
		Vector group = facesModel.getGroup();

		applyNewMesh(objectModel, mesh.getVerts().getVertexTable(), mesh.getMaps()
				.getMapTable(), facesModel.getFaceTable(), ord, group, mesh
				.getDecimation());
	}

	/**
	 * Builds a mesh from the given data and adds it to the object's LOD,
	 * replacing previous auto reduced meshes.
	 */
	private void applyNewMesh(ObjectModel objectModel, float[] verts,
			float[] maps, int[] faces, int ord, Vector groups, String descr)
	{
		// calculating smoothing groups for this
		if (!Double.isNaN(this.creaseAngleThreshold))
		{
			// Runs only after setCreaseAngleThreshold. It overwrites the last entry of every face
			// record in the passed array with a smoothing group.
			int[] smgr = new SmoothingGroupCalculator(ord, faces, verts,
					this.creaseAngleThreshold).getSmoothingGroups();
			int nf = faces.length / ord;
			for (int j = 0; j < nf; j++)
				faces[ord * j + ord - 1] = smgr[j];
		}

		// --- build new data
		VertsModel vertsModel = new VertsModel(verts);
		MapsModel mapsModel = new MapsModel(maps);
		FacesModel facesModel = new FacesModel(faces, ord, groups);

		// --- build mesh
		MeshModel mesh = new MeshModel(null, vertsModel, mapsModel, facesModel);

		// In this mode only a plain mesh with faces is replaced, with no decimation tag and no LOD
		// change.
		if (replaceMeshOnly)
		{
			if (objectModel.getMesh() != null
					&& objectModel.getMesh().getFaces() != null)
			{
				objectModel.setMesh(mesh);
			}
			return;
		}

		mesh.setDecimation(descr);

		// --- update LOD
		LODModel lod = objectModel.getLOD();

		if (lod == null)
		{
			// --- if the new mesh has polygons, move the object's
			//  mesh into a new LOD
			if (mesh.getPolyCount() > 0)
			{
				// The original mesh becomes the first LOD entry and the reduced mesh is added
				// after it. With no LOD and an empty result, nothing changes.
				lod = new LODModel(objectModel);
				lod.addMesh(objectModel.getMesh());
				objectModel.setMesh(null);
				objectModel.setLOD(lod);
			}
		}
		else
		{
			Vector meshes = lod.getMesh();
			// Removes every auto reduced entry. j advances only when an entry is kept, because
			// remove shifts the rest down.
			for (int j = 0; j < meshes.size();)
			{
				MeshModel m = (MeshModel) meshes.elementAt(j);
				if (m.isAutoReduced())
				{
					// remove auto reduced LOD's
					meshes.remove(j);
				}
				else
				{
					j++;
				}
			}
		}

		// --- add new mesh(es)
		if (mesh.getPolyCount() > 0)
		{
			// --- add the new lod
			lod.addMesh(mesh);
		}
		else if (lod != null)
		{
			// --- reset the object model because the
			//  new one is has nothing and the others were
			//  wiped out
			objectModel.setMesh((MeshModel) objectModel.getLOD().getMesh().elementAt(
					0));
			// An empty result with an existing LOD falls back to the first remaining entry as the
			// plain mesh, which needs at least one entry that is not auto reduced.
			objectModel.setLOD(null);
		}

		if (EXPORT_VRML97)
		{
			VrmlExporter.exportVRML97(masterModel, ".", objectModel.getID(), "wrl",
					false);
		}
	}

	/**
	 * Removes the first auto reduced mesh from the object's LOD.
	 */
	private void removeAutoReducedMesh(ObjectModel objectModel)
	{
		LODModel lod = objectModel.getLOD();
		if (lod == null)
			return;
		Vector meshes = lod.getMesh();
		for (int j = 0; j < meshes.size(); j++)
		{
			MeshModel mesh = (MeshModel) meshes.elementAt(j);
			if (mesh.isAutoReduced())
			{
				// Unlike applyNewMesh, this removes only the first auto reduced entry.
				meshes.remove(j);
				break;
			}
		}

		// test is single, if so, treat like regular mesh
		if (meshes.size() == 1)
		{
			// A LOD with a single entry left is turned back into a plain mesh.
			objectModel.setLOD(null);
			objectModel.setMesh((MeshModel) meshes.elementAt(0));
		}

	}

	/**
	 * Command line entry: command, master path, optional object ID ("_" for
	 * all) and optional reduction level.
	 */
	public static void main(String arg[])
	{
		MasterPolyReducer reducer = null;

		long t = System.currentTimeMillis();
		// Levels map to factors as LOW 9, MED 6 and WEB 3. A budget such as 2.5K means 2500
		// polygons.
		String command = arg[0];
		String objectID = null;
		if (arg.length >= 3)
		{
			if (!arg[2].equals("_"))
				objectID = arg[2];
		}

		int targetBudget = -1;

		float reductionFactor = -1;

		if (arg.length >= 4)
			if (arg[3].endsWith("K"))
			{
				// Only an upper-case K marks a budget. Budget mode runs reduceToBudget instead of
				// a fixed factor.
				try
				{
					String p = arg[3].substring(0, arg[3].length() - 1);
					targetBudget = (int) (Float.parseFloat(p) * 1000);
					TOTAL_REDUCE_TO_BUDGET = true;

					System.out.println("Target Polygon Budget = " + targetBudget);
				}
				catch (NumberFormatException ex)
				{
					System.out
							.println("Invalid paremeter "
									+ arg[3]
									+ ", must be LOW, MED or WEB, polygon count (nK) or reduction factor");
					System.exit(0);
				}
			}
			else if (arg[3].equalsIgnoreCase("low"))
			{
				reductionFactor = 9f;
			}
			else if (arg[3].equalsIgnoreCase("med"))
			{
				reductionFactor = 6f;
			}
			else if (arg[3].equalsIgnoreCase("web"))
			{
				reductionFactor = 3f;
			}
			else
			{
				try
				{
					reductionFactor = Float.parseFloat(arg[3]);
				}
				catch (NumberFormatException ex)
				{
					System.out
							.println("Invalid paremeter "
									+ arg[3]
									+ ", must be LOW, MED or WEB, polygon count (nK) or reduction factor");
					System.exit(0);
				}
			}
		// -1 means no factor was given, and ReductionTuning keeps its own.
		if (reductionFactor != -1)
		{
			ReductionTuning.setReductionFactor(reductionFactor);
		}

		// Factor 1 runs only the redundancy pass; the rings command runs only the ring pass.
		if (reductionFactor == 1)
			command = "redundancy";

		if (command.equals("redundancy"))
			PolyreducerConstants.decimateRings = false;

		if (command.equals("rings"))
		{
			PolyreducerConstants.decimateRings = true;
			PolyreducerConstants.decimateRingsOnly = true;
		}

		System.out.println(" ******                 REDUCTION FACTOR = "
				+ reductionFactor + " ***********");
		System.out.println(" ******     PERCENT_OF_EDGES_TO_CONSIDER = "
				+ PolyreducerConstants.percentOfEdgesToConsider + " ***********");
		System.out.println(" ******  TOLERANCE_ON_TEXTURE_DISTORTION = "
				+ PolyreducerConstants.toleranceOnTextureDistortion + " ***********");
		System.out.println(" ******                        DOT_LIMIT = "
				+ PolyreducerConstants.dotLimit + " ***********");
		System.out.println(" ******                   DECIMATE_RINGS = "
				+ PolyreducerConstants.decimateRings + " ***********");
		System.out.println(" ******              DECIMATE_RINGS_ONLY = "
				+ PolyreducerConstants.decimateRingsOnly + " ***********");

		boolean vrmlExported = false;

		if (TOTAL_REDUCE_TO_BUDGET)
		{
			MasterModel master = MasterPolyReducer.loadMaster(arg[1]);

			reducer = new MasterPolyReducer(master, master.getDataSource(),
					PolyreducerConstants.decimateRings, objectID);

			reducer.reduceToBudget(targetBudget, null);

			reducer.saveMaster(new File(arg[1]));
		}
		else
		{
			MasterModel master = MasterPolyReducer.loadMaster(arg[1]);

			reducer = new MasterPolyReducer(master, master.getDataSource(),
					PolyreducerConstants.decimateRings, objectID);

			reducer.reduceAll((ProgressMeter) null);

			reducer.saveMaster(new File(arg[1]));
		}

		if (MasterPolyReducer.EXPORT_VRML97)
		{
			VrmlExporter.exportVRML97(reducer.getMasterModel(), arg[1], objectID,
					"wrl", true);
			VrmlExporter.exportVRML97(reducer.getMasterModel(), arg[1], objectID,
					"wrl", false);
		}

		// Export a model.wrl for real time performing evaluation
		if (EXPORT_MODEL_T6)
		{
			VrmlExporter2.exportVRML97(reducer.getMasterModel(), arg[1], "model",
					true);
		}

		// Printed after reduction: the highest LOD entry stands for the initial count and the
		// lowest for the final one.
		System.out.println(" ******************* INITIAL POLYGON COUNT = "
				+ reducer.getPolyCount(true) + " ****************");

		System.out.println(" ******************* FINAL POLYGON COUNT = "
				+ reducer.getPolyCount(false) + " ****************");

		System.out.println(" ******************* TOTAL TIME = "
				+ (System.currentTimeMillis() - t));
	}
}
