/*
 * Turns a series of ARGB frames into one compressed video stream. Each added frame is rescaled if
 * asked, checked against the first frame's size, and then stored as a Z-frame if it matches the
 * previous frame exactly, otherwise as an I-frame or a motion-predicted P-frame. Encoded frames
 * wait in a Vector until encode writes the header and then the frames, putting macroblock stream
 * blocks in front of each P-frame. Calls must run in this order: construct, addImage for each
 * frame, encode once, then getFrameMap or printStat. Many settings are static, so each constructor
 * call changes them for every instance.
 */
package com.brivorio.compress.video;

import com.brivorio.compress.arithmetic.ArithmeticCoder;
import com.brivorio.compress.ImageScaler;
import com.brivorio.ui.ImageLoadObserver;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

public class VideoEncoder {

    public static boolean DISCARD_LAST_BAND = false;
    public static boolean IS_PPT = false;


    /**
     * When true, encode also hands each block it writes, macroblock blocks included, to a
     * FrameMapWriter.
     */
    public static boolean BUILD_FRAME_MAP = true;

    /**
     * Written as the second header byte; writeHeader raises it to 3 for alpha or arithmetic-coded
     * streams, and the static keeps that value afterwards.
     */
    public static int VERSION = 2;


    /************ INSERT I-FRAME EVERY 10 FRAMES *******************************/
    public static int INSERT_IFRAME_AFTER = 10;

    /************ FORCE I-FRAME AT THIS FRAME NUMBER (-1 = OFF) **************/
    public static int FORCE_IFRAME = -1;

    /**
     * A frame becomes a P-frame only if its predicted macroblocks cover at least this fraction of
     * the frame area.
     */
    public static float PORTION_OF_MBS_PFRAME = 0.5f;

    /**
     * Motion estimation is skipped, so each frame that is not a duplicate becomes an I-frame;
     * exact duplicates still become Z-frames.
     */
    public static boolean I_FRAMES_ONLY = false;

    /**
     * When true, each I-frame gets a fresh AsyncFrameEncoder that fills in a block created with no
     * data.
     */
    public static boolean ENCODE_IFRAME_IN_PAR = false;

    public static boolean PRINT = false;


    /**
     * Both sizes are set by the constructor: 32 and 256 for wavelet compression, otherwise 8 and
     * 2048.
     */
    public static int MACROBLOCK_STREAM_BLOCK_SIZE;
    public static int MACROBLOCK_SIZE;


    /************ USE THE DECODED P-FRAME AS THE NEXT REFERENCE ************/
    private boolean decodeReference = true;

    /**
     * Search radius passed to the motion estimator.
     */
    public static int SEARCH_RADIUS = 2;


    /**
     * Passed to the MotionEstimator and written into the header as a float.
     */
    private double psnrThreshold = 30;
    /**
     * For wavelet compression the constructor derives these from quality, and each Q1 copies its
     * Q0.
     */
    public static float WAVELET_QUANTIZER_FACTOR_Q0 = 2;
    public static float WAVELET_QUANTIZER_FACTOR_Q1 = 2;

    public static float WAVELET_QUANTIZER_FACTOR_Q0_PFRAME = 2;
    public static float WAVELET_QUANTIZER_FACTOR_Q1_PFRAME = 2;


    public static int WAVELET_MACROBLOCK_SIZE_IFRAME = 32;


    /**
     * The quality of video. The quality of I-frame is defined by this
     * parameter.
     *
     */
    private float quality;

    /**
     * Static, so it is overwritten by each constructor call; it is printed as hex.
     */
    public static int targetSampling;

    private int compression;

    /**
     * The caller's array for the current frame, kept by reference.
     */
    private int[] pixels;
    private int width;
    private int height;
    /**
     * Reference frame for motion estimation: after a P-frame it is the estimator's decoded output,
     * otherwise a copy of the source pixels.
     */
    private int[] decodedFrame;
    /**
     * Copy of the last added source frame, used to detect exact repeats.
     */
    private int[] previousPixels;
    private int[] interlaced;

    private int sequenceIndex = 0;
    /**
     * Number of frames added so far and the index of the next one; each frame adds exactly one
     * block to frames, so frames.size() equals it.
     */
    private int frameCount = 0;
    private int sequenceStart = 0;

