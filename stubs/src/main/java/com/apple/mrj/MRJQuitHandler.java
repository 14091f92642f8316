// Stand-in for com.apple.mrj.MRJQuitHandler (Apple's MRJ toolkit of old macOS Java, which no
// registry serves): told when the desktop asks the application to quit.
package com.apple.mrj;

public interface MRJQuitHandler {
	public void handleQuit();
}
