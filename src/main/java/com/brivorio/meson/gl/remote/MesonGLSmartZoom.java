/*
 * Drives an automatic zoom for remote rendering. On each frame, compare diffs the previous and
 * current pixel buffers, maps the bounding box of the changed pixels into screen coordinates, and
 * moves the request's rectangle and scale toward a view around those changes over one second of
 * blackboard time. A zoom starts on the first call with enable set and deactivates only after
 * finishZoom has counted down seven calls; the last of these may synchronize the projector. The
 * static flags ZOOMING_OUT and INITIATED_WITH_DOUBLE_TAP are shared by every instance, and
 * startZoom clears both.
 */
package com.brivorio.meson.gl.remote;

import com.brivorio.meson.Blackboard;
import com.brivorio.meson.MesonApplet;
import com.brivorio.meson.gl.MesonGLApplet;
import com.brivorio.meson.gl.MesonGLProjector;

import java.awt.Rectangle;

/**
 * This class tracks changed regions between frames and zooms the request
 * rectangle toward them.
 */
public class MesonGLSmartZoom
{
	/** Global settings for animation mode */
	public static boolean CLIENTSIDE_ANIMATION = false;
	private final long tickStep = 1;

	private Blackboard blackboard;
	private MesonGLApplet applet;

	private final boolean debugFlag = false;

	/**
	 * This is the zoom ceiling for fitViewToTarget. startZoom overwrites it with the request's
	 * scale, so the initial 4.0 applies only before the first zoom.
	 */
	private float maxScale = 4.0f;
	/**
	 * If the fitted view's scale is at least 1 but below this value, for example 1.1,
	 * fitViewToTarget snaps to the full screen.
	 */
	private float snapThreshold = 1.2f;
	/**
	 * Screen pixels added on each side of the changed region, then clamped to the screen bounds.
	 */
	private int padding = 32;
	
	/**
	 * Tells whether this zoom was activated with a double tap,
	 * to prevent a later remote sync
	 */
	public static boolean INITIATED_WITH_DOUBLE_TAP = false;

	/**
	 * While set, the changed region is not recomputed and the view animates
	 * back to the full screen.
	 */
	public static boolean ZOOMING_OUT = false;

	private int screenWidth;
	private int screenHeight;

	/**
	 * Both arrays come from compare's pixel argument (index 0 is previous, index 1 is current).
	 * They are read row by row with frameWidth entries per row.
	 */
	private int[] previousPixels;
	private int[] currentPixels;
	private int frameWidth;
	private int frameHeight;
	private boolean noChange;

	private int processorCount = Runtime.getRuntime().availableProcessors();

	private float requestScale;
	/**
	 * animate updates the target only while this is above 1. A snap in fitViewToTarget sets it to
	 * 1, which freezes the target for the rest of the zoom.
	 */
	private float animScale;

	/**
	 * The request rectangle interpolates from startRect to viewRect. targetRect is the union of
	 * the changed regions, and x == Integer.MAX_VALUE in it means no region has been recorded yet.
	 */
	private Rectangle startRect = new Rectangle();
	private float zoomScale;
	private Rectangle targetRect = new Rectangle();
	private Rectangle viewRect = new Rectangle();

	/**
	 * Microsecond blackboard time taken in startZoom; it is the origin for the progress value in
	 * animate.
	 */
	private long startTime;

	/**
	 * Bounding box of the changed pixels in screen coordinates, including padding. When a scan
	 * finds nothing, these stay at the Integer.MAX_VALUE and -Integer.MAX_VALUE sentinels.
	 */
	private int dirtyMinX;
	private int dirtyMinY;
	private int dirtyMaxX;
	private int dirtyMaxY;
	private int dirtyWidth;
	private int dirtyHeight;

	private boolean active;
	/**
	 * Number of finishZoom calls still needed before the zoom deactivates; startZoom sets it to 7.
	 */
	private int framesRemaining;

	/**
	 * Set once any changed region has been recorded. It lets animate keep moving the request on
	 * later frames that show no change.
	 */
	private boolean hasTarget; 

	public MesonGLSmartZoom(MesonGLApplet applet, Blackboard blackboard)
	{
		this.applet = applet;
		this.blackboard = blackboard;
	}

	/**
	 * True from startZoom until finishZoom's countdown ends, and that includes the wind-down
	 * frames after the animation has finished.
	 */
	public boolean isEnabled()
	{
		return active; 
	}

