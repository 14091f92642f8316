/*
 * Keeps one pixel buffer for a blackboard instance, filled from a solid color, from styled text
 * drawn with AWT fonts, or from a decoded image, and composites it and its child rasters into the
 * root's output buffer. update() runs a state machine over applyAttributes, checkAttributesReady,
 * loadFromBytes and reconcileAttributes, restarting a load when watched attributes change, while
 * image producers feed setDimensions, setPixels and imageComplete. render() visits children in
 * ascending layer order, drawing through drawWithBasis or the scanline texture mapper
 * drawTransformed; pickAt and resolveCursor walk the same order. All paths share pixels, width,
 * height, stride, depth and the flags bitmask.
 */
package com.brivorio.meson.raster;

import com.brivorio.compress.image.ImageDecoderFactory;
import com.brivorio.compress.image.ImageDecoderJWL;
import com.brivorio.compress.image.ProgressiveImageDecoder;
import com.brivorio.compress.image.JW2ImageDecoder;
import com.brivorio.compress.image.FastAreaAveragingFilter;
import com.brivorio.meson.Blackboard;
import com.brivorio.meson.FastHashtable;
import com.brivorio.meson.FastVector;
import com.brivorio.meson.MesonApplet;
import com.brivorio.meson.MesonException;
import com.brivorio.meson.StringPair;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.AreaAveragingScaleFilter;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.BreakIterator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Stack;
import java.util.Vector;

public final class MesonRaster implements ImageConsumer {
    /**
     * When true, renderText sets the text antialiasing hint through the reflected Graphics2D
     * method and caps font smoothing at one oversampling level; it is cleared on runtimes whose
     * version starts with 1.1, when the reflective lookup in the static block fails, or when
     * invoking the hint throws while drawing text.
     */
    public static boolean FAST_TEXT_RENDERING = true;
    private static final int TILE_FLAG = 1; // repeat source pixels across the raster
    private static final int PIXEL_ALPHA_FLAG = 2; // Has transparent pixels
    /**
     * Set when the width comes from a decoded image, from text layout or from setupCanvas and is
     * written back to the blackboard; reconcileAttributes then accepts a blackboard width that
     * differs from the field instead of rebuilding, and loadImageFile resets the width to 0 so the
     * next decode can set it again.
     */
    private static final int WIDTH_QUEUED_FLAG = 16; // width derived from content
    /**
     * Height counterpart of WIDTH_QUEUED_FLAG: layoutText sums line heights into the height, and
     * reconcileAttributes writes the derived value back when the blackboard disagrees.
     */
    private static final int HEIGHT_QUEUED_FLAG = 32; // height derived from content
    /**
     * With this set getTexel reads only the alpha byte through sampleTexelNoWrap; setShadowFlag
     * forces depth 32 so that byte exists in every pixel.
     */
    private static final int SHADOW_FLAG = 64; // pixels are degree of shadow
    /**
     * getTexel adds the mip step to itself before choosing a level; the level thresholds grow
     * fourfold, so step 3 becomes 6 and moves from level 0 to 1, while step 5 becomes 10 and stays
     * at level 1.
     */
    private static final int BLUR_FLAG = 128; // filter mip level up by one
    /**
     * Set when loading is deferred: lock() then decodes on demand and parks the pixels behind a
     * soft reference, and unlock() drops the strong reference again.
     */
    private static final int CACHED_FLAG = 256; // pixels should be cached
    /**
     * With this set setPixels(int[]) writes into backBuffer, and imageComplete rotates back, front
     * and pending buffers so update installs the finished frame in one step.
     */
    private static final int DOUBLE_BUFFER_FLAG = 512; // swap buffers on complete
    /**
     * Set when .9patch has four entries; drawing then goes through drawTransformed, and hitTest
     * and resolveCursor map draw coordinates back into the source with mapPatchX and mapPatchY.
     */
    private static final int NINE_PATCH_FLAG = 1024; // nine-patch
    /**
     * update() advances these states: INIT moves straight to READY for solid color, text, URL
     * images and decoder files, to LOAD_BYTES when image bytes come from the blackboard, and to
     * CHECK_ATTRIBUTES when nothing can be built yet; READY returns to INIT when
     * reconcileAttributes sees a changed attribute.
     */
    private static final int STATE_INIT = 0; // First applyAttributes()
    private static final int STATE_LOAD_BYTES = 1; // load image from bytes
    private static final int STATE_READY = 2; // Drawing or waiting to reload
    private static final int STATE_UNLOADED = 3; // pixels released by unload()
    private static final int STATE_CHECK_ATTRIBUTES = 4; // ready for first step
    /**
     * setHints matches this value exactly; with it set, setPixels(int[]) copies a whole matching
     * frame in one arraycopy and does not premultiply.
     */
    private static int SCALED_HINT = 0x8000; // hint: pixels are delivered already scaled
    /**
     * On this runtime setDimensions refuses any image where w*h*depth reaches 0x2000000, setting
     * outOfMemory and throwing instead of allocating.
     */
    private static final boolean IS_JAVA_1_1_5 = 
        System.getProperty("java.version").equals("1.1.5");
    /**
     * When true, each software drawing loop calls Thread.yield once per destination row.
     */
    private static final boolean IS_MAC_OS =
        System.getProperty("os.name").equals("Mac OS");
    /**
     * 24-bit direct model with no alpha mask; setPixels(int[]) recognises a model equal to it and
     * just sets the alpha byte to 0xFF instead of calling getRGB on every pixel.
     */
    private static final ColorModel RGB_COLOR_MODEL = 
        new DirectColorModel(24, 0x00FF0000, 0x0000FF00, 0x000000FF);
    /**
     * findGlHook returns this hook or the nearest display-raster ancestor's; when one exists,
     * render and drawWithBasis hand drawing to it and unload and finalize release the raster
     * through it.
     */
    public RasterGLHook glHook;
    Blackboard blackboard;
    String instance;
    int flags;
    /**
     * stride counts ints per row as (width*depth+24)/32: depth 32 gives width, depth 16 with width
     * 5 gives 104/32 = 3 ints, depth 8 with width 5 gives 64/32 = 2 ints.
     */
    int width, height, stride;
    /**
     * loadedDepth keeps the depth read in applyAttributes, so reconcileAttributes does not rebuild
     * when setDimensions narrows a 16-bit decode to 8 bits. sourceWidth and sourceHeight hold the
     * producer's frame size, which setPixels uses as the tiling step.
     */
    int loadedDepth, depth, sourceWidth, sourceHeight;
    /**
     * Maps each name in .states to its position; with more than one state the buffer holds a
     * composite slot followed by one slot per state, each stride*height ints long.
     */
    Hashtable stateIndices;
    /**
     * When true allocateBuffer reserves a single slot whatever the state count; layoutText sets it
     * before measuring, and renderTextLine clears it when a style name has a state-specific
     * variant.
     */
    boolean singleStateBuffer;
    int loadState;
    /**
     * Copied from the blackboard by applyAttributes; reconcileAttributes compares each against the
     * current attribute and rebuilds on any difference.
     */
    int defaultFontSmooth, wrapWidth, minWidth, minHeight, softEdge;
    /**
     * maxLineHeight sizes the scratch graphics used for glyphs; maxExtraHeight is the largest
     * below-baseline allowance of any line, added once to a state's summed height.
     */
    int maxLineHeight, maxExtraHeight;
    String file = "", debugSource = "";
    String text = "";
    /**
     * Value of .buffer: the fill color for solid rasters and the background assumed under text;
     * null means no fill.
     */
    Integer solidColor;
    /**
     * hasAlpha is set when setPixels sees a non-opaque pixel or a HAS_ALPHA hint arrives, and
     * imageComplete copies it into PIXEL_ALPHA_FLAG. usesImageDecoder and isKifFormat are chosen
     * from the file suffix in applyAttributes.
     */
    boolean hasAlpha, usesImageDecoder, isKifFormat;
    /**
     * pickAt records .stopPick when this raster is hit; resolveCursor reads it from the raster
     * under the mouse to refuse box and default picks on other rasters.
     */
    boolean stopPick;
    /**
     * pixels is the live buffer read by drawing and sampling; pendingPixels waits for update to
     * install it; frontBuffer and backBuffer rotate under double buffering; outputBuffer is the
     * root's composite target shown through the Java image.
     */
    int[] outputBuffer, pixels, backBuffer, frontBuffer, pendingPixels;
    /**
     * A SoftReference, built reflectively, around {pixels, width, height, stride, flags} so lock()
     * can restore a deferred raster without decoding again.
     */
    Object cachedPixels;
    /**
     * One short per 2x2 pixel block, cr in the high byte and cb in the low, used at depth 8 when
     * the decoder reports two channels.
     */
    short[] crcbPlane;
    /**
     * Stands in for crcbPlane when the decoder reports a single channel; averageCr and averageCb
     * feed the packed path of getTexel when there is no plane.
     */
    int uniformCrCb;
    float averageCr, averageCb;
    /**
     * Index 3 holds the half-size level and each lower index half again; mipStrides holds each
     * level's row length and mipCount how many entries are filled.
     */
    int[][] mipLevels;
    int[] mipStrides;
    int mipCount;
    /**
     * AWT images producing into this consumer; when a mask is present it is produced first and the
     * primary image is started from imageComplete.
     */
    Image primaryImage, maskImage;
    ImageDecoderFactory decoderFactory;
    ProgressiveImageDecoder imageDecoder;
    MemoryImageSource memoryImageSource;
    Image javaImage;
    /**
     * dirty asks update for one repaint; outOfMemory makes both setPixels methods drop incoming
     * data after an allocation has failed.
     */
    boolean dirty, outOfMemory;
    /**
     * State name to a Vector of Dimension, one per text line, filled by the measuring pass and
     * read back when pixels are drawn.
     */
    Hashtable linesByState = new Hashtable();
    /**
     * Area name to a string of underscores that grows by one for each repeat, so later fragments
     * of one span get distinct names.
     */
    FastHashtable areaNames = new FastHashtable(8);
    /**
     * maskLoaded turns true when the mask phase ends, after which mask alpha premultiplies primary
     * pixels; loaded means a frame is usable; fullyLoaded means the final image is done.
     */
    boolean maskLoaded, loaded, fullyLoaded, mipmap;
    RasterGluon gluon;
    /**
     * getTexel wraps coordinates modulo the size when true and clamps them at the edge when false;
     * drawTransformed clears both before sampling.
     */
    boolean wrapU = true;
    boolean wrapV = true;
    /**
     * Set by setupCanvas so isSolidColor answers false even for a raster with no file and no text.
     */
    boolean reportNotSolid;
    /**
     * When true the next render runs the Runnable stored at .javaFilter once and clears it.
     */
    boolean filterPending;
    /**
     * patchRight and patchBottom hold the attribute value minus one, the last source column and
     * row of the stretched middle.
     */
    int patchLeft, patchRight, patchTop, patchBottom; // pixels, source image
    /**
     * Followed from the blackboard's width and height by reconcileAttributes, so resizing a
     * nine-patch only redraws it.
     */
    int patchDrawWidth, patchDrawHeight; // pixels, prescale
    /**
     * Volatile so a value set on another thread is seen by update, which returns right after
     * installing pending pixels while it is true.
     */
    volatile boolean pixelsProtected;
    /**
     * One Rectangle per drawn copy holding the bounds last drawn; collectDirtyRects reports and
     * empties them, and render grows the list to one entry per offset pair.
     */
    FastVector dirtyRectList = new FastVector(1, 8);
    /**
     * Coordinate factor for mip level n at index n, so level 2 samples at a quarter of the texel
     * coordinates.
     */
    final static float[] MIP_SCALES = new float[] {1, .5f, .25f, .125f, .0625f };
    MesonRaster parentRaster;
    /**
     * Soft references keyed by the interned data source plus file name, filled only for sources
     * containing ':', so rasters showing the same URL share decoded pixels.
     */
    private static Hashtable softCache = new Hashtable();
    private boolean jpegDecoding = false;
    /**
     * Both set by setHints and cleared by reconcileAttributes; premultipliedHint makes
     * setPixels(int[]) store pixels without premultiplying them.
     */
    private boolean scaledHint, premultipliedHint;
    /**
     * When true and the PNGX reader constructor was found, loadImageFile first tries the file name
     * with "x" appended for names ending in "png".
     */
    public static boolean enabledPNGX;
    /**
     * Updated after each root render by Blackboard.mix with the elapsed microseconds.
     */
    public static double rasterTime;

/* PRIVATE ATTRIBUTES: CHEAP ATTRIBUTE LOOKUP */
    private StringPair ninePatchAttr, absAlphaAttr, absEnabledAttr, absVisibleAttr, absXAttr, absYAttr, alphasAttr, anchorXAttr, anchorYAttr, anglesAttr, areasAttr, areaWidthAttr, areaHeightAttr, bilinearAttr, bufferAttr, childrenAttr, clearDirtyAttr, clipAttr, countryAttr, completelyLoadedAttr, cursorAttr, dataSourceAttr, deferLoadAttr, depthAttr, dirtyBitsAttr, dirtyRectsAttr, dirtyStateAttr, displayBasisAttr, displayRasterAttr, ditherAttr, doubleBufferAttr, drawAttr, fileAttr, fileSetHeightAttr, fileSetWidthAttr, fontSmoothAttr, heightAttr, javaImageAttr, javaRasterAttr, javaFilterAttr, languageAttr, layerAttr, makeJavaImageAttr, minHeightAttr, minWidthAttr, mipmapAttr, mouseXAttr, mouseYAttr, offsetsAttr, oversampleAttr, rebuildAttr, repaintAttr, scaleXAttr, scaleYAttr, scalesAttr, softEdgeAttr, statesAttr, stopPickAttr, tabDefaultAttr, tabStopsAttr, textAttr, tileAttr, useCursorAttr, transformW00Attr, transformW01Attr, transformW10Attr, transformW11Attr, waitAttr, widthAttr, wrapWidthAttr;
    /**
     * Reflective handles so text hints work without linking Graphics2D; they stay null when lookup
     * fails, and FAST_TEXT_RENDERING guards their use.
     */
    private static Method setRenderingHintMethod;
    private static Object textAntialiasKey, textAntialiasOn, textAntialiasOff;
    /**
     * Looked up once in the static block; stays null when the class or the (InputStream,
     * ImageConsumer, boolean, int) constructor is absent.
     */
    private static Constructor pngxReaderConstructor = null;
    /**
     * Guards the tiling replay in setPixels so the nested calls write one copy each instead of
     * tiling again.
     */
    private boolean tilingInProgress;
    static {
        // Runtimes reporting a 1.1 version skip the reflective lookup and draw text without hints.
        if (System.getProperty("java.version").startsWith("1.1"))
            FAST_TEXT_RENDERING = false;
        if (FAST_TEXT_RENDERING) try {
            Class graphics2DClass = Class.forName("java.awt.Graphics2D");
            Class hintsClass = Class.forName("java.awt.RenderingHints");
            // The first member class of RenderingHints is taken as the key parameter type; if it
            // is not, getMethod throws and the catch below turns fast text off.
            Class keyClass = hintsClass.getClasses()[0];
            Class objClass = Class.forName("java.lang.Object");
            setRenderingHintMethod = graphics2DClass.getMethod(
                "setRenderingHint", new Class[] { keyClass, objClass });
            textAntialiasKey = hintsClass.getField(
                "KEY_TEXT_ANTIALIASING").get(hintsClass);
            textAntialiasOn = hintsClass.getField(
                "VALUE_TEXT_ANTIALIAS_ON").get(hintsClass);
            textAntialiasOff = hintsClass.getField(
                "VALUE_TEXT_ANTIALIAS_OFF").get(hintsClass);
        } catch (Exception flailed) {
            // Any missing class, method or field disables hinted text for the whole process.
            FAST_TEXT_RENDERING = false;
            System.err.println("Fast Anti-Aliased Text Rendering disabled " +
                "as some classes haven't been found");
        }
        // A missing PNGX reader is ignored; pngxReaderConstructor stays null and loadImageFile
        // uses the toolkit alone.
        try { pngxReaderConstructor = Class.forName(
                "com.brivorio.compress.image.pngx.PNGX_Reader").getConstructor(
                new Class[] { InputStream.class, ImageConsumer.class,
                Boolean.TYPE, Integer.TYPE });
        } catch (Exception flail) { }
    }
    /**
     * Binds the raster to its blackboard instance: every attribute handle is a StringPair of the
     * instance name and a suffix, built once so later lookups avoid string concatenation.
     */
    public MesonRaster(Blackboard blackboard, RasterGluon gluon, String inst)
    throws MesonException {
        this.blackboard = blackboard;
        instance = inst;
        this.gluon = gluon;
        ninePatchAttr = blackboard.newStringPair(inst, ".9patch");
        absAlphaAttr = blackboard.newStringPair(inst, ".absAlpha");
        absEnabledAttr = blackboard.newStringPair(inst, ".absEnabled");
        absVisibleAttr = blackboard.newStringPair(inst, ".absVisible");
        absXAttr = blackboard.newStringPair(inst, ".absX");
        absYAttr = blackboard.newStringPair(inst, ".absY");
        alphasAttr = blackboard.newStringPair(inst, ".alphas");
        anchorXAttr = blackboard.newStringPair(inst, ".anchorX");
        anchorYAttr = blackboard.newStringPair(inst, ".anchorY");
        anglesAttr = blackboard.newStringPair(inst, ".angles");
        areasAttr = blackboard.newStringPair(inst, ".areas");
        areaWidthAttr = blackboard.newStringPair(inst, ".areaWidth");
        areaHeightAttr = blackboard.newStringPair(inst, ".areaHeight");
        bilinearAttr = blackboard.newStringPair(inst, ".bilinear");
        bufferAttr = blackboard.newStringPair(inst, ".buffer");
        childrenAttr = blackboard.newStringPair(inst, ".children");
        clearDirtyAttr = blackboard.newStringPair(inst, ".clearDirty");
        clipAttr = blackboard.newStringPair(inst, ".clip");
        countryAttr = blackboard.newStringPair(inst, ".country");
        completelyLoadedAttr = blackboard.newStringPair(inst, ".completelyLoaded");
        cursorAttr = blackboard.newStringPair(inst, ".cursor");
        dataSourceAttr = blackboard.newStringPair(inst, ".dataSource");
        deferLoadAttr = blackboard.newStringPair(inst, ".deferLoad");
        depthAttr = blackboard.newStringPair(inst, ".depth");
        dirtyBitsAttr = blackboard.newStringPair(inst, ".dirtyBits");
        dirtyRectsAttr = blackboard.newStringPair(inst, ".dirtyRects");
        dirtyStateAttr = blackboard.newStringPair(inst, ".dirtyState");
        displayBasisAttr = blackboard.newStringPair(inst, ".displayBasis");
        displayRasterAttr = blackboard.newStringPair(inst, ".displayRaster");
        ditherAttr = blackboard.newStringPair(inst, ".dither");
        doubleBufferAttr = blackboard.newStringPair(inst, ".doubleBuffer");
        drawAttr = blackboard.newStringPair(inst, ".draw");
        fileAttr = blackboard.newStringPair(inst, ".file");
        fileSetHeightAttr = blackboard.newStringPair(inst, ".fileSetHeight");
        fileSetWidthAttr = blackboard.newStringPair(inst, ".fileSetWidth");
        fontSmoothAttr = blackboard.newStringPair(inst, ".fontSmooth");
        heightAttr = blackboard.newStringPair(inst, ".height");
        javaImageAttr = blackboard.newStringPair(inst, ".javaImage");
        javaRasterAttr = blackboard.newStringPair(inst, ".javaRaster");
        javaFilterAttr = blackboard.newStringPair(inst, ".javaFilter");
        languageAttr = blackboard.newStringPair(inst, ".language");
        layerAttr = blackboard.newStringPair(inst, ".layer");
        makeJavaImageAttr = blackboard.newStringPair(inst, ".makeJavaImage");
        minHeightAttr = blackboard.newStringPair(inst, ".minHeight");
        minWidthAttr = blackboard.newStringPair(inst, ".minWidth");
        mipmapAttr = blackboard.newStringPair(inst, ".mipmap");
        mouseXAttr = blackboard.newStringPair(inst, ".mouseX");
        mouseYAttr = blackboard.newStringPair(inst, ".mouseY");
        offsetsAttr = blackboard.newStringPair(inst, ".offsets");
        oversampleAttr = blackboard.newStringPair(inst, ".oversample");
        rebuildAttr = blackboard.newStringPair(inst, ".rebuild");
        repaintAttr = blackboard.newStringPair(inst, ".repaint");
        scaleXAttr = blackboard.newStringPair(inst, ".scaleX");
        scaleYAttr = blackboard.newStringPair(inst, ".scaleY");
        scalesAttr = blackboard.newStringPair(inst, ".scales");
        softEdgeAttr = blackboard.newStringPair(inst, ".softEdge");
        statesAttr = blackboard.newStringPair(inst, ".states");
        stopPickAttr = blackboard.newStringPair(inst, ".stopPick");
        tabDefaultAttr = blackboard.newStringPair(inst, ".tabDefault");
        tabStopsAttr = blackboard.newStringPair(inst, ".tabStops");
        textAttr = blackboard.newStringPair(inst, ".text");
        tileAttr = blackboard.newStringPair(inst, ".tile");
        useCursorAttr = blackboard.newStringPair(inst, ".useCursor");
        transformW00Attr = blackboard.newStringPair(inst, ".w00");
        transformW01Attr = blackboard.newStringPair(inst, ".w01");
        transformW10Attr = blackboard.newStringPair(inst, ".w10");
        transformW11Attr = blackboard.newStringPair(inst, ".w11");
        waitAttr = blackboard.newStringPair(inst, ".wait");
        widthAttr = blackboard.newStringPair(inst, ".width");
        wrapWidthAttr = blackboard.newStringPair(inst, ".wrapWidth");
        // Publishing itself under .javaRaster lets parents find this raster from a child name in
        // render, pickAt, resolveCursor and collectDirtyRects.
        blackboard.setGlobal(javaRasterAttr, this);
        // Seed entry for the single-draw path of render, which reads element 0 even when no
        // offsets are set.
        dirtyRectList.add(new Rectangle(0, 0, 0, 0));
        if (System.getProperty("java.version").startsWith("1.1"))
            FAST_TEXT_RENDERING = false;
    }

    /**
     * Recurses through parentRaster, which update refreshes from .displayRaster; the self check
     * stops a raster that names itself as its own display raster.
     */
    private RasterGLHook findGlHook() {
        if (glHook != null) return glHook;
        if(parentRaster != null && parentRaster != this) {
        	return(parentRaster.findGlHook());
        }
        return(null);
    }
    
