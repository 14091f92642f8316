/*
 * Loads ten keyboard images on a background thread, hands one of them to MesonGLKeyboardKeys for
 * hit testing, and draws the keyboard with OpenGL. Modes come in pairs: an even index holds the
 * normal image and the next index the pressed-look image of the same layout. When the mode
 * changes, render uploads both images of the pair as two textures. It then draws the normal
 * texture over the keyboard area, either unrotated or turned a quarter turn, reports the placement
 * to the keys object, and overlays the pressed key's area taken from the second texture. run and
 * render are synchronized, so render cannot run while loading holds the lock.
 */
package com.brivorio.meson.gl.keyboard;

import com.brivorio.meson.gl.MesonGLGraphicMemory;
import com.brivorio.ui.ImageLoadObserver;

import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.nio.IntBuffer;

import javax.media.opengl.GL;

public class MesonGLKeyboardTextures implements Runnable
{
    /**
     * When true, render scales the image to the area height and keeps its aspect ratio; otherwise
     * the image is drawn at pixel size.
     */
    private boolean expanding = false;
    
    /**
     * These constants index textureNames and pixels. render also reads mode + 1 as the pressed
     * image of the same layout.
     */
    public static final int UPPER_OFF = 0;
    public static final int UPPER_ON = 1;
    public static final int LOWER_OFF = 2;
    public static final int LOWER_ON = 3;
    public static final int PUNCT_OFF = 4;
    public static final int PUNCT_ON = 5;
    public static final int EURO_UPPER_OFF = 6;
    public static final int EURO_UPPER_ON = 7;
    public static final int EURO_LOWER_OFF = 8;
    public static final int EURO_LOWER_ON = 9;

    private MesonGLKeyboard keyboard;
    private String[] textureNames = { "upper_off.png", "upper_on.png", 
				      "lower_off.png", "lower_on.png",
				      "punct_off.png", "punct_on.png", 
				      "euro_upper_off.png", "euro_upper_on.png", 
				      "euro_lower_off.png", "euro_lower_on.png" };
    private int imageWidth, imageHeight;
    /**
     * One ARGB array per texture name, each imageWidth by imageHeight; an entry stays null if its
     * image is null or loading stopped before it.
     */
    private int[] pixels[];

    /**
     * -1 matches no mode, so the first render always uploads textures.
     */
    private int currentMode = -1;
    /**
     * Slot 0 holds the normal image of the current mode and slot 1 the pressed image; 0 means no
     * texture has been generated yet.
     */
    private int[] textureIds = new int[2];
    
    public MesonGLKeyboardTextures(MesonGLKeyboard keyboard) {
	this.keyboard = keyboard;
	// Loading starts at once on a new thread, which holds this object's lock for the whole load.
	new Thread(this).start();
    }

    public int[] getPixels(int n) {
	return pixels[n];
    }

    public synchronized void run() {
	pixels = new int[textureNames.length][];

	try {
	    for(int j = 0; j < textureNames.length; j++) {
		String fn = "keyboard" + File.separator + textureNames[j];
		Image image = Toolkit.getDefaultToolkit().createImage(fn);
		ImageLoadObserver.waitForPixels(image, 3000L);
		
		if (image != null) {
		    int width = image.getWidth(null);
		    int height = image.getHeight(null);
		    // The first image sets the size. A later image of a different size throws, which is
		    // caught below and ends loading.
		    if (imageWidth == 0) { imageWidth = width; }
		    if (imageHeight == 0) { imageHeight = height; }
		    if ((imageWidth != width) || (imageHeight != height)) {
			throw new Exception("Wrong keyboard texture image size " + width + "" + height);
		    }
		    
		    pixels[j] = new int[width * height];	
		    PixelGrabber pg = new PixelGrabber(image, 0, 0, width, height, pixels[j], 0, width);
		    pg.grabPixels();
		}
	    }
	    

	    MesonGLKeyboardKeys keys = keyboard.getKeys(); 
	    // The map is built before the loop below because createKeyMap treats only alpha 255 as key
	    // pixels, and that loop makes every pixel opaque.
	    keys.createKeyMap(pixels[UPPER_ON], imageWidth, imageHeight);

	    // Pre-multiply the colour of non-opaque pixels by their alpha for blending. 
	    for(int j = 0; j < textureNames.length; j++) {
		int pix[] = pixels[j];
		for(int k = 0; k < pix.length; k++) {
		    int p = pix[k];
		    int a = (p >> 24) & 0xFF;
		    if (a == 255) { continue; }
		    
		    int r = (p >> 16) & 0xFF;
		    int g = (p >> 8) & 0xFF;
		    int b = (p >> 0) & 0xFF; 
		    
		    // Example: a = 128 and r = 200 give (200 * 128) >> 8 = 100. The pixel is then stored
		    // as opaque, so blending sees the darkened colour and not transparency.
		    r = (r * a) >> 8;
		    g = (g * a) >> 8;
		    b = (b * a) >> 8;
		    
		    pix[k] = (0xFF << 24) | (r << 16) | (g << 8) | b;
		}
	    }
	} catch(Exception e) { 
	    // Any failure, including a size mismatch, is only printed; arrays grabbed before it
	    // remain.
	    e.printStackTrace(System.err);
	}
    }

