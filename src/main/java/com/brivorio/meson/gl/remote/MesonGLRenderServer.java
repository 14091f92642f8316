/*
 * Turns each rendered OpenGL frame into pictures for remote clients and feeds their input back
 * into the applet. On each render call the back buffer, or the projector's texture when drawing
 * for a second display, is drawn through a shader at the client's target size and read back into
 * pixel buffers. The pixels are then sent one of three ways: as encoded screencast frames
 * answering queued requests, as a Motion JPEG stream, or as one JPEG screenshot. Network threads
 * call setRequest, which queues a Request and waits on this object's monitor until an
 * EncodingThread stores the encoded bytes and calls notifyAll. Mouse, touch, key and zoom messages
 * arrive as binary fields or name/value arrays and become simulated input events. Touches can be
 * queued so that render replays one per frame.
 */
package com.brivorio.meson.gl.remote;

import com.brivorio.meson.Blackboard;
import com.brivorio.meson.Console;
import com.brivorio.meson.KeyboardGLHook;
import com.brivorio.meson.MesonApplet;
import com.brivorio.meson.gl.MesonGLApplet;
import com.brivorio.meson.gl.MesonGLGraphicMemory;
import com.brivorio.meson.gl.MesonGLProjector;
import com.brivorio.meson.gl.MesonGLScreenFilter;
import com.brivorio.meson.gl.MesonGLShaders;
import com.brivorio.meson.gl.pdf.MesonGLPDFViewer;
import com.sun.opengl.util.j2d.TextRenderer;

import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.Vector;

import javax.media.opengl.GL;
import javax.media.opengl.GLAutoDrawable;

/**
 * Screen filter that captures frames for remote viewers and also acts as the keyboard hook for
 * headless sessions with the CLIENT_IS_iPAD flag set. Much of its state is static and is
 * overwritten by each new instance, so only one instance works at a time.
 */
public class MesonGLRenderServer extends MesonGLScreenFilter implements KeyboardGLHook
{
    /**
     * When true, requests, render steps, frame cache contents and encoding times are printed to
     * standard output.
     */
    private static boolean debugLog=false;
    private boolean zoom3DEnabled=false;

    /**
     * Shrink factor in each dimension for the smart zoom comparison image. With 8, a 1024x576
     * target gives a 128x72 buffer.
     */
    private int downscale=8;

    /**
     * Touch held back for later delivery through sendMouse. Coordinates are fractions of the
     * screen.
     */
    class Touch
    {
        float touchX, touchY;
        boolean touchPressed;
    }

    /**
     * Touches waiting behind an earlier one. Render pops at most one per call, so a bundled
     * gesture is replayed at one point per frame.
     */
    private Vector touchQueue=new Vector();

    /**
     * Global switch for smart zoom. Request.read also checks it, so the client's binary request
     * format must match its value.
     */
    public static boolean SMART_ZOOM=false;
    /**
     * Whether smart zoom is currently applied. It is static so that the static smartZoomOut can
     * set it. Touch requests and the result of MesonGLSmartZoom.compare in render also change it.
     */
    private static boolean smartZoomActive=false;

    private MesonGLSmartZoom smartZoom;
    /**
     * Touches received while smart zoom is active. They are flushed at the end of render, but only
     * while smart zoom is still active.
     */
    private Vector deferredTouches=new Vector();
    
    /**
     * When true, render encodes a frame even with no request waiting and parks it in responseBytes
     * for the next setRequest. Render forces it back to false whenever CLIENT_IS_iPAD is set.
     */
    public boolean ADVANCE_ENCODING=false;

    public static int PORT=27488;
    /**
     * Milliseconds slept after a synchronous headless encode, and the lower bound used when pacing
     * frames.
     */
    public long DELAY_AFTER_SEND=4;
    public static MesonGLScreenCastStat stat=new MesonGLScreenCastStat();

    /**
     * Wire codes read as the first short of a Request. The same values are used for
     * MesonGLApplet.SCREEN_CAST.
     */
    public static final int NO_SCREENCAST=0;
    public static final int PRIMARY=1;
    public static final int SECONDARY=2;
    public static final int CONTROL=3;
    public static final int DIALOG=4;

    public static MesonGLApplet mesonGLApplet;
    private static Blackboard sharedBlackboard; // provide access to timer (static for inner classes)
    private MesonGLProjector projector;
    private boolean whiteboardMode;

    private int targetWidth, targetHeight;

    /**
     * Three target-sized ARGB buffers. Buffers 0 and 1 alternate by the parity of frameIndex, so
     * the previous capture stays available to noChanges. Buffer 2 receives the second, zoomed
     * rendering pass.
     */
    private int [][]pixelBuffers;
    /**
     * Two downscaled buffers for the smart zoom comparison, alternating with the same parity as
     * pixelBuffers.
     */
    private int [][]zoomPixelBuffers;
    private int    frameIndex;
    /**
     * The buffer the encoders read: buffer 0 or 1 after the main capture, or buffer 2 after a
     * zoomed re-render.
     */
    private int [] currentPixels;
    private float sourceAspect;
    private float targetAspect;

    /**
     * Size in target pixels of the area the frame is drawn into after letterboxing.
     */
    private float drawWidth, drawHeight;
	
    private BufferedImage frameImage;

    /**
     * While positive, every encode forces an I-frame, and the value 1 also resets the encoder's
     * quality map. It is decremented after each encode.
     */
    public int FIRST_FRAME=0;

    /**
     * Number of consecutive unchanged frames, counted by the encoder's "Z" frame type or by
     * MJPEG's pixel comparison. Any changed frame resets it to 0.
     */
    public int zFrameCount;
    public long lastEncodeTime;
    /**
     * Non-null while a background encode runs. Render returns false until the thread clears it.
     */
    public EncodingThread encoderThread;
    /**
     * The current instance. EncodingThread locks it, and static code reaches the server through
     * it.
     */
    public static MesonGLRenderServer thisRemoteServer;

    /**
     * magnifier is the client's request for the magnifier, magnifying means the magnified overlay
     * is shown, and magnifierPressed keeps it shown while the touch is held.
     */
    private boolean magnifier, magnifying, magnifierPressed;
    private long magnifyStart;
    /**
     * Milliseconds after release before the magnifier overlay is hidden.
     */
    private long magnifyTimeout=2000;
    /**
     * Size of the magnifier window as a fraction of the target width and height.
     */
    private float zoomWidthFraction=0.5F, zoomHeightFraction=0.5F;
    private float zoomCenterX, zoomCenterY;
    // Motion JPEG section
    public boolean MJPEG=false;
    private Socket mjpegSocket;
    /**
     * Time an unchanged MJPEG picture waits before it is resent at high quality. It becomes
     * shortDelay (1 s) after a change and longDelay (10 s) after such a resend.
     */
    private int frameDelay, shortDelay=1000, longDelay=10000;
    private int mjpegWidth=480, mjpegHeight=270;

	/**
	 * Size in bytes, set from the "sb" parameter given in kilobytes.
	 */
	public int MJPEG_BUFFER_SIZE=8*1024;
    private byte[] jpegBuffer;
    private BufferedImage mjpegImage;
    /**
     * JPEG quality values passed to the encoder. Changed MJPEG frames use the low one; resends and
     * screenshots use the high one.
     */
    private int lowQuality=60, highQuality=95, currentQuality;
    private boolean pending;

    private static int idleTimeout=15000;
    private Thread mjpegThread;
    private long lastFrameTime;
    /**
     * Moving average, in microseconds, of the time between headless responses. Render uses it to
     * pace frames.
     */
    private double averageInterval;

    /**
     * Cleared when an MJPEG frame is skipped as unchanged. While it is false and more than five
     * unchanged frames have gone by, render sleeps 100 ms per call.
     */
    public boolean mouseEventArrived;
    // end

    // Single screenshot section
    private Socket singleSocket;
    private DataOutputStream singleOutput;
    private BufferedImage singleImage;
    /**
     * Set by setSingleScreenRequest and cleared after writeSingleScreenshot, so it covers exactly
     * one captured frame.
     */
    private boolean singleScreenMode=false;
    private int singleWidth=480, singleHeight=270;
    /**
     * Source rectangle in window pixels, computed in setSingleScreenRequest from fractions of the
     * window size.
     */
    private float sourceLeft=0, sourceTop=0;
    private float sourceRight=1, sourceBottom=1;
    private float sourceWidth, sourceHeight;
    // end

    public static boolean LIMIT_FPS=true;
    private static int frameRate=30;
    /**
     * Target frame interval in microseconds: 1000000/30 gives 33333.
     */
    public static long INTERVAL=1000000/frameRate;

    /**
     * Last frame sent over MJPEG. It is compared pixel by pixel with the next capture to detect
     * unchanged frames.
     */
    public int [] prevPixels;
    private int encodeCount;

    public static byte [] responseBytes; // Buffer to handle requests made in the absence of receivers

