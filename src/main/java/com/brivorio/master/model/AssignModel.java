package com.brivorio.master.model;

import com.brivorio.serialize.DefaultXMLFactory;
import com.brivorio.serialize.XMLAttributes;
import com.brivorio.serialize.XMLFactory;
import com.brivorio.serialize.XMLInputStream;
import com.brivorio.serialize.XMLOutputStream;
import com.brivorio.serialize.XMLSerializable;

import java.io.IOException;

/**
 *  Sets a scene variable: at the end of its script, or when its at entry
 *  is reached.
 */
public final class AssignModel implements XMLSerializable {
	XMLSerializable parent;
	String variable, value;
	
	
	/** The parent is the AtModel or the ScriptModel that holds it. */
	public AssignModel(XMLSerializable parent, String variable, String value) {
		this.parent = parent;
		this.variable = variable;
		this.value = value;
	}
	
	public AssignModel(XMLInputStream xstream, XMLAttributes attrs, Object parent) {
		this.parent = (XMLSerializable)parent;
		variable = Validation.attrRequired("assign variable", attrs.get("variable"));
		value = attrs.get("value", "");
	}
	
	
	public String getVariable() { return variable; }
	public String getValue() { return value; }
	
	public void setDirty() {
		parent.setDirty();
	}
	
	public void serialize(XMLOutputStream xstream) throws IOException {
		xstream.writeElement("assign", new Object[] {
			"variable", variable,
			"value", value
		});
	}
	
	public static XMLFactory getFactory() {
		return new DefaultXMLFactory("assign", AssignModel.class);
	}
}
