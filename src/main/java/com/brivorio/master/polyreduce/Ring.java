/*
 * Closed loop of mesh vertex ids found by depth-first search: start seeds proceed, which
 * recursively extends the list along edges whose direction turns little and stays near one plane,
 * sharing the caller's inRing marks. Once a loop closes, its vertex mean becomes the center, from
 * which the normal, area and virtual diameter are derived to compare rings. startIndex,
 * forwardTraversal and the removed flags define the walking order that next() gives to decimate,
 * contract, hullArea and the synchronizing searches. Many scratch vectors and the candidate buffer
 * are static, shared by all instances, and hold values only within a single call.
 */
package com.brivorio.master.polyreduce;

import java.util.Arrays;
import java.util.Vector;

public class Ring extends IntList {

  private boolean useCompactness = false;

  private boolean checkLinkCount = true;

  private boolean useBestMatch = true;

  private boolean useNormalFilter = true;

  private static double tolerance = 0.1;

  private static double minTolerance = 0.01;

  private static double coplanarMinAngle = 9.0;

  private static double coplanarMaxAngle = 15.0;

  private static double coplanarAngle = 15.0;

  /**
   * About 0.966 for 15 degrees; isCoplanar needs the absolute normal dot above it, and it is fixed
   * at class load until setRingDetectionParameters recomputes it.
   */
  public static double COPLANAR_DOT_LIMIT = Math.cos(coplanarAngle * Math.PI / 180.0);

  private static double collinearMinAngle = 9.0;

  private static double collinearMaxAngle = 12.0;

  private static double collinearAngle = 12.0;

  public static double COLLINEAR_DOT_LIMIT = Math.cos(collinearAngle * Math.PI / 180.0);


  private static int minDecimateSize = 10;



  private static double maxDotLimit = 1.0;
  /**
   * About 0.309, so a continuation may turn at most 72 degrees from the incoming edge direction.
   */
  private static double minDotLimit = Math.cos(Math.PI * 0.4);


  /**
   * A vertex with this many neighbours or more stops the search; it also sizes the rows of
   * candidateBuffer, so a filtered candidate list always fits one row.
   */
  private static int maxLinks = 24;



  /**
   * alreadyInRing is kept by reference and indexed by vertex id, so marks set by this ring are
   * seen by whoever passed the array.
   */
  public Ring(DecimationMesh mesh, EdgeLoopFinder adjacency, boolean[] alreadyInRing) {
    super(16, 16);
    this.mesh = mesh;
    this.adjacency = adjacency;
    inRing = alreadyInRing;
  }
  private DecimationMesh mesh;

  private int startVertex = -1;

  private EdgeLoopFinder adjacency;

  private boolean[] inRing;

  private int ringId;

  private int cylinderId = -1;

  int startIndex;

  boolean forwardTraversal = true;

  /**
   * Caps both the recursion depth of proceed and the number of rows in candidateBuffer.
   */
  private static final int maxRingLength = 344;

  /**
   * On failure the start vertex is marked in inRing even though proceed cleared it while
   * backtracking, so later searches sharing the array skip it. On success the ring's vertices stay
   * marked, the center is computed and a ring number is taken from the static counter.
   */
  public boolean start(int nextVertex) {
    startVertex = nextVertex;
    boolean found = proceed(null, null, nextVertex);
    if (!found) {
      inRing[nextVertex] = true;
    }
    if (found) {
      computeCenter();
      ringIndex = ringCounter++;
    }
    return found;
  }

