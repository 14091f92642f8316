/*
 * Decodes one wavelet-coded frame, macroblock by macroblock, into an ARGB int array. decode() runs
 * MacroBlockWorker instances on several threads; each worker calls a decodeMacroBlock method while
 * holding the lock on the workerThreads array, because those methods read the shared bit stream
 * and move the shared blockX/blockY cursor in raster order. The worker then calls
 * processMacroBlock outside the lock to invert the wavelet transform, add optional gradients and
 * write clamped ARGB into pixels. Blocks coded as left or top predictions are only recorded while
 * decoding and are copied from their neighbours after every thread has finished. setImagePixels,
 * and setStrips when strips are used, must be called before decode.
 */
package com.brivorio.compress.video;

import com.brivorio.compress.arithmetic.MacroBlockDecoder;
import com.brivorio.compress.IntList;
import com.brivorio.compress.image.WaveletTransform;
import com.brivorio.compress.image.HighResTimer;

import java.io.IOException;
import java.util.Arrays;

/**
 * Handles decoding of an image: reading the sub-bitstream that contains a video frame.
 * Specialized coders are delegated to: MacroBlockDecoder for arithmetic coding,
 * and AlphaDecoder to decode the alpha channel.
 */
public class WaveletVideoDecoder {
	// true=we use parallel worker threads to speed up decoding
	private boolean useThreads=true;

	/**
	 * When true, blocks are dumped to standard output before and after the inverse transform, and
	 * the ARGB values are dumped as they are stored.
	 */
	public static boolean PRINT=false;
    protected boolean gradientEnabled=false;
    /**
     * Extra factor applied only to the level-1 quantizer in makeQuantizersFloat.
     */
    private float sharpen=1;
    /**
     * Width in pixels of the padding on each side of a block buffer; store methods skip it with
     * the (y+border)*paddedWidth+x+border index.
     */
    private int border;
	private boolean legacyFlag=false;
	/**
	 * Also serves as the lock object that MacroBlockWorker synchronizes on, so it must exist
	 * before any worker starts.
	 */
	private Thread[] workerThreads;
	protected int macroBlockWidth; protected int macroBlockHeight;
	private int paddedWidth; private int paddedHeight;
	protected int transformLevel;
	private boolean useVarBitDecoder;
	protected boolean alphaChannel;
	private int[] pixels;
	protected int imageWidth;
	protected int imageHeight;
    private int blockX;
    private int blockY;
    private MacroBlockDecoder arithmeticDecoder;
	private float quantizerQ0=2;
	private float quantizerQ1=2;
	protected int[] quantizers; // YUV
	/**
	 * Quantizers are fixed point with this many fractional bits, so 1.0 is stored as 1024.
	 */
	protected final int quantBits=10;
	/**
	 * Flat list of (x, y, prediction code) triples, one per block that was predicted instead of
	 * coded.
	 */
	protected IntList intraPredictedBlocks=new IntList(128);

	private WaveletSynthesizer yuvReconstructor=new WaveletSynthesizer();

	protected WaveletMacroBlockDecoder varBitDecoder;
	protected KVCJarReader reader;
	protected AlphaDecoder alphaDecoder;
	protected int stripCount;
	protected int stripHeightTiles;
	protected int stripOffsetTiles;
	protected byte[][] stripData;
	private int stripIndex=0;

	/**
	 * Constructor of image decoder.
	 * @param reader bit-stream reader.
	 */
	public WaveletVideoDecoder(KVCJarReader reader, int MACROBLOCK_WIDTH,int MACROBLOCK_HEIGHT,int TRANSFORM_LEVEL,int BORDER,boolean USE_VARBIT_DECODER,boolean ALPHA_CHANNEL,int STRIP_COUNT) {
		this.reader=reader;
		macroBlockWidth=MACROBLOCK_WIDTH;
		macroBlockHeight=MACROBLOCK_HEIGHT;
		// The padded buffer adds BORDER on both sides; for example a 16x16 block with BORDER 2
		// uses a 20x20 buffer.
		paddedWidth=MACROBLOCK_WIDTH+2*BORDER;
		paddedHeight=MACROBLOCK_HEIGHT+2*BORDER;
		transformLevel=TRANSFORM_LEVEL;
		border=BORDER;
		useVarBitDecoder=USE_VARBIT_DECODER;
		alphaChannel=ALPHA_CHANNEL;
		if(ALPHA_CHANNEL) {
			alphaDecoder=new AlphaDecoder();
		}
		stripCount=STRIP_COUNT;
	}

	public void setStrips(byte[][] strips) {
		stripData=strips;
	}

	/**
	 * Sets the strip height to the tile-row count divided by stripCount, rounded to nearest; 34
	 * rows in 4 strips gives 8.5 + 0.5, so 9 rows per strip.
	 */
	protected void startStrips(int HEIGHT_TILES) {
		stripOffsetTiles=0;
		stripHeightTiles=HEIGHT_TILES;
		if(stripCount>1) {
			stripHeightTiles=(int)(((float)stripHeightTiles)/stripCount+0.5f);
		}
	}

