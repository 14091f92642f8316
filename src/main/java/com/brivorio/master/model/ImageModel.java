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
 *  One image of the data source with its output settings (the web model).
 *  A composite image is laid out from sub-images, the images it holds.
 */
public final class ImageModel implements XMLParent, XMLSerializable {
	ImagesModel images;
	String image;
	boolean hasAlpha;
	WebModel web;
	Vector subimages = new Vector();
	
	
	/** The image has no web model until one is made for it. */
	public ImageModel(ImagesModel images, String image) {
		this.images = images;
		this.image = image;
	}
	
	public ImageModel(XMLInputStream xstream, XMLAttributes attrs, Object parent) {
		this.images = (ImagesModel)parent;
		image = Validation.attrRequired("image image", attrs.get("image"));
		hasAlpha = attrs.get("has-alpha", false);
		// default output settings, replaced by the image's <web> element if it has one
		new WebModel(this);
		
		xstream.register(this, WebModel.getFactory());
		xstream.register(this, SubImageModel.getFactory());
	}
	
	
	public void setDirty() {
		if (images != null) {
			images.setDirty();
		}
	}
	
	public String getImage() { return image; }
	public void setImage(String image) {
		this.image = image;
		setDirty();
	}
	
	/** "true" or "false". */
	public String getHasAlpha() { return String.valueOf(hasAlpha); }
	public boolean hasAlpha() { return hasAlpha; }
	public void setHasAlpha(boolean hasAlpha) {
		this.hasAlpha = hasAlpha;
		setDirty();
	}
	
	public WebModel getWebModel() { return web; }
	
	public Vector getSubimages() { return subimages; }
	public boolean isComposite() { return subimages.size() > 0; }
	
	/** True if a composite image of the scene holds this image. */
	public boolean isInComposite() {
		if (images == null) {
			return false;
		}
		for (Enumeration i = images.getCompositeImages().elements(); i.hasMoreElements(); ) {
			ImageModel composite = (ImageModel)i.nextElement();
			for (Enumeration j = composite.subimages.elements(); j.hasMoreElements(); ) {
				if (((SubImageModel)j.nextElement()).getImage().equalsIgnoreCase(image)) {
					return true;
				}
			}
		}
		return false;
	}
	
	
	public void serialize(XMLOutputStream xstream) throws IOException {
		xstream.openElement("image", new Object[] {
			"image", image,
			"has-alpha", new Boolean(hasAlpha)
		});
		xstream.serialize(web);
		xstream.serialize(subimages);
		xstream.closeElement();
	}
	
	public void newChild(Object obj) {
		if (obj instanceof WebModel) {
			web = (WebModel)obj;
		}
		else if (obj instanceof SubImageModel) {
			subimages.addElement(obj);
		}
		else {
			Validation.unexpectedChild("image", obj);
		}
	}
	
	public static XMLFactory getFactory() {
		return new DefaultXMLFactory("image", ImageModel.class);
	}
}
