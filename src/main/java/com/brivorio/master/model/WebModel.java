/*
 * Holds how one image is written out with the published scene: its size, scale, compression
 * choice, alpha and bit-depth handling, and the settings of each codec. Each instance belongs to
 * one ImageModel, and every setter passes the change up to that image through setDirty. An
 * instance is built either fresh for an image or from a "web" XML element, whose attributes fill
 * the plain fields and whose child elements arrive through newChild as codec settings. serialize
 * writes the same attribute names back, followed by whichever codec models exist.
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
 *  How an image is put out with the published scene: its size and scale,
 *  the compression type ("undefined", "wavelet", "jwl", "jwl2", "lossless"
 *  or "jpeg") with the settings of each codec, and how it is shown.  A
 *  width or height of 0 is not known yet.
 */
public final class WebModel implements XMLParent, XMLSerializable {
	/**
	 * Every setter reports through this field, so it must be set before any setter runs; both
	 * constructors set it.
	 */
	ImageModel parent;
	int width;
	int height;
	float scale = 1;
	String compressionType = "undefined";
	int priority;
	int filesize;
	boolean autoCompressed;
	boolean useAlpha;
	String alphaCompression = "lossless";
	int bitDepth = 32;
	boolean blur;
	boolean dither = true;
	boolean mipmap;
	
	/**
	 * The codec settings stay null until their getter is first called or a child element is read.
	 */
	WaveletCompressionModel wavelet;
	JWL2CompressionModel jwl2;
	LosslessCompressionModel lossless;
	JPEGCompressionModel jpeg;
	
	
	/** The web model becomes the image's. */
	public WebModel(ImageModel image) {
		this.parent = image;
		// Links both ways, replacing any web model the image held before.
		image.web = this;
	}
	
	public WebModel(XMLInputStream xstream, XMLAttributes attrs, Object parent) {
		// The parent handed over by the XML stream must be an ImageModel, or this cast throws
		// ClassCastException.
		this.parent = (ImageModel)parent;
		// The field's current value is passed as the fallback, so a missing attribute keeps the
		// initializer's value; a web element without width leaves it at 0, meaning not known yet.
		width = attrs.get("width", width);
		height = attrs.get("height", height);
		scale = attrs.get("scale", scale);
		compressionType = attrs.get("compression-type", compressionType);
		priority = attrs.get("priority", priority);
		filesize = attrs.get("filesize", filesize);
		autoCompressed = attrs.get("auto-compressed", autoCompressed);
		useAlpha = attrs.get("use-alpha", useAlpha);
		alphaCompression = attrs.get("alpha-compression", alphaCompression);
		bitDepth = attrs.get("bit-depth", bitDepth);
		blur = attrs.get("blur", blur);
		dither = attrs.get("dither", dither);
		mipmap = attrs.get("mipmap", mipmap);
		
		// These registrations let child codec elements be built and handed to newChild.
		xstream.register(this, WaveletCompressionModel.getFactory());
		xstream.register(this, JWL2CompressionModel.getFactory());
		xstream.register(this, LosslessCompressionModel.getFactory());
		xstream.register(this, JPEGCompressionModel.getFactory());
	}
	
	
	public void setDirty() {
		// Passes the change up to the owning image.
		parent.setDirty();
	}
	
