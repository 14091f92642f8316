package com.brivorio.hyperspace;

import java.io.ByteArrayInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

class SoundClip {
  private byte[] clip;
  private Clip stream = null;

  SoundClip(byte[] bytes)
    throws Exception
  {
    clip = bytes;
  }

  /**
   * Stops any earlier stream and plays from the start; after a failure clip is null and later
   * calls do nothing.
   */
  void play() {
    if (clip == null)
      return;
    try {
      if (stream != null)
        stream.close();
      (stream = AudioSystem.getClip()).open(AudioSystem.getAudioInputStream(new ByteArrayInputStream(clip)));
      stream.start();
    }
    catch (Exception e) {
      clip = null;
    }
  }
}