	/**
	 * Moves the shared cursor to the next block in raster order, wrapping to the start of the next
	 * block row at the image's right edge.
	 */
	private void advanceBlock() {
		blockX+=macroBlockWidth;
		if(blockX>=imageWidth) {
			blockX=0;
			blockY+=macroBlockHeight;
			if(stripCount>1) {
				// advance to next strip
				if((stripOffsetTiles+stripHeightTiles)*macroBlockHeight==blockY) {
					// strip done
					stripIndex++;
					// After the last strip no new data is loaded, so decoding continues from the
					// current stream until blockY passes imageHeight.
					if(stripIndex<stripData.length) {
						varBitDecoder.setEncodedData(stripData[stripIndex]);
						stripOffsetTiles+=stripHeightTiles; // start at position
					}
				}
			}
		}
	}

    public void setGradient(boolean b) {
        gradientEnabled=b;
    }

	/**
	 * The quantizer table is built only while quantizers is null; later calls store Q0 and Q1 but
	 * leave the existing table in place.
	 */
	public void setQuantizers(float Q0,float Q1) {
		quantizerQ0=Q0;
		quantizerQ1=Q1;
		if(quantizers==null) {
			quantizers=makeQuantizers(makeQuantizersFloat(Q0,Q1,paddedWidth,paddedHeight,transformLevel,sharpen));
		}
	}

	/**
	 * Prepares decoding with the arithmetic decoder and resets the cursor to the top-left block;
	 * the worker picks its path from isUseVarBitDecoder, so that flag must be false for this
	 * overload.
	 */
	public void setImagePixels(int[] pix,int w,int h, MacroBlockDecoder decoder) {
		if(quantizers==null) {
			quantizers=makeQuantizers(makeQuantizersFloat(quantizerQ0,quantizerQ1,paddedWidth,paddedHeight,transformLevel,sharpen));
		}
		pixels=pix;
		imageWidth=w;
		imageHeight=h;
		blockX=0;
		blockY=0;
		arithmeticDecoder=decoder;
		varBitDecoder=null;
	}

	/**
	 * Prepares decoding with the variable-bit decoder; the alpha decoder is pointed at the same
	 * decoder so alpha data is read from the same stream.
	 */
	public void setImagePixels(int[] pix,int w,int h, WaveletMacroBlockDecoder decoder) {
		if(quantizers==null) {
			quantizers=makeQuantizers(makeQuantizersFloat(quantizerQ0,quantizerQ1,paddedWidth,paddedHeight,transformLevel,sharpen));
		}
		pixels=pix;
		imageWidth=w;
		imageHeight=h;
		blockX=0;
		blockY=0;
		arithmeticDecoder=null;
		varBitDecoder=decoder;
		if(alphaChannel) {
			alphaDecoder.setVarBitDecoder(decoder); // mirror for ALPHA channels
		}
	}

	/**
	 * Make quantization coefficients (10 fractional bits)
	 */
	public int[] makeQuantizers(float[] qf) {
		// Each float is scaled by 1024 and truncated toward zero, so 1.5 becomes 1536 and 0.0009
		// becomes 0.
		int[] quantizerInt=new int[qf.length];
		for(int j=0;j<quantizerInt.length;j++) {
			float quant=qf[j]*(1<<quantBits);
			quantizerInt[j]=(int)(quant);
		}
		return quantizerInt;
	}

	/**
	 * Make floating point quantization coefficients
	 */
	public static float[] makeQuantizersFloat(float q0,float q1,int w,int h,int transformLevel,float SHARPEN) {
		float[] q=new float[w*h];
		float[] quant=new float[transformLevel+1];
		// quant[0] is the coarsest subband's step, quant[1] adds q1 and SHARPEN, and each further
		// level multiplies by q1 again; q0=2, q1=2 gives 2, 4, 8 for three levels.
		quant[0]=q0;
		quant[1]=quant[0]*q1*SHARPEN;
		for(int j=2;j<transformLevel+1;j++) {
			quant[j]=quant[j-1]*q1;
		}
		// Fills nested top-left rectangles from the full buffer down to the smallest; later fills
		// overwrite the corner, so with transformLevel 2 and a 16x16 buffer the whole plane gets
		// 8, the 8x8 corner 4 and the 4x4 corner 2.
		for(int level=0;level<transformLevel+1;level++) {
			int n=getDimension(w,level);
			int m=getDimension(h,level);
			fillQuantizerPlane(q,quant[transformLevel-level],n,m,w);
		}
		return q;
	}

	private static void fillQuantizerPlane(float[] q,float q0,int w,int h,int stride) {
		for(int y=0;y<h;y++) {
			for(int x=0;x<w;x++) {
				q[y*stride+x]=q0;
			}
		}
	}

