/*
 * Voxelizes a triangle mesh into a cubic bit grid with N cells per axis, and compares two such
 * grids. render() takes vertices and faces from either the model or the decimation mesh and fits
 * their bounding box into the grid. It then stamps every triangle by sampling it densely and
 * setting a 3x3x3 block around each sample. With rendering turned off, the same sampler tests
 * whether a triangle stays inside voxels that are already set, and computeRMSE measures distances
 * from this grid's set voxels to another instance's. N is static and read on every access, while
 * planeSize and voxelBits are sized when an instance is built.
 */
package com.brivorio.master.polyreduce;

import com.brivorio.master.model.ObjectModel;

import java.util.Arrays;

public class SpatialRenderer {

  public static int LOW_RES_N = 384;
  public static int MED_RES_N = 512;
  public static int WEB_RES_N = 768;
  /**
   * Instances read this shared value on every access, so setResolution only sizes renderers that
   * are constructed after the call.
   */
  public static int N = MED_RES_N;

  /**
   * Voxels per z plane; recomputed in each constructor because N can change between instances.
   */
  private int planeSize = N*N;

  private ObjectModel model;
  private DecimationMesh sourceData;
  private MasterPolyReducer master;
  private float extent;
  private float voxelSize;
  /**
   * One bit per voxel at bit index z*N*N + y*N + x, stored in int index>>5 at bit index&31.
   */
  private int[] voxelBits;
  /**
   * Mesh coordinates moved so the bounding box starts one voxel in from the grid origin; filled by
   * render().
   */
  private float[] shiftedVerts;
  private float[] minCorner = new float[3];
  private float[] maxCorner = new float[3];

  /**
   * Counts nearest-voxel hits by the shell radius they were found at; maxError starts negative, so
   * printErrorsHisto prints no rows before any hit.
   */
  private int[] errorHisto = new int[512];
  private int maxError = -Integer.MAX_VALUE;
  private int skinThickness;

  /**
   * Search radius used by isInterior.
   */
  private int threshold = 0;

  public SpatialRenderer(MasterPolyReducer simplifier, ObjectModel model, int skinThickness) {
    this.master = simplifier;

    planeSize = N*N;
    this.skinThickness = skinThickness;

    if (MasterPolyReducer.PRINT)
      System.out.println("************** Spatial Renderer Resolution = "+N);
    this.model = model;
    // For N = 512 that is 134,217,728 bits, or 4,194,304 ints plus one.
    voxelBits = new int[(N*N*N)/32+1];
  }

  public SpatialRenderer(MasterPolyReducer simplifier, DecimationMesh sourceData, int skinThickness) {
    this.master = simplifier;
    planeSize = N*N;

    this.skinThickness = skinThickness;

    if (MasterPolyReducer.PRINT)
      System.out.println("************** Spatial Renderer Resolution = "+N+" skinThickness="+this.skinThickness);

    this.sourceData = sourceData;
    voxelBits = new int[(N*N*N)/32+1];
  }

  private void computeBounds(float[] xyz) {
    for (int k = 0; k < 3; k++) {
      minCorner[k] = Float.MAX_VALUE;
      maxCorner[k] = -Float.MAX_VALUE;
    }
    // Coordinates are packed x, y, z, so j%3 picks the axis.
    for (int j = 0; j < xyz.length; j++) {
      float v = xyz[j];
      int minMaxInd = j%3;
      if (v < minCorner[minMaxInd]) minCorner[minMaxInd] = v;
      if (v > maxCorner[minMaxInd]) maxCorner[minMaxInd] = v;
    }

    // The largest side sets the scale so the cubic grid holds every axis; for example, extent 10
    // with N = 512 gives voxelSize 10/508.
    extent = Math.max(maxCorner[0]-minCorner[0],
       Math.max(maxCorner[1] - minCorner[1], maxCorner[2]-minCorner[2]));

    // leaves a margin so the rendered 3x3x3 blocks stay inside the grid
    voxelSize = extent / (N-4);
  }

  public float getVoxelSize() {
    return voxelSize;
  }
  public static void setResolution(int res) {
    // Requests below 128 are raised to 128.
    if (res < 128) res = 128;
    N = res;
  }

  public void setThreshold(int threshold) {
    this.threshold = threshold;
  }

  public void clear() {
    Arrays.fill(voxelBits, 0);
  }

