/*
 * Draws a water-like ripple over the current frame, driven by mouse presses and drags. The mouse
 * handlers record up to maxPoints pointer locations, each with a blackboard timestamp, into
 * pointCoords and pointTimes. render() copies the back buffer into a rectangle texture and writes
 * each point's elapsed fraction of the effect into its four-float group. It loads those groups as
 * texture matrices on units 0–2 and draws a quad over the dirty rectangle through a fragment
 * shader that reads them back. render() needs a current GL context and returns false once more
 * than effectDuration microseconds have passed since the last press.
 */
package com.brivorio.meson.gl;

import com.brivorio.meson.Blackboard;

import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.media.opengl.GL;
import javax.media.opengl.GLAutoDrawable;

/**
 * Allows adding a visual feedback to touch (mouse) events (e.g. a water-like ripple efect).
 */
public class MesonGLTouchFeedback
implements MouseListener, MouseMotionListener {
	/* Maximum number of tracked pointer locations. */
	private int maxPoints = 12;
	/* Distance traveled by ripple wave. */
	private float radius = 120f;
	/**
	 * Source of the microsecond clock used both for the press and drag timestamps and for the
	 * effect progress computed in render().
	 */
	private Blackboard blackboard;
	/**
	 * Supplies the GL object each frame and is passed to MesonGLShaders when the shader is first
	 * built.
	 */
	private GLAutoDrawable drawable;
	/**
	 * Size the texture was last allocated for. render() compares it with its arguments to decide
	 * whether to reallocate. updateDirtyRect and the orthographic projection in drawDirtyRect also
	 * read it.
	 */
	private int viewWidth, viewHeight;
	/**
	 * Single texture name holding the copied frame. The value 0 means no texture has been
	 * generated yet, which render() uses as its allocation trigger.
	 */
	private int[] textures = new int[1];
	private int[] textureUnits = { GL.GL_TEXTURE6, GL.GL_TEXTURE7 };
	private int[] indexOffsets = { 6, 7 };
	/**
	 * Built lazily on the first render() call. Until then it is null.
	 */
	private MesonGLShaders shaders;
	/* Location and time of last pmouse press event. */
	private int pressX, pressY;
	/**
	 * Set by mousePressed and cleared by mouseReleased. render() does not consult it, so a ripple
	 * keeps playing after release until effectDuration runs out.
	 */
	private boolean pressed;
	private long pressTime;
	/* Time of last mouse release. */
	private long releaseTime;
	/* Number of pointer locations (1 being pressed, more > 1 being dragged). 
	 * The current effect time of each location is held in the 3rd coordinate of the coordinate array (see below). */
	private int pointCount;
	/* The first two coordinates are x[i],y[i]. The third coordinate is filled by the render() method
	 * with the elapsed relative time for the pointer events. */
	private float[] pointCoords = new float[maxPoints * 4];
	/* Array with the recording times for each location. */
	private long[] pointTimes = new long[maxPoints];
	/**
	 * Window-space region (origin bottom-left) recomputed at the start of each render(). Both the
	 * partial texture refresh and the drawn quad use it, so only these pixels are updated and
	 * redrawn.
	 */
	private Rectangle dirtyRect = new Rectangle();
	/* Effect duration in microseconds. */
	private float effectDuration = 800000f;
	/**
	 * Maximum sample displacement in pixels. The shader multiplies it by the summed wave amplitude
	 * to shift the sampled position, and again by 0.01 to set how strongly the pixel is tinted.
	 */
	private int maxShift = 5;
	/**
	 * A drag position is recorded only when it differs from the last recorded point by more than
	 * this many pixels in x or in y.
	 */
	private int minDistance = 40;
	/**
	 * For each point k, gl_TextureMatrix[k/4][k%4] is column k%4 of the matrix loaded from
	 * pointCoords, giving x, AWT y and the elapsed fraction t. The wave front sits at
	 * RADIUS*(t+INIT_TIME), and pixels up to 2*WAVE_LENGTH inside it get sin amplitude scaled by
	 * (1-TIME). Example: RADIUS 120, t 0.5 puts the front at 96 px with a ring from 16 to 96. A
	 * pixel at r 86 gets sin(π/2)=1. The sample shifts along the direction from point 0 and is
	 * box-filtered over one pixel. VIEWPORT_HEIGHT comes from a define added at load time.
	 */
	String fragmentShaderSource =
		"    #extension GL_ARB_texture_rectangle : enable                               \n"+
		"    #define VERSION TouchEffectShader 1.0                                      \n"+
		"    #define VERTEX_SHADER NONE                                                 \n"+
		"    uniform sampler2DRect tex;                                                 \n"+
		"    uniform int NP;                                                            \n"+
		"    uniform float TIME;                                                        \n"+
		"    uniform float RADIUS;                                                      \n"+
		"    uniform float MAX_SHIFT;                                                    \n"+
		"    float SCALE_X = 1.0;                                                       \n"+
		"    float SCALE_Y = 1.0;                                                       \n"+
		"    #define WAVE_LENGTH 40.0                                                   \n"+
		"    #define PI 3.14159                                                         \n"+
		"    #define INIT_TIME 0.3                                                      \n"+
		"    const float C = 1.0/WAVE_LENGTH*2.0*PI;                                    \n"+
		"                                                                               \n"+
		"    vec3 texAreaAveraging( vec2 sourceCoordX, vec2 sourceCoordY )              \n"+
		"    {                                                                          \n"+
		"        float y = sourceCoordY.x;                                              \n"+
		"        float y1 = sourceCoordY.y;                                             \n"+
		"        float x1 = sourceCoordX.y;                                             \n"+
		"        float sumWeights = 0.0;                                                \n"+
		"        vec3 sumWeightedColors = vec3(0.0,0.0,0.0);                            \n"+
		"        do                                                                     \n"+
		"        {                                                                      \n"+
		"            float h;                                                           \n"+
		"            if ( y>=0.0 )                                                      \n"+
		"                h = min( (y1-y), (1.0-float(fract(y))) );                      \n"+
		"            else                                                               \n"+
		"                h = min( (y1-y), float(fract(abs(y))) );                       \n"+
		"            float x = sourceCoordX.x;                                          \n"+
		"            do                                                                 \n"+
		"            {                                                                  \n"+
		"                float w;                                                       \n"+
		"                if ( x>=0.0 )                                                  \n"+
		"                    w = min( (x1-x), (1.0-float(fract(x))) );                  \n"+
		"                else                                                           \n"+
		"                    w = min( (x1-x), float(fract(abs(x))) );                   \n"+
		"                vec4 c = texture2DRect( tex, vec2(x,y) );                      \n"+
		"                sumWeights += w*h;                                             \n"+
		"                sumWeightedColors += c.rgb*w*h;                                \n"+
		"                x += w;                                                        \n"+
		"            } while( x<x1 );                                                   \n"+
		"            y += h;                                                            \n"+
		"        } while ( y<y1 );                                                      \n"+
		"        if ( sumWeights==0.0 )                                                 \n"+
		"            return vec3(0.0,0.0,0.0);                                          \n"+
		"        else                                                                   \n"+
		"            return sumWeightedColors/sumWeights;                               \n"+
		"    }                                                                          \n"+
		"    void main ()                                                               \n"+
		"    {                                                                          \n"+
		"        float amplitude = 0.0;                                                 \n"+
		"        vec4 mouseXYT = gl_TextureMatrix[0][0];                                \n"+
		"        float mouseX = mouseXYT.x;                                             \n"+
		"        float mouseY = float(VIEWPORT_HEIGHT)-mouseXYT.y;                      \n"+
		"        float mouseT = mouseXYT.z;                                             \n"+
		"        float dx0,dy0;                                                         \n"+
		"        float dx = dx0 = gl_FragCoord.x-mouseX;                                \n"+
		"        float dy = dy0 = gl_FragCoord.y-mouseY;                                \n"+
		"        float r = sqrt(dx*dx+dy*dy);                                           \n"+
		"        float time = mouseT+INIT_TIME;                                         \n"+
		"        if ( r<RADIUS*time && r>(RADIUS*time-2.0*WAVE_LENGTH))                 \n"+
		"        {                                                                      \n"+
		"            float waveDist = (RADIUS*time-r)*C;                                \n"+
		"            amplitude += (1.0-TIME)*(sin(waveDist));                           \n"+
		"        }                                                                      \n"+
		"        if ( NP>1)                                                             \n"+
		"        {                                                                      \n"+
		"            mouseXYT = gl_TextureMatrix[0][1];                                 \n"+
		"            mouseX = mouseXYT.x;                                               \n"+
		"            mouseY = float(VIEWPORT_HEIGHT)-mouseXYT.y;                        \n"+
		"            mouseT = mouseXYT.z;                                               \n"+
		"            dx = gl_FragCoord.x-mouseX;                                        \n"+
		"            dy = gl_FragCoord.y-mouseY;                                        \n"+
		"            r = sqrt(dx*dx+dy*dy);                                             \n"+
		"            time = mouseT+INIT_TIME;                                           \n"+
		"            if ( r<RADIUS*time && r>(RADIUS*time-2.0*WAVE_LENGTH))             \n"+
		"            {                                                                  \n"+
		"                float waveDist = (RADIUS*time-r)/WAVE_LENGTH*2.0*PI;           \n"+
		"                amplitude += (1.0-TIME)*(sin(waveDist));                       \n"+
		"            }                                                                  \n"+
		"        }                                                                      \n"+
		"        if ( NP>2)                                                             \n"+
		"        {                                                                      \n"+
		"            mouseXYT = gl_TextureMatrix[0][2];                                 \n"+
		"            mouseX = mouseXYT.x;                                               \n"+
		"            mouseY = float(VIEWPORT_HEIGHT)-mouseXYT.y;                        \n"+
		"            mouseT = mouseXYT.z;                                               \n"+
		"            dx = gl_FragCoord.x-mouseX;                                        \n"+
		"            dy = gl_FragCoord.y-mouseY;                                        \n"+
		"            r = sqrt(dx*dx+dy*dy);                                             \n"+
		"            time = mouseT+INIT_TIME;                                           \n"+
		"            if ( r<RADIUS*time && r>(RADIUS*time-2.0*WAVE_LENGTH))             \n"+
		"            {                                                                  \n"+
		"                float waveDist = (RADIUS*time-r)*C;                            \n"+
		"                amplitude += (1.0-TIME)*(sin(waveDist));                       \n"+
		"            }                                                                  \n"+
		"        }                                                                      \n"+
		"        if ( NP>3)                                                             \n"+
		"        {                                                                      \n"+
		"            mouseXYT = gl_TextureMatrix[0][3];                                 \n"+
		"            mouseX = mouseXYT.x;                                               \n"+
		"            mouseY = float(VIEWPORT_HEIGHT)-mouseXYT.y;                        \n"+
		"            mouseT = mouseXYT.z;                                               \n"+
		"            dx = gl_FragCoord.x-mouseX;                                        \n"+
		"            dy = gl_FragCoord.y-mouseY;                                        \n"+
		"            r = sqrt(dx*dx+dy*dy);                                             \n"+
		"            time = mouseT+INIT_TIME;                                           \n"+
		"            if ( r<RADIUS*time && r>(RADIUS*time-2.0*WAVE_LENGTH))             \n"+
		"            {                                                                  \n"+
		"                float waveDist = (RADIUS*time-r)*C;                            \n"+
		"                amplitude += (1.0-TIME)*(sin(waveDist));                       \n"+
		"            }                                                                  \n"+
		"        }                                                                      \n"+
		"        if ( NP>4)                                                             \n"+
		"        {                                                                      \n"+
		"            mouseXYT = gl_TextureMatrix[1][0];                                 \n"+
		"            mouseX = mouseXYT.x;                                               \n"+
		"            mouseY = float(VIEWPORT_HEIGHT)-mouseXYT.y;                        \n"+
		"            mouseT = mouseXYT.z;                                               \n"+
		"            dx = gl_FragCoord.x-mouseX;                                        \n"+
		"            dy = gl_FragCoord.y-mouseY;                                        \n"+
		"            r = sqrt(dx*dx+dy*dy);                                             \n"+
		"            time = mouseT+INIT_TIME;                                           \n"+
		"            if ( r<RADIUS*time && r>(RADIUS*time-2.0*WAVE_LENGTH))             \n"+
		"            {                                                                  \n"+
		"                float waveDist = (RADIUS*time-r)*C;                            \n"+
		"                amplitude += (1.0-TIME)*(sin(waveDist));                       \n"+
		"            }                                                                  \n"+
		"        }                                                                      \n"+
		"        if ( NP>5)                                                             \n"+
		"        {                                                                      \n"+
		"            mouseXYT = gl_TextureMatrix[1][1];                                 \n"+
		"            mouseX = mouseXYT.x;                                               \n"+
		"            mouseY = float(VIEWPORT_HEIGHT)-mouseXYT.y;                        \n"+
		"            mouseT = mouseXYT.z;                                               \n"+
		"            dx = gl_FragCoord.x-mouseX;                                        \n"+
		"            dy = gl_FragCoord.y-mouseY;                                        \n"+
		"            r = sqrt(dx*dx+dy*dy);                                             \n"+
		"            time = mouseT+INIT_TIME;                                           \n"+
		"            if ( r<RADIUS*time && r>(RADIUS*time-2.0*WAVE_LENGTH))             \n"+
		"            {                                                                  \n"+
		"                float waveDist = (RADIUS*time-r)*C;                            \n"+
		"                amplitude += (1.0-TIME)*(sin(waveDist));                       \n"+
		"            }                                                                  \n"+
		"        }                                                                      \n"+
		"        if ( NP>6)                                                             \n"+
		"        {                                                                      \n"+
		"            mouseXYT = gl_TextureMatrix[1][2];                                 \n"+
		"            mouseX = mouseXYT.x;                                               \n"+
		"            mouseY = float(VIEWPORT_HEIGHT)-mouseXYT.y;                        \n"+
		"            mouseT = mouseXYT.z;                                               \n"+
		"            dx = gl_FragCoord.x-mouseX;                                        \n"+
		"            dy = gl_FragCoord.y-mouseY;                                        \n"+
		"            r = sqrt(dx*dx+dy*dy);                                             \n"+
		"            time = mouseT+INIT_TIME;                                           \n"+
		"            if ( r<RADIUS*time && r>(RADIUS*time-2.0*WAVE_LENGTH))             \n"+
		"            {                                                                  \n"+
		"                float waveDist = (RADIUS*time-r)*C;                            \n"+
		"                amplitude += (1.0-TIME)*(sin(waveDist));                       \n"+
		"            }                                                                  \n"+
		"        }                                                                      \n"+
		"        if ( NP>7)                                                             \n"+
		"        {                                                                      \n"+
		"            mouseXYT = gl_TextureMatrix[1][3];                                 \n"+
		"            mouseX = mouseXYT.x;                                               \n"+
		"            mouseY = float(VIEWPORT_HEIGHT)-mouseXYT.y;                        \n"+
		"            mouseT = mouseXYT.z;                                               \n"+
		"            dx = gl_FragCoord.x-mouseX;                                        \n"+
		"            dy = gl_FragCoord.y-mouseY;                                        \n"+
		"            r = sqrt(dx*dx+dy*dy);                                             \n"+
		"            time = mouseT+INIT_TIME;                                           \n"+
		"            if ( r<RADIUS*time && r>(RADIUS*time-2.0*WAVE_LENGTH))             \n"+
		"            {                                                                  \n"+
		"                float waveDist = (RADIUS*time-r)*C;                            \n"+
		"                amplitude += (1.0-TIME)*(sin(waveDist));                       \n"+
		"            }                                                                  \n"+
		"        }                                                                      \n"+
		"        if ( NP>8)                                                             \n"+
		"        {                                                                      \n"+
		"            mouseXYT = gl_TextureMatrix[2][0];                                 \n"+
		"            mouseX = mouseXYT.x;                                               \n"+
		"            mouseY = float(VIEWPORT_HEIGHT)-mouseXYT.y;                        \n"+
		"            mouseT = mouseXYT.z;                                               \n"+
		"            dx = gl_FragCoord.x-mouseX;                                        \n"+
		"            dy = gl_FragCoord.y-mouseY;                                        \n"+
		"            r = sqrt(dx*dx+dy*dy);                                             \n"+
		"            time = mouseT+INIT_TIME;                                           \n"+
		"            if ( r<RADIUS*time && r>(RADIUS*time-2.0*WAVE_LENGTH))             \n"+
		"            {                                                                  \n"+
		"                float waveDist = (RADIUS*time-r)*C;                            \n"+
		"                amplitude += (1.0-TIME)*(sin(waveDist));                       \n"+
		"            }                                                                  \n"+
		"        }                                                                      \n"+
		"        if ( NP>9)                                                             \n"+
		"        {                                                                      \n"+
		"            mouseXYT = gl_TextureMatrix[2][1];                                 \n"+
		"            mouseX = mouseXYT.x;                                               \n"+
		"            mouseY = float(VIEWPORT_HEIGHT)-mouseXYT.y;                        \n"+
		"            mouseT = mouseXYT.z;                                               \n"+
		"            dx = gl_FragCoord.x-mouseX;                                        \n"+
		"            dy = gl_FragCoord.y-mouseY;                                        \n"+
		"            r = sqrt(dx*dx+dy*dy);                                             \n"+
		"            time = mouseT+INIT_TIME;                                           \n"+
		"            if ( r<RADIUS*time && r>(RADIUS*time-2.0*WAVE_LENGTH))             \n"+
		"            {                                                                  \n"+
		"                float waveDist = (RADIUS*time-r)*C;                            \n"+
		"                amplitude += (1.0-TIME)*(sin(waveDist));                       \n"+
		"            }                                                                  \n"+
		"        }                                                                      \n"+
		"        if ( NP>10)                                                            \n"+
		"        {                                                                      \n"+
		"            mouseXYT = gl_TextureMatrix[2][2];                                 \n"+
		"            mouseX = mouseXYT.x;                                               \n"+
		"            mouseY = float(VIEWPORT_HEIGHT)-mouseXYT.y;                        \n"+
		"            mouseT = mouseXYT.z;                                               \n"+
		"            dx = gl_FragCoord.x-mouseX;                                        \n"+
		"            dy = gl_FragCoord.y-mouseY;                                        \n"+
		"            r = sqrt(dx*dx+dy*dy);                                             \n"+
		"            time = mouseT+INIT_TIME;                                           \n"+
		"            if ( r<RADIUS*time && r>(RADIUS*time-2.0*WAVE_LENGTH))             \n"+
		"            {                                                                  \n"+
		"                float waveDist = (RADIUS*time-r)*C;                            \n"+
		"                amplitude += (1.0-TIME)*(sin(waveDist));                       \n"+
		"            }                                                                  \n"+
		"        }                                                                      \n"+
		"        if ( NP>11)                                                            \n"+
		"        {                                                                      \n"+
		"            mouseXYT = gl_TextureMatrix[2][3];                                 \n"+
		"            mouseX = mouseXYT.x;                                               \n"+
		"            mouseY = float(VIEWPORT_HEIGHT)-mouseXYT.y;                        \n"+
		"            mouseT = mouseXYT.z;                                               \n"+
		"            dx = gl_FragCoord.x-mouseX;                                        \n"+
		"            dy = gl_FragCoord.y-mouseY;                                        \n"+
		"            r = sqrt(dx*dx+dy*dy);                                             \n"+
		"            time = mouseT+INIT_TIME;                                           \n"+
		"            if ( r<RADIUS*time && r>(RADIUS*time-2.0*WAVE_LENGTH))             \n"+
		"            {                                                                  \n"+
		"                float waveDist = (RADIUS*time-r)*C;                            \n"+
		"                amplitude += (1.0-TIME)*(sin(waveDist));                       \n"+
		"            }                                                                  \n"+
		"        }                                                                      \n"+
		"        if ( amplitude!=0.0 )                                                  \n"+
		"        {                                                                      \n"+
		"            float phi = atan(dy0,dx0);                                         \n"+
		"            vec2 xy = gl_FragCoord.xy+vec2( amplitude*MAX_SHIFT*cos(phi), amplitude*MAX_SHIFT*sin(phi) );               \n"+
		"            vec2 sourceCoordX = vec2( (xy.x-0.5)*SCALE_X, (xy.x+0.5)*SCALE_X );\n"+
		"            vec2 sourceCoordY = vec2( (xy.y-0.5)*SCALE_Y, (xy.y+0.5)*SCALE_Y );\n"+
		"           if ( sourceCoordX.x>=0.0 && sourceCoordY.x>=0.0 )                                                  \n"+
		"           {                                                                      \n"+
		"                 vec3 color = texAreaAveraging(sourceCoordX, sourceCoordY );        \n"+
		"                 vec3 addColor;                                                     \n"+
		"                 if (amplitude>=0.0)                                                \n"+
		"                    addColor = vec3(1.0,1.0,1.0);                                  \n"+
		"                else                                                               \n"+
		"                    addColor = vec3(0.0,0.0,0.0);                                  \n"+
		"                gl_FragColor.rgb = mix(color,addColor,abs(amplitude*MAX_SHIFT*0.01));         \n"+
		"           }                                                                      \n"+
		"           else                                                                   \n"+
		"           {                                                                      \n"+
		"                gl_FragColor.rgb = texture2DRect(tex, gl_FragCoord.xy ).rgb;       \n"+
		"           }                                                                      \n"+
		"        }                                                                      \n"+
		"        else                                                                   \n"+
		"        {                                                                      \n"+
		"            gl_FragColor.rgb = texture2DRect(tex, gl_FragCoord.xy ).rgb;       \n"+
		"        }                                                                      \n"+
		"        gl_FragColor.a = 1.0;                                                  \n"+
		"    }                                                                          \n";

	/**
	 * Creates a new touch/mouse feedback effect for the specified GL picture.
	 */
	public MesonGLTouchFeedback(Blackboard bb, GLAutoDrawable drawable, int width, int height) {
		// Only stores references and the initial view size. No GL work happens here, because the
		// texture and shader are created inside render() where a context is current.
		this.blackboard = bb;
		this.drawable = drawable;
		this.viewWidth = width;
		this.viewHeight = height;
	}

	/**
	 * Determines the distance (in pixels) traveled by the propagation wave.
	 */
	public void setRadius(float r) {
		// Pixels the wave front advances per unit of normalized time in the shader. It also sets
		// the dirty rectangle margin (1.42 times this value) around the recorded points.
		radius = r;
	}

	/**
	 * Sets the total time of the feedback effect.
	 */
	public void setEffectTime(int ms) {
		// Converts milliseconds to the microseconds used by the blackboard clock, e.g. 800 becomes
		// 800000, the default. The product is computed in int before widening to float, so inputs
		// above Integer.MAX_VALUE/1000 wrap.
		effectDuration = ms*1000;
	}

	/**
	 * Takes effect on the next drag event. Larger values record fewer, more widely spaced ripple
	 * centres.
	 */
	public void setMinDist(int dist) {
		minDistance = dist;
	}

	/**
	 * The shader reads this as a float uniform on each render() call, so changes apply on the next
	 * frame.
	 */
	public void setMaxShift(int shift) {
		maxShift = shift;
	}

	/**
	 * Applies the ripple to the pixels already in the back buffer for this frame and draws the
	 * result back over them. It returns true while the effect is active and false once it has
	 * expired, without touching GL state in that case. width and height are the current viewport
	 * size.
	 */
	public boolean render(int width, int height) {
		// One clock sample per frame keeps the expiry test, the per-point ages and the TIME
		// uniform consistent with each other.
		long t0 = blackboard.getTimeMicros();

		// With the default 800000 µs, a frame 0.9 s after the press returns here. Drag points
		// recorded later do not extend the effect, since only pressTime is compared.
		if (t0 - pressTime > effectDuration) {
			return false;
		}

		// Must run before the texture copy, which uses dirtyRect. It flips y with viewHeight,
		// which at this point still holds the size from the previous call.
		updateDirtyRect();

		GL gl = drawable.getGL(); 
		boolean newTexture = false;

		// Reallocates on first use or when the viewport size changed. A new texture gets a
		// full-frame copy below instead of a partial one.
		if (textures[0] == 0 || viewWidth != width || viewHeight != height) {
			if (textures[0] != 0) {
				gl.glDeleteTextures(1, textures, 0);
				// Keeps the graphic memory tracker in step with the deleted GL texture.
				MesonGLGraphicMemory.tracker.delTexture(textures[0]);	
			}				
			gl.glGenTextures(1, textures, 0);
			newTexture = true;
		}

		// The copy reads the back buffer, so it captures what has been drawn this frame before the
		// buffers are swapped.
		gl.glReadBuffer(MesonGLApplet.BACK_BUFFER);

		// Copying current frame buffer content to texture
		gl.glActiveTexture(GL.GL_TEXTURE0);
		// Nearest filtering and edge clamping keep texel lookups exact at integer pixel
		// coordinates. The shader does its own area averaging and relies on clamping near the
		// borders.
		gl.glEnable(GL.GL_TEXTURE_2D);
		gl.glBindTexture(GL.GL_TEXTURE_RECTANGLE_ARB, textures[0]);
		gl.glTexParameteri(GL.GL_TEXTURE_RECTANGLE_ARB, GL.GL_TEXTURE_MAG_FILTER, GL.GL_NEAREST);
		gl.glTexParameteri(GL.GL_TEXTURE_RECTANGLE_ARB, GL.GL_TEXTURE_MIN_FILTER, GL.GL_NEAREST);
		gl.glTexParameterf(GL.GL_TEXTURE_RECTANGLE_ARB, GL.GL_TEXTURE_WRAP_S, GL.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL.GL_TEXTURE_RECTANGLE_ARB, GL.GL_TEXTURE_WRAP_T, GL.GL_CLAMP_TO_EDGE);

		if (newTexture) {
			// A fresh texture needs its storage defined by a full-size copy. Later frames copy
			// only dirtyRect, so texels outside it keep content from earlier frames.
			gl.glCopyTexImage2D(GL.GL_TEXTURE_RECTANGLE_ARB, 0, GL.GL_RGBA, 0, 0, width, height, 0);
			// Registers the new texture's size with the memory tracker so it can be matched by the
			// delTexture call on reallocation.
			MesonGLGraphicMemory.tracker.putTexture2(gl, 0, width, height, 4, getClass());
		} else {
			gl.glCopyTexSubImage2D(GL.GL_TEXTURE_RECTANGLE_ARB, 0, dirtyRect.x, dirtyRect.y, 
					dirtyRect.x, dirtyRect.y, dirtyRect.width, dirtyRect.height);
		}

		// Recorded only after the copy, so the size test above sees a change exactly once.
		viewWidth = width;
		viewHeight = height;

		// Each point's age as a fraction of the effect, e.g. a point recorded 400000 µs ago with
		// an 800000 µs duration gets 0.5. The shader reads this as its t value.
		for (int j = 0; j < pointCount; j++) {
			pointCoords[4 * j + 2] = (t0 - pointTimes[j]) / effectDuration;
		}

		gl.glActiveTexture(GL.GL_TEXTURE0);
		gl.glEnable(GL.GL_TEXTURE_2D);
		// Texture matrix on unit 0 takes points 0–3. glLoadMatrixf is column-major, so floats
		// 4j..4j+3 become column j, which the shader reads as x, y, t. The fourth float of each
		// group is never written and stays 0.
		gl.glMatrixMode(GL.GL_TEXTURE);
		gl.glPushMatrix();			
		gl.glLoadMatrixf(pointCoords, 0);

		// Points 4–7 start at float 16 and go to unit 1. The push here is paired with the matching
		// pop after drawing.
		if (pointCount > 4) {
			gl.glActiveTexture(GL.GL_TEXTURE1);
			gl.glEnable(GL.GL_TEXTURE_2D);
			gl.glMatrixMode(GL.GL_TEXTURE);
			gl.glPushMatrix();			
			gl.glLoadMatrixf(pointCoords, 16);	
		}

		// Points 8–11 start at float 32 and go to unit 2, matching the NP>8 branches in the
		// shader.
		if (pointCount > 8) {
			gl.glActiveTexture(GL.GL_TEXTURE2);
			gl.glEnable(GL.GL_TEXTURE_2D);
			gl.glMatrixMode(GL.GL_TEXTURE);
			gl.glPushMatrix();			
			gl.glLoadMatrixf(pointCoords, 32);	
		}

		// The shader is compiled once. The VIEWPORT defines keep the size from this first call,
		// and later size changes do not rebuild it.
		if (shaders == null) {
			// Creating shaders object for filtering.
			shaders = new MesonGLShaders(drawable);

			// Fragment shader
			shaders.setFragmentShaderText(fragmentShaderSource);
			shaders.addPreprocStatement("#define VIEWPORT_WIDTH " + (float)width);
			shaders.addPreprocStatement("#define VIEWPORT_HEIGHT " + (float)height);
			shaders.load();
		}

		shaders.enable();

		// Points the sampler at unit 0, where the frame copy was bound above.
		shaders.setUniform("tex", 0);
		shaders.setUniform("NP", pointCount);
		shaders.setUniform("RADIUS", radius);
		shaders.setUniform("MAX_SHIFT", (float)maxShift);			
		// Progress since the press from 0 to 1. The shader multiplies every wave by (1-TIME), so
		// ripples fade linearly to nothing as the effect ends.
		shaders.setUniform("TIME", (float)(t0 - pressTime)/effectDuration);

		// Drawing the quad over dirtyRect runs the fragment shader only for those pixels.
		drawDirtyRect(gl);

		shaders.disable();

		// Pops run on the same units and under the same point-count conditions as the pushes, so
		// each texture matrix stack returns to its earlier depth.
		gl.glActiveTexture(GL.GL_TEXTURE0);
		gl.glEnable(GL.GL_TEXTURE_2D);
		gl.glMatrixMode(GL.GL_TEXTURE);
		gl.glPopMatrix();

		if (pointCount > 4) {
			gl.glActiveTexture(GL.GL_TEXTURE1);
			gl.glEnable(GL.GL_TEXTURE_2D);
			gl.glMatrixMode(GL.GL_TEXTURE);
			gl.glPopMatrix();
		}

		if (pointCount > 8) {
			gl.glActiveTexture(GL.GL_TEXTURE2);
			gl.glEnable(GL.GL_TEXTURE_2D);
			gl.glMatrixMode(GL.GL_TEXTURE);
			gl.glPopMatrix();
		}

		// TEXTURE_2D is disabled on all three units regardless of how many were enabled, leaving
		// them off for later drawing.
		gl.glActiveTexture(GL.GL_TEXTURE0);
		gl.glDisable(GL.GL_TEXTURE_2D);

		gl.glActiveTexture(GL.GL_TEXTURE1);
		gl.glDisable(GL.GL_TEXTURE_2D);

		gl.glActiveTexture(GL.GL_TEXTURE2);
		gl.glDisable(GL.GL_TEXTURE_2D);

		return true;
	}


	/**
	 * Draws dirtyRect in window pixel coordinates over the existing frame, ignoring and preserving
	 * the depth buffer. Projection and modelview are pushed and popped around the draw.
	 */
	private void drawDirtyRect(GL gl) {
		gl.glColorMask(true, true, true, true);  

		// Setting up orthographic projection. 
		gl.glMatrixMode(GL.GL_PROJECTION);
		// Orthographic projection from 0 to viewWidth and 0 to viewHeight makes one unit equal one
		// pixel with y up, matching the window-space dirtyRect.
		gl.glPushMatrix();
		gl.glLoadIdentity();		   
		gl.glOrtho(0, viewWidth, 0, viewHeight, 1, 10);

		// Setting up drawing in view coordinates.
		gl.glMatrixMode(GL.GL_MODELVIEW);
		gl.glPushMatrix();
		gl.glLoadIdentity();

		// No z-test and disabling writing of z-buffer.
		gl.glDisable(GL.GL_DEPTH_TEST);
		// Depth testing is off so the quad cannot be rejected by earlier geometry. The depth mask
		// is off so the quad leaves depth values unchanged for later drawing.
		gl.glDepthMask(false);

		drawQuad(gl, dirtyRect.x, dirtyRect.y, dirtyRect.width, dirtyRect.height);

		gl.glMatrixMode(GL.GL_PROJECTION);
		gl.glPopMatrix();

		gl.glMatrixMode(GL.GL_MODELVIEW);
		gl.glPopMatrix();	

		// z-test and enabling writing of z-buffer.
		gl.glEnable(GL.GL_DEPTH_TEST);
		// Depth testing and writing are switched on afterwards whatever their state was before
		// this call.
		gl.glDepthMask(true);
	}


	/**
	 * Emits an axis-aligned quad in the current coordinate system. With drawDirtyRect's
	 * projection, x0, y0, w and h are window pixels.
	 */
	protected void drawQuad(GL gl, int x0, int y0, int w, int h) {
		gl.glBegin(GL.GL_QUADS);
		// z of -5 lies between the near plane at 1 and the far plane at 10 of the orthographic
		// projection, so the quad is not clipped.
		gl.glVertex4f(x0, y0, -5, 1);  
		gl.glVertex4f(x0+w, y0, -5, 1);  
		gl.glVertex4f(x0+w, y0+h, -5, 1);  
		gl.glVertex4f(x0, y0+h, -5, 1);
		gl.glEnd();
	}

	/**
	 * Computes the bounding box of the recorded points in GL window coordinates. It expands the
	 * box by a margin on each side and clamps it to the view.
	 */
	private void updateDirtyRect() {
		float minX = Float.MAX_VALUE;
		float maxX = -Float.MAX_VALUE;
		float minY = Float.MAX_VALUE;
		float maxY = -Float.MAX_VALUE;
		for (int j = 0; j < pointCount; j++) {
			float x = pointCoords[4 * j];
			// AWT y grows downward and GL window y grows upward, hence the flip against
			// viewHeight.
			float y = viewHeight - pointCoords[4 * j + 1];
			if (x < minX) {
				minX = x;
			} 
			if (x > maxX) {
				maxX = x;
			} 			
			if (y < minY) {
				minY = y;
			} 
			if (y > maxY) {
				maxY = y;
			} 					
		}   
		// Example: one point at AWT (100, 50), viewHeight 600 and radius 120 give w = 170.4 and y
		// = 550. That yields x 0, width 270, y 379 and height 221 after clamping and int
		// truncation.
		float w = radius*1.42f;
		dirtyRect.x = (int)Math.max(0, minX - w);
		// Width and height come from the clamped far edges minus the clamped origin, so the
		// rectangle never extends past the view size.
		dirtyRect.width = (int)(Math.min(viewWidth, maxX + w) - dirtyRect.x);  	
		dirtyRect.y = (int)Math.max(0, minY - w);
		dirtyRect.height = (int)(Math.min(viewHeight, maxY + w) - dirtyRect.y);		
	}
	

	/**
	 * mouseClicked, mouseEntered and mouseExited do nothing. Only press, drag and release affect
	 * the effect.
	 */
	@Override
	public void mouseClicked(MouseEvent e) {	
	}


	@Override
	public void mouseEntered(MouseEvent e) {	
	}


	@Override
	public void mouseExited(MouseEvent e) {	
	}


	/**
	 * Starts a new ripple. The timer restarts and the point list collapses to the single pressed
	 * location, dropping any points from an earlier drag.
	 */
	@Override
	public void mousePressed(MouseEvent e) {
		// Ignore any mouse events generated by remote control.
		boolean remoteMouseEvent = (e.getModifiers() & InputEvent.CTRL_MASK) != 0;
		// Because the test is only the CTRL modifier, a local press with the control key held is
		// skipped as well. The press is then ignored and no new effect starts.
		if (remoteMouseEvent) {
			return;
		}
		// pressTime drives both the expiry check and the TIME uniform in render().
		pressTime = blackboard.getTimeMicros();
		pressed = true;
		pressX = e.getX(); 
		pressY = e.getY(); 
		// pointCount is reset to 0 before the writes, so the press location always lands in slot 0
		// and the count becomes 1.
		pointCount = 0;
		pointCoords[4 * pointCount] = pressX;
		pointCoords[4 * pointCount + 1] = pressY;
		pointTimes[pointCount] = pressTime;
		pointCount++;
	}


	/**
	 * Extends the ripple trail with drag positions that are far enough apart.
	 */
	@Override
	public void mouseDragged(MouseEvent e) {	
		// Ignore any mouse events generated by remote control.
		boolean remoteMouseEvent = (e.getModifiers() & InputEvent.CTRL_MASK) != 0;
		if (remoteMouseEvent) {
			return;
		}
		// pressX and pressY are overwritten with the drag position even when it is not recorded.
		pressX = e.getX(); 
		pressY = e.getY();		
		// Example with minDistance 40: last point (100,100) and drag to (130,145) gives dx 30 and
		// dy 45, so it is recorded. When pointCount is 0, which is the state before any press, the
		// drag is ignored.
		if (pointCount > 0 && 
				(Math.abs(pointCoords[4 * (pointCount - 1)] - pressX) > minDistance || 
						Math.abs(pointCoords[4 * (pointCount - 1) + 1] - pressY) > minDistance)) {
			// When full, every entry moves down one slot, discarding the oldest point. The newest
			// position then goes into the last slot, so the list keeps the latest maxPoints
			// locations in time order.
			if (pointCount >= maxPoints) {
				for (int j = 1; j < maxPoints; j++) {
					pointCoords[4 * (j - 1)] = pointCoords[4 * j];
					pointCoords[4 * (j - 1) + 1] = pointCoords[4 * j + 1];
					pointTimes[j - 1] = pointTimes[j];
				}
				// pointCount equals maxPoints here, so this writes slot maxPoints-1, the one freed
				// by the shift.
				pointCoords[4 * (pointCount - 1)] = pressX;
				pointCoords[4 * (pointCount - 1) + 1] = pressY;
				pointTimes[pointCount - 1] = blackboard.getTimeMicros();	
			} else {
				// Appends the point with its own timestamp, so its ripple starts at t = 0 and
				// spreads from this position.
				pointCoords[4 * pointCount] = pressX;
				pointCoords[4 * pointCount + 1] = pressY;
				pointTimes[pointCount] = blackboard.getTimeMicros();
				pointCount++;
			}
		}
	}


	/**
	 * Movement without a button held does not add points.
	 */
	@Override
	public void mouseMoved(MouseEvent e) {	
	}


	/**
	 * Records the release, again skipping events with the CTRL modifier set.
	 */
	@Override
	public void mouseReleased(MouseEvent e) {
		// Ignore any mouse events generated by remote control.
		boolean remoteMouseEvent = (e.getModifiers() & InputEvent.CTRL_MASK) != 0;
		if (remoteMouseEvent) {
			return;
		}
		// releaseTime is stored, but render() expires the effect only from pressTime, so releasing
		// the button early does not cut the ripple short.
		releaseTime = blackboard.getTimeMicros();
		pressed = false;
	}
}
