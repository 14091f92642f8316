package com.brivorio.compress.image;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.AreaAveragingScaleFilter;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.lang.reflect.Method;
import java.util.Hashtable;

/**
 * An image scale filter. It obtains the source pixels either as a one
 * dimensional array of RGB pixels with a width and a height, or from an
 * ImageProducer, and applies an area-averaging algorithm. The result
 * is produced by the getFilteredPixels(int, int) method.
 */
public class FastAreaAveragingFilter implements ImageConsumer, ImageProducer {

	/**
	 * These custom hint bits lie above the standard ImageConsumer hint values (1 through 16), so
	 * they can be passed through setHints together with them.
	 */
	public static int HAS_ALPHA = 16384;
	private static int PASS_THROUGH_FLAG = 32768;
	public static int PREMULTIPLIED = 65536;
	public static int MULTI_STATE = 131072;

	// Fixed-point parameters: coordinates carry fracBits fractional bits,
	// accumulated channel sums are scaled by 2*fracBits.
	private int fracBits = 10;
	/**
	 * With fracBits 10: fixedOne is 1024, fracMask is 1023 and accumShift is 20.
	 */
	private int accumShift = 2*fracBits;
	private int fixedOne = 1<<fracBits;
	private int fixedArea = fixedOne*fixedOne;
	private int fracMask = fixedOne-1;

	/**
	 * Source pixels in ARGB, row-major with stride srcWidth.
	 */
	private int[] srcPixels;

	private int srcWidth;	// The dimensions of the original image
	private int srcHeight;
	private boolean srcHasAlpha;
	private boolean srcPremultiplied;
	private boolean needsAlphaRetry;
	private boolean keepPremultiplied;

	// Results and work buffers
	private int[] dstPixels;

	private int dstWidth;		// The dimensions of the area-averaged image.
	private int dstHeight;
	private int threadCount = 1;
	/**
	 * A zero-filled row of length dstWidth*channels. It must be reallocated whenever the width or
	 * the channel count changes.
	 */
	private int[] carryRow;

	private ImageProducer producer;
	private ImageConsumer consumer;
	private boolean productionReady;
	private boolean passThrough;
	private boolean multiState;
	
	public static ColorModel COLOR_MODEL = ColorModel.getRGBdefault();
	
	private boolean timingEnabled = false;
	
	private int channels = 3;

	/**
	 * A constructor, which obtains the pixels of an image as a one 
	 * dimensional array of RGB pixels and the width and height. It scales
	 * the pixels using an area-averaging algorithm.
	 *
	 * @param   pix         the RGB pixels
	 * @param   srcWidth    the width in pixels
	 * @param   srcHeight   the height in pixels
	 */
	public FastAreaAveragingFilter(int[] pix, int srcWidth, int srcHeight) {
		this(pix,srcWidth,srcHeight,false,false,false);
	}

	public FastAreaAveragingFilter(int[] pix, int srcWidth, int srcHeight, boolean hasAlpha, boolean isPremultiplied, boolean keepPremultiplied) {
		srcPixels = pix;
		this.srcWidth = srcWidth;
		this.srcHeight = srcHeight;
		this.srcHasAlpha = hasAlpha;
		this.srcPremultiplied = isPremultiplied;
		this.keepPremultiplied = keepPremultiplied;

		// Use one filter thread per available processor
		try {				
			// A failure to query the processor count leaves threadCount at 1.
			Method m = ((runtimeClassCache == null) ? (runtimeClassCache = loadClass("java.lang.Runtime")) : runtimeClassCache).getMethod("availableProcessors");
			threadCount = ((Integer)m.invoke(Runtime.getRuntime(),new Object[]{})).intValue();
		} catch (Exception e) {}

		// Pixels supplied directly need no production.
		productionReady = true;
	}

	/**
	 * Creates a filter that obtains its source pixels from the given
	 * producer. The pixels can thereafter be accessed by the
	 * getFilteredPixels(int, int) method.
	 *
	 * @param   producer   the source of the image pixels
	 */
	public FastAreaAveragingFilter(ImageProducer producer) {
		this(producer,false);
	}
	
	public FastAreaAveragingFilter(ImageProducer producer, boolean keepPremultiplied) {
		this.producer = producer;
		this.keepPremultiplied = keepPremultiplied;
	}

	public FastAreaAveragingFilter(ImageProducer producer, int dstWidth, int dstHeight) {
		this(producer,dstWidth,dstHeight,false);
	}
	
