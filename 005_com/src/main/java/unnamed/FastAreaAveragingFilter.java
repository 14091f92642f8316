package unnamed;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.AreaAveragingScaleFilter;
import java.awt.image.ColorModel;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.awt.image.PixelGrabber;
import java.util.Hashtable;

/**
 * An image filter that performs area averaging.
 */
public class FastAreaAveragingFilter implements ImageConsumer, ImageProducer {

	/**
	 * The bitmask hint for the image filter to consume alpha channel data.
	 */
	public static int HINT_ALPHA_CHANNEL = 0x4000;

	/**
	 * The bitmask hint for the image filter to consume (legal) direct pixel
	 * data.
	 */
	private static int HINT_DIRECT_PIXELS = 0x8000;

	/**
	 * The bitmask hint for the image filter to consume premultiplied alpha data.
	 */
	public static int HINT_PREMULTIPLIED = 0x10000;

	/**
	 * The bitmask hint for the image filter to consume single pass data.
	 */
	public static int HINT_SINGLE_PASS = 0x20000;

	/**
	 * Debug flag; prints the scaling time when set.
	 */
	private boolean debug = false;

	/**
	 * The number of bits of accuracy to use when we fill in the various arrays.
	 * Accuracy improves with larger shifts, but you will quickly hit overflow
	 * thresholds with larger image sizes.
	 */
	private int scaleShift = 10;

	/**
	 * The multiplication shift for scale squared accum. This level is used to
	 * avoid doing integer division in loops.
	 */
	private int accumShift = 2 * scaleShift;

	/**
	 * The working scale (normally 1024).
	 */
	private int scale = 1 << scaleShift;

	/**
	 * The working scale squared.
	 */
	private int scaleSquared = scale * scale;

	/**
	 * The bitwise scale mask (normally 1023).
	 */
	private int scaleMask = scale - 1;

	/**
	 * The array of integer packed source pixels.
	 */
	private int[] sourcePixels;

	/**
	 * The current image width.
	 */
	private int sourceWidth;

	/**
	 * The current image height.
	 */
	private int sourceHeight;

	/**
	 * A flag for source alpha channel support.
	 */
	private boolean hasAlpha;

	/**
	 * A flag for premultiplied data support. When set, the color channels are
	 * not weighted by alpha before averaging.
	 */
	private boolean premultiplied;

	/**
	 * A flag set when a non-opaque pixel is found while alpha support is off.
	 */
	private boolean hasTransparency;

	/**
	 * When set, the averaged colors are not divided back by their alpha.
	 */
	private boolean rawAlpha;

	/**
	 * The array of integer packed filtered pixels.
	 */
	private int[] targetPixels;

	/**
	 * The target width.
	 */
	private int targetWidth;

	/**
	 * The target height.
	 */
	private int targetHeight;

	/**
	 * The number of threads we want, or 1 for a single threaded running.
	 */
	private int threadCount = 1;

	/**
	 * An empty row used to clear the accumulation buffers.
	 */
	private int[] rowBuffer;

	/**
	 * The source producer.
	 */
	private ImageProducer source;

	/**
	 * The consumer of our filtered pixels.
	 */
	private ImageConsumer consumer;

	/**
	 * A boolean to ensure we only start production once.
	 */
	private boolean ready;

	/**
	 * A boolean to indicate direct pixel mapping.
	 */
	private boolean directPixels;

	/**
	 * A boolean to indicate we should only call setPixels once (according to the
	 * spec).
	 */
	private boolean singlePass;

	/**
	 * The color model which best represents the pixels requested from the image
	 * producer.
	 */
	public static ColorModel DEFAULT_COLOR_MODEL = ColorModel.getRGBdefault();

	/**
	 * The number of color components (rgb and a).
	 */
	private int channelCount = 3;

