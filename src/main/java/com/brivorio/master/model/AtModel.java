package com.brivorio.master.model;

import com.brivorio.serialize.DefaultXMLFactory;
import com.brivorio.serialize.XMLAttributes;
import com.brivorio.serialize.XMLFactory;
import com.brivorio.serialize.XMLInputStream;
import com.brivorio.serialize.XMLOutputStream;
import com.brivorio.serialize.XMLParent;
import com.brivorio.serialize.XMLSerializable;

import java.io.IOException;
import java.util.Vector;

/**
 *  One timed entry of a script.  At time t it moves a sequence to p or to
 *  a waypoint, shows a view, sets the scene's orientation and pivot (a
 *  scene waypoint) or its lights, starts a nested script, and makes its
 *  assignments.  An entry that does none of these marks the end of the
 *  script.
 */
public final class AtModel implements XMLParent, XMLSerializable, Scaleable {
	ScriptModel script;
	float t;
	/** A view of the ViewsModel, by ID, or a view of this entry alone. */
	String viewID;
	ViewModel view;
	String sequence;
	Float p;
	String waypoint;
	String scriptID;
	WaypointModel waypointModel;
	Vector assign = new Vector();
	Vector ambientLight = new Vector();
	Vector directionalLight = new Vector();
	
	/**
	 *  Time to the next entry on the same sequence, or -1; and whether that
	 *  entry goes to a waypoint rather than to a p, so that there is
	 *  nothing to move toward.  Set by computeDuration.
	 */
	float duration = -1;
	boolean nextIsWaypoint;
	
	
	/** An empty entry, the end marker of a script. */
	public AtModel(float t, ScriptModel script) {
		this.t = t;
		this.script = script;
	}
	
	/** An entry showing the view of the ViewsModel with the ID. */
	public AtModel(float t, String view, ScriptModel script) {
		this(t, script);
		viewID = view;
	}
	
	/**
	 *  An entry showing the view.  A view of the ViewsModel is kept by its
	 *  ID, any other becomes this entry's own.
	 */
	public AtModel(float t, ViewModel view, ScriptModel script) {
		this(t, script);
		putView(view);
	}
	
	/** An entry setting the scene's orientation and pivot. */
	public AtModel(float t, WaypointModel waypoint, ScriptModel script) {
		this(t, script);
		waypointModel = waypoint;
		if (waypoint != null) {
			waypoint.parent = this;
		}
	}
	
	/** An entry setting the lights to copies of the given ones. */
	public AtModel(float t, Vector ambient, Vector directional, ScriptModel script) {
		this(t, script);
		for (int i = 0; i < ambient.size(); i++) {
			ambientLight.addElement(new AmbientLightModel((AmbientLightModel)ambient.elementAt(i), null, 0f));
		}
		for (int i = 0; i < directional.size(); i++) {
			directionalLight.addElement(new DirectionalLightModel((DirectionalLightModel)directional.elementAt(i), null, 0f));
		}
	}
	
	/** An entry moving the sequence to p, or, with a null p, to the waypoint. */
	public AtModel(float t, String sequence, Float p, String waypoint, ScriptModel script) {
		this(t, script);
		this.sequence = sequence;
		this.p = p;
		this.waypoint = waypoint;
	}
	
	public AtModel(XMLInputStream xstream, XMLAttributes attrs, Object parent) {
		script = (ScriptModel)parent;
		t = attrs.get("t", t);
		viewID = attrs.get("view");
		sequence = attrs.get("sequence");
		String ps = attrs.get("p");
		if (ps != null) {
			p = Float.valueOf(ps);
		}
		waypoint = attrs.get("waypoint");
		scriptID = attrs.get("script");
		
		xstream.register(this, ViewModel.getFactory());
		xstream.register(this, WaypointModel.getFactory());
		xstream.register(this, AmbientLightModel.getFactory());
		xstream.register(this, DirectionalLightModel.getFactory());
		xstream.register(this, AssignModel.getFactory());
	}
	
	
	public MasterModel getMaster() {
		return script.getParent().getParent();
	}
	
	public float getT() { return t; }
	public void setT(float t) { this.t = t; }
	
	public String getSequence() { return sequence; }
	public void setSequence(String sequence) {
		this.sequence = sequence;
		setDirty();
	}
	
	public Float getP() { return p; }
	public String getWaypoint() { return waypoint; }
	
	/** Moves the sequence to p, or, with a null p, to the waypoint. */
	public void setPOrWaypoint(Float p, String waypoint) {
		this.p = p;
		this.waypoint = waypoint;
		setDirty();
	}
	
	/**
	 *  Sets p alone.  ScriptModel.getRuntime gives waypoint and light
	 *  entries the p of their generated sequence this way, with dirty false,
	 *  as that changes nothing the runtime is made from.
	 */
	public void setPOrWaypoint(Float p, boolean dirty) {
		this.p = p;
		if (dirty) {
			setDirty();
		}
	}
	
