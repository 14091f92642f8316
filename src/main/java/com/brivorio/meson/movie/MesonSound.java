/*
 * Plays an in-memory sound file on a background thread, writing decoded frames to a line borrowed
 * from LinePool. play starts the line and wakes the thread. pause and seek stop playback, record a
 * pending position and return the line; the thread applies that position before its next read.
 * Mu-law data is expanded to 16-bit signed PCM as it is read. getTime derives the position from a
 * clock started at the first write, plus the last seek offset.
 */
package com.brivorio.meson.movie;

import com.brivorio.compress.audio.MuLawCodec;

import java.io.ByteArrayInputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;


public class MesonSound implements Runnable, MesonSoundInt {
    private byte[] data;
    
    private boolean finished;
    private LinePool pool;
    
    private AudioInputStream stream;
    AudioFormat format;
    
    private Thread thread;
    
    /**
     * Size of each read and of each line's buffer; mu-law reads take half as many bytes, since
     * each byte expands to two.
     */
    static int bufferSize = 128 * 1024;
    volatile boolean playing;
    private boolean looping;
    
    private long duration;
    private long seekOffset;
    private long startTime;
    /**
     * Seconds to jump to before the next read; a negative value means no seek is pending.
     */
    private double pendingSeek = -1;
    
    double gain = 1.0f;
    
    /**
     * Set once getTime has been called; only then does a loop restart resync the clock.
     */
    private boolean positionRequested;
    
    /**
     * Shared by all instances, so the silence in initStream is written only by the first stream to
     * initialise.
     */
    static boolean primed;
    
    private boolean ulaw;

    public MesonSound (byte[] data) throws Exception {
        this.data = data;
        initStream ();
    }

    public MesonSound (byte[] data, boolean init) throws Exception {
        this.data = data;
        if (init) {
            initStream ();
        }
    }
        
    private void initStream () throws Exception {
        stream = AudioSystem.getAudioInputStream (new ByteArrayInputStream (this.data));
        // Marked at the first sample, so that a reset goes back there and not to the file header.
        stream.mark (this.data.length);
        format = stream.getFormat ();
        if (format.getEncoding () == AudioFormat.Encoding.ULAW) {
            ulaw = true;
            // Mu-law sources keep their channel count, with 16 bits (2 bytes) per channel in each frame.
            format = new AudioFormat (AudioFormat.Encoding.PCM_SIGNED, format.getSampleRate (), 16, format.getChannels (), 2 * format.getChannels (), format.getFrameRate (), true);
            // Duration in microseconds is bytes divided by bytes per second, with mu-law bytes
            // counted twice since each becomes two: 176400 bytes at 44100 frames of 4 bytes give
            // 1000000.
            duration = 1000000L * data.length * 2 / (long) (format.getFrameRate () * format.getFrameSize ());
        } else {
            duration = 1000000L * data.length / (long) (format.getFrameRate () * format.getFrameSize ());
        }
        finished = false;
        playing = false;
        pool = LinePool.getLine (this);
        // Plays one second of silence (frame rate times frame size bytes), then stops and flushes
        // the line so it starts out empty.
        if (!primed) {
            primed = true;
            pool.line.start ();
	    int fsz = (int) (format.getFrameRate () * format.getFrameSize ());
	    pool.line.write (new byte[fsz], 0, fsz);
            pool.line.drain ();
            pool.line.stop ();
            pool.line.flush ();
        }
        
        thread = new Thread (this, "Audio Stream");
        thread.start ();
    }
    
    /**
     * Waits in 100 ms steps while paused and while this thread is still the stream's thread; close
     * clears thread and notifies, ending the wait. Returns false once finished.
     */
    private synchronized boolean awaitPlayback ()  throws Exception {
        while (!playing && thread == Thread.currentThread ()) {
            wait (100);
        }
        return !finished;
    }
    