    private BufferedImage scratchImage;
    public MesonGLScreenCastEncoder encoder;
    /**
     * One client request for a frame. It holds the target size, screencast mode, frame number and
     * zoom rectangle. EncodingThread fills responseBytes, and setRequest polls that field to know
     * when to return.
     */
    static class Request
    {
        int    w, h;
        int    frameNo, serialNo;
        String mode;
        Rectangle rect=new Rectangle();
        float  scale;
        boolean flagged;
        String tag;
        int threadIndex;
        DataOutputStream responseStream;
        byte responseBytes [] =null;
        boolean changed=false;
        long requestTime;
        boolean forceIframe=false;
        /**
         * Parses fields in a fixed order: short mode, short width, short height, int frame number,
         * float scale, and four shorts for the rectangle. With CLIENT_IS_iPAD and SMART_ZOOM set,
         * a serial number and PDF page fields follow. Throws IOException for an unknown mode or a
         * size outside 10..4096.
         */
        public void read(int threadIndex, DataInputStream requestStream, DataOutputStream responseStream)
        throws IOException
        {
            this.threadIndex=threadIndex;
            this.responseStream=responseStream;
            
            // Maps the wire code to the mode string that setMode and EncodingThread compare
            // against.
            switch (requestStream.readShort())
            {
                case NO_SCREENCAST:
                mode="No_Screencast";
                break;

                case PRIMARY:
                mode="Primary";
                break;

                case SECONDARY:
                mode="Secondary";
                break;
                
                case CONTROL:
                mode="Control";
                break;

                case DIALOG:
                mode="Dialog";
                break;

                default:
                throw new IOException("Invalid request");
            }
            w=requestStream.readShort();
            h=requestStream.readShort();
            if (w<10 || w>4096 || h<10 || h>4096)
                throw new IOException("Invalid screen size");
            frameNo=requestStream.readInt();
            scale=requestStream.readFloat();

            // The zoom rectangle in window pixels with a top-left origin. applyLocalZoom flips its
            // y value into OpenGL's bottom-left origin.
            rect.x=requestStream.readShort();
            rect.y=requestStream.readShort();
            rect.width=requestStream.readShort();
            rect.height=requestStream.readShort();
            
            if (MesonApplet.CLIENT_IS_iPAD && SMART_ZOOM)
            {
            	// serialNo is read only on this path. Otherwise it stays 0, so selectRequest
            	// compares equal serials.
            	serialNo=requestStream.readInt();
            	
            	// obtain whether or not we need to adjust the zoom rectangle for a pdf page 
                if (SMART_ZOOM)
                {
                    // A page value of -1 means no coordinates follow. Any other value is followed
                    // by x and y shorts. The PDF viewer may rewrite rect in place to fit that
                    // page.
                    int pdfPageToZoom=requestStream.readShort();
                    int pdfPageToZoomX=0;
                    int pdfPageToZoomY=0;
                    if (pdfPageToZoom != -1)
                    {
                        pdfPageToZoomX=requestStream.readShort();
                        pdfPageToZoomY=requestStream.readShort();
                    }
                    if (mesonGLApplet.getPdfViewer() != null)
                    {
                        mesonGLApplet.getPdfViewer().adjustPageToZoom(pdfPageToZoom, pdfPageToZoomX, pdfPageToZoomY, rect);
                    }

                }
            }
            // Arrival time in microseconds. setRequest forces an encode for this request once 0.5
            // s has passed without a response.
            requestTime=sharedBlackboard.getTimeMicros();
            if(debugLog)
                print();
        }

        public void print()
        {
            System.out.println("new request="+this);
            System.out.println("new request time="+requestTime);
            System.out.println("serialNo="+serialNo);
            System.out.println("mode="+mode);
            System.out.println("w="+w);
            System.out.println("h="+h);
            System.out.println("frameNo="+frameNo);
            System.out.println("scale="+scale);
            
            System.out.println("rect.x="+rect.x);
            System.out.println("rect.y="+rect.y);
            System.out.println("rect.width="+rect.width);
            System.out.println("rect.height="+rect.height);            
        }
    }

    /**
     * Pending requests shared by all connections. setRequest adds to it; selectRequest or
     * EncodingThread removes from it.
     */
    public static Vector requests=new Vector();
    /**
     * frameNo is incremented before each encode and stamped into the frame. targetFrameNo records
     * the frame number the last request asked for.
     */
    private int frameNo, targetFrameNo;

    private long firstZFrameTime;

    public int frameCountSinceIFrame;

    /**
     * timeOfRecentResponse is in microseconds and paces headless rendering. timeOfRecentRequest is
     * in milliseconds and feeds isOnAir.
     */
    public long timeOfRecentResponse;
    public static long lastRenderTime;
    private long lastRenderStart;
    public long timeOfRecentRequest;
    private MesonGLServerInt server;

    /**
     * Last 16 encoded frames, kept for HTTP tunneling. They are stored in two parallel vectors
     * that must stay the same length.
     */
    private final int maxCachedFrames=16;
    private Vector cachedFrames=new Vector();
    private Vector cachedFrameNos=new Vector();

    /**
     * Map target pixels to source pixels in the shader: source = offset + (target - targetX0) *
     * scale.
     */
    private float scaleX, scaleY;
    private float sourceOffsetX, sourceOffsetY;
    private float targetX0, targetY0;
    /**
     * The last accepted serial number, zoom rectangle and scale. selectRequest gives these to
     * requests that arrive out of order.
     */
    private int lastSerialNo;
    private Rectangle smartZoomRect=new Rectangle();
    private float previousScale;
    /**
     * Position set by handleDot, as fractions of the screen.
     */
    private float dotX=0.5F, dotY=0.5F;
    TextRenderer textRenderer=new TextRenderer(new Font("Helvetica", Font.PLAIN, 38));
    /**
     * Border colour for the magnifier texture lookups that fall outside the source.
     */
    private float[] borderColor={1.0F, 1.0F, 1.0F, 1.0F};
    private int dotCount=0;

    /**
     * Uses an HTTP server when HTTP_TUNNELING is set, otherwise a socket server. Records this
     * instance and the applet in static fields. Headless sessions without CLIENT_IS_iPAD encode
     * ahead of requests, and headless sessions outside presenter mode turn on video streaming for
     * Zoom3D.
     */
    public MesonGLRenderServer(MesonGLApplet mesonGLApplet, String shaderName, Blackboard blackboard, 
            GLAutoDrawable drawable, int width, int height)
    {
        super(shaderName,blackboard, drawable, width, height);

        this.sharedBlackboard=blackboard;
        this.mesonGLApplet=mesonGLApplet;

        encoder=new MesonGLScreenCastEncoder(this, 
                MesonGLScreenCastDecoder.JPEG_ENCODING, MesonApplet.HEADLESS_MODE);

        if (MesonApplet.HTTP_TUNNELING)
            server=new MesonGLHTTPServer(this, mesonGLApplet, blackboard);
        else
            server=new MesonGLSocketServer(this, mesonGLApplet, blackboard);
        thisRemoteServer=this;

        if (MesonApplet.HEADLESS_MODE && !MesonApplet.CLIENT_IS_iPAD)
            ADVANCE_ENCODING=true;
        HTTP_TunnelThread.ON_SERVER=true;
        if (MesonApplet.HEADLESS_MODE && !mesonGLApplet.isHeadlessPresenterMode())
            MesonGLZoom3D.VSTREAM=true;
    }
    
    /**
     * Synchronizes on the instance, but writes the static flag.
     */
    public synchronized void enableSmartZoom(boolean enabled)
    {
    	smartZoomActive=enabled;
    }
    
    /**
     * Returns the global switch, not whether smart zoom is currently applied.
     */
    public boolean isSmartZoomEnabled()
    {
    	return SMART_ZOOM;
    }

    public MesonGLPDFViewer getPdfViewer()
    {
        return mesonGLApplet.getPdfViewer();
    }
    
    public boolean isZoom3DEnabled()
    {
    	return zoom3DEnabled;
    }
    
    public int getFrameNo()
    {
    	return frameNo;
    }

    public boolean hasMoreRequests()
    {
        return !requests.isEmpty();
    }

    /**
     * rate must be non-zero because it divides. For example, 25 gives INTERVAL = 40000 µs. This
     * also turns pacing on.
     */
    public void setFPS(int rate)
    {
        frameRate=rate;
        INTERVAL=1000000/frameRate;
        LIMIT_FPS=true;
    }

    public void setQuality(String q)
    {
    	MesonGLScreenCastEncoder.setQuality(q);
    }

    /**
     * With CLIENT_IS_iPAD set, picks the request with the smallest serialNo. Otherwise takes the
     * oldest request. Callers make sure the queue is non-empty first. The chosen request is
     * removed, and its serial number becomes lastSerialNo.
     */
    private Request selectRequest()
    {
        Request req=null;

        if (MesonApplet.CLIENT_IS_iPAD)
        {
            int minSerialNo=Integer.MAX_VALUE;
            for (int j=0 ; j<requests.size() ; j++)
            {
                Request r=(Request)requests.elementAt(j);
                if (r.serialNo<minSerialNo)
                {
                    minSerialNo=r.serialNo;
                    req=r;
                }
            }
            // A request whose serial number is not above the last accepted one takes the stored
            // zoom instead of its own. For example, after serial 7 a late request numbered 7 is
            // given the previous rectangle and scale. A newer request becomes the stored zoom.
            if (SMART_ZOOM)
            {
		            if (req.serialNo<lastSerialNo+1)
		            {
		                req.scale=previousScale;
		                req.rect.x=smartZoomRect.x;
		                req.rect.y=smartZoomRect.y;
		                req.rect.width=smartZoomRect.width;
		                req.rect.height=smartZoomRect.height;
		            }
		            else
		            {
		                // A changed zoom rectangle pushes low encoder quality so motion sends
		                // faster. An unchanged one pops back to the previous quality.
		                if (!smartZoomRect.equals(req.rect))
		                    MesonGLScreenCastEncoder.pushQuality("low");
		                else
		                	MesonGLScreenCastEncoder.popQuality();
		                previousScale=req.scale;
		                smartZoomRect.x=req.rect.x;
		                smartZoomRect.y=req.rect.y;
		                smartZoomRect.width=req.rect.width;
		                smartZoomRect.height=req.rect.height;
		            }
            }
            requests.removeElement(req);
            lastSerialNo=req.serialNo;
        }
        else
        {
	        req=((Request)requests.firstElement());
	        requests.removeElement(req);
	        lastSerialNo=req.serialNo;
        }
        return req;
    }

    /**
     * Renders for a second display without a projector and outside whiteboard mode.
     */
    public boolean render(int w, int h)
    {
        return render(w, h, null, true, false);
    }

    /**
     * previousRequest is updated only when SMART_ZOOM is on, and dirtyRegion compares against it.
     */
    private Request currentRequest;
    private Request previousRequest;

