/*
 * Draws a toolbar into the host's pixel buffer from one image whose top half holds the released
 * look and whose bottom half holds the pressed look. Button rectangles are read from a text file
 * of "CODE x y w h" records. Mouse events then switch the navigation mode, start and stop pan or
 * rotate rates, drive a zoom slider or reset the view. attach must be called before the toolbar
 * does anything: the mouse methods return false while host is null, and every drawing path reads
 * host. Loading errors are only printed, which leaves width at 0 and the pixel arrays null.
 */
package com.brivorio.hyperspace;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.net.URL;

public final class ToolBar
{
    public static final boolean included = true;
    /**
     * width is the image width; height is half the image height, because the image stacks the two
     * looks vertically.
     */
    int width;
    int height;
    int[] pixelsUp;
    int[] pixelsDown;
    
    /**
     * setMode highlights the buttons for ROTATE, PAN and MEASURE. Under DRAW, all of those buttons
     * are shown released.
     */
    public static final int ROTATE  = 0;
    public static final int PAN     = 1;
    public static final int MEASURE = 2;
    public static final int DRAW = 3;
    
    private int mode = ROTATE;
    
    private AppContext host;
    
    /**
     * Every rectangle starts as this zero-size shared instance. A code missing from the file
     * therefore yields a button that contains no point at non-negative coordinates and copies no
     * pixels. loadRects replaces references and never mutates this instance.
     */
    private Rectangle emptyRect = new Rectangle(0, 0, 0, 0);
    
    private Rectangle zoomRect = emptyRect;
    private int scrollOffset = 0; //0 to zoomRect.height, 0 being in zoom-out state.
    private Rectangle panRect = emptyRect;            
    private Rectangle pcRect = emptyRect;            
    private Rectangle rotateRect = emptyRect;
    private Rectangle rotateAltRect = emptyRect;
    private Rectangle measureRect = emptyRect;
    private Rectangle plRect = emptyRect;
    private Rectangle prRect = emptyRect;
    private Rectangle puRect = emptyRect;
    private Rectangle pdRect = emptyRect;
    private Rectangle rlRect = emptyRect;
    private Rectangle rrRect = emptyRect;
    private Rectangle ruRect = emptyRect;
    private Rectangle rdRect = emptyRect;
    private Rectangle reRect = emptyRect;
    private Rectangle zuRect = emptyRect;
    private Rectangle zdRect = emptyRect;
    private Rectangle zsRect = emptyRect;

    private Rectangle[] rects;
    
    private int drawColor;
    private int selectedIndex = 1;

    private Rectangle erRect = emptyRect;
    
    /**
     * activeRect is the button currently held, shown pressed until mouseUp. dragging is true from
     * a mouseDown that hit a control until the matching mouseUp.
     */
    private Rectangle activeRect = null;
    private boolean dragging = false;
    
    /**
     * Both name.txt and name.gif come from the archive if it has both; otherwise both come from
     * AppContext.getResource. A null name defaults to "tools".
     */
    public ToolBar(URL codeBase, String name, ModelArchive aJar, Component parent)
    {
       if (name == null) name = "tools";
       try {
          byte btxt[] = null;
          byte bgif[] = null;
          if (aJar != null) {
            btxt = aJar.getBytes(name + ".txt");
            bgif = aJar.getBytes(name + ".gif");
          }
          if (btxt == null || bgif == null) {
            btxt = AppContext.getResource(getClass(), codeBase, name + ".txt");
            bgif = AppContext.getResource(getClass(), codeBase, name + ".gif");
          }
          StreamTokenizer st = new StreamTokenizer(new ByteArrayInputStream(btxt));
          loadRects(st);
        
          Image image = Toolkit.getDefaultToolkit().createImage(bgif);

          if (parent == null) parent = AppContext.parent;
          MediaTracker mt = new MediaTracker(parent);
          mt.addImage(image, 0);
          // Waits up to 30 seconds for decoding. A negative width or height afterwards means the
          // image did not load.
          mt.waitForAll(30000L);

          int w = image.getWidth(null);
          int h = image.getHeight(null);
          if (w < 0 || h < 0) throw new Exception("Toolbar Image Not Found");
          width = w;
          // For example, a 200x60 image gives a 200x30 toolbar with the upper 30 rows as pixelsUp
          // and the lower 30 as pixelsDown.
          height = h / 2;
                
          pixelsUp = new int[width * height];
          pixelsDown = new int[width * height];
            
          PixelGrabber pg = new PixelGrabber(image, 0, 0, width, height, pixelsUp, 0, width);
          pg.grabPixels();
            
          pg = new PixelGrabber(image, 0, height, width, height, pixelsDown, 0, width);
          pg.grabPixels();
            
       }
       catch (Exception e) {
          e.printStackTrace();
          System.err.println(e.toString() + ": " + e.getMessage());
       }
    }
            
