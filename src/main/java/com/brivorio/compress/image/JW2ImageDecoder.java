/*
 * Decodes a layered image stream block by block and feeds the growing picture to one AWT
 * ImageConsumer. The first block, or a container of blocks, gives the header; later blocks bring
 * an alpha channel (lossless data or a GIF), an alpha refinement, a region-of-interest map, a base
 * colour image decoded by the AWT toolkit, and then two wavelet levels that each refine the planes
 * left by the step before at a larger size. The object is also the ImageConsumer of its own
 * toolkit images, so decode blocks in waitForStreams until imageComplete clears the loading flags,
 * while setPixels fills the luma and chroma planes that the later levels refine. Blocks must
 * arrive in stream order, because decode routes each one by flags that the earlier blocks set.
 */
package com.brivorio.compress.image;

import com.brivorio.compress.lossless.LosslessDecoder;
import com.brivorio.compress.lossless.LosslessEncoder;
import com.brivorio.compress.shared.BitInputStream;
import com.brivorio.compress.shared.IntervalDecoder;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.io.IOException;
import java.util.Hashtable;

public class JW2ImageDecoder implements ImageProducer, ImageConsumer, ProgressiveImageDecoder {

    /**
     * The single consumer of the decoded picture; imageComplete sets it to null after a failed
     * toolkit stream, and decode then skips the remaining blocks.
     */
    private ImageConsumer consumer;
    private boolean alphaEnabled;
    /**
     * Sent through setHints when the toolkit decode of the base colour image starts and ends.
     */
    public static int JPEG_DECODING_STARTED = 16385;
    public static int JPEG_DECODING_ENDED = 16386;
    /**
     * Static, so it is shared by every decoder; the emitting steps of decode check it and skip
     * their consumer calls while it is set.
     */
    public static boolean aborted = false;
    /**
     * The encoder version byte in the header must equal this, or readHeader throws.
     */
    private static int expectedVersion = 0;
    private int waveletNoise = 0;
    private int startLevel = 0;
    private int minLevel = 1;
    private int maxLevel = 2;
    /**
     * When set by the header, decodeAuxPlanes reads three planes that setPixels adds to the red,
     * green and blue of the base image.
     */
    private boolean hasCorrection = false;
    private int streamLength;
    /**
     * Full image size from the header; levelWidth and levelHeight hold the size of the level being
     * decoded, and readDimensions replaces them.
     */
    private int imageWidth;
    private int imageHeight;
    private int levelWidth;
    private int levelHeight;
    /**
     * Row length of lumaPlane and the chroma planes: twice the base image width after
     * setDimensions, then levelWidth at level two.
     */
    private int stride;
    private int baseWidth;
    private int baseHeight;
    /**
     * Size and stride of the level-one planes, kept so level two can read them as its low-pass
     * input.
     */
    private int copyWidth;
    private int copyHeight;
    private int copyStride;
    /**
     * Size of the base colour image as the toolkit delivers it; also the row length of the
     * correction planes.
     */
    private int dataWidth;
    private int dataHeight;
    private boolean hasAlpha = false;
    private boolean hasRoi = false;
    public int roiParam;
    private RoiDecoder roi;
    public BitInputStream bitStream;
    private boolean loadingAlpha = false;
    private boolean loadingColor = false;
    private int chunkCount = 0;
    private boolean failed = false;
    private static ColorModel defaultColorModel = ColorModel.getRGBdefault();
    private boolean headerRead = false;
    private boolean firstPassStarted = false;
    private boolean levelOneDone = false;
    private boolean levelTwoDone = false;
    /**
     * Each flag marks a block kind already taken, so decode sends the next block on to the
     * following step.
     */
    private boolean roiDone = false;
    private boolean alphaDone = false;
    private int pendingRows = 0;
    private int alphaWidth;
    private int alphaHeight;
    /**
     * Full-resolution alpha, one byte per pixel, with rows of alphaWidth.
     */
    private byte alphaData[];
    private int alphaStride;
    private int alphaRows;
    private int alphaLength;
    /**
     * Half-size copy of alphaData made by downsampleAlpha, with rows of alphaStride.
     */
    private byte smoothedAlpha[];
    /**
     * Luma of the current level; chromaU holds red minus green and chromaV blue minus green, as
     * setPixels builds them.
     */
    private short lumaPlane[];
    private short chromaU[];
    private short chromaV[];
    /**
     * Strip buffers of decodeTiles, stride by stripHeight each.
     */
    private short lumaLevel[];
    private short detailU[];
    private short detailV[];
    private short levelPlanes[][];
    private short auxPlanes[][];
    private int subsampling;
    private int chromaFormat;
    private int stripHeight;
    /**
     * Used for every pixel when subsampling is 0, when no chroma planes are decoded.
     */
    private int chromaOffsetU;
    private int chromaOffsetV;
    /**
     * Scale ratio handed to every TileDecoder.
     */
    private int detailScaleNumerator;
    private int detailScaleDenominator;
    /**
     * Kept in the field because level two reads it later in decodeTiles or decodeUntiled.
     */
    private IntervalDecoder decoder;
    private int blockCount;
    private int blockSizes[];
    /**
     * Reused by emitRows for every strip and released after the last one.
     */
    private int rowBuffer[];

