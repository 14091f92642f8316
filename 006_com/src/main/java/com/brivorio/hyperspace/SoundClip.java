package com.brivorio.hyperspace;

import sun.audio.AudioData;
import sun.audio.AudioDataStream;
import sun.audio.AudioPlayer;

class SoundClip {
  private AudioData clip;
  private AudioDataStream stream = null;

  SoundClip(byte[] bytes)
    throws Exception
  {
    clip = new AudioData(bytes);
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
        (AudioPlayer.player).stop(stream);
      (AudioPlayer.player).start(stream = new AudioDataStream(clip));
    }
    catch (Exception e) {
      clip = null;
    }
  }
}