    private MotionEstimator motionEstimator;
    private Vector frames = new Vector();


    private ArithmeticCoder arithmeticCoder;

    private AsyncFrameEncoder iFrameEncoder;

    /**
     * Shared with the MotionEstimator, which gets it in its constructor; encode interleaves its
     * data blocks with the frames.
     */
    private MacroBlockEncoder2 blockStream;


    /**
     * Static and reset by each constructor; I-frame bytes are added only during encode.
     */
    public static int totalLength = 0;


    /**
     * The size counters add 12 for each frame block on top of its payload.
     */
    private int iFrameCount = 0;
    private int iFrameTotalSize = 0;

    private int pFrameCount = 0;
    private int pFrameTotalSize = 0;

    private int zFrameCount = 0;
    private int zFrameTotalSize = 0;

    public static int mbStreamCount = 0;
    public static int mbStreamTotalSize = 0;

    /**
     * Counts P-frames since the last I-frame; Z-frames leave it unchanged, so runs of repeats do
     * not bring the next forced I-frame closer.
     */
    private int framesSinceIFrame = 0;


    private int scalePercent = 100;
    /**
     * When true, the scaled width and height are rounded to the nearest multiple of 8.
     */
    private boolean keepTiles;

    public boolean ALPHA_CHANNEL;
    /**
     * Static and sticky: once any frame has a pixel that is not fully opaque, it stays true for
     * all later frames and instances.
     */
    public static boolean ALPHA_CHANNEL_DETECTED;


    /**
     * Integer frame numbers that are always encoded as I-frames.
     */
    private Vector stopFrames;

    /**
     * When true, encode calls flush on each block right after writing it.
     */
    boolean flushEachBlock = false;


    private FrameMapWriter frameMapWriter;

    private static boolean silent;



    /**
     * Uses the same quality for I- and P-frames, a PSNR of -1 so the threshold is derived, and a
     * search radius of 2.
     */
    public VideoEncoder(float targetQuality, int targetSampling, int compression) {
    	this(targetQuality, targetQuality, targetSampling, compression, false, -1, 2);
    }


    public VideoEncoder(float targetQuality, float targetQualityPFrame, int targetSampling, int compression, boolean ALPHA_CHANNEL) {
    	this(targetQuality, targetQualityPFrame, targetSampling, compression, ALPHA_CHANNEL, -1, 2);
    }


