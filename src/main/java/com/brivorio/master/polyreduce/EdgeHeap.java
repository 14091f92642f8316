package com.brivorio.master.polyreduce;

import java.util.Arrays;

/**
 * Binary heap of Tagged objects with the highest cost on top. The tag of an
 * object in the heap is its slot, so update and remove find it at once; an
 * object out of the heap carries no tag.
 */
public class EdgeHeap {
    private Tagged[] items = new Tagged[1024];
    private int size = 0;

    public int length() {
        return size;
    }

    public void insert(Tagged t) {
        if (size == items.length) {
            Tagged[] n = new Tagged[items.length * 2];
            System.arraycopy(items, 0, n, 0, size);
            items = n;
        }
        place(t, size++);
        upheap(t.getTag());
    }

    /** Moves the object to its place after its cost has changed. */
    public void update(Tagged t) {
        if (!t.hasTag()) {
            insert(t);
            return;
        }
        int i = upheap(t.getTag());
        downheap(i);
    }

    public void remove(Tagged t) {
        if (!t.hasTag()) return;
        int i = t.getTag();
        t.clearTag();
        size--;
        if (i == size) {
            items[size] = null;
            return;
        }
        place(items[size], i);
        items[size] = null;
        downheap(upheap(i));
    }

    /** Takes off the object of highest cost, or returns null when empty. */
    public Tagged extract() {
        if (size == 0) return null;
        Tagged top = items[0];
        remove(top);
        return top;
    }

    public float getAverageKey() {
        if (size == 0) return 0;
        double sum = 0;
        for (int i = 0; i < size; i++) sum += items[i].getCost();
        return (float) (sum / size);
    }

    /**
     * The cost that the given fraction of the heap reaches or exceeds: 0 gives
     * the highest cost, 1 the lowest.
     */
    public float getTolerance(float alpha) {
        if (size == 0) return 0;
        float[] costs = new float[size];
        for (int i = 0; i < size; i++) costs[i] = items[i].getCost();
        Arrays.sort(costs);
        int k = Math.round((1 - alpha) * (size - 1));
        if (k < 0) k = 0;
        if (k > size - 1) k = size - 1;
        return costs[k];
    }

    private void place(Tagged t, int i) {
        items[i] = t;
        t.setTag(i);
    }

    private int upheap(int i) {
        Tagged t = items[i];
        while (i > 0) {
            int parent = (i - 1) / 2;
            if (items[parent].getCost() >= t.getCost()) break;
            place(items[parent], i);
            i = parent;
        }
        place(t, i);
        return i;
    }

    private void downheap(int i) {
        Tagged t = items[i];
        while (true) {
            int child = 2 * i + 1;
            if (child >= size) break;
            if (child + 1 < size && items[child + 1].getCost() > items[child].getCost()) child++;
            if (items[child].getCost() <= t.getCost()) break;
            place(items[child], i);
            i = child;
        }
        place(t, i);
    }
}
