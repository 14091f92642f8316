package com.brivorio.hyperspace;

/** A three-component floating-number vector with a wide variety of
  * necessary mathematical operations.
 */

public final class Vector3 {

  /** The three components of the vector. */
  public float x, y, z;

  /** Zero-intialize. */
  public Vector3 () {}

  /** Initialize with the three given components. */

  public Vector3 (float x, float y, float z) 
    {
    this.x = x; this.y = y; this.z = z;
    }

  /** Duplicate a vector */

  public Vector3 (Vector3 v) 
    {
    x = v.x; y = v.y; z = v.z;
    }

 /** Dedicated routine for fast decoding of encoded Vector3.
    @param s	A 16-character substring starting with the top 6 bits of x
		and containing 3 groups of five 6-bit characters.
  */

  public Vector3 (String s)
    {
    // Needs at least 16 characters in '?' to '~'; each char contributes only its low 8 bits.
    byte b[] = new byte[16];
    s.getBytes (0, 16, b, 0);
    int iw = b[0] - 63;
    int ix = 0, iy = 0, iz = 0;
    int i = 1;
    // Five 6-bit chars per group make 30 bits. ix holds x's low 26 bits and y's top 4, iy holds
    // y's low 28 bits and z's top 2, and iz holds z's low 30 bits.
    for (;;)
      {
      ix |= (b[i] - 63);
      iy |= (b[i+5] - 63);
      iz |= (b[i+10] - 63);
      if (i == 5)
        break;
      i++;
      ix <<= 6;
      iy <<= 6;
      iz <<= 6;
      }
    // 6 + 3 * 30 = 96 bits, exactly the three floats.
    x = Float.intBitsToFloat ((iw << 26) | (ix >>> 4));
    y = Float.intBitsToFloat ((ix << 28) | (iy >>> 2));
    z = Float.intBitsToFloat ((iy << 30) | iz);
    }

  /**
   * Encode the bits of the three floating-point components as a
   * 16-character string: the top 6 bits of x in the first character,
   * followed by three groups of five characters holding 6 bits each.
   * Each character is the 6-bit value offset from <b><tt>'?'</tt></b>.
   */
   
  public String base64()
    { 
    try {
      int ix = Float.floatToIntBits (x);
      int iy = Float.floatToIntBits (y);
      int iz = Float.floatToIntBits (z);
      // For example, 1.0f has bits 0x3F800000, so iw is 15 and the first char is '?' + 15 = 'N'.
      int iw = ix >>> 26;
      ix = (ix << 4) | (iy >>> 28);
      iy = (iy << 2) | (iz >>> 30);
      byte b[] = new byte[16];
      b[0] = (byte) (63 + iw);
      // Fill each group from its rightmost char, low bits first; the 0x3f mask discards
      // sign-extension from >>.
      for (int i = 5; ; i--)
        {
          b[i] = (byte) (63 + (ix & 0x3f));
          b[i+5] = (byte) (63 + (iy & 0x3f));
          b[i+10] = (byte) (63 + (iz & 0x3f));
          if (i == 1)
            break;
          ix >>= 6;
          iy >>= 6;
          iz >>= 6;
        }
      return new String (b);
      }
    catch (ArrayIndexOutOfBoundsException e) {
      return "";
      }
    }

  /** Perform a dot product between this vector and the given vector. */

  public float dot (Vector3 v) 
    {
    return v.x * x + v.y * y + v.z * z;
    }


  /** Perform a dot product between this vector and the difference
    * of the given vector and the origin vector. 
    */

  public float subdot (Vector3 vm,  Vector3 org) 
    {
    return (vm.x - org.x) * x + 
           (vm.y - org.y) * y + 
           (vm.z - org.z) * z;
    }


  /** Compare equality with the other vector, component-by-component,
   *  within 0.001.
   */

  public boolean equals (Vector3 vec) 
    {
    // This overloads rather than overrides Object.equals, so collections still compare by
    // identity. The 0.001 tolerance is not transitive.
    return Math.abs (vec.x - x) < 0.001 &&
           Math.abs (vec.y - y) < 0.001 &&
           Math.abs (vec.z - z) < 0.001;
    }


  /** Subtract from this vector component-by-component
    * the vector given as the parameter.
    */

  public void subtract (Vector3 vec) 
    {
    x -= vec.x; y -= vec.y; z -= vec.z;
    }


