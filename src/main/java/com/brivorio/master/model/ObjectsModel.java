package com.brivorio.master.model;

import com.brivorio.master.interact.BaseInteractor;
import com.brivorio.master.runtime.LightRuntime;
import com.brivorio.master.runtime.MaterialRuntime;
import com.brivorio.master.runtime.ObjectRuntime;
import com.brivorio.master.runtime.SceneRuntime;
import com.brivorio.serialize.DefaultXMLFactory;
import com.brivorio.serialize.XMLAttributes;
import com.brivorio.serialize.XMLFactory;
import com.brivorio.serialize.XMLInputStream;
import com.brivorio.serialize.XMLOutputStream;
import com.brivorio.serialize.XMLParent;
import com.brivorio.serialize.XMLSerializable;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 *  The objects and lights of the scene, with its scene-wide settings.  It
 *  builds the objects, materials and lights of the scene runtime; the
 *  objects of attached interactors are shown with them.  The LOD strategy
 *  (see ObjectModel.getCurrentMesh) is a setting of the session, not of
 *  the file.
 */
public class ObjectsModel implements XMLParent, XMLSerializable {
	MasterModel master;
	Vector object = new Vector();
	Vector ambientLight = new Vector();
	Vector directionalLight = new Vector();
	String backgroundColor;
	double millimeter = 1;
	double sphericalNormalEffect;
	int betaPassCount;
	int lodStrategy;

	Vector interactors = new Vector();
	boolean runtimeSynced;

	public ObjectsModel(MasterModel master) {
		this.master = master;
	}
	public ObjectsModel(XMLInputStream xstream, XMLAttributes attrs, Object parent) {
		master = (MasterModel)parent;
		backgroundColor = attrs.get("background-color");
		millimeter = Double.parseDouble(attrs.get("millimeter", "1"));
		sphericalNormalEffect = Double.parseDouble(attrs.get("spherical-normal-effect", "0"));
		betaPassCount = attrs.get("beta-pass-count", 0);
		xstream.register(this, AmbientLightModel.getFactory());
		xstream.register(this, DirectionalLightModel.getFactory());
		xstream.register(this, ObjectModel.getFactory());
	}

	public MasterModel getMaster() { return master; }

	/** The objects changed: their runtime is built again when next asked for. */
	public void setDirty() {
		runtimeSynced = false;
		if (master != null) {
			master.setDirty();
		}
	}
	/** The materials of faces changed. */
	public void setMaterialsDirty() {
		setDirty();
	}

	/** A change the runtime took at once: the project is marked changed. */
	static void modified(Object parent) {
		if (parent instanceof ObjectsModel) {
			if (((ObjectsModel)parent).master != null) {
				((ObjectsModel)parent).master.setDirty();
			}
		}
		else if (parent instanceof XMLSerializable) {
			((XMLSerializable)parent).setDirty();
		}
	}

	/** Builds the runtime again now; the scene's listeners hear of it. */
	void refresh() {
		runtimeSynced = false;
		master.getSceneRuntime();
	}

	/** The top-level objects. */
	public Vector getObject() { return object; }

	/** The object with the ID anywhere in the tree, or null. */
	public ObjectModel getObject(String id) {
		return id == null ? null : find(object, id);
	}

