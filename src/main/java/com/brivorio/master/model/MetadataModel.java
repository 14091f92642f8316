package com.brivorio.master.model;

import com.brivorio.serialize.DefaultXMLFactory;
import com.brivorio.serialize.RDFElement;
import com.brivorio.serialize.XMLAttributes;
import com.brivorio.serialize.XMLComparator;
import com.brivorio.serialize.XMLFactory;
import com.brivorio.serialize.XMLInputStream;
import com.brivorio.serialize.XMLOutputStream;
import com.brivorio.serialize.XMLParent;
import com.brivorio.serialize.XMLSerializable;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 *  The metadata of the project, an RDF description (dc:title, dc:creator,
 *  ...), stored as the rdf:RDF element of the project.  Without a
 *  description nothing is stored.
 */
public final class MetadataModel implements XMLParent, XMLSerializable {
	public static final String RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
	public static final String DC = "http://purl.org/dc/elements/1.1/";

	MasterModel master;
	RDFElement description;

	public MetadataModel(MasterModel parent) {
		master = parent;
	}

	public MetadataModel(XMLInputStream xstream, XMLAttributes attrs, Object parent) {
		master = (MasterModel)parent;
		xstream.register(this, RDFElement.getFactory());
	}

	/** The rdf:Description, or null if there is no metadata. */
	public RDFElement getDescription() {
		return description;
	}

	/** Adds a top-level element to the description, made if there is none. */
	public void addChild(RDFElement child) {
		if (description == null) {
			description = new RDFElement("Description", RDF) {
				public Object getParent() {
					return MetadataModel.this;
				}
				public void setDirty() {
					MetadataModel.this.setDirty();
				}
			};
		}
		description.addChild(child);
	}

	/** Removes the description with all metadata. */
	public void deleteChild() {
		description = null;
		setDirty();
	}

	public void deleteChild(RDFElement child) {
		if (description != null) {
			description.deleteChild(child);
		}
	}

	/** Adds the top-level elements of the other metadata that this lacks. */
	public void merge(MetadataModel toMerge) {
		if (toMerge == null || toMerge.description == null) {
			return;
		}
		Vector mine = new Vector();
		if (description != null) {
			for (Enumeration e = description.elements(); e.hasMoreElements(); ) {
				mine.addElement(e.nextElement());
			}
		}
		for (Enumeration e = toMerge.description.elements(); e.hasMoreElements(); ) {
			RDFElement el = (RDFElement)e.nextElement();
			if (XMLComparator.findEqual(el, mine) == null) {
				addChild(el);
			}
		}
	}

	public void setDirty() {
		master.setDirty();
	}

	public void serialize(XMLOutputStream xstream) throws IOException {
		if (description == null) {
			return;
		}
		xstream.openElement(RDF, "RDF", null);
		xstream.serialize(description);
		xstream.closeElement();
	}

	public void newChild(Object obj) {
		if (obj instanceof RDFElement && description == null
				&& "Description".equals(((RDFElement)obj).getElement())) {
			description = (RDFElement)obj;
		}
		else {
			Validation.unexpectedChild("RDF", obj);
		}
	}

	public static XMLFactory getFactory() {
		return new DefaultXMLFactory("RDF", MetadataModel.class);
	}
}
