package com.brivorio.master.model;

import com.brivorio.serialize.DefaultXMLFactory;
import com.brivorio.serialize.XMLAttributes;
import com.brivorio.serialize.XMLFactory;
import com.brivorio.serialize.XMLInputStream;
import com.brivorio.serialize.XMLOutputStream;
import com.brivorio.serialize.XMLSerializable;

import java.io.IOException;

/**
 *  A script, by ID, that plays before the script holding this.  Without
 *  the camera its view entries are left out; a duration, in seconds,
 *  makes it play at the speed that fits it in.
 */
public final class BeforeModel implements XMLSerializable {
	ScriptModel parent;
	String script;
	boolean camera = true;
	/** null: the script keeps its own duration. */
	Float duration;
	
	
	public BeforeModel(ScriptModel parent, String script) {
		this.parent = parent;
		this.script = script;
	}
	
	public BeforeModel(XMLInputStream xstream, XMLAttributes attrs, Object parent) {
		this.parent = (ScriptModel)parent;
		script = Validation.attrRequired("before script", attrs.get("script"));
		camera = attrs.get("camera", camera);
		String d = attrs.get("duration");
		if (d != null) {
			duration = Float.valueOf(d);
		}
	}
	
	
	public String getScript() { return script; }
	public boolean getCamera() { return camera; }
	public Float getDuration() { return duration; }
	
	public void setDirty() {
		parent.setDirty();
	}
	
	public void serialize(XMLOutputStream xstream) throws IOException {
		xstream.writeElement("before", new Object[] {
			"script", script,
			"camera", camera ? null : Boolean.FALSE,
			"duration", duration
		});
	}
	
	public static XMLFactory getFactory() {
		return new DefaultXMLFactory("before", BeforeModel.class);
	}
}
