/*
 * Mirrors the primary presentation view onto a projector monitor or window, either whole or zoomed
 * into a chosen rectangle, and draws a movable, resizable selection frame with a translucent beam
 * over the primary view. On each primary frame, render copies the back buffer into a rectangle
 * texture and redraws it through a shader that grays everything outside the projected rectangle.
 * It then repaints the projector window, whose secondary canvas shares the primary context and
 * runs display, sampling that texture through an area-averaging shader. The projected rectangle
 * eases toward goalRectangle frame by frame, and full-screen mode begins once it covers the whole
 * view. Mouse events first hit-test the frame's handles and otherwise go to the active whiteboard
 * or the applet, while the shared lastTouchTime drives outline hiding and presenter auto-reset.
 */
package com.brivorio.meson.gl;

import com.brivorio.meson.Blackboard;
import com.brivorio.meson.FastVector;
import com.brivorio.meson.MesonApplet;
import com.brivorio.meson.MesonException;
import com.brivorio.meson.PresenterGLHook;
import com.brivorio.meson.gl.remote.MesonGLHTTPServer;
import com.brivorio.meson.gl.remote.MesonGLRenderServer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.media.opengl.DebugGL;
import javax.media.opengl.GL;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLCanvas;
import javax.media.opengl.GLCapabilities;
import javax.media.opengl.GLContext;
import javax.media.opengl.GLEventListener;

/**
 * Acts as GLEventListener only for the secondary canvas registered in createSecondMonitorContext;
 * the primary side is driven by explicit calls to render.
 */
public class MesonGLProjector extends MesonGL2DCanvas implements GLEventListener, MouseListener, MouseMotionListener, PresenterGLHook {

    /**
     * Read by the constructor to build gpuTimer and by render to time the capture pass; render
     * uses gpuTimer whenever this is true, so both readings must agree.
     */
    private boolean timingEnabled = false;
    private long screenSaverDelay = 60000; // 60 seconds
    /**
     * When true, createSecondMonitorContext builds only a bare Window and sizes the output through
     * reshape with a null drawable, so no secondary canvas or primary shader is made.
     */
    private boolean windowedMode = false;

    /**
     * Divisor applied to the view size for the default selection when the view size equals the
     * screen size.
     */
    private float fitScaleDivisor = 2f;
    /**
     * Compared in drawSelectionFrame with elapsed milliseconds multiplied by 1,000,000, so this
     * value works out to 1.5 seconds without a press or drag.
     */
    private long idleHideDelay = 1500000000L;

    /**
     * Floor for width and height during a corner resize; mouseDragged pins the side at this size
     * instead of shrinking further.
     */
    private int minRectWidth = 256;
    private int minRectHeight = 192;
    /**
     * Cap on magnification in the zoomed branch of display: once a source pixel would cover more
     * than this many screen pixels, a smaller centred output is drawn instead.
     */
    private float maxZoomScale = 4f;
    /**
     * Distance in pixels within which a press grabs a handle, checked by isWithinHandleRadius.
     */
    private double handleHitRadius = 60;

    /**
     * When false, animateRectangle copies selectedRectangle straight into projectedRectangle
     * instead of easing toward goalRectangle.
     */
    private boolean animating = true;
    /**
     * Fraction of the remaining distance covered per frame by interpolateValue.
     */
    private float interpolationRate = .05f;
    /**
     * Cleared by the constructor when GLSL is unavailable; render then returns at once, so no
     * capture textures are generated.
     */
    private boolean glslSupported = true;
    /**
     * Static, so the unsupported-GLSL warning is printed by the first projector in the JVM only.
     */
    private static boolean glslWarningShown = false;

    /**
     * Drawable of the secondary canvas as handed to init.
     */
    private GLAutoDrawable drawable2;
    /**
     * GL of the primary drawable, fetched afresh at the start of each render and used by the beam
     * and frame drawing.
     */
    private GL primaryGL;

    /**
     * Canvas on the projector device, created in createSecondMonitorContext and displayed by the
     * window classes at the end of this class.
     */
    private GLCanvas secondaryCanvas;
    private SecondaryFrame secondaryFrame;
    /**
     * Window on the projector device; render repaints it each frame, which makes it call display
     * on the secondary canvas.
     */
    private Window projectorWindow;

    private int targetWidth = 480, targetHeight = 320;
    /**
     * Letterbox offsets set by reshape that centre the view's aspect ratio on the screen in
     * full-screen output.
     */
    private int viewportOffsetX = 0, viewportOffsetY = 0;

    private int lastTargetWidth = 480, lastTargetHeight = 320;
    /**
     * Size of the projector drawable, set by reshape, or set to the view size by
     * renderSecondaryOntoPrimary.
     */
    private int screenWidth, screenHeight;

    /**
     * primaryShader is rebuilt by reshape for the secondary drawable; secondaryShader is built
     * once on the primary drawable by renderSecondaryOntoPrimary. Both run the area-averaging
     * source.
     */
    private MesonGLShaders primaryShader, secondaryShader;
    /**
     * Rectangle texture names generated in render: [0] is what display samples, [1] takes the
     * capture when sharpening is on. Both are freed and regenerated when the view size changes.
     */
    private int[] textureIds = new int[2 /*Sharpen*/];
    /**
     * When false, the translucent beam is skipped; the selection frame is still drawn.
     */
    private boolean lightBeamEnabled = true;

    /**
     * User-chosen region of the view in top-down view pixels; null until the first sized render
     * creates it at full view size. Moves, resizes and remote calls edit this object in place.
     */
    private Rectangle selectedRectangle;
    /**
     * Region actually shown on the projector, eased toward goalRectangle by animateRectangle;
     * display, the shader targets and the mouse translations read it.
     */
    private Rectangle projectedRectangle = new Rectangle();
    /**
     * Easing target. It is assigned fullScreenRectangle or the selectedRectangle object itself,
     * not a copy, so edits to the selection move the target as they happen.
     */
    private Rectangle goalRectangle;
    /**
     * Whole-view rectangle built on the first sized render; easing into it ends a transition back
     * to full screen.
     */
    private Rectangle fullScreenRectangle;
    /**
     * When true, render skips the beam and frame; set when a remote zoom places the rectangle
     * directly.
     */
    private boolean suppressOutline;

    /**
     * Float positions kept between frames so small easing steps accumulate instead of being lost
     * when projectedRectangle rounds them.
     */
    private float animatedX, animatedY, animatedWidth, animatedHeight;
    /**
     * fullScreenMode shows the whole view letterboxed; transitionPending marks an easing back to
     * full screen still under way; selectionChanged records that a selection was made, which stops
     * setProjectorFullScreenMode from replacing it with a default.
     */
    private boolean fullScreenMode = true, transitionPending = false, selectionChanged = false;

    private float projectorScale = 1f;

    /**
     * Drag state set by mousePressed and cleared by mouseReleased; dragExceededThreshold marks a
     * zoomed-in move drag long enough to show the whole view until release.
     */
    private boolean draggingSelection, resizingSelection, dragExceededThreshold;
    /**
     * selectionEnabled gates the handle hit-tests in mousePressed; pressHandled tells
     * mouseReleased whether the press was consumed here or forwarded.
     */
    private boolean selectionEnabled, zoomedIn, pressHandled;
    /**
     * Position of the last handled press or drag, the base for per-event deltas.
     */
    private int lastMouseX, lastMouseY;

    private float selectedAspectRatio;
    /**
     * Size of the primary view captured by render; the 480×320 defaults hold only until the first
     * render.
     */
    private int viewWidth = 480, viewHeight = 320;

    private boolean verticalFlip;

    /**
     * Chooses texture [1] as the capture target in render and adds a second pass that fills
     * texture [0] from the shaded frame.
     */
    private boolean sharpeningEnabled = false;
    /**
     * Gray-out shader for the primary view, compiled lazily on the first render.
     */
    private MesonGLShaders sharpenShader;

    /**
     * Selection corners in bottom-up GL coordinates (top-left, top-right, bottom-right,
     * bottom-left), kept between frames because the top-centre disc is drawn from them even when
     * the outline is skipped.
     */
    private int[] cornerXs = new int[4], cornerYs = new int[4];

    /**
     * Corner moved by a resize drag: 0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left, in
     * the top-down coordinates of mouse events.
     */
    private int activeHandle;
    /**
     * Static and public, so every projector shares it: time in milliseconds of the last press or
     * drag. render compares it in seconds with presentationAutoHideDelay, drawSelectionFrame in
     * nanoseconds with idleHideDelay.
     */
    public static long lastTouchTime;
    /**
     * Recomputed whenever drawSelectionFrame passes its early return; while true the corner
     * handles ignore presses, though the move handle still responds.
     */
    private boolean idleTimedOut = false;
    /**
     * Press position of the current move drag, used to measure the 30-pixel threshold.
     */
    private int pressX, pressY;

    private MesonGL_GPUTimer gpuTimer;

    /**
     * True when the last press grabbed a handle here; reported through
     * getMousePressedEventHandled.
     */
    private boolean pressEventHandled;
    /**
     * Static flag written by every mouse callback: true when this projector consumed the event,
     * false when it was forwarded.
     */
    public static boolean mouseEventHandled;

    /**
     * Seconds without a press or drag before render auto-hides the presenter overlay; 3600 is one
     * hour.
     */
    private long presentationAutoHideDelay = 3600;

    /**
     * activeWhiteboard is one of the two fields below and receives forwarded mouse events.
     * presenterWhiteboard exists only with the presentation toolbar enabled, whiteboard only with
     * whiteboard mode enabled; isWhiteboardMode compares them by identity.
     */
    private MesonGLWhiteboard activeWhiteboard;

    private MesonGLWhiteboard presenterWhiteboard;
    private MesonGLWhiteboard whiteboard;

    /**
     * Placement in screen pixels and horizontal scale of the last projector output, rewritten by
     * every display that draws the view.
     */
    private Rectangle lastRenderedRectangle = new Rectangle();
    private float lastRenderedScale;
    /**
     * Scale from the last setLocalZoomRect; a value above 1 means a remote zoom is pending or
     * applied.
     */
    private float requestedScale = 1f;

    /**
     * Rectangle requested by setLocalZoomRect and applied by synchronize or zoomIn;
     * localZoomActive marks that it has been applied.
     */
    private int localZoomX, localZoomY, localZoomWidth, localZoomHeight;
    private boolean localZoomActive;

