/*
 * A text render that draws its label next to a small square, filled with a color parsed from a
 * hexadecimal RGB string and outlined in black. calcPreferredSize records the text width that
 * paint later uses to split the area between text and square, so paint depends on the preferred
 * size having been computed first. makeCanvas wraps a swatch in a transparent canvas so it can be
 * used as a component.
 */
package com.brivorio.ui.lightweight;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;

import org.zaval.lw.Drawable;
import org.zaval.lw.LwCanvas;
import org.zaval.lw.LwComponent;
import org.zaval.lw.LwTextRender;

public class ColorSwatch extends LwTextRender {
	public static final int
		SWATCH_RIGHT = 0,
		SWATCH_LEFT = 1;
			
	public static final Font FONT = new Font("Monospaced", Font.PLAIN, 12);
	Color swatchColor;
	int textWidth;
	int align = SWATCH_RIGHT;

	ColorSwatch(String color){
		this(color, color, SWATCH_RIGHT);
	}

	ColorSwatch(String color, int hAlign){
		this(color, color, hAlign);
	}

	// color is a hexadecimal RGB string, or null for no fill
	ColorSwatch(String text, String color, int hAlign){
		super(text == null ? "-" : text);
		align = hAlign;
		setFont(FONT);
		// For example "ff0000" parses to 0xff0000, which is pure red; a string that is not hex
		// throws NumberFormatException.
		swatchColor = color == null ? null : new Color(Integer.parseInt(color, 16));
	}

	protected Dimension calcPreferredSize(){
		Dimension ps = super.calcPreferredSize();
		textWidth = ps.width;
		// Adds the square plus 8 pixels of spacing to the text width.
		ps.width += swatchSize + 8;
		if(ps.height < swatchSize)
			ps.height = swatchSize;
		return ps;
	}

	public void paint(Graphics g, int x, int y, int w, int h, Drawable drawable){
		// With SWATCH_LEFT the text is pushed to the right end and the square is centered in the
		// space before it. With SWATCH_RIGHT the text starts at x and the square is centered in
		// the rest; for example w 60, text 40, square 10 gives a square at x + 45.
		int colorL = align == SWATCH_LEFT ? 1 : 0;
		int colorR = 1 - colorL;
		super.paint(g, x + (w - textWidth) * colorL, y, textWidth, h, drawable);
		int xx = x + textWidth * colorR + (w - textWidth - swatchSize) / 2;
		int yy = y + (h - swatchSize) / 2;
		if(swatchColor != null){
			g.setColor(swatchColor);
			g.fillRect(xx, yy, swatchSize, swatchSize);
		}
		g.setColor(Color.black);
		g.drawRect(xx, yy, swatchSize, swatchSize);
	}

	public static LwComponent makeCanvas(String color){
		LwCanvas canvas = new LwCanvas();
		canvas.setOpaque(false);
		canvas.getViewMan(true).setView(new ColorSwatch(color));
		return canvas;
	}

	private static int swatchSize = 10;
}
