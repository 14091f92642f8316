/*
 * Supplies the behaviour shared by tools: drawing with saved and restored Graphics2D state,
 * cycling the colour, zooming with the + and - keys, and panning with ctrl plus the left button
 * inside the canvas's scroll pane. draw wraps the subclass's drawTool, and chooses a stroke from
 * the current colour with widths divided by the zoom factor. Zoom steps double or halve the zoom,
 * resize the panel and move the viewport so the visible centre stays in place. Panning needs
 * mousePressed to record dragStart before mouseDragged uses it. Subclasses read colors and
 * colorIndex to pick their own colours.
 */
package com.brivorio.tool2d;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

import javax.swing.JScrollPane;
import javax.swing.JViewport;

/** Utility class providing de-facto 2D tool behavior, like zoom and panning.
  */
public abstract class BaseTool implements Tool {
    // status
    private Point dragStart=new Point(),dragCurrent=new Point();
    /**
     * Filled at the start of draw and put back at its end, so anything drawTool changes does not
     * leak into the caller's later painting.
     */
    private RenderingHints savedHints;
    private Composite savedComposite;
    private Stroke savedStroke;
    private Color savedColor;
    
    // controls
    protected Color[] colors={
        Color.black,
        Color.red,
        Color.green,
        Color.blue,
    };
    /**
     * cycleColor keeps this in 0..colors.length-1, and draw picks both the colour and the stroke
     * style from it.
     */
    protected int colorIndex=0;
    
    // constants
    private static final float MIN_ZOOM=0.125f;
    /**
     * A + or - press is refused once the zoom is at or past the bound; because each step doubles
     * or halves, a zoom of 6 would still step up to 12, while 8 would not step at all.
     */
    private static final float MAX_ZOOM=8.0f;
    
    /** Cycles to the next drawing color.
      */
    public void cycleColor(ToolCanvas canvas) {
        // Wraps past the end back to the first colour, so with four colours index 3 becomes 0.
        ++colorIndex;
        if (colorIndex>=colors.length)
            colorIndex=0;
        canvas.repaint();
    }
    
    /** Draws the tool with default rendering settings.
      */
    public void draw(Graphics2D g2,ToolCanvas canvas) {
        // save states
        savedHints=g2.getRenderingHints();
        savedComposite=g2.getComposite();
        savedStroke=g2.getStroke();
        savedColor=g2.getColor();
        
        // set state
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,
            RenderingHints.VALUE_STROKE_PURE);
        g2.setColor(colors[colorIndex]);
        
        // set default stroke
        if (colors[colorIndex]==Color.black) {
            // Black is compared by reference with the array entry. It draws the shape twice, a
            // 3-unit black stroke and then a 1-unit white stroke on top, giving a white line with
            // a black edge; at zoom 2 the widths become 1.5 and 0.5.
            g2.setStroke(new BasicStroke(3.0f/canvas.getZoom()));
            g2.setColor(Color.black);
            drawTool(g2,canvas);
            
            g2.setStroke(new BasicStroke(1.0f/canvas.getZoom()));
            g2.setColor(Color.white);
            drawTool(g2,canvas);
        } else {
            // Any other colour draws once with a single stroke of 1.414 divided by the zoom.
            g2.setStroke(new BasicStroke(1.414f/canvas.getZoom()));
            drawTool(g2,canvas);
        }
        
