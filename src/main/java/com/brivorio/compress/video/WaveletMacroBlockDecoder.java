/*
 * Decodes the quantized wavelet coefficients of one macroblock, from either a plain bit stream or
 * a context-coded arithmetic stream, and writes dequantized values into caller arrays. Each call
 * reads a block header, which gives the encoding and frame type and, for regular frames, a
 * reconstruct mode and flags. It then walks the subbands in order, and each subband's own small
 * header chooses how its values are coded. Fields set by readHeader are consulted while subbands
 * decode, so all reads must stay in stream order.
 */
package com.brivorio.compress.video;

import com.brivorio.compress.arithmetic.ArithmeticBitDecoder;
import com.brivorio.compress.image.SubbandDecoder;

import java.awt.Rectangle;
import java.io.IOException;
import java.util.Arrays;

public class WaveletMacroBlockDecoder {

    public static int EXTENDED_FLAGS_FLAG = 0x08;
    
    public static int ZRLE_FLAG = 0x04;
    
    public static int MIN_LL_FLAG = 0x02;
    
    private boolean zrle = false;
    
    public static int CLASSIFIED_QUANTIZATION_FLAG = 0x01;
    
    private boolean classifiedQuantization;
    private boolean hasMinLL;
    private boolean useArith = false;

    public static int CONT_CONTEXT      = 0;
    public static int ZERO_CONTEXT      = 1;
    public static int VALUE_CONTEXT     = 2;
    public static int SIGN_CONTEXT      = 3;
    public static int RUNLENGTH_CONTEXT = 4;
    
    public static int HEADER_CONTEXT    = 6;
    public static int MISC_CONTEXT      = 7;

    private boolean extendedPrecision = false;

	private int width;
	private int height;
	private int transformLevel;
	private boolean clearOutput;

	private int uvQuantizerFactor = 2048;

	private Rectangle[] subbands;
	private int[] subbandBits;
	/**
	 * Column mask and row shift per subband for turning a scan index into a position: subbands 0
	 * to 3 are 4 wide, 4 to 6 are 8 wide, 7 to 9 are 16 wide. The ten entries cover transformLevel
	 * up to 3.
	 */
	private int[] subbandMask = {3, 3, 3, 3, 7,7,7, 15,15,15};
	private int[] subbandShift= {2, 2, 2, 2, 3,3,3, 4,4,4};
	private BitStreamReader bitReader;
	private int subbandCount;

	private int minLLValue;

	private int maxEncodingType = 2;
	private int encodingType;
	
	public static int REGULAR = 0;
    public static int TOP_PREDICTED = 1;
    public static int LEFT_PREDICTED = 2;
	private int frameType;
	
	public static int USE_LONG_RECONSTRUCT = 7; 
	private int reconstructMode;

	private int[] quantizers;
	private int denomShift;
	private float scale;
	private boolean isUV;
	private int shift;
	private ArithmeticBitDecoder arithDecoder;
	private int[] scratchBuffer;
	private float scratchScale;

	public WaveletMacroBlockDecoder(
			byte[] encodedData, int width, int height, int transformLevel, 
            boolean clear, int uvQuantizerFactor, boolean useArith) {
		this.width = width;
		this.height = height;
		this.transformLevel = transformLevel;
		clearOutput = clear;
		this.uvQuantizerFactor = uvQuantizerFactor;
		this.useArith = useArith;
		// Each count field is wide enough to hold width*height; a 4x4 subband gets
		// numberOfBits(17) = 5 bits.
		subbandCount  = 1 + 3*transformLevel;
		subbands = new Rectangle[subbandCount];
		subbandBits = new int[subbandCount];
		for(int j=0; j<subbandCount; j++) {
			subbands[j] = SubbandDecoder.getSubband(transformLevel, width, height, j);
			subbandBits[j] = numberOfBits(subbands[j].width*subbands[j].height+1);
		}

		if ( useArith ) {
			arithDecoder = new ArithmeticBitDecoder(encodedData);
			arithDecoder.PRINT = true;
		} else if ( encodedData != null ) {
			bitReader = new BitStreamReader(encodedData);
		}
	}
	
	public void setEncodedData(byte[] encodedData) {
		if ( useArith ) arithDecoder = new ArithmeticBitDecoder(encodedData); // each strip is coded on its own
		if ( encodedData != null ) {
			bitReader = new BitStreamReader(encodedData);
		}
	}

	public byte[] getEncodedData() {
		if ( useArith ) {
			return arithDecoder.getEncodedData();
		}
		byte[] encoded = bitReader.getEncodedData();
		byte[] expanded = new byte[encoded.length + 32];
		System.arraycopy(encoded, 0, expanded, 0, encoded.length);
		return expanded;
	}

