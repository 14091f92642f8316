/*
 * Holds one script: preconditions, assignments, scripts that must run first ("before" entries) and
 * timed "at" entries that drive sequences, views, waypoints, lights, nested scripts and variable
 * assignments. The model is built from XML or from editing calls, and each change calls setDirty,
 * which marks the parent and the scripts model dirty and invalidates the cached runtimes.
 * getRuntime turns the model into a ScriptRuntime by sorting entries by time and flattening them
 * into parallel arrays, with one cached runtime per instance (unchanged, or with camera entries
 * removed). Queries about objects, durations, cycles and views recurse through nested and before
 * scripts via the shared scripts model.
 */
package com.brivorio.master.model;

import com.brivorio.master.runtime.SceneRuntime;
import com.brivorio.master.runtime.ScriptRuntime;
import com.brivorio.master.runtime.SequenceRuntime;
import com.brivorio.master.runtime.ViewRuntime;
import com.brivorio.serialize.DefaultXMLFactory;
import com.brivorio.serialize.XMLAttributes;
import com.brivorio.serialize.XMLFactory;
import com.brivorio.serialize.XMLInputStream;
import com.brivorio.serialize.XMLOutputStream;
import com.brivorio.serialize.XMLParent;
import com.brivorio.serialize.XMLSerializable;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Serves as an XML parent for its four child kinds, is itself serializable, and can be
 * time-scaled.
 */
public class ScriptModel implements XMLParent, XMLSerializable, Scaleable {
  /**
   * Direct owner, which may be the scripts model itself or a container that only gives access to
   * one.
   */
  XMLSerializable parent;
  /**
   * Resolved from the parent in setParent and used for every script lookup by id.
   */
  ScriptsModel scriptsModel;

  String scriptID, desc;
  /**
   * Defaults to true so scripts read from XML without the attribute count as built in; the editor
   * constructors set it false.
   */
  boolean builtIn = true;
  /**
   * NaN means no frame rate is set; hasFrameRate and serialize both test for NaN.
   */
  float frameRate = Float.NaN;
  /**
   * The four child lists; at is kept sorted by time by sortAts before runtimes are built, and
   * several remove methods replace these vectors with new ones rather than editing them.
   */
  protected Vector
    pre = new Vector(),
    assign = new Vector(),
    before = new Vector(),
    at = new Vector();

  String replacedScriptID;
  
  /**
   * Number of runtime variants kept per script; indexes 0 and 1 match UNCHANGED and NO_CAMERA.
   */
  private final static int instanceCount = 2;
  public static int UNCHANGED = 0;
  public static int NO_CAMERA = 1;
  /**
   * Appended to the script id when a runtime is initialised, so the no-camera runtime gets an id
   * ending in "_NoCam".
   */
  private final static String[] instanceSuffixes = new String [] { "", "_NoCam" };
  /**
   * Cached runtime per instance, created on first use and reused after; runtimeValid says whether
   * its contents still match the model.
   */
  ScriptRuntime[] runtimes = new ScriptRuntime [instanceCount];
  boolean[] runtimeValid = new boolean [instanceCount];
  
  /**
   * Re-entry guard for getDuration so nested scripts that refer back to this one do not recurse
   * forever.
   */
  private boolean durationActive = false;

  /**
   * Reads attributes with the current field values as defaults, then registers factories so that
   * pre, assign, before and at child elements are created under this script.
   */
  public ScriptModel(XMLInputStream xstream, XMLAttributes attrs, Object parent) {
    setParent((XMLSerializable)parent);

    scriptID = attrs.get("id", scriptID);
    desc = attrs.get("desc", desc);
    builtIn = attrs.get("built-in", builtIn);
    replacedScriptID = attrs.get("replaces", replacedScriptID);
    frameRate = attrs.get("frame-rate", frameRate);

    xstream.register(this, PreModel.getFactory());
    xstream.register(this, AssignModel.getFactory());
    xstream.register(this, BeforeModel.getFactory());
    xstream.register(this, AtModel.getFactory());
    
    // Orders the at entries by time, then fails through Validation if id or desc is missing.
    sortAts();

    scriptID = Validation.idRequired("script id", scriptID);
    desc = Validation.attrRequired("script desc", desc);
  }

  public String toString() {
    return desc;
  }

  /**
   * Only a ScriptsModel or a ScriptModelContainer sets scriptsModel; any other parent leaves it
   * unchanged.
   */
  public void setParent(XMLSerializable parent) {
    this.parent = parent;
    if (parent instanceof ScriptsModel)
      scriptsModel = (ScriptsModel)parent;
    else if (parent instanceof ScriptModelContainer)
      scriptsModel = ((ScriptModelContainer)parent).getScriptsModel();
  }

  public void setDirty() {
    propagateDirty(true);
  }

  /**
   * Marks both the parent and, when different, the scripts model dirty. When the change affects
   * playback, every runtime is flagged invalid; instance 0 stays invalid until the next
   * getRuntime, while any later instance that already exists is rebuilt at once through
   * getRuntime.
   */
  private void propagateDirty(boolean affectsRuntime) {
    parent.setDirty();
    if (scriptsModel != parent)
      scriptsModel.setDirty();

    if (affectsRuntime) {
      for (int i=0; i<instanceCount; i++) {
        runtimeValid[i] = false;
        if (i > 0 && runtimes[i] != null) {
	  runtimes[i] = getRuntime(i);
          runtimeValid[i] = true;
	}
      }
    }
  }

  public ScriptsModel getParent() { return scriptsModel; }

  /**
   * Builds the "init" script: the sequences model fills it from the current state, then a time-0
   * entry naming view "init" is added through newChild.
   */
  public ScriptModel(SequencesModel seq, ScriptsModel parent) {
    setParent(parent);
    scriptID = "init";
    desc = "Init";
    seq.generateCurrentScript(this, false);  
    newChild(new AtModel(0, "init", this));
    this.setDirty();
  }

  public ScriptModel(ScriptsModel parent, boolean includeInitialCamera) {
    this((XMLSerializable)parent, includeInitialCamera);
  }
  
  public ScriptModel(ScriptModelContainer parent, boolean includeInitialCamera) {
    this((XMLSerializable)parent, includeInitialCamera);
  }

