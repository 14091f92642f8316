package com.brivorio.master.model;

import com.brivorio.master.runtime.LightRuntime;
import com.brivorio.master.runtime.MaterialRuntime;
import com.brivorio.master.runtime.SceneRuntime;
import com.brivorio.master.runtime.SequenceRuntime;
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
 *  An animation track: the waypoints of one target (an object, a light or,
 *  with none, the scene itself), and sub-sequences that take other targets
 *  through the same states.  A state is found by its p, from 0 to 1, or by
 *  its waypoint ID.  The current state is held by the runtime, which the
 *  top sequence makes for itself and its sub-sequences together.
 */
public class SequenceModel implements XMLParent, XMLSerializable, Scaleable {
	/** The SequencesModel, or the SequenceModel of a sub-sequence. */
	XMLSerializable parent;
	SequenceModel parentSequence;
	SequencesModel sequences;
	
	String id, desc;
	/** The ID of the target object or light; null for the scene. */
	String object;
	Vector waypoints = new Vector();
	/** The sub-sequences; null until the sequence is forked. */
	Vector subSequences;
	/** Made for a script's runtime and in no list, so changes go no further. */
	boolean temporary;
	
	/** Made once and re-initialised, so that scripts holding it stay current. */
	SequenceRuntime runtime;
	boolean runtimeValid;
	
	
	public SequenceModel(SequencesModel parent) {
		this(parent, false);
	}
	
	/**
	 *  A new sequence with a unique ID.  The caller adds it to the list,
	 *  unless it is temporary.
	 */
	public SequenceModel(SequencesModel parent, boolean temporary) {
		this.parent = parent;
		this.sequences = parent;
		this.temporary = temporary;
		id = Validation.generateUniqueID();
		desc = "Unnamed";
	}
	
	private SequenceModel(SequenceModel parentSequence, String id) {
		this.parent = this.parentSequence = parentSequence;
		this.sequences = parentSequence.sequences;
		this.id = desc = object = id;
	}
	
	public SequenceModel(XMLInputStream xstream, XMLAttributes attrs, Object parent) {
		this.parent = (XMLSerializable)parent;
		if (parent instanceof SequenceModel) {
			parentSequence = (SequenceModel)parent;
			sequences = parentSequence.sequences;
		}
		else {
			sequences = (SequencesModel)parent;
		}
		id = attrs.get("id", id);
		desc = attrs.get("desc", desc);
		object = attrs.get("object", object);
		
		xstream.register(this, WaypointModel.getFactory());
		xstream.register(this, getFactory());
		
		id = Validation.idRequired("sequence id", id);
		desc = Validation.attrRequired("sequence desc", desc);
	}
	
	
	public String getID() { return id; }
	
	public String getDesc() { return desc; }
	public void setDesc(String desc) {
		this.desc = desc;
		if (!temporary) {
			sequences.setDirty();
		}
	}
	
	public String getObject() { return object; }
	public void setObject(String object) {
		this.object = object;
		setDirty();
	}
	
	public MasterModel getMaster() { return sequences.getParent(); }
	
	/** The sequence of the list this one belongs to. */
	SequenceModel getTop() {
		return parentSequence == null ? this : parentSequence.getTop();
	}
	
	/**
	 *  Invalidates the runtime and marks the scripts that play the sequence
	 *  dirty.
	 */
	public void setDirty() {
		runtimeValid = false;
		if (parentSequence != null) {
			parentSequence.setDirty();
		}
		else if (!temporary) {
			sequences.setDirty(this);
		}
	}
	
	
	public Vector getWaypoint() { return waypoints; }
	
	public WaypointModel getWaypoint(String id) {
		if (id == null) {
			return null;
		}
		for (int i = 0; i < waypoints.size(); i++) {
			WaypointModel wp = (WaypointModel)waypoints.elementAt(i);
			if (id.equals(wp.getID())) {
				return wp;
			}
		}
		return null;
	}
	
	/** Adds wp in order of p, after those of the same p; those without p come last. */
	public void addWaypoint(WaypointModel wp) {
		wp.parent = this;
		int i = waypoints.size();
		for (Float p = wp.getP(); p != null && i > 0; i--) {
			Float q = ((WaypointModel)waypoints.elementAt(i - 1)).getP();
			if (q != null && q.floatValue() <= p.floatValue()) {
				break;
			}
		}
		waypoints.insertElementAt(wp, i);
		setDirty();
	}
	
	/** Adds a copy of wp and returns it. */
	public WaypointModel newWaypoint(WaypointModel wp) {
		WaypointModel copy = new WaypointModel(wp);
		addWaypoint(copy);
		return copy;
	}
	
	/**
	 *  Adds a waypoint, without p, that swaps mat to swap, and returns its
	 *  ID.
	 */
	public String addSwap(MaterialModel mat, MaterialModel swap) {
		WaypointModel wp = new WaypointModel();
		wp.setID("swap to " + swap.getID());
		wp.setDesc(swap.getDesc());
		wp.getSwapMaterial().addElement(new SwapMaterialModel(wp, mat.getID(), swap.getID()));
		addWaypoint(wp);
		return wp.getID();
	}
	
