/*
 * Holds the scene's ordered list of sequences and answers questions about which sequences touch an
 * object, material or fade. It also builds scripts that capture the current playback state. When a
 * sequence changes, changes are reported up to the master model, and the scripts acting on that
 * sequence are marked dirty. Removing sequences (pruning, merging into a parent) also goes through
 * the master so scripts lose their references. Several operations replace the sequences vector
 * rather than editing it, so a list fetched earlier can go stale.
 */
package com.brivorio.master.model;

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
 *  Manages the list of sequences for this scene.
 *
 */
public final class SequencesModel implements XMLParent, XMLSerializable, Scaleable {
	MasterModel master;
	Vector sequences = new Vector();
	
	
	public SequencesModel(MasterModel parent) {
		this.master = parent;
	}
	
	public SequencesModel(XMLInputStream xstream, XMLAttributes attrs, Object parent) {
		this.master = (MasterModel)parent;
		
		xstream.register(this, SequenceModel.getFactory());
	}
	
	
	public MasterModel getParent() { return this.master; }
	
	/**
	 *  Flags the containing model as dirty.
	 */
	public void setDirty() {
		master.setDirty();
	}
	
	/**
	 *  The sequence argument is the sequence that was directly changed.
	 *  Marks the containing model dirty and flags every script that acts
	 *  on the changed sequence as dirty.
	 */
	public void setDirty(SequenceModel cause) {
		setDirty();
		
		String seqID = cause.getID();
		
		for (java.util.Enumeration i = master.getScripts().getScript().elements(); i.hasMoreElements(); ) {
			ScriptModel script = (ScriptModel)i.nextElement();
			if (script.actsOnSequence(seqID)) {
				script.setDirty();
			}
		}
	}

	
	/**
	 * Returns the live list; the prune methods later replace it with a new vector, leaving earlier
	 * callers holding the old one.
	 */
	public Vector getSequence() { return sequences; }
	/**
	 * Scripts acting on the removed sequence are only marked dirty here; their references to it
	 * are not removed.
	 */
	public void deleteSequence(SequenceModel s) {
		sequences.removeElement(s);
		setDirty(s);
	}
	public void scale(float f) {
		MasterModel.scale(sequences, f);
	}
	public SequenceModel getSequence(String id) {
		for (java.util.Enumeration i = sequences.elements(); i.hasMoreElements(); ) {
			SequenceModel s = (SequenceModel)i.nextElement();
			if (s.getID().equals(id)) {
				return s;
			}
		}
		return null;
	}
	
	/**
	 *  Collects all sequences that have a user material into dst.
	 */
	public Vector getUserMaterialSequences(Vector dst) {
		if (dst == null) {
			dst = new Vector(sequences.size());
		}
		for (java.util.Enumeration i = sequences.elements(); i.hasMoreElements(); ) {
			SequenceModel s = (SequenceModel)i.nextElement();
			if (s.getUserMaterial() != null) {
				dst.addElement(s);
			}
		}
		return dst;
	}
	
