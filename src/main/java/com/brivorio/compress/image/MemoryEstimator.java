package com.brivorio.compress.image;

import com.brivorio.master.model.WebModel;

/**
 * The memory a texture takes in the player: 4 bytes a pixel at its scaled size, and a third more
 * for its mipmaps.
 */
public class MemoryEstimator
{
  public static int estimate(WebModel webModel)
  {
    float scale = webModel.getScale();
    double pixels = Math.max(0, webModel.getWidth()) * (double)scale * Math.max(0, webModel.getHeight()) * scale;
    return (int)Math.min(Integer.MAX_VALUE, pixels * 4 * 4 / 3);
  }
}
