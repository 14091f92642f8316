package com.brivorio.master.model;

import com.brivorio.master.runtime.ViewRuntime;
import com.brivorio.serialize.DefaultXMLFactory;
import com.brivorio.serialize.XMLAttributes;
import com.brivorio.serialize.XMLFactory;
import com.brivorio.serialize.XMLInputStream;
import com.brivorio.serialize.XMLOutputStream;
import com.brivorio.serialize.XMLSerializable;

import java.io.IOException;
import java.util.Vector;

/**
 *  A camera view: the angles theta and phi (degrees) around the target
 *  point x, y, z at the distance dist, the field of view with its limits,
 *  the phi limits, the screen centre cx, cy and the aspect.  A view belongs
 *  to the ViewsModel, to a bookmark or to an at entry of a script.
 */
public class ViewModel implements XMLSerializable, Cloneable {
	XMLSerializable parent;
	MasterModel master;

	String id;
	String desc;
	float theta, phi;
	float cx = 0.5f, cy = 0.5f;
	float aspect = 1f;
	float fov = 45f;
	float dist = 10f;
	float x, y, z;
	float minPhi = -90f, maxPhi = 90f;
	float minFOV = 10f, maxFOV = 80f;

	/** Made once and re-initialised in place, so runtimes holding it see changes. */
	ViewRuntime runtime;

	/**
	 *  A new view of the list, with the parameters of its default view.
	 *  PanoramaBuilder adds it with newChild.
	 */
	public ViewModel(ViewsModel views, String id) {
		this(views, views.master);
		this.id = id;
	}

	ViewModel(XMLSerializable parent, MasterModel master) {
		this.parent = parent;
		this.master = master;
		ViewsModel views = (parent instanceof ViewsModel) ? (ViewsModel)parent
				: (master != null) ? master.getViews() : null;
		ViewModel def = (views != null) ? views.getDefaultView() : null;
		if (def != null) {
			copyParams(def);
		}
	}

	public ViewModel(XMLInputStream xstream, XMLAttributes attrs, Object parent) {
		this.parent = (XMLSerializable)parent;
		id = attrs.get("id", id);
		desc = attrs.get("desc", desc);
		theta = attrs.get("theta", theta);
		phi = attrs.get("phi", phi);
		cx = attrs.get("cx", cx);
		cy = attrs.get("cy", cy);
		aspect = attrs.get("aspect", aspect);
		fov = attrs.get("fov", fov);
		dist = attrs.get("dist", dist);
		x = attrs.get("x", x);
		y = attrs.get("y", y);
		z = attrs.get("z", z);
		minPhi = attrs.get("min-phi", minPhi);
		maxPhi = attrs.get("max-phi", maxPhi);
		minFOV = attrs.get("min-fov", minFOV);
		maxFOV = attrs.get("max-fov", maxFOV);
	}

	/**
	 *  The project, found through the parent the first time it is needed (an
	 *  at entry has it only once its script is known).
	 */
	MasterModel getMaster() {
		if (master == null) {
			if (parent instanceof ViewsModel) {
				master = ((ViewsModel)parent).master;
			}
			else if (parent instanceof BookmarkModel) {
				master = ((BookmarkModel)parent).master;
			}
			else if (parent instanceof AtModel) {
				master = ((AtModel)parent).getMaster();
			}
		}
		return master;
	}

	/** Gives the view to another holder, e.g. a clone to another at entry. */
	public void setParent(XMLSerializable parent) {
		this.parent = parent;
		if (parent != null) {
			master = null;
			getMaster();
		}
	}

	public Object clone() {
		try {
			ViewModel v = (ViewModel)super.clone();
			v.runtime = null;
			return v;
		}
		catch (CloneNotSupportedException ex) {
			throw new InternalError(ex.toString());
		}
	}

	public String getID() { return id; }
	public void setID(String id) { this.id = id; setDirty(); }
	public String getDesc() { return desc; }
	public void setDesc(String desc) { this.desc = desc; setDirty(); }

	public float getTheta() { return theta; }
	public float getPhi() { return phi; }
	public float getCx() { return cx; }
	public float getCy() { return cy; }
	public float getAspect() { return aspect; }
	public float getFOV() { return fov; }
	public float getDist() { return dist; }
	public float getX() { return x; }
	public float getY() { return y; }
	public float getZ() { return z; }
	public float getMinPhi() { return minPhi; }
	public float getMaxPhi() { return maxPhi; }
	public float getMinFOV() { return minFOV; }
	public float getMaxFOV() { return maxFOV; }