	public FastAreaAveragingFilter(ImageProducer producer, int dstWidth, int dstHeight, boolean keepPremultiplied) {
		this.producer = producer;
		this.dstWidth = dstWidth;
		this.dstHeight = dstHeight;
		this.keepPremultiplied = keepPremultiplied;
	}

	/**
	 * Interrupts are swallowed; this waits until markReady is called.
	 */
	private synchronized void waitForReady() {
		while (!productionReady) {
			try {
				wait();
			} catch (InterruptedException ignore) {
			}
		}
	}

	private synchronized void markReady() {
		productionReady = true;
		notifyAll();
	}

	/**
	 * Gets the pixel width of this image.
	 * @return  the pixel width of this image
	 */
	public int getWidth() {
		return dstWidth;
	}

	/**
	 * Gets the pixel height of this image.
	 * @return  the pixel height of this image
	 */
	public int getHeight() {
		return dstHeight;
	}

	/**
	 * Gets a one dimensional array of filtered RGB colors at the
	 * current destination size.
	 * @return  the one dimensional array of filtered pixels
	 */
	public int[] getFilteredPixels() {
		return getFilteredPixels(dstWidth,dstHeight);
	}
	
	/**
	 * Gets a one dimensional array of filtered RGB colors at an
	 * indicated size.
	 * @param   dstWidth    the width of the resulting pixels
	 * @param   dstHeight   the height of the resulting pixels
	 * @return  the one dimensional array of filtered pixels
	 */
	public int[] getFilteredPixels(int dstWidth, int dstHeight) {
		long startTime = 0;

		// A zero-area request returns a new empty array and leaves the filter's state unchanged.
		if (dstWidth*dstHeight == 0) return new int[0];

		// A repeated request for the same size returns the same array, which callers then share.
		if (dstPixels != null && this.dstWidth == dstWidth && this.dstHeight==dstHeight) return dstPixels;
		carryRow = null;

		if (timingEnabled) {
			startTime = (long)HighResTimer.getTimeMicros();
		}

		// Production runs only once. This call blocks until imageComplete has been received.
		if (!productionReady) {
			producer.startProduction(this);
			waitForReady();
		}

		boolean ok = true;

		dstPixels = new int[dstWidth*dstHeight];

		// filter and emitRow read these fields, so they must be set before filtering.
		this.dstWidth = dstWidth;
		this.dstHeight = dstHeight;

		// An empty source yields an all-zero destination array.
		if (srcWidth*srcHeight == 0) return dstPixels;

		// down-scale
		if (dstWidth <= srcWidth && dstHeight <= srcHeight) {
			do { // only repeats if alpha now needed
				int j;

				// Small outputs are filtered on the calling thread alone.
				if (threadCount == 1 || dstHeight < 128) {
					filter(0,dstHeight-1);
				} else {	
					Thread[] workers = new Thread[threadCount-1];

					for (j=0;j<threadCount;++j) {
						// Rows are split evenly. For 300 rows and 4 threads the ranges are 0-74,
						// 75-149, 150-224 and 225-299.
						final int yStart = j*dstHeight/threadCount;
						final int yEnd = ((j+1)*dstHeight/threadCount)-1;
						// The calling thread filters the last range itself, which is why workers has
						// only threadCount-1 slots.
						if (j == threadCount-1) {
							filter(yStart,yEnd);
						} else {
							workers[j] = new Thread() 
							{
								private int startRow=yStart;
								private int endRow=yEnd;
								public void run() {
									filter(startRow,endRow);
								}
							};
							workers[j].start();
						}
					}
					
					// All workers must finish before the retry flag is read. Interrupts are
					// ignored.
					for (j=0;j<threadCount-1;++j) {
						try {
							workers[j].join();
						} catch (InterruptedException e) {}
					}
				}

				// A retry is needed only if some thread found non-opaque pixels while alpha was
				// off. carryRow is cleared so it is reallocated at the new four-channel size.
				ok = !needsAlphaRetry || srcHasAlpha;
				if (!ok) {
					srcHasAlpha = true;
					carryRow = null;
				}
			} 
			while(!ok);
		} else {
			// do up-scale
			keepPremultiplied = false;
			// This path is taken if either dimension grows, and it reads from producer, or from
			// the source pixels when there is no producer.
			// PixelGrabber fills dstPixels in the default non-premultiplied RGB model, which is
			// why keepPremultiplied was cleared.
			Image upscaled = Toolkit.getDefaultToolkit().createImage(new FilteredImageSource((producer != null) ? producer : new MemoryImageSource(srcWidth,srcHeight,srcPixels,0,srcWidth), new AreaAveragingScaleFilter(dstWidth,dstHeight)));
			PixelGrabber pg = new PixelGrabber(upscaled,0,0,dstWidth,dstHeight,dstPixels,0,dstWidth);
			try {
				// A failed grab is only printed, and the array is returned as it is.
				pg.grabPixels();
			} catch (Exception ex) {
				ex.printStackTrace(System.err);
			}
		}

		if (timingEnabled) {
			System.out.println("FastAreaAveragingFilter " + srcWidth + "x"+srcHeight+" -> "+dstWidth+"x"+dstHeight+" time=" + ((long)HighResTimer.getTimeMicros() - startTime));
		}
		
		return dstPixels;
	}

