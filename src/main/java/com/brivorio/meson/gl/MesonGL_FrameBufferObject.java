package com.brivorio.meson.gl;

import com.brivorio.compress.image.HighResTimer;
import com.brivorio.meson.MesonApplet;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;

import javax.media.opengl.GL;

/**
 * This class provides an API for using FrameBuffer objects to output to multiple textures. <br>
 * The textures can then be passed back into GLSL shaders on the next pass. <br>
 * This allows multi pass algorithms. <p>
 * 
 * eg: <p>
 * 
 * MesonGL_FrameBufferObject fbo = new MesonGL_FrameBufferObject(gl,2,100,100,true); 
 * fbo.init(true);  <br>
 * fbo.renderToTextures(0, true, 1,true);  <br> // do render <br>
 * fbo.reset();  <br> // turn off rendering into texture 
 * 
 *    <br>
 * all textures are GL_TEXTURE_2D <br>
 * float textures: GL_TEXTURE_MIN_FILTER, GL_TEXTURE_MAG_FILTER = GL_NEAREST <br>
 * other textures: GL_TEXTURE_MIN_FILTER, GL_TEXTURE_MAG_FILTER = GL_LINEAR
 * 
 */

public class MesonGL_FrameBufferObject {



	private int width, height, texCount;
	private GL gl;
	private boolean initialized, ready, rendering;

	private boolean[] floatTextures;
	

	/**
	 * Colour attachment slots 0 to 7, indexed by texture index, so texCount and every bufferIndex
	 * must stay below 8 or the array access throws.
	 */
	private final int[] pixelBufferIDs = new int[] { GL.GL_COLOR_ATTACHMENT0_EXT, GL.GL_COLOR_ATTACHMENT1_EXT,
			GL.GL_COLOR_ATTACHMENT2_EXT, GL.GL_COLOR_ATTACHMENT3_EXT, GL.GL_COLOR_ATTACHMENT4_EXT, GL.GL_COLOR_ATTACHMENT5_EXT,
			GL.GL_COLOR_ATTACHMENT6_EXT, GL.GL_COLOR_ATTACHMENT7_EXT };

	
	/**
	 * Returns a pixelBufferId according to a given texture Index. 
	 * Used to setup multiple rendering targets in GLSL. 
	 * Can also be used render to multiple textures.
	 * 
	 * @param index
	 * @return
	 */
	public int getPixelBufferID(int index) {
		return pixelBufferIDs[index];
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}


	public int getTexCount() {
		return texCount;
	}
	private int[] textureIDs, savedDrawBuffer = new int[1];
	private int framebufferID, renderbufferID;
	private int depthTextureID = -1;
	private int currentBufferIndex = -1;
	private int internalFormat = GL.GL_ALPHA32F_ARB;
	private int format = GL.GL_ALPHA;
	
/**
 * Creates a FrameBufferObject.
 * 
 * @param gl
 * @param texCount - How many textures to render to?
 * @param width 
 * @param height
 * @param FLOAT_TEXTURE - Use floating point textures for all textures. Max 8 textures.
 */
	public MesonGL_FrameBufferObject(GL gl, int texCount, int width, int height, boolean FLOAT_TEXTURE) {

		this.gl = gl;
		this.texCount = texCount;
		this.width = width;
		this.height = height;
		// At least one flag even when texCount is 0, so the array is never empty for a depth-only
		// buffer.
		floatTextures = new boolean[Math.max(texCount, 1)];
		Arrays.fill(floatTextures, FLOAT_TEXTURE);

	}

	
	/**
	 * Creates a FrameBufferObject.
	 * 
	 * @param gl
	 * @param texCount - How many textures to render to?
	 * @param width 
	 * @param height
	 * @param FLOAT_TEXTURE - Use floating point textures, one flag per texture. Max 8 textures.
	 */

	public MesonGL_FrameBufferObject(GL gl, int texCount, int width, int height, boolean[] FLOAT_TEXTURE) {

		this.gl = gl;
		this.texCount = texCount;
		this.width = width;
		this.height = height;
		// The array is stored as given and read per texture in init, so it needs at least texCount
		// entries.
		floatTextures = FLOAT_TEXTURE;

	}

	
	
	/**
	 * Set the internal texture bit format and the actual texture format
	 * used for floating point textures in glTexImage2D.
	 * @param intFormat - eg GL.GL_LUMINANCE16F_ARB
	 * @param format - eg GL.GL_LUMINANCE
	 */
	public void setFloatTextureFormat(int intFormat, int format)
	{	
		internalFormat = intFormat;
		this.format = format;
		
	}

