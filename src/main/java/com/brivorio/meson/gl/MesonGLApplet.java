package com.brivorio.meson.gl;

import com.brivorio.master.runtime.GeometryBuffer;
import com.brivorio.master.runtime.LightRuntime;
import com.brivorio.master.runtime.MaterialRuntime;
import com.brivorio.master.runtime.ObjectRuntime;
import com.brivorio.meson.Console;
import com.brivorio.meson.FastVector;
import com.brivorio.meson.MesonApplet;
import com.brivorio.meson.MesonException;
import com.brivorio.meson.PresenterGLHook;
import com.brivorio.meson.TransitionGLHook;
import com.brivorio.meson.gl.pdf.MesonGLPDFViewer;
import com.brivorio.meson.gl.keyboard.MesonGLKeyboard;
import com.brivorio.meson.gl.remote.MesonGLClientSideToolbar;
import com.brivorio.meson.gl.remote.MesonGLRenderServer;
import com.brivorio.meson.raster.MesonRaster;
import com.brivorio.meson.raster.RasterGLHook;
import com.brivorio.meson.scene.MesonScene;
import com.brivorio.meson.scene.SceneGLHook;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.media.opengl.GL;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLCanvas;
import javax.media.opengl.GLCapabilities;
import javax.media.opengl.GLDrawableFactory;
import javax.media.opengl.GLEventListener;

/**
 * The OpenGL player surface. It runs MesonApplet's frame loop, but its display raster and the
 * scenes hand their drawing to it through the hooks (RasterGLHook, MesonScene.glHook): each frame
 * the images are recorded as textured quads and the scenes as their camera, and a GLCanvas draws
 * them, then the PDF viewer, transitions, touch feedback, the on-screen keyboard, the
 * presenter/projector with its whiteboard and the screen-cast server. With
 * Applet.<name>.accelerate set to false it runs as the software applet. The constructor fails when
 * the JOGL natives cannot be loaded, so that Console and the editor take MesonApplet instead.
 */