  // sets the 3x3x3 block of voxels centered on (x, y, z)
  public void setVoxel(int x, int y, int z) {
    int[] map = voxelBits;
    // Linear index of the block's corner (x-1, y-1, z-1); there is no bounds check, so x, y and z
    // must lie in 1..N-2.
    int index = (z-1)*planeSize + (y-1)*N + (x-1);
    int indexZ = index + planeSize*3;
    // Each pass fills three rows of one plane; after them index is 3N past the plane's start, and
    // adding planeSize - 3N moves it to the first row of the next plane.
    do {
      int indexY = index + N*3;
      do {
        int ind = index >> 5;
        // all three bits of the row in the same int: set them at once
        if (ind == (index+2)>>5) map[ind] |= (7<<(index&31));
        else {
          // The row straddles two ints, e.g. index&31 = 31 puts bits 31, 0 and 1 in different
          // words, so they are set one at a time and index is rewound to the row start afterwards.
          int indexX = index + 3;
          do {
            map[index >> 5] |= (1<<(index&31));
          } while (++index < indexX);
          index -= 3;
        }
      } while ((index += N) < indexY);
    } while ((index += planeSize - N*3) < indexZ);
  }

  public void setOneVoxel(int x, int y, int z) {
    // No bounds check; coordinates must lie in 0..N-1.
    int index = z*planeSize + y*N + x;
    int ind = index / 32;
    voxelBits[ind] |=  (1<<(index%32));
  }

  public boolean setThreeVoxels(int x, int y, int z) {
    int index = z*planeSize + y*N + x;
    int ind = index / 32;
    // Writes nothing and returns false when the three bits span two ints, so the caller must fall
    // back to single-bit writes.
    if (ind != (index+2)/32) return false;
    voxelBits[ind] |= (7<<(index%32));
    return true;
  }

  public int getVoxel(int x, int y, int z) {
    if (x < 0 || y < 0 || z < 0) return 0;
    if (x >= N || y >= N|| z >= N) return 0;
    int index = z*planeSize + y*N + x;
    if ((voxelBits[index / 32] & (1<<(index%32))) != 0) {
      return 1;
    }
    else {
      return 0;
    }
  }

  public int getThreeVoxels(int x, int y, int z) {
    // Returns -1 when out of range or when the three bits straddle an int, 1 if any of the three
    // bits is set, and 0 otherwise.
    if (x < 0 || y < 0 || z < 0) return -1;
    if (x+2 >= N || y >= N|| z >= N) return -1;
    int index = z*planeSize + y*N + x;
    int ind = index / 32;
    if (ind != (index+2)/32)
      return -1;
    else if ((voxelBits[ind] & (7<<(index%32))) != 0)
      return 1;
    else
      return 0;
  }

