// Stand-in for com.apple.mrj.MRJOpenDocumentHandler (Apple's MRJ toolkit of old macOS Java, which
// no registry serves): told of each file the desktop asks the application to open.
package com.apple.mrj;

import java.io.File;

public interface MRJOpenDocumentHandler {
	public void handleOpenFile(File file);
}
