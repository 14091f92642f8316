package com.brivorio.meson.gl.remote;

import com.brivorio.meson.Blackboard;
import com.brivorio.meson.gl.MesonGLApplet;

import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.Vector;

import javax.media.opengl.GL;

/**
 * All state is static, so there is one depth map and one pinch gesture per process.
 */
public class MesonGLZoom3D
{
	public static boolean VSTREAM=false;
	
	private static final long depthMapIntervalMs = 250;
	/**
	 * In normalized 0..1 coordinates, like the rectangles.
	 */
	private static float margin = 0.025f;
	
	private static int gridWidth = 60;
	private static int gridHeight = 34;
	
	private static float[]	depthRow;
	private static byte[] depthFlags;
	private static byte[] previousDepthFlags;
	private static int[] depthScratch;

	private static long lastEncodeTime;
	private static boolean depthMapAvailable;
	private static boolean depthMapChanged;

	private static double zoomStartDist;
	private static double zoomCenterX;
	private static double zoomCenterY;
	private static double startScale;
	private static double startCx;
	private static double startCy;
	private static double referenceScale = -1;
	private static double lastScale;
	private static double minFov;
	private static double degToRad = Math.PI/180;

	private static Vector rectangles = new Vector();

	static public void clear()
	{
		rectangles.clear();
	}

	/**
	 * Rectangles use normalized coordinates with y pointing down. Only rectangles under 0.05 in
	 * both width and height are dropped; kept ones grow by margin on every side.
	 */
	static public void add(float minX, float minY, float maxX, float maxY)
	{
		// Reject rectangles that are too small.
		if (maxX-minX<2*margin && maxY-minY<2*margin)
			return;
		rectangles.add(new FloatRectangle(minX-margin,minY-margin,maxX+margin,maxY+margin));
	}

	static public boolean inside2DImage(float x, float y)
	{
		for (int i=0; i<rectangles.size(); i++)
		{
			FloatRectangle r = (FloatRectangle)rectangles.elementAt(i);
			if (x>=r.minX && x<=r.maxX && y>=r.minY && y<=r.maxY) 
				return true;
		}
		return false;
	}
	
	/**
	 * Samples a 60x34 grid over the requested area and flags cells whose depth is not 1 and that
	 * lie outside every 2D image. It runs at most every 250 ms, but availability is set even when
	 * skipped.
	 */
	static public void encodeDepthMap(Blackboard blackboard, GL gl, int width, int height, MesonGLRenderServer.Request request)
	{
		depthMapAvailable = true;
		// We don't generate the depth map too frequently. 
		if (System.currentTimeMillis()-lastEncodeTime<depthMapIntervalMs)
			return;
		// Buffers are rebuilt only when the width changes; the grid size is fixed.
		if(depthRow == null || width!=depthRow.length) {
			depthRow = new float[width];
			depthFlags = new byte[gridWidth*gridHeight];

			previousDepthFlags = new byte[gridWidth*gridHeight];
			depthScratch = new int[gridWidth*gridHeight];
		}
		
		gl.glReadBuffer(MesonGLApplet.BACK_BUFFER);

		//
		// Compute the source rectangle within the depth map.
		// 

		// Full frame.
		float fx0 = 0f;
		float fy0 = 0f;
		float fw = 1f;
		float fh = 1f;

		// Client-side rectangle.
		if (request.scale>1)
		{
			fx0 = (float)request.rect.x / width;
			fy0 = (float)request.rect.y / height;
			fw = (float)request.rect.width / width;
			fh = (float)request.rect.height / height;
		}

		// Depth map intervals.
		final float STEP_X = fw/gridWidth;
		final float STEP_Y = fh/gridHeight;

		//
		// Compute the depth map.
		// 

		int index = 0;

		// Iterate over vertical lines.
		for (float fy=(1f-fy0)-STEP_Y/2f; fy>=(1.0-(fy0+fh)); fy-=STEP_Y)
		{
			int y = (int)(fy*height);

			// Sample depth pixels.
			gl.glReadPixels(0, y, width, 1, GL.GL_DEPTH_COMPONENT, GL.GL_FLOAT, FloatBuffer.wrap(depthRow));

			// Iterate over horizontal lines.
			for (float fx=fx0+STEP_X/2f; fx<fx0+fw; fx+=STEP_X)
			{
				// Sample depth.
				int x = (int)(fx*width);
				if (depthRow[x]!=1f && !inside2DImage(fx, 1f-fy))
				{
					depthFlags[index++] = 1;
				}
				else
					depthFlags[index++] = 0;
			}
		}

		// Compare with previous depth flags and update the change flag.
		if (!depthMapChanged)
			for (int i=0; i<index; i++)
			{
				if (depthFlags[i]!=previousDepthFlags[i])
					depthMapChanged = true;
				previousDepthFlags[i] = depthFlags[i];
			}
		lastEncodeTime = System.currentTimeMillis();
	}

	static public void disable()
	{
		depthMapAvailable = false;
		referenceScale = -1;
	}

	/**
	 * Zeroed so the next encode flags a change if any cell is set.
	 */
	static public void resetDepthMap()
	{
		if (previousDepthFlags!=null)
			Arrays.fill(previousDepthFlags, (byte)0);
	}

	static public boolean isDepthMapAvailable()
	{
		return depthMapAvailable;
	}

	static public boolean isDepthMapChanged()
	{
		if (!depthMapAvailable)
			return false;
		return depthMapChanged;	
	}

