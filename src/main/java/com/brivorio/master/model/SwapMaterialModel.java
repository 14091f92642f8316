package com.brivorio.master.model;

import com.brivorio.serialize.DefaultXMLFactory;
import com.brivorio.serialize.XMLAttributes;
import com.brivorio.serialize.XMLFactory;
import com.brivorio.serialize.XMLInputStream;
import com.brivorio.serialize.XMLOutputStream;
import com.brivorio.serialize.XMLSerializable;

import java.io.IOException;

/**
 *  Shows the alternate "swap" in place of the material "material", both
 *  given by ID.  Held by a waypoint of a swap sequence, or by a material as
 *  the alternate it shows at first.
 */
public final class SwapMaterialModel implements XMLSerializable {
	XMLSerializable parent;
	String material;
	String swap;
	
	
	public SwapMaterialModel(XMLSerializable parent, String material, String swap) {
		this.parent = parent;
		this.material = material;
		this.swap = swap;
	}
	
	public SwapMaterialModel(XMLInputStream xstream, XMLAttributes attrs, Object parent) {
		this.parent = (XMLSerializable)parent;
		material = Validation.attrRequired("swap-material material", attrs.get("material"));
		swap = Validation.attrRequired("swap-material swap", attrs.get("swap"));
	}
	
	
	public String getMaterial() { return material; }
	public String getSwap() { return swap; }
	
	public void setDirty() {
		if (parent != null) {
			parent.setDirty();
		}
	}
	
	public void serialize(XMLOutputStream xstream) throws IOException {
		xstream.writeElement("swap-material", new Object[] {
			"material", material,
			"swap", swap
		});
	}
	
	public static XMLFactory getFactory() {
		return new DefaultXMLFactory("swap-material", SwapMaterialModel.class);
	}
}
