package com.brivorio.master.model;

import com.brivorio.master.runtime.LightRuntime;
import com.brivorio.serialize.DefaultXMLFactory;
import com.brivorio.serialize.XMLAttributes;
import com.brivorio.serialize.XMLFactory;
import com.brivorio.serialize.XMLInputStream;
import com.brivorio.serialize.XMLOutputStream;
import com.brivorio.serialize.XMLSerializable;

import java.io.IOException;

/**
 *  An ambient light of the scene (in ObjectsModel), or a state of one in
 *  a script entry.
 */
public class AmbientLightModel implements XMLSerializable {
	XMLSerializable parent;
	String id;
	float intensity = 0.4f;
	LightRuntime runtime;

	/** A new light of objects, with a new ID. */
	public AmbientLightModel(ObjectsModel objects) {
		parent = objects;
		id = Validation.generateUniqueID();
	}

	/**
	 *  The light between a (p 0) and b (p 1); with b null a copy of a.  The
	 *  result has no parent.
	 */
	public AmbientLightModel(AmbientLightModel a, AmbientLightModel b, float p) {
		id = a.id;
		intensity = b == null ? a.intensity : a.intensity + p * (b.intensity - a.intensity);
	}
	public AmbientLightModel(XMLInputStream xstream, XMLAttributes attrs, Object parent) {
		this.parent = (XMLSerializable)parent;
		id = Validation.idRequired("ambient-light id", attrs.get("id"));
		intensity = attrs.get("intensity", intensity);
	}

	public String getID() { return id; }

	public double getIntensity() { return intensity; }
	/** Changes the light at once, runtime included. */
	public void setIntensity(double intensity) {
		this.intensity = (float)intensity;
		if (runtime != null) {
			runtime.init(this.intensity);
		}
		ObjectsModel.modified(parent);
	}

	public LightRuntime getRuntime() {
		if (runtime == null) {
			runtime = new LightRuntime();
			runtime.init(intensity);
		}
		return runtime;
	}

	public void setDirty() {
		if (parent != null) {
			parent.setDirty();
		}
	}

	public void serialize(XMLOutputStream xstream) throws IOException {
		xstream.writeElement("ambient-light", new Object[] {
			"id", id,
			"intensity", new Float(intensity)
		});
	}

	public static XMLFactory getFactory() {
		return new DefaultXMLFactory("ambient-light", AmbientLightModel.class);
	}
}
