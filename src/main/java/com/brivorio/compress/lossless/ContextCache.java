/*
 * Groups recorded block positions by block size, keeping one RecentHistory per width and height
 * pair and creating it on the first record.
 */
package com.brivorio.compress.lossless;

import java.util.Hashtable;

public class ContextCache 
	extends Hashtable {

	private int []pixels;
	private int stride, rows;
	private int channels;
	private boolean history;
	private int historySize=256;
	private int FAST=16;
	private RecentHistory fast[];

	public ContextCache(int channels, int historySize, int scan, int rows) {
		// Pixels are null and history is off here, so push never reads pixels.
		this(channels, historySize, null, scan, rows, false);
	}
	
	public ContextCache(int channels, int historySize, int []pixels, int stride, int rows, boolean history) {
		this.channels=channels;
		this.pixels=pixels;
		this.stride=stride;
		this.rows=rows;
		this.historySize=historySize;
		// Sizes up to 16 in both dimensions use a 17x17 array indexed w*17+h, so 3x5 lands in slot
		// 56; larger sizes go into the inherited table under the key (w<<16)|h.
		this.fast=new RecentHistory[(FAST+1)*(FAST+1)];
		this.history=history;
	}
	
	public void record(final int x, final int y, 
		final int w, final int h) {
		
		RecentHistory recent=lookup(w, h);
		if (recent==null) {
			recent=new RecentHistory(channels, historySize, pixels, stride, w, h);
			if (w<=FAST && h<=FAST) {
				fast[w*(FAST+1)+h]=recent;
			} else {
				put(new Integer((w<<16)|h), recent);
			}
		}
		recent.push(x,y, history);
	
	}

	public RecentHistory lookup(int w, int h) {
		if (w<=FAST && h<=FAST) {
			return fast[w*(FAST+1)+h];
		} else {
			return (RecentHistory)get(new Integer((w<<16)|h));
		}
	}
}
