package com.brivorio.master.model;

import com.brivorio.serialize.DefaultXMLFactory;
import com.brivorio.serialize.XMLAttributes;
import com.brivorio.serialize.XMLFactory;
import com.brivorio.serialize.XMLInputStream;
import com.brivorio.serialize.XMLOutputStream;
import com.brivorio.serialize.XMLSerializable;

import java.io.IOException;

/**
 *  Opacity of an object, a material or a waypoint: 0 is transparent, 1
 *  opaque.  It has no parent: whoever holds it marks itself dirty when it
 *  changes.
 */
public class AlphaModel implements XMLSerializable {
	float value;

	public AlphaModel(float value) {
		this.value = value;
	}
	public AlphaModel(XMLInputStream xstream, XMLAttributes attrs, Object parent) {
		this(attrs.get("value", 1f));
	}

	public float getValue() { return value; }
	public void setValue(float value) { this.value = value; }

	public void setDirty() {
	}

	public void serialize(XMLOutputStream xstream) throws IOException {
		xstream.writeElement("alpha", new Object[] { "value", new Float(value) });
	}

	public static XMLFactory getFactory() {
		return new DefaultXMLFactory("alpha", AlphaModel.class);
	}
}
