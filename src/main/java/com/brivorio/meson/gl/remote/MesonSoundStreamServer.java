/*
 * Streams a sound clip to a remote client as a queue of binary commands that an outside caller
 * drains with getAudioData(); nothing here writes to a socket. play() opens the clip through
 * AudioSystem on first use, queues the format record and starts a play thread. The play thread
 * reads chunks, can mix them to mono and mu-law encode them, and queues them as AUDIO_DATA. It
 * slows down when the queue is full or too far ahead of real time. seek(), pause(), lineStopped()
 * and the close methods share state with that thread under the object monitor, and a static
 * registry lets getCurrentSoundStreamServer() report a server that is playing or was stopped.
 */
package com.brivorio.meson.gl.remote;

import com.brivorio.compress.audio.MuLawCodec;
import com.brivorio.meson.MesonApplet;
import com.brivorio.meson.movie.MesonSound;
import com.brivorio.meson.movie.MesonSoundInt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.SocketException;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;


/** Streaming equivalent to MesonSoundServer
 */

public class MesonSoundStreamServer extends MesonSound implements Runnable,MesonSoundInt {

    /**
     * Counter for serverId; each constructed server takes the next value, starting at 0.
     */
    private static int objectCount = 0;

   private int serverId;
    
    private boolean debug = false;

    private boolean useMuLaw = true;

    // mixing to mono reduce bandwidth but stereo effect is somewhat lost
    private boolean mixToMono = true;

    /**
     * Accumulates encoded commands until getAudioData() swaps it for a fresh buffer; it is written
     * only through commandStream.
     */
    private ByteArrayOutputStream dataBuffer;
    /**
     * Number of commands queued since the last drain; the play thread waits while it is at or
     * above maxQueued.
     */
    private int pendingCommands = 0;

    /**
     * Registry of live servers in construction order; only closeImmediately() removes an entry.
     */
    public static Vector currentSoundServers = new Vector();
    
    // true when the user "stops" the audio
    private boolean stopRequested;

    private DataOutputStream dataSink;

    private byte [] soundData;

    // true if the player is closed
    private boolean closed;

    // true if the player is in play mode
	volatile boolean playing;
    
    // true if the close method was called
    private boolean closeRequested;

    private AudioInputStream audioStream;

    AudioFormat format;

    private Thread playThread;

    /**
     * Seek target in seconds waiting for the play thread; negative means no seek is pending.
     */
    private double seekTime = -1.0;
    double volume = 1.0;

    private boolean looping;

    // microsecond duration equals samples / sample rate
    private long duration;
    
    /**
     * Position set by the last seek, in microseconds, added to elapsed play time by getTime() and
     * getTimeMicros().
     */
    private long seekOffsetMicros;

    // set when the first buffer after a reset or seek is sent, zero otherwise
    private long startTimeMicros;
    
    private final int transferSize = 10000;

    private boolean isULaw;

    private DataInputStream commandInput;

    private DataOutputStream commandStream;

    private boolean immediateClose;

    private int bytePosition;

    private int bytesSent;
    
    private boolean ready;
    
    /**
     * Static, so every server shares it; SEEK and PLAY each take a new value, and every AUDIO_DATA
     * record carries the latest one.
     */
    private static int sequenceId = 0;

    private Thread readThread;

    boolean connected = true;

    /**
     * The whole clip stays in memory, because reinit() reparses it from soundData each time the
     * server reopens.
     */
    public MesonSoundStreamServer(byte [] data) throws Exception {
        super(data, false);
        soundData = data;
        this.serverId = objectCount++;
        currentSoundServers.add(this);
        
        if (debug) {
            System.out.println("new MesonSoundStreamServer " + serverId + " data.length=" + data.length);
        }
       dataBuffer = new ByteArrayOutputStream(10240);
        commandStream = new DataOutputStream(dataBuffer);
       pendingCommands = 0;

        if (MesonApplet.HEADLESS_MODE) {
            MesonApplet.HEADLESS_MODE_START_AUDIO = true;
        }
  
        // Starts closed so the first play() runs reinit(), which opens the stream and starts the
        // play thread.
        closed = true;
        
    }    
    
