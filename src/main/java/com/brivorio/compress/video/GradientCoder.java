/*
 * Removes a bilinear ramp from a tile of pixels and adds the same ramp back when decoding.
 * subtractGradient takes the four corner values, shifts them so the smallest is zero, and
 * subtracts from each pixel an offset interpolated between those corners. writeHeader sends the
 * corners through bitWriter, and readHeader restores them from bitReader. The addGradient methods
 * then add the interpolated offsets back, either to whole short values or to one packed component
 * field of int or long pixels. The corner fields are shared state, so subtractGradient must run
 * before writeHeader, and readHeader before any add method.
 */
package com.brivorio.compress.video;

import java.io.IOException;

public class GradientCoder {
	/**
	 * readHeader rejects any stream version above this value, so only version 0 is accepted.
	 */
	private int maxVersion = 0;
	private int version = 0;
	private boolean dirty = false;
	
	private int width;
	private int height;
		
	private MacroBlockEncoder bitWriter;
	private WaveletMacroBlockDecoder bitReader;
	
	/**
	 * Corner values measured relative to the smallest corner, so each is zero or greater. They are
	 * set by subtractGradient or readHeader and read by every add method.
	 */
	private int topLeft;
	private int bottomLeft;
	private int topRight;
	private int bottomRight;
	
	
	public GradientCoder( int width, int height, MacroBlockEncoder bitWriter, WaveletMacroBlockDecoder bitReader)
	{
		this.width = width;
		this.height = height;
		this.bitWriter = bitWriter;
		this.bitReader = bitReader;
	}
	
	
	/**
	 * The tile is row-major with width*height entries. The steps divide by width-1 and height-1,
	 * so both dimensions are assumed to be at least 2.
	 */
	public void subtractGradient( int[] tile)
	{
		
		topLeft = tile[ 0 ];
		bottomLeft = tile[ width * (height - 1) ];
		topRight = tile[ (width - 1) ];
		bottomRight = tile[ (width * height) -1 ];		
		
		// Only the corners are shifted by the minimum, which is not stored; the ramp therefore
		// removes slope but no constant level. Example: corners 10,14,12,20 become 0,4,2,10.
		int min = Math.min( topLeft, Math.min( bottomLeft, Math.min(topRight, bottomRight)));
		
		topLeft -= min;
		bottomLeft -= min;
		topRight -= min;
		bottomRight -= min;
		
		float left = topLeft;
		// Amount the left edge value changes per row. Example: topLeft 0, bottomLeft 4 and height
		// 5 give a step of 1.
		float leftStep = (float)(bottomLeft - topLeft)/(float)(height -1);
		float right = topRight;
		float rightStep = (float)(bottomRight - topRight)/(float)(height -1);
		
		float rowStep;
		float value;
		int offset;
		
		for ( int y = 0; y < height; y++) {
			// Interpolates across the row between the current left and right edge values. Example:
			// left 0, right 2 and width 3 give offsets 0, 1 and 2.
			rowStep = (right - left)/(width -1);
			value = left;
			for ( int x = 0; x < width; x++) {
				// The cast truncates toward zero, and because values are non-negative it rounds
				// down. The add methods truncate the same way, so encoder and decoder offsets
				// match.
				offset = (int)value;
				tile[ y*width +x] -= offset;
				value += rowStep; 
			}
			left += leftStep;
			right += rightStep;
		}		
		
	}
	
	
	public void addGradientA( short[] tile)
	{
		// When all four corners are zero every offset is zero, so the tile is left unchanged.
		if ( topLeft == 0 && bottomLeft == 0 && topRight == 0 && bottomRight == 0) {
			return;
		}
				
		float left = topLeft;
		float leftStep = (float)(bottomLeft - topLeft)/(float)(height -1);
		float right = topRight;
		float rightStep = (float)(bottomRight - topRight)/(float)(height -1);
		
		float rowStep;
		float value;
		int offset;
		
		for ( int y = 0; y < height; y++) {
			rowStep = (right - left)/(width -1);
			value = left;
			for ( int x = 0; x < width; x++) {
				offset = (int)value;
				tile[ y*width +x] += offset;
				value += rowStep; 
			}
			left += leftStep;
			right += rightStep;
		}		
		
	}
	
