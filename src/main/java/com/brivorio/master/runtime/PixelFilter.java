package com.brivorio.master.runtime;

/**
 * Single-method mapping from one ARGB pixel to another.
 */
public interface PixelFilter {
  int filter(int argb);
}