	/**
	 *  Described waypoints of the sequence and its sub-sequences, one per ID,
	 *  in order of p; those without p come last.
	 */
	public Vector getDescribedWaypoints() {
		Vector v = new Vector();
		Vector seqs = getSubSequences(null);
		for (int i = 0; i < seqs.size(); i++) {
			Vector wps = ((SequenceModel)seqs.elementAt(i)).waypoints;
			for (int j = 0; j < wps.size(); j++) {
				WaypointModel wp = (WaypointModel)wps.elementAt(j);
				if (wp.desc == null || wp.desc.trim().length() == 0 || hasID(v, wp.id)) {
					continue;
				}
				int k = 0;
				while (wp.p != null && k < v.size() && ((WaypointModel)v.elementAt(k)).p != null
					&& ((WaypointModel)v.elementAt(k)).p.floatValue() <= wp.p.floatValue()) {
					k++;
				}
				if (wp.p == null) {
					k = v.size();
				}
				v.insertElementAt(wp, k);
			}
		}
		return v;
	}
	
	private static boolean hasID(Vector wps, String id) {
		for (int i = 0; id != null && i < wps.size(); i++) {
			if (id.equals(((WaypointModel)wps.elementAt(i)).id)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 *  Gives each described waypoint an ID made from its description, and
	 *  renames it in the scripts.  Waypoints of sub-sequences with the same
	 *  ID get the same new one.
	 */
	public void makeDescribedIDs() {
		Hashtable renamed = new Hashtable();
		Vector used = new Vector();
		Vector seqs = getSubSequences(null);
		Vector described = getDescribedWaypoints();
		for (int i = 0; i < seqs.size(); i++) {
			Vector wps = ((SequenceModel)seqs.elementAt(i)).waypoints;
			for (int j = 0; j < wps.size(); j++) {
				WaypointModel wp = (WaypointModel)wps.elementAt(j);
				if ((wp.desc == null || wp.desc.trim().length() == 0) && wp.id != null
					&& !hasID(described, wp.id) && !used.contains(wp.id)) {
					used.addElement(wp.id);
				}
			}
		}
		for (int i = 0; i < seqs.size(); i++) {
			Vector wps = ((SequenceModel)seqs.elementAt(i)).waypoints;
			for (int j = 0; j < wps.size(); j++) {
				WaypointModel wp = (WaypointModel)wps.elementAt(j);
				if (wp.desc == null || wp.desc.trim().length() == 0) {
					continue;
				}
				String newID = wp.id == null ? null : (String)renamed.get(wp.id);
				if (newID == null) {
					newID = uniqueID(normalize(wp.desc.trim().toLowerCase()), used);
					if (wp.id != null) {
						renamed.put(wp.id, newID);
					}
				}
				used.addElement(newID);
				wp.id = newID;
			}
		}
		ScriptsModel scripts = getMaster().getScripts();
		for (Enumeration e = renamed.keys(); e.hasMoreElements(); ) {
			String oldID = (String)e.nextElement();
			if (!oldID.equals(renamed.get(oldID))) {
				scripts.replaceSequenceID(getTop().id, oldID, (String)renamed.get(oldID));
			}
		}
		setDirty();
	}
	
	/** base, or base with the first free number appended. */
	private static String uniqueID(String base, Vector used) {
		String id = base;
		for (int n = 2; used.contains(id); n++) {
			id = base + "_" + n;
		}
		return id;
	}
	
	/**
	 *  Makes the ID of the sequence and of its waypoints names the player
	 *  takes (letters, digits and '_', not starting with a digit), and
	 *  renames them in the scripts.
	 */
	public void normalizeIDs(ScriptsModel scripts) {
		String newID = normalize(id);
		if (!newID.equals(id)) {
			scripts.replaceID(id, newID);
			id = newID;
		}
		Hashtable renamed = new Hashtable();
		Vector seqs = getSubSequences(null);
		for (int i = 0; i < seqs.size(); i++) {
			Vector wps = ((SequenceModel)seqs.elementAt(i)).waypoints;
			for (int j = 0; j < wps.size(); j++) {
				WaypointModel wp = (WaypointModel)wps.elementAt(j);
				if (wp.id == null) {
					continue;
				}
				String wid = (String)renamed.get(wp.id);
				if (wid == null) {
					wid = normalize(wp.id);
					renamed.put(wp.id, wid);
					if (!wid.equals(wp.id)) {
						scripts.replaceSequenceID(id, wp.id, wid);
					}
				}
				wp.id = wid;
			}
		}
		setDirty();
	}
	
	private static String normalize(String s) {
		StringBuffer b = new StringBuffer(s.length() + 1);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			b.append(Character.isLetterOrDigit(c) ? c : '_');
		}
		if (b.length() == 0 || Character.isDigit(b.charAt(0))) {
			b.insert(0, '_');
		}
		return b.toString();
	}
	
	
	/** The sequence and its sub-sequences, depth first, added to v (or a new Vector). */
	public Vector getSubSequences(Vector v) {
		if (v == null) {
			v = new Vector();
		}
		v.addElement(this);
		for (int i = 0; subSequences != null && i < subSequences.size(); i++) {
			((SequenceModel)subSequences.elementAt(i)).getSubSequences(v);
		}
		return v;
	}
	
	/** Lets the sequence take sub-sequences. */
	public void fork() {
		if (subSequences == null) {
			subSequences = new Vector();
		}
	}
	
	/** The sub-sequence with the ID, made with the ID as its target when missing. */
	public SequenceModel getOrCreateSub(String id) {
		fork();
		for (int i = 0; i < subSequences.size(); i++) {
			SequenceModel s = (SequenceModel)subSequences.elementAt(i);
			if (s.id.equals(id)) {
				return s;
			}
		}
		SequenceModel s = new SequenceModel(this, id);
		subSequences.addElement(s);
		setDirty();
		return s;
	}
	
	public void mergeInto(SequenceModel parent) {
		sequences.mergeInto(parent, this);
	}
	
	public void promote() {
		if (parentSequence == null) {
			sequences.promote(this);
		}
		else {
			parentSequence.move(this, -1);
		}
	}
	
	public void demote() {
		if (parentSequence == null) {
			sequences.demote(this);
		}
		else {
			parentSequence.move(this, 1);
		}
	}
	
	private void move(SequenceModel sub, int by) {
		int i = subSequences.indexOf(sub);
		if (i + by >= 0 && i + by < subSequences.size()) {
			subSequences.removeElementAt(i);
			subSequences.insertElementAt(sub, i + by);
			setDirty();
		}
	}
	
	/** Drops empty sub-sequences; with none left the sequence is no longer forked. */
	public void simplify() {
		if (subSequences == null) {
			return;
		}
		for (int i = subSequences.size() - 1; i >= 0; i--) {
			SequenceModel s = (SequenceModel)subSequences.elementAt(i);
			s.simplify();
			if (s.waypoints.isEmpty() && s.subSequences == null) {
				subSequences.removeElementAt(i);
			}
		}
		if (subSequences.isEmpty()) {
			subSequences = null;
		}
		setDirty();
	}
	
	
	/** A sequence whose first waypoint has no p has states, not a course. */
	public boolean isDiscrete() {
		Vector seqs = getSubSequences(null);
		for (int i = 0; i < seqs.size(); i++) {
			Vector wps = ((SequenceModel)seqs.elementAt(i)).waypoints;
			if (!wps.isEmpty()) {
				return ((WaypointModel)wps.firstElement()).p == null;
			}
		}
		return false;
	}
	
	/** True for a sequence made by SequencesModel.createFade: alpha alone on one object. */
	public boolean isObjectFadeSequence() {
		if (object == null || waypoints.isEmpty() || (subSequences != null && !subSequences.isEmpty())) {
			return false;
		}
		for (int i = 0; i < waypoints.size(); i++) {
			WaypointModel wp = (WaypointModel)waypoints.elementAt(i);
			if (wp.alpha == null || wp.position != null || wp.orientation != null || wp.pivot != null
				|| wp.filterMaterial != null || !wp.swapMaterial.isEmpty()) {
				return false;
			}
		}
		return true;
	}
	
	/** True when seqID names this sequence. */
	public boolean isAlphaPeer(String seqID) {
		return seqID != null && seqID.equals(getTop().id);
	}
	
	public boolean actsOnObject(String obj) {
		Vector seqs = getSubSequences(null);
		for (int i = 0; i < seqs.size(); i++) {
			SequenceModel s = (SequenceModel)seqs.elementAt(i);
			if (obj != null && obj.equals(s.object) && !s.waypoints.isEmpty()) {
				return true;
			}
		}
		return false;
	}
	
	public boolean actsOnObjectAlpha(String obj) {
		Vector seqs = getSubSequences(null);
		for (int i = 0; i < seqs.size(); i++) {
			SequenceModel s = (SequenceModel)seqs.elementAt(i);
			if (obj != null && obj.equals(s.object) && s.hasOwn(ALPHA)) {
				return true;
			}
		}
		return false;
	}
	
	public boolean actsOnObjectTransform(String obj) {
		Vector seqs = getSubSequences(null);
		for (int i = 0; i < seqs.size(); i++) {
			SequenceModel s = (SequenceModel)seqs.elementAt(i);
			if (obj != null && obj.equals(s.object) && s.hasOwn(POSITION | PIVOT | ORIENTATION)) {
				return true;
			}
		}
		return false;
	}
	
	/** True when some waypoint makes the object at least partly visible. */
	public boolean exposesObject(String obj) {
		Vector seqs = getSubSequences(null);
		for (int i = 0; i < seqs.size(); i++) {
			SequenceModel s = (SequenceModel)seqs.elementAt(i);
			if (obj != null && obj.equals(s.object) && s.hasOwn(ALPHA_ABOVE_ZERO)) {
				return true;
			}
		}
		return false;
	}
	
	/** True when a waypoint swaps the material, or filters it. */
	public boolean actsOnMaterial(String mat) {
		Vector seqs = getSubSequences(null);
		for (int i = 0; i < seqs.size(); i++) {
			Vector wps = ((SequenceModel)seqs.elementAt(i)).waypoints;
			for (int j = 0; j < wps.size(); j++) {
				WaypointModel wp = (WaypointModel)wps.elementAt(j);
				if (wp.swaps(mat, null) || selects(wp.filterMaterial, mat)) {
					return true;
				}
			}
		}
		return false;
	}
	
	private static boolean selects(FilterMaterialModel filter, String mat) {
		for (int i = 0; filter != null && i < filter.select.size(); i++) {
			if (((SelectModel)filter.select.elementAt(i)).getID().equals(mat)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 *  The first material a filter of the sequence selects, as an ID; null
	 *  when the sequence filters no material.
	 */
	public String getUserMaterial() {
		Vector seqs = getSubSequences(null);
		for (int i = 0; i < seqs.size(); i++) {
			Vector wps = ((SequenceModel)seqs.elementAt(i)).waypoints;
			for (int j = 0; j < wps.size(); j++) {
				FilterMaterialModel filter = ((WaypointModel)wps.elementAt(j)).filterMaterial;
				if (filter != null && !filter.select.isEmpty()) {
					return ((SelectModel)filter.select.firstElement()).getID();
				}
			}
		}
		return null;
	}
	
	/** True when the two sequences act on a common object or material. */
	public boolean testOverlap(SequenceModel other) {
		Vector seqs = getSubSequences(null);
		for (int i = 0; i < seqs.size(); i++) {
			SequenceModel s = (SequenceModel)seqs.elementAt(i);
			if (s.object != null && !s.waypoints.isEmpty() && other.actsOnObject(s.object)) {
				return true;
			}
			for (int j = 0; j < s.waypoints.size(); j++) {
				WaypointModel wp = (WaypointModel)s.waypoints.elementAt(j);
				for (int k = 0; k < wp.swapMaterial.size(); k++) {
					if (other.actsOnMaterial(((SwapMaterialModel)wp.swapMaterial.elementAt(k)).getMaterial())) {
						return true;
					}
				}
				for (int k = 0; wp.filterMaterial != null && k < wp.filterMaterial.select.size(); k++) {
					if (other.actsOnMaterial(((SelectModel)wp.filterMaterial.select.elementAt(k)).getID())) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	
	static final int POSITION = 1, PIVOT = 2, ORIENTATION = 4, ALPHA = 8, FILTER = 16, SWAP = 32,
		ALPHA_BELOW_ONE = 64, ALPHA_ABOVE_ZERO = 128;
	
	/** True when a waypoint of the sequence or its sub-sequences has one of the parts in what. */
	private boolean has(int what) {
		Vector seqs = getSubSequences(null);
		for (int i = 0; i < seqs.size(); i++) {
			if (((SequenceModel)seqs.elementAt(i)).hasOwn(what)) {
				return true;
			}
		}
		return false;
	}
	
	/** True when a waypoint of this sequence alone has one of the parts in what. */
	private boolean hasOwn(int what) {
		Vector wps = waypoints;
		for (int j = 0; j < wps.size(); j++) {
			WaypointModel wp = (WaypointModel)wps.elementAt(j);
			int parts = (wp.position != null ? POSITION : 0) | (wp.pivot != null ? PIVOT : 0)
				| (wp.orientation != null ? ORIENTATION : 0) | (wp.alpha != null ? ALPHA : 0)
				| (wp.filterMaterial != null ? FILTER : 0) | (wp.swapMaterial.isEmpty() ? 0 : SWAP)
				| (wp.alpha != null && wp.alpha.getValue() < 1f ? ALPHA_BELOW_ONE : 0)
				| (wp.alpha != null && wp.alpha.getValue() > 0f ? ALPHA_ABOVE_ZERO : 0);
			if ((parts & what) != 0) {
				return true;
			}
		}
		return false;
	}
	
	public boolean hasAlphaWaypoint() { return has(ALPHA); }
	public boolean hasAlphaWaypointLessThanOne() { return has(ALPHA_BELOW_ONE); }
	public boolean hasFilterMaterial() { return has(FILTER); }
	public boolean hasSwapMaterial() { return has(SWAP); }
	
	public boolean hasTransformWaypoint(boolean position, boolean pivot, boolean orientation) {
		return has((position ? POSITION : 0) | (pivot ? PIVOT : 0) | (orientation ? ORIENTATION : 0));
	}
	
	public boolean hasSwapMaterial(String mat, String swap) {
		Vector seqs = getSubSequences(null);
		for (int i = 0; i < seqs.size(); i++) {
			Vector wps = ((SequenceModel)seqs.elementAt(i)).waypoints;
			for (int j = 0; j < wps.size(); j++) {
				if (((WaypointModel)wps.elementAt(j)).swaps(mat, swap)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/** True when the waypoint with the ID swaps mat to swap. */
	public boolean hasSwapMaterial(String mat, String swap, String waypointID) {
		Vector seqs = getSubSequences(null);
		for (int i = 0; i < seqs.size(); i++) {
			WaypointModel wp = ((SequenceModel)seqs.elementAt(i)).getWaypoint(waypointID);
			if (wp != null && wp.swaps(mat, swap)) {
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 *  Removes the sub-sequences acting on the object; true when the
	 *  sequence itself acts on it, or has nothing left.
	 */
	public boolean pruneObjectSequences(String objectID) {
		if (objectID.equals(object)) {
			return true;
		}
		boolean pruned = false;
		for (int i = 0; subSequences != null && i < subSequences.size(); i++) {
			if (((SequenceModel)subSequences.elementAt(i)).pruneObjectSequences(objectID)) {
				subSequences.removeElementAt(i--);
				pruned = true;
			}
		}
		if (pruned) {
			setDirty();
		}
		return pruned && waypoints.isEmpty() && subSequences.isEmpty();
	}
	
	public boolean pruneObjectFadeSequences(String objectID) {
		return objectID.equals(object) && isObjectFadeSequence();
	}
	
	/**
	 *  Removes the swaps of mat to swap (to any, with a null swap) and the
	 *  waypoints left with nothing to do; true when no waypoint is left.
	 */
	public boolean pruneMaterialSwaps(String mat, String swap) {
		boolean pruned = false;
		Vector seqs = getSubSequences(null);
		for (int i = 0; i < seqs.size(); i++) {
			Vector wps = ((SequenceModel)seqs.elementAt(i)).waypoints;
			for (int j = 0; j < wps.size(); j++) {
				WaypointModel wp = (WaypointModel)wps.elementAt(j);
				boolean swapped = false;
				for (int k = 0; k < wp.swapMaterial.size(); k++) {
					SwapMaterialModel s = (SwapMaterialModel)wp.swapMaterial.elementAt(k);
					if (s.getMaterial().equals(mat) && (swap == null || s.getSwap().equals(swap))) {
						wp.swapMaterial.removeElementAt(k--);
						pruned = swapped = true;
					}
				}
				if (swapped && wp.isEmpty()) {
					wps.removeElementAt(j--);
				}
			}
		}
		if (!pruned) {
			return false;
		}
		setDirty();
		for (int i = 0; i < seqs.size(); i++) {
			if (!((SequenceModel)seqs.elementAt(i)).waypoints.isEmpty()) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 *  A fade must act on a public object, as a private one is drawn with
	 *  it.  True when this fade acts on a private object; with fix it is
	 *  moved to the public one.
	 */
	public boolean validatePublicFades(boolean fix) {
		if (!isObjectFadeSequence()) {
			return false;
		}
		ObjectModel o = getMaster().getObjects().getObject(object);
		if (o == null || o.getPublicObject() == o) {
			return false;
		}
		if (fix) {
			setObject(o.getPublicObject().getID());
		}
		return true;
	}
	
	/** Puts the new name of the object in the descriptions of the sequences acting on it. */
	public void renameObject(String id, String oldName, String newName) {
		Vector seqs = getSubSequences(null);
		for (int i = 0; i < seqs.size(); i++) {
			SequenceModel s = (SequenceModel)seqs.elementAt(i);
			if (id.equals(s.object) && oldName != null && newName != null && s.desc != null) {
				int at = s.desc.indexOf(oldName);
				if (at >= 0) {
					s.setDesc(s.desc.substring(0, at) + newName + s.desc.substring(at + oldName.length()));
				}
			}
		}
	}
	
	/** Multiplies the positions and pivots of the waypoints by f. */
	public void scaleGeometry(float f) {
		Vector seqs = getSubSequences(null);
		for (int i = 0; i < seqs.size(); i++) {
			Vector wps = ((SequenceModel)seqs.elementAt(i)).waypoints;
			for (int j = 0; j < wps.size(); j++) {
				WaypointModel wp = (WaypointModel)wps.elementAt(j);
				if (wp.position != null) {
					wp.position.set(wp.position.getX() * f, wp.position.getY() * f, wp.position.getZ() * f);
				}
				if (wp.pivot != null) {
					wp.pivot.set(wp.pivot.getX() * f, wp.pivot.getY() * f, wp.pivot.getZ() * f);
				}
			}
		}
		setDirty();
	}
	
	/** p is a fraction of the sequence, so a time scale leaves it as it is. */
	public void scale(float f) {
	}
	
	
	/**
	 *  The p of the current state; NEGATIVE_INFINITY when there is none, or
	 *  the state was reached by the ID of a waypoint without p.
	 */
	public float getCurrentP() {
		SequenceRuntime rt = getTop().runtime;
		if (rt == null || Float.isInfinite(rt.currentP)) {
			return Float.NEGATIVE_INFINITY;
		}
		return rt.currentP;
	}
	
	/** The waypoint ID of the current state, or null between waypoints. */
	public String getCurrentWaypointID() {
		SequenceRuntime rt = getTop().runtime;
		return rt == null ? null : rt.currentID;
	}
	
	/** True once a current state was set. */
	public boolean currentApplies() {
		SequenceRuntime rt = getTop().runtime;
		return rt != null && rt.currentP != Float.NEGATIVE_INFINITY;
	}
	
	/** The waypoint the sequence is at: by the current ID, else by the current p. */
	public WaypointModel getCurrentWaypoint() {
		String cid = getCurrentWaypointID();
		float cp = getCurrentP();
		Vector seqs = getSubSequences(null);
		for (int i = 0; i < seqs.size(); i++) {
			Vector wps = ((SequenceModel)seqs.elementAt(i)).waypoints;
			for (int j = 0; j < wps.size(); j++) {
				WaypointModel wp = (WaypointModel)wps.elementAt(j);
				if (cid != null ? cid.equals(wp.id) : wp.p != null && wp.p.floatValue() == cp) {
					return wp;
				}
			}
		}
		return null;
	}
	
	/**
	 *  A new waypoint holding the current state of this sequence's target:
	 *  between waypoints the values in between, as the runtime has them.
	 */
	public WaypointModel getCurrentWaypointState() {
		float cp = getCurrentP();
		WaypointModel state = cp == Float.NEGATIVE_INFINITY ? null : stateAt(cp);
		if (state == null) {
			state = getWaypoint(getCurrentWaypointID());
			if (state == null && !waypoints.isEmpty()) {
				state = (WaypointModel)waypoints.firstElement();
			}
		}
		if (state == null) {
			return new WaypointModel();
		}
		if (waypoints.contains(state)) {
			state = new WaypointModel(state);
		}
		return state;
	}
	
	/**
	 *  The state at p: the waypoint there, the values between the waypoints
	 *  around p, or the nearest waypoint when p is outside them; null when
	 *  no waypoint has p.  Parts that only the lower waypoint has are taken
	 *  from it, as the runtime keeps them between the two.
	 */
	WaypointModel stateAt(float p) {
		WaypointModel lo = null, hi = null;
		for (int i = 0; i < waypoints.size(); i++) {
			WaypointModel wp = (WaypointModel)waypoints.elementAt(i);
			if (wp.p == null) {
				continue;
			}
			float q = wp.p.floatValue();
			if (q == p) {
				return wp;
			}
			if (q < p && (lo == null || q > lo.p.floatValue())) {
				lo = wp;
			}
			if (q > p && (hi == null || q < hi.p.floatValue())) {
				hi = wp;
			}
		}
		if (lo == null || hi == null) {
			return lo != null ? lo : hi;
		}
		float x = (p - lo.p.floatValue()) / (hi.p.floatValue() - lo.p.floatValue());
		WaypointModel w = new WaypointModel(lo);
		w.id = w.desc = null;
		w.p = new Float(p);
		if (lo.position != null && hi.position != null) {
			w.position.set(lerp(lo.position.getX(), hi.position.getX(), x),
				lerp(lo.position.getY(), hi.position.getY(), x), lerp(lo.position.getZ(), hi.position.getZ(), x));
		}
		if (lo.pivot != null && hi.pivot != null) {
			w.pivot.set(lerp(lo.pivot.getX(), hi.pivot.getX(), x),
				lerp(lo.pivot.getY(), hi.pivot.getY(), x), lerp(lo.pivot.getZ(), hi.pivot.getZ(), x));
		}
		if (lo.orientation != null && hi.orientation != null) {
			w.orientation.set(lerp(lo.orientation.getTheta(), hi.orientation.getTheta(), x),
				lerp(lo.orientation.getPhi(), hi.orientation.getPhi(), x),
				lerp(lo.orientation.getPsi(), hi.orientation.getPsi(), x));
		}
		if (lo.alpha != null && hi.alpha != null) {
			w.alpha.setValue(lerp(lo.alpha.getValue(), hi.alpha.getValue(), x));
		}
		if (lo.filterMaterial != null && hi.filterMaterial != null
			&& lo.filterMaterial.alpha != null && hi.filterMaterial.alpha != null) {
			w.filterMaterial.setAlpha(lerp(lo.filterMaterial.alpha.getValue(), hi.filterMaterial.alpha.getValue(), x));
		}
		return w;
	}
	
	private static float lerp(float a, float b, float x) {
		return a + x * (b - a);
	}
	
	/**
	 *  Moves the sequence to p.  The runtime is made again from the model
	 *  first, so that edits of the waypoints take effect.
	 */
	public void setCurrentP(float p) {
		getTop().runtimeValid = false;
		getRuntime().setCurrentP(p);
	}
	
	public void setCurrentP(Float p) {
		if (p != null) {
			setCurrentP(p.floatValue());
		}
	}
	
	/** Moves the sequence to the waypoint with the ID, the runtime made again first. */
	public void setCurrentWaypoint(String id) {
		getTop().runtimeValid = false;
		getRuntime().setCurrentID(id);
	}
	
	/** Moves the sequence to the waypoint, by its ID, or by its p when that fails. */
	public void setCurrentWaypoint(WaypointModel wp) {
		getTop().runtimeValid = false;
		SequenceRuntime rt = getRuntime();
		if (!rt.setCurrentID(wp.getID()) && wp.getP() != null) {
			rt.setCurrentP(wp.getP().floatValue());
		}
	}
	
	
	/**
	 *  The runtime of the sequence and its sub-sequences, one target each.
	 *  A sub-sequence returns its top sequence's.
	 */
	public SequenceRuntime getRuntime() {
		if (parentSequence != null) {
			return parentSequence.getRuntime();
		}
		if (runtime != null && runtimeValid) {
			return runtime;
		}
		if (runtime == null) {
			runtime = new SequenceRuntime();
		}
		runtimeValid = true;
		initRuntime();
		return runtime;
	}
	
	/**
	 *  Keys are the distinct p of all waypoints in ascending order, then one
	 *  key for each ID of a waypoint without p, at infinity, where setCurrentP
	 *  never lands.  A target with no waypoint at a key's p gets its state
	 *  there from its own waypoints (stateAt), so that each target follows
	 *  its own course.  Flags: 0x1 position, 0x2 pivot, 0x4 orientation, 0x8
	 *  alpha, 0x10 filter material, 0x20 swap material.
	 */
	private void initRuntime() {
		MasterModel master = getMaster();
		// The runtimes of the targets must be there to be looked up.
		SceneRuntime scene = master.getSceneRuntimeUnupdated();
		synchronized (scene) {
			master.getObjects().updateSceneRuntime(scene);
		}
		Vector seqs = getSubSequences(null);
		int n = seqs.size();
		
		Vector ps = new Vector();
		Vector idOnly = new Vector();
		for (int i = 0; i < n; i++) {
			Vector wps = ((SequenceModel)seqs.elementAt(i)).waypoints;
			for (int j = 0; j < wps.size(); j++) {
				WaypointModel wp = (WaypointModel)wps.elementAt(j);
				if (wp.p != null) {
					int k = 0;
					while (k < ps.size() && ((Float)ps.elementAt(k)).floatValue() < wp.p.floatValue()) {
						k++;
					}
					if (k == ps.size() || !ps.elementAt(k).equals(wp.p)) {
						ps.insertElementAt(wp.p, k);
					}
				}
				else if (wp.id != null && !idOnly.contains(wp.id)) {
					idOnly.addElement(wp.id);
				}
			}
		}
		int numPs = ps.size(), numKeys = numPs + idOnly.size(), size = numKeys * n;
		float[] times = new float[numKeys];
		String[] ids = new String[numKeys];
		for (int k = 0; k < numKeys; k++) {
			if (k < numPs) {
				times[k] = ((Float)ps.elementAt(k)).floatValue();
			}
			else {
				times[k] = Float.POSITIVE_INFINITY;
				ids[k] = (String)idOnly.elementAt(k - numPs);
			}
		}
		
		Object[] targets = new Object[n];
		int[] flags = new int[size];
		float[] posX = new float[size], posY = new float[size], posZ = new float[size];
		float[] oriX = new float[size], oriY = new float[size], oriZ = new float[size];
		float[] pivX = new float[size], pivY = new float[size], pivZ = new float[size];
		float[] alpha = new float[size];
		MaterialRuntime[][] materials = new MaterialRuntime[size][];
		int[][] palettes = new int[size][];
		float[] blend = new float[size];
		MaterialRuntime[][] swapMaterials = new MaterialRuntime[size][];
		String[][] swaps = new String[size][];
		int used = 0;
		
		for (int i = 0; i < n; i++) {
			SequenceModel s = (SequenceModel)seqs.elementAt(i);
			targets[i] = s.getTarget(master);
			// A target object that is gone is not moved, nor is the scene in its place.
			int transforms = (s.object != null && targets[i] == null) ? 0 : 0xf;
			// Lights take their direction in radians.
			float angleScale = (targets[i] instanceof LightRuntime) ? (float)(Math.PI / 180) : 1f;
			for (int k = 0; k < numKeys; k++) {
				WaypointModel wp = k < numPs ? s.stateAt(times[k]) : s.getWaypoint(ids[k]);
				if (wp == null) {
					continue;
				}
				if (ids[k] == null && wp.p != null && wp.p.floatValue() == times[k]) {
					ids[k] = wp.id;
				}
				int idx = k * n + i;
				int f = 0;
				if (wp.position != null) {
					f |= POSITION;
					posX[idx] = wp.position.getX();
					posY[idx] = wp.position.getY();
					posZ[idx] = wp.position.getZ();
				}
				if (wp.pivot != null) {
					f |= PIVOT;
					pivX[idx] = wp.pivot.getX();
					pivY[idx] = wp.pivot.getY();
					pivZ[idx] = wp.pivot.getZ();
				}
				if (wp.orientation != null) {
					f |= ORIENTATION;
					oriX[idx] = wp.orientation.getTheta() * angleScale;
					oriY[idx] = wp.orientation.getPhi() * angleScale;
					oriZ[idx] = wp.orientation.getPsi() * angleScale;
				}
				if (wp.alpha != null) {
					f |= ALPHA;
					alpha[idx] = wp.alpha.getValue();
				}
				f &= transforms;
				FilterMaterialModel filter = wp.filterMaterial;
				if (filter != null) {
					f |= FILTER;
					materials[idx] = new MaterialRuntime[filter.select.size()];
					for (int j = 0; j < filter.select.size(); j++) {
						materials[idx][j] = materialRuntime(master, ((SelectModel)filter.select.elementAt(j)).getID());
					}
					palettes[idx] = filter.curve == null ? null : filter.curve.getColorTable();
					blend[idx] = filter.alpha == null ? Float.NaN : filter.alpha.getValue();
				}
				if (!wp.swapMaterial.isEmpty()) {
					f |= SWAP;
					swapMaterials[idx] = new MaterialRuntime[wp.swapMaterial.size()];
					swaps[idx] = new String[wp.swapMaterial.size()];
					for (int j = 0; j < wp.swapMaterial.size(); j++) {
						SwapMaterialModel swap = (SwapMaterialModel)wp.swapMaterial.elementAt(j);
						swapMaterials[idx][j] = materialRuntime(master, swap.getMaterial());
						swaps[idx][j] = swap.getSwap();
					}
				}
				flags[idx] = f;
				used |= f;
			}
		}
		
		runtime.init(getID(), scene, targets, times, ids, flags,
			(used & POSITION) != 0 ? posX : null, (used & POSITION) != 0 ? posY : null, (used & POSITION) != 0 ? posZ : null,
			(used & ORIENTATION) != 0 ? oriX : null, (used & ORIENTATION) != 0 ? oriY : null, (used & ORIENTATION) != 0 ? oriZ : null,
			(used & PIVOT) != 0 ? pivX : null, (used & PIVOT) != 0 ? pivY : null, (used & PIVOT) != 0 ? pivZ : null,
			(used & ALPHA) != 0 ? alpha : null,
			(used & FILTER) != 0 ? materials : null, (used & FILTER) != 0 ? palettes : null,
			(used & FILTER) != 0 ? blend : null,
			(used & SWAP) != 0 ? swapMaterials : null, (used & SWAP) != 0 ? swaps : null);
		runtime.init2(null, null);
	}
	
	/** The runtime of the target object or light; null for the scene or a target that is gone. */
	private Object getTarget(MasterModel master) {
		if (object == null) {
			return null;
		}
		ObjectsModel objects = master.getObjects();
		if (objects.getObject(object) != null) {
			return objects.getRuntime(object);
		}
		AmbientLightModel ambient = objects.getAmbientLight(object);
		if (ambient != null) {
			return ambient.getRuntime();
		}
		DirectionalLightModel directional = objects.getDirectionalLight(object);
		return directional == null ? null : directional.getRuntime();
	}
	
	private static MaterialRuntime materialRuntime(MasterModel master, String id) {
		MaterialModel m = master.getMaterials().getMaterial(id);
		return m == null ? null : m.getRuntime();
	}
	
	
	public void serialize(XMLOutputStream xstream) throws IOException {
		xstream.openElement("sequence", new Object[] {
			"id", xstream.isForComparisonOnly() ? null : id,
			"desc", xstream.isForComparisonOnly() ? null : desc,
			"object", object
		});
		xstream.serialize(waypoints);
		if (subSequences != null) {
			xstream.serialize(subSequences);
		}
		xstream.closeElement();
	}
	
	public void newChild(Object obj) {
		if (obj instanceof WaypointModel) {
			((WaypointModel)obj).parent = this;
			waypoints.addElement(obj);
		}
		else if (obj instanceof SequenceModel) {
			SequenceModel s = (SequenceModel)obj;
			s.parent = s.parentSequence = this;
			s.sequences = sequences;
			fork();
			subSequences.addElement(s);
		}
		else {
			Validation.unexpectedChild("sequence", obj);
		}
	}
	
	public static XMLFactory getFactory() {
		return new DefaultXMLFactory("sequence", SequenceModel.class);
	}
}
