/*
 * Holds a list of java.awt.Polygon regions for an owning serializable and converts them to and
 * from XML. The reading constructor registers a factory that builds a Polygon from each roi
 * element, and newChild adds these to the list. serialize writes them back in the same points
 * format, and setDirty passes edits up to the owner.
 */
package com.brivorio.master.model;

import com.brivorio.serialize.DefaultXMLFactory;
import com.brivorio.serialize.XMLAttributes;
import com.brivorio.serialize.XMLFactory;
import com.brivorio.serialize.XMLInputStream;
import com.brivorio.serialize.XMLOutputStream;
import com.brivorio.serialize.XMLParent;
import com.brivorio.serialize.XMLSerializable;

import java.awt.Polygon;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 *  The regions of interest of an image, polygons in image pixels, that a
 *  codec encodes at the ROI quality.  A region is written as roi(points)
 *  with the points as "x,y x,y ...".
 */
public final class ROIsModel implements XMLParent, XMLSerializable {
	XMLSerializable parent;
	Vector rois = new Vector();
	
	
	public ROIsModel(XMLSerializable parent) {
		this.parent = parent;
	}
	
	public ROIsModel(XMLInputStream xstream, XMLAttributes attrs, Object parent) {
		this.parent = (XMLSerializable)parent;
		
		xstream.register(this, new XMLFactory() {
			public String getElementName() {
				return "roi";
			}
			public Object newInstance(XMLInputStream xstream, XMLAttributes attrs, Object parent) {
				Polygon p = new Polygon();
				// Spaces and commas both split tokens, so "3,4 5,6" gives 3, 4, 5, 6 and the
				// points (3,4) and (5,6); a token that is not an integer makes parseInt throw
				// NumberFormatException.
				StringTokenizer points = new StringTokenizer(attrs.get("points", ""), " ,");
				// Points are taken two tokens at a time, so a leftover single token is dropped:
				// "1,2 3" yields only (1,2).
				while (points.countTokens() >= 2) {
					p.addPoint(Integer.parseInt(points.nextToken()), Integer.parseInt(points.nextToken()));
				}
				return p;
			}
		});
	}
	
	
	/** The regions, java.awt.Polygons. */
	public Vector getROIs() { return rois; }
	
	public void setDirty() {
		parent.setDirty();
	}
	
	public void serialize(XMLOutputStream xstream) throws IOException {
		// With no regions, nothing is written, not even an empty rois element.
		if (rois.size() == 0) {
			return;
		}
		xstream.openElement("rois", null);
		for (int i = 0; i < rois.size(); i++) {
			Polygon p = (Polygon)rois.elementAt(i);
			StringBuffer points = new StringBuffer();
			for (int j = 0; j < p.npoints; j++) {
				// No space goes before the first pair, giving "x,y x,y" with no leading separator.
				points.append(j == 0 ? "" : " ").append(p.xpoints[j]).append(',').append(p.ypoints[j]);
			}
			xstream.writeElement("roi", new Object[] { "points", points.toString() });
		}
		xstream.closeElement();
	}
	
	public void newChild(Object obj) {
		// Any child that is not a Polygon goes to Validation.unexpectedChild instead of the list.
		if (obj instanceof Polygon) {
			rois.addElement(obj);
		}
		else {
			Validation.unexpectedChild("rois", obj);
		}
	}
	
	public static XMLFactory getFactory() {
		return new DefaultXMLFactory("rois", ROIsModel.class);
	}
}
