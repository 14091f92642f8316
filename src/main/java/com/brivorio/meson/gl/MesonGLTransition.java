package com.brivorio.meson.gl;

import com.brivorio.meson.Blackboard;
import com.brivorio.meson.FastVector;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.media.opengl.GL;
import javax.media.opengl.GLAutoDrawable;

/**
 * <p>Title: MesonGLTransition</p>
 * <p>Description: OpenGL shading implementation for Meson screen transitions</p>
 */

public class MesonGLTransition
{
  public static boolean GL_CLAMP_TO_BORDER = false;
  // Wrap transition textures with GL_CLAMP_TO_BORDER instead of GL_CLAMP_TO_EDGE
  
  public static boolean USE_INITIATOR = false;
  // Initiator asks the drawable for new frames, even if there are no modified
  // components.
  
  public static boolean RECAPTURE_TARGET = false;
  // If this flag is true, target scene is captured again to a texture for
  // every transition pass, otherwise only for the first pass. Source scene is
  // captured once, when the transition starts.
  
  private Initiator initiator;

  private Blackboard blackboard;

  private GLAutoDrawable drawable;

  private int width;

  private int height;
  
  private Hashtable shaderCache = new Hashtable(); // It keeps [name -> CachedShader] associations

  private boolean active;
  
  private boolean captured;
  
  private int[] textures = new int[2];
  
  private int capturedWidth;

  private int capturedHeight;

  /**
   * Units 6 and 7 must stay paired with samplerIndices, because the shader samplers are set to
   * those indices.
   */
  private int[] textureUnits =
  {
    GL.GL_TEXTURE6, GL.GL_TEXTURE7
  };
  // Texture units for OpenGL
  
  private int[] samplerIndices =
  {
    6, 7
  };
  // Sampler indices for GLSL texture accesses


  private MesonGLShaders shaders;
  
  
  private float[] matrix = new float[16];
   
  private float[] srcRect = new float[4];
  
  private float[] tgtRect = new float[4];
  
  // Reusing arrays for diverse transitions
  
  HashSet reportedEffects = new HashSet();
  
  HashSet setFlags = new HashSet();
  // Used for cleaning only the needed uniforms for each transition
  
  private float[] bgColor;
  
  private class TransitionReference
  {
    long startTime; 
    
    double progress;
    
    String effect;
    
    double delay;
    
    double duration;
    
    String srcParams;
    
    String tgtParams;
    
    String srcRect;

    String tgtRect;
  }
  
  /**
   * Each element is rendered as its own pass. Its index is the pass number, which decides whether
   * the target is recaptured.
   */
  private Vector activeTransitions = new Vector();

  /**
   * Constructor
   * @param blackboard
   * @param drawable
   * @param width
   * @param height
   */
  public MesonGLTransition(Blackboard blackboard, GLAutoDrawable drawable, int width, int height)
  {
    this.blackboard = blackboard;
    
    this.drawable = drawable;
    
    this.width = width;
    
    this.height = height;
  }

  public boolean isActive()
  {
    return active;
  }
  
  /**
   * Load fragment shader
   * @param shaderName String
   * @return MesonGLShaders
   */
  private MesonGLShaders loadShaders(String shaderName)
  {
    // Check if this transition has already been compiled before
    MesonGLTransition.CachedShader cached = (MesonGLTransition.CachedShader)shaderCache.get(shaderName);

    // A cached entry also counts as a hit when its compile failed and shaders is null. A failed
    // effect is then not recompiled until the viewport size changes.
    if ((cached != null) &&
        (cached.width == width) &&
        (cached.height == height))
    {
      return cached.shaders;
      
      // Shader already compiled in cache, return it to avoid overhead
    }
    else
    {
      if ((cached != null) && (cached.shaders != null))
      {
        // Same transition used at different window size. Delete the old
        // shader, in order to free memory
        cached.shaders.release();
      }

      // Using a new transition effect or a different window size
      // Create & compile new shaders for transition background
      
      cached = new MesonGLTransition.CachedShader(shaderName, width, height);

      if (cached == null)
      {
        return null;
      }
      else
      {
        // Create a cache entry for this transition
        shaderCache.put(shaderName, cached);
        
        return cached.shaders;
      }
    }
  }
  
