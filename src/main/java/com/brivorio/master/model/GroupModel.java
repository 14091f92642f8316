/*
 * Records one run of faces in a face table that share a material, with the smoothing group those
 * faces take when none is given. FacesModel finds a face's group by subtracting each count in
 * order. With counts 3 and 4, face 5 leaves 2 after the first group and so lies in the second.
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
 *  The next count faces of a face table, drawn with one material.
 *  smoothingGroup is the smoothing group their faces take by default.
 */
public class GroupModel implements XMLSerializable {
	String material;
	int count;
	int smoothingGroup;

	public GroupModel(String material, int count, int smoothingGroup) {
		this.material = material;
		this.count = count;
		this.smoothingGroup = smoothingGroup;
	}
	public GroupModel(XMLInputStream xstream, XMLAttributes attrs, Object parent) {
		// The material is required; the count falls back to 0 and the smoothing group to 1.
		this(Validation.attrRequired("group material", attrs.get("material")),
			attrs.get("count", 0), attrs.get("s", 1));
	}

	public String getMaterial() { return material; }
	public void setMaterial(String material) { this.material = material; }
	public int getCount() { return count; }
	public int getDefaultSmoothingGroup() { return smoothingGroup; }

	/**
	 * Does nothing: a group keeps no link back to its faces.
	 */
	public void setDirty() {
	}

	public void serialize(XMLOutputStream xstream) throws IOException {
		xstream.writeElement("group", new Object[] {
			"material", material,
			"count", new Integer(count),
			"s", new Integer(smoothingGroup)
		});
	}

	public static XMLFactory getFactory() {
		return new DefaultXMLFactory("group", GroupModel.class);
	}
}
