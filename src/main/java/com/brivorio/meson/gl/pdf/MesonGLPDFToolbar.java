/*
 * Draws a row of toolbar buttons for the PDF viewer from one image resource and turns mouse hits
 * on them into viewer calls. The constructor loads the image as premultiplied ARGB pixels. render
 * uploads them once as an OpenGL texture, draws one textured quad per button slice, records each
 * button's hit rectangle and then draws the page label. Mouse handlers test event coordinates
 * against those rectangles, mapping them through getX/getY when the view is twisted. The
 * rectangles are created in render, so render must run before any mouse event arrives.
 */
package com.brivorio.meson.gl.pdf;

import com.brivorio.meson.gl.MesonGLGraphicMemory;
import com.brivorio.ui.ImageLoadObserver;
import com.sun.opengl.util.j2d.TextRenderer;

import java.awt.Font;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.IntBuffer;

import javax.media.opengl.GL;

public class MesonGLPDFToolbar implements MouseListener {
  private MesonGLPDFViewer viewer;
  private double twist;
  private int imageWidth;
  private int imageHeight;
  private int targetWidth;
  private int targetHeight;
  private int[] pixels;
  private String resourceName = "tools.png";
  private final int buttonWidth = 50;
  private final int buttonHeight = 50;
  private final int buttonTop = 9;
  /**
   * Left edge of each button's hit rectangle, in image pixels from the image's left edge, indexed
   * by the button constants below.
   */
  private int[] buttonX = {9, 95, 145, 305, 355, 441};
  /**
   * Right edge of each drawn slice in image pixels; the last entry is replaced with the image's
   * last column in loadResources, so the slices tile the whole image width.
   */
  private int[] buttonRight = {82, 145, 252, 355, 420, -1}; 
  private int offsetX;
  private int offsetY;
  private final int zoomButton = 0;
  private final int homeButton = 1;
  private final int upButton = 2;
  private final int downButton = 3;
  private final int endButton = 4;
  private final int closeButton = 5;
  /**
   * A false entry draws the button from the lower half of the image and, for home, up, down and
   * end, makes handleButton ignore it.
   */
  private boolean[] buttonEnabled = {true, true, true, true, true, true};
  /**
   * One-element array because glGenTextures writes ids into an array; -1 means the texture is not
   * created yet.
   */
  private int[] textureId = {-1};
	private int currentPage;
	private int pageCount;

	private Rectangle[] buttonRects = new Rectangle[6];
  private TextRenderer textRenderer;

  public MesonGLPDFToolbar(MesonGLPDFViewer viewer) {
    this.viewer = viewer;
    loadResources();
	}

	public void setZoomButtonEnabled(boolean enabled) {
		this.buttonEnabled[zoomButton] = enabled;
	}

	/**
	 * The image stacks an enabled row above a disabled row, so the toolbar shows only half its
	 * height.
	 */
	public int getHeight() {
		return imageHeight / 2;
	}

	public void setPageNo(int currentPageNo, int pageCount) {
		this.currentPage = currentPageNo;
		this.pageCount = pageCount;
		
		// For example, page 1 of 5 disables home and up but enables down and end, page 5 of 5 does
		// the reverse, and a one-page document disables all four.
		buttonEnabled[homeButton] = currentPageNo > 1 && pageCount > 1;
		buttonEnabled[upButton] = currentPageNo > 1 && pageCount > 1;
		buttonEnabled[endButton] = currentPageNo < pageCount && pageCount > 1;
		buttonEnabled[downButton] = currentPageNo < pageCount && pageCount > 1;
		
		// End is also disabled when the last page is missing, is a thumbnail or has no known
		// resolution, overriding the page-number test above.
		if (viewer.getLastPage() == null||
				viewer.getLastPage().isThumbnail() ||
				!viewer.getLastPage().isResolutionKnown()) {
			buttonEnabled[endButton] = false;
		}
	}

