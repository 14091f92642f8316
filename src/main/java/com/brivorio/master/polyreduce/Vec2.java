/*
 * Mutable two-component double vector: add, subtract, multBy and divBy change this instance in
 * place, while plus, minus, negative, mult and div return new instances and leave both operands
 * unchanged.
 */
package com.brivorio.master.polyreduce;

public class Vec2
{
  private double coords[] = new double[2];
  final private int indexX = 0, indexY = 1;
  /**
   * Squared-distance threshold, so equals treats points closer than 0.001 apart as the same; at
   * exactly that squared distance both equals and not_equals return false.
   */
  private double epsilon = 0.000001;
  
  public Vec2(double x, double y)
  {
    coords[indexX] = x;
    coords[indexY] = y;
  }
  
  public Vec2(Vec2 v)
  {
    copyFrom(v);
  }
  
  /**
   * Copies only the first two elements, widening float to double; an array shorter than two throws
   * ArrayIndexOutOfBoundsException.
   */
  public Vec2(float coord[])
  {
    coords[0] = coord[0];
    coords[1] = coord[1];
  }
  
  public Vec2(double coord[])
  {
    coords[0] = coord[0];
    coords[1] = coord[1];
  }
  
  public Vec2()
  {
    this(0,0);
  }
  
  private void copyFrom(Vec2 v)
  {
    coords[indexX] = v.coords[indexX];
    coords[indexY] = v.coords[indexY];
  }
  
  /**
   * Overloads rather than overrides Object.equals, so hash-based collections do not use it; e.g.
   * dx=0.0005, dy=0 gives 2.5e-7 < 1e-6, so true.
   */
  public boolean equals(Vec2 v)
  {
    double dx = coords[indexX] - v.coords[indexX];
    double dy = coords[indexY] - v.coords[indexY];
    return dx*dx + dy*dy < epsilon;
  }
  
  public boolean not_equals(Vec2 v)
  {
    double dx = coords[indexX] - v.coords[indexX];
    double dy = coords[indexY] - v.coords[indexY];
    return dx*dx + dy*dy > epsilon;
  }

  public void add(Vec2 v)
  {
    coords[indexX] += v.coords[indexX];
    coords[indexY] += v.coords[indexY];
  }
  
  public void subtract(Vec2 v)
  {
    coords[indexX] -= v.coords[indexX];
    coords[indexY] -= v.coords[indexY];
  }
  
  public void multBy(double f)
  {
    coords[indexX] *= f;
    coords[indexY] *= f;
  }

  public void divBy(double f)
  {
    coords[indexX] /= f;
    coords[indexY] /= f;
  }
  
  public Vec2 plus(Vec2 v)
  {
    return new Vec2(coords[indexX] + v.coords[indexX], coords[indexY] + v.coords[indexY]);
  }

  public Vec2 minus(Vec2 v)
  {
    return new Vec2(coords[indexX] - v.coords[indexX], coords[indexY] - v.coords[indexY]);
  }

  public Vec2 negative()
  {
    return new Vec2(-coords[indexX], -coords[indexY]);
  }

  public Vec2 mult(double f)
  {
    return new Vec2(coords[indexX] * f, coords[indexY] * f);
  }
  
  public Vec2 div(double f)
  {
    return new Vec2(coords[indexX] / f, coords[indexY] / f);
  }
  
  public double dot(Vec2 v)
  {
    return coords[indexX]*v.coords[indexX] + coords[indexY]*v.coords[indexY];
  }
  
};
