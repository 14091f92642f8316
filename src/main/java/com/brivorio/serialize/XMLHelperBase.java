package com.brivorio.serialize;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/** This class provides functionality for reading XML configuration 
  * files into the application. */

public class XMLHelperBase
{
	/** Factory for creating SAX parser instances. */
	private SAXParserFactory parserFactory;

	/** SAX parser instance. */
	private SAXParser parser;
	/**
	 * Warnings are printed here. The field is static, so replacing it affects every handler.
	 */
	public static PrintStream err = System.err;
	
	private XMLReader reader;

	/**
	 * Create a new XML helper. This will create a new parser instance.
	 *
	 * @throws SAXException                An object creation error occurred.
	 * @throws IOException                 An IO error occurred.
	 * @throws ParserConfigurationException One of the XML configurations could not be set properly.
	 */
	public XMLHelperBase()
		throws SAXException, IOException, ParserConfigurationException
		{
		// Create the parser.
		parserFactory = SAXParserFactory.newInstance();
		parserFactory.setValidating(false);
		// Elements are matched by local name and namespace URI, as SXMLReader delivers them.
		parserFactory.setNamespaceAware(true);

		// Do not resolve external entities.
		try
			{
			// Disabling external entities stops the parser from loading entity content from
			// outside the input. A parser that lacks these features keeps its defaults.
			parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
		catch (SAXException ex)
			{
			// Feature not supported by this parser.
			}
		catch (ParserConfigurationException ex)
			{
			// Feature not supported by this parser.
			}

		// One parser per helper. A SAXParser must not be used by two threads at once.
		parser = parserFactory.newSAXParser();
		}

	/** Get the parser instance for this class. */
	protected SAXParser getParser()
		{
		return parser;
		}

	/** Parse an input source. */
	protected void parse(
	    InputSource              is,
	    ContentHandlerAbsClass   rootHandler
	)
		throws SAXException, IOException
		{
		try
			{
			reader = null;
			parser.parse(is, rootHandler);
			}
		finally
			{
			reader = null;
			}
		}

	protected void parseStream(
			InputStream is,
			ContentHandlerAbsClass rootHandler,
			String systemId 
			)
		throws SAXException, IOException
		{
		InputSource isrc = new InputSource();
		
		// The system ID appears in error messages through describe.
		isrc.setSystemId(systemId);
		isrc.setByteStream(is);
		
		parse(isrc, rootHandler);
		}
		

	/**
	 * Abstract base class for all content handlers.
	 */

	protected abstract static class ContentHandlerAbsClass
		extends DefaultHandler
		{
		private XMLReader xmlReader;
		private ContentHandler previousHandler;
		private Locator locator;
		
		/**
		 * Installs this handler on the reader immediately and remembers the previous one, so
		 * handlers form a stack that unwinds on endElement. It is meant to be constructed while
		 * the reader is delivering events.
		 */
		protected ContentHandlerAbsClass(XMLReader xmlReader)
			{
			this.xmlReader = xmlReader;
			this.previousHandler = xmlReader.getContentHandler();
			this.xmlReader.setContentHandler(this);
			}
	
		public XMLReader getXMLReader()
		    {
			return xmlReader;
			}
	
		public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
			throws SAXException
			{
			// By default every child element is rejected. Subclasses override this to accept
			// children.
			throw new SAXException("Invalid element: " + qName);
			}
	
	    /** Restore the previous content handler as the active content
	     * handler.
	     */
	    protected void restoreContentHandler()
	        throws SAXException
	        {
	        if (previousHandler == null)
	            {
	            throw new SAXException("Content handler stack underrun!");
	            }
	        xmlReader.setContentHandler(previousHandler);
	        }
	
		public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException
			{
	        // A handler created with no previous handler cannot end an element.
	        if (previousHandler == null)
	            {
	            throw new SAXException("endElement without startElement: " + qName);
	            }
	
	        // Control returns to the enclosing handler, which does not receive this endElement.
	        restoreContentHandler();
			}
	
	    /**
	     * Receive a <code>Locator</code>.
	     * The parser can invoke this to create SAXParseExceptions with
	     * line/column numbers.
	     */
	    public void setDocumentLocator(Locator locator)
	        {
	        this.locator = locator;
	        }
	
	    protected Locator getLocator() { return locator; }
	
		private String describe(SAXParseException spe)
			{
			String systemId = spe.getSystemId();
			
			if (systemId == null)
				{
				systemId = "<input file>";
				}
				
			// The format is "file:line: message", for example "a.xml:12: Bad tag".
			return systemId + ":" + spe.getLineNumber() + ": " + spe.getMessage();
			}
	
	    public void warning(SAXParseException spe)
	    	throws SAXException
	    	{
	    	XMLHelperBase.err.println("Warning: " + describe(spe));
	    	}
	
	    public void error(SAXParseException spe)
	    	throws SAXException
	    	{
	    	String message = "Error: " + describe(spe);
	    	// Errors and fatal errors abort the parse, while warnings are only printed.
	    	throw new SAXException(message);
	        }
	
	
	    public void fatalError(SAXParseException spe)
	    	throws SAXException
	    	{
	    	String message = "Fatal Error: " + describe(spe);
	    	throw new SAXException(message);
	        }
		}

	/**
	 * Accumulate all CDATA in the element and call an abstract method
	 * when the element is ended.
	 */
	public abstract class CDATAHandler
		extends ContentHandlerAbsClass
		{
		private StringBuffer text = new StringBuffer();
		
		public CDATAHandler(XMLReader reader)
			{
			super(reader);
			}
			
		public void characters(char[] ch, int start, int length)
			{
			// Text can arrive in several characters calls, so it is accumulated until the element
			// ends.
			text.append(ch, start, length);
			}
	
		public void endElement(String namespaceURI,
		                       String localName,
		                       String qName)
			throws SAXException
			{
			// handleText gets all of the text, whitespace included, before this handler is
			// removed. A nested child element throws through the default startElement.
			handleText(text.toString());
			super.endElement(namespaceURI, localName, qName);
			}

		protected abstract void handleText(String value);
		 
		}

	/**
	 * Ignore all elements up to the end element.
	 */
	protected static class IgnoreElement
		extends ContentHandlerAbsClass
		{
		public IgnoreElement(XMLReader xmlReader)
			{
			super(xmlReader);
			}
			
		public void startElement(String namespaceURI,
		                         String localName,
		                         String qName,
		                         Attributes atts)
			throws SAXException
			{
			// Each nested start gets its own handler, so starts and ends stay balanced and the
			// whole subtree is discarded.
			new IgnoreElement(getXMLReader()); // make a new one as a nested content handler
			// endElement will be routed to us and will remove this content handler
			// thus returning to our content handler.
			}
			
		}
}
