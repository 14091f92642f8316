/*
 * Builds and refreshes a tube mesh swept along a cubic Hermite curve. initEHLoft clamps the
 * counts, sizes the buffers, and precomputes an elliptical cross-section ring and the triangle
 * indices. initEHLoft2 reads ringParams and indices, so it must run after initEHLoft; it sets
 * texture rotation, flips, mirroring and an optional second material. updateFrame hands the parent
 * and own pose matrices to rebuildMesh, which builds a 12-float end frame and rewrites material
 * slots, vertices, normals and uvs in place only when that frame has changed.
 */
package com.brivorio.master.runtime;

import unnamed.MatrixMath;
import unnamed.PoseState;

/** Tube lofted along a Hermite curve running from the parent object to this one. */
public class EHLoftRuntime extends ObjectRuntime{
	//	dimensions and tuning values
	public ObjectRuntime parent;
	/**
	 * startTangent scales a fixed (0,0,1) start direction; endTangent scales the end frame's third
	 * axis.
	 */
	public float startTangent, endTangent;
	/**
	 * Clamped in initEHLoft to at least 1 segment and 2 sides.
	 */
	public int segments, sides;
	public float offset;		//	tube ring radius around the path
	public float aspect;		//	y scale of the tube rings
	public float twist;			//	extra texture v offset spread over the length
	public float length;		//	texture v per unit of path length
	public MaterialRuntime material, secondMaterial;

	//	temporary work values
	public float[] ringPoints, ringNormals, ringParams, frame = new float[12], prevFrame = new float[12];
	/**
	 * Texture state set by initEHLoft2; the "first" side settings apply to ring points 0..sides/2,
	 * the "second" to the rest.
	 */
	public boolean mirrorFirstHalf, flipFirstSide, textured;
	public float uvCos1, uvSin1, uvNegSin1, uvCosB1;
	public boolean mirrorSecondHalf, flipSecondSide;
	public float uvCos2, uvSin2, uvNegSin2, uvCosB2, segmentLengths[];

	/**
	 * Sizes every buffer from the clamped counts, so it must run before initEHLoft2 or
	 * rebuildMesh.
	 */
	public void initEHLoft(
			ObjectRuntime parent, float startTangent, float endTangent, int segments, int sides, float offset,
			float aspect, float twist, float length, MaterialRuntime material){
		this.parent = parent;
		this.startTangent = startTangent;
		this.endTangent = endTangent;
		this.segments = segments > 1 ? segments : 1;
		this.sides = sides > 2 ? sides : 2;
		this.offset = offset;
		this.aspect = aspect;
		this.twist = twist;
		this.length = length;
		this.material = material;

		segmentLengths = new float[this.segments];
		// The ring has sides+1 points, with the last repeating the first, so the seam has its own
		// vertices where u reaches 1.
		ringPoints = new float[2 * (this.sides + 1)];
		ringNormals = new float[2 * (this.sides + 1)];
		ringParams = new float[this.sides + 1];
		double ring, ringCos, ringSin, nx, ny;
		// prev starts at (1,0), the first ring point, so ringParams[0] is 0.
		float prevx = 1.0f, prevy = 0.0f, cx, cy, len = 0;
		for(int ix = 0; ix<=this.sides; ix++){
			ring = 2.0 * Math.PI * ix / this.sides;
			ringCos = Math.cos(ring);
			ringSin = Math.sin(ring);
			cx = (float) ringCos;
			cy = (float) (ringSin * aspect);

			ringPoints[ix * 2] = cx;
			ringPoints[ix * 2 + 1] = cy;
			// Running sum of chord lengths around the ellipse, normalized below.
			ringParams[ix] = (len += (float) Math.sqrt((cx - prevx) * (cx - prevx) + (cy - prevy) * (cy - prevy)));

			prevx = cx;
			prevy = cy;
			//	normalized normal of the scaled ring
			nx = aspect * ringCos;
			ny = ringSin;
			ring = 1.0 / Math.sqrt(nx * nx + ny * ny);
			ringNormals[ix * 2] = (float) (ring * nx);
			ringNormals[ix * 2 + 1] = (float) (ring * ny);
		}

		// Divides by the perimeter so ringParams runs from 0 to 1; with 4 sides and aspect 1 each
		// chord is sqrt(2), giving 0, .25, .5, .75, 1.
		float invLen = len;
		for(int ix = 0; ix <= this.sides; ix++)
			ringParams[ix] /= invLen;

		super.vertices = new float[3 * (this.sides + 1) * (this.segments + 1)];
		super.normals = new float[3 * (this.sides + 1) * (this.segments + 1)];
		super.uvs = new float[1][3 * (this.sides + 1) * (this.segments + 1)];
		// Each quad takes 8 ints: two triangles of three vertex indices, each followed by a
		// material slot that rebuildMesh fills.
		super.indices = new int[8 * this.sides * this.segments];

		int idx = 0;
		int ixSideMul = this.sides + 1;
		for(int ixSeg = 0; ixSeg < this.segments; ixSeg++){
			for(int ixSide = 0; ixSide < this.sides; ixSide++){
				// Vertices are stored ring by ring, so vertex (segment, side) sits at
				// segment*(sides+1)+side.
				super.indices[idx++] = ixSeg * ixSideMul + ixSide;
				super.indices[idx++] = ixSeg * ixSideMul + ixSide + 1;
				super.indices[idx++] = (ixSeg + 1) * ixSideMul + ixSide;
				super.indices[idx++] = 0;

				super.indices[idx++] = ixSeg * ixSideMul + ixSide + 1;
				super.indices[idx++] = (ixSeg + 1) * ixSideMul + ixSide + 1;
				super.indices[idx++] = (ixSeg + 1) * ixSideMul + ixSide;
				super.indices[idx++] = 0;
			}
		}

		// Clears frame; both frame buffers hold 12 floats, so prevFrame's length bounds the loop.
		for(int ix =0; ix<this.prevFrame.length; ix++)
			frame[ix] = 0.0f;
	}

