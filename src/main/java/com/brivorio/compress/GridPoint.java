package com.brivorio.compress;

public class GridPoint {

  /**
   * Constructors set only width and height; scale and flags start at zero.
   */
  float scaleX, scaleY;
  int width, height;
  int flags;

  public GridPoint() {
    ;
  }

  /**
   *  Create a point with the given dimensions.
   */
  public GridPoint(int w, int h) {
    this.width = w;
    this.height = h;
  }
}