    /**
     * Picks the first registered server, in order, that is stopped or playing, and clears its stop
     * flag so each stop is reported only once. A close() made earlier is carried out here by
     * closeImmediately(), which also removes the server from the registry.
     */
    public static MesonSoundStreamServer getCurrentSoundStreamServer() {
    	
    	MesonSoundStreamServer s = null;
    	
    	if (currentSoundServers.isEmpty()) {
    		return s;
    	}
    	
    	for (int j = 0; j < currentSoundServers.size(); j++) {
    		
        	MesonSoundStreamServer q = (MesonSoundStreamServer)currentSoundServers.elementAt(j);
        	if (q.stopRequested) {
        		s = q;
        		break;
        	}
        	
        	else if (q.playing) {
        		s = q;
        		break;
        	}
    	}
    	
    	if (s != null) {
    		
    		 s.stopRequested = false;
    		 if( s.closeRequested ) {
    			 s.closeImmediately();
    		 }
    	}
    	return s;
    	
    }
    
    public boolean isClosed() {
        return closed;
    }
        
  
    /**
     * Returns null when nothing is queued. Otherwise it returns all queued bytes in the order they
     * were written and starts an empty buffer, so each command is handed out exactly once.
     */
    public synchronized  byte[] getAudioData() {
		if (pendingCommands == 0) {
			return null;	
		}
            
    	try {
    		commandStream.close();
    	}
    	
    	catch (IOException e) {
    		e.printStackTrace(System.err);
    	}
    
        byte[] b = dataBuffer.toByteArray();
        dataBuffer = new ByteArrayOutputStream(10240);
        commandStream = new DataOutputStream(dataBuffer);
		pendingCommands = 0;
		
		return b;
    }
    
    private void sleep(long t) {
    	
    	try {
    		Thread.sleep(t);
    	}
    	
    	catch (InterruptedException e) {
    		
    	}
    	
    }

    // COMMANDS /////////////////////////////////////////////////////////////////////
        
    private synchronized void sendAudioFormat(AudioFormat format) throws IOException {
    	
    	if (debug) {
    		System.out.println("MesonSoundServer " + serverId + " sendAudioFormat " + format);
    	}
    	
    	if (connected) {
    		// Record layout: code, ULAW flag, frame rate, frame size, sample rate, bits per
    		// sample, channels, big-endian flag, duration in microseconds, then the shared
    		// bufferSize.
    		commandStream.writeShort(MesonSoundStreamClient.FORMAT_RESPONSE);
    		commandStream.writeShort((short)(format.getEncoding() == AudioFormat.Encoding.ULAW ? 1 : 0));
    		commandStream.writeFloat(format.getFrameRate());
    		commandStream.writeInt(format.getFrameSize());
    		commandStream.writeFloat(format.getSampleRate());
    		commandStream.writeInt(format.getSampleSizeInBits());
    		commandStream.writeInt(format.getChannels());
    		commandStream.writeShort((short)(format.isBigEndian() ? 1 : 0));
    		commandStream.writeLong(duration);
    		commandStream.writeInt(bufferSize);
    		commandStream.flush();
    		pendingCommands++;
    	}
    	
    	if (debug) {
    		System.out.println("MesonSoundServer sendAudioFormat " + format + " DONE");
    	}
    		
    }
    
       private synchronized void sendSeekCommand(float seek) throws IOException {
       	
       	if (debug) {
			System.out.println("MesonSoundServer  " + serverId + " sendSeekCommand " );
 		}
  
       	if (connected) {
			commandStream.writeShort(MesonSoundStreamClient.SEEK);
			sequenceId++; commandStream.writeInt(sequenceId);
			commandStream.writeFloat(seek);
			commandStream.flush();
			pendingCommands++;
       	}
       }
		
