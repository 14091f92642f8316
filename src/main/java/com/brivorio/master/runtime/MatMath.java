/*
 * Affine 3D transforms held as 12 floats, three rows of four in row order, each row ending in its
 * translation term, so matMul maps (x, y, z) to each row dotted with (x, y, z, 1). to4x3 and
 * buildMatrixFromEuler build such matrices from angles in degrees, compose and invert combine and
 * undo them, toEulerAngles and toAxisAngle4x3 convert between matrices and rotations, and the
 * matMul family applies them to points or directions. Most builders take an optional out array and
 * allocate a new one when it is null or shorter than 12, so callers must use the return value.
 * toView reuses buildMatrixFromEuler and writes three projection values after the matrix.
 */
package com.brivorio.master.runtime;

public final class MatMath {
  public static float[] to4x3(boolean useTranslation, float tx, float ty, float tz, boolean useRotation, float ry, float rx, float rz, boolean useOffset, float ox, float oy, float oz) {
    // Always returns a fresh array; note that ry comes before rx in the argument list.
    return to4x3(useTranslation, tx, ty, tz, useRotation, ry, rx, rz, useOffset, ox, oy, oz, (float[])null);
  }

  /**
   * Given the same three angle values in the same positions as to4x3's (ry, rx, rz), with
   * translation on and offset off there, the result is the inverse of that to4x3 matrix: its
   * rotation block is the transpose, and its translation is minus that block times (tx, ty, tz),
   * so p maps to R(p - t). Example: first angle 90, the rest and t zero, gives rows (0,0,1),
   * (0,1,0), (-1,0,0), while to4x3 gives (0,0,-1), (0,1,0), (1,0,0).
   */
  public static float[] buildMatrixFromEuler(float tx, float ty, float tz, float rx, float ry, float rz, float[] out) {
    if(out == null || out.length < 12) {
      out = new float[12];
    }

    // The base terms are always zero here, so the translation column holds only -R·t.
    float baseX = 0.0F;
    float baseY = 0.0F;
    float baseZ = 0.0F;
    // 0.017453292 is pi/180, turning degrees into radians.
    float rry = ry * 0.017453292F;
    float rrx = rx * 0.017453292F;
    float rrz = rz * 0.017453292F;
    float cy = (float)Math.cos((double)rry);
    float sy = (float)Math.sin((double)rry);
    float cx = (float)Math.cos((double)rrx);
    float sx = (float)Math.sin((double)rrx);
    float cz = (float)Math.cos((double)rrz);
    float sz = (float)Math.sin((double)rrz);
    float m20 = -cy * sx;
    float m21 = sy;
    float m22 = cy * cx;
    float m00 = cx * cz + sz * sy * sx;
    float m01 = sz * cy;
    float m02 = sx * cz - sz * sy * cx;
    // The middle row is the cross product of the third row and the first, which keeps the block a
    // right-handed rotation.
    float m10 = m21 * m02 - m01 * m22;
    float m11 = m22 * m00 - m02 * m20;
    float m12 = m20 * m01 - m00 * m21;
    float m03 = baseX - m00 * tx - m01 * ty - m02 * tz;
    float m13 = baseY - m10 * tx - m11 * ty - m12 * tz;
    float m23 = baseZ - m20 * tx - m21 * ty - m22 * tz;
    out[0] = m00;
    out[1] = m01;
    out[2] = m02;
    out[3] = m03;
    out[4] = m10;
    out[5] = m11;
    out[6] = m12;
    out[7] = m13;
    out[8] = m20;
    out[9] = m21;
    out[10] = m22;
    out[11] = m23;
    return out;
  }