	/**
	 * Start decoding frame. Threads are created to work in parallel 
	 * using the available processors/cores.
	 */
	public void decode() {
		// Rounds up, so a partial block row at the bottom still counts as a tile row.
		int HEIGHT_TILES=imageHeight/macroBlockHeight;
		if(imageHeight%macroBlockHeight!=0) HEIGHT_TILES++;

		startStrips(HEIGHT_TILES);

		// To profile decoding time
		decodeTimeMicros=0;

		// Created even on the single-thread path, because every worker synchronizes on this array;
		// slot 0 stays empty since worker 0 runs on the calling thread.
		workerThreads=new Thread[CompressedImageDecoder.nCores];
		
		if(useThreads) {
			// decode in parallel
			for(int j=1;j<CompressedImageDecoder.nCores;j++) {
				MacroBlockWorker o=new MacroBlockWorker(this, j, CompressedImageDecoder.nCores);
				Thread th=new Thread(o);
				workerThreads[j]=th;
				// Runs helpers one priority step below the caller so the calling thread, which
				// also decodes, is favoured.
				th.setPriority(Thread.currentThread().getPriority()-1); // home thread gets priority
				th.start();
			}
			new MacroBlockWorker(this, 0, CompressedImageDecoder.nCores).run(); // decode on this thread
			
			for(int j=1;j<CompressedImageDecoder.nCores;j++) {
				try {
					// Every helper must finish before predicted blocks are filled, because they
					// copy pixels that other threads may still be writing; an interrupt is ignored
					// and the loop moves on.
					workerThreads[j].join();
				} catch(InterruptedException ie) {
				}
			}
		} else {
			// decode in single thread
			new MacroBlockWorker(this,0,CompressedImageDecoder.nCores).run();
		}

		if(intraPredictedBlocks.length>0) {
			fillSkippedBlocks();
			// The list is replaced so triples from this frame are not filled again on the next
			// decode.
			intraPredictedBlocks=new IntList(128);
		} 
	}

	/**
	 * Walks the triples in the order they were added, which is raster order because they are added
	 * under the worker lock, so a predicted block can copy from an earlier predicted block already
	 * filled.
	 */
	private void fillSkippedBlocks() {
		for(int j=0;j<intraPredictedBlocks.length;j+=3) {
			int x0=intraPredictedBlocks.element[j];
			int y0=intraPredictedBlocks.element[j+1];
			int intraPrediction=intraPredictedBlocks.element[j+2];
			// Top prediction copies from one block row up; with 16-pixel blocks and a 640-pixel
			// image the source is 10240 entries earlier, while left prediction steps back 16
			// entries.
			int shift=macroBlockHeight*imageWidth;
			if(intraPrediction==MacroBlockDecoder.LEFT_PREDICTED) {
				shift=macroBlockWidth;
			}
			for(int y=0;y<macroBlockHeight;y++) {
				if(y0+y>=imageHeight) continue;
				for(int x=0;x<macroBlockWidth;x++) {
					if(x0+x>=imageWidth) continue;
					int index=(y0+y)*imageWidth+x0+x;
					pixels[index]=pixels[index-shift];
				}
			}
		}
	}
	
	/**
	 * Decode the next macroblock.
	 * Fill YUV array in blockPix at x0,y0.  
	 */
	public int decodeMacroBlock(int[] blockPix,int[] xy) {
		// Returning 0 ends the worker loop once the cursor is below the last block row.
		if(blockY>=imageHeight) return 0;
		xy[0]=blockX;
		xy[1]=blockY;
		// Each worker reuses its buffer, so coefficients left from its previous block are cleared
		// before decoding.
		Arrays.fill(blockPix,0);
		long t0 = (long)HighResTimer.getTimeMicros();
		int controlCode=arithmeticDecoder.decodeMacroBlockAndDequantizeY(blockPix,quantizers,quantBits);
		decodeTimeMicros += (long)HighResTimer.getTimeMicros()- t0;
		// Returns before advanceBlock, so the cursor stays put and the long overload called next
		// by the worker decodes the same block position.
		if(controlCode==MacroBlockDecoder.USE_LONG_RECONSTRUCT) {
			return MacroBlockDecoder.USE_LONG_RECONSTRUCT;
		}
		// A nonzero code marks a predicted block with no UV data; its position is recorded and its
		// pixels are copied later by fillSkippedBlocks.
		if(controlCode!=0) {
			// save block coordinates
			intraPredictedBlocks.add(blockX);
			intraPredictedBlocks.add(blockY);
			intraPredictedBlocks.add(controlCode);
			advanceBlock();
			return controlCode;
		}
		t0 = (long)HighResTimer.getTimeMicros();
		// U is packed at bit 10 and V at bit 0 of each int, matching the fields read back in the
		// store methods.
		arithmeticDecoder.decodeMacroBlockAndDequantizeUV(blockPix,quantizers,10,quantBits);
		arithmeticDecoder.decodeMacroBlockAndDequantizeUV(blockPix,quantizers,0,quantBits);
		decodeTimeMicros += (long)HighResTimer.getTimeMicros()- t0;
		advanceBlock();
		return 1;
	}

