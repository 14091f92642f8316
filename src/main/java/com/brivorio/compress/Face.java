/*
 * Holds one triangle as three vertex indices, a smoothing group, a material index and per-corner
 * arrays of map indices with one slot per map. withLeadingEdge rotates the corners so a given
 * directed edge comes first while keeping the winding. getTV looks up the map-index array of the
 * corner that uses a given vertex.
 */
package com.brivorio.compress;

public class Face {


  int vertexA;
  int vertexB;
  int vertexC;
  int smoothingGroup;
  int[] uvIndicesA; //TVT
  int[] uvIndicesB; //TVT
  int[] uvIndicesC; //TVT
  int materialIndex;

  boolean selected;
  
  Face() {
    ;
  }

  Face(int vertexA, int vertexB, int vertexC, int smoothingGroup) {
    this(vertexA, vertexB, vertexC, smoothingGroup, 0);
  }

  Face(int vertexA, int vertexB, int vertexC, int smoothingGroup, int nMaps) {
    this.vertexA = vertexA;
    this.vertexB = vertexB;
    this.vertexC = vertexC;
    this.smoothingGroup = smoothingGroup;
    // With nMaps of 0 the three arrays stay null, so getTV then returns null even for a matching
    // vertex.
    if (nMaps > 0) {
      uvIndicesA = new int[nMaps];
      uvIndicesB = new int[nMaps];
      uvIndicesC = new int[nMaps];
    }
  }

  /**
   *  Given 2 vertex indices in this face, construct a new face with those indices as the first
   *  2 edge vertices in the new face.  Return null if the indices are not 100% correct.
   */
  Face withLeadingEdge(int a, int b) {
    // Only materialIndex is carried over with the corners; smoothingGroup and selected keep their
    // defaults, and the uv arrays are shared by reference, not copied.
    Face newFace = new Face();
    newFace.materialIndex = this.materialIndex;
    if (a == vertexA && b == vertexB) {
      newFace.vertexA = vertexA;
      newFace.vertexB = vertexB;
      newFace.vertexC = vertexC;
      newFace.uvIndicesA = uvIndicesA;
      newFace.uvIndicesB = uvIndicesB;
      newFace.uvIndicesC = uvIndicesC;
      return newFace;
    } else if (a == vertexB && b == vertexC) {
      newFace.vertexA = vertexB;
      newFace.vertexB = vertexC;
      newFace.vertexC = vertexA;
      newFace.uvIndicesA = uvIndicesB;
      newFace.uvIndicesB = uvIndicesC;
      newFace.uvIndicesC = uvIndicesA;
      return newFace;
    } else if (a == vertexC && b == vertexA) {
      newFace.vertexA = vertexC;
      newFace.vertexB = vertexA;
      newFace.vertexC = vertexB;
      newFace.uvIndicesA = uvIndicesC;
      newFace.uvIndicesB = uvIndicesA;
      newFace.uvIndicesC = uvIndicesB;
      return newFace;
    }
    return null;
  }

  public int[] getTV(int vertexIndex) {
    // Corners are checked A, B, then C; if a vertex index repeats, the first matching corner wins.
    if (vertexA == vertexIndex) {
      return uvIndicesA;
    } else if (vertexB == vertexIndex) {
      return uvIndicesB;
    } else if (vertexC == vertexIndex) {
      return uvIndicesC;
    }
    return null;
  }
}
