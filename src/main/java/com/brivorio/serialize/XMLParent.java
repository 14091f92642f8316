package com.brivorio.serialize;

/** Interface of an object that receives the objects read for its child
  * elements. */

public interface XMLParent
{
	/** Called by XMLInputStream when the element of a child object has
	  * ended. */
	public void newChild(Object child);
}
