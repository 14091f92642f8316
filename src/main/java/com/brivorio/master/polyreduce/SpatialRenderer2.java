package com.brivorio.master.polyreduce;

import java.util.Arrays;

public class SpatialRenderer2 {
	/**
	 * Voxel states are 2-bit codes, 32 per long word. GREY (1) is a subset of BLACK (3), so
	 * OR-writes never turn a black voxel grey. The masks 0x15 and 3 below rely on these exact
	 * values.
	 */
	public static boolean USE_UNDO=true;
	
	public int WHITE  = 0;
    public int GREY   = 1;
    public int BLACK  = 3;

    private static int defaultResolution = 512;
    private int resolution = defaultResolution;
    private int layerSize = resolution * resolution;
	/**
	 * Triangle Mesh
	 */
	private DecimationMesh mesh;

	/**
	 * Extent of object (diameter)
	 */
	private float extent;

	/**
	 * Size of each voxel
	 */
	private float voxelSize;
	

	/**
	 * 3D matrix with a size of n x n x n.
     * Each element of bitmap represents the state of the voxel.
     * The voxel could be white, black or grey.
     * Each value uses only 2 bits.
     * A single word holds 32 values.
     */
	private long[] voxelBits;
	
	/**
	 * Copy of the voxel bits for undo
	 */
	private long[] undoBits;
	
	
	
	/**
	 * Current vertices array used for voxelization
	 * Vertices array is copied from mesh and translated.
	 */
	private float[] vertices;
	
	/**
	 * 3D bounding box of the mesh vertices (before translation)
	 */
	private float[] minCorner = new float[3];
	private float[] maxCorner = new float[3];
	
	/**
	 * Error histogram (for debugging)
	 * errorHistogram[k] is the number of voxels with a k voxels gap
	 */
	private int[] errorHistogram = new int[Math.max(512, resolution)];

	/**
	 * Maximum error estimated
	 */
	private int maxError = -Integer.MAX_VALUE;
	
	/**
	 * Compact bounding box
	 */
	private boolean trackBounds = false;
	private int minX, maxX, minY, maxY, minZ, maxZ;
	private int minWord, maxWord;

	public SpatialRenderer2(DecimationMesh mesh) {
	    layerSize = resolution * resolution;
	    
	    System.out.println("************** Spatial Renderer 2 Resolution = "+resolution);
	    
		this.mesh = mesh;
		// 512^3/32 = 4,194,304 words, about 32 MB. resolution^3 must stay below Integer.MAX_VALUE.
		voxelBits = new long[resolution*resolution*resolution/32+1];
	}
	public SpatialRenderer2(SpatialRenderer2 other) {
		this.resolution = other.resolution;
		// Must come after the resolution assignment, because the field initializer used the
		// default 512.
		layerSize = resolution * resolution;
	    this.mesh = other.mesh;
	    voxelBits = new long[other.voxelBits.length];
	    System.arraycopy(other.voxelBits, 0, voxelBits, 0, voxelBits.length);
	    extent = other.extent;
	    voxelSize = other.voxelSize;
	    // The source must have been rendered first, or its vertices array is null.
	    vertices = new float[other.vertices.length];
	    System.arraycopy(other.vertices, 0, vertices, 0, vertices.length);
	    if (USE_UNDO)	saveMap();
	}
	
	public static void setResolution(int res){
		// Resolutions below 128 are raised to 128.
		if (res<128) res = 128;
		SpatialRenderer.N = res;
		defaultResolution = res;
	}