	/**
	 * Initialize frameBuffer for rendering into a single buffer. 
	 * If we have no textures created yet then lets create some
	 * Must be called before renderTo... methods. Can't be inside a renderTo...block
	 * Call reset() when finished.
	 */

	public void init(boolean keepBinding) {
		init(keepBinding,false);
	}
	
	/**
	 * Initialize frameBuffer for rendering into a single buffer. 
	 * If we have no textures created yet then lets create some
	 * Must be called before renderTo... methods. Can't be inside a renderTo...block
	 * Call reset() when finished.
	 */
	public void init(boolean keepBinding,boolean useTextureAsDepthMap) {
		// Does nothing after a successful init. A failed status check leaves initialized false, so
		// the next renderTo... call runs init again.
		if (initialized)
			return;
		if (debug) System.out.println("MesonGL_FrameBufferObject init w=" + width + " h=" + height);
		int tempIDs[] = new int[1];
		gl.glGenFramebuffersEXT(1, tempIDs, 0);
		this.framebufferID = tempIDs[0];

		gl.glBindFramebufferEXT(GL.GL_FRAMEBUFFER_EXT, framebufferID);
		if (debug) System.out.println(" FRAMEBUFFER ID=" + framebufferID);
		// With texCount 0 no colour textures are made and only depth is attached.
		if (texCount > 0) { // only attempt is rendering to textures

			textureIDs = new int[texCount];
			gl.glGenTextures(texCount, textureIDs, 0);

			for (int i = 0; i < texCount; i++) {
				gl.glBindTexture(GL.GL_TEXTURE_2D, textureIDs[i]);
				if (debug) System.out.println("glBindTexture="+textureIDs[i] + " FLOAT="+floatTextures[i]);
				// Float textures use GL_NEAREST and the format set by setFloatTextureFormat; the
				// others are RGBA8 with GL_LINEAR.
				if (floatTextures[i]) {

					gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_NEAREST);
					gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_NEAREST);
					
					gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, internalFormat, width, height, 0, format,
							GL.GL_FLOAT, null);
					
					
					
					MesonGLGraphicMemory.tracker.putTexture2(gl, 0,width,height, 4, getClass());
				}
				else {
					gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_LINEAR);
					gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_LINEAR);
					gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, GL.GL_RGBA8, width, height, 0, GL.GL_RGBA,
							GL.GL_UNSIGNED_BYTE, null);
					MesonGLGraphicMemory.tracker.putTexture2(gl, 0,width,height, 4, getClass());
				}

				
				gl.glFramebufferTexture2DEXT(GL.GL_FRAMEBUFFER_EXT, pixelBufferIDs[i], GL.GL_TEXTURE_2D,
						textureIDs[i], 0);
			}

		}



		// A depth texture can be sampled later through getDepthTexID; otherwise depth goes into a
		// renderbuffer that cannot be read as a texture.
		if (useTextureAsDepthMap) {

			gl.glGenTextures(1, tempIDs, 0);
			depthTextureID = tempIDs[0];
			gl.glBindTexture(GL.GL_TEXTURE_2D, depthTextureID);
			gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_LINEAR);
			gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_LINEAR);

			gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, GL.GL_DEPTH_COMPONENT24, this.width, this.height, 0,
					GL.GL_DEPTH_COMPONENT, GL.GL_FLOAT, null);
			MesonGLGraphicMemory.tracker.putTexture2(gl, 0,width,height, 4, getClass());

			
			gl.glFramebufferTexture2DEXT(GL.GL_FRAMEBUFFER_EXT, GL.GL_DEPTH_ATTACHMENT_EXT, GL.GL_TEXTURE_2D,
					depthTextureID, 0);
			
		} else {
			// use depth buffer
			gl.glGenRenderbuffersEXT(1, tempIDs, 0);
			renderbufferID = tempIDs[0];
			gl.glBindRenderbufferEXT(GL.GL_RENDERBUFFER_EXT, renderbufferID);
			gl.glRenderbufferStorageEXT(GL.GL_RENDERBUFFER_EXT, GL.GL_DEPTH_COMPONENT24, width, height);
			gl.glFramebufferRenderbufferEXT(GL.GL_FRAMEBUFFER_EXT, GL.GL_DEPTH_ATTACHMENT_EXT, GL.GL_RENDERBUFFER_EXT,
					renderbufferID);
		}

		// On a listed failure status the message is printed, the objects made here are deleted and
		// init returns with ready and initialized left false, and keepBinding ignored.
		int status = gl.glCheckFramebufferStatusEXT(GL.GL_FRAMEBUFFER_EXT);
		if (status != GL.GL_FRAMEBUFFER_COMPLETE_EXT) {
			for (int i = 0; i < statusNames.length; i++) {
				if (status == (Integer) statusNames[i][1]) {
					String msg = "FrameBufferObject exception " + (String) statusNames[i][0];
					System.err.println(msg);
					System.out.println(msg);
					if (texCount > 0) {
						gl.glDeleteTextures(texCount, textureIDs, 0);
						for (int t = 0; t < texCount; t++)
							MesonGLGraphicMemory.tracker.delTexture(textureIDs[t]);
					}
					if (useTextureAsDepthMap) {
						gl.glDeleteTextures(1, new int[] { depthTextureID }, 0);
						depthTextureID = -1;
					} else
						gl.glDeleteRenderbuffersEXT(1, new int[] { renderbufferID }, 0);
					gl.glDeleteFramebuffersEXT(1, new int[] { framebufferID }, 0);
					return;
				}

			}
		}
		
		ready = true;
		initialized = true;

		// keepBinding leaves the framebuffer bound so drawing can follow at once; the renderTo...
		// methods rely on this through init(true).
		if (!keepBinding)
			gl.glBindFramebufferEXT(GL.GL_FRAMEBUFFER_EXT, 0);

	}

	private Object[][] statusNames = { { "FRAMEBUFFER_COMPLETE_EXT", new Integer(GL.GL_FRAMEBUFFER_COMPLETE_EXT) },
			{ "FRAMEBUFFER_INCOMPLETE_ATTACHMENT_EXT", new Integer(GL.GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT_EXT) },
			{ "FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT_EXT",
					new Integer(GL.GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT_EXT) },
			{ "FRAMEBUFFER_INCOMPLETE_DIMENSIONS_EXT", new Integer(GL.GL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS_EXT) },
			{ "FRAMEBUFFER_INCOMPLETE_FORMATS_EXT", new Integer(GL.GL_FRAMEBUFFER_INCOMPLETE_FORMATS_EXT) },
			{ "FRAMEBUFFER_INCOMPLETE_DRAW_BUFFER_EXT", new Integer(GL.GL_FRAMEBUFFER_INCOMPLETE_DRAW_BUFFER_EXT) },
			{ "FRAMEBUFFER_INCOMPLETE_READ_BUFFER_EXT", new Integer(GL.GL_FRAMEBUFFER_INCOMPLETE_READ_BUFFER_EXT) },
			{ "FRAMEBUFFER_UNSUPPORTED_EXT", new Integer(GL.GL_FRAMEBUFFER_UNSUPPORTED_EXT) } };


	/**
	 * Render into given texture buffer from now on.
	 * Initializes the frameBuffer (FBO) first if needed.
	 * 
	 * @param bufferIndex -
	 *            texture index
	 */
	public void renderToTexture(int bufferIndex) {
		renderToTexture(bufferIndex,true);
	}
	
	
	public void renderToTexture(int bufferIndex, boolean clear) {
		if (debug) 	System.out.println("MesonGL_FrameBufferObject renderTotexture " + bufferIndex);

		// Saved so reset() can restore this draw buffer in headless mode.
		gl.glGetIntegerv(GL.GL_DRAW_BUFFER, savedDrawBuffer, 0);

		// On the first call init leaves the framebuffer bound with every texture attached; the
		// rebinding and reattaching below run only on later calls.
		if (!initialized) {
			init(true);
			gl.glViewport(0, 0, width, height);
		} else {
			gl.glBindFramebufferEXT(GL.GL_FRAMEBUFFER_EXT, framebufferID); // bind
																	// the
																	// framebuffer

			if (texCount > 0) {
				gl.glFramebufferTexture2DEXT(GL.GL_FRAMEBUFFER_EXT, pixelBufferIDs[bufferIndex], GL.GL_TEXTURE_2D,
						textureIDs[bufferIndex], 0);
			}

			if (depthTextureID != -1) {
				// depth set via texture
				gl.glFramebufferTexture2DEXT(GL.GL_FRAMEBUFFER_EXT, GL.GL_DEPTH_ATTACHMENT_EXT, GL.GL_TEXTURE_2D,
						depthTextureID, 0);

			} else {
				// depth set via buffer
				gl.glFramebufferRenderbufferEXT(GL.GL_FRAMEBUFFER_EXT, GL.GL_DEPTH_ATTACHMENT_EXT, GL.GL_RENDERBUFFER_EXT,
						renderbufferID);

			}

			gl.glViewport(0, 0, width, height);

		}

		// Only this one attachment receives colour writes from here on.
		gl.glDrawBuffer(pixelBufferIDs[bufferIndex]);
		
		currentBufferIndex = bufferIndex;

		rendering = true;

		if (clear) {
        // With no colour textures there is no colour buffer, so only depth is cleared.
        if (texCount > 0)
        	gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);
        else
        	gl.glClear(GL.GL_DEPTH_BUFFER_BIT);
			
		}
	}


	/**
	 * Render into two given texture buffers from now on. 
	 * 
	 * eg: 
	 * 
	 * fbo.renderToTextures(0, true, 1,true); // do render
	 * fbo.renderToTextures(2, true, 3,true); // do render
	 * 
	 * @param bufferIndex0 -
	 *            first texture index
	 * @param bufferIndex1 -
	 *            second texture index
	 */
	public void renderToTextures(int bufferIndex0, boolean clearBuffer0, int bufferIndex1, boolean clearBuffer1) {
		
		
		
		if (debug) System.out.println((long) HighResTimer.getTimeMicros()+" MesonGL_FrameBufferObject renderTotextures " + bufferIndex0 + " "+bufferIndex1+" texIDs "+textureIDs[bufferIndex0]+" "+textureIDs[bufferIndex1]);

		gl.glGetIntegerv(GL.GL_DRAW_BUFFER, savedDrawBuffer, 0);

		if (!initialized) {
			init(true);
		} else {
			gl.glBindFramebufferEXT(GL.GL_FRAMEBUFFER_EXT, framebufferID); // bind
																			// the
																			// framebuffer

			if (texCount > 0) {
				gl.glFramebufferTexture2DEXT(GL.GL_FRAMEBUFFER_EXT, pixelBufferIDs[bufferIndex0], GL.GL_TEXTURE_2D,
						textureIDs[bufferIndex0], 0);
				gl.glFramebufferTexture2DEXT(GL.GL_FRAMEBUFFER_EXT, pixelBufferIDs[bufferIndex1], GL.GL_TEXTURE_2D,
						textureIDs[bufferIndex1], 0);
			}

			if (depthTextureID != -1) {

				// depth set via texture
				gl.glFramebufferTexture2DEXT(GL.GL_FRAMEBUFFER_EXT, GL.GL_DEPTH_ATTACHMENT_EXT, GL.GL_TEXTURE_2D,
						depthTextureID, 0);

			} else {
				// depth set via buffer
				gl.glFramebufferRenderbufferEXT(GL.GL_FRAMEBUFFER_EXT, GL.GL_DEPTH_ATTACHMENT_EXT, GL.GL_RENDERBUFFER_EXT,
						renderbufferID);

			}



		}

		gl.glViewport(0, 0, width, height);

		currentBufferIndex = bufferIndex0;

		// Fragment output 0 goes to bufferIndex0 and output 1 to bufferIndex1.
		int b[] = { pixelBufferIDs[bufferIndex0], pixelBufferIDs[bufferIndex1] };
		rendering = true;

		// Both targets are cleared together with one glClear while both are draw buffers.
		if (clearBuffer0 && clearBuffer1) {
			gl.glDrawBuffers(2, b, 0); // set drawing like normalclear
			if (texCount > 0)
				gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);
			else
				gl.glClear(GL.GL_DEPTH_BUFFER_BIT);
		} else {

			// Only the flagged target is made the draw buffer for the clear, and depth is cleared
			// too; both targets are set as draw buffers afterwards for drawing.
			if (clearBuffer0)
				gl.glDrawBuffer(pixelBufferIDs[bufferIndex0]);
			if (clearBuffer1)
				gl.glDrawBuffer(pixelBufferIDs[bufferIndex1]);

			if (clearBuffer0 || clearBuffer1)
				gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);
			gl.glDrawBuffers(2, b, 0);
		}
	}

	/**
	 * Returns the texture ID, used for binding and passing into glsl shaders
	 * @param index - eg. pass 0 to get the first texture
	 * @return
	 */
	public int getTexID(int index) {

		// -1 until init has completed successfully.
		if (!ready)
			return -1;
		return textureIDs[index];
	}


	/**
	 * Returns the texture ID used for the depth buffer,
	 * if useTextureAsDepthMap was set to true during init
	 * @return
	 */
	public int getDepthTexID() {
		if (!ready)
			return -1;
		// Stays -1 when depth uses a renderbuffer.
		return depthTextureID;
	}

	/*
	 * Creates an empty RGBA texture the size of this buffer
	 */
	public int createTexture() {
		int[] idBuf = new int[1];
		gl.glGenTextures(1, idBuf, 0);
		int tempTexID = idBuf[0];
		gl.glBindTexture(GL.GL_TEXTURE_2D, tempTexID);
		gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_LINEAR);
		gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_LINEAR);
		// Zero-filled so the texture starts black and fully transparent; one int holds the 4 bytes
		// of an RGBA8 pixel.
		int[] black = new int[width*height];
		
		gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, GL.GL_RGBA8, width, height, 0, GL.GL_RGBA, GL.GL_UNSIGNED_BYTE, IntBuffer.wrap(black));
		MesonGLGraphicMemory.tracker.putTexture2(gl, 0,width,height, 4, getClass());

		return tempTexID;
	}
	
	
	/**
	 * NOTE: Only a RGBA framebuffer will work!
	 * Returns pixel data from given buffer.
	 * Must not be inside a renderBuffer block.
	 * 
	 * @param bufferID -
	 *            render texture index (eg 0,1,2,3..)
	 * @return pixel data
	 */ 
	public int[] getPixels(int bufferID) {

		int[] pix = new int[width * height];
		int[] readBuffer = new int[1];
		// The current read buffer is saved and restored afterwards so the caller's read state is
		// unchanged.
		gl.glGetIntegerv(GL.GL_READ_BUFFER, readBuffer, 0);
		gl.glReadBuffer(pixelBufferIDs[bufferID]);
		
		
		gl.glReadPixels(0, 0, width, height, GL.GL_RGBA, GL.GL_UNSIGNED_BYTE, IntBuffer.wrap(pix));

	

		gl.glReadBuffer(readBuffer[0]);

		// GL returns rows bottom-up; this swaps them into top-down order. For height 4, rows 0 and
		// 3 swap, then 1 and 2; with an odd height the middle row stays.
		int row1[] = new int[width];
		for (int y = 0; y < height / 2; y++) {
			System.arraycopy(pix, y * width, row1, 0, width);
			System.arraycopy(pix, (height - y - 1) * width, pix, y * width, width);
			System.arraycopy(row1, 0, pix, (height - y - 1) * width, width);
		}

		// Red and blue trade places: 0x11223344 becomes 0x11443322. Zero pixels are skipped
		// because the swap leaves them unchanged.
		for (int i = 0; i < pix.length; i++) { // swap red and blue channels
			int p = pix[i];
			if (p != 0) {
				p = (p & 0xff00ff00) | ((p & 0x00ff0000) >> 16) | ((p & 0x000000ff) << 16);
				pix[i] = p;
			}
		}
		return MesonGLApplet.fixEndian(pix,true);
	}




	/**
	 * Returns luminance float data from a given
	 * buffer. Must not be inside a renderBuffer block.
	 * 
	 * @param bufferID -
	 *            render texture index (eg 0,1,2,3..)
	 * @return pixel data
	 */
	public float[] getPixelsFloat(int bufferID) {
		if (!ready)
			return null;

		float[] pix = new float[width * height];
		int[] readBuffer = new int[1];
		gl.glGetIntegerv(GL.GL_READ_BUFFER, readBuffer, 0);
		// Waits for every issued GL command to finish before the read.
		gl.glFinish();
		gl.glReadBuffer(pixelBufferIDs[bufferID]);
		
		// GL_LUMINANCE with GL_FLOAT gives one float per pixel, matching the width*height array.
		gl.glReadPixels(0, 0, width, height, GL.GL_LUMINANCE, GL.GL_FLOAT, FloatBuffer.wrap(pix));
		gl.glReadBuffer(readBuffer[0]);


		return pix;
	}


	/**
	 * Copy the given buffer into texture texID
	 */
	public void copyPixelsToTexture(int bufferID, int texID) {
		if (!ready)
			return;
		int[] readBuffer = new int[1];
		gl.glGetIntegerv(GL.GL_READ_BUFFER, readBuffer, 0);
		gl.glFinish();
		gl.glActiveTexture(GL.GL_TEXTURE0);
		gl.glEnable(GL.GL_TEXTURE_2D);
		gl.glReadBuffer(pixelBufferIDs[bufferID]);
		gl.glBindTexture(GL.GL_TEXTURE_2D, texID);
		// Copies a width by height block from the lower left of the read buffer to offset 0,0, so
		// texID must be at least this size, such as one from createTexture.
		gl.glCopyTexSubImage2D(GL.GL_TEXTURE_2D, 0, 0, 0, 0, 0, width, height);
		gl.glReadBuffer(readBuffer[0]);
		gl.glEnable(GL.GL_TEXTURE_2D);
	}

	/**
	 * Copy the back buffer into texture texID.
	 * Returns an empty array of the buffer size.
	 */
	public float[] copyDepthBufferToTexture(int texID) {
		if (!ready)
			return null;

		// This array is never filled; callers get zeros and only the texture receives data.
		float[] pix = new float[width * height];
		int[] readBuffer = new int[1];
		gl.glGetIntegerv(GL.GL_READ_BUFFER, readBuffer, 0);
		gl.glFinish();

		
		gl.glReadBuffer(GL.GL_BACK);
		gl.glEnable(GL.GL_TEXTURE_2D);
		gl.glBindTexture(GL.GL_TEXTURE_2D, texID);
		gl.glCopyTexSubImage2D(GL.GL_TEXTURE_2D, 0, 0, 0, 0, 0, width, height);
		gl.glReadBuffer(readBuffer[0]);

		return pix;
	}

	public float[] getDepthBuffer() {
		if (!ready)
			return null;
		float[] pix = new float[width * height];
		int[] readBuffer = new int[1];
		gl.glGetIntegerv(GL.GL_READ_BUFFER, readBuffer, 0);
		gl.glFinish();
	
		gl.glReadPixels(0, 0, width, height, GL.GL_DEPTH_COMPONENT, GL.GL_FLOAT, FloatBuffer.wrap(pix));
		
		gl.glReadBuffer(readBuffer[0]);


		return pix;
	}

	public void reset() {
		if (debug)System.out.println("MesonGL_FrameBufferObject reset");
		gl.glBindFramebufferEXT(GL.GL_FRAMEBUFFER_EXT, 0);
		currentBufferIndex = -1;
		rendering = false;
		// Headless mode restores the draw buffer saved by the last renderTo... call; otherwise
		// drawing goes back to the back buffer.
		if (MesonApplet.HEADLESS_MODE) gl.glDrawBuffer(savedDrawBuffer[0]);
		else gl.glDrawBuffer(GL.GL_BACK);
	}

	
	/**
	 * Reshape all objects
	 * requires re init with gl.
	 * @param width
	 * @param height
	 */
	public void reshape(int width, int height) {
			destroy(gl);
			this.width = width;
			this.height = height;
			init(false);
	}
	
	
	boolean debug= false;
	/**
	 * At end of rendering!
	 * 
	 */
	public void destroy(GL gl) {
		// Does nothing unless init completed successfully.
		if (!ready)
			return;

		// Unbinds first so drawing does not target the objects being deleted.
		if (rendering)
			reset();

		gl.glBindFramebufferEXT(GL.GL_FRAMEBUFFER_EXT, framebufferID);
		gl.glDeleteRenderbuffersEXT(1, new int[] { renderbufferID }, 0);

		for (int tex = 0; tex < texCount; tex++) {
			// Detaches each colour texture before the textures are deleted.
			gl.glFramebufferTexture2DEXT(GL.GL_FRAMEBUFFER_EXT, pixelBufferIDs[tex], GL.GL_TEXTURE_2D, 0, 0);

		}
		


		gl.glDeleteTextures(texCount, textureIDs, 0);

		if (depthTextureID != -1) {
			gl.glDeleteTextures(1, new int[] { depthTextureID }, 0);
			depthTextureID = -1;
		}

		for (int loop = 0; loop < texCount; loop++) {
			// Drops each texture from the memory tracker that init registered it with.
			MesonGLGraphicMemory.tracker.delTexture(textureIDs[loop]);
		}
		
		gl.glDeleteFramebuffersEXT(1, new int[] { framebufferID }, 0);

		reset();
		ready = false;
		initialized = false;
	}


}