	public void filter(int dstYstart, int dstYend) {
		int srcX0, srcY0, srcX1, srcY1;
		int srcPixelWidth, srcPixelHeight;
		int srcPixelWidthFrac, srcPixelHeightFrac;
		int srcPixelWeight;
		int xFrac, yFrac;
		int lastGeneratedRow = -1;

		if (srcHasAlpha) {
			// channels only ever changes from 3 to 4, and all threads read the same srcHasAlpha,
			// so they agree on the row layout.
			channels = 4;
		}

		int[] currRow;
		int[] nextRow;

		// These buffers belong to this call. emitRow writes only row y of dstPixels, so threads
		// with separate row ranges never overlap.
		currRow = new int[dstWidth*channels];
		nextRow = new int[dstWidth*channels];

		if (carryRow == null) {
			carryRow = new int[dstWidth*channels];
		}

		// Size of one source pixel in destination units, with fracBits fractional bits; the
		// remainder is kept in thousandths. For 300 to 100 pixels: 100*1024/300 = 341 and the
		// fraction is 341333 % 1000 = 333, so roughly every third pixel the end edge grows by one
		// unit.
		srcPixelWidth  = (dstWidth * fixedOne) / srcWidth;
		srcPixelHeight = (dstHeight * fixedOne) / srcHeight;
		srcPixelWidthFrac = (int) (((((long) dstWidth * fixedOne) * 1000) / srcWidth)%1000);
		srcPixelHeightFrac = (int) (((((long) dstHeight * fixedOne) * 1000) / srcHeight)%1000);
		// The area of a source pixel that lies wholly inside one destination pixel, in units of
		// 2^20. The pieces covering one destination pixel add up to about 2^20, so shifting right
		// by accumShift gives the average. At 3:1 that is 9*341*341 = 1046529 plus the fractional
		// carries.
		srcPixelWeight = srcPixelWidth*srcPixelHeight;

		int y0 = 0, y1 = 0;
		int a = 0xff;

		xFrac = yFrac = 0;

		srcY0 = 0;
		srcY1 = srcPixelHeight - 1;

		for (int y=0;y<srcHeight;++y) {
			// Increment the next ending edge by fraction as necessary
			if (yFrac >= 1000) {
				srcY1++;
				yFrac -= 1000;
			}

			xFrac = 0;
			y0 = srcY0 >> fracBits;
			y1 = srcY1 >> fracBits;

			if (y0 > dstYend) break;
			// Rows above this thread's range are skipped. The edges must still advance exactly as
			// at the bottom of the loop, or this thread's edges would drift from those of the
			// other threads.
			if (y1 < dstYstart) {
				srcY0 = srcY1+1;
				srcY1 = srcY0 + srcPixelHeight - 1;
				yFrac += srcPixelHeightFrac;
				continue;
			}

			// h0 is the part of the source row in destination row y0, and h1 the part in y1. For
			// srcY0 = 1000 and srcY1 = 1340: h0 = 1024 - 1000 = 24 and h1 = 316 + 1 = 317, and 24
			// + 317 = 341. This relies on a source pixel spanning at most two destination rows,
			// which holds only when down-scaling.
			int h0 = fixedOne - (srcY0 & fracMask);
			int h1 = (srcY1 & fracMask) + 1;

			srcX0 = 0;
			srcX1 = srcPixelWidth - 1;

			int offset = y*srcWidth;

			int p;

			for (int x=0;x<srcWidth;++x) {
				// Increment the next ending edge by fraction as necessary
				if (xFrac >= 1000) {
					srcX1++;
					xFrac -= 1000;
				}

				p = srcPixels[offset+x];

				int r = (p>>16)&0xff;
				int g = (p>>8)&0xff;
				int b = p&0xff;

				a = (p>>>24);

				if (srcHasAlpha) {
					if (a != 0xff && !srcPremultiplied) { // premultiply
						// (a+1)>>8 approximates division by 255: a = 0 gives 0, and a = 255 never
						// reaches here.
						r = (r*(a+1))>>8;
						g = (g*(a+1))>>8;
						b = (b*(a+1))>>8;
					}
				} else {
					// The source was declared opaque but isn't. The whole pass is abandoned, and
					// getFilteredPixels repeats it with four channels.
					if (a != 0xff) {
						needsAlphaRetry = true;
						return;
					}
				}

				/*
				 * The source pixel covers an area of the destination that
				 * may span two destination columns and two destination rows.
				 * Add each covered portion, weighted by its area, into the
				 * accumulators of the current and the next row.
 				 */

				int x0 = srcX0 >> fracBits;
				int x1 = srcX1 >> fracBits;

				if (x0 == x1) { // source pixel lies within one destination column
					if (y0 == y1) {
						int ind = channels*x0;
						currRow[ind] += r*srcPixelWeight;
						currRow[ind+1] += g*srcPixelWeight;
						currRow[ind+2] += b*srcPixelWeight;
						if (srcHasAlpha) currRow[ind+3] += a*srcPixelWeight;
					} else {
						int weight = srcPixelWidth*h0;
						int ind = channels*x0;
						currRow[ind] += r*weight;
						currRow[ind+1] += g*weight;
						currRow[ind+2] += b*weight;
						if (srcHasAlpha) currRow[ind+3] += a*weight;

						weight = srcPixelWidth*h1;
						nextRow[ind] += r*weight;
						nextRow[ind+1] += g*weight;
						nextRow[ind+2] += b*weight;
						if (srcHasAlpha) nextRow[ind+3] += a*weight;
					}
				} else {
					if (y0 == y1) {
						int w0 = fixedOne - (srcX0 & fracMask);
						int weight = srcPixelHeight*w0;
						int ind = channels*(x0);
						currRow[ind] += r*weight;
						currRow[ind+1] += g*weight;
						currRow[ind+2] += b*weight;
						if (srcHasAlpha) currRow[ind+3] += a*weight;

						int w1 = (srcX1 & fracMask) + 1;
						weight = srcPixelHeight*w1;
						ind = channels*(x1);
						currRow[ind] += r*weight;
						currRow[ind+1] += g*weight;
						currRow[ind+2] += b*weight;
						if (srcHasAlpha) currRow[ind+3] += a*weight;
					} else {
						int w0 = fixedOne - (srcX0 & fracMask);
						int weight = w0*h0;
						int ind0 = channels*x0;
						currRow[ind0] += r*weight;
						currRow[ind0+1] += g*weight;
						currRow[ind0+2] += b*weight;
						if (srcHasAlpha) currRow[ind0+3] += a*weight;

						int w1 = (srcX1 & fracMask) + 1;
						weight = w1*h0;
						int ind1 = channels*x1;
						currRow[ind1] += r*weight;
						currRow[ind1+1] += g*weight;
						currRow[ind1+2] += b*weight;
						if (srcHasAlpha) currRow[ind1+3] += a*weight;

						weight = w0*h1;
						nextRow[ind0] += r*weight;
						nextRow[ind0+1] += g*weight;
						nextRow[ind0+2] += b*weight;
						if (srcHasAlpha) nextRow[ind0+3] += a*weight;

						weight = w1*h1;
						nextRow[ind1] += r*weight;
						nextRow[ind1+1] += g*weight;
						nextRow[ind1+2] += b*weight;
						if (srcHasAlpha) nextRow[ind1+3] += a*weight;
					}
				}

				srcX0 = srcX1+1;
				srcX1 = srcX0 + srcPixelWidth - 1;
				xFrac += srcPixelWidthFrac;
			}

			// True once this source row's bottom edge reaches the next destination row, so row y0
			// can receive no more contributions.
			if ((srcY1+1)>>fracBits > y0) {
				// The current destination row is complete: write it out
				// (if it belongs to this thread's range), then make the
				// next row current and clear the new next row.

				if (y0 >= dstYstart) { 
					emitRow(y0,currRow);
				}

				lastGeneratedRow = y0;

				int[] temp;

				// swap buffers
				temp = currRow;
				currRow = nextRow;
				nextRow = temp;

				// re-init next row
				System.arraycopy(carryRow,0,nextRow,0,carryRow.length);
			}

			srcY0 = srcY1+1;
			srcY1 = srcY0 + srcPixelHeight - 1;
			yFrac += srcPixelHeightFrac;
		}

		// The rounded-down pixel height can leave the last destination row unfinished when the
		// loop ends. With dstHeight 1, lastGeneratedRow stays -1 and row 0 is emitted here.
		if (lastGeneratedRow == dstHeight-2)
			emitRow(dstHeight-1,currRow);
	}