  /**
   * level is the ring length before this vertex is added, i.e. the recursion depth. Returns true
   * once the walk reaches startVertex again; the path then stays in the list and marked, while
   * each failing call pops its own vertex and clears its mark.
   */
  public boolean proceed(Edge prevEdge, Edge curEdge, int nextVertex) {

    int level = size();
    if (level >= maxRingLength) {
      return false; // exclude long rings
    }

    // The plane normal is taken from the first two consecutive edges whose cross product is
    // non-zero; collinear edges give a zero vector, so the attempt repeats at the next step.
    if (useNormalFilter && !hasNormal && prevEdge != null && curEdge != null) {
      normal.cross(prevEdge.direction, curEdge.direction);
      normal.unitize();
      if (normal.norm() != 0.0) {
        hasNormal = true;
      }
    }

    boolean found = false;
    double dot = Double.NaN;

    // The ring is found - exit
    if (inRing[nextVertex] && nextVertex != startVertex) {
      return false;
    } else if (curEdge != null && nextVertex == startVertex) {
      if (RingReducer.PRINT) {
        System.out.println("*** Ring " + (ringsFound++) + " of length " + size() + " found: " + this);
      }
      return true;
    }

    add(nextVertex);
    inRing[nextVertex] = true;
    Vector links = mesh.v_data(nextVertex).neighbors;

    if (size() > largestSize) {
      largestSize = size();
    }

    // The first step, or any step with checkLinkCount off, falls through to the exhaustive branch
    // below; later steps either follow only the single best link or try the filtered candidates in
    // sorted order.
    if (curEdge != null && checkLinkCount) {
      // The check comes after add and marking, so it must undo them before returning.
      if (links.size() >= maxLinks) {
        pop();
        inRing[nextVertex] = false;
        return false; // ring is too random
      }

      // Greedy: only one continuation is tried, and if it fails this vertex is backtracked.
      if (useBestMatch) {
        Edge nextEdge = findBestLink(level, links, curEdge);

        if (nextEdge != null && !cancelled) {
          found = proceed(curEdge, nextEdge, nextEdge.to);
          if (found) {
            return true;
          }
        }
      } else {
        // Each depth fills its own row candidateBuffer[level], so deeper calls do not overwrite
        // the list this loop is still reading.
        int nLinks = collectCandidates(level, links, curEdge);
        for (int l = 0; l < nLinks; l++) {
          Edge nextEdge = candidateBuffer[level][l];

          if (!cancelled) {
            found = proceed(curEdge, nextEdge, nextEdge.to);

            if (found) {
              return true;
            }
          }
        }
      }
    } else {
      int size = links.size();
      if (links.size() >= maxLinks) {
        pop();
        inRing[nextVertex] = false;
        return false; // ring is too random
      }
      for (int l = 0; l < size; l++) {
        Edge nextEdge = (Edge) links.elementAt(l);

        // Skips the edge that leads straight back to the previous vertex; on the first step every
        // neighbour is tried.
        if (curEdge == null || nextEdge.to != curEdge.from) {
          if (curEdge == null) {
            // Each first edge from the start begins without a normal, and hasNormal is also reset
            // after each failed branch so the next attempt derives a new one.
            hasNormal = false;
          }
          found = proceed(curEdge, nextEdge, nextEdge.to);
          if (found) {
            return true;
          }
          hasNormal = false;
        }
      }
    }

    // Backtrack: undo this vertex's add and mark before reporting failure.
    pop();
    inRing[nextVertex] = false;
    return false;

  }

  private static Edge[][] candidateBuffer = new Edge[maxRingLength][maxLinks];

  /**
   * Sorts by the edge's length field, which the candidate filter overwrites with the turn dot
   * product.
   */
  private static EdgeLengthComparator linkComparator = new EdgeLengthComparator();

  /**
   * Collects the ring-compatible continuations of the ring over the vertex into
   * the candidate buffer of the given level and sorts them.
   */
  private int collectCandidates(int level, Vector links, Edge base) {
    int size = links.size();
    int n = 0;
    double dot = 0.0;
    for (int l = 0; l < size; l++) {
      Edge cand = (Edge) links.elementAt(l);

      if (cand != null && cand.to != base.from) {
        dot = base.direction.dot(cand.direction);

        if (dot < minDotLimit) {
          continue;
        }

        if (dot > maxDotLimit) {
          continue;
        }

        if (useNormalFilter && hasNormal) {
          double dotNormal = normal.dot(cand.direction);
          if (dotNormal < -0.3 || dotNormal > 0.3) {
            continue;
          }
        }

        // Overwrites the edge's length field with the dot so the comparator orders candidates by
        // turn; the field no longer holds a length after this.
        cand.length = dot;
        candidateBuffer[level][n++] = cand;
      }
    }

    if (n > 1) {
      Arrays.sort(candidateBuffer[level], 0, n, linkComparator);
    }

    return n;

  }

