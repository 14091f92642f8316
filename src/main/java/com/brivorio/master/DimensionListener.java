/*
 * Callback that receives a new diagonal size and a metric-or-not flag whenever the dimensions
 * change.
 */
package com.brivorio.master;

public interface DimensionListener {
    void dimensionsChanged(float newDiagonal, boolean newMetric);
}
