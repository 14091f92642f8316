package com.brivorio.master.model;

import com.brivorio.master.runtime.EHLoftRuntime;
import com.brivorio.master.runtime.MatMath;
import com.brivorio.master.runtime.MaterialRuntime;
import com.brivorio.master.runtime.ObjectRuntime;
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
 *  An object of the scene: a transform (position, orientation, pivot),
 *  an alpha, a mesh or a LOD, and child objects.  A private object is a
 *  part of its nearest public ancestor: sequences and selection act on
 *  that one, and it takes its alpha unless it has its own.
 */
public class ObjectModel implements XMLParent, XMLSerializable {
	ObjectsModel objects;
	// ObjectsModel, ObjectModel or LODModel
	XMLSerializable parent;
	String id;
	String desc;
	boolean isPrivate;

	PositionModel position;
	OrientationModel orientation;
	PivotModel pivot;
	AlphaModel alpha;
	MeshModel mesh;
	LODModel lod;
	Vector object = new Vector();

	ObjectRuntime runtime;

	public ObjectModel(ObjectsModel objects) {
		this(objects, false);
	}
	/** With add set the new object is added to the top level of objects. */
	public ObjectModel(ObjectsModel objects, boolean add) {
		this.objects = objects;
		parent = objects;
		id = Validation.generateUniqueID();
		desc = id;
		if (add) {
			objects.addObject(this);
		}
	}
	public ObjectModel(XMLInputStream xstream, XMLAttributes attrs, Object parent) {
		this.parent = (XMLSerializable)parent;
		if (parent instanceof ObjectsModel) {
			objects = (ObjectsModel)parent;
		}
		else if (parent instanceof ObjectModel) {
			objects = ((ObjectModel)parent).objects;
		}
		else {
			objects = ((LODModel)parent).owner.objects;
		}
		id = Validation.idRequired("object id", attrs.get("id"));
		desc = attrs.get("desc", id);
		isPrivate = attrs.get("private", false);

		xstream.register(this, PositionModel.getFactory());
		xstream.register(this, OrientationModel.getFactory());
		xstream.register(this, PivotModel.getFactory());
		xstream.register(this, AlphaModel.getFactory());
		xstream.register(this, MeshModel.getFactory());
		xstream.register(this, EllipticalHermiteLoftModel.getFactory());
		xstream.register(this, LODModel.getFactory());
		xstream.register(this, getFactory());
	}

	public MasterModel getMaster() { return objects.getMaster(); }

	public String getID() { return id; }
	public void setID(String id) {
		this.id = id;
		setDirty();
	}
	public String getDesc() { return desc; }
	public void setDesc(String desc) {
		this.desc = desc;
		ObjectsModel.modified(objects);
	}
	public boolean isPrivate() { return isPrivate; }
	public void setPrivate(boolean isPrivate) {
		this.isPrivate = isPrivate;
		setDirty();
	}

	/** The object this one is a child or a LOD of, or null at the top level. */
	public ObjectModel getParentObject() {
		if (parent instanceof ObjectModel) {
			return (ObjectModel)parent;
		}
		if (parent instanceof LODModel) {
			return ((LODModel)parent).owner;
		}
		return null;
	}

	/** The nearest object, this one or an ancestor, that is not private. */
	public ObjectModel getPublicObject() {
		ObjectModel o = this;
		while (o.isPrivate && o.getParentObject() != null) {
			o = o.getParentObject();
		}
		return o;
	}

	/** Nesting depth; 0 at the top level. */
	public int getLevel() {
		int level = 0;
		for (ObjectModel o = getParentObject(); o != null; o = o.getParentObject()) {
			level++;
		}
		return level;
	}

	/** Adds the IDs of the ancestors, nearest first. */
	public void collectAncestors(Vector ids) {
		for (ObjectModel o = getParentObject(); o != null; o = o.getParentObject()) {
			ids.addElement(o.getID());
		}
	}

	public PositionModel getPosition() { return position; }
	public OrientationModel getOrientation() { return orientation; }
	public PivotModel getPivot() { return pivot; }
	public AlphaModel getAlpha() { return alpha; }

	/** The transform setters change the runtime at once too. */
	public void setPosition(PositionModel position) {
		this.position = position;
		transformChanged();
	}
	public void setOrientation(OrientationModel orientation) {
		this.orientation = orientation;
		transformChanged();
	}
	public void setPivot(PivotModel pivot) {
		this.pivot = pivot;
		transformChanged();
	}

