package com.brivorio.compress.image;

import com.brivorio.compress.shared.BitInputStream;

import java.io.IOException;

/**
 * A grid of cellSize-square cells with one bit each, read from a depth-first quadtree bit stream;
 * isSet takes pixel coordinates.
 */
public class RoiDecoder {

private int width;
private int height;
private int cellSize;
private BitInputStream input;
private int bits[];
private int cols;
private int rows;

public RoiDecoder(int width, int height, BitInputStream input) {
// Save the information needed to read the quadtree.
  this.width = width;
  this.height = height;
  this.input = input;
  }

public void decode() throws IOException {
   // Four bits give a cell size of 0-15, and 0 makes the divisions below throw
   // ArithmeticException. One extra column and row cover a partial cell; e.g. width 100 with
   // cellSize 8 gives 13 columns.
   cellSize = input.readBits(4);
// find out how large the array needs to be
   cols = width/cellSize+1;
   rows = height/cellSize+1;
// one bit per cell
   bits = new int[cols*rows/32+1];
   readNode(0,0,cols,rows);
   }

public boolean isSet(int x, int y) {
   int col = x/cellSize;
   int row = y/cellSize;
   // Rows past the grid read as unset.
   if (row >= rows) return false;
   int k = row*cols+col;
   int i = k/32;
   int bit = k%32;
   int mask = 1<<bit;
   return (bits[i] & mask) != 0;
   }


/**
 * Bits come in this order: one present bit per part, then a fill bit for each present part, then
 * the subtrees of present, unfilled parts in the same order. A single cell reads no bits and stays
 * unset.
 */
private void readNode(int col, int row, int cols, int rows) throws IOException {
// Split the block into halves or quarters; each part has a present bit, then a fill bit if present
   if (cols == 1 && rows == 1) return;
   else {
      int left,right;
      int filled;
      // A single column splits its rows and a single row splits its columns; otherwise the block
      // splits into four. With odd sizes the second part gets the extra cell, e.g. 5 rows split
      // into 2 and 3.
      if (cols == 1) {
         int bottomHeight = rows/2;
         int topHeight = rows-bottomHeight;
         int topRow = row+bottomHeight;
         left = input.readBits(1);
         right = input.readBits(1);
         if (left == 1) {
            filled = input.readBits(1);
            if (filled == 1) {
// fill the whole block if flagged
               fillBlock(col,row,cols,bottomHeight);
               left = 0;
               }
            }
         if (right == 1) {
            filled = input.readBits(1);
            if (filled == 1) {
// fill the whole block if flagged
               fillBlock(col,topRow,cols,topHeight);
               right = 0;
               }
            }
         if (left == 1) readNode(col,row,cols,bottomHeight);
         if (right == 1) readNode(col,topRow,cols,topHeight);
         }
      else if (rows == 1) {
         int halfWidth = cols/2;
         int remainingWidth = cols-halfWidth;
         int rightCol = col+halfWidth;
         left = input.readBits(1);
         right = input.readBits(1);
         if (left == 1) {
            filled = input.readBits(1);
            if (filled == 1) {
// fill the whole block if flagged
               fillBlock(col,row,halfWidth,rows);
               left = 0;
               }
            }
         if (right == 1) {
            filled = input.readBits(1);
            if (filled == 1) {
// fill the whole block if flagged
               fillBlock(rightCol,row,remainingWidth,rows);
               right = 0;
               }
            }
         if (left == 1) readNode(col,row,halfWidth,rows);
         if (right == 1) readNode(rightCol,row,remainingWidth,rows);
         }
      else {
         int halfWidth = cols/2;
         int remainingWidth = cols-halfWidth;
         int halfHeight = rows/2;
         int remainingHeight = rows-halfHeight;
         int rightCol = col+halfWidth;
         int topRow = row+halfHeight;
         left = input.readBits(1);
         right = input.readBits(1);
         int left1 = input.readBits(1);
         int right1 = input.readBits(1);
         if (left == 1) {
            filled = input.readBits(1);
            if (filled == 1) {
// fill the whole block if flagged
               fillBlock(col,row,halfWidth,halfHeight);
               left = 0;
               }
            }
         if (right == 1) {
            filled = input.readBits(1);
            if (filled == 1) {
// fill the whole block if flagged
               fillBlock(rightCol,row,remainingWidth,halfHeight);
               right = 0;
               }
            }
         if (left1 == 1) {
            filled = input.readBits(1);
            if (filled == 1) {
// fill the whole block if flagged
               fillBlock(col,topRow,halfWidth,remainingHeight);
               left1 = 0;
               }
            }
         if (right1 == 1) {
            filled = input.readBits(1);
            if (filled == 1) {
// fill the whole block if flagged
               fillBlock(rightCol,topRow,remainingWidth,remainingHeight);
               right1 = 0;
               }
            }
         if (left == 1) readNode(col,row,halfWidth,halfHeight);
         if (right == 1) readNode(rightCol,row,remainingWidth,halfHeight);
         if (left1 == 1) readNode(col,topRow,halfWidth,remainingHeight);
         if (right1 == 1) readNode(rightCol,topRow,remainingWidth,remainingHeight);
         }
       }
   }

private void fillBlock(int col, int row, int cols, int rows) {
   int lastCol = col+cols;
   int lastRow = row+rows;
// set the bit of every cell in the block
   for (int y=row; y < lastRow; y++) {
      for (int x=col; x < lastCol; x++) {
         // The parameter cols shadows the field, so the index uses this.cols, the grid width.
         int k = y*this.cols+x;
         int i = k/32;
         int bit = k%32;
         int mask = 1<<bit;
// OR to set bits
         bits[i] |= mask;
         }
      }
   }

}