  /**
   * Find the best continuation of the ring over the vertex. Note: the best
   * continuation is the valid (ring-compatible) line having minimal angle
   * between its direction and direction of the incoming line (encoded in the
   * edge <code>base</code>)
   * 
   * @param level
   *          current level of the ring (number of vertex from the initial one)
   * @param links
   *          neighbor vertex (lines) of the vertex over which the ring is
   *          continued
   * @param base
   *          an edge representing a line comming to the vertex over which the
   *          ring is continued
   * @return edge representing the best continuation
   */
  private Edge findBestLink(int level, Vector links, Edge base) {
    Edge best = null;
    double maxDot = -Double.MAX_VALUE;
    int size = links.size();
    int n = 0;
    double dot = 0.0;
    for (int l = 0; l < size; l++) {
      Edge cand = (Edge) links.elementAt(l);
      if (cand != null && cand.to != base.from) {
        dot = base.direction.dot(cand.direction);

        if (dot < minDotLimit) {
          continue;
        }

        if (dot > maxDotLimit) {
          continue;
        }

        if (useNormalFilter && hasNormal) {
          double dotNormal = normal.dot(cand.direction);
          if (dotNormal < -0.3 || dotNormal > 0.3) {
            continue;
          }
        }

        // Like collectCandidates, this stores the dot in the edge's length field.
        cand.length = dot;
        if (dot > maxDot) {
          best = cand;
          maxDot = dot;
        }
      }
    }
    return best;
  }

  private boolean hasNormal = false;

  int ringIndex = 0;

  private static int ringCounter = 0;

  static int ringsFound = 0;

  /**
   * The flag is checked only before recursing in the best-match and candidate branches, not in the
   * first-step branch.
   */
  public void cancel() {
    cancelled = true;
  }

  private boolean cancelled = false;

  public String toString() {
    String res = "[";
    for (int j = 0; j < size(); j++) {
      res += element[j] + (j == size() - 1 ? "" : ",");
    }
    return res += "]";
  }

  public void setID(int id) {
    ringId = id;
  }

  public int getID() {
    return ringId;
  }

  public void setCylID(int id) {
    cylinderId = id;
  }

  public int getCylID() {
    return cylinderId;
  }

  public void setStartIndex(int index) {
    startIndex = index;
  }

  public int getStartIndex() {
    return startIndex;
  }

  public int getStartVertex() {
    return element[startIndex];
  }

  public void setTraversal(boolean forward) {
    forwardTraversal = forward;
  }

  public boolean getTraversal() {
    return forwardTraversal;
  }

  /**
   * Plain mean of vertex positions, summed in the static float buffer and then copied into center;
   * nothing recomputes it after decimation changes the vertex list.
   */
  private void computeCenter() {
    for (int k = 0; k < 3; k++) {
      centerAccum[k] = 0.0f;
    }

    int n = size();
    for (int j = 0; j < n; j++) {
      Vertex vertex = mesh.v_data(element[j]);
      for (int k = 0; k < 3; k++) {
        centerAccum[k] += vertex.pos[k];
      }
    }

    for (int k = 0; k < 3; k++) {
      centerAccum[k] /= n;
    }

    center.copyFrom(centerAccum);
  }
  private static Vector3 scratchCross = new Vector3();

  private static Vector3 scratchA = new Vector3();

  private static Vector3 scratchB = new Vector3();

  private static float[] centerAccum = new float[3];

  /**
   * Records the deepest ring length reached by proceed.
   */
  private int largestSize = -Integer.MAX_VALUE;

  Vector3 firstSlope = null;

  private Vector3 normal = new Vector3();

  private Vector3 center = new Vector3();

