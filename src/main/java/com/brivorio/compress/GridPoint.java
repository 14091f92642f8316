package com.brivorio.compress;

public class GridPoint {

  /**
   * Constructors set only gridU and gridV; u, v and flags start at zero.
   */
  float u, v;
  int gridU, gridV;
  int flags;

  public GridPoint() {
    ;
  }

  /**
   *  Create a point at the given grid position.
   */
  public GridPoint(int gridU, int gridV) {
    this.gridU = gridU;
    this.gridV = gridV;
  }
}
