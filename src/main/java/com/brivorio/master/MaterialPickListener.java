/*
 * Callback that receives the ID of a material picked in the renderer.
 */
package com.brivorio.master;

public interface MaterialPickListener {
    public void materialPicked(String matID);
}
