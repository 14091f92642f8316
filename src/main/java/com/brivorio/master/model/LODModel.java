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
 *  The levels of detail of an object, lowest first: meshes, or objects
 *  whose current mesh stands for the level.  ObjectsModel's LOD strategy
 *  picks the one shown (see ObjectModel.getCurrentMesh).
 */
public class LODModel implements XMLParent, XMLSerializable {
	ObjectModel owner;
	Vector mesh = new Vector();

	public LODModel(ObjectModel owner) {
		this.owner = owner;
	}
	public LODModel(XMLInputStream xstream, XMLAttributes attrs, Object parent) {
		owner = (ObjectModel)parent;
		xstream.register(this, MeshModel.getFactory());
		xstream.register(this, EllipticalHermiteLoftModel.getFactory());
		xstream.register(this, ObjectModel.getFactory());
	}

	/** Adds the mesh among the levels, kept in order of polygon count. */
	public void addMesh(MeshModel m) {
		int i = 0;
		while (i < mesh.size() && !(mesh.elementAt(i) instanceof MeshModel
				&& ((MeshModel)mesh.elementAt(i)).getPolyCount() > m.getPolyCount())) {
			i++;
		}
		mesh.insertElementAt(m, i);
		m.parent = this;
		setDirty();
	}

	/** The levels: MeshModels and ObjectModels. */
	public Vector getMesh() { return mesh; }

	/** The first level that is an object, or null. */
	public ObjectModel getObject() {
		for (int i = 0; i < mesh.size(); i++) {
			if (mesh.elementAt(i) instanceof ObjectModel) {
				return (ObjectModel)mesh.elementAt(i);
			}
		}
		return null;
	}

	public void setDirty() {
		if (owner != null) {
			owner.setDirty();
		}
	}

	public void newChild(Object child) {
		if (child instanceof MeshModel || child instanceof ObjectModel) {
			mesh.addElement(child);
		}
		else {
			Validation.unexpectedChild("lod", child);
		}
	}

	public void serialize(XMLOutputStream xstream) throws IOException {
		xstream.openElement("lod", null);
		xstream.serialize(mesh);
		xstream.closeElement();
	}

	public static XMLFactory getFactory() {
		return new DefaultXMLFactory("lod", LODModel.class);
	}
}
