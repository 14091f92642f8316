/*
 * Opens an AU audio file through a 1 MiB buffer and parses its big-endian header in the
 * constructor, so the stream is left at the first sample byte and the getters report the header
 * fields.
 */
package com.brivorio.compress.audio;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class AuInputStream extends DataInputStream {

  private int dataLength;
  private int formatCode;
  private int samplingRate;
  private int numberOfChannels;

  private String filePath;

  public AuInputStream(String filename)
      throws IOException, FileNotFoundException {
    super(new BufferedInputStream(new FileInputStream(filename), 1024 * 1024));
    filePath = filename;
    readHeader();
  }

  public int getDataLength() {
    return dataLength;
  }

  public int getFormatCode() {
    return formatCode;
  }

  public int getSamplingRate() {
    return samplingRate;
  }

  public int getNumberOfChannels() {
    return numberOfChannels;
  }

  private void readHeader() throws IOException {
    byte[] magic = new byte[4];
    read(magic);
    if (!new String(magic).equals(".snd"))
      throw new IOException("Not an AU format input file");
    // The offset counts from the start of the file; an offset of 28, for example, leaves 4 extra
    // bytes to skip below, while 24 or less skips nothing.
    int dataOffset = readInt();
    dataLength = readInt();
    formatCode = readInt();
    samplingRate = readInt();
    numberOfChannels = readInt();
    // Skip any header bytes beyond the fixed 24-byte part
    for (int j = 0; j < dataOffset - 24; j++)
      readByte();
  }
}
