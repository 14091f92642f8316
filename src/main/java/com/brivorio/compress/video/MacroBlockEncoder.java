package com.brivorio.compress.video;

import com.brivorio.compress.arithmetic.ArithmeticEncoder;
import com.brivorio.compress.image.SubbandDecoder;
import com.brivorio.compress.BitOutputStream;

import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Writes wavelet macroblocks either to a plain bit stream or to an arithmetic encoder. The mode is
 * fixed when the instance is constructed.
 */
public class MacroBlockEncoder 
{
    private boolean zrleOptimal;
    private boolean zrleAllOnes;
    private boolean signedValues;
    private int valueBits;
    private int optimalValueBits;
    
    public static boolean ZRLE = true;
    public static boolean MINIMIZE_LL = true;
    public static boolean USE_ARITH_SCHRO = false;
    
    private int frameWidth, frameHeight;
    private int transformLevel;

    private BitOutputStream bitWriter; 
    private int headerMode = 0;

    private ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

    private static byte[] scratchBytes;

    /**
     * This is static, so every instance built in arithmetic mode replaces it for all instances.
     */
    private static ArithmeticEncoder arithEncoder;

    private int runLengthBits;

    private boolean zrleEnabled;

    /**
     * Only valid after an instance has been constructed in arithmetic mode.
     */
    public static int getArithEncodedLength()
    {
        return arithEncoder.getEncodedLength(); 
    }
    
    
    public MacroBlockEncoder(int width, int height, int TRANSFORM_LEVEL)
    {
        frameWidth = width;
        frameHeight = height;
        this.transformLevel = TRANSFORM_LEVEL;

        // USE_ARITH_SCHRO must not change after construction, since every write checks it again
        // and only one of the two writers exists.
        if(USE_ARITH_SCHRO)
        {
            arithEncoder = new ArithmeticEncoder();
            headerMode = 1;
        } else 
        {
            bitWriter = new BitOutputStream(byteBuffer);
        }
    }


    /** Encodes a macroblock: writes its header and, for regular blocks, every subband of varBitBuffer.
     *
     * Header Format:
     * [HeaderMode: 3b][BlockType: 2b]
     *  if (REGULAR)
     *    [LongReconstruct: 1b][Flags: 4b]
     *    if (MIN_LL) [LLminValue: 10b]
     *
     * Wavelet Subband Data Format:
     * [NonEmpty: 1b] (a single 0 bit if all values are zero)
     * [ValueCount: var b][AllPositive: 1b][AllNegative: 1b][OneBitPerZero: 1b][ValueSize: 4b]
     *  if (ZRLE)
     *    [UseZRLE: 1b]
     *    if (UseZRLE)
     *      [ZRLE Bits: 4b]
     *      [RunLengthBits: 3b]
     * [Values]
     *
     * After the last non-zero value, all remaining zeros in the subband are cut off.
     **/
    public void encodeMacroBlock(int[] varBitBuffer, int blockType, boolean USE_LONG_RECONSTRUCT, boolean CLASSIFIED_QUANTIZATION, boolean enableZRLE)
    {
        // We use this only in 32x32 buffer
        //
        int LL_MinValue = Integer.MAX_VALUE;
        // This shifts the top-left 4x4 LL cells of a 32-wide buffer in place, so the caller's
        // buffer changes. Example: LL values 5..20 become 0..15 and 5 goes into the header.
        // LL_MinValue stays Integer.MAX_VALUE when this step is skipped, which is how writeHeader
        // tells that no minimum is present.
        if(MINIMIZE_LL && varBitBuffer != null)
        {
            // For each LL block, shift values ( just for LL) so that the minimum becomes 0
            //
            for(int y = 0; y < 4; y++)
            {
                for(int x = 0; x < 4; x++)
                {
                    if(varBitBuffer[y*32+x] < LL_MinValue) LL_MinValue = varBitBuffer[y*32+x];    
                }
            }
            for(int y = 0; y < 4; y++)
            {
                for(int x = 0; x < 4; x++)
                {
                    varBitBuffer[y*32+x] -= LL_MinValue;
                }
            }
        }
        
        try 
        {
            zrleEnabled = enableZRLE;
            writeHeader(blockType, USE_LONG_RECONSTRUCT, CLASSIFIED_QUANTIZATION, LL_MinValue, enableZRLE);
        
            // Only REGULAR blocks carry subband data; other block types are header only. Example:
            // transformLevel 3 gives 1 + 3*3 = 10 subbands.
            if(blockType == WaveletMacroBlockDecoder.REGULAR)
            {
                // Encode each subband separately
                int nBands = 1 + 3 * transformLevel;
                for(int subbandIndex = 0; subbandIndex < nBands; subbandIndex++)
                {
                    encodeSubband(varBitBuffer, subbandIndex);                
                }
            }
        } catch(IOException e) {
            System.err.println("IOException in VarBitEncoder");
        }
    }

