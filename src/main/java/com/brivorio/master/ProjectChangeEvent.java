/*
 * A project change event whose id keeps a base kind in the low 16 bits and flags above them, so
 * PROJECT_REPLACED_BY_UNDO (0x10001) reads as PROJECT_REPLACED (1) through getID.
 */
package com.brivorio.master;

import java.util.EventObject;

class ProjectChangeEvent extends EventObject {

	public static int UNDO_MIN = 0x00001;

	public static int PROJECT_REPLACED = 0x00001;
	public static int PROJECT_REPLACED_BY_UNDO = 0x10001;
	public static int METADATA_CHANGED = 0x00002;
	public static int SCRIPT_CHANGED = 0x00003;
	public static int VIEW_CHANGED = 0x00004;
	public static int OBJECTS_CHANGED = 0x00005;
	public static int UNDO_MAX = 0x00005;

	public static int ACTIVE_CHANGED = 0x00007;
	public static int CURRENT_STATE_CHANGED = 0x00006;

	private int fullId;

	public ProjectChangeEvent(Object source, int id) {
		super(source);
		fullId = id;
	}

	public int getID() {
		return fullId & 0xFFFF;
	}

	public int getFullID() {
		return fullId;
	}

	/**
	 * This is true for kinds 1 through 5; CURRENT_STATE_CHANGED (6) and ACTIVE_CHANGED (7) fall
	 * outside the range.
	 */
	public boolean impactsUndo() {
		return getID() >= UNDO_MIN && getID() <= UNDO_MAX;
	}

}
