package com.brivorio.serialize;

import java.util.Enumeration;
import java.util.Vector;

/** Factory adapter that can return all objects allocated by
  * this factory. */

public class CapturingXMLFactory implements XMLFactory
{
   /** delegate XMLFactory that actually performs newInstance */
   private XMLFactory factory;

   /** Objects allocated by factory */
   private Vector createdObjects = new Vector();
               
   /** Constructor */
   public CapturingXMLFactory(String elementName, Class theClass)
   	{
   	// Wraps a DefaultXMLFactory for the given element name and class, so every instance it creates
   	// is recorded.
   	this(new DefaultXMLFactory(elementName, theClass));
   	}

	/** Constructor */
   public CapturingXMLFactory(XMLFactory theFactory)
   	{
   	this.factory = theFactory;
   	}   	
   	
   /** Return a string representation of this XMLFactory */
   public String toString()
   	{
   	return "Capturing adapter to " + factory;
   	}
   	
   /** Return the element name supported by the delegate factory */
   public String getElementName()
   	{
   	return factory.getElementName();
   	}

   /** Create a new object in response to a new element */
   public Object newInstance(XMLInputStream xstream, XMLAttributes attrs, Object parent)
   	{
   	Object obj = factory.newInstance(xstream, attrs, parent);
   	// Every result of the delegate is recorded, null included, so getNumCreatedObject counts calls
   	// to newInstance, not non-null objects.
   	createdObjects.addElement(obj);
   	return obj;
   	}

   /** Return first object created by this CapturingXMLFactory. */
   public final Object getFirstCreatedObject() 
   	{	
   	// Returns null when nothing has been created yet. A recorded null result also gives null here.
   	if (createdObjects.size() > 0)
   		{
   		return createdObjects.elementAt(0);
   		}
   	else
	   	{
		return null;
   		}
   	}

   /** Return num objects created by this CapturingXMLFactory. */
   public final int getNumCreatedObject() 
   	{	
   	return createdObjects.size();
   	}

   /** Return the object created by this CapturingXMLFactory at the given index. */
   public final Object getCreatedObject(int idx) 
   	{	
   	// Valid indexes run from 0 to getNumCreatedObject() - 1. Any other index throws
   	// ArrayIndexOutOfBoundsException.
   	return createdObjects.elementAt(idx);
   	}
   	 
   /** Return an enumeration of objects created by this CapturingXMLFactory. */
   public final Enumeration getCreatedObjects() 
   	{	
   	// The enumeration reads the live list, so objects created or cleared during iteration show up
   	// in it.
   	return createdObjects.elements();
   	}   	
   	
   /** Delete all objects created by this CapturingXMLFactory. */
   public final void clearCreatedObjects() 
   	{	
   	createdObjects.removeAllElements();
   	}
}
