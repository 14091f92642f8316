/*
 * Decodes one rectangular block of quantized wavelet coefficients into an int or short array whose
 * row stride is scan. decode first reads a header from the interval decoder's bit stream: the
 * quantizer step and, when WAVELET_NOISE is positive, a noise distribution. It may then fill the
 * block with pseudo-random noise and descends the region tree, whose split bits come from the bit
 * stream while leaf values come from the interval decoder. Regions the tree marks empty are not
 * written, so they keep the noise or their earlier contents. WAVELET_NOISE and setScale must be
 * set before decode, since they change what header is read and which values are written.
 */
package com.brivorio.compress.image;

import com.brivorio.compress.shared.BitInputStream;
import com.brivorio.compress.shared.IntervalDecoder;

import java.io.IOException;

public class TileDecoder {
	/**
	 * Output values are multiplied by scaleNum/scaleDen in integer arithmetic, and the default
	 * 100/100 leaves them unchanged. Only short output and noise use this scale; int output
	 * ignores it.
	 */
	private int scaleNum=100, scaleDen=100;
	public static boolean debug=false;
	
	/**
	 * Zero reads no noise header. A value of 1 adds noise and then decodes the tree over it. Above
	 * 1, only noise is written and no tree is read.
	 */
	public int WAVELET_NOISE=0;
	private int []intOutput;
	private short []shortOutput;
	private int blockx, blocky, width, height, scan;
	private IntervalDecoder dec;
	private BitInputStream in;
	private int muh=1;
	public int OFFSET_Y=0;
	private boolean torun=false;
	private RoiDecoder prior;
	private int quantizerStep;
	private int []waveletNoiseDistribution;
	private int wn_min, wn_max;
	private int priorScaleNumerator, priorScaleDenominator;
	
	public TileDecoder(int []decoded, 
			int blockx, int blocky, int width, int height, int scan, 
			IntervalDecoder intervalDecoder,
			RoiDecoder prior, int priorScaleNumerator, int priorScaleDenominator) 
			throws IOException {
		this.intOutput = decoded;
		this.blockx = blockx;
		this.blocky = blocky;
		this.width = width;
		this.height = height;
		this.scan = scan;
		this.dec = intervalDecoder;
		if (intervalDecoder!=null)
			this.in = intervalDecoder.getBitStream();
		this.prior = prior;
		this.priorScaleNumerator=priorScaleNumerator;
		this.priorScaleDenominator=priorScaleDenominator;
	}

	public TileDecoder(short []decoded, 
			int blockx, int blocky, int width, int height, int scan, 
			IntervalDecoder intervalDecoder,
			RoiDecoder prior, int priorScaleNumerator, int priorScaleDenominator) 
			throws IOException {
		this((int[]) null, blockx, blocky, width, height, scan, intervalDecoder,
				prior, priorScaleNumerator, priorScaleDenominator);
		this.shortOutput = decoded;
	}

	public TileDecoder(short []decoded, 
			int blockx, int blocky, int width, int height, int scan, 
			IntervalDecoder intervalDecoder) 
			throws IOException {
		this((int[])null, blockx, blocky, width, height, scan, intervalDecoder, null, 0, 0);
		this.shortOutput = decoded;
	}

	public void setScale(int numerator, int denominator) {
		scaleNum=numerator;
		scaleDen=denominator;
	}

	private void readHeader() 
	throws IOException {
		this.quantizerStep=in.readBits(8);
		if (debug) System.out.println("SubbandDecoderQuadtreeJWL.decode "+
				"quantizerStep="+quantizerStep+
				" WAVELET_NOISE="+WAVELET_NOISE);
		if (WAVELET_NOISE>0) {
			wn_min=in.readBits(8);
			// A byte of 0xFE becomes -2.
			if ((wn_min&0x80)!=0)
				wn_min|=0xFFFFFF00; //sign-extend the 8-bit value
			if (debug) System.out.println("SubbandDecoderQuadtreeJWL.decode noiseMin="+wn_min);
			wn_max=in.readBits(8);
			if (debug) System.out.println("SubbandDecoderQuadtreeJWL.decode noiseMax="+wn_max);
			int wnd_len=in.readBits(8);
			// Entries past wnd_len stay zero, so a shorter list leaves the top noise values
			// unused.
			if (wn_max<wn_min || wnd_len>wn_max-wn_min+1)
				throw new IOException("Invalid bit stream");
			waveletNoiseDistribution=
				new int[(wn_max-wn_min+1)];
			for (int j=0; j<wnd_len; j++) {
				waveletNoiseDistribution[j]=in.readBits(8);
				if (debug) System.out.println("SubbandDecoderQuadtreeJWL.decode "+
					"waveletNoiseDistribution[j]="+waveletNoiseDistribution[j]);
			}
		}
	}

	public void init() throws IOException {
		readHeader();
	}
	
	public void decode() 
	throws IOException {
		init();
		decodeRegion(blockx, blocky, width, height);
	}

	public final void decodeRegion(int x, int y, int w, int h)
	throws IOException {
		if (WAVELET_NOISE>0)
			applyNoise(waveletNoiseDistribution, x, y, w, h, scan);
		if (WAVELET_NOISE<=1)
			decodeQuadtree(true, x, y, w, h);
	}

