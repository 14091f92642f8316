package com.brivorio.hyperspace;

import com.brivorio.meson.movie.MesonSound;

/**
 * Plays a hotspot's sound file (AU, WAV or AIFF) through the player's own javax.sound player.
 */
final class SoundPlayer extends MesonSound {
    SoundPlayer(byte[] bytes)
        throws Exception
    {
        super(bytes);
    }

    /** Plays the sound from its start. */
    void play() {
        seek(0);
        play(false);
    }
}