  public boolean startTransition(FastVector name, float[] bgColor)
  {
    TransitionReference ref = new TransitionReference();
    
    this.bgColor = bgColor;

    String tname = (String)name.get(0);
    
    String param = "";

    // The first element names a blackboard function. Its result must be a list whose element 0 is
    // the effect name.
    FastVector params = (FastVector)blackboard.invoke(tname, param);
    
    ref.effect = (String)params.get(0);

    try
    {
      // Index 1 is either a [delay, duration] list of strings or a single duration string. If
      // reading it as a list fails, it is read as a duration with no delay.
      FastVector timeSpec = (FastVector)params.get(1);
      
      String delay = (String)timeSpec.get(0);
      
      ref.delay = Double.parseDouble(delay);
      
      String duration = (String)timeSpec.get(1);

      ref.duration = Double.parseDouble(duration);
    }
    catch (Exception ex)
    {
      String duration = (String)params.get(1);

      ref.duration = Double.parseDouble(duration);

      ref.delay = 0;
    }
    
    // Indices 2 to 5 are optional: source params, target params, source rect and target rect. An
    // absent entry stays null and is skipped later.
    if (params.size() >= 3)
    {
      ref.srcParams = (String)params.get(2);
    }
    else
    {       
     ref.srcParams = null;
    }
    
    if (params.size() >= 4)
    {
      ref.tgtParams = (String)params.get(3);
    }
    else
    {       
     ref.tgtParams = null;
    }

    this.active = true;
    
    ref.startTime = blackboard.getTimeMicros();

    if (params.size() >= 5)
    {
      ref.srcRect = (String)params.get(4);
    }
    else
    {       
     ref.srcRect = null;
    }
    
    if (params.size() >= 6)
    {
      ref.tgtRect = (String)params.get(5);
    }
    else
    {       
     ref.tgtRect = null;
    }
    
    if (USE_INITIATOR)
    {
      if (initiator != null)
      {
        initiator.stopIt();
      }

      initiator = new Initiator();
      
      initiator.start();
    }
    
    activeTransitions.add(ref);
    
    return true;
  }

  /**
   * Renders every active transition as a separate pass
   */
  public void render(int width, int height)
  {
    for (int j=0; j<activeTransitions.size(); j++)
    {
      TransitionReference ref = (TransitionReference)activeTransitions.elementAt(j);
      
      int sizeBefore = activeTransitions.size();
      
      render(j, ref, width, height);
      
      if (activeTransitions.size() < sizeBefore)
      {
        j--;
      }
    }
  }
    
