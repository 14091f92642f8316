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
 *  The vertices of a mesh: x, y, z of each.  In XML each vertex is a
 *  v(x, y, z) element.
 */
public class VertsModel implements XMLParent, XMLSerializable {
	static final String[] XYZ = { "x", "y", "z" };

	MeshModel mesh;
	float[] table;
	// Floats of table in use; table grows while it is read.
	int length;

	public VertsModel(float[] table) {
		setTable(table);
	}
	public VertsModel(XMLInputStream xstream, XMLAttributes attrs, Object parent) {
		mesh = (MeshModel)parent;
		table = new float[48];
		xstream.register(this, new RowFactory("v", XYZ, false));
	}

	void setTable(float[] table) {
		this.table = table;
		length = table == null ? 0 : table.length;
	}

	public float[] getVertexTable() {
		return table = trim(table, length);
	}
	public void setVertexTable(float[] table) {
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
			table = append(table, length, (float[])child);
			length += ((float[])child).length;
		}
		else {
			Validation.unexpectedChild("verts", child);
		}
	}

	public void serialize(XMLOutputStream xstream) throws IOException {
		xstream.openElement("verts", null);
		writeRows(xstream, "v", XYZ, getVertexTable());
		xstream.closeElement();
	}

	public static XMLFactory getFactory() {
		return new DefaultXMLFactory("verts", VertsModel.class);
	}

	static float[] trim(float[] table, int length) {
		if (table == null || table.length == length) {
			return table;
		}
		float[] t = new float[length];
		System.arraycopy(table, 0, t, 0, length);
		return t;
	}

	static float[] append(float[] table, int length, float[] row) {
		if (length + row.length > table.length) {
			float[] t = new float[2 * table.length + row.length];
			System.arraycopy(table, 0, t, 0, length);
			table = t;
		}
		System.arraycopy(row, 0, table, length, row.length);
		return table;
	}

	/** Writes one element per names.length floats of table. */
	static void writeRows(XMLOutputStream xstream, String element, String[] names, float[] table) throws IOException {
		if (table == null) {
			return;
		}
		Object[] attrs = new Object[2 * names.length];
		for (int i = 0; i + names.length <= table.length; i += names.length) {
			for (int j = 0; j < names.length; j++) {
				attrs[2 * j] = names[j];
				attrs[2 * j + 1] = new Float(table[i + j]);
			}
			xstream.writeElement(element, attrs);
		}
	}

	/**
	 *  Reads one row of a table, such as v(x, y, z), as a float[] of the
	 *  named attributes, or an int[] if ints is set; an absent int is
	 *  Integer.MIN_VALUE.  The row is handed to the parent's newChild.
	 */
	static class RowFactory implements XMLFactory {
		String element;
		String[] names;
		boolean ints;

		RowFactory(String element, String[] names, boolean ints) {
			this.element = element;
			this.names = names;
			this.ints = ints;
		}

		public String getElementName() {
			return element;
		}

		public Object newInstance(XMLInputStream xstream, XMLAttributes attrs, Object parent) {
			if (ints) {
				int[] row = new int[names.length];
				for (int i = 0; i < row.length; i++) {
					row[i] = attrs.get(names[i], Integer.MIN_VALUE);
				}
				return row;
			}
			float[] row = new float[names.length];
			for (int i = 0; i < row.length; i++) {
				row[i] = attrs.get(names[i], 0f);
			}
			return row;
		}
	}
}