    /**
     * The chroma offsets start at 0 and the detail scale at 100/100; readHeader replaces them only
     * when the stream gives values.
     */
    public JW2ImageDecoder(ImageConsumer consumer, boolean alphaEnabled) {
        chromaOffsetU = 0;
        chromaOffsetV = 0;
        detailScaleNumerator = 100;
        detailScaleDenominator = 100;
        this.consumer = consumer;
        this.alphaEnabled = alphaEnabled;
    }

    @Override
    public ImageConsumer getConsumer() {
        return consumer;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public int getTotalSize() {
        return streamLength;
    }

    /**
     * Only 0 and 1 are told apart; any other subsampling value counts as three channels.
     */
    public float getChannelCount() {
        if (subsampling == 0)
            return 1.0F;
        if (subsampling == 1)
            return 1.5F;
        else
            return 3F;
    }

    /**
     * The U offset (red minus green) from the header; it stays 0 unless subsampling is 0.
     */
    public int getAverageCr() {
        return chromaOffsetU;
    }

    public int getAverageCb() {
        return chromaOffsetV;
    }

    // A container stream starts with a table of the sizes of the blocks it holds
    private boolean readBlockTable() throws IOException {
        if (bitStream.readBits(8) != Jwl2Encoder.MAGIC)
            return false;
        // A second byte other than 3 means the chunk is no container; decode then rereads it from
        // byte 0 as a header, so nothing read here is lost.
        if (bitStream.readBits(8) != 3)
            return false;
        blockCount = bitStream.readBits(8);
        blockSizes = new int[blockCount];
        // Sizes are 32-bit; decode checks each against the bytes left before copying.
        for (int i = 0; i < blockCount; i++)
            blockSizes[i] = bitStream.readBits(32);

        return true;
    }

    /**
     * The header fields carry no tags, so their order and widths here must match the encoder byte
     * for byte.
     */
    private void readHeader() throws IOException {
        if (bitStream.readBits(8) != Jwl2Encoder.MAGIC)
            throw new IOException("Invalid JWL data stream");
        int encodingVersion = bitStream.readBits(8);
        if (encodingVersion != Jwl2Encoder.VERSION)
            throw new IOException((new StringBuffer()).append("Invalid encoding version ").append(encodingVersion).append(
                    " of JWL data stream").toString());
        // Total length, reported by getTotalSize.
        streamLength = bitStream.readBits(24);
        imageWidth = levelWidth = bitStream.readBits(16);
        imageHeight = levelHeight = bitStream.readBits(16);
        subsampling = bitStream.readBits(8);
        stripHeight = bitStream.readBits(8);
        if (bitStream.readBits(8) != expectedVersion)
            throw new IOException("Unknown version of JWL2 encoder");
        hasAlpha = bitStream.readBits(8) != 0;
        hasRoi = bitStream.readBits(8) != 0;
        // The ROI parameter byte is present only when the ROI flag is set, so the fields after it
        // shift by one byte.
        if (hasRoi)
            roiParam = bitStream.readBits(8);
        waveletNoise = bitStream.readBits(8);
        hasCorrection = bitStream.readBits(8) != 0;
        if (subsampling == 0) {
            // 9-bit sign-magnitude chroma offsets
            int offsetUBits = bitStream.readBits(9);
            if ((offsetUBits & 0x100) != 0)
                chromaOffsetU = -(offsetUBits & 0xff);
            else
                chromaOffsetU = offsetUBits;
            int offsetVBits = bitStream.readBits(9);
            if ((offsetVBits & 0x100) != 0)
                chromaOffsetV = -(offsetVBits & 0xff);
            else
                chromaOffsetV = offsetVBits;
            // Pads the two 9-bit offsets to three whole bytes.
            bitStream.readBits(6);
        }
        int numerator = bitStream.readBits(8);
        int denominator = bitStream.readBits(8);
        // A zero in either byte keeps the 100/100 default.
        if (numerator > 0 && denominator > 0) {
            detailScaleNumerator = numerator;
            detailScaleDenominator = denominator;
        }
        // Two fields this decoder does not use are read only to move past them.
        bitStream.readBits(16);
        bitStream.readBits(32);
    }

    /**
     * Starts each wavelet level block: checks magic and version, then sets the level size;
     * chromaFormat 1 halves it, rounding up, so 101 by 75 becomes 51 by 38.
     */
    private void readDimensions() throws IOException {
        if (bitStream.readBits(8) != Jwl2Encoder.MAGIC)
            throw new IOException("Invalid JWL data stream");
        if (bitStream.readBits(8) != Jwl2Encoder.VERSION)
            throw new IOException("Invalid encoding version of JWL data stream");
        levelWidth = bitStream.readBits(16);
        levelHeight = bitStream.readBits(16);
        chromaFormat = bitStream.readBits(8);
        if (chromaFormat == 1) {
            levelWidth = (levelWidth + 1) / 2;
            levelHeight = (levelHeight + 1) / 2;
        }
        baseWidth = levelWidth;
        baseHeight = levelHeight;
    }

    /**
     * Reads the correction planes from the rest of the header chunk with their own interval
     * decoder, with noise turned off; the three planes are added in setPixels as red, green and
     * blue in this order.
     */
    private void decodeAuxPlanes() throws IOException {
        int auxWidth = bitStream.readBits(16);
        int auxHeight = bitStream.readBits(16);
        auxPlanes = new short[3][auxWidth * auxHeight];
        IntervalDecoder decoder = new IntervalDecoder(bitStream);
        decoder.readHeader();
        for (int i = 0; i < 3; i++) {
            TileDecoder subband = new TileDecoder(auxPlanes[i], 0, 0, auxWidth, auxHeight, auxWidth,
                    decoder);
            subband.WAVELET_NOISE = 0;
            subband.decode();
        }

    }

    public void decode(byte chunk[]) throws IOException {
        // Once the header is read and the consumer is gone, further blocks are skipped unless the
        // static abort flag is set.
        if (headerRead && consumer == null && !aborted)
            return;
        try {
            if (!headerRead) {
                bitStream = new BitInputStream(chunk);
                if (readBlockTable()) {
                    // Block data starts after the magic, the marker 3, the count byte and four
                    // bytes per size; with two blocks it starts at byte 11.
                    int offset = 3 + 4 * blockCount;
                    for (int blockIndex = 0; blockIndex < blockCount; blockIndex++) {
                        // Rejects a negative size or one running past the chunk; comparing size
                        // with length minus offset keeps the check from overflowing.
                        if (blockSizes[blockIndex] < 0 || offset > chunk.length
                                || blockSizes[blockIndex] > chunk.length - offset)
                            throw new IOException("Invalid JWL data stream");
                        byte block[] = new byte[blockSizes[blockIndex]];
                        System.arraycopy(chunk, offset, block, 0, block.length);
                        offset += blockSizes[blockIndex];
                        // Each block goes back through decode; the first, taken while headerRead
                        // is false, becomes the header.
                        decode(block);
                    }

                    return;
                }
                // No container: start again at byte 0 and read the header.
                bitStream = new BitInputStream(chunk);
                readHeader();
                headerRead = true;
                // The correction planes follow the header in the same chunk and must be in place
                // before the base image reaches setPixels.
                if (hasCorrection)
                    decodeAuxPlanes();
                return;
            }
            bitStream = new BitInputStream(chunk);
            // The first three bytes choose the block kind; the stream is rebuilt further down
            // because these reads moved past them.
            int firstByte = bitStream.readBits(8);
            int secondByte = bitStream.readBits(8);
            int thirdByte = bitStream.readBits(8);
            // Lossless alpha is decoded at once and sets the alpha size.
            if (firstByte == LosslessEncoder.MAGIC) {
                LosslessDecoder decoder = new LosslessDecoder(chunk, false, false);
                decoder.decode();
                alphaData = decoder.getPixelsByte();
                alphaWidth = decoder.width;
                alphaHeight = decoder.height;
                chunkCount++;
                return;
            }
            // "GIF" signature: the alpha channel is shipped as a GIF image
            if (firstByte == 71 && secondByte == 73 && thirdByte == 70) {
                loadAlphaStream(chunk);
                chunkCount++;
                return;
            }
            bitStream = new BitInputStream(chunk);
            int headerByte = bitStream.readBits(8);
            // Alpha refinement works on alphaData, so any GIF alpha still loading must finish
            // first.
            if (headerByte == 174 && !alphaDone) {
                waitForStreams();
                AlphaGridDecoder decoder = new AlphaGridDecoder(chunk, alphaData, alphaWidth, alphaHeight);
                alphaData = decoder.decode();
                chunkCount++;
                alphaDone = true;
                return;
            }
            // When the header announced a ROI, the next other block must be the ROI map, which
            // every TileDecoder below receives.
            if (hasRoi && !roiDone) {
                if (headerByte != WaveletEncoder.MAGIC)
                    throw new IOException("Wrong header of the ROI channel block");
                roi = new RoiDecoder(imageWidth, imageHeight, bitStream);
                roi.decode();
                chunkCount++;
                roiDone = true;
                return;
            }
            // The toolkit decodes the base image and calls setDimensions and setPixels on this
            // object; waiting before makes the alpha ready for setDimensions, waiting after leaves
            // the planes full when decode returns.
            if (!firstPassStarted) {
                waitForStreams();
                consumer.setHints(JPEG_DECODING_STARTED);
                loadColorStream(chunk);
                waitForStreams();
                chunkCount++;
                firstPassStarted = true;
                return;
            }
            // Ensures no toolkit stream is still writing the planes.
            waitForStreams();
            if (!levelOneDone) {
                bitStream = new BitInputStream(chunk);
                readDimensions();
                // Level one refines the planes in place, with the base image in their top-left
                // quadrant as low-pass data; its size and stride are saved for level two.
                copyWidth = levelWidth;
                copyHeight = levelHeight;
                copyStride = stride;
                IntervalDecoder decoder = new IntervalDecoder(bitStream);
                decoder.readHeader();
                // Luma, then both chroma planes when subsampling is on, all read from one interval
                // decoder, so this order must match the encoder's.
                decodeWaveletPlanes(decoder, lumaPlane, levelWidth, levelHeight, stride, 4);
                inverseWavelet(lumaPlane, levelWidth, levelHeight, stride);
                if (subsampling > 0) {
                    decodeWaveletPlanes(decoder, chromaU, levelWidth, levelHeight, stride, 4);
                    inverseWavelet(chromaU, levelWidth, levelHeight, stride);
                    decodeWaveletPlanes(decoder, chromaV, levelWidth, levelHeight, stride, 4);
                    inverseWavelet(chromaV, levelWidth, levelHeight, stride);
                }
                // The level-one picture is sent only with alpha output enabled; downsampleAlpha
                // runs first because emitImage reads the smoothed alpha unless chromaFormat is 2.
                if (consumer != null && alphaEnabled && !aborted) {
                    downsampleAlpha();
                    emitImage();
                }
                levelOneDone = true;
                chunkCount++;
            } else if (!levelTwoDone) {
                bitStream = new BitInputStream(chunk);
                readDimensions();
                // Level two uses rows of its own width; the level-one planes keep copyStride and
                // are read through the copy fields.
                stride = levelWidth;
                decoder = new IntervalDecoder(bitStream);
                decoder.readHeader();
                // A strip height of 0 decodes the whole level at once; otherwise it is decoded and
                // sent strip by strip, holding only one strip of detail.
                if (stripHeight == 0)
                    decodeUntiled();
                else
                    decodeTiles();
                levelTwoDone = true;
                chunkCount++;
            }
        } catch (IOException e) {
            // Marks the decoder failed so later emits report IMAGEERROR, then rethrows.
            failed = true;
            throw e;
        }
    }

    /**
     * Decodes level two in strips of stripHeight rows: for each strip and plane, the three detail
     * subbands go into a strip buffer, the matching rows of the level-one plane are copied in as
     * its low-pass quadrant, the inverse wavelet rebuilds the strip and emitRows sends it.
     */
    private void decodeTiles() throws IOException {
        // Copied over the strip buffers after each strip so that no detail carries into the next.
        short zeros[] = new short[stride * stripHeight];
        short sourcePlanes[][] = new short[3][];
        sourcePlanes[0] = lumaPlane;
        sourcePlanes[1] = chromaU;
        sourcePlanes[2] = chromaV;
        lumaLevel = new short[stride * stripHeight];
        levelPlanes = new short[1][];
        levelPlanes[0] = lumaLevel;
        // Chroma detail exists only for subsampling 2; otherwise one luma buffer is used and
        // emitRows takes chroma from the level-one planes.
        if (subsampling == 2) {
            detailU = new short[stride * stripHeight];
            detailV = new short[stride * stripHeight];
            levelPlanes = new short[3][];
            levelPlanes[0] = lumaLevel;
            levelPlanes[1] = detailU;
            levelPlanes[2] = detailV;
        }
        int planeCount = subsampling != 2 ? 1 : 3;
        TileDecoder subbands[][] = new TileDecoder[planeCount][3];
        // Layout of a strip: low-pass top left, horizontal detail to its right, vertical detail
        // below, diagonal bottom right; width 101 and strip height 16 give lowW 51, highW 50, lowH
        // 8 and highH 8.
        int halfW = (levelWidth + 1) / 2;
        int halfH = (stripHeight + 1) / 2;
        int lowW = halfW;
        int lowH = halfH;
        int highW = levelWidth - lowW;
        int highH = stripHeight - lowH;
        for (int plane = 0; plane < planeCount; plane++) {
            subbands[plane][0] = new TileDecoder(levelPlanes[plane], halfW, 0, highW, lowH, stride, decoder, roi, 2,
                    roiParam);
            subbands[plane][0].WAVELET_NOISE = waveletNoise;
            subbands[plane][0].setScale(detailScaleNumerator, detailScaleDenominator);
            subbands[plane][0].init();
            subbands[plane][1] = new TileDecoder(levelPlanes[plane], 0, lowH, lowW, highH, stride, decoder, roi, 2,
                    roiParam);
            subbands[plane][1].WAVELET_NOISE = waveletNoise;
            subbands[plane][1].setScale(detailScaleNumerator, detailScaleDenominator);
            subbands[plane][1].init();
            subbands[plane][2] = new TileDecoder(levelPlanes[plane], halfW, lowH, highW, highH, stride, decoder,
                    roi, 2, roiParam);
            subbands[plane][2].WAVELET_NOISE = waveletNoise;
            subbands[plane][2].setScale(detailScaleNumerator, detailScaleDenominator);
            subbands[plane][2].init();
        }

        // The consumer learns the full level size before the first strip.
        if (consumer != null && !aborted) {
            if (failed) {
                consumer.imageComplete(ImageConsumer.IMAGEERROR);
                return;
            }
            consumer.setDimensions(levelWidth, levelHeight);
        }
        // Rounds up: 100 rows in strips of 16 give 7 strips, the last holding 4 rows.
        int rowCount = levelHeight / stripHeight;
        if (levelHeight % stripHeight != 0)
            rowCount++;
        // Rows of level one that each strip uses.
        int tileRows = (stripHeight + 1) / 2;
        int sourceRow = 0;
        int originY = 0;
        for (int row = 0; row < rowCount; row++) {
            for (int plane = 0; plane < planeCount; plane++) {
                // Tells each subband decoder the image row where the strip starts.
                subbands[plane][0].OFFSET_Y = originY;
                subbands[plane][0].decodeRegion(halfW, 0, highW, tileRows);
                subbands[plane][1].OFFSET_Y = originY;
                subbands[plane][1].decodeRegion(0, lowH, lowW, tileRows);
                subbands[plane][2].OFFSET_Y = originY;
                subbands[plane][2].decodeRegion(halfW, lowH, highW, tileRows);
                // The previous level supplies the low-pass quadrant of each tile
                for (int tileRow = 0; tileRow < tileRows; tileRow++) {
                    // Past the bottom of level one the last row is repeated, so a final partial
                    // strip still has low-pass input.
                    int sourceLine = sourceRow + tileRow;
                    if (sourceLine >= copyHeight)
                        sourceLine = copyHeight - 1;
                    System
                            .arraycopy(sourcePlanes[plane], sourceLine * copyStride, levelPlanes[plane], tileRow * stride, lowW);

                }

                // The whole stripHeight is rebuilt even when fewer image rows remain; emitRows
                // trims the surplus.
                inverseWavelet(levelPlanes[plane], levelWidth, stripHeight, stride);
            }

            // With an even strip height, 2 * sourceRow equals originY; emitRows uses it as the
            // image row and to find the level-one chroma.
            if (consumer != null && !aborted)
                emitRows(2 * sourceRow);
            for (int plane = 0; plane < planeCount; plane++)
                System.arraycopy(zeros, 0, levelPlanes[plane], 0, zeros.length);

            sourceRow += tileRows;
            originY += stripHeight;
        }

        // The strip row buffer is released once the level is out.
        rowBuffer = null;
        if (consumer != null && !aborted)
            consumer.imageComplete(ImageConsumer.STATICIMAGEDONE);
    }

    /**
     * Decodes level two in one pass: the level-one planes are copied row by row into full planes
     * of the new stride as their top-left low-pass quadrant, then detail is decoded and the planes
     * rebuilt.
     */
    private void decodeUntiled() throws IOException {
        short expandedLuma[] = new short[stride * levelHeight];
        for (int i = 0; i < copyHeight; i++)
            System.arraycopy(lumaPlane, i * copyStride, expandedLuma, i * stride, copyWidth);

        lumaPlane = expandedLuma;
        // Chroma is refined only for subsampling 2; otherwise the level-one chroma is kept as it
        // is.
        if (subsampling == 2) {
            short expandedU[] = new short[stride * levelHeight];
            for (int i = 0; i < copyHeight; i++)
                System.arraycopy(chromaU, i * copyStride, expandedU, i * stride, copyWidth);

            chromaU = expandedU;
            short expandedV[] = new short[stride * levelHeight];
            for (int i = 0; i < copyHeight; i++)
                System.arraycopy(chromaV, i * copyStride, expandedV, i * stride, copyWidth);

            chromaV = expandedV;
        }
        decodeWaveletPlanes(decoder, lumaPlane, levelWidth, levelHeight, stride, 2);
        inverseWavelet(lumaPlane, levelWidth, levelHeight, stride);
        if (subsampling == 2) {
            decodeWaveletPlanes(decoder, chromaU, levelWidth, levelHeight, stride, 2);
            inverseWavelet(chromaU, levelWidth, levelHeight, stride);
            decodeWaveletPlanes(decoder, chromaV, levelWidth, levelHeight, stride, 2);
            inverseWavelet(chromaV, levelWidth, levelHeight, stride);
        }
        if (consumer != null && !aborted)
            emitImage();
    }

    /**
     * Decodes the horizontal, vertical and diagonal detail subbands of one plane around its
     * low-pass quadrant, in this order, from the shared interval decoder; levels, the ROI map and
     * its parameter go to each TileDecoder.
     */
    private void decodeWaveletPlanes(IntervalDecoder decoder, short plane[], int width, int height, int stride, int levels)
            throws IOException {
        int halfW = (width + 1) / 2;
        int halfH = (height + 1) / 2;
        int lowW = halfW;
        int lowH = halfH;
        int highW = width - lowW;
        int highH = height - lowH;
        TileDecoder sub0 = new TileDecoder(plane, halfW, 0, highW, lowH, stride, decoder, roi, levels,
                roiParam);
        sub0.WAVELET_NOISE = waveletNoise;
        sub0.setScale(detailScaleNumerator, detailScaleDenominator);
        sub0.decode();
        TileDecoder sub1 = new TileDecoder(plane, 0, halfH, lowW, highH, stride, decoder, roi, levels,
                roiParam);
        sub1.WAVELET_NOISE = waveletNoise;
        sub1.setScale(detailScaleNumerator, detailScaleDenominator);
        sub1.decode();
        TileDecoder sub2 = new TileDecoder(plane, halfW, halfH, highW, highH, stride, decoder, roi,
                levels, roiParam);
        sub2.WAVELET_NOISE = waveletNoise;
        sub2.setScale(detailScaleNumerator, detailScaleDenominator);
        sub2.decode();
    }

    /**
     * Rebuilds the plane in place from its low-pass quadrant and three detail subbands.
     */
    private void inverseWavelet(short plane[], int width, int height, int stride) {
        WaveletTransform.reconstruct(plane, 0, 0, width, height, stride);
    }

    /**
     * Converts the planes of the current level back to ARGB and sends them 16 rows at a time.
     */
    private void emitImage() {
        int y = 0;
        int rowsPerChunk = 16;
        int offsetU = chromaOffsetU;
        int offsetV = chromaOffsetV;
        if (failed) {
            consumer.imageComplete(ImageConsumer.IMAGEERROR);
            return;
        }
        consumer.setDimensions(levelWidth, levelHeight);
        int rgbChunk[] = new int[levelWidth * rowsPerChunk];
        // When true, chroma has a sample per pixel at the current stride; otherwise each 2x2 block
        // shares one level-one sample at copyStride.
        boolean fullRes = chromaFormat == 1 || chromaFormat == 2 && subsampling == 2;
        for (int row = 0; row < levelHeight; row++) {
            for (int col = 0; col < levelWidth; col++) {
                int red = 0;
                if (subsampling > 0)
                    if (fullRes) {
                        offsetU = chromaU[row * stride + col];
                        offsetV = chromaV[row * stride + col];
                    } else {
                        offsetU = chromaU[(row >> 1) * copyStride + (col >> 1)];
                        offsetV = chromaV[(row >> 1) * copyStride + (col >> 1)];
                    }
                // Inverts the split in setPixels: green is luma minus (U + V) / 4, then red is U
                // plus green and blue V plus green; red 200, green 100, blue 50 give luma 112, U
                // 100, V -50, and back green 112 - 12 = 100, red 200, blue 50.
                int green = lumaPlane[row * stride + col] - (offsetU + offsetV) / 4;
                if (green < 0)
                    green = 0;
                else if (green > 255)
                    green = 255;
                red = offsetU + green;
                if (red < 0)
                    red = 0;
                else if (red > 255)
                    red = 255;
                int blue = offsetV + green;
                if (blue < 0)
                    blue = 0;
                else if (blue > 255)
                    blue = 255;
                int alpha = 255;
                // chromaFormat 2 reads the full alpha, other formats the averaged copy; byte
                // values sign-extend, but the shift by 24 drops the extra bits.
                if (hasAlpha)
                    if (chromaFormat == 2)
                        alpha = alphaData[row * alphaWidth + col];
                    else
                        alpha = smoothedAlpha[row * alphaStride + col];
                rgbChunk[row % rowsPerChunk * levelWidth + col] = alpha << 24 | red << 16 | green << 8 | blue;
            }

            // The 16-row buffer is sent whenever it fills; rows then wrap to its start.
            if (row % rowsPerChunk == rowsPerChunk - 1) {
                consumer.setPixels(0, y, levelWidth, rowsPerChunk, defaultColorModel, rgbChunk, 0, levelWidth);
                y += rowsPerChunk;
            }
        }

        // Sends the last partial chunk, so 40 rows go out as 16, 16 and 8.
        if (levelHeight % rowsPerChunk > 0)
            consumer.setPixels(0, y, levelWidth, levelHeight % rowsPerChunk, defaultColorModel, rgbChunk, 0, levelWidth);
        // Below full width this is a frame with more to come; at full width the image is final.
        if (levelWidth == imageWidth)
            consumer.imageComplete(ImageConsumer.STATICIMAGEDONE);
        else
            consumer.imageComplete(ImageConsumer.SINGLEFRAMEDONE);
    }

    /**
     * Converts one rebuilt strip starting at image row y to ARGB and sends it; the final strip is
     * trimmed to the rows left.
     */
    private void emitRows(int y) {
        int rows = stripHeight;
        int offsetU = chromaOffsetU;
        int offsetV = chromaOffsetV;
        if (rowBuffer == null)
            rowBuffer = new int[levelWidth * rows];
        int rgbChunk[] = rowBuffer;
        short bufferU[] = chromaU;
        short bufferV[] = chromaV;
        boolean fullRes = chromaFormat == 1 || chromaFormat == 2 && subsampling == 2;
        int alpha = 0xff000000;
        if (y + rows >= levelHeight)
            rows = levelHeight - y;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < levelWidth; col++) {
                int red = 0;
                if (subsampling > 0)
                    if (fullRes) {
                        offsetU = detailU[row * stride + col];
                        offsetV = detailV[row * stride + col];
                    } else if ((col & 1) == 0) {
                        offsetU = bufferU[(y + row >> 1) * copyStride + (col >> 1)];
                        offsetV = bufferV[(y + row >> 1) * copyStride + (col >> 1)];
                    }
                // The shift rounds down where emitImage divides toward zero, so for negative U + V
                // the two can give green values one apart.
                int green = (lumaLevel[row * stride + col] - (offsetU + offsetV >> 2));
                if (green < 0)
                    green = 0;
                else if (green > 255)
                    green = 255;
                red = offsetU + green;
                if (red < 0)
                    red = 0;
                else if (red > 255)
                    red = 255;
                int blue = offsetV + green;
                if (blue < 0)
                    blue = 0;
                else if (blue > 255)
                    blue = 255;
                // Strips read full-size alpha at their image row; without alpha every pixel stays
                // opaque.
                if (hasAlpha)
                    alpha = alphaData[(y + row) * alphaWidth + col] << 24;
                rgbChunk[row * levelWidth + col] = alpha | red << 16 | green << 8 | blue;
            }

        }

