/*
 * Runs one level of a separable integer wavelet transform over a sub-rectangle of a row-major
 * buffer, and undoes it. transform filters every column and then every row through
 * AnalysisFilters, leaving low-pass halves above and to the left of high-pass halves. With a
 * positive slice, each band of slice rows is transformed separately and the rows are then
 * regrouped. reconstruct reverses the passes in the opposite order with LiftingSynthesis, using
 * static scratch buffers shared under the class lock.
 */
package com.brivorio.compress.image;

public class WaveletTransform {

	static public void transform(int data[], int xOffset, int yOffset, int width, int height, int scanWidth, int slice) {
		if (slice > 0) {
			transformStrips(data, xOffset, yOffset, width, height, scanWidth, slice);
		}
		else {
			transform(data, xOffset, yOffset, width, height, scanWidth);
		}
	}
	
	static public void transform(int data[], int xOffset, int yOffset, int width, int height, int scanWidth) {
		
		// Sized to the longer side so one buffer serves both the column and the row pass; each
		// line is copied out first because results are written back over it.
		int xTemp[] = new int[Math.max(width,height)];
		int xi;
        int yi;
		for (xi=0; xi<width; xi++) {
			int offset = xOffset + xi;
			for (yi=0; yi<height; yi++) {
				xTemp[yi] = data[offset + (yOffset+yi)*scanWidth];
       		}
	  		// Low-pass output starts at the column's top row and high-pass output (height+1)/2
	  		// rows lower, both with stride scanWidth; e.g. height 5 gives low rows 0-2 and high
	  		// rows 3-4.
	  		AnalysisFilters.analyze_lpf(xTemp,0,height,1,data,offset+yOffset*scanWidth,scanWidth,
	  				data,offset+yOffset*scanWidth+((height+1)/2)*scanWidth,scanWidth);
 		}
  		for (yi=0; yi<height; yi++) {
			int offset = (yOffset+yi)*scanWidth;
			for (xi=0; xi<width; xi++) {
				xTemp[xi] = data[offset + xOffset + xi];
			}
  			// Rows run after columns, so each row already holds column coefficients; low-pass
  			// output goes to the first (width+1)/2 columns.
  			AnalysisFilters.analyze_lpf(xTemp,0,width,1,data,offset+xOffset,1,
  				data,offset+xOffset+((width+1)/2),1);
   		}
	}

	static private void transformStrips(int data[], int xOffset, int yOffset, int width, int height, int scanWidth, int slice) {
		
		int hin = height;
		int hin_offset = yOffset;
       	// Each band of slice rows, plus a shorter last band, is transformed as its own rectangle,
       	// so no pass reads rows from another band.
       	while (hin > 0) {
            if (hin<slice) { // we don't have enough lines to complete a slice
       			transform(data,xOffset,hin_offset,width, hin, scanWidth);
        		hin=0;
       		}
        	else { // a full slice
           		transform(data,xOffset,hin_offset,width, slice, scanWidth);
           		hin-=slice;
           		hin_offset+=slice;
        	}
    	}

        // Each band now has its low rows above its high rows. The next loops gather all low rows,
        // then all high rows, and copy them back in that order. E.g. height 10 with slice 4 gives
        // bands of 4, 4 and 2 rows; low rows 0,1,4,5,8 come first, then high rows 2,3,6,7,9.
        int newdataLow[] = new int[width*height];
        int newdataHigh[] = new int[width*height];
        int newhinLow;
        
        hin = height;
        hin_offset = yOffset;
        int hinl, hinh;
        hinl = hinh = 0;
        for (newhinLow=0; hin > 0;) {
            if (hin < slice) { // we don't have enough lines to complete a slice
                newhinLow = (hin+1)/2;
                for (int i=hin_offset; i<hin_offset+newhinLow; i++) {
                    System.arraycopy(data, i*scanWidth+xOffset, newdataLow, hinl*width, width);
                    hinl++;
            	}
    			hin = 0;
            }
            else { // a full slice
                newhinLow = (slice+1)/2;
                for (int i=hin_offset; i<hin_offset+newhinLow; i++) {
                    System.arraycopy(data, i*scanWidth+xOffset, newdataLow, hinl*width, width);
                    hinl++;
                }
                hin -= slice;
                hin_offset += slice;
            }
        }
        hin = height;
        hin_offset = yOffset;
        while (hin > 0) {
            if (hin < slice) { // we don't have enough lines to complete a slice
                int offset=(hin+1)/2;
                for (int i=hin_offset+offset; i<hin_offset+hin; i++) {
                    System.arraycopy(data,i*scanWidth+xOffset, newdataHigh, hinh*width, width);
                    hinh++;
           		}
    			hin = 0;
       		}
    		else { // a full slice
                int offset=(slice+1)/2;
                for (int i=hin_offset+offset; i<hin_offset+slice; i++) {
                    System.arraycopy(data, i*scanWidth+xOffset, newdataHigh, hinh*width, width);
                    hinh++;
                }
                hin -= slice;
                hin_offset += slice;
            }
        }
        hin_offset=yOffset;
        for (int i=0; i<hinl; i++) {
            System.arraycopy(newdataLow, i*width, data, hin_offset*scanWidth+xOffset, width);
            hin_offset++;
        }
        for (int i=0; i<hinh; i++) {
            System.arraycopy(newdataHigh, i*width, data, hin_offset*scanWidth+xOffset, width);
            hin_offset++;
        }
    }