	/**
	 * Decode the next macroblock into long YUV values.
	 */
	public int decodeMacroBlock(long[] blockPix,int[] xy) {
		if(blockY>=imageHeight) return 0;
		xy[0]=blockX;
		xy[1]=blockY;
		Arrays.fill(blockPix,0);
		int intraPredicted=arithmeticDecoder.decodeMacroBlockAndDequantizeY(blockPix,quantizers,quantBits);
		if(intraPredicted!=0) {
			// save block coordinates
			intraPredictedBlocks.add(blockX);
			intraPredictedBlocks.add(blockY);
			intraPredictedBlocks.add(intraPredicted);
			advanceBlock();
			return intraPredicted;
		}
		// In the long layout U is packed at bit 20 and V at bit 0, with Y at bit 40.
		arithmeticDecoder.decodeMacroBlockAndDequantizeUV(blockPix,quantizers,20,quantBits);
		arithmeticDecoder.decodeMacroBlockAndDequantizeUV(blockPix,quantizers,0,quantBits);
		advanceBlock();
		return 1;
	}

	long decodeTimeMicros;
	/**
	 * Decode next macroblock using the variable-bit decoder.
	 */
	public int decodeMacroBlockVarBit(boolean[] nonUniformAlpha,short[] alphaPix,int[] blockPix,long[] blockPixLong, int[] xy, GradientCoder[] gradientCoders) throws IOException {
		// Integer.MAX_VALUE, not 0, signals the end here; the worker returns immediately on that
		// value.
		if(blockY>=imageHeight) return Integer.MAX_VALUE;
		xy[0]=blockX;
		xy[1]=blockY;
		long t0 = (long)HighResTimer.getTimeMicros();
		// Y is decoded first, into bit 20 of the int buffer; its result tells whether the block is
		// predicted or needs the long buffers.
		int intraPredicted=varBitDecoder.decodeMacroBlockAndDequantize(false,blockPix,blockPixLong,quantizers,20,quantBits);
		decodeTimeMicros += (long)HighResTimer.getTimeMicros()- t0;
		if(intraPredicted==WaveletMacroBlockDecoder.LEFT_PREDICTED||intraPredicted==WaveletMacroBlockDecoder.TOP_PREDICTED) {
			// do not decode UV
			// save block coordinates
			intraPredictedBlocks.add(blockX);
			intraPredictedBlocks.add(blockY);
			// Predicted codes are translated to the MacroBlockDecoder constants because
			// fillSkippedBlocks compares against those.
			if(intraPredicted==WaveletMacroBlockDecoder.LEFT_PREDICTED) {
				intraPredicted=MacroBlockDecoder.LEFT_PREDICTED;
			}
			if(intraPredicted==WaveletMacroBlockDecoder.TOP_PREDICTED) {
				intraPredicted=MacroBlockDecoder.TOP_PREDICTED;
			}
			intraPredictedBlocks.add(intraPredicted);
			advanceBlock();
			return intraPredicted;
		}
		t0 = (long)HighResTimer.getTimeMicros();
		varBitDecoder.decodeMacroBlockAndDequantize(true,blockPix,blockPixLong,quantizers,10,quantBits);
		varBitDecoder.decodeMacroBlockAndDequantize(true,blockPix,blockPixLong,quantizers,0,quantBits);
		if(this.alphaChannel) {
			// The alpha decoder reports whether this block's alpha varies; only then is the alpha
			// buffer cleared and its coefficients read, and only then does processMacroBlock
			// inverse-transform it.
			nonUniformAlpha[0]=alphaDecoder.decode(alphaPix);
			if(nonUniformAlpha[0]) {
				Arrays.fill(alphaPix,(short)0);
				// decode rest of alpha macroblock
				varBitDecoder.decodeMacroBlockAndDequantizeShort(1,0,alphaPix,0,0,quantizers,quantBits,macroBlockWidth);
			}
		}
        // GradientCoder instances are created once per worker in gradientCoders and reused. The alpha coder is
        // read only when this block's alpha is non-uniform.
        if(gradientEnabled) {
			if(gradientCoders[0]==null) {
				gradientCoders[0]=new GradientCoder(macroBlockWidth,macroBlockHeight,null,varBitDecoder);
			}
            // Headers are read in Y, U, V, alpha order while the lock is held, because they come
            // from the shared stream; processMacroBlock later applies them in the same order
            // outside the lock.
            gradientCoders[0].readHeader();
			if(gradientCoders[1]==null) {
				gradientCoders[1]=new GradientCoder(macroBlockWidth,macroBlockHeight,null,varBitDecoder);
			}
            gradientCoders[1].readHeader();
			if(gradientCoders[2]==null) {
				gradientCoders[2]=new GradientCoder(macroBlockWidth,macroBlockHeight,null,varBitDecoder);
			}
            gradientCoders[2].readHeader();
            if(nonUniformAlpha[0]) {
				if(gradientCoders[3]==null) {
					gradientCoders[3]=new GradientCoder(macroBlockWidth,macroBlockHeight,null,varBitDecoder);
				}
                gradientCoders[3].readHeader();
            }
        }
		decodeTimeMicros += (long)HighResTimer.getTimeMicros()- t0;
		// The cursor advances only after all of this block's data is read, so the next caller
		// reads the next block from the right stream position.
		advanceBlock();
		// The flag is checked after the whole block is read; the worker then reconstructs from the
		// long buffer filled during this call.
		if(intraPredicted==WaveletMacroBlockDecoder.USE_LONG_RECONSTRUCT) {
			return WaveletMacroBlockDecoder.USE_LONG_RECONSTRUCT;
		}
		return 1;
	}

