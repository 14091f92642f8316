package com.brivorio.master.polyreduce;

/**
 * Validity tests of a prepared edge collapse that are not counted under a
 * check of their own.
 */
public class CollapseValidator {

    /**
     * True when every face that moves to the kept vertex finds a face of its
     * material to take the kept vertex's texture vertex from, with the texel
     * density kept within PolyreducerConstants.edgeLimit.
     */
    public static boolean isValid(DecimationMesh mesh, EdgeCollapse collapse) {
        return mesh.remapTVertices(collapse, false);
    }

    /**
     * The tests a ring collapse must pass: the mesh stays manifold, no face
     * turns over and the texture vertices can be remapped.
     */
    public static boolean isValidCollapse(DecimationMesh mesh, EdgeCollapse collapse) {
        if (CollapsePossibleCheck.collapse_is_possible(mesh, collapse)) return false;
        if (NormalsCheck.normals_inverted(mesh, collapse)) return false;
        return isValid(mesh, collapse);
    }
}
