package com.brivorio.formats.u3d.exporterlite;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

/**
 * The blocks of a Universal 3D file (ECMA-363) as they are written. The data of each block goes
 * through the format's bit stream: an arithmetic coder over 16-bit intervals whose bits fill the
 * block from the least significant bit of each byte. Plain values (U8 to F64, strings) take the
 * uniform 256-symbol context a byte at a time, so they come out as little-endian bytes; compressed
 * values take a static context of a given range, or an adaptive one whose new values escape to a
 * plain U32.
 *
 * A buffer without a parent holds the file: the file header is put before its blocks by getData.
 * A buffer with a parent holds the blocks of one modifier chain, which endChain puts into the
 * parent as one block.
 */
public class U3DOutputBuffer {

  public static final int FILE_HEADER = 0x00443355;
  public static final int MODIFIER_CHAIN = 0xFFFFFF14;
  public static final int GROUP_NODE = 0xFFFFFF21;
  public static final int MODEL_NODE = 0xFFFFFF22;
  public static final int CLOD_MESH_DECLARATION = 0xFFFFFF31;
  public static final int CLOD_BASE_MESH = 0xFFFFFF3B;
  public static final int SHADING_MODIFIER = 0xFFFFFF45;
  public static final int ANIMATION_MODIFIER = 0xFFFFFF43;
  public static final int LIT_TEXTURE_SHADER = 0xFFFFFF53;
  public static final int MATERIAL_RESOURCE = 0xFFFFFF54;
  public static final int TEXTURE_DECLARATION = 0xFFFFFF55;
  public static final int TEXTURE_CONTINUATION = 0xFFFFFF5C;
  public static final int MOTION_RESOURCE = 0xFFFFFF56;

  /** Contexts from STATIC_FULL up are static: STATIC_FULL + n codes n equally likely values. */
  public static final int STATIC_FULL = 0x400;
  static final int MAX_RANGE = STATIC_FULL + 0x3FFF;
  static final int CONTEXT8 = 0;
  static final int MAX_SYMBOL = 0xFFFF;
  /** An adaptive context whose counts pass this is halved. */
  static final int ELEPHANT = 0x1FFF;

  private U3DOutputBuffer parent;
  private ByteArrayOutputStream blocks = new ByteArrayOutputStream();
  private int declarationSize = -1;
  private int blockCount;
  /** Whether compressed values are context coded; else the file is in no-compression mode. */
  boolean compressed;

  private byte[] data = new byte[256];
  private int bitPosition;
  private int low;
  private int high;
  private int underflow;
  private Hashtable histograms = new Hashtable();

  public U3DOutputBuffer(U3DOutputBuffer parent) {
    this.parent = parent;
    compressed = parent != null && parent.compressed;
    reset();
  }

  private void reset() {
    bitPosition = 0;
    low = 0;
    high = 0xFFFF;
    underflow = 0;
    histograms.clear();
  }

  public void writeU8(int value) {
    int symbol = 0;
    for (int i = 0; i < 8; i++) {
      symbol = (symbol << 1) | ((value >> i) & 1);
    }
    writeSymbol(CONTEXT8, symbol);
  }

  public void writeU16(int value) {
    writeU8(value & 0xFF);
    writeU8((value >> 8) & 0xFF);
  }

  public void writeU32(int value) {
    writeU16(value & 0xFFFF);
    writeU16((value >>> 16) & 0xFFFF);
  }

  public void writeU64(long value) {
    writeU32((int)value);
    writeU32((int)(value >>> 32));
  }

  public void writeF32(float value) {
    writeU32(Float.floatToIntBits(value));
  }

  public void writeString(String s) {
    byte[] bytes;
    try {
      bytes = s.getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      bytes = s.getBytes();
    }
    writeU16(bytes.length);
    writeBytes(bytes);
  }

  public void writeBytes(byte[] bytes) {
    for (int i = 0; i < bytes.length; i++) writeU8(bytes[i] & 0xFF);
  }

  /**
   * In no-compression mode, with context 0 and with contexts past the static range the value is
   * written plain; else a static context codes
   * values below its range; an adaptive one escapes to a plain value the first time it sees it.
   */
  public void writeCompressedU32(int context, int value) {
    if (compressed && context != CONTEXT8 && context < MAX_RANGE) {
      if (writeSymbol(context, value)) {
        writeU32(value);
        addSymbol(context, value + 1);
      }
    } else {
      writeU32(value);
    }
  }

  public void writeCompressedU8(int context, int value) {
    if (compressed && context != CONTEXT8 && context < MAX_RANGE) {
      if (writeSymbol(context, value)) {
        writeU8(value);
        addSymbol(context, value + 1);
      }
    } else {
      writeU8(value);
    }
  }

  /** Codes value + 1, or the escape symbol 0 when the context has not seen it; true on escape. */
  private boolean writeSymbol(int context, int value) {
    int symbol = value + 1;
    int total = totalFrequency(context);
    int frequency = frequency(context, symbol);
    if (frequency == 0) {
      symbol = 0;
      frequency = frequency(context, 0);
    }
    int cumulative = cumulativeFrequency(context, symbol);
    long range = high + 1 - low;
    high = (int)(low - 1 + range * (cumulative + frequency) / total);
    low = (int)(low + range * cumulative / total);
    addSymbol(context, symbol);
    while ((high & 0x8000) == (low & 0x8000)) {
      int bit = (low >> 15) & 1;
      writeBit(bit);
      for (; underflow > 0; underflow--) writeBit(bit ^ 1);
      high = ((high << 1) & 0xFFFF) | 1;
      low = (low << 1) & 0xFFFF;
    }
    while ((low & 0xC000) == 0x4000 && (high & 0xC000) == 0x8000) {
      underflow++;
      low = (low - 0x4000) << 1;
      high = ((high - 0x4000) << 1) | 1;
    }
    return symbol == 0;
  }

