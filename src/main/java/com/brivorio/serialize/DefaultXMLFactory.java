/*
 * Creates objects for XML elements by reflection: newInstance looks up the public constructor of
 * theClass that takes (XMLInputStream, XMLAttributes, Object) and calls it with the reading
 * stream, the element's attributes and its parent object.
 */
package com.brivorio.serialize;

import java.lang.reflect.InvocationTargetException;

/** XMLFactory that creates objects through their unserialization
  * constructor <code>(XMLInputStream, XMLAttributes, Object parent)</code>. */

public class DefaultXMLFactory implements XMLFactory
{
	private static final Class[] CTOR_TYPES =
		{ XMLInputStream.class, XMLAttributes.class, Object.class };

	private String elementName;
	private Class  theClass;

	public DefaultXMLFactory(String elementName, Class theClass)
		{
		this.elementName = elementName;
		this.theClass = theClass;
		}

	public String getElementName()
		{
		return elementName;
		}

	public Object newInstance(XMLInputStream xstream, XMLAttributes attrs, Object parent)
		{
		try
			{
			return theClass.getConstructor(CTOR_TYPES).newInstance(
				new Object[] { xstream, attrs, parent });
			}
		catch (InvocationTargetException ex)
			{
			// What the constructor threw is passed on as it is when unchecked.
			Throwable cause = ex.getTargetException();
			if (cause instanceof RuntimeException)
				{
				throw (RuntimeException) cause;
				}
			if (cause instanceof Error)
				{
				throw (Error) cause;
				}
			// A checked exception from the constructor is wrapped in a RuntimeException.
			throw new RuntimeException(cause);
			}
		catch (Exception ex)
			{
			// Other failures, such as a missing or inaccessible constructor or an abstract class,
			// are wrapped with the class and element name.
			throw new RuntimeException("Cannot create " + theClass.getName() + " for <" + elementName + ">", ex);
			}
		}

	public String toString()
		{
		return "DefaultXMLFactory for <" + elementName + "> creating " + theClass.getName();
		}
}
