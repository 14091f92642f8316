/*
 * Rebuilds a block of width*height coefficients from two arithmetic models. runSource supplies
 * alternating counts, first how many values to write and then how many positions to skip, and
 * valueSource supplies the values themselves. Each variant writes values in order, optionally
 * scaled per position by a quantizer. Decoding stops on EOB, when the position reaches the block
 * size, or when a count is negative or would overrun. The Y variants can return a marker code
 * early, and the UV variants OR their results into bit fields.
 */
package com.brivorio.compress.arithmetic;

import java.util.Arrays;

public class MacroBlockDecoder {

    /**
     * These are negative codes that runSource can return in place of a count; the Y decoders hand
     * some of them back to the caller.
     */
    public static int EOB = -1;
    public static int TOP_PREDICTED = -2;
    public static int LEFT_PREDICTED = -3;
    public static int USE_LONG_RECONSTRUCT = -4;
    boolean headerFlag = false;
    boolean trailerFlag = false;
    private int width;
    private int height;
    private boolean clearOutput;
    private ArithmeticModel runSource;
    private ArithmeticModel valueSource;
    public int UV_QUANTIZER_FACTOR = 2048;

    public MacroBlockDecoder(int width, int height, ArithmeticModel runSource, ArithmeticModel valueSource, boolean clearOutput, int UV_QUANTIZER_FACTOR){
        this.width = width;
        this.height = height;
        this.runSource = runSource;
        this.valueSource = valueSource;
        this.clearOutput = clearOutput;
        this.UV_QUANTIZER_FACTOR = UV_QUANTIZER_FACTOR;
    }

    public void decodeMacroBlock(int[] coefficients){
        int nonZeroCount;
        int zeroCount;
        int mbSize = width*height;
        int pos = 0;
        // Positions skipped by zero runs keep whatever the array already held, unless clearOutput
        // zeroes it first.
        if(clearOutput) Arrays.fill(coefficients, 0);
        // On a cleared array, runSource codes 2, 3, 1, EOB with values 5, 7, 9 give [5, 7, 0, 0,
        // 0, 9], because the 3 skips positions 2 to 4.
        while(true){
            nonZeroCount = runSource.get();
            if(nonZeroCount == EOB) break;
            // A negative count, a position pushed below zero by a negative zero run, or a run
            // longer than the space left in the smaller of the block and the array all end
            // decoding without writing.
            if(nonZeroCount < 0 || pos < 0 || nonZeroCount > Math.min(mbSize, coefficients.length) - pos) break;
            for(int t=0; t<nonZeroCount; t++) coefficients[pos+t] = valueSource.get();
            pos+=nonZeroCount;
            if(pos >= mbSize) break;
            zeroCount = runSource.get();
            if(zeroCount == EOB) break;
            pos+=zeroCount;
            if(pos >= mbSize) break;
        }
    }

    public void decodeMacroBlockAndDequantize(int[] coefficients, float[] quantizer){
        int nonZeroCount;
        int zeroCount;
        int mbSize = width*height;
        int pos = 0;
        if(clearOutput) Arrays.fill(coefficients, 0);
        while(true){
            nonZeroCount = runSource.get();
            if(nonZeroCount == EOB) break;
            if(nonZeroCount < 0 || pos < 0 || nonZeroCount > Math.min(mbSize, coefficients.length) - pos) break;
            // The float product is truncated toward zero, so value -3 with quantizer 1.5 gives -4.
            for(int t=0; t<nonZeroCount; t++) coefficients[pos+t] = (int)(valueSource.get()*quantizer[pos+t]);
            pos+=nonZeroCount;
            if(pos >= mbSize) break;
            zeroCount = runSource.get();
            if(zeroCount == EOB) break;
            pos+=zeroCount;
            if(pos >= mbSize) break;
        }
    }

    public int decodeMacroBlockAndDequantizeY(int[] coefficients, int[] quantizer, int DENOM_SHIFT){
        int nonZeroCount;
        int zeroCount;
        int mbSize = width*height;
        int pos = 0;
        if(clearOutput) Arrays.fill(coefficients, 0);
        while(true){
            nonZeroCount = runSource.get();
            if(nonZeroCount == EOB) {
                break;
            }
            if(nonZeroCount == LEFT_PREDICTED){
                return LEFT_PREDICTED;
            }
            if(nonZeroCount == TOP_PREDICTED){
                return TOP_PREDICTED;
            }
            // Only this int[] overload returns USE_LONG_RECONSTRUCT as a code; values written by
            // earlier runs stay in the array.
            if(nonZeroCount == USE_LONG_RECONSTRUCT){
                return USE_LONG_RECONSTRUCT;
            }
            if(nonZeroCount < 0 || pos < 0 || nonZeroCount > Math.min(mbSize, coefficients.length) - pos) break;
            for(int t=0; t<nonZeroCount; t++) {
                // Value 3 with quantizer 256 and DENOM_SHIFT 8 gives 3 << 20 = 3145728, and the
                // long[] overload shifts by 40 instead.
                coefficients[pos+t] = ((valueSource.get()*quantizer[pos+t])>>DENOM_SHIFT)<<20;
            }
            pos+=nonZeroCount;
            if(pos >= mbSize) break;
            zeroCount = runSource.get();
            if(zeroCount == EOB) break;
            pos+=zeroCount;
            if(pos >= mbSize) break;
        }
        return 0;
    }

