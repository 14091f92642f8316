package com.brivorio.master.model;

import com.brivorio.serialize.DefaultXMLFactory;
import com.brivorio.serialize.XMLAttributes;
import com.brivorio.serialize.XMLFactory;
import com.brivorio.serialize.XMLInputStream;
import com.brivorio.serialize.XMLOutputStream;
import com.brivorio.serialize.XMLParent;
import com.brivorio.serialize.XMLSerializable;

import java.io.IOException;
import java.util.Vector;

/**
 *  The points of a curve for the colours it is made for, in ascending x.
 *  Both x (the level in) and y (the level out) run from 0 to 255.
 */
public final class CurveChannelModel implements XMLParent, XMLSerializable {
	CurveSmoothModel parent;
	boolean red;
	boolean green;
	boolean blue;
	Vector point = new Vector();
	
	
	public CurveChannelModel(CurveSmoothModel parent, boolean red, boolean green, boolean blue) {
		this.parent = parent;
		this.red = red;
		this.green = green;
		this.blue = blue;
	}
	
	public CurveChannelModel(XMLInputStream xstream, XMLAttributes attrs, Object parent) {
		this.parent = (CurveSmoothModel)parent;
		red = attrs.get("red", false);
		green = attrs.get("green", false);
		blue = attrs.get("blue", false);
		
		xstream.register(this, PointModel.getFactory());
	}
	
	
	public Vector getPoint() { return point; }
	
	public void setDirty() {
		if (parent != null) {
			parent.setDirty();
		}
	}
	
	/**
	 *  Fills the 256-entry table of this channel.  No point leaves the levels
	 *  unchanged, a single point makes all levels its y.
	 */
	void plot(int[] lut) {
		int n = point.size();
		if (n == 0) {
			plotColorCurveLUT(new int[] { 0, 255 }, new int[] { 0, 255 }, lut);
			return;
		}
		int[] xs = new int[n];
		int[] ys = new int[n];
		for (int i = 0; i < n; i++) {
			PointModel p = (PointModel)point.elementAt(i);
			xs[i] = p.getX();
			ys[i] = p.getY();
		}
		plotColorCurveLUT(xs, ys, lut);
	}
	
	/**
	 *  Fills the table with the natural cubic spline through the points,
	 *  given in ascending x, rounded and kept within 0..255.  Levels before
	 *  the first point and after the last take its y; two points give a
	 *  straight line.
	 */
	public static void plotColorCurveLUT(int[] xs, int[] ys, int[] lut) {
		int n = xs.length;
		// Second derivatives at the points, 0 at both ends.
		double[] m = new double[n];
		if (n > 2) {
			double[] c = new double[n];
			double[] d = new double[n];
			for (int i = 1; i < n - 1; i++) {
				double h0 = Math.max(1, xs[i] - xs[i-1]);
				double h1 = Math.max(1, xs[i+1] - xs[i]);
				double r = 6 * ((ys[i+1] - ys[i]) / h1 - (ys[i] - ys[i-1]) / h0);
				double diag = 2 * (h0 + h1) - h0 * c[i-1];
				c[i] = h1 / diag;
				d[i] = (r - h0 * d[i-1]) / diag;
			}
			for (int i = n - 2; i > 0; i--) {
				m[i] = d[i] - c[i] * m[i+1];
			}
		}
		
		int k = 0;
		for (int x = 0; x < lut.length; x++) {
			double y;
			if (n == 1 || x <= xs[0]) {
				y = ys[0];
			}
			else if (x >= xs[n-1]) {
				y = ys[n-1];
			}
			else {
				while (x > xs[k+1]) {
					k++;
				}
				double h = xs[k+1] - xs[k];
				double a = (xs[k+1] - x) / h;
				double b = (x - xs[k]) / h;
				y = a * ys[k] + b * ys[k+1]
					+ ((a * a * a - a) * m[k] + (b * b * b - b) * m[k+1]) * h * h / 6;
			}
			lut[x] = Math.max(0, Math.min(255, (int)Math.round(y)));
		}
	}
	
	
	public void serialize(XMLOutputStream xstream) throws IOException {
		xstream.openElement("channel", new Object[] {
			"red", new Boolean(red),
			"green", new Boolean(green),
			"blue", new Boolean(blue)
		});
		xstream.serialize(point);
		xstream.closeElement();
	}
	
	public void newChild(Object obj) {
		if (obj instanceof PointModel) {
			point.addElement(obj);
		}
		else {
			Validation.unexpectedChild("channel", obj);
		}
	}
	
	public static XMLFactory getFactory() {
		return new DefaultXMLFactory("channel", CurveChannelModel.class);
	}
}
