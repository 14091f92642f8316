package com.brivorio.master.runtime;

import java.util.Enumeration;
import java.util.Hashtable;

public class ObjectRuntime {
	public String id;
	public int index;
	
	public int billboardMode;
	public boolean castShadow;
	public ObjectRuntime parent;
	public ObjectRuntime[] children;
	public PixelFilter filter;
	public boolean visible;
	public boolean selected;
	// drawn after the others, in the sorted pass
	public boolean drawLast;
	// writes depth where it is drawn with alpha
	public boolean writeZAlpha = true;
	public float alpha;
	public float fixedOpacity;
	public float uOffset;
	public float vOffset;
	public float posX;
	public float posY;
	public float posZ;
	public float pivX;
	public float pivY;
	public float pivZ;
	public float oriTh;
	public float oriPh;
	public float oriPs;

	/**
	 * scale is applied to the local matrix if not 1
	 */
	public float scale;

	/**
	 * cached local transform matrix, rebuilt when null
	 */
	private float[] matrixCache;
	private float[] matrixBuffer = new float[12];

	public float[] coords;
	public float[] normals;
	public float[][] texCoords;
	public int[] tris;
	public String meshBinary;

	public ObjectRuntime() {
		index = -1;

		billboardMode = 0;
		castShadow = true;
		scale = 1;
		fixedOpacity = Float.NaN;

		visible = true;
	}

	public void init(String id, ObjectRuntime parent, float posX, float posY, float posZ, float oriTh, float oriPh, float oriPs, float pivX, float pivY, float pivZ, float alpha) {
		this.id = id;
		this.parent = parent;
		this.posX = posX;
		this.posY = posY;
		this.posZ = posZ;
		this.oriTh = oriTh;
		this.oriPh = oriPh;
		this.oriPs = oriPs;
		this.pivX = pivX;
		this.pivY = pivY;
		this.pivZ = pivZ;
		this.alpha = alpha;
		matrixCache = null;
	}

	public void init2(float uOffset, float vOffset) {
		this.uOffset = uOffset;
		this.vOffset = vOffset;
	}

	public void setBillboard(int billboardMode) {
		this.billboardMode = billboardMode;
	}

	public void setCastShadow(boolean castShadow) {
		this.castShadow = castShadow;
	}

	public void reset() {
		filter = null;
		parent = null;
		children = null;

		coords = null;
		normals = null;
		texCoords = null;
		tris = null;
		meshBinary = null;
	}

	public void initMesh(float[] coords, float[] normals, float[][] texCoords, int[] tris) {
		this.coords = coords;
		this.normals = normals;
		this.texCoords = texCoords;
		this.tris = tris;
	}

	public void initMeshBinary(String meshBinary) {
		this.meshBinary = meshBinary;
	}

