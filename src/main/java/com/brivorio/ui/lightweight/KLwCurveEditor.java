/*
 * Edits the RGB tone curve of a filter material as draggable control points on a 256 by 256
 * canvas. populate loads the material's curve, wrapping it in a CurveSmoothModel if needed, caches
 * each channel's points in curveXs and curveYs, and selects a channel in the combo, whose listener
 * hands that channel's arrays to the inner canvas. Mouse presses and drags on the canvas change
 * its own point arrays, rebuild the lookup table lazily on paint, and push every change back
 * through applyCurve. applyCurve writes a new channel into the curve model and reapplies the
 * sequence position, and it does nothing until populate has supplied a material.
 */
package com.brivorio.ui.lightweight;

import com.brivorio.i18n.Translator;
import com.brivorio.master.model.CurveChannelModel;
import com.brivorio.master.model.CurveModel;
import com.brivorio.master.model.CurveSmoothModel;
import com.brivorio.master.model.FilterMaterialModel;
import com.brivorio.master.model.PointModel;
import com.brivorio.master.model.SequenceModel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.util.Vector;

import org.zaval.lw.LwCanvas;
import org.zaval.lw.LwPanel;
import org.zaval.lw.event.LwMouseEvent;
import org.zaval.lw.event.LwMouseListener;
import org.zaval.lw.event.LwMouseMotionEvent;
import org.zaval.lw.event.LwMouseMotionListener;
import org.zaval.lw.event.LwSelectionEvent;
import org.zaval.lw.event.LwSelectionListener;

public class KLwCurveEditor extends LwPanel
{
	private static final int ramp[] = new int[256];
	/**
	 * Horizontal pixel distance within which a click or hover picks an existing point; a dragged
	 * end point may also overshoot the 0 to 255 range by this much before it counts as crossing
	 * its edge.
	 */
	private static int hitRadius = 8;
	
	static {
		for (int i = 0; i < ramp.length; i++)
			ramp[i] = i;
	}

	/**
	 * The R, G and B ids double as indexes into curveXs and curveYs, and CC_RGB is null to mean
	 * all three channels together; the == checks compare these objects by reference, so callers
	 * must pass these exact constants.
	 */
	public static Integer CC_R = new Integer(0);
	public static Integer CC_G = new Integer(1);
	public static Integer CC_B = new Integer(2);
	public static Integer CC_RGB = null;
	
	private SequenceModel sequence;
	private FilterMaterialModel filterMaterial;
	private CurveSmoothModel curveModel;
	private UserItemCombo
		channelSelector;
	
	private CurveCanvas canvas;
	
	/**
	 * The combined RGB item carries a null id, which maps to index 0 here, so the canvas then
	 * shows and edits the red channel's cached points.
	 */
	private LwSelectionListener selectionListener = new LwSelectionListener() {
		public void deselected(LwSelectionEvent ev) { }
		public void selected(LwSelectionEvent ev) {
			Object src = ev.getSource();
			if (src == channelSelector) {
				Integer ch = (Integer) channelSelector.getSelectedUserItem();
				canvas.setChannel(ch != null ? ch.intValue() : 0);
			}
		}
	};
	private boolean
		populating = false;
	/**
	 * Cached control points per channel, indexed by CC_R, CC_G and CC_B; each starts as the
	 * identity line from (0,0) to (255,255).
	 */
	private int[][]
		curveXs = new int[][] { { 0, 255 }, { 0, 255 }, { 0, 255 } },
		curveYs = new int[][] { { 0, 255 }, { 0, 255 }, { 0, 255 } };		
	
