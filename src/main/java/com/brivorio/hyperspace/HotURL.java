package com.brivorio.hyperspace;

import java.io.InputStream;
import java.net.URL;

/** A Hotspot action that loads a new web page
  *  in a target window or frame, or otherwise
  *  fetches the URL in the background.
  */

public final class HotURL extends EventHandler 
  {

  /** The URL to which this class links.  */
  public String url;

  /** The frame or window target to which this URL/URN
   *  is to be loaded, or the empty string for none.
   */
  public String target;

  // The host used to show documents in a target frame or window.

  private static DocumentHost browser;

  /**
   * Base against which a relative url is resolved before being read in the background.
   */
  private URL base;

  /** Constructor. Parameters are the name of the action, its trigger
    * Hotspot, and the relative or absolute URL that this Hotspot will
    * load when triggered. 
   *  An optional target may be specified. 
   */

  public HotURL 
        (String name, int trigger, String url, String target, URL base) 
    {
    // A HotURL has no file or archive data.
    super (name, trigger, null, null);
    this.target = target;
    this.url = url;
    this.base = base;
    }


  /** Copy constructor. */

  public HotURL (HotURL proto) 
    {
    super (proto);
    this.target = proto.target;
    this.url = proto.url;
    this.base = proto.base;
    }

  /** The default string representation of an Action
    * writes the action's name.
    * A URL's default string representation appends the URL
    * to the name, to simplify debugging.
    */

  public String toString()
    {
    return super.getName() + " (" + url + ")";
    }

  /** Register the browser used to show documents
    * in a target frame or window.
    */

  public static void setBrowser (DocumentHost theBrowser) 
    {
    // Static and shared by every HotURL; the last registration wins.
    browser = theBrowser;
    }

  /** Load a new page upon a true transition of the Hotspot state.
    */

  public void setState (int  state, final Hotspot trigger) 
    {
    if (state != Hotspot.TURN_ON) 
      return;

    // Without a registered browser, a targeted trigger does nothing.
    if (target != null && !target.equals (""))
      {
      if (browser != null) 
        browser.showDocument (url, target);
      }
    else 
      {
      // Touch the URL by reading it fully in the background
      Thread thread = new Thread (new Runnable() 
          {
          public void run() 
            {
            InputStream is = null;
            try 
              {
              // A relative url with a null base throws here; the exception is caught and reported.
              is = 
                  new URL (getBase (HotURL.this), url).openStream();
              // Read the whole file and discard it.
              while (is.read() != -1);
              is.close();
              }
            catch (Exception e) 
              {
              System.err.println ("Error touching "+url);
              }
            finally
              {
              if (is != null)
                try { is.close(); } catch (Exception e) {}
              }
            } 
        },
        "Touch URL");
      // Each TURN_ON starts a separate thread, so the caller never waits on the network.
      thread.start();
      }
    }

  static URL getBase (HotURL hotURL) 
    {
    return hotURL.base;
  }
}
