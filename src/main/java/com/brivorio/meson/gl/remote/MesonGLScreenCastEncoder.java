/*
 * Compresses a stream of screen frames, given as packed int pixel arrays, into binary messages.
 * Each message holds a session id, a frame header and length-prefixed JPEG blocks. encode compares
 * each frame with the last frame it remembered and picks one of five types: a Z-frame that carries
 * no image, a D-frame with only the bands a scroll exposes, a P-frame of changed 16-pixel tiles,
 * an LP-frame of the changed rectangle, or a full I-frame. The JPEG work can be split over worker
 * threads. A per-tile refresh map lets later frames resend rows of low-quality tiles at high
 * quality, about one row per frame. Quality levels, presets and most switches are static, so every
 * encoder instance shares them.
 */
package com.brivorio.meson.gl.remote;

import com.brivorio.meson.MesonApplet;
import com.brivorio.meson.gl.MesonGLApplet;
import com.brivorio.meson.gl.MesonGLGraphicMemory;
import com.brivorio.meson.gl.pdf.MesonGLPDFViewer;
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGDecodeParam;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;


/**
 * Encodes screencast frames.
 */
public class MesonGLScreenCastEncoder implements ImageObserver {
    /**
     * May be null, because the one- and two-argument constructors pass null; each use checks it
     * first and then asks it for the smart-zoom PDF viewer.
     */
    private MesonGLRenderServer renderServer;

    public static boolean HEADLESS_KEYBOARD = false;
    /**
     * Turns on the tile refresh map and the refinement blocks. setProgressive and the headless
     * constructor change it for every instance.
     */
    public static boolean PROGRESSIVE_ENCODING = true;
    public static boolean ABBREVIATED_STREAM = false;
    public static boolean LOG = false;
    public static boolean USE_D_FRAMES = false ;
    public static boolean USE_P_FRAMES = true;
    public static boolean P_FRAMES_HORIZ = false;
    private static final int BUFFER_SIZE = 1024 * 2;

    public static int JPEG_QUALITY = 90; // jpeq quality level [0..100]
    public static int HEADLESS_JPEG_QUALITY = 90; // jpeq quality level [0..100]
    
    /**
     * setProgressive copies this into LO_QUALITY when progressive encoding is switched on.
     */
    public static int PROGRESSIVE_LO_QUALITY = 60;
    /**
     * Quality of the current frame, chosen in encode from LO_QUALITY or HI_QUALITY. It is static,
     * so the strip threads read it and writeFrameHeader sets the high-quality flag when it equals
     * HI_QUALITY.
     */
    public static int CURR_QUALITY;
    
    
    /**
     * Setting for ordinary frames. setQuality, setProgressive and the constructor rewrite it, and
     * pushQuality/popQuality save and restore it.
     */
    public static int LO_QUALITY = 60;
    /**
     * Setting for a frame sent after four quiet frames and for tiles resent by the refinement
     * blocks.
     */
    public static int HI_QUALITY = 98;
    public static int HEADLESS_HI_QUALITY = 95; 
    /**
     * Each hex digit selects the sampling of one component in encodeBufferedImage: a 4 gives
     * factor 1 and any other digit gives 2. For 0x411 that is 1 for the first component and 2 for
     * the other two; the D-frame bands pass 0x444 instead, which gives 1 for all three.
     */
    public static int SUBSAMPLING = 0x411;
    private boolean headless=false;
    
    /**
     * Grid of worker threads for I-frames; LP-frames fall back to one column or row when the frame
     * is narrow or short.
     */
    public static int THREAD_COUNT_X = 2;
    public static int THREAD_COUNT_Y = 2;
    /**
     * Values for the encoding field. RAW_JPEG_ENCODING makes the single-thread I-frame path return
     * bare JPEG bytes with no header.
     */
    public static int RAW_JPEG_ENCODING = 0;
    public static int JPEG_ENCODING = 1;
    /**
     * Frame type codes written as the second short of the header and remembered in lastFrameType.
     */
    public static int I_FRAME = 0;
    public static int P_FRAME = 1;
    public static int LP_FRAME = 2;
    public static int Z_FRAME = 3;
    public static int D_FRAME = 4;

    
    /**
     * Tiles are 1<<4 = 16 pixels square. markChangedTiles finds tile coordinates by shifting pixel
     * coordinates right by this amount.
     */
    private static int TILE_SHIFT = 4;
    public static int TILE_SIZE=1<<TILE_SHIFT;

    /**
     * Written as the third short of every header.
     */
    private int encoding;
    private byte[] encodedBytes;
    private BufferedImage fullImage;
    private BufferedImage scratchImage;
    /**
     * Changed rectangle in pixels. The end values are exclusive and all four are rounded out to
     * tile edges by computeDirtyRegion or markChangedTiles.
     */
    private int dirtyX0, dirtyY0, dirtyX1, dirtyY1;
    
    private int originX, originY;
    private int frameWidth, frameHeight;
    private int imageWidth, imageHeight;
    

    /**
     * Set at the end of writeFrameHeader and reported by getFrameType.
     */
    private int lastFrameType;
    private int frameNo;

    private Image spareImageA;
    private Image spareImageB;
    private Image  [] stripImages= new Image[THREAD_COUNT_X*THREAD_COUNT_Y];
    /**
     * Copy of the last frame sent with image data. Every change test compares against it and
     * rememberFrame refreshes it. encode reallocates it whenever the frame size changes.
     */
    private int[] referencePixels;
    private int[] scratchPixels;
    /**
     * Request of the last remembered frame; detectScroll compares the new request rectangle with
     * it.
     */
    private  MesonGLRenderServer.Request lastRequest;
    /**
     * Set when the reference buffers are reallocated, so the frame after a resize is forced to be
     * an I-frame as well.
     */
    private boolean referenceReset;
    
    private BufferedImage lpImage; // LP-frame region image
    private BufferedImage tileImage; // changed tiles encoding
    private BufferedImage pTileImage; // progressive refinement tiles encoding
    private int lastLpWidth,lastLpHeight;
    
    /**
     * Result of the change scan: nothing changed, so the frame carries no image.
     */
    private boolean zFrameNeeded;
    /**
     * Set by markChangedTiles when few enough tiles changed to send them one by one. It also
     * switches off vertical chroma subsampling in encodeBufferedImage.
     */
    private boolean pFrameEligible;
    /**
     * Set by detectScroll when the request rectangle moved by a usable scroll amount.
     */
    private boolean dFrameNeeded;
    private int spareValue;
    private int[] spareBuffer;
    private EncodingThread[] encodingThreads;
    /**
     * Strip images cached per strip index, one set for LP-frame strips and one for I-frame strips,
     * so switching frame types does not reallocate them.
     */
    private BufferedImage [] deltaStripImages= new BufferedImage[THREAD_COUNT_X*THREAD_COUNT_Y];
    private BufferedImage [] keyStripImages= new BufferedImage[THREAD_COUNT_X*THREAD_COUNT_Y];
    private int stripCountX;
    private int stripCountY;
    private int spareCount;
    /**
     * Set in encode when at least four frames in a row went out without new image data. A content
     * frame clears framesSinceRefresh again.
     */
    private boolean hiQualityEncoding = true;
    private int framesSinceRefresh;
    /**
     * Updated by the single-image I-frame path, encodeRegion and the strip threads. A high-quality
     * frame is forced only when this is false, so a run of quiet frames after a high-quality frame
     * does not resend the picture.
     */
    private boolean lastFrameWasHiQuality;
    private float lastX = -1, lastY = -1;
    private int frameCount;
    private int spareIndex;
    private int spareOffset;
    public static double perfPeriod;
    public static double baseTime;
    private boolean pingResponse;
    private boolean pingPending;
    private long lastEncodeTime;
    private int graphicMemoryUsed;
    
    /**
     * One entry per tile: the progressiveFrame at which the tile was last sent at low quality, or
     * Integer.MAX_VALUE once a refinement block has resent it at high quality. null means it is
     * rebuilt on the next progressive frame.
     */
    private int [] tileRefreshFrame;
    private int tileCountX;
    private int tileCountY;
    /**
     * Row where selectProgressiveTiles starts its next search. It wraps modulo tileCountY.
     */
    private int progressiveRow;
    /**
     * Counts progressive frames. It is compared with tileRefreshFrame entries to measure tile age.
     */
    private int progressiveFrame;
    private final int progressiveRowCount=1;
    /**
     * A tile becomes stale once more than this many progressive frames have passed since it was
     * last sent at low quality.
     */
    private final int staleFrameThreshold=10;
    /**
     * First tile row covered by the current refinement block, written into the header; -1 until
     * the first selection.
     */
    private int pTileRow = -1; 
    private int lastPImageRows;
    private boolean spareFlag;
    /**
     * Per pair of quality level and P-frame eligibility, the number of encodes that have carried
     * JPEG tables since the last reset.
     */
    private int tableUseCounts[][]= new int[2][2];
    private static JPEGDecodeParam savedDecodeParams[][]= new JPEGDecodeParam[2][2];
    /**
     * Filled once when the class loads; countProcessors gives 1 when the reflective lookup fails.
     */
    private static int processorCount = countProcessors();
    private int imageType;
    
    
    /**
     * Written into every frame header after pTileRow.
     */
    public static int THREADCOUNT;
    private static String lastQualityPreset;
    /**
     * Set by setQuality when the preset moves up; the next encode calls resetStaleTiles and clears
     * it.
     */
    private static boolean resetPending=false;
    /**
     * Remembers that the last frame was turned into a Z-frame because the PDF page was off screen,
     * so forcedIFrame is raised on the first frame after the page returns.
     */
    private boolean pdfOutsideScreen = false;   
    /**
     * Scroll in frame pixels, from detectScroll. D-frames write the pair into the header in place
     * of x0 and y0.
     */
    private int scrollDx; 
    private int scrollDy;
    /**
     * Filled by encodeScrollStrips with the band a horizontal scroll exposes, or an empty array
     * when scrollDx is 0. It is written as the second D-frame block.
     */
    private byte[] dFrameVerticalBytes;
   
