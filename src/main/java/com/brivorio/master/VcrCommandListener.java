/*
 * Receives VCR commands and shuttle-to-time requests from the renderer.
 */
package com.brivorio.master;

public interface VcrCommandListener {
    public void vcrCommand(String cmd);
    public void vcrShuttle(float toTime);
}
