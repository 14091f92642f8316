/*
 * Builds and composites the pixels for one node of a Meson scene graph: a solid-colour block, text
 * drawn through an offscreen canvas, or an image delivered through the ImageConsumer callbacks by
 * an AWT producer or a decoder factory. update() drives a load state machine over the node's
 * blackboard attributes. loadConfig builds the pixels or starts a load, and later stages wait for
 * visibility or data and rebuild when attributes change. Pixels are stored as premultiplied 32-bit
 * ARGB, as 16-bit pairs sharing one chroma, or as 8-bit luminance with chroma planes, with one
 * stacked block per state. renderTo, getTexel and the picking methods walk children layer by
 * layer, finding each child's raster on the blackboard under its javaRaster attribute.
 */
package com.brivorio.meson.raster;

import com.brivorio.compress.image.ImageDecoderFactory;
import com.brivorio.meson.AttrCache;
import com.brivorio.meson.Blackboard;
import com.brivorio.meson.FastHashtable;
import com.brivorio.meson.FastVector;
import com.brivorio.meson.MesonApplet;
import com.brivorio.meson.MesonException;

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

import unnamed.ConsumerDecoder;
import unnamed.Jw2ConsumerDecoder;

/**
 * A Meson Raster is a block of pixels representing an image, the
 * contents of a text string, or a blank area of a given size and
 * color.  A raster is drawn into the "canvas raster," which is the
 * raster of the top level object in the Meson graph.
 */
public final class MesonRaster implements ImageConsumer {
    /**
     * Whether the VM reports java version 1.1.5
     */
    private static final boolean isJava115 =
	System.getProperty("java.version").equals("1.1.5");

    /**
     * Whether the OS reports itself as "Mac OS"
     */
    private static final boolean isMacOs =
	System.getProperty("os.name").equals("Mac OS");

    /**
     * 24-bit RGB color model without alpha
     */
    private static final ColorModel rgbColorModel =
	new DirectColorModel(24, 0xff0000, 0x00ff00, 0x0000ff);

    /* Load states */
    private static final int LOAD_NONE = 0;
    /**
     * LOAD_NONE makes update run loadConfig. LOAD_FILESRC waits for blackboard data, and
     * LOAD_CHECKREBUILD watches attributes for changes. LOAD_UNLOADED stops update until reload.
     * LOAD_BUILD waits for visibility and something drawable.
     */
    private static final int LOAD_FILESRC = 1;
    private static final int LOAD_CHECKREBUILD = 2;
    private static final int LOAD_UNLOADED = 3;
    private static final int LOAD_BUILD = 4;

    /* Flag bits */
    private static final int TILE = 0x1;
    /**
     * PIXEL_ALPHA marks pixels carrying their own alpha, which sampling, blitting and hit tests
     * then honour. GROW_WIDTH and GROW_HEIGHT let the size follow the content instead of the
     * attributes.
     */
    private static final int PIXEL_ALPHA = 0x2;
    private static final int GROW_WIDTH = 0x10;
    private static final int GROW_HEIGHT = 0x20;
    /**
     * SHADOW makes getTexel sample alpha only, BLUR doubles the mip footprint, and DOUBLE_BUFFER
     * sends decoded pixels to backPixels.
     */
    private static final int SHADOW = 0x40;
    private static final int BLUR = 0x80;
    private static final int DOUBLE_BUFFER = 0x200;

    public RasterGLHook glHook;

    /** The blackboard holding the raster's attributes */
    public Blackboard blackboard;

    /**
     * The object to be renderred
     */
    public String instName;

    /* The raster attribute cache */
    public AttrCache attrCache;

    /**
     * Flags
     */
    public int flags;

    /**
     * The width of one state
     */
    public int width;

    /**
     * The height of one state
     */
    public int height;

    /**
     * The number of ints in 1 row of the pixels
     */
    public int rowStride;

    /**
     * The previous pixel depth--used to detect depth changes
     */
    public int lastDepth;

    /**
     * The pixel depth
     */
    public int depth;

    /**
     * The width of the last buffer received
     */
    public int tileWidth;

    /**
     * The height of the last buffer received
     */
    public int tileHeight;

    /**
     * Mapping from state strings to indices
     */
    public Hashtable states;

    /**
     * Set while the text layout needs only one image for all states.
     */
    public boolean singleImage;

    /**
     * State (see the LOAD_ constants)
     */
    public int loadState;

    /**
     * Font anti-aliasing level, from 0 to 2
     */
    public int fontSmooth;

    /**
     * The wrap width of a text object's tree node.
     */
    public int wrapWidth;

    /**
     * The minimum base width of an image
     */
    public int minWidth;

    /**
     * The minimum base height of an image
     */
    public int minHeight;

    /**
     * The width of an alpha linear-blend region at the image edge
     */
    public int softEdge;

    /**
     * The max text line height
     */
    public int maxTextHeight;

    /**
     * The max space below a text line
     */
    public int maxTextMargin;

    /**
     * The url of the image file being renderred
     */
    public String file = "";

    /**
     * The URL from which the static image came
     */
    public String sourceName = "";

    /**
     * The Meson text string associated with the text image
     */
    public String text = "";

    /**
     * The color of a solid-color image
     */
    public Integer solidColor;

    /**
     * Whether there are pixel-level transparency
     */
    public boolean hasAlphaPixels;

    /**
     * Using KWL format
     */
    public boolean isKwlFormat;

    /**
     * Using KIF format
     */
    public boolean isKifFormat;

    /**
     * Output buffer of pixels
     */
    public int[] outputBuffer;

    /**
     * The current buffer of pixels
     */
    public int[] pixels;

    /**
     * Back buffer for double-buffering
     */
    public int[] backPixels;

    /**
     * Spare buffer for double-buffering
     */
    public int[] spareBuffer;

    /**
     * Pixels to install at the next update
     */
    public int[] pendingPixels;

    public Object sourceCache;

    /**
     * Planar 16-bit chroma values
     */
    public short[] chromaPlanes;

    // Next three used for depth=8 with no chroma planes
    public int defaultChroma;
    /**
     * defaultChroma packs two chroma bytes the way expandChroma does; the two biases are the
     * decoder's red and blue differences, which getTexel uses directly.
     */
    public float chromaBiasU, chromaBiasV;

    /**
     * Mipmap levels
     */
    public int[][] mipLevels;

    /**
     * Mipmap level strides
     */
    public int[] mipStrides;

    /**
     * Number of valid mipmap levels
     */
    public int mipCount;

    /**
     * Source images
     */
    public Image baseImage, overlayImage;

    /**
     * Set while a KWL, JW2 or KIF file is decoding; checkRebuild and imageComplete clear both.
     */
    public ImageDecoderFactory decoderFactory;
    public ConsumerDecoder decoder;

    /**
     * The pixel source for the Java image
     */
    public MemoryImageSource javaImageSource;

    /**
     * The Java image object
     */
    public Image javaImage;


    /**
     * Whether the image needs to be repainted.
     */
    public boolean needsRepaint;

    /**
     * Set when allocation of a pixel buffer fails, or the image is too
     * large for the VM, so that further pixel delivery is ignored.
     */
    public boolean outOfMemory;

    /*
     * Text, lines, and areas
     */
    public Hashtable textLines = new Hashtable();
    /**
     * Maps an area's base name to a run of underscores that grows by one for each further segment
     * of that area in a draw pass.
     */
    public FastHashtable areaCounters = new FastHashtable(8);

    /**
     * Load progress.
     */
    public boolean overlayDone, dataLoaded, fullyLoaded;

    /**
     * Whether to build mipmaps
     */
    public boolean mipmapEnabled;

    /**
     * Supplies the offscreen canvas used for text rendering.
     */
    public RasterGluon gluon;

    /* Flags for whether the texture is repeated in each dimension. */
    public boolean wrapS = true, wrapT = true;

    /** If set, solid-color images will be reported as non-solid */
    public boolean reportNotSolid;

    /**
     * the list of areas that have been changed this frame--used to render
     * only the changed portion.
     */
    public FastVector dirtyRects = new FastVector(1, 8);

    /**
     * Texture coordinate scale per mip level: level n is 1/2^n of full size.
     */
    public final static float mipScales[] = {
	1, 1/2f, 1/4f, 1/8f, 1/16f
    };

    private static Hashtable imageCache = new Hashtable();

    /* smoothing hint from the image decoder */
    private boolean hintSmooth = false;

    public static double rasterTime; // accumulated render time

    /**
     * Guards against recursion while tiling pixels
     */
    private boolean tilingInProgress;

    public static Method reflectedMethod = null;

    public static Constructor reflectedCtor = null;

    /**
     * A hash of java images of loaded resources, so that they don't have to
     * be reloaded again.
     */
    private static Hashtable resourceImages = new Hashtable();

    /* Computation scratch space */
    private float[] texX, texY, texU, texV, texelScratch;
    /**
     * Corner order sorted by screen y in drawTransformed; while it is null, the scratch arrays
     * have not been created.
     */
    private int[] triOrder;

    /** class object field cache */
    public static Class imageDecoderFactoryClass;
    public static Class rasterClass;
    public static Class doubleClass ;
    public static Class stringClass;
    public static Class integerClass;
    public static Class fastVectorClass;

    /**
     * Constructs a raster for the given object.
     */
    public MesonRaster(Blackboard m, RasterGluon r, String i)
	throws MesonException
    {
	blackboard = m;
	instName = i;
	gluon = r;
	// Attributes are read and written through names prefixed with instName and a dot. The raster
	// publishes itself under javaRaster so that a parent's renderTo and picking code can find it
	// from the child's name.
	attrCache = new AttrCache(instName + ".");
	m.setGlobal(attrCache.fetch("javaRaster"), this);
	// Slot 0 holds the changed area of the untiled draw; renderTo adds one rectangle per offset
	// pair when tiling.
	dirtyRects.add(new Rectangle(0, 0, 0, 0));
    }

    /**
     * Returns the name of the image object.
     */
    public String getInst()
    {
	return instName;
    }

    public int getDepth() {
	return depth;
    }

    /**
     * Updates the raster's load state and repaints if anything changed
     */
    public void update()
	throws MesonException
    {
	// An unloaded raster stays idle until reload() puts it back to LOAD_NONE.
	if (loadState == LOAD_UNLOADED)
	    return;

	// Pixels finished by a double-buffered decode in imageComplete are installed here, on the
	// update call, rather than when decoding ends.
	if (pendingPixels != null) {
	    pixels = pendingPixels;
	    pendingPixels = null;
	    needsRepaint = true;
	}

	boolean done;
	// Runs the stages until a pass leaves loadState unchanged. Example: LOAD_BUILD moves to
	// LOAD_NONE in prepareBuild, the changed state loops again, and loadConfig then reaches
	// LOAD_CHECKREBUILD, which checkRebuild handles in the same pass.
	do {
	    done = true;
	    int oldState = loadState;

	    if (loadState == LOAD_NONE)
		loadConfig();

	    if (loadState == LOAD_BUILD) prepareBuild();

	    if (loadState == LOAD_FILESRC)
		refreshFileSource();

	    if (loadState == LOAD_CHECKREBUILD)
		checkRebuild();

	    // changing stages is a signal to repaint the image
	    if (loadState != oldState) {
		needsRepaint = true;
		done = false;
	    }

	} while (!done);

	// One repaint request per update, sent through this object's repaint attribute, however many
	// stages changed.
	if (needsRepaint) {
	    needsRepaint = false;
	    blackboard.invoke(attrCache.fetch("repaint"), "");
	}
    }

    /**
     * Resets image attributes to the same as a newly constructed image
     * (so that a file-based image is unloaded and a texture's
     * initialization state is forgotten).
     */
    public void unload()
    {
	// update() returns at once in this state. Width and height are queued back to 0, and the large
	// buffers and mip levels are dropped so they can be collected.
	loadState = LOAD_UNLOADED;

	// release resources that may take up a lot of memory
	pendingPixels = pixels = spareBuffer = backPixels =
	    outputBuffer = null;
	sourceCache = null;
	fullyLoaded = overlayDone = dataLoaded = false;
	rowStride = height = width = tileHeight = tileWidth = 0;
	isKwlFormat = isKifFormat = false;
	mipCount = 0;
	mipLevels = null;
	mipStrides = null;
	decoder = null;

	// Clearing flags also drops TILE, DOUBLE_BUFFER and the grow bits; loadConfig sets TILE and
	// DOUBLE_BUFFER again from the attributes.
	flags = 0;

	blackboard.queueAssignments(new Object[] {
	    attrCache.fetch("width"), new Double(0),
	    attrCache.fetch("height"), new Double(0)
	});
    }

    /**
     * Resets the image's load state to default (so that a file-based image
     * will reload).
     */
    public void reload()
    {
	// Only an unloaded raster is reset; any other state carries on as before.
	if (loadState == LOAD_UNLOADED)
	    loadState = LOAD_NONE;
    }

    /*************** Image loading & rebuilding code ********************/

    /**
     * Reads the image information from the blackboard and starts
     * building or loading the image.
     */
    private void loadConfig()
	throws MesonException
    {
	// lastDepth keeps the configured depth so that checkRebuild can detect a change even after
	// decoding or force32bit has altered depth.
	depth = lastDepth = getInt("depth");

	// Values above 32768 read as -1, so they count as unset below.
	width = getClampedInt("width");
	// Ints per row. For example, width 101 gives 101 at depth 32, and (1616+24)/32 = 51 at depth
	// 16, two pixels per int. Code that changes the depth later recomputes the stride.
	rowStride = (width * depth + 24) / 32;
	height = getClampedInt("height");

	// The state count decides how many stacked blocks the pixel buffer holds.
	states = buildStateIndex();

	fontSmooth = getInt("fontSmooth");
	wrapWidth = getInt("wrapWidth");
	minWidth = getInt("minWidth");
	minHeight = getInt("minHeight");
	softEdge = getInt("softEdge");

	// file and text are later tested with ==, so these strings must be the same instances as the
	// literals they are compared with.
	file = getString("file");
	text = getString("text");
	solidColor = getInteger("buffer");

	// rebuild should only be done once
	blackboard.setGlobal(attrCache.fetch("rebuild"), "false");

	// Both flags are set or cleared explicitly because a rebuild reuses the same flags word.
	if (getString("tile") == "true")
	    flags |= TILE;
	else
	    flags &= ~TILE;

	if (getString("doubleBuffer") == "true")
	    flags |= DOUBLE_BUFFER;
	else
	    flags &= ~DOUBLE_BUFFER;

	// Neither file nor text gives a solid-colour block, text without a file gives laid-out text,
	// and a file gives a decoded image. Each case returns with loadState chosen for update's loop.
	if (file == "" && text == "") {
	    // solid-color image
	    if (width >= 1 && height >= 1 &&
		depth != 0 &&
		solidColor != null)
	    {
		// allocatePixels(true) fills the buffer with the colour and recomputes PIXEL_ALPHA from
		// the colour's alpha.
		allocatePixels(true);

		fullyLoaded = true;
		dataLoaded = true;

		loadState = LOAD_CHECKREBUILD;
		return;
	    } else {
		/* Otherwise can't draw */
		width = height = 0;
		// With nothing to draw, the size is cleared. LOAD_BUILD then waits in prepareBuild until
		// the raster is visible and the attributes describe a drawable block.
		loadState = LOAD_BUILD;
		return;
	    }
	} else if (file == "") {
	    // Text is always rendered at 32 bits, so rowStride equals width from here on.
	    force32bit();

	    // text raster--grow height and/or width as needed
	    if (width < 1) flags |= GROW_WIDTH;
	    if (height < 1) flags |= GROW_HEIGHT;

	    // The measuring pass comes first because it sets singleImage and, with the grow bits, the
	    // width and height that allocatePixels sizes the buffer from. The second pass draws into
	    // that buffer.
	    layoutAll(false);

	    allocatePixels(true);

	    fullyLoaded = true;
	    dataLoaded = true;

	    layoutAll(true);

	    loadState = LOAD_CHECKREBUILD;
	    return;
	} else {
	    // static image
	    allocatePixels(false);

	    // sourceName appears in messages and serves as the resource cache key; loadImage may
	    // replace it.
	    String dataSrc = getString("dataSource");
	    sourceName = "Data:" + dataSrc + "/" + file;

	    // Storage for four mip levels is prepared only when the mipmap attribute is true and
	    // memory is not low.
	    if ((mipmapEnabled = getString("mipmap") == "true") &&
		!MesonApplet.lowMemory()) {
		// prepare mipmap structures
		mipCount = 0;
		mipLevels = new int[4][];
		mipStrides = new int[4];
	    }

	    String uppercaseFile = file.toUpperCase();
	    // The suffix selects the decoder. KWL and JW2 both set isKwlFormat, and KIF is tested only
	    // when neither matched, so a name ending in KIF leaves isKwlFormat false. Example:
	    // "PHOTO.JW2" sets isKwlFormat.
	    if ((isKwlFormat = uppercaseFile.endsWith("KWL")) ||
		(isKwlFormat = uppercaseFile.endsWith("JW2")) ||
		(isKifFormat = uppercaseFile.endsWith("KIF")))
	    {
		loadState = LOAD_CHECKREBUILD;

		// The factory is looked up under the data source's imageDecoderFactory attribute, and
		// addConsumer registers this raster as the consumer for the file.
		ImageDecoderFactory decoderFactory = (ImageDecoderFactory)
		    blackboard.getGlobal(dataSrc+".imageDecoderFactory",
					 imageDecoderFactoryClass == null
					 ? (imageDecoderFactoryClass = class$("com.brivorio.compress.image.ImageDecoderFactory"))
					 : imageDecoderFactoryClass);

		try {
		    // Load the ConsumerDecoder
		    decoder = decoderFactory.addConsumer(this, file);

		    // Update publicly viewable load %
		    blackboard.setGlobal(dataSrc+".imagePercentLoaded",
					 new Double
					 (decoderFactory.getPercentComplete()));

		    this.decoderFactory = decoderFactory;
		} catch (IOException e) {
		    throw new MesonException("Consuming " + sourceName, e);
		}
	    } else if (dataSrc.indexOf(':') == -1 && file.indexOf(':') == -1) {
		/* Relative URL */
		loadState = LOAD_FILESRC;
	    } else {
		/* Absolute URL */
		loadImageSource();
		// Production has started, so from here the raster only watches for changes.
		loadState = LOAD_CHECKREBUILD;
	    }
	    return;
	}
    }

