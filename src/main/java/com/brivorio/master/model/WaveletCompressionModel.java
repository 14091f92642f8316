/*
 * Holds the wavelet codec settings of one image, read from and written to the attributes of a
 * wavelet element, with an optional region-of-interest list as its one child. Every setter stores
 * its value and then marks the owning web model dirty. The region list comes either from a parsed
 * child or is made on first request by getROIsModel.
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

/**
 *  Settings of the wavelet codec for one image.  The compressor writes back
 *  what it found (compression factors, bits per pixel); a quality of NaN
 *  means none was aimed at.  The number of channels is "1", "1.5" or "3".
 */
public final class WaveletCompressionModel implements XMLParent, XMLSerializable {
	WebModel parent;
	/**
	 * NaN is the fallback passed to attrs.get, so a file without a quality attribute reads as no
	 * target quality.
	 */
	float quality = Float.NaN;
	float compression = 1;
	float colorCompression = 0.2f;
	float bpp;
	String nChannels = "3";
	String bitAllocVersion = "1";
	float bitAllocPower0;
	float bitAllocPower1;
	boolean excludeROI;
	boolean noiseReduction;
	boolean sharpen;
	float roiQuality = 100;
	ROIsModel rois;
	
	
	public WaveletCompressionModel(WebModel parent) {
		this.parent = parent;
	}
	
	/**
	 * Each attribute is read with the field's initial value as the fallback, so a missing
	 * attribute keeps the default declared above.
	 */
	public WaveletCompressionModel(XMLInputStream xstream, XMLAttributes attrs, Object parent) {
		this.parent = (WebModel)parent;
		quality = attrs.get("quality", quality);
		compression = attrs.get("compression", compression);
		colorCompression = attrs.get("color-compression", colorCompression);
		bpp = attrs.get("bpp", bpp);
		nChannels = attrs.get("n-channels", nChannels);
		bitAllocVersion = attrs.get("bit-alloc-version", bitAllocVersion);
		bitAllocPower0 = attrs.get("bit-alloc-power0", bitAllocPower0);
		bitAllocPower1 = attrs.get("bit-alloc-power1", bitAllocPower1);
		excludeROI = attrs.get("exclude-roi", excludeROI);
		noiseReduction = attrs.get("noise-reduction", noiseReduction);
		sharpen = attrs.get("sharpen", sharpen);
		roiQuality = attrs.get("roi-quality", roiQuality);
		
		// Registered so that a nested element matched by the ROIsModel factory is built and then
		// delivered to newChild.
		xstream.register(this, ROIsModel.getFactory());
	}
	
	
	/**
	 * Forwards to the owning web model; every setter calls this after storing its value.
	 */
	public void setDirty() {
		parent.setDirty();
	}
	
	public float getQuality() { return quality; }
	public void setQuality(float quality) {
		this.quality = quality;
		setDirty();
	}
	public float getCompression() { return compression; }
	public void setCompression(float compression) {
		this.compression = compression;
		setDirty();
	}
	public float getColorCompression() { return colorCompression; }
	public void setColorCompression(float colorCompression) {
		this.colorCompression = colorCompression;
		setDirty();
	}
	public float getBPP() { return bpp; }
	public void setBPP(float bpp) {
		this.bpp = bpp;
		setDirty();
	}
	public String getNChannels() { return nChannels; }
	public void setNChannels(String nChannels) {
		this.nChannels = nChannels;
		setDirty();
	}
	/**
	 * Has no setter, so it changes only through the bit-alloc-version attribute when a file is
	 * read.
	 */
	public String getBitAllocVersion() { return bitAllocVersion; }
	public float getBitAllocPower0() { return bitAllocPower0; }
	public void setBitAllocPower0(float bitAllocPower0) {
		this.bitAllocPower0 = bitAllocPower0;
		setDirty();
	}
	public float getBitAllocPower1() { return bitAllocPower1; }
	public void setBitAllocPower1(float bitAllocPower1) {
		this.bitAllocPower1 = bitAllocPower1;
		setDirty();
	}
	public boolean getExcludeROI() { return excludeROI; }
	public boolean getNoiseReduction() { return noiseReduction; }
	public boolean getSharpen() { return sharpen; }
	public float getROIQuality() { return roiQuality; }
	
	/**
	 * Created on first request with this model as its owner, so every later call returns the same
	 * list.
	 */
	public ROIsModel getROIsModel() {
		if (rois == null) {
			rois = new ROIsModel(this);
		}
		return rois;
	}
	
	
	/**
	 * The attribute names match those read in the constructor, so a saved file reads back to the
	 * same settings.
	 */
	public void serialize(XMLOutputStream xstream) throws IOException {
		xstream.openElement("wavelet", new Object[] {
			"quality", new Float(quality),
			"compression", new Float(compression),
			"color-compression", new Float(colorCompression),
			"bpp", new Float(bpp),
			"n-channels", nChannels,
			"bit-alloc-version", bitAllocVersion,
			"bit-alloc-power0", new Float(bitAllocPower0),
			"bit-alloc-power1", new Float(bitAllocPower1),
			"exclude-roi", new Boolean(excludeROI),
			"noise-reduction", new Boolean(noiseReduction),
			"sharpen", new Boolean(sharpen),
			"roi-quality", new Float(roiQuality)
		});
		xstream.serialize(rois);
		xstream.closeElement();
	}
	
	/**
	 * A later ROIsModel child replaces an earlier one; any other child is reported and dropped.
	 */
	public void newChild(Object obj) {
		if (obj instanceof ROIsModel) {
			rois = (ROIsModel)obj;
		}
		else {
			Validation.unexpectedChild("wavelet", obj);
		}
	}
	
	public static XMLFactory getFactory() {
		return new DefaultXMLFactory("wavelet", WaveletCompressionModel.class);
	}
}
