/*
 * Undoes one level of a 2D lifting wavelet on a row-major float plane. inverseTransform finds the
 * level's top-left block, and liftBlock inverse lifts that block's rows and then its columns in
 * place.
 */
package unnamed;

public class WaveletTransform {
  public static boolean enabled = true;

  public static int bandSize = 32;

  public static int minSize = 8;

  public static int chunkSize = 512;

  public static long totalTime = 0;

  private static float[] rowBuffer = new float[1];
  private static float[] colBuffer = new float[1];

  /**
   * Inverse transforms one level of the plane; the level's size is the given
   * size halved levels - 1 times. The time taken is added to totalTime.
   */
  public static void inverseTransform(int levels, float[] plane, int width, int height) {
    int levelWidth = width;

    for (int l = 0; l < levels - 1; l++) {
      // Halving rounds up, so width 100 with levels 3 gives 50, then 25.
      levelWidth = (levelWidth + 1) / 2;
      height = (height + 1) / 2;
    }

    long time = System.currentTimeMillis();

    liftBlock(plane, 0, 0, levelWidth, height, width);

    totalTime += System.currentTimeMillis() - time;
  }

  /**
   * Synchronized because every call shares the static rowBuffer and colBuffer.
   */
  public synchronized static void liftBlock(
    float[] plane,
    int x, int y, int w, int h, int pixelStride) {
    int size = w >= h ? w : h;

    // Both buffers hold max(w, h) samples, which fits one row or one column.
    if (rowBuffer.length != size) {
        rowBuffer = new float[size];
        colBuffer = new float[size];
    }

    float[] work1 = rowBuffer;
    float[] work2 = colBuffer;

    // inverse horizontal
    int index = y * pixelStride + x;
    int maxCol = (w + 1) / 2;

    for (int row = 0; row < h; row++) {
      System.arraycopy(plane, index, work1, 0, w);
      // Low-pass samples start at 0 with (w + 1) / 2 of them, and high-pass samples start at
      // maxCol with w / 2 of them. The output goes straight back into the row.
      LiftingFilter.inverseLift(work1, 0, maxCol, work1, (int) (maxCol), (int) (w / 2),
                            plane, index);

      index += pixelStride;
    }

    // inverse vertical
    int maxRow = (h + 1) / 2;
    index = y * pixelStride + x;

    for (int col = 0, i, w2; col < w; col++) {
      // Starts one stride past the column's last row, so the pre-decrement reads rows h - 1 down
      // to 0.
      i = index + (h - 1) * pixelStride + pixelStride;

      for (w2 = h - 1; w2 >= 0; w2--) {
        i -= pixelStride;
        work1[w2] = plane[i];
      }

      LiftingFilter.inverseLift(work1, 0, (int) maxRow, work1, (int) (maxRow),
                            (int) (h / 2), work2, 0);

      i = index + (h - 1) * pixelStride + pixelStride;

      for (w2 = h - 1; w2 >= 0; w2--) {
        i -= pixelStride;
        plane[i] = work2[w2];
      }

      index++;
    }
  }
}
