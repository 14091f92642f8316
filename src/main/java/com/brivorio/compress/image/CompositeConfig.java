package com.brivorio.compress.image;

/**
 * Settings shared by the texture compositing (CompositeImageCompressor, TextureCompositor,
 * CompositeBuilder) and by the wavelet bit allocation the compressor applies to textures.
 */
public class CompositeConfig
{
  /**
   * Bit allocation of the wavelet encoders: the quantizer steps are 2^power0 times coarser on the
   * finest level and 2^(depth * power) times finer on the coarser ones.
   */
  public static final float BIT_ALLOC_POWER_0 = 0f;
  public static final float BIT_ALLOC_POWER_NORMAL = 1f;

  /**
   * Milliseconds a composite may spend trying other layouts once one has failed.
   */
  public static int LAYOUT_OPTIMIZATION_TIME_LIMIT = 1000;

  /**
   * A composite image is at most this wide and high.
   */
  public static int MAXIMAL_SIZE_OF_THE_COMPOSITE_IMAGE = 2048;
}
