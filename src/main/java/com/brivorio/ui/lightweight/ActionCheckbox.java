/*
 * A lightweight checkbox that listens to its own switch manager and re-fires each switch action to
 * its own listeners, with the checkbox as the event source and the original event data kept. The
 * constructors register with the initial manager, and setSwitchManager moves that registration
 * when the manager is replaced, so events keep flowing. It also holds a user object and an action
 * name for callers, plus a tooltip component that can resolve tooltips by position.
 */
package com.brivorio.ui.lightweight;

import java.util.Enumeration;
import java.util.Vector;

import org.zaval.lw.LwCheckbox;
import org.zaval.lw.LwComponent;
import org.zaval.lw.LwSwitchManager;
import org.zaval.lw.TooltipInfo;
import org.zaval.lw.event.LwActionEvent;
import org.zaval.lw.event.LwActionListener;

public class ActionCheckbox extends LwCheckbox
	implements LwActionListener, TooltipInfo
{
	private Vector listeners;
	private Object userObject;
	private String actionName;
	private LwComponent tooltip;

	public ActionCheckbox(String label){
		super(label);
		// Without this registration actionPerformed is never called, and listeners added here
		// receive nothing.
		getSwitchManager().addActionListener(this);
	}

	public ActionCheckbox(String label, int type){
		super(label, type);
		getSwitchManager().addActionListener(this);
	}

	public ActionCheckbox(LwComponent label, int type){
		super(label, type);
		getSwitchManager().addActionListener(this);
	}

	public void setSwitchManager(LwSwitchManager sm){
		LwSwitchManager old = getSwitchManager();
		// Unregistering from the old manager first stops a replaced manager from still delivering
		// events to this checkbox.
		if(old != null)
			old.removeActionListener(this);
		super.setSwitchManager(sm);
		if(sm != null)
			sm.addActionListener(this);
	}

	public Object getUserObject(){
		return userObject;
	}

	public ActionCheckbox setUserObject(Object userObject){
		this.userObject = userObject;
		return this;
	}

	public String getActionName(){
		return actionName;
	}

	public ActionCheckbox setActionName(String actionName){
		this.actionName = actionName;
		return this;
	}

	public void setTooltip(LwComponent t){
		tooltip = t;
	}

	public LwComponent getTooltip(int x, int y){
		// A tooltip that itself implements TooltipInfo is asked for the component at that
		// position; otherwise it is returned as is, possibly null.
		if(tooltip != null && tooltip instanceof TooltipInfo)
			return ((TooltipInfo)tooltip).getTooltip(x, y);
		return tooltip;
	}

	public void addActionListener(LwActionListener l){
		if(l == null)
			return;
		if(listeners == null)
			listeners = new Vector<>(1);
		// Removing before adding means a listener added twice is held once and moves to the end of
		// the notification order.
		listeners.removeElement(l);
		listeners.addElement(l);
	}

	public void removeActionListener(LwActionListener l){
		if(l == null || listeners == null)
			return;
		listeners.removeElement(l);
	}

	// Re-fires switch manager events with this checkbox as the source.
	public void actionPerformed(LwActionEvent ae) {
		if(listeners == null || listeners.size() == 0)
			return;
		// The new event keeps the manager event's data but names this checkbox as the source.
		ae = new LwActionEvent(this, ae.getData());
		Enumeration i = listeners.elements();
		while(i.hasMoreElements())
			((LwActionListener)i.nextElement()).actionPerformed(ae);
	}
}
