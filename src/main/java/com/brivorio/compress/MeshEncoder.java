package com.brivorio.compress;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Writes the mesh bitstream that MeshDecoder reads, the faces of each material as MaterialDecoder
 * decodes them. The input is what MeshDecoder gives back: vertices (x, y, z), texture vertices
 * (u, v), and faces sorted by material, each three vertex indices, three texture vertex indices per
 * texture and the smoothing group.
 *
 * Positions are stored on a grid of 2^bits steps across the bounds of the mesh, texture vertices on
 * a grid of 2^16 steps per unit. The faces of a material are written as strips: a new triangle,
 * then as long as one exists the next face across the edge B-C or C-A of the last one, whose new
 * vertex is predicted by the parallelogram rule. Vertices and texture vertices are numbered in the
 * order they are first written, so unused ones are dropped.
 */
public class MeshEncoder
{
  static final int MAGIC = 0xAD;
  private static final int UV_BITS = 16;

  // code table A: a face across edge B-C, across edge C-A, a new triangle, the next smoothing
  // group, texture vertices of the next face given in full
  static final int OP_ACROSS_BC = 0, OP_ACROSS_CA = 8, OP_NEW = 28, OP_GROUP = 25, OP_ATTRIBUTES = 27;
  private static final int[][] OP_CODES = {
    {0, 2, OP_ACROSS_BC}, {1, 2, OP_ACROSS_CA}, {2, 2, OP_NEW}, {6, 3, OP_GROUP}, {7, 3, OP_ATTRIBUTES}};
  // code table B: a new vertex by the parallelogram rule or on the grid, an earlier one by its
  // index or counted back from the last
  static final int TAG_PARALLELOGRAM = 0, TAG_GRID = 3, TAG_INDEX = 4, TAG_BACK = 5;
  private static final int[][] TAG_CODES = {
    {0, 2, TAG_PARALLELOGRAM}, {1, 2, TAG_GRID}, {2, 2, TAG_INDEX}, {3, 2, TAG_BACK}};

  private float[] vertices;
  private float[] uvs;
  private int[]   faces;
  private int[]   facesPerMaterial;
  private int     maxTextures;
  private int     stride;
  private int     quantization;

  private float[] min = new float[3], max = new float[3];
  private int[]   grid;             // per vertex x, y, z
  private int[]   uvGrid;           // per texture vertex u, v
  private int[]   groups;           // the smoothing groups in order of first use
  private int     groupCount;

  // the state of one pass; the first only counts and gathers the values
  private BitOutputStream out;
  private ValueEncoder values;
  private int[]   vertexNumber, uvNumber;       // the number written for each, -1 before
  private int     vertexCount, uvCount, faceCount, pendingGroup;

  /**
   * stride is the length of a face record, 4 + 3 per texture; without texture vertices (uvs null
   * or empty) the texture indices are not written. bits is the precision of the positions.
   */
  public MeshEncoder(float[] vertices, float[] uvs, int[] faces, int stride, int[] facesPerMaterial, int bits)
  {
    this.vertices = vertices;
    this.uvs = uvs;
    this.faces = faces;
    this.stride = stride;
    this.facesPerMaterial = facesPerMaterial;
    this.maxTextures = uvs == null || uvs.length == 0 ? 0 : (stride - 4) / 3;
    this.quantization = 1 << bits;
  }

  public byte[] encode() throws IOException
  {
    quantize();
    values = new ValueEncoder(6);
    out = null;
    writeFaces();

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    BitOutputStream bits = new BitOutputStream(bytes);
    writeHeader(bits);
    writeCodeTable(bits, OP_CODES);
    writeCodeTable(bits, TAG_CODES);
    values.writeHeader(bits);
    out = bits;
    writeFaces();
    bits.writeBits(0, 32, true);
    bits.flush(true);
    return bytes.toByteArray();
  }

  private void quantize()
  {
    int faceTotal = faces.length / stride;
    for(int k = 0; k < 3; k++)
    {
      min[k] = Float.POSITIVE_INFINITY;
      max[k] = Float.NEGATIVE_INFINITY;
    }
    groups = new int[Math.max(1, faceTotal)];
    groupCount = 0;
    for(int f = 0; f < faceTotal; f++)
    {
      for(int c = 0; c < 3; c++)
      {
        int v = 3 * faces[f * stride + c];
        for(int k = 0; k < 3; k++)
        {
          min[k] = Math.min(min[k], vertices[v + k]);
          max[k] = Math.max(max[k], vertices[v + k]);
        }
      }
      if(groupIndex(faces[f * stride + stride - 1]) == -1)
        groups[groupCount++] = faces[f * stride + stride - 1];
    }
    if(faceTotal == 0)
      min[0] = min[1] = min[2] = max[0] = max[1] = max[2] = 0;
    if(groupCount == 0)
      groupCount = 1;
    grid = new int[vertices.length];
    for(int i = 0; i < vertices.length; i++)
    {
      float range = max[i % 3] - min[i % 3];
      grid[i] = (range > 0 ? Math.round((vertices[i] - min[i % 3]) / range * quantization) : 0) - quantization / 2;
    }
    if(maxTextures > 0)
    {
      uvGrid = new int[uvs.length];
      for(int i = 0; i < uvs.length; i++)
        uvGrid[i] = Math.round(uvs[i] * (1 << UV_BITS)) - (1 << UV_BITS) / 2;
    }
  }