  public void render(int pass, TransitionReference ref, int width, int height)
  {
    blackboard.getTimeMicros();
  
    GL gl = drawable.getGL();
    
    if (!active)
    {
      return;
    }

    // The comparison is with the size given to the constructor, so any other size stops every
    // active transition, not only this one.
    if (active && ((width != this.width) || (height != this.height)))
    {
      // Viewport resized, stop transition
      
      stop();
      
      return;
    }

    long elapsed = blackboard.getTimeMicros() - ref.startTime;

    if (elapsed <= ref.delay * 1000000)
    {
      ref.progress = 0;
    }
    else
    {
      // Delay and duration are in seconds and the clock is in microseconds. For delay 0.5,
      // duration 2 and elapsed 1.5 s, progress is (1.5e6 - 0.5e6) / 2e6 = 0.5.
      ref.progress = (elapsed - ref.delay * 1000000) / (1000000 * ref.duration);
    }

    // Only a value above 1 ends the transition, so a frame at exactly 1 still renders. Once the
    // last transition is removed, stop() resets the capture state for the next start.
    if (ref.progress > 1)
    {
      // Transition finished

      activeTransitions.remove(ref);
      
      if (activeTransitions.size() == 0)
      {
        stop();
      }
      
      return;
    }

    /* Set up textures */
    if (!captured)
    {
      // A texture name of 0 means the pair was never generated, because glGenTextures never
      // returns 0. The pair is regenerated when the capture size no longer matches.
      if ((textures[0] == 0) || (capturedWidth != width) || (capturedHeight != height))
      {
        if (textures[0] != 0)
        {
           // Delete previous textures
          gl.glDeleteTextures(2, textures, 0);

          MesonGLGraphicMemory.tracker.delTexture(textures[0]);

          MesonGLGraphicMemory.tracker.delTexture(textures[1]);
        }

        gl.glGenTextures(2, textures, 0);
      }

      // Capture intial screens for source texture in transition
      
      gl.glReadBuffer(MesonGLApplet.BACK_BUFFER);

      gl.glActiveTexture(textureUnits[0]);

      // Turn on texturing and bind the source texture
      gl.glEnable(GL.GL_TEXTURE_2D);

      gl.glBindTexture(GL.GL_TEXTURE_RECTANGLE_ARB, textures[0]);

      gl.glTexParameteri(GL.GL_TEXTURE_RECTANGLE_ARB,
               GL.GL_TEXTURE_MAG_FILTER, // Filter when pixels < texels
               GL.GL_NEAREST);

      gl.glTexParameteri(GL.GL_TEXTURE_RECTANGLE_ARB,
               GL.GL_TEXTURE_MIN_FILTER, // Filter when pixels > texels
               GL.GL_NEAREST);

      if (GL_CLAMP_TO_BORDER)
      {
        gl.glTexParameterf(GL.GL_TEXTURE_RECTANGLE_ARB,
                           GL.GL_TEXTURE_WRAP_S, GL.GL_CLAMP_TO_BORDER);
        gl.glTexParameterf(GL.GL_TEXTURE_RECTANGLE_ARB,
                           GL.GL_TEXTURE_WRAP_T, GL.GL_CLAMP_TO_BORDER);
      }
      else
      {
        gl.glTexParameterf(GL.GL_TEXTURE_RECTANGLE_ARB,
                           GL.GL_TEXTURE_WRAP_S, GL.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL.GL_TEXTURE_RECTANGLE_ARB,
                           GL.GL_TEXTURE_WRAP_T, GL.GL_CLAMP_TO_EDGE);
      }
      // The source scene is whatever the back buffer holds on the first render call after start.
      // It is copied once and kept until stop() clears captured.
      gl.glCopyTexImage2D(GL.GL_TEXTURE_RECTANGLE_ARB, 0, GL.GL_RGBA, 0, 0, width, height, 0);

      MesonGLGraphicMemory.tracker.putTexture2(gl, 0, width, height, 4, this.getClass());
      
      captured = true;
      
      this.capturedWidth = width;
      
      this.capturedHeight = height;
    }

    gl.glActiveTexture(textureUnits[0]);

    // Turn on texturing and bind the source texture
    gl.glEnable(GL.GL_TEXTURE_2D);

    gl.glBindTexture(GL.GL_TEXTURE_RECTANGLE_ARB, textures[0]);

    gl.glTexParameteri(GL.GL_TEXTURE_RECTANGLE_ARB,
                       GL.GL_TEXTURE_MAG_FILTER, // Filter when pixels < texels
                       GL.GL_NEAREST);

    gl.glTexParameteri(GL.GL_TEXTURE_RECTANGLE_ARB,
                       GL.GL_TEXTURE_MIN_FILTER, // Filter when pixels > texels
                       GL.GL_LINEAR);

    if (GL_CLAMP_TO_BORDER)
    {
      gl.glTexParameterf(GL.GL_TEXTURE_RECTANGLE_ARB,
                         GL.GL_TEXTURE_WRAP_S, GL.GL_CLAMP_TO_BORDER);
      gl.glTexParameterf(GL.GL_TEXTURE_RECTANGLE_ARB,
                         GL.GL_TEXTURE_WRAP_T, GL.GL_CLAMP_TO_BORDER);
    }
    else
    {
      gl.glTexParameterf(GL.GL_TEXTURE_RECTANGLE_ARB,
                         GL.GL_TEXTURE_WRAP_S, GL.GL_CLAMP_TO_EDGE);
      gl.glTexParameterf(GL.GL_TEXTURE_RECTANGLE_ARB,
                         GL.GL_TEXTURE_WRAP_T, GL.GL_CLAMP_TO_EDGE);
    }

    /* Capture final contents of the screen after rendering the entire scene */
    gl.glReadBuffer(MesonGLApplet.BACK_BUFFER);

    gl.glActiveTexture(textureUnits[1]);

    // Turn on texturing and bind the target texture
    gl.glEnable(GL.GL_TEXTURE_2D);

    gl.glBindTexture(GL.GL_TEXTURE_RECTANGLE_ARB, textures[1]);

    gl.glTexParameteri(GL.GL_TEXTURE_RECTANGLE_ARB,
                       GL.GL_TEXTURE_MAG_FILTER, // Filter when pixels < texels
                       GL.GL_NEAREST);
    
    gl.glTexParameteri(GL.GL_TEXTURE_RECTANGLE_ARB,
                         GL.GL_TEXTURE_MIN_FILTER, // Filter when pixels > texels
                         GL.GL_LINEAR);
    
    if (GL_CLAMP_TO_BORDER)
    {
      gl.glTexParameterf(GL.GL_TEXTURE_RECTANGLE_ARB,
                         GL.GL_TEXTURE_WRAP_S, GL.GL_CLAMP_TO_BORDER);
      gl.glTexParameterf(GL.GL_TEXTURE_RECTANGLE_ARB,
                         GL.GL_TEXTURE_WRAP_T, GL.GL_CLAMP_TO_BORDER);
    }
    else
    {
      gl.glTexParameterf(GL.GL_TEXTURE_RECTANGLE_ARB,
                         GL.GL_TEXTURE_WRAP_S, GL.GL_CLAMP_TO_EDGE);
      gl.glTexParameterf(GL.GL_TEXTURE_RECTANGLE_ARB,
                         GL.GL_TEXTURE_WRAP_T, GL.GL_CLAMP_TO_EDGE);
    }
    
    // The target scene is copied only on the first pass unless RECAPTURE_TARGET is set. Later
    // passes then sample the target as it was before earlier passes drew over it.
    if ((pass == 0) || RECAPTURE_TARGET)
    {
      gl.glCopyTexImage2D(GL.GL_TEXTURE_RECTANGLE_ARB, 0, GL.GL_RGBA, 0, 0, width, height, 0);
      
      MesonGLGraphicMemory.tracker.putTexture2(gl, 0, width, height, 4, this.getClass());
    }

    gl.glActiveTexture(textureUnits[0]);
    // Flip the texture matrix of the source texture unit vertically
    gl.glEnable(GL.GL_TEXTURE_2D); // Enable Texture Mapping
    gl.glMatrixMode(GL.GL_TEXTURE);
    gl.glPushMatrix();
    gl.glLoadIdentity();
      
    // Rectangle textures are addressed in pixels, so the flip translates by height rather than 1:
    // t maps to height - t. The matrix pushed here is popped after the draw, whether or not a
    // shader was loaded.
    gl.glTranslatef(0, height, 0);
    gl.glScalef(1, -1, 1);

    gl.glActiveTexture(textureUnits[1]);
    // Flip the texture matrix of the target texture unit vertically
    gl.glEnable(GL.GL_TEXTURE_2D); // Enable Texture Mapping
    gl.glMatrixMode(GL.GL_TEXTURE);
    gl.glPushMatrix();
    gl.glLoadIdentity();

    gl.glTranslatef(0, height, 0);
    gl.glScalef(1, -1, 1);
    
    loadRect(srcRect, ref.srcRect, ref.progress, width, height);
    
    loadRect(tgtRect, ref.tgtRect, ref.progress, width, height);

    shaders = loadShaders(ref.effect);

    if (shaders != null)
    {
      shaders.enable();

      shaders.turnOn();

      // Set up uniform variables & textures for the fragment shader
      shaders.setUniform("TIME", (float)ref.progress);
      // bgColor must hold at least three components: red, green and blue.
      shaders.setUniform("bgrR", bgColor[0]);
      shaders.setUniform("bgrG", bgColor[1]);
      shaders.setUniform("bgrB", bgColor[2]);
      shaders.setUniform("srcTex", samplerIndices[0]);
      shaders.setUniform("tgtTex", samplerIndices[1]);

      shaders.setUniform("srcX0", srcRect[0]);
      // Rectangles arrive with a top-left origin and y pointing down; GL's origin is bottom-left.
      // For height 600 and a rect with y=100, h=200, Y0 = 600 - 300 = 300 and Y1 = 500.
      shaders.setUniform("srcY0", height - (srcRect[1] + srcRect[3]));
      shaders.setUniform("srcX1", srcRect[0] + srcRect[2]);
      shaders.setUniform("srcY1", height-srcRect[1]);

      shaders.setUniform("tgtX0", tgtRect[0]);
      shaders.setUniform("tgtY0", height - (tgtRect[1] + tgtRect[3]));
      shaders.setUniform("tgtX1", tgtRect[0] + tgtRect[2]);
      shaders.setUniform("tgtY1", height-tgtRect[1]);

      shaders.setUniform("SRC_ALPHA", 1.0f);
      shaders.setUniform("TGT_ALPHA", 1.0f);
      
      setEffectUniforms(ref, gl, "SRC", ref.srcParams);

      setEffectUniforms(ref, gl, "TGT", ref.tgtParams);

      gl.glActiveTexture(textureUnits[0]);
      // Flip the source texture matrix vertically again
      gl.glEnable(GL.GL_TEXTURE_2D); // Enable Texture Mapping
      // The flip is applied a second time so that any _TRANSFORM matrix multiplied in by
      // setEffectUniforms ends up between two flips and acts in top-left-origin pixel coordinates.
      // With no transform the two flips cancel (t -> height - t -> t), so the unit samples with an
      // identity texture matrix.
      gl.glMatrixMode(GL.GL_TEXTURE);
      gl.glTranslatef(0, height, 0);
      gl.glScalef(1, -1, 1);

      gl.glActiveTexture(textureUnits[1]);
      // Flip the target texture matrix vertically again
      gl.glEnable(GL.GL_TEXTURE_2D); // Enable Texture Mapping
      gl.glMatrixMode(GL.GL_TEXTURE);
      gl.glTranslatef(0, height, 0);
      gl.glScalef(1, -1, 1);
      
      drawFullscreenQuad(gl, tgtRect[0], height - (tgtRect[1] + tgtRect[3]), tgtRect[2], tgtRect[3]);
      
      shaders.disable();
    }

    gl.glActiveTexture(textureUnits[0]);
    // Restore the source texture matrix
    gl.glEnable(GL.GL_TEXTURE_2D); // Enable Texture Mapping
    gl.glMatrixMode(GL.GL_TEXTURE);
    gl.glPopMatrix();

    gl.glActiveTexture(textureUnits[1]);
    // Restore the target texture matrix
    gl.glEnable(GL.GL_TEXTURE_2D); // Enable Texture Mapping
    gl.glMatrixMode(GL.GL_TEXTURE);
    gl.glPopMatrix();

    // Clean dirty parameter flags
    Iterator iter = setFlags.iterator();
    
    while(iter.hasNext())
    {
      String flagName = (String)iter.next();
      
      shaders.setUniform(flagName, 0);
    }
    
    setFlags.clear();
  }
  
