/*
 * Sweeps an elliptical cross-section along a cubic Hermite curve that runs from this object's
 * origin, heading along +z, to its parent's origin and z axis, producing a tube mesh. initEHLoft
 * must run first: it fixes the profile, the u coordinates and the triangle index layout, and sizes
 * the vertex arrays. applyTransform passes the parent's and this object's batch transforms to
 * buildSweep. buildSweep re-expresses the parent in local space and refills positions, normals and
 * uvs only when that relative transform has changed. The two transform buffers are swapped rather
 * than copied, so one holds the last used pose and the other serves as scratch space.
 */
package com.brivorio.master.runtime;

import unnamed.Matrix4;
import unnamed.RenderBatch;

public class EHLoftRuntime extends ObjectRuntime
{
	public ObjectRuntime parent;
	public float startTangent, endTangent;
	public int pathSteps, sides;
	public float radius, profileScale, vOffset, vScale;
	public MaterialRuntime material;

	public float[] ringDistances, sidePoints, sideNormals;
	public float[] segmentLengths;

	public float[] prevTransform = new float[12];
	public float[] transform = new float[12];

	public void initEHLoft( ObjectRuntime parent,
							float startTangent, float endTangent,
	                        int pathSteps, int sides,
	                        float radius, float profileScale,
	                        float vOffset, float vScale,
	                        MaterialRuntime material )
	{
		this.parent = parent;
		this.startTangent = startTangent;
		this.endTangent = endTangent;
		// Clamping to at least one path step and two sides keeps the divisions by pathSteps and
		// sides below from dividing by zero.
		this.pathSteps = (pathSteps > 1) ? pathSteps : 1;
		this.sides = (sides > 2) ? sides : 2;
		this.radius = radius;
		this.profileScale = profileScale;
		this.vOffset = vOffset;
		this.vScale = vScale;
		this.material = material;

		this.segmentLengths = new float[this.pathSteps];
		// Each profile array holds sides + 1 entries, and the last repeats the azimuth-0 point, so
		// the seam gets its own vertices with u of 1 instead of 0.
		this.sidePoints = new float[ 2 * ( this.sides + 1 ) ];
		this.sideNormals = new float[ 2 * ( this.sides + 1 ) ];
		this.ringDistances = new float[ this.sides + 1 ];

		float totalDistance = 0.0f;
		// Starting from (1, 0), the azimuth-0 point, makes the first chord zero, so
		// ringDistances[0] is 0.
		float currentX = 1.0f, currentY = 0.0f;

		for ( int i = 0 ; i <= this.sides ; ++i )
		{
			double azimuth = 2.0 * Math.PI * i / this.sides;
			double profileCos = Math.cos( azimuth );
			double profileSin = Math.sin( azimuth );
			float prevX = currentX, prevY = currentY;

			currentX = (float)profileCos;
			currentY = (float)( profileSin * profileScale );

			sidePoints[ i * 2 ] = currentX;
			sidePoints[ i * 2 + 1 ] = currentY;

			// cumulative distance around the profile, normalized below
			ringDistances[ i ] = totalDistance += (float)Math.sqrt(
					   ( currentX - prevX ) * ( currentX - prevX ) +
					   ( currentY - prevY ) * ( currentY - prevY ) );

			// For the profile (cos a, profileScale·sin a), the outward normal points along
			// (profileScale·cos a, sin a), which is normalized here.
			double normalX = profileScale * profileCos;
			double normalY = profileSin;
			double normalLength = 1.0 / Math.sqrt( normalX * normalX + normalY * normalY );

			sideNormals[ i * 2 ] = (float)( normalX * normalLength );
			sideNormals[ i * 2 + 1 ] = (float)( normalY * normalLength );
		}

		// With sides = 4 and profileScale = 1, each chord is √2, so the normalized distances
		// become 0, 0.25, 0.5, 0.75 and 1.
		for ( int i = 0 ; i <= this.sides ; ++i )
		{
			ringDistances[ i ] /= totalDistance;
		}

		this.positions = new float[ 3 * ( this.pathSteps + 1 ) * ( this.sides + 1 ) ];
		this.normals = new float[ 3 * ( this.pathSteps + 1 ) * ( this.sides + 1 ) ];
		this.uvs = new float[ 1 ][ 3 * ( this.pathSteps + 1 ) * ( this.sides + 1 ) ];

		// Each triangle takes four ints, and each quad between ring i and ring i + 1 takes two
		// triangles; the fourth slot of each triangle holds the material index that buildSweep
		// fills in.
		this.indices = new int[ 4 * 2 * this.pathSteps * this.sides ];

		int index = 0;
		int ringLength = this.sides + 1;

		for ( int i = 0 ; i < this.pathSteps ; ++i )
		{
			for ( int j = 0 ; j < this.sides ; ++j )
			{
				indices[ index++ ] = i * ringLength + j;
				indices[ index++ ] = i * ringLength + j + 1;
				indices[ index++ ] = ( i + 1 ) * ringLength + j;
				indices[ index++ ] = 0;

				indices[ index++ ] = i * ringLength + j + 1;
				indices[ index++ ] = ( i + 1 ) * ringLength + j + 1;
				indices[ index++ ] = ( i + 1 ) * ringLength + j;
				indices[ index++ ] = 0;
			}
		}

		// Zeroing the stored pose makes the next buildSweep call rebuild the mesh, unless the new
		// relative transform is itself within tolerance of all zeros.
		for ( int i = 0 ; i < transform.length ; ++i )
		{
			prevTransform[ i ] = 0.0f;
		}
	}