    /**
     * Starts producing the base image (and its optional '@' overlay)
     * from a URL or from blackboard data.
     */
    private void loadImageSource()
	throws MesonException
    {
	// Grown dimensions are cleared so that the new source's first setDimensions or setPixels call
	// sets the size.
	if ((flags & GROW_WIDTH) == GROW_WIDTH)
	    this.width = 0;
	if ((flags & GROW_HEIGHT) == GROW_HEIGHT)
	    this.height = 0;

	String dataSrc = getString("dataSource");
	// A ':' in the data source or the file name loads through loadImage. Without one, the encoded
	// bytes are read from the blackboard entry named by the data source and the file.
	boolean urlImage =
	    dataSrc.indexOf(':') != -1 || file.indexOf(':') != -1;

	Toolkit tk = Toolkit.getDefaultToolkit();
	String baseFile = file;
	/* Get the overlay one first, then paint base on top of it */
	int overlayPos = baseFile.indexOf('@');

	// optional setFile scale
	int scaleWidth = getInt("fileSetWidth");
	int scaleHeight = getInt("fileSetHeight");

	// These are cleared before production starts because imageComplete sets them as each image
	// finishes.
	fullyLoaded = false;
	dataLoaded = false;
	overlayDone = false;

	if (overlayPos == -1) {
	    overlayImage = null;
	} else {
	    // Overlay blending works on 32-bit pixels only, so the depth is forced first.
	    force32bit();
	    if (urlImage) {
		overlayImage = loadImage(dataSrc,
					 baseFile.substring(overlayPos+1));
	    } else {
		overlayImage = tk
		    .createImage((byte[]) blackboard
				 .getGlobal(dataSrc + "." +
					    baseFile.substring(overlayPos+1),
					    Blackboard.BYTE_ARRAY_CLASS));
	    }
	    // A nonzero fileSetWidth and fileSetHeight rescale the image by area averaging before any
	    // pixels arrive.
	    if (scaleWidth != 0 && scaleHeight != 0)
		overlayImage = tk
		    .createImage(new FilteredImageSource
				 (overlayImage.getSource(),
				  new AreaAveragingScaleFilter
				  (scaleWidth, scaleHeight)));

	    // Only the overlay starts now; imageComplete starts the base once the overlay is done.
	    overlayImage.getSource().startProduction(this);
	    baseFile = baseFile.substring(0, overlayPos);
	}

	if (urlImage) {
	    baseImage = loadImage(dataSrc, baseFile);
	} else {
	    baseImage = tk
		.createImage((byte[]) blackboard
			     .getGlobal(dataSrc + "." + baseFile,
					Blackboard.BYTE_ARRAY_CLASS));
	}
	if (scaleWidth != 0 && scaleHeight != 0)
	    baseImage = tk
		.createImage(new FilteredImageSource
			     (baseImage.getSource(),
			      new AreaAveragingScaleFilter
			      (scaleWidth, scaleHeight)));

	// Without an overlay, the base starts directly.
	if (overlayImage == null)
	    baseImage.getSource().startProduction(this);

	// With the wait attribute true, the caller blocks until imageComplete reports the data.
	while (!dataLoaded && getString("wait") == "true")
	    waitForLoad();
    }

    /**
     * Sleeps until the image data has loaded.
     */
    private void waitForLoad()
    {
	// Polls every 3 ms. imageComplete sets dataLoaded, including on error or abort, so the loop
	// ends once production finishes in any way.
	try {
	    while (!dataLoaded) Thread.sleep(3);
	} catch (InterruptedException e) {
	    throw new RuntimeException(e.toString());
	}
    }

    /**
     * Starts loading the file once its data (and its overlay's data)
     * is available on the blackboard.
     */
    private void refreshFileSource()
	throws MesonException
    {
	// The file name is read again so that a change made while waiting is picked up.
	String dataSource = getString("dataSource");
	file = getString("file");

	String baseFile = file;
	int overlayPos = baseFile.indexOf('@');
	// Loading waits until both the overlay entry and the base entry differ from the empty string.
	// Until then loadState stays LOAD_FILESRC and update retries later.
	if (overlayPos != -1) {
	    if (blackboard.getGlobal(dataSource + "." +
				     baseFile.substring(overlayPos+1),
				     null) == "")
		return;
	    baseFile = baseFile.substring(0, overlayPos);
	}
	if (blackboard.getGlobal(dataSource + "." + baseFile, null) == "")
	    return;
	loadImageSource();
	loadState = LOAD_CHECKREBUILD;
    }

    /**
     * Once the object is visible, sets loadState to LOAD_NONE if there
     * is something to draw.
     */
    private void prepareBuild()
    {
	// Nothing is built for an invisible object; loadState stays LOAD_BUILD and the test repeats on
	// later updates.
	if (getString("absVisible") != "true")
	    return;
	file = getString("file");
	text = getString("text");
	// Same drawability test as loadConfig's solid-colour case, read fresh from the blackboard.
	if (file == "" && text == "") {
	    if (getClampedInt("width") >= 1 &&
		getClampedInt("height") >= 1 &&
		getInteger("buffer") != null &&
		getInt("depth") != 0)
		loadState = LOAD_NONE;
	}
	else loadState = LOAD_NONE;
    }

    /**
     * Whether double-buffered loading is still in progress.
     */
    private boolean needsBufferSwap()
    {
	// checkRebuild uses this to ignore a file-name change while a double-buffered load is still
	// running.
	return DOUBLE_BUFFER == (flags&DOUBLE_BUFFER) && !fullyLoaded;
    }

    /**
     * Determines whether the image needs to rebuild by seeing whether any
     * of the image attributes have changed, or the rebuild flag has been
     * set.  If so, releases the old sources and sets loadState to
     * LOAD_NONE.
     */
    private void checkRebuild()
    {
	// Hidden objects are not checked, so changes made while hidden are applied once they become
	// visible.
	if (getString("absVisible") != "true")
	    return;

	int newWidth = getClampedInt("width");
	int newHeight = getClampedInt("height");

	// Every listed attribute must match the value captured in loadConfig for the pixels to be
	// kept. A grown dimension is exempt from its size test because the raster set that size
	// itself.
	if ("false" == getString("rebuild") &&
	    lastDepth == getInt("depth") &&
	    (width == newWidth || 0 != (flags&GROW_WIDTH)) &&
	    (height == newHeight || 0 != (flags&GROW_HEIGHT)) &&
	    states.size() == getVector("states").size() &&
	    fontSmooth == getInt("fontSmooth") &&
	    wrapWidth == getInt("wrapWidth") &&
	    minWidth == getInt("minWidth") &&
	    minHeight == getInt("minHeight") &&
	    softEdge == getInt("softEdge") &&
	    (needsBufferSwap() || file.equals(getString("file"))) &&
	    text.equals(getString("text"))) {

	    // The solid colour must also match: the same Integer object or an equal value. For an
	    // image file the colour does not matter.
	    Integer buffer = getInteger("buffer");
	    if (buffer == solidColor ||
		file != "" ||
		buffer != null && buffer.equals(solidColor))
	    {
		// If the blackboard's grown size was reset to 0 elsewhere, the current size is written
		// back instead of rebuilding.
		if (newWidth == 0 && 0 != (flags&GROW_WIDTH))
		    width = storeInt("width", width);
		if (newHeight == 0 && 0 != (flags&GROW_HEIGHT))
		    height = storeInt("height", height);
		return;
	    }
	}

	/* Release the old sources */
	if (baseImage != null) {
	    // The old sources are detached and flushed so they stop delivering to this raster before
	    // loadConfig runs again.
	    Image tmpImage = baseImage;
	    tmpImage.getSource().removeConsumer(this);
	    tmpImage.flush();
	    baseImage = null;
	}
	if (overlayImage != null) {
	    Image tmpImage = overlayImage;
	    tmpImage.getSource().removeConsumer(this);
	    tmpImage.flush();
	    overlayImage = null;
	}
	if (decoderFactory != null) {
	    decoderFactory.removeConsumer(this, file);
	    decoderFactory = null;
	    decoder = null;
	}

	// Load progress is reset. With the grow bits set, the size is zeroed on the blackboard so the
	// new content can set it again.
	fullyLoaded = overlayDone = dataLoaded = false;

	if (0 != (flags&GROW_WIDTH))
	    width = storeInt("width", 0);
	if (0 != (flags&GROW_HEIGHT))
	    height = storeInt("height", 0);

	loadState = LOAD_NONE;    // "unload"
    }

    /**
     * Called by the producer or decoder with the size of each incoming image or pass. Plain images
     * allocate only while width or height is still 0. KWL and KIF images reallocate on every pass,
     * and KWL keeps each previous pass as a mip level and doubles it into the new buffer until the
     * new pixels arrive.
     */
    public void setDimensions(int newWidth, int newHeight) {
	// On a VM reporting version 1.1.5, a pass whose width*height*depth reaches the fixed limit is
	// refused, and outOfMemory makes later setPixels calls return at once.
	if (MesonRaster.isJava115 && newWidth*newHeight*depth >= 33554432) {
	    outOfMemory = true;
	    throw new RuntimeException("Skipping highest resolution "
				       + "(Netscape java)");
	}

	try {
	    // The supplemental lock is held while buffers and sizes change. It is released in the
	    // finally block, including on the early return and on exceptions.
	    this.blackboard.acquireSupplementalLock();

	    /* Save old width/height, resize pixel array */
	    int[] oldPixels = null;
	    int oldWidth = this.width;
	    int oldHeight = this.height;
	    int oldRowStride = this.rowStride;
	    int oldDepth = this.depth;
	    boolean allocWidth = this.width == 0;
	    boolean allocHeight = this.height == 0;
	    // For KWL, the outgoing pixels become the newest saved level, with up to four kept, oldest
	    // first. Example: with A, B, C, D saved, a new pass saves E and the list becomes B, C, D,
	    // E.
	    if (isKwlFormat || isKifFormat) {
		/* Save mipmap */
		if (isKwlFormat && (oldPixels = pixels) != null &&
		    mipLevels != null)
		    if (mipCount == 4) {
			mipLevels[0] = mipLevels[1];
			mipLevels[1] = mipLevels[2];
			mipLevels[2] = mipLevels[3];
			mipLevels[3] = oldPixels;
			mipStrides[0] = mipStrides[1];
			mipStrides[1] = mipStrides[2];
			mipStrides[2] = mipStrides[3];
			mipStrides[3] = oldRowStride;
		    } else {
			mipStrides[mipCount] = oldRowStride;
			mipLevels[mipCount++] = oldPixels;
		    }
		// Decoded formats take every pass's size, even when a size is already set.
		allocWidth = allocHeight = true;
	    }

	    // The tile size records the incoming pass and is the step that setPixels uses when tiling.
	    tileWidth = newWidth;
	    tileHeight = newHeight;

	    // A plain image that already has a size keeps its buffer; later calls only update the tile
	    // size.
	    if (!allocWidth && !allocHeight)
		return;

	    if (allocWidth) {
		blackboard.queueAssignment
		    (attrCache.fetch("width"), new Double(width = tileWidth));
		/* Switch 16-bit images matching the decoder to 8-bit pixels */
		if (depth == 16 && decoder != null &&
		    decoder.getWidth() == tileWidth &&
		    decoder.getHeight() == tileHeight &&
		    decoder.getScale() < 3.0f) {
		    // The switch to 8-bit happens only when the pass is the decoder's own size at a scale
		    // below 3. At scale exactly 1 one chroma serves the whole image, so defaultChroma and
		    // the biases replace chroma planes.
		    depth = 8;
		    if (decoder.getScale() == 1.0f) {
			// Using constant chroma
			chromaBiasU = decoder.getChromaBiasU();
			chromaBiasV = decoder.getChromaBiasV();
			// Each bias is stored as (255+bias)/2, the packing expandChroma uses for the red and
			// blue differences. Example: a bias of 0 gives 127.
			defaultChroma = ((255+decoder.getChromaBiasU())>>1)<<8;
			defaultChroma |= (255+decoder.getChromaBiasV())>>1;
		    } else {
			// Using planar chroma
			chromaPlanes = new short[(tileWidth+1>>1) *
						(tileHeight+1>>1)];
		    }
		    // Chroma planes hold one entry per 2x2 block, so a 101x51 pass gets 51*26 entries.
		    // decoder is cleared so this switch happens only once.
		    decoder = null;
		}
		// The stride follows the possibly changed depth.
		rowStride = (width * depth + 24) / 32;
		flags |= GROW_WIDTH;
	    }

	    // A pass holds all states stacked, so one state's height is the total divided by the state
	    // count. Example: 300 rows and 3 states give height 100.
	    if (allocHeight) {
		blackboard.queueAssignment
		    (attrCache.fetch("height"),
		     new Double(height = tileHeight/states.size()));
		flags |= GROW_HEIGHT;
	    }

	    try {
		allocatePixels(false);
	    } catch (Error e) {
		/* Retry once after freeing memory; on failure restore the
		   previous pixel buffer and dimensions */
		System.err.println("Unable to allocate texture memory for " +
				   width + "x" + height +
				   " image.  Retrying...");
		System.gc();
		try {
		    Thread.sleep(1000);
		} catch (InterruptedException ie) {}
		System.gc();
		try {
		    allocatePixels(false);
		} catch (Error e2) {
		    blackboard.queueAssignment
			(attrCache.fetch("width"), new Double(width = oldWidth));
		    rowStride = oldRowStride;
		    depth = oldDepth;
		    blackboard.queueAssignment
			(attrCache.fetch("height"),
			 new Double(height = oldHeight));
		    pixels = oldPixels;

		    // From now on both setPixels overloads return immediately.
		    outOfMemory = true;
		    throw new RuntimeException("Texture memory " +
					       "exceeded - " + e2);
		}
	    }

	    // The previous pass is doubled into the new buffer. Old row y fills even row 2y, each old
	    // pixel followed by its average with the next, and then odd rows are filled. Example: an
	    // old width of 50 at depth 32 fills new columns 0 to 99.
	    if (oldPixels != null && oldWidth > 0 && oldHeight > 0) {
		// scale up the old image to a 2x image
		int newWidth2 = rowStride << 1;
		int x, y, pixel1, pixel2, i, j, chromaPos;
		for (y=0; y<oldHeight; y++) {
		    i = oldRowStride*y;
		    j = newWidth2*y;
		    chromaPos = y*(width>>1);
		    // ji marks the end of the destination row, so the in-between sample is not written
		    // past it when the new width is odd.
		    int ji = j+rowStride;
		    int chromaI = chromaPos+(width>>1);
		    pixel1 = oldPixels[i++];
		    pixel2 = pixel1;
		    for (x=0; x<oldWidth; x++) {
			// to avoid artifacts at the right border, use the
			// last pixel instead
			if (x < oldWidth-2)
			    pixel2 = oldPixels[i++];
			if (depth == 32) {
			    pixels[j++] = pixel1;
			    if( j < ji )
				pixels[j++] =
				    (((pixel1 ^ pixel2) & 0xfefefefe) >>> 1) +
				    (pixel1 & pixel2);
			} else if (depth == 16) {
			    // At depth 16 one old int holds two pixels, so x steps by two and each int yields
			    // two new pairs.
			    x++;
			    // Chrominance is shared between pixel pairs
			    int even1 = decodeHalfPixel(pixel1, true);
			    int odd1 = decodeHalfPixel(pixel1, false);
			    pixels[j++] =
				blend16(even1,
					(((even1 ^ odd1) & 0xfefefefe) >>> 1)
					+ (even1 & odd1));
			    if( j < ji ) {
				int even2 = decodeHalfPixel(pixel2, true);
				pixels[j++] =
				    blend16(odd1,
					    (((odd1 ^ even2) & 0xfefefefe)
					     >> 1) + (odd1 & even2));
			    }
			} else if (depth == 8) {
			    // At depth 8 the old pair's two luminance bytes become four: each byte and its
			    // average with the next, high byte first. The pair's chroma is copied to two
			    // neighbouring plane entries.
			    x++;
			    int lum1 = pixel1>>8&0xff, blue = pixel1&0xff;
			    pixels[j++] =
				(lum1<<24) | (((lum1+blue)>>1)<<16) |
				(blue<<8) | (((blue + (pixel2>>8&255))>>1));
			    if (chromaPlanes != null) {
				short chroma = (short) (pixel1>>16);
				chromaPlanes[chromaPos++] = chroma;
				if (chromaPos < chromaI)
				    chromaPlanes[chromaPos++] = chroma;
			    }
			}
			pixel1 = pixel2;
		    }
		}

		// fill the odd rows with the average of their neighbors
		for (y=1; y<height; y+=2) {
		    // Odd rows average the rows above and below, and the last odd row repeats the row
		    // above. The averaging is bytewise, so at depths 16 and 8 it blends packed bytes
		    // directly.
		    j = rowStride*y;
		    int above = j-rowStride;
		    int below = y<height-2 ? j+rowStride : above;
		    for (x=0; x<rowStride; x++) {
			pixel1 = pixels[above++];
			pixel2 = pixels[below++];
			pixels[j++] = (((pixel1 ^ pixel2) & 0xfefefefe) >>> 1)
			    + (pixel1 & pixel2);
		    }
		}
	    }

	} finally {
	    this.blackboard.releaseSupplementalLock();
	}
    }

    /**
     * Pre-multiplies the color's channels by the given alpha and stores
     * the alpha in the top byte.  Returns 0 for zero alpha.
     */
    public static int preMultiply(int alpha, int color) {
	// Zero alpha gives 0, so every fully transparent pixel has the same value whatever its colour.
	if (alpha == 0)
	    return 0;
	// Each channel is multiplied by alpha and divided by 256 through the shifts and masks.
	// Example: alpha 128 and colour 0xff8040 give 0x807f4020.
	return ((alpha<<24) |
		((alpha * (color >> 16 & 0xff) << 8  & 0xff0000)) |
		((alpha * (color >> 8 & 0xff))       & 0xff00) |
		((alpha * (color & 0xff))       >> 8));
    }

    /*************** ImageConsumer methods ********************/

    public void setProperties(Hashtable t)
    {
    }

    /**
     * The model is ignored here; each setPixels call converts with the model passed to it.
     */
    public void setColorModel(ColorModel m)
    {
    }

    public void setHints(int h)
    {
	// Only the two JW2 smoothing hints are recognised; other hints leave hintSmooth as it was.
	if (h == Jw2ConsumerDecoder.HINT_SMOOTH)
	    hintSmooth = true;
	if (h == Jw2ConsumerDecoder.HINT_NOT_SMOOTH)
	    hintSmooth = false;
    }

    public void imageComplete(int status)
    {
	// PIXEL_ALPHA is refreshed from what setPixels observed, so sampling and blitting know whether
	// alpha must be honoured.
	if (hasAlphaPixels)
	    flags |= PIXEL_ALPHA;
	else
	    flags &= ~PIXEL_ALPHA;

	// Errors and aborts still mark the raster loaded, so waitForLoad ends and the partial pixels
	// are used.
	if (status == ImageConsumer.IMAGEERROR) {
	    System.err.println("Error reading " + sourceName + " for " +
			       instName);
	    decoderFactory = null;
	    decoder = null;
	    fullyLoaded = dataLoaded = true;
	} else if (status == ImageConsumer.IMAGEABORTED) {
	    System.err.println("Aborted production of " + sourceName +
			       " for " + instName);
	    decoderFactory = null;
	    decoder = null;
	    fullyLoaded = dataLoaded = true;
	}
	// A finished static image completes a load step, and for KWL so does each finished pass.
	if (status == ImageConsumer.STATICIMAGEDONE ||
	    (status == ImageConsumer.SINGLEFRAMEDONE && isKwlFormat)) {
	    // With double buffering, the finished back buffer is queued for update to install and the
	    // spare becomes the next back buffer. setPixels reallocates the back buffer when it is
	    // missing or the wrong size.
	    if ((flags&DOUBLE_BUFFER) == DOUBLE_BUFFER &&
		overlayImage == null) {
		pendingPixels = backPixels;
		int[] tmp = backPixels;
		backPixels = spareBuffer;
		spareBuffer = tmp;
	    }

	    // Mip levels are built for non-KWL images. For KWL they are built only at the final
	    // STATICIMAGEDONE, and only when setDimensions saved fewer than four passes.
	    if (mipLevels != null &&
		(!isKwlFormat || (isKwlFormat &&
				  status == ImageConsumer.STATICIMAGEDONE &&
				  mipCount < 4)))
		buildMipmaps();

	    needsRepaint = true;

	    // The first completion while an overlay is pending belongs to the overlay. overlayDone
	    // switches setPixels to premultiplying by the stored mask, and the base production starts.
	    if (overlayImage != null && overlayDone == false) {
		if (status == ImageConsumer.STATICIMAGEDONE) {
		    overlayImage.getSource().removeConsumer(this);
		    overlayImage.flush();
		    overlayImage = null;
		}
		overlayDone = true;
		if (baseImage != null)
		    baseImage.getSource().startProduction(this);
		return;
	    }
	    // Only STATICIMAGEDONE releases the base and decoder and marks the raster fully loaded; a
	    // KWL pass sets dataLoaded alone.
	    if (status == ImageConsumer.STATICIMAGEDONE) {
		if (baseImage != null) {
		    baseImage.getSource().removeConsumer(this);
		    baseImage.flush();
		}
		baseImage = null;
		decoderFactory = null;
		decoder = null;
		fullyLoaded = true;
	    }
	    dataLoaded = true;
	}
    }