    /**
     * Quality values are clamped to 10..100. A PSNR of 0 or less gives 30 + 12 * P-frame quality /
     * 100, so quality 50 gives 36. Wavelet quantizer factors grow as quality drops: at 90 or below
     * the factor is 1.8 + (90 - q) / 90 * 1.3, so q = 45 gives 2.45; above 90 it is 1.0 + (100 -
     * q) / 10 * 0.8, so q = 95 gives 1.4. Both formulas give 1.8 at 90.
     */
    public VideoEncoder(float targetQuality,
                        float targetQualityPFrame,
                        int targetSampling,
                        int compression,
                        boolean ALPHA_CHANNEL,
                        float PSNR,
                        int SEARCH_RADIUS) {

        this.ALPHA_CHANNEL = ALPHA_CHANNEL;
        // Static, so this changes the radius for every encoder.
        VideoEncoder.SEARCH_RADIUS = SEARCH_RADIUS;
        if(targetQuality < 10) {
            targetQuality = 10;
        }
        if(targetQuality > 100) {
            targetQuality = 100;
        }

        if(targetQualityPFrame < 10) {
            targetQualityPFrame = 10;
        }
        if(targetQualityPFrame > 100) {
            targetQualityPFrame = 100;
        }

        if(PSNR <= 0) {
            this.psnrThreshold = 30f + 12f * targetQualityPFrame / 100f;
        } else {
            this.psnrThreshold = PSNR;
        }

        if (!silent) {
            System.out.println("***** I-FRAME TARGET QUALITY = " + targetQuality);
            System.out.println("***** P-FRAME TARGET QUALITY = " + (I_FRAMES_ONLY ? "N/A" : ("" + targetQualityPFrame)));
            System.out.println("***** SUBSAMPLING = " + Integer.toHexString(targetSampling));
            System.out.println("***** PSNR THRESHOLD = " + psnrThreshold);
            System.out.println("***** SEARCH RADIUS  = " + SEARCH_RADIUS);
            if(INSERT_IFRAME_AFTER > 10000) {
                System.out.println("***** INSERT I-FRAME AFTER = NEVER");
            } else {
                System.out.println("***** INSERT I-FRAME AFTER = "+INSERT_IFRAME_AFTER);
            }

            if(FORCE_IFRAME != -1) {
                System.out.println("***** FORCED I-FRAME = "+FORCE_IFRAME);
            }
        }

        if(compression == ImageSequenceDecoder.WAVELET_COMPRESSION) {
            // quantizer factor grows as the target quality drops

            if(targetQuality <= 90) {
                WAVELET_QUANTIZER_FACTOR_Q0 = 1.8f + (90 - targetQuality)/90f * 1.3f;
            } else {
                WAVELET_QUANTIZER_FACTOR_Q0 = 1.0f + (100 - targetQuality)/10f * 0.8f;
            }

            if(targetQualityPFrame <= 90) {
                WAVELET_QUANTIZER_FACTOR_Q0_PFRAME = 1.8f + (90 - targetQualityPFrame)/90f * 1.3f;
            } else {
                WAVELET_QUANTIZER_FACTOR_Q0_PFRAME = 1.0f + (100 - targetQualityPFrame)/10f * 0.8f;
            }

            if(targetQuality >= 100) {
                // Printed below as this value divided by 1024, which gives 1.
                FrameEncoder2.UV_QUANTIZER_FACTOR = 1024;
            }

            WAVELET_QUANTIZER_FACTOR_Q1 = WAVELET_QUANTIZER_FACTOR_Q0;


            WAVELET_QUANTIZER_FACTOR_Q1_PFRAME = WAVELET_QUANTIZER_FACTOR_Q0_PFRAME;


            if (!silent) {
                System.out.println("***** I-FRAME WAVELET QUANTIZER FACTOR 1 = " + WAVELET_QUANTIZER_FACTOR_Q0);
                System.out.println("***** I-FRAME WAVELET QUANTIZER FACTOR 2 = " + WAVELET_QUANTIZER_FACTOR_Q1);

                System.out.println("***** P-FRAME WAVELET QUANTIZER FACTOR 1 = " + WAVELET_QUANTIZER_FACTOR_Q0_PFRAME);
                System.out.println("***** P-FRAME WAVELET QUANTIZER FACTOR 2 = " + WAVELET_QUANTIZER_FACTOR_Q1_PFRAME);
                System.out.println("***** UV WAVELET QUANTIZER FACTOR  = " + (FrameEncoder2.UV_QUANTIZER_FACTOR / 1024));

            }




            MACROBLOCK_SIZE = 32;
            MACROBLOCK_STREAM_BLOCK_SIZE = 256;

            String varbit = "VarBit(Plain" + (MacroBlockEncoder.ZRLE ? ",ZRLE" : "") + ")";

            if(MacroBlockEncoder.USE_ARITH_SCHRO) {
                varbit = "VarBit(Arithmetic)";
            }

            if (!silent) {
                System.out.println("***** WAVELET ENCODING  = " + (FrameEncoder2.USE_VARBIT_ENCODING ? varbit : "RangeCoder"));
                System.out.println("***** CHECK FOR ALPHA CHANNEL = " + ALPHA_CHANNEL);
                System.out.println("***** BILINEAR GRADIENT ENCODING = " + MacroBlockEncoder3.USE_GRADIENT_ENCODER );
                System.out.println("***** CLASSIFIED QUANTIZATION ENCODING = " + MacroBlockEncoder3.CLASSIFIED_QUANTIZATION);

            }
        } else {
            MACROBLOCK_SIZE = 8;
            MACROBLOCK_STREAM_BLOCK_SIZE = 8 * 256;
        }
        if (!silent) {
            System.out.println("***** MACROBLOCK SIZE  =" + MACROBLOCK_SIZE);
        }

        this.quality = targetQuality;
        this.targetSampling = targetSampling;
        this.compression = compression;

        this.frameCount = 0;
        this.sequenceStart = 0;
        this.frames = new Vector();

        // The statistics counters are reset here, including the static ones shared by every
        // instance.
        totalLength = 0;
        iFrameCount = 0;
        iFrameTotalSize = 0;

        pFrameCount = 0;
        pFrameTotalSize = 0;
        zFrameCount = 0;
        zFrameTotalSize = 0;

        mbStreamCount = 0;
        mbStreamTotalSize = 0;

        framesSinceIFrame = 0;
    }