    /**
     * Stops at end of input or at the first token that is not a word. Unknown codes still consume
     * their four numbers and are ignored, and a repeated code replaces its earlier rectangle.
     */
    private void loadRects(StreamTokenizer st)
        throws IOException
    {
        String code;
        int x, y, w, h;
        Rectangle r;
        
        while (st.nextToken() != StreamTokenizer.TT_EOF) {
            if ((code = st.sval) == null)
               break;           
            code = st.sval;
            st.nextToken(); x = (int)st.nval;
            st.nextToken(); y = (int)st.nval;
            st.nextToken(); w = (int)st.nval;
            st.nextToken(); h = (int)st.nval;
            r = new Rectangle(x, y, w, h);
            if      (code.equals("ZO")) zoomRect = r;
            else if (code.equals("ZS")) zsRect = r;
            else if (code.equals("PA")) panRect = r;
            else if (code.equals("RO")) rotateRect = r;
            else if (code.equals("ME")) measureRect = r;
            else if (code.equals("PL")) plRect = r;
            else if (code.equals("PR")) prRect = r;
            else if (code.equals("PU")) puRect = r;
            else if (code.equals("PD")) pdRect = r;
            else if (code.equals("RL")) rlRect = r;
            else if (code.equals("RR")) rrRect = r;
            else if (code.equals("RU")) ruRect = r;
            else if (code.equals("RD")) rdRect = r;
            else if (code.equals("RE")) reRect = r;
            else if (code.equals("ZU")) zuRect = r;
            else if (code.equals("ZD")) zdRect = r;
            else if (code.equals("PC")) pcRect = r;
            else if (code.equals("RC")) rotateAltRect = r;
            else if (code.equals("ER")) erRect = r;
        }
    }
    
    /**
     * Copies a w by h block starting at (srcx, srcy) in the source to (x, toolbarTop + y) in the
     * host buffer. Source rows step by width and destination rows by host.pixelWidth. For example,
     * width 200 with srcx 5 and srcy 2 starts at index 405 and runs h rows. Only the buffer
     * reference is taken under the host lock; the row copies happen outside it.
     */
    private void copyRegion(int[] srcPixels,
                            int x, int y, 
                            int w, int h,
                            int srcx, int srcy)
    {
        int[] dstPixels;
        try {
           int srclo = srcx + srcy * width;
           int srchi = srcx + (srcy + h) * width;
           int dlo = x + (host.toolbarTop + y) * host.pixelWidth;
           int yp;
           int dp;
           synchronized (host) {
              dstPixels = host.pixels;
              yp = srclo;
              dp = dlo;
           }
           for (; yp < srchi; yp += width) {                          
              System.arraycopy(srcPixels, yp, dstPixels, dp, w);
              dp += host.pixelWidth;
           }
        }
        catch (ArrayIndexOutOfBoundsException e) {
           // rect must have been too big; ignored
        }
    }
    
    private void copyRect(int[] srcPixels,
                          int x, int y, 
                          int w, int h)
    {
        // Copies the block to the same position it occupies in the toolbar image.
        copyRegion(srcPixels, x, y, w, h, x, y);
    }
    
    private void copyRect(int[] srcPixels,
                          Rectangle r)
    {
        copyRect(srcPixels, r.x, r.y, r.width, r.height);
    }

    /**
     * Fills the toolbar band with the first pressed-image pixel as background, paints the whole
     * released image, and re-applies the mode highlight. It then redraws the zoom bar at its
     * current offset without sending a zoom to the host.
     */
    public void refresh() {
       host.fillPixels(pixelsDown[0], host.pixelWidth * host.toolbarTop, host.pixelWidth * height); // clear and clip
       copyRect(pixelsUp, 0, 0, width, height); // copy entire image
       setMode(mode);
       scrollTo(zoomRect.y + scrollOffset, true, false);
    }
      
    void attach(AppContext host)
    {
        this.host = host;
        // Puts the slider at its largest offset before the first paint; justEcho in refresh keeps
        // this from changing the host's zoom.
        scrollOffset = zoomRect.height;
        refresh();
    }