	public final void decodeQuadtree(boolean start, final int x, final int y, final int w, final int h) 
		throws IOException {

		if (debug) System.out.println("DecoderQuadTree: "+x+" "+y+" "+w+" "+h+
				" scan="+scan+" quantizerStep="+quantizerStep);

		if (w == 1 && h == 1) {
			int q=dec.decodeData(true);
			if (debug) System.out.println("DecoderQuadTree: q="+q);
			
			if (intOutput!=null) {
				intOutput[y*scan+x]=q*quantizerStep;
				return;
			}
			if (prior==null) {
				shortOutput[y*scan+x]=(short)(q*quantizerStep*scaleNum/scaleDen);
				return;
			}
			
			// Inside the prior's region the step is divided by priorScaleDenominator, with a floor
			// of 1. Step 10 with denominator 4 gives 2; step 3 gives 0 and is raised to 1.
			int qs=quantizerStep;
			if (prior.isSet((x-blockx)*priorScaleNumerator, OFFSET_Y+(y-blocky)*priorScaleNumerator)) {
				qs=qs/priorScaleDenominator;
				if (qs==0) qs=1;
			}
			if (debug) System.out.println("DecoderQuadTree: qs="+qs+" decoded="+q*qs);
			shortOutput[y*scan+x]=(short)(q*qs*scaleNum/scaleDen);
			return;
		}
		
		// Tall regions split in height, with the upper half taking the extra row, so 5 rows give 3
		// and 2. Bit 2 of the code marks the upper part present and bit 1 the lower part.
		if (w==1 || h/w>=2) {
			//w==1 || h >= 2*w
			int h1=(h+1)/2;
			int h2=h-h1;
			int y1=y+h1;
			int code=in.readBits(2);
			if ((code&2)!=0) 
				decodeQuadtree(false, x,y, w,h1);
			if ((code&1)!=0) 
				decodeQuadtree(false, x,y1,w,h2);
		} else if (h==1 || w/h>=2){
			//h==1 || w >= 2*h
			int w1=(w+1)/2;
			int w2=w-w1;
			int x1=x+w1;
			int code=in.readBits(2);
			if ((code&2)!=0)
				decodeQuadtree(false, x, y, w1, h);
			if ((code&1)!=0) 
				decodeQuadtree(false, x1, y, w2, h);
		} else {
			//w,h>=2 && w/h<2 && h/w<2 => w~=h
			int w1=(w+1)/2;
			int w2=w-w1;
			int x1=x+w1;
			int h1=(h+1)/2;
			int h2=h-h1;
			int y1=y+h1;
			int code;
			// While start holds, a single bit of 1 means all four quadrants are present and keeps
			// start for them. A 0 drops start for this subtree, and a 4-bit mask follows, ordered
			// top-left, top-right, bottom-left, bottom-right.
			if (start) {
				int b=in.readBit();
				if (b==1) {
					code=15;
				} else {
					start=false;
					code=in.readBits(4);
				}
			} else {
				code=in.readBits(4);
			}
			if ((code&8)!=0) 
				decodeQuadtree(start, x,y, w1,h1);
			if ((code&4)!=0) 
				decodeQuadtree(start, x1,y, w2,h1);
			if ((code&2)!=0) 
				decodeQuadtree(start, x,y1, w1,h2);
			if ((code&1)!=0) 
				decodeQuadtree(start, x1,y1,w2,h2);
		}
	}
	
	private void applyNoise(int[] waveletNoiseDistribution,
			int x, int y, int w, int h, int scan) {
		//check if appropriate..
		int many=0, noiseValue=wn_min;
		for (int j=0; j<waveletNoiseDistribution.length; j++) {
			// Any weight of 95 or more leaves the region untouched.
			if (waveletNoiseDistribution[j]>=95) {
				return;
			} else {
				many+=waveletNoiseDistribution[j];
			}
		}
		//prepare table
		int table[]=new int[many];
		int filled=0;
		for (int j=0; j<waveletNoiseDistribution.length; j++) {
			for (int b=0; b<waveletNoiseDistribution[j]; b++) 
				table[filled++]=noiseValue;
			noiseValue++;
		}
		many=table.length;
		if (many==0)
			return;
		// This is an integer product, so WAVELET_NOISE 1 with scale 50/100 gives 0 and all noise
		// becomes zero.
		int mul=WAVELET_NOISE*scaleNum/scaleDen;
		for (int yy=y+h-1; yy>=y; yy--) 
			for (int xx=x+w-1; xx>=x; xx--) 
				if (intOutput!=null)
					intOutput[yy*scan+xx]=table[nextInt(many)]*mul;
				else 
					shortOutput[yy*scan+xx]=(short)(table[nextInt(many)]*mul);
	}

	private int pseudo_seed=7919;
	//linear congruential generator
	private int nextInt(int many) {
		// The seed stays below 714025, so the product fits an int and stays non-negative. Each
		// instance repeats the same sequence, starting from 7919.
		pseudo_seed=(pseudo_seed*1366+150889)%714025;
		return pseudo_seed%many;
	}

	
}
