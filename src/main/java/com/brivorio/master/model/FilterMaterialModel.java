/*
 * Describes how a waypoint filters a set of materials, built either in code or from a
 * filter-material element. It keeps selection entries, an optional alpha and an optional colour
 * curve. While reading, each of these comes back through newChild. serialize writes them in the
 * order selection, alpha, curve. Changes reach the waypoint through setDirty.
 */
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
 *  The filter a waypoint puts on the selected materials: an alpha, a
 *  colour curve, or both.
 */
public final class FilterMaterialModel implements XMLParent, XMLSerializable {
	WaypointModel parent;
	Vector select = new Vector();
	AlphaModel alpha;
	CurveModel curve;
	
	
	/**
	 *  The selection is copied from select (SelectModels), which may be
	 *  null; the curve is held as given.
	 */
	public FilterMaterialModel(WaypointModel parent, Vector select, CurveModel curve) {
		this.parent = parent;
		if (select != null) {
			for (int i = 0; i < select.size(); i++) {
				// Each entry is rebuilt with this filter as its parent, keeping only the ID, so
				// neither the source vector nor its entries end up held by this filter.
				this.select.addElement(new SelectModel(this, ((SelectModel)select.elementAt(i)).getID()));
			}
		}
		setCurve(curve);
	}
	
	public FilterMaterialModel(XMLInputStream xstream, XMLAttributes attrs, Object parent) {
		this.parent = (WaypointModel)parent;
		
		xstream.register(this, SelectModel.getFactory());
		xstream.register(this, AlphaModel.getFactory());
		xstream.register(this, CurveSmoothModel.getFactory());
	}
	
	/** A copy of filter for the waypoint parent. */
	FilterMaterialModel(WaypointModel parent, FilterMaterialModel filter) {
		// The curve is duplicated through CurveSmoothModel and the alpha by its value, so editing
		// the copy's alpha or curve leaves filter's own objects as they were.
		this(parent, filter.select, filter.curve == null ? null : new CurveSmoothModel(filter.curve));
		if (filter.alpha != null) {
			alpha = new AlphaModel(filter.alpha.getValue());
		}
	}
	
	
	public Vector getSelect() { return select; }
	
	public AlphaModel getAlpha() { return alpha; }
	
	public void setAlpha(float value) {
		// The first call creates the alpha; later calls change the existing object, so anyone
		// holding it from getAlpha sees the new value.
		if (alpha == null) {
			alpha = new AlphaModel(value);
		}
		else {
			alpha.setValue(value);
		}
	}
	
	public CurveModel getCurve() { return curve; }
	
	public void setCurve(CurveModel curve) {
		this.curve = curve;
		// Null clears the curve; a non-null curve is given this filter as its parent.
		if (curve != null) {
			curve.setParent(this);
		}
	}
	
	public void setDirty() {
		if (parent != null) {
			parent.setDirty();
		}
	}
	
	public void serialize(XMLOutputStream xstream) throws IOException {
		xstream.openElement("filter-material", null);
		xstream.serialize(select);
		xstream.serialize(alpha);
		xstream.serialize(curve);
		xstream.closeElement();
	}
	
	public void newChild(Object obj) {
		if (obj instanceof SelectModel) {
			select.addElement(obj);
		}
		else if (obj instanceof AlphaModel) {
			alpha = (AlphaModel)obj;
		}
		else if (obj instanceof CurveModel) {
			// Curves read from XML go through setCurve so they get this filter as parent, the same
			// as curves given in code.
			setCurve((CurveModel)obj);
		}
		else {
			Validation.unexpectedChild("filter-material", obj);
		}
	}
	
	public static XMLFactory getFactory() {
		return new DefaultXMLFactory("filter-material", FilterMaterialModel.class);
	}
}
