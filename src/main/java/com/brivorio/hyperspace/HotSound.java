package com.brivorio.hyperspace;

/** A Hotspot action that plays audio when triggered.
  * Two player implementations are used, chosen by the JVM version.
  *<p>
  * The newer player must not be loaded on JVM 1.0 or 1.1, so it is
  * only referenced <i>after</i> determining the JVM version.
  */


public final class HotSound extends EventHandler 
  {

  // Either a SoundClip or a SoundPlayer.

  private Object player;

  // Whether the JVM is newer than 1.1

  private boolean modernApi;

  /** Constructor. Parameters are the name of the action, its trigger
    * Hotspot, and the filename for the audio clip.
    */

  public HotSound (String name, int trigger, String file, ModelArchive arc) 
    {
    super (name, trigger, file, arc);
    }

  /** Copy constructor.
   */

  public HotSound (HotSound proto) 
    {
    super (proto);
    }

  /** Load the audio clip from the cached data 
   *  when the filename parameter changes.
   */

  public void setFile (String file, ModelArchive arc) 
    {
    super.setFile (file, arc);

    player = null;
    String jvm = System.getProperty ("java.version");
    // Only "1.0" and "1.1" prefixes count as old; any other version string selects SoundPlayer.
    modernApi = !jvm.startsWith ("1.0") && !jvm.startsWith ("1.1");

    // The next few lines must never be changed so as to cause
    // SoundPlayer to be loaded under JDK < 1.2.

    if (bytes != null)
      {
      try 
        {
        // SoundPlayer is named only on this branch, so older JVMs never load it.
        if (modernApi)
          player = new SoundPlayer (bytes);
        else
          player = new SoundClip (bytes);
        }
      catch (Exception e) 
        {
        // player stays null, so setState plays nothing.
        System.err.println 
            ("Unable to play sound file "+file+" on this platform");
        }
      }
  }


  /** Play the audio upon a true transition of the Hotspot state.
    */

  public void setState (int state, Hotspot trigger) 
    {
    if (state != Hotspot.TURN_ON) 
      return;
    if (player == null)
      return;
    // The cast matches setFile, because player and modernApi are set together there.
    if (modernApi)
      ((SoundPlayer)player).play();
    else 
      ((SoundClip)player).play();
    }
  }