	/**
	 * Reconstruct YUV macroblock by inverse wavelet transform.
     * Input is dequantized coefficients.
	 * @param alphaPix alpha pixels (optional)
	 * @param blockPix YUV wavelet coefficients
	 * @param tempPix int[] allocated one time per decoder-thread
	 * @param x0 bitmap x position of macro-block
	 * @param y0 bitmap y position of macro-block
     */
	public void processMacroBlock(boolean nonUniformAlpha,short[] alphaPix,int[] blockPix,int[] tempPix,int x0,int y0,GradientCoder[] gradientCoders) {
		int n;
		int m;
		if(PRINT) {
			System.out.println("x0="+x0+" y0="+y0);
		}
		if(PRINT) {
			printBlock("DECODER  BEFORE TRANSFORM Macroblock Y component",blockPix,x0,y0,20);
			printBlock("DECODER  BEFORE TRANSFORM Macroblock U component",blockPix,x0,y0,10);
			printBlock("DECODER  BEFORE TRANSFORM Macroblock V component",blockPix,x0,y0, 0);
			if(alphaPix!=null) {
				printAlphaBlock("DECODER  BEFORE TRANSFORM Macroblock A component",alphaPix,x0,y0);
			}
		}
		// Reconstructs from the smallest subband outwards; with a 20-pixel padded size and
		// transformLevel 3 the regions are 5x5, 10x10 and then 20x20.
		for(int level = 1;level <= transformLevel;level++) {
			n = getDimension(paddedWidth, transformLevel - level);
			m = getDimension(paddedHeight, transformLevel - level);
			yuvReconstructor.reconstructYUV(blockPix,tempPix, 0,0,n,m,paddedWidth);
			if(nonUniformAlpha) {
				WaveletTransform.reconstruct(alphaPix,0,0,n,m,paddedWidth);
			}
		}
		if(PRINT) {
			printBlock("DECODER AFTER TRANSFORM Macroblock Y component",blockPix,x0,y0,20);
			printBlock("DECODER AFTER TRANSFORM Macroblock U component",blockPix,x0,y0,10);
			printBlock("DECODER AFTER TRANSFORM Macroblock V component",blockPix,x0,y0, 0);
			if(alphaPix!=null) {
				printAlphaBlock("DECODER AFTER TRANSFORM Macroblock A component",alphaPix,x0,y0);
			}
		}

        // Gradients are added in the pixel domain after the inverse transform; the coders were
        // filled by decodeMacroBlockVarBit, so gradientEnabled needs the variable-bit path.
        if(gradientEnabled) {
            gradientCoders[0].addGradientY(blockPix);
            gradientCoders[1].addGradientU(blockPix);
            gradientCoders[2].addGradientV(blockPix);
            if(nonUniformAlpha) {
                gradientCoders[3].addGradientA(alphaPix);
            }
        }
		// Blocks fully inside the image take the faster store without per-pixel bounds checks;
		// edge blocks are clipped.
		if(x0+macroBlockWidth<=imageWidth&&y0+macroBlockHeight<=imageHeight) {
			// no clipping required
			storeArgb(alphaPix,blockPix,x0,y0);
		} else {
			storeClippedArgb(alphaPix,blockPix,x0,y0); // bottom/right margin exists, needs clipping
		}
	}
	private void printBlock(String text, int[] blockPix, int x0, int y0,int shift) {
		System.out.println(text+" "+x0+" "+y0);
		for(int y=0;y<paddedHeight;y++) {
			for(int x=0;x<paddedWidth;x++) {
				// Takes the 10-bit field at the given shift and sign-extends it by shifting left
				// 22 and arithmetically right 22, so a field of 1023 prints as -1.
				System.out.print(((((blockPix[y*paddedWidth+x]>>shift)&1023)<<22)>>22)+" ");
			}
			System.out.println();
		}
		System.out.println();
	}
	private void printLongBlock(String text, long[] blockPix, int x0, int y0,int shift) {
		System.out.println(text+" "+x0+" "+y0);
		for(int y=0;y<paddedHeight;y++) {
			for(int x=0;x<paddedWidth;x++) {
				// Same as printBlock for 20-bit fields, sign-extended with a 44-bit shift pair.
				System.out.print(((((blockPix[y*paddedWidth+x]>>shift)&0xFFFFF)<<44)>>44)+" ");
			}
			System.out.println();
		}
		System.out.println();
	}
	private void printAlphaBlock(String text,short[] blockPix,int x0,int y0) {
		System.out.println(text+" "+x0+" "+y0);
		for(int y=0;y<paddedHeight;y++) {
			for(int x=0;x<paddedWidth;x++) {
				System.out.print(blockPix[y*paddedWidth+x]+" ");
			}
			System.out.println();
		}
		System.out.println();
	}

