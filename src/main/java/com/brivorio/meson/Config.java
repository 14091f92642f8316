package com.brivorio.meson;

public class Config {

  /**
   * Build-time constants; they have an effect on how the
   * tool behaves in some simple, superficial ways.
   */
  public static final boolean isServer = true, isComposer = false;
  public static final boolean isJOGL = true;  // vs AWT
  public static final String branding = "strata";

}
