/*
 * Shrinks the rendered scene to make room for an on-screen keyboard, animating the shrink over a
 * fade and forwarding mouse input either to the application or to the keys. Each render copies the
 * back buffer into a texture, then redraws it scaled into keyboardBounds. It uses a box-filtering
 * fragment shader, or a plain textured quad on a slow GPU during fades, before the keyboard
 * textures are drawn on top. setEnabled starts a fade; render drives updateAnimation, which
 * settles the enabled flag and restores the canvas's mouse listeners when a fade-out ends. While
 * enabled, this object replaces the canvas's listeners and passes events back to them with
 * scaled-back coordinates.
 */
package com.brivorio.meson.gl.keyboard;

import com.brivorio.meson.Blackboard;
import com.brivorio.meson.Console;
import com.brivorio.meson.KeyboardGLHook;
import com.brivorio.meson.gl.MesonGLApplet;
import com.brivorio.meson.gl.MesonGLGraphicMemory;
import com.brivorio.meson.gl.MesonGLShaders;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.media.opengl.GL;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLCanvas;

/**
 * Video background distortion for the virtual keyboard.
 *  
 * -- Copy the gl back buffer into a texture.
 * 
 * -- Draw keyboard background using a fragment shader operating on that texture,
 *    or a plain textured quad when no shader is used.
 */
public class MesonGLKeyboard implements MouseListener, MouseMotionListener, KeyboardGLHook {
	
	private MesonGLApplet applet;
	private Blackboard clock;
	private GLAutoDrawable drawable;
	private GLCanvas canvas;
	private boolean slowGpu;
	
	private int viewWidth, viewHeight;

	/**
	 * Index 0 is a rectangle texture for the shader path and index 1 a 2D texture for the
	 * plain-quad path; a value of 0 in index 0 means none have been generated yet.
	 */
	private int[] textures = new int[2];
	private MesonGLShaders shaders;

	private boolean enabled, fadingIn, fadingOut;
	/**
	 * Microseconds, matching clock.getTimeMicros(), so a fade lasts one second.
	 */
	private long animDuration = 1000000;
	/**
	 * Pixels taken from the view's height (or width when twisted) to make room for the keys.
	 */
	private int keyboardSize = 330;
	private long animStartMicros;
	/**
	 * Screen rectangle, in AWT coordinates with y pointing down, where the shrunken scene is
	 * drawn; events inside it go to the application, events outside go to the keys.
	 */
	private Rectangle keyboardBounds = new Rectangle();
	private Point center = new Point();
	private Point screenCenter = new Point();
	private float scale;
	private double twist;
	
	/**
	 * The last event rewritten by translate, with its pre-translation coordinates in lastX and
	 * lastY, so the same event is never shifted twice.
	 */
	private MouseEvent lastEvent;
	private int lastX, lastY;
	
	private MesonGLKeyboardTextures keyboardTextures;
	private MesonGLKeyboardKeys keys;
	private int keyMode = MesonGLKeyboardTextures.UPPER_OFF;

	// Mouse listeners of the canvas, saved while the keyboard intercepts the events.
	private boolean listenersSwapped;
	private MouseListener[] savedMouseListeners;
	private MouseMotionListener[] savedMotionListeners;
	
	public MesonGLKeyboard(MesonGLApplet applet, GLCanvas canvas, Blackboard clock, GLAutoDrawable drawable, int width, int height, boolean slowGpu) {
		this.applet = applet;
		this.canvas = canvas;
		this.clock = clock;
		this.drawable = drawable;
		viewWidth = width;
		viewHeight = height;
		this.slowGpu = slowGpu;
		keyboardTextures = new MesonGLKeyboardTextures(this);
		keys = new MesonGLKeyboardKeys(this, applet);
		
		// Registers with the console so that showKeyboard and setKeyboardMode can be invoked
		// through it.
		Console.setKeyboardHandler(this);
	}

	/**
	 * Any string other than "true" hides the keyboard; a non-String argument throws
	 * ClassCastException.
	 */
	public boolean showKeyboard(Object o){
		String key = (String)o;
		setEnabled(key.equals("true"));
		return true;
	}
	
