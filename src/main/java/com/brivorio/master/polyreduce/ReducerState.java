package com.brivorio.master.polyreduce;

/**
 * Settings and counters of a simplifier run, with the heap of candidate
 * edges (see SlimFacade for the settings it passes on).
 */
public class ReducerState {
    EdgeHeap heap = new EdgeHeap();

    // counts of valid vertices and faces left
    int valid_verts;
    int valid_faces;

    int placement_policy = 0; // 0=endpoints, 1=endpoints+midpoint, 2=endpoints+optimal, 3=optimal only
    double boundary_weight = 1000.0;
    int weighting_policy = 1; // 0=uniform, else area weighted; 4 divides the error by the area
    double compactness_ratio = 0.0;
    double meshing_penalty = 1.0;
    boolean will_join_only = false;
    double local_validity_threshold = 0.0;
    int vertex_degree_limit = 24;
    boolean add_both_incoming_and_outcoming_edges = false;
}
