package com.brivorio.compress.image;

import com.brivorio.compress.shared.BitInputStream;
import com.brivorio.compress.shared.IntervalDecoder;

import java.awt.Rectangle;
import java.io.IOException;

/**
 * Decodes the coefficients of one subband by recursive region splitting. Flag bits mark which
 * parts hold non-zero values.
 */
public class SubbandDecoder {
  
	private int transformLevel;
	private Rectangle subbandRect;

	private int width, height;
	private float[] coefficients;
	private int level = 1, stripY = 0;
	
    // image codestream registers
  	private IntervalDecoder dataSource;

  	// decoder registers
  	private BitInputStream bitStream;
  	private LevelState dequantizer;
  	private int subbandIndex;
	private boolean useRoi = false;

  	/**
  	 * Create new SubbandDecoder: locates the subband and reads its
   * quantization parameters.
  	 */
  	public SubbandDecoder(int transformLevel, int subbandIndex, float[] coeff,
        int width, int height, IntervalDecoder subbandStream, LevelState levelState) throws IOException {
    
        this.transformLevel = transformLevel;
        this.subbandIndex = subbandIndex;
        this.coefficients = coeff;
        this.width = width;
        this.height = height;
        this.dataSource = subbandStream;
        if (subbandStream != null)
            this.bitStream = subbandStream.getBitStream();

        this.dequantizer = new LevelState(levelState);
        useRoi = levelState.isRoiEnabled();

        subbandRect = getSubband(subbandIndex);

        // The constructor reads the 56-bit quantization header, so the stream has already moved
        // past it when decode runs.
        readQuantizationParams();
    }

	public void decode() throws IOException {
		decodeSubbandTree(true, subbandRect.x, subbandRect.y, subbandRect.width, subbandRect.height);
	}

	public void setLevel(int level) { this.level = level; }
	public void setStripY(int stripY) { this.stripY = stripY; }
	
	/**
	 * Header layout: an 8-bit quantizer, then 24-bit min and max in thousandths, so 1500 becomes
	 * 1.5.
	 */
	private void readQuantizationParams() throws IOException {
        int quantizer = bitStream.readBits(8);
        int minInt = bitStream.readBits(24);
        int maxInt = bitStream.readBits(24);
        dequantizer.setQuantizingFactor(quantizer);
		// min and max are stored in thousandths
        float min = minInt / 1000.0f;
        dequantizer.setMin(min);
        float max = maxInt / 1000.0f;
        dequantizer.setMax(max);
    }