	// ********************************************************************************************************************
	//                                 Undo
	// ********************************************************************************************************************
	public void saveMap() {
		if (undoBits == null)	undoBits = new long[voxelBits.length];
		System.arraycopy(voxelBits, 0, undoBits, 0, voxelBits.length);
	}
	public void savePartialMap() {
		// Copies only the words written since resetCBB. Requires saveMap first and at least one
		// write since the reset; otherwise minWord is still Integer.MAX_VALUE and arraycopy
		// throws.
		System.arraycopy(voxelBits, minWord, undoBits, minWord, maxWord-minWord+1);
	}
	/**
	 * saveMap must have run first, or undoBits is null.
	 */
	public void undoMap() {
		System.arraycopy(undoBits, 0, voxelBits, 0, voxelBits.length);
	}
	public void undoPartialMap() {
		System.arraycopy(undoBits, minWord, voxelBits, minWord, maxWord-minWord+1);
	}
	// ********************************************************************************************************************
	//                                 Compact bounding box
	// ********************************************************************************************************************
	public void resetCBB() {
		minX = Integer.MAX_VALUE;
		maxX = -Integer.MAX_VALUE;
		minY = Integer.MAX_VALUE;
		maxY = -Integer.MAX_VALUE;
		minZ = Integer.MAX_VALUE;
		maxZ = -Integer.MAX_VALUE;
		minWord = Integer.MAX_VALUE;
		maxWord = -Integer.MAX_VALUE;
		trackBounds = true;
	}
	public void enlargeCBB() {
		minX--;
		maxX++;
		minY--;
		maxY++;
		minZ--;
		maxZ++;
	}

	// ********************************************************************************************************************
	//                                 Voxels
	// ********************************************************************************************************************
	public void clear() {
		Arrays.fill(voxelBits, 0);
	}


	/**
	 * Set voxel (x, y, z) to color
	 */
	public void setVoxel(int x, int y, int z, int color) {
	    // A centre outside the grid writes nothing, not even its halo.
	    if (x < 0 || x >= resolution) return;
        if (y < 0 || y >= resolution) return;
        if (z < 0 || z >= resolution) return;

        int primColor = WHITE;
        int secColor = WHITE;

        if (color != WHITE) {
        	primColor = BLACK;
        	secColor = GREY;
        }

        // Bounds include the one-voxel halo and may reach -1 or resolution. getVoxel treats those
        // cells as WHITE.
        if (trackBounds) {
	        if (x-1 < minX) minX = x-1;
	        if (x+1 > maxX) maxX = x+1;
	        if (y-1 < minY) minY = y-1;
	        if (y+1 > maxY) maxY = y+1;
	        if (z-1 < minZ) minZ = z-1;
	        if (z+1 > maxZ) maxZ = z+1;
        }

        // Write grey around the black voxel
        for (int dz=-1; dz<=1; dz++) {
            int z0 = z + dz;
            if (z0 <0 || z0 >= resolution) continue;
            for (int dy=-1; dy<=1; dy++) {
                int y0 = y + dy;
                if (y0 <0 || y0 >= resolution) continue;
                // Fall back to single writes when the run does not fit in one word
                if (!writeRun(x-1, y0, z0, secColor))
	                for (int dx=-1; dx<=1; dx++) {
	                	writeVoxel(x + dx, y0, z0, secColor);
	                }
            }
        }

        // Write black voxel
        if (color != WHITE) {
        	writeVoxel(x, y, z, primColor);
        }

	}
	/**
	 * Write at (x, y, z) including x bounds testing
	 */
	private void writeVoxel(int x, int y, int z, int color) {
        if (x < 0) return;
        if (x >= resolution) return;
		int index = z * layerSize + y * resolution + x;
		int ind = index / 32;
        if (trackBounds) {
	        if (ind < minWord) minWord = ind;
	        if (ind > maxWord) maxWord = ind;
        }

        if (color != WHITE) {
	        long mask = ((long) color) << 2 * (index % 32);
	        voxelBits[ind] |= mask;	// Normal write
        }
        else {
        	long mask = 3L << 2 * (index % 32);
        	voxelBits[ind] &= ~mask;
        }
	}
	/**
	 * Write three consecutive voxels of a row starting at (x, y, z) in a single word.
	 * Returns false if they do not all lie in the same word.
	 */
	private boolean writeRun(int x, int y, int z, int color) {
        if (x < 0) return false;
        if (x+2 >= resolution) return false;
		int index = z * layerSize + y * resolution + x;
		int ind = index / 32;
		// A run starting in slot 30 or 31 spills into the next word. Example: index%32 = 30 puts
		// index+2 in word ind+1, so the caller falls back to single writes.
		if (ind != (index+2) / 32)	return false;
        if (trackBounds) {
	        if (ind < minWord) minWord = ind;
	        if (ind > maxWord) maxWord = ind;
        }

        long mask;
        if (color != WHITE) {
        	// 0x15 is binary 010101, which sets the low bit of three adjacent 2-bit slots. That
        	// makes all three voxels GREY whatever non-white color is passed.
        	mask = 0x15L << 2 * (index % 32);
	        voxelBits[ind] |= mask;
        }
        else {
        	// 63 clears six bits, which is the three 2-bit slots of the run.
        	mask = 63L << 2 * (index % 32);
        	voxelBits[ind] &= ~mask;
        }
        return true;
	}
	/**
	 * Get voxel (x, y, z)
	 * Return bitmap[z][y][x]
	 */
	public int getVoxel(int x, int y, int z) {
	    // Out-of-grid probes read as WHITE, so neighbour scans need no bounds checks.
	    if (x < 0 || y < 0 || z < 0) return WHITE;
	    if (x >= resolution || y >= resolution || z >= resolution) return WHITE;
		int index = z * layerSize + y * resolution + x;
		int ind = index / 32;
		// Example: index 70 lies in word 2 at bits 12-13.
		return (int) ((voxelBits[ind] >> (2 * (index % 32))) & 3);
	}