    /** We cannot have end of strip in arithmetic Schro encoding, because all data goes into single stream.
     */
    public void endStrip()
    {
        // In arithmetic mode this ends the process.
        if(bitWriter == null)
        {
            System.out.println("MULTI_Core encoding is incompatible with Arithmetic encoding for now");
            System.exit(0);
        }
    }

    public byte[] getEncoded()
    {
        try{
            // byteBuffer is never reset, so in bit mode this returns everything written since
            // construction. It returns null if flushing fails.
            if(USE_ARITH_SCHRO)
            {
                arithEncoder.flush();
                return arithEncoder.getEncoded();
            } else {
                bitWriter.flush(true);
                return byteBuffer.toByteArray();
            }
        }catch (IOException e)
        {
            return null;
        }
    }

    
    private void writeHeader(int blockType, boolean USE_LONG_RECONSTRUCT, boolean CLASSIFIED_QUANTIZATION, int LL_MinValue, boolean enableZRLE) throws IOException
    {
        if(CLASSIFIED_QUANTIZATION)
        {
            // headerMode is a field and is not reset, so later blocks from this instance keep mode
            // 2.
            headerMode = 2;  
        }
        // First three bits define compression flags for this Macroblock
        //
        writeContextBits(WaveletMacroBlockDecoder.HEADER_CONTEXT, headerMode, 3);
        
        // Next 2 bits define the block compression type
        writeContextBits(WaveletMacroBlockDecoder.HEADER_CONTEXT, blockType, 2);
        if(blockType == WaveletMacroBlockDecoder.REGULAR)
        {
            writeContextBits(WaveletMacroBlockDecoder.HEADER_CONTEXT, USE_LONG_RECONSTRUCT ? 1 : 0, 1);

            int flags = 0;
            if(CLASSIFIED_QUANTIZATION) flags |= WaveletMacroBlockDecoder.CLASSIFIED_QUANTIZATION_FLAG;
            if(LL_MinValue != Integer.MAX_VALUE) flags |= WaveletMacroBlockDecoder.MIN_LL_FLAG;
            // Both the static ZRLE switch and this call's enableZRLE are needed to set the flag.
            if(ZRLE && enableZRLE) flags |= WaveletMacroBlockDecoder.ZRLE_FLAG;
            
            writeContextBits(WaveletMacroBlockDecoder.HEADER_CONTEXT, flags, 4);
            // The minimum goes into a 10-bit field after the flags, so it has to fit in 10 bits,
            // and the decoder reads it only when MIN_LL_FLAG is set.
            if(LL_MinValue != Integer.MAX_VALUE) writeContextBits(WaveletMacroBlockDecoder.HEADER_CONTEXT, LL_MinValue, 10);
        }
    }

