package com.brivorio.compress.audio;

import com.jcraft.jogg.Packet;
import com.jcraft.jogg.Page;
import com.jcraft.jogg.StreamState;
import com.jcraft.jogg.SyncState;
import com.jcraft.jorbis.Block;
import com.jcraft.jorbis.Comment;
import com.jcraft.jorbis.DspState;
import com.jcraft.jorbis.Info;
import com.brivorio.meson.MesonByteBuffer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.jar.JarInputStream;

/**
 * Decodes an Ogg Vorbis stream into AU data, either 16-bit linear or 8-bit mu-law. Output goes to
 * an AU file, into a caller's byte array, or through an 8192-byte buffer to an OutputStream. In
 * the last two cases the 24-byte header is placed first in the array.
 */
public class OggToAuConverter implements Runnable {

	/**
	 * Host byte order. 16-bit samples written into outBuffer are high byte first either way, as
	 * the AU header requires.
	 */
	static final boolean IS_BIG_ENDIAN = (System.getProperty("sun.cpu.endian")).equals("big");

	/** Size of the byte array to read stuff into. */
	private final int bufferSize = 8192;
	/**
	 * Maximum number of samples per channel converted from each decoded PCM
	 * chunk. Set once the stream header has been decoded.
	 */
	private int samplesPerChunk = 16384;
	/** Total number of samples, over all channels, per converted chunk. */
	private final int chunkSize = 8192;
	// The AU file to write
	private String auFilename;
	// AU audio format
	private int auFormat = AuOutputStream.SND_FORMAT_LINEAR_16;
	// Ogg/Vorbis input stream
	private InputStream oggInput;
	// AU output stream
	private OutputStream auOutput;
	// Ogg/Vorbis input as a MesonByteBuffer
	private MesonByteBuffer oggBuffer;
	// AU file writer
	private AuOutputStream auWriter;

	/** Syncs and verifies incoming physical bitstream. */
	private SyncState syncState;
	/** Takes physical pages and assembles logical packets, logical stream. */
	private StreamState streamState;
	/** One chunk of ogg, may or may not contain a returnable packet. */
	private Page oggPage;
	/** One unit of compressed data. */
	private Packet oggPacket;
	/** Struct that stores all the static vorbis bitstream settings. */
	private Info vorbisInfo;
	/** Struct that stores all the bitstream user comments. */
	private Comment vorbisComment;
	/** Central working state for the packet->PCM decoder. */
	private DspState dspState;
	/** Takes compressed data and stores local decode variables. */
	private Block vorbisBlock;

	/** Buffer to read compressed data into. */
	private byte[] syncBuffer = null;
	/**
	 * Count from the last readInput call; -1 means the InputStream has ended.
	 */
	private int bytesRead = 0;
	private byte[] outBuffer;
	/**
	 * Next write index into outBuffer. It starts at 24, after the header.
	 */
	private int outPos;
	/**
	 * Value written into the header's data length field on the in-memory paths.
	 */
	private int outLength;

	public OggToAuConverter(InputStream oggVorbisStream, String auFilename) {
		oggInput = oggVorbisStream;
		this.auFilename = auFilename;
	}

  /**
   * Streaming output: the buffer is written to auStream each time it fills, then reused from index
   * 0.
   */
  public OggToAuConverter(InputStream oggVorbisStream, OutputStream auStream, int auLength) {
    oggInput = oggVorbisStream;
    auOutput = auStream;
    outLength = auLength;
		outBuffer = new byte[8192];
  }

	/**
	 * Decoding stops once the array is full. The header declares the whole array length as the
	 * data length.
	 */
	public OggToAuConverter(InputStream oggVorbisStream, byte[] outBuffer) {
		oggInput = oggVorbisStream;
		this.outBuffer = outBuffer;
		this.outLength = outBuffer.length;
	}

	public OggToAuConverter(MesonByteBuffer oggVorbisMesonByteBuffer, String auFilename) {
		oggBuffer = oggVorbisMesonByteBuffer;
		this.auFilename = auFilename;
	}

	public OggToAuConverter(MesonByteBuffer oggVorbisMesonByteBuffer, byte[] outBuffer) {
		oggBuffer = oggVorbisMesonByteBuffer;
		this.outBuffer = outBuffer;
		this.outLength = outBuffer.length;
	}

	/**
	 * Takes effect only if called before convert(). Each sample then takes one byte instead of
	 * two.
	 */
	public void setMuLawEncoding() {
	  auFormat = AuOutputStream.SND_FORMAT_MULAW_8;
  }

