/*
 * Draws a screen-wide glow and a blurred copy of the back buffer using OpenGL fragment shaders.
 * renderGlow fills the stencil-masked screen with a radial Gaussian. Its alpha comes from a grey
 * texture that is precomputed on the CPU by error-diffusion dithering, or from the shader itself
 * when DITHERED_TEXTURE is false. blurReflection copies the back buffer into a texture through
 * savePixelBuffer and redraws it through a nine-tap averaging shader. bufferWidth, bufferHeight
 * and sizeChanged are shared by these three methods and decide when shaders are reloaded and
 * textures rebuilt. getPixels, getTexPixels and saveAsJPG read results back for export.
 */
package com.brivorio.meson.gl;

import java.nio.IntBuffer;

import javax.media.opengl.GL;
import javax.media.opengl.GLAutoDrawable;

public class MesonGLGlowDither {
    /**
     * Global switch read in each renderGlow call. True samples the precomputed dithered texture;
     * false evaluates the Gaussian per fragment in the shader. The dither texture is still rebuilt
     * either way.
     */
    public static boolean DITHERED_TEXTURE=true;
    /**
     * When true, the constructor creates a GPU timer and savePixelBuffer prints and times its
     * copy; otherwise gpuTimer stays null.
     */
    private boolean profilingEnabled=false;

    // blur reflection    
    private float blurRadius = 3.0f; // in pixels        
    /**
     * With a rectangle texture, gl_FragCoord.xy addresses texels directly in pixels, so the dither
     * texture needs no coordinate scaling. The shader's gaussian matches gaussianWeight on the
     * CPU: INTENSITY times exp(-dx²·1.5/RX² - dy²·1.5/RY²). The output colour is multiplied by
     * alpha, so RED, GREEN and BLUE scale with the glow's strength.
     */
    String glowShaderSource = "    #extension GL_ARB_texture_rectangle : enable                               \n" +
    "    #define VERTEX_SHADER NONE                                                 \n" +
    "    uniform float INTENSITY;                                                   \n" +
    "    uniform float X0;                                                          \n" +
    "    uniform float Y0;                                                          \n" +
    "    uniform float RED;                                                         \n" +
    "    uniform float GREEN;                                                       \n" +
    "    uniform float BLUE;                                                        \n" +
    "    uniform float RADIUS_X;                                                    \n" +
    "    uniform float RADIUS_Y;                                                    \n" +
    "    uniform bool useDitheredTexture;                                           \n" +
    "    uniform sampler2DRect ditheredTexture;                                     \n" +
    "    float gaussian( vec2 screenCoord )                                         \n" +
    "    {                                                                          \n" +
    "        float s2x = RADIUS_X*RADIUS_X/1.5;                                     \n" +
    "        float s2y = RADIUS_Y*RADIUS_Y/1.5;                                     \n" +
    "        float dx = screenCoord.x-X0;                                           \n" +
    "        float dy = screenCoord.y-Y0;                                           \n" +
    "        return INTENSITY*exp( -dx*dx/s2x-dy*dy/s2y );                          \n" +
    "    }                                                                          \n" +
    "    void main ()                                                               \n" +
    "    {                                                                          \n" +
    "        float alpha;                                                           \n" +
    "        if ( useDitheredTexture )                                              \n" +
    "           alpha = texture2DRect(ditheredTexture,gl_FragCoord.xy).x;           \n" +
    "        else                                                                   \n" +
    "           alpha = gaussian( gl_FragCoord.xy );                                \n" +
    "        gl_FragColor = vec4( alpha*RED, alpha*GREEN, alpha*BLUE, alpha);       \n" +
    "    }                                                                          \n";
    
