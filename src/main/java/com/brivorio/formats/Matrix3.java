/*
 * Holds a 3×3 transform as three row vectors x, y, z, plus copies of its columns in xcol, ycol and
 * zcol, built either from three angles (setAngles) or from an axis and an angle (setAxisAngle).
 * The columns are derived data. Every method here that rewrites the rows ends with setColumns, and
 * a caller that writes the rows directly must call it too, because preMultiply reads only the
 * columns while postMultiply and eyeTransform read only the rows.
 */
package com.brivorio.formats;

public final class Matrix3 {
	/**
	 * The rows of the matrix; the *col fields mirror them transposed and are refreshed only by
	 * setColumns.
	 */
	public Vector3 x, y, z, xcol, ycol, zcol;
	/**
	 * The last angles given to setAngles; setAxisAngle, scale and compose leave it unchanged.
	 */
	public Vector3 angles;

	public Matrix3(float a, float b, float c) {
		x=new Vector3();
		y=new Vector3();
		z=new Vector3();
		xcol=new Vector3();
		ycol=new Vector3();
		zcol=new Vector3();
		angles=new Vector3();
		setAngles(a, b, c);
	}

	/**
	 * Copies rows, columns and angles as stored, without recomputing the columns.
	 */
	public Matrix3(Matrix3 m) {
		x=new Vector3();
		y=new Vector3();
		z=new Vector3();
		xcol=new Vector3();
		ycol=new Vector3();
		zcol=new Vector3();
		angles=new Vector3();
		x.set(m.x);
		y.set(m.y);
		z.set(m.z);
		xcol.set(m.xcol);
		ycol.set(m.ycol);
		zcol.set(m.zcol);
		angles.set(m.angles);
	}

	/**
	 * Rotation of rot radians about the axis, using the Rodrigues formula after scaling the axis
	 * to unit length; e.g. axis (0,0,7) gives rows (c,-s,0), (s,c,0), (0,0,1). Returns this for
	 * chaining.
	 */
	public Matrix3 setAxisAngle(float x, float y, float z, float rot) {
		double n=x*x+y*y+z*z;
		n=java.lang.Math.sqrt(n);
		n=1/n;
		x=(float)(x*n); y=(float)(y*n); z=(float)(z*n);
		float c=(float)java.lang.Math.cos(rot);
		float s=(float)java.lang.Math.sin(rot);
		float omc=1-c;
		float symmetric, skew;
		float m00=c+x*x*omc;
		float m11=c+y*y*omc;
		float m22=c+z*z*omc;
		symmetric=x*y*omc;
		skew=z*s;
		float m01=symmetric-skew;
		float m10=symmetric+skew;
		symmetric=x*z*omc;
		skew=y*s;
		float m02=symmetric+skew;
		float m20=symmetric-skew;
		symmetric=y*z*omc;
		skew=x*s;
		float m12=symmetric-skew;
		float m21=symmetric+skew;
		this.x.set(m00, m01, m02);
		this.y.set(m10, m11, m12);
		this.z.set(m20, m21, m22);
		setColumns();
		return this;		
	}
	
	/**
	 * Builds the z row from ang0 and ang1 and the x row from all three angles (radians), then sets
	 * y = z × x, so the three rows come out orthonormal.
	 */
	public void setAngles(float ang0, float ang1, float ang2) {
		float costhe, sinthe, cosphi, sinphi, cospsi, sinpsi;
		angles.x=ang0;
		angles.y=ang1;
		angles.z=ang2;
		cosphi=(float)java.lang.Math.cos(ang1);
		sinphi=(float)java.lang.Math.sin(ang1);
		costhe=(float)java.lang.Math.cos(ang0);
		sinthe=(float)java.lang.Math.sin(ang0);
		cospsi=(float)java.lang.Math.cos(ang2);
		sinpsi=(float)java.lang.Math.sin(ang2);
		z.set(-cosphi*sinthe, sinphi, cosphi*costhe);
		x.set(costhe*cospsi+sinpsi*sinphi*sinthe, sinpsi*cosphi, sinthe*cospsi-sinpsi*sinphi*costhe);
		y.cross(z, x);
		setColumns();
	}

	public Matrix3(Vector3 v) {
		x=new Vector3();
		y=new Vector3();
		z=new Vector3();
		xcol=new Vector3();
		ycol=new Vector3();
		zcol=new Vector3();
		angles=new Vector3();
		setAngles(v.x, v.y, v.z);
	}
    
	public Matrix3() {
		x=new Vector3();
		y=new Vector3();
		z=new Vector3();
		xcol=new Vector3();
		ycol=new Vector3();
		zcol=new Vector3();
		angles=new Vector3();
	};

	/**
	 * Sets this to nw times m: each row of nw is multiplied as a row vector by m through m's
	 * columns.
	 */
	public void compose(Matrix3 m, Matrix3 nw) {
		m.preMultiply(nw.x, x);
		m.preMultiply(nw.y, y);
		m.preMultiply(nw.z, z);
		setColumns();
	}

	/** calculate columns */
	public final void setColumns() {
		xcol.set(x.x, y.x, z.x);
		ycol.set(x.y, y.y, z.y);
		zcol.set(x.z, y.z, z.z);
	}

	public final void setAngles(Vector3 v) {
		setAngles(v.x, v.y, v.z);
	}

	/**
	 * Scales row i by component i of scale, so it scales the rows, not the columns.
	 */
	public final void scale(Vector3 scale) {
		x.scale(scale.x);
		y.scale(scale.y);
		z.scale(scale.z);
		setColumns();
	}

	/**
	 * Matrix times column vector v, written into r; r must not be v, because r.x is written before
	 * the later dot products read v.
	 */
	public final void postMultiply(Vector3 v, Vector3 r) {
		r.x=x.dot(v);
		r.y=y.dot(v);
		r.z=z.dot(v);
	}

	/**
	 * Row vector v times the matrix, found by dotting v with each column; the same rule that r is
	 * not v applies.
	 */
	public final void preMultiply(Vector3 v, Vector3 r) {
		r.x=xcol.dot(v);
		r.y=ycol.dot(v);
		r.z=zcol.dot(v);
	}

	/**
	 * Row vector v times the matrix, as a new vector.
	 */
	public final Vector3 preMultiply(Vector3 v) {
		Vector3 r=new Vector3();
		preMultiply(v, r);
		return r;
	}

	/**
	 * Each row dotted with point − eye gives the point relative to eye in this frame; r must not
	 * be point or eye.
	 */
	public void eyeTransform(Vector3 point, Vector3 eye, Vector3 r) {
		r.x=x.subdot(point, eye);
		r.y=y.subdot(point, eye);
		r.z=z.subdot(point, eye);
	}

	/**
	 * Point times the matrix, then offset by loc; r must not be point.
	 */
	public void objTransform(Vector3 point, Vector3 loc, Vector3 r) {
		preMultiply(point, r);
		r.add(loc);
	}

}
