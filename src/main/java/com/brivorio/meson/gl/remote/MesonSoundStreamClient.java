/*
 * Plays a stream of PCM audio that arrives as posted byte messages, on two threads that share this
 * object's monitor. putAudioData queues each message. The command thread takes the messages one at
 * a time, reads a short opcode and its fields, and then sets the format, play mode, sequence id or
 * position, releases or drains the line, or decodes an audio chunk into the chunk queue. The
 * stream thread waits in keepRunning until playback is requested, then takes chunks of the current
 * sequence and writes them to a line borrowed from LinePool, trimming audio or padding it with
 * silence to cancel a measured latency. startPlayback runs from play once a format exists, or
 * otherwise from applyFormat when FORMAT_RESPONSE arrives, and close wakes every wait so both
 * threads can wind down.
 */
package com.brivorio.meson.gl.remote;

import com.brivorio.compress.audio.MuLawCodec;
import com.brivorio.meson.movie.LinePool;
import com.brivorio.meson.movie.MesonSoundInt;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.SocketException;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;

public class MesonSoundStreamClient implements Runnable, MesonSoundInt {
    private boolean closed;
    private LinePool linePool;
    private AudioFormat format;
    private Thread streamThread;
    private Thread commandThread;
    static int bufferSize = 16384;
    /**
     * Set and cleared by the command thread and read by the stream thread's wait loop and by
     * isPlaying, hence volatile.
     */
    volatile boolean playing;
    private boolean looping;
    private long baseTime;
    double volume = 1.0d;
    private boolean ready;
    static boolean linesInitialized;
    private DataInputStream commandInput;
    private DataOutputStream commandOutput;
    public static final int CONNECT_REQUEST = 1;
    public static final int FORMAT_RESPONSE = 2;
    public static final int SEEK = 3;
    public static final int AUDIO_DATA = 4;
    public static final int PLAY = 5;
    public static final int DROP = 6;
    public static final int RESET = 7;
    public static final int STOP = 8;
    public static final int DRAIN = 9;
    public static final int POS = 10;
    public static final int CONTINUE = 11;
    private boolean compressed;
    private boolean stopped;
    private Vector chunks = new Vector();
    private int position;
    /**
     * Value of line.available() right after the line starts; getBufferedSeconds subtracts the
     * current value from it to get the bytes still queued in the line.
     */
    private int startAvailable;
    private int frameSize;
    private int currentSeqId;
    /**
     * Stays -1 until play is requested, then is 0 for a single pass or 1 for looping; applyFormat
     * and run start playback whenever it is not -1.
     */
    private int playMode = -1;
    /**
     * Bits of received chunk payload, counted before decoding, since the last getBps call.
     */
    private int bitCount;
    private int channels;
    /**
     * Clock reading in microseconds taken on the first write after startPlayback; while it is
     * zero, setFrameMicrosecondPosition treats playback as not started.
     */
    private long startMicros;
    private int bytesWritten;
    /**
     * Set by startPlayback so that the next plain write stamps startMicros and clears the latency
     * sums.
     */
    private boolean needsStart;
    private long latencySum;
    private int latencyCount;
    private boolean latencyMeasured;
    /**
     * Offset in milliseconds that writeToLine still has to correct: a positive value trims audio
     * and a negative one pads with silence.
     */
    private int latency;
    /**
     * Milliseconds corrected per write: 100 for mono, 50 for stereo, set when a measurement
     * completes.
     */
    private int maxAdjust;
    /**
     * Running total in milliseconds of audio trimmed away; cleared when a measurement completes.
     */
    private float pendingAdjust;
    /**
     * Per instance, so each client reads only its own messages; stop() clears it.
     */
    private Vector pendingAudio = new Vector();

    public MesonSoundStreamClient() throws Exception {
    }

    /**
     * Both threads must be started after construction; the stream thread runs one priority step
     * above the calling thread.
     */
    public void init() {
        this.commandThread = new Thread(new CommandThread(), "Audio Client Command Thread");
        this.commandThread.start();
        this.streamThread = new Thread(this, "Audio Stream");
        this.streamThread.setPriority(Thread.currentThread().getPriority() + 1);
        this.streamThread.start();
    }

