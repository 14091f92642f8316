package com.brivorio.serialize;

import java.io.IOException;

/** Interface of an object that writes itself as XML (or SXML) and
  * tells its owner when it changes. */

public interface XMLSerializable
{
	/** Write this object as one element, with its children, to the
	  * specified stream. */
	public void serialize(XMLOutputStream xstream) throws IOException;

	/** Mark this object, and so the project that holds it, as changed. */
	public void setDirty();
}
