/*
 * A mutable rectangle that stores its float minimum and maximum corners as given, with no check
 * that each minimum is below its maximum.
 */
package com.brivorio.meson.gl.remote;

class FloatRectangle {
	float minX;
	float minY;
	float maxX;
	float maxY;

	FloatRectangle(float minX, float minY, float maxX, float maxY) {
		this.minX = minX;
		this.minY = minY;
		this.maxX = maxX;
		this.maxY = maxY;
	}

}
