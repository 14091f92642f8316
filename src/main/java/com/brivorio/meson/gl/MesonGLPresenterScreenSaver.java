/*
 * Draws a black screen with one textured logo that jumps to a new random spot once per stepSeconds
 * interval. The constructor loads the PNG resource into an OpenGL texture through loadTexture,
 * which also records the image size used for the positioning bounds. Each render call clears the
 * frame and checks how long it has been since the previous call. After any gap over one second it
 * restarts the cycle with the logo centred, and drawSprite then paints the texture as an
 * orthographic quad, saving and restoring GL state around it. Timing and position live in fields
 * shared across calls.
 */
package com.brivorio.meson.gl;

import com.brivorio.ui.ImageLoadObserver;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.nio.IntBuffer;
import java.util.Random;

import javax.media.opengl.GL;

public class MesonGLPresenterScreenSaver {
	private GL gl;
	/**
	 * -1 marks that the sprite must be recentred and its bounds recomputed on the next render.
	 */
	private int spriteX = -1;
	private int spriteY = -1;
	private int width;
	private int height;
	private int textureIds[] = new int[1];
	private int imageWidth;
	private int imageHeight;
	private long timeStep;
	private int stepSeconds = 60;
	private int minX, minY, maxX, maxY;
	private Random random = new Random();
	private long lastResetTime;
	/**
	 * Zero until the first render, so that first call always takes the reset branch.
	 */
	private long lastRenderTime;

	public MesonGLPresenterScreenSaver(GL gl_) {
		gl = gl_;
		loadTexture("PresenterProLogo.png");
		this.lastResetTime = System.currentTimeMillis();
	}

	public void render(GL gl_, int width_, int height_) {
		width = width_;
		height = height_;

		gl_.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
		gl_.glClear(GL.GL_COLOR_BUFFER_BIT);

		long time = System.currentTimeMillis();
		// Index of the current stepSeconds interval since the last reset; for example, 130 s
		// elapsed with 60 s steps gives step 2.
		long step = (time - this.lastResetTime) / 1000L / stepSeconds;
		// A gap of over a second between frames, including the first call, restarts the cycle at
		// step 0 and forces recentring.
		if (time - this.lastRenderTime > 1000L) {
			this.lastResetTime = time;
			step = 0L;
			this.timeStep = step;
			this.spriteX = -1;
		}
		if (this.spriteX == -1) {
			this.spriteX = width_ / 2;
			this.spriteY = height_ / 2;
			// Bounds keep the image centre 100 pixels plus half the image inside each edge; for
			// width 1920 and a 400-wide image, x ranges from 300 up to 1620. They are only
			// recomputed here, so a resize without a render gap keeps the old bounds.
			this.minX = 100 + this.imageWidth / 2;
			this.maxX = width_ - this.imageWidth / 2 - 100;
			this.minY = 100 + this.imageHeight / 2;
			this.maxY = height_ - this.imageHeight / 2 - 100;
			this.timeStep = step;
		} else if (step != this.timeStep) {
			this.spriteX = (this.minX + this.random.nextInt(this.maxX
					- this.minX));
			this.spriteY = (this.minY + this.random.nextInt(this.maxY
					- this.minY));
			this.timeStep = step;
		}
		// The logo stays hidden for the first two seconds after each reset.
		if (time - this.lastResetTime > 2000L) {
			// drawSprite uses the GL given to the constructor, not gl_.
			drawSprite();
		}
		this.lastRenderTime = time;
	}