    /**
     * Built lazily by the first idle display in headless presenter mode.
     */
    private MesonGLPresenterScreenSaver screenSaver;

    /**
     * Receivers for mouse events the handles do not use: the active whiteboard when the toolbar is
     * enabled, otherwise the applet.
     */
    private MouseListener activeMouseListener;
    private MouseMotionListener activeMotionListener;

    private int defaultWidth, defaultHeight;

    /**
     * Mode in the last document getToolbarStatusXML produced, so a switch between presenter and
     * whiteboard alone counts as a change.
     */
    private boolean lastPresenterMode = false;

    /**
     * Area-averaging resampler for the projector. Fragments outside the target rectangle are
     * discarded. At scale 1 each pixel copies the texel at its own coordinate plus the source
     * offset; otherwise the pixel's footprint in the source is integrated, each texel weighted by
     * its overlap area. With SCALE_X 2 and TARGET_X0 0, the first pixel centre 0.5 spans source x
     * 0 to 2, so the inner loop takes steps of 1 and 1 and averages two texels. The 0.001 floor
     * keeps each step moving forward.
     */
    String areaAveragingShaderSource =  "    // Area-Averaging GLSL shader for Frame Buffer Post-Processing             \n" +
                                        "    #extension GL_ARB_texture_rectangle : enable                               \n" +
                                        "    #define VERSION FrameBufferPostProcessingShader 1.0                        \n" +
                                        "    #define VERTEX_SHADER NONE                                                 \n" +
                                        "    uniform sampler2DRect tex;                                                 \n" +
                                        "    uniform float TARGET_X0;                                                   \n" +
                                        "    uniform float TARGET_Y0;                                                   \n" +
                                        "    uniform float TARGET_WIDTH;                                                \n" +
                                        "    uniform float TARGET_HEIGHT;                                               \n" +
                                        "    uniform float SOURCE_OFFSET_X;                                             \n" +
                                        "    uniform float SOURCE_OFFSET_Y;                                             \n" +
                                        "    uniform float SCALE_X;                                                     \n" +
                                        "    uniform float SCALE_Y;                                                     \n" +
                                        "    uniform int VERTICAL_FLIP;                                                 \n" +
                                        "    uniform int HORIZONTAL_FLIP;                                               \n" +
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
                                        "            float h = min( (y1-y), (float(int(y))+1.0-y) );                    \n" +
                                        "            h = max( h, 0.001);   // This is an extremely rare case. h shouldn't be too small to prevent condition (y+h)==y \n" +
                                        "            float x = sourceCoordX.x;                                          \n" +
                                        "            do                                                                 \n" +
                                        "            {                                                                  \n" +
                                        "                float w = min( (x1-x), ((float(int(x))+1.0-x)) );              \n" +
                                        "                w = max( w, 0.001);                                            \n" +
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
                                        "        if ( gl_FragCoord.x<TARGET_X0 ) discard;                               \n" +
                                        "        if ( gl_FragCoord.x>TARGET_X0+TARGET_WIDTH ) discard;                  \n" +
                                        "        if ( gl_FragCoord.y<TARGET_Y0 ) discard;                               \n" +
                                        "        if ( gl_FragCoord.y>TARGET_Y0+TARGET_HEIGHT ) discard;                 \n" +
                                        "        if ( SCALE_X==1.0 && SCALE_Y==1.0 )                                    \n" +
                                        "        {                                                                      \n" +
                                        "            gl_FragColor.rgb = texture2DRect( tex, gl_FragCoord.xy+vec2(SOURCE_OFFSET_X,SOURCE_OFFSET_Y)).rgb;  \n" +
                                        "        }                                                                      \n" +
                                        "        else                                                                   \n" +
                                        "        {                                                                      \n" +
                                        "            vec2 sourceCoordX = vec2( ((gl_FragCoord.x-TARGET_X0)-0.5)*SCALE_X+SOURCE_OFFSET_X, ((gl_FragCoord.x-TARGET_X0)+0.5)*SCALE_X+SOURCE_OFFSET_X );\n" +
                                        "            vec2 sourceCoordY = vec2( ((gl_FragCoord.y-TARGET_Y0)-0.5)*SCALE_Y+SOURCE_OFFSET_Y, ((gl_FragCoord.y-TARGET_Y0)+0.5)*SCALE_Y+SOURCE_OFFSET_Y );\n" +
                                        "            gl_FragColor.rgb = texAreaAveraging(sourceCoordX, sourceCoordY );      \n" +
                                        "        }                                                                      \n" +
                                        "        gl_FragColor.a = 1.0;                                                  \n" +
                                        "    }                                                                          \n";

    /**
     * Recolouring pass for the primary view: texels inside [TARGET_X0, TARGET_X1) by [TARGET_Y0,
     * TARGET_Y1) keep their colour, and every other texel becomes a gray at its luma, the Y of the
     * yuv conversion. Each fragment reads the texel under its own window coordinate, so the bound
     * texture must hold the frame at window size.
     */
    String intensitySharpenShaderSource =  "    // Intensity Sharpen GLSL shader for Frame Buffer Post-Processing          \n" +
                                           "    #extension GL_ARB_texture_rectangle : enable                               \n" +
                                           "    #define VERSION FrameBufferPostProcessingShader 1.0                        \n" +
                                           "    #define VERTEX_SHADER NONE                                                 \n" +
                                           "    #define CENTRAL_WEIGHT 10.0                                                \n" +
                                           "    #define DIVISOR 6.0                                                        \n" +
                                           "    uniform sampler2DRect tex;                                                 \n" +
                                           "    uniform float TARGET_X0;                                                   \n" +
                                           "    uniform float TARGET_Y0;                                                   \n" +
                                           "    uniform float TARGET_X1;                                                   \n" +
                                           "    uniform float TARGET_Y1;                                                   \n" +
                                           "    uniform bool SHARPEN;                                                   \n" +
                                           "    vec3 yuv( vec3 color )                                                     \n" +
                                           "    {                                                                          \n" +
                                           "        float y = 0.299*color.r + 0.587*color.g + 0.114*color.b;               \n" +
                                           "        float u = -0.16875*color.r - 0.33126*color.g + 0.5*color.b;            \n" +
                                           "        float v = 0.5*color.r - 0.41869*color.g - 0.08131*color.b;             \n" +
                                           "        return vec3(y,u,v);                                                    \n" +
                                           "    }                                                                          \n" +
                                           "    vec3 texSharpen( vec4 screenCoord )                                        \n" +
                                           "    {                                                                          \n" +
                                           "        vec3 c = texture2DRect(tex, screenCoord.xy ).rgb;                      \n" +
                                           "        vec3 colorYUV = yuv(c);                                                \n" +
                                           "        if ( screenCoord.x>=TARGET_X0 && screenCoord.x<TARGET_X1 &&            \n" +
                                           "             screenCoord.y>=TARGET_Y0 && screenCoord.y<TARGET_Y1 )             \n" +
                                           "        {                                                                      \n" +
                                           "        }                                                                      \n" +
                                           "        else                                                                   \n" +
                                           "        { // Gray-out the area outside the projected rectangle                 \n" +
                                           "            c.rgb = vec3(colorYUV.x,colorYUV.x,colorYUV.x);                    \n" +
                                           "        }                                                                      \n" +
                                           "        return c;                                                              \n" +
                                           "                                                                               \n" +
                                           "    }                                                                          \n" +
                                           "    void main ()                                                               \n" +
                                           "    {                                                                          \n" +
                                           "        gl_FragColor.rgb = texSharpen( gl_FragCoord );                         \n" +
                                           "        gl_FragColor.a = 1.0;                                                  \n" +
                                           "    }\n";

    /**
     * Maps a 0-to-1 fraction of the projector's width to a view x, rounded to nearest: with
     * projectedRectangle x 100 and width 400, 0.5 gives 300. In whiteboard mode the whole view is
     * the range.
     */
    public int translateMouseX( double relx )
    {
        if (isWhiteboardMode() ) return (int)(viewWidth * relx + 0.5 );
        else return projectedRectangle.x + (int)(projectedRectangle.width * relx + 0.5 );
    }

    /**
     * Same mapping for y; projectedRectangle.y is top-down, so 0 is the top edge of the shown
     * region.
     */
    public int translateMouseY( double rely )
    {
        if (isWhiteboardMode() ) return (int)(viewHeight * rely + 0.5 );
        else return projectedRectangle.y + (int)(projectedRectangle.height * rely + 0.5 );
    }

    // In whiteboard mode the mapping is one-to-one from local to remote
    public float translateToRemoteX( float relX )
    {
        // Inverse of translateMouseX in view-relative units: with viewWidth 1000, projected x 100
        // and width 400, relX 0.3 gives (300 - 100) / 400 = 0.5.
        if (isWhiteboardMode() ) return relX;
        else return (relX*viewWidth - projectedRectangle.x)/(projectedRectangle.width);
    }

    public float translateToRemoteY( float relY )
    {
        // Same inverse for y, measured from the top of the projected region.
        if (isWhiteboardMode() ) return relY;
        else return (relY*viewHeight - projectedRectangle.y)/(projectedRectangle.height);
    }

    /**
     * Probes GLSL once per construction and builds whichever whiteboards the applet's static
     * switches enable; the one made active decides where forwarded mouse events go.
     */
    public MesonGLProjector(MesonGLApplet openGLApplet, GLAutoDrawable drawable,
                            GLCanvas secondaryCanvas)
    {
        super(openGLApplet, drawable, secondaryCanvas);

        // Ignore GLSL exceptions so that other features still work without the projector feature
        MesonGLShaders testShaders = new MesonGLShaders(drawable);
        if ( ! testShaders.isSupportedGLSL() ) glslSupported = false;
        // The instance flag is cleared on every unsupported probe, while the warning is printed
        // only by the first such projector.
        if ( ! testShaders.isSupportedGLSL() && !glslWarningShown )
        {
            System.err.println("Projector Feature has been disabled as GLSL is not supported");

            glslWarningShown = true;
        }
        
        if (MesonGLApplet.ENABLE_WHITEBOARD_MODE)
        {
            whiteboard = new MesonGLWhiteboard(openGLApplet, drawable, secondaryCanvas, openGLApplet, openGLApplet, false );
            whiteboard.setProjector(this);
        }

        if (MesonGLApplet.PRESENTATION_TOOLBAR_ENABLED)
        {
            presenterWhiteboard = new MesonGLWhiteboard(openGLApplet, drawable, secondaryCanvas, openGLApplet, openGLApplet, true );
            // The presenter whiteboard starts active, so forwarded mouse events go to it until
            // setWhiteboardMode changes that.
            activeWhiteboard = presenterWhiteboard;
            activeWhiteboard.setProjector(this);
            activeMouseListener = activeWhiteboard;
            activeMotionListener = activeWhiteboard;
        }
        else
        {
            // In this case activeWhiteboard stays null, so the methods that reach its toolbar
            // require the presentation toolbar to be enabled.
            activeMouseListener = openGLApplet;
            activeMotionListener = openGLApplet;
        }

        // Restarts the shared clock so a new projector is not already past its auto-hide delay.
        lastTouchTime = System.currentTimeMillis();

        if (timingEnabled) gpuTimer = new MesonGL_GPUTimer(drawable.getGL());
    }

