package com.brivorio.formats;

/**
 * Keeps the caller's array and moves its Vector3 objects in place.
 */
public class Polygon2 {
	private Vector3 points[];

	public Polygon2(Vector3[] points) {
		this.points=points;
	}

	public boolean flatten() {
		return flatten(0, points.length - 1, null);
	}

	/**
	 * With a faceTable, entries startIndex..endIndex index into points. The gathered array then
	 * replaces the field for later calls, though the objects stay shared.
	 */
	public boolean flatten(int startIndex, int endIndex, int[] faceTable) {
		int length = endIndex - startIndex + 1;
		if (length < 3) return false; //too few points
		if (length == 3) return true; //can't "lay flatter"

		if (faceTable != null) {
			//gather the face's points into a separate array
			Vector3[] reduced=new Vector3[length];
			int n=0;
			for (int index=startIndex; index<=endIndex; index++) {
				reduced[n]=points[faceTable[index]];
				n++;
				}
			points=reduced;
			startIndex=0;
			endIndex=points.length-1;
			}
		
		Vector3 centroid = new Vector3(0, 0, 0); //average of all points
		for (int i=startIndex; i <= endIndex; i++)
			centroid.add(points[i]);
		centroid.scale(1.0f / length);

		//flatten, by calculating normal (average)
		//normals of each triangle test
		Vector3 normal=new Vector3(0, 0, 0);
		Vector3 v=new Vector3(0, 0, 0); //temporary
		Vector3 w=new Vector3(0, 0, 0); //temporary
		Vector3 u=new Vector3(0, 0, 0); //temporary, to test normal
		boolean first=true;
		// Cross products of every pair of centred points, each flipped to agree with the running
		// sum so mixed winding does not cancel. Collinear pairs add nothing.
		for (int i=startIndex; i <= endIndex - 1; i++) {
			v.set(points[i]);
			v.subtract(centroid);
			for (int j=i+1; j <= endIndex; j++) {
				w.set(points[j]);
				w.subtract(centroid);
				u.cross(v, w);
				u.normal();
				if (!first) { //reverse normal?
					float ndot=normal.dot(u);
					if (ndot<=0) u.scale(-1);
					}
				normal.add(u);
				first=false;
				}
			}
		normal.normal();

		//move points to plane
		// projected point = point - (normal * distance to plane)
		for (int i=startIndex; i <= endIndex; i++) {
			v.set(points[i]);	
			v.subtract(centroid);		
			float fi=normal.dot(v);
			w.set(normal);
			w.scale(fi);
			v.subtract(w);
			v.add(centroid);
			points[i].set(v);
			}

		return true;
	}

}
