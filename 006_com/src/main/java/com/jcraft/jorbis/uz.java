package com.jcraft.jorbis;

class uz{
  ty a;
  u0 b;

  Object[] c;
  Object[] d;
  Object[] e;
  Object[] f;

  v2[] g;
  tt[] h;
  tu[] i;
  tv[] j;
  int k;
  float[][] l;
  int m;
}
