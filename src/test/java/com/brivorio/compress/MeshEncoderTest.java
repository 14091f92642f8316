package com.brivorio.compress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Hashtable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The mesh bitstream read back by MeshDecoder and MaterialDecoder: positions within the grid
 * step, each face with its vertices, texture vertices, material and smoothing group.
 */
public class MeshEncoderTest {

  private static final int N = 12;   // vertices along a side of the sheet

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * A wavy sheet of (N-1)^2 quads: the left half in material 0, the right half in material 2 with
   * its own texture vertices (a seam down the middle), smoothing groups by row, one degenerate face.
   */
  @Test
  public void meshReadsBackAsWritten() throws Exception {
    float[] v = new float[N * N * 3];
    float[] uv = new float[N * N * 2 * 2];
    for (int y = 0; y < N; y++)
      for (int x = 0; x < N; x++) {
        int i = y * N + x;
        v[3 * i] = x * 0.37f - 2;
        v[3 * i + 1] = (float) Math.sin(x + y) * 0.5f;
        v[3 * i + 2] = y * 0.41f + 10;
        uv[2 * i] = x / (float) (N - 1);
        uv[2 * i + 1] = y / (float) (N - 1);
        uv[2 * (N * N + i)] = 1 - x / (float) (N - 1);
        uv[2 * (N * N + i) + 1] = 2.5f * y + 0.3f;
      }
    int stride = 7, faces = 2 * (N - 1) * (N - 1) + 1;
    int[][] byMaterial = new int[3][faces * stride];
    int[] count = new int[3];
    for (int y = 0; y + 1 < N; y++)
      for (int x = 0; x + 1 < N; x++) {
        int a = y * N + x, b = a + 1, c = a + N + 1, d = a + N;
        int m = x < (N - 1) / 2 ? 0 : 2, t = m == 0 ? 0 : N * N;
        int[][] tri = { {a, b, c}, {a, c, d} };
        for (int k = 0; k < 2; k++) {
          int[] f = byMaterial[m];
          int at = count[m]++ * stride;
          for (int j = 0; j < 3; j++) {
            f[at + j] = tri[k][j];
            f[at + 3 + j] = tri[k][j] + t;
          }
          f[at + 6] = 1 << (y % 3);
        }
      }
    int at = count[0]++ * stride;
    byMaterial[0][at] = byMaterial[0][at + 1] = 5;
    byMaterial[0][at + 2] = 6;
    byMaterial[0][at + 3] = byMaterial[0][at + 4] = 5;
    byMaterial[0][at + 5] = 6;
    byMaterial[0][at + 6] = 1;
    int[] table = new int[faces * stride];
    System.arraycopy(byMaterial[0], 0, table, 0, count[0] * stride);
    System.arraycopy(byMaterial[2], 0, table, count[0] * stride, count[2] * stride);

    byte[] bits = new MeshEncoder(v, uv, table, stride, count, 16).encode();
    MeshDecoder d = new MeshDecoder(bits);
    d.decode();

    assertEquals(3, d.getNFacesPerMaterial().length);
    assertEquals(count[0], d.getNFacesPerMaterial()[0]);
    assertEquals(0, d.getNFacesPerMaterial()[1]);
    assertEquals(count[2], d.getNFacesPerMaterial()[2]);
    assertEquals(1, d.getMaxTexturesPerMaterial());
    assertEquals(N * N, d.getNVertices());
    // written as strips: under a byte a value of the plain tables
    assertTrue(bits.length < v.length + uv.length + table.length);

    // each decoded vertex lies within half a grid step of the one it stands for
    float[] dv = d.getVertices(), duv = d.getUV();
    int[] original = new int[d.getNVertices()];
    for (int i = 0; i < original.length; i++) {
      original[i] = nearest(v, 3, dv, i);
      for (int k = 0; k < 3; k++) {
        float step = (k == 1 ? 1f : (N - 1) * (k == 0 ? 0.37f : 0.41f)) / 65536;
        assertEquals(v[3 * original[i] + k], dv[3 * i + k], step);
      }
    }
    int[] originalUV = new int[d.getNTVertices()];
    for (int i = 0; i < originalUV.length; i++) {
      originalUV[i] = nearest(uv, 2, duv, i);
      assertEquals(uv[2 * originalUV[i]], duv[2 * i], 1f / 65536);
      assertEquals(uv[2 * originalUV[i] + 1], duv[2 * i + 1], 1f / 65536);
    }

    // the faces of each material, up to their first corner and their order
    int[] df = d.getFaces();
    int rec = d.getRecLength();
    for (int m = 0, first = 0; m < 3; first += count[m++]) {
      Hashtable expected = new Hashtable();
      for (int f = first; f < first + count[m]; f++) {
        String key = face(table, f * stride, null, null);
        expected.put(key, key);
      }
      for (int f = first; f < first + count[m]; f++) {
        String key = face(df, f * rec, original, originalUV);
        assertTrue(key, expected.remove(key) != null);
      }
      assertTrue(expected.isEmpty());
    }
  }

