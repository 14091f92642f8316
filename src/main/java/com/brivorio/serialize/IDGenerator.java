package com.brivorio.serialize;

import java.io.IOException;

/** Class that generates integer IDs. */

public class IDGenerator
{
	/** Next ID that will be generated. */
	int nextID = 1;

	/** Zero parameter ctor. */
	public IDGenerator()
		{
		}

	/** Unserialization ctor. */
	public IDGenerator(XMLInputStream xstream,
            	           XMLAttributes attrs,
                           Object parent)
		{
		// The current value 1 is passed as the fallback for a missing nextID attribute.
		nextID = attrs.get("nextID", nextID);
		}

	/** Generate a new ID. */
	public int generateID()
		{
		// Post-increment returns the current value and then advances it, so a fresh generator
		// yields 1, 2, 3 and so on.
		return nextID++;
		}

	/** Serialize to output. */
	public void serialize(XMLOutputStream stream) throws IOException
		{
		// Writes the next unused ID, so an unserialized generator continues the sequence without
		// reissuing IDs.
		stream.writeElement("IDGenerator", new Object [] {"nextID", new Integer(nextID)});
		}

	/** Return appropriate XMLFactory. */
	public static XMLFactory getFactory()
		{
		// The class is resolved on the first call and then cached in ownClass.
		return new DefaultXMLFactory("IDGenerator", ownClass == null ? ownClass =classForName("com.brivorio.serialize.IDGenerator") : ownClass);
		}
	static Class ownClass;
	static Class classForName(String  className) {
	  try {
	    try {
	      return Class.forName(className);
	    } catch (ClassNotFoundException e) {
	      throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
	    }
	  } catch (Throwable t) {
	    throw rethrow(t);
	  }
	}
	/**
	 * The generic cast lets a checked Throwable escape without a throws clause. The declared
	 * RuntimeException is never actually returned.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
	  throw (T)t;
	}

}