	public int getUV_QUANTIZER_FACTOR() {
		return uvQuantizerFactor;
	}

	private void readHeader() throws IOException {
		
		// Only encoding types 0..2 are accepted, and only REGULAR frames carry the rest of the
		// header.
		encodingType = readContextBits(HEADER_CONTEXT, 3);
		
		if ( encodingType > maxEncodingType ) {
			throw new IOException("Encoding Type "+encodingType+" is not supported by VarBitDecoder");
		}

		frameType = readContextBits(HEADER_CONTEXT, 2);
		reconstructMode = 0;

		if ( frameType == REGULAR ) {
		    reconstructMode = readContextBit(HEADER_CONTEXT);
			int flags = readContextBits(HEADER_CONTEXT, 4);

			if ( (flags & CLASSIFIED_QUANTIZATION_FLAG) != 0 ) {
				classifiedQuantization = true;
			} else {
				classifiedQuantization = false;
			}
			
			if ( (flags & MIN_LL_FLAG) != 0 ) {
				minLLValue = this.readContextBits(HEADER_CONTEXT, 10);
				// Sign-extends the 10-bit field: raw 1000 has bit 9 set and becomes 1000 - 1024 =
				// -24.
				minLLValue = (minLLValue << 22) >> 22; 
				hasMinLL = true;
			} else {
				hasMinLL = false;
			}
		
			if ( (flags & ZRLE_FLAG) != 0 ) {
				zrle = true;				
			} else {
				zrle = false;
			}
            
            if ( (flags & EXTENDED_FLAGS_FLAG) != 0) {
                // extended flags are read and skipped
                this.readContextBits(HEADER_CONTEXT, 4);
            }
		}
	}

	public int decodeMacroBlockAndDequantize(
			boolean uv,
			int[] pixels, 
			long[] longPixels, 
			int[] quantizer,
			int shift,
			int denomShift
		) throws IOException {

		this.quantizers = quantizer;
		this.denomShift = denomShift;
		isUV = uv;
		this.shift = shift;

		readHeader();

		// Long reconstruction uses 20-bit chroma fields instead of 10-bit ones, so the caller's
		// chroma shift doubles.
		if ( reconstructMode == 1 ) {
		    this.shift *= 2;
		}

		// Only luma calls clear the array. Chroma ORs into entries that luma assigns outright, so
		// a block's luma must be decoded before its chroma, or the chroma bits are overwritten.
		if ( clearOutput && !uv) {
		    if ( reconstructMode == 1 ) {
		        Arrays.fill(longPixels, 0L);
		    } else {
		        Arrays.fill(pixels, 0);
		    }
		}

		// Predicted frames carry no subband data, so the frame type is returned for the caller to
		// act on, after any clearing above.
		if ( frameType != REGULAR ) return frameType;
		
		scale = 1f/(1<<denomShift);

		for(int subbandIndex=0; subbandIndex < this.subbandCount; subbandIndex++) {
			// A leading bit marks each subband as non-empty. An empty subband is skipped unless it
			// is subband 0 with a minimum LL value, which still has to be written.
			boolean isEmpty = readContextBit(HEADER_CONTEXT) == 0;
			if (isEmpty && (subbandIndex > 0 || !this.hasMinLL)) continue;
			decodeSubBandAndDequantize(pixels, longPixels, subbandIndex, isEmpty);
		}
		
		return reconstructMode == 1 ? USE_LONG_RECONSTRUCT : REGULAR;
	}

