/*
 * Shows a PDF as a horizontal strip of pages drawn with OpenGL inside the applet's canvas. open()
 * snapshots the canvas's existing mouse listeners, adds the toolbar and this viewer as listeners,
 * and starts a loading thread that feeds pages in through addPage. Each render() call draws a
 * background, lays out and animates the strip at virtualDesktopX/Y, draws the pages through an
 * area-averaging shader and a sharpen filter, then the toolbar. Mouse handlers move the strip and
 * pick the current page, while render reads the same fields. close() only sets a flag, and the
 * next render calls close(gl), which has the GL context that releasing pages needs.
 */
package com.brivorio.meson.gl.pdf;

import com.brivorio.meson.FastVector;
import com.brivorio.meson.gl.MesonGL2DCanvas;
import com.brivorio.meson.gl.MesonGLApplet;
import com.brivorio.meson.gl.MesonGLProjector;
import com.brivorio.meson.gl.MesonGLScreenFilter;
import com.brivorio.meson.gl.MesonGLShaders;
import com.brivorio.meson.gl.MesonGLWhiteboard;
import com.sun.opengl.util.j2d.TextRenderer;

import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.util.Vector;

import javax.media.opengl.GL;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLCanvas;

/**
 * A MesonGL2DCanvas PDF viewer that operates within a MesonGLApplet
 */