    /**
     * Called to supply pixels from an indexed-color image.
     */
    public void setPixels(int x, int y, int w, int h, ColorModel m,
			  byte pix[], int offset, int scansize)
    {
	// Pixels are dropped after a failed allocation.
	if (outOfMemory)
	    return;

	/* Replicate the image across the surface */
	if (!tilingInProgress && (flags&TILE) == TILE) {
	    // While tilingInProgress is set, the nested calls skip this block, so the data is copied
	    // at every tile offset. Example: a 32x32 tile on a 100x64 raster is copied at x 0, 32, 64
	    // and 96 and at y 0 and 32.
	    tilingInProgress = true;

	    try {
		for (int v2=0; v2 < height; v2+=tileHeight)
		    for (int h2=0; h2 < width; h2+=tileWidth)
			setPixels(x+h2, y+v2, w, h, m, pix, offset, scansize);
	    } finally {
		tilingInProgress = false;
	    }
	}

	/* Clipping */
	int maxHeight = states.size()*height;
	// The height limit covers every stacked state, because a multi-state image arrives as one tall
	// picture. A block wholly outside gives minx == maxx or miny == maxy and returns.
	int minx = RasterGluon.fastMin(x, width);
	int maxx = RasterGluon.fastMin(x+w, width);
	int miny = RasterGluon.fastMin(y, maxHeight);
	int maxy = RasterGluon.fastMin(y+h, maxHeight);
	if (minx == maxx || miny == maxy) return;

	/* Base image drawn after the overlay takes the overlay's alpha */
	boolean overlayApplied = overlayDone;
	/* Blending overlay?--only its alpha is kept */
	boolean blendingOverlay = overlayImage != null && overlayDone==false;

	int winsize = maxx - minx;
	boolean fullDepth = depth == 32;
	// With several states, the incoming picture goes after the first block, which renderTo keeps
	// for the composed state. At depth 16 the column is halved to an int index.
	int destStart = (states.size() > 1 ? rowStride*height : 0) +
	    (fullDepth ? minx : minx>>1);

	/* Scanline-by scanline copy */
	for (int row = miny; row<maxy; row++) {
	    int i = offset + (row-y)*scansize;
	    int j = destStart + row*rowStride;

	    if (fullDepth) {
		for (int a = 0; a<winsize; a++) {
		    // The colour model expands each palette index to ARGB.
		    int pixel = m.getRGB(0xff&pix[i+a]);
		    if (blendingOverlay) {
			// In the overlay pass only a mask is kept: the top byte becomes alpha ANDed with blue,
			// and the colour is discarded. Any value other than opaque marks alpha pixels.
			pixel = pixel & pixel<<24 & 0xff000000;
			if (pixel != 0xff000000)
			    hasAlphaPixels = true;
		    } else if (overlayApplied) {
			// The base drawn over an overlay is premultiplied by the mask already in the buffer.
			pixel = preMultiply(pixels[j+a]>>>24, pixel);
		    } else {
			// Plain images store premultiplied colour, and opaque pixels stay unchanged.
			int alpha = pixel>>>24;
			if (alpha != 255) {
			    pixel = preMultiply(alpha, pixel);
			    hasAlphaPixels = true;
			}
		    }
		    pixels[j+a] = pixel;
		}
	    } else {
		// At depth 16 an even pixel waits in nx until its odd partner arrives, and blend16 packs
		// the two. Starting on an odd column decodes the even partner from the int already stored;
		// a row ending on an even pixel pairs it with itself.
		boolean odd = (minx&1)==1;
		int nx = odd ? decodeHalfPixel(pixels[j], true) : 0;
		for (int a = 0; a<winsize; a++) {
		    int pixel = m.getRGB(0xff&pix[i+a]);
		    if (odd)
			pixels[j++] = blend16(nx, pixel);
		    else nx = pixel;
		    odd = !odd;
		}
		if (odd) pixels[j] = blend16(nx, nx);
	    }
	}
	needsRepaint = true;
    }

    /**
     * Called to supply pixels from a direct-color image.
     */
    public void setPixels(int x, int y, int w, int h, ColorModel m,
			  int pix[], int offset, int scansize)
    {
	if (outOfMemory)
	    return;

	// A pass whose width differs from the last tile is adopted directly. The caller's array
	// becomes the pixel buffer at 32 bits, with rowStride set to the scan size and the size taken
	// from the pass, and nothing is copied.
	if (tileWidth != w) {
	    pixels = pix;
	    tileWidth = w;
	    tileHeight = h;

	    depth = 32;
	    rowStride = scansize;

	    blackboard.
		queueAssignment(attrCache.fetch("width"),
				new Double(width = w));
	    blackboard.
		queueAssignment(attrCache.fetch("height"),
				new Double(height = h));
	    flags |= GROW_WIDTH;
	    flags |= GROW_HEIGHT;

	    return;
	}

	/* Replicate the image across the surface */
	if (!tilingInProgress && (flags&TILE) == TILE) {
	    tilingInProgress = true;

	    try {
		for (int v2=0; v2 < height; v2+=tileHeight)
		    for (int h2=0; h2 < width; h2+=tileWidth)
			setPixels(x+h2, y+v2, w, h, m, pix, offset, scansize);
	    } finally {
		tilingInProgress = false;
	    }
	}

	/* Clipping */
	int maxHeight = states.size()*height;
	int minx = RasterGluon.fastMin(x, width);
	int maxx = RasterGluon.fastMin(x+w, width);
	int miny = RasterGluon.fastMin(y, maxHeight);
	int maxy = RasterGluon.fastMin(y+h, maxHeight);
	if (minx == maxx || miny == maxy) return;

	// Default ARGB pixels are used as they are, the 24-bit RGB model only needs opaque alpha, and
	// any other model is converted with getRGB.
	boolean isDefaultModel = m.equals(ColorModel.getRGBdefault());
	boolean isRgbModel = m.equals(rgbColorModel);

	/* Base image drawn after the overlay takes the overlay's alpha */
	boolean overlayApplied = overlayDone;
	/* Blending overlay?--only its alpha is kept */
	boolean blendingOverlay = overlayImage != null && overlayDone==false;

	int winsize = maxx - minx;
	boolean fullDepth = depth == 32;
	boolean halfDepth = depth == 16;
	// The column becomes an int index: halved at depth 16 (two pixels per int) and quartered at
	// depth 8 (four luminance bytes per int).
	int destStart = (states.size() > 1 ? rowStride*height : 0) +
	    (fullDepth ? minx : minx >> (halfDepth ? 1 : 2));

	int[] destPixels = pixels;
	// Double-buffered loads write into backPixels, which imageComplete later hands to update, so
	// the visible buffer is not changed while decoding.
	if( (flags&DOUBLE_BUFFER) == DOUBLE_BUFFER ) {
	    if( backPixels == null || backPixels.length != pixels.length )
		backPixels = new int[pixels.length];
	    destPixels = backPixels;
	}

	/* Scanline-by scanline copy */
	for (int row = miny; row<maxy; row++) {
	    int i = offset + (row-y)*scansize;
	    int j = destStart + row*rowStride;
	    if (fullDepth) {
		for (int a = 0; a<winsize; a++) {
		    int pixel = pix[i+a];
		    if (isRgbModel)
			pixel |= 0xff000000;
		    else if (!isDefaultModel)
			pixel = m.getRGB(pixel);
		    if (blendingOverlay) {
			pixel = pixel & pixel<<24 & 0xff000000;
			if (pixel != 0xff000000)
			    hasAlphaPixels = true;
		    } else if (overlayApplied) {
			pixel = preMultiply(destPixels[j+a]>>>24, pixel);
		    } else {
			int alpha = pixel>>>24;
			if (alpha != 255) {
			    pixel = preMultiply(alpha, pixel);
			    hasAlphaPixels = true;
			}
		    }
		    destPixels[j+a] = pixel;
		}
	    } else if (halfDepth) {
		// Same pairing as in the byte overload.
		boolean odd = (minx&1)==1;
		int nx = odd ? decodeHalfPixel(destPixels[j], true) : 0;
		for (int a = 0; a<winsize; a++) {
		    int pixel = pix[i+a];
		    if (!isDefaultModel && !isRgbModel)
			pixel = m.getRGB(pixel);
		    if (odd)
			destPixels[j++] = blend16(nx, pixel);
		    else
			nx = pixel;
		    odd = !odd;
		}
		if (odd)
		    destPixels[j] = blend16(nx, nx);
	    } else {    /* depth == 8 */
		// sh16 is the byte slot of the last luminance written, from 0 (high) to 3 (low), and
		// existingColor carries the partial int's bytes. Example: minx 2 gives sh16 1 and keeps
		// the top two bytes of the stored int, so the next two pixels complete it.
		int sh16 = (minx&3) - 1 & 3;    // byte position in the int
		int existingColor = (minx&3) == 0 ? 0 : destPixels[j] >> (3 - sh16<<3);
		// chromaWin indexes this row pair's chroma plane. On even rows, every even pixel stores
		// one entry, one per 2x2 block.
		int chromaWin = (row>>1)*(width>>1) + (minx>>1);
		boolean haveChrominance = chromaPlanes != null && (row & 1) == 0;
		for (int a = 0; a < winsize; a++) {
		    int pixel = pix[i+a];
		    if (!isDefaultModel & !isRgbModel)
			pixel = m.getRGB(pixel);
		    // Green serves as luminance and is shifted in as the low byte.
		    existingColor = existingColor<<8 | pixel>>8&0xff;
		    sh16 = sh16 + 1 & 3;
		    if (sh16 == 3)
			destPixels[j++] = existingColor;
		    if (haveChrominance && (sh16&1) == 0)
			chromaPlanes[chromaWin++] = (short) expandChroma(pixel);
		}
		// A partial last int is shifted up so its bytes sit in their slots, with the unused low
		// slots zeroed.
		if (sh16 != 3)
		    destPixels[j] = existingColor << ((3 - sh16)<<3);
	    }
	}
	// Decoded formats and double-buffered loads repaint from imageComplete instead of after every
	// block.
	if (!isKwlFormat && !isKifFormat &&
	    (flags&DOUBLE_BUFFER) != DOUBLE_BUFFER)
	    needsRepaint = true;
	/* Give other threads some time while decoding */
	if ((isKwlFormat && hintSmooth == false) ||
	    isKifFormat) {
	    // Without decoder threads, a busy applet gives up 100 ms after each block of a KIF or
	    // non-smooth KWL decode.
	    if (!ImageDecoderFactory.useThreads && !MesonApplet.appletIsIdle())
		try { Thread.sleep(100); } catch (InterruptedException e) {}
	}
    }

    /**
     * Averages two pixels channel by channel.
     */
    private static int averagePixels(int i, int j) {
	// Masking each byte's low bit before the shift keeps bits from crossing into the next channel,
	// and adding the shared bits restores the rounded-down mean. Example: channels 200 and 100
	// give 86 + 64 = 150.
	return (((i ^ j) & 0xfefefefe) >>> 1) + (i & j);
    }

    /*************** MipMap generation ********************/

    /**
     * Builds four successively halved mipmap levels from the current
     * pixels, reusing levels already saved from earlier passes.
     */
    private void buildMipmaps()
    {
	// If the image is small, don't bother
	if (width < 32 || height < 32)
	    return;

	try {
	    blackboard.acquireSupplementalLock();

	    int[] old;
	    int oldStride, oldWidth, oldHeight, newWidth, newHeight, newStride;
	    int oldi, oldii, old1, old2;
	    int[] newLevel;
	    int li;
	    int startLevel;

	    old = pixels;
	    oldStride = rowStride;
	    oldHeight = height;
	    // Levels are stored smallest last: index 3 is half size and index 0 one sixteenth, and
	    // fetchMipPixel reads index mipCount minus level. Images under 32 pixels return above,
	    // which matches getTexel's threshold for using mip levels.
	    if (mipCount == 0 || isKifFormat) {
		startLevel = 3;
	    } else {
		// shift the saved levels to the end
		for (oldi = 3; oldi >= 4-mipCount; oldi--) {
		    // Saved KWL passes at indices 0 to mipCount-1 move up so they end at index 3, halving
		    // oldHeight for each, and building resumes below the smallest. Example: with mipCount
		    // 2, 1 moves to 3 and 0 to 2, then levels 1 and 0 are built from the old index 0.
		    old = mipLevels[oldi] = mipLevels[oldi - (4-mipCount)];
		    oldStride = mipStrides[oldi] =
			mipStrides[oldi - (4 - mipCount)];
		    oldHeight = oldHeight+1>>1;
		}
		startLevel = 4 - mipCount - 1;
	    }

	    for (int level = startLevel; level >= 0; level--) {
		// The stride is taken as the width in ints, so at depth 16 the averaging runs over packed
		// pairs.
		oldWidth = oldStride;
		newHeight = oldHeight+1>>1;
		newWidth = oldWidth+1>>1;
		newStride = newWidth;
		newLevel = mipLevels[level] = new int[newHeight*newStride];
		mipStrides[level] = newStride;

		for (li=0; li<newHeight; li++) {
		    oldi = li + li;
		    oldi *= oldWidth;
		    oldii = oldi+oldWidth;
		    // An odd last row has no row below and is averaged with itself.
		    if (oldii >= old.length)
			oldii = oldi;
		    int lji = li*newStride;
		    int vert = 0;
		    for (int lj=0; lj<newStride; lj++, vert += 2) {
			// An odd width leaves a last column without a right neighbour, so only its two rows
			// are averaged.
			if (vert < oldWidth-1) {
			    // Two by two average
			    old1 = averagePixels(old[oldi+vert],
						 old[oldi+vert+1]);
			    old2 = averagePixels(old[oldii+vert],
						 old[oldii+vert+1]);
			    newLevel[lji+lj] = averagePixels(old1, old2);
			} else {
			    // right-edge case -- avg 2 vertical pixels
			    newLevel[lji+lj] = averagePixels(old[oldi+vert],
							     old[oldii+vert]);
			}
		    }
		}
		old = newLevel;
		oldStride = newStride;
		oldHeight = newHeight;
	    }
	    // All four levels are valid now, whichever path built them.
	    mipCount = 4;
	} finally {
	    blackboard.releaseSupplementalLock();
	}
}

    /*************** Re-encoding code ********************/

    /**
     * Packs two RGB pixels into one 16-bit pair: the shared chroma in the
     * two high bytes and each pixel's green in the two low bytes.
     */
    private int blend16(int pixel1, int pixel2) {
	// Each chroma byte is half of (255 + channel - green), averaged over the pair, so a byte
	// covers the full difference range. Example: two pixels of r 200, g 100, b 50 give 177 and 102
	// above greens 100 and 100.
	int g1 = pixel1>>8&255, g2 = pixel2>>8&255;
	int newAlpha = (510 - g1 - g2 + (pixel1>>16&255) + (pixel2>>16&255))>>2;
	int newBlue = (510 - g1 - g2 + (pixel1&255) + (pixel2&255))>>2;

	return (newAlpha<<24) | (newBlue<<16) | (g1<<8) | g2;
    }

    /**
     * Computes the packed red-minus-green and blue-minus-green chroma
     * of an RGB pixel.
     */
    private int expandChroma(int pixel)
    {
	// Same packing as blend16 for one pixel: (255 - g + r)/2 in the high byte and (255 - g + b)/2
	// in the low byte. Example: r 200, g 100, b 50 give 177 and 102.
	int inv = 255 - (pixel>>8&0xff);
	return (inv + (pixel>>16&0xff)>>1<<8) | (inv + (pixel&0xff)>>1);
    }

    /**
     * Decodes one of the two pixels of a 16-bit pair to opaque RGB.
     */
    private int decodeHalfPixel(int pixel, boolean even)
    {
	// even selects the high luminance byte. Each difference is doubled back and offset by 255, so
	// 177 becomes 99 and 102 becomes -51. Green 100 then gives red 199 and blue 49, clamped to 0
	// to 255.
	int g = (even ? pixel>>8 : pixel) & 255;
	int dr = (((pixel>>23)&0x1fe)-255);    // red difference
	int db  = (((pixel>>15)&0x1fe)-255);    // blue difference

	// clamp each channel to 0-255
	int r = g + dr;    // red
	int b = g + db;    // blue

	return 0xff000000 | (r<0 ? 0 : (r > 255 ? 255 : r))<<16 |
	    (g<<8) |    // green
	    (b<0 ? 0 : (b > 255 ? 255 : b));    // blue
    }

    /**
     * Decodes a chroma value and a luminance to opaque RGB.
     */
    private int decodeYuvPixel(int uv, int lum)
    {
	// uv is packed as by expandChroma; with 177 and 102 and luminance 100 this gives red 199 and
	// blue 49.
	int r = lum + (((uv>>7)&0x1fe)-255);
	int b = lum + (((uv<<1)&0x1fe)-255);

	return 0xff000000 | (r<0 ? 0 : (r > 255 ? 255 : r))<<16 |
	    (lum<<8) |    // green
	    (b<0 ? 0 : (b > 255 ? 255 : b));    // blue
    }

    /**
     * Sets dimension to the size of 1 state.
     */
    public void getSize(Dimension dim) {
	dim.width = width;
	dim.height = height;
    }


    public int[] getPixels()
    {
	return pixels;
    }

    public int[] getOutputBuffer()
    {
	return outputBuffer;
    }

    /**
     * Swaps in a new buffer, and returns the old buffer.
     */
    public int[] swapPixels(int[] newPixels) {
	// A buffer of the wrong length is handed back unchanged, so the caller gets its own array
	// back.
	if (newPixels.length != pixels.length)
	    return newPixels;    // Buffer has a bogus size
	int[] tmp = pixels;
	pixels = newPixels;
	return tmp;
    }

    public boolean hasPixelAlpha()
    {
	return PIXEL_ALPHA == (flags&PIXEL_ALPHA);
    }

    public void clearPixelAlphaFlag()
    {
	flags &= (~PIXEL_ALPHA);
    }

