/*
 * Holds the settings of the JWL2 codec for one image, made with defaults or read from a jwl2
 * element. Each absent attribute keeps the default set on its field. The settings are written back
 * as the same attributes followed by the regions of interest. Those regions are one optional
 * ROIsModel child, taken from XML through newChild or made on first request by getROIsModel.
 * Setters pass each change up through setDirty to the owning web settings.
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
 *  Settings of the JWL2 codec for one image: a JPEG base of the low
 *  resolution quality with wavelet detail.  Wavelet noise is "none",
 *  WAVELET_NOISE_ADD or WAVELET_NOISE_ONLY, the last with its own
 *  quantizer step.
 */
public final class JWL2CompressionModel implements XMLParent, XMLSerializable {
	public static final String WAVELET_NOISE_ADD = "add";
	public static final String WAVELET_NOISE_ONLY = "only";
	
	WebModel parent;
	/**
	 * NaN stays in place until setQuality or a quality attribute gives a value.
	 */
	float quality = Float.NaN;
	float compression = 1;
	float colorCompression = 0.2f;
	float bpp;
	/**
	 * The channel count and allocation version are kept as strings and written back unchanged.
	 */
	String nChannels = "1.5";
	String bitAllocVersion = "1";
	float bitAllocPower0;
	float bitAllocPower1;
	float lowResQuality = 95;
	boolean colorCorrection;
	boolean alphaGridEncoding;
	int alphaQuantizerStep = 1;
	float sharpenCoef;
	/**
	 * One of "none" or the two constants above; the reader stores the attribute text as given.
	 */
	String waveletNoise = "none";
	int waveletNoiseQuantizerStep = 1;
	float roiQuality = 100;
	ROIsModel rois;
	
	
	public JWL2CompressionModel(WebModel parent) {
		this.parent = parent;
	}
	
	public JWL2CompressionModel(XMLInputStream xstream, XMLAttributes attrs, Object parent) {
		this.parent = (WebModel)parent;
		quality = attrs.get("quality", quality);
		compression = attrs.get("compression", compression);
		colorCompression = attrs.get("color-compression", colorCompression);
		bpp = attrs.get("bpp", bpp);
		nChannels = attrs.get("n-channels", nChannels);
		bitAllocVersion = attrs.get("bit-alloc-version", bitAllocVersion);
		bitAllocPower0 = attrs.get("bit-alloc-power0", bitAllocPower0);
		bitAllocPower1 = attrs.get("bit-alloc-power1", bitAllocPower1);
		lowResQuality = attrs.get("low-res-quality", lowResQuality);
		colorCorrection = attrs.get("color-correction", colorCorrection);
		alphaGridEncoding = attrs.get("alpha-grid-encoding", alphaGridEncoding);
		alphaQuantizerStep = attrs.get("alpha-quantizer-step", alphaQuantizerStep);
		sharpenCoef = attrs.get("sharpen-coef", sharpenCoef);
		waveletNoise = attrs.get("wavelet-noise", waveletNoise);
		waveletNoiseQuantizerStep = attrs.get("wavelet-noise-quantizer-step", waveletNoiseQuantizerStep);
		roiQuality = attrs.get("roi-quality", roiQuality);
		
		// Registering the ROIs factory lets a nested rois element come back through newChild.
		xstream.register(this, ROIsModel.getFactory());
	}
	
	
	public void setDirty() {
		// Requires a parent: every setter here passes its change up through it to the owning web
		// settings.
		parent.setDirty();
	}
	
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
	public void setBPP(float bpp) {
		this.bpp = bpp;
		setDirty();
	}
	/**
	 * Getters return the fields directly; quality and bpp have setters but no getters in this
	 * class.
	 */
	public String getNChannels() { return nChannels; }
	public void setNChannels(String nChannels) {
		this.nChannels = nChannels;
		setDirty();
	}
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
	public float getLowResQuality() { return lowResQuality; }
	public boolean getColorCorrection() { return colorCorrection; }
	public boolean getAlphaGridEncoding() { return alphaGridEncoding; }
	public int getAlphaQuantizerStep() { return alphaQuantizerStep; }
	public float getSharpenCoef() { return sharpenCoef; }
	public String getWaveletNoise() { return waveletNoise; }
	public int getWaveletNoiseQuantizerStep() { return waveletNoiseQuantizerStep; }
	public float getROIQuality() { return roiQuality; }
	
	public ROIsModel getROIsModel() {
		// Made on first request and then kept, so later calls and serialize see the same regions.
		if (rois == null) {
			rois = new ROIsModel(this);
		}
		return rois;
	}
	
	
	public void serialize(XMLOutputStream xstream) throws IOException {
		xstream.openElement("jwl2", new Object[] {
			"quality", new Float(quality),
			"compression", new Float(compression),
			"color-compression", new Float(colorCompression),
			"bpp", new Float(bpp),
			"n-channels", nChannels,
			"bit-alloc-version", bitAllocVersion,
			"bit-alloc-power0", new Float(bitAllocPower0),
			"bit-alloc-power1", new Float(bitAllocPower1),
			"low-res-quality", new Float(lowResQuality),
			"color-correction", new Boolean(colorCorrection),
			"alpha-grid-encoding", new Boolean(alphaGridEncoding),
			"alpha-quantizer-step", new Integer(alphaQuantizerStep),
			"sharpen-coef", new Float(sharpenCoef),
			"wavelet-noise", waveletNoise,
			"wavelet-noise-quantizer-step", new Integer(waveletNoiseQuantizerStep),
			"roi-quality", new Float(roiQuality)
		});
		// The regions go after the attributes, inside the jwl2 element, and are whatever
		// getROIsModel or newChild last set.
		xstream.serialize(rois);
		xstream.closeElement();
	}
	
	public void newChild(Object obj) {
		if (obj instanceof ROIsModel) {
			// A second rois element replaces the first rather than adding to it.
			rois = (ROIsModel)obj;
		}
		else {
			Validation.unexpectedChild("jwl2", obj);
		}
	}
	
	public static XMLFactory getFactory() {
		return new DefaultXMLFactory("jwl2", JWL2CompressionModel.class);
	}
}
