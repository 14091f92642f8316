package com.brivorio.meson.gl;

import com.brivorio.meson.FastVector;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

import javax.media.opengl.GL;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLCanvas;

/**
 * The overlay the projector puts over the applet's view. As a presenter overlay it only shows its
 * toolbar and hands every other mouse event on to the applet. As a whiteboard it also takes the
 * strokes drawn with the mouse (pen or eraser) and draws them over the view.
 */
public class MesonGLWhiteboard extends MesonGL2DCanvas implements MouseListener, MouseMotionListener {
    /** True when a whiteboard consumed the last mouse event, false when it passed it on. */
    public static boolean mouseEventHandled;

    /** With tracking, the projector keeps the highlighted rectangle inside its selection. */
    public boolean highlightTrackingEnabled;

    private boolean presenter;
    private MouseListener mouseForward;
    private MouseMotionListener motionForward;
    private MesonGLProjector projector;
    private MesonGLPresenterToolbar toolbar;
    private boolean autoHidden;
    private boolean pressHandled, strokeActive;
    /** Strokes as float[] {x0, y0, x1, y1, ...} in view pixels, y down. */
    private Vector strokes = new Vector();
    private float[] currentStroke;
    private int currentLength;
    private float lineWidth = 4f;
    private float eraserRadius = 20f;

    public MesonGLWhiteboard(MesonGLApplet app, GLAutoDrawable drawable, GLCanvas canvas,
                             MouseListener mouseForward, MouseMotionListener motionForward, boolean presenter) {
        super(app, drawable, canvas);
        this.mouseForward = mouseForward;
        this.motionForward = motionForward;
        this.presenter = presenter;
        toolbar = new MesonGLPresenterToolbar(this, presenter);
    }

    /**
     * Writes 1 into the stencil over each rectangle (java.awt.Rectangle, y down) and leaves the
     * stencil test passing only outside them, so that later drawing with GL_STENCIL_TEST enabled
     * leaves the rectangles showing the applet's own view.
     */
    public static void prepareStencil(MesonGLApplet app, GL gl, int w, int h, FastVector rects) {
        gl.glClearStencil(0);
        gl.glClear(GL.GL_STENCIL_BUFFER_BIT);
        if (rects != null && rects.size() > 0) {
            gl.glEnable(GL.GL_STENCIL_TEST);
            gl.glColorMask(false, false, false, false);
            gl.glStencilFunc(GL.GL_ALWAYS, 1, 1);
            gl.glStencilOp(GL.GL_REPLACE, GL.GL_REPLACE, GL.GL_REPLACE);
            gl.glBegin(GL.GL_QUADS);
            for (int i = 0; i < rects.size(); i++) {
                Rectangle r = (Rectangle) rects.get(i);
                gl.glVertex4f(r.x, h - r.y, -5, 1);
                gl.glVertex4f(r.x + r.width, h - r.y, -5, 1);
                gl.glVertex4f(r.x + r.width, h - r.y - r.height, -5, 1);
                gl.glVertex4f(r.x, h - r.y - r.height, -5, 1);
            }
            gl.glEnd();
            gl.glColorMask(true, true, true, true);
            gl.glDisable(GL.GL_STENCIL_TEST);
        }
        gl.glStencilFunc(GL.GL_EQUAL, 0, 1);
        gl.glStencilOp(GL.GL_KEEP, GL.GL_KEEP, GL.GL_KEEP);
    }

    public MesonGLPresenterToolbar getToolbar() {
        return toolbar;
    }

    public void setProjector(MesonGLProjector projector) {
        this.projector = projector;
    }

    public MesonGLProjector getProjector() {
        return projector;
    }

    public boolean isToolbarVisible() {
        return !autoHidden && (!presenter || MesonGLApplet.PRESENTATION_TOOLBAR_ENABLED);
    }

    public void setAutoHidden(boolean hidden) {
        autoHidden = hidden;
    }

    public void clearWhiteBoard() {
        synchronized (strokes) {
            strokes.removeAllElements();
        }
        app.pleaseRepaint();
    }

    /** The bounds of the last stroke, or null when the board is empty. */
    public Rectangle getHighlightedRectangle() {
        synchronized (strokes) {
            for (int i = strokes.size() - 1; i >= 0; i--) {
                float[] s = (float[]) strokes.elementAt(i);
                if (s == null || s.length < 2) continue;
                Rectangle r = new Rectangle((int) s[0], (int) s[1], 0, 0);
                for (int j = 2; j + 1 < s.length; j += 2) r.add((int) s[j], (int) s[j + 1]);
                return r;
            }
        }
        return null;
    }