    /** Encodes a single subband of the macroblock.
    */
    private void encodeSubband(int[] buf, int subbandIndex) throws IOException
    {
        Rectangle rect = SubbandDecoder.getSubband(transformLevel, frameWidth, frameHeight, subbandIndex);
        int maxValue = 0;
        // This counts scan positions up to and including the last non-zero value. Trailing zeros
        // are cut off; a last non-zero at position 40 gives 41.
        int lastNonZeroIndexPlusOne = 0;
        boolean allPositive = true;
        boolean allNegative = true;

        // 1) First pass - collect data
        //

        // Count zeros in the subband; indexes for nonZeroes
        // Compile max value;
        int scanPos = 0;
        int zeroCount = 0;

        // First, scan through values $V$ in all wavelet cells in subband:
        // collect statistics for subsequent encoding
        // If $V$ is 0, increment ZeroCounter.
        for(int y = rect.y; y < rect.y + rect.height; y++)
        {
            for(int x = rect.x; x < rect.x + rect.width; x++)
            {
                int v = buf[y * frameWidth + x];
                if(v != 0)
                {
                    if(Math.abs(v) > maxValue) maxValue = Math.abs(v); // Find Max in Subband
                    if(v < 0)allPositive = false; // Some are negative
                    if(v > 0)allNegative = false; // Some are positive
                    lastNonZeroIndexPlusOne = scanPos+1; // Write position of last non-zero pixel
                } else {
                    zeroCount++;
                }
                scanPos++;
            }
        }
        // 1A) If all are zero, write a single 0 bit and stop.
        if(lastNonZeroIndexPlusOne == 0)
        {
            writeContextBits(WaveletMacroBlockDecoder.HEADER_CONTEXT, 0, 1);
            return; 
        }
        
        // All-negative values are written as magnitudes, so only mixed signs need the extra sign
        // bit.
        valueBits = WaveletMacroBlockDecoder.numberOfBits(maxValue); 
        if(!allPositive && !allNegative) valueBits++; // If some are positive and some are negative, 1 bit is reserved for sign

        // 2) Encoder mode: choose the encoding that needs the fewest bits.
        //
        // Zeros beyond the last non-zero value are not encoded, so they are subtracted from zeroCount
        zeroCount -= rect.width * rect.height - lastNonZeroIndexPlusOne;
        
        // OneBitPerZero encoding is when zero is encoded as single 'zero'-marker bit, and pixel value is encoded separately in all other situations
        // Otherwise every value, zero included, is written with valueBits bits
        int bitsForEncoding1 = (lastNonZeroIndexPlusOne - zeroCount) * (valueBits + 1) + zeroCount * 1;
        // Example: 30 coded positions, 10 of them non-zero, valueBits 4. Encoding 1 costs 10*5 +
        // 20 = 70 bits and encoding 2 costs 30*4 = 120, so one bit per zero wins.
        int bitsForEncoding2 = (lastNonZeroIndexPlusOne - zeroCount) * valueBits + zeroCount * valueBits;
        int bitsForEncoding3 = Integer.MAX_VALUE;
        
        signedValues = !allPositive && !allNegative;
        // Subbands 0 to 3 never use ZRLE, but their UseZRLE bit (always 0) is still written
        // whenever ZRLE is on.
        if(ZRLE && zrleEnabled && subbandIndex > 3)
        {
            bitsForEncoding3 = estimateZrleBits(buf,  frameWidth, rect, lastNonZeroIndexPlusOne, valueBits, signedValues);
        }
        
        // On a tie, every value including zero is written with valueBits.
        boolean useOneBitPerZero = bitsForEncoding1 < bitsForEncoding2;
        // Example: if the best other encoding costs 200 bits, ZRLE is taken up to 210. When ZRLE
        // was not estimated, bitsForEncoding3 stays at Integer.MAX_VALUE and is never chosen.
        boolean useZRLE = bitsForEncoding3 <= Math.min(bitsForEncoding1, bitsForEncoding2)*105/100;  // ZRLE is chosen if it costs at most 5% more than the best other encoding
        
        // useZRLE is only true when estimateZrleBits ran for this subband, so zrleOptimal,
        // zrleAllOnes, runLengthBits and optimalValueBits all belong to this subband. In the
        // optimal variant the ValueSize field carries optimalValueBits instead of valueBits.
        if(useZRLE && zrleOptimal)
        {
            valueBits = optimalValueBits;
        }
        
        // 3) Encoder mode finalized.
        // Encode'lastNonZeroIndexPlusOne' as a 1(RUN) bit, followed by the length of 'lastNonZeroIndexPlusOne' value in bits. If 0 in row, then just 1 0-bit.
        
        writeContextBits(WaveletMacroBlockDecoder.HEADER_CONTEXT, 1, 1);
        writeContextBits(WaveletMacroBlockDecoder.HEADER_CONTEXT, lastNonZeroIndexPlusOne, WaveletMacroBlockDecoder.numberOfBits(rect.width * rect.height + 1));
        
        // Encode Flags: information about this row:
        writeContextBits(WaveletMacroBlockDecoder.HEADER_CONTEXT, allPositive ? 1 : 0,  1); // Flag: ALL non zeros are positive/negative
        writeContextBits(WaveletMacroBlockDecoder.HEADER_CONTEXT, allNegative ? 1 : 0, 1);
        writeContextBits(WaveletMacroBlockDecoder.HEADER_CONTEXT, useOneBitPerZero ? 1 : 0, 1); // use encoding of each Zero's single bit
        // The ValueSize field is 4 bits, so widths above 15 cannot be expressed.
        writeContextBits(WaveletMacroBlockDecoder.HEADER_CONTEXT, valueBits, 4);
        
        if(ZRLE && zrleEnabled)
        {
            writeContextBits(WaveletMacroBlockDecoder.HEADER_CONTEXT, useZRLE ? 1 : 0, 1);
            if(useZRLE)
            {
                int zrleFlags = 0;
                if(zrleOptimal) zrleFlags |= 1;
                if(zrleAllOnes) zrleFlags |= 2;
                
                writeContextBits(WaveletMacroBlockDecoder.HEADER_CONTEXT, zrleFlags, 4);
                // Candidate widths run from 2 to 7, which fits the 3-bit field.
                writeContextBits(WaveletMacroBlockDecoder.HEADER_CONTEXT, runLengthBits, 3);
            }
        }
        
        // 3) Subband Row encoded.
        
        // 4) Value encoding phase
        scanPos = 0;
        if(!useZRLE)
        {
            for(int y = rect.y; y < rect.y + rect.height; y++)
            {
                for(int x = rect.x; x < rect.x + rect.width; x++)
                {
                    int v = buf[y * frameWidth + x];

                    // break leaves only the inner loop, but scanPos no longer advances, so every
                    // later row breaks on its first cell.
                    if(scanPos == lastNonZeroIndexPlusOne) break;

                    if(v == 0)
                    {
                        if(useOneBitPerZero)
                            writeContextBits(WaveletMacroBlockDecoder.ZERO_CONTEXT, 0, 1); // Zero Bit is Zero Length Encoding
                        else
                            writeContextBits(WaveletMacroBlockDecoder.VALUE_CONTEXT, 0, valueBits); // Just value encoding
                    }
                    else
                    {
                        if(useOneBitPerZero)
                            writeContextBits(WaveletMacroBlockDecoder.ZERO_CONTEXT, 1, 1); // Zero bit 1 preceeds all non-Zero bit values
    
                        // The decoder restores the sign from the AllNegative flag.
                        if(allNegative) writeContextBits(WaveletMacroBlockDecoder.VALUE_CONTEXT, -v, valueBits); // Value is encoded as such: all negative. Value, shifted to positive is encoded without sign.
                        else writeContextBits(WaveletMacroBlockDecoder.VALUE_CONTEXT, v, valueBits);  // Signed value encoded without shifting.
                    }
                    scanPos++;
                }
            }
        } else {
            // Value encoding phase with ZEROES ENCODED AS RUNS
            int zeroBits = 0;
            int nonZeroBits = 0;

            int zeroRunLength = 0;
            // A run of L zeros is written as L-1 in runLengthBits bits, so one code covers 1 to
            // 2^runLengthBits zeros. With runLengthBits 3, a run of 11 goes out as 8 (code 7) and
            // then 3 (code 2).
            int maxZeroRunLength = 1 << runLengthBits;
            for(int y = rect.y; y < rect.y + rect.height; y++)
            {
                for(int x = rect.x; x < rect.x + rect.width; x++)
                {
                    int v = buf[y * frameWidth + x];

                    if(scanPos == lastNonZeroIndexPlusOne) break;

                    if(v == 0)
                    {
                         // A full-length run is emitted at once, so the count never exceeds what
                         // runLengthBits can hold.
                         if(++zeroRunLength == maxZeroRunLength)
                         {
                            writeContextBit(WaveletMacroBlockDecoder.ZERO_CONTEXT, 0 ); // Zero Bit is Zero Length Encoding
                            writeContextBits(WaveletMacroBlockDecoder.RUNLENGTH_CONTEXT, zeroRunLength - 1, runLengthBits); // Encode with runLengthBits last
                            zeroRunLength = 0;
                            zeroBits += runLengthBits+1;
                         }
                    } else {
                        if(zeroRunLength > 0)
                        {
                            writeContextBit(WaveletMacroBlockDecoder.ZERO_CONTEXT, 0); // Zero Bit is Zero Length Encoding
                            writeContextBits(WaveletMacroBlockDecoder.RUNLENGTH_CONTEXT, zeroRunLength - 1, runLengthBits); // Encode with runLengthBits last
                            zeroRunLength = 0;
                            zeroBits += runLengthBits+1;
                        }
                        writeContextBit(WaveletMacroBlockDecoder.ZERO_CONTEXT, 1);

                        if(zrleOptimal)
                        {
                            if(zrleAllOnes)
                            {
                                if(signedValues) writeContextBits(WaveletMacroBlockDecoder.VALUE_CONTEXT, v == 1 ? 1 : 0, 1); // Special encoding: one bit only, for 1's vs. -1's
                            } else {
                                if(signedValues) writeContextBit(WaveletMacroBlockDecoder.VALUE_CONTEXT, v < 0 ? 1 : 0); // Sign. Simply skipped if all-positive or all-negative
                                // Magnitude 1 has its own marker, so larger magnitudes are stored
                                // minus 2; magnitude 5 is written as 3.
                                if(v == 1 || v == -1)
                                {
                                    writeContextBit(WaveletMacroBlockDecoder.VALUE_CONTEXT, 1); // Special encoding: one bit only
                                } else {
                                    writeContextBit(WaveletMacroBlockDecoder.VALUE_CONTEXT, 0); // One bit: not 1/-1
                                    
                                    // When the width is zero, no magnitude bits follow.
                                    if(valueBits > 0)
                                    {
                                        if(v < 0) v = -v;
                                        v -= 2;
                                        writeContextBits(WaveletMacroBlockDecoder.VALUE_CONTEXT, v, valueBits); // Value Bits
                                    }
                                }
                            }
                        } else {
                            if(allNegative) writeContextBits(WaveletMacroBlockDecoder.VALUE_CONTEXT, -v,  valueBits); // Value is encoded as such: all negative. Value, shifted to positive is encoded without sign.
                            else writeContextBits(WaveletMacroBlockDecoder.VALUE_CONTEXT, v, valueBits);  // Signed value encoded without shifting.
                        }
                        nonZeroBits += valueBits + 1;
                    }
                    scanPos++;
                }
            }
            // The scan stops right after the last non-zero value, and writing that value flushes
            // any pending run first. So this message only appears if that rule is broken.
            if(zeroRunLength > 0) System.out.println("varBitEncoder: LOOP ended zeroRunLength ="+zeroRunLength);
        }
    }


