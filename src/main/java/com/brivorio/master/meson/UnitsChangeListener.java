/*
 * Receives the new units label and multiplier whenever the displayed units change.
 */
package com.brivorio.master.meson;

public interface UnitsChangeListener {
  public void unitsChanged (String label, float multiplier);
}
