/*
 * Control interface for a playable sound: playback, seeking, position, volume and output format,
 * plus the lineStopped callback that LinePool invokes.
 */
package com.brivorio.meson.movie;

import javax.sound.sampled.AudioFormat;

public interface MesonSoundInt {
    public void lineStopped ();
    public double getTime ();
    public void play (boolean loop);
    public void pause ();
    public void seek (double time);
    public void setVolume (double volume) throws Exception;
    public double getVolume ();
    public void setFormat (AudioFormat format);
    public AudioFormat getFormat ();
    public void close ();
}
