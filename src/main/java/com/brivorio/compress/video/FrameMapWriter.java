/*
 * Builds a binary index of an encoded video stream. Each block passed to addDataBlock records its
 * byte offset, type and frame number. Blocks other than macro block stream blocks also record
 * their block index, and I-frames add a key entry. P-frames advance a macro block position that
 * wraps at macroBlockStreamBlockSize, and each wrap uses up one pending stream block. getFrameMap
 * writes the eight lists, each as a length followed by its ints.
 */
package com.brivorio.compress.video;

import com.brivorio.compress.IntList;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class FrameMapWriter {

  private DataOutputStream out;
	
  private IntList blockIndexes = new IntList(), blockOffsets = new IntList(), 
      blockFrameNumbers = new IntList(), blockTypes = new IntList(),
      keyBlockIndexes = new IntList(), keyFrameNumbers = new IntList(), mbOffsets = new IntList(),
      lastKeyRefs = new IntList();
      
  private int mbPosition = 0, pendingMbCount = 0, lastKeyBlock = -1, blockCount = 0;
    
  private int macroBlockStreamBlockSize;
  
  private MotionCompensator macroBlockCounter;
  
  public FrameMapWriter(DataOutputStream out, int macroBlockStreamBlockSize) {
    this.out = out;
    this.macroBlockStreamBlockSize = macroBlockStreamBlockSize;
    // Used only to count macro blocks in P-frame data that does not carry its own count.
    macroBlockCounter = new MotionCompensator(null, 1, 1, null, 0, 0);
  }
  
  public void addDataBlock(DataBlock dataBlock) throws IOException {
    
    // The offset is the number of bytes written to out so far.
    int pos = out.size();
    blockOffsets.add(pos);
    blockTypes.add(dataBlock.frameType);
    blockFrameNumbers.add(dataBlock.frameNo);

    if (dataBlock.frameType == DataBlock.MB_STREAM) {
      pendingMbCount++;
    } else {
      blockIndexes.add(blockCount);
      if (dataBlock.frameType == DataBlock.I_FRAME) {
        // walk back to the block holding the oldest pending macro block data
        int mbSeek = pendingMbCount;
        lastKeyBlock = blockCount;
        keyBlockIndexes.add(blockCount);
        keyFrameNumbers.add(dataBlock.frameNo);
        // Example: with pending stream blocks at indexes 3 and 5 and the I-frame at 7, the loop
        // stops at 3.
        while (mbSeek > 0) {
          lastKeyBlock--;
          if (blockTypes.element[lastKeyBlock] == DataBlock.MB_STREAM) mbSeek--;
        }
      } else if (dataBlock.frameType == DataBlock.P_FRAME || dataBlock.frameType == DataBlock.P_FRAME2) {
        int mbCount = dataBlock.mbCount;
        // A count of 0 means it must be counted from the frame data, and -1 means the frame has no
        // macro blocks.
        if (dataBlock.mbCount == 0) {
          if (dataBlock.frameType == DataBlock.P_FRAME) {
            mbCount = macroBlockCounter.getMacroBlockCount(dataBlock.intData);
          } else {
            mbCount = macroBlockCounter.getMacroBlockCount(dataBlock.encodedData);
          }
        } else if (dataBlock.mbCount == -1) {
          mbCount = 0; 
        }
        mbPosition += mbCount;
        // Example: with a size of 100, a position of 90 plus 30 gives 20, and one pending block is
        // used up.
        while (mbPosition >= macroBlockStreamBlockSize) {
          mbPosition -= macroBlockStreamBlockSize;
          pendingMbCount--;
        }
      }
    }
    // The entry is -1 when no stream block is pending.
    if (pendingMbCount > 0) {
      lastKeyRefs.add(lastKeyBlock);
    } else {
      lastKeyRefs.add(-1);
    }
    mbOffsets.add(mbPosition);
    blockCount++;
  }
  
  public byte[] getFrameMap() throws IOException {
    ByteArrayOutputStream bs = new ByteArrayOutputStream();
    DataOutputStream ds = new DataOutputStream(bs);
    writeIntList(ds, blockIndexes);
    writeIntList(ds, blockOffsets);
    writeIntList(ds, blockFrameNumbers);
    writeIntList(ds, blockTypes);
    writeIntList(ds, keyBlockIndexes);
    writeIntList(ds, keyFrameNumbers);
    writeIntList(ds, mbOffsets);
    writeIntList(ds, lastKeyRefs);
    return bs.toByteArray();
  }

  // writes the list length followed by its elements
  private void writeIntList(DataOutputStream ds, IntList list) throws IOException {
    int n = list.length;
    ds.writeInt(n);
    for (int j = 0; j < n; j++) {
      ds.writeInt(list.element[j]);
    }
  }
}
