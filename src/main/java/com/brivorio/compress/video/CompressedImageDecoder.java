/*
 * Decodes one compressed image from a byte array into an int pixel array. decode parses a fixed
 * header into fields, then takes one of three paths: a length-prefixed JPEG block handed to
 * FrameDecoder, a var-bit path that builds a WaveletMacroBlockDecoder plus a CUDA or CPU pixel
 * decoder, or an arithmetic-model path feeding a MacroBlockDecoder. The header fields are state
 * shared by readHeader, readStreams and decode, so readHeader must run first, because its strip
 * count decides how readStreams reads the rest.
 */
package com.brivorio.compress.video;

import com.brivorio.compress.arithmetic.ArithmeticModel;
import com.brivorio.compress.arithmetic.MacroBlockDecoder;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

public class CompressedImageDecoder {

    public static boolean USE_MULTICORE = true;
    
    public static int nCores = 1;

    static {
        if (USE_MULTICORE) {
            nCores = Runtime.getRuntime().availableProcessors();
            USE_MULTICORE = nCores > 1;
        }
    }
	
    private int maxVersion  = 1;

	private int imageWidth;
	private int imageHeight;
	private WaveletVideoDecoder pixelDecoder;
	private int encodedWidth;
	private int encodedHeight;
	private int paddingLevel;
	private float quantizer;
	private float uvQuantizer;
	private byte[] lumaStream;
	private byte[] chromaStream;
	private byte[] jpegData;
	private ArithmeticModel lumaModel;
	private ArithmeticModel chromaModel;
	private MacroBlockDecoder rleDecoder;
	private WaveletMacroBlockDecoder waveletDecoder;
	private int transformLevel;
	
	private int uvQuantizerFactor = 2048;

	/**
	 * Bits of the header flag short; bits 13 to 15 of the same short hold the padding level.
	 */
	public static int ALTERNATE_ENCODING_FLAG = 0x01;
	public static int VARBIT_ENCODING_FLAG    = 0x02;
	public static int ALPHA_CHANNEL_FLAG      = 0x04;
	public static int BILINEAR_GRADIENT_FLAG  = 0x08;
	
	private boolean useJpeg = false;
	private boolean useVarBit;
    private KVCJarReader reader;
    private int imageDevPtr = 0;
    private boolean hasAlpha;
    private boolean hasBilinearGradient;
    private int stripCount;
    private byte[][] stripData;
	
    public CompressedImageDecoder(int width, int height) {
        this(null, width, height, 0);
    }
    
    public CompressedImageDecoder(KVCJarReader reader, int width, int height) {
        this(reader, width, height, 0);
    }
    
	public CompressedImageDecoder(KVCJarReader reader, int width, int height, int imageDataDevPtr) {
	    this.reader = reader;
		imageWidth = width;
		imageHeight = height;
		this.imageDevPtr = imageDataDevPtr;
	}

	public MacroBlockDecoder getRLEDecoder() {
		return rleDecoder;
	}

    /**
     * Same as the three-argument form with copyIntoRef true, a value passed on only to the CUDA
     * pixel decoder.
     */
    public void decode(byte[] encodedData, int[] pix) throws IOException {
        decode(encodedData, pix, true);
    }
	
	public void decode(byte[] encodedData, int[] pix, boolean copyIntoRef) throws IOException {
		ByteArrayInputStream bstr = new ByteArrayInputStream(encodedData);
		DataInputStream dstr = new DataInputStream(bstr);

		readHeader(dstr);
		
		if ( useJpeg ) {
			readJpegData(dstr);
			new FrameDecoder(reader, imageWidth, imageHeight, ImageSequenceDecoder.JPEG_COMPRESSION).
					decode(jpegData, pix);
			return;
		} else {
			readStreams(dstr);
		}

		// The coded area is padded by paddingLevel on each side, so for encodedWidth 64 and
		// paddingLevel 2 the coefficient decoder works on width 68. With several strips, strip 0
		// seeds the decoder and the whole strip array goes to the pixel decoder.
		if (useVarBit) {
		    boolean useArith = reader != null ? reader.USE_ARITH_SCHRO : false;
			if ( stripCount <= 1 && stripData == null ) {
    			waveletDecoder =
    					new WaveletMacroBlockDecoder(lumaStream, 
    							encodedWidth+2*paddingLevel, encodedHeight+2*paddingLevel, 
    							transformLevel, true, uvQuantizerFactor, useArith);
			} else {
			    waveletDecoder =
                        new WaveletMacroBlockDecoder(stripData[0], 
                                encodedWidth+2*paddingLevel, encodedHeight+2*paddingLevel,
                                transformLevel, true, uvQuantizerFactor, useArith);
			}
			if ( reader != null && reader.is_CUDA_Accelerated() ) {
			    pixelDecoder = new CudaPixelDecoder(reader, encodedWidth, encodedHeight, 
			            transformLevel, paddingLevel, useVarBit, hasAlpha, useArith, stripCount);
			    ((CudaPixelDecoder)pixelDecoder).setImageDevPtr(imageDevPtr, copyIntoRef);
			} else {
			    pixelDecoder = new WaveletVideoDecoder(reader, encodedWidth, encodedHeight, 
			            transformLevel, paddingLevel, useVarBit, hasAlpha, stripCount);
			}
			// readStreams leaves stripData null for a single strip, so only multi-strip images
			// pass strips on.
			if ( stripCount > 1 ) pixelDecoder.setStrips(stripData);
			pixelDecoder.setQuantizers(quantizer, uvQuantizer);
			pixelDecoder.setImagePixels(pix, imageWidth, imageHeight, waveletDecoder);
			pixelDecoder.setGradient(hasBilinearGradient);
	
		} else {
			// Without the var-bit flag, the luma and chroma streams each load their own arithmetic
			// model, and MacroBlockDecoder reads coefficients from both.
			lumaModel = new ArithmeticModel();
			lumaModel.decode(lumaStream, lumaStream.length);
			chromaModel = new ArithmeticModel();
			chromaModel.decode(chromaStream, chromaStream.length);
	
			rleDecoder =
					new MacroBlockDecoder(encodedWidth+2*paddingLevel,encodedHeight+2*paddingLevel, 
							lumaModel, chromaModel, !USE_MULTICORE, uvQuantizerFactor);
			pixelDecoder = new WaveletVideoDecoder(
					reader, encodedWidth, encodedHeight, transformLevel, paddingLevel, useVarBit, hasAlpha, stripCount);
			pixelDecoder.setQuantizers(quantizer, uvQuantizer);
			pixelDecoder.setImagePixels(pix, imageWidth, imageHeight, rleDecoder);
		}
	
		// Pixels are produced only here, after every setter above has run.
		pixelDecoder.decode();
	}
	