    /**
     * Process-wide switch read by loadImageFile.
     */
    public static void enablePNGX(boolean enable) {
        enabledPNGX = enable;
    }
    /**
     * While true, update stops right after installing pending pixels, so no state handler replaces
     * or reloads the buffer.
     */
    public void protectPixels(boolean p) {pixelsProtected = p;}
    public String getInst() {return instance;}
    public int getDepth() {return depth;}
    /**
     * Called repeatedly to keep the raster in step with its attributes; invokes .repaint once at
     * the end when anything marked the raster dirty.
     */
    public void update() throws MesonException {
        boolean keepGoing;
        // An unloaded raster stays idle until reload() puts it back in STATE_INIT.
        if (loadState == STATE_UNLOADED) return;
        parentRaster = (MesonRaster) blackboard.getGlobal(displayRasterAttr,
            MesonRaster.class);
        // imageComplete leaves a finished double-buffered frame in pendingPixels; installing it
        // here switches readers to the new frame between updates rather than mid-draw.
        if (pendingPixels != null) {
            pixels = pendingPixels;
            pendingPixels = null;
            dirty = true;
        }
        if (pixelsProtected) return;
        // Each pass runs the handler for the current state and repeats while the state changed: a
        // solid-color raster goes INIT to READY in pass one, reconciles in pass two with no
        // change, and the loop ends.
        do {
            int oldState = loadState;
            keepGoing = false;
            if (loadState == STATE_INIT) applyAttributes();
            if (loadState == STATE_CHECK_ATTRIBUTES) checkAttributesReady();
            if (loadState == STATE_LOAD_BYTES) loadFromBytes();
            if (loadState == STATE_READY) reconcileAttributes();
            if (loadState != oldState) {
                dirty = true;
                keepGoing = true;
            }
        } while (keepGoing);
        // Cleared before invoking .repaint so marks made during the repaint call are kept for the
        // next update.
        if (dirty) {
            dirty = false;
            blackboard.invoke(repaintAttr, "");
        }
    }
    /**
     * Releases all pixel memory and resets load state; reload() or a READY check in lock() brings
     * the raster back through STATE_INIT.
     */
    public void unload() {
        loadState = STATE_UNLOADED;
        outputBuffer = null;
        // finalize reads pixels to hand large buffers back, so it runs before pixels is cleared.
        finalize();
        pixels = pendingPixels = frontBuffer = backBuffer = null;
        cachedPixels = null;
        loaded = maskLoaded = fullyLoaded = false;
        stride = height = width = sourceHeight = sourceWidth = 0;
        usesImageDecoder = false;
        isKifFormat = false;
        mipCount = 0;
        mipLevels = null;
        mipStrides = null;
        imageDecoder = null;
        flags = 0;
        if(findGlHook() != null) findGlHook().release(this);
        // Queued rather than set, so observers see zero size and completelyLoaded "false" together
        // when the queue is applied.
        blackboard.queueAssignments(new Object[] { widthAttr, new Double(0),
            heightAttr, new Double(0), completelyLoadedAttr, "false" } );
    }
    /**
     * Copies the stored level whose row length equals stride into data; data must be at least that
     * level's length, and false means no level matches.
     */
    public boolean getMipMap(int[] data, int stride) {
        if (mipCount == 0) return false;
        if (mipLevels == null) return false;
        for (int j = 0; j < mipCount; j++) {
            if (mipStrides[j] == stride) {
                System.arraycopy(mipLevels[j], 0, data, 0,
                    mipLevels[j].length);
                return true;
            }
        }
        return false;
    }
    /**
     * Only an unloaded raster is reset; rasters in other states keep loading.
     */
    public void reload() {
        if (loadState == STATE_UNLOADED) loadState = STATE_INIT;
    }
    /**
     * Reads the instance's attributes, sizes the buffer and starts whichever load fits: a solid
     * fill, text layout, blackboard bytes, a URL image or a decoder-factory stream. It leaves
     * loadState unchanged when it must wait, so update retries.
     */
    private void applyAttributes() throws MesonException {
        text = getStringAttr(textAttr);
        // Text is laid out only once the raster is visible; an invisible text raster stays in
        // STATE_INIT until .absVisible becomes "true".
        if (getStringAttr(absVisibleAttr) != "true" && text != "") return;
        depth = loadedDepth = getIntAttr(depthAttr);
        width = getOptionalIntAttr(widthAttr);
        stride = ((width * depth) + 24) / 32;
        height = getOptionalIntAttr(heightAttr);
        // Built before allocation, because allocateBuffer sizes the buffer from the number of
        // states.
        stateIndices = buildStateIndex();
        defaultFontSmooth = getIntAttr(fontSmoothAttr);
        wrapWidth = getIntAttr(wrapWidthAttr);
        minWidth = getIntAttr(minWidthAttr);
        minHeight = getIntAttr(minHeightAttr);
        softEdge = getIntAttr(softEdgeAttr);
        file = getStringAttr(fileAttr);
        solidColor = getIntegerAttr(bufferAttr);
        // Cleared here so a requested rebuild happens once; reconcileAttributes rebuilds again
        // only if something sets it back.
        blackboard.setGlobal(rebuildAttr, "false");
        if (getStringAttr(tileAttr) == "true") flags |= TILE_FLAG;
        else flags &= ~TILE_FLAG;
        if (getStringAttr(doubleBufferAttr) == "true") flags |= DOUBLE_BUFFER_FLAG;
        else flags &= ~DOUBLE_BUFFER_FLAG;
        // Four entries give left, right, top and bottom; fewer turn nine-patch drawing off.
        FastVector p9 = getVectorAttr(ninePatchAttr);
        if (p9.size() < 4) flags &= ~NINE_PATCH_FLAG;
        else {
            flags |= NINE_PATCH_FLAG;
            patchLeft = ((Double) blackboard.evaluate(p9.get(0),
                Double.class)).intValue();
            // Stored minus one so patchRight indexes the last stretched column; with an entry of
            // 20 it holds 19.
            patchRight = ((Double) blackboard.evaluate(p9.get(1),
                Double.class)).intValue() - 1;
            patchTop = ((Double) blackboard.evaluate(p9.get(2),
                Double.class)).intValue();
            patchBottom = ((Double) blackboard.evaluate(p9.get(3),
                Double.class)).intValue() - 1;
            // The draw size starts at the attribute size; reconcileAttributes keeps it following
            // later width and height changes.
            patchDrawWidth = width;
            patchDrawHeight = height;
        }
        if (file == "" && text == "") {
            // A solid raster needs a positive size, a nonzero depth and a .buffer color; any
            // missing input sends it to STATE_CHECK_ATTRIBUTES.
            if (width >= 1 && height >= 1 && depth != 0 && solidColor != null) {
                allocateBuffer(true);
                loaded = fullyLoaded = true;
                // Wakes threads blocked in awaitDecode; a solid raster is ready as soon as it is
                // filled.
                synchronized (this) { notifyAll(); }
                loadState = STATE_READY;
                filterPending = true;
                blackboard.setGlobal(completelyLoadedAttr, "true");
            } else {
                // Zero size keeps getWidth, getHeight and isZeroSize consistent while the raster
                // waits for usable attributes.
                height = width = 0;
                loadState = STATE_CHECK_ATTRIBUTES;
            }
            return;
        }
        // Text needs 32-bit pixels and two layoutText passes: the first measures lines and sets
        // any queued width and height, so allocateBuffer can size the buffer before the second
        // pass draws glyphs into it.
        if (file == "") {
            force32bit();
            // A missing width or height is derived from the text; the flags tell layoutText to
            // measure it and reconcileAttributes to accept it.
            if (width < 1) flags |= WIDTH_QUEUED_FLAG;
            if (height < 1) flags |= HEIGHT_QUEUED_FLAG;
            layoutText(false);
            allocateBuffer(true);
            loaded = fullyLoaded = true;
            synchronized (this) { notifyAll(); }
            layoutText(true);
            loadState = STATE_READY;
            filterPending = true;
            blackboard.setGlobal(completelyLoadedAttr, "true");
            return;
        }
        // Sized from the attributes for now; setDimensions resizes once the producer reports the
        // real image size.
        allocateBuffer(false);
        String source = getStringAttr(dataSourceAttr);
        // Kept for error messages from imageComplete, openImage and the factory call below.
        debugSource = "Data:" + source + "/" + file;
        // Mip arrays are created here only in software mode and when memory is not low;
        // setDimensions and imageComplete add levels only while mipLevels is non-null.
        if (mipmap = (getStringAttr(mipmapAttr) == "true")) {
            if (findGlHook() == null) {
                if (!(MesonApplet.lowMemory())) {
                    mipCount = 0;
                    mipLevels = new int[4][];
                    mipStrides = new int[4];
                }
            }
        }
        // The nested ifs stop at the first matching suffix, setting usesImageDecoder; only if none
        // match is the KIF suffix tested. The block below runs for files that are neither, which
        // load through the AWT toolkit.
        String usingFileUpperCase = file.toUpperCase();
        if (!(usesImageDecoder = usingFileUpperCase.endsWith("KWL")))
        if (!(usesImageDecoder = usingFileUpperCase.endsWith("JW2")))
        if (!(usesImageDecoder = usingFileUpperCase.endsWith("JWL.JPG")))
        if (!(usesImageDecoder = usingFileUpperCase.endsWith("JWL.JWL")))
        if (!(usesImageDecoder = usingFileUpperCase.endsWith("JWL.GIF")))
        if (!(isKifFormat = usingFileUpperCase.endsWith("KIF"))) {
            // Without a ':' in either name the bytes live on the blackboard under source.file, and
            // loadFromBytes waits for them to appear.
            if (source.indexOf(':') == -1 && file.indexOf(':') == -1) {
                loadState = STATE_LOAD_BYTES;
            } else {
                // A .deferLoad of "false" starts decoding now; any other value defers it to lock()
                // and marks the pixels as cached.
                if (getStringAttr(deferLoadAttr) == "false") loadImageFile();
                else flags |= CACHED_FLAG;
                loadState = STATE_READY;
            }
            return;
        }
        // The factory's load progress and texture figures are published under the data source
        // name. Until the archive is open it has no factory: the raster stays in STATE_INIT and
        // the next update tries again.
        ImageDecoderFactory factory = (ImageDecoderFactory)
            blackboard.getGlobal( source + ".imageDecoderFactory",
            ImageDecoderFactory.class);
        if (factory == null) return;
        loadState = STATE_READY;
        try {
            // The factory feeds pixels into this consumer; the returned decoder is read in
            // setDimensions for channel counts and final size.
            imageDecoder = factory.addConsumer(this, file);
            // Publishes the factory's load and texture figures for the data source at the time the
            // consumer is added.
            blackboard.setGlobal(source + ".imagePercentLoaded",
                new Double(factory.getPercent()));
            blackboard.setGlobal(source + ".texturePercentUsed",
                new Double(factory.getActualResolution()));
            blackboard.setGlobal(source + ".textureMPDisplayed",
                new Double(factory.getActualTextureSize()));
            blackboard.setGlobal(source + ".textureMPAvailable",
                new Double(factory.getTotalTextureSize()));
            decoderFactory = factory;
        } catch (IOException ex) {
            throw new MesonException("Consuming " + debugSource, ex);
        }
    }
    /**
     * Starts AWT production of the file, and of a mask when the name has the form primary@mask,
     * into this consumer; with .wait set to "true" it blocks until the first frame completes.
     */
    private void loadImageFile() throws MesonException {
        // Zero sizes let setDimensions take the decoded size for queued dimensions and for
        // nine-patches, whose attribute size is the draw size rather than the source size.
        if ((flags & WIDTH_QUEUED_FLAG) == WIDTH_QUEUED_FLAG ||
        (flags & NINE_PATCH_FLAG) == NINE_PATCH_FLAG) width = 0;
        if ((flags & HEIGHT_QUEUED_FLAG) == HEIGHT_QUEUED_FLAG ||
        (flags & NINE_PATCH_FLAG) == NINE_PATCH_FLAG) height = 0;
        String source = getStringAttr(dataSourceAttr);
        // A ':' in either name means a URL; otherwise the bytes are read from the blackboard.
        boolean getFromURL = (source.indexOf(':') != -1) || file.indexOf(':') != -1;
        Toolkit tk = Toolkit.getDefaultToolkit();
        String f = file;
        int at = f.indexOf('@');
        // When both are nonzero, the decoded images are scaled to fsw x fsh before reaching this
        // consumer.
        int fsw = getIntAttr(fileSetWidthAttr);
        int fsh = getIntAttr(fileSetHeightAttr);
        // Marks the raster unloaded so awaitDecode and isLoaded wait for this new production.
        loaded = fullyLoaded = maskLoaded = false;
        blackboard.setGlobal(completelyLoadedAttr, "false");
        if (at == -1) {
            maskImage = null;
        } else {
            // The mask's values become per-pixel alpha, which exists only at depth 32.
            force32bit();
            if (getFromURL) maskImage =
                openImage(source, f.substring(at + 1));
            else maskImage = tk.createImage((byte[])
                    blackboard.getGlobal(source + "." + f.substring(at + 1),
                        Blackboard.BYTE_ARRAY_CLASS));
            // The mask is scaled with the same fsw x fsh as the primary image so their pixels line
            // up.
            if (fsw != 0 && fsh != 0) maskImage = tk.createImage(
                new FilteredImageSource(maskImage.getSource(),
                new AreaAveragingScaleFilter(fsw, fsh)));
            // The mask is produced first; imageComplete starts the primary image once the mask has
            // finished.
            maskImage.getSource().startProduction(this);
            f = f.substring(0, at);
        }
        if (getFromURL) {
            // Any failure opening or constructing the PNGX reader is swallowed, leaving
            // primaryImage for the ordinary openImage path below.
            if (enabledPNGX && pngxReaderConstructor != null &&
            f.endsWith("png")) try {
                URL pngxURL;
                // A file: URL is used as given; other names are resolved against the data source
                // by concatenation.
                if (f.startsWith("file:")) pngxURL =
                    new URL(f + "x");
                else pngxURL = new URL(source + f + "x");
                InputStream pngxInputStream = pngxURL.openStream();
                ImageProducer pngxReader;
                try {
                    pngxReader = (ImageProducer)
                        pngxReaderConstructor.newInstance(new Object[]
                        { pngxInputStream, this, new Boolean(fsw==0 || fsh==0),
                        new Integer(stateIndices.size()) });
                } catch (Exception rex) {
                    // The stream is closed when the reader cannot be built, then the error goes to
                    // the outer catch so openImage is used instead.
                    pngxInputStream.close();
                    throw rex;
                }
                primaryImage = tk.createImage(pngxReader);
            } catch (Exception ex) { }
            if (primaryImage == null) {
                primaryImage = openImage(source, f);
            }
        } else {
            byte[] barr = (byte[]) blackboard.getGlobal(source + "." + f,
                Blackboard.BYTE_ARRAY_CLASS);
            // Missing bytes are reported and the method returns with loaded false, so lock()
            // returns without pixels.
            if (barr == null) {
                System.err.println("Error getting bytes from "+source+"."+f+
                    " for "+instance+".  Expected byte array, but got "+
                    blackboard.getGlobal(source+"."+f, null));
                return;
            }
            primaryImage = tk.createImage(barr);
        }
        if (fsw != 0 && fsh != 0) primaryImage = 
            tk.createImage(new FastAreaAveragingFilter(primaryImage.getSource(),
            fsw, fsh, true));
        // With a mask, production of the primary image waits for the mask's imageComplete.
        if (maskImage == null) primaryImage.getSource().startProduction(this);
        while (!loaded && getStringAttr(waitAttr) == "true") awaitDecode();
    }
    /**
     * Blocks until imageComplete or a solid or text load sets loaded and calls notifyAll; an
     * interrupt becomes a RuntimeException.
     */
    private synchronized void awaitDecode() {
        try { while (!loaded) wait(); } catch (InterruptedException ex) {
            throw new RuntimeException(ex.toString()); }
    }

    /**
     * Waits for blackboard image bytes: when the lookup for the primary or mask bytes yields the
     * empty string the method returns, the state stays LOAD_BYTES and the next update looks again.
     */
    private void loadFromBytes() throws MesonException {
        String source = getStringAttr(dataSourceAttr);
        file = getStringAttr(fileAttr);
        String f = file;
        int at = f.indexOf('@');
        Object maskBytes = null;
        // For primary@mask both byte arrays must be present before loading starts.
        if (at != -1) {
            maskBytes = blackboard.getGlobal(source + "." + 
                f.substring(at + 1), null);
            if (maskBytes == "") return;
            f = f.substring(0, at);
        }
        Object bytes = blackboard.getGlobal(source + "." + f, null);
        if (bytes == "") return;
        // Mirrors the URL path: .deferLoad "false" decodes now, anything else defers to lock().
        if (getStringAttr(deferLoadAttr) == "false") loadImageFile();
        else flags |= CACHED_FLAG;
        loadState = STATE_READY;
    }
    /**
     * Polls from STATE_CHECK_ATTRIBUTES and sends the raster back to STATE_INIT as soon as a file
     * or text appears, or once size, depth and .buffer color all allow a solid fill.
     */
    private void checkAttributesReady() {
        file = getStringAttr(fileAttr);
        text = getStringAttr(textAttr);
        if (file != "" || text != "") {
            loadState = STATE_INIT;
            return;
        }
        if (getOptionalIntAttr(widthAttr) < 1 ||
        getOptionalIntAttr(heightAttr) < 1 || getIntegerAttr(bufferAttr) == null ||
        getIntAttr(depthAttr) == 0) return;
        loadState = STATE_INIT;
    }

    /**
     * True while a double-buffered raster is still loading; reconcileAttributes then ignores a
     * file change, so the current frame stays on screen until loading finishes.
     */
    private boolean needsDoubleBuffer() {
        return DOUBLE_BUFFER_FLAG == (flags & DOUBLE_BUFFER_FLAG) && !fullyLoaded;
    }
    /**
     * Leaves a ready raster alone while every value applyAttributes read is unchanged, only
     * writing back queued sizes and following nine-patch draw size; any difference stops
     * production, clears load flags and returns the raster to STATE_INIT for a rebuild.
     */
    private void reconcileAttributes() {
        int bbW, bbH;
        Integer b;
        // Invisible rasters are not checked, so attribute changes apply when they become visible
        // again.
        if (getStringAttr(absVisibleAttr) != "true") return;
        bbW = getOptionalIntAttr(widthAttr);
        bbH = getOptionalIntAttr(heightAttr);
        // Queued and nine-patch dimensions are exempt from the width and height checks, since the
        // loader or the layout set them rather than the attribute.
        if ("false" == getStringAttr(rebuildAttr) && loadedDepth == getIntAttr(depthAttr) &&
        (width == bbW || 0 != (flags & (WIDTH_QUEUED_FLAG|NINE_PATCH_FLAG))) &&
        (height == bbH || 0 != (flags & (HEIGHT_QUEUED_FLAG|NINE_PATCH_FLAG))) &&
        stateIndices.size() == getVectorAttr(statesAttr).size() &&
        defaultFontSmooth == getIntAttr(fontSmoothAttr) &&
        wrapWidth == getIntAttr(wrapWidthAttr) &&
        minWidth == getIntAttr(minWidthAttr) &&
        minHeight == getIntAttr(minHeightAttr) &&
        softEdge == getIntAttr(softEdgeAttr) &&
        (needsDoubleBuffer() || file.equals(getStringAttr(fileAttr))) &&
        text.equals(getStringAttr(textAttr))) {
            b = getIntegerAttr(bufferAttr);
            // The .buffer color counts only for rasters with no file: equal references (both null)
            // or equal values keep the raster.
            if (b == solidColor || file != "" || (b != null && b.equals(solidColor))) {
                // A derived size that the blackboard has since overwritten is written back, so the
                // attribute keeps reflecting the content.
                if (bbW != width && 0 != (flags & WIDTH_QUEUED_FLAG)) setIntAttr(
                    widthAttr, width);
                if (bbH != height && 0 != (flags & HEIGHT_QUEUED_FLAG)) setIntAttr(
                    heightAttr, height);
                // A nine-patch follows the blackboard size by changing only its draw size and
                // repainting, without decoding again.
                if (0 != (flags & NINE_PATCH_FLAG) && (bbW != patchDrawWidth ||
                bbH != patchDrawHeight)) {
                    patchDrawWidth = bbW;
                    patchDrawHeight = bbH;
                    dirty = true;
                }
                return;
            }
        }
        // Detaching and flushing both images stops any production still feeding this consumer
        // before the rebuild starts.
        Image img;
        if (primaryImage != null) {
            img = primaryImage;
            img.getSource().removeConsumer(this);
            img.flush();
            primaryImage = null;
        }
        if (maskImage != null) {
            img = maskImage;
            img.getSource().removeConsumer(this);
            img.flush();
            maskImage = null;
        }
        if (decoderFactory != null) {
            decoderFactory.removeConsumer(this, file);
            decoderFactory = null;
            imageDecoder = null;
        }
        fullyLoaded = maskLoaded = loaded = scaledHint = premultipliedHint = false;
        blackboard.setGlobal(completelyLoadedAttr, "false");
        // Derived sizes go back to 0 so applyAttributes and setDimensions derive them again from
        // the new content.
        if (0 != (flags & WIDTH_QUEUED_FLAG)) sourceWidth = width =
            setIntAttr(widthAttr, 0);
        if (0 != (flags & HEIGHT_QUEUED_FLAG)) sourceHeight = height =
            setIntAttr(heightAttr, 0);
        loadState = STATE_INIT;
    }
    /**
     * Producer callback with the full image size; rebuilds the buffer when the size is taken from
     * the content, pushing a decoder's previous resolution into the mip levels and upsampling it
     * into the new buffer as a placeholder.
     */
    public void setDimensions(int w, int h) {
        boolean saveWidth, saveHeight;
        int[] oldFillData;
        int oldWidth, oldStride, oldHeight, oldDepth;
        // The size check runs before the lock is taken, so the throw leaves the lock untouched.
        if (IS_JAVA_1_1_5 && w * h * depth >= 0x2000000) {
            outOfMemory = true;
            throw new RuntimeException("Skipping highest resolution (Netscape java)");
        }
        try {
            // The supplemental lock is held while buffers and sizes change and is released in
            // finally, including on the thrown paths.
            blackboard.acquireSupplementalLock();
            oldFillData = null;
            oldWidth = width;
            oldHeight = height;
            oldStride = stride;
            oldDepth = depth;
            saveWidth = (width == 0);
            saveHeight = (height == 0);
            // Decoder and KIF files adopt every size they announce; for a decoder each earlier
            // buffer becomes a mip level of the new one.
            if (usesImageDecoder || isKifFormat) {
                if (usesImageDecoder) {
                    oldFillData = pixels;
                    if (oldFillData != null && mipLevels != null) {
                        // With four levels stored the smallest, at index 0, is dropped and the
                        // rest shift down so the newest previous buffer sits at index 3.
                        if (mipCount == 4) {
                            mipLevels[0] = mipLevels[1];
                            mipLevels[1] = mipLevels[2];
                            mipLevels[2] = mipLevels[3];
                            mipLevels[3] = oldFillData;
                            mipStrides[0] = mipStrides[1];
                            mipStrides[1] = mipStrides[2];
                            mipStrides[2] = mipStrides[3];
                            mipStrides[3] = oldStride;
                        } else {
                            // Below four levels the previous buffer is appended at the next free
                            // index.
                            mipStrides[mipCount] = oldStride;
                            mipLevels[mipCount++] = oldFillData;
                        }
                    }
                }
                saveHeight = true;
                saveWidth = true;
            }
            // Recorded before allocation so tiling in setPixels steps by the producer's frame
            // size.
            sourceWidth = w;
            sourceHeight = h;
            if (saveWidth || saveHeight) {
                if (saveWidth) {
                    width = w;
                    // When the decoder reaches its full size with fewer than three channels, the
                    // buffer narrows to four grey bytes per int: one channel uses a uniform chroma
                    // from the decoder's averages, two channels get a quarter-size chroma plane,
                    // for 5x3 pixels 3*2 = 6 shorts.
                    if (depth == 16 && imageDecoder != null &&
                    imageDecoder.getImageWidth() == w &&
                    imageDecoder.getImageHeight() == h &&
                    imageDecoder.getChannelCount() < 3) {
                        depth = 8;
                        if (imageDecoder.getChannelCount() == 1) {
                            averageCr = imageDecoder.getAverageCr();
                            averageCb = imageDecoder.getAverageCb();
                            uniformCrCb = (((255 + imageDecoder.getAverageCr()) >> 1) << 8) |
                                ((255 + imageDecoder.getAverageCb()) >> 1);
                        } else crcbPlane = new short[((w + 1) >> 1) * ((h + 1) >> 1)];
                        // Cleared so the narrowing test cannot fire again for this image.
                        imageDecoder = null;
                    }
                    stride = (width * depth + 24) / 32;
                    // For nine-patches the decoded size is published as .areaWidth, because .width
                    // holds the draw size.
                    if ((flags & NINE_PATCH_FLAG) == 0) {
                        blackboard.queueAssignment(widthAttr, new Double(width));
                        flags |= WIDTH_QUEUED_FLAG;
                    } else blackboard.queueAssignment(areaWidthAttr, new Double(width));
                }
                if (saveHeight) {
                    // The image stacks one frame per state vertically, so 300 decoded rows with
                    // three states give a height of 100.
                    height = h / stateIndices.size();
                    if ((flags & NINE_PATCH_FLAG) == 0) {
                        blackboard.queueAssignment(heightAttr, new Double(height));
                        flags |= HEIGHT_QUEUED_FLAG;
                    } else blackboard.queueAssignment(areaHeightAttr, new Double(height));
                }
                // One retry after two garbage collections and a one-second pause; a second failure
                // restores the old size, depth and buffer, sets outOfMemory and throws.
                try {
                    try {
                        allocateBuffer(false);
                    } catch (Error memx1) {
                        System.err.println(
                            "Unable to allocate texture memory for "
                            +width+"x"+height+" image.  Retrying...");
                        System.gc();
                        try { Thread.sleep(1000); } catch (InterruptedException iex) {}
                        System.gc();
                        allocateBuffer(false);
                    }
                } catch (Error memx) {
                    width = oldWidth;
                    if ((flags & NINE_PATCH_FLAG) == 0) {
                        blackboard.queueAssignment(widthAttr, new Double(width));
                    }
                    stride = oldStride;
                    depth = oldDepth;
                    height = oldHeight;
                    if ((flags & NINE_PATCH_FLAG) == 0) {
                        blackboard.queueAssignment(heightAttr, new Double(height));
                    }
                    pixels = oldFillData;
                    outOfMemory = true;
                    throw new RuntimeException(
                        "Texture memory exceeded - " + memx);
                }
                // Treats the old buffer as half the new size: old row y fills even row 2y, each
                // pixel followed by the average with its right neighbour, then odd rows are
                // averaged from the rows above and below.
                if (oldFillData != null && oldWidth > 0 && oldHeight > 0) {
                    // upsample the previous level into the new buffer
                    int twoStride = stride << 1;
                    for (int y = 0; y < oldHeight; y++) {
                        int srcRow = oldStride * y;
                        int dstRow = twoStride * y;
                        int dstRowCrCb = y * (width >> 1);
                        int limit = dstRow + stride;
                        int crcbLimit = dstRowCrCb + (width >> 1);
                        // leftBuffer and rightBuffer slide along the old row; near the right edge
                        // rightBuffer stops advancing so reads stay within the row.
                        int leftBuffer = oldFillData[srcRow++];
                        int rightBuffer = leftBuffer;
                        for (int x = 0; x < oldWidth; x++) {
                            if (x < oldWidth - 2)
                                rightBuffer = oldFillData[srcRow++];
                            // averageTwoPixels inline: per-byte floor average without carries
                            // between bytes; 3 and 1 in one byte give ((3^1)&0xFE)>>>1 + (3&1) = 1
                            // + 1 = 2.
                            if (depth == 32) {
                                pixels[dstRow++] = leftBuffer;
                                if (dstRow < limit) pixels[dstRow++] =
                                    ((((leftBuffer ^ rightBuffer) & 0xFEFEFEFE) >>> 1)
                                    + (leftBuffer & rightBuffer));
                            } else if (depth == 16) {
                                // At depth 16 one word carries two pixels, so x steps by two and
                                // the two pixels and their average are repacked into two words.
                                x++;
                                int c0 = unpackCrCbPixel(leftBuffer, true);
                                int c2 = unpackCrCbPixel(leftBuffer, false);
                                int c1 = (((c0 ^ c2) & 0xFEFEFEFE) >>> 1)
                                    + (c0 & c2);
                                pixels[dstRow++] = packCrCbPair(c0, c1);
                                if (dstRow < limit) {
                                    int c4 = unpackCrCbPixel(rightBuffer, true);
                                    int c3 = (((c2 ^ c4) & 0xFEFEFEFE)
                                        >> 1) + (c2 & c4);
                                    pixels[dstRow++] =
                                        packCrCbPair(c2, c3);
                                }
                            } else if (depth == 8) {
                                // At depth 8 the two low bytes of the old word are read as
                                // adjacent grey values and the high half as chroma, which is
                                // written to both plane entries it now covers.
                                x++;
                                int c0 = (leftBuffer >> 8) & 0xFF;
                                int c2 = leftBuffer & 0xFF;
                                int c1 = (c0 + c2) >> 1;
                                int c4 = (rightBuffer >> 8) & 0xFF;
                                int c3 = (c2 + c4) >> 1;
                                pixels[dstRow++] = c0 << 24 | c1 << 16 | c2 << 8 | c3;
                                if (crcbPlane != null) {
                                    short crcb = (short) (leftBuffer >> 16);
                                    crcbPlane[dstRowCrCb++] = crcb;
                                    if (dstRowCrCb < crcbLimit)
                                        crcbPlane[dstRowCrCb++] = crcb;
                                }
                            }
                            leftBuffer = rightBuffer;
                        }
                    }
                    // Odd rows left empty by the first loop are averaged from their neighbours;
                    // the last odd row copies the row above when there is no row below.
                    for (int y = 1; y < height; y += 2) {
                        int dstRow = stride * y;
                        int srcRow1 = dstRow - stride;
                        int srcRow2 = (y < height - 2) ? dstRow + stride : srcRow1;
                        for (int x = 0; x < stride; x++) {
                            int c0 = pixels[srcRow1++];
                            int c1 = pixels[srcRow2++];
                            pixels[dstRow++] =
                                ((((c0 ^ c1) & 0xFEFEFEFE) >>> 1) + (c0 & c1));
                        }
                    }
                }
            }
        } finally {
            blackboard.releaseSupplementalLock();
        }
    }
    /**
     * Scales each color channel by alpha/256 and places alpha on top; alpha 0x80 with red 0xFF
     * gives red (0xFF*0x80)>>8 = 0x7F. Zero alpha returns transparent black.
     */
    public static int preMultiply(int alpha, int rgb) {
        if (alpha == 0) return 0;
        return (alpha << 24) | (((rgb >> 16) & 0xff) * alpha << 8) & 0x00FF0000 |
            (((rgb >> 8) & 0xff) * alpha) & 0x0000FF00 |
            ((rgb & 0xff) * alpha) >> 8;
    }

