/*
 * Turns one encoded frame into pixels. JPEG data goes through one of three routes chosen by the
 * two static flags: the com.sun codec's raster with a manual YCbCr-to-RGB conversion, the same
 * codec's BufferedImage read by a PixelGrabber, or the AWT toolkit. Any other compression goes to
 * a new CompressedImageDecoder along with the reader, the device pointer and copyIntoRef.
 */
package com.brivorio.compress.video;

import com.brivorio.ui.ImageLoadObserver;
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGImageDecoder;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.IOException;

public class FrameDecoder {
public static boolean USE_SUN_JPEG_CODEC = true;
public static boolean USE_RASTER = true;

private int frameWidth;
private int frameHeight;
/**
 * Allocated on the first raster decode and reused afterwards, so its size is fixed by the first
 * frame's band count.
 */
private int[] rasterBuffer;
private int compression;
private KVCJarReader reader;
private int devicePtr;
private boolean copyIntoRef;

public FrameDecoder(int width, int height) {
	this(null, width, height, ImageSequenceDecoder.JPEG_COMPRESSION, 0, true);
}

public FrameDecoder(KVCJarReader reader, int width, int height) {
	this(reader, width, height, ImageSequenceDecoder.JPEG_COMPRESSION, 0, true);
}

public FrameDecoder(KVCJarReader reader, int width, int height, int compression) {
	this(reader, width, height, compression, 0, true);
}

public FrameDecoder(KVCJarReader reader, int width, int height, int compression, int imageDataDevPtr) {
	this(reader, width, height, compression, imageDataDevPtr, true);
}

public FrameDecoder(KVCJarReader reader, int width, int height, int compression, int imageDataDevPtr, boolean copyIntoRef) {
	this.reader = reader;
	this.frameWidth = width;
	this.frameHeight = height;
	this.compression = compression;
	this.devicePtr = imageDataDevPtr;
	this.copyIntoRef = copyIntoRef;
}

/**
 * Used between decodes to point output at another device buffer.
 */
public void setImageDevPtr(int imageDataDevPtr, boolean copyIntoRef) {
	this.devicePtr = imageDataDevPtr;
	this.copyIntoRef = copyIntoRef;
}

public void decode(byte[] encodedData, int pix[]) throws IOException {
	if (compression == ImageSequenceDecoder.JPEG_COMPRESSION)
		try {
			if (USE_SUN_JPEG_CODEC)
			{
				if(USE_RASTER)
				{
					ByteArrayInputStream ba = new ByteArrayInputStream(encodedData);
					JPEGImageDecoder jpegDecoder = JPEGCodec.createJPEGDecoder(ba);
					Raster raster = jpegDecoder.decodeAsRaster();
					if(rasterBuffer == null) rasterBuffer = new int[raster.getNumBands() * frameWidth * frameHeight];
					raster.getPixels(0, 0, frameWidth, frameHeight, rasterBuffer);
					// The raster is read as three bands per pixel (Y, Cb, Cr), and pix.length sets
					// how many pixels are converted.
					for(int j = 0; j < pix.length; j++)
					{
						// Y is scaled by 1024 so the coefficients work as 10-bit fixed point. For
						// Y=100, Cb=128, Cr=138: r = (102400 + 14360) >> 10 = 114, g = (102400 -
						// 7310) >> 10 = 92, b = 100.
						int y  = rasterBuffer[3 * j] << 10;
						int u = rasterBuffer[3 * j + 1] - 128;
						int v = rasterBuffer[3 * j + 2] - 128;
						int r = (y + 1436 * v) >> 10;
						if(r < 0) r = 0; else if(r > 255) r = 255;
						int g = (y - 352 * u - 731 * v) >> 10;
						if(g < 0) g = 0; else if(g > 255) g = 255;
						int b = (y + 1814 * u) >> 10;
						if(b < 0) b = 0; else if(b > 255) b = 255;
						pix[j] = 0xff000000 | ((r & 0xff) << 16)
					               | ((g & 0xff) << 8) | (b & 0xff);					
					}
				}
				else {
					ByteArrayInputStream ba = new ByteArrayInputStream(encodedData);
					JPEGImageDecoder jpegDecoder = JPEGCodec.createJPEGDecoder(ba);
					BufferedImage bufferedImage = jpegDecoder.decodeAsBufferedImage();
					PixelGrabber pg = new PixelGrabber(bufferedImage, 0, 0, frameWidth, frameHeight,
							pix, 0, frameWidth);
					pg.grabPixels();
				}
			}
			else {
				// Toolkit images load asynchronously, so the size must be awaited before it can be
				// checked against the frame.
				Image image = Toolkit.getDefaultToolkit().createImage(encodedData);
				new ImageLoadObserver();
				ImageLoadObserver.waitForSize(image, 3000);
				int w = image.getWidth(null);
				int h = image.getHeight(null);
				if (w != frameWidth || h != frameHeight)
					throw new IOException("Invalid frame size");
				PixelGrabber pg = new PixelGrabber(image, 0, 0, frameWidth, frameHeight, pix, 0, frameWidth);
				pg.grabPixels();
			}
		}
		catch (Exception e) {
			System.out.println(e);
			// Every failure, including a size mismatch, surfaces as this one IOException after the
			// cause is printed.
			throw new IOException("Invalid or corrupt JPEG encoded data");
		}
	else
		new CompressedImageDecoder(reader, frameWidth, frameHeight, devicePtr).decode(encodedData, pix, copyIntoRef);
}
}