	// queues the continue command sent at the end of a non-looping stream
	private synchronized void sendContinueCommand() throws IOException {

		if (debug) {
			System.out.println("MesonSoundServer  " + serverId + " sendContinueCommand ");
		}

		if (connected) {
			commandStream.writeShort(MesonSoundStreamClient.CONTINUE);
			commandStream.flush();
			pendingCommands++;
		}
	}

    /**
     * Static and reset by every reinit(), so the last server to open decides the value for all
     * servers.
     */
    static int bufferSize = 4410;

    /**
     * Limit on undrained commands before the play thread waits for getAudioData().
     */
    static int maxQueued = 16;
    static final int timeoutMillis = 5000;
     /**
      * Builds one AUDIO_DATA record in a separate buffer, so its byte size can be added to the
      * render server's bit count. multiplier records how many source bytes each sent byte stands
      * for, which keeps bytePosition and bytesSent in source units.
      */
     private synchronized void sendBuffer(byte[] buffer, int length) throws IOException {
       	
    	if (connected) {
    	   ByteArrayOutputStream ba = new ByteArrayOutputStream(8192);
    	   DataOutputStream ds = new DataOutputStream(ba);
   	   
    		if (debug) {
    			System.out.println("MesonSoundServer  " + serverId + " sendBuffer " + bytePosition + " " + length + " seqID=" + sequenceId);
    		}
    	 	
    		int multiplier = 1;

    		// mono sources need no mixdown
    		if (format.getChannels() == 1) {
    			// Once a mono format is seen, this clears mixToMono for the rest of this server's
    			// life.
    			mixToMono = false;
    		}
    		
			if (mixToMono) {

				// mixdown stereo to mono and reencode
				int n = 0;
				// Reads 16-bit samples as high byte then low byte, averages each left and right
				// pair, and writes the result back over the front of the same array. For example,
				// 4400 stereo bytes become 2200 mono bytes.
				for (int j = 0; j < length; j += 4) {
					short valL = (short) ((((int) buffer[j]) & 0x00ff) << 8 | (((int) buffer[j + 1]) & 0x00ff));
					short valR = (short) ((((int) buffer[j + 2]) & 0x00ff) << 8 | (((int) buffer[j + 3]) & 0x00ff));
					short val = (short) ((valL + valR) / 2);
					buffer[j / 2] = (byte) ((val >> 8) & 0xff);
					buffer[j / 2 + 1] = (byte) (val & 0x00ff);
				}
				length /= 2;
				multiplier = 2;
			}

			// encode 16-bit samples as 8-bit mu-law
	if (useMuLaw) {
		// Turns two bytes into one mu-law byte: 2200 mono bytes become 1100, and multiplier goes
		// from 2 to 4, so 1100 sent bytes advance bytePosition by 4400.
		byte[] mulaw = new byte[length / 2];
		int n = 0;
		for (int j = 0; j < length; j += 2) {
			short val = (short) ((((int) buffer[j]) & 0x00ff) << 8 | (((int) buffer[j + 1]) & 0x00ff));
			mulaw[n++] = MuLawCodec.encode(val);
		}
		buffer = mulaw;
		length /= 2;
		multiplier *= 2;

	}

	ds.writeShort(MesonSoundStreamClient.AUDIO_DATA);
	ds.writeShort(useMuLaw ? 1 : 0);
	ds.writeShort(mixToMono ? 1 : 0);
	// The sequence id tags the chunk with the latest PLAY or SEEK, and bytePosition is the source
	// offset before this chunk.
	ds.writeInt(sequenceId);
	ds.writeInt(bytePosition);
	ds.writeInt(length);
	ds.write(buffer, 0, length);
	ds.close();
	commandStream.write(ba.toByteArray());
	commandStream.flush();
	bytePosition += length * multiplier;
	bytesSent += length * multiplier;

	MesonGLRenderServer.stat.addBitsSent(ba.toByteArray().length * 8);

	pendingCommands++;

}
}
    