    /**
     * Children that are not flagged are never visited, so their entries in coefficients keep
     * whatever they held before.
     */
    private final void decodeSubbandTree(boolean allBranchesNonZero, int x, int y,
        int lx, int ly) throws IOException
    {
        int ix0, iy0, lx0, ly0;

        // if we have a 1*1 region, return coefficient
	    if (lx == 1 && ly == 1) {
		    // decode final quantized coefficient
            int quantizedCoeff = dataSource.decodeData(true);
			// dequantize coefficient
			float coefficient;
			// The ROI position is relative to the subband origin, with y shifted by the current
			// strip's stripY.
			if (useRoi)
				coefficient = dequantizer.dequantizeROI(x-subbandRect.x,y-subbandRect.y+stripY,quantizedCoeff);
            else
				coefficient = dequantizer.dequantize(quantizedCoeff);
			// set coefficient in subband tree
            coefficients[y * width + x] = coefficient;
            return;
        }

		// determine offspring characteristics
        if ((lx == 1) || ((ly / lx) >= 2)) {

            // vertically stacked subbands
		    lx0 = lx;
            ly0 = (ly + 1) / 2;
            ix0 = x;
            iy0 = y;

            int iy1 = iy0 + ly0;
            int ly1 = ly - ly0;

            int codes = 0;
            // top offspring
            codes = bitStream.readBits(2);
            // Bit 2 flags the first child and bit 1 the second. Binary splits always pass false
            // down.
            if ((codes & 2) != 0)
                decodeSubbandTree(false, ix0, iy0, lx0, ly0);

            if ((codes & 1) != 0)
                decodeSubbandTree(false, ix0, iy1, lx0, ly1);

        } else if ((ly == 1) || ((lx / ly) >= 2)) {
            // horizontally stacked subbands
            lx0 = (lx + 1) / 2;
            ly0 = ly;
            ix0 = x;
            iy0 = y;

            int ix1 = ix0 + lx0;
            int lx1 = lx - lx0;

            int codes = 0;
            codes = bitStream.readBits(2);
            if ((codes & 2) != 0)
                decodeSubbandTree(false, ix0, iy0, lx0, ly0);

            if ((codes & 1) != 0)
                decodeSubbandTree(false, ix1, iy0, lx1, ly0);

        } else {
            // isotropic subbands
            lx0 = (lx + 1) / 2;
            ly0 = (ly + 1) / 2;
            ix0 = x;
            iy0 = y;

            int ix1 = ix0 + lx0;
            int iy1 = iy0 + ly0;
            int lx1 = lx - lx0;
            int ly1 = ly - ly0;

            int codes = 0;
            // While the flag is true, a single 1 bit means all four quadrants are present and the
            // flag carries down. Once a 0 bit is read, this region and everything below it read
            // four explicit bits.
            if (allBranchesNonZero) {
                // a single bit first tells whether all quadrants are non-zero
                int quadrantNonZero = bitStream.readBit();
                if (quadrantNonZero == 1) {
                    // all non-zero in quadrant
                    codes = 15;
				}
                else {
					allBranchesNonZero = false;
					codes = bitStream.readBits(4); 
				}
            } else {
                // read all four bits of quadrant
                codes = bitStream.readBits(4); 
			}		

            // top left offspring
			if ((codes & 8) != 0)
                decodeSubbandTree(allBranchesNonZero, ix0, iy0, lx0, ly0);

            // top right offspring
			if ((codes & 4) != 0)
                decodeSubbandTree(allBranchesNonZero, ix1, iy0, lx1, ly0);
            
            // bottom left offspring
			if ((codes & 2) != 0)
                decodeSubbandTree(allBranchesNonZero, ix0, iy1, lx0, ly1);
            
            // bottom right offspring
			if ((codes & 1) != 0)
                decodeSubbandTree(allBranchesNonZero, ix1, iy1, lx1, ly1);
        }
    }

    /**
     * getSubband(code,width,height) -> Rectangle
     *
     * Subbands are numbered from 3 * transformLevel downwards, three per
     * level, starting at the finest level; subband 0 is the remaining
     * low-pass band of the coarsest level.
	 */
	public Rectangle getSubband(int subbandIndex) {
        return getSubband(transformLevel, width, height, subbandIndex);
    }

	/**
	 * For an 8x8 region at level 2: index 6 is (4,4,4,4), 5 is (0,4,4,4), 4 is (4,0,4,4), 3 is
	 * (2,2,2,2), 2 is (0,2,2,2), 1 is (2,0,2,2) and 0 is (0,0,2,2). An index above
	 * 3*transformLevel, or a negative one, returns null.
	 */
	public static Rectangle getSubband(int transformLevel, int width, int height, int subbandIndex) {
        
		// low-pass (0) and high-pass (1) sizes of the current level
		int width0 = (width + 1) / 2;
		int width1 = width - width0;
		int height0 = (height + 1) / 2;
		int height1 = height - height0;

        int subbandNumber = 3 * transformLevel;
		int x = width0;
		int y = height0;

		do {			
            if (subbandNumber == subbandIndex)
				return new Rectangle(x, y, width1, height1);
			x = 0;
            if (--subbandNumber == subbandIndex)
            	return new Rectangle(x, y, width0, height1);
			y = 0;
			x = width0;
            if (--subbandNumber == subbandIndex)
				return new Rectangle(x, y, width1, height0);

            if (subbandNumber == 1 && subbandIndex == 0)
				return new Rectangle(0, 0, width0, height0);

			// descend into the low-pass band
			width1  = width0 - (width0 + 1) / 2;
			width0  = (width0 + 1) / 2;
			height1 = height0 - (height0 + 1) / 2;
			height0 = (height0 + 1) / 2;
		
			x = width0;
			y = height0;
		} while (--subbandNumber > 0);

        return null;
	}

}