    /**
     * Returns false without drawing when an encode or MJPEG thread is busy, when HTTP_ONLY leaves
     * nothing to serve, or when there is no request and no advance encoding. Otherwise it copies
     * the frame into a texture, draws it at target size, reads the pixels back, passes them to the
     * chosen output, and returns true.
     */
    public synchronized boolean render(int w, int h, MesonGLProjector projector, boolean onSecondDisplay,boolean whiteboardMode)
    {
    	MesonGLApplet mesonGLApplet=MesonGLRenderServer.mesonGLApplet;
    	
    	if (MesonApplet.HEADLESS_MODE && MesonApplet.CLIENT_IS_iPAD)
    	{
	    	// Headless clients with the CLIENT_IS_iPAD flag route keyboard show and mode calls to
	    	// this object.
	    	Console.setKeyboardHandler(this);
    	}
    	
    	// Replays at most one queued touch per frame, so the applet sees each point of a gesture
    	// in a separate frame.
    	if (touchQueue.size()>0)
        {
        	Touch t=(Touch)touchQueue.firstElement();
        	touchQueue.removeElement(t);
        	try
        	{
        		sendMouse(t.touchX, t.touchY, t.touchPressed, false);
        	}
        	catch (Exception x)
        	{
        		x.printStackTrace(System.err);
        	}
        }
    	
    	if (MesonApplet.CLIENT_IS_iPAD)
    		ADVANCE_ENCODING=false;
    	
        // Only one background encode may run at a time, because it reads currentPixels.
        if (encoderThread != null)
            return false;

        if (MesonApplet.HTTP_ONLY && !MJPEG && !singleScreenMode)
            return false;
        if (MJPEG && mjpegThread != null)
            return false;
        this.whiteboardMode=whiteboardMode;
        lastRenderTime=System.currentTimeMillis();
        GL gl=drawable.getGL();

        // MJPEG and single shots use their own fixed sizes instead of a request. MJPEG also forces
        // Primary mode when the applet is already in primary screencast mode.
        if (MJPEG)
        {
            if (MesonGLApplet.SCREEN_CAST == PRIMARY)
                setMode("Primary");

            if (singleScreenMode)
                setTargetSize(singleWidth, singleHeight, -1);
            else
                setTargetSize(mjpegWidth, mjpegHeight, -1);
        }
        else if (singleScreenMode)
            setTargetSize(singleWidth, singleHeight, -1);
        else
        {
            // In advance mode, nothing is drawn while a parked frame waits to be picked up.
            // Otherwise a request is needed.
            if (ADVANCE_ENCODING)
            {
                if (responseBytes != null)
                    return false;
            }
            else
            {
                if (requests.isEmpty())
                    return false;
            }
			

            if (debugLog)
                System.out.println(
                sharedBlackboard.getTimeMicros()+
                "##### MesonGLRenderServer.render "+w+"x"+h+ " requests.size()="+requests.size());

            // In advance mode with no request queued, the target size and mode stay as they were
            // for the last request.
            if (!requests.isEmpty())
            {
                currentRequest=selectRequest();
                setTargetSize(currentRequest.w, currentRequest.h, currentRequest.frameNo);
                setMode(currentRequest.mode);
            }
            else
                currentRequest=null;
        }

        // In dialog mode, a scale above 1.01 counts as zoomed: the projector shows the requested
        // rectangle and rendering goes through its texture. Otherwise the projector rectangle is
        // reset.
        if (MesonGLApplet.SCREEN_CAST == DIALOG && currentRequest != null)
        {
            if (currentRequest.scale>1.01f)
            {
                onSecondDisplay=true;
                if (projector != null)
                    projector.setProjectedRectangle(
                    currentRequest.rect.x,
                    currentRequest.rect.y,
                    currentRequest.rect.width,
                    currentRequest.rect.height);
            }
            else
            {
                if (projector != null)
                    projector.resetProjectedRectangle();
            }
        }
        this.projector=projector;

        long t0=sharedBlackboard.getTimeMicros();

        // On a second display the projector's texture is the source. Otherwise the filter's own
        // texture is created on first use, or recreated when the window size changes, and the back
        // buffer is copied into it.
        boolean newTexture=false;
        if (projector != null  && onSecondDisplay)
            textureIds[0]=projector.getTexID();
        else if (textureIds[0] == 0 || this.width != w || this.height != h)
        {
            if (textureIds[0] != 0)
            {
                MesonGLGraphicMemory.tracker.delTexture(textureIds[0]);
                gl.glDeleteTextures(1, textureIds, 0);
            }
            gl.glGenTextures(1, textureIds, 0);
            newTexture=true;
        }

        gl.glActiveTexture(GL.GL_TEXTURE0);
        gl.glEnable(GL.GL_TEXTURE_2D);
        gl.glBindTexture(GL.GL_TEXTURE_RECTANGLE_ARB, textureIds[0]);
        gl.glTexParameteri(GL.GL_TEXTURE_RECTANGLE_ARB, GL.GL_TEXTURE_MAG_FILTER, GL.GL_NEAREST);
        gl.glTexParameteri(GL.GL_TEXTURE_RECTANGLE_ARB, GL.GL_TEXTURE_MIN_FILTER, GL.GL_NEAREST);
        gl.glTexParameterf(GL.GL_TEXTURE_RECTANGLE_ARB, GL.GL_TEXTURE_WRAP_S, GL.GL_CLAMP_TO_BORDER);
        gl.glTexParameterf(GL.GL_TEXTURE_RECTANGLE_ARB, GL.GL_TEXTURE_WRAP_T, GL.GL_CLAMP_TO_BORDER);
        if (projector == null || !onSecondDisplay)
        {
            gl.glReadBuffer(mesonGLApplet.BACK_BUFFER);
            // Both branches copy the same region; a new texture is also registered with the
            // graphic memory tracker.
            if (newTexture)
            {
                gl.glCopyTexImage2D(GL.GL_TEXTURE_RECTANGLE_ARB,0,GL.GL_RGBA,0,0,w,h,0);
                MesonGLGraphicMemory.tracker.putTexture2(gl,0,w,h,4,getClass());
            }
            else
                gl.glCopyTexImage2D(GL.GL_TEXTURE_RECTANGLE_ARB,0,GL.GL_RGBA,0,0,w,h,0);
        }

        lastRenderStart=t0;

        // Window size is compiled into the shader as preprocessor defines, so a size change needs
        // a fresh shader.
        if (shader == null || this.width != w || this.height != h)
        {
            if (shader != null)
                shader.release();

            shader=new MesonGLShaders(drawable);
            shader.setShaderFilename(shaderName);
            shader.addPreprocStatement("#define VIEWPORT_WIDTH "+(float)w);
            shader.addPreprocStatement("#define VIEWPORT_HEIGHT "+(float)h);
            shader.load();
        }

        this.width=w;
        this.height=h;

        // Fit the projected rectangle into the target area
        if (onSecondDisplay && projector != null && !projector.isWhiteboardMode())
        {
            Rectangle projected=projector.getProjectedRectangle();

            sourceAspect=(float)projected.width/projected.height;
            targetAspect=(float)targetWidth/targetHeight;
            if (sourceAspect >= targetAspect)
            {
                drawWidth=targetWidth;
                drawHeight=(int)(targetWidth/sourceAspect);
                targetX0=0;
                targetY0=(targetHeight-drawHeight)/2;
            }
            else
            {
                drawHeight=targetHeight;
                drawWidth=(int)(targetHeight*sourceAspect);
                targetX0=(targetWidth-drawWidth)/2;
                targetY0=0;
            }
            scaleX=projected.width/drawWidth;
            scaleY=projected.height/drawHeight;
            sourceOffsetX=projected.x;
            sourceOffsetY=height-projected.y-projected.height;
        }
        else
        {
            // setTargetSize has already matched the target to the window's aspect, so the whole
            // window is stretched over the whole target.
            sourceAspect=(float)width/height;
            targetAspect=(float)targetWidth/targetHeight;
            drawWidth=targetWidth;
            drawHeight=targetHeight;
            scaleX=width/drawWidth;
            scaleY=height/drawHeight;
            sourceOffsetX=0;
            sourceOffsetY=0;
            targetX0=0;
            targetY0=0;
            // The chosen source rectangle fills the screenshot. For example, a 960-pixel-wide
            // source at singleWidth 480 gives scaleX 2.
            if (singleScreenMode)
            {
                scaleX=sourceWidth/singleWidth;
                scaleY=sourceHeight/singleHeight;
                sourceOffsetX=sourceLeft;
                sourceOffsetY=height-sourceBottom-1;
                drawWidth=singleWidth;
                drawHeight=singleHeight;
            }
        }
        // With SMART_ZOOM on, a same-size pan of the zoom rectangle yields the union of the old
        // and new rectangles. Zooming is then deferred to the second pass below, so the first pass
        // captures an unzoomed frame for comparison.
        boolean potentialDFrame=false;
        Rectangle potentialDFrameRect=null;
        if (SMART_ZOOM)
        {
        	potentialDFrameRect=dirtyRegion(currentRequest);
        	previousRequest=currentRequest;
        }
        
        if (potentialDFrameRect!=null)
        	potentialDFrame=true;
        // Now apply zoom if requested
        if (!smartZoomActive && !potentialDFrame)
        {
	        applyLocalZoom(currentRequest);
        }
        // Render the frame
        shader.enable();
        shader.setUniform("tex", 0);

        shader.setUniform("TARGET_X0", targetX0);
        shader.setUniform("TARGET_Y0", targetY0);
        shader.setUniform("TARGET_WIDTH", drawWidth);
        shader.setUniform("TARGET_HEIGHT", drawHeight);
        shader.setUniform("PAGE_HEIGHT", (float)targetHeight);

        shader.setUniform("SOURCE_OFFSET_X", sourceOffsetX);
        shader.setUniform("SOURCE_OFFSET_Y", sourceOffsetY);
        shader.setUniform("SCALE_X", scaleX);
        shader.setUniform("SCALE_Y", scaleY);
        shader.setUniform("flip", 1);

        this.drawFullViewport(gl, targetWidth, targetHeight);

        // If magnifer is enabled, render the zoomed image
        if (magnifying )
        {
            if (!magnifierPressed
                    && System.currentTimeMillis()-magnifyStart>=magnifyTimeout)
                magnifying=false;
            else
            {
                shader.disable();
                drawZoomedFrame(gl);
            }
        }

        // Capture the rendered frame
        gl.glReadPixels(0, 0, targetWidth, targetHeight, GL.GL_BGRA,
                GL.GL_UNSIGNED_BYTE,
                IntBuffer.wrap(pixelBuffers[frameIndex&1]));

        currentPixels=pixelBuffers[frameIndex&1];

        if (potentialDFrame)
        	currentRequest.changed=noChanges(potentialDFrameRect);

        boolean smartZoomEnabled=smartZoomActive;

        // Draws the projector texture at 1/downscale size, reads it into a small buffer, and lets
        // MesonGLSmartZoom.compare decide whether smart zoom stays on. The comparer is created on
        // first use.
        if (SMART_ZOOM && MesonApplet.CLIENT_IS_iPAD && currentRequest!=null)
        {
        	if (smartZoom==null)
        		smartZoom=new MesonGLSmartZoom(mesonGLApplet, sharedBlackboard);
				if (projector!=null && (smartZoom.isEnabled() || smartZoomActive))
				{
					gl.glBindTexture(GL.GL_TEXTURE_RECTANGLE_ARB, projector.getTexID());
					shader.enable();
					shader.setUniform("tex", 0);
					
					shader.setUniform("TARGET_X0", 0f);
					shader.setUniform("TARGET_Y0", 0f);
					shader.setUniform("TARGET_WIDTH", drawWidth/downscale);
					shader.setUniform("TARGET_HEIGHT", drawHeight/downscale);
					shader.setUniform("PAGE_HEIGHT", (float)targetHeight/downscale);
					
					shader.setUniform("SOURCE_OFFSET_X", 0f);
					shader.setUniform("SOURCE_OFFSET_Y", 0f);
					shader.setUniform("SCALE_X", scaleX*downscale);
					shader.setUniform("SCALE_Y", scaleY*downscale);
					shader.setUniform("flip", 1);
					
					this.drawFullViewport(gl, targetWidth/downscale, targetHeight/downscale);
					
					gl.glReadPixels(0, 0, targetWidth/downscale, targetHeight/downscale, GL.GL_BGRA,
							GL.GL_UNSIGNED_BYTE,
							IntBuffer.wrap(zoomPixelBuffers[frameIndex&1]));
					// Rebinds the capture texture so that later passes sample the frame rather
					// than the projector texture.
					gl.glBindTexture(GL.GL_TEXTURE_RECTANGLE_ARB, textureIds[0]);
					smartZoomEnabled=smartZoom.compare(w,h,zoomPixelBuffers, targetWidth/downscale, targetHeight/downscale, 
							smartZoomActive,currentRequest);
				}
        	}
        
        // Unless the client animates the zoom itself, an active zoom above scale 1 or a pan is
        // drawn again with the local zoom into buffer 2. Buffers 0 and 1 keep unzoomed history for
        // comparison.
        if ((smartZoomActive && currentRequest != null && currentRequest.scale>1) || potentialDFrame)
        {
				if (!MesonGLSmartZoom.CLIENTSIDE_ANIMATION)
				{
	        	applyLocalZoom(currentRequest);
	          shader.enable();
	          shader.setUniform("tex", 0);

	          shader.setUniform("TARGET_X0", targetX0);
	          shader.setUniform("TARGET_Y0", targetY0);
	          shader.setUniform("TARGET_WIDTH", drawWidth);
	          shader.setUniform("TARGET_HEIGHT", drawHeight);
	          shader.setUniform("PAGE_HEIGHT", (float)targetHeight);
	 
	          shader.setUniform("SOURCE_OFFSET_X", sourceOffsetX);
	          shader.setUniform("SOURCE_OFFSET_Y", sourceOffsetY);
	          shader.setUniform("SCALE_X", scaleX);
	          shader.setUniform("SCALE_Y", scaleY);
	          shader.setUniform("flip", 1);

	        	this.drawFullViewport(gl, targetWidth, targetHeight);
	          gl.glReadPixels(0, 0, targetWidth, targetHeight, GL.GL_BGRA,
	                  GL.GL_UNSIGNED_BYTE,
	                  IntBuffer.wrap(pixelBuffers[2]));
	          currentPixels=pixelBuffers[2];
				  }
        }
        
        // Adopts the comparer's decision for the next frame and for EncodingThread's smart zoom
        // flag.
        smartZoomActive=smartZoomEnabled;
            
        // Sends a depth map for 3D zooming only when a 3D scene was drawn. Otherwise a
        // user-enabled 3D zoom is switched off.
        if (zoom3DEnabled && currentRequest!=null)
        {
        	if(mesonGLApplet.isScene3DRendered())
        		MesonGLZoom3D.encodeDepthMap(sharedBlackboard, gl, w, h, currentRequest);
        	// No 3D objects present in the scene, so disable the zooming
        	// if it was enabled by the user
        	else
        		MesonGLZoom3D.disable();
        }

        if (singleScreenMode)
        {
            writeSingleScreenshot();
        }
        else if (MJPEG)
        {
            startMjpegThread();

            // Slows the MJPEG loop to one capture per 100 ms once the picture has been still for
            // more than five frames and no mouse event has come in.
            if (zFrameCount>5 && !mouseEventArrived)
                sleepMs(100);
        }
        else
        {
            encode:
            {
                // Headless sessions that do not use the primary screen as a second monitor encode
                // on the render thread itself, then sleep to pace frames.
                if (MesonApplet.HEADLESS_MODE)
                {
                    if (!mesonGLApplet.USE_PRIMARY_AS_SECONDARY_MONITOR)
                    {
                        new EncodingThread(currentRequest).run() ;

                        // A gap over 0.1 s means the stream was idle, so only DELAY_AFTER_SEND is
                        // slept. Otherwise the averaged gap is subtracted from INTERVAL. For
                        // example, with INTERVAL 33333 and an average of 20000, 13333 µs minus
                        // 1500 gives 11833 µs, that is sleepMsNs(11, 833000). An average above
                        // INTERVAL makes the difference negative, which raises it to 4000, leaving
                        // 2500 µs.
                        if (LIMIT_FPS)
                        {
                            long currtime=sharedBlackboard.getTimeMicros();
                            long intervalTime=currtime-timeOfRecentResponse;
                            if (intervalTime>100000)
                            { // time difference is more than 0.1 sec
                                // sleep for DELAY_AFTER_SEND
                                sleepMs(DELAY_AFTER_SEND);
                                timeOfRecentResponse=sharedBlackboard.getTimeMicros();
                            }
                            else
                            {
                                averageInterval=0.9*averageInterval+0.1*intervalTime;
                                if (debugLog)
                                    System.out.println(currtime+
                                    ": averageTimeBetweenResponses = "+averageInterval);
                                long sleeptime=(long)(INTERVAL-averageInterval);
                                if (sleeptime/1000<DELAY_AFTER_SEND)
                                    sleeptime=DELAY_AFTER_SEND*1000;
                                sleeptime=sleeptime-1500;
                                if (debugLog)
                                    System.out.println(currtime+
                                    ": render() sleeps for "+sleeptime+" mcs");
                                sleepMsNs(sleeptime/1000, (int)(1000*(sleeptime%1000)));
                                timeOfRecentResponse=sharedBlackboard.getTimeMicros();
                                if (debugLog)
                                    System.out.println(sharedBlackboard.getTimeMicros()+
                                    ": render() awakened");
                            }
                        }
                        else
                            sleepMs(DELAY_AFTER_SEND);
                        break encode;
                    }
                }
                // Otherwise encodes in the background; render refuses new frames until the thread
                // clears encoderThread.
                encoderThread=new EncodingThread(currentRequest);
                encoderThread.start();
            }
        }

        // Restores 2D texturing after the magnifier's rectangle-texture drawing.
        if (magnifier)
        {
            gl.glDisable(GL.GL_TEXTURE_RECTANGLE_ARB);
            gl.glEnable(GL.GL_TEXTURE_2D);
            shader.enable();
        }

        // With a local window, redraws the captured texture at 1:1 scale without the vertical
        // flip, so the window shows the scene again after the target-sized pass.
        if (!MesonApplet.HEADLESS_MODE)
        {
            shader.setUniform("TARGET_X0", 0f);
            shader.setUniform("TARGET_Y0", 0f);
            shader.setUniform("TARGET_WIDTH", (float)width);
            shader.setUniform("TARGET_HEIGHT", (float)height);
            shader.setUniform("SCALE_X", 1f);
            shader.setUniform("SCALE_Y", 1f);
            shader.setUniform("SOURCE_OFFSET_X", 0f);
            shader.setUniform("SOURCE_OFFSET_Y", 0f);
            shader.setUniform("flip", 0);

            drawFullViewport(gl, targetWidth, targetHeight);
        }


        shader.disable();
        if (debugLog)
            System.out.println(sharedBlackboard.getTimeMicros()
            +" MesonGLRenderServer.render DONE "+width+"x"+height
            +" requests.size()="+requests.size());
        
        
        // Flips buffer parity for the next capture.
        frameIndex++;
        
        // Touches deferred during smart zoom are delivered only if smart zoom is still active
        // after this frame.
        if (smartZoomActive)
        {
        	while (deferredTouches.size()>0)
        	{
            Touch t=(Touch)deferredTouches.firstElement();
            deferredTouches.removeElement(t);
            try
        	  {
        	  	sendMouse(t.touchX, t.touchY, t.touchPressed, false);
        	  }
        	  catch (Exception x)
        	  {
        	  	x.printStackTrace(System.err);
        	  }
        	}
        }
        
        return true;
    }
    