	/**
	 * A scale above 1 means the request already shows a zoomed sub-rectangle, so the animation
	 * starts from that rectangle; otherwise it starts from the full screen. The screen size comes
	 * from the compare call that invoked this method.
	 */
	private void startZoom(MesonGLRenderServer.Request request)
	{
		if (request.scale > 1)
		{
			requestScale = request.scale;
			startRect.x = request.rect.x;
			startRect.y = request.rect.y;
			startRect.width = request.rect.width;
			startRect.height = request.rect.height;
		}
		else
		{
			requestScale = request.scale;
			startRect.x = 0;
			startRect.y = 0;
			startRect.width = screenWidth;
			startRect.height = screenHeight;
		}
		
		// These are sentinel values. animate treats x == Integer.MAX_VALUE as "no target" and
		// replaces all four fields with the first changed region.
		targetRect.x = Integer.MAX_VALUE;
		targetRect.y = Integer.MAX_VALUE;
		targetRect.width = -Integer.MAX_VALUE;
		targetRect.height = -Integer.MAX_VALUE;
		hasTarget = false;
		
		startTime = blackboard.getTimeMicros();
		active = true;
		framesRemaining = 7;

		// The request's scale becomes the zoom ceiling. With a scale of 1 or less, animScale is
		// not above 1, so animate never records a target.
		maxScale = requestScale;
		animScale = maxScale; 
		
		ZOOMING_OUT = false;
		INITIATED_WITH_DOUBLE_TAP = false;
	}
	
	private void finishZoom()
	{
		// This decrements on every call, including repeated calls after the animation has ended.
		// With the count at 7, the seventh call deactivates the zoom.
		framesRemaining--;
		if (framesRemaining <= 0)
		{
			active = false;
			ZOOMING_OUT = false;
			MesonGLProjector projector = applet.getProjector(); 
			// The projector is synchronized only when all of these hold: the zoom did not start
			// with a double tap, a projector exists, the app is either not headless or headless in
			// presenter mode, and the projector is not in full-screen mode.
			if (!INITIATED_WITH_DOUBLE_TAP
					&& projector != null
					&& (((MesonApplet.HEADLESS_MODE && applet.isHeadlessPresenterMode()) || MesonApplet.HEADLESS_MODE == false))
					&& projector.getProjectorFullScreenMode() == false) 
			{
				projector.synchronize();
			}
			INITIATED_WITH_DOUBLE_TAP = false;
		}
	}

	/**
	 * Returns true while the zoom wants more frames. The screen size is stored before any early
	 * return so that startZoom can use it. The first enabled call only starts the zoom and does no
	 * pixel diff; later calls read pixel[0] and pixel[1], each frameW by frameH.
	 */
	public boolean compare(int width, int height, int[][] pixel, int frameW, int frameH, boolean enable, MesonGLRenderServer.Request request)
	{	
		screenWidth = width;
		screenHeight = height;

		if (active == false && enable == false)
			return false;

		// An active zoom winds down when it is disabled, or when the request is back at scale 1
		// and the zoom did not come from a double tap. Each such call advances finishZoom's
		// countdown by one.
		if (active == true && (enable == false
				|| (request.scale == 1 && !INITIATED_WITH_DOUBLE_TAP))
				)
		{
			finishZoom();
			return false;
		}

		if (active == false && enable == true)
		{
			startZoom(request);
			return true;
		}

		blackboard.getTimeMicros();

		previousPixels = pixel[0];
		currentPixels = pixel[1];
		frameWidth = frameW;
		frameHeight = frameH;
		
		// While zooming out, the dirty fields keep the values from the last scan.
		if (!ZOOMING_OUT)
		{
			computeDirtyRegion();
		}

		return animate(request);
	}

