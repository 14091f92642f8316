package com.jcraft.jorbis;

class vb{
  Residue0.InfoResidue0 a;
  int b;
  int c;
  int d;

  CodeBook [] e;

  CodeBook f;
  int[][] g;

  int h;
  int[][] i;

  int j;
  int k;
  int l;
}
