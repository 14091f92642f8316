package unnamed;

import com.brivorio.compress.image.SubbandDecoderQuadtree;
import com.brivorio.compress.shared.BitInputStream;
import com.brivorio.compress.shared.IntervalDecoder;

import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.io.IOException;

/**
 * This class implements an ImageProducer that continuously produces fully
 * rendered images as more data is fed to it. Every successive image has a
 * finer level of detail.
 */
public class WaveletImageProducer implements ImageProducer, ImageHeader {
	/** The progressive attribute asks the producer to fire underdeveloped intermediate images. */
	private boolean progressive = true;
    /** The headerSeen attribute indicates whether a raw image block has already been read. */
    private boolean headerSeen = false;
    /**
	 * We need the bit stream decoder as global attribute
	 * because increments need to access it.
	 */
	public BitInputStream bitStream;
	/** The ImageConsumer that receives fully rendered images as they become available. */
	public ImageConsumer consumer;
	/**
	 * The producer that increments build on. Initially this is the
	 * producer itself; after a subband increment it is the
	 * <code>QuadtreeImageProducer</code> created for that increment.
	 */
	private WaveletImageProducer activeProducer = this;
	/** The blockCount attribute counts how many blocks of the image have been decoded. */
	public int blockCount = 0;
	/** The level attribute indicates the current level of detail of the image. */
	public int level = 1;
	/** The imageWidth attribute represents the width in pixels of the full image as coded in the stream. */
	public int imageWidth;
	/** The imageHeight attribute represents the height in pixels of the full image as coded in the stream.*/
	public int imageHeight;
	/** Actual width of decoding. */
	public int decodedWidth;
	/** Actual height of decoding. */
	public int decodedHeight;
	/** Actual width of image according to current level. */
	public int levelWidth;
	/** Actual height of image according to current level. */
	public int levelHeight;
	/** The totalBytes attribute stores how many bytes the fully encoded image will eventually be. */
	public int totalBytes;
	/** The bytesRead attribute indicates how many bytes have been read so far from previously passed data blocks. */
	public int bytesRead;
	/** The number of pyramid levels coded in the stream. */
	public int levelCount;
	/** The hasScale attribute indicates whether the data stream specifies a scale dimension as well. */
	public boolean hasScale;
	/** The scale attribute specifies a constant scale factor for the whole image. */
	public float scale;
	/** The componentCount attribute represents how many color components the image has. */
	public int componentCount;
	/** The failed attribute gets set to true when there was an exception encountered. */
	private boolean failed = false;
	/**
	 * Encoding option bit 0.
	 *
	 * @see	#options
	 */
	private boolean optionBit0 = false;
	/** The encoding options byte read from the header. */
	private int options;
	/**
	 * The chroma components are subsampled.
	 * The stream then codes two components, but three planes are decoded.
	 */
	public boolean subsampled = false;
	/**
	 * Encoding option bit 2; it adds one block to the block sequence.
	 *
	 * @see	#options
	 */
	public boolean optionBit2 = false;
	/** Set when the chroma planes were not decoded at full resolution and have to be upsampled. */
	private boolean upsample = false;
	/** The cbOffset attribute is the constant Cb value of a single-component image. */
	public float cbOffset = 0.0f;
	/** The crOffset attribute is the constant Cr value of a single-component image. */
	public float crOffset = 0.0f;
	/** The planes attribute stores one two-dimensional array for each component. */
	private float[][] planes;
	/** The alphaDecoder attribute stores the mask decoder for the transparency data. */
	public QuadTreeMask alphaDecoder;
	/** The context passed to the subband decoders. */
	public RangeMapper decodeContext;
	/**
	 * The <code>ColorModel</code> attribute is required to
	 * render the YUV color components in RGB format.
     */
	public ColorModel colorModel = ColorModel.getRGBdefault();
	/**
	 * The <code>alphaPlane</code> attribute stores transparency data if present,
     * one byte for each pixel.
	 */
	public byte[] alphaPlane;
	/** The alphaWidth attribute is the width of the decoded alpha channel.*/
	public int alphaWidth;
	/** The alphaHeight attribute is the height of the decoded alpha channel.*/
	public int alphaHeight;
	/** The <code>rgbPixels</code> attribute stores the pixels of an image delivered as a raw image block. */
	private int[] rgbPixels;

