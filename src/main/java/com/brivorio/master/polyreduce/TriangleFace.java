/*
 * A triangle of three vertex indices into a DecimationMesh, with optional texture indices,
 * material, smoothing group, lit flag and a unit normal computed on demand. Helpers locate
 * corners, find the vertex opposite an edge, test winding order and rewrite indices in place.
 */
package com.brivorio.master.polyreduce;

public class TriangleFace {
  public int[] v;
  public int[] tv;
  public int mat;
  public int smgr;
  public boolean isLit;
  byte mark;
  byte flags;
  float[] normal;

  public TriangleFace() {
    v = new int[3];
    isLit = false;
  }
  public TriangleFace(int v0, int v1, int v2) {
    v = new int[3];
    isLit = false;
    v[0] = v0;
    v[1] = v1;
    v[2] = v2;
  }
  public TriangleFace(TriangleFace face) {
    v = new int[3];
    isLit = false;
    v[0] = face.v[0];
    v[1] = face.v[1];
    v[2] = face.v[2];
  }
  /**
   * Reads one packed record: three vertex indices, then (stride-4)/3 triples of texture indices,
   * then the smoothing group; stride 7 gives one triple with smgr at offset+6, stride 4 none with
   * smgr at offset+3.
   */
  public TriangleFace(int[] face, int offset, int mat, int stride, boolean isLit) {
    v = new int[3];
    this.isLit = false;
    v[0] = face[offset++];
    v[1] = face[offset++];
    v[2] = face[offset++];
    int nt = (stride-4)/3;
    tv = new int[nt*3];
    for (int j = 0; j < nt*3; j++)
        tv[j] = face[offset++];
    smgr = face[offset];
    this.isLit = isLit;
    this.mat = mat;
  }

  public int getSmgr() {
    if (!isLit)
      return -1;
    else
      return smgr;
  }

  public int v(int i) {
    return v[i];
  }

  /**
   * Returns how many corners were rewritten, 0 when from is absent.
   */
  public int remap_vertex(int from, int to) {
    int nmapped = 0;
    for (int i = 0; i < 3; i++) {
      if (v[i] == from) {
        v[i] = to;
        nmapped++;
      }
    }
    return nmapped;
  }

  public int find_vertex(int i) {
    if (v[0] == i) return 0;
    if (v[1] == i) return 1;
    if (v[2] == i) return 2;
    return -1;
  }

  static public int find_vertex(int[] v, int i) {
    if (v[0] == i) return 0;
    if (v[1] == i) return 1;
    if (v[2] == i) return 2;
    return -1;
  }

  public float[] vertex(DecimationMesh model, int nv) {
    return model.v_data(v[nv]).pos;
  }

  /**
   * For face (4,7,9), opposite_vertex(7,9) returns 4; the sanity check runs only when the first
   * two corners are both edge ends.
   */
  public int opposite_vertex(int v0, int v1) {

    if (v[0] != v0 && v[0] != v1)
      return v[0];
    if (v[1] != v0 && v[1] != v1)
      return v[1];

    PolyMeshBase.SanityCheck(v[2] != v0 && v[2] != v1);

    return v[2];
  }

  /**
   * Returns the corner position, not the vertex, of the remaining corner, or -1 unless exactly two
   * corners match: (4,7,9) with (7,9) gives 0, with (7,8) gives -1.
   */
  public int opposite_vertex_check(int v0, int v1) {
    int opposite = -1;
    int nv = 0;
    for (int j = 0; j < 3; j++) {
      if (v[j] == v0)
        nv++;
      else
      if (v[j] == v1)
        nv++;
      else
        opposite = j;
    }
    if (nv == 2)
      return opposite;
    else
      return -1;
  }

  /**
   * True when v1 follows v0 cyclically, so for (4,7,9) the pair (9,4) is in order.
   */
  public boolean is_inorder(int v0, int v1) {
    if (v[0] == v0)
      return v[1] == v1;

    if (v[1] == v0)
      return v[2] == v1;

    PolyMeshBase.SanityCheck(v[2] == v0);

    return v[0] == v1;
  }

  /**
   * Swapping two corners reverses the winding, which flips is_inorder and the direction
   * calcFaceNormal yields.
   */
  public void invertNormal(){
		    int t = v[2];
		    v[2] = v[1];
		    v[1] = t;
  }

  private static float[] scratchU = new float[3];
  private static float[] scratchV = new float[3];

  public void calcFaceNormal(DecimationMesh model) {
    Vertex v0 = model.v_data(v[0]);
    Vertex v1 = model.v_data(v[1]);
    Vertex v2 = model.v_data(v[2]);
    VecMath.mxv_sub(scratchU, model.v_data(v[1]).pos, model.v_data(v[0]).pos);
    VecMath.mxv_sub(scratchV, model.v_data(v[2]).pos, model.v_data(v[0]).pos);
    if (normal == null)
    	normal = new float[3];
    VecMath.mxv_cross3(normal, scratchU, scratchV);
    VecMath.mxv_unitize(normal);
  }

}