	/**
	 * Long-coefficient counterpart of the int overload, used when a block's values need the wider
	 * fields.
	 */
	public void processMacroBlock(boolean nonUniformAlpha,short[] alphaPix,long[] blockPix,long[] tempPix,int x0,int y0,GradientCoder[] gradientCoders) {
		int n;
		int m;
		if(PRINT) {
			System.out.println("x0="+x0+" y0="+y0);
		}
		if(PRINT) {
			printLongBlock("DECODER  BEFORE TRANSFORM Macroblock Y component",blockPix,x0,y0,40);
			printLongBlock("DECODER  BEFORE TRANSFORM Macroblock U component",blockPix,x0,y0,20);
			printLongBlock("DECODER  BEFORE TRANSFORM Macroblock V component",blockPix,x0,y0, 0);
			if(alphaPix!=null) {
				printAlphaBlock("DECODER  BEFORE TRANSFORM Macroblock A component",alphaPix,x0,y0);
			}
		}
		for(int level = 1;level <= transformLevel;level++) {
			n = getDimension(paddedWidth, transformLevel - level);
			m = getDimension(paddedHeight, transformLevel - level);
			yuvReconstructor.reconstructYUV(blockPix,tempPix, 0,0,n,m,paddedWidth);
			if(nonUniformAlpha) {
				WaveletTransform.reconstruct(alphaPix,0,0,n,m,paddedWidth);
			}
		}
	
		if(gradientEnabled) {
			gradientCoders[0].addGradientY(blockPix);
			gradientCoders[1].addGradientU(blockPix);
			gradientCoders[2].addGradientV(blockPix);
			if(nonUniformAlpha) {
				gradientCoders[3].addGradientA(alphaPix);
			}
		}
		if(PRINT) {
			printLongBlock("DECODER AFTER TRANSFORM Macroblock Y component",blockPix,x0,y0,40);
			printLongBlock("DECODER AFTER TRANSFORM Macroblock U component",blockPix,x0,y0,20);
			printLongBlock("DECODER AFTER TRANSFORM Macroblock V component",blockPix,x0,y0, 0);
			if(alphaPix!=null) {
				printAlphaBlock("DECODER AFTER TRANSFORM Macroblock A component",alphaPix,x0,y0);
			}
		}
		if(x0+macroBlockWidth<=imageWidth&&y0+macroBlockHeight<=imageHeight) {
			// no clipping required
			storeArgbLong(alphaPix,blockPix,x0,y0);
		} else {
			storeClippedArgbLong(alphaPix,blockPix,x0,y0); // bottom/right margin exists, needs clipping
		}
	}

	/**
	 * Copy YUV to ARGB array and clip
	 * @param alphaPix short[w*h] alpha channel
	 * @param blockPix packed YUV values
	 * @param x0 left edge pixel of block
	 * @param y0 top edge pixel of block
	 */
	private void storeClippedArgb(short[] alphaPix,int[] blockPix,int x0,int y0) {
		// A composite alpha mode from the reader is consulted only when the stream has no alpha
		// channel of its own.
		int compositeAlpha=KVCJarReader.COMPOSITE_ALPHA_NONE;
		if(reader!=null && !alphaChannel) {
			compositeAlpha=reader.getCompositeAlpha();
		}
		for(int y=0;y<macroBlockHeight;y++) {
			// Rows below the image end the loop since all later rows are also outside; columns
			// past the right edge are skipped one by one.
			if(y0+y>=imageHeight) break;
			for(int x=0;x<macroBlockWidth;x++) {
				if(x0+x>=imageWidth) continue;
				int a=255;
				if(alphaChannel) {
					a=alphaPix[(y+border)*paddedWidth+x+border];
					// Reconstructed alpha can fall outside 0..255, so it is clamped before being
					// packed into the top byte.
					if(a<0) {
						 a=0;
					} else if(a>255) {
						a=255;
					}
				}
				int p=blockPix[(y+border)*paddedWidth+x+border];
				// Y sits above bit 20, U in bits 10..19 and V in bits 0..9, each signed; green is
				// Y minus (U+V)/4, then red adds V and blue adds U. With Y=100, U=8, V=-4: g=99,
				// r=95, b=107.
				int g=(p>>20)-(((p<<12)>>22)+((p<<22)>>22))/4;
				int r=((p<<22)>>22)+g;
				int b=((p<<12)>>22)+g;
				if(r<0) {
					r=0;
				} else if(r>255) {
					r=255;
				}
				if(g<0) {
					g=0;
				} else if(g>255) {
					g=255;
				}
				if(b<0) {
					b=0;
				} else if(b>255) {
					b=255;
				}
				if(compositeAlpha!=KVCJarReader.COMPOSITE_ALPHA_NONE){
					if(compositeAlpha==KVCJarReader.COMPOSITE_ALPHA_MAX_RGB) a=r>g?r:g; a=a>b?a:b;
				}
				// Packs the clamped channels into one ARGB int at the block's position in the
				// image.
				pixels[(y0+y)*imageWidth+x0+x]=(a<<24)|(r<<16)|(g<<8)|b;
			}
		}
	}