	public int getWidth() { return width; }
	public void setWidth(int width) {
		this.width = width;
		setDirty();
	}
	public int getHeight() { return height; }
	public void setHeight(int height) {
		this.height = height;
		setDirty();
	}
	public float getScale() { return scale; }
	public void setScale(float scale) {
		this.scale = scale;
		setDirty();
	}
	public String getCompressionType() { return compressionType; }
	public void setCompressionType(String compressionType) {
		this.compressionType = compressionType;
		setDirty();
	}
	/** True once a compression type is chosen for the image. */
	public boolean isCompressed() {
		// The comparison is written as "undefined".equals(...) so a null type cannot throw:
		// "undefined" gives false and "jpeg" gives true.
		return !"undefined".equals(compressionType);
	}
	public int getPriority() { return priority; }
	/** The size in bytes of the compressed image. */
	public int getFilesize() { return filesize; }
	public void setFilesize(int filesize) {
		this.filesize = filesize;
		setDirty();
	}
	/** True if the compressor chose the compression itself. */
	public boolean isAutoCompressed() { return autoCompressed; }
	public void setAutoCompressed(boolean autoCompressed) {
		this.autoCompressed = autoCompressed;
		setDirty();
	}
	public boolean getUseAlpha() { return useAlpha; }
	public void setUseAlpha(boolean useAlpha) {
		this.useAlpha = useAlpha;
		setDirty();
	}
	public String getAlphaCompression() { return alphaCompression; }
	public int getBitDepth() { return bitDepth; }
	public void setBitDepth(int bitDepth) {
		this.bitDepth = bitDepth;
		setDirty();
	}
	public boolean getBlur() { return blur; }
	public void setBlur(boolean blur) {
		this.blur = blur;
		setDirty();
	}
	public boolean getDither() { return dither; }
	public void setDither(boolean dither) {
		this.dither = dither;
		setDirty();
	}
	public boolean getMipmap() { return mipmap; }
	public void setMipmap(boolean mipmap) {
		this.mipmap = mipmap;
		setDirty();
	}
	
	// The settings of a codec are made when first asked for.
	public WaveletCompressionModel getWaveletCompressionModel() {
		// Creating the codec model here does not call setDirty itself.
		if (wavelet == null) {
			wavelet = new WaveletCompressionModel(this);
		}
		return wavelet;
	}
	public JWL2CompressionModel getJWL2CompressionModel() {
		if (jwl2 == null) {
			jwl2 = new JWL2CompressionModel(this);
		}
		return jwl2;
	}
	public LosslessCompressionModel getLosslessCompressionModel() {
		if (lossless == null) {
			lossless = new LosslessCompressionModel(this);
		}
		return lossless;
	}
	public JPEGCompressionModel getJPEGCompressionModel() {
		if (jpeg == null) {
			jpeg = new JPEGCompressionModel(this);
		}
		return jpeg;
	}
	
	
	public void serialize(XMLOutputStream xstream) throws IOException {
		// These attribute names must stay the same as the ones read in the XML constructor, or a
		// saved model will not load back the same.
		xstream.openElement("web", new Object[] {
			"width", new Integer(width),
			"height", new Integer(height),
			"scale", new Float(scale),
			"compression-type", compressionType,
			"priority", new Integer(priority),
			"filesize", new Integer(filesize),
			"auto-compressed", new Boolean(autoCompressed),
			"use-alpha", new Boolean(useAlpha),
			"alpha-compression", alphaCompression,
			"bit-depth", new Integer(bitDepth),
			"blur", new Boolean(blur),
			"dither", new Boolean(dither),
			"mipmap", new Boolean(mipmap)
		});
		// Codec elements are written in a fixed order after the attributes.
		xstream.serialize(wavelet);
		xstream.serialize(jwl2);
		xstream.serialize(lossless);
		xstream.serialize(jpeg);
		xstream.closeElement();
	}
	
	public void newChild(Object obj) {
		if (obj instanceof WaveletCompressionModel) {
			// If a second element of the same codec appears, it replaces the first.
			wavelet = (WaveletCompressionModel)obj;
		}
		else if (obj instanceof JWL2CompressionModel) {
			jwl2 = (JWL2CompressionModel)obj;
		}
		else if (obj instanceof LosslessCompressionModel) {
			lossless = (LosslessCompressionModel)obj;
		}
		else if (obj instanceof JPEGCompressionModel) {
			jpeg = (JPEGCompressionModel)obj;
		}
		else {
			// Any other child is passed to Validation together with the element name "web".
			Validation.unexpectedChild("web", obj);
		}
	}
	
	public static XMLFactory getFactory() {
		// The element name must match the one serialize opens.
		return new DefaultXMLFactory("web", WebModel.class);
	}
}