	// ********************************************************************************************************************
	//                                 Rasterization
	// ********************************************************************************************************************
	/**
	 * Render mesh faces to voxels
	 */
	public void render() {
		int ord = 4;
		float[] xyzOrig = mesh.getValidVerticesArray();
		// Each face takes ord = 4 ints, and only the first three are used as vertex indices.
		int[] face = mesh.getValidFacesArray(ord);

		// Compute overall bounding box
	    computeBounds(xyzOrig);

	    // Copy and translate mesh
	    vertices = new float[xyzOrig.length];
	    System.arraycopy(xyzOrig, 0, vertices, 0, vertices.length);
	    for (int idx=0; idx<vertices.length; idx++) {
	    	// Moves the min corner to the origin so that sample coordinates are non-negative.
	    	vertices[idx] -= minCorner[idx%3];
	    }

	    long startTime = System.currentTimeMillis();

	    // Rasterize faces
		for (int idx=0; idx<face.length; idx+=ord) {
			render(face[idx], face[idx+1], face[idx+2], BLACK, true);
        }


		System.out.println("render "+face.length/ord+" triangles t="+(System.currentTimeMillis() - startTime) + " this="+this);
	}
    // Work vectors for triangle rasterization
    private Vector3 edgeA = new Vector3();
    private Vector3 edgeB = new Vector3();
    private Vector3 start = new Vector3();
    private Vector3 accumulator = new Vector3();
    private Vector3 cursor = new Vector3();
    private Vector3 stepA = new Vector3();
    private Vector3 stepB = new Vector3();
    private Vector3 scratch = new Vector3();

