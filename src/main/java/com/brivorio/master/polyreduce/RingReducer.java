/*
 * Finds rings of vertices in one object's mesh, groups them into cylinders and decimates those
 * cylinders. perform runs the stages in order: build a DecimationMesh, link vertices to their
 * edges and faces, detect rings from several start vertices in both directions, build cylinders,
 * then decimate on a freshly built mesh. Each stage checks the reducer's cancellation flag and
 * stops early. Ring and ring-vertex totals accumulate in static counters shared by all instances
 * and reported by printStat.
 */
package com.brivorio.master.polyreduce;

import com.brivorio.master.model.FacesModel;
import com.brivorio.master.model.MapsModel;
import com.brivorio.master.model.MeshModel;
import com.brivorio.master.model.ObjectModel;
import com.brivorio.master.model.VertsModel;

import java.util.Vector;

public class RingReducer {
	private boolean enhanceMesh = false;

	public static boolean PRINT = false;

	private MasterPolyReducer reducer;
	private ObjectModel objectModel;

	private DecimationMesh model;
	private int[] indexBuffer;
	private int indexCount;

	private MeshModel mesh;
	private FacesModel faces;
	private VertsModel verts;
	private MapsModel maps;

	private EdgeLoopFinder edgeMap;

	private Vector rings = new Vector();
	private Vector cylinders = new Vector();

	private static int totalRings = 0;
	private static int totalRingVertices = 0;

	private long ringStartTime;

	private boolean decimated = false;
	private static Ring currentRing;

	public RingReducer(MasterPolyReducer masterReducer, ObjectModel objectModel){
		this.reducer = masterReducer;
		this.objectModel = objectModel;
	}

	public DecimationMesh getModel(){
		return this.model;
	}

	public int perform(){
		if (MasterPolyReducer.PRINT){
			System.out.println("---------------------------------------------");
			System.out.println("Reduce cylinders in " + objectModel.getID());
		}
		// When a target object ID is set globally, every other object is skipped, compared
		// case-insensitively.
		if ((MasterPolyReducer.objectID != null) && (!objectModel.getID().equalsIgnoreCase(MasterPolyReducer.objectID)))
			return 0;

		model = reducer.buildReducedModel(objectModel, true);
        if (model == null)
            return 0;
		if(reducer.isCancelled()) return 0;

		// Ring objects are given edgeMap, so it is filled before detection starts.
		buildLinks();

		long startTime = System.currentTimeMillis();
		int maxVC = 0;
        int NV = model.vert_count();
        // Five start vertices spread over the index range; with NV=100 they are 0, 25, 50, 75 and
        // 99.
        int[] startVertex = {0,
                             NV/4,
                             2*NV/4,
                             3*NV/4,
                             NV-1};
		for (int si = 0; si < startVertex.length; si++) {
            for (int dir = 0; dir < 2; dir++) {
                if (reducer.isCancelled()) return 0;
                // Backward from the first index and forward from the last are skipped, so eight of
                // the ten runs happen; with NV=1 every run is skipped and no rings are found.
                if ((startVertex[si] == 0) && (dir == 1))
                    continue;
                if ((startVertex[si] == NV-1) && (dir == 0))
                    continue;
                Vector rings = detectRings(NV, startVertex[si], dir == 0);
                int vc = getVertexCount(rings);
                // Strictly greater, so on a tie the earlier run's rings are kept.
                if (vc > maxVC){
                    maxVC = vc;
                    this.rings = rings;
                }
            }
		}
		if (MasterPolyReducer.PRINT){
			System.out.println("************ Total Ring detection time="+(System.currentTimeMillis()-startTime));
			System.out.println("**************"+this.rings.size()+" rings found");
			System.out.println("**************"+getVertexCount(this.rings)+" vertices in rings found");
		}

		if (reducer.isCancelled()) return 0;

		// This is the field holding the best ring set chosen above, not the loop-local variable.
		buildCylinders(rings);

		if (reducer.isCancelled()) return 0;

		decimate();

		if(reducer.isCancelled()){
			return 0;
		}

		totalRings += rings.size();
		totalRingVertices += getVertexCount(rings);

		if (this.enhanceMesh) {
			if (this.rings.size() > 0) {
				if (MasterPolyReducer.PRINT) {
					startTime = System.currentTimeMillis();
					System.out.println("**************Start Mesh Enhancement model=" + model);
				}
				MeshEnhancer enhancer = new MeshEnhancer(reducer.getMasterModel(), model);
				int turned = enhancer.enhance();
				if (MasterPolyReducer.PRINT) {
					System.out.println("**************Ended Mesh Enhancement " + turned +
									   " turn edges t=" +
									   (System.currentTimeMillis() - startTime));
				}
			}
		}
		return 0;
	}