  /**
   * Returns a fresh vector, since getRawNormal allocates a new sum on each call.
   */
  public Vector3 getNormal() {
    Vector3 rawNormal = getRawNormal();
    rawNormal.unitize();
    return rawNormal;
  }

  /**
   * Area of the triangle fan around the center: for a unit square centred at the origin each of
   * the four cross products is 0.5, the sum is 2 and half of it gives area 1.
   */
  public double getSquare() {

    return 0.5 * getRawNormal().norm();
  }

  /**
   * Diameter of the circle with the same area: an area of pi gives 2.
   */
  public double getVirtualDiameter() {

    return Math.sqrt((4.0 * getSquare()) / Math.PI);
  }

  public Vector3 getCenter() {

    return new Vector3(center);
  }

  /**
   * Sums the cross products of consecutive center-relative positions, so its length is twice the
   * fan area and its direction follows the ring's winding.
   */
  public Vector3 getRawNormal() {
    Vector3 sum = new Vector3();

    int n = size();
    for (int i = 0; i < n; i++) {
      // Wraps the last vertex around to the first, closing the loop.
      int j = (i + 1) % n;
      scratchA.copyFrom(mesh.v_data(element[i]).pos);
      scratchB.copyFrom(mesh.v_data(element[j]).pos);
      scratchA.subtract(center);
      scratchB.subtract(center);

      scratchCross.cross(scratchA, scratchB);
      sum.add(scratchCross);
    }

    return sum;
  }

  /**
   * Center distance relative to the smaller virtual diameter: diameters 10 and 12 with distance
   * 0.8 give 0.08, which is below 0.1, so the rings are concentric.
   */
  public boolean isConcentric(Ring other) {
    scratchA.copyFrom(other.center);
    scratchA.subtract(center);
    double dist = scratchA.norm();
    double diameter = Math.min(getVirtualDiameter(), other.getVirtualDiameter());

    return dist / diameter < tolerance;
  }

  /**
   * Uses the absolute value, so rings wound in opposite directions still count as coplanar.
   */
  public boolean isCoplanar(Ring other) {
    // compute the dot product of two rings' normals
    double dot = this.getNormal().dot(other.getNormal());

    // check whether the normals deviate no more than by the coplanar angle

    return Math.abs(dot) > COPLANAR_DOT_LIMIT;
  }

  /**
   * Relative to this ring's area, so the test is not symmetric: areas 10 and 10.9 pass with 0.09.
   * If this ring's area is zero, the quotient is infinite or NaN and the test fails.
   */
  public boolean isTheSameSquare(Ring other) {
    double s0 = getSquare();
    double s1 = other.getSquare();

    return Math.abs((s1 - s0) / s0) < tolerance;
  }

  /**
   * True only if every vertex of each ring has an edge to some vertex of the other ring, checked
   * in both directions.
   */
  public boolean isRingParallel(Ring other) {
    boolean result = true;
    int n = size();
    for (int j = 0; j < n; j++) {
      int v = element[j];
      if (!other.isVertexConnected(v)) {
        result = false;
        break;
      }
    }
    n = other.size();
    for (int j = 0; j < n; j++) {
      int v = other.element[j];
      if (!this.isVertexConnected(v)) {
        result = false;
        break;
      }
    }

    return result;
  }

  public boolean isVertexConnected(int v) {
    int n = size();
    for (int j = 0; j < n; j++) {
      if (adjacency.edgeExists(v, element[j])) {
        return true;
      }
    }
    return false;
  }

  /**
   * Two vertices count as connected when they share a face, found by scanning the faces of either
   * vertex; the mesh parameter shadows the field.
   */
  public boolean areVerticesConnected(DecimationMesh mesh, int vid0, int vid1) {
    IntList face_links = mesh.v_data(vid0).face_links;

    for (int l = 0; l < face_links.size(); l++) {
      if (mesh.f_data(face_links.element[l]).find_vertex(vid1) != -1) {
        return true;
      }
    }

    IntList face_links1 = mesh.v_data(vid1).face_links;
    
    for (int l = 0; l < face_links1.size(); l++) {
      if (mesh.f_data(face_links1.element[l]).find_vertex(vid0) != -1) {
        return true;
      }
    }

    return false;
  }