    /**
     * Opaque colors pass through unchanged; others are premultiplied by their own alpha.
     */
    public static int preMultiply(int argb) {
        int alpha = argb >>> 24;
        if (alpha == 0xFF) return argb;
        return preMultiply(alpha, argb);
    }
    public void setProperties(Hashtable props) { }
    public void setColorModel(ColorModel model) { }
    /**
     * Each comparison is for equality, so a hint is recognised only when delivered alone; the JPEG
     * start and end hints toggle the throttle in setPixels.
     */
    public void setHints(int flags) {
        if (flags == ImageDecoderJWL.HAS_ALPHA) hasAlpha = true;
        if (flags == SCALED_HINT) scaledHint = true;
        if (flags == FastAreaAveragingFilter.PREMULTIPLIED) premultipliedHint = true;
        if (flags == JW2ImageDecoder.JPEG_DECODING_STARTED) jpegDecoding = true;
        if (flags == JW2ImageDecoder.JPEG_DECODING_ENDED) jpegDecoding = false;
    }
    /**
     * Producer callback: publishes the alpha flag, treats errors and aborts as finished so waiters
     * wake, and on a completed frame rotates double buffers, builds mip levels and moves from the
     * mask phase to the primary image.
     */
    public void imageComplete(int status) {
        if (hasAlpha) flags |= PIXEL_ALPHA_FLAG;
        else flags &= ~PIXEL_ALPHA_FLAG;
        // Errors and aborts end loading as if complete, so awaitDecode and the wait loop in
        // loadImageFile return and .completelyLoaded turns "true".
        if (status == ImageConsumer.IMAGEERROR) {
            System.err.println(
                "Error reading " + debugSource + " for " + instance);
            decoderFactory = null;
            imageDecoder = null;
            loaded = fullyLoaded = filterPending = true;
            synchronized (this) { notifyAll(); }
            blackboard.queueAssignment(completelyLoadedAttr, "true");
        } else if (status == ImageConsumer.IMAGEABORTED) {
            System.err.println(
                "Aborted production of " + debugSource + " for " + instance);
            decoderFactory = null;
            imageDecoder = null;
            loaded = fullyLoaded = filterPending = true;
            synchronized (this) { notifyAll(); }
            blackboard.queueAssignment(completelyLoadedAttr, "true");
        }
        // Toolkit images count on STATICIMAGEDONE; a decoder also reports each intermediate
        // resolution as SINGLEFRAMEDONE.
        if (status == ImageConsumer.STATICIMAGEDONE ||
        (status == ImageConsumer.SINGLEFRAMEDONE && usesImageDecoder)) {
            // Three-way rotation: the finished back buffer becomes pendingPixels and frontBuffer,
            // the old front becomes the next back buffer, and update installs pendingPixels.
            if ((flags & DOUBLE_BUFFER_FLAG) == DOUBLE_BUFFER_FLAG &&
            maskImage == null) {
                pendingPixels = backBuffer;
                backBuffer = frontBuffer;
                frontBuffer = pendingPixels;
            }
            // Toolkit images rebuild mip levels on every completed frame; decoder images only at
            // the final frame and while fewer than four levels came from setDimensions.
            if (mipLevels != null &&
            (!usesImageDecoder || (usesImageDecoder && status == STATICIMAGEDONE &&
            mipCount < 4))) buildMipLevels();
            dirty = true;
            // The first completion with a mask ends the mask phase: the mask is released once
            // static, and production of the primary image starts, which imageComplete sees again
            // when it finishes.
            if (maskImage != null && !maskLoaded) {
                if (status == ImageConsumer.STATICIMAGEDONE) {
                    maskImage.getSource().removeConsumer(this);
                    maskImage.flush();
                    maskImage = null;
                }
                maskLoaded = true;
                if (primaryImage != null)
                    primaryImage.getSource().startProduction(this);
                return;
            }
            // Only a static completion is final: producers are released and the next render runs
            // the filter.
            if (status == ImageConsumer.STATICIMAGEDONE) {
                if (primaryImage != null) {
                    primaryImage.getSource().removeConsumer(this);
                    primaryImage.flush();
                }
                primaryImage = null;
                decoderFactory = null;
                imageDecoder = null;
                filterPending = true;
                fullyLoaded = true;
                blackboard.queueAssignment(completelyLoadedAttr, "true");
            }
            loaded = true;
            synchronized (this) { notifyAll(); }
        }
    }
    /**
     * Byte-indexed producer callback; pixels are looked up through the model and written at depth
     * 32 or paired at depth 16, into the state slots below the composite slot.
     */
    public void setPixels(int x, int y, int w, int h, ColorModel model,
    byte[] pixels, int off, int scansize)  {
        int argb;
        boolean hasMaskImage, isMaskImage;
        // After a failed allocation the buffer may not match the producer's size, so data is
        // dropped.
        if (outOfMemory) return;
        // With tiling on, the block is replayed at every multiple of the source size across the
        // raster; the flag keeps the nested calls from tiling again.
        if (!tilingInProgress && (flags & TILE_FLAG) == TILE_FLAG) {
            tilingInProgress = true;
            try {
                for (int yy = 0; yy < height; yy += sourceHeight)
                    for (int xx = 0; xx < width; xx += sourceWidth)
                        setPixels(x + xx, y + yy, w, h,
                            model, pixels, off, scansize);
            } finally {tilingInProgress = false;}
        }
        // The producer's rows span every state frame stacked vertically, so rows are clipped to
        // the state count times the height.
        int sh = stateIndices.size() * height;
        int x0 = RasterGluon.fastMin(x, width);
        int x1 = RasterGluon.fastMin(x + w, width);
        int y0 = RasterGluon.fastMin(y, sh);
        int y1 = RasterGluon.fastMin(y + h, sh);
        if (x0 == x1 || y0 == y1) return;
        // While the mask is being produced pixels become alpha; once it is loaded, primary pixels
        // are premultiplied by that stored alpha.
        hasMaskImage = maskLoaded;
        isMaskImage = (maskImage != null && !maskLoaded);
        int wide = x1 - x0;
        boolean depth32 = depth == 32;
        // With several states the composite slot at the front is skipped; at depth 16 two pixels
        // share a word, so x0 is halved.
        int base = (stateIndices.size() > 1 ?
            stride * height : 0) + (depth32 ? x0 : x0 >> 1);
        for (int j = y0; j < y1; j++) {
            int srcRow = off + (j - y) * scansize;
            int dstRow = base + j * stride;
            if (depth32) {
                for (int i = 0; i < wide; i++) {
                    // The mask keeps its blue byte as alpha and clears the color: opaque
                    // 0xFF336699 becomes 0x99000000.
                    argb = (model.getRGB(0xFF & pixels[srcRow + i]));
                    if (isMaskImage) {
                        argb &= ((argb << 24) & 0xFF000000);
                        if (argb != 0xFF000000) hasAlpha = true;
                    } else if (hasMaskImage)
                        argb = preMultiply(this.pixels[dstRow + i] >>> 24, argb);
                    else {
                        int alpha = argb >>> 24;
                        if (alpha != 0xFF) {
                            argb = preMultiply(alpha, argb);
                            hasAlpha = true;
                        }
                    }
                    this.pixels[dstRow + i] = argb;
                }
            } else {
                // A block starting on an odd x pairs its first pixel with the left pixel already
                // stored in the word.
                boolean odd = (x0 & 0x1) == 0x1;
                int l32 = odd ? unpackCrCbPixel(this.pixels[dstRow], true) : 0;
                for (int i = 0; i < wide; i++) {
                    argb = (model.getRGB(0xFF & pixels[srcRow + i]));
                    if (odd) this.pixels[dstRow++] =
                        packCrCbPair(l32, argb);
                    else l32 = argb;
                    odd = !odd;
                }
                // A trailing pixel without a partner is paired with itself.
                if (odd) this.pixels[dstRow] = packCrCbPair(l32, l32);
            }
        }
        dirty = true;
    }
    /**
     * Int producer callback: adopts the producer's array, bulk-copies a prescaled frame, or
     * converts each pixel into the current depth, writing into the back buffer when double
     * buffering; decoder loads may then pause to leave time to the rest of the program.
     */
    public void setPixels(int x, int y, int w, int h, ColorModel model,
    int[] pixels, int off, int scansize) {
        int argb;
        if (outOfMemory) return;
        // When the block width differs from the announced frame width without the scaled hint, or
        // the scaled hint arrives with one state, the producer's array itself becomes the 32-bit
        // buffer with stride = scansize and the delivered size is published.
        if ((!scaledHint && sourceWidth != w) || (scaledHint && stateIndices.size() == 1)) {
            this.pixels = pixels;
            sourceWidth = w;
            width = w;
            sourceHeight = h;
            height = h;
            depth = 32;
            stride = scansize;
            if ((flags & NINE_PATCH_FLAG) == 0) {
                blackboard.queueAssignment(widthAttr, new Double(width));
                blackboard.queueAssignment(heightAttr, new Double(height));
                flags |= WIDTH_QUEUED_FLAG;
                flags |= HEIGHT_QUEUED_FLAG;
            } else {
                blackboard.queueAssignment(areaWidthAttr, new Double(width));
                blackboard.queueAssignment(areaHeightAttr, new Double(height));
            }
            return;
        }
        // A prescaled frame that matches stride and the stacked height is copied in one arraycopy
        // below the composite slot, without conversion.
        if (scaledHint) {
            int base = (stateIndices.size() > 1 ? stride * height : 0);
            if (w == stride && height * stateIndices.size() == h &&
            (pixels.length + base <= this.pixels.length)) {
                System.arraycopy(pixels, 0, this.pixels, base, pixels.length); 
                return;
            }
        }
        // Same tiling replay as the byte variant, guarded by tilingInProgress.
        if (!tilingInProgress && (flags & TILE_FLAG) == TILE_FLAG) {
            tilingInProgress = true;
            try {
                for (int yy = 0; yy < height; yy += sourceHeight)
                    for (int xx = 0; xx < width; xx += sourceWidth)
                        setPixels(x + xx, y + yy, w, h,
                            model, pixels, off, scansize);
            } finally {tilingInProgress = false;}
        }
        int sh = stateIndices.size() * height;
        int x0 = RasterGluon.fastMin(x, width);
        int x1 = RasterGluon.fastMin(x + w, width);
        int y0 = RasterGluon.fastMin(y, sh);
        int y1 = RasterGluon.fastMin(y + h, sh);
        if (x0 == x1 || y0 == y1) return;
        // Pixels from the default ARGB model or the 24-bit RGB model are used directly; other
        // models go through getRGB per pixel.
        boolean isARGB = model.equals(ColorModel.getRGBdefault());
        boolean isRGB = model.equals(RGB_COLOR_MODEL);
        boolean hasMaskImage = maskLoaded;
        boolean isMaskImage = (maskImage != null && !maskLoaded);
        int wide = x1 - x0;
        boolean depth32 = depth == 32;
        boolean depth16 = depth == 16;
        int base = (stateIndices.size() > 1 ? stride * height : 0) +
            (depth32 ? x0 : x0 >> (depth16 ? 1 : 2));
        int[] fd = this.pixels;
        // Double-buffered frames are written into backBuffer, resized to match pixels, so the
        // visible buffer keeps the previous frame until imageComplete swaps.
        if ((flags & DOUBLE_BUFFER_FLAG) == DOUBLE_BUFFER_FLAG) {
            if (backBuffer == null ||
            backBuffer.length != this.pixels.length)
                backBuffer = new int[this.pixels.length];
            fd = backBuffer;
        }
        for (int j = y0; j < y1; j++) {
            int srcRow = off + (j - y) * scansize;
            int dstRow = base + j * stride;
            if (depth32) {
                for (int i = 0; i < wide; i++) {
                    argb = pixels[srcRow + i];
                    if (!scaledHint) {
                        // The 24-bit model has no alpha, so its pixels are made opaque.
                        if (isRGB) argb |= 0xFF000000;
                        else if (!isARGB)
                            argb = (model.getRGB(argb));
                        if (isMaskImage) {
                            argb &= ((argb << 24) & 0xFF000000);
                            if (argb != 0xFF000000) hasAlpha = true;
                        } else if (hasMaskImage) argb = preMultiply(
                            fd[dstRow + i] >>> 24, argb);
                        else if (!premultipliedHint) {
                            int alpha = argb >>> 24;
                            if (alpha != 0xFF) {
                                argb = preMultiply(alpha, argb);
                                hasAlpha = true;
                            }
                        }
                    }
                    fd[dstRow + i] = argb;
                }
            } else if (depth16) {
                // Same pairing as the byte variant: an odd start reuses the left pixel of the
                // existing word.
                boolean odd = (x0 & 0x1) == 0x1;
                int l32 = odd ? unpackCrCbPixel(fd[dstRow], true) : 0;
                for (int i = 0; i < wide; i++) {
                    argb = pixels[srcRow + i];
                    if (!isARGB && !isRGB) argb = (model.getRGB(argb));
                    if (odd) fd[dstRow++] =
                        packCrCbPair(l32, argb);
                    else l32 = argb;
                    odd = !odd;
                }
                if (odd) fd[dstRow] = packCrCbPair(l32, l32);
            } else {
                // At depth 8 the green byte of each pixel is shifted into a word, first pixel in
                // the top byte, and stored after every fourth. For x0 = 2, shift starts at 1 and
                // the word keeps its top two stored bytes, so two pixels complete it.
                int shift = ((x0 & 0x3) - 1) & 0x3;
                int buffer = ((x0 & 0x3) == 0) ? 0 : fd[dstRow] >> ((3 - shift) << 3);
                // The chroma plane has one entry per 2x2 block: it is written on even rows for
                // every second pixel.
                int crcbBase = (j >> 1) * (width >> 1) + (x0 >> 1);
                boolean grabCrCb = (crcbPlane != null) && ((j & 1) == 0);
                for (int i = 0; i < wide; i++) {
                    argb = pixels[srcRow + i];
                    if (!isARGB & !isRGB) argb = (model.getRGB(argb));
                    buffer = (buffer << 8) | ((argb >> 8) & 0xFF);
                    shift = (shift + 1) & 0x3;
                    if (shift == 3) fd[dstRow++] = buffer;
                    if (grabCrCb && (shift & 0x1) == 0) crcbPlane[crcbBase++] =
                        (short) (packCrCb(argb));
                }
                // A partial last word is left-aligned, keeping its pixels in their byte positions.
                if (shift != 3) fd[dstRow] = buffer << ((3 - shift) << 3);
            }
        }
        // Decoder, KIF and double-buffered loads mark the raster dirty from imageComplete instead
        // of on every block.
        if (findGlHook() == null && !usesImageDecoder && !isKifFormat) {
            if (DOUBLE_BUFFER_FLAG != (flags & DOUBLE_BUFFER_FLAG))
                dirty = true;
        }
        // On a single-core setup, decoder and KIF loads sleep 100 ms per block while the program
        // is busy, except during JPEG decoding.
        if (((usesImageDecoder && !jpegDecoding) || isKifFormat) &&
        !ImageDecoderFactory.MULTI_CORE && !MesonApplet.appletIsIdle()) {
            try { Thread.sleep(100); } catch (InterruptedException iex) { }
        }
    }
    /**
     * Floor average of each byte lane without carries between lanes, the same trick used in
     * setDimensions.
     */
    private static int averageTwoPixels(int a, int b) {
        return (((a ^ b) & 0xFEFEFEFE) >>> 1) + (a & b);
    }
    /**
     * Builds up to four successively halved box-filtered levels from the full buffer, or completes
     * the chain below levels already delivered by a decoder, under the supplemental lock.
     */
    private void buildMipLevels() {
        int[] data, dstData;
        int size, w, s, h, hs;
        // Images under 32 pixels in either direction get no mip levels, matching getTexel's own
        // 32-pixel threshold.
        if (width < 32 || height < 32) return;
        try {
            blackboard.acquireSupplementalLock();
            data = pixels;
            size = stride;
            h = height;
            int startLevel;
            // Starting fresh, level 3 is half the full buffer and each lower level halves again.
            if (mipCount == 0 || isKifFormat) startLevel = 3;
            else {
                // Existing levels move to the top slots: with two stored, index 1 moves to 3 and
                // index 0 to 2, and filtering resumes from the smaller at index 2.
                for (int j = 3; j >= 4 - mipCount; j--) {
                    mipLevels[j] = mipLevels[j - (4 - mipCount)];
                    mipStrides[j] = mipStrides[j - (4 - mipCount)];
                    data = mipLevels[j];
                    size = mipStrides[j];
                    h = (h + 1) >> 1;
                }
                startLevel = 4 - mipCount - 1;
            }
            // Each destination texel averages a 2x2 block; w is the previous level's row length in
            // ints.
            for (int level = startLevel; level >= 0; level--) {
                h = (h + 1) >> 1;
                w = size;
                s = (w + 1) >> 1;
                hs = h * s;
                dstData = mipLevels[level] = new int[hs];
                mipStrides[level] = s;
                for (int y = 0; y < h; y++) {
                    int srcRow0 = (y + y) * w;
                    int srcRow1 = srcRow0 + w;
                    // An odd final row reuses itself as the second source row.
                    if (srcRow1 >= data.length) srcRow1 = srcRow0;
                    int dstRow = y * s;
                    for (int x = 0, sx = 0; x < s; x++, sx += 2) {
                        // An odd final column averages only vertically.
                        if (sx < w - 1) dstData[dstRow + x] =
                            averageTwoPixels(averageTwoPixels(
                            data[srcRow0 + sx], data[srcRow0 + sx + 1]),
                            averageTwoPixels(data[srcRow1 + sx],
                            data[srcRow1 + sx + 1]));
                        else dstData[dstRow + x] = averageTwoPixels(
                            data[srcRow0 + sx], data[srcRow1 + sx]);
                    }
                }
                data = dstData;
                size = s;
            }
            // The chain is complete whether it started fresh or from delivered levels.
            mipCount = 4;
        } finally {
            blackboard.releaseSupplementalLock();
        }
    }
    /**
     * Packs two pixels into one word as cr<<24 | cb<<16 | gL<<8 | gR, chroma being the pair's
     * biased mean of red minus green and blue minus green. Two 0x808080 pixels give bias 254 and
     * cr (254+256)>>2 = 127, which unpacks to red 127.
     */
    private int packCrCbPair(int argb32L, int argb32R) {
        int gL = (argb32L >> 8) & 0xFF;
        int gR = (argb32R >> 8) & 0xFF;
        int bias = 0x1FE - gL - gR;
        int cr = (bias + ((argb32L >> 16) & 0xFF) +
            ((argb32R >> 16) & 0xFF)) >> 2;
        int cb = (bias + (argb32L & 0xFF) + (argb32R & 0xFF)) >> 2;
        return (cr << 24) | (cb << 16) | (gL << 8) | gR;
    }
    /**
     * Single-pixel version for the depth-8 chroma plane: cr<<8 | cb, each (255 - g + channel) >>
     * 1.
     */
    private int packCrCb(int argb32) {
        int g = (argb32 >> 8) & 0xFF;
        int bias = 0xFF - g;
        int cr = (bias + ((argb32 >> 16) & 0xFF)) >> 1;
        int cb = (bias + (argb32 & 0xFF)) >> 1;
        return (cr << 8) | cb;
    }
    /**
     * Inverts packCrCbPair for one side of the pair: red and blue are green plus the unbiased
     * chroma, clamped to 0..255, and the result is opaque.
     */
    private int unpackCrCbPixel(int cRcBgLgR, boolean left) {
        int g = ((left ? cRcBgLgR >> 8 : cRcBgLgR) & 0xFF);
        int cr = ((cRcBgLgR >> 23) & 0x1FE) - 255;
        int cb = ((cRcBgLgR >> 15) & 0x1FE) - 255;
        int r = g + cr;
        int b = g + cb;
        if (r < 0) r = 0;
        if (r > 255) r = 255;
        if (b < 0) b = 0;
        if (b > 255) b = 255;
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }
    /**
     * Same reconstruction from a 16-bit chroma value and a separate grey byte, used at depth 8.
     */
    private int unpackCrCbWithGray(int cRcB, int g) {
        int cr = ((cRcB >> 7) & 0x1FE) - 255;
        int cb = ((cRcB << 1) & 0x1FE) - 255;
        int r = g + cr;
        int b = g + cb;
        if (r < 0) r = 0;
        if (r > 255) r = 255;
        if (b < 0) b = 0;
        if (b > 255) b = 255;
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }
    public void getSize(Dimension d) {d.width = width; d.height = height;}
    public boolean isZeroSize() {return width == 0 || height == 0;}
    public int[] getPixels() {return pixels;}
    public int[] getOutputBuffer() {return outputBuffer;}
    /**
     * Buffers of a different length are refused by handing the argument back unchanged; otherwise
     * the current buffer is returned and replaced.
     */
    public int[] swapPixels(int[] toSwap) {
        if (toSwap.length != pixels.length) return toSwap;
        int[] ret = pixels;
        pixels = toSwap;
        return ret;
    }
    public boolean hasPixelAlpha() {
        return PIXEL_ALPHA_FLAG == (flags & PIXEL_ALPHA_FLAG);
    }
    public void clearPixelAlphaFlag() {
        flags &= ~PIXEL_ALPHA_FLAG;
    }
    public void setPixelAlphaFlag() {
        flags |= PIXEL_ALPHA_FLAG;
    }
    public void setReportNotSolid(boolean b) {
        reportNotSolid = b;
    }
    /**
     * True for file-less, text-less rasters without a soft edge, unless setupCanvas marked the
     * raster as drawn on.
     */
    public boolean isSolidColor() {
        return !reportNotSolid && file == "" && text == "" && softEdge == 0;
    }
    public int getSolidColor() {return solidColor == null ? 0 : solidColor.intValue();}
    public String getFile() {return getStringAttr(fileAttr);}
    public String getDataSource() {return getStringAttr(dataSourceAttr);}
    /**
     * Reports zero size while no buffer exists, as between unlock() and lock() on cached rasters.
     */
    public int getWidth() {return pixels == null ? 0 : width;}
    public int getHeight() {return pixels == null ? 0 : height;}
    /**
     * A double-buffered raster still counts as loaded while a back buffer exists, since a previous
     * frame can be shown.
     */
    public boolean isLoaded() {
        return loaded || ((DOUBLE_BUFFER_FLAG == (flags & DOUBLE_BUFFER_FLAG)) &&
            backBuffer != null);
    }
    public boolean completelyLoaded() {return fullyLoaded;}
    /**
     * Shadow sampling reads each pixel's alpha byte, which only 32-bit buffers carry.
     */
    public void setShadowFlag() {flags |= SHADOW_FLAG; force32bit();}
    public void setBlurFlag() {flags |= BLUR_FLAG;}
    public boolean getBlurFlag() {
        return BLUR_FLAG == (flags & BLUR_FLAG);
    }
    public boolean getMipmap() {return mipmap;}
    /**
     * Decodes one pixel to opaque or premultiplied ARGB at any depth; at depth 8 byte 3-(x&3) of
     * the word holds x, so x = 5 takes the third byte from the top of word 1. Any out-of-range
     * access yields 0.
     */
    public int getPixel(int x, int y) {
        try {
            if (depth == 32) {
                return pixels[stride * y + x];
            } else if (depth == 16) {
                return unpackCrCbPixel(pixels[stride * y + (x >> 1)], (x & 1) == 0);
            } else {
                // Without a chroma plane the uniform chroma stands in for every block.
                int crcb = crcbPlane == null ? uniformCrCb :
                    crcbPlane[((width >> 1) * (y >> 1)) + (x >> 1)];
                return unpackCrCbWithGray(crcb,
                    ((pixels[stride * y + (x >> 2)] >>
                    ((3 - (x & 3)) << 3)) & 0xFF));
            }
        } catch (Throwable ex) { return 0; }
    }
    /**
     * Without mip levels this falls back to the full buffer; otherwise it reads the half-size
     * level at halved coordinates.
     */
    public int getMipPixel(int x, int y) {
        if (mipCount == 0) return getPixel(x, y);
        return getMipPixelAt(x >> 1, y >> 1, 1);
    }
    /**
     * Returns pixels x and x+1 in packed form, cr<<24 | cb<<16 | g(x)<<8 | g(x+1), for getTexel's
     * packed path; when the two pixels sit in different chroma cells their chroma is blended by
     * dx.
     */
    private int sampleInterpolated(int x, float dx, int y) {
        int left, right, gggg;
        if (depth == 16) {
            // An even x at depth 16 is already a whole word holding x and x+1.
            if ((x & 1) == 0) return pixels[stride * y + (x >> 1)];
            int idx = stride * y + (x >> 1);
            left = pixels[idx];
            right = pixels[idx + 1];
            gggg = ((left << 8) & 0xFF00) | ((right >> 8) & 0xFF);
        } else {
            int idx = stride * y + (x >> 2);
            gggg = pixels[idx];
            int x3 = (x & 3);
            // The grey pair comes from byte positions x&3 and x&3+1; x&3 = 3 takes the low byte of
            // this word and the top byte of the next.
            if (x3 == 0) gggg >>>= 16;
            else if (x3 == 1) gggg = (gggg >> 8) & 0xFFFF;
            else if (x3 == 2) gggg &= 0xFFFF;
            else gggg = ((gggg << 8) & 0xFF00) | (pixels[idx + 1] >>> 24);
            // With uniform chroma only the grey pair is returned; getTexel then uses averageCr and
            // averageCb.
            if (crcbPlane == null) return gggg;
            idx = (width >> 1) * (y >> 1) + (x >> 1);
            left = (crcbPlane[idx] << 16);
            if ((x3 & 1) == 0) return left | gggg;
            right = (crcbPlane[idx + 1] << 16);
        }
        // When the top six bits of both cr and cb agree, the left chroma is used as is.
        if (((left ^ right) & 0xFCFC0000) == 0) return (left & 0xFFFF0000) | gggg;
        int crLeft = left >>> 24;
        int crRight = right >>> 24;
        int cbLeft = (left >> 16) & 0xFF;
        int cbRight = (right >> 16) & 0xFF;
        // dx becomes an 8-bit weight: dx = 0.25 gives 64 for the right chroma and 192 for the
        // left.
        int alpha = (int) (256 * dx);
        int beta = 256 - alpha;
        int cr = (crLeft * beta + crRight * alpha) >> 8;
        int cb = (cbLeft * beta + cbRight * alpha) >> 8;
        return (cr << 24) | (cb << 16) | gggg;
    }
    /**
     * Levels beyond those stored are clamped to the coarsest available.
     */
    private int clampMipLevel(int mipLevel) {
        if (mipLevel <= mipCount) return mipLevel;
        return mipCount;
    }
    /**
     * mipLevel counts halvings: with four stored levels level 1 reads index 3, the half-size one.
     */
    private int getMipPixelAt(int x, int y, int mipLevel) {
        mipLevel = mipCount - mipLevel;
        int[] f = mipLevels[mipLevel];
        int s = mipStrides[mipLevel];
        if (depth == 32) return f[s * y + x];
        try {
            return unpackCrCbPixel(f[s * y + (x >> 1)], (x & 1) == 0);
        } catch (Exception ex) {
            System.err.println(debugSource + " " + x + " " + y + " " + mipCount +
            " " + mipLevel + " " + (f == null ? -1 : f.length) + " " + s);
            return 0;
        }
    }
    /**
     * Packed counterpart of getMipPixelAt for 16-bit levels, returning the same layout as
     * sampleInterpolated but without chroma blending.
     */
    private int getMipPixelPacked(int x, int y, int mipLevel) {
        mipLevel = mipCount - mipLevel;
        int[] f = mipLevels[mipLevel];
        int s = mipStrides[mipLevel];
        if ((x & 1) == 0) return f[s * y + (x >> 1)];
        int idx = s * y + (x >> 1);
        int left = f[idx];
        int right = f[idx + 1];
        return (left & 0xFFFF0000) | ((left << 8) & 0xFF00) |
            ((right >> 8) & 0xFF);
    }
    public void setWrap(boolean wrapU, boolean wrapV) {
        this.wrapU = wrapU;
        this.wrapV = wrapV;
    }
    /**
     * Bilinearly samples the texture at (u, v) into argb as alpha, red, green, blue floats in
     * 0..255, choosing a mip level from mipStep; returns false for fully transparent samples or on
     * any exception.
     */
    public boolean getTexel(float u, float v, float mipStep, float[] argb) {
        float pu, pv, e;
        int a, c, u0, u1, v0, v1, mip;
        int width, height;
        try {
            // Shadow rasters return alpha only, without wrapping or mip levels.
            if (SHADOW_FLAG == (flags & SHADOW_FLAG))
                return sampleTexelNoWrap(u, v, argb);
            boolean hasPixelAlpha = PIXEL_ALPHA_FLAG == (flags & PIXEL_ALPHA_FLAG);
            width = this.width;
            height = this.height;
            mip = 0;
            // mipStep is compared against squared thresholds: 20 selects level 2, scaling u and v
            // by 0.25 and the size by four.
            if (mipStep > 0.0f && width >= 32 && height >= 32) {
                if (BLUR_FLAG == (flags & BLUR_FLAG))
                    mipStep += mipStep;
                mip = mipLevelForStep(mipStep);
                if (mip > 0) {
                    mip = clampMipLevel(mip);
                    if (mip > 0) {
                        float scale = MIP_SCALES[mip];
                        u *= scale;
                        v *= scale;
                        width >>= mip;
                        height >>= mip;
                    }
                }
            }
            // Casting truncates toward zero, so negatives are stepped down: u = -0.3 gives u0 = -1
            // and pu = 0.7.
            u0 = (int) u;
            if (u < 0.0f) u0--;
            v0 = (int) v;
            if (v < 0.0f) v0--;
            pu = u - u0;
            pv = v - v0;
            // Wrapping takes the modulo: width 10 and u0 = -3 give 7; at the last column the right
            // neighbour wraps to 0.
            if (wrapU) {
                if (u0 < 0 || u0 >= width) {
                    u0 %= width;
                    if (u0 < 0) u0 += width;
                }
                u1 = u0 + 1;
                if (u1 == width) u1 = 0;
            } else if (u0 < 0) { u1 = 0; u0 = 0; }
            else {
                // Without wrapping, coordinates clamp to the edge and the right neighbour repeats
                // the last column.
                if (u0 >= width) u0 = width - 1;
                u1 = u0 + 1;
                if (u1 == width) u1--;
            }
            if (wrapV) {
                if (v0 < 0 || v0 >= height) {
                    v0 %= height;
                    if (v0 < 0) v0 += height;
                }
                v1 = v0 + 1;
                if (v1 == height) v1 = 0;
            } else if (v0 < 0) { v1 = 0; v0 = 0; }
            else {
                if (v0 >= height) v0 = height - 1;
                v1 = v0 + 1;
                if (v1 == height) v1--;
            }
            // The packed path reads pixel x and x+1 side by side, so wrapped or clamped neighbours
            // and 32-bit buffers go through unpacked ARGB reads.
            if (depth == 32 || u1 == 0 || u1 == u0) {
                int tex00, tex01, tex10, tex11;
                // Direct indexing when both neighbours lie inside the full-size 32-bit buffer
                // without wrapping.
                if (depth == 32 && mip == 0 && u1 != 0 && v1 != 0 && u1 != u0 && v1 != v0) {
                    int fd = stride * v0 + u0;
                    tex00 = pixels[fd];
                    tex10 = pixels[fd + 1];
                    fd += stride;
                    tex01 = pixels[fd];
                    tex11 = pixels[fd + 1];
                } else if (mip == 0) {
                    tex00 = getPixel(u0, v0);
                    tex10 = getPixel(u1, v0);
                    tex01 = getPixel(u0, v1);
                    tex11 = getPixel(u1, v1);
                } else {
                    tex00 = getMipPixelAt(u0, v0, mip);
                    tex10 = getMipPixelAt(u1, v0, mip);
                    tex01 = getMipPixelAt(u0, v1, mip);
                    tex11 = getMipPixelAt(u1, v1, mip);
                }
                // With pixel alpha, four fully transparent texels report nothing to draw.
                if (hasPixelAlpha && ((tex00 | tex10 | tex01 | tex11) &
                0xFF000000) == 0) return false;
                // Alpha is interpolated only when some texel is partly transparent; otherwise it
                // is 255.
                if (hasPixelAlpha && (tex00 & tex10 & tex01 & tex11 &
                0xFF000000) != 0xFF000000) {
                    a = tex00 >>> 24;
                    c = tex01 >>> 24;
                    e = a + (((tex10 >>> 24) - a) * pu);
                    argb[0] = e + (((c + (((tex11 >>> 24) - c) * pu)) - e) * pv);
                    if (argb[0] == 0.0f) return false;
                } else argb[0] = 255.0f;
                // Each channel interpolates across u on both rows, then across v between them.
                a = (tex00 >> 16) & 0xFF;
                c = (tex01 >> 16) & 0xFF;
                e = a + (((tex10 >> 16) & 0xFF) - a) * pu;
                argb[1] = e + ((c + (((tex11 >> 16) & 0xFF) - c) * pu - e) * pv);
                a = (tex00 >> 8) & 0xFF;
                c = (tex01 >> 8) & 0xFF;
                e = a + (((tex10 >> 8) & 0xFF) - a) * pu;
                argb[2] = e + (((c + (((tex11 >> 8) & 0xFF) - c) * pu)) - e) * pv;
                a = tex00 & 0xFF;
                c = tex01 & 0xFF;
                e = a + (((tex10 & 0xFF) - a) * pu);
                argb[3] = e + (((c + (((tex11 & 0xFF) - c) * pu)) - e) * pv);
                return true;
            }
            int tex0, tex1;
            // Mip levels are read packed without chroma blending between the pair.
            if (mip == 0) {
                tex0 = sampleInterpolated(u0, pu, v0);
                tex1 = sampleInterpolated(u0, pu, v1);
            } else {
                tex0 = getMipPixelPacked(u0, v0, mip);
                tex1 = getMipPixelPacked(u0, v1, mip);
            }
            argb[0] = 255;
            // Green interpolates across the pair by pu, then between rows by pv; chroma is only
            // blended vertically here, the horizontal blend having happened in sampleInterpolated.
            a = (tex0 >> 8) & 0xFF;
            c = (tex1 >> 8) & 0xFF;
            e = a + (((tex0 & 0xFF) - a) * pu);
            float g;
            argb[2] = g = e + (((c + (((tex1 & 0xFF) - c) * pu)) - e) * pv);
            float cr, cb;
            // A one-channel 8-bit image uses the decoder's average chroma.
            if (depth == 8 && crcbPlane == null) {
                cr = averageCr;
                cb = averageCb;
            } else {
                // Chroma is unbiased from the top two bytes: cr byte 127 gives 254 - 255 = -1.
                cr = ((tex0 >> 23) & 0x1FE) - 255;
                cb = ((tex0 >> 15) & 0x1FE) - 255;
                cr += (((tex1 >> 23) & 0x1FE) - 255 - cr) * pv;
                cb += (((tex1 >> 15) & 0x1FE) - 255 - cb) * pv;
            }
            // Red and blue are green plus chroma, clamped to 0..255.
            e = g + cr;
            if (e < 0.0f) e = 0.0f;
            if (e > 255.0f) e = 255.0f;
            argb[1] = e;
            e = g + cb;
            if (e < 0.0f) e = 0.0f;
            if (e > 255.0f) e = 255.0f;
            argb[3] = e;
            return true;
        } catch (Throwable ex) { return false; }
    }
    /**
     * Bilinear alpha-only sampling for shadows; neighbours beyond the right or bottom edge count
     * as fully transparent, and only argb[0] is written.
     */
    private boolean sampleTexelNoWrap(float u, float v, float[] argb) {
        float pu, pv, e;
        int u0, v0;
        int tex00, tex01, tex10, tex11;
        // Negative coordinates are outside the shadow.
        if (u < 0.0f || v < 0.0f) return false;
        u0 = (int) u;
        v0 = (int) v;
        pu = u - u0;
        pv = v - v0;
        tex00 = pixels[stride * v0 + u0] >>> 24;
        tex10 = (u0 == width - 1) ? 0 : pixels[stride * v0 + u0 + 1] >>> 24;
        if (v0 == height - 1) tex11 = tex01 = 0;
        else {
            tex01 = pixels[stride * v0 + u0 + stride] >>> 24;
            tex11 = (u0 == width - 1) ? 0 :
                pixels[stride * v0 + u0 + stride + 1] >>> 24;
        }
        // Four transparent neighbours report nothing to draw; four opaque ones give 255 exactly.
        if ((tex00 | tex10 | tex01 | tex11)  == 0) return false;
        if ((tex00 & tex10 & tex01 & tex11) == 0xFF) argb[0] = 255.0f;
        else {
            e = tex00 + ((tex10 - tex00) * pu);
            argb[0] = e + ((tex01 + ((tex11 - tex01) * pu)) - e) * pv;
        }
        return true;
    }
    /**
     * The thresholds are the squares of 2, 4, 8 and 16, so the argument is a squared texel step.
     */
    private int mipLevelForStep(float stepSq) {
        if (stepSq < 4.0f) return 0;
        if (stepSq < 16.0f) return 1;
        if (stepSq < 64.0f) return 2;
        if (stepSq < 256.0f) return 3;
        return 4;
    }
    /* Large pixel buffers are handed back to ReusableArrays when that
     * class is available.
     */
    protected void finalize() {
        // Only buffers of at least 1048576 ints are handed to ReusableArrays; a missing class or
        // method is ignored.
        if (pixels != null && pixels.length >= 1048576) try {
            Class c = Class.forName("com.brivorio.compress.image.ReusableArrays");
            Method m = c.getMethod("free", new Class[] { pixels.getClass() });
            m.invoke(null, new Object[] { pixels });
        } catch (Exception e) {}
        if(findGlHook() != null) findGlHook().release(this);
    }
    /**
     * Reflective handles to SoftReference, looked up on first use by lock().
     */
    static Method softRefGetMethod = null;
    static Constructor softRefConstructor = null;
    /**
     * Images loaded from class resources, keyed by className[resource], so openImage reads each
     * resource once.
     */
    private static Hashtable imageResourceCache = new Hashtable();
    /**
     * Makes a deferred raster's pixels available: restores them from the soft reference when it
     * still holds them, otherwise decodes the file, blocks until done and stores a new soft
     * reference. Loaded rasters and uncached rasters return at once.
     */
    public void lock() {
        if (pixels != null)  return;
        try {
            // A raster not yet ready is advanced first, so lock can be called before any update.
            if (loadState != STATE_READY) update();
            if (loadState != STATE_READY ||
            (flags & CACHED_FLAG) != CACHED_FLAG) return;
            if (softRefGetMethod == null) softRefGetMethod =
                Class.forName("java.lang.ref.SoftReference").getMethod("get");
            String ds = getStringAttr(dataSourceAttr);
            // The interned name serialises loads of the same file across rasters, so one decode
            // fills the shared cache.
            String semaphore = (ds + file).intern();
            synchronized (semaphore) {
                // URL sources share the process-wide soft cache; blackboard-byte sources use only
                // their own cachedPixels.
                if (ds.indexOf(':') != -1)
                    cachedPixels = softCache.get(semaphore);
                if (cachedPixels != null) {
                    Object[] d = (Object[])
                        softRefGetMethod.invoke(cachedPixels);
                    // A live reference restores the buffer together with the size, stride and
                    // flags it was decoded with.
                    if (d != null) {
                        pixels = (int[]) d[0];
                        width = ((Integer) d[1]).intValue();
                        height =((Integer) d[2]).intValue();
                        stride = ((Integer) d[3]).intValue();
                        flags = ((Integer) d[4]).intValue();
                    }
                }
                // A cleared or missing reference reloads the file and blocks until it is decoded;
                // with no bytes left to load it returns without pixels.
                if (pixels == null) {
                    boolean isNew = cachedPixels == null;
                    cachedPixels = null;
                    loadImageFile();
                    // When loadImageFile found no bytes it returns without starting production, so
                    // there is nothing to wait for.
                    if (!loaded && primaryImage == null) return;
                    awaitDecode();
                    if (softRefConstructor == null) softRefConstructor =
                        Class.forName("java.lang.ref.SoftReference").getConstructor(
                        new Class[] { Object.class });
                    cachedPixels = softRefConstructor.newInstance(
                        new Object[] { new Object[] { pixels,
                        new Integer(width), new Integer(height),
                        new Integer(stride), new Integer(flags) } });
                    // Only URL sources publish to the shared cache, matching the lookup above.
                    if (ds.indexOf(':') != -1) softCache.put(semaphore, cachedPixels);
                }
            }
        } catch (Exception ex) { ex.printStackTrace(); }
    }
    /**
     * Cached rasters drop their strong reference so the garbage collector may reclaim the buffer;
     * the soft reference still lets lock() restore it.
     */
    public void unlock() {
        if (pixels == null) return;
        if ((flags & CACHED_FLAG) == CACHED_FLAG) pixels = null;
    }
    /**
     * Sizes the buffer for all state slots and fills it: a buffer of the same length is reused, a
     * new one stays zero unless a color fill or the .draw hook applies.
     */
    private void allocateBuffer(boolean doFill) {
        int len, s = singleStateBuffer ? 1 : stateIndices.size();
        // With several states the composite slot is added: 3 states, stride 10 and height 20 give
        // 4*200 = 800 ints.
        if (s > 1) s++;
        len = stride * height * s;
        if (len == 0) return;
        // Reusing a same-length buffer only refills it when asked.
        if (pixels != null && pixels.length == len) {
            if (doFill) fill(doFill);
            return;
        }
        // Dropping the reference first means the old array need not stay reachable while the new
        // one is allocated.
        pixels = null;
        pixels = new int[len];
        // A new array is zero already, so a missing or zero color only needs the alpha flag and
        // the .draw hook when filling.
        if (solidColor == null || solidColor.intValue() == 0) {
            if (doFill) {
                flags |= PIXEL_ALPHA_FLAG;
                blackboard.invoke(drawAttr, this);
            }
            return;
        }
        fill(doFill);
    }
    /**
     * At depth 32 one int holds one pixel, so the stride becomes the width; the depth attribute is
     * updated too.
     */
    public void force32bit() {
        if (depth == 32) return;
        depth = setIntAttr(depthAttr, 32);
        stride = width;
    }
    public int[] setupCanvas(int w, int h) {
        return setupCanvas(w, h, true);
    }
    /**
     * Turns the raster into a 32-bit drawing surface of w x h with one state slot and returns its
     * buffer; a matching surface is reused and refilled.
     */
    public int[] setupCanvas(int w, int h, boolean doFill) {
        dirty = true;
        filterPending = true;
        reportNotSolid = true;
        // The same size at depth 32 keeps the existing buffer.
        if (depth == 32 && width == w && height == h) {
            if (doFill) fill(true);
            return pixels;
        }
        // The canvas size is written to the blackboard and marked derived, so reconcileAttributes
        // keeps it.
        flags |= WIDTH_QUEUED_FLAG;
        flags |= HEIGHT_QUEUED_FLAG;
        singleStateBuffer = true;
        depth = setIntAttr(depthAttr, 32);
        stride = width = setIntAttr(widthAttr, w);
        height = setIntAttr(heightAttr, h);
        allocateBuffer(doFill);
        return pixels;
    }
    public void runFilter() {
        filterPending = true;
    }
    /**
     * Keeps the root's output buffer the size of the raster and, when .makeJavaImage is "true",
     * publishes an animated MemoryImageSource image over it at .javaImage.
     */
    private void setupJavaImage() {
        force32bit();
        int len = stride * height;
        if (outputBuffer == null || outputBuffer.length != len ||
        (getStringAttr(makeJavaImageAttr) == "true" &&
        blackboard.getGlobal(javaImageAttr, null) != javaImage)) {
            outputBuffer = new int[len];
            // -1 sets every bit, so the new buffer starts as opaque white.
            for (int i = 0; i < len; i++) outputBuffer[i] = -1;
            // The image is animated with full-buffer updates; render calls newPixels after each
            // frame.
            if (getStringAttr(makeJavaImageAttr) == "true") {
                memoryImageSource = new MemoryImageSource(width, height,
                    ColorModel.getRGBdefault(), outputBuffer, 0, stride);
                memoryImageSource.setAnimated(true);
                memoryImageSource.setFullBufferUpdates(true);
                blackboard.setGlobal(javaImageAttr,
                    javaImage = Toolkit.getDefaultToolkit().createImage(
                    memoryImageSource));
            }
        }
        // Turning .makeJavaImage off drops the image and publishes the empty string in its place.
        if (getStringAttr(makeJavaImageAttr) != "true" &&
        (blackboard.getGlobal(javaImageAttr, null) != "" || javaImage != null)) {
            memoryImageSource = null;
            javaImage = null;
            blackboard.setGlobal(javaImageAttr, "");
        }
    }
    /**
     * Opens an image three ways: a doc containing ':' as an absolute URL, a base of the form
     * class:Name/dir as a class resource, or doc relative to base as a URL.
     */
    private Image openImage(String base, String doc)
    throws MesonException {
        Toolkit tk = Toolkit.getDefaultToolkit();
        URL u;
        try {
           if(doc.indexOf(":") >= 0) {
            debugSource = doc;
            return tk.getImage(new URL(doc));
           }
           // For base "class:Foo/img" and doc "a.png", substring(6) skips the prefix, giving class
           // Foo and resource "img/a.png"; without a path part the resource is just doc.
           if(base.startsWith("class:")) {
              // Handle image as resource instead of URL
              int slashIndex=base.indexOf('/');
              String className;
              String resourceName;
              if(slashIndex<0)
                className=base.substring(6);
              else
                className=base.substring(6,slashIndex);
              if(slashIndex<0 || slashIndex+1>=base.length())
                resourceName=doc;
              else
                resourceName=base.substring(slashIndex+1)+"/"+doc;
              
              debugSource=className+"["+resourceName+"]";
              // A resource read before is served from the cache without reading again.
              Image img=(Image)imageResourceCache.get(debugSource);
              if(img!=null) return img;
              
              Class c=Class.forName(className);
              InputStream is=c.getResourceAsStream(resourceName);
              if(is!=null) {
                try {
                ByteArrayOutputStream byteBuffer=
                      new ByteArrayOutputStream(1024);
                // The resource is copied byte by byte into memory and decoded by the toolkit from
                // that array.
                int b;
                while((b=is.read())!=-1) byteBuffer.write(b);
                
                img=tk.createImage(byteBuffer.toByteArray());
                imageResourceCache.put(debugSource,img);
                return img;
                } finally {
                  is.close();
                }
              } else {
                // A missing resource is reported, then base is tried as a URL below.
                System.err.println("Failed to locate "+doc+" from "+base+" as resource, trying as URL.");
              }
           }
           
           // doc is resolved relative to base, so base must be a valid URL itself.
           u = new URL(new URL(base), doc);
           debugSource = u.toString();
           return tk.getImage(u);
        } catch (MalformedURLException ex) {
            throw new MesonException("Trying to open " + doc + " from " + base,
                ex);
        } catch (IOException iex) {
            throw new MesonException("Trying to open " + doc + " from " + base,
                iex);
        } catch (ClassNotFoundException cnfe) {
          throw new MesonException("Trying to open " + doc + " from " + base,
            cnfe);
        }
    }
    /**
     * Fills the buffer with solidColor, premultiplied when not opaque and packed at depth 16, runs
     * the .draw hook, then fades a softEdge border at depth 32; the argument controls whether
     * PIXEL_ALPHA_FLAG is updated.
     */
    public void fill(boolean setPixelAlphaFlag) {
        int c, alpha;
        int ca, baseC = solidColor == null ? 0 : solidColor.intValue();
        c = baseC;
        // An opaque color clears the alpha flag; any other is premultiplied and sets it.
        if ((c & 0xFF000000) == 0xFF000000) {
            if (setPixelAlphaFlag) flags &= ~PIXEL_ALPHA_FLAG;
        } else {
            c = preMultiply(c);
            if (setPixelAlphaFlag) flags |= PIXEL_ALPHA_FLAG;
        }
        // At depth 16 both pixels of each word take the same color.
        if (depth == 16) c = packCrCbPair(c, c);
        // fill by repeatedly doubling the already filled prefix
        int cleared, index, size;
        size = pixels.length;
        cleared = 1;
        index = 1;
        pixels[0] = c;
        size--;
        // For 10 ints: 1 filled, copies of 1, 2 and 4 reach 8, then the last copy adds the
        // remaining 2; log2(n) arraycopy calls in all.
        for (; cleared < size; cleared <<= 1) {
            System.arraycopy(pixels, 0, pixels, index, cleared);
            size -= cleared;
            index += cleared;
        }
        System.arraycopy(pixels, 0, pixels, index, size);
        // The .draw hook runs after the fill so custom drawing lands on top of the background.
        blackboard.invoke(drawAttr, this);
        // The soft edge ramps alpha over softEdge pixels from each side; a soft edge larger than
        // the raster is clamped to the smaller dimension.
        if (softEdge > 0 && depth == 32) {
            if (setPixelAlphaFlag) flags |= PIXEL_ALPHA_FLAG;
            if (softEdge > width || softEdge > height) softEdge =
                RasterGluon.fastMin(width, height);
            for (int i = 0; i < softEdge; i++) {
                // Row i of the top and bottom edges gets the color at alpha*(i+1)/(softEdge+1):
                // for softEdge 3 and opaque color, 63, 127 and 191.
                alpha = (baseC >>> 24) * (i + 1) / (softEdge + 1);
                ca = alpha << 24 |
                    alpha * ((baseC >> 16) & 0xFF) / 255 << 16 |
                    alpha * ((baseC >> 8) & 0xFF) / 255 << 8 |
                    alpha * (baseC & 0xFF) / 255;
                for (int x = 0, dest = i * stride;
                x < width; x++, dest++) pixels[dest] = ca;
                for (int x = 0, dest = (height - i - 1) * stride;
                x < width; x++, dest++) pixels[dest] = ca;
            }
            // Columns then scale each pixel's existing alpha by the same ramp, so corners fade in
            // both directions.
            for (int i = 0; i < softEdge; i++) {
                alpha = 255 * (i + 1) / (softEdge + 1);
                for (int y = 0; y < height; y++) {
                    int dest = y * stride;
                    c = pixels[dest + i] >>> 24;
                    pixels[dest + i] = pixels[dest + width - 1 - i] =
                        preMultiply((c * alpha) >> 8, baseC);
                }
            }
        }
    }
    /**
     * Gathers dirty rectangles from this raster and its descendants into dirtyRects, merging
     * overlaps, and resets each reported rectangle to empty.
     */
    private void collectDirtyRects(FastVector dirtyRects, boolean force) {
        String dirtyState;
        // Forcing marks this raster "_CHILDREN", which makes its children report as well.
        if (force) blackboard.setGlobal(dirtyStateAttr, (dirtyState = "_CHILDREN"));
        else dirtyState = getStringAttr(dirtyStateAttr);
        // A clean raster reports nothing of its own but still visits its children.
        if (dirtyState != "_CLEAN")
            for (int j = 0; j < dirtyRectList.size(); j++) {
                Rectangle r = (Rectangle) dirtyRectList.get(j);
                addDirtyRect(r, dirtyRects);
                r.setBounds(0, 0, 0, 0);
        }
        // A child's own rectangles are forced only when this raster is marked "_CHILDREN".
        FastVector children = getVectorAttr(childrenAttr);
        for (int i = 0; i < children.size(); i++) {
            String s = (String) children.get(i);
            MesonRaster raster = (MesonRaster) blackboard.getGlobal(
                blackboard.newStringPair(s, ".javaRaster"), MesonRaster.class);
            if (raster != null) raster.collectDirtyRects(dirtyRects,
                (dirtyState == "_CHILDREN"));
        }
    }

