/*
 * Groups a float array, an int array and two ints.
 */
package com.jcraft.jorbis;

class vl{
  float[] a;
  int[] b;
  int c;
  int d;
}