	/**
	 *  Sets the pivot to the point x, y, z of the world, taken into the
	 *  object's own coordinates.
	 */
	public void setWorldPivot(float x, float y, float z) {
		float[] p = fromWorld(x, y, z, true);
		setPivot(new PivotModel(p[0], p[1], p[2]));
	}

	/** Moves the object so that its pivot is at the point x, y, z of the world. */
	public void setWorldPosition(float x, float y, float z) {
		float[] p = fromWorld(x, y, z, false);
		float[] t = getTransform();
		setPosition(new PositionModel(p[0] - t[6], p[1] - t[7], p[2] - t[8]));
	}

	/**
	 *  The point x, y, z of the world in the object's own coordinates (own
	 *  set) or in its parent's; as it is before the runtime is built.
	 */
	float[] fromWorld(float x, float y, float z, boolean own) {
		float[] p = new float[] { x, y, z };
		if (runtime != null) {
			float[] m = getMaster().getSceneRuntime().getCurrent4x3();
			ObjectRuntime frame = own ? runtime : runtime.parent;
			if (frame != null) {
				m = MatMath.compose(m, frame.getCurrentScene4x3(), null);
			}
			MatMath.matMul(x, y, z, MatMath.invert(m, null), p, 0);
		}
		return p;
	}

	/** Position, orientation and pivot, 0 where absent. */
	float[] getTransform() {
		float[] t = new float[9];
		if (position != null) {
			t[0] = position.x; t[1] = position.y; t[2] = position.z;
		}
		if (orientation != null) {
			t[3] = orientation.theta; t[4] = orientation.phi; t[5] = orientation.psi;
		}
		if (pivot != null) {
			t[6] = pivot.x; t[7] = pivot.y; t[8] = pivot.z;
		}
		return t;
	}

	void transformChanged() {
		if (runtime != null) {
			float[] t = getTransform();
			runtime.setPosition(t[0], t[1], t[2]);
			runtime.setOrientation(t[3], t[4], t[5]);
			runtime.setPivot(t[6], t[7], t[8]);
		}
		ObjectsModel.modified(objects);
	}

	public MeshModel getMesh() { return mesh; }
	public void setMesh(MeshModel mesh) {
		this.mesh = mesh;
		if (mesh != null) {
			mesh.parent = this;
		}
		setDirty();
	}
	public LODModel getLOD() { return lod; }
	public void setLOD(LODModel lod) {
		this.lod = lod;
		if (lod != null) {
			lod.owner = this;
		}
		setDirty();
	}

	/**
	 *  The mesh shown: the plain mesh, or the level of the LOD that the
	 *  LOD strategy of ObjectsModel picks: 0 the highest, 1 the lowest, 2
	 *  the one the polygon reducer made (else the highest), 3 the highest
	 *  the reducer did not make.
	 */
	public MeshModel getCurrentMesh() {
		if (lod == null) {
			return mesh;
		}
		int strategy = objects.getCurrentLODStrategy();
		Object chosen = null;
		for (int i = 0; i < lod.mesh.size(); i++) {
			Object level = lod.mesh.elementAt(i);
			boolean auto = level instanceof MeshModel && ((MeshModel)level).isAutoReduced();
			if (strategy == 3 && auto) {
				continue;
			}
			chosen = level;
			if (strategy == 1 || strategy == 2 && auto) {
				break;
			}
		}
		if (chosen instanceof ObjectModel) {
			return ((ObjectModel)chosen).getCurrentMesh();
		}
		return (MeshModel)chosen;
	}

	/** Drops the meshes the polygon reducer made; a LOD left with one mesh becomes the plain mesh. */
	void removeAutoLOD(boolean children) {
		if (lod != null) {
			for (int i = lod.mesh.size() - 1; i >= 0; i--) {
				Object level = lod.mesh.elementAt(i);
				if (level instanceof MeshModel && ((MeshModel)level).isAutoReduced()) {
					lod.mesh.removeElementAt(i);
				}
			}
			if (lod.mesh.size() == 1 && lod.mesh.firstElement() instanceof MeshModel) {
				setMesh((MeshModel)lod.mesh.firstElement());
				lod = null;
			}
		}
		for (int i = 0; children && i < object.size(); i++) {
			((ObjectModel)object.elementAt(i)).removeAutoLOD(true);
		}
	}