  /**
   * Variables here are named column first: mCR lands at out[R*4 + C], so m30, m31 and m32 form the
   * translation column at indices 3, 7 and 11.
   */
  public static float[] to4x3(boolean useTranslation, float tx, float ty, float tz, boolean useRotation, float ry, float rx, float rz, boolean useOffset, float ox, float oy, float oz, float[] out) {
    if(out == null || out.length < 12) {
      out = new float[12];
    }

    float m00 = 1.0F;
    float m10 = 0.0F;
    float m20 = 0.0F;
    float m30 = 0.0F;
    float m01 = 0.0F;
    float m11 = 1.0F;
    float m21 = 0.0F;
    float m31 = 0.0F;
    float m02 = 0.0F;
    float m12 = 0.0F;
    float m22 = 1.0F;
    float m32 = 0.0F;
    // With all three flags off the identity is written, whatever numbers were passed.
    if(!useTranslation && !useRotation && !useOffset) {
      out[0] = m00;
      out[1] = m10;
      out[2] = m20;
      out[3] = m30;
      out[4] = m01;
      out[5] = m11;
      out[6] = m21;
      out[7] = m31;
      out[8] = m02;
      out[9] = m12;
      out[10] = m22;
      out[11] = m32;
      return out;
    } else {
      if(useTranslation) {
        // Translation is set before rotation so the offset step below can add it after its pivot
        // correction.
        m30 = tx;
        m31 = ty;
        m32 = tz;
      }

      if(useRotation) {
        // Example: rz = 90 with the others 0 gives rows (0,-1,0), (1,0,0), (0,0,1), turning +x
        // into +y.
        float rrx = rx * 0.017453292F;
        float rry = ry * 0.017453292F;
        float rrz = rz * 0.017453292F;
        float cx = (float)Math.cos((double)rrx);
        float sx = (float)Math.sin((double)rrx);
        float cy = (float)Math.cos((double)rry);
        float sy = (float)Math.sin((double)rry);
        float cz = (float)Math.cos((double)rrz);
        float sz = (float)Math.sin((double)rrz);
        m20 = -cx * sy;
        m21 = sx;
        m22 = cx * cy;
        m00 = cy * cz + sz * sx * sy;
        m01 = sz * cx;
        m02 = sy * cz - sz * sx * cy;
        // The second stored column is the cross product of the third and the first.
        m10 = m21 * m02 - m01 * m22;
        m11 = m22 * m00 - m02 * m20;
        m12 = m20 * m01 - m00 * m21;
      }

      if(useOffset) {
        // Rotation then turns about the pivot (ox, oy, oz): the translation becomes o - R·o + t,
        // so p maps to R(p - o) + o + t. With the rz = 90 example and pivot (1,0,0), out[3] = 1
        // and out[7] = -1, and the pivot stays at (1,0,0). Without rotation R is the identity and
        // the offset cancels out.
        m30 = ox - m00 * ox - m10 * oy - m20 * oz + m30;
        m31 = oy - m01 * ox - m11 * oy - m21 * oz + m31;
        m32 = oz - m02 * ox - m12 * oy - m22 * oz + m32;
      }

      out[0] = m00;
      out[1] = m10;
      out[2] = m20;
      out[3] = m30;
      out[4] = m01;
      out[5] = m11;
      out[6] = m21;
      out[7] = m31;
      out[8] = m02;
      out[9] = m12;
      out[10] = m22;
      out[11] = m32;
      return out;
    }
  }

  /**
   * matrix must be non-null with at least 15 elements, because buildMatrixFromEuler fills it in
   * place and elements 12 to 14 are written here. dist is added to the z translation.
   */
  public static void toView(float tx, float ty, float tz, float rx, float ry, float rz, float dist, float fov, float aspect, float screenWidth, float screenHeight, float viewportCx, float viewportCy, float outX, float outY, float[] matrix) {
    buildMatrixFromEuler(tx, ty, tz, rx, ry, rz, matrix);
    // dist shifts the third output coordinate, after rotation and translation have been applied.
    matrix[11] += dist;
    float r = ViewRuntime.focalLength(fov);
    // minW and minH are the smaller distances from the viewport center to the screen edges, the
    // largest half-extents that stay on screen around that center.
    float minW = Math.min(screenWidth - viewportCx, viewportCx);
    float minH = Math.min(screenHeight - viewportCy, viewportCy);
    float halfFovRatio = minW / minH;
    float minWScale = (minW + minW) / screenWidth;
    float minHScale = (minH + minH) / screenHeight;
    // The scale on the side that is too large is shrunk to keep the requested aspect. Example: an
    // 800 x 600 screen centered at (400, 300) gives minW 400, minH 300, ratio 1.333 and both
    // scales 1; aspect 1.0 is smaller, so minWScale becomes 0.75 and matrix[12] is 0.75 times the
    // focal length.
    if(aspect < halfFovRatio) {
      minWScale *= aspect / halfFovRatio;
    } else if(aspect != halfFovRatio) {
      minHScale *= halfFovRatio / aspect;
    }

    // outX and outY are fractions with 0.5 at the middle and are mapped to screen fractions around
    // the viewport center; in the example outX 0.5 gives 0.5.
    matrix[13] = ((outX - 0.5F) * minWScale + viewportCx / screenWidth);
    matrix[14] = ((outY - 0.5F) * minHScale + viewportCy / screenHeight);
    matrix[12] = r * minWScale;
  }

