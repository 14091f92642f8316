package com.brivorio.hyperspace;

import java.io.ByteArrayInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

class SoundClip {
  private byte[] data;
  private Clip clip = null;

  SoundClip(byte[] bytes)
    throws Exception
  {
    data = bytes;
  }

  /**
   * Stops any earlier clip and plays from the start; after a failure data is null and later
   * calls do nothing.
   */
  void play() {
    if (data == null)
      return;
    try {
      if (clip != null)
        clip.close();
      (clip = AudioSystem.getClip()).open(AudioSystem.getAudioInputStream(new ByteArrayInputStream(data)));
      clip.start();
    }
    catch (Exception e) {
      data = null;
    }
  }
}
