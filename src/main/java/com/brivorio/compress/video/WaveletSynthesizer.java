/*
 * Rebuilds samples from a two-dimensional lifting decomposition of a w×h region in a row-major
 * buffer whose rows lie scan elements apart. Each line stores its low half, (len+1)/2 samples,
 * before its high half; rows are rebuilt into a second buffer, then columns are rebuilt from it
 * back into data, interleaving low into even and high into odd positions. Even samples are low
 * minus a rounded quarter of two neighbouring highs; odd samples are high plus half their even
 * neighbours. The YUV forms apply this per channel to three signed fields packed in an int
 * (12:10:10 bits) or long (24:20:20).
 */
package com.brivorio.compress.video;

public class WaveletSynthesizer {
	/**
	 * Static and shared by every instance: true routes the int paths through the single-pass
	 * kernels (synthetize_lpf_OPT, liftBlock), false through the two-pass ones. The long path does
	 * not read it.
	 */
	public static boolean OPT = true;
	/**
	 * Row-pass output for reconstruct, kept between calls and sized to match data.
	 */
	private int[] coeffBuffer = null;
	
	final public void reconstruct(int[] data, int x0, int y0, int w, int h, int scan) {
		// Reallocated only when data's length changes, so repeated calls on same-sized buffers
		// reuse one array.
		if (coeffBuffer == null || coeffBuffer.length != data.length) {
			coeffBuffer = new int[data.length];
		}
		
		// Rows must go first: the column pass reads the row pass's output from coeffBuffer and
		// writes the final samples back into data.
		liftRows(data, coeffBuffer, x0, y0, w, h, scan);
		liftColumns( coeffBuffer, data, x0, y0, w, h, scan);
	}

	// for YUV grouped into single 32-bit packet
	final public void reconstructYUV(int[] data, int[] temp, int x0, int y0, int w, int h, int scan) {
		// temp is indexed with the same offsets as data, so it must cover the same region; the row
		// pass fills it and the column pass reads it back into data.
		liftRowsSkipZero(data, temp, x0, y0, w, h, scan);
		liftColumnsBatch(temp, data, x0, y0, w, h, scan);
	}

	// for YUV grouped into single 64-bit packet
	final public void reconstructYUV(long[] data, long[] temp, int x0, int y0, int w, int h, int scan) {
		// Same two passes on 64-bit packed samples, with no OPT choice and no zero-row skip.
		liftRowsLong(data, temp, x0, y0, w, h, scan);
		liftColumnsLong(temp, data, x0, y0, w, h, scan);
	}

	private final void liftColumns(int[] data, int[] data0, int x0, int y0, int w, int h, int scan) {
		// Low rows come first: for h = 5, h1 = 3 low rows start at offset and 2 high rows start at
		// offset + 3*scan.
		int h1 = (h + 1) / 2;
		
		int offset = (y0 * scan) + x0;
		if (OPT) {
			for (int j = 0; j < w; j++) {
				synthetize_lpf_OPT(data, offset, h1, data, offset + (h1 * scan), h / 2, data0, offset, scan);
				offset++;
			}
		} else {
			for (int j = 0; j < w; j++) {
				synthetize_lpf(
					data, offset, h1, scan,
					data, offset + (h1 * scan), h / 2, scan,
					data0, offset, scan);
				offset++;
			}
		}
		
	}

	private final void liftColumnsBatch(int[] data, int[] data0, int x0, int y0, int w, int h, int scan) {
		int h1 = (h + 1) / 2;
		
		int offset = (y0 * scan) + x0;
		int lim = offset + w;
		if (OPT) {
			// Treats each column as a line: samples are scan apart, lines start one element apart,
			// and the block ends once w columns are done at lim = offset + w.
			liftBlock(data,  h1, data, h / 2, scan, data0, offset, scan, lim, 1);
		} else {
			while (offset < lim) {
				liftColumn(data, offset, h1, data, offset + (h1 * scan), h / 2, data0, offset, scan);
				offset++;
			}
		}
	}

	private final void liftColumnsLong(long[] data, long[] data0, int x0, int y0, int w, int h, int scan) {
		int h1 = (h + 1) / 2;
		
		int offset = (y0 * scan) + x0;
		int lim = offset + w;
		while (offset < lim) {
			liftColumnLong(data, offset, h1, data, offset + (h1 * scan), h / 2, data0, offset, scan);
			offset++;
		}
	}