  private int groupIndex(int group)
  {
    for(int i = 0; i < groupCount; i++)
      if(groups[i] == group) return i;
    return -1;
  }

  private void writeHeader(BitOutputStream bits) throws IOException
  {
    int materials = facesPerMaterial.length;
    bits.writeBits(MAGIC, 8, true);
    bits.writeBits(1, 4, true);         // version
    bits.writeBits(0, 4, true);         // short indices
    bits.writeBits(faceCount, 24, true);
    bits.writeBits(vertexCount, 24, true);
    bits.writeBits(uvCount, 24, true);
    bits.writeBits(materials, 16, true);
    if(materials > 0)
    {
      int first = 0, last = 0;
      for(int m = materials - 1; m >= 0; m--)
        if(facesPerMaterial[m] > 0) first = m;
      for(int m = 0; m < materials; m++)
        if(facesPerMaterial[m] > 0) last = m;
      bits.writeBits(first, 16, true);
      bits.writeBits(last, 16, true);
      for(int m = first; m <= last; m++)
        bits.writeBits(facesPerMaterial[m], 24, true);
    }
    bits.writeBits(maxTextures, 8, true);
    for(int m = 0; maxTextures > 0 && m < materials; m++)
      bits.writeBits(maxTextures, 8, true);
    for(int k = 0; k < 3; k++)
      bits.writeBits(quantization, 32, true);
    for(int k = 0; k < 3; k++)
      bits.writeBits(Float.floatToIntBits(min[k]), 32, true);
    for(int k = 0; k < 3; k++)
      bits.writeBits(Float.floatToIntBits(max[k]), 32, true);
    if(maxTextures > 0)
      bits.writeBits(1 << UV_BITS, 32, true);
    bits.writeBits(groupCount, 16, true);
    for(int i = 0; i < groupCount; i++)
      bits.writeBits(groups[i], 32, true);
  }

  /**
   * A table as MeshDecoder reads it: the count, then per symbol its code in 16 bits, the code
   * length and the symbol.
   */
  private static void writeCodeTable(BitOutputStream bits, int[][] codes) throws IOException
  {
    bits.writeBits(codes.length, 8, true);
    for(int i = 0; i < codes.length; i++)
    {
      bits.writeBits(codes[i][0], 16, true);
      bits.writeBits(codes[i][1], 8, true);
      bits.writeBits(codes[i][2], 8, true);
    }
  }

  private void symbol(int[][] codes, int symbol) throws IOException
  {
    if(out == null) return;
    for(int i = 0; i < codes.length; i++)
      if(codes[i][2] == symbol) out.writeBits(codes[i][0], codes[i][1], false);
  }

  /**
   * One pass over the faces, material by material, as the decoder reads them back.
   */
  private void writeFaces() throws IOException
  {
    vertexNumber = new int[vertices.length / 3];
    uvNumber = new int[maxTextures > 0 ? uvs.length / 2 : 0];
    java.util.Arrays.fill(vertexNumber, -1);
    java.util.Arrays.fill(uvNumber, -1);
    vertexCount = uvCount = faceCount = pendingGroup = 0;
    int first = 0;
    for(int m = 0; m < facesPerMaterial.length; m++)
    {
      writeMaterial(first, facesPerMaterial[m]);
      first += facesPerMaterial[m];
    }
  }

