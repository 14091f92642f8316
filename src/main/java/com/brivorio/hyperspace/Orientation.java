package com.brivorio.hyperspace;

/** An orientation of the yaw, pitch and roll angles represented
 *  as both angles and a rotation matrix.
 */

public final class Orientation {

  /**
   * The column vectors are a transposed copy of the rows; after changing rows directly, call
   * setColumns.
   */
  public Vector3 x = new Vector3 ();	// first row:    x.y.z
  public Vector3 y = new Vector3 ();	// second row:   x.y.z
  public Vector3 z = new Vector3 ();	// third row:    x.y.z
  public Vector3 xcol = new Vector3 ();	// first column: xcol.ycol.zcol
  public Vector3 ycol = new Vector3 ();	// second column: xcol.ycol.zcol
  public Vector3 zcol = new Vector3 ();	// third column:  xcol.ycol.zcol
  public Vector3 angles = new Vector3();

  public Orientation (float theta, float phi, float psi)
  {
    setAngles (theta, phi, psi);
  }

  public Orientation (Orientation orient) 
  {
    x.set (orient.x);
    y.set (orient.y);
    z.set (orient.z);
    xcol.set (orient.xcol);
    ycol.set (orient.ycol);
    zcol.set (orient.zcol);
    angles.set (orient.angles);
  }

  /** Set the matrices to a rotation about this axis by the
   *  corresponding angle, measured in radians.
   */

  public Orientation setAxisAngle (float x, float y, float z, float angle)
  {
    // The axis must be non-zero; it is normalized first.
    double n = Math.sqrt (x * x + y * y + z * z);
    n = 1.0 / n;
    x *= n;
    y *= n;
    z *= n;
    // Rotation about a unit axis. For example, axis (0,0,1) at pi/2 gives m01 = -1 and m10 = 1,
    // turning x into y.
    float c = (float) Math.cos (angle);
    float s = (float) Math.sin (angle);
    float omc = 1 - c;
    float m00 = c + x * x * omc;
    float m11 = c + y * y * omc;
    float m22 = c + z * z * omc;

    float symmetric = x * y * omc;
    float skew = z * s;
    float m01 = symmetric - skew;
    float m10 = symmetric + skew;

    symmetric = x * z * omc;
    skew = y * s;
    float m02 = symmetric + skew;
    float m20 = symmetric - skew;

    symmetric = y * z * omc;
    skew = x * s;
    float m12 = symmetric - skew;
    float m21 = symmetric + skew;

    // angles is not updated here, nor by compose or scale.
    this.x.set (m00, m01, m02);
    this.y.set (m10, m11, m12);
    this.z.set (m20, m21, m22);

    setColumns();
    return this;
  }

  /** Set the yaw, pitch and roll angles and the components
   *  of the orientation matrix.
   */

  public void setAngles (float theta, float phi, float psi)
  {
    angles.x = theta;
    angles.y = phi;
    angles.z = psi;

    float cosphi = (float) Math.cos (phi);
    float sinphi = (float) Math.sin (phi);
    float costhe = (float) Math.cos (theta);
    float sinthe = (float) Math.sin (theta);
    float cospsi = (float) Math.cos (psi);
    float sinpsi = (float) Math.sin (psi);
    // With all angles zero, z = (0,0,1), x = (1,0,0) and y = z cross x = (0,1,0).
    z.set (-cosphi * sinthe, sinphi, cosphi * costhe);
    x.set (costhe * cospsi + sinpsi * sinphi * sinthe,
	sinpsi * cosphi,
	sinthe * cospsi - sinpsi * sinphi * costhe);
    // z and x are orthogonal unit rows, so their cross product completes an orthonormal matrix.
    y.cross (z, x);

    setColumns();
  }

  /** Initialize orientation from an angle vector. */

  public Orientation (Vector3 angles)
  {
    setAngles (angles.x, angles.y, angles.z);
  }

  /** Initialized to nothing, and set later. */

  public Orientation() { }

  /** Set this orientation to reflect the composition of two given
    * orientations, in the order (first, second).
    * No check is made to prevent the result from being 
    * already one of the initial orientations
    */

  public void compose (Orientation first, Orientation second)
  {
    // Each row of second is multiplied by first's transpose, so the result is the matrix product
    // second times first.
    first.preMultiply (second.x, x);
    first.preMultiply (second.y, y);
    first.preMultiply (second.z, z);
    setColumns();
  }

  /** Scale the three row vectors of the position matrix 
   *  by the respective components of the given vector.
  */

  public void scale (Vector3 s)
  {
    // After scaling, the rows are no longer unit length, and preMultiply stops being the inverse
    // of postMultiply.
    x.scale (s.x);
    y.scale (s.y);
    z.scale (s.z);
    setColumns();
  }

  /** A utility function to set the column vectors
   *  from the row vectors.
   */

  public void setColumns()
  {
    xcol.set (x.x, y.x, z.x);
    ycol.set (x.y, y.y, z.y);
    zcol.set (x.z, y.z, z.z);
  }

  /** Set the yaw, pitch and roll angles and the components
   *  of the orientation matrix.
   */

  public void setAngles (Vector3 angles)
  {
    setAngles (angles.x, angles.y, angles.z);
  }

  /** Transform the source vector by postmultiplication with this
   *  orientation matrix and place the result in the given vector.
   */

  public void postMultiply (Vector3 src, Vector3 dst)
  {
    // Uses rows, M times v; preMultiply uses columns, the transpose, which is the inverse for a
    // pure rotation.
    dst.x = x.dot (src);
    dst.y = y.dot (src);
    dst.z = z.dot (src);
  }

  /** Transform the source vector by premultiplication with this
   *  orientation matrix and place the result in the given vector.
   */

  public void preMultiply (Vector3 src, Vector3 dst)
  {
    dst.x = xcol.dot (src);
    dst.y = ycol.dot (src);
    dst.z = zcol.dot (src);
  }

  /** Transform the difference point - origin by this
   *  orientation matrix and place the result in the given vector.
   */

  public void eyeTransform (Vector3 point, Vector3 origin, Vector3 dst)
  {
    dst.x = x.subdot (point, origin);
    dst.y = y.subdot (point, origin);
    dst.z = z.subdot (point, origin);
  }

  /** Transform the source vector by this
   *  transpose orientation matrix, then translate it,
   *  and place the result in the given vector.
   */

  public void objTransform (Vector3 src, Vector3 translation, Vector3 dst)
  {
    // Rotating by the transpose and then adding translation inverts eyeTransform when origin equals
    // translation.
    preMultiply (src, dst);
    dst.add (translation);
  }
}
