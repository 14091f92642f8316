package com.brivorio.compress.video;

import com.brivorio.image.ImageEncoder;
import com.brivorio.meson.MesonByteBuffer;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class ImageSequenceDecoder
{
	private boolean debug = false;

	private static int maxVersion = 3;
	
	// Default values for Macro Block Size used for Motion Compensation
	public int MACROBLOCK_SIZE = 8;
	public int MACROBLOCK_STREAM_BLOCK_SIZE = 2048;
	public int WAVELET_MACROBLOCK_SIZE_IFRAME;
	
	// Flag indicating alpha channel is present in frame data. 
	public static int ALPHA_CHANNEL_FLAG = 1;

	// Flag indicating whether the arithmetic coder is used in entropy coding of wavelets.
	public static int ARITH_SCHRO_FLAG = 2;

	// Flag to indicate that alpha channel is present in the video data.
	private boolean hasAlphaChannel;
	
	private boolean initialized;

	// Compression types.
	public static int JPEG_COMPRESSION = 0;
	public static int WAVELET_COMPRESSION = 1;

	// Options for wavelet entropy encoding.
	public static int WAVELET_ENCODING_RANGECODER = 0;
	public static int WAVELET_ENCODING_VARBIT = 1;
	
	// Input stream (if loading from a stream channel).
	private DataInputStream input;
	
	// Buffer (if loading from a buffer).
	private MesonByteBuffer buffer;
	
	private int streamVersion; 

	private int compression;	// 0=JPEG, 1=Wavelet.
	private int frameCount;
	private int currentFrame;
	private int width;
	private int height;

	// Buffer to hold decoded image pixels.
	private int[] pixels;
	
	private int[] referenceImage;
	private byte[] blockBuffer = new byte[65536]; 
	private int[] motionVectors = new int[8192];
	private FrameDecoder intraDecoder;
	private MotionCompensator interDecoder;
	private MacroBlockStream mbDecoder;
	
	// Total decoding time, reported as an average in main().
	public static long totalDecodingTime = 0;
	
	// Search Radius used for Motion Compensation
	public int SEARCH_RADIUS;
	private float scale;
	private float quality;
	private KVCJarReader reader;
	private int pendingFrame = -1;
	private int lastFrameNo;
	private int spareY;
	private int spareZ;
	private DataBlock[] blocks = new DataBlock[128];
	

	/**
	 * Constructs ImageSequenceDecoder where the video data is read from an input stream.
	 */
	public ImageSequenceDecoder( KVCJarReader reader, InputStream is) throws IOException
	{
		this( reader, is, null, false);
	}

	
	/**
	 * Constructs ImageSequenceDecoder which reads the video data from a byte buffer.
	 */
	public ImageSequenceDecoder( KVCJarReader reader, MesonByteBuffer bb) throws IOException
	{
		this( reader, null, bb, false);
	}

	
	/**
	 * Constructs ImageSequenceDecoder which reads the video data from a byte buffer.
	 */
	public ImageSequenceDecoder( KVCJarReader reader, InputStream is, MesonByteBuffer bb) throws IOException
	{
		this( reader, is, bb, false);
	}

	/**
	 * Constructs ImageSequenceDecoder from specified input source. The input source can be an 
	 * InputStream or byte buffer.
	 * 
	 * @param is Video data input stream (null, if reading from buffer).
	 * @param bb Video data buffer (null, if reading from input stream).
	 * @param readHeaderOnly specifies whether to read only header and not initialize decoders
	 */		
	public ImageSequenceDecoder( KVCJarReader reader, InputStream is, MesonByteBuffer bb, boolean readHeaderOnly) throws IOException
	{
		if (debug) {
			System.out.println("Creating ImageSequenceDEcoder from "+(bb!=null?"MesonByteBuffer" : "InputStream"));
		}
		
		this.reader = reader;

		// Use input stream, if specified.
		if (is != null) {
			if (is instanceof DataInputStream) {
				this.input = (DataInputStream)is;
			} else {
				this.input = new DataInputStream( is);
			}
		}
		
		// Use ByteBuffer, if specified.
		if (bb != null) {
			bb.rewind();
			this.buffer = bb;
		}
		
		readHeader();
		if( readHeaderOnly) {
			return;
		}
	
		// Intra frame decoder for the stream's compression type.
		intraDecoder = new FrameDecoder( reader, width, height, compression);
		
		if (reader != null && reader.is_CUDA_Accelerated()) {
			this.mbDecoder = new CudaMacroBlockStream( reader, width, height, MACROBLOCK_SIZE, MACROBLOCK_STREAM_BLOCK_SIZE, compression);	
		} else {
			this.mbDecoder = new MacroBlockStream( reader, width, height, MACROBLOCK_SIZE, MACROBLOCK_STREAM_BLOCK_SIZE, compression);
		}

		interDecoder = new MotionCompensator( reader, width, height, mbDecoder, SEARCH_RADIUS, MACROBLOCK_SIZE);
		
		// Create buffers for storing decoded image pixels.
		if ( reader != null && reader.is_CUDA_Accelerated()) {
			if ( reader.framePixelBufferObjectID == 0) {
				reader.WIDTH_TILES = width/MACROBLOCK_SIZE;
				if ( width % MACROBLOCK_SIZE != 0) {
					reader.WIDTH_TILES++;
				}
				reader.HEIGHT_TILES = height/MACROBLOCK_SIZE;
				if ( height % MACROBLOCK_SIZE != 0) {
					reader.HEIGHT_TILES++;
				}
				reader.TILE_SIZE = MACROBLOCK_SIZE;
				reader.FRAME_BUFFER_SIZE_BYTES = reader.WIDTH_TILES*reader.HEIGHT_TILES*reader.TILE_SIZE*reader.TILE_SIZE*4;
				reader.refImageDevicePtr = BufferObjects.getCUDA().cudaMalloc( reader.FRAME_BUFFER_SIZE_BYTES);
				BufferObjects.getCUDA().cudaMemset( reader.refImageDevicePtr, 0, reader.FRAME_BUFFER_SIZE_BYTES);				
				reader.framePixelBufferObjectID = BufferObjects.getBufferObject( reader.FRAME_BUFFER_SIZE_BYTES);
			}
			int[] black = new int[ reader.FRAME_BUFFER_SIZE_BYTES/4];
			Arrays.fill( black, (0xff << 24));
			int pixImageDevicePtr = BufferObjects.mapDevicePointer( reader.framePixelBufferObjectID);
			BufferObjects.getCUDA().cudaMemcpyHostToDevice( pixImageDevicePtr, black, black.length);
			BufferObjects.unmapDevicePointer( reader.framePixelBufferObjectID, true);
			referenceImage = new int[1];
			referenceImage[0] = reader.refImageDevicePtr;
			pixels = new int[1];
		} else {
			pixels = new int[ width * height];
			referenceImage = new int[ width * height];
			initRef( pixels);
		}
	}
	
	
	public int getSearchRadius() {
		return SEARCH_RADIUS;
	}
	

	public int getMacroBlockSize() {
		return MACROBLOCK_SIZE;
	}
	

	public void initRef()
	{
		Arrays.fill( referenceImage, (0xff << 24));
	}
	

	public void initPix()
	{
		if ( reader.is_CUDA_Accelerated()) {
			int ptr = BufferObjects.mapDevicePointer( reader.framePixelBufferObjectID);
			BufferObjects.getCUDA().cudaMemset( ptr, 0, reader.FRAME_BUFFER_SIZE_BYTES);
			BufferObjects.unmapDevicePointer( ptr);			
		} else {
			Arrays.fill( pixels, (0xff << 24));
		}
	}
	

	public void initRef( int[] ref)
	{
		Arrays.fill( ref, (0xff << 24));
	}

	public void initRef( int ref)
	{
		if ( reader.is_CUDA_Accelerated()) {
			BufferObjects.getCUDA().cudaMemset( ref, 0, reader.FRAME_BUFFER_SIZE_BYTES);
		} 
	}
	

	public MacroBlockStream getMBStreamDecoder()
	{
		return mbDecoder;
	}

	public void setMBStreamDecoder( MacroBlockStream mbDecoder)
	{
		this.mbDecoder = mbDecoder;
	}

	public int getFrameCount()
	{
		return frameCount;
	}
	

	/**
	 * Gets the width of the image frame.
	 */
	public int getWidth()
	{
		return width;
	}
	

	/**
	 * Gets the height of the image frame.
	 */
	public int getHeight()
	{
		return height;
	}


	/**
	 * Gets the type of compression used on the frames.
	 */
	public int getCompression()
	{
		return compression;
	}


	/**
	 * Gets flag to indicate if alpha channel is present in the video data.
	 */
	public boolean getHasAlphaChannel()
	{
		return hasAlphaChannel;
	}
	
	
	public void setPixels( int[] pix)
	{
		if (!reader.is_CUDA_Accelerated()) {
			System.arraycopy( pix, 0, pixels, 0, pix.length);
		}
	}

	
	public int getNextFrame( int[] pix) throws IOException
	{
		return getNextFrame( pix, false);
	}
	
	
	public int getNextFrame( int[] pix, boolean skipIFrame) throws IOException
	{
		decodeFrame( currentFrame, skipIFrame);
		if (reader == null || !reader.is_CUDA_Accelerated()) {
			System.arraycopy( pixels, 0, pix, 0, pixels.length);
		}
		
		return currentFrame++;
	}

	
	public int getLastDecodedFrame (int[] pix) throws IOException
	{	
		System.arraycopy( pixels, 0, pix, 0, pixels.length);
		
		return currentFrame;
	}
		
	
	public int getIFrame( int frameNo, int[] pix) throws IOException
	{
		currentFrame = frameNo;
		decodeFrame( frameNo, false);
		if (reader == null || !reader.is_CUDA_Accelerated()) {
			System.arraycopy( pixels, 0, pix, 0, pixels.length);
		}
		
		return frameNo++;
	}


	/**
	 * Reads header information from stream.
	 */
	private void readHeader() throws IOException
	{
		int magic = readByte();
		if (magic != 0xfa) {
			throw new IOException("Invalid stream header");
		}
		
		this.streamVersion = readByte(); 
		if (streamVersion > maxVersion) {
			throw new IOException( "Unsupported KVC version " + streamVersion);
		}
		
		this.compression = readByte();

		// If JPEG compression, turn off CUDA acceleration. Keep CUDA only if
		// wavelet and VarBit encoding are also used. 
		if (reader != null && reader.is_CUDA_Accelerated() && compression == JPEG_COMPRESSION) {
			reader.set_CUDA_Accelerated( false);
		}
		
		int waveletEncoding = readByte();
		
		if (reader != null && reader.is_CUDA_Accelerated() && waveletEncoding != WAVELET_ENCODING_VARBIT) {
			reader.set_CUDA_Accelerated( false);
		}
		
		this.frameCount = readInt();
		this.width = readInt();
		this.height = readInt();
		if (width <= 0 || height <= 0 || (long)width * (long)height > Integer.MAX_VALUE) {
			throw new IOException( "Invalid frame size " + width + "x" + height);
		}
		
		this.MACROBLOCK_SIZE = readInt();
		this.MACROBLOCK_STREAM_BLOCK_SIZE = readInt();
		this.SEARCH_RADIUS = readInt();
		this.scale = readFloat();
		this.quality = readFloat();
		
		int flags = readInt();
		if ((flags & ALPHA_CHANNEL_FLAG) != 0) {
			this.hasAlphaChannel = true;
		}
		
		if ((flags & ARITH_SCHRO_FLAG) != 0 && reader != null) { 
			reader.USE_ARITH_SCHRO = true;
		}
		
		if( debug) {
			System.out.println("SIZE=" + width + "x" + height);
			System.out.println("QUALITY=" + quality);
			System.out.println("USE_ARITH_SCHRO=" + reader.USE_ARITH_SCHRO);
		}
		
	}
	
	
	void writeHeader( DataOutputStream dos) throws IOException
	{
		dos.writeByte( 0xfa);		// Magic file number.
		dos.writeByte( VideoEncoder.VERSION);
		dos.writeByte( compression);
		dos.writeByte( 0);
		dos.writeInt( frameCount);
		dos.writeInt( width);
		dos.writeInt( height);
		dos.writeInt( MACROBLOCK_SIZE);
		dos.writeInt( MACROBLOCK_STREAM_BLOCK_SIZE);
		dos.writeInt( SEARCH_RADIUS);
		dos.writeFloat( scale);
		dos.writeFloat( quality);
		dos.writeInt( hasAlphaChannel ? ALPHA_CHANNEL_FLAG : 0);
	}
	
	
	private int readByte() throws IOException
	{
		if (input != null) {
			return input.read();
		} else {
			return buffer.get() & 0xff;
		}
	}
	
	
	private int readInt() throws IOException
	{
		if (input != null) {
			return input.readInt();
		} else {
			return buffer.getInt();
		}
	}
	
	
	private float readFloat() throws IOException
	{
		if (input != null) {
			return input.readFloat();
		} else {
			return buffer.getFloat();
		}
	}
	
	
	private void decodeFrame( int frameNo, boolean skipIFrame) throws IOException
	{
		int dbType = readBlockType( frameNo);
		// Keep the previous frame as reference, unless on CUDA or skipping an I frame (type 0).
		if ((reader == null || !reader.is_CUDA_Accelerated()) && (!skipIFrame || dbType != DataBlock.I_FRAME)) {
			System.arraycopy( pixels, 0, referenceImage, 0, pixels.length);
		}
		
		// Type 4: macro block stream data preceding the frame.
		while (dbType == DataBlock.MB_STREAM) {
			if( debug) {
				System.out.println("***** ImageSequenceDecoder: frame type=MB");
			}
			mbDecoder.decode( blockBuffer);
			dbType = readBlockType( frameNo);
		}

		switch (dbType) {
		case DataBlock.I_FRAME:
			if( debug) {
				if (skipIFrame) {
					System.out.println("***** ImageSequenceDecoder: frame type=I SKIPPED");
				} else { 	
					System.out.println("***** ImageSequenceDecoder: frame type=I"); 
				}
			}
			if (!skipIFrame) {
				intraDecoder.decode( blockBuffer, pixels);
			}
			break;

		case DataBlock.Z_FRAME:
			if( debug) {
				System.out.println("***** ImageSequenceDecoder: frame type=Z"); 
			}
			break;
			
		case DataBlock.P_FRAME:
		case DataBlock.P_FRAME2:
			if( debug) {
				System.out.println("***** ImageSequenceDecoder: frame type=P"); 
			}
			
			if (reader != null && reader.is_CUDA_Accelerated()) {
				pixels[0] = BufferObjects.mapDevicePointer( reader.framePixelBufferObjectID);
			}
			interDecoder.decode( blockBuffer, motionVectors, referenceImage, pixels);
			break;
			
		default:
			throw new IOException("Invalid data block type " + blockHeader.frameType);
		}
		
		if (reader != null && reader.is_CUDA_Accelerated()) {
     		BufferObjects.getCUDA().cudaThreadSynchronize();
		}
		
		pendingFrame = -1;
		lastFrameNo = frameNo;
	
	}

	
	private DataBlock blockHeader = new DataBlock();

	private int readBlockType( int expectedFrameNo) throws IOException
	{
		if (input != null) {
			blockHeader.read( input);
		} else {
			blockHeader.read( buffer);
		}
		
		int type = blockHeader.frameType;
		this.currentFrame = blockHeader.frameNo;
		
		blockBuffer = blockHeader.encodedData;
		motionVectors = blockHeader.intData;
		
		return type;
	}
	
	
	public static void main( String[] arg)
	{
		long startTime = System.currentTimeMillis();
		
		try {
			String path = arg[0];
			BufferedInputStream input = new BufferedInputStream(
				new FileInputStream( path), 0x100000);

			path = path.substring( 0, path.length() - 4);
			ImageSequenceDecoder decoder = new ImageSequenceDecoder( null, input);
			int frameCount = decoder.getFrameCount();
			int width = decoder.getWidth();
			int height = decoder.getHeight();
			System.out.println( "Frame Count = " + frameCount);
			System.out.println( "Frame Width = " + width);
			System.out.println( "Frame Height = " + height);
			int[] pix = new int[width * height];
			
			for (int frame = 0; frame < frameCount; frame++) {
				decoder.getNextFrame( pix);
				System.out.println( "Frame DECODED = " + frame);
				BufferedImage imageToEncode = new BufferedImage( width, height,BufferedImage.TYPE_INT_ARGB);
				imageToEncode.setRGB(0,0,width,height,pix,0,width);
				byte[] bytes = ImageEncoder.encode( imageToEncode, 90, 1041, 1.0F);
							
				String number = "00000"+(frame + 1);
				int nDigits = 4;
				number = number.substring( number.length() - nDigits);
				String filename = path +number+ ".jpg";
				FileOutputStream output = new FileOutputStream( filename);
				output.write( bytes);
				output.close();
			}
			
			System.out.println("****************** Elapsed time=" + (System.currentTimeMillis() - startTime));
			System.out.println("****************** Average decoding time=" + (totalDecodingTime/frameCount));

		}
		catch (Exception e) {
			e.printStackTrace( System.out);
		}
	}

}