	/**
	 * Unrecognised names leave the current mode unchanged; the result is true either way.
	 */
	public boolean setKeyboardMode(Object o){
		String key = (String) o;
		if(key.equals("_UPPER"))
			setMode(MesonGLKeyboardTextures.UPPER_OFF);
		else if(key.equals("_LOWER"))
			setMode(MesonGLKeyboardTextures.LOWER_OFF);
		else if(key.equals("_PUNCT"))
			setMode(MesonGLKeyboardTextures.PUNCT_OFF);
		else if(key.equals("_EUROPE"))
			setMode(MesonGLKeyboardTextures.EURO_LOWER_OFF);
		return true;
	}
	
	public void setEnabled(boolean enable) {
		// No-op when already heading to the requested state: enabling while fading in or fully
		// shown, or disabling while fading out or fully hidden.
		if(enable ? (fadingIn || (enabled && !fadingOut)) : (fadingOut || (!enabled && !fadingIn))) return;
		if(enable) {
			fadingOut = false;
			fadingIn = true;
			// Listeners are swapped as soon as a fade-in starts, but are only restored when a
			// fade-out finishes in updateAnimation.
			updateMouseListeners(true);
		}
		else {
			fadingIn = false;
			fadingOut = true;
		}
		// Restarting the clock means reversing mid-fade replays a full one-second animation from
		// the far end.
		animStartMicros = clock.getTimeMicros();
	}

	/**
	 * The listenersSwapped flag keeps a second enable from saving this keyboard itself as one of
	 * the listeners to restore.
	 */
	private void updateMouseListeners(boolean enable) {
		if(enable && !listenersSwapped) {
			savedMouseListeners = canvas.getMouseListeners();
			for (int idx=0; idx<savedMouseListeners.length; ++idx)
				canvas.removeMouseListener(savedMouseListeners[idx]);
			savedMotionListeners = canvas.getMouseMotionListeners();
			for (int idx=0; idx<savedMotionListeners.length; ++idx)
				canvas.removeMouseMotionListener(savedMotionListeners[idx]);
			canvas.addMouseListener(this);
			canvas.addMouseMotionListener(this);
			listenersSwapped = true;
		}
		if(!enable && listenersSwapped) {
			canvas.removeMouseListener(this);
			canvas.removeMouseMotionListener(this);
			for (int idx=0; idx<savedMouseListeners.length; ++idx)
				canvas.addMouseListener(savedMouseListeners[idx]);
			for (int idx=0; idx<savedMotionListeners.length; ++idx)
				canvas.addMouseMotionListener(savedMotionListeners[idx]);
			listenersSwapped = false;
		}
	}
	
	/**
	 * The checks are independent ifs, so an unmatched string leaves keyMode as it was.
	 */
	public void setMode(String mode)
	{
		if (mode.equals("UPPER")) keyMode = MesonGLKeyboardTextures.UPPER_OFF;
		if (mode.equals("LOWER")) keyMode = MesonGLKeyboardTextures.LOWER_OFF;		
		if (mode.equals("PUNCT")) keyMode = MesonGLKeyboardTextures.PUNCT_OFF;
		if (mode.equals("EORU_UPPER")) keyMode = MesonGLKeyboardTextures.EURO_UPPER_OFF;
		if (mode.equals("EURO_LOWER")) keyMode = MesonGLKeyboardTextures.EURO_LOWER_OFF;
	}
	public void setMode(int mode) {keyMode = mode;}
	public int getMode() {return keyMode;}
	public MesonGLKeyboardKeys getKeys() {return keys;}
	
	/**
	 * Counts fades as enabled, unlike the private enabled flag, which is only true when fully
	 * shown.
	 */
	public boolean isEnabled() {
		return enabled || fadingIn || fadingOut;
	}
	
	/**
	 * re-map mouse events that occur within the keyboard area
	 */
	public void translate(MouseEvent e) {
		// Only maps events once fully shown, since during fades keyboardBounds is still moving.
		if(!enabled) return;
		if(e==lastEvent) return;
		
		lastX = e.getX();
		lastY = e.getY();
		// Inverts the draw scaling to get full-view coordinates; for example, bounds.x=100,
		// scale=0.5 and a click at x=300 gives (300-100)/0.5 = 400.
		int x = (int) ((lastX - keyboardBounds.x) / scale);
		int y = (int) ((lastY - keyboardBounds.y) / scale);
		// Rewrites the event in place, which is why the same object must not pass through here
		// twice.
		e.translatePoint(x - lastX, y - lastY);
		lastEvent = e;
	}
	