	private void storeClippedArgbLong(short[] alphaPix,long[] blockPix,int x0,int y0) {
		int compositeAlpha=KVCJarReader.COMPOSITE_ALPHA_NONE;
		if(reader!=null && !alphaChannel) {
			compositeAlpha=reader.getCompositeAlpha();
		}
		for(int y=0;y<macroBlockHeight;y++) {
			if(y0+y>=imageHeight) break;
			for(int x=0;x<macroBlockWidth;x++) {
				if(x0+x>=imageWidth) continue;
				int a=255;
				if(alphaChannel) {
					// A zero alpha writes a fully transparent zero pixel and skips colour
					// conversion.
					if((a=alphaPix[(y+border)*paddedWidth+x+border])==0) {
						pixels[(y0+y)*imageWidth+x0+x]=0;
						continue;
					}
					if(a<0) {
						 a=0;
					} else if(a>255) {
						a=255;
					}
				}
				long p=blockPix[(y+border)*paddedWidth+x+border];
				// Same colour transform as the int version, with Y above bit 40 and signed 20-bit
				// U and V fields at bits 20 and 0.
				int g=(int)((p>>40)-(((p<<24)>>44)+((p<<44)>>44))/4L);
				int r=(int)((p<<44)>>44)+g;
				int b=(int)((p<<24)>>44)+g;
				if(r<0) {
					r=0;
				} else if(r>255) {
					r=255;
				}
				if(g<0) {
					g=0;
				} else if(g>255) {
					g=255;
				}
				if(b<0) {
					b=0;
				} else if(b>255) {
					b=255;
				}
				if(compositeAlpha!=KVCJarReader.COMPOSITE_ALPHA_NONE) {
					if(compositeAlpha==KVCJarReader.COMPOSITE_ALPHA_MAX_RGB) a=r>g?r:g; a=a>b?a:b;
				}
				pixels[(y0+y)*imageWidth+x0+x]=(a<<24)|(r<<16)|(g<<8)|b;
			}
		}
	}
	
	/**
	 * Reconstruct ARGB and store block. It is guaranteed to be inside bitmap. 
	 */
	private void storeArgb(short[] alphaPix,int[] blockPix,int x0,int y0) {
		int compositeAlpha=KVCJarReader.COMPOSITE_ALPHA_NONE;
		if(reader!=null && !alphaChannel) {
			compositeAlpha=reader.getCompositeAlpha();
		}
		if(PRINT)
			System.out.println("ARGB");
		for(int y=0;y<macroBlockHeight;y++) {
			for(int x=0;x<macroBlockWidth;x++) {
				int a=255;
				if(alphaChannel) {
					if((a=alphaPix[(y+border)*paddedWidth+x+border])==0) {
						pixels[(y0+y)*imageWidth+x0+x]=0;
						continue;
					}
					if(a<0) {
						 a=0;
					} else if(a>255) {
						a=255;
					}
				}
				int p=blockPix[(y+border)*paddedWidth+x+border];
				int g=(p>>20)-(((p<<12)>>22)+((p<<22)>>22))/4;
				int r=((p<<22)>>22)+g;
				int b=((p<<12)>>22)+g;
				if(r<0) {
					r=0;
				} else if(r>255) {
					r=255;
				}
				if(g<0) {
					g=0;
				} else if(g>255) {
					g=255;
				}
				if(b<0) {
					b=0;
				} else if(b>255) {
					b=255;
				}
				if(compositeAlpha!=KVCJarReader.COMPOSITE_ALPHA_NONE){
					if(compositeAlpha==KVCJarReader.COMPOSITE_ALPHA_MAX_RGB) a=r>g?r:g; a=a>b?a:b;
				}
				pixels[(y0+y)*imageWidth+x0+x]=(a<<24)|(r<<16)|(g<<8)|b;
				if(PRINT)
					System.out.print(Integer.toHexString(pixels[(y0+y)*imageWidth+x0+x])+" ");
			}
			if(PRINT)
				System.out.println();
		}
	}

