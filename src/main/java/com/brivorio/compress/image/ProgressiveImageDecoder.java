/*
 * Contract for a decoder that is fed byte chunks through decode, reports image size and channel
 * figures, holds an AWT ImageConsumer, and tells through isComplete when decoding has finished.
 */
package com.brivorio.compress.image;

import java.awt.image.ImageConsumer;
import java.io.IOException;

public interface ProgressiveImageDecoder {
    public void decode(byte[] b) throws IOException;
    public ImageConsumer getConsumer();
    public void removeConsumer(ImageConsumer consumer);
    public boolean isConsumer(ImageConsumer consumer);
    public int getImageWidth();
    public int getImageHeight();
    public int getTotalSize();
    public float getChannelCount();
    public int getAverageCr();
    public int getAverageCb();
	public boolean isComplete();
}