	static ObjectModel find(Vector objects, String id) {
		for (int i = 0; i < objects.size(); i++) {
			if (objects.elementAt(i) instanceof ObjectModel) {
				ObjectModel found = ((ObjectModel)objects.elementAt(i)).find(id);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public void addObject(ObjectModel o) {
		o.objects = this;
		o.parent = this;
		object.addElement(o);
		setDirty();
	}

	/**
	 *  The objects below root (all if root is null), depth first; private
	 *  ones only with includeAll.
	 */
	public Vector collectObjects(ObjectModel root, boolean includeAll) {
		Vector v = new Vector();
		collect(root == null ? object : root.object, includeAll, v);
		return v;
	}

	static void collect(Vector objects, boolean includeAll, Vector v) {
		for (int i = 0; i < objects.size(); i++) {
			ObjectModel o = (ObjectModel)objects.elementAt(i);
			if (includeAll || !o.isPrivate) {
				v.addElement(o);
			}
			collect(o.object, includeAll, v);
		}
	}

	/**
	 *  Adds the objects and lights of toMerge whose IDs this one lacks; they
	 *  then belong to this one.
	 */
	public void merge(ObjectsModel toMerge) {
		if (toMerge == null) {
			return;
		}
		for (int i = 0; i < toMerge.object.size(); i++) {
			ObjectModel o = (ObjectModel)toMerge.object.elementAt(i);
			if (getObject(o.id) == null) {
				o.moveTo(this);
				o.parent = this;
				object.addElement(o);
			}
		}
		for (int i = 0; i < toMerge.ambientLight.size(); i++) {
			AmbientLightModel l = (AmbientLightModel)toMerge.ambientLight.elementAt(i);
			if (getAmbientLight(l.id) == null) {
				l.parent = this;
				ambientLight.addElement(l);
			}
		}
		for (int i = 0; i < toMerge.directionalLight.size(); i++) {
			DirectionalLightModel l = (DirectionalLightModel)toMerge.directionalLight.elementAt(i);
			if (getDirectionalLight(l.id) == null) {
				l.parent = this;
				directionalLight.addElement(l);
			}
		}
		setDirty();
	}

	/**
	 *  Multiplies all geometry by f: vertices, lofts, positions and pivots;
	 *  the millimetres per scene unit shrink by as much.
	 */
	public void scaleGeometry(float f) {
		for (int i = 0; i < object.size(); i++) {
			((ObjectModel)object.elementAt(i)).scaleGeometry(f);
		}
		millimeter /= f;
		setDirty();
	}

	/** Adds the IDs of the materials the objects use, each once. */
	public void collectUsedMaterials(Vector ids) {
		for (int i = 0; i < object.size(); i++) {
			((ObjectModel)object.elementAt(i)).collectUsedMaterials(ids);
		}
	}

	public ObjectRuntime getRuntime(ObjectModel o) {
		return o == null ? null : o.runtime;
	}
	/** The runtime of the object with the ID, among the objects of attached interactors too. */
	public ObjectRuntime getRuntime(String id) {
		ObjectModel o = getObject(id);
		for (int i = 0; o == null && i < interactors.size(); i++) {
			o = find(((BaseInteractor)interactors.elementAt(i)).collectAuxObjects(null), id);
		}
		return getRuntime(o);
	}

	public Vector getAmbientLight() { return ambientLight; }
	public AmbientLightModel getAmbientLight(String id) {
		for (int i = 0; i < ambientLight.size(); i++) {
			if (((AmbientLightModel)ambientLight.elementAt(i)).getID().equals(id)) {
				return (AmbientLightModel)ambientLight.elementAt(i);
			}
		}
		return null;
	}
	public Vector getDirectionalLight() { return directionalLight; }
	public DirectionalLightModel getDirectionalLight(String id) {
		for (int i = 0; i < directionalLight.size(); i++) {
			if (((DirectionalLightModel)directionalLight.elementAt(i)).getID().equals(id)) {
				return (DirectionalLightModel)directionalLight.elementAt(i);
			}
		}
		return null;
	}
	public boolean hasLights() {
		return ambientLight.size() + directionalLight.size() > 0;
	}

	/** Background colour "RRGGBB", or null. */
	public String getBackgroundColor() { return backgroundColor; }
	public void setBackgroundColor(String color) {
		backgroundColor = color;
		modified(this);
	}
	/** Millimetres per scene unit (MesonAdapter's measures). */
	public double getMillimeter() { return millimeter; }
	public void setMillimeter(double millimeter) {
		this.millimeter = millimeter;
		modified(this);
	}
	public double getSphericalNormalEffect() { return sphericalNormalEffect; }
	public int getBetaPassCount() { return betaPassCount; }
	public void setBetaPassCount(int count) {
		betaPassCount = count;
		modified(this);
	}

	public int getCurrentLODStrategy() { return lodStrategy; }
	public void setCurrentLODStrategy(int strategy) {
		setCurrentLODStrategy(strategy, false);
	}
	/** With notify set, the runtime is built again at once. */
	public void setCurrentLODStrategy(int strategy, boolean notify) {
		if (strategy != lodStrategy) {
			lodStrategy = strategy;
			runtimeSynced = false;
		}
		if (notify) {
			refresh();
		}
	}

	/**
	 *  Drops the meshes the polygon reducer made, from the object with the
	 *  ID (and its children if asked) or from all objects if id is null.
	 */
	public void removeAutoLOD(String id, boolean children) {
		if (id == null) {
			for (int i = 0; i < object.size(); i++) {
				((ObjectModel)object.elementAt(i)).removeAutoLOD(true);
			}
		}
		else if (getObject(id) != null) {
			getObject(id).removeAutoLOD(children);
		}
		setDirty();
		refresh();
	}

	/** The interactor's objects are shown in the scene until it is removed. */
	public void addInteractor3D(BaseInteractor interactor) {
		if (!interactors.contains(interactor)) {
			interactors.addElement(interactor);
		}
		refresh();
	}
	public void removeInteractor3D(BaseInteractor interactor) {
		interactors.removeElement(interactor);
		refresh();
	}

	/**
	 *  Builds the objects, materials and lights of the runtime if anything
	 *  changed.  The materials are those of the project in order, then those
	 *  of the attached interactors; face groups find theirs by ID among the
	 *  materials of their own project.
	 */
	public void updateSceneRuntime(SceneRuntime runtime) {
		if (runtimeSynced) {
			return;
		}
		runtimeSynced = true;

		Vector materials = new Vector();
		Hashtable index = new Hashtable();
		Vector mats = master.getMaterials().getMaterial();
		for (int i = 0; i < mats.size(); i++) {
			MaterialModel m = (MaterialModel)mats.elementAt(i);
			index.put(m.getID(), new Integer(materials.size()));
			materials.addElement(m.getRuntime());
		}
		Vector objects = new Vector(object);
		Vector indices = new Vector();
		for (int i = 0; i < object.size(); i++) {
			indices.addElement(index);
		}
		for (int i = 0; i < interactors.size(); i++) {
			BaseInteractor bi = (BaseInteractor)interactors.elementAt(i);
			Hashtable byID = new Hashtable();
			Hashtable auxIndex = new Hashtable();
			Vector ids = bi.collectAuxMaterials(null, byID);
			for (int j = 0; j < ids.size(); j++) {
				auxIndex.put(ids.elementAt(j), new Integer(materials.size()));
				materials.addElement(((MaterialModel)byID.get(ids.elementAt(j))).getRuntime());
			}
			Vector aux = bi.collectAuxObjects(null);
			for (int j = 0; j < aux.size(); j++) {
				objects.addElement(aux.elementAt(j));
				indices.addElement(auxIndex);
			}
		}
		MaterialRuntime[] materialRuntimes = new MaterialRuntime[materials.size()];
		materials.copyInto(materialRuntimes);

		ObjectRuntime[] objectRuntimes = new ObjectRuntime[objects.size()];
		for (int i = 0; i < objectRuntimes.length; i++) {
			objectRuntimes[i] = ((ObjectModel)objects.elementAt(i)).updateRuntime(null,
				(Hashtable)indices.elementAt(i), materialRuntimes.length);
		}
		// A loft needs the runtime of its target, so lofts come last.
		for (int i = 0; i < objectRuntimes.length; i++) {
			((ObjectModel)objects.elementAt(i)).updateLofts((Hashtable)indices.elementAt(i), materialRuntimes);
		}

		LightRuntime[] lights = new LightRuntime[ambientLight.size() + directionalLight.size()];
		for (int i = 0; i < ambientLight.size(); i++) {
			lights[i] = ((AmbientLightModel)ambientLight.elementAt(i)).getRuntime();
		}
		for (int i = 0; i < directionalLight.size(); i++) {
			lights[ambientLight.size() + i] = ((DirectionalLightModel)directionalLight.elementAt(i)).getRuntime();
		}

		runtime.initObjects(objectRuntimes, materialRuntimes);
		runtime.initLights(lights);
	}

	public void newChild(Object child) {
		if (child instanceof ObjectModel) {
			object.addElement(child);
		}
		else if (child instanceof AmbientLightModel) {
			ambientLight.addElement(child);
		}
		else if (child instanceof DirectionalLightModel) {
			directionalLight.addElement(child);
		}
		else {
			Validation.unexpectedChild("objects", child);
		}
	}

	public void serialize(XMLOutputStream xstream) throws IOException {
		xstream.openElement("objects", new Object[] {
			"background-color", backgroundColor,
			"millimeter", new Double(millimeter),
			"spherical-normal-effect", new Double(sphericalNormalEffect),
			"beta-pass-count", new Integer(betaPassCount)
		});
		xstream.serialize(ambientLight);
		xstream.serialize(directionalLight);
		xstream.serialize(object);
		xstream.closeElement();
	}

	public static XMLFactory getFactory() {
		return new DefaultXMLFactory("objects", ObjectsModel.class);
	}
}
