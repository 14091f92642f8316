package com.brivorio.serialize;

/** Creates an object for an element read by XMLInputStream. Factories
  * are registered per parent with XMLInputStream.register. */

public interface XMLFactory
{
	/** Return the local name of the elements this factory reads; "*"
	  * stands for any element. */
	public String getElementName();

	/** Create a new object in response to a new element */
	public Object newInstance(XMLInputStream xstream, XMLAttributes attrs, Object parent);
}