    /**
     * stepX, stepY, stepXB and stepYB are preprocessor defines, not uniforms; the constructor and
     * blurReflection add them. Multiplying gl_FragCoord by stepX and stepY maps pixel positions
     * into 0..1 texture space. The nine samples are the pixel itself, its four diagonal neighbours
     * one pixel away, and four axis samples blurRadius pixels away, all weighted equally. For
     * width 800, stepX is 0.00125 and stepXB is 0.00375.
     */
    String blurShaderSource = "    #define VERTEX_SHADER NONE                                                 \n" +
        "    uniform sampler2D tex;                                                     \n" +
        "    void main ()                                                               \n" +
        "    {                                                                          \n" +
        "        vec2 screenCoord = vec2(gl_FragCoord.x*stepX, gl_FragCoord.y*stepY) ;  \n" +
        "        vec4 reflectionColor = texture2D( tex, screenCoord);                   \n" +
        "        reflectionColor += texture2D( tex, screenCoord+vec2(stepX,-stepY));    \n" +
        "        reflectionColor += texture2D( tex, screenCoord+vec2(-stepX,stepY));    \n" +
        "        reflectionColor += texture2D( tex, screenCoord+vec2(stepX,stepY));     \n" +
        "        reflectionColor += texture2D( tex, screenCoord+vec2(-stepX,-stepY));   \n" +
        "        reflectionColor += texture2D( tex, screenCoord+vec2(0.0,stepYB));      \n" +
        "        reflectionColor += texture2D( tex, screenCoord+vec2(0.0,-stepYB));     \n" +
        "        reflectionColor += texture2D( tex, screenCoord+vec2(stepXB,0.0));      \n" +
        "        reflectionColor += texture2D( tex, screenCoord+vec2(-stepXB,0.0));     \n" +
        "        reflectionColor /= 9.0;                                                \n" +
        "        gl_FragColor = reflectionColor;                                        \n" +
        "    }                                                                          \n";
    
    /**
     * Glow parameters sent to the shader as uniforms. Center, intensity and radii also feed
     * gaussianWeight when the dither texture is built.
     */
    private float glowCenterX, glowCenterY, glowIntensity, 
                  glowRadiusX, glowRadiusY;
    private float glowRed, glowGreen, glowBlue;
    /**
     * Pair of 2D textures holding back-buffer copies; blurReflection fills and draws index 1. An
     * id of 0 in slot 0 means no pair has been generated yet.
     */
    private int[] glowTexIds = new int[2]; 
    /**
     * Rectangle texture holding the dithered glow alpha; it is 0 until updateDitherTexture first
     * runs.
     */
    private int[] ditherTexId = new int[1];
    
    /**
     * Size the shaders and textures were last built for. It starts at 0, so the first call with a
     * real size counts as a change.
     */
    private int bufferWidth, bufferHeight;
    /**
     * Set when a size change is detected, so later calls that find bufferWidth and bufferHeight
     * already updated still rebuild their own resources.
     */
    private boolean sizeChanged;
    
    private MesonGLShaders glowShader;
    private MesonGLShaders blurShader;
    private MesonGL_GPUTimer gpuTimer;
    
    /**
     * Compiles both shaders for the given viewport; renderGlow and blurReflection recompile them
     * with new defines when the size changes. Casting to float makes each define a float literal,
     * so 640 becomes 640.0.
     */
    public MesonGLGlowDither(GLAutoDrawable drawable, 
                             int width, int height) {
        glowShader = new MesonGLShaders(drawable); 
        glowShader.setFragmentShaderText(glowShaderSource);        
        glowShader.addPreprocStatement("#define VIEWPORT_WIDTH "+(float)width);
        glowShader.addPreprocStatement("#define VIEWPORT_HEIGHT "+(float)height);
        glowShader.load();
        glowShader.disable();

        blurShader = new MesonGLShaders(drawable); 
        blurShader.setFragmentShaderText(blurShaderSource);        
        blurShader.addPreprocStatement("#define VIEWPORT_WIDTH "+(float)width);
        blurShader.addPreprocStatement("#define VIEWPORT_HEIGHT "+(float)height);
        blurShader.addPreprocStatement("#define stepX "+1.0f/width);
        blurShader.addPreprocStatement("#define stepY "+1.0f/height);
        blurShader.addPreprocStatement("#define stepXB "+blurRadius/width);
        blurShader.addPreprocStatement("#define stepYB "+blurRadius/height);
        blurShader.load();                
        glowShader.disable();        
        
        if ( profilingEnabled )
            this.gpuTimer = new MesonGL_GPUTimer(drawable.getGL());
    }
    
    /**
     * Until setGlowCenter is called, renderGlow places the center at the middle of the viewport on
     * every call.
     */
    private boolean centerSet = false;
    /**
     * Marks the dither texture as stale. The setters OR into it so an earlier change is not lost,
     * and only updateDitherTexture clears it.
     */
    private boolean paramsChanged;
    public void setGlowCenter( float x, float y ) {
        paramsChanged = paramsChanged || 
            glowCenterX!=x || glowCenterY != y;
        glowCenterX = x;
        glowCenterY = y; 
        this.centerSet = true;
    }