  private void setEffectUniforms(TransitionReference ref, GL gl, String prefix, String effectName)
  {
    if (effectName == null)
    {
      return;
    }
    
    Object par = null;
    
    // Pass parameters-by-value
    Object parsObject = blackboard.invoke(effectName, new Double(ref.progress));
    
    if ((parsObject == null) ||
        ((parsObject instanceof String) &&
         (parsObject.equals(""))))
    {
      // No conversion is performed if transition effect outputs no params
      return;
    }
    
    FastVector pars = (FastVector)parsObject;
    
    // The effect returns a flat list of name/value pairs. Values may be Doubles or numeric
    // Strings, and a value of any other type is sent as 0.
    for (int j=0; j<pars.size(); j+=2)
    {
      String name = (String)pars.get(j);

      if (name.equals("_TRANSFORM"))
      {
        // Apply a matrix to the texture coordinates instead of a numeric value
        FastVector value = (FastVector)pars.get(j+1);
        
        applyTransformMatrix(gl, prefix, value);
      }
      else
      {
        try
        {
          float value = 0;

          par = pars.get(j+1);
            
          if (par instanceof Double)
          {
            value = (float)((Double)par).doubleValue();
          }
          else if (par instanceof String)
          {
            value = (float)Double.parseDouble((String)par);
          }

          // For each parameter the shader gets the value as <prefix><name> and the flag
          // <prefix><name>_SET = 1. For example, SRCfoo is set together with SRCfoo_SET.
          String flagName = prefix + name + "_SET";

          shaders.setUniform(flagName, 1);
          
          shaders.setUniform(prefix + name, value);
          
          setFlags.add(flagName);
        }
        catch (Exception ex)
        {
          // Each failing effect or rect name is reported only once. Effects and rects share this
          // set.
          if (!reportedEffects.contains(effectName))
          {
            System.err.println("Invalid transition numeric parameter " + par + " of " + effectName);
            
            reportedEffects.add(effectName);
          }
        }
      }
    }
  }
  
