package com.brivorio.formats;

/**
 * This utility class is a 3-dimensional vector class used for the
 * internal matricies and vector calculations, and it can also read
 * and write a base-64 text form of the vector.
 */
public final class Vector3 {
	public float x, y, z;

	public Vector3() {
	};

	public Vector3(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public Vector3(Vector3 v) {
		x = v.x;
		y = v.y;
		z = v.z;
	}

	/**
	 * Reads the 16-character form written by base64(), and shorter strings throw. Char 0 carries
	 * the top 6 bits of x, while chars 1-5, 6-10 and 11-15 carry 30 bits each, every digit stored
	 * as value+63.
	 */
	public Vector3(String b64) { 
		byte[] b = new byte[16];
		//b is a base 64 number
		b64.getBytes(0, 16, b, 0);
		int ex = b[0] - 63, mx = 0, my = 0, mz = 0;
		//read loop:
		int ds;
		for (ds = 1; /* -- */; ds++) {
			mx |= b[ds] - 63;
			my |= b[ds + 5] - 63;
			mz |= b[ds + 10] - 63;
			if (ds == 5)
				break;
			mx <<= 6; my <<= 6; mz <<= 6;
		}
		//write to floats
		this.x = Float.intBitsToFloat(ex << 26 | mx >>> 4);
		this.y = Float.intBitsToFloat(mx << 28 | my >>> 2);
		this.z = Float.intBitsToFloat(my << 30 | mz);
	}

	public String base64() {
		try { 
			int xx=Float.floatToIntBits(x);
			int yy=Float.floatToIntBits(y);
			int zz=Float.floatToIntBits(z);
			// Mirror of the decode: e is the top 6 bits of x and each m field packs 30 bits.
			// Higher bits of mx and my fall away through the & 63 over five digits.
			int e=xx>>>26;
			int mx=xx<<4|yy>>>28;
			int my=yy<<2|zz>>>30;
			int mz=zz;
			byte[] b = new byte[16];
			//b is a base 64 number
			b[0] = (byte) (e + 63);
			int ds; for (ds = 5; /* -- */; ds--) {
				b[ds] = (byte) ((mx & 63) + 63);
				b[ds + 5] = (byte) ((my & 63) + 63);
				b[ds + 10] = (byte) ((mz & 63) + 63);
				if (ds == 1)
					break;
				mx >>= 6; my >>= 6; mz >>= 6;
			}
			return new String(b);
		} catch (ArrayIndexOutOfBoundsException e) {}
		return "";
	}

	public final float dot(Vector3 v1) {
		return (v1.x*x+v1.y*y+v1.z*z);
	}

	/**
	 * Dot product of (v1 - v2) with this.
	 */
	public final float subdot(Vector3 v1, Vector3 v2) {
		return ((v1.x-v2.x)*x+(v1.y-v2.y)*y+(v1.z-v2.z)*z);
	}

	/**
	 * Overload, not Object.equals: components must match within 0.001.
	 */
	public final boolean equals(Vector3 v1) {
		return (Math.abs(v1.x-x)<0.001&&Math.abs(v1.y-y)<0.001&&Math.abs(v1.z-z)<0.001);
	}

	public final void subtract(Vector3 v1) {
		x=x-v1.x;
		y=y-v1.y;
		z=z-v1.z;
	}

	public final void add(Vector3 v1) {
		x+=v1.x;
		y+=v1.y;
		z+=v1.z;
	}

	public final void add(Vector3 v1, Vector3 v2) {
		x=v1.x+v2.x;
		y=v1.y+v2.y;
		z=v1.z+v2.z;
	}

	public final void subtract(Vector3 v1, Vector3 v2) {
		x=v1.x-v2.x;
		y=v1.y-v2.y;
		z=v1.z-v2.z;
	}

	public final boolean set(Vector3 v1) {
	    if (v1==null) return false;
		x=v1.x;
		y=v1.y;
		z=v1.z;
		return true;
	}
	public final void set(float tx, float ty, float tz) {
		x=tx;
		y=ty;
		z=tz;
	}
	public final void scale(float scale) {
		x*=scale; y*=scale; z*=scale;
	}
	public final void scale(Vector3 loc) {
		x*=loc.x;
		y*=loc.y;
		z*=loc.z;
	}

	public final void cross(Vector3 v1, Vector3 v2) {
		x=(v1.y*v2.z)-(v2.y*v1.z);
		y=(v1.z*v2.x)-(v2.z*v1.x);
		z=(v1.x*v2.y)-(v2.x*v1.y);
	}
	
	/** normalizes in place; returns the original length rounded up, or 0 for a zero vector */
	public final int normal() {
		float mag=(float)Math.sqrt(dot(this));
		if (mag==0) return 0;
		float imag=1/mag;
		x*=imag; y*=imag; z*=imag;
		// Rounded up, so length 2.1 returns 3.
		return (int)Math.ceil(mag);
	}

	/** calculates the normal of the cross product of (origin - o2) and (p2 - end) */
	public final void crossNormal(Vector3 origin, Vector3 o2, Vector3 p2, Vector3 end) {
		x=(origin.y-o2.y)*(p2.z-end.z)-(p2.y-end.y)*(origin.z-o2.z);
		y=(origin.z-o2.z)*(p2.x-end.x)-(p2.z-end.z)*(origin.x-o2.x);
		z=(origin.x-o2.x)*(p2.y-end.y)-(p2.x-end.x)*(origin.y-o2.y);
		normal();
	}

	/** calculates distance to v times a multiplier plus units */
	public final String measure(Vector3 v,float multiplier,String units) {
		float dx=v.x-x;
		float dy=v.y-y;
		float dz=v.z-z;
		double distance=multiplier*Math.sqrt(dx*dx+dy*dy+dz*dz);
		if (distance==0) return null;
		// Adding 0.05 and truncating rounds to one decimal, so 2.96 gives "3.0". Zero distance
		// returns null.
		distance+=0.05;
		int whole=(int)distance;
		int part=(int)(10.0*(distance-whole));
		return ""+whole+"."+part+units;
	}

	@Override
	public String toString() {
		return "("+x+", "+y+", "+z+")";
	}
}