    public void setGlowIntRadius( float intensity, float radiusX, float radiusY ) {
        paramsChanged = paramsChanged || 
            glowIntensity!=intensity || glowRadiusX != radiusX
                   || glowRadiusY != radiusY;
        glowIntensity = intensity;
        glowRadiusX = radiusX;  
        glowRadiusY = radiusY; 
    }

    /**
     * Colour is not compared with the old value because it reaches the shader only as uniforms and
     * never enters the dither texture.
     */
    public void setGlowColor( float red, float green, float blue ) {
        glowRed = red;
        glowGreen = green;
        glowBlue = blue;
    }    

    /**
     * Changing the quantization step alters every dithered level, so the texture must be rebuilt.
     */
    public void setGlowDegradeFactor( float factor ) {
        paramsChanged = paramsChanged || degradeFactor != factor;
        degradeFactor = factor;
    }
    
    /**
     * Draws one screen-sized quad with the glow shader wherever the stencil's lowest bit is 1,
     * leaving other pixels untouched. Before returning, it pops the projection and modelview
     * matrices, turns depth test and depth writes back on, and disables the stencil test; blending
     * stays enabled.
     */
    public void renderGlow( GL gl, int width, int height ) {
        // Cleared on each call so a size change is reported only by the call that detects it.
        sizeChanged = false;
        
        if ( !centerSet ) { 
            // Integer division: a width of 801 gives a center x of 400.
            glowCenterX = width/2;
            glowCenterY = height/2; 
        }
        // Reloads the shader only on a size change. The new size is stored before
        // updateDitherTexture runs, because that method sizes its arrays from bufferWidth and
        // bufferHeight.
        if ( width!=bufferWidth || height != bufferHeight ) {
            String[] preproc = {
                "#define VIEWPORT_WIDTH "+(float)width,
                "#define VIEWPORT_HEIGHT "+(float)height
            };
            
            glowShader.reloadShader(preproc);
            this.bufferWidth = width;
            this.bufferHeight = height;
            sizeChanged = true;
        }
    
        // The texture is rebuilt on a parameter or size change, and on the first call while its id
        // is still 0.
        if ( paramsChanged || sizeChanged || ditherTexId[0]==0 )
            updateDitherTexture( gl, ditherTexId );
    
        gl.glEnable(GL.GL_STENCIL_TEST);
        // Passes only where stencil bit 0 is set; KEEP in all three cases leaves the stencil
        // unchanged.
        gl.glStencilFunc(GL.GL_EQUAL, 0x1, 0x1);
        gl.glStencilOp(GL.GL_KEEP, GL.GL_KEEP, GL.GL_KEEP);
    
        
        gl.glShadeModel(GL.GL_FLAT);        
        gl.glColorMask(true, true, true, true);

        // setup orthogonal projection
        gl.glMatrixMode(GL.GL_PROJECTION);
        gl.glPushMatrix();
        gl.glLoadIdentity();
        // Maps x and y directly to pixels; near 1 and far 1000 accept eye-space z between -1 and
        // -1000.
        gl.glOrtho(0, width, 0, height, 1, 1000);
            
        gl.glMatrixMode(GL.GL_MODELVIEW);
        gl.glPushMatrix();
        gl.glLoadIdentity();
        
        // With depth test and depth writes off, the full-screen quad is neither hidden by scene
        // depth nor overwrites it.
        gl.glDisable(GL.GL_DEPTH_TEST);
        gl.glDepthMask(false);
        
        gl.glEnable(GL.GL_BLEND);
        
        glowShader.enable();
        glowShader.setUniform("X0", glowCenterX);
        glowShader.setUniform("Y0", glowCenterY);
        glowShader.setUniform("INTENSITY", glowIntensity);
        glowShader.setUniform("RADIUS_X", glowRadiusX);
        glowShader.setUniform("RADIUS_Y", glowRadiusY);
        glowShader.setUniform("RED", glowRed);
        glowShader.setUniform("GREEN", glowGreen);
        glowShader.setUniform("BLUE", glowBlue);
        // NEAREST filtering keeps each dithered texel's quantized value instead of mixing it with
        // neighbours.
        if ( DITHERED_TEXTURE ) {
            gl.glActiveTexture(GL.GL_TEXTURE0);        
            gl.glEnable(GL.GL_TEXTURE_2D);
            gl.glBindTexture(GL.GL_TEXTURE_RECTANGLE_ARB, ditherTexId[0]);
            gl.glTexParameteri(GL.GL_TEXTURE_RECTANGLE_ARB, GL.GL_TEXTURE_MAG_FILTER, GL.GL_NEAREST);
            gl.glTexParameteri(GL.GL_TEXTURE_RECTANGLE_ARB, GL.GL_TEXTURE_MIN_FILTER, GL.GL_NEAREST);
            gl.glTexParameterf(GL.GL_TEXTURE_RECTANGLE_ARB, GL.GL_TEXTURE_WRAP_S, GL.GL_CLAMP_TO_EDGE);
            gl.glTexParameterf(GL.GL_TEXTURE_RECTANGLE_ARB, GL.GL_TEXTURE_WRAP_T, GL.GL_CLAMP_TO_EDGE);

            glowShader.setUniform("ditheredTexture", 0); 
            glowShader.setUniform("useDitheredTexture", 1);
        } else 
            glowShader.setUniform("useDitheredTexture", 0);
        
        // The quad is drawn at eye-space z -999, just inside the far plane of 1000.
        float z = 999; // 999 is the max z value of the camera.
        this.drawQuad( gl, 0, 0, width, height, z );

        glowShader.disable();

        gl.glMatrixMode(GL.GL_PROJECTION);
        gl.glPopMatrix();
                
        // restore modelview matrix
        gl.glMatrixMode(GL.GL_MODELVIEW);
        gl.glPopMatrix();
        
        gl.glEnable(GL.GL_DEPTH_TEST);
        gl.glDepthMask(true);
        gl.glDisable(GL.GL_STENCIL_TEST);            
    }