	public void setTheta(float theta) { this.theta = theta; setDirty(); }
	public void setPhi(float phi) { this.phi = phi; setDirty(); }
	public void setCx(float cx) { this.cx = cx; setDirty(); }
	public void setCy(float cy) { this.cy = cy; setDirty(); }
	public void setFOV(float fov) { this.fov = fov; setDirty(); }
	public void setDist(float dist) { this.dist = dist; setDirty(); }
	public void setMinPhi(float minPhi) { this.minPhi = minPhi; setDirty(); }
	public void setMaxPhi(float maxPhi) { this.maxPhi = maxPhi; setDirty(); }
	public void setMinFOV(float minFOV) { this.minFOV = minFOV; setDirty(); }
	public void setMaxFOV(float maxFOV) { this.maxFOV = maxFOV; setDirty(); }

	public void setXYZ(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
		setDirty();
	}

	/** All parameters, in the order of ViewRuntime.init. */
	public void setParams(float theta, float phi, float cx, float cy, float aspect, float fov, float dist,
			float x, float y, float z, float minPhi, float maxPhi, float minFOV, float maxFOV) {
		this.theta = theta;
		this.phi = phi;
		this.cx = cx;
		this.cy = cy;
		this.aspect = aspect;
		this.fov = fov;
		this.dist = dist;
		this.x = x;
		this.y = y;
		this.z = z;
		this.minPhi = minPhi;
		this.maxPhi = maxPhi;
		this.minFOV = minFOV;
		this.maxFOV = maxFOV;
		setDirty();
	}

	/** Takes the parameters of the view, not its ID and description. */
	public void copyParams(ViewModel v) {
		setParams(v.theta, v.phi, v.cx, v.cy, v.aspect, v.fov, v.dist, v.x, v.y, v.z,
				v.minPhi, v.maxPhi, v.minFOV, v.maxFOV);
	}

	public void copyParams(ViewRuntime v) {
		setParams(v.getTheta(), v.getPhi(), v.getCx(), v.getCy(), v.getAspect(), v.getFOV(), v.getDist(),
				v.getX(), v.getY(), v.getZ(), v.getMinPhi(), v.getMaxPhi(), v.getMinFOV(), v.getMaxFOV());
	}

	/**
	 *  Turns theta by whole turns to within half a turn of the middle of a's
	 *  and b's, so that moving between the views takes the short way round.
	 */
	public void fixTheta(ViewModel a, ViewModel b) {
		float mid = (a.theta + b.theta) / 2;
		while (theta - mid > 180) {
			theta -= 360;
		}
		while (mid - theta > 180) {
			theta += 360;
		}
		setDirty();
	}

	/** Makes new views start from this one's parameters. */
	public void setAsDefault() {
		getMaster().getViews().setDefaultView(this);
	}

	/** Applies the view: its runtime tells the scene's listeners. */
	public void setCurrent() {
		getRuntime().setCurrent();
	}

	public ViewRuntime getRuntime() {
		if (runtime == null) {
			runtime = new ViewRuntime();
		}
		initRuntime();
		return runtime;
	}

	private void initRuntime() {
		MasterModel m = getMaster();
		runtime.init((m != null) ? m.getSceneRuntimeUnupdated() : runtime.scene,
				theta, phi, cx, cy, aspect, fov, dist, x, y, z, minPhi, maxPhi, minFOV, maxFOV);
	}

	/** Multiplies the lengths by f, unless the view is in scaled already. */
	void scaleGeometry(float f, Vector scaled) {
		if (scaled.contains(this)) {
			return;
		}
		scaled.addElement(this);
		dist *= f;
		x *= f;
		y *= f;
		z *= f;
		setDirty();
	}

	public void setDirty() {
		if (runtime != null) {
			initRuntime();
		}
		if (parent != null) {
			parent.setDirty();
		}
	}

	public void serialize(XMLOutputStream xstream) throws IOException {
		boolean cmp = xstream.isForComparisonOnly();
		xstream.writeElement("view", new Object[] {
			"id", cmp ? null : id,
			"desc", cmp ? null : desc,
			"theta", new Float(theta),
			"phi", new Float(phi),
			"cx", new Float(cx),
			"cy", new Float(cy),
			"aspect", new Float(aspect),
			"fov", new Float(fov),
			"dist", new Float(dist),
			"x", new Float(x),
			"y", new Float(y),
			"z", new Float(z),
			"min-phi", new Float(minPhi),
			"max-phi", new Float(maxPhi),
			"min-fov", new Float(minFOV),
			"max-fov", new Float(maxFOV)
		});
	}

	public static XMLFactory getFactory() {
		return new DefaultXMLFactory("view", ViewModel.class);
	}
}