	/**
	 * Builds a deduplicated mesh from per-triangle index records. 'maps' holds the triangle count
	 * of each generator in order. The result has four ints per triangle: three vertex indices and
	 * then the index into 'maps'. Requires at least one vertex in 'vertices', since the per-vertex
	 * row size divides by the vertex count.
	 */
	public void initMesh(float[] vertices, float[] textures, int[] indices, int[] maps, int stride, boolean normals) {
		float[] normalBuffer = null;

		// number of triangles
		int triCount = 0;
		for (int i = 0; i < maps.length; i ++) {
			triCount += maps[i];
		}
		// ints per triangle in 'indices': 3 positions, 3 per uv map, 1 group
		final int INDICES_STRIDE = 3 + 3 * stride + 1;
		// number of uv maps
		final int UVW_COUNT = textures == null ? 0 : stride;

		if (normals) {
			normalBuffer = new float[triCount * 3 * 3];

			// per vertex: [count, triangles containing the vertex...]
			int[][] normalMap = new int[vertices.length / 3][3 + triCount / (vertices.length / 3)];
			for (int i = 0, j = 0, k; i < triCount; i ++, j += INDICES_STRIDE) {
				for (int tri = 0; tri < 3; tri ++) {
					k = indices[j + tri];

					int[] index = normalMap[k];
					index[0] ++;
					// Slot index[0] is written next, so the row must grow once the count reaches
					// its length.
					if (index[0] == index.length) {
						int[] temp = new int[index.length + 3];
						System.arraycopy(index, 0, temp, 0, index.length);
						index = normalMap[k] = temp;
					}
					index[index[0]] = i;
				}
			}

			float[] weight = new float[3]; // corner angle weights
			int[] corner = new int[3]; // vertex indices of the triangle

			// The low 24 bits of a group word are smoothing bits and the high 8 bits are the
			// group. Two faces smooth together only when they share a smoothing bit and have equal
			// high bits.
			final int smoothingMask = 0xffffff, groupMask = ~smoothingMask; // smoothing bits and the remaining group bits

			for (int i = 0, j = 0; i < triCount; i ++, j += INDICES_STRIDE) {
				corner[0] = indices[j + 0];
				corner[1] = indices[j + 1];
				corner[2] = indices[j + 2];
				int group = indices[j + INDICES_STRIDE - 1];

				int p;
				float ax = vertices[p = 3 * corner[0]];
				float ay = vertices[p + 1];
				float az = vertices[p + 2];
				float bx = vertices[p = 3 * corner[1]];
				float by = vertices[p + 1];
				float bz = vertices[p + 2];
				float cx = vertices[p = 3 * corner[2]];
				float cy = vertices[p + 1];
				float cz = vertices[p + 2];

				// triangle normal
				float nx = (by - ay) * (cz - az) - (cy - ay) * (bz - az);
				float ny = (bz - az) * (cx - ax) - (cz - az) * (bx - ax);
				float nz = (bx - ax) * (cy - ay) - (cx - ax) * (by - ay);
				double len = Math.sqrt(nx * nx + ny * ny + nz * nz);
				double inv;
				// A degenerate triangle has nx = ny = nz = 0, so it gets the normal (0, 0, 1).
				if (len == 0.0) {
					nz = 1.0F;
					inv = 1.0F;
				} else {
					inv = 1.0 / len;
				}
				float tnx = (float) (nx * inv);
				float tny = (float) (ny * inv);
				float tnz = (float) (nz * inv);

				// edges of the triangle
				float abx = bx - ax;
				float aby = by - ay;
				float abz = bz - az;
				double abLen = Math.sqrt(abx * abx + aby * aby + abz * abz);
				float acx = cx - ax;
				float acy = cy - ay;
				float acz = cz - az;
				double acLen = Math.sqrt(acx * acx + acy * acy + acz * acz);
				float bcx = cx - bx;
				float bcy = cy - by;
				float bcz = cz - bz;
				double bcLen = Math.sqrt(bcx * bcx + bcy * bcy + bcz * bcz);
				float bax = -abx;
				float bay = -aby;
				float baz = -abz;

				// corner angles as fractions of PI
				double cosA = (abx * acx + aby * acy + abz * acz) / abLen / acLen;
				if (cosA > 1.0) {
					cosA = 1.0;
				} else if (cosA < -1.0) {
					cosA = -1.0;
				}
				float wa;
				weight[0] = wa = (float) (Math.acos(cosA) / Math.PI);
				double cosB = (bcx * bax + bcy * bay + bcz * baz) / bcLen / abLen;
				if (cosB > 1.0) {
					cosB = 1.0;
				} else if (cosB < -1.0) {
					cosB = -1.0;
				}
				float wb;
				weight[1] = wb = (float) (Math.acos(cosB) / Math.PI);
				float wc;
				weight[2] = wc = 1.0F - wa - wb;
				// A zero-length edge gives 0/0 and a NaN weight, so that corner contributes
				// nothing.
				if (Float.isNaN(wa)) weight[0] = 0.0F;
				if (Float.isNaN(wb)) weight[1] = 0.0F;
				if (Float.isNaN(wc)) weight[2] = 0.0F;

				for (int k = 0; k < 3; k ++) {
					int u = corner[k];
					int[] faces = normalMap[u];
					float w = weight[k];
					float wx = tnx * w;
					float wy = tny * w;
					float wz = tnz * w;

					// merge the smoothing bits of the faces around the vertex with the same group
					int smooth = group;
					for (int f = 1; f <= faces[0]; f ++) {
						int faceGroup = indices[faces[f] * INDICES_STRIDE + INDICES_STRIDE - 1];
						if ((smooth & faceGroup & smoothingMask) != 0 && (group & groupMask) == (faceGroup & groupMask)) {
							int merged = smooth | faceGroup & smoothingMask;
							if (merged != smooth) {
								smooth = merged;
								// A newly merged bit can admit faces that were already passed, so
								// the scan starts over.
								f = 0;
							}
						}
					}
					// add the weighted normal to the corners of the smoothed faces sharing the vertex
					for (int f = 1; f <= faces[0]; f ++) {
						int face = faces[f];
						int ofs = face * INDICES_STRIDE;
						int faceGroup = indices[ofs + INDICES_STRIDE - 1];
						// The current triangle always takes its own contribution, even when it has
						// no smoothing bits.
						if (i == face || (smooth & faceGroup & smoothingMask) != 0 && (group & groupMask) == (faceGroup & groupMask)) {
							// normalBuffer holds 9 floats per triangle, one normal per corner, in
							// the same order that the dedupe loop reads with normalIndex.
							int v = face * 9;
							for (int c = 0; c < 3; c ++) {
								if (indices[ofs + c] == u) { // share between the triangles
									int n = v + c * 3;
									normalBuffer[n    ] += wx;
									normalBuffer[n + 1] += wy;
									normalBuffer[n + 2] += wz;
								}
							}
						}
					}
				}
			}

			// Corners whose summed normal is zero fall back to (0, 0, 1).
			for (int u = 0, v = normalBuffer.length; u < v; u += 3) {
				float nx = normalBuffer[u + 0];
				float ny = normalBuffer[u + 1];
				float nz = normalBuffer[u + 2];
				double len = Math.sqrt(nx * nx + ny * ny + nz * nz);
				double inv;
				if (len == 0.0) {
					nz = 1.0F;
					inv = 1.0F;
				} else {
					inv = 1.0 / len;
				}
				normalBuffer[u    ] = (float)(nx * inv);
				normalBuffer[u + 1] = (float)(ny * inv);
				normalBuffer[u + 2] = (float)(nz * inv);
			}
		}

		// Existing arrays are reused when their length already fits.
		if (this.tris == null || this.tris.length != triCount * 4) this.tris = new int[triCount * 4];
		Hashtable<VertexKey, VertexKey> map = new Hashtable<VertexKey, VertexKey>(vertices.length * 4);

		// collect unique vertices (position, normal, uvs)
		int count = 0;
		VertexKey key = new VertexKey(UVW_COUNT);
		float[] uvs = new float[UVW_COUNT * 2];
		for (int generator = -1, sum = 0, faceIndex = 0, out = 0, j = 0, normalIndex = 0; faceIndex < triCount; faceIndex ++, j += INDICES_STRIDE, out += 4) {
			// Advances to the generator that owns this face and skips zero counts. For example,
			// maps {2, 0, 3} puts faces 0-1 in generator 0 and faces 2-4 in generator 2.
			for (; sum <= 0; sum = maps[generator])
				generator ++;
			sum --;

			for (int k = 0; k < 3; k ++, normalIndex += 3) {
				int i = 3 * indices[j + 0 + k];
				float px = vertices[i];
				float py = vertices[i + 1];
				float pz = vertices[i + 2];
				float nx = 0, ny = 0, nz = 0;
				if (normals) {
					nx = normalBuffer[normalIndex + 0];
					ny = normalBuffer[normalIndex + 1];
					nz = normalBuffer[normalIndex + 2];
				}
				for (int ui = 0, u = 0; ui < UVW_COUNT; ui ++, u += 2) {
					int triVertexIndex = 2 * indices[j + 3 + 3 * ui + k];
					uvs[u    ] = textures[triVertexIndex    ];
					uvs[u + 1] = textures[triVertexIndex + 1];
				}
				key.set(px, py, pz, nx, ny, nz, uvs);
				VertexKey result = map.get(key);
				if (result == null) {
					key.index = count;
					count ++;
					result = key;
					map.put(key, key);
					// The stored key now belongs to the map, so a fresh one is needed. A key that
					// was only looked up is reused.
					key = new VertexKey(UVW_COUNT);
				}
				this.tris[out + k] = result.index;
			}
			this.tris[out + 3] = generator; // generator is the index of maps
		}

		if (this.coords == null || this.coords.length != count * 3) this.coords = new float[count * 3];
		if (!normals) this.normals = null;
		else if (this.normals == null || this.normals.length != count * 3) this.normals = new float[count * 3];
		if (UVW_COUNT == 0) texCoords = null;
		else if (texCoords == null || texCoords.length != UVW_COUNT || texCoords.length > 0 && texCoords[0].length != count * 2) texCoords = new float[UVW_COUNT][count * 2];

		int uvw;
		VertexKey entry;
		// Enumeration order does not matter, because each entry carries its own output index.
		for (Enumeration<VertexKey> e = map.keys(); e.hasMoreElements(); ) {
			entry = e.nextElement();
			int p = entry.index * 3;
			int t = entry.index * 2;
			this.coords[p + 0] = entry.values[0];
			this.coords[p + 1] = entry.values[1];
			this.coords[p + 2] = entry.values[2];
			if (normals) {
				this.normals[p + 0] = entry.values[3];
				this.normals[p + 1] = entry.values[4];
				this.normals[p + 2] = entry.values[5];
			}
			for (int ui = 0; ui < UVW_COUNT; ui ++) {
				uvw = ui * 2;
				texCoords[ui][t + 0] = entry.values[6 + uvw + 0];
				texCoords[ui][t + 1] = entry.values[6 + uvw + 1];
			}
		}
	}