    public boolean willRunFilter() {return filterPending;}
    private float[] xBuffer, yBuffer, uBuffer, vBuffer, texelBuffer,
        patchTexelBuffer;
    private int[] vertexOrder;
    /**
     * Draws the tree: the root (null parent) prepares its output buffer and dirty list, every
     * visible raster runs its pending filter, rebuilds its composite state slot and draws itself
     * into the root buffer, then recurses into children by ascending layer.
     */
    void render(MesonRaster parent, FastVector dirtyRects) throws MesonException {
        double startTime = blackboard.getTimeMicros();
        if (parent == null) {
            // An empty root draws nothing and invokes no .clearDirty.
            if (width == 0 || height == 0) return;
            setupJavaImage();
            // The root reuses the .dirtyRects vector as its output list.
            dirtyRects = getVectorAttr(dirtyRectsAttr);
            dirtyRects.clear();
            // With a GL hook or a root not marked clean the whole raster counts as dirty;
            // otherwise dirty areas are collected from the tree.
            if (findGlHook() != null || getStringAttr(dirtyStateAttr) != "_CLEAN") {
                int drawWidth = width;
                int drawHeight = height;
                if (0 != (flags & NINE_PATCH_FLAG)) {
                    drawWidth = patchDrawWidth;
                    drawHeight = patchDrawHeight;
                }
                dirtyRects.add(new Rectangle(0, 0, drawWidth, drawHeight));
                blackboard.setGlobal(dirtyStateAttr, "_CLEAN");
            } else collectDirtyRects(dirtyRects, false);
        }
        if (getStringAttr(absVisibleAttr) == "true") {
            // The filter is cleared before running, so a filter that calls runFilter schedules
            // another run next frame.
            if (filterPending) {
                filterPending = false;
                Runnable f = (Runnable) blackboard.getGlobal(javaFilterAttr,
                    Runnable.class);
                if (f != null) f.run();
            }
            FastVector children = getVectorAttr(childrenAttr);
            if (pixels != null) {
                // The composite slot starts as a copy of the slot for state 0, then each area in a
                // later state copies its rectangle from that state's slot: an area in state 2
                // reads from slot 3.
                if (!singleStateBuffer && stateIndices.size() > 1) {
                    int sh = stride * height;
                    System.arraycopy(pixels, sh, pixels, 0, sh);
                    FastVector areas = getVectorAttr(areasAttr);
                    for (int i = 0; i < areas.size(); i++) {
                        String s = (String) areas.get(i);
                        // Unknown state names count as state 0 and are skipped.
                        Integer si = (Integer) stateIndices.get(getObjStringAttr(s, ".state"));
                        int state = si == null ? 0 : si.intValue();
                        if (state <= 0) continue;
                        int slotOffset = sh * (state + 1);
                        int b = depth == 16 ? 2 : 1;
                        int x0 = getObjIntAttr(s, ".x");
                        int wide = getObjIntAttr(s, ".width");
                        int y0 = getObjIntAttr(s, ".y");
                        int y1 = y0 + getObjIntAttr(s, ".height");
                        // Area rectangles are clipped to the raster before copying.
                        if (x0 < 0) { wide += x0; x0 = 0; }
                        if (x0 + wide > width) wide = width - x0;
                        if (wide <= 0) continue;
                        if (y0 < 0) y0 = 0;
                        if (y1 >= height) y1 = height;
                        // At depth 16 a word holds two pixels, so column and width are halved.
                        if (depth == 16) { x0 >>= 1; wide >>= 1; }
                        for (int j = y0; j < y1; j++) System.arraycopy(pixels,
                            x0 + slotOffset + j * stride, pixels, x0 + j * stride, wide);
                    }
                    // Signals that this raster's own pixels changed this frame.
                    blackboard.setGlobal(dirtyBitsAttr, "_SELF");
                }
                // The root copies its pixels straight into the output buffer, or hands them to the
                // GL hook.
                if (parent == null) {
                    if(findGlHook() != null) {
                        findGlHook().display(this,0,0,0,1.0f,255, this, true, null);
                    } else {
                        System.arraycopy(pixels, 0, outputBuffer, 0, stride * height);
                    }
                } else {
                    // .absAlpha of 1.0 maps to 255, and larger values are capped there; zero skips
                    // drawing.
                    int alpha = RasterGluon.fastMin(255, RasterGluon.fastRound(255 *
                        getDoubleAttr(absAlphaAttr)));
                    if (alpha > 0) {
                        int clip[] = null;
                        FastVector cv = getVectorAttr(clipAttr);
                        // A four-entry .clip becomes x0, x1, y0, y1 in the parent's pixels.
                        if (cv.size() == 4) {
                            clip = new int[4];
                            double clx = ((Double) blackboard.evaluate(cv.get(0),
                                Double.class)).doubleValue();
                            double cly = ((Double) blackboard.evaluate(cv.get(1),
                                Double.class)).doubleValue();
                            double clw = ((Double) blackboard.evaluate(cv.get(2),
                                Double.class)).doubleValue();
                            double clh = ((Double) blackboard.evaluate(cv.get(3),
                                Double.class)).doubleValue();
                            clip[0] = RasterGluon.fastRound(clx);
                            clip[1] = RasterGluon.fastRound(clx + clw);
                            clip[2] = RasterGluon.fastRound(cly);
                            clip[3] = RasterGluon.fastRound(cly + clh);
                        }
                        FastVector offsets = getVectorAttr(offsetsAttr);
                        // .offsets holds x,y pairs, one drawn copy each, with optional per-copy
                        // angles, scales and alphas; copies beyond those lists use no rotation,
                        // scale 1 and the raster's alpha.
                        if (offsets.size() > 0) {
                            FastVector angles = getVectorAttr(anglesAttr);
                            FastVector scales = getVectorAttr(scalesAttr);
                            FastVector alphas = getVectorAttr(alphasAttr);
                            // One dirty rectangle is kept per copy, grown as needed.
                            if (offsets.size() >> 1 >= dirtyRectList.size()) 
                                for (int i = dirtyRectList.size();
                                i < offsets.size() >> 1; i++)
                                dirtyRectList.add(i, new Rectangle(0, 0, 0, 0));
                            float x = getFloatAttr(absXAttr);
                            float y = getFloatAttr(absYAttr);
                            boolean hasAngles = angles.size() > 0;
                            boolean hasScales = scales.size() > 0;
                            boolean hasAlphas = alphas.size() > 0;
                            // Axis-aligned drawing is allowed only when no copy is rotated or
                            // scaled.
                            boolean db = !hasAngles && !hasScales &&
                                getStringAttr(displayBasisAttr) == "true";
                            int _alpha = alpha;
                            // With per-copy alphas the uncapped raster alpha is the base and each
                            // copy's product is capped at 255.
                            if (hasAlphas) alpha =
                                RasterGluon.fastRound(255 * getDoubleAttr(absAlphaAttr));
                            for (int i = 0, j = 0; i < offsets.size() - 1; i += 2, j++) {
                                float xx = ((Double) blackboard.evaluate(offsets.get(i),
                                    Double.class)).floatValue();
                                // A NaN coordinate hides that copy.
                                if (Float.isNaN(xx)) continue;
                                float yy = ((Double) blackboard.evaluate(offsets.get(i + 1),
                                    Double.class)).floatValue();
                                if (Float.isNaN(yy)) continue;
                                float angle = (hasAngles && j < angles.size()) ?
                                    ((Double) blackboard.evaluate(angles.get(j),
                                    Double.class)).floatValue() : 0.0f;
                                float scale = (hasScales && j < scales.size()) ?
                                    ((Double) blackboard.evaluate(scales.get(j),
                                    Double.class)).floatValue() : 1.0f;
                                if (hasAlphas && j < alphas.size())
                                    _alpha = RasterGluon.fastMin(255, RasterGluon.fastRound(
                                        (alpha * ((Double) blackboard.evaluate(alphas.get(j),
                                        Double.class)).doubleValue())));
                                else _alpha = alpha;
                                drawWithBasis(x + xx, y + yy,
                                    angle, scale, _alpha, parent, clip,
                                    (Rectangle) dirtyRectList.get(i >> 1),
                                    dirtyRects, db);
                            }
                        } else drawWithBasis(getFloatAttr(absXAttr),
                            getFloatAttr(absYAttr), 0f, 1f, alpha, parent, clip,
                            (Rectangle) dirtyRectList.get(0),
                            dirtyRects, getStringAttr(displayBasisAttr) == "true");
                    }
                }
            }
            // Children draw into the root's buffer. Each pass draws children at the current layer
            // and finds the smallest layer above it, starting from 0: layers {2, 0, 1, -1} draw in
            // order 0, 1, 2 and -1 is not drawn; equal layers keep list order.
            MesonRaster p = (parent == null) ? this : parent;
            double layer, nextLayer = 0;
            do {
                layer = nextLayer;
                nextLayer = Double.POSITIVE_INFINITY;
                for (int i = 0; i < children.size(); i++) {
                    String s = (String) children.get(i);
                    double l = getObjDoubleAttr(s, ".layer");
                    if (l == layer) {
                        MesonRaster raster =
                            (MesonRaster) blackboard.getGlobal(
                            blackboard.newStringPair(s, ".javaRaster"),
                            MesonRaster.class);
                        if (raster != null)
                            raster.render(p, dirtyRects);
                    } else if (l > layer && l < nextLayer) nextLayer = l;
                }
            } while (nextLayer != Double.POSITIVE_INFINITY);
        }
        // The root clears dirty state once the whole tree has drawn.
        if (parent == null) blackboard.invoke(clearDirtyAttr, "");
        if (memoryImageSource != null) {
            // For 16-bit displays the low three bits of each channel are diffused to neighbours
            // before the image is shown; pixels equal to the solid color are left alone.
            if (getStringAttr(ditherAttr) == "true" && blackboard.getGlobal(
            "Meson.displayDepth", String.class) == "16") {
                // error diffusion of the low bits for 16-bit displays
                int skipColor = -1;
                // Without a solid color -1 is compared, so only pixels equal to -1 are skipped.
                if (solidColor != null) skipColor = solidColor.intValue();
                int current = outputBuffer[0];
                int belowLeft = outputBuffer[stride - 1];
                for (int i = 0; i < outputBuffer.length - stride - 1; i++) {
                    int next = outputBuffer[i + 1];
                    int below = outputBuffer[i + stride];
                    if (current != skipColor) {
                        // err holds each channel's low three bits; about 7/16 goes right, 5/16
                        // below and the remainder below-left.
                        int err = (current & 0x70707);
                        int e7 = ((err * 7) + 0x90909) >> 4 & 0x70707;
                        int e5 = ((err * 5) + 0x90909) >> 4 & 0x70707;
                        int e3 = err - (e5 + e7);
                        next = addPackedPixels(next, e7);
                        belowLeft = addPackedPixels(belowLeft, e3);
                        below = addPackedPixels(below, e5);
                        // The current pixel keeps only its high bits once its error is passed on.
                        outputBuffer[i] = (~0x70707 & current);
                        outputBuffer[i + stride - 1] = belowLeft;
                    }
                    current = next;
                    belowLeft = below;
                }
            }
            // Tells the AWT image the whole output buffer changed.
            memoryImageSource.newPixels();
        }
        // Only root renders are timed, so nested renders do not count twice.
        if (parent == null) rasterTime = Blackboard.mix(rasterTime,
            blackboard.getTimeMicros() - startTime);
    }
    /**
     * Adds two pixels channel by channel with saturation at 0xFF; red and blue add together in one
     * masked sum, green separately with src0's alpha kept.
     */
    private static int addPackedPixels(int src0, int src1) {
        int br, g;
        br = (src0 & 0xFF00FF) + (src1 & 0xFF00FF);
        g = (src0 & 0xFF00FF00) + (src1 & 0xFF00);
        // A carry out of a lane saturates it: blue 0xFE plus 0x03 makes 0x101, which becomes 0xFF.
        if ((br & 0x100) == 0x100) br = ((br & 0x1FF0000) | 0xFF);
        if ((g & 0x10000) == 0x10000) g = ((src0 & 0xFF000000) | 0xFF00);
        if ((br & 0x1000000) == 0x1000000) br = ((br & 0xFF) | 0xFF0000);
        return br | g;
    }
    /**
     * Adds a copy of r to v, merging it with overlapping entries; empty rectangles are ignored.
     */
    private static void addDirtyRect(Rectangle r, FastVector v) {
        int i, j;
        if (r.width == 0 || r.height == 0) return;
        for (i = 0; i < v.size(); i++) {
            Rectangle q = (Rectangle) v.get(i);
            // The first overlap is combined with r and the union re-added through recursion, so a
            // union that now covers further entries merges with them too.
            if (r.intersects(q)) {
                for (j = i; j < v.size() - 1; j++)
                    v.add(j, v.get(j + 1));
                v.setSize(v.size() - 1);
                addDirtyRect(r.union(q), v);
                return;
            }
        }
        v.add(new Rectangle(r.x, r.y, r.width, r.height));
    }
    /**
     * Draws the raster into the parent's output buffer at an integer offset without
     * transformation, clipping to the parent and clip; otherwise it delegates to drawTransformed.
     * The destination is opaque RGB and the source is premultiplied.
     */
    private void drawWithBasis(float atXf, float atYf, float atAngle,
        float atScale, int alpha, MesonRaster parent, int[] clip, Rectangle
        lastDirtyRect, FastVector dirtyRects, boolean displayBasis) {
        if(findGlHook() != null) {
            findGlHook().display(this, atXf, atYf, atAngle, atScale, alpha, parent,
                displayBasis, clip);
            return;
        }
        // Nine-patches always go through the transformed path, which stretches them.
        if (displayBasis && (flags & NINE_PATCH_FLAG) != NINE_PATCH_FLAG) {
            int atX = (int) atXf, atY = (int) atYf;
            int x0 = RasterGluon.fastMax(atX, 0);
            int x1 = RasterGluon.fastMin(atX + width, parent.width);
            int y0 = RasterGluon.fastMax(atY, 0);
            int y1 = RasterGluon.fastMin(atY + height, parent.height);
            if (clip != null) {
                x0 = RasterGluon.fastMax(x0, clip[0]);
                x1 = RasterGluon.fastMin(x1, clip[1]);
                y0 = RasterGluon.fastMax(y0, clip[2]);
                y1 = RasterGluon.fastMin(y1, clip[3]);
            }
            // The bounds are recorded even when empty; addDirtyRect ignores empty rectangles.
            lastDirtyRect.setBounds(x0, y0, x1 - x0, y1 - y0);
            if (getStringAttr(dirtyStateAttr) != "_CLEAN")
                addDirtyRect(lastDirtyRect, dirtyRects);
            if (x0 >= x1 || y0 >= y1) return;
            boolean yieldLots = IS_MAC_OS;
            boolean hasPixelAlpha = PIXEL_ALPHA_FLAG ==
                (flags & PIXEL_ALPHA_FLAG);
            int[] pob = parent.outputBuffer;
            int[] fil = pixels;
            int r, g, b, beta, src0, src1, dstRow;
            // Opaque pixels at full alpha are copied with the alpha byte forced to 0xFF.
            if (depth == 32 && alpha == 0xFF && !hasPixelAlpha) {
                for (int y = y0; y < y1; y++) {
                    if (yieldLots) Thread.yield();
                    src0 = (y - atY) * stride - atX;
                    dstRow = y * parent.stride;
                    for (int x = x0; x < x1; x++) pob[dstRow + x] =
                        0xFF000000 | fil[src0 + x];
                }
            } else if (depth == 32 && alpha == 0xFF) {
                for (int y = y0; y < y1; y++) {
                    if (yieldLots) Thread.yield();
                    src0 = (y - atY) * stride - atX;
                    dstRow = y * parent.stride;
                    for (int x = x0; x < x1; x++) {
                        src1 = fil[src0 + x];
                        beta = src1 >>> 24;
                        if (beta != 0) {
                            int c0 = pob[dstRow + x];
                            beta = 0xFF - beta;
                            r = ((beta * ((c0 >> 16) & 0xFF)) >> 8) +
                                ((src1 >> 16) & 0xFF);
                            g = ((beta * ((c0 >> 8) & 0xFF)) >> 8) +
                                ((src1 >> 8) & 0xFF);
                            b = ((beta * (c0 & 0xFF)) >> 8) +
                                (src1 & 0xFF);
                            if (r > 255) System.err.println(
                                ((c0 >> 16) & 0xFF) + " " +
                                ((src1 >> 16) & 0xFF) + " " + beta
                                );
                            pob[dstRow + x] =
                                0xFF000000 | (r << 16) |
                                (g << 8) | b;
                        }
                    }
                }
            } else if (depth == 32) {
                for (int y = y0; y < y1; y++) {
                    if (yieldLots) Thread.yield();
                    src0 = (y - atY) * stride - atX;
                    dstRow = y * parent.stride;
                    for (int x = x0; x < x1; x++) {
                        src1 = fil[src0 + x];
                        beta = ((src1 >>> 24) * alpha) >> 8;
                        if (beta != 0) {
                            int c0 = pob[dstRow + x];
                            beta = 0xFF - beta;
                            r = (((c0 >> 16) & 0xFF) * beta +
                                ((src1 >> 16) & 0xFF) * alpha) >> 8;
                            g = (((c0 >> 8) & 0xFF) * beta +
                                ((src1 >> 8) & 0xFF) * alpha) >> 8;
                            b = ((c0 & 0xFF) * beta +
                                (src1 & 0xFF) * alpha) >> 8;
                            pob[dstRow + x] =
                                0xFF000000 | (r << 16) | (g << 8) | b;
                        }
                    }
                }
            } else {
                // The packed 16- and 8-bit paths have no per-pixel alpha. read tracks whether x is
                // the left pixel of a pair, which needs a fresh word; depth 8 reads each pixel.
                beta = 0xFF - alpha;
                for (int y = y0; y < y1; y++) {
                    if (yieldLots) Thread.yield();
                    src0 = (y - atY) * stride;
                    dstRow = y * parent.stride;
                    // At an odd source column the word is preloaded so the first pixel reads its
                    // right half.
                    boolean read = ((x0 - atX) & 1) == 0;
                    int buffer = read || depth == 8 ? 0 : fil[src0 + ((x0 - atX) >> 1)];
                    for (int x = x0; x < x1; x++) {
                        if (depth == 8) src1 = getPixel(x - atX, y - atY);
                        else if (read) {
                            buffer = fil[src0 + ((x - atX) >> 1)];
                            src1 = unpackCrCbPixel(buffer, true);
                        } else src1 = unpackCrCbPixel(buffer, false);
                        read = !read;
                        int c0 = pob[dstRow + x];
                        if (alpha == 0xFF) {
                            r = (src1 >> 16) & 0xFF;
                            g = (src1 >> 8) & 0xFF;
                            b = (src1) & 0xFF;
                        } else {
                            r = (((c0 >> 16) & 0xFF) * beta +
                                ((src1 >> 16) & 0xFF) * alpha) >> 8;
                            g = (((c0 >> 8) & 0xFF) * beta +
                                ((src1 >> 8) & 0xFF) * alpha) >> 8;
                            b = ((c0 & 0xFF) * beta +
                                (src1 & 0xFF) * alpha) >> 8;
                        }
                        pob[dstRow + x] = 0xFF000000 | (r << 16) |
                            (g << 8) | b;
                    }
                }
            }
        } else {
            drawTransformed(atXf, atYf, atAngle, atScale, alpha, parent, clip,
                lastDirtyRect, dirtyRects);
        }
    }

