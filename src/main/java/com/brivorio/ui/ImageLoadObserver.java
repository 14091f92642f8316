/*
 * Waits, with a time limit, until an AWT image has its dimensions or its pixels loaded. The
 * observer ORs every flag reported by the toolkit into readyFlags and wakes a waiting thread. The
 * wait methods sleep on the observer's monitor and recheck the flags, stopping early on an error
 * flag. The static helpers first check whether the image is already ready and only wait if it is
 * not.
 */
package com.brivorio.ui;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;

public class ImageLoadObserver implements ImageObserver
{
	private static final boolean DEBUG = false;
	private int readyFlags;

	public static boolean waitForPixels(Image image, long millis)
		{
			ImageLoadObserver observer = new ImageLoadObserver();
			// A true result means the image is fully prepared, so no wait is needed.
			if (observer.prepareImage(image))
				return true;
			return observer.waitForPixels(millis);
		}

	public static boolean waitForSize(Image image, long millis)
		{
			ImageLoadObserver observer = new ImageLoadObserver();
			// A width or height of zero or less means the size is not known yet; passing this
			// observer also registers it for later updates.
			if (image.getHeight(observer) > 0 && image.getWidth(observer) > 0)
				return true;
			return observer.waitForSize(millis);
		}

	public ImageLoadObserver()
		{
		}

	public ImageLoadObserver(Image image)
		{
			prepareImage(image);
		}

	public synchronized boolean prepareImage(Image image)
		{
			// checkImage seeds the flags with what is already known before this observer starts
			// receiving updates.
			readyFlags = Toolkit.getDefaultToolkit().checkImage(image, -1, -1, this);
			return Toolkit.getDefaultToolkit().prepareImage(image, -1, -1, this);
		}

	public synchronized boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height)
		{
			// Flags are only ever added, never cleared. Returning true keeps the observer
			// registered for further updates.
			readyFlags |= infoflags;
			notify();
			return true;
		}

	public synchronized boolean isSizeReady()
		{
			return ((readyFlags & ImageObserver.HEIGHT) != 0 &&
			    	(readyFlags & ImageObserver.WIDTH) != 0);
		}

	public synchronized boolean isPixelsReady()
		{
			// FRAMEBITS also counts, so one complete frame of an animated image is enough.
			return (readyFlags & ImageObserver.ALLBITS) != 0 ||
					(readyFlags & ImageObserver.FRAMEBITS) != 0;
		}

	public synchronized boolean isError()
		{
			return (readyFlags & ImageObserver.ERROR) != 0;
		}

	public synchronized boolean waitForPixels(long millis)
		{
			long startTime = System.currentTimeMillis();
			// A millis of 0 waits with no limit; otherwise the loop ends once the elapsed time
			// exceeds millis. Each wait lasts half the limit plus one millisecond (1 ms for 0, 501
			// ms for 1000), so the deadline is rechecked even without a notify.
			while (!isPixelsReady() && !isError() &&
			       ((millis == 0) || (startTime + millis >= System.currentTimeMillis())))
				{
					// Interruption returns false without checking the flags again.
					try { wait(1+(millis / 2)); } catch (InterruptedException ie) { return false; }
				}
			return isPixelsReady();
		}

	public synchronized boolean waitForSize(long millis)
		{
			long startTime = System.currentTimeMillis();
			// This is the same loop as waitForPixels, but waiting for the width and height flags.
			while (!isSizeReady() && !isError() && 
			       ((millis == 0) || (startTime + millis >= System.currentTimeMillis())))
				{
					try { wait(1+(millis / 2)); } catch (InterruptedException ie) { return false; }
				}
			return isSizeReady();
		}
}
