/*
 * Performs one band-merging lifting pass over the top-left region of a row-major float image,
 * first along every row and then along every column, by calling LiftingFilter.liftLine. The line
 * buffers are shared between calls, so transformRegion is serialized on the class lock.
 */
package com.brivorio.compress.image;

public class WaveletTransform2 {

    public static boolean enabled = true;
    public static int defaultTileSize = 32, smallTileSize = 8, largeTileSize = 512;
    public static long totalTimeMillis = 0;

    private static float[] lineBuffer = new float[1], outBuffer = new float[1];

    public static void reconstruct(int levels, float[] data, int w, int h) {
        int oldWidth = w;
        // Shrinks the size to the coarsest region by rounding up levels-1 times, e.g. width 9 with
        // 3 levels gives 3.
        for (int x = 0; x < (levels - 1); x++) {
            w = (w + 1) / 2;
            h = (h + 1) / 2;
        }
        long time = System.currentTimeMillis();
        transformRegion(data, 0, 0, w, h, oldWidth);
        synchronized (WaveletTransform2.class) {
            totalTimeMillis += System.currentTimeMillis() - time;
        }
    }

    public synchronized static void transformRegion(float[] d, int o, int y,
                                                    int w, int h, int width) {
        int l = w >= h ? w : h;

        // The buffers are reallocated only when max(w, h) differs from their current length.
        if (lineBuffer.length != l) {
            lineBuffer = new float[l];
            outBuffer = new float[l];
        }

        float[] line = lineBuffer, out = outBuffer;

        o += y * width;

        // Horizontal filtering
        for (int v = 0, pos = o; v < h; v++, pos += width) {
            System.arraycopy(d, pos, line, 0, w);
            // Each row splits into ceil(w/2) low and floor(w/2) high samples; writing straight
            // back to d is allowed because the input is the copy held in line.
            LiftingFilter.liftLine(line, 0, (w + 1) / 2, line, (w + 1) / 2, w / 2, d, pos);
        }

        // Vertical filtering

        for (int u = 0, pos = o; u < w; u++, pos++) {
            // Copy from, d to line
            int start = pos + (h - 1) * width + width;
            for (int p = h - 1; p >= 0; ) {
                line[p--] = d[start -= width];
            }
            // liftLine must not write over its input bands, so each column is written to out and
            // then copied back into d.
            LiftingFilter.liftLine(line, 0, (h + 1) / 2, line, (h + 1) / 2, h / 2, out, 0);
            // Copy to, out to d
            start = pos + (h - 1) * width + width;
            for (int p = h - 1; p >= 0; ) {
                d[start -= width] = out[p--];
            }
        }
    }
}