	public void addGradientY( int[] tile)
	{
		if ( topLeft == 0 && bottomLeft == 0 && topRight == 0 && bottomRight == 0) {
			return;
		}
				
		float left = topLeft;
		float leftStep = (float)(bottomLeft - topLeft)/(float)(height -1);
		float right = topRight;
		float rightStep = (float)(bottomRight - topRight)/(float)(height -1);
		
		float rowStep;
		float value;
		int offset;
		int ycomp;
		
		for ( int y = 0; y < height; y++) {
			rowStep = (right - left)/(width -1);
			value = left;
			for ( int x = 0; x < width; x++) {
				offset = (int)value;
				// Y sits in bits 20 and up; the arithmetic shift keeps its sign, and the low 20
				// bits are carried through unchanged.
				ycomp = (tile[ y*width +x] >> 20);
				ycomp += offset;
				tile[ y*width +x] = (tile[ y*width +x] & 0xfffff) |  ((ycomp) << 20);
				value += rowStep; 
			}
			left += leftStep;
			right += rightStep;
		}		
		
	}
	
	public void addGradientY( long[] tile)
	{
		if ( topLeft == 0 && bottomLeft == 0 && topRight == 0 && bottomRight == 0) {
			return;
		}
				
		float left = topLeft;
		float leftStep = (float)(bottomLeft - topLeft)/(float)(height -1);
		float right = topRight;
		float rightStep = (float)(bottomRight - topRight)/(float)(height -1);
		
		float rowStep;
		float value;
		int offset;
		long ycomp;
		
		for ( int y = 0; y < height; y++) {
			rowStep = (right - left)/(width -1);
			value = left;
			for ( int x = 0; x < width; x++) {
				offset = (int)value;
				// The long layout puts Y at bit 40 and up and keeps the low 40 bits.
				ycomp = (tile[ y*width +x] >> 40);
				ycomp += offset;
				tile[ y*width +x] = (tile[ y*width +x] & 0xffffffffffL) |  ((ycomp) << 40);
				value += rowStep; 
			}
			left += leftStep;
			right += rightStep;
		}		
		
	}
	

	public void addGradientU( int[] tile)
	{
		if ( topLeft == 0 && bottomLeft == 0 && topRight == 0 && bottomRight == 0) {
			return;
		}
				
		float left = topLeft;
		float leftStep = (float)(bottomLeft - topLeft)/(float)(height -1);
		float right = topRight;
		float rightStep = (float)(bottomRight - topRight)/(float)(height -1);
		
		float rowStep;
		float value;
		int offset;
		int ucomp;
		
		for ( int y = 0; y < height; y++) {
			rowStep = (right - left)/(width -1);
			value = left;
			for ( int x = 0; x < width; x++) {
				offset = (int)value;
				// Shifting left 12 then right 22 isolates bits 10-19, and the mask makes them
				// unsigned. The sum is masked back to 10 bits, so it wraps modulo 1024, for
				// example 1020+10 gives 6.
				ucomp = ((tile[ y*width +x] << 12) >> 22) & 0x3ff;
				ucomp += offset;
				tile[ y*width +x] = (tile[ y*width +x] & ~0xffc00) |  ((ucomp & 0x3ff) << 10);
				value += rowStep; 
			}
			left += leftStep;
			right += rightStep;
		}		
		
	}
	
	public void addGradientU( long[] tile)
	{
		if ( topLeft == 0 && bottomLeft == 0 && topRight == 0 && bottomRight == 0) {
			return;
		}
				
		float left = topLeft;
		float leftStep = (float)(bottomLeft - topLeft)/(float)(height -1);
		float right = topRight;
		float rightStep = (float)(bottomRight - topRight)/(float)(height -1);
		
		float rowStep;
		float value;
		int offset;
		long ucomp;
		
		for ( int y = 0; y < height; y++) {
			rowStep = (right - left)/(width -1);
			value = left;
			for ( int x = 0; x < width; x++) {
				offset = (int)value;
				// The U field here is bits 20-39 (20 bits), so sums wrap modulo 2^20.
				ucomp = ((tile[ y*width +x] << 24) >> 44) & 0xfffffL;
				ucomp += offset;
				tile[ y*width +x] = (tile[ y*width +x] & ~0xfffff00000L) |  ((ucomp & 0xfffffL) << 20);
				value += rowStep; 
			}
			left += leftStep;
			right += rightStep;
		}		
		
	}
	
	
	public void addGradientV( int[] tile)
	{
		if ( topLeft == 0 && bottomLeft == 0 && topRight == 0 && bottomRight == 0) {
			return;
		}
				
		float left = topLeft;
		float leftStep = (float)(bottomLeft - topLeft)/(float)(height -1);
		float right = topRight;
		float rightStep = (float)(bottomRight - topRight)/(float)(height -1);
		
		float rowStep;
		float value;
		int offset;
		int vcomp;
		
		for ( int y = 0; y < height; y++) {
			rowStep = (right - left)/(width -1);
			value = left;
			for ( int x = 0; x < width; x++) {
				offset = (int)value;
				// V is the low 10 bits; the addition wraps modulo 1024 and the upper bits are
				// kept.
				vcomp = ((tile[ y*width +x] << 22) >> 22) & 0x3ff;
				vcomp += offset;
				tile[ y*width +x] = (tile[ y*width +x] & ~0x3ff) |  (vcomp & 0x3ff);
				value += rowStep; 
			}
			left += leftStep;
			right += rightStep;
		}		
		
	}
	