    public void setPSNR(float PSNR) {
    }

    /**
     * Static, so it silences console output for all instances.
     */
    public static void setSilent(boolean b) {
        silent = b;
    }

    public void setStopFrames(Vector stopFrames) {
        this.stopFrames = stopFrames;
    }

    /**
     * Also clears keepTiles, so the size follows the scale alone.
     */
    public void setScale(int percent) {
        this.scalePercent = percent;
        keepTiles = false;
    }

    public void setScale(int percent, boolean keepTiles) {
        this.scalePercent = percent;
        this.keepTiles = keepTiles;
    }

    /**
     * Both values are 0 until the first frame is added.
     */
    public int getWidth() {
        return width;
    }


    public int getHeight() {
        return height;
    }


    public int[] getPixels() {
        return pixels;
    }

    /**
     * Reads the whole file into a buffer sized by the file length and decodes it as an image.
     */
    public void addImage(String filename) throws Exception {
        DataInputStream data = new DataInputStream(new FileInputStream(filename));
        int origLength = (int) (new File(filename).length());

        byte buffer[] = new byte[origLength];
        data.readFully(buffer);
        data.close();

        addImage(buffer);
    }


    public void addImage(byte[] imageBytes) throws Exception {
        // The Toolkit loads the image asynchronously, so the call waits for its size, with a limit
        // of 3000, before the pixels are grabbed.
        Image image = Toolkit.getDefaultToolkit().createImage(imageBytes);
        new ImageLoadObserver();
        ImageLoadObserver.waitForSize(image, 3000);
        addImage(image);
        image.flush();
    }


    public void addImage(Image image) throws Exception {
        if(scalePercent != 100) {
            Image rescaled;
            if(keepTiles) {
                int w = (int)(scalePercent/100f*image.getWidth(null));
                if(w % 8 != 0) {
                    // Rounds to the nearest multiple of 8, halves going up: 101 becomes 104, 99
                    // becomes 96 and 100 becomes 104.
                    w = ((w+4)/8) * 8;
                }
                int h = (int)(scalePercent/100f*image.getHeight(null));
                if(h % 8 != 0) {
                    h = ((h+4)/8) * 8;
                }

                rescaled = ImageScaler.rescale(image, scalePercent/100f, w, h, true, false);
            } else {
                rescaled = ImageScaler.rescale(image,
                                               scalePercent / 100f,
                        -1,
                        -1,
                        true,
                        false);
            }
            image = rescaled;

        }

        int width = image.getWidth(null);
        int height = image.getHeight(null);

        int[] pix = new int[width * height];

        PixelGrabber pg = new PixelGrabber(
                image, 0, 0, width, height, pix, 0, width);

        pg.grabPixels();

        // Passes alreadyRescaled = true so the int[] overload does not scale the pixels a second
        // time.
        addImage(pix, width, height, true);
    }


    public void addImage(int[] pix, int width, int height) throws Exception {
        addImage(pix, width, height, false);
    }


