/*
 * Keeps the scene's list of per-image output settings and the compression defaults, read from and
 * written to an images element. Lookups go by name without regard to case and return the first
 * match in list order. getOrCreateImage and getWebModel add a missing image with default web
 * settings, while addImage, merge and reading through newChild append. Composite images can be
 * listed or removed, and removal can also drop their bytes from the master model's data source.
 * The four default setters and the add, remove and merge methods end in setDirty, which passes to
 * the master model when there is one.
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
import java.util.Enumeration;
import java.util.Vector;

/**
 *  The images of the scene with their output settings, and the defaults the
 *  compressor applies to images whose compression is "undefined".  Image
 *  names are those of the data source, compared without regard to case.
 */
public final class ImagesModel implements XMLParent, XMLSerializable {
	MasterModel master;
	Vector images = new Vector();
	
	/**
	 * Each default is read from the attribute of the same name on the images element, keeping the
	 * value given here when that attribute is absent, and serialize writes all of them back.
	 */
	float defaultHDTextureSize = 24;
	float defaultJPEGQualityLFM = 80;
	boolean defaultJPEGSubsamplingLFM = true;
	float defaultQualityAutoRescale = 100;
	float defaultQualityLossless = 100;
	float defaultQualityWavelet = 90;
	boolean defaultRecompressGIF;
	boolean defaultRecompressJPEG;
	boolean defaultUseLossless = true;
	
	// Set directly by the texture splitter for image loops.
	public float default_JWL_quality = 90;
	public int default_JWL_quantization = 64;
	
	
	public ImagesModel(MasterModel parent) {
		this.master = parent;
	}
	
	public ImagesModel(XMLInputStream xstream, XMLAttributes attrs, Object parent) {
		this.master = (MasterModel)parent;
		defaultHDTextureSize = attrs.get("default-hd-texture-size", defaultHDTextureSize);
		defaultJPEGQualityLFM = attrs.get("default-jpeg-quality-lfm", defaultJPEGQualityLFM);
		defaultJPEGSubsamplingLFM = attrs.get("default-jpeg-subsampling-lfm", defaultJPEGSubsamplingLFM);
		defaultQualityAutoRescale = attrs.get("default-quality-auto-rescale", defaultQualityAutoRescale);
		defaultQualityLossless = attrs.get("default-quality-lossless", defaultQualityLossless);
		defaultQualityWavelet = attrs.get("default-quality-wavelet", defaultQualityWavelet);
		defaultRecompressGIF = attrs.get("default-recompress-gif", defaultRecompressGIF);
		defaultRecompressJPEG = attrs.get("default-recompress-jpeg", defaultRecompressJPEG);
		defaultUseLossless = attrs.get("default-use-lossless", defaultUseLossless);
		default_JWL_quality = attrs.get("default-jwl-quality", default_JWL_quality);
		default_JWL_quantization = attrs.get("default-jwl-quantization", default_JWL_quantization);
		
		xstream.register(this, ImageModel.getFactory());
	}
	
	
	public MasterModel getParent() { return master; }
	
	public void setDirty() {
		if (master != null) {
			master.setDirty();
		}
	}
	
	public Vector getImages() { return images; }
	
	public ImageModel getImage(String name) {
		// A null name or no match gives null; of two images whose names differ only in case, the
		// earlier one in the list is the one returned.
		if (name == null) {
			return null;
		}
		for (Enumeration i = images.elements(); i.hasMoreElements(); ) {
			ImageModel im = (ImageModel)i.nextElement();
			if (name.equalsIgnoreCase(im.getImage())) {
				return im;
			}
		}
		return null;
	}
	
	/**
	 *  An image made here has default output settings.
	 */
	public ImageModel getOrCreateImage(String name) {
		ImageModel im = getImage(name);
		if (im == null) {
			im = new ImageModel(this, name);
			// The WebModel is built for its effect on im; the object is not kept here.
			new WebModel(im);
			addImage(im);
		}
		return im;
	}
	
	public WebModel getWebModel(String name) {
		// Asking for the settings of an unknown name adds an image for it and marks the model
		// dirty.
		return getOrCreateImage(name).getWebModel();
	}
	
	public void addImage(ImageModel im) {
		// Setting the parent first makes the image's own setDirty calls reach this list. Unlike
		// merge, no check for an existing name is made.
		im.images = this;
		images.addElement(im);
		setDirty();
	}
	