	private void emitRow(int y, int[] row) {
		int offset = y*dstWidth;

		if (srcHasAlpha) {
			if (srcPremultiplied) {
				for (int x=0;x<dstWidth;++x) {
					int ind;
					// A premultiplied source yields premultiplied output, with the channels stored
					// as averaged.
					dstPixels[offset+x] = ((row[(ind = (channels*x))]>>accumShift)<<16) |
						((row[ind+1]>>accumShift)<<8) | (row[ind+2]>>accumShift) |
						((row[ind+3]>>accumShift)<<24);
				}
			} else {
				for (int x=0;x<dstWidth;++x) {
					int ind;
					int r = row[(ind = (channels*x))]>>accumShift;
					int g = row[ind+1]>>accumShift;
					int b = row[ind+2]>>accumShift;
					int a = row[ind+3]>>accumShift;

					// undo the premultiplication
					if (!keepPremultiplied && a != 255 && a != 0) {
						r = (r*255)/a;
						if (r > 255) r = 255;
						g = (g*255)/a;
						if (g > 255) g = 255;
						b = (b*255)/a;
						if (b > 255) b = 255;
					}

					dstPixels[offset+x] = (a<<24)|(r<<16)|(g<<8)|b;
				}
			}
		} else {
			for (int x=0;x<dstWidth;++x) {
				int ind;
				// An opaque source always produces alpha 0xff.
				dstPixels[offset+x] = 0xff000000 | ((row[(ind = (channels*x))]>>accumShift)<<16) |
					((row[ind + 1]>>accumShift)<<8) | (row[ind + 2]>>accumShift);
			}
		}
	}

