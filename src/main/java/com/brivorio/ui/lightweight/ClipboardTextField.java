/*
 * A text field that takes over Ctrl+C, Ctrl+X and Ctrl+V to copy, cut and paste through the shared
 * LwClipboardMan manager. With Shift also held, it opens the parent applet's clipboard exchange
 * window. Other keys, and these keys without Control, go to the superclass handler. It also
 * carries a user object and exposes the inherited key and focus listener methods under Lw-prefixed
 * names.
 */
package com.brivorio.ui.lightweight;

import java.awt.Point;
import java.awt.event.KeyEvent;

import org.zaval.lw.LwClipboardMan;
import org.zaval.lw.LwTextField;
import org.zaval.lw.event.LwFocusListener;
import org.zaval.lw.event.LwKeyEvent;
import org.zaval.lw.event.LwKeyListener;

public class ClipboardTextField extends LwTextField {
	private Object userObject;

	public ClipboardTextField(String value, int size){
		super(value, size);
	}

	public ClipboardTextField(int size){
		this("", size);
	}

	public ClipboardTextField(){
		super();
	}

	public ClipboardTextField setUserObject(Object userObject){
		this.userObject = userObject;
		return this;
	}

	public Object getUserObject(){
		return userObject;
	}
	
	public void addLwKeyListener(LwKeyListener l){
		super.addKeyListener(l);
	}

	public void removeLwKeyListener(LwKeyListener l){
		super.removeKeyListener(l);
	}

	public void addLwFocusListener(LwFocusListener l){
		super.addFocusListener(l);
	}

	public void removeLwFocusListener(LwFocusListener l){
		super.removeFocusListener(l);
	}
	
	protected boolean handleKey(LwKeyEvent e){
		int mask = e.getMask();
		boolean isControlDown = (mask & KeyEvent.CTRL_MASK) > 0;
		boolean isShiftDown = (mask & KeyEvent.SHIFT_MASK) > 0;
		boolean isCut = false;
		String s = null;
		switch(e.getKeyCode()){
			// X sets isCut and falls through into the C case, so a cut is a copy followed by
			// removal of the selection.
			case KeyEvent.VK_X:
				isCut = true;
			case KeyEvent.VK_C:
				if(!isControlDown)
					break;
				if(getSelectedText() != null){
					LwClipboardMan.manager.put(getSelectedText());						
					if(isCut){
						Point p = getSelectionOffsets();
						// The selection start is in x and its end in y, so the removed length is y
						// - x; a selection 2..5 removes 3 characters from offset 2.
						remove(p.x, p.y - p.x);
					}
				}
				// Shift additionally opens the clipboard exchange window
				if(isShiftDown){
					KLwApplet applet = getParentApplet();
					if(applet != null){
						applet.openClipboardExchangeWindow();
						// Focus is requested back after the window opens so that typing continues
						// in this field.
						requestFocus();
					}
				}
				// Returning true marks the key consumed even when nothing was selected or copied.
				return true;
			case KeyEvent.VK_V:
				if(!isControlDown)
					break;
				Point p = null;
				if(getSelectedText() != null)
					p = getSelectionOffsets();
				int offset = getPosController().getOffset();
				// For a paste, Shift opens the exchange window before the clipboard is read.
				if(isShiftDown){
					KLwApplet applet = getParentApplet();
					if(applet != null){
						applet.openClipboardExchangeWindow();
						requestFocus();
					}
				}
				s = (String)LwClipboardMan.manager.get();
				// An empty clipboard leaves the text untouched; otherwise the text replaces the
				// selection, or is inserted at the cursor when nothing is selected.
				if(s != null){
					if(p != null)
						remove(p.x, p.y - p.x);
					write(p != null ? p.x : offset, s);
				}
				return true;
		}
		return super.handleKey(e);
	}
	
	private KLwApplet getParentApplet(){
		return KLwApplet.getLwAppletParent(this);
	}
}
