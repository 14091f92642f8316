/*
 * Growable stack of longs backed by an array that doubles when it is full; clear keeps the array
 * and only resets size.
 */
package com.brivorio.compress;

public class LongStack 
{
 public int size;
 public long[] data;

 public LongStack()
 {
  this(512);
 }

 public LongStack(int i)
 {
  this.data = new long[i];
  this.size = 0;
 }

 public void push(long key)
 {
  long[] newdata; 
  if (this.size == this.data.length) 
  {
   newdata = new long[this.size * 2];
   System.arraycopy(this.data, 0, newdata, 0, this.size);
   this.data = newdata;
   newdata = null;
  }
  this.data[this.size++] = key;
 }

 public long pop()
 {
  // Callers must not pop an empty stack, because index -1 throws.
  return this.data[--this.size];
 }


 public void clear()
 {
   this.size=0;
 }

}