  /**
   * Returns m1 applied after m2: matMul of p through the result equals matMul of matMul(p, m2)
   * through m1. Each row of m1 multiplies the 3x4 m2, and m1's own translation is added last.
   */
  public static float[] compose(float[] m1, float[] m2, float[] out) {
    if(out == null || out.length < 12) {
      out = new float[12];
    } else if(out == m1) {
      m1 = m1.clone();
    }

    if(out == m2) {
      m2 = m2.clone();
    }

    for(int i = 0; i <= 8; i += 4) {
      for(int j = 0; j <= 3; ++j) {
        out[i + j] = m1[i] * m2[j] + m1[i + 1] * m2[4 + j] + m1[i + 2] * m2[8 + j];
      }

      // Only the translation entry gets m1's translation; the j = 3 term above already carried
      // m2's translation through m1's rotation.
      out[i + 3] += m1[i + 3];
    }

    return out;
  }

  public static float[] compose(float[] m1, float[] m2) {
    // Always allocates the result.
    return compose(m1, m2, (float[])null);
  }

  /**
   * The inverse of any invertible transform, scale and shear included. A null or short out is
   * replaced, so use the return value.
   */
  public static float[] invert(float[] m, float[] out) {
    if(out == null || out.length < 12) {
      out = new float[12];
    }

    // The rotation part is inverted through its cofactors, the translation through that inverse.
    float c00 = m[5] * m[10] - m[6] * m[9];
    float c01 = m[2] * m[9] - m[1] * m[10];
    float c02 = m[1] * m[6] - m[2] * m[5];
    float c10 = m[6] * m[8] - m[4] * m[10];
    float c11 = m[0] * m[10] - m[2] * m[8];
    float c12 = m[2] * m[4] - m[0] * m[6];
    float c20 = m[4] * m[9] - m[5] * m[8];
    float c21 = m[1] * m[8] - m[0] * m[9];
    float c22 = m[0] * m[5] - m[1] * m[4];
    // id is one over the determinant, expanded along the first row; a zero determinant makes it
    // infinite and the outputs infinite or NaN, with no exception.
    float id = 1.0F / (m[0] * c00 + m[1] * c10 + m[2] * c20);
    // Every input entry has been read into locals before the first write, so out may be m itself.
    float tx = m[3];
    float ty = m[7];
    float tz = m[11];
    out[0] = c00 * id;
    out[1] = c01 * id;
    out[2] = c02 * id;
    out[4] = c10 * id;
    out[5] = c11 * id;
    out[6] = c12 * id;
    out[8] = c20 * id;
    out[9] = c21 * id;
    out[10] = c22 * id;
    // The new translation is minus the inverted block times the old one.
    out[3] = -(out[0] * tx + out[1] * ty + out[2] * tz);
    out[7] = -(out[4] * tx + out[5] * ty + out[6] * tz);
    out[11] = -(out[8] * tx + out[9] * ty + out[10] * tz);
    return out;
  }

