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
 *  The bookmarks of the scene: states of the scene that can be returned to.
 */
public final class BookmarksModel implements XMLParent, XMLSerializable {
	MasterModel master;
	Vector bookmarks = new Vector();

	public BookmarksModel(MasterModel parent) {
		master = parent;
	}

	public BookmarksModel(XMLInputStream xstream, XMLAttributes attrs, Object parent) {
		master = (MasterModel)parent;
		xstream.register(this, BookmarkModel.getFactory());
	}

	public Vector getBookmark() { return bookmarks; }

	/**
	 *  Bookmarks the current state of the sequences, reached while script
	 *  was playing.  The caller gives the bookmark its view.
	 */
	public BookmarkModel createBookmark(String desc, ScriptModel script) {
		BookmarkModel b = new BookmarkModel(this, desc, script);
		bookmarks.addElement(b);
		setDirty();
		return b;
	}

	/** Removes the entries of the sequence from the bookmarked states. */
	void removeSequence(String id) {
		for (Enumeration e = bookmarks.elements(); e.hasMoreElements(); ) {
			ScriptModel state = ((BookmarkModel)e.nextElement()).getState();
			if (state != null) {
				state.removeSequence(id);
			}
		}
	}

	/** Adds the bookmarks whose ID this list lacks. */
	public void merge(BookmarksModel toMerge) {
		if (toMerge == null) {
			return;
		}
		for (Enumeration e = toMerge.bookmarks.elements(); e.hasMoreElements(); ) {
			BookmarkModel b = (BookmarkModel)e.nextElement();
			if (getBookmark(b.getID()) == null) {
				b.setParent(this);
				bookmarks.addElement(b);
			}
		}
	}

	BookmarkModel getBookmark(String id) {
		for (Enumeration e = bookmarks.elements(); e.hasMoreElements(); ) {
			BookmarkModel b = (BookmarkModel)e.nextElement();
			if (b.getID().equals(id)) {
				return b;
			}
		}
		return null;
	}

	public void setDirty() {
		master.setDirty();
	}

	public void serialize(XMLOutputStream xstream) throws IOException {
		xstream.openElement("bookmarks", null);
		xstream.serialize(bookmarks);
		xstream.closeElement();
	}

	public void newChild(Object obj) {
		if (obj instanceof BookmarkModel) {
			bookmarks.addElement(obj);
		}
		else {
			Validation.unexpectedChild("bookmarks", obj);
		}
	}

	public static XMLFactory getFactory() {
		return new DefaultXMLFactory("bookmarks", BookmarksModel.class);
	}
}