  /**
   * Vertices for which adjacency reports a negative length are skipped; returns -1 when no vertex
   * qualifies.
   */
  public int closestVertexIndex(int v) {
    float minLength = Float.MAX_VALUE;
    int closest = -1;

    int n = size();
    for (int j = 0; j < n; j++) {
      int vr = element[j];
      float length = adjacency.edgeLength(v, vr);
      if (length < 0.0f) continue;
      if (length < minLength) {
        minLength = length;
        closest = j;
      }
    }
    return closest;
  }

  public int closestVertex(int v) {
    int closestIndex = closestVertexIndex(v);
    if (closestIndex == -1)
      return -1;
    return element[closestIndex];
  }

  /**
   * Considers only valid ring vertices that share a face with vid and compares straight-line
   * distances; returns -1 when none qualifies.
   */
  public int closestVertexIndex(int vid, DecimationMesh mesh) {
    Vertex vertex = mesh.v_data(vid);
    IntList face_links = vertex.face_links;

    double minLength = Double.MAX_VALUE;
    int closest = -1;
    int n = size();
    int nf = 0;
    for (int j = 0; j < n; j++) {
      int vr = element[j];

      if (mesh.isVertexValid(vr)) {
        boolean found = false;
        for (int l = 0; l < face_links.size(); l++) {
          if (mesh.f_data(face_links.element[l]).find_vertex(vr) != -1) {
            found = true;
            break;
          }
        }
        if (found) {
          nf++;

          Vertex other = mesh.v_data(vr);
          double d0 = vertex.pos[0] - other.pos[0];
          double d1 = vertex.pos[1] - other.pos[1];
          double d2 = vertex.pos[2] - other.pos[2];
          double length = Math.sqrt(d0 * d0 + d1 * d1 + d2 * d2);
          if (length < minLength) {
            minLength = length;
            closest = j;
          }
        }
      }
    }
    return closest;
  }

  public int closestVertex(int vid, DecimationMesh mesh) {
    int closestIndex = closestVertexIndex(vid, mesh);
    if (closestIndex == -1)
      return -1;

    return element[closestIndex];
  }
  private static EdgeCollapse scratchCollapse = new EdgeCollapse();

  /**
   * Rings under 10 vertices are left unchanged. One pass from startIndex in the traversal
   * direction collapses each forward edge; the vertex at next is flagged removed only when the
   * collapse is applied, and next() then skips it, so the following step starts from the surviving
   * vertex.
   */
  public void decimate(DecimationMesh mesh) {
    if (size() < minDecimateSize) {
      return;
    }

    removed = new boolean[size()];

    int index = startIndex;
    int next = next(index);
    // Reference length: with a start edge of 1.0, any later edge longer than 2.0 is not collapsed.
    float startEdgeLength = edgeLength(element[startIndex], element[next]);

    while (next != startIndex) {
      // Collapse the forward edge
      int v1 = element[index];
      int v2 = element[next];

      if (mesh.isVertexValid(v1) && mesh.isVertexValid(v2)) {
        if (edgeLength(v1, v2) <= 2.0f * startEdgeLength) {

          scratchCollapse.clear();
          // Rebuilds the face marks around v2 before each ratio call, then keeps v1 as the target
          // unless collapsing v2 into the vertex after it, v3, gives the larger minimum triangle
          // ratio.
          if (useCompactness) {

            boolean v2tov1 = true;
            int v3 = element[next(next)];
            mesh.setFaceMarksAround(v2, (byte) 0);
            mesh.setFaceMarksAround(v1, (byte) 1);
            mesh.addToFaceMarks(v2, (short) 1);

            double c1 = EdgeCollapseSlim.minTriangleRatio(mesh, v2, v1, mesh.v_data(v1).pos);
            mesh.setFaceMarksAround(v2, (byte) 0);
            mesh.setFaceMarksAround(v3, (byte) 1);
            mesh.addToFaceMarks(v2, (short) 1);
            double c2 = EdgeCollapseSlim.minTriangleRatio(mesh, v2, v3, mesh.v_data(v3).pos);
            System.out.println("Compactness c1=" + c1 + " c2=" + c2);
            if (c1 < c2) {
              v2tov1 = false;
            }

            if (v2tov1) {
              mesh.prepareCollapse(v1, v2, scratchCollapse, null);
            } else {
              mesh.prepareCollapse(v3, v2, scratchCollapse, null);
            }
          } else {
            mesh.prepareCollapse(v1, v2, scratchCollapse, null);
          }

          // A rejected collapse leaves the vertex unflagged, so it stays in the ring.
          if (CollapseValidator.isValidCollapse(mesh, scratchCollapse)) {
            mesh.applyCollapse(scratchCollapse);

            removed[next] = true;
          }
        }
      }

      index = next(index);
      // Stops after one full pass around the loop.
      if (index == startIndex) {
        break;
      }
      next = next(index);
    }
    compactRing();
  }

