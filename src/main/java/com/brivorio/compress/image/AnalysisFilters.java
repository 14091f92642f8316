/*
 * Splits one strided run of integers into low-pass and detail coefficients by integer lifting:
 * each odd sample becomes its difference from the mean of its even neighbours, then each even
 * sample is raised by a rounded quarter of the adjacent details. Separate strides let the caller
 * step through data that is not contiguous.
 */
package com.brivorio.compress.image;

public class AnalysisFilters {

private static final float KERNEL3[] = {0.5f,1.0f,0.5f};
private static final float KERNEL5[] = {-0.125f,-0.25f,0.75f,-0.25f,-0.125f};

// Integer lifting step: splits a row into low-pass and detail coefficients
public static void analyze_lpf (int input[], int inputStartIndex, int inputLength, int inputPixelStride,
                             int output[], int outputStartIndex, int outputPixelStride, int detail[], int detailStartIndex, int detailPixelStride) {
        int inputStride = inputPixelStride*2;
        int i = inputStartIndex+inputPixelStride;
        int j = detailStartIndex;
// compute the wavelet details
        for (int x=1; x < inputLength-1; x += 2) {
           // For input 10,14,12 the detail is 14-((10+12)>>1)=3; later the low-pass values become
           // 10+((3+1)>>1)=12 and 12+((6+2)>>2)=14.
           detail[j] = input[i]-((input[i-inputPixelStride]+input[i+inputPixelStride])>>1);
           i += inputStride;
           j += detailPixelStride;
           }
        // With an even length the last odd sample has no right neighbour, so the left one is
        // mirrored and the detail is its plain difference.
        if ((inputLength % 2) == 0) detail[j] = input[i]-((2*input[i-inputPixelStride])>>1);
// compute the low pass coefficients
        int k = inputStartIndex;
        int l = outputStartIndex;
        j = detailStartIndex;
        if (inputLength > 1)
           output[l] = input[k]+((detail[j]+1)>>1);
        else output[l] = input[k];
        i = k+inputStride;
        l = l+outputPixelStride;
        j = j+detailPixelStride;
        for (int x=2; x < inputLength-1; x += 2) {
           output[l] = input[i]+((detail[j-detailPixelStride]+detail[j]+2)>>2);
           i += inputStride;
           l += outputPixelStride;
           j += detailPixelStride;
           }
        // An odd length leaves a last even sample with only a left detail, which is doubled to
        // stand in for the missing right one.
        if (((inputLength % 2) == 1) && inputLength > 2)
           output[l] = input[i]+((2*detail[j-detailPixelStride]+2)>>2);
}

}
