/*
 * A one-method interface through which callers obtain an image reference as a string.
 */
package com.brivorio.ui.lightweight;

public interface ImageFinder {
	public String findImage();
}
