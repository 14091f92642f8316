/*
 * Growable array of ints with linear search, first-match removal and a space-separated text form;
 * slots of items at or beyond size are unused slack.
 */
package unnamed;

public class IntList 
{
 public IntList next;
 public int size;
 public int[] items;

 public IntList()
 {
  this(128);
 }

 public IntList(int i)
 {
  this.items=new int[i];
  this.size=0;
 }

 public void add(int v)
 {
  int[] newitems;
  if (this.size == this.items.length) 
  {
   // Growing to size*2+1 also covers a zero-capacity list: 0 becomes 1, and 128 becomes 257.
   newitems = new int[this.size * 2 + 1];
   System.arraycopy(this.items, 0, newitems, 0, this.size);
   this.items = newitems;
   newitems = null;
  }
  this.items[this.size++] = v;
 }

 public boolean remove(int a)
 {
  for (int i = 0; i < this.size; i++) 
  {
   if (this.items[i] == a) 
   {
    // Shifts the tail left over the first match only, keeping the order; any later duplicates
    // remain in the list.
    System.arraycopy(this.items, i + 1, this.items, i, this.size - i - 1);
    this.size--;
    return true;
   }
  }
  return false;
 }

 public boolean contains(int a)
 {
  for (int i = 0; i < this.size; i++) 
  {
   if (this.items[i] == a) return true;
  }
  return false;
 }

 public String toString()
 {
  StringBuffer st=new StringBuffer();
  for (int i=0;i<size;i++)
  {
   st.append(Integer.toString(items[i]));
   if (i<size-1) st.append(" ");
  }

  return st.toString();
 }

}