	private final void liftRows(int[] data, int[] data0, int x0, int y0, int w, int h, int scan) {
		int offset = (y0 * scan) + x0;
		
		int w1 = (w + 1) / 2;
		if (OPT) {
			for (int j = 0; j < h; j++) {
				synthetize_lpf_OPT(data, offset, w1, data, offset + w1, w / 2, data0, offset, 1);
				offset += scan;
			}
		} else {
			for (int j = 0; j < h; j++) {
				synthetize_lpf(
					data, offset, w1, 1,
					data, offset + w1, w / 2, 1,
					data0, offset, 1);
				offset += scan;
			}
		}
	}

	private final void liftRowsSkipZero(int[] data, int[] data0, int x0, int y0, int w, int h, int scan) {
		int offset = (y0 * scan) + x0;
		
		int w1 = (w + 1) / 2;
		int lim = offset + h * scan;
		if (OPT) {
			// Rows: samples adjacent, lines scan apart, stopping at lim = offset + h*scan. Unlike
			// the branch below, all-zero rows are lifted here too.
			liftBlock(data,  w1, data, w / 2, 1, data0, offset, 1, lim, scan);
		} else {
			while (offset < lim) {
				// A row whose w coefficients are all zero is not lifted, so that row of data0
				// keeps whatever it held before.
				if (data[offset] == 0) {
					boolean zeroes = true;
					for (int j = 1; j < w; j++) {
						if (data[offset + j] != 0) {
							zeroes = false;
							break;
						}
					}
					if (zeroes) {
						offset += scan;
						continue;
					}
				}
	
				liftColumn(data, offset, w1, data, offset + w1, w / 2, data0, offset, 1);
				offset += scan;
			}
		}
	}

	private final void liftRowsLong(long[] data, long[] data0, int x0, int y0, int w, int h, int scan) {
		int offset = (y0 * scan) + x0;
		
		int w1 = (w + 1) / 2;
		int lim = offset + h * scan;
			while (offset < lim) {
				liftColumnLong(data, offset, w1, data, offset + w1, w / 2, data0, offset, 1);
				offset += scan;
			}
	}