    /**
     * Points the source mapping at the requested rectangle and divides the scale by the zoom
     * factor. For example, with a window height of 1080, rect (400,200,960,540) and scale 2,
     * sourceOffsetY = 1080-200-540 = 340 and scaleX is halved. The projector is told about the
     * zoom, or is reset to scale 1 when there is none.
     */
    private void applyLocalZoom(Request currentRequest)
    {
        if (MesonApplet.CLIENT_IS_iPAD && currentRequest != null
                        && currentRequest.scale > 1)
        {
            sourceOffsetX=currentRequest.rect.x;
            sourceOffsetY=height-currentRequest.rect.y-currentRequest.rect.height;
            scaleX=scaleX/currentRequest.scale;
            scaleY=scaleY/currentRequest.scale;
            if (projector != null)
                projector.setLocalZoomRect(currentRequest.scale,
                    currentRequest.rect.x,
                    currentRequest.rect.y,
                    currentRequest.rect.width,
                    currentRequest.rect.height);
        }
        else
        {
            if (projector != null)
                projector.setLocalZoomRect(1, 0, 0, 0, 0);
        }
    }
    
    /**
     * Returns the union of the previous and current zoom rectangles when both have the same
     * non-zero size and have moved. It returns null for a first request, no movement, a size
     * change, or a jump of more than half a rectangle on both axes. For example, prev
     * (100,100,400,300) and cur (150,120,400,300) give (100,100,450,320).
     */
    private Rectangle dirtyRegion(Request currentRequest)
    {
    	if (previousRequest==null) return null;
    	if (currentRequest==null) return null;
    	if (currentRequest.rect.width==0 || previousRequest.rect.width==0) return null;
    	if (currentRequest.rect.width!= previousRequest.rect.width) return null;
    	if (currentRequest.rect.height!= previousRequest.rect.height) return null;
    	
    	int dx=currentRequest.rect.x - previousRequest.rect.x;
    	int dy=currentRequest.rect.y - previousRequest.rect.y;
    	
    	if (dx==0 && dy==0) return null;
    	if (Math.abs(dx)>currentRequest.rect.width/2 && Math.abs(dy)>currentRequest.rect.height/2) return null; 

    	// get the union of both rectangles
    	int x0=Math.min(currentRequest.rect.x, previousRequest.rect.x);
    	int y0=Math.min(currentRequest.rect.y, previousRequest.rect.y);
    	int x1=Math.max(currentRequest.rect.x+currentRequest.rect.width, 
    		            previousRequest.rect.x+previousRequest.rect.width);
    	int y1=Math.max(currentRequest.rect.y+currentRequest.rect.height,
    		            previousRequest.rect.y+previousRequest.rect.height);

    	return new Rectangle(x0, y0, x1-x0, y1-y0);
    }