    private synchronized void sendPlay(boolean loop) throws IOException {
       	
       	if (debug) {
			System.out.println("MesonSoundServer " + serverId + " sendPlay " + loop);
    	}

       	if (connected) {
			commandStream.writeShort(MesonSoundStreamClient.PLAY);
			sequenceId++; commandStream.writeInt(sequenceId);
			commandStream.writeShort(((short)(loop ? 1 : 0)));
			commandStream.flush();
			pendingCommands++;
    	}
    }    
    
    private synchronized void sendDropLine() throws IOException {

       	if (debug) {
			System.out.println("MesonSoundServer  " + serverId + " sendDropLine ");
    	}
      	
       	if (connected) {
			commandStream.writeShort(MesonSoundStreamClient.DROP);
			commandStream.flush();
			pendingCommands++;
       }
    }
    
    private synchronized void sendLineDrain() throws IOException {
       	
       	if (debug) {
			System.out.println("MesonSoundServer  " + serverId + " sendLineDrain ");
    	}
      	
       	if (connected) {
			commandStream.writeShort(MesonSoundStreamClient.DRAIN);
			commandStream.flush();
			pendingCommands++;
       }
    }
    
    private synchronized void sendReset() throws IOException {
       	
       	if (debug) {
			System.out.println("MesonSoundServer  " + serverId + " sendReset ");
    	}
      	
       	if (connected) {
			commandStream.writeShort(MesonSoundStreamClient.RESET);
			commandStream.flush();
			pendingCommands++;
       }
    }
    
    private synchronized void sendStop() throws IOException {
       	
       	if (debug) {
			System.out.println("MesonSoundServer " + serverId + " sendStop ");
    	}
      	
       	if (connected) {
			commandStream.writeShort(MesonSoundStreamClient.STOP);
			commandStream.flush();
			pendingCommands++;
			// Sleeps 200 ms while holding the monitor, so other synchronized calls on this server
			// wait that long.
			sleep(200);
       }
    }
   
    private synchronized void sendPosition(int pos) throws IOException {
       	
       	if (debug) {
			System.out.println("MesonSoundServer  " + serverId + " sendPosition ");
    	}
      	
       	if (connected) {
			commandStream.writeShort(MesonSoundStreamClient.POS);
			commandStream.writeInt(pos);
			commandStream.flush();
			pendingCommands++;
       }
    }
   
    /**
     * Converts source bytes to milliseconds. It uses one byte per sample for ULAW sources and two
     * otherwise. For example, 176400 bytes at 44100 Hz stereo 16-bit give 1000 ms.
     */
    private int bytesToMillis(int b) {
    	
    	if (isULaw) {
    		return (int)(b/(format.getSampleRate()*format.getChannels()*1.0f) * 1000.0f);
    	}
    	
    	else {
    		return (int)(b/(format.getSampleRate()*format.getChannels()*2.0f) * 1000.0f);
    	}
    	
    }
    
    
    /**
     * Reparses the clip, sets the chunk size and duration, and queues the format record before the
     * play thread starts. The client therefore receives FORMAT_RESPONSE ahead of any audio.
     */
    private void reinit() throws Exception {
    	
        audioStream = AudioSystem.getAudioInputStream(
                          new ByteArrayInputStream(soundData));
 
        format = audioStream.getFormat();
      
        if (debug) {
        	System.out.println("MesonSooundStreamServer " + serverId + " reinit(): format =" + format + " deferredPlay=" + deferredPlayLoop);
        }
        
        if (format.getEncoding() == AudioFormat.Encoding.ULAW) {
        	isULaw = true;
        	// bufferSize is static, so this size is shared by every server; the even rounding
        	// makes 2205 into 2204.
        	bufferSize = 2205;
			if (bufferSize % 2 != 0) {
				bufferSize = (bufferSize/2)*2;
			}
        	// Duration in microseconds is bytes × 10^6 / (frame rate × frame size), doubled in the
        	// ULAW branch. For example, 176400 bytes at 44100 frames/s of 4 bytes give 1,000,000
        	// µs.
        	duration = (1000000L * ((long)soundData.length) * 2L)/((long)(format.getFrameRate() * format.getFrameSize()));
        }
        
        else {
          	duration = (1000000L * ((long)soundData.length))/((long)(format.getFrameRate() * format.getFrameSize()));
        	bufferSize = 4410;
			// Rounds down to whole 4-byte frames: 4410 becomes 4408.
			if (bufferSize % 4 != 0) {
				bufferSize = (bufferSize/4)*4;
			}
       
        }
           
  	 // send the format to the client
        	sendAudioFormat(format);

   	    // From here on, play() no longer calls reinit() until cleanup() or closeImmediately() sets
   	    // closed again.
   	    closed = false;

   	  if (debug) {
   	  	System.out.println("MesonSooundStreamServer " + serverId + " reinit(): playing =" + playing);
   	  }
   	  
   	  playThread = new Thread(this, "Audio Stream");
   	  playThread.start();
        
    }
  