  /**
   * New editor script with a generated unique id. With includeInitialCamera and an existing init
   * script, the init script becomes a before entry, and the last of its at entries that has a view
   * is duplicated for this script and moved to time 0, so playback starts from the camera the init
   * script ended on.
   */
  ScriptModel(XMLSerializable parent, boolean includeInitialCamera) {
    this.builtIn = false;

    setParent(parent);
    scriptID = Validation.generateUniqueID();
    desc = "Unnamed";
    if (includeInitialCamera) {
      ScriptModel initScript = scriptsModel.getScript(scriptsModel.getInit());
      if (initScript != null) {
	before.addElement(new BeforeModel(this, initScript.getID()));
	AtModel lastView = null;
	for (Enumeration e=initScript.at.elements(); e.hasMoreElements();) {
	  AtModel atModel = (AtModel)e.nextElement();
	  if (atModel.getView() != null)
	    lastView = atModel;
	}
	if (lastView != null) {
	  AtModel newAt = lastView.duplicate(this, true);
	  newAt.setT(0);
	}
      }
    }
    this.setDirty();
  }

  public String getID() { return scriptID; }

  public void setID(String newID) { scriptID = newID; }

  public String getDesc() { return desc; }

  public boolean getBuiltIn() { return builtIn; }

  public boolean hasFrameRate() { return !Float.isNaN(frameRate); }

  public float getFrameRate() { return frameRate; }

  /**
   * The NaN check comes first because NaN never equals NaN, so the plain comparison alone would
   * mark the model dirty when both values are unset.
   */
  public void setFrameRate(float fps) {
    if (Float.isNaN(frameRate) && Float.isNaN(fps))
      return;
    if (fps == frameRate)
      return;
    frameRate = fps;
    this.setDirty();
  }

  public Vector getPre() { return pre; }

  public Vector getAssign() { return assign; }

  public Vector getBefore() { return before; }

  /**
   * Ignores null and ids already present, so each before script appears at most once.
   */
  public void addBefore(String before) {
    if (before != null && !hasBeforeScript(before)) {
      this.before.addElement(new BeforeModel(this, before));
      this.setDirty();
    }
  }

  public Vector getAt() { return at; }

  public boolean isInitScript() { return scriptID.equals(scriptsModel.getInit()); }

  public boolean isInInitScript() { return scriptsModel.isInInitScript(scriptID); }

  /**
   * Searches the before chain depth first: true if bid is a direct before or a before of any
   * before, at any depth.
   */
  public boolean hasBeforeOf(String bid) {
    for (Enumeration e = before.elements(); e.hasMoreElements();) {
      String beforeID = ((BeforeModel)e.nextElement()).getScript();
      if (bid.equals(beforeID))
        return true;
      if (scriptsModel.getScript(beforeID).hasBeforeOf(bid))
        return true;
    }
    return false;
  }

  public String getPreValue(String name) {
    if (name == null)
      return null;
    for (Enumeration e=pre.elements(); e.hasMoreElements();) {
      PreModel pre = (PreModel)e.nextElement();
      if (name.equals(pre.getVariable()))
        return pre.getValue();
    }
    return null;
  }

  /**
   * Updates the value of an existing precondition for name in place, or removes it when value is
   * null; a new precondition is only added for a non-null value. A null name does nothing.
   */
  public void setPre(String name, String value) {
    if (name == null)
      return;
    for (Enumeration e=pre.elements(); e.hasMoreElements();) {
      PreModel pre = (PreModel)e.nextElement();
      if (name.equals(pre.getVariable())) {
	if (value == null) {
	  this.pre.removeElement(pre);
	  this.setDirty();
	} else
	  pre.setValue(value);
        return;
      }
    }
    if (value != null) {
      this.pre.addElement(new PreModel(this, name, value));
      this.setDirty();
    }
  }

  /**
   * Description-style changes call propagateDirty(false) so the cached runtimes stay valid.
   */
  public void setReplacedScriptID(String id) {
    replacedScriptID = id;
    propagateDirty(false);
  }

  public String getReplacedScriptID() { return replacedScriptID; }

  /**
   * True when any script in the scripts model names this script's id as the one it replaces.
   */
  public boolean isReplaced() {
    Vector scripts = scriptsModel.getScript();
    for (Enumeration e = scripts.elements(); e.hasMoreElements();) {
      ScriptModel script = (ScriptModel)e.nextElement();
      if (scriptID.equals(script.getReplacedScriptID()))
	return true;
    }
    return false;
  }

  public boolean hasViews() {
    for (Enumeration e = at.elements(); e.hasMoreElements();) {
      AtModel at = (AtModel)e.nextElement();
      if (at.getView() != null)
	return true;
    }
    return false;
  }

  /**
   * Takes the last view found in the before scripts, in order, then lets any view in this script's
   * own at entries override it, so the result is the view in effect at the end of playback.
   */
  public ViewModel getLastView() {
    ViewModel lastView = null;
    for (Enumeration e = before.elements(); e.hasMoreElements();) {
      BeforeModel before = (BeforeModel)e.nextElement();
      ScriptModel beforeScript = scriptsModel.getScript(before.getScript());
      ViewModel lastViewOfBefore = beforeScript.getLastView();
      if (lastViewOfBefore != null)
        lastView = lastViewOfBefore;
    }
    for (Enumeration e = at.elements(); e.hasMoreElements();) {
      AtModel at = (AtModel)e.nextElement();
      ViewModel view = at.getView();
      if (view != null)
        lastView = view;
    }
    return lastView;
  }

  public boolean isEmpty() { return at.isEmpty(); }

  public float getCurrentTime() { return getRuntime().currentTime; }

  public void setDesc(String desc, boolean dirty) {
    this.desc = desc;
    if (dirty)
      propagateDirty(false);
  }

  public void setDesc(String desc) {
    this.desc = desc;
    propagateDirty(false);
  }

  public void setBuiltIn(boolean builtIn) {
    this.builtIn = builtIn;
    propagateDirty(false);
  }

  private boolean hasBeforeScript(String script) {
    for (Enumeration e = before.elements(); e.hasMoreElements();)
      if (script.equals(((BeforeModel)e.nextElement()).getScript()))
        return true;
    return false;
  }

