/*
 * Holds a mesh vertex position together with its face links, neighbor list, error quadric and
 * collected outer-edge neighbors. free drops these references, and keep merges outer-edge lists
 * between vertices fetched from a DecimationMesh.
 */
package com.brivorio.master.polyreduce;

import java.util.Vector;

public class Vertex {
    public float[] pos = new float[3];
    byte mark;
    byte flags;
    public FaceList face_links = new FaceList();

    // my neighbors
    Vector neighbors = new Vector(4, 2);

    // error quadric
    Quadric quadric = new Quadric();

    // adjoining verts on an outer edge
    public IntList outerEdgeVertices;

    public Vertex() {
    }

    public Vertex(float x, float y, float z) {
        pos[0] = x;
        pos[1] = y;
        pos[2] = z;
    }

    /**
     * Copies only the position; the new vertex gets its own empty face list, neighbors and
     * quadric.
     */
    public Vertex(Vertex v) {
        pos[0] = v.pos[0];
        pos[1] = v.pos[1];
        pos[2] = v.pos[2];
    }

    public void assign(Vertex v) {
        pos[0] = v.pos[0];
        pos[1] = v.pos[1];
        pos[2] = v.pos[2];
    }

    /**
     * Afterwards face_links, neighbors and quadric are null, so any later code that reaches them
     * on this vertex throws NullPointerException.
     */
    public void free() {
        if (face_links != null) {
            face_links.clearFaces();
            face_links = null;
        }
        if (neighbors != null) {
            neighbors.clear();
            neighbors = null;
        }
        quadric = null;
    }

    public String toString() {
        return "" + pos[0] + " " + pos[1] + " " + pos[2];
    }

    /**
     * Stores the given vertex, and the outer edge vertices it has collected,
     * as adjoining vertices on an outer edge.
     */
    public void keep(DecimationMesh mesh, int vid) {
        // Created on the first keep call, so it stays null for vertices that never collect an
        // outer-edge neighbor.
        if (outerEdgeVertices == null) {
            outerEdgeVertices = new IntList();
        }
        outerEdgeVertices.add(vid);

        Vertex theVertex = mesh.v_data(vid);

        // The other vertex's list is appended here and its reference cleared, so those ids move to
        // this vertex instead of being held by both.
        if (theVertex.outerEdgeVertices != null) {
            outerEdgeVertices.add(theVertex.outerEdgeVertices);
            theVertex.outerEdgeVertices = null;
        }
    }
}
