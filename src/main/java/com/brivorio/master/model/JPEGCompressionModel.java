/*
 * Holds one image's JPEG quality, subsampling and noise-reduction flag. The object is made with
 * defaults or from a jpeg element whose absent attributes keep those defaults, and it is written
 * back as the same attributes.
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
 *  Settings of the JPEG codec for one image: quality 0..100 and the chroma
 *  subsampling, "444" (none) or "411".
 */
public final class JPEGCompressionModel implements XMLSerializable {
	WebModel parent;
	float quality = 80;
	String subsampling = "444";
	boolean noiseReduction;
	
	
	public JPEGCompressionModel(WebModel parent) {
		this.parent = parent;
	}
	
	public JPEGCompressionModel(XMLInputStream xstream, XMLAttributes attrs, Object parent) {
		this.parent = (WebModel)parent;
		quality = attrs.get("quality", quality);
		subsampling = attrs.get("subsampling", subsampling);
		noiseReduction = attrs.get("noise-reduction", noiseReduction);
	}
	
	
	public void setDirty() {
		// Requires a parent: setQuality passes every change up through it to the owning web
		// settings.
		parent.setDirty();
	}
	
	public float getQuality() { return quality; }
	public void setQuality(float quality) {
		this.quality = quality;
		setDirty();
	}
	public String getSubsampling() { return subsampling; }
	/**
	 * Subsampling and noise reduction have no setters in this class; reading a jpeg element sets
	 * them.
	 */
	public boolean getNoiseReduction() { return noiseReduction; }
	
	public void serialize(XMLOutputStream xstream) throws IOException {
		xstream.writeElement("jpeg", new Object[] {
			"quality", new Float(quality),
			"subsampling", subsampling,
			"noise-reduction", new Boolean(noiseReduction)
		});
	}
	
	public static XMLFactory getFactory() {
		return new DefaultXMLFactory("jpeg", JPEGCompressionModel.class);
	}
}