	public void decodeSubBandAndDequantize(
	        int[] pixels, long[] longPixels, int subbandIndex, boolean isEmpty) throws IOException {
	    
		Rectangle rect = subbands[subbandIndex];
		int x0 = rect.x;
		int y0 = rect.y;

		int width  = rect.width;
		int height = rect.height;
		
		int lastNonZeroIndexPlusOne;
		int flags;
		// An empty subband reaching here is subband 0 with a minimum LL value: no bits are read,
		// every v is 0, and all 16 positions receive minLLValue.
		if (isEmpty) {
			lastNonZeroIndexPlusOne = 16;
			flags = 0;
		} else {
			lastNonZeroIndexPlusOne = readContextBits(HEADER_CONTEXT, subbandBits[subbandIndex]);
			flags = readContextBits(HEADER_CONTEXT, 7);
		}

		// Of the 7 flag bits, 0x40 means all positive and 0x20 all negative, and neither means
		// signed. 0x10 means one zero-flag bit per position, and the low four bits give the value
		// width.
		boolean allPositive = (flags & 0x40) != 0;
		boolean allNegative = (flags & 0x20) != 0;
		boolean signed = (flags & 0x60) == 0;
		boolean useOneBitPerZero = (flags & 0x10) != 0;
		int nBits = flags & 15;

		boolean zrle = false;
		boolean zrleOpt = false;
		boolean allOnes = false;
		int zeroRunLengthBits = 0;
		
		if ( this.zrle && !isEmpty ) zrle = readContextBit(HEADER_CONTEXT) == 1;

		// A 4-bit field selects the optimized value form and the all-ones case, then 3 bits give
		// the width of each run length.
		if ( zrle ) {
			int zrleFlags = readContextBits(HEADER_CONTEXT, 4);
			zrleOpt = (zrleFlags & 0x1) != 0;
			allOnes = (zrleFlags & 0x2) != 0;
			zeroRunLengthBits = readContextBits(HEADER_CONTEXT, 3);
		}
		
		// Java masks shift counts to five bits, so with nBits 0 the shift of 32 leaves v
		// unchanged.
		int shiftToPropagateSign = (32 - nBits);

		// One quantizer per subband, read at the subband's top-left corner with this.width as the
		// row length.
		int q = quantizers[y0*this.width + x0];
        if ( classifiedQuantization ) {
            q = 1024;
        }

		int mask = subbandMask[subbandIndex];
		int yShift  = subbandShift[subbandIndex];
		
		int loopCount = lastNonZeroIndexPlusOne;
		if (hasMinLL && subbandIndex == 0) {
		    loopCount = 16;
		}

		// A zero flag starts a run: the run length plus the loop's own increment skip
		// zeroRunLength + 1 positions, the flagged one included, all left unwritten.
		for(int i=0; i< loopCount; i++) {
			int v = 0;
			
			if ( !isEmpty && i < lastNonZeroIndexPlusOne ) {
			    if ( zrle ) {
				    v = readContextBit(ZERO_CONTEXT);
				    if ( v == 0 ) {
				        int zeroRunLength = readContextBits(RUNLENGTH_CONTEXT, zeroRunLengthBits);
				        i += zeroRunLength;
				        continue;
				    } else {
				        if ( zrleOpt ) {
				            if ( allOnes ) {
				                if ( signed ) {
				                    v = readContextBit(VALUE_CONTEXT);
				                    if ( v == 0 ) {
				                        v = -1;
				                    }
				                } else if ( allPositive ) {
				                    v = 1;
				                } else {
				                    v = -1;
				                }
				            } else {
				                // Optimized form: an optional sign bit, then a bit saying the
				                // magnitude is 1. Otherwise the magnitude is 2 when nBits is 0, or
				                // nBits more bits plus 2. For example, signed with sign 1, flag 0,
				                // nBits 3 and bits 101 gives 5 + 2 = 7, written as -7.
				                int sign = 0;
				                if ( signed ) {
				                    sign = readContextBit(VALUE_CONTEXT);
				                }
				                int oneValue = readContextBit(VALUE_CONTEXT);
				                if ( oneValue == 1 ) {
				                    if ( signed ) { 
				                       v = (sign == 0) ? 1 : -1;
				                    } else if ( allPositive ) {
				                        v = 1;
				                    } else {
				                       v = -1;
				                    }
				                } else {
				                    if ( nBits == 0 ) {
				                        if ( signed ) {
				                           v = (sign == 0) ? 2 : -2;
				                        } else  if ( allPositive ) {
				                            v = 2;
				                        } else {
				                            v = -2;
				                        }
				                    } else {
    					                v = readContextBits(VALUE_CONTEXT, nBits) + 2;
    					                if ( signed && sign == 1 || allNegative ) {
    					                    v = -v;
    					                }
				                    }
				                }
				            }
				        } else {
				            v = readContextBits(VALUE_CONTEXT, nBits);
				        }
				    }
				} else if ( useOneBitPerZero ) {
					int flag = readContextBit(ZERO_CONTEXT);
					if ( flag > 0 ) {
						v = readContextBits(VALUE_CONTEXT, nBits);
					}
				} else {
					v = readContextBits(VALUE_CONTEXT, nBits);
				}
			}
			// Zero values are not written, except in subband 0 with a minimum LL value, where a
			// position is written whenever v + minLLValue is nonzero.
			if (hasMinLL ? (subbandIndex != 0 ||  v + minLLValue != 0) : ( v != 0)) {
				if ( zrleOpt ) {
				    
				} else if ( allNegative ) {
					v = -v;
				} else if ( allPositive ) {

				} else {
				    // Plain signed values are two's complement in nBits; with nBits 4, raw 13
				    // becomes -3.
				    v = (v << shiftToPropagateSign) >> shiftToPropagateSign; // sign extend
				}
                if ( hasMinLL && subbandIndex == 0 ) {
                    v = v + minLLValue;
                }
				// Entries use a row stride of 32, with subband row i >> yShift and column i &
				// mask. For a subband at x0 8, y0 0 with mask 7 and shift 3, i = 11 maps to row 1,
				// column 3, index 32 + 8 + 3 = 43.
				int index = ((y0 + (i >> yShift)) << 5) + x0 + (i & mask);
				// Float form of the scaling below, multiplying by scale = 2^-denomShift instead of
				// shifting right.
				if ( extendedPrecision ) {
                    if ( isUV ) {
				        if ( reconstructMode == 1 ) {
				            longPixels[index] |= 
				                (((long)(v * q * scale * uvQuantizerFactor*scale))&0xFFFFF)<<shift;
				        } else {
				            pixels[index] |= (((int)(v * q * scale * uvQuantizerFactor*scale))&0x3FF)<<shift;
				        }
				    } else {
				        if ( reconstructMode == 1 ) {
				            longPixels[index] = ((long)(v * q * scale))<<40;
				        } else {
				            pixels[index] = ((int)(v * q * scale))<<20;
				        }
				    }
				} else {
				    // Chroma is scaled by q and then by uvQuantizerFactor, each followed by a
				    // shift of denomShift, masked to its field and ORed in at shift. With
				    // denomShift 10, q 2048, factor 2048 and v 3: 6144 >> 10 = 6, then 6*2048 >>
				    // 10 = 12. Luma replaces the whole entry at bit 20, or bit 40 in the long
				    // array.
				    if ( isUV ) {
				        if ( reconstructMode == 1 ) {
				            longPixels[index] |= ((((((long)(v * q)) >> denomShift)*uvQuantizerFactor) >>denomShift)&0xFFFFF)<<shift;
				        } else {
				            pixels[index] |= (((((v * q) >> denomShift)*uvQuantizerFactor) >>denomShift)&0x3FF)<<shift;
				        }
				    } else {
				        if ( reconstructMode == 1 ) {
				            longPixels[index] = ((long)((v * q) >> denomShift))<<40;
				        } else {
				           pixels[index] = ((v * q) >> denomShift)<<20;
				        }
				    }
				}
			}
		}
	}