    /**
     * When scaling is on and the pixels are not yet scaled, they are wrapped in a BufferedImage
     * and sent back through the Image overload, which scales them and comes back here with
     * alreadyRescaled set, so the recursion stops after one round.
     */
    public void addImage(int[] pix, int width, int height, boolean alreadyRescaled) throws Exception {
        if(scalePercent != 100 && !alreadyRescaled) {
            BufferedImage bim = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            bim.setRGB(0,0, width, height, pix, 0, width);
            addImage(bim);
            return;
        }

        if(ALPHA_CHANNEL) {
            if(hasTransparency(pix)) {
                if(!ALPHA_CHANNEL_DETECTED && !silent ) {
                    System.out.println("***** ALPHA CHANNEL DETECTED");
                }

                ALPHA_CHANNEL_DETECTED = true;
            }
        }
        this.pixels = pix;

        // A stored size of 0 means no frame has been added yet, so the first frame sets the size
        // and each later frame must match it.
        if ((this.width != 0) && (width != this.width)) {
            throw new Exception(
                    "Invalid width of the image in the sequence");
        }

        if ((this.height != 0) && (height != this.height)) {
            throw new Exception(
                    "Invalid height of the image in the sequence");
        }

        this.width = width;
        this.height = height;

        // encoders are created with the first frame
        if (motionEstimator == null) {
            blockStream = new MacroBlockEncoder2(width, height, MACROBLOCK_SIZE, quality, targetSampling, compression, ALPHA_CHANNEL);

            motionEstimator = new MotionEstimator(width, height,
                    psnrThreshold, blockStream, SEARCH_RADIUS, MACROBLOCK_SIZE, ALPHA_CHANNEL);

            iFrameEncoder = new AsyncFrameEncoder(width, height, quality, targetSampling, compression, ALPHA_CHANNEL);
        }

        // Set again for every frame because alpha may first be detected partway through the
        // sequence.
        blockStream.setAlphaChannel(ALPHA_CHANNEL_DETECTED);
        motionEstimator.setAlphaChannel(ALPHA_CHANNEL_DETECTED);
        iFrameEncoder.setAlphaChannel(ALPHA_CHANNEL_DETECTED);

        if(decodedFrame == null) {
            decodedFrame = new int[width * height];
            if(ALPHA_CHANNEL) {
                // With alpha enabled, the starting reference is opaque black instead of all-zero
                // pixels.
                Arrays.fill(decodedFrame, 0xFF000000);
            }
        }

        if(previousPixels == null) {
            previousPixels = new int[width * height];
            if(ALPHA_CHANNEL) {
                Arrays.fill(previousPixels, 0xFF000000);
            }
        }

        encodeFrame(frameCount);
        frameCount++;
        // Saved after encoding so the next frame's duplicate check compares against this one.
        System.arraycopy(pix, 0, previousPixels, 0, pix.length);
    }


    public int[] getInterlaced() {
        return interlaced;
    }


    /**
     * Appends a Z-frame for the next frame number without touching the reference buffers, so the
     * frame count still matches the number of blocks.
     */
    public void encodeZFrame() {
        frames.add(new DataBlock(
                         DataBlock.Z_FRAME,
                frameCount,
                (byte[])null
        ));
        zFrameCount++;
        zFrameTotalSize += 12;
        frameCount++;
    }

    private void encodeFrame(int frameNo) throws Exception {
        // determine if this should be the keyframe
        boolean pFrameEncoded = false;

        // pixels have not changed since the last frame, quick encoding; the first frame has no
        // last frame, only the starting buffer
        boolean perfectMatch = frameNo != 0 && motionEstimator.checkForPerfectMatch(pixels, previousPixels);
        if(perfectMatch) {
            frames.add(new DataBlock(
                    DataBlock.Z_FRAME,
                    frameCount,
                    (byte[])null
            ));
            zFrameCount++;
            zFrameTotalSize += 12;
        } else {

            int predictedMacroBlocks = 0;
            if(!I_FRAMES_ONLY) {
                // Also runs on frames that end up as I-frames; with I_FRAMES_ONLY the count stays
                // 0.
                predictedMacroBlocks = motionEstimator.getMotionEstimation(decodedFrame, pixels);
            }
            // The predicted area test: for 320x240 with 32-pixel macroblocks, half the area is
            // 38400, so 37 predicted blocks (37888 pixels) give an I-frame and 38 (38912) give a
            // P-frame.
            if (I_FRAMES_ONLY ||
                frameNo == 0 ||
                frameNo == FORCE_IFRAME ||
                framesSinceIFrame >= INSERT_IFRAME_AFTER ||
                isStopFrame(frameNo) ||
                (predictedMacroBlocks*MACROBLOCK_SIZE*MACROBLOCK_SIZE < width*height*PORTION_OF_MBS_PFRAME)) {
                byte[] encoded;

                if(!ENCODE_IFRAME_IN_PAR) {
                    encoded = iFrameEncoder.encode(pixels);
                    frames.add(new DataBlock(
                            DataBlock.I_FRAME,
                            frameCount,
                            encoded
                    ));
                } else {
                    DataBlock iBlock = new DataBlock(
                            DataBlock.I_FRAME,
                            frameCount,
                            (byte[])null
                    );
                    // encode later calls getData on each I-frame block before it reads
                    // encodedData.
                    new AsyncFrameEncoder(width, height, quality, targetSampling, compression, ALPHA_CHANNEL).encode(pixels, iBlock);
                    frames.add(iBlock);
                }

                iFrameCount ++;

                framesSinceIFrame = 0;
            } else {
                if(MacroBlockEncoder.USE_ARITH_SCHRO) {
                    byte[] encoded = motionEstimator.encodeSchro(frameCount, pixels);
                    totalLength += encoded.length;

                    int mbCount = motionEstimator.getMBCount();
                    // A macroblock count of zero is stored in the block as -1.
                    if(mbCount == 0) {
                    	mbCount = -1;
                    }

                    frames.add(new DataBlock(
                            DataBlock.P_FRAME2, // arithmetic-coded P-frame
                            frameCount,
                            encoded,
                            mbCount
                    ));

                    pFrameTotalSize += encoded.length + 12;
                } else {
                    int[] encoded = motionEstimator.encode(frameCount, pixels);
                    // This path returns ints, so the byte total counts 4 bytes for each element.
                    totalLength += encoded.length * 4;

                    int mbCount = motionEstimator.getMBCount();
                    if(mbCount == 0) {
                    	mbCount = -1;
                    }

                    frames.add(new DataBlock(
                            DataBlock.P_FRAME,
                            frameCount,
                            encoded,
                            mbCount
                    ));
                    pFrameTotalSize += encoded.length*4 + 12;
                }

                pFrameCount ++;
                framesSinceIFrame ++;

                pFrameEncoded = true;
            }

        }

        // After a P-frame the next prediction uses the estimator's reconstruction; after an
        // I-frame or a Z-frame it uses the source pixels.
        if(decodeReference && pFrameEncoded){
            motionEstimator.getDecodedFrame(decodedFrame);
        } else {
            System.arraycopy(pixels, 0, decodedFrame, 0, pixels.length);
        }

    }

