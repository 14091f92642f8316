package com.brivorio.master.runtime;

/**
 * Single-method callback; currentStateChanged receives one value per call.
 */
public interface CurrentStateChangeListener {
  void currentStateChanged(Object value);
}