  /**
   * The three orientation angles, in degrees, that to4x3 turns into the rotation part of m; a
   * uniform scale in m does not change them. A null out is replaced, so use the return value.
   */
  public static float[] toEulerAngles(float[] m, float[] out) {
    if(out == null) {
      out = new float[3];
    }

    // Read against to4x3's layout, out[0], out[1] and out[2] are to4x3's ry, rx and rz in that
    // order, whatever the local names; to4x3 with ry = 30 and the rest 0 gives out[0] = 30. The
    // middle angle stays within -90 to 90 degrees, and recovery holds while that to4x3 rx lies
    // strictly inside that range.
    double rotX = Math.atan2((double)(-m[2]), (double)m[10]);
    double rotY = Math.atan2((double)m[6], Math.sqrt((double)(m[2] * m[2] + m[10] * m[10])));
    double rotZ = Math.atan2((double)m[4], (double)m[5]);
    out[0] = (float)rotX / 0.017453292F;
    out[1] = (float)rotY / 0.017453292F;
    out[2] = (float)rotZ / 0.017453292F;
    return out;
  }

  /**
   * The rotation by angle radians about the axis (x, y, z), which need not be of unit length.
   */
  public static void toAxisAngle4x3(float x, float y, float z, float angle, float[] out) {
    // A zero axis gives mag 0 and NaN entries. out must already hold 12 floats, since it is not
    // replaced.
    double mag = Math.sqrt((double)(x * x + y * y + z * z));
    double ux = x / mag;
    double uy = y / mag;
    double uz = z / mag;
    double ca = Math.cos((double)angle);
    double sa = Math.sin((double)angle);
    double t = 1.0D - ca;
    // Positive angles turn counter-clockwise seen from the axis tip: axis (0, 0, 2) with angle
    // pi/2 turns (1, 0, 0) into (0, 1, 0) under matMul.
    out[0] = (float)(ca + ux * ux * t);
    out[1] = (float)(ux * uy * t - uz * sa);
    out[2] = (float)(ux * uz * t + uy * sa);
    // The translation column is always zero.
    out[3] = 0.0F;
    out[4] = (float)(ux * uy * t + uz * sa);
    out[5] = (float)(ca + uy * uy * t);
    out[6] = (float)(uy * uz * t - ux * sa);
    out[7] = 0.0F;
    out[8] = (float)(ux * uz * t - uy * sa);
    out[9] = (float)(uy * uz * t + ux * sa);
    out[10] = (float)(ca + uz * uz * t);
    out[11] = 0.0F;
  }

  public static final boolean nearlyEqual(float[] m1, float[] m2, float tolerance) {
    // False when either array is null; otherwise only the first 12 entries count, and each
    // difference must lie within plus or minus tolerance.
    if(m1 != null && m2 != null) {
      float u = tolerance;
      float l = -tolerance;

      for(int i = 0; i < 12; ++i) {
        float diff = m1[i] - m2[i];
        if(l > diff || u < diff) {
          return false;
        }
      }

      return true;
    } else {
      return false;
    }
  }

  public static final void matMul(float x, float y, float z, float[] transform, float[] out, int index) {
    // The three results go to index..index+2, so out can be a packed array of points; the inputs
    // arrive by value, so out may be the array they were read from.
    out[index] = x * transform[0] + y * transform[1] + z * transform[2] + transform[3];
    out[index + 1] = x * transform[4] + y * transform[5] + z * transform[6] + transform[7];
    out[index + 2] = x * transform[8] + y * transform[9] + z * transform[10] + transform[11];
  }

  /**
   * Inverts matMul only while the rotation block is orthonormal.
   */
  public static final void matMulInverse(float x, float y, float z, float[] transform, float[] out, int index) {
    // Subtracts the translation, then multiplies by the transposed rotation block.
    float dx = x - transform[3];
    float dy = y - transform[7];
    float dz = z - transform[11];
    out[index] = dx * transform[0] + dy * transform[4] + dz * transform[8];
    out[index + 1] = dx * transform[1] + dy * transform[5] + dz * transform[9];
    out[index + 2] = dx * transform[2] + dy * transform[6] + dz * transform[10];
  }