    /**
     * Finishes the macroblock stream, writes the header, then writes the frames in order. Before
     * each P-frame it writes every pending macroblock block whose frameNo is no greater than that
     * frame's number. The stream is closed and the estimator's threads are stopped on success and
     * on IOException, so this runs only once per encoder.
     */
    public void encode(DataOutputStream dos) throws IOException {
        try {
    	
    	if(BUILD_FRAME_MAP) {
    		frameMapWriter = new FrameMapWriter(dos, MACROBLOCK_STREAM_BLOCK_SIZE);
    	}

        blockStream.endBlock(frameCount);
        writeHeader(dos);

        Vector mbStream = blockStream.getDataBlocks();
        int mbStreamIndex = 0;
        // Reads the first macroblock block up front, so the stream must hold at least one block.
        DataBlock mbBlock = (DataBlock) mbStream.elementAt(mbStreamIndex);

        mbBlock.load();
        for(int j = 0; j < frameCount; j++) {
            DataBlock block = (DataBlock)frames.elementAt(j);

            block.load();

            // macroblock data up to this P-frame precedes it in the stream
            if(block.frameType == DataBlock.P_FRAME ||
               block.frameType == DataBlock.P_FRAME2) {
                boolean mdbWritten = false;
                // The index check stops the loop after the last block, because mbBlock then still
                // points to a block that has already been written.
                while(mbBlock.frameNo <= block.frameNo && mbStreamIndex < mbStream.size()) {
                	if(BUILD_FRAME_MAP) {
                		frameMapWriter.addDataBlock(mbBlock);
                	}
                    mbBlock.write(dos);
                    mbStreamIndex++;
                    mdbWritten = true;

                    if(mbStreamIndex < mbStream.size()) {
                        if(flushEachBlock) {
                            mbBlock.flush();
                        }
                        mbBlock = (DataBlock) mbStream.elementAt(mbStreamIndex);
                        mbBlock.load();
                    }
                }
            }


            if(block.frameType == DataBlock.I_FRAME) {
                block.getData();

                // I-frame sizes are counted here rather than in encodeFrame, since parallel
                // encoding fills their data only later.
                totalLength += block.encodedData.length;
                iFrameTotalSize += block.encodedData.length + 12;
            }
            if(BUILD_FRAME_MAP) {
            	frameMapWriter.addDataBlock(block);
            }
            
            block.write(dos);

            if(flushEachBlock) {
                block.flush();
            }
        }
        dos.close();

        if (!silent) {
            System.out.println("************************************************");
            System.out.println("*******Total length " + totalLength + " *****");
            System.out.println("************************************************");
        }

        motionEstimator.stopThreads();
        } catch (IOException ex) {
            try {
                dos.close();
            } catch (IOException closeEx) {
                // the original exception is rethrown below
            }
            motionEstimator.stopThreads();
            throw ex;
        }
    }
    
    
    /**
     * Returns null unless encode ran with BUILD_FRAME_MAP set.
     */
    public byte[] getFrameMap() throws IOException {
    	if(frameMapWriter == null) {
    		return null;
    	}
    	return frameMapWriter.getFrameMap();
    }
    

