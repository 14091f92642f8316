package com.brivorio.serialize;

import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/** SAX handler that writes SXML, a simpler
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

public class SXMLWriter extends DefaultHandler
                               implements SerializationConstants
{
	PrintWriter out;

	/**
	 * Uses the same "*" abbreviation for a repeated namespace as SXMLOutputStream. null also
	 * resets the run.
	 */
	String   lastNamespaceURI = LAST_NS_URI;

	public SXMLWriter(PrintWriter out)
		{
		this.out = out;
		}

	public SXMLWriter(PrintStream out)
		throws UnsupportedEncodingException
		{
		// Autoflush only acts on println, so codes written through write stay buffered until the
		// next value line; endDocument flushes the last ones.
		this.out = new PrintWriter(new OutputStreamWriter(out, "UTF8"), true);
		}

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
			// The reader's readLine accepts \n, \r or \r\n, so the platform line separator works.
			out.println(escape(value));
			}
		}

	private void writeCode(char charCode)
		{
		out.write(charCode);
		}

	public void startElement(String namespaceURI,
	                         String localName,
	                         String rawName,
	                         Attributes atts)
		throws SAXException
		{
		writeCode(METHOD_startElement);

		if (namespaceURI != null && namespaceURI.equals(lastNamespaceURI))
			{
			writeValue(LAST_NS_URI);
			}
		else
			{
			writeValue(namespaceURI);
			}

		lastNamespaceURI = namespaceURI; //saves repetitive namespaceURI strings.
		writeValue(localName);

		// Only the URI, local name and value of each attribute are written. qName and type are
		// dropped.
		for (int i = 0; i < atts.getLength(); i++)
			{
			writeCode(ATTRIBUTE_next);
			writeValue(atts.getURI(i));
			writeValue(atts.getLocalName(i));
			writeValue(atts.getValue(i));
			}

		writeCode(ATTRIBUTE_done);
		}

	public void endElement(String namespaceURI,
	                       String localName,
	                       String rawName)
		throws SAXException
		{
		// Only the code is written, because the reader recovers the names from its own stack.
		writeCode(METHOD_endElement);
		}

	public void startDocument() throws SAXException
		{
		writeCode(METHOD_startDocument);
		}

	public void endDocument() throws SAXException
		{
		writeCode(METHOD_endDocument);
		out.flush();
		}

	public void characters(char[] c, int start, int len)
		throws SAXException
		{
		writeCode(METHOD_characters);
		// The text is written as it comes, whitespace included. Each characters call produces its
		// own 'C' entry.
		writeValue(new String(c, start, len));
		}

	/**
	 * Uses the same escaping as SXMLOutputStream, and SXMLReader reverses it.
	 */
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

			if (replaceWith != null)
				{
				out.append(data, lastI, i - lastI);
				out.append(replaceWith);
				lastI = i + 1;
				}
			else if (i + 1 == data.length)
				{
				out.append(data, lastI, i - lastI + 1);
				}
			}

		return out.toString();
		}
}
