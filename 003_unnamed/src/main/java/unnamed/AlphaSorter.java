/*
 * Computes an ordering value for each triangle in a slice of an index list, reading each face's
 * three vertex entries and flag word from vertexData and x, y and depth from positions. configure
 * sets the slice and arrays; run builds a depth key per entry, screen bounding boxes, suffix
 * maxima of the keys and run starts, then compares entries interleaved by startIndex and step
 * against later entries, lowering an entry's value below a later one when compareTriangles returns
 * 1. Several instances can share one output array: the instance with startIndex 0 writes into it
 * directly, and the others write a private buffer that copyResults copies back for their own
 * entries. Because instance 0's run rewrites every output entry, copyResults belongs after every
 * run has finished. compareTriangles keeps the first face in fields between calls, so one instance
 * must not run on two threads at once.
 */
package unnamed;

import com.brivorio.meson.Blackboard;

public class AlphaSorter implements Runnable
{	
	private float keys[] = null; // depth key of each tri
	
	private float bounds[] = null; // xlo, xhi, ylo, yhi for each tri
	
	private int order[] = null; // start of the ascending run each key belongs to
	
	/**
	 * Never increases with the index, which is what lets findSearchIndex binary search it.
	 */
	private float maxKeys[] = null; // running maximum of the keys, from the end
	
	private int startIndex; // Starting index of thread
	private int step; // Number of indices to iterate per step
	
	/**
	 * Half-open slice [rangeStart, rangeEnd) of indices handled by run; output and sortKeys use
	 * positions relative to rangeStart.
	 */
	public int rangeStart, rangeEnd;
	
	private int indices[];
	public int vertexData[];
	private float positions[];
	
	public Blackboard blackboard;
	public int baseOffset;
	
	/**
	 * Per-entry ordering value: the output array itself for the instance with startIndex 0,
	 * otherwise a private buffer kept while it is long enough.
	 */
	public double sortKeys[];

	public double output[];
	
	public AlphaSorter(int index, int step)
	{
		this.startIndex = index;
		this.step = step;
	}
	
	public void configure(int start, int end, int[] indices, int vertexData[], float positions[], Blackboard bb, int indexBase, double[] keys)
	{
		this.rangeStart = start;
		this.rangeEnd = end;
		
		this.indices = indices;
		this.vertexData = vertexData;
		this.positions = positions;
		this.blackboard = bb;
		this.baseOffset = indexBase;
		// Drops the face cached by compareTriangles, since vertexData and positions may now be
		// different arrays.
		this.cachedIndex = -1;
		
		this.output = keys;
		
		if(startIndex > 0)
		{
			if(sortKeys == null || sortKeys.length < end - start)
				sortKeys = new double[end - start];
		}
		else
			sortKeys = keys;
	}
	
	@Override
	public void run()
	{
		sortRange(rangeStart, rangeEnd);
	}
	