  /**
   * Returns null when no before chain loops, otherwise the quoted descriptions collected by
   * findCycle, each preceded by a space.
   */
  public String checkCycle() {
    for (Enumeration e = before.elements(); e.hasMoreElements();) {
      Vector cycle;
      String sname = ((BeforeModel)e.nextElement()).getScript();
      if ((cycle = findCycle(sname, 0)) != null) {
        String looplist = "";
        for (Enumeration e2 = cycle.elements(); e2.hasMoreElements();)
          looplist += " " + e2.nextElement();
        return looplist;
      }
    }
    return null;
  }
  
  /**
   * Follows before links recursively. A missing script ends a branch; going deeper than 30 levels
   * is treated as a loop and returns an empty vector, to which each script on the way back adds
   * its quoted description once. Example: A before B before A reaches depth 31 and returns a list
   * holding "A" and "B".
   */
  private Vector findCycle(String sname, int depth) {
    ScriptModel script = scriptsModel.getScript(sname);
    if (script == null)
      return null;

    if (depth > 30)
      return new Vector();

    for (Enumeration e = script.before.elements(); e.hasMoreElements();) {
      String before = ((BeforeModel)e.nextElement()).getScript();
      Vector cycle = findCycle(before, depth+1);
      if (cycle != null) {
        String desc = "\"" + script.getDesc() + "\"";
        if (!cycle.contains(desc))
	  cycle.addElement(desc);
	return cycle;
      }
    }
    return null;
  }

  /**
   * Checks each at entry's sequence and nested script, recursing into nested scripts, and stops at
   * the first match.
   */
  public boolean exposesObject(String obj) {
    for (Enumeration e = at.elements(); e.hasMoreElements();) {
      AtModel at = (AtModel)e.nextElement();

      SequenceModel seq = scriptsModel.getParent().getSequences().getSequence(at.getSequence());
      if (seq != null && seq.exposesObject(obj))
        return true;

      ScriptModel script = scriptsModel.getScript(at.getScript());
      if (script != null && script.exposesObject(obj))
        return true;
    }
    return false;
  }

  /**
   * Same walk as exposesObject, but sequences that are alpha peers of ignorePeerID do not count.
   */
  public boolean actsOnObject(String obj, String ignorePeerID) {
    for (Enumeration e = at.elements(); e.hasMoreElements();) {
      AtModel at = (AtModel)e.nextElement();

      SequenceModel seq = scriptsModel.getParent().getSequences().getSequence(at.getSequence());
      if (seq != null && seq.actsOnObject(obj) && !seq.isAlphaPeer(ignorePeerID))
        return true;

      ScriptModel script = scriptsModel.getScript(at.getScript());
      if (script != null && script.actsOnObject(obj, ignorePeerID))
        return true;
    }
    return false;
  }

  public boolean actsOnObjectAlpha(String obj, String ignorePeerID) {
    for (Enumeration e = at.elements(); e.hasMoreElements();) {
      AtModel at = (AtModel)e.nextElement();

      SequenceModel seq = scriptsModel.getParent().getSequences().getSequence(at.getSequence());
      if (seq != null && seq.actsOnObjectAlpha(obj) && !seq.isAlphaPeer(ignorePeerID))
        return true;

      ScriptModel script = scriptsModel.getScript(at.getScript());
      if (script != null && script.actsOnObjectAlpha(obj, ignorePeerID))
        return true;
    }
    return false;
  }

  /**
   * A null seqID matches entries that set a view without a sequence; otherwise the sequence id
   * must match exactly.
   */
  public boolean actsOnSequence(String seqID) {
    for (Enumeration e = at.elements(); e.hasMoreElements();) {
      AtModel at = (AtModel)e.nextElement();
      if ((seqID == null && at.getSequence() == null && at.getView() != null)
        || (seqID != null && seqID.equals(at.getSequence())))
        return true;
    }
    return false;
  }

  /**
   * The at entry's waypoint is passed along so the sequence can test the swap at that point only.
   */
  public boolean hasSwapMaterial(String mat, String swap) {
    for (Enumeration e = at.elements(); e.hasMoreElements();) {
      AtModel at = (AtModel)e.nextElement();

      SequenceModel seq = scriptsModel.getParent().getSequences().getSequence(at.getSequence());
      if (seq != null && seq.hasSwapMaterial(mat, swap, at.getWaypoint()))
        return true;

      ScriptModel script = scriptsModel.getScript(at.getScript());
      if (script != null && script.hasSwapMaterial(mat, swap))
        return true;
    }
    return false;
  }

  /**
   * Adds each variable assigned in any at entry to list, skipping names already present; the
   * caller supplies and owns the list.
   */
  public void getAllVariableNames(Vector list) {
    for (Enumeration e = at.elements(); e.hasMoreElements();) {
      AtModel at = (AtModel)e.nextElement();
      Vector list2 = at.getAssign();
      int count = list2.size();
      for (int i=0; i<count; i++) {
        AssignModel assign = (AssignModel)list2.elementAt(i);
        String variable = assign.getVariable();
        if (!list.contains(variable))
          list.addElement(variable);
      }
    }
  }

  /**
   * Adds the distinct values that at entries assign to the given variable.
   */
  public void getAllVariableValues(String variable, Vector list) {
    for (Enumeration e = at.elements(); e.hasMoreElements();) {
      AtModel at = (AtModel)e.nextElement();
      Vector list2 = at.getAssign();
      int count = list2.size();
      for (int i=0; i<count; i++) {
        AssignModel assign = (AssignModel)list2.elementAt(i);
        String var = assign.getVariable();
        String value = assign.getValue();
        if (var.equals(variable) && !list.contains(value))
          list.addElement(value);
      }
    }
  }

  public void removeAt(AtModel atModel) {
    at.removeElement(atModel);
    setDirty();
  }

  public AtModel addAt(float t, String view) {
    AtModel atModel = new AtModel(t, view, this);
    at.addElement(atModel);
    setDirty();
    return atModel;
  }

  public AtModel addAt(float t, ViewModel view) {
    AtModel atModel = new AtModel(t, view, this);
    at.addElement(atModel);
    setDirty();
    return atModel;
  }

  /**
   * Creates an entry with no view and puts the assignment first in its list.
   */
  public AtModel addAt(float t, String variable, String value) {
    AtModel atModel = new AtModel(t, (ViewModel)null, this);
    at.addElement(atModel);
    atModel.getAssign().insertElementAt(new AssignModel(atModel, variable, value), 0);
    setDirty();
    return atModel;
  }

