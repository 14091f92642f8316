package com.brivorio.master.model;

import com.brivorio.serialize.DefaultXMLFactory;
import com.brivorio.serialize.XMLAttributes;
import com.brivorio.serialize.XMLFactory;
import com.brivorio.serialize.XMLInputStream;
import com.brivorio.serialize.XMLOutputStream;
import com.brivorio.serialize.XMLParent;
import com.brivorio.serialize.XMLSerializable;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 *  Manages the list of materials of the scene.  The position of a material
 *  in the list is the index that face groups refer to in the runtime, so
 *  list changes mark the objects' materials dirty.
 */
public final class MaterialsModel implements XMLParent, XMLSerializable {
	MasterModel master;
	Vector materials = new Vector();
	
	
	public MaterialsModel(MasterModel parent) {
		this.master = parent;
	}
	
	public MaterialsModel(XMLInputStream xstream, XMLAttributes attrs, Object parent) {
		this.master = (MasterModel)parent;
		
		xstream.register(this, MaterialModel.getFactory());
	}
	
	
	public MasterModel getParent() { return master; }
	
	public void setDirty() {
		if (master != null) {
			master.setDirty();
		}
	}
	
	/**
	 *  Called when a material is added, removed or renamed: face groups
	 *  find their material by its position in the list.
	 */
	void setListDirty() {
		setDirty();
		if (master != null && master.getObjects() != null) {
			master.getObjects().setMaterialsDirty();
		}
	}
	
	public Vector getMaterial() { return materials; }
	
	/**
	 *  Only the top-level materials are searched, not the alternates.
	 */
	public MaterialModel getMaterial(String id) {
		if (id == null) {
			return null;
		}
		for (Enumeration i = materials.elements(); i.hasMoreElements(); ) {
			MaterialModel m = (MaterialModel)i.nextElement();
			if (id.equals(m.getID())) {
				return m;
			}
		}
		return null;
	}
	
	/**
	 *  The material is taken over by this list; a material read from a
	 *  library file has no list before.
	 */
	public void addMaterial(MaterialModel m) {
		m.materials = this;
		m.parentMaterial = null;
		materials.addElement(m);
		m.setDirty();
		setListDirty();
	}
	
	/**
	 *  Adds a coloured material.  A null ID or description is generated.
	 */
	public MaterialModel addMaterial(String id, String desc, String color) {
		MaterialModel m = new MaterialModel(this, id, null);
		if (desc != null) {
			m.desc = desc;
		}
		m.color = color;
		addMaterial(m);
		return m;
	}
	
	/**
	 *  Adds a textured material with the properties of the prototype; the
	 *  description is the prototype's unless one is given.
	 */
	public MaterialModel addMaterial(String id, String desc, String image, MaterialModel prototype) {
		MaterialModel m = new MaterialModel(this, id, prototype);
		if (desc != null) {
			m.desc = desc;
		}
		m.image = image;
		addMaterial(m);
		return m;
	}
	
	public MaterialModel addImageMaterial(String id, String desc, String image) {
		return addMaterial(id, desc, image, null);
	}
	
	public void removeMaterial(String id) {
		MaterialModel m = getMaterial(id);
		if (m != null) {
			materials.removeElement(m);
			setListDirty();
		}
	}
	
	/**
	 *  Colours of all materials and alternates, upper-cased, each once, in
	 *  list order.
	 */
	public Enumeration getUniqueColors() {
		Vector colors = new Vector();
		collectColors(materials, colors);
		return colors.elements();
	}
	
	private void collectColors(Vector mats, Vector colors) {
		for (Enumeration i = mats.elements(); i.hasMoreElements(); ) {
			MaterialModel m = (MaterialModel)i.nextElement();
			if (m.getColor() != null && !colors.contains(m.getColor().toUpperCase())) {
				colors.addElement(m.getColor().toUpperCase());
			}
			collectColors(m.getAlternateMaterials(), colors);
		}
	}
	
	
	/**
	 *  Materials whose ID this list lacks are appended; where both lists
	 *  have the ID, this list's material is kept.
	 */
	public void merge(MaterialsModel toMerge) {
		if (toMerge == null) {
			return;
		}
		for (Enumeration i = toMerge.materials.elements(); i.hasMoreElements(); ) {
			MaterialModel m = (MaterialModel)i.nextElement();
			if (getMaterial(m.getID()) == null) {
				m.materials = this;
				materials.addElement(m);
			}
		}
		setListDirty();
	}
	
	
	public void serialize(XMLOutputStream xstream) throws IOException {
		xstream.openElement("materials", null);
		xstream.serialize(materials);
		xstream.closeElement();
	}
	
	public void newChild(Object obj) {
		if (obj instanceof MaterialModel) {
			materials.addElement(obj);
		}
		else {
			Validation.unexpectedChild("materials", obj);
		}
	}
	
	public static XMLFactory getFactory() {
		return new DefaultXMLFactory("materials", MaterialsModel.class);
	}
}
