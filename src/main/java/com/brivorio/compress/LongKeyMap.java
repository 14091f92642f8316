package com.brivorio.compress;

/**
 * Maps a pair of ints to a pair of ints, both packed into longs: the first of each pair in the
 * high 32 bits, the second in the low 32.
 */
public class LongKeyMap extends IndexSet {

  public LongKeyMap(int capacity) {
    super(capacity);
  }

  public long keyOf(int first, int second) {
    return (long)first << 32 | (second & 0xFFFFFFFFL);
  }

  public int firstOf(long key) {
    return (int)(key >>> 32);
  }

  public int secondOf(long key) {
    return (int)key;
  }

  public void put(int k0, int k1, int v0, int v1) {
    put(keyOf(k0, k1), keyOf(v0, v1));
  }

  // -1 when the pair is not stored
  public long get(int k0, int k1) {
    return get(keyOf(k0, k1));
  }

  public boolean remove(int k0, int k1) {
    return remove(keyOf(k0, k1));
  }

  public long[] getKeys() {
    return entries;
  }

  // MARKED_MASK where the slot of getKeys() holds a pair
  public byte[] getTags() {
    return flags;
  }
}