    /**
     * Draws the raster through the 2x2 basis w00..w11 combined with an angle and scale about the
     * anchor, rasterising the resulting quad scanline by scanline with affine texture coordinates;
     * nine-patches map those coordinates through their stretch regions.
     */
    private void drawTransformed(float atX, float atY, float atAngle,
        float atScale, int alpha, MesonRaster parent, int[] clip, Rectangle
        lastDirtyRect, FastVector dirtyRects) {
        boolean p9 = (flags & NINE_PATCH_FLAG) == NINE_PATCH_FLAG;
        float w00 = getFloatAttr(transformW00Attr);
        float w01 = getFloatAttr(transformW01Attr);
        float w10 = getFloatAttr(transformW10Attr);
        float w11 = getFloatAttr(transformW11Attr);
        // A point p maps to at + W(anchor + M(p - anchor)), so rotation and scale pivot on the
        // anchor in the raster's own coordinates.
        if (atAngle != 0.0f) {
            double a = atAngle * 0.017453292519943295; // degrees->radians
            float ca = atScale * (float) Math.cos(a);
            float sa = atScale * (float) Math.sin(a);
            float anchorX = getFloatAttr(anchorXAttr);
            float anchorY = getFloatAttr(anchorYAttr);
            float m00 = ca;
            float m01 = -sa;
            float m02 = (-anchorX * m00 - anchorY * m01);
            float m10 = sa;
            float m11 = ca;
            float m12 = (-anchorX * m10 - anchorY * m11);
            float _w00 = w00, _w01 = w01, _w02 = atX, _w10 = w10, _w11 = w11, _w12 = atY;
            w00 = _w00 * m00 + _w01 * m10;
            w01 = _w00 * m01 + _w01 * m11;
            atX = _w00 * m02 + _w01 * m12 + _w02 + anchorX * _w00 + anchorY * _w01;
            w10 = _w10 * m00 + _w11 * m10;
            w11 = _w10 * m01 + _w11 * m11;
            atY = _w10 * m02 + _w11 * m12 + _w12 + anchorX * _w10 + anchorY * _w11;
        } else if (atScale != 1.0f) {
            // Scale without rotation uses the same pivot with a diagonal M.
            float anchorX = getFloatAttr(anchorXAttr);
            float anchorY = getFloatAttr(anchorYAttr);
            float m00 = atScale;
            float m02 = (-anchorX * m00);
            float m11 = atScale;
            float m12 = (-anchorY * m11);
            float _w00 = w00, _w01 = w01, _w02 = atX, _w10 = w10, _w11 = w11, _w12 = atY;
            w00 = _w00 * m00;
            w01 = _w01 * m11;
            atX = _w00 * m02 + _w01 * m12 + _w02 + anchorX * _w00 + anchorY * _w01;
            w10 = _w10 * m00;
            w11 = _w11 * m11;
            atY = _w10 * m02 + _w11 * m12 + _w12 + anchorX * _w10 + anchorY * _w11;
        }
        // An identity basis without nine-patch falls back to the axis-aligned blit.
        if (!p9 && w00 == 1.0f && w11 == 1.0f && w01 == 0.0f && w10 == 0.0f) {
            drawWithBasis(atX, atY, 0.0f, 1.0f, alpha, parent, clip, lastDirtyRect,
                dirtyRects, true);
            return;
        }
        // Edges clamp rather than wrap, so a transformed copy has no texels from the opposite
        // side.
        wrapV = false;
        wrapU = false;
        boolean oversample = getStringAttr(oversampleAttr) == "true";
        boolean bilinear = getStringAttr(bilinearAttr) == "true";
        // Scratch arrays are allocated once per raster and reused on each draw.
        if (vertexOrder == null) {
            xBuffer = new float[4];
            yBuffer = new float[4];
            vertexOrder = new int[]{0, 1, 2, 3};
            uBuffer = new float[4];
            vBuffer = new float[4];
            texelBuffer = new float[4];
            patchTexelBuffer = new float[4];
        }
        float wf = width;
        float hf = height;
        float[] u = uBuffer;
        float[] v = vBuffer;
        // u runs from 0 to width-1 plus 1/(scaleX*width - 1); for width 100 and scaleX 2 that is
        // 99 + 1/199. u[0] and u[2] stay 0.
        u[1] = u[3] = wf - 1.0f + (width > 1 ? (1 / (getFloatAttr(scaleXAttr) * wf - 1.0f)) : 0);
        v[2] = v[3] = hf - 1.0f + (height > 1 ? (1 / (getFloatAttr(scaleYAttr) * hf - 1.0f)) : 0);
        float p9u0 = 0;
        float p9u1 = 0;
        float p9v0 = 0;
        float p9v1 = 0;
        float p9x0_over_p9u0 = 0;
        float p9x1_over_p9u1 = 0;
        float p9x01_over_p9u01 = 0;
        float p9y0_over_p9v0 = 0;
        float p9y1_over_p9v1 = 0;
        float p9y01_over_p9v01 = 0;
        float[] p9argb = null;
        boolean p9clear = false;
        // The quad takes the draw size while u and v still span the source, so u is split into
        // three linear pieces. Width 30, left 10, stored right 19 and draw width 60 give p9u0 =
        // 29*10/60 and p9u1 = 29*49/60, about 4.8 and 23.7.
        if (p9) {
            float wu = u[1];
            float hv = v[2];
            wf = patchDrawWidth;
            hf = patchDrawHeight;
            bilinear = true;
            p9u0 = wu * (patchLeft / wf);
            p9u1 = wu * ((wf - (width - patchRight)) / wf);
            p9v0 = hv * (patchTop / hf);
            p9v1 = hv * ((hf - (height - patchBottom)) / hf);
            // Ratios mapping each piece back to source columns and rows: the left piece scales to
            // 0..patchLeft, the middle to patchLeft..patchRight and the right to the remaining
            // columns.
            p9x0_over_p9u0 = patchLeft / p9u0;
            p9x1_over_p9u1 = (width - patchRight) / (wu - p9u1);
            p9x01_over_p9u01 = (patchRight - patchLeft) / (p9u1 - p9u0);
            p9y0_over_p9v0 = patchTop / p9v0;
            p9y1_over_p9v1 = (height - patchBottom) / (hv - p9v1);
            p9y01_over_p9v01 = (patchBottom - patchTop) / (p9v1 - p9v0);
            // A one-pixel middle is sampled once and reused for every middle sample.
            if (patchRight == patchLeft && patchBottom == patchTop) {
                p9argb = patchTexelBuffer;
                p9clear = !getTexel(patchLeft, patchTop, 0, p9argb);
            }
        }
        int[] pob = parent.outputBuffer;
        boolean yieldLots = IS_MAC_OS;
        // alphaF scales the accumulated bilinear color; 255 skips that multiply.
        float alphaF = alpha == 255 ? 1.0f : alpha / 255.0f;
        float[] xf = xBuffer;
        float[] yf = yBuffer;
        // The half-pixel shift puts the quad's edges on pixel centres.
        atX -= .5f;
        atY -= .5f;
        // Corner 0 is the origin, 1 the end of the x edge, 2 the end of the y edge and 3 the
        // opposite corner.
        xf[0] = atX;
        xf[1] = atX + w00 * wf;
        xf[2] = atX + w01 * hf;
        xf[3] = atX + w00 * wf + w01 * hf;
        yf[0] = atY;
        yf[1] = atY + w10 * wf;
        yf[2] = atY + w11 * hf;
        yf[3] = atY + w10 * wf + w11 * hf;
        // order the corners top to bottom
        int[] order = vertexOrder;
        for (int i = 0; i < 4; i++) {
            for (int j = i + 1; j < 4; j++) {
                if (yf[order[i]] > yf[order[j]]) {
                    int tmp = order[i];
                    order[i] = order[j];
                    order[j] = tmp;
                }
            }
        }
        int o0 = order[0];
        int o1 = order[1];
        int o2 = order[2];
        int o3 = order[3];
        // Corners on the same row are ordered left to right, so the first and last pairs start
        // from the left.
        if (yf[o0] == yf[o1] && xf[o0] > xf[o1]) {
            int tmp = o0;
            o0 = o1;
            o1 = tmp;
        }
        if (yf[o2] == yf[o3] && xf[o2] > xf[o3]) {
            int tmp = o2;
            o2 = o3;
            o3 = tmp;
        }
        // The first scanline below each corner belongs to its segment, and the rows are clamped to
        // the clipped parent.
        int y0 = RasterGluon.fastCeil(yf[o0]);
        int y1 = RasterGluon.fastCeil(yf[o1]);
        int y2 = RasterGluon.fastCeil(yf[o2]);
        int y3 = RasterGluon.fastCeil(yf[o3]);
        int parX0 = 0;
        int parY0 = 0;
        int parX1 = parent.width;
        int parY1 = parent.height;
        int parS = parent.stride;
        if (clip != null) {
            parX0 = RasterGluon.fastMax(0, clip[0]);
            parY0 = RasterGluon.fastMax(0, clip[2]);
            parX1 = RasterGluon.fastMin(parX1, clip[1]);
            parY1 = RasterGluon.fastMin(parY1, clip[3]);
        }
        if (y0 < parY0) y0 = parY0;
        if (y1 < parY0) y1 = parY0;
        if (y2 < parY0) y2 = parY0;
        if (y3 < parY0) y3 = parY0;
        if (y0 > parY1) y0 = parY1;
        if (y1 > parY1) y1 = parY1;
        if (y2 > parY1) y2 = parY1;
        if (y3 > parY1) y3 = parY1;
        // The dirty rectangle spans the quad's full x range and the clamped rows.
        float minX = xf[0];
        float maxX = minX;
        for (int i = 1; i < 4; i++) {
            float xx = xf[i];
            if (xx < minX) minX = xx;
            if (xx > maxX) maxX = xx;
        }
        lastDirtyRect.setBounds((int) minX, y0, 1 + (int) maxX - (int) minX, y3 - y0);
        if (getStringAttr(dirtyStateAttr) != "_CLEAN")
            addDirtyRect(lastDirtyRect, dirtyRects);
        int leftMid, rightMid;
        // The middle corner further left starts the left edge; the other one ends the right edge's
        // first piece.
        if (xf[o1] < xf[o2]) {
            leftMid = o1;
            rightMid = o2;
        } else {
            leftMid = o2;
            rightMid = o1;
        }
        float x0f = xf[o0];
        float y0f = yf[o0];
        float x1f = xf[o1];
        float y1f = yf[o1];
        float x2f = xf[o2];
        float y2f = yf[o2];
        // Twice the signed area of the triangle o0, o1, o2; zero means a degenerate quad and
        // nothing is drawn.
        float dX = (x1f - x2f) * (y0f - y2f) - (x0f - x2f) * (y1f - y2f);
        if (dX == 0.0f) return;
        float dx02 = (x2f - x0f) / dX;
        float dx12 = (x2f - x1f) / dX;
        float dy02 = (y0f - y2f) / dX;
        float dy12 = (y1f - y2f) / dX;
        float common = u[o2];
        float da12 = u[o1] - common;
        float da02 = u[o0] - common;
        // u and v are affine across the quad, so their per-pixel steps are constant, taken from
        // that triangle.
        float dudx = da12 * dy02 - da02 * dy12;
        // Half steps place the 2x2 oversampling points inside each pixel.
        float dudx_2 = 0.5f * dudx;
        float dudy_2 = 0.5f * (da12 * dx02 - da02 * dx12);
        common = v[o2];
        da12 = v[o1] - common;
        da02 = v[o0] - common;
        float dvdx = da12 * dy02 - da02 * dy12;
        float dvdx_2 = 0.5f * dvdx;
        float dvdy_2 = 0.5f * (da12 * dx02 - da02 * dx12);
        // The left edge starts at the first whole scanline, advanced from the top corner by the
        // fractional prestep.
        float yPrestep = (float) y0 - yf[o0];
        float uL = u[o0];
        float vL = v[o0];
        float xR;
        float xL = xR = xf[o0];
        float span = yf[leftMid] - yf[o0];
        float dxdyL, dvdyL, dudyL;
        if (span == 0.0f) {
            dxdyL = 0.0f;
            dvdyL = 0.0f;
            dudyL = 0.0f;
        } else {
            span = 1.0f / span;
            dudyL = (u[leftMid] - uL) * span;
            dvdyL = (v[leftMid] - vL) * span;
            dxdyL = (xf[leftMid] - xL) * span;
            uL += yPrestep * dudyL;
            vL += yPrestep * dvdyL;
            xL += yPrestep * dxdyL;
        }
        // The right edge carries only x; texture coordinates follow the left edge.
        span = yf[rightMid] - yf[o0];
        float dxdyR;
        if (span == 0.0f) dxdyR = 0.0f;
        else {
            dxdyR = (xf[rightMid] - xR) / span;
            xR += yPrestep * dxdyR;
        }
        int yLo = y0;
        int yHi = y1;
        int nsamp = oversample ? 4 : 1;
        // Nearest sampling truncates, so half a texel is added to round.
        if (!bilinear) {
            uL += 0.5f;
            vL += 0.5f;
        }
        // Three bands: top corner to the first middle corner, middle to middle, and second middle
        // to the bottom corner; after each band the edge that reached a middle corner is restarted
        // toward corner 3.
        for (int phase = 0; phase < 3; phase++) {
            for (int y = yLo; y < yHi; y++) {
                if (yieldLots) Thread.yield();
                // Span ends are pixel-centre aligned and clamped to the clipped parent, and u and
                // v are stepped to the first pixel.
                int xLi = RasterGluon.fastCeil(xL);
                int xRi = RasterGluon.fastCeil(xR);
                if (xLi < parX0) xLi = parX0;
                float xPrestep = xLi - xL;
                float ui = uL + dudx * xPrestep;
                float vi = vL + dvdx * xPrestep;
                if (xRi > parX1) xRi = parX1;
                int dstRow = y * parS;
                if (bilinear) for (int x = xLi; x < xRi; x++) {
                    float af = 0.0f;
                    float rf = 0.0f;
                    float gf = 0.0f;
                    float bf = 0.0f;
                    // Sample 0 is the base point, 1 adds half a pixel in x, 2 half in y and 3
                    // both.
                    for (int s = 0; s < nsamp; s++) {
                        float uf = ui;
                        float vf = vi;
                        if (1 == (s & 1)) {
                            uf += dudx_2;
                            vf += dvdx_2;
                        }
                        if (2 == (s & 2)) {
                            uf += dudy_2;
                            vf += dvdy_2;
                        }
                        // Nine-patch coordinates map piecewise; a sample counts as middle only
                        // when it lies in both centre ranges.
                        if (p9) {
                            boolean middle = false;
                            if (uf < p9u0) uf = p9x0_over_p9u0 * uf;
                            else if (uf > p9u1) uf = patchRight +
                                p9x1_over_p9u1 * (uf - p9u1);
                            else {
                                uf = patchLeft +
                                    p9x01_over_p9u01 * (uf - p9u0);
                                middle = true;
                            }
                            if (vf < p9v0) {
                                vf = p9y0_over_p9v0 * vf;
                                middle = false;
                            } else if (vf > p9v1) {
                                vf = patchBottom +
                                    p9y1_over_p9v1 * (vf - p9v1);
                                middle = false;
                            } else vf = patchTop +
                                p9y01_over_p9v01 * (vf - p9v0);
                            if (p9argb != null && middle) {
                                if (!p9clear) {
                                    af += p9argb[0];
                                    rf += p9argb[1];
                                    gf += p9argb[2];
                                    bf += p9argb[3];
                                }
                            } else if (getTexel(uf, vf, 0, texelBuffer)) {
                                af += texelBuffer[0];
                                rf += texelBuffer[1];
                                gf += texelBuffer[2];
                                bf += texelBuffer[3];
                            }
                        } else if (getTexel(uf, vf, 0, texelBuffer)) {
                            af += texelBuffer[0];
                            rf += texelBuffer[1];
                            gf += texelBuffer[2];
                            bf += texelBuffer[3];
                        }
                    }
                    // Oversampling sums four samples, so they are quartered.
                    if (af > 0.0f) {
                        if (oversample) {
                            af *= 0.25f;
                            rf *= 0.25f;
                            gf *= 0.25f;
                            bf *= 0.25f;
                        }
                        int idx = x + dstRow;
                        int r, g, b;
                        // Opaque samples at full alpha are written directly.
                        if (alpha == 0xFF && af == 255) {
                            r = (int) rf;
                            g = (int) gf;
                            b = (int) bf;
                        } else {
                            int dstPix = pob[dstRow + x];
                            if (alpha != 0xFF) {
                                af *= alphaF;
                                rf *= alphaF;
                                gf *= alphaF;
                                bf *= alphaF;
                            }
                            // 0.00392156 is 1/255, turning the remaining coverage into a blend
                            // factor for the destination.
                            float beta = (255.0f - af) * 0.00392156f;
                            r = (int) (((dstPix >> 16) & 0xFF) * beta + rf);
                            g = (int) (((dstPix >> 8) & 0xFF) * beta + gf);
                            b = (int) ((dstPix & 0xFF) * beta + bf);
                        }
                        pob[dstRow + x] =
                            0xFF000000 | (r << 16) | (g << 8) | b;
                    }
                    ui += dudx;
                    vi += dvdx;
                } else for (int x = xLi; x < xRi; x++) {
                    int argb;
                    // Nearest oversampling sums four pixels in two packed lanes, quartered before
                    // summing for alpha and green and after for red and blue; samples outside the
                    // raster add nothing while the divisor stays four.
                    if (oversample) {
                        int ag = 0;
                        int rb = 0;
                        for (int s = 0; s < nsamp; s++) {
                            float uf = ui;
                            float vf = vi;
                            if (1 == (s & 1)) {
                                uf += dudx_2;
                                vf += dvdx_2;
                            }
                            if (2 == (s & 2)) {
                                uf += dudy_2;
                                vf += dvdy_2;
                            }
                            int px = (int) uf;
                            int py = (int) vf;
                            if (px < 0 || px >= width || py < 0 || py >= height)
                                continue;
                            int argb1 = getPixel(px, py);
                            ag += (argb1 >> 2) & 0x3fc03fc0;
                            rb += argb1 & 0xff00ff;
                        }
                        argb = ag & ~0xff00ff | ((rb >> 2) & 0xff00ff);
                    } else argb = getPixel((int) ui, (int) vi);
                    // Transparent results are skipped; the blend branches match drawWithBasis.
                    if ((argb & 0xFF000000) != 0) {
                        if (alpha == 0xFF && (argb & 0xFF000000) == 0xFF000000)
                            pob[dstRow + x] = argb;
                        else if (alpha == 0xFF) {
                            int beta = argb >>> 24;
                            if (beta != 0) {
                                int c0 = pob[dstRow + x];
                                beta = 0xFF - beta;
                                int r = (beta * ((c0 >> 16) & 0xFF) >> 8) +
                                    ((argb >> 16) & 0xFF);
                                int g = (beta * ((c0 >> 8) & 0xFF) >> 8) +
                                    ((argb >> 8) & 0xFF);
                                int b = (beta * (c0 & 0xFF) >> 8) + (argb & 0xFF);
                                pob[dstRow + x] =
                                    0xFF000000 | (r << 16) | (g << 8) | b;
                            }
                        } else {
                            int beta = ((argb >>> 24) * alpha) >> 8;
                            if (beta != 0) {
                                int c0 = pob[dstRow + x];
                                beta = 0xFF - beta;
                                int r = (((c0 >> 16) & 0xFF) * beta +
                                    ((argb >> 16) & 0xFF) * alpha) >> 8;
                                int g = (((c0 >> 8) & 0xFF) * beta +
                                    ((argb >> 8) & 0xFF) * alpha) >> 8;
                                int b = ((c0 & 0xFF) * beta +
                                    (argb & 0xFF) * alpha) >> 8;
                                pob[dstRow + x] =
                                    0xFF000000 | (r << 16) | (g << 8) | b;
                            }
                        }
                    }
                    ui += dudx;
                    vi += dvdx;
                }
                uL += dudyL;
                vL += dvdyL;
                xL += dxdyL;
                xR += dxdyR;
            }
            // When the left edge ended at a middle corner, it restarts from there toward corner 3
            // with fresh gradients and a new prestep.
            if ((phase == 0 && leftMid == o1) ||
                (phase == 1 && leftMid == o2)) {
                float yPrestep1 = (float) yHi - yf[leftMid];
                uL = u[leftMid];
                vL = v[leftMid];
                xL = xf[leftMid];
                float span1 = yf[o3] - yf[leftMid];
                if (span1 == 0.0f) {
                    dxdyL = 0.0f;
                    dvdyL = 0.0f;
                    dudyL = 0.0f;
                } else {
                    span1 = 1.0f / span1;
                    dudyL = (u[o3] - uL) * span1;
                    dvdyL = (v[o3] - vL) * span1;
                    dxdyL = (xf[o3] - xL) * span1;
                    uL += yPrestep1 * dudyL;
                    vL += yPrestep1 * dvdyL;
                    xL += yPrestep1 * dxdyL;
                }
                if (!bilinear) {
                    uL += 0.5f;
                    vL += 0.5f;
                }
            } else if ((phase == 0 && rightMid == o1) ||
                (phase == 1 && rightMid == o2)) {
                float yPrestep1 = (float) yHi - yf[rightMid];
                xR = xf[rightMid];
                float span1 = yf[o3] - yf[rightMid];
                if (span1 == 0.0f) dxdyR = 0.0f;
                else {
                    span1 = 1.0f / span1;
                    dxdyR = (xf[o3] - xR) * span1;
                    xR += yPrestep1 * dxdyR;
                }
            }
            // The next band spans the next pair of corner rows.
            if (phase == 0) {
                yLo = y1;
                yHi = y2;
            } else if (phase == 1) {
                yLo = y2;
                yHi = y3;
            }
        }
    }

