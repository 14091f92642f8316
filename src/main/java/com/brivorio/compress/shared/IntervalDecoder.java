/*
 * Decodes integers from a bit stream; readHeader must run before any decode. The header checks the
 * magic byte, then reads the symbol count, the code table for a HuffmanDecoder, a block size and
 * the extra-bit count of each symbol. decodeData reads a prefix code bit by bit, then an optional
 * sign bit and the extra bits, which are added to the symbol's base value. decodeLongData joins
 * two such values through blockSize.
 */
package com.brivorio.compress.shared;

import com.brivorio.compress.IntervalEncoder;

import java.io.IOException;

public class IntervalDecoder
{
    private BitInputStream stream;

    private int symbolCount;
    private int bitWidth;
    private int blockSize;
    private int totalLength;

    /**
     * Symbol i stands for the values from baseValues[i] to baseValues[i] + 2^extraBitCounts[i] -
     * 1.
     */
    private int[] baseValues;
    private int[] extraBitCounts;
    private int baseValue;
    private int extraBitCount;
    private HuffmanDecoder codeDecoder;
    private byte[] codeMap;

    public IntervalDecoder(BitInputStream stream)
    {
        this.stream = stream;
    }

    public BitInputStream getBitStream()
    {
        return stream;
    }


    public void readHeader() throws IOException
    {
        // Read the 8-bit header fields.
        int magicVarBits = stream.readBits(8) ;
        if (magicVarBits != IntervalEncoder.MAGIC)
        {
            throw new IOException("Invalid bit stream " + magicVarBits);
        }
        stream.readBits(8);
        symbolCount = stream.readBits(8);
        bitWidth = stream.readBits(8);

        // Read the code table. Codes of up to 16 bits keep the decoder's table below 2^17 entries.
        codeDecoder = null;
        int[] codes = new int[symbolCount];
        int[] lengths = new int[symbolCount];
        for (int j = 0; j < symbolCount; j++)
        {
            codes[j] = stream.readBits(8);
            lengths[j] = stream.readBits(8);
            // A code of 2^length or more would index slots that belong to the next longer length.
            if ((lengths[j] < 1) || (lengths[j] > 16) || (codes[j] >= (1 << lengths[j])))
            {
                throw new IOException("Invalid code table entry " + j);
            }
        }
        codeDecoder = new HuffmanDecoder(codes, lengths);
        // Entries holding -1 mark slots with no code; decodeData reads this table directly.
        codeMap = codeDecoder.getMap();

        // Read two 32-bit fields.
        blockSize = stream.readBits(32);
        totalLength = stream.readBits(32);

        // Build interval base and extra bit tables directly from bit stream.
        readTables(stream);

        // Skip two 16-bit fields.
        stream.readBits(16);
        stream.readBits(16);
    }

    public final int decodeData(boolean signed) throws IOException
    {
        int sign = 0;
        byte amplitude = -1;
        int code = 0;
        int length = 1;
        while (amplitude == -1)
        {
            code = (code << 1) | stream.readBit();
            length <<= 1;
            // For example, bits 1 then 0 give index 1 after one bit, then code 2 with length 4,
            // which gives index 4.
            int tableIndex = length - 2 + code;
            if ((tableIndex < 0) || (tableIndex >= codeMap.length))
            {
                throw new IOException("Invalid code in bit stream");
            }
            amplitude = codeMap[tableIndex];
        }
        if ((amplitude < 0) || (amplitude >= extraBitCounts.length))
        {
            throw new IOException("Invalid symbol in bit stream " + amplitude);
        }
        int extraBitsCount;
        if (amplitude == 0) extraBitsCount = extraBitCount;
        else extraBitsCount = extraBitCounts[amplitude];

        // A zero symbol without extra bits carries no sign bit.
        if (amplitude == 0 && extraBitsCount == 0) sign = 0;
        else if (signed) sign = stream.readBit();
        int interval = 0;
        if (amplitude == 0) interval = baseValue;
        else interval = baseValues[amplitude];
        if (extraBitsCount > 0) interval += stream.readBits(extraBitsCount);
        if (sign == 1) return -interval;
        else return interval;
    }

    public int decodeLongData(boolean signed) throws IOException
    {
        if (!signed) return decodeData(false);
        int superInterval = decodeData(true);
        int blockCount;
        int interval;
        if (superInterval < 0)
        {
            // A negative value gives the number of whole blocks.
            interval = decodeData(false);
            blockCount = -superInterval;
        }
        else
        {
            interval = superInterval;
            blockCount = 0;
        }
        // For example, with blockSize 1000, a first value of -3 followed by 42 returns 3042. A
        // first value of 0 or more is returned unchanged.
        return blockCount * blockSize + interval;
    }

    private void readTables(BitInputStream stream) throws IOException
    {
        // Create interval decoder tables.
        int symbols = symbolCount;
        baseValues = new int[symbols];
        extraBitCounts = new int[symbols];
        int base = 0;
        for (int i = 0; i < symbols; i++)
        {
            int extras = stream.readBits(8);
            extraBitCounts[i] = extras;
            baseValues[i] = base;
            // Each symbol's range starts right after the range of the symbol before it.
            base += (1 << extras);
        }

        // Shortcut for symbol 0 to avoid a table lookup.
        baseValue = baseValues[0];
        extraBitCount = extraBitCounts[0];
    }
}