	/** The ID of the nested script, or null. */
	public String getScript() { return scriptID; }
	
	public ViewModel getView() {
		if (view != null) {
			return view;
		}
		if (viewID != null) {
			return getMaster().getViews().getView(viewID);
		}
		return null;
	}
	
	public String getViewID() {
		return view != null ? view.getID() : viewID;
	}
	
	public void setView(ViewModel view) {
		putView(view);
		setDirty();
	}
	
	private void putView(ViewModel v) {
		view = null;
		viewID = null;
		if (v == null) {
			return;
		}
		if (getMaster().getViews().getView().contains(v)) {
			viewID = v.getID();
		}
		else {
			view = v;
			v.setParent(this);
		}
	}
	
	public WaypointModel getWaypointModel() { return waypointModel; }
	
	public Vector getAssign() { return assign; }
	public Vector getAmbientLight() { return ambientLight; }
	public Vector getDirectionalLight() { return directionalLight; }
	
	public boolean hasLights() {
		return ambientLight.size() + directionalLight.size() > 0;
	}
	
	public boolean isEmpty() {
		return viewID == null && view == null && sequence == null && scriptID == null
			&& waypointModel == null && !hasLights() && assign.isEmpty();
	}
	
	/**
	 *  True when the entry does not move its sequence on toward the next
	 *  entry on it: it goes to a waypoint, or the next entry does.
	 */
	public boolean isEndOfSequence() {
		return sequence != null && (p == null || nextIsWaypoint);
	}
	
	public void resetDuration() {
		duration = -1;
		nextIsWaypoint = false;
	}
	
	/**
	 *  Takes other into account as a later entry on the same sequence; the
	 *  nearest one counts.
	 */
	public void computeDuration(MasterModel master, AtModel other) {
		if (sequence == null || !sequence.equals(other.sequence) || !(other.t > t)) {
			return;
		}
		if (duration >= 0 && other.t - t >= duration) {
			return;
		}
		duration = other.t - t;
		nextIsWaypoint = other.p == null;
	}
	
	/**
	 *  A copy of this entry for the script target, added to it when add is
	 *  set.
	 */
	public AtModel duplicate(ScriptModel target, boolean add) {
		AtModel at = new AtModel(t, sequence, p, waypoint, target);
		at.viewID = viewID;
		at.scriptID = scriptID;
		if (view != null) {
			at.view = (ViewModel)view.clone();
			at.view.setParent(at);
		}
		if (waypointModel != null) {
			at.waypointModel = new WaypointModel(waypointModel);
			at.waypointModel.parent = at;
		}
		for (int i = 0; i < ambientLight.size(); i++) {
			at.ambientLight.addElement(new AmbientLightModel((AmbientLightModel)ambientLight.elementAt(i), null, 0f));
		}
		for (int i = 0; i < directionalLight.size(); i++) {
			at.directionalLight.addElement(new DirectionalLightModel((DirectionalLightModel)directionalLight.elementAt(i), null, 0f));
		}
		for (int i = 0; i < assign.size(); i++) {
			AssignModel a = (AssignModel)assign.elementAt(i);
			at.assign.addElement(new AssignModel(at, a.getVariable(), a.getValue()));
		}
		if (add) {
			target.getAt().addElement(at);
		}
		return at;
	}
	
	public void scale(float f) {
		t *= f;
	}
	
	public void setDirty() {
		script.setDirty();
	}
	
	/**
	 *  p is written only for a sequence entry: waypoint and light entries get
	 *  theirs from the script's runtime.
	 */
	public void serialize(XMLOutputStream xstream) throws IOException {
		xstream.openElement("at", new Object[] {
			"t", new Float(t),
			"view", view == null ? viewID : null,
			"sequence", sequence,
			"p", sequence != null ? p : null,
			"waypoint", waypoint,
			"script", scriptID
		});
		xstream.serialize(view);
		xstream.serialize(waypointModel);
		xstream.serialize(ambientLight);
		xstream.serialize(directionalLight);
		xstream.serialize(assign);
		xstream.closeElement();
	}
	
	public void newChild(Object obj) {
		if (obj instanceof ViewModel) {
			view = (ViewModel)obj;
		}
		else if (obj instanceof WaypointModel) {
			waypointModel = (WaypointModel)obj;
		}
		else if (obj instanceof AmbientLightModel) {
			ambientLight.addElement(obj);
		}
		else if (obj instanceof DirectionalLightModel) {
			directionalLight.addElement(obj);
		}
		else if (obj instanceof AssignModel) {
			assign.addElement(obj);
		}
		else {
			Validation.unexpectedChild("at", obj);
		}
	}
	
	public static XMLFactory getFactory() {
		return new DefaultXMLFactory("at", AtModel.class);
	}
}