    /**
     * Rasterize triangle (va, vb, vc). When not actually rendering, returns true
     * as soon as a sampled voxel is isolated.
     */
    public boolean render(int va, int vb, int vc, int color, boolean actualRendering){
    edgeA.copyFrom(vertices, 3*va);
    edgeB.copyFrom(vertices, 3*vb);
    start.copyFrom(vertices, 3*vc);

    	edgeA.subtract(start);
 	    edgeB.subtract(start);

        double aLength = edgeA.norm();
        double bLength = edgeB.norm();

    	// Adding 1 keeps len/n below voxelSize, so adjacent samples are less than one voxel apart
    	// and leave no holes. Example: len = 2.5 voxels gives n = 3.
    	int nA = (int) (aLength / this.voxelSize)+1;
        int nB = (int) (bLength / this.voxelSize)+1;
        int n = Math.max(nA, nB);

        // Divide edgeA or edgeB into n-times smaller segments
        if (bLength < aLength) {
        	stepA.divBy(edgeA, n);
        	stepB.divBy(edgeB, n);
        }
        else {
        	stepA.divBy(edgeB, n);
        	stepB.divBy(edgeA, n);
        }

        // Sample the triangle on a triangular grid of points
        accumulator.set(0, 0, 0);
        float stepBx = stepB.x;
        float stepBy = stepB.y;
        float stepBz = stepB.z;

        int prevJX = -1, prevJY = -1, prevJZ = -1;

        for (int ja=0; ja<=n; ja++) {
        	cursor.set(0, 0, 0);

            // Start before actual loop
            float sampleX = start.x + accumulator.x;
            float sampleY = start.y + accumulator.y;
            float sampleZ = start.z + accumulator.z;

            // Loop
            for (int jb=0; jb<=n-ja; jb++) {
                // Write voxel
            	int jx = toIndex(sampleX / this.voxelSize) + 1;
            	int jy = toIndex(sampleY / this.voxelSize) + 1;
            	int jz = toIndex(sampleZ / this.voxelSize) + 1;

            	// Skips consecutive samples that land in the same voxel, including across rows.
            	// Non-consecutive repeats are written again, which OR-writes make harmless.
            	if (jx != prevJX || jy != prevJY || jz != prevJZ) {

            		if (actualRendering)	this.setVoxel(jx, jy, jz, color);
            		else {
	            		// In test mode the color is ignored and the grid is never written. The
	            		// call stops at the first new sample whose voxel and 26 neighbours are all
	            		// empty.
	            		if (isIsolated(jx, jy, jz))	return true;
            		}

            		prevJX = jx;
            		prevJY = jy;
            		prevJZ = jz;
            	}

            	sampleX += stepBx;
            	sampleY += stepBy;
            	sampleZ += stepBz;
            }

            // Advance to next row
            accumulator.add(stepA);
        }

        return false;
    }

    /**
     * Render the faces affected by a contraction
     */
	public void renderBeforeContraction(EdgeCollapse contraction, int color) {
        for (int j=0; j<contraction.sharedFaces.size(); j++) {
        	int nf = contraction.sharedFaces.element[j];
    	    TriangleFace face = mesh.f_data(nf);

    	    render(face.v[0], face.v[1], face.v[2], color, true);
        }
		for (int j=0; j<contraction.affectedFaces.size(); j++) {
			int nf = contraction.affectedFaces.element[j];
    	    TriangleFace face = mesh.f_data(nf);

    	    render(face.v[0], face.v[1], face.v[2], color, true);
		}
	}
	/**
	 * Render the remaining faces as they would be after the contraction
	 */
	public void renderAfterContraction(EdgeCollapse contraction, int color) {
		// Only a BLACK pass tracks bounds, so the box and word range cover the faces drawn after
		// the contraction.
		if (color == BLACK)	resetCBB();
		int savedVertex = -1;
		int slot = -1;
		int firstVertex = contraction.keepVertex;
		int secondVertex = contraction.removeVertex;
        for (int j=0; j<contraction.affectedFaces.size(); j++) {
        	int nf = contraction.affectedFaces.element[j];
    	    TriangleFace face = mesh.f_data(nf);

            // In second config, substitute modified face while rendering (vb = secondVertex)
        	savedVertex = -1;
            // For faces from faceStart on, secondVertex is temporarily replaced by
            // firstVertex to draw the post-collapse shape. The face is then put back.
            if (j >= contraction.faceStart  &&  firstVertex != secondVertex) {
            	slot = face.find_vertex(secondVertex);
            	savedVertex = face.v[slot];
            	face.v[slot] = firstVertex;
            }
    	    render(face.v[0], face.v[1], face.v[2], color, true);

            if (savedVertex != -1)	face.v[slot] = savedVertex;
        }
		if (color == BLACK) {
			trackBounds = false;
			// Adds one more voxel of margin on top of the halo already counted in setVoxel.
			enlargeCBB();
		}
	}