    /**
     * Picks using this raster's local mouse coordinates as the absolute position, as the root's
     * local and absolute coordinates coincide.
     */
    MesonRaster pickAtMouse() throws MesonException {
        return pickAt(getIntAttr(mouseXAttr), getIntAttr(mouseYAttr));
    }
    /**
     * Returns the raster topmost at the mouse among this one and its descendants, or null.
     * Disabled, negative-layer, transparent or zero-scale rasters and everything below them are
     * skipped; later and higher-layer hits replace earlier ones.
     */
    MesonRaster pickAt(int absMouseX, int absMouseY) throws MesonException {
        if (getStringAttr(absEnabledAttr) == "false" ||
        getDoubleAttr(layerAttr) < 0 ||
        getDoubleAttr(absAlphaAttr) == 0 ||
        getDoubleAttr(scaleXAttr) == 0 ||
        getDoubleAttr(scaleYAttr) == 0) return null;
        // The clip is tested against absolute coordinates, bounds inclusive.
        FastVector cv = getVectorAttr(clipAttr);
        if (cv.size() == 4) {
            double clx = ((Double) blackboard.evaluate(cv.get(0),
                Double.class)).doubleValue();
            if (absMouseX < RasterGluon.fastRound(clx)) return null;
            double cly = ((Double) blackboard.evaluate(cv.get(1),
                Double.class)).doubleValue();
            if (absMouseY < RasterGluon.fastRound(cly)) return null;
            double clw = ((Double) blackboard.evaluate(cv.get(2),
                Double.class)).doubleValue();
            if (absMouseX > RasterGluon.fastRound(clx + clw)) return null;
            double clh = ((Double) blackboard.evaluate(cv.get(3),
                Double.class)).doubleValue();
            if (absMouseY > RasterGluon.fastRound(cly + clh)) return null;
        }
        // The hit test itself uses this raster's local mouse position.
        int dx = getIntAttr(mouseXAttr);
        int dy = getIntAttr(mouseYAttr);
        MesonRaster picked = null;
        MesonRaster raster;
        if (hitTest(dx, dy)) {
            picked = this;
            stopPick = getStringAttr(stopPickAttr) == "true";
        }
        FastVector children = getVectorAttr(childrenAttr);
        double layer, nextLayer = 0;
        // Children are visited by ascending layer from 0, so negative layers are never picked and
        // the last hit wins.
        do {
            layer = nextLayer;
            nextLayer = Double.POSITIVE_INFINITY;
            for (int i = 0; i < children.size(); i++) {
                String s = (String) children.get(i);
                double l = getObjDoubleAttr(s, ".layer");
                if (l == layer) {
                    raster = (MesonRaster) blackboard.getGlobal(
                        blackboard.newStringPair(s, ".javaRaster"),
                        MesonRaster.class);
                    raster = raster.pickAt(absMouseX, absMouseY);
                    if (raster != null) picked = raster;
                } else if (l > layer && l < nextLayer) nextLayer = l;
            }
        } while (nextLayer != Double.POSITIVE_INFINITY);
        return picked;
    }
    /**
     * Maps a draw x to a source column: left edge unchanged, middle scaled, right edge offset.
     * Width 30, left 10, right 19 and draw width 60 give edge 49: x 5 maps to 5, x 30 to 10 +
     * round(9*20/39) = 15, x 55 to 25.
     */
    private int mapPatchX(int dx) {
        if (dx < patchLeft) return dx;
        int edge = patchDrawWidth - (width - patchRight);
        if (dx < edge) return patchLeft +
            RasterGluon.fastRound(((double) (patchRight - patchLeft) * (dx - patchLeft)) /
            (edge - patchLeft));
        return patchRight + (dx - edge);
    }
    /**
     * Vertical counterpart of mapPatchX.
     */
    private int mapPatchY(int dy) {
        if (dy < patchTop) return dy;
        int edge = patchDrawHeight - (height - patchBottom);
        if (dy < edge) return patchTop +
            RasterGluon.fastRound(((double) (patchBottom - patchTop) * (dy - patchTop)) /
            (edge - patchTop));
        return patchBottom + (dy - edge);
    }
    /**
     * Tests inside the draw size; when the raster has pixel alpha and is not 16-bit, the pixel
     * under the point must also be non-transparent.
     */
    private boolean hitTest(int dx, int dy) {
        if (0 != (flags & NINE_PATCH_FLAG)) {
            if (dx < 0 || dx >= patchDrawWidth ||
            dy < 0 || dy >= patchDrawHeight) return false;
        } else if (dx < 0 || dx >= width || dy < 0 || dy >= height) return false;
        if (depth != 16 && ((flags & PIXEL_ALPHA_FLAG) == PIXEL_ALPHA_FLAG)) {
            if (0 != (flags & NINE_PATCH_FLAG)) {
                dx = mapPatchX(dx);
                dy = mapPatchY(dy);
            }
            return (pixels[dy * stride + dx] & 0xFF000000) != 0;
        }
        return true;
    }
    /**
     * Updates .mouseHover on every area of this raster and its descendants and returns the cursor
     * name to show: this raster's own when it is under the mouse, overridden by a hovered area's
     * cursor, then by a non-empty cursor from a child.
     */
    String resolveCursor(MesonRaster underMouse) {
        int mouseX, mouseY;
        String cursor = "";
        mouseX = getIntAttr(mouseXAttr);
        mouseY = getIntAttr(mouseYAttr);
        // Area rectangles are in source pixels, so nine-patch mouse positions are mapped first.
        if (0 != (flags & NINE_PATCH_FLAG)) {
            mouseX = mapPatchX(mouseX);
            mouseY = mapPatchY(mouseY);
        }
        boolean oldHover, accept, hover, underThis = this == underMouse;
        String s, c;
        if (underThis) cursor = getStringAttr(cursorAttr);
        boolean stopPick = underMouse == null ? false : underMouse.stopPick;
        FastVector areas = getVectorAttr(areasAttr);
        for (int i = 0; i < areas.size(); i++) {
            s = (String) areas.get(i);
            oldHover = getObjStringAttr(s, ".mouseHover") == "true";
            accept = underThis;
            // An area on a raster not under the mouse still accepts hover when visible, enabled
            // and not stopped by the picked raster, if it allows box picking or is a default pick
            // while the display raster is under the mouse.
            if (!accept) {
                if (getStringAttr(absVisibleAttr) == "true" && !stopPick &&
                    (getObjStringAttr(s, ".boxPick") == "true" || (
                    getObjStringAttr(s, ".defaultPick") == "true" &&
                    underMouse == blackboard.getGlobal(displayRasterAttr, null))))
                    accept = getStringAttr(absEnabledAttr) == "true";
            }
            accept &= getObjStringAttr(s, ".enabled") == "true";
            int dx, dy;
            if (!accept) hover = false;
            else {
                dx = mouseX - getObjIntAttr(s, ".x");
                if (dx >= 0 && dx < getObjIntAttr(s, ".width")) {
                    dy = mouseY - getObjIntAttr(s, ".y");
                    if (dy >= 0 && dy < getObjIntAttr(s, ".height")) {
                        hover = true;
                        if ((c = getObjStringAttr(s, ".cursor")) != "")
                            cursor = c;
                    } else hover = false;
                } else hover = false;
            }
            // Only changes are written, so hover observers see transitions.
            if (hover != oldHover) blackboard.setGlobal(
                blackboard.newStringPair(s, ".mouseHover"),
                hover ? "true" : "false");
        }
        FastVector children = getVectorAttr(childrenAttr);
        MesonRaster raster;
        double l, layer, nextLayer = 0;
        do {
            layer = nextLayer;
            nextLayer = Double.POSITIVE_INFINITY;
            for (int i = 0; i < children.size(); i++) {
                s = (String) children.get(i);
                l = getObjDoubleAttr(s, ".layer");
                // Children on negative layers are not picked, so their hover states are cleared
                // during the first pass.
                if (layer == 0 && l < 0) {
                    raster = (MesonRaster) blackboard.getGlobal(
                        blackboard.newStringPair(s, ".javaRaster"),
                        MesonRaster.class);
                    raster.clearHover();
                } else if (l == layer) {
                    raster = (MesonRaster) blackboard.getGlobal(
                        blackboard.newStringPair(s, ".javaRaster"),
                        MesonRaster.class);
                    c = raster.resolveCursor(underMouse);
                    if (c != "") cursor = c;
                } else if (l > layer && l < nextLayer) nextLayer = l;
            }
        } while (nextLayer != Double.POSITIVE_INFINITY);
        return cursor;
    }
    /**
     * Sets every hovering area of this raster and its descendants back to "false".
     */
    private void clearHover() {
        MesonRaster raster;
        String t, s;
        FastVector childAreas = getVectorAttr(areasAttr);
        for (int j = 0; j < childAreas.size(); j++) {
            t = (String) childAreas.get(j);
            if (getObjStringAttr(t, ".mouseHover") == "true")
                blackboard.setGlobal(blackboard.newStringPair(t, ".mouseHover"), "false");
        }
        FastVector children = getVectorAttr(childrenAttr);
        for (int i = 0; i < children.size(); i++) {
            s = (String) children.get(i);
            raster = (MesonRaster) blackboard.getGlobal(
                blackboard.newStringPair(s, ".javaRaster"),
                MesonRaster.class);
            raster.clearHover();
        }
    }
    void setCursorName(String curName) {
        blackboard.setGlobal(useCursorAttr, curName);
    }
    /**
     * Returns this raster's text when the absolute point lies inside it, bounds inclusive, or
     * null; without basis drawing the point is mapped back through the inverse transform in .i00
     * to .i12.
     */
    public String getText(int absX, int absY) {
        if (text == "" || getStringAttr(absVisibleAttr) != "true") return null;
        if (getStringAttr(displayBasisAttr) == "true") {
            float x, y;
            x = getFloatAttr(absXAttr);
            y = getFloatAttr(absYAttr);
            if (x <= absX && x + width >= absX &&
                y <= absY && y + height >= absY) return text;
        } else {
            double i00, i10, i02, i01, i11, i12, x, y;
            i00 = getObjDoubleAttr(instance, ".i00");
            i01 = getObjDoubleAttr(instance, ".i01");
            i02 = getObjDoubleAttr(instance, ".i02");
            i10 = getObjDoubleAttr(instance, ".i10");
            i11 = getObjDoubleAttr(instance, ".i11");
            i12 = getObjDoubleAttr(instance, ".i12");
            x = absX * i00 + absY * i01 + i02;
            y = absX * i10 + absY * i11 + i12;
            if (x >= 0.0 && x <= width && y >= 0.0 && y <= height)
                return text;
        }
        return null;
    }
    /**
     * Runs renderText for each state, measuring on the first call and drawing on the second; after
     * measuring, queued dimensions become the widest line and the tallest state's summed line
     * heights.
     */
    private void layoutText(boolean generatePixels) throws MesonException {
        if (!generatePixels) {
            maxExtraHeight = maxLineHeight = 0;
            singleStateBuffer = true;
        }
        // One pass suffices with fewer than two states, or at draw time when measuring found no
        // state-specific style.
        if (stateIndices.size() < 2 || (generatePixels && singleStateBuffer))
            renderText(generatePixels, "", 0);
        else {
            Enumeration i = stateIndices.keys();
            while (i.hasMoreElements()) {
                String states = (String) i.nextElement();
                int value = ((Integer) stateIndices.get(states)).intValue();
                // Each state draws into its own slot, after the composite slot.
                renderText(generatePixels, states, (1 + value) * height * stride);
            }
        }
        // Derived sizes start from .minWidth and .minHeight, so text never shrinks a raster below
        // them.
        if (!generatePixels && 0 != (flags & (WIDTH_QUEUED_FLAG | HEIGHT_QUEUED_FLAG))) {
            int widest = minWidth, highest = minHeight;
            Enumeration j = linesByState.elements();
            Vector lm;
            while (j.hasMoreElements()) {
                int sumHeight = 0;
                lm = (Vector) j.nextElement();
                Enumeration i = lm.elements();
                while (i.hasMoreElements()) {
                    Dimension d = (Dimension) i.nextElement();
                    if ((flags & WIDTH_QUEUED_FLAG) == WIDTH_QUEUED_FLAG && 
                        d.width > widest) widest = d.width;
                    if ((flags & HEIGHT_QUEUED_FLAG) == HEIGHT_QUEUED_FLAG) 
                        sumHeight += d.height;
                }
                // The largest below-baseline allowance is added once, for the last line.
                if (sumHeight > 0) sumHeight += maxExtraHeight;
                if (sumHeight > highest) highest = sumHeight;
            }
            if (widest > 0) {
                stride = width = setIntAttr(widthAttr, widest);
            }
            if (highest > 0) height = setIntAttr(heightAttr, highest);
        }
    }
    /**
     * Returns the first .tabStops entry greater than x, or the next multiple of .tabDefault: x 10
     * with default 8 gives 16, as does x 15. Entries that fail to evaluate are skipped.
     */
    private int nextTabStop(int x) {
        x++;
        FastVector stops = getVectorAttr(tabStopsAttr);
        for (int i = 0; i < stops.size(); i++)
            try {
                int stop = ((Double) blackboard.evaluate(stops.get(i),
                    Double.class)).intValue();
                if (stop < x) continue;
                return stop;
            } catch (MesonException ex) {}
        int defStop = getIntAttr(tabDefaultAttr);
        return defStop * RasterGluon.fastCeil(x / (float) defStop);
    }
    /**
     * Parses the markup of one state and sends runs to renderTextRun. "%" followed by "%", "{" or
     * "}" inserts it literally; another "%" ends the current run. Text gathered before "{" names
     * the style to push, optionally ":id(init)"; "}" pops it. Tabs and newlines end runs too.
     */
    private void renderText(boolean generatePixels, String state,
    int stateOffset) throws MesonException {
        if (generatePixels && (width < 1 || height < 1)) return;
        Vector lmet = (Vector) linesByState.get(state);
        if (!generatePixels) {
            if (lmet == null) linesByState.put(state, lmet = new Vector());
            else lmet.removeAllElements();
        } else areaNames.clear();
        // The scratch surface allows for 2^2 oversampling of the widest line plus margin; the
        // measuring pass draws nothing.
        Graphics graphics = generatePixels ? gluon.ensureGraphics(
            width + 64 << 2, maxLineHeight + 64 << 2) : null;
        String text = this.text;
        Stack style = new Stack();
        // Entries are name, span id, init expression and a flag that is "true" until contentPost
        // has been inserted.
        style.push(new String[]{"Default", "", "", "true"});
        StringBuffer toRender = new StringBuffer();
        Point cursor = new Point(0, 0);
        Point line = new Point(0, 0);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            char n = (i == text.length() - 1) ? ' ' : text.charAt(i + 1);
            String s, initExpr, spanID, contentPre, contentPost;
            int colon, paren;
            if (c == '%') {
                if (n == '%' || n == '{' || n == '}') {
                    toRender.append(n);
                    i++;
                    continue;
                } else renderTextRun(toRender.toString(), style, cursor,
                    state, stateOffset, graphics, line);
            } else if (c == '{') {
                // The text since the last break is the style spec, so "Title:head(x)" pushes style
                // Title with span id head and init "(x)".
                s = toRender.toString();
                colon = s.indexOf(':');
                spanID = ((String[]) style.peek())[1];
                initExpr = "";
                if (colon != -1) {
                    String idPart = s.substring(colon + 1);
                    paren = idPart.indexOf('(');
                    if (paren != -1) {
                        initExpr = idPart.substring(paren);
                        idPart = idPart.substring(0, paren);
                    }
                    spanID += idPart;
                    s = s.substring(0, colon);
                }
                style.push(new String[] {s.intern(), spanID, initExpr, "true"});
                // A style's contentPre is spliced in right after "{" and parsed as part of the
                // span.
                contentPre = getObjStringAttr("Style." +
                    stateScopedKey(s, state), ".contentPre");
                if (contentPre != "")
                    text = text.substring(0, i + 1) +
                    contentPre + text.substring(i + 1);
            } else if (c == '}') {
                // A "}" with nothing to close aborts with the full text in the message.
                if (style.isEmpty())
                    throw new MesonException("Mismatched {}\n" + this.text);
                String[] peek = (String[]) style.peek();
                // contentPost is spliced before "}" once per span: the flag records the insertion
                // and the index steps back so the inserted text is read next.
                if (peek[3] == "true") {
                    contentPost = getObjStringAttr("Style." +
                    stateScopedKey(peek[0], state), ".contentPost");
                    if (contentPost != "") {
                        peek[3] = "false";
                        text = text.substring(0, i) + contentPost +
                            text.substring(i);
                        i--;
                        continue;
                    }
                }
                // A newline right after "}" joins the closing run, so the line ends inside the
                // span's style.
                if (n == '\n') {
                    toRender.append(n);
                    i++;
                }
                renderTextRun(toRender.toString(), style, cursor,
                    state, stateOffset, graphics, line);
                style.pop();
            } else if (c == '\t') {
                // At a line start a space is drawn first, so the line gets its metrics entry
                // before the cursor jumps.
                renderTextRun(toRender.toString(), style, cursor,
                    state, stateOffset, graphics, line);
                if (cursor.x == 0) {
                     renderTextRun(" ", style, cursor, state, stateOffset, graphics, line);
                     cursor.x = nextTabStop(0);
                } else cursor.x = nextTabStop(cursor.x);
            } else if (c == '\n') {
                // The newline stays in the run so renderTextLine ends the line after it.
                toRender.append('\n');
                renderTextRun(toRender.toString(), style, cursor,
                    state, stateOffset, graphics, line);
            } else {
                // Ordinary characters accumulate; only breaks reach the reset at the end of the
                // loop.
                toRender.append(c);
                continue;
            }
            toRender.setLength(0);
        }
        // The text after the last break is drawn with the styles still open.
        renderTextRun(toRender.toString(), style, cursor, state, stateOffset, graphics, line);
    }
    /**
     * Replaces the first '#' in a style name with the state name, so "Button#" in state "hover"
     * becomes "Buttonhover"; unchanged names return the same instance, which callers detect with
     * !=.
     */
    private String stateScopedKey(String s, String state) {
        if (state == "") return s;
        int pound = s.indexOf('#');
        if (pound == -1) return s;
        return s.substring(0, pound) + state + s.substring(pound + 1);
    }
    /**
     * Splits a run into lines: each call to renderTextLine returns what fit, and the rest starts a
     * new line with leading spaces and newlines dropped.
     */
    private void renderTextRun(String text, Stack style, Point cursor,
        String state, int stateOffset, Graphics graphics, Point line)
        throws MesonException {
        String s;
        while (text.length() > 0) {
            s = renderTextLine(text, style, cursor, state, stateOffset, graphics, line);
            // A run that fit completely leaves the cursor after it for the next run.
            if (s.equals(text)) return;
            cursor.x = 0;
            line.y++;
            text = text.substring(s.length());
            while (text.startsWith(" ") || text.startsWith("\n"))
                text = text.substring(1);
        }
    }
    /**
     * Draws or measures one line fragment with the resolved style: trims it at a line break
     * opportunity when it exceeds the wrap width, draws the oversampled glyphs to scratch
     * graphics, box-filters them into the buffer with optional shadow and border, and returns the
     * part drawn.
     */
    private String renderTextLine(String text, Stack style, Point cursor,
        String state, int stateOffset, Graphics graphics, Point line)
        throws MesonException {
        if (text.equals("")) return "";
        // A trailing newline is dropped before measuring; renderTextRun then starts the next line.
        boolean newline = text.endsWith("\n");
        if (newline)
            text = text.substring(0, text.length() - 1);
        // A state with no measured lines borrows the first state's metrics.
        Vector lmet = (Vector) linesByState.get(state);
        if (lmet == null) lmet =  (Vector) linesByState.elements()
            .nextElement();
        FastVector fontFamily = new FastVector(0, 0);
        int fontSize = -1;
        String fontWeight = ".", fontStyle = ".", textAlign = ".",
            textDecoration = ".";
        int lineSpacing = -999, marginN = -1, marginS = -1, marginE = -1,
            marginW = -1;
        double offxf = -999, offyf = -999, offxfm = -999, offyfm = -999;
        Integer color = null, dropShadow = null;
        int shadowOffset = -1, borderThickness = -1;
        Integer borderColorN = null, borderColorS = null, borderColorE = null,
            borderColorW = null;
        String area = "", areaInit = "", areaMaster = "";
        int fontSmooth = -1;
        double fontSizeMul = 1;
        // Styles resolve innermost first: each property keeps the first value that differs from
        // its sentinel (-1, -999, "." or null).
        for (int i = style.size() - 1; i >= 0; i--) {
            String s = "Style." +((String[]) style.elementAt(i))[0];
            if (state != "") {
                String ss = stateScopedKey(s, state);
                // A state-specific style name means states differ, so each state needs its own
                // slot.
                if (ss != s) {
                    singleStateBuffer = false;
                    s = ss;
                }
            }
            if (fontFamily.size() == 0)
                fontFamily = getObjVectorAttr(s, ".fontFamily");
            if (fontSize == -1) {
                double sizeValue = getObjDoubleAttr(s, ".fontSize");
                // Sizes in (0, 2] multiply; the first larger one is absolute: an outer size 20
                // with an inner 1.5 gives 30.
                if (sizeValue > 0 && sizeValue <= 2) fontSizeMul *= sizeValue;
                else fontSize = RasterGluon.fastRound(sizeValue);
            }
            if (fontWeight == ".")
                fontWeight = getObjStringAttr(s, ".fontWeight");
            if (fontStyle == ".")
                fontStyle = getObjStringAttr(s, ".fontStyle");
            if (textAlign == ".") 
                textAlign = getObjStringAttr(s, ".textAlign");
            if (textDecoration == ".")
                textDecoration = getObjStringAttr(s, ".textDecoration");
            if (lineSpacing == -999)
                lineSpacing = getObjIntAttr(s, ".lineSpacing");
            if (offxf == -999)
                offxf = getObjDoubleAttr(s, ".offsetX");
            if (offyf == -999)
                offyf = getObjDoubleAttr(s, ".offsetY");
            if (offxfm == -999)
                offxfm = getObjDoubleAttr(s, ".offsetXm");
            if (offyfm == -999)
                offyfm = getObjDoubleAttr(s, ".offsetYm");
            if (color == null)
                color = getObjIntegerAttr(s, ".color");
            if (dropShadow == null)
                dropShadow = getObjIntegerAttr(s, ".dropShadow");
            if (shadowOffset == -1)
                shadowOffset = getObjIntAttr(s, ".shadowOffset");
            if (borderThickness == -1)
                borderThickness = getObjIntAttr(s, ".borderThickness");
            if (area == "")
                area = getObjStringAttr(s, ".area");
            if (fontSmooth == -1)
                fontSmooth = getObjIntAttr(s, ".fontSmooth");
            if (marginN == -1)
                marginN = getObjIntAttr(s, ".marginTop");
            if (marginS == -1)
                marginS = getObjIntAttr(s, ".marginBottom");
            if (marginE == -1)
                marginE = getObjIntAttr(s, ".marginRight");
            if (marginW == -1)
                marginW = getObjIntAttr(s, ".marginLeft");
            // The plain margin and border color fill whichever sides have no specific value.
            if (marginN == -1)
                marginN = getObjIntAttr(s, ".margin");
            if (marginS == -1)
                marginS = getObjIntAttr(s, ".margin");
            if (marginE == -1)
                marginE = getObjIntAttr(s, ".margin");
            if (marginW == -1)
                marginW = getObjIntAttr(s, ".margin");
            if (borderColorN == null)
                borderColorN = getObjIntegerAttr(s, ".borderColorTop");
            if (borderColorS == null)
                borderColorS = getObjIntegerAttr(s, ".borderColorBottom");
            if (borderColorE == null)
                borderColorE = getObjIntegerAttr(s, ".borderColorRight");
            if (borderColorW == null)
                borderColorW = getObjIntegerAttr(s, ".borderColorLeft");
            if (borderColorN == null)
                borderColorN = getObjIntegerAttr(s, ".borderColor");
            if (borderColorS == null)
                borderColorS = getObjIntegerAttr(s, ".borderColor");
            if (borderColorE == null)
                borderColorE = getObjIntegerAttr(s, ".borderColor");
            if (borderColorW == null)
                borderColorW = getObjIntegerAttr(s, ".borderColor");
        }
        // offsetXm and offsetYm are in font sizes: 0.5 with a 20-point font adds 10 pixels.
        if (offyfm != 0 && offyfm != -999) offyf += offyfm * fontSize;
        if (offxfm != 0 && offxfm != -999) offxf += offxfm * fontSize;
        fontSize = RasterGluon.fastRound(fontSize * fontSizeMul); 
        if (lineSpacing == -999) lineSpacing = 0;
        // A smoothing level above 2 is capped; hinted text uses one level and lets the platform
        // antialias.
        if (fontSmooth == -1) fontSmooth = defaultFontSmooth;
        if (fontSmooth > 2) fontSmooth = 2;
        boolean antiAliasing = false;
        if (FAST_TEXT_RENDERING && fontSmooth > 0) {
            fontSmooth = 1;
            antiAliasing = true;
        }
        int positionY = 0;
        // The whole-pixel part of the y offset moves to positionY; the fraction is applied at
        // oversampled resolution.
        if (offyf <= -1 || offyf >= 1) {
            positionY = (int) offyf;
            offyf -= positionY;
        }
        // Glyphs are drawn 2^shift times larger and box-filtered down.
        int shift = fontSmooth;
        int offx = RasterGluon.fastRound((1 << shift) * offxf);
        int offy = RasterGluon.fastRound((1 << shift) * offyf);
        Font f = null;
        FontMetrics fm = null;
        int fstyle = (fontWeight == "_BOLD" ? Font.BOLD : 0) |
            (fontStyle == "_ITALIC" ? Font.ITALIC : 0);
        int fsize = fontSize << shift;
        // A font that cannot be found gets fallback metrics, so a family whose metrics equal those
        // of a made-up name counts as missing and the next family is tried; embedded fonts are
        // checked first.
        FontMetrics fakefm = fm =
            Toolkit.getDefaultToolkit().getFontMetrics(
            f = new Font("not a font",fstyle, fsize));
        for (int i = 0; i < fontFamily.size(); i++) {
            String s = (String) fontFamily.get(i);
            f = RasterGluon.getEmbeddedFont(s, fstyle, fsize);
            if (f != null) {
                fm = Toolkit.getDefaultToolkit().getFontMetrics(f);
                break;
            }
            f = new Font(s, fstyle, fsize);
            fm = Toolkit.getDefaultToolkit().getFontMetrics(f);
            if (fm.getAscent() != fakefm.getAscent()
                || fm.getDescent() != fakefm.getDescent()
                || fm.getAscent() != fakefm.getAscent()
                || fm.getLeading() != fakefm.getLeading()) break;
        }
        int descent = fm.getMaxDescent();
        int textWidth = fm.stringWidth(text);
        // With wrap width 100, margins 4, border 1 and no shadow, a line-start fragment may be 100
        // - (0 + 5 + 4 + 1) = 90 pixels wide.
        if (wrapWidth > 0) {
           int xtra = cursor.x == 0 ? marginW + borderThickness : 0;
           int maxWidth = wrapWidth
               - (cursor.x + xtra + marginE
                  + borderThickness + (dropShadow == null ? 0 : shadowOffset));
           // The fragment is cut at its last break opportunity until it fits.
           if ((textWidth >> shift) > maxWidth) {
               Locale locale = new Locale(
                   getStringAttr(languageAttr), getStringAttr(countryAttr));
               BreakIterator iter = BreakIterator.getLineInstance(locale);
               while ((textWidth >> shift) > maxWidth) {
                   iter.setText(text);
                   iter.last();
                   int last1 = iter.previous();
                   if (last1 > 0) {
                       if (text.charAt(last1 - 1) == ' ') last1--;
                       text = text.substring(0, last1);
                       textWidth = fm.stringWidth(text);
                       continue;
                   }
                   // A fragment with no break that cannot fit stays whole at a line start;
                   // mid-line it returns "" and the caller moves it to the next line.
                   if (cursor.x == 0) break;
                   return "";
               }
           }
        }
        // The grab area adds one maximum advance to the width for overhanging glyphs.
        int w = textWidth + fm.getMaxAdvance();
        int h = fm.getMaxAscent();
        int alignX = 0;
        boolean drawBorder = false;
        boolean beginLine = false;
        // A line start moves past the left margin and border and, while measuring, adds the line's
        // metrics entry; the border is drawn with the first line when all four colors exist.
        if (cursor.x == 0) {
            beginLine = true;
            cursor.x = marginW + borderThickness;
            if (line.y == 0) drawBorder = borderThickness > 0 &&
                borderColorN != null && borderColorS != null &&
                borderColorE != null && borderColorW != null;
            if (graphics == null) lmet.addElement(new Dimension(0, 0));
        }
        // At draw time alignment uses the measured line width, and each line start moves the
        // baseline down by the measured line height.
        if (graphics != null) {
            Dimension metrics = (Dimension) lmet.elementAt(line.y);
            if (textAlign == "_CENTER") alignX = (width - metrics.width) / 2;
            else if (textAlign == "_RIGHT") alignX = width - metrics.width;
            if (beginLine) cursor.y += metrics.height;
        }
        // The grab height adds descent plus a third of the font size, room for the underline.
        h += descent + fsize / 3;
        if (graphics != null && w > 0 && h > 0 && !"".equals(text)) {
            int ascent = fm.getAscent();
            int[] data = pixels;
            graphics.setColor(Color.black);
            // Glyphs are drawn white on black, so any channel of a grabbed pixel gives coverage.
            graphics.fillRect(0, 0, w, h);
            graphics.setColor(Color.white);
            // The underline is one oversampled pixel below the baseline.
            if (textDecoration == "_UNDERLINE") {
                int ss = 1 << shift;
                graphics.fillRect(offx, ascent + offy + ss, textWidth, ss);
            }
            graphics.setFont(f);
            if (FAST_TEXT_RENDERING) {
                try {
                    if (antiAliasing) setRenderingHintMethod.invoke(graphics,
                        new Object[] {textAntialiasKey, textAntialiasOn});
                    else setRenderingHintMethod.invoke(graphics,
                        new Object[] {textAntialiasKey, textAntialiasOff});
                } catch (Exception e) { e.printStackTrace(System.out);
                    FAST_TEXT_RENDERING = false; }
            }
            graphics.drawString(text, fm.getLeading() + offx, ascent + offy);
            int[] grab = new int[w * h];
            boolean ok = false;
            // The fast grabber is tried first; when it rejects the color model, PixelGrabber
            // copies the same area.
            FastPixelGrabber fpg = new FastPixelGrabber(gluon.getImage(), w, h, grab);
            try { ok = fpg.grabPixels(10); } catch (InterruptedException ex) {}
            if (!ok) {
                PixelGrabber pg = new PixelGrabber(gluon.getImage(), 0, 0, w, h, grab, 0, w);
                try { pg.grabPixels(10); } catch (InterruptedException ex) {}
            }
            int cw = w >> shift;
            int ch = h >> shift;
            ascent >>= shift;
            int soff = dropShadow == null ? 0 : shadowOffset;
            // The box is clipped to the buffer, allowing for the shadow offset.
            if (alignX + cursor.x + cw + soff >= width)
                cw = width - alignX - cursor.x - 1 - soff;
            if (cursor.y + positionY - ascent + ch + soff >= height)
                ch = height - cursor.y - positionY + ascent - 1 - soff;
            if (cw > 0 && ch > 0) {
                // box-filter the oversampled glyph coverage
                int wlim = cw << shift;
                int hlim = ch << shift;
                // co sums blue coverage over each 2^shift square; with shift 1 four full samples
                // give 1020, and 1020 >> 2 = 255.
                int[] co = new int[cw * ch];
                for (int y = 0; y < hlim; y++) {
                    int srcRow = y * w;
                    int dstRow = (y >> shift) * cw;
                    for (int x = 0; x < wlim; x++) {
                        int p = 0xFF & grab[srcRow + x];
                        if (p != 0)
                            co[dstRow + (x >> shift)] += p;
                    }
                }
                // The first fragment of a span defines area Name.spanId; later fragments, after
                // wrapping, become Area.spanId plus underscores, tied to that master.
                if (area != "") {
                    String spanID = stateScopedKey(((String[]) style.peek())[1], state);
                    String created;
                    // Without a span id the area attribute is ignored.
                    if (spanID == "") area = "";
                    else {
                        area += "." + spanID;
                        created = (String) areaNames.get(area);
                        if (created == null) {
                            areaInit = ((String[]) style.peek())[2];
                            if (areaInit != "") areaInit = area + ".init" + areaInit;
                            areaNames.put(area, "_");
                        } else {
                            // Repeat fragments append their text to the master's content and share
                            // its enabled, state and box-pick values, adding their hover to the
                            // master's.
                            areaMaster = area;
                            areaNames.put(area, created + "_");
                            area = "Area." + spanID + created;
                        }
                    }
                }
                // The area rectangle is the drawn fragment in buffer coordinates, at most the text
                // width plus one wide.
                if (area != "") {
                    blackboard.setGlobal(area + ".x", new Double(alignX + cursor.x));
                    blackboard.setGlobal(area + ".y", new Double(cursor.y + positionY - ascent));
                    blackboard.setGlobal(area + ".width",
                        new Double(1 + RasterGluon.fastMin(cw, textWidth >> shift)));
                    blackboard.setGlobal(area + ".height", new Double(ch));
                    blackboard.setGlobal(area + ".image", instance);
                    if (areaMaster == "") {
                        blackboard.setGlobal(area + ".content", text);
                        blackboard.setGlobalDirect(area + ".enabled", new Object[] {
                            new char[] {' ', '@', ' ', '\u00ac', ' ', '\u2248'},
                            area + ".image", "text", this.text });
                        if (areaInit != "") blackboard.evaluate(
                            blackboard.parse(areaInit), null);
                    } else {
                        blackboard.setGlobal(areaMaster + ".content",
                            blackboard.getGlobal(areaMaster + ".content",
                            String.class) + text);
                        blackboard.setGlobalDirect(area + ".enabled",
                            new Object[] { new char[] {' ', '@'},
                            areaMaster + ".enabled"});
                        blackboard.setGlobalDirect(area + ".state",
                            new Object[] { new char[] {' ', '@'},
                            areaMaster + ".state"});
                        blackboard.setGlobalDirect(area + ".boxPick",
                            new Object[] { new char[] {' ', '@'},
                            areaMaster + ".boxPick"});
                        Object[] masterHover = (Object[]) blackboard.getGlobalDirect(
                            areaMaster + ".hover");
                        blackboard.setGlobalDirect(areaMaster + ".hover",
                            new Object[] { new char[] {' ', '@', ' ', '|'},
                            area + ".mouseHover", masterHover});
                    }
                }
                // The first drawn pass assumes the solid color as background, premultiplied when
                // not opaque.
                int bc = solidColor == null ? 0 : solidColor.intValue();
                int ba = bc >>> 24;
                int br = 0xFF & (bc >> 16);
                int bg = 0xFF & (bc >> 8);
                int bB = 0xFF & bc;
                int backBeta = 0xFF - ba;
                if (ba != 0xFF) {
                    br = (br * ba) >> 8;
                    bg = (bg * ba) >> 8;
                    bB = (bB * ba) >> 8;
                }
                // After the first drawn pass, pixels are read back so the text composites over the
                // shadow.
                boolean readPix = false;
                for (int pass = 0; pass < 2; pass++) {
                    // Pass 0 draws the drop shadow, when there is one, at shadowOffset; pass 1
                    // draws the text color, white by default.
                    if (pass != 0 || dropShadow != null) {
                        int fc, off;
                        if (pass == 1) {
                            fc = color == null ? 0xFFFFFFFF : color.intValue();
                            off = 0;
                        } else {
                            fc = dropShadow.intValue();
                            off = shadowOffset;
                        }
                        int fa = fc >>> 24;
                        int fr = 0xFF & (fc >> 16);
                        int fg = 0xFF & (fc >> 8);
                        int fb = 0xFF & fc;
                        if (fa != 0xFF) {
                            fr = (fr * fa) >> 8;
                            fg = (fg * fa) >> 8;
                            fb = (fb * fa) >> 8;
                        }
                        int r, g, b;
                        for (int y = 0; y < ch; y++) {
                            int srcRow = y * cw;
                            // Rows above the buffer are skipped.
                            int dstRow = (y + off + cursor.y + positionY - ascent) * stride;
                            if (dstRow < 0) continue;
                            dstRow += stateOffset + off + alignX + cursor.x;
                            for (int x = 0; x < cw; x++) {
                                // Coverage is averaged over the 2^shift square, then scaled by the
                                // color's alpha.
                                int alpha = co[srcRow + x] >> (shift + shift);
                                if (alpha == 0) continue;
                                alpha = (alpha * fa) >> 8;
                                r = (alpha * fr) >> 8;
                                g = (alpha * fg) >> 8;
                                b = (alpha * fb) >> 8;
                                if (readPix) {
                                    bc = data[dstRow + x];
                                    ba = bc >>> 24;
                                    br = 0xFF & (bc >> 16);
                                    bg = 0xFF & (bc >> 8);
                                    bB = 0xFF & bc;
                                    backBeta = 0xFF - ba;
                                    if (ba != 0xFF) {
                                        br = (br * ba) >> 8;
                                        bg = (bg * ba) >> 8;
                                        bB = (bB * ba) >> 8;
                                    }
                                }
                                // Partial coverage over a non-transparent background composites
                                // premultiplied over: alpha becomes 255 - (1 - a)(1 - background
                                // alpha); full coverage or a transparent background stores the
                                // text pixel as is.
                                if (alpha != 0xFF && ba != 0) {
                                    int foreBeta = 0xFF - alpha;
                                    r = ((foreBeta * br) >> 8) + r;
                                    g = ((foreBeta * bg) >> 8) + g;
                                    b = ((foreBeta * bB) >> 8) + b;
                                    alpha = 0xFF - ((foreBeta * backBeta) >> 8);
                                }
                                data[dstRow + x] = (alpha << 24) | (r << 16) |
                                    (g << 8) | b;
                            }
                        }
                        readPix = true;
                    }
                }
            }
            // The border covers the whole slot's outer rows and columns, drawn after the text so
            // it stays on top.
            if (drawBorder) {
                int cN = preMultiply(borderColorN.intValue());
                int cS = preMultiply(borderColorS.intValue());
                int cE = preMultiply(borderColorE.intValue());
                int cW = preMultiply(borderColorW.intValue());
                for (int i = 0; i < borderThickness; i++) {
                    int topRow = stateOffset + i * stride;
                    int botRow = stateOffset + (height - 1 - i) * stride;
                    for (int x = 0; x < width; x++) {
                        data[topRow + x] = cN;
                        data[botRow + x] = cS;
                    }
                    for (int y = 0; y < height; y++) {
                        int row = stateOffset + y * stride;
                        data[row + i] = cW;
                        data[row + width - 1 - i] = cE;
                    }
                }
            }
        }
        // The cursor advances by the fragment's width in output pixels.
        cursor.x += textWidth >> shift;
        // Measuring records the line width up to the right margin, border and shadow plus one
        // space, and the tallest ascent with top margin or line spacing.
        if (graphics == null) {
            Dimension metrics = (Dimension) lmet.lastElement();
            metrics.width = alignX + cursor.x + marginE + borderThickness +
                (dropShadow == null ? 0 : shadowOffset) +
                (fm.charWidth(' ') >> shift);
            int charHeight =  fm.getMaxAscent() >> shift;
            if (line.y == 0) charHeight += marginN + borderThickness;
            else charHeight += lineSpacing;
            if (charHeight > metrics.height) metrics.height = charHeight;
            // Descent, bottom margin, border and shadow form the extra height added once per state
            // by layoutText.
            int extraHeight = 1 + (fm.getMaxDescent() >> shift)
                + marginS + borderThickness
                + (dropShadow == null ? 0 : shadowOffset);
            charHeight += extraHeight;
            if (extraHeight > maxExtraHeight) maxExtraHeight = extraHeight;
            if (charHeight > maxLineHeight) maxLineHeight = charHeight;
        }
        return text;
    }

