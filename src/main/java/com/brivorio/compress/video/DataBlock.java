/*
 * Holds one encoded video packet and moves it to and from a stream. The layout is a marker byte
 * 219, a type byte, a 16-bit macroblock count, a 32-bit frame number, a 32-bit payload length,
 * then the payload. readDataBlock parses that same layout from either a DataInputStream or a
 * MesonByteBuffer. Byte payloads can be spilled to a temp file by save and reloaded by load.
 * getData and putData form a handoff in which a reader waits until another thread supplies the
 * bytes.
 */
package com.brivorio.compress.video;

import com.brivorio.compress.image.HighResTimer;
import com.brivorio.meson.MesonByteBuffer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class DataBlock {

/**
 * When true, each constructor and putData move any byte payload to a temp file at once.
 */
private static boolean autoSave = true;

private boolean debugEnabled = false;

public static final int I_FRAME = 0;
public static final int IP_FRAME = 1;
public static final int P_FRAME = 2;
public static final int Z_FRAME = 3;
public static final int MB_STREAM = 4;
public static final int P_FRAME2 = 5;

int frameType;
int frameNo;
byte[] encodedData;
int intData[];
int mbCount = 0;
DataInputStream input;
File tempFile;
int savedLength;
MesonByteBuffer byteBuffer;

public DataBlock() {
}

public DataBlock(int type, int frameNo, byte[] data) {
	this.frameType = type;
	this.frameNo = frameNo;
	this.encodedData = data;
	if (autoSave) save();
}

public DataBlock(int type, int frameNo, int[] data) {
	this.frameType = type;
	this.frameNo = frameNo;
	this.intData = data;
	if (autoSave) save();
}

public DataBlock(int type, int frameNo, int[] data, int mbCount) {
	this.frameType = type;
	this.frameNo = frameNo;
	this.intData = data;
	this.mbCount = mbCount;
	if (autoSave) save();
}

public DataBlock(int type, int frameNo, byte[] data, int mbCount) {
	this.frameType = type;
	this.frameNo = frameNo;
	this.encodedData = data;
	this.mbCount = mbCount;
	if (autoSave) save();
}

public void save() {
	try {
		if (encodedData != null) {
			tempFile = File.createTempFile("dbl", null);
			tempFile.deleteOnExit();
			DataOutputStream out = new DataOutputStream(new FileOutputStream(tempFile));
			savedLength = encodedData.length;
			out.write(encodedData, 0, encodedData.length);
			// Dropping the array after writing keeps only the file copy, and savedLength tells
			// load how much to read back.
			encodedData = null;
			out.close();
		}
	}
	catch (IOException e) {
		e.printStackTrace(System.out);
	}
}

public void load() {
	try {
		if (tempFile != null && encodedData == null) {
			DataInputStream in = new DataInputStream(new FileInputStream(tempFile));
			encodedData = new byte[savedLength];
			in.readFully(encodedData);
			in.close();
		}
	}
	catch (IOException e) {
		e.printStackTrace(System.out);
	}
}

public synchronized byte[] getData() {
	if (tempFile != null) {
		load();
	}
	else {
		// Without a temp file the payload has not arrived yet, so this waits for putData. With
		// autoSave on, putData has already moved the bytes to a file and nulled encodedData, so
		// the load inside the loop is what ends the wait.
		while (encodedData == null) {
			try {
				wait();
				if (tempFile != null) load();
			}
			catch (InterruptedException e) {
				e.printStackTrace(System.err);
			}
		}
	}
	return encodedData;
}

public synchronized void putData(byte[] data) {
	encodedData = data;
	if (autoSave) save();
	notifyAll();
}

public void write(DataOutputStream dos) throws IOException {
	dos.writeByte(219);
	dos.writeByte(frameType);
	dos.writeShort(mbCount);
	dos.writeInt(frameNo);

	if (encodedData == null && tempFile != null) load();
	if (encodedData == null && intData == null) {
		dos.writeInt(0);
	}
	else
		if (encodedData != null) {
			dos.writeInt(encodedData.length);
			dos.write(encodedData, 0, encodedData.length);
			/* do padding bullshit */
			int pad = encodedData.length % 4;
			if (4 - pad > 0)
				for (int j = 0; j < 4 - pad; j++)
					dos.writeByte(0);
		}
		else {
			/* Write int data */
			dos.writeInt(intData.length * 4);
			for (int j = 0; j < intData.length; j++)
				dos.writeInt(intData[j]);
		}
}

public void flush() {
	// Only in-memory copies are dropped; tempFile is kept, so getData and write can still reload a
	// saved payload.
	encodedData = null;
	intData = null;
	byteBuffer = null;
}

public void read(DataInputStream dis) throws IOException {
	input = dis;
	byteBuffer = null;
	readDataBlock();
}

public void read(MesonByteBuffer byteBuffer) throws IOException {
	this.byteBuffer = byteBuffer;
	input = null;
	readDataBlock();
}

public void read(MesonByteBuffer byteBuffer, boolean skipIFrame) throws IOException {
	this.byteBuffer = byteBuffer;
	input = null;
	readDataBlock(skipIFrame);
}

public void readDataBlock() throws IOException {
	readDataBlock(false);
}

public void readDataBlock(boolean skipIFrame) throws IOException {
	long t0 = 0;
	if (debugEnabled) t0 = (long) HighResTimer.getTimeMicros();
	int magic = readUnsignedByte();
	if (magic != 219) throw new IOException("Invalid data block header " + Integer.toHexString(magic));
	frameType = readUnsignedByte();
	// This is read as a signed short, so a count above 32767 written by write comes back negative.
	mbCount = readShort();
	frameNo = readInt();
	int dataLength = readInt();
	if (dataLength > 0) {
		if (frameType == P_FRAME) {
			// P_FRAME payloads are ints with no padding, matching the int branch of write.
			intData = new int[dataLength / 4];
			for (int j = 0; j < dataLength / 4; j++) {
				intData[j] = readInt();
			}
			encodedData = null;
		}
		else {
			intData = null;
			if (input != null) {
				encodedData = new byte[dataLength];
				int n, m = 0;
				// read returns 0 only when asked for 0 bytes, which happens once m reaches
				// dataLength. A return of -1 means the stream ended early.
				while ((n = input.read(encodedData, m, dataLength - m)) != 0) {
					if (n < 0) throw new EOFException();
					m += n;
				}
			}
			else
				if (skipIFrame && frameType == I_FRAME) {
					// Skips an I-frame payload by moving the position, and encodedData keeps
					// whatever it held before.
					byteBuffer.position(byteBuffer.position() + dataLength);
				}
				else {
					encodedData = new byte[dataLength];
					byteBuffer.get(encodedData, 0, dataLength);
				}
			/* do padding bullshit */
			skipPadding(dataLength);
		}
	}
	if (debugEnabled)
		System.out.println("DataBlock.read frameNo=" + frameNo + " type=" + getType() + " dataLength=" + dataLength + " pos=" + byteBuffer.position() + " time=" + ((long) HighResTimer.getTimeMicros() - t0));
}

/**
 * Parses one header from the buffer and returns the payload length, leaving the buffer just past
 * the block. Only P_FRAME payloads (as ints) and P_FRAME2 payloads (as bytes) are loaded, and only
 * when loadData is true; every other payload is stepped over.
 */
public int readDataBlockHeader(MesonByteBuffer byteBuffer, boolean loadData) throws IOException {
	this.byteBuffer = byteBuffer;
	input = null;
	int magic = readUnsignedByte();
	if (magic != 219) throw new IOException("Invalid data block header " + Integer.toHexString(magic));
	frameType = readUnsignedByte();
	mbCount = readShort();
	frameNo = readInt();
	int dataLength = readInt(); // length of data
	if (debugEnabled) System.out.println("DataBlock.read frameNo=" + frameNo + " type=" + frameType + " dataLength=" + dataLength + " pos=" + byteBuffer.position());
	if (dataLength > 0) {
		if (frameType == P_FRAME && loadData) {
			intData = new int[dataLength / 4];
			for (int j = 0; j < dataLength / 4; j++) {
				intData[j] = readInt();
			}
			encodedData = null;
		}
		else {
			intData = null;
			if (frameType == P_FRAME2 && loadData) {
				encodedData = new byte[dataLength];
				byteBuffer.get(encodedData, 0, dataLength);
				/* do padding bullshit */
				skipPadding(dataLength);
			}
			else {
				byteBuffer.position(byteBuffer.position() + dataLength);
				/* do padding bullshit */
				skipPadding(dataLength);
			}
		}
	}
	return dataLength;
}

private void skipPadding(int dataLength) throws IOException {
	int pad = dataLength % 4;
	if (4 - pad > 0) for (int j = 0; j < 4 - pad; j++)
			readUnsignedByte();
}

private int readUnsignedByte() throws IOException {
	if (input != null) return input.read();
	return byteBuffer.get() & 0xff;
}

private int readInt() throws IOException {
	if (input != null) return input.readInt();
	return byteBuffer.getInt();
}

private int readShort() throws IOException {
	if (input != null) return input.readShort();
	return (int)byteBuffer.getShort();
}

/**
 * IP_FRAME and P_FRAME2 have no name here and give "Unknown".
 */
public String getType() {
	if (frameType == I_FRAME) return "I-Frame";
	if (frameType == P_FRAME) return "P-Frame";
	if (frameType == Z_FRAME) return "Z-Frame";
	if (frameType == MB_STREAM) return "MB-Packet";
	return "Unknown";
}
}