  public void render() {
    float[] xyzOrig;
    int[] face;
    int ord;
    // Only one source is set, depending on the constructor; the model wins if present.
    if (model != null) {
      xyzOrig = model.getCurrentMesh().getVerts().getVertexTable();
      face = model.getCurrentMesh().getFaces().getFaceTable();
      ord = model.getCurrentMesh().getFaces().getFaceTableStride();
    } else {
      // Faces come four ints apart; only the first three of each are read as vertex indices.
      ord = 4;
      xyzOrig = sourceData.getValidVerticesArray();
      face = sourceData.getValidFacesArray(ord);
    }

    computeBounds(xyzOrig);

    shiftedVerts = new float[xyzOrig.length];
    System.arraycopy(xyzOrig, 0, shiftedVerts, 0, shiftedVerts.length);
    for (int j = 0; j < shiftedVerts.length; j++) {
      // The minimum vertex lands at 1.0 in voxel units, giving cell 2, and the maximum at N-3,
      // giving cell N-2, so every 3x3x3 block stays within 1..N-1.
      shiftedVerts[j] = shiftedVerts[j] - minCorner[j%3] + voxelSize;
    }

    long t = System.currentTimeMillis();
    for (int j = 0; j < face.length; j += ord) {
      // Stopping here leaves the grid partly filled.
      if (master.isCancelled()) return;
      render(face[j],face[j+1], face[j+2], true);
    }
    if (MasterPolyReducer.PRINT) {
      System.out.println("render "+face.length/ord+" triangles"+" t="+(System.currentTimeMillis()-t));
    }
  }

private Vector3 vertA = new Vector3();
private Vector3 vertB = new Vector3();
private Vector3 vertC = new Vector3();
private Vector3 stepA = new Vector3();
private Vector3 stepB = new Vector3();

/**
 * Samples the points C + (ja/n)·CA + (jb/n)·CB with ja + jb ≤ n, about one voxel apart. It returns
 * false when all were handled, and returns true on cancellation or, when not rendering, at the
 * first sample whose voxel is unset.
 */
public boolean render(int va, int vb, int vc, boolean actualRendering) {
    if (master.isCancelled()) return true;

    vertA.copyFrom(shiftedVerts, 3*va);
    vertB.copyFrom(shiftedVerts, 3*vb);
    vertC.copyFrom(shiftedVerts, 3*vc);

    float edgeX = vertA.x - vertB.x;
    float edgeY = vertA.y - vertB.y;
    float edgeZ = vertA.z - vertB.z;
    float abNorm2 = edgeX*edgeX + edgeY*edgeY + edgeZ*edgeZ;

    edgeX = vertB.x - vertC.x;
    edgeY = vertB.y - vertC.y;
    edgeZ = vertB.z - vertC.z;
    float bcNorm2 = edgeX*edgeX + edgeY*edgeY + edgeZ*edgeZ;

    edgeX = vertC.x - vertA.x;
    edgeY = vertC.y - vertA.y;
    edgeZ = vertC.z - vertA.z;
    float caNorm2 = edgeX*edgeX + edgeY*edgeY + edgeZ*edgeZ;

    // reorder so that the longest edge runs from vertA to vertB
    if (bcNorm2 > abNorm2 && bcNorm2 > caNorm2) {
      vertA.copyFrom(shiftedVerts, 3*vb);
      vertB.copyFrom(shiftedVerts, 3*vc);
      vertC.copyFrom(shiftedVerts, 3*va);
    } else if (caNorm2 > abNorm2 && caNorm2 > bcNorm2) {
      vertA.copyFrom(shiftedVerts, 3*vc);
      vertB.copyFrom(shiftedVerts, 3*va);
      vertC.copyFrom(shiftedVerts, 3*vb);
    }
    // From here on, vertA and vertB are the edge vectors leaving C, and vertC is the sampling
    // origin.
    vertA.subtract(vertC);
    vertB.subtract(vertC);

    double aLength = vertA.norm();
    double bLength = vertB.norm();
    // Number of voxel-sized steps along each edge, rounded up.
    int nA = (int) (aLength / voxelSize) + 1;
    int nB = (int) (bLength / voxelSize) + 1;
    int n = Math.max(nA, nB);
    int kA = n/nA;
    int kB = n/nB;
    // The shorter edge gets an index stride k = n/nX; e.g. nA = 11 and nB = 4 give kA = 1 and kB =
    // 2, and n is raised to 12 so that 12/2 = 6 steps of stepB reach B exactly.
    int maxK = Math.max(kA, kB);
    while (n % maxK != 0) n++;
    // The inner loop always walks the edge vector with the larger x component, and kA and kB are
    // swapped so each stride stays with its edge.
    if (vertB.x > vertA.x) {
      stepA.divBy(vertA, n/kA);
      stepB.divBy(vertB, n/kB);
    } else {
      stepA.divBy(vertB, n/kB);
      stepB.divBy(vertA, n/kA);
      int t = kA;
      kA = kB;
      kB = t;
    }

    float stepAx = stepA.x/voxelSize;
    float stepAy = stepA.y/voxelSize;
    float stepAz = stepA.z/voxelSize;
    float stepBx = stepB.x/voxelSize;
    float stepBy = stepB.y/voxelSize;
    float stepBz = stepB.z/voxelSize;

    float curAx = vertC.x/voxelSize;
    float curAy = vertC.y/voxelSize;
    float curAz = vertC.z/voxelSize;
    int prevJX = -1;
    int prevJY = -1;
    int prevJZ = -1;
    // Advancing ja by kA adds one stepA, so at ja = n the outer position has moved the full edge.
    for (int ja = 0; ja <= n; ja += kA) {
      float x = curAx, y = curAy, z = curAz;
      for (int jb = 0; jb <= n-ja; jb += kB) {

        // For the non-negative coordinates that the shift produces, this is floor + 1; e.g. 2.7
        // maps to cell 3.
        int jx = (x >= 0 ? (int)x : (int)(-x - 1)) + 1;
        int jy = (y >= 0 ? (int)y : (int)(-y - 1)) + 1;
        int jz = (z >= 0 ? (int)z : (int)(-z - 1)) + 1;

        // skip samples that fall into the voxel just handled
        if (jx != prevJX || jy != prevJY || jz != prevJZ) {
          if (actualRendering) {
            setVoxel(jx, jy, jz);
          } else {
            // Check mode: any sample outside the set voxels marks the triangle as not covered.
            if (getVoxel(jx,jy,jz) == 0) {
              return true;
            }
          }
          prevJX = jx;
          prevJY = jy;
          prevJZ = jz;
        }

        x += stepBx;
        y += stepBy;
        z += stepBz;
      }
      curAx += stepAx;
      curAy += stepAy;
      curAz += stepAz;
    }
    return false;
  }