	/** The images that are laid out from sub-images. */
	public Vector getCompositeImages() {
		// A fresh vector each call, in list order, so callers may change the image list while
		// walking it.
		Vector v = new Vector();
		for (Enumeration i = images.elements(); i.hasMoreElements(); ) {
			ImageModel im = (ImageModel)i.nextElement();
			if (im.isComposite()) {
				v.addElement(im);
			}
		}
		return v;
	}
	
	/**
	 *  Removes the composite images; with dropData their bytes leave the
	 *  data source too.
	 */
	public void removeCompositeImages(boolean dropData) {
		// Walks the snapshot from getCompositeImages, so removing from images does not disturb the
		// enumeration. Without a master, or with dropData false, the bytes stay in the data
		// source.
		for (Enumeration i = getCompositeImages().elements(); i.hasMoreElements(); ) {
			ImageModel im = (ImageModel)i.nextElement();
			images.removeElement(im);
			if (dropData && master != null) {
				master.getDataSource().dropBytes(im.getImage());
			}
		}
		// Marks the model dirty even when no composite image was found.
		setDirty();
	}
	
	/**
	 *  Images whose name this list lacks are appended; the defaults stay
	 *  this model's.
	 */
	public void merge(ImagesModel toMerge) {
		if (toMerge == null) {
			return;
		}
		for (Enumeration i = toMerge.images.elements(); i.hasMoreElements(); ) {
			ImageModel im = (ImageModel)i.nextElement();
			// The check runs against the growing list, so of two images in toMerge whose names
			// differ only in case, only the first is added.
			if (getImage(im.getImage()) == null) {
				// The image object is taken over, not copied: its images field points here
				// afterwards, while toMerge's list still holds it.
				im.images = this;
				images.addElement(im);
			}
		}
		setDirty();
	}
	
	public float getDefaultHDTextureSize() { return defaultHDTextureSize; }
	public float getDefaultJPEGQualityLFM() { return defaultJPEGQualityLFM; }
	public boolean getDefaultJPEGSubsamplingLFM() { return defaultJPEGSubsamplingLFM; }
	public float getDefaultJWLQuality() { return default_JWL_quality; }
	public int getDefaultJWLQuantization() { return default_JWL_quantization; }
	/** Below 100, textures are rescaled as far as this quality allows. */
	public float getDefaultQualityAutoRescale() { return defaultQualityAutoRescale; }
	/** At 100, lossless compression keeps the exact palette. */
	public float getDefaultQualityLossless() { return defaultQualityLossless; }
	public float getDefaultQualityWavelet() { return defaultQualityWavelet; }
	public boolean getDefaultRecompressGIF() { return defaultRecompressGIF; }
	public boolean getDefaultRecompressJPEG() { return defaultRecompressJPEG; }
	public boolean getDefaultUseLossless() { return defaultUseLossless; }
	public void setDefaultQualityAutoRescale(float q) { defaultQualityAutoRescale = q; setDirty(); }
	public void setDefaultQualityLossless(float q) { defaultQualityLossless = q; setDirty(); }
	public void setDefaultQualityWavelet(float q) { defaultQualityWavelet = q; setDirty(); }
	public void setDefaultUseLossless(boolean b) { defaultUseLossless = b; setDirty(); }
	
	
	public void serialize(XMLOutputStream xstream) throws IOException {
		xstream.openElement("images", new Object[] {
			"default-hd-texture-size", new Float(defaultHDTextureSize),
			"default-jpeg-quality-lfm", new Float(defaultJPEGQualityLFM),
			"default-jpeg-subsampling-lfm", new Boolean(defaultJPEGSubsamplingLFM),
			"default-quality-auto-rescale", new Float(defaultQualityAutoRescale),
			"default-quality-lossless", new Float(defaultQualityLossless),
			"default-quality-wavelet", new Float(defaultQualityWavelet),
			"default-recompress-gif", new Boolean(defaultRecompressGIF),
			"default-recompress-jpeg", new Boolean(defaultRecompressJPEG),
			"default-use-lossless", new Boolean(defaultUseLossless),
			"default-jwl-quality", new Float(default_JWL_quality),
			"default-jwl-quantization", new Integer(default_JWL_quantization)
		});
		xstream.serialize(images);
		xstream.closeElement();
	}
	
	public void newChild(Object obj) {
		if (obj instanceof ImageModel) {
			// Images read from XML are appended without a duplicate-name check and without
			// setDirty.
			images.addElement(obj);
		}
		else {
			Validation.unexpectedChild("images", obj);
		}
	}
	
	public static XMLFactory getFactory() {
		return new DefaultXMLFactory("images", ImagesModel.class);
	}
}