	private void sortRange(int first, int last)
	{
		int scale = baseOffset; // Base offset into the position array
		int len = last - first;
		
		// Check if keys/order/maxKeys arrays exist and if large enough
		if (keys == null || keys.length < len) {
		    // Doubles the slice length, or uses last + 1024 when the doubled length exceeds last;
		    // e.g. first 0 and last 100 give 200, which exceeds 100, so 1124 slots. Old contents
		    // are not kept, as every slot used is rewritten below.
		    int newLen = len + len;

		    // If necessary, increase size of arrays so more of them won't be 
		    // needed in the future
		    if (newLen > last) {
			newLen = last + 1024;
		    }

		    // Reallocate the arrays
		    keys = new float[newLen];
		    maxKeys = new float[newLen];
		    order = new int[newLen];
		    bounds = new float[newLen << 2];
		}
		
		int current = 0;
		float maxKey = Float.NEGATIVE_INFINITY;
		float max = Float.NEGATIVE_INFINITY;
		float keyStart = 0.0f;
		
		// Walks backward so max is a suffix maximum: maxKeys[j] is the largest key among entries j
		// to len-1. sortKeys start descending, the first entry getting len and the last 1.
		for(int i = last - 1; i >= first; i--)
		{
			// Get face index
			int faceIndex = indices[i];
			
			// Key is the depth of the vertex chosen by bits 5 and 6 of the flag word at
			// vertexData[faceIndex + 3].
			float k = (float) sampleDepthA(faceIndex, vertexData[faceIndex + 3]);
			
			keys[i - first] = k;
			if (k > max) {
				max = k;
			}
			
			maxKeys[i-first] = max;
			
			// Find bounding box
			int positionEnd = scale - 5;
			float minX = Float.POSITIVE_INFINITY;
			float minY = Float.POSITIVE_INFINITY;
			float maxX = Float.NEGATIVE_INFINITY;
			float maxY = Float.NEGATIVE_INFINITY;
			for(int mi = 0; mi < 3; mi++)
			{
				int j = vertexData[faceIndex + mi];
				float x = positions[positionEnd + j];
				if (x < minX) minX = x;
				if (x > maxX) maxX = x;
				float y = positions[positionEnd + j + 1];
				if (y < minY) minY = y;
				if (y > maxY) maxY = y;
			}
			
			int c = (i - first) << 2;
			
			bounds[c] = minX;
			bounds[c + 1] = maxX;
			bounds[c + 2] = minY;
			bounds[c + 3] = maxY;
			
			sortKeys[i - first] = ++keyStart;
		}
		
		float prevMax = Float.NEGATIVE_INFINITY;
		// order[i] is the start of the non-decreasing run of keys holding i; e.g. keys 1, 3, 2, 5
		// give order 0, 0, 2, 2.
		for(int i1 = 0; i1 < len; i1++)
		{
			float v = keys[i1];
			if(prevMax > v)
			{
				current = i1;
			}
			
			order[i1] = current;
			prevMax = v;
			
		}
		
		
		float bounds2[] = bounds;
		float keys2[] = keys;
		int indices2[] = indices;
		
		int c = len - 1;
		// Each instance handles every step-th entry from startIndex; the last entry has no later
		// entry to compare with.
		for(int i2 = startIndex; i2 < c; i2+= step)
		{
			int faceIndex2 = indices2[i2 + first];
			int vertexOffset = vertexData[faceIndex2 + 3];
			
			// Uses bits 3 and 4 of the flag word, so this depth can come from a different vertex
			// than the entry's key.
			float k = (float) sampleDepthB(faceIndex2, vertexOffset);
			
			int c2 = i2 << 2;
			
			float minX = bounds2[c2];
			float maxX = bounds2[c2 + 1];
			float minY = bounds2[c2 + 2];
			float maxY = bounds2[c2 + 3];
			
			// Scans later entries downward, starting where findSearchIndex says no larger key can
			// follow, and stops above i2.
			for(int j = findSearchIndex(i2 + 1, c, k); j > i2; --j)
			{
				// A key at most k is skipped; jumping to the start of its non-decreasing run lets
				// --j skip the whole run, since every earlier key in it is no larger.
				if (keys2[j] <= k) 
				{
					j = order[j];
				}
				else 
				{
					int c3 = j << 2;
					// Boxes that are disjoint or only touch are skipped without the exact test.
					if (bounds2[c3 + 1] <= minX || maxX <= bounds2[c3]
							|| bounds2[c3 + 3] <= minY || maxY <= bounds2[c3 + 2])
						continue;
						
					int res = compareTriangles(faceIndex2, indices2[j + first]);
					if(res == 1)
					{
						// Only the first match counts; e.g. with len 10, entry 4 holds 6, so this
						// entry becomes 5.5, between 6 and 5.
						sortKeys[i2] = sortKeys[j] - 0.5;
						break;
					}
				} 
			}
		}
	}
	
	public void copyResults()
	{
		// Copies only this instance's entries; instance 0 has already written into output.
		if(startIndex > 0)
		{
			int c = rangeEnd - rangeStart - 1;
			for(int i = startIndex; i <= c; i += step)
				output[i] = sortKeys[i];
		}
	}
	
	private double inx0;
	private double iny0;
	
	private double inx1;
	private double iny1;
	
	private double inx2;
	private double iny2;
	
