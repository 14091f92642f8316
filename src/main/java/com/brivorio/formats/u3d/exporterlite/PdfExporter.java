/*
 * Builds a PDF around the U3D bytes with PDFBox. export loads the template or starts an empty
 * document, makes sure a first page exists, and attaches to that page one 3D annotation. The
 * annotation's 3D stream carries the U3D data, an optional instantiation script and a single
 * default view. When document-level JavaScript is given, it is registered in the catalog's name
 * tree. The header version is raised to at least 1.6, and the saved bytes are returned. Every
 * embedded byte stream comes from the private stream helper, so all of them are Flate-compressed.
 */
package com.brivorio.formats.u3d.exporterlite;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBoolean;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDJavascriptNameTreeNode;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionJavaScript;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;

/**
 * Puts a U3D file into a PDF: a 3D annotation over the first page (of the template PDF when one
 * is given, else of a new landscape letter page) less a margin, activated when the page opens,
 * whose 3D stream holds the U3D data and runs the annotation's JavaScript when it is
 * instantiated; its view has the exporter's background colour and a headlamp. The document-level
 * JavaScript goes into the document's name tree.
 */
public class PdfExporter {

  /**
   * Inset in PDF points on each side of the media box. For the landscape letter page of 792 by
   * 612, the annotation starts at 36, 36 and is 720 wide and 540 high.
   */
  static final float MARGIN = 36;

  private byte[] template;
  private byte[] u3d;
  private byte[] javaScript;
  private byte[] documentJavaScript;

  /**
   * The arrays are kept as given. template, javaScript and documentJavaScript may be null, and
   * export treats empty script arrays like null.
   */
  public PdfExporter(byte[] template, byte[] u3d, byte[] javaScript, byte[] documentJavaScript) {
    this.template = template;
    this.u3d = u3d;
    this.javaScript = javaScript;
    this.documentJavaScript = documentJavaScript;
  }

