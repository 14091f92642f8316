package com.brivorio.master.model;

import com.brivorio.serialize.DefaultXMLFactory;
import com.brivorio.serialize.XMLAttributes;
import com.brivorio.serialize.XMLFactory;
import com.brivorio.serialize.XMLInputStream;
import com.brivorio.serialize.XMLOutputStream;
import com.brivorio.serialize.XMLParent;
import com.brivorio.serialize.XMLSerializable;

import java.io.IOException;

/**
 *  The texture coordinates of a mesh: u, v of each.  In XML each is an
 *  m(u, v) element.
 */
public class MapsModel implements XMLParent, XMLSerializable {
	static final String[] UV = { "u", "v" };

	MeshModel mesh;
	float[] table;
	int length;

	public MapsModel(float[] table) {
		setTable(table);
	}
	public MapsModel(XMLInputStream xstream, XMLAttributes attrs, Object parent) {
		mesh = (MeshModel)parent;
		table = new float[32];
		xstream.register(this, new VertsModel.RowFactory("m", UV, false));
	}

	void setTable(float[] table) {
		this.table = table;
		length = table == null ? 0 : table.length;
	}

	public float[] getMapTable() {
		return table = VertsModel.trim(table, length);
	}
	public void setMapTable(float[] table) {
		setTable(table);
		setDirty();
	}

	public void setDirty() {
		if (mesh != null) {
			mesh.setDirty();
		}
	}

	public void newChild(Object child) {
		if (child instanceof float[]) {
			table = VertsModel.append(table, length, (float[])child);
			length += ((float[])child).length;
		}
		else {
			Validation.unexpectedChild("maps", child);
		}
	}

	public void serialize(XMLOutputStream xstream) throws IOException {
		xstream.openElement("maps", null);
		VertsModel.writeRows(xstream, "m", UV, getMapTable());
		xstream.closeElement();
	}

	public static XMLFactory getFactory() {
		return new DefaultXMLFactory("maps", MapsModel.class);
	}
}