    public boolean getMousePressedEventHandled() {
        return pressHandled;
    }

    /** A drag on the projector's selection ended its zoom; the zoom button follows. */
    public void cancelZoom() {
        toolbar.zoomOut(false);
    }

    /** Draws the strokes (whiteboard only) and the toolbar over a view of this size. */
    public void render(GL gl, int width, int height) {
        saveGLstate(width, height);
        if (!presenter) {
            gl.glEnable(GL.GL_LINE_SMOOTH);
            gl.glEnable(GL.GL_BLEND);
            gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);
            gl.glLineWidth(lineWidth);
            gl.glColor4f(0.9f, 0.1f, 0.1f, 1f);
            synchronized (strokes) {
                for (int i = 0; i < strokes.size(); i++) {
                    float[] s = (float[]) strokes.elementAt(i);
                    gl.glBegin(GL.GL_LINE_STRIP);
                    for (int j = 0; j + 1 < s.length; j += 2) gl.glVertex4f(s[j], height - s[j + 1], -5, 1);
                    gl.glEnd();
                }
            }
        }
        if (isToolbarVisible()) toolbar.render(gl, width, height);
        restoreGLstate();
    }

    public void mousePressed(MouseEvent e) {
        pressHandled = false;
        mouseEventHandled = false;
        if (isToolbarVisible() && toolbar.mousePressed(e.getX(), e.getY())) {
            pressHandled = mouseEventHandled = true;
            app.pleaseRepaint();
            return;
        }
        if (presenter) {
            mouseForward.mousePressed(e);
            return;
        }
        strokeActive = true;
        pressHandled = mouseEventHandled = true;
        if (toolbar.getTool() == "eraser") erase(e.getX(), e.getY());
        else {
            currentStroke = new float[64];
            currentLength = 0;
            addPoint(e.getX(), e.getY());
        }
    }

    public void mouseDragged(MouseEvent e) {
        mouseEventHandled = false;
        if (!strokeActive) {
            if (!toolbar.isToolbarMousePressed()) motionForward.mouseDragged(e);
            return;
        }
        mouseEventHandled = true;
        if (toolbar.getTool() == "eraser") erase(e.getX(), e.getY());
        else addPoint(e.getX(), e.getY());
    }

    public void mouseReleased(MouseEvent e) {
        mouseEventHandled = false;
        if (toolbar.isToolbarMousePressed()) {
            toolbar.releaseButton();
            mouseEventHandled = true;
        } else if (strokeActive) {
            strokeActive = false;
            currentStroke = null;
            mouseEventHandled = true;
        } else mouseForward.mouseReleased(e);
        app.pleaseRepaint();
    }

    public void mouseMoved(MouseEvent e) {
        mouseEventHandled = false;
        motionForward.mouseMoved(e);
    }

    public void mouseClicked(MouseEvent e) {
        mouseEventHandled = false;
        if (!pressHandled) mouseForward.mouseClicked(e);
    }

    public void mouseEntered(MouseEvent e) {
        mouseEventHandled = false;
        mouseForward.mouseEntered(e);
    }

    public void mouseExited(MouseEvent e) {
        mouseEventHandled = false;
        mouseForward.mouseExited(e);
    }

    /** Grows the current stroke; the stroke in the list is replaced by its longer copy. */
    private void addPoint(int x, int y) {
        if (currentLength + 2 > currentStroke.length) {
            float[] longer = new float[currentStroke.length * 2];
            System.arraycopy(currentStroke, 0, longer, 0, currentLength);
            currentStroke = longer;
        }
        currentStroke[currentLength++] = x;
        currentStroke[currentLength++] = y;
        float[] s = new float[currentLength];
        System.arraycopy(currentStroke, 0, s, 0, currentLength);
        synchronized (strokes) {
            if (currentLength > 2) strokes.setElementAt(s, strokes.size() - 1);
            else strokes.addElement(s);
        }
        app.pleaseRepaint();
    }

    /** Removes every stroke that passes within the eraser's radius of the point. */
    private void erase(int x, int y) {
        float r2 = eraserRadius * eraserRadius;
        synchronized (strokes) {
            for (int i = strokes.size() - 1; i >= 0; i--) {
                float[] s = (float[]) strokes.elementAt(i);
                for (int j = 0; j + 1 < s.length; j += 2) {
                    float dx = s[j] - x, dy = s[j + 1] - y;
                    if (dx * dx + dy * dy < r2) {
                        strokes.removeElementAt(i);
                        break;
                    }
                }
            }
        }
        app.pleaseRepaint();
    }
}