  public AtModel addAt(float t, String sequence, Float p, String waypoint) {
    AtModel atModel = new AtModel(t, sequence, p, waypoint, this);
    at.addElement(atModel);
    setDirty();
    return atModel;
  }

  public AtModel addAt(float t, WaypointModel waypt) {
    AtModel atModel = new AtModel(t, waypt, this);
    at.addElement(atModel);
    setDirty();
    return atModel;
  }

  public AtModel addAt(float t, Vector ambientLights, Vector directionalLights) {
    AtModel atModel = new AtModel(t, ambientLights, directionalLights, this);
    at.addElement(atModel);
    setDirty();
    return atModel;
  }

  /**
   * An empty at entry marks the end of the script. The last empty entry is moved to t, or a new
   * one is appended if none exists; the vector is not re-sorted here, which getRuntime does before
   * use.
   */
  public AtModel setDuration(float t) {
    AtModel emptyAt = null;
    for (Enumeration e = at.elements(); e.hasMoreElements();) {
      AtModel at = (AtModel)e.nextElement();
      if (at.isEmpty())
        emptyAt = at;
    }
    if (emptyAt == null) {
      emptyAt = new AtModel(t, this);
      at.addElement(emptyAt);
    } else
      emptyAt.setT(t);
    setDirty();
    return emptyAt;
  }

  /**
   * Drops every empty at entry into a new vector, so callers holding the old one from getAt keep a
   * stale list.
   */
  public void trimDuration() {
    Vector newAt = new Vector();
    for (Enumeration e = at.elements(); e.hasMoreElements();) {
      AtModel at = (AtModel)e.nextElement();
      if (!at.isEmpty())
	newAt.addElement(at);
    }
    at = newAt;
    setDirty();
  }

  /**
   * These playback calls go through getRuntime, which rebuilds the runtime first if the model
   * changed.
   */
  public boolean jumpCurrent(float newTime) {
    return getRuntime().jumpCurrent(newTime);
  }

  public void jumpToEnd() {
    getRuntime().jumpToEnd();
  }

  public boolean prepareToPlay() {
    return getRuntime().prepareToPlay();
  }

  public ScriptRuntime getCurrentBefore() {
    return getRuntime().getCurrentBefore();
  }

  public boolean stepCurrent(float deltaTime) {
    return getRuntime().stepCurrent(deltaTime);
  }

  /**
   * All preconditions must pass against the master model; an empty list passes.
   */
  public boolean testPreconditions() {
    for (Enumeration e = pre.elements(); e.hasMoreElements();) {
      PreModel pre = (PreModel)e.nextElement();
      if (!pre.test(scriptsModel.getParent()))
        return false;
    }
    return true;
  }

  /**
   * Lazily loaded Class objects, cached by classForName callers; the two model classes also serve
   * as map keys in primePreconditions.
   */
  static Class viewModelClass, waypointModelClass, scriptModelClass;

  /**
   * Sets the scene to the state this script expects at its start. The at entries are walked from
   * last to first and later puts overwrite earlier ones, so for each sequence id, and for the view
   * and waypoint keys, the lowest-index entry wins. Sequence ids are string keys; the view and
   * waypoint use their Class objects as keys so they cannot clash with an id. Preconditions are
   * primed last.
   */
  public void primePreconditions() {

    Hashtable currentWaypoints = new Hashtable(at.size()*2);

    for (int i=at.size()-1; i>=0; i--) {
      AtModel atModel = (AtModel)at.elementAt(i);
      String sq = atModel.getSequence();
      String wp = atModel.getWaypoint();
      Float p = atModel.getP();
      ViewModel view = atModel.getView();
      WaypointModel waypt = atModel.getWaypointModel();
      // A waypoint name is preferred over a numeric position when an entry has both.
      if (sq != null && (wp != null || p != null))
        currentWaypoints.put(atModel.getSequence(), wp != null ? (Object)wp : (Object)p);
      if (view != null)
        currentWaypoints.put(viewModelClass != null ? viewModelClass : (viewModelClass = classForName("com.brivorio.master.model.ViewModel")), view);
      if (waypt != null)
	currentWaypoints.put(waypointModelClass != null ? waypointModelClass : (waypointModelClass = classForName("com.brivorio.master.model.WaypointModel")), waypt);
    }
    for (Enumeration e = currentWaypoints.keys(); e.hasMoreElements();) {
      Object key = e.nextElement();
      Object value = currentWaypoints.get(key);
      if (value == null)
        continue;
      if (key instanceof String) {
        SequenceModel seq = getParent().getParent().getSequences().getSequence((String)key);
        if (seq != null) {
	  if (value instanceof Float)
            seq.setCurrentP((Float)value);
          else
	    seq.setCurrentWaypoint(value.toString());
	}
      } else if (key == (viewModelClass != null ? viewModelClass : (viewModelClass = classForName("com.brivorio.master.model.ViewModel")))) {
	((ViewModel)value).setCurrent();
      } else if (key == (waypointModelClass != null ? waypointModelClass : (waypointModelClass = classForName("com.brivorio.master.model.WaypointModel")))) {
	// Applies the waypoint's orientation and pivot to the scene runtime, then notifies it of the
	// change.
	WaypointModel waypt = (WaypointModel)value;
	OrientationModel ori = waypt.getOrientation();
	PivotModel piv = waypt.getPivot();
	SceneRuntime srt = getParent().getParent().getSceneRuntime();
	if (ori != null)
	  srt.setOrientation(ori.getTheta(), ori.getPhi(), ori.getPsi());
	if (piv != null)
	  srt.setPivot(piv.getX(), piv.getY(), piv.getZ());
        srt.currentStateChanged(srt);
      }
    }
    for (Enumeration e = pre.elements(); e.hasMoreElements();) {
      PreModel pre = (PreModel)e.nextElement();
      pre.prime(scriptsModel.getParent());
    }
  }

  public String describeConditions() {
    StringBuffer sb = new StringBuffer();
    for (Enumeration e = pre.elements(); e.hasMoreElements();) {
      PreModel pre = (PreModel)e.nextElement();
      pre.describe(sb, scriptsModel.getParent());
      sb.append('\n');
    }
    return sb.toString();
  }

  /**
   * Relies on at being sorted, so the last element holds the latest time; an empty script lasts 0.
   */
  private float getLastAtTime() {
    if (at.isEmpty())
      return 0f;
    AtModel atModel = (AtModel)at.lastElement();
    return atModel.getT();
  }