	/**
	 *  Retrieve a list of all sequences that can impact the positioning of
	 *  the given object in the scene hierarchy.
	 */
	public Vector getRelevantSequences(String objectID) {
		return getRelevantSequences(objectID, true);
	}
	/**
	 * A null ID returns the live full list, and an unknown object gives an empty one. A sequence
	 * is added at most once, because each match moves on to the next sequence. Without ancestors,
	 * only direct actions count.
	 */
	public Vector getRelevantSequences(String objectID, boolean includeAncestors) {
		if (objectID == null) {
			return sequences;
		}
		
		ObjectModel o = getParent().getObjects().getObject(objectID);
		Vector result = new Vector();
		if (o == null) {
			return result;
		}
		
		Vector parents = new Vector();
		if (includeAncestors) {
			o.collectAncestors(parents);
		}
		
		// Sequences acting on the object's public object are also relevant,
		// unless the public object is the object itself.
		String publicParent = o.getPublicObject().getID();
		if (publicParent.equals(objectID)) {
			publicParent = null;
		}
		
		for (java.util.Enumeration i = sequences.elements(); i.hasMoreElements(); ) {
			SequenceModel s = (SequenceModel)i.nextElement();
			if (s.actsOnObject(objectID)) {
				result.addElement(s);
				continue;
			}
			if (!includeAncestors) {
				continue;
			}
			if (publicParent != null && s.actsOnObject(publicParent)) {
				result.addElement(s);
				continue;
			}
			// Ancestors count only through their transforms. For example, a sequence that only
			// changes parent "p"'s alpha is not added for child "a", but one that moves "p" is.
			for (java.util.Enumeration j = parents.elements(); j.hasMoreElements(); ) {
				if (s.actsOnObjectTransform((String)j.nextElement())) {
					result.addElement(s);
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 *  Retrieve a list of all sequences that deal with this material.
	 */
	public Vector getRelevantMaterialSequences(String mat) {
		Vector result = new Vector();
		for (java.util.Enumeration i = sequences.elements(); i.hasMoreElements(); ) {
			SequenceModel s = (SequenceModel)i.nextElement();
			if (s.actsOnMaterial(mat)) {
				result.addElement(s);
			}
		}
		return result;
	}
	

	/**
	 * Sequences whose ID already exists are ignored, never replaced, and new ones are added by
	 * reference at the end.
	 */
	public void merge(SequencesModel toMerge) {
		if (toMerge == null) {
			return;
		}
		
		for (java.util.Enumeration i = toMerge.sequences.elements(); i.hasMoreElements(); ) {
			SequenceModel mergeObj = (SequenceModel)i.nextElement();
			boolean found = false;
			for (java.util.Enumeration j = sequences.elements(); j.hasMoreElements(); ) {
				SequenceModel obj = (SequenceModel)j.nextElement();
				if (obj.getID().equals(mergeObj.getID())) {
					found = true;
					break;
				}
			}
			if (!found) {
				sequences.addElement(mergeObj);
			}
		}
		
	}
	
	/**
	 * newChild drops the generated script if its ID already exists among the serialized scripts.
	 */
	public ScriptModel generateCurrentScript() {
		ScriptModel scr = generateCurrentScript(master.getScripts());
		master.getScripts().newChild(scr);
		return scr;
	}
	public ScriptModel generateCurrentScript(XMLSerializable scriptParent) {
		return generateCurrentScript(new ScriptModel(scriptParent, false));
	}
	public ScriptModel generateCurrentScript(ScriptModel scr) {
		return generateCurrentScript(scr, true);
	}
	/**
	 * Records the runtime state and, optionally, the lights at time 0, then adds one entry per
	 * sequence. Each entry's time is one of two small constants, chosen by currentApplies.
	 */
	public ScriptModel generateCurrentScript(ScriptModel scr, boolean includeLights) {
		
		// Waypoint for the current scene runtime state
		scr.addAt(0f, new WaypointModel(master.getSceneRuntime()));
		
		// Lights, if the scene has any.
		if (includeLights && master.getObjects().hasLights()) {
			scr.addAt(0f, master.getObjects().getAmbientLight(), master.getObjects().getDirectionalLight());
		}
		
		for (java.util.Enumeration i = sequences.elements(); i.hasMoreElements(); ) {
			SequenceModel seq = (SequenceModel)i.nextElement();
			float t = seq.currentApplies() ? 0.016667f : 0.0083333f;
			WaypointModel wm = seq.getCurrentWaypoint();
			Float p = null;
			String w = null;
			if (wm != null) {
				p = wm.getP();
				w = wm.getID();
			}
			// A waypoint with an ID is referenced by that ID alone. Without one, the position is
			// used: the waypoint's P if set, else the sequence's current P. For example, no
			// current waypoint and a current P of 0.4 gives p=0.4 and w=null.
			if (w == null) {
				if (p == null) {
					p = new Float(seq.getCurrentP());
				}
			}
			else {
				p = null;
			}
			scr.getAt().addElement(new AtModel(t, seq.getID(), p, w, scr));
		}
		
		scr.setDirty();
		return scr;
	}
	
	public boolean testOverlap(String seq1, String seq2) {
		if (seq1 == null || seq2 == null) return false;
		SequenceModel s1 = getSequence(seq1);
		SequenceModel s2 = getSequence(seq2);
		if (s1 == null || s2 == null) return false;
		return s1.testOverlap(s2);
	}
	
	/**
	 * Moves the sequence one place toward the front. A sequence that is missing or already first
	 * is left alone.
	 */
	public void promote(SequenceModel child) {
		int index = sequences.indexOf(child);
		if (index > 0) {
			sequences.removeElementAt(index);
			sequences.insertElementAt(child, index - 1);
			child.setDirty();
		}
	}
	/**
	 * Moves the sequence one place toward the end. A sequence that is missing or already last is
	 * left alone.
	 */
	public void demote(SequenceModel child) {
		int index = sequences.indexOf(child);
		if (index >= 0 && index < sequences.size()-1) {
			sequences.removeElementAt(index);
			sequences.insertElementAt(child, index + 1);
			child.setDirty();
		}
	}
	/**
	 *  Sorts the sequences alphabetically by description, after turning
	 *  "Fade X" descriptions into "X Fade".
	 */
	public void sort() {
		Object[] seqs = new Object[sequences.size()];
		sequences.copyInto(seqs);
		
		for (int j = 0; j < seqs.length; j++) {
			SequenceModel seq = (SequenceModel)seqs[j];
			String desc = seq.getDesc();
			// This renames the descriptions permanently, for example "Fade Door" becomes "Door
			// Fade", so fades sort next to their object's other sequences.
			if (desc.startsWith("Fade ")) {
				String newDesc = desc.substring("Fade ".length()) + " Fade";
				seq.setDesc(newDesc);
			}
		}
		
		seqs = insertionSort(seqs);
		sequences.removeAllElements();
		for (int j = 0; j < seqs.length; j++) {
			sequences.addElement((SequenceModel) seqs[j]);
		}
	}
	/**
	 * Each item goes before the first sorted item whose key is strictly greater. Equal keys
	 * therefore keep their original order: "b", "A", "a" sorts to "A", "a", "b".
	 */
	private Object[] insertionSort(Object[] items) {
		Vector sortedVec = new Vector();
		for (int i = 0; i < items.length; i++) {
			String sortKey = sortKey(items[i]);
			boolean inserted = false;
			for (int j = 0; j < sortedVec.size(); j++) {
				if (sortKey.compareTo(sortKey(sortedVec.elementAt(j))) < 0) {
					sortedVec.insertElementAt(items[i], j);
					inserted = true;
					break;
				}
			}
			if (!inserted) {
				sortedVec.addElement(items[i]);
			}
		}
		Object[] sorted = new Object[items.length];
		sortedVec.copyInto(sorted);
		return sorted;
	}
	public String sortKey(Object obj) {
		SequenceModel seq = (SequenceModel)obj;
		return (seq.getDesc().toLowerCase());
	}
	
	/**
	 * Makes the child a nested child of the parent's fork and purges the child's ID from all
	 * scripts. This only happens when the child's index is greater than zero.
	 */
	public void mergeInto(SequenceModel parent, SequenceModel child) {
		int index = sequences.indexOf(child);
		if (index > 0) {
			sequences.removeElementAt(index);
			parent.fork();
			parent.newChild(child);
			child.parentSequence = parent;
			child.parent = parent;
			child.setDirty();
			master.removeSequenceFromScripts(child.getID());
		}
	}
	
	public void normalizeIDs(ScriptsModel scripts) {
		for (java.util.Enumeration i = sequences.elements(); i.hasMoreElements(); ) {
			SequenceModel seq = (SequenceModel)i.nextElement();
			seq.normalizeIDs(scripts);
		}
	}
	
	/**
	 *  Sanitize all public fade sequences.
	 *@return    false if one or more sequences reported a problem
	 */
	public boolean validatePublicFades(boolean fix) {
		boolean valid = true;
		// When fix is false the loop stops at the first reported problem; when fix is true every
		// sequence is visited.
		for (java.util.Enumeration i = sequences.elements(); i.hasMoreElements() && (fix || valid); ) {
			SequenceModel seq = (SequenceModel)i.nextElement();
			if (seq.validatePublicFades(fix)) {
				valid = false;
			}
		}
		return valid;
	}
	
	/**
	 *  Removes any of this object's movement/visibility sequences from the list of sequences.
	 */
	public void pruneObjectSequences(String objectID) {
		// Sequences that report they should go are left out of the new list and removed from all
		// scripts before the list is swapped in.
		Vector toKeep = new Vector();
		for (java.util.Enumeration i = sequences.elements(); i.hasMoreElements(); ) {
			SequenceModel seq = (SequenceModel)i.nextElement();
			if (! seq.pruneObjectSequences(objectID)) {
				toKeep.addElement(seq);
			}
			else {
				System.err.println("Removing sequence "+seq.getID()+" which acts on "+objectID);
				master.removeSequenceFromScripts(seq.getID());
			}
		}
		sequences = toKeep;
		setDirty();
	}
	
	public void pruneObjectFadeSequences(String objectID) {
		Vector toKeep = new Vector();
		for (java.util.Enumeration i = sequences.elements(); i.hasMoreElements(); ) {
			SequenceModel seq = (SequenceModel)i.nextElement();
			if (! seq.pruneObjectFadeSequences(objectID)) {
				toKeep.addElement(seq);
			}
			else {
				System.err.println("Removing sequence "+seq.getID()+" which acts on "+objectID);
				master.removeSequenceFromScripts(seq.getID());
			}
		}
		sequences = toKeep;
		setDirty();
	}
	
	/**
	 * Prunes the object, then recurses into its children and into its LOD object, if it has one. A
	 * null object ends the recursion.
	 */
	public void pruneObjectTreeSequences(ObjectModel obj) {
		if (obj == null) {
			return;
		}
		
		pruneObjectSequences(obj.getID());
		for (java.util.Enumeration i = obj.getObject().elements(); i.hasMoreElements(); ) {
			pruneObjectTreeSequences((ObjectModel)i.nextElement());
		}
		LODModel l = obj.getLOD();
		if (l != null) {
			pruneObjectTreeSequences(l.getObject());
		}
	}
	
	
	/**
	 *  Returns the sequences that are object fade sequences.
	 *
	 */
	public Vector getFadeSequences() {
		Vector v = new Vector();
		for (java.util.Enumeration i = sequences.elements(); i.hasMoreElements(); ) {
			SequenceModel seq = (SequenceModel)i.nextElement();
			if (seq.isObjectFadeSequence()) {
				v.addElement(seq);
			}
		}
		return v;
	}
	
	/**
	 *  Removes any material swap sequences for this material.
	 */
	public void pruneMaterialSwaps(String mat, String swap) {
		Vector toKeep = new Vector();
		for (java.util.Enumeration i = sequences.elements(); i.hasMoreElements(); ) {
			SequenceModel seq = (SequenceModel)i.nextElement();
			if (! seq.pruneMaterialSwaps(mat, swap)) {
				toKeep.addElement(seq);
			}
			else {
				System.err.println("Removing sequence "+seq.getID()+" which is not relevant without material swaps for "+mat);
				master.removeSequenceFromScripts(seq.getID());
			}
		}
		sequences = toKeep;
		setDirty();
	}
	
	
	/**
	 *  Adds the swap to the sequence acting on the material, or creates a new
	 *  swap sequence and registers its default waypoint in the init script.
	 */
	public void addMaterialSwap(MaterialModel mat, MaterialModel swap) {
		// The first sequence acting on the material takes the swap, unless it already has it, and
		// no new sequence is made.
		for (java.util.Enumeration i = sequences.elements(); i.hasMoreElements(); ) {
			SequenceModel seq = (SequenceModel)i.nextElement();
			if (seq.actsOnMaterial(mat.getID())) {
				if (!seq.hasSwapMaterial(mat.getID(), swap.getID())) {
					seq.addSwap(mat, swap);
				}
				return;
			}
		}
		SequenceModel s = new SequenceModel(this);
		s.setDesc("Swap");
		// Assumes at least one alternate material, since firstElement throws on an empty Vector.
		// The first alternate becomes the default waypoint, and the requested swap is added after
		// it when different.
		String defID = s.addSwap(mat, (MaterialModel)mat.getAlternateMaterials().firstElement());
		if (mat.getAlternateMaterials().firstElement() != swap) {
			s.addSwap(mat, swap);
		}
		sequences.addElement(s);
		setDirty();
		// The new sequence starts on its default waypoint, and when an init script exists it holds
		// that waypoint at time 0.
		ScriptModel init = master.getScripts().getScript(master.getScripts().getInit());
		if (init != null) {
			init.addAt(0f, s.getID(), null, defID);
		}
		s.setCurrentWaypoint(defID);
	}

		/**
	 *  Creates a new fade sequence that hides/shows the object and puts the
	 *  show waypoint at the start of the init script.
	 */
	public SequenceModel createFade(ObjectModel obj) {
		// "show" sits at position 0 with alpha 1 and "hide" at position 1 with alpha 0. Setting
		// the current P to 0 therefore leaves the object shown.
		SequenceModel s = new SequenceModel(this);
		s.setDesc(obj.getDesc() + " Fade");
		s.setObject(obj.getID());
		
		s.addWaypoint(new WaypointModel("show", "Show", 0f, new AlphaModel(1f)));
		s.addWaypoint(new WaypointModel("hide", "Hide", 1f, new AlphaModel(0f)));

		
		sequences.addElement(s);
		setDirty();
		ScriptModel init = master.getScripts().getScript(master.getScripts().getInit());
		if (init != null) {
			init.addAt(0f, s.getID(), null, "show");
		}
		s.setCurrentP(0f);
		return s;
	}


	/**
	 *  The object was renamed.  Let sequences know to rename any applicable waypoints.
	 */
	public void renameObject(String id, String oldName, String newName) {
		for (java.util.Enumeration i = sequences.elements(); i.hasMoreElements(); ) {
			((SequenceModel)i.nextElement()).renameObject(id, oldName, newName);
		}
	}

	
	
	/**
	 *  Walk up parents to see if any of the parents have fades.
	 *  Return the first fade sequence found.
	 *  If no fade sequence is found, returns null.
	 */
	public SequenceModel findParentFade(ObjectModel obj) {
		// The object itself is never checked. Each level scans all sequences for one acting on
		// that parent's alpha, so the nearest faded ancestor wins.
		ObjectModel parent = obj.getParentObject();
		if (parent == null) {
			return null;
		}
		for (java.util.Enumeration i = sequences.elements(); i.hasMoreElements(); ) {
			SequenceModel s = (SequenceModel)i.nextElement();
			if (s.actsOnObjectAlpha(parent.getID())) {
				return s;
			}
		}
		return findParentFade(parent);
	}


	/**
	 *  Simplifies all sequences.
	 */
	public void simplify() {
		for (java.util.Enumeration i = sequences.elements(); i.hasMoreElements(); ) {
			((SequenceModel)i.nextElement()).simplify();
		}
	}


	public void fireCurrentStateChanged(SequenceModel seq) {
		master.fireCurrentStateChanged(seq);
	}


	public void serialize(XMLOutputStream xstream) throws IOException {
		xstream.openElement("sequences", null);
		xstream.serialize(sequences);
		xstream.closeElement();
	}

	/**
	 * Unlike ScriptsModel.newChild, this accepts duplicate IDs.
	 */
	public void newChild(Object obj) {
		if (obj instanceof SequenceModel) {
			sequences.addElement(obj);
		}
		else {
			Validation.unexpectedChild("sequences", obj);
		}
	}
	
	static Class sequencesClass;
	/**
	 * Caches the Class object after the first lookup.
	 */
	public static XMLFactory getFactory() {
		return new DefaultXMLFactory("sequences", 
				((sequencesClass != null) ? sequencesClass :
					(sequencesClass = classForName("com.brivorio.master.model.SequencesModel"))));  }
/**
 * Turns a missing class into a NoClassDefFoundError, which rethrow raises without declaring it.
 */
static Class classForName(String name) {  try {  try { return Class.forName(name);  } catch ( ClassNotFoundException e ) { throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);  } } catch (Throwable t) { throw rethrow(t); } }
private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T { throw (T)t; } }
