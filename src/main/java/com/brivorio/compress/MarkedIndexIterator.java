/*
 * Walks an IndexSet's slots in index order and returns the entries of those slots whose flag
 * equals MARKED_MASK exactly. nextIndex stays one step ahead, found by advance in the constructor
 * and after each next, so hasNext only checks it against -1.
 */
package com.brivorio.compress;

public class MarkedIndexIterator {

  private int currentIndex, nextIndex;
  private IndexSet owner;

  public MarkedIndexIterator(IndexSet owner) {
    this.owner = owner;
    currentIndex = -1;
    advance();
  }

  public boolean hasNext() {
    return nextIndex != -1;
  }

  public long next() {
    currentIndex = nextIndex;
    advance();
    return owner.entries[currentIndex];
  }

  // moves nextIndex to the next marked slot, or -1 when there is none
  private void advance() {
    for (nextIndex = currentIndex+1; nextIndex < owner.capacity; nextIndex++) {
      if (owner.flags[nextIndex] == owner.MARKED_MASK) {
        return;
      }
    }
    nextIndex = -1;
  }
}