	/**
	 * Two-pass one-dimensional synthesis with separate strides for low, high and output; output
	 * sample k is written at outOff + k*outStep. The first pass fills even outputs from low
	 * samples, the second fills odd outputs from high samples and the evens just written, so the
	 * pass order matters. Example, low (10,20,30), high (2,4): evens 9, 18, 28, then odds
	 * 2+((9+18)>>1)=15 and 4+((18+28)>>1)=27, giving 9,15,18,27,28.
	 */
	public final void synthetize_lpf(
		int[] lowSig, int lowOff, int lowLen, int lowStep,
		int[] highSig, int highOff, int highLen, int highStep,
		int[] outSig, int outOff, int outStep) {
			
 		int outLen = lowLen + highLen;
 		int iStep = 2*outStep;
 		int lk = lowOff;
        int hk = highOff;
        int ik = outOff;
          
		// A single output sample has no high partner and is copied from low; otherwise the missing
		// left high neighbour is mirrored, (2h+2)>>2 reducing to (h+1)>>1.
		if (outLen > 1) {
			outSig[ik] = lowSig[lk] - ((highSig[hk] + 1) >> 1);
		} else {
			outSig[ik] = lowSig[lk];
		}
		
		lk += lowStep;
		hk += highStep;
		ik += iStep;

		// central samples
		int i = 2;
		int n = outLen - 1;
		while (i < n) {

			outSig[ik] = lowSig[lk] - ((highSig[hk - highStep] + highSig[hk] + (2)) >> (2));
					 
			lk += lowStep;
			hk += highStep;
			ik += iStep;

			i += 2;
		}

		// With an odd length the last even sample has only a left high neighbour, which is counted
		// twice.
		if ((outLen % 2) == 1 && outLen > 2) {

			outSig[ik] = lowSig[lk] - ((2*highSig[hk - highStep] + (2)) >> (2));
		}

		hk = highOff;
		ik = outOff + outStep;

		i = 1;
		n = outLen - 1;
		while (i < n) {
			
			outSig[ik] = highSig[hk] + ((outSig[ik - outStep] + outSig[ik + outStep]) >> (1));

			hk += highStep;
			ik += iStep;

			i += 2;
		}

		// With an even length the last odd sample has no right even neighbour; adding the left one
		// whole equals mirroring it, since (2e)>>1 = e.
		if ((outLen % 2) == 0 && outLen > 1) {
			outSig[ik] = highSig[hk] + outSig[ik - outStep];
		}
		
 	}
	/**
	 * Single-pass equivalent of synthetize_lpf with one stride for all three signals: each loop
	 * step computes an even sample and at once the odd sample before it, whose two even neighbours
	 * are then both known, carrying the previous high and even values in locals. High samples
	 * after the first are read at lk + lowLen*step, so the high half must sit directly after the
	 * low half, as every caller places it.
	 */
	public final void synthetize_lpf_OPT(
		int[] lowSig, int lowOff, int lowLen,
		int[] highSig, int highOff, int highLen,
		int[] outSig, int outOff, int step) {			
 		int outLen = lowLen + highLen;
 		int iStep = 2*step;
		int prevOutSig;
		int thisOutSig;
		int lk = lowOff, ik = outOff;
		int prevHighSig = highSig[highOff];
		outSig[ik] = prevOutSig = lowSig[lk] - ((prevHighSig + 1) >> 1);
		lk += step;
		ik += iStep;
		// Runs outLen/2 - 1 times: for outLen 5 it computes out2 then out1 once, leaving out4 and
		// out3 to the tail; for outLen 4 it computes out2 and out1, leaving out3.
		int limik = ik + (outLen / 2 - 1) * iStep;
		while (ik < limik) {
			int thisHighSig = highSig[lk + lowLen * step];
			outSig[ik] = thisOutSig = lowSig[lk] - ((prevHighSig + thisHighSig + (2)) >> (2));
			outSig[ik - step] = prevHighSig + ((prevOutSig + thisOutSig) >> 1);
			lk += step;
			ik += iStep;
			prevHighSig = thisHighSig;
			prevOutSig = thisOutSig;
		}
		// Even length: the last odd sample has no right neighbour and adds the last even one
		// whole. Odd length: the last even sample counts its only high neighbour twice, then the
		// odd sample before it is filled.
		if ((outLen & 1) == 0) {
			outSig[ik - step] = prevHighSig + prevOutSig;
		} else {
			outSig[ik] = thisOutSig = lowSig[lk] - ((2*prevHighSig + (2)) >> (2));
			outSig[ik - step] = prevHighSig + ((prevOutSig + thisOutSig) >> 1);
		}
 	}

