package com.brivorio.master.model;

/**
 *  A model part that holds times; scale multiplies them, to rescale time.
 */
public interface Scaleable {
	public void scale(float f);
}
