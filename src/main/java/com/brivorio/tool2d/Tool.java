/*
 * Declares what a canvas needs from a 2D tool: lifecycle calls, drawing in two layers and key and
 * mouse handlers, each of which receives the canvas. In BaseTool, draw sets up the graphics state
 * and calls drawTool for the shape itself.
 */
package com.brivorio.tool2d;

import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

/** Interface for a 2d drawing tool.
  */
public interface Tool {
    // Life cycle
    public void enable(ToolCanvas canvas);
    public void disable(ToolCanvas canvas);
    public void reset(ToolCanvas canvas);
    
    // Drawing
    public void draw(Graphics2D g2, ToolCanvas canvas);
    public void drawTool(Graphics2D g2, ToolCanvas canvas);
    
    // Events
    public void keyPressed(KeyEvent ke, ToolCanvas canvas);
    public void keyReleased(KeyEvent ke, ToolCanvas canvas);
    public void mouseEntered(MouseEvent me, ToolCanvas canvas);
    public void mouseExited(MouseEvent me, ToolCanvas canvas);
    /**
     * PolygonTool compares loc with vertex coordinates, while BaseTool's panning uses the event's
     * own point.
     */
    public void mouseMoved(Point2D.Float loc,MouseEvent me, ToolCanvas canvas);
    public void mousePressed(Point2D.Float loc,MouseEvent me, ToolCanvas canvas);
    public void mouseDragged(Point2D.Float loc,MouseEvent me, ToolCanvas canvas);
    public void mouseReleased(Point2D.Float loc,MouseEvent me, ToolCanvas canvas);
}