    public void run () {
        byte[] buffer = new byte[bufferSize];
        byte[] mulawBuffer = null;
        if (ulaw) {
            mulawBuffer = new byte[bufferSize / 2];
        }
        
        try {
            boolean loopAudioSync = false;
            while (thread == Thread.currentThread ()) {
                if (!awaitPlayback ()) {
                    return;
                }
                synchronized (this) {
                  // Rewinds to the mark and skips ahead. At 8000 Hz mono mu-law, 1.5 s gives 12000
                  // frames of 2 decoded bytes, which is 24000 bytes, halved to 12000 source bytes.
                  if (pendingSeek >= 0) {
                      long frames = (long) (format.getFrameRate () * pendingSeek);
                      stream.reset ();
                      long seek = frames * format.getFrameSize ();
                      if (ulaw) {
                          seek /= 2;
                      }
                      stream.skip (seek);
                      startTime = 0;
                      pendingSeek = -1;
                  }
                }
                int count;
                if (ulaw) {
                    count = stream.read (mulawBuffer);
                    // Each mu-law byte indexes a pair of entries in the decode table, which give
                    // the two output bytes of one 16-bit sample.
                    for (int idx = 0; idx < count; idx ++) {
                        byte muLaw = mulawBuffer[idx];
                        buffer[2 * idx] = MuLawCodec.decodeLUT[(muLaw & 255) << 1];
                        buffer[2 * idx + 1] = MuLawCodec.decodeLUT[((muLaw & 255) << 1) + 1];
                    }                    
                    if (count > 0) {
                        count *= 2;
                    }
                } else {
                    count = stream.read (buffer);
                }
                // Checked again because pause, seek or close may have run during the blocking
                // read.
                if (!awaitPlayback ()) {
                    return;
                }
                
                if (count == -1) {
                    if (looping) {
                        stream.reset ();
                        // When the clock is being read, the next pass drains the line and restarts
                        // startTime at the loop boundary.
                        loopAudioSync = positionRequested;
                    } else {
                        // A line that runs dry sends no STOP event: it plays out and goes back
                        // to the pool, which ends the sound.
                        pool.line.drain ();
                        // returnLine calls lineStopped, which clears playing and rewinds the
                        // stream, so the next awaitPlayback waits for play.
                        releaseLine ();
                    }
                    continue;
                }
                // If we're seeking then discard the buffer we just grabbed and go back around
                if (pendingSeek >= 0) {
                    continue;
                }
                
                if (loopAudioSync) {
                    loopAudioSync = false;
                    pool.line.drain ();
                    startTime = nowMicros ();
                }
                // A startTime of zero means the clock is not running; seek zeroes it too, so the
                // clock restarts at the first write after a seek.
                if (startTime == 0) {
                    startTime = nowMicros ();
                }    
                int written = pool.line.write (buffer, 0, count);
                // A short write is retried once, unless a seek or close has come in meanwhile.
                if (written < count && pendingSeek < 0 && !finished) {
                    written = pool.line.write (buffer, written, count - written);
                }
            }
        } catch (Exception ex) {
            if (!finished) {
                ex.printStackTrace ();
            }
        }
        // Every exit from the loop, including close or an error, leaves the stream finished; play
        // then rebuilds it through initStream.
        finished = true;
        releaseLine ();
        if (stream != null) {
            try {
                stream.close ();
            } catch (Exception ex) {
            }
            stream = null;
        }
        thread = null;
        format = null;
   }
    
    private void ensureLine () throws Exception {
        if (pool == null) {
            pool = LinePool.getLine (this);
        }
    }
    
    private synchronized void releaseLine () {
        if (pool != null) {
            LinePool.returnLine (pool);
            pool = null;
        }
    }
    
    private synchronized long elapsedMicros () {
        if (startTime == 0L) {
            return 0;
        }
        return nowMicros () - startTime;
    }
    
   /**
    * Called by LinePool on a STOP event and when the line is returned. A looping sound restarts
    * its line; otherwise playback ends and the stream rewinds to the first sample.
    */
   public void lineStopped () {
        if (playing) {
            if (looping) {
                pool.line.start ();
            } else {
                playing = false;
                try {
                    stream.reset ();
                } catch (Exception ex) {
                }
            }
        }
    }
    
    /**
     * Elapsed time since the first write plus the last seek offset, wrapped by the duration when
     * looping: 5.3 s elapsed over a 2 s sound gives 1.3 s.
     */
    public double getTime () {
        if (finished) {
            return 0.0;
        }        
        positionRequested = true;
        long micros = elapsedMicros () + seekOffset;
        if (looping) {
            micros %= duration;
        }

        return 1e-6 * micros;
    }

    /**
     * A finished stream is rebuilt first; then a line is borrowed if none is held, the line is
     * started and the thread is woken.
     */
    public void play (boolean loop) {
        if (finished) {
            try {
               initStream ();
            } catch (Exception ex) {
                ex.printStackTrace ();
            }
        }
        try {
            this.looping = loop;
            ensureLine ();
            pool.line.start ();
            playing = true;
            synchronized (this) {
                notifyAll ();
            }
        } catch (Exception ex) {
            ex.printStackTrace ();
            releaseLine ();
            thread = null;
	}
    }
    
    /**
     * Seeks to the current position, so the next play resumes from there.
     */
    public void pause () {
        seek (getTime ());
    }
    
    /**
     * playing is cleared before the line is returned, so the lineStopped call from returnLine
     * neither restarts nor rewinds.
     */
    public synchronized void seek (double time) {
        playing = false;
        pendingSeek = time;
        startTime = 0;
        seekOffset = (long)(1e6 * pendingSeek);
        releaseLine ();
    }
    
    /**
     * The gain is kept even when the stream is finished, and LinePool applies it to any line this
     * stream borrows later.
     */
    public void setVolume (double volume) throws Exception {
        this.gain = volume;
        if (finished) {
            return;
        }
        ensureLine ();
        pool.setVolume (volume);
    }
    
    public double getVolume () {
        return gain;
    }

    public void close () {
        if (finished) {
            return;
        }
        finished = true;
        playing = false;
        
        releaseLine ();
        try {
            stream.close ();
        } catch (Exception ex) {
        }
        stream = null;
        thread = null;
        synchronized (this) {
            notifyAll ();
        }
    }

   public void setFormat (AudioFormat format) {
      this.format = format;
   }

   public AudioFormat getFormat () {
      return this.format;
   }
   
   
    /**
     * Uses System.nanoTime on Mac and Windows and scaled milliseconds elsewhere; the results are
     * used only as differences from earlier results.
     */
    static long nowMicros () {
        if (!useHighResTimer) {
            return System.currentTimeMillis () * 1000L;
        }
        return (long) (System.nanoTime () * microsPerTick);
    }
    
   static double microsPerTick = 1e-3;
   static boolean useHighResTimer = System.getProperty ("os.name").startsWith ("Mac") || System.getProperty ("os.name").startsWith ("Windows");
 }
