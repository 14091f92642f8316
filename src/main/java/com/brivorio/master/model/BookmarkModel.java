/*
 * Holds one bookmark: its ID, a description, the ID of the script that was playing, a generated
 * state script and a view. A new bookmark asks the master's sequences for its state. A bookmark
 * read from XML gets its state and view through newChild, after its constructor registers their
 * factories. setParent fills master, so it must run before master is used; merge also calls it
 * when a bookmark moves to another list. Changes are passed up through setDirty to the owning
 * list.
 */
package com.brivorio.master.model;

import com.brivorio.serialize.DefaultXMLFactory;
import com.brivorio.serialize.XMLAttributes;
import com.brivorio.serialize.XMLFactory;
import com.brivorio.serialize.XMLInputStream;
import com.brivorio.serialize.XMLOutputStream;
import com.brivorio.serialize.XMLParent;

import java.io.IOException;

/**
 *  A bookmarked state of the scene: a script holding the current waypoints
 *  of the sequences when it was made, and a view.  The ID of the script that
 *  was playing is kept too.
 */
public class BookmarkModel implements XMLParent, ScriptModelContainer {
	BookmarksModel parent;
	MasterModel master;

	String id;
	String desc;
	String script;
	ScriptModel state;
	ViewModel view;

	BookmarkModel(BookmarksModel parent, String desc, ScriptModel script) {
		setParent(parent);
		id = Validation.generateUniqueID();
		this.desc = desc;
		this.script = (script != null) ? script.getID() : null;
		state = master.getSequences().generateCurrentScript(this);
	}

	public BookmarkModel(XMLInputStream xstream, XMLAttributes attrs, Object parent) {
		setParent((BookmarksModel)parent);
		id = Validation.idRequired("bookmark id", attrs.get("id", id));
		desc = Validation.attrRequired("bookmark desc", attrs.get("desc", desc));
		script = attrs.get("script", script);
		xstream.register(this, ScriptModel.getFactory());
		xstream.register(this, ViewModel.getFactory());
	}

	/**
	 * When the bookmark is moved to another list, this gives the state and view this bookmark
	 * again as their parent.
	 */
	void setParent(BookmarksModel parent) {
		this.parent = parent;
		master = parent.master;
		if (state != null) {
			state.setParent(this);
		}
		if (view != null) {
			view.setParent(this);
		}
	}

	public String getID() { return id; }
	public String getDesc() { return desc; }
	public ScriptModel getState() { return state; }
	public ViewModel getView() { return view; }

	public void setView(ViewModel view) {
		this.view = view;
		if (view != null) {
			view.setParent(this);
		}
		setDirty();
	}

	public ScriptsModel getScriptsModel() {
		return master.getScripts();
	}

	/** Puts the sequences into the bookmarked state and applies the view. */
	public void setCurrent() {
		if (state != null) {
			// The sequences are put into the state first, and only then is the view applied.
			state.jumpToEnd();
		}
		if (view != null) {
			view.setCurrent();
		}
	}

	public void setDirty() {
		parent.setDirty();
	}

	public void serialize(XMLOutputStream xstream) throws IOException {
		// For comparison, id and desc are written as null, so bookmarks that differ only in those
		// compare alike.
		boolean cmp = xstream.isForComparisonOnly();
		xstream.openElement("bookmark", new Object[] {
			"id", cmp ? null : id,
			"desc", cmp ? null : desc,
			"script", script
		});
		xstream.serialize(state);
		xstream.serialize(view);
		xstream.closeElement();
	}

	public void newChild(Object obj) {
		// If a second script or view element is read, it replaces the first.
		if (obj instanceof ScriptModel) {
			state = (ScriptModel)obj;
		}
		else if (obj instanceof ViewModel) {
			view = (ViewModel)obj;
		}
		else {
			Validation.unexpectedChild("bookmark", obj);
		}
	}

	public static XMLFactory getFactory() {
		return new DefaultXMLFactory("bookmark", BookmarkModel.class);
	}
}
