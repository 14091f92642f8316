package com.jcraft.jorbis;

class v2{
  int a;
  tx b;
  float[][][] c;
  float[][] d;
  float[][][] e;
  float[] f;
  int[] g;
  void a(tx book, int n, int rate){
  }
}