	public void render(int width, int height, double twist) {
		// Fully hidden and not animating: the scene is left untouched.
		if(!enabled && !fadingIn && !fadingOut) return;
		this.twist = twist;
		if(fadingIn || fadingOut)
			updateAnimation(width, height);
		
		GL gl = drawable.getGL();
		int type = GL.GL_TEXTURE_RECTANGLE_ARB;
		boolean useShader = true;
		// Slow GPUs skip the per-pixel averaging shader while animating and fall back to a plain
		// textured quad, using the shader again once settled.
		if(slowGpu)
			useShader = !fadingIn && !fadingOut;
		if(!useShader)
			type = GL.GL_TEXTURE_2D;
			
		// Ensure viewport size matches buffering for textures.
		if (textures[0]==0 || viewWidth != width || viewHeight != height ) {
			if(textures[0] != 0) {
				MesonGLGraphicMemory.tracker.delTexture(textures[0]);
				MesonGLGraphicMemory.tracker.delTexture(textures[1]);
				gl.glDeleteTextures(2, textures, 0);
			}
			gl.glGenTextures(2, textures, 0);
		}
		
		gl.glReadBuffer( MesonGLApplet.BACK_BUFFER );
		gl.glActiveTexture( GL.GL_TEXTURE0 );
		gl.glEnable( GL.GL_TEXTURE_2D );
		if(useShader)
			gl.glBindTexture(GL.GL_TEXTURE_RECTANGLE_ARB, textures[0]);
		else
			gl.glBindTexture(GL.GL_TEXTURE_2D, textures[1]);
		gl.glTexParameterf( type, GL.GL_TEXTURE_MIN_FILTER, GL.GL_NEAREST );
		gl.glTexParameterf( type, GL.GL_TEXTURE_MAG_FILTER, GL.GL_LINEAR );
		gl.glTexParameterf( type, GL.GL_TEXTURE_WRAP_S, GL.GL_CLAMP_TO_BORDER );
		gl.glTexParameterf( type, GL.GL_TEXTURE_WRAP_T, GL.GL_CLAMP_TO_BORDER );
		// Grabs the whole rendered frame from the back buffer as the source to be redrawn
		// shrunken.
		gl.glCopyTexImage2D(type, 0, GL.GL_RGBA, 0, 0, width, height, 0);
		MesonGLGraphicMemory.tracker.putTexture2(gl, 0, width, height, 4, this.getClass());
		
		// The viewport size is compiled into the shader as preprocessor constants, so a size
		// change forces a rebuild.
		if ( shaders==null || viewWidth != width || viewHeight != height ) {
			if (shaders != null) {
				shaders.release();
			}
			shaders = new MesonGLShaders(drawable);
			shaders.setFragmentShaderText( postProcessShaderSource );
			shaders.addPreprocStatement("#define VIEWPORT_WIDTH " + (float)width);
			shaders.addPreprocStatement("#define VIEWPORT_HEIGHT " + (float)height);
			shaders.load();
		}
		
		beginOverlay(gl);

		if(!useShader) {
			// Clears the frame to black so the area outside the shrunken quad is blank, matching
			// what the shader path outputs there.
			gl.glClearColor(0, 0, 0, 1);
			gl.glDrawBuffer(GL.GL_BACK);
			gl.glClear( GL.GL_COLOR_BUFFER_BIT );
			// Flips y from AWT's top-left origin to GL's bottom-left: bounds at y=0 with height
			// 750 in a 1080-high view draw from GL y=330.
			drawTexturedQuad(gl, keyboardBounds.x, height-(keyboardBounds.y+keyboardBounds.height), keyboardBounds.width, keyboardBounds.height);
		}
		else {
			shaders.enable();
			shaders.setUniform( "tex", 0 );
			shaders.setUniform( "TARGET_X0", (float) keyboardBounds.x );
			// Target rectangle in GL window coordinates, compared against gl_FragCoord in the
			// shader; the same y flip as the plain path applies.
			shaders.setUniform( "TARGET_Y0", (float) (height-(keyboardBounds.y+keyboardBounds.height)) );
			shaders.setUniform( "TARGET_X1", (float) (keyboardBounds.x+keyboardBounds.width) );
			shaders.setUniform( "TARGET_Y1", (float) (height-keyboardBounds.y) );
			shaders.setUniform( "SOURCE_OFFSET_X", 0f );
			shaders.setUniform( "SOURCE_OFFSET_Y", 0f );
			// Source texels per destination pixel; at scale 0.694 each output pixel averages a
			// footprint about 1.44 texels wide.
			shaders.setUniform( "SCALE_X", 1f/scale );
			shaders.setUniform( "SCALE_Y", 1f/scale );
			// A full-screen quad, so the shader also paints the black border around the target
			// rectangle.
			drawQuad(gl,0,0,width,height); 
			shaders.disable();
		}
		// Space left free by the shrunken scene along the axis the keyboard occupies: height when
		// untwisted, width when twisted.
		int areaHeight;
		if(twist==0)
			areaHeight = height-keyboardBounds.height;
		else
			areaHeight = width-keyboardBounds.width;
		keyboardTextures.render(gl, width, height, twist, areaHeight, keyMode);
		
		endOverlay(gl);
		
		// Recorded last so the next frame can tell whether the size changed.
		viewWidth = width;
		viewHeight = height;
	}
	
