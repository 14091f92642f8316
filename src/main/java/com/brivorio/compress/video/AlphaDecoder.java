/*
 * Reads a 2-bit alpha mode through the decoder passed to setVarBitDecoder, which must be called
 * first; mode 0 fills all of alphaPix with one 8-bit value and returns false, other modes return
 * true untouched.
 */
package com.brivorio.compress.video;

public class AlphaDecoder {
	public static int UNIFORM_ALPHA = 0;
	public static int NON_UNIFORM_ALPHA = 1;
	private WaveletMacroBlockDecoder decoder;
	
	public AlphaDecoder() {
	}

	public void setVarBitDecoder(WaveletMacroBlockDecoder decoder) {
		this.decoder = decoder;
	}

	public boolean decode(short[] alphaPix) {
		int uniform = decoder.readBits(2);
		if (uniform == UNIFORM_ALPHA) {
			short alphaValue = (short)decoder.readBits(8);
			for (int j = 0; j < alphaPix.length; j++) {
				alphaPix[j] = alphaValue;
			}
			return false;
		} else
			return true;
	}
}