	public void applyTransform( RenderBatch batch )
	{
		if ( parent == null )
		{
			return;
		}

		// This object's own batch transform is passed as invT, so the parent's transform is mapped
		// into this object's space.
		buildSweep( batch.transforms[ parent.index ], batch.transforms[ index ] );
	}

	public void buildSweep( float[] t, float[] invT )
	{
		// Slots 0–8 receive the three axis columns of t mapped through invT, and slots 9–11
		// receive t's translation; the sweep reads them as parent x (0–2), y (3–5), z (6–8) and
		// origin (9–11).
		Matrix4.transformDirection( t[ 0 ], t[ 4 ], t[ 8 ], invT, transform, 0 );
		Matrix4.transformDirection( t[ 1 ], t[ 5 ], t[ 9 ], invT, transform, 3 );
		Matrix4.transformDirection( t[ 2 ], t[ 6 ], t[ 10 ], invT, transform, 6 );
		Matrix4.inverseTransformPoint( t[ 3 ], t[ 7 ], t[ 11 ], invT, transform, 9 );

		// When the pose has not moved beyond the tolerance, the mesh from the previous call stays
		// as it is.
		if ( Matrix4.matricesWithinTolerance( prevTransform, transform, 0.00001f ) )
		{
			return; // no need to recalc
		}

		// temp holds the parent transform relative to this object
		float[] temp = transform;
		// Swapping keeps the new pose in prevTransform for the next comparison and hands the old
		// array to transform as scratch; temp still points at the new pose for the rest of this
		// call.
		transform = prevTransform;
		prevTransform = temp;

		int materialIndex = ( material == null ) ? 0 : material.index;

		// reset material index before we tessellate
		for ( int i = 3 ; i < indices.length ; i += 4 )
		{
			indices[ i ] = materialIndex;
		}

		// The first pass sets twistDelta and twist to the cosine and sine of the per-step roll
		// angle.
		double twist = 0.0, twistDelta = 0.0;
		float vOffsetFrac = 0.0f;

		// Pass 1 walks the curve only to measure its length and how far the carried up vector has
		// rolled by the end. Pass 2 repeats the same frame walk, spreads that roll over the
		// interior rings and writes the vertices.
		for ( int iter = 1 ; iter <= 2 ; ++iter )
		{
			int positionIndex = 0;
			float distance = 0.0f;

			float[] pos = positions, norm = normals, uv = uvs[ 0 ];

			// an arbitrary but stable starting orientation
			float prevX = 0.0f, prevY = 0.0f, prevZ = 0.0f;
			float prevZdirX = 0.0f, prevZdirY = 1.0f, prevZdirZ = 0.0f;

			for ( int k = 0 ; k <= pathSteps ; ++k )
			{
				// These are Hermite weights with the start point at the origin: h4 blends in the
				// end point, h2 scales the start tangent (0, 0, startTangent), and h3 scales
				// endTangent times the parent z axis. At s = 0.5 they are 0.5, 0.125 and −0.125.
				float s = ( (float)k / pathSteps ), s2 = s * s, s3 = s2 * s;
				float h4 = -2.0f * s3 + 3.0f * s2;

				float h2 = s3 - 2.0f * s2 + s;
				float h3 = s3 - s2;

				float h22 = h2 * startTangent;
				float h32 = h3 * endTangent;

				// the curve starts at the origin heading along +z and ends at the parent's origin along its z axis
				float srcX = h4 * temp[ 9 ] + h32 * temp[ 6 ];
				float srcY = h4 * temp[ 10 ] + h32 * temp[ 7 ];
				float srcZ = h4 * temp[ 11 ] + h22 + h32 * temp[ 8 ];

				float zdirX, zdirY, zdirZ;

				if ( k == 0 )
				{
					zdirX = 0.0f;
					zdirY = 0.0f;
					zdirZ = 1.0f;
				}
				else
				{
					// The heading is the chord from the previous sample, so distance sums chord
					// lengths rather than exact arc length.
					float dx = srcX - prevX, dy = srcY - prevY, dz = srcZ - prevZ;
					double srcLength = Math.sqrt( dx * dx + dy * dy + dz * dz );
					segmentLengths[ k - 1 ] = (float)srcLength;
					distance += (float)srcLength;

					if ( k == pathSteps )
					{
						if ( iter == 1 )
						{
							// measure twist
							double startPitch = 0.5 * Math.PI;
							// The first ring's up vector lies along +y, which is pitch π/2; the up
							// vector's angle in the parent's x–y plane then gives the total roll,
							// applied as roll/pathSteps per step.
							double endPitch = Math.atan2(
								prevZdirX * temp[ 3 ] + prevZdirY * temp[ 4 ] + prevZdirZ * temp[ 5 ],
								prevZdirX * temp[ 0 ] + prevZdirY * temp[ 1 ] + prevZdirZ * temp[ 2 ] );

							twist = ( endPitch - startPitch );
							twistDelta = Math.cos( twist / pathSteps );
							twist = Math.sin( twist / pathSteps );

							float vDelta = ( distance * vScale );
							// This makes the final v equal vOffset plus a whole number: with
							// vScale 1 and a length of 3.3, vOffsetFrac is −0.3 and the last ring
							// gets v = vOffset + 3.
							vOffsetFrac = Math.round( vDelta ) - vDelta;

							break;
						}
						else
						{
							// In pass 2 the last ring takes the parent's z axis as its heading and
							// the parent's y axis as its up, so the tube ends in the parent's
							// frame.
							zdirX = temp[ 6 ];
							zdirY = temp[ 7 ];
							zdirZ = temp[ 8 ];

							prevZdirX = temp[ 3 ];
							prevZdirY = temp[ 4 ];
							prevZdirZ = temp[ 5 ];
						}
					}
					else
					{
						float zdirLength = (float)( 1.0 / srcLength );
						zdirX = dx * zdirLength;
						zdirY = dy * zdirLength;
						zdirZ = dz * zdirLength;
					}
				}

				prevX = srcX;
				prevY = srcY;
				prevZ = srcZ;

				// xdir is up × heading, normalized, and up is then rebuilt as heading × xdir,
				// which carries the previous ring's up forward; at k = 0 this gives x = (1, 0, 0)
				// and up = (0, 1, 0).
				float xdirX = ( prevZdirY * zdirZ - prevZdirZ * zdirY );
				float xdirY = ( prevZdirZ * zdirX - prevZdirX * zdirZ );
				float xdirZ = ( prevZdirX * zdirY - prevZdirY * zdirX );

				float xdirLength = (float)( 1.0 / Math.sqrt( xdirX * xdirX + xdirY * xdirY + xdirZ * xdirZ ) );
				xdirX *= xdirLength;
				xdirY *= xdirLength;
				xdirZ *= xdirLength;

				prevZdirX = ( zdirY * xdirZ - zdirZ * xdirY );
				prevZdirY = ( zdirZ * xdirX - zdirX * xdirZ );
				prevZdirZ = ( zdirX * xdirY - zdirY * xdirX );

				if ( iter == 1 )
				{
					continue;
				}

				// The roll is applied only to interior rings, so the first ring keeps the start
				// frame and the last ring keeps the parent's frame.
				if ( 0 < k && k < pathSteps )
				{
					double cos = twistDelta, sin = twist;
					double work = ( 1 - cos );
					double xdirX2qcos = ( cos + zdirX * zdirX * work );
					double ydirY2qcos = ( cos + zdirY * zdirY * work );
					double zdirZ2qcos = ( cos + zdirZ * zdirZ * work );
					double xdirXYqcos = ( zdirX * zdirY * work - zdirZ * sin );
					double ydirXYqcos = ( zdirX * zdirY * work + zdirZ * sin );
					double xdirZXqcos = ( zdirX * zdirZ * work + zdirY * sin );
					double zdirZXqcos = ( zdirX * zdirZ * work - zdirY * sin );
					double ydirYZqcos = ( zdirY * zdirZ * work - zdirX * sin );
					double zdirYZqcos = ( zdirY * zdirZ * work + zdirX * sin );

					// rotate the up vector about zdir by the per-step twist
					double rotatedX = prevZdirX * xdirX2qcos + prevZdirY * ydirXYqcos
							+ prevZdirZ * zdirZXqcos;
					double rotatedY = prevZdirX * xdirXYqcos + prevZdirY * ydirY2qcos
							+ prevZdirZ * zdirYZqcos;
					double rotatedZ = prevZdirX * xdirZXqcos + prevZdirY * ydirYZqcos
							+ prevZdirZ * zdirZ2qcos;

					prevZdirX = (float)rotatedX;
					prevZdirY = (float)rotatedY;
					prevZdirZ = (float)rotatedZ;

					// update xdir now that we've updated zdir
					xdirX = ( prevZdirY * zdirZ - prevZdirZ * zdirY );
					xdirY = ( prevZdirZ * zdirX - prevZdirX * zdirZ );
					xdirZ = ( prevZdirX * zdirY - prevZdirY * zdirX );
				}

				// The offset term ramps from 0 at the first ring to vOffset + vOffsetFrac at the
				// last.
				float v = ( ( vOffset + vOffsetFrac ) * k / pathSteps ) + vScale * distance;

				// positionIndex runs on across rings, so ring k, side u is vertex k·(sides + 1) +
				// u, matching the index buffer; the profile is placed in the xdir–up plane and
				// scaled by radius.
				for ( int u = 0 ; u <= sides ; ++u, ++positionIndex )
				{
					uv[ 2 * positionIndex ] = ringDistances[ u ];
					uv[ 2 * positionIndex + 1 ] = v;

					float sideX = sidePoints[ 2 * u ], sideY = sidePoints[ 2 * u + 1 ];

					pos[ 3 * positionIndex ] = srcX + radius * ( sideX * xdirX + sideY * prevZdirX );
					pos[ 3 * positionIndex + 1 ] = srcY + radius * ( sideX * xdirY + sideY * prevZdirY );
					pos[ 3 * positionIndex + 2 ] = srcZ + radius * ( sideX * xdirZ + sideY * prevZdirZ );

					float normalX = sideNormals[ 2 * u ], normalY = sideNormals[ 2 * u + 1 ];

					norm[ 3 * positionIndex ] = normalX * xdirX + normalY * prevZdirX;
					norm[ 3 * positionIndex + 1 ] = normalX * xdirY + normalY * prevZdirY;
					norm[ 3 * positionIndex + 2 ] = normalX * xdirZ + normalY * prevZdirZ;
				}
			}
		}
	}
}
