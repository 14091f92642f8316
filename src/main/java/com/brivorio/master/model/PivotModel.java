package com.brivorio.master.model;

import com.brivorio.serialize.DefaultXMLFactory;
import com.brivorio.serialize.XMLAttributes;
import com.brivorio.serialize.XMLFactory;
import com.brivorio.serialize.XMLInputStream;
import com.brivorio.serialize.XMLOutputStream;
import com.brivorio.serialize.XMLSerializable;

import java.io.IOException;

/**
 *  Pivot (x, y, z) of an object or a waypoint, in the object's own
 *  coordinates: the object turns about it.  It has no parent: whoever
 *  holds it marks itself dirty when it changes.
 */
public class PivotModel implements XMLSerializable {
	float x, y, z;

	public PivotModel(float x, float y, float z) {
		set(x, y, z);
	}
	public PivotModel(XMLInputStream xstream, XMLAttributes attrs, Object parent) {
		this(attrs.get("x", 0f), attrs.get("y", 0f), attrs.get("z", 0f));
	}

	public void set(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
	public float getX() { return x; }
	public float getY() { return y; }
	public float getZ() { return z; }
	public void setX(float x) { this.x = x; }
	public void setY(float y) { this.y = y; }
	public void setZ(float z) { this.z = z; }

	public void setDirty() {
	}

	public void serialize(XMLOutputStream xstream) throws IOException {
		xstream.writeElement("pivot", new Object[] {
			"x", new Float(x),
			"y", new Float(y),
			"z", new Float(z)
		});
	}

	public static XMLFactory getFactory() {
		return new DefaultXMLFactory("pivot", PivotModel.class);
	}
}