	/**
	 * Packed 10:10:10-style form of the single-pass lifting, repeated for each line from outOff up
	 * to lim, stepping offsetStep. The tail follows the parity of the line length.
	 */
	private final void liftBlock(
		int[] lowSig, int lowLen,
		int[] highSig, int highLen, int highStep,
		int[] outSig, int outOff, int step, int lim, int offsetStep) {

 		int outLen = lowLen + highLen;
 		int iStep = 2*step;
		int lk, ik;
		int thisHighSig, prevHighSig, thisOutSig, prevOutSig;
		int lowOff, highOff;

		while(outOff < lim) {			
			lowOff = outOff;
			// The high half of this line starts lowLen samples after the low half; highStep and
			// step are equal at both call sites.
			highOff = outOff + lowLen * highStep;
			lk = lowOff;
			ik = outOff;
			prevHighSig = highSig[highOff];
			// Each channel is split out with its sign: >>20 gives Y from the top 12 bits, <<12>>22
			// gives U from bits 10-19, <<22>>22 gives V from bits 0-9. U and V results are masked
			// to 10 bits so a negative value cannot spill into the next field; Y overflow past 12
			// bits is dropped by <<20. Per channel the steps match synthetize_lpf_OPT.
			outSig[ik] = prevOutSig =
				((lowSig[lk] >> 20) - (((prevHighSig >> 20) + 1) >> 1)) << 20 |
				(((lowSig[lk] << 12) >> 22) - ((((prevHighSig << 12) >> 22) + 1) >> 1)&0x3ff) << 10 |
				(((lowSig[lk] << 22) >> 22) - ((((prevHighSig << 22) >> 22) + 1) >> 1)&0x3ff);
			lk += step;
			ik += iStep;
			int limik = ik + (outLen / 2 - 1) * iStep;
			while (ik < limik) {
				thisHighSig = highSig[lk + lowLen * step];
				outSig[ik] = thisOutSig =
					((lowSig[lk] >> 20) - (((prevHighSig >> 20) + (thisHighSig >> 20) + 2) >> 2)) << 20 |
					(((lowSig[lk] << 12) >> 22) - ((((prevHighSig << 12) >> 22) + ((thisHighSig << 12) >> 22) + 2) >> 2)&0x3ff) << 10 |
					(((lowSig[lk] << 22) >> 22) - ((((prevHighSig << 22) >> 22) + ((thisHighSig << 22) >> 22) + 2) >> 2)&0x3ff);
				outSig[ik - step] = ((prevHighSig >> 20) + (((prevOutSig >> 20) + (thisOutSig >> 20)) >> 1)) << 20 |
					((((prevHighSig << 12) >> 22) + ((((prevOutSig << 12) >> 22) + ((thisOutSig << 12) >> 22)) >> 1))&0x3ff) << 10 |
					(((prevHighSig << 22) >> 22) + ((((prevOutSig << 22) >> 22) + ((thisOutSig << 22) >> 22)) >> 1))&0x3ff;
				lk += step;
				ik += iStep;
				prevHighSig = thisHighSig;
				prevOutSig = thisOutSig;
			}
			if ((outLen & 1) == 0) {
				outSig[ik - step] = ((prevHighSig >> 20) + (prevOutSig >> 20)) << 20 |
					((((prevHighSig << 12) >> 22) + ((prevOutSig << 12) >> 22))&0x3ff) << 10 |
					(((prevHighSig << 22) >> 22) + ((prevOutSig << 22) >> 22))&0x3ff; 
			} else {
				outSig[ik] = thisOutSig =
					((lowSig[lk] >> 20) - ((2 * (prevHighSig >> 20) + 2) >> 2)) << 20 |
					(((lowSig[lk] << 12) >> 22) - ((2 * ((prevHighSig << 12) >> 22) + 2) >> 2)&0x3ff) << 10 |
					(((lowSig[lk] << 22) >> 22) - ((2 * ((prevHighSig << 22) >> 22) + 2) >> 2)&0x3ff);
				outSig[ik - step] = ((prevHighSig >> 20) + (((prevOutSig >> 20) + (thisOutSig >> 20)) >> 1)) << 20 |
					((((prevHighSig << 12) >> 22) + ((((prevOutSig << 12) >> 22) + ((thisOutSig << 12) >> 22)) >> 1))&0x3ff) << 10 |
					(((prevHighSig << 22) >> 22) + ((((prevOutSig << 22) >> 22) + ((thisOutSig << 22) >> 22)) >> 1))&0x3ff;
			}
			// Next line: scan for rows, 1 for columns.
			outOff += offsetStep;
		}
	}
			

 	/**
 	 * Two-pass packed 12:10:10 form of synthetize_lpf with one stride for low, high and output,
 	 * used when OPT is false; it has no separate branch for a single output sample.
 	 */
 	private final void liftColumn(
 		int[] lowSig, int lowOff, int lowLen,
 		int[] highSig, int highOff, int highLen,
 		int[] outSig, int outOff, int step) {
			
 		int outLen = lowLen + highLen;
 		int iStep = 2*step;
 		int lk = lowOff;
        int hk = highOff;
        int ik = outOff;
          
		// Per channel, low minus (h+1)>>1, the mirrored edge term, built from the helpers below.
		outSig[ik] = subtractYuv(lowSig[lk], shiftYuv(offsetYuv(highSig[hk], 1), 1));
		
		lk += step;
		hk += step;
		ik += iStep;

		// central samples
		int i = 2;
		int n = outLen - 1;
		while (i < n) {
			outSig[ik] = 
				(((lowSig[lk] >> 20) - (((highSig[hk - step] >> 20) + (highSig[hk] >> 20) + (2)) >> (2))) << 20) |
				((((lowSig[lk] << 12) >> 22) - (((((highSig[hk - step] << 12) >> 22) + ((highSig[hk] << 12) >> 22)) + (2)) >> (2)))&0x3ff) << 10 |
				(((lowSig[lk] << 22) >> 22) - (((((highSig[hk - step] << 22) >> 22) + ((highSig[hk] << 22) >> 22)) + (2)) >> (2)))&0x3ff;
					 
			lk += step;
			hk += step;
			ik += iStep;

			i += 2;
		}

		if ((outLen % 2) == 1 && outLen > 2) {
			outSig[ik] = subtractYuv(lowSig[lk], shiftYuv(offsetYuv(highSig[hk - step], 1), 1));
		}

		hk = highOff;
		ik = outOff + step;

		i = 1;
		n = outLen - 1;
		while (i < n) {
			
			outSig[ik] = (((highSig[hk] >> 20) + (((outSig[ik - step] >> 20) + (outSig[ik + step] >> 20)) >> 1)) << 20) |
				((((highSig[hk] << 12) >> 22) + ((((outSig[ik - step] << 12) >> 22) + ((outSig[ik + step] << 12) >> 22)) >> 1))&0x3ff) << 10 |
				(((highSig[hk] << 22) >> 22) + ((((outSig[ik - step] << 22) >> 22) + ((outSig[ik + step] << 22) >> 22)) >> 1))&0x3ff;


			hk += step;
			ik += iStep;

			i += 2;
		}

		if ((outLen % 2) == 0 && outLen > 1) {
			outSig[ik] = addYuv(highSig[hk], outSig[ik - step]);
		}
 	}

