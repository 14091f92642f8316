package com.brivorio.compress.image;

import com.brivorio.compress.lossless.LosslessDecoder;
import com.brivorio.compress.lossless.LosslessEncoder;
import com.brivorio.compress.shared.BitInputStream;
import com.brivorio.compress.shared.IntervalDecoder;

import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.io.IOException;

/**
 * Top-level class for decoding the compressed data stream, both in
 * progressive and non-progressive modes. It implements the
 * ImageProducer interface and therefore it can create Java AWT images.
 */
public class WaveletImageDecoder implements ImageProducer, ProgressiveImageDecoder {

	// If true, data is streamed to the ImageConsumer after each decoded
	// wavelet level. If false, data is streamed to the consumer only once
	// the decoded image has reached its full width or height.

	private boolean streamWavelets = true;

	private boolean headerDecoded = false;

	protected BitInputStream reader;
	protected ImageConsumer consumer;

	// The decoder that currently holds the decoded data. It is replaced
	// by a StripDecoder when a level is transmitted in stripes.

	private WaveletImageDecoder current = this;
	protected int blockCount = 0;
	protected int level = 1;
	protected int imageWidth, imageHeight;
	protected int currentWidth, currentHeight;
	protected int levelWidth, levelHeight;
	protected int totalSize, loadedSize;
	protected int maxLevel;
	protected boolean roiEnabled;
	protected float roiEnhancement;
	protected int channelCount;
	private boolean failed = false;
	private boolean smoothing = false;
	static final int OPT_SMOOTHING = 1;
	static final int OPT_WAVELET = 2;
	static final int OPT_ALPHA = 4;
	private int encodingOptions;
	protected boolean chromaSubsampled = false;
	protected boolean hasAlpha = false;
	private boolean chromaSkipped = false;
	protected float avgCb = 0.f, avgCr = 0f;

	// This is the internal representation of the decoded pixels,
	// one float array per image channel.

	private float[][] coeffPlanes;
	protected RoiDecoder roiReader;
	protected LevelState levelState;
	protected ColorModel colorModel = ColorModel.getRGBdefault();
	protected byte[] pixelBytes;
	protected int pixelWidth, pixelHeight;

	// If the data was compressed in the non-progressive mode, the decoded
	// pixels are stored in this array, and they are passed to the
	// ImageConsumer right away.

	private int[] pixels;

	public WaveletImageDecoder() {
	}

	// Creates an ImageDecoder that will use the given consumer to receive
	// the decoded pixels.

	public WaveletImageDecoder(ImageConsumer ic) {
		consumer = ic;
	}

	// Creates an ImageDecoder that will use the given consumer to receive
	// the decoded pixels. The behavior is also affected by the streamWavelets
	// flag, as explained above.

	public WaveletImageDecoder(ImageConsumer ic, boolean streamWavelets) {
		this.consumer = ic;
		this.streamWavelets = streamWavelets;
	}

	public void setConsumer(ImageConsumer ic) {
		consumer = ic;
	}

	public ImageConsumer getConsumer() {
		return consumer;
	}

	// Returns the total size of the data stream we're decoding, if
	// it is known.

	public int getTotalSize() {
		return totalSize;
	}

	// Returns the number of bytes that have been loaded up until the
	// current time.

	public int getLoadedSize() {
		return loadedSize;
	}

	// Used during the progressive streaming. Accepts an incoming part
	// of the data stream.

