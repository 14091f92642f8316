package com.brivorio.compress;

/**
 * A decoded mesh vertex: its quantized grid position and the position it stands for.
 */
public class Vertex {

  public float x, y, z;
  public int gridX, gridY, gridZ;

  public Vertex() {
  }

  public Vertex(int gridX, int gridY, int gridZ) {
    this.gridX = gridX;
    this.gridY = gridY;
    this.gridZ = gridZ;
  }
}