    /**
     * twist's sign picks the orientation. When the image is rotated it is drawn imageHeight wide
     * and imageWidth tall.
     */
    public synchronized void render(GL gl, int width, int height, double twist, int areaHeight, int mode) {
	if (mode != currentMode) {
	    // Old textures are deleted and removed from the tracker before new IDs are generated, so
	    // mode changes do not pile up textures.
	    if (textureIds[0] != 0) {
		gl.glDeleteTextures(2, textureIds, 0);
		MesonGLGraphicMemory.tracker.delTexture(textureIds[0]);
		MesonGLGraphicMemory.tracker.delTexture(textureIds[1]);
	    }
	    gl.glGenTextures(2, textureIds, 0);

	    int format = GL.GL_RGBA8;
	    gl.glActiveTexture(GL.GL_TEXTURE0);
	    gl.glEnable(GL.GL_TEXTURE_2D);
	    gl.glBindTexture(GL.GL_TEXTURE_2D, textureIds[0]);
	    gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, format, imageWidth, imageHeight, 0, 
			    GL.GL_BGRA, GL.GL_UNSIGNED_BYTE, IntBuffer.wrap(pixels[mode]));
	    MesonGLGraphicMemory.tracker.putTexture2(gl, 0, imageWidth, imageHeight, 4, getClass());
       
	    gl.glActiveTexture(GL.GL_TEXTURE0);
	    gl.glEnable(GL.GL_TEXTURE_2D);
	    gl.glBindTexture(GL.GL_TEXTURE_2D, textureIds[1]);
	    gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, format, imageWidth, imageHeight, 0, 
			    GL.GL_BGRA, GL.GL_UNSIGNED_BYTE, IntBuffer.wrap(pixels[mode + 1]));
	    MesonGLGraphicMemory.tracker.putTexture2(gl, 0, imageWidth, imageHeight, 4, getClass());
       
