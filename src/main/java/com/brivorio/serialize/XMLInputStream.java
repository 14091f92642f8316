package com.brivorio.serialize;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.IdentityHashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/** Reads a document, XML or SXML, into objects. Each object registers
  * the factories of its child elements with register(this, factory) in
  * its unserialization constructor; an ended child element is handed to
  * its parent with XMLParent.newChild. Elements that no factory of their
  * parent reads are skipped with their content. */

public class XMLInputStream extends XMLHelperBase
{
	/** The document; SXML if it starts with the 'D' code. */
	private BufferedInputStream in;

	/** Factories by element name (Hashtable) for each parent object. */
	private IdentityHashMap factories = new IdentityHashMap();

	/** The parent given to the first register, which reads the root element. */
	private XMLParent root;

	/** The object created for the root element. */
	private Object rootObject;

	public XMLInputStream(InputStream in)
		throws SAXException, IOException, ParserConfigurationException
		{
		super();
		this.in = new BufferedInputStream(in);
		}

	/** Register a factory for child elements of the parent. The
	  * first parent registered reads the root element. */
	public void register(XMLParent parent, XMLFactory factory)
		{
		if (root == null)
			{
			root = parent;
			}

		Hashtable byName = (Hashtable) factories.get(parent);

		if (byName == null)
			{
			byName = new Hashtable();
			factories.put(parent, byName);
			}

		byName.put(factory.getElementName(), factory);
		}

	/** Parse the whole document and return the object created for its
	  * root element, or null if no factory read it. Malformed XML throws
	  * a SAXException "Fatal Error: file:line: message". */
	public Object read() throws SAXException, IOException
		{
		in.mark(1);
		int first = in.read();
		in.reset();

		if (first == SerializationConstants.METHOD_startDocument)
			{
			XMLReader sxml = new SXMLReader();
			new ElementHandler(sxml, null, root);
			sxml.parse(new InputSource(in));
			}
		else
			{
			parseStream(in, new ElementHandler(getParser().getXMLReader(), null, root), null);
			}

		factories.clear();
		return rootObject;
		}

	/** Handles the content of one element: creates the objects of its
	  * child elements and collects its text. */
	private class ElementHandler extends ContentHandlerAbsClass
		{
		private Object       parent;
		private Object       obj;
		private StringBuffer text;

		ElementHandler(XMLReader reader, Object parent, Object obj)
			{
			super(reader);
			this.parent = parent;
			this.obj = obj;
			}

		public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
			throws SAXException
			{
			String name = (localName == null || localName.length() == 0) ? qName : localName;
			Hashtable byName = (Hashtable) factories.get(obj);
			XMLFactory factory = null;

			if (byName != null)
				{
				factory = (XMLFactory) byName.get(name);

				if (factory == null)
					{
					factory = (XMLFactory) byName.get("*");
					}
				}

			Object child = null;

			if (factory != null)
				{
				child = factory.newInstance(XMLInputStream.this,
					new XMLAttributes(atts, namespaceURI, name), obj);
				}

			if (child == null)
				{
				new IgnoreElement(getXMLReader());
				return;
				}

			if (obj == root && rootObject == null)
				{
				rootObject = child;
				}

			new ElementHandler(getXMLReader(), obj, child);
			}

		public void characters(char[] ch, int start, int length)
			{
			if (obj instanceof RDFElement)
				{
				if (text == null)
					{
					text = new StringBuffer();
					}
				text.append(ch, start, length);
				}
			}

		public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException
			{
			// Whitespace around child elements is not part of the text.
			if (text != null && text.toString().trim().length() > 0)
				{
				((RDFElement) obj).cdata = text.toString().trim();
				}

			factories.remove(obj);
			super.endElement(namespaceURI, localName, qName);

			if (parent instanceof XMLParent)
				{
				((XMLParent) parent).newChild(obj);
				}
			}
		}
}