    /**
     * Waits in 100 ms slices, releasing the monitor, until play() sets playing or this thread is
     * replaced. It reports false once the server is closed.
     */
    private synchronized boolean awaitPlayback() throws Exception {
    	
        while (!playing && playThread == Thread.currentThread()) {
            wait(100);
        }
        return !closed;
    	
    }
    
    public void run() {

		long timeTransferred = 0;
		
		 if (debug) {
		    	System.out.println("MesonSoundStreamServer  " + serverId + " thread started");
		 }
		 
        // Sized once from the static bufferSize when the thread starts, so later reinit() calls on
        // other servers do not resize it.
        byte[] buffer = new byte[bufferSize];
        try {
	          
    	// The loop ends when playThread is replaced or cleared, for example by closeImmediately()
    	// or by a failed play().
    	largeLoop: while (playThread == Thread.currentThread()) {
				if (!awaitPlayback()) {
					return;
				}

				synchronized (this) {
					// Applies a pending seek. For example, seekTime 2.0 at 44100 frames/s and
					// 4-byte frames gives 88200 frames, which is 352800 bytes. The position goes
					// to the client before the skip, and the skip is halved for ULAW sources.
					if (seekTime >= 0.0) {
						long frames = (long) (format.getFrameRate() * seekTime);

						audioStream.reset();
						bytesSent = 0;
						long seek = frames * format.getFrameSize();
						bytePosition = (int)seek;
						sendPosition(bytePosition);

						if (isULaw) {
							seek /= 2;
						}
						audioStream.skip(seek);
						startTimeMicros = 0L;
						seekTime = -1.0;
					}
				}

				int n;
				synchronized (this) {
					// Read under the monitor, because seek() and lineStopped() reset the same
					// stream.
					n = audioStream.read(buffer);
				}
				if (debug) {
					System.out.println(n + " bytes read from the stream");
				}

				// A pause or seek made during the read makes the thread wait here before the chunk
				// is sent.
				if (!awaitPlayback()) {
					return;
				}

				// end of stream: rewind when looping, otherwise tell the client to continue
				if (n == -1) {

					// When looping, the stream rewinds and positions restart at 0. Otherwise
					// CONTINUE is queued again every 200 ms until playing is cleared.
					if (looping) {
						audioStream.reset();
						bytePosition = 0;
					} else {
					
						sendContinueCommand();
						sleep(200);
					}

				} else {

					// send if you're not seeking
					if (seekTime < 0.0) {
						
						// remember when sending started
						if (startTimeMicros == 0) {
							// Elapsed time is measured from the first chunk sent after a reset or
							// seek, which is also where getMicrosecondPosition() starts counting.
							startTimeMicros = nowMicros();
						}
						
						// send what was read
						sendBuffer(buffer, n);
					
						if (!MesonApplet.CLIENT_IS_iPAD) {
							sleep(16);
						}
						// how far behind we are ...
						long timeSinceResetOrSeek = (nowMicros() - startTimeMicros) / 1000;
						
						// how much time we transferred
						timeTransferred = bytesToMillis(bytesSent);
						
						if (debug) {
							System.out.println("timeSinceResetOrSeek=" + timeSinceResetOrSeek + " timeTransferred=" + timeTransferred);
						}

					// throttle while too many commands are queued or more than 10 seconds were sent ahead of real time
					while (playThread == Thread.currentThread() && (pendingCommands >= maxQueued || timeTransferred - (nowMicros() - startTimeMicros) / 1000 > 10000)) {
						if (debug) {
							System.out.println("MesonSoundStreamSerever sleep");
						}
						
						sleep(16);
					}
							} else {
							
							// A seek arrived after the top-of-loop check, so this chunk is dropped
							// and the next pass applies the seek.
							sleep(10);
						}
					}
				}
			}

		 catch (Exception ex) {
       	// closeImmediately() closes the stream under a running read; the resulting exception is
       	// expected and not printed.
       	if (!closed) {
           		ex.printStackTrace();
       	}
       }

        // clean up Server
        synchronized (this) {
            // Only the thread that still owns playThread cleans up, so a thread that was replaced
            // does not tear down its successor.
            if (playThread == Thread.currentThread()) {
                cleanup();
            }
        }
    }

    
    private void cleanup() {
    	
    	if (debug) {
    		System.out.println("MesonSooundStreamServer " + serverId + " stop()");
    	}
    	
    	// stopRequested makes getCurrentSoundStreamServer() report this server.
    	stopRequested = true;
   
     	closed = true;
    	
     	try {
			// Clearing connected at the end turns every later send method into a no-op, so DROP
			// and STOP must be queued before that.
			sendDropLine();
			sendStop();
		}
    	catch (IOException e) {
			
		}
   
    	 if (audioStream != null) {
    		 try {
    			 audioStream.close();
    		 }
    		 catch (Exception ex) {
    			 
    		 }
    		 audioStream = null;
    	 }
    	 
      	 playThread = null;      	 
      	 format = null;

         connected = false;
    }

