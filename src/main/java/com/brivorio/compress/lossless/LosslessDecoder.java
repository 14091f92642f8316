/*
 * Decodes the lossless block stream. The constructor reads the header and, unless only the size is
 * wanted, sets up the interval decoder, the output buffer and a ContextCache. decode() then halves
 * the image recursively down to single pixels. When the cache holds a history for a block's size,
 * one bit says whether the block copies a recent block of that size, chosen by an interval-coded
 * index. Otherwise the block is split or read raw, then recorded.
 */
package com.brivorio.compress.lossless;

import com.brivorio.compress.shared.BitInputStream;
import com.brivorio.compress.shared.IntervalDecoder;

import java.io.IOException;

public class LosslessDecoder {

	private int flags;
	private int ratioNum=1, ratioDen=1;
	private int historySize;
	private BitInputStream in;
	public int width=-1;
	public int height=-1;
	private int length;
	public int channels;
	public int []argb;
	public byte []gray;
	private ContextCache contextCache;
	private IntervalDecoder dec;
	private boolean ARGB;
	private long t0;

	public LosslessDecoder(byte []b, 
		boolean returnARGB, 
		boolean justInfo) 
	throws IOException {
		this.ARGB=returnARGB;
		t0=System.currentTimeMillis();
		this.in = new BitInputStream(b);
		readHeader();
		if (justInfo) return;
		dec = new IntervalDecoder(in);
		dec.readHeader();
		// Gray output keeps one byte per pixel, so a stream with more than one channel needs ARGB
		// output.
		if (channels>1 && !ARGB) 
			throw new IOException("Incompatible decoding parameters");
		if (ARGB)
			argb=new int[width*height];
		else 
			gray=new byte[width*height];
		contextCache = new ContextCache(channels, historySize, width, height);
	} 	

	private void readHeader()
	throws IOException {
		int icod=in.readBits(8);
		if (icod!=LosslessEncoder.MAGIC) {
			throw new IOException("Invalid bit stream");
		}
		int version=in.readBits(8);
		// Only the high nibble is the version: 0x10 becomes 1 and passes.
		version>>=4;
		if (version>1) 
			throw new IOException("Wrong bit stream version");
		this.width=in.readBits(16);
		this.height=in.readBits(16);
		this.length=in.readBits(24);
		this.channels=in.readBits(8);
		this.flags=in.readBits(16);
		// The encoder writes kw before kh, so ratioDen holds kw and ratioNum holds kh.
		this.ratioDen=in.readBits(16);
		this.ratioNum=in.readBits(16);
		this.historySize=in.readBits(16);
		//skip unused header fields
		in.readBits(16);
		in.readBits(32);
	}

	
	private int readPixel() 
	throws IOException {
		if (channels==4)
			return in.readBits(32);
		if (channels==3)
			return 0xFF000000|in.readBits(24);
		// One- and two-channel pixels repeat the grey byte in R, G and B, so grey 0x40 with no
		// alpha gives 0xFF404040.
		int a=0xFF, f=0;
		if (channels==2)
			a=in.readBits(8);
		f=in.readBits(8);
		return (a<<24)|(f<<16)|(f<<8)|(f);
	}

	public void decode() 
	throws IOException {
		decodeBlock(0,0, width,height);
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getNChannels() {
		return channels;
	}

	public int []getPixels() {
		return argb;
	}

	public byte []getPixelsByte() {
		return gray;
	}

	public void decodeBlock(final int x, final int y, final int w, final int h) 
	throws IOException {
		RecentHistory rec=contextCache.lookup(w, h);
		if (rec!=null) {
			int bit=in.readBit();
			if (bit==1) {
				int cmd=dec.decodeData(false);
				long yy=rec.peek(cmd);
				rec.touch(cmd);
				// The history entry packs the source column in bits 48-63 and the source row in
				// bits 32-47, and that region was decoded earlier.
				int xx=(int) (yy>>>48);
				yy=(yy>>>32)&0xFFFF;
				if (w==1 && h==1) {
					if (ARGB) 
						argb[y*width+x]=argb[(int)yy*width+xx];
					else 
						gray[y*width+x]=gray[(int)yy*width+xx];
				} else if (ARGB) {
					for (int j=0; j<h; j++) {
						for (int i=0; i<w; i++) {
							argb[(y+j)*width+(x+i)]=argb[((int)yy+j)*width+(xx+i)];
						}
					}
				} else {
					for (int j=0; j<h; j++) {
						for (int i=0; i<w; i++) {
							gray[(y+j)*width+(x+i)]=gray[((int)yy+j)*width+(xx+i)];
						}
					}
				}
				return;
			}
		}
		if ( w == 1 && h == 1 ) {
			if (ARGB)
				argb[y*width+x]=readPixel();
			else 
				gray[y*width+x]=(byte)in.readBits(8);
		} else if ( w == 1 || ratioNum*h > ratioDen*w && h >= 2 ) {
			int h1=(h+1)/2; //rather cut evenly 
			int h2=h-h1;
			int y1=y+h1;
			decodeBlock( x, y,  w, h1 );
			decodeBlock( x, y1, w, h2 );
		} else {
			int w1=(w+1)/2; //rather cut evenly
			int w2=w-w1;
			int x1=x+w1;
			decodeBlock( x,  y, w1, h );
			decodeBlock( x1, y, w2, h );
		}
		// Recording a block only after both halves are done keeps history order and indices in
		// step with the encoder.
		contextCache.record(x, y, w, h);
	}

}
