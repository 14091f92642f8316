package com.brivorio.compress.shared;

//
// Decodes Huffman codes through a table indexed by
// (1 << codeLength) - 2 + code.
//

public class HuffmanDecoder
{
    private byte[] table;
    private int[] values;
    private int maxCodeLength = 0x80000001;

    public HuffmanDecoder(int[] codes, int[] length)
    {
        this(codes, length, null, null);
    }

    public HuffmanDecoder(int[] codes, int[] length, int[] runLengths, int[] runAmplitudes)
    {
        // Find the longest code in use.
        for (int index = 0; index < length.length; index++)
        {
            if ((runLengths == null) || (runLengths[index] > 0))
            {
                if (length[index] > maxCodeLength) maxCodeLength = length[index];
            }
        }

        // Initialize table
        int tableSize = ((1 << (maxCodeLength + 1)) - 2);
        table = new byte[tableSize];
        values = new int[tableSize];
        for (int index = 0; index < table.length; index++) { table[index] = -1; values[index] = -1; }

        // Insert code values
        for (int index = 0; index < codes.length; index++)
        {
            if ((runLengths == null) || (runLengths[index] > 0))
            {
                byte amplitude;
                if (runAmplitudes == null) amplitude = (byte)index;
                else amplitude = (byte)runAmplitudes[index];
                int tableIndex = (1 << length[index]) - 2 + codes[index];

                table[tableIndex] = amplitude;
                values[tableIndex] = (runAmplitudes == null) ? index : runAmplitudes[index];
            }
        }
    }

    //  The table has 2^(maxCodeLength + 1) - 2 entries:
    //  two for codes of length 1, four for codes of length 2, and so on.
    //  Entries that hold no code are -1.
    //
    public int decode(int bits, int bitLength)
    {
        if (bitLength > maxCodeLength) return -1;

        return values[(1 << bitLength) - 2 + bits];
    }

    public byte[] getMap()
    {
        return table;
    }

}
