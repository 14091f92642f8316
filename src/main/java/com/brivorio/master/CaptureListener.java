/*
 * Callback invoked to request a capture from the renderer.
 */
package com.brivorio.master;

public interface CaptureListener {
    public void doCapture();
}
