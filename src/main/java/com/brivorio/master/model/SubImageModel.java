/*
 * Reads and writes a subimage element that names one image, and passes change marks up to the
 * image model that holds it.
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
 *  An image that a composite image holds, by its name.
 */
public final class SubImageModel implements XMLSerializable {
	ImageModel parent;
	String image;
	
	
	public SubImageModel(XMLInputStream xstream, XMLAttributes attrs, Object parent) {
		this.parent = (ImageModel)parent;
		// A missing image attribute is reported as a warning and read as an empty name, so loading
		// goes on.
		image = Validation.attrRequired("subimage image", attrs.get("image"));
	}
	
	
	public String getImage() { return image; }
	
	public void setDirty() {
		parent.setDirty();
	}
	
	/**
	 * Writes the same element name and attribute that the constructor reads back.
	 */
	public void serialize(XMLOutputStream xstream) throws IOException {
		xstream.writeElement("subimage", new Object[] { "image", image });
	}
	
	public static XMLFactory getFactory() {
		return new DefaultXMLFactory("subimage", SubImageModel.class);
	}
}
