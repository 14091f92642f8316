package com.brivorio.compress.arithmetic;

import java.util.Hashtable;

/**
 * Adaptive arithmetic coder of byte symbols, one frequency table per context, that hands its data
 * out as int words, first byte highest (a P-frame's block modes: MotionEstimator.encode). Read back
 * by ArithmeticDecoder.
 */
public class ArithmeticCoder extends ArithmeticEncoder {

    static final int SYMBOLS = 256;
    static final int INCREMENT = 32;
    static final int MAX_TOTAL = 1 << 16;

    private Hashtable tables = new Hashtable();

    /**
     * The frequencies of a context: one per symbol, then their total. All symbols start at 1.
     */
    static int[] getTable(Hashtable tables, int context) {
        Integer key = new Integer(context);
        int[] freq = (int[])tables.get(key);
        if(freq == null) {
            freq = new int[SYMBOLS + 1];
            for(int j = 0; j < SYMBOLS; j++) freq[j] = 1;
            freq[SYMBOLS] = SYMBOLS;
            tables.put(key, freq);
        }
        return freq;
    }

    /**
     * Counts one more symbol; the counts are halved when their total grows too large.
     */
    static void update(int[] freq, int symbol) {
        freq[symbol] += INCREMENT;
        freq[SYMBOLS] += INCREMENT;
        if(freq[SYMBOLS] > MAX_TOTAL) {
            int total = 0;
            for(int j = 0; j < SYMBOLS; j++) {
                freq[j] = (freq[j] + 1) >> 1;
                total += freq[j];
            }
            freq[SYMBOLS] = total;
        }
    }

    public void WriteCompressedU8(int context, int value) {
        value &= 0xFF;
        int[] freq = getTable(tables, context);
        int cum = 0;
        for(int j = 0; j < value; j++) cum += freq[j];
        encode(cum, freq[value], freq[SYMBOLS]);
        update(freq, value);
    }

    /**
     * Writes 32 bits as they are, highest byte first.
     */
    public void WriteU32(int value) {
        for(int j = 24; j >= 0; j -= 8) {
            encode((value >>> j) & 0xFF, 1, SYMBOLS);
        }
    }

    /**
     * Ends the data and gives it as int words; the last word is padded with zero bytes.
     */
    public int[] getEncodedDataInt() {
        flush();
        byte[] bytes = getEncoded();
        int[] words = new int[(bytes.length + 3) / 4];
        for(int j = 0; j < bytes.length; j++) {
            words[j >> 2] |= (bytes[j] & 0xFF) << (24 - 8 * (j & 3));
        }
        return words;
    }
}
