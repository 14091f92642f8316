package com.brivorio.compress.arithmetic;

import com.brivorio.compress.IntList;

/**
 * A sequence of ints coded adaptively: put each value, then encode; or decode the bytes and get
 * the values back in the same order. A value is a zero flag, then for the others a sign bit and
 * the magnitude less one as ArithmeticEncoder.writeUnsigned writes it.
 */
public class ArithmeticModel {

    private static final int ZERO = 0, SIGN = 1, CONT = 2, VALUE = 3;

    private IntList values = new IntList(1024);
    private ArithmeticBitDecoder decoder;

    public void put(int value) {
        values.add(value);
    }

    /**
     * The values put so far.
     */
    public int[] getInputStream() {
        int[] copy = new int[values.length];
        System.arraycopy(values.element, 0, copy, 0, values.length);
        return copy;
    }

    public byte[] encode() {
        ArithmeticEncoder encoder = new ArithmeticEncoder();
        for(int j = 0; j < values.length; j++) {
            int v = values.element[j];
            encoder.writeBit(ZERO, v == 0 ? 0 : 1);
            if(v != 0) {
                encoder.writeBit(SIGN, v < 0 ? 1 : 0);
                encoder.writeUnsigned(CONT, VALUE, Math.abs(v) - 1);
            }
        }
        encoder.flush();
        return encoder.getEncoded();
    }

    /**
     * Starts reading the first len bytes of data.
     */
    public void decode(byte[] data, int len) {
        byte[] bytes = new byte[len];
        System.arraycopy(data, 0, bytes, 0, len);
        decoder = new ArithmeticBitDecoder(bytes);
    }

    public int get() {
        if(decoder.readBit(ZERO) == 0) {
            return 0;
        }
        boolean negative = decoder.readBit(SIGN) == 1;
        int v = decoder.readUnsigned(CONT, VALUE) + 1;
        return negative ? -v : v;
    }
}
