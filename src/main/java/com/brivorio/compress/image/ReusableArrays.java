/*
 * Keeps a pool of weakly referenced large int arrays: free hands a buffer back, and alloc returns
 * a pooled one of exactly the requested length. The garbage collector may still reclaim any pooled
 * array, and headless mode bypasses the pool entirely.
 */
package com.brivorio.compress.image;

import com.brivorio.meson.MesonApplet;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Enumeration;
import java.util.Vector;

/**
 * allows limited reuse of memory that can be garbage collected
 */
public class ReusableArrays {
   /**
    * Holds PooledReference entries; a cleared reference means its array was collected.
    */
   private static Vector pool = new Vector();
   /**
    * Compared against the summed lengths of live entries.
    */
   private static int poolLimit = 200 * 1024 * 1024; //200mb

   public static synchronized void free(int[] array) {
      if (MesonApplet.HEADLESS_MODE == true) {
         return;
      }
      if (array == null) {
         return;
      }
      // Only arrays of at least 1048576 ints are pooled.
      if (array.length < 1024 * 1024) {
         return;
      }
      int totalSize = 0;
      Object o = null;
      long lruTime = Long.MAX_VALUE;
      // Iterates over a copy so entries can be removed meanwhile, summing lengths and tracking the
      // oldest entry.
      for (Enumeration e = ( (Vector) pool.clone()).elements(); e.hasMoreElements(); ) {
         Object o1 = e.nextElement();
         int[] arr = (int[])
                     ( (Reference) o1).get();
         if (arr == null) {
            pool.removeElement(o1);
            continue;
         }
         if (arr == array) {
            //already in pool
            return;
         }
         totalSize += ( (PooledReference) o1).length;
         if ( ( (PooledReference) o1).created < lruTime) {
            o = o1;
            lruTime = ( (PooledReference) o1).created;
         }
      }
      pool.addElement(new PooledReference(array));
      totalSize += array.length;
      // Only the single oldest earlier entry is dropped, so the total can stay above the limit.
      if (totalSize > poolLimit && o != null) {
         pool.removeElement(o);
      }

   }

   public static int[] alloc(int length) {
      if (MesonApplet.HEADLESS_MODE == true) {
         return new int[length];
      }
      return alloc(length, true);
   }

   public static synchronized int[] alloc(int length, boolean clear) {
      if (MesonApplet.HEADLESS_MODE == true) {
         return new int[length];
      }
      // Only an exact length match is reused and leaves the pool; without clear the caller gets
      // its old contents.
      if (length >= 1024 * 1024) {
         //reuse a pooled array of exactly the requested length
         for (int j = 0; j < pool.size(); j++) {
            Object o = pool.elementAt(j);
            int[] arr = (int[])
                        ( (Reference) o).get();
            if (arr != null && arr.length == length) {
               pool.removeElement(o);
               if (clear) {
                  for (int i = 0; i < length; i++) {
                     arr[i] = 0;
                  }
               }
               return arr;
            }
         }
      }
      return new int[length];
   }

   private static class PooledReference extends WeakReference {
      long created;
      int length;

      /**
       * Records the pooling time for eviction order and the length for the size total.
       */
      PooledReference(int[] array) {
         super(array);
         created = System.currentTimeMillis();
         length = array.length;
      }
   }

}
