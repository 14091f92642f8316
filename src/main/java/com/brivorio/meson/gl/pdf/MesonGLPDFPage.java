/*
 * Loads one page image from a file on a background thread and draws it through OpenGL, as a
 * linear-filtered base texture and, for full-resolution pages, a rectangle texture drawn through a
 * shader on top of it. setFile and setVisible start the loader thread through startLoading. load
 * reads the file and records the page size, and for pages near the viewer's current page it grabs
 * pixels into a shared int array, with PDFPixelGrabber recording how many rows are decoded. render
 * runs on the GL thread, creates or updates textures from that array, clears the loading flag once
 * the grabbed pixels are uploaded, and draws a quad at the viewer's desktop offset plus the page
 * offset. State is shared between the two threads through fields and methods synchronized on the
 * page.
 */
package com.brivorio.meson.gl.pdf;

import com.brivorio.meson.gl.MesonGLGraphicMemory;
import com.brivorio.meson.gl.MesonGLShaders;
import com.brivorio.ui.ImageLoadObserver;

import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.PixelGrabber;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.IntBuffer;

import javax.media.opengl.GL;

public class MesonGLPDFPage implements Runnable {

    /**
     * When true, the shader texture is created with GL_COMPRESSED_RGB and the tracker is given a
     * third of the page width; when false it is created as plain RGB8.
     */
    private boolean rgbMode = true;

    private int pageNumber; // starts at 1
    private MesonGLPDFViewer viewer;

    /**
     * Written by the loader thread and read by render on the GL thread; holds packed pixels of
     * pageWidth by pageHeight, and is null when not loaded or freed.
     */
    private volatile int[] pixels;

    private File file;
    private boolean thumbnail;
    private int pageWidth, pageHeight;
    private int fullWidth, fullHeight;
    /**
     * Only set when loading for a thumbnail: the image size divided by the viewer's thumbnail
     * scale, rounded to the nearest pixel.
     */
    private int thumbWidth, thumbHeight;

    private int origWidth, origHeight;
    /**
     * Multiplies the render size, with rounding to the nearest pixel in getScaledRenderWidth and
     * getScaledRenderHeight.
     */
    private float scale = 1.0f;
    /**
     * Offsets of the page from the viewer's virtual desktop origin, in screen pixels.
     */
    private int offsetX, offsetY;

    /**
     * One-element arrays because glGenTextures and glDeleteTextures take an array; a name of 0
     * means no texture exists.
     */
    private int[] baseTexture = new int[1];
    private int[] shaderTexture = new int[1];
    /**
     * Set by load for full-resolution pages so the next render pushes pixels even when the row
     * counts already look complete.
     */
    private boolean needsUpload;
    private boolean visible;
    private boolean fileChanged;
    private boolean resolutionKnown;
    private Thread loaderThread;
    private boolean loading;
    /**
     * Set once grabPixels returns; render clears it together with loading after the next upload,
     * so loading stays true until the finished pixels reach the GPU.
     */
    private boolean pixelsReady;
    private boolean firstLoad = true;

    /**
     * Pixel grabber that also records how far decoding has got, so render can upload a partly
     * decoded page.
     */
    class PDFPixelGrabber extends PixelGrabber {

        public PDFPixelGrabber(Image img, int x, int y, int w, int h, int[] pix, int off, int scansize) {
            super(img, x, y, w, h, pix, off, scansize);
        }

        /**
         *
         * This function is overriden so we can track the rows which have been decoded.
         */
        public void setPixels(int srcX, int srcY, int srcW, int srcH,
                              ColorModel model, int[] pixels, int srcOff,
                              int srcScan) {
            super.setPixels(srcX, srcY, srcW, srcH, model, pixels, srcOff, srcScan);
            // Holds the bottom edge of the latest block rather than a maximum; a block starting at
            // row 40 with 10 rows gives 50.
            decodedRows = srcY + srcH;
        }
    }

    private PDFPixelGrabber pixelGrabber;
    /**
     * Written from the image decoding thread; render takes one snapshot of it per call.
     */
    private int decodedRows;
    /**
     * Rows already pushed to the texture, compared against pageHeight by isFullyUploaded.
     */
    private int uploadedRows;
    /**
     * Screen rectangle from the last render, used for hit testing; given zero size when the page
     * is not drawn.
     */
    private Rectangle screenBounds = new Rectangle();

    public boolean isThumbnailTextureLoaded()
    {
        return thumbnailTextureLoaded;
    }

