/*
 * Holds one mesh and one simplifier in static fields and exposes them through static calls.
 * slim_init builds an EdgeCollapseSlim for the given mesh and copies the static settings into it
 * before initialize, because initialize already costs every edge with those settings. decimate and
 * getAverageKey need slim_init to have run first, since solver starts unset. decimate(int) stores
 * its target in face_target, which the no-argument decimate reuses.
 */
package com.brivorio.master.polyreduce;

public class SlimFacade
{
    static Simplifier solver; // QSlim object

    static DecimationMesh model = new DecimationMesh();

    public static String fileName;

    /**
     * Target face count used by decimate() until decimate(int) replaces it.
     */
    public static int face_target = 900;

    static boolean initialized = false;

    static int placement_policy = 0; // 0=endpoints, 1=endpoints+midpoint, 2=endpoints+optimal, 3=optimal only
    static double boundary_weight = 1000.0;
    static int weighting_policy = 1;
    static double compactness_ratio = 0.4; // degree to penalize poorly shaped triangles
    static double meshing_penalty = 1.0; // degree to penalize foldovers and poor meshing
    static boolean will_join_only = false;
    static boolean verbose = false;
    
    static double tolerance = Double.MAX_VALUE;

    //-----------------------------------------------------------------------

    public static int getVerticesCount()
    {
        // A null model reports zero vertices instead of failing.
        if (model == null) return 0;
        return model.vert_count();
    }

    public static int getFacesCount()
    {
        if (model == null) return 0;
        return model.face_count();
    }

    public static DecimationMesh getModel()
    {
        return model;
    }

    public static void setModel(DecimationMesh _model)
    {
        model = _model;
    }

    //-----------------------------------------------------------------------

    public static void setTolerance(double _tolerance)
    {
        tolerance = _tolerance;
    }

    public static void startup_and_input()
    {
    }

    //-----------------------------------------------------------------------

    public static void slim_init(DecimationMesh m)
    {
        solver = new EdgeCollapseSlim(m);

        solver.placement_policy = placement_policy;
        solver.boundary_weight = boundary_weight;
        solver.weighting_policy = weighting_policy;
        solver.compactness_ratio = compactness_ratio;
        solver.meshing_penalty = meshing_penalty;
        solver.will_join_only = will_join_only;
        
        solver.initialize();
    }

    //-----------------------------------------------------------------------

    public static void output_final_model()
    {
        model.cleanup_for_output();
    }

    //-----------------------------------------------------------------------

    public static boolean decimate(int _target)
    {
        SlimFacade.face_target = _target;
        return solver.decimate(face_target);
    }

    //-----------------------------------------------------------------------

    public static boolean decimate()
    {
        return solver.decimate(face_target);
    }

    public static float getAverageKey()
    {
        return ((ReducerState)solver).heap.getAverageKey();
    }

} // CLASS END