  /**
   * Circular step in the traversal direction that skips removed flags: with 5 entries, forward,
   * and index 1 removed, next(0) is 2; going backward from 0 wraps to 4.
   */
  public int next(int index) {
    int N = this.size();
    int j = index;
    if (forwardTraversal) {
      do {
        j = (j + 1) % N;
      } while (removed != null && removed[j]);
      return (j);
    } else {

      do {
        j--;
        if (j < 0)
          j = this.size() - 1;
      } while (removed != null && removed[j]);
      return j;
    }
  }
  private boolean[] removed;

  /**
   * Compacts the ring vertex list removing the vertex flagged in <code>removed</code> array
   */
  private void compactRing() {
    // Iterates from the end so that removing an entry does not shift the indices still to be
    // visited. startIndex drops by one for each removed index below it, so it keeps pointing at
    // the same vertex, and survivors get mesh flag 8.
    for (int k = this.size() - 1; k >= 0; k--) {
      if (removed[k]) {
        removeElementAt(k);
        if (k < startIndex) {
          startIndex--;
        }
      } else {
        mesh.setVertexFlag(element[k], 8);
      }
    }
    // Resets the flags to all false at the new length, so next() walks every remaining vertex.
    removed = new boolean[size()];
  }

  /**
   * Pairs the two rings step by step from their start indices, each in its own traversal
   * direction, for this.size() steps. Each pair is collapsed v1 into v2 when both vertices are
   * valid and the validator accepts. The result is true in every case.
   */
  public boolean contract(Ring other, DecimationMesh mesh) {
    int v1index = startIndex;
    int v2index = other.getStartIndex();
    for (int j = 0; j < this.size(); j++) {
      // Collapse the forward edge
      int v1 = element[v1index];
      int v2 = other.element[v2index];

      if (mesh.isVertexValid(v1) && mesh.isVertexValid(v2)) {
        scratchCollapse.clear();
        mesh.prepareCollapse(v1, v2, scratchCollapse, null);
        if (CollapseValidator.isValidCollapse(mesh, scratchCollapse)) {
          mesh.applyCollapse(scratchCollapse);
        }
      }

      v1index = next(v1index);
      v2index = other.next(v2index);
    }
    return true;
  }

  /**
   * Uses plain array order, ignoring traversal and removed flags; ties keep the first index, and
   * an empty ring gives -1.
   */
  public void computeStartIndex() {
    float minEdgeLength = Float.MAX_VALUE;
    int newStartIndex = -1;

    int N = size();
    for (int j = 0; j < N; j++) {
      int next = (j + 1) % N;

      float len = edgeLength(element[j], element[next]);
      if (len < minEdgeLength) {
        minEdgeLength = len;
        newStartIndex = j;
      }
    }

    startIndex = newStartIndex;
  }

  private float edgeLength(int v0, int v1) {
    float[] pos0 = mesh.v_data(v0).pos;
    float[] pos1 = mesh.v_data(v1).pos;
    return VecMath.mxv_dist(pos0, pos1);
  }

