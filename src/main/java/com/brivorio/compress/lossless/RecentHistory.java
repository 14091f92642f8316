/*
 * Keeps a bounded, oldest-first list of block positions for one block size, each packed into a
 * long together with an optional pixel edge sum.
 */
package com.brivorio.compress.lossless;

public class RecentHistory {
	private long []entries;
	private int len=0;
	private int []pixels;
	private int stride;
	private int w, h;
	private int channels;
	private int []masks=
		new int[] {0x000000FF, 0xFF0000FF, 0x00FFFFFF, 0xFFFFFFFF}; 
	private int mask;
	public int hit=0, miss=0;
	
	public RecentHistory(int channels, int historySize, int []pixels, int stride, int w, int h) {
		this.channels=channels;
		this.pixels=pixels;
		this.stride=stride;
		this.w=w;
		this.h=h;
		if (w==1 && h==1)
			this.entries=new long[256];
		else
			this.entries=new long[historySize];
		this.mask=masks[channels-1];
	}

	/**
	 * Sums the w pixels of the top row and the h-1 pixels below the corner in the left column,
	 * each masked by the channel count's mask.
	 */
	private int edgeSum(int lx, int ty) {
		int edgeSum=0;
		for (int j=0; j<w; j++) 
			edgeSum+=(pixels[ty*stride+(lx+j)]&mask);
		int ww=(h<=8)?(h-1):7;
		for (int j=1; j<h; j++) 
			edgeSum+=(pixels[(ty+j)*stride+lx]&mask);
		return edgeSum;
	}

	public void push(long xx, long yy, boolean history) {
		int edgeSum=0;
		if (history) edgeSum=edgeSum(((int)xx), (int)yy);
		if (len==entries.length) {
			len--;
			System.arraycopy(entries, 1, entries, 0, len);
		}
		long packedX=xx<<48L;
		long packedY=yy<<32L;
		// x goes in bits 48-63 and y in bits 32-47, and masking keeps a negative sum's sign bits
		// out of them.
		long packedEdgeSum=edgeSum&0xFFFFFFFFL;
		entries[len]=packedX|packedY|packedEdgeSum;
		len++;
	}

	public long peek(int i) {
		return entries[len-i-1];
	}

	/**
	 * Moves entry i, counted from newest, to the newest slot; with len 5 and i 2 it takes
	 * entries[2] and shifts entries[3..4] down one.
	 */
	public void touch(int i) {
		if (i>0) {
			long hi=entries[len-i-1];
			System.arraycopy(entries, len-i-1+1, entries, len-i-1, len-(len-i-1)-1);
			entries[len-1]=hi;
		}
		miss++;
	}

}
