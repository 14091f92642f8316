package com.jcraft.jorbis;

class uz{
  InfoMode a;
  Mapping0.InfoMapping0 b;

  Object[] c;
  Object[] d;
  Object[] e;
  Object[] f;

  v2[] g;
  FuncTime[] h;
  FuncFloor[] i;
  FuncResidue[] j;
  int k;
  float[][] l;
  int m;
}
