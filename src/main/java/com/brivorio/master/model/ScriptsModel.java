/*
 * Keeps the scene's ordered list of scripts, plus the IDs of the init and thumbnail scripts, and
 * pushes that list into a SceneRuntime. updateSceneRuntime does work only when runtimeSynced is
 * false, and setDirty clears that flag, so edits must go through setDirty before the runtime is
 * rebuilt. Scripts enter through XML loading (newChild), generateInit, generateNew or merge.
 * Lookups by ID also search a separate, non-serialized extraScripts list. Bulk edits to sequences,
 * views and variables are passed on to each serialized script.
 */
package com.brivorio.master.model;

import com.brivorio.master.runtime.SceneRuntime;
import com.brivorio.master.runtime.ScriptRuntime;
import com.brivorio.serialize.DefaultXMLFactory;
import com.brivorio.serialize.XMLAttributes;
import com.brivorio.serialize.XMLFactory;
import com.brivorio.serialize.XMLInputStream;
import com.brivorio.serialize.XMLOutputStream;
import com.brivorio.serialize.XMLParent;
import com.brivorio.serialize.XMLSerializable;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 *  Maintains the list of scripts for this scene.  ScriptsModel does not
 *  have an ID.
 */
public final class ScriptsModel implements XMLParent, XMLSerializable, Scaleable {
	/**
	 * Owning model; setDirty forwards to it, and generateInit reads its views and sequences.
	 */
	MasterModel master;
	String initID;
	String thumbID;
	
	Vector scripts = new Vector();
	/**
	 * True once updateSceneRuntime has pushed the current list; setDirty resets it to false.
	 */
	boolean runtimeSynced;
	
	
	// Extra scripts that are not serialized.  Script accessors in this class
	// include them where appropriate.
	Vector extraScripts;
	
	
	public ScriptsModel(MasterModel parent) {
		master = parent;
	}
	/**
	 * Without a "thumb" attribute the thumbnail ID defaults to the init ID just read, so both name
	 * the same script.
	 */
	public ScriptsModel(XMLInputStream xstream, XMLAttributes attrs, Object parent) {
		master = (MasterModel)parent;
		initID = attrs.get("init", initID);
		thumbID = attrs.get("thumb", initID);
		
		xstream.register(this, ScriptModel.getFactory());
	}
	
	/**
	 * Extra scripts are not placed in the runtime array, but getScript can still pick one as the
	 * init script.
	 */
	public void updateSceneRuntime(SceneRuntime runtime) {
		if (runtimeSynced) {
			return;
		}
		runtimeSynced = true;
		
		int numScripts = scripts.size();
		ScriptRuntime[] newScripts = runtime.getScripts();
		// Reuses the runtime's existing array when its length matches and fills it in place;
		// otherwise allocates a new one.
		if (newScripts == null || numScripts != newScripts.length) {
			newScripts = new ScriptRuntime[numScripts];
		}
		for (int i = 0; i < numScripts; i++) {
			newScripts[i] = ((ScriptModel)scripts.elementAt(i)).getRuntime();
		}
		
		ScriptRuntime initScript = null;
		ScriptModel s = this.getScript(initID);
		if (s != null) {
			initScript = s.getRuntime();
		}
		
		runtime.initScripts(newScripts, initScript);
	}
	
	public void setDirty() {
		this.runtimeSynced = false;
		this.master.setDirty();
	}
	
	
	public MasterModel getParent() { return master; }
	
	/**
	 * Does nothing once an init ID exists. Otherwise it makes sure an "init" view exists, points
	 * both IDs at "init" and appends a new script built from the sequences.
	 */
	public void generateInit() {
		if (initID != null) {
			return;
		}
		ViewsModel views = master.getViews();
		ViewModel initView = views.getView("init");
		if (initView == null) {
			initView = views.createView(views, false);
			initView.setID("init");
			initView.setDesc("Initial");
		}
		thumbID = "init";
		initID = "init";
		scripts.addElement(new ScriptModel(master.getSequences(), this));
	}
	
