package com.brivorio.compress.image;

import com.brivorio.master.model.ROIsModel;

import java.awt.Polygon;
import java.util.Vector;

/**
 * The pixels of a texture that lie in its regions of interest, one flag per pixel. The encoders
 * spend more bits there, and the palette reduction weighs them more.
 */
public class PixelRegion
{
  int width, height;
  boolean[] mask;    // row-major, width by height; null when no pixel belongs

  /**
   * A pixel belongs when it lies in one of the model's polygons.
   */
  public PixelRegion(int w, int h, ROIsModel model)
  {
    width = w;
    height = h;
    Vector rois = model.getROIs();
    if(rois.size() > 0)
      mask = new boolean[w * h];
    for(int i = 0; i < rois.size(); i++)
    {
      Polygon p = (Polygon)rois.elementAt(i);
      for(int y = 0; y < h; y++)
        for(int x = 0; x < w; x++)
          if(p.contains(x, y)) mask[y * w + x] = true;
    }
  }

  public boolean isEmpty()
  {
    if(mask != null)
      for(int i = 0; i < mask.length; i++)
        if(mask[i]) return false;
    return true;
  }

  /**
   * Pixels outside the image do not belong.
   */
  public boolean belongsTo(int x, int y)
  {
    return mask != null && x >= 0 && y >= 0 && x < width && y < height && mask[y * width + x];
  }
}