	/**
	 * Big-endian layout as DataInputStream reads it: version short, transform level short, two
	 * ignored ints, encoded width and height ints, luma and chroma quantizer floats, chroma factor
	 * short, flags short, strip count byte, three ignored bytes; 36 bytes in all.
	 */
	private void readHeader(DataInputStream dstr) throws IOException {
		int version = dstr.readShort();
		
		if (version > maxVersion) {
			throw new IOException("Unsupported version of the image compression");
		}
		
		transformLevel = dstr.readShort();
		dstr.readInt(); // unused header field
		dstr.readInt(); // unused header field
		encodedWidth = dstr.readInt();
		encodedHeight = dstr.readInt();
		quantizer = dstr.readFloat();
		uvQuantizer = dstr.readFloat();
		
		int uvq = dstr.readShort();
		if (uvq != 0) {
			uvQuantizerFactor = uvq;
		}
		
		// Each flag is reset first so a reused decoder keeps nothing from a previous header.
		int flags = dstr.readShort();
		useJpeg = false;
		useVarBit = false;
		hasAlpha = false;
		hasBilinearGradient = false;
		
		if ((flags & ALTERNATE_ENCODING_FLAG) != 0) {
			useJpeg = true;
		}
		
		if ((flags & VARBIT_ENCODING_FLAG) != 0) {
			useVarBit = true;
		}
		
        if ((flags & ALPHA_CHANNEL_FLAG) != 0) {
            hasAlpha = true;
        }
        
        if ((flags & BILINEAR_GRADIENT_FLAG) != 0) {
            hasBilinearGradient = true;
        }
        
		// The flags short is sign-extended, but masking after the shift keeps the padding level in
		// 0..7.
		paddingLevel = ((flags >> 13) & 0x07);
		
		// The signed byte stores count minus one: bytes 0..127 give 1..128 strips, and any
		// negative byte gives 0 or less and is rejected.
		stripCount = dstr.readByte() + 1;
		if (stripCount < 1) {
			throw new IOException("Invalid strip count " + stripCount);
		}
		dstr.readByte();
		dstr.readByte();
		dstr.readByte();

	}

    private void readStreams(DataInputStream dstr) throws IOException {
        if ( stripCount == 1 ) {
            stripData = null;
    		int clen = readLength(dstr);
    		lumaStream = new byte[clen];
    		dstr.read(lumaStream);
    
    	    int vlen = readLength(dstr);
    		chromaStream = new byte[vlen];
    		dstr.read(chromaStream);
        } else {
            stripData = new byte[stripCount][];
            for(int j=0; j< stripCount; j++) {
                try {
                    int len = readLength(dstr);
                    stripData[j] = new byte[len];
                    dstr.read(stripData[j]);
                } catch (EOFException ex) {
                    stripCount = j;
                }
            }
        }
    }

	private void readJpegData(DataInputStream dstr) throws IOException {
		int len = readLength(dstr);
		jpegData = new byte[len];
		dstr.read(jpegData);
	}

	/**
	 * Accepts a length only between 0 and the bytes still left; for a ByteArrayInputStream,
	 * available() is exactly that remainder.
	 */
	private static int readLength(DataInputStream dstr) throws IOException {
		int len = dstr.readInt();
		if (len < 0 || len > dstr.available()) {
			throw new IOException("Invalid stream length " + len);
		}
		return len;
	}
}