  public boolean synchronize(Ring other, DecimationMesh mesh) {
    return synchronize(other, -1, mesh);
  }

  /**
   * Candidates are other's indices whose vertex shares a face with this ring's start vertex, and
   * with connectToVertex unless it is -1. Both directions are tried for each, and the pairing with
   * the smallest hullArea is kept. other.element is indexed up to this.size() - 1.
   */
  public boolean synchronize(Ring other, int connectToVertex, DecimationMesh mesh) {
    int sIndex = 0;
    boolean forwardTraversal = false;
    double minHullArea = Double.POSITIVE_INFINITY;
    int minStartIndex = -1;
    boolean minForwardTraversal = false;
    for (sIndex = 0; sIndex < this.size(); sIndex++) {
      if (areVerticesConnected(mesh, element[startIndex], other.element[sIndex])
          && (connectToVertex == -1 || areVerticesConnected(mesh, other.element[sIndex], connectToVertex))) {

        for (int dir = 0; dir < 2; dir++) {
          other.setStartIndex(sIndex);
          other.setTraversal(dir == 0);
          double sq = hullArea(mesh, other);
          if (sq < minHullArea) {
            minHullArea = sq;
            minStartIndex = sIndex;
            minForwardTraversal = dir == 0;
          }
        }
      }
    }

    // These are applied before the check, so on failure other ends with start 0 and backward
    // traversal.
    other.setStartIndex(minStartIndex);
    other.setTraversal(minForwardTraversal);
    if (minStartIndex == -1) {
      other.setStartIndex(0);
      return false;
    }
    return true;
  }

  /**
   * Same candidate filter as synchronize, but picks the candidate nearest connectToVertex and
   * leaves other's traversal direction unchanged.
   */
  public boolean synchronizeToVertex(Ring other, int connectToVertex, DecimationMesh mesh) {
    if (RingReducer.PRINT) {
      System.out.println("  synchronizeToVertex " + connectToVertex + " forwardTraversal="
          + forwardTraversal + " r.forwardTraversal=" + other.forwardTraversal);
    }

    int sIndex = 0;
    boolean forwardTraversal = false;
    double minDist = Double.POSITIVE_INFINITY;
    int minStartIndex = -1;
    for (sIndex = 0; sIndex < size(); sIndex++) {
      if (areVerticesConnected(mesh, element[startIndex], other.element[sIndex])
          && areVerticesConnected(mesh, other.element[sIndex], connectToVertex)) {

        other.setStartIndex(sIndex);

        double dist = vertexDistance(mesh, other.element[sIndex], connectToVertex);
        if (dist < minDist) {
          minDist = dist;
          minStartIndex = sIndex;
        }
      }
    }
    if (minStartIndex == -1) {
      other.setStartIndex(0);
      return false;
    }
    other.setStartIndex(minStartIndex);
    return true;
  }

  private double vertexDistance(DecimationMesh mesh, int vid0, int vid1) {
    float[] v0 = mesh.v_data(vid0).pos;
    float[] v1 = mesh.v_data(vid1).pos;
    return VecMath.mxv_dist(v0, v1);
  }

  /**
   * Tries every start index in other without any connectivity filter and keeps other's current
   * traversal direction.
   */
  public void findMinHull(Ring other, DecimationMesh mesh) {
    int sIndex = 0;
    boolean forwardTraversal = false;
    double minHullArea = Double.POSITIVE_INFINITY;
    int minStartIndex = -1;
    boolean minForwardTraversal = false;
    for (sIndex = 0; sIndex < this.size(); sIndex++) {
      other.setStartIndex(sIndex);
      double sq = hullArea(mesh, other);
      if (sq < minHullArea) {
        minHullArea = sq;
        minStartIndex = sIndex;
      }
    }
    other.setStartIndex(minStartIndex);
  }