    /**
     * Scratch buffers shared by the int reconstruct methods; static synchronized methods hold the
     * class lock, so concurrent calls cannot overwrite each other's data.
     */
    private static int[] sampleBuf = new int[1];
    private static int[] outSampleBuf = new int[1];

	static synchronized public void reconstruct(int data[], int xOffset, int yOffset, int width, int height, int scanWidth) {
		// Rows first, then columns: this reverses transform's column-then-row order, so each pass
		// undoes the one applied last.
		reconstructHorizontal(data, xOffset, yOffset, width, height, scanWidth);
		reconstructVertical(data, xOffset, yOffset, width, height, scanWidth);
	}

    static synchronized public void reconstructVertical(int data[], int xOffset,
        int yOffset, int width, int height, int scanWidth)
    {
        int ulx = 0;
        int length = (width>=height) ? width : height;
        // Reallocated whenever the longer side differs from the current length, not only when it
        // grows.
        if (sampleBuf.length != length) {
            sampleBuf = new int[length];
            outSampleBuf = new int[length];
        }
        int[] buf = sampleBuf;
        int[] outSig = outSampleBuf;

        int h1 = (height+1)/2;
        int offset = (yOffset*scanWidth)+xOffset;
		for (int x=0; x<width; x++) {
            int i, k;
            // k starts one row below the last row and is decremented before use, so the column is
            // copied bottom to top into buf.
            for (i=height-1, k=offset+i*scanWidth+scanWidth; i>=0; ) {
               	buf[i--] = data[k -= scanWidth];
            }
            // The first h1 entries are low-pass and the next height/2 are high-pass, e.g. 3 and 2
            // for height 5. Output goes to a separate buffer because synthesis writes interleaved
            // samples over inputs not yet read.
            LiftingSynthesis.synthetize_lpf(buf, 0, h1, buf, h1, height/2, outSig, 0);
            for (i=height-1, k=offset+i*scanWidth+scanWidth; i>=0; ) {
               	data[k -= scanWidth] = outSig[i--];
            }
			offset++;			
		}
	}

	static synchronized public void reconstructHorizontal(int data[], int xOffset, int yOffset, int width, int height, int scanWidth) {
		int ulx = 0;

        int length = (width>=height) ? width : height;
        if (sampleBuf.length != length) {
            sampleBuf = new int[length];
            outSampleBuf = new int[length];
        }
        int[] buf = sampleBuf;
        int[] outSig = outSampleBuf;

        int offset = (yOffset*scanWidth)+xOffset;
        int w1 = (width+1)/2;
		for (int y=0; y<height; y++) {
			// The row is copied first so synthesis can write straight back into data without
			// overwriting its own inputs.
			System.arraycopy(data,offset,buf,0,width);
			LiftingSynthesis.synthetize_lpf(buf, 0, w1, buf, w1, width/2, data, offset);
			offset += scanWidth;
		}		
	}

    /**
     * Short calls keep their own scratch buffers, so int and short reconstruction never share
     * scratch space.
     */
    private static short[] shortSampleBuf = new short[1];
    private static short[] shortOutSampleBuf = new short[1];

	static synchronized public void reconstruct(short data[], int xOffset, int yOffset, int width, int height, int scanWidth) {
		reconstructHorizontal(data, xOffset, yOffset, width, height, scanWidth);
		reconstructVertical(data, xOffset, yOffset, width, height, scanWidth);
	}

    static synchronized public void reconstructVertical(short data[], int xOffset,
        int yOffset, int width, int height, int scanWidth)
    {
        int ulx = 0;
        int length = (width>=height) ? width : height;
        if (shortSampleBuf.length != length) {
            shortSampleBuf = new short[length];
            shortOutSampleBuf = new short[length];
        }
        short[] buf = shortSampleBuf;
        short[] outSig = shortOutSampleBuf;

        int h1 = (height+1)/2;
        int offset = (yOffset*scanWidth)+xOffset;
		for (int x=0; x<width; x++) {
            int i, k;
            for (i=height-1, k=offset+i*scanWidth+scanWidth; i>=0; ) {
               	buf[i--] = data[k -= scanWidth];
            }
            LiftingSynthesis.synthetize_lpf(buf, 0, h1, buf, h1, height/2, outSig, 0);
            for (i=height-1, k=offset+i*scanWidth+scanWidth; i>=0; ) {
               	data[k -= scanWidth] = outSig[i--];
            }
			offset++;			
		}
	}

	static synchronized public void reconstructHorizontal(short data[], int xOffset, int yOffset, int width, int height, int scanWidth) {
		int ulx = 0;

        int length = (width>=height) ? width : height;
        if (shortSampleBuf.length != length) {
            shortSampleBuf = new short[length];
            shortOutSampleBuf = new short[length];
        }
        short[] buf = shortSampleBuf;
        short[] outSig = shortOutSampleBuf;

        int offset = (yOffset*scanWidth)+xOffset;
        int w1 = (width+1)/2;
		for (int y=0; y<height; y++) {
			System.arraycopy(data,offset,buf,0,width);
			LiftingSynthesis.synthetize_lpf(buf, 0, w1, buf, w1, width/2, data, offset);
			offset += scanWidth;
		}		
	}
}
