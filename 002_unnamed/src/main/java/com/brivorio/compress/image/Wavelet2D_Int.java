/*
 * Performs an integer 2D lifting wavelet transform, and its inverse, over a rectangular region of
 * a row-major array. A region is addressed by start (the column of its left edge), vStart (its top
 * row) and stride (array elements per image row). The forward pass lifts every column and then
 * every row. In each line, low-pass outputs fill the first (n + 1) / 2 positions and high-pass
 * outputs follow them. Reconstruction undoes the row pass first and then the column pass, using
 * static scratch arrays under the class lock.
 */
package com.brivorio.compress.image;

import unnamed.WaveletLifting;

/**
 * Implement the 2D lifted Wavelet transformation
 */
public class Wavelet2D_Int
{
	/**
	 * These int scratch buffers are shared by the int reconstruct methods and resized as needed.
	 * Because they are static, those methods are synchronized on the class.
	 */
	private static int[] scratchInt1 = new int[1];	// scratch storage for reconstruct
	private static int[] scratchInt2 = new int[1];
	private static short[] scratchShort1 = new short[1];	// scratch storage for reconstruct
	private static short[] scratchShort2 = new short[1];
	
	public static void transform (int[] vec, int start, int vStart, int width, int height, int stride, int tileSize)
	{
		// A positive tileSize selects the banded transform. Zero or a negative value transforms
		// the whole region at once.
		if(tileSize > 0)
		 transformTiled(vec, start, vStart, width, height, stride, tileSize);
		else
			transform(vec, start, vStart, width, height, stride);
	}

	public static void transform (int[] vec, int start, int vStart, int width, int height, int stride)
	{
		int[] scratch = new int[Math.max(width, height)];

		//
		// Vertical transform:
		//

		for (int i = 0; i < width; i++)
		{
			int ofs = start + i;

			// Copy column:
			for (int j = 0; j < height; j++)
				scratch[j] = vec[ofs + (vStart + j) * stride];
			
			// The column is copied out first because liftRow writes its results back into that
			// same column. Low-pass values go from row vStart at stride spacing, and high-pass
			// values from row vStart + (height + 1) / 2. For height 5, that gives 3 low rows
			// followed by 2 high rows.
			WaveletLifting.liftRow(scratch, 0, height, 1, vec, ofs + vStart * stride, stride,
	        													vec, ofs + vStart * stride + ((height + 1) / 2) * stride, stride);
		}


		//
		// Horizontal transform:
		//

		for (int i = 0; i < height; i++)
		{
			int ofs = (vStart + i) * stride;

			// Copy row:
			for (int j = 0; j < width; j++)
			  scratch[j] = vec[ofs + start + j];
			
			// The row is split the same way: for width 8, the low outputs fill columns
			// start..start+3 and the high outputs fill start+4..start+7.
			WaveletLifting.liftRow(scratch, 0, width, 1, vec, ofs + start, 1,
														vec, ofs + start + ((width + 1) / 2), 1);
		}
	}

	/**
	 * Splits the region into bands of tileSize rows and runs the full 2D transform on each band.
	 * Each band's top (n + 1) / 2 rows are gathered into lls and its remaining rows into hhs, and
	 * all gathered low rows are then written back ahead of all high rows. Example: height 10 with
	 * tileSize 4 gives bands of 4, 4 and 2 rows, holding 2, 2 and 1 low rows. Rows
	 * vStart..vStart+4 receive the 5 low rows and vStart+5..vStart+9 receive the 5 high rows.
	 */
	private static void transformTiled (int[] vec, int start, int vStart, int width, int height, int stride, int tileSize)
	{
		int remainingHeight = height;
		int fullStartRow = vStart;

		//vertical transform

		while(remainingHeight > 0)
		{
			// The test is strict, so when height is an exact multiple of tileSize the last band is
			// a full tile.
			if(remainingHeight < tileSize)
			{
				transform(vec, start, fullStartRow, width, remainingHeight, stride);

				remainingHeight = 0;
			}
			else 
			{
				transform(vec, start, fullStartRow, width, tileSize, stride);

				remainingHeight -= tileSize;

				fullStartRow+=tileSize;
			}
		}

		//horizontal transform

		int[] lls = new int[width*height];
		// llIndex and hhIndex count how many rows each buffer actually receives.
		int[] hhs = new int[width*height];

		remainingHeight = height;
		int remainingStartRow = vStart;
		int llIndex = 0;

		while(remainingHeight > 0)
		{
			if(remainingHeight < tileSize)
			{
				int halfHeight = (remainingHeight + 1)/2;

				for(int y = remainingStartRow; y < remainingStartRow + halfHeight; y++)
				{
					System.arraycopy(vec, (y*stride) + start, lls, llIndex * width, width);

					llIndex++;
				}

				remainingHeight = 0;
			}
			else
			{
				int halfHeight = (tileSize + 1)/2;

				for(int y = remainingStartRow; y < remainingStartRow + halfHeight; y++)
				{
					System.arraycopy(vec, (y*stride) + start, lls, llIndex * width, width);

					llIndex++;
				}

				remainingHeight -= tileSize;

				remainingStartRow+=tileSize;
			}
		}

		remainingHeight = height;
		remainingStartRow = vStart;
		int hhIndex = 0;

		while(remainingHeight > 0)
		{
			if(remainingHeight < tileSize)
			{
				int halfHeight = (remainingHeight + 1)/2;

				for(int y = remainingStartRow + halfHeight; y < remainingStartRow + remainingHeight; y++)
				{
					System.arraycopy(vec, (y*stride) + start, hhs, hhIndex * width, width);

					hhIndex++;
				}

				remainingHeight = 0;
			}
			else
			{
				int halfHeight = (tileSize + 1)/2;

				for(int y = remainingStartRow + halfHeight; y < remainingStartRow + tileSize; y++)
				{
					System.arraycopy(vec, (y*stride) + start, hhs, hhIndex * width, width);

					hhIndex++;
				}

				remainingHeight -= tileSize;

				remainingStartRow+=tileSize;
			}
		}

		//copy all the buffered data back out to the array

		int currentDestRow = vStart;

		// Rows are written back only after both gathers, because placing low rows earlier would
		// overwrite high rows that have not been saved yet.
		for(int y = 0; y < llIndex; y++)
		{
			System.arraycopy(lls, y * width, vec, (currentDestRow*stride) + start, width);

			currentDestRow++;
		}

		for(int y = 0; y < hhIndex; y++)
		{
			System.arraycopy(hhs, y * width, vec, (currentDestRow*stride) + start, width);

			currentDestRow++;
		}

	}