  private void writeMaterial(int first, int count) throws IOException
  {
    // the faces of the material by each of their directed edges
    TriangleMap edges = new TriangleMap(Math.max(16, 6 * count));
    for(int f = first; f < first + count; f++)
    {
      int a = faces[f * stride], b = faces[f * stride + 1], c = faces[f * stride + 2];
      if(a == b || b == c || c == a) continue;
      edges.put(a, b, c, f);
      edges.put(b, c, a, f);
      edges.put(c, a, b, f);
    }
    boolean[] done = new boolean[count];
    int[] corner = new int[3];      // the last face as the decoder holds it
    for(int f = first; f < first + count; f++)
    {
      if(done[f - first]) continue;
      corner[0] = faces[f * stride];
      corner[1] = faces[f * stride + 1];
      corner[2] = faces[f * stride + 2];
      writeFace(f, corner, OP_NEW, false, null);
      int last = f;
      done[f - first] = true;
      removeEdges(edges, corner, f);
      while(corner[0] != corner[1] && corner[1] != corner[2] && corner[2] != corner[0])
      {
        // across B-C the next face runs C, B, new; across C-A it runs A, C, new
        int op = OP_ACROSS_BC, next = edges.getTriangle(corner[2], corner[1]);
        if(next == -1)
        {
          op = OP_ACROSS_CA;
          next = edges.getTriangle(corner[0], corner[2]);
        }
        if(next == -1) break;
        int[] from = {corner[0], corner[1], corner[2]};
        if(op == OP_ACROSS_BC)
        {
          corner[0] = from[2];
          corner[1] = from[1];
        }
        else
        {
          corner[0] = from[0];
          corner[1] = from[2];
        }
        corner[2] = edges.getVertex(corner[0], corner[1]);
        // the parallelogram of the new vertex: the two shared corners less the one left behind
        int left = op == OP_ACROSS_BC ? from[0] : from[1];
        int[] prediction = new int[3];
        for(int k = 0; k < 3; k++)
          prediction[k] = grid[3 * corner[0] + k] + grid[3 * corner[1] + k] - grid[3 * left + k];
        boolean inherit = sameTextureVertex(last, next, corner[0]) && sameTextureVertex(last, next, corner[1]);
        writeFace(next, corner, op, inherit, prediction);
        last = next;
        done[next - first] = true;
        removeEdges(edges, corner, next);
      }
    }
  }

  private static void removeEdges(TriangleMap edges, int[] corner, int f)
  {
    for(int c = 0; c < 3; c++)
      if(edges.getTriangle(corner[c], corner[(c + 1) % 3]) == f) edges.remove(corner[c], corner[(c + 1) % 3]);
  }

  /**
   * The texture vertex at vertex v, in each texture, is the same in both faces.
   */
  private boolean sameTextureVertex(int f, int g, int v)
  {
    for(int t = 0; t < maxTextures; t++)
      if(textureVertex(f, t, v) != textureVertex(g, t, v)) return false;
    return true;
  }

  private int textureVertex(int f, int t, int v)
  {
    for(int c = 0; c < 3; c++)
      if(faces[f * stride + c] == v) return faces[f * stride + 3 + 3 * t + c];
    return -1;
  }

  /**
   * Writes face f with its vertices in the order of corner: a new triangle, or the face across an
   * edge of the last one, whose first two corners it shares and whose new vertex is predicted;
   * inherit tells that it shares their texture vertices too.
   */
  private void writeFace(int f, int[] corner, int op, boolean inherit, int[] prediction) throws IOException
  {
    faceCount++;
    int group = groupIndex(faces[f * stride + stride - 1]);
    if(group != pendingGroup)
    {
      symbol(OP_CODES, OP_GROUP);
      values.put(group);
      pendingGroup = group;
    }
    boolean textured = maxTextures > 0;
    if(op != OP_NEW && textured && !inherit)
      symbol(OP_CODES, OP_ATTRIBUTES);
    symbol(OP_CODES, op);
    if(op == OP_NEW)
    {
      for(int c = 0; c < 3; c++)
        writeVertex(corner[c], null);
    }
    else
      writeVertex(corner[2], prediction);
    boolean all = op == OP_NEW || !inherit;
    for(int t = 0; t < maxTextures; t++)
      for(int c = all ? 0 : 2; c < 3; c++)
        writeTextureVertex(op == OP_NEW ? faces[f * stride + 3 + 3 * t + c] : textureVertex(f, t, corner[c]));
  }

  private void writeVertex(int v, int[] prediction) throws IOException
  {
    if(vertexNumber[v] >= 0)
    {
      writeIndex(vertexNumber[v], vertexCount);
      return;
    }
    if(prediction == null)
    {
      symbol(TAG_CODES, TAG_GRID);
      for(int k = 0; k < 3; k++)
        values.put(grid[3 * v + k]);
    }
    else
    {
      symbol(TAG_CODES, TAG_PARALLELOGRAM);
      for(int k = 0; k < 3; k++)
        values.put(grid[3 * v + k] - prediction[k]);
    }
    vertexNumber[v] = vertexCount++;
  }

  private void writeTextureVertex(int t) throws IOException
  {
    if(uvNumber[t] >= 0)
    {
      writeIndex(uvNumber[t], uvCount);
      return;
    }
    symbol(TAG_CODES, TAG_GRID);
    values.put(uvGrid[2 * t]);
    values.put(uvGrid[2 * t + 1]);
    uvNumber[t] = uvCount++;
  }

  /**
   * An earlier vertex by its number, or counted back from the last one when that is smaller.
   */
  private void writeIndex(int number, int count) throws IOException
  {
    int back = count - number - 1;
    if(back < number)
    {
      symbol(TAG_CODES, TAG_BACK);
      values.putUnsigned(back);
    }
    else
    {
      symbol(TAG_CODES, TAG_INDEX);
      values.putUnsigned(number);
    }
  }
}