  private void loadResources() {
    InputStream rawStream = null;
    try {
			rawStream = MesonGLPDFToolbar.class.getResourceAsStream(resourceName);
			DataInputStream resourceStream = new DataInputStream(rawStream);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			int n;
			while ((n = resourceStream.read(chunk)) != -1)
				bytes.write(chunk, 0, n);
			byte[] buffer = bytes.toByteArray();
			Image image = Toolkit.getDefaultToolkit().createImage(buffer);
			ImageLoadObserver.waitForPixels(image, 300L); 
			imageWidth = image.getWidth(null);
			buttonRight[5] = imageWidth - 1;
			imageHeight = image.getHeight(null);
			pixels = new int[imageWidth * imageHeight];
      PixelGrabber pg = new PixelGrabber(image, 
                                         0, 0, imageWidth, imageHeight, 
                                         pixels, 0, imageWidth);

      pg.grabPixels ();
			// Each colour channel is scaled by alpha/256. For example, r=200 with a=128 gives
			// 200*128>>8 = 100, and even full alpha trims slightly: 255*255>>8 = 254.
			for (int i = 0; i < pixels.length; i++) {
				int pixel = pixels[i];
				int a = pixel >> 24 & 0xff;
				int r = pixel >> 16 & 0xff;
				int g = pixel >> 8 & 0xff;
				int b = pixel >> 0 & 0xff;
				
				// always load pre-multiplied PNG data!
				r = r * a >> 8;
				g = g * a >> 8;
				b = b * a >> 8;

				pixels[i] =  a << 24 | r <<16 | g<<8 | b;
			}
			
    } catch (Exception ex) {
			ex.printStackTrace(System.err);
      System.err.println("Graphic resource " + resourceName + " of com.brivorio.meson.gl.MesonGLPDFToolbar not found");
      imageWidth = 0;
      imageHeight = 0;
      pixels = new int[0];
    } finally {
      if (rawStream != null) {
        try {
          rawStream.close();
        } catch (IOException ex) {
        }
      }
    }
	}
  
