package com.jcraft.jorbis;

class v2{
  int a;
  PsyInfo b;
  float[][][] c;
  float[][] d;
  float[][][] e;
  float[] f;
  int[] g;
  void a(PsyInfo book, int n, int rate){
  }
}