	/**
	 * Over our compact bounding box, check whether a voxel black in the original is white here
	 */
	public boolean distanceFromOriginalIsTooLarge(SpatialRenderer2 original) {
        for (int x=minX; x <= maxX; x++) {
	        for (int y=minY; y <= maxY; y++) {
	        	for (int z=minZ; z <= maxZ; z++) {
	        		if (original.getVoxel(x, y, z) == BLACK  &&  this.getVoxel(x, y, z) == WHITE) 
	        			return true;
	        	}
	        }
	    }
	    return false;
	}
	private int toIndex(float coord) {
    	// Negative inputs mirror to a non-negative index: -0.5 gives 0 and -2.5 gives 1.
    	if (coord >= 0)		return (int) coord;
    	else {
    		coord = -coord - 1;
    		return (int) coord;
    	}
	}

	public boolean renderAndCheckError(
			int va,
			int vb, 
			int vc) {
		return render(va, vb, vc, BLACK, false);
		
	}

	// ********************************************************************************************************************
	//                                 Error metrics
	// ********************************************************************************************************************
	/**
	 * Compute RMSE
	 */
	public double computeRMSE(SpatialRenderer2 reference) {
		System.out.println("Compute RMSE");
		double sumDist2 = 0;
		int area = 0;
        for (int x=0; x<resolution; x++) {
	        for (int y=0; y<resolution; y++) {
	        	for (int z=0; z<resolution; z++) {
	        		int voxel = this.getVoxel(x, y, z);
	        		if (voxel == WHITE)	continue;
	        		sumDist2 += distanceToNearest(x, y, z, reference);
	        		area++;
	        	}
	        }
	    }
        System.out.println("area= "+area);
        printErrorsHisto();
        // Distances are in voxel units. An empty map gives area 0 and a NaN result.
        return Math.sqrt(sumDist2 / area);
	}
	public int countNonZeroVoxels() {
		int area = 0;
		for (int x=0; x<resolution; x++) {
	        for (int y=0; y<resolution; y++) {
	        	for (int z=0; z<resolution; z++) {
	        		int voxel = this.getVoxel(x, y, z);
	        		if (voxel == WHITE)	continue;
	        		area++;
	        	}
			}
		}
		return area;
	}
	/**
	 * Search for the nearest non-empty voxel of the reference; returns the squared distance
	 */
	private double distanceToNearest(int x, int y, int z, SpatialRenderer2 reference) {
		double minDist = Double.POSITIVE_INFINITY;
        boolean found = false;
        int radius = 1;
        int prevRadius = 0;

        // We are inside
        if (reference.getVoxel(x, y, z) != WHITE) {
			// maxError starts negative so the histogram prints nothing until a distance is
			// recorded.
			if (maxError < 0)	maxError = 0;
			errorHistogram[0]++;
        	return 0;
        }

		// Returns the smallest squared distance inside the first shell that holds a hit. Loops
		// forever if the reference has no non-white voxel.
		while (! found) {
        	minDist = Double.POSITIVE_INFINITY;
            for (int dx = -radius; dx <= radius; dx++) {
	            int x1 = x + dx;
	            for (int dy = -radius; dy <= radius; dy++) {
	                int y1 = y + dy;
	                for (int dz = -radius; dz <= radius; dz++) {
	                	int z1 = z + dz;
	                	// Skips the inner cube already searched at smaller radii, so each pass
	                	// checks only the new shell.
	                	if (abs(dx) <= prevRadius  &&  abs(dy) <= prevRadius  &&  abs(dz) <= prevRadius)	continue;
	                	if (reference.getVoxel(x1, y1, z1) == WHITE)	continue;
        	    		double d2 = dx * dx + dy * dy + dz * dz;
        	    		if (d2 < minDist) {
        	    			minDist = d2;
        	    			found = true;
        	    		}
	    			}
				}
			}
            prevRadius = radius;
            radius = radius + 1;
        }
		if (prevRadius > maxError)	maxError = prevRadius;
		// The radius never exceeds resolution-1, which fits the 512 histogram slots while
		// resolution is 512.
		errorHistogram[prevRadius]++;
		return minDist;
	}


