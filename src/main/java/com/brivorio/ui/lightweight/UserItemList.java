/*
 * A list that keeps a parallel vector of user objects, one for each list item at the same index,
 * plus one user data object for the whole list. Adding and removing through these methods keeps
 * the two in step. Items can be found, selected or removed by their user object, matched by
 * identity or equals. select turns out-of-range indices into no selection and keeps the position
 * controller in line with the selection.
 */
package com.brivorio.ui.lightweight;

import java.awt.Color;
import java.util.Enumeration;
import java.util.Vector;

import org.zaval.lw.LwComponent;
import org.zaval.lw.LwList;

public class UserItemList extends LwList {
	public static Color BG_COLOR = new Color(0xfcfcf9);
	private Object userData;
	private Vector userItems = new Vector<>(4);

	public UserItemList(){
		this(null);
	}

	public UserItemList(Object userData){
		this.userData = userData;
		setBackground(BG_COLOR);
	}

	public void add(String listItem, Object userItem){
		super.add(listItem);
		userItems.addElement(userItem);
	}

	public void add(LwComponent listItem, Object userItem){
		super.add(listItem);
		userItems.addElement(userItem);
	}

	public void add(LwComponent listItem){
		Object userItem = null;
		// A component added alone gets a null user item so the indexes stay aligned.
		add(listItem, userItem);
	}

	public void removeAll(){
		getPosController().clearPos();
		// The selection and cursor are cleared before the items go.
		select(-1);
		userItems.removeAllElements();
		super.removeAll();
	}

	public void remove(int i){
		// The user item is removed first; an out-of-range index throws from the vector before the
		// list changes.
		userItems.removeElementAt(i);
		super.remove(i);
	}

	public boolean removeByUserItem(Object userItem){
		int i, index = -1;
		for(i = 0; i < userItems.size(); i++){
			// The identity test comes first, so a null user item matches the first null entry.
			if(userItem == userItems.elementAt(i) || userItem != null &&
					userItem.equals(userItems.elementAt(i)))
			{
				index = i;
				break;
			}
		}
		// Comparing with count() guards against the vector being longer than the list, for example
		// after items were added through an inherited add.
		if(index >= 0 && index < count()){
			remove(index);
			return true;
		}
		return false;
	}

	public Object getUserData(){
		return userData;
	}

	public Object getUserItem(int index){
		if(index >= 0 && index < userItems.size())
			return userItems.elementAt(index);
		return null;	
	}

	public Object getSelectedUserItem(){
		return getUserItem(getSelectedIndex());
	}

	public boolean selectByUserItem(Object userItem){
		int i, index = -1;
		for(i = 0; i < userItems.size(); i++){
			if(userItem == userItems.elementAt(i) || userItem != null &&
					userItem.equals(userItems.elementAt(i)))
			{
				index = i;
				break;
			}
		}
		return selectByIndex(index);
	}

	public boolean selectByIndex(int index){
		select(index);
		// Returns true for any non-negative index, even one that select turns into no selection.
		return index >= 0;
	}

	// Out-of-range indices clear the selection.
	public void select(int index){
		if(index >= count())
			index = -1;
		if(index < 0)
			getPosController().clearPos();
		else
			getPosController().setOffset(index);
		super.select(index);
	}

	public Enumeration getUserItems(){
		return userItems.elements();
	}
}