  /**
   * Length is the later of the last at time and the end of each nested script (its start plus its
   * own duration). Example: last entry at 5 and a nested script starting at 2 that lasts 4 gives
   * 6. If a nested script leads back here, the inner call sees durationActive and returns only the
   * last at time; the finally block clears the flag even on an exception.
   */
  public float getDuration() {
    float dur = getLastAtTime();

    if (durationActive)
      return dur;

    try {

      durationActive = true;

      for (Enumeration e = at.elements(); e.hasMoreElements();) {
        AtModel atModel = (AtModel)e.nextElement();
        if (atModel.getScript() == null) continue;
        ScriptModel script = scriptsModel.getScript(atModel.getScript());
        if (script != null) {
          float sd = script.getDuration() + atModel.getT();
          if (sd > dur)
            dur = sd;
        }
      }

    } finally { durationActive = false; }

    return dur;
  }

  /**
   * Adds the full length of each before script whose preconditions pass, recursively. Before
   * entries whose script id appears among dontNest are skipped; dontNest is not extended on the
   * way down.
   */
  public float getDurationIncludingBefores(Vector dontNest) {
    float ret = getDuration();
    for (Enumeration e = before.elements(); e.hasMoreElements();) {
      BeforeModel before = (BeforeModel)e.nextElement();
      if (dontNest != null) {
        boolean nest = true;
        for (Enumeration e2 = dontNest.elements(); e2.hasMoreElements();) {
          BeforeModel nestBefore = (BeforeModel)e2.nextElement();
          if (nestBefore.getScript().equals(before.getScript())) {
            nest = false;
            break;
          }
        }
        if (!nest)
          continue;
      }
      ScriptModel beforeScript = scriptsModel.getScript(before.getScript());
      if (!beforeScript.testPreconditions())
        continue;
      ret += beforeScript.getDurationIncludingBefores(dontNest);
    }
    return ret;
  }

  /**
   * Finds the widest phi and field-of-view limits over all views in this script, then gives every
   * view that differs a clone carrying those limits, so all camera entries share one range while
   * the original view objects are left unchanged.
   */
  public void matchViewLimits() {
    float minPhi = Float.POSITIVE_INFINITY;
    float maxPhi = Float.NEGATIVE_INFINITY;
    float minFOV = Float.POSITIVE_INFINITY;
    float maxFOV = Float.NEGATIVE_INFINITY;

    for (Enumeration e = at.elements(); e.hasMoreElements();) {
      AtModel at = (AtModel)e.nextElement();
      ViewModel view = at.getView();
      if (view == null)
	continue;
      minPhi = Math.min(minPhi, view.getMinPhi());
      maxPhi = Math.max(maxPhi, view.getMaxPhi());
      minFOV = Math.min(minFOV, view.getMinFOV());
      maxFOV = Math.max(maxFOV, view.getMaxFOV());
    }
    for (Enumeration e = at.elements(); e.hasMoreElements();) {
      AtModel at = (AtModel)e.nextElement();
      ViewModel view = at.getView();
      if (view == null)
	continue;
      if (minPhi != view.getMinPhi() ||
	  maxPhi != view.getMaxPhi() ||
	  minFOV != view.getMinFOV() ||
	  maxFOV != view.getMaxFOV()) {
	view = (ViewModel)view.clone();
	view.setMinPhi(minPhi);
	view.setMaxPhi(maxPhi);
	view.setMinFOV(minFOV);
	view.setMaxFOV(maxFOV);
	at.setView(view);
      }
    }
  }

  /**
   * For comparison-only output, identity fields are written as null so two scripts compare by
   * content alone. A NaN frame rate is written as null.
   */
  public void serialize(XMLOutputStream xstream) throws IOException {
    Object[] attrs = { "id", xstream.isForComparisonOnly() ? null : scriptID,
      "desc", xstream.isForComparisonOnly() ? null : desc,
      "built-in", xstream.isForComparisonOnly() ? null : new Boolean(builtIn),
      "replaces", xstream.isForComparisonOnly() ? null : replacedScriptID,
      "frame-rate", Float.isNaN(frameRate) ? null : new Float(frameRate) };
    xstream.openElement("script", attrs);
    xstream.serialize(pre);
    xstream.serialize(assign);
    xstream.serialize(before);
    xstream.serialize(at);
    xstream.closeElement();
  }

  /**
   * Each entry's duration is reset and then recomputed against every entry in the script, itself
   * included, which takes quadratic time.
   */
  private void computeDurations() {
    for (Enumeration e = at.elements(); e.hasMoreElements();)
      ((AtModel)e.nextElement()).resetDuration();
    for (Enumeration e = at.elements(); e.hasMoreElements();) {
      AtModel at1 = (AtModel)e.nextElement();
      for (Enumeration e2 = at.elements(); e2.hasMoreElements();) {
        AtModel at2 = (AtModel)e2.nextElement();
	at2.computeDuration(scriptsModel.getParent(), at1);
      }
    }
  }

  /**
   * Selection-style sort by time: after each swap ami tracks the element now at position i, so
   * later comparisons use the new smallest time. Equal times are never swapped, but earlier swaps
   * can still change the order of equal entries.
   */
  private void sortAts() {
    for (int i=0; i<at.size(); i++) {
      AtModel ami = (AtModel)at.elementAt(i);
      for (int j=i+1; j<at.size(); j++) {
        AtModel amj = (AtModel)at.elementAt(j);
	if (ami.getT() > amj.getT()) {
	  at.setElementAt(amj, i);
	  at.setElementAt(ami, j);
	  ami = amj;
	}
      }
    }
  }

  /**
   * Listed in pairs, so index i and i^1 are opposites (for example 0 "in" and 1 "out").
   */
  static String[] oppositeWords = {
    "in", "out", "up", "down", "open", "close", "raise", "lower", "forward",
    "backward", "show", "hide", "front", "back", "left", "right", "insert",
    "remove"
  };

  /**
   * Capitalises word only when the replaced word started with an upper-case letter.
   */
  static String matchCase(char ch, String word) {
    if (Character.isUpperCase(ch))
      return ("" + Character.toUpperCase(word.charAt(0)) + word.substring(1));
    return word;
  }