    public int getDefaultColor() {
       return pixelsDown[0];
    }
      
    /**
     * A held button is drawn released before the mode buttons are redrawn. Each mode has a main
     * button and an alternate one, and both are highlighted together.
     */
    public void setMode(int m)
    {
        if (activeRect != null) copyRect(pixelsDown, activeRect);            
        mode = m;
        copyRect(m == ROTATE  ? pixelsDown : pixelsUp, rotateRect);
        copyRect(m == ROTATE  ? pixelsDown : pixelsUp, rotateAltRect);
        copyRect(m == PAN     ? pixelsDown : pixelsUp, panRect);
        copyRect(m == PAN     ? pixelsDown : pixelsUp, pcRect);
        copyRect(m == MEASURE ? pixelsDown : pixelsUp, measureRect);
    }
        
    public int getMode()
    {
        return mode;
    }
        
    public int getDrawColor()
    {
        return drawColor;
    }
        
    public Dimension getSize()
    {
        return new Dimension(width, height);
    }
    
    /**
     * Moves the slider 5 pixels per call and tells the host with the collaboration flag set. For
     * example, dir 1 at offset 40 gives 35, and dir -1 gives 45.
     */
    private void scroll(int dir)
    {
        scrollTo(zoomRect.y + scrollOffset - dir * 5, false, true);
    }
    
    /**
     * Inverse of the zoom mapping in scrollTo, and display-only. With a bar height of 80, zoom 1
     * gives offset 0 and zoom 0.25 gives offset 60.
     */
    public void setZoom(float zoom) {
       scrollTo(zoomRect.y + (int)((1 - zoom) * zoomRect.height), true, false);
    }
        
    // scrollPos at zoomRect.y is full zoom out, at zoomRect.y + zoomRect.height is full zoom in
    private void scrollTo(int scrollPos, boolean justEcho, boolean sendCollab)
    {
       // Clamps the position to the bar. For example, with zoomRect.y 100 and height 80, scrollPos
       // 150 gives 50, which sends zoom 1 - 50/80 = 0.375. Short.MAX_VALUE clamps to 80 and sends
       // 0.
       int scrollLimit = scrollPos - zoomRect.y;
       if (scrollLimit < 0) scrollLimit = 0;
       if (scrollLimit > zoomRect.height) scrollLimit = zoomRect.height;
       // When zoomRect.height is 0 there is no zoom bar and no zoom value is sent.
       if (!justEcho && zoomRect.height > 0) host.applyZoom(1f - (float)scrollLimit / zoomRect.height, sendCollab); // 1f is full zoomed out, 0f is full zoomed in
       // Without a knob, the bar shows the released look above the offset and the pressed look
       // below it.
       if (zsRect.width == 0) { // no scroll bar knob.
          scrollOffset = scrollLimit; // 0 is full zoomed out
          copyRect(pixelsUp, zoomRect.x, zoomRect.y, zoomRect.width, scrollLimit);
          copyRect(pixelsDown, zoomRect.x, zoomRect.y + scrollLimit, zoomRect.width, zoomRect.height - scrollLimit);            
       }
       else { // new bar
          int xpos = zoomRect.x + zoomRect.width - zsRect.width;
          // The old knob is erased before scrollOffset is updated, because its position comes from
          // the previous offset. The new knob, cut from the zsRect area of the pressed image, is
          // then centered on the new offset.
          copyRect(pixelsUp, xpos, zoomRect.y + scrollOffset - zsRect.height / 2, zsRect.width, zsRect.height);                              
          copyRect(pixelsUp, zoomRect.x, zoomRect.y, zoomRect.width, scrollLimit);
          copyRect(pixelsDown, zoomRect.x, zoomRect.y + scrollLimit, zoomRect.width, zoomRect.height - scrollLimit);            
          scrollOffset = scrollLimit;
          copyRegion(pixelsDown, xpos, zoomRect.y + scrollOffset - zsRect.height / 2, zsRect.width, zsRect.height, zsRect.x, zsRect.y);
       }
    }

    private void pickColor(int i)
    {
        if (i == 0) return;
        Rectangle r = rects[i];
        // The colour is the pressed-image pixel at the rectangle's center. For example, a
        // rectangle (10, 4, 8, 6) samples column 14 of row 7. Index 0 is never picked.
        drawColor = pixelsDown[r.x + (r.width >> 1) + width * (r.y + (r.height >> 1))];
        selectedIndex = i;
    }
        