	/**
		* The <code>imageComplete</code> method is part of the 
		* <code>ImageConsumer</code> interface which gets information
		* from the <code>ImageProducer</code>.  This method notifies
		* the filter that the source image construction is complete.
		*
		* @param status  	the status of image construction 
		*
		* @see java.awt.image.ImageConsumer#imageComplete(int)
		*/
	public void imageComplete(int status) {
		markReady();
	}

	/**
		* The <code>setColorModel</code> method is part of the 
		* <code>ImageConsumer</code> interface. The color model is
		* ignored here; each <code>setPixels</code> call carries its own.
		* 
		* @param model  the color model of the source image 
		*
		* @see java.awt.image.ImageConsumer#setColorModel(ColorModel)
		*/
	public void setColorModel(ColorModel model) {
	}
	
	/**
		* The <code>setDimensions</code> method is part of the 
		* <code>ImageConsumer</code> interface which gets information
		* from the <code>ImageProducer</code>.  This method gets the dimensions
		* of the source image.
		*
		* @param width  the source image width
		* @param height  the source image height
		*
		* @see java.awt.image.ImageConsumer#setDimensions(int, int)
		*/
	public void setDimensions(int width, int height) {
		srcWidth = width;
		srcHeight = height;
		
		// setPixels stores rows with stride srcWidth, so this must arrive before any pixels.
		srcPixels = new int[srcWidth*srcHeight];
	}

	/**
		* The <code>setHints</code> method is part of the 
		* <code>ImageConsumer</code> interface which gets information
		* from the <code>ImageProducer</code>.  This method sets flags
		* indicating various properties of the source image.
		*
		* @param hintflags  	Integer which contains the flags specified above.
		* @see   java.awt.image.ImageConsumer#setHints(int)
		*/
	public void setHints(int hintflags) {
		// Flags are only ever set, never cleared.
		if ((hintflags & PASS_THROUGH_FLAG) != 0) passThrough = true;
		if ((hintflags & HAS_ALPHA) != 0) srcHasAlpha = true;
		if ((hintflags & PREMULTIPLIED) != 0) srcPremultiplied = true;
		if ((hintflags & MULTI_STATE) != 0) multiState = true;
	}