  public void render(GL gl, int targetWidth, int targetHeight, double twist) {
    this.targetWidth = targetWidth;
    this.targetHeight = targetHeight;
    this.twist = twist;
    
    // The texture is created and uploaded only on the first render. Later calls just rebind it and
    // reapply the linear filtering, edge clamping and modulate mode.
    if (textureId[0] == -1) {
      gl.glGenTextures(1, textureId, 0); 
      gl.glActiveTexture(GL.GL_TEXTURE0);
      gl.glEnable(GL.GL_TEXTURE_2D);
      gl.glBindTexture(GL.GL_TEXTURE_2D, textureId[0]);
      gl.glTexParameteri(GL.GL_TEXTURE_2D,
          GL.GL_TEXTURE_MAG_FILTER, 
          GL.GL_LINEAR);              
      gl.glTexParameteri(GL.GL_TEXTURE_2D,
          GL.GL_TEXTURE_MIN_FILTER, 
          GL.GL_LINEAR);             
      gl.glTexParameterf(GL.GL_TEXTURE_2D, 
          GL.GL_TEXTURE_WRAP_S, 
          GL.GL_CLAMP_TO_EDGE);
      gl.glTexParameterf(GL.GL_TEXTURE_2D, 
          GL.GL_TEXTURE_WRAP_T, 
          GL.GL_CLAMP_TO_EDGE);
      gl.glTexEnvf(GL.GL_TEXTURE_ENV,	GL.GL_TEXTURE_ENV_MODE,	GL.GL_MODULATE);
      gl.glTexImage2D(GL.GL_TEXTURE_2D,
          0,
          GL.GL_RGBA8, 
          imageWidth,
          imageHeight,
          0, 
	  			  GL.GL_BGRA, 
          GL.GL_UNSIGNED_BYTE, 
          IntBuffer.wrap(pixels));  // note, this is BGRA
      // Reports the new texture's width and height to the shared graphic memory tracker.
      MesonGLGraphicMemory.tracker.putTexture2(gl, 0, 
                                               imageWidth, 
                                               imageHeight, 
                                               4, 
                                               getClass()); 
    } else {
      gl.glActiveTexture(GL.GL_TEXTURE0);
      gl.glEnable(GL.GL_TEXTURE_2D);
      gl.glBindTexture(GL.GL_TEXTURE_2D, textureId[0]);
      gl.glTexParameteri(GL.GL_TEXTURE_2D,
          GL.GL_TEXTURE_MAG_FILTER, 
          GL.GL_LINEAR);              
      gl.glTexParameteri(GL.GL_TEXTURE_2D,
          GL.GL_TEXTURE_MIN_FILTER, 
          GL.GL_LINEAR);             
      gl.glTexParameterf(GL.GL_TEXTURE_2D, 
          GL.GL_TEXTURE_WRAP_S, 
          GL.GL_CLAMP_TO_EDGE);
      gl.glTexParameterf(GL.GL_TEXTURE_2D, 
          GL.GL_TEXTURE_WRAP_T, 
          GL.GL_CLAMP_TO_EDGE);
      gl.glTexEnvf(GL.GL_TEXTURE_ENV,	GL.GL_TEXTURE_ENV_MODE,	GL.GL_MODULATE);     
    }
      
    gl.glEnable(GL.GL_BLEND);
	  gl.glDisable(GL.GL_DEPTH_TEST); 
		
		// Centres the image horizontally. For example, a 1024-wide target and a 530-wide image
		// give offsetX = 247, and the first slice starts there.
		int prevRight = offsetX = (targetWidth - imageWidth) / 2;
		int top = offsetY = 0;
    // Quads are drawn upward from y = top, but hit rectangles use event coordinates measured from
    // the top edge. offsetY therefore puts them at the far edge; for example, height 768 and image
    // height 140 give 698.
    offsetY = targetHeight - (top + imageHeight / 2);

    // When twisted, the target axes swap, so the strip shifts by half the width-height difference
    // and offsetY is measured against the width. For example, 1024x768 gives top = -128 and
    // offsetY = 1024 - (-128 + 70) = 1082.
    if (twist != 0) {
		  top = offsetY = -(targetWidth - targetHeight) / 2;
      offsetY = targetWidth - (top + imageHeight / 2);
    }
    
		float textureOffset = 0;
		// Each slice starts where the previous one ended, and its texture x range is its column
		// span divided by the image width. Enabled buttons sample t in 0..0.5 and disabled ones
		// sample 0.5..1.
		for (int i = 0; i < buttonEnabled.length; i++) {
			if (buttonEnabled[i])
				textureOffset = 0;
			else
				textureOffset = 0.5f;
			
			int jLeft, jRight;
	
			jLeft = prevRight;
			jRight = offsetX + buttonRight[i];
			prevRight = jRight;
			// just have the texture mapped normal way up, transformation
			// will take care of twist
			float x0 = jLeft - offsetX;
			x0 /= imageWidth;
			float x1 = jRight - offsetX;
			x1 /= imageWidth;
      gl.glBegin(GL.GL_QUADS); {
				gl.glTexCoord2f(x0, 0.5f + textureOffset);
				gl.glVertex4f(jLeft, top, -5, 1);
				gl.glTexCoord2f(x1, 0.5f + textureOffset);
				gl.glVertex4f(jRight, top, -5, 1); 
				gl.glTexCoord2f(x1, textureOffset);
				gl.glVertex4f(jRight, top + imageHeight / 2, -5, 1); 
				gl.glTexCoord2f(x0, textureOffset);
				gl.glVertex4f(jLeft, top + imageHeight / 2, -5, 1); 
  	  } gl.glEnd();
			// Rectangles are reused across frames. They are always 50x50 at buttonX and buttonTop,
			// independent of the drawn slice widths.
			if (buttonRects[i] == null)
				buttonRects[i] = new Rectangle();
				
			buttonRects[i].x = offsetX + buttonX[i];
			buttonRects[i].y = offsetY + buttonTop;
			buttonRects[i].width = buttonWidth;
			buttonRects[i].height = buttonHeight;		
		}

		drawPageLabel(gl, targetWidth, targetHeight);
  }