  /**
   * Same sampling, but without the longest-edge reordering and with equal step counts n on both
   * edges, giving (n+1)(n+2)/2 samples.
   */
  public boolean renderWithoutReordering(int va, int vb, int vc, boolean actualRendering) {
    if (master.isCancelled()) return true;

    vertA.copyFrom(shiftedVerts, 3*va);
    vertB.copyFrom(shiftedVerts, 3*vb);
    vertC.copyFrom(shiftedVerts, 3*vc);

    vertA.subtract(vertC);
    vertB.subtract(vertC);

    double aLength = vertA.norm();
    double bLength = vertB.norm();
    int nA = (int) (aLength / voxelSize) + 1;
    int nB = (int) (bLength / voxelSize) + 1;
    int n = Math.max(nA, nB);
    if (vertB.x > vertA.x) {
      stepA.divBy(vertA, n);
      stepB.divBy(vertB, n);
    } else {
      stepA.divBy(vertB, n);
      stepB.divBy(vertA, n);
    }

    float stepAx = stepA.x/voxelSize;
    float stepAy = stepA.y/voxelSize;
    float stepAz = stepA.z/voxelSize;
    float stepBx = stepB.x/voxelSize;
    float stepBy = stepB.y/voxelSize;
    float stepBz = stepB.z/voxelSize;

    float curAx = vertC.x/voxelSize;
    float curAy = vertC.y/voxelSize;
    float curAz = vertC.z/voxelSize;
    int prevJX = -1;
    int prevJY = -1;
    int prevJZ = -1;
    for (int ja = 0; ja <= n; ja++) {
      float x = curAx, y = curAy, z = curAz;
      for (int jb = 0; jb <= n-ja; jb++) {

        int jx = (x >= 0 ? (int)x : (int)(-x - 1)) + 1;
        int jy = (y >= 0 ? (int)y : (int)(-y - 1)) + 1;
        int jz = (z >= 0 ? (int)z : (int)(-z - 1)) + 1;

        if (jx != prevJX || jy != prevJY || jz != prevJZ) {
          if (actualRendering) {
            setVoxel(jx, jy, jz);
          } else {
            if (getVoxel(jx,jy,jz) == 0) {
              return true;
            }
          }
          prevJX = jx;
          prevJY = jy;
          prevJZ = jz;
        }

        x += stepBx;
        y += stepBy;
        z += stepBz;
      }
      curAx += stepAx;
      curAy += stepAy;
      curAz += stepAz;
    }
    return false;
  }

  private static int floorToInt(float v) {
     if (v >= 0)
        return (int)v;
     else {
       v--;
       return -(int)(-v);
     }
  }

  /**
   * True when some sample of the triangle falls on an unset voxel of this grid, or when the
   * reduction is cancelled.
   */
  public boolean renderAndCheckError(int va, int vb, int vc) {
    return render(va, vb, vc, false);
  }

  /**
   * Distances are in voxel units, and the loop also adds to this instance's histogram and
   * maxError, which accumulate across calls.
   */
  public double computeRMSE(SpatialRenderer other) {
    if (MasterPolyReducer.PRINT) System.out.println("Compute RMSE");
    double sumDist2 = 0;
    int area = 0;
    for (int x = 0; x < N; x++) {
      for (int y = 0; y < N; y++) {
        for (int z = 0; z < N; z++) {
          int v = getVoxel(x,y,z);
          if (v != 0) {
            sumDist2 += nearestVoxelDistance(x,y,z, other);
            area++;
          }
        }
      }
    }
    if (MasterPolyReducer.PRINT) {
      System.out.println("area= "+area);
      printErrorsHisto();
    }
    // Yields NaN when this grid has no set voxels, and infinity when some voxel finds no match in
    // other.
    return Math.sqrt(sumDist2 / (double)area);
  }

  /**
   * Visits all N³ voxels through bounds-checked reads.
   */
  public int countNonZeroVoxels() {
    int area = 0;
    for (int x = 0; x < N; x++) {
      for (int y = 0; y < N; y++) {
        for (int z = 0; z < N; z++) {
          int v = getVoxel(x,y,z);
          if (v != 0) {
            area++;
          }
        }
      }
    }
    return area;
  }

