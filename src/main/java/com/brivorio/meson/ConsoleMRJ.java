/*
 * Registers itself with MRJ as the handler for open-document and quit events; each opened file is
 * appended as a canonical path, and quit exits the process.
 */
package com.brivorio.meson;

import com.apple.mrj.MRJApplicationUtils;
import com.apple.mrj.MRJOpenDocumentHandler;
import com.apple.mrj.MRJQuitHandler;

import java.io.File;
import java.util.Vector;

public class ConsoleMRJ implements MRJQuitHandler, MRJOpenDocumentHandler {
  Vector /*String*/ pendingFiles;

  ConsoleMRJ(Vector /*String*/ args) {
	// The caller's vector is stored as is, so paths added later show up in the caller's list.
	pendingFiles = args;
  	MRJApplicationUtils.registerOpenDocumentHandler(this);
	MRJApplicationUtils.registerQuitHandler(this);
  }

  public void handleQuit() {
	System.exit(0);
  }

  public void handleOpenFile(File f) {
	try {
	  pendingFiles.addElement(f.getCanonicalPath());
	}
	catch (Exception ex) {
	  ex.printStackTrace();
	}
  }
}