    public void setReportNotSolid(boolean v)
    {
	reportNotSolid = v;
    }

    public boolean isSolidColor()
    {
	// A soft edge varies the alpha, so such a fill is not reported as solid.
	return !reportNotSolid &&
	    file == "" && text=="" && softEdge == 0;
    }

    public int getSolidColor()
    {
	return solidColor==null ? 0 : solidColor.intValue();
    }

    public String getFile()
    {
	return getString("file");
    }

    public String getDataSource()
    {
	return getString("dataSource");
    }

    public int getWidth()
    {
	// Size reads 0 until a buffer exists, even when the attributes already name a size.
	return pixels == null ? 0 : width;
    }

    public int getHeight()
    {
	return pixels == null ? 0 : height;
    }

    public boolean isLoaded()
    {
	// A double-buffered raster counts as loaded once its back buffer exists, before the decode
	// completes.
	return dataLoaded ||
	    DOUBLE_BUFFER == (flags & DOUBLE_BUFFER) &&
	    backPixels != null;
    }

    public boolean completelyLoaded()
    {
	return fullyLoaded;
    }

    public void setShadowFlag()
    {
	// Shadow sampling reads 32-bit alpha from pixels, so the depth is forced.
	flags |= SHADOW;
	force32bit();
    }

    public void setBlurFlag()
    {
	flags |= BLUR;
    }

    public boolean getBlurFlag()
    {
	return BLUR == (flags & BLUR);
    }

    public boolean getMipmap()
    {
	return mipmapEnabled;
    }

    public int getPixel(int x, int y) {
	try {
	    // A read outside the buffer is caught and returns 0, transparent black, so callers may
	    // sample past the edges. At depth 8 the byte for x is taken high byte first, and chroma
	    // comes from the 2x2 block's plane entry or from defaultChroma.
	    if (depth == 32)
		return pixels[rowStride*y+x];
	    else if (depth == 16)
		return decodeHalfPixel(pixels[rowStride*y+(x>>1)], (x&1)==0);
	    else
		return decodeYuvPixel(
		    chromaPlanes == null
		    ? defaultChroma
		    : (int)chromaPlanes[(width>>1)*(y>>1) + (x>>1)],
		    (pixels[rowStride*y+(x>>2)]>>(3-(x&3)<<3))&0xff);
	} catch (Throwable t) {
	    return 0;
	}
    }

    public int getMipPixel(int x, int y) {
	// Without mip levels this is the full-resolution pixel; otherwise the half-size level is read
	// at half the coordinates.
	if (mipCount == 0)
	    return getPixel(x, y);
	return fetchMipPixel(x>>1, y>>1, 1);
    }

    /**
     * Returns the packed chroma and two luminances at a pixel
     * (8-bit and 16-bit formats), interpolating the chroma when the
     * neighboring chroma differs.
     */
    private int interpolatePixel(int destX, float fwm, int destY) {
	// The result holds the chroma pair in the high 16 bits, then the luminance at destX and at
	// destX+1.
	int chroma1, chroma2, lum;

	if (depth == 16) {
	    // An even x at depth 16 lines up with a stored pair, which is returned as is.
	    if ((destX&1) == 0) return pixels[rowStride*destY + (destX>>1)];

	    int i = rowStride*destY + (destX>>1);
	    chroma1 = pixels[i];
	    chroma2 = pixels[i+1];
	    // An odd x straddles two ints: its luminance is the second byte of one pair and the first
	    // of the next, and the two pairs' chroma is blended below.
	    lum = (chroma1<<8&0xff00) | (chroma2>>8&0x00ff);
	} else {
	    /* 8-bit pixel format */
	    int i = rowStride*destY + (destX>>2);
	    int cluster = pixels[i];
	    int rem = destX&3;
	    // At depth 8, the luminances for x and x+1 come from one int, except in the last slot,
	    // which borrows the top byte of the next int.
	    if (rem == 0)
		lum = cluster>>>16;
	    else if (rem == 1)
		lum = cluster>>8&0xffff;
	    else if (rem == 2)
		lum = cluster&0xffff;
	    else
		lum = (cluster<<8&0xff00) | (pixels[i+1]>>>24);
	    if (chromaPlanes == null)
		return lum;

	    int clum = (width>>1)*(destY>>1) + (destX>>1);
	    chroma1 = chromaPlanes[clum]<<16;
	    // Both pixels lie in one 2x2 chroma block, so no blending is needed.
	    if( (rem&1) == 0 )
		return chroma1 | lum;
	    chroma2 = chromaPlanes[clum+1]<<16;
	}

	// If the two chromas agree in the top six bits of each byte, the first is used unchanged.
	if( ((chroma1 ^ chroma2) & 0xfcfc0000) == 0 ) {
	    return (chroma1&0xffff0000) | lum;
	}

	/* Interpolate the chroma */
	int a1 = chroma1>>>24;
	int a2 = chroma2>>>24;
	int v1 = chroma1>>16&255, v2 = chroma2>>16&255;
	// fwm is the fractional x position. Example: 0.25 weights the first chroma by 192 and the
	// second by 64, out of 256.
	int rem8 = (int)(256.0f*fwm);
	int lwm8 = 256 - rem8;
	return ((a1 * lwm8 + a2 * rem8 >> 8)<<24) |
	    ((v1 * lwm8 + v2 * rem8 >> 8)<<16) | lum;
    }

    /**
     * Limits the mipmap level to the levels available.
     */
    private int clampMipLevel(int requestedMipLevel)
    {
	return requestedMipLevel <= mipCount
	    ? requestedMipLevel : mipCount;
    }

    private int fetchMipPixel(int destX, int destY, int mipLevel) {
	// Level 1 reads index mipCount-1, the largest saved level; with four levels, level 4 reads
	// index 0.
	int oldi = mipCount - mipLevel;
	int[] oldLevel = mipLevels[oldi];
	int oldStride = mipStrides[oldi];
	if (depth == 32)
	    return oldLevel[oldStride*destY + destX];
	// Lower depths decode the 16-bit pair. A failed read is reported on standard error and gives
	// 0.
	try {
	    return decodeHalfPixel(oldLevel[oldStride*destY + (destX>>1)],
				   (destX&1)==0);
	} catch (Exception e) {
	System.err.println(sourceName + " " + destX + " " + destY + " " +
			   mipCount + " " + oldi + " " +
			   (oldLevel == null ? -1 : oldLevel.length) + " " +
			   oldStride);
	}
	return 0;
    }

    private int fetchMipPixelRaw(int destX, int destY, int mipLevel) {
	int pixel;
	int oldi = mipCount - mipLevel;
	int[] oldLevel = mipLevels[oldi];
	int oldStride = mipStrides[oldi];
	// Same layout as interpolatePixel's result, but an odd x takes the first pair's chroma without
	// blending.
	if ((destX&1) == 0) return oldLevel[oldStride*destY + (destX>>1)];
	int i = oldStride*destY + (destX>>1);
	pixel = oldLevel[i];
	return pixel&0xffff0000 | (pixel<<8)&0xff00 |
	    (oldLevel[i+1]>>8)&0xff;
    }

    public void setWrap(boolean wrapS, boolean wrapT) {
	this.wrapS = wrapS;
	this.wrapT = wrapT;
    }

    /**
     * The texel is filled with the corresponding texture sample
     * values (a, r, g, b).
     */
    public boolean getTexel(float tx, float ty, float dtx, float[] texel) {
	try {
	    // Shadow rasters are sampled for alpha only.
	    if (SHADOW == (flags&SHADOW))
		return sampleBilinear(tx, ty, texel);
	    boolean pixelAlpha = PIXEL_ALPHA == (flags&PIXEL_ALPHA);
	    int resWidth = width;
	    int resHeight = height;
	    int miplevel = 0;

	    // dtx is the texel footprint per output pixel, doubled for blur. mipLevelFor maps it to a
	    // level, limited to the levels built, and coordinates and size shrink by that level's
	    // scale. Example: dtx 20 gives level 2, so tx is quartered and a 256-wide image samples as
	    // 64.
	    if (dtx > 0 && resWidth>=32 && resHeight>=32) {
		if( BLUR == (flags&BLUR) )
		    dtx += dtx;
		miplevel = mipLevelFor(dtx);
		if( miplevel > 0 )
		{
		    miplevel = clampMipLevel(miplevel);
		    if (miplevel > 0) {
			float scale = mipScales[miplevel];
			tx *= scale;
			ty *= scale;
			resWidth >>= miplevel;
			resHeight >>= miplevel;
		    }
		}
	    }

	    // Casting truncates toward zero, so negative coordinates are moved down by one to floor
	    // them. Example: -0.25 gives x1 = -1 and weight 0.75.
	    int x1 = (int)tx;
	    if (tx < 0)
		x1--;
	    int y1 = (int)ty;
	    if (ty < 0)
		y1--;
	    float xwm = tx - x1;
	    float ywm = ty - y1;
	    int x2, y2;

	    // Wrapping takes coordinates modulo the size and pairs the last column with the first: at
	    // width 64, x1 -1 becomes 63 and x2 0. Clamping pins both to the edge instead, so x2 == x1
	    // at the last column.
	    if (wrapS) {
		if( x1 < 0 || x1 >= resWidth )
		{
		    x1 %= resWidth;
		    if( x1 < 0 )
			x1 += resWidth;
		}
		x2 = x1+1;
		if (x2 == resWidth)
		    x2 = 0;
	    } else {
		if (x1 < 0)
		    x1 = 0;
		else if (x1 >= resWidth)
		    x1 = resWidth-1;
		x2 = x1+1;
		if (x2 == resWidth)
		    x2--;
	    }
	    if (wrapT) {
		if( y1 < 0 || y1 >= resHeight )
		{
		    y1 %= resHeight;
		    if( y1 < 0 )
			y1 += resHeight;
		}
		y2 = y1 + 1;
		if (y2 == resHeight)
		    y2 = 0;
	    } else {
		if (y1 < 0)
		    y1 = 0;
		else if (y1 >= resHeight)
		    y1 = resHeight-1;
		y2 = y1+1;
		if (y2 == resHeight)
		    y2--;
	    }

	    // Full pixels are read at 32 bits and wherever x1 and x2 are not adjacent in storage, at a
	    // wrap seam or a clamped edge. Otherwise the packed pair at x1 supplies both columns.
	    if( depth == 32 || x2 == 0 || x2 == x1 )
	    {
		int fl, fr, sl, sr;
		if( miplevel == 0 ) {
		    fl = getPixel(x1, y1);
		    fr = getPixel(x2, y1);
		    sl = getPixel(x1, y2);
		    sr = getPixel(x2, y2);
		} else {
		    fl = fetchMipPixel(x1, y1, miplevel);
		    fr = fetchMipPixel(x2, y1, miplevel);
		    sl = fetchMipPixel(x1, y2, miplevel);
		    sr = fetchMipPixel(x2, y2, miplevel);
		}
		// With pixel alpha, four fully transparent samples report no texel, so callers can skip
		// the pixel.
		if (pixelAlpha && ((fl|fr|sl|sr)&0xff000000) == 0)
		    return false;

		/* Alpha */
		if( pixelAlpha && (fl&fr&sl&sr&0xff000000) != 0xff000000 ) {
		    int at = fl>>>24, ab = sl>>>24;
		    float topA = at + ((fr>>>24) - at) * xwm;
		    texel[0] = topA + (ab + ((sr>>>24) - ab) * xwm - topA) * ywm;
		} else
		    texel[0] = 255.0f;

		// Red
		int rt = fl>>16&255, rb = sl>>16&255;
		float topR = rt + ((fr>>16&255) - rt) * xwm;
		texel[1] = topR + (rb + ((sr>>16&255) - rb) * xwm - topR) * ywm;

		// Green
		int gt = fl>>8&255, gb = sl>>8&255;
		float topG = gt + ((fr>>8&255) - gt) * xwm;
		texel[2] = topG + (gb + ((sr>>8&255) - gb) * xwm - topG) * ywm;

		// Blue
		int bt = fl&255, bb = sl&255;
		float topB = bt + ((fr&255) - bt) * xwm;
		texel[3] = topB + (bb + ((sr&255) - bb) * xwm - topB) * ywm;
		return true;
	    }

	    // read the packed chroma and luminance pairs
	    int vecl, vecr;
	    // At level 0, interpolatePixel also blends the chroma across a block edge; mip levels use
	    // the first pair's chroma.
	    if( miplevel == 0 )
	    {
		vecl = interpolatePixel(x1, xwm, y1);
		vecr = interpolatePixel(x1, xwm, y2);
	    } else {
		vecl = fetchMipPixelRaw(x1, y1, miplevel);
		vecr = fetchMipPixelRaw(x1, y2, miplevel);
	    }

	    texel[0] = 255.0f;

	    // Green from the luminances
	    int gl = vecl>>8&255, gr = vecr>>8&255;
	    float topG = gl + ((vecl&255) - gl) * xwm;
	    float green;
	    texel[2] = green = topG + (gr + ((vecr&255) - gr) * xwm - topG) * ywm;

	    float biasU, biasV;
	    // Constant-chroma 8-bit images use the decoder's biases. Otherwise the differences are
	    // unpacked as in decodeHalfPixel and blended between the two rows only, because one packed
	    // value covers both columns.
	    if( depth == 8 && chromaPlanes == null ) {
		biasU = chromaBiasU;
		biasV = chromaBiasV;
	    } else {
		float ul = (vecl>>23&0x1fe)-255;
		float vl = (vecl>>15&0x1fe)-255;
		biasU = ul + ((vecr>>23&0x1fe) - 255 - ul) * ywm;
		biasV = vl + ((vecr>>15&0x1fe) - 255 - vl) * ywm;
	    }

	    // Red and blue are green plus their differences, clamped to 0 to 255.
	    float red = green + biasU;
	    if (red < 0) red = 0;
	    if (red > 255) red = 255;
	    texel[1] = red;
	    float blue = green + biasV;
	    if (blue < 0) blue = 0;
	    if (blue > 255) blue = 255;
	    texel[3] = blue;
	    return true;
	} catch (Throwable t) {
	    return false;
	}
    }

    /**
     * Bilinearly samples only the alpha channel (for shadows).
     */
    private boolean sampleBilinear(float tx, float ty, float[] texel) {
	// Negative coordinates miss. Samples beyond the right or bottom edge count as transparent, so
	// shadows fade out at the border.
	if (tx < 0 || ty < 0) return false;
	int x1 = (int) tx;
	int y1 = (int) ty;
	float xwm = tx - x1;
	float ywm = ty - y1;
	int a1 = pixels[rowStride * y1 + x1]>>>24;
	int a2 = x1 == width - 1 ? 0 : pixels[rowStride * y1 + x1 + 1]>>>24;
	int a3, a4;
	if (y1 == height - 1) {
	    a3 = 0;
	    a4 = 0;
	} else {
	    a3 = pixels[rowStride * y1 + x1 + rowStride]>>>24;
	    a4 = (x1 == width - 1) ? 0
		: pixels[rowStride * y1 + x1 + rowStride + 1]>>>24;
	}
	if ((a1 | a2 | a3 | a4) == 0) return false;
	// If all four samples are opaque, alpha is 255 without interpolation.
	if ((a1 & a2 & a3 & a4) == 0xff) {
	    texel[0] = 255;
	} else {
	    texel[0] = a1 + ((a2 - a1) * xwm);
	    texel[0] += (a3 + ((a4 - a3) * xwm) - texel[0]) * ywm;
	}
	return true;
    }

    private int mipLevelFor(float dtx) {
	// Each level covers four times the footprint of the one before: below 4 is level 0 and below
	// 16 is level 1, up to level 4 at 256 or more.
	if (dtx < 4)
	    return 0;
	if (dtx < 16)
	    return 1;
	if (dtx < 64)
	    return 2;
	if (dtx < 256)
	    return 3;
	return 4;
    }

    /*
     * image accessor methods
     */

    /**
     * Locks the image into a buffer.  Does nothing.
     */
    public void lock()
    {
    }

    /**
     * Unlocks an image that has been locked.  Does nothing.
     */
    public void unlock()
    {
    }

    /**
     * Allocates the pixel buffer if its size changed, filling it with the
     * solid color where needed.
     */
    private void allocatePixels(boolean allocAlpha)
    {
	/* The size of the pixel buffer is a multiple of how many
	   states exist (+1 for the composed state) */
	int multiplicity = singleImage ? 1 : states.size();
	// With several states the buffer holds one block per state plus the composed block in front.
	// Example: 3 states, rowStride 100 and height 20 need 100*20*4 = 8000 ints. Text with
	// singleImage set uses one block.
	if( multiplicity > 1 )
	    multiplicity++;
	int size = rowStride * height * multiplicity;
	// An empty size leaves the buffer as it is.
	if (size == 0) return;
	// A buffer of the right size is reused; with allocAlpha it is refilled so old content is
	// cleared.
	if (pixels != null && pixels.length == size) {
	    if (allocAlpha) fill(allocAlpha);
	    return;
	}
	// The old array is released before the new one is allocated, so both need not be held at once.
	pixels = null;
	pixels = new int[size];
	// A new array is all zeros, so only a nonzero colour needs filling. A zero colour with
	// allocAlpha marks alpha pixels and redraws.
	if( solidColor != null && solidColor.intValue() != 0 )
	    fill(allocAlpha);
	else if (allocAlpha) {
	    flags |= PIXEL_ALPHA;
	    blackboard.invoke(attrCache.fetch("draw"), this);
	}
    }
    public void force32bit()
    {
	// Only the stored depth and the stride change. The stride becomes width because each int now
	// holds one pixel.
	if( depth == 32 )
	    return;
	depth = storeInt("depth", 32);
	rowStride = width;
    }
    private void ensureJavaImage()
    {
	force32bit();
	// The output buffer is recreated when its size no longer matches the raster, or when a Java
	// image is requested and the blackboard's javaImage is not the one made here.
	if (outputBuffer == null || outputBuffer.length != rowStride*height ||
	    getString("makeJavaImage")=="true" &&
	    blackboard.getGlobal(attrCache.fetch("javaImage"), null) != javaImage) {
	    outputBuffer = new int[rowStride*height];
	    int[] pixels = outputBuffer;
	    int i, s = rowStride*height;
	    // -1 has every bit set, which is opaque white.
	    for (i=0; i<s; i++) pixels[i] = -1;    // opaque white
	    if (getString("makeJavaImage")=="true") {
		// The source is animated with full-buffer updates, so each newPixels call in renderTo
		// republishes the whole buffer.
		javaImageSource = new MemoryImageSource(width, height,
							ColorModel.getRGBdefault(), pixels, 0, rowStride);
		javaImageSource.setAnimated(true);
		javaImageSource.setFullBufferUpdates(true);
		blackboard.setGlobal(attrCache.fetch("javaImage"),
				     javaImage=Toolkit.getDefaultToolkit()
				     .createImage(javaImageSource));
	    }
	}
    }
    private Image loadImage(String urlroot, String file)
	throws MesonException
    {
	Toolkit tk = Toolkit.getDefaultToolkit();

	try {
	    // A file name containing ':' is a URL on its own, and the root is ignored.
	    if (file.indexOf(":") >= 0) {
		sourceName = file;
		return tk.getImage(new URL(file));
	    } else if (urlroot.startsWith("class:")) {
		// A root of the form class:Name/path loads a resource relative to that class. Example:
		// root "class:pkg.Res/img" and file "a.gif" give class pkg.Res, resource img/a.gif and key
		// pkg.Res[img/a.gif].
		int slashPos = urlroot.indexOf('/');
		String className = slashPos < 0
		    ? urlroot.substring(6)
		    : urlroot.substring(6, slashPos);
		String urlrootpart = slashPos < 0 || slashPos+1 >= urlroot.length()
		    ? file
		    : urlroot.substring(slashPos+1) + "/" + file;
		sourceName = className + "[" + urlrootpart + "]";

		// uses the cache to avoid loading the same file twice
		Image rc = (Image)resourceImages.get(sourceName);
		// Resource images are cached by that key in a static table, so later rasters reuse the
		// same Image.
		if( rc != null )
		    return rc;
		/* Use the class loader to access image resources. */
		InputStream inp = Class.forName(className).
		    getResourceAsStream(urlrootpart);
		if( inp != null ) {
		    try {
			ByteArrayOutputStream bos =
			    new ByteArrayOutputStream(1024);
			int rb;
			// Bytes are copied one at a time into memory and decoded by the toolkit, and the
			// stream is closed in every case.
			while ((rb = inp.read()) != -1)
			    bos.write(rb);
			rc = tk.createImage(bos.toByteArray());
			resourceImages.put(sourceName, rc);
			return rc;
		    } finally {
			inp.close();
		    }
		}
		// A resource that is not found falls through to resolving the file against the root as a
		// URL.
		System.err.println("Failed to locate " + file + " from " +
				   urlroot + " as resource, trying as URL.");
	    }

	    // Relative names are resolved against the root URL.
	    URL loadUrl = new URL(new URL(urlroot), file);
	    sourceName = loadUrl.toString();
	    return tk.getImage(loadUrl);
	} catch (MalformedURLException e) {
	    throw new MesonException("Trying to open " + file + " from " +
				     urlroot, e);
	} catch (IOException e) {
	    throw new MesonException("Trying to open " + file + " from " +
				     urlroot, e);
	} catch (ClassNotFoundException e) {
	    throw new MesonException("Trying to open " + file + " from " +
				     urlroot, e);
	}
    }

