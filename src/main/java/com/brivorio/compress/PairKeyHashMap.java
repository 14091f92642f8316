/*
 * Maps a pair of long keys to a long value using linear probing over parallel arrays indexed by
 * slot, where tags marks each slot as free, holding a value, or removed. put, get, remove and
 * contains all start at slotFor and step forward one slot, wrapping, until they find a match or a
 * free slot. put doubles the table once live plus removed entries pass maxLoadFactor of capacity,
 * and remove rebuilds at the same capacity once removed markers pass a tenth of it.
 */
package com.brivorio.compress;

/*
 * Open-addressing hash table keyed by a pair of longs.
 */
public class PairKeyHashMap {
 
    private int size;
    private int removedCount = 0;
    protected long[] keys;
    protected long[] keysX;
    private long[] values;
    protected byte[] tags;
    protected int capacity;
    
    private final double goldenRatio = 0.6180339887d;
    
    private double maxLoadFactor = 0.5;
    private double minLoadFactor = 0.2;
    
    public final byte FREE = 0;
    public final byte VALUE = 1;
    public final byte REMOVED = -1;
    
    private double removedLoadFactor = 0.1;
    
    
    /**
     * @param initialCapacity - the initial capacity of the hash map
     */
    public PairKeyHashMap(int initialCapacity) {
        // Capacity must be at least 1, since every slot index is taken modulo it.
        capacity = initialCapacity;
        keys = new long[capacity];
        keysX = new long[capacity];
        values = new long[capacity];
        tags = new byte[capacity];
    }
    
    public PairKeyHashMap(int initialCapacity, double maxLoadFactor, double minLoadFactor ) {
        this(initialCapacity);
        this.maxLoadFactor = maxLoadFactor;
        this.minLoadFactor = minLoadFactor;
    }

    public void clear(){
        keys = new long[keys.length];
        keysX = new long[keys.length];
        values = new long[values.length];
        tags = new byte[tags.length];
        size = removedCount = 0;
    }
    
    /**
     * @return int - number of entries in the hash table
     */
    public int getSize() {
        return size;
    }
    
    /**
     * These getters hand out the internal arrays themselves. Only slots whose tag is VALUE hold
     * entries, and a later resize or clear swaps in new arrays.
     */
    public long[] getKeys(){
        return keys;
    }

    public long[] getKeysX(){
        return keysX;
    }

    public long[] getValues(){
        return values;
    }

    public byte[] getTags(){
        return tags;
    }

    /**
     * @param key - the key to be converted into an index
     * @return int - index where to store the key's value
     */
    private int slotFor(long key, long keyX) {
        return (hashOf(key) + hashOf(keyX)) % capacity;
    }
    
    /**
     * Splits the key into high and low 31-bit halves, scales each by the fractional part of its
     * product with the golden ratio, and sums the results modulo capacity. With capacity 8, key 1
     * gives 0 + (int)(8 * 0.618) = 4. A result of 0 becomes 1, so key 0 lands on slot 1.
     */
    private int hashOf(long key){
        int h0 = (( int )(key>>32) & 0x7fffffff);
        int h1 = (( int )key) & 0x7fffffff;
        h0 = truncateToInt(capacity * ((h0 * goldenRatio) % 1));
        h1 = truncateToInt(capacity * ((h1 * goldenRatio) % 1));
        int h = (h0 + h1) % capacity;
        return h > 0 ? h : 1;
    }
    
    private static int truncateToInt(double v){
        if(v>=0) return (int)v;
        v-=1.0d;
        return -(int)-v;
    }
    
    public void put(long key, long keyX, long value) {
        int ind = slotFor(key, keyX);
        // Probing passes over removed slots and stops only at a free slot or at a live slot
        // holding the same key pair; the size-- below cancels the later size++ when an existing
        // key is overwritten.
        while (tags[ind] != FREE){
            if(tags[ind] == VALUE && keys[ind] == key && keysX[ind] == keyX){
                size--;
                break;
            }
            ind = (ind + 1) % capacity;
        }
        keys[ind] = key;
        keysX[ind] = keyX;
        values[ind] = value;
        if(tags[ind] == REMOVED) removedCount--;
        tags[ind] = VALUE;
        size++;
        // With capacity 16 and the default 0.5, the ninth entry makes 9 > 8 and doubles the table
        // to 32, and the rebuild reinserts only live entries through put.
        if (size + removedCount > capacity * maxLoadFactor) resize(2);
    }
    
    public long get(long key, long keyX) {
        int ind = slotFor(key, keyX);
        while (tags[ind] != FREE) {
            if (tags[ind] == VALUE && keys[ind] == key && keysX[ind] == keyX) return values[ind];
            ind = (ind + 1) % capacity;
        }
        // A result of -1 means absent, so a stored value of -1 cannot be told apart from a missing
        // key.
        return -1;
    }
    
    public boolean remove(long key, long keyX) {
        int ind = slotFor(key, keyX);
        while (tags[ind] != FREE) {
            if (tags[ind] == VALUE && keys[ind] == key && keysX[ind] == keyX) {
                // The slot is marked removed rather than free, so probe chains running through it
                // still reach keys stored further along.
                tags[ind] = REMOVED;
                removedCount++;
                size--;
                if (removedCount > capacity * removedLoadFactor) {
                    resize(1);
                }
                return true;
            }
            ind = (ind + 1) % capacity;
        }
        return false;
    }
    
    public boolean contains(long key, long keyX) {
        int ind = slotFor(key, keyX);
        while (tags[ind] != FREE) {
            if (tags[ind] == VALUE && keys[ind] == key && keysX[ind] == keyX) return true;
            ind = (ind + 1) % capacity;
        }
        return false;
    }
    
    private void resize(int factor) {
        int oldSize = capacity;
        long[] oldKeys = keys;
        long[] oldKeysX = keysX;
        long[] oldValues = values;
        byte[] oldTags = tags;
        capacity *= factor;
        keys = new long[capacity];
        keysX = new long[capacity];
        values = new long[capacity];
        tags = new byte[capacity];
        size = removedCount = 0;
        for (int ind = 0; ind < oldSize; ind++) {
            if (oldTags[ind] == VALUE) put(oldKeys[ind], oldKeysX[ind], oldValues[ind]);
        }
    }

    /**
     * Prints all 16 hex digits in upper case, high nibble first; 255 prints as 00000000000000FF.
     */
    static void printHex(long v){
        for(int shift = 60; shift>=0; shift-=4){
            int h = (int)((v>>shift) & 15);
            if(h<10) System.out.print( (char)('0' + h) );
            else System.out.print( (char)('A'+(h-10)) );
        }
    }


    public void print(){
        for(int t=0; t<capacity; t++){
            if(tags[t] == VALUE){
                System.out.print( values[t]+"  " );
                printHex( keys[t] );
                System.out.print( "  " );
                printHex( keysX[t] );
                System.out.println(  );
            }
        }
    }
}
