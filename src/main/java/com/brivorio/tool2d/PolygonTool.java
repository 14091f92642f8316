/*
 * Lets the user build and edit a closed polygon with the mouse, on top of BaseTool's colour, zoom
 * and pan handling. A left press on a vertex handle picks that vertex for dragging; near an edge
 * it inserts a vertex there; anywhere else it appends one, and both new vertices are then dragged.
 * A right press on a handle removes that vertex. dragIndex is shared by the press, drag and
 * release handlers, and lastPoint, tracked by mouseMoved, is the target of the preview lines
 * drawTool draws while nothing is dragged. Repaints are limited to rectangles covering the changed
 * segments, grown by the handle size divided by the zoom.
 */
package com.brivorio.tool2d;

import com.brivorio.hyperspace.Vector3;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/** Draws and edits a polygon on the canvas.
  */
public class PolygonTool extends BaseTool {
    // controls
    private boolean drawHandles;
    /**
     * filled is fixed by the constructor and adds a translucent fill under the outline.
     * drawHandles only affects drawing, so vertices stay clickable when their squares are hidden.
     */
    private boolean filled;
    /**
     * Set by the enter and exit events; the preview lines are drawn only while this is true.
     */
    private boolean cursorInside;
    
    // status
    private Polygon polygon;
    /**
     * Last cursor position, rounded to int, where the preview lines end.
     */
    private Point lastPoint;
    /**
     * Index of the vertex being dragged, or -1 when none; while it is 0 or more, the preview lines
     * are hidden.
     */
    private int dragIndex;
    /**
     * Current drawing colour at alpha 64 of 255, about 25% opacity; rebuilt by cycleColor.
     */
    private Color fillColor;
    /**
     * Panel cursor captured by enable and restored by disable.
     */
    private Cursor savedCursor;
    
    // constants
    private static final float handleSize=5.0f;
    /**
     * Sizes are divided by the zoom when used, so at zoom 2 a handle spans 2.5 drawing units and
     * the hit radius is 1.25.
     */
    private static final float handleRadius=handleSize/2;
    
    public PolygonTool(boolean filled) {
        super();
        dragIndex=-1;
        drawHandles=true; // draw handles
        this.filled=filled;
        cursorInside=true;
        lastPoint=new Point();
        polygon=new Polygon();
        // colorIndex starts at 0, so the first fill is black at alpha 64.
        Color c=colors[colorIndex];
        fillColor=new Color(c.getRed(),c.getGreen(),c.getBlue(),64);
    }
    
    /**
     * Returns the tool's own instance, so changes the caller makes to it change what the tool
     * draws and edits.
     */
    public Polygon getPolygon() {
        return polygon;
    }
    
    /**
     * Copies into result, or into a new Polygon when result is null.
     */
    public Polygon getPolygon(Polygon result) {
        return copyPolygon(polygon,result);
    }
    
    /** Sets the polygon.
      */
    public void setPolygon(Polygon newPolygon) {
        // Copies into the existing polygon object, reusing its arrays when they are big enough; a
        // null or empty argument leaves zero points.
        polygon=copyPolygon(newPolygon,polygon);
    }
    
    public void setDrawHandles(boolean flag) {
        drawHandles=flag;
    }
    
    /** Copies <tt>source</tt> to <tt>dest</tt>.
      */
    public static Polygon copyPolygon(Polygon source,Polygon dest) {
        // The arrays of dest are replaced only when they are shorter than source.npoints, so dest
        // may keep longer arrays with old entries past npoints.
        if (dest==null)
            dest=new Polygon();
        
        // A null or point-less source empties dest by setting npoints to 0, leaving its arrays
        // untouched.
        if (source==null || source.xpoints==null || source.ypoints==null ||
                source.npoints<=0) {
            dest.npoints=0;
            return dest;
        }
        
        // ensure memory
        if (dest.xpoints==null || dest.xpoints.length<source.npoints)
            dest.xpoints=new int[source.npoints];
        if (dest.ypoints==null || dest.ypoints.length<source.npoints)
            dest.ypoints=new int[source.npoints];
        
        // copy
        System.arraycopy(source.xpoints,0,dest.xpoints,0,source.npoints);
        System.arraycopy(source.ypoints,0,dest.ypoints,0,source.npoints);
        dest.npoints=source.npoints;
        
        return dest;
    }
    