	public KLwCurveEditor() {
		setLwLayout(new GridLayout2(1, 0));
		
		channelSelector = new UserItemCombo();
		channelSelector.add(Translator.get(KLwCurveEditor.class, "lblChannelRGB"), CC_RGB);
		channelSelector.add(Translator.get(KLwCurveEditor.class, "lblChannelR"), CC_R);
		channelSelector.add(Translator.get(KLwCurveEditor.class, "lblChannelG"), CC_G);
		channelSelector.add(Translator.get(KLwCurveEditor.class, "lblChannelB"), CC_B);
		channelSelector.addLwSelectionListener(selectionListener);
		add(ConstraintPresets.TL, channelSelector);
		
		canvas = new CurveCanvas();
		canvas.getViewMan(true).setBorder("br.sunken");
		add(ConstraintPresets.T, canvas);
	}
	
	public void populate(FilterMaterialModel filterMat, SequenceModel seqToTickle) {
		boolean wasPop = populating;
		try {
			populating = true;
			this.filterMaterial = filterMat;
			this.sequence = seqToTickle;
			CurveModel curve = filterMat.getCurve();
			// A curve of another kind is wrapped so the editor always works on a smooth model, and
			// the wrapper becomes this editor's curveModel.
			if (!(curve instanceof CurveSmoothModel))
				curve = this.curveModel = new CurveSmoothModel(curve);
			else
				this.curveModel = (CurveSmoothModel) curve;
			
			CurveChannelModel 
				red = curveModel.getRedCurveChannel(),
				green = curveModel.getGreenCurveChannel(),
				blue = curveModel.getBlueCurveChannel();
			
			// load all channel curves.
			setChannelCurve(CC_R, red);
			setChannelCurve(CC_G, green);
			setChannelCurve(CC_B, blue);
			channelSelector.select(-1);
			
			// try to display combined
			if (red == green && red == blue)
				channelSelector.selectByUserItem(CC_RGB);
			else
				channelSelector.selectByUserItem(CC_R);
		} finally {
			populating = wasPop;
		}
	}
	
	/**
	 * Stores a channel's points as parallel x and y arrays in the cache, and CC_RGB writes the
	 * same arrays into all three slots. Each slot gets newly built arrays, so a canvas holding the
	 * old ones keeps them until setChannel is called again.
	 */
	private void setChannelCurve(Integer channelId, CurveChannelModel channel) {
		if (channelId == CC_RGB) {
			setChannelCurve(CC_R, channel);
			setChannelCurve(CC_G, channel);
			setChannelCurve(CC_B, channel);
			return;
		}

		int
			chIdx = channelId.intValue();
		if (channel == null) {
			this.curveXs[chIdx] = new int[] { 0, 255 };
			this.curveYs[chIdx] = new int[] { 0, 255 };
		} else {
			Vector
				point = channel.getPoint();
			if (point == null || point.size() == 0) {
				this.curveXs[chIdx] = new int[] { 0, 255 };
				this.curveYs[chIdx] = new int[] { 0, 255 };
			} else if (point.size() == 1) {
				// a single point becomes a flat curve at its height
				PointModel
					pt = (PointModel) point.firstElement();
				this.curveXs[chIdx] = new int[] { 0, 255 };
				this.curveYs[chIdx] = new int[] {
					pt.getY(), pt.getY()
				};
			} else {
				int[]
					ptX, ptY;
				int
					numPoints = point.size();
				this.curveXs[chIdx] = ptX = new int[numPoints];
				this.curveYs[chIdx] = ptY = new int[numPoints];
				
				for (int i = 0; i < numPoints; i++) {
					PointModel
						pt = (PointModel) point.elementAt(i);
					ptX[i] = pt.getX();
					ptY[i] = pt.getY();
				}
			}
		}
	}
	