    /**
     * encoding -1 matches neither constant, so the I-frame path still writes a header.
     */
    public MesonGLScreenCastEncoder(){
        this(-1);
    }
    
    public MesonGLScreenCastEncoder(int encoding) {
        this(null, encoding,false);
    }
    
    /**
     * Headless mode replaces the static quality settings for every instance. LO_QUALITY first
     * takes HEADLESS_JPEG_QUALITY, then setProgressive overrides it with PROGRESSIVE_LO_QUALITY
     * while progressive encoding is on.
     */
    public MesonGLScreenCastEncoder(MesonGLRenderServer renderer, int encoding, boolean HEADLESS_MODE) {
    	this.renderServer = renderer;
        this.encoding = encoding;
        this.headless=HEADLESS_MODE;
        LO_QUALITY = HEADLESS_MODE ? HEADLESS_JPEG_QUALITY : JPEG_QUALITY;
        if (HEADLESS_MODE) {
        	HI_QUALITY = HEADLESS_HI_QUALITY;
	        setProgressive(PROGRESSIVE_ENCODING);
        }
    }
    /**
     * Drops the tile refresh map; the next progressive encode rebuilds it with every tile marked
     * as just sent.
     */
    public void resetQualityMap() {
    	tileRefreshFrame=null;
    }
    /**
     * State held by pushQuality for popQuality: the preset name and both quality levels in force
     * before the push.
     */
    private static String savedQuality = null;
    private static boolean qualityPushed = false;
    private static int savedLoQuality, savedHiQuality;
    
    /**
     * Only one preset is held, so a push while one is held is ignored. popQuality restores the
     * quality in force before the push and clears it.
     */
    public static void pushQuality(String q) {
    	if(!qualityPushed) {
    		qualityPushed=true;
    		savedQuality=lastQualityPreset;
    		savedLoQuality=LO_QUALITY;
    		savedHiQuality=HI_QUALITY;
    		setQuality(q);
    	}
    }
    
    /**
     * Restores the preset through setQuality when one was named, then puts back the exact saved
     * levels. A call without a pending push only clears the saved state.
     */
    public static void popQuality() {
    	if(qualityPushed) {
    		if(savedQuality!=null) setQuality(savedQuality);
    		LO_QUALITY=savedLoQuality;
    		HI_QUALITY=savedHiQuality;
    		lastQualityPreset=savedQuality;
    	}
    	savedQuality=null;
    	qualityPushed=false;
    		
    }
    /**
     * Maps the preset names "low", "med" and "high" to a pair of quality levels; any other string
     * leaves everything unchanged. Moving to a higher preset sets resetPending, so refined tiles
     * get resent at the new high quality.
     */
    public static void setQuality(String q) {
       if(q.equals("low")) {
    	   LO_QUALITY=20;
    	   HI_QUALITY=75;
    	   lastQualityPreset=q;
    	   
    	   if(LOG) System.out.println("Quality: "+LO_QUALITY+" "+HI_QUALITY+" ") ;
       }else if(q.equals("med")) {
    	   LO_QUALITY=40;
    	   HI_QUALITY=85;
   	       
    	   // Only a move up from "low" triggers the reset here; repeating "med" does not.
    	   if(lastQualityPreset!=null && lastQualityPreset.equals("low")) resetPending=true;
    	   lastQualityPreset=q;
    	   if(LOG) System.out.println("Quality: "+LO_QUALITY+" "+HI_QUALITY+" ") ;
       }else if(q.equals("high")) {
    	   LO_QUALITY=60;
    	   HI_QUALITY=95;
 	       if(lastQualityPreset!=null&& (lastQualityPreset.equals("low") || lastQualityPreset.equals("med")))
 	       resetPending=true;
 	       lastQualityPreset=q;
 	       
 	       
 	       
 	       if(LOG) System.out.println("Quality: "+LO_QUALITY+" "+HI_QUALITY+" ") ;
       }
    		

    }
    /**
     * Enabling the abbreviated stream resets the table-use counters, so the next encodes of each
     * kind write their JPEG tables again.
     */
    public void setAbbreviatedStream(boolean enable) {
		ABBREVIATED_STREAM=enable;
		if(enable) {
			tableUseCounts= new int[2][2];
			JPEGDecodeParam[][] decodeParams= new JPEGDecodeParam[2][2];
		}
    }
    /**
     * Switching also resets the table counters, because LO_QUALITY changes and table reuse is
     * counted per quality level.
     */
    public void setProgressive(boolean progressive) {
    	if(LOG)System.out.println("setProgressive "+progressive);
        // The assignment stores the new mode in the static flag, and the stored value picks the
        // branch.
        if(PROGRESSIVE_ENCODING=progressive){
	    	LO_QUALITY=PROGRESSIVE_LO_QUALITY;
        }else{
        	LO_QUALITY=HEADLESS_JPEG_QUALITY;      
        }
        resetAbbreviatedStream();
    }
    /**
     * Called on every I-frame, so tables start counting again from a full frame.
     */
    public void resetAbbreviatedStream() {
		tableUseCounts= new int[2][2];
		savedDecodeParams= new JPEGDecodeParam[2][2];

    }
    
    /**
     * LOG is static, so this switches logging for all instances.
     */
    public void setLog(boolean LOG) {
    	this.LOG = LOG;
    }

