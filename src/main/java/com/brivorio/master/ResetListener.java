/*
 * Callback invoked when the renderer's reset is pressed.
 */
package com.brivorio.master;

public interface ResetListener {
	public void resetPressed();
}
