/*
 * Builds a tube mesh that bends from this object's origin toward a target object along a cubic
 * Hermite curve, with an elliptical cross-section. initEHLoft must run first: it clamps the
 * segment counts, precomputes the ring profile and allocates the vertex, normal, UV and triangle
 * arrays. initEHLoft2 then sets UV rotation, mirroring and a second material by rewriting the ring
 * U fractions and the seam triangles. Each update derives a 12-float matrix from the two world
 * matrices and, only when it has changed, rewrites materials, positions, normals and UVs in place.
 */
package com.brivorio.master.runtime;

public class EHLoftRuntime extends ObjectRuntime {

	public ObjectRuntime target;
	/**
	 * Scales the start tangent of the curve, which has only a Z component.
	 */
	public float sourceWeight;
	/**
	 * Scales the end tangent taken from newMatrix[6..8].
	 */
	public float targetWeight;
	public int segmentsLong;
	public int segmentsAround;
	public float radius;
	/**
	 * Scales the ring's Y extent: 1 gives a circle, smaller values an ellipse flattened along the
	 * frame's u axis.
	 */
	public float flatten;
	/**
	 * V offset that grows linearly from 0 at the first ring to texP at the last.
	 */
	public float texP;
	/**
	 * V advance per unit of curve length.
	 */
	public float texD;
	public MaterialRuntime material;

	public MaterialRuntime backMaterial;

	/**
	 * Chord length of each segment along the curve, rewritten on every rebuild pass.
	 */
	public float [] segmentLength;
	
	// matrix cache (fixed size) and ring profile
	float [] previousMatrix = new float[12];
	float [] currentMatrix = new float[12];
	/**
	 * Unit-radius ring positions (cos, flatten*sin), one pair per ring vertex; the last vertex
	 * repeats the first so the U seam can carry two texture coordinates.
	 */
	float [] circleXY;
	float [] circleNormals2D;
	/**
	 * Cumulative chord length around the ring, normalized to run from 0 to 1 and used as U.
	 */
	float [] ringFraction;

	public void initEHLoft(ObjectRuntime target,
			float	sourceWeight,
			float	targetWeight,
			int		segmentsLong,
			int		segmentsAround,
			float	radius,
			float	flatten,
			float	texP,
			float	texD,
			MaterialRuntime material) {
		
		this.target = target;
		this.sourceWeight = sourceWeight;
		this.targetWeight = targetWeight;
		// Clamps to at least one segment along and two around; the parameters are reassigned so
		// the loops below use the clamped values.
		this.segmentsLong = segmentsLong = segmentsLong > 1 ? segmentsLong : 1;
		this.segmentsAround = segmentsAround = segmentsAround > 2 ? segmentsAround : 2;
		this.radius = radius;
		this.flatten = flatten;
		this.texP = texP;
		this.texD = texD;
		this.material = material;
		
		segmentLength = new float [this.segmentsLong];
		
		circleXY = new float[2*(segmentsAround+1)];
		circleNormals2D = new float[2*(segmentsAround+1)];
		ringFraction = new float[segmentsAround+1];
		
		float lastX = 1;
		float lastY = 0;
		float sumDist = 0;
		
		for (int i = 0; i <= segmentsAround; i++) {
			
			float x = (float) Math.cos(2*i*Math.PI/segmentsAround);
			float y = (float) (flatten*Math.sin(2*i*Math.PI/segmentsAround));
			
			circleXY[i*2] = x;
			circleXY[i*2+1] = y;
			
			// With 4 segments around and flatten 1 each chord is sqrt(2), so after normalizing the
			// fractions are 0, 0.25, 0.5, 0.75, 1; starting lastX at 1 makes the first entry 0.
			ringFraction[i] = sumDist += (float) Math.sqrt((x-lastX)*(x-lastX)+(y-lastY)*(y-lastY));
			
			lastX = x;
			lastY = y;
			
			// 2D normals of the flattened ellipse
			double deltaX = flatten*Math.cos(2*i*Math.PI/segmentsAround);
			double deltaY = Math.sin(2*i*Math.PI/segmentsAround);
			
			// Normalizes (flatten*cos, sin), which is perpendicular to the ring's tangent (-sin,
			// flatten*cos).
			double im = 1.0/Math.sqrt(deltaX*deltaX+deltaY*deltaY);
			circleNormals2D[i*2  ] = (float)(im*deltaX);
			circleNormals2D[i*2+1] = (float)(im*deltaY);			
		}
		
		for (int i = 0; i <= segmentsAround; i++) {
			ringFraction[i] /= sumDist;
		}

		// build up arrays
		
		coords = new float	[(segmentsAround+1)*(segmentsLong+1)*3];
		normals = new float	[(segmentsAround+1)*(segmentsLong+1)*3];
		texCoords = new float[1][(segmentsAround+1)*(segmentsLong+1)*3];

		// Each quad stores two triangles of three vertex indices plus a material slot, 8 ints; the
		// slots are filled in update.
		tris = new int		[segmentsAround*segmentsLong*8];

		int c = 0;
		// Vertices per ring, including the repeated seam vertex.
		int cc = segmentsAround+1;
		
		for (int i = 0; i < segmentsLong; i++) {
			for (int j = 0; j < segmentsAround; j++) {
				tris[c++] = i*cc+j;
				tris[c++] = i*cc+j+1;
				tris[c++] = (i+1)*cc+j;
				tris[c++] = 0;
				tris[c++] = i*cc+j+1;
				tris[c++] = (i+1)*cc+j+1;
				tris[c++] = (i+1)*cc+j;
				tris[c++] = 0;
			}
		}

		for (int i = 0; i < currentMatrix.length; i++) {
			previousMatrix[i] = 0;
		}
	}

