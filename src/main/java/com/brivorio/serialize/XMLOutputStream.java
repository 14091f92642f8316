package com.brivorio.serialize;

import com.brivorio.master.model.MasterDataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

/** Writes XMLSerializable objects as UTF-8 XML, one element per line,
  * indented by tabs. Attributes are given as a flat array of name/value
  * pairs; a pair with a null value is left out. */

public class XMLOutputStream extends PrintWriter
{
	/** Names of the elements opened and not yet closed. */
	protected Stack     openElements = new Stack();

	/** Namespace prefix for each namespace URI in scope; "" is the
	  * default namespace. */
	protected Hashtable namespacePrefixes = new Hashtable();

	/** For each open element, the {uri, previous prefix} pairs it declared. */
	private Stack       declarations = new Stack();

	private String      nsPrefixBase;
	private int         nsCount;
	private boolean     forComparisonOnly;
	private MasterDataSource context;

	/** True while a start tag waits for its '>' or '/>'. */
	private boolean     tagOpen;

	/** True once anything is written; the next start tag goes on a new line. */
	private boolean     started;

	/** True if the last thing written was an element, not text. */
	private boolean     afterElement;

	public XMLOutputStream(OutputStream s)
		throws UnsupportedEncodingException
		{
		this(s, true, null);
		}

	public XMLOutputStream(
		OutputStream s,
		boolean writeXMLPI,
		String nsPrefixBase
	)
		throws UnsupportedEncodingException
		{
		super(new OutputStreamWriter(s, "UTF8"));
		this.nsPrefixBase = nsPrefixBase == null ? "ns" : nsPrefixBase;

		if (writeXMLPI)
			{
			write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			started = true;
			}
		}

	/** True if identity attributes are to be left out, so that
	  * XMLComparator compares content only. */
	public boolean isForComparisonOnly()
		{
		return forComparisonOnly;
		}

	/** Set the data source that models store side files in. */
	public void setContext(MasterDataSource context)
		{
		this.context = context;
		}

	public MasterDataSource getContext()
		{
		return context;
		}

	public void writeElement(String name, Object[] propVals)
		throws IOException
		{
		openElement(name, propVals);
		closeElement();
		}

	public void openElement(String name, Object[] propVals)
		throws IOException
		{
		openElement(null, name, propVals);
		}

	public void openElement(
		String namespaceURI,
		String name,
		Object[] propVals)
		throws IOException
		{
		if (propVals != null && (propVals.length & 1) != 0)
			{
			throw new RuntimeException("Expecting flat array of name/value pairs");
			}

		endStartTag();

		if (started)
			{
			newLine(openElements.size());
			}

		started = true;

		Vector declared = new Vector();
		StringBuffer attrs = new StringBuffer();

		for (int i = 0 ; propVals != null && i < propVals.length ; i += 2)
			{
			if (propVals[i] == null || propVals[i+1] == null)
				{
				continue;
				}

			String attr = propVals[i].toString();
			String value = propVals[i+1].toString();

			if (attr.equals("xmlns"))
				{
				declare(value, "", declared);
				}

			attrs.append(' ').append(attr).append("=\"").append(escape(value)).append('"');
			}

		String qName = name;

		if (namespaceURI != null && namespaceURI.length() > 0)
			{
			String prefix = (String) namespacePrefixes.get(namespaceURI);

			// A namespace not in scope is declared on this element.
			if (prefix == null)
				{
				prefix = nsPrefixBase + (++nsCount);
				declare(namespaceURI, prefix, declared);
				attrs.append(" xmlns:").append(prefix).append("=\"").append(escape(namespaceURI)).append('"');
				}

			if (prefix.length() > 0)
				{
				qName = prefix + ":" + name;
				}
			}

		write("<" + qName + attrs);
		tagOpen = true;
		afterElement = false;
		openElements.push(qName);
		declarations.push(declared);
		}

	private void declare(String uri, String prefix, Vector declared)
		{
		declared.addElement(new Object[] { uri, namespacePrefixes.get(uri) });
		namespacePrefixes.put(uri, prefix);
		}

	public void closeElement() throws IOException
		{
		String qName = (String) openElements.pop();

		if (tagOpen)
			{
			write("/>");
			tagOpen = false;
			}
		else
			{
			if (afterElement)
				{
				newLine(openElements.size());
				}
			write("</" + qName + ">");
			}

		afterElement = true;

		// The namespaces declared on the element go out of scope.
		Vector declared = (Vector) declarations.pop();

		for (int i = declared.size() - 1 ; i >= 0 ; i--)
			{
			Object[] d = (Object[]) declared.elementAt(i);

			if (d[1] == null)
				{
				namespacePrefixes.remove(d[0]);
				}
			else
				{
				namespacePrefixes.put(d[0], d[1]);
				}
			}
		}

	public void writeCDATAElement(String name, Object[] propVals, String cdata)
		throws IOException
		{
		writeCDATAElement(null, name, propVals, cdata);
		}

	public void writeCDATAElement(
		String ns,
		String  name,
		Object[] propVals,
		String cdata
	)
		throws IOException
		{
		openElement(ns, name, propVals);
		writeCDATA(cdata);
		closeElement();
		}

	/** Write escaped text into the open element. */
	public void writeCDATA(String cdata)
		throws IOException
		{
		if (cdata == null)
			{
			return;
			}

		endStartTag();
		write(escape(cdata));
		afterElement = false;
		}

	public void serialize(XMLSerializable x)
		throws IOException
		{
		if (x != null)
			{
			x.serialize(this);
			}
		}

	/** Serialize each element of the Vector in order; nulls are skipped. */
	public void serialize(Vector v)
		throws IOException
		{
		for (Enumeration e = v.elements(); e.hasMoreElements(); )
			{
			serialize((XMLSerializable) e.nextElement());
			}
		}

	private void endStartTag()
		{
		if (tagOpen)
			{
			write('>');
			tagOpen = false;
			}
		}

	private void newLine(int depth)
		{
		write('\n');

		for (int i = 0 ; i < depth ; i++)
			{
			write('\t');
			}
		}

	/** Escape text for an attribute value or element content. Line ends
	  * and tabs are written as character references, so attribute values
	  * keep them. */
	private static String escape(String str)
		{
		StringBuffer out = new StringBuffer(str.length() + 16);

		for (int i = 0 ; i < str.length() ; i++)
			{
			char c = str.charAt(i);

			switch (c)
				{
				case '&':  out.append("&amp;");  break;
				case '<':  out.append("&lt;");   break;
				case '>':  out.append("&gt;");   break;
				case '"':  out.append("&quot;"); break;
				case '\'': out.append("&apos;"); break;
				case '\n': out.append("&#10;");  break;
				case '\r': out.append("&#13;");  break;
				case '\t': out.append("&#9;");   break;
				default:   out.append(c);
				}
			}

		return out.toString();
		}

	/** Return the XML text of the object, or null if it cannot be
	  * serialized. With forComparison set, identity attributes are left
	  * out (see isForComparisonOnly). */
	public static String toXMLString(XMLSerializable x, boolean forComparison)
		{
		try
			{
			ByteArrayOutputStream bstr = new ByteArrayOutputStream(2048);
			XMLOutputStream xstr = new XMLOutputStream(bstr, false, null);

			xstr.forComparisonOnly = forComparison;
			x.serialize(xstr);
			xstr.close();

			return bstr.toString("UTF8");
			}
		catch (IOException ioe)
			{
			ioe.printStackTrace();
			return null;
			}
		}
}
