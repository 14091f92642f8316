/*
 * Rebuilds one row or column of samples from two integer wavelet subbands using two lifting
 * passes. The passes write an interleaved output starting at offset. The first pass fills the
 * positions taken from s_in, subtracting a rounded quarter of the neighbouring d_in pair. The
 * second pass fills the remaining positions from d_in plus the floored mean of the neighbours
 * already written, so it must run after the first. synthetize_lpf puts s_in on even positions and
 * synthetize_hpf puts it on odd positions; the output spans s_inSize + d_inSize samples.
 */
package com.brivorio.compress.image;

public class IWT_Int
{







    public static void synthetize_lpf(int []s_in, int s_inOffset, int s_inSize,
                                      int []d_in, int d_inOffset, int d_inSize, int []x_out, int offset)

    {
        int i, len, li, oi;
        int xLen = s_inSize + d_inSize;
        i = s_inOffset;
        li = d_inOffset;
        oi = offset;
        len = xLen;
        // At the left edge there is no detail before the first, so the pair is mirrored: (d0 + 1)
        // >> 1 equals (2*d0 + 2) >> 2. With a single sample, s_in is copied unchanged.
        if (len > 1)
            x_out[oi] = s_in[i++] - ((d_in[li++] + 1) >> 1);
        else
            x_out[oi] = s_in[i++];
        oi += 2;
        for (int k = 2; k < len - 1; k += 2)
        {
            x_out[oi] = s_in[i++] - ((d_in[li - 1] + d_in[li] + 2) >> 2);

            li++;
            oi += 2;
        }
        // An odd length ends on an even position that has only one detail neighbour, mirrored
        // again as twice d_in[li - 1].
        if (len % 2 == 1 && len > 2)
            x_out[oi] = s_in[i++] - ((2 * d_in[li - 1] + 2) >> 2);
        li = d_inOffset;
        oi = offset + 1;
        for (int k = 1; k < len - 1; k += 2)
        {
            x_out[oi] = d_in[li++] + ((x_out[oi - 1] + x_out[oi + 1]) >> 1);
            oi += 2;
        }
        // An even length ends on an odd position with no right neighbour, so it uses the left one
        // alone. Example s = {10}, d = {3}: x0 = 10 - 2 = 8, then x1 = 3 + 8 = 11.
        if (len % 2 == 0 && len > 1)
            x_out[oi] = d_in[li] + x_out[oi - 1];
    }

    /**
     * Same steps as the int version; arithmetic runs in int and each result is cast back to short,
     * dropping bits above 16.
     */
    public static void synthetize_lpf(short []s_in, int s_inOffset, int s_inSize,
                                      short []d_in, int d_inOffset, int d_inSize, short []x_out, int offset)

    {
        int i, len, li, oi;
        int xLen = s_inSize + d_inSize;
        i = s_inOffset;
        li = d_inOffset;
        oi = offset;
        len = xLen;
        if (len > 1)
            x_out[oi] = (short)(s_in[i++] - ((d_in[li++] + 1) >> 1));
        else
            x_out[oi] = s_in[i++];
        oi += 2;
        for (int k = 2; k < len - 1; k += 2)
        {
            x_out[oi] = (short)(s_in[i++] - ((d_in[li - 1] + d_in[li] + 2) >> 2));

            li++;
            oi += 2;
        }
        if (len % 2 == 1 && len > 2)
            x_out[oi] = (short)(s_in[i++] - ((2 * d_in[li - 1] + 2) >> 2));
        li = d_inOffset;
        oi = offset + 1;
        for (int k = 1; k < len - 1; k += 2)
        {
            x_out[oi] = (short) (d_in[li++] + ((x_out[oi - 1] + x_out[oi + 1]) >> 1));
            oi += 2;
        }
        if (len % 2 == 0 && len > 1)
            x_out[oi] = (short)(d_in[li] + x_out[oi - 1]);
    }

    public static void synthetize_hpf(int []s_in, int s_inOffset, int s_inSize, int []d_in, int d_inOffset, int d_inSize, int []x_out, int offset)
    {
        int i, len, li, oi;
        int xLen = s_inSize + d_inSize;
        i = s_inOffset;
        li = d_inOffset;
        // Here s_in fills the odd positions first, each using the d_in values at li and li + 1 on
        // either side.
        oi = offset + 1;
        len = xLen;
        int k;
        for (k = 1; k < len - 1; k += 2)
        {
            x_out[oi] = s_in[i++] - ((d_in[li] + d_in[li + 1] + 2) >> 2);
            li++;
            oi += 2;
        }
        if (len > 1 && len % 2 == 0)
            x_out[oi] = s_in[i] - ((2 * d_in[li] + 2) >> 2);
        li = d_inOffset;
        oi = offset;
        // Position 0 has only the odd neighbour at 1 and takes d0 plus it; a lone sample becomes
        // d0 shifted right once, rounding toward negative infinity.
        if (len > 1)
            x_out[oi] = d_in[li++] + x_out[oi + 1];
        else
            x_out[oi] = d_in[li++] >> 1;
        oi += 2;
        for (k = 2; k < len - 1; k += 2)
        {
            x_out[oi] = d_in[li++] + ((x_out[oi - 1] + x_out[oi + 1]) >> 1);
            oi += 2;
        }
        // An odd length ends on an even position that has only its left odd neighbour.
        if (len % 2 == 1 && len > 1)
            x_out[oi] = d_in[li] + x_out[oi - 1];
    }
}
