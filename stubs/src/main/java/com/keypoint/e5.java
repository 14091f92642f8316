// Stand-in for com.keypoint.e5, a PNG writer over ARGB pixels that no registry serves under this
// name: hands the pixels on to the served com.keypoint.PngEncoder.
package com.keypoint;

import java.awt.Image;
import java.awt.image.BufferedImage;

public class e5 extends PngEncoder {
	public e5(int[] argb, int width, int height, boolean encodeAlpha, int filter, int compressionLevel) {
		super(toImage(argb, width, height), encodeAlpha, filter, compressionLevel);
	}

	private static Image toImage(int[] argb, int width, int height) {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		img.setRGB(0, 0, width, height, argb, 0, width);
		return img;
	}
}
