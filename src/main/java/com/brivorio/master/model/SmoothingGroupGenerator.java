package com.brivorio.master.model;

/**
 *  Computes the smoothing group of each face of a face table; registered
 *  with MeshModel.setSmoothingGroupGenerator.
 */
public interface SmoothingGroupGenerator {
	/**
	 *  faceTable holds stride ints per face, its first three the vertex
	 *  indices into verts (x, y, z each).  Faces that meet at more than
	 *  creaseAngle degrees get different groups.
	 */
	public int[] getSmoothingGroups(int stride, int[] faceTable, float[] verts, float creaseAngle);
}
