package com.brivorio.master.model;

import com.brivorio.master.runtime.EHLoftRuntime;
import com.brivorio.master.runtime.MaterialRuntime;
import com.brivorio.master.runtime.ObjectRuntime;
import com.brivorio.serialize.DefaultXMLFactory;
import com.brivorio.serialize.XMLAttributes;
import com.brivorio.serialize.XMLFactory;
import com.brivorio.serialize.XMLInputStream;
import com.brivorio.serialize.XMLOutputStream;
import com.brivorio.serialize.XMLSerializable;

import java.io.IOException;

/**
 *  An elliptical tube lofted along a Hermite curve from its object's
 *  origin to the target object; EHLoftRuntime builds its geometry.  It
 *  stands in the mesh of its object and has no tables of its own.
 */
public class EllipticalHermiteLoftModel extends MeshModel {
	String target;
	String material;
	String backMaterial;
	float sourceWeight = 1;
	float targetWeight = 1;
	int segmentsLong = 10;
	int segmentsAround = 12;
	float radius = 1;
	float flatten = 1;
	float texP = 1;
	float texD = 0;
	float turnUVFront;
	boolean mirrorUFront;
	boolean mirrorVFront;
	float turnUVBack;
	boolean mirrorUBack;
	boolean mirrorVBack;

	/** target is the ID of the object the loft runs to, or null. */
	public EllipticalHermiteLoftModel(ObjectModel parent, String target, String material) {
		super(parent);
		this.target = target;
		this.material = material;
	}
	public EllipticalHermiteLoftModel(XMLInputStream xstream, XMLAttributes attrs, Object parent) {
		super((XMLSerializable)parent);
		target = attrs.get("target");
		material = attrs.get("material");
		backMaterial = attrs.get("back-material");
		sourceWeight = attrs.get("source-weight", sourceWeight);
		targetWeight = attrs.get("target-weight", targetWeight);
		segmentsLong = attrs.get("segments-long", segmentsLong);
		segmentsAround = attrs.get("segments-around", segmentsAround);
		radius = attrs.get("radius", radius);
		flatten = attrs.get("flatten", flatten);
		texP = attrs.get("tex-p", texP);
		texD = attrs.get("tex-d", texD);
		turnUVFront = attrs.get("turn-uv-front", 0f);
		mirrorUFront = attrs.get("mirror-u-front", false);
		mirrorVFront = attrs.get("mirror-v-front", false);
		turnUVBack = attrs.get("turn-uv-back", 0f);
		mirrorUBack = attrs.get("mirror-u-back", false);
		mirrorVBack = attrs.get("mirror-v-back", false);
	}

	public String getMaterial() { return material; }
	public String getTarget() { return target; }

	public int getPolyCount() {
		return 2 * segmentsLong * segmentsAround;
	}

	void scaleGeometry(float f) {
		radius *= f;
		sourceWeight *= f;
		targetWeight *= f;
	}

	/**
	 *  Sets up the runtime of the loft's object.  targetRT is the runtime of
	 *  the target object; back is the material of the back half, or null.
	 */
	void initRuntime(EHLoftRuntime rt, ObjectRuntime targetRT, MaterialRuntime front, MaterialRuntime back) {
		rt.initEHLoft(targetRT, sourceWeight, targetWeight, segmentsLong, segmentsAround,
			radius, flatten, texP, texD, front);
		rt.initEHLoft2(turnUVFront, mirrorUFront, mirrorVFront, turnUVBack, mirrorUBack, mirrorVBack, back);
	}

	public void serialize(XMLOutputStream xstream) throws IOException {
		xstream.writeElement("ehloft", new Object[] {
			"target", target,
			"material", material,
			"back-material", backMaterial,
			"source-weight", new Float(sourceWeight),
			"target-weight", new Float(targetWeight),
			"segments-long", new Integer(segmentsLong),
			"segments-around", new Integer(segmentsAround),
			"radius", new Float(radius),
			"flatten", new Float(flatten),
			"tex-p", new Float(texP),
			"tex-d", new Float(texD),
			"turn-uv-front", new Float(turnUVFront),
			"mirror-u-front", String.valueOf(mirrorUFront),
			"mirror-v-front", String.valueOf(mirrorVFront),
			"turn-uv-back", new Float(turnUVBack),
			"mirror-u-back", String.valueOf(mirrorUBack),
			"mirror-v-back", String.valueOf(mirrorVBack)
		});
	}

	public static XMLFactory getFactory() {
		return new DefaultXMLFactory("ehloft", EllipticalHermiteLoftModel.class);
	}
}