  /**
   * Like matMul without the translation.
   */
  public static final void matMulNP(float x, float y, float z, float[] transform, float[] out, int index) {
    out[index] = x * transform[0] + y * transform[1] + z * transform[2];
    out[index + 1] = x * transform[4] + y * transform[5] + z * transform[6];
    out[index + 2] = x * transform[8] + y * transform[9] + z * transform[10];
  }

  /**
   * Uses the transposed rotation and no translation, like matMulInverse.
   */
  public static final void matMulInverseNP(float x, float y, float z, float[] transform, float[] out, int index) {
    out[index] = x * transform[0] + y * transform[4] + z * transform[8];
    out[index + 1] = x * transform[1] + y * transform[5] + z * transform[9];
    out[index + 2] = x * transform[2] + y * transform[6] + z * transform[10];
  }

  // Rotates the first Euler orientation towards the second about the axis of their relative rotation,
  // by the given fraction of the relative angle, and writes the resulting Euler angles.
  public static final void interpolateRotation(float x0, float y0, float z0, float x1, float y1, float z1, float[] xout, float[] yout, float[] zout, int index, float strength) {
    // Both orientations are built with buildMatrixFromEuler's formulas in double precision: a from
    // the first angles, b from the second.
    double radY0 = y0 * 0.017453292F;
    double radX0 = x0 * 0.017453292F;
    double radZ0 = z0 * 0.017453292F;
    double cosY0 = Math.cos(radY0);
    double sinY0 = Math.sin(radY0);
    double cosX0 = Math.cos(radX0);
    double sinX0 = Math.sin(radX0);
    double cosZ0 = Math.cos(radZ0);
    double sinZ0 = Math.sin(radZ0);
    double a20 = -cosY0 * sinX0;
    double a21 = sinY0;
    double a22 = cosY0 * cosX0;
    double a00 = cosX0 * cosZ0 + sinZ0 * sinY0 * sinX0;
    double a01 = sinZ0 * cosY0;
    double a02 = sinX0 * cosZ0 - sinZ0 * sinY0 * cosX0;
    double a10 = a21 * a02 - a01 * a22;
    double a11 = a22 * a00 - a02 * a20;
    double a12 = a20 * a01 - a00 * a21;
    double radY1 = y1 * 0.017453292F;
    double radX1 = x1 * 0.017453292F;
    double radZ1 = z1 * 0.017453292F;
    double cosY1 = Math.cos(radY1);
    double sinY1 = Math.sin(radY1);
    double cosX1 = Math.cos(radX1);
    double sinX1 = Math.sin(radX1);
    double cosZ1 = Math.cos(radZ1);
    double sinZ1 = Math.sin(radZ1);
    double b20 = -cosY1 * sinX1;
    double b21 = sinY1;
    double b22 = cosY1 * cosX1;
    double b00 = cosX1 * cosZ1 + sinZ1 * sinY1 * sinX1;
    double b01 = sinZ1 * cosY1;
    double b02 = sinX1 * cosZ1 - sinZ1 * sinY1 * cosX1;
    double b10 = b21 * b02 - b01 * b22;
    double b11 = b22 * b00 - b02 * b20;
    double b12 = b20 * b01 - b00 * b21;
    // r is the transpose of a times b, the rotation taking a to b; its trace gives the cosine of
    // the angle, and its skew part gives an axis scaled by twice the sine.
    double r00 = a00 * b00 + a10 * b10 + a20 * b20;
    double r01 = a00 * b01 + a10 * b11 + a20 * b21;
    double r02 = a00 * b02 + a10 * b12 + a20 * b22;
    double r10 = a01 * b00 + a11 * b10 + a21 * b20;
    double r11 = a01 * b01 + a11 * b11 + a21 * b21;
    double r12 = a01 * b02 + a11 * b12 + a21 * b22;
    double r20 = a02 * b00 + a12 * b10 + a22 * b20;
    double r21 = a02 * b01 + a12 * b11 + a22 * b21;
    double cosAngle = (r00 + r11 + (a02 * b02 + a12 * b12 + a22 * b22) - 1.0D) * 0.5D;
    double axisX = r21 - r12;
    double axisY = r02 - r20;
    double axisZ = r10 - r01;
    // angle lies in 0..pi because the sine term is never negative.
    double angle = Math.atan2(0.5D * Math.sqrt(axisX * axisX + axisY * axisY + axisZ * axisZ), cosAngle);
    if(angle == -3.141592653589793D) {
      angle = 3.141592653589793D;
    }

    // strength 0 keeps the first orientation and 1 reaches the second; values outside 0..1
    // extrapolate about the same axis.
    double scaledAngle = angle * strength;
    double mag = Math.sqrt(axisX * axisX + axisY * axisY + axisZ * axisZ);
    // The axis vanishes when the orientations match or differ by exactly a half turn; then the
    // first angles are copied unchanged and "zero-div" goes to standard error.
    if(Math.abs(mag) == 0.0D) {
      xout[index] = x0;
      zout[index] = z0;
      yout[index] = y0;
      System.err.println("zero-div");
      return;
    }

    double invMag = 1.0D / mag;
    double ux = axisX * invMag;
    double uy = axisY * invMag;
    double uz = axisZ * invMag;
    double ca = Math.cos(scaledAngle);
    double sa = Math.sin(scaledAngle);
    double oneMinusCa = 1.0D - ca;
    // q is the rotation by scaledAngle about the unit axis, laid out like toAxisAngle4x3.
    double q00 = ca + ux * ux * oneMinusCa;
    double q11 = ca + uy * uy * oneMinusCa;
    double q22 = ca + uz * uz * oneMinusCa;
    double xy = ux * uy * oneMinusCa;
    double zs = uz * sa;
    double q01 = xy - zs;
    double q10 = xy + zs;
    double xz = ux * uz * oneMinusCa;
    double ys = uy * sa;
    double q02 = xz + ys;
    double q20 = xz - ys;
    double yz = uy * uz * oneMinusCa;
    double xs = ux * sa;
    double q12 = yz - xs;
    double q21 = yz + xs;
    // Only the entries of a times q needed for extraction are formed: column 1 in rows 0 and 1,
    // and row 2, whose last entry is computed inline. With strength 1 the product equals b.
    double p01 = a00 * q01 + a01 * q11 + a02 * q21;
    double p11 = a10 * q01 + a11 * q11 + a12 * q21;
    double p20 = a20 * q00 + a21 * q10 + a22 * q20;
    double p21 = a20 * q01 + a21 * q11 + a22 * q21;
    // Angles are read back in buildMatrixFromEuler's convention: x from row 2's first and last
    // entries, z from column 1, and y as the asin of row 2's middle entry, so y stays within
    // -90..90 degrees.
    double rotX = Math.atan2(-p20, a20 * q02 + a21 * q12 + a22 * q22);
    double rotZ = Math.atan2(p01, p11);
    double rotY = Math.asin(p21);
    // If x or z came out as exactly plus or minus pi, both are set to 0 and y is reflected to pi -
    // y, or -pi - y when negative; for example y = 0.3 becomes about 2.84 radians.
    if(rotX != 3.141592653589793D && rotX != -3.141592653589793D && rotZ != 3.141592653589793D && rotZ != -3.141592653589793D) {
      // -0.0 == 0.0 holds in Java, so this turns a negative zero into positive zero for the
      // output.
      if(rotX == -0.0D) {
        rotX = 0.0D;
      }

      if(rotZ == -0.0D) {
        rotZ = 0.0D;
      }
    } else {
      rotZ = 0.0D;
      rotX = 0.0D;
      if(rotY < 0.0D) {
        rotY = -3.141592653589793D - rotY;
      } else {
        rotY = 3.141592653589793D - rotY;
      }
    }

    // Converted back to degrees by dividing by pi/180 in float.
    xout[index] = (float)rotX / 0.017453292F;
    yout[index] = (float)rotY / 0.017453292F;
    zout[index] = (float)rotZ / 0.017453292F;
  }

  /**
   * The identity in this layout; it is one shared instance, so a write through it reaches every
   * reader.
   */
  public static float[] identityMatrix = new float[]{1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F};
}