	/** Turns the faces of all meshes over and shows them so. */
	public void reverseFaces() {
		if (mesh != null) {
			mesh.reverseFaces();
		}
		for (int i = 0; lod != null && i < lod.mesh.size(); i++) {
			if (lod.mesh.elementAt(i) instanceof MeshModel) {
				((MeshModel)lod.mesh.elementAt(i)).reverseFaces();
			}
		}
		objects.refresh();
	}

	/** Multiplies the positions, pivots and meshes of this object and those below it by f. */
	void scaleGeometry(float f) {
		if (position != null) {
			position.set(position.x * f, position.y * f, position.z * f);
		}
		if (pivot != null) {
			pivot.set(pivot.x * f, pivot.y * f, pivot.z * f);
		}
		Vector below = new Vector(object);
		if (mesh != null) {
			below.addElement(mesh);
		}
		if (lod != null) {
			below.addAll(lod.mesh);
		}
		for (int i = 0; i < below.size(); i++) {
			if (below.elementAt(i) instanceof MeshModel) {
				((MeshModel)below.elementAt(i)).scaleGeometry(f);
			}
			else {
				((ObjectModel)below.elementAt(i)).scaleGeometry(f);
			}
		}
	}

	/** This object and those below it now belong to objects. */
	void moveTo(ObjectsModel objects) {
		this.objects = objects;
		for (int i = 0; i < object.size(); i++) {
			((ObjectModel)object.elementAt(i)).moveTo(objects);
		}
		for (int i = 0; lod != null && i < lod.mesh.size(); i++) {
			if (lod.mesh.elementAt(i) instanceof ObjectModel) {
				((ObjectModel)lod.mesh.elementAt(i)).moveTo(objects);
			}
		}
	}

	/** The child objects. */
	public Vector getObject() { return object; }

	/** This object or one below it with the ID, or null. */
	ObjectModel find(String id) {
		if (id.equals(this.id)) {
			return this;
		}
		ObjectModel found = ObjectsModel.find(object, id);
		if (found == null && lod != null) {
			found = ObjectsModel.find(lod.mesh, id);
		}
		return found;
	}

	/**
	 *  Sets up the runtime of this object and its children.  index gives
	 *  the material index of each material ID of the faces; faces of other
	 *  materials are left out.
	 */
	ObjectRuntime updateRuntime(ObjectRuntime parentRT, Hashtable index, int numMaterials) {
		MeshModel m = getCurrentMesh();
		boolean loft = m instanceof EllipticalHermiteLoftModel;
		if (runtime == null || loft != runtime instanceof EHLoftRuntime) {
			runtime = loft ? new EHLoftRuntime() : new ObjectRuntime();
		}
		else {
			runtime.reset();
		}
		// A private object without alpha takes its parent's (NaN).
		float a = alpha != null ? alpha.value : isPrivate && parentRT != null ? Float.NaN : 1;
		float[] t = getTransform();
		runtime.init(id, parentRT, t[0], t[1], t[2], t[3], t[4], t[5], t[6], t[7], t[8], a);
		if (m != null && !loft) {
			initMesh(m, index, numMaterials);
		}
		ObjectRuntime[] children = null;
		if (object.size() > 0) {
			children = new ObjectRuntime[object.size()];
			for (int i = 0; i < children.length; i++) {
				children[i] = ((ObjectModel)object.elementAt(i)).updateRuntime(runtime, index, numMaterials);
			}
		}
		runtime.initChildren(children);
		return runtime;
	}

	/** Faces are handed on in the order of their material index, with the count of each. */
	void initMesh(MeshModel m, Hashtable index, int numMaterials) {
		FacesModel f = m.getFaces();
		if (f == null || m.getVerts() == null || m.getVerts().getVertexTable().length == 0) {
			return;
		}
		int[] table = f.getFaceTable();
		int stride = f.getFaceTableStride();
		Vector groups = f.getGroup();
		int[] mat = new int[groups.size()];
		int[] size = new int[groups.size()];
		int[] counts = new int[numMaterials];
		for (int g = 0, at = 0; g < mat.length; g++) {
			GroupModel group = (GroupModel)groups.elementAt(g);
			Integer i = (Integer)index.get(group.getMaterial());
			mat[g] = i == null ? -1 : i.intValue();
			size[g] = Math.max(0, Math.min(group.getCount() * stride, table.length - at));
			at += size[g];
			if (mat[g] >= 0) {
				counts[mat[g]] += size[g] / stride;
			}
		}
		int[] offset = new int[numMaterials];
		int total = 0;
		for (int i = 0; i < numMaterials; i++) {
			offset[i] = total;
			total += counts[i] * stride;
		}
		if (total == 0) {
			return;
		}
		int[] sorted = new int[total];
		for (int g = 0, at = 0; g < mat.length; at += size[g++]) {
			if (mat[g] >= 0) {
				System.arraycopy(table, at, sorted, offset[mat[g]], size[g]);
				offset[mat[g]] += size[g];
			}
		}
		float[] uv = m.getMaps() == null ? null : m.getMaps().getMapTable();
		runtime.initMesh(m.getVerts().getVertexTable(), uv == null || uv.length == 0 ? null : uv,
			sorted, counts, (stride - 4) / 3, true);
	}

