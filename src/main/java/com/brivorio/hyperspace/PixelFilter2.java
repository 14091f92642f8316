/*
 * Filters pixels, either against a face or as an int mapping.
 */
package com.brivorio.hyperspace;

public interface PixelFilter2 {
  public void filter(Face face, int pixel);

  public int filter(int pixel);
}
