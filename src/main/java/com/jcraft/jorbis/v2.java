/*
 * Holds curve, attenuation and octave tables; init does nothing.
 */
package com.jcraft.jorbis;

class v2{
  int n;
  PsyInfo vi;
  float[][][] tonecurves;
  float[][] peakatt;
  float[][][] noisecurves;
  float[] ath;
  int[] octave;
  void init(PsyInfo book, int n, int rate){
  }
}
