/*
 * Reads the SXML code stream and replays it as SAX events to the handler given to
 * setContentHandler, which must be set before parse. parse decodes the byte stream as UTF-8 and
 * dispatches on each one-character code. An element code reads the namespace and name, then
 * attribute triples, and fires startElement at the first code that is not an attribute. The names
 * are pushed on elementStack so the matching end code, which carries none, can report them. Codes
 * it does not recognise are skipped; features, properties and the DTD, entity and error handlers
 * are not stored, and parse(String) does nothing.
 */
package com.brivorio.serialize;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Stack;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/** Implements a SAX2 XMLReader for SXML, a simpler
  * textual form of XML.
  */

public class SXMLReader implements XMLReader, SerializationConstants
{
	/** Namespace URI of last encountered element */
	private String   lastNamespaceURI = "";

	/** ContentHandler set for this SXMLReader */
	private ContentHandler contentHandler;

	/** Stack of open elements; pushed on element start, popped on element end. */
	private Stack elementStack = new Stack();

	public SXMLReader()
		{
		}

	public ContentHandler getContentHandler()
		{
		return contentHandler;
		}

	public DTDHandler getDTDHandler()
		{
		return null;
		}

	public EntityResolver getEntityResolver()
		{
		return null;
		}

	public ErrorHandler getErrorHandler()
		{
		return null;
		}

	public boolean getFeature(String name)
		{
		return false;
		}

	public Object getProperty(String name)
		{
		return null;
		}

	public void parse(InputSource input) throws SAXException, IOException
		{
		int    code;

		try
			{
			// Only the InputSource byte stream is read; a character stream or system id is not
			// consulted.
			BufferedReader in = new BufferedReader(
			                        new InputStreamReader(
			                            input.getByteStream(), "UTF8"),
                                    4096);

			while(( code = in.read()) >= 0)
				{
				switch(code)
					{
					case METHOD_startDocument:
						{
						contentHandler.startDocument();
						break;
						}
					case METHOD_startElement:
						{
						String   namespaceURI = SerializationConstants.defaultNSUri;

						namespaceURI = readValue(in);

						// The marker stands for the previous element's namespace, mirroring how
						// the writers compress repeats.
						if (LAST_NS_URI.equals(namespaceURI))
							{
							namespaceURI = lastNamespaceURI;
							}
						else
							{
							lastNamespaceURI = namespaceURI;
							}

						String   localName = SerializationConstants.defaultLocalName;

						localName = readValue(in);

						String   rawName = SerializationConstants.defaultQName;

						// The raw name pushed here is always the defaultQName constant, not a
						// value from the stream.
						elementStack.push(new String[] {namespaceURI, localName, rawName});

						AttributesImpl attrs = new AttributesImpl();

						// The code that ends the attribute list is consumed, whatever it is. If
						// the stream ends inside this loop, startElement is never called.
						while ((code = in.read()) >= 0)
							{
							if (code != ATTRIBUTE_next)
								{
								contentHandler.startElement(namespaceURI, localName,
										                        rawName, attrs);
								break;
								}

							String   uri = SerializationConstants.defaultAttributeNSUri;

							uri = readValue(in);

							String   attributeLocalName = SerializationConstants.defaultAttributeLocalName;

							attributeLocalName = readValue(in);

							String   qName = SerializationConstants.defaultAttributeQName;
							// The qName and the type come from constants; the stream carries only
							// the URI, local name and value.
							String   type = defaultAttributeType;
							String   value = null;

							value = readValue(in);

							attrs.addAttribute(uri, attributeLocalName, qName, type, value);
							}

						break;
						}
					case METHOD_characters:
						{
						String   charStr = readValue(in);
						char[]   chars = charStr.toCharArray();

						contentHandler.characters(chars, 0, chars.length);

						break;
						}
					case METHOD_endElement:
						{
						// Relies on each end code matching an earlier start, since it pops without
						// checking the stack.
						String[] params = (String[]) elementStack.pop();
						String   namespaceURI = params[0];
						String   localName = params[1];
						String   rawName = params[2];

						contentHandler.endElement(namespaceURI, localName, rawName);

						break;
						}
					case METHOD_endDocument:
						{
						contentHandler.endDocument();
						break;
						}
					default:
						{
						// Discard
						}
					}
				}
			}
		catch (IOException ioe)
			{
			ioe.printStackTrace();
			// The exception is printed and then rethrown to the caller.
			throw ioe;
			}
		}

	/**
	 * The null code, end of stream or a zero char return null, and the empty code returns "". Any
	 * other code is taken as a text marker, and the rest of the line up to the newline is
	 * unescaped.
	 */
	private String readValue(BufferedReader reader) throws IOException
		{
		int code = reader.read();

		switch (code)
			{
			case STRING_null:
				return null;

			case STRING_empty:
				return "";

			case -1:
				return null;

			case 0:
				return null;

			default:
				return unescape(reader.readLine());
			}
		}

	public void parse(String systemId)
		{
		// Not supported
		}

	public void setContentHandler(ContentHandler handler)
		{
		contentHandler = handler;
		}

	public void setDTDHandler(DTDHandler handler)
		{
		// Ignored
		}

	public void setEntityResolver(EntityResolver resolver)
		{
		// Ignored
		}

	public void setErrorHandler(ErrorHandler handler)
		{
		// Ignored
		}

	public void setFeature(String name, boolean value)
		{
		// Ignored
		}

	public void setProperty(String name, Object value)
		{
		// Ignored
		}

	private String unescape(String str)
		{
		// A string with no backslash needs no decoding and is returned unchanged.
		if (str == null || str.length() == 0 || str.indexOf('\\') < 0)
			{
			return str;
			}

		StringBuffer out = new StringBuffer(str.length());
		char[]       data = str.toCharArray();
		// d is the write index and never passes s, so decoding overwrites data in place; output is
		// never longer than input.
		int          d = 0;

		for (int s = 0; s < data.length ; s++)
			{
			char c = data[s];

			if (c == '\\')
				{
				c = data[++s];

				switch (c)
					{
					case '\\':
						data[d++] = '\\';
						break;

					case 'n':
						data[d++] = '\n';
						break;

					case 'r':
						data[d++] = '\r';
						break;

					case 'u':
						data[d++] =
						    (char) (
						        (Character.digit(data[s + 1], 16) << 12) & 0x0f000
						            |    (Character.digit(data[s + 2], 16) << 8) & 0x00f00
						            |    (Character.digit(data[s + 3], 16) << 4) & 0x000f0
						            |    (Character.digit(data[s + 4], 16) << 0) & 0x0000f);

						s += 4;
						break;

					default:
						// An unknown escape letter is dropped together with its backslash, so "\q"
						// yields nothing.
						break;
					}
				}
			else
				{
				data[d++] = c;
				}
			}

		return new String(data, 0, d);
		}
}
