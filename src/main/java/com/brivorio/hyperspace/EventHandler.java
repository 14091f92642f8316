package com.brivorio.hyperspace;

import java.awt.Graphics;

/** An event handler for mouse events on a given hotspot. */
public class EventHandler {

	protected String name;
	private boolean wildcard;
	int action;
	private String file;
	protected byte[] bytes=null;
	private byte[] cachedBytes=null;
	boolean pending;

/** Construct an event handler. */
	EventHandler(String name,int action,String file,ModelArchive archive) {
		setName(name);
		this.action=action;
		setFile(file,archive);
	}

/** Construct a cloned copy of an event handler. */
	EventHandler(EventHandler other) {
		setName(other.name);
		action=other.action;
		// other's bytes are staged here only so that setFile keeps them instead of reloading; the
		// staging is cleared right after.
		cachedBytes=other.bytes;
		setFile(other.file,null);
		cachedBytes=null;
	}

/** Get event handler's hotspot name. */
	public String getName() { return name; }

/** Set event handler's name. */
	public void setName(String newName) {
		name=newName;
		// "*" matches every hotspot name except ON-INIT and RESET. A null name throws.
		wildcard=newName.equals("*");
	}

/** Set action. */
	public void setAction(int value) { action=value; }

/** Get event handler's file name. */
	public String getFile() { return file; }

/** Set event handler's file name. */
	public void setFile(String file,ModelArchive archive) {
		this.file=file;
		bytes=cachedBytes;
		// A null, empty or "*"-prefixed file loads nothing and keeps the staged bytes, which are
		// null outside cloning.
		if (file==null || file.length()==0 || file.startsWith("*")) return;
		if (archive!=null) bytes=archive.getBytes(file);
		// A failed resource load is ignored and bytes stays null.
		if (bytes==null) try {
			bytes=AppContext.getResource(null,null,file);
		} catch (Exception e) {
		}
	}

/** The bytes read in from the event handler's file. */
	public byte[] getBytes() { return bytes; }

/** See if this handler matches an event. */
	public final boolean matches(String hotspotName) {
		return (wildcard && !hotspotName.equals("ON-INIT") && !hotspotName.equals("RESET"))
			|| hotspotName.equals(name);
	}

/** Check whether the handler is invoked when the cursor is over the hotspot. */
	public final boolean onMove() { return action==MOUSE_OVER; }

/** Check whether the handler is invoked when the hotspot is clicked. */
	public final boolean onClick() { return action==MOUSE_CLICK; }

/** Called with the hotspot's new state; does nothing by default. */
	public void setState(int state,Hotspot spot) { }

	void paint(Graphics g,AppContext renderer) { }

/** Translate action string into action name. */
	public static int toAction(String s) {
		// Any string other than "C" means MOUSE_OVER; null throws.
		if (s.equals("C")) return MOUSE_CLICK;
		return MOUSE_OVER;
	}

/** Perform action when the cursor comes over the hotspot. */
	public static final int MOUSE_OVER=1;
/** Perform action when the hotspot is clicked. */
	public static final int MOUSE_CLICK=2;
}