	/**
	 * For example, a 1080-high view with keyboardSize 330 rests at (1080-330)/1080 ≈ 0.694.
	 */
	private float restingScale() {
		if(twist==0)
			return (float) (viewHeight - keyboardSize) / (float)viewHeight;
		else
			return (float) (viewWidth - keyboardSize) / (float)viewWidth;
	}
	/**
	 * Places the shrunken scene against the top edge when untwisted: 540*0.694 ≈ 375 is half the
	 * 750-pixel scaled height. It is placed against the left edge for positive twist and against
	 * the right edge for negative twist.
	 */
	private Point targetCenter() {
		if(twist==0)
			return new Point(viewWidth/2, (int)((float)(viewHeight/2) * restingScale()));
		else if(twist>0)
			return new Point((int)((float)(viewWidth/2) * restingScale()), viewHeight/2);
		else
			return new Point((int)(viewWidth-(float)(viewWidth/2) * restingScale()), viewHeight/2);
	}
	
	private void updateAnimation(int width, int height) {
		screenCenter.x = width/2;
		screenCenter.y = height/2;
		
		long now = clock.getTimeMicros();
		// Fraction of the fade elapsed, which reaches 1 or more once animDuration has passed.
		float reltime = (float)(now-animStartMicros) / (float)animDuration;
		Point finalCenter = targetCenter();
		
		if(reltime<1f) {
			// Fade-out runs the same interpolation backwards, from resting scale to full size.
			if(fadingOut) reltime = 1-reltime;
			// Linear blend from full size; at a reltime of 0.25 on fade-in, scale = 0.75 +
			// 0.694*0.25 ≈ 0.92.
			scale = 1f * (1-reltime) + restingScale() * reltime;
			center.x = (int) (screenCenter.x * (1-reltime) + finalCenter.x * reltime);
			center.y = (int) (screenCenter.y * (1-reltime) + finalCenter.y * reltime);
		}
		else {
			// Settles the final state exactly, so rounding in the interpolation leaves no drift.
			if(fadingIn) {
				scale = restingScale();
				center = targetCenter();
				fadingIn = false;
				enabled = true;
			}
			if(fadingOut) {
				scale = 1f;
				center = new Point(width/2, height/2);
				fadingOut = false;
				enabled = false;
				// Only now does the application get its own mouse listeners back.
				updateMouseListeners(false);
			}
		}
		
		// Adding 0.5 rounds to the nearest pixel instead of truncating.
		keyboardBounds.width = (int) (width*scale+0.5f);
		keyboardBounds.height = (int) (height*scale+0.5f);
		keyboardBounds.x = center.x - keyboardBounds.width / 2;
		keyboardBounds.y = center.y - keyboardBounds.height / 2;
	}
	
	/**
	 * Sets a pixel-unit orthographic projection; quads at z=-5 fall between the near (1) and far
	 * (10) planes. Both matrices are pushed so endOverlay can restore them.
	 */
	private void beginOverlay(GL gl) {
		gl.glColorMask(true, true, true, true);
		gl.glMatrixMode( GL.GL_PROJECTION );
		gl.glPushMatrix();
		gl.glLoadIdentity();
		gl.glOrtho(0, viewWidth, 0, viewHeight, 1.0, 10.0);
		
		gl.glMatrixMode( GL.GL_MODELVIEW );
		gl.glPushMatrix();
		gl.glLoadIdentity();
		
		gl.glDisable( GL.GL_DEPTH_TEST );
		gl.glDepthMask( false );					
	}
	/**
	 * Must be paired with beginOverlay; depth testing and writes are re-enabled unconditionally.
	 */
	private void endOverlay(GL gl) {
		gl.glMatrixMode( GL.GL_PROJECTION );
		gl.glPopMatrix();
		
		gl.glMatrixMode( GL.GL_MODELVIEW );
		gl.glPopMatrix();
		
		gl.glEnable( GL.GL_DEPTH_TEST );
		gl.glDepthMask( true );		
	}
	
