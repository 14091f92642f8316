package com.brivorio.hyperspace;

import java.awt.Point;
import java.awt.Rectangle;

/** A region within the 3D view.
 * <BR>(1) A spherical zone in 3D of positive volume and of given center and radius.
 * <BR>(2) A 2D rectangle of the viewport.
 */
public final class Hotspot {
	private String name;
	private Vector3 position;
	private float radius;
	private String attachName;
	private Mesh attach;
	private double radiusSquared;
	private Rectangle area;
	private boolean on;
	private boolean twoState;
	private boolean secondState;
	private boolean enabled=true;

/** The value returned by <code>test()</code> when the hotspot's state
 * did not change.
 */
	public static int NO_CHANGE=0;
/** The value returned by <code>test()</code> when a hotspot
 * has just become triggered.
 */
	public static int TURN_ON=1;
/** The value returned by <code>test()</code> when a hotspot
 * has just been deactivated.
 */
	public static int TURN_OFF=2;

/** Construct a spherical hotspot.
 *	@param name name of the hotspot
 *	@param position center of the hotspot zone
 *	@param radius radius of the hotspot zone
 *	@param attachName attached mesh object. 
 */
	public Hotspot(String name,Vector3 position,float radius,String attachName) {
		this.name=name;
		this.position=position;
		this.radius=radius;
		this.attachName=attachName;
		// Kept squared so the trigger test compares squared distances without a square root;
		// radius 2 gives 4. setRadius and the copy constructor keep it in step.
		radiusSquared=(double)radius*radius;
		on=false;
	}

/** Construct a 2D viewport hotspot zone.
 *	@param name the name of the hotspot
 *	@param area the area of the projected viewport covered by the hotspot
 */
	public Hotspot(String name,Rectangle area) {
		this.name=name;
		this.area=area;
		on=false;
	}

/** Copy constructor. */
	public Hotspot(Hotspot other) {
		name=other.name;
		position=other.position==null ? null : new Vector3(other.position);
		radius=other.radius;
		attachName=other.attachName;
		radiusSquared=(double)radius*radius;
		// A fresh Rectangle, so resizing the copy's area leaves the original's untouched.
		area=other.area==null ? null : new Rectangle(other.area.x,other.area.y,other.area.width,other.area.height);
		// A copy starts untriggered and in the first state. enabled, secondState and the resolved
		// attach mesh are not carried over; attach is looked up again from attachName.
		on=false;
		twoState=other.twoState;
	}

/** Returns hotspot's name. */
	public String toString() {
		return name;
	}

/** Get information on the hotspot's state. */
	public String describe() {
		return getStatefulName()+(on ? " (active)" : "");
	}

/** Change the hotspot's name. */
	public void setName(String newName) { name=newName; }
	public String getName() { return name; }

/** Returns the stateful name of the hotspot, expressed as
 *  name state1 or name state2, for a two-state hotspot. */
	public String getStatefulName() {
		return name+(twoState ? secondState ? " [2]" : " [1]" : "");
	}

/** Returns hotspot's position within its object or world. */
	public Vector3 getPosition() { return position; }

/** Returns hotspot's radius. */
	public float getRadius() { return radius; }

/** Change the hotspot's radius. */
	public void setRadius(float newRadius) {
		radius=newRadius;
		radiusSquared=(double)newRadius*newRadius;
	}

/** Returns projected hotspot's area, or null if the hotspot is 3D. */
	public Rectangle getArea() { return area; }

/** Check whether the hotspot is currently under the cursor. */
	public boolean isOn() { return on; }

/** Check whethether the hotspot is two-stated. */
	public boolean getTwoState() { return twoState; }

/** Specify whether a hotspot is two-stated. */
	public void setTwoState(boolean value) { twoState=value; }

/** Check whether the hotspot is enabled.
 * <p>A hotspot is disabled either if it is explicitly declared as such,
 * or if it is attached to a non-visible object. */
	public boolean getEnabled(AppContext renderer) {
		if (!enabled) return false;
		// A hotspot with no attach object is always enabled. getAttach caches the mesh in attach,
		// which the next line reads.
		if (getAttach(renderer)==null) return true;
		return attach.getShowing();
	}

/** Enable or disable the hotspot. */
	public void setEnabled(boolean value) { enabled=value; }

/** Attach the hotspot to an object. */
	public void setAttach(Mesh attach) {
		this.attach=attach;
		attachName=attach.toString();
	}

/** Attach the hotspot to an object by name; null or an empty name detaches it. */
	public void setAttach(String parent) {
		attach=null;
		// An empty name detaches the hotspot just as null does.
		if (parent!=null && parent.equals("")) parent=null;
		attachName=parent;
	}

/** Get the hotspot's attach object. */
	public Mesh getAttach(AppContext renderer) {
		// A found mesh is cached. A failed lookup leaves attach null, so it is retried on every
		// call.
		if (attach!=null) return attach;
		if (attachName==null) return null;
		attach=renderer.findMesh(attachName);
		return attach;
	}

/** Get the name of the hotspot's attach object. */
	public String getAttachName() { return attachName; }

/** Convert position to world coordinates. */
	public Vector3 getWorldPosition(AppContext renderer) {
		if (getAttach(renderer)==null) return position;
		return attach.toWorld(position);
	}

/** Switch to second state for a two-state hotspot. */
	public void nextState() {
		secondState=!secondState;
	}

/** Switch to first state for a two-state hotspot. */
	public void defaultState() {
		secondState=false;
	}

/** Is this hotspot in default state? */
	public boolean inDefaultState() {
		return !secondState;
	}

/** Test whether a hotspot is triggered given a cursor position. */
	public int test(Vector3 pWorld,Point pScreen,AppContext renderer) {
		boolean newOn=isTriggered(pWorld,pScreen,renderer);
		// Only transitions are reported; while the cursor stays inside, repeated calls return
		// NO_CHANGE.
		if (on==newOn) return NO_CHANGE;
		on=newOn;
		ComponentUtils.noop();
		return on ? TURN_ON : TURN_OFF;
	}

// test whether a hotspot is triggered given a cursor position.
	boolean isTriggered(Vector3 pWorld,Point pScreen,AppContext renderer) {
		if (!getEnabled(renderer)) return false;
		if (area!=null) {
			// A 2D hotspot ignores world-space hits and is triggered only by a screen point when
			// pWorld is null.
			if (pWorld!=null) return false;
			return area.inside(pScreen.x,pScreen.y);
		}
		// A spherical hotspot needs a world point.
		if (pWorld==null) return false;
		Vector3 pos=position;
		// Reads the attach field directly; getEnabled above has already resolved it.
		if (attach!=null) pos=attach.toWorld(position);
		double xx=pWorld.x-pos.x,yy=pWorld.y-pos.y,zz=pWorld.z-pos.z;
		// Strict comparison, so a point exactly on the sphere does not trigger: radius 2 at
		// distance 2 gives 4<4, false.
		return xx*xx+yy*yy+zz*zz<radiusSquared;
	}

	/**
	 * Shared result buffer; the next call on this hotspot overwrites the returned vector.
	 */
	private Vector3 scratchPosition=new Vector3();
// Compute position projected to the viewport. 
	Vector3 projectPosition(AppContext renderer) {
		if (area!=null) {
			// A 2D hotspot reports its top-left corner with z 0.
			scratchPosition.x=area.x;
			scratchPosition.y=area.y;
			scratchPosition.z=0f;
			return scratchPosition;
		}
		Vector3 pos=position;
		if (getAttach(renderer)!=null) pos=attach.toWorld(position);
		return renderer.project(pos);
	}
}
