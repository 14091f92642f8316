/*
 * Stores a triangle mesh as growable arrays of Vertex and TriangleFace objects, of which only the
 * first vertexCount and faceCount entries are live, and computes face normals, areas and corner
 * angles from vertex positions. add_vertex and add_face append through the alloc methods, then
 * call the subclass hooks onVertexAdded and onFaceAdded. The geometry routines share static
 * scratch arrays across every instance, so each call on any mesh overwrites their contents.
 */
package com.brivorio.master.polyreduce;

import java.util.Vector;

/**
 * Base class of the decimated (collapsed) meshes. It handles
 * the low level vertex and face storage and auxiliary routines.
 */
public abstract class PolyMeshBase {

    /**
     * Both arrays start at 20480 slots and double when full; the slots from the count onward are
     * null.
     */
    protected Vertex[] vertices;
    protected int vertexCount = 0;

    protected TriangleFace[] faces;
    protected int faceCount = 0;

    protected Vector normals;
    protected Vector colors;
    protected Vector texcoords;

    /**
     * Bits 0 and 1 gate what normal_binding() reads; the start value 63 leaves them set until
     * normal_binding(byte) clears them.
     */
    public int binding_mask;

    private int colorBinding, normalBinding, texcoordBinding, materialBinding;

    public PolyMeshBase() {
        texcoordBinding = 0; // no texcoords
        normalBinding = 0; // no normals
        colorBinding = 0; // no colors
        binding_mask = 63;

        vertices = new Vertex[20480];
        faces = new TriangleFace[20480];
    }

    public TriangleFace[] getFaces() {
        return faces;
    }

    // *******************************************************
    // clear:		delete all vertices and faces
    // *******************************************************
    public void clear() {
        // References are nulled, but the arrays keep their grown size.
        int j;

        for (j = 0; j < vertexCount; j++)
            vertices[j] = null;
        vertexCount = 0;

        for (j = 0; j < faceCount; j++)
            faces[j] = null;
        faceCount = 0;
    }

    // *******************************************************
    // v_data:		return pointer to vertex
    // *******************************************************
    public Vertex v_data(int index) {
        // Not checked against vertexCount: an index inside the capacity but past the count returns
        // null.
        return vertices[index];
    }

    // *******************************************************
    // f_data:		return pointer to face
    // *******************************************************
    public TriangleFace f_data(int index) {
        return faces[index];
    }

    abstract void onVertexAdded(int i);

    abstract void onFaceAdded(int i);

    public int vert_count() {
        return vertexCount;
    }

    public int face_count() {
        return faceCount;
    }

    public int color_count() {
        return colors != null ? colors.size() : 0;
    }

    public int normal_count() {
        return normals != null ? normals.size() : 0;
    }

    public int texcoord_count() {
        return texcoords != null ? texcoords.size() : 0;
    }

    /**
     * Position of corner j (0 to 2) of face i. This is the array held by the Vertex itself, so
     * writing into it moves the vertex.
     */
    public float[] corner(int i, int j) {
        return v_data(f_data(i).v[j]).pos;
    }

    public int alloc_face(int i0, int i1, int i2) {
        // Doubling keeps appends amortised constant time; e.g. the 20481st face grows the array to
        // 40960 slots.
        if (faceCount >= faces.length) {
            TriangleFace nfaces[] = new TriangleFace[faces.length * 2];
            System.arraycopy(faces, 0, nfaces, 0, faceCount);
            faces = nfaces;
            TriangleFace[] newfaces = null;
        }
        faces[faceCount++] = new TriangleFace(i0, i1, i2);
        return faceCount - 1;
    }

    // *******************************************************************
    // alloc_face:		add face to polymesh
    // *******************************************************************
    public int alloc_face(int[] f, int offset, int mat, int ord, boolean isLit) {
        if (faceCount >= faces.length) {
            TriangleFace nfaces[] = new TriangleFace[faces.length * 2];
            System.arraycopy(faces, 0, nfaces, 0, faceCount);
            faces = nfaces;
            TriangleFace[] newfaces = null;
        }
        faces[faceCount++] = new TriangleFace(f, offset, mat, ord, isLit);
        return faceCount - 1;
    }

    // *******************************************************************
    // alloc_vertex:	add vertex to polymesh
    // *******************************************************************
    public int alloc_vertex(float x, float y, float z) {
        if (vertexCount >= vertices.length) {
            Vertex nvertices[] = new Vertex[vertices.length * 2];
            System.arraycopy(vertices, 0, nvertices, 0, vertexCount);
            vertices = nvertices;
            Vertex[] newvertices = null;
        }

        vertices[vertexCount++] = new Vertex(x, y, z);
        return vertexCount - 1;
    }

    public int add_vertex(float x, float y, float z) {
        // The hook runs after the vertex is stored, so it can read it through v_data(nv).
        int nv = alloc_vertex(x, y, z);
        onVertexAdded(nv);
        return nv;
    }

    public int add_face(int i, int j, int k) {
        return add_face(i, j, k, true);
    }

    /**
     * With will_link false, the face is stored without running onFaceAdded.
     */
    public int add_face(int i, int j, int k, boolean will_link) {
        int nf = alloc_face(i, j, k);
        if (will_link)
            onFaceAdded(nf);
        return nf;
    }

