package com.brivorio.serialize;

import java.util.Enumeration;
import java.util.Vector;

/** Static utility methods for comparing XMLSerializable objects based on
  * their XML serialized text. */

public final class XMLComparator
{
   /** Return true if two items are <em>serialization identical</em>, that is,
     * if they generate identical XML serialization text.
     */
   public static boolean equal(
   		XMLSerializable x1,
   		XMLSerializable x2
   	)
   	{
   	if (x1 == x2)
   		{
   		return true;
   		}

   	if (x1 == null || x2 == null)
   		{
   		return false;
   		}

   	// Equal references, including both null, count as equal. Otherwise the XML texts from
   	// toXMLString are compared.
   	return XMLOutputStream.toXMLString(x1, true).equals(XMLOutputStream.toXMLString(x2, true));
   	}

   /** Return a serialization identical XMLSerializable or null. */
   public static XMLSerializable findEqual(XMLSerializable to, Vector of)
   	{
   	if (to == null || of == null || of.size() == 0)
   		{
   		return null;
   		}

   	String toStr = XMLOutputStream.toXMLString(to, true);

   	// A target that yields no text matches nothing.
   	if (toStr == null)
   		{
   		return null;
   		}

   	Enumeration i = of.elements();
   	Object obj = null;

   	while (i.hasMoreElements())
   		{
   		obj = i.nextElement();

	   	// Returns the first match in Vector order. Null entries and entries that are not
	   	// XMLSerializable are skipped.
	   	if (obj != null &&
   			obj instanceof XMLSerializable &&
   			toStr.equals(XMLOutputStream.toXMLString((XMLSerializable)obj, true)))
	   		{
	   		return (XMLSerializable)obj;
   			}
   		}

	return null;
   	}
}
