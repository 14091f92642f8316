// Stand-in for com.apple.mrj.MRJApplicationUtils (Apple's MRJ toolkit of old macOS Java, which no
// registry serves): registers the handlers with java.awt.Desktop where the desktop supports quit
// and open-file requests, and does nothing elsewhere.
package com.apple.mrj;

import java.awt.Desktop;
import java.awt.desktop.OpenFilesEvent;
import java.awt.desktop.OpenFilesHandler;
import java.awt.desktop.QuitEvent;
import java.awt.desktop.QuitHandler;
import java.awt.desktop.QuitResponse;
import java.io.File;
import java.util.Iterator;

public class MRJApplicationUtils {
	public static void registerQuitHandler(final MRJQuitHandler handler) {
		if (!supports(Desktop.Action.APP_QUIT_HANDLER)) return;
		Desktop.getDesktop().setQuitHandler(new QuitHandler() {
			public void handleQuitRequestWith(QuitEvent e, QuitResponse response) {
				// As under MRJ, a handler that throws IllegalStateException keeps the application
				try {
					handler.handleQuit();
					response.performQuit();
				} catch (IllegalStateException ex) {
					response.cancelQuit();
				}
			}
		});
	}

	public static void registerOpenDocumentHandler(final MRJOpenDocumentHandler handler) {
		if (!supports(Desktop.Action.APP_OPEN_FILE)) return;
		Desktop.getDesktop().setOpenFileHandler(new OpenFilesHandler() {
			public void openFiles(OpenFilesEvent e) {
				for (Iterator i = e.getFiles().iterator(); i.hasNext();) handler.handleOpenFile((File) i.next());
			}
		});
	}

	private static boolean supports(Desktop.Action action) {
		return Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(action);
	}
}
