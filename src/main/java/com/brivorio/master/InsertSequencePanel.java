/*
 * Lightweight form for choosing what sequence to insert: an object sequence tied to an object
 * picked from a combo, or a filter-material sequence, plus a discrete flag. populate resets the
 * controls and fills the combo from a model, and callers read the choice back through the
 * accessors. The two radio buttons share one switch group, and actionPerformed enables the object
 * selector only while the object option is chosen.
 */
package com.brivorio.master;

import com.brivorio.i18n.Translator;
import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.ObjectModel;
import com.brivorio.ui.lightweight.ActionCheckbox;
import com.brivorio.ui.lightweight.ConstraintPresets;
import com.brivorio.ui.lightweight.GridLayout2;
import com.brivorio.ui.lightweight.TooltipLabel2;
import com.brivorio.ui.lightweight.UserItemCombo;

import java.util.Enumeration;
import java.util.Vector;

import org.zaval.lw.LwGroup;
import org.zaval.lw.LwLabel;
import org.zaval.lw.LwPanel;

/**
 * Panel for choosing the kind of sequence to insert.
 */

public class InsertSequencePanel extends org.zaval.lw.LwPanel
	implements org.zaval.lw.event.LwActionListener {

	// --------------------------------------------------
	// variables
	// --------------------------------------------------
	
	LwGroup switchGroup;
	
	/**
	 * Both share switchGroup, so selecting one clears the other.
	 */
	ActionCheckbox objectSeqRadio;
	ActionCheckbox filterMatRadio;
	
	/**
	 * Holds the label and combo for the object choice; enabled and disabled as a whole.
	 */
	LwPanel objectSelectorPanel;
	UserItemCombo objectSelector;

	ActionCheckbox discreteCheck;

	// --------------------------------------------------
	// constructor
	// --------------------------------------------------

	public InsertSequencePanel() {
		super();
		setLwLayout(new GridLayout2(1));
		setInsets(4, 8, 4, 8);
		switchGroup = new LwGroup();
	
		add(new TooltipLabel2(Translator.get(InsertSequencePanel.class, "lblInsertSequencePrompt")));

		objectSeqRadio = 
			new ActionCheckbox(
				Translator.get(InsertSequencePanel.class, "rbSeqTypeObject"), 
				1);
		objectSeqRadio.setSwitchManager(switchGroup);
		objectSeqRadio.addActionListener(this);
		add(ConstraintPresets.L, objectSeqRadio);
		
		
		objectSelectorPanel = new LwPanel();
		objectSelectorPanel.setInsets(0,20,10,0);
		objectSelectorPanel.setLwLayout(new GridLayout2(2,1));
		objectSelectorPanel.add(ConstraintPresets.R, 
			new LwLabel(Translator.get(InsertSequencePanel.class,
				"lblObjectSelector")));		
		objectSelector = new UserItemCombo();
		objectSelectorPanel.add(ConstraintPresets.L, objectSelector);
		add(ConstraintPresets.L, objectSelectorPanel);
		
		filterMatRadio = 
			new ActionCheckbox(
				Translator.get(InsertSequencePanel.class, "rbSeqTypeFilterMat"), 
				1);
		filterMatRadio.setSwitchManager(switchGroup);
		filterMatRadio.addActionListener(this);		
		add(ConstraintPresets.L, filterMatRadio);
		
		discreteCheck = 
		new ActionCheckbox(
			Translator.get(InsertSequencePanel.class, "cbSeqDiscrete"),
			2);
		discreteCheck.addActionListener(this);
		add(ConstraintPresets.L, discreteCheck);
		
	
	}
	
	// ----------------------------------------------------------------
	// public interface
	// ----------------------------------------------------------------

	public void populate(MasterModel masterModel) {
		// Controls are reset to their defaults on every call, even for a null model, which leaves
		// the combo empty.
		objectSelector.clear();
		switchGroup.setSelected(objectSeqRadio);
		discreteCheck.setState(false);

		if (masterModel == null) return;
		
		// The first entry is a prompt whose item is null, so getObjectID returns null until an
		// object is picked.
		objectSelector.add(Translator.get(InsertSequencePanel.class, "lblSelectObject"), (Object) null);
		objectSelector.select(0);
		Vector objs = masterModel.getObjects().collectObjects(null, false);
		Enumeration ennum = objs.elements();
		while (ennum.hasMoreElements()) {
			ObjectModel obj = (ObjectModel)ennum.nextElement();
			StringBuffer label = new StringBuffer();
			// Two spaces per level show the hierarchy: an object at level 2 gets four leading
			// spaces.
			for (int i=obj.getLevel();i>0;--i) label.append("  ");
			label.append(obj.getDesc());
			// The item stored with each label is the object's ID, which getObjectID returns.
			objectSelector.add(
				new LwLabel(label.toString()), 
				obj.getID());
		}
	}
	
	
	// ----------------------------------------------------------------
	// accessors and implementation of org.zaval.lw.event.LwActionListener
	// ----------------------------------------------------------------
	
	
	public boolean isObjectSequence() {
		return objectSeqRadio.getState();
	}
	
	public String getObjectID() {
		return (String)objectSelector.getSelectedUserItem();
	}
	
	public boolean isFilterMaterialSequence() {
		return filterMatRadio.getState();
	}

	public boolean isDiscrete() {
		return discreteCheck.getState();
	}	
	
	public void actionPerformed(org.zaval.lw.event.LwActionEvent ae) {
		Object source = ae.getSource();
		// Events from the discrete checkbox are ignored; only the radio buttons change the
		// selector's enabled state.
		if (source==objectSeqRadio || source==filterMatRadio) {
			objectSelectorPanel.setEnabled(objectSeqRadio.getState());
		}
	}
	
	
	
}