	public void decode(byte data[]) throws IOException {
		loadedSize += data.length;
		try {
			reader = new BitInputStream(data);
			int magicWord = reader.readBits(8);

			// If the magic byte is not AF, then either it's
			// an invalid data stream, or the non-progressive mode was
			// used. This mode is triggered by AC code.
			if (magicWord != WaveletEncoder.MAGIC) {
				if (magicWord == LosslessEncoder.MAGIC) {
					if (blockCount == 0 || headerDecoded) {
						boolean headerOnly = consumer == null;
						LosslessDecoder ld = new LosslessDecoder(data, true, headerOnly);
						int w = ld.getWidth();
						levelWidth = imageWidth = currentWidth = w;
						int h = ld.getHeight();
						levelHeight = imageHeight = currentHeight = h;
						if (blockCount == 0)
							totalSize = data.length;
						else
							totalSize += data.length;
						headerDecoded = true;
						if (headerOnly) {
							return;
						}
						ld.decode();
						pixels = ld.getPixels();
						if (pixels == null) {
							failed = true;
						}
						channelCount = ld.getNChannels();

						// If a consumer is present, stream the pixels to it immediately
						maxLevel = 1;
						level = 1;
						if (consumer != null) {
							startProduction(consumer);
						}

					} else {
						LosslessDecoder ld = new LosslessDecoder(data, false, false);
						ld.decode();
						pixelBytes = ld.getPixelsByte();
						pixelWidth = ld.getWidth();
						pixelHeight = ld.getHeight();
					}
					blockCount++;
					return;
				}

				throw new IOException("Invalid data stream");
			}
			int frameId = reader.readBits(8);
			if (frameId != blockCount)
				throw new IOException("Invalid sequence of data blocks");
			int stripHeight = reader.readBits(8);
			blockCount++;
			if (frameId == 0) {
				readFrameHeader();
				if (consumer == null) {
					return;
				}
				computeLevelSize();
				int internalSize = levelWidth * levelHeight;
				coeffPlanes = new float[4][];
				// Create float arrays for the intermediate decoded image
				// representation.
				for (int i = 0; i < 3; i++) {
					coeffPlanes[i] = new float[internalSize];
				}

				if (channelCount == 4)
					coeffPlanes[3] = new float[internalSize];

				// Invoke the constructor of CoeffDecoder. Note that we pass
				// the references to coeffPlanes, so that this class directly
				// populates the internal image representation. If maxLevel
				// is zero, use the full level size.

				CoeffDecoder coeffDecoder;

				if (maxLevel == 0) {
					coeffDecoder = new CoeffDecoder(coeffPlanes[0], coeffPlanes[1], coeffPlanes[2], coeffPlanes[3],
							levelWidth, levelHeight, levelWidth);
				} else {
					coeffDecoder = new CoeffDecoder(coeffPlanes[0], coeffPlanes[1], coeffPlanes[2], coeffPlanes[3],
							(levelWidth + 1) / 2, (levelHeight + 1) / 2, levelWidth);
				}
				coeffDecoder.decode(reader);
				currentWidth = levelWidth;
				currentHeight = levelHeight;

				if (this.maxLevel == 0 && consumer != null) {

					current.startProduction(consumer);

				}

			} else if (frameId == 1 && roiEnabled) {

				roiReader = new RoiDecoder(imageWidth, imageHeight, reader);
				roiReader.decode();
				levelState = new LevelState(this.maxLevel, this.level, roiReader, this.roiEnhancement);

			} else {

				if (levelState == null)
					levelState = new LevelState(this.maxLevel, this.level, null, 0.f);
				else
					levelState.setLevel(this.level);

				computeLevelSize();

				int lastFrameId = this.maxLevel;
				if (this.roiEnabled)
					lastFrameId++;
				if (this.hasAlpha)
					lastFrameId++;

				if (stripHeight != 0) {

					current = new StripDecoder(current, level, stripHeight, smoothing, frameId == lastFrameId,
							chromaSubsampled);

					current.decode(data);

					if (consumer != null
							&& (streamWavelets || levelWidth >= this.imageWidth || levelHeight >= this.imageHeight)) {
						current.startProduction(consumer);
					}

				} else {

					if (coeffPlanes == null)
						throw new IOException("Invalid sequence of data blocks");

					if (levelWidth != currentWidth || levelHeight != currentHeight) {
						for (int i = 0; i < this.channelCount; i++) {
							coeffPlanes[i] = resizeCoeffs(coeffPlanes[i]);
						}
					}
					currentWidth = levelWidth;
					currentHeight = levelHeight;
					IntervalDecoder decoder = new IntervalDecoder(reader);
					decoder.readHeader();

					for (int ch = 0; ch < channelCount; ch++) {
						if (channelCount == 1 && ch > 0) {
							break;
						}
						if (chromaSubsampled && ch > 0 && frameId == lastFrameId) {
							chromaSkipped = true;
							continue;
						}
						for (int b = 1; b <= 3; b++) {
							SubbandDecoder subband = new SubbandDecoder(1, b, coeffPlanes[ch], levelWidth, levelHeight, decoder,
									levelState);
							subband.setLevel(level);

							subband.decode();
							Thread.yield();
						}
						WaveletTransform2.reconstruct(1, coeffPlanes[ch], levelWidth, levelHeight);
					}
					if (consumer != null) {
						startProduction(consumer);
					}
					if (isComplete()) {
						coeffPlanes = null;
					}

				} // if stripHeight !=  0

				level++;

			}
		} catch (IOException e) {
			failed = true;
			throw e;
		}
	}

	boolean reachedMaxLevel() {
		return level >= maxLevel;
	}

	/**
	 * Returns true if decoding is complete.
	 */
	public boolean isComplete() {
		return level > maxLevel && maxLevel > 0;
	}