	/**
	 * True only when (tx, ty) lies strictly inside the cached triangle: all three cross products
	 * must share a sign, so a point on an edge gives false.
	 */
	private boolean pointSideTest(double tx, double ty)
	{
		double z0 = (inx0 - tx) * (iny1 - ty) - (iny0 - ty) * (inx1 - tx);
		if(z0 * ((inx1 - tx) * (iny2 - ty) - (iny1 - ty) * (inx2 - tx)) <= 0)
			return false;
		
		if(z0 * ((inx2 - tx) * (iny0 - ty) - (iny2 - ty) * (inx0 - tx)) <= 0)
			return false;
		
		return true;
	}
	
	/**
	 * True only when the point (x21, y21) lies strictly inside the triangle (x22, y22), (x11,
	 * y11), (x12, y12), by the same sign test as pointSideTest.
	 */
	private boolean segmentsOverlap(double x21, double y21, double x22, double y22,
			double x11, double y11, double x12, double y12)
	{
		double z1 = (x22 - x21)*(y12 - y21) - (y22 - y21)*(x12 - x21);
		if(z1 * ((x12 - x21)*(y11 - y21) - (y12 - y21)*(x11 - x21)) <= 0)
			return false;
		
		if(z1 * ((x11 - x21)*(y22 - y21) - (y11 - y21)*(x22 - x21)) <= 0)
			return false;
		
		return true;
	}
	
	/**
	 * Side results of intersectSegments: the parameter along the first and the second line; alphaQ
	 * is not updated when alphaP is rejected.
	 */
	private double alphaP;
	private double alphaQ;
	
	/**
	 * Solves P10 + p(P11 - P10) = P20 + q(P21 - P20) by Cramer's rule into alphaP and alphaQ; with
	 * segment true both must lie in [0, 1], endpoints included. Example: (0,0)-(2,0) against
	 * (1,-1)-(1,1) gives d = -4 and p = q = 0.5.
	 */
	private boolean intersectSegments(double x10, double y10, double x11, 
			double y11, double x20, double y20, double x21, double y21, boolean segment)
	{
		double d = (x11 - x10) * (y20 - y21) - (x20 - x21) * (y11 - y10);
		
		// A zero determinant covers collinear lines as well.
		if(d == 0)
			return false; // Parallel lines
		
		// Calculate p for first line equation
		alphaP = ((x20 - x10) * (y20 - y21)
				- (x20 - x21) * (y20 - y10)) / d;
		
		if(segment && (alphaP < 0 
				|| alphaP > 1))
			return false;
		
		// Calculate q for second line equation
		alphaQ = ((x11 - x10) * (y20 - y10)
				- (x20 - x10) * (y11 - y10)) / d;
		
		if(segment && (alphaQ < 0 || alphaQ > 1))
			return false;
		
		return true;
	}
	
	/**
	 * Returns l at once if maxKeys[l] < key, h if even maxKeys[h] > key, otherwise the first index
	 * after l whose maxKeys is at most key. Example: maxKeys 9, 9, 7, 5, 5, 2 with l 1, h 5 and
	 * key 6 returns 3.
	 */
	private int findSearchIndex(int l, int h, float key) {
	    if (maxKeys[l] < key) return l;
	    if (maxKeys[h] > key) return h;

	    while (l < h - 1) 
	    {
		// Keeps maxKeys[l] at least key and maxKeys[h] at most key while narrowing.
		int mid = (l + h) / 2;
		if (maxKeys[mid] > key) 
		{
		    l = mid;
		} 
		else 
		{
		    h = mid;
		}
	    }
	    return h;
	}
	
	/**
	 * Face whose vertex offsets and x, y values sit in index0 to index2 and inx0 to iny2; -1
	 * forces a reload.
	 */
	private int cachedIndex = -1;
	
	private int index0;
	private int index1;
	private int index2;
	