    /**
     * Texture coordinates are given in pixels (0..w, 0..h), the range rectangle textures expect.
     * The vertex z is negated, so a positive depth argument places the quad in front of the eye.
     */
    protected void drawQuad(GL gl, int x, int y, int w, int h, float z) {
        gl.glBegin(GL.GL_QUADS);
        gl.glTexCoord2i( 0, 0 );
        gl.glVertex4f( x, y, -z, 1 );        
        gl.glTexCoord2i( w, 0 );
        gl.glVertex4f( x+w, y, -z, 1 );
        gl.glTexCoord2i( w, h );
        gl.glVertex4f( x+w, y+h, -z, 1 );
        gl.glTexCoord2i( 0, h );
        gl.glVertex4f( x, y+h, -z, 1 );
        gl.glEnd();
    }
    
    /**
     * Copies the lower-left width×height region of bufferID into glowTexIds[texIndex] as RGBA. The
     * texture must be bound before glCopyTexImage2D and before the tracker call, which reads the
     * current 2D binding to find the id to record.
     */
    public void savePixelBuffer( GL gl, int width, int height, int bufferID, int texIndex ) {
        if ( profilingEnabled ) {
            System.out.println(gpuTimer);
            gpuTimer.startTimer("CopyTex");
        }
        
        // copy color buffer to texture
        gl.glReadBuffer(bufferID);                  
            
        gl.glActiveTexture(GL.GL_TEXTURE0);        
        gl.glEnable(GL.GL_TEXTURE_2D);
        gl.glBindTexture(GL.GL_TEXTURE_2D, glowTexIds[texIndex]);
    
        // On a size change, both textures are deleted and regenerated together. The new id for
        // texIndex is then bound again, since deleting a bound texture drops the binding.
        if ( width!=bufferWidth || height != bufferHeight 
                 || sizeChanged) {
            // An id of 0 in slot 0 means no pair exists yet, so there is nothing to delete or
            // untrack.
            if ( glowTexIds[0]!=0 ) {
                gl.glDeleteTextures( 2, glowTexIds, 0);
                MesonGLGraphicMemory.tracker.delTexture(glowTexIds[0]);
                MesonGLGraphicMemory.tracker.delTexture(glowTexIds[1]);
            }
            
            gl.glGenTextures(2, glowTexIds, 0);            
            this.bufferWidth = width;
            this.bufferHeight = height;             
            gl.glBindTexture(GL.GL_TEXTURE_2D, glowTexIds[texIndex]);
        }
        
        gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_NEAREST);
        gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_NEAREST);
        gl.glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, GL.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, GL.GL_CLAMP_TO_EDGE);
    
        // The copy also reallocates the texture storage at the given size, so the texture always
        // matches the last copy.
        gl.glCopyTexImage2D(GL.GL_TEXTURE_2D, 0, GL.GL_RGBA, 0, 0, 
            width, height, 0);
        // Recorded at level 0 with 4 bytes per texel, replacing any earlier entry for the same id.
        MesonGLGraphicMemory.tracker.putTexture2(gl, 0, width, height, 4, getClass());
        
        if ( profilingEnabled )
            gpuTimer.endTimer();
    }
    
    /**
     * Captures the back buffer into glowTexIds[1], then draws it back over the whole viewport
     * through the blur shader, so each covered pixel becomes the average of its nine samples.
     * Stencil, blend and alpha test are enabled with whatever functions are currently set.
     * Afterwards the matrices are restored, and depth test, depth writes and smooth shading are
     * turned back on.
     */
    public void blurReflection( GL gl, int width, int height ) {
        // After the reload this method stores the new size itself, so savePixelBuffer would see
        // equal sizes. Setting sizeChanged makes it rebuild its textures anyway.
        if ( width!=bufferWidth || height != bufferHeight || sizeChanged ) {
            String[] preproc = {
                "#define VIEWPORT_WIDTH "+(float)width,
                "#define VIEWPORT_HEIGHT "+(float)height,
                "#define stepX "+1.0f/width,
                "#define stepY "+1.0f/height,
                "#define stepXB "+blurRadius/width,
                "#define stepYB "+blurRadius/height
            };                
            blurShader.reloadShader(preproc);
            this.bufferWidth = width;
            this.bufferHeight = height;
            sizeChanged = true;
        }
        
        // Index 1 is the texture that is bound and sampled below.
        savePixelBuffer( gl, width, height, MesonGLApplet.BACK_BUFFER, 1 );

        gl.glShadeModel(GL.GL_FLAT);
        gl.glEnable(GL.GL_STENCIL_TEST);
        gl.glEnable(GL.GL_BLEND);
        gl.glEnable(GL.GL_ALPHA_TEST);

        gl.glColorMask(true, true, true, true);
        gl.glDepthMask(false);
        
        gl.glMatrixMode(GL.GL_PROJECTION);
        gl.glPushMatrix();
        gl.glLoadIdentity();
        gl.glOrtho(0, width, 0, height, 1, 1000);
            
        gl.glMatrixMode(GL.GL_MODELVIEW);
        gl.glPushMatrix();
        gl.glLoadIdentity();
        
        gl.glDisable(GL.GL_DEPTH_TEST);
        float z = 999; // 999 is the max z value of the camera.        

        gl.glActiveTexture(GL.GL_TEXTURE0);        
        gl.glEnable(GL.GL_TEXTURE_2D);
        gl.glBindTexture(GL.GL_TEXTURE_2D, glowTexIds[1]);
    
        gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_NEAREST);
        gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_NEAREST);
        gl.glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, GL.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, GL.GL_CLAMP_TO_EDGE);

        // copy to back buffer
        gl.glColor4f( 1, 1, 1, 1);
        gl.glDisable(GL.GL_COLOR_MATERIAL);
        gl.glDisable(GL.GL_LIGHTING);
        blurShader.enable();
        // Sampler tex reads texture unit 0, where glowTexIds[1] was just bound.
        blurShader.setUniform("tex", 0);        
        drawQuad( gl, 0, 0, width, height, z );
        blurShader.disable();

        gl.glMatrixMode(GL.GL_PROJECTION);
        gl.glPopMatrix();
                
        // restore modelview matrix
        gl.glMatrixMode(GL.GL_MODELVIEW);
        gl.glPopMatrix();                
        
        gl.glEnable(GL.GL_DEPTH_TEST);
        gl.glDepthMask(true);
        
        gl.glShadeModel(GL.GL_SMOOTH);
        // Cleared here; renderGlow clears it again at its start.
        sizeChanged = false;
    }
    
    /**
     * Reads the back buffer into a row-major int array with row 0 at the top. The current read
     * buffer is saved and restored, so the caller's selection is unchanged.
     */
    public int[] getPixels( GL gl, int width, int height  ) {
        int[] pix = new int[width*height];

        int[] saveReadBuffer = new int[1];
        gl.glGetIntegerv( GL.GL_READ_BUFFER, saveReadBuffer, 0 );
        gl.glReadBuffer(MesonGLApplet.BACK_BUFFER);
        gl.glReadPixels(0,0,width,height,GL.GL_RGBA, GL.GL_UNSIGNED_BYTE, IntBuffer.wrap(pix));
        gl.glReadBuffer( saveReadBuffer[0] );

        // flip
        int[] temp = new int[width];
        // glReadPixels returns rows bottom-up, so swapping row y with row height-y-1 flips the
        // image. For height 5, rows 0 and 4 swap, rows 1 and 3 swap, and row 2 stays.
        for( int y=0; y<height/2; ++y ) {
            System.arraycopy( pix, y*width, temp, 0, width );
            System.arraycopy( pix, (height-y-1)*width, pix, y*width, width );
            System.arraycopy( temp, 0, pix, (height-y-1)*width, width );
        }
        
        // swap red and blue
        for ( int i=0; i<pix.length; ++i ) {
            // Keeps bits 24-31 and 8-15 and exchanges the bytes at 16-23 and 0-7, so 0x11223344
            // becomes 0x11443322. Zero pixels are skipped because the swap would leave them zero.
            int q = pix[i];
            if ( q != 0 )
                pix[i] = (q&0xff00ff00) | ((q&0xff0000)>>16) | ((q&0xff)<<16);
        }        
        return MesonGLApplet.fixEndian( pix, true );
    }

    /**
     * Reads level 0 of glowTexIds[tex], then flips it and swaps red and blue as getPixels does.
     * width and height must match the texture's size, since glGetTexImage writes the whole level
     * into pix.
     */
    public int[] getTexPixels( GL gl, int width, int height, int tex  ) {
        int[] pix = new int[width*height];

        gl.glActiveTexture(GL.GL_TEXTURE0);        
        gl.glEnable(GL.GL_TEXTURE_2D);
        gl.glBindTexture(GL.GL_TEXTURE_2D, glowTexIds[tex]);
    
        gl.glGetTexImage( GL.GL_TEXTURE_2D, 0, GL.GL_RGBA, GL.GL_UNSIGNED_BYTE, IntBuffer.wrap(pix));

        // flip
        int[] temp = new int[width];
        for( int y=0; y<height/2; ++y ) {
            System.arraycopy( pix, y*width, temp, 0, width );
            System.arraycopy( pix, (height-y-1)*width, pix, y*width, width );
            System.arraycopy( temp, 0, pix, (height-y-1)*width, width );
        }
        
        // swap red and blue
        for ( int i=0; i<pix.length; ++i ) {
            int q = pix[i];
            if ( q != 0 )
                pix[i] = (q&0xff00ff00) | ((q&0xff0000)>>16) | ((q&0xff)<<16);
        }        
        return MesonGLApplet.fixEndian( pix, true );
    }
    
    // quantization step of the dithered glow
    private float degradeFactor = 2.5f;
    /**
     * Error-diffusion weights for the right, down-right and down neighbours. They sum to 1, so
     * each pixel's whole quantization error is passed on.
     */
    private final float ditherErrorRight =.4375f;
    private final float ditherErrorDownRight=.1875f;
    private final float ditherErrorDown=.375f;

    /**
     * Set by updateDitherTexture before its loop. Each equals 1.5/radius², matching the shader's
     * 1/(radius²/1.5).
     */
    private float gaussianCoefX, gaussianCoefY;
    
    // assume all parameters are set properly before calling this 
    private float gaussianWeight( int x, int y ) {
        float dx = x-glowCenterX;
        float dy = y-glowCenterY;
        return (float) Math.exp( -dx*dx*gaussianCoefX-dy*dy*gaussianCoefY );
    }
    
    // dither the float array and store in texture
    // the float values represent weights between alpha = 0 and 1, but
    // they are quantized to 255.  
    private void updateDitherTexture( GL gl, int[] texID  ) {
        // The old texture is deleted and untracked first, since a new id is generated below.
        if ( texID[0]!=0 ) {
            gl.glDeleteTextures(1, texID, 0);
            MesonGLGraphicMemory.tracker.delTexture(texID[0]);
        }
        
        int w = bufferWidth;
        int h = bufferHeight;
        float[] alpha = new float[w*h];
        int[] pix = new int[w*h];
        
        float d = degradeFactor; // divisor is also the ditherFactor
        float inv_d = 1.0f/degradeFactor;
        this.gaussianCoefX = 1.0f/(glowRadiusX*glowRadiusX/1.5f);
        this.gaussianCoefY = 1.0f/(glowRadiusY*glowRadiusY/1.5f);
        int h1 = h-1, w1=w-1;
        int l;
        float a, b, error;
        
        // The loops stop one short of h and w so the right and down neighbours written below stay
        // inside the array. The last row and column keep pix value 0, and so alpha 0.
        for ( int y=0; y<h1; ++y ) {
            for ( int x=0; x<w1; ++x ) {
                // Target alpha on the 0..255 scale, plus the error already pushed to this pixel.
                a = glowIntensity*gaussianWeight(x,y)*255f + alpha[y*w+x];
                // Rounds a/d to the nearest level, then steps one level up if a/d lies above it
                // and l is positive, otherwise one level down. For a = 100 and d = 2.5: a/d = 40
                // and l = 40, which is not above, so l = 39, b = 97.5 and error = 2.5. For a =
                // 101: a/d = 40.4 and l = 40, which is above, so l = 41, b = 102.5 and error =
                // -1.5.
                l = (int)(a*inv_d + .5f);
                if ( l>0 && a*inv_d > l )
                    l = l+1;
                else
                    l = l-1;
                
                b=l*d;
                error = a-b;
                int index = y*w+x;                
                // The quantized value replaces the accumulator before the error is spread to the
                // neighbours.
                alpha[index]=b;
                alpha[index+1] += ditherErrorRight*error;
                alpha[index+w+1] += ditherErrorDownRight*error;
                alpha[index+w] += ditherErrorDown*error;
                // Clamped to 0..255 because diffused error can push b out of range. The pixel is
                // written as opaque grey with equal channels, so the shader's .x read gets the
                // same value whatever the byte order.
                int c = (int)b;                
                if ( c<0 ) c=0;                
                if ( c>255 ) c=255;
                pix[y*w+x] = 0xff<<24 | c<<16 | c<<8 | c;
            }
        }
            
        gl.glGenTextures(1, texID, 0);
        gl.glActiveTexture(GL.GL_TEXTURE0);        
        gl.glEnable(GL.GL_TEXTURE_2D);
        gl.glBindTexture(GL.GL_TEXTURE_RECTANGLE_ARB, texID[0]);
        // NEAREST filtering and edge clamping keep each texel's quantized value when the texture
        // is sampled at exact pixel positions.
        gl.glTexParameteri(GL.GL_TEXTURE_RECTANGLE_ARB, GL.GL_TEXTURE_MAG_FILTER, GL.GL_NEAREST);
        gl.glTexParameteri(GL.GL_TEXTURE_RECTANGLE_ARB, GL.GL_TEXTURE_MIN_FILTER, GL.GL_NEAREST);
        gl.glTexParameterf(GL.GL_TEXTURE_RECTANGLE_ARB, GL.GL_TEXTURE_WRAP_S, GL.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL.GL_TEXTURE_RECTANGLE_ARB, GL.GL_TEXTURE_WRAP_T, GL.GL_CLAMP_TO_EDGE);
        gl.glTexImage2D( GL.GL_TEXTURE_RECTANGLE_ARB, 0, GL.GL_RGBA, w, 
            h, 0, GL.GL_BGRA, GL.GL_UNSIGNED_BYTE, 
            IntBuffer.wrap(pix));
        MesonGLGraphicMemory.tracker.putTexture2(gl, 0, w, h, 4, getClass());
        // Clearing here means the rebuilt texture reflects every change made through the setters
        // so far.
        paramsChanged = false;
    }
    
    /**
     * Wraps pixels as an ARGB image with w pixels per row, so pixels must hold at least w*h
     * values. The image is encoded with ImageEncoder and the bytes are written to filename. The
     * stream is closed even if writing fails, and any exception is printed to standard output
     * rather than thrown.
     */
    public static void saveAsJPG( int w, int h, int[] pixels, String filename ) {
        java.awt.image.BufferedImage im = 
            new java.awt.image.BufferedImage(w,h,java.awt.image.BufferedImage.TYPE_INT_ARGB);

        // set the image pixels to the frame buffer
        im.setRGB(0, 0, w, h, pixels, 0, w);
        byte[] bytes = com.brivorio.image.ImageEncoder.encode( im, 100, 1092, 1.0f );
        try {
            java.io.FileOutputStream f = new java.io.FileOutputStream(filename);
            try {
                f.write(bytes);
            } finally {
                f.close();
            }
        } catch (Exception e) {
            e.printStackTrace( System.out );
        }        
    }
}