	/**
	 * Builds a fresh channel whose three flags pick the colours it affects (all three for CC_RGB),
	 * fills it from the given points, attaches the curve to the material and the channel to the
	 * curve, then refreshes the cache.
	 */
	private void applyCurve(int[] ptX, int[] ptY) {
		if (this.curveModel == null || this.filterMaterial == null)
			return;
		
		Integer
			selChannel = (Integer) this.channelSelector.getSelectedUserItem();
		// force update by reconstructing
		CurveChannelModel channel = new CurveChannelModel(this.curveModel,
			(selChannel == CC_R || selChannel == CC_RGB),
			(selChannel == CC_G || selChannel == CC_RGB),
			(selChannel == CC_B || selChannel == CC_RGB));
		channel.getPoint().removeAllElements();
		for (int i = 0; i < ptX.length; i++)
			channel.getPoint().addElement(new PointModel(channel,
				ptX[i], ptY[i]));

		this.filterMaterial.setCurve(this.curveModel);
		this.curveModel.setCurveChannel(channel);
		
		setChannelCurve(selChannel, channel);
		
		// Setting the current position again makes the sequence recompute with the edited curve;
		// when the position reads NEGATIVE_INFINITY, the current waypoint is set again instead.
		if (this.sequence != null) {
			// re-apply the current position without changing the waypoint
			float
				p = this.sequence.getCurrentP();
			if (p != Float.NEGATIVE_INFINITY)
				this.sequence.setCurrentP(p);
			else 
				this.sequence.setCurrentWaypoint(this.sequence.getCurrentWaypointID());
		}
	}
	