	/**
	 * Rotation angles are in degrees; mirroring alone does not set textured, so it only changes
	 * the untextured u values.
	 */
	public void initEHLoft2(
			float uvRot1, boolean mirror1, boolean flip1,
			float uvRot2, boolean mirror2, boolean flip2, MaterialRuntime secondMaterial){
		textured = uvRot1 != 0 || uvRot2 != 0 || flip1 || flip2;
		uvCos1 = 1;
		uvCosB1 = 1;
		uvSin1 = uvNegSin1 = 0;
		uvCos2 = 1;
		uvCosB2 = 1;
		uvSin2 = uvNegSin2 = 0;

		if(uvRot1 != 0){
			// Converts degrees to radians.
			float rads = uvRot1 * 0.017453292f;
			uvCos1 = (float) Math.cos(rads);
			uvNegSin1 = (float) -(uvSin1 = (float) Math.sin(rads));
			uvCosB1 = uvCos1;
		}
		mirrorFirstHalf = mirror1;
		flipFirstSide = flip1;

		if(uvRot2 != 0){
			float rads = uvRot2 * 0.017453292f;
			uvCos2 = (float) Math.cos(rads);
			uvNegSin2 = -(uvSin2 = (float) Math.sin(rads));
			uvCosB2 = uvCos2;
		}
		mirrorSecondHalf = mirror2;
		flipSecondSide = flip2;

		this.secondMaterial = secondMaterial;
		// With a second material each half of the ring gets its own 0..1 range; for example, 0.75
		// doubles to 1.5 and wraps to 0.5.
		if(secondMaterial != null)
			for(int ix = 0; ix<=sides; ix++){
				float p = ringParams[ix] * 2;
				ringParams[ix] = p > 1 ? p - 1 : p;
			}

		if(mirror1)
			for(int ix = 0; ix<=sides / 2; ix++)
				ringParams[ix] = 1 - ringParams[ix];

		if(mirror2)
			for(int ix = 1 + sides / 2; ix<=sides; ix++)
				ringParams[ix] = 1 - ringParams[ix];

		// Collapses both triangles of one quad per segment, the quad numbered sides/2 (quad 4 of 0..7
		// for 8 sides), by setting all their corners to one vertex, so that quad draws nothing.
		if(mirror1 != mirror2 || uvRot1 != uvRot2){
			//	fix triangle windings
			int idx = 8 * (sides / 2);
			int ixSideMul = sides + 1;
			for(int ixSeg = 0; ixSeg < segments; ixSeg++){
				this.indices[idx + 1] = this.indices[idx + 0] = this.indices[idx + 2];
				this.indices[idx + 5] = this.indices[idx + 4] = this.indices[idx + 6];
				idx += sides * 8;
			}
		}
	}

	/**
	 * Does nothing when there is no parent, so the mesh stays as it was last built.
	 */
	public void updateFrame(PoseState sp){
		if(this.parent == null) return;
		rebuildMesh(sp.matrices[this.parent.matrixIndex], sp.matrices[super.matrixIndex]);
	}