	/**
	 * The label reads current/count and is centred horizontally, with its baseline one-seventh of
	 * the image height up, shifted like the strip when twisted. The renderer is created on the
	 * first call and then reused.
	 */
	private void drawPageLabel(GL gl, int targetWidth, int targetHeight) {
    if (textRenderer == null)
		  textRenderer = new TextRenderer(new Font("Helvetica", Font.BOLD, 30), true, true);
    textRenderer.begin3DRendering();
    textRenderer.setColor(0.8f, 0.8f, 0.8f, 1.0f);
		
		String labelString = currentPage + "/" + pageCount;
		int stringWidth = textRenderer.getBounds(labelString).getBounds().width;
		int stringHeight = textRenderer.getBounds(labelString).getBounds().height;
    int top = imageHeight / 7;
    if (twist != 0) {
      top = top - (targetWidth - targetHeight) / 2;
    }
    
    textRenderer.draw3D(labelString, (targetWidth - stringWidth) / 2.0f, top, -5, 1);
    textRenderer.end3DRendering();
	}
	
	/**
	 * Zoom flips its own enabled flag and always calls pageZoom, and close always acts. The four
	 * page buttons act only while enabled.
	 */
	private void handleButton(int btn) {
		switch (btn) {
		case zoomButton:
			buttonEnabled[zoomButton] = !buttonEnabled[zoomButton];
			viewer.pageZoom();
			break;
		case closeButton:
			viewer.close();
			break;
		case homeButton:
			if (buttonEnabled[homeButton])
				viewer.pageHome();
			break;
		case upButton:
			if (buttonEnabled[upButton])
				viewer.pageUp();
			break;
		case downButton:
			if (buttonEnabled[downButton])
				viewer.pageDown();
			break;
		case endButton:
			if (buttonEnabled[endButton])
				viewer.pageEnd();
			break;
		default:
			;
		}
	}
	
  public void mouseClicked(MouseEvent e) {
  }
  /**
   * Presses are tested against buttons 0 to 4 only, and the first rectangle that contains the
   * point wins. Setting the viewer flag marks the event as taken by the toolbar.
   */
  public void mousePressed(MouseEvent e) {
    Rectangle r[] = buttonRects;
    int x = getX(e);
    int y = getY(e);
    outer:
    for (int i = 0; i < buttonX.length - 1; i++) {
      if (r[i].contains(x, y)) {
			  viewer.mouseEventHandledWithToolbar = true;
        handleButton(i);
        break outer;
      }
    }
  }
  
  public void mouseReleased(MouseEvent e) {
    Rectangle r[] = buttonRects;
    int x = getX(e);
    int y = getY(e);
    outer:
    for (int i = buttonX.length - 1; i < buttonX.length; i++) {
      if (r[i].contains(x, y)) {
			  viewer.mouseEventHandledWithToolbar = true;
        handleButton(i);
        break  outer;
      }
    }
  }

  public void mouseExited(MouseEvent e) {}
  public void mouseEntered(MouseEvent e) {}

  /**
   * When twisted, the screen x comes from the event's y, and only the sign of twist picks the
   * direction. For a 1024x768 target with y = 100, twist > 0 gives -(100-384)+512 = 796 and twist
   * < 0 gives 100-384+512 = 228.
   */
  public int getX(int x, int y) {
    if (twist == 0)
      return x;
    if (twist > 0) {
      y -= targetHeight / 2;
      y = -y;
      y += targetWidth / 2;
      return y;
    } else if (twist < 0) {
      y -= targetHeight / 2;
      y += targetWidth / 2;
      return y;
    }
    return x;
  }
  
  /**
   * When twisted, the screen y comes from the event's x. For a 1024x768 target with x = 100, twist
   * > 0 gives 100-384+512 = 228 and twist < 0 gives (1024-100)-384+512 = 1052.
   */
  public int getY(int x, int y) {
    if (twist == 0)
      return y;
    if (twist > 0) {
      x -= targetHeight / 2;
      x += targetWidth / 2;
      return x;
    } else if (twist < 0) {
      x = targetWidth - x;
      x -= targetHeight / 2;
      x += targetWidth / 2;
      return x;
    }
    return y;
  }
    
  public int getX(MouseEvent e) {
    return getX(e.getX(), e.getY());
  }

  public int getY(MouseEvent e) {
    return getY(e.getX(), e.getY());
  }
}
