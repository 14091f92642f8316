package com.brivorio.compress.arithmetic;

import java.io.ByteArrayOutputStream;

/**
 * Context-adaptive binary arithmetic coder, the writing side of ArithmeticBitDecoder. Each of the
 * eight contexts (WaveletMacroBlockDecoder CONT_CONTEXT ... MISC_CONTEXT) keeps its own estimate of
 * the chance of a 0 bit. The range coder below it writes bytes; a carry out of the low end is
 * passed on to the bytes already held back.
 */
public class ArithmeticEncoder {

    static final int PROBABILITY_BITS = 12;
    static final int PROBABILITY_ONE = 1 << PROBABILITY_BITS;
    static final int ADAPT_SHIFT = 5;
    static final long TOP = 1L << 24;
    static final int CONTEXTS = 8;

    private long low = 0;
    private long range = 0xFFFFFFFFL;
    private int cache = 0;
    private int cacheSize = 1;      // the held back bytes: cache, then cacheSize - 1 times 0xFF
    private ByteArrayOutputStream out = new ByteArrayOutputStream();
    private byte[] encoded;
    private int[] probabilities = new int[CONTEXTS];

    public ArithmeticEncoder() {
        for(int j = 0; j < CONTEXTS; j++) probabilities[j] = PROBABILITY_ONE / 2;
    }

    /**
     * Narrows the range to the part [cum, cum + freq) of total.
     */
    protected void encode(int cum, int freq, int total) {
        long r = range / total;
        low += r * cum;
        range = r * freq;
        while(range < TOP) {
            range <<= 8;
            shiftLow();
        }
    }

    private void shiftLow() {
        // A byte leaves once no carry can reach it any more: low below 0xFF000000, or the carry
        // already happened.
        if(low < 0xFF000000L || low > 0xFFFFFFFFL) {
            int carry = (int)(low >>> 32);
            int b = cache;
            do {
                out.write((b + carry) & 0xFF);
                b = 0xFF;
            } while(--cacheSize != 0);
            cache = (int)(low >>> 24) & 0xFF;
        }
        cacheSize++;
        low = (low & 0x00FFFFFFL) << 8;
    }

    public void writeBit(int context, int bit) {
        int p = probabilities[context];
        if(bit == 0) {
            encode(0, p, PROBABILITY_ONE);
            probabilities[context] = p + ((PROBABILITY_ONE - p) >> ADAPT_SHIFT);
        } else {
            encode(p, PROBABILITY_ONE - p, PROBABILITY_ONE);
            probabilities[context] = p - (p >> ADAPT_SHIFT);
        }
    }

    /**
     * Writes the low nBits of code, highest first, all in one context.
     */
    public void writeBits(int context, int code, int nBits) {
        for(int j = nBits - 1; j >= 0; j--) {
            writeBit(context, (code >>> j) & 1);
        }
    }

    /**
     * Writes v >= 0 as the bits of v + 1 after its leading 1, each preceded by a 0 in
     * contContext, and a closing 1 there: 0 gives 1, 1 gives 0 0 1, 4 gives 0 0 0 1 1.
     */
    public void writeUnsigned(int contContext, int valueContext, int v) {
        long value = (v & 0xFFFFFFFFL) + 1;
        int nBits = 63 - Long.numberOfLeadingZeros(value);
        for(int j = nBits - 1; j >= 0; j--) {
            writeBit(contContext, 0);
            writeBit(valueContext, (int)(value >>> j) & 1);
        }
        writeBit(contContext, 1);
    }

    /**
     * Writes out the rest of the range; nothing can be added afterwards.
     */
    public void flush() {
        for(int j = 0; j < 5; j++) shiftLow();
        encoded = out.toByteArray();
    }

    public byte[] getEncoded() {
        return encoded;
    }

    public int getEncodedLength() {
        return encoded != null ? encoded.length : out.size();
    }
}