    /**
     * this.file starts null, so setFile marks the file as changed, but visible is still false and
     * no loading starts until setVisible(true).
     */
    public MesonGLPDFPage(MesonGLPDFViewer viewer, int pageNumber, File file) {
        this.viewer = viewer;
        this.pageNumber = pageNumber;
        setFile(file, true);
    }

    public int getScreenX0() { return viewer.getVirtualDesktopX() + offsetX; }
    public int getScreenX1() { return viewer.getVirtualDesktopX() + offsetX + getScaledRenderWidth(); }
    public int getScreenY0() { return viewer.getVirtualDesktopY()+ offsetY;  }
    public int getScreenY1() { return viewer.getVirtualDesktopY()+ offsetY + getScaledRenderHeight();  }

    /**
     * Uses the bounds recorded by the last render, so a page that was culled or left its window
     * never matches.
     */
    public boolean mouseOnPage(int screenX, int screenY) {
        return screenBounds.contains(screenX, screenY);
    }

    public boolean isThumbnail() { return thumbnail; }

    public boolean isResolutionKnown() { return resolutionKnown; }

    /**
     * Must run on the GL thread with the context current; each texture is unregistered from the
     * memory tracker before it is deleted and its name reset to 0.
     */
    public void close(GL gl)
    {
      if (shaderTexture[0] != 0)
      {
        MesonGLGraphicMemory.tracker.delTexture(shaderTexture[0]);
        gl.glDeleteTextures(1, shaderTexture, 0);
        shaderTexture[0] = 0;
      }
      if (baseTexture[0] != 0)
      {
        MesonGLGraphicMemory.tracker.delTexture(baseTexture[0]);
        gl.glDeleteTextures(1, baseTexture, 0);
        baseTexture[0] = 0;
      }
      pixels = null;
    }

    public int getPageNumber() { return pageNumber; }
    public int getPageWidth() { return pageWidth; }
    public int getPageHeight() { return pageHeight; }

    /**
     * In viewer thumbnail mode, or for a full-resolution page of known size, the full size is
     * used; otherwise the scaled thumbnail size is used.
     */
    public int getRenderHeight() {
        if (viewer.thumbnailMode) return fullHeight;
        if (thumbnail == false && resolutionKnown)
            return fullHeight;
        else
            return thumbHeight;
    }

    public int getRenderWidth() {
        if (viewer.thumbnailMode) return fullWidth;
        if (thumbnail == false && resolutionKnown)
            return fullWidth;
        else
            return thumbWidth;
    }

    public void setScale(float s) { scale = s; }

    /**
     * Rounds half up: scale 0.5 and width 1001 give (int)(500.5 + 0.5) = 501.
     */
    public int getScaledRenderWidth() { return (int)(scale*getRenderWidth()+0.5f); }
    public int getScaledRenderHeight() { return (int)(scale*getRenderHeight()+0.5f); }

    public void setX(int x) { offsetX = x; }
    public void setY(int y) { offsetY = y; }
    public int getX() { return offsetX; }
    public int getY() { return offsetY; }

    /**
     * Becoming visible starts a load when needed; becoming invisible frees the pixel array only if
     * the base texture already holds the thumbnail and no load is running.
     */
    public synchronized void setVisible(boolean b) {
        visible = b;
        if (visible) {
            if (thumbnail) {
              if (!thumbnailTextureLoaded || fileChanged) {
                uploadedRows = 0;
                startLoading();
              }
            } else {
              // A full-resolution page reloads only after a file change, or when it has no pixels
              // and no loader thread is alive.
              if (fileChanged || (pixels == null && loaderThread == null)) {
                uploadedRows = 0;
                startLoading();
              }
            }
        } else {
            if (thumbnailTextureLoaded && !loading) {
              pixels = null; // free up memory
            }
        }
    }

    /**
     * Files are compared by reference, so passing the same File object does not reload, though the
     * pixel array is dropped either way; b sets whether this is a thumbnail.
     */
    public synchronized void setFile(File file, boolean b) {
        fileChanged = this.file != file;
        this.file = file;
        thumbnail = b;
        pixels = null;
        if (fileChanged)
        {
            resolutionKnown = false;
            decodedRows = 0;
            uploadedRows = 0;
            if (visible)
            {
                startLoading();
            }
        }
    }

