package com.brivorio.compress.video;

/**
 * Reads bits, most significant first, from a byte array.
 */
public class BitStreamReader {
	
	int bitBuffer = 0;
	
	private int bitCount = 0;
	
	private byte[] data;
	
	private int position = 0;
	private int length;
	
	public BitStreamReader(byte[] data) {
		this.data = data;
		length = data.length;
		this.bitBuffer = 0;
		for (int k = 0; k < 4; k++) {
			this.bitBuffer <<= 8;
			if (k < length) {
				this.bitBuffer |= (data[k] & 0xFF);
			}
		}
		this.bitCount = 32;
		this.position = 4;
	}

	public byte[] getEncodedData() {
		return this.data;
	}

	/**
	 * Reads the next nBits from the buffer.
	 * @return the bits as an unsigned int; past the end of the data zero bits are read.
	 */
	public final int readBits(int nBits) {
		if (nBits == 32) {
			return (readBits(16) << 16) | readBits(16);
		}
		int code = (this.bitBuffer >>> (32-nBits)); 
		this.bitBuffer <<= nBits;
		this.bitCount -= nBits;
		while(this.bitCount <= 24) {
			if ( this.position < length ) {
				this.bitBuffer |= (((this.data[this.position++]) & 0xFF) << (24 - this.bitCount));
			}
			this.bitCount += 8;
		}
		return code;
	}
	
	public final int readBit() {
		int code = (this.bitBuffer >>> 31); 
		this.bitBuffer <<= 1;
		if (--this.bitCount <= 24) {
			if ( this.position < length ) {
				this.bitBuffer |= (((this.data[this.position++]) & 0xFF) << (24 - this.bitCount));
			}
			this.bitCount += 8;
		}
		return code;
	}

	public final float readFloat() {
		return Float.intBitsToFloat(readBits(32));
	}
	
	public final void alignToByteBoundary() {
		readBits(this.bitCount & 7);
	}
	
	@SuppressWarnings("unused")
	private String toPaddedBinary(int v) {
		String s = "00000000000000000000000000000000" + Integer.toBinaryString(v);
		return s.substring(s.length()-32);
	}
}