    /**
     * Returning false tells AWT that this observer needs no further image updates.
     */
    public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
        return false;
    }


    public int getFrameNo() {
        return frameNo;
    }

    public int getGraphicMemoryUsed() {
        return graphicMemoryUsed;
    }

    public boolean isPingResponse() {
        return pingResponse;
    }

    /**
     * Any other type, D_FRAME included, reports "P".
     */
    public String getFrameType() {
        if (lastFrameType==I_FRAME){
            return "I";
        }
        if (lastFrameType==Z_FRAME){
            return "Z";
        }
        if (lastFrameType==LP_FRAME){
            return "LP";
        }else{
            return "P";
        }
    }
 
    /**
     * Copies the sent frame into referencePixels and keeps its request for scroll detection. Null
     * pixels leave both unchanged. The copy length is pixels.length, which encode sized the
     * reference buffer to match.
     */
    private void rememberFrame(int[] pixels,  MesonGLRenderServer.Request request) {
             if (pixels != null) {
                System.arraycopy(pixels, 0, referencePixels, 0, pixels.length);
                lastRequest=request;
                
            }
    }
    
    
    /**
     * Returns one message for the frame, or null when encoding throws. The usual order is:
     * reallocate reference buffers on a size change, update the tile refresh map, choose the
     * quality, then classify the frame. A Z-frame wins, then a D-frame, then a P-frame, then an
     * LP-frame. A P- or LP-frame that would cover every tile or the whole frame is turned into an
     * I-frame. Every non-I message carries the sessionID, the header, the type's blocks, an
     * optional refinement pair, and the audio and XML blocks when they are non-null.
     */
    public byte[] encode(int[] pixels,int sourceW, int sourceH, int w, int h, int frameNo,
                         boolean forcedIFrame, boolean forcedZFrame, float mouseX, float mouseY, int flags, long sessionID, long timeStamp, byte[] audioBytesToAttach,
                         byte[] xmlBytesToAttach, MesonGLRenderServer.Request changedRequest, MesonGLRenderServer.Request request) {
    	// Changes the static USE_D_FRAMES switch for every instance, and only ever switches it on.
    	if(MesonApplet.CLIENT_IS_iPAD) {
            if(MesonGLRenderServer.SMART_ZOOM) {
                USE_D_FRAMES = true ;
            }
    	}
     	// These clients get opaque RGB images; all others get ARGB.
     	if(MesonApplet.HEADLESS_CLIENT_IS_JAVA_1 || MesonApplet.CLIENT_IS_iPAD) {
     		imageType=BufferedImage.TYPE_INT_RGB;
    	
    	}else {
    		
    	
    		imageType=BufferedImage.TYPE_INT_ARGB;
    		
    	}
    	// Runs before tiles are selected, so refined tiles are counted as freshly sent at the new
    	// preset.
    	if(resetPending) {
     		resetStaleTiles();
    		resetPending=false;
    	}
    	long encodingStartTime = nanoTimeMicros();
        this.frameWidth = w;
        this.frameHeight = h;
        if(LOG)System.out.println("encode "+w+"x"+h+" frameNo="+frameNo+" forcedIFrame="+forcedIFrame+" request="+request+" pixels="+pixels) ;
        
        // A new or different frame size has no usable reference, so only a full frame can be sent.
        if (referencePixels == null || referencePixels.length != w * h) {
            referencePixels = new int[w * h];
            scratchPixels = new int[w * h];
            forcedIFrame = true;
            referenceReset = true;
        }else {
        	if(referenceReset) {
             forcedIFrame = true;
             referenceReset = false;
        	}
        }
        if(PROGRESSIVE_ENCODING) {
        	progressiveFrame++;
        	// Tile counts round up: a 1000-pixel-wide frame gives (1000+15)/16 = 63 columns, the
        	// last one 8 pixels wide.
        	int tw=(w+TILE_SIZE-1)/TILE_SIZE;
        	int th=(h+TILE_SIZE-1)/TILE_SIZE;
        	// Rebuilding marks every tile as sent in this frame, so none becomes stale until more
        	// than staleFrameThreshold frames have passed.
        	if (tileRefreshFrame == null || tileCountX!=tw||tileCountY!=th) {
        		tileRefreshFrame = new int[tw*th];
        		tileCountX=tw;        	
        		tileCountY=th;
        		Arrays.fill(tileRefreshFrame, progressiveFrame);
        		progressiveRow=0;        	
        		pTileMask= new byte[tileCountX*progressiveRowCount];
        	} 

        }

        // framesSinceRefresh is incremented only by Z-frames. After frames LP, Z, Z, Z, Z the
        // counter is 4, so the next call picks HI_QUALITY. When the previous frame was not high
        // quality, it forces an I-frame that resends the whole picture sharply.
        hiQualityEncoding = framesSinceRefresh >= 4;
        CURR_QUALITY = (hiQualityEncoding ? HI_QUALITY : LO_QUALITY);
        if(LOG)System.out.println("LO_QUALITY="+LO_QUALITY+" HI_QUALITY="+HI_QUALITY+" CURR_QUALITY="+CURR_QUALITY) ;

        if (hiQualityEncoding && !lastFrameWasHiQuality) {

            forcedIFrame = true;
            if(LOG)System.out.println("HI_QUALITY_ENCODING=" + hiQualityEncoding + " lastFrameWasHiQuality=" + lastFrameWasHiQuality + " forcedIFrame=" + forcedIFrame);

        }

        try {
            if (!forcedIFrame) {
                if (forcedZFrame) {
                    zFrameNeeded = true;
                }else{
                	zFrameNeeded = false; 
	                pFrameEligible=false;
				   if(USE_D_FRAMES) {
				    	// detectScroll compares request rectangles only; dFrameNeeded keeps its
				    	// last value when USE_D_FRAMES is off.
				    	dFrameNeeded=detectScroll(request, pixels);
				    	
				    	// A move too small to survive scaling and rounding shifts no pixels, so
				    	// the frame is sent without an image.
				    	if(dFrameNeeded && scrollDx==0&&scrollDy==0) {
				    		zFrameNeeded=true;
	    					if(LOG) System.out.println("************ ZFrame generated instead of D-frame");
				    	}
				   }
				   if(!dFrameNeeded) {
				      if(USE_P_FRAMES) {
				         // The tile scan also computes the dirty rectangle and pFrameEligible,
				         // which the P- and LP-branches rely on.
				         markChangedTiles(pixels);
				      }else{
	                    computeDirtyRegion(pixels);
				      }
				   }
	                if(PROGRESSIVE_ENCODING) {
	                	  // Selection runs after the change scan, so every content type below can
	                	  // append refinement tiles picked in this call.
	                	  selectProgressiveTiles();
	                }
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                DataOutputStream data = new DataOutputStream(out);
                
                MesonGLPDFViewer pdfViewer = null;
                if (renderServer != null && renderServer.isSmartZoomEnabled()) {
                	pdfViewer = renderServer.getPdfViewer();
                	// A page outside the visible area has nothing to show, so Z-frames are sent
                	// until it returns.
                	if((pdfViewer != null) && (pdfViewer.isActive()) && pdfViewer.isOutsideTheScreen()) {
                		zFrameNeeded = true;
                		pdfOutsideScreen = true;
         				if(LOG) System.out.println("************ ZFrame generated instead of pdf page outside the screen");
                	}else if(pdfOutsideScreen) {
                		forcedIFrame = true;
                		pdfOutsideScreen = false;
                	}
                }
                
                if (zFrameNeeded) {
                	if(LOG)System.out.println("Make Z");
                    data.writeLong(sessionID);
                

                	// A Z-frame has no image of its own: the rectangle is the whole frame and the
                	// strip counts are 0. framesSinceRefresh grows here, which is what eventually
                	// triggers a high-quality frame.
                	writeFrameHeader(data, sourceW, sourceH, 0, 0, w, h, w, h, Z_FRAME, frameNo, 0, 0, mouseX, mouseY, flags, (int)(nanoTimeMicros() - encodingStartTime), timeStamp, changedRequest);
                	// pTileCount is as left by the latest selection. The packed mask tells the
                	// receiver which tiles of pTileRow are inside the high-quality block.
                	if(pTileCount>0) {
                		encodedBytes = encodeRefinement(pixels);
                		writeBlock(data, packTileMask(pTileMask));
                		writeBlock(data, encodedBytes);
                		if(LOG)System.out.println("Add Progressive "+pTileCount+" bytes="+encodedBytes.length);
                	}
                	if (audioBytesToAttach != null) {
                        writeBlock(data, audioBytesToAttach);
                    }
                    if (xmlBytesToAttach != null) {
                        writeBlock(data, xmlBytesToAttach);
                    }
                	data.close();
                   
                    framesSinceRefresh++;
                	return out.toByteArray();
                }else if(dFrameNeeded){
                	// Scroll bands always use LO_QUALITY; the frame resets framesSinceRefresh like
                	// any content frame.
                	hiQualityEncoding = false;
                    CURR_QUALITY = (hiQualityEncoding ? HI_QUALITY : LO_QUALITY);
	                // Must run before rememberFrame, which overwrites the reference. It also fills
	                // dFrameVerticalBytes, written as the second block.
	                encodedBytes=encodeScrollStrips(pixels);            
					
	                rememberFrame(pixels,request);
	                framesSinceRefresh = 0;                
	                data.writeLong(sessionID);
	                // D-frames put scrollDx and scrollDy in the x0 and y0 slots, followed by an
	                // empty rectangle and the frame size.
	                writeFrameHeader(data, sourceW, sourceH, scrollDx, scrollDy, 0, 0, w, h, D_FRAME, frameNo, 1, 1, mouseX, mouseY, flags, (int)(nanoTimeMicros() - encodingStartTime), timeStamp, changedRequest);
	                writeBlock(data, encodedBytes);
	                writeBlock(data, dFrameVerticalBytes);
	               
	                
	                if(LOG)System.out.println("Make D bytes="+encodedBytes.length);
	                if(LOG)System.out.println("Make D bytes1="+dFrameVerticalBytes.length);
	               
	                if(pTileCount>0) {
	                	encodedBytes = encodeRefinement(pixels);
	                	writeBlock(data, packTileMask(pTileMask));
	                	writeBlock(data, encodedBytes);
	                	if(LOG)System.out.println("Add Progressive "+pTileCount+" bytes="+encodedBytes.length);
	                }
	            
	                if (audioBytesToAttach != null) {
	                    writeBlock(data, audioBytesToAttach);
	                }
	                if (xmlBytesToAttach != null) {
	                    writeBlock(data, xmlBytesToAttach);
	                }
	               
	                data.close();
	                return out.toByteArray();
                }else if(USE_P_FRAMES&& pFrameEligible&&!forcedIFrame) {
                	// When every tile changed, a tile list saves nothing, so the frame becomes an
                	// I-frame through the code after this chain.
                	forcedIFrame=changedTileCount == changedTileMask.length;
                	if(!forcedIFrame) {
                	hiQualityEncoding = false;
                    CURR_QUALITY = (hiQualityEncoding ? HI_QUALITY : LO_QUALITY);
                    
                    // Both layouts hold the same tiles in mask order; only how they are packed
                    // into one JPEG image differs.
                    if(P_FRAMES_HORIZ) {
    	                encodedBytes=encodePTilesHoriz(pixels);    
                    }else {
    	                encodedBytes=encodePTiles(pixels);   
                    }
	                rememberFrame(pixels,request);
	                framesSinceRefresh = 0;
	                

	                data.writeLong(sessionID);
                	// The x0 and y0 slots carry 0 and the changed tile count; the rectangle slots
                	// carry the tile grid size.
                	writeFrameHeader(data, sourceW, sourceH, 0, changedTileCount, tileColumns, tileRows, w, h, P_FRAME, frameNo, 1, 1, mouseX, mouseY, flags, (int)(nanoTimeMicros() - encodingStartTime), timeStamp, changedRequest);

                	// The tile mask, one bit per tile packed by packTileMask, comes before the
                	// image block so the receiver can place each stacked tile.
                	writeBlock(data, packTileMask(changedTileMask));
	                writeBlock(data, encodedBytes);
	                if(LOG)System.out.println("Make P "+changedTileCount+" bytes="+encodedBytes.length);     
	                if(pTileCount>0) {
	                	encodedBytes = encodeRefinement(pixels);
	                	writeBlock(data, packTileMask(pTileMask));
	                	writeBlock(data, encodedBytes);
	                	if(LOG)System.out.println("Add Progressive "+pTileCount+" bytes="+encodedBytes.length);
	                }
	                if (audioBytesToAttach != null) {
	                    writeBlock(data, audioBytesToAttach);
	                }
	                if (xmlBytesToAttach != null) {
	                    writeBlock(data, xmlBytesToAttach);
	                }
	               
	                data.close();
	                return out.toByteArray();
                	}
                } else {
              
                    int lpFrameWidth = dirtyX1 - dirtyX0;
                    int lpFrameHeight =  dirtyY1 - dirtyY0;
                    
                    // A dirty rectangle that covers the whole frame is sent as an I-frame.
                    if (dirtyX0 == 0 && dirtyY0 == 0 && lpFrameWidth == w && lpFrameHeight == h) {
                        forcedIFrame = true;
                        // change from LPFrame to IFrame
                        
                    }
                    else {
                        hiQualityEncoding = false;
                        CURR_QUALITY = (hiQualityEncoding ? HI_QUALITY : LO_QUALITY);
                        
                        // Strip counts depend on the full frame size, not on the dirty rectangle.
                        // For a frame 120 pixels wide, 120/2 = 60 is at most 64, so one column is
                        // used.
                        stripCountX=THREAD_COUNT_X;
                        if(w/stripCountX<=64)stripCountX=1;
                        stripCountY=THREAD_COUNT_Y;
                        if(h/stripCountY<=64)stripCountY=1;

                        if(stripCountX*stripCountY==1)
                        	encodedBytes = encodeRegion(dirtyX0, dirtyY0, lpFrameWidth, lpFrameHeight, pixels);
                        else {
                        	encodedBytes = encodeStripes(dirtyX0, dirtyY0, lpFrameWidth, lpFrameHeight, pixels,false);
                        }
                        // Only tiles lying wholly inside the rectangle are marked as sent now,
                        // because integer division leaves out a trailing partial tile. They become
                        // eligible for refinement after staleFrameThreshold more frames.
                        if(PROGRESSIVE_ENCODING) {
                        	int tx0=dirtyX0/TILE_SIZE;
                        	int ty0=dirtyY0/TILE_SIZE;
                        	int tx1=tx0+lpFrameWidth/TILE_SIZE;
                        	int ty1=ty0+lpFrameHeight/TILE_SIZE;
                        	
                        	for(int ty=ty0;ty<ty1;ty++){
                        		for(int tx=tx0;tx<tx1;tx++){
                        			tileRefreshFrame[ty*tileColumns+tx]=progressiveFrame;
                        		}
                        	}
                        }
                        lastLpWidth=lpFrameWidth;
                        lastLpHeight=lpFrameHeight;
                        rememberFrame(pixels,request);
                        framesSinceRefresh = 0;
                        

                        data.writeLong(sessionID);
                        writeFrameHeader(data, sourceW, sourceH, dirtyX0, dirtyY0, lpFrameWidth, lpFrameHeight, w, h, LP_FRAME, frameNo, stripCountX, stripCountY, mouseX, mouseY, flags, (int)(nanoTimeMicros() - encodingStartTime), timeStamp, changedRequest);
                        // encodeStripes already length-prefixes each strip, so only a single
                        // region needs its own prefix here.
                        if(stripCountX*stripCountY==1)
                        	writeBlock(data, encodedBytes);
                        else
                        	data.write(encodedBytes);
                        if(LOG)System.out.println("Make LP "+lpFrameWidth+"x"+lpFrameHeight+" bytes="+encodedBytes.length);
                        if(pTileCount>0) {
                        	encodedBytes = encodeRefinement(pixels);
                        	writeBlock(data, packTileMask(pTileMask));
                        	writeBlock(data, encodedBytes);
                        	if(LOG)System.out.println("Add Progressive "+pTileCount+" bytes="+encodedBytes.length);
                        }

                        
                        if (audioBytesToAttach != null) {
                            writeBlock(data, audioBytesToAttach);
                        }
                        if (xmlBytesToAttach != null) {
                            writeBlock(data, xmlBytesToAttach);
                        }
                        data.close();
                        return out.toByteArray();
                    }
                }
                
            }
            if (!forcedIFrame) {
                return null;
            }
            if(LOG)System.out.println("Make I");
            // An I-frame carries no refinement block, and the header written below reports zero
            // refinement tiles.
            pTileCount=0;
            // JPEG tables are counted again from this full frame.
            resetAbbreviatedStream();
            stripCountX=THREAD_COUNT_X;
            stripCountY=THREAD_COUNT_Y;
            // Tests the static thread grid, not the per-frame strip counts, to choose the
            // single-image path.
            if (THREAD_COUNT_X*THREAD_COUNT_Y == 1) {
            	
                if (fullImage == null || fullImage.getWidth() != w || fullImage.getHeight() != h) {
                    fullImage = new BufferedImage(w, h, imageType); 
                }
                fullImage.setRGB(0, 0, w, h, pixels, 0, w);
                encodedBytes = encode(fullImage, CURR_QUALITY, SUBSAMPLING);
                
                lastFrameWasHiQuality = (CURR_QUALITY == HI_QUALITY);

                // Raw mode returns the bare JPEG without session id, header or the attached
                // blocks.
                if (this.encoding == RAW_JPEG_ENCODING) {
                    return encodedBytes;
                }
                else {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    DataOutputStream data = new DataOutputStream(out);
                    data.writeLong(sessionID);
                    writeFrameHeader(data, sourceW, sourceH, 0, 0, w, h, w, h, I_FRAME, frameNo, 1, 1, mouseX, mouseY, flags, (int)(nanoTimeMicros() - encodingStartTime), timeStamp, changedRequest);
                    writeBlock(data, encodedBytes);
                    if (audioBytesToAttach != null) {
                        writeBlock(data, audioBytesToAttach);
                    }
                    if (xmlBytesToAttach != null) {
                        writeBlock(data, xmlBytesToAttach);
                    }
                    data.close();
                    rememberFrame(pixels,request);
                    framesSinceRefresh = 0;
                    // A low-quality I-frame makes every tile a future refinement candidate; a
                    // high-quality one marks every tile as already refined.
                    if(PROGRESSIVE_ENCODING) {
                    	if(CURR_QUALITY==LO_QUALITY)
    	                	Arrays.fill(tileRefreshFrame, progressiveFrame);
                    	else
                    		Arrays.fill(tileRefreshFrame, Integer.MAX_VALUE);
    	                progressiveRow=0;
                    }
                    return out.toByteArray();
                }
            }
            else { // I-frame is split into strips encoded in parallel
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                DataOutputStream data = new DataOutputStream(out);


                // Strip bounds come from THREAD_COUNT_X by THREAD_COUNT_Y, set just above; each
                // strip is length-prefixed.
                encodedBytes = encodeStripes(0, 0, w, h, pixels, true);

                data.writeLong(sessionID);
                writeFrameHeader(data, sourceW, sourceH, 0, 0, w, h, w, h, I_FRAME, frameNo, THREAD_COUNT_X, THREAD_COUNT_Y, mouseX, mouseY, flags, (int)(nanoTimeMicros() - encodingStartTime), timeStamp, changedRequest);

                data.write(encodedBytes);
                if (audioBytesToAttach != null) {
                    writeBlock(data, audioBytesToAttach);
                }
                if (xmlBytesToAttach != null) {
                    writeBlock(data, xmlBytesToAttach);
                }
                data.close();
                rememberFrame(pixels,request);
                framesSinceRefresh = 0;
                if(PROGRESSIVE_ENCODING) {
                	if(CURR_QUALITY==LO_QUALITY)
	                	Arrays.fill(tileRefreshFrame, progressiveFrame);
                    else
                		Arrays.fill(tileRefreshFrame, Integer.MAX_VALUE);
	                progressiveRow=0;
                }
                return out.toByteArray();
            }

        }
        catch (Exception ex) {
        	 System.err.println("MesonGLScreenCastEncoder: exception on encoding");
        	 ex.printStackTrace(System.err);
            return null;
        }
    }
    /**
     * Stacks the changed tiles top to bottom in a TILE_SIZE-wide image, one tile per 16 rows, in
     * the row-major order of changedTileMask. Three changed tiles give a 16x48 image. The image is
     * reused when the tile count matches the last call. Each tile is marked as sent at low quality
     * in the refresh map.
     */
    private byte[]  encodePTiles(int[] pixels) {
       	if(tileImage==null|| lastChangedTiles!=changedTileCount) {
    		tileImage=new BufferedImage(TILE_SIZE,changedTileCount*TILE_SIZE,imageType);
    		lastChangedTiles=changedTileCount;
    	}
    	int tn=0;
        for(int ty=0;ty<tileRows;ty++){
        	for(int tx=0;tx<tileColumns;tx++){
	       		if(changedTileMask[ty*tileColumns+tx]==1) {
	       			int x=tx*TILE_SIZE;
	       	        int y=ty*TILE_SIZE;
	       	        int tw=TILE_SIZE;
	       	        // Edge tiles are narrowed to the pixels left in the frame. The rest of such a
	       	        // slot keeps whatever an earlier call wrote there.
	       	        if(x+tw>=frameWidth)tw=frameWidth-x;	       	       
	       	        int th=TILE_SIZE;
	       	        if(y+th>=frameHeight)th=frameHeight-y;

	                tileImage.setRGB(0,tn*TILE_SIZE,tw,th,pixels,y*frameWidth+x,frameWidth);
	                tn++;
	                if(PROGRESSIVE_ENCODING) {
	                	tileRefreshFrame[ty*tileColumns+tx]=progressiveFrame;
	                }
       			}
        	}
        	
        }
    	try {
			return encode(tileImage,CURR_QUALITY, SUBSAMPLING);
        }catch (Exception e) {
			   e.printStackTrace(System.err);
			   return null;
        }
    }
    /**
     * Zero-filled source, 1024 pixels wide and 16 rows high, used to wipe the last tile row of a
     * reused tile image.
     */
    private int[] blankPixels=new int[1024*16];
    private int[] spareTable;
    private final int spareStep=1;
    private int lastChangedTiles;
	private int lastLayoutCols;
	private int lastLayoutRows;
	private int lastPLayoutCols;
	private int lastPLayoutRows;
	
	/**
	 * Packs changed tiles into a grid up to 1024/16 = 64 tiles wide, filled left to right and then
	 * downward. 100 tiles give 64 columns and 2 rows, a 1024x32 image; 10 tiles give one row of
	 * 10. The image is rebuilt only when the grid shape changes.
	 */
	private byte[]  encodePTilesHoriz(int[] pixels) {
		int tlw=lastLayoutCols;
		int tlh=lastLayoutRows;
		boolean newImage=false;
		
       	if(tileImage==null|| lastChangedTiles!=changedTileCount) {
       		
       		tlw=1024/TILE_SIZE;
       		if(changedTileCount<tlw) tlw=changedTileCount;
       		tlh=(changedTileCount)/tlw;
       		if(changedTileCount%tlw !=0) tlh++;
       		
       		if(tileImage==null|| tlw!=lastLayoutCols||tlh!=lastLayoutRows) {
          		tileImage=new BufferedImage(tlw*TILE_SIZE,tlh*TILE_SIZE,imageType);
          		lastLayoutCols=tlw;
          		lastLayoutRows=tlh;
          		newImage=true;
       		}
       		lastChangedTiles=changedTileCount;
    	}
       	// A reused image may hold old tiles in the unused slots of its last row, so that row is
       	// blanked before the new tiles are copied in.
       	if(!newImage){
           	tileImage.setRGB(0,(tlh-1)*TILE_SIZE,tlw*TILE_SIZE,TILE_SIZE,blankPixels,0,1024);
       	}
    	int tn=0;
        for(int ty=0;ty<tileRows;ty++){
        	for(int tx=0;tx<tileColumns;tx++){
	       		if(changedTileMask[ty*tileColumns+tx]==1) {
	       			int x=tx*TILE_SIZE;
	       	        int y=ty*TILE_SIZE;
	       	        int tw=TILE_SIZE;
	       	        if(x+tw>=frameWidth)tw=frameWidth-x;	       	       
	       	        int th=TILE_SIZE;
	       	        if(y+th>=frameHeight)th=frameHeight-y;
	                // Slot position of tile number tn in the grid; for tlw = 64, tile 70 lands in
	                // column 6 of row 1.
	                int tlx=tn%tlw;
	                int tly=tn/tlw;
	                tileImage.setRGB(tlx*TILE_SIZE,tly*TILE_SIZE,tw,th,pixels,y*frameWidth+x,frameWidth);
	                tn++;
	                if(PROGRESSIVE_ENCODING) {
	                	tileRefreshFrame[ty*tileColumns+tx]=progressiveFrame;
	                }
       			}
        	}
        	
        }
    	try {
			return encode(tileImage,CURR_QUALITY, SUBSAMPLING);
        }catch (Exception e) {
			   e.printStackTrace(System.err);
			   return null;
        }
    }
    /**
     * Copies the tiles flagged in pTileMask, taken from tile row pTileRow, into a TILE_SIZE-wide
     * column and encodes them at HI_QUALITY. Each copied tile is set to Integer.MAX_VALUE in the
     * refresh map, which keeps it from becoming stale again until a new low-quality send or
     * resetStaleTiles.
     */
    private byte[]  encodeRefinement(int[] pixels) {
    	if(P_FRAMES_HORIZ) {
    		return encodeRefinementHoriz(pixels);
    	}else {
	       	if(pTileImage==null|| lastPImageRows!=pTileCount) {
	    		pTileImage=new BufferedImage(TILE_SIZE,pTileCount*TILE_SIZE,imageType);
	    		lastPImageRows=pTileCount;
	    	}
	    	int tn=0;
	        for(int ty=0;ty<progressiveRowCount;ty++){
	        	for(int tx=0;tx<tileColumns;tx++){
		       		if(pTileMask[ty*tileColumns+tx]==1) {
		       			int x=tx*TILE_SIZE;
		       	        int y=(pTileRow+ty)*TILE_SIZE;
		       	        int tw=TILE_SIZE;
		       	        if(x+tw>=frameWidth)tw=frameWidth-x;	       	       
		       	        int th=TILE_SIZE;
		       	        if(y+th>=frameHeight)th=frameHeight-y;
		       	        

		                pTileImage.setRGB(0,tn*TILE_SIZE,tw,th,pixels,y*frameWidth+x,frameWidth);
		                tn++;
		                if(PROGRESSIVE_ENCODING) {
		                	// mark tile as refined at high quality
		                	tileRefreshFrame[(pTileRow+ty)*tileColumns+tx]=Integer.MAX_VALUE;
		                }
	       			}
	        	}
	        	
	        }  	
	    	try {
				return encode(pTileImage,HI_QUALITY, SUBSAMPLING);
	        }catch (Exception e) {
				   e.printStackTrace(System.err);
				   return null;
	        }
    	}
    }
    /**
     * Same selection as encodeRefinement, but the tiles go into the up-to-64-wide grid used by
     * encodePTilesHoriz, with its own cached layout and last-row blanking.
     */
    private byte[]  encodeRefinementHoriz(int[] pixels) {
       	int tlw=lastPLayoutCols;
		int tlh=lastPLayoutRows;
		boolean newImage=false;
		
       	if(pTileImage==null|| lastPImageRows!=pTileCount) {
       		
       		tlw=1024/TILE_SIZE;
       		if(pTileCount<tlw) tlw=pTileCount;
       		tlh=(pTileCount)/tlw;
       		if(pTileCount%tlw !=0) tlh++;
       		
       		if(pTileImage==null|| tlw!=lastPLayoutCols||tlh!=lastPLayoutRows) {
          		pTileImage=new BufferedImage(tlw*TILE_SIZE,tlh*TILE_SIZE,imageType);
          		lastPLayoutCols=tlw;
          		lastPLayoutRows=tlh;
          		newImage=true;
       		}
       		lastPImageRows=pTileCount;
    	}
       	if(!newImage){
           	pTileImage.setRGB(0,(tlh-1)*TILE_SIZE,tlw*TILE_SIZE,TILE_SIZE,blankPixels,0,1024);
       	}
       	int tn=0;
        for(int ty=0;ty<progressiveRowCount;ty++){
        	for(int tx=0;tx<tileColumns;tx++){
	       		if(pTileMask[ty*tileColumns+tx]==1) {
	       			int x=tx*TILE_SIZE;
	       	        int y=(pTileRow+ty)*TILE_SIZE;
	       	        int tw=TILE_SIZE;
	       	        if(x+tw>=frameWidth)tw=frameWidth-x;	       	       
	       	        int th=TILE_SIZE;
	       	        if(y+th>=frameHeight)th=frameHeight-y;
	                int tlx=tn%tlw;
	                int tly=tn/tlw;
	                pTileImage.setRGB(tlx*TILE_SIZE,tly*TILE_SIZE,tw,th,pixels,y*frameWidth+x,frameWidth);
                    tn++;
                    if(PROGRESSIVE_ENCODING) {
                    	// mark tile as refined at high quality
                    	tileRefreshFrame[(pTileRow+ty)*tileColumns+tx]=Integer.MAX_VALUE;
                    }
	       			}
	        	}
	        	
	        }
        	try {
				return encode(pTileImage,HI_QUALITY, SUBSAMPLING);
	        }catch (Exception e) {
				   e.printStackTrace(System.err);
				   return null;
	        }
    }
   
    /**
     * Packs one byte per tile into one bit per tile, least significant bit first: tile 10 sets bit
     * 2 of byte 1, value 0x04. The length rounds up, so 20 tiles need 3 bytes. Only entries equal
     * to 1 set a bit.
     */
    private byte[] packTileMask(byte[] tiles) {
    	int len=tiles.length/8;
    	if(tiles.length%8 !=0) len++;
    	byte[] packed= new byte[len];
    	for(int j=0;j<tiles.length;j++) {
    		if(tiles[j]==1) {
    			int i=j>>3;
    			int k=j&7;
    			packed[i]|=1<<k;
    		}
    	}
    	return packed;
    }
    private byte[] encodeRegion(int x0, int y0, int lpw, int lph, int[] pixels) {
    	return encodeRegion(x0,y0,lpw,lph,pixels,SUBSAMPLING);
    }
    /**
     * The cached lpImage is reused only when its size matches the requested region. A failed
     * setRGB is logged and the image is still encoded.
     */
    private byte[]  encodeRegion(int x0, int y0, int lpw, int lph, int[] pixels,int SUBSAMPLING) {
        if (lpImage == null || lpImage.getWidth()!=lpw||lpImage.getHeight()!=lph) {
            lpImage = new BufferedImage(lpw, lph, imageType);
        }
    	try {
       	 try{
       		 lpImage.setRGB(0, 0, lpw, lph, pixels, y0*frameWidth+x0, frameWidth);
       	 } catch (Exception e) {
      		 System.err.println("Error on LP-frame encoding: "+lpw+"x"+lph);
      		 e.printStackTrace(System.err);
      	 }	
       	 byte[] bytes=encode(lpImage, CURR_QUALITY, SUBSAMPLING);
            lastFrameWasHiQuality = (CURR_QUALITY == HI_QUALITY);
            return bytes;
        }
        catch (Exception ex) {
       	 System.err.println("Error on LP-frame encoding: "+lpw+"x"+lph);
       	 ex.printStackTrace(System.err);
            return null;
        }
    
    }
    /**
     * Encodes the strips that a scroll uncovers, using 0x444 so no chroma is subsampled. For an
     * 800x600 frame with scrollDy 40, the horizontal band is rows 560 to 599 at full width. With
     * scrollDx -30, the vertical band is columns 0 to 29, rows 0 to 559. The horizontal band is
     * returned and the vertical one is stored in dFrameVerticalBytes.
     */
    private byte[] encodeScrollStrips(int[] pixels) {
		int y0=0;
		int vy0=0;
		byte [] bytesHoriz;
		if(scrollDy==0) {
			bytesHoriz=new byte[0];
		}else{
			if (scrollDy>0){
				y0=frameHeight-scrollDy;
				vy0=0;
			}else{
				y0=0;
				// Scrolling up uncovers the top band, so the vertical band starts below it to
				// avoid encoding the corner twice.
				vy0=-scrollDy;
				
			}
			bytesHoriz = encodeRegion(0, y0, frameWidth, Math.abs(scrollDy), pixels,0x444);        
		}
		if(scrollDx==0) {
			dFrameVerticalBytes=new byte[0];
		}else{
			int hh=frameHeight-Math.abs(scrollDy);
			int x0;
			if (scrollDx>0){
				x0=frameWidth-scrollDx;
			}else{
				x0=0;

			}
			dFrameVerticalBytes = encodeRegion(x0, vy0, Math.abs(scrollDx), hh, pixels,0x444);                    
		}
		// Every tile now counts as sent at low quality, so the whole shifted picture becomes due
		// for refinement again.
		if(tileRefreshFrame!=null) Arrays.fill(tileRefreshFrame, progressiveFrame);
        return bytesHoriz;
    }
    /**
     * Cuts the region into stripCountX by stripCountY strips and encodes each on its own thread.
     * The last column and row take the remainder: a 1001-pixel width in two columns gives 500 and
     * 501. Threads are joined in start order and their outputs are written length-prefixed in that
     * row-major order. If a join or write throws, the bytes gathered so far are returned.
     */
    private byte[] encodeStripes(int x0, int y0, int w, int h, int[] pixels, boolean iFrame) {
    	
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream outStream = new DataOutputStream(out);
        int ws=w/stripCountX;
        int hs=h/stripCountY;
        encodingThreads = new EncodingThread[THREAD_COUNT_X*THREAD_COUNT_Y];
        int n = 0;
        for (int sy = 0; sy < stripCountY; sy++) {
            int y = sy * hs;
            for (int sx = 0; sx < stripCountX; sx++) {
                int x = sx * ws;
                encodingThreads[n] = new EncodingThread(n, x0 + x, y0 + y, sx == stripCountX - 1 ? w - x : ws, sy == stripCountY - 1 ? h - y : hs, pixels, iFrame);
                encodingThreads[n].start();
                n++;
            }
        }
        try {
            for (int j = 0; j < n; j++) {
                encodingThreads[j].join();
                writeBlock(outStream, encodingThreads[j].getBytes());
            }

            outStream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace(System.err);
        }
        return out.toByteArray();
    }

    /**
     * Fixed part: a marker short, type, encoding, tile size, source size, x0, y0, region size,
     * frame size, frame number, strip counts and pointer position. After that come the flags,
     * encoding time in microseconds, timestamp, graphic memory total, refinement count and row,
     * THREADCOUNT and a zero short. The optional sections follow, in this order: request
     * rectangle, toolbar data, depth map and PDF page boundaries. DataOutputStream writes every
     * value big-endian.
     */
    private void writeFrameHeader(DataOutputStream data, int width, int height, int x0, int y0, int lpw, int lph, int w, int h, int frameType, int frameNo, int stripCountX, int stripCountY, float x, float y, int flags,int encodingTime,long timeStamp, MesonGLRenderServer.Request changedRequest) throws IOException {
                data.writeShort(2733);
                data.writeShort(frameType);
                data.writeShort(encoding);
                data.writeShort(TILE_SIZE);
                data.writeShort(width);
                data.writeShort(height);
                data.writeShort(x0);
                data.writeShort(y0);
                data.writeShort(lpw);//frame width
                data.writeShort(lph);//frame height
                data.writeShort(w);
                data.writeShort(h);
                data.writeInt(frameNo);
                data.writeShort(stripCountX);
                data.writeShort(stripCountY);
                data.writeFloat(x);
                data.writeFloat(y);
                
                float[] minX, maxX, minY, maxY;
                MesonGLClientSideToolbar toolbar;
                
                // Flags are gathered here, on top of those the caller passed, before the flags
                // word is written.
                if (CURR_QUALITY == HI_QUALITY) {
                	flags |=MesonGLScreenCastDecoder.HIGH_QUALITY_FLAG;
                }
                if (ABBREVIATED_STREAM) {
                	flags |=MesonGLScreenCastDecoder.ABBREVIATED_STREAM_FLAG;
                }
                toolbar = MesonGLApplet.getClientSideToolbar();
                // Toolbar state is sent only while the toolbar is hidden; the toolbar object is
                // fetched even when it goes unused.
                if(MesonGLApplet.isToolbarHidden()){
                	flags |=MesonGLScreenCastDecoder.HIDDEN_TOOLBAR_FLAG;
                	
                    if (toolbar.isStatusChanged()) {
                        flags |= MesonGLScreenCastDecoder.HIDDEN_TOOLBAR_CHANGED_FLAG;
                    }
                    if (toolbar.isEnabled()) {
                        flags |= MesonGLScreenCastDecoder.SHOW_TOOLBAR_FLAG;
                        if(toolbar.isPDFToolbar()){
                        	flags |= MesonGLScreenCastDecoder.PDF_TOOLBAR_FLAG;
                        }
                    }
                }
                if (MesonGLZoom3D.isDepthMapAvailable()) {
                	flags |= MesonGLScreenCastDecoder.DEPTH_MAP_AVAILABLE_FLAG;
                	if (MesonGLZoom3D.isDepthMapChanged()) {
                		flags |= MesonGLScreenCastDecoder.DEPTH_MAP_CHANGED_FLAG;
                	}
                }
                if (changedRequest != null && MesonGLSmartZoom.CLIENTSIDE_ANIMATION) {
                	flags |= MesonGLScreenCastDecoder.SMART_ZOOMOUT_ANIMATION_FLAG;
                }
                MesonGLPDFViewer pdfViewer = null;
                if (renderServer != null && renderServer.isSmartZoomEnabled()) {
                	pdfViewer = renderServer.getPdfViewer();
                	if ((pdfViewer != null) && (pdfViewer.isActive()) && pdfViewer.getRenderedPageBoundariesX() != null) {
                		flags |= MesonGLScreenCastDecoder.SMART_ZOOM_PDF_FLAG;
                	}
                }
                if (HEADLESS_KEYBOARD) {
                	flags |= MesonGLScreenCastDecoder.KEYBOARD_FLAG;
                }
                
                data.writeInt(flags);
            	data.writeInt(encodingTime);
              	data.writeLong(timeStamp);
                // Sum of the tracker's buffer and texture totals, divided by 1024 twice.
                data.writeInt((MesonGLGraphicMemory.tracker.getTotalBuf()+MesonGLGraphicMemory.tracker.getTotalTex())/1024/1024);
                data.writeShort(pTileCount);
        		data.writeShort(pTileRow);
        		data.writeShort(THREADCOUNT);
        		data.writeShort(0);
        		
				 // Scale and rectangle of the changed request, present whenever one is passed.
				 if (changedRequest != null) {
		            	data.writeFloat(changedRequest.scale);
		            	data.writeShort(changedRequest.rect.x);
		            	data.writeShort(changedRequest.rect.y);
		            	data.writeShort(changedRequest.rect.width);
		            	data.writeShort(changedRequest.rect.height);
		        }
				 // Written only when the toolbar flag is set and the toolbar is enabled and
				 // changed. A PDF toolbar sends page and page count; otherwise four floats are
				 // sent per entry of the bound arrays.
				 if(((flags&MesonGLScreenCastDecoder.HIDDEN_TOOLBAR_FLAG)!=0)&& (toolbar.isEnabled())&&(toolbar.isStatusChanged())) {
                        if(toolbar.isPDFToolbar()){
                        	data.writeShort(toolbar.getCurrentPage());
                        	data.writeShort(toolbar.getPageCount());
                        }else{
	                        minX = toolbar.getMinX();
	                        maxX = toolbar.getMaxX();
	                        minY = toolbar.getMinY();
	                        maxY = toolbar.getMaxY();
	                        for (int j = 0; j < minX.length; j++) {
	                            data.writeFloat(minX[j]);
	                            data.writeFloat(maxX[j]);
	                            data.writeFloat(minY[j]);
	                            data.writeFloat(maxY[j]);
	                        }
                        }
                }
              // The grid size and packed depth map go out only in frames where the map changed.
              if (MesonGLZoom3D.isDepthMapAvailable()) {
            	if(MesonGLZoom3D.isDepthMapChanged()) {
	            	data.writeShort(MesonGLZoom3D.getNX());
	            	data.writeShort(MesonGLZoom3D.getNY());
	                writeBlock(data, MesonGLZoom3D.getPackedDepthMap());
            	}
              }
              // Both boundary lists are written as a count followed by that many shorts, first X
              // then Y.
              if ((flags&MesonGLScreenCastDecoder.SMART_ZOOM_PDF_FLAG)!=0) {
            	  int[] boundaries = pdfViewer.getRenderedPageBoundariesX();
            	  data.writeShort(boundaries.length);
            	  for(int j = 0; j<boundaries.length; j++) {
            		  data.writeShort(boundaries[j]);
            	  }
            	  boundaries = pdfViewer.getRenderedPageBoundariesY();
            	  data.writeShort(boundaries.length);
            	  for(int j = 0; j<boundaries.length; j++) {
            		  data.writeShort(boundaries[j]);
            	  }
              }
                
                lastFrameType=frameType;
                
    }

    /**
     * Every block is a 4-byte length followed by the bytes, which is what the receiver reads back
     * with readInt.
     */
    private void writeBlock(DataOutputStream data, byte[] block) throws IOException{
    	writeBlockPrefix(data,block, block.length);
    }
    private void writeBlockPrefix(DataOutputStream data, byte[] block, int length) throws IOException{
    	data.writeInt(length);
    	data.write(block,0,length);
    }
    /**
     * Finds the bounding box of changed pixels in two scans. The top-down scan records the first
     * changed row and narrows its inner loop to columns left of the leftmost change, stopping
     * early when column 0 changes. The bottom-up scan does the mirror work for the last row and
     * rightmost column. No change at all sets zFrameNeeded. Otherwise the box is snapped out to
     * tile edges with exclusive ends: changes in columns 20 to 37 and rows 5 to 9 give x 16..48
     * and y 0..16.
     */
    private void computeDirtyRegion(int[] pixels) {
        int x0=-1,y0=-1,x1=-1,y1=-1;
        x0 = frameWidth;
        out0:
        for (int y = 0; y < frameHeight; y++) {
            for (int x = 0; x < x0; x++) {
                int index = y * frameWidth + x;
                if (pixels[index] != referencePixels[index]) {
                    if (y0 == -1) {
                        y0 = y;
                    }
                    x0 = x;
                    if (x0 == 0) {
                        break out0;
                    }
                }
            }
        }
        // The rightmost change cannot lie left of the leftmost one, so the reverse scan can stop
        // at x0.
        x1=x0;
        
        if (y0 != -1) {
            out1:
            for (int y = frameHeight - 1; y >= y0; y--) {
                for (int x = frameWidth - 1; x >= x1; x--) {
                    int index = y * frameWidth + x;
                    if (pixels[index] != referencePixels[index]) {
                        if (y1 == -1) {
                            y1 = y;
                        }
                        x1 = x;
                        if (x1 == frameWidth - 1) {
                            break out1;
                        }
                    }
                }
            }
        }

        if (y0==-1&&y1==-1) {
        	zFrameNeeded=true;
        }else{
        	zFrameNeeded=false;
        }
        if(!zFrameNeeded) {
            x0 = (x0 / TILE_SIZE) * TILE_SIZE;
            y0 = (y0 / TILE_SIZE) * TILE_SIZE;
            x1 = (x1 / TILE_SIZE + 1) * TILE_SIZE;
            y1 = (y1/ TILE_SIZE + 1) * TILE_SIZE;
        }
        dirtyX0 = x0;
        dirtyY0 = y0;
        dirtyX1 = x1;
        dirtyY1 = y1;
    	
    }
    
    private static int totalDy=0;
    private static int totalScrollY=0;
    /**
     * Treats a moved request rectangle of unchanged size as a scroll. It is rejected when either
     * request is missing, the request is not marked changed, the size differs, nothing moved, or
     * it moved more than half its size on both axes, or by a whole frame width or height.
     */
    private boolean detectScroll(MesonGLRenderServer.Request request, int[] pixels) {
    	// dx and dy are in request coordinates and are scaled to frame pixels by the
    	// frame-to-request width ratio. Rounding is half away from zero: with a 1024-pixel frame,
    	// a 512-wide request and dy -7, the scale is 2 and scrollDy is -(int)(14.5) = -14.
    	// scrollDx and scrollDy are assigned even when the final size check rejects the scroll.
    	int dx,dy;
    	if(lastRequest==null) return false;
    	if(request==null) return false;
        if(!request.changed) return false;
        
        if(request.rect.width!=lastRequest.rect.width) return false;
        if(request.rect.height!=lastRequest.rect.height) return false;
        dx=request.rect.x-lastRequest.rect.x;
        dy=request.rect.y-lastRequest.rect.y;
        if(dx==0&&dy==0) return false;
        if(Math.abs(dx)>request.rect.width/2 &&Math.abs(dy)>request.rect.height/2) return false;
        totalDy+=dy;
        float scale=(float)frameWidth/request.rect.width;
 
            if(dx>=0){
            	scrollDx=(int)(dx*scale +0.5f);
            }else{
            	scrollDx=-(int)(-dx*scale +0.5f);
            }

        	if(dy>=0){
        		scrollDy=(int)(dy*scale +0.5f);
	        }else{
	        	scrollDy=-(int)(-dy*scale +0.5f);
	        }
        	if(Math.abs(scrollDx)>=frameWidth||Math.abs(scrollDy)>=frameHeight) return false;
        	totalScrollY+=scrollDy;
            return true;
    }
    private boolean measureScrollError(int dx,int dy, int[] pixels) {
    		int x0=Math.abs(dx);
    		int x1=frameWidth-Math.abs(dx);
        	int y0=Math.abs(dy);
        	int y1=frameHeight-Math.abs(dy);
     	    int p0,p1;
     		int maxErr=0;
     		int sumErr=0;
     		int N=0;
     		int step=32;
        	for(int y=y0;y<y1;y+=step) {
        		for(int x=x0;x<x1;x+=step) {
         	        p0=this.referencePixels[(y-dy)*frameWidth+x-dx];
         	        p1=pixels[y*frameWidth+x];
     	        	int c0=(((p0>>16)&0xFF))+(((p0>>8)&0xFF)<<1)+((p0>>0)&0xFF);
     	        	int c1=(((p1>>16)&0xFF))+(((p1>>8)&0xFF)<<1)+((p1>>0)&0xFF);
     	        	int err=Math.abs(c0-c1);
     	        	if(err>maxErr) maxErr=err;
     	        	sumErr+=err;
     	        	N++;
 
        		}
        		System.out.println("......................................");
 
        	}
        	float avgErr=(float)sumErr/N;
        	return true;
    }
    

    private int changedTileCount;
    private byte[] changedTileMask;
    /**
     * Marks every tile holding a changed pixel. It compares half the pixels in a checkerboard
     * pattern: even rows test even columns and odd rows test odd columns. Once a tile is marked,
     * the scan jumps to the next tile of the same parity. It then derives the dirty rectangle from
     * the marked tiles and decides whether a tile list is worth sending.
     */
    private void markChangedTiles(int[] pixels) {
        int STEP=2; 
        
        tileColumns=frameWidth/TILE_SIZE;
        if(frameWidth%TILE_SIZE !=0)tileColumns++;
        tileRows=frameHeight/TILE_SIZE;
        if(frameHeight%TILE_SIZE !=0)tileRows++;
        
        // The mask is reused while the tile count stays the same, so it must be cleared before
        // each scan.
        if (changedTileMask == null || changedTileMask.length != tileColumns*tileRows) {
        	changedTileMask = new byte[tileColumns*tileRows]; // tiles are marked by changes to 1
        } 
        else {
        	for (int j=0;j<changedTileMask.length;j++){
        		changedTileMask[j]=0; // clear map
        	}
        }
        changedTileCount=0;
        for (int y = 0; y < frameHeight;y++){
        				int tileY=y>>TILE_SHIFT;
        				int shift=y&1; 
        				for (int x = shift; x < frameWidth; x = x + STEP) {
        					int tileX=x>>TILE_SHIFT;
        					
        					if(changedTileMask[tileY*tileColumns+tileX]==1) {// skip changed tiles
        						// Lands x two short of the next tile's first tested column, so the
        						// loop step reaches it. For tileX 2 and shift 1 that gives x 47,
        						// then 49.
        						x=(tileX+1)*TILE_SIZE-STEP+shift;
        					}else{
        						int index = y * frameWidth + x;
        						if (pixels[index] != referencePixels[index]) {
        							changedTileMask[tileY*tileColumns+tileX]=1;
        							x=(tileX+1)*TILE_SIZE-STEP+shift;
        							changedTileCount++;
        						}
        					}
        				}
        }
        zFrameNeeded=(changedTileCount==0);
        if(zFrameNeeded)return;
        int tx=0,ty=0;
        // Start values lie outside any tile, so the first marked tile sets all four bounds.
        dirtyX0=Integer.MAX_VALUE;
        dirtyY0=Integer.MAX_VALUE;
        dirtyX1=Integer.MIN_VALUE+1;
        dirtyY1=Integer.MIN_VALUE+1;
        
        for(ty=0;ty<tileRows;ty++){
           	for(tx=0;tx<tileColumns;tx++){
        		if(changedTileMask[ty*tileColumns+tx]==1) {
	       			int x=tx*TILE_SIZE;
       	        	int y=ty*TILE_SIZE;
        	        if(x<dirtyX0)dirtyX0=x;
        	        if(y<dirtyY0)dirtyY0=y;
        	        if(x>dirtyX1)dirtyX1=x;
        	        if(y>dirtyY1)dirtyY1=y;
        		}
           	}
        }
        // Bounds hold tile origins until here; adding a tile and clamping to the frame turns them
        // into exclusive pixel ends.
        dirtyX1+=TILE_SIZE;
        if(dirtyX1>frameWidth)dirtyX1=frameWidth;
        dirtyY1+=TILE_SIZE;
        if(dirtyY1>frameHeight)dirtyY1=frameHeight;
       
        int lpw=dirtyX1-dirtyX0;
        int lph=dirtyY1-dirtyY0;
        
        int lpSize=lpw*lph;
        // A P-frame is chosen when changed tiles fill under three quarters of the dirty
        // rectangle's tiles and number under 2048. A 160x160 rectangle holds 100 tiles, so up to
        // 74 changed tiles qualify.
        pFrameEligible=changedTileCount<0.75*lpSize/TILE_SIZE/TILE_SIZE && changedTileCount<2048;
    }

    private int tileColumns, tileRows;
    private byte[] pTileMask;
    private int pTileCount;

    /**
     * Picks the next tile row that has stale tiles, starting at progressiveRow and wrapping. A
     * tile is stale when progressiveFrame minus its entry exceeds staleFrameThreshold: at frame
     * 25, a tile sent at 14 qualifies (11) and one sent at 15 does not (10). Refined entries hold
     * Integer.MAX_VALUE, so the difference is negative and they never qualify. With no stale tile
     * anywhere, pTileCount stays 0 and pTileRow keeps its old value.
     */
    private void selectProgressiveTiles(){
    	int startRow=progressiveRow;
    	pTileCount=0;
    	// The mask holds progressiveRowCount rows of tileCountX entries; row offsets start at
    	// pTileRow.
    	Arrays.fill(pTileMask, (byte)0); 
    	do {
    		for(int tx=0;tx<tileCountX;tx++){
    			if(progressiveFrame-tileRefreshFrame[progressiveRow*tileCountX+tx]>staleFrameThreshold) { 
    				pTileMask[tx]=1;
    				pTileCount++;
    			}
    		}
    		if (pTileCount>0) 
    			break;
     		else {
     			progressiveRow=(progressiveRow+1)%tileCountY; 
     		}
     		
    	}while(progressiveRow!=startRow);
    	if(pTileCount==0) { // map is fully up to date
    		return;
    	}
    	// starting row is selected, includ only tiles that are stale enough on the starting row into selection
    	pTileRow=progressiveRow;

    	// Gathers tiles from rows after the first when more than one row is refined per frame.
    	for(int ty=1;ty<progressiveRowCount;ty++){
    		for(int tx=0;tx<tileCountX;tx++){
    			if(progressiveFrame-tileRefreshFrame[(progressiveRow+ty)*tileCountX+tx]>staleFrameThreshold) { 
    				pTileMask[ty*tileCountX+tx]=1;
    				pTileCount++;
    			}
    		}
    	}
    	// The search resumes on the following row, so refinement sweeps the screen one row per
    	// frame.
    	progressiveRow=(progressiveRow+1)%tileCountY; // next row to start with for refresh
    }
 	

    /**
     * Turns each refined tile back into a tile sent at the current frame. After
     * staleFrameThreshold more frames, refinement resends it at the new HI_QUALITY.
     */
    private void resetStaleTiles(){
    	if(tileRefreshFrame==null) return;
    	for(int j=0;j<tileRefreshFrame.length;j++) {
    		if(tileRefreshFrame[j]==Integer.MAX_VALUE) {
    			tileRefreshFrame[j]=progressiveFrame;
    		}
    	}
    }

    /**
     * Prints the refresh map as a grid, with "*" for refined tiles and the stored frame number
     * otherwise.
     */
    private void dumpTileMap() {
    	for(int ty=0;ty<tileCountY;ty++){
    		for(int tx=0;tx<tileCountX;tx++){
    			int v=tileRefreshFrame[ty*tileCountX+tx];
    			if(v==Integer.MAX_VALUE) 
    				System.out.print("  *");
    			else if(v<10)
        			System.out.print("  "+v);
        		else
        			System.out.print(" "+v);

    		}
    		System.out.println();
    	}
    	System.out.println("-------------------------------------------");
    }
    /**
     * Encodes into a fresh buffer; with a null image the result is an empty array.
     */
    public byte[] encode(BufferedImage img, int quality, int subsample) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(); 
        encodeBufferedImage(img, quality,subsample,out); 
        return out.toByteArray(); 
    } 
    /**
     * Sets per-component sampling from the subsample digits and the quality from 0..100 (90
     * becomes 0.9f), with baseline JPEG forced. In abbreviated mode, tables are written for the
     * first nine encodes of each pair of quality level and P-frame eligibility. From the tenth
     * encode until a reset, tables are left out of the output. Encoder I/O errors are printed and
     * leave whatever reached the stream.
     */
    public void encodeBufferedImage(BufferedImage image, int quality, int subsample,  OutputStream str) { 
        if(image==null) return;


    	JPEGImageEncoder enc = JPEGCodec.createJPEGEncoder(str); 
        JPEGEncodeParam param = enc.getDefaultJPEGEncodeParam(image);
        int s0= (subsample&0xF00)==0x400?1:2; 
        int s1= (subsample&0xF0)==0x40?1:2; 
        int s2= (subsample&0xF)==0x4?1:2; 
        param.setHorizontalSubsampling(0,s0);
        param.setHorizontalSubsampling(1,s1);
        param.setHorizontalSubsampling(2,s2);
        param.setVerticalSubsampling(0,s0);
        // The stacked tile images skip vertical chroma subsampling; pFrameEligible is read as last
        // set by encode or markChangedTiles.
        if(pFrameEligible) {// no vertical chroma subsampling for stacked P-frame tiles
            param.setVerticalSubsampling(1,1);
            param.setVerticalSubsampling(2,1);
        }else{
            param.setVerticalSubsampling(1,s1);
            param.setVerticalSubsampling(2,s2);
        }
        param.setQuality(0.01f * quality, true); 
        if (ABBREVIATED_STREAM) {
    		// Any quality other than LO_QUALITY shares the second counter, so high-quality images
    		// and refinements are counted together.
    		int q=quality==LO_QUALITY?0:1;
    		int p=pFrameEligible?0:1;
    		if(tableUseCounts[q][p]>8) {
        		param.setTableInfoValid(false);
        	}else{
        		tableUseCounts[q][p]++;
        	}
       	}
        enc.setJPEGEncodeParam(param);
        try { 
        	enc.encode(image);
        } catch (IOException ex) {
        	ex.printStackTrace();
		} 
    } 
    private static long nanoTimeMillis(){
    	try {
	    	Class systemClass=System.class;
	    	Method m=systemClass.getMethod("nanoTime");
	    	long nanos=(long)m.invoke(null,null);
		  return nanos/1000000;
	    }catch(Exception e) {
	    	return System.currentTimeMillis();
	    	
	    }
    }
    /**
     * Reads System.nanoTime through reflection and returns microseconds. If the lookup fails, the
     * value comes from System.currentTimeMillis instead.
     */
    private static long nanoTimeMicros(){
    	try {
	    	Class systemClass=System.class;
	    	Method m=systemClass.getMethod("nanoTime");
	    	long nanos=(long)m.invoke(null,null);
		  return nanos/1000;
	    }catch(Exception e) {
	    	return System.currentTimeMillis();
	    	
	    }
    }
 
    /**
     * Reads the processor count reflectively through Runtime; any failure gives 1.
     */
    private static int countProcessors() {
    	try {
    		Class runtimeClass=Runtime.class;
    		Method getRuntime=runtimeClass.getMethod("getRuntime");
    		Object runtime=getRuntime.invoke(null, null);
    		Method avProc=runtimeClass.getMethod("availableProcessors");
			return (int)avProc.invoke(runtime,null);
    		
    	}catch(Exception e) {
    		return 1;
    	}
    }
    

    /**
     * Encodes one strip on its own thread. It reads the outer encoder's frameWidth, imageType and
     * CURR_QUALITY, which stay fixed while encodeStripes waits in join. Results are read through
     * getBytes only after the join.
     */
    class EncodingThread extends Thread {
        private int stripIndex;
        private int offsetX, offsetY;
        private int stripWidth, stripHeight;
        private int[] pixels;
        private boolean iFrame;

        byte[] bytes;

        EncodingThread(int stripIndex, int offsetX, int offsetY, int stripWidth, int stripHeight, int[] pixels, boolean iFrame) {
            this.stripIndex = stripIndex;
            this.offsetX = offsetX;
            this.offsetY = offsetY; 
            this.stripWidth = stripWidth;
            this.stripHeight = stripHeight;
            this.pixels = pixels;
            this.iFrame = iFrame;
        }

        public byte[] getBytes() {
            return bytes;
        }

        public void run() {
        	BufferedImage stripToEncode;
            if (iFrame) {
                stripToEncode = keyStripImages[stripIndex];
                // A strip image is replaced only when its size changes, and the old one is flushed
                // first.
                if (stripToEncode == null || stripToEncode.getWidth() != stripWidth|| stripToEncode.getHeight() != stripHeight) {
                	if (stripToEncode != null) {
                		stripToEncode.flush();
                	}
                    stripToEncode = (keyStripImages[stripIndex] = new BufferedImage(stripWidth, stripHeight, imageType));
                }
            }
            else{ 
                stripToEncode = deltaStripImages[stripIndex];
                if (stripToEncode == null || stripToEncode.getWidth() != stripWidth || stripToEncode.getHeight() != stripHeight) {
                	if (stripToEncode != null) {
                		stripToEncode.flush();
                	}
                    stripToEncode = (deltaStripImages[stripIndex] = new BufferedImage(stripWidth, stripHeight, imageType));
                }
            }
            // Copies the strip straight out of the full-frame array, using frameWidth as the row
            // stride, from offset (offsetY, offsetX).
            stripToEncode.setRGB(0, 0, stripWidth, stripHeight, pixels, offsetY * frameWidth + offsetX, frameWidth);
            
            try {
                // bytes stays null if encoding throws; encodeStripes then passes it to writeBlock.
                bytes = (encode(stripToEncode,CURR_QUALITY,SUBSAMPLING));
                lastFrameWasHiQuality = (CURR_QUALITY == HI_QUALITY);

            } catch (Exception ex) {
            	ex.printStackTrace(System.out);
            }

        }
    }

}