    /**
     * The loading flag keeps a second thread from starting; fileChanged is cleared here so the
     * next setVisible does not start another load for the same file.
     */
    private void startLoading()
    {
        if (loading) return;
        loading = true;
        fileChanged = false;
        loaderThread = new Thread(this);
        loaderThread.start();
    }

    /**
     * Thumbnails stay loaded within 6 pages of the current page and full pages within 2; with
     * current page 10, full pages 8 to 12 qualify.
     */
    private boolean isNearCurrentPage() {
        return (Math.abs(pageNumber-viewer.getCurrentPageNo()) <= (thumbnail?6:2));
    }

    private void clearScreenBounds() {
        screenBounds.width = 0;
        screenBounds.height = 0;
    }

    /**
     * The base texture is always drawn; the shader texture goes on top only for a full-resolution
     * page of known size outside viewer thumbnail mode.
     */
    public synchronized void render(GL gl, MesonGLShaders shader, int screenWidth, int screenHeight, double rotationAngle) {
        render(gl, shader, screenWidth, screenHeight, baseTexture, rotationAngle);
        if (viewer.thumbnailMode == false && resolutionKnown && thumbnail == false) {
            render(gl, shader, screenWidth, screenHeight, shaderTexture, rotationAngle);
        }
    }

    private boolean thumbnailTextureLoaded = false;

    /**
     * Creates, updates and draws one of the two textures; the texture argument must be baseTexture
     * or shaderTexture, which are told apart by identity.
     */
    public synchronized void render(GL gl, MesonGLShaders shader, int screenWidth, int screenHeight, int[] texture, double rotationAngle) {
				// A local snapshot keeps the upload height and the new uploadedRows equal even if
				// the grabber advances during this call.
				int decodedRows = this.decodedRows;

        boolean nearby = isNearCurrentPage();
        // Visibility is recomputed every frame from the distance to the current page, which is
        // what starts loads and frees memory as the current page moves.
        setVisible(nearby);
        // Leaving the window deletes only the shader texture; the base texture stays so the page
        // can still be drawn small.
        if (visible == false && texture == shaderTexture) { // remove the shader texture
            if (texture[0] != 0) {
                MesonGLGraphicMemory.tracker.delTexture(texture[0]);
                gl.glDeleteTextures(1, texture, 0);
                texture[0] = 0;
            }
            clearScreenBounds();
            return;
        }

        if (texture[0] == 0) {
            // No texture is created until the loader has produced a pixel array; the quad is still
            // drawn afterwards.
            if (pixels != null) {
                if (texture == baseTexture) { // create base thumbnail
                    gl.glGenTextures(1, texture, 0);
                    gl.glActiveTexture(GL.GL_TEXTURE0);
                    gl.glEnable(GL.GL_TEXTURE_2D);
                    gl.glBindTexture(GL.GL_TEXTURE_2D, texture[0]);
                    gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_LINEAR);
                    gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_LINEAR);
                    gl.glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, GL.GL_CLAMP_TO_EDGE);
                    gl.glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, GL.GL_CLAMP_TO_EDGE);
                    gl.glTexEnvf(GL.GL_TEXTURE_ENV, GL.GL_TEXTURE_ENV_MODE, GL.GL_MODULATE);

