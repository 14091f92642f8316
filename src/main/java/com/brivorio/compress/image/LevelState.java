/*
 * Holds the dequantization state for one level: a value range, a step count and an optional region
 * mask whose positions use a different step count. The copy constructors share the mask object and
 * copy the level, but leave minValue and maxValue at zero and steps at 1, so these must be set
 * again on a copy.
 */
package com.brivorio.compress.image;

public class LevelState {

// read-only data

private final int maxLevel;
private RoiDecoder mask;
private float scaleFactor;

// values might be set after construction
public float minValue;
public float maxValue;
public int steps = 1;

// value might be overridden after construction
public int level = 1;

private final double threshold = 0.9;


public LevelState(int maxLevel, int level, RoiDecoder mask, float scaleFactor) {
   this.maxLevel = maxLevel;
   this.mask = mask;
   this.scaleFactor = scaleFactor;
   this.level = level;
   }

public LevelState(LevelState other) {
  maxLevel = other.maxLevel;
  mask = other.mask;
  scaleFactor = other.scaleFactor;
  level = other.level;
  }

public LevelState(LevelState other, int level) {
// copy with a different level
  maxLevel = other.maxLevel;
  mask = other.mask;
  scaleFactor = other.scaleFactor;
  this.level = level;
  }

public boolean isMasked(int x, int y) {
  if (mask != null) {
     // Level coordinates are scaled up to mask resolution by 2^(maxLevel-level+1); maxLevel 3 and
     // level 2 give a scale of 4.
     int scale = 1<<(maxLevel-level+1);
     return mask.isSet(x*scale,y*scale);
     }
  else return false;
  }

public float dequantize(int i) {
  // Step k maps to minValue+k*(maxValue-minValue)/steps, with the sign of i applied afterwards; i
  // of 0 yields minValue.
  return (i<0?-1:1)*(((maxValue-minValue)/steps) * Math.abs(i) + minValue);
  }

public float dequantizeROI(int x, int y, int i) {
// masked positions use a scaled number of steps
  if (i == 0) return 0.0f;   // exactly zero
  else {
     int m = steps;
     if (mask != null) {
        if (isMasked(x,y)) {
           m = Math.round(steps * scaleFactor);
           // Keeps masked positions on a distinct step count when rounding changes nothing: steps
           // 10 with scaleFactor 1.04 rounds to 10 and becomes 11.
           if (m == steps) m = steps+1;
           }
        }
     return (i<0?-1:1)*(((maxValue-minValue)/m) * Math.abs(i) + minValue);
     }
  }

public boolean isRoiEnabled() {
   return mask != null;
   }

public void setLevel(int level) {
   this.level = level;
   }

public void setMin(float min) {
   minValue = min;
   }

public void setMax(float max) {
   maxValue = max;
   }

public void setQuantizingFactor(int steps) {
   this.steps = steps;
   }

}