	/**
	 * A vertex key is position, normal and uv values compared within 0.00001 per component. The
	 * hash comes from the same values quantized to 0.00001 steps.
	 */
	private static final class VertexKey {
		public float[] values;
		public int uvCount;
		public int index;
		
		private int hash;

		VertexKey(int count) {
			this.uvCount = count;
			this.values = new float[6 + count * 2]; // [6] position and normal + [2 * count] uv coordinates
		}

		public VertexKey set(float px, float py, float pz, float nx, float ny, float nz, float[] uvs) {
			values[0] = px; values[1] = py; values[2] = pz;
			values[3] = nx; values[4] = ny; values[5] = nz;
			for (int ui = 0, u = 0; ui < uvCount; ui ++, u += 2) {
				values[6 + u + 0] = uvs[u + 0];
				values[6 + u + 1] = uvs[u + 1];
			}
			hash = 0;
			for (int i = 0; i < values.length; i ++) {
				// The cast truncates toward zero.
				int ai = (int)(values[i] / 0.00001f);
				// xor the quantized values, odd positions plain and even ones inverted
				if ((i & 1) != 0) hash ^= ai;
				else hash ^= ~ai;
			}
			return this;
		}
		public boolean equals(Object o) {
			if (o == null) return false;
			VertexKey oa = (VertexKey)o;
			float[] a2 = oa.values;
			float s;
			for (int i = 0; i < values.length; i ++) {
				s = values[i] - a2[i];
				if (s < -0.00001f || s > 0.00001f) return false;
			}
			return true;
		}
		public int hashCode() { return hash; }
	}