    /**
     * Fills the pixels with the solid color, with an optional soft
     * alpha edge.
     */
    public void fill(boolean resetHasAlpha) {
	int[] pixels = this.pixels;
	// A null colour fills with 0.
	int color = solidColor==null ? 0 : solidColor.intValue();
	int a = color;
	// When resetHasAlpha is set, an opaque colour clears PIXEL_ALPHA and any other colour sets it.
	// A non-opaque colour is also premultiplied first.
	if ((a & 0xff000000) == 0xff000000) {
	    if (resetHasAlpha)
		flags &= ~PIXEL_ALPHA;
	} else {
	    a = preMultiply(a >>> 24, a);
	    if (resetHasAlpha)
		flags |= PIXEL_ALPHA;
	}
	// At depth 16 the colour is packed as a pair with itself.
	if( depth == 16 ) a = blend16(a, a);
	/* Copy the first pixel along exponentially */
	int remaining = pixels.length;
	// The filled prefix doubles with each copy, so the fill needs about log2(length) arraycopy
	// calls. Example: 10 ints copy 1, 2 and 4 ints, and the final copy adds the last 2.
	int l=1, i=1;
	pixels[0] = a;
	remaining--;
	for(;l<remaining;l<<=1) {
	    System.arraycopy(pixels, 0, pixels, i, l);
	    remaining -= l;
	    i += l;
	}
	System.arraycopy(pixels, 0, pixels, i, remaining);
	// The draw attribute is invoked after the fill but before any soft edge is applied.
	blackboard.invoke(attrCache.fetch("draw"), this);

	// Soft edges apply at 32 bits only and are limited to the smaller dimension.
	if (softEdge > 0 && depth == 32) {
	    if (resetHasAlpha)
		flags |= PIXEL_ALPHA;
	    if (softEdge > width || softEdge > height)
		softEdge = RasterGluon.fastMin(width, height);
	    /* Fade the top and bottom rows */
	    for(int k=0; k<softEdge; k++) {
		// Row k from the top and from the bottom gets (k+1)/(softEdge+1) of the colour's alpha,
		// premultiplied. Example: softEdge 3 gives a quarter, a half and three quarters.
		int sub = (color >>> 24) * (k + 1) / (softEdge + 1);
		sub = (sub << 24) |
		    (sub * (color>>16&0xff) / 0xff << 16) |
		    (sub * (color>>8&0xff) / 0xff << 8) |
		    (sub * (color&0xff) / 0xff);
		int base = k*rowStride;
		for(int k2=0; k2<width; base++, k2++)
		    pixels[base] = sub;
		base = (height-k-1)*rowStride;
		for(int k2=0; k2<width; base++, k2++)
		    pixels[base] = sub;
	    }
	    /* The left and right edges */
	    for(int k=0; k<softEdge; k++) {
		// Columns scale the alpha already in place, so corners combine both ramps. For softEdge 3,
		// sub runs 63, 127 and 191, and both sides receive the same value.
		int sub = 255 * (k + 1) / (softEdge+1);
		for(int k2=0; k2<height; k2++) {
		    int base1 = k2*rowStride;
		    int edgeAlpha = pixels[base1+k]>>>24;
		    pixels[base1+k] = pixels[base1+width-1-k] =
			preMultiply(edgeAlpha*sub >> 8, color);
		}
	    }
	}
    }

    /*************** Drawing methods **********************/

    /**
     * Collects the dirty areas of a subtree into list and clears them.
     * If clean is set, marks the whole subtree with "_CHILDREN".
     */
    private void collectDirtyRects(FastVector list, boolean clean) {
	String state;
	// clean forces _CHILDREN on this node. A node in any state except _CLEAN adds its rectangles,
	// which are emptied once merged.
	if (clean)
	    blackboard.setGlobal(attrCache.fetch("dirtyState"),
				 state = "_CHILDREN");
	else
	    state = getString("dirtyState");

	if (state != "_CLEAN") {
	    for (int i=0; i<dirtyRects.size(); i++) {
		Rectangle r = (Rectangle)dirtyRects.get(i);
		addDirtyRect(r, list);
		r.setBounds(0, 0, 0, 0);
	    }
	}

	FastVector child = getVector("children");
	for (int i=0; i<child.size(); i++) {
	    MesonRaster into =
		((MesonRaster)blackboard
		 .getGlobal
		 (blackboard.cachedDotAppend((String)child.get(i),
					     "javaRaster"),
		  rasterClass == null
		  ? (rasterClass = class$("com.brivorio.meson.raster.MesonRaster"))
		  : rasterClass));
	    // Children are visited with clean set when this node is _CHILDREN, so marking a parent
	    // reaches its whole subtree.
	    if (into != null) into.collectDirtyRects(list, state == "_CHILDREN");
	}
    }

    /**
     * Renders this, and all of its children, onto the image provided.
     * The top level raster is called with a null destImage.
     * @param destImage the raster to be used as the canvas
     **/
    public void renderTo(MesonRaster destImage, FastVector stateList)
	throws MesonException
    {
	double startTm = blackboard.getTimeMicros();

	FastVector children;

	/* Draw self */
	if (destImage == null) {
	    // The top raster draws nothing until it has a size.
	    if (width == 0 || height == 0)
		return;

	    /* Ensure that the Java image exists */
	    ensureJavaImage();

	    // The dirtyRects attribute collects this frame's changed areas. A top raster that is not
	    // _CLEAN repaints whole and becomes _CLEAN; otherwise the areas come from the subtree.
	    stateList = getVector("dirtyRects");
	    stateList.clear();
	    if (getString("dirtyState") != "_CLEAN") {
		stateList.add(new Rectangle(0, 0, width, height));
		blackboard.setGlobal(attrCache.fetch("dirtyState"), "_CLEAN");
	    } else collectDirtyRects(stateList, false);
	}

	children = getVector("children");

	int i;
	int state;
	int ystate;
	if (pixels != null) {
	    /* Compose the states: copy the base state to the front,
	       then copy each area from the state it is in */
	    if (!singleImage && states.size() > 1) {
		// ystate is one block in ints. State 0's block is copied over the front block, and then
		// each area whose state index is above 0 gets its rectangle copied from block state+1.
		// Example: an area in state 2 copies from offset 3*ystate.
		ystate = height * rowStride;
		System.arraycopy(pixels, ystate, pixels, 0, ystate);

		FastVector areas = getVector("areas");
		for( int areaIter=0; areaIter<areas.size(); areaIter++) {
		    String areaName = (String)areas.get(areaIter);
		    Integer sti = (Integer) (states.get(getSubString(areaName, "state")));
		    state = sti == null ? 0 : sti.intValue();
		    if( state > 0 ) {
			int startBlit = ystate * (state + 1);
			int letterPixel = depth == 16 ? 2 : 1;
			// The area rectangle is clipped to the raster, and at depth 16 x and width are halved
			// to ints.
			int activeX = getSubInt(areaName, "x");
			int activeWidth = getSubInt(areaName, "width");
			int minActiveY = getSubInt(areaName, "y");
			int maxActiveY = minActiveY + getSubInt(areaName, "height");
			if( activeX < 0 ) {
			    activeWidth += activeX;
			    activeX = 0;
			}
			if( activeX + activeWidth > width )
			    activeWidth = width - activeX;
			if( activeWidth > 0 ) {
			    if( minActiveY < 0 )
				minActiveY = 0;
			    if( maxActiveY >= height )
				maxActiveY = height;
			    if( depth == 16 ) {
				activeX >>= 1;
				activeWidth >>= 1;
			    }
			    for(int bb = minActiveY; bb < maxActiveY; bb++)
				System.arraycopy(pixels, activeX + startBlit + bb*rowStride,
						 pixels, activeX + bb*rowStride, activeWidth);
			}
		    }
		}
	    }

	    /* Draw the image into the parent's image buffer */
	    if (destImage == null)
		System.arraycopy(pixels, 0, outputBuffer, 0, rowStride*height);
	    else {
		// The node's absolute alpha is scaled to 0 to 255 and rounded; a fully transparent child
		// is not drawn.
		int childAlpha =
		    RasterGluon.fastMin(255, RasterGluon.fastRound(255.0*getDouble("absAlpha")));

		if (childAlpha > 0) {
		    FastVector delta = getVector("offsets");
		    boolean tiling;

		    // one draw for each pair of offsets
		    tiling = delta.size() > 0;

		    // Each (x, y) pair in offsets draws one copy, and dirtyRects grows so that every copy
		    // has its own rectangle.
		    if (tiling) {
			if (delta.size() >> 1 >= dirtyRects.size())
			    for(i=dirtyRects.size(); i<delta.size() >> 1; i++)
				dirtyRects.add(i, new Rectangle(0, 0, 0, 0));
		    }
		    float absX = getFloat("absX");
		    float absY = getFloat("absY");
		    boolean basisDisplay = getString("displayBasis") == "true";

		    // Without offsets the loop runs once at the node's position. With offsets, i steps
		    // over pair starts and skips pairs whose x or y evaluates to NaN.
		    int deltaPairs = tiling ? delta.size() - 1 : 1;
		    for(i=0; i<deltaPairs; i+=2) {
			float tilingOffsetX = 0;
			float tilingOffsetY = 0;
			if (tiling) {
			    tilingOffsetX = ((Double)blackboard.evaluate
					     (delta.get(i), doubleClass == null
					      ? (doubleClass = class$("java.lang.Double"))
					      : doubleClass)).
				floatValue();
			    if( Float.isNaN(tilingOffsetX) )
				continue;
			    tilingOffsetY = ((Double)blackboard.evaluate
					     (delta.get(i+1),
					      doubleClass == null ? (doubleClass = class$("java.lang.Double")) : doubleClass)).
				floatValue();
			    if( Float.isNaN(tilingOffsetY) )
				continue;
			}
			blitRegion(absX + tilingOffsetX, absY + tilingOffsetY,
				   childAlpha, destImage,
				   (Rectangle)dirtyRects.get(i>>1),
				   stateList, basisDisplay);
		    }
		}
	    }
	}

	// Children draw into the top raster's buffer, which is this raster when it is the top.
	MesonRaster target = destImage == null ? this : destImage;

	/* Recurse through the scene graph, layer by layer */
	double currentLayer = 0;
	double newLayer;
	// Each pass draws the children on currentLayer in list order and finds the next higher layer,
	// so layers draw in ascending order and ties keep list order. Example: layers 2, 0, 1 draw the
	// second child, then the third, then the first. Negative layers are never reached.
	while (true) {
	    newLayer = Double.POSITIVE_INFINITY;
	    for (i=0; i<children.size(); i++) {
		String childName = (String)children.get(i);
		double childLayer = getSubDouble(childName, "layer");
		if (childLayer == currentLayer) {
		    MesonRaster childRaster;
		    childRaster =
			((MesonRaster)blackboard
			 .getGlobal
			 (blackboard.cachedDotAppend(childName,
						     "javaRaster"),
			  rasterClass == null
			  ? (rasterClass = class$("com.brivorio.meson.raster.MesonRaster"))
			  : rasterClass));
		    if( childRaster != null )
			childRaster.renderTo(target, stateList);
		} else if (childLayer > currentLayer &&
			   childLayer < newLayer)
		    newLayer = childLayer;
	    }
	    if (newLayer == Double.POSITIVE_INFINITY)
		break;
	    currentLayer = newLayer;
	}

	/* Mark us as drawn */
	if (destImage == null)
	    blackboard.invoke(attrCache.fetch("clearDirty"), "");

	// The top raster publishes its output through the Java image source, after an optional dither.
	if (javaImageSource != null) {
	    /* Error-diffusion dither for 16-bit displays: the low bits
	       of each pixel are spread right, below and below-left */
	    if( getString("dither") == "true" &&
		blackboard.getGlobal("Meson.displayDepth",
				     stringClass == null ? (stringClass = class$("java.lang.String")) : stringClass)
		== "16" )
	    {
		// Dithering runs when the dither attribute is true and the display depth is 16; pixels
		// equal to the background colour are skipped.
		int background = -1;
		if (solidColor != null)
		    background = solidColor;
		int current = outputBuffer[0];
		int belowLeft = outputBuffer[rowStride-1];
		i = 0;
		while( i < outputBuffer.length - rowStride - 1 )
		{
		    int right = outputBuffer[i+1];
		    int below = outputBuffer[i+rowStride];
		    if( current != background )
		    {
			// The low three bits of each channel are the error: about 7/16 goes right, 5/16 below
			// and the rest below-left. The adjusted right and below values travel in current and
			// belowLeft and are written when the scan reaches them, below one step later through
			// the below-left slot.
			int err = current & 0x070707;
			int errRight = err*7 + 0x090909>>4 & 0x070707;
			int errBelow = err*5 + 0x090909>>4 & 0x070707;
			int errBelowLeft = err - (errBelow + errRight);
			right = addPixelsSaturated(right, errRight);
			int diffused = addPixelsSaturated(belowLeft, errBelowLeft);
			below = addPixelsSaturated(below, errBelow);
			outputBuffer[i] = ~0x070707 & current;
			outputBuffer[i+rowStride-1] = diffused;
		    }
		    i++;
		    current = right;
		    belowLeft = below;
		}
	    }

	    javaImageSource.newPixels();
	}

	// Only the top call records timing, folding this frame's elapsed microseconds into rasterTime
	// with Blackboard.mix.
	if (destImage == null)
	    rasterTime = Blackboard.mix
		(rasterTime,
		 blackboard.getTimeMicros() - startTm);
    }

    /**
     * Adds two pixels channel by channel, saturating channels that
     * overflow.
     **/
    private static int addPixelsSaturated(int base, int add) {
	// Red and blue share one sum, with a spare bit above each, and a set carry bit replaces that
	// channel with 255. Green is summed with the base's alpha kept.
	int rb = (base&0xff00ff) + (add&0xff00ff);
	int g = (base&0xff00ff00) + (add&0x00ff00);
	if ((rb & 0x100) == 0x100) rb = ((rb & 0x01ff0000) | (0x000000ff));
	if ((g & 0x10000) == 0x10000) g = ((base&0xff000000)|(0x0000ff00));
	if ((rb & 0x1000000) == 0x1000000) rb = ((rb&0xff) | (0xff0000));
	return (rb | g);
    }

    /** Adds the given rectangle to the list of dirty areas.  If it
     * intersects a rectangle, replace it with the combined rectangle. */
    private static void addDirtyRect(Rectangle r, FastVector rects) {
	// Empty rectangles are ignored.
	if (r.width == 0 || r.height == 0) return;

	for(int i=0; i<rects.size(); i++) {
	    Rectangle r2 = (Rectangle)rects.get(i);
	    // On the first overlap, the list is shortened and the union is added recursively, so it
	    // can absorb further rectangles it now overlaps.
	    if (!r.intersects(r2)) continue;
	    for(int j=i; j<rects.size()-1; j++)
		rects.add(j, rects.get(j+1));
	    rects.setSize(rects.size()-1);
	    addDirtyRect(r.union(r2), rects);
	    return;
	}
	// A copy is stored because collectDirtyRects empties r right after adding it.
	rects.add(new Rectangle(r.x, r.y, r.width, r.height));
    }

