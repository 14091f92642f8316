/*
 * Decodes one wavelet subband of a coefficient plane from a bit stream in which a quadtree of mask
 * bits says which regions carry coded values. The constructor finds the subband rectangle and
 * reads a header of quantizer parameters. decode then splits the rectangle recursively, using mask
 * bits to pick which parts to visit. At each single coefficient it reads a symbol from the
 * interval decoder and maps it to a float. Results go straight into the shared coefficients array,
 * indexed row-major over the full image width.
 */
package com.brivorio.compress.image;

import com.brivorio.compress.shared.BitInputStream;
import com.brivorio.compress.shared.IntervalDecoder;

import java.awt.Rectangle;
import java.io.IOException;

import unnamed.RangeMapper;

public class SubbandDecoderQuadtree
{

    /**
     * Full-image array shared with the caller; only positions inside this subband are written.
     */
    private float coefficients[];
    private int imageWidth;
    private int imageHeight;
    private int levels;
    private IntervalDecoder intervalDecoder;
    private BitInputStream bitStream;
    private RangeMapper decoderState;
    private int subband;
    private Rectangle subbandRect;
    private int level = 1;
    /**
     * Row offset added to the subband-relative y when looking up masked values.
     */
    private int stripY = 0;
    private boolean useStrip = false;

    public SubbandDecoderQuadtree(int levels, int subband, float coefficients[], int width, int height, IntervalDecoder decoder, RangeMapper quantizer)
            throws IOException
    {
        this.levels = levels;
        this.subband = subband;
        this.coefficients = coefficients;
        imageWidth = width;
        imageHeight = height;
        intervalDecoder = decoder;
        if(decoder != null)
            bitStream = decoder.getBitStream();
        decoderState = new RangeMapper(quantizer);
        // With a mask, each value is mapped by adjustedValueAt using its position; without one, by
        // valueAt alone.
        useStrip = quantizer.hasMask();
        subbandRect = getSubband(subband);
        // The header is read before any block data, so it must come first in the bit stream and
        // sets the value range before decode runs.
        readHeader();
    }

    public void decode()
            throws IOException
    {
        decodeBlock(true, subbandRect.x, subbandRect.y, subbandRect.width, subbandRect.height);
    }

    public void setLevel(int l)
    {
        level = l;
    }

    public void setStripY(int y)
    {
        stripY = y;
    }

    private void readHeader()
            throws IOException
    {
        int bitsPerValue = bitStream.readBits(8);
        int minValueInt = bitStream.readBits(24);
        int maxValueInt = bitStream.readBits(24);
        decoderState.steps = bitsPerValue;
        // Bounds are sent as integers in thousandths: 1500 becomes 1.5.
        decoderState.minValue = (float)minValueInt / 1000F;
        decoderState.maxValue = (float)maxValueInt / 1000F;
    }