                    // Packed ints read as BGRA bytes match the byte order of ARGB ints on
                    // little-endian hosts; RGB8 drops alpha.
                    gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, GL.GL_RGB8, pageWidth, pageHeight, 0, GL.GL_BGRA, GL.GL_UNSIGNED_BYTE, IntBuffer.wrap(pixels));

                    // in addition to creating it, add the texture to the graphics memory tracker
                    MesonGLGraphicMemory.tracker.putTexture2(gl, 0, pageWidth, pageHeight, 3, this.getClass());
                    thumbnailTextureLoaded = true;
                } else { // create shader texture
                    // Large.  Will be loaded progressively as rows are decoded.
                    gl.glGenTextures(1, texture, 0);
                    // Unit 9 matches the "tex" uniform set to 9 further down.
                    gl.glActiveTexture(GL.GL_TEXTURE9);
                    gl.glEnable(GL.GL_TEXTURE_2D);
                    // Rectangle textures are addressed in texels rather than 0 to 1, which is why
                    // the shader quad uses pixel texture coordinates.
                    gl.glBindTexture(GL.GL_TEXTURE_RECTANGLE_ARB, texture[0]);
                    gl.glTexParameteri(GL.GL_TEXTURE_RECTANGLE_ARB, GL.GL_TEXTURE_MAG_FILTER, GL.GL_NEAREST);
                    gl.glTexParameteri(GL.GL_TEXTURE_RECTANGLE_ARB, GL.GL_TEXTURE_MIN_FILTER, GL.GL_NEAREST);
                    gl.glTexParameterf(GL.GL_TEXTURE_RECTANGLE_ARB, GL.GL_TEXTURE_WRAP_S, GL.GL_CLAMP_TO_EDGE);
                    gl.glTexParameterf(GL.GL_TEXTURE_RECTANGLE_ARB, GL.GL_TEXTURE_WRAP_T, GL.GL_CLAMP_TO_EDGE);
                    if (rgbMode)
                    {
                      gl.glTexImage2D(GL.GL_TEXTURE_RECTANGLE_ARB, 0, GL.GL_COMPRESSED_RGB, pageWidth, pageHeight, 0, GL.GL_BGRA, GL.GL_UNSIGNED_BYTE, IntBuffer.wrap(pixels));
                      // The tracker is given a third of the width, so it counts a third of the
                      // RGB8 size for this texture.
                      MesonGLGraphicMemory.tracker.putTexture2(gl, 0, pageWidth/3, pageHeight, 3, this.getClass());
                    }
                    else
                    {
                      gl.glTexImage2D(GL.GL_TEXTURE_RECTANGLE_ARB, 0, GL.GL_RGB8, pageWidth, pageHeight, 0, GL.GL_BGRA, GL.GL_UNSIGNED_BYTE, IntBuffer.wrap(pixels));
                      MesonGLGraphicMemory.tracker.putTexture2(gl, 0, pageWidth, pageHeight, 3, this.getClass());
                    }
                }
            }
        } else {
            if (texture == baseTexture) {
                gl.glActiveTexture(GL.GL_TEXTURE0);
                gl.glEnable(GL.GL_TEXTURE_2D);
                gl.glBindTexture(GL.GL_TEXTURE_2D, texture[0]);
                gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_LINEAR);
                gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_LINEAR);
                gl.glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, GL.GL_CLAMP_TO_EDGE);
                gl.glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, GL.GL_CLAMP_TO_EDGE);
                gl.glTexEnvf(GL.GL_TEXTURE_ENV, GL.GL_TEXTURE_ENV_MODE, GL.GL_MODULATE);
            } else {
                gl.glActiveTexture(GL.GL_TEXTURE9);
                gl.glEnable(GL.GL_TEXTURE_2D);
                gl.glBindTexture(GL.GL_TEXTURE_RECTANGLE_ARB, texture[0]);
                gl.glTexParameteri(GL.GL_TEXTURE_RECTANGLE_ARB, GL.GL_TEXTURE_MAG_FILTER, GL.GL_NEAREST);
                gl.glTexParameteri(GL.GL_TEXTURE_RECTANGLE_ARB, GL.GL_TEXTURE_MIN_FILTER, GL.GL_NEAREST);
                gl.glTexParameterf(GL.GL_TEXTURE_RECTANGLE_ARB, GL.GL_TEXTURE_WRAP_S, GL.GL_CLAMP_TO_EDGE);
                gl.glTexParameterf(GL.GL_TEXTURE_RECTANGLE_ARB, GL.GL_TEXTURE_WRAP_T, GL.GL_CLAMP_TO_EDGE);
            }

            // Uploads continue every frame while loading, when forced, or until uploadedRows
            // reaches pageHeight.
            if (needsUpload || loading || isFullyUploaded() == false) {
                if (texture == baseTexture) {
                    if (thumbnail && pixels != null) {
                        gl.glTexSubImage2D(GL.GL_TEXTURE_2D, 0, 0, 0, pageWidth, pageHeight, GL.GL_BGRA, GL.GL_UNSIGNED_BYTE, IntBuffer.wrap(pixels));
                        // uploadedRows is updated for the base texture too, because
                        // isFullyUploaded compares it with pageHeight.
                        uploadedRows = decodedRows;
                        thumbnailTextureLoaded = true;
                    }
                } else {
                    if (pixels != null) {
                        // Each frame re-sends rows 0 to decodedRows-1 from the start of the array;
                        // with 400 of 1000 rows decoded, 400 rows go up.
                        gl.glTexSubImage2D(GL.GL_TEXTURE_RECTANGLE_ARB, 0, 0, 0, pageWidth, decodedRows, GL.GL_BGRA, GL.GL_UNSIGNED_BYTE, IntBuffer.wrap(pixels));
                        uploadedRows = decodedRows;
                    }
                }
                needsUpload = false;
                // Only after the grabber has finished does this upload end the load, letting
                // setVisible start new ones.
                if (pixelsReady) {
                    pixelsReady = false;
                    loading = false;
                }
            }
        }

        // Culling is horizontal only; pages above or below the screen still go through the draw
        // path.
        if (viewer.getVirtualDesktopX()+offsetX >= screenWidth || viewer.getVirtualDesktopX()+offsetX+getScaledRenderWidth()< 0) {
            clearScreenBounds();
            return; // not visible - don't render
        }

        int x0 = viewer.getVirtualDesktopX()+offsetX;
        int y0 = viewer.getVirtualDesktopY()+offsetY;
        int x1 = x0 + getScaledRenderWidth();
        int y1 = y0 + getScaledRenderHeight();
        screenBounds.x = x0;
        screenBounds.y = y0;
        screenBounds.width = x1-x0;
        screenBounds.height = y1-y0;
        // Fraction of the shader texture to draw; with 400 of 1000 rows uploaded and a scaled
        // height of 800, y1 becomes y0 + 320.
        float highestRow = 1;
        if (texture == shaderTexture && uploadedRows < pageHeight) {
            highestRow = uploadedRows/(float)pageHeight;
            y1 = (int)(y0+getScaledRenderHeight()*highestRow);
        }

        gl.glColor4f(1,1,1,1);

        if (texture == shaderTexture && shader.isEnabled()) {
            shader.setUniform("tex", 9);
            shader.setUniform("TARGET_X0", (float)x0);
            // Converts to a bottom-left origin: screenHeight minus the page's bottom edge.
            shader.setUniform("TARGET_Y0", screenHeight-((float)y0+getScaledRenderHeight()));
            shader.setUniform("TARGET_WIDTH", (float)getScaledRenderWidth());
            shader.setUniform("TARGET_HEIGHT", (float)getScaledRenderHeight());
            shader.setUniform("PAGE_HEIGHT", (float)getPageHeight());
            shader.setUniform("PAGE_WIDTH", (float)getPageWidth());
            shader.setUniform("SOURCE_OFFSET_X", 0.0f);
            shader.setUniform("SOURCE_OFFSET_Y", 0.0f);
            // Page pixels per screen pixel; a 2000-pixel-wide page drawn 1000 wide gives 2.
            shader.setUniform("SCALE_X", (float)getPageWidth()/(float)getScaledRenderWidth());
            shader.setUniform("SCALE_Y", (float)getPageHeight()/(float)getScaledRenderHeight());
            shader.setUniform("flip", 2);
        }

        // The base quad is drawn without the shader; the shader is re-enabled afterwards only if
        // it was on.
        boolean restoreShader = shader.isEnabled();
        // Only the disable call depends on this condition; the braced block below runs for both
        // textures.
        if (texture == baseTexture)
          shader.disable();
        {
          if (texture == baseTexture) {
              gl.glBegin(GL.GL_QUADS);
              // Texture row 0 is placed at the top edge y0, so the image is not drawn upside down.
              gl.glTexCoord2f(0, 0);
              gl.glVertex4f(x0, screenHeight-y0,-5,1);
              gl.glTexCoord2f(1, 0);
              gl.glVertex4f(x1, screenHeight-y0,-5,1);
              gl.glTexCoord2f(1, 1);
              gl.glVertex4f(x1, screenHeight-y1,-5,1);
              gl.glTexCoord2f(0, 1);
              gl.glVertex4f(x0, screenHeight-y1,-5,1);
            gl.glEnd();
          } else {
              gl.glBegin(GL.GL_QUADS);
              // Coordinates are in scaled render pixels; the top edge gets the full height and the
              // bottom edge height*(1-highestRow), so a partial upload covers only the top part of
              // the page.
              gl.glTexCoord2f(0, getScaledRenderHeight());
              gl.glVertex4f(x0, screenHeight-y0,-5,1);
              gl.glTexCoord2f(getScaledRenderWidth(), getScaledRenderHeight());
              gl.glVertex4f(x1, screenHeight-y0,-5,1);
              gl.glTexCoord2f(getScaledRenderWidth(), getScaledRenderHeight()*(1-highestRow));
              gl.glVertex4f(x1, screenHeight-y1,-5,1);
              gl.glTexCoord2f(0, getScaledRenderHeight()*(1-highestRow));
              gl.glVertex4f(x0, screenHeight-y1,-5,1);
            gl.glEnd();
          }
        }
        if (restoreShader)
          shader.enable();

        // Leaves unit 0 active so later texture calls do not touch unit 9.
        gl.glActiveTexture(GL.GL_TEXTURE0);
    }

    /**
     *
     * Runs on the loader thread started by startLoading().
     */
    public void run() {
        load(file, thumbnail);
        // Clearing this lets setVisible start another load for a full-resolution page without
        // pixels.
        loaderThread = null;
    }

    /**
     *
     * Reads the image file and records its size.  If the page is near the current page,
     * its pixels are decoded into the pixel buffer, row by row, before this returns.
     */
    public void load(File file, boolean forThumbnail) {
        try {
            // The whole file is read into memory before decoding; its length is cast to int.
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            byte[] buffer;
            try {
                buffer = new byte[(int) file.length()];
                in.readFully(buffer);
            } finally {
                in.close();
            }
            // The toolkit decodes in the background, so the loop waits up to 1000 ms per pass
            // until both width and height are known.
            Image image = Toolkit.getDefaultToolkit().createImage(buffer);
            while (true) {
                ImageLoadObserver.waitForSize(image, 1000L);
                int w = image.getWidth(null);
                int h = image.getHeight(null);
                if (w != -1 && h != -1) {
                    if (forThumbnail) {
                        thumbWidth = (int)(w / viewer.getThumbnailScale() + 0.5f);
                        thumbHeight = (int)(h / viewer.getThumbnailScale() + 0.5f);
                    }
                    // Pages outside the window only record their size; the decoded image is
                    // flushed and no pixel array is kept.
                    if (isNearCurrentPage() == false) {
                        image.flush();
                        synchronized (this) {
                            pageWidth = w;
                            pageHeight = h;
                            fullWidth = w;
                            fullHeight = h;
                            origWidth = w;
                            origHeight = h;

                            resolutionKnown = true;
                            // Once the first page's full-resolution size is known, the viewer
                            // leaves thumbnail mode.
                            if (pageNumber == 1 && forThumbnail == false) {
                                viewer.setThumbnailMode(false);
                            }
                        }
                        loading = false;
                        return;
                    } else {
                        synchronized (this) {
                            // -1 sets every bit, opaque white in ARGB, so rows not yet decoded
                            // show as white.
                            int[] arr = new int[w*h];
                            int i;
                            i = arr.length;
                            while (0 != i--)
                                arr[i] = -1;
                            // Rechecked under the lock because the current page may have moved
                            // while the array was being allocated.
                            if (isNearCurrentPage()) {
                                thumbnail = forThumbnail;
                                pixels = arr;
                                pageWidth = w;
                                pageHeight = h;
                                // Both branches record the same sizes; only the full-resolution
                                // branch forces an upload.
                                if (forThumbnail) {
                                    fullWidth = w;
                                    fullHeight = h;
                                    origWidth = w;
                                    origHeight = h;
                                } else {
                                    fullWidth = w;
                                    fullHeight = h;
                                    origWidth = w;
                                    origHeight = h;
                                    needsUpload = true;
                                }
                                if (pageNumber == 1 && firstLoad) {
                                    viewer.currentPageChanged = true; // This is a special hack to bring the viewer to the first slide on first load
                                }
                                if (forThumbnail == false) {
                                    firstLoad = false;
                                }
                            } else {
                                image.flush();
                                loading = false;
                                return;
                            }
                        }
                        resolutionKnown = true;

                        loading = true; // cleared in render() after the grabbed pixels are uploaded

                        if (pageNumber == 1 && forThumbnail == false) {
                            viewer.setThumbnailMode(false);
                        }

                        // The grabber writes straight into the shared pixel array with a scan size
                        // of w; grabPixels blocks until the image is done, while render uploads
                        // rows as decodedRows grows.
                        pixelGrabber = new PDFPixelGrabber(image, 0, 0, w, h, pixels, 0, w);
                        pixelGrabber.grabPixels();
                        pixelsReady = true;
                        image.flush();
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            // Failures are printed and the loading flag is cleared. Nothing is rethrown to the loader thread.
            ex.printStackTrace(System.err);
            loading = false;
        }
    }

    /**
     * Before any size is known pageHeight is 0, so a new page counts as fully uploaded until load
     * sets it.
     */
    private boolean isFullyUploaded() {
        return uploadedRows >= pageHeight;
    }
}
