/*
 * Declares a channel that sends named parameters as string or float values, each with a sync flag,
 * and resets with erase; the string constants supply the parameter names callers pass.
 */
package com.brivorio.hyperspace;

public interface ParamChannel {
  /**
   * Since this is a compile-time constant false, any if-block guarded by it is dropped at compile
   * time.
   */
  public static final boolean included = false;

  public static final String MAGIC = "/3D ";
  public static final String RESET = "Reset";
  public static final String ZOOM = "Zoom";
  public static final String THETA = "Theta";
  public static final String PHI = "Phi";
  public static final String PSI = "Psi";
  public static final String CX = "Cx";
  public static final String CY = "Cy";
  public static final String DTHETA = "dTheta";
  public static final String DPHI = "dPhi";
  public static final String DCX= "dCx";
  public static final String DCY = "dCy";
  public static final String RULER = "Ruler";
  public static final String DRAW = "Draw";
  public static final String ERASE = "Erase";
  public static final String SYNC = "Sync";
  public static final String MODELS = "Models";

  /**
   * Transmit a parameter string via a ParamChannel
   **/
  public void sendParam(String name, String value, boolean sync);

  /**
   * Transmit a parameter float via a ParamChannel
   **/
  public void sendParam(String name, float value, boolean sync);

  /**
   * Reset a ParamChannel
   **/
  public void erase();
}
