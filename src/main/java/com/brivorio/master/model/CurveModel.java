package com.brivorio.master.model;

import com.brivorio.serialize.XMLSerializable;

/**
 *  A colour curve that filters a material: each level of each colour
 *  channel is mapped to another.  Held by a material or by a filter
 *  material of a waypoint.
 */
public abstract class CurveModel implements XMLSerializable {
	XMLSerializable parent;
	
	
	/** The model that holds this curve, told when the curve changes. */
	public void setParent(XMLSerializable parent) {
		this.parent = parent;
	}
	
	public void setDirty() {
		if (parent != null) {
			parent.setDirty();
		}
	}
	
	/**
	 *  Returns 256 entries, one per level: entry i holds as 0xRRGGBB the red,
	 *  green and blue levels that level i of each channel becomes.  This is
	 *  the palette that MaterialRuntime.setPalette takes.
	 */
	public abstract int[] getColorTable();
}