	public void run() {
		try {
			convert();
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
	}

	/**
	 * Returns after at most 200 ms whether or not the header is ready. A headerDecoded() call made
	 * before this wait began is not remembered.
	 */
	public synchronized void waitForHeaderDecoded() {
		try {
			wait(200);
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
	}

	/**
	 * Called only on the byte array paths, once the 24-byte header is in outBuffer.
	 */
	public synchronized void headerDecoded() {
		notifyAll();
	}

	public void convert() throws IOException, FileNotFoundException {
		initDecoders();
		int last_channels = -1;
		int last_rate = -1;
		boolean chained = false;
		// Decode setup
		int index;
		// Each pass decodes one logical stream. A chained stream starts the next pass with its
		// first page already read.
		loop:
		while (true) {
			int eos = 0;
			// grab some data at the head of the stream. We want the first page
			// (which is guaranteed to be small and only contain the Vorbis
			// stream initial header) We need the first page to get the stream
			// serialno.
			// Submit a block to the Ogg layer
			if (!chained) {
				index = syncState.buffer(bufferSize);
				// buffer() may allocate a new array, so the reference is fetched again after every
				// call.
				syncBuffer = syncState.data;
				try {
					bytesRead = readInput(syncBuffer, index, bufferSize);
				} catch (IOException e) {
					if (auWriter != null)
						auWriter.close();
					throw e;
				}
				syncState.wrote(bytesRead);
			}
			// Get the first page.
			if (chained) {
				// the first page of a chained stream has already been read
				chained = false;
			} else if (syncState.pageout(oggPage) != 1) {
				// have we simply run out of data? If so, we're done.
				if (bytesRead < bufferSize)
					break;
				// error case. Must not be Vorbis data
				System.err.println("Input does not appear to be an Ogg bitstream.");
				// Leaving the loop here runs the closing of outputs and input at the end of
				// convert().
				break;
			}
			// Get the serial number and set up the rest of decode.
			// serialno first; use it to set up a logical stream
			streamState.init(oggPage.serialno());
			streamState.reset();
			// extract the initial header from the first page and verify
			// that the Ogg bitstream is in fact Vorbis data
			// I handle the initial header first instead of just having
			// the code read all three Vorbis headers at once because
			// reading the initial header is an easy way to identify a
			// Vorbis bitstream and I want to fail
			// gracefully if it is not one
			vorbisInfo.init();
			vorbisComment.init();
			if (streamState.pagein(oggPage) < 0) {
				// error; stream version mismatch perhaps
				System.err.println("Error reading first page of Ogg bitstream data.");
				break;
			}
			if (streamState.packetout(oggPacket) != 1) {
				// no page? must not be vorbis
				System.err.println("Error reading initial header packet.");
				break;
			}
			if (vorbisInfo.synthesis_headerin(vorbisComment, oggPacket) < 0) {
				// error case; not a vorbis header
				System.err.println("This Ogg bitstream does not contain Vorbis audio data.");
				break;
			}
			// At this point, we're sure we're
			// Vorbis. We've set up the logical (Ogg) bitstream decoder.
			// Get the 2 remaining headers. They must finish packets
			// on the second and third packets.
			int i = 0;
			// i counts the secondary headers (comment and setup) read so far. Every nested loop
			// stops at 2.
			while (i < 2) {
				while (i < 2) {
					int result = syncState.pageout(oggPage);
					if (result == 0)
						break; // Need more data
					// Don't complain about missing or corrupt data yet. We'll catch
					// it at the packet output phase
					if (result == 1) {
						streamState.pagein(oggPage); // we can ignore any errors here as
						// they'll also become apparent
						// at packetout
						while (i < 2) {
							result = streamState.packetout(oggPacket);
							if (result == 0)
								break;
							if (result == -1) {
								// Uh oh; data at some point was corrupted or missing!
								// We can't tolerate that in a header. Die.
								System.err.println("Corrupt secondary header.  Exiting.");
								break loop;
							}
							vorbisInfo.synthesis_headerin(vorbisComment, oggPacket);
							i++;
						}
					}
				}
				// no harm in not checking before adding more
				index = syncState.buffer(bufferSize);
				syncBuffer = syncState.data;
				try {
					bytesRead = readInput(syncBuffer, index, bufferSize);
				} catch (IOException e) {
					if (auWriter != null)
						auWriter.close();
					throw e;
				}
				// An ended InputStream reads -1, which syncState.wrote would take as a length.
				if (bytesRead < 0)
					bytesRead = 0;
				if (bytesRead == 0 && i < 2) {
					System.err.println("End of file before finding all Vorbis headers!");
					return;
				}
				syncState.wrote(bytesRead);
			}
			// Throw the comments plus a few lines about the bitstream we're
			// decoding
			{
				byte[][] ptr = vorbisComment.user_comments;
				StringBuffer sb = new StringBuffer();
				for (int j = 0; j < ptr.length; j++) {
					if (ptr[j] == null) {
						break;
					}
					// The last byte of each stored comment, and of vendor below, is left out of
					// the printed text.
					System.err.println("Comment: " + new String(ptr[j], 0, ptr[j].length - 1));
					if (sb != null) {
						sb.append(" " + new String(ptr[j], 0, ptr[j].length - 1));
					}
				}
				System.err.println("Bitstream is " + vorbisInfo.channels + " channel, " + vorbisInfo.rate + "Hz");
				System.err.println("Encoded by: " + new String(vorbisComment.vendor, 0, vorbisComment.vendor.length - 1) + "\n");
			}
			// Caps one conversion pass at 8192 values over all channels, e.g. 4096 per channel for
			// stereo.
			samplesPerChunk = chunkSize / vorbisInfo.channels;
			// OK, got and parsed all three headers. Initialize the Vorbis
			// packet->PCM decoder.
			dspState.synthesis_init(vorbisInfo); // central decode state
			vorbisBlock.init(dspState); // local state for most of the decode
			// so multiple block decodes can
			// proceed in parallel. We could init
			// multiple vorbis_block structures
			// for vd here
			double[][][] _pcm = new double[1][][];
			float[][][] _pcmf = new float[1][][];
			// synthesis_pcmout sets each entry to that channel's start offset within the returned
			// arrays.
			int[] _index = new int[vorbisInfo.channels];
			// The rest is just a straight decode loop until end of stream
			if (auFilename != null) {
				// The file header gets length 0 here. AuOutputStream.close() fills in the real
				// one.
				if (auWriter == null)
					auWriter = new AuOutputStream(auFilename, auFormat, vorbisInfo.rate, vorbisInfo.channels);
			} else {
				ByteArrayOutputStream ba = new ByteArrayOutputStream();
				DataOutputStream header = new DataOutputStream(ba);
				// The length field carries outLength, not the number of bytes actually decoded.
				AuOutputStream.writeHeader(header, outLength, auFormat, vorbisInfo.rate, vorbisInfo.channels);
				header.close();
				// outBuffer must hold at least these 24 header bytes.
				System.arraycopy(ba.toByteArray(), 0, outBuffer, 0, 24);
				outPos = 24;
				headerDecoded();
			}
			decode:
			while (eos == 0) {
				while (eos == 0) {
					int result = syncState.pageout(oggPage);
					if (result == 0)
						break; // need more data
					if (result == -1) { // missing or corrupt data at this page position
						continue;
					}
					streamState.pagein(oggPage); // can safely ignore errors at
					// this point
					if (oggPage.granulepos() == 0) {
						// a page without granule position starts another chained stream
						chained = true;
						eos = 1;
						break;
					}
					do {
						result = streamState.packetout(oggPacket);
						if (result == 0)
							break; // need more data
						if (result == -1) {
							// missing or corrupt data at this page position
							// no reason to complain; already complained above
						} else {
							// we have a packet. Decode it
							int samples;
							// A packet that fails synthesis is not submitted. PCM already buffered
							// is still drained below.
							if (vorbisBlock.synthesis(oggPacket) == 0) { // test for success!
								dspState.synthesis_blockin(vorbisBlock);
							}
							// **pcm is a multichannel float vector. In stereo, for
							// example, pcm[0] is left, and pcm[1] is right. samples is
							// the size of each channel. Convert the float values
							// (-1.<=range<=1.) to whatever PCM format and write it out
							while ((samples = dspState.synthesis_pcmout(_pcmf, _index)) > 0) {
								double[][] pcm = _pcm[0];
								float[][] pcmf = _pcmf[0];
								boolean clipflag = false;
								// Samples beyond bout stay in the decoder, because synthesis_read
								// below consumes only bout. They come back on the next pass.
								int bout = (samples < samplesPerChunk ? samples : samplesPerChunk);
								// we need to convert from int to short here.
								// Samples are written interleaved, channel by channel
								for (int j = 0; j < bout; j++) {
									for (i = 0; i < vorbisInfo.channels; i++) {
										// Scales [-1, 1] to [-32767, 32767], truncating toward
										// zero, so 0.5 gives 16383. Values outside that range are
										// clamped below.
										int val = (int) (pcmf[i][_index[i] + j] * 32767.);
										if (val > Short.MAX_VALUE) {
											val = Short.MAX_VALUE;
											clipflag = true;
										}
										if (val < Short.MIN_VALUE) {
											val = Short.MIN_VALUE;
											clipflag = true;
										}
										if (val < 0) {
											val = val | 0x8000;
										}
										if (auWriter != null) {
											if (auFormat == AuOutputStream.SND_FORMAT_MULAW_8) {
												// One byte per sample. writeShort below writes two
												// bytes, high byte first.
												auWriter.write(MuLawCodec.encode((short) val));
											} else {
												auWriter.writeShort((short) val);
											}
										} else {
											// b0 is the high byte and b1 the low byte.
											byte b0 = (byte) ((short) val >> 8 & 0xff);
											byte b1 = (byte) ((short) val & 0xff);
											if (IS_BIG_ENDIAN) {
											  if (auFormat == AuOutputStream.SND_FORMAT_MULAW_8) {
                          outBuffer[outPos++] = MuLawCodec.encode((short) val);
                        } else {
                          outBuffer[outPos++] = b0;
                          outBuffer[outPos++] = b1;
                        }
											} else {
											  if (auFormat == AuOutputStream.SND_FORMAT_MULAW_8) {
                          outBuffer[outPos++] = MuLawCodec.encode((short) val);
                        } else {
                          outBuffer[outPos++] = b0;
                          outBuffer[outPos++] = b1;
                        }
											}
											// Checked after every sample, so a full buffer is
											// handled before the next write.
											if (outPos >= outBuffer.length) {
                        if (auOutput == null) {
                          // There is no stream to flush to and the array is full, so decoding
                          // ends.
                          break loop;
                        }
                        // The header went out only with the first buffer. Later buffers hold
                        // samples only.
                        auOutput.write(outBuffer, 0, outBuffer.length);
                        outPos = 0;
											}

										}
									}
								}
								dspState.synthesis_read(bout); // tell libvorbis how many samples we actually consumed
							}
						}
					} while (true);
					if (oggPage.eos() != 0)
						eos = 1;
				}
				if (eos == 0) {
					index = syncState.buffer(bufferSize);
					syncBuffer = syncState.data;
					try {
						bytesRead = readInput(syncBuffer, index, bufferSize);
					} catch (IOException e) {
						// The AU file keeps what was decoded, with its length in the header.
						if (auWriter != null)
							auWriter.close();
						throw e;
					}
					// An ended InputStream leaves the decode loop without setting eos.
					if (bytesRead == -1) {
						break;
					}
					syncState.wrote(bytesRead);
					// end of file
					if (bytesRead == 0)
						eos = 1;
				}
			}// while (eos == 0)
			// clean up this logical bitstream; before exit we see if we're
			// followed by another [chained]
			streamState.clear(); // OK, clean up the logical bitstream
			// ogg_page and ogg_packet structs always point to storage in
			// libvorbis. They're never freed or manipulated directly
			vorbisBlock.clear();
			dspState.clear();
			vorbisInfo.clear(); // must be called last
		}
		// OK, clean up the framer
		syncState.clear();
		if (auOutput != null) {
		  // Writes the last, partly filled buffer before closing.
		  auOutput.write(outBuffer, 0, outPos);
      auOutput.close();
    } else if (auWriter != null) {
      auWriter.close();
    }
		try {
			// A JarInputStream is left open so the caller can still read its further entries.
			if (oggInput != null  && !(oggInput instanceof JarInputStream)) {
        oggInput.close();
      }
		} catch (Exception e) {
		}
	}

	// Creates fresh decoder state for this converter instance.
	void initDecoders() {
		// Gives every convert() call new state, so nothing carries over from an earlier run.
		syncState = new SyncState();
		streamState = new StreamState();
		oggPage = new Page();
		oggPacket = new Packet();
		vorbisInfo = new Info();
		vorbisComment = new Comment();
		dspState = new DspState();
		vorbisBlock = new Block(dspState);
		// Data buffers etc
		syncBuffer = null;
		bytesRead = 0;
		// Initialize the sync state (before we start reading)
		syncState.init();
	}

	/**
	 * Returns the count placed at buffer[offset]. An InputStream may return fewer than length
	 * bytes, or -1 at its end. The MesonByteBuffer path returns what remains, e.g. 3000 when 3000
	 * remain and length is 8192, and 0 once it is empty.
	 */
	private int readInput(byte[] buffer, int offset, int length) throws IOException {
	  int bytes = 0;
	  if (oggInput != null) {
      bytes = oggInput.read(buffer, offset, length);
    } else {
	    bytes = length;
      if (oggBuffer.remaining() < length) bytes = oggBuffer.remaining();
      oggBuffer.get(buffer, offset, bytes);
    }
    return bytes;
  }

	/**
	 * Converts the Ogg file named in arg[0] to the AU file named in arg[1].
	 */
	public static void main(String[] arg) {
    try {
    	FileInputStream ogg = new FileInputStream(arg[0]);
	    OggToAuConverter r = new OggToAuConverter(ogg, arg[1]);
	    r.convert();
    } catch (Exception e) {
      e.printStackTrace(System.err);
    }
  }

}