	public ScriptModel generateNew() {
		return generateNew(true);
	}
	public ScriptModel generateNew(boolean startFromInit) {
		ScriptModel s = new ScriptModel(this, startFromInit);
		scripts.addElement(s);
		return s;
	}

	
	public String getInit() { return initID; }
	public void setInit(String id) {
		if (id == null) return;
		if (!id.equals(initID)) {
			initID = id;
			setDirty();
		}
	}
	public ScriptModel getInitScript() {
		return getScript(initID);
	}
	public String getThumb() { return thumbID; }
	/**
	 * With no extra scripts this returns the live list, so changes to the result change the model;
	 * otherwise it returns a new combined copy, serialized scripts first.
	 */
	public Vector getScript() {
		if (extraScripts == null || extraScripts.size() == 0) {
			return scripts;
		} else {
			Vector v = new Vector();
			for (java.util.Enumeration i = scripts.elements(); i.hasMoreElements(); ) {
				v.addElement(i.nextElement());
			}
			for (java.util.Enumeration i = extraScripts.elements(); i.hasMoreElements(); ) {
				v.addElement(i.nextElement());
			}
			return v;
		}
	}
	
	public void setExtraScripts(Vector v) {
		extraScripts = v;
	}
	
	/**
	 * Creates an init script when none is found. If that still fails, it leaves the order alone.
	 */
	public void moveInitFirst() {
		ScriptModel initScript = getInitScript();
		if (initScript == null) {
			generateInit();
			initScript = getInitScript();
			if (initScript == null) {
				return;
			}
		}
		if (scripts.elementAt(0) != initScript) {
			scripts.removeElement(initScript);
			scripts.insertElementAt(initScript, 0);
		}
	}
	/**
	 * The ID must not be null. It is true for the init ID itself and for any ID the init script
	 * reports as coming before it.
	 */
	public boolean isInInitScript(String id) {
		if (id.equals(initID)) {
			return true;
		}
		ScriptModel initScript = getInitScript();
		return initScript != null && initScript.hasBeforeOf(id);
	}
	
	/**
	 * Passing false keeps only the init script, when one is found; true empties the list entirely.
	 */
	public void clearScripts(boolean clearInit) {
		ScriptModel initScr = null;
		if (!clearInit) {
			initScr = getScript(initID);
		}
		scripts.removeAllElements();
		if (initScr != null) {
			scripts.addElement(initScr);
		}
		setDirty();
	}
	/**
	 * Serialized scripts are searched before extra ones, so on a duplicate ID the serialized
	 * script wins.
	 */
	public ScriptModel getScript(String id) {
		if (id == null) {
			return null;
		}
		for (java.util.Enumeration i = scripts.elements(); i.hasMoreElements(); ) {
			ScriptModel s = ((ScriptModel)i.nextElement());
			if (s.getID().equals(id)) {
				return s;
			}
		}
		
		// Also look through the extra scripts.
		if (extraScripts != null) {
			for (java.util.Enumeration i = extraScripts.elements(); i.hasMoreElements(); ) {
				ScriptModel s = ((ScriptModel)i.nextElement());
				if (s.getID().equals(id)) {
					return s;
				}
			}
		}
		
		
		return null;
	}
	
	public void jumpToEnd(String id) {
		ScriptModel s = getScript(id);
		if (s == null) {
			return;
		}
		s.jumpToEnd();
	}
	
	/**
	 * Makes sure an init script exists before jumping to its end.
	 */
	public void setCurrentToInit() {
		if (initID == null) {
			generateInit();
		}
		jumpToEnd(initID);
	}
	public void setCurrentToThumb() {
		jumpToEnd(thumbID);
	}


	
	
	
	/**
	 * Each incoming script is added as the same object. A matching ID is skipped unless the
	 * existing script has no entries, in which case that script is removed and the incoming one
	 * appended at the end, which changes its position.
	 */
	public void merge(ScriptsModel toMerge) {
		if (toMerge == null) {
			return;
		}
		
		for (java.util.Enumeration i = toMerge.scripts.elements(); i.hasMoreElements(); ) {
			ScriptModel mergeObj = (ScriptModel)i.nextElement();
			boolean found = false;
			for (java.util.Enumeration j = scripts.elements(); j.hasMoreElements(); ) {
				ScriptModel obj = (ScriptModel)j.nextElement();
				if (obj.getID().equals(mergeObj.getID())) {
					found = true;
					if (obj.getAt().isEmpty()) {
						// If a script is empty, replace it with the imported one
						found = false;
						scripts.removeElement(obj);
					}
					break;
				}
			}
			if (!found) {
				scripts.addElement(mergeObj);
			}
		}
		
	}
	