        // restore states
        g2.setRenderingHints(savedHints);
        g2.setComposite(savedComposite);
        g2.setStroke(savedStroke);
        g2.setColor(savedColor);
    }
    
    /** Draws the tool.
      */
    public abstract void drawTool(Graphics2D g2, ToolCanvas canvas);
    
    /** Handles zoom.
      */
    public void keyPressed(KeyEvent ke, ToolCanvas canvas) {
        // Enter cycles the colour, and + or - zooms by a factor of two. Handled keys are consumed
        // so that subclasses checking isConsumed skip them.
        switch (ke.getKeyChar()) {
            case KeyEvent.VK_ENTER:
                cycleColor(canvas);
                ke.consume();
                break;
            
            case '+':
            case '-':
                // Stepping past a zoom bound returns with the event left unconsumed.
                if ((ke.getKeyChar()=='+' && canvas.getZoom()>=MAX_ZOOM) ||
                        (ke.getKeyChar()=='-' && canvas.getZoom()<=MIN_ZOOM))
                    return;
                
                JScrollPane scrollPane=canvas.getScrollPane();
                // Without a scroll pane the zoom keys change nothing and the event stays
                // unconsumed.
                if (scrollPane!=null) {
                    // center zoom on previously visible area
                    Point newViewPos=new Point(0,0);
                    
                    JViewport viewport=scrollPane.getViewport();
                    Rectangle viewRect=viewport.getViewRect();
                    float lastZoom=canvas.getZoom();
                    float zoom;
                    if (ke.getKeyChar()=='+')
                        zoom=lastZoom*2;
                    else
                        zoom=lastZoom/2;
                    
                    // last width in unzoomed pixels
                    Dimension size=canvas.getPanel().getSize(null);
                    // Dividing the panel size by the old zoom gives the drawing size at zoom 1,
                    // rounded; for example, an 800-wide panel at zoom 2 gives 400.
                    int width=(int)((size.width/lastZoom)+0.5f);
                    int height=(int)((size.height/lastZoom)+0.5f);
                    
                    int newWidth=(int)((width*zoom)+0.5f);
                    // The centre is kept only when the zoomed drawing is wider than the view;
                    // otherwise x stays 0. Example: view x 100 and width 200 give oldx 200;
                    // doubling gives newx 400, so the view moves to 100+400-200=300, whose centre
                    // 400 is the old centre scaled by 2.
                    if (newWidth>viewRect.width) {
                        // zoomed view wider than window
                        // maintain center
                        int oldx=viewRect.x+viewRect.width/2;
                        int newx=(int)(oldx*zoom/lastZoom);
                        newViewPos.x=viewRect.x+newx-oldx;
                    }
                    
                    int newHeight=(int)((height*zoom)+0.5f);
                    // Same centring rule for the vertical axis.
                    if (newHeight>viewRect.height) {
                        // zoomed view taller than window
                        // maintain center
                        int oldy=viewRect.y+viewRect.height/2;
                        int newy=(int)(oldy*zoom/lastZoom);
                        newViewPos.y=viewRect.y+newy-oldy;
                    }
                    
                    // adjust visible area
                    scrollPane.setViewport(null);
                    // The viewport is detached while the panel is resized, the view moved and the
                    // new zoom stored, then attached again before the repaint.
                    canvas.getPanel().setSize((int)((width*zoom)+0.5f),(int)((height*zoom)+0.5f));
                    viewport.setViewPosition(newViewPos);
                    canvas.setZoom(zoom);
                    scrollPane.setViewport(viewport);
                    scrollPane.repaint();
                    ke.consume();
                }
                
                break;
        }
    }
    
    /**
     * Consumes releases of the keys keyPressed handles whenever a scroll pane exists, even when
     * the press did nothing, for example at a zoom bound.
     */
    public void keyReleased(KeyEvent ke, ToolCanvas canvas) {
        switch (ke.getKeyChar()) {
            case KeyEvent.VK_ENTER:
            case '+':
            case '-':
                if (canvas.getScrollPane()!=null)
                    ke.consume();
        }
    }
    
    /**
     * Ctrl plus the left button starts a pan by recording the press in the event's own
     * coordinates; loc is not used.
     */
    public void mousePressed(Point2D.Float loc,MouseEvent me, ToolCanvas canvas) {
        // pan view
        if ((me.getModifiers()&InputEvent.CTRL_MASK)!=0 &&
                (me.getModifiers()&InputEvent.BUTTON1_MASK)!=0) {
            dragStart.setLocation(me.getPoint());
            me.consume();
        }
    }
    
    public void mouseDragged(Point2D.Float loc,MouseEvent me, ToolCanvas canvas) {
        if ((me.getModifiers()&InputEvent.CTRL_MASK)!=0 &&
                (me.getModifiers()&InputEvent.BUTTON1_MASK)!=0) {
            JScrollPane scrollPane=canvas.getScrollPane();
            if (scrollPane==null)
                return;
            JViewport viewport=scrollPane.getViewport();
            Rectangle viewRect=viewport.getViewRect();
            
            dragCurrent.setLocation(me.getPoint());
            // The view moves against the mouse: dragging 10 pixels right lowers the view x by 10,
            // so the content follows the cursor.
            Point newPos=new Point(viewRect.x+dragStart.x-dragCurrent.x,
                viewRect.y+dragStart.y-dragCurrent.y);
            // Each drag event is measured from the previous one, so the steps add up over the
            // whole drag.
            dragStart.setLocation(dragCurrent);
            
            // Only negative positions are clamped; no upper limit is applied here.
            if (newPos.x<0)
                newPos.x=0;
            if (newPos.y<0)
                newPos.y=0;
            
            viewport.setViewPosition(newPos);
            scrollPane.repaint();
            me.consume();
        }
    }
}
