package com.brivorio.meson.gl;

import com.sun.opengl.util.j2d.TextRenderer;

import java.awt.Font;
import java.awt.Rectangle;

import javax.media.opengl.GL;

/**
 * The button strip of a whiteboard, drawn along the bottom of the view. The presenter strip zooms
 * the projection in and out and resets it; the whiteboard strip picks the pen or the eraser,
 * clears the board and leaves whiteboard mode. Buttons are named, so the remote client can press
 * them too (simulateButtonPressed).
 */
public class MesonGLPresenterToolbar {
    public static final String[] PRESENTER_BUTTONS = { "zoomin", "zoomout", "reset" };
    public static final String[] WHITEBOARD_BUTTONS = { "pen", "eraser", "clear", "close" };

    private final int buttonWidth = 72;
    private final int buttonHeight = 40;
    private final int gap = 8;

    private MesonGLWhiteboard whiteboard;
    private boolean presenter;
    private String[] buttons;
    private Rectangle[] buttonRects;
    private int pressedButton = -1;
    private boolean zoomed;
    private String tool = "pen";
    private boolean statusChanged = true;
    private boolean mousePressed;
    private TextRenderer textRenderer;

    public MesonGLPresenterToolbar(MesonGLWhiteboard whiteboard, boolean presenter) {
        this.whiteboard = whiteboard;
        this.presenter = presenter;
        buttons = presenter ? PRESENTER_BUTTONS : WHITEBOARD_BUTTONS;
        buttonRects = new Rectangle[buttons.length];
        for (int i = 0; i < buttons.length; i++) buttonRects[i] = new Rectangle();
    }

    public void zoomIn() {
        zoomIn(true);
    }

    /** With apply false only the button state follows a zoom the projector has already made. */
    public void zoomIn(boolean apply) {
        pressedButton = 0;
        zoomed = true;
        statusChanged = true;
        if (apply && whiteboard.getProjector() != null) whiteboard.getProjector().zoomIn();
    }

    public void zoomOut(boolean apply) {
        zoomed = false;
        statusChanged = true;
        if (apply && whiteboard.getProjector() != null) whiteboard.getProjector().zoomOut();
    }

    public void releaseButton() {
        pressedButton = -1;
        mousePressed = false;
    }

    public void reset() {
        pressedButton = -1;
        mousePressed = false;
        zoomed = false;
        tool = "pen";
        statusChanged = true;
    }

    /** The whiteboard tool chosen, "pen" or "eraser". */
    public String getTool() {
        return tool;
    }

    public boolean isToolbarStatusChanged() {
        return statusChanged;
    }

    public boolean isToolbarMousePressed() {
        return mousePressed;
    }

    /** Appends this strip's state inside the projector's root element and clears the change. */
    public void getToolbarStatusXML(StringBuffer s) {
        String name = presenter ? "presenter" : "whiteboard";
        s.append("<").append(name).append(">");
        if (presenter) s.append("<zoomed>").append(zoomed).append("</zoomed>");
        else s.append("<tool>").append(tool).append("</tool>");
        s.append("</").append(name).append("> ");
        statusChanged = false;
    }

    /** Presses and releases the named button; unknown names do nothing. */
    public void simulateButtonPressed(String name) {
        for (int i = 0; i < buttons.length; i++) {
            if (buttons[i].equalsIgnoreCase(name)) {
                pressButton(i);
                releaseButton();
                return;
            }
        }
    }

    /** True when the point (mouse coordinates, y down) falls on a button, which is then pressed. */
    public boolean mousePressed(int x, int y) {
        for (int i = 0; i < buttonRects.length; i++) {
            if (buttonRects[i].contains(x, y)) {
                mousePressed = true;
                pressButton(i);
                return true;
            }
        }
        return false;
    }

    public boolean contains(int x, int y) {
        for (int i = 0; i < buttonRects.length; i++)
            if (buttonRects[i].contains(x, y)) return true;
        return false;
    }

    private void pressButton(int i) {
        pressedButton = i;
        statusChanged = true;
        String name = buttons[i];
        MesonGLProjector projector = whiteboard.getProjector();
        if (name == "zoomin") zoomIn(true);
        else if (name == "zoomout") zoomOut(true);
        else if (name == "reset") {
            reset();
            if (projector != null) projector.reset();
        }
        else if (name == "pen" || name == "eraser") tool = name;
        else if (name == "clear") whiteboard.clearWhiteBoard();
        else if (name == "close" && projector != null) projector.resetPresenter();
    }

    /** Draws the strip centred at the bottom of a view of this size (GL coordinates, y up). */
    public void render(GL gl, int width, int height) {
        int total = buttons.length * buttonWidth + (buttons.length - 1) * gap;
        int x0 = (width - total) / 2;
        gl.glDisable(GL.GL_TEXTURE_2D);
        gl.glEnable(GL.GL_BLEND);
        gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);
        for (int i = 0; i < buttons.length; i++) {
            int x = x0 + i * (buttonWidth + gap);
            buttonRects[i].setBounds(x, height - gap - buttonHeight, buttonWidth, buttonHeight);
            boolean lit = i == pressedButton || (!presenter && buttons[i] == tool)
                || (presenter && i == 0 && zoomed);
            if (lit) gl.glColor4f(0.9f, 0.6f, 0.1f, 0.85f);
            else gl.glColor4f(0.15f, 0.15f, 0.15f, 0.7f);
            gl.glBegin(GL.GL_QUADS);
            gl.glVertex4f(x, gap, -5, 1);
            gl.glVertex4f(x + buttonWidth, gap, -5, 1);
            gl.glVertex4f(x + buttonWidth, gap + buttonHeight, -5, 1);
            gl.glVertex4f(x, gap + buttonHeight, -5, 1);
            gl.glEnd();
        }
        if (textRenderer == null) textRenderer = new TextRenderer(new Font("SansSerif", Font.BOLD, 14), true, false);
        textRenderer.beginRendering(width, height);
        textRenderer.setColor(1f, 1f, 1f, 1f);
        for (int i = 0; i < buttons.length; i++) {
            Rectangle r = buttonRects[i];
            int textWidth = (int) textRenderer.getBounds(buttons[i]).getWidth();
            textRenderer.draw(buttons[i], r.x + (r.width - textWidth) / 2, gap + buttonHeight / 2 - 5);
        }
        textRenderer.endRendering();
    }
}