  /**
   * Swaps the last word for its opposite, checking the pairs in array order and matching
   * case-insensitively. Example: "Door Open" ends with " open" (index 4), n = 9 - 4 = 5, the
   * character there is 'O', so the result is "Door Close". Anything without such an ending gets "
   * (rev)" appended.
   */
  public static String oppositeName(String desc) {
    int i;

    for (i=0; i<oppositeWords.length; i++)
      if (desc.toLowerCase().endsWith(" " + oppositeWords[i])) {
        int n = desc.length() - oppositeWords[i].length();
        return desc.substring(0, n) + matchCase(desc.charAt(n), oppositeWords[i^1]);
      }

    return desc + " (rev)";
  }

  public void appendScript(ScriptModel script, float timeScale) {
    appendScript(script, timeScale, 0);
  }

  /**
   * Appends a copy of script after this script's current end. A negative timeScale plays it in
   * reverse: its entries are copied from last to first with no before scripts, and a fresh script
   * also gets reversed preconditions and an opposite name.
   */
  public void appendScript(ScriptModel script, float timeScale, float transitionTime) {

    if (script == null)
      return;
    
    boolean emptyAt = at.size()==0;

    int
      first = 0,
      last = script.at.size() - 1,
      step = 1;
    float reverseOffset = 0f;

    // Before scripts whose preconditions pass are appended first, recursively; only the first one
    // gets the transition gap.
    if (timeScale >= 0) {
      for (Enumeration e = script.before.elements(); e.hasMoreElements();) {
	BeforeModel before = (BeforeModel)e.nextElement();
	ScriptModel beforeScript = scriptsModel.getScript(before.getScript());
	if (!beforeScript.testPreconditions())
	  continue;
	appendScript(beforeScript, timeScale, transitionTime);
	transitionTime = 0;
      }
    } else { 
      first = last;
      last = 0;
      step = -1;
      // With timeScale negative this offset is positive. Example: duration 4 and timeScale -1 give
      // offset 4, so an entry at t=1 lands at start+3 and one at t=4 lands at start+0.
      reverseOffset = -script.getDuration()*timeScale;
    }

    // Measured after any befores were appended, so the script follows them.
    float startTime = getDuration() + transitionTime;
    for (int i=first; step*i<=step*last; i+=step) {
      AtModel sourceAt = (AtModel)script.at.elementAt(i);
      AtModel copy = sourceAt.duplicate(this, false);
      copy.setT(startTime + reverseOffset + timeScale*copy.getT());
      newChild(copy);
    }

    // When this script started empty, the reverse copy ends where the source began. Each source
    // precondition on a sequence is rebuilt from the first appended entry for that sequence, which
    // came from the source's last entry; other preconditions are copied as they are.
    if (emptyAt && timeScale < 0) {
      for (Enumeration e = script.pre.elements(); e.hasMoreElements();) {
	PreModel pre = (PreModel)e.nextElement();
	boolean found = false;
	for (Enumeration e2 = at.elements(); e2.hasMoreElements();) {
	  AtModel at = (AtModel)e2.nextElement();
	  if (pre.getVariable().equals(at.getSequence())) {
	    this.pre.addElement(new PreModel(this, at.getSequence(), at.getWaypoint()));
	    found = true;
	    break;
	  }
	}
	if (!found)
	  this.pre.addElement(new PreModel(this, pre.getVariable(), pre.getValue()));
      }

      this.desc = oppositeName(script.desc);
    }

    setDirty();
  }

  /**
   * Renames a waypoint of one sequence in both the precondition values and the at entries.
   */
  void replaceWaypoint(String seqID, String from, String to) {
    for (Enumeration e = pre.elements(); e.hasMoreElements();) {
      PreModel preModel = (PreModel)e.nextElement();
      if (seqID.equals(preModel.getVariable()) && from.equals(preModel.getValue()))
        preModel.setValue(to);
    }
    for (Enumeration e = at.elements(); e.hasMoreElements();) {
      AtModel at = (AtModel)e.nextElement();
      if (seqID.equals(at.getSequence()) && from.equals(at.getWaypoint()))
        at.setPOrWaypoint(null, to);
    }
  }

  void renameSequence(String from, String to) {
    for (Enumeration e = pre.elements(); e.hasMoreElements();) {
      PreModel pre = (PreModel)e.nextElement();
      if (from.equals(pre.getVariable()))
	pre.setVariable(to);
    }
    for (Enumeration e = at.elements(); e.hasMoreElements();) {
      AtModel at = (AtModel)e.nextElement();
      if (from.equals(at.getSequence()))
	at.setSequence(to);
    }
  }

  /**
   * Removes preconditions and at entries that refer to the sequence, replacing both vectors with
   * new ones.
   */
  public void removeSequence(String id) {
    Vector newPre = new Vector();
    for (Enumeration e = pre.elements(); e.hasMoreElements();) {
      PreModel pre = (PreModel)e.nextElement();
      if (!id.equals(pre.getVariable()))
        newPre.addElement(pre);
    }
    pre = newPre;
    Vector newAt = new Vector();
    for (Enumeration e = at.elements(); e.hasMoreElements();) {
      AtModel at = (AtModel)e.nextElement();
      if (!id.equals(at.getSequence()))
        newAt.addElement(at);
    }
    at = newAt;
    setDirty();
  }

  public void removeView(String id) {
    Vector newAt = new Vector();
    for (Enumeration e = at.elements(); e.hasMoreElements();) {
      AtModel at = (AtModel)e.nextElement();
      if (!id.equals(at.getViewID()))
        newAt.addElement(at);
    }
    at = newAt;
    setDirty();
  }

  /**
   * Removes the script from the before list and from at entries that nest it.
   */
  public void removeScript(String id) {
    Vector newBefore = new Vector();
    for (Enumeration e = before.elements(); e.hasMoreElements();) {
      BeforeModel before = (BeforeModel)e.nextElement();
      if (!id.equals(before.getScript()))
        newBefore.addElement(before);
    }
    before = newBefore;
    Vector newAt = new Vector();
    for (Enumeration e = at.elements(); e.hasMoreElements();) {
      AtModel at = (AtModel)e.nextElement();
      if (!id.equals(at.getScript()))
        newAt.addElement(at);
    }
    at = newAt;
    setDirty();
  }

  public void scale(float timeScale) {
    MasterModel.scale(at, timeScale);
  }

