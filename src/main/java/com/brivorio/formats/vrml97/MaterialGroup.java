/*
 * Holds one mesh's face, texture-face, smoothing-group and normal data with its material
 * assignment, and writes that assignment as XML group elements. A group either uses one material
 * for all faceCount faces, or a list of material ids with a per-id face count from an IntList such
 * as the one MaterialGrouper produces.
 */
package com.brivorio.formats.vrml97;

import com.brivorio.compress.IntList;
import com.brivorio.serialize.XMLOutputStream;

import java.io.IOException;
import java.util.Vector;

public
class MaterialGroup
{
    String    materialId;
    Vector    materialIds;
    IntList   groupCounts;
    int       faceCount;
    int[]     face;
    int[]     textureFace;
    int[]     smoothingGroups;
    int[]     normalIndex;
    float[]   normals;

    /**
     * Single-material form: writeGroups then writes one group covering every face.
     */
    MaterialGroup(String matID, int faceCount, int[] face, int[] textureFace, int[] smoothingGroups, int[] normIndex, float[] normals, int offset, int tOffset) {
        this(matID,null,null,faceCount,face,textureFace,smoothingGroups,normIndex,normals,offset,tOffset);
    }

    MaterialGroup(String matID, Vector matIDs, IntList groupCounts, int faceCount, int[] face, int[] textureFace, int[] smoothingGroups, int[] normIndex, float[] normals, int offset, int tOffset) {
        materialId = matID;
        materialIds = matIDs;
        this.groupCounts = groupCounts;
        this.faceCount = faceCount;
        this.face = face;
        this.textureFace = textureFace;
        this.smoothingGroups = smoothingGroups;
        this.normalIndex = normIndex;
        this.normals = normals;
        // Offsets are added to every entry of the given arrays in place, so the caller's arrays
        // change; an offset of 0 or less leaves them as passed.
        if (offset > 0)
            for (int j = 0;  j < face.length;  j++) face[j] += offset;
        if (tOffset > 0 && textureFace != null)
            for (int j = 0;  j < textureFace.length;  j++)
                textureFace[j] += tOffset;
    }

    void writeGroups(XMLOutputStream xmlStream)
        throws IOException
    {
        // The s attribute is always 1; with a material list, id j reads groupCounts.element[j], so
        // groupCounts must hold at least as many counts as there are ids.
        if (materialIds == null)
            xmlStream.writeElement("group",
                                   new Object[]
                                   { "material",materialId,
                                     "count",new Integer(faceCount),
                                     "s","1"
                                   }
                                   );
        else
            for (int j = 0;  j < materialIds.size();  j++)
                xmlStream.writeElement("group",
                                       new Object[]
                                       { "material",
                                         (String) materialIds.elementAt(j),
                                         "count",
                                         new Integer(groupCounts.element[ j ]),
                                         "s","1"
                                       }
                                       );
    }

}