	/**
		* The <code>setPixels</code> method is part of the 
		* <code>ImageConsumer</code> interface which gets information
		* from the <code>ImageProducer</code>.  This method delivers
		* a set of pixels in the specified <code>ColorModel</code>
		* as an array of bytes, which are converted into the source image.
		*
		* @param srcX  the x-coordinate of the pixel rectangle
		* @param srcY  the y-coordinate of the pixel rectangle
		* @param w  the width of the pixel rectangle
		* @param h  the height of the pixel rectangle
		* @param model  the specified <code>ColorModel</code>
		* @param pixels  the array of <code>byte</code> containing the colormap index
		* @param srcOff  the offset into the array
		* @param srcScan  the scan size
		*
		* @see java.awt.image.ImageConsumer#setPixels(int, int, int, int, ColorModel, byte[], int, int)
		*/
	public void setPixels(int srcX, int srcY, int w, int h, ColorModel model, byte pixels[], int srcOff, int srcScan) {
		int x = srcX;
		int y = srcY;

		for (;y<srcY+h;++y) {
			if (y >= srcHeight) return;
			for (x=srcX;x<srcX + w;++x) {
				// The byte is used as an unsigned colormap index, 0 to 255.
				srcPixels[y*srcWidth + x] = model.getRGB(0xff&pixels[srcOff + (x - srcX)]);
			}
			srcOff += srcScan;
		}
	}

	private static final ColorModel RGB_COLOR_MODEL = new DirectColorModel(24,0xff0000,0xff00,0xff);
	
	/**
		* The <code>setPixels</code> method is part of the 
		* <code>ImageConsumer</code> interface which gets information
		* from the <code>ImageProducer</code>.  This method delivers
		* a set of pixels in the specified <code>ColorModel</code>
		* as an array of <code>int</code>s, which are converted into
		* the source image.
		*
		* @param srcX  the x-coordinate of the pixel rectangle
		* @param srcY  the y-coordinate of the pixel rectangle
		* @param w  the width of the pixel rectangle
		* @param h  the height of the pixel rectangle
		* @param model  the specified <code>ColorModel</code>
		* @param pixels  the array of <code>int</code> pixel values
		* @param srcOff  the offset into the array
		* @param srcScan  the scan size
		*
		* @see java.awt.image.ImageConsumer#setPixels(int, int, int, int, ColorModel, int[], int, int)
		*/
	public void setPixels(int srcX, int srcY, int w, int h, ColorModel model, int pixels[], int srcOff, int srcScan) {
		int y = srcY;

		if (passThrough) {
			// The producer's array is adopted without copying, and its w and h are taken as the
			// whole source size.
			srcWidth = w;
			srcHeight = h;
			srcPixels = pixels;
			return;
		}

		boolean isARGB = model.equals(ColorModel.getRGBdefault());
		boolean isRGB = model.equals(RGB_COLOR_MODEL);

		for (;y<srcY+h;++y) {
			if (y >= srcHeight) return;
			int s,d;

			if (isRGB) {
				// Each row copies srcWidth values, so rows are expected at full width.
				for (s=srcOff,d=(y*srcWidth + srcX);s<srcOff+srcWidth;++s,++d) {
					// The alpha byte is forced opaque, and this also writes it back into the
					// producer's array.
					srcPixels[d] = pixels[s] |= 0xff000000;
				}
			} else if (!isARGB) {
				for (s=srcOff,d=(y*srcWidth + srcX);s<srcOff+srcWidth;++s,++d) {
					srcPixels[d] = model.getRGB(pixels[s]);
				}
			} else {
				System.arraycopy(pixels,srcOff,srcPixels,y*srcWidth+srcX,srcWidth);
			}
			
			srcOff += srcScan;
		}
	}

	/**
		* The <code>setProperties</code> method is part of the
		* <code>ImageConsumer</code> interface. The properties are ignored.
		* 
		* @param props the set of properties.
		*
		* @see java.awt.image.ImageConsumer#setProperties(Hashtable)
		*/
	public void setProperties(Hashtable props) {
	}