	void replaceSequenceID(String seqID, String oldID, String newID) {
		for (java.util.Enumeration i = scripts.elements(); i.hasMoreElements(); ) {
			((ScriptModel)i.nextElement()).replaceWaypoint(seqID, oldID, newID);
		}
	}
	
	void replaceID(String oldID, String newID) {
		for (java.util.Enumeration i = scripts.elements(); i.hasMoreElements(); ) {
			((ScriptModel)i.nextElement()).renameSequence(oldID, newID);
		}
	}


	/**
	 *  This only removes the sequence's entries -- the caller is responsible for making
	 *  sure (somehow) that the sequence actually gets removed from sequences[].
	 */
	public void removeSequence(String id) {
		for (java.util.Enumeration i = scripts.elements(); i.hasMoreElements(); ) {
			((ScriptModel)i.nextElement()).removeSequence(id);
		}
	}
	/**
	 *  Removes references to the given view from all scripts.
	 */
	public void removeView(String id) {
		for (java.util.Enumeration i = scripts.elements(); i.hasMoreElements(); ) {
			((ScriptModel)i.nextElement()).removeView(id);
		}
	}
	
	/**
	 * After removal, every remaining script drops any references to the deleted script's ID.
	 */
	public void delete(ScriptModel s) {
		scripts.removeElement(s);
		for (java.util.Enumeration i = scripts.elements(); i.hasMoreElements(); ) {
			    ((ScriptModel)i.nextElement()).removeScript(s.getID());
		}
		setDirty();
	}

	public void scale(float f) {
		MasterModel.scale(scripts, f);
	}
	
	/**
	 * Results accumulate into the given vector, or into a new one when null is passed, so calls
	 * can be chained.
	 */
	public Vector getAllVariableNames(Vector varNames) {
		if (varNames == null) varNames = new Vector(1);
		for (java.util.Enumeration i = scripts.elements(); i.hasMoreElements(); ) {
			((ScriptModel)i.nextElement()).getAllVariableNames(varNames);
		}
		return varNames;
	}
	public Vector getAllVariableValues(String variable, Vector varValues) {
		if (varValues == null) varValues = new Vector(1);
		for (java.util.Enumeration i = scripts.elements(); i.hasMoreElements(); ) {
			((ScriptModel)i.nextElement()).getAllVariableValues(variable, varValues);
		}
		return varValues;
	}
	

	public void fireCurrentStateChanged(ScriptModel scr) {
		master.fireCurrentStateChanged(scr);
	}


	public void serialize(XMLOutputStream xstream) throws IOException {
		xstream.openElement("scripts", new Object[] {
			"init", initID,
			"thumb", thumbID
		});
		xstream.serialize(scripts);
		xstream.closeElement();
	}

	/**
	 * The first script loaded for an ID wins; later scripts with the same ID are dropped.
	 */
	public void newChild(Object obj) {
		if (obj instanceof ScriptModel) {
			ScriptModel newScript = (ScriptModel)obj;
			// Skip scripts whose ID is already present.
			for (int i = 0; i < scripts.size(); i++) {
				if (((ScriptModel)scripts.elementAt(i)).getID().equals(newScript.getID())) {
					return;
				}
			}
			scripts.addElement(newScript);
		}
		else {
			Validation.unexpectedChild("scripts", obj);
		}
	}
	
	static Class scriptsClass;
	/**
	 * Caches the Class object after the first lookup.
	 */
	public static XMLFactory getFactory() {
		return new DefaultXMLFactory("scripts",
				((scriptsClass != null) ? scriptsClass :
					(scriptsClass = classForName("com.brivorio.master.model.ScriptsModel"))));  }
/**
 * A ClassNotFoundException becomes a NoClassDefFoundError, which rethrow raises without the method
 * declaring it.
 */
static Class classForName(String name) {  try {  try { return Class.forName(name);  } catch ( ClassNotFoundException e ) { throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);  } } catch (Throwable t) { throw rethrow(t); } }
private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T { throw (T)t; } }
