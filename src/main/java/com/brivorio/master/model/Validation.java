package com.brivorio.master.model;

import com.brivorio.serialize.XMLHelperBase;

/**
 *  Checks on values read from a project file.  Problems are reported as
 *  warnings on XMLHelperBase.err, like the parser's own, and a usable value
 *  is returned so that reading goes on.
 */
public final class Validation {
	private static long lastID;

	private Validation() {
	}

	/** Returns id, or a new unique ID if it is missing. */
	public static String idRequired(String what, String id) {
		if (id == null) {
			warn("Missing " + what);
			return generateUniqueID();
		}
		return id;
	}

	/** Returns value, or "" if it is missing. */
	public static String attrRequired(String what, String value) {
		if (value == null) {
			warn("Missing " + what);
			return "";
		}
		return value;
	}

	/**
	 *  IDs are made from the clock, and are also unique when several are
	 *  made within one millisecond.
	 */
	public static synchronized String generateUniqueID() {
		lastID = Math.max(System.currentTimeMillis(), lastID + 1);
		return "id" + Long.toString(lastID, 36);
	}

	/** Reports a child that the element does not hold; the child is dropped. */
	public static void unexpectedChild(String element, Object child) {
		warn("Unexpected child of <" + element + ">: "
			+ (child == null ? "null" : child.getClass().getName()));
	}

	private static void warn(String msg) {
		XMLHelperBase.err.println("Warning: " + msg);
	}
}
