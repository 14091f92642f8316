/*
 * Groups four int arrays and two ints, with no behaviour.
 */
package com.jcraft.jorbis;

class vm{
  int[] a;
  int[] b;
  int[] c;
  int[] d;
  int e;
  int f;
}