    /**
     * Maps rect from window pixels to target pixels by width/targetWidth, clamps it to the target,
     * and compares buffers 0 and 1 on that area. For example, at 1920 to 960 the scale is 2 and x
     * 100..550 becomes 50..275. Returns false at the first differing sample.
     */
    public synchronized boolean noChanges(Rectangle rect)
    {
    	float scale = (float) width/targetWidth;
    	int x0 = (int) (rect.x/scale);
    	int x1 = (int) ((rect.x+rect.width)/scale);
    	int y0 = (int) (rect.y/scale);
    	int y1 = (int) ((rect.y+rect.height)/scale);
    	
    	// A rectangle whose x range maps to 0..0 is treated as the whole frame.
    	if (x0==0 && x1==0)
    	{
    		x0=0; x1=targetWidth; y0=0; y1=targetHeight;
    	}
    	
    	if (x0<0) x0=0;
    	if (x1>=targetWidth) x1=targetWidth-1;
    	if (y0<0) y0=0;
    	if (y1>=targetHeight) y1=targetHeight-1;

    	// Only every eighth pixel in each direction is compared, 1 in 64. A change that touches no
    	// sampled pixel is reported as no change.
    	int step=8;
    	int [] pix0 =pixelBuffers[0];
    	int [] pix1 =pixelBuffers[1];
    	for (int y=y0; y<y1; y+=step)
    		for (int x=x0; x<x1; x+=step)
    		{
    			if (pix0[y*targetWidth+x]!=pix1[y*targetWidth+x])
    				return false;
    		}
    	return true;
    }

    /**
     * Draws the magnifier window, centered on zoomCenter, over the target image. Its texture
     * coordinates span the same number of pixels around the same center in the full-size source.
     * The window therefore shows source pixels 1:1, which is width/targetWidth times the scale of
     * the surrounding frame. The edge checks widen the window by twice any overshoot and recompute
     * its corners around the same center.
     */
    private void drawZoomedFrame(GL gl)
    {
        gl.glDisable(GL.GL_TEXTURE_2D);
        gl.glActiveTexture(GL.GL_TEXTURE0);
        gl.glEnable(GL.GL_TEXTURE_RECTANGLE_ARB);
        gl.glBindTexture(GL.GL_TEXTURE_RECTANGLE_ARB, textureIds[0]);
        gl.glTexParameteri(GL.GL_TEXTURE_RECTANGLE_ARB,
                GL.GL_TEXTURE_MAG_FILTER, GL.GL_NEAREST);
        gl.glTexParameteri(GL.GL_TEXTURE_RECTANGLE_ARB,
                GL.GL_TEXTURE_MIN_FILTER, GL.GL_NEAREST);
        gl.glTexParameterf(GL.GL_TEXTURE_RECTANGLE_ARB, GL.GL_TEXTURE_WRAP_S, GL.GL_CLAMP_TO_BORDER);
        gl.glTexParameterf(GL.GL_TEXTURE_RECTANGLE_ARB, GL.GL_TEXTURE_WRAP_T, GL.GL_CLAMP_TO_BORDER);
        gl.glTexParameterfv(GL.GL_TEXTURE_RECTANGLE_ARB, GL.GL_TEXTURE_BORDER_COLOR, borderColor, 0);
        gl.glTexEnvf(GL.GL_TEXTURE_ENV, GL.GL_TEXTURE_ENV_MODE, GL.GL_REPLACE);

        int cx=(int)(targetWidth*zoomCenterX);
        int cy=(int)(targetHeight*zoomCenterY);
        int cu=(int)(width*zoomCenterX);
        int cv=(int)(height*zoomCenterY);
        int tw=(int)(targetWidth*zoomWidthFraction);
        int th=(int)(targetHeight*zoomHeightFraction);

        int tx0=cx-tw/2;
        if (tx0<0)
        {
            tw+=2*-tx0;
            tx0=cx-tw/2;
        }
        int tx1=cx+tw/2;
        if (tx1>=targetWidth)
        {
            tw+=2*(tx1-targetWidth);
            tx0=cx-tw/2;
            tx1=cx+tw/2;
        }
        int ty0=cy-th/2;
        if (ty0<0)
        {
            th+=2*-ty0;
            ty0=cy-th/2;
        }
        int ty1=cy+th/2;
        if (ty1>=targetHeight)
        {
            th+=2*(ty1-targetHeight);
            ty0=cy-th/2;
            ty1=cy+th/2;
        }

        float u0=cu-tw/2;
        float u1=cu+tw/2;
        float v0=cv-th/2;
        float v1=cv+th/2;

        drawQuad(gl,tx0,ty0,tx1,ty1,u0,v0,u1,v1);
    }

    /**
     * Sets an orthographic projection in window pixels and draws one textured quad, flipping v
     * through height-v to match the texture's bottom-up rows. Drawing is scissored to the target
     * area. Matrices, depth state and the full-window scissor are restored afterwards.
     */
    protected void drawQuad(GL gl, int x0, int y0, int x1, int y1, float u0, float v0, float u1, float v1)
    {
        gl.glColorMask(true, true, true, true);

        gl.glMatrixMode(GL.GL_PROJECTION);
        gl.glPushMatrix();
        gl.glLoadIdentity();

        gl.glOrtho(0.0, width,
                0.0, height,
                1.0, 10.0);

        gl.glMatrixMode(GL.GL_MODELVIEW);
        gl.glPushMatrix();
        gl.glLoadIdentity();

        gl.glDisable(GL.GL_DEPTH_TEST);
        gl.glDepthMask(false);

        gl.glDisable(GL.GL_LIGHTING);

        gl.glScissor(0, 0, targetWidth, targetHeight);

        gl.glBegin(GL.GL_QUADS);
        gl.glTexCoord2f(u0, height-v0);
        gl.glVertex4f(x0, y0, -5.0f, 1);
        gl.glTexCoord2f(u1, height-v0);
        gl.glVertex4f(x1, y0, -5.0f, 1);
        gl.glTexCoord2f(u1, height-v1);
        gl.glVertex4f(x1, y1, -5.0f, 1);
        gl.glTexCoord2f(u0, height-v1);
        gl.glVertex4f(x0, y1, -5.0f, 1);
        gl.glEnd();

        gl.glDisable(GL.GL_TEXTURE_RECTANGLE_ARB);
        // A window smaller than the full target gets a bevelled frame: a light outline shifted one
        // pixel one way and a dark one shifted the other way.
        if (zoomWidthFraction<1.0 || zoomHeightFraction<1.0)
        {
            // Create a bevelled rectangle.
            gl.glColor4f(0.8f,0.8f,0.8f,1);
            gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_LINE);
            gl.glBegin(GL.GL_QUADS);
            gl.glVertex4f(x0,y0+1,-5.0f,1);
            gl.glVertex4f(x1-1,y0+1,-5.0f,1);
            gl.glVertex4f(x1-1,y1,-5.0f,1);
            gl.glVertex4f(x0,y1,-5.0f,1);
            gl.glEnd();

            gl.glColor4f(0.3f,0.3f,0.3f,1);
            gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_LINE);
            gl.glBegin(GL.GL_QUADS);
            gl.glVertex4f(x0+1,y0,-5.0f,1);
            gl.glVertex4f(x1,y0,-5.0f,1);
            gl.glVertex4f(x1,y1-1,-5.0f,1);
            gl.glVertex4f(x0+1,y1-1,-5.0f,1);
            gl.glEnd();

            gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_FILL);
        }

        gl.glMatrixMode(GL.GL_PROJECTION);
        gl.glPopMatrix();
        gl.glMatrixMode(GL.GL_MODELVIEW);
        gl.glPopMatrix();

        gl.glEnable(GL.GL_DEPTH_TEST);
        gl.glDepthMask(true);
        gl.glScissor(0, 0, width, height);
    }

    /**
     * Keeps a first-in, first-out cache of up to 16 frames. The oldest entry is evicted from both
     * vectors together so indices stay aligned. Duplicate frame numbers are kept, and
     * getCachedFrame returns the older one.
     */
    private synchronized void cacheFrame(int frameNo, byte [] zframe)
    {
        if (cachedFrames.size()>=maxCachedFrames)
        {
            cachedFrames.remove(0);
            cachedFrameNos.remove(0);
        }
        cachedFrames.add(zframe);
        cachedFrameNos.add(new Integer(frameNo));
        if (debugLog)
        {
            System.out.println("**** Frames Cache *****");
            for (int j=0 ; j<cachedFrames.size() ; j++)
            {
                int fn=((Integer)cachedFrameNos.elementAt(j)).intValue();
                System.out.print(fn+" ");
            }
            System.out.println();
        }
    }

    /**
     * Linear search. Returns null for a frame that was never cached or has already been evicted.
     */
    public synchronized byte[] getCachedFrame(int frameNo)
    {
        for (int j=0 ; j<cachedFrames.size() ; j++)
        {
            int fn=((Integer)cachedFrameNos.elementAt(j)).intValue();
            if (fn==frameNo)
                return (byte[])cachedFrames.elementAt(j);
        }
        return null;
    }

    /**
     * An interrupt cuts the sleep short and is swallowed; the thread's interrupt status is left
     * cleared by Thread.sleep.
     */
    private void sleepMs(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
        }
    }

    /**
     * nanos must be in 0..999999; render passes 1000*(µs%1000), which stays at or below 999000.
     */
    private void sleepMsNs(long millis, int nanos)
    {
        try
        {
            Thread.sleep(millis, nanos);
        }
        catch (InterruptedException e)
        {
        }
    }

    /**
     * Reads fields in order: float x, float y, byte pressed (1 means pressed), byte magnifier,
     * float window width fraction, float window height fraction, int timeout in ms. Also records
     * when more than ten unchanged frames were first seen.
     */
    public void handleMouseRequest(DataInputStream socketInput)
    throws Exception
    {
            if (zFrameCount>10 && firstZFrameTime == 0)
                firstZFrameTime=sharedBlackboard.getTimeMicros();

            float fx=socketInput.readFloat();
            float fy=socketInput.readFloat();
            boolean pressed=(socketInput.read() == 1);
            magnifier=(socketInput.read() == 1);
            zoomWidthFraction=socketInput.readFloat();
            zoomHeightFraction=socketInput.readFloat();
            magnifyTimeout=socketInput.readInt();
            sendMouse(fx,fy,pressed,magnifier);
    }

    /**
     * Reads optional magnifier settings mw, mh and md, then either a single x, y, s or numbered
     * x0, y0, s0, x1, … up to the first missing xN. Coordinates are target pixels turned into
     * fractions, for example x=480 at targetWidth 960 gives 0.5. A state of 2 or more means
     * pressed, and 4 or more also means magnifier.
     */
    public void handleMouseRequestMJPEG(String [] param)
    {
        try
        {
            float value;
            int intValue;
            value=getFloatParam(param,"mw");
            if (value != Float.MAX_VALUE)
                zoomWidthFraction=value;

            value=getFloatParam(param,"mh");
            if (value != Float.MAX_VALUE)
                zoomHeightFraction=value;

            intValue=getIntParam(param,"md");
            if (intValue != Integer.MAX_VALUE)
                magnifyTimeout=intValue;

            intValue=getIntParam(param,"x");
            if (intValue == Integer.MAX_VALUE)
            {
                for (int j=0 ; ; j++)
                {
                    intValue=getIntParam(param,"x"+j);
                    if (intValue == Integer.MAX_VALUE)
                        return;
                    float fx=(float)intValue/targetWidth;
                    intValue=getIntParam(param,"y"+j);
                    float fy=(float)intValue/targetHeight;
                    intValue=getIntParam(param,"s"+j);
                    boolean pressed= intValue>=2;
                    magnifier=intValue>=4;
                    sendMouse(fx,fy,pressed,magnifier);
                }
            }
            else
            {
                float fx=(float)intValue/targetWidth;
                intValue=getIntParam(param,"y");
                float fy=(float)intValue/targetHeight;
                intValue=getIntParam(param,"s");
                boolean pressed=intValue>=2;
                magnifier=intValue>=4;
                sendMouse(fx,fy,pressed,magnifier);
            }
        }
        catch (Exception x)
        {
            x.printStackTrace(System.err);
        }
    }
    
    /**
     * Marks a double-tap zoom-out and turns smart zoom on, so the next render runs the comparison
     * path.
     */
    public static void smartZoomOut()
    {
        MesonGLSmartZoom.INITIATED_WITH_DOUBLE_TAP = true;
        MesonGLSmartZoom.ZOOMING_OUT = true;    	
        smartZoomActive=true;
    }
		
    /**
     * Reads fx and fy as fractions, plus pressed and smartZoom flags. An fx or fy of -1 means zoom
     * out. While smart zoom is active the touch is deferred to the end of render. Otherwise it is
     * sent at once if nothing is queued, or queued behind earlier touches to keep their order.
     */
    public synchronized void handleTouchRequest(String [] param)
    {
        try
        {
            float value;
            int intValue;
            value=getFloatParam(param,"fx");
            float fx=value;

            value=getFloatParam(param,"fy");
            float fy=value;
            
            intValue=getIntParam(param,"pressed");
            boolean pressed = (intValue==1);
            
            int sz=getIntParam(param, "smartZoom");
            smartZoomActive=(sz==1);
           
            System.out.println("handleTouchRequest "+
            		"fx="+fx+" fy="+fy+" pressed="+pressed+" SMART_ZOOM_ENABLED="+smartZoomActive);
            
           
            intValue=getIntParam(param,"count");
            
            if (fx==-1 || fy==-1)
            {
            	System.out.println("handleTouchRequest smartZoomOut()");
                smartZoomOut();
            	return;
            }
            
            if (smartZoomActive)
            	deferredTouches.add(
            	new Touch() {
            		{ touchX=fx; touchY=fy; touchPressed=pressed; }
            	});
            else
            {
	            if (touchQueue.size()==0)
	            	sendMouse(fx,fy,pressed,false);
	            else
            		touchQueue.add(
                	new Touch() {
                		{ touchX=fx; touchY=fy; touchPressed=pressed; }
                	});
            }
        }
        catch (Exception x)
        {
            x.printStackTrace(System.err);
        }
    }
    
    /**
     * fxs and fys hold five characters per point, and the first four digits are a fraction in
     * ten-thousandths, for example "5000" gives 0.5. Every point is pressed except the last when
     * pressed is 0, which ends the gesture with a release. Only the first point can be sent at
     * once, and only when nothing is queued; the others are replayed one per render.
     */
    public synchronized void handleBundledTouchRequest(String [] param)
    {
        try
        {
            String fxs=getParam(param,"fxs");
            String fys=getParam(param,"fys");
            int count=getIntParam(param,"count");
            boolean pressed=getIntParam(param,"pressed")==1;
            
            System.out.println("handleBundledTouchRequest "+
            		"fxs="+fxs+" fys="+fys);

            for (int j=0 ; j<count ; j++)
            {
            	String fxstr=fxs.substring(j*5, j*5+4);
            	float fx=(float)Integer.parseInt(fxstr)/10000f;
            	String fystr=fys.substring(j*5, j*5+4);
            	float fy=(float)Integer.parseInt(fystr)/10000f;

	              boolean prs=true;
	              if (!pressed && j==count-1)
	            	  prs=false;
	              
		            if (j==0 && touchQueue.size()==0)
		            	sendMouse(fx,fy,prs,false);
		            else
		            {
		            	final boolean prs1=prs;
            		touchQueue.add(
	                	new Touch() {
	                		{ touchX=fx; touchY=fy; touchPressed=prs1; }
	                	});
		            }
	          }
        }
        catch (Exception x)
        {
            x.printStackTrace(System.err);
        }
        
    }

    /**
     * "enable" switches 3D zoom on for "true" and off with a reset for any other value. Without
     * it, a zoom gesture is passed on: a start flag of 1 and two points given as fractions.
     */
    public synchronized void handleZoom3DRequest(String [] param)
    {
        try
        {
            String enable=getParam(param,"enable");
            if (enable != null)
            {
               if (enable.equals("true"))
                   zoom3DEnabled=true;
            	else
            	{
                   zoom3DEnabled=false;
                   MesonGLZoom3D.reset(sharedBlackboard);
            	}
            }
            else
            {
            	int start=getIntParam(param,"start");
            	float fx0=getFloatParam(param,"fx0");
            	float fy0=getFloatParam(param,"fy0");
            	float fx1=getFloatParam(param,"fx1");
            	float fy1=getFloatParam(param,"fy1");
               MesonGLZoom3D.zoom(sharedBlackboard, start==1, fx0, fy0, fx1, fy1);
            }
	    }
	    catch (Exception x)
	    {
	        x.printStackTrace(System.err);
	    }
	}  
	  
    /**
     * Sends a press and then a release of the given key code.
     */
    public void handleKeyEvent(String [] param)
    {
        try
        {
          int value=getIntParam(param,"code");
          mesonGLApplet.simulateKeyPressed(value, ' ');
          mesonGLApplet.simulateKeyReleased(value, ' ');
        }
        catch (Exception x)
        {
            x.printStackTrace(System.err);
        }
    }

    /**
     * Any other character is sent as a typed key, followed by a release with an undefined key
     * code.
     */
    public void handleKeyChar(String [] param)
    {
        try
        {
          int value=getIntParam(param,"char");
          if (value == 0x08)
          { // Backspace
              mesonGLApplet.simulateKeyPressed(KeyEvent.VK_BACK_SPACE, ' ');
              mesonGLApplet.simulateKeyReleased(KeyEvent.VK_BACK_SPACE, ' ');
          }
          else if (value == 0x12)
          { // Sent as 0x12, simulated as Enter
              mesonGLApplet.simulateKeyPressed(KeyEvent.VK_ENTER, ' ');
              mesonGLApplet.simulateKeyReleased(KeyEvent.VK_ENTER, ' ');
          }
          else
          {
              mesonGLApplet.simulateKeyTyped((char)value);
              mesonGLApplet.simulateKeyReleased(KeyEvent.VK_UNDEFINED, ' ');
          }
        }
        catch (Exception x)
        {
            x.printStackTrace(System.err);
        }
    }

    /**
     * eventId 0 presses, 1 types and 2 releases; other values do nothing.
     */
    public void handleKey(String [] param, int eventId)
    {
      try
      {
          int keyCode=getIntParam(param,"code");
          char keyChar=(char)getIntParam(param,"char");
          if (eventId == 0)
          {
              mesonGLApplet.simulateKeyPressed(keyCode, keyChar);
          }
          else if (eventId == 1)
          {
              mesonGLApplet.simulateKeyTyped(keyChar);
          }
          else if (eventId == 2)
          {
              mesonGLApplet.simulateKeyReleased(keyCode, keyChar);
          }
      }
      catch (Exception x)
      {
          x.printStackTrace(System.err);
      }
    }

    /**
     * A missing parameter leaves Float.MAX_VALUE in that coordinate.
     */
    public void handleDot(String [] param)
    {
        try
        {
            dotX=getFloatParam(param,"fx");
            dotY=getFloatParam(param,"fy");
        }
        catch (Exception x)
        {
            x.printStackTrace(System.err);
        }
    }

    /**
     * A magnifier touch moves and shows the magnifier but is passed on unpressed; its press state
     * only keeps the overlay open. A normal touch inside the magnifier window is mapped to what it
     * shows. For example, at width 1920, target 960 and center 0.5, fx 0.6 becomes 0.5+0.1*0.5 =
     * 0.55. A normal press closes the magnifier.
     */
    private void sendMouse(float fx, float fy, boolean pressed, boolean magnifier)
    throws Exception
    {
        if (magnifier)
        {
            zoomCenterX=fx;
            zoomCenterY=fy;
            magnifying=true;
            magnifyStart=System.currentTimeMillis();
            magnifierPressed=pressed;
            pressed=false;
        }
        if (!magnifier && magnifying)
        {
            if (Math.abs(fx-zoomCenterX)<zoomWidthFraction/2
            && Math.abs(fy-zoomCenterY)<zoomHeightFraction/2)
            {
                // Translate the coordinates to zoom rectangle
                fx=zoomCenterX+(fx-zoomCenterX)*targetWidth/width;
                fy=zoomCenterY+(fy-zoomCenterY)*targetHeight/height;
            }
        }
        if (!magnifier && magnifying && pressed)
            magnifying=false;
            
        mesonGLApplet.simulateMouseEvent(fx, fy, pressed);
    }

    public int getTargetWidth()
    {
        return targetWidth;
    }

    public int getTargetHeight()
    {
        return targetHeight;
    }

    /**
     * MJPEG and single shots always count as live. The request channel counts only with a non-zero
     * session and a request within SESSION_TIMEOUT milliseconds.
     */
    public boolean isOnAir()
    {
        if (MJPEG)
            return true;
        else if (singleScreenMode)
            return true;
        else if (server.getSessionID() != 0)
            return (System.currentTimeMillis()-timeOfRecentRequest)<MesonGLServerInt.SESSION_TIMEOUT;
        else
            return false;
    }

    /**
     * Shrinks the requested size to the window's aspect. For example, a 1920x1080 window and a
     * 1024x768 request give 1024x576. For encoded screencasts it then rounds both sides down to a
     * multiple of TILE_SIZE. Buffers are reallocated only when the size changes, which throws away
     * the previous capture used by comparisons.
     */
    public void setTargetSize(int width, int height, int newFrameNo)
    {
        targetFrameNo=newFrameNo;
        float aspect=(float)this.width/this.height;
        float target=(float)width/height;

        if (target != aspect)
        {
            // Fit the realStage dimensions into the available area in the window.
            // and set the origin accordingly
            if (aspect>target)
                height=(int)(width/aspect);
            else
                width=(int)(height*aspect);
        }
        if (!MJPEG && !singleScreenMode)
        {
            if (width%MesonGLScreenCastDecoder.TILE_SIZE != 0)
                width=(width/MesonGLScreenCastDecoder.TILE_SIZE)*MesonGLScreenCastDecoder.TILE_SIZE;
            if (height%MesonGLScreenCastDecoder.TILE_SIZE != 0)
                height=(height/MesonGLScreenCastDecoder.TILE_SIZE)*MesonGLScreenCastDecoder.TILE_SIZE;
        }
        if (width != targetWidth || height != targetHeight)
        {
            targetWidth=width;
            targetHeight=height;
            pixelBuffers=new int[3][targetWidth*targetHeight];
            zoomPixelBuffers=new int[2][targetWidth/downscale*targetHeight/downscale];
            prevPixels=new int[targetWidth*targetHeight];
            frameImage=new BufferedImage(targetWidth, targetHeight, BufferedImage.TYPE_INT_RGB);
        }
    }

    /**
     * Case-insensitive. An unknown name logs an error and falls back to Primary.
     */
    public void setMode(String mode)
    {
        if (mode.equalsIgnoreCase("Primary"))
            mesonGLApplet.setScreenCastMode(PRIMARY);
        else if (mode.equalsIgnoreCase("Secondary"))
            mesonGLApplet.setScreenCastMode(SECONDARY);
        else if (mode.equalsIgnoreCase("Control"))
            mesonGLApplet.setScreenCastMode(CONTROL);
        else if (mode.equalsIgnoreCase("Dialog"))
            mesonGLApplet.setScreenCastMode(DIALOG);
        else
        {
            System.err.println("Invalid screencast mode: "+mode);
            mesonGLApplet.setScreenCastMode(PRIMARY);
        }
    }

    /**
     * Called by network threads. A frame parked by advance encoding is handed over at once, and
     * the request's size and mode apply to the next frame. Otherwise the request is queued and the
     * thread waits in 250 ms steps, releasing the monitor so render can run. Socket clients get a
     * WAIT_RESPONSE marker on each empty wakeup. An interrupt ends the wait and still returns
     * true.
     */
    public synchronized boolean setRequest(Request consumer)
    throws IOException
    {
        timeOfRecentRequest=System.currentTimeMillis();

        if (ADVANCE_ENCODING && responseBytes != null)
        {
            consumer.responseBytes= responseBytes;
            responseBytes=null;
            setTargetSize(consumer.w, consumer.h, consumer.frameNo);
            setMode(consumer.mode);
            return true;
        }
        requests.add(consumer);
        try
        {
            wait(250);
            while (true)
            {
                if (consumer.responseBytes == null && !MesonApplet.HTTP_TUNNELING)
                    consumer.responseStream.writeLong(MesonGLSocketClient.WAIT_RESPONSE);
                // The request removes itself and encodes a forced frame from the current pixels on
                // this thread.
                if (MesonApplet.CLIENT_IS_iPAD && consumer.responseBytes == null &&
                    sharedBlackboard.getTimeMicros()-consumer.requestTime>500000) // Waited over 0.5 s: encode a frame for this request now
                {
                	requests.removeElement(consumer);
                	consumer.forceIframe=true;
                	new EncodingThread(consumer).run();
                	if (debugLog)
                		System.out.println("******* Forced Z-Frame");
                }
                if (consumer.responseBytes != null)
                    break;
                wait(250);
            }
        }
        catch(InterruptedException ie){};
        return true;
    }

    /**
     * Reads width and height within 10..4096, and corners x0, y0, x1, y1 as fractions that default
     * to 0, 0, 1, 1, scaled by the current window size. For example, x0 0.25 and x1 0.75 at width
     * 1920 give 480..1440. The next render captures and sends one JPEG.
     */
    public synchronized void setSingleScreenRequest(Socket socket, DataOutputStream socketOutput, String [] param)
    {
        float fv;
        singleScreenMode=true;
        int iv=getIntParam(param,"w");
        if (isValidScreenDimension(iv))
            singleWidth=iv;
        iv=getIntParam(param,"h");
        if (isValidScreenDimension(iv))
            singleHeight=iv;
        fv=getFloatParam(param,"x0");
        if (fv == Float.MAX_VALUE)
            fv=0;
        sourceLeft=fv*width;
        fv=getFloatParam(param,"y0");
        if (fv == Float.MAX_VALUE)
            fv=0;
        sourceTop=fv*height;
        fv=getFloatParam(param,"x1");
        if (fv == Float.MAX_VALUE)
            fv=1;
        sourceRight=fv*width;
        fv=getFloatParam(param,"y1");
        if (fv == Float.MAX_VALUE)
            fv=1;
        sourceBottom=fv*height;

        sourceWidth=sourceRight-sourceLeft;
        sourceHeight=sourceBottom-sourceTop;

        singleSocket=socket;
        singleOutput=socketOutput;
    }


    /**
     * Same size range that Request.read enforces.
     */
    private static boolean isValidScreenDimension(int value)
    {
        return value >= 10 && value <= 4096;
    }

    /**
     * Switches rendering to MJPEG with the given size and optional buffer size in kilobytes.
     * prevPixels is zeroed so the first capture is compared against zeros.
     */
    public synchronized void setMJPEGRequest(Socket socket, String [] param)
    {
        int iv=getIntParam(param,"w");
        if (isValidScreenDimension(iv))
            mjpegWidth=iv;
        iv=getIntParam(param,"h");
        if (isValidScreenDimension(iv))
            mjpegHeight=iv;
	      
        int sb=getIntParam(param,"sb");
        if (sb != Integer.MAX_VALUE)
        	MJPEG_BUFFER_SIZE=sb*1024;
        	
        MJPEG=true;
        mjpegSocket=socket;
        MesonApplet.HEADLESS_CLIENT_IS_JAVA_1=true;
        zFrameCount=0;
        currentQuality=lowQuality;
        if (prevPixels != null)
	        Arrays.fill(prevPixels, 0) ;
        if (debugLog)
            System.out.println("MJPEG streaming accepted mjpegSocket="+mjpegSocket+" MJPEG="+MJPEG);
    }

    /**
     * Wakes every waiting setRequest; each one re-checks its own responseBytes.
     */
    private synchronized void wakeConsumer(Request consumer)
    {
        notifyAll();
    }

    /**
     * At most one MJPEG encode runs at a time. Render skips frames while the field is non-null,
     * and the thread clears it when done.
     */
    private void startMjpegThread()
    {
        if (mjpegThread != null)
            return;

        mjpegThread=new Thread(
        new Runnable()
        {
            public void run()
            {
                encodeMjpegFrame();
                mjpegThread=null;
            }
        });
        mjpegThread.start();
    }

    /**
     * Index of the last difference found. The next scan starts there and wraps around, since
     * changes tend to recur near the same place.
     */
    private int scanStart;
    /**
     * An unchanged frame is skipped until frameDelay has passed since the last send, then resent
     * at high quality, after which the delay becomes 10 s. A changed frame goes out at low quality
     * and resets the delay to 1 s. Each frame is written as one multipart part, and a write
     * failure closes the socket and turns MJPEG off.
     */
    private void encodeMjpegFrame()
    {
        if (debugLog)
            System.out.println("encodeMJPEG "+targetWidth+"x"+targetHeight);
        if (mjpegImage == null || mjpegImage.getWidth() != targetWidth || mjpegImage.getHeight() != targetHeight)
            mjpegImage=new BufferedImage(targetWidth, targetHeight, BufferedImage.TYPE_INT_RGB);
        boolean zFrame=true;
        int N=currentPixels.length;
        if (scanStart>=N)
            scanStart=0;
        for (int j=scanStart ; j<N ; j++)
            if (currentPixels[j] != prevPixels[j])
            {
                zFrame=false;
                scanStart=j;
                break;
            }
        if (zFrame)
        {
            for (int j=0 ; j<scanStart ; j++)
                if (currentPixels[j] != prevPixels[j])
                {
                    zFrame=false;
                    scanStart=j;
                    break;
                }
        }
        if (zFrame)
        {
            zFrameCount++;
            if (System.currentTimeMillis()-lastFrameTime>frameDelay)
            {
                currentQuality=highQuality;
                frameDelay=longDelay;
            }
            else
            {
                mouseEventArrived=false;
                stat.setActive(false);
                return;
            }
        }
        else
        {
            zFrameCount=0;
            currentQuality=lowQuality;
            frameDelay=shortDelay;
        }
        stat.setActive(true);
        lastFrameTime=System.currentTimeMillis();
        mjpegImage.setRGB(0,0,targetWidth, targetHeight, currentPixels, 0, targetWidth);
        byte mjpegBytes[]=encoder.encode(mjpegImage,currentQuality, 1041);
        try
        {
            DataOutputStream socketOutput=new DataOutputStream(mjpegSocket.getOutputStream());
/*
HTTP/1.x 200 OK
Content-Type: multipart/x-mixed-replace;boundary=<boundary-name>

--<boundary-name>
Content-type: image/jpeg
Content-Length: 1500

JPEG_data
--<boundary-name>
Content-type: image/jpeg
Content-Length 1800

JPEG_data
--<boundary-name>
... ...
*/
            socketOutput.write(HTTP_Response.doubleNewline);

            socketOutput.write(HTTP_Response.boundary);
            socketOutput.write(HTTP_Response.jpeg);
            socketOutput.write(HTTP_Response.clength);
            socketOutput.write(Integer.toString(mjpegBytes.length).getBytes());
            socketOutput.write(HTTP_Response.doubleNewline);
            socketOutput.write(mjpegBytes);
            stat.addBitsSent(mjpegBytes.length*8,true);
            server.setActive();
            if (debugLog)
                System.out.println(currentQuality+ " quality "+mjpegBytes.length+ " bytes sent");
        }
        catch (Exception x)
        {
            try
            {
                mjpegSocket.close();
            }	  
            catch (IOException ix)
            {
            }
            MJPEG=false;
            x.printStackTrace(System.out);
        }
        // The sent frame becomes the reference for the next comparison. Skipped frames return
        // before this point, but they equal the reference anyway.
        System.arraycopy(currentPixels, 0, prevPixels, 0, currentPixels.length);
    }

    /**
     * Encodes the capture at high quality and writes it as one response. The socket is closed
     * unless tunneling. Single-shot mode ends even when the write fails.
     */
    private void writeSingleScreenshot()
    {
        if (singleImage == null
        || singleImage.getWidth() != targetWidth
        || singleImage.getHeight() != targetHeight)
            singleImage=new BufferedImage(targetWidth, targetHeight, BufferedImage.TYPE_INT_RGB);

        singleImage.setRGB(0,0,targetWidth, targetHeight, currentPixels, 0, targetWidth);

        byte jpegBytes[]=encoder.encode(singleImage, highQuality, 1041);
        try
        {
            server.writeResponse(singleOutput, jpegBytes, "jpg", "screenshot");
            if (!MesonApplet.HTTP_TUNNELING)
            {
                singleOutput.close();
                singleSocket.close();
            }
            stat.addBitsSent(jpegBytes.length*8);
        }
        catch (Exception x)
        {
            x.printStackTrace(System.err);
            if (!MesonApplet.HTTP_TUNNELING)
            {
                try
                {
                    singleOutput.close();
                }
                catch (IOException ix)
                {
                }
                try
                {
                    singleSocket.close();
                }
                catch (IOException ix)
                {
                }
            }
        }
        singleScreenMode=false;
    }

    /**
     * Expects index 0 to be skipped, then name/value pairs from index 1, with a null name after
     * the last pair. For example: {cmd, "x", "10", "y", "20", null}. Names match without regard to
     * case. Returns null when the name is absent.
     */
    public String getParam(String [] param, String name)
    {
        for (int j=1 ; param[j] != null ; j+=2)
        if (param[j].equalsIgnoreCase(name))
            return param[j+1];
        return null;
    }

    /**
     * Integer.MAX_VALUE means missing or unparsable, and callers test for it.
     */
    public int getIntParam(String [] param, String name)
    {
        String value=getParam(param, name);
        if (value == null)
            return Integer.MAX_VALUE;
        try
        {
            return Integer.parseInt(value);
        }
        catch (Exception x)
        {
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Float.MAX_VALUE means missing or unparsable, and callers test for it.
     */
    public float getFloatParam(String [] param, String name)
    {
        String value=getParam(param, name);

        if (value == null)
            return Float.MAX_VALUE;
        try
        {
            return Float.parseFloat(value);
        }
        catch (Exception x)
        {
        }
        return Float.MAX_VALUE;
    }

    /**
     * The argument must be a String. Only "true" turns the keyboard flag on; any other value turns
     * it off.
     */
    public boolean showKeyboard(Object arg)
    {
        String s=(String)arg;
        MesonGLScreenCastEncoder.HEADLESS_KEYBOARD=s.equals("true");
        return true;
    }

    public boolean setKeyboardMode(Object arg)
    {
        return true;
    }

    /**
     * Runs either as a background thread started by render, or through a direct run() call on the
     * caller's thread for headless sessions and forced frames. It collects flags, local mouse
     * position, toolbar status and audio, then compresses currentPixels. The bytes go to the
     * request, or are parked in responseBytes when there is no request.
     */
    class EncodingThread extends Thread
    {
        private Request request;

        EncodingThread(Request request)
        {
            this.request=request;
        }

        public void run()
        {
            // Without a request, encoding only makes sense when the result can be parked for a
            // later request.
            if (request == null && !ADVANCE_ENCODING)
                return;
            if (debugLog)
                System.out.println(sharedBlackboard.getTimeMicros()+" Encoding thread started request = "+request);

            long t=sharedBlackboard.getTimeMicros();
            float mouseRelX=-1;
            float mouseRelY=-1;
            // A held local mouse button is reported as fractions of the window, translated through
            // the projector. -1 means no pointer.
            if (mesonGLApplet.localMouseButtonPressed)
            {
                mouseRelX=(float)mesonGLApplet.localMouseX/width;
                mouseRelY=(float)mesonGLApplet.localMouseY/height;
            }
            if (projector != null && mouseRelX != -1)
            {
                mouseRelX=projector.translateToRemoteX(mouseRelX);
                mouseRelY=projector.translateToRemoteY(mouseRelY);
            }
            int flags=0;
            if (whiteboardMode)
                flags|=MesonGLScreenCastDecoder.WHITEBOARD_MODE_FLAG;
            if (request != null && request.mode.equals("Dialog"))
            {
                if (MesonGLApplet.SCREEN_CAST == PRIMARY)
                    flags|=MesonGLScreenCastDecoder.MODE_CHANGED_FLAG;
            }
            if (MesonApplet.HEADLESS_MODE_START_AUDIO)
            {
                flags|=MesonGLScreenCastDecoder.PLAY_AUDIO_FLAG;
                MesonApplet.HEADLESS_MODE_START_AUDIO=false;
            }
            if (MesonApplet.HEADLESS_MODE && mesonGLApplet.getPdfDocument() != null)
                flags|=MesonGLScreenCastDecoder.PDF_FLAG;
            if (MesonApplet.CLIENT_IS_iPAD)
            {
                if (MesonGLApplet.SCREEN_CAST != NO_SCREENCAST && request != null && request.scale > 1)
                    flags|=MesonGLScreenCastDecoder.ZOOMED_RECT_FLAG;
            }
            byte[] xmlToAttach=null;
            if (mesonGLApplet.getProjector() != null)
            {
                String xml=mesonGLApplet.getProjector().getToolbarStatusXML(true);
                if (xml != null)
                {
                    xmlToAttach=xml.getBytes();
                    flags|=MesonGLScreenCastDecoder.XML_FLAG;
                }
            }
            Request changedRequest=null;
            if (smartZoomActive)
            {
                flags|=MesonGLScreenCastDecoder.SMART_ZOOM_FLAG;
                changedRequest=request;
            }
            // Locks the server so that frameNo, the encoder, the request queue and responseBytes
            // change together with setRequest.
            synchronized (thisRemoteServer)
            {
                byte[] audioBytesToAttach=null;
                MesonSoundStreamServer currentSoundStreamServer=MesonSoundStreamServer.getCurrentSoundStreamServer();
                long timeStamp;
                if (currentSoundStreamServer != null)
                {
                    timeStamp=currentSoundStreamServer.getMicrosecondPosition();
                    audioBytesToAttach=currentSoundStreamServer.getAudioData();
                    if (audioBytesToAttach != null)
                        flags|=MesonGLScreenCastDecoder.AUDIO_DATA_FLAG;
                }
                else
                    timeStamp=sharedBlackboard.getTimeMicros();

                // && binds tighter than ||: a request for frame -1, or a positive startup
                // countdown, forces an I-frame.
                boolean forceIframe=request != null && request.frameNo == -1 || FIRST_FRAME > 0;
                if (FIRST_FRAME == 1)
                    encoder.resetQualityMap();
                byte[] encoded=encoder.encode(currentPixels, width, height, targetWidth, targetHeight,
                        ++frameNo, forceIframe, request != null ? request.forceIframe : false,
                        mouseRelX, mouseRelY, flags, server.getSessionID(), timeStamp,
                        audioBytesToAttach, xmlToAttach, changedRequest, request);
                if (MesonApplet.HTTP_TUNNELING)
                    cacheFrame(frameNo, encoded);
                FIRST_FRAME--;
                // A frame encoded ahead of time goes to the oldest queued request if there is one;
                // otherwise it is parked for setRequest.
                if (request == null && !requests.isEmpty())
                {
                    request=(Request)requests.firstElement();
                    requests.removeElement(request);
                }
                if (request != null)
                {
                    request.responseBytes=encoded;
                    if (debugLog)
                        System.out.println(sharedBlackboard.getTimeMicros()
                        +" Encoding thread writes request.responseBytes frameNo="+frameNo
                        +" length="+(request == null ? responseBytes.length : request.responseBytes.length));
                }
                else
                {
                    responseBytes=encoded;
                    if (debugLog)
                        System.out.println(sharedBlackboard.getTimeMicros()
                        +" Encoding thread writes responseBytes frameNo="+frameNo
                        +" length="+(request == null ? responseBytes.length : request.responseBytes.length));
                }
            }
            // Counts frames since the last I-frame and consecutive unchanged frames, using the
            // type the encoder reports for the frame just made.
            if (encoder.getFrameType().equals("I"))
                frameCountSinceIFrame=0;
            else
                frameCountSinceIFrame++;
            if (encoder.getFrameType().equals("Z"))
                zFrameCount++;
            else
            {
                zFrameCount=0;
                if (firstZFrameTime > 0)
                    firstZFrameTime=0;
            }
            if (request != null)
            {
                if (debugLog)
                    System.out.println(sharedBlackboard.getTimeMicros()
                    +" Encoding thread notifies Cunsumers frameNo="+frameNo);
                wakeConsumer(request);
            }
            // Clearing this lets render capture the next frame. lastEncodeTime holds when this
            // encode started, in microseconds.
            encoderThread=null;
            lastEncodeTime=t;
            if (debugLog)
                System.out.println(sharedBlackboard.getTimeMicros()
                +" Encoding thread ended frameNo="+frameNo
                +" length="+(request == null ? responseBytes.length : request.responseBytes.length));
        }
    }
}
