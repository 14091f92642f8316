/*
 * Bridges Mac OS application events delivered through the MRJ utilities to the program's own
 * QuitHandler and OpenDocumentHandler callbacks. The static registration methods build one
 * instance and hand it to MRJ. When an event arrives, the matching handler runs on a fresh thread,
 * so the event callback returns at once. A null handler makes that event a no-op.
 */
package com.brivorio.ui;

import com.apple.mrj.MRJApplicationUtils;
import com.apple.mrj.MRJOpenDocumentHandler;
import com.apple.mrj.MRJQuitHandler;

import java.io.File;

public class AppEventHandler implements MRJQuitHandler, MRJOpenDocumentHandler
{
	QuitHandler quitHandler;
	OpenDocumentHandler openHandler;

	public AppEventHandler(QuitHandler quitHandler)
	{
		this.quitHandler = quitHandler;
	}

	public AppEventHandler(QuitHandler quitHandler, OpenDocumentHandler openHandler)
	{
		this.quitHandler = quitHandler;
		this.openHandler = openHandler;
	}

	static public void registerQuitHandler(QuitHandler handler)
	{
		// Only the quit event is registered here, so openHandler stays null on this instance.
		MRJApplicationUtils.registerQuitHandler(new AppEventHandler(handler));
	}

	static public void registerHandlers(QuitHandler quitHandler, OpenDocumentHandler openHandler)
	{
		AppEventHandler appHandler = new AppEventHandler(quitHandler, openHandler);
		MRJApplicationUtils.registerQuitHandler(appHandler);
		MRJApplicationUtils.registerOpenDocumentHandler(appHandler);
	}

	public void handleQuit()
	{
		if (quitHandler == null) {
			return;
		}
		new Thread(new Runnable() {
				public void run() {
					quitHandler.handleQuit();
				}
			}).start();
		// The exception goes back to the MRJ caller as soon as the thread starts, while the quit
		// callback may still be running on that thread.
		throw new IllegalStateException("Handling Quit in Thread");
	}

	public void handleOpenFile(final File file)
	{
		if (openHandler == null) {
			return;
		}
		// Each open event gets its own thread, so several files opened together are handled
		// concurrently and in no set order.
		new Thread(new Runnable() {
				public void run()
				{
					openHandler.handleOpenDocument(file);
				}
			}).start();
	}
}