    /**
     * Draws the raster into destImage at the given position, recording
     * the changed area in r.
     */
    private void blitRegion(float absX, float absY, int childAlpha, MesonRaster destImage,
			    Rectangle r, FastVector stateList, boolean basisDisplay) {
	// Without basisDisplay the draw goes through drawTransformed, which returns here with
	// basisDisplay set for an identity transform.
	if (!basisDisplay) {
	    drawTransformed(absX, absY, childAlpha, destImage, r, stateList);
	    return;
	}

	// The position is truncated to whole pixels, and the destination rectangle is clipped to the
	// parent and recorded as this copy's changed area.
	int initX = (int)absX, initY = (int)absY;
	int minx = RasterGluon.fastMax(initX, 0);
	int maxx = RasterGluon.fastMin(initX+width, destImage.width);
	int miny = RasterGluon.fastMax(initY, 0);
	int maxy = RasterGluon.fastMin(initY+height, destImage.height);
	r.setBounds(minx, miny, maxx - minx, maxy - miny);
	if (getString("dirtyState") != "_CLEAN")
	    addDirtyRect(r, stateList);

        // Clipping
        if ( minx != maxx && miny != maxy ) {
	    boolean isMac = MesonRaster.isMacOs;
	    boolean pixelAlpha = PIXEL_ALPHA == (flags&PIXEL_ALPHA);

	    int[] outputBuffer = destImage.outputBuffer;
	    int[] pixels = this.pixels;
	    // The 32-bit cases are an opaque copy, premultiplied pixel alpha at full child alpha, and
	    // a translucent child; lower depths decode each pixel.
	    if (depth == 32 && childAlpha == 255 && !pixelAlpha) {
		/* opaque copy */
		for(int y=miny; y<maxy; y++) {
		    // When the OS reports Mac OS, each row yields the thread.
		    if (isMac) Thread.yield();
		    // src is offset by -initX so that indexing with the destination x lands on the
		    // matching source column.
		    int src = (y-initY)*rowStride - initX;
		    int dest = y*destImage.rowStride;
		    for(int x=minx; x<maxx; x++)
			outputBuffer[dest+x] = 0xff000000 | pixels[src+x];
		}
	    } else if (depth == 32 && childAlpha == 255) {
		/* pre-multiplied pixel alpha */
		for(int y=miny; y<maxy; y++) {
		    if (isMac) Thread.yield();
		    int src = (y-initY)*rowStride - initX;
		    int dest = y*destImage.rowStride;
		    for(int x=minx; x<maxx; x++) {
			int color = pixels[src+x];
			int a = color>>>24;
			if (a != 0) {
			    int existing = outputBuffer[dest+x];
			    // Premultiplied over: existing*(256 - a)/256 plus the colour. Example: a 128 and
			    // red 100 over an existing red of 200 give 100 + 100 = 200.
			    int inv = 256 - a;
			    outputBuffer[dest+x] = 0xff000000 |
				(inv * (existing>>16&255) >> 8) + (color>>16&255) << 16 |
				(inv * (existing>>8&255) >> 8) + (color>>8&255) << 8 |
				(inv * (existing&255) >> 8) + (color&255);
			}
		    }
		}
	    } else if (depth == 32) {
		/* translucent child */
		for(int y=miny; y<maxy; y++) {
		    if (isMac) Thread.yield();
		    int src = (y-initY)*rowStride - initX;
		    int dest = y*destImage.rowStride;
		    for(int x=minx; x<maxx; x++) {
			int color = pixels[src+x];
			// Pixel alpha times child alpha sets the existing weight, and the colour is scaled by
			// the child alpha. Example: a 255 with child alpha 128 weights existing by 127 and
			// colour by 128, each divided by 256.
			int alpha = (color>>>24)*childAlpha >> 8;
			if (alpha != 0) {
			    int existing = outputBuffer[dest+x];
			    int inv = 255 - alpha;
			    outputBuffer[dest+x] = 0xff000000 |
				(existing>>16&255) * inv + (color>>16&255) * childAlpha >> 8 << 16 |
				(existing>>8&255) * inv + (color>>8&255) * childAlpha >> 8 << 8 |
				(existing&255) * inv + (color&255) * childAlpha >> 8;
			}
		    }
		}
	    } else /* depth == 16 or 8 */ {
		// 16- and 8-bit pixels carry no alpha of their own, only the child's alpha. Depth 8 reads
		// each pixel through getPixel.
		int a2 = 255 - childAlpha;

		for(int y=miny; y<maxy; y++) {
		    if (isMac) Thread.yield();
		    int src = (y-initY)*rowStride;
		    int destLine = y*destImage.rowStride;
		    // toggle marks an even source column that starts a new pair; starting on an odd column
		    // preloads the pair that holds it.
		    boolean toggle = ((minx - initX)&1) == 0;
		    int rawPixel = toggle || depth == 8 ? 0 : pixels[src + (minx-initX>>1)];
		    for(int x=minx; x<maxx; x++) {
			int pixel;
			if (depth == 8)
			    pixel = getPixel(x-initX, y-initY);
			else if (toggle) {
			    rawPixel = pixels[src + (x-initX>>1)];
			    pixel = decodeHalfPixel(rawPixel, true);
			} else
			    pixel = decodeHalfPixel(rawPixel, false);
			toggle = !toggle;
			int existing = outputBuffer[destLine+x];
			int red, green, blue;
			if (childAlpha == 255) {
			    red = pixel>>16 & 255;
			    green = pixel>>8 & 255;
			    blue = pixel & 255;
			} else {
			    red = (existing>>16&255) * a2 + (pixel>>16&255) * childAlpha >> 8;
			    green = (existing>>8&255) * a2 + (pixel>>8&255) * childAlpha >> 8;
			    blue = (existing&255) * a2 + (pixel&255) * childAlpha >> 8;
			}
                        outputBuffer[destLine+x] = 0xff000000 | (red<<16) | (green<<8) | blue;
		    }
		}
	    }
	}
    }

    /**
     * Draws the raster with the w00..w11 transform, scanning the
     * transformed quad in three horizontal bands.
     */
    private void drawTransformed(float absX, float absY, int childAlpha, MesonRaster destImage,
				 Rectangle dirty, FastVector stateList) {
	float w00 = getFloat("w00");
	float w01 = getFloat("w01");
	float w10 = getFloat("w10");
	float w11 = getFloat("w11");
	// An identity transform takes the plain blit.
	if (w00 == 1 && w11 == 1 && w01 == 0 && w10 == 0) {
	    blitRegion(absX, absY, childAlpha, destImage, dirty, stateList, true);
	    return;
	}

	// Wrapping is turned off so that getTexel clamps at the edges; the setting stays on the raster
	// afterwards.
	wrapT = false;
	wrapS = false;

	// oversample takes four samples per pixel: at the pixel and half a step along screen x, y and
	// both. bilinear selects getTexel instead of nearest-pixel reads.
	boolean fastPixels = getString("oversample") == "true";
	boolean bilinear = getString("bilinear") == "true";

	if (triOrder == null) {
	    texX = new float[4];
	    texY = new float[4];
	    triOrder = new int[] { 0, 1, 2, 3 };
	    texU = new float[4];
	    texV = new float[4];
	    texelScratch = new float[4];
	}

	float w = width;
	float h = height;
	float[] uE = texU;
	float[] vE = texV;
	// Corners 1 and 3 take u = w - 1 + 1/(scaleX*w - 1), and corners 2 and 3 take the matching v,
	// when the size exceeds 1. The remaining entries stay 0.
	uE[1] = uE[3] = w - 1.0f + (width > 1 ? 1.0f/(getFloat("scaleX")*w - 1.0f) : 0.0f);
	vE[2] = vE[3] = h - 1.0f + (height > 1 ? 1.0f/(getFloat("scaleY")*h - 1.0f) : 0.0f);

	int[] destPixels = destImage.outputBuffer;
	boolean isMac = MesonRaster.isMacOs;
	float alphaScale = childAlpha == 255 ? 1.0f : childAlpha/255.0f;

	/* Screen coordinates of the four corners */
	float[] xA = texX;
	float[] yA = texY;
	float x0 = absX - 0.5f;
	float y0 = absY - 0.5f;
	// Corners are the origin plus the transformed width edge (w00, w10) and the height edge (w01,
	// w11); corner 3 adds both.
	xA[0] = x0;
	xA[1] = x0 + w00*w;
	xA[2] = x0 + w01*h;
	xA[3] = x0 + w00*w + w01*h;
	yA[0] = y0;
	yA[1] = y0 + w10*w;
	yA[2] = y0 + w11*h;
	yA[3] = y0 + w10*w + w11*h;

	/* Order the corners by y */
	int[] order = triOrder;
	// The corners are sorted by y, giving three bands: top to second, second to third and third to
	// bottom, each clamped to the destination height.
	for (int i=0; i<4; i++)
	    for (int i2=i+1; i2<4; i2++)
		if (yA[order[i]] > yA[order[i2]]) {
		    int tmp = order[i];
		    order[i] = order[i2];
		    order[i2] = tmp;
		}
	int top = order[0];
	int second = order[1];
	int third = order[2];
	int bottom = order[3];
	int yMin = RasterGluon.fastCeil(yA[top]);
	int yMid = RasterGluon.fastCeil(yA[second]);
	int yMid2 = RasterGluon.fastCeil(yA[third]);
	int yMax = RasterGluon.fastCeil(yA[bottom]);
	int destWidth = destImage.width;
	int destHeight = destImage.height;
	int destStride = destImage.rowStride;
	if (yMin < 0)
	    yMin = 0;
	if (yMid < 0)
	    yMid = 0;
	if (yMid2 < 0)
	    yMid2 = 0;
	if (yMax < 0)
	    yMax = 0;
	if (yMin > destHeight)
	    yMin = destHeight;
	if (yMid > destHeight)
	    yMid = destHeight;
	if (yMid2 > destHeight)
	    yMid2 = destHeight;
	if (yMax > destHeight)
	    yMax = destHeight;

	float minX = xA[0];
	float maxX = minX;
	for (int i=1; i<4; i++) {
	    float x2 = xA[i];
	    if (x2 < minX)
		minX = x2;
	    if (x2 > maxX)
		maxX = x2;
	}
	// The changed area is the corners' bounding box in x and the clamped band range in y.
	dirty.setBounds((int)minX, yMin, 1 + (int)maxX - (int)minX, yMax - yMin);
	if (getString("dirtyState") != "_CLEAN")
	    addDirtyRect(dirty, stateList);

	int left, right;
	// The left edge runs from the top corner to the middle corner with the smaller x, and the
	// right edge to the other.
	if (xA[second] < xA[third]) {
	    left = second;
	    right = third;
	} else {
	    left = third;
	    right = second;
	}

	/* Texture coordinate gradients along the screen x and y axes */
	float xt = xA[top], yt = yA[top];
	float xs = xA[second], ys = yA[second];
	float xr = xA[third], yr = yA[third];
	// u and v are linear over the quad, so their screen gradients come from the triangle of the
	// top three corners. A zero determinant means a degenerate quad, and nothing is drawn.
	float det = (xs - xr)*(yt - yr) - (xt - xr)*(ys - yr);
	if (det == 0)
	    return;
	float gy1 = (xr - xt)/det;
	float gy2 = (xr - xs)/det;
	float gx1 = (yt - yr)/det;
	float gx2 = (ys - yr)/det;
	float u2 = uE[third];
	float du1 = uE[second] - u2;
	float du0 = uE[top] - u2;
	float dudx = du1*gx1 - du0*gx2;
	float halfDudx = 0.5f*dudx;
	float halfDudy = 0.5f*(du1*gy1 - du0*gy2);
	float v2 = vE[third];
	float dv1 = vE[second] - v2;
	float dv0 = vE[top] - v2;
	float dvdx = dv1*gx1 - dv0*gx2;
	float halfDvdx = 0.5f*dvdx;
	float halfDvdy = 0.5f*(dv1*gy1 - dv0*gy2);

	/* Edge setup from the top corner */
	float yFrac = yMin - yA[top];
	// yFrac moves the edges from the corner's exact y to the first scanned row, its ceiling.
	float uL = uE[top];
	float vL = vE[top];
	float xR;
	float xL = xR = xA[top];
	float dy = yA[left] - yA[top];
	float dxL, dvL, duL;
	if (dy == 0) {
	    dxL = 0;
	    dvL = 0;
	    duL = 0;
	} else {
	    float inv = 1.0f/dy;
	    duL = (uE[left] - uL)*inv;
	    dvL = (vE[left] - vL)*inv;
	    dxL = (xA[left] - xL)*inv;
	    uL += yFrac*duL;
	    vL += yFrac*dvL;
	    xL += yFrac*dxL;
	}
	float invR = 1.0f/(yA[right] - yA[top]);
	float dxR;
	if (invR == 0) {
	    dxR = 0;
	} else {
	    dxR = (xA[right] - xR)*invR;
	    xR += yFrac*dxR;
	}

	int rowStart = yMin;
	int rowEnd = yMid;
	int samples = fastPixels ? 4 : 1;
	// Nearest sampling adds half a texel so that truncating u and v picks the nearest texel.
	if (!bilinear) {
	    uL += 0.5f;
	    vL += 0.5f;
	}

	for (int sect = 0; sect < 3; sect++) {
	    for (int row = rowStart; row < rowEnd; row++) {
		if (isMac)
		    Thread.yield();
		// Columns from ceil(xL) to ceil(xR) are covered, clipped to the destination; u and v start
		// at the first column's offset from the edge.
		int xStart = RasterGluon.fastCeil(xL);
		int xEnd = RasterGluon.fastCeil(xR);
		if (xStart < 0)
		    xStart = 0;
		float xFrac = xStart - xL;
		float u = uL + dudx*xFrac;
		float v = vL + dvdx*xFrac;
		if (xEnd > destWidth)
		    xEnd = destWidth;
		int rowBase = row*destStride;
		if (bilinear) {
		    for (int col = xStart; col < xEnd; col++) {
			float ti1 = 0, ti2 = 0, ti3 = 0, ti4 = 0;
			for (int smp = 0; smp < samples; smp++) {
			    float x = u;
			    float y = v;
			    if (1 == (smp&1)) {
				x += halfDudx;
				y += halfDvdx;
			    }
			    if (2 == (smp&2)) {
				x += halfDudy;
				y += halfDvdy;
			    }
			    if (getTexel(x, y, 0, texelScratch)) {
				ti1 += texelScratch[0];
				ti2 += texelScratch[1];
				ti3 += texelScratch[2];
				ti4 += texelScratch[3];
			    }
			}
			// A pixel where every sample missed is left unchanged; with four samples the sums are
			// averaged.
			if (ti1 > 0) {
			    if (fastPixels) {
				ti1 *= .25f;
				ti2 *= .25f;
				ti3 *= .25f;
				ti4 *= .25f;
			    }
			    int red, green, blue;
			    if (childAlpha == 255 && ti1 == 255) {
				red = (int)ti2;
				green = (int)ti3;
				blue = (int)ti4;
			    } else {
				int existing = destPixels[rowBase+col];
				if (childAlpha != 255) {
				    ti1 *= alphaScale;
				    ti2 *= alphaScale;
				    ti3 *= alphaScale;
				    ti4 *= alphaScale;
				}
				// Blends by the sample alpha: existing*(255 - alpha)/255 plus the premultiplied
				// colour.
				float inv = (255.0f - ti1)*0.00392156f;
				red = (int)((existing>>16&255)*inv + ti2);
				green = (int)((existing>>8&255)*inv + ti3);
				blue = (int)((existing&255)*inv + ti4);
			    }
			    destPixels[rowBase+col] =
				0xff000000 | (red<<16) | (green<<8) | blue;
			}
			u += dudx;
			v += dvdx;
		    }
		} else {
		    for (int col = xStart; col < xEnd; col++) {
			int color;
			if (fastPixels) {
			    int ag = 0;
			    int rb = 0;
			    for (int smp = 0; smp < samples; smp++) {
				float x = u;
				float y = v;
				if (1 == (smp&1)) {
				    x += halfDudx;
				    y += halfDvdx;
				}
				if (2 == (smp&2)) {
				    x += halfDudy;
				    y += halfDvdy;
				}
				int sx = (int)x;
				int sy = (int)y;
				if (sx >= 0 && sx < width && sy >= 0 && sy < height) {
				    int pixel = getPixel(sx, sy);
				    // Four samples are summed in place. Alpha and green are divided by four first
				    // so their bytes cannot overflow; red and blue are summed with eight spare
				    // bits above each and divided afterwards.
				    ag += pixel >> 2 & 0x3fc03fc0;
				    rb += pixel & 0xff00ff;
				}
			    }
			    color = ag & ~0xff00ff | rb >> 2 & 0xff00ff;
			} else
			    color = getPixel((int)u, (int)v);

			// Transparent colours are skipped, and the three blends match blitRegion's 32-bit
			// cases.
			if ((color&0xff000000) != 0) {
			    if (childAlpha == 255 &&
				(color&0xff000000) == 0xff000000)
				destPixels[rowBase+col] = color;
			    else if (childAlpha == 255) {
				int alpha = color>>>24;
				if (alpha != 0) {
				    int existing = destPixels[rowBase+col];
				    int inv = 256 - alpha;
				    destPixels[rowBase+col] = 0xff000000 |
					(inv * (existing>>16&255) >> 8) + (color>>16&255) << 16 |
					(inv * (existing>>8&255) >> 8) + (color>>8&255) << 8 |
					(inv * (existing&255) >> 8) + (color&255);
				}
			    } else {
				int alpha = (color>>>24)*childAlpha >> 8;
				if (alpha != 0) {
				    int existing = destPixels[rowBase+col];
				    int inv = 255 - alpha;
				    destPixels[rowBase+col] = 0xff000000 |
					(existing>>16&255) * inv + (color>>16&255) * childAlpha >> 8 << 16 |
					(existing>>8&255) * inv + (color>>8&255) * childAlpha >> 8 << 8 |
					(existing&255) * inv + (color&255) * childAlpha >> 8;
				}
			    }
			}
			u += dudx;
			v += dvdx;
		    }
		}
		// Each row advances both edges and the left edge's texture coordinates by their per-row
		// slopes.
		uL += duL;
		vL += dvL;
		xL += dxL;
		xR += dxR;
	    }

	    /* Switch the edge whose corner was reached to the bottom corner */
	    if (sect == 0 && left == second || sect == 1 && left == third) {
		// When a band ends at the left edge's corner, that edge restarts from the corner toward
		// the bottom corner, offset to the row just reached. Otherwise the right edge is the one
		// that turns.
		float frac = rowEnd - yA[left];
		uL = uE[left];
		vL = vE[left];
		xL = xA[left];
		float dy2 = yA[bottom] - yA[left];
		if (dy2 == 0) {
		    dxL = 0;
		    dvL = 0;
		    duL = 0;
		} else {
		    float inv = 1.0f/dy2;
		    duL = (uE[bottom] - uL)*inv;
		    dvL = (vE[bottom] - vL)*inv;
		    dxL = (xA[bottom] - xL)*inv;
		    uL += frac*duL;
		    vL += frac*dvL;
		    xL += frac*dxL;
		}
		if (!bilinear) {
		    uL += 0.5f;
		    vL += 0.5f;
		}
	    } else if (sect == 0 && right == second || sect == 1 && right == third) {
		float frac = rowEnd - yA[right];
		xR = xA[right];
		float dy2 = yA[bottom] - yA[right];
		if (dy2 == 0) {
		    dxR = 0;
		} else {
		    dxR = (xA[bottom] - xR)*(1.0f/dy2);
		    xR += frac*dxR;
		}
	    }
	    // Rows of the next band.
	    if (sect == 0) {
		rowStart = yMid;
		rowEnd = yMid2;
	    } else if (sect == 1) {
		rowStart = yMid2;
		rowEnd = yMax;
	    }
	}
    }

    /**
     * Finds the raster underneath the mouse coordinates: the deepest
     * enabled descendant with a non-transparent pixel there.
     **/
    public MesonRaster findRasterUnderMouse() {
	// Disabled, negative-layer, transparent or zero-scale nodes are skipped together with their
	// subtrees.
	if (getString("absEnabled") == "false" ||
	    getDouble("layer") < 0 ||
	    getDouble("absAlpha") == 0 ||
	    getDouble("scaleX") == 0 ||
	    getDouble("scaleY") == 0) return null;
	int mouseX = getInt("mouseX");
	int mouseY = getInt("mouseY");
	MesonRaster rc = null;
	// A later hit replaces an earlier one, so the result is the last hit in drawing order: the
	// node itself, then children by ascending layer and list order.
	if (isPixelHit(mouseX, mouseY))
	    rc = this;

	FastVector children = getVector("children");
	double currentLayer = 0;
	double newLayer;
	while (true) {
	    newLayer = Double.POSITIVE_INFINITY;
	    for(int i=0; i<children.size(); i++) {
		String childName = (String)children.get(i);
		double childLayer = getSubDouble(childName, "layer");
		if (childLayer == currentLayer) {
		    MesonRaster child =
			(((MesonRaster)
			  blackboard.getGlobal
			  (blackboard.cachedDotAppend(childName,
						      "javaRaster"),
			   rasterClass == null
			   ? (rasterClass = class$("com.brivorio.meson.raster.MesonRaster"))
			   : rasterClass))
			 .findRasterUnderMouse());
		    if (child != null)
			rc = child;
		} else if (childLayer > currentLayer &&
			   childLayer < newLayer)
		    newLayer = childLayer;
	    }
	    if (newLayer == Double.POSITIVE_INFINITY)
		break;
	    currentLayer = newLayer;
	}
	return rc;
    }

