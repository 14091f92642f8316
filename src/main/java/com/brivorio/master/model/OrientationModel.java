/*
 * Holds three angles that are read from and written to the theta, phi and psi attributes of an
 * orientation element, with 0 for each missing attribute; the setters only change the fields.
 */
package com.brivorio.master.model;

import com.brivorio.serialize.DefaultXMLFactory;
import com.brivorio.serialize.XMLAttributes;
import com.brivorio.serialize.XMLFactory;
import com.brivorio.serialize.XMLInputStream;
import com.brivorio.serialize.XMLOutputStream;
import com.brivorio.serialize.XMLSerializable;

import java.io.IOException;

/**
 *  Orientation (theta, phi, psi) of an object or a waypoint, in degrees.
 *  It has no parent: whoever holds it marks itself dirty when it changes.
 */
public class OrientationModel implements XMLSerializable {
	float theta, phi, psi;

	public OrientationModel(float theta, float phi, float psi) {
		set(theta, phi, psi);
	}
	public OrientationModel(XMLInputStream xstream, XMLAttributes attrs, Object parent) {
		// The parent argument is ignored because the model keeps no link upward, and the values
		// pass through set just as in the float constructor.
		this(attrs.get("theta", 0f), attrs.get("phi", 0f), attrs.get("psi", 0f));
	}

	public void set(float theta, float phi, float psi) {
		this.theta = theta;
		this.phi = phi;
		this.psi = psi;
	}
	public float getTheta() { return theta; }
	public float getPhi() { return phi; }
	public float getPsi() { return psi; }
	public void setTheta(float theta) { this.theta = theta; }
	public void setPhi(float phi) { this.phi = phi; }
	public void setPsi(float psi) { this.psi = psi; }

	/**
	 * Left empty, so a call here reaches nothing and none of the setters above mark anything
	 * dirty.
	 */
	public void setDirty() {
	}

	public void serialize(XMLOutputStream xstream) throws IOException {
		// The attribute names match those the reading constructor looks up, so a written element
		// reads back as the same three angles.
		xstream.writeElement("orientation", new Object[] {
			"theta", new Float(theta),
			"phi", new Float(phi),
			"psi", new Float(psi)
		});
	}

	public static XMLFactory getFactory() {
		return new DefaultXMLFactory("orientation", OrientationModel.class);
	}
}