	/**
	 * No texture coordinates are supplied; the shader derives its sampling position from
	 * gl_FragCoord.
	 */
	private void drawQuad(GL gl, int x, int y, int w, int h) {
    	gl.glBegin(GL.GL_QUADS);
        gl.glVertex4f(x,   y,   -5, 1);
        gl.glVertex4f(x+w, y,   -5, 1);
        gl.glVertex4f(x+w, y+h, -5, 1);
        gl.glVertex4f(x,   y+h, -5, 1);
        gl.glEnd();		
	}
	/**
	 * Texture coordinates run from 0 to 1 because the plain path binds a normalised GL_TEXTURE_2D
	 * texture.
	 */
	private void drawTexturedQuad(GL gl, int x, int y, int w, int h) {
    	gl.glBegin(GL.GL_QUADS);
        gl.glTexCoord2f(0,0);
        gl.glVertex4f(x,   y,   -5, 1);
        gl.glTexCoord2f(1,0);
        gl.glVertex4f(x+w, y,   -5, 1);
        gl.glTexCoord2f(1,1);
        gl.glVertex4f(x+w, y+h, -5, 1);
        gl.glTexCoord2f(0,1);
        gl.glVertex4f(x,   y+h, -5, 1);
        gl.glEnd();		
	}
	
	public void mouseClicked(MouseEvent e) {
		if(!enabled) return;
		// Events inside the shrunken scene are translated and replayed to the saved application
		// listeners; outside it, they are dropped except for presses and releases.
		if(keyboardBounds.contains(e.getX(), e.getY())) {
			translate(e);
			for (int idx=0; idx<savedMouseListeners.length; ++idx)
				savedMouseListeners[idx].mouseClicked(e);
		}
	}

	public void mouseEntered(MouseEvent e) {
		if(!enabled) return;
		if(keyboardBounds.contains(e.getX(), e.getY())) {
			translate(e);
			for (int idx=0; idx<savedMouseListeners.length; ++idx)
				savedMouseListeners[idx].mouseEntered(e);
		}
	}

	public void mouseExited(MouseEvent e) {
		if(!enabled) return;
		if(keyboardBounds.contains(e.getX(), e.getY())) {
			translate(e);
			for (int idx=0; idx<savedMouseListeners.length; ++idx)
				savedMouseListeners[idx].mouseExited(e);
		}
	}
	
	public void mouseMoved(MouseEvent e) {
		if(!enabled) return;
		if(keyboardBounds.contains(e.getX(), e.getY())) {
			translate(e);
			for (int idx=0; idx<savedMotionListeners.length; ++idx)
				savedMotionListeners[idx].mouseMoved(e);
		}
	}
	
	public void mousePressed(MouseEvent e) {
		if(!enabled) return;
		if(keyboardBounds.contains(e.getX(), e.getY())) {
			translate(e);
			for (int idx=0; idx<savedMouseListeners.length; ++idx)
				savedMouseListeners[idx].mousePressed(e);
		}
		else {			
			// If e was already rewritten by translate, its current coordinates are translated
			// ones, so the original coordinates kept in lastX and lastY are used instead.
			if(e!=lastEvent) {
				lastX = e.getX();
				lastY = e.getY();
			}
			if(keyboardBounds.contains(lastX, lastY))
				return; 	// already forwarded as a translated event
			// Raw screen coordinates outside the scene are handed to the keys for hit testing.
			keys.mousePressed(lastX, lastY);
		}
	}

	public void mouseDragged(MouseEvent e) {
		if(!enabled) return;
		if(keyboardBounds.contains(e.getX(), e.getY())) {
			translate(e);
			for (int idx=0; idx<savedMotionListeners.length; ++idx)
				savedMotionListeners[idx].mouseDragged(e);
		}
	}	
	