    /**
     * Returns false only without a host or for points above toolbarTop; any other click is claimed
     * even if it misses every button. Where rectangles overlap, the order of these tests decides
     * which button wins.
     */
    public boolean mouseDown(int x, int y)
    {
        if (host == null) return false;

        y -= host.toolbarTop;
        if (y < 0) return false;
       
        dragging = true;
        if (panRect.inside(x, y)) {
           activeRect = null;
           setMode(PAN);     
        }
        else if (rotateRect.inside(x, y)) {
           activeRect = null;
           setMode(ROTATE);  
        }
        else if (measureRect.inside(x, y)) {
           activeRect = null;
           setMode(MEASURE); 
        }
        else if (plRect.inside(x, y)) {
           activeRect = plRect;
           copyRect(pixelsDown, activeRect);
           // Pan buttons set the first two rate components and rotate buttons the last two, each
           // to -1 or 1.
           host.setRate(-1f, 0f, 0f, 0f);
        }
        else if (prRect.inside(x, y)) {
           activeRect = prRect;
           copyRect(pixelsDown, activeRect);
           host.setRate(1f, 0f, 0f, 0f);
        }
        else if (puRect.inside(x, y)) {
           activeRect = puRect;
           copyRect(pixelsDown, activeRect);
           host.setRate(0f, -1f, 0f, 0f);
        }
        else if (pdRect.inside(x, y)) {
           activeRect = pdRect;
           copyRect(pixelsDown, activeRect);
           host.setRate(0f, 1f, 0f, 0f);
        }
        else if (rlRect.inside(x, y)) {
           activeRect = rlRect;
           copyRect(pixelsDown, activeRect);
           host.setRate(0f, 0f, -1f, 0f);
        }
        else if (rrRect.inside(x, y)) {
           activeRect = rrRect;
           copyRect(pixelsDown, activeRect);
           host.setRate(0f, 0f, 1f, 0f);
        }
        else if (ruRect.inside(x, y)) {
           activeRect = ruRect;
           copyRect(pixelsDown, activeRect);
           host.setRate(0f, 0f, 0f, -1f);
        }
        else if (rdRect.inside(x, y)) {
           activeRect = rdRect;
           copyRect(pixelsDown, activeRect);
           host.setRate(0f, 0f, 0f, 1f);
        }
        else if (pcRect.inside(x, y)) {
           activeRect = null;
           setMode(PAN);     
        }
        else if (rotateAltRect.inside(x, y)) {
           activeRect = null;
           setMode(ROTATE);  
        }
        else if (zuRect.inside(x, y)) {
           activeRect = zuRect;
           copyRect(pixelsDown, activeRect);
           scroll(1);
        }
        else if (zdRect.inside(x, y)) {
           activeRect = zdRect;
           copyRect(pixelsDown, activeRect);
           scroll(-1);
        }              
        else if (reRect.inside(x, y)) {
           // The reset button is recorded as held but not drawn pressed; mouseUp then repaints it
           // with the released look.
           activeRect = reRect;
           host.prepareReset();
           host.reset(true);
        }
        else if (zoomRect.inside(x, zoomRect.y)) {
           activeRect = zoomRect;
           scrollTo(y, false, false);
        }
        else dragging = false;
    
        return true;
    }        
    
    void reset() {
       setMode(ROTATE);
       // Clamps to the bottom of the zoom bar, which sends zoom 0 to the host.
       scrollTo(Short.MAX_VALUE, false, false);
    }

    public boolean mouseDrag(int x, int y)
    {
       if (host == null) return false;              
       // Only the zoom slider follows a drag; the return value reports whether a control is held.
       if (activeRect == zoomRect) scrollTo(y - host.toolbarTop, false, false);              
       return dragging;              
    }
        
        
    /**
     * Stops all rates on any release that ends a drag. The final slider position is sent with the
     * collaboration flag set, and a held button is redrawn released.
     */
    public boolean mouseUp(int x, int y)
    {
        if (host == null) return false;
        
        if (!dragging) return false;
               
        dragging = false;
        host.setRate(0f, 0f, 0f, 0f);
        if (activeRect == zoomRect) scrollTo(y - host.toolbarTop, false, true);
        else if (activeRect != null) copyRect(pixelsUp, activeRect);
        activeRect = null;
        return true;
    }
}
