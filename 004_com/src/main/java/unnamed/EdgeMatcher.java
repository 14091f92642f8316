/*
 * Tracks int pairs packed into longs, using a heap of the packed keys plus two bucket arrays that
 * list each key's partners. removePair updates only the buckets, and pollPair later discards
 * popped keys whose pair is gone. Emptied buckets go to a free list, and the lowest and highest
 * key values used bound what clear resets. Every key value indexes both arrays, so it must lie in
 * 0 to capacity minus one.
 */
package unnamed;

public class EdgeMatcher {
	public EdgeHeap edgeHeap = new EdgeHeap();
	private IntBucket secondBuckets[];
	private IntBucket firstBuckets[];
	private IntBucket freeList = null;
	private int capacity;
	public int size;
	public int secondKey;
	public int firstKey;
	private int maxKey;
	private int minKey;
	private boolean empty;

	public EdgeMatcher(int capacity) {
		size = 0;
		// These sentinels let the first insert set both bounds; the empty flag stops clear from
		// scanning this inverted range.
		maxKey = -0x7fffffff;
		minKey = 0x7fffffff;
		empty = true;
		this.capacity = capacity;
		secondBuckets = new IntBucket[capacity];
		firstBuckets = new IntBucket[capacity];
	}

	public void clear() {
		edgeHeap.clear();
		if (!empty) {
			for (int key = minKey; key <= maxKey; key++) {
				secondBuckets[key] = null;
				firstBuckets[key] = null;
			}
		}
		maxKey = -0x7fffffff;
		minKey = 0x7fffffff;
		empty = true;
		size = 0;
	}

	// the first key lives in the high 32 bits, the second in the low 32 bits
	public void splitKey(long key) {
		firstKey = (int) (key >>> 32);
		secondKey = (int) (key & 0xffffffff);
	}

	/**
	 * packKey(3, 5) gives 0x0000000300000005, and splitKey of that value sets firstKey 3 and
	 * secondKey 5.
	 */
	public static long packKey(int firstKey, int secondKey) {
		return ((long) firstKey << 32) | secondKey;
	}

	public void insert(long key) {
		splitKey(key);
		edgeHeap.push(key);
		size++;
		if (firstBuckets[firstKey] == null) {
			firstBuckets[firstKey] = allocate();
		}
		firstBuckets[firstKey].add(secondKey);

		if (secondBuckets[secondKey] == null) {
			secondBuckets[secondKey] = allocate();
		}
		secondBuckets[secondKey].add(firstKey);
		// Both key values widen one shared range, because clear nulls both arrays over the same
		// span.
		if (firstKey > maxKey) {
			maxKey = firstKey;
		}
		if (secondKey > maxKey) {
			maxKey = secondKey;
		}
		if (firstKey < minKey) {
			minKey = firstKey;
		}
		if (secondKey < minKey) {
			minKey = secondKey;
		}
		empty = false;
	}

	public long pollPair() {
		long key;
		// Stale heap entries left by removePair are popped and skipped until one is still found in
		// both bucket sets; size drops only for that one.
		do {
			key = edgeHeap.pop();
			splitKey(key);
		} while (firstBuckets[firstKey] == null || secondBuckets[secondKey] == null
				|| !firstBuckets[firstKey].remove(secondKey) || !secondBuckets[secondKey].remove(firstKey));
		if (firstBuckets[firstKey].count == 0) {
			recycle(firstBuckets[firstKey]);
			firstBuckets[firstKey] = null;
		}
		if (secondBuckets[secondKey].count == 0) {
			recycle(secondBuckets[secondKey]);
			secondBuckets[secondKey] = null;
		}
		size--;
		return key;
	}

	public void removePair(long key) {
		splitKey(key);
		IntBucket first = firstBuckets[firstKey];
		// An absent pair returns without changing size; its heap entry stays for pollPair to skip.
		if (first == null || !first.remove(secondKey)) {
			return;
		}
		if (first.count == 0) {
			recycle(first);
			firstBuckets[firstKey] = null;
		}
		IntBucket second = secondBuckets[secondKey];
		if (second != null && second.remove(firstKey) && second.count == 0) {
			recycle(second);
			secondBuckets[secondKey] = null;
		}
		size--;
	}

	public boolean containsPair(int firstKey, int secondKey) {
		if (firstBuckets[firstKey] == null) {
			return false;
		}
		return firstBuckets[firstKey].contains(secondKey);
	}

	public int getNeighbor(int key, boolean isFirst, int index) {
		IntBucket relevant;
		// With isFirst true, key is treated as a second key and the bucket of its first-key
		// partners is read; the result is -1 when it has no bucket.
		if (isFirst) {
			relevant = secondBuckets[key];
		} else {
			relevant = firstBuckets[key];
		}

		if (relevant == null) {
			return -1;
		}
		return relevant.values[index];
	}

	public int findCommon(int firstKey, boolean isFirst, int secondKey, boolean isSecond) {
		// Both buckets must exist. The result is the first partner of firstKey, in bucket order,
		// that is also a partner of secondKey, or -1 if none is.
		IntBucket first = isFirst ? secondBuckets[firstKey] : firstBuckets[firstKey];
		IntBucket second = isSecond ? secondBuckets[secondKey] : firstBuckets[secondKey];
		for (int i = 0; i < first.count; i++) {
			if (second.contains(first.values[i])) {
				return first.values[i];
			}
		}

		return -1;
	}

	private void recycle(IntBucket bucket) {
		if (bucket == null) {
			return;
		} else {
			bucket.next = freeList;

			freeList = bucket;
			return;
		}
	}

	private IntBucket allocate() {
		if (freeList == null) {
			return new IntBucket(2);
		} else {
			IntBucket bucket = freeList;
			freeList = bucket.next;
			// A reused bucket keeps its old values array, but setting count to 0 makes it empty.
			bucket.count = 0;
			return bucket;
		}
	}

}