	private void buildLinks() {
		int NF = model.face_count();

		edgeMap = new EdgeLoopFinder(model, NF * 3 * 2);
		Edge[] edges = new Edge[3];
		// Each face adds three directed edges following its winding, v0 to v1, v1 to v2 and v2 to
		// v0; edge j is stored on corner j, its start vertex, and the face index goes into all
		// three corners' face lists. Cancelling returns with links only partly built.
		for (int i = 0; i < NF; i++) {
			if(reducer.isCancelled()) return;
			TriangleFace face = model.f_data(i);

			edges[0] = new Edge(face.v[0], face.v[1]);
			computeEdgeDirection(face.v[0], face.v[1], edges[0].direction);
			edgeMap.put(face.v[0], face.v[1]);

			edges[1] = new Edge(face.v[1], face.v[2]);
			computeEdgeDirection(face.v[1], face.v[2], edges[1].direction);
			edgeMap.put(face.v[1], face.v[2]);

			edges[2] = new Edge(face.v[2], face.v[0]);
			computeEdgeDirection(face.v[2], face.v[0], edges[2].direction);
			edgeMap.put(face.v[2], face.v[0]);
			for(int j = 0 ; j < 3; j++){
				Vertex vert = model.v_data(face.v[j]);
				vert.neighbors.add(edges[j]);
				vert.face_links.add(i);
			}
		}
	}

	private void clearLinks(){
		int NV = model.vert_count();
		for (int i = 0; i < NV; i++) {
			model.v_data(i).face_links.clearFaces();
		}
	}

	public boolean edgeExists(int v0, int v1){
		return edgeMap.get(v0, v1) != -1L;
	}

	private int[] steps = {1, 3, 5, 7, 11};

	/**
	 * Walks the vertex indices once around the whole range from startVertex, trying to start a
	 * Ring at each index not yet marked in alreadyInRing, which is handed to every Ring; rings
	 * that start get consecutive IDs.
	 */
	public Vector detectRings(int NV, int startVertex, boolean forward){
		Vector rings = new Vector();
		int j;
		boolean lessEqual = !forward;
		int ns = 0;
		// The smaller step table stays in the field, so later calls on this instance also step by
		// 1.
		if (NV < 100)
			steps = new int[]{1};
		boolean alreadyInRing[] = new boolean[NV];

		// lessEqual flips on wraparound to reverse the end test: forward with NV=10, start 5 and
		// step 1 visits 5 to 9, wraps to 0, then 0 to 5 and stops at 6.
		for (j = startVertex; lessEqual ? j <= startVertex : j >= startVertex;) {
			if (!alreadyInRing[j]) {
				// The step index advances only when an unmarked vertex is tried, so with the
				// default table the strides cycle 3, 5, 7, 11, 1.
				ns = (++ns) % steps.length;
				currentRing = new Ring(model, edgeMap, alreadyInRing);
				ringStartTime = System.currentTimeMillis();
				if (currentRing.start(j)) {
					currentRing.setID(rings.size());
					rings.add(currentRing);
				}
			}
			if (forward) {
				j += steps[ns];
				// Overshooting the end restarts at index 0 rather than carrying the remainder.
				if (j >= NV) {
					j = 0;
					lessEqual = !lessEqual;
				}
			} else {
				j -= steps[ns];
				if (j < 0) {
					j = NV - 1;
					lessEqual = !lessEqual;
				}
			}
		}
		return rings;
	}

	/**
	 * Builds cylinders from rings until an empty one is produced.
	 */
	private void buildCylinders(Vector rings){
		RingCylinder cylinder;
		// The loop stops at the first empty cylinder, so the kept cylinders carry IDs 0, 1, 2 and
		// so on without gaps.
		int cylID = 0;
		do {
			cylinder = new RingCylinder(cylID++, rings);
			if (cylinder.getSize() > 0)
				cylinders.add(cylinder);
		} while (cylinder.getSize() > 0);
	}

	public int getVertexCount(Vector rings){
		int count = 0;
		for (int j = 0; j < rings.size(); j++){
			count += ((Ring)rings.elementAt(j)).size();
		}
		return count;
	}

	public static void printStat(){
		System.out.println("Total found rings = "+totalRings);
		System.out.println("Total vertices in rings = "+totalRingVertices);
	}

	/**
	 * Overwrites direction in place with toVertex position minus fromVertex position, then
	 * unitizes it, so no vector is allocated per edge.
	 */
	private void computeEdgeDirection(int fromVertex, int toVertex, Vector3 direction) {
		Vertex fromVert = model.v_data(fromVertex);
		direction.copyFrom(model.v_data(toVertex).pos);
		direction.subtract(fromVert.pos);
		direction.unitize();
	}

	/**
	 * Decimation works on a second mesh rebuilt from the object, not the detection mesh whose
	 * vertices carry the links from buildLinks. The flag copy afterwards reads previousModel at
	 * the same indices, so both builds must number vertices alike.
	 */
	public void decimate(){
		if (cylinders.size() == 0)
			return;
		SlimFacade s = new SlimFacade();
		SlimFacade.verbose = true;
		DecimationMesh previousModel = model;
		model = reducer.buildReducedModel(objectModel, true);
		SlimFacade.slim_init(model);
		int initFaceCount = model.compute_face_count();
		if (MasterPolyReducer.PRINT)
			System.out.println("Start reducing of  "+initFaceCount+" faces");

		for (int j = 0; j < cylinders.size(); j++){
			if(reducer.isCancelled()) return;
			((RingCylinder)cylinders.elementAt(j)).decimate(model);
		}

		// carry vertex flag 8 over from the model used for ring detection
		for (int j = 0; j < model.vert_count(); j++)
			if (previousModel.hasVertexFlag(j, 8))
				model.setVertexFlag(j, 8);

		int finalFaceCount = model.compute_face_count();
		if (MasterPolyReducer.PRINT)
			System.out.println("End reducing with  "+finalFaceCount+" faces");
	}
}
