/*
 * Compresses one frame of packed int pixels into a byte array made of a fixed header followed by
 * length-prefixed encoded chunks. encode builds a MacroBlockEncoder3, gives it the frame and the
 * two quality values, then visits macroblocks row by row, left to right. In varbit mode the rows
 * may be split into horizontal strips, each coded by a fresh encoder into its own chunk. Otherwise
 * the macroblocks feed two ArithmeticModel streams, which are decoded again and checked, and on
 * failure the frame is JPEG-encoded instead. The static settings are shared by every instance and
 * are recorded by writeHeader so a decoder can take the same path.
 */
package com.brivorio.compress.video;

import com.brivorio.compress.arithmetic.ArithmeticEncoder2;
import com.brivorio.compress.arithmetic.ArithmeticModel;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class FrameEncoder2
{

	private int width;
	private int height;
	private float quality0, quality1;
	private boolean intraPrediction;
	private BufferedImage image;
	private ArithmeticModel primaryStream;
	private ArithmeticModel secondaryStream;
	private ArithmeticEncoder2 arithmeticEncoder;
	private MacroBlockEncoder3 macroBlockEncoder;
	private int macroBlockWidth, macroBlockHeight;
	public static boolean USE_VARBIT_ENCODING = true;
	public static int BORDER = 0;
	public static int TRANSFORM_LEVEL = 3;
	public static int UV_QUANTIZER_FACTOR = 2048;
	private int transformLevel;
	/**
	 * Set by the round-trip check in encode and read by writeHeader, so it must be settled before
	 * the header is written.
	 */
	private boolean useAlternateEncoding = false;
	private boolean alphaChannel;
	public static int STRIP_COUNT = 2;
	/**
	 * Holds one byte[] per strip for the current frame, and is cleared at the start of each
	 * multi-strip encode.
	 */
	private Vector strips = new Vector();
	private int version = 0x01; // header version

	public FrameEncoder2(
							int width,
							int height,
							float quality0,
							float quality1,
							boolean intraPrediction,
							boolean alphaChannel)
	{
		this.width = width;
		this.height = height;
		this.quality0 = quality0;
		this.quality1 = quality1;
		this.intraPrediction = intraPrediction;
		this.alphaChannel = alphaChannel;
		transformLevel = TRANSFORM_LEVEL;
		// A frame with either side of 16 pixels or less always gets level 3, whatever
		// TRANSFORM_LEVEL holds.
		if (width <= 16 || height <= 16) transformLevel = 3;
	}

	/**
	* Sets the number of strips a frame is split into for encoding.
	* The actual number may be less depending on the frame height.
	*/
	public void setStripCount(int n)
	{
		// STRIP_COUNT is static, so this changes the split for every FrameEncoder2 on its next
		// encode call.
		STRIP_COUNT = n;
	}

	public byte[] encode(int[] frame, int frameNo, int MACROBLOCK_WIDTH, int MACROBLOCK_HEIGHT)
	{
		macroBlockWidth = MACROBLOCK_WIDTH;
		macroBlockHeight = MACROBLOCK_HEIGHT;
		// The alpha flag is taken from VideoEncoder only in varbit mode, and the same value goes
		// to the encoder and into the header.
		boolean hasAlphaChannel = VideoEncoder.ALPHA_CHANNEL_DETECTED && USE_VARBIT_ENCODING;

		if (USE_VARBIT_ENCODING)
		{
			macroBlockEncoder = new MacroBlockEncoder3(
													MACROBLOCK_WIDTH,
													MACROBLOCK_HEIGHT,
													null,
													intraPrediction,
													transformLevel,
													UV_QUANTIZER_FACTOR,
													BORDER,
													hasAlphaChannel);
		}
		else
		{
			primaryStream = new ArithmeticModel();
			secondaryStream = new ArithmeticModel();

			// Each coded block includes BORDER pixels on every side, so 16-pixel macroblocks with
			// BORDER 2 give 20 by 20 blocks.
			arithmeticEncoder = new ArithmeticEncoder2(
													MACROBLOCK_WIDTH + 2 * BORDER, 
													MACROBLOCK_HEIGHT + 2 * BORDER,
													primaryStream, 
													secondaryStream);

			macroBlockEncoder = new MacroBlockEncoder3(
													MACROBLOCK_WIDTH,
													MACROBLOCK_HEIGHT,
													arithmeticEncoder,
													intraPrediction,
													transformLevel,
													UV_QUANTIZER_FACTOR,
													BORDER,
													false);
		}

		// Pixels and quality must be set before any encodeMacroBlock call, and again on each fresh
		// strip encoder.
		macroBlockEncoder.setImagePixels(frame, width, height);
		macroBlockEncoder.setQuality(quality0, quality1);

		// The frame height is rounded up to 32-row tiles, so a height of 100 gives 4 tiles.
		int STRIP_HEIGHT_TILES = height / 32;
		if (height % 32 != 0 ) STRIP_HEIGHT_TILES++;

		int HEIGHT_TILES = height / 32;
		if (height % 32 != 0 ) HEIGHT_TILES++;

		if (STRIP_COUNT > 1)
		{
			// The tiles are shared among the strips and rounded to nearest, so 4 tiles over 2
			// strips gives 2 tiles, or 64 rows per strip.
			STRIP_HEIGHT_TILES = (int)(((float)STRIP_HEIGHT_TILES / STRIP_COUNT) + 0.5f);
		}

		// One tile per strip means a single chunk: a height of 48 gives 2 tiles, 2 / 2 + 0.5
		// truncates to 1, so no split.
		int currentStripCount = (STRIP_HEIGHT_TILES == 1) ? 1 : STRIP_COUNT;
		// Nor is a range coded frame: its decoder reads one pair of streams.
		if (!USE_VARBIT_ENCODING) currentStripCount = 1;

		byte[] primaryEncoded, secondaryEncoded, data;

		if (currentStripCount == 1)
		{
			// The last row and column start inside the frame but may reach past its edge, as at y
			// = 96 for a height of 100 with 16-row macroblocks.
			for (int y = 0; y < height; y+=MACROBLOCK_HEIGHT)
			{
				for (int x = 0; x < width; x+=MACROBLOCK_WIDTH)
				{
					macroBlockEncoder.encodeMacroBlock(x, y);
				}
			}

			if (USE_VARBIT_ENCODING)
			{
				primaryEncoded = macroBlockEncoder.getEncoded();
				// Varbit output has no second stream, so a zero-length chunk is written in its
				// place.
				secondaryEncoded = new byte[0];
			}
			else
			{
				primaryEncoded = primaryStream.encode();
				secondaryEncoded = secondaryStream.encode();

				// verify that both streams decode back to their input
				ArithmeticModel primaryDecoder = new ArithmeticModel();
				// Each stream is decoded and compared value by value with what went into it, and
				// any mismatch marks the frame for the fallback.
				primaryDecoder.decode(primaryEncoded, primaryEncoded.length);
				int[] primaryValues = primaryStream.getInputStream();
				int primaryLength = primaryValues.length;

				useAlternateEncoding = false;
				try
				{
					for(int idx = 0; idx < primaryValues.length; idx++)
					{
						if (primaryDecoder.get() != primaryValues[idx])
						{
							useAlternateEncoding = true;
							break;
						}
					}
					ArithmeticModel secondaryDecoder = new ArithmeticModel();
					secondaryDecoder.decode(secondaryEncoded, secondaryEncoded.length);
					primaryValues = secondaryStream.getInputStream();
					for(int idx = 0; idx < primaryValues.length; idx++)
					{
						if (secondaryDecoder.get() != primaryValues[idx])
						{
							useAlternateEncoding = true;
							break;
						}
					}
				}
				catch (Exception ex)
				{
					// An exception while decoding also counts as a failed round trip.
					useAlternateEncoding = true;
				}

				if (useAlternateEncoding)
				{
					// The JPEG bytes replace the primary chunk, and the secondary chunk is then
					// left out of the output.
					primaryEncoded = 
						new AsyncFrameEncoder(width, height, 95.0F, 1092,
										ImageSequenceDecoder.JPEG_COMPRESSION, false).encode(frame);
					System.out.println("\nFrame compressed using alternate JPEG compression");
				}
			}

			ByteArrayOutputStream bstr = new ByteArrayOutputStream();
			DataOutputStream dstr = new DataOutputStream(bstr);
			try
			{
				writeHeader(dstr, hasAlphaChannel, 1);

				dstr.writeInt(primaryEncoded.length);
				dstr.write(primaryEncoded);

				if (!useAlternateEncoding)
				{
					dstr.writeInt(secondaryEncoded.length);
					dstr.write(secondaryEncoded);
				}
			}
			catch (Exception ex) {}

			data = bstr.toByteArray();
		}
		else // encode each strip separately
		{
			strips.clear();
			for (int y = 0; y < height; y+=MACROBLOCK_HEIGHT)
			{
				// A strip boundary is only seen when a macroblock row starts exactly on it, so
				// MACROBLOCK_HEIGHT must divide STRIP_HEIGHT_TILES * 32. Each strip gets a fresh
				// encoder, so its bytes hold no state from the strip before it. The last strip
				// takes the rows left over, as the decoder reads them from it.
				if (y > 0 && y % (STRIP_HEIGHT_TILES * 32) == 0 && strips.size() < currentStripCount - 1)
				{
					// With a height of 100, 16-row macroblocks and two strips, this runs once, at
					// y = 64, so rows 0 to 63 form the first strip and rows 64 to 99 the second.
					strips.add(macroBlockEncoder.getEncoded());
					macroBlockEncoder = new MacroBlockEncoder3(
															MACROBLOCK_WIDTH,
															MACROBLOCK_HEIGHT,
															null,
															intraPrediction,
															transformLevel,
															UV_QUANTIZER_FACTOR,
															BORDER,
															hasAlphaChannel);

					macroBlockEncoder.setImagePixels(frame, width, height);
					macroBlockEncoder.setQuality(quality0, quality1);
					macroBlockEncoder.setStripBegin(true);
				}
				else
				{
					// The first strip's opening row also takes this branch, so only strips after
					// the first are marked as beginning.
					macroBlockEncoder.setStripBegin(false);
				}

				for (int x = 0; x < width; x+=MACROBLOCK_WIDTH)
				{
					macroBlockEncoder.encodeMacroBlock(x, y);
				}
			}
	
			// The last strip is only stored here, after the loop ends.
			strips.add(macroBlockEncoder.getEncoded());

			ByteArrayOutputStream bstr = new ByteArrayOutputStream();
			DataOutputStream dstr = new DataOutputStream(bstr);
			try
			{
				// The header counts the strips actually produced, which can be fewer than
				// currentStripCount if no macroblock row lands on a boundary.
				writeHeader(dstr, hasAlphaChannel, strips.size());

				for(int idx = 0; idx < strips.size(); idx++)
				{
					byte[] encodedStrip = (byte[])strips.elementAt(idx);
					dstr.writeInt(encodedStrip.length);
					dstr.write(encodedStrip);
				}
			}
			catch (Exception ex) {}

			data = bstr.toByteArray();
		}

		return data;
	}

	private void writeHeader(
							DataOutputStream dstr,
							boolean hasAlphaChannel,
							int stripCount)
	throws IOException
	{
		// The header is 36 bytes: two shorts, four ints, two floats, two more shorts, the strip
		// byte and three reserved bytes.
		dstr.writeShort(version); // write version info
		dstr.writeShort(transformLevel);
		dstr.writeInt(width);
		dstr.writeInt(height);
		dstr.writeInt(macroBlockWidth);
		dstr.writeInt(macroBlockHeight);
		dstr.writeFloat(quality0);
		dstr.writeFloat(quality1);
		dstr.writeShort(UV_QUANTIZER_FACTOR);
		// BORDER sits in bits 13 to 15 after the cast, so only values 0 to 7 are recorded whole.
		short flags = (short)(BORDER << 13);

		if (useAlternateEncoding)
		{
			flags |= CompressedImageDecoder.ALTERNATE_ENCODING_FLAG;
		}
		if (USE_VARBIT_ENCODING) flags |= CompressedImageDecoder.VARBIT_ENCODING_FLAG;
		if (hasAlphaChannel) flags |= CompressedImageDecoder.ALPHA_CHANNEL_FLAG;
		if (MacroBlockEncoder3.USE_GRADIENT_ENCODER)
		{
			flags |= CompressedImageDecoder.BILINEAR_GRADIENT_FLAG;
		}

		// write flags
		dstr.writeShort(flags);
		// The count is stored minus one, so a single strip writes 0.
		dstr.writeByte((byte)(stripCount - 1));
		dstr.writeByte((byte)0); // reserved 0x00
		dstr.writeByte((byte)0); // reserved 0x00
		dstr.writeByte((byte)0); // reserved 0x00
	}
}