/* HELPER FUNCTIONS */
    private Hashtable buildStateIndex() {
        // Positions in .states become indices; a duplicate name keeps its last position.
        FastVector s = getVectorAttr(statesAttr);
        Hashtable h = new Hashtable();
        for (int i = 0; i < s.size(); i++) h.put(s.get(i), new Integer(i));
        return h;
    }
    /**
     * Returns the value so callers can assign and publish in one expression.
     */
    private int setIntAttr(StringPair attr, int value) {
        blackboard.setGlobal(attr, new Double(value));
        return value;
    }
    /**
     * Values above 32768 mean an unset size and become -1, which the checks for size below 1 treat
     * as missing.
     */
    private int getOptionalIntAttr(StringPair attr) {
        int i = getIntAttr(attr);
        if (i > 32768) return -1;
        return i;
    }
    /**
     * Blackboard numbers are Doubles; these helpers round them to ints.
     */
    private int getIntAttr(StringPair attr) {
        return RasterGluon.fastRound(((Double) blackboard.getGlobal(attr,
            Double.class)).doubleValue());
    }
    private int getObjIntAttr(String obj, String attr) {
        return RasterGluon.fastRound(((Double)
            blackboard.getGlobal( blackboard.newStringPair(obj, attr),
            Double.class)).doubleValue());
    }
    private float getFloatAttr(StringPair attr) {
        return ((Double) blackboard.getGlobal(attr,
            Double.class)).floatValue();
    }
    private double getDoubleAttr(StringPair attr) {
        return ((Double) blackboard.getGlobal(attr,
            Double.class)).doubleValue();
    }
    private double getObjDoubleAttr(String obj, String attr) {
        return ((Double) blackboard.getGlobal(
            blackboard.newStringPair(obj, attr),
            Double.class)).doubleValue();
    }
    private String getStringAttr(StringPair attr) {
        return (String) blackboard.getGlobal(attr, String.class);
    }
    private String getObjStringAttr(String obj, String attr) {
        return (String) blackboard.getGlobal(
            blackboard.newStringPair(obj, attr), String.class);
    }
    private Integer getIntegerAttr(StringPair attr) {
        return (Integer) blackboard.getGlobal(attr, Integer.class);
    }
    private Integer getObjIntegerAttr(String obj, String attr) {
        return (Integer) blackboard.getGlobal(
            blackboard.newStringPair(obj, attr), Integer.class);
    }
    private FastVector getVectorAttr(StringPair attr) {
        return (FastVector) blackboard.getGlobal(attr, FastVector.class);
    }
    private FastVector getObjVectorAttr(String obj, String attr) {
        return (FastVector) blackboard.getGlobal(
            blackboard.newStringPair(obj, attr), FastVector.class);
    }

