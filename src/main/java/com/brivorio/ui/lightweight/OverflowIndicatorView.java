/*
 * A view that marks each edge of a container past which its children's bounds extend. Each marker
 * is a 3-pixel strip in the button background color with a black and gray zigzag along it. Every
 * paint recomputes the extent of all children relative to the container origin and compares it
 * with the container size, so the markers follow the current layout with no extra bookkeeping.
 */
package com.brivorio.ui.lightweight;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

import org.zaval.lw.Drawable;
import org.zaval.lw.Layoutable;
import org.zaval.lw.LwContainer;
import org.zaval.lw.LwView;

public class OverflowIndicatorView extends LwView {
	LwContainer container;
	Rectangle bounds = new Rectangle();

	public OverflowIndicatorView(LwContainer container) {
		super(1);
		this.container = container;
	}

	protected void drawLeftMarker(Graphics g, int x1, int y1, int x2, int y2){
		g.setColor(KLwButton.bgColor);
		g.fillRect(x1, y1, 3, y2 - y1);
		// Each 6-pixel step draws one zigzag tooth; stopping while y < y2 - 5 keeps the last tooth
		// ending at or before y2.
		for(int y = y1; y < y2 - 5; y += 6){
			g.setColor(Color.black);
			g.drawLine(x1, y, x1 + 3, y + 3);
			g.setColor(Color.gray);
			g.drawLine(x1 + 3, y + 3, x1, y + 6);
		}
	}

	protected void drawRightMarker(Graphics g, int x1, int y1, int x2, int y2){
		g.setColor(KLwButton.bgColor);
		// The strip covers x2 - 2 to x2, the last 3 pixels, because x2 is the inclusive right
		// edge.
		g.fillRect(x2 - 2, y1, 3, y2 - y1);
		for(int y = y1; y < y2 - 5; y += 6){
			g.setColor(Color.black);
			g.drawLine(x2, y, x2 - 3, y + 3);
			g.setColor(Color.gray);
			g.drawLine(x2 - 3, y + 3, x2, y + 6);
		}
	}

	protected void drawTopMarker(Graphics g, int x1, int y1, int x2, int y2){
		g.setColor(KLwButton.bgColor);
		g.fillRect(x1, y1, x2 - x1, 3);
		for(int x = x1; x < x2 - 5; x += 6){
			g.setColor(Color.black);
			g.drawLine(x, y1, x + 3, y1 + 3);
			g.setColor(Color.gray);
			g.drawLine(x + 3, y1 + 3, x + 6, y1);
		}
	}

	protected void drawBottomMarker(Graphics g, int x1, int y1, int x2, int y2){
		g.setColor(KLwButton.bgColor);
		g.fillRect(x1, y2 - 2, x2 - x1, 3);
		for(int x = x1; x < x2 - 5; x += 6){
			g.setColor(Color.black);
			g.drawLine(x, y2, x + 3, y2 - 3);
			g.setColor(Color.gray);
			g.drawLine(x + 3, y2 - 3, x + 6, y2);
		}
	}

	// Draws a zigzag marker on each edge past which children extend.
	public void paint(Graphics g, int x, int y, int w, int h, Drawable drawable){
		updateBounds();
		// These are the inclusive right and bottom pixel coordinates.
		int xx = x + w - 1;
		int yy = y + h - 1;
		Dimension s = container.getSize();
		// Children to the left of or above the origin have negative coordinates.
		if(bounds.x < 0)
			drawLeftMarker(g, x, y, xx, yy);
		// bounds.width holds the right extent, not a width, so it is compared with the container
		// width directly; a child at x 90 with width 20 in a 100-wide container gives 110 and a
		// right marker.
		if(bounds.width > s.width)
			drawRightMarker(g, x, y, xx, yy);
		if(bounds.y < 0)
			drawTopMarker(g, x, y, xx, yy);
		if(bounds.height > s.height)
			drawBottomMarker(g, x, y, xx, yy);
	}
	
	// width and height hold the right and bottom extents of the children
	void updateBounds(){
		Rectangle r = bounds;
		// Starting from 0 instead of the first child keeps the left and top at most 0 and the
		// extents at least 0, so an empty container gets no markers; every child counts, visible
		// or not.
		r.height = 0;
		r.y = 0;
		r.width = 0;
		r.x = 0;
		for(int i = 0; i < container.count(); ++i){
			Layoutable l = container.get(i);
			Rectangle b = l.getBounds();
			r.x = Math.min(r.x, b.x);
			r.y = Math.min(r.y, b.y);
			r.width = Math.max(r.width, b.width + b.x);
			r.height = Math.max(r.height, b.height + b.y);
		}
	}
}
