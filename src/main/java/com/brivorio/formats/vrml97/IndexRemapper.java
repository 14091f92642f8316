/*
 * Builds another attribute's index list, such as normals or texture coordinates, for the
 * retriangulated faces: each old vertex number maps to the indexToRemap entry at its position in
 * oldVertexIndex, and each vertex number in newVertexIndex is then looked up through that mapping.
 * The constructor sizes the lookup table from the range of old indices; remap scans the old
 * polygons twice, first writing polygons that are a single triangle, then polygons split into
 * several triangles, checked in order against the TriangulatedPolygon list.
 */
package com.brivorio.formats.vrml97;

import com.brivorio.formats.TriangulatedPolygon;

import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

/** Remaps the vertex indices of a retriangulated IndexedFaceSet
    through a lookup table built from an old index list.
*/

public class IndexRemapper 
{
    private int vertexCount;          // number of coordinates
    private int[] newVertexIndex;
    private int[] oldVertexIndex;
    /**
     * Parallel to oldVertexIndex: entry np is what old vertex oldVertexIndex[np] maps to.
     */
    private int[] indexToRemap;
    /**
     * One TriangulatedPolygon for each old polygon of four or more vertices, in the order those
     * polygons appear.
     */
    private Vector polygons;
    private boolean invalid    = false;
    private int[] remapTable;         // lookup table for new indices
    private int minIndex, maxIndex;   // range of old indices

    public IndexRemapper(int vertexCount, int[] newVertexIndex, int[] oldVertexIndex, int[] indexToRemap, Vector polygons)
    {
	this.vertexCount              = vertexCount;
	this.newVertexIndex           = newVertexIndex;
        this.oldVertexIndex           = oldVertexIndex;
	this.indexToRemap             = indexToRemap;
	this.polygons                 = polygons;
	computeIndexRange();
    }

    /**
     * Skips -1 separators; old indices 5 to 9 give a five-slot table in which index 7 sits at slot
     * 2. Every slot starts at -1, which getRemap returns for a vertex with no mapping yet.
     */
    private void computeIndexRange()
    {
        minIndex = Integer.MAX_VALUE;
        maxIndex = - Integer.MAX_VALUE;
        for (int j = 0;  j < oldVertexIndex.length;  j++)
            {
                int k = oldVertexIndex[ j ];
                if (k == -1)
                    continue;
                if (k < minIndex)
                    minIndex = k;
                if (k > maxIndex)
                    maxIndex = k;
            }
        remapTable = new int[ maxIndex - minIndex + 1 ];
        Arrays.fill(remapTable,-1);
    }

    private void setRemap(int index, int remap) {
        remapTable[ index - minIndex ] = remap;
    }

    private int getRemap(int index) {
        return remapTable[ index - minIndex ];
    }

    /**
     * The result keeps newVertexIndex's layout: slot p holds the mapping of newVertexIndex[p] and
     * every fourth slot is written as -1. newVertexIndex must therefore list all single-triangle
     * polygons first, then the split polygons, each triangle taking four slots.
     */
    public int[] remap() throws IOException
    {
	int[] remappedIndex = new int[ newVertexIndex.length ];
        int pOld;                 // current position in remappedIndex
        int polyNo;
        int np, nv;   // loop counters
	int oldIndexCount;
        int start, end;
        polyNo = 0;
        // remap all polygons consisting of a single triangle
        start = end = 0;
        pOld = 0;
        oldIndexCount = oldVertexIndex.length;
        for (np = 0;  np < oldIndexCount;  np++)
            {
                int vNo = oldVertexIndex[ np ];
                if ( vNo != -1 )
                    {
                        end = np;
                        // A vertex listed at several positions keeps the mapping from the latest
                        // position seen; in this first pass a lookup only finds vertices of the
                        // current and earlier polygons.
                        setRemap(vNo,indexToRemap[np]);
                    }
                // A polygon ends at a -1 or at the last entry, so a list without a trailing -1
                // still closes its final polygon.
                if (vNo == -1  ||  np == oldIndexCount - 1)
                    // remap current polygon
                    {
                        // find start, end of single polygon
                        int polyTriangleCount = end - start - 1;
                        if (polyTriangleCount == 1)
                            for (nv = 0;  nv < polyTriangleCount;  nv++)
                                {
                                    for (int kk = 0;  kk < 3; kk++)
                                        {
                                            remappedIndex[ pOld ] =
                                                getRemap(newVertexIndex[ pOld ]);
                                            pOld++;
                                        }
                                    remappedIndex[ pOld++ ] = -1;
                                }
                        start = np+1;
                    }
            }
        // remap polygons consisting of several triangles
        start = 0;
        // The second pass rebuilds the same mappings and keeps writing from pOld, after every
        // single triangle.
        for (np = 0;  np < oldIndexCount;  np++)
            {
                int vNo = oldVertexIndex[ np ];
                if ( vNo != -1 )
                    {
                        end = np;
                        setRemap(vNo,indexToRemap[np]);
                    }
                if (vNo == -1  ||  np == oldIndexCount - 1)
                    // remap current polygon
                    {
                        // find start, end of single polygon
                        int polyTriangleCount = end - start - 1;
                        if (polyTriangleCount > 1)
                            {
                                TriangulatedPolygon poly =
				    (TriangulatedPolygon) polygons.elementAt(polyNo);
                                polyNo++;
				// The polygon list and the old index list must describe the same polygons in the
				// same order, or this throws IOException.
				if (poly.getNtri() != polyTriangleCount) 
				    {
				    throw new IOException(" Error in normals/textures retriangulation");
				}
                                for (nv = 0;  nv < polyTriangleCount;  nv++)
                                    {
                                        for (int kk = 0;  kk < 3; kk++)
                                            {
                                                remappedIndex[ pOld ] =
                                                    getRemap(newVertexIndex[ pOld ]);
                                                pOld++;
                                            }
                                        remappedIndex[ pOld++ ] = -1;
                                    }
                            }
                        start = np+1;
                    }
            }
        return remappedIndex;
    }

    public boolean isValid()
    {
	return ! invalid;
    }
}