    /**
     * Indexed by run length, so a run of zeros must stay shorter than 256 cells.
     */
    private int[] runHistogram = new int[256];
    /**
     * Set by collectStatistics and read by estimateZrleBits straight after.
     */
    private int onesCount, maxMagnitude;
    
    private int estimateZrleBits(int[] data, int scan, Rectangle rect, int lastNonZeroIndexPlusOne, int valueBits, boolean signed)
    {
        int min;

        // The histogram is a reused field and has to start empty for every subband.
        Arrays.fill(runHistogram, 0);

        int nonzeroes = collectStatistics(data, scan, rect,lastNonZeroIndexPlusOne);
        boolean allOnes = onesCount == nonzeroes; 
        optimalValueBits = valueBits;
        // Only magnitudes of 2 and up use the value field, stored minus 2, so its width follows
        // maxMagnitude - 2.
        if(!allOnes) optimalValueBits = WaveletMacroBlockDecoder.numberOfBits(maxMagnitude - 2);
        
        min = Integer.MAX_VALUE;
        int minOpt = Integer.MAX_VALUE;
        int zeroRunLengthBitsOpt = 0;
        
        for(int candidateRunBits = 2; candidateRunBits < 8; candidateRunBits++)
        {
            int maxZeroRunLength = 1 << candidateRunBits;

            int bits = nonzeroes * (valueBits + 1);
            int bitsOpt;
            
            if(allOnes)
            {
                if(signed)
                {
                    bitsOpt = onesCount * 2;
                    // This width replaces the ValueSize header field; with all magnitudes 1 the
                    // value field holds at most the sign.
                    optimalValueBits = 1;
                } else {
                    bitsOpt = onesCount;
                    optimalValueBits = 0;
                }
            } else {
                // Each 1 costs a marker, a one/other bit and an optional sign bit. Other values
                // add optimalValueBits. Example, signed: 10 non-zero, 6 ones, optimalValueBits 3
                // gives 6*3 + 4*(3+3) = 42 bits.
                bitsOpt = onesCount * (signed ? 3 : 2) + (nonzeroes - onesCount) * (optimalValueBits+(signed ? 3 : 2));
            }
        
            for(int runLength = 1; runLength < runHistogram.length; runLength++)
            {
                int count = runHistogram[runLength];
                if(count > 0)
                {
                    // Long runs are split the same way the encoder splits them, at a cost of one
                    // marker bit plus candidateRunBits per piece. A run of 11 with
                    // candidateRunBits 3 (max 8) costs 2 * (1 + 3) = 8 bits.
                    int remaining = runLength;
                    do {
                        bits += count * (1 + candidateRunBits);
                        bitsOpt += count * (1 + candidateRunBits);
                        remaining -= maxZeroRunLength;
                    } while(remaining > 0);
                }
            }
            // The loop runs upward and <= lets ties replace the current best, so the larger run
            // width wins a tie.
            if(bits <= min)
            {
                min = bits;
                runLengthBits = candidateRunBits;
            }
            
            if(bitsOpt <= minOpt)
            {
                minOpt = bitsOpt;
                zeroRunLengthBitsOpt = candidateRunBits;
            }
        }
        
        // The optimal variant is only chosen if it is strictly cheaper; otherwise runLengthBits
        // keeps the plain variant's choice.
        if(minOpt < min) 
        {
            min = minOpt;
            zrleOptimal = true;
            runLengthBits = zeroRunLengthBitsOpt;
            zrleAllOnes = allOnes;
        } else {
            zrleOptimal = false;
        }
        
        return min;
    }

