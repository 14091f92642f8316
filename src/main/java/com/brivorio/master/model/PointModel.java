/*
 * Keeps one integer pair of a curve channel and a link to that channel, read from and written to a
 * point element; its only route for reporting a change, setDirty, forwards to the channel.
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
 *  One point of a curve channel: level x in becomes level y out.
 */
public final class PointModel implements XMLSerializable {
	CurveChannelModel parent;
	int x;
	int y;
	
	
	public PointModel(CurveChannelModel parent, int x, int y) {
		this.parent = parent;
		this.x = x;
		this.y = y;
	}
	
	public PointModel(XMLInputStream xstream, XMLAttributes attrs, Object parent) {
		// The cast needs the parent handed in to be a curve channel; any other object throws
		// ClassCastException, while null gives a point whose setDirty does nothing.
		this.parent = (CurveChannelModel)parent;
		x = attrs.get("x", 0);
		y = attrs.get("y", 0);
	}
	
	
	public int getX() { return x; }
	public int getY() { return y; }
	
	public void setDirty() {
		if (parent != null) {
			parent.setDirty();
		}
	}
	
	public void serialize(XMLOutputStream xstream) throws IOException {
		xstream.writeElement("point", new Object[] {
			"x", new Integer(x),
			"y", new Integer(y)
		});
	}
	
	public static XMLFactory getFactory() {
		return new DefaultXMLFactory("point", PointModel.class);
	}
}