	public synchronized static void reconstruct (int[] vec, int start, int vStart, int width, int height, int stride)
	{
		reconstructHorizontal(vec, start, vStart, width, height, stride);
		reconstructVertical(vec, start, vStart, width, height, stride);
	}

	public synchronized static void reconstructVertical (int[] vec, int start, int vStart, int width, int height, int stride)
	{
		int maxLength = (width >= height) ? width : height;

		// The scratch arrays are replaced whenever their length differs from max(width, height),
		// not only when they are too small.
		if (scratchInt1.length != maxLength)
		{
			scratchInt1 = new int[maxLength];
			scratchInt2 = new int[maxLength];
		}

		int[] a    = scratchInt1;
		int[] temp = scratchInt2;

		// The low coefficients are the first (height + 1) / 2 entries of the copied column and the
		// high ones are the next height / 2. For height 7, that is 4 and 3.
		int lowPassLength = ((height + 1) / 2);

		int ofs = start + vStart * stride;

		for (int i = 0; i < width; i++, ofs++)
		{
			// Copy the column:
			for (int j = height - 1, k = ofs + (j+1) * stride; j >= 0;) a[j--] = vec[k -= stride];

			// The copy walks upward: k starts one stride past the last row and is pre-decremented,
			// so j = height - 1 reads row vStart + height - 1. The result goes to temp because a
			// still holds the inputs.
			IWT_Int.synthetize_lpf(a, 0, lowPassLength, a, lowPassLength, height / 2, temp, 0);

			// Copy reconstructed vertical vector back into vec:
			for (int j = height - 1, k = ofs + (j+1) * stride; j >= 0;) vec[k -= stride] = temp[j--];
		}
	}

	public synchronized static void reconstructHorizontal (int[] vec, int start, int vStart, int width, int height, int stride)
	{
		int maxLength = (width >= height) ? width : height;

		if (scratchInt1.length != maxLength)
		{
			scratchInt1 = new int[maxLength];
			scratchInt2 = new int[maxLength];
		}

		int[] a    = scratchInt1;
		int[] temp = scratchInt2;

		int ofs = start + vStart * stride;
		int lowPassLength = ((width + 1) / 2);

		for (int i = 0; i < height; i++, ofs+=stride)
		{
			System.arraycopy(vec, ofs, a, 0, width);	// Get row data

			// The row was copied into a first, so the result can be written straight back into vec
			// at ofs.
			IWT_Int.synthetize_lpf(a, 0, lowPassLength, a, lowPassLength, width / 2, vec, ofs);
		}
	}

	/**
	 * This short-array overload follows the same order and layout as the int version, but uses the
	 * short scratch buffers.
	 */
	public synchronized static void reconstruct (short[] vec, int start, int vStart, int width, int height, int stride)
	{
		reconstructHorizontal(vec, start, vStart, width, height, stride);
		reconstructVertical(vec, start, vStart, width, height, stride);
	}

	public synchronized static void reconstructVertical (short[] vec, int start, int vStart, int width, int height, int stride)
	{
		int maxLength = (width >= height) ? width : height;

		if (scratchShort1.length != maxLength)
		{
			scratchShort1 = new short[maxLength];
			scratchShort2 = new short[maxLength];
		}

		short[] a    = scratchShort1;
		short[] temp = scratchShort2;

		int lowPassLength = ((height + 1) / 2);

		int ofs = start + vStart * stride;

		for (int i = 0; i < width; i++, ofs++)
		{
			// Copy the column:
			for (int j = height - 1, k = ofs + (j+1) * stride; j >= 0;) a[j--] = vec[k -= stride];

			IWT_Int.synthetize_lpf(a, 0, lowPassLength, a, lowPassLength, height / 2, temp, 0);

			// Copy reconstructed vertical vector back into vec:
			for (int j = height - 1, k = ofs + (j+1) * stride; j >= 0;) vec[k -= stride] = temp[j--];
		}
	}

	public synchronized static void reconstructHorizontal (short[] vec, int start, int vStart, int width, int height, int stride)
	{
		int maxLength = (width >= height) ? width : height;

		if (scratchShort1.length != maxLength)
		{
			scratchShort1 = new short[maxLength];
			scratchShort2 = new short[maxLength];
		}

		short[] a    = scratchShort1;
		short[] temp = scratchShort2;

		int ofs = start + vStart * stride;
		int lowPassLength = ((width + 1) / 2);

		for (int i = 0; i < height; i++, ofs+=stride)
		{
			System.arraycopy(vec, ofs, a, 0, width);	// Get row data

			IWT_Int.synthetize_lpf(a, 0, lowPassLength, a, lowPassLength, width / 2, vec, ofs);
		}
	}
	
}