	private int compareTriangles(int face1, int face2)
	{
		int positionBase = baseOffset;
		int step = 5;
		int depthOffset = 4;
		
		// sortRange compares one face with many later ones, so its vertices are reloaded only when
		// face1 changes.
		if(face1 != cachedIndex)
		{
			index0 = vertexData[face1] + positionBase;
			index1 = vertexData[face1 + 1] + positionBase;
			index2 = vertexData[face1 + 2] + positionBase;
			
			inx0 = positions[index0 - step];
			iny0 = positions[index0 - depthOffset];
			
			inx1 = positions[index1 - step];
			iny1 = positions[index1 - depthOffset];
			
			inx2 = positions[index2 - step];
			iny2 = positions[index2 - depthOffset];
			
			cachedIndex = face1;
		}
		
		
		int i20 = vertexData[face2] + positionBase;
		int i21 = vertexData[face2 + 1] + positionBase;
		int i22 = vertexData[face2 + 2] + positionBase;
		
		double x0 = positions[i20 - step];
		double y0 = positions[i20 - depthOffset];
		
		double x1 = positions[i21 - step];
		double y1 = positions[i21 - depthOffset];
		
		double x2 = positions[i22 - step];
		double y2 = positions[i22 - depthOffset];
		
		boolean first = false;
		boolean second = false;
		
		// orig and orig1 are the start and end offsets of face1's crossing edge, orig2 and orig3
		// those of face2's, matching the argument order, so alphaP runs from orig and alphaQ from
		// orig2.
		int orig = -1;
		int orig1 = -1;
		int orig2 = -1;
		int orig3 = -1;
		
		/**********************************
		 * Segment-segment intersection test
		 **********************************/
		
		if (intersectSegments(inx0, iny0, inx1, iny1, x0, y0, x1, y1, true)) 
		{
			first = true;
			orig = index0;
			orig1 = index1;
			orig2 = i20;
			orig3 = i21;
		}
		else if (intersectSegments(inx0, iny0, inx1, iny1, x1, y1, x2, y2, true)) 
		{
			first = true;
			orig = index0;
			orig1 = index1;
			orig2 = i21;
			orig3 = i22;
		}
		else if (intersectSegments(inx0, iny0, inx1, iny1, x2, y2, x0, y0, true)) 
		{
			first = true;
			orig = index0;
			orig1 = index1;
			orig2 = i22;
			orig3 = i20;
		}
		else if (intersectSegments(inx1, iny1, inx2, iny2, x0, y0, x1, y1, true)) 
		{
			first = true;
			orig = index1;
			orig1 = index2;
			orig2 = i20;
			orig3 = i21;
		}
		else if (intersectSegments(inx1, iny1, inx2, iny2, x1, y1, x2, y2, true)) 
		{ 
			first = true;
			orig = index1;
			orig1 = index2;
			orig2 = i21;
			orig3 = i22;
		}
		else if (intersectSegments(inx1, iny1, inx2, iny2, x2, y2, x0, y0, true)) 
		{
			first = true;
			orig = index1;
			orig1 = index2;
			orig2 = i22;
			orig3 = i20;
		}
		else if (intersectSegments(inx2, iny2, inx0, iny0, x0, y0, x1, y1, true)) 
		{
			first = true;
			orig = index2;
			orig1 = index0;
			orig2 = i20;
			orig3 = i21;
		}
		else if (intersectSegments(inx2, iny2, inx0, iny0, x1, y1, x2, y2, true)) 
		{
			first = true;
			orig = index2;
			orig1 = index0;
			orig2 = i21;
			orig3 = i22;
		}
		else if (intersectSegments(inx2, iny2, inx0, iny0, x2, y2, x0, y0, true)) 
		{
			first = true;
			orig = index2;
			orig1 = index0;
			orig2 = i22;
			orig3 = i20;
		}
		
		// Only the first crossing found is used; 1 comes back only when face1's interpolated depth
		// there is strictly less than face2's.
		if(first)
		{
			// Depth of each edge at the intersection point
			double alphaQi = positions[orig3 + 2 - 5] * alphaQ 
					+ (1 - alphaQ) * positions[orig2 + 2 - 5];
			
			double alphaPi = positions[orig1 + 2 - 5] * alphaP 
					+ (1 - alphaP) * positions[orig + 2 - 5];
			
			if (alphaPi >= alphaQi) 
				return 0;
			else 
				return 1;
		}
		
		/*********************************************
		 * Vertex of the second triangle inside the first
		 *********************************************/
		
		double z = 0;
		double y = 0;
		
		int orig4 = -1;
		
		// A face2 vertex counts only if its offset differs from all of face1's and it lies
		// strictly inside face1; the first such vertex wins.
		if (i20 != index0 && i20 != index1 && i20 != index2 && pointSideTest(x0, y0)) 
		{
			second = true;
			orig4 = i20;
			z = x0;
			y = y0;
		}
		else if (i21 != index0 && i21 != index1 && i21 != index2 && pointSideTest(x1, y1)) 
		{
			second = true;
			orig4 = i21;
			z = x1;
			y = y1;
		}
		else if (i22 != index0 && i22 != index1 && i22 != index2 && pointSideTest(x2, y2)) 
		{
			second = true;
			orig4 = i22;
			z = x2;
			y = y2;
		}
		
		if(second)
		{
			// The line from face1's first vertex through the inner point hits the opposite edge at
			// alphaP along that line, beyond the point, and at alphaQ along that edge; face1's
			// depth at the point is first depth + (edge depth - first depth) / alphaP. Example:
			// depths 2 and 6 with alphaP 2 give 4.
			double alphaPi = positions[orig4 + 2 - 5];
			if (!intersectSegments(inx0, iny0, z, y, inx1, iny1, inx2, iny2, false)) 
			{
				System.err.println("MesonScene: Something wrong in Secondary alpha sort");
				return -1;
			}
			
			double alphaQi = positions[index2 + 2 - 5] * alphaQ 
							+ positions[index1 + 2 - 5] * (1 - alphaQ);
			double alphaRi = positions[index0 + 2 - 5];
			
			// Returns 1 when face1's depth at the point is at most the face2 vertex's depth.
			if (alphaRi + (alphaQi - alphaRi) / alphaP > alphaPi) 
				return 0;
			else 
				return 1;
		}
		
		/******************************************
		 * Vertex of the first triangle inside the second
		 *******************************************/
		
		if (index0 != i20 && index0 != i21 && index0 != i22 
				&& segmentsOverlap(inx0, iny0, x0, y0, x1, y1, x2, y2)) 
		{
			second = true;
			z = inx0;
			y = iny0;
			orig4 = index0;
		}
		else if (index1 != i20 && index1 != i21 && index1 != i22 
				&& segmentsOverlap(inx1, iny1, x0, y0, x1, y1, x2, y2)) 
		{
			second = true;
			z = inx1;
			y = iny1;
			orig4 = index1;
		}
		else if (index2 != i20 && index2 != i21 && index2 != i22 
				&& segmentsOverlap(inx2, iny2, x0, y0, x1, y1, x2, y2)) 
		{
			second = true;
			z = inx2;
			y = iny2;
			orig4 = index2;
		}
		
		if(second)
		{
			// Mirror of the previous case with faces swapped: face2's depth at face1's inner
			// vertex is interpolated the same way, and 1 comes back when it exceeds that vertex's
			// depth.
			double alphaPi = positions[orig4 + 2 - 5];
			
			if (!intersectSegments(x0, y0, z, y, x1, y1, x2, y2, false)) 
			{
				System.err.println("MesonScene: Something wrong in Secondary alpha sort");
				return -1;
			}
			
			double ri = positions[i22 + 2 - 5] * alphaQ 
						+ positions[i21 + 2 - 5] * (1 - alphaQ);
			
			double qi = positions[i20 + 2 - 5];
			
			if (qi + (ri - qi) / alphaP > alphaPi) 
				return 1;
			else 
				return 0;
		}
		// Nothing overlapped; sortRange acts only on 1, so -1 and 0 leave the pair as it is.
		return -1;
	}
	
	/**
	 * Depth of the vertex picked by adding bits 5 and 6 of flag, 0 to 3, to face.
	 */
	private float sampleDepthA(int face, int flag)
	{
		int start = baseOffset;
		return positions[start - 5 + 2 + vertexData[face + (flag >> 5 & 3)]];
	}
	
	/**
	 * As sampleDepthA, but the pick comes from bits 3 and 4 of flag.
	 */
	private float sampleDepthB(int face, int flag)
	{
		int start = baseOffset;
		return positions[start - 5 + 2 + vertexData[face + (flag >> 3 & 3)]];
	}
}
