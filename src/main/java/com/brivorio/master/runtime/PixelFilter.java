package com.brivorio.master.runtime;

/**
 * Single-method mapping from one int index to another.
 */
public interface PixelFilter {
  int filter(int index);
}
