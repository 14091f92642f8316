package com.brivorio.meson.gl;

import com.brivorio.meson.Blackboard;

import javax.media.opengl.GL;
import javax.media.opengl.GLAutoDrawable;

/**The Class MesonGLScreenFilter. */
public class MesonGLScreenFilter {
	
	/** The blackboard. */
	protected Blackboard blackboard;
	
	/** The drawable. */
	protected GLAutoDrawable drawable;
	
	public int width; // the last render viewport width
	
	/** Last render viewport height. */
	public int height; // the last render viewport height 
	
	/** The texture ids. */
	protected int[] textureIds = new int[1];

	/** The shader name. */
	protected String shaderName;
	
	/** The shader. */
	protected MesonGLShaders shader;

	/**
	 * Instantiates a new meson gl screen filter.
	 * 
	 * @param shaderName
	 *            the shader name
	 * @param bb
	 *            the bb
	 * @param drawable
	 *            the drawable
	 * @param width
	 *            the width
	 * @param height
	 *            the height
	 */
	public MesonGLScreenFilter(String shaderName, Blackboard bb, GLAutoDrawable drawable, int width, int height) {
		this.shaderName = shaderName;
		this.blackboard = bb;
		this.drawable = drawable;
		this.width = width;
		this.height = height;
	}

	/**
	 * Render.
	 * 
	 * @param width
	 *            the width
	 * @param height
	 *            the height
	 * @return true, if successful
	 */
	public boolean render(int width, int height) {

		GL gl = this.drawable.getGL();

		boolean genTexture = false;

		// Texture name 0 means none exists yet; a new size also needs a new texture, so the old
		// one is untracked and deleted first.
		if (this.textureIds[0] == 0 || this.width != width || this.height != height) {
			// need to generate a texture
			if (this.textureIds[0] != 0) {
				MesonGLGraphicMemory.tracker.delTexture(this.textureIds[0]);
				gl.glDeleteTextures(1, this.textureIds, 0);
			}
			gl.glGenTextures(1, this.textureIds, 0);

			genTexture = true;
		}

		gl.glReadBuffer(MesonGLApplet.BACK_BUFFER);

		gl.glActiveTexture(GL.GL_TEXTURE0);
		gl.glEnable(GL.GL_TEXTURE_2D);
		// Rectangle textures use pixel coordinates, which is why drawTexturedQuad passes width and
		// height as texture coordinates.
		gl.glBindTexture(GL.GL_TEXTURE_RECTANGLE_ARB, this.textureIds[0]);
		gl.glTexParameteri(GL.GL_TEXTURE_RECTANGLE_ARB, GL.GL_TEXTURE_MAG_FILTER, GL.GL_NEAREST);
		gl.glTexParameteri(GL.GL_TEXTURE_RECTANGLE_ARB, GL.GL_TEXTURE_MIN_FILTER, GL.GL_NEAREST);
		gl.glTexParameterf(GL.GL_TEXTURE_RECTANGLE_ARB, GL.GL_TEXTURE_WRAP_S, GL.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL.GL_TEXTURE_RECTANGLE_ARB, GL.GL_TEXTURE_WRAP_T, GL.GL_CLAMP_TO_EDGE);

		// Copies the back buffer from the bottom-left corner at the new size.
		gl.glCopyTexImage2D(GL.GL_TEXTURE_RECTANGLE_ARB, 0, GL.GL_RGBA, 0, 0, width, height, 0);

		if (genTexture) {
			// Memory is tracked only when a new texture was generated, so a frame at the same size
			// is not counted twice.
			MesonGLGraphicMemory.tracker.putTexture2(gl, 0, width, height, 4, this.getClass());
		}

		// The viewport size is baked into the shader as preprocessor defines, so a resize needs a
		// rebuild. Example: 800 wide gives "#define VIEWPORT_WIDTH 800.0".
		if (shader == null || this.width != width || this.height != height) {
			// reload shader
			if (shader != null) {
				shader.release();
			}

			shader = new MesonGLShaders(this.drawable);
			shader.setShaderFilename(this.shaderName);
			shader.addPreprocStatement("#define VIEWPORT_WIDTH " + (float) width);
			shader.addPreprocStatement("#define VIEWPORT_HEIGHT " + (float) height);
			shader.load();
		}

		shader.enable();
		// Sampler 0 matches texture unit 0 activated above.
		shader.setUniform("tex", 0);

		// Stored before drawFilter because drawTexturedQuad reads these fields for its texture
		// coordinates.
		this.width = width;
		this.height = height;

		drawFilter(gl);

		shader.disable();

		return true;
	}

	/**
	 * Draw filter.
	 * 
	 * @param gl
	 *            the gl
	 */
	protected void drawFilter(GL gl) {
		drawFullViewport(gl, width, height);
	}

	/**
	 * Draws a rect on full viewport.
	 * 
	 * @param gl
	 *            the gl
	 * @param width
	 *            the width
	 * @param height
	 *            the height
	 */
	protected void drawFullViewport(GL gl, int width, int height) {

		gl.glColorMask(true, true, true, true);

		gl.glMatrixMode(GL.GL_PROJECTION);
		gl.glPushMatrix();

		gl.glLoadIdentity();

		// Near 1 and far 10 keep the quad at z = -5 inside the volume.
		gl.glOrtho(0.0, width, 0.0, height, 1, 10);

		gl.glMatrixMode(GL.GL_MODELVIEW);
		gl.glPushMatrix();

		gl.glLoadIdentity();

		// With depth off the quad overwrites the whole viewport; both are switched back on
		// afterwards whatever they were before.
		gl.glDisable(GL.GL_DEPTH_TEST);
		gl.glDepthMask(false);

		this.drawTexturedQuad(gl, 0, 0, width, height);

		gl.glMatrixMode(GL.GL_PROJECTION);
		gl.glPopMatrix();

		// Leaves the matrix mode set to MODELVIEW.
		gl.glMatrixMode(GL.GL_MODELVIEW);
		gl.glPopMatrix();

		gl.glEnable(GL.GL_DEPTH_TEST);
		gl.glDepthMask(true);
	}

	/**
	 * Draw quad.
	 * 
	 * @param gl
	 *            the gl
	 * @param x0
	 *            the x0
	 * @param y0
	 *            the y0
	 * @param w
	 *            the w
	 * @param h
	 *            the h
	 */
	protected void drawTexturedQuad(GL gl, int x0, int y0, int w, int h) {
		gl.glBegin(GL.GL_QUADS);

		gl.glTexCoord2f(0.0f, 0.0f);
		gl.glVertex4f(x0, y0, -5f, 1);

		gl.glTexCoord2f(width, 0.0f);
		gl.glVertex4f(x0 + w, y0, -5f, 1);

		gl.glTexCoord2f(width, height);
		gl.glVertex4f(x0 + w, y0 + h, -5f, 1);

		gl.glTexCoord2f(0.0f, height);
		gl.glVertex4f(x0, y0 + h, -5f, 1);

		gl.glEnd();
	}

}