	public void initEHLoft2(float turnUVf, boolean mirrorUf, boolean mirrorVf, float turnUVb, boolean mirrorUb, boolean mirrorVb, MaterialRuntime backMaterial) {

		// U mirroring is applied to ringFraction directly, so only rotation or V mirroring needs
		// the per-vertex UV path.
		hasTurnUV = turnUVf != 0 || turnUVb != 0 || mirrorVf || mirrorVb;
		frontCosU = frontCosV = backCosU = backCosV = 1;
		frontNegSinU = frontSinU = backNegSinU = backSinU = 0;
		
		if (turnUVf != 0) {
			// Degrees to radians.
			float angle = turnUVf*0.017453292f;
			frontCosU = frontCosV = (float)Math.cos(angle);
			frontSinU = (float)Math.sin(angle);
			frontNegSinU = -frontSinU;
		}
		mirrorUFront = mirrorUf;
		mirrorVFront = mirrorVf;
		if (turnUVb != 0) {
			float angle = turnUVb*0.017453292f;
			backCosU = backCosV = (float)Math.cos(angle);
			backSinU = (float)Math.sin(angle);
			backNegSinU = -backSinU;
		}
		mirrorUBack = mirrorUb;
		mirrorVBack = mirrorVb;
		
		this.backMaterial = backMaterial;
		
		// Gives each half of the ring its own 0 to 1 U range; with 4 around, 0, 0.25, 0.5, 0.75, 1
		// become 0, 0.5, 1, 0.5, 1.
		if (backMaterial != null) {
			for (int i = 0; i <= segmentsAround; i++) {
				float t = ringFraction[i]*2;
				if (t > 1)
					t -= 1;
				ringFraction[i] = t;
			}
		}
		// Vertices 0 to segmentsAround/2 form the front half and the rest the back half; each flag
		// flips only its own half.
		if (mirrorUf) {
			for (int i = 0; i <= segmentsAround/2; i++) {
				ringFraction[i] = 1 - ringFraction[i];
			}
		}
		if (mirrorUb) {
			for (int i = 1+segmentsAround/2; i <= segmentsAround; i++) {
				ringFraction[i] = 1 - ringFraction[i];
			}
		}
		
		if (mirrorUf != mirrorUb || turnUVf != turnUVb) {
			// collapse the seam triangles between the front and back mappings
			int c = 8*(segmentsAround/2);
			int cc = segmentsAround+1;
			for (int i = 0; i < segmentsLong; i ++) {
				tris[c+1] = tris[c+0] = tris[c+2+0*4];
				tris[c+5] = tris[c+4] = tris[c+2+1*4];
				c += 8*segmentsAround;
			}
		}
	}

	float [] texCoords2D;
	float [] tang;
	float [] bitang;
	int [] tangIndex;


	public void update(GeometryBuffer geom) {
		
		// Without a target there is no curve end, and the mesh is left as it is.
		if (target == null) {
			return;
		}
		
		float [] targetMatrix = geom.world4x3[target.index];
		float [] myMatrix = geom.world4x3[this.index];

		update(targetMatrix, myMatrix);
	}

	boolean hasTurnUV;
	
	float frontCosU;
	float frontSinU;
	float frontNegSinU;
	float frontCosV;

	boolean mirrorUFront;
	boolean mirrorVFront;

	float backCosU;
	float backSinU;
	float backNegSinU;
	float backCosV;

	boolean mirrorUBack;
	boolean mirrorVBack;

