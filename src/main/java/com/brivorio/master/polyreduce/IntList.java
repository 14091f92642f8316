/*
 * Growable int buffer with a public backing array and a count, where only slots below length hold
 * live values. add grows the array by a fixed increment when it is full, removals shift the tail
 * left, and pop and removeAllElements only lower the count. Code elsewhere, including subclasses,
 * reads element[] directly.
 */
package com.brivorio.master.polyreduce;

/**
 * Class implements a resizable array of integers.
 */
public class IntList {

  public int length;

  public int[] element;

  private int increment;

  public IntList() {
    this(8, 4);
  }

  public IntList(int size, int increment) {
    element = new int[size];
    this.increment = increment;
    length = 0;
  }

  public void add(int value) {
    if (length == element.length) {
      // Growth is linear, not doubling: with the default (8, 4), the 9th add allocates 12 slots
      // and the 13th allocates 16.
      int[] newElement = new int[length + increment];
      System.arraycopy(element, 0, newElement, 0, length);
      element = newElement;
      newElement = null;
    }
    element[length++] = value;
  }

  public void add(IntList other) {
    for (int j = 0; j < other.length; j++) {
      add(other.element[j]);
    }
  }

  public void addElement(int value) {
    add(value);
  }

  public int pop() {
    // Precondition length > 0; the vacated slot keeps its old value until overwritten.
    return element[--length];
  }

  public int size() {
    return length;
  }

  public int elementAt(int j) {
    // Only the upper bound is checked here; a negative j is left to the array access itself.
    if (j >= length) {
      throw new ArrayIndexOutOfBoundsException();
    }
    return element[j];
  }

  public void removeAllElements() {
    length = 0;
  }

  public void removeElementAt(int j) {
    if (j >= length) {
      throw new ArrayIndexOutOfBoundsException();
    }
    // Shifts the tail one slot left, e.g. length 5 and j 1 copies the three values at 2..4 down to
    // 1..3.
    System.arraycopy(element, j + 1, element, j, length - j - 1);
    length--;
  }

  /**
   * Only the first occurrence is removed; the result tells whether one was found.
   */
  public boolean removeElement(int value) {
    for (int j = 0; j < length; j++) {
      if (element[j] == value) {
        System.arraycopy(element, j + 1, element, j, length - j - 1);
        length--;
        return true;
      }
    }
    return false;
  }

  /**
   * Same as removeElement but without reporting whether a value was found.
   */
  public void remove(int value) {
    for (int j = 0; j < length; j++) {
      if (element[j] == value) {
        System.arraycopy(element, j + 1, element, j, length - j - 1);
        length--;
        return;
      }
    }
  }

  public boolean contains(int value) {
    for (int j = 0; j < length; j++) {
      if (element[j] == value) {
        return true;
      }
    }
    return false;
  }

  public void copy(IntList other) {
    // Gives this list its own array with the other's capacity, so later adds to either list leave
    // the other untouched; only the first other.length values are copied.
    element = new int[other.element.length];
    System.arraycopy(other.element, 0, element, 0, other.length);
    length = other.length;
    increment = other.increment;
  }

  public String toString() {
    StringBuffer s = new StringBuffer(256);
    s.append('[');
    for (int j = 0; j < length; j++) {
      s.append(element[j]);
      if (j < length - 1) {
        s.append(',');
      }
    }
    s.append(']');
    return s.toString();
  }
}