 	/**
 	 * Same as liftColumn on 64-bit samples holding a signed 24-bit Y in bits 40-63 and signed
 	 * 20-bit U and V in bits 20-39 and 0-19, masked with 0xfffff.
 	 */
 	private final void liftColumnLong(
 		long[] lowSig, int lowOff, int lowLen,
 		long[] highSig, int highOff, int highLen,
 		long[] outSig, int outOff, int step) {
			
 		int outLen = lowLen + highLen;
 		int iStep = 2*step;
 		int lk = lowOff;
        int hk = highOff;
        int ik = outOff;
          
		outSig[ik] = subtractYuvLong(lowSig[lk], shiftYuvLong(offsetYuvLong(highSig[hk], 1), 1));
		
		lk += step;
		hk += step;
		ik += iStep;

		// central samples
		int i = 2;
		int n = outLen - 1;
		while (i < n) {
			outSig[ik] = 
				(((lowSig[lk] >> 40) - (((highSig[hk - step] >> 40) + (highSig[hk] >> 40) + (2)) >> (2))) << 40) |
				((((lowSig[lk] << 24) >> 44) - (((((highSig[hk - step] << 24) >> 44) + ((highSig[hk] << 24) >> 44)) + (2)) >> (2)))&0xfffff) << 20 |
				(((lowSig[lk] << 44) >> 44) - (((((highSig[hk - step] << 44) >> 44) + ((highSig[hk] << 44) >> 44)) + (2)) >> (2)))&0xfffff;
					 
			lk += step;
			hk += step;
			ik += iStep;

			i += 2;
		}

		if ((outLen % 2) == 1 && outLen > 2) {
			outSig[ik] = subtractYuvLong(lowSig[lk], shiftYuvLong(offsetYuvLong(highSig[hk - step], 1), 1));
		}

		hk = highOff;
		ik = outOff + step;

		i = 1;
		n = outLen - 1;
		while (i < n) {
			
			outSig[ik] = (((highSig[hk] >> 40) + (((outSig[ik - step] >> 40) + (outSig[ik + step] >> 40)) >> 1)) << 40) |
				((((highSig[hk] << 24) >> 44) + ((((outSig[ik - step] << 24) >> 44) + ((outSig[ik + step] << 24) >> 44)) >> 1))&0xfffff) << 20 |
				(((highSig[hk] << 44) >> 44) + ((((outSig[ik - step] << 44) >> 44) + ((outSig[ik + step] << 44) >> 44)) >> 1))&0xfffff;


			hk += step;
			ik += iStep;

			i += 2;
		}

		if ((outLen % 2) == 0 && outLen > 1) {
			outSig[ik] = addYuvLong(highSig[hk], outSig[ik - step]);
		}
 	}

 	/**
 	 * Adds c to each channel; Y overflow past its field is dropped by the final shift, while U and
 	 * V wrap within 10 bits.
 	 */
 	private final int offsetYuv(int yuv, int c) {
 		int y = (yuv >> 20) + c;
 		int u = (((yuv << 12) >> 22) + c)&0x3ff;
 		int v = (((yuv << 22) >> 22) + c)&0x3ff;
 		
 		return y << 20 | u << 10 | v;
 	}