    private int collectStatistics(int[] data, int scan, Rectangle rect, int lastNonZeroIndexPlusOne )
    {
        int  zeroes = 0;
        int nonzeroes = 0;
        int runCount = 0;
        
        int zeroRunLength = 0;
        onesCount = 0;
        maxMagnitude = 0;
        int scanPos = 0;
        for(int y = rect.y; y < rect.y + rect.height; y++)
        {
            for(int x = rect.x; x < rect.x + rect.width; x++)
            {
                // This is the same stop condition the encoder uses, so the estimate counts exactly
                // the cells that will be written.
                if(scanPos >= lastNonZeroIndexPlusOne) break;
                int v = data[y * scan + x];
                if(v == 0)
                {
                    zeroes++;
                    zeroRunLength++;
                } else {
                    nonzeroes++;
                    if(v < 0) v = -v;
                    if(v == 1) onesCount++;
                    if(v > maxMagnitude) maxMagnitude = v;
                    if(zeroRunLength > 0)
                    {
                        runHistogram[zeroRunLength]++;
                        zeroRunLength = 0;
                        runCount++;
                    }
                }
                scanPos++;
            }
        }
        if(zeroRunLength > 0)
        {
            runHistogram[zeroRunLength]++;
            zeroRunLength = 0;
            runCount++;
        }
        return nonzeroes;
    }

/** Adapter for  ArithmeticEncoder.writeBits method or bitWriter depending on mode
 ***/
    void writeContextBits(int context, int code, int size) throws IOException
    {
        // The context only matters for the arithmetic encoder; the plain bit writer ignores it.
        if(USE_ARITH_SCHRO)
        {
            arithEncoder.writeBits(context, code, size);
        } else {
            bitWriter.writeBits(code, size, true);
        }
    }
    
/** writeMiscBits uses the MISC context in arithmetic encoder mode **/
    void writeMiscBits(int code, int size) throws IOException
    {
        if(USE_ARITH_SCHRO)
        {
            arithEncoder.writeBits(WaveletMacroBlockDecoder.MISC_CONTEXT, code, size);
        } else {
            bitWriter.writeBits(code, size, true);
        }
    }

    void writeContextBit(int context, int code) throws IOException
    {
        if(USE_ARITH_SCHRO)
        {
            arithEncoder.writeBit(context, code);
        } else {
            bitWriter.writeBits(code, 1, true);
        }
    }

    /**
     * Only for bit-stream mode; bitWriter is null in arithmetic mode.
     */
    public void flush() throws IOException
    {
        bitWriter.flush(true);
    }
}
