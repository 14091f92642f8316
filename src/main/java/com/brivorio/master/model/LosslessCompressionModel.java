package com.brivorio.master.model;

import com.brivorio.serialize.DefaultXMLFactory;
import com.brivorio.serialize.XMLAttributes;
import com.brivorio.serialize.XMLFactory;
import com.brivorio.serialize.XMLInputStream;
import com.brivorio.serialize.XMLOutputStream;
import com.brivorio.serialize.XMLSerializable;

import java.io.IOException;

/**
 *  Settings of the lossless (palette) codec for one image; the palette
 *  size is chosen by the compressor, which also writes back what the
 *  encoder used.
 */
public final class LosslessCompressionModel implements XMLSerializable {
	WebModel parent;
	float quality = 100;
	float bpp;
	int codepage;
	int filesize;
	int kh = 1;
	int kw = 1;
	int palette;
	
	
	public LosslessCompressionModel(WebModel parent) {
		this.parent = parent;
	}
	
	public LosslessCompressionModel(XMLInputStream xstream, XMLAttributes attrs, Object parent) {
		this.parent = (WebModel)parent;
		quality = attrs.get("quality", quality);
		bpp = attrs.get("bpp", bpp);
		codepage = attrs.get("codepage", codepage);
		filesize = attrs.get("filesize", filesize);
		kh = attrs.get("kh", kh);
		kw = attrs.get("kw", kw);
		palette = attrs.get("palette", palette);
	}
	
	
	public void setDirty() {
		parent.setDirty();
	}
	
	public float getQuality() { return quality; }
	public void setQuality(float quality) {
		this.quality = quality;
		setDirty();
	}
	public void setBPP(float bpp) {
		this.bpp = bpp;
		setDirty();
	}
	public void setCodepage(int codepage) {
		this.codepage = codepage;
		setDirty();
	}
	public void setFilesize(int filesize) {
		this.filesize = filesize;
		setDirty();
	}
	public void setKH(int kh) {
		this.kh = kh;
		setDirty();
	}
	public void setKW(int kw) {
		this.kw = kw;
		setDirty();
	}
	/** The number of palette colours. */
	public int getPalette() { return palette; }
	public void setPalette(int palette) {
		this.palette = palette;
		setDirty();
	}
	
	public void serialize(XMLOutputStream xstream) throws IOException {
		xstream.writeElement("lossless", new Object[] {
			"quality", new Float(quality),
			"bpp", new Float(bpp),
			"codepage", new Integer(codepage),
			"filesize", new Integer(filesize),
			"kh", new Integer(kh),
			"kw", new Integer(kw),
			"palette", new Integer(palette)
		});
	}
	
	public static XMLFactory getFactory() {
		return new DefaultXMLFactory("lossless", LosslessCompressionModel.class);
	}
}