    /**
     * True if the voxel and all its direct neighbours are empty
     */
    private boolean isIsolated(int x, int y, int z) {
        int prevRadius = 0;
        int radius = 1;

        if (getVoxel(x, y, z) != WHITE)	return false;
        // Runs once, for radius 1. prevRadius 0 skips only the centre, already checked above.
        while (radius <= 1) {
            for (int dx = -radius; dx <= radius; dx++) {
	            int x1 = x + dx;
	            for (int dy = -radius; dy <= radius; dy++) {
	                int y1 = y + dy;
	                for (int dz = -radius; dz <= radius; dz++) {
	                	int z1 = z + dz;
	                	if (abs(dx) <= prevRadius  &&  abs(dy) <= prevRadius  &&  abs(dz) <= prevRadius)	continue;
	                	if (getVoxel(x1, y1, z1) != WHITE)	return false;
	    			}
				}
			}
            prevRadius = radius;
            radius = radius + 1;
        }
		return true;
	}

	private static int abs(int v) {
		if (v < 0)	return -v;
		return v;
	}
	public void printErrorsHisto() {
		System.out.println("************** Errors Histogram *****************");
		System.out.println("************** Errors Histogram maxError="+maxError);
		for (int j=0; j<= maxError; j++) {
			System.out.println(j+"  "+errorHistogram[j]);
		}
	}

	// ********************************************************************************************************************
	//                                 Coords Transformation
	// ********************************************************************************************************************
	private void computeBounds(float[] xyz) {
		for (int axis=0; axis<3; axis++) {
			minCorner[axis] = Float.MAX_VALUE;
			maxCorner[axis] = -Float.MAX_VALUE;
		}
		
		for (int idx=0; idx<xyz.length; idx++) {
			float value = xyz[idx];
			int minMaxInd = idx%3;
			if (value < minCorner[minMaxInd])		minCorner[minMaxInd] = value;
			if (value > maxCorner[minMaxInd])	maxCorner[minMaxInd] = value;
		}

		// ObjectBitmap size and voxel size for rasterization
		extent = Math.max(maxCorner[0] - minCorner[0] , Math.max(maxCorner[1] - minCorner[1] , maxCorner[2] - minCorner[2]));
		// Dividing by resolution-2 leaves one spare voxel on each side for the +1 offset and the
		// halo. Coincident vertices give extent 0 and voxelSize 0.
		voxelSize = extent / (resolution - 2);
		
		System.out.println("ObjectBitmap size="+extent);
		System.out.println("ObjectBitmap voxelSize="+voxelSize);
	}
	// ********************************************************************************************************************
	//                                 Cubes
	// ********************************************************************************************************************
		public void save(String filename) {
			VoxelVolume voxelVolume = new VoxelVolume(0, 0, 0, extent, extent, extent, resolution, resolution, resolution);

			for (int x=0; x < resolution; x++) {
				for (int y=0; y < resolution; y++) {
					for (int z=0; z < resolution; z++) {
						int voxel = this.getVoxel(x, y, z);
						// Both GREY and BLACK voxels count as surface.
						if (voxel != WHITE)	voxelVolume.addToSurface(x, y, z);
					}
				}
			}
			
			try {
				voxelVolume.save(filename);
				System.out.println("VoxelVolume saved in "+filename);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
}