	/**
	 * Returns the current width of the image. As the image is decoded, this
	 * width is increased until it has reached the original width.
	 */
	public int getCurrentWidth() {
		if (current != null) {
			return current.currentWidth;
		} else {
			return currentWidth;
		}
	}

	/**
	 * Returns the current height of the image. As the image is decoded, this
	 * height is increased until it has reached the original height.
	 */
	public int getCurrentHeight() {
		if (current != null) {
			return current.currentHeight;
		} else {
			return currentHeight;
		}
	}

	/**
	 * Returns the original image width.
	 */
	public int getImageWidth() {
		return imageWidth;
	}

	/**
	 * Returns the original image height.
	 */
	public int getImageHeight() {
		return imageHeight;
	}

	/**
	 * Returns the number of image channels. This takes into account whether we
	 * have color or not, as well as chroma subsampling.
	 */
	public float getChannelCount() {
		if (pixelBytes != null) {
			return 4f;
		}

		if (channelCount == 3 && chromaSubsampled) {
			return 1.5f;
		} else {
			return channelCount;
		}
	}

	/**
	 * Returns the average Cr value.
	 */
	public int getAverageCr() {
		int cr = (int) Math.round(2.11614 * avgCr + 0.34413 * avgCb);
		if (cr < -255) {
			return -255;
		}
		if (cr > 255) {
			return 255;
		}
		return cr;
	}

	/**
	 * Returns the average Cb value.
	 */
	public int getAverageCb() {
		int cb = (int) Math.round(2.11613 * avgCb + 0.71414 * avgCr);
		if (cb < -255) {
			return -255;
		}
		if (cb > 255) {
			return 255;
		}
		return cb;
	}

	// Copies rows of the internal image representation of this
	// decoder into the given arrays. This can be used for inspection
	// of the pixel values at various stages of the decoding process.

	public void getCoeffs(int line, float coeffs[][], int topx, int topy, int width, int height, int lineSize)
			throws IOException {

		for (int i = 0; i < channelCount; i++) {
			for (int y = line; y < line + height; y++) {
				System.arraycopy(coeffPlanes[i], y * currentWidth, coeffs[i], (topy + y - line) * lineSize + topx,
						width);
			}
		}
	}

	/**
	 * Computes the width and height of the current level.
	 */

	protected void computeLevelSize() {
		levelWidth = imageWidth;
		levelHeight = imageHeight;
		for (int i = level; i < maxLevel; i++) {
			levelWidth = (levelWidth + 1) / 2;
			levelHeight = (levelHeight + 1) / 2;
		}
	}

	/**
	 * Resizes the coefficients into an array of the current level dimensions.
	 */

	private float[] resizeCoeffs(float oldCoeffs[]) {
		float newCoeffs[] = new float[levelWidth * levelHeight];
		for (int y = 0; y < currentHeight; y++) {
			System.arraycopy(oldCoeffs, y * currentWidth, newCoeffs, y * levelWidth, currentWidth);
		}
		return newCoeffs;
	}

	private void readFrameHeader() throws IOException {

		imageWidth = reader.readBits(16);
		imageHeight = reader.readBits(16);
		totalSize = reader.readBits(32);
		maxLevel = reader.readBits(4);
		roiEnabled = reader.readBits(1) != 0;
		channelCount = reader.readBits(3);

		if (channelCount > 4) {
			throw new IOException("Unsupported channel count");
		}

		if (channelCount == 2) {
			channelCount = 3;
			chromaSubsampled = true;
		}
		if (roiEnabled) {
			int enhancement = reader.readBits(16);
			roiEnhancement = enhancement / 100f;
		}
		encodingOptions = reader.readBits(8);
		smoothing = (encodingOptions & OPT_SMOOTHING) != 0;
		hasAlpha = (encodingOptions & OPT_ALPHA) != 0;

		if ((encodingOptions & 0xF8) != 0) {
			throw new IOException("Unsupported encoding option");
		}

		if ((encodingOptions & OPT_WAVELET) == 0) {
			throw new IOException("Outdated wavelet encoding");
		}

		if (channelCount == 1) {
			int cb = reader.readBits(9);
			if ((cb & 0x100) != 0) {
				cb = cb & 0xff;
				avgCb = -cb;
			} else {
				avgCb = cb;
			}
			int cr = reader.readBits(9);
			if ((cr & 0x100) != 0) {
				cr = cr & 0xff;
				avgCr = -cr;
			} else {
				avgCr = cr;
			}
			reader.readBits(6);
		} else {
			reader.readBits(24);
		}
		reader.alignToByteBoundary();
	}