    // ********************************************************
    // removeElementAt: remove element at the end of array
    // ********************************************************
    public void removeElementAt() {
        // Drops the last vertex; faces that still name its index are not changed, and on an empty
        // mesh the index becomes -1 and the access throws.
        vertices[--vertexCount] = null;
    }

    // Shared scratch arrays, so that no small arrays are allocated per call
    static float[] faceNormalScratch = new float[3];

    /**
     * The unscaled cross product is twice the triangle's area in length; e.g. (0,0,0), (1,0,0),
     * (0,1,0) give (0,0,1) and area 0.5.
     */
    public double compute_face_area(int f) {
        this.compute_face_normal(f, PolyMeshBase.faceNormalScratch, false);
        return 0.5 * VecMath.mxv_norm(PolyMeshBase.faceNormalScratch);
    }

    static float[] normalScratchA = new float[3];
    static float[] normalScratchB = new float[3];

    // Computes the unit normal of a face
    public void compute_face_normal(int f, float[] result) {
        this.compute_face_normal(f, result, true);
    }

    /**
     * Works through the three-element float scratch array, so result may hold at most three
     * entries.
     */
    public void compute_face_normal(int f, double[] result) {
        // double variant, computed through a float scratch array
        int i;
        for (i = 0; i < result.length; i++)
            PolyMeshBase.normalScratchA[i] = (float) result[i];
        this.compute_face_normal(f, PolyMeshBase.normalScratchA, true);
        for (i = 0; i < result.length; i++)
            result[i] = PolyMeshBase.normalScratchA[i];
    }

    /**
     * The normal is (p1-p0)×(p2-p0), so it follows the right-hand rule on the corner order;
     * reversing that order flips it.
     */
    public void compute_face_normal(int f, float[] result, boolean will_unitize) {
        float[] p0 = v_data(f_data(f).v[0]).pos;
        float[] p1 = v_data(f_data(f).v[1]).pos;
        float[] p2 = v_data(f_data(f).v[2]).pos;
        VecMath.mxv_sub(PolyMeshBase.normalScratchA, p1, p0);
        VecMath.mxv_sub(PolyMeshBase.normalScratchB, p2, p0);
        VecMath.mxv_cross3(result, PolyMeshBase.normalScratchA, PolyMeshBase.normalScratchB);
        if (will_unitize)
            VecMath.mxv_unitize(result);
    }

    // Shared scratch arrays, so that no small arrays are allocated per call
    static float[] cornerScratchA = new float[3];
    static float[] cornerScratchB = new float[3];

    /**
     * Angle in radians between the two edges leaving the given corner; prev and next wrap, so
     * corner 0 pairs with 2 and 1. Both edges are made unit length, so their dot product is the
     * cosine; e.g. a right-angled corner gives acos(0), a quarter turn.
     */
    public double compute_corner_angle(int face_no, int corner) {

        int i_prev = (corner == 0) ? 2 : corner - 1;
        int i_next = (corner == 2) ? 0 : corner + 1;

        VecMath.mxv_sub(PolyMeshBase.cornerScratchA, corner(face_no, i_prev), corner(face_no, corner));
        VecMath.mxv_unitize(PolyMeshBase.cornerScratchA);

        VecMath.mxv_sub(PolyMeshBase.cornerScratchB, corner(face_no, i_next), corner(face_no, corner));
        VecMath.mxv_unitize(PolyMeshBase.cornerScratchB);

        return Math.acos(VecMath.mxv_dot(PolyMeshBase.cornerScratchA, PolyMeshBase.cornerScratchB));
    }

    /**
     * Needs the normals list created by a nonzero normal_binding(byte). Returns the new count,
     * which is one past the new normal's index.
     */
    public int add_normal(float x, float y, float z) {

        normals.add(new Vector3(x, y, z));
        return normals.size();
    }

    /**
     * Masking with binding_mask makes this read 0 after normal_binding(0) has cleared bits 0 and
     * 1; e.g. binding 2 with those bits set reads 2.
     */
    public int normal_binding() {
        return normalBinding & binding_mask;
    }

    /**
     * Binding 0 drops the normal list, and any other value empties or creates it. The stored
     * binding is always the argument.
     */
    public void normal_binding(byte binding) {
        bindingCount(this, binding);

        if (binding == 0) { // BINDING_NON
            if (normals != null) {
                normals = null;
            }
            binding_mask &= ~3;
        }
        else {
            if (normals != null) {
                normals.removeAllElements();
            }
            else {
                normals = new Vector();
            }
            binding_mask |= 3;
        }

        normalBinding = binding;
    }

    /**
     * Element count a binding needs: 1 means one per face, 2 one per vertex, never fewer than one;
     * 0 and unknown codes need none.
     */
    static int bindingCount(PolyMeshBase mesh, byte binding) {
        switch (binding) {
            case 0: // BINDING_NON:
                return 0;
            case 1: // BINDING_FACE:
                return (Math.max(1, mesh.face_count()));
            case 2: // BINDING_VERT:
                return (Math.max(1, mesh.vert_count()));
            default:
                return 0;
        }
    }

    /**
     * On failure, prints a stack trace to stdout and ends the JVM with exit status 1.
     */
    public static void SanityCheck(boolean b) {
        if (!b) {
            System.out.println("Sanity Check Failed");
            (new Throwable()).printStackTrace(System.out);
            System.exit(1);
        }
    }
}