	/**
	 * Long-field counterpart of storeArgb with no bounds checks.
	 */
	private void storeArgbLong(short[] alphaPix,long[] blockPix,int x0,int y0) {
		int compositeAlpha=KVCJarReader.COMPOSITE_ALPHA_NONE;
		if(reader!=null && !alphaChannel) {
			compositeAlpha=reader.getCompositeAlpha();
		}
		for(int y=0;y<macroBlockHeight;y++) {
			for(int x=0;x<macroBlockWidth;x++) {
				int a=255;
				if(alphaChannel) {
					a=alphaPix[(y+border)*paddedWidth+x+border];
					if(a<0) {
						 a=0;
					} else if(a>255) {
						a=255;
					}
				}
				long p=blockPix[(y+border)*paddedWidth+x+border];
				int g=(int)((p>>40)-(((p<<24)>>44)+((p<<44)>>44))/4L);
				int r=(int)((p<<44)>>44)+g;
				int b=(int)((p<<24)>>44)+g;
				if(r<0) {
					r=0;
				} else if(r>255) {
					r=255;
				}
				if(g<0) {
					g=0;
				} else if(g>255) {
					g=255;
				}
				if(b<0) {
					b=0;
				} else if(b>255) {
					b=255;
				}
				if(compositeAlpha!=KVCJarReader.COMPOSITE_ALPHA_NONE) {
					if(compositeAlpha==KVCJarReader.COMPOSITE_ALPHA_MAX_RGB) a=r>g?r:g; a=a>b?a:b;
				}
				pixels[(y0+y)*imageWidth+x0+x]=(a<<24)|(r<<16)|(g<<8)|b;
			}
		}
	}

	/**
	 * 8 digits hex
	 */
	private String toHex8(int v) {
		// Prefixes seven zeros and keeps the last eight characters, so 0xff gives 000000ff.
		String s="0000000"+Integer.toHexString(v);
		return s.substring(s.length()-8);
	}
	/**
	 * 16 digits hex
	 */
	private String toHex16(long v) {
		// Prefixes fifteen zeros and keeps the last sixteen characters, giving a fixed-width
		// 16-digit string.
		String s="000000000000000"+Long.toHexString(v);
		return s.substring(s.length()-16);
	}

	/**
	 * Halves d level times, rounding up each time, giving the low-pass subband size; 17 at level 2
	 * becomes 9 and then 5.
	 */
	public static int getDimension(int d, int level) {
		for(int j=0;j<level;j++) {
			d=(d+1)>>1;
		}
		return d;
	}

	/**
	 * Static counters shared by every decoder instance, used by runCudaTest to report a running
	 * average time.
	 */
	static int cudaRuns;
	static long totalCudaTime;
	/**
	 * Times a strip decode and then a native threaded decode through the CUDA interface, printing
	 * elapsed and average microseconds.
	 */
	private void runCudaTest() {
		long t0 = (long)HighResTimer.getTimeMicros();
		
		// Test parameters
		
		int HEIGHT_TILES = 34;
		final int STRIP_HEIGHT_TILES = 9;
		int STRIP_OFFSET_TILES=0;
		
		System.out.println("MBDecoderWaveletCUDA decode Runtime.getRuntime().availableProcessors() ="+Runtime.getRuntime().availableProcessors());
		 // Allocate and initialize arrays
		BufferObjects.getCUDA().CUDA_WaveletAllocArrays(60, 34, 0);
		// 1) Test one thread in one strip
		final int STRIP_COUNT=1;
		for(int j=0;j<STRIP_COUNT;j++) {
	        // The last strip may hold fewer rows than STRIP_HEIGHT_TILES, so its height is capped
	        // to the rows remaining.
	        int ht=Math.min(HEIGHT_TILES-STRIP_OFFSET_TILES,STRIP_HEIGHT_TILES);
			System.out.println("Test MBDecoderWavelet_CUDA.CUDA_WaveletDecodeTask stripIndex="+j+" STRIP_OFFSET_TILES="+STRIP_OFFSET_TILES+" STRIP_HEIGHT_TILES="+ht);
			byte[]encodedData=varBitDecoder.getEncodedData();
            BufferObjects.getCUDA().CUDA_WaveletDecodeTask(encodedData,encodedData.length,j,STRIP_COUNT,ht,STRIP_OFFSET_TILES);
            STRIP_OFFSET_TILES+=STRIP_HEIGHT_TILES;
		}
		System.out.println("Test MBDecoderWavelet_CUDA_WaveletDecodeTask DONE time="+((long)HighResTimer.getTimeMicros()- t0));
		{
			final int nCores=1;
			System.out.println("Test MBDecoderWavelet_CUDA.CUDA_WaveletDecodeNativeThreads nCores="+nCores);
	        BufferObjects.getCUDA().CUDA_WaveletDecodeNativeThreads(0,60,34,nCores,3,
			true,varBitDecoder.getUV_QUANTIZER_FACTOR(),
			quantizers,10,0,0,0,0);
		}
		cudaRuns++;
		long t2=(long)HighResTimer.getTimeMicros()- t0;
		totalCudaTime+=t2;
		long avg=totalCudaTime/cudaRuns;
		System.out.println("MBDecoderWavelet_CUDA_WaveletDecodeNativeThreads DONE time="+t2+" Avg.time="+avg);
	}

	// Accessors for the decoding worker threads
	int getPaddedWidth() {
		return paddedWidth;
	}

	int getPaddedHeight() {
		return paddedHeight;
	}

	boolean isUseVarBitDecoder() {
		return useVarBitDecoder;
	}

	/**
	 * Returns the array workers lock on; it is null until decode has run.
	 */
	Thread[] getWorkerThreads() {
		return workerThreads;
	}
}