  /**
   * Before a new at entry is added, each existing entry recomputes its duration against it. The
   * entry is appended without sorting; unknown child types are reported to Validation.
   */
  public void newChild(Object object) {
    if (object instanceof PreModel)
      pre.addElement(object);
    else if (object instanceof AssignModel)
      assign.addElement(object);
    else if (object instanceof BeforeModel)
      before.addElement(object);
    else if (object instanceof AtModel) {
      AtModel atm = (AtModel)object;
      for (Enumeration e = at.elements(); e.hasMoreElements();) {
        AtModel atn = (AtModel)e.nextElement();
        atn.computeDuration(scriptsModel.getParent(), atm);
      }
      at.addElement(atm);
    } else
      Validation.unexpectedChild("script", object);
  }

  public static XMLFactory getFactory() {
    return new DefaultXMLFactory("script", scriptModelClass != null ? scriptModelClass :
	       (scriptModelClass = classForName("com.brivorio.master.model.ScriptModel")));
  }

  /**
   * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError that keeps the
   * original as its cause.
   */
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError)(new NoClassDefFoundError().initCause(e));
    }
  }

  public ScriptRuntime getRuntime() {
    return getRuntime(UNCHANGED);
  }

  /**
   * Returns the runtime's instance index plus one, or 0 when it is null or not one of this
   * script's runtimes.
   */
  public int isRuntime(ScriptRuntime rt) {
    if (rt == null)
      return 0;
    for (int i=0; i<instanceCount; i++)
      if (runtimes[i] == rt)
	return i+1;
    return 0;
  }

  /**
   * Builds, or returns from cache, the runtime for one instance. The valid flag is set before any
   * nested runtime is requested, so a before or nested script that leads back to this instance
   * gets the runtime object being built instead of recursing without end.
   */
  public ScriptRuntime getRuntime(int instance) {
    if (runtimeValid[instance] && runtimes[instance] != null)
      return runtimes[instance];

    if (runtimes[instance] == null)
      runtimes[instance] = new ScriptRuntime();
    runtimeValid[instance] = true;

    sortAts();
    computeDurations();

    int i, j, k;
    int atLen = at.size();

    float atFirst = 0;
    // The no-camera variant drops view and empty entries and shifts times so the earliest kept
    // entry starts at 0. Example: entries at 0 (view), 1.5 (sequence) and 3 (empty) keep one entry
    // with time 0.
    if (instance == NO_CAMERA) {
      atFirst = Float.MAX_VALUE;
      for (j=0; j<at.size(); j++) {
        AtModel atModel = (AtModel)at.elementAt(j);
        ViewModel view = atModel.getView();
        if (view != null || atModel.isEmpty()) {
          atLen--;
          continue;
        }
	float t = atModel.getT();
        if (t < atFirst)
          atFirst = t;
      }
    }

    // Per-entry arrays are indexed by kept entry; the optional ones stay null until some entry
    // needs them, and atNextIdx defaults to 0.
    String[] pres = null, assigns = null;
    ScriptRuntime[] beforeScript = null;
    float[] beforeDuration = null;
    float[] atT = new float[atLen];
    int[] atNextIdx = new int[atLen];

    SequenceRuntime[] atSequence = null;
    float[] atSequenceP = null;
    String[] atSequenceID = null;
    ScriptRuntime[] atScript = null;
    ViewRuntime[] atView = null;
    String[][] atAssign = null;

    // Pairs are flattened as name, value, name, value.
    if (pre.size() > 0) {
      pres = new String [pre.size() * 2];
      for (i=0; i<pre.size(); i++) {
	PreModel pre = (PreModel)this.pre.elementAt(i);
	pres[i*2+0] = pre.getVariable();
	pres[i*2+1] = pre.getValue();
      }
    }
    if (assign.size() > 0) {
      assigns = new String [assign.size() * 2];
      for (i=0; i<assign.size(); i++) {
	AssignModel assign = (AssignModel)this.assign.elementAt(i);
	assigns[i*2+0] = assign.getVariable();
	assigns[i*2+1] = assign.getValue();
      }
    }
    // Before entries whose script no longer exists are removed from the model; i is decremented so
    // the element shifted into slot i is checked too.
    if (before.size() > 0) {
      for (i=0; i<before.size(); i++) {
        BeforeModel before = (BeforeModel)this.before.elementAt(i);
        ScriptModel script = scriptsModel.getScript(before.getScript());
        if (script == null) {
	  this.before.removeElementAt(i);
          i--;
        }
      }
      if (before.size() > 0) {
	beforeScript = new ScriptRuntime [before.size()];
	beforeDuration = new float [before.size()];
	for (i=0; i<before.size(); i++) {
	  BeforeModel before = (BeforeModel)this.before.elementAt(i);
	  ScriptModel script = scriptsModel.getScript(before.getScript());
	  if (script != null) {
	    // The unchanged variant lets each before entry's camera flag choose the instance; the
	    // no-camera variant applies to all befores.
	    int beforeInstance = (instance == UNCHANGED) ? (before.getCamera() ? UNCHANGED : NO_CAMERA) : instance;
            beforeScript[i] = script.getRuntime(beforeInstance);
	    if (before.getDuration() != null)
	      beforeDuration[i] = before.getDuration().floatValue();
	    else
	      beforeDuration[i] = -1;
	  }
        }
      }
    }

    SequencesModel seqs = scriptsModel.getParent().getSequences();
    SequenceModel sceneSeq = null;
    SequenceModel lightSeq = null;

    // Factor that maps time to a 0..1 position. Example: last entry at 4 s makes an entry at 1 s p
    // = 0.25. When the last time is 0 the factor stays 0 and every p is 0.
    float tToP = getLastAtTime();
    if (tToP != 0)
      tToP = 1.0f / tToP;

    // Waypoints and lights held directly in entries are gathered into temporary sequences, one for
    // the scene and one for lights with a sub-sequence per light id, and each such entry is
    // switched to a numeric position on them.
    for (j=0; j<at.size(); j++) {
      AtModel atModel = (AtModel)at.elementAt(j);
      WaypointModel waypoint = atModel.getWaypointModel();
      if (waypoint != null) {
        if (sceneSeq == null) {
	  sceneSeq = new SequenceModel(seqs, true);
	}
        WaypointModel wp = sceneSeq.newWaypoint(waypoint);
  	float p = tToP * atModel.getT();
	wp.setP(p);
	atModel.setPOrWaypoint(new Float(p), false);
      }

      Vector ambients = atModel.getAmbientLight();
      if (ambients.size() > 0) {
	if (lightSeq == null) {
          lightSeq = new SequenceModel(seqs, true);
	}
	for (Enumeration e = ambients.elements(); e.hasMoreElements();) {
	  AmbientLightModel ambient = (AmbientLightModel)e.nextElement();
	  float p = tToP * atModel.getT();
          lightSeq.getOrCreateSub(ambient.getID()).addWaypoint(new WaypointModel(ambient, p));
	  atModel.setPOrWaypoint(new Float(p), false);
	}
      }

      Vector directionals = atModel.getDirectionalLight();
      if (directionals.size() > 0) {
	if (lightSeq == null) {
          lightSeq = new SequenceModel(seqs, true);
	}
	for (Enumeration e = directionals.elements(); e.hasMoreElements();) {
	  DirectionalLightModel directional = (DirectionalLightModel)e.nextElement();
	  float p = tToP * atModel.getT();
          lightSeq.getOrCreateSub(directional.getID()).addWaypoint(new WaypointModel(directional, p));
	  atModel.setPOrWaypoint(new Float(p), false);
	}
      }
    }

    runtimeValid[instance] = true;
   
    if (sceneSeq != null)
      sceneSeq.getRuntime();

    if (lightSeq != null)
      lightSeq.getRuntime();

    // Second pass over all entries; k counts only kept ones, so k indexes the compact arrays while
    // j indexes the model.
    AtModel[] atCompact = new AtModel [atLen];
    for (k=0, j=0; j<at.size(); j++) {
      AtModel atModel = (AtModel)at.elementAt(j);
      if (instance == NO_CAMERA && (atModel.getView() != null || atModel.isEmpty())) {
        continue;
      }
      atT[k] = atModel.getT() - atFirst;

      // An entry without a named sequence falls back to the temporary scene or light sequence
      // built above.
      SequenceModel sequence = seqs.getSequence(atModel.getSequence());
      if (sequence == null) {
	WaypointModel waypoint = atModel.getWaypointModel();
	if (waypoint != null)
	  sequence = sceneSeq;
	else if (atModel.hasLights())
	  sequence = lightSeq;
      }
      if (sequence != null) {
        if (atSequence == null)
          atSequence = new SequenceRuntime [atLen];
        atSequence[k] = sequence.getRuntime();
	if (atModel.getP() != null) {
	  if (atSequenceP == null)
	    atSequenceP = new float [atLen];
	  atSequenceP[k] = atModel.getP().floatValue();
	} else if (atModel.getWaypoint() != null) {
	  if (atSequenceID == null)
	    atSequenceID = new String [atLen];
	  atSequenceID[k] = atModel.getWaypoint();
        } else
          atSequence[k] = null;
      }

      ScriptModel script = scriptsModel.getScript(atModel.getScript());
      if (script != null) {
        if (atScript == null)
          atScript = new ScriptRuntime [atLen];
        atScript[k] = script.getRuntime(instance);
      }

      ViewModel view = atModel.getView();
      if (view != null) {
        if (atView == null)
          atView = new ViewRuntime [atLen];
        atView[k] = view.getRuntime();
      }

      Vector assignments = atModel.getAssign();
      if (assignments != null && assignments.size() > 0) {
        if (atAssign == null)
          atAssign = new String [atLen][0];
	atAssign[k] = new String [assignments.size() * 2];
	for (i=0; i<assignments.size(); i++) {
	  AssignModel assign = (AssignModel)assignments.elementAt(i);
          atAssign[k][i*2+0] = assign.getVariable();
          atAssign[k][i*2+1] = assign.getValue();
        }
      }

      atCompact[k] = atModel;
      k++;
    }

    // For each kept entry that drives a sequence or view, and does not end a sequence, points to
    // the next later entry using the same sequence runtime or, for a view, any later view entry.
    // Entries with no later match keep 0.
    for (i=0; i<atLen; i++) {
      if (!((atSequence != null && atSequence[i] != null) ||
          (atView != null && atView[i] != null)))
        continue;
      AtModel atModel = atCompact[i];
      if (atModel.isEndOfSequence())
        continue;
      for (j=i+1; j<atLen; j++) {
        if (atSequence != null && atSequence[i] != null && atSequence[j] == atSequence[i]) {
          atNextIdx[i] = j;
          break;
        }
        if (atView != null && atView[i] != null && atView[j] != null) {
          atNextIdx[i] = j;
          break;
        }
      }
    }

    // Fills the runtime with the flattened arrays and the id plus this instance's suffix.
    runtimes[instance].init(scriptID + instanceSuffixes[instance],
	scriptsModel.getParent().getSceneRuntimeUnupdated(), pres, assigns, beforeScript,
	beforeDuration, atT, atNextIdx, atSequence, atSequenceP, atSequenceID, atScript, atView, atAssign);

    return runtimes[instance];
  }

  /**
   * Returns the chain of before script ids leading from target back to this script, or null when
   * target's befores never reach it.
   */
  public Vector availableAsBefore(ScriptModel target) {
    Vector loop = new Vector();
    Vector check = new Vector();
    linkLoop(target, loop, check);
    if (loop.size() == 0)
      return null;
    return loop;
  }

  /**
   * Depth-first walk over target's before links. check records visited scripts and leaf targets so
   * each is entered once. When a link reaches this script's id, ids are added to loop while
   * unwinding, starting from the link that closed the loop and ending with the one taken from the
   * top target.
   */
  public void linkLoop(ScriptModel target, Vector loop, Vector check) {
    if (target.before.size() == 0) {
      check.addElement(target);
      return;
    }
    for (int i=0; i<target.before.size(); i++) {
      BeforeModel before = (BeforeModel)target.before.elementAt(i);
      ScriptModel next = scriptsModel.getScript(before.getScript());
      if (next == null || check.contains(next))
	continue;
      if (next.getID().equals(getID())) {
	loop.addElement(before.getScript());
	return;
      }
      check.addElement(next);
      linkLoop(next, loop, check);
      if (loop.size() > 0) {
        loop.addElement(before.getScript());
	return;
      }
    }
  }
}
