/*
 * Rebuilds a width*height byte grid from a stream of tiles. decode first reads a header: marker
 * 0xAE, version 0, the dimensions, the record count and one skipped int. Each record then holds a
 * tile and the positions where that tile is stamped. The grid is either the array passed in, whose
 * size must match the header, or a new array filled with 0xFF.
 */
package com.brivorio.compress.image;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class AlphaGridDecoder {

	private byte[] inputBuffer;
	
	private byte[] output;

	private int width;

	private int height;

	private DataInputStream in;

	public AlphaGridDecoder(byte[] data, byte[] alphaGrid, int width,
			int height) {
		this.inputBuffer=data;
		this.output=alphaGrid;
		this.width=width;
		this.height=height;
		in=new DataInputStream(new ByteArrayInputStream(data));
	}

	private int recordCount;
	
	private byte[] current;
	private int currentW, currentH;
	
	public byte[] decode() throws IOException {
		readHeader();
		for (int k=0; k<recordCount; k++) {
			readRecord();
		}
		return output;
	}

	private void readHeader() throws IOException {
		int headerByte=((int)in.readByte())&0xFF;
		if (headerByte!=0xAE) {
			throw new IOException("Wrong data stream for alpha grid decoder");
		}
		headerByte=((int)in.readByte())&0xFF;
		if (headerByte!=0) {
			throw new IOException("Invalid encoding version for alpha grid decoder");
		}
		short w=in.readShort();
		short h=in.readShort();
		if (output==null) {
			width=w;
			height=h;
			output=new byte[width*height];
			for (int k=0; k<width; k++)
				output[k]=(byte)0xFF;
			for (int k=1; k<height; k++)
				System.arraycopy(output, 0, output, k*width, width);
		} else {
			if (width!=w || height!=h)
				throw new IOException("Incorrect dimensions of the alpha grid");
		}
		recordCount=(int)in.readShort();
		in.readInt();
	}

	/**
	 * Record layout is the place count, tile width and tile height as shorts, then width*height
	 * tile bytes in row order, then place-count pairs of x,y shorts; the tile buffer is reused and
	 * only grows.
	 */
	private void readRecord() throws IOException {
		short placeCount=in.readShort();
		currentW=in.readShort();
		currentH=in.readShort();
		if (currentW<0 || currentH<0)
			throw new IOException("Incorrect dimensions of the alpha grid record");
		int s=currentW*currentH;
		if (current==null || current.length<s)
			current=new byte[s];
		for (int t=0; t<s; t++)
			current[t]=in.readByte();
		for (int b=0; b<placeCount; b++) {
			int x=in.readShort();
			int y=in.readShort();
			fillTile(x, y);
		}
	}

	/**
	 * Copies the current tile to (x0,y0), skipping cells outside the grid and tile bytes equal to
	 * 0xFF, which leave the grid unchanged; for example x0=-1 drops tile column 0.
	 */
	private void fillTile(int x0, int y0) {
		for (int y=0; y<currentH; y++) {
			for (int x=0; x<currentW; x++) {
				if (y0+y<0 || x0+x<0 || y0+y>=height || x0+x>=width) continue;
				byte b=current[y*currentW+x];
				if (b==(byte)0xFF) continue;
				output[(y0+y)*width+(x0+x)]=b;
			}
		}
	}
	
}