	/**
		* This method is part of the <code>ImageProducer</code>
		* interface.  It registers the specified <code>ImageConsumer</code>
		* as the single consumer of this producer, replacing any
		* previous one.
		*
		* @param ic  the <code>ImageConsumer</code> object to be added.
		*
		* @see java.awt.image.ImageProducer#addConsumer(ImageConsumer)
		*/
	public void addConsumer(ImageConsumer ic) {
		// Only one consumer is kept; adding another replaces it.
		consumer = ic;
	}

	/**
		* This method is part of the <code>ImageProducer</code> 
		* interface.  It allows the <code>ImageConsumer</code>
		* to determine whether or not the consumer has been already 
		* added to the <code>ImageProducer</code> as a consumer.
		*
		* @param ic  the <code>ImageConsumer</code> to be checked.
		*
		* @return true if the given object is the current consumer.
		*
		* @see java.awt.image.ImageProducer#isConsumer(ImageConsumer)
		*/
	public boolean isConsumer(ImageConsumer ic) {
		return (ic == consumer);
	}

	/**
		* This method is part of the <code>ImageProducer</code> 
		* interface.  If the specified <code>ImageConsumer</code>
		* is the current consumer, the consumer is set to null.
		*
		* @param ic the <code>ImageConsumer</code> to remove
		*
		* @see java.awt.image.ImageProducer#removeConsumer(ImageConsumer)
		*/
	public void removeConsumer(ImageConsumer ic) {
		
		if (ic == consumer){
			consumer = null;
		}
	}

	/**
		* This method is part of the <code>ImageProducer</code>
		* interface.  If the specified consumer is the current one,
		* production is started again for it.
		*
		* @param ic the <code>ImageConsumer</code> requesting the resend.
		*
		* @see java.awt.image.ImageProducer#requestTopDownLeftRightResend(ImageConsumer)
		*/
	public void requestTopDownLeftRightResend(ImageConsumer ic) {
		// A resend reruns the full delivery.
		if (ic == consumer) startProduction(ic);
	}

