package com.brivorio.master.model;

import com.brivorio.master.runtime.SceneRuntime;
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
 *  One state of a sequence: where its target is, how it is turned, its
 *  pivot and alpha, the material swaps and the material filter.  Only the
 *  parts set take effect.  p is the place of the state in the sequence,
 *  from 0 to 1; a state without p is reached only by its ID.
 *
 *  Setters do not mark the model dirty: whoever changes a waypoint marks
 *  its sequence dirty, or sets the sequence's current state again.
 */
public class WaypointModel implements XMLParent, XMLSerializable {
	/** The SequenceModel, or the AtModel of a scene waypoint. */
	XMLSerializable parent;
	String id, desc;
	Float p;
	PositionModel position;
	OrientationModel orientation;
	PivotModel pivot;
	AlphaModel alpha;
	FilterMaterialModel filterMaterial;
	Vector swapMaterial = new Vector();
	
	
	public WaypointModel() {
	}
	
	/** A copy of w, without a parent. */
	public WaypointModel(WaypointModel w) {
		id = w.id;
		desc = w.desc;
		p = w.p;
		if (w.position != null) {
			position = new PositionModel(w.position.getX(), w.position.getY(), w.position.getZ());
		}
		if (w.orientation != null) {
			orientation = new OrientationModel(w.orientation.getTheta(), w.orientation.getPhi(), w.orientation.getPsi());
		}
		if (w.pivot != null) {
			pivot = new PivotModel(w.pivot.getX(), w.pivot.getY(), w.pivot.getZ());
		}
		if (w.alpha != null) {
			alpha = new AlphaModel(w.alpha.getValue());
		}
		if (w.filterMaterial != null) {
			filterMaterial = new FilterMaterialModel(this, w.filterMaterial);
		}
		for (int i = 0; i < w.swapMaterial.size(); i++) {
			SwapMaterialModel s = (SwapMaterialModel)w.swapMaterial.elementAt(i);
			swapMaterial.addElement(new SwapMaterialModel(this, s.getMaterial(), s.getSwap()));
		}
	}
	
	/** The orientation and pivot the scene runtime has now. */
	public WaypointModel(SceneRuntime scene) {
		orientation = new OrientationModel(scene.oriTh, scene.oriPh, scene.oriPs);
		pivot = new PivotModel(scene.pivX, scene.pivY, scene.pivZ);
	}
	
	/** The light's intensity, as alpha, at p. */
	public WaypointModel(AmbientLightModel light, float p) {
		this.p = new Float(p);
		alpha = new AlphaModel((float)light.getIntensity());
	}
	
	/**
	 *  The light's intensity, as alpha, and its direction at p.  The
	 *  direction is kept as theta, the azimuth from x toward z, and phi, the
	 *  altitude toward y, in degrees.
	 */
	public WaypointModel(DirectionalLightModel light, float p) {
		this.p = new Float(p);
		alpha = new AlphaModel((float)light.getIntensity());
		double x = light.getX(), y = light.getY(), z = light.getZ();
		orientation = new OrientationModel((float)Math.toDegrees(Math.atan2(z, x)),
			(float)Math.toDegrees(Math.atan2(y, Math.sqrt(x * x + z * z))), 0f);
	}
	
	public WaypointModel(String id, String desc, float p, AlphaModel alpha) {
		this.id = id;
		this.desc = desc;
		this.p = new Float(p);
		this.alpha = alpha;
	}
	
	public WaypointModel(XMLInputStream xstream, XMLAttributes attrs, Object parent) {
		this.parent = (XMLSerializable)parent;
		id = attrs.get("id");
		desc = attrs.get("desc");
		String ps = attrs.get("p");
		if (ps != null) {
			p = Float.valueOf(ps);
		}
		
		xstream.register(this, PositionModel.getFactory());
		xstream.register(this, OrientationModel.getFactory());
		xstream.register(this, PivotModel.getFactory());
		xstream.register(this, AlphaModel.getFactory());
		xstream.register(this, SwapMaterialModel.getFactory());
		xstream.register(this, FilterMaterialModel.getFactory());
	}
	
	
	public String getID() { return id; }
	public void setID(String id) { this.id = id; }
	
	public String getDesc() { return desc; }
	public void setDesc(String desc) { this.desc = desc; }
	
	public Float getP() { return p; }
	public void setP(Float p) { this.p = p; }
	public void setP(float p) { this.p = new Float(p); }
	
	public PositionModel getPosition() { return position; }
	public void setPosition(PositionModel position) { this.position = position; }
	
	public OrientationModel getOrientation() { return orientation; }
	public void setOrientation(OrientationModel orientation) { this.orientation = orientation; }
	
	public PivotModel getPivot() { return pivot; }
	public void setPivot(PivotModel pivot) { this.pivot = pivot; }
	
	public AlphaModel getAlpha() { return alpha; }
	public void setAlpha(AlphaModel alpha) { this.alpha = alpha; }
	
	public FilterMaterialModel getFilterMaterial() { return filterMaterial; }
	public void setFilterMaterial(FilterMaterialModel filterMaterial) { this.filterMaterial = filterMaterial; }
	
	/** The SwapMaterialModels of the waypoint, live. */
	public Vector getSwapMaterial() { return swapMaterial; }
	
	/** True when the waypoint swaps mat to swap; a null swap matches any. */
	boolean swaps(String mat, String swap) {
		for (int i = 0; i < swapMaterial.size(); i++) {
			SwapMaterialModel s = (SwapMaterialModel)swapMaterial.elementAt(i);
			if (s.getMaterial().equals(mat) && (swap == null || s.getSwap().equals(swap))) {
				return true;
			}
		}
		return false;
	}
	
	/** True when the waypoint sets nothing. */
	boolean isEmpty() {
		return position == null && orientation == null && pivot == null && alpha == null
			&& filterMaterial == null && swapMaterial.isEmpty();
	}
	
	public void setDirty() {
		if (parent != null) {
			parent.setDirty();
		}
	}
	
	public void serialize(XMLOutputStream xstream) throws IOException {
		xstream.openElement("waypoint", new Object[] {
			"id", id,
			"p", p,
			"desc", xstream.isForComparisonOnly() ? null : desc
		});
		xstream.serialize(position);
		xstream.serialize(orientation);
		xstream.serialize(pivot);
		xstream.serialize(alpha);
		xstream.serialize(swapMaterial);
		xstream.serialize(filterMaterial);
		xstream.closeElement();
	}
	
	public void newChild(Object obj) {
		if (obj instanceof PositionModel) {
			position = (PositionModel)obj;
		}
		else if (obj instanceof OrientationModel) {
			orientation = (OrientationModel)obj;
		}
		else if (obj instanceof PivotModel) {
			pivot = (PivotModel)obj;
		}
		else if (obj instanceof AlphaModel) {
			alpha = (AlphaModel)obj;
		}
		else if (obj instanceof SwapMaterialModel) {
			swapMaterial.addElement(obj);
		}
		else if (obj instanceof FilterMaterialModel) {
			filterMaterial = (FilterMaterialModel)obj;
		}
		else {
			Validation.unexpectedChild("waypoint", obj);
		}
	}
	
	public static XMLFactory getFactory() {
		return new DefaultXMLFactory("waypoint", WaypointModel.class);
	}
}