public class MesonGLApplet extends MesonApplet implements MesonGLAppletInt, GLEventListener,
        RasterGLHook, SceneGLHook, TransitionGLHook, PresenterGLHook {
    public static boolean USE_SECONDARY_MONITOR = true;
    public static boolean PRESENTATION_TOOLBAR_ENABLED = true;
    public static boolean ENABLE_WHITEBOARD_MODE = false;
    public static boolean USE_PRIMARY_AS_SECONDARY_MONITOR = false;
    /** The buffer that frames are read back from. */
    public static int BACK_BUFFER = GL.GL_BACK;
    /** Which view the screen-cast client asked for: MesonGLRenderServer.NO_SCREENCAST ... DIALOG. */
    public static int SCREEN_CAST = 0;
    /** Debugging: above 0, only that depth-peeling layer is drawn in colour. */
    public static int showGammaLayer = 0;

    /** The shader of the scenes' materials, and the one the screen cast scales its frames with. */
    static final String MATERIAL_SHADER = "shaders" + File.separator + "MesonMaterial.glsl";
    static final String SCREEN_CAST_SHADER = "shaders" + File.separator + "MesonPDFAreaAveraging.glsl";

    private static Boolean glAvailable;
    private static MesonGLApplet current;
    private static MesonGLClientSideToolbar clientSideToolbar = new MesonGLClientSideToolbar();
    private static boolean toolbarHidden;
    private static FastVector whiteboardStencil, onTopImages;
    private static String pendingWhiteboardSave;

    public boolean benchmarkingMode, inFloorReflection, localMouseButtonPressed;
    /** Counters of the last frame: alpha and opaque triangles, and material group draws. */
    public int alphaPolyCount, drawCount, groupDrawCount;
    public int localMouseX, localMouseY;
    /** Fraction of the scene's height whose groups are mirrored in the floor reflection. */
    public float floorFadeTop = 1f;
    public float shadowScale = 1f;

    private int fsaaSamples;
    private boolean shaderEnabled = true, headlessPresenterMode, asyncUpdate;
    private boolean floorReflectionEnabled, reflectionBlurEnabled = true, glowEnabled;
    private float[] floorReflectionColor;
    private float floorFadeBottom;
    private float[] glowParams;
    private String touchFeedbackKey;
    private int presentationAutoHideDelay;
    private boolean emulateHD, forcePresentationTools, textureReuse, initiallyUnaccelerated;
    private int limitTextureSize;
    private boolean accelerated = true, clearTextures, scene3DRendered;

    private GLCanvas canvas;
    private GLAutoDrawable drawable;
    private SceneOp sceneOp;
    private boolean vboSupported;
    private MesonGLShaders sceneShader, peelShader;
    private MesonGLDepthPeelingAA10 depthPeeling;
    private MesonGLTransition transition;
    private MesonGLGlowDither glow;
    private MesonGLTouchFeedback touchFeedback;
    private MesonGLKeyboard keyboard;
    private MesonGLPDFViewer pdfViewer;
    private String pdfDocument;
    private MesonGLProjector projector;
    private MesonGLRenderServer renderServer;
    private MesonRaster displayRaster;

    /** Frame recording: the list being filled by the hooks, the last whole frame and the one before. */
    private Object frameLock = new Object();
    private Vector composing, frameOps = new Vector(), previousOps;
    private FastVector pendingTransition;
    private float[] transitionBackground;
    private Hashtable textures = new Hashtable();
    private Vector releasedRasters = new Vector();
    private Hashtable scenes = new Hashtable();
    private Vector droppedScenes = new Vector();

    /**
     * Whether the JOGL natives load. Asked once; the answer is kept, since a second try after a
     * failure gives a different error.
     */
    public static synchronized boolean isGLAvailable() {
        if (glAvailable == null) {
            try {
                GLDrawableFactory.getFactory();
                glAvailable = Boolean.TRUE;
            } catch (Throwable ex) {
                System.err.println("OpenGL is not available: " + ex);
                glAvailable = Boolean.FALSE;
            }
        }
        return glAvailable.booleanValue();
    }

    public MesonGLApplet() {
        if (!isGLAvailable()) throw new IllegalStateException("OpenGL is not available");
    }

    public void init() {
        super.init();
        current = this;
        if (initiallyUnaccelerated) blackboard.setGlobal("Applet." + name + ".accelerate", "false");
        GLCapabilities capabilities = new GLCapabilities();
        capabilities.setDoubleBuffered(true);
        capabilities.setHardwareAccelerated(true);
        capabilities.setDepthBits(24);
        capabilities.setStencilBits(8);
        if (fsaaSamples > 1) {
            capabilities.setSampleBuffers(true);
            capabilities.setNumSamples(fsaaSamples);
        }
        canvas = new GLCanvas(capabilities);
        canvas.addGLEventListener(this);
        canvas.addMouseListener(this);
        canvas.addMouseMotionListener(this);
        canvas.addKeyListener(this);
        setLayout(new BorderLayout());
        add(canvas, BorderLayout.CENTER);
        Console.setTransitionHandler(this);
        Console.setPresenterHandler(this);
    }

    public void destroy() {
        if (MesonScene.glHook == this) MesonScene.glHook = null;
        if (displayRaster != null && displayRaster.glHook == this) displayRaster.glHook = null;
        super.destroy();
    }

    /**
     * While accelerated, draws the frame the hooks recorded during the display's paint function;
     * otherwise MesonApplet shows the display's javaImage. The hooks are put in place (or taken
     * away) here for the next frame, following Applet.<name>.accelerate.
     */
    protected void showFrame() {
        boolean accelerate = blackboard.getGlobal("Applet." + name + ".accelerate", String.class) != "false";
        if (accelerate != accelerated) {
            accelerated = accelerate;
            canvas.setVisible(accelerate);
            validate();
        }
        MesonScene.glHook = accelerated ? this : null;
        MesonRaster display = (MesonRaster) blackboard.getGlobal(displayName + ".javaRaster", MesonRaster.class);
        if (display != displayRaster && displayRaster != null) displayRaster.glHook = null;
        displayRaster = display;
        if (display != null) display.glHook = accelerated ? this : null;
        if (!accelerated) {
            super.showFrame();
            return;
        }
        synchronized (frameLock) {
            if (composing != null) {
                previousOps = frameOps;
                frameOps = composing;
                composing = null;
            }
        }
        if (asyncUpdate) canvas.repaint();
        else canvas.display();
    }

    /** With emulateHD the display is composed at 1920x1080 and scaled onto the canvas. */
    protected void publishSize() {
        if (!emulateHD) {
            super.publishSize();
            return;
        }
        Double w = new Double(1920), h = new Double(1080);
        blackboard.setGlobals(new Object[] { "Applet." + name + ".width", w, "Applet." + name + ".height", h,
            displayName + ".width", w, displayName + ".height", h });
    }

    // ---- RasterGLHook: records the images of a frame -------------------------------------

    /**
     * The display's own call (image == parent) starts a frame; each call after it adds an image,
     * at its absolute position, rotated and scaled about its anchor.
     */
    public void display(MesonRaster image, float x, float y, float angle, float scale, int alpha,
                        MesonRaster parent, boolean displayBasis, int[] clip) {
        RasterOp op = new RasterOp();
        op.raster = image;
        op.x = x;
        op.y = y;
        op.angle = angle;
        op.scale = scale;
        op.alpha = alpha;
        op.clip = clip == null ? null : clip.clone();
        String inst = image.getInst();
        op.basis = !displayBasis;
        if (op.basis) {
            op.w00 = getFloat(inst + ".w00");
            op.w01 = getFloat(inst + ".w01");
            op.w10 = getFloat(inst + ".w10");
            op.w11 = getFloat(inst + ".w11");
        }
        if (angle != 0 || scale != 1) {
            op.anchorX = getFloat(inst + ".anchorX");
            op.anchorY = getFloat(inst + ".anchorY");
        }
        op.dirty = image == parent || blackboard.getGlobal(inst + ".dirtyState", String.class) != "_CLEAN";
        synchronized (frameLock) {
            if (image == parent || composing == null) composing = new Vector();
            composing.addElement(op);
        }
    }

    /** The texture goes at the next GL frame, when the context is current. */
    public void release(MesonRaster image) {
        synchronized (releasedRasters) {
            releasedRasters.addElement(image);
        }
    }

    private float getFloat(String key) {
        return ((Double) blackboard.getGlobal(key, Double.class)).floatValue();
    }

    // ---- SceneGLHook: records the scenes of a frame ----------------------------------------

    /**
     * Keeps the scene's camera and options for the GL frame that draws its raster; returns the
     * number of transparent layers the depth peeling found last time.
     */
    public int display(MesonScene parent, MesonRaster raster, int triangleCount, int[] sortOrder,
                       int vertexCount, GeometryBuffer geometry, boolean needsRebuild, float shadowAlpha,
                       MesonRaster shadowRaster, float maxZ, float[] cameraTransform, int betaPassCount,
                       String floorColor, double fadeIn, double fadeOut, int selfShadowFlags,
                       double shaderShadowAlpha, double shaderFloorAlpha, FastVector glowObjects) {
        synchronized (scenes) {
            SceneState s = (SceneState) scenes.get(raster);
            if (s == null) {
                s = new SceneState();
                scenes.put(raster, s);
            }
            s.rebuild |= needsRebuild || s.scene != parent;
            s.scene = parent;
            s.geometry = geometry;
            System.arraycopy(cameraTransform, 0, s.camera, 0, s.camera.length);
            s.maxZ = maxZ;
            s.floorColor = floorColor;
            s.floorAlpha = (float) shaderFloorAlpha;
            s.glow = glowObjects != null && glowObjects.size() > 0;
            return s.betaPassCount;
        }
    }

    public void undisplay(MesonRaster raster) {
        synchronized (scenes) {
            Object s = scenes.remove(raster);
            if (s != null) droppedScenes.addElement(s);
        }
    }

    // ---- GLEventListener ------------------------------------------------------------------

    public void init(GLAutoDrawable drawable) {
        this.drawable = drawable;
        GL gl = drawable.getGL();
        textures.clear();
        synchronized (scenes) {
            for (Enumeration e = scenes.elements(); e.hasMoreElements(); )
                ((SceneState) e.nextElement()).renderable = null;
        }
        if (sceneOp != null) return;
        sceneOp = new SceneOp();
        vboSupported = gl.isFunctionAvailable("glGenBuffers");
        int w = Math.max(1, canvas.getWidth()), h = Math.max(1, canvas.getHeight());
        if (shaderEnabled && new MesonGLShaders(drawable).isSupportedGLSL()) {
            sceneShader = new MesonGLShaders(drawable);
            sceneShader.setShaderFilename(MATERIAL_SHADER);
            if (sceneShader.load()) {
                sceneShader.disable();
                peelShader = new MesonGLShaders(drawable);
                peelShader.setShaderFilename(MATERIAL_SHADER);
                depthPeeling = new MesonGLDepthPeelingAA10(this, sceneOp, drawable, null);
            } else sceneShader = null;
            transition = new MesonGLTransition(blackboard, drawable, w, h);
            if (glowEnabled) glow = new MesonGLGlowDither(drawable, w, h);
            if (touchFeedbackKey != null) {
                touchFeedback = new MesonGLTouchFeedback(blackboard, drawable, w, h);
                canvas.addMouseListener(touchFeedback);
                canvas.addMouseMotionListener(touchFeedback);
            }
        }
        applyGlowParams();
        pdfViewer = new MesonGLPDFViewer(this, drawable, canvas);
        keyboard = new MesonGLKeyboard(this, canvas, blackboard, drawable, w, h, false);
        boolean secondScreen = USE_SECONDARY_MONITOR && !GraphicsEnvironment.isHeadless()
            && GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices().length > 1;
        if (secondScreen || headlessPresenterMode || forcePresentationTools || USE_PRIMARY_AS_SECONDARY_MONITOR) {
            projector = new MesonGLProjector(this, drawable, canvas);
            if (secondScreen) projector.createSecondMonitorContext(1, drawable.getContext());
            projector.setPresentationAutoHideDelay(presentationAutoHideDelay);
            canvas.removeMouseListener(this);
            canvas.removeMouseMotionListener(this);
            canvas.addMouseListener(projector);
            canvas.addMouseMotionListener(projector);
        }
        if (Console.screencastPort != 0) {
            MesonGLRenderServer.PORT = Console.screencastPort;
            renderServer = new MesonGLRenderServer(this, SCREEN_CAST_SHADER, blackboard, drawable, w, h);
        }
    }

    public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height) {
        drawable.getGL().glViewport(0, 0, width, height);
    }

    public void displayChanged(GLAutoDrawable drawable, boolean modeChanged, boolean deviceChanged) {
    }

    /**
     * Draws the last recorded frame and everything over it. A transition asked for since the last
     * frame first draws the frame before, so that its source is the old view.
     */
    public void display(GLAutoDrawable drawable) {
        GL gl = drawable.getGL();
        int w = canvas.getWidth(), h = canvas.getHeight();
        if (w <= 0 || h <= 0) return;
        releaseGLObjects(gl);
        Vector ops, previous;
        FastVector startTransition;
        synchronized (frameLock) {
            ops = frameOps;
            previous = previousOps;
            startTransition = pendingTransition;
            pendingTransition = null;
        }
        alphaPolyCount = drawCount = groupDrawCount = 0;
        scene3DRendered = false;
        if (startTransition != null && transition != null) {
            drawFrame(gl, previous != null ? previous : ops, w, h);
            transition.startTransition(startTransition, transitionBackground);
            transition.render(w, h);
        }
        drawFrame(gl, ops, w, h);

        gl.glViewport(0, 0, w, h);
        if (pdfViewer.isCloseInitiated() || pdfViewer.isActive())
            pdfViewer.render(gl, w, h, whiteboardStencil, 0, isToolbarHidden());
        if (onTopImages != null && onTopImages.size() > 0) drawOnTopImages(gl, ops, w, h);
        if (transition != null && transition.isActive()) transition.render(w, h);
        if (touchFeedback != null) touchFeedback.render(w, h);
        keyboard.render(w, h, 0);
        MesonGLWhiteboard whiteboard = getWhiteboard();
        boolean whiteboardMode = projector != null && projector.isWhiteboardMode();
        if (whiteboard != null && whiteboardMode) whiteboard.render(gl, w, h);
        if (projector != null) {
            projector.render(w, h);
            projector.renderSecondaryOntoPrimary();
        }
        if (whiteboard != null && !whiteboardMode) whiteboard.render(gl, w, h);
        if (renderServer != null)
            renderServer.render(w, h, projector, projector != null && SCREEN_CAST == MesonGLRenderServer.SECONDARY, whiteboardMode);
        if (pendingWhiteboardSave != null && current == this) saveFrame(gl, w, h);
    }

    /** The images in recorded order over a cleared view, each scene's raster drawn as its scene. */
    private void drawFrame(GL gl, Vector ops, int w, int h) {
        gl.glViewport(0, 0, w, h);
        gl.glClearColor(0, 0, 0, 1);
        gl.glClearStencil(0);
        gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT | GL.GL_STENCIL_BUFFER_BIT);
        int dw = w, dh = h;
        if (displayRaster != null && displayRaster.getWidth() > 0) {
            dw = displayRaster.getWidth();
            dh = displayRaster.getHeight();
        }
        for (int i = 0; i < ops.size(); i++) {
            RasterOp op = (RasterOp) ops.elementAt(i);
            SceneState s;
            synchronized (scenes) {
                s = (SceneState) scenes.get(op.raster);
            }
            if (s != null) drawScene(gl, op, s, dw, dh, w, h);
            else drawRaster(gl, op, dw, dh, w, h);
        }
    }

    /** Two-dimensional view over the display's pixels, y down, scaled onto the canvas. */
    private void setup2D(GL gl, int dw, int dh, int w, int h) {
        gl.glViewport(0, 0, w, h);
        gl.glMatrixMode(GL.GL_PROJECTION);
        gl.glLoadIdentity();
        gl.glOrtho(0, dw, dh, 0, -1, 1);
        gl.glMatrixMode(GL.GL_MODELVIEW);
        gl.glLoadIdentity();
        gl.glDisable(GL.GL_DEPTH_TEST);
        gl.glDisable(GL.GL_LIGHTING);
        gl.glDisable(GL.GL_CULL_FACE);
        gl.glEnable(GL.GL_BLEND);
        // MesonRaster pixels are premultiplied by their alpha
        gl.glBlendFunc(GL.GL_ONE, GL.GL_ONE_MINUS_SRC_ALPHA);
    }

    private void drawRaster(GL gl, RasterOp op, int dw, int dh, int w, int h) {
        RasterTexture t = textureFor(gl, op.raster, op.dirty);
        if (t == null) return;
        setup2D(gl, dw, dh, w, h);
        gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, GL.GL_CLAMP_TO_EDGE);
        gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, GL.GL_CLAMP_TO_EDGE);
        gl.glTexEnvf(GL.GL_TEXTURE_ENV, GL.GL_TEXTURE_ENV_MODE, GL.GL_MODULATE);
        if (op.clip != null) {
            // clip is left, right, top, bottom in display pixels
            gl.glEnable(GL.GL_SCISSOR_TEST);
            gl.glScissor(op.clip[0] * w / dw, (dh - op.clip[3]) * h / dh,
                (op.clip[1] - op.clip[0]) * w / dw, (op.clip[3] - op.clip[2]) * h / dh);
        }
        gl.glTranslatef(op.x, op.y, 0);
        if (op.basis) {
            float[] m = { op.w00, op.w10, 0, 0, op.w01, op.w11, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 };
            gl.glMultMatrixf(m, 0);
        }
        if (op.angle != 0 || op.scale != 1) {
            gl.glTranslatef(op.anchorX, op.anchorY, 0);
            gl.glRotatef(op.angle, 0, 0, 1);
            gl.glScalef(op.scale, op.scale, 1);
            gl.glTranslatef(-op.anchorX, -op.anchorY, 0);
        }
        float a = op.alpha / 255f;
        gl.glColor4f(a, a, a, a);
        drawQuad(gl, t.sourceWidth, t.sourceHeight);
        gl.glDisable(GL.GL_SCISSOR_TEST);
        gl.glDisable(GL.GL_TEXTURE_2D);
    }

    private void drawQuad(GL gl, int width, int height) {
        gl.glBegin(GL.GL_QUADS);
        gl.glTexCoord2f(0, 0);
        gl.glVertex2f(0, 0);
        gl.glTexCoord2f(1, 0);
        gl.glVertex2f(width, 0);
        gl.glTexCoord2f(1, 1);
        gl.glVertex2f(width, height);
        gl.glTexCoord2f(0, 1);
        gl.glVertex2f(0, height);
        gl.glEnd();
    }

    /** The images named by Meson.setOnTopImages, drawn again over the viewer and the effects. */
    private void drawOnTopImages(GL gl, Vector ops, int w, int h) {
        int dw = w, dh = h;
        if (displayRaster != null && displayRaster.getWidth() > 0) {
            dw = displayRaster.getWidth();
            dh = displayRaster.getHeight();
        }
        for (int i = 0; i < ops.size(); i++) {
            RasterOp op = (RasterOp) ops.elementAt(i);
            String inst = op.raster.getInst();
            for (int j = 0; j < onTopImages.size(); j++)
                if (inst.equals(onTopImages.get(j))) drawRaster(gl, op, dw, dh, w, h);
        }
    }

    // ---- textures -------------------------------------------------------------------------

    /**
     * Binds the raster's texture on unit 0, making or refreshing it first. Its pixels are loaded
     * again when the raster has new pixels or refresh is set. Rasters larger than
     * setLimitTextureSize are halved until they fit.
     */
    RasterTexture textureFor(GL gl, MesonRaster raster, boolean refresh) {
        int[] pixels = raster.getPixels();
        int w = raster.getWidth(), h = raster.getHeight();
        if (pixels == null || w == 0 || h == 0) return null;
        RasterTexture t = (RasterTexture) textures.get(raster);
        if (t != null && (t.sourceWidth != w || t.sourceHeight != h)) {
            dropTexture(gl, t);
            t = null;
        }
        gl.glActiveTexture(GL.GL_TEXTURE0);
        gl.glEnable(GL.GL_TEXTURE_2D);
        boolean created = false;
        if (t == null) {
            int tw = w, th = h;
            while (limitTextureSize > 0 && (tw > limitTextureSize || th > limitTextureSize)) {
                tw = (tw + 1) / 2;
                th = (th + 1) / 2;
            }
            int format = raster.hasPixelAlpha() ? GL.GL_RGBA8 : GL.GL_RGB8;
            AbstractTexture reused = textureReuse ? ReusableTextures.get(tw, th) : null;
            int id;
            if (reused != null && reused.format == format) id = reused.id;
            else {
                if (reused != null) deleteTexture(gl, reused.id);
                int[] ids = new int[1];
                gl.glGenTextures(1, ids, 0);
                id = ids[0];
                created = true;
            }
            t = new RasterTexture(format, tw, th, id, w, h);
            textures.put(raster, t);
        }
        gl.glBindTexture(GL.GL_TEXTURE_2D, t.id);
        gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_LINEAR);
        gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_LINEAR);
        if (created || refresh || t.source != pixels) {
            IntBuffer texels = IntBuffer.wrap(texels(raster, w, h, t.width, t.height));
            if (created) {
                gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, t.format, t.width, t.height, 0,
                    GL.GL_BGRA, GL.GL_UNSIGNED_INT_8_8_8_8_REV, texels);
                MesonGLGraphicMemory.tracker.putTexture2(gl, 0, t.width, t.height, 4, getClass());
            } else gl.glTexSubImage2D(GL.GL_TEXTURE_2D, 0, 0, 0, t.width, t.height,
                    GL.GL_BGRA, GL.GL_UNSIGNED_INT_8_8_8_8_REV, texels);
            t.source = pixels;
        }
        return t;
    }

    /** ARGB of the raster, sampled down to the texture's size. */
    private static int[] texels(MesonRaster raster, int w, int h, int tw, int th) {
        int[] out = new int[tw * th];
        for (int y = 0; y < th; y++) {
            int sy = y * h / th;
            for (int x = 0; x < tw; x++) out[y * tw + x] = raster.getPixel(x * w / tw, sy);
        }
        return out;
    }

    /** Gives the texture to ReusableTextures when reuse is on, else deletes it. */
    private void dropTexture(GL gl, RasterTexture t) {
        if (textureReuse) ReusableTextures.put(gl, t);
        else deleteTexture(gl, t.id);
    }

    private static void deleteTexture(GL gl, int id) {
        gl.glDeleteTextures(1, new int[] { id }, 0);
        MesonGLGraphicMemory.tracker.delTexture(id);
    }

    /** What the hooks let go since the last frame, and the whole cache after clearTextureCache. */
    private void releaseGLObjects(GL gl) {
        synchronized (releasedRasters) {
            for (int i = 0; i < releasedRasters.size(); i++) {
                RasterTexture t = (RasterTexture) textures.remove(releasedRasters.elementAt(i));
                if (t != null) dropTexture(gl, t);
            }
            releasedRasters.removeAllElements();
        }
        if (clearTextures) {
            clearTextures = false;
            for (Enumeration e = textures.elements(); e.hasMoreElements(); )
                deleteTexture(gl, ((RasterTexture) e.nextElement()).id);
            textures.clear();
        }
        synchronized (scenes) {
            for (int i = 0; i < droppedScenes.size(); i++)
                releaseRenderable(gl, (SceneState) droppedScenes.elementAt(i));
            droppedScenes.removeAllElements();
        }
    }

    private void releaseRenderable(GL gl, SceneState s) {
        if (s.renderable == null) return;
        int[] buffers = s.renderable.getAllocatedBuffers();
        if (buffers.length > 0) gl.glDeleteBuffers(buffers.length, buffers, 0);
        for (int i = 0; i < buffers.length; i++) MesonGLGraphicMemory.tracker.delBuffer(buffers[i]);
        s.renderable = null;
    }

    // ---- scenes ---------------------------------------------------------------------------

    /**
     * Perspective view of a scene in a viewport (GL window coordinates). eye is the scene's
     * camera transform: rows 0-2 map world to camera coordinates (z forward), entry 12 is the
     * focal length as a fraction of the width and 13, 14 the centre as fractions of the size.
     * The renderables hold vertices with z negated, which the view undoes. screenDist is the
     * farthest camera z of the scene.
     */
    public void setupView(GL gl, int x0, int y0, int w, int h, float[] eye, float screenDist) {
        gl.glViewport(x0, y0, w, h);
        float wh = w * eye[12], cx = w * eye[13], cy = h * eye[14];
        float far = screenDist > 0 ? screenDist * 1.05f : 1000f;
        float near = far / 2000f;
        gl.glMatrixMode(GL.GL_PROJECTION);
        gl.glLoadIdentity();
        gl.glFrustum(-cx * near / wh, (w - cx) * near / wh, -(h - cy) * near / wh, cy * near / wh, near, far);
        gl.glMatrixMode(GL.GL_MODELVIEW);
        float[] m = new float[16];
        for (int r = 0; r < 3; r++) {
            float sr = r == 2 ? -1 : 1;
            for (int c = 0; c < 3; c++) m[c * 4 + r] = eye[r * 4 + c] * sr * (c == 2 ? -1 : 1);
            m[12 + r] = eye[r * 4 + 3] * sr;
        }
        m[15] = 1;
        gl.glLoadMatrixf(m, 0);
    }

    private void drawScene(GL gl, RasterOp op, SceneState s, int dw, int dh, int w, int h) {
        MesonScene scene = s.scene;
        if (scene.size.width <= 0 || scene.size.height <= 0) return;
        if (s.rebuild || s.renderable == null) {
            releaseRenderable(gl, s);
            s.renderable = new MesonGLSceneRenderable(blackboard, this, sceneOp, scene, vboSupported, sceneShader != null);
            s.rebuild = false;
        }
        int vx = (int) (op.x * w / dw), vw = scene.size.width * w / dw;
        int vh = scene.size.height * h / dh, vy = h - (int) (op.y * h / dh) - vh;
        sceneOp.camera = s.camera;

        gl.glPushAttrib(GL.GL_ALL_ATTRIB_BITS);
        gl.glEnable(GL.GL_SCISSOR_TEST);
        gl.glScissor(vx, vy, vw, vh);
        gl.glClear(GL.GL_DEPTH_BUFFER_BIT | GL.GL_STENCIL_BUFFER_BIT);
        setupView(gl, vx, vy, vw, vh, s.camera, s.maxZ);
        setupLights(gl, s.geometry);
        gl.glEnable(GL.GL_DEPTH_TEST);
        gl.glDepthFunc(GL.GL_LEQUAL);
        gl.glEnable(GL.GL_CULL_FACE);
        gl.glEnableClientState(GL.GL_VERTEX_ARRAY);
        boolean shader = sceneShader != null;
        if (shader) sceneShader.enable();

        if (floorReflectionEnabled && s.floorColor != null && s.floorColor.length() > 0)
            drawFloorReflection(gl, s, w, h);

        boolean glowing = glow != null && s.glow;
        if (glowing) {
            gl.glEnable(GL.GL_STENCIL_TEST);
            gl.glStencilFunc(GL.GL_ALWAYS, 1, 1);
            gl.glStencilOp(GL.GL_KEEP, GL.GL_KEEP, GL.GL_REPLACE);
        }
        s.renderable.renderScene(gl, true, false, true, 1.0f, false, sceneShader, shader);
        gl.glDisable(GL.GL_STENCIL_TEST);
        s.renderable.renderAlphaObjects(gl, true);
        if (depthPeeling != null) {
            if (shader) sceneShader.disable();
            depthPeeling.render(s.renderable, vx, vy, new Dimension(vw, vh), w, h, s.camera, s.maxZ, peelShader);
            s.betaPassCount = depthPeeling.getGammaPassCount();
        } else {
            gl.glEnable(GL.GL_BLEND);
            gl.glDepthMask(false);
            s.renderable.renderScene(gl, false, true, true, 1.0f, false, sceneShader, shader);
            gl.glDepthMask(true);
        }
        if (shader) sceneShader.disable();
        gl.glDisableClientState(GL.GL_VERTEX_ARRAY);
        gl.glDisableClientState(GL.GL_NORMAL_ARRAY);
        gl.glDisableClientState(GL.GL_TEXTURE_COORD_ARRAY);
        gl.glMatrixMode(GL.GL_TEXTURE);
        gl.glLoadIdentity();
        gl.glPopAttrib();
        if (glowing) {
            gl.glViewport(0, 0, w, h);
            glow.renderGlow(gl, w, h);
        }
        scene3DRendered = true;
    }

    /**
     * The scene mirrored in its floor (the lowest y), behind a translucent plane of the floor
     * colour; with reflection blur the mirrored pixels are blurred first.
     */
    private void drawFloorReflection(GL gl, SceneState s, int w, int h) {
        float[] color = floorReflectionColor != null ? floorReflectionColor : parseColor(s.floorColor);
        MesonGLSceneRenderable r = s.renderable;
        inFloorReflection = true;
        r.discardReflectionGroups();
        gl.glEnable(GL.GL_STENCIL_TEST);
        gl.glStencilFunc(GL.GL_ALWAYS, 2, 2);
        gl.glStencilOp(GL.GL_KEEP, GL.GL_KEEP, GL.GL_REPLACE);
        gl.glPushMatrix();
        gl.glTranslatef(0, 2 * r.minY, 0);
        gl.glScalef(1, -1, 1);
        gl.glFrontFace(GL.GL_CW);
        r.renderScene(gl, true, false, true, 1.0f, false, sceneShader, sceneShader != null);
        gl.glFrontFace(GL.GL_CCW);
        gl.glPopMatrix();
        inFloorReflection = false;
        if (reflectionBlurEnabled && glow != null) {
            gl.glStencilFunc(GL.GL_EQUAL, 2, 2);
            gl.glStencilOp(GL.GL_KEEP, GL.GL_KEEP, GL.GL_KEEP);
            glow.blurReflection(gl, w, h);
            gl.glDisable(GL.GL_ALPHA_TEST);
        }
        gl.glDisable(GL.GL_STENCIL_TEST);
        gl.glClear(GL.GL_DEPTH_BUFFER_BIT);

        // the floor plane, well beyond the scene's extent
        float cx = (r.minX + r.maxX) / 2, cz = -(r.minZ + r.maxZ) / 2;
        float ext = 10 * Math.max(r.maxX - r.minX, r.maxZ - r.minZ);
        float alpha = Math.max(s.floorAlpha, floorFadeBottom);
        if (sceneShader != null) sceneShader.disable();
        gl.glDisable(GL.GL_LIGHTING);
        gl.glDisable(GL.GL_TEXTURE_2D);
        gl.glDisable(GL.GL_CULL_FACE);
        gl.glEnable(GL.GL_BLEND);
        gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);
        gl.glDepthMask(false);
        gl.glColor4f(color[0], color[1], color[2], alpha);
        gl.glBegin(GL.GL_QUADS);
        gl.glVertex3f(cx - ext, r.minY, cz - ext);
        gl.glVertex3f(cx + ext, r.minY, cz - ext);
        gl.glVertex3f(cx + ext, r.minY, cz + ext);
        gl.glVertex3f(cx - ext, r.minY, cz + ext);
        gl.glEnd();
        gl.glDepthMask(true);
        gl.glEnable(GL.GL_CULL_FACE);
        if (sceneShader != null) sceneShader.enable();
    }

    /**
     * The scene's lights: the ambient ones summed into the light model, each directional one a GL
     * light coming from its direction.
     */
    private void setupLights(GL gl, GeometryBuffer geometry) {
        float ambient = 0;
        int n = 0;
        LightRuntime[] lights = geometry == null ? null : geometry.light;
        for (int j = 0; lights != null && j < lights.length; j++) {
            LightRuntime l = lights[j];
            if (!l.isDirectional) {
                ambient += l.intensity;
                continue;
            }
            if (n == 8) continue;
            int light = GL.GL_LIGHT0 + n++;
            gl.glEnable(light);
            gl.glLightfv(light, GL.GL_POSITION, new float[] { l.dirX, l.dirY, -l.dirZ, 0 }, 0);
            gl.glLightfv(light, GL.GL_DIFFUSE, new float[] { l.intensity, l.intensity, l.intensity, 1 }, 0);
            gl.glLightfv(light, GL.GL_SPECULAR, new float[] { l.intensity, l.intensity, l.intensity, 1 }, 0);
        }
        for (int j = n; j < 8; j++) gl.glDisable(GL.GL_LIGHT0 + j);
        ambient = Math.min(1, ambient);
        gl.glLightModelfv(GL.GL_LIGHT_MODEL_AMBIENT, new float[] { ambient, ambient, ambient, 1 }, 0);
    }

    /** "rrggbb" or "r,g,b" with components from 0 to 1; anything else is black. */
    static float[] parseColor(String rgb) {
        float[] c = new float[3];
        try {
            if (rgb.indexOf(',') >= 0) {
                String[] parts = rgb.split(",");
                for (int i = 0; i < 3; i++) c[i] = Float.parseFloat(parts[i].trim());
            } else {
                int v = Integer.parseInt(rgb.startsWith("#") ? rgb.substring(1) : rgb, 16);
                for (int i = 0; i < 3; i++) c[i] = ((v >> (16 - 8 * i)) & 255) / 255f;
            }
        } catch (RuntimeException ex) {
            c[0] = c[1] = c[2] = 0;
        }
        return c;
    }

    /** Material state of the scene renderables, and the shade of chrome materials. */
    public class SceneOp {
        float[] camera = new float[15];

        /**
         * Colour, lighting, texture and blending of a material group. False for a material that
         * shows nothing (no material, or fully transparent), which is then not drawn.
         */
        public boolean setMaterial(GL gl, ObjectRuntime object, MaterialRuntime material, boolean alpha, MesonGLShaders shaders) {
            if (material == null) return false;
            float a = material.alpha * (object == null ? 1 : object.getEffectiveAlpha());
            if (a <= 0) return false;
            float r = ((material.color >> 16) & 255) / 255f;
            float g = ((material.color >> 8) & 255) / 255f;
            float b = (material.color & 255) / 255f;
            MesonRaster texture = material.userData instanceof MesonRaster ? (MesonRaster) material.userData : null;
            boolean textured = texture != null && textureFor(gl, texture, false) != null;
            if (textured) {
                int wrapS = material.wrapU ? GL.GL_REPEAT : GL.GL_CLAMP_TO_EDGE;
                int wrapT = material.wrapV ? GL.GL_REPEAT : GL.GL_CLAMP_TO_EDGE;
                gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, wrapS);
                gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, wrapT);
                gl.glTexEnvf(GL.GL_TEXTURE_ENV, GL.GL_TEXTURE_ENV_MODE, GL.GL_MODULATE);
                gl.glMatrixMode(GL.GL_TEXTURE);
                gl.glLoadIdentity();
                gl.glTranslatef(material.offsetU, material.offsetV, 0);
                gl.glRotatef(material.rotation, 0, 0, 1);
                gl.glScalef(material.scaleU, material.scaleV, 1);
                gl.glMatrixMode(GL.GL_MODELVIEW);
                r = g = b = 1;
            } else gl.glDisable(GL.GL_TEXTURE_2D);

            if (material.light != 0) {
                gl.glEnable(GL.GL_LIGHTING);
                gl.glEnable(GL.GL_COLOR_MATERIAL);
                gl.glColorMaterial(GL.GL_FRONT_AND_BACK, GL.GL_AMBIENT_AND_DIFFUSE);
                float spec = Math.max(material.specular, material.chrome);
                gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL.GL_SPECULAR, new float[] { spec, spec, spec, 1 }, 0);
                gl.glMaterialf(GL.GL_FRONT_AND_BACK, GL.GL_SHININESS, Math.min(128, Math.max(1, material.glossiness)));
            } else {
                gl.glDisable(GL.GL_LIGHTING);
                gl.glDisable(GL.GL_COLOR_MATERIAL);
            }
            // premultiplied, as the textures are
            gl.glColor4f(r * a, g * a, b * a, a);
            if (alpha || a < 1 || material.composite == 2) {
                gl.glEnable(GL.GL_BLEND);
                gl.glBlendFunc(GL.GL_ONE, material.composite == 2 ? GL.GL_ONE : GL.GL_ONE_MINUS_SRC_ALPHA);
            } else gl.glDisable(GL.GL_BLEND);
            if (shaders != null && shaders.isEnabled()) {
                shaders.setUniform("tex", 0);
                shaders.setUniform("useTexture", textured ? 1 : 0);
            }
            return true;
        }

        /**
         * Grey level of a chrome surface with this world normal: the sky above is bright, the
         * ground below dark.
         */
        public double getChromeColor(float nx, float ny, float nz) {
            double up = camera[4] * nx + camera[5] * ny - camera[6] * nz;
            return Math.max(0, Math.min(1, 0.55 + 0.45 * up));
        }
    }

    // ---- transitions and presenter (Console's hooks) ---------------------------------------

    /**
     * Meson.screenTransition(name, background): name is the function that gives the effect's
     * parameters (MesonGLTransition), background an optional colour. It starts with the next GL
     * frame.
     */
    public boolean setTransition(FastVector trans) {
        if (transition == null || trans == null || trans.size() == 0) return false;
        float[] background = new float[3];
        FastVector name = new FastVector(1, 1);
        try {
            name.add(blackboard.evaluate(trans.get(0), String.class));
            if (trans.size() > 1) {
                Integer c = (Integer) blackboard.evaluate(trans.get(1), Integer.class);
                if (c != null)
                    for (int i = 0; i < 3; i++) background[i] = ((c.intValue() >> (16 - 8 * i)) & 255) / 255f;
            }
        } catch (MesonException ex) {
            return false;
        }
        synchronized (frameLock) {
            pendingTransition = name;
            transitionBackground = background;
        }
        return true;
    }

    public boolean setProjectedRect(FastVector projectedRect) {
        return projector != null && projector.setProjectedRect(projectedRect);
    }

    public boolean resetPresenter() {
        return projector != null && projector.resetPresenter();
    }

    // ---- what the renderables, the projector and the remote server ask -----------------------

    public static int[] fixEndian(int[] pixels, boolean redBlueSwapped) {
        if (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN) return pixels;
        // read as RGBA bytes, a big-endian int is 0xRRGGBBAA (0xRRAABBGG after the swap)
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            if (redBlueSwapped)
                pixels[i] = ((p >>> 16) & 255) << 24 | (p >>> 24) << 16 | (p & 255) << 8 | ((p >>> 8) & 255);
            else pixels[i] = (p >>> 8) | (p << 24);
        }
        return pixels;
    }

    public static MesonGLClientSideToolbar getClientSideToolbar() {
        return clientSideToolbar;
    }

    /** Whether the in-view toolbars are left to the remote client's own toolbar. */
    public static boolean isToolbarHidden() {
        return toolbarHidden;
    }

    /** Meson.saveWhiteboard: the next GL frame is written to this PNG file. */
    public static void saveWhiteboard(String path) {
        pendingWhiteboardSave = path;
    }

    /** Meson.setWhiteboardStencil: rectangles where the PDF viewer leaves the view showing. */
    public static void setWhiteboardStencil(FastVector rects) {
        whiteboardStencil = rects;
    }

    /** Meson.setOnTopImages: Image instances drawn over the viewer and the effects. */
    public static void setOnTopImages(FastVector images) {
        onTopImages = images;
    }

    private void saveFrame(GL gl, int w, int h) {
        String path = pendingWhiteboardSave;
        pendingWhiteboardSave = null;
        int[] pixels = new int[w * h];
        gl.glReadBuffer(BACK_BUFFER);
        gl.glReadPixels(0, 0, w, h, GL.GL_BGRA, GL.GL_UNSIGNED_INT_8_8_8_8_REV, IntBuffer.wrap(pixels));
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) image.setRGB(0, h - 1 - y, w, 1, pixels, y * w, w);
        try {
            ImageIO.write(image, "png", new File(path));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public String getPdfDocument() {
        return pdfViewer != null && pdfViewer.isActive() ? pdfDocument : null;
    }

    public MesonGLPDFViewer getPdfViewer() {
        return pdfViewer;
    }

    public MesonGLProjector getProjector() {
        return projector;
    }

    public MesonGLWhiteboard getWhiteboard() {
        return projector == null ? null : projector.getWhiteboard();
    }

    public long getTimeMicros() {
        return blackboard.getTimeMicros();
    }

    public boolean isHeadlessPresenterMode() {
        return headlessPresenterMode;
    }

    public boolean isOnAir() {
        return renderServer != null && renderServer.isOnAir();
    }

    public boolean isScene3DRendered() {
        return scene3DRendered;
    }

    public void pleaseRepaint() {
        if (canvas != null) canvas.repaint();
    }

    /** The thin client sends the frame rate it wants under this request. */
    public void setAudioLatency(float latency) {
        if (renderServer != null && latency >= 1) renderServer.setFPS((int) latency);
    }

    public void setScreenCastMode(int mode) {
        SCREEN_CAST = mode;
    }

    public void setToolbarVisible(boolean visible) {
        toolbarHidden = !visible;
        clientSideToolbar.setStatus(!visible);
    }

    public void setWhiteboardMode(boolean enable) {
        if (projector != null && (!enable || ENABLE_WHITEBOARD_MODE)) projector.setWhiteboardMode(enable);
    }

    public void setInitiallyUnaccelerated() {
        initiallyUnaccelerated = true;
    }

    public void setLimitTextureSize(int size) {
        limitTextureSize = size;
    }

    /** Opens the document in the player's own viewer. */
    public boolean openPDF(String url) {
        if (pdfViewer == null) return false;
        pdfDocument = url;
        pdfViewer.open(url);
        return true;
    }

    public void simulateKeyPressed(int keyCode, char keyChar) {
        keyPressed(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, keyCode, keyChar));
    }

    public void simulateKeyReleased(int keyCode, char keyChar) {
        keyReleased(new KeyEvent(canvas, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, keyCode, keyChar));
    }

    public void simulateKeyTyped(char keyChar) {
        keyTyped(new KeyEvent(canvas, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, keyChar));
    }

    /**
     * A remote pointer at (fx, fy), fractions of the view (of the projected area when there is a
     * projector): a press, a drag, a release or a move, by the button state before.
     */
    public void simulateMouseEvent(float fx, float fy, boolean pressed) {
        int x, y;
        if (projector != null) {
            x = projector.translateMouseX(fx);
            y = projector.translateMouseY(fy);
        } else {
            x = (int) (fx * getWidth());
            y = (int) (fy * getHeight());
        }
        int id;
        if (pressed) id = localMouseButtonPressed ? MouseEvent.MOUSE_DRAGGED : MouseEvent.MOUSE_PRESSED;
        else id = localMouseButtonPressed ? MouseEvent.MOUSE_RELEASED : MouseEvent.MOUSE_MOVED;
        int modifiers = pressed || id == MouseEvent.MOUSE_RELEASED ? MouseEvent.BUTTON1_DOWN_MASK : 0;
        canvas.dispatchEvent(new MouseEvent(canvas, id, System.currentTimeMillis(), modifiers, x, y, 1, false,
            MouseEvent.BUTTON1));
    }

    public void mousePressed(MouseEvent e) {
        localMouse(e, true);
        super.mousePressed(e);
    }

    public void mouseReleased(MouseEvent e) {
        localMouse(e, false);
        super.mouseReleased(e);
    }

    public void mouseDragged(MouseEvent e) {
        localMouse(e, true);
        super.mouseDragged(e);
    }

    public void mouseMoved(MouseEvent e) {
        localMouse(e, false);
        super.mouseMoved(e);
    }

    /** Where the pointer is on this machine; the screen cast draws it into the frames. */
    private void localMouse(MouseEvent e, boolean pressed) {
        localMouseX = e.getX();
        localMouseY = e.getY();
        localMouseButtonPressed = pressed;
    }

    // ---- MesonGLAppletInt -----------------------------------------------------------------

    public void setFSAA(int samples) {
        fsaaSamples = samples;
    }

    public void setEnableShader(boolean enable) {
        shaderEnabled = enable;
    }

    public void setHeadlessPresenterMode(boolean enable) {
        headlessPresenterMode = enable;
    }

    public void setUseSecondaryMonitor(boolean useSecondaryMonitor) {
        USE_SECONDARY_MONITOR = useSecondaryMonitor;
    }

    /** Asynchronous: the canvas is repainted by AWT instead of drawn from the frame loop. */
    public void setAsync(boolean enableAsync) {
        asyncUpdate = enableAsync;
    }

    public void setEnableFloorReflection(boolean enableFloorRefl) {
        floorReflectionEnabled = enableFloorRefl;
    }

    public void setEnableReflectionBlur(boolean enableBlurredRefl) {
        reflectionBlurEnabled = enableBlurredRefl;
    }

    public void setFloorReflectionColor(float[] rgb) {
        floorReflectionColor = rgb;
    }

    /** "rrggbb" (hex) or "r,g,b" (0 to 1). */
    public void setFloorReflectionColor(String rgb) {
        floorReflectionColor = parseColor(rgb);
    }

    /**
     * top: the fraction of the scene's height that is mirrored; bottom: the least opacity of the
     * floor over the reflection.
     */
    public void setFloorReflectionFadeRange(float top, float bottom) {
        floorFadeTop = top;
        floorFadeBottom = bottom;
    }

    public void setEnableGlow(boolean enable) {
        glowEnabled = enable;
    }

    /**
     * Glow parameters: centre x and y, intensity, radius x and y, red, green, blue, and the
     * degrade factor, as numbers.
     */
    public void setGlow(FastVector params) {
        float[] p = new float[9];
        try {
            for (int i = 0; i < params.size() && i < p.length; i++)
                p[i] = ((Double) blackboard.evaluate(params.get(i), Double.class)).floatValue();
        } catch (MesonException ex) {
            return;
        }
        glowParams = p;
        applyGlowParams();
    }

    private void applyGlowParams() {
        if (glow == null || glowParams == null) return;
        glow.setGlowCenter(glowParams[0], glowParams[1]);
        glow.setGlowIntRadius(glowParams[2], glowParams[3], glowParams[4]);
        glow.setGlowColor(glowParams[5], glowParams[6], glowParams[7]);
        glow.setGlowDegradeFactor(glowParams[8]);
    }

    /** Meson.enableTouchFeedback: "" or "false" leaves the ripple off. */
    public void setTouchFeedback(String key) {
        touchFeedbackKey = key == null || key.length() == 0 || key.equals("false") ? null : key;
    }

    public void setPresentationAutoHideDelay(int delaySeconds) {
        presentationAutoHideDelay = delaySeconds;
        if (projector != null) projector.setPresentationAutoHideDelay(delaySeconds);
    }

    public void clearTextureCache() {
        clearTextures = true;
    }

    public void setEmulateHD(boolean mode) {
        emulateHD = mode;
    }

    public void enablePresentationTools(boolean enable) {
        PRESENTATION_TOOLBAR_ENABLED = enable;
    }

    public void enableWhiteboard(boolean enable) {
        ENABLE_WHITEBOARD_MODE = enable;
    }

    /** With a single screen too, the presenter and its toolbar are made. */
    public void forcePresentationTools(boolean force) {
        forcePresentationTools = force;
    }

    public void enableTextureReuse(boolean reuse) {
        textureReuse = reuse;
    }

    // ---- records ------------------------------------------------------------------------

    /** One image of a recorded frame. */
    static class RasterOp {
        MesonRaster raster;
        float x, y, angle, scale, anchorX, anchorY;
        float w00, w01, w10, w11;
        boolean basis, dirty;
        int alpha;
        int[] clip;
    }

    /** A scene's last camera and options, and its renderable. */
    static class SceneState {
        MesonScene scene;
        GeometryBuffer geometry;
        MesonGLSceneRenderable renderable;
        float[] camera = new float[15];
        float maxZ, floorAlpha;
        String floorColor;
        boolean rebuild, glow;
        int betaPassCount;
    }

    /** The texture of a raster, with the pixel array it was last loaded from. */
    static class RasterTexture extends AbstractTexture {
        int[] source;
        int sourceWidth, sourceHeight;

        RasterTexture(int format, int width, int height, int id, int sourceWidth, int sourceHeight) {
            super(format, width, height, id);
            this.sourceWidth = sourceWidth;
            this.sourceHeight = sourceHeight;
        }
    }
}
