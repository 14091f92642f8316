/*
 * Reads a byte array as a bit stream, most significant bit first. readBits and readBit take bits
 * from an int buffer that is refilled a whole byte at a time, and they throw IOException("EOF")
 * when a byte is needed past dataLength. The buffer keeps only its low bitsInBuffer bits; every
 * read masks off the bits it used.
 */
package com.brivorio.compress.shared;

import java.io.IOException;

public class BitInputStream
{
    private int bitBuffer = 0x0;
    private int bitsInBuffer = 0;
    private byte[] data;
    public int nextByteIndex = 0;
    private final int noByte = -1;
    public int dataLength;

    public BitInputStream(byte[] data)
    {
        this.data = data;
        dataLength = data.length;
    }

    // BitInputStream reads bits in MSB to LSB order.
    public final int readBits(int bits) throws IOException
    {
        int value = 0;
        if (bits > bitsInBuffer)
        {
            value = bitBuffer;
            bitBuffer = 0x0;
            bits = bits - bitsInBuffer;
            bitsInBuffer = 0;
            // For example, with bits 101 buffered and a request for 5, one byte 11xxxxxx is
            // loaded. The value becomes 10111 and 6 bits stay buffered.
            while (bitsInBuffer < bits)
            {
                if (nextByteIndex >= dataLength) throw new IOException("EOF");
                bitBuffer = (bitBuffer << 8) | (data[nextByteIndex++] & 0xff);
                bitsInBuffer += 8;
            }
        }
        value = (value << bits) | (bitBuffer >>> (bitsInBuffer - bits));
        bitsInBuffer -= bits;
        bitBuffer &= ~(0xffffffff << bitsInBuffer);
        return value;
    }

    // BitInputStream reads bits in MSB to LSB order.
    public final int readBit() throws IOException
    {
        if (bitsInBuffer == 0)
        {
            if (nextByteIndex >= dataLength) throw new IOException("EOF");
            bitBuffer = (data[nextByteIndex++] & 0xff);
            bitsInBuffer = 8;
        }
        int bit = bitBuffer >>> --bitsInBuffer;
        bitBuffer &= ~(0xffffffff << bitsInBuffer);
        return bit;
    }

    public final float readFloat() throws IOException
    {
        return Float.intBitsToFloat(readBits(32));
    }


    // Discards the remaining bits of a partially read byte.
    public final void alignToByteBoundary() throws IOException
    {
        // For example, 11 buffered bits become 8, so the next read starts at the following byte.
        if (bitsInBuffer % 8 != 0) bitsInBuffer = 8 * (bitsInBuffer / 8);
        bitBuffer &= ~(0xffffffff << bitsInBuffer);
    }
}