    public void cycleColor(ToolCanvas canvas) {
        super.cycleColor(canvas);
        
        // The base call has already advanced colorIndex, so the fill follows the new colour.
        Color c=colors[colorIndex];
        fillColor=new Color(c.getRed(),c.getGreen(),c.getBlue(),64);
    }
    
    public void enable(ToolCanvas canvas) {
        // cursorInside is set to true here, so the preview lines show until an exit event arrives.
        savedCursor=canvas.getPanel().getCursor();
        cursorInside=true;
        canvas.getPanel().setCursor(Cursor.getPredefinedCursor(
            Cursor.CROSSHAIR_CURSOR));
    }
    
    public void disable(ToolCanvas canvas) {
        canvas.getPanel().setCursor(savedCursor);
    }
    
    public void reset(ToolCanvas canvas) {
        polygon=new Polygon();
        canvas.repaint();
    }
    
    public void drawTool(Graphics2D g2,ToolCanvas canvas) {
        // Returning on an empty polygon also guards the index 0 and npoints-1 accesses below.
        if (polygon.npoints<=0)
            return;
        
        float zoom=canvas.getZoom();
        
        if (filled) {
            // The fill uses SrcOver blending with the translucent colour. The outline colour is
            // put back afterwards; the composite is left as set, and draw restores it.
            Color color=g2.getColor();
            g2.setColor(fillColor);
            g2.setComposite(AlphaComposite.SrcOver);
            g2.fillPolygon(polygon);
            g2.setColor(color);
        }
        
        g2.drawPolygon(polygon);
        
        if (drawHandles) {
            Rectangle2D.Float handle=new Rectangle2D.Float();
            for (int index=0;index<polygon.npoints;++index) {
                // Each handle square is centred on its vertex.
                handle.x=polygon.xpoints[index]-(handleRadius/zoom);
                handle.y=polygon.ypoints[index]-(handleRadius/zoom);
                handle.width=handleSize/zoom;
                handle.height=handleSize/zoom;
                g2.draw(handle);
            }
        }
        
        // While hovering with no drag, lines from the first and last vertex to the cursor preview
        // the two edges an appended vertex there would create.
        if (cursorInside && dragIndex==-1) {
            // draw line to the edges
            g2.drawLine(polygon.xpoints[0],polygon.ypoints[0],
                lastPoint.x,lastPoint.y);
            g2.drawLine(
                polygon.xpoints[polygon.npoints-1],
                polygon.ypoints[polygon.npoints-1],lastPoint.x,lastPoint.y);
        }
    }
    
    public void keyPressed(KeyEvent ke, ToolCanvas canvas) {
        // The base class runs first; if it consumed the key (Enter, or a zoom step), Delete and h
        // are not looked at.
        super.keyPressed(ke,canvas);
        
        if (ke.isConsumed())
            return;
        
        switch (ke.getKeyChar()) {
            case KeyEvent.VK_DELETE:
                polygon=new Polygon();
                canvas.repaint();
                ke.consume();
                break;
            
            case 'h':
                drawHandles=!drawHandles;
                canvas.repaint();
                ke.consume();
                break;
        }
    }
    
    /**
     * Overrides the base without calling it: releases of Enter, Delete and h are always consumed,
     * and + and - releases are left unconsumed.
     */
    public void keyReleased(KeyEvent ke, ToolCanvas canvas) {
        switch (ke.getKeyChar()) {
            case KeyEvent.VK_ENTER:
            case KeyEvent.VK_DELETE:
            case 'h':
                ke.consume();
                break;
        }
    }
    
    public void mouseEntered(MouseEvent me, ToolCanvas canvas) {
        cursorInside=true;
        canvas.repaint();
    }
    
    public void mouseExited(MouseEvent me, ToolCanvas canvas) {
        cursorInside=false;
        canvas.repaint();
    }
    