	/**
	 * matrix is the parent pose and matrix2 the own pose; both are read as row-major 3x4
	 * transforms.
	 */
	public void rebuildMesh(float[] matrix, float[] matrix2){
		// The new frame is built in the spare buffer so it can be compared with the current frame
		// before replacing it.
		float[] tempFrame = this.prevFrame;

		//	transform the parent axes and origin by the own matrix
		MatrixMath.transformVector(matrix[0], matrix[4], matrix[8], matrix2, tempFrame, 0);
		MatrixMath.transformVector(matrix[1], matrix[5], matrix[9], matrix2, tempFrame, 3);
		MatrixMath.transformVector(matrix[2], matrix[6], matrix[10], matrix2, tempFrame, 6);
		MatrixMath.transformPoint(matrix[3], matrix[7], matrix[11], matrix2, tempFrame, 9);

		// Skips the whole rebuild when the frame is unchanged within 0.00001.
		if(MatrixMath.nearlyEquals(this.frame, tempFrame, 0.00001f)) return;
		//	swap out frames
		this.prevFrame = this.frame;
		tempFrame = this.frame = tempFrame;

		if(this.secondMaterial == null){
			int ix0 = material == null ? 0 : material.index;
			// Writes only the fourth int of each group of four, the material slot.
			for(int ixSide = 3; ixSide < super.indices.length; ixSide += 4)
				super.indices[ixSide] = ix0;
		} else{
			int ix0 = material == null ? 0 : material.index;
			int ix1 = secondMaterial.index;
			int ixSideMul = sides * 2;
			int ixCount = 0;
			for(int ixSide = 3; ixSide < super.indices.length; ixSide += 4)
				super.indices[ixSide] = ixCount++ % ixSideMul < sides ? ix0 : ix1;
		}

		// Pass 1 only measures; pass 2 writes the mesh using the twist and halfFrame found in pass
		// 1.
		int min1 = 1;
		int max1 = 2;
		double twistSin = 0, twistCos = 0;
		float halfFrame = 0;
		//	first pass measures the path and the end twist, second pass builds the mesh
		for(int ixFrame = min1; ixFrame <= max1; ixFrame++){
			int vertIndex = 0;
			float totalSegmentLength = 0;
			float[] f = super.vertices;
			float[] n = super.normals;
			float[] t2d = super.uvs[0];
			float prevx = 0, prevy = 0, prevz = 0;
			// The up vector starts at +y and is carried from ring to ring, so each ring's frame
			// follows the previous one.
			float rx = 0, ry = 1, rz = 0;
			for(int ixSegment = 0; ixSegment <= segments; ixSegment++){
				//	hermite blending
				float st1 = (float) ixSegment / segments;
				float st2 = st1 * st1;
				float st3 = st2 * st1;
				// Hermite basis with start point at the origin: htx weights the end point, hbx the
				// end tangent, and the (t^3-2t^2+t) term adds startTangent along z.
				float htx = -2.0f * st3 + 3.0f * st2;
				float hbx = endTangent * (st3 - st2);

				//	curve point
				float px = htx * tempFrame[9] + hbx * tempFrame[6];
				float py = htx * tempFrame[10] + hbx * tempFrame[7];
				float pz = htx * tempFrame[11] + startTangent * (st3 - 2.0f * st2 + st1) + hbx * tempFrame[8];

				float cx, cy, cz;
				// The first ring's tangent is fixed at +z, matching the start direction.
				if(ixSegment == 0){
					cx = 0;
					cy = 0;
					cz = 1;
				} else{
					float dx = px - prevx;
					float dy = py - prevy;
					float dz = pz - prevz;
					//	segment edge length
					double segLen = Math.sqrt(dx * dx + dy * dy + dz * dz);
					segmentLengths[ixSegment - 1] = (float) segLen;
					totalSegmentLength += (float) segLen;
					if(ixSegment == segments){
						if(ixFrame == 1){
							//	spread the remaining end twist over the segments
							double uvRot = Math.atan2(rx * tempFrame[3] + ry * tempFrame[4] + rz * tempFrame[5], rx * tempFrame[0] + ry * tempFrame[1] + rz * tempFrame[2]) - Math.PI / 2.0;
							twistCos = Math.cos(uvRot / segments);
							twistSin = Math.sin(uvRot / segments);

							//	shift v so the texture ends on a whole repeat
							float texLength = totalSegmentLength * length;
							// For example, a texLength of 3.3 gives -0.3, so v at the last ring is
							// twist plus exactly 3.
							halfFrame = Math.round(texLength) - texLength;
							break;
						}
						//	last ring takes the end frame directly
						cx = tempFrame[6];
						cy = tempFrame[7];
						cz = tempFrame[8];
						rx = tempFrame[3];
						ry = tempFrame[4];
						rz = tempFrame[5];
					} else{
						// Inner rings use the normalized chord from the previous point as their
						// tangent.
						float bd = (float) (1.0 / segLen);
						cx = dx * bd;
						cy = dy * bd;
						cz = dz * bd;
					}
				}

				prevx = px;
				prevy = py;
				prevz = pz;

				//	side vector from up and tangent
				float bx = ry * cz - cy * rz;
				float by = rz * cx - cz * rx;
				float bz = rx * cy - cx * ry;
				float bd = (float) (1.0 / Math.sqrt(bx * bx + by * by + bz * bz));
				float sx = bx * bd;
				float sy = by * bd;
				float sz = bz * bd;

				//	recalculate up vector
				rx = cy * sz - sy * cz;
				ry = cz * sx - sz * cx;
				rz = cx * sy - sx * cy;

				// Pass 1 needs only the frame propagation, not the vertex writes.
				if(ixFrame == 1) continue;
				// The first and last rings keep their frames exactly, so only inner rings receive
				// the per-segment twist, and it accumulates through the carried up vector.
				if(ixSegment > 0 && ixSegment < segments){
					//	rotate up vector about the tangent by the twist step
					double mod = twistCos;
					double del = twistSin;
					double mb = 1.0 - mod;
					// Rodrigues rotation matrix about the unit tangent c by the angle whose cos
					// and sin were found in pass 1.
					double mxx = mod + cx * cx * mb;
					double myy = mod + cy * cy * mb;
					double mzz = mod + cz * cz * mb;
					double xy = cx * cy * mb;
					double tz = cz * del;
					double mxy = xy - tz;
					double myx = xy + tz;
					double xz = cx * cz * mb;
					double ty = cy * del;
					double mxz = xz + ty;
					double mzx = xz - ty;
					double yz = cy * cz * mb;
					double tx = cx * del;
					double myz = yz - tx;
					double mzy = yz + tx;

					double nrx = rx * mxx + ry * myx + rz * mzx;
					double nry = rx * mxy + ry * myy + rz * mzy;
					double nrz = rx * mxz + ry * myz + rz * mzz;
					rx = (float) nrx;
					ry = (float) nry;
					rz = (float) nrz;

					//	recalculate side vector
					sx = ry * cz - cy * rz;
					sy = rz * cx - cz * rx;
					sz = rx * cy - cx * ry;
				}

				// v at this ring: the twist and end correction spread linearly over t, plus the
				// path length so far times length.
				float mod = (twist + halfFrame) * ixSegment / segments + length * totalSegmentLength;
				for(int ixSide = 0; ixSide <= sides; ixSide++){
					// uvs are stored two per vertex; this later becomes three times vertIndex for
					// positions and normals.
					int alsoIndex = vertIndex + vertIndex;
					int ixSideHalf = sides / 2;
					if(textured){
						float fUSide = mod;
						if(ixSide <= ixSideHalf){
							if(flipFirstSide)
								fUSide = 1 - fUSide;
							// Rotates (u-0.5, v-0.5) about the texture centre by this half's
							// angle.
							t2d[alsoIndex] = 0.5f + uvCos1 * (ringParams[ixSide] - 0.5f) + uvNegSin1 * (fUSide - 0.5f);
							t2d[alsoIndex + 1] = 0.5f + uvSin1 * (ringParams[ixSide] - 0.5f) + uvCosB1 * (fUSide - 0.5f);
						} else{
							if(flipSecondSide)
								fUSide = 1 - fUSide;
							t2d[alsoIndex] = 0.5f + uvCos2 * (ringParams[ixSide] - 0.5f) + uvNegSin2 * (fUSide - 0.5f);
							t2d[alsoIndex + 1] = 0.5f + uvSin2 * (ringParams[ixSide] - 0.5f) + uvCosB2 * (fUSide - 0.5f);
						}
					} else{
						// Without texturing, u is the ring parameter and v is the path value.
						t2d[alsoIndex] = ringParams[ixSide];
						t2d[alsoIndex + 1] = mod;
					}

					float rPX = ringPoints[ixSide + ixSide];
					float rPY = ringPoints[ixSide + ixSide + 1];

					alsoIndex += vertIndex;
					// Ring point placed in the plane spanned by the side and up vectors, scaled by
					// offset.
					f[alsoIndex] = px + offset * (sx * rPX + rx * rPY);
					f[alsoIndex + 1] = py + offset * (sy * rPX + ry * rPY);
					f[alsoIndex + 2] = pz + offset * (sz * rPX + rz * rPY);

					rPX = ringNormals[ixSide + ixSide];
					rPY = ringNormals[ixSide + ixSide + 1];

					// The ellipse normal is mapped through the same side and up basis and is not
					// scaled by offset.
					n[alsoIndex] = sx * rPX + rx * rPY;
					n[alsoIndex + 1] = sy * rPX + ry * rPY;
					n[alsoIndex + 2] = sz * rPX + rz * rPY;

					vertIndex++;
				}
			}
		}
	}
}
