/*
 * Wraps the GL context of a drawable for 2D drawing on behalf of a MesonGLApplet. saveGLstate
 * pushes the attribute groups it changes and turns off tests, lighting, blending and texturing. It
 * also pushes identity projection and modelview matrices, with an orthographic projection in pixel
 * units that can be rotated about the screen centre. restoreGLstate pops all of these, so each
 * save needs exactly one matching restore on the same context. drawRect draws a quad at z = -5,
 * inside the depth range of that projection.
 */
package com.brivorio.meson.gl;

import javax.media.opengl.GL;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLCanvas;

public class MesonGL2DCanvas {
    protected MesonGLApplet app;
    protected GLAutoDrawable drawable;
    protected GLCanvas canvas;
    /**
     * Taken once from the drawable in the constructor; every state call and getGL use this object.
     */
    protected GL gl;

    public MesonGL2DCanvas(MesonGLApplet app, GLAutoDrawable drawable, GLCanvas canvas) {
        this.app = app;
        this.drawable = drawable;
        this.canvas = canvas;
        gl = drawable.getGL();
    }
    
    /** Saves the GL state so we can draw a frame.  Leaves us in model mode, with an orthographic
     * screen projection. */
    public void saveGLstate(int width, int height) {
        // Zero twist means no rotation.
        saveGLstate(width,height,0);
    }

    public void saveGLstate(int width, int height, double twist) {
        // push only the attribute groups that are changed here
        gl.glPushAttrib(GL.GL_COLOR_BUFFER_BIT | GL.GL_CURRENT_BIT | GL.GL_DEPTH_BUFFER_BIT | GL.GL_ENABLE_BIT | 
                        GL.GL_LIGHTING_BIT | GL.GL_LINE_BIT | GL.GL_POLYGON_BIT | GL.GL_SCISSOR_BIT | 
                        GL.GL_STENCIL_BUFFER_BIT | GL.GL_TEXTURE_BIT | GL.GL_VIEWPORT_BIT);

        // With these tests, blending and texturing off, each fragment drawn reaches the colour
        // buffer unchanged.
        gl.glDisable(GL.GL_STENCIL_TEST);
        gl.glDisable(GL.GL_SCISSOR_TEST);
        gl.glDisable(GL.GL_DEPTH_TEST);
        gl.glDisable(GL.GL_ALPHA_TEST);

        gl.glDisable(GL.GL_COLOR_MATERIAL);
        gl.glDisable(GL.GL_LIGHTING);
        gl.glDisable(GL.GL_BLEND);

        gl.glDisable(GL.GL_TEXTURE_2D);
        
        gl.glShadeModel(GL.GL_FLAT); 
        gl.glColorMask(true,true,true,true);
        
        // prepare orthographic projection
        gl.glMatrixMode(GL.GL_PROJECTION);
        gl.glPushMatrix();
        gl.glLoadIdentity();
        // One unit per pixel with the origin at the bottom left; near 1 and far 10 keep eye-space
        // z from -1 to -10 visible.
        gl.glOrtho( 0.0f, width, 0.0f, height, 1.0f, 10.0f );
        if (twist != 0) {
            // Rotates by twist degrees about the screen centre, for example (320,240) on a 640x480
            // screen; width/2 is integer division.
            gl.glTranslated(width/2,height/2,0);
            gl.glRotated(twist,0,0,1);
            gl.glTranslated(-width/2,-height/2,0);
        }
        gl.glMatrixMode( GL.GL_MODELVIEW );
        gl.glPushMatrix();
        gl.glLoadIdentity();
    }
    
    public void restoreGLstate() {
        // Attributes are popped first, then both matrices, leaving modelview as the current mode.
        gl.glPopAttrib();               // pop states
        gl.glMatrixMode( GL.GL_PROJECTION ); 
        gl.glPopMatrix();
        gl.glMatrixMode( GL.GL_MODELVIEW );
        gl.glPopMatrix();
    }
    
    protected void drawRect(GL gl, int x0, int y0, int w, int h) {
        gl.glBegin( GL.GL_QUADS );                         // Ok, lets draw a quad
            // z = -5 lies inside the -1 to -10 range of the saved projection, so the quad is not
            // clipped.
            gl.glVertex4f(x0,y0,-5,1);
            gl.glVertex4f(x0+w,y0,-5,1);
            gl.glVertex4f(x0+w,y0+h,-5,1);
            gl.glVertex4f(x0,y0+h,-5,1);
        gl.glEnd();
    }

    // Ask the app for a repaint.
    protected void repaint() {
        app.pleaseRepaint();
    }
    
    public GL getGL() {
        return gl;
    }
}