    private boolean isPixelHit(int mouseX, int mouseY) {
	if (mouseX < 0 || mouseX >= width || mouseY < 0 || mouseY >= height)
	    return false;
	// Without pixel alpha, or at depth 16, any point inside the bounds hits; otherwise the pixel's
	// alpha must be nonzero.
	if (depth == 16 || (flags&PIXEL_ALPHA) != PIXEL_ALPHA)
	    return true;
	int c = pixels[mouseY*rowStride + mouseX];
	return (c&0xff000000) != 0;
    }

    /**
     * Updates the mouseHover state of the areas under the mouse in this
     * raster and its children, and returns the cursor to use.
     **/
    public String pickCursor(MesonRaster pick) {
	int mouseX, mouseY;
	int i;
	String cursor;
	cursor = "";

	mouseX = getInt("mouseX");
	mouseY = getInt("mouseY");

	// The picked raster supplies its own cursor, and all of its areas are pickable.
	boolean isBoxPick = this == pick;
	if (isBoxPick)
	    cursor = getString("cursor");

	FastVector areas = getVector("areas");
	for(i=0; i<areas.size(); i++) {
	    String name = (String)areas.get(i);
	    boolean init = getSubString(name, "mouseHover") == "true";
	    boolean now = false;

	    /* boxPick and defaultPick areas count when visible and enabled */
	    boolean pickable = isBoxPick;
	    // On other rasters, an area is pickable when this node is visible and enabled and the area
	    // is boxPick, or is defaultPick while the pick is the display raster.
	    if (!pickable && getString("absVisible") == "true" &&
		(getSubString(name, "boxPick") == "true" ||
		 getSubString(name, "defaultPick") == "true" &&
		 pick == blackboard.getGlobal(attrCache.fetch("displayRaster"), null)))
		pickable = getString("absEnabled") == "true";

	    if (pickable &
		(getSubString(name, "enabled") == "true")) {
		// The mouse must lie inside the area's rectangle; the last matching area with a cursor
		// sets it.
		int dx = mouseX - getSubInt(name, "x");
		if (dx >= 0 && dx < getSubInt(name, "width")) {
		    int dy = mouseY - getSubInt(name, "y");
		    if (dy >= 0 && dy < getSubInt(name, "height")) {
			now = true;
			String tmp = getSubString(name, "cursor");
			if (tmp != "") cursor = tmp;
		    }
		}
	    }
	    // The hover attribute is written only when it changes.
	    if (now != init)
		blackboard.setGlobal
		    (blackboard.cachedDotAppend(name,
						"mouseHover"),
		     now ? "true" : "false");
	}

	FastVector children = getVector("children");
	double currentLayer = 0;
	double newLayer;
	while (true) {
	    newLayer = Double.POSITIVE_INFINITY;
	    for(i=0; i<children.size(); i++) {
		String childName = (String)children.get(i);
		double childLayer = getSubDouble(childName, "layer");
		// Children with negative layers are never picked; on the first pass their hover states are
		// cleared.
		if (currentLayer == 0 && childLayer < 0) {
		    MesonRaster childRaster =
			((MesonRaster)blackboard
			 .getGlobal
			 (blackboard.cachedDotAppend(childName,
						     "javaRaster"),
			  rasterClass == null
			  ? (rasterClass = class$("com.brivorio.meson.raster.MesonRaster"))
			  : rasterClass));
		    childRaster.clearHover();
		} else if (childLayer == currentLayer) {
		    MesonRaster childRaster =
			((MesonRaster)blackboard
			 .getGlobal
			 (blackboard.cachedDotAppend(childName,
						     "javaRaster"),
			  rasterClass == null
			  ? (rasterClass = class$("com.brivorio.meson.raster.MesonRaster"))
			  : rasterClass));
		    // A child's cursor overrides this node's, layer by layer in drawing order.
		    String tmp = childRaster.pickCursor(pick);
		    if (tmp != "") cursor = tmp;
		} else if (childLayer > currentLayer &&
			   childLayer < newLayer)
		    newLayer = childLayer;
	    }
	    if (newLayer == Double.POSITIVE_INFINITY)
		break;
	    currentLayer = newLayer;
	}
	return cursor;
    }

    /**
     * Clear the hover-overs on this raster and all of its children.
     */
    private void clearHover() {
	int i;

	FastVector areas = getVector("areas");

	for(i=0; i<areas.size(); i++) {
	    String name = (String)areas.get(i);
	    // Only areas currently marked as hovered are written.
	    if (getSubString(name, "mouseHover") == "true")
		blackboard.setGlobal(blackboard.cachedDotAppend(name,"mouseHover"),
				     "false");
	}

	FastVector children = getVector("children");
	for(i=0; i<children.size(); i++) {
	    MesonRaster childRaster =
		((MesonRaster)blackboard
		 .getGlobal
		 (blackboard.cachedDotAppend((String)children.get(i),
					     "javaRaster"),
		  rasterClass == null
		  ? (rasterClass = class$("com.brivorio.meson.raster.MesonRaster"))
		  : rasterClass));
	    childRaster.clearHover();
	}
    }

    public void setCursor(String name) {
	blackboard.setGlobal(attrCache.fetch("useCursor"), name);
    }

    /*************** Layout code ********************/

    /**
     * Measures (draw false) or draws (draw true) the text for every state,
     * and grows the raster to fit after measuring.
     */
    private void layoutAll(boolean draw)
	throws MesonException
    {
	// The measuring pass resets the maxima and assumes one image serves every state. layoutSegment
	// clears singleImage when a style has a state-specific name.
	if (!draw) {
	    maxTextMargin = 0;
	    maxTextHeight = 0;
	    singleImage = true;
	}
	// One layout at offset 0 serves a raster with fewer than two states, or a draw after measuring
	// found no state-specific style.
	if (states.size() < 2 || (draw && singleImage)) {
	    layoutText(draw, "", 0);
	} else {
	    Enumeration e = states.keys();
	    while (e.hasMoreElements()) {
		String state = (String) e.nextElement();
		int n = ((Integer)states.get(state)).intValue();
		// Each state draws into its own block after the composed one, so state n starts at
		// (n+1)*height*rowStride.
		int offset = (n+1)*height*rowStride;
		layoutText(draw, state, offset);
	    }
	}
	// Grown sizes come from the measured lines: width from the widest line across states, and
	// height from the tallest stack of line heights plus the largest bottom margin. Neither goes
	// below minWidth or minHeight. Example: lines of 20 and 18 with margin 5 give 43.
	if (!draw && 0 != (flags&(GROW_WIDTH|GROW_HEIGHT))) {
	    int newWidth = minWidth, newHeight = minHeight, curHeight;
	    Vector lineV;
	    Enumeration e1, e2;
	    e1 = textLines.elements();
	    while (e1.hasMoreElements()) {
		lineV = (Vector) e1.nextElement();
		e2 = lineV.elements();
		curHeight = 0;
		while (e2.hasMoreElements()) {
		    Dimension dim = (Dimension) e2.nextElement();
		    if ((flags&GROW_WIDTH) == GROW_WIDTH &&
			dim.width > newWidth)
			newWidth = dim.width;
		    if ((flags&GROW_HEIGHT) == GROW_HEIGHT)
			curHeight += dim.height;
		}
		if (curHeight > 0)
		    curHeight += maxTextMargin;
		if (curHeight > newHeight)
		    newHeight = curHeight;
	    }
	    if (newWidth > 0)
		width = storeInt("width", rowStride = newWidth);
	    if (newHeight > 0)
		height = storeInt("height", newHeight);
	}
    }

    private int nextTabStop(int current) {
	// A stop must lie beyond the current position, so the search starts one further. The first
	// listed stop at or after it wins; otherwise the position rounds up to a multiple of
	// tabDefault. Example: at 37 with tabDefault 40 and no stops, the result is 40.
	current++;
	FastVector stops = getVector("tabStops");
	for(int i=0; i<stops.size(); i++)
	    try {
		int test = ((Double)blackboard.evaluate
			    (stops.get(i), doubleClass == null
			     ? (doubleClass = class$("java.lang.Double"))
			     : doubleClass)).
		    intValue();
		if (test >= current) return test;
	    } catch (MesonException eos) {}
	int resolution = getInt("tabDefault");
	return resolution * RasterGluon.fastCeil((float)current/resolution);
    }

    private void layoutText(boolean draw, String state, int offset)
	throws MesonException
    {
	// Drawing needs a buffer at least one pixel in each direction.
	if (draw && (width < 1 || height < 1)) return;

	// The measuring pass keeps one list of line sizes per state and empties it first; the drawing
	// pass restarts area numbering.
	Vector lines = (Vector) textLines.get(state);
	if (!draw) {
	    if (lines == null)
		textLines.put(state, new Vector());
	    else lines.removeAllElements();
	} else areaCounters.clear();

	Graphics g;
	// The canvas is four times the raster plus a margin, enough for the largest oversampling
	// because smoothing is limited to 2, which draws text 1<<2 times larger.
	if (draw)
	    g = gluon.getCanvasGraphics((width+64)<<2, (maxTextHeight+64)<<2);
	else
	    g = null;

	int i;
	char c, lookAhead;
	String text = this.text;
	// Each stack entry holds the style name, the concatenated area names, the area's init
	// expression and whether contentPost is still pending. The Default entry sits at the bottom.
	Stack styles = new Stack();
	// style name, area name, area init expression, contentPost pending
	styles.push(new String[] { "Default", "", "", "true" });
	StringBuffer sb = new StringBuffer();
	Point bi = new Point(0, 0);    // pen position
	Point lineLevel = new Point(0, 0);    // y is the line index
	for(i=0; i<text.length(); i++) {
	    c = text.charAt(i);
	    lookAhead = i ==
		text.length()-1 ? ' ' : text.charAt(i+1);
	    // %%, %{ and %} stand for the literal character, and any other % ends a run. Text before {
	    // names a style, optionally with :area(init). Example: "Link:go(x)" pushes style Link with
	    // area go and init "(x)".
	    if (c == '%') {
		if( lookAhead == '%' || lookAhead == '{' || lookAhead == '}' ) {
		    sb.append(lookAhead);
		    i++;
		    continue;
		}
		// A bare % lays out the run so far; the % itself is not drawn.
		layoutWrapped(sb.toString(), styles, bi, state, offset, g, lineLevel);
	    } else if (c == '{') {
		/* style, optionally with ":area(init)" */
		String tmp = sb.toString();
		int colon = tmp.indexOf(':');
		String curNames = ((String[])styles.peek())[1];
		String dataPair = "";
		if (colon != -1) {
		    String areaName = tmp.substring(colon+1);
		    int parenPos = areaName.indexOf('(');
		    if (parenPos != -1) {
			dataPair = areaName.substring(parenPos);
			areaName = areaName.substring(0, parenPos);
		    }
		    curNames += areaName;
		    tmp = tmp.substring(0, colon);
		}
		// The style's contentPre is spliced in right after the brace, so it is parsed as part of
		// the styled run.
		styles.push(new String[] { tmp.intern(), curNames, dataPair, "true" });
		tmp = getSubString("Style."+styleKey(tmp, state), "contentPre");
		if (tmp != "")
		    text = text.substring(0, i+1) + tmp + text.substring(i+1);
	    } else if (c == '}') {
		if (styles.isEmpty())
		    throw new MesonException("Mismatched "+
					     "{}\n" + this.text);
		String[] stackTop = (String[])styles.peek();
		// contentPost is spliced in before the brace once: the entry is marked done, and the brace
		// is read again after the inserted text.
		if (stackTop[3] == "true") {
		    String tmp = getSubString("Style."+styleKey(stackTop[0], state),
					      "contentPost");
		    if (tmp != "") {
			stackTop[3] = "false";
			text = text.substring(0, i) + tmp + text.substring(i);
			i--;
			continue;
		    }
		}
		// The newline joins this run, so it ends the current line instead of being read again.
		if (lookAhead == '\n') {
		    // The newline is just absorbed
		    sb.append(lookAhead);
		    i += 1;
		}
		layoutWrapped(sb.toString(), styles, bi, state, offset, g, lineLevel);
		styles.pop();
	    } else if (c == '\t') {
		// A tab first lays out the pending run and then jumps to the next stop. At the start of a
		// line a space is laid out first so that the line exists in the measurements.
		layoutWrapped(sb.toString(), styles, bi, state, offset, g, lineLevel);
		/* Insert the tab */
		if( bi.x == 0 )
		{
		    layoutWrapped(" ", styles, bi, state, offset, g, lineLevel);
		    bi.x = nextTabStop(0);
		}
		else
		    bi.x =  nextTabStop(bi.x);
	    } else if (c == '\n') {
		sb.append('\n');
		layoutWrapped(sb.toString(), styles, bi, state, offset, g, lineLevel);
	    } else {
		sb.append(c);
		continue;
	    }
	    sb.setLength(0);
	}
	// The final run is laid out after the loop.
	layoutWrapped(sb.toString(), styles, bi, state, offset, g, lineLevel);
    }

    private String styleKey(String key, String state) {
	// A '#' in a style name stands for the state: with state "over", "Btn#" becomes "Btnover".
	// Without a state or a '#' the same String object is returned, which layoutSegment uses to
	// detect state-specific styles.
	if (state == "") return key;
	int i = key.indexOf('#');
	if (i == -1) return key;
	return key.substring(0, i) + state + key.substring(i+1);
    }

    /**
     * Lays out a string, starting a new line each time a segment wraps.
     */
    private void layoutWrapped(String s1, Stack styles, Point bi, String state,
			       int offset, Graphics g, Point p)
	throws MesonException
    {
	// Each call lays out what fits. A shorter result starts a new line, and the rest, minus
	// leading spaces and newlines, is tried again. An empty result moves the whole string to a
	// fresh line.
	while (s1.length() > 0) {
	    String s2 = layoutSegment(s1, styles, bi, state, offset, g, p);
	    if (s2.equals(s1)) return;
	    bi.x = 0;
	    p.y++;
	    for (s1 = s1.substring(s2.length());
		 s1.startsWith(" ") || s1.startsWith("\n");
		 s1 = s1.substring(1)) {}
	}
    }

