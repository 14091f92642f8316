package com.brivorio.compress.arithmetic;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Reads the int words that ArithmeticCoder writes, with the same adaptive frequency tables.
 */
public class ArithmeticDecoder extends ArithmeticBitDecoder {

    private Hashtable tables = new Hashtable();

    public ArithmeticDecoder() {
        super(new byte[0]);
    }

    /**
     * Decodes len words of data from off on.
     */
    public void SetDataBlock(int[] data, int off, int len) {
        byte[] bytes = new byte[4 * len];
        for(int j = 0; j < bytes.length; j++) {
            bytes[j] = (byte)(data[off + (j >> 2)] >>> (24 - 8 * (j & 3)));
        }
        tables.clear();
        setData(bytes, bytes.length);
    }

    /**
     * Throws an IOException once the symbol needed bytes beyond the data block.
     */
    public int ReadCompressedU8(int context) throws IOException {
        int[] freq = ArithmeticCoder.getTable(tables, context);
        int count = decodeCount(freq[ArithmeticCoder.SYMBOLS]);
        int symbol = 0;
        int cum = 0;
        while(cum + freq[symbol] <= count) {
            cum += freq[symbol++];
        }
        consume(cum, freq[symbol]);
        ArithmeticCoder.update(freq, symbol);
        if(pastEnd) {
            throw new IOException("Arithmetic data block exhausted");
        }
        return symbol;
    }
}
