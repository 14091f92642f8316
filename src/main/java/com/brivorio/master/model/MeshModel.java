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
 *  A triangle mesh of an object or of one of its LODs: vertices, texture
 *  coordinates and faces.  A mesh made by the polygon reducer carries its
 *  decimation tag "vendor;version;factor;NN%".
 */
public class MeshModel implements XMLParent, XMLSerializable {
	static SmoothingGroupGenerator smoothingGroupGenerator;

	// ObjectModel or LODModel
	XMLSerializable parent;
	VertsModel verts;
	MapsModel maps;
	FacesModel faces;
	String decimation;

	public MeshModel(ObjectModel parent, VertsModel verts, MapsModel maps, FacesModel faces) {
		this(parent, verts, maps, faces, false);
	}
	/**
	 *  With defaultSmoothing set, every face takes the default smoothing
	 *  group of its group.
	 */
	public MeshModel(ObjectModel parent, VertsModel verts, MapsModel maps, FacesModel faces, boolean defaultSmoothing) {
		this.parent = parent;
		this.verts = verts;
		this.maps = maps;
		this.faces = faces;
		if (verts != null) verts.mesh = this;
		if (maps != null) maps.mesh = this;
		if (faces != null) {
			faces.mesh = this;
			if (defaultSmoothing) {
				faces.applyDefaultSmoothingGroups();
			}
		}
	}
	MeshModel(XMLSerializable parent) {
		this.parent = parent;
	}
	public MeshModel(XMLInputStream xstream, XMLAttributes attrs, Object parent) {
		this.parent = (XMLSerializable)parent;
		decimation = attrs.get("decimation");
		xstream.register(this, VertsModel.getFactory());
		xstream.register(this, MapsModel.getFactory());
		xstream.register(this, FacesModel.getFactory());
	}

	/** The generator of smoothing groups, set by the editor's project view. */
	public static void setSmoothingGroupGenerator(SmoothingGroupGenerator generator) {
		smoothingGroupGenerator = generator;
	}

	public VertsModel getVerts() { return verts; }
	public MapsModel getMaps() { return maps; }
	public FacesModel getFaces() { return faces; }

	public int getPolyCount() {
		return faces == null ? 0 : faces.getFaceTable().length / faces.getFaceTableStride();
	}

	public String getDecimation() { return decimation; }
	public void setDecimation(String decimation) {
		this.decimation = decimation;
		setDirty();
	}
	/** True for a mesh made by the polygon reducer. */
	public boolean isAutoReduced() {
		return decimation != null;
	}

	void reverseFaces() {
		if (faces != null) {
			faces.reverse();
		}
	}

	void scaleGeometry(float f) {
		float[] v = verts == null ? null : verts.getVertexTable();
		for (int i = 0; v != null && i < v.length; i++) {
			v[i] *= f;
		}
	}

	/** Called after the tables were changed in place. */
	public void setChildrenDirty() {
		setDirty();
	}

	public void setDirty() {
		if (parent != null) {
			parent.setDirty();
		}
	}

	public void newChild(Object child) {
		if (child instanceof VertsModel) {
			verts = (VertsModel)child;
		}
		else if (child instanceof MapsModel) {
			maps = (MapsModel)child;
		}
		else if (child instanceof FacesModel) {
			faces = (FacesModel)child;
		}
		else {
			Validation.unexpectedChild("mesh", child);
		}
	}

	public void serialize(XMLOutputStream xstream) throws IOException {
		xstream.openElement("mesh", new Object[] { "decimation", decimation });
		xstream.serialize(verts);
		xstream.serialize(maps);
		xstream.serialize(faces);
		xstream.closeElement();
	}

	public static XMLFactory getFactory() {
		return new DefaultXMLFactory("mesh", MeshModel.class);
	}
}
