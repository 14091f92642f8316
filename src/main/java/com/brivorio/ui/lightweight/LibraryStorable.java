/*
 * Lets an object write itself into an XMLSerializable and read itself back, with loading returning
 * a boolean result.
 */
package com.brivorio.ui.lightweight;

import com.brivorio.serialize.XMLSerializable;

public interface LibraryStorable {
	public void saveToLibrary(XMLSerializable xs);
	public boolean loadFromLibrary(XMLSerializable xs);
}
