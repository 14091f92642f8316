/*
 * Only package-private fields and no methods: a mode, mapping info, untyped look and state arrays,
 * function tables, a channel count, decay rows and a last-frame number.
 */
package com.jcraft.jorbis;

class LookMapping0{
  InfoMode mode;
  Mapping0.InfoMapping0 map;

  Object[] time_look;
  Object[] floor_look;
  Object[] floor_state;
  Object[] residue_look;

  v2[] psy_look;
  FuncTime[] time_func;
  FuncFloor[] floor_func;
  FuncResidue[] residue_func;
  int ch;
  float[][] decay;
  int lastframe;
}
