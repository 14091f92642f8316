package com.brivorio.formats;

/**
 * A polygon of a face table cut into triangles by ear clipping in the plane it faces most (its
 * Newell normal), so it may be concave. A polygon of n corners gives n-2 triangles, each in the
 * polygon's own turning order; where no ear is found (a twisted or degenerate polygon) the rest
 * is cut as a fan.
 */
public class TriangulatedPolygon {
	private int[] triangles;
	private int ntri;

	/**
	 * index holds the polygon's corners, indices of x, y, z triples of points.
	 */
	public TriangulatedPolygon(int[] index, float[] points) {
		int n=index.length;
		triangles=new int[3*Math.max(n-2,0)];
		if (n<3) return;
		// Newell normal; the two axes other than its largest component span the plane
		float nx=0, ny=0, nz=0;
		for (int i=0; i<n; i++) {
			int a=3*index[i], b=3*index[(i+1)%n];
			nx+=(points[a+1]-points[b+1])*(points[a+2]+points[b+2]);
			ny+=(points[a+2]-points[b+2])*(points[a]+points[b]);
			nz+=(points[a]-points[b])*(points[a+1]+points[b+1]);
			}
		int u=0, v=1;
		float sign=nz;
		if (Math.abs(nx)>=Math.abs(ny)&&Math.abs(nx)>=Math.abs(nz)) { u=1; v=2; sign=nx; }
		else if (Math.abs(ny)>=Math.abs(nz)) { u=2; v=0; sign=ny; }
		float[] x=new float[n], y=new float[n];
		for (int i=0; i<n; i++) {
			x[i]=points[3*index[i]+u];
			y[i]=points[3*index[i]+v];
			}
		int[] left=new int[n];
		for (int i=0; i<n; i++) left[i]=i;
		int m=n;
		while (m>3) {
			int ear=-1;
			for (int i=0; i<m&&ear<0; i++) {
				int a=left[(i+m-1)%m], b=left[i], c=left[(i+1)%m];
				if (cross(x,y,a,b,c)*sign<=0) continue; //reflex or flat corner
				boolean empty=true;
				for (int k=0; k<m&&empty; k++) {
					int p=left[k];
					if (p!=a&&p!=b&&p!=c&&inside(x,y,a,b,c,p,sign)) empty=false;
					}
				if (empty) ear=i;
				}
			if (ear<0) ear=1;
			add(index,left[(ear+m-1)%m],left[ear],left[(ear+1)%m]);
			System.arraycopy(left,ear+1,left,ear,m-ear-1);
			m--;
			}
		add(index,left[0],left[1],left[2]);
	}

	private void add(int[] index, int a, int b, int c) {
		triangles[3*ntri]=index[a];
		triangles[3*ntri+1]=index[b];
		triangles[3*ntri+2]=index[c];
		ntri++;
	}

	private static float cross(float[] x, float[] y, int a, int b, int c) {
		return (x[b]-x[a])*(y[c]-y[a])-(y[b]-y[a])*(x[c]-x[a]);
	}

	/** p inside or on the triangle a, b, c turning as sign says */
	private static boolean inside(float[] x, float[] y, int a, int b, int c, int p, float sign) {
		return cross(x,y,a,b,p)*sign>=0&&cross(x,y,b,c,p)*sign>=0&&cross(x,y,c,a,p)*sign>=0;
	}

	public int getNtri() {
		return ntri;
	}

	/** The triangles, three point indices each. */
	public int[] getTriangles() {
		return triangles;
	}
}
