/*
 * Encodes a 64x64 image to JW2 blocks, registers two consumers under one file name with
 * ImageDecoderFactory, feeds it the blocks and waits until both consumers report a finished static
 * image.
 */
package com.brivorio.compress.image;

import static org.junit.Assert.assertEquals;

import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.util.Hashtable;

import org.junit.Test;

/**
 * A texture that two materials show: both consumers of its file get the image, blocks arriving
 * after they were added, as the player's data loader hands them on.
 */
public class ImageDecoderFactoryTest {

  static class Consumer implements ImageConsumer {
    /**
     * Stays -1 until imageComplete reports STATICIMAGEDONE; any other status leaves it at -1.
     */
    int status = -1;

    public void setDimensions(int w, int h) {}
    public void setProperties(Hashtable p) {}
    public void setColorModel(ColorModel m) {}
    public void setHints(int h) {}
    public void setPixels(int x, int y, int w, int h, ColorModel m, byte[] p, int o, int s) {}
    public void setPixels(int x, int y, int w, int h, ColorModel m, int[] p, int o, int s) {}

    public synchronized void imageComplete(int s) {
      if (s == STATICIMAGEDONE) status = s;
      // Wakes await on every status; for any other status the loop keeps waiting.
      notifyAll();
    }

    synchronized int await() throws InterruptedException {
      // Waits at most about 5 s (100 waits of 50 ms) and then returns -1, so a consumer that never
      // completes fails the assertion instead of hanging the test.
      for (int i = 0; i < 100 && status == -1; i++) wait(50);
      return status;
    }
  }

  @Test
  public void everyConsumerOfAFileGetsTheImage() throws Exception {
    int[] pixels = new int[64 * 64];
    for (int i = 0; i < pixels.length; i++) pixels[i] = 0xFF000000 | (i * 37 & 0xFFFFFF);
    Jwl2Encoder encoder = new Jwl2Encoder(pixels, 64, 64, 3, 95, 1, false, "1", 0, 1);
    encoder.encode(2);
    byte[][] blocks = encoder.getDataBlocks();

    ImageDecoderFactory factory = new ImageDecoderFactory(null, true);
    Consumer first = new Consumer(), second = new Consumer();
    factory.addConsumer(first, "wood.jw2");
    factory.addConsumer(second, "wood.jw2");
    // Block names are the index, a dot and the file name the consumers were added under:
    // 0.wood.jw2, 1.wood.jw2, and so on.
    for (int i = 0; i < blocks.length; i++) factory.decode(i + ".wood.jw2", blocks[i]);

    assertEquals(ImageConsumer.STATICIMAGEDONE, first.await());
    assertEquals(ImageConsumer.STATICIMAGEDONE, second.await());
  }
}