  private void loadRect(float[] rect, String rectName, double relativeTime, int width, int height)
  {
    Object par = null;
    
    // Set defaults
    rect[0] = 0; 
    rect[1] = 0; 
    rect[2] = width;
    rect[3] = height;
    
    if (rectName == null)
    {
      return;
    }
    
    try
    {
      FastVector pars = (FastVector)blackboard.invoke(rectName, new Double(relativeTime));
        
      for (int j=0; j<pars.size(); j++)
      {
        par = pars.get(j);
          
        if (par instanceof Double)
        {
          rect[j] = (float)((Double)par).doubleValue();
        }
        else if (par instanceof String)
        {
          rect[j] = (float)Double.parseDouble((String)par);
        } 
      }  
    }
    catch (Exception ex)
    {
      if (!reportedEffects.contains(rectName))
      {
        System.err.println("Invalid screen rectangle parameter " + par + " of " + rectName);
        
        reportedEffects.add(rectName);
      }
    }
  }
  
  /**
   * A missing or non-numeric entry becomes 0, so a short _TRANSFORM list zeroes the remaining
   * matrix terms.
   */
  private float getFloat(FastVector mesonMatrix, int j)
  {
    try
    {
      Object elem = mesonMatrix.get(j);
      
      if (elem instanceof Double)
      {
        return (float)((Double)elem).doubleValue();
      }
      else if (elem instanceof String)
      {
        return Float.parseFloat((String)elem);
      }
    }
    catch (Exception ex)
    {}
    
    return 0;
  }
  