    /**
     * Measures or draws as much of s1 as fits on the current line, and
     * returns the part that was laid out.
     */
    private String layoutSegment(String s1, Stack styleStack, Point destP, String state,
				 int offset, Graphics g, Point srcP)
	throws MesonException
    {
	// Returns the part of s1 that was laid out; a trailing newline is dropped before measuring.
	if( s1.equals("") )
	    return "";
	if( s1.endsWith("\n") )
	    s1 = s1.substring(0, s1.length()-1);
	// A state without its own line list falls back to the first list the table enumerates.
	Vector lines = (Vector)textLines.get(state);
	if (lines == null)
	    lines = (Vector)textLines.elements().nextElement();

	// Each property starts at a sentinel meaning unset and takes the first value found, working
	// from the innermost style outward.
	FastVector stylefont = new FastVector(0, 0);
	int fontSize = -1;
	String weight = ".";
	String fontStyle = ".";
	String align = ".";
	String deco = ".";
	int spacing = -999;
	int marginTop = -1;
	int marginBottom = -1;
	int marginRight = -1;
	int marginLeft = -1;
	double aX = -1, aY = -1;
	Integer color = null, dropShadow = null;
	int shadow = -1;
	int borderSize = -1;
	Integer borderColor = null, borderColor2 = null, borderColor3 = null, borderColor4 = null;
	String areaD = "";
	String initExpr = "";
	String baseArea = "";
	int smooth = -1;

	/* Inner styles take precedence over outer ones */
	for (int stateIndex = styleStack.size()-1; stateIndex>=0; stateIndex--) {
	    String st = "Style." + ((String[])styleStack.elementAt(stateIndex))[0];
	    // A state-specific style name differs from the plain one, which means the text needs one
	    // image per state.
	    if( state != "" ) {
		String tmp2 = styleKey(st, state);
		if( tmp2 != st ) {
		    singleImage = false;
		    st = tmp2;
		}
	    }

	    if (stylefont.size() == 0)
		stylefont = getSubVector(st, "fontFamily");
	    if (fontSize == -1) fontSize = getSubInt(st, "fontSize");
	    if (weight == ".")
		weight = getSubString(st, "fontWeight");
	    if (fontStyle == ".")
		fontStyle = getSubString(st, "fontStyle");
	    if (align == ".")
		align = getSubString(st, "textAlign");
	    if (deco == ".")
		deco = getSubString(st, "textDecoration");
	    if (spacing == -999)
		spacing = getSubInt(st, "lineSpacing");
	    if (aX == -1) aX = getSubDouble(st, "offsetX");
	    if (aY == -1) aY = getSubDouble(st, "offsetY");
	    if (color == null)
		color = getSubInteger(st, "color");
	    if (dropShadow == null)
		dropShadow = getSubInteger(st, "dropShadow");
	    if (shadow == -1)
		shadow = getSubInt(st, "shadowOffset");
	    if (borderSize == -1)
		borderSize = getSubInt(st, "borderThickness");
	    if (areaD == "")
		areaD = getSubString(st, "area");
	    if (smooth == -1)
		smooth = getSubInt(st, "fontSmooth");

	    // At each level a side-specific margin is read before the general one, so an inner margin
	    // overrides an outer marginTop; border colours follow the same rule.
	    if (marginTop == -1)
		marginTop = getSubInt(st, "marginTop");
	    if (marginBottom == -1)
		marginBottom = getSubInt(st, "marginBottom");
	    if (marginRight == -1)
		marginRight = getSubInt(st, "marginRight");
	    if (marginLeft == -1)
		marginLeft = getSubInt(st, "marginLeft");
	    if (marginTop == -1)
		marginTop = getSubInt(st, "margin");
	    if (marginBottom == -1)
		marginBottom = getSubInt(st, "margin");
	    if (marginRight == -1)
		marginRight = getSubInt(st, "margin");
	    if (marginLeft == -1)
		marginLeft = getSubInt(st, "margin");

	    if (borderColor == null)
		borderColor = getSubInteger(st, "borderColorTop");
	    if (borderColor2 == null)
		borderColor2 = getSubInteger(st, "borderColorBottom");
	    if (borderColor3 == null)
		borderColor3 = getSubInteger(st, "borderColorRight");
	    if (borderColor4 == null)
		borderColor4 = getSubInteger(st, "borderColorLeft");
	    if (borderColor == null)
		borderColor = getSubInteger(st, "borderColor");
	    if (borderColor2 == null)
		borderColor2 = getSubInteger(st, "borderColor");
	    if (borderColor3 == null)
		borderColor3 = getSubInteger(st, "borderColor");
	    if (borderColor4 == null)
		borderColor4 = getSubInteger(st, "borderColor");
	}

	if (spacing == -999)    // inter-line space
	    spacing = 0;
	if (smooth == -1)
	    smooth = fontSmooth;
	if (smooth > 2)
	    smooth = 2;
	// A vertical offset of a pixel or more is split: the integer part moves the destination row
	// and the fraction shifts the drawing. Example: 2.75 gives 2 and 0.75.
	int yWhole = 0;
	if( aY <= -1 || aY >= 1 )
	{
	    yWhole = (int)aY;
	    aY -= yWhole;
	}

	/* Text is drawn 2^xm times larger and averaged down */
	int xm = smooth;
	// Offsets are scaled to the oversampled canvas: aX 0.5 at smoothing 2 is 2 canvas pixels.
	int xOffset = RasterGluon.fastRound((1<<xm)*aX);
	int yOffset = RasterGluon.fastRound((1<<xm)*aY);

	// Bold and italic map to Font's style bits 1 and 2.
	int hash = (weight=="_BOLD"?1:0)|(fontStyle=="_ITALIC"?2:0);
	int scaledSize = fontSize<<xm;

	/* Use the first family that differs from the default font */
	Font javaFont;
	FontMetrics bi;
	// A font name that does not exist yields the fallback font's metrics. A family is accepted
	// when it is an embedded font or when its metrics differ from the fallback's; if none
	// qualifies, the last family tried is used.
	FontMetrics front = bi = Toolkit.getDefaultToolkit()
	    .getFontMetrics(javaFont = new Font("not a font", hash, scaledSize));

	for (int keyi=0; keyi<stylefont.size(); keyi++) {
	    String key = (String) stylefont.get(keyi);
	    javaFont = RasterGluon.getEmbeddedFont(key, hash, scaledSize);
	    if( javaFont != null ) {
		bi = Toolkit.getDefaultToolkit().getFontMetrics(javaFont);
		break;
	    }
	    javaFont = new Font(key, hash, scaledSize);
	    bi = Toolkit.getDefaultToolkit().getFontMetrics(javaFont);
	    if (bi.getAscent() != front.getAscent() ||
		bi.getDescent() != front.getDescent() ||
		bi.getAscent() != front.getAscent() ||
		bi.getLeading() != front.getLeading())
		break;
	}

	int maxDescent = bi.getMaxDescent();
	int w1 = bi.stringWidth(s1);    // actual string width

	// With a wrap width, the room left on the line is the wrap width minus the pen position, the
	// left indent on a new line, the right margin, the border and the shadow.
	if (wrapWidth > 0) {
	    int indent = destP.x == 0 ? marginLeft + borderSize : 0;
	    int tmp =
		wrapWidth
		- (destP.x + indent + marginRight + borderSize
		   + (dropShadow==null ? 0 : shadow));
	    if (w1>>xm > tmp) {
		BreakIterator wb = BreakIterator.getLineInstance(new Locale(getString("language"), getString("country")));
		// The text is cut at its last line break until it fits, dropping a space before the cut.
		// With no break left, the text overflows at line start, or returns empty so that the
		// caller moves it to the next line.
		while (w1>>xm > tmp) {
		    wb.setText(s1);
		    wb.last();
		    int locus = wb.previous();
		    if (locus > 0) {
			if( s1.charAt(locus-1) == ' ' )
			    locus--;
			s1 = s1.substring(0, locus);
			w1 = bi.stringWidth(s1);
			continue;
		    }
		    if (destP.x == 0)
			break;
		    // Nothing fits on this line
		    return "";
		}
	    }
	}

	// The canvas box adds one maximum advance to the measured width.
	int boxWidth = w1 + bi.getMaxAdvance();
	int maxAscent = bi.getMaxAscent();
	int alignOffset = 0;
	boolean borderOnThisLine = false;
	boolean newLine = false;

	// A line's first segment starts after the left margin and border, only the first line can
	// carry the border, and the measuring pass opens a new line size here.
	if (destP.x == 0) {
	    newLine = true;
	    destP.x = marginLeft + borderSize;
	    if (srcP.y == 0) {
		borderOnThisLine = borderSize>0 && borderColor != null &&
		    borderColor2 != null && borderColor3 != null &&
		    borderColor4 != null;
	    }
	    if (g == null) // one Dimension per line
		lines.addElement(new Dimension(0, 0));
	}

	// Drawing uses the measured line: its width sets the alignment offset, and at a new line the
	// pen moves down by the measured line height.
	if (g != null) {
	    Dimension d = (Dimension) lines.elementAt(srcP.y);
	    if (align == "_CENTER")
		alignOffset = (width-d.width)/2;
	    else if (align == "_RIGHT")
		alignOffset = width-d.width;
	    if (newLine)
		destP.y += d.height;
	}

	// The box height adds a third of the font size to the maximum ascent and descent.
	int boxHeight = maxAscent + (maxDescent + scaledSize/3);

	if( g != null && boxWidth > 0 && boxHeight > 0 && !"".equals( s1 ) )
	{
	    int ascent = bi.getAscent();
	    int[] pixels = this.pixels;
	    // Text is drawn white on black in the shared canvas and read back, so any channel gives
	    // coverage.
	    g.setColor(Color.black);
	    g.fillRect(0, 0, boxWidth, boxHeight);
	    g.setColor(Color.white);
	    if( deco == "_UNDERLINE" ) {
		int thickness = 1<<xm;
		g.fillRect(xOffset, ascent + yOffset + thickness, w1, thickness);
	    }
	    g.setFont( javaFont );
	    g.drawString(s1, bi.getLeading() + xOffset, ascent + yOffset);
	    int[] grabbed = new int[boxWidth*boxHeight];

	    PixelGrabber pg = new PixelGrabber(gluon.image, 0, 0, boxWidth, boxHeight, grabbed, 0, boxWidth);
	    try {
		pg.grabPixels();
	    } catch (InterruptedException ie) {}

	    // The output is the box reduced by the oversampling factor, and bo is the ascent at output
	    // scale, which places the box's top above the pen's y.
	    int outWidth = boxWidth>>xm;
	    int outHeight = boxHeight>>xm;
	    int bo = ascent>>xm;
	    int shadowSize = dropShadow==null ? 0 : shadow;

	    // Clip to the raster
	    if (alignOffset + destP.x + outWidth + shadowSize >= width)
		outWidth = width - alignOffset - destP.x - 1 - shadowSize;
	    // Width and height are trimmed so that the box and its shadow stay one pixel inside the
	    // raster.
	    if (destP.y + yWhole - bo + outHeight + shadowSize >= this.height)
		outHeight = this.height - destP.y - yWhole + bo - 1 - shadowSize;
	    if (outWidth > 0 && outHeight > 0) {
		/* Sum the oversampled coverage into output pixels */
		int srcWidth = outWidth<<xm;
		// Coverage from each 2^xm square of canvas pixels is summed into one output pixel, and the
		// draw loop later divides by the square's area. Example: at smoothing 2, sixteen samples
		// of 255 sum to 4080, which shifts down by 4 to 255.
		int srcHeight = outHeight<<xm;
		int[] image = new int[outWidth*outHeight];
		for (int sy=0; sy<srcHeight; sy++) {
		    int srcRow = sy*boxWidth;
		    int dstRow = (sy>>xm)*outWidth;
		    for (int sx=0; sx<srcWidth; sx++) {
			int coverage = 0xff & grabbed[srcRow+sx];
			if (coverage != 0)
			    image[dstRow + (sx>>xm)] += coverage;
		    }
		}

		/* Name the area; repeated segments of an area get numbered
		   names linked to the first one */
		if( areaD != "" ) {
		    // The area is named from the enclosing entry's area names. The first segment uses the
		    // style's area prefix, and later segments are named Area.<names> plus a growing run of
		    // underscores and are linked to the first.
		    String areaStyle = styleKey(((String[])styleStack.peek())[1], state);
		    if (areaStyle == "") areaD = "";
		    else {
			areaD = areaD + "." + areaStyle;
			String token = (String)areaCounters.get(areaD);
			if (token == null) {
			    initExpr = ((String[])styleStack.peek())[2];
			    if( initExpr != "" )
				initExpr = areaD + ".init" + initExpr;
			    areaCounters.put(areaD, "_");
			} else {
			    baseArea = areaD;
			    areaCounters.put(areaD, token + "_");
			    areaD = "Area." + areaStyle + token;
			}
		    }
		}

		if (areaD != "") {
		    // The area records its box in raster coordinates and the image it belongs to.
		    blackboard.setGlobal(areaD+".x", new Double(alignOffset + destP.x));
		    blackboard.setGlobal(areaD+".y",
					 new Double(destP.y+yWhole-bo));
		    blackboard.setGlobal
			(areaD+".width",
			 new Double(1+RasterGluon.fastMin(outWidth, w1>>xm)));
		    blackboard.setGlobal(areaD+".height",
					 new Double(outHeight));
		    blackboard.setGlobal(areaD+".image",
					 instName);
		    // The first segment stores its content and an enabled expression built from the area's
		    // image and this text, then evaluates any init expression.
		    if( baseArea == "" ) {
			blackboard.setGlobal(areaD+".content", s1);
			blackboard.setGlobalDirect
			    (areaD+".enabled",
			     new Object[] { "\u2248", new Object[] {
				 "\u00ac", new
				     Object[] {
					 "@", null,
					 areaD+".image" },
				 "text" }, text });
			if (initExpr != "")
			    blackboard.evaluate(blackboard.parse(initExpr), null);
		    }
		    else {
			// A continuation appends its text to the first segment's content and refers its
			// enabled, state and boxPick to the first segment. The first segment's hover becomes
			// an OR that includes this segment's mouseHover.
			blackboard.setGlobal(baseArea+".content",
					     blackboard.getGlobal(baseArea+".content",
								  stringClass == null
								  ? (stringClass = class$("java.lang.String"))
								  : stringClass) + s1);
			blackboard.setGlobalDirect
			    (areaD+".enabled",
			     new Object[] { "@", null, baseArea+".enabled" });
			blackboard.setGlobalDirect
			    (areaD+".state",
			     new Object[] { "@", null, baseArea+".state" });
			blackboard.setGlobalDirect
			    (areaD+".boxPick",
			     new Object[] { "@", null, baseArea+".boxPick" });
			Object[] hover = (Object[])
			    blackboard.getGlobalDirect(baseArea+".hover");
			blackboard.setGlobalDirect
			    (baseArea+".hover",
			     new Object[] {
				 "|", new Object[] {
				     "@", null, areaD+".mouseHover" },
				 hover });
		    }
		}

		/* The background color, pre-multiplied */
		int bgColor = solidColor==null ? 0 : solidColor.intValue();
		// The background is the solid colour, premultiplied; it is the destination for the first
		// drawn pass.
		int bgA = bgColor>>>24;
		int bgR = 0xff & bgColor>>16;
		int bgG = 0xff & bgColor>>8;
		int bgB = 0xff & bgColor;
		int bgInv = 255 - bgA;
		if (bgA != 255) {
		    bgR = bgR*bgA>>8;
		    bgG = bgG*bgA>>8;
		    bgB = bgB*bgA>>8;
		}

		/* Pass 0 draws the drop shadow, pass 1 the text */
		boolean readDest = false;
		// Pass 0 runs only with a drop shadow and draws it offset by shadowOffset. After the first
		// drawn pass, readDest makes later passes composite over the buffer's contents.
		for (int pass=0; pass<2; pass++) {
		    if (pass != 0 || dropShadow != null) {
			int fg, passOffset;
			if (pass == 1) {
			    fg = color==null ? -1 : color.intValue();
			    passOffset = 0;
			} else {
			    fg = dropShadow;
			    passOffset = shadow;
			}
			int fgA = fg>>>24;
			int fgR = 0xff & fg>>16;
			int fgG = 0xff & fg>>8;
			int fgB = 0xff & fg;
			if (fgA != 255) {
			    fgR = fgR*fgA>>8;
			    fgG = fgG*fgA>>8;
			    fgB = fgB*fgA>>8;
			}

			for (int row=0; row<outHeight; row++) {
			    int covRow = row*outWidth;
			    int destRow = (row + passOffset + destP.y + yWhole - bo)*rowStride;
			    if (destRow >= 0) {
				int dest = destRow + (offset + passOffset + alignOffset + destP.x);
				for (int col=0; col<outWidth; col++) {
				    // Coverage shifts down by 2*xm, dividing by the number of summed samples.
				    int coverage = image[covRow+col] >> xm + xm;
				    if (coverage != 0) {
					int a = coverage*fgA>>8;
					int r = a*fgR>>8;
					int gr = a*fgG>>8;
					int b = a*fgB>>8;
					if (readDest) {
					    int existing = pixels[dest+col];
					    bgA = existing>>>24;
					    bgR = 0xff & existing>>16;
					    bgG = 0xff & existing>>8;
					    bgB = 0xff & existing;
					    bgInv = 255 - bgA;
					    if (bgA != 255) {
						bgR = bgR*bgA>>8;
						bgG = bgG*bgA>>8;
						bgB = bgB*bgA>>8;
					    }
					}
					/* Composite over the background */
					if (a != 255 && bgA != 0) {
					    int inv = 255 - a;
					    r = (inv*bgR>>8) + r;
					    gr = (inv*bgG>>8) + gr;
					    b = (inv*bgB>>8) + b;
					    a = 255 - (inv*bgInv>>8);
					}
					pixels[dest+col] = a<<24 | r<<16 | gr<<8 | b;
				    }
				}
			    }
			}
			readDest = true;
		    }
		}
	    }

	    // A full border is drawn around the state's block when this is the first segment of the
	    // first line and all four colours are set.
	    if( borderOnThisLine )
	    {
		int top = borderColor;
		int bottom = borderColor2;
		int right = borderColor3;
		int left = borderColor4;
		for (int k=0; k<borderSize; k++) {
		    int topRow = offset + k*rowStride;
		    int bottomRow = offset + (this.height-1-k)*rowStride;
		    for (int x=0; x<width; x++) {
			pixels[topRow+x] = top;
			pixels[bottomRow+x] = bottom;
		    }
		    for (int y=0; y<this.height; y++) {
			int rowBase = offset + y*rowStride;
			pixels[rowBase+k] = left;
			pixels[rowBase+width-1-k] = right;
		    }
		}
	    }
	}

	// The pen advances by the segment's output width.
	destP.x += w1>>xm;
	// The measuring pass widens the line to the pen plus the right margin, border and shadow, and
	// keeps its tallest height. The first line adds the top margin and border, later lines the
	// spacing, and the largest bottom part and total are kept for sizing.
	if (g==null) {
	    Dimension latest = (Dimension) lines.lastElement();
	    latest.width = alignOffset + destP.x + marginRight
		+ borderSize + (dropShadow==null ? 0 : shadow);
	    int above = bi.getMaxAscent()>>xm;
	    int lineHeight;
	    if (srcP.y==0) {
		lineHeight = above + (marginTop + borderSize);
	    } else {
		lineHeight = above + spacing;
	    }
	    if (lineHeight > latest.height)
		latest.height = lineHeight;
	    int below = 1 + (bi.getMaxDescent()>>xm) + marginBottom + borderSize
		+ (dropShadow==null ? 0 : shadow);
	    int total = lineHeight + below;
	    if (below > maxTextMargin)
		maxTextMargin = below;
	    if (total > maxTextHeight)
		maxTextHeight = total;
	}

	return s1;
    }

    /**
     * Maps each state name from the blackboard to its index.
     */
    private Hashtable buildStateIndex()
    {
	// Duplicate names keep the last index, so the table can hold fewer entries than the vector.
	FastVector v = getVector("states");
	Hashtable h = new Hashtable();
	for (int i=0; i<v.size(); i++)
	    h.put(v.get(i), new Integer(i));
	return h;
    }

    /*************** Blackboard access methods ********************/

    private int storeInt(String name, int value) {
	// Writes the value as a Double and returns it, so callers can assign in one step.
	blackboard.setGlobal(attrCache.fetch(name), new Double(value));
	return value;
    }
    /**
     * Get an int property, returning -1 if it is larger than 32768.
     */
    private int getClampedInt(String name)
    {
	int val = getInt(name);
	// Example: 40000 reads as -1, which the load code treats like an unset size.
	return val > 1<<15 ? -1 : val;
    }
    private int getInt(String name)
    {
	// Blackboard numbers are Doubles and are rounded with fastRound.
	return
	    RasterGluon.fastRound( ((Double)blackboard
			.getGlobal
			(attrCache.fetch(name),
			 doubleClass == null
			 ? (doubleClass = class$("java.lang.Double"))
			 : doubleClass)).doubleValue() );
    }
    private int getSubInt(String name, String propName)
    {
	return
	    RasterGluon.fastRound(((Double)blackboard
		       .getGlobal
		       (blackboard.cachedDotAppend(name,propName),
			doubleClass == null
			? (doubleClass = class$("java.lang.Double"))
			: doubleClass)).doubleValue());
    }
    private float getFloat(String name)
    {
	return ((Double)blackboard.getGlobal(attrCache.fetch(name),
					     doubleClass == null
					     ? (doubleClass = class$("java.lang.Double"))
					     : doubleClass))
	    .floatValue();
    }
    private double getDouble(String name)
    {
	return ((Double)blackboard.getGlobal(attrCache.fetch(name),
					    doubleClass == null
					    ? (doubleClass = class$("java.lang.Double"))
					    : doubleClass))
	    .doubleValue();
    }
    private double getSubDouble(String name, String propName)
    {
	return ((Double)blackboard
		.getGlobal
		(blackboard.cachedDotAppend(name,
					    propName),
		 doubleClass == null
		 ? (doubleClass = class$("java.lang.Double"))
		 : doubleClass)).doubleValue();
    }
    private String getString(String name)
    {
	return (String)blackboard
	    .getGlobal(attrCache.fetch(name),
		       stringClass == null
		       ? (stringClass = class$("java.lang.String"))
		       : stringClass);
    }
    private String getSubString(String name, String propName)
    {
	return (String)
	    blackboard.getGlobal(blackboard.cachedDotAppend(name,
							    propName),
				 stringClass == null
				 ? (stringClass = class$("java.lang.String"))
				 : stringClass);
    }
    private Integer getInteger(String name)
    {
	return (Integer)blackboard.getGlobal(attrCache.fetch(name),
					     integerClass == null
					     ? (integerClass = class$("java.lang.Integer"))
					     : integerClass);
    }
    private Integer getSubInteger(String name, String propName)
    {
	return (Integer)
	    blackboard.getGlobal(blackboard.cachedDotAppend(name,
							    propName),
				 integerClass == null
				 ? (integerClass = class$("java.lang.Integer"))
				 : integerClass);
    }
    private FastVector getVector(String name)
    {
	return (FastVector)
	    blackboard.getGlobal(attrCache.fetch(name),
				 fastVectorClass == null
				 ? (fastVectorClass = class$("com.brivorio.meson.FastVector"))
				 : fastVectorClass);
    }
    private FastVector getSubVector(String name, String propName)
    {
	return
	    (FastVector)blackboard
	    .getGlobal(blackboard.cachedDotAppend(name,
						  propName),
		       fastVectorClass == null
		       ? (fastVectorClass = class$("com.brivorio.meson.FastVector"))
		       : fastVectorClass);
    }


    public static Class class$(String className)
    {
	// A missing class becomes NoClassDefFoundError; the static class fields cache each result
	// after the first lookup.
	try {
	    return Class.forName(className);
	} catch (ClassNotFoundException e) {
	    throw new NoClassDefFoundError(e.getMessage());
	}
    }
}