	private void computeDirtyRegion()
	{
		blackboard.getTimeMicros();
		
		dirtyMinX = Integer.MAX_VALUE;
		dirtyMinY = Integer.MAX_VALUE;
		dirtyMaxX = -Integer.MAX_VALUE;
		dirtyMaxY = -Integer.MAX_VALUE;

		{
			int index;
			int y, x;

			// Scans every frame pixel, so both arrays must hold at least frameWidth * frameHeight
			// entries.
			for (y = 0; y < frameHeight; y++)
			{
				for (x = 0; x < frameWidth; x++)
				{
					index = (y * frameWidth) + x;
					if (previousPixels[index] != currentPixels[index])
					{
						if (x < dirtyMinX)
							dirtyMinX = x;
						if (x > dirtyMaxX)
							dirtyMaxX = x;
						
						if (y < dirtyMinY)
							dirtyMinY = y;
						if (y > dirtyMaxY)
							dirtyMaxY = y;
					}
				}
			}
		}

		// If no pixel differed, dirtyMinX stays at its sentinel. Otherwise, for a 480x270 frame on
		// a 1920x1080 screen, frame x 100 maps to 100*1920/480 = 400, and a padding of 32 gives
		// 368.
		noChange = dirtyMinX == Integer.MAX_VALUE; 
		if (!noChange)
		{
			// scale from frame to screen coordinates
			dirtyMinX = (int) ((dirtyMinX * (float)screenWidth) / frameWidth);
			dirtyMinY = (int) ((dirtyMinY * (float)screenHeight) / frameHeight);
			dirtyMaxX = (int) ((dirtyMaxX * (float)screenWidth) / frameWidth);
			dirtyMaxY = (int) ((dirtyMaxY * (float)screenHeight) / frameHeight);

			// give a margin
			dirtyMinX -= padding;
			if (dirtyMinX < 0)
				dirtyMinX = 0;
			dirtyMinY -= padding;
			if (dirtyMinY < 0)
				dirtyMinY = 0;
			dirtyMaxX += padding;
			// The max edges clamp to screenWidth and screenHeight themselves, not to one less, so
			// a region touching the right edge gets dirtyWidth = screenWidth - dirtyMinX.
			if (dirtyMaxX > screenWidth)
				dirtyMaxX = screenWidth;
			dirtyMaxY += padding;
			if (dirtyMaxY > screenHeight)
				dirtyMaxY = screenHeight;

			dirtyWidth = dirtyMaxX - dirtyMinX;
			dirtyHeight = dirtyMaxY - dirtyMinY;
		}
	}
	
	// updates the target region and animates the request rectangle toward the view rectangle
	private boolean animate(MesonGLRenderServer.Request request)
	{
		// Nothing has changed since the zoom began. The request is left untouched for up to one
		// second after startTime, and then the finishZoom countdown starts.
		if (dirtyMinX == Integer.MAX_VALUE && !hasTarget && !ZOOMING_OUT)
		{
			long nowMicros = blackboard.getTimeMicros();
			
			float duration = 1000000.0F; // 1 second
			float progress = ((float) (nowMicros - startTime)) / duration;
			
			if (progress > 1)
				progress = 1;

			if (progress >= 1)
			{
				finishZoom();
				// active stays true until the countdown reaches zero, so later frames keep
				// returning through this branch.
				return active;
			}

			return true;
		}

		// When zooming out, the animation aims at the full screen and the target is ignored.
		if (ZOOMING_OUT)
		{
			viewRect.x = 0;
			viewRect.y = 0;
			viewRect.width = screenWidth;
			viewRect.height = screenHeight;
		}
		else if (animScale > 1.0f)
		{
			// the first changed region becomes the target
			if (targetRect.x == Integer.MAX_VALUE)
			{
				targetRect.x = dirtyMinX;
				targetRect.y = dirtyMinY;
				targetRect.width = dirtyWidth;
				targetRect.height = dirtyHeight;
				hasTarget = true;
				// The first region is only recorded here; the request is not changed on this
				// frame.
				return true;
			}

			// grow the target to include the latest changed region
			int currX1 = targetRect.x + targetRect.width;
			int currY1 = targetRect.y + targetRect.height;
			if (dirtyMinX < targetRect.x)
				targetRect.x = dirtyMinX;
			if (dirtyMinY < targetRect.y)
				targetRect.y = dirtyMinY;
			if (dirtyMaxX > currX1)
				currX1 = dirtyMaxX;
			targetRect.width = currX1 - targetRect.x;
			if (dirtyMaxY > currY1)
				currY1 = dirtyMaxY;
			targetRect.height = currY1 - targetRect.y;
			hasTarget = true;

			// This is the zoom needed to fit the target. For example, a 400x300 target on
			// 1920x1080 gives min(4.8, 3.6) = 3.6. If that is at least the requested scale, the
			// view keeps its size and pans; otherwise it is resized to fit.
			float targetScale = Math.min(screenWidth / (float)targetRect.width, screenHeight / (float)targetRect.height);
			if (targetScale >= requestScale)
				panViewToTarget(request);
			else
				fitViewToTarget(request);
		}

		// Progress is the elapsed microseconds since startZoom divided by one second, clamped to
		// 1.
		long nowMicros = blackboard.getTimeMicros();
		
		float duration = 1000000.0F; // 1 second
		float progress = ((float) (nowMicros - startTime)) / duration;

		if (progress > 1)
			progress = 1;		
		
		// With client-side animation, the destination view is sent directly. Otherwise the
		// rectangle is interpolated linearly; for example, startRect.x 0, viewRect.x 400 and
		// progress 0.5 give 200.
		if (CLIENTSIDE_ANIMATION)
		{
			request.rect.x = viewRect.x;
			request.rect.y = viewRect.y;
			request.rect.width = viewRect.width;
			request.rect.height = viewRect.height;
			// In both branches the scale is 1920 divided by the width that is sent, so a 960-wide
			// rectangle gives 2.
			request.scale = 1920 / (float)viewRect.width;
		}
		else
		{
			request.rect.x = startRect.x + (int) (progress * (viewRect.x - startRect.x));
			request.rect.y = startRect.y + (int) (progress * (viewRect.y - startRect.y));
			request.rect.width = startRect.width + (int) (progress * (viewRect.width - startRect.width));
			request.rect.height = startRect.height + (int) (progress * (viewRect.height - startRect.height));
			request.scale = 1920 / (float)request.rect.width;
		}
		
		if (progress >= 1)
		{
			finishZoom();
			return active;
		}

		return true;
	}

