/*
 * Reorders a face list so faces sharing a material sit together, and records the distinct
 * materials with their face counts. rearrange works on static state shared with copyFace and
 * overwrites face, normIndex and textureIndex in place; getGroups and getGroupCounts return the
 * result of the latest call, so they must be read before the next one.
 */
package com.brivorio.formats.vrml97;

import com.brivorio.compress.IntList;

import java.util.Vector;

public
class MaterialGrouper
{
    private static Vector           groups            = new Vector();
    private static IntList          groupCounts       = new IntList();
    private static int              writtenFaces;
    private static int[]            newFace;
    private static int[]            newNormIndex;
    private static int[]            newTextureIndex;

    public static Vector getGroups() {
        return groups;
    }

    public static IntList getGroupCounts() {
        return groupCounts;
    }

    /**
     * Groups follow first appearance in mats. With mats red, blue, red and colorIndex 2, 1, 0,
     * faces f0 and f2 are red and f1 blue; the new order is f0, f2, f1 with groups red (2) and
     * blue (1), and the repeated red entry adds nothing.
     */
    public static void rearrange(int[] colorIndex, Vector mats, int[] face, int[] normIndex, int[] textureIndex)
    {
        groups = new Vector();
        groupCounts = new IntList();
        writtenFaces = 0;
        newFace = new int[ face.length ];
        if (normIndex != null)
            newNormIndex = new int[ normIndex.length ];
        if (textureIndex != null)
            newTextureIndex = new int[ textureIndex.length ];
        for (int m = 0;  m < mats.size();  m++)
            {
                String mat = (String) mats.elementAt(m);
                int matFaceCount = 0;
                int matIndex = groups.indexOf(mat);
                if (matIndex == -1)
                    {
                        matIndex = groups.size();
                        groups.add(mat);
                        groupCounts.add(0);
                        for (int j = 0;  j < face.length / 4;  j++)
                            {
                                // Faces take four ints each; colorIndex wraps by j modulo its
                                // length, so a one-entry colorIndex gives every face the same
                                // material. Each entry must be a valid index into mats.
                                if ( ((String)mats.elementAt(colorIndex[ j % colorIndex.length ])).equals(mat) )
                                    {
                                        copyFace(face,newFace,j);
                                        copyFace(normIndex,newNormIndex,j);
                                        copyFace(textureIndex,newTextureIndex,j);
                                        writtenFaces++;
					matFaceCount++;
                                    }
                            }
			groupCounts.element[ matIndex ] = matFaceCount;
                    }
            }
        System.arraycopy(newFace,0,face,0,face.length);
        if (normIndex != null)
            System.arraycopy(newNormIndex,0,normIndex,0,normIndex.length);
        if (textureIndex != null)
            System.arraycopy(newTextureIndex,0,textureIndex,0,textureIndex.length);
        newFace         = null;
        newNormIndex    = null;
        newTextureIndex = null;
    }

    /**
     * Writes to the slot numbered writtenFaces, so all three copies for a face must run before
     * writtenFaces is incremented; a null array on either side is skipped.
     */
    private static void copyFace(int[] source, int[] dest, int faceIndex) {
        if (source == null  ||  dest == null)
            return;
        dest[ writtenFaces * 4     ] = source[ 4 * faceIndex     ];
        dest[ writtenFaces * 4 + 1 ] = source[ 4 * faceIndex + 1 ];
        dest[ writtenFaces * 4 + 2 ] = source[ 4 * faceIndex + 2 ];
        dest[ writtenFaces * 4 + 3 ] = source[ 4 * faceIndex + 3 ];
    }
}
