/*
 * Callback that AppEventHandler runs on its own thread when quitting is requested.
 */
package com.brivorio.ui;

public interface QuitHandler
{
	public void handleQuit();
}
