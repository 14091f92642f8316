package com.brivorio.compress.image;

public final class LiftingFilter {

    /**
     * Merges k0 low-band values (lowBand from iofs) and kl high-band values (highBand from k0l) into
     * k0 + kl interleaved samples at out[oofs], low band on even slots. out must not overlap the
     * bands, because step 0 writes while later inputs are still unread.
     */
    public static void liftLine(final float[] lowBand, final int iofs,
                                final int k0, final float[] highBand, final int k0l, final int kl,
                                final float[] out, final int oofs) {

        final float[] in0 = lowBand;
        final float[] in1 = highBand;
        final float[] out0 = out;

        final int size = k0 + kl;
        final int alpha_size = size - 1;

        // Each End constant is twice its interior one, because at a line end the missing neighbour
        // is taken as equal to the one present.
        final float t0_P_0 = 1.2301741f, t1_P_1 = 0.8128931f,
                edgePredict = 0.88713706f, predict = 0.3605738f, predictEnd = 0.7211476f,
                t0_U_0 = 0.8829111f, updateEnd = 1.7658222f,
                smooth = -0.052980117f, smoothEnd = -0.105960235f,
                t1_U_0 = -1.5861343f, detailEnd = -3.1722686f;

        int alpha_1 = iofs, beta_1 = k0l;
        int old = oofs;

        if (size == 1) {
            out0[oofs] = in0[iofs];
            return;
        }

        // Step 0: even outputs from the low band
        out0[old] = in0[alpha_1] * t0_P_0 - edgePredict * in1[beta_1] * t1_P_1;

        {
            float a = in1[beta_1];
            alpha_1++;
            beta_1++;
            old += 2;
            int j;
            for (j = 2; j < alpha_size; j += 2) {
                float b = in1[beta_1++];
                out0[old] = in0[alpha_1++] * t0_P_0 - predict * (a + b);
                a = b;
                old += 2;
            }

            // An odd size ends on an even slot and an even size on an odd slot. Each step finishes
            // only its own parity.
            if ((size & 1) == 1) {
                out0[old] = in0[alpha_1] * t0_P_0 - predictEnd * a;
            }
        }

        // Step 1: odd outputs from the high band
        {
            beta_1 = k0l;
            int pos = oofs + 1;

            // Reads the even outputs of step 0, so the steps must run in this order.
            float a = out0[oofs];
            int j;
            for (j = 1; j < alpha_size; j += 2) {
                float b = out0[pos + 1];
                out0[pos] = in1[beta_1++] * t1_P_1 - t0_U_0 * (a + b);
                a = b;
                pos += 2;
            }

            if ((size & 1) == 0) {
                out0[pos] = in1[beta_1] * t1_P_1 - updateEnd * out0[pos - 1];
            }
        }

        // Step 2: adjust even outputs
        {
            int pos = oofs;
            out0[pos] -= smoothEnd * out0[pos + 1];
            pos += 2;
            float a = out0[pos - 1];
            int j;
            for (j = 2; j < alpha_size; j += 2) {
                float b = out0[pos + 1];
                float t = a + b;
                if (t != 0)
                    out0[pos] -= smooth * t;
                a = b;
                pos += 2;
            }

            if ((size & 1) == 1) {
                out0[pos] -= smoothEnd * out0[pos - 1];
            }
        }

        // Step 3: adjust odd outputs
        {
            int pos = oofs + 1;
            int j;
            for (j = 1; j < alpha_size; j += 2) {
                float t = out0[pos - 1] + out0[pos + 1];
                if (t != 0)
                    out0[pos] -= t1_U_0 * t;
                pos += 2;
            }
            if ((size & 1) == 0) {
                out0[pos] -= detailEnd * out0[pos - 1];
            }
        }
    }
}
