/*
 * Receives the screen point of a dragged hotspot handle, the object picked there and its
 * coordinates.
 */
package com.brivorio.master.meson;

import com.brivorio.master.runtime.ObjectRuntime;

/**
 * Listener for HotSpotHandle events.
 */
public interface HotspotHandleListener
{
  public void hsHandleMoved(int x, int y, ObjectRuntime objhit, float[] worldCoord, float[] modelCoord);
}