  /** Add to this vector component-by-component
    * the vector given as the parameter.
    */

  public void add (Vector3 vec) 
    {
    x += vec.x; y += vec.y; z += vec.z;
    }


  /** Set this vector to the sum of the two given vectors.
   */

  public void add (Vector3 vec1, Vector3 vec2) 
    {
    x = vec1.x + vec2.x;
    y = vec1.y + vec2.y;
    z = vec1.z + vec2.z;
    }


  /** Set this vector to the difference of the two given vectors.
   */

  public void subtract (Vector3 vec1, Vector3 vec2) 
    {
    x = vec1.x - vec2.x;
    y = vec1.y - vec2.y;
    z = vec1.z - vec2.z;
    }


  /** Set the vector parameter component-by-component into
   * this vector.    Return a boolean indicating whether
   * the vector component could be set, false if the
   * parameter is null.
   */

  public boolean set (Vector3 vec) 
    {
    // A null argument leaves this vector unchanged.
    if (vec == null) return false;
    x = vec.x; y = vec.y; z = vec.z;
    return true;
    }


  /** Set the three components directly. */

  public void set (float x, float y, float z) 
    {
    this.x = x; this.y = y; this.z = z;
    }


  /** Scale the vector component-by-component
   *  by the given scalar.
   */

  public void scale (float scalar) 
    {
    x *= scalar; y *= scalar; z *= scalar;
    }


  /** Scale the vector component-by-component
   *  by the corresponding components of the given vector.
   */

  public void scale (Vector3 scvec) 
    {
    x *= scvec.x; y *= scvec.y; z *= scvec.z;
    }


  /** Compute the cross-product of the two given vectors
  * and place the result in this vector.
   */

  public void cross (Vector3 avec, Vector3 bvec) 
    {
    // This must not be avec or bvec: x is overwritten before y and z read it.
    x = avec.y * bvec.z - bvec.y * avec.z;
    y = avec.z * bvec.x - bvec.z * avec.x;
    z = avec.x * bvec.y - bvec.x * avec.y;
    }


  /** Normalize this vector 
  * so that it has unit length. 
  * @return The original length of the vector, rounded up.
  */

  public int normal() 
    {
    float mag = (float) Math.sqrt (this.dot (this));
    // A zero vector is left unchanged. (3,4,0) becomes (0.6,0.8,0) and returns 5; (0.5,0,0)
    // returns 1.
    if (mag == 0.0f) return 0;
    float imag = 1 / mag;
    x *= imag; y *= imag; z *= imag;
    return (int) Math.ceil (mag);
    }


  /** Compute the cross-product of two difference vectors 
  * and generate an orthogonal normal in the current vector.
  * The resulting vector has unit length.
   */

  public void crossNormal 
        (Vector3 ap1, Vector3 ap2, Vector3 bp1, Vector3 bp2) 
    {
    // (ap1 - ap2) cross (bp1 - bp2); parallel differences give the zero vector, which stays zero.
    x = (ap1.y - ap2.y) * (bp1.z - bp2.z) - 
        (bp1.y - bp2.y) * (ap1.z - ap2.z);
    y = (ap1.z - ap2.z) * (bp1.x - bp2.x) - 
        (bp1.z - bp2.z) * (ap1.x - ap2.x);
    z = (ap1.x - ap2.x) * (bp1.y - bp2.y) - 
        (bp1.x - bp2.x) * (ap1.y - ap2.y);
    normal();
    }

  /** Return the measurement as a string rounded to a tenth of the
    * given units.  Return null if the distance is zero.
    */

  public String measure (Vector3 other, float mul, String units) {
    float xx = other.x - x;
    float yy = other.y - y;
    float zz = other.z - z;
    double d = mul * Math.sqrt (xx * xx + yy * yy + zz * zz);
    if (d == 0.0)
      return null;
    // Adding 0.05 before truncating rounds to the nearest tenth: 2.46 gives "2.5" and 2.44 gives
    // "2.4".
    d += .05;
    int i = (int) d;
    int f = (int) (10 * (d - i));
    return new StringBuffer().append (i).append ('.').append (f).append (units).toString();
    }

  /** Render this vector as a string of the form "(x, y, z)". */

  public String toString () 
    {
    return new StringBuffer().
        append("(").append(x).append(", ").append(y).append(", ").append(z).
        append(")").toString();
    }
}