	    currentMode = mode;
	}

	gl.glActiveTexture(GL.GL_TEXTURE0);
	gl.glEnable(GL.GL_TEXTURE_2D);
	gl.glBindTexture(GL.GL_TEXTURE_2D, textureIds[0]);
	// Nearest filtering when minified, linear when magnified, and clamping so the edges do not
	// wrap.
	gl.glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_NEAREST);
	gl.glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_LINEAR);
	gl.glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, GL.GL_CLAMP_TO_EDGE);
	gl.glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, GL.GL_CLAMP_TO_EDGE);
	
	int x0 = 0;
	int y0 = 0;
	if (twist == 0) {
	    if (expanding) {
		// Keep aspect and stretch to fit the area
		int m = areaHeight;
		// Width scaled to keep the aspect ratio: areaHeight 300 with a 600 by 200 image gives n =
		// 900.
		int n = (areaHeight * imageWidth)/imageHeight;
		x0 = (width - n)/2;
		y0 = 0;
		drawQuad(gl, x0, y0, n, m, twist);
	    } else {
		// Centred horizontally with the top edge at the top of the area: width 800, imageWidth
		// 600, areaHeight 250 and imageHeight 200 give x0 = 100 and y0 = 50.
		x0 = (width - imageWidth)/2;
		y0 = areaHeight - imageHeight;
		drawQuad(gl, x0, y0, imageWidth, imageHeight, twist);
	    }
	    // Mouse y counts from the top, so the area starts at height - areaHeight. With height 600
	    // and areaHeight 250, the image drawn from GL y 50 to 250 starts at mouse y 350.
	    keyboard.getKeys().setOffsets(x0, height - areaHeight, imageWidth, imageHeight, twist);
	} else if (twist > 0) {
	    if (expanding) {
		// Keep aspect and stretch to fit the area
		int m = areaHeight;
		int n = (areaHeight * imageWidth)/imageHeight;
		// Placed against the right edge, areaHeight wide and centred vertically, with width and
		// height swapped for the quarter turn.
		x0 = width - areaHeight;
		y0 = (height - n)/2;
		drawQuad(gl, x0, y0, m, n, twist);
	    } else {
		x0 = width - areaHeight;
		y0 = (height - imageWidth)/2;
		drawQuad(gl, x0, y0, imageHeight, imageWidth, twist);
	    }
	    keyboard.getKeys().setOffsets(x0, y0, imageHeight, imageWidth, twist);
	} else if (twist < 0) {
	    if (expanding) {
		// Keep aspect and stretch to fit the area
		int m = areaHeight;
		int n = (areaHeight * imageWidth)/imageHeight;
		x0 = 0; 
		y0 = (height - n)/2;
		drawQuad(gl, x0, y0, m, n, twist);
	    } else {
		// Placed against the left edge so that it ends at x = areaHeight.
		x0 = areaHeight - imageHeight;
		y0 = (height - imageWidth)/2;
		drawQuad(gl, x0, y0, imageHeight, imageWidth, twist);
	    }
	    keyboard.getKeys().setOffsets(x0, y0, imageHeight, imageWidth, twist);
	}

	// r is in image pixels with y counting down. Each branch turns it into a screen quad and
	// texture coordinates, so only the held key's part of the pressed texture is drawn on top.
	Rectangle r = keyboard.getKeys().getCurrentButtonRect(); 
	if (r != null) {
	    int ww = 0; int hh = 0; 
	    float txt0 = 0, tyt0 = 0, txt1 = 0, tyt1 = 0;
	    if (twist == 0.000) {
		x0 = x0 + r.x; 
		// Image rows count down while GL y counts up, so the offset is measured from the
		// rectangle's bottom row: imageHeight 200, r.y 20 and r.height 30 give 150.
		y0 = y0 + (imageHeight - (r.y + r.height));
		ww = r.width; hh = r.height;
		txt0 = ((float)r.x)/imageWidth; 
		tyt0 = ((float)r.y)/imageHeight;
		txt1 = ((float)(r.x + r.width))/imageWidth; 
		tyt1 = ((float)(r.y + r.height))/imageHeight;
	    } else if (twist > 0) {
		// Image rows become screen x and image columns become screen y, so width and height swap.
		x0 = x0 + r.y;
		y0 = y0 + r.x; 
		ww = r.height; hh = r.width; 
		tyt1 = ((float)(imageWidth - r.x))/imageWidth;
		txt0 = ((float)(r.y))/imageHeight;
		tyt0 = ((float)(imageWidth - (r.x + r.width)))/imageWidth;
		txt1 = ((float)(r.y + r.height))/imageHeight;
	    } else if (twist < 0) {
		x0 = x0 + (imageHeight - (r.y + r.height));
		y0 = y0 + (imageWidth - (r.x + r.width));
		ww = r.height; hh = r.width; 
		tyt0 = ((float)(r.x))/imageWidth;
		txt1 = ((float)(imageHeight - r.y))/imageHeight;
		tyt1 = ((float)(r.x + r.width))/imageWidth;
		txt0 = ((float)(imageHeight - (r.y + r.height)))/imageHeight;
	    }
	    gl.glActiveTexture(GL.GL_TEXTURE0);
	    gl.glEnable(GL.GL_TEXTURE_2D);
	    gl.glBindTexture(GL.GL_TEXTURE_2D, textureIds[1]);
	    gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_NEAREST);
	    gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_NEAREST);
	    gl.glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, GL.GL_CLAMP_TO_EDGE);
	    gl.glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, GL.GL_CLAMP_TO_EDGE);
	    
	    drawTexturedQuad(gl, x0, y0, ww, hh, twist, txt0, tyt0, txt1, tyt1);
	}
    }
    
    /**
     * Draws the whole texture at depth -5; t = 1 at the lower vertex y0 puts the image's first row
     * at the top of the quad.
     */
    private void drawQuad(GL gl, int x0, int y0, int w, int h, double twist) {
	int x1 = x0 + w;
	int y1 = y0 + h;
	
	gl.glColor4f(1, 1, 1, 1);
	gl.glEnable(GL.GL_BLEND);
	gl.glShadeModel(GL.GL_FLAT);
	gl.glDisable(GL.GL_LIGHTING);
	
	// For a nonzero twist the texture matrix turns the coordinates 90 degrees about the centre
	// (0.5, 0.5). The matrix is reset to identity afterwards so that later drawing is not rotated.
	gl.glMatrixMode(GL.GL_TEXTURE);
	gl.glLoadIdentity();
	if (twist > 0) {
	    gl.glTranslatef(0.5f, 0.5f, 0.0f);
	    gl.glRotatef(90, 0, 0, 1);
	    gl.glTranslatef(-0.5f, -0.5f, 0.0f);
	}
	if (twist < 0) {
	    gl.glTranslatef(0.5f, 0.5f, 0.0f);
	    gl.glRotatef(-90, 0, 0, 1);
	    gl.glTranslatef(-0.5f, -0.5f, 0.0f);
	}
	gl.glBegin(GL.GL_QUADS);
	gl.glTexCoord2f(0, 1); gl.glVertex4f(x0, y0, -5.0f, 1);
	gl.glTexCoord2f(1, 1); gl.glVertex4f(x1, y0, -5.0f, 1); 
	gl.glTexCoord2f(1, 0); gl.glVertex4f(x1, y1, -5.0f, 1); 
	gl.glTexCoord2f(0, 0); gl.glVertex4f(x0, y1, -5.0f, 1);
	gl.glEnd();
	gl.glLoadIdentity();
    }

    /**
     * Like drawQuad, but maps only the sub-rectangle tx to tx1 and ty to ty1 of the texture, with
     * ty1 at the quad's lower edge.
     */
    private void drawTexturedQuad(GL gl, int x0, int y0, int w, int h, double twist,
				  float tx, float ty, float tx1, float ty1) {
	int x1 = x0 + w;
	int y1 = y0 + h;
	
	gl.glColor4f(1, 1, 1, 1);
	gl.glEnable(GL.GL_BLEND);
	gl.glShadeModel(GL.GL_FLAT);
	gl.glDisable(GL.GL_LIGHTING);
	
	gl.glMatrixMode(GL.GL_TEXTURE);
	gl.glLoadIdentity();
	if (twist > 0) {
	    gl.glTranslatef(0.5f, 0.5f, 0.0f);
	    gl.glRotatef(90, 0, 0, 1);
	    gl.glTranslatef(-0.5f, -0.5f, 0.0f);
	}
	if (twist < 0) {
	    gl.glTranslatef(0.5f, 0.5f, 0.0f);
	    gl.glRotatef(-90, 0, 0, 1);
	    gl.glTranslatef(-0.5f, -0.5f, 0.0f);
	}
	gl.glBegin(GL.GL_QUADS);

	gl.glTexCoord2f(tx, ty1); gl.glVertex4f(x0, y0, -5.0f, 1);
	gl.glTexCoord2f(tx1, ty1); gl.glVertex4f(x1, y0, -5.0f, 1); 
	gl.glTexCoord2f(tx1, ty); gl.glVertex4f(x1, y1, -5.0f, 1); 
	gl.glTexCoord2f(tx, ty); gl.glVertex4f(x0, y1, -5.0f, 1);
	gl.glEnd();
	gl.glLoadIdentity();
    }
}