	/**
	 * Draws and edits one channel's points. mousePressed relies on xs being in ascending order to
	 * find the insertion slot. selectedIndex is the highlighted or grabbed point and dragIndex is
	 * the slot of a point taken out during a drag, with -1 meaning none for each.
	 */
	private class CurveCanvas extends LwCanvas 
		implements LwMouseListener, LwMouseMotionListener
	{		
		private int[]
			xs = new int[] { 0, 255 },
			ys = new int[] { 0, 255 };
		private int[]
			lut = new int[256];
		private boolean
			lutDirty = true;
		private int
			selectedIndex = -1;
		private boolean
			dragging = false;
		private int
			dragIndex = -1;
		
		void setChannel(int channel) {
			this.xs = curveXs[channel];
			this.ys = curveYs[channel];
			this.lutDirty = true;
			
			repaint();
		}
		
		// rebuild the LUT if necessary
		void rebuildLut() {
			if (!this.lutDirty)
				return;
			
			CurveChannelModel.plotColorCurveLUT(this.xs, this.ys, this.lut);
			this.lutDirty = false;
		}
		
		protected Dimension calcPreferredSize() {
			return new Dimension(256, 256);
		}
		
		public void paint(Graphics g) {
			rebuildLut();
			
			Insets
				in = getInsets();
			Color
				lineColor = Color.black,
				boxColor = Color.black;
			Integer
				selChannel = (Integer)channelSelector.getSelectedUserItem();
			
			if (selChannel == CC_R)
				lineColor = Color.red;
			else if (selChannel == CC_G)
				lineColor = Color.green.darker();
			else if (selChannel == CC_B)
				lineColor = Color.blue;
			
			Color
				fillColor = Color.white,
				gridColor = Color.gray.darker();
			
			if (!isEnabled())
				lineColor = lineColor.brighter();
			
			g.setColor(gridColor);
			for (int i = 63; i < 256; i+=64) {
				g.drawLine(i, 0, i, 255);
				g.drawLine(0, i, 255, i);
			}
			
			g.setColor(lineColor);
			// One pixel per input value; y is flipped as 255 minus the value because screen y
			// grows downward.
			for (int i = 0; i < this.lut.length; i++) {
				g.fillRect(in.left + i, in.top + 255-this.lut[i], 
					1, 1);
			}
			
			if (this.selectedIndex >= 0 && isEnabled()) {
				g.setColor(fillColor);
				g.fillRect(in.left + this.xs[this.selectedIndex]-2, 
					in.top + 255-this.ys[this.selectedIndex]-2, 4, 4);
			}
			
			g.setColor(boxColor);
			for (int i = 0; i < this.xs.length; i++)
				g.drawRect(in.left + this.xs[i]-2, 
					in.top + 255-this.ys[i]-2, 4, 4);
		}
		
		public void mouseClicked(LwMouseEvent ev) { }

		public void mouseEntered(LwMouseEvent ev) { }

		public void mouseExited(LwMouseEvent ev) {
			if (this.selectedIndex >= 0) {
				this.selectedIndex = -1;
				repaint();
			}
		}

		// if we're too far away from a point to modify it
		// then add a new point.
		public void mousePressed(LwMouseEvent ev) {
			// Points are matched by x distance only, and leftIdx ends as the last point left of
			// the cursor. Example: with xs {0,128,255}, a click at x 60 gives distances 60, 68 and
			// 195 and leftIdx 0. Since 60 is not within hitRadius, a slot opens at index 1, giving
			// {0,_,128,255}, and that slot is then filled with the clamped click position.
			int
				leftIdx = -1,
				candIdx = -1,
				candDist = 256;
			for (int i = 0; i < this.xs.length; i++) {
				int
					dist = this.xs[i]-(ev.getX()-getInsets().left);
				if (dist < 0) {
					leftIdx = i;
					dist = -dist;
				}
				if (dist < candDist) {
					candIdx = i;
					candDist = dist;
				}
			}
			
			// A close hit grabs the existing point, which still jumps to the clicked position
			// below, y included.
			if (candDist < hitRadius) {
				this.selectedIndex = candIdx;
			} else {
				int[]
					newPtX = new int[this.xs.length+1],
					newPtY = new int[this.ys.length+1];
				// copy left
				for (int i = 0; i <= leftIdx; i++) {
					newPtX[i] = this.xs[i];
					newPtY[i] = this.ys[i];
				}
				// copy right
				for (int i = leftIdx+2; i < newPtX.length; i++) {
					newPtX[i] = this.xs[i-1];
					newPtY[i] = this.ys[i-1];
				}
				// splice in
				this.xs = newPtX;
				this.ys = newPtY;
				this.selectedIndex = leftIdx+1;
			}
			
			// Mouse y is flipped so that 255 is the top row, and both coordinates are clamped to
			// 0..255.
			int
				newX = ev.getX()-getInsets().left, 
				newY = 255-(ev.getY()-getInsets().top);
			if (newX < 0)
				newX = 0;
			else if (newX > 255)
				newX = 255;
			if (newY < 0)
				newY = 0;
			else if (newY > 255)
				newY = 255;

			this.xs[this.selectedIndex] = newX;
			this.ys[this.selectedIndex] = newY;
			this.lutDirty = true;
			applyCurve(this.xs, this.ys);
			repaint();
		}
		
		public void mouseReleased(LwMouseEvent ev) { }
		
		/**
		 * startDragged and endDragged bound a drag, and mouseDragged ignores events outside that
		 * span.
		 */
		public void endDragged(LwMouseMotionEvent ev) {
			this.dragging = false;
		}

		// Drags the selected point. A point dragged past its neighbours is
		// taken out of the curve (remembered in dragIndex) and put back once
		// the drag returns between its neighbours.
		public void mouseDragged(LwMouseMotionEvent ev) {
			if (!this.dragging)
				return;
			
			// Example: with xs {0,128,255}, dragging point 1 to x 255 reaches its right neighbour,
			// so it is removed, leaving {0,255} with dragIndex 1. Dragging back to x 200 lies
			// strictly between 0 and 255, so slot 1 reopens and is selected again.
			if (this.selectedIndex >= 0 || this.dragIndex >= 0) {
				int
					loBound, hiBound;
				int
					newX = ev.getX()-getInsets().left, 
					newY = 255-(ev.getY()-getInsets().top);
				if (this.selectedIndex < 0) {
					// evaluate whether this is dragging a 
					// zero-width component (if that's the case)
					// then split off a new one.
					if (this.dragIndex < 0)
						return;
					
					// test boundaries
					loBound = this.dragIndex == 0 ? -hitRadius : this.xs[this.dragIndex-1];
					// A dragIndex equal to xs.length means the removed point was the last one, so
					// the upper bound lies hitRadius past 255.
					hiBound = this.dragIndex == this.xs.length ? 255+hitRadius : this.xs[this.dragIndex];
					
					if (loBound >= newX || newX >= hiBound) { // still a zero-width selection 
						return;
					} // valid selection -- split off a zero-width point.
					else {
						int[]
							newPtX = new int[this.xs.length+1],
							newPtY = new int[this.ys.length+1];
						for (int i = 0; i < this.dragIndex; i++) {
							newPtX[i] = this.xs[i];
							newPtY[i] = this.ys[i];
						}
						for (int i = this.dragIndex+1; i < newPtX.length; i++) {
							newPtX[i] = this.xs[i-1];
							newPtY[i] = this.ys[i-1];
						}
						this.xs = newPtX;
						this.ys = newPtY;
						
						this.selectedIndex = this.dragIndex;
						this.dragIndex = -1;
					}
				}
				
				// boundary test
				loBound = this.selectedIndex == 0 ? -hitRadius : this.xs[this.selectedIndex-1];
				hiBound = this.selectedIndex == this.xs.length-1 ? 255+hitRadius : this.xs[this.selectedIndex+1];
				if (newY < 0)
					newY = 0;
				else if (newY > 255)
					newY = 255;
				if (newX <= loBound || newX >= hiBound) { // zero-width
					// special case -- only two points left.
					// just clamp x between 0 and the other point if it's
					// the first one, and between the other point and 255 if the last.
					if (this.selectedIndex == 0 && this.xs.length <= 2) {
						if (newX < 0)
							newX = 0;
						else if (newX > this.xs[1]-1)
							newX = this.xs[1]-1;
					} else if (this.selectedIndex == this.xs.length-1 && this.xs.length <= 2) {
						if (newX < this.xs[0]+1)
							newX = this.xs[0]+1;
						else if (newX > 255)
							newX = 255;
					} else {
						// The point leaves the arrays, and the curve is applied without it until
						// the drag returns between the neighbours around dragIndex.
						int[] newPtX = new int[this.xs.length-1];
						int[] newPtY = new int[this.ys.length-1];
						// copy.
						for (int i = 0; i < this.selectedIndex; i++) {
							newPtX[i] = this.xs[i];
							newPtY[i] = this.ys[i];
						}
						for (int i = this.selectedIndex+1; i < this.xs.length; i++) {
							newPtX[i-1] = this.xs[i];
							newPtY[i-1] = this.ys[i];
						}
						// splice.
						this.dragIndex = this.selectedIndex;
						this.selectedIndex = -1;
						this.xs = newPtX;
						this.ys = newPtY;
					}
				} 
				
				// clamp -- since a dragIndex modification may take an endpoint
				//		beyond the max/min
				if (newX < 0)
					newX = 0;
				else if (newX > 255)
					newX = 255;
					
				// copy
				if (this.selectedIndex >= 0) {
					this.xs[this.selectedIndex] = newX;
					this.ys[this.selectedIndex] = newY;
				}
				// invalidate
				this.lutDirty = true;
				
				// force update
				applyCurve(this.xs, this.ys);
				
				// show
				repaint();
			}
		}
		
		/**
		 * Hovering highlights the nearest point by x if it is within hitRadius, and nothing
		 * otherwise; a repaint happens only when the highlighted index changes.
		 */
		public void mouseMoved(LwMouseMotionEvent ev) {
			int
				candIdx = -1,
				candDist = 256;
			for (int i = 0; i < this.xs.length; i++) {
				int
					dist = this.xs[i]-(ev.getX()-getInsets().left);
				if (dist < 0)
					dist = -dist;
				if (dist < candDist) {
					candIdx = i;
					candDist = dist;
				}
			}
			
			if (candDist > hitRadius)
				candIdx = -1;
			
			if (candIdx != this.selectedIndex) {
				this.selectedIndex = candIdx;
				repaint();
			}
		}
		
		public void startDragged(LwMouseMotionEvent ev) {
			this.dragging = true;
		}

	}

}