	/**
	 * Sizes viewRect around targetRect with 32 pixels of slack, falling back to the full screen if
	 * either dimension would exceed the screen. It then matches the screen's aspect ratio, caps
	 * the zoom at maxScale, and centers the view on the target inside the screen.
	 */
	private void fitViewToTarget(MesonGLRenderServer.Request request)
	{
		viewRect.width = targetRect.width + 32;
		if (viewRect.width > screenWidth)
		{
			viewRect.width = screenWidth;
			viewRect.height = screenHeight;
		}
		else
		{
			viewRect.height = targetRect.height + 32;
			if (viewRect.height > screenHeight)
			{
				viewRect.width = screenWidth;
				viewRect.height = screenHeight;
			}
		}
		
		float scaleX = screenWidth / (float)viewRect.width;
		float scaleY = screenHeight / (float)viewRect.height;
		
		float scale = Math.min(scaleX, scaleY);
		
		if (scale >= 1.0f)
		{
			// Below snapThreshold, the view snaps to the full screen, and setting animScale to 1
			// stops further target updates.
			if (scale < snapThreshold)
			{
				scale = 1.0f;
				animScale = 1.0f;
				viewRect.width = screenWidth;
				viewRect.height = screenHeight;
				viewRect.x = 0;
				viewRect.y = 0;
			}
			else // make sure aspect ratio is kept the same as original
			{
				// Example on 1920x1080 with maxScale 4: a 400x100 target gives a 432x132 view and
				// scale min(4.44, 8.18) = 4.44. That view is wider than the screen ratio, so width
				// becomes 1920/4 = 480 and height becomes 480/1.78 = 270.
				float targetAspect = screenWidth / (float)(screenHeight);
				float currAspect = viewRect.width / (float)viewRect.height;
				if (currAspect >= targetAspect) // wider than the screen, extend the height
				{
					if (scale > maxScale)
					{
						viewRect.width = (int) ((float)(screenWidth) / maxScale);
					}
					viewRect.height = (int) (viewRect.width / targetAspect);
				}
				else // taller than the screen, extend the width
				{
					if (scale > maxScale)
					{
						viewRect.height = (int) ((float)(screenHeight) / maxScale);
					}
					viewRect.width = (int) (viewRect.height * targetAspect);
				}
			}
		}

		// center on the target and keep inside the screen
		int dx = (viewRect.width - targetRect.width) / 2;
		// Continuing the example with target x 1000: dx = (480 - 400) / 2 = 40, so x = 960, which
		// is then clamped to keep the view inside the screen.
		viewRect.x = targetRect.x - dx;
		if (viewRect.x < 0)
			viewRect.x = 0;
		if (viewRect.x + viewRect.width > screenWidth)
			viewRect.x = screenWidth - viewRect.width;

		int dy = (viewRect.height - targetRect.height) / 2;
		viewRect.y = targetRect.y - dy;
		if (viewRect.y < 0)
			viewRect.y = 0;
		if (viewRect.y + viewRect.height > screenHeight)
			viewRect.y = screenHeight - viewRect.height;
	}

	/**
	 * Keeps the start rectangle's size and shifts it by the smallest amount that brings the
	 * target's edges inside. For example, a start x of 0 with width 960 and a target spanning 1000
	 * to 1200 moves x to 240.
	 */
	private void panViewToTarget(MesonGLRenderServer.Request request)
	{
		{
			viewRect.width = startRect.width;
			viewRect.height = startRect.height;
			
			viewRect.x = startRect.x;
			viewRect.y = startRect.y;

			// move the view just enough to contain the target
			if (targetRect.x < viewRect.x)
				viewRect.x = targetRect.x;
			else if (targetRect.x + targetRect.width > viewRect.x + viewRect.width)
				viewRect.x = targetRect.x + targetRect.width - viewRect.width;

			if (targetRect.y < viewRect.y)
				viewRect.y = targetRect.y;
			else if (targetRect.y + targetRect.height > viewRect.y + viewRect.height)
				viewRect.y = targetRect.y + targetRect.height - viewRect.height;
		}
	}
}