    public void mouseMoved(Point2D.Float loc,MouseEvent me, ToolCanvas canvas) {
        // With no vertices, the cursor is not tracked and lastPoint keeps its old value.
        if (polygon.npoints<=0)
            return;
        
        float zoom=canvas.getZoom();
        
        // The repaint area spans the cursor, its previous position and both end vertices, grown by
        // one handle size.
        Rectangle r=new Rectangle(new Point((int)(loc.x+0.5),(int)(loc.y+0.5)));
        r.add(lastPoint);
        r.add(polygon.xpoints[polygon.npoints-1],polygon.ypoints[polygon.npoints-1]);
        r.add(polygon.xpoints[0],polygon.ypoints[0]);
        // At zoom 0.5 the rectangle grows by 10 units on each side, enough to cover the handle
        // squares at the end vertices.
        r.grow((int)((handleSize/zoom)+0.5f),(int)((handleSize/zoom)+0.5f));
        
        // lastPoint is updated only after its old value joined the rectangle, so both the old
        // lines and the new lines are repainted.
        lastPoint.setLocation((int)(loc.x+0.5),(int)(loc.y+0.5));
        canvas.repaint(r);
        me.consume();
    }
    
    public void mousePressed(Point2D.Float loc,MouseEvent me, ToolCanvas canvas) {
        
        float zoom=canvas.getZoom();
        // A vertex is hit when the click lies inside its square of this half-size, in drawing
        // units.
        float radius=handleRadius/zoom;
        
        if ((me.getModifiers()&InputEvent.BUTTON1_MASK)!=0) {
            // drag?
            dragIndex=-1;
            // Vertices are checked in index order, and the first one hit wins.
            for (int index=0;index<polygon.npoints;++index) {
                if (Math.abs(loc.x-polygon.xpoints[index])<=radius &&
                        Math.abs(loc.y-polygon.ypoints[index])<=radius) {
                    // within radius for this point
                    dragIndex=index;
                    break;
                }
            }
            
            // Edge insertion is only tried when no vertex was hit and there are at least two
            // vertices.
            if (dragIndex==-1 && polygon.npoints>1) {
                // maybe, add new point here
                
                Vector3 p0=new Vector3();
                Vector3 p1=new Vector3();
                Vector3 clickLoc=new Vector3();
                Vector3 line=new Vector3();
                Vector3 clickHit=new Vector3();
                Vector3 normal=new Vector3();
                Vector3 dir=new Vector3();
                
                float bestDistance=9999.0f;
                // Edge index runs from vertex index-1 to vertex index, and index 0 takes the
                // closing edge from the last vertex, so an insert at dragIndex lands between the
                // two ends of the chosen edge.
                for (int index=0;index<polygon.npoints;++index) {
                    // two points to consider
                    if (index==0)
                        p0.set(polygon.xpoints[polygon.npoints-1],polygon.ypoints[polygon.npoints-1],0);
                    else
                        p0.set(polygon.xpoints[index-1],polygon.ypoints[index-1],0);
                    p1.set(polygon.xpoints[index],polygon.ypoints[index],0);
                    clickLoc.set(loc.x,loc.y,0);
                    clickHit.subtract(clickLoc,p0); // click relative to start
                    
                    // check projection of before/after onto line
                    line.subtract(p1,p0);
                    
                    // project intersection onto line
                    normal.set(line);
                    normal.normal();
                    // An edge is a candidate only when before lies strictly between 0 and 1. Among
                    // the candidates, the one whose absolute dir.z is below the radius and the
                    // smallest wins.
                    float before=normal.dot(clickHit)/
                        (float)Math.sqrt(line.dot(line));
                    if (before>(0.0f) && before<(1.0f)) {
                        // for this point
                        dir.cross(normal,clickHit);
                        float distance=Math.abs(dir.z);
                        if (distance<radius && distance<bestDistance) {
                            // new point
                            bestDistance=distance;
                            dragIndex=index;
                        }
                    }
                }
                
                // The new polygon holds the vertices before dragIndex, then the rounded click,
                // then the rest, so the new vertex takes index dragIndex and is the one dragged.
                // For example, with four vertices and edge 3 hit, the order becomes 0, 1, 2,
                // click, 3.
                if (dragIndex!=-1) {
                    // new point here
                    Polygon newPolygon=new Polygon();
                    
                    for (int k=0;k<dragIndex;++k)
                        newPolygon.addPoint(polygon.xpoints[k],
                                polygon.ypoints[k]);
                    
                    newPolygon.addPoint((int)(loc.x+0.5),(int)(loc.y+0.5));
                    
                    for (int k=dragIndex;k<polygon.npoints;++k)
                        newPolygon.addPoint(polygon.xpoints[k],
                                polygon.ypoints[k]);
                    
                    polygon=newPolygon;
                    canvas.repaint();
                }
            }
            
            // No vertex or edge hit, so append the click as the last vertex and start dragging it;
            // the repaint area covers the new segment and the closing edge to the first vertex.
            if (dragIndex==-1) {
                // add new point here
                Rectangle r=new Rectangle(new Point((int)(loc.x+0.5f),(int)(loc.y+0.5f)));
                
                // On an empty polygon the rectangle covers only the click.
                if (polygon.npoints>0) {
                    r.add(polygon.xpoints[polygon.npoints-1],polygon.ypoints[polygon.npoints-1]);
                    r.add(polygon.xpoints[0],polygon.ypoints[0]);
                }
                
                polygon.addPoint((int)(loc.x+0.5f),(int)(loc.y+0.5f));
                
                r.add(polygon.xpoints[polygon.npoints-1],polygon.ypoints[polygon.npoints-1]);
                
                dragIndex=polygon.npoints-1; // start dragging it
                
                r.grow((int)((handleSize/zoom)+0.5f),
                        (int)((handleSize/zoom)+0.5f));
                canvas.repaint(r);
            }
            me.consume();
        } else if ((me.getModifiers()&InputEvent.BUTTON3_MASK)!=0) {
            // maybe delete point?
            
            dragIndex=-1;
            // Right press: the first vertex within the radius is removed by shifting later entries
            // left and lowering npoints, while the arrays keep their length. Removing index 1 of 4
            // copies entries 2 and 3 to 1 and 2, leaving 3 points.
            for (int index=0;index<polygon.npoints;++index) {
                if ((Math.abs(loc.x-polygon.xpoints[index])<=radius &&
                        Math.abs(loc.y-polygon.ypoints[index])<=radius)) {
                    // within radius for this point
                    if (index!=polygon.npoints-1) {
                        // The last vertex needs no shift, only the lower count.
                        System.arraycopy(polygon.xpoints,index+1,polygon.xpoints,index,
                                polygon.npoints-index-1);
                        System.arraycopy(polygon.ypoints,index+1,polygon.ypoints,index,
                                polygon.npoints-index-1);
                    }
                    --polygon.npoints;
                    canvas.repaint();
                    break;
                }
            }
            me.consume();
        }
    }
    
