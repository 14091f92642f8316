/*
 * A canvas that moves to the next of its states each time it is pressed with the action mouse
 * button. For each state it shows one view when enabled and another when disabled. The views sit
 * in an LwAdvViewMan under keys built from the state index, so updateView picks the view from the
 * index and the enabled flag. Every state change, by click, index or value, goes through
 * setStateIdx, which notifies action listeners before it updates the view.
 */
package com.brivorio.ui.lightweight;

import java.util.Vector;

import org.zaval.lw.LwAdvViewMan;
import org.zaval.lw.LwCanvas;
import org.zaval.lw.LwTextRender;
import org.zaval.lw.LwToolkit;
import org.zaval.lw.LwView;
import org.zaval.lw.event.LwActionEvent;
import org.zaval.lw.event.LwActionListener;
import org.zaval.lw.event.LwActionSupport;
import org.zaval.lw.event.LwMouseEvent;
import org.zaval.lw.event.LwMouseListener;

public class MultiStateButton extends LwCanvas implements LwMouseListener {
	private Vector states = new Vector<>();
	/**
	 * Stays -1 until the first state is added, which then becomes the current state.
	 */
	private int stateIdx = -1;
	private LwActionSupport actionSupport;
	private LwAdvViewMan viewMan;

	public MultiStateButton() {
		setViewMan(viewMan = new LwAdvViewMan());
	}

	public MultiStateButton addState(Object state,
									 LwView enabled,
									 LwView disabled)
	{
		if(enabled == null)
			enabled = new LwTextRender(state != null ? state.toString() : "");
		if(disabled == null)
			disabled = enabled;
		int idx = states.size();
		// The key is for example "msb.2.enabled" for the third state.
		viewMan.put("msb." + idx + ".enabled", enabled);
		viewMan.put("msb." + idx + ".disabled", disabled);
		states.addElement(state);
		if (stateIdx < 0)
			stateIdx = idx;
		viewManChanged();
		vrp();
		return this;
	}

	public void mouseClicked(LwMouseEvent e) { }

	public void mouseEntered(LwMouseEvent e) { }

	public void mouseExited(LwMouseEvent e) { }

	public void mousePressed(LwMouseEvent e) {
		if(LwToolkit.isActionMask(e.getMask()))
			setStateIdx(getStateIdx() + 1);
	}

	public void mouseReleased(LwMouseEvent e) { }

	public Object getState() {
		if(stateIdx >= 0 && stateIdx < states.size())
			return states.elementAt(stateIdx);
		return null;
	}

	public int getStateIdx() {
		return stateIdx;
	}

	public void addActionListener(LwActionListener listener) {
		if(actionSupport == null)
			actionSupport = new LwActionSupport();
		actionSupport.addListener(listener);
	}

	public void removeActionListener(LwActionListener listener){
		if(actionSupport != null)
			actionSupport.removeListener(listener);
	}

	protected void viewManChanged() {
		updateView();
	}

	public void setState(Object state) {
		// An unknown state gives an indexOf of -1, which setStateIdx ignores.
		setStateIdx(states.indexOf(state));
	}

	// Indices past the last state wrap around to the first.
	public void setStateIdx(int s) {
		if(s < 0 || states.size() == 0)
			return;
		// With 3 states, index 3 becomes 0 and index 5 becomes 2.
		s %= states.size();
		// Setting the current index again fires nothing.
		if(stateIdx != s){
			stateIdx = s;
			// Listeners run before the view changes, so they see the new index while the old view
			// is still showing.
			fireActionEvent(new LwActionEvent(this));
			updateView();
		}
	}

	protected void updateView() {
		String n = "msb." + stateIdx + (isEnabled() ? ".enabled" : ".disabled");
		viewMan.setView(n);
		repaint();
	}

	protected final void fireActionEvent(LwActionEvent e) {
		if(actionSupport != null)
			actionSupport.perform(e);
	}
}