	public void addGradientV( long[] tile)
	{
		if ( topLeft == 0 && bottomLeft == 0 && topRight == 0 && bottomRight == 0) {
			return;
		}
				
		float left = topLeft;
		float leftStep = (float)(bottomLeft - topLeft)/(float)(height -1);
		float right = topRight;
		float rightStep = (float)(bottomRight - topRight)/(float)(height -1);
		
		float rowStep;
		float value;
		int offset;
		long vcomp;
		
		for ( int y = 0; y < height; y++) {
			rowStep = (right - left)/(width -1);
			value = left;
			for ( int x = 0; x < width; x++) {
				offset = (int)value;
				// V is the low 20 bits of the long; sums wrap modulo 2^20.
				vcomp = ((tile[ y*width +x] << 44) >> 44) & 0xfffffL;
				vcomp += offset;
				tile[ y*width +x] = (tile[ y*width +x] & ~0xfffffL) |  (vcomp & 0xfffffL);
				value += rowStep; 
			}
			left += leftStep;
			right += rightStep;
		}		
		
	}
	
	
	/**
	 * Writes a 3-bit version, then for topLeft, bottomLeft, topRight and bottomRight a 1-bit flag
	 * followed by 10 value bits only when the corner is non-zero. Example: corners 0,4,2,10 take
	 * 3+1+11+11+11 = 37 bits. readHeader must read them in the same order.
	 */
	public void writeHeader() throws java.io.IOException
	{
		bitWriter.writeMiscBits( version, 3);
		if (topLeft == 0) {
			bitWriter.writeMiscBits( 0, 1);			
		} else {
			bitWriter.writeMiscBits( 1, 1);
			bitWriter.writeMiscBits( topLeft, 10);
		}
		if (bottomLeft == 0) {
			bitWriter.writeMiscBits( 0, 1);			
		} else {
			bitWriter.writeMiscBits( 1, 1);
			bitWriter.writeMiscBits( bottomLeft, 10);
		}
		if (topRight == 0) {
			bitWriter.writeMiscBits( 0, 1);			
		} else {
			bitWriter.writeMiscBits( 1, 1);
			bitWriter.writeMiscBits( topRight, 10);
		}
		if (bottomRight == 0) {
			bitWriter.writeMiscBits( 0, 1);			
		} else {
			bitWriter.writeMiscBits( 1, 1);
			bitWriter.writeMiscBits( bottomRight, 10);
		}
	}
	

	public void readHeader() throws java.io.IOException
	{
		// This local shadows the field, which stays untouched.
		int version = bitReader.readBits( 3);
		if (version > maxVersion) {
			throw new java.io.IOException("Unsupported version "+version+" of gradient encoding");
		}
		// The flag is read into the corner itself, so a zero flag leaves that corner at 0.
		topLeft = bitReader.readBits( 1);
		if (topLeft == 1) {
			topLeft = bitReader.readBits( 10);
			// Shifting left 22 then unsigned right 22 keeps only the low 10 bits, zero-extended,
			// giving a range of 0..1023.
			topLeft = (topLeft << 22) >>> 22;
		}
		bottomLeft = bitReader.readBits( 1);
		if (bottomLeft == 1) {
			bottomLeft = bitReader.readBits( 10);
			bottomLeft = (bottomLeft << 22) >>> 22;		
		}
		topRight = bitReader.readBits( 1);
		if (topRight == 1) {
			topRight = bitReader.readBits( 10);
			topRight = (topRight << 22) >>> 22;		
		}
		bottomRight = bitReader.readBits( 1);
		if (bottomRight == 1) {
			bottomRight = bitReader.readBits( 10);
			bottomRight = (bottomRight << 22) >>> 22;		
		}
	}
}