    /**
     * Builds a small XML status document: toolbar kind, visibility, then each toolbar's status
     * appended by the toolbar itself. With checkForChanges, returns null when the active toolbar
     * reports no change and the presenter/whiteboard mode matches the last produced document.
     */
    public String getToolbarStatusXML( boolean checkForChanges )
    {
        boolean presenterMode = activeWhiteboard == presenterWhiteboard;
        if (checkForChanges)
        {
            if (!activeWhiteboard.getToolbar().isToolbarStatusChanged() && lastPresenterMode==presenterMode ) return null;    // No changes

        }
        StringBuffer s = new StringBuffer();
        s.append("<?xml version=\"1.0\"?> ");
        s.append("<root> ");
        if ( presenterMode ) s.append("<toolbar>Presenter</toolbar> ");
        else s.append("<toolbar>Whiteboard</toolbar> ");
        if ( activeWhiteboard.isToolbarVisible() ) s.append("<visible>true</visible> ");
        else s.append("<visible>false</visible> ");
        // The presenter toolbar's status is appended every time; the whiteboard's only when that
        // whiteboard exists.
        presenterWhiteboard.getToolbar().getToolbarStatusXML(s);
        if (whiteboard!=null) whiteboard.getToolbar().getToolbarStatusXML(s);
        s.append("</root>   ");
        // Updated only when a document is produced, so a null result leaves the next comparison
        // against the same mode.
        lastPresenterMode = presenterMode;
        return s.toString();
    }

    public float getLastRenderedScale()
    {
        return lastRenderedScale;
    }

    /**
     * Returns the field itself, which display rewrites each frame.
     */
    public Rectangle getLastRenderedRectangleOnScreen()
    {
        return lastRenderedRectangle;
    }

    public boolean isToolbarMousePressed()
    {
        return activeWhiteboard.getToolbar().isToolbarMousePressed();
    }

    /**
     * Records a zoom request (scale and view rectangle) for synchronize or zoomIn to apply, and
     * decides whether the outline should be hidden. A scale above 1 also marks the selection as
     * changed and re-enables easing.
     */
    public void setLocalZoomRect(float scale, int x, int y, int width, int height)
    {
        // Moving from no zoom to a zoom starts a fresh request, not yet applied.
        if ( requestedScale==1f && scale>1f )
        {
            localZoomActive = false;
        }
        // Zooming out of an applied zoom: under SMART_ZOOM the outline stays hidden only while in
        // full screen with no move drag past the threshold.
        if ( localZoomActive && scale==1f )
        {
            if ( MesonGLRenderServer.SMART_ZOOM )
                if ( fullScreenMode && !dragExceededThreshold) suppressOutline = true;
                else suppressOutline = false;
            else suppressOutline = false;
        }
        // A repeated smart zoom to the rectangle already projected keeps the outline hidden; any
        // other rectangle shows it.
        if ( MesonGLRenderServer.SMART_ZOOM && localZoomActive && scale>1f )
        {
            if ( projectedRectangle.x==x && projectedRectangle.y==y && projectedRectangle.width==width && projectedRectangle.height==height )
                suppressOutline = true;
            else suppressOutline = false;
        }

        requestedScale = scale;
        localZoomX = x;
        localZoomY = y;
        localZoomWidth = width;
        localZoomHeight = height;

        if ( scale>1f )
        {
            selectionChanged = true;
            animating = true;
        }
    }

    /**
     * Frees both capture textures and their tracker entries; the zero test skips this when render
     * never generated them.
     */
    public void release(GL gl)
    {
        if (textureIds[0]!=0)
        {
            MesonGLGraphicMemory.tracker.delTexture(textureIds[0]);
            MesonGLGraphicMemory.tracker.delTexture(textureIds[1]);
            gl.glDeleteTextures(2, textureIds, 0 );
        }
    }

    /**
     * Switches which whiteboard gets forwarded mouse events; render and display both treat
     * whiteboard mode like full screen.
     */
    public void setWhiteboardMode(boolean enable)
    {
        if (enable) activeWhiteboard = whiteboard;
        else activeWhiteboard = presenterWhiteboard;

        activeMouseListener = activeWhiteboard;
        activeMotionListener = activeWhiteboard;

        app.pleaseRepaint();
    }

    public boolean isWhiteboardMode()
    {
        // When both whiteboard and activeWhiteboard are null, this reports true.
        return activeWhiteboard == whiteboard;
    }

    public int getTexID() {
        return textureIds[0];
    }

    public Rectangle getProjectedRectangle()
    {
        return projectedRectangle;
    }

    /**
     * Jumps the projection to the given view rectangle without easing: animating is cleared, so
     * the next animateRectangle copies selectedRectangle straight across. Requires
     * selectedRectangle to exist, which first happens in render. The goal becomes the selection
     * object itself and the outline is hidden.
     */
    public void setProjectedRectangle( int x, int y, int w, int h )
    {
        animating = false;
        projectedRectangle.x = x;
        projectedRectangle.y = y;
        projectedRectangle.width = w;
        projectedRectangle.height = h;
        selectedRectangle.setBounds(projectedRectangle);
        goalRectangle = selectedRectangle;
        suppressOutline = true;
    }

    /**
     * Snaps the projection to the whole view while re-enabling easing; the selection is replaced
     * by a new rectangle at the origin sized by the default fields.
     */
    public void resetProjectedRectangle()
    {
        animating = true;
        suppressOutline = false;
        selectedRectangle = new Rectangle( 0,0, defaultWidth, defaultHeight );
        goalRectangle = fullScreenRectangle;
        projectedRectangle.setBounds(fullScreenRectangle);
    }

    /**
     * Applies a remote selection from four arguments x, y, w, h in view pixels; each must be a
     * Double, and fractions are truncated. Non-positive sizes return false and change nothing.
     */
    public boolean setProjectedRect( FastVector args )
    {
        if ( args.size() < 4 ) return false;

        int x = ((Double) args.get(0)).intValue();
        int y = ((Double) args.get(1)).intValue();
        int w = ((Double) args.get(2)).intValue();
        int h = ((Double) args.get(3)).intValue();

        if (w>0 && h>0)
        {
            // Copies into the existing selection object, so a goalRectangle aliasing it follows
            // the new bounds.
            selectedRectangle.setBounds(new Rectangle( x, y, w, h ));
            animating = true;
            selectionChanged = true;
            if (getProjectorFullScreenMode())
            {
                activeWhiteboard.getToolbar().zoomIn();
                activeWhiteboard.getToolbar().releaseButton();
            }
            suppressOutline = false;
            return true;
        }
        return false;
    }

    /**
     * Reads a numeric argument, evaluating it through the blackboard when one is given.
     * Out-of-range indexes and evaluation failures both return 0, indistinguishable from a real
     * zero; without a blackboard the element must already be a Double.
     */
    private double getNumberArg( Blackboard bb, FastVector args, int index )
    {
        if (index<0 || index >= args.size() ) return 0;
        if (bb==null) return ((Double)args.get(index)).doubleValue();
        try
        {
            return ((Double)bb.evaluate(args.get(index), Double.class)).doubleValue();
        }
        catch( MesonException e) { }
        return 0;
    }

    /**
     * Resets both toolbars and turns the applet's whiteboard mode off; always returns true.
     */
    public boolean resetPresenter()
    {
        presenterWhiteboard.getToolbar().reset();
        // Reset whiteboard if it was enabled (in case it was enabled)
        if (whiteboard!=null) whiteboard.getToolbar().reset();
        super.app.setWhiteboardMode(false);
        return true;
    }

    /**
     * Non-positive values are ignored, keeping the previous delay.
     */
    public void setPresentationAutoHideDelay( int seconds )
    {
        if (seconds>0) presentationAutoHideDelay = seconds;
    }

    /**
     * True if the last press grabbed a handle here or the active whiteboard reports handling it.
     */
    public boolean getMousePressedEventHandled()
    {
        if (activeWhiteboard==null) return pressEventHandled;
        return pressEventHandled || activeWhiteboard.getMousePressedEventHandled();
    }

    /**
     * Clears the active whiteboard, then cancels any pending transition before asking for full
     * screen, so setProjectorFullScreenMode takes its enter branch rather than treating a
     * transition as under way.
     */
    public void reset()
    {
        if (activeWhiteboard != null)
        {
            activeWhiteboard.clearWhiteBoard();
            activeWhiteboard.getToolbar().reset();
        }
        transitionPending = false;
        setProjectorFullScreenMode(true);
        zoomedIn = false;
    }

    /**
     * Stops handle hit-tests and marks the selection as unset, so the full-screen frame is hidden
     * and the next exit from full screen computes a default selection.
     */
    public void resetZoom()
    {
        selectionChanged = false;
        selectionEnabled = false;
    }

    public MesonGLWhiteboard getWhiteboard()
    {
        return activeWhiteboard;
    }

    public void setTarget(final int w, final int h)
    {
        targetWidth = w;
        targetHeight = h;
    }

    public void setSharpening(boolean enableSharpening )
    {
        sharpeningEnabled = enableSharpening;
    }

    public void setLightBeam(boolean enableLightBeam )
    {
        lightBeamEnabled = enableLightBeam;
    }

    /**
     * Returns the live object; changing it also changes the goal while goalRectangle aliases it.
     */
    public Rectangle getSelectedRectangle()
    {
        return selectedRectangle;
    }

    /**
     * Replaces the object without touching goalRectangle, which may still point at the previous
     * selection.
     */
    public void setSelectedRectangle(Rectangle selection)
    {
        selectedRectangle = selection;
    }

    public boolean getProjectorFullScreenMode()
    {
        return fullScreenMode;
    }

