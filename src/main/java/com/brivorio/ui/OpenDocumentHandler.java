/*
 * Callback that receives each file the system asks the program to open.
 */
package com.brivorio.ui;

import java.io.File;

public interface OpenDocumentHandler
{
	public void handleOpenDocument(File file);
}
