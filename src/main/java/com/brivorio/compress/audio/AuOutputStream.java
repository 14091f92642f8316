/*
 * Writes AU audio files: the constructor emits a 24-byte header with a zero data length, callers
 * write samples through the inherited DataOutputStream methods, and close() reopens the file to
 * patch the real length at byte offset 8. The static writeHeader builds the same header on any
 * stream when the length is known up front. main declares half the input rate and keeps the first
 * two of every four 16-bit values.
 */
package com.brivorio.compress.audio;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class AuOutputStream extends DataOutputStream {

  // Le formati di sun
  public static int SND_FORMAT_MULAW_8 = 1;
  public static int SND_FORMAT_LINEAR_8 = 2;
  public static int SND_FORMAT_LINEAR_16 = 3;
  public static int SND_FORMAT_LINEAR_24 = 4;
  public static int SND_FORMAT_LINEAR_32 = 5;
  public static int SND_FORMAT_FLOAT = 6;
  public static int SND_FORMAT_DOUBLE = 7;
  public static int SND_FORMAT_ALAW_8 = 27;

  private String filePath;

  public AuOutputStream(String filename) throws IOException, FileNotFoundException {
    this(filename, SND_FORMAT_LINEAR_16, 22050, 2);
  }

  public AuOutputStream(String filename, int formatCode, int samplingRate, int numberOfChannels)
      throws IOException, FileNotFoundException {
    super(new BufferedOutputStream(new FileOutputStream(filename), 1048576));
    filePath = filename;
    writeHeaderFields(formatCode, samplingRate, numberOfChannels);
  }

  private void writeHeaderFields(int formatCode, int samplingRate, int numberOfChannels)
      throws IOException {
    writeBytes(".snd");
    // 24 is the data offset, equal to the header size, so samples follow directly; the 0 length at
    // byte 8 is overwritten by close().
    writeInt(24);
    writeInt(0);
    writeInt(formatCode);
    writeInt(samplingRate);
    writeInt(numberOfChannels);
  }

  public static void writeHeader(
      DataOutputStream os,
      int dataLength,
      int formatCode,
      int samplingRate,
      int numberOfChannels)
      throws IOException {
    os.writeBytes(".snd");
    os.writeInt(24);
    os.writeInt(dataLength);
    os.writeInt(formatCode);
    os.writeInt(samplingRate);
    os.writeInt(numberOfChannels);
  }

  @Override
  public void close() throws IOException {
    // size() counts every byte written through this stream, header included; 24 header bytes plus
    // 1000 sample bytes give a length of 1000.
    int dataLength = size() - 24;
    super.close();
    // Patch the data length into the header now that it is known
    RandomAccessFile rf = new RandomAccessFile(new File(filePath), "rw");
    // Offset 8 follows the 4-byte magic and the 4-byte data offset. The file is reopened only
    // after super.close() has flushed the buffer, so no buffered data lands after the patch.
    rf.seek(8);
    rf.writeInt(dataLength);
    rf.close();
  }

  public static void main(String[] arg) {
    try {
      AuInputStream auInput = new AuInputStream(arg[0]);
      if (auInput.getFormatCode() != SND_FORMAT_LINEAR_16) throw new IOException("Invalid AU format code");
      int dataLength = auInput.getDataLength();
      // Dividing by 2 bytes and 2 channels counts stereo frames; each loop step consumes two
      // frames, and the EOFException catch ends the copy when the input runs out.
      int sampleCount = dataLength / 2 / 2;
      int samplingRate = auInput.getSamplingRate();
      AuOutputStream auWriter = new AuOutputStream(arg[1], SND_FORMAT_LINEAR_16, samplingRate / 2, 2);
      try {
        for (int j = 0; j < sampleCount; j++) {
          int sample = auInput.readShort();
          auWriter.writeShort(sample);
          sample = auInput.readShort();
          auWriter.writeShort(sample);
          auInput.readShort();
          auInput.readShort();
        }
      } catch (EOFException e) {
      }
      auInput.close();
      auWriter.close();
    } catch (Exception e) {
      e.printStackTrace(System.out);
    }
  }
}