    /**
     * Moves the selection by a delta while keeping it inside the view; a move that would cross an
     * edge pins that side to the edge instead. With viewWidth 1024, x 900, width 100 and deltaX
     * 50, the right edge would reach 1050, so x becomes 924. selectionChanged is set even without
     * a selection.
     */
    public void moveSelectedRectangle(final int deltaX, final int deltaY )
    {
        if (selectedRectangle!=null)
        {
            if ( (selectedRectangle.x+deltaX)>=0 && (selectedRectangle.x+deltaX+selectedRectangle.width<viewWidth) ) selectedRectangle.x += deltaX;
            else {
                if (selectedRectangle.x+deltaX<0) selectedRectangle.x = 0;
                if (selectedRectangle.x+deltaX+selectedRectangle.width>=viewWidth) selectedRectangle.x = viewWidth-selectedRectangle.width;
            }
            if ( (selectedRectangle.y+deltaY)>=0 && (selectedRectangle.y+deltaY+selectedRectangle.height<viewHeight ) ) selectedRectangle.y += deltaY;
            else
            {
                if (selectedRectangle.y+deltaY<0) selectedRectangle.y = 0;
                if (selectedRectangle.y+deltaY+selectedRectangle.height>=viewHeight) selectedRectangle.y = viewHeight-selectedRectangle.height;
            }
        }
        selectionChanged = true;
    }

    /**
     * true requests full screen, false the selection view. Entering full screen from a settled
     * selection view either starts easing toward the whole view, which animateRectangle completes,
     * or switches at once when easing is off. Leaving full screen, also allowed mid-transition,
     * first picks a default selection if none was made and points the goal at the selection. A
     * true request while already full screen or mid-transition does nothing.
     */
    public void setProjectorFullScreenMode(final boolean fullScreen)
    {
        // Only a settled selection view can start a transition back to full screen.
        if (!fullScreenMode && !transitionPending)
        {
            if (!fullScreen) return;
            // fullScreenMode is set later by animateRectangle once the projection covers the whole
            // view.
            if (animating)
            {
                goalRectangle = fullScreenRectangle;
                transitionPending = true;
                repaint();
            }
            else
            {
                fullScreenMode = true;
            }
        }
        else
        {
            if ( !fullScreen )
            {
                // A selection made by the user or a remote call is kept; the defaults below apply
                // only when none exists.
                if (!selectionChanged)
                {
                    // Example: a 1920×1080 view on a 1920×1080 screen with divisor 2 gives a
                    // 960×540 selection at (480, 270).
                    if ( viewWidth==screenWidth && viewHeight==screenHeight )
                    {
                         // The presentation is the same resolution as the screen
                         selectedRectangle.width = (int)(viewWidth / fitScaleDivisor);
                         selectedRectangle.height = (int)(viewHeight / fitScaleDivisor);
                         selectedRectangle.x = (viewWidth - selectedRectangle.width) / 2;
                         selectedRectangle.y = (viewHeight - selectedRectangle.height) / 2;
                         selectedAspectRatio = (float)selectedRectangle.width / selectedRectangle.height;
                    }
                    else if ( viewWidth>=screenWidth && viewHeight>=screenHeight )
                    {
                       // The presentation's resolution is at least the screen's resolution
                       // The default view is to just to select the whole screen
                       selectedRectangle.x = (viewWidth-screenWidth)/2;
                       // A 2560×1440 view on a 1920×1080 screen gives a screen-sized 1920×1080
                       // selection at (320, 180).
                       selectedRectangle.y = (viewHeight-screenHeight)/2;
                       selectedRectangle.width = screenWidth;
                       selectedRectangle.height = screenHeight;
                    }
                    else
                    {
                        // Either the presentation width or height is
                        // less than the screen width or height
                        selectedRectangle.height = (int)(viewHeight/1.41f);
                        // Height is the view height over 1.41 and width follows the screen's
                        // aspect ratio: a 1024×768 view on a 1920×1080 screen gives 967×544 at
                        // (28, 112).
                        float screenAspectRatio = (float)screenWidth / screenHeight;
                        selectedRectangle.width = (int)(selectedRectangle.height * screenAspectRatio);
                        selectedRectangle.x = (viewWidth - selectedRectangle.width) / 2;
                        selectedRectangle.y = (viewHeight - selectedRectangle.height) / 2;
                    }
                }
            // The goal aliases the selection, so later handle drags move the projection as they
            // happen.
            goalRectangle = selectedRectangle;

            fullScreenMode = false;
            transitionPending = false;
            // With highlight tracking on, the new selection is recentred on the whiteboard's
            // highlighted region.
            if (activeWhiteboard!=null && activeWhiteboard.highlightTrackingEnabled) snapSelectionToHighlight();
            }
        }
    }

    public float getProjectorScale()
    {
        return projectorScale;
    }

    public void setProjectorScale( float scale )
    {
        projectorScale = scale;
    }


    public void setVerticalFlipMode(boolean verticalFlip)
    {
        this.verticalFlip = verticalFlip;
    }

    public boolean getVerticalFlipMode()
    {
        return verticalFlip;
    }

    /**
     * Applies the last setLocalZoomRect: above scale 1 it projects that rectangle and leaves full
     * screen, otherwise it returns to full screen. Requires an active whiteboard.
     */
    public void synchronize()
    {
        MesonGLPresenterToolbar toolbar = activeWhiteboard.getToolbar();
        if (requestedScale>1f)
        {
            // setProjectedRectangle clears animating and hides the outline, so the lines after it
            // must follow it to restore both. Because setLocalZoomRect marked the selection
            // changed, leaving full screen keeps this rectangle instead of a default.
            setProjectedRectangle(localZoomX, localZoomY, localZoomWidth, localZoomHeight);
            animating = true;
            localZoomActive = true;
            selectionEnabled = true;
            zoomedIn = true;
            setProjectorFullScreenMode(false);
            suppressOutline = false;
            if (toolbar instanceof MesonGLPresenterToolbar)
                toolbar.zoomIn(false);
        }
        else
        {
            setProjectorFullScreenMode(true);
            zoomedIn = false;
            if (toolbar instanceof MesonGLPresenterToolbar)
                toolbar.zoomOut(false);
        }
    }

    /**
     * Leaves full screen with handles enabled. Without SMART_ZOOM a pending remote zoom rectangle
     * is applied first, so it becomes the selection shown.
     */
    public void zoomIn()
    {
        if (!MesonGLRenderServer.SMART_ZOOM && requestedScale>1f)
        {
            setProjectedRectangle(localZoomX, localZoomY, localZoomWidth, localZoomHeight);
            animating = true;
            localZoomActive = true;
        }
        selectionEnabled = true;
        zoomedIn = true;
        setProjectorFullScreenMode(false);
    }

    /**
     * Clearing the flag stops mouseDragged from applying its threshold logic.
     */
    public void zoomOut()
    {
        zoomedIn = false;
        setProjectorFullScreenMode(true);
    }

    /**
     * Opens the projector output on screen device deviceNo and returns false when no such device
     * exists. The new canvas is given context to share, so display can bind the capture textures
     * generated on the primary drawable, and this object becomes its GL listener.
     */
    public boolean createSecondMonitorContext(int deviceNo, GLContext context)
    {
        if (windowedMode)
        {
            // Windowed mode builds no canvas; reshape with a null drawable only sets the letterbox
            // and screen size.
            projectorWindow = new Window(new Frame());

            // Set default view
            reshape( null, 0, 0, 1024, 768 );


            return true;
        }
        final GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        final GraphicsDevice[] gs = ge.getScreenDevices();

        // deviceNo is zero-based: asking for device 2 with two screens returns false here.
        if (gs.length<deviceNo+1)
        {
            return false;
        }
        final GraphicsDevice gd = gs[deviceNo];

        final GraphicsConfiguration gc = gd.getDefaultConfiguration();
        // ProjectorWindow sizes itself to the device bounds and paints by calling display on the
        // secondary canvas.
        projectorWindow = new ProjectorWindow(null, gc);

        projectorWindow.setVisible(true);

        projectorWindow.setBackground(Color.black);

        // Colour buffers only, double-buffered, with no depth, stencil, accumulation or
        // multisample buffers.
        GLCapabilities capabilities = new GLCapabilities();
        capabilities.setDoubleBuffered(true);
        capabilities.setHardwareAccelerated(true);
        capabilities.setSampleBuffers(false);
        capabilities.setAccumAlphaBits(0);
        capabilities.setAccumRedBits(0);
        capabilities.setAccumGreenBits(0);
        capabilities.setAccumBlueBits(0);
        capabilities.setDepthBits(0);
        capabilities.setStencilBits(0);

        secondaryCanvas = new GLCanvas(capabilities, null, context, gd );
        System.err.println("Projector Configuration: "+secondaryCanvas.getChosenGLCapabilities());
        projectorWindow.add(secondaryCanvas, BorderLayout.CENTER);
        projectorWindow.validate();

        secondaryCanvas.addGLEventListener(this);

        return true;
    }

    /**
     * 16-bit masks for glLineStipple. The white and black outline passes pick different masks, and
     * the inactive full-screen mask is the full-screen one shifted four bits left.
     */
    private short dashPatternSelected = (short)0x0707,
            dashPatternOutline = (short)0x7070,
            dashPatternFullScreen = 0x0101,
            dashPatternFullScreenInactive = 0x0101<<4;