	public void mouseReleased(MouseEvent e) {
		if(!enabled) return;
		if(keyboardBounds.contains(e.getX(), e.getY())) {
			translate(e);
			for (int idx=0; idx<savedMouseListeners.length; ++idx)
				savedMouseListeners[idx].mouseReleased(e);
		}
		else {
			if(e!=lastEvent) {
				lastX = e.getX();
				lastY = e.getY();
			}
			if(keyboardBounds.contains(lastX, lastY))
				return; 	// already forwarded as a translated event
			keys.mouseReleased(lastX, lastY);
		}
	}
	
	/**
	 * For each pixel inside the target rectangle, texAreaAveraging box-filters the source
	 * footprint. It steps across texel boundaries and weights each sampled texel by how much of it
	 * the footprint covers, w*h. Pixels outside the rectangle are written opaque black.
	 */
	String postProcessShaderSource = 
		"    #extension GL_ARB_texture_rectangle : enable                               \n" +
		"    #define VERSION KeyboardPostProcessingShader 1.0                           \n" +
		"    #define VERTEX_SHADER NONE                                                 \n" +
		"    uniform sampler2DRect tex;                                                 \n" +
		"    uniform float TARGET_X0;                                                   \n" +
		"    uniform float TARGET_Y0;                                                   \n" +
		"    uniform float TARGET_X1;                                                   \n" +
		"    uniform float TARGET_Y1;                                                   \n" +
		"    uniform float SOURCE_OFFSET_X;                                             \n" +
		"    uniform float SOURCE_OFFSET_Y;                                             \n" +
		"    uniform float SCALE_X;                                                     \n" +
		"    uniform float SCALE_Y;                                                     \n" +
		"                                                                               \n" +
		"    vec3 texAreaAveraging( vec2 sourceCoordX, vec2 sourceCoordY )              \n" +
		"    {                                                                          \n" +
		"        float y = sourceCoordY.x;                                              \n" +
		"        float y1 = sourceCoordY.y;                                             \n" +
		"        float x1 = sourceCoordX.y;                                             \n" +
		"        float sumWeights = 0.0;                                                \n" +
		"        vec3 sumWeightedColors = vec3(0.0,0.0,0.0);                            \n" +
		"        do                                                                     \n" +
		"        {                                                                      \n" +
		"            float h = min( (y1-y), (1.0-fract(y)) );                           \n" +
		"            float x = sourceCoordX.x;                                          \n" +
		"            do                                                                 \n" +
		"            {                                                                  \n" +
		"                float w = min( (x1-x), (1.0-fract(x)) );                       \n" +
		"                vec4 c = texture2DRect( tex, vec2(x,y) );                      \n" +
		"                sumWeights += w*h;                                             \n" +
		"                sumWeightedColors += c.rgb*w*h;                                \n" +
		"                x += w;                                                        \n" +
		"             } while( x<x1 );                                                  \n" +
		"                                                                               \n" +
		"            y += h;                                                            \n" +
		"        } while ( y<y1 );                                                      \n" +
		"        return sumWeightedColors/sumWeights;                                   \n" +
		"    }                                                                          \n" +
		"    void main ()                                                               \n" +
		"    {                                                                          \n" +
		"        if ( gl_FragCoord.x<TARGET_X0 || gl_FragCoord.x>=TARGET_X1 || gl_FragCoord.y<TARGET_Y0 || gl_FragCoord.y>=TARGET_Y1 )  \n" +
		"        {                                                                      \n" +
		"           gl_FragColor = vec4(0.0,0.0,0.0,1.0);                                \n" +
		"        }                                                                      \n" +
		"        else                                                                   \n" +
		"        {                                                                      \n" +
		"            vec2 sourceCoordX = vec2( ((gl_FragCoord.x-TARGET_X0)-0.5)*SCALE_X+SOURCE_OFFSET_X, ((gl_FragCoord.x-TARGET_X0)+0.5)*SCALE_X+SOURCE_OFFSET_X );\n" +
		"            vec2 sourceCoordY = vec2( ((gl_FragCoord.y-TARGET_Y0)-0.5)*SCALE_Y+SOURCE_OFFSET_Y, ((gl_FragCoord.y-TARGET_Y0)+0.5)*SCALE_Y+SOURCE_OFFSET_Y );\n" +
		"            gl_FragColor.rgb = texAreaAveraging(sourceCoordX, sourceCoordY );  \n" +
		"            gl_FragColor.a = 1.0;                                              \n" +
		"        }                                                                      \n" +
		"    }                                                                          \n" ;

}