  private void applyTransformMatrix(GL gl, String prefix, FastVector mesonMatrix)
  {
    Arrays.fill(matrix, 0);
    
    // Load affine matrix (six significant parameters)
    matrix[0] = getFloat(mesonMatrix, 0);
    matrix[1] = getFloat(mesonMatrix, 1);
    matrix[4] = getFloat(mesonMatrix, 2);
    matrix[5] = getFloat(mesonMatrix, 3);
    matrix[12] = getFloat(mesonMatrix, 4);
    matrix[13] = getFloat(mesonMatrix, 5);
    
    matrix[10] = 1;
    matrix[15] = 1;
    
    // Select the texture unit of the given scene
    if (prefix.equals("SRC"))
    {
      gl.glActiveTexture(textureUnits[0]);
    }
    else
    {
      gl.glActiveTexture(textureUnits[1]);
    }

    // Multiply the texture matrix of the selected unit
    gl.glEnable(GL.GL_TEXTURE_2D); // Enable Texture Mapping
    gl.glMatrixMode(GL.GL_TEXTURE);
    gl.glMultMatrixf(matrix, 0);
  }

  // Draws the given rectangle with an orthogonal projection over the whole viewport
  private void drawFullscreenQuad(GL gl, float x0, float y0, float w, float h)
  {
    // Turn shading into FLAT to avoid color interpolation accross fragments
    gl.glShadeModel(GL.GL_FLAT);

    gl.glColorMask(true, true, true, true); // Enables Color Mask

    /* Set up orthogonal projection matrix so that the whole screen is mapped
      by the next quad */
    gl.glMatrixMode(GL.GL_PROJECTION);

    gl.glPushMatrix();

    gl.glLoadIdentity();

    // The projection uses the constructor size, and the quad's depth of -5 lies between the near
    // and far planes at 1 and 10.
    gl.glOrtho(0, width, 0, height, 1, 10);

    // Select modelview matrix
    gl.glMatrixMode(GL.GL_MODELVIEW);

    gl.glPushMatrix();

    gl.glLoadIdentity();

    // Turn off depth test and depth writes
    gl.glDisable(GL.GL_DEPTH_TEST);

    gl.glDepthMask(false);

    // Draw the quad (quad must be planar)
    drawQuad(gl, x0, y0, w, h);

    /* Restore previous state in viewing matrices and turn depth test
      on again*/
    gl.glMatrixMode(GL.GL_PROJECTION);

    gl.glPopMatrix();

    gl.glMatrixMode(GL.GL_MODELVIEW);

    gl.glPopMatrix();

    // Depth test, depth writes and smooth shading are switched on here whatever their state was
    // before the call.
    gl.glEnable(GL.GL_DEPTH_TEST);

    gl.glDepthMask(true);

    gl.glShadeModel(GL.GL_SMOOTH);
  }