  /**
   * Each step covers the quad between consecutive pairs with both of its diagonal splits, so a
   * flat quad adds about twice its area; the callers compare only relative sums.
   */
  public double hullArea(DecimationMesh mesh, Ring other) {
    double s = 0;
    int v1index = startIndex;
    int v2index = other.getStartIndex();

    int v1a = element[v1index];
    int v2a = other.element[v2index];
    v1index = next(v1index);
    v2index = other.next(v2index);
    int v1b = element[v1index];
    int v2b = other.element[v2index];

    for (int j = 0; j < this.size(); j++) {
      s += faceArea(mesh, v1a, v2a, v2b);
      s += faceArea(mesh, v1a, v2b, v1b);
      s += faceArea(mesh, v2a, v1a, v1b);
      s += faceArea(mesh, v2a, v1b, v2b);

      v1a = v1b;
      v2a = v2b;
      v1index = next(v1index);
      v2index = other.next(v2index);
      v1b = element[v1index];
      v2b = other.element[v2index];
    }
    return s;
  }

  /**
   * Same search as findMinHull, but it minimises the summed distances between paired vertices.
   */
  public void findMinDist(Ring other, DecimationMesh mesh) {
    int sIndex = 0;
    boolean forwardTraversal = false;
    double minDistSum = Double.POSITIVE_INFINITY;
    int minStartIndex = -1;
    boolean minForwardTraversal = false;
    for (sIndex = 0; sIndex < this.size(); sIndex++) {
      other.setStartIndex(sIndex);
      double distSum = sumOfDist(mesh, other);
      if (distSum < minDistSum) {
        minDistSum = distSum;
        minStartIndex = sIndex;
      }
    }
    other.setStartIndex(minStartIndex);
  }

  /**
   * Adds the distance between paired vertices over this.size() steps, each ring advancing in its
   * own direction and wrapping.
   */
  public double sumOfDist(DecimationMesh mesh, Ring other) {
    double s = 0;
    int v1index = startIndex;
    int v2index = other.getStartIndex();

    int v1a = element[v1index];
    int v2a = other.element[v2index];
    v1index = next(v1index);
    v2index = other.next(v2index);
    int v1b = element[v1index];
    int v2b = other.element[v2index];

    for (int j = 0; j < this.size(); j++) {
      s += vertexDistance(mesh, v1a, v2a);

      v1a = v1b;
      v2a = v2b;
      v1index = next(v1index);
      v2index = other.next(v2index);
      v1b = element[v1index];
      v2b = other.element[v2index];

    }
    return s;
  }

  private static float[] crossBuf = new float[3];

  private static float[] edgeA = new float[3];

  private static float[] edgeB = new float[3];

  /**
   * Half the cross-product length: (0,0,0), (1,0,0) and (0,1,0) give a cross product of (0,0,1)
   * and an area of 0.5. The work uses the static buffers.
   */
  public double faceArea(DecimationMesh mesh, int v1ind, int v2ind, int v3ind) {
    float[] v1 = mesh.v_data(v1ind).pos;
    float[] v2 = mesh.v_data(v2ind).pos;
    float[] v3 = mesh.v_data(v3ind).pos;
    VecMath.mxv_sub(edgeA, v2, v1);
    VecMath.mxv_sub(edgeB, v3, v1);

    VecMath.mxv_cross3(crossBuf, edgeA, edgeB);
    return 0.5 * VecMath.mxv_norm(crossBuf);
  }

  /**
   * Initialize coplanar and collinear thresholds for tuning.
   */
  public static void setRingDetectionParameters() {
    coplanarAngle = ReductionTuning.interpolate(3.0f, coplanarMinAngle, 9.0f, coplanarMaxAngle);
    // Each dot limit is derived from its angle, so it must be recomputed here whenever the angle
    // changes.
    COPLANAR_DOT_LIMIT = Math.cos(coplanarAngle * Math.PI / 180.0);

    collinearAngle = ReductionTuning.interpolate(3.0f, collinearMinAngle, 9.0f, collinearMaxAngle);
    COLLINEAR_DOT_LIMIT = Math.cos(collinearAngle * Math.PI / 180.0);
  }

}
