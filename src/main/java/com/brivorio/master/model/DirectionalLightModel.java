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
 *  A directional light of the scene (in ObjectsModel), or a state of one
 *  in a script entry: a direction x, y, z and an intensity.
 */
public class DirectionalLightModel implements XMLSerializable {
	XMLSerializable parent;
	String id;
	// The direction the light shines in: down.
	float x, y = -1, z;
	float intensity = 0.6f;
	LightRuntime runtime;

	/** A new light of objects, with a new ID. */
	public DirectionalLightModel(ObjectsModel objects) {
		parent = objects;
		id = Validation.generateUniqueID();
	}

	/**
	 *  The light between a (p 0) and b (p 1); with b null a copy of a.  The
	 *  result has no parent.
	 */
	public DirectionalLightModel(DirectionalLightModel a, DirectionalLightModel b, float p) {
		id = a.id;
		if (b == null) {
			b = a;
		}
		x = a.x + p * (b.x - a.x);
		y = a.y + p * (b.y - a.y);
		z = a.z + p * (b.z - a.z);
		intensity = a.intensity + p * (b.intensity - a.intensity);
	}
	public DirectionalLightModel(XMLInputStream xstream, XMLAttributes attrs, Object parent) {
		this.parent = (XMLSerializable)parent;
		id = Validation.idRequired("directional-light id", attrs.get("id"));
		x = attrs.get("x", x);
		y = attrs.get("y", y);
		z = attrs.get("z", z);
		intensity = attrs.get("intensity", intensity);
	}

	public String getID() { return id; }
	public double getX() { return x; }
	public double getY() { return y; }
	public double getZ() { return z; }
	public double getIntensity() { return intensity; }

	/** Changes the light at once, runtime included. */
	public void setDirection(double x, double y, double z) {
		this.x = (float)x;
		this.y = (float)y;
		this.z = (float)z;
		changed();
	}
	public void setIntensity(double intensity) {
		this.intensity = (float)intensity;
		changed();
	}

	void changed() {
		if (runtime != null) {
			runtime.init(intensity, x, y, z);
		}
		ObjectsModel.modified(parent);
	}

	public LightRuntime getRuntime() {
		if (runtime == null) {
			runtime = new LightRuntime();
			runtime.init(intensity, x, y, z);
		}
		return runtime;
	}

	public void setDirty() {
		if (parent != null) {
			parent.setDirty();
		}
	}

	public void serialize(XMLOutputStream xstream) throws IOException {
		xstream.writeElement("directional-light", new Object[] {
			"id", id,
			"x", new Float(x),
			"y", new Float(y),
			"z", new Float(z),
			"intensity", new Float(intensity)
		});
	}

	public static XMLFactory getFactory() {
		return new DefaultXMLFactory("directional-light", DirectionalLightModel.class);
	}
}
