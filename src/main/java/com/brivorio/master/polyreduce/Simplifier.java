package com.brivorio.master.polyreduce;

/**
 * Base of the quadric edge-collapse simplifiers: initialize gives every vertex
 * the error quadric of the planes of its faces, open edges also the planes
 * that hold them in place (boundary_weight). Subclasses build the edge heap
 * and decimate.
 */
public abstract class Simplifier extends ReducerState {
    DecimationMesh mesh;

    private float[] normal = new float[3];
    private float[] edgeNormal = new float[3];
    private float[] edge = new float[3];

    public Simplifier(DecimationMesh mesh) {
        this.mesh = mesh;
    }

    void initialize() {
        valid_verts = 0;
        for (int i = 0; i < mesh.vert_count(); i++) {
            mesh.v_data(i).quadric.clear();
            if (mesh.isVertexValid(i)) valid_verts++;
        }
        valid_faces = 0;
        for (int f = 0; f < mesh.face_count(); f++) {
            if (!mesh.face_is_valid(f)) continue;
            valid_faces++;
            collectQuadric(f);
            if (boundary_weight > 0) constrainBoundaries(f);
        }
    }

    public abstract boolean decimate(int target);

    // adds the plane of face f to the quadrics of its corners
    private void collectQuadric(int f) {
        int[] v = mesh.face(f);
        mesh.compute_face_normal(f, normal, false);
        double area = 0.5 * VecMath.mxv_norm(normal);
        VecMath.mxv_unitize(normal);
        Quadric q = new Quadric(normal, -VecMath.mxv_dot(normal, mesh.vertex(v[0])), area);
        if (weighting_policy != 0) q.multBy(area);
        for (int j = 0; j < 3; j++) mesh.v_data(v[j]).quadric.add(q);
    }

    // an edge of f that no other face holds gets the plane through it upright on f
    private void constrainBoundaries(int f) {
        int[] v = mesh.face(f);
        for (int j = 0; j < 3; j++) {
            int a = v[j];
            int b = v[(j + 1) % 3];
            if (countFaces(a, b) != 1) continue;
            mesh.compute_face_normal(f, normal);
            VecMath.mxv_sub(edge, mesh.vertex(b), mesh.vertex(a));
            float length2 = VecMath.mxv_norm2(edge);
            VecMath.mxv_cross3(edgeNormal, edge, normal);
            VecMath.mxv_unitize(edgeNormal);
            Quadric q = new Quadric(edgeNormal, -VecMath.mxv_dot(edgeNormal, mesh.vertex(a)), length2);
            q.multBy(boundary_weight * length2);
            mesh.v_data(a).quadric.add(q);
            mesh.v_data(b).quadric.add(q);
        }
    }

    // number of valid faces holding both a and b
    private int countFaces(int a, int b) {
        FaceList faces = mesh.getFaceLinks(a);
        int n = 0;
        for (int i = 0; i < faces.size(); i++) {
            int f = faces.element(i);
            if (mesh.face_is_valid(f) && mesh.f_data(f).find_vertex(b) != -1) n++;
        }
        return n;
    }
}