  /**
   * Draw a quad with the given origin and size at depth -5.
   * @param gl GL
   */
  protected void drawQuad(GL gl, float x0, float y0, float w, float h)
  {
    gl.glBegin(GL.GL_QUADS);

    // Draw vertices of the template quad
    gl.glVertex4f(x0, y0, -5, 1);

    gl.glVertex4f(x0 + w, y0, -5, 1);

    gl.glVertex4f(x0 + w, y0 + h, -5, 1);

    gl.glVertex4f(x0, y0 + h, -5, 1);

    gl.glEnd();
  }

  public void stop()
  {
    this.active = false;
    this.captured = false;
    this.shaders = null;
    
    activeTransitions.clear();

    if (USE_INITIATOR)
    initiator.stopIt();
  }
  
  static GLAutoDrawable getDrawable(MesonGLTransition t)
  {
    return t.drawable;
  }
  
  class Initiator extends Thread
  {
    public boolean stopped = false;
    
    public synchronized void waitForSignal()
    {
      try
      {
        wait();
      }
      catch (InterruptedException ex)
      {}
    }
    
    public synchronized void notifyIt()
    {
      notifyAll();
    }
    
    public void stopIt()
    {
      stopped = true;
    }
    
    /**
     * When USE_INITIATOR is set, this thread calls display() about every 10 ms until stopIt(), so
     * frames keep coming even when nothing else changed.
     */
    public void run()
    {
      while (!stopped)
      {
        try
        {
          Thread.sleep(10);
          
          MesonGLTransition.getDrawable(MesonGLTransition.this).display();
        }
        catch (InterruptedException ex)
        {}
      }
    }
  }
  
  private class CachedShader
  {
    MesonGLShaders shaders;
    
    int width, height;

    CachedShader(String shaderName, int width, int height)
    {
      this.width = width;
      
      this.height = height;
      
      // Compilation of a new transition fragment shader for background
      shaders = new MesonGLShaders(getDrawable(MesonGLTransition.this));
      
      // A name starting with "#" or "//" is treated as GLSL source text. Any other name is loaded
      // from shaders/<name>.glsl.
      if ((shaderName.startsWith("#")) || (shaderName.startsWith("//")))
      {
        // shaderName holds the GLSL source text itself, just load it
        
        shaders.setFragmentShaderText(shaderName);
      }
      else
      {
        // This is an identifier for a well-known shader stored in our
        // shader repository
      
        String filename = "shaders" + File.separator + shaderName + ".glsl";

        shaders.setShaderFilename(filename);
      }
      
      // The viewport size is compiled into the shader as a float literal (800 becomes "800.0"), so
      // a compiled shader is valid only for one size. That is why the cache also checks width and
      // height.
      shaders.addPreprocStatement("#define VIEWPORT_WIDTH " + (float)width);

      shaders.addPreprocStatement("#define VIEWPORT_HEIGHT " + (float)height);

      boolean ok = shaders.load();

      if (ok)
      {
        shaders.disable();
      }
      else
      {
        shaders = null;
      }
    }
  }
}