  public byte[] export() {
    try {
      // A template that has pages keeps them, and only its first page gets the annotation.
      PDDocument doc = template != null ? Loader.loadPDF(template) : new PDDocument();
      if (doc.getNumberOfPages() == 0) {
        // The width and height of letter are swapped, giving a landscape page of 792 by 612
        // points.
        doc.addPage(new PDPage(new PDRectangle(PDRectangle.LETTER.getHeight(), PDRectangle.LETTER.getWidth())));
      }
      PDPage page = doc.getPage(0);
      PDRectangle box = page.getMediaBox();
      // The rectangle is offset by the box's lower-left corner, so media boxes that do not start
      // at the origin still get the margin.
      PDRectangle rect = new PDRectangle(box.getLowerLeftX() + MARGIN, box.getLowerLeftY() + MARGIN,
        box.getWidth() - 2 * MARGIN, box.getHeight() - 2 * MARGIN);

      COSStream stream = stream(doc, u3d);
      // Type and Subtype mark the stream as a 3D stream holding U3D data, which is what the
      // annotation's 3DD entry points to.
      stream.setItem(COSName.TYPE, COSName.getPDFName("3D"));
      stream.setItem(COSName.SUBTYPE, COSName.getPDFName("U3D"));
      if (javaScript != null && javaScript.length > 0) {
        // The script is a second, separate compressed stream, which the 3D stream references under
        // OnInstantiate.
        stream.setItem(COSName.getPDFName("OnInstantiate"), stream(doc, javaScript));
      }
      COSDictionary view = new COSDictionary();
      view.setItem(COSName.TYPE, COSName.getPDFName("3DView"));
      view.setString(COSName.getPDFName("XN"), "Default");
      COSDictionary background = new COSDictionary();
      background.setItem(COSName.TYPE, COSName.getPDFName("3DBG"));
      background.setItem(COSName.SUBTYPE, COSName.getPDFName("SC"));
      COSArray color = new COSArray();
      color.add(new COSFloat(U3DExporterLite.BACKGROUND_COLOR_R));
      color.add(new COSFloat(U3DExporterLite.BACKGROUND_COLOR_G));
      color.add(new COSFloat(U3DExporterLite.BACKGROUND_COLOR_B));
      background.setItem(COSName.C, color);
      view.setItem(COSName.getPDFName("BG"), background);
      COSDictionary lighting = new COSDictionary();
      lighting.setItem(COSName.TYPE, COSName.getPDFName("3DLightingScheme"));
      lighting.setItem(COSName.SUBTYPE, COSName.getPDFName("Headlamp"));
      view.setItem(COSName.getPDFName("LS"), lighting);
      COSArray views = new COSArray();
      views.add(view);
      // VA lists the views and DV 0 picks its first entry. The same view dictionary is also the
      // annotation's initial 3DV, so both entries point at one object.
      stream.setItem(COSName.getPDFName("VA"), views);
      stream.setItem(COSName.getPDFName("DV"), COSInteger.ZERO);

      COSDictionary annotation = new COSDictionary();
      annotation.setItem(COSName.TYPE, COSName.ANNOT);
      annotation.setItem(COSName.SUBTYPE, COSName.getPDFName("3D"));
      annotation.setItem(COSName.RECT, rect.getCOSArray());
      annotation.setItem(COSName.CONTENTS, new COSString("3D"));
      annotation.setInt(COSName.F, 4);
      annotation.setItem(COSName.getPDFName("3DD"), stream);
      annotation.setItem(COSName.getPDFName("3DV"), view);
      COSDictionary activation = new COSDictionary();
      // A set to PO activates the annotation when the page opens.
      activation.setItem(COSName.A, COSName.getPDFName("PO"));
      activation.setItem(COSName.getPDFName("DIS"), COSName.I);
      annotation.setItem(COSName.getPDFName("3DA"), activation);
      annotation.setItem(COSName.getPDFName("3DI"), COSBoolean.FALSE);
      PDAnnotation annot = PDAnnotation.createAnnotation(annotation);
      // The normal appearance is an empty form whose bounding box has the rectangle's size at
      // origin 0, 0.
      PDAppearanceStream poster = new PDAppearanceStream(doc);
      poster.setBBox(new PDRectangle(rect.getWidth(), rect.getHeight()));
      PDAppearanceDictionary appearance = new PDAppearanceDictionary();
      appearance.setNormalAppearance(poster);
      annot.setAppearance(appearance);
      // The annotation gets both its page reference and a place in the page's annotation list.
      annot.setPage(page);
      page.getAnnotations().add(annot);

      if (documentJavaScript != null && documentJavaScript.length > 0) {
        PDDocumentNameDictionary names = doc.getDocumentCatalog().getNames();
        // A template without a names dictionary gets a new one. An existing dictionary is reused,
        // so its other trees stay.
        if (names == null) names = new PDDocumentNameDictionary(doc.getDocumentCatalog());
        PDJavascriptNameTreeNode tree = new PDJavascriptNameTreeNode();
        HashMap scripts = new HashMap();
        scripts.put("U3D", new PDActionJavaScript(new String(documentJavaScript, "UTF-8")));
        // The tree is new, so any JavaScript entries the template had are replaced by the single
        // entry U3D. The script text is decoded from the bytes as UTF-8.
        tree.setNames(scripts);
        names.setJavascript(tree);
        doc.getDocumentCatalog().setNames(names);
      }
      // 3D annotations belong to PDF 1.6. A template with a higher version keeps it.
      if (doc.getVersion() < 1.6f) doc.setVersion(1.6f);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      doc.save(bytes);
      doc.close();
      return bytes.toByteArray();
    } catch (IOException e) {
      // Any I/O failure, from loading the template to saving, surfaces as an unchecked
      // IllegalStateException carrying the message.
      throw new IllegalStateException("PDF export failed: " + e.getMessage());
    }
  }

  /** A stream of the document holding the bytes, deflated. */
  private static COSStream stream(PDDocument doc, byte[] data) throws IOException {
    COSStream stream = doc.getDocument().createCOSStream();
    // The output stream compresses with Flate as it writes and records the filter on the stream.
    // Closing it completes the stream data.
    OutputStream out = stream.createOutputStream(COSName.FLATE_DECODE);
    out.write(data);
    out.close();
    return stream;
  }
}