	/** The loft of this object, and those of its children, run to their targets. */
	void updateLofts(Hashtable index, MaterialRuntime[] materials) {
		MeshModel m = getCurrentMesh();
		if (m instanceof EllipticalHermiteLoftModel && runtime instanceof EHLoftRuntime) {
			EllipticalHermiteLoftModel ehl = (EllipticalHermiteLoftModel)m;
			ehl.initRuntime((EHLoftRuntime)runtime,
				ehl.target == null ? null : objects.getRuntime(ehl.target),
				material(ehl.material, index, materials),
				material(ehl.backMaterial, index, materials));
		}
		for (int i = 0; i < object.size(); i++) {
			((ObjectModel)object.elementAt(i)).updateLofts(index, materials);
		}
	}

	static MaterialRuntime material(String id, Hashtable index, MaterialRuntime[] materials) {
		Integer i = id == null ? null : (Integer)index.get(id);
		return i == null ? null : materials[i.intValue()];
	}

	/** Adds the IDs of the materials used by this object and its children, each once. */
	void collectUsedMaterials(Vector ids) {
		Vector meshes = new Vector();
		if (mesh != null) {
			meshes.addElement(mesh);
		}
		if (lod != null) {
			meshes.addAll(lod.mesh);
		}
		for (int i = 0; i < meshes.size(); i++) {
			Object m = meshes.elementAt(i);
			if (m instanceof EllipticalHermiteLoftModel) {
				addOnce(ids, ((EllipticalHermiteLoftModel)m).material);
				addOnce(ids, ((EllipticalHermiteLoftModel)m).backMaterial);
			}
			else if (m instanceof ObjectModel) {
				((ObjectModel)m).collectUsedMaterials(ids);
			}
			else if (((MeshModel)m).getFaces() != null) {
				Vector groups = ((MeshModel)m).getFaces().getGroup();
				for (int g = 0; g < groups.size(); g++) {
					addOnce(ids, ((GroupModel)groups.elementAt(g)).getMaterial());
				}
			}
		}
		for (int i = 0; i < object.size(); i++) {
			((ObjectModel)object.elementAt(i)).collectUsedMaterials(ids);
		}
	}

	static void addOnce(Vector v, Object o) {
		if (o != null && !v.contains(o)) {
			v.addElement(o);
		}
	}

	public void setDirty() {
		objects.setDirty();
	}

	public void newChild(Object child) {
		if (child instanceof PositionModel) {
			position = (PositionModel)child;
		}
		else if (child instanceof OrientationModel) {
			orientation = (OrientationModel)child;
		}
		else if (child instanceof PivotModel) {
			pivot = (PivotModel)child;
		}
		else if (child instanceof AlphaModel) {
			alpha = (AlphaModel)child;
		}
		else if (child instanceof MeshModel) {
			mesh = (MeshModel)child;
		}
		else if (child instanceof LODModel) {
			lod = (LODModel)child;
		}
		else if (child instanceof ObjectModel) {
			object.addElement(child);
		}
		else {
			Validation.unexpectedChild("object", child);
		}
	}

	public void serialize(XMLOutputStream xstream) throws IOException {
		xstream.openElement("object", new Object[] {
			"id", id,
			"desc", desc,
			"private", isPrivate ? "true" : null
		});
		xstream.serialize(position);
		xstream.serialize(orientation);
		xstream.serialize(pivot);
		xstream.serialize(alpha);
		xstream.serialize(mesh);
		xstream.serialize(lod);
		xstream.serialize(object);
		xstream.closeElement();
	}

	public static XMLFactory getFactory() {
		return new DefaultXMLFactory("object", ObjectModel.class);
	}
}