	public void update(float [] targetMatrix, float [] myMatrix) {
		
		// loft matrix from the target and own world matrices
		float [] newMatrix = currentMatrix;

			// Each call writes three floats at offset 0, 3, 6 or 9 of newMatrix; 3 to 5 are later
			// read as the end up axis, 6 to 8 as the end tangent and 9 to 11 as the curve's end
			// point.
			MatMath.matMulInverseNP(targetMatrix[0],  targetMatrix[4],  targetMatrix[8],
									myMatrix, newMatrix, 0);
			MatMath.matMulInverseNP(targetMatrix[1],  targetMatrix[5],  targetMatrix[9],
									myMatrix, newMatrix, 3);
			MatMath.matMulInverseNP(targetMatrix[2],  targetMatrix[6],  targetMatrix[10],
									myMatrix, newMatrix, 6);
			MatMath.matMulInverse(  targetMatrix[3],  targetMatrix[7],  targetMatrix[11],
									myMatrix, newMatrix, 9);

		// nothing to rebuild while the matrix is unchanged
		if (MatMath.nearlyEqual(previousMatrix, newMatrix, 0.00001f))
			return;
		
		// Swaps the buffers so the next call writes into the older array while previousMatrix
		// keeps this result for comparison.
		currentMatrix = previousMatrix;
		previousMatrix = newMatrix;

		if (backMaterial == null) {
			// single material for all triangles
			int midx = material == null ? 0 : material.index;
			// Every fourth int from index 3 is a triangle's material slot.
			for (int i = 3; i < tris.length; i += 4)
				tris[i] = midx;
		}
		else {
			// first half of the triangles around each segment use material, the rest backMaterial
			int midx = material == null ? 0 : material.index;
			int midBack = backMaterial.index;
			// mod is the triangle count per ring row; with 8 around, triangles 0 to 7 (quads 0 to
			// 3) take material and 8 to 15 take backMaterial.
			int mod = segmentsAround*2;
			int j = 0;
			for (int i = 3; i < tris.length; i += 4) {
				tris[i] = (j++)%mod < segmentsAround ? midx : midBack;
			}
		}
		
		float [] vv, nn, tt;

		int cc;
		float dist;

		float pX, pY, pZ, qX, qY, qZ;
		float dX, dY, dZ, rX, rY, rZ, uX, uY, uZ;
		float im;

		double sinAng = 0;
		double cosAng = 0;
		float corrV = 0;
		
		// first pass measures the twist and V corrections, second pass builds the geometry
		for (int loop = 1; loop <= 2; loop++) {
			cc = 0;
			dist = 0;

			vv = coords;
			nn = normals;
			tt = texCoords[0];

			uX = uZ = 0;
			uY = 1;

			qX = qY = qZ = 0;
			
			for (int i = 0; i <= segmentsLong; i++) {

				// Hermite curve from the own origin towards the target
				float	t = (float)i/segmentsLong,
						t2 = t*t,
						t3 = t*t2;
				// Hermite basis with the start point at the origin: at t 0.5 the end point weight
				// is 0.5, the end tangent weight -0.125*targetWeight and the start tangent term
				// 0.125*sourceWeight.
				float	endPointWeight = -2 * t3 + 3 * t2,
						endTangentWeight = targetWeight * (t3 - t2),
						startTangentZ = sourceWeight * (t3 - 2 * t2 + t);

				pX = endPointWeight * newMatrix[9];
				pY = endPointWeight * newMatrix[10];
				pZ = endPointWeight * newMatrix[11] + startTangentZ;
				pX += endTangentWeight * newMatrix[6];
				pY += endTangentWeight * newMatrix[7];
				pZ += endTangentWeight * newMatrix[8];
				
				// The first ring faces +Z, with the carried up vector starting at +Y.
				if (i == 0) {
					dX = dY = 0;
					dZ = 1;
				} else {
					dX = pX - qX;
					dY = pY - qY;
					dZ = pZ - qZ;
					double thisDist = Math.sqrt(dX*dX+dY*dY+dZ*dZ);
					segmentLength[i-1] = (float)thisDist;
					dist += (float)thisDist;
					if (i == segmentsLong) {
						if (loop == 1) {
							// twist between the end frame and the target, spread evenly over the segments
							double desiredAngularCorrection = Math.atan2(
									uX*newMatrix[3]+uY*newMatrix[4]+uZ*newMatrix[5],
									uX*newMatrix[0]+uY*newMatrix[1]+uZ*newMatrix[2])
									 - (Math.PI/2);
							// The u used above is still the previous ring's, since the first pass
							// stops before building the last frame; the angle is split into
							// segmentsLong equal steps.
							cosAng = Math.cos(desiredAngularCorrection/segmentsLong);
							sinAng = Math.sin(desiredAngularCorrection/segmentsLong);
							
							// calculate v-axis correction as well
							float vDist = dist*texD;
							// shift V so that the end lands on a whole texture coordinate
							corrV = (float)Math.round(vDist)-vDist;
							break; // just the first loop
						}
						// On the second pass the last ring takes its direction and up from
						// newMatrix, so the tube meets the target's frame.
						dX = newMatrix[6];
						dY = newMatrix[7];
						dZ = newMatrix[8];
						uX = newMatrix[3];
						uY = newMatrix[4];
						uZ = newMatrix[5];
					} else {
						// Interior directions are the normalized chord from the previous ring.
						im = (float)(1/thisDist);
						dX *= im;
						dY *= im;
						dZ *= im;
					}
				}
				qX = pX;
				qY = pY;
				qZ = pZ;
				// r = u X d
				rX = uY*dZ-dY*uZ;
				rY = uZ*dX-dZ*uX;
				rZ = uX*dY-dX*uY;
				// Normalizing r and rebuilding u as d X r keeps the frame orthogonal while
				// carrying the previous ring's up vector forward.
				im = (float)(1/Math.sqrt(rX*rX+rY*rY+rZ*rZ));
				rX *= im;
				rY *= im;
				rZ *= im;
				// u = d X r
				uX = dY*rZ-rY*dZ;
				uY = dZ*rX-rZ*dX;
				uZ = dX*rY-rX*dY;
				
				if (loop != 1) {
					if (i > 0 && i < segmentsLong) {	// doesn't get run if segmentsLong == 1
						// rotate u around d by the per-segment twist correction
						double	s = sinAng, c = cosAng;
						double	mc = 1-c;
						double	d00 = c+(dX*dX)*mc,
								d11 = c+(dY*dY)*mc,
								d22 = c+(dZ*dZ)*mc;
						double	d01 = (dX*dY)*mc-(dZ*s),
								d10 = (dX*dY)*mc+(dZ*s),
								d02 = (dX*dZ)*mc+(dY*s),
								d20 = (dX*dZ)*mc-(dY*s),
								d12 = (dY*dZ)*mc-(dX*s),
								d21 = (dY*dZ)*mc+(dX*s);

						double nx = uX*d00+uY*d10+uZ*d20;
						double ny = uX*d01+uY*d11+uZ*d21;
						double nz = uX*d02+uY*d12+uZ*d22;
						uX = (float)nx;
						uY = (float)ny;
						uZ = (float)nz;
						// r = u X d, not normalized again
						rX = uY*dZ-dY*uZ;
						rY = uZ*dX-dZ*uX;
						rZ = uX*dY-dX*uY;
					}
					
					// At the last ring this is texP + corrV + texD*dist, which is texP +
					// round(texD*dist); for texD*dist 3.3, corrV is -0.3 and the end V is texP +
					// 3.
					float	texV = (texP+corrV)*i/segmentsLong + texD * dist;
					for (int j = 0; j <= segmentsAround; j++) {
						// UVs use two floats per vertex (index 2*cc), positions and normals three
						// (index 3*cc after adding cc again).
						int ccc = cc+cc;
						if (hasTurnUV) {
							float v = texV;
							// Vertices up to segmentsAround/2 use the front rotation and V mirror,
							// the rest the back ones; rotation is about the UV point (0.5, 0.5).
							if (j <= segmentsAround/2) {
								if (mirrorVFront)
									v = 1-v;
								tt[ccc] = 0.5f+frontCosU*(ringFraction[j]-0.5f)+frontNegSinU*(v-0.5f);
								tt[ccc+1] = 0.5f+frontSinU*(ringFraction[j]-0.5f)+frontCosV*(v-0.5f);
								
							}
							else {
								if (mirrorVBack)
									v = 1-v;
								tt[ccc] = 0.5f+backCosU*(ringFraction[j]-0.5f)+backNegSinU*(v-0.5f);
								tt[ccc+1] = 0.5f+backSinU*(ringFraction[j]-0.5f)+backCosV*(v-0.5f);
							}
						}
						else {
							tt[ccc] = ringFraction[j];
							tt[ccc+1] = texV;
						}
						
						float	xPC = circleXY[j+j],
								yPC = circleXY[j+j+1];
						
						ccc += cc;
						// Ring X runs along r and Y along u, both scaled by radius.
						vv[ccc  ] = pX+radius*(rX*xPC+uX*yPC);
						vv[ccc+1] = pY+radius*(rY*xPC+uY*yPC);
						vv[ccc+2] = pZ+radius*(rZ*xPC+uZ*yPC);

						xPC = circleNormals2D[j+j];
						yPC = circleNormals2D[j+j+1];
						
						nn[ccc  ] = rX*xPC+uX*yPC;
						nn[ccc+1] = rY*xPC+uY*yPC;
						nn[ccc+2] = rZ*xPC+uZ*yPC;

						cc++;
					}
				}
			}
		}
	}
}