public class MesonGLPDFViewer extends MesonGL2DCanvas implements
		MouseListener, MouseMotionListener {
	/**
	 * Angle from the latest render; zero means unrotated, any other value swaps the oriented width
	 * and height, and its sign picks the mapping in translateEventForRotation.
	 */
	private double rotationAngle;
	
	/**
	 * When true, mouseDragged blends each drag offset with the previous one instead of following
	 * the pointer exactly.
	 */
	private boolean smoothDragging = true;
	
	/**
	 * GL passed to the current render call; renderPages draws with it.
	 */
	private GL renderGL;
	/**
	 * Viewport size from the latest render; layout, centering and mouse code all read these, so
	 * they stay zero until the first frame.
	 */
	private int viewWidth, viewHeight;
	
	/**
	 * Static, so every viewer shares one background colour; render draws it with its RGB parts and
	 * a fixed alpha of 1.
	 */
	public static float backgroundAlpha = 1.0f;
	public static float backgroundRed = 0.0f, backgroundGreen = 0.0f, backgroundBlue = 0.0f; /* default is black background */
	
	private String documentPath;
	/**
	 * Guards open, addPage and close(gl); the mouse handlers set it false briefly while forwarding
	 * whiteboard events to the applet.
	 */
	private boolean documentOpen;
	
	/**
	 * Listeners registered before open() added the toolbar and this viewer; the
	 * isHandled/isDragged helpers scan them to see whether another component took the event.
	 */
	private MouseListener[] originalMouseListeners;
	private MouseMotionListener[] originalMouseMotionListeners;
	
	private MesonGLPDFToolbar toolbar;
	/**
	 * While true, press and drag are ignored, and the next release clears it and returns.
	 */
	public boolean mouseEventHandledWithToolbar;
	
	/** Background thread for Ghostscript opening PDF file */
	public MesonGLGSThread gsThread;

	/** Background thread for loading pages */
	public MesonGLPDFLoadingThread loadingThread;
	
	/**
	 * Holds MesonGLPDFPage objects; page numbers are 1-based, so page n is element n-1, and
	 * currentPageNo 0 means no page has arrived yet.
	 */
	private Vector pages;
	private int currentPageNo;
	
	/**
	 * Pixels between neighbouring pages in the strip; boundary arrays put half of it on each side.
	 */
	private int pageGap = 10;
	private int topMargin = 0;
	private int bottomMargin = 0;
	/**
	 * Screen offset added to each page's strip position; stays at Integer.MAX_VALUE until a page
	 * change or drag sets it.
	 */
	private int virtualDesktopX = Integer.MAX_VALUE;  //starting offset of page strip in X dir
	private int virtualDesktopY = Integer.MAX_VALUE;  //starting offset of page in Y dir
	
	boolean thumbnailMode = true;
	
	private int scrollStartX, scrollEndY;
	private long scrollStartTime, scrollEndTime;
	private float flingVelocityX, flingVelocityY;

	private boolean closeRequested;
	
	public static float XXX_SCALE = 1.f;
	
	/**
	 * True after pageZoom switches to scale 1; isTap returns false and release skips snapping
	 * while it holds.
	 */
	private boolean zoomed;
	
	private int dragStartX, dragStartY;
	private int dragStartVirtualX, dragStartVirtualY;
	private long dragStartTime;
	
	/**
	 * Set when a press lands on a whiteboard stencil rect, so the following drag and release go to
	 * the applet instead of scrolling.
	 */
	private boolean whiteboardStencilPressed;
	
	/**
	 * Tells layoutPages to reset Y to topMargin and recenter X on the current page; layoutPages
	 * clears it once it has done so.
	 */
	public boolean currentPageChanged;
	
	private boolean loadingFinished;

	/**
	 * fitScale fits the tallest page to the available height; targetScale is 1 when zoomed in;
	 * scaleAnimating stays true for the whole zoomed period, so layoutPages does not overwrite
	 * currentScale with fitScale.
	 */
	private float fitScale = 1.f;
	private float currentScale = 1.f;
	private float targetScale = 1.f;
	private float startScale;
	private float thumbnailScale;
	private long zoomStartTime;
	private long zoomDuration = 200;
	private boolean zoomAnimating;
	private boolean scaleAnimating;
	private int availableHeight;

	/**
	 * Start and end offsets shared by the zoom animation and the snap scroll; whichever runs last
	 * owns them.
	 */
	private int targetVirtualX;
	private int zoomStartX, zoomStartY, zoomEndY;
	
	private long snapStartTime;
	private boolean snapScrolling;
	
	/**
	 * Set by setLoadingFinished for a two-page document and consumed by the next layoutPages.
	 */
	private boolean centerTwoPages;
	
    private boolean autoFit = true; //auto-fit PDF pages to viewport on render
				
	/** GLSL rendering */
	private MesonGLShaders shaders;
	/**
	 * Relative shader paths, built with the platform separator.
	 */
	private String areaAveragingShaderPath = 
		"shaders" + File.separator + "MesonPDFAreaAveraging.glsl";
	
	private MesonGLScreenFilter screenFilter;
	private String sharpenShaderPath = 
		"shaders" + File.separator + "MesonSharpenFilter.glsl";
	private boolean useScreenFilter = true;
	
	/** Vector of java.awt.Rectangle corresponding to stencil area in whiteboard */
	private FastVector whiteboardStencilRects = null;
	
	//draw error
	private boolean loadFailed;
	private String errorMessage = "PDF file not found or is not a valid format";
	
	/**
	 * Page edges from the end of the last render; null before the first render and empty once
	 * pages are cleared.
	 */
	private int[] renderedBoundariesX;
	private int[] renderedBoundariesY;
	
	/**
	 * Zero-based page that adjustPageToZoom aligns with, or -1 for none; pendingActivePageNo is
	 * applied only at the end of render, so the switch lines up with freshly computed boundaries.
	 */
	private int activePageNo;
	private int pendingActivePageNo = -1;
	
	long unusedTimestamp;
	
	/**
	 * Running drag offsets for smoothDragging; zero means not seeded yet.
	 */
	private float smoothedDx;
	private float smoothedDy;

	
	public MesonGLPDFViewer(MesonGLApplet app, GLAutoDrawable drawable,
			GLCanvas canvas) {
		super(app, drawable, canvas);
		
		pages = new Vector();
		
		// The toolbar must exist before resetState, because resetState calls into it.
		toolbar = new MesonGLPDFToolbar(this);
		
		resetState();
	}

	/**
	 * Returns page, scale and zoom fields to their state for a new document; open() calls it again
	 * before each load.
	 */
	private void resetState() {
		currentPageNo = 0;
		loadingFinished = false;
		fitScale = 1.f;
		targetScale = 1.f;
		currentScale = 1.f;
		zoomAnimating = false;
		scaleAnimating = false;
		zoomed = false;
		mouseEventHandledWithToolbar = false;
		autoFit = true;
		toolbar.setZoomButtonEnabled(true);
		thumbnailMode = true;
		activePageNo = -1;
		pages.clear();
	}

	/**
	 * Produces one left edge per page plus the right edge of the last page, each moved outward by
	 * half the gap. Example: pages at screen x 100–300 and 310–510 with gap 10 give [95, 305,
	 * 515].
	 */
	private synchronized int[] computePageBoundariesX() {
		if (pages.size() == 0)
			return new int[0];
		
		int[] boundaries = new int[pages.size() + 1];
		for (int i = 0; i < pages.size(); i++) {
			MesonGLPDFPage page = (MesonGLPDFPage) pages.elementAt(i);
			boundaries[i] = page.getScreenX0() - pageGap / 2;
			if (i == pages.size() - 1)
				boundaries[i + 1] = page.getScreenX1() + pageGap / 2;
		}
		return boundaries;
	}

	/**
	 * Two entries per page, top then bottom, so page i uses indices 2i and 2i+1.
	 */
	private synchronized int[] computePageBoundariesY() {
		int[] boundaries = new int[2 * pages.size()];
		for (int i = 0; i < pages.size(); i++) {
			MesonGLPDFPage page = (MesonGLPDFPage) pages.elementAt(i);
			boundaries[2 * i] = page.getScreenY0();
			boundaries[2 * i + 1] = page.getScreenY1();
		}
		return boundaries;
	}

	public int[] getRenderedPageBoundariesX() {
		return renderedBoundariesX;
	}

	public int[] getRenderedPageBoundariesY() {
		return renderedBoundariesY;
	}

	/** shift rect by the rendered position of the page to zoom */
	public void adjustPageToZoom(int pdfPageToZoom, int pdfPageToZoomX, int pdfPageToZoomY, Rectangle rect) {
		
		if (!documentOpen) return;
		
		// Both branches end with activePageNo equal to pdfPageToZoom, so -1 clears the active
		// page.
		if (pdfPageToZoom == -1)
			activePageNo = pdfPageToZoom;
		else if ((activePageNo != pdfPageToZoom)){
			activePageNo = pdfPageToZoom;
		}
		
	    // Moves rect by the gap between the page's rendered top-left and the origin the caller
	    // gave. Example: rendered left 95 and pdfPageToZoomX 40 make rect.x grow by 55.
	    if(activePageNo != -1 && getRenderedPageBoundariesX().length>activePageNo)
	    {
	   		rect.x += getRenderedPageBoundariesX()[activePageNo] - pdfPageToZoomX;
	   		rect.y += getRenderedPageBoundariesY()[2 * activePageNo] - pdfPageToZoomY;
	   	}
	}
	
	/**
	 * Only acts while a page is active; it queues the zero-based index of the new current page
	 * (the parameter shadows the field).
	 */
	private void markPendingPage(int currentPageNo) {
		if (activePageNo != -1) {
			pendingActivePageNo = currentPageNo - 1;
		}
	}

	/**
	 * Reports false when there is no boundary data or no active page; otherwise true once the
	 * active page's left edge is more than 50 px left of the view or its right edge more than 50
	 * px past viewWidth.
	 */
	public boolean isOutsideTheScreen() {
		
		if (renderedBoundariesX == null || renderedBoundariesX.length == 0 
				|| activePageNo == -1
				|| activePageNo + 1 >= renderedBoundariesX.length)
			return false;

		return renderedBoundariesX[activePageNo] < -50
				|| renderedBoundariesX[activePageNo + 1] > viewWidth + 50;
	}
	
	/** methods for rendering background color */
	public void setBackground(float a, float r, float g, float b) {	//alpha, r, g, b
		// Writes the static fields, so the change reaches every viewer.
		backgroundAlpha = a; 
		MesonGLPDFViewer.backgroundRed = r; 
		MesonGLPDFViewer.backgroundGreen = g; 
		backgroundBlue = b;
	}

	public void setThumbnailScale(float thumbnailScale) {
		this.thumbnailScale = thumbnailScale;
	}

	public void setThumbnailMode(boolean thumbnailMode) {
		this.thumbnailMode = thumbnailMode;
		// Flags a page change so the next layout recenters the strip.
		currentPageChanged = true;
	}

	public float getThumbnailScale() {
		return thumbnailScale;
	}

	public int getVirtualDesktopX() {
		return virtualDesktopX;
	}
	
	public int getVirtualDesktopY() {
		return virtualDesktopY;
	}

	public float getBackgroundAlpha() {
		return backgroundAlpha;
	}

	public void open(String documentPath) {
		// A second open while a document is shown is ignored; close(gl) has to run first.
		if (documentOpen) return;
		
		resetState();	
		
		// Drops a leading "file:" so the rest is used as a plain path, e.g. "file:docs/a.pdf"
		// becomes "docs/a.pdf".
		if (documentPath.startsWith("file:")) {
			documentPath = documentPath.substring(5);
		}
		
		/** Init flag */
		loadFailed = false;

		this.documentPath = documentPath;
		this.documentOpen = true;
		
		// The snapshot is taken before this viewer and its toolbar are added, so it holds only the
		// other listeners.
		originalMouseListeners = super.canvas.getMouseListeners();
		originalMouseMotionListeners = super.canvas.getMouseMotionListeners();
		super.canvas.addMouseListener(toolbar);
		super.canvas.addMouseListener(this);
		super.canvas.addMouseMotionListener(this);
		
		// Pages arrive later from this thread through addPage; gsThread is assigned outside this
		// class.
		loadingThread = new MesonGLPDFLoadingThread(this, documentPath);
		loadingThread.start();
	}
	
	/**
	 * Only sets a flag; render performs the real close after drawing the frame, where a GL is
	 * available for releasing page resources.
	 */
	public void close() {
		//deferred: the actual close happens on the next render
		closeRequested = true;
	}

	public boolean isCloseInitiated() {
		return closeRequested;
	}

	/**
	 * Unhooks the mouse listeners, cancels both background threads, releases every page with the
	 * GL, empties the list and zooms the projector out; gsThread must have been assigned by then.
	 */
	public void close(GL gl) {
		if (!documentOpen) return;
		
		documentOpen = false;
		super.canvas.removeMouseListener(toolbar);
		super.canvas.removeMouseListener(this);
		super.canvas.removeMouseMotionListener(this);
		
		loadingThread.cancel();
		
		gsThread.cancel();
		
		for (int i = 0; i < pages.size(); i++)
		{
			MesonGLPDFPage page = (MesonGLPDFPage)pages.elementAt(i);
			page.close(gl);
		}
		pages.removeAllElements();
		
		MesonGLProjector projector = super.app.getProjector();
		if (projector != null) {
			projector.zoomOut();
		}
	}

	/* Helper functions */
	private boolean isHandledByOriginalListeners() {
		// For a projector, both the static projector flag and its whiteboard's own flag count; for
		// a whiteboard, its static flag. Any flag set means true.
		for (int i = 0; i < originalMouseListeners.length; i++) {
			Object listener = originalMouseListeners[i];
			if (listener instanceof MesonGLProjector) {
				if (MesonGLProjector.mouseEventHandled) {
					return true;
				}
				if (((MesonGLProjector)listener).getWhiteboard().mouseEventHandled) {
					return true;
				}
			}
			if (listener instanceof MesonGLWhiteboard) {
				if (MesonGLWhiteboard.mouseEventHandled) {
					return true;
				}
			}
		}
		return false;
	}
	
	private boolean isDraggedByOriginalListeners() {
		// Same test as isHandledByOriginalListeners, over the motion listeners snapshot.
		for (int i = 0; i < originalMouseMotionListeners.length; i++) {
			Object listener = originalMouseMotionListeners[i];
			if (listener instanceof MesonGLProjector) {
				if (MesonGLProjector.mouseEventHandled) {
					return true;
				}
				if (((MesonGLProjector)listener).getWhiteboard().mouseEventHandled) {
					return true;
				}
			}
			if (listener instanceof MesonGLWhiteboard) {
				if (MesonGLWhiteboard.mouseEventHandled) {
					return true;
				}
			}
		}
		return false;
	}

	public void setLoadingFinished() {
		// Centering the pair needs exactly two pages and no rotation; the next layoutPages does
		// the shift.
		loadingFinished = true;
		//Auto-center if loading 2 pages at 0 rotation
		if(pages.size()==2 && rotationAngle==0) {
			centerTwoPages = true;
		}
		
	}

	public synchronized void addPage(MesonGLPDFPage page) {
		// Pages arriving after close are dropped; synchronized with render and the page navigation
		// methods that read the list.
		if (!documentOpen) return;
		
		pages.add(page);
		
		//automatically set current page to 1 if not set
		if (currentPageNo == 0) {
			currentPageNo = 1;
			currentPageChanged = true;
		}
	}
	
	public MesonGLPDFPage getPage(int pageNo) {
		// pageNo is 1-based; returns null only for an empty list, and an out-of-range number makes
		// Vector.elementAt throw.
		if (pages.size() == 0) return null;
		return (MesonGLPDFPage) pages.elementAt(pageNo-1);
	}
	
	public MesonGLPDFPage getCurrentPage() {
		if (pages.size() == 0) return null;
		return getPage(currentPageNo);
	}	

	public MesonGLPDFPage getFirstPage() {
		if (pages.size() == 0) return null;
		return (MesonGLPDFPage) pages.firstElement();
	}

	public MesonGLPDFPage getLastPage() {
		if (pages.size() == 0) return null;
		return (MesonGLPDFPage) pages.lastElement();
	}

	public void gsThreadFinished(int exitcode) {
		/** Signal to MesonGLPDFLoadingThread that Ghostscript has finished */
		loadingThread.gsThreadFinished();
		
		// A nonzero exit shows the error text on every render, and a helper thread requests the
		// deferred close after 2.5 s so the text stays visible that long.
		if (exitcode != 0) {
			System.err.println("Error opening PDF: " + documentPath);
			
			loadFailed = true;
			
			new Thread(new Runnable() {
				public void run() {
					try { Thread.sleep(2500); } catch (Exception ex) {}
					close();
				}
			}).start();
		}
	}		

	public void pageZoom() {
		// Zooming in animates toward scale 1, the pages' own render size; zooming out animates
		// back to fitScale and also scrolls Y back to topMargin.
		zoomed = !zoomed;
		
		startScale = currentScale;
		if (zoomed) {
			targetScale = 1.f;
		} else {
			targetScale = fitScale;
		}
		zoomStartTime = getTimeMillis();
		zoomAnimating = true;
		scaleAnimating = true;

		zoomStartX = virtualDesktopX;
		// The target offset is computed at the target scale, so the current page ends up centered
		// when the animation finishes.
		targetVirtualX = computeCenteredX(currentPageNo, targetScale);
		
		if (!zoomed) {
			/** Will re-align with page top margins, need to scroll Y-dir */
			zoomStartY = virtualDesktopY;
			zoomEndY = topMargin;
		}
		
	}
	
	private void updateZoomTarget() {
		//Realign targetVirtualX with new centerX
		targetVirtualX = (int) (-((viewWidth / 2 - zoomStartX) / targetScale * startScale) - viewWidth / 2);
	}
	
	/**
	 * Toggling back through pageZoom starts the zoom-out animation instead of jumping.
	 */
	private void resetZoomIfZoomed() {
		//Automatic toggle of zoom on page nav when already zoomed
		if (!zoomed) return;
		
		pageZoom();
		toolbar.setZoomButtonEnabled(true);
	}
	
	public synchronized void setCurrentPage(int pageNo) {

		currentPageNo = pageNo;
		currentPageChanged = true;
		
		virtualDesktopX = computeCenteredX(currentPageNo, currentScale);
		markPendingPage(currentPageNo);
	}
	
	public synchronized void pageHome() {
		currentPageNo = 1;
		currentPageChanged = true;
		
		// While zoomed, the zoom-out animation supplies the new X, so it is not set directly here.
		if (zoomed) {
			resetZoomIfZoomed();
		} else {
			virtualDesktopX = computeCenteredX(currentPageNo, currentScale);
		}
		markPendingPage(currentPageNo);
	}

	public synchronized void pageUp() {
		// Clamps at 1 and flags a change only when the page really moved; from page 1 the number
		// drops to 0 and is reset to 1 without a flag.
		currentPageNo--;
		if (currentPageNo <= 0) {
			currentPageNo = 1;
		} else {
			currentPageChanged = true;
		}
		
		resetZoomIfZoomed();
		markPendingPage(currentPageNo);
	}
	
	public synchronized void pageDown() {
		currentPageNo++;
		// Clamps at the last page; with an empty list the number drops to 0.
		if (currentPageNo > pages.size()) {
			currentPageNo = pages.size();
		} else {
			currentPageChanged = true;
		}
		
		resetZoomIfZoomed();
		markPendingPage(currentPageNo);
	}

	public synchronized void pageEnd() {
		currentPageNo = pages.size();
		currentPageChanged = true;
		
		if (zoomed) {
			resetZoomIfZoomed();
		} else if (currentPageNo > 0) {
			virtualDesktopX = computeCenteredX(currentPageNo, currentScale);
		}
		markPendingPage(currentPageNo);
	}
	
	public boolean isActive() {
		return documentOpen;
	}
	
	public int getCurrentPageNo()		{return currentPageNo;}
	
	public synchronized void render(GL gl, int viewWidth, int viewHeight, FastVector whiteboardStencilRects, double rotationAngle, boolean clientSide) {
		
		this.renderGL = gl;
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		this.whiteboardStencilRects = whiteboardStencilRects;
		this.rotationAngle = rotationAngle; 
		
		/** Modal background onto which PDF pages are drawn */
		saveGLstate(this.viewWidth, this.viewHeight, rotationAngle);
		// The stencil is prepared from the whiteboard rectangles and stencil testing enabled
		// before anything is drawn, so the background and pages are tested against it.
		MesonGLWhiteboard.prepareStencil(super.app, gl, this.viewWidth, this.viewHeight, whiteboardStencilRects);
		gl.glEnable(GL.GL_STENCIL_TEST);
		gl.glColor4f(backgroundRed, backgroundGreen, backgroundBlue, 1);
		// When rotated, the background is a swapped-size rect moved so it still covers the view:
		// for 1280x720 it is drawn at (280, -280) with size 720x1280.
		if (rotationAngle == 0)
			drawRect(gl, 0, 0, viewWidth, viewHeight);
		else
			drawRect(gl, (viewWidth-viewHeight)/2, -(viewWidth-viewHeight)/2, viewHeight, viewWidth);
		
		// Layout runs before drawing so every page has this frame's scale and position.
		layoutPages(clientSide);
		renderPages();
		
		/** Sharpen filter over the rendered pages */
		if (useScreenFilter && screenFilter == null) {
			screenFilter = new MesonGLScreenFilter(sharpenShaderPath, null, super.drawable, this.viewWidth, this.viewHeight);
		}
		if (useScreenFilter)
			screenFilter.render(this.viewWidth, this.viewHeight);
		
		/** Toolbar drawn last with default shader */
		if (clientSide)
		{
			MesonGLApplet.getClientSideToolbar().setPage(currentPageNo, pages.size());
			super.canvas.removeMouseListener(toolbar);
		}
		else
		{
			toolbar.setPageNo(currentPageNo, pages.size());
			toolbar.render(gl, viewWidth, viewHeight, rotationAngle);
		}
		
	
		if (loadFailed) {
			drawErrorMessage(gl, viewWidth, viewHeight);
		}
		
		restoreGLstate();

		/** Handle deferred close */
		if (this.closeRequested) {
			close(gl);
			this.closeRequested = false;
		}
		gl.glFinish();

		// IMPORTANT -- reset this, so we don't have conflicts with
		// black textures -- mixing textures
		gl.glDisable(GL.GL_TEXTURE_2D);
		gl.glBindTexture(GL.GL_TEXTURE_2D, 0);

		// Computed after layout and any close, so they reflect this frame; after a close they are
		// empty.
		renderedBoundariesX = computePageBoundariesX();
		renderedBoundariesY = computePageBoundariesY();

		if (pendingActivePageNo != -1) {
			activePageNo = pendingActivePageNo;
			pendingActivePageNo = -1;
		}
	}
	
	
	

	private TextRenderer textRenderer;
	/**
	 * Created on first use with a bold 50-point font, antialiasing and fractional metrics, then
	 * reused.
	 */
	private void drawErrorMessage(GL gl, int viewWidth, int viewHeight) {
		if (textRenderer == null) {
			textRenderer = new TextRenderer(new Font("Helvetica", Font.BOLD, 50), true, true);
		}		
		textRenderer.beginRendering(viewWidth, viewHeight);
		textRenderer.setColor(.8f, .8f, .8f, 1);
		String message = errorMessage;
		int strWidth = textRenderer.getBounds(message).getBounds().width;
		int strHeight = textRenderer.getBounds(message).getBounds().height;		
		// Places the text so its bounds are centered in the viewport.
		textRenderer.draw(message, (viewWidth-strWidth)/2, (viewHeight-strHeight)/2);
		textRenderer.endRendering();		
	}
	
	/** rotationAngle alters width and height */
	private int getOrientedWidth() {
		if(rotationAngle==0)
			return viewWidth;
		else
			return viewHeight;
	}
	private int getOrientedHeight() {
		if(rotationAngle==0)
			return viewHeight;
		else
			return viewWidth;
	}
	

	/** Layout separate pages with an inter-page gap and update scale and scroll animations */
	private void layoutPages(boolean clientSide) {
		// fitScale is the available height over the tallest render height. Example: oriented
		// height 800 minus a 60 px toolbar gives 740; a tallest page of 1480 gives 0.5. With no
		// pages the divisor is 0 and the float result is infinity.
		if (autoFit) {
			float currScale = fitScale;
			
			//Look for max page height in PDF
			int maxPageHeight = 0;
			for (int i = 0; i < pages.size(); i++)
			{
				MesonGLPDFPage page = (MesonGLPDFPage)pages.elementAt(i);
				if (page.getRenderHeight() > maxPageHeight)
					maxPageHeight  = page.getRenderHeight();
			}
			
			if (clientSide) {
				availableHeight = getOrientedHeight() - topMargin - bottomMargin;
			}
			else {
				availableHeight = getOrientedHeight() - topMargin - bottomMargin - toolbar.getHeight();  //toolbar offset
			}
			
			fitScale = (float)availableHeight / maxPageHeight;
			
			
			//Scale to view width if view is portrait and page higher than wide 
			if ((getOrientedWidth()<getOrientedHeight()) && 
					getFirstPage() != null && 
					getFirstPage().getRenderWidth()*fitScale>getOrientedWidth()
					&& getFirstPage().getRenderWidth()<getFirstPage().getRenderHeight()) {
				//Fit allowing for pageGap on both sides
				int maxVisualWidth = getOrientedWidth() - 2*pageGap;
				fitScale = (float)maxVisualWidth / getFirstPage().getRenderWidth();
			}
			
			// A change of fitted scale, including the first frame where fitScale starts at 1,
			// recenters the current page.
			if (pages.size() > 0 && currScale != fitScale) {
				/** Viewport changed - guarantee that current page to be centered */
				virtualDesktopX = computeCenteredX(currentPageNo, currentScale);
			}
		}

		// Outside a zoom and its animations, the scale always follows the fitted value.
		if (!scaleAnimating) {
			currentScale = fitScale;
		}

		// Scale moves linearly over zoomDuration (200 ms). Example: 0.5 toward 1 at dt 100 gives
		// 0.75; past the duration it snaps to the target, and only a zoom-out ends scaleAnimating
		// and flags a recenter.
		if (zoomAnimating && currentScale != targetScale) {
			long dt = getTimeMillis() - zoomStartTime;
			if (dt > zoomDuration) {
				currentScale = targetScale;
				
				virtualDesktopX = targetVirtualX;
				
				if (!zoomed) {
					currentPageChanged = true;
					scaleAnimating = false;
				}
				
				zoomAnimating = false;
			} else {
				float a = (float) dt / zoomDuration;
				currentScale = startScale + a * (targetScale - startScale);
			}

			//Scroll in X dir only if not DONE zooming
			if (zoomAnimating && (virtualDesktopX!=targetVirtualX))
			{
				float a = (float) dt / zoomDuration;
				virtualDesktopX = (int) (zoomStartX + a * (targetVirtualX - zoomStartX) + 0.5f);
			}
			
			//Scroll in Y dir only if not DONE zooming and we're zooming out
			if (zoomAnimating && !zoomed && (virtualDesktopY!=zoomEndY))
			{
				float a = (float) dt / zoomDuration;
				virtualDesktopY = (int) (zoomStartY + a * (zoomEndY - zoomStartY) + 0.5f);
			}			
		}

		// Uses the same 200 ms linear timing as the zoom, moving Y toward zoomEndY and X toward
		// targetVirtualX.
		if (snapScrolling) {
			long dt = getTimeMillis() - snapStartTime;
			if (dt > zoomDuration) {
				virtualDesktopY = zoomEndY;
				virtualDesktopX = targetVirtualX;
				snapScrolling = false;
			} else {
				float a = (float) dt / zoomDuration;
				virtualDesktopY = (int) (zoomStartY + a * (zoomEndY - zoomStartY) + 0.5f);
				if (virtualDesktopX != targetVirtualX) {
					virtualDesktopX = (int) (zoomStartX + a * (targetVirtualX - zoomStartX)
							+ 0.5f);
				}
			}
		}

		
		int newY = topMargin;
		// Runs after the animations, so a page change overrides any animated Y.
		if (currentPageChanged) {
			/** Reset top (new page) */
			virtualDesktopY = newY;
		}

		// Pages go left to right from x 0, each one scaled width plus gap after the last, and are
		// centered in availableHeight; for 740 px available and a 700 px page, y is 20. When
		// rotated, the centering is shifted by -(viewWidth - viewHeight) first.
		int x0 = 0;
		for (int i = 0; i < pages.size(); i++)
		{
			MesonGLPDFPage page = (MesonGLPDFPage)pages.elementAt(i);
			// Every page gets the current scale applied.
			page.setScale(currentScale);
			
			page.setX(x0);
			x0 += page.getScaledRenderWidth() + pageGap;
			
			int vertshift = 0;
			if (rotationAngle!=0)
				vertshift = -(viewWidth-viewHeight);
			page.setY((vertshift + availableHeight - page.getScaledRenderHeight()) / 2);
		}

		// Centers the current page: viewWidth 1000 with the page at x 520, width 500 gives 500 -
		// 770 = -270. A page wider than the view gets its left edge placed pageGap in from the
		// screen edge.
		if ((currentPageChanged || centerTwoPages) && currentPageNo > 0 && pages.size() > 0) {
			MesonGLPDFPage currPage = (MesonGLPDFPage) pages.elementAt(currentPageNo - 1);
			
			//centered on view
			int newX = viewWidth / 2 - (currPage.getX() + currPage.getScaledRenderWidth() / 2);
			
			//if wider than screen, then align with left edge of screen
			if (currPage.getScaledRenderWidth() > viewWidth) {
				newX = -currPage.getX() + pageGap;
			}
			
			//reset X only if page has changed, we don't want to overwrite dragging
			virtualDesktopX = newX;
			currentPageChanged = false;
			
			// If both pages fit side by side, shifting left by half the current page's width plus
			// half the gap puts the gap between them at the view center.
			if (centerTwoPages){
				if (
					( ( (MesonGLPDFPage)pages.elementAt(0)).getScaledRenderWidth() +
						( (MesonGLPDFPage)pages.elementAt(1)).getScaledRenderWidth() ) <viewWidth) {
					virtualDesktopX -= (currPage.getScaledRenderWidth()/2)+(pageGap/2);
				}
				centerTwoPages = false;
			}
				
		}

	}

	/**
	 * Also writes X positions for pages up to the current one at the given scale, which
	 * layoutPages later overwrites. A page wider than the view lands pageGap from the left edge,
	 * or, for the last page during a snap scroll, with its right edge pageGap from the right edge.
	 * Compound assignment truncates each float step.
	 */
	private int computeCenteredX(int currentPageNo, float scale) {
		int x0 = 0;
		for (int i = 0; i < currentPageNo - 1; i++) {
			MesonGLPDFPage page = (MesonGLPDFPage) pages.elementAt(i);
			page.setX(x0);
			x0 += scale * page.getRenderWidth() + pageGap;
		}
		MesonGLPDFPage page = (MesonGLPDFPage) pages.elementAt(currentPageNo - 1);
		page.setX(x0);
		int newX = viewWidth / 2 - (int) (x0 + scale * page.getRenderWidth() / 2.f);
		
		if (scale * page.getRenderWidth() > viewWidth) {
			if (currentPageNo == pages.size() && snapScrolling) {
				newX -= (scale * page.getRenderWidth() - viewWidth) / 2.f + pageGap;
			} else {
				newX += (scale * page.getRenderWidth() - viewWidth) / 2.f + pageGap;
			}
		}
		return newX;
	}
	
	
	/** Starts an animated scroll, snapping to the first or last page when scrolled past them */
	private synchronized void beginSnapScroll() {
		// An empty document has no first page to snap to.
		if (pages.size() == 0) {
			return;
		}
		int centerX = viewWidth / 2;

		// By default the target is the present offset, so X moves only when one of the checks
		// below picks an end page.
		targetVirtualX = virtualDesktopX;
		zoomStartX = virtualDesktopX;
		snapScrolling = true;
		
		/**
		 * Scroll to the first page if it has moved past the center of the
		 * viewport, or to the last page if it has moved before the center;
		 * otherwise keep the current X offset
		 */

		if (!zoomed) {
			// Snaps to the first page when its left edge is right of where a centered first page
			// would start (at fitScale), or, for a wide page, right of pageGap.
			boolean adjusted = false;
			MesonGLPDFPage page = getFirstPage();
			if (page.getScaledRenderWidth() < viewWidth) {
				if (virtualDesktopX + page.getX() > centerX
						- fitScale * page.getRenderWidth() / 2.f) {
					targetVirtualX = computeCenteredX(1, currentScale);
					adjusted = true;
				}
			} else if (virtualDesktopX + page.getX() > pageGap) {
				targetVirtualX = computeCenteredX(1, currentScale);
				adjusted = true;
			}

			if (!adjusted) {
				// Otherwise snaps to the last page when its middle is left of center, or, for a
				// wide page, when its right edge is inside the view.
				page = getLastPage();
				if (page.getScaledRenderWidth() < viewWidth) {
					if (virtualDesktopX + page.getX() + page.getScaledRenderWidth() / 2 < centerX) {
						targetVirtualX = computeCenteredX(pages.size(), currentScale);
					}
				} else if (virtualDesktopX + page.getX() + page.getScaledRenderWidth() < viewWidth) {
					targetVirtualX = computeCenteredX(pages.size(), currentScale);
				}
			}
		}
		
		zoomStartY = virtualDesktopY;
		// Zoomed snaps center the current page vertically by its unscaled height; otherwise Y
		// returns to topMargin.
		if (zoomed) {
			//Realign vertically when zooming
			MesonGLPDFPage page = (MesonGLPDFPage) pages.elementAt(currentPageNo - 1);
			zoomEndY = viewHeight/2 - page.getRenderHeight() / 2;
		} else {
			zoomEndY = topMargin;
		}
		
		snapStartTime = getTimeMillis();
	}
	
	private void updateCurrentPageFromScroll() {
		// Picks the page whose span, including the following gap, contains the view center; a
		// first page still right of center gives 1 and no match gives the last page. It does not
		// flag a change, so the strip is not recentered.
		int centerX = viewWidth / 2;
		for (int i = 0; i < pages.size(); i++) {
			MesonGLPDFPage page = (MesonGLPDFPage) pages.elementAt(i);
			int x0 = virtualDesktopX + page.getX();
			if (i == 0) {
				if (x0 > centerX) {
					currentPageNo = 1;
					return;
				}
			}
			int x1 = x0 + page.getScaledRenderWidth() + pageGap;
			if (x0 <= centerX && x1 >= centerX) {
				currentPageNo = i + 1;
				return;
			}
		}
		currentPageNo = pages.size();
	}

	/** Wires and GL call to be made at every render */
	private void renderPages() {
		// Built once, with the first viewport baked in as float defines, such as "#define
		// VIEWPORT_WIDTH 1280.0" for width 1280.
		if (shaders == null) {
			shaders = new MesonGLShaders(super.drawable);
			shaders.setShaderFilename(this.areaAveragingShaderPath);
			shaders.addPreprocStatement("#define VIEWPORT_WIDTH " + 1.f*viewWidth);
			shaders.addPreprocStatement("#define VIEWPORT_HEIGHT " + 1.f*viewHeight);
			shaders.load();
		}
		shaders.enable();
		
		for (int i = 0; i < pages.size(); i++)
		{
			MesonGLPDFPage page = (MesonGLPDFPage)pages.elementAt(i);
			page.render(renderGL, shaders, viewWidth, viewHeight, rotationAngle);
		}
		
		shaders.disable();
	}
	
	/******** MouseListener methods ****************************************/
	public void mousePressed(MouseEvent e) {
		// The stencil test uses raw event coordinates; isActive() reports false while the applet
		// handles the press.
		if (isOnWhiteboardStencil(e)) {
			whiteboardStencilPressed = true;
			documentOpen = false;			
			super.app.mousePressed(e);
			documentOpen = true;
			return;
		}
		if (isHandledByOriginalListeners()) return;
		
		if (mouseEventHandledWithToolbar) return;
		
		// Rotated first, so the drag start is stored in the same space as later drag events.
		translateEventForRotation(e);

		dragStartX = e.getX();
		dragStartY = e.getY();
		dragStartVirtualX = virtualDesktopX;
		dragStartVirtualY = virtualDesktopY;
		dragStartTime = getTimeMillis();
		
		// Zeroing makes the first drag event seed the smoothing with its raw offset.
		if (smoothDragging) {
			smoothedDx = 0;
			smoothedDy = 0;
		}
	}

	public void mouseReleased(MouseEvent e) {
		if (whiteboardStencilPressed) {
			whiteboardStencilPressed = false;
			documentOpen = false;
			super.app.mouseReleased(e);
			documentOpen = true;
			return;
		}
		if (isHandledByOriginalListeners()) return;
		
		if (mouseEventHandledWithToolbar) {
			mouseEventHandledWithToolbar = false;
			return;
		}
		
		translateEventForRotation(e);

		// Updated before the tap and swipe tests, so a swipe steps from the page under the center.
		updateCurrentPageFromScroll();
		// A tap on a page makes it current, and the change flag recenters it; a tap beside the
		// pages falls through to the snap.
		if (isTap(e)) {
			boolean tapOnPage = selectPageAt(e);
			if (tapOnPage) {
				return;
			}

		} else if (isSwipe(e)) {
			boolean handled = handleSwipe(e);
			if (handled) return;
			/** else restore the drag start position and snap */
			
			virtualDesktopX = dragStartVirtualX;
			virtualDesktopY = dragStartVirtualY;
		}
		
		if (!zoomed) {
			beginSnapScroll();
		}
	}

	public void mouseClicked(MouseEvent e) {
		
	}

	public void mouseExited(MouseEvent e) {}

	public void mouseEntered(MouseEvent e) {}
	
	/******** MouseMotionListener methods ****************************************/
	public void mouseDragged(MouseEvent e) {
		if (whiteboardStencilPressed) {
			documentOpen = false;
			super.app.mouseDragged(e);
			documentOpen = true;
			return;
		}
		if (isDraggedByOriginalListeners()) return;
		
		if (mouseEventHandledWithToolbar) return;
		
		translateEventForRotation(e);

		// Each offset is 0.8 of the previous smoothed one plus 0.2 of the raw one: smoothed 100
		// and raw 150 give 110. A smoothed value of exactly 0 is reseeded with the raw offset.
		if (smoothDragging) {
			float dx = e.getX() - dragStartX;
			float dy = e.getY() - dragStartY;

			if (smoothedDx == 0) {
				smoothedDx = dx;
				smoothedDy = dy;
			} else {
				final float alpha = .8f;
				dx = alpha * smoothedDx + (1 - alpha) * dx;
				dy = alpha * smoothedDy + (1 - alpha) * dy;
				smoothedDx = dx;
				smoothedDy = dy;
			}

			virtualDesktopX = dragStartVirtualX + (int) (dx + 0.5f);
			virtualDesktopY = dragStartVirtualY + (int) (dy + 0.5f);
		} else {
			virtualDesktopX = dragStartVirtualX + (e.getX() - dragStartX);
			virtualDesktopY = dragStartVirtualY + (e.getY() - dragStartY);
		}

		/** Update page number from the current scroll position */
		updateCurrentPageFromScroll();
	}
	
	
	public void mouseMoved(MouseEvent e) {
	}	
	

	/******** Helper methods ****************************************/
	private boolean isOnWhiteboardStencil(MouseEvent e) {
		// Checks the rectangles from the latest render; none passed means no stencil hit.
		if (whiteboardStencilRects == null) return false;
		
		int x = e.getX();
		int y = e.getY();
		for (int i = 0; i < whiteboardStencilRects.size(); i++) {
			Rectangle rect = (Rectangle) whiteboardStencilRects.get(i);
			if (rect.contains(x,y)) return true;
		}
		return false;
	}

	
	private boolean isTap(MouseEvent e) {
		// A tap is never reported while zoomed; otherwise it needs a release within 1000 ms and
		// under 30 px of movement on each axis.
		if (zoomed) return false;
		
		long elapsed = getTimeMillis() - dragStartTime;
		if (elapsed > 1000) {
			return false;
		}
		int x = e.getX();
		int y = e.getY();
		if (Math.abs(x - dragStartX) < 30 && Math.abs(y - dragStartY) < 30) {
			return true;
		}
		return false;
	}
	/**
	 * The first page, in page order, that reports the point as on it becomes current.
	 */
	private boolean selectPageAt(MouseEvent e) {
		int x = e.getX();
		int y = e.getY();
		
		for (int i = 1; i <= pages.size(); i++) {
			MesonGLPDFPage page = getPage(i);
			if (page.mouseOnPage(x, y)) {
				currentPageNo = i;
				currentPageChanged = true;
				return true;
			}
		}
		return false;
	}



	/**
	 * Needs more than 75 px of horizontal movement within 500 ms; vertical movement is ignored.
	 */
	private boolean isSwipe(MouseEvent e) {
		//assume swipe once drag exceeds a threshold
		long elapsed = getTimeMillis() - dragStartTime;
		if (elapsed > 500) {
			return false;
		}
		int x = e.getX();
		e.getY();
		if (Math.abs(x - dragStartX) > 75) {
			return true;
		}
		return false;
	}
	
	/**
	 * A leftward swipe released on a page goes to the next page, a rightward one to the previous.
	 * At either end it flags a recenter and returns false, and a release off every page also
	 * returns false.
	 */
	private boolean handleSwipe(MouseEvent e) {
		int x = e.getX();
		int y = e.getY();
		
		for (int i = 1; i <= pages.size(); i++) {
			MesonGLPDFPage page = getPage(i);
			if (page.mouseOnPage(x, y)) {
				if (x < dragStartX) {
					if (currentPageNo >= pages.size()) {
						currentPageChanged = true;
						return false;
					}					
					pageDown();					
				} else {
					if (currentPageNo <= 1) {
						currentPageChanged = true;
						return false;
					}
					pageUp();
				}
				return true;
			}
		}
		return false;
	}
	
	/******** Maps event coordinates into the rotated view *************/
	private void translateEventForRotation(MouseEvent e){
		
		if(rotationAngle==0)
			return;
		int srcX = e.getX();
		int srcY = e.getY();
		// translatePoint is relative, so the point is moved to the origin first. Positive angles
		// map (x, y) to (viewHeight - y, x): (100, 50) with viewHeight 720 becomes (670, 100);
		// negative angles map to (y, viewWidth - x).
		e.translatePoint(-srcX, -srcY);
		if (rotationAngle>0)
			e.translatePoint(viewHeight-srcY, srcX);
		else if (rotationAngle<0)
			e.translatePoint(srcY, viewWidth-srcX);			
	}

	/**
	 * The applet's microsecond clock divided down to milliseconds; every animation and gesture
	 * timing uses it.
	 */
	private long getTimeMillis() {
		return super.app.getTimeMicros() / 1000;
	}

}