	/**
	 * Counts bits up to the highest set one; 0 and negative inputs give 0.
	 */
	public static int numberOfBits(int v) {
		int nBits = 0;
		while (v > 0) {
			nBits++;
			v >>=1;
		}
		return nBits;
	}

	/**
	 * Writes 16-bit dequantized values into one channel of an interleaved image. It applies no
	 * reconstruct mode, clearing or classified-quantization override, and returns non-regular
	 * frame types right after the header.
	 */
	public int decodeMacroBlockAndDequantizeShort(
			int nChannels, int channel, short[] pixels, int offsetX, int offsetY, int[] quantizer, int denomShift, int scan
		) throws IOException {

		this.quantizers = quantizer;
		this.denomShift = denomShift;

		readHeader();

		if ( frameType != REGULAR ) return frameType;

		for(int subbandIndex=0; subbandIndex < this.subbandCount; subbandIndex++) {
			decodeSubBandShort(nChannels, channel, pixels, offsetX, offsetY, scan, subbandIndex);
		}
		
	    return REGULAR;
	}

	private void decodeSubBandShort(int nChannels, int channel, short[] pixels, 
			int offsetX, int offsetY, int scan, int subbandIndex) throws IOException {
		Rectangle rect = subbands[subbandIndex];
		int x0 = rect.x;
		int y0 = rect.y;

		int width  = rect.width;
		int height = rect.height;

		// An empty subband 0 with a minimum LL value reads no further header, so its 16 positions
		// decode as 0 and receive minLLValue.
		int nonEmpty = readContextBit(HEADER_CONTEXT);
		boolean minLL = hasMinLL && subbandIndex == 0;
		if (nonEmpty == 0 && !minLL) {
			return;
		}
		int lastNonZeroIndexPlusOne = 0;
		int flags = 0;
		if (nonEmpty != 0) {
			lastNonZeroIndexPlusOne = readContextBits(HEADER_CONTEXT, subbandBits[subbandIndex]);
			flags = readContextBits(HEADER_CONTEXT, 7);
		}

		boolean allPositive = (flags & 0x40) != 0;
		boolean allNegative = (flags & 0x20) != 0;
		boolean signed = (flags & 0x60) == 0;
		boolean useOneBitPerZero = (flags & 0x10) != 0;
		int nBits = flags & 15;

		boolean zrle = false;
		boolean zrleOpt = false;
		boolean allOnes = false;
		int zeroRunLengthBits = 0;
		int skip = 0;

		if ( this.zrle && nonEmpty != 0 ) zrle = readContextBit(HEADER_CONTEXT) == 1;

		if ( zrle ) {
			int zrleFlags = readContextBits(HEADER_CONTEXT, 4);
			zrleOpt = (zrleFlags & 0x1) != 0;
			allOnes = (zrleFlags & 0x2) != 0;
			zeroRunLengthBits = readContextBits(HEADER_CONTEXT, 3);
		}
		
		int shiftToPropagateSign = (32 - nBits);
		// Values fill the subband rectangle in raster order, and decoding stops once loopCount
		// positions are used.
		int loopCount = minLL ? 16 : lastNonZeroIndexPlusOne;

		int i = 0;

		int limX = x0 + width;
		int limY = y0 + height;

		int q = quantizers[y0*this.width + x0];

		for(int y=y0; y < limY; y++) {
			// Start of this row in the interleaved array: with 3 channels, channel 1, scan 640 and
			// zero offsets, row 1 starts at 1921, and x = 2 lands at 1927.
			int offset = nChannels*((y+offsetY)*scan + offsetX) + channel;
			for(int x=x0; x < limX; x++) {
				if (i == loopCount) return;
				int v = 0;
				// skip counts out the rest of a zero run; as in the int form, a run of n covers n
				// + 1 positions including the flagged one.
				if ( skip > 0 ) {
					skip--;
					i++;
					continue;
				}
				if ( i >= lastNonZeroIndexPlusOne ) {
					v = 0;
				} else if ( zrle ) {
					v = readContextBit(ZERO_CONTEXT);
					if ( v == 0 ) {
						skip = readContextBits(RUNLENGTH_CONTEXT, zeroRunLengthBits);
						i++;
						continue;
					}
					if ( !zrleOpt ) {
						v = readContextBits(VALUE_CONTEXT, nBits);
					} else if ( allOnes ) {
						v = signed ? (readContextBit(VALUE_CONTEXT) == 0 ? -1 : 1) : (allPositive ? 1 : -1);
					} else {
						int sign = signed ? readContextBit(VALUE_CONTEXT) : 0;
						boolean negative = signed ? sign == 1 : !allPositive;
						if ( readContextBit(VALUE_CONTEXT) == 1 ) {
							v = negative ? -1 : 1;
						} else if ( nBits == 0 ) {
							v = negative ? -2 : 2;
						} else {
							v = readContextBits(VALUE_CONTEXT, nBits) + 2;
							if ( signed && sign == 1 || allNegative ) v = -v;
						}
					}
				} else if ( useOneBitPerZero ) {
					int flag = readContextBit(ZERO_CONTEXT);
					if ( flag == 1 ) {
						v = readContextBits(VALUE_CONTEXT, nBits);
					}
				} else {
					v = readContextBits(VALUE_CONTEXT, nBits);
				}
				i++;
				if (minLL ? v + minLLValue != 0 : v != 0) {
					if ( zrleOpt ) {
						
					} else if ( allNegative ) {
						v = -v;
					} else if ( allPositive ) {
						
					} else {
						v = (v << shiftToPropagateSign) >> shiftToPropagateSign; // sign extend
					}
					if ( minLL ) {
						v = v + minLLValue;
					}
					pixels[offset + nChannels*x] = (short) ((v * q) >> denomShift);
				}
			}
		}
	}

	/**
	 * Left-pads with zeros to 16 hex digits; hex32 keeps only the last 8.
	 */
	public static String hex(long v) {
		String s = "0000000000000000" + Long.toHexString(v);
		return s.substring(s.length()-16);
	}

	public static String hex32(long v) {
		String s = "00000000" + Long.toHexString(v);
		return s.substring(s.length()-8);
	}
	
	public int readBits(int nBits) {
		return readContextBits(MISC_CONTEXT, nBits);
	}
	
	/**
	 * The context only steers the arithmetic decoder's model; the plain bit reader ignores it.
	 */
	private int readContextBits(int context, int nBits) {
		if ( useArith ) {
			return arithDecoder.readBits(context, nBits);
		} else {
			return bitReader.readBits(nBits);
		}
	}

	private int readContextBit(int context) {
		if ( useArith ) {
			return arithDecoder.readBit(context);
		} else {
			return bitReader.readBit();
		}
	}
}
