package com.brivorio.master.model;

import com.brivorio.serialize.DefaultXMLFactory;
import com.brivorio.serialize.XMLAttributes;
import com.brivorio.serialize.XMLFactory;
import com.brivorio.serialize.XMLInputStream;
import com.brivorio.serialize.XMLOutputStream;
import com.brivorio.serialize.XMLParent;
import com.brivorio.serialize.XMLSerializable;

import java.io.IOException;
import java.util.Vector;

/**
 *  The faces of a mesh.  The face table holds stride ints per face: three
 *  vertex indices, three texture indices per map (stride 7 has one map),
 *  then the smoothing group.  The groups give, in order, the material of
 *  the next count faces.  In XML the groups come first, then one
 *  f(v1, v2, v3, t1, t2, t3, s) element per face; an absent t takes the
 *  vertex index, an absent s the group's default.
 */
public class FacesModel implements XMLParent, XMLSerializable {
	MeshModel mesh;
	int[] table;
	int length;
	int stride;
	Vector group;

	public FacesModel(int[] table, int stride, Vector group) {
		this.table = table;
		length = table == null ? 0 : table.length;
		this.stride = stride;
		this.group = group;
	}
	public FacesModel(XMLInputStream xstream, XMLAttributes attrs, Object parent) {
		mesh = (MeshModel)parent;
		stride = attrs.get("stride", 7);
		table = new int[16 * stride];
		group = new Vector();
		xstream.register(this, GroupModel.getFactory());
		xstream.register(this, new VertsModel.RowFactory("f", names(stride), true));
	}

	/** The attribute names of a face: v1, v2, v3, t1, t2, ..., s. */
	static String[] names(int stride) {
		String[] names = new String[stride];
		for (int i = 0; i < stride - 1; i++) {
			names[i] = i < 3 ? "v" + (i + 1) : "t" + (i - 2);
		}
		names[stride - 1] = "s";
		return names;
	}

	public int[] getFaceTable() {
		if (table != null && table.length != length) {
			int[] t = new int[length];
			System.arraycopy(table, 0, t, 0, length);
			table = t;
		}
		return table;
	}
	public void setFaceTable(int[] table) {
		this.table = table;
		length = table == null ? 0 : table.length;
		setDirty();
	}
	public int getFaceTableStride() { return stride; }

	public Vector getGroup() { return group; }
	public void setGroup(Vector group) {
		this.group = group;
		setDirty();
	}

	/** The default smoothing group of the group that holds the face. */
	int getDefaultSmoothingGroup(int face) {
		for (int i = 0; i < group.size(); i++) {
			GroupModel g = (GroupModel)group.elementAt(i);
			face -= g.getCount();
			if (face < 0) {
				return g.getDefaultSmoothingGroup();
			}
		}
		return 1;
	}

	/** Sets the smoothing group of every face to its group's default. */
	void applyDefaultSmoothingGroups() {
		int[] t = getFaceTable();
		for (int f = 0; f * stride < t.length; f++) {
			t[f * stride + stride - 1] = getDefaultSmoothingGroup(f);
		}
	}

	/** Turns every face over: its second and third corners swap. */
	void reverse() {
		int[] t = getFaceTable();
		for (int i = 0; i + stride <= t.length; i += stride) {
			for (int j = i + 1; j + 1 < i + stride; j += 3) {
				int k = t[j];
				t[j] = t[j + 1];
				t[j + 1] = k;
			}
		}
	}

	public void setDirty() {
		if (mesh != null) {
			mesh.setDirty();
		}
	}

	public void newChild(Object child) {
		if (child instanceof GroupModel) {
			group.addElement(child);
		}
		else if (child instanceof int[]) {
			int[] row = (int[])child;
			for (int i = 3; i < stride - 1; i++) {
				if (row[i] == Integer.MIN_VALUE) {
					row[i] = row[(i - 3) % 3];
				}
			}
			if (row[stride - 1] == Integer.MIN_VALUE) {
				row[stride - 1] = getDefaultSmoothingGroup(length / stride);
			}
			if (length + stride > table.length) {
				int[] t = new int[2 * table.length + stride];
				System.arraycopy(table, 0, t, 0, length);
				table = t;
			}
			System.arraycopy(row, 0, table, length, stride);
			length += stride;
		}
		else {
			Validation.unexpectedChild("faces", child);
		}
	}

	public void serialize(XMLOutputStream xstream) throws IOException {
		xstream.openElement("faces", new Object[] { "stride", new Integer(stride) });
		xstream.serialize(group);
		String[] names = names(stride);
		Object[] attrs = new Object[2 * stride];
		int[] t = getFaceTable();
		for (int i = 0; t != null && i + stride <= t.length; i += stride) {
			for (int j = 0; j < stride; j++) {
				attrs[2 * j] = names[j];
				attrs[2 * j + 1] = new Integer(t[i + j]);
			}
			xstream.writeElement("f", attrs);
		}
		xstream.closeElement();
	}

	public static XMLFactory getFactory() {
		return new DefaultXMLFactory("faces", FacesModel.class);
	}
}
