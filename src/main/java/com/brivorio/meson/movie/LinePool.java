/*
 * Keeps a pool of opened Java Sound output lines for reuse, each tied to the audio format it was
 * opened with. getLine hands a caller a pooled line whose format matches, or opens a new one on
 * the mixer chosen at class load. returnLine stops and flushes the line and puts it back in the
 * pool. While a line is lent out, its STOP events and volume go to the current borrower.
 */
package com.brivorio.meson.movie;

import com.brivorio.meson.FastVector;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

public class LinePool implements LineListener {
    MesonSoundInt listener;
    AudioFormat format;
    /**
     * Starts as NaN, which never equals any value, so the first setVolume call always sets the
     * gain.
     */
    public double volume = Double.NaN;
    public SourceDataLine line;
    
    private static String mixerName = "Java Sound";
    static Mixer.Info mixerInfo = null;
        
    static {
        // Takes the mixer name from the meson.mixer property, keeping the default if reading it
        // throws.
        try {
            mixerName = System.getProperty("meson.mixer", "Java Sound");
        } catch (Exception ex) {
            mixerName = "Java Sound";
        }
        
        Mixer.Info [] mixers = AudioSystem.getMixerInfo ();
        // The last mixer whose name starts with mixerName wins; if none does, mixerInfo stays null
        // and AudioSystem.getMixer returns the system default mixer.
        for (int i = 0; i < mixers.length; i ++) {
            if (mixers[i].getName ().startsWith (mixerName)) {
                mixerInfo = mixers[i];
            }
        }
    }
    
    static FastVector pool = new FastVector (1, 8);

    /**
     * A reused line is taken out of the pool, so two callers never share it; a new line is opened
     * with a buffer of MesonSound.bufferSize bytes.
     */
    public static synchronized LinePool getLine (MesonSoundInt listener) throws Exception {
        AudioFormat format = listener.getFormat ();
        for (int i = 0; i < pool.size (); i ++) {
            LinePool p = (LinePool) pool.get (i);
            if (format.matches (p.format)) {
                pool.remove (i);
                p.listener = listener;
                p.setVolume (listener.getVolume ());
                return p;
            }
        }
        
        LinePool p = new LinePool ();
        p.format = format;
        DataLine.Info info = new DataLine.Info (SourceDataLine.class, format, AudioSystem.NOT_SPECIFIED);
        p.line = (SourceDataLine) AudioSystem.getMixer (mixerInfo).getLine (info);
        p.listener = listener;
        p.line.addLineListener (p);
        p.line.open (format, MesonSound.bufferSize);
        p.setVolume (listener.getVolume ());

        return p;
    }
    
    /**
     * The listener is cleared before the line is stopped, so the STOP event from stop is not
     * passed to the old listener a second time.
     */
    public static synchronized void returnLine (LinePool p) {
        MesonSoundInt listener = p.listener;
        p.listener = null;
        listener.lineStopped ();
        p.line.stop ();
        p.line.flush ();
        pool.add (p);
    }
    
    public void update (LineEvent evt) {
        if (listener != null) {
            if (evt.getType () == LineEvent.Type.STOP) {
                listener.lineStopped ();
            }
        }
    }
    
    public void setVolume (double volume) {            
        if (volume == this.volume) {
            return;
        }
        this.volume = volume;
        
        FloatControl gaincontrol = (FloatControl) line.getControl (FloatControl.Type.MASTER_GAIN);
        // Converts linear volume to decibels as 20 times log10: 0.5 gives about -6.02 dB, and zero
        // or below is clamped to 0.0001, giving -80 dB.
        float db = (float) (Math.log (volume <= 0 ? 0.0001 : volume) / Math.log (10) * 20);
        gaincontrol.setValue (db);
    }
}
