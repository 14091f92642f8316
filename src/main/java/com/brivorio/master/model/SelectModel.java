/*
 * Names one material by ID for a filter material. The reading constructor takes the required id
 * from a select element, serialize writes it back the same way, and setDirty passes changes up to
 * the owning filter.
 */
package com.brivorio.master.model;

import com.brivorio.serialize.DefaultXMLFactory;
import com.brivorio.serialize.XMLAttributes;
import com.brivorio.serialize.XMLFactory;
import com.brivorio.serialize.XMLInputStream;
import com.brivorio.serialize.XMLOutputStream;
import com.brivorio.serialize.XMLSerializable;

import java.io.IOException;

/**
 *  One material, by ID, that a filter material acts on.
 */
public final class SelectModel implements XMLSerializable {
	FilterMaterialModel parent;
	String id;
	
	
	public SelectModel(FilterMaterialModel parent, String id) {
		this.parent = parent;
		this.id = id;
	}
	
	public SelectModel(XMLInputStream xstream, XMLAttributes attrs, Object parent) {
		this.parent = (FilterMaterialModel)parent;
		id = Validation.attrRequired("select id", attrs.get("id"));
	}
	
	
	public String getID() { return id; }
	
	public void setDirty() {
		// The parent is null when the first constructor is given null, and then the dirty mark
		// goes nowhere.
		if (parent != null) {
			parent.setDirty();
		}
	}
	
	public void serialize(XMLOutputStream xstream) throws IOException {
		xstream.writeElement("select", new Object[] { "id", id });
	}
	
	public static XMLFactory getFactory() {
		return new DefaultXMLFactory("select", SelectModel.class);
	}
}