        consumer.setPixels(0, y, levelWidth, rows, defaultColorModel, rgbChunk, 0, levelWidth);
    }

    /**
     * Decodes a GIF alpha through the toolkit with this object as consumer; the flag is set before
     * production starts because callbacks may arrive at once, and waitForStreams blocks on it
     * until imageComplete clears it.
     */
    private void loadAlphaStream(byte streamVal[]) {
        Image alphaStream = Toolkit.getDefaultToolkit().createImage(streamVal);
        loadingAlpha = true;
        alphaStream.getSource().startProduction(this);
    }

    /**
     * Same for the base colour image, whose pixels arrive in setPixels.
     */
    private void loadColorStream(byte streamVal[]) {
        Image colorStream = Toolkit.getDefaultToolkit().createImage(streamVal);
        loadingColor = true;
        colorStream.getSource().startProduction(this);
    }

    /**
     * Empty: pixels are pushed as decode receives blocks, not on request.
     */
    @Override
    public void startProduction(ImageConsumer ic) {
    }

    /**
     * One consumer only; a new one replaces the old.
     */
    @Override
    public void addConsumer(ImageConsumer ic) {
        consumer = ic;
    }

    @Override
    public void removeConsumer(ImageConsumer ic) {
        // Clears the consumer whichever one is named.
        consumer = null;
    }

    @Override
    public boolean isConsumer(ImageConsumer ic) {
        return consumer == ic;
    }

    @Override
    public void requestTopDownLeftRightResend(ImageConsumer ic) {
        consumer = ic;
    }

    /**
     * True once the second wavelet level is decoded.
     */
    public boolean isComplete() {
        return levelTwoDone;
    }

    /**
     * Blocks the decoding thread until both toolkit streams have finished; wait releases the
     * monitor so the producer's imageComplete can clear the flags and notify. An interrupt ends
     * the wait early.
     */
    private synchronized void waitForStreams() {
        try {
            while (loadingAlpha)
                wait();
            while (loadingColor)
                wait();
        } catch (InterruptedException interruptedexception) {
        }
    }

    @Override
    public synchronized void imageComplete(int status) {
        // The producer also sends IMAGEERROR after a stream it has completed, when none is loading.
        boolean error = (status == ImageConsumer.IMAGEERROR || status == ImageConsumer.IMAGEABORTED)
                && (loadingAlpha || loadingColor);
        // A finished or failed stream clears its flag and wakes the waiting decoder.
        if (error || status == ImageConsumer.STATICIMAGEDONE || status == ImageConsumer.SINGLEFRAMEDONE) {
            if (loadingAlpha) {
                loadingAlpha = false;
                notify();
            }
            if (loadingColor) {
                loadingColor = false;
                if (consumer != null) {
                    // Tells the consumer the base image is done, so it can show it as a first
                    // frame.
                    consumer.setHints(JPEG_DECODING_ENDED);
                    if (!error)
                        consumer.imageComplete(ImageConsumer.SINGLEFRAMEDONE);
                }
                notify();
            }
            // A failed stream fails the image, which then takes no more blocks.
            if (error && consumer != null) {
                consumer.imageComplete(ImageConsumer.IMAGEERROR);
                consumer = null;
            }
        }
    }

    // Averages each 2x2 block of the alpha channel into a half-size copy
    private void downsampleAlpha() {
        if (!hasAlpha)
            return;
        // Computed only once; setDimensions and decode both call it.
        if (smoothedAlpha != null)
            return;
        // Rounds up so odd edges keep a sample: alpha of 5 by 3 gives 3 by 2, the right column
        // averaging two pixels and the bottom-right corner taking one.
        alphaStride = (alphaWidth + 1) / 2;
        alphaRows = (alphaHeight + 1) / 2;
        smoothedAlpha = new byte[alphaStride * alphaRows];
        alphaLength = smoothedAlpha.length;
        for (int row = 0; row < alphaRows; row++) {
            for (int col = 0; col < alphaStride; col++) {
                int count = 1;
                int sum = alphaData[2 * row * alphaWidth + 2 * col] & 0xff;
                if (2 * col + 1 < alphaWidth) {
                    count++;
                    sum += alphaData[2 * row * alphaWidth + 2 * col + 1] & 0xff;
                }
                if (2 * row + 1 < alphaHeight) {
                    count++;
                    sum += alphaData[(2 * row + 1) * alphaWidth + 2 * col] & 0xff;
                    if (2 * col + 1 < alphaWidth) {
                        count++;
                        sum += alphaData[(2 * row + 1) * alphaWidth + 2 * col + 1] & 0xff;
                    }
                }
                smoothedAlpha[row * alphaStride + col] = (byte) (sum / count);
            }

        }

    }

    @Override
    public void setProperties(Hashtable hashtable) {
    }

    @Override
    public void setColorModel(ColorModel colormodel) {
    }

    @Override
    public void setHints(int i) {
    }

    @Override
    public void setDimensions(int width, int height) {
        // For a GIF alpha, sizes the alpha buffer.
        if (loadingAlpha) {
            alphaWidth = width;
            alphaHeight = height;
            alphaData = new byte[alphaWidth * alphaHeight];
        }
        if (loadingColor) {
            dataWidth = width;
            dataHeight = height;
            // Planes are twice the base image's size with the base in their top-left quadrant,
            // which level one takes as low-pass data; a 64 by 48 base gives stride 128 and 96
            // rows.
            baseWidth = width * 2;
            stride = baseWidth;
            baseHeight = height * 2;
            lumaPlane = new short[stride * baseHeight];
            if (subsampling > 0) {
                chromaU = new short[stride * baseHeight];
                chromaV = new short[stride * baseHeight];
            }
            // The consumer gets the preview size; the smoothed alpha must exist before setPixels
            // reads it.
            if (alphaEnabled && consumer != null) {
                downsampleAlpha();
                consumer.setDimensions(width, height);
            }
        }
    }

    @Override
    public void setPixels(int x, int y, int w, int h, ColorModel model, byte bpix[], int off, int scansize) {
        // GIF alpha comes through a palette; the palette's blue value becomes the alpha of each
        // pixel of row y.
        for (int col = 0; col < w; col++) {
            int blue = model.getBlue(255 & bpix[col]);
            alphaData[y * alphaWidth + (x + col)] = (byte) blue;
        }
    }

    @Override
    public void setPixels(int x, int y, int w, int h, ColorModel model, int pix[], int off, int scansize) {
        int endY = y + h;
        int endX = x + w;
        int alpha = 0xff;
        if (alphaEnabled && consumer != null) {
            if (hasAlpha) {
                for (int row = y; row < endY; row++) {
                    for (int col = x; col < endX; col++) {
                        // Averages the 2x2 block of smoothed alpha at twice the preview position,
                        // or takes its single sample where the block would run past the buffer's
                        // end.
                        int idx = (row << 1) * alphaStride + (col << 1);
                        if (idx < alphaLength)
                            if (idx + alphaStride + 1 < alphaLength)
                                alpha = (smoothedAlpha[idx] & 0xff) + (smoothedAlpha[idx + 1] & 0xff) +
                                        (smoothedAlpha[idx + alphaStride] & 0xff) + (smoothedAlpha[idx + alphaStride + 1] & 0xff)
                                        >> 2;
                            else
                                alpha = smoothedAlpha[idx] & 0xff;
                        pix[off + (row - y) * scansize + (col - x)] = alpha << 24 | pix[off + (row - y) * scansize + (col - x)]
                                & 0xffffff;
                    }

                }

            } else {
                // Without alpha every pixel of the array is made opaque, not only the given
                // region.
                for (int i = pix.length - 1; i >= 0; i--)
                    pix[i] |= 0xff000000;

            }
            // The preview is sent before the planes are built; the alpha bits written into pix are
            // masked off by the split below.
            consumer.setPixels(x, y, w, h, defaultColorModel, pix, off, scansize);
        }
        // Split the RGB preview into the luma and chroma planes refined by later levels
        for (int row = y; row < endY; row++) {
            for (int col = x; col < endX; col++) {
                int argb = pix[off + (row - y) * scansize + (col - x)];
                int r = argb >> 16 & 0xff;
                int g = argb >> 8 & 0xff;
                int b = argb & 0xff;
                // The correction planes are added before the split, indexed with the base image's
                // width.
                if (hasCorrection) {
                    r += auxPlanes[0][row * dataWidth + col];
                    g += auxPlanes[1][row * dataWidth + col];
                    b += auxPlanes[2][row * dataWidth + col];
                }
                // Planes use the doubled stride, so the base lands in their top-left quadrant.
                lumaPlane[row * stride + col] = (short) ((r + 2 * g + b) / 4);
                if (subsampling > 0) {
                    chromaU[row * stride + col] = (short) (r - g);
                    chromaV[row * stride + col] = (short) (b - g);
                }
            }

        }

    }

}
