/*
 * Writes a serialized object tree as SXML, a line-oriented text stream of one-character codes. The
 * constructor writes the start-of-document code, and close writes the end-of-document code before
 * closing the stream. openElement writes the element code, the namespace, the name, one triple per
 * attribute and a done code, then pushes the name onto the inherited openElements stack.
 * closeElement writes the end code and pops that stack, so every open needs a matching close. Each
 * string value is a code for null or empty, or a code followed by an escaped text line.
 */
package com.brivorio.serialize;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/** Implements XMLOutputStream interface for SXML, a simpler
  * textual form of XML.
  *
  * Grammar for SXML bytestream:
  *
  * <PRE><CODE>
  *
  * SXML       :== Document
  * Document   :== D Element d
  * Element    :== E Value Value Attribute* a Element* e
  * Value      :== S <string> ret | N | n
  * Attribute  :== A Value Value Value
  * </CODE></PRE>
  */

public class SXMLOutputStream extends XMLOutputStream
                               implements SerializationConstants
{
	/**
	 * Namespace URI of the last opened element; openElement compares the next element's namespace
	 * against it to decide whether to write the short marker instead.
	 */
	private String   lastNamespaceURI = LAST_NS_URI;

	public SXMLOutputStream(OutputStream s)
		throws UnsupportedEncodingException
		{
		this(s, true, null);
		}

	public SXMLOutputStream(
		OutputStream s,
		boolean writeXMLPI,
		String nsPrefixBase
	)
		throws UnsupportedEncodingException
		{
		super(s, false, nsPrefixBase);
		// Writing the start code here means it always comes before any element the caller writes.
		writeCode(METHOD_startDocument);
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
		writeCode(METHOD_startElement);

		// For example, two elements in a row in namespace "urn:a" write "urn:a" once, then the
		// marker; a null namespace is never collapsed.
		if (namespaceURI != null && namespaceURI.equals(lastNamespaceURI))
			{
			writeValue(LAST_NS_URI);
			}
		else
			{
			writeValue(namespaceURI);
			}

		// Updated even when null, so the next non-null namespace is written in full.
		lastNamespaceURI = namespaceURI;

		writeValue(name);
		writeAttributes(propVals);
		writeCode(ATTRIBUTE_done);
		super.openElements.push(name);
		}

	private void writeAttributes(Object[] propVals)
		throws IOException
		{
		if (propVals == null)
			{
			return;
			}

		if (propVals != null)
			{
			// Attributes arrive as a flat name/value array, so an odd length such as {"a", "1",
			// "b"} is rejected.
			if ((propVals.length & 1) != 0)
				{
				throw new RuntimeException("Expecting flat array of name/value pairs");
				}

			for (int i = 0 ; i < propVals.length ; i += 2)
				{
				// A pair with a null name or a null value is dropped without writing anything.
				if (propVals [i] == null || propVals [i+1] == null)
					{
					continue;
					}

				String attr = propVals[i].toString();
				String value = propVals[i+1].toString();

				if (attr.equals("xmlns"))
					{
					// An xmlns attribute registers its value in the inherited namespacePrefixes
					// map with an empty prefix.
					namespacePrefixes.put(value, "");
					}

				writeCode(ATTRIBUTE_next);
				// The attribute namespace slot is always written as the empty-string code.
				writeValue("");
				writeValue(attr);
				writeValue(value);
				}
			}
		}

	public void closeElement() throws IOException
		{
		writeCode(METHOD_endElement);
		super.openElements.pop();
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

	public void writeCDATA(String cdata)
		throws IOException
		{
		// With null text, nothing is written, so the element stays without content.
		if (cdata == null)
			{
			return;
			}

		writeCode(METHOD_characters);
		writeValue(cdata);
		}

	/**
	 * A null value gives the null code, "" gives the empty code, and anything else gives the value
	 * code plus an escaped line. The println newline ends the value, which is why escape must
	 * remove raw line breaks.
	 */
	private void writeValue(String value)
		{
		if (value == null)
			{
			writeCode(STRING_null);
			}
		else if (value.length() == 0)
			{
			writeCode(STRING_empty);
			}
		else
			{
			writeCode(STRING_value);
			println(escape(value));
			}
		}

	private void writeCode(char charCode)
		{
		write(charCode);
		}

	private String escape(String str)
		{
		if (str == null || str.length() == 0)
			{
			return str;
			}

		StringBuffer out = new StringBuffer(str.length());
		char[] data = str.toCharArray();
		int lastI = 0;

		for (int i = 0 ; i < data.length ; i++)
			{
			String replaceWith = null;
			char c = data[i];

			switch (c)
				{
				case '\n':
					replaceWith = "\\n";
					break;

				case '\r':
					replaceWith = "\\r";
					break;

				case '\\':
					replaceWith = "\\\\";
					break;

				default:
					if (c >= 32 && c <= 127)
						{
						// ASCII is okay.
						}
					else
						{
						replaceWith = new StringBuffer()
							.append("\\u")
							.append(Character.forDigit((c >> 12) & 0x0f, 16))
							.append(Character.forDigit((c >> 8) & 0x0f, 16))
							.append(Character.forDigit((c >> 4) & 0x0f, 16))
							.append(Character.forDigit((c >> 0) & 0x0f, 16))
							.toString();
						}
					break;
				}

			// Flushes the pending run before the replacement. For "a\nb", i=1 appends "a" and
			// "\\n" and sets lastI to 2; then i=2 is the last char and appends "b".
			if (replaceWith != null)
				{
				out.append(data, lastI, i - lastI);
				out.append(replaceWith);
				lastI = i+1;
				}
			else if (i+1 == data.length)
				{
				out.append(data, lastI, i - lastI + 1);
				}
			}

		return out.toString();
		}

	public void close()
		{
		// The end code must precede super.close, or it would reach a closed stream.
		writeCode(METHOD_endDocument);
		super.close();
		}

	/** Serialize this object to a byte array. */
	public static byte[] toSXMLByteArray(XMLSerializable x)
		{
		// A null object yields null, and so does an IOException, after its stack trace is printed.
		if (x == null)
			{
			return null;
			}

		try
			{
			ByteArrayOutputStream bstr = new ByteArrayOutputStream(2048);
			SXMLOutputStream xstr = new SXMLOutputStream(bstr, false, null);

			x.serialize(xstr);
			xstr.close();

			return bstr.toByteArray();
			}
		catch (java.io.IOException ioe)
			{
			ioe.printStackTrace();
			return null;
			}
		}
}