    public void initLine() {
        if (!linesInitialized) {
            // Warm up an audio line once by writing a second of silence
            new Thread(new Runnable() {
                public void run() {
                    try {
                        if (format == null) {
                            format = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, 22050.0f, 16, 2, 4, 22050.0f, true);
                            acquireLine();
                            linePool.line.start();
                            // One second of frames: 22050 frames times 4 bytes gives 88200 zero
                            // bytes.
                            int fsz = (int) (format.getFrameRate() * format.getFrameSize());
                            linePool.line.write(new byte[fsz], 0, fsz);
                            MesonSoundStreamClient.this.sleep(1000L);
                            releaseLine();
                        }
                    } catch (Exception e) {
                    }
                }
            }).start();
        }
        // Set even when the warm-up is skipped, so later calls never start another warm-up thread.
        linesInitialized = true;
    }

    /**
     * Returns the bit counter and resets it, so each value covers only the period since the
     * previous call.
     */
    public int getBps() {
        int rval = this.bitCount;
        this.bitCount = 0;
        return rval;
    }

    public boolean isPlaying() {
        return this.playing && !this.stopped;
    }

    public boolean hasLoop() {
        return this.looping;
    }

    public void setFrameMicrosecondPosition(long micros) {
        if (!this.playing) {
            return;
        }
        if (this.latencyMeasured) {
            return;
        }
        if (this.startMicros == 0 || this.needsStart) {
            return;
        }
        // Samples from the first second after the stamp are ignored, and samples taken between one
        // and two seconds are averaged.
        if (nowMicros() - this.startMicros < 1000000) {
            return;
        }
        long dev = micros - getMicrosecondPosition();
        this.latencySum += dev;
        this.latencyCount++;
        if (nowMicros() - this.startMicros > 2000000) {
            // The average deviation in microseconds is divided by 1000 to give milliseconds; for
            // example, a sum of 60000 over 3 samples gives 20.
            int xdev = (int) ((this.latencySum / this.latencyCount) / 1000);
            this.maxAdjust = this.channels == 1 ? 100 : 50;
            this.latency = xdev;
            // An offset below minus one second is discarded rather than corrected, and anything
            // under 5 ms either way counts as zero.
            if (this.latency < (-1000)) {
                this.latency = 0;
            }
            if (Math.abs(this.latency) < 5) {
                this.latency = 0;
            }
            this.latencyMeasured = true;
            this.pendingAdjust = 0.0f;
        }
    }

    /**
     * Adds the bytes still queued in the line to one frameSize per queued chunk, expresses that in
     * frameSize units, and scales each unit to 0.1 s for mono or 0.05 s for stereo, truncated to
     * tenths: 8820 queued bytes plus 2 chunks with frameSize 4410 in stereo give 4 units, or 0.2
     * s.
     */
    public float getBufferedSeconds() {
        if (this.linePool == null || this.linePool.line == null) {
            return 0.0f;
        }
        int q = this.startAvailable - this.linePool.line.available();
        float decimal = (float) (q + (this.chunks.size() * this.frameSize)) / this.frameSize;
        if (this.channels == 1) {
            decimal *= 0.1f;
        } else {
            decimal *= 0.05f;
        }
        float r = (int) (decimal * 10.0f);
        return r / 10.0f;
    }

    /**
     * Unlike close, this leaves closed false, so both threads keep waiting for new messages and a
     * later play can reacquire a line.
     */
    public void stop() {
        this.stopped = true;
        this.playing = false;
        pendingAudio.clear();
        releaseLine();
    }

    /**
     * May be called from any thread; the notifyAll wakes loadNextBuffer, which waits on the same
     * monitor.
     */
    public void putAudioData(byte[] newData) {
        synchronized (this) {
            pendingAudio.addElement(newData);
            notifyAll();
        }
    }

    /**
     * Returns at once while the current message still has unread bytes, so one posted buffer can
     * carry several commands. Otherwise blocks until putAudioData posts one or the client is
     * closed.
     */
    private synchronized void loadNextBuffer() {
        try {
            if (this.commandInput != null && this.commandInput.available() > 0) {
                return;
            }
        } catch (IOException e) {
            e.printStackTrace(System.out);
        }
        // Closing wakes this wait; with nothing queued, commandInput is then left null, which is
        // the command thread's signal to exit.
        while (pendingAudio.size() == 0 && !this.closed) {
            try {
                wait();
            } catch (Exception e2) {
            }
        }
        if (pendingAudio.size() == 0) {
            this.commandInput = null;
            return;
        }
        // Messages are consumed in the order they were posted.
        byte[] newData = (byte[]) pendingAudio.firstElement();
        pendingAudio.remove(newData);
        ByteArrayInputStream bstr = new ByteArrayInputStream(newData);
        this.commandInput = new DataInputStream(bstr);
    }

    /**
     * Reads one AUDIO_DATA body: two shorts that select mu-law decoding and mono-to-stereo
     * duplication, then the sequence id, an offset and a length, followed by that many bytes.
     */
    private void readChunk() throws IOException {
        short LOCAL_MU_LAW = (short) (this.commandInput.readShort() & 65535);
        short MONO_TO_STEREO = (short) (this.commandInput.readShort() & 65535);
        int seqID = this.commandInput.readInt();
        int offset = this.commandInput.readInt();
        int length = this.commandInput.readInt();
        // The length must fit within the bytes left in this message, which also keeps the expanded
        // buffers below within int range.
        if (length < 0 || length > this.commandInput.available() || length > Integer.MAX_VALUE / 4) {
            throw new IOException("Invalid chunk length: " + length);
        }
        byte[] data = new byte[length];
        this.commandInput.readFully(data);
        // Counts the bytes as they were received, before any expansion.
        this.bitCount += length * 8;
        if (LOCAL_MU_LAW == 1) {
            // Each mu-law byte becomes one 16-bit big-endian sample, written once or, for stereo,
            // twice: 100 input bytes give 200 or 400 output bytes.
            byte[] uncompressed = MONO_TO_STEREO == 1 ? new byte[length * 4] : new byte[length * 2];
            for (int i = 0; i < length; i++) {
                short val = MuLawCodec.decode(data[i]);
                byte b0 = (byte) ((val >> 8) & 255);
                byte b1 = (byte) (val & 255);
                if (MONO_TO_STEREO == 1) {
                    uncompressed[4 * i] = b0;
                    uncompressed[(4 * i) + 1] = b1;
                    uncompressed[(4 * i) + 2] = b0;
                    uncompressed[(4 * i) + 3] = b1;
                } else {
                    uncompressed[2 * i] = b0;
                    uncompressed[(2 * i) + 1] = b1;
                }
            }
            data = uncompressed;
        }
        // Uncompressed mono input is already 16-bit, so each 2-byte sample is copied into both
        // channels, doubling the length; a trailing odd byte is not copied and its slots stay
        // zero.
        if (LOCAL_MU_LAW == 0 && MONO_TO_STEREO == 1) {
            byte[] stereo = new byte[length * 2];
            int i2 = 0;
            while (i2 + 1 < length) {
                stereo[2 * i2] = data[i2];
                stereo[(2 * i2) + 1] = data[i2 + 1];
                stereo[(2 * i2) + 2] = data[i2];
                stereo[(2 * i2) + 3] = data[i2 + 1];
                i2 += 2;
            }
            data = stereo;
        }
        // A chunk from an older sequence, left behind after SEEK or PLAY changed currentSeqId, is
        // decoded but dropped here.
        if (seqID != this.currentSeqId) {
            return;
        }
        this.chunks.addElement(new Chunk(data, offset, seqID));
        synchronized (this) {
            notifyAll();
        }
    }

    /**
     * Assumes 2 bytes per sample: at 22050 Hz stereo, 88200 bytes make one second, so 44100 bytes
     * give 500 ms.
     */
    private int bytesToMillis(int bytes) {
        return (int) ((bytes / (this.format.getSampleRate() * this.format.getChannels() * 2.0f)) * 1000.0f);
    }

    /**
     * Interruptions are swallowed, so the sleep can end early without notice.
     */
    private void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    /**
     * A decoded block of PCM bytes, tagged with the sequence id and offset it was sent with.
     */
    class Chunk {
        byte[] data;
        int offset;
        int seqId;

        public Chunk(byte[] data, int offset, int seqID) {
            this.data = data;
            this.offset = offset;
            this.seqId = seqID;
        }

        /**
         * Packs the sequence id into the high 32 bits and the offset into the low 32 bits:
         * sequence 2 with offset 5 gives 0x0000000200000005.
         */
        public long key() {
            return ((long) this.seqId << 32) | this.offset;
        }
    }

    /**
     * Blocks until a chunk of the current sequence arrives or the client is closed (then returns
     * null), discarding older ones. readChunk's
     * notifyAll wakes the wait.
     */
    private Chunk takeChunk() {
        Chunk chunk = null;
        do {
            Chunk next = null;
            if (this.chunks.size() > 0) {
                next = (Chunk) this.chunks.firstElement();
            }
            if (next == null) {
                synchronized (this) {
                    if (this.closed) {
                        return null;
                    }
                    try {
                        // The size is checked again under the lock because readChunk can only
                        // notify while holding this monitor, so no wake-up falls between this
                        // check and the wait.
                        if (this.chunks.size() == 0) {
                            wait();
                        }
                    } catch (InterruptedException e) {
                    }
                }
            } else {
                this.chunks.removeElement(next);
            }
            chunk = next;
        } while (chunk == null || chunk.seqId != this.currentSeqId);
        return chunk;
    }

    /**
     * Clears closed so that a client closed earlier can play again, and always builds 22050 Hz
     * signed 16-bit big-endian PCM using the channel count from the last FORMAT_RESPONSE, so two
     * channels give a 4-byte frame; a pending play request then starts playback at once.
     */
    private synchronized void applyFormat() throws Exception {
        this.closed = false;
        int sampleSize = 2;
        int frameBytes = this.channels * sampleSize;
        int sampleSizeInBits = sampleSize * 8;
        this.format = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, 22050.0f, sampleSizeInBits, this.channels, frameBytes, 22050.0f, true);
        if (this.playMode == -1) {
            this.playing = false;
        } else {
            startPlayback(this.playMode == 1);
        }
    }

    /**
     * Polls every 100 ms, waking earlier on notifyAll, until playing is set, a play mode is
     * recorded, or this thread is no longer streamThread; it returns false once the client is
     * closed.
     */
    private synchronized boolean keepRunning() throws Exception {
        while (!this.playing && this.streamThread == Thread.currentThread() && this.playMode == -1) {
            wait(100L);
        }
        return !this.closed;
    }

    private void writeToLine(byte[] buffer, int offset, int length) {
        // With no correction pending, the whole buffer is written.
        if (this.latency == 0) {
            int written = this.linePool.line.write(buffer, offset, length);
            this.bytesWritten += written;
            // The first write after startPlayback fixes the time origin for getMicrosecondPosition
            // and starts latency sampling afresh.
            if (this.needsStart) {
                this.startMicros = nowMicros();
                this.needsStart = false;
                this.latencySum = 0L;
                this.latencyCount = 0;
            }
            // A short write is retried once with the remainder, unless the client closed or the
            // line was released in the meantime.
            if (written < length && !this.closed && this.linePool != null && this.linePool.line != null) {
                length -= written;
                offset += written;
                written = this.linePool.line.write(buffer, offset, length);
            }
        } else if (this.latency < 0) {
            int count = (int) ((-(float) this.latency / this.maxAdjust) * this.frameSize);
            if (this.channels == 1) {
                // Rounding down to a multiple of 2 bytes for mono or 4 for stereo keeps the
                // samples aligned to frames.
                count &= -2;
            }
            if (this.channels == 2) {
                count &= -4;
            }
            int written = this.linePool.line.write(new byte[count], 0, count);
            this.bytesWritten += written;
            this.latency = 0;
        } else if (this.latency > this.maxAdjust) {
            this.latency -= this.maxAdjust;
            this.pendingAdjust += this.maxAdjust;
        } else {
            // A smaller offset trims a proportional part from the start of this buffer: 30 ms with
            // maxAdjust 50 and frameSize 4410 discards 2646 bytes, rounded down to 2644.
            int discard = (int) (((float) this.latency / this.maxAdjust) * this.frameSize);
            if (this.channels == 1) {
                discard &= -2;
            }
            if (this.channels == 2) {
                discard &= -4;
            }
            if (length > discard) {
                int written = this.linePool.line.write(buffer, offset + discard, length - discard);
                this.bytesWritten += written;
            }
            this.pendingAdjust += this.latency;
            this.latency = 0;
        }
    }

    /**
     * Stream thread body: it repeatedly takes the next chunk and writes it. Any exception marks
     * the client closed and returns the line, and the trace is printed only if the client was not
     * already closed.
     */
    public void run() {
        if (this.playMode == -1) {
            this.playing = false;
        } else {
            startPlayback(this.playMode == 1);
        }
        try {
            while (keepRunning()) {
                Chunk chunk = takeChunk();
                // Checked again because close may have run while takeChunk was blocked.
                if (!keepRunning()) {
                    return;
                }
                if (chunk != null && this.linePool != null) {
                    writeToLine(chunk.data, 0, chunk.data.length);
                }
            }
        } catch (Exception ex) {
            if (!this.closed) {
                ex.printStackTrace();
            }
            this.closed = true;
            releaseLine();
        }
    }

    /**
     * Converts the time elapsed since startMicros into bytes at 44100 per second for mono or 88200
     * for stereo, so 0.5 s of stereo gives 44100.
     */
    private int getPlayedBytes() {
        long time = nowMicros();
        long played = time - this.startMicros;
        float fq = 44100.0f;
        if (this.channels == 2) {
            fq = 44100.0f * 2.0f;
        }
        return (int) (fq * (played / 1.0E6f));
    }

    /**
     * Borrows a line only when none is held, so repeated calls reuse the same one.
     */
    private synchronized void acquireLine() throws Exception {
        if (this.linePool == null) {
            this.linePool = LinePool.getLine(this);
        }
    }

    /**
     * Once the line has been returned, further calls do nothing.
     */
    private synchronized void releaseLine() {
        if (this.linePool != null) {
            LinePool.returnLine(this.linePool);
            this.linePool = null;
        }
    }

    @Override
    public void lineStopped() {
    }

    /**
     * Ignored while already playing. A closed client rebuilds its format first. Without a format,
     * only playMode is recorded, and applyFormat starts playback when FORMAT_RESPONSE arrives.
     */
    public synchronized void play(boolean loop) {
        if (this.playing) {
            return;
        }
        if (this.closed) {
            try {
                applyFormat();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        this.playMode = loop ? 1 : 0;
        this.stopped = false;
        if (this.format != null) {
            startPlayback(loop);
        }
    }

    private synchronized void startPlayback(boolean loop) {
        try {
            this.looping = loop;
            acquireLine();
            this.linePool.setVolume(this.volume);
            this.linePool.line.start();
            // Taken after start, before any write, as the baseline for getBufferedSeconds.
            this.startAvailable = this.linePool.line.available();
            this.playing = true;
            this.stopped = false;
            this.needsStart = true;
            this.bytesWritten = 0;
            this.latencySum = 0L;
            this.latencyCount = 0;
            this.latency = 0;
            this.latencyMeasured = false;
            // Wakes the stream thread from its wait in keepRunning.
            synchronized (this) {
                notifyAll();
            }
        } catch (Exception ex) {
            // On failure the line goes back to the pool and streamThread is cleared, which ends
            // keepRunning's wait loop for the stream thread.
            ex.printStackTrace();
            releaseLine();
            this.streamThread = null;
        }
    }

    public void pause() {
    }

    public double getTime() {
        return 0.0d;
    }

    /**
     * Halts playback and returns the line, without applying the time argument; the new
     * currentSeqId set by the caller makes takeChunk skip chunks of earlier sequences.
     */
    public synchronized void seek(double time) {
        this.playing = false;
        releaseLine();
    }

    @Override
    public void setVolume(double volume) throws Exception {
        this.volume = volume;
        if (this.closed) {
            return;
        }
        acquireLine();
        this.linePool.setVolume(volume);
    }

    @Override
    public double getVolume() {
        return 1.0d;
    }

    /**
     * Returns early on repeated calls. The notifyAll wakes loadNextBuffer, takeChunk and
     * keepRunning so both threads can see closed and finish.
     */
    public void close() {
        if (this.closed) {
            return;
        }
        this.closed = true;
        this.playing = false;
        releaseLine();
        this.streamThread = null;
        synchronized (this) {
            notifyAll();
        }
    }

    public boolean isClosed() {
        return this.closed;
    }

    public boolean isStopped() {
        return this.stopped;
    }

    @Override
    public void setFormat(AudioFormat format) {
        this.format = format;
    }

    @Override
    public AudioFormat getFormat() {
        return this.format;
    }

    /**
     * Microseconds since the first write after the most recent startPlayback.
     */
    public synchronized long getMicrosecondPosition() {
        return nowMicros() - this.startMicros;
    }

    /**
     * Calls System.nanoTime through reflection on a lazily cached System class and converts the
     * result to microseconds; any failure prints the trace and yields 0.
     */
    static long nowMicros() {
        try {
            Method nt = (systemClass == null ? (systemClass = classForName("java.lang.System")) : systemClass).getMethod("nanoTime", new Class[0]);
            return (Long) nt.invoke(null, new Object[0]) / 1000;
        } catch (Exception e) {
            e.printStackTrace(System.out);
            return 0L;
        }
    }

    /**
     * A missing class surfaces as NoClassDefFoundError, with the original exception attached as
     * its cause.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

    static Class systemClass;

    /**
     * Each message starts with a short opcode followed by its fields, all read big-endian by
     * DataInputStream.
     */
    class CommandThread implements Runnable {
        CommandThread() {
        }

        @Override
        public void run() {
            while (true) {
                try {
                    MesonSoundStreamClient.this.loadNextBuffer();
                    // Null only after close, once no message is left queued.
                    if (MesonSoundStreamClient.this.commandInput == null) {
                        return;
                    }
                    short op = MesonSoundStreamClient.this.commandInput.readShort();
                    // Opcodes without a case, such as CONNECT_REQUEST and CONTINUE, consume only
                    // their two opcode bytes.
                    switch (op) {
                        case MesonSoundStreamClient.FORMAT_RESPONSE:
                            // Field layout: a short encoding where 1 means compressed, two
                            // float-and-int pairs that are skipped, an int channel count, a
                            // skipped short, a long base time and an int frame size.
                            short encoding = MesonSoundStreamClient.this.commandInput.readShort();
                            MesonSoundStreamClient.this.compressed = encoding == 1;
                            MesonSoundStreamClient.this.commandInput.readFloat();
                            MesonSoundStreamClient.this.commandInput.readInt();
                            MesonSoundStreamClient.this.commandInput.readFloat();
                            MesonSoundStreamClient.this.commandInput.readInt();
                            MesonSoundStreamClient.this.channels = MesonSoundStreamClient.this.commandInput.readInt();
                            MesonSoundStreamClient.this.commandInput.readShort();
                            MesonSoundStreamClient.this.baseTime = MesonSoundStreamClient.this.commandInput.readLong();
                            MesonSoundStreamClient.this.frameSize = MesonSoundStreamClient.this.commandInput.readInt();
                            MesonSoundStreamClient.this.applyFormat();
                            break;
                        case MesonSoundStreamClient.SEEK:
                            // The new sequence id is set before seek is called, so chunks still
                            // queued from the old sequence are skipped.
                            MesonSoundStreamClient.this.currentSeqId = MesonSoundStreamClient.this.commandInput.readInt();
                            double pos = MesonSoundStreamClient.this.commandInput.readFloat();
                            MesonSoundStreamClient.this.seek(pos);
                            break;
                        case MesonSoundStreamClient.AUDIO_DATA:
                            MesonSoundStreamClient.this.readChunk();
                            break;
                        case MesonSoundStreamClient.PLAY:
                            // Sequence id, followed by a short that requests looping when it is 1.
                            MesonSoundStreamClient.this.currentSeqId = MesonSoundStreamClient.this.commandInput.readInt();
                            short s = MesonSoundStreamClient.this.commandInput.readShort();
                            MesonSoundStreamClient.this.play(s == 1);
                            break;
                        case MesonSoundStreamClient.DROP:
                            MesonSoundStreamClient.this.releaseLine();
                            break;
                        case MesonSoundStreamClient.RESET:
                            MesonSoundStreamClient.this.position = 0;
                            break;
                        case MesonSoundStreamClient.STOP:
                            MesonSoundStreamClient.this.stop();
                            break;
                        case MesonSoundStreamClient.DRAIN:
                            // Copied to a local because another thread may null linePool; drain
                            // blocks this thread until the line has played what it holds.
                            LinePool drainPool = MesonSoundStreamClient.this.linePool;
                            if (drainPool != null) {
                                drainPool.line.drain();
                            }
                            break;
                        case MesonSoundStreamClient.POS:
                            MesonSoundStreamClient.this.position = MesonSoundStreamClient.this.commandInput.readInt();
                            break;
                    }
                } catch (SocketException e) {
                    e.printStackTrace(System.out);
                    MesonSoundStreamClient.this.stop();
                    return;
                } catch (Exception e2) {
                    e2.printStackTrace(System.out);
                    MesonSoundStreamClient.this.stop();
                    return;
                }
            }
        }
    }
}