/* INNER CLASSES */
    class FastPixelGrabber implements ImageConsumer {
        /**
         * FastPixelGrabber copies a w x h area of a 24-bit RGB direct-color image straight into an
         * int array; any other color model marks the grab failed so the caller falls back to
         * PixelGrabber.
         */
        private ImageProducer producer;
        private int grabWidth, grabHeight;
        private int[] grabbedPixels;
        private boolean grabDone, grabFailed, needsFormatCheck;

        public FastPixelGrabber(Image img, int w, int h, int[] pix) {
            this(img.getSource(), w, h, pix);
        }
        public FastPixelGrabber(ImageProducer ip, int w, int h, int[] pix) {
            needsFormatCheck = true;
            producer = ip;
            grabWidth = w;
            grabHeight = h;
            grabbedPixels = pix;
        }
        /**
         * Starts production and waits in ms slices until imageComplete arrives; returns false only
         * when the color model was rejected.
         */
        public synchronized boolean grabPixels(long ms)
        throws InterruptedException {
            grabDone = false;
            producer.startProduction(this);
            while (!grabDone) wait(ms);
            if (grabFailed) return false;
            return true;
        }
        /**
         * The color model is checked on the first block; afterwards rows are copied grabWidth ints
         * at a time to their place, and rows at or past grabHeight are dropped.
         */
        public void setPixels(int srcX, int srcY, int srcW, int srcH, ColorModel model, int[] pixels, int srcOff, int srcScan) {
            if(needsFormatCheck) {
                checkColorModel(model);
                needsFormatCheck=false;
            }
            if (grabFailed) return;
            for (int y = srcY; y < srcY + srcH; y++) {
                if (y >= grabHeight) return;
                System.arraycopy(pixels, srcOff, grabbedPixels, y * grabWidth + srcX, grabWidth);
                srcOff += srcScan;
            }
        }

        /**
         * Byte-indexed pixels are not copied, so the array keeps whatever it held.
         */
        public void setPixels(int srcX, int srcY, int srcW, int srcH, ColorModel model, byte[] pixels, int srcOff, int srcScan) {
        }
        /**
         * Wakes grabPixels whatever the status.
         */
        public synchronized void imageComplete(int status) {
            grabDone = true;
            notifyAll();
        }
        public void setDimensions(int width, int height) {
        }
        public void setHints(int hints) {
        }
        public void setProperties(Hashtable props) {
        }
        public void setColorModel(ColorModel model) {
        }
        /**
         * Accepts only a DirectColorModel of at least 24 bits with red, green and blue masks in
         * the default ARGB positions.
         */
        private void checkColorModel(ColorModel model) {
            if(!(model instanceof DirectColorModel)) {
                grabFailed=true;
                return;
            }
            if(model.getPixelSize() < 24) grabFailed=true;
            if(((DirectColorModel) model).getRedMask() != 0x00FF0000) grabFailed=true;
            if(((DirectColorModel) model).getGreenMask() != 0x0000FF00) grabFailed=true;
            if(((DirectColorModel) model).getBlueMask() != 0x000000FF) grabFailed=true;
        }
    }
}
