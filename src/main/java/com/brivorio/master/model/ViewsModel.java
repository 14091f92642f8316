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
 *  The named views of the scene.  One of them may be the default view,
 *  whose parameters new views start from.
 */
public final class ViewsModel implements XMLParent, XMLSerializable {
	MasterModel master;
	Vector views = new Vector();
	String defaultID;

	public ViewsModel(MasterModel parent) {
		master = parent;
	}

	public ViewsModel(XMLInputStream xstream, XMLAttributes attrs, Object parent) {
		master = (MasterModel)parent;
		defaultID = attrs.get("default", defaultID);
		xstream.register(this, ViewModel.getFactory());
	}

	public Vector getView() { return views; }

	public ViewModel getView(String id) {
		if (id == null) {
			return null;
		}
		for (Enumeration e = views.elements(); e.hasMoreElements(); ) {
			ViewModel v = (ViewModel)e.nextElement();
			if (id.equals(v.getID())) {
				return v;
			}
		}
		return null;
	}

	ViewModel getDefaultView() {
		return getView(defaultID);
	}

	void setDefaultView(ViewModel v) {
		defaultID = v.getID();
		setDirty();
	}

	/**
	 *  A new view with a new ID and the default view's parameters.  With this
	 *  ViewsModel or no parent it is added to the list; another parent (a
	 *  bookmark) keeps it.  With wantCurrent set it is applied.
	 */
	public ViewModel createView(XMLSerializable parent, boolean wantCurrent) {
		ViewModel v = new ViewModel((parent == null) ? this : parent, master);
		v.id = Validation.generateUniqueID();
		if (v.parent == this) {
			views.addElement(v);
			setDirty();
		}
		if (wantCurrent) {
			v.setCurrent();
		}
		return v;
	}

	/** The default view, made (without a description) if there is none. */
	private ViewModel makeDefaultView() {
		ViewModel v = getDefaultView();
		if (v == null) {
			v = createView(this, false);
			defaultID = v.getID();
		}
		return v;
	}

	/** Sets the distance and target of the default view. */
	public void initDefView(float dist, float x, float y, float z) {
		ViewModel v = makeDefaultView();
		v.dist = dist;
		v.setXYZ(x, y, z);
	}

	/** Sets the field of view limits of the default view, and keeps its field of view within them. */
	public void setFOVLimits(float minFOV, float maxFOV) {
		ViewModel v = makeDefaultView();
		v.minFOV = minFOV;
		v.maxFOV = maxFOV;
		v.setFOV(Math.max(minFOV, Math.min(maxFOV, v.fov)));
	}

	/** Adds the views whose ID this list lacks. */
	public void merge(ViewsModel toMerge) {
		if (toMerge == null) {
			return;
		}
		for (Enumeration e = toMerge.views.elements(); e.hasMoreElements(); ) {
			ViewModel v = (ViewModel)e.nextElement();
			if (getView(v.getID()) == null) {
				v.setParent(this);
				views.addElement(v);
			}
		}
		if (defaultID == null) {
			defaultID = toMerge.defaultID;
		}
	}

	public void setDirty() {
		master.setDirty();
	}

	public void serialize(XMLOutputStream xstream) throws IOException {
		xstream.openElement("views", new Object[] {
			"default", xstream.isForComparisonOnly() ? null : defaultID
		});
		xstream.serialize(views);
		xstream.closeElement();
	}

	/**
	 *  A view without an ID gets one; one whose ID is present already is
	 *  dropped.
	 */
	public void newChild(Object obj) {
		if (obj instanceof ViewModel) {
			ViewModel v = (ViewModel)obj;
			if (v.getID() == null) {
				v.id = Validation.generateUniqueID();
			}
			if (getView(v.getID()) == null) {
				v.parent = this;
				views.addElement(v);
			}
		}
		else {
			Validation.unexpectedChild("views", obj);
		}
	}

	public static XMLFactory getFactory() {
		return new DefaultXMLFactory("views", ViewsModel.class);
	}
}