	/**
	 * Constructor to filter an image producer.
	 *
	 * @param source       The image source.
	 * @param targetWidth  The width of the scaled image/filtered region.
	 * @param targetHeight The height of the scaled image/filtered region.
	 * @param rawAlpha     Whether colors are kept without dividing back by alpha.
	 */
	public FastAreaAveragingFilter(ImageProducer source, int targetWidth,
			int targetHeight, boolean rawAlpha) {
		this.source = source;
		this.targetWidth = targetWidth;
		this.targetHeight = targetHeight;
		this.rawAlpha = rawAlpha;
	}

	/**
	 * Block the current thread until the image becomes ready.
	 */
	private synchronized void awaitReady() {
		// The loop guards against spurious wakeups, and interruption is swallowed so the wait
		// lasts until imageComplete. Any status, including an error, ends the wait.
		while (!ready) {
			try {
				wait();
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Signal the readiness of the image to avoid race conditions.
	 */
	private synchronized void markReady() {
		ready = true;
		notifyAll();
	}

	/**
	 * Gets the filtered pixels.
	 *
	 * @return The pixels.
	 */
	public int[] getPixels() {
		return resample(targetWidth, targetHeight);
	}

	/**
	 * Resamples the cached pixels.
	 *
	 * @return The pixels.
	 */
	public int[] resample(int w, int h) {
		long time = 0;
		if (w * h == 0) {
			return new int[0];
		}
		// The cached array is returned as is, so every caller shares the same instance.
		if (targetPixels != null && targetWidth == w && targetHeight == h) {
			return targetPixels;
		}
		// The length of rowBuffer depends on channelCount, which becomes 4 once alpha support is
		// on, so it is rebuilt on each resample and on the alpha restart.
		rowBuffer = null;
		if (debug) {
			time = (long) Clock.now();
		}
		// Production happens only once, and the source pixels are kept, so later calls at other
		// sizes resample the cached pixels. startProduction may return before the data arrives,
		// hence the wait.
		if (!ready) {
			source.startProduction(this);
			awaitReady();
		}
		// The target fields must be updated before computeRows, which reads them rather than w and
		// h.
		targetPixels = new int[w * h];
		targetWidth = w;
		targetHeight = h;
		// An empty source yields an all-zero array of the requested size.
		if (sourceWidth * sourceHeight == 0) {
			return targetPixels;
		} else {
			// Only pure shrinking takes the fast path, since a source box is then at most 1024
			// units on each side and so touches at most two target columns and two target rows.
			// Enlarging either dimension goes to the AWT filter.
			if (w <= sourceWidth && h <= sourceHeight) {
				while (true) {
					// Threads are only used for images at least 128 rows high.
					if (threadCount == 1 || h < 128) {
						// Just do one scaling pass.
						computeRows(0, h - 1);
					} else {
						// Spawn a thread for each chunk of rows.
						Thread[] threads = new Thread[threadCount - 1];
						for (int i = 0; i < threadCount; i++) {
							// Rows are split evenly, e.g. h of 300 over 3 threads gives rows 0-99,
							// 100-199 and 200-299. Each computeRows call has its own accumulation
							// buffers.
							final int rowStart = (i * h / threadCount);
							final int rowEnd = (((i + 1) * h / threadCount) - 1);
							if (i == threadCount - 1) {
								// The last chunk of rows runs in this thread.
								computeRows(rowStart, rowEnd);
							} else {
								threads[i] = new Thread() {
									private int startRow = rowStart;

									private int endRow = rowEnd;

									public void run() {
										computeRows(startRow, endRow);
									}
								};
								threads[i].start();
							}
						}
						// Now join the threads.
						for (int i = 0; i < threadCount - 1; i++) {
							try {
								threads[i].join();
							} catch (InterruptedException ignored) {
							}
						}
					}
					// Restart with alpha support if a transparent pixel was found.
					if (!hasTransparency || hasAlpha) {
						break;
					} else {
						// computeRows stops on the first non-opaque pixel while alpha is off, so
						// the whole pass runs again with four channels. This happens at most once,
						// because hasAlpha then stays set.
						hasAlpha = true;
						rowBuffer = null;
					}
				}
			} else {
				// Enlarging falls back to the AWT area averaging filter.
				Image image = Toolkit.getDefaultToolkit().createImage(
						new FilteredImageSource(source, new AreaAveragingScaleFilter(
								w, h)));
				PixelGrabber grabber = new PixelGrabber(image, 0, 0, w, h,
						targetPixels, 0, w);
				try {
					grabber.grabPixels();
				} catch (Exception exception) {
					exception.printStackTrace(System.err);
				}
			}
		}
		if (debug) {
			System.out.println("FastAreaAveragingFilter " + sourceWidth + "x"
					+ sourceHeight + " -> " + w + "x" + h + " time="
					+ ((long) Clock.now() - time));
		}
		return targetPixels;
	}

	/**
	 * Compute the target rows from fromRow to toRow inclusive.
	 */
	public void computeRows(int fromRow, int toRow) {
		int target_row = -1;
		// Transparency needs a fourth channel.
		if (hasAlpha) {
			channelCount = 4;
		}
		// Get the accumulation buffers.
		int[] out = new int[targetWidth * channelCount];
		int[] next_out = new int[targetWidth * channelCount];
		// Set up a row buffer if we haven't got one.
		if (rowBuffer == null) {
			rowBuffer = new int[targetWidth * channelCount];
		}
		int source_col, target_pos, ix;
		int red, green, blue, a;
		// Calculate the box dimensions in fixed point, with thousandths kept as
		// remainders.
		int normal_box_width = targetWidth * scale / sourceWidth;
		int normal_box_height = targetHeight * scale / sourceHeight;
		// Widths are in fixed point with scale 1024 per target pixel, and the thousandths of each
		// box width are kept apart so no division runs in the loop. For 300 source columns to 100
		// target, each box is 341 units (341.333), and the 333 thousandths add one unit to about
		// every third box, so the boxes stay contiguous.
		int normal_box_width_remainder = (int) ((long) targetWidth * scale * 1000 / sourceWidth % 1000);
		int normal_box_height_remainder = (int) ((long) targetHeight * scale * 1000 / sourceHeight % 1000);
		int normal_box_total = normal_box_width * normal_box_height;
		int remainder2 = 0;
		int descaled_source_row = 0;
		int x_left_frac, x_right_frac, y_top_frac, y_bottom_frac, x_left_weight, target_x, target_y_weight;
		int box_y_low = 0;
		int box_y_high = normal_box_height - 1;
		// This loop breaks early once we are below the row span.
		for (int y = 0; y < sourceHeight; y++) {
			// Adjust the dimensions for remainders. (avoid division!)
			if (remainder2 >= 1000) {
				// push the box down so the boxes are contiguous.
				box_y_high++;
				remainder2 -= 1000;
			}
			x_left_frac = 0;
			int p1 = box_y_low >> scaleShift;
			int p2 = box_y_high >> scaleShift;
			// Boxes only move downward, so once a box starts below toRow no later source row can
			// touch the span.
			if (p1 > toRow) {
				break;
			}
			// Only accumulate source rows that touch the wanted target rows.
			if (p2 >= fromRow) {
				// The parts of the box height falling in target rows p1 and p2, in units of
				// 1/1024. They only split the weight when p1 differs from p2.
				y_top_frac = scale - (box_y_low & scaleMask);
				y_bottom_frac = (box_y_high & scaleMask)+ 1;
				int box_x_low = 0;
				int box_x_high = normal_box_width - 1;
				descaled_source_row = y * sourceWidth;
				for (int x = 0; x < sourceWidth; x++) {
					// Adjust the dimensions for remainders. (avoid division!)
					if (x_left_frac >= 1000) {
						// Push the box right so the boxes are contiguous.
						box_x_high += 1;
						x_left_frac -= 1000;
					}
					ix = sourcePixels[descaled_source_row + x];
					red = (ix >> 16) & 0xFF;
					green = (ix >> 8) & 0xFF;
					blue = ix & 0xFF;
					// The unsigned shift keeps alpha in 0 to 255 for pixels with the top bit set.
					a = (ix >>> 24);
					if (hasAlpha) {
						if (a != 255 && !premultiplied) {
							// Weight the colors by alpha. Adding 1 to a gives 256
							// levels, so a shift replaces the division.
							red = ((a + 1) * red) >> 8;
							green = ((a + 1) * green) >> 8;
							blue = ((a + 1) * blue) >> 8;
						}
					} else {
						// Abort; the caller restarts with alpha support.
						if (a != 255) {
							hasTransparency = true;
							return;
						}
					}
					// These are the target columns holding the left and right edges of this source
					// pixel's box.
					source_col = box_x_low >> scaleShift;
					target_x = box_x_high >> scaleShift;
					if (source_col == target_x) {
						// The box lies within one target column.
						if (p1 == p2) {
							target_pos = channelCount * source_col;
							// A box wholly inside one target pixel gets its full area as weight. A
							// full target pixel collects 1024 * 1024 units of area, so for a 2x
							// shrink each of four source pixels of 255 adds 255 * 262144, and the
							// sum shifted right by 20 is 255 again.
							out[target_pos] += red * normal_box_total;
							out[target_pos + 1] += green * normal_box_total;
							out[target_pos + 2] += blue * normal_box_total;
							if (hasAlpha) {
								out[target_pos + 3] += a * normal_box_total;
							}
						} else {
							// A box top-left, and bottom-left.
							target_y_weight = y_top_frac * normal_box_width;
							target_pos = channelCount * source_col;
							out[target_pos] += red * target_y_weight;
							out[target_pos + 1] += green * target_y_weight;
							out[target_pos + 2] += blue * target_y_weight;
							if (hasAlpha) {
								out[target_pos + 3] += a * target_y_weight;
							}
							target_y_weight = y_bottom_frac * normal_box_width;
							next_out[target_pos] += red * target_y_weight;
							next_out[target_pos + 1] += green * target_y_weight;
							next_out[target_pos + 2] += blue * target_y_weight;
							if (hasAlpha) {
								next_out[target_pos + 3] += a * target_y_weight;
							}
						}
					} else {
						// A box area right, and left.
						if (p1 == p2) {
							// The box straddles two target columns within one row, and each side's
							// weight is its width fraction times the full box height.
							x_left_weight = normal_box_height
									* (scale - (box_x_low & scaleMask));
							target_pos = channelCount * source_col;
							out[target_pos] += red * x_left_weight;
							out[target_pos + 1] += green * x_left_weight;
							out[target_pos + 2] += blue * x_left_weight;
							if (hasAlpha) {
								out[target_pos + 3] += a * x_left_weight;
							}
							x_left_weight = normal_box_height
									* ((box_x_high & scaleMask) + 1);
							target_pos = channelCount * target_x;
							out[target_pos] += red * x_left_weight;
							out[target_pos + 1] += green * x_left_weight;
							out[target_pos + 2] += blue * x_left_weight;
							if (hasAlpha) {
								out[target_pos + 3] += a * x_left_weight;
							}
						} else {
							// A box top-left, top-right, and bottom-left,
							// bottom-right.
							x_left_weight = (scale - (box_x_low & scaleMask))
									* y_top_frac;
							target_pos = channelCount * source_col;
							out[target_pos] += red * x_left_weight;
							out[target_pos + 1] += green * x_left_weight;
							out[target_pos + 2] += blue * x_left_weight;
							if (hasAlpha) {
								out[target_pos + 3] += a * x_left_weight;
							}
							x_right_frac = (box_x_high & scaleMask) + 1;
							x_left_weight = x_right_frac * y_top_frac;
							target_pos = channelCount * target_x;
							out[target_pos] += red * x_left_weight;
							out[target_pos + 1] += green * x_left_weight;
							out[target_pos + 2] += blue * x_left_weight;
							if (hasAlpha) {
								out[target_pos + 3] += a * x_left_weight;
							}
							x_left_weight = (scale - (box_x_low & scaleMask))
									* y_bottom_frac;
							target_pos = channelCount * source_col;
							next_out[target_pos] += red * x_left_weight;
							next_out[target_pos + 1] += green * x_left_weight;
							next_out[target_pos + 2] += blue * x_left_weight;
							if (hasAlpha) {
								next_out[target_pos + 3] += a * x_left_weight;
							}
							x_left_weight = ((box_x_high & scaleMask) + 1)
									* y_bottom_frac;
							target_pos = channelCount * target_x;
							next_out[target_pos] += red * x_left_weight;
							next_out[target_pos + 1] += green * x_left_weight;
							next_out[target_pos + 2] += blue * x_left_weight;
							if (hasAlpha) {
								next_out[target_pos + 3] += a * x_left_weight;
							}
						}
					}
					// Move on to the next box to the right.
					box_x_low = box_x_high + 1;
					box_x_high = box_x_low + normal_box_width - 1;
					x_left_frac += normal_box_width_remainder;
				}
				// Emit the target row once the boxes move past it.
				if ((box_y_high + 1) >> scaleShift > p1) {
					// A chunk that starts mid-image still accumulates the row above fromRow to get
					// the correct bottom parts, but never writes it, so chunks write disjoint rows
					// of targetPixels.
					if (p1 >= fromRow) {
						emitRow(p1, out);
					}
					target_row = p1;
					// Swap the buffers and clear the new next row.
					final int[] temp = out;
					out = next_out;
					next_out = temp;
					// rowBuffer is never written, so this copy zeroes the buffer that will collect
					// the next row.
					System.arraycopy(rowBuffer, 0, next_out, 0, rowBuffer.length);
				}
			}
			box_y_low = box_y_high + 1;
			box_y_high = box_y_low + normal_box_height - 1;
			remainder2 += normal_box_height_remainder;
		}
		// Rounding may leave the last row unemitted; fill it from the buffer.
		if (target_row == targetHeight - 2) {
			emitRow(targetHeight - 1, out);
		}
	}

	/**
	 * This method is invoked to set one row of pixels blitted to the final buffer.
	 *
	 * @param y   The y-axis offset.
	 * @param row the row to blit.
	 */
	private void emitRow(int y, int[] row) {
		final int offset = y * targetWidth;
		if (hasAlpha) {
			if (premultiplied) {
				for (int x = 0; x < targetWidth; x++) {
					int base = channelCount * x;
					// Premultiplied data is packed as averaged, with no division by alpha.
					targetPixels[offset + x] = ((row[base] >> accumShift) << 16
							| (row[base + 1] >> accumShift) << 8
							| (row[base + 2] >> accumShift) | (row[base + 3] >> accumShift)
							<< 24);
				}
			} else {
				// This will be transparent, but not a premultiplied transparency.
				for (int x = 0; x < targetWidth; x++) {
					int base = channelCount * x;
					int red = row[base] >> accumShift;
					int green = row[base + 1] >> accumShift;
					int blue = row[base + 2] >> accumShift;
					int alpha = row[base + 3] >> accumShift;
					// Divide the alpha weighting back out of the colors.
					if (!rawAlpha && alpha != 255 && alpha != 0) {
						// This undoes the alpha weighting applied in computeRows. A stored red of
						// 100 under alpha 128 becomes 199, and rounding can push the result past
						// 255, hence the clamps.
						red = red * 255 / alpha;
						if (red > 255) {
							red = 255;
						}
						green = green * 255 / alpha;
						if (green > 255) {
							green = 255;
						}
						blue = blue * 255 / alpha;
						if (blue > 255) {
							blue = 255;
						}
					}
					targetPixels[offset + x] = alpha << 24 | red << 16 | green << 8
							| blue;
				}
			}
		} else {
			// Opaque pixels.
			for (int x = 0; x < targetWidth; x++) {
				int base = channelCount * x;
				// Alpha is forced to 255 on this path, since only opaque sources reach it.
				targetPixels[offset + x] = 0xFF000000 | (row[base] >> accumShift)
						<< 16 | (row[base + 1] >> accumShift) << 8
						| (row[base + 2] >> accumShift);
			}
		}
	}

	/**
	 * Completes the produced image.
	 *
	 * @param status The image update flag.
	 */
	public void imageComplete(int status) {
		markReady();
	}

	/**
	 * Ignored; pixels are converted through the model passed to setPixels.
	 *
	 * @param model The color model.
	 */
	public void setColorModel(ColorModel model) {
	}

	/**
	 * Set the source dimensions.
	 *
	 * @param width  The image width.
	 * @param height The image height.
	 */
	public void setDimensions(int width, int height) {
		this.sourceWidth = width;
		this.sourceHeight = height;
		// A fresh array is allocated per production, and the int and byte setPixels copy into it
		// row by row.
		sourcePixels = new int[width * height];
	}

	/**
	 * Add a set of hints.
	 *
	 * @param hint The integer bitmask hint.
	 */
	public void setHints(int hint) {
		if ((hint & HINT_DIRECT_PIXELS) != 0) {
			directPixels = true;
		}
		if ((hint & HINT_ALPHA_CHANNEL) != 0) {
			hasAlpha = true;
		}
		if ((hint & HINT_PREMULTIPLIED) != 0) {
			premultiplied = true;
		}
		if ((hint & HINT_SINGLE_PASS) != 0) {
			singlePass = true;
		}
	}

	/**
	 * Set a region of byte pixels. This method unpacks the bytes through the
	 * color model, and is more intensive than the integer variant.
	 *
	 * @param x         The x-axis offset.
	 * @param y         The y-axis offset.
	 * @param x_width   The pixels belonging to a row, starting at x.
	 * @param y_height  The number of pixel rows.
	 * @param model     The color model.
	 * @param pixels    The pixel array.
	 * @param source_byte_offset The byte offset of pixels.
	 * @param scansize  The scansize.
	 */
	public void setPixels(int x, int y, int x_width, int y_height,
			ColorModel model, byte pixels[], int source_byte_offset, int scansize) {
		for (int yCount = y; yCount < y + y_height; yCount++) {
			// Ignore rows beyond the image.
			if (yCount >= sourceHeight) {
				return;
			}
			for (int xCount = x; xCount < x + x_width; xCount++) {
				// The byte is masked so palette indices from 128 to 255 are not negative, and the
				// color model turns each index into default ARGB.
				sourcePixels[(yCount * sourceWidth) + xCount] = model.getRGB(0xFF & pixels[source_byte_offset
							+ (xCount - x)]);
			}
			source_byte_offset += scansize;
		}
	}

	/**
	 * Set a region of pixels to our integer array. This is the expected case.
	 *
	 * @param x       The x-axis offset.
	 * @param y       The y-axis offset.
	 * @param width   The pixels belonging to a row, starting at x.
	 * @param height  The number of pixel rows.
	 * @param model   The color model.
	 * @param pixels  The pixel array.
	 * @param offset  The offset of pixels.
	 * @param scansize The scansize or row span of the pixels array.
	 */
	public void setPixels(int x, int y, int width, int height,
			ColorModel model, int pixels[], int offset, int scansize) {
		if (directPixels) {
			this.sourceWidth = width;
			this.sourceHeight = height;
			// Use the pixel array directly.
			this.sourcePixels = pixels;
			return;
		}
		for (int yCount = y; yCount < y + height; yCount++) {
			// Ignore rows beyond the image.
			if (yCount >= sourceHeight) {
				return;
			}
			// Copy a row at a time.
			System.arraycopy(pixels, offset, sourcePixels, yCount * sourceWidth
					+ x, width);
			offset += scansize;
		}
	}

	/**
	 * Properties are ignored.
	 *
	 * @param properties The property set.
	 */
	public void setProperties(Hashtable properties) {
	}

	/**
	 * Add an consumer for the filtered imageconsumer.
	 *
	 * @param consumer The consumer.
	 */
	public void addConsumer(ImageConsumer consumer) {
		this.consumer = consumer;
	}

	/**
	 * Check to see if the producer is consuming the consumer.
	 *
	 * @param consumer The consumer.
	 * @return True if the producer is consuming the consumer.
	 */
	public boolean isConsumer(ImageConsumer consumer) {
		return consumer == this.consumer;
	}

	/**
	 * Remove the consumer, as it is no longer listening.
	 *
	 * @param consumer The consumer.
	 */
	public void removeConsumer(ImageConsumer consumer) {
		if (consumer == this.consumer) {
			this.consumer = null;
		}
	}

	/**
	 * Resend the pixels to the consumer.
	 *
	 * @param consumer The consumer.
	 */
	public void requestTopDownLeftRightResend(ImageConsumer consumer) {
		if (consumer == this.consumer) {
			startProduction(consumer);
		}
	}

	/**
	 * Starts the production of pixels. Small images are produced on the calling
	 * thread, larger ones on a new thread.
	 *
	 * @param consumer The consumer.
	 */
	public void startProduction(ImageConsumer consumer) {
		this.consumer = consumer;
		// Small targets are produced on the calling thread through run(), so the consumer has all
		// its data before this returns. Larger ones run on a new thread.
		if (targetWidth <= 128 && targetHeight <= 128) {
			(new Thread() {
				public void run() {
					getPixels();
					// The consumer receives dimensions, hints, pixels and completion in that
					// order.
					if (!directPixels || singlePass) {
						FastAreaAveragingFilter.this.consumer.setDimensions(targetWidth, targetHeight);
					}
					if (hasAlpha || sourceWidth == 0 && sourceHeight == 0) {
						FastAreaAveragingFilter.this.consumer.setHints(HINT_ALPHA_CHANNEL);
					}
					if (directPixels || rawAlpha) {
						FastAreaAveragingFilter.this.consumer.setHints(getDirectPixelsHint());
					}
					if (rawAlpha) {
						FastAreaAveragingFilter.this.consumer.setHints(HINT_PREMULTIPLIED);
					}
					FastAreaAveragingFilter.this.consumer.setPixels(0, 0, targetWidth, targetHeight, DEFAULT_COLOR_MODEL,
							targetPixels, 0, targetWidth);
					// An empty source still sends its empty pixel block, but completion is
					// reported as an error.
					if (sourceWidth == 0 && sourceHeight == 0) {
						FastAreaAveragingFilter.this.consumer.imageComplete(IMAGEERROR);
					} else {
						FastAreaAveragingFilter.this.consumer.imageComplete(STATICIMAGEDONE);
					}
				}
			}).run();
		} else {
			(new Thread() {
				public void run() {
					getPixels();
					if (!directPixels || singlePass) {
						FastAreaAveragingFilter.this.consumer.setDimensions(targetWidth, targetHeight);
					}
					if (hasAlpha || sourceWidth == 0 && sourceHeight == 0) {
						FastAreaAveragingFilter.this.consumer.setHints(HINT_ALPHA_CHANNEL);
					}
					if (directPixels || rawAlpha) {
						FastAreaAveragingFilter.this.consumer.setHints(getDirectPixelsHint());
					}
					if (rawAlpha) {
						FastAreaAveragingFilter.this.consumer.setHints(HINT_PREMULTIPLIED);
					}
					FastAreaAveragingFilter.this.consumer.setPixels(0, 0, targetWidth, targetHeight, DEFAULT_COLOR_MODEL,
							targetPixels, 0, targetWidth);
					if (sourceWidth == 0 && sourceHeight == 0) {
						FastAreaAveragingFilter.this.consumer.imageComplete(IMAGEERROR);
					} else {
						FastAreaAveragingFilter.this.consumer.imageComplete(STATICIMAGEDONE);
					}
				}
			}).start();
		}
	}

	/**
	 * Get the bitmask direct hints hint constant.
	 *
	 * @return The hint.
	 */
	public static int getDirectPixelsHint() {
		return HINT_DIRECT_PIXELS;
	}

}
