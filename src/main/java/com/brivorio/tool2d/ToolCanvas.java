package com.brivorio.tool2d;

import java.awt.Cursor;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

/** A drawing surface for {@link com.brivorio.tool2d.Tool}.
  */
public interface ToolCanvas {
    /** Returns the panel which displays the drawing.
      */
    public JPanel getPanel();
    
    /** Returns the scroll pane of the panel, or <tt>null</tt> if it is not
        in a scroll pane.
      */
    public JScrollPane getScrollPane();
    
    /** Sets the zoom factor.
      */
    public void setZoom(float zoom);
    
    /** Gets the zoom factor.
      */
    public float getZoom();
    
    /** Requests a full repaint.
      */
    public void repaint();
    
    /** Repaints the given screen rectangle
      */
    public void repaint(Rectangle rect);
    
    /** Sets the current cursor.
      */
    public void setCursor(Cursor cursor);
    
    /** Sets the currently displayed status.
      */
    public void setStatus(String status);
}