 	private final long offsetYuvLong(long yuv, int c) {
 		long y = (yuv >> 40) + c;
 		long u = (((yuv << 24) >> 44) + c)&0xfffffL;
 		long v = (((yuv << 44) >> 44) + c)&0xfffffL;
 		
 		return y << 40 | u << 20 | v;
 	}

 	/**
 	 * Multiplies each channel by c with the same wrapping as offsetYuv.
 	 */
 	private final int scaleYuv(int yuv, int c) {
 		int y = (yuv >> 20) * c;
 		int u = (((yuv << 12) >> 22) * c)&0x3ff;
 		int v = (((yuv << 22) >> 22) * c)&0x3ff;
 		
 		return y << 20 | u << 10 | v;
 	}

 	private final long scaleYuvLong(long yuv, int c) {
 		long y = (yuv >> 40) * c;
 		long u = (((yuv << 24) >> 44) * c)&0xfffffL;
 		long v = (((yuv << 44) >> 44) * c)&0xfffffL;
 		
 		return y << 40 | u << 20 | v;
 	}

 	/**
 	 * Channel-wise sum; each field is sign-extended before adding, so negative channels add
 	 * correctly.
 	 */
 	private final int addYuv(int yuv0, int yuv1) {
 		int y0 = (yuv0 >> 20);
 		int u0 = (yuv0 << 12) >> 22;
 		int v0 = (yuv0 << 22) >> 22;
 		int y1 = (yuv1 >> 20);
 		int u1 = (yuv1 << 12) >> 22;
 		int v1 = (yuv1 << 22) >> 22;
 		
 		return ((y0 + y1) << 20) | (((u0 + u1)&0x3ff) << 10) | ((v0 + v1)&0x3ff);
 	}

 	private final long addYuvLong(long yuv0, long yuv1) {
 		long y0 = (yuv0 >> 40);
 		long u0 = (yuv0 << 24) >> 44;
 		long v0 = (yuv0 << 44) >> 44;
 		long y1 = (yuv1 >> 40);
 		long u1 = (yuv1 << 24) >> 44;
 		long v1 = (yuv1 << 44) >> 44;
 		
 		return ((y0 + y1) << 40) | (((u0 + u1)&0xfffffL) << 20) | ((v0 + v1)&0xfffffL);
 	}

 	/**
 	 * Channel-wise difference yuv0 minus yuv1, wrapped the same way as addYuv.
 	 */
 	private final int subtractYuv(int yuv0, int yuv1) {
 		int y0 = (yuv0 >> 20);
 		int u0 = (yuv0 << 12) >> 22;
 		int v0 = (yuv0 << 22) >> 22;
 		int y1 = (yuv1 >> 20);
 		int u1 = (yuv1 << 12) >> 22;
 		int v1 = (yuv1 << 22) >> 22;
 		
 		return ((y0 - y1) << 20) | (((u0 - u1)&0x3ff) << 10) | ((v0 - v1)&0x3ff);
 	}

 	private final long subtractYuvLong(long yuv0, long yuv1) {
 		long y0 = (yuv0 >> 40);
 		long u0 = (yuv0 << 24) >> 44;
 		long v0 = (yuv0 << 44) >> 44;
 		long y1 = (yuv1 >> 40);
 		long u1 = (yuv1 << 24) >> 44;
 		long v1 = (yuv1 << 44) >> 44;
 		
 		return ((y0 - y1) << 40) | (((u0 - u1)&0xfffffL) << 20) | ((v0 - v1)&0xfffffL);
 	}

 	/**
 	 * Arithmetic shift per channel, so negative values round toward minus infinity: -3 >> 1 gives
 	 * -2.
 	 */
 	private final int shiftYuv(int yuv, int shift) {
 		int y = (yuv >> 20) >> shift;
 		int u = (((yuv << 12) >> 22) >> shift)&0x3ff;
 		int v = (((yuv << 22) >> 22) >> shift)&0x3ff;
 		
 		return y << 20 | u << 10 | v;
 	}

 	private final long shiftYuvLong(long yuv, int shift) {
 		long y = (yuv >> 40) >> shift;
 		long u = (((yuv << 24) >> 44) >> shift)&0xfffffL;
 		long v = (((yuv << 44) >> 44) >> shift)&0xfffffL;
 		
 		return y << 40 | u << 20 | v;
 	}

}
