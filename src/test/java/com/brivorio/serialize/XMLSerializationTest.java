/*
 * Reads a metadata document into a tree of RDFElements through XMLInputStream and the RDFElement
 * factory, checks its elements, namespaces, parents and text, then writes it out with
 * XMLOutputStream, SXMLOutputStream or the SAX handler SXMLWriter and reads the output back for
 * the same checks and an XMLComparator comparison. Other tests build small documents by hand to
 * check attribute typing, escaping and null pairs, the line number in a fatal parse error, and the
 * warning written to XMLHelperBase.err for a child its parent does not accept.
 */
package com.brivorio.serialize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Enumeration;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;

/**
 * Documents read by XMLInputStream through the factories and written back by XMLOutputStream,
 * and by SXMLOutputStream as the undo snapshots are.
 */
public class XMLSerializationTest {

  /**
   * Namespace URI that assertMetadata expects on the title element.
   */
  static final String DC = "http://purl.org/dc/elements/1.1/";

  /** Reads a document whose root element is an RDFElement, as the metadata model does. */
  static RDFElement readRDF(InputStream in) throws Exception {
    XMLInputStream xstream = new XMLInputStream(in);
    // The parent's newChild does nothing, so the test uses only the root object that read()
    // returns.
    xstream.register(new XMLParent() {
      public void newChild(Object child) {
      }
    }, RDFElement.getFactory());
    return (RDFElement) xstream.read();
  }

  static RDFElement child(RDFElement e, int i) {
    // Skips i elements, so i counts from zero; an index past the last child makes nextElement
    // throw NoSuchElementException.
    Enumeration c = e.elements();
    while (i-- > 0) c.nextElement();
    return (RDFElement) c.nextElement();
  }

  static void assertMetadata(RDFElement desc) {
    assertEquals("Description", desc.getElement());
    assertEquals("http://www.w3.org/1999/02/22-rdf-syntax-ns#", desc.getNamespace());
    RDFElement title = child(desc, 0);
    assertEquals("title", title.getElement());
    assertEquals(DC, title.getNamespace());
    // The text holds an ampersand, an apostrophe, quotes and a less-than sign, so after each round
    // trip it shows that these characters come back decoded.
    assertEquals("Tom & Jerry's \"house\" <3", title.getCData());
    // Reading must link each child back to its parent element.
    assertEquals(desc, title.getParent());
    RDFElement creator = child(desc, 1);
    assertEquals("Studio", creator.getCData());
    RDFElement contact = child(creator, 0);
    assertEquals("http://brivorio.com/master/1.0/", contact.getNamespace());
    assertEquals("mail@example.com", contact.getCData());
    // The third child has no text, and getCData gives null for it rather than an empty string.
    assertNull(child(desc, 2).getCData());
  }

  @Test
  public void metadataReadFromXMLIsWrittenBackEqual() throws Exception {
    RDFElement desc = readRDF(getClass().getResourceAsStream("/serialize/metadata.xml"));
    assertMetadata(desc);

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    XMLOutputStream xstream = new XMLOutputStream(out);
    xstream.serialize(desc);
    xstream.close();
    RDFElement again = readRDF(new ByteArrayInputStream(out.toByteArray()));

    assertMetadata(again);
    assertTrue(XMLComparator.equal(desc, again));
    // Changing the creator's text alone must make the trees unequal, so equal compares text at
    // depth.
    child(again, 1).setCData("Other");
    assertFalse(XMLComparator.equal(desc, again));
  }

  @Test
  public void metadataSurvivesAnSXMLSnapshot() throws Exception {
    RDFElement desc = readRDF(getClass().getResourceAsStream("/serialize/metadata.xml"));

    // Written as an undo snapshot is, then read by the same XMLInputStream used for XML.
    byte[] snapshot = SXMLOutputStream.toSXMLByteArray(desc);
    RDFElement restored = readRDF(new ByteArrayInputStream(snapshot));

    assertMetadata(restored);
    assertTrue(XMLComparator.equal(desc, restored));
  }