    private final void decodeBlock(boolean findZeroFlag, int x, int y, int width, int height)
            throws IOException
    {
        if(width == 1 && height == 1)
        {
            int n = intervalDecoder.decodeData(true);
            float value;
            if(useStrip)
                value = decoderState.adjustedValueAt(x - subbandRect.x, y - subbandRect.y + stripY, n);
            else
                value = decoderState.valueAt(n);
            coefficients[y * imageWidth + x] = value;
            return;
        }
        // Blocks split by shape, using integer ratios. If neither side is at least twice the
        // other, the block splits into four. A wide one (height 1, or width at least twice the
        // height) splits into left and right, and a tall one into top and bottom. Examples: 5x3
        // splits into four, 7x3 into 4 and 3 columns, 1x4 into 2 and 2 rows. Both halves of a
        // split are never empty, and the first takes the extra unit of an odd size.
        if(width != 1 && height / width < 2)
        {
            if(height != 1 && width / height < 2)
            {
                int midWidth = (width + 1) / 2;
                int rightWidth = width - midWidth;
                int midHeight = (height + 1) / 2;
                int bottomHeight = height - midHeight;
                int rightStart = x + midWidth;
                int bottomStart = y + midHeight;
                int quadMask;
                // While the flag holds, one bit picks either all four quadrants (1) or an explicit
                // 4-bit mask (0). After a 0 the flag stays off for that whole subtree.
                if(findZeroFlag)
                {
                    int isZero = bitStream.readBit();
                    if(isZero == 1)
                    {
                        quadMask = 15;
                    } else
                    {
                        findZeroFlag = false;
                        quadMask = bitStream.readBits(4);
                    }
                } else
                {
                    quadMask = bitStream.readBits(4);
                }
                // Mask bits 8, 4, 2 and 1 select top-left, top-right, bottom-left and
                // bottom-right. A quadrant with a clear bit is skipped and its coefficients are
                // left as they were.
                if((quadMask & 8) != 0)
                    decodeBlock(findZeroFlag, x, y, midWidth, midHeight);
                if((quadMask & 4) != 0)
                    decodeBlock(findZeroFlag, rightStart, y, rightWidth, midHeight);
                if((quadMask & 2) != 0)
                    decodeBlock(findZeroFlag, x, bottomStart, midWidth, bottomHeight);
                if((quadMask & 1) != 0)
                    decodeBlock(findZeroFlag, rightStart, bottomStart, rightWidth, bottomHeight);
            } else
            {
                int midWidth = (width + 1) / 2;
                int rightWidth = width - midWidth;
                int rightStart = x + midWidth;
                // Two-way splits read a 2-bit mask (2 for the first half, 1 for the second) and
                // pass false, so no flag bit is read below them.
                int variableMask = bitStream.readBits(2);
                if((variableMask & 2) != 0)
                    decodeBlock(false, x, y, midWidth, height);
                if((variableMask & 1) != 0)
                    decodeBlock(false, rightStart, y, rightWidth, height);
            }
        } else
        {
            int midHeight = (height + 1) / 2;
            int bottomHeight = height - midHeight;
            int bottomStart = y + midHeight;
            int rowMask = bitStream.readBits(2);
            if((rowMask & 2) != 0)
                decodeBlock(false, x, y, width, midHeight);
            if((rowMask & 1) != 0)
                decodeBlock(false, x, bottomStart, width, bottomHeight);
        }
    }

    public Rectangle getSubband(int subband)
    {
        return getSubband(levels, imageWidth, imageHeight, subband);
    }

    public static Rectangle getSubband(int levels, int imageWidth, int imageHeight, int subband)
    {
        // Each level halves the current low band, with the left and top parts taking the odd
        // column or row. ww and hw are the low width and height; wh and hh are the high ones.
        int wh = imageWidth;
        int ww = (wh + 1) / 2;
        wh -= ww;
        int hh = imageHeight;
        int hw = (hh + 1) / 2;
        hh -= hw;
        // Indices count down from 3 * levels at the finest level, three per level, to 0 for the
        // coarsest top-left band. Example with levels 1 and a 5x4 image: 3 is (3,2,2,2), 2 is
        // (0,2,3,2), 1 is (3,0,2,2) and 0 is (0,0,3,2). An index below 0 or above 3 * levels
        // returns null.
        int counter = 3 * levels;
        int x = ww;
        int y = hw;
        do
        {
            if(counter == subband)
                return new Rectangle(x, y, wh, hh);
            x = 0;
            if(--counter == subband)
                return new Rectangle(x, y, ww, hh);
            y = 0;
            x = ww;
            if(--counter == subband)
                return new Rectangle(x, y, wh, hw);
            if(counter == 1 && subband == 0)
                return new Rectangle(0, 0, ww, hw);
            wh = ww;
            wh -= (ww + 1) / 2;
            ww = (ww + 1) / 2;
            hh = hw;
            hh -= (hw + 1) / 2;
            hw = (hw + 1) / 2;
            x = ww;
            y = hw;
        } while(--counter > 0);
        return null;
    }
}
