/*
 * Holds two mutable static settings: a buffer size and a verbose flag.
 */
package com.brivorio.compress.image;

public class DecoderDefaults {
  public static int bufferSize = 128;
  
  public static boolean verbose = false;
}