	public void initChildren(ObjectRuntime[] children) {
		this.children = children;
	}

	public void setPosition(float c1, float c2, float c3) {
		posX = c1;
		posY = c2;
		posZ = c3;
		matrixCache = null;
	}

	public void setPivot(float c1, float c2, float c3) {
		pivX = c1;
		pivY = c2;
		pivZ = c3;
		matrixCache = null;
	}

	/**
	 * The UV scroll is not part of the local matrix, so the cache is kept.
	 */
	public void setScroll(float c1, float c2) {
		uOffset = c1;
		vOffset = c2;
	}

	public void setOrientation(float c1, float c2, float c3) {
		oriTh = c1;
		oriPh = c2;
		oriPs = c3;
		matrixCache = null;
	}

	/**
	 * The uniform scale; the cache is rebuilt with it.
	 */
	public void setScale(float scale) {
		this.scale = scale;
		matrixCache = null;
	}

	public void setAlpha(float alpha) {
		// Once alpha is NaN it stays NaN, so the object keeps inheriting from its parent.
		if (Float.isNaN(this.alpha)) return;
		this.alpha = alpha;
	}

	/**
	 * A fixedOpacity that is not NaN always wins. A NaN alpha is taken from the parent, and a
	 * root with NaN alpha returns NaN.
	 */
	public float getEffectiveAlpha() {
		if (!Float.isNaN(fixedOpacity)) return fixedOpacity;
		if (parent != null && Float.isNaN(alpha)) return parent.getEffectiveAlpha();
		return alpha;
	}