	/** A constructor of the class. */
	public WaveletImageProducer() {
	}
	/**
	 * A constructor of the class.
	 *
	 * @param	consumer		the consumer that this producer sends data to
	 * @param	progressive		indicates whether intermediate images should be rendered
	 */
	public WaveletImageProducer(ImageConsumer consumer, boolean progressive) {
        this.consumer = consumer;
		this.progressive = progressive;
	}
	/** Accessor method for the consumer attribute. */
	public ImageConsumer getConsumer() {
		return consumer;
	}
	/** Accessor method for the totalBytes attribute. */
	public int getTotalBytes() {
		return this.totalBytes;
	}
	/**
	 * This method fills this class from the encoded byte array.
	 *
	 * Format of a wavelet block is:
	 * <pre>
	 * <b>uint8</b> <code>(0xAF)</code> -- start marker (0xAC marks a raw image block)
	 * <b>uint8</b> <code>(blockNo)</code> -- sequence number, 0 is the header block
	 * <b>uint8</b> <code>(subbandFlag)</code> -- nonzero for quadtree increments
	 * </pre>
	 * @param	data			byte block of the transport protocol
	 */
	public void decodeBlock(byte[] data)
		throws IOException {
        bytesRead += data.length;
		try {
			bitStream = new BitInputStream (data);
			// read the block marker
			int marker = bitStream.readBits(8);
			if (marker != 175) {
				if (marker == 172) {
					if ((blockCount != 0) && !headerSeen) {
						// raw block carrying the alpha channel
						RawImageDecoder rawDecoder = new RawImageDecoder (data, false, false);
						rawDecoder.decode();
						alphaPlane = rawDecoder.alpha;
						alphaWidth = rawDecoder.width;
						alphaHeight = rawDecoder.height;
					} else {
						// raw block carrying the complete image
						boolean headerOnly = consumer == null;
						RawImageDecoder rawDecoder = new RawImageDecoder (data, true, headerOnly);
						int width = rawDecoder.width;
						levelWidth = width;
						imageWidth = width;
						decodedWidth = width;
						int height = rawDecoder.height;
						levelHeight = height;
						imageHeight = height;
						decodedHeight = height;
						if (blockCount == 0) {
							totalBytes = data.length;
						} else {
							totalBytes += data.length;
						}
						headerSeen = true;
						if (headerOnly) {
							return;
						}
						rawDecoder.decode();
						rgbPixels = rawDecoder.pixels;
						if (rgbPixels == null) {
							failed = true;
						}
						componentCount = rawDecoder.componentCount;
						levelCount = 1;
						level = 1;
						if (consumer != null) {
							startProduction(consumer);
						}
					}
					blockCount++;
					return;
				}
				throw new IOException ("Invalid data stream");
			}
			int sequence = bitStream.readBits(8);
            if (sequence != blockCount) {
                throw new IOException ("Invalid sequence of data blocks");
            }
			int subbandFlag = bitStream.readBits(8);
			blockCount++;
			if (sequence == 0) {
				// read image header data
				readHeader();
				if (consumer == null) {
                    return;
                }

				// allocate data buffer for the image plane
				computeLevelSize();
				int totalPixels = levelWidth * levelHeight;
				planes = new float[4][];
				for (int c = 0; c < 3; c++) {
					planes[c] = new float[totalPixels];
				}
				if (componentCount == 4) {
					planes[3] = new float[totalPixels];
				}
                PlaneDecoder planeDecoder;
                if (levelCount == 0) {
                    planeDecoder = new PlaneDecoder (planes[0], planes[1], planes[2], planes[3], levelWidth, levelHeight, levelWidth);
                } else {
                    planeDecoder = new PlaneDecoder (planes[0], planes[1], planes[2], planes[3], (levelWidth+1)/2, (levelHeight+1)/2, levelWidth);
                }
                planeDecoder.decode (bitStream);
                decodedWidth = levelWidth;
                decodedHeight = levelHeight;
				if ((levelCount == 0) && (consumer != null)) {
                    activeProducer.startProduction(consumer);
                }
			} else {
				if ((sequence == 1) && hasScale) {
                    alphaDecoder = new QuadTreeMask (imageWidth, imageHeight, bitStream);
                    alphaDecoder.read();
                    decodeContext = new RangeMapper(levelCount, level, alphaDecoder, scale);
                } else {
					if (decodeContext == null) {
                        decodeContext = new RangeMapper(levelCount, level, null, 0.0f);
                    } else {
                        decodeContext.level = level;
					}
					computeLevelSize(); // from imageWidth,imageHeight to levelWidth,levelHeight

					// adjust the block number for subband arrays
					int maskMax = levelCount;
					if (hasScale) maskMax++;
					if (optionBit2) maskMax++;

					if (subbandFlag != 0) {
						activeProducer = new QuadtreeImageProducer (activeProducer, level, subbandFlag, optionBit0, (sequence == maskMax), subsampled);
						activeProducer.decodeBlock(data);
                        // quad tree producers feed the consumer immediately
                        if ((consumer!=null) && (progressive || (levelWidth >= imageWidth) || (levelHeight >= imageHeight))) {
                            activeProducer.startProduction(consumer);
                        }
					} else {
                        // the new level may be larger than the current planes
                        if ((levelWidth != decodedWidth) || (levelHeight != decodedHeight)) {
                            for (int i=0; i<componentCount; i++) {
                                planes[i] = resizePlane(planes[i]);
                            }
                        }
                        decodedWidth = levelWidth;
                        decodedHeight = levelHeight;
                        IntervalDecoder intervalDecoder = new IntervalDecoder (bitStream);
                        intervalDecoder.readHeader();
                        for (int C = 0; C < componentCount; C++) {
                            // In case of monochrome, there are no color components
                            if ((componentCount==1) && (C>0)) {
                                break;
                            }
                            // subsampled chroma components skip the last level
                            if (subsampled && (C>0) && (sequence==maskMax)) {
                                upsample = true;
                            } else {
                                // read subbands
                                for (int sub=1; sub<=3; sub++) {
                                    SubbandDecoderQuadtree sd = new SubbandDecoderQuadtree (1, sub, planes[C], levelWidth, levelHeight, intervalDecoder, decodeContext);
                                    sd.setLevel (level);
                                    sd.decode();
                                    Thread.yield();
                                }
                                // 1-level inverse transform
                                WaveletTransform.inverseTransform (1, planes [ C ], levelWidth, levelHeight);
                            }
                        }
						if (consumer != null) {
                            startProduction(consumer);
                        }
						if (isDone()) {
                            planes = null;
                        }
                    }
					// increment image plane
					level++;
				}
			}
		} catch (IOException ex) {
			failed = true;
			throw ex;
		}
	}
	/**
	 * Accessor methode for the state of the image production process.
	 *
	 * @return
	 *		true when decoded image size is image size
	 */
	public boolean isFinalLevel() {
		return  (level >= levelCount);
	}
	/**
	 * Accessor methode for the state of the image production process.
	 *
	 * @return
	 *		true when all levels have been incremented
	 */
	public boolean isDone() {
		return ((level > levelCount) && (levelCount > 0));
	}
	/**
	 * Get the image width.
	 *
	 * @return
	 *	The image width in pixels.
	 */
	public int getImageWidth() {
		return imageWidth;
	}
	/**
	 * Get the image height.
	 *
	 * @return
	 *	The image height in pixels.
	 */
	public int getImageHeight() {
		return imageHeight;
	}
	/**
	 * This method is used to calculate the progress of image decoding.
     *
     * @return
     *      The number of components weighted by their resolution.
	 */
	public float getComponentFactor() {
        if (alphaPlane != null) {
            return 4.0f;
        } else {
            if ((componentCount == 3) && subsampled) {
                return 1.5f;
            } else {
                return componentCount;
            }
        }
	}
	/**
	 * This method calculates a chroma delta from the constant offsets,
	 * clamped to -255..255.
	 *
	 * @return the chroma delta
	 */
	public int getChromaDeltaU() {
		int deltaU = (int)Math.round(2.11614*crOffset + 0.34413*cbOffset);
		if (deltaU < -255) { deltaU = -255; } else if (deltaU > 255) { deltaU = 255; }
		return deltaU;
	}
	/**
	 * This method calculates the second chroma delta from the constant offsets,
	 * clamped to -255..255.
	 *
	 * @return the chroma delta
	 */
	public int getChromaDeltaV() {
		int deltaV = (int)Math.round(2.11613*cbOffset + 0.71414*crOffset);
		if (deltaV < -255) { deltaV = -255; } else if (deltaV > 255) { deltaV = 255; }
		return deltaV;
	}
	/**
	 * Copies <code>rows</code> rows of every component plane starting at
	 * <code>row</code> into <code>dest</code> starting at <code>(x,y0)</code>.
	 *
	 * @param	row        first row
	 * @param	dest       destination planes
     * @param	x          horizontal offset in destination
     * @param	y0         vertical offset in destination
     * @param	columns    width of the copied area
     * @param	rows       number of rows
     * @param	scanWidth  horizontal scan length of the destination
	 */
	public void copyPlanes(int row, float[][] dest, int x, int y0, int columns, int rows, int scanWidth) throws IOException {
		for (int i=0; i<componentCount; i++) {
			for (int y=row; y<row+rows; y++) {
				System.arraycopy(planes[i], y * this.decodedWidth, dest[i], (y0+y-row)*scanWidth + x, this.decodedWidth);
			}
		}
	}
	/**
	 * Computes the size of the decoded image for the current level.
	 * level==levelCount gives image size.
	 */
	public void computeLevelSize(){
		this.levelWidth=this.imageWidth;
		this.levelHeight=this.imageHeight;
		for (int i=this.level; i<this.levelCount; i++){
			this.levelWidth=(this.levelWidth+1)/2;
			this.levelHeight=(this.levelHeight+1)/2;
		}
	}
	/** Methode for the resize of a plane to the current level size. */
	private float[] resizePlane (float[] src) {
		float[] plane = new float[levelWidth*levelHeight];
		for (int y=0; y < decodedHeight; y++) {
        	System.arraycopy (src, y*decodedWidth, plane, y*levelWidth, decodedWidth);
		}
		return plane;
	}
	/** Method for reading the header.
	 * Wavelet header block format is:
	 * <pre>
	 * <b>uint16</b> <code>(imageWidth)</code> -- image width, resulting from decoding all levels
	 * <b>uint16</b> <code>(imageHeight)</code> -- image height, resulting from decoding all levels
	 * <b>uint32</b> <code>(totalBytes)</code> -- total number of bytes contained in the file
	 *
	 * <b>uint4</b> <code>(levelCount)</code> -- how many levels are contained in the file
	 * <b>uint1</b> <code>(hasScale)</code> -- a scale factor follows
	 * <b>uint3</b> <code>(componentCount)</code> -- number of components, 2 means subsampled chroma
	 *
	 * <i>if</i> <code>hasScale</code>
	 * <b>uint16</b> <code>scale</code> -- scale factor in hundredths
	 *
	 * <b>uint8</b> <code>(options)</code> -- encoding options
	 *
	 * <i>if</i> <code>componentCount</code> is 1
	 * <b>uint9</b> <code>(cbOffset)</code> -- constant Cb value, bit 8 is the sign
	 * <b>uint9</b> <code>(crOffset)</code> -- constant Cr value, bit 8 is the sign
	 * <b>pad6</b>
	 * <i>else</i>
	 * <b>pad24</b>
	 * </pre>
	 */
	private void readHeader() throws IOException {
		// read global image data
		imageWidth = bitStream.readBits(16);
		imageHeight = bitStream.readBits(16);
		totalBytes = bitStream.readBits(32);
		levelCount = bitStream.readBits(4);
		hasScale = bitStream.readBits(1) != 0;
		componentCount = bitStream.readBits(3);
		if (componentCount == 2) {
            componentCount = 3;
            subsampled = true;
        }
		if (hasScale) {
            scale = bitStream.readBits(16) / 100f;
        }
		// Read Encoder options.
		options = bitStream.readBits(8);
        optionBit0 = (options&1) != 0;
        optionBit2 = (options&4) != 0;
		if ((options&248) != 0) {
            throw new IOException ("Unsupported encoding option");
        }
        if ((options&2)==0) {
            throw new IOException ("Outdated wavelet encoding");
        }
		if (componentCount == 1) {
			int cb = bitStream.readBits(9);
			if ((cb & 0x100) != 0) {
                this.cbOffset = -(cb & 0xff);
            } else {
                this.cbOffset = cb;
            }
			int cr = bitStream.readBits(9);
			if ((cr & 0x100) != 0) {
                this.crOffset = -(cr & 0xff);
            } else {
                this.crOffset = cr;
            }
			bitStream.readBits(6); // 6-bit reserved
		} else {
            bitStream.readBits(24);
        }
		// Align bitstream to byte boundary
		bitStream.alignToByteBoundary();
	}
	/**
	 * Initiate image production: the current planes are converted
	 * from YUV to RGB and passed to the consumer.
	 *
	 * @param	ic		the consumer that receives the image from this source
	 */
	public void startProduction (ImageConsumer ic) {
		consumer = ic;
		// unless progressive, wait till the full image size is reached
		if ((consumer != null) && (progressive || (decodedWidth >= imageWidth) || (decodedHeight >= imageHeight))) {
			// propagate an error if one occurred
			if (failed) {
                consumer.imageComplete(ImageConsumer.IMAGEERROR);
                return;
            }
			if (rgbPixels != null) {
				// output complete image at once
				consumer.setDimensions (imageWidth, imageHeight);
				if (consumer == null) return;
				consumer.setPixels(0, 0, imageWidth, imageHeight, colorModel, this.rgbPixels, 0, imageWidth);
				consumer.imageComplete (ImageConsumer.STATICIMAGEDONE);
				return;
			}
            int[] rgb = new int[decodedWidth*decodedHeight];
            float[] value = new float[3];
			float[] plane0 = planes[0];
			float[] plane1 = planes[1];
			float[] plane2 = planes[2];
			float[] plane3 = planes[3];

            // scale from image to alpha resolution
            float mx = (float)alphaWidth / decodedWidth;

            if (consumer == null) {
                return;
            }
            consumer.setDimensions(decodedWidth, decodedHeight);
            if (consumer == null) {
                return;
            }
			int mask;
			int a;
            float l, u, v;
			int di;
			int ai;
			int r, g, b;
			float dr=0.0f;
			float dg=0.0f;
			float db=0.0f;
			if (componentCount <= 1) {
				// constant chroma for single-component images
				u = cbOffset;
				v = crOffset;
				dr = 1.402F * v;
				dg = 0.34413F * u + 0.71414F * v;
				db = 1.772F * u;
			}
            for (int y=0; y<decodedHeight; y++) {
                for (int x=0; x<decodedWidth; x++) {
                    di = (y*decodedWidth)+x;
                    ai = di;
                    if (upsample) {
                        ai = (y/2)*decodedWidth+(x/2);
                    }
					l = plane0[di];
					if (componentCount > 1) {
						u = plane1[ai];
						v = plane2[ai];
						dr = 1.402F * v;
						dg = 0.34413F * u + 0.71414F * v;
						db = 1.772F * u;
					}
					r = (int) (l + dr);
                    if (r < 0) {
                        r = 0;
                    } else if (r > 255) {
                        r = 255;
                    }
					g = (int) (l - dg);
                    if (g < 0) {
                        g = 0;
                    } else if (g > 255) {
                        g = 255;
                    }
					b = (int) (l + db);
                    if (b < 0) {
                        b = 0;
                    } else if (b > 255) {
                        b = 255;
                    }
                    a = 255;
                    if (plane3 != null) {
                        a = (int) plane3[di];
                        if (a < 0) {
                            a = 0;
                        } else if (a > 255) {
                            a = 255;
                        }
                    } else if (alphaPlane != null) {
                        // scale coordinates to alpha resolution
                        int x2 = (int)(x*mx);
                        int y2 = (int)(y*mx);
                        if ((y2 < alphaHeight) && (x2 < alphaWidth)) {
                            a = alphaPlane[(y2*alphaWidth)+x2];
                        }
                    }
                    mask = (a << 24) | (r << 16) | (g << 8) | (b);
                    rgb[di] = mask;
                }
                if (consumer == null) return;
            }
            consumer.setPixels(0, 0, decodedWidth, decodedHeight, colorModel, rgb, 0, decodedWidth);
			if (consumer == null) return;
            if (isFinalLevel()) {
				consumer.imageComplete (ImageConsumer.STATICIMAGEDONE);
            } else {
				consumer.imageComplete (ImageConsumer.SINGLEFRAMEDONE);
            }
		}
	}

// ImageProducer interface

	/**
	 * Add a consumer to receive the data for an image. The consumer
	 * replaces any previously registered one.
	 *
	 * @param	consumer	consumer that receives the unfolding of the image
	 */
	public void addConsumer (ImageConsumer consumer) {
		this.consumer=consumer;
	}
	/**
	 * Removes the registered consumer and notifies the given consumer
	 * that the current frame is done.
	 *
	 * @param	consumer	consumer that receives the unfolding of the image
	 */
	public void removeConsumer (ImageConsumer consumer) {
		if (this.consumer != null) {
			this.consumer = null;
			consumer.imageComplete(ImageConsumer.SINGLEFRAMEDONE);
        }
	}
	/**
	 * Determine if the given consumer is the registered one.
	 *
	 * @param	consumer	consumer that receives the unfolding of the image
	 */
	public boolean isConsumer (ImageConsumer consumer) {
		return (this.consumer == consumer);
	}
	/**
	 * Request that the image be resent in TOPDOWNLEFTRIGHT order;
	 * this only registers the consumer.
	 *
	 * @param	consumer	consumer that receives the unfolding of the image
	 */
    public void requestTopDownLeftRightResend (ImageConsumer consumer) {
	   this.consumer = consumer;
    }
}