  /**
   * MeshDecoder's timing tool: PREFIX-0.bin, PREFIX-1.bin, ... decoded in turn, twice over, each
   * told with its counts; the first missing file ends a pass.
   */
  @Test
  public void decoderToolDecodesEachNumberedBitstream() throws Exception {
    float[] v = { 0, 0, 0, 1, 0, 0, 1, 1, 0, 0, 1, 1 };
    float[] uv = { 0, 0, 1, 0, 1, 1, 0, 1 };
    int[] quad = { 0, 1, 2, 0, 1, 2, 1, 0, 2, 3, 0, 2, 3, 1 };
    String prefix = new File(tmp.getRoot(), "mesh").getPath();
    for (int n = 1; n <= 2; n++) {
      FileOutputStream out = new FileOutputStream(prefix + "-" + (n - 1) + ".bin");
      out.write(new MeshEncoder(v, uv, quad, 7, new int[] { n }, 16).encode());
      out.close();
    }
    ByteArrayOutputStream told = new ByteArrayOutputStream();
    PrintStream console = System.out;
    System.setOut(new PrintStream(told));
    try {
      MeshDecoder.main(new String[] { prefix });
    } finally {
      System.setOut(console);
    }
    String pass = "mesh-0.bin\n.*Decoded: 3 vertices\nDecoded: 1 faces\n"
        + "mesh-1.bin\n.*Decoded: 4 vertices\nDecoded: 2 faces\nFile not found " + prefix + "\n.*";
    assertTrue(told.toString(), told.toString().replaceAll("Decoding time.*\n", "").matches("(?s)(" + pass + "){2}"));
  }

  /** A code table entry longer than the 16-bit codes is refused before its table is made. */
  @Test
  public void overlongCodeInTheTableIsRefused() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    BitOutputStream out = new BitOutputStream(bytes);
    out.writeBits(MeshEncoder.MAGIC, 8, true);
    out.writeBits(1, 4, true);                              // version
    out.writeBits(0, 4, true);                              // mesh type
    for (int i = 0; i < 3; i++) out.writeBits(0, 24, true); // no faces, vertices or uvs
    out.writeBits(0, 16, true);                             // no materials
    out.writeBits(0, 8, true);                              // no textures
    for (int i = 0; i < 9; i++) out.writeBits(0, 32, true); // quantization and bounds
    out.writeBits(0, 16, true);                             // no shared materials
    out.writeBits(1, 8, true);                              // one symbol:
    out.writeBits(0, 16, true);                             // its code,
    out.writeBits(30, 8, true);                             // of 30 bits
    out.writeBits(0, 8, true);
    out.flush(true);
    try {
      new MeshDecoder(bytes.toByteArray()).decode();
      fail();
    } catch (Exception e) {
      assertEquals("Invalid code table entry 0", e.getMessage());
    }
  }

  private static int nearest(float[] table, int n, float[] decoded, int i) {
    int best = 0;
    double bestDistance = Double.MAX_VALUE;
    for (int j = 0; j < table.length / n; j++) {
      double distance = 0;
      for (int k = 0; k < n; k++) distance += Math.abs(table[n * j + k] - decoded[n * i + k]);
      if (distance < bestDistance) {
        bestDistance = distance;
        best = j;
      }
    }
    return best;
  }

  /** Vertex, texture vertex, ... from the smallest vertex on, then the smoothing group */
  private static String face(int[] f, int at, int[] vertex, int[] uv) {
    int first = 0;
    for (int c = 1; c < 3; c++) if (map(vertex, f[at + c]) < map(vertex, f[at + first])) first = c;
    StringBuffer s = new StringBuffer();
    for (int c = 0; c < 3; c++) {
      int j = (first + c) % 3;
      s.append(map(vertex, f[at + j])).append('/').append(map(uv, f[at + 3 + j])).append(' ');
    }
    return s.append(f[at + 6]).toString();
  }

  private static int map(int[] m, int i) {
    return m == null ? i : m[i];
  }
}
