package com.brivorio.meson;

/**
 * An unsynchronized list; the Meson list value.  Unlike java.util.Vector,
 * add(index, value) replaces the element at index (extending the list when
 * index is at or past its end).
 */
public class FastVector {
    private Object[] data;
    private int count;
    private int increment;

    /**
     * An increment of 0 or less doubles the capacity when the list grows.
     */
    public FastVector(int initialCapacity, int increment) {
        data = new Object[initialCapacity > 0 ? initialCapacity : 1];
        this.increment = increment;
    }

    private void ensureCapacity(int size) {
        if (size <= data.length) return;
        int grown = data.length + (increment > 0 ? increment : data.length);
        Object[] d = new Object[grown > size ? grown : size];
        System.arraycopy(data, 0, d, 0, count);
        data = d;
    }

    public void add(Object value) {
        ensureCapacity(count + 1);
        data[count++] = value;
    }

    /**
     * Sets the element at index; slots between the old end and index read as "".
     */
    public void add(int index, Object value) {
        if (index >= count) {
            ensureCapacity(index + 1);
            while (count < index) data[count++] = "";
            count = index + 1;
        }
        data[index] = value;
    }

    public Object get(int index) {
        if (index >= count) throw new ArrayIndexOutOfBoundsException(index);
        return data[index];
    }

    public int size() {
        return count;
    }

    public void clear() {
        while (count > 0) data[--count] = null;
    }

    /**
     * Removes the element at index; the ones after it move down.
     */
    public Object remove(int index) {
        Object o = get(index);
        System.arraycopy(data, index + 1, data, index, count - index - 1);
        data[--count] = null;
        return o;
    }

    /**
     * Truncates the list, or extends it with "".
     */
    public void setSize(int size) {
        if (size > count) add(size - 1, "");
        while (count > size) data[--count] = null;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer("(");
        for (int i = 0; i < count; i++) {
            if (i > 0) sb.append(',');
            Object o = data[i];
            if (o instanceof String) sb.append('"').append(o).append('"');
            else sb.append(Blackboard.format(o));
        }
        return sb.append(')').toString();
    }
}