  // squared distance (in voxels) to the nearest set voxel of other, searching in growing shells
  private double nearestVoxelDistance(int x, int y, int z, SpatialRenderer other) {
    double minDist = Double.POSITIVE_INFINITY;
    boolean found = false;
    int radius = 1;
    int prevRadius = 0;
    int hitRadius = 0;

    // An exact overlap counts as distance 0 in histogram slot 0.
    if (other.getVoxel(x,y,z) != 0) {
      if (maxError < 0) maxError = 0;
      errorHisto[0]++;
      return 0;
    }

    // A shell of radius r holds no cell closer than r, so the search goes on while r*r can still
    // beat the best hit, and stops once the shell passes the whole grid.
    while (radius < N && (!found || (double)radius * radius <= minDist)) {
      for (int dx = -radius; dx <= radius; dx++) {
        int x1 = x+dx;
        for (int dy = -radius; dy <= radius; dy++) {
          int y1 = y+dy;
          for (int dz = -radius; dz <= radius; dz++) {
            int z1 = z+dz;
            // Only cells on the new shell are tested; cells with every offset at or below
            // prevRadius were checked in earlier passes.
            if (absInt(dx) > prevRadius || absInt(dy) > prevRadius || absInt(dz) > prevRadius) {
              if (other.getVoxel(x1,y1,z1) != 0) {
                // Example: a hit at offset (3,1,0) is found on shell 3 with d2 = 10; the shell 4
                // test, 16 > 10, then ends the search.
                double d2 = dx * dx + dy * dy + dz * dz;
                if (d2 < minDist) {
                  minDist = d2;
                  hitRadius = radius;
                  found = true;
                }
              }
            }
          }
        }
      }
      prevRadius = radius;
      radius++;
    }
    // When nothing is found before radius reaches N, the infinite distance is returned and the
    // histogram is left unchanged.
    if (!found) return minDist;
    if (hitRadius > maxError) maxError = hitRadius;
    // Bins use the shell (largest-offset) radius, not the Euclidean distance.
    errorHisto[hitRadius]++;
    return  minDist;
  }

  /**
   * True only when (x, y, z) is unset and no set voxel lies within threshold cells on every axis;
   * outer shells are visited in order, as in nearestVoxelDistance.
   */
  private boolean isInterior(int x, int y, int z) {
    int prevRadius = 0;
    int radius = 1;
    if (getVoxel(x,y,z) != 0) return  false;

    while (radius <= threshold) {

      for (int dz = -radius; dz <= radius; dz++) {
        int z1 = z+dz;
        for (int dy = -radius; dy <= radius; dy++) {
          int y1 = y+dy;

          boolean notChecked = true;

          // For radius 1, the whole row x-1..x+1 is tested with one masked read when its bits
          // share an int; otherwise the per-cell loop below runs.
          if (threshold == 1) {
            int r = getThreeVoxels(x - 1, y1, z1);
            if (r != -1) {
              notChecked = false;
              if (r != 0) {
                return false;
              }
            }
          }

          if (notChecked) {
            for (int dx = -radius; dx <= radius; dx++) {
              int x1 = x+dx;
              if (absInt(dx) > prevRadius || absInt(dy) > prevRadius || absInt(dz) > prevRadius) {
                if (getVoxel(x1, y1, z1) != 0) {
                  return false;
                }
              }
            }
          }
        }
      }
      prevRadius = radius;
      radius++;
    }
    return true;
  }

  private static int absInt(int v) {
    if (v < 0) return -v;
    return v;
  }

  /**
   * Prints one line per radius from 0 to maxError.
   */
  public void printErrorsHisto() {
    System.out.println("************** Errors Histogram *****************");
    System.out.println("************** Errors Histogram maxError="+maxError);
    for (int j = 0; j <= maxError; j++) {
      System.out.println(""+j+"  "+errorHisto[j]);
    }
  }

  public void save(String filename) {

    // Covers 0..extent on each axis with N cells, and marks each set voxel as surface.
    VoxelVolume volume = new VoxelVolume(0,0,0,extent,extent,extent, N,N,N);
    for (int x = 0; x < N; x++) {
      for (int y = 0; y < N; y++) {
        for (int z = 0; z < N; z++) {
          int v = getVoxel(x,y,z);
          if (v != 0) {
            volume.addToSurface(x,y,z);
          }
        }
      }
    }
    try {
      volume.save(filename);
      if (MasterPolyReducer.PRINT) System.out.println("VoxelVolume saved in "+filename);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

}
