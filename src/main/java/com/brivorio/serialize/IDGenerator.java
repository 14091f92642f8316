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
	static Class classForName(String  p0) {
	  try {
	    try {
	      return Class.forName(p0);
	    } catch (ClassNotFoundException p1) {
	      throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(p1);
	    }
	  } catch (Throwable p2) {
	    throw rethrow(p2);
	  }
	}
	/**
	 * The generic cast lets a checked Throwable escape without a throws clause. The declared
	 * RuntimeException is never actually returned.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable p0) throws T {
	  throw (T)p0;
	}

}