    /**
     * Called with the primary view size each primary frame and uses the primary drawable's GL. It
     * captures the frame into a texture, redraws the view through the gray-out shader, repaints
     * the projector, overlays the beam and frame, and applies auto-hide.
     */
    public void render( int width, int height)
    {
        // Ignore GLSL exceptions so that other features still work without the projector feature
        if ( ! glslSupported ) return;

        primaryGL = drawable.getGL();

        // Copy frame buffer to texture id 0 (size might have changed)
        if (width!=viewWidth || height!=viewHeight)
        {
            if (textureIds[0]!=0)
            {
                primaryGL.glDeleteTextures(2, textureIds, 0 );
                MesonGLGraphicMemory.tracker.delTexture(textureIds[0]);
                MesonGLGraphicMemory.tracker.delTexture(textureIds[1]);
            }
            // Generate textures
            primaryGL.glGenTextures(2, textureIds, 0 );

            primaryGL.glReadBuffer(MesonGLApplet.BACK_BUFFER);

            primaryGL.glActiveTexture(GL.GL_TEXTURE0);
            primaryGL.glEnable(GL.GL_TEXTURE_2D);
            primaryGL.glBindTexture(GL.GL_TEXTURE_RECTANGLE_ARB, textureIds[0]);
            primaryGL.glTexParameteri(GL.GL_TEXTURE_RECTANGLE_ARB, GL.GL_TEXTURE_MAG_FILTER, GL.GL_NEAREST);
            primaryGL.glTexParameteri(GL.GL_TEXTURE_RECTANGLE_ARB, GL.GL_TEXTURE_MIN_FILTER, GL.GL_NEAREST);
            primaryGL.glTexParameterf(GL.GL_TEXTURE_RECTANGLE_ARB, GL.GL_TEXTURE_WRAP_S, GL.GL_CLAMP_TO_EDGE);
            primaryGL.glTexParameterf(GL.GL_TEXTURE_RECTANGLE_ARB, GL.GL_TEXTURE_WRAP_T, GL.GL_CLAMP_TO_EDGE);
            primaryGL.glCopyTexImage2D(GL.GL_TEXTURE_RECTANGLE_ARB, 0, GL.GL_RGBA, 0, 0, width, height, 0);
            MesonGLGraphicMemory.tracker.putTexture2(primaryGL, 0, width, height, 4, this.getClass());

            if (sharpeningEnabled)
            {
            primaryGL.glBindTexture(GL.GL_TEXTURE_RECTANGLE_ARB, textureIds[1]);
            primaryGL.glTexParameteri(GL.GL_TEXTURE_RECTANGLE_ARB, GL.GL_TEXTURE_MAG_FILTER, GL.GL_NEAREST);
            primaryGL.glTexParameteri(GL.GL_TEXTURE_RECTANGLE_ARB, GL.GL_TEXTURE_MIN_FILTER, GL.GL_NEAREST);
            primaryGL.glTexParameterf(GL.GL_TEXTURE_RECTANGLE_ARB, GL.GL_TEXTURE_WRAP_S, GL.GL_CLAMP_TO_EDGE);
            primaryGL.glTexParameterf(GL.GL_TEXTURE_RECTANGLE_ARB, GL.GL_TEXTURE_WRAP_T, GL.GL_CLAMP_TO_EDGE);
            primaryGL.glCopyTexImage2D(GL.GL_TEXTURE_RECTANGLE_ARB, 0, GL.GL_RGBA, 0, 0, width, height, 0);
            MesonGLGraphicMemory.tracker.putTexture2(primaryGL, 0, width, height, 4, this.getClass());
            }
            viewWidth = width;
            viewHeight = height;
            // The first sized render creates the selection and whole-view rectangles and snaps the
            // projection to the selection without easing.
            if ( selectedRectangle==null )
            {
                selectedRectangle = new Rectangle( 0,0, width, height );
                fullScreenRectangle = new Rectangle( 0,0, width, height );
                goalRectangle = fullScreenRectangle;
                animateRectangle(false);
            }
        }

        if ( targetWidth!=lastTargetWidth || targetHeight!=lastTargetHeight )
        {
            lastTargetWidth=targetWidth;
            lastTargetHeight=targetHeight;
        }

        // Built once and kept across size changes, since its uniforms carry every size-dependent
        // value.
        if ( sharpenShader==null )
        {
            sharpenShader = new MesonGLShaders(super.drawable);
            sharpenShader.setFragmentShaderText(intensitySharpenShaderSource);
            sharpenShader.load();
            sharpenShader.disable();
        }

        if ( timingEnabled )
        {
            System.out.println(gpuTimer);
            gpuTimer.startTimer("Capture pixel buffer and render quad");
        }

        // Every frame refreshes existing texture storage with glCopyTexSubImage2D; with sharpening
        // the capture goes to texture [1] so texture [0] can later take the shaded frame.
        primaryGL.glActiveTexture(GL.GL_TEXTURE0);
        primaryGL.glEnable(GL.GL_TEXTURE_2D);
        if (sharpeningEnabled) primaryGL.glBindTexture(GL.GL_TEXTURE_RECTANGLE_ARB, textureIds[1]);
        else primaryGL.glBindTexture(GL.GL_TEXTURE_RECTANGLE_ARB, textureIds[0]);
        primaryGL.glCopyTexSubImage2D(GL.GL_TEXTURE_RECTANGLE_ARB, 0, 0, 0, 0, 0, width, height);

        saveGLstate(width, height);

        // Advances the easing one step before the shader targets are read from projectedRectangle.
        animateRectangle(true);

        sharpenShader.enable();
        sharpenShader.setUniform("tex", 0);
        sharpenShader.setUniform("SHARPEN", sharpeningEnabled ? 1 : 0);
        // In full screen and in whiteboard mode the whole view keeps its colour.
        if ( fullScreenMode || activeWhiteboard == whiteboard )
        {
            sharpenShader.setUniform("TARGET_X0", 0f );
            sharpenShader.setUniform("TARGET_X1", (float)viewWidth );
            sharpenShader.setUniform("TARGET_Y0",  0f );
            sharpenShader.setUniform("TARGET_Y1",  (float)viewHeight );
        }
        else
        {
            // View rows run top-down and GL rows bottom-up: with viewHeight 768, y 100 and height
            // 200, the coloured band spans GL y 468 to 668.
            sharpenShader.setUniform("TARGET_X0", (float)projectedRectangle.x );
            sharpenShader.setUniform("TARGET_X1", (float)(projectedRectangle.x+projectedRectangle.width) );
            sharpenShader.setUniform("TARGET_Y1",  (float)(viewHeight-projectedRectangle.y));
            sharpenShader.setUniform("TARGET_Y0",  (float)(viewHeight-(projectedRectangle.y+projectedRectangle.height)));
        }

        // Draws the captured frame back over the whole primary view through the shader.
        drawRect(primaryGL, 0, 0, width, height);
        if ( timingEnabled ) gpuTimer.endTimer();

        // With sharpening, the shaded frame is copied into texture [0], which display reads, and
        // the view is drawn once more from the raw capture in texture [1].
        if ( sharpeningEnabled)
        {
        primaryGL.glBindTexture(GL.GL_TEXTURE_RECTANGLE_ARB, textureIds[0]);
        primaryGL.glCopyTexSubImage2D(GL.GL_TEXTURE_RECTANGLE_ARB, 0, 0, 0, 0, 0, width, height);
        primaryGL.glBindTexture(GL.GL_TEXTURE_RECTANGLE_ARB, textureIds[1]);
        sharpenShader.setUniform("SHARPEN", 0 );
        drawRect(primaryGL, 0, 0, width, height);
        }
        sharpenShader.disable();

        if (secondaryFrame!=null)
        {
            secondaryFrame.repaint();
            Thread.yield();
        }
        // Repainting makes the window call display on the secondary canvas, which samples the
        // texture refreshed above.
        if (projectorWindow!=null) projectorWindow.repaint();

        // Elapsed milliseconds divided by 1000 give whole seconds for the comparison with
        // presentationAutoHideDelay.
        boolean timedOut = (System.currentTimeMillis() - lastTouchTime)/1000 > presentationAutoHideDelay;
        // Beam and frame appear only in presenter mode, before auto-hide, and when no remote zoom
        // hid the outline.
        if ( activeWhiteboard==presenterWhiteboard && !timedOut && !suppressOutline )
            drawLightBeamAndOutline(width, height);

        restoreGLstate();

        // On auto-hide, reset the presenter unless the screen cast is in CONTROL mode
        if ( timedOut && activeWhiteboard==presenterWhiteboard && MesonGLApplet.SCREEN_CAST!=MesonGLRenderServer.CONTROL )
        {
            selectionEnabled = false;
            reset();
        }

        // On timeout this runs every frame, turning the applet's whiteboard mode off and
        // auto-hiding the whiteboard; the next press or drag ends the timeout and unhides it.
        if ( activeWhiteboard != null )
        {
            if (timedOut) super.app.setWhiteboardMode(false);
            activeWhiteboard.setAutoHidden(timedOut);
        }
    }

    /**
     * The frame is drawn when the selection view is shown, or in full screen once a selection
     * exists and handles are enabled; the beam follows whenever it is enabled.
     */
    public void drawLightBeamAndOutline(int width, int height)
    {
        saveGLstate(width, height);
        if (!fullScreenMode || (selectionChanged && selectionEnabled ) ) drawSelectionFrame(primaryGL);
        if ( lightBeamEnabled ) drawLightBeam();
        restoreGLstate();
    }

    /**
     * Two translucent triangles join the projected region's right and bottom edges to the view's
     * bottom-right corner, which is GL point (viewWidth, 0). viewHeight minus a top-down y gives
     * the GL row.
     */
    private void drawLightBeam()
    {
        primaryGL.glEnable(GL.GL_BLEND);
        primaryGL.glColor4f(0.2f, .2f, 0.1f, 0.15f);
        primaryGL.glColorMask(true,true,true, true);

        primaryGL.glBegin(GL.GL_TRIANGLES);
        primaryGL.glVertex4f(projectedRectangle.x + projectedRectangle.width, viewHeight - projectedRectangle.y, -5f, 1f );
        primaryGL.glVertex4f( viewWidth, 0, -5f, 1f);
        primaryGL.glVertex4f(projectedRectangle.x + projectedRectangle.width, viewHeight - (projectedRectangle.y + projectedRectangle.height), -5f, 1f );
        primaryGL.glVertex4f( projectedRectangle.x + projectedRectangle.width, viewHeight - (projectedRectangle.y + projectedRectangle.height), -5f, 1f );
        primaryGL.glVertex4f( viewWidth, 0, -5f, 1f );
        primaryGL.glVertex4f( projectedRectangle.x, viewHeight - (projectedRectangle.y + projectedRectangle.height), -5f, 1f );
        primaryGL.glEnd();
    }

    /**
     * Polygon stipple masks for the corner discs, built once when the class loads.
     */
    private static byte[] cornerStippleFill;
    private static byte[] cornerStippleClear;
    private static byte[] cornerStippleFillAlt;
    private static byte[] cornerStippleClearAlt;

    static
    {
        cornerStippleFill = buildStipplePattern(true, 0x44);
        cornerStippleClear = buildStipplePattern(true, 0x11);
        cornerStippleFillAlt = buildStipplePattern(false, 0x22);
        cornerStippleClearAlt = buildStipplePattern(false, 0x88);
    }