    private void placeholderHook() throws Exception {}


    private void resetHook() { }

    /**
     * Wall-clock microseconds since the first chunk after the last reset or seek, or 0 before any
     * chunk was sent.
     */
    public synchronized long getMicrosecondPosition() {

        if (startTimeMicros == 0) {
        	return 0;
        }
        return (nowMicros() - startTimeMicros);
    }

    public synchronized void lineStopped() {
    	
        if (debug) {
            System.out.println("  " + serverId + " ********************** lineStopped() called *******************************");
        }
        // Applies only to one-shot playback: playing stops, and the stream and byte counters
        // rewind to the start.
        if (playing && !looping) {
            playing = false;
            try {
                audioStream.reset();
                bytePosition = 0;
                bytesSent = 0;
            }
            catch (Exception ex) { }
        }
    }

    public double getTime() {
        if( closed ) {
            return 0;
        }

        // When looping, the time wraps by duration. For example, 7.5 s of elapsed time on a 3 s
        // clip reports 1.5 s.
        long d = getMicrosecondPosition() + seekOffsetMicros;
        if (looping && duration > 0) {
            d %= duration;
        }
        return d * 0.000001;
    }

    public long getTimeMicros() {
        if( closed ) {
            return 0;
        }

        return getMicrosecondPosition() + seekOffsetMicros;
    }

    // used when !this.connected
    private int deferredPlayLoop = -1;