	/**
	 * The object whose alpha this one shows: itself, or the parent it inherits a NaN alpha from.
	 */
	public ObjectRuntime getAlphaObject() {
		if (Float.isNaN(fixedOpacity) && parent != null && Float.isNaN(alpha)) return parent.getAlphaObject();
		return this;
	}

	/**
	 * True if this object or one it inherits its alpha from has the given id.
	 */
	public boolean getsAlphaFrom(String id) {
		if (id.equals(this.id)) return true;
		return getAlphaObject() != this && parent.getsAlphaFrom(id);
	}

	/**
	 * The returned array is matrixBuffer itself, and the next rebuild after a setter overwrites it
	 * in place.
	 */
	public float[] getCurrentLocal4x3() {
		if (matrixCache == null) {
			matrixCache = matrixBuffer = MatMath.to4x3(true, posX, posY, posZ, true, oriTh, oriPh, oriPs, true, pivX, pivY, pivZ, matrixBuffer);
			// The uniform scale multiplies only the 3x3 rotation-scale part, leaving translation
			// in m[3], m[7] and m[11] untouched.
			if (scale != 1) {
				matrixCache[0] *= scale; matrixCache[1] *= scale; matrixCache[2]  *= scale;
				matrixCache[4] *= scale; matrixCache[5] *= scale; matrixCache[6]  *= scale;
				matrixCache[8] *= scale; matrixCache[9] *= scale; matrixCache[10] *= scale;
			}
		}
		return matrixCache;
	}

	public float[] transform(float[] parentMatrix, float[] buffer) {
		// Billboard mode 1 moves only the translation column through 'parentMatrix'.
		if (billboardMode == 1) {
			float[] m = getCurrentLocal4x3();
			if (buffer == null) buffer = new float[12];

			// billboard: only the translation goes through the given matrix,
			// rotation and scale stay the local ones.
			MatMath.matMul(m[3], m[7], m[11], parentMatrix, buffer, 0);
			// The transformed point becomes the translation column, and the local 3x3 is copied
			// unchanged.
			buffer[3] = buffer[0]; buffer[7] = buffer[1]; buffer[11] = buffer[2];
			buffer[0] = m[0]; buffer[1] = m[1]; buffer[ 2] = m[ 2];
			buffer[4] = m[4]; buffer[5] = m[5]; buffer[ 6] = m[ 6];
			buffer[8] = m[8]; buffer[9] = m[9]; buffer[10] = m[10];
		} else buffer = MatMath.compose(parentMatrix, getCurrentLocal4x3(), buffer);
		return buffer;
	}

	/**
	 * The matrix from this object's space to the scene's, through its parents; the scene's own
	 * transform is not in it. A new array on each call.
	 */
	public float[] getCurrentScene4x3() {
		return transform(parent == null ? MatMath.identityMatrix : parent.getCurrentScene4x3(), null);
	}

	/**
	 * Widens minmax ({minX, minY, minZ, maxX, maxY, maxZ}) by the coordinates of this object,
	 * taken through m times its local matrix, and with children those of its children too.
	 */
	public void getCurrentMinMax(float[] m, float[] minmax, boolean children, boolean visibleOnly) {
		float[] m2 = transform(m, null);
		if (coords != null && (visible || !visibleOnly)) {
			float[] p = new float[3];
			for (int i = 0; i < coords.length; i += 3) {
				MatMath.matMul(coords[i], coords[i + 1], coords[i + 2], m2, p, 0);
				for (int k = 0; k < 3; k ++) {
					if (p[k] < minmax[k]) minmax[k] = p[k];
					if (p[k] > minmax[k + 3]) minmax[k + 3] = p[k];
				}
			}
		}
		if (children && this.children != null) {
			for (int i = 0; i < this.children.length; i ++) {
				this.children[i].getCurrentMinMax(m2, minmax, true, visibleOnly);
			}
		}
	}

	public void update(GeometryBuffer geom) {}
}