    /**
     * Builds a 128-byte mask, the 32 rows of 4 bytes that glPolygonStipple reads. Each row repeats
     * one byte four times; between rows the byte shifts one bit left, wrapping to 0x11 once above
     * 0x88, or right, wrapping to 0x88 once below 0x11. Shifting left from 0x44 gives 0x44, 0x88,
     * then 0x110 wraps to 0x11, then 0x22.
     */
    private static byte[] buildStipplePattern(boolean leftShift, int initPattern)
    {
        int i,j;
        byte[] pattern = new byte[128];
        int k = 0;

        int pat = initPattern;
        for (i=0; i<32; i++)
        {
            for (j=0; j<4; j++)
            {
                pattern[k++] = (byte)pat;
            }
            if (leftShift)
            {
                pat = pat << 1;
                if (pat > 0x88)
                    pat = 0x11;
            }
            else
            {
                pat = pat >>> 1;
                if (pat < 0x11)
                    pat = 0x88;
            }
        }
        return pattern;
    }

    /**
     * Scratch points reused by snapSelectionToHighlight.
     */
    private Point highlightCenter = new Point();
    private Point selectionCenter = new Point();

    /**
     * Draws the selection outline twice, white then black with different dash masks, plus a
     * quarter disc inside each corner and a full disc at the top-centre move handle. Positions
     * come from selectedRectangle rather than projectedRectangle, so the frame follows drags at
     * once while the projection eases.
     */
    private void drawSelectionFrame(GL gl)
    {
        if (fullScreenMode && !selectionChanged) return;

        // Milliseconds times 1,000,000 are nanoseconds, so the 1.5-second idleHideDelay applies,
        // and only in full screen.
        idleTimedOut = fullScreenMode && (System.currentTimeMillis() - lastTouchTime)*1000000L>idleHideDelay;

        int LINE_FACTOR = 1;
        float RADIUS = 20f;

        // On air, lines are 4 pixels wide, the stipple factor is 3 instead of 1, and disc radius
        // is 40 instead of 20.
        if (app.isOnAir() )
        {
            gl.glLineWidth(4f);
            LINE_FACTOR = 3;
            RADIUS = 40f;
        }
        else
        {
            gl.glLineWidth(1f);
        }

        if (!idleTimedOut)
        {
            gl.glColor4f(1f, 1f, 1f, 1f);
            // In full screen before any move drag crosses the threshold, the white pass uses the
            // inactive mask.
            if (fullScreenMode && !dragExceededThreshold)
            gl.glLineStipple(LINE_FACTOR,dashPatternFullScreenInactive);
            else gl.glLineStipple(LINE_FACTOR,dashPatternOutline);
            gl.glEnable(GL.GL_LINE_STIPPLE);
            gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_LINE);

            // White dashed outline
            cornerXs[0] = selectedRectangle.x;
            // View rows run top-down and GL rows bottom-up, so each corner's y is viewHeight minus
            // its top-down value.
            cornerYs[0] = viewHeight - selectedRectangle.y;

            cornerXs[1] = selectedRectangle.x+selectedRectangle.width;
            cornerYs[1] = viewHeight - selectedRectangle.y;

            cornerXs[2] = selectedRectangle.x+selectedRectangle.width;
            cornerYs[2] = viewHeight - selectedRectangle.y-selectedRectangle.height;

            cornerXs[3] = selectedRectangle.x;
            cornerYs[3] = viewHeight - selectedRectangle.y-selectedRectangle.height;

            // With polygon mode set to lines, the quad draws only its outline.
            gl.glBegin(GL.GL_QUADS);
            gl.glVertex4f(cornerXs[0], cornerYs[0], -5f, 1f);
            gl.glVertex4f(cornerXs[1], cornerYs[1], -5f, 1f);
            gl.glVertex4f(cornerXs[2], cornerYs[2], -5f, 1f);
            gl.glVertex4f(cornerXs[3], cornerYs[3], -5f, 1f);
            gl.glEnd();

            gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_LINE); //Wireframe Rectangle

            // Black dashed outline
            gl.glColor4f(0f, 0f, 0f, 1f);
            if ( fullScreenMode ) gl.glLineStipple(LINE_FACTOR,dashPatternFullScreen);
            else gl.glLineStipple(LINE_FACTOR,dashPatternSelected);

