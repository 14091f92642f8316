package com.brivorio.serialize;

import com.brivorio.master.model.Validation;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/** A generic namespaced element with text and child elements, as the
  * RDF metadata of a project is made of (rdf:Description, dc:title, ...).
  * Any child element of an RDFElement is read as an RDFElement. */

public class RDFElement implements XMLSerializable, XMLParent
{
	private String element;
	private String namespace;
	/** The text; set directly by XMLInputStream so reading does not make the project dirty. */
	String         cdata;
	private Object parent;
	private Vector children = new Vector();

	public RDFElement(String element, String namespace)
		{
		this.element = element;
		this.namespace = namespace;
		}

	/** Unserialization ctor. */
	public RDFElement(XMLInputStream xstream, XMLAttributes attrs, Object parent)
		{
		this(attrs.getElement(), attrs.getNamespace());
		this.parent = parent;
		xstream.register(this, getFactory());
		}

	public String getElement()
		{
		return element;
		}

	public String getNamespace()
		{
		return namespace;
		}

	public void setNamespace(String namespace)
		{
		this.namespace = namespace;
		setDirty();
		}

	public String getCData()
		{
		return cdata;
		}

	public void setCData(String cdata)
		{
		this.cdata = cdata;
		setDirty();
		}

	/** Return the RDFElement or the metadata model that holds this element. */
	public Object getParent()
		{
		return parent;
		}

	/** Enumerate the child elements. */
	public Enumeration elements()
		{
		return children.elements();
		}

	public void addChild(RDFElement child)
		{
		child.parent = this;
		children.addElement(child);
		setDirty();
		}

	public void deleteChild(RDFElement child)
		{
		children.removeElement(child);
		setDirty();
		}

	public void setDirty()
		{
		if (parent instanceof XMLSerializable)
			{
			((XMLSerializable) parent).setDirty();
			}
		}

	public void newChild(Object child)
		{
		if (child instanceof RDFElement)
			{
			children.addElement(child);
			}
		else
			{
			Validation.unexpectedChild(element, child);
			}
		}

	public void serialize(XMLOutputStream xstream) throws IOException
		{
		xstream.openElement(namespace, element, null);
		xstream.writeCDATA(cdata);
		xstream.serialize(children);
		xstream.closeElement();
		}

	/** Return an XMLFactory that reads any element as an RDFElement. */
	public static XMLFactory getFactory()
		{
		return new DefaultXMLFactory("*", RDFElement.class);
		}
}