    private boolean isStopFrame(int frameNo) {
        if(stopFrames == null) {
            return false;
        }
        return stopFrames.contains(new Integer(frameNo));

    }

    /**
     * Stops at the first pixel whose alpha byte is not 255; an empty array returns false.
     */
    private boolean hasTransparency(int[] p) {
        for(int j = 0; j < p.length; j++) {
            if((p[j] & 0xFF000000) >>> 24 != 255) {
                return true;
            }
        }

        return false;
    }

    /**
     * Scales each color by (alpha + 1) / 256: alpha 255 keeps red 200 at 200 (200 * 256 >> 8), and
     * alpha 0 gives 200 * 1 >> 8 = 0.
     */
    private void premultiplyAlpha(int[] p) {


        for(int j = 0; j < p.length; j++) {
            int pix = p[j];

            int alpha = ((pix >> 24) & 0xFF);
            int alphaScale = alpha + 1;
            int red = ((pix >> 16) & 0xFF);
            int green = ((pix >> 8) & 0xFF);
            int blue = ((pix >> 0) & 0xFF);

            red = ((red * alphaScale) >> 8) & 0xFF;
            green = ((green * alphaScale) >> 8) & 0xFF;
            blue = ((blue * alphaScale) >> 8) & 0xFF;

            p[j] = alpha << 24 | red << 16 | green << 8 | blue;
        }
    }

    /**
     * The layout is a 250 marker byte, then bytes for version, compression and encoding, six ints
     * (frame count, width, height, macroblock size, stream block size, search radius), two floats
     * (PSNR threshold, quality) and an int of flags, 40 bytes in all.
     */
    private void writeHeader(DataOutputStream dos) throws IOException {
        dos.writeByte(250);
        if(ALPHA_CHANNEL_DETECTED) {
            VERSION = 3;
        }
        if(MacroBlockEncoder.USE_ARITH_SCHRO) {
            VERSION = 3;
        }

        dos.writeByte(VERSION);
        // writeByte keeps only the low 8 bits of compression.
        dos.writeByte(compression);
        if(FrameEncoder2.USE_VARBIT_ENCODING) {
            dos.writeByte(ImageSequenceDecoder.WAVELET_ENCODING_VARBIT);
        } else {
            dos.writeByte(ImageSequenceDecoder.WAVELET_ENCODING_RANGECODER);
        }

        dos.writeInt(frameCount);

        dos.writeInt(width);
        dos.writeInt(height);
        dos.writeInt(MACROBLOCK_SIZE);
        dos.writeInt(MACROBLOCK_STREAM_BLOCK_SIZE);
        dos.writeInt(SEARCH_RADIUS);

        dos.writeFloat((float)psnrThreshold);
        dos.writeFloat(quality);
        int flags = ALPHA_CHANNEL_DETECTED ? ImageSequenceDecoder.ALPHA_CHANNEL_FLAG : 0;
        if(MacroBlockEncoder.USE_ARITH_SCHRO) {
            flags |= ImageSequenceDecoder.ARITH_SCHRO_FLAG;
        }
        dos.writeInt(flags); //header flags
    }

