/*
 * Stores ordered pairs of integer ids as packed longs and indexes each pair twice, once by its
 * high id in backLists and once by its low id in forwardLists, so neighbours can be found in
 * either direction. A stack records each addition, and pop returns the most recent pair that is
 * still present. Lists that become empty go onto a free list threaded through next and are handed
 * out again.
 */
package com.brivorio.compress;

public class EdgeCache 
{
 private IntList[] forwardLists;
 private IntList[] backLists;
 public LongStack stack = new LongStack();

 private IntList freeList;

 public int size;
 public int keyHigh;
 public int keyLow;
 private int capacity;

 public EdgeCache(int maxSize)
 {
  this.size = 0;
  this.freeList = null;
  this.capacity=maxSize;
  forwardLists = new IntList[maxSize];
  backLists = new IntList[maxSize];
 }

 public void clear()
 {
  stack.clear();
  forwardLists = new IntList[this.capacity];
  backLists = new IntList[this.capacity];
 }

 
 /**
  * Writes the shared keyHigh and keyLow fields, which each call overwrites and which callers read
  * right after.
  */
 public void splitKey(long key)
 {
  this.keyHigh = (int)(key >>> 32);
  this.keyLow = (int)(key & 0xFFFFFFFFL);
 } 
 
 /**
  * l must be non-negative, since a negative int sign-extends over the high half; packEdge(3,5)
  * splits back into high 3 and low 5.
  */
 public static long packEdge(int h, int l)
 {
  return (long)h<<32 | l;
 }


 public void add(long key)
 {
  this.splitKey(key);
  
  stack.push(key);
  this.size++;

  if (backLists[keyHigh] == null)
   backLists[keyHigh] = this.allocList();
  backLists[keyHigh].add(keyLow);
  if (forwardLists[keyLow] == null)
   forwardLists[keyLow] = this.allocList();

  forwardLists[keyLow].add(keyHigh);
 }

 
 public long pop()
 {
  long key;
  while (true) 
  {
   // remove leaves its keys on the stack, so keys no longer in both lists are dropped here; an
   // empty stack makes LongStack.pop throw.
   key = stack.pop();
   this.splitKey(key);
   if (backLists[keyHigh] != null && forwardLists[keyLow] != null) 
    if (backLists[keyHigh].remove(keyLow) != false) 
     if (forwardLists[keyLow].remove(keyHigh) != false) 
      break;
   }

  if (backLists[keyHigh].length == 0)
  {
   this.recycle(backLists[keyHigh]);
   backLists[keyHigh] = null;
  }

  if (forwardLists[keyLow].length == 0) 
  {
   this.recycle(forwardLists[keyLow]);
   forwardLists[keyLow] = null;
  }
  
  this.size--;

  return key;
 }

 public void remove(long key)
 {
  this.splitKey(key);
  IntList v = backLists[keyHigh];
  if (v != null && v.remove(keyLow) != false) 
  {
   if (v.length == 0) 
   {
    this.recycle(v);
    backLists[keyHigh] = null;
   }

   v = forwardLists[keyLow];
   if (v != null && v.remove(keyHigh) != false) 
   {
    if (v.length == 0) 
    {
     this.recycle(v);
     forwardLists[keyLow] = null;
    }
   }
   this.size--;
  }
 }

 public boolean contains(int a, int b)
 {
  if (backLists[a]==null) return false;
  return backLists[a].contains(b);
 }

 public int lookup(int v, boolean forward, int index)
 {
  IntList l;
  if (forward) l=forwardLists[v]; else l=backLists[v];
  // Returns -1 when v has no list in that direction; otherwise index must be below the list's
  // length.
  if (l==null) return -1;
  return l.element[index];
 }

 public int findCommon(int v1, boolean forward1, int v2, boolean forward2)
 {
  // Both lists must exist; the result is the first id of l1 that l2 also holds, or -1 if there is
  // none.
  IntList l1 = forward1 ? forwardLists[v1] : backLists[v1];
  IntList l2 = forward2 ? forwardLists[v2] : backLists[v2];
  int i = 0;
  while (i < l1.length) 
  {
   if (l2.contains(l1.element[i]) != false) 
   {
    return l1.element[i];
   }
   ++i;
  }
  return -1;
 }

 private void recycle(IntList l)
 {
  l.next = freeList;
  freeList = l;
 }


 private IntList allocList()
 {
  // A recycled list is always empty, because lists are recycled only when their length reaches
  // zero.
  if (freeList == null) 
  {
   return new IntList(2);
  }
  IntList l = freeList;
  freeList = l.next;
  return l;
 }


}