  private void writeBit(int bit) {
    int index = bitPosition >> 3;
    if (index >= data.length) {
      byte[] grown = new byte[data.length * 2];
      System.arraycopy(data, 0, grown, 0, data.length);
      data = grown;
    }
    if (bit != 0) data[index] |= (byte)(1 << (bitPosition & 7));
    bitPosition++;
  }

  static int totalFrequency(Hashtable histograms, int context) {
    if (context == CONTEXT8) return 256;
    if (context >= STATIC_FULL) return context - STATIC_FULL;
    int[] counts = (int[])histograms.get(new Integer(context));
    return counts == null ? 1 : counts[counts.length - 1];
  }

  static int frequency(Hashtable histograms, int context, int symbol) {
    if (context == CONTEXT8) return symbol >= 1 && symbol <= 256 ? 1 : 0;
    if (context >= STATIC_FULL) return symbol >= 1 && symbol <= context - STATIC_FULL ? 1 : 0;
    int[] counts = (int[])histograms.get(new Integer(context));
    if (counts == null) return symbol == 0 ? 1 : 0;
    return symbol < counts.length - 1 ? counts[symbol] : 0;
  }

  static int cumulativeFrequency(Hashtable histograms, int context, int symbol) {
    if (context == CONTEXT8 || context >= STATIC_FULL) return symbol - 1;
    int[] counts = (int[])histograms.get(new Integer(context));
    int sum = 0;
    for (int i = 0; counts != null && i < symbol && i < counts.length - 1; i++) sum += counts[i];
    return sum;
  }

  /**
   * An adaptive context counts each symbol it codes, the escape too; the last entry of its table
   * holds the total.
   */
  static void addSymbol(Hashtable histograms, int context, int symbol) {
    if (context == CONTEXT8 || context >= STATIC_FULL || symbol >= MAX_SYMBOL) return;
    Integer key = new Integer(context);
    int[] counts = (int[])histograms.get(key);
    if (counts == null) counts = new int[] {1, 1};
    if (symbol >= counts.length - 1) {
      int[] grown = new int[symbol + 2];
      System.arraycopy(counts, 0, grown, 0, counts.length - 1);
      grown[grown.length - 1] = counts[counts.length - 1];
      counts = grown;
    }
    counts[symbol]++;
    counts[counts.length - 1]++;
    if (counts[counts.length - 1] > ELEPHANT) {
      int total = 0;
      for (int i = 0; i < counts.length - 1; i++) {
        counts[i] >>= 1;
        if (i == 0 && counts[0] == 0) counts[0] = 1;
        total += counts[i];
      }
      counts[counts.length - 1] = total;
    }
    histograms.put(key, counts);
  }

  private int totalFrequency(int context) { return totalFrequency(histograms, context); }
  private int frequency(int context, int symbol) { return frequency(histograms, context, symbol); }
  private int cumulativeFrequency(int context, int symbol) { return cumulativeFrequency(histograms, context, symbol); }
  private void addSymbol(int context, int symbol) { addSymbol(histograms, context, symbol); }

  /** Bytes of block data written so far; whole while only plain values were written. */
  public int getDataPosition() {
    return (bitPosition + 7) >> 3;
  }

  /**
   * Ends the data written since the last block as a block of the type. The coder is flushed by a
   * plain zero U32; the data and the block are padded to four bytes.
   */
  public int endBlock(int type) {
    writeU32(0);
    int size = getDataPosition();
    byte[] block = new byte[12 + ((size + 3) & ~3)];
    putU32(block, 0, type);
    putU32(block, 4, size);
    putU32(block, 8, 0);
    System.arraycopy(data, 0, block, 12, size);
    blocks.write(block, 0, block.length);
    blockCount++;
    data = new byte[256];
    reset();
    return block.length;
  }

  /** The blocks written so far are declarations; those after them continuations. */
  public void endDeclarations() {
    declarationSize = blocks.size();
  }

  /**
   * Ends the blocks of this chain as a modifier chain block of the parent, of the type (0 node,
   * 1 model resource, 2 texture resource); returns the size of that block.
   */
  public int endChain(String name, int type) {
    parent.writeString(name);
    parent.writeU32(type);
    parent.writeU32(0);
    while ((parent.getDataPosition() & 3) != 0) parent.writeU8(0);
    parent.writeU32(blockCount);
    parent.writeBytes(blocks.toByteArray());
    return parent.endBlock(MODIFIER_CHAIN);
  }

  static void putU32(byte[] b, int at, int value) {
    b[at] = (byte)value;
    b[at + 1] = (byte)(value >> 8);
    b[at + 2] = (byte)(value >> 16);
    b[at + 3] = (byte)(value >> 24);
  }

  /**
   * The file: its header block (version 0.0, base profile, in no-compression mode unless
   * compressed, UTF-8 names) and the blocks written.
   */
  public byte[] getData() {
    byte[] body = blocks.toByteArray();
    U3DOutputBuffer header = new U3DOutputBuffer(null);
    header.writeU16(0);
    header.writeU16(0);
    header.writeU32(compressed ? 0 : 4);
    int headerSize = 12 + 28;
    header.writeU32(headerSize + (declarationSize < 0 ? body.length : declarationSize));
    header.writeU64(headerSize + body.length);
    header.writeU32(106);
    header.endBlock(FILE_HEADER);
    header.blocks.write(body, 0, body.length);
    return header.blocks.toByteArray();
  }
}
