package com.brivorio.ui.lightweight;

/**
 * Class to allow optional LOD generation
 */

public interface LodGenerator
{
    /**
     * A single entry point that takes every level-of-detail option on each call.
     */
    void generateLOD(float factor, boolean cylinders, float creaseAngle, String objectID, boolean children);
}