    /**
     * Compares red, green and blue, but not alpha, over the indices the two arrays share, with
     * three samples per pixel. The mean squared error feeds 10 * log10(65025 / mse), so an mse of
     * 1 gives about 48.13. A zero error, or an empty first array, returns positive infinity.
     */
    public static double getPSNR_RGB(int[]pixelsA, int[]pixelsB) {

        double sum = 0;
        int N = pixelsA.length;
        int count = 0;
        for(int j = 0; j < N; j ++) {


            if(j < pixelsB.length) {
                int aj = pixelsA[j];
                int bj = pixelsB[j];
                double diff = ((aj >> 16) & 0xFF) - ((bj >> 16) & 0xFF);
                sum += diff * diff;
                count ++;

                diff = ((aj >> 8) & 0xFF) - ((bj >> 8) & 0xFF);
                sum += diff * diff;
                count ++;

                diff = (aj & 0xFF) - (bj & 0xFF);
                sum += diff * diff;
                count ++;
            }

        }

        if(sum == 0) {
            return Double.POSITIVE_INFINITY;
        }

        sum /= count;
        return 10 * log10((255 * 255) / sum);
    }


    private static final double LOG10 = Math.log(10.0);

    /**
     * Base-10 logarithm computed as a ratio of natural logarithms.
     */
    private static double log10(double p) {
        return Math.log(p) / LOG10;

    }


    /**
     * Averages use integer division and print 0 when a count is zero.
     */
    public void printStat() {
        System.out.println("***************** Statistics ***************************");
        System.out.println("I-Frame Count = "+ iFrameCount
            +" Total Size = "+iFrameTotalSize
            +" Avg.size = "+((iFrameCount == 0) ? 0 : (iFrameTotalSize / iFrameCount)));
        System.out.println("Z-Frame Count = "+ zFrameCount
            +" Total Size = "+zFrameTotalSize
            +" Avg.size = "+ ((zFrameCount == 0) ? 0 : ((zFrameCount == 0) ? 0 :(zFrameTotalSize / zFrameCount))));
        System.out.println("P-Frame Count = "+ pFrameCount
            +" Total Size = "+pFrameTotalSize
            +" Avg.size = "+((pFrameCount == 0) ? 0 : (pFrameTotalSize / pFrameCount)));
        System.out.println("MB Blocks Count = "+ mbStreamCount
            +" Total Size = "+mbStreamTotalSize
            +" Avg.size = "+((mbStreamCount == 0) ? 0 : (mbStreamTotalSize / mbStreamCount)));

    }
        /**
     * Command-line utility: encodes a numbered JPG sequence into a .kvc file.
     *
     * @param arg
     */
    public static void main(String[] arg) {

        // Needs a path prefix, a digit count and a quality; with fewer arguments it prints usage
        // and exits.
        if (arg.length < 3) {
            System.err.println("Utility Parameters:");
            System.err.println("   Path to the directory, including beginning of the JPG name, like /dir/video");
            System.err.println("   Number of digits in the JPG name");
            System.err.println(
                    "   Video Compression Quality [10..100] 30 - very bad, 50 - acceptable, 60 - good enough, >75 - good)");
            System.exit(0);
        }

        System.currentTimeMillis();

        String path = arg[0];
        int nDigits = Integer.parseInt(arg[1]);
        float quality = Integer.parseInt(arg[2]);
        // Sampling 0x0411 and compression 0, with quality used for both frame types.
        VideoEncoder encoder = new VideoEncoder(quality, 0x0411, 0);

        DataOutputStream dos = null;

        try {
            FileOutputStream fileOut = new FileOutputStream(path + ".kvc");
            dos = new DataOutputStream(fileOut);
            int nFrame = 0;
            for (;;) {
                // Pads with zeros and keeps the last nDigits characters: frame 7 with 3 digits
                // gives "007".
                String number = "00000" + nFrame;
                number = number.substring(number.length() - nDigits);
                String filename = path + number + ".jpg";

                // If frame 0 is missing, numbering starts at 1; after that the first missing file
                // ends the sequence.
                if (nFrame == 0 && !(new File(filename)).exists()) {
                    // the sequence may start at frame 1
                    nFrame++;
                    continue;
                }

                if (!(new File(filename)).exists()) {
                    break;
                }

                encoder.addImage(filename);
                nFrame++;
            }

        } catch (FileNotFoundException ex) {
            ex.printStackTrace(System.out);
            System.exit(1);
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
            System.exit(1);
        }

        try {
            // Each block is flushed right after it is written.
            encoder.flushEachBlock = true;
            encoder.encode(dos);
            encoder.printStat();
        } catch (IOException ex) {
            ex.printStackTrace(System.out);
        }

        System.exit(0);

    }
}
