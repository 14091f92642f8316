package com.brivorio.compress.arithmetic;

/**
 * Reads what ArithmeticEncoder writes, with the same eight adaptive contexts. Past the end of the
 * data zero bytes are read, as BitStreamReader does.
 */
public class ArithmeticBitDecoder {

    /**
     * Set by its callers; the decoder prints nothing.
     */
    public boolean PRINT;

    protected byte[] data;
    protected int length;
    protected int position;
    protected boolean pastEnd;      // a byte beyond the data was needed
    private long code;
    private long range;
    private int[] probabilities = new int[ArithmeticEncoder.CONTEXTS];

    public ArithmeticBitDecoder(byte[] data) {
        setData(data, data.length);
    }

    protected void setData(byte[] data, int length) {
        this.data = data;
        this.length = length;
        position = 0;
        pastEnd = false;
        code = 0;
        range = 0xFFFFFFFFL;
        for(int j = 0; j < 5; j++) code = (code << 8) | nextByte();
        for(int j = 0; j < probabilities.length; j++) probabilities[j] = ArithmeticEncoder.PROBABILITY_ONE / 2;
    }

    private int nextByte() {
        if(position >= length) {
            pastEnd = true;
            return 0;
        }
        return data[position++] & 0xFF;
    }

    public byte[] getEncodedData() {
        return data;
    }

    /**
     * The first step of decoding a symbol: where the code lies in a total of total.
     */
    protected int decodeCount(int total) {
        range /= total;
        long count = code / range;
        return count < total ? (int)count : total - 1;
    }

    /**
     * The second step: removes the symbol [cum, cum + freq) found by decodeCount.
     */
    protected void consume(int cum, int freq) {
        code -= range * cum;
        range *= freq;
        while(range < ArithmeticEncoder.TOP) {
            range <<= 8;
            code = ((code << 8) | nextByte()) & 0xFFFFFFFFL;
        }
    }

    public int readBit(int context) {
        int p = probabilities[context];
        if(decodeCount(ArithmeticEncoder.PROBABILITY_ONE) < p) {
            consume(0, p);
            probabilities[context] = p + ((ArithmeticEncoder.PROBABILITY_ONE - p) >> ArithmeticEncoder.ADAPT_SHIFT);
            return 0;
        }
        consume(p, ArithmeticEncoder.PROBABILITY_ONE - p);
        probabilities[context] = p - (p >> ArithmeticEncoder.ADAPT_SHIFT);
        return 1;
    }

    public int readBits(int context, int nBits) {
        int v = 0;
        for(int j = 0; j < nBits; j++) {
            v = (v << 1) | readBit(context);
        }
        return v;
    }

    /**
     * Reads a value of writeUnsigned. Corrupt data ends after 32 value bits.
     */
    public int readUnsigned(int contContext, int valueContext) {
        long value = 1;
        for(int j = 0; j < 32 && readBit(contContext) == 0; j++) {
            value = (value << 1) | readBit(valueContext);
        }
        return (int)(value - 1);
    }
}