  /** The SAX handler SXMLWriter gives SXML that reads back as the XML it was given. */
  @Test
  public void xmlPassedThroughSXMLWriterReadsBackEqual() throws Exception {
    ByteArrayOutputStream sxml = new ByteArrayOutputStream();
    SAXParserFactory factory = SAXParserFactory.newInstance();
    // Without namespace awareness the SAX parser hands SXMLWriter no namespace URIs, and
    // assertMetadata checks them.
    factory.setNamespaceAware(true);
    factory.newSAXParser().parse(getClass().getResourceAsStream("/serialize/metadata.xml"),
        new SXMLWriter(new PrintStream(sxml)));
    assertMetadata(readRDF(new ByteArrayInputStream(sxml.toByteArray())));
  }

  @Test
  public void attributesAreEscapedTypedAndNullPairsLeftOut() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    XMLOutputStream x = new XMLOutputStream(out);
    // Values are given as name and value pairs; the null value of "replaces" leaves that attribute
    // out.
    x.writeElement("IDGenerator", new Object[] {"nextID", new Integer(42),
      "desc", "a & <b>\n\"c\" 'd'", "rate", new Float(12.5f), "built-in", Boolean.TRUE,
      "replaces", null});
    x.close();

    // One-element array so the anonymous factory can hand back the attributes it received.
    final XMLAttributes[] got = new XMLAttributes[1];
    XMLInputStream xstream = new XMLInputStream(new ByteArrayInputStream(out.toByteArray()));
    xstream.register(new XMLParent() {
      public void newChild(Object child) {
      }
    }, new XMLFactory() {
      public String getElementName() {
        return "IDGenerator";
      }
      public Object newInstance(XMLInputStream s, XMLAttributes attrs, Object parent) {
        got[0] = attrs;
        // The generator starts from nextID, so its first generateID gives 42.
        return new IDGenerator(s, attrs, parent);
      }
    });
    IDGenerator gen = (IDGenerator) xstream.read();

    assertEquals(42, gen.generateID());
    assertEquals("a & <b>\n\"c\" 'd'", got[0].get("desc", (String) null));
    assertEquals(12.5f, got[0].get("rate", 0f), 0f);
    assertTrue(got[0].get("built-in", false));
    // "replaces" was left out on writing, so the default is returned.
    assertEquals("none", got[0].get("replaces", "none"));
    assertEquals(7, got[0].get("absent", 7));
  }

  @Test
  public void malformedXMLIsReportedWithItsLine() throws Exception {
    String doc = "<?xml version=\"1.0\"?>\n<rdf>\n<title>x</rdf>\n";
    try {
      readRDF(new ByteArrayInputStream(doc.getBytes("UTF8")));
      fail("malformed XML was read");
    } catch (org.xml.sax.SAXException ex) {
      assertTrue(ex.getMessage(), ex.getMessage().startsWith("Fatal Error: <input file>:3: "));
    }
  }

  @Test
  public void unexpectedChildIsReportedAndUnknownElementSkipped() throws Exception {
    // The IDGenerator child is built but not accepted by meta, and the unknown element is skipped
    // together with its children and text.
    String doc = "<meta><IDGenerator nextID=\"3\"/><unknown><a/>text</unknown></meta>";
    final RDFElement meta = new RDFElement("meta", null);
    XMLInputStream xstream = new XMLInputStream(new ByteArrayInputStream(doc.getBytes("UTF8")));
    xstream.register(new XMLParent() {
      public void newChild(Object child) {
      }
    }, new XMLFactory() {
      public String getElementName() {
        return "meta";
      }
      public Object newInstance(XMLInputStream s, XMLAttributes attrs, Object parent) {
        // The IDGenerator factory is registered only once meta itself is being read, with meta as
        // the parent of what it builds.
        s.register(meta, IDGenerator.getFactory());
        return meta;
      }
    });

    ByteArrayOutputStream err = new ByteArrayOutputStream();
    // The error stream is swapped to capture the warning and restored in finally so a failure does
    // not leave it redirected.
    PrintStream oldErr = XMLHelperBase.err;
    XMLHelperBase.err = new PrintStream(err, true);
    try {
      assertEquals(meta, xstream.read());
    } finally {
      XMLHelperBase.err = oldErr;
    }

    assertEquals("Warning: Unexpected child of <meta>: com.brivorio.serialize.IDGenerator",
      err.toString().trim());
    // Neither the generator nor anything inside the unknown element became a child of meta.
    assertFalse(meta.elements().hasMoreElements());
  }
}
