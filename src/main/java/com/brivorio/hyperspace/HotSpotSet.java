/*
 * Loads a named set of hotspots (screen rectangles or spheres in world space) and the event
 * handlers bound to them (images, sounds, links and behaviors) from a token file in a model
 * archive. It then routes mouse movement and clicks to the handlers whose matches accepts a spot's
 * current stateful name. It can also save and restore every spot's state as a string. The two
 * public vectors and the enabled flag are the state that parsing, copying, event routing and
 * drawing all share.
 */
package com.brivorio.hyperspace;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.net.URL;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public final class HotSpotSet
{
    public static final boolean included = true;
    
    /**
     * Spots are tested in this order on each mouse event, and written to the state string in this
     * order.
     */
    public Vector hotSpots = new Vector();         // Hotspot
    public Vector hotItems = new Vector();         // EventHandler that supports turnOn / turnOff

    private String name;
    /**
     * Only mouseMove, mouseDown and draw check this flag; onInit, onReset and setStateAsString
     * still fire handlers while it is false.
     */
    private boolean enabled=true;

    public HotSpotSet(String name)  {
       this.name =  name;
    }
    
    /**
     * Reads records one after another until a record type matches none of the branches below.
     * Exceptions from the archive or tokenizer pass straight to the caller.
     */
    public HotSpotSet(ModelArchive aJar, String fn, URL base) throws Exception
    {
        this.name =  Mesh.toName(fn);
        String type;
        int action;
        byte[] hotbytes;
        StreamTokenizer st;
        
        {
        // The bytes are fetched only to inspect the first one, and a fresh stream is then opened
        // for tokenizing. An empty file takes the plain-stream branch.
        hotbytes = aJar.getBytes(fn);
        // a leading newline marks a UTF-8 file
        if (hotbytes.length == 0 || ((int)hotbytes[0]) != '\n') {
           // The InputStream constructor turns each byte into one character, so multi-byte UTF-8
           // text would come out garbled without the reader branch below.
           st = new StreamTokenizer(aJar.getStream(fn));
        }
        else {
           st = new StreamTokenizer(new InputStreamReader(aJar.getStream(fn),"UTF8"));
        }
        }
        // Line ends are ignored, so one record may span lines or share a line with others. Double
        // quotes let names contain spaces.
        st.eolIsSignificant(false);
        st.quoteChar('\"');
        for (;;) {            
            type = ModelArchive.nextString(st);
            
            // H and R are tested by prefix, so letters after them act as flags. For example, "HA2"
            // reads name, center, radius and an attach name, and makes the spot two-state.
            if (type.startsWith("H")) {
               String spotName = ModelArchive.nextString(st);
               Vector3 center = ModelArchive.nextVector3D(st);
               float radius = ModelArchive.nextFloat(st);
               String attachedTo = null;
               if (-1 != type.indexOf("A")) {
                  attachedTo = ModelArchive.nextString(st);
               }
               Hotspot hs = new Hotspot(spotName, center, radius, attachedTo);
               hotSpots.addElement(hs);
               hs.setTwoState(-1 != type.indexOf("2"));
            }
            else if (type.startsWith("R")) {
               String spotName = ModelArchive.nextString(st);
               Rectangle r = new Rectangle();
               r.x = ModelArchive.nextInt(st);
               r.y = ModelArchive.nextInt(st);
               r.width = ModelArchive.nextInt(st);
               r.height = ModelArchive.nextInt(st);
               Hotspot hs = new Hotspot(spotName, r);
               hotSpots.addElement(hs);
               hs.setTwoState(-1 != type.indexOf("2"));
            }
            else if (type.equals("I")) {
               String obj = ModelArchive.nextString(st);
               action = EventHandler.toAction(ModelArchive.nextString(st));
               String imagefile = ModelArchive.nextString(st);
               int xpos = ModelArchive.nextInt(st);
               int ypos = ModelArchive.nextInt(st);
               hotItems.addElement(new HotImage(obj, action, imagefile, xpos, ypos, aJar));
            }
            else if (type.equals("S")) {
               String obj = ModelArchive.nextString(st);
               action = EventHandler.toAction(ModelArchive.nextString(st));
               String soundfile = ModelArchive.nextString(st);
               hotItems.addElement(new HotSound(obj, action, soundfile, aJar));
            }        
            else if (type.equals("A")) {
               String obj = ModelArchive.nextString(st);
               action = EventHandler.toAction(ModelArchive.nextString(st));
               String hrefURL = ModelArchive.nextString(st);
               String target = ModelArchive.nextString(st);
               hotItems.addElement(new HotURL(obj, action, hrefURL, target, base));
            }   
            else if (type.equals("B")) {
               String obj = ModelArchive.nextString(st);
               action = EventHandler.toAction(ModelArchive.nextString(st));
               String toHotSpot = ModelArchive.nextString(st);
               float startTime = ModelArchive.nextFloat(st);
               float duration = ModelArchive.nextFloat(st);
               String nextHotSpot = ModelArchive.nextString(st);
               // Field order for a behavior is target, action, spot, start, duration, next spot,
               // actor type, actor name and behavior code, followed by the code-specific extras
               // read below.
               int actorType =  Behavior.toActorType(ModelArchive.nextString(st));
               String actorName = ModelArchive.nextString(st);
               int behaviorCode = Behavior.toBehavior(ModelArchive.nextString(st));
               Behavior rb;
               hotItems.addElement(rb = new Behavior(obj, action, toHotSpot, startTime, duration,
                                                     nextHotSpot, actorType, actorName, behaviorCode));
               // Only these codes read extra fields. TRANSFORM_BOTH reads a position and then falls
               // into TRANSFORM_ORIENTATION's orientation. TRANSFORM_POSITION reads only the
               // position. Every other code reads none.
               switch (behaviorCode) {
                  // The two mouse codes each read one extra token, a hotspot name.
                  case Behavior.BEHAVIOR_DO_MOUSE_OVER:
                  case Behavior.BEHAVIOR_DO_MOUSE_CLICK:
                     rb.setHotSpotParam(ModelArchive.nextString(st));
                     break;
                  case Behavior.BEHAVIOR_TRANSFORM_POSITION:
                  case Behavior.BEHAVIOR_TRANSFORM_BOTH:
                     Vector3 vec = new Vector3();
                     vec.x = ModelArchive.nextFloat(st);
                     vec.y = ModelArchive.nextFloat(st);
                     vec.z = ModelArchive.nextFloat(st);
                     rb.setPositionParam(vec);
                     if (behaviorCode == Behavior.BEHAVIOR_TRANSFORM_POSITION) break;
                  case Behavior.BEHAVIOR_TRANSFORM_ORIENTATION:
                     vec = new Vector3();
                     vec.x = ModelArchive.nextFloat(st);
                     vec.y = ModelArchive.nextFloat(st);
                     vec.z = ModelArchive.nextFloat(st);
                     rb.setOrientationParam(vec);
                     break;
                  // The material, alpha and palette codes all read a material index first, then
                  // their own value.
                  case Behavior.BEHAVIOR_CHANGE_MATERIAL:
                     rb.setMaterialParam(ModelArchive.nextInt(st));                     
                     rb.setNewMaterialParam(ModelArchive.nextString(st), aJar);
                     break;
                  case Behavior.BEHAVIOR_CHANGE_ALPHA:
                     rb.setMaterialParam(ModelArchive.nextInt(st));
                     rb.setAlphaParam(ModelArchive.nextInt(st));
                     break;
                  case Behavior.BEHAVIOR_SET_PALETTE:
                     rb.setMaterialParam(ModelArchive.nextInt(st));                     
                     rb.setPaletteParam(ModelArchive.nextString(st));
                     break;
                  // Five floats are read in this order: a, p, y, distance, field of view.
                  case Behavior.BEHAVIOR_CAMERA:
                     float a = ModelArchive.nextFloat(st);
                     float p = ModelArchive.nextFloat(st);
                     float y = ModelArchive.nextFloat(st);
                     float dist = ModelArchive.nextFloat(st);
                     float fov = ModelArchive.nextFloat(st);
                     rb.setCameraParam(a,p,y,dist,fov);
                     break;
               }
            } 
            else break;
        } 
    }

    /**
     * Copies the name and builds a new Hotspot from each spot. Each handler is rebuilt through the
     * copy constructor of the first class it is an instance of, tested in the order HotImage,
     * HotURL, Behavior, HotSound. A handler matching none of them is dropped. The enabled flag is
     * not copied, so the copy starts enabled.
     */
    public HotSpotSet(HotSpotSet original) {
        name = original.name;

        Enumeration e = original.hotSpots.elements();
        while (e.hasMoreElements())  hotSpots.addElement(new Hotspot((Hotspot)e.nextElement()));

        Object o;
        e = original.hotItems.elements();
        while (e.hasMoreElements())  {
           EventHandler eh = null;
           o = e.nextElement();
           if ((hotImageClass == null ? (hotImageClass = classForName("com.brivorio.hyperspace.HotImage")) : hotImageClass).isInstance(o))
              eh = new HotImage((HotImage) o);
           else if ((hotUrlClass == null ? (hotUrlClass = classForName("com.brivorio.hyperspace.HotURL")) : hotUrlClass).isInstance(o))
              eh = new HotURL((HotURL) o);
           else if ((behaviorClass == null ? (behaviorClass = classForName("com.brivorio.hyperspace.Behavior")) : behaviorClass).isInstance(o))
              eh = new Behavior((Behavior) o);
           else if ((hotSoundClass == null ? (hotSoundClass = classForName("com.brivorio.hyperspace.HotSound")) : hotSoundClass).isInstance(o))
              eh = new HotSound((HotSound) o);
           if (eh != null) hotItems.addElement(eh);              
       }
   }

    public String toString() {
       // A null name prints as an empty string.
       return (name == null ? "" : name);
    }

    public void setName(String name) {
       this.name = name;
    }

    public String describe() {
       // For example, a disabled set named "lobby" gives "lobby (disabled)".
       return toString() + (enabled ? "" : " (disabled)");
    }
    
    public void setEnabled(boolean tf) {
       this.enabled = tf;
    }

    public boolean isEnabled() {
       return enabled;
    }

   public void onInit() {
      // Fires the click handlers for a spot named ON-INIT. A missing spot does nothing.
      activateByName("ON-INIT", EventHandler.MOUSE_CLICK, true);
   }

   /**
    * After the RESET handlers fire, every two-state spot that is not in its default state is
    * flipped back. byMouse is false here, so its hover handlers are not switched on.
    */
   public void onReset() {
      activateByName("RESET", EventHandler.MOUSE_CLICK, true);
      // set any two-state hotspots that are not in default to just the default
      Enumeration e = hotSpots.elements();
      while (e.hasMoreElements()) {
         Hotspot hs = (Hotspot) e.nextElement();
         if (hs.getTwoState() && !hs.inDefaultState()) {
            activateSpot(hs, false);
         }
      }
   }

   /**
    * Expects "name=value;" pairs. Two-state spots use 1 for default and 2 otherwise; other spots
    * use + for on and - for off. Each pair is checked against every spot, so spots sharing a name
    * are all updated. For example, "door=2;" with door in its default state calls activateSpot
    * once, which moves door to its next state. A single-state spot whose on flag differs is driven
    * through activateByName with MOUSE_OVER.
    */
   public void setStateAsString(String state) {
      StringTokenizer st = new StringTokenizer(state, "=;");
      String hotSpotName;
      String s;
      while (st.hasMoreTokens()) {
         hotSpotName = st.nextToken();
         s = st.nextToken();
         Enumeration e = hotSpots.elements();
         while (e.hasMoreElements()) {
            Hotspot hs = (Hotspot) e.nextElement();
            if (hs.toString().equals(hotSpotName)) {
               if (hs.getTwoState()) {
                  if ((hs.inDefaultState()) != (s.equals("1"))) {
                     activateSpot(hs, false);
                  }
               } else {
                  if (hs.isOn() != (s.equals("+"))) {
                     activateByName(hs.getStatefulName(), EventHandler.MOUSE_OVER, !hs.isOn());
                  }
               }
            }
         }
      }
   }

   /**
    * Produces the format that setStateAsString reads. For example, a two-state door in its default
    * state and a lit lamp give "door=1;lamp=+;".
    */
   public String getStateAsString() {
      StringBuffer sb = new StringBuffer();
      Enumeration e = hotSpots.elements();
      while (e.hasMoreElements()) {
         Hotspot hs = (Hotspot) e.nextElement();
         if (hs.getTwoState()) {
            sb.append(hs).append('=').append(hs.inDefaultState() ? '1' : '2');
         } else {
            sb.append(hs).append('=').append(hs.isOn() ? '+' : '-');
         }
         sb.append(';');
      }
      return sb.toString();
   }

    /**
     * Returns true if at least one hover handler received a state change.
     */
    public boolean mouseMove(Vector3 worldPoint, Point screenPoint, AppContext aContext)
    {
        boolean ret = false;
        if (!enabled) return ret;

        // pre-emptive turn off of anything that supports clicks (including under cursor)
        Enumeration e = hotItems.elements();
        EventHandler eh;
        // Because every click-driven handler is turned off here first, a click effect lasts only
        // until the next mouse move.
        while (e.hasMoreElements()) {
           eh = (EventHandler) e.nextElement();
           if (eh.onClick()) eh.setState(Hotspot.TURN_OFF, null);
        }

        String hName;
        e = hotSpots.elements();
        while (e.hasMoreElements()) {
            Hotspot spot = (Hotspot) e.nextElement();
            // test reports a state per spot. Spots reporting NO_CHANGE are skipped, so handlers
            // are only told about transitions.
            int state = spot.test(worldPoint, screenPoint, aContext);
            if (state == Hotspot.NO_CHANGE) continue;
            hName = spot.getStatefulName();
            Enumeration f = hotItems.elements();
            while (f.hasMoreElements())   {
               eh = (EventHandler) f.nextElement();

               if (!eh.onMove()) continue;
               if (eh.matches(hName)) {
                  ret = true;
                  eh.setState(state, spot);
               }

            }
        }
        return ret;
    }

    /**
     * Every triggered spot is activated, not just the first. The result is true if any of them
     * matched a click handler.
     */
    public boolean mouseDown(Vector3 worldPoint, Point screenPoint, AppContext aContext)
    {
        boolean ret = false;
        if (!enabled) return ret;

        Enumeration e = hotSpots.elements();
        Hotspot spot;
        while (e.hasMoreElements()) {
            spot = (Hotspot) e.nextElement();
            if (spot.isTriggered(worldPoint, screenPoint, aContext)) {
               if (activateSpot(spot, true)) ret = true;
            }
        }
        return ret;
    }

    /**
     * For a two-state spot, the hover handlers of the old name are turned off, the spot advances,
     * and the new name is used from then on. Click handlers are then turned on, and, only for
     * mouse-caused changes, the hover handlers of the new name too. Reading hName again after
     * nextState is what binds click handlers to the new state rather than the old one. Returns
     * true only if a click handler matched.
     */
    private boolean activateSpot(Hotspot spot, boolean byMouse) {
        String hName = spot.getStatefulName();
        Enumeration e;
        EventHandler eh;
        boolean ret = false;
        if (spot.getTwoState()) {
           // turn off all holding handlers for old hot spot name
           e = hotItems.elements();
           while (e.hasMoreElements())
           {
              eh = (EventHandler) e.nextElement();
              if (eh.onMove() && eh.matches(hName)) {
                 eh.setState(Hotspot.TURN_OFF, spot);
              }
           }
           spot.nextState();
           hName = spot.getStatefulName();
        }

        e = hotItems.elements();
        while (e.hasMoreElements()) {
           eh = (EventHandler) e.nextElement();
           if (eh.onClick() && eh.matches(hName)) {
              ret = true;
              eh.setState(Hotspot.TURN_ON, spot);
           }

        }
        if (spot.getTwoState() && byMouse) {
           // turn on all holding handlers for new hot spot name only if caused by mouse
           e = hotItems.elements();
           while (e.hasMoreElements())  {
              eh = (EventHandler) e.nextElement();
              if (eh.onMove() && eh.matches(hName)) {
                 eh.setState(Hotspot.TURN_ON, spot);
              }
           }
        }
        return ret;
    }

   /**
    * Matches spots against their name before advancing them, then advances every matching spot. It
    * then signals handlers whose action equals the given one and that match the advanced name:
    * TURN_ON if turnOnOffChange is true, TURN_OFF otherwise. A name that matches no spot does
    * nothing.
    */
   void activateByName(String name, int action, boolean turnOnOffChange) {
      Enumeration e = hotSpots.elements();
      while (e.hasMoreElements()) {
         Hotspot spot = (Hotspot) e.nextElement();
         if (spot.getStatefulName().equals(name)) {
            spot.nextState();
            String hName = spot.getStatefulName();
            Enumeration f = hotItems.elements();
            while (f.hasMoreElements()) {
               EventHandler eh = (EventHandler) f.nextElement();
               if (eh.action == action && eh.matches(hName)) {
                  eh.setState(turnOnOffChange ? Hotspot.TURN_ON : Hotspot.TURN_OFF, spot);
               }
            }
         }
      }
   }

    public void draw(Graphics g, AppContext aContext)
    {
       if (!enabled) return;
       EventHandler eh;
       Enumeration e = hotItems.elements();
       // Handlers paint in list order, so later entries draw over earlier ones.
       while (e.hasMoreElements()) {
          eh = (EventHandler) e.nextElement();
          eh.paint(g, aContext);
       }
    }

    /**
     * Filled lazily on first use by the copy constructor and then reused.
     */
    static Class hotImageClass, hotUrlClass, behaviorClass, hotSoundClass;
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException x) {
            // The checked ClassNotFoundException is rethrown as an error with the cause attached,
            // so the copy constructor needs no throws clause.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(x);
        }
    }

}