    public void play( boolean loop ) {

        if (debug) {
            System.out.println("MesonSoundStreamServer  " + serverId + " play() method called &&&&&&&&&&&&&&& loop=" + loop + " connected=" + connected);
        }
  
        // A new server starts closed, so the first play() always goes through reinit().
        if (closed) {
            try {
            	reinit();
            }
            catch (Exception ex) {
            	ex.printStackTrace();
            	return;
            }
     }
      
     try {
           looping = loop;
          	  
            // With no connection, the loop choice is stored in deferredPlayLoop instead of sending
            // PLAY.
            if (! connected) {
                  deferredPlayLoop = (loop ? 1 : 0);
                  if (debug) {
                     System.out.println("MesonSoundStreamServer  " + serverId + " play()deferredPlay=" + deferredPlayLoop);
                  }
             }
            
           else {
			sendPlay(loop);
    		 }
         
           	 // The play thread only sends chunks while playing is true.
           	 playing = true; 
           	 stopRequested = false;
              synchronized (this) {
                // Wakes the play thread waiting in awaitPlayback().
                notifyAll();
            }
        }
        catch ( SocketException e ) {
            // A socket failure shuts the server down through cleanup().
            e.printStackTrace();
            cleanup();
        }
        catch (Exception ex) {
        	ex.printStackTrace();
           try {	
				sendDropLine();
	      }
       	catch (IOException e) {
			e.printStackTrace();
		}
         // Other failures queue DROP and detach the play thread, which then exits without running
         // cleanup().
         playThread = null;
        }
    }
   
    /**
     * Pausing is a seek to the current time: playing stops, and the next play() resumes from this
     * point.
     */
    public void pause() {
    	seek(getTime());
    }
    
    public synchronized void seek(double time) {
    
    	if (debug) {
    		System.out.println("MesonSoundStreamServer " + serverId + " seek() " + time);
    	}
    	
    	// Clearing playing parks the play thread in awaitPlayback(). The stored seekTime is
    	// applied when play() wakes it.
    	playing = false;
    	stopRequested = true;
    	
    	seekTime = time;
    	startTimeMicros = 0;
    	// For example, seek(2.5) sets the offset to 2,500,000 µs, and getTime() then reports 2.5 s
    	// plus the time played since.
    	seekOffsetMicros = (long)(1000000.0*seekTime);
        try {
           sendSeekCommand((float)seekTime);
        }
        catch ( SocketException e ) {
         	cleanup();
        }
        catch ( Exception e ) {
            e.printStackTrace();
        }

        resetHook();
    }

    /**
     * Only stores the value; nothing here sends it to the client.
     */
    public void setVolume (double volume) throws Exception {
        this.volume = volume;
        if( closed ) {
            return;
        }

    }


    public double getVolume () {
        return volume;
    }

    public void close() {
        if (closed) {
        	return;
        }
        // Closing is deferred: getCurrentSoundStreamServer() calls closeImmediately() when it next
        // picks up this server.
        closeRequested = true;
        stopRequested = true;
    }

    public void closeImmediately() {

        if (closed) {
        	return;
        }
        closed = true;
        playing = false;

        resetHook();

        if (audioStream != null) {
            try {
                audioStream.close();
            }
            catch (Exception ex) { }
            audioStream = null;
        }

        // Clearing playThread ends the run loop, and notifyAll() below wakes the thread if it is
        // waiting in awaitPlayback().
        playThread = null;

        immediateClose = true;
	  try {
				sendStop();
			}
			catch (Exception e) {}

        if (debug) {
            System.out.println("MesonSoundStreamServer  " + serverId + " CLOSED *********** thread=" + playThread);
        }
        
        // After removal, getCurrentSoundStreamServer() never returns this server again.
        currentSoundServers.remove(this);
        synchronized (this) {
        	notifyAll();
        }
          
   }

    public void setFormat (AudioFormat format) {
      this.format = format;
    }
    
    
    public AudioFormat getFormat () {
     return format;
 }
 
	    static double microsPerTick = 1e-3;
	 
	   /**
	    * Only Mac and Windows use System.nanoTime; other systems get millisecond granularity
	    * scaled to microseconds.
	    */
	   static boolean useHighResClock = System.getProperty("os.name").startsWith("Mac") || System.getProperty("os.name").startsWith("Windows");
	    	    
	    /**
	     * Returns microseconds. nanoTime × 1e-3 is used on Mac and Windows, and milliseconds ×
	     * 1000 elsewhere.
	     */
	    static long nowMicros() {
	   
	    	if (!useHighResClock) {
	    		return System.currentTimeMillis() * 1000;
	    	}
	    	
	        long tick = System.nanoTime();
	        return (long) (tick * microsPerTick);
	    }
	    
	 
}
