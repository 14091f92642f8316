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
 *  A curve drawn smoothly through points, one channel of points for each
 *  colour.  Colours may share one channel; a missing channel leaves its
 *  colour unchanged.
 */
public final class CurveSmoothModel extends CurveModel implements XMLParent {
	CurveChannelModel red;
	CurveChannelModel green;
	CurveChannelModel blue;
	
	
	/**
	 *  A copy of the curve, with channels shared as in the curve; a null
	 *  curve gives a curve that changes nothing.
	 */
	public CurveSmoothModel(CurveModel curve) {
		if (curve instanceof CurveSmoothModel) {
			CurveSmoothModel c = (CurveSmoothModel)curve;
			red = copy(c.red);
			green = c.green == c.red ? red : copy(c.green);
			blue = c.blue == c.red ? red : c.blue == c.green ? green : copy(c.blue);
		}
	}
	
	public CurveSmoothModel(XMLInputStream xstream, XMLAttributes attrs, Object parent) {
		this.parent = (XMLSerializable)parent;
		
		xstream.register(this, CurveChannelModel.getFactory());
	}
	
	private CurveChannelModel copy(CurveChannelModel channel) {
		if (channel == null) {
			return null;
		}
		CurveChannelModel c = new CurveChannelModel(this, channel.red, channel.green, channel.blue);
		for (int i = 0; i < channel.point.size(); i++) {
			PointModel p = (PointModel)channel.point.elementAt(i);
			c.point.addElement(new PointModel(c, p.getX(), p.getY()));
		}
		return c;
	}
	
	
	public CurveChannelModel getRedCurveChannel() { return red; }
	public CurveChannelModel getGreenCurveChannel() { return green; }
	public CurveChannelModel getBlueCurveChannel() { return blue; }
	
	/**
	 *  The channel replaces the channels of the colours it is made for.
	 */
	public void setCurveChannel(CurveChannelModel channel) {
		putChannel(channel);
		setDirty();
	}
	
	private void putChannel(CurveChannelModel channel) {
		if (channel.red) red = channel;
		if (channel.green) green = channel;
		if (channel.blue) blue = channel;
		// A channel now names exactly the colours that use it.
		CurveChannelModel[] all = { red, green, blue };
		for (int i = 0; i < all.length; i++) {
			if (all[i] != null) {
				all[i].red = red == all[i];
				all[i].green = green == all[i];
				all[i].blue = blue == all[i];
			}
		}
	}
	
	public int[] getColorTable() {
		int[] r = lut(red), g = lut(green), b = lut(blue);
		int[] table = new int[256];
		for (int i = 0; i < 256; i++) {
			table[i] = (r[i] << 16) | (g[i] << 8) | b[i];
		}
		return table;
	}
	
	private static int[] lut(CurveChannelModel channel) {
		int[] lut = new int[256];
		if (channel == null) {
			CurveChannelModel.plotColorCurveLUT(new int[] { 0, 255 }, new int[] { 0, 255 }, lut);
		}
		else {
			channel.plot(lut);
		}
		return lut;
	}
	
	
	public void serialize(XMLOutputStream xstream) throws IOException {
		xstream.openElement("curve", null);
		xstream.serialize(red);
		if (green != red) {
			xstream.serialize(green);
		}
		if (blue != red && blue != green) {
			xstream.serialize(blue);
		}
		xstream.closeElement();
	}
	
	public void newChild(Object obj) {
		if (obj instanceof CurveChannelModel) {
			putChannel((CurveChannelModel)obj);
		}
		else {
			Validation.unexpectedChild("curve", obj);
		}
	}
	
	public static XMLFactory getFactory() {
		return new DefaultXMLFactory("curve", CurveSmoothModel.class);
	}
}
