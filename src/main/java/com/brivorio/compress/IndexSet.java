/*
 * Hash table from long keys to long values with open addressing and linear probing; get gives -1
 * for a missing key. Each slot is flagged empty, stored or deleted, and a deleted slot keeps later
 * probes going. Adding doubles the table once stored plus deleted slots pass half the capacity;
 * removing rebuilds it at the same size once deleted slots pass a quarter, which drops them.
 */
package com.brivorio.compress;

public class IndexSet 
{
 private int count;
 private int removed=0;
 public long[] entries;
 private long[] values;
 public byte[] flags;
 public int capacity;
 private final double hashFactor=0.6180339887;
 private double maxLoad=0.5;
 private double minLoad=0.2;

 public final byte EMPTY_STATE=0;
 public final byte MARKED_MASK=1;
 public final byte DELETED_STATE=-1;

 private double shrinkThreshold=0.25;

 public IndexSet(int size)
 {
  this.capacity=size;
  entries=new long[capacity];
  values=new long[capacity];
  flags=new byte[capacity];
 }

 private int hash(long i)
 {
  // Multiplicative hashing of each 31-bit half: the fraction of the half times 0.618..., scaled to
  // capacity. For capacity 100 and key 1 the low half gives 61.8, so slot 61; a result of 0
  // becomes 1.
  int key=(floorToInt(capacity*(((int)(i>>32 & 0x7fffFFFF)*hashFactor)%1))+
           floorToInt(capacity*(((int)(i & 0x7fffFFFF)*hashFactor)%1)))%capacity;
  if (key<=0)
   key=1;
  return key;
 }

 private static int floorToInt(double x) 
 {
  if (x >= 0.0)
   return (int) x;
  else
   return -((int) -(x - 1.0));
 }

 public void put(long key,long value)
 {
  int i=this.hash(key);
  int saveindex=-1;

  byte state = flags[i];

  while (state!=EMPTY_STATE)
  {
   if (state == DELETED_STATE)
    saveindex=i;
   // A stored match is overwritten in place; count is lowered first because it is raised again
   // below.
   if (entries[i]==key && state==MARKED_MASK)
   {
    count--; saveindex=-1;
    break;
   }
   i = (i + 1) % capacity;
   state = flags[i];
  }

  // Otherwise a new key reuses the last deleted slot met on its probe.
  if (saveindex!=-1)
  {
   this.removed--;
   i=saveindex;
  }

  entries[i]=key;
  values[i]=value;
  flags[i]=MARKED_MASK;
  this.count++;

  if (this.count+this.removed > this.capacity * maxLoad) 
   this.rehash(2);
 }

 public long get(long key)
 {
  int i=this.hash(key);
  byte state=flags[i];
  while (state != EMPTY_STATE)
  {
   if (entries[i]==key && state==MARKED_MASK) return values[i];
   i = (i + 1) % capacity;
   state = flags[i];
  }
  return -1;
 }

 public boolean contains(long key)
 {
  return get(key)!=-1;
 }

 public int getSize()
 {
  return count;
 }

 public boolean remove(long key) 
 {
  int i = this.hash(key);
  byte state = flags[i];

  while (state != EMPTY_STATE) 
  {
   if (entries[i]==key && state==MARKED_MASK) 
   {
    flags[i] = DELETED_STATE;
    this.removed++;
    this.count--;

    if (this.removed > this.capacity * this.shrinkThreshold) 
    {
     this.rehash(1);
    }
    return true;
   }
   i = (i + 1) % this.capacity;
   state = flags[i];
  }
  return false;
 }


 private void rehash(int expansionFactor)
 {
  int oldcapacity=capacity;
  long[] rehashkeys=this.entries;
  long[] rehashvalues=this.values;
  byte[] rehashstates=this.flags;
  this.capacity *= expansionFactor;
  this.entries=new long[this.capacity];
  this.values=new long[this.capacity];
  this.flags=new byte[this.capacity];
  this.count = 0;
  this.removed = 0;
  for (int i = 0; i < oldcapacity; i++) 
   if (rehashstates[i] == MARKED_MASK)
    this.put(rehashkeys[i],rehashvalues[i]);
 }

}
