package unnamed;

public class LongHashTable 
{
 private int count;
 private int removed=0;
 public long[] keys;
 private long[] values;
 public byte[] states;
 public int capacity;
 private final double hashFactor=0.6180339887;
 private double maxLoad=0.5;
 private double minLoad=0.2;

 public final byte EMPTY_STATE=0;
 public final byte USED_STATE=1;
 public final byte DELETED_STATE=-1;

 private double shrinkThreshold=0.25;

 public LongHashTable(int size)
 {
  this.capacity=size;
  keys=new long[capacity];
  values=new long[capacity];
  states=new byte[capacity];
 }

 private int hash(long i)
 {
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

  byte state = states[i];

  while (state!=EMPTY_STATE)
  {
   if (state == DELETED_STATE)
    saveindex=i;
   if (keys[i]==key && state==USED_STATE)
   {
    count--; saveindex=-1;
    break;
   }
   i = (i + 1) % capacity;
   state = states[i];
  }

  if (saveindex!=-1)
  {
   this.removed--;
   i=saveindex;
  }

  keys[i]=key;
  values[i]=value;
  states[i]=USED_STATE;
  this.count++;

  if (this.count+this.removed > this.capacity * maxLoad) 
   this.rehash(2);
 }

 public long get(long key)
 {
  int i=this.hash(key);
  byte state=states[i];
  while (state != EMPTY_STATE)
  {
   if (keys[i]==key && state==USED_STATE) return values[i];
   i = (i + 1) % capacity;
   state = states[i];
  }
  return -1;
 }

 public boolean remove(long key) 
 {
  int i = this.hash(key);
  byte state = states[i];

  while (state != EMPTY_STATE) 
  {
   if (keys[i]==key && state==USED_STATE) 
   {
    states[i] = DELETED_STATE;
    this.removed++;
    this.count--;

    if (this.removed > this.capacity * this.shrinkThreshold) 
    {
     this.rehash(1);
    }
    return true;
   }
   i = (i + 1) % this.capacity;
   state = states[i];
  }
  return false;
 }


 private void rehash(int expansionFactor)
 {
  int oldcapacity=capacity;
  long[] rehashkeys=this.keys;
  long[] rehashvalues=this.values;
  byte[] rehashstates=this.states;
  this.capacity *= expansionFactor;
  this.keys=new long[this.capacity];
  this.values=new long[this.capacity];
  this.states=new byte[this.capacity];
  this.count = 0;
  this.removed = 0;
  for (int i = 0; i < oldcapacity; i++) 
   if (rehashstates[i] == USED_STATE)
    this.put(rehashkeys[i],rehashvalues[i]);
 }

}
