package com.brivorio.compress.arithmetic;

/**
 * Writes the planes of a macroblock as MacroBlockDecoder reads them: the run model gets counts of
 * non-zero values and of zeros in turn, starting with values, and EOB once only zeros are left;
 * the value model gets the non-zero values.
 */
public class ArithmeticEncoder2 {

    private int width;
    private int height;
    private ArithmeticModel runModel;
    private ArithmeticModel valueModel;

    public ArithmeticEncoder2(int width, int height, ArithmeticModel runModel, ArithmeticModel valueModel) {
        this.width = width;
        this.height = height;
        this.runModel = runModel;
        this.valueModel = valueModel;
    }

    /**
     * A code of its own in the run model: a prediction (MacroBlockDecoder.TOP_PREDICTED,
     * LEFT_PREDICTED) or USE_LONG_RECONSTRUCT.
     */
    public void encodeInt(int code) {
        runModel.put(code);
    }

    /**
     * Codes width * height values of plane from offset on. A run that reaches the end of the
     * block ends it without EOB, as the decoder stops there.
     */
    public void encode(int[] plane, int offset) {
        int n = width * height;
        int last = n - 1;
        while(last >= 0 && plane[offset + last] == 0) last--;
        int pos = 0;
        while(true) {
            if(pos > last) {
                runModel.put(MacroBlockDecoder.EOB);
                return;
            }
            int count = 0;
            while(pos + count < n && plane[offset + pos + count] != 0) {
                valueModel.put(plane[offset + pos + count]);
                count++;
            }
            runModel.put(count);
            pos += count;
            if(pos >= n) return;
            if(pos > last) {
                runModel.put(MacroBlockDecoder.EOB);
                return;
            }
            count = 0;
            while(plane[offset + pos + count] == 0) count++;
            runModel.put(count);
            pos += count;
        }
    }
}
