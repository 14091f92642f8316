/*
 * Holds an image for a Hotspot action, either decoded from the archive bytes or, for a file name
 * starting with '*', rendered from a text description by createImage. setState records on/off and
 * the triggering Hotspot, and paint draws the image at that Hotspot's projected position less the
 * x, y offset, clamped to the drawing area. No image is built unless AppContext.parent is set when
 * setFile runs.
 */
package com.brivorio.hyperspace;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
  * A Hotspot action that displays an image when a Hotspot is triggered.
  */


public final class HotImage extends EventHandler 
  {

  /**
   * Offsets subtracted from the trigger's projected screen point, so positive values move the
   * image up and left.
   */
  public int x, y;
  public Image image;

  private boolean active;

  // The Hotspot which triggered us last.

  private Hotspot trigger;

  /**
   * Set when setFile renders a description instead of decoding bytes.
   */
  private boolean generated;

  /**
   * When true, paint draws the image whatever the active state.
   */
  private boolean sticky;


  /**
   * Constructor. Parameters are the name of the action, its trigger
   * Hotspot, the filename for the graphic image, and the X and Y
   * coordinates at which to display the image with respect to the
   * Hotspot's location.
   */

  public HotImage (String name, int trigger, String file, int x, int y,
      ModelArchive arc) 
    {
    super (name,trigger,file, arc);
    this.x = x;
    this.y = y;
    // Recomputes sticky for the name passed to super, so an action named "ON-INIT" is always
    // drawn.
    setStickyOn (false);
    }

  /**
    * Copy constructor.
    */

  public HotImage (HotImage srcImage) 
    {
    super (srcImage);
    x = srcImage.x;
    y = srcImage.y;
    setStickyOn (false);
    }
    

  // Load the image from the cached data when the filename changes

  public void setFile (String file, ModelArchive arc) 
    {
    super.setFile (file, arc);

    // If not embedded in a containing component, there is no image.
    if (AppContext.parent == null) 
      image = null;
    else if (file.startsWith ("*"))
      {
      generated = true;
      image = createImage (file);
      }
    else if (bytes == null)
      image = null;
    else
      image = Toolkit.getDefaultToolkit().createImage (bytes);

    // Querying the width starts loading the image.
    if (image != null)
      image.getWidth(null);
      }

  public void setStickyOn (boolean on) 
    {
    sticky = on || "ON-INIT".equals (super.name);
    }

  /**
    * Update the image's display state.
    */

  public void setState (int state, Hotspot trigger) 
    {
    // TURN_ON also records the trigger that paint anchors to; NO_CHANGE updates only the trigger;
    // any other state is ignored.
    if (state == Hotspot.TURN_ON) 
      {
      active = true;
      this.trigger = trigger;
      }
    else if (state == Hotspot.TURN_OFF) 
      {
      active = false;
      }
    else if (state == Hotspot.NO_CHANGE)
      {
      this.trigger = trigger;
      }
    }

  /**
    * Returns the image's true/false display state.
    */

  public boolean getState() 
    {
    return active;
    }

  void paint (Graphics g, AppContext appContext) 
    {
    if ((active || sticky) && (image != null))
      {
      // With no trigger yet, the origin is used, so the image lands at the top-left after
      // clamping.
      Vector3 point = trigger != null ?
          trigger.projectPosition (appContext) :
          new Vector3 (0f, 0f, 0f); 
      // Example: projected point (100, 50) with x = 10, y = 20 gives a corner at (90, 30).
      int xx = (int) (point.x) - x;
      int yy = (int) (point.y) - y;

      if (xx < 0) xx = 0;
      int w = image.getWidth (null);
      // Right-edge clamp runs after the left clamp, so in a 200-wide area a 50-wide image at 180
      // moves to 149.
      if (xx + w >= appContext.width)
        xx = appContext.width - w - 1;
      if (yy < 0) yy = 0;
      int h = image.getHeight (null);
      if (yy + h >= appContext.height)
        yy = appContext.height - h - 1;

      g.drawImage (image, xx, yy, null);
      }
    }

  // Render a text label described by '*'-separated fields
  // (BG, TC, TF, VM, HM, LS, BC, BT, TX) into a new image.

  public static Image createImage (String desc)
    {
    // Defaults: white background, black text, 3-pixel margins, no extra line spacing or border.
    int bg = 0xffffff;
    int tc = 0x000000;
    int vm = 3, hm = 3, ls = 0, bc = 0, bt = 0;
    String tx = "";
    String tf = "AP12";

    for (StringTokenizer tk = new StringTokenizer (desc, "*");
          tk.hasMoreTokens(); )
      {
      String s = tk.nextToken();
      String r = s.substring (2);
      if (s.startsWith ("TX"))
        {
        tx = r;
        // TX takes everything after "*TX" in the whole description, so the text may contain '*';
        // "*BGff0000*TXa*b" gives "a*b".
        int txi = desc.indexOf ("*TX");
        if (txi != -1)
          tx = desc.substring (txi + 3);
        if (tx == null) tx = "";
        break;
        }
      if (s.startsWith ("TF"))
        {
        // A TF value is four characters: family letter, style letter and a two-digit size; other
        // lengths are ignored.
        if (r.length() == 4)
          tf = r;
        continue;
        }
      try
        {
        // Parsed as hex through long so eight-digit values such as ffffffff fit an int;
        // unparseable values are dropped by the empty catch.
        int ival = (int) Long.parseLong (r, 16);
        if (s.startsWith ("BG"))
          bg = ival;
        else if (s.startsWith ("TC"))
          tc = ival;
        else if (s.startsWith ("VM"))
          vm = ival;
        else if (s.startsWith ("HM"))
          hm = ival;
        else if (s.startsWith ("LS"))
          ls = ival;
        else if (s.startsWith ("BC"))
          bc = ival;
        else if (s.startsWith ("BT"))
          bt = ival;
        }
      catch (Exception e) {}
      }

    Vector lines = new Vector();
    for (StringTokenizer tk = new StringTokenizer (tx, "\r\n");
        tk.hasMoreTokens(); )
      lines.addElement (tk.nextToken());

    // Example: "SB14" selects Serif, bold, size 14; unknown letters fall back to SansSerif and
    // plain.
    char ff = tf.charAt(0), fs = tf.charAt(1);
    String fn = ff == 'F' ? "Monospaced" :
                ff == 'S' ? "Serif" : "SansSerif";
    int style = fs == 'B' ? Font.BOLD :
                fs == 'I' ? Font.ITALIC :
                fs == 'X' ? Font.BOLD + Font.ITALIC : Font.PLAIN;

    Toolkit toolkit = Toolkit.getDefaultToolkit();
    int size = Math.max (3, 10 * Character.digit (tf.charAt(2), 10) +
	                        Character.digit (tf.charAt(3), 10));
    Font font = new Font (fn, style, size);
    FontMetrics fm = toolkit.getFontMetrics (font);

    // Raised characters use a Serif font at 60% of the size, at least 9 points.
    Font subFont = new Font ("Serif", Font.PLAIN, Math.max (9, 6 * size / 10));
    FontMetrics sfm = toolkit.getFontMetrics (subFont);

    // ls becomes the full line pitch: the requested extra gap plus the font's ascent and descent.
    ls += fm.getAscent() + fm.getDescent();
    int widest = 0;
    for (Enumeration i = lines.elements(); i.hasMoreElements(); )
      {
      String s = (String) i.nextElement();
      int w = fm.stringWidth (s);
      // Each '^' is not drawn and the next character is drawn smaller, so the measured width is
      // reduced as an estimate.
      for (int j = 0; j < s.length(); j++)
        if (s.charAt (j) == '^')
          w -= 3 * fm.charWidth ('^') / 2;
      if (w > widest)
        widest = w;
      }
    // Both sides get border and margin; the size is at least 1 so the image can be created.
    int width = Math.max (1, 2 * bt + 2 * hm + widest);
    int height = Math.max (1, 2 * bt + 2 * vm + ls * lines.size());

    Component rParent = AppContext.parent;
    if (rParent == null)
      return null;

    Image image;
    image = rParent.createImage (width, height);
    if (image == null)
      return null;

    Graphics g = image.getGraphics();
    g.setFont (font);

    g.setColor (new Color (bg));
    g.fillRect (0, 0, width, height);

    g.setColor (new Color (bc));
    // Draws bt nested rectangles, each 1 pixel further in, forming a border bt pixels thick.
    for (int i = 0; i < bt; i++)
      g.drawRect (i, i, width - 1 - 2 * i, height - 1 - 2 * i);

    g.setColor (new Color (tc));
    // Baseline of the first line, one line pitch below the top border and margin less the descent.
    int y = bt + vm + ls - fm.getDescent();
    for (Enumeration i = lines.elements(); i.hasMoreElements(); )
      {
      int x = bt + hm;
      String s = (String) i.nextElement();
      while (s != null)
        {
        int sup = s.indexOf('^');
        // A '^' at the end of a line has nothing to raise, so the remaining text is drawn as it
        // is.
        if (sup == -1 || sup == s.length() - 1)
          break;
        String t = s.substring (0, sup);
        g.drawString (t, x, y);
        x += fm.stringWidth (t);
        g.setFont (subFont);
        char ch = s.charAt (sup + 1);
        // The character after '^' is drawn half an ascent higher in the smaller font before the
        // main font is restored.
        g.drawString (String.valueOf (ch), x, y - fm.getAscent() / 2);
        x += sfm.charWidth (ch);
        s = s.substring (sup + 2);
        g.setFont (font);
        }
      g.drawString (s, x, y);
      y += ls;
      }

    g.dispose();
    return image;
    }
  }