    public int decodeMacroBlockAndDequantizeY(long[] coefficients, int[] quantizer, int DENOM_SHIFT){
        int nonZeroCount;
        int zeroCount;
        int mbSize = width*height;
        int pos = 0;
        if(clearOutput) Arrays.fill(coefficients, 0L);
        while(true){
            nonZeroCount = runSource.get();
            if(nonZeroCount == EOB) {
                break;
            }
            if(nonZeroCount == LEFT_PREDICTED){
                return LEFT_PREDICTED;
            }
            if(nonZeroCount == TOP_PREDICTED){
                return TOP_PREDICTED;
            }
            // Here USE_LONG_RECONSTRUCT has no case of its own: it fails the negative-count test,
            // and the method returns 0.
            if(nonZeroCount < 0 || pos < 0 || nonZeroCount > Math.min(mbSize, coefficients.length) - pos) break;
            for(int t=0; t<nonZeroCount; t++) {
                coefficients[pos+t] =
                    ((long)((valueSource.get()*quantizer[pos+t])>>DENOM_SHIFT))<<40;
            }
            pos+=nonZeroCount;
            if(pos >= mbSize) break;
            zeroCount = runSource.get();
            if(zeroCount == EOB) break;
            pos+=zeroCount;
            if(pos >= mbSize) break;
        }
        return 0;
    }

    /**
     * This method never clears the array, because it ORs into the bits at shift and so leaves the
     * other bits already there intact.
     */
    public void decodeMacroBlockAndDequantizeUV(int[] coefficients, int[] quantizer, int shift, int DENOM_SHIFT){
        int nonZeroCount;
        int zeroCount;
        int mbSize = width*height;
        int pos = 0;
        while(true){
            nonZeroCount = runSource.get();
            if(nonZeroCount == EOB) break;
            if(nonZeroCount < 0 || pos < 0 || nonZeroCount > Math.min(mbSize, coefficients.length) - pos) break;
            // The value is rescaled by UV_QUANTIZER_FACTOR and kept to 10 bits of two's
            // complement. Value -1 with quantizer 256 and DENOM_SHIFT 8 gives -1, then -2048 >> 8
            // = -8, and -8 & 1023 = 1016.
            for(int t=0; t<nonZeroCount; t++) {
                coefficients[pos+t] |=
                    ((((valueSource.get()*quantizer[pos+t])>>DENOM_SHIFT)*UV_QUANTIZER_FACTOR)>>DENOM_SHIFT
                    &1023)<<shift;
            }
            pos+=nonZeroCount;
            if(pos >= mbSize) break;
            zeroCount = runSource.get();
            if(zeroCount == EOB) break;
            pos+=zeroCount;
            if(pos >= mbSize) break;
        }
    }

    public void decodeMacroBlockAndDequantizeUV(long[] coefficients, int[] quantizer, int shift, int DENOM_SHIFT){
        int nonZeroCount;
        int zeroCount;
        int mbSize = width*height;
        int pos = 0;
        while(true){
            nonZeroCount = runSource.get();
            if(nonZeroCount == EOB) break;
            if(nonZeroCount < 0 || pos < 0 || nonZeroCount > Math.min(mbSize, coefficients.length) - pos) break;
            // This works as in the int version but masks to 20 bits, so -8 becomes 1048568 before
            // the shift.
            for(int t=0; t<nonZeroCount; t++) {
                coefficients[pos+t] |=
                    ((((long)(valueSource.get()*quantizer[pos+t])>>DENOM_SHIFT)*UV_QUANTIZER_FACTOR)>>DENOM_SHIFT
                    &1048575)<<shift;
            }
            pos+=nonZeroCount;
            if(pos >= mbSize) break;
            zeroCount = runSource.get();
            if(zeroCount == EOB) break;
            pos+=zeroCount;
            if(pos >= mbSize) break;
        }
    }
}
