package com.brivorio.meson.gl;

import com.brivorio.image.ImageEncoder;
import com.brivorio.meson.MesonApplet;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.media.opengl.GL;
import javax.media.opengl.GLAutoDrawable;

/**
 * MesonGLDepthPeelingAA implements depth-peeling anti-aliising algorithm.
 * It is anti-aliased version of this algorithm.
 */
public class MesonGLDepthPeelingAA10
   {
// Class constants
   // maximum number of peeling passes
   private int    maxPasses = 12;
   // use occlusion query for improved performance
   private boolean useQueryCulling = true;
   // passes threshold and recheck interval for occlusion query when
   // it definitely have effect. Must be set once more as soon as some
   // objects move or disappear; otherwise there is chance that few
   // layers become invisible.
   private final int queryRecheckInterval = 10;
   private int    skipQueryFromPass; // passes from this one on are queried when useQueryCulling is set
   private int    recheckCountdown; // when it reaches 0, "skipQueryFromPass" is decreased
   // when rendering "depth map" an eps-depth shift is added to make sure that
   // current layer won't be picked at depth test
   float          depthEpsilon     = 0.000010f;
   // dump screenshots to JPG?
   boolean        dumpEnabled      = false;
   boolean        timingRequested  = false, timingEnabled = timingRequested;
   // === various optimizations aimed to tackle the problems ===
   // 1. must not clear entire buffers if only small part is modified
   boolean        clearBuffersEnabled = true;
   // 2. must not read entire buffers with glCopyTexImage if only small part
   // is modified
   boolean        useScreenRect       = true;
   // 3. it is possible to avoid glClear almost entirely and clear buffers using
   // rendering into screenrect
   boolean        useClearShader      = true;

// Class data members and property holders
   // parent GL applet containing scene to render
   private MesonGLApplet  applet;
   // this interface is used to invoke rendering invictation in renderer (since
   // that is separate logic)
   private MesonGLApplet.SceneOp  sceneOp;
   // GLAutoDrawable instance into which scene must be rendered
   private GLAutoDrawable drawable;
   // GL interface to inside GLAutoDrawable
   private GL             gl;
   // scene for rendering
   private MesonGLSceneRenderable scene;

   // frame buffer object with two float textures used for peeling
   private MesonGL_FrameBufferObject frameBuffer;
   private MesonGLShaders peelShader, depthShader, clearShader;
   private int[] textureUnits = { GL.GL_TEXTURE3, GL.GL_TEXTURE4 };
   /**
    * Sampler uniforms take unit numbers, not GL enums. These must stay in step with textureUnits:
    * 3 for GL_TEXTURE3 and 4 for GL_TEXTURE4.
    */
   private int[] depthMapUnits = { 3, 4 };


   // IDs hold here
   // ID for alpha layers - to capture some layers into separate textures
   private int[] peelTexIds = new int[2];
   // ID for depth texture copied from the read buffer before the first pass
   private int[] initialDepthTexId;
   private int viewWidth, viewHeight;

   // === occlusion query related data ===
   // occlusion query ID, used to count visible fragments rendered on
   // per-layer basis. When peeling cycle stops, "gammaPassCount" is set
   // based on its resulting value.
   private int[]  queryIds;
   private int[]  queryResult = new int[1];    // query result array
   // total number of pixels counted by occlusion queries in the last cycle
   private int    renderedPixelCount;
   // used for debug purposes
   private int    peakRow = 0, peakColumn = 0;
   private float[] readbackBuffer;

   // === multi-pass control data ===
   // number of peeling passes rendered in the last cycle
   private int    gammaPassCount;

   // === clear screen rect related data ===
   // coordinates of screen rectangle holding drawn scene geometry
   private float[] screenRect = new float[4];
   private float   rectMinX, rectMinY, rectMaxX, rectMaxY;
   // store these bounds of previous scene - in order to destroy data in viewport
   private float   prevRectMinX = -1, prevRectMinY, prevRectMaxX, prevRectMaxY;
   private int[]   screenRectInts = new int[4];
   // Timing interface
   private MesonGL_GPUTimer gpuTimer;
   // this field is updated after every rendering cycle
   private boolean rectValid;

   // theese two vars holds index of color texture for this pass (in/out)
   private int    readIndex, writeIndex;




// ===========================================================================
// Shader sources
// ===========================================================================
   // Fragment shader rendering the depth of the next layer: fragments that are
   // not behind the depth stored in gammaDepthMap are discarded, the others
   // write their depth into the red channel.
   String peelFragmentSource =  new StringBuffer()
   .append("// Auxiliary GLSL shader for Anti-Aliased Depth Peeling, version 2.0\n")
   .append("#define VERSION InternalFragmentDepthRender 1.0\n")
   .append("#define VERTEX_SHADER NONE\n")
   .append("uniform sampler2D gammaDepthMap;\n")
   .append("void main ()\n")
   .append("{\n")
   .append("    vec2 screenCoord = vec2( gl_FragCoord.x*ONE_DIV_VIEWPORT_WIDTH, gl_FragCoord.y*ONE_DIV_VIEWPORT_HEIGHT );\n")
   .append("    float depth = texture2D(gammaDepthMap, screenCoord ).r;\n")
   .append("    if ( depth==0.0 || gl_FragCoord.z+").append(depthEpsilon).append(">=depth ) discard;\n")
   .append("    gl_FragColor.r = gl_FragCoord.z;\n")
   .append("}\n")
   .toString();

   // Clear shader is used instead of glClear to clear depth and color buffers
   // inside the screen rectangle only. It writes zero color and zero depth.
   String clearFragmentSource =  new StringBuffer()
   .append("// Auxiliary GLSL shader for Anti-Aliased Depth Peeling, version 1.0\n")
   .append("#define VERSION InternalFragmentBufferClear 1.0\n")
   .append("#define VERTEX_SHADER NONE\n")
   .append("void main ()\n")
   .append("{\n")
   .append("    gl_FragColor = vec4(0.0,0.0,0.0,0.0);\n")
   .append("    gl_FragDepth = 0.0;\n") 
   .append("}\n")
   .toString();

   public MesonGLDepthPeelingAA10 (MesonGLApplet applet, MesonGLApplet.SceneOp sceneop, GLAutoDrawable drawable, MesonGL_GPUTimer gpuTimer)
     {
      this.applet = applet;
      this.sceneOp = sceneop;
      this.drawable = drawable;
      this.gpuTimer = gpuTimer;
     }


   public int getGammaPassCount ()
     {
      return gammaPassCount;
     }
   public int getRenderedPixelsCount ()
     {
      return renderedPixelCount;
     }

   // reset "number of peel layers found" counter to force GL draw it afterwards
   public void resetGammaPassCount ()
     {
      // A zero count means no peel layers are recorded until the next render sets it again.
      gammaPassCount = 0;
     }

/**
 * Performs rendering scene with anti-aliasing technique called depth-peeling.
 * @param scene scene to render
 * @param x0 x origin of the view
 * @param y0 y origin of the view
 * @param size size of the view
 * @param viewWidth width of the viewport in pixels
 * @param viewHeight height of the viewport in pixels
 * @param eye camera data passed to the applet's view setup
 * @param screenDist depth value passed to the applet's view setup
 * @param glslPeelShader shader object used for alpha layers; it gets the
 * uniforms "gammaDepthMap" and "DEPTH_EPS".
*/
   public void render (
      MesonGLSceneRenderable scene,
      int x0, int y0, 
      Dimension size,
      int viewWidth, 
      int viewHeight,
      float[] eye,
      float screenDist,
      final MesonGLShaders glslPeelShader)
     {
      // hold scene to render in an member variable
      this.scene = scene;
      // initialize some simple vars
      this.gl = drawable.getGL();
      this.viewWidth = viewWidth;
      this.viewHeight = viewHeight;
      this.peelShader = glslPeelShader;
      renderedPixelCount = 0;
      // if the timer is already active, timing is turned off for this run
      if (timingRequested && timingEnabled)
        {
         // A timer that is already running turns timing off for this and every later render,
         // because timingEnabled is not set back.
         if (gpuTimer.isActive() == true)
           {
            timingEnabled = false;
           }
         else
           {
            gpuTimer.clear();
           }
        }

/*
 * initialize shaders, FBO and occlusion query for this new view,
 * to be released in destroy() 
*/
      gl.glPushAttrib(GL.GL_COLOR_BUFFER_BIT | GL.GL_CURRENT_BIT | GL.GL_DEPTH_BUFFER_BIT 
        | GL.GL_ENABLE_BIT | GL.GL_LIGHTING_BIT | GL.GL_TEXTURE_BIT);

      glslPeelShader.enable();
      glslPeelShader.turnOn();

      // One query object is created on first use, reused for every view and deleted in destroy.
      if (queryIds == null)
        {
         queryIds = new int[1];
         gl.glGenQueries(1, queryIds, 0);
        }
      // (re)create frame buffer and shaders when the viewport size changes
      if (frameBuffer == null
          || viewWidth != frameBuffer.getWidth() || viewHeight != frameBuffer.getHeight())
        {
         // create FBO and load shaders for this window size
         if (frameBuffer != null)
           {
            frameBuffer.destroy(gl);
           }
         // Both FBO textures are single-channel 32-bit float luminance, which holds the depth the
         // depth shader writes into red.
         boolean[] floatUsage = new boolean[2];
         floatUsage[0] = true;
         floatUsage[1] = true;
         frameBuffer = new MesonGL_FrameBufferObject(gl, 2, viewWidth, viewHeight, floatUsage);
         // use luminance constant...
         frameBuffer.setFloatTextureFormat(GL.GL_LUMINANCE32F_ARB,GL.GL_LUMINANCE);
         // ...and init FBO as well
         frameBuffer.init(false, false);
         peelTexIds[0] = frameBuffer.getTexID(0);
         peelTexIds[1] = frameBuffer.getTexID(1);
         // create "initial" depth map where depth data will be copied to
         if (initialDepthTexId != null)
           {
            gl.glDeleteTextures(1, initialDepthTexId, 0);
            MesonGLGraphicMemory.tracker.delTexture(initialDepthTexId[0]);
           }
         initialDepthTexId = new int[1];
         initialDepthTexId[0] = createEmptyTexture();
         // The peel shader is disabled while being reloaded and is enabled again once the other
         // shaders are built.
         glslPeelShader.disable();

         // load new version of peel shader for new window size
         String[] preproc = new String[3];
         preproc[0] = "#define DEPTH_PEELING true";
         // The cast makes the define a float literal, for example "800.0".
         preproc[1] = "#define VIEWPORT_WIDTH "+(float)viewWidth;
         preproc[2] = "#define VIEWPORT_HEIGHT "+(float)viewHeight;
         glslPeelShader.reloadShader(preproc);

         // load depth shader to render depth maps
         if (depthShader != null) depthShader.release();
         depthShader = new MesonGLShaders(drawable);
         depthShader.setFragmentShaderText(this.peelFragmentSource);
         depthShader.addPreprocStatement("#define ONE_DIV_VIEWPORT_WIDTH "+(1f / viewWidth));
         depthShader.addPreprocStatement("#define ONE_DIV_VIEWPORT_HEIGHT "+(1f / viewHeight));
         depthShader.load();
         depthShader.disable();
         if (this.useClearShader)
           {
            // reload clear shader as well if that is to be used
            if (clearShader != null) clearShader.release();
            clearShader = new MesonGLShaders(drawable);
            clearShader.setFragmentShaderText(this.clearFragmentSource);
            clearShader.load();
            clearShader.disable();
           }
         glslPeelShader.enable();
        }

      float epsilon = 1f;
      // here we get rectangle containing range in viewport occupied by
      // rendered scene. This data is used to clear only a part of buffers,
      // and also to read only that viewport part later from viewport.
      rectValid = scene.getScreenBoundingRectangle(screenRect);
      if (rectValid) 
        {
         // The rectangle is grown by one pixel on each side. For example, screenRect
         // {10,20,100,50} gives min (9,19) and max (111,71).
         rectMinX = screenRect[0]-epsilon;
         rectMinY = screenRect[1]-epsilon;
         rectMaxX = screenRect[0]+screenRect[2]+epsilon;
         rectMaxY = screenRect[1]+screenRect[3]+epsilon;
        }


      // set gl context to use two texture units and two depth textures
      glslPeelShader.setUniform("gammaDepthMap", depthMapUnits[0]);
      glslPeelShader.setUniform("DEPTH_EPS", depthEpsilon);
      depthShader.setUniform("gammaDepthMap", depthMapUnits[1]);

      // run depth peeling
      int rp;
      int passCount = maxPasses;
      // pixels rendered in the first pass
      int    renderedLayerPixelCount = 0;


      // We need to read depth map from back buffer
      if (MesonApplet.HEADLESS_MODE)
         gl.glReadBuffer(MesonGLApplet.BACK_BUFFER);
      else
         gl.glReadBuffer(GL.GL_BACK);

      gl.glActiveTexture(textureUnits[0]);
      gl.glEnable(GL.GL_TEXTURE_2D);
      gl.glBindTexture(GL.GL_TEXTURE_2D,initialDepthTexId[0]);

      // This path updates only part of the existing initial depth texture; texels outside the
      // rectangle keep what an earlier frame copied.
      if (useScreenRect && rectValid && 
            screenRectInts[0] >= 0 && screenRectInts[1] >= 0)
        {

         // in this case  glCopyTexSubImage2D is used
         int rectX, rectY, rectWidth, rectHeight;
         rectX = (int)rectMinX; if (rectX < 0) rectX = 0;
         rectY = (int)rectMinY; if (rectY < 0) rectY = 0;
         // Clip to the viewport. With rectX 9, width 102 and viewWidth 100, the width becomes 91.
         // A rectangle wholly off screen ends with width ≤ 0 and nothing is copied.
         rectWidth = (int)(rectMaxX-rectMinX); if (rectX+rectWidth >= viewWidth) rectWidth = viewWidth-rectX;
         rectHeight = (int)(rectMaxY-rectMinY); if (rectY+rectHeight >= viewHeight) rectHeight = viewHeight-rectY;

         if (timingEnabled) gpuTimer.startTimer("0 pass. 0.glCopyTexSubImage2D");
         // copy only when the clipped rectangle is not empty
         if (rectWidth>0 && rectHeight>0) 
            gl.glCopyTexSubImage2D (GL.GL_TEXTURE_2D, 0, rectX, rectY, rectX, rectY, rectWidth, rectHeight);

        }
      else
        {

         // else full-sized texture is allocated and filled...
         if (timingEnabled) gpuTimer.startTimer("0 pass. 0.glCopyTexImage2D");
         // The full path redefines the texture as GL_DEPTH_COMPONENT from the whole read buffer.
         gl.glCopyTexImage2D (
            GL.GL_TEXTURE_2D,
             0,  // level 
             GL.GL_DEPTH_COMPONENT,  // internal format 
             0, 0, // x y
             viewWidth, viewHeight, // width height 
             0   // border
            );
         MesonGLGraphicMemory.tracker.putTexture2(gl, 0, viewWidth, viewHeight, 4, this.getClass());

        }

      readIndex = 0;
      writeIndex = 1;
      // ==============================================================
      // Peeling layer loop, the most important thing in D.P.
      // ==============================================================
      gammaPassCount = passCount;
      
      glslPeelShader.disable();
      if (useQueryCulling)
        {
         --recheckCountdown;
         // skipQueryFromPass only goes down once the countdown has expired, one step per frame,
         // and it may go below zero, which queries every pass. Passes below it carry no query, so
         // they can never end the loop early and always run.
         if (recheckCountdown <= 0) --skipQueryFromPass;
        }

      for (rp = 0; rp < passCount; rp++)
        {
         gl.glActiveTexture(textureUnits[readIndex]);
         gl.glEnable(GL.GL_TEXTURE_2D);
         // Pass 0 peels against the depth copied from the back buffer. Later passes read the depth
         // map the previous pass wrote, which the index swap has turned into readIndex.
         if (rp == 0) gl.glBindTexture(GL.GL_TEXTURE_2D, initialDepthTexId[0]) ;
         else gl.glBindTexture(GL.GL_TEXTURE_2D, peelTexIds[readIndex]);
         gl.glTexParameterf(GL.GL_TEXTURE_2D,GL.GL_TEXTURE_MIN_FILTER, GL.GL_NEAREST);
         gl.glTexParameterf(GL.GL_TEXTURE_2D,GL.GL_TEXTURE_MAG_FILTER, GL.GL_NEAREST);


         // pass 2: switch FBO to write into texture "writeIndex"
         if (timingEnabled) gpuTimer.startTimer(rp + " pass. 2. Switch FBO to " + writeIndex);
         frameBuffer.renderToTexture(writeIndex, false);

         // pass 3: clear depth and color buffers
         if (timingEnabled) gpuTimer.startTimer(rp + " pass. 3.Clear depth and color buffers");
         prepareDepthPass(rp);

         // the occlusion query counts pixels of the current layer; with query
         // culling, passes before "skipQueryFromPass" are not queried
         boolean query = true;
         if (useQueryCulling)
           {
            query = rp >= skipQueryFromPass;
           }
         if (query)
            gl.glBeginQuery (GL.GL_SAMPLES_PASSED_ARB, queryIds[0]);

         // set up the view and render the depth map of the next layer
         applet.setupView (gl, x0, y0, size.width, size.height, eye, screenDist);
         renderDepthMap(rp);

         if (query)
           {
            gl.glEndQuery(GL.GL_SAMPLES_PASSED_ARB);
            // GL_QUERY_RESULT waits until the GPU has finished this pass. This stall is why query
            // culling leaves out the early passes.
            gl.glGetQueryObjectiv(queryIds[0], GL.GL_QUERY_RESULT_ARB, this.queryResult, 0);
            if (rp == 0) renderedLayerPixelCount = queryResult[0];
            renderedPixelCount += queryResult[0];
            if (queryResult[0] == 0)
              {
               // enable FBO for reading
               if (timingEnabled) 
                  gpuTimer.startTimer(rp + " pass. 4. FBO Reset");
               // The FBO must be released here as well, because the break skips the reset at the
               // end of the loop body.
               frameBuffer.reset();
               // no pixels rendered - stop peeling
               gammaPassCount = rp;
               if (useQueryCulling)
                 {
                  // now since all scene fragments have been culled then see next passes 
                  if (recheckCountdown <= 0 || rp > skipQueryFromPass) 
                    {
                     skipQueryFromPass = rp;
                     recheckCountdown = queryRecheckInterval;
                    }
                 }
              // also finalization stage wasn't actually run, so it's time for ending timer
              if (timingEnabled) 
                 {
                  gpuTimer.startTimer(" Finalization");
                 }
              break;  // exit Peel Layer cycle
               }
           }

         // pass 4: enable FBO for reading
         if (timingEnabled) gpuTimer.startTimer(rp + " pass. 4. FBO Reset");
         frameBuffer.reset();

         // pass 5: render the current layer using the depth texture just written
         if (timingEnabled) gpuTimer.startTimer(rp + " pass. 5.Render alpha layer into pixel buffer");

         glslPeelShader.enable();
         // The colour pass tests against the depth map this pass just wrote, which lives on the
         // unit of writeIndex.
         glslPeelShader.setUniform("gammaDepthMap", depthMapUnits[writeIndex]);

         // if for debugging we have to render only a single layer, then do
         if (MesonGLApplet.showGammaLayer > 0 && MesonGLApplet.showGammaLayer != (rp+1))
           {
            // This is for debugging: other layers still write depth but no colour.
            gl.glColorMask(false, false, false, false);
           }

         renderPeelLayer();
         gl.glColorMask(true, true, true, true);
         glslPeelShader.disable();

         // swap color indices
         readIndex = (readIndex + 1) & 0x01;
         writeIndex = (writeIndex + 1) & 0x01;

        }

      // clean old state and revert to old
      gl.glActiveTexture(GL.GL_TEXTURE0);
      glslPeelShader.disable();
      gl.glPopAttrib();

      // Blending is left on after the pop.
      gl.glEnable(GL.GL_BLEND);

      // glFinish makes the GPU timer measure finished work before it is printed.
      if (timingEnabled) 
        {
         gl.glFinish();
         this.gpuTimer.endTimer();
         System.out.println(this.gpuTimer);
         System.out.println("----------------------------------");
        }
      // save current prev rect
      if (rectValid)
        {
         prevRectMinX = rectMinX;
         prevRectMinY = rectMinY;
         prevRectMaxX = rectMaxX;
         prevRectMaxY = rectMaxY;
        }
      // done, unhold scene (in order not to hold renderable object which may
      // happen to quit)
      this.scene = null;
     }


   // setup buffers before rendering a single alpha layer in a single pass
   private void prepareDepthPass(int pass)
     {
      // clear either by drawing a quad with the clear shader or by glClear
      gl.glDisable(GL.GL_ALPHA_TEST);
      // Blending and alpha/stencil tests are off so that the clear values and the depth written
      // into the colour channel are stored unmixed.
      gl.glDisable(GL.GL_BLEND);
      gl.glDisable(GL.GL_STENCIL_TEST);
      // enable writing into depth buffer
      gl.glDepthMask(true);
      gl.glColorMask(true, true, true, true);

      // use clear shader instead of glClear?
      if (useClearShader && useScreenRect && prevRectMinX != -1.0f)  // prevRectMinX is set after first run, so in first run it will be -1.0f
        {
         // savedDepthFunc is shared with renderDepthMap; each restores it right after its own use.
         gl.glGetIntegerv(GL.GL_DEPTH_FUNC,savedDepthFunc,0);
         gl.glEnable(GL.GL_DEPTH_TEST);
         // GL_ALWAYS with the depth test enabled makes the quad overwrite stored depth with the
         // shader's 0. With the depth test disabled, GL would not write depth at all.
         gl.glDepthFunc(GL.GL_ALWAYS);
         gl.glMatrixMode(GL.GL_PROJECTION); 
         gl.glPushMatrix();
         gl.glLoadIdentity();
         // The quad is drawn at z = -5, which lies between near 1 and far 10, so it is not
         // clipped. Its x/y are in window pixels, matching the rectangle coordinates.
         gl.glOrtho(0, viewWidth, 0, viewHeight, 1, 10);
         gl.glMatrixMode(GL.GL_MODELVIEW); 
         gl.glPushMatrix();
         gl.glLoadIdentity();
         clearShader.enable();

        drawScreenQuad();

         clearShader.disable();
         gl.glMatrixMode(GL.GL_PROJECTION); 
         gl.glPopMatrix();
         gl.glMatrixMode(GL.GL_MODELVIEW); 
         gl.glPopMatrix();
         gl.glDepthFunc(savedDepthFunc[0]);
        }
      else
        {
         // simple old glClear
         gl.glClearDepth(0f);
         gl.glClearColor(0, 0, 0, 0);
         gl.glClear(GL.GL_DEPTH_BUFFER_BIT | GL.GL_COLOR_BUFFER_BIT);
        }

     }

   private void drawScreenQuad()
     {
     
      // The full viewport is covered unless the screen rectangle is in use and valid.
      if (!useScreenRect || !rectValid || screenRectInts[0] < 0 || screenRectInts[1] < 0)
        {
         // draw screen quad
         gl.glBegin(gl.GL_QUADS);
         gl.glVertex4f(0,0,-5.0f,1);
         gl.glVertex4f(viewWidth,0,-5.0f,1);
         gl.glVertex4f(viewWidth,viewHeight,-5.0f,1);
         gl.glVertex4f(0,viewHeight,-5.0f,1);
         gl.glEnd();
        }
      else
        {
         // draw specified rectangle
         gl.glBegin(gl.GL_QUADS);
         gl.glVertex4f(rectMinX,rectMinY,-5.0f,1);
         gl.glVertex4f(rectMaxX,rectMinY,-5.0f,1);
         gl.glVertex4f(rectMaxX,rectMaxY,-5.0f,1);
         gl.glVertex4f(rectMinX,rectMaxY,-5.0f,1);
         gl.glEnd();
        }
     
     }
  
   private int[] savedDepthFunc = new int[1];
/*
 * draws scene using depth shader, i.e. writes depth into color buffer
 * with help of depth shader which gets depth value from primitive's depth 
 * coord automatically
*/
   private void renderDepthMap(int pass)
     {
      gl.glEnable(GL.GL_DEPTH_TEST);
      gl.glDepthMask(true);
      gl.glGetIntegerv(GL.GL_DEPTH_FUNC,savedDepthFunc,0);
      // The depth buffer is cleared to 0 and the shader discards every fragment not clearly nearer
      // than the stored layer, so GL_GREATER keeps the farthest surviving fragment. Each pass
      // therefore finds the next layer toward the viewer.
      gl.glDepthFunc(GL.GL_GREATER);
      if (timingEnabled)
         gpuTimer.startTimer(pass + " pass. 3.Render alpha layer's depth map");
      depthShader.enable();
      depthShader.setUniform("gammaDepthMap", depthMapUnits[readIndex]);
      // now render scene
      scene.renderScene(gl, false, true, false, 1.0f, false, depthShader, true);
      depthShader.disable();
      gl.glEnable(GL.GL_BLEND);
      gl.glEnable(GL.GL_TEXTURE_2D);
      // Restore the far clear depth for other users. prepareDepthPass sets 0 again before its own
      // glClear.
      gl.glClearDepth(1);  // FAR
      gl.glDepthFunc(savedDepthFunc[0]);
     }

   // Render current peeled layer to frame buffer or to screen
   private void renderPeelLayer()
     {
      gl.glDisable(GL.GL_ALPHA_TEST);
      gl.glEnable(GL.GL_BLEND);
      gl.glEnable(GL.GL_DEPTH_TEST);
      // GL_LESS keeps the nearest fragment of this layer in the colour pass.
      gl.glDepthFunc(GL.GL_LESS);
      gl.glDepthMask(true);
      gl.glEnable(GL.GL_COLOR_MATERIAL);
      gl.glEnable(GL.GL_LIGHTING);
      gl.glEnable(GL.GL_CULL_FACE);
      // bind the written peel texture to its texture unit
      gl.glActiveTexture(textureUnits[writeIndex]);
      gl.glEnable(GL.GL_TEXTURE_2D);
      gl.glBindTexture(GL.GL_TEXTURE_2D, peelTexIds[writeIndex]);
      gl.glTexParameterf(GL.GL_TEXTURE_2D,GL.GL_TEXTURE_MIN_FILTER, GL.GL_NEAREST);
      gl.glTexParameterf(GL.GL_TEXTURE_2D,GL.GL_TEXTURE_MAG_FILTER, GL.GL_NEAREST);
      // go back to texture unit #0
      gl.glActiveTexture(GL.GL_TEXTURE0);
      scene.renderScene(gl, false, true, true, 1.0f, false, peelShader, true);
     }

   /**
    * This creates a zero-filled depth texture of viewWidth×viewHeight floats on the first peeling
    * unit and leaves it bound there.
    */
   private int createEmptyTexture ()
     {
      int[] t = new int[1];
      gl.glGenTextures(1,t,0);
      int tempTexID = t[0];
      // select first peeling texture unit and bind new texture object
      gl.glActiveTexture(textureUnits[0]);
      gl.glEnable(GL.GL_TEXTURE_2D);
      gl.glBindTexture(GL.GL_TEXTURE_2D, tempTexID);
      // set texture filter parameters
      gl.glTexParameteri(GL.GL_TEXTURE_2D,GL.GL_TEXTURE_MAG_FILTER, GL.GL_NEAREST);
      gl.glTexParameteri(GL.GL_TEXTURE_2D,GL.GL_TEXTURE_MIN_FILTER, GL.GL_NEAREST);
      // allocate texture memory
      float[] empty = new float[viewWidth*viewHeight];
      gl.glTexImage2D(GL.GL_TEXTURE_2D, 
        0,  // level 
        GL.GL_DEPTH_COMPONENT,  // internal format 
        viewWidth, viewHeight, // width height 
        0,   // border
        GL.GL_DEPTH_COMPONENT,
        GL.GL_FLOAT,
        FloatBuffer.wrap(empty)
        );
      MesonGLGraphicMemory.tracker.putTexture2(gl, 0, viewWidth, viewHeight, 4, this.getClass());

      return tempTexID;
     }

   // Destroy shaders, buffers and framebuffer
   public void destroy (GL gl)
     {
      if (frameBuffer != null)
         frameBuffer.destroy(gl);
      if (depthShader != null) depthShader.release();
      if (clearShader != null) clearShader.release();
      if (queryIds != null) gl.glDeleteQueries(1, queryIds, 0);
      if (initialDepthTexId != null)
        {
         gl.glDeleteTextures(1, initialDepthTexId, 0);
         MesonGLGraphicMemory.tracker.delTexture(initialDepthTexId[0]);
        }
     }

/*
  *
  * Debug functions
  *
*/
   // Some means of debugging, though very genetic 
   // image is inverted vertically
   private void saveFrameBufferAsJpg(int tex, int pass)
     {
      int[] pix = frameBuffer.getPixels(tex);
      int w = frameBuffer.getWidth();
      int h = frameBuffer.getHeight();
      saveAsJPG(w, h, pix, frameBuffer.getTexID(tex), pass);
     }

   // image is inverted vertically
   private void saveTexturePixelsAsJpg(int tex, int pass)
     {
      int[] pix = new int[viewWidth*viewHeight];
      gl.glActiveTexture(GL.GL_TEXTURE0);
      gl.glEnable(GL.GL_TEXTURE_2D);
      gl.glBindTexture(GL.GL_TEXTURE_2D, peelTexIds[tex]);
      gl.glGetTexImage(GL.GL_TEXTURE_2D,0,GL.GL_RGBA,GL.GL_UNSIGNED_BYTE, IntBuffer.wrap(pix));
      saveAsJPG(viewWidth, viewHeight, pix, tex, pass);
     }

   // prints alpha texture's alpha component into file
   private void saveTextureFloatAsJpg(int tex, int pass)
     {
      int[] pix = new int[viewWidth*viewHeight];
      float[] pixf = new float[viewWidth*viewHeight];
      gl.glActiveTexture(GL.GL_TEXTURE0);
      gl.glEnable(GL.GL_TEXTURE_2D);
      gl.glBindTexture(GL.GL_TEXTURE_2D, peelTexIds[tex]);
      gl.glGetTexImage(GL.GL_TEXTURE_2D,0,GL.GL_ALPHA,GL.GL_FLOAT, FloatBuffer.wrap(pixf));
      int c;
      // cube the alpha values and store them as gray pixels
      for(int j = 0; j < pix.length; j++)
        {
         // Cubing darkens low alpha, for example 0.5 gives 0.125, which becomes grey 31.
         pixf[j] = pixf[j]*pixf[j]*pixf[j];
         c=(int)(pixf[j]*255);
         pix[j] = 0xff000000|(c<<16)|(c<<8)|c;
        }
      saveAsJPG(viewWidth, viewHeight, pix, tex, pass);
     }

   // Saves pixels as a JPEG file named after texture ID and pass
   public static void saveAsJPG (int w, int h, int[] pixels, int texID, int pass)
     {
      // Pixels are read row-major with stride w. Errors are printed, not thrown, and the file goes
      // into the working directory.
      BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
      im.setRGB(0, 0, w, h, pixels, 0, w);
      byte[] bytes = ImageEncoder.encode(im, 95, 1092, 1.0f);
      try
        {
         FileOutputStream f = new FileOutputStream("TEXTURE_" + texID + "-" + pass + ".JPG");
         f.write(bytes);
         f.close();
        }
      catch (java.lang.Exception e)
        {
         e.printStackTrace(System.out);
        }
     }

   // print depth buffer
   private void printDepthRow (String title)
     {
      float[] f = new float[viewWidth*viewHeight];
      gl.glTexParameteri(GL.GL_TEXTURE_2D,GL.GL_TEXTURE_MAG_FILTER, GL.GL_NEAREST);
      gl.glTexParameteri(GL.GL_TEXTURE_2D,GL.GL_TEXTURE_MIN_FILTER, GL.GL_NEAREST);
      gl.glGetTexImage(GL.GL_TEXTURE_2D,0,GL.GL_DEPTH_COMPONENT,GL.GL_FLOAT, FloatBuffer.wrap(f));
      System.out.println(title);
      for(int j = 0; j < viewWidth; j+=10)
        {
         // Samples every tenth column of the middle row.
         System.out.print(f[(viewHeight/2)*viewWidth+j] +" ");
         if (j != 0 && j % 8 == 0) System.out.println();
        }
      System.out.println();
     }

   // print alpha row
   private void printAlphaRow (String title)
     {
      float[] f = new float[viewWidth*viewHeight];
      gl.glTexParameteri(GL.GL_TEXTURE_2D,GL.GL_TEXTURE_MAG_FILTER, GL.GL_NEAREST);
      gl.glTexParameteri(GL.GL_TEXTURE_2D,GL.GL_TEXTURE_MIN_FILTER, GL.GL_NEAREST);
      gl.glGetTexImage(GL.GL_TEXTURE_2D,0, GL.GL_ALPHA, GL.GL_FLOAT, FloatBuffer.wrap(f));
      System.out.println(title);
      for(int j = 0; j < viewWidth; j+=10)
        {
         System.out.print(f[(viewHeight/2)*viewWidth+j] +" ");
         if (j != 0 && j % 8 == 0) System.out.println();
        }
      System.out.println();
     }

   // dump depth buffer between these coordinates
   private void printDepthMap (String title, float blank)
     {
      float[] f = new float[viewWidth*viewHeight];
      gl.glGetTexImage(gl.GL_TEXTURE_2D,0,gl.GL_LUMINANCE,gl.GL_FLOAT, FloatBuffer.wrap(f));
      System.out.println(title);
      for(int i = 200; i < viewHeight-200; i+=15)
        {
         for(int j = 200; j < viewWidth-200; j+=10)
            if (f[(viewHeight-1-i)*viewWidth+j] != blank) System.out.print("*");
            else System.out.print(".");
         System.out.println();
        }
     }

   // print max or min positive value of the alpha texture and its neighbourhood
   private void printExtremum (String title, boolean findmax)
     {
      readbackBuffer = new float[viewWidth*viewHeight];
      gl.glGetTexImage(gl.GL_TEXTURE_2D,0,gl.GL_ALPHA,gl.GL_FLOAT,FloatBuffer.wrap(readbackBuffer));
      float max=Float.MAX_VALUE*-1, min=Float.MAX_VALUE;
      for(int i = 0; i < viewHeight; i++)
        {
         for(int j = 0; j < viewWidth; j++)
           {
            if (findmax)
              {
               // Only positive values count. If none is found, the peak position stays from the
               // previous call.
               if (readbackBuffer[viewWidth*i+j] > 0 && readbackBuffer[viewWidth*i+j] > max)
                 {
                  max = readbackBuffer[viewWidth*i+j];
                  peakRow = i; peakColumn = j;
                 }
              }
            else
              {
               if (readbackBuffer[viewWidth*i+j] > 0 && readbackBuffer[viewWidth*i+j] < min)
                 {
                  min = readbackBuffer[viewWidth*i+j];
                  peakRow = i; peakColumn = j;
                 }
              }
           }
        }
      System.out.println(title);
      if (findmax) System.out.println("maxI="+peakRow+" maxJ="+peakColumn+" max="+max);
      else System.out.println("minI="+peakRow+" minJ="+peakColumn+" min="+min);
      // Prints a 5-row by 7-column block around the peak, top row first.
      for(int i = peakRow + 2; i >= peakRow - 2; i--)
        {
         for(int j = peakColumn - 3; j <= peakColumn + 3; j++)
           {
            System.out.print(readbackBuffer[i*viewWidth+j] + " ");
           }
         System.out.println();
        }
     }

   }
