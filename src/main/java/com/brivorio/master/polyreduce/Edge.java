/*
 * Directed edge between two vertex indices with a unit direction; RingReducer attaches each one to
 * the vertex it starts from.
 */
package com.brivorio.master.polyreduce;

class Edge extends Tagged{
	int from;
	int to;
	Vector3 placement = new Vector3();
	Vector3 direction = new Vector3();

	boolean  visited;
	double length;

    Edge() {
      this.to = Integer.MAX_VALUE;
      this.from = Integer.MAX_VALUE;
    }
    Edge(int from, int to) {
      this.from = from;
      this.to = to;
    }

    Edge(Edge edge){
    	from = edge.from;
    	to = edge.to;
    }

    /**
     * Returns the endpoint other than v; v must equal one of the two endpoints.
     */
    int otherVertex(int v){
    	if (v == from)
    		return to;
    	else {
    		PolyMeshBase.SanityCheck(v == to);
    		return from;
    	}
    }

}