	static public int getNX()
	{
		return gridWidth;
	}

	static public int getNY()
	{
		return gridHeight;
	}

	/**
	 * Cell i goes to bit i&7 of byte i>>3: 2040 cells pack into 255 bytes. Reading clears the
	 * change flag. encodeDepthMap() must have run first.
	 */
	static public byte[] getPackedDepthMap()
	{
		// Pack the array into as few bytes as possible.
		int len = depthFlags.length/8;
		if (depthFlags.length%8!=0)
			len++;

		byte[] packed = new byte[len];
		for (int i=0; i<depthFlags.length; i++)
			if (depthFlags[i]==1)
			{
				int byteIndex = i>>3;
				int bitIndex = i&7;
				packed[byteIndex] |= 1<<bitIndex;
			}

		depthMapChanged = false;

		return packed;
	}


	/**
	 * Start records the finger distance, midpoint and the view's scale and center. Later calls
	 * scale by the distance ratio, e.g. 100 to 150 apart with start scale 2 gives 3.
	 */
	static public void zoom(Blackboard blackboard, boolean start, float x0, float y0, float x1, float y1)
	{
		if (start)
		{
			zoomStartDist = Math.sqrt((x0-x1)*(x0-x1)+(y0-y1)*(y0-y1));
			zoomCenterX = (x0+x1)/2f;
			zoomCenterY = (y0+y1)/2f;
			// The Double class is looked up once and cached in doubleClass.
			startScale = ((Double)blackboard.getGlobal("View.3d.scale", doubleClass != null ? doubleClass : (doubleClass = MesonGLZoom3D.findClass("java.lang.Double")))).doubleValue();
			startCx = ((Double)blackboard.getGlobal("View.3d.cx", doubleClass != null ? doubleClass : (doubleClass = MesonGLZoom3D.findClass("java.lang.Double")))).doubleValue();
			startCy = ((Double)blackboard.getGlobal("View.3d.cy", doubleClass != null ? doubleClass : (doubleClass = MesonGLZoom3D.findClass("java.lang.Double")))).doubleValue();

			// The reference scale is the start scale of the first zoom since the last disable().
			if (referenceScale==-1)
				referenceScale = startScale;
			lastScale = startScale;

			minFov = ((Double)blackboard.getGlobal("View.3d.minFOV", doubleClass != null ? doubleClass : (doubleClass = MesonGLZoom3D.findClass("java.lang.Double")))).doubleValue();
		}
		else
		{
			double currentDist = Math.sqrt((x0-x1)*(x0-x1)+(y0-y1)*(y0-y1));
			double currentScale = currentDist/zoomStartDist*startScale;

			// Don't let the scale drop below the reference scale.
			if (currentScale<referenceScale)
				currentScale = referenceScale;

			// If the scale would result in a FOV that is smaller than the 
			// minimum FOV, use the last scale.
			double fov = 2.0/degToRad * Math.atan(0.5/currentScale);

			if (VSTREAM) {
				if (fov < minFov / 2) // In the case of vstream, we revert back to the previous scale when the new scale goes beyond half of the min fov
					currentScale = lastScale; 
			} else {
				if (fov < minFov)
					currentScale = lastScale;	
			}

			// Offset the center so that the pinch midpoint follows the fingers.
			double initXafterZoom = startCx+(zoomCenterX-startCx)*currentScale/startScale;
			double initYafterZoom = startCy+(zoomCenterY-startCy)*currentScale/startScale;

			{
				double cx = startCx-(initXafterZoom-(x0+x1)/2f);
				double cy = startCy-(initYafterZoom-(y0+y1)/2f);

				blackboard.setGlobal("View.3d.desiredScale", new Double(currentScale));
				blackboard.setGlobal("View.3d.desiredCx", new Double(cx));
				blackboard.setGlobal("View.3d.desiredCy", new Double(cy));
			}

			// Switch mode depending on whether this is an increase or decrease of scale.
			if (currentScale>startScale)
				blackboard.setGlobal("Scene.3d.mode", "_MOVE");
			else
				blackboard.setGlobal("Scene.3d.mode", "_ROTATE");

			lastScale = currentScale;		
		}	
	}

	static public void reset(Blackboard blackboard)
	{
		double maxFOV = ((Double)blackboard.getGlobal("View.3d.maxFOV", doubleClass != null ? doubleClass : (doubleClass = MesonGLZoom3D.findClass("java.lang.Double")))).doubleValue();
		// Inverse of the fov formula in zoom(): a max FOV of 90 gives 0.5.
		double desiredScale = 0.5/Math.tan(maxFOV*degToRad/2);

		blackboard.setGlobal("View.3d.desiredScale", new Double(desiredScale));

		blackboard.setGlobal("View.3d.desiredCx", new Double(0.5));
		blackboard.setGlobal("View.3d.desiredCy", new Double(0.5));

		blackboard.setGlobal("Scene.3d.mode", "_ROTATE");

	}

	static Class doubleClass; 

	/**
	 * A missing class becomes NoClassDefFoundError, thrown unchecked through rethrow().
	 */
	static Class findClass(String className)
	{

		try
		{
			try
			{
				return Class.forName(className);
			}
			catch (ClassNotFoundException e)
			{
				throw new NoClassDefFoundError().initCause(e);
			}
		}
		catch (Throwable t)
		{
			throw rethrow(t);
		}
	}

	/**
	 * The cast to T is erased, so any throwable passes through without a checked declaration.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T
	{
		throw (T)x;
	}
}