            gl.glBegin(GL.GL_QUADS);
            gl.glVertex4f( cornerXs[0], cornerYs[0], -5f, 1f );
            gl.glVertex4f( cornerXs[1], cornerYs[1], -5f, 1f );
            gl.glVertex4f( cornerXs[2], cornerYs[2], -5f, 1f );
            gl.glVertex4f( cornerXs[3], cornerYs[3], -5f, 1f );
            gl.glEnd();
            gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_FILL); //Fill Rectangle

            // Each arc covers the quarter facing into the rectangle, centred one pixel inside its
            // corner; for the top-left corner, angles from -π/2 to 0 run downward and rightward in
            // GL coordinates.
            drawStippledCorner(gl, cornerXs[0]+1, cornerYs[0]-1, -Math.PI/2, 0d, RADIUS, false);
            drawStippledCorner(gl, cornerXs[1]-1, cornerYs[1]-1, -Math.PI, -Math.PI/2, RADIUS, true);
            drawStippledCorner(gl, cornerXs[2]-1, cornerYs[2]+1, Math.PI/2, Math.PI, RADIUS, false);
            drawStippledCorner(gl, cornerXs[3]+1, cornerYs[3]+1, 0d, Math.PI/2, RADIUS, true);
        }
        // The top-centre disc marks the move handle tested in mousePressed. It is drawn even when
        // idle, using corners from the last frame that drew the outline.
        drawStippledCorner(gl, (cornerXs[0]+cornerXs[1])/2, (cornerYs[0]+cornerYs[1])/2, 0, 2d*Math.PI, RADIUS, true);
        if (!idleTimedOut) gl.glDisable(GL.GL_LINE_STIPPLE);
    }

    /**
     * Paints the same arc twice through two stipple masks, first in opaque white, then in black
     * with zero alpha; flip selects the alternate pair of masks.
     */
    private void drawStippledCorner(GL gl, int x0, int y0, double angleStart, double angleStop, double radius, boolean flip)
    {
        gl.glEnable(GL.GL_POLYGON_STIPPLE); //Enable Stipple Polygon
        gl.glColor4f(1f, 1f, 1f, 1f);
        if (flip) gl.glPolygonStipple(cornerStippleFillAlt,0);
        else gl.glPolygonStipple(cornerStippleFill,0);
        drawArcPolygon(gl, x0, y0, angleStart, angleStop, radius);
        gl.glColor4f(0f, 0f, 0f, 0f);
        if (flip) gl.glPolygonStipple(cornerStippleClearAlt,0);
        else gl.glPolygonStipple(cornerStippleClear,0);
        drawArcPolygon(gl, x0, y0, angleStart, angleStop, radius);
        gl.glDisable(GL.GL_POLYGON_STIPPLE); //Disable Stipple Polygon
    }

    /**
     * Emits a polygon from the origin through points on the circle every π/10 from aStart while
     * not past aStop, so a quarter arc adds up to six rim points and a full circle up to
     * twenty-one.
     */
    private void drawArcPolygon(GL gl, final int originX, final int originY, double aStart, double aStop, double radius )
    {
        final double aStep = 0.3141592653589793;
        float x, y;
        double a;
        gl.glBegin(GL.GL_POLYGON);
        gl.glVertex4f( originX, originY, -5f, 1f);
        for (a=aStart; a<=aStop; a+=aStep)
        {
            x = (float)(originX + radius*Math.cos(a));
            y = (float)(originY + radius*Math.sin(a));
            gl.glVertex4f(x, y, -5f, 1f);
        }
        gl.glEnd();
    }

    /**
     * Called by the secondary canvas; wraps its GL in DebugGL, which raises an exception on any GL
     * error, and keeps the drawable.
     */
    public void init(GLAutoDrawable drawable)
    {
        drawable2 = drawable;
        drawable.setGL(new DebugGL(drawable.getGL()));
        drawable.getGL().setSwapInterval( 0 ); // Disable vertical sync
    }

    /**
     * Called for the secondary drawable, or directly with null in windowed mode. On a size change
     * it recomputes the letterbox fitting the view's aspect ratio to the screen and, given a
     * drawable, rebuilds primaryShader. Example: a 1024×768 view on a 1920×1080 screen is 1440
     * wide, so viewportOffsetX is 240.
     */
    public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height)
    {
        if (width!=screenWidth || height!=screenHeight)
        {
            // The old shader is released before its replacement is compiled.
            if (primaryShader!=null) primaryShader.release();

            viewportOffsetX=0;
            viewportOffsetY=0;
            if ( (float)width/height > (float)viewWidth/viewHeight )
            {
                int w = (int)((float)height*viewWidth/viewHeight);
                viewportOffsetX= (width - w)/2;
            }
            else
            {
                int h = (int)((float)width*viewHeight/viewWidth);
                viewportOffsetY= (height - h)/2;
            }
            if (drawable!=null)
            {
            primaryShader = new MesonGLShaders(drawable);
            primaryShader.setFragmentShaderText(areaAveragingShaderSource);
            primaryShader.load();
            primaryShader.disable();
            }
            screenWidth=width;
            screenHeight=height;
        }
    }

    /**
     * Screen cast mode CONTROL draws the projector output back onto the primary drawable. The screen
     * size becomes the view size with no letterbox, and a separate shader is compiled for the
     * primary context.
     */
    public void renderSecondaryOntoPrimary()
    {
        if (MesonGLApplet.SCREEN_CAST==MesonGLRenderServer.CONTROL)
        {
            screenWidth = viewWidth;
            screenHeight = viewHeight;
            viewportOffsetX = 0;
            viewportOffsetY = 0;

            // Compiled once on the primary drawable, since primaryShader is built on the secondary
            // one.
            if (secondaryShader == null)
            {
                secondaryShader = new MesonGLShaders(super.drawable);
                secondaryShader.setFragmentShaderText(areaAveragingShaderSource);
                secondaryShader.load();
                secondaryShader.disable();
            }
            display(super.drawable, secondaryShader);
        }
    }

      /**
       * GL listener callback for the secondary canvas; uses primaryShader, so reshape must first
       * have run with a drawable.
       */
      public void display(GLAutoDrawable drawable)
      {
          display(drawable, primaryShader);
      }

      /**
       * Clears to black and draws texture [0] onto the given drawable. In headless presenter mode,
       * once screenSaverDelay has passed since the HTTP server's last recorded activity, a screen
       * saver is drawn instead. Otherwise the shader maps the whole view, letterboxed, or the
       * projected region, fitted and centred, onto the screen, and the placement is recorded.
       */
      public void display(GLAutoDrawable drawable, MesonGLShaders secondaryFilterShader)
      {
      float tempTargetX0=0, tempTargetY0=0;

      GL gl = drawable.getGL();

      // Clear the color buffer to black
      gl.glDisable(GL.GL_DEPTH_TEST);
      gl.glClearColor(0f, 0f, 0f, 1f);
      gl.glClear(GL.GL_COLOR_BUFFER_BIT);


          if (app.isHeadlessPresenterMode() && (System.currentTimeMillis() -
                    MesonGLHTTPServer.getLastActivityTime()) > screenSaverDelay)
	     {
	         if (screenSaver==null) screenSaver = new MesonGLPresenterScreenSaver(gl);
	         screenSaver.render(gl, screenWidth, screenHeight);
             if (projectorWindow!=null) projectorWindow.repaint();
	         return;
          }

        gl.glMatrixMode(GL.GL_PROJECTION);
        gl.glLoadIdentity();
        // One unit per screen pixel with the origin at the bottom-left, matching gl_FragCoord in
        // the shader.
        gl.glOrtho(0.0, (double)screenWidth, 0.0, (double)screenHeight, 1.0, 10.0);
        gl.glMatrixMode(GL.GL_MODELVIEW);
        gl.glLoadIdentity();

          gl.glActiveTexture(GL.GL_TEXTURE0);
          gl.glEnable(GL.GL_TEXTURE_2D);
          gl.glBindTexture(GL.GL_TEXTURE_RECTANGLE_ARB, textureIds[0]);
          gl.glTexParameteri(GL.GL_TEXTURE_RECTANGLE_ARB, GL.GL_TEXTURE_MAG_FILTER, GL.GL_NEAREST);
          gl.glTexParameteri(GL.GL_TEXTURE_RECTANGLE_ARB, GL.GL_TEXTURE_MIN_FILTER, GL.GL_NEAREST);
        gl.glTexParameterf(GL.GL_TEXTURE_RECTANGLE_ARB, GL.GL_TEXTURE_WRAP_S, GL.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL.GL_TEXTURE_RECTANGLE_ARB, GL.GL_TEXTURE_WRAP_T, GL.GL_CLAMP_TO_EDGE);

        secondaryFilterShader.enable();
        secondaryFilterShader.setUniform("tex", 0);


        // Example: a 1280×720 view on a 1920×1200 screen has viewportOffsetY 60, an inner
        // 1920×1080 area and scale 1280 / 1920, about 0.667, on both axes.
        if ( fullScreenMode || activeWhiteboard == whiteboard )
        {
            int w = screenWidth-2*viewportOffsetX;
            int h = screenHeight-2*viewportOffsetY;

            secondaryFilterShader.setUniform("TARGET_X0", (float)viewportOffsetX );
            secondaryFilterShader.setUniform("TARGET_Y0", (float)viewportOffsetY );
            secondaryFilterShader.setUniform("TARGET_WIDTH", (float)w );
            secondaryFilterShader.setUniform("TARGET_HEIGHT", (float)h );
            float scaleX =  (float)viewWidth / (screenWidth-2*viewportOffsetX);
            secondaryFilterShader.setUniform("SCALE_X", scaleX );
            float scaleY = (float)viewHeight / (screenHeight-2*viewportOffsetY);
            secondaryFilterShader.setUniform("SCALE_Y", scaleY );
            // The shader's copy path uses the fragment's own screen coordinate, so the letterbox
            // offset is subtracted here; the scaled path already subtracts TARGET_X0 and
            // TARGET_Y0.
            if ( scaleX==1f && scaleY==1f )
            {
                secondaryFilterShader.setUniform("SOURCE_OFFSET_X", -(float) viewportOffsetX );
                secondaryFilterShader.setUniform("SOURCE_OFFSET_Y", -(float) viewportOffsetY );
            }
            else
            {
                secondaryFilterShader.setUniform("SOURCE_OFFSET_X", (float) 0 );
                secondaryFilterShader.setUniform("SOURCE_OFFSET_Y", (float) 0 );
            }

            lastRenderedScale = scaleX;
            lastRenderedRectangle.x = viewportOffsetX;
            lastRenderedRectangle.y = viewportOffsetY;
            lastRenderedRectangle.width = w;
            lastRenderedRectangle.height = h;
        }
        else
        {
            // No selection exists before the first sized render, so nothing is drawn.
            if ( selectedRectangle==null )
            {
                secondaryFilterShader.disable();
                return;
            }
            int w=screenWidth;
            int h=screenHeight;

            // Fits the projected region's aspect ratio to the screen and centres it along the
            // spare axis.
            if ( (float)screenWidth/screenHeight > (float)projectedRectangle.width/projectedRectangle.height )
            {
                w = (int)((float)screenHeight * projectedRectangle.width/projectedRectangle.height);
                tempTargetX0 = (screenWidth - w)/2;
            }
            else
            {
                h = (int)((float)screenWidth * projectedRectangle.height/projectedRectangle.width);
                tempTargetY0 = (screenHeight - h)/2;
            }

            float scaleX = (float)projectedRectangle.width/ w;

            float scaleY = (float)projectedRectangle.height/h;

            // Caps magnification at maxZoomScale: a 240×135 region on a 1920×1080 screen has scale
            // 0.125, an 8× zoom, so maxScale is 8, the output shrinks to 960×540 centred at (480,
            // 270), and the scale becomes 0.25.
            if ( scaleX<1f/maxZoomScale || scaleY<1f/maxZoomScale )
            {
                float maxScale = 1f/(scaleX>scaleY? scaleX:scaleY);
                // Use the maxScale of the pixel grid
                w = Math.round(w*maxZoomScale/maxScale);
                h = Math.round(h*maxZoomScale/maxScale);
                tempTargetX0 = (screenWidth - w)/2;
                tempTargetY0 = (screenHeight - h)/2;
                scaleX /= maxZoomScale/maxScale;
                scaleY /= maxZoomScale/maxScale;
            }

            secondaryFilterShader.setUniform("TARGET_X0", tempTargetX0 );
            secondaryFilterShader.setUniform("TARGET_Y0", tempTargetY0 );
            secondaryFilterShader.setUniform("TARGET_WIDTH", (float)w);
            secondaryFilterShader.setUniform("TARGET_HEIGHT", (float)h );
            secondaryFilterShader.setUniform("SCALE_X", scaleX);
            secondaryFilterShader.setUniform("SCALE_Y", scaleY);
            // The source offset is the region's bottom-left texel, with y flipped from top-down
            // view rows to GL rows.
            secondaryFilterShader.setUniform("SOURCE_OFFSET_X", (float) projectedRectangle.x );
            secondaryFilterShader.setUniform("SOURCE_OFFSET_Y", (float) viewHeight-projectedRectangle.y-projectedRectangle.height );

            lastRenderedScale = scaleX;
            lastRenderedRectangle.x = (int) tempTargetX0;
            lastRenderedRectangle.y = (int) tempTargetY0;
            lastRenderedRectangle.width = w;
            lastRenderedRectangle.height = h;
        }
            secondaryFilterShader.setUniform("VERTICAL_FLIP", verticalFlip ? screenHeight:0 );
            secondaryFilterShader.setUniform("HORIZONTAL_FLIP", verticalFlip ? screenWidth:0 );

        drawRect(gl, 0, 0, screenWidth, screenHeight);

        secondaryFilterShader.disable();
    }

      /**
       * Required by the JOGL GLEventListener interface.
       */
      public void displayChanged(GLAutoDrawable drawable, boolean modeChanged, boolean deviceChanged)
    {

    }

    /**
     * With easing on and changeRect true, steps each edge of projectedRectangle toward
     * goalRectangle and requests another repaint until it arrives; otherwise snaps it to
     * selectedRectangle. Getting within two pixels of the whole view completes a transition to
     * full screen.
     */
    private void animateRectangle( boolean changeRect )
    {
        if ( animating && changeRect)
        {
            animatedX = interpolateValue( animatedX, goalRectangle.x, interpolationRate );
            animatedY = interpolateValue( animatedY, goalRectangle.y, interpolationRate );
            animatedWidth = interpolateValue( animatedWidth, goalRectangle.width, interpolationRate );
            animatedHeight = interpolateValue( animatedHeight, goalRectangle.height, interpolationRate);
            projectedRectangle.x = Math.round( animatedX );
            projectedRectangle.y = Math.round( animatedY );
            projectedRectangle.width = Math.round( animatedWidth );
            projectedRectangle.height = Math.round( animatedHeight );
            // Each repaint brings another frame and another step, so the easing keeps itself going
            // until every value matches.
            if ( goalRectangle.x != projectedRectangle.x ||
                 goalRectangle.y != projectedRectangle.y ||
                 goalRectangle.width != projectedRectangle.width ||
                 goalRectangle.height != projectedRectangle.height ) repaint();

            // Check if we have reached fullscreen projection, in which case switch to full screen mode
            if (projectedRectangle.x<2 && projectedRectangle.y<2 && projectedRectangle.width>viewWidth-2 && projectedRectangle.height>viewHeight-2)
            {
                // The test is against the view size, not the goal, so any easing that covers the
                // whole view switches to full screen.
                fullScreenMode = true;
                transitionPending = false;
            }
        }
        else
        {
            animatedX = selectedRectangle.x;
            animatedY = selectedRectangle.y;
            animatedWidth = selectedRectangle.width;
            animatedHeight = selectedRectangle.height;
            projectedRectangle.x = Math.round( animatedX );
            projectedRectangle.y = Math.round( animatedY );
            projectedRectangle.width = Math.round( animatedWidth );
            projectedRectangle.height = Math.round( animatedHeight );
        }
    }

    /**
     * Exponential easing: each call covers rate of the remaining distance and snaps once within
     * two units. From 0 toward 1000 at 0.05: 50, 97.5, 142.6, and so on.
     */
    private float interpolateValue( float currentValue, float goalValue, float rate )
    {
        float delta = currentValue*(1f-rate) + goalValue*rate;
        if ( Math.abs(delta-goalValue)<=2f )  delta = goalValue;
        return delta;
    }

    /**
     * Centres the selection on the whiteboard's highlighted region, clamped to the view by
     * moveSelectedRectangle, then enlarges it to at least the region's size. The growth comes
     * after the move, so it extends right and down from the clamped position. Does nothing in full
     * screen, mid-transition or without a highlight.
     */
    private void snapSelectionToHighlight()
    {
        if (transitionPending) return;
        if (fullScreenMode) return;

        Rectangle highlighted = null;
        if (activeWhiteboard!=null)
            highlighted = activeWhiteboard.getHighlightedRectangle();
        if (highlighted == null) return;

        highlightCenter.x = highlighted.x + highlighted.width/2;
        highlightCenter.y = highlighted.y + highlighted.height/2;

        selectionCenter.x = selectedRectangle.x + selectedRectangle.width/2;
        selectionCenter.y = selectedRectangle.y + selectedRectangle.height/2;
        moveSelectedRectangle(highlightCenter.x-selectionCenter.x, highlightCenter.y-selectionCenter.y);
        if ( selectedRectangle.width<highlighted.width ) selectedRectangle.width = highlighted.width;
        if ( selectedRectangle.height<highlighted.height) selectedRectangle.height = highlighted.height;
    }

    /* Mouse events applicable for Projector mode */

    public void mouseClicked(MouseEvent e)
    {
        // Clicks, enters, exits and moves always go to the active listener; the static flag is
        // cleared to show this projector did not consume them.
        mouseEventHandled = false;
        activeMouseListener.mouseClicked(e);
    }

    public void mouseEntered(MouseEvent e)
    {
        mouseEventHandled = false;
        activeMouseListener.mouseEntered(e);
    }

    public void mouseMoved(MouseEvent e)
    {
        mouseEventHandled = false;
            activeMotionListener.mouseMoved(e);
    }


    /**
     * Tests the move handle first, then the four corners; a hit starts a move or resize here and
     * marks the press handled. A miss is forwarded and returns early, leaving pressHandled false.
     * Corner handles are ignored while the outline is idle-hidden.
     */
    public void mousePressed(MouseEvent e)
    {
        // Reset the auto hide timer every time the mouse is pressed or dragged inside the window
        lastTouchTime = System.currentTimeMillis();

        pressEventHandled = false;
        mouseEventHandled = false;

        int x = e.getX();
        int y = e.getY();

        // Local copy of the field, read by all five handle tests.
        boolean selectionEnabled = this.selectionEnabled;
            // The move handle sits at the top centre of the selection in top-down mouse
            // coordinates.
            if ( selectionEnabled && isWithinHandleRadius(x, y, selectedRectangle.x + selectedRectangle.width / 2, selectedRectangle.y) )
            {
                draggingSelection = true;
                pressX = x;
                pressY = y;
                repaint();
            }
            else if ( selectionEnabled && !idleTimedOut && isWithinHandleRadius(x, y, selectedRectangle.x, selectedRectangle.y))
                {
                    resizingSelection = true;
                    activeHandle = 0;
                    selectionChanged = true;
                }
                else if ( selectionEnabled && !idleTimedOut && isWithinHandleRadius(x, y, selectedRectangle.x + selectedRectangle.width, selectedRectangle.y))
                    {
                        resizingSelection = true;
                        activeHandle = 1;
                        selectionChanged = true;
                    }
                    else if ( selectionEnabled && !idleTimedOut && isWithinHandleRadius(x, y, selectedRectangle.x + selectedRectangle.width, selectedRectangle.y + selectedRectangle.height))
                        {
                            resizingSelection = true;
                            activeHandle = 2;
                            selectionChanged = true;
                        }
                        else if ( selectionEnabled && !idleTimedOut && isWithinHandleRadius(x, y, selectedRectangle.x, selectedRectangle.y + selectedRectangle.height))
                            {
                                resizingSelection = true;
                                activeHandle = 3;
                                selectionChanged = true;
                            } else
                            {
                                activeMouseListener.mousePressed(e);
                                return;
                            }
        pressHandled = true;
        lastMouseX = x;
        lastMouseY = y;

        pressEventHandled = true;
        mouseEventHandled = true;
    }

    /**
     * Moves or resizes the selection by the delta since the last event, or forwards the drag when
     * no handle is held.
     */
    public void mouseDragged(MouseEvent e)
    {
        lastTouchTime = System.currentTimeMillis();

        mouseEventHandled = false;

        if (draggingSelection)
        {
            int dx = e.getX() - lastMouseX;
            int dy = e.getY() - lastMouseY;
            moveSelectedRectangle(dx, dy);
            if (zoomedIn)
            {
                // The threshold is crossed after more than 30 pixels from the press on either axis
                // while the selection is under half the view in width or height. From then on each
                // drag cancels the whiteboard zoom and requests full screen, and mouseReleased
                // brings the selection view back.
                if (!dragExceededThreshold && (Math.abs(e.getX()-pressX)>30 || Math.abs(e.getY()-pressY)>30) &&
                  ( (float)viewWidth/selectedRectangle.width>2f || (float)viewHeight/selectedRectangle.height>2f))
                {
                    dragExceededThreshold = true;
                }

                // Zoom out when dragged beyond the threshold
                if (dragExceededThreshold)
                {
                    if (activeWhiteboard!=null) activeWhiteboard.cancelZoom();
                    setProjectorFullScreenMode(true);
                }
            }
            repaint();
        }
        else if (resizingSelection)
        {
            int dw = e.getX() - lastMouseX, dh = e.getY() - lastMouseY;
            int oldW, oldH, minW, minH;

            // Enforce the minimum selection size
            minW = minRectWidth;
            minH = minRectHeight;
            // Handles 0 and 3 move the left edge, so a positive dx shrinks the width; handles 0
            // and 1 move the top edge. Example: width 300 at handle 0 with dx 60 would become 240,
            // below 256, so the width is pinned at 256 and dx dropped, leaving x in place.
            if ((selectedRectangle.width + (activeHandle == 0 || activeHandle == 3 ? -dw : dw)) < minW)
            {
                dw = 0;
                selectedRectangle.width = minW;
            }
            if ((selectedRectangle.height + (activeHandle == 0 || activeHandle ==1 ? -dh : dh)) < minH)
            {
                dh = 0;
                selectedRectangle.height = minH;
            }

            // Sizes after the minimum clamp, restored below when an edge would leave the view.
            oldW = selectedRectangle.width;
            oldH = selectedRectangle.height;
            switch (activeHandle)
            {
                case 0:
                    selectedRectangle.x += dw;
                    selectedRectangle.y += dh;
                    selectedRectangle.width -= dw;
                    selectedRectangle.height -= dh;
                    break;
                case 1:
                    selectedRectangle.y += dh;
                    selectedRectangle.width += dw;
                    selectedRectangle.height -= dh;
                    break;
                case 2:
                    selectedRectangle.width += dw;
                    selectedRectangle.height += dh;
                    break;
                case 3:
                    selectedRectangle.x += dw;
                    selectedRectangle.width -= dw;
                    selectedRectangle.height += dh;
                    break;
            }
            // Check if attempting to resize beyond the pixmap's boundaries
            if (selectedRectangle.x<0)
            {
                // A resize that leaves the view undoes the size change on that axis and pins the
                // rectangle to the edge; the right and bottom pins leave a one-pixel gap.
                selectedRectangle.width = oldW;
                selectedRectangle.x = 0;
            }
            if (selectedRectangle.x+selectedRectangle.width>=viewWidth)
            {
                selectedRectangle.width = oldW;
                selectedRectangle.x = viewWidth - selectedRectangle.width - 1;
            }
            if (selectedRectangle.y<0)
            {
                selectedRectangle.height = oldH;
                selectedRectangle.y = 0;
            }
            if (selectedRectangle.y+selectedRectangle.height>=viewHeight)
            {
                selectedRectangle.height = oldH;
                selectedRectangle.y = viewHeight - selectedRectangle.height - 1;
            }
            repaint();
        }
        else
        {
                    activeMotionListener.mouseDragged(e);
                    return;
        }

        // Only handle drags reach here; they advance the delta base and count as a selection made.
        lastMouseX = e.getX();
        lastMouseY = e.getY();
        selectionChanged = true;

        mouseEventHandled = true;
    }

    /**
     * Ends a handled move or resize, restoring the selection view after a threshold drag; releases
     * of forwarded presses are forwarded as well.
     */
    public void mouseReleased(MouseEvent e)
    {
        if ( pressHandled )
        {
            pressHandled = false;
            if ( dragExceededThreshold )
            {
                setProjectorFullScreenMode(false);
                dragExceededThreshold = false;
            }
            draggingSelection = false;
            resizingSelection = false;
            repaint();
            mouseEventHandled = true;
        }
      else
        {
            activeMouseListener.mouseReleased(e);

            mouseEventHandled = false;
        }
    }

    public void mouseExited(MouseEvent e)
    {
        mouseEventHandled = false;
        activeMouseListener.mouseExited(e);
    }

    /**
     * Strict Euclidean distance test: a point exactly 60 pixels away misses.
     */
    private boolean isWithinHandleRadius( int x0, int y0, int x1, int y1 )
    {
        return Math.sqrt( (x0-x1)*(x0-x1) + (y0-y1)*(y0-y1) ) < handleHitRadius;
    }

    /**
     * Window covering the whole chosen device. Both paint and update call display on the secondary
     * canvas, and the cursor is hidden in headless presenter mode.
     */
    class ProjectorWindow extends Window
    {
        ProjectorWindow(Window parent, GraphicsConfiguration gc)
        {
            super(parent, gc);
            setBounds(gc.getBounds());
        }

        public void paint(Graphics g)
        {
            if (app.isHeadlessPresenterMode()) setCursor(MesonApplet.invisibleCursor);
            if (secondaryCanvas!=null) secondaryCanvas.display();
        }

        public void update(Graphics g)
        {
            if (app.isHeadlessPresenterMode()) setCursor(MesonApplet.invisibleCursor);
            if (secondaryCanvas!=null) secondaryCanvas.display();
        }
    }

    /**
     * Frame on the given configuration with the same painting rules as ProjectorWindow.
     */
    class SecondaryFrame extends Frame
    {
        SecondaryFrame(GraphicsConfiguration gc)
        {
            super(gc);
        }

        public void paint(Graphics g)
        {
            if (app.isHeadlessPresenterMode()) setCursor(MesonApplet.invisibleCursor);
            if (secondaryCanvas!=null) secondaryCanvas.display();
        }

        public void update(Graphics g)
        {
            if (app.isHeadlessPresenterMode()) setCursor(MesonApplet.invisibleCursor);
            if (secondaryCanvas!=null) secondaryCanvas.display();
        }
    }
}
