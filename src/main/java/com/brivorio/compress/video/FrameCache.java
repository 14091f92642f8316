/*
 * Keeps private copies of decoded frames, keyed by frame number, behind soft references. The
 * garbage collector may drop them, and get then returns null just as for a frame never stored; get
 * hands back the cached array itself.
 */
package com.brivorio.compress.video;

import java.lang.ref.SoftReference;
import java.util.Hashtable;

public class FrameCache {
private Hashtable cache;

public FrameCache() {
	cache = new Hashtable(113);
}

public void put(int frameNo, int[] pixels) {
	Integer key = new Integer(frameNo);
	SoftReference softRef = (SoftReference)cache.get(key);
	if (softRef != null && softRef.get() != null) return;
	int[] copy = new int[pixels.length];
	System.arraycopy(pixels, 0, copy, 0, pixels.length);
	cache.put(key, new SoftReference(copy));
}

public int[] get(int frameNo) {
	SoftReference softRef = (SoftReference)cache.get(new Integer(frameNo));
	if (softRef == null) return null;
	return (int[])softRef.get();
}

}
