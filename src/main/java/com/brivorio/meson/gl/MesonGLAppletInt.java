package com.brivorio.meson.gl;

import com.brivorio.meson.FastVector;

/**
 * Runtime options for the GL applet; each setter changes one option.
 */
public interface MesonGLAppletInt {
    /** Request FSAA with the given number of samples. */
    public void setFSAA(int samples);

    /** Enable or disable the use of shaders.  */
    public void setEnableShader(boolean enable);

    public void setHeadlessPresenterMode(boolean enable);

    /** Enable or disable the use of the second monitor, if available.
     * @param useSecondaryMonitor true to attempt to use a second monitor.
     */
    public void setUseSecondaryMonitor(boolean useSecondaryMonitor);

    /** Enable or disable asynchronous updating of the presenter. */
    public void setAsync(boolean enableAsync);

    /** Enable or disable the floor reflection on the second monitor.
     * @param enableFloorRefl true to turn on the reflection.
     */
    public void setEnableFloorReflection(boolean enableFloorRefl);

    /** Enable or disable the blurred floor reflection on the second monitor.
     * @param enableBlurredRefl true to turn on the reflection.
     */
    public void setEnableReflectionBlur(boolean enableBlurredRefl);

    /** Set the color of the reflected floor on the second monitor.
     * @param rgb r,g,b colors.
     */
    public void setFloorReflectionColor(float[] rgb);

    /**
     * String form of the floor reflection color; the implementation defines how it is parsed.
     */
    public void setFloorReflectionColor(String rgb);

    /** Set fade distances of the reflected floor on the second monitor.
     * @param top top fade
     * @param bottom bottom fade
     */
    public void setFloorReflectionFadeRange(float top, float bottom);

    /** Enable or disable the glow effect.
     * @param enable true to turn on the glow.
     */
    public void setEnableGlow(boolean enable);

    /**
     * Glow parameters arrive as a FastVector whose layout the implementation defines.
     */
    public void setGlow(FastVector params);

   /** Set the touch feedback style. */
   public void setTouchFeedback(final String key);
   
   /**
    * Set the number of seconds before the presentation tools are hidden.
    * @param delaySeconds delay before hiding the tools when inactive
    */
   public void setPresentationAutoHideDelay(final int delaySeconds);
    
    /** Clear the cache of loaded textures, if any. 
    */
   public void clearTextureCache();
   
   /** Emulates a higher-resolution screen. */
   public void setEmulateHD(boolean mode);
   
   /** Swaps the presentation tools on or off */
   public void enablePresentationTools(boolean enable);
   
   /** Swaps the whiteboard on or off */
   public void enableWhiteboard(boolean enable);
   
   /** Force the presentation tools to be displayed. */
   public void forcePresentationTools(boolean force);
   
   /** Allow textures to be used more than once. */
   public void enableTextureReuse(boolean reuse);
}