	/**
	 * Resolves the resource relative to MesonGLWhiteboard, loading that class once into
	 * whiteboardClass. Any exception, including a missing resource, only prints a message and
	 * leaves the image size and texture as they were.
	 */
	void loadTexture(String graphic) {
		int[] pixels = null;
		try {
			DataInputStream in = new DataInputStream(
					(MesonGLPresenterScreenSaver.whiteboardClass == null ? (MesonGLPresenterScreenSaver.whiteboardClass = MesonGLPresenterScreenSaver
							.loadClass("com.brivorio.meson.gl.MesonGLWhiteboard"))
							: MesonGLPresenterScreenSaver.whiteboardClass)
							.getResourceAsStream(graphic));
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				byte chunk[] = new byte[4096];
				int n;
				while ((n = in.read(chunk)) != -1) {
					bytes.write(chunk, 0, n);
				}
			} finally {
				in.close();
			}
			byte buffer[] = bytes.toByteArray();
			Image image = Toolkit.getDefaultToolkit().createImage(buffer);

			ImageLoadObserver.waitForPixels(image, 300L);

			// These sizes drive both the quad size and the position bounds in render, even when gl
			// is null and no texture is made.
			imageWidth = image.getWidth(null);
			imageHeight = image.getHeight(null);

			if (gl != null) {
				int glImageWidth = imageWidth;
				int glImageHeight = imageHeight;
				// PixelGrabber fills packed ARGB ints row by row from the top, and glTexImage2D
				// receives them as GL_BGRA bytes.
				int pixels_[] = pixels = new int[imageWidth * imageHeight];
				PixelGrabber grabber = new PixelGrabber(image, 0, 0,
						imageWidth, imageHeight, pixels_, 0, imageWidth);
				grabber.grabPixels();

				gl.glGenTextures(1, textureIds, 0);

				gl.glActiveTexture(GL.GL_TEXTURE0);
				gl.glEnable(GL.GL_TEXTURE_2D);
				gl.glBindTexture(GL.GL_TEXTURE_2D, textureIds[0]);
				gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_LINEAR);
				gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_LINEAR);
				gl.glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, GL.GL_CLAMP_TO_EDGE);
				gl.glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, GL.GL_CLAMP_TO_EDGE);
				gl.glTexEnvf(GL.GL_TEXTURE_ENV, GL.GL_TEXTURE_ENV_MODE, GL.GL_MODULATE);

				gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, GL.GL_RGBA8, glImageWidth, glImageHeight, 0,
						GL.GL_BGRA, GL.GL_UNSIGNED_BYTE, IntBuffer.wrap(pixels));
				// Reports the new texture's size to the shared tracker in MesonGLGraphicMemory.
				MesonGLGraphicMemory.tracker.putTexture2(gl, 0, glImageWidth, glImageHeight, 4,
						getClass());
			}
		} catch (Exception e) {
			System.err.println("Graphic resource " + graphic
					+ " of com.brivorio.meson.gl.MesonGLPresenterScreenSaver"
					+ " not found");
		}
	}

	private void drawSprite() {
		// Saves the attribute state changed below so that glPopAttrib can restore it for other
		// rendering.
		gl.glPushAttrib(GL.GL_COLOR_BUFFER_BIT | GL.GL_CURRENT_BIT | GL.GL_DEPTH_BUFFER_BIT
				| GL.GL_ENABLE_BIT | GL.GL_LIGHTING_BIT | GL.GL_LINE_BIT | GL.GL_POLYGON_BIT
				| GL.GL_SCISSOR_BIT | GL.GL_STENCIL_BUFFER_BIT | GL.GL_TEXTURE_BIT | GL.GL_VIEWPORT_BIT);
		gl.glDisable(GL.GL_STENCIL_TEST);
		gl.glDisable(GL.GL_SCISSOR_TEST);
		gl.glDisable(GL.GL_DEPTH_TEST);
		gl.glDisable(GL.GL_ALPHA_TEST);
		gl.glDisable(GL.GL_COLOR_MATERIAL);
		gl.glDisable(GL.GL_LIGHTING);
		gl.glDisable(GL.GL_BLEND);
		gl.glShadeModel(GL.GL_FLAT);
		gl.glColorMask(true, true, true, true);

		gl.glMatrixMode(GL.GL_PROJECTION);
		gl.glPushMatrix();
		gl.glLoadIdentity();

		// Maps one unit to one pixel with the origin at the bottom-left; the quad at z -5 lies
		// within the near 1 and far 10 range.
		gl.glOrtho(0.0D, width, 0.0D, height, 1.0D, 10.0D);

		gl.glMatrixMode(GL.GL_MODELVIEW);
		gl.glPushMatrix();
		gl.glLoadIdentity();

		// spriteY counts from the top, so it is flipped into GL's bottom-up coordinates.
		gl.glTranslatef(spriteX, height - spriteY, 0.0F);

		float quadWidth = imageWidth + 0.5F;
		float quadHeight = imageHeight + 0.5F;

		gl.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);

		gl.glActiveTexture(GL.GL_TEXTURE0);
		gl.glEnable(GL.GL_TEXTURE_2D);
		gl.glBindTexture(GL.GL_TEXTURE_2D, textureIds[0]);
		gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_LINEAR);
		gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_LINEAR);
		gl.glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, GL.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, GL.GL_CLAMP_TO_EDGE);
		gl.glTexEnvf(GL.GL_TEXTURE_ENV, GL.GL_TEXTURE_ENV_MODE, GL.GL_MODULATE);

		gl.glDisable(GL.GL_BLEND);
		gl.glDisable(GL.GL_ALPHA_TEST);

		gl.glBegin(GL.GL_QUADS);
		// Texture row zero is the image top, so t 1 goes on the lower vertices to keep the logo
		// upright.
		gl.glTexCoord2f(0.0F, 1.0F);
		gl.glVertex4f(-quadWidth / 2.0F, -quadHeight / 2.0F, -5.0F, 1.0F);
		gl.glTexCoord2f(1.0F, 1.0F);
		gl.glVertex4f(quadWidth / 2.0F, -quadHeight / 2.0F, -5.0F, 1.0F);
		gl.glTexCoord2f(1.0F, 0.0F);
		gl.glVertex4f(quadWidth / 2.0F, quadHeight / 2.0F, -5.0F, 1.0F);
		gl.glTexCoord2f(0.0F, 0.0F);
		gl.glVertex4f(-quadWidth / 2.0F, quadHeight / 2.0F, -5.0F, 1.0F);
		gl.glEnd();

		gl.glPopAttrib();

		// Matrices are popped separately because glPopAttrib does not restore the projection and
		// modelview stacks.
		gl.glMatrixMode(GL.GL_PROJECTION);
		gl.glPopMatrix();

		gl.glMatrixMode(GL.GL_MODELVIEW);
		gl.glPopMatrix();
	}

	/**
	 * Turns a missing class into a NoClassDefFoundError with the original exception as its cause.
	 */
	static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError) new NoClassDefFoundError()
					.initCause(e);
		}
	}

	/**
	 * Cache for the result of loadClass, filled on the first loadTexture call.
	 */
	static Class whiteboardClass;
}