    public void mouseDragged(Point2D.Float loc,MouseEvent me, ToolCanvas canvas) {
        // Dragging only happens after a left press chose or created a vertex.
        if (dragIndex==-1)
            return;
        
        float zoom=canvas.getZoom();
        
        // The rectangle starts at the old position, so the old segments are erased too.
        Rectangle r=new Rectangle(new Point(polygon.xpoints[dragIndex],polygon.ypoints[dragIndex]));
        
        polygon.xpoints[dragIndex]=(int)(loc.x+0.5f);
        polygon.ypoints[dragIndex]=(int)(loc.y+0.5f);
        
        r.add(polygon.xpoints[dragIndex],polygon.ypoints[dragIndex]);
        
        // Neighbours wrap: vertex 0 pairs with 1 and the last vertex, and the last vertex pairs
        // with 0 and the one before it. A single vertex covers only its own old and new spots.
        if (dragIndex==0) {
            // consider first and last
            if (polygon.npoints>1) {
                // consider segements on either side
                r.add(polygon.xpoints[polygon.npoints-1],polygon.ypoints[polygon.npoints-1]);
                r.add(polygon.xpoints[1],polygon.ypoints[1]);
            }
        } else if (dragIndex==(polygon.npoints-1)) {
            // consider last point and first point
            r.add(polygon.xpoints[0],polygon.ypoints[0]);
            r.add(polygon.xpoints[dragIndex-1],polygon.ypoints[dragIndex-1]);
        } else {
            // consider segements on either side
            r.add(polygon.xpoints[dragIndex-1],polygon.ypoints[dragIndex-1]);
            r.add(polygon.xpoints[dragIndex+1],polygon.ypoints[dragIndex+1]);
        }
        
        r.grow((int)((handleSize/zoom)+0.5f),(int)((handleSize/zoom)+0.5f));
        canvas.repaint(r);
        me.consume();
    }
    
    public void mouseReleased(Point2D.Float loc, MouseEvent me, ToolCanvas canvas) {
        if ((me.getModifiers()&InputEvent.BUTTON1_MASK)!=0) {
            // Ending the drag brings the preview lines back; right releases are only consumed.
            dragIndex=-1;
            me.consume();
        } else if ((me.getModifiers()&InputEvent.BUTTON3_MASK)!=0) {
            me.consume();
        }
    }
}
