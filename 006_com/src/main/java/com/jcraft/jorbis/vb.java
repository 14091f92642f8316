package com.jcraft.jorbis;

class vb{
  va a;
  int b;
  int c;
  int d;

  t0 [] e;

  t0 f;
  int[][] g;

  int h;
  int[][] i;

  int j;
  int k;
  int l;
}
