package com.brivorio.meson;

/**
 * An unsynchronized open hash table, walked with a long cursor:
 * <pre>
 *   for (long i = table.iterator(); i != -1; i = table.advance(i)) ... table.getKey(i) ...
 * </pre>
 * Keys may be Strings and StringPairs mixed; a StringPair finds the entry of the String that is
 * its concatenation, and the other way round.  Entries are never removed, only overwritten.
 */
public class FastHashtable {
    private Object[] keys;
    private Object[] values;
    private int count;

    public FastHashtable(int capacity) {
        int n = 8;
        while (n < capacity + (capacity >> 1)) n <<= 1;
        keys = new Object[n];
        values = new Object[n];
    }

    /**
     * Equal keys name the same text, whether held as a String or as a StringPair.
     */
    static boolean sameKey(Object a, Object b) {
        if (a == b) return true;
        if (a.hashCode() != b.hashCode()) return false;
        if (a instanceof StringPair) return a.equals(b) || a.toString().equals(b.toString());
        if (b instanceof StringPair) return b.equals(a) || a.equals(b.toString());
        return a.equals(b);
    }

    private int slot(Object key) {
        int mask = keys.length - 1;
        int h = key.hashCode();
        int i = (h ^ (h >>> 16)) & mask;
        while (keys[i] != null && !sameKey(key, keys[i])) i = (i + 1) & mask;
        return i;
    }

    public Object get(Object key) {
        return values[slot(key)];
    }

    /**
     * Returns the value the key had before, or null.
     */
    public Object put(Object key, Object value) {
        int i = slot(key);
        Object old = values[i];
        if (keys[i] == null) {
            if ((count + 1) * 4 > keys.length * 3) {
                grow();
                i = slot(key);
            }
            keys[i] = key;
            count++;
        }
        values[i] = value;
        return old;
    }

    private void grow() {
        Object[] k = keys, v = values;
        keys = new Object[k.length * 2];
        values = new Object[k.length * 2];
        for (int j = 0; j < k.length; j++) {
            if (k[j] != null) {
                int i = slot(k[j]);
                keys[i] = k[j];
                values[i] = v[j];
            }
        }
    }

    public void clear() {
        for (int i = 0; i < keys.length; i++) keys[i] = values[i] = null;
        count = 0;
    }

    public int size() {
        return count;
    }

    /**
     * The cursor of the first entry, or -1 when the table is empty.
     */
    public long iterator() {
        return advance(-1);
    }

    /**
     * The cursor of the entry after this one, or -1 at the end.
     */
    public long advance(long cursor) {
        for (int i = (int) cursor + 1; i < keys.length; i++) {
            if (keys[i] != null) return i;
        }
        return -1;
    }

    public Object getKey(long cursor) {
        return keys[(int) cursor];
    }

    public Object getValue(long cursor) {
        return values[(int) cursor];
    }

    public StringPair newStringPair(String first, String last) {
        return new StringPair(first, last);
    }
}