	/**
		* This method is part of the <code>ImageProducer </code>
		* interface.  This method makes the given object the consumer
		* and delivers the filtered pixels to it. Images up to 128x128
		* are delivered on the calling thread, larger ones on a new thread.
		*
		* @param ic the <code>ImageConsumer</code> object to be added.
		*
		* @see java.awt.image.ImageProducer#startProduction(ImageConsumer)
		*/
	public void startProduction(final ImageConsumer ic) {
		consumer = ic;

		// Small outputs are produced synchronously: run() is called, not start().
		if (dstWidth <= 128 && dstHeight <= 128) {
			Thread thread = new Thread() {
				public void run() {
					try {
						FastAreaAveragingFilter.this.getFilteredPixels();
						// A pass-through consumer takes its size from setPixels, so setDimensions
						// is sent only when it is needed.
						if (!isPassThrough(FastAreaAveragingFilter.this) || isMultiState(FastAreaAveragingFilter.this))
							getConsumer(FastAreaAveragingFilter.this).setDimensions(getDstWidth(FastAreaAveragingFilter.this),getDstHeight(FastAreaAveragingFilter.this));
							
						// An empty source is also flagged as having alpha and is reported below as
						// IMAGEERROR.
						if (hasAlphaSource(FastAreaAveragingFilter.this) || (getSrcWidth(FastAreaAveragingFilter.this)==0 && getSrcHeight(FastAreaAveragingFilter.this)==0)) {
							getConsumer(FastAreaAveragingFilter.this).setHints(HAS_ALPHA);
						}

						if (isPassThrough(FastAreaAveragingFilter.this) || keepsPremultiplied(FastAreaAveragingFilter.this)) {
							getConsumer(FastAreaAveragingFilter.this).setHints(getPassThroughFlag());
						} 
						
						if (keepsPremultiplied(FastAreaAveragingFilter.this)) {
							getConsumer(FastAreaAveragingFilter.this).setHints(PREMULTIPLIED);
						}

						getConsumer(FastAreaAveragingFilter.this).setPixels(0,0,getDstWidth(FastAreaAveragingFilter.this),getDstHeight(FastAreaAveragingFilter.this),FastAreaAveragingFilter.COLOR_MODEL,
																																getDstPixels(FastAreaAveragingFilter.this),0,getDstWidth(FastAreaAveragingFilter.this));

						if (getSrcWidth(FastAreaAveragingFilter.this) == 0 && getSrcHeight(FastAreaAveragingFilter.this) == 0) {
							getConsumer(FastAreaAveragingFilter.this).imageComplete(IMAGEERROR);
						} else {
							getConsumer(FastAreaAveragingFilter.this).imageComplete(STATICIMAGEDONE);
						}

					} catch (Exception ex) {
						// A consumer removed during delivery causes a NullPointerException, which
						// ends delivery quietly.
						if (getConsumer(FastAreaAveragingFilter.this) == null) {
							return; // consumer was removed meanwhile
						} else {
							ex.printStackTrace();
						}
					}
				}
			};

			thread.run();
		} else {
			// The same sequence as above, run on a new thread.
			Thread thread = new Thread() {
				public void run() {
					try {
						FastAreaAveragingFilter.this.getFilteredPixels();
						if (!isPassThrough(FastAreaAveragingFilter.this) || isMultiState(FastAreaAveragingFilter.this))
							getConsumer(FastAreaAveragingFilter.this).setDimensions(getDstWidth(FastAreaAveragingFilter.this),getDstHeight(FastAreaAveragingFilter.this));
							
						if (hasAlphaSource(FastAreaAveragingFilter.this) || (getSrcWidth(FastAreaAveragingFilter.this)==0 && getSrcHeight(FastAreaAveragingFilter.this)==0)) {
							getConsumer(FastAreaAveragingFilter.this).setHints(HAS_ALPHA);
						}

						if (isPassThrough(FastAreaAveragingFilter.this) || keepsPremultiplied(FastAreaAveragingFilter.this)) {
							getConsumer(FastAreaAveragingFilter.this).setHints(getPassThroughFlag());
						} 
						
						if (keepsPremultiplied(FastAreaAveragingFilter.this)) {
							getConsumer(FastAreaAveragingFilter.this).setHints(PREMULTIPLIED);
						}

						getConsumer(FastAreaAveragingFilter.this).setPixels(0,0,getDstWidth(FastAreaAveragingFilter.this),getDstHeight(FastAreaAveragingFilter.this),FastAreaAveragingFilter.COLOR_MODEL,
																																getDstPixels(FastAreaAveragingFilter.this),0,getDstWidth(FastAreaAveragingFilter.this));

						if (getSrcWidth(FastAreaAveragingFilter.this) == 0 && getSrcHeight(FastAreaAveragingFilter.this) == 0) {
							getConsumer(FastAreaAveragingFilter.this).imageComplete(IMAGEERROR);
						} else {
							getConsumer(FastAreaAveragingFilter.this).imageComplete(STATICIMAGEDONE);
						}
					} catch (Exception ex) {
						if (getConsumer(FastAreaAveragingFilter.this) == null) {
							return; // consumer was removed meanwhile
						} else {
							ex.printStackTrace();
						}
					}
				}
			};

			thread.start();
		}
	}
	
	static Class runtimeClassCache;
	
  static Class loadClass(String className) {
  	  try
	{
	return Class.forName(className);
	}
	  catch (ClassNotFoundException e)
	{
	// The checked exception is rethrown as an unchecked error, with the original as its cause.
	throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
	}

  }
  
  //
  // inline access methods
  //
  
  static boolean isPassThrough(FastAreaAveragingFilter filter) {
  	  return filter.passThrough;
  }
  
  static boolean isMultiState(FastAreaAveragingFilter filter) {
  	  return filter.multiState;
  }
  
  static int getDstWidth(FastAreaAveragingFilter filter) {
  	  return filter.dstWidth;
  }
  
  static int getDstHeight(FastAreaAveragingFilter filter) {
  	  return filter.dstHeight;
  }
  
  static ImageConsumer getConsumer(FastAreaAveragingFilter filter) {
  	  return filter.consumer;
  }
  
  static boolean hasAlphaSource(FastAreaAveragingFilter filter) {
  	  return filter.srcHasAlpha;
  }
  
  static int getSrcWidth(FastAreaAveragingFilter filter) {
  	  return filter.srcWidth;
  }
  
  static int getSrcHeight(FastAreaAveragingFilter filter) {
  	  return filter.srcHeight;
  }
  
  static boolean keepsPremultiplied(FastAreaAveragingFilter filter) {
  	  return filter.keepPremultiplied;
  }
  
  static int getPassThroughFlag() {
  	  return PASS_THROUGH_FLAG;
  }
  
  static int[] getDstPixels(FastAreaAveragingFilter filter) {
  	  return filter.dstPixels;
  }

}