	// This method will be called by all ImageConsumers which are interested
	// to get the pixel data. It generates the pixel data either by streaming
	// one level at the time, or, if the streamWavelets flag is not set, it
	// streams the image only once it has reached its full size.
	public void startProduction(ImageConsumer ic) {
		this.consumer = ic;

		// Do not do anything if we are in the mode where only the full-size
		// image is streamed to consumers, but it has not arrived yet.

		if (consumer == null || (!streamWavelets && currentWidth < imageWidth && currentHeight < imageHeight))
			return;

		if (failed) {
			consumer.imageComplete(ImageConsumer.IMAGEERROR);
			return;
		}

		// If image is already fully loaded, pass the pixels to the
		// consumer immediately

		if (pixels != null) {
			consumer.setDimensions(imageWidth, imageHeight);
			if (consumer == null)
				return;
			consumer.setPixels(0, 0, imageWidth, imageHeight, colorModel, pixels, 0, imageWidth);
			consumer.imageComplete(ImageConsumer.STATICIMAGEDONE);
			return;
		}

		int data[] = new int[currentWidth * currentHeight];

		int curR = 0, curG = 0, curB = 0;
		float deltaR = 0f, deltaG = 0f, deltaB = 0f;
		// Note that we use here "fast" YUV -> RGB transform,
		// without the gamma correction.
		float cb, cr;
		int x, y, indexUV;
		float yP[] = coeffPlanes[0];
		float uP[] = coeffPlanes[1];
		float vP[] = coeffPlanes[2];
		float aP[] = coeffPlanes[3];
		int alpha;

		// Create the data array, copying the pixels
		// from our internal representation.

		int indexS;

		float scaleFactor = (float) pixelWidth / currentWidth;

		if (consumer == null)
			return;
		consumer.setDimensions(currentWidth, currentHeight);

		if (consumer == null)
			return;
		if (channelCount <= 1) {
			cb = avgCb;
			cr = avgCr;
			deltaR = 1.402f * cr;
			deltaG = 0.34413f * cb + 0.71414f * cr;
			deltaB = 1.772f * cb;
		}

		for (y = 0; y < currentHeight; y++) {
			for (x = 0; x < currentWidth; x++) {
				indexS = y * currentWidth + x;
				indexUV = indexS;
				if (chromaSkipped) {
					indexUV = y / 2 * currentWidth + x / 2;
				}
				float luma = yP[indexS];

				if (channelCount > 1) {
					cb = uP[indexUV];
					cr = vP[indexUV];
					deltaR = 1.402f * cr;
					deltaG = 0.34413f * cb + 0.71414f * cr;
					deltaB = 1.772f * cb;
				}

				curR = (int) (luma + deltaR);
				if (curR < 0)
					curR = 0;
				else if (curR > 255)
					curR = 255;

				curG = (int) (luma - deltaG);
				if (curG < 0)
					curG = 0;
				else if (curG > 255)
					curG = 255;

				curB = (int) (luma + deltaB);
				if (curB < 0)
					curB = 0;
				else if (curB > 255)
					curB = 255;

				alpha = 255;
				if (aP != null) {
					alpha = (int) aP[indexS];
					if (alpha < 0) {
						alpha = 0;
					} else if (alpha > 255) {
						alpha = 255;
					}
				} else {
					if (pixelBytes != null) {
						int xs = (int) (x * scaleFactor);
						int ys = (int) (y * scaleFactor);
						if (ys < pixelHeight && xs < pixelWidth) {
							alpha = pixelBytes[ys * pixelWidth + xs];
						}
					}
				}

				data[indexS] = (alpha << 24) | (curR << 16) | (curG << 8) | curB;
			}
			if (consumer == null)
				return;
		}

		// Pass the data to the consumer. The ColorModel is the
		// default RGB model. Until the last level has been delivered,
		// only a finished frame is signalled, so that the consumer
		// will be passed more pixel values later.

		consumer.setPixels(0, 0, currentWidth, currentHeight, colorModel, data, 0, currentWidth);
		if (consumer == null)
			return;
		if (reachedMaxLevel()) {
			consumer.imageComplete(ImageConsumer.STATICIMAGEDONE);
		} else {
			consumer.imageComplete(ImageConsumer.SINGLEFRAMEDONE);
		}
	}

	public void addConsumer(ImageConsumer ic) {
		consumer = ic;
	}

	public void removeConsumer(ImageConsumer ic) {
		if (consumer != null && consumer == ic) {
			consumer = null;
			ic.imageComplete(ImageConsumer.SINGLEFRAMEDONE);
		}
	}

	public boolean isConsumer(ImageConsumer ic) {
		return (consumer == ic);
	}

	public void requestTopDownLeftRightResend(ImageConsumer ic) {
		consumer = ic;
	}

}
