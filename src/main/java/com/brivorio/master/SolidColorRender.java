/*
 * A renderer that fills the whole given rectangle with one system color, converted to a plain
 * Color from its RGB value on each paint.
 */
package com.brivorio.master;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.SystemColor;

import org.zaval.lw.Drawable;
import org.zaval.lw.LwRender;

public class SolidColorRender extends LwRender {

	SystemColor color;

	SolidColorRender(SystemColor color) {
		super(null);
		this.color = color;
	}

	public void paint(Graphics g, int x, int y, int w, int h, Drawable c) {
		g.setColor(new Color(color.getRGB()));
		g.fillRect(x, y, w, h);
	}


}
