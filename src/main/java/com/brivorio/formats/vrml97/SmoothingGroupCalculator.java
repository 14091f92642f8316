package com.brivorio.formats.vrml97;

import java.util.Hashtable;

/**
 * Smoothing groups of a face table. Faces that share an edge and meet at no
 * more than the crease angle (radians) are smoothed together; each such
 * region gets one smoothing bit of the 24 that the runtime reads, different
 * from the bits of the regions it touches. A face gets 0 when all 24 are
 * taken around it.
 */
public class SmoothingGroupCalculator
{
    private int stride;
    private int[] faces;
    private float[] verts;
    private double creaseAngle;

    private int[] region;

    public SmoothingGroupCalculator(int stride, int[] faces, float[] verts, double creaseAngle)
    {
        this.stride = stride;
        this.faces = faces;
        this.verts = verts;
        this.creaseAngle = creaseAngle;
    }

    /** One smoothing group per face. */
    public int[] getSmoothingGroups()
    {
        int nf = faces.length / stride;
        float[] normals = new float[3 * nf];
        for (int f = 0; f < nf; f++)
            faceNormal(f, normals);

        // join the faces across each smooth edge
        region = new int[nf];
        for (int f = 0; f < nf; f++)
            region[f] = f;
        double minDot = Math.cos(creaseAngle);
        Hashtable edges = new Hashtable();
        for (int f = 0; f < nf; f++) {
            for (int j = 0; j < 3; j++) {
                int a = faces[f * stride + j];
                int b = faces[f * stride + (j + 1) % 3];
                Long key = new Long(a < b ? ((long) a << 32) | b : ((long) b << 32) | a);
                Integer other = (Integer) edges.get(key);
                if (other == null) {
                    edges.put(key, new Integer(f));
                    continue;
                }
                int g = other.intValue();
                double dot = normals[3 * f] * normals[3 * g] + normals[3 * f + 1] * normals[3 * g + 1]
                        + normals[3 * f + 2] * normals[3 * g + 2];
                if (dot >= minDot)
                    region[find(f)] = find(g);
            }
        }

        // faces of each region, regions in order of their first face
        int[] count = new int[nf];
        for (int f = 0; f < nf; f++)
            count[find(f)]++;
        int[] start = new int[nf + 1];
        for (int r = 0; r < nf; r++)
            start[r + 1] = start[r] + count[r];
        int[] members = new int[nf];
        int[] fill = new int[nf];
        for (int f = 0; f < nf; f++) {
            int r = find(f);
            members[start[r] + fill[r]++] = f;
        }

        // each region takes the lowest bit that no region already met at its vertices holds
        int[] vertexBits = new int[verts.length / 3];
        int[] groups = new int[nf];
        for (int r = 0; r < nf; r++) {
            if (count[r] == 0)
                continue;
            int used = 0;
            for (int i = start[r]; i < start[r + 1]; i++)
                for (int j = 0; j < 3; j++)
                    used |= vertexBits[faces[members[i] * stride + j]];
            int bit = 0;
            for (int k = 0; k < 24 && bit == 0; k++)
                if ((used & (1 << k)) == 0)
                    bit = 1 << k;
            for (int i = start[r]; i < start[r + 1]; i++) {
                groups[members[i]] = bit;
                for (int j = 0; j < 3; j++)
                    vertexBits[faces[members[i] * stride + j]] |= bit;
            }
        }
        return groups;
    }

    private int find(int f)
    {
        while (region[f] != f) {
            region[f] = region[region[f]];
            f = region[f];
        }
        return f;
    }

    // unit normal of face f into normals[3f..3f+2], zero for a degenerate face
    private void faceNormal(int f, float[] normals)
    {
        int a = 3 * faces[f * stride];
        int b = 3 * faces[f * stride + 1];
        int c = 3 * faces[f * stride + 2];
        double ux = verts[b] - verts[a], uy = verts[b + 1] - verts[a + 1], uz = verts[b + 2] - verts[a + 2];
        double vx = verts[c] - verts[a], vy = verts[c + 1] - verts[a + 1], vz = verts[c + 2] - verts[a + 2];
        double nx = uy * vz - uz * vy;
        double ny = uz * vx - ux * vz;
        double nz = ux * vy - uy * vx;
        double l = Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (l == 0)
            return;
        normals[3 * f] = (float) (nx / l);
        normals[3 * f + 1] = (float) (ny / l);
        normals[3 * f + 2] = (float) (nz / l);
    }
}
