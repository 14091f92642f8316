package com.brivorio.compress.shared;

/**
 * BitInputStream reads binary data from a byte array input buffer under the control of another class.
 * Lengths are counted in bits. The <code>readBit</code> and <code>readBits</code>
 * operations read the next bits in the input buffer, beginning with the most significant bits
 * of the first byte, continuing until exhausting the first byte, then moving on to
 * the most significant bits of the second byte, and so on.  A client of this class
 * is responsible to know how many bits to read at any given point, avoiding "reading
 * past the end" of the input buffer.
 */

public class BitInputStream
{
	private byte[] data;

	/**
	 * Only the low bitCount bits of bitBuffer are ever set; every read clears the bits it
	 * consumes.
	 */
	private int bitBuffer = 0;			// At any given time, the bit buffer contains at the <code>bitCount</code> least
	private int bitCount = 0;			// bits last read from the input buffer.
	private final int allOnes = -1;

	/**
	 * Bits already buffered are still returned before a new nextByteIndex takes effect.
	 */
	public int nextByteIndex = 0;	// This tells the byte in the input buffer where the next data will be read from.
									// It is set externally by the caller
									// do not set <code>nextByteIndex</code> to a value greater than
									// theByte index of the last bit you want <code>read</code> to read.
	public int dataLength;		// Set to the length of the input buffer specified in the constructor.  This is
								// the allowable range of nextByteIndex.

	/**
	 * Constructs a BitInputStream object, taking care of some initialization.
	 *
	 * @param buffer A byte array containing bytes to be read by this BitInputStream.
	 */

	public BitInputStream(byte[] buffer)
	{
		this (buffer, 0);
	}

	/**
	 * Constructs a BitInputStream object, taking care of some initialization.
	 *
	 * @param buffer A byte array containing bytes to be read by this BitInputStream.
	 * @param startIndex The byte index of <code>buffer</code> where input is to begin.
	 */

	public BitInputStream (byte[] buffer, int startIndex)
	{
		data = buffer;

		dataLength = buffer.length;

		nextByteIndex = startIndex;
	}

	/**
	 * <code>readBits</code> reads a specified number of bits from the input buffer.  If
	 * <code>bitCount</code> is less than the number of bits we need, <code>bitBuffer</code>'s
	 * lower order bits are saved, and we read more data from the input buffer to
	 * replace them with, then return our result.
	 *
	 * @param bitsToRead The number of bits to read from <code>data</code>.
	 * @throw ArrayIndexOutOfBoundsException If we try to read <code>data</code>'s length, one byte too many.
	 */

	public final int readBits(int bitsToRead)
	{
		int oldbits = 0;

		// Buffered bits become the high part of the result, and whole bytes are appended until
		// enough new bits exist. Example: with 3 bits buffered and 10 requested, one byte is read,
		// 7 of its bits are used and 1 stays buffered. At most 32 bits fit in one call.
		if (bitsToRead > bitCount)
		{
			oldbits = bitBuffer;
			bitBuffer = 0;
			bitsToRead   -= bitCount;
			bitCount  = 0;
			
			while (bitCount < bitsToRead)
			{
				bitBuffer = (bitBuffer << 8) | (data[nextByteIndex++] & 0xff);
				bitCount += 8;
			}
		}
		
		int result = (oldbits << bitsToRead) | (bitBuffer >>> (bitCount - bitsToRead));
	
		bitCount  -= bitsToRead;
		// Clears the bits just returned so only the low bitCount bits stay set.
		bitBuffer &= ~(allOnes << bitCount);

		return result;
	}

	/**
	 * <code>readBit</code> reads a single bit from the input buffer.  If
	 * <code>bitCount</code> is zero, we read more data from the input buffer, then return our result.
	 *
	 * @throw ArrayIndexOutOfBoundsException If we try to read <code>data.length</code>, one byte too many.
	 */

	public final int readBit()
	{
		if (bitCount == 0)
		{
			bitBuffer = data[nextByteIndex++] & 0xff;
			bitCount = 8;
		}

		int result = (bitBuffer >>> --bitCount);

		bitBuffer &= ~(allOnes << bitCount);

		return result;
	}

	public final float readFloat()
	{
		return Float.intBitsToFloat(readBits(32));
	}

	/**
	 * Between reads bitCount is below 8, so this drops the rest of a partly read byte and the next
	 * read starts at nextByteIndex.
	 */
	public final void alignToByteBoundary()
	{
		bitCount = ((bitCount / 8) * 8);

		bitBuffer &= ~(allOnes << bitCount);
	}
}
