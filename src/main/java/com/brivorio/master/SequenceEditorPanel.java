/*
 * Edits one sequence as a grid. Its rows are the sequence's sub-sequences, and its columns are
 * waypoints matched across those sub-sequences, first by shared p and then, for waypoints without
 * p, by ID. populate() derives the column arrays waypointPs, waypointIds and waypointGrid and
 * builds one SequenceRowPanel per sub-sequence. Choosing a column in the list fills the shared p
 * and description controls and makes every row show its own cell. Row edits write straight into
 * the waypoint models, and commitEdit() then moves the sequence back onto the selected column so
 * the change can be seen. The add-waypoint, filter-material and curve dialogs are built on first
 * use and report back through CompletionListener, while the populating and updating flags drop the
 * events the code raises itself while filling controls.
 */
package com.brivorio.master;

import com.brivorio.i18n.Translator;
import com.brivorio.master.interact.BaseInteractor;
import com.brivorio.master.interact.InteractionEvent;
import com.brivorio.master.interact.Int3DPositionInteractor;
import com.brivorio.master.interact.Interactor;
import com.brivorio.master.interact.Interactor3DListener;
import com.brivorio.master.interact.PositionInteractor;
import com.brivorio.master.interact.RotationInteractor;
import com.brivorio.master.meson.MesonAdapter;
import com.brivorio.master.model.AlphaModel;
import com.brivorio.master.model.CurveModel;
import com.brivorio.master.model.CurveSmoothModel;
import com.brivorio.master.model.FilterMaterialModel;
import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.MaterialModel;
import com.brivorio.master.model.MaterialsModel;
import com.brivorio.master.model.ObjectModel;
import com.brivorio.master.model.ObjectsModel;
import com.brivorio.master.model.OrientationModel;
import com.brivorio.master.model.PivotModel;
import com.brivorio.master.model.PositionModel;
import com.brivorio.master.model.SelectModel;
import com.brivorio.master.model.SequenceModel;
import com.brivorio.master.model.Validation;
import com.brivorio.master.model.WaypointModel;
import com.brivorio.master.runtime.CurrentStateChangeListener;
import com.brivorio.master.runtime.ObjectRuntime;
import com.brivorio.master.runtime.SequenceRuntime;
import com.brivorio.ui.lightweight.ActionCheckbox;
import com.brivorio.ui.lightweight.AlignmentLayout;
import com.brivorio.ui.lightweight.ClipboardTextField;
import com.brivorio.ui.lightweight.ConstraintPresets;
import com.brivorio.ui.lightweight.DecimalSpin;
import com.brivorio.ui.lightweight.GridLayout2;
import com.brivorio.ui.lightweight.KLwButton;
import com.brivorio.ui.lightweight.KLwCurveEditor;
import com.brivorio.ui.lightweight.KLwMaterialsView;
import com.brivorio.ui.lightweight.KLwOptionPane;
import com.brivorio.ui.lightweight.KLwSequencesView;
import com.brivorio.ui.lightweight.KLwStButton;
import com.brivorio.ui.lightweight.LwBoxLayout;
import com.brivorio.ui.lightweight.MultiStateButton;
import com.brivorio.ui.lightweight.TooltipLabel;
import com.brivorio.ui.lightweight.TooltipLabel2;
import com.brivorio.ui.lightweight.UserItemCombo;
import com.brivorio.ui.lightweight.UserItemList;

import java.awt.Dimension;
import java.awt.Image;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import org.zaval.data.event.TextEvent;
import org.zaval.data.event.TextListener;
import org.zaval.lw.LwAdvViewMan;
import org.zaval.lw.LwBorderPan;
import org.zaval.lw.LwFlowLayout;
import org.zaval.lw.LwImgSetRender;
import org.zaval.lw.LwLabel;
import org.zaval.lw.LwPanel;
import org.zaval.lw.LwScrollPan;
import org.zaval.lw.LwSlider;
import org.zaval.lw.LwStButton;
import org.zaval.lw.LwToolkit;
import org.zaval.lw.event.LwActionEvent;
import org.zaval.lw.event.LwActionListener;
import org.zaval.lw.event.LwSelectionEvent;
import org.zaval.lw.event.LwSelectionListener;

/**
 * Holds the editing state for one SequenceModel at a time. The sequence, its sub-sequences and the
 * column arrays are all replaced together by populate(), and the handlers read them by column
 * index taken from the waypoint list's selection.
 */
public class SequenceEditorPanel extends LwPanel
{
	private static final int PRECISION_DIGITS = 4;
	/**
	 * One arrow step of the position and pivot spinners, in fixed units of 1/10000, so each click
	 * moves a coordinate by 0.1.
	 */
	private static final int POS_STEP = 1000;
	private static final int POS_MAX = 10000;

	private static final int SCALE_STEP = 1;
	private static final int ANGLE_STEP = 1;
	/**
	 * Orientation spinners hold tenths of a degree, so an angle of 12.3 is shown as 123.
	 */
	private static final int TENTHS_SCALE = 10;

	private static final int ALPHA_STEP_DIGITS = 2;
	private static final int ALPHA_STEP = 1;
	/**
	 * Alpha spinners hold percent, so alpha 1.0 is shown as 100.
	 */
	private static final int PERCENT_SCALE = 100;

	private static final int SPIN_DIGITS = 4;
	private static final int SPIN_PERCENT_SCALE = 100;

	/**
	 * The divisor for every fixed-unit conversion in the panel. It applies both to p, where 10000
	 * means p 1.0, and to position and pivot coordinates.
	 */
	private static final int POS_MAX_FIXED = 10000;

	MesonAdapter mesonAdapter;

	SequenceModel sequence;
	/**
	 * Sub-sequences of the edited sequence in row order. An index here is also the row index of
	 * wpRows and the first index of waypointGrid. populate() replaces the vector with the one
	 * returned by getSubSequences.
	 */
	Vector subSequences = new Vector(1);
	/**
	 * waypointGrid[seqIdx][wpIdx] is the waypoint of sub-sequence seqIdx in column wpIdx, or null
	 * when that sub-sequence has none there. Positioned columns come first in ascending p,
	 * followed by the id-only columns.
	 */
	WaypointModel waypointGrid[][];
	/**
	 * The p of each column, or null for an id-only column. The non-null entries form a prefix
	 * sorted in ascending order, which loops rely on when they stop at the first null.
	 */
	Float waypointPs[];
	/**
	 * The ID of each column, taken only from the first sub-sequence's waypoint, so it is null
	 * wherever the first row's cell is empty.
	 */
	String waypointIds[];

	ClipboardTextField descField;
	LwSlider pSlider;
	UserItemList waypointList;
	KLwButton addWpButton;
	KLwButton cloneWpButton;
	KLwButton deleteWpButton;
	LwStButton moveUpButton;
	LwStButton moveDownButton;
	LwBorderPan detailsBorder;

	LwPanel headerPanel;
	LwLabel pLabel;
	/**
	 * Edits the selected column's p in fixed units. selected() narrows its bounds to the
	 * neighbouring columns, so editing p here cannot reorder the columns.
	 */
	DecimalSpin pSpinner;
	ClipboardTextField wpDescField;
	LwScrollPan wpScroll;
	LwPanel wpListPanel;
	/**
	 * Row panels, index-aligned with subSequences and rebuilt by every populate() call.
	 */
	SequenceRowPanel wpRows[];

	KLwOptionPane addWpDialog;
	LwPanel addWpPanel;
	LwLabel addWpWarningLabel;
	LwLabel addWpWarningDetail;
	LwLabel addWpPLabel;
	DecimalSpin addWpPSpinner;
	LwLabel addWpDescLabel;
	ClipboardTextField addWpDescField;
	/**
	 * Set when the add dialog opens on a sequence that has no positioned column. The new waypoint
	 * then gets no p, and the dialog checks its description instead of its p.
	 */
	boolean addWpIdOnly;
	/**
	 * True while the add dialog was opened with the clone button. addWaypoint() and the dialog's p
	 * spinner read it to keep the current state instead of moving to the new p.
	 */
	boolean cloning;

	KLwOptionPane filterMatDialog;
	LwPanel filterMatPanel;
	LwPanel filterMatList;

	KLwOptionPane curveDialog;
	LwPanel curvePanel;
	KLwCurveEditor curveEditor;

	/**
	 * One listener for the panel's own controls, the add dialog and the master's state change
	 * events. Each row listens to its own controls.
	 */
	EditorListener listener = new EditorListener();
	/**
	 * Master of the edited sequence, kept so populate() can remove the listener from it before
	 * switching to another sequence.
	 */
	MasterModel master;

	/**
	 * True while populate() or selected() write model values into the text fields. onTextEvent()
	 * then ignores the resulting text events, so those values are not written back into the model.
	 */
	boolean populating = false;

	/**
	 * Each interactor is created on first use by a row toggle and is shared by all rows. It stays
	 * null until then and is reused afterwards with a new target.
	 */
	RotationInteractor rotationInteractor;
	Int3DPositionInteractor translationInteractor;
	PositionInteractor pivotInteractor;

	//Cache commonly-used classes.
	static Class sequencePanelClass, stButtonClass, objectsViewClass;

	/**
	 * Converts p or a coordinate to the spinner's fixed units of 1/10000. Example: 0.25 becomes
	 * 2500.
	 */
	private static int posToFixed(float p)
	{
		// Math.round keeps the nearest fixed unit, so digits past the fourth decimal are lost.
		// Example: 1.23456 becomes 12346.
		return Math.round(p*POS_MAX_FIXED);
	}

	/**
	 * Inverse of posToFixed. Example: 2500 becomes 0.25, and -12345 becomes -1.2345.
	 */
	private static float fixedToPos(int fixed)
	{
		return (float)fixed/(float)POS_MAX_FIXED;
	}

	/**
	 * Degrees to integer tenths. Example: 12.34 becomes 123.
	 */
	private static int degreesToTenths(float degrees)
	{
		// Math.round keeps the nearest tenth, so rotations smaller than 0.05 degrees become 0.
		return Math.round(degrees*TENTHS_SCALE);
	}
	
	/**
	 * Inverse of degreesToTenths. Example: 457 becomes 45.7.
	 */
	private static float tenthsToDegrees(int tenths)
	{
		return (float)tenths/(float)TENTHS_SCALE;
	}

	/**
	 * Alpha 0..1 to an integer percent. Example: 0.5 becomes 50.
	 */
	private static int alphaToPercent(float alpha)
	{
		return Math.round(alpha*PERCENT_SCALE);
	}

	/**
	 * Inverse of alphaToPercent. Example: 75 becomes 0.75.
	 */
	private static float percentToAlpha(int percent)
	{
		return (float)percent/(float)PERCENT_SCALE;
	}

	private static int floatToFixed(float f) {
		// Same conversion as posToFixed, used for p in the spinner bounds and in the add dialog.
		// Example: p 1 becomes 10000 and p 0.5 becomes 5000.
		return Math.round(f*POS_MAX_FIXED);
	}

	private static float fixedToFloatPos(int fixed) {
		// Inverse of floatToFixed for p values. Example: 2501 becomes 0.2501.
		return (float) fixed/(float) POS_MAX_FIXED;
	}

	/**
	 * Routes events by comparing their source with the panel's fields, so one instance serves the
	 * slider, the spinners, the list, the buttons, the text models and the add dialog. The
	 * handlers that read the sequence return at once while none is loaded.
	 */
	class EditorListener
		implements LwActionListener,
			   TextListener,
			   CompletionListener,
			   LwSelectionListener,
			   CurrentStateChangeListener
	{
		/**
		 * True only while this listener itself moves the slider or sets the current p, so the
		 * slider's echo event is dropped.
		 */
		private boolean updating;
		/**
		 * The enclosing panel, read through this field in every handler.
		 */
		private final SequenceEditorPanel owner;

		/**
		 * On a list selection, reads the column index stored as the item's user object and makes
		 * each row show its cell. It then fills the p spinner and description from the column,
		 * applies the column to the sequence, and enables the move and delete buttons that fit
		 * that position.
		 */
		public void selected(LwSelectionEvent se)
		{
			if(owner.sequence == null) return;
			Object source = se.getSource();
			if(source == owner.waypointList) {
				int wpIdx = -1;
				// The user object is the Integer column index added by populate(), so it indexes
				// the column arrays directly.
				Integer idx = (Integer) owner.waypointList.getSelectedUserItem();
				if(idx != null && (wpIdx=idx.intValue()) >= 0 && wpIdx < owner.waypointPs.length) {
					String wpDesc = null;
					String id = owner.waypointIds[wpIdx];
					Float p = owner.waypointPs[wpIdx];
					float fp = (p != null) ? p.floatValue() : 0;
					int numSeqs = owner.waypointGrid.length;
					for(int seqIdx=0; seqIdx < numSeqs; seqIdx++) {
						WaypointModel wp = owner.waypointGrid[seqIdx][wpIdx];
						// Each row shows its own cell for this column; an empty cell makes that
						// row show its add buttons.
						owner.wpRows[seqIdx].populate(wpIdx);
						// The column description is taken from the first sub-sequence that has a
						// waypoint in this column.
						if(wpDesc == null && wp != null) {
							wpDesc = wp.getDesc();
						}
					}
					// A column with no waypoint in any row shows an empty description.
					if(wpDesc == null) wpDesc = "";
					// populating is set while fields are filled from the model, so that the text
					// events fired by setText are ignored by onTextEvent instead of written back.
					// The previous value is restored because this can run inside populate().
					boolean werePopulating = owner.populating;
					try {
						owner.populating = true;
						// Computes spinner bounds in fixed units (p * 10000) so the edited p stays
						// strictly between its neighbours and the column order is kept. Example:
						// neighbours at 0.25 and 0.5 give a range of 2501..4999.
						int loBound = floatToFixed(0);
						// The defaults span the full p range 0..1, that is 0..10000 fixed units,
						// for a column without positioned neighbours.
						int hiBound = floatToFixed(1);
						// A missing neighbour, or a neighbour with a null p, leaves that bound at
						// the edge of 0..1. Example: a first column at 0.0 whose neighbour is at
						// 0.5 gets 0..4999.
						if(wpIdx > 0 && owner.waypointPs[wpIdx-1] != null) {
							loBound = floatToFixed(owner.waypointPs[wpIdx-1].floatValue())+1;
						}
						if(wpIdx < owner.waypointPs.length-1 && owner.waypointPs[wpIdx+1] != null) {
							hiBound = floatToFixed(owner.waypointPs[wpIdx+1].floatValue())-1;
						}
						// Neighbours one unit or less apart leave no room between them. The range
						// then collapses to the current value and is widened by one unit where
						// 0..1 allows it, so the spinner never gets an empty range. Example:
						// neighbours 0.5 and 0.5001 give lo 5001 and hi 5000, which collapses to
						// 5000 and widens to 4999..5000.
						if(loBound >= hiBound) loBound = hiBound = floatToFixed(fp);
						if(loBound == hiBound && loBound > floatToFixed(0)) loBound--;
						// At p 1 the range can only widen downwards, and at p 0 only upwards, so
						// the collapsed range always keeps two values.
						if(loBound == hiBound && hiBound < floatToFixed(1)) hiBound++;
						
						owner.pSpinner.setBound(loBound, hiBound);
						// For an id-only column fp is 0, so the disabled spinner shows 0.
						owner.pSpinner.setValue(floatToFixed(fp));
						// Only positioned columns have an editable p.
						owner.pLabel.setEnabled(p != null);
						owner.pSpinner.setEnabled(p != null);
						owner.wpDescField.setText(wpDesc);
					} finally {
						owner.populating = werePopulating;
					}
					// Runs after populating is restored. It moves the sequence to the column: to
					// its p for a positioned column, or to its waypoint ID for an id-only one.
					owner.applySelectedWaypoint();
					// Moving needs a neighbour on that side, and deleting needs at least one other
					// column to remain.
					owner.moveUpButton.setEnabled(wpIdx > 0);
					owner.moveDownButton.setEnabled(
						wpIdx < owner.waypointPs.length-1);
					owner.deleteWpButton.setEnabled(
						owner.waypointPs.length > 1);
				} else {
					wpIdx = -1;
				}
			}
		}

		/**
		 * On deselection, turns off every interactor, hides every row by passing -1, and disables
		 * the column buttons, since no column is selected.
		 */
		public void deselected(LwSelectionEvent se) {
			if(owner.sequence == null) return;
			Object source = se.getSource();
			if(source == owner.waypointList) {
				// Null spares no toggle, so every interactor in every row is switched off.
				owner.detachAllInteractors(null);
				int numSeqs = owner.waypointGrid.length;
				for(int seqIdx=0; seqIdx < numSeqs; seqIdx++) {
					owner.wpRows[seqIdx].populate(-1);
				}
				owner.moveUpButton.setEnabled(false);
				owner.moveDownButton.setEnabled(false);
				owner.deleteWpButton.setEnabled(false);
			}
		}

		/**
		 * Dispatches on the event source. Each branch that changes the columns either rebuilds the
		 * panel or updates waypointPs and the list label, so they stay in step with the models.
		 */
		public void actionPerformed(LwActionEvent ae)
		{
			if(owner.sequence == null) return;
			Object source = ae.getSource();
			if(source == owner.pSlider) {
				// updating is true only while this listener itself changes the current p or moves
				// the slider. This keeps the slider's own action event from setting the current p
				// again in a loop.
				if(!updating) owner.sequence.setCurrentP(
					KLwSequencesView.toP(owner.pSlider.getValue()));
			} else if (source == owner.pSpinner) {
				// Changing the p of the selected column moves every sub-sequence's waypoint in
				// that column together, keeping the grid aligned by position.
				float newP = fixedToFloatPos(owner.pSpinner.getValue());
				// The list's selected index equals the column index, because populate() adds one
				// label per column in column order.
				int wpIdx = owner.waypointList.getSelectedIndex();
				int numSeqs = owner.waypointGrid.length;
				for(int seqIdx=0; seqIdx < numSeqs; seqIdx++) {
					WaypointModel wp = owner.waypointGrid[seqIdx][wpIdx];
					if(wp != null) wp.setP(newP);
				}
				// waypointPs is updated in place instead of calling populate(), so the label can
				// be refreshed without losing the selection. The spinner bounds keep the column
				// order valid.
				owner.waypointPs[wpIdx] = new Float(newP);
				((LwLabel) owner.waypointList.get(wpIdx)).setText(owner.waypointLabel(wpIdx));
				// The slider is rebuilt because its ticks come from the sequence's waypoint
				// positions.
				owner.refreshSlider();
				try {
					updating = true;
					// The sequence moves to the edited p so the column's state is shown. updating
					// drops the slider event this causes through currentStateChanged().
					owner.sequence.setCurrentP(newP);
				} finally {
					updating = false;
				}
			} else if (source == owner.addWpPSpinner) {
				// When not cloning, the sequence previews the p chosen in the add dialog. When
				// cloning, the state being copied stays where it is.
				if(!owner.cloning) owner.sequence.setCurrentP(fixedToFloatPos(owner.addWpPSpinner.getValue()));
				// The warning is checked again on every spinner change, so a duplicate p is
				// reported before OK is pressed.
				owner.checkAddWpWarning();
			} else if (source == owner.deleteWpButton) {
				// Deletes the selected column. Each sub-sequence that has a waypoint there loses
				// it and is marked dirty, and empty cells are skipped.
				int wpIdx = owner.waypointList.getSelectedIndex();
				int numSeqs = owner.waypointGrid.length;
				for(int seqIdx=0; seqIdx < numSeqs; seqIdx++) {
					WaypointModel wp = owner.waypointGrid[seqIdx][wpIdx];
					if(wp == null) continue;
					SequenceModel seq = (SequenceModel) owner.subSequences.elementAt(seqIdx);
					seq.getWaypoint().removeElement(wp);
					seq.setDirty();
				}
				// After the last column is deleted, the selection moves to the new last column.
				if(wpIdx == owner.waypointPs.length-1) wpIdx--;
				// repopulate() rebuilds all columns. Example: with three columns, deleting column
				// 2 selects column 1, and deleting column 0 keeps index 0, which is now the former
				// column 1.
				owner.repopulate(wpIdx);
			} else if (source == owner.addWpButton
				|| source == owner.cloneWpButton) {
				// The flag is set before the dialog opens, because the p spinner handler and
				// addWaypoint() read it later.
				owner.cloning = source == owner.cloneWpButton;
				// Interactors are switched off before the dialog is shown.
				owner.detachAllInteractors(null);
				owner.showAddWpDialog(true);
			} else if (source == owner.moveUpButton
				|| source == owner.moveDownButton) {
				int wpSrcIdx = owner.waypointList.getSelectedIndex();
				// The move buttons are enabled only where a neighbour exists, so wpDstIdx stays
				// inside the column arrays. Example: moving column 2 down targets column 3.
				int wpDstIdx = (source == owner.moveUpButton) ? wpSrcIdx-1 : wpSrcIdx+1;
				Float wpSrcP = owner.waypointPs[wpSrcIdx];
				Float wpDstP = owner.waypointPs[wpDstIdx];
				int numSeqs = owner.waypointGrid.length;
				// Example: moving up column 1 at p 0.5 past column 0 at p 0.25 gives column 1's
				// waypoints p 0.25 and column 0's p 0.5. After the rebuild the moved waypoints
				// therefore sit in column 0.
				for(int seqIdx=0; seqIdx < numSeqs; seqIdx++) {
					WaypointModel srcWp = owner.waypointGrid[seqIdx][wpSrcIdx];
					WaypointModel dstWp = owner.waypointGrid[seqIdx][wpDstIdx];
					// Positioned columns are ordered by p, so moving one means swapping the p
					// values of the two columns. The two waypoints also swap places in each
					// sub-sequence's waypoint vector, which is kept in order of p; id-only
					// columns have no p, so that is all they do.
					if(wpSrcP != null && wpDstP != null) {
						if(srcWp != null) srcWp.setP(wpDstP);
						if(dstWp != null) dstWp.setP(wpSrcP);
					}
					if(srcWp != null && dstWp != null) {
						SequenceModel seq = (SequenceModel) owner.subSequences.elementAt(seqIdx);
						int si = seq.getWaypoint().indexOf(srcWp);
						int di = seq.getWaypoint().indexOf(dstWp);
						// Both waypoints must be found in the vector; otherwise that
						// sub-sequence's order is left unchanged.
						if(si >= 0 && di >= 0) {
							seq.getWaypoint().setElementAt(srcWp, di);
							seq.getWaypoint().setElementAt(dstWp, si);
							seq.setDirty();
						}
					}
				}
				// The rebuilt grid puts the moved waypoints at wpDstIdx, so selecting it keeps the
				// selection on them. commitEdit() then applies that column.
				owner.repopulate(wpDstIdx);
				owner.commitEdit();
			}
		}

		/**
		 * Shared by all three TextListener callbacks, so insertions, removals and updates are
		 * handled the same way.
		 */
		private void onTextEvent(TextEvent e) {
			if(owner.sequence == null) return;
			if(owner.populating) return;
			Object source = e.getSource();
			// Events come from the text models, so the source is compared with each field's text
			// model rather than with the field itself.
			if(source == owner.descField.getTextModel()) {
				String text = owner.descField.getText();
				// A null text is stored as an empty description.
				if(text == null) text = "";
				owner.sequence.setDesc(text);
				// A sequence description starting with "Fade " also renames its target object to
				// the rest of the text. For example, "Fade Door" sets the object description to
				// "Door".
				if(text.startsWith("Fade ") && owner.sequence.getObject() != null) {
					ObjectsModel objects = owner.sequence.getMaster().getObjects();
					ObjectModel o = objects.getObject(owner.sequence.getObject());
					if(o != null) o.setDesc(text.substring("Fade ".length()));
				}
			} else if(source == owner.wpDescField.getTextModel()) {
				// The description is copied into every waypoint of the column so all rows share
				// it, and the list label is rebuilt from it.
				String text = owner.wpDescField.getText();
				int wpIdx = owner.waypointList.getSelectedIndex();
				WaypointModel wp = null;
				int numSeqs = owner.waypointGrid.length;
				for(int seqIdx=0; seqIdx < numSeqs; seqIdx++) {
					WaypointModel cwp = owner.waypointGrid[seqIdx][wpIdx];
					if(cwp != null) {
						cwp.setDesc(text);
						if(wp == null) wp = cwp;
					}
				}
				((LwLabel) owner.waypointList.get(wpIdx)).setText(owner.waypointLabel(wpIdx));
			} else if(source == owner.addWpDescField.getTextModel()) {
				// Typing in the add dialog checks the warning again at once.
				owner.checkAddWpWarning();
			}
		}

		public void textInserted(TextEvent e) {
			onTextEvent(e);
		}
		
		public void textRemoved(TextEvent e) {
			onTextEvent(e);
		}
		
		public void textUpdated(TextEvent e) {
			onTextEvent(e);
		}

		public void complete(Object context, Object option, Object value) {
			// Only OK on the add dialog adds a waypoint; cancelling it, or any other context, does
			// nothing here.
			if(context == owner.addWpDialog && option == KLwOptionPane.OK_OPTION) {
				owner.confirmAddWp();
			}
		}

		public void currentStateChanged(Object source) {
			if(owner.sequence == null) return;
			// Reacts only to the runtime of the edited sequence. Changes from other runtimes reach
			// this listener through the master but are ignored.
			if(source instanceof SequenceRuntime && source == owner.sequence.getRuntime()) {
				try {
					// Runtime changes move the slider. The resulting slider action is suppressed
					// through updating.
					updating = true;
					owner.pSlider.setValue(KLwSequencesView.toTick(owner.sequence.getCurrentP()));
				} finally {
					updating = false;
				}
			}
		}

		EditorListener() {
			super();
			// Set in the constructor so the handlers can reach the enclosing panel's fields.
			this.owner = SequenceEditorPanel.this;
		}
	}

	/**
	 * Reads the selection the same way selected() does and does nothing without a valid selection.
	 * Example: a positioned column at 0.5 sets current p 0.5, while an id-only column with ID w1
	 * sets the current waypoint to w1.
	 */
	private void applySelectedWaypoint() {
		if(sequence == null) return;
		int wpIdx = -1;
		Integer idx = (Integer) waypointList.getSelectedUserItem();
		if(idx != null && (wpIdx=idx.intValue()) >= 0 && wpIdx < waypointPs.length) {
			String id = waypointIds[wpIdx];
			Float p = waypointPs[wpIdx];
			// fp is used only for positioned columns.
			float fp = (p != null) ? p.floatValue() : 0;
			// Positioned columns are applied by moving to their p. Id-only columns are applied
			// through the waypoint ID.
			if(p != null) sequence.setCurrentP(fp);
			else if(id != null) sequence.setCurrentWaypoint(id);
		}
	}
	
	private void commitEdit()
	{
		// Row edits change the waypoint models directly. Applying the selected column again makes
		// the sequence show the edited state.
		applySelectedWaypoint();
	}

	private void refreshSlider()
	{
		// Any exception while rebuilding the slider is printed and not passed on to the caller.
		try {
			// Slider positions are KLwSequencesView ticks. toTick(1.0F), the tick for p 1, serves
			// as both the scale step and the upper value.
			pSlider.setScaleStep(KLwSequencesView.toTick(1.0F));
			pSlider.setValues(0, KLwSequencesView.toTick(1.0F),
				KLwSequencesView.getSequenceTicks(sequence),
				KLwSequencesView.toTick(1.0F)/10,
				1);
			int numDistinctPs = 0;
			// Counting stops once two positioned waypoints are found. The slider is enabled only
			// if there are at least two, since a single p leaves nothing to scrub between.
			for(int wpIdx=0; wpIdx < waypointPs.length && numDistinctPs <= 1; wpIdx++) {
				if(waypointPs[wpIdx] != null) {
					numDistinctPs++;
				}
			}
			// Example: waypointPs [0.0, null] counts 1 and disables the slider, while [0.0, 0.5,
			// 1.0] stops after 0.5 with a count of 2 and enables it.
			pSlider.setEnabled(numDistinctPs > 1);
		} catch (java.lang.Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * populate() always selects column 0, so the requested column is selected again afterwards.
	 */
	public void repopulate(int curWpIdx)
	{
		// Rebuilds from the current sequence; curWpIdx is an index into the rebuilt columns.
		populate(sequence);
		waypointList.selectByIndex(curWpIdx);
	}

	/**
	 * Rebuilds everything from s. It detaches from the old master, collects the sorted distinct p
	 * values and the first sub-sequence's id-only waypoints, and fills the grid cell by cell. It
	 * then rebuilds the rows and list labels, refreshes the slider and selects column 0.
	 */
	public void populate(SequenceModel s)
	{
		// The previous flag is restored in finally, so nested calls such as repopulate() inside a
		// handler leave populating as it was.
		boolean werePopulating = populating;
		try {
			populating = true;
			//Initialise waypoint select list
			waypointList.removeAll();
			// The listener is removed from the previous master before it is attached to the new
			// one, so a master never holds it twice.
			if(master != null) master.removeCurrentStateChangeListener(listener);
			// Cleared first, so a null sequence leaves no master referenced.
			master = null;
			sequence = s;
			subSequences.removeAllElements();
			// A null sequence leaves the panel empty, with no master listener attached.
			if(sequence == null) return;
			// The listener registered here delivers runtime changes to currentStateChanged(),
			// which moves the slider.
			master = sequence.getMaster();
			master.addCurrentStateChangeListener(listener);
			descField.setText(sequence.getDesc());
			// The returned vector replaces subSequences and fixes the row order for the rest of
			// the rebuild.
			subSequences = sequence.getSubSequences(null);
			int numSeqs = subSequences.size();
	
			//Enumerate all distinct waypoint positions
	
			//Find number of waypoints in this sequence
			int maxNumPs = 0;
			// maxNumPs counts every waypoint of every sub-sequence. That is an upper bound on the
			// number of distinct p values, so distinctPs cannot overflow. Example: rows with 3 and
			// 2 waypoints give room for 5.
			Enumeration i = subSequences.elements();
			while(i.hasMoreElements()) {
				maxNumPs += ((SequenceModel) i.nextElement()).getWaypoint().size();
			}
	
			int numDistinctPs = 0;
			float distinctPs[] = new float[maxNumPs];
	
			boolean firstSequence = true;
			int numIdWaypoints = 0;
			Enumeration ennum1 = subSequences.elements();
			while(ennum1.hasMoreElements()) {
				Enumeration ennum2 = ((SequenceModel) ennum1.nextElement()).getWaypoint().elements();
				while(ennum2.hasMoreElements()) {
					WaypointModel w = (WaypointModel) ennum2.nextElement();
					//Insert each new position in place, keeping distinctPs sorted.
					Float pFloat = w.getP();
					if(pFloat == null) {
						// Waypoints without a position are counted only in the first sub-sequence.
						// That sub-sequence alone defines the id-only columns, and the others are
						// matched to them by ID.
						if(firstSequence) numIdWaypoints++;
						continue;
					}
					float p = pFloat.floatValue();
					int i1;
					// Linear scan for the insertion point that keeps distinctPs sorted in
					// ascending order. With entries [0.0, 0.5, 1.0] and p = 0.25 it stops at index
					// 1; an equal value is skipped, so each position appears once.
					for(i1 = 0; i1 < numDistinctPs	&& distinctPs[i1] < p; i1++)
						;
					// A p greater than every collected value is appended at the end.
					if(i1 == numDistinctPs) {
						distinctPs[i1] = p;
						numDistinctPs++;
					} else if(distinctPs[i1] == p) {
						continue;
					} else {
						//Add this position, pushing all greater positions up one index.
						numDistinctPs++;
						// Example: with distinctPs [0.0, 0.5, 1.0] and p 0.25 at i1 = 1, the count
						// rises to 4 and the loop carries each displaced value one slot up, giving
						// [0.0, 0.25, 0.5, 1.0].
						float swap = p;
						for(; i1 < numDistinctPs; i1++) {
							float tmp = distinctPs[i1];
							distinctPs[i1] = swap;
							swap = tmp;
						}
					}
				}
				// From here on, id-only waypoints are no longer counted.
				firstSequence = false;
			}
	
			//Find a union of all the used positions and id's
			int numWps = numDistinctPs + numIdWaypoints;
	
			// Example of the column count: 3 distinct p values and 2 id-only waypoints in the
			// first row give 5 columns, with positioned ones at 0..2 and id-only ones at 3..4.
			waypointGrid = new WaypointModel[numSeqs][];
			for(int seqIdx=0; seqIdx < numSeqs; seqIdx++) {
				waypointGrid[seqIdx] = new WaypointModel[numWps];
			}
			waypointPs = new Float[numWps];
			waypointIds = new String[numWps];
			float lastP = Float.NEGATIVE_INFINITY;
	
			int wpIdx;
			// Positioned columns get their p values in ascending order; the id-only columns after
			// them keep null.
			for(wpIdx=0; wpIdx < numDistinctPs; wpIdx++)
				waypointPs[wpIdx] = new Float(distinctPs[wpIdx]);
			for(wpIdx=numDistinctPs; wpIdx < numWps; wpIdx++)
				waypointPs[wpIdx] = null;
	
			firstSequence = true;
			// The first pass, with seqIdx 0, also records the column IDs that later rows are
			// matched against.
			for(int seqIdx=0; seqIdx < numSeqs; seqIdx++) {
				SequenceModel curSeq =
					(SequenceModel) subSequences.elementAt(seqIdx);
				for(wpIdx=0; wpIdx < numWps; wpIdx++) {
					Float p = waypointPs[wpIdx];
					WaypointModel wp = null;
					if(wpIdx < numDistinctPs) {
						// p is non-null here because every column below numDistinctPs is
						// positioned.
						float fp = p.floatValue();
						WaypointModel loWp = null;
						WaypointModel hiWp = null;
						Enumeration ennum = curSeq.getWaypoint().elements();
						// Walks this sub-sequence's waypoints looking for one whose p equals the
						// column's p exactly. On a match loWp and hiWp are the same object, so the
						// cell is filled. Otherwise they end up as two different waypoints or
						// null, and the cell stays null, meaning this sub-sequence has no waypoint
						// at that position.
						while(ennum.hasMoreElements()) {
							WaypointModel w = (WaypointModel) ennum.nextElement();
							Float pFloat = w.getP();
							if(pFloat == null) continue;
							if(pFloat.floatValue() == fp) {
								hiWp = loWp = w;
								break;
							}
							loWp = hiWp; hiWp = w;
							if(pFloat.floatValue() > fp) break;
						}
						// Example: a row with waypoints at 0.0 and 1.0 and a column at 0.5 ends
						// the walk with loWp at 0.0 and hiWp at 1.0, so the cell stays empty. A
						// column at 1.0 matches exactly and is filled.
						if(loWp != null && loWp == hiWp) wp = loWp;
					} else if(firstSequence) {
						// The id-only columns follow the positioned ones in the order of the first
						// row's id-only waypoints. Example: with 3 positioned columns, column 4
						// takes the second waypoint without p.
						int idOnlyCnt = 0;
						Enumeration ennum = curSeq.getWaypoint().elements();
						while(ennum.hasMoreElements()) {
							WaypointModel w = (WaypointModel) ennum.nextElement();
							if(w.getP() != null) continue;
							if(idOnlyCnt == wpIdx-numDistinctPs) {
								wp = w;
								break;
							} else idOnlyCnt++;
						}
					} else {
						// Other rows are matched to id-only columns by the ID from the first row;
						// a null or empty ID leaves the cell empty.
						String id = waypointIds[wpIdx];
						if(id != null && id.length() > 0) {
							wp = curSeq.getWaypoint(id);
						}
					}
					waypointGrid[seqIdx][wpIdx] = wp;
					// waypointIds is filled only from the first sub-sequence, so a column that is
					// empty there has a null ID.
					if(firstSequence && wp != null) {
						waypointIds[wpIdx] = wp.getID();
					}
				}
				firstSequence = false;
			}
	
			// The old rows are removed before the new ones are added.
			wpListPanel.removeAll();
			// Rows are rebuilt on every populate(), so SequenceRowPanel references held across
			// populate() become stale.
			wpRows = new SequenceRowPanel[numSeqs];
			wpListPanel.setLwLayout(new LwBoxLayout(1));
			for(int seqIdx=0; seqIdx < numSeqs; seqIdx++) {
				// A sunken separator goes between rows, never before the first one.
				if(seqIdx > 0) {
					LwPanel sepV = new LwPanel();
					sepV.setPSSize(0, -1);
					sepV.getViewMan(true).setBorder("br.sunken");
					wpListPanel.add(sepV);
				}
				// Each row is built for its sub-sequence index and reads the grid through that
				// index.
				wpListPanel.add(wpRows[seqIdx] = new SequenceRowPanel(seqIdx));
			}
			// The visible width grows by 180 pixels per sub-sequence, up to three. Beyond that the
			// scroll pane scrolls.
			int seqsAcross = subSequences.size();
			// Example: 2 sub-sequences give a width of 360 pixels, and 5 are held to 540.
			if(seqsAcross > 3) seqsAcross = 3;
			wpScroll.setPSSize(180*seqsAcross, wpListPanel.getPreferredSize().height);
	
			for(wpIdx=0; wpIdx < waypointPs.length;	wpIdx++) {
				// Each label carries its column index as its user object, which selected() and
				// applySelectedWaypoint() read back.
				waypointList.add(new LwLabel(waypointLabel(wpIdx)), new Integer(wpIdx));
			}
	
			refreshSlider();
			// Selecting column 0 fires selected(), which fills the rows and the shared controls.
			// populating is still set then, and selected() restores it to that value afterwards.
			waypointList.selectByIndex(0);
		} finally {
			// Restores the flag from before the call, so a caller that was already populating
			// keeps it.
			populating = werePopulating;
		}
	}

	/**
	 * Builds a comma-separated list of the materials that filterMat selects, using each material's
	 * description, or its ID when the master has no such material. Example: two known materials
	 * described as Glass and Steel give "Glass, Steel". A null filterMat gives an empty string.
	 */
	String describeFilterMaterial(FilterMaterialModel filterMat)
	{
		if(filterMat == null) return "";
		StringBuffer label = new StringBuffer();
		MaterialsModel materials = sequence.getMaster().getMaterials();
		Iterator i = filterMat.getSelect().iterator();
		while(i.hasNext()) {
			SelectModel select = (SelectModel) i.next();
			String id = select.getID();
			MaterialModel mat = materials.getMaterial(id);
			if(label.length() > 0) label.append(", ");
			label.append(mat == null ? id : mat.getDesc());
		}
		return label.toString();
	}

	/**
	 * Builds the list text for a column from its first non-null cell. A positioned column uses the
	 * lblWpListLabelDescAndP template with the description and p, and an id-only column shows only
	 * the description.
	 */
	String waypointLabel(int wpIdx)
	{
		WaypointModel wp = null;
		int seqIdx = 0, numSeqs = waypointGrid.length;
		// The label uses the first non-null waypoint in the column, scanning the sub-sequences in
		// order. A column empty in all of them is labelled "null".
		while(seqIdx < numSeqs && wp == null)
			wp = waypointGrid[seqIdx++][wpIdx];
		if(wp == null) return "null";

		StringBuffer buf = new StringBuffer(32);
		buf.setLength(0);
		String wpDesc = wp.getDesc();
		// An empty or missing description falls back to the translated lblWpAnonymous label.
		if(wpDesc == null || wpDesc.length() == 0)
			wpDesc = Translator.get(sequencePanelClass == null ? (sequencePanelClass = loadClass("com.brivorio.master.SequenceEditorPanel")) : sequencePanelClass, "lblWpAnonymous");
		if(waypointPs[wpIdx] != null)
			return Translator.get(sequencePanelClass == null ? (sequencePanelClass = loadClass("com.brivorio.master.SequenceEditorPanel")) : sequencePanelClass, "lblWpListLabelDescAndP", wpDesc, waypointPs[wpIdx].toString());
		else
			return wpDesc;
	}

	/**
	 * Builds the dialog on the first call and reuses it afterwards. With resetData false, as after
	 * a failed validation, the previous entries are kept.
	 */
	void showAddWpDialog(boolean resetData)
	{
		// All dialog controls are created together here, so they are non-null whenever addWpDialog
		// is.
		if(addWpDialog == null) {
			addWpPanel = new LwPanel();
			addWpPanel.setLwLayout(new GridLayout2(2));
			addWpPanel.add(ConstraintPresets.R, addWpWarningLabel = new LwLabel(Translator.get(sequencePanelClass == null ? (sequencePanelClass = loadClass("com.brivorio.master.SequenceEditorPanel")) : sequencePanelClass, "lblAddWpWarning")));
			addWpPanel.add(ConstraintPresets.HF, addWpWarningDetail = new LwLabel(""));
			addWpPanel.add(ConstraintPresets.R, addWpPLabel = new LwLabel(Translator.get(sequencePanelClass == null ? (sequencePanelClass = loadClass("com.brivorio.master.SequenceEditorPanel")) : sequencePanelClass, "lblAddWpP")));
			addWpPSpinner = new DecimalSpin(SPIN_DIGITS);
			// The range 0..10000 in fixed units covers p 0..1, and a step of 100 equals 0.01 in p.
			addWpPSpinner.setBound(0, POS_MAX_FIXED);
			addWpPSpinner.setStep(100);
			// The p spinner and description field report to the shared listener, which previews p
			// and checks the warnings again.
			addWpPSpinner.addActionListener(listener);
			addWpPanel.add(ConstraintPresets.L, addWpPSpinner);
			addWpPanel.add(ConstraintPresets.R, addWpDescLabel = new LwLabel(Translator.get(sequencePanelClass == null ? (sequencePanelClass = loadClass("com.brivorio.master.SequenceEditorPanel")) : sequencePanelClass, "lblAddWpDesc")));
			addWpDescField = new ClipboardTextField("", 100);
			addWpDescField.setPSSize(200, -1);
			addWpDescField.getTextModel().addTextListener(listener);
			addWpPanel.add(ConstraintPresets.HF, addWpDescField);
			// Created with OK and Cancel options; the result goes to the listener passed to
			// startDialog below.
			addWpDialog = new KLwOptionPane(Translator.get(sequencePanelClass == null ? (sequencePanelClass = loadClass("com.brivorio.master.SequenceEditorPanel")) : sequencePanelClass, "ttlAddWpPrompt"), addWpPanel, 
				KLwOptionPane.PLAIN_MESSAGE, null, 
				KLwOptionPane.OK_CANCEL_OPTIONS, null, 
				null);
		}
		// The warnings and the description are cleared on a fresh open.
		if(resetData) {
			// Positioned columns come first, so a null p in column 0 means the sequence has no
			// positioned waypoints. New waypoints are then id-only, and the p spinner is disabled.
			if(waypointPs.length > 0 && waypointPs[0] == null) {
				// Example: waypointPs [null, null] puts the dialog in id-only mode, while [0.0,
				// null] leaves it in positioned mode.
				addWpIdOnly = true;
				addWpPLabel.setEnabled(false);
				addWpPSpinner.setEnabled(false);
				addWpPSpinner.setValue(0);
			} else {
				addWpIdOnly = false;
				addWpPLabel.setEnabled(true);
				addWpPSpinner.setEnabled(true);
				// A new positioned waypoint is proposed at the sequence's current p.
				addWpPSpinner.setValue(floatToFixed(sequence.getCurrentP()));
			}
			addWpWarningLabel.setText("");
			addWpWarningDetail.setText("");
			addWpDescField.setText("");
		}
		// The dialog itself is passed as the context, which complete() compares against before
		// adding the waypoint.
		addWpDialog.startDialog(SequenceEditorPanel.this, listener, addWpDialog);
	}

	/**
	 * Reads the dialog and adds the waypoint to every sub-sequence. Example: spinner 2500 with
	 * description "  " gives p 0.25, no description and no ID. In id-only mode, description Start
	 * gives null p, description Start and a generated ID.
	 */
	void confirmAddWp()
	{
		String newDesc = addWpDescField.getText();
		Float newP = addWpIdOnly ? null : new Float(fixedToFloatPos(addWpPSpinner.getValue()));
		String newID = null;
		// A blank description is treated as none.
		if(newDesc != null && (newDesc = newDesc.trim()).length() == 0) newDesc = null;
		//A waypoint without a position, or with a description, gets a
		//generated unique ID.
		if(newP == null || newDesc != null)
			newID = Validation.generateUniqueID();
		// -1 selects all sub-sequences and turns on the dialog validation in addWaypoint().
		addWaypoint(-1, newP, newDesc, newID);
	}

	/**
	 * Adds one waypoint per sub-sequence, or only to sub-sequence onlySeqIdx, all with the same p,
	 * description and ID. It then rebuilds the panel and selects the new column.
	 */
	void addWaypoint(int onlySeqIdx, Float newP, String newDesc, String newID)
	{
		// A negative onlySeqIdx means the dialog path: the new waypoint goes into every
		// sub-sequence, and a validation warning reopens the dialog without clearing its fields. A
		// row's add buttons pass their own index and skip validation.
		if(onlySeqIdx < 0 && checkAddWpWarning()) {
			showAddWpDialog(false);
			return;
		}
		// Except when cloning, the sequence first moves to newP so the captured state is the one
		// at newP. When cloning, the state at the current p is copied to the new waypoint.
		if(!cloning && newP != null) sequence.setCurrentP(newP);
		// Example: onlySeqIdx 2 limits the loop to seqIdx 2, while -1 covers every row.
		int startSeqIdx = 0;
		int numSeqs = subSequences.size();
		if(onlySeqIdx >= 0) {
			startSeqIdx = onlySeqIdx;
			numSeqs = startSeqIdx+1;
		}
		for(int seqIdx=startSeqIdx; seqIdx < numSeqs; seqIdx++) {
			SequenceModel seq = (SequenceModel) subSequences.elementAt(seqIdx);
			// Each new waypoint is a snapshot of its sub-sequence's current state, stamped with
			// the shared ID, description and p.
			WaypointModel newWp = seq.getCurrentWaypointState();
			// Every sub-sequence's new waypoint gets the same ID, so an id-only column lines up
			// across rows in populate().
			newWp.setID(newID);
			newWp.setDesc(newDesc);
			newWp.setP(newP);
			seq.addWaypoint(newWp);
		}
		// The rebuild replaces every row panel and resets the selection to column 0 before the
		// search below.
		populate(sequence);
		int numWps = waypointPs.length;
		// After populate() rebuilds the columns, the new waypoint's column is found again by p, or
		// else by ID, and selected.
		for(int wpIdx=0; wpIdx < numWps; wpIdx++) {
			// Float.equals compares exact values, so the new column is found by the same p that
			// was stored. Example: p 0.25 selects the column whose waypointPs entry is 0.25.
			if((newP != null && newP.equals(waypointPs[wpIdx]))
				|| (newID != null && newID.equals(waypointIds[wpIdx])))
			{
				waypointList.selectByIndex(wpIdx);
				break;
			}
		}
	}

	/**
	 * Validates the add dialog's fields and writes any warning text into the dialog. Returns true
	 * when adding must be refused; a passing check clears both warning labels.
	 */
	public boolean checkAddWpWarning()
	{
		Float newP=null;
		String newDesc=null;
		if(addWpIdOnly) {
			newDesc = addWpDescField.getText();
			// An id-only waypoint needs a non-empty description that is not already used in the
			// first sub-sequence's columns. Returns true when a warning is shown.
			if(newDesc == null || ((newDesc = newDesc.trim()).length() == 0)) {
				addWpWarningLabel.setText(Translator.get(sequencePanelClass == null ? (sequencePanelClass = loadClass("com.brivorio.master.SequenceEditorPanel")) : sequencePanelClass, "lblAddWpWarning"));
				addWpWarningDetail.setText(Translator.get(sequencePanelClass == null ? (sequencePanelClass = loadClass("com.brivorio.master.SequenceEditorPanel")) : sequencePanelClass, "wrnAddWpDescMissing"));
				return true;
			}
			// In id-only mode, the description must differ from those of the first sub-sequence's
			// cells in every column.
			int numWps = waypointGrid[0].length;
			for(int wpIdx=0; wpIdx < numWps; wpIdx++) {
				WaypointModel wp = waypointGrid[0][wpIdx];
				if(newDesc.equals(wp.getDesc())) {
					addWpWarningLabel.setText(Translator.get(sequencePanelClass == null ? (sequencePanelClass = loadClass("com.brivorio.master.SequenceEditorPanel")) : sequencePanelClass, "lblAddWpWarning"));
					addWpWarningDetail.setText(Translator.get(sequencePanelClass == null ? (sequencePanelClass = loadClass("com.brivorio.master.SequenceEditorPanel")) : sequencePanelClass, "wrnAddWpDescDuplicate", newDesc));
					return true;
				}
			}
		} else {
			// In positioned mode the description is not checked; only the p must be new.
			newDesc = addWpDescField.getText();
			if(newDesc != null && (newDesc = newDesc.trim()).length() == 0) newDesc = null;
			newP = new Float(fixedToFloatPos(addWpPSpinner.getValue()));
			// Only the positioned columns are compared. They come first, so the loop stops at the
			// first null p.
			for(int wpIdx=0; wpIdx < waypointPs.length
				&& waypointPs[wpIdx] != null; wpIdx++)
			{
				// Example: with columns at 0.0 and 0.25 and a spinner value of 2500, p is 0.25, so
				// the duplicate warning is shown.
				if(waypointPs[wpIdx].equals(newP)) {
					addWpWarningLabel.setText(Translator.get(sequencePanelClass == null ? (sequencePanelClass = loadClass("com.brivorio.master.SequenceEditorPanel")) : sequencePanelClass, "lblAddWpWarning"));
					addWpWarningDetail.setText(Translator.get(sequencePanelClass == null ? (sequencePanelClass = loadClass("com.brivorio.master.SequenceEditorPanel")) : sequencePanelClass, "wrnAddWpPDuplicate", newP.toString()));
					return true;
				}
			}
		}
		addWpWarningLabel.setText("");
		addWpWarningDetail.setText("");
		return false;
	}

	public void detachAllInteractors(MultiStateButton except)
	{
		// Before the first populate() there are no rows, so nothing is detached.
		if(wpRows == null) return;
		for(int i=0; i < wpRows.length; i++)
			wpRows[i].detachInteractors(except);
	}

	/**
	 * Builds the curve dialog once, then on each call loads filterMat into the editor for the
	 * current sequence. o is told when the dialog closes, with context identifying the caller.
	 */
	void showCurveEditor(FilterMaterialModel filterMat,
		CompletionListener o, Object context)
	{
		if(curveDialog == null) {
			curvePanel = new LwPanel();
			curvePanel.setLwLayout(new LwBoxLayout(2));
			curveEditor = new KLwCurveEditor();
			curveEditor.getViewMan(true).setBorder("br.sunken");
			curvePanel.add(new Float(1), curveEditor);
			curveDialog = new KLwOptionPane(Translator.get(sequencePanelClass == null ? (sequencePanelClass = loadClass("com.brivorio.master.SequenceEditorPanel")) : sequencePanelClass, "ttlFilterMatCurveEditPrompt"), curvePanel, 
				KLwOptionPane.PLAIN_MESSAGE, null, 
				KLwOptionPane.CLOSE_OPTIONS, null, 
				null);
		}
		// The editor is refilled on every call, so it shows the filter material passed in.
		curveEditor.populate(filterMat, sequence);
		curveDialog.startDialog(SequenceEditorPanel.this, o, context);
	}

	/**
	 * Shows one checkbox per material of the master. Each box holds the material ID as its user
	 * object and is checked when filterMat already selects that ID; the caller's complete() reads
	 * the boxes back.
	 */
	void showFilterMatSelect(FilterMaterialModel filterMat,
		CompletionListener o, Object context)
	{
		if(filterMatDialog == null) {
			filterMatPanel = new LwPanel();
			filterMatPanel.setLwLayout(new LwBoxLayout(2));
			filterMatPanel.add(new LwLabel(Translator.get(sequencePanelClass == null ? (sequencePanelClass = loadClass("com.brivorio.master.SequenceEditorPanel")) : sequencePanelClass, "lblFilterMatSelectPrompt")));
			filterMatList = new LwPanel();
			filterMatList.setLwLayout(new GridLayout2(1, 0).setGaps(0, 2));
			LwScrollPan scroll = new LwScrollPan(filterMatList);
			scroll.setPSSize(200, 300);
			scroll.getViewMan(true).setBorder("br.sunken");
			filterMatPanel.add(new Float(1), scroll);
			filterMatDialog = new KLwOptionPane(Translator.get(sequencePanelClass == null ? (sequencePanelClass = loadClass("com.brivorio.master.SequenceEditorPanel")) : sequencePanelClass, "ttlFilterMatSelectPrompt"), filterMatPanel, 
				KLwOptionPane.PLAIN_MESSAGE, null, 
				KLwOptionPane.OK_CANCEL_OPTIONS, null, 
				null);
		}
		// The list is rebuilt on each call so it follows the master's current materials and the
		// given selection.
		filterMatList.removeAll();
		Iterator matIter = sequence.getMaster().getMaterials()
			.getMaterial().iterator();
		while(matIter.hasNext()) {
			MaterialModel mat = (MaterialModel) matIter.next();
			LwLabel matLabel = new LwLabel("");
			matLabel.getViewMan(true).setView(KLwMaterialsView.getMaterialView(matLabel, mat));
			ActionCheckbox checkbox = new ActionCheckbox(matLabel, 2);
			checkbox.setUserObject(mat.getID());
			checkbox.setState(false);
			// A null filterMat leaves every box unchecked.
			if(filterMat != null) {
				Iterator selIter = filterMat.getSelect().iterator();
				while(selIter.hasNext()) {
					SelectModel sel = (SelectModel) selIter.next();
					if(sel.getID().equals(mat.getID())) {
						checkbox.setState(true);
						break;
					}
				}
			}
			checkbox.setInsets(0, 0, 0, 0);
			filterMatList.add(ConstraintPresets.L, checkbox);
		}
		filterMatDialog.startDialog(SequenceEditorPanel.this, o, context);
	}

	/**
	 * Builds the fixed part of the panel: the description field, the p slider, the column list
	 * with its buttons, and the details area whose scroll pane receives the rows in populate(). No
	 * sequence is shown until populate() is called.
	 */
	public SequenceEditorPanel(MesonAdapter mesonAdapter)
	{
		this.mesonAdapter = mesonAdapter;

		LwPanel panel;
		setLwLayout(new LwBoxLayout(2));
		panel = new LwPanel();
		panel.setLwLayout(new LwBoxLayout(1));
		panel.add(new LwLabel(Translator.get(sequencePanelClass == null ? (sequencePanelClass = loadClass("com.brivorio.master.SequenceEditorPanel")) : sequencePanelClass, "lblSeqDesc")));
		descField = new ClipboardTextField("", 100);
		descField.getTextModel().addTextListener(listener);
		descField.setPSSize(200, -1);
		panel.add(descField);
		panel.add(new Float(1), new LwPanel());
		add(panel);

		panel = new LwPanel();
		panel.setLwLayout(new LwBoxLayout(1));

		pSlider = new LwSlider(2);
		pSlider.showTitle(false);
		pSlider.showScale(true);
		pSlider.addActionListener(listener);
		panel.add(pSlider);

		LwPanel subPanel = new LwPanel();
		subPanel.setLwLayout(new LwBoxLayout(2));
		waypointList = new UserItemList();
		waypointList.setPSSize(150, -1);
		waypointList.addSelectionListener(listener);
		subPanel.add(new Float(1), waypointList);

		LwPanel sub2Panel = new LwPanel();
		sub2Panel.setLwLayout(new LwFlowLayout(0, 0, 1));
		sub2Panel.add(addWpButton = new KLwButton(Translator.get(sequencePanelClass == null ? (sequencePanelClass = loadClass("com.brivorio.master.SequenceEditorPanel")) : sequencePanelClass, "btnAddWp")));
		sub2Panel.add(cloneWpButton = new KLwButton(Translator.get(sequencePanelClass == null ? (sequencePanelClass = loadClass("com.brivorio.master.SequenceEditorPanel")) : sequencePanelClass, "btnCloneWp")));
		sub2Panel.add(deleteWpButton = new KLwButton(Translator.get(sequencePanelClass == null ? (sequencePanelClass = loadClass("com.brivorio.master.SequenceEditorPanel")) : sequencePanelClass, "btnDelWp")));
		addWpButton.addActionListener(listener);
		cloneWpButton.addActionListener(listener);
		deleteWpButton.addActionListener(listener);
		LwPanel orderPanel = new LwPanel();
		orderPanel.setLwLayout(new LwFlowLayout(0, 0, 1));
		orderPanel.add(new LwLabel(Translator.get(sequencePanelClass == null ? (sequencePanelClass = loadClass("com.brivorio.master.SequenceEditorPanel")) : sequencePanelClass, "lblWpMove")));
		// Both move buttons draw from the same arrows image. The up button's renders use x offset
		// 0 and the down button's 16, with y offsets 0, 16, 32 and 48 for the out, over, pressed
		// and disabled states.
		Image arrowImg = LwToolkit.getImage(stButtonClass == null ? (stButtonClass = loadClass("com.brivorio.ui.lightweight.KLwStButton")) : stButtonClass, "arrows.gif");
		moveUpButton = new KLwStButton();
		LwAdvViewMan vman = new LwAdvViewMan();
		vman.put("st.out", new LwImgSetRender(arrowImg, 0, 0, 16, 16, 3));
		vman.put("st.over", new LwImgSetRender(arrowImg, 0, 16, 16, 16, 3));
		vman.put("st.pressed", new LwImgSetRender(arrowImg, 0, 32, 16, 16, 3));
		vman.put("st.disabled", new LwImgSetRender(arrowImg, 0, 48, 16, 16, 3));
		moveUpButton.setViewMan(vman);
		moveUpButton.addActionListener(listener);
		orderPanel.add(moveUpButton);
		moveDownButton = new KLwStButton();
		LwAdvViewMan vman2 = new LwAdvViewMan();
		vman2.put("st.out", new LwImgSetRender(arrowImg, 16, 0, 16, 16, 3));
		vman2.put("st.over", new LwImgSetRender(arrowImg, 16, 16, 16, 16, 3));
		vman2.put("st.pressed", new LwImgSetRender(arrowImg, 16, 32, 16, 16, 3));
		vman2.put("st.disabled", new LwImgSetRender(arrowImg, 16, 48, 16, 16, 3));
		moveDownButton.setViewMan(vman2);
		moveDownButton.addActionListener(listener);
		orderPanel.add(moveDownButton);
		sub2Panel.add(orderPanel);
		subPanel.add(sub2Panel);
		panel.add(subPanel);

		detailsBorder = new LwBorderPan();
		detailsBorder.add(LwBorderPan.TITLE, new LwLabel(Translator.get(sequencePanelClass == null ? (sequencePanelClass = loadClass("com.brivorio.master.SequenceEditorPanel")) : sequencePanelClass, "lblWpDetails")));
		subPanel = new LwPanel();
		subPanel.setLwLayout(new LwBoxLayout(2));
		sub2Panel = new LwPanel();
		sub2Panel.setLwLayout(new GridLayout2(2));
		sub2Panel.add(new LwLabel(Translator.get(sequencePanelClass == null ? (sequencePanelClass = loadClass("com.brivorio.master.SequenceEditorPanel")) : sequencePanelClass, "lblWpDesc")));
		wpDescField = new ClipboardTextField("", 100);
		wpDescField.setPSSize(120, -1);
		wpDescField.getTextModel().addTextListener(listener);
		sub2Panel.add(ConstraintPresets.L, wpDescField);
		sub2Panel.add(pLabel = new LwLabel(Translator.get(sequencePanelClass == null ? (sequencePanelClass = loadClass("com.brivorio.master.SequenceEditorPanel")) : sequencePanelClass, "lblWpP")));
		// Four decimal digits, matching the 1/10000 fixed units.
		pSpinner = new DecimalSpin(SPIN_DIGITS);
		// Same p range and step as the add dialog spinner. selected() narrows the bounds to the
		// neighbouring waypoints.
		pSpinner.setBound(0, POS_MAX_FIXED);
		pSpinner.setStep(100);
		pSpinner.addActionListener(listener);
		sub2Panel.add(ConstraintPresets.L, pSpinner);
		subPanel.add(sub2Panel);

		wpListPanel = new LwPanel();
		wpScroll = new LwScrollPan(wpListPanel);
		wpScroll.getViewMan(true).setBorder("br.sunken");
		// The scroll pane holds wpListPanel, which populate() fills with one row per sub-sequence.
		subPanel.add(new Float(1), wpScroll);

		detailsBorder.add(LwBorderPan.CENTER, subPanel);

		panel.add(new Float(1), detailsBorder);

		add(new Float(1), panel);
	}

	/**
	 * Resolves a class for Translator and image lookups. A missing class is rethrown as
	 * NoClassDefFoundError without a checked-exception declaration.
	 */
	static Class loadClass(String className)
	{
		try {
			try {
				return Class.forName(className);
			} catch (ClassNotFoundException e) {
				// The ClassNotFoundException is kept as the cause of the NoClassDefFoundError.
				throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
			}
		} catch (Throwable thrown) {
			// Any Throwable, including the error just created, is passed on unchanged through
			// rethrowUnchecked.
			throw rethrowUnchecked(thrown);
		}
	}

	/**
	 * Because T is inferred as an unchecked type at the call site, this cast lets any Throwable be
	 * thrown without being declared. The return type only lets callers write "throw".
	 */
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
	{
		throw (T) thrown;
	}

	/**
	 * One row per sub-sequence, showing the selected column's waypoint. Sections are created only
	 * when relevant to that sub-sequence, so their fields may be null, and populate() checks them
	 * before use.
	 */
	private class SequenceRowPanel
		extends LwPanel
		implements LwActionListener, 
			LwSelectionListener, 
			CompletionListener, 
			Interactor3DListener
	{
		LwLabel targetLabel;
		LwPanel targetPanel;

		LwLabel posLabel;
		LwPanel posPanel;
		LwPanel posEditPanel;
		LwPanel posAddPanel;
		KLwButton addPosButton;
		MultiStateButton translationToggle;
		UserItemCombo translationMode;
		DecimalSpin posXSpinner;
		DecimalSpin posYSpinner;
		DecimalSpin posZSpinner;

		LwLabel pivLabel;
		LwPanel pivPanel;
		LwPanel pivEditPanel;
		LwPanel pivAddPanel;
		KLwButton addPivButton;
		MultiStateButton pivotToggle;
		UserItemCombo pivotMode;
		DecimalSpin pivXSpinner;
		DecimalSpin pivYSpinner;
		DecimalSpin pivZSpinner;

		LwLabel oriLabel;
		LwPanel oriPanel;
		LwPanel oriEditPanel;
		LwPanel oriAddPanel;
		KLwButton addOriButton;
		MultiStateButton rotationToggle;
		UserItemCombo rotationMode;
		DecimalSpin oriThetaSpinner;
		DecimalSpin oriPhiSpinner;
		DecimalSpin oriPsiSpinner;

		LwLabel alphaLabel;
		LwPanel alphaPanel;
		LwPanel alphaEditPanel;
		LwPanel alphaAddPanel;
		KLwButton addAlphaButton;
		DecimalSpin alphaSpinner;

		LwPanel swapPanel;

		LwLabel filterMatLabel;
		LwPanel filterMatPanel;
		TooltipLabel2 filterMatField;
		TooltipLabel filterMatTooltip;
		KLwButton selectFilterMatButton;

		LwLabel filterMatAlphaLabel;
		LwPanel filterMatAlphaPanel;
		LwPanel filterMatAlphaEditPanel;
		LwPanel filterMatAlphaAddPanel;
		KLwButton addFilterMatAlphaButton;
		DecimalSpin filterMatAlphaSpinner;

		LwLabel filterMatCurveLabel;
		LwPanel filterMatCurvePanel;
		LwPanel curveEditPanel;
		LwPanel addCurvePanel;
		KLwButton addFilterMatCurveButton;
		KLwButton editFilterMatCurveButton;

		//If the row's waypoint is null, the add buttons first add a waypoint
		//to this row's sequence.
		private WaypointModel waypoint;
		/**
		 * True while populate(int) fills the controls, so the spinner events it fires are not
		 * written back into the waypoint.
		 */
		private boolean updating = false;

		//Sequence and waypoint index (row and column indices)
		private int seqIdx, wpIdx;

		/**
		 * The enclosing panel.
		 */
		private final SequenceEditorPanel owner;

		/**
		 * Builds only the sections that apply to sub-sequence seqIdx. It reads sequence and
		 * subSequences, so it runs inside populate() after both are set.
		 */
		SequenceRowPanel(int seqIdx)
		{
			super();
			this.owner = SequenceEditorPanel.this;
			this.seqIdx = seqIdx;
			GridLayout2 rowLayout = new GridLayout2(2, 1);
			rowLayout.setGaps(0, 0);
			setLwLayout(rowLayout);
			MasterModel master = sequence.getMaster();
			ObjectsModel objects = master.getObjects();
			SequenceModel seq = (SequenceModel) subSequences.elementAt(seqIdx);
			// target is null when the sub-sequence names no object that the master knows.
			ObjectModel target = objects.getObject(seq.getObject());
			if(target != null) {
				add(ConstraintPresets.TR,
					targetLabel = new LwLabel(Translator.get(sequencePanelClass == null ? (sequencePanelClass = loadClass("com.brivorio.master.SequenceEditorPanel")) : sequencePanelClass, "lblWpEffectTarget")));
				targetPanel = new LwPanel();
				targetPanel.setLwLayout(new AlignmentLayout(2, 4));
				targetPanel.setInsets(0, 0, 4, 4);
				targetPanel.add(new LwLabel(target.getDesc()));
				add(targetPanel);
			}
			// Transform sections appear when there is a target object or the sub-sequence already
			// has transform waypoints.
			if(target != null || seq.hasTransformWaypoint(true, true, true)) {
				add(ConstraintPresets.TR,
					posLabel = new LwLabel(Translator.get(sequencePanelClass == null ? (sequencePanelClass = loadClass("com.brivorio.master.SequenceEditorPanel")) : sequencePanelClass, "lblWpEffectPos")));
				posPanel = new LwPanel();
				posPanel.setLwLayout(new AlignmentLayout(2, 4));
				posPanel.setInsets(0, 0, 4, 4);
				posEditPanel = new LwPanel();
				posEditPanel.setLwLayout(new GridLayout2(2, 1));
				posEditPanel.add(new LwPanel());
				LwPanel intPanel = new LwPanel();
				intPanel.setLwLayout(new LwFlowLayout(1, 8));
				intPanel.setInsets(2, 2, 2, 2);
				translationToggle = new MultiStateButton();
				Image img = LwToolkit.getImage(objectsViewClass == null ? (objectsViewClass = loadClass("com.brivorio.ui.lightweight.KLwObjectsView")) : objectsViewClass, "translation.gif");
				// Toggle states: null is off, and 1 and 2 are the interactor scales applied when
				// the interactor is attached.
				translationToggle.addState(null, new LwImgSetRender(img, 0, 0, 26, 26, 3), new LwImgSetRender(img, 26, 0, 26, 26, 3));
				translationToggle.addState(new Float(1), new LwImgSetRender(img, 0, 26, 26, 26, 3), new LwImgSetRender(img, 26, 0, 26, 26, 3));
				translationToggle.addState(new Float(2), new LwImgSetRender(img, 0, 52, 26, 26, 3), new LwImgSetRender(img, 26, 0, 26, 26, 3));
				// The row listens to its own toggles, combos and spinners.
				translationToggle.addActionListener(this);
				intPanel.add(translationToggle);
				translationMode = new UserItemCombo();
				// Each mode entry carries its BaseInteractor mode constant as its user object, and
				// select(0) makes the local mode the default.
				translationMode.add(Translator.get(sequencePanelClass == null ? (sequencePanelClass = loadClass("com.brivorio.master.SequenceEditorPanel")) : sequencePanelClass, "lblInteractLocal"), new Integer(BaseInteractor.MODE_LOCAL));
				translationMode.add(Translator.get(sequencePanelClass == null ? (sequencePanelClass = loadClass("com.brivorio.master.SequenceEditorPanel")) : sequencePanelClass, "lblInteractParent"), new Integer(BaseInteractor.MODE_PARENT));
				translationMode.add(Translator.get(sequencePanelClass == null ? (sequencePanelClass = loadClass("com.brivorio.master.SequenceEditorPanel")) : sequencePanelClass, "lblInteractWorld"), new Integer(BaseInteractor.MODE_WORLD));
				translationMode.select(0);
				translationMode.addLwSelectionListener(this);
				intPanel.add(translationMode);
				// The preferred size is measured while the combo is still visible and then fixed,
				// so hiding the combo does not change the row's layout.
				Dimension size = intPanel.getPreferredSize();
				intPanel.setPSSize(size.width, size.height);
				// The mode combo stays hidden until its toggle is switched on.
				translationMode.setVisible(false);
				posEditPanel.add(ConstraintPresets.L, intPanel);
				posEditPanel.add(ConstraintPresets.R, new LwLabel(Translator.get(sequencePanelClass == null ? (sequencePanelClass = loadClass("com.brivorio.master.SequenceEditorPanel")) : sequencePanelClass, "lblWpEffectPosX")));
				posXSpinner = new DecimalSpin(SPIN_DIGITS);
				// The bound of ±99999999 fixed units allows coordinates of ±9999.9999.
				posXSpinner.setBound(-99999999, 99999999);
				// POS_STEP of 1000 fixed units moves a coordinate by 0.1 per step.
				posXSpinner.setStep(POS_STEP);
				posXSpinner.addActionListener(this);
				posEditPanel.add(ConstraintPresets.R, posXSpinner);
				posEditPanel.add(ConstraintPresets.R, new LwLabel(Translator.get(sequencePanelClass == null ? (sequencePanelClass = loadClass("com.brivorio.master.SequenceEditorPanel")) : sequencePanelClass, "lblWpEffectPosY")));
				posYSpinner = new DecimalSpin(SPIN_DIGITS);
				posYSpinner.setBound(-99999999, 99999999);
				posYSpinner.setStep(POS_STEP);
				posYSpinner.addActionListener(this);
				posEditPanel.add(ConstraintPresets.R, posYSpinner);
				posEditPanel.add(ConstraintPresets.R, new LwLabel(Translator.get(sequencePanelClass == null ? (sequencePanelClass = loadClass("com.brivorio.master.SequenceEditorPanel")) : sequencePanelClass, "lblWpEffectPosZ")));
				posZSpinner = new DecimalSpin(SPIN_DIGITS);
				posZSpinner.setBound(-99999999, 99999999);
				posZSpinner.setStep(POS_STEP);
				posZSpinner.addActionListener(this);
				posEditPanel.add(ConstraintPresets.R, posZSpinner);
				posPanel.add(posEditPanel);
				posAddPanel = new LwPanel();
				posAddPanel.setLwLayout(new GridLayout2(1, 0));
				addPosButton = new KLwButton(Translator.get(sequencePanelClass == null ? (sequencePanelClass = loadClass("com.brivorio.master.SequenceEditorPanel")) : sequencePanelClass, "btnWpEffectAddPos"));
				addPosButton.addActionListener(this);
				// When the waypoint has no position, this add button is shown instead of the
				// spinners.
				posAddPanel.add(ConstraintPresets.TR, addPosButton);
				posPanel.add(posAddPanel);
				add(posPanel);
				add(ConstraintPresets.TR,
					pivLabel = new LwLabel(Translator.get(sequencePanelClass == null ? (sequencePanelClass = loadClass("com.brivorio.master.SequenceEditorPanel")) : sequencePanelClass, "lblWpEffectPiv")));
				pivPanel = new LwPanel();
				pivPanel.setLwLayout(new AlignmentLayout(2, 4));
				pivPanel.setInsets(0, 0, 4, 4);
				pivEditPanel = new LwPanel();
				pivEditPanel.setLwLayout(new GridLayout2(2, 1));
				pivEditPanel.add(new LwPanel());
				LwPanel intPanel1 = new LwPanel();
				intPanel1.setLwLayout(new LwFlowLayout(1, 8));
				intPanel1.setInsets(2, 2, 2, 2);
				pivotToggle = new MultiStateButton();
				// The pivot toggle uses the same translation image as the position toggle.
				Image img1 = LwToolkit.getImage(objectsViewClass == null ? (objectsViewClass = loadClass("com.brivorio.ui.lightweight.KLwObjectsView")) : objectsViewClass, "translation.gif");
				pivotToggle.addState(null, new LwImgSetRender(img1, 0, 0, 26, 26, 3), new LwImgSetRender(img1, 26, 0, 26, 26, 3));
				pivotToggle.addState(new Float(1), new LwImgSetRender(img1, 0, 26, 26, 26, 3), new LwImgSetRender(img1, 26, 0, 26, 26, 3));
				pivotToggle.addState(new Float(2), new LwImgSetRender(img1, 0, 52, 26, 26, 3), new LwImgSetRender(img1, 26, 0, 26, 26, 3));
				pivotToggle.addActionListener(this);
				intPanel1.add(pivotToggle);
				pivotMode = new UserItemCombo();
				pivotMode.add(Translator.get(sequencePanelClass == null ? (sequencePanelClass = loadClass("com.brivorio.master.SequenceEditorPanel")) : sequencePanelClass, "lblInteractLocal"), new Integer(BaseInteractor.MODE_LOCAL));
				pivotMode.add(Translator.get(sequencePanelClass == null ? (sequencePanelClass = loadClass("com.brivorio.master.SequenceEditorPanel")) : sequencePanelClass, "lblInteractParent"), new Integer(BaseInteractor.MODE_PARENT));
				pivotMode.add(Translator.get(sequencePanelClass == null ? (sequencePanelClass = loadClass("com.brivorio.master.SequenceEditorPanel")) : sequencePanelClass, "lblInteractWorld"), new Integer(BaseInteractor.MODE_WORLD));
				pivotMode.select(0);
				pivotMode.addLwSelectionListener(this);
				intPanel1.add(pivotMode);
				Dimension size1 = intPanel1.getPreferredSize();
				intPanel1.setPSSize(size1.width, size1.height);
				pivotMode.setVisible(false);
				pivEditPanel.add(ConstraintPresets.L, intPanel1);
				pivEditPanel.add(ConstraintPresets.R, new LwLabel(Translator.get(sequencePanelClass == null ? (sequencePanelClass = loadClass("com.brivorio.master.SequenceEditorPanel")) : sequencePanelClass, "lblWpEffectPivX")));
				pivXSpinner = new DecimalSpin(SPIN_DIGITS);
				pivXSpinner.setBound(-99999999, 99999999);
				pivXSpinner.setStep(POS_STEP);
				pivXSpinner.addActionListener(this);
				pivEditPanel.add(ConstraintPresets.R, pivXSpinner);
				pivEditPanel.add(ConstraintPresets.R, new LwLabel(Translator.get(sequencePanelClass == null ? (sequencePanelClass = loadClass("com.brivorio.master.SequenceEditorPanel")) : sequencePanelClass, "lblWpEffectPivY")));
				pivYSpinner = new DecimalSpin(SPIN_DIGITS);
				pivYSpinner.setBound(-99999999, 99999999);
				pivYSpinner.setStep(POS_STEP);
				pivYSpinner.addActionListener(this);
				pivEditPanel.add(ConstraintPresets.R, pivYSpinner);
				pivEditPanel.add(ConstraintPresets.R, new LwLabel(Translator.get(sequencePanelClass == null ? (sequencePanelClass = loadClass("com.brivorio.master.SequenceEditorPanel")) : sequencePanelClass, "lblWpEffectPivZ")));
				pivZSpinner = new DecimalSpin(SPIN_DIGITS);
				pivZSpinner.setBound(-99999999, 99999999);
				pivZSpinner.setStep(POS_STEP);
				pivZSpinner.addActionListener(this);
				pivEditPanel.add(ConstraintPresets.R, pivZSpinner);
				pivPanel.add(pivEditPanel);
				pivAddPanel = new LwPanel();
				pivAddPanel.setLwLayout(new GridLayout2(1, 0));
				addPivButton = new KLwButton(Translator.get(sequencePanelClass == null ? (sequencePanelClass = loadClass("com.brivorio.master.SequenceEditorPanel")) : sequencePanelClass, "btnWpEffectAddPiv"));
				addPivButton.addActionListener(this);
				pivAddPanel.add(ConstraintPresets.TR, addPivButton);
				pivPanel.add(pivAddPanel);
				add(pivPanel);
				add(ConstraintPresets.TR,
					oriLabel = new LwLabel(Translator.get(sequencePanelClass == null ? (sequencePanelClass = loadClass("com.brivorio.master.SequenceEditorPanel")) : sequencePanelClass, "lblWpEffectOri")));
				oriPanel = new LwPanel();
				oriPanel.setLwLayout(new AlignmentLayout(2, 4));
				oriPanel.setInsets(0, 0, 4, 4);
				oriEditPanel = new LwPanel();
				oriEditPanel.setLwLayout(new GridLayout2(2, 1));
				oriEditPanel.add(new LwPanel());
				LwPanel intPanel2 = new LwPanel();
				intPanel2.setLwLayout(new LwFlowLayout(1, 8));
				intPanel2.setInsets(2, 2, 2, 2);
				rotationToggle = new MultiStateButton();
				Image img2 = LwToolkit.getImage(objectsViewClass == null ? (objectsViewClass = loadClass("com.brivorio.ui.lightweight.KLwObjectsView")) : objectsViewClass, "rotation.gif");
				rotationToggle.addState(null, new LwImgSetRender(img2, 0, 0, 26, 26, 3), new LwImgSetRender(img2, 26, 0, 26, 26, 3));
				rotationToggle.addState(new Float(1), new LwImgSetRender(img2, 0, 26, 26, 26, 3), new LwImgSetRender(img2, 26, 0, 26, 26, 3));
				rotationToggle.addState(new Float(2), new LwImgSetRender(img2, 0, 52, 26, 26, 3), new LwImgSetRender(img2, 26, 0, 26, 26, 3));
				rotationToggle.addActionListener(this);
				intPanel2.add(rotationToggle);
				rotationMode = new UserItemCombo();
				rotationMode.add(Translator.get(sequencePanelClass == null ? (sequencePanelClass = loadClass("com.brivorio.master.SequenceEditorPanel")) : sequencePanelClass, "lblInteractLocal"), new Integer(BaseInteractor.MODE_LOCAL));
				rotationMode.add(Translator.get(sequencePanelClass == null ? (sequencePanelClass = loadClass("com.brivorio.master.SequenceEditorPanel")) : sequencePanelClass, "lblInteractParent"), new Integer(BaseInteractor.MODE_PARENT));
				rotationMode.add(Translator.get(sequencePanelClass == null ? (sequencePanelClass = loadClass("com.brivorio.master.SequenceEditorPanel")) : sequencePanelClass, "lblInteractWorld"), new Integer(BaseInteractor.MODE_WORLD));
				rotationMode.select(0);
				rotationMode.addLwSelectionListener(this);
				intPanel2.add(rotationMode);
				Dimension size2 = intPanel2.getPreferredSize();
				intPanel2.setPSSize(size2.width, size2.height);
				rotationMode.setVisible(false);
				oriEditPanel.add(ConstraintPresets.L, intPanel2);
				oriEditPanel.add(ConstraintPresets.R, new LwLabel(Translator.get(sequencePanelClass == null ? (sequencePanelClass = loadClass("com.brivorio.master.SequenceEditorPanel")) : sequencePanelClass, "lblWpEffectOriTh")));
				// One decimal digit, for tenths of a degree. The bound of ±99999 tenths allows
				// ±9999.9 degrees.
				oriThetaSpinner = new DecimalSpin(1);
				oriThetaSpinner.setBound(-99999, 99999);
				oriThetaSpinner.setStep(ANGLE_STEP);
				oriThetaSpinner.addActionListener(this);
				oriEditPanel.add(ConstraintPresets.R, oriThetaSpinner);
				oriEditPanel.add(ConstraintPresets.R, new LwLabel(Translator.get(sequencePanelClass == null ? (sequencePanelClass = loadClass("com.brivorio.master.SequenceEditorPanel")) : sequencePanelClass, "lblWpEffectOriPh")));
				oriPhiSpinner = new DecimalSpin(1);
				oriPhiSpinner.setBound(-99999, 99999);
				oriPhiSpinner.setStep(ANGLE_STEP);
				oriPhiSpinner.addActionListener(this);
				oriEditPanel.add(ConstraintPresets.R, oriPhiSpinner);
				oriEditPanel.add(ConstraintPresets.R, new LwLabel(Translator.get(sequencePanelClass == null ? (sequencePanelClass = loadClass("com.brivorio.master.SequenceEditorPanel")) : sequencePanelClass, "lblWpEffectOriPs")));
				oriPsiSpinner = new DecimalSpin(1);
				oriPsiSpinner.setBound(-99999, 99999);
				oriPsiSpinner.setStep(ANGLE_STEP);
				oriPsiSpinner.addActionListener(this);
				oriEditPanel.add(ConstraintPresets.R, oriPsiSpinner);
				oriPanel.add(oriEditPanel);
				oriAddPanel = new LwPanel();
				oriAddPanel.setLwLayout(new GridLayout2(1, 0));
				addOriButton = new KLwButton(Translator.get(sequencePanelClass == null ? (sequencePanelClass = loadClass("com.brivorio.master.SequenceEditorPanel")) : sequencePanelClass, "btnWpEffectAddOri"));
				addOriButton.addActionListener(this);
				oriAddPanel.add(ConstraintPresets.TR, addOriButton);
				oriPanel.add(oriAddPanel);
				add(oriPanel);
			}
			// The alpha section appears for a target object, or when the sub-sequence already has
			// alpha waypoints.
			if(target != null || seq.hasAlphaWaypoint()) {
				add(ConstraintPresets.TR,
					alphaLabel = new LwLabel(Translator.get(sequencePanelClass == null ? (sequencePanelClass = loadClass("com.brivorio.master.SequenceEditorPanel")) : sequencePanelClass, "lblWpEffectAlpha")));
				alphaPanel = new LwPanel();
				alphaPanel.setLwLayout(new AlignmentLayout(2, 4));
				alphaPanel.setInsets(0, 0, 4, 4);
				alphaEditPanel = new LwPanel();
				alphaEditPanel.setLwLayout(new GridLayout2(1, 0));
				alphaSpinner = new DecimalSpin(ALPHA_STEP_DIGITS);
				// Percent bounds cover alpha 0..1, and ALPHA_STEP moves by one percent.
				alphaSpinner.setBound(0, 100);
				alphaSpinner.setStep(ALPHA_STEP);
				alphaSpinner.addActionListener(this);
				alphaEditPanel.add(ConstraintPresets.R, alphaSpinner);
				alphaPanel.add(alphaEditPanel);
				alphaAddPanel = new LwPanel();
				alphaAddPanel.setLwLayout(new GridLayout2(1, 0));
				addAlphaButton = new KLwButton(Translator.get(sequencePanelClass == null ? (sequencePanelClass = loadClass("com.brivorio.master.SequenceEditorPanel")) : sequencePanelClass, "btnWpEffectAddAlpha"));
				addAlphaButton.addActionListener(this);
				alphaAddPanel.add(ConstraintPresets.TR, addAlphaButton);
				alphaPanel.add(alphaAddPanel);
				add(alphaPanel);
			}

			// A swap material is shown only as a fixed note; the row offers no control for it.
			if(seq.hasSwapMaterial()) {
				add(ConstraintPresets.TR, new LwLabel(""));
				swapPanel = new LwPanel();
				swapPanel.setLwLayout(new AlignmentLayout(2, 4));
				swapPanel.setInsets(0, 0, 4, 4);
				swapPanel.add(new LwLabel(Translator.get(sequencePanelClass == null ? (sequencePanelClass = loadClass("com.brivorio.master.SequenceEditorPanel")) : sequencePanelClass, "lblWpEffectSwapMatImmutable")));
				add(swapPanel);
			}

			// The filter material sections are built only when the sub-sequence already uses a
			// filter material, and there is no add button for the material itself.
			if(seq.hasFilterMaterial()) {
				add(ConstraintPresets.TR,
					filterMatLabel = new LwLabel(Translator.get(sequencePanelClass == null ? (sequencePanelClass = loadClass("com.brivorio.master.SequenceEditorPanel")) : sequencePanelClass, "lblWpEffectFilterMat")));
				filterMatPanel = new LwPanel();
				filterMatPanel.setLwLayout(new GridLayout2(2, 0).setGaps(4, 0));
				filterMatPanel.setInsets(0, 0, 0, 0);
				filterMatField = new TooltipLabel2("");
				filterMatField.setPSSize(80, -1);
				// populate() gives the tooltip the same text as the field.
				filterMatField.setTooltip(
					filterMatTooltip = new TooltipLabel());
				filterMatPanel.add(ConstraintPresets.TR, filterMatField);
				selectFilterMatButton = new KLwButton(Translator.get(sequencePanelClass == null ? (sequencePanelClass = loadClass("com.brivorio.master.SequenceEditorPanel")) : sequencePanelClass, "btnWpEffectFilterMatSelect"));
				selectFilterMatButton.addActionListener(this);
				filterMatPanel.add(ConstraintPresets.TR, selectFilterMatButton);
				add(filterMatPanel);
			
				add(ConstraintPresets.TR,
					filterMatAlphaLabel = new LwLabel(Translator.get(sequencePanelClass == null ? (sequencePanelClass = loadClass("com.brivorio.master.SequenceEditorPanel")) : sequencePanelClass, "lblWpEffectFilterMatAlpha")));
				filterMatAlphaPanel = new LwPanel();
				filterMatAlphaPanel.setLwLayout(new AlignmentLayout(2, 4));
				filterMatAlphaPanel.setInsets(0, 0, 4, 4);
				filterMatAlphaEditPanel = new LwPanel();
				filterMatAlphaEditPanel.setLwLayout(new GridLayout2(1, 0));
				filterMatAlphaSpinner = new DecimalSpin(ALPHA_STEP_DIGITS);
				filterMatAlphaSpinner.setBound(0, 100);
				filterMatAlphaSpinner.setStep(ALPHA_STEP);
				filterMatAlphaSpinner.addActionListener(this);
				filterMatAlphaEditPanel.add(ConstraintPresets.R, filterMatAlphaSpinner);
				filterMatAlphaPanel.add(filterMatAlphaEditPanel);
				filterMatAlphaAddPanel = new LwPanel();
				filterMatAlphaAddPanel.setLwLayout(new GridLayout2(1, 0));
				addFilterMatAlphaButton = new KLwButton(Translator.get(sequencePanelClass == null ? (sequencePanelClass = loadClass("com.brivorio.master.SequenceEditorPanel")) : sequencePanelClass, "btnWpEffectAddFilterMatAlpha"));
				addFilterMatAlphaButton.addActionListener(this);
				filterMatAlphaAddPanel.add(ConstraintPresets.TR, addFilterMatAlphaButton);
				filterMatAlphaPanel.add(filterMatAlphaAddPanel);
				add(filterMatAlphaPanel);
			
				add(ConstraintPresets.TR,
					filterMatCurveLabel = new LwLabel(Translator.get(sequencePanelClass == null ? (sequencePanelClass = loadClass("com.brivorio.master.SequenceEditorPanel")) : sequencePanelClass, "lblWpEffectFilterMatCurve")));
				filterMatCurvePanel = new LwPanel();
				filterMatCurvePanel.setLwLayout(new AlignmentLayout(2, 4));
				filterMatCurvePanel.setInsets(0, 0, 4, 4);
				curveEditPanel = new LwPanel();
				curveEditPanel.setLwLayout(new GridLayout2(1, 0));
				// The edit button opens the shared curve dialog, and the add button below creates
				// a curve where one is missing.
				editFilterMatCurveButton = new KLwButton(Translator.get(sequencePanelClass == null ? (sequencePanelClass = loadClass("com.brivorio.master.SequenceEditorPanel")) : sequencePanelClass, "btnWpEffectEditFilterMatCurve"));
				editFilterMatCurveButton.addActionListener(this);
				curveEditPanel.add(ConstraintPresets.TR, editFilterMatCurveButton);
				filterMatCurvePanel.add(curveEditPanel);
				addCurvePanel = new LwPanel();
				addCurvePanel.setLwLayout(new GridLayout2(1, 0));
				addFilterMatCurveButton = new KLwButton(Translator.get(sequencePanelClass == null ? (sequencePanelClass = loadClass("com.brivorio.master.SequenceEditorPanel")) : sequencePanelClass, "btnWpEffectAddFilterMatCurve"));
				addFilterMatCurveButton.addActionListener(this);
				addCurvePanel.add(ConstraintPresets.TR, addFilterMatCurveButton);
				filterMatCurvePanel.add(addCurvePanel);
				add(filterMatCurvePanel);
			}
		}

		/**
		 * Resets every toggle in this row to off except the one given. Passing null resets all of
		 * them.
		 */
		public void detachInteractors(MultiStateButton except)
		{
			if(translationToggle != null
				&& (except == null
					|| except != translationToggle))
			{
				translationToggle.setState(null);
			}
			if(pivotToggle != null
				&& (except == null
					|| except != pivotToggle))
			{
				pivotToggle.setState(null);
			}
			if(rotationToggle != null
				&& (except == null
					|| except != rotationToggle))
			{
				rotationToggle.setState(null);
			}
		}

		/**
		 * Shows the cell of column curWpIdx in this row. Each section shows its spinners when the
		 * waypoint has that effect and its add button otherwise. Sections the constructor did not
		 * build are skipped through the null checks.
		 */
		public void populate(int curWpIdx)
		{
			try {
				updating = true;
				// wpIdx records the shown column, which the row's handlers use to index the grid.
				wpIdx = curWpIdx;
				// A negative index hides the row and turns off its interactors.
				if(wpIdx < 0) {
					setVisible(false);
					waypoint = null;
					detachInteractors(null);
					return;
				}
				setVisible(true);
				// The cell may be null. Every effect then counts as missing, and the add buttons
				// are shown.
				waypoint = owner.waypointGrid[seqIdx][wpIdx];

				PositionModel pos = null;
				PivotModel piv = null;
				OrientationModel ori = null;
				AlphaModel alpha = null;
				FilterMaterialModel filterMat = null;
				AlphaModel filterMatAlpha = null;
				CurveModel filterMatCurve = null;

				if(waypoint != null) {
					pos = waypoint.getPosition();
					piv = waypoint.getPivot();
					ori = waypoint.getOrientation();
					alpha = waypoint.getAlpha();
					filterMat = waypoint.getFilterMaterial();
				}
	
				if(pos != null) {
					posEditPanel.setVisible(true);
					posAddPanel.setVisible(false);
					// Example: a position of (1.5, 0, -2) fills the spinners with 15000, 0 and
					// -20000.
					posXSpinner.setValue(posToFixed(pos.getX()));
					posYSpinner.setValue(posToFixed(pos.getY()));
					posZSpinner.setValue(posToFixed(pos.getZ()));
				} else if (posEditPanel != null) {
					posEditPanel.setVisible(false);
					posAddPanel.setVisible(true);
				}
				if(piv != null) {
					pivEditPanel.setVisible(true);
					pivAddPanel.setVisible(false);
					pivXSpinner.setValue(posToFixed(piv.getX()));
					pivYSpinner.setValue(posToFixed(piv.getY()));
					pivZSpinner.setValue(posToFixed(piv.getZ()));
				} else if (pivEditPanel != null) {
					pivEditPanel.setVisible(false);
					pivAddPanel.setVisible(true);
				}
				if(ori != null) {
					oriEditPanel.setVisible(true);
					oriAddPanel.setVisible(false);
					// Example: theta 90 is shown as 900 tenths.
					oriThetaSpinner.setValue(degreesToTenths(ori.getTheta()));
					oriPhiSpinner.setValue(degreesToTenths(ori.getPhi()));
					oriPsiSpinner.setValue(degreesToTenths(ori.getPsi()));
				} else if (oriEditPanel != null) {
					oriEditPanel.setVisible(false);
					oriAddPanel.setVisible(true);
				}
				if(alpha != null) {
					alphaEditPanel.setVisible(true);
					alphaAddPanel.setVisible(false);
					// Example: alpha 0.75 is shown as 75.
					alphaSpinner.setValue(alphaToPercent(alpha.getValue()));
				} else if (alphaEditPanel != null) {
					alphaEditPanel.setVisible(false);
					alphaAddPanel.setVisible(true);
				}
				if(filterMat != null) {
					filterMatPanel.setVisible(true);
					// The same text goes to the field and to its tooltip.
					String text = describeFilterMaterial(filterMat);
					filterMatField.setText(text);
					filterMatTooltip.setText(text);
					// Filter alpha and curve are read only from an existing filter material, so
					// without one their add buttons are shown.
					filterMatAlpha = filterMat.getAlpha();
					filterMatCurve = filterMat.getCurve();
				} else if (filterMatField != null) {
					// Without a filter material the field is cleared, and the panel's visibility
					// is left as it is.
					filterMatField.setText("");
				}
				if(filterMatAlpha != null) {
					filterMatAlphaEditPanel.setVisible(true);
					filterMatAlphaAddPanel.setVisible(false);
					filterMatAlphaSpinner.setValue(alphaToPercent(filterMatAlpha.getValue()));
				} else if (filterMatAlphaEditPanel != null) {
					filterMatAlphaEditPanel.setVisible(false);
					filterMatAlphaAddPanel.setVisible(true);
				}
				if(filterMatCurve != null) {
					curveEditPanel.setVisible(true);
					addCurvePanel.setVisible(false);
				} else if (curveEditPanel != null) {
					curveEditPanel.setVisible(false);
					addCurvePanel.setVisible(true);
				}
			} finally {
				updating = false;
			}
		}

		/**
		 * Changing a mode combo sets the mode of the matching shared interactor, if it exists. The
		 * interactor keeps that mode for every row until it is changed again.
		 */
		public void selected(LwSelectionEvent e)
		{
			Object source = e.getSource();
			if(source == translationMode) {
				if(translationInteractor != null) {
					Integer mode = (Integer) translationMode.getSelectedUserItem();
					translationInteractor.setInteractorMode(mode.intValue());
				}
			} else if (source == pivotMode) {
				if(pivotInteractor != null) {
					Integer mode = (Integer) pivotMode.getSelectedUserItem();
					pivotInteractor.setInteractorMode(mode.intValue());
				}
			} else if (source == rotationMode) {
				if(rotationInteractor != null) {
					Integer mode = (Integer) rotationMode.getSelectedUserItem();
					rotationInteractor.setInteractorMode(mode.intValue());
				}
			}
		}

		/**
		 * Deselection needs no action in a row.
		 */
		public void deselected(LwSelectionEvent e)
		{
		}

		public void actionPerformed(LwActionEvent ae)
		{
			// Ignores the events fired while populate() sets spinner values, and any events while
			// the row is hidden (wpIdx < 0).
			if(updating || wpIdx < 0) return;
			// Each spinner branch writes into an effect the waypoint already has, since spinners
			// are shown only for effects that are present, and then applies the column again.
			Object source = ae.getSource();
			if(source == posXSpinner) {
				// Example: spinner value 12345 stores x 1.2345.
				waypoint.getPosition().setX(fixedToPos(posXSpinner.getValue()));
				commitEdit();
			} else if(source == posYSpinner) {
				waypoint.getPosition().setY(fixedToPos(posYSpinner.getValue()));
				commitEdit();
			} else if(source == posZSpinner) {
				waypoint.getPosition().setZ(fixedToPos(posZSpinner.getValue()));
				commitEdit();
			} else if(source == pivXSpinner) {
				waypoint.getPivot().setX(fixedToPos(pivXSpinner.getValue()));
				commitEdit();
			} else if(source == pivYSpinner) {
				waypoint.getPivot().setY(fixedToPos(pivYSpinner.getValue()));
				commitEdit();
			} else if(source == pivZSpinner) {
				waypoint.getPivot().setZ(fixedToPos(pivZSpinner.getValue()));
				commitEdit();
			} else if(source == oriThetaSpinner) {
				// Example: spinner value 457 stores theta 45.7 degrees.
				waypoint.getOrientation().setTheta(tenthsToDegrees(oriThetaSpinner.getValue()));
				commitEdit();
			} else if(source == oriPhiSpinner) {
				waypoint.getOrientation().setPhi(tenthsToDegrees(oriPhiSpinner.getValue()));
				commitEdit();
			} else if(source == oriPsiSpinner) {
				waypoint.getOrientation().setPsi(tenthsToDegrees(oriPsiSpinner.getValue()));
				commitEdit();
			} else if(source == alphaSpinner) {
				// Example: spinner value 50 stores alpha 0.5.
				waypoint.getAlpha().setValue(percentToAlpha(alphaSpinner.getValue()));
				commitEdit();
			} else if(source == filterMatAlphaSpinner) {
				waypoint.getFilterMaterial().setAlpha(percentToAlpha(filterMatAlphaSpinner.getValue()));
				commitEdit();
			} else if(source == editFilterMatCurveButton) {
				// The cell is read from the grid again; nothing happens without a waypoint or a
				// filter material.
				WaypointModel waypoint = owner.waypointGrid[seqIdx][wpIdx];
				if(waypoint == null) return;
				FilterMaterialModel filterMat = waypoint.getFilterMaterial();
				if(filterMat == null) return;
				owner.detachAllInteractors(null);
				// The button is passed as the context, but complete() acts only on the filter
				// material dialog, so closing the curve dialog causes no further update here.
				owner.showCurveEditor(filterMat, this, editFilterMatCurveButton);
			} else if (source == addPosButton) {
				// Add buttons on an empty cell first add a waypoint at this column's p and ID to
				// this row's sub-sequence only. addWaypoint() calls populate(), which builds new
				// row panels, so this instance is stale afterwards. That is why o and waypoint are
				// re-read from owner.wpRows.
				SequenceRowPanel o = this;
				WaypointModel waypoint = o.waypoint;
				int effSeqIdx = seqIdx, effWpIdx = wpIdx;
				if(waypoint == null) {
					// The added waypoint takes the column's p, the shared description field's text
					// and the column ID, so it lands in the same column after the rebuild.
					owner.addWaypoint(effSeqIdx,
						owner.waypointPs[effWpIdx],
						owner.wpDescField.getText(),
						owner.waypointIds[effWpIdx]);
					o = owner.wpRows[effSeqIdx];
					waypoint = o.waypoint;
				}
				// Stops if no waypoint appeared or the effect already exists.
				if(waypoint == null || waypoint.getPosition() != null) return;
				SequenceModel seq = (SequenceModel) owner.subSequences.elementAt(effSeqIdx);
				ObjectModel object = seq.getMaster().getObjects().getObject(seq.getObject());
				// The start value needs the row's target object; without one nothing is added.
				if(object == null) return;
				float x = 0, y = 0, z = 0;
				PositionModel curPos = object.getPosition();
				if(curPos != null) {
					x = curPos.getX();
					y = curPos.getY();
					z = curPos.getZ();
				}
				// The new effect is set on every waypoint this row's sub-sequence has. The start
				// value is taken from the target object's current position, or the origin if it
				// has none.
				int numWps = owner.waypointPs.length;
				// The loop index hides the field wpIdx, while effWpIdx keeps the column that is
				// shown.
				for(int wpIdx=0; wpIdx < numWps; wpIdx++) {
					WaypointModel wp = owner.waypointGrid[effSeqIdx][wpIdx];
					if(wp != null) wp.setPosition(new PositionModel(x,y,z));
				}
				// The row now shown is refreshed at the same column.
				o.populate(effWpIdx);
				// Once the waypoint has a position, an active pivot interactor has to compensate
				// position as well. This matches the setting made when the pivot toggle is
				// switched on.
				if(o.pivotToggle.getState() != null
					&& owner.pivotInteractor != null)
					owner.pivotInteractor.setCompensatePosition(true);
			} else if (source == addPivButton) {
				// Same steps as the position button, for the pivot effect.
				SequenceRowPanel o = this;
				WaypointModel waypoint = o.waypoint;
				int effSeqIdx = seqIdx, effWpIdx = wpIdx;
				if(waypoint == null) {
					owner.addWaypoint(effSeqIdx,
						owner.waypointPs[effWpIdx],
						owner.wpDescField.getText(),
						owner.waypointIds[effWpIdx]);
					o = owner.wpRows[effSeqIdx];
					waypoint = o.waypoint;
				}
				if(waypoint == null || waypoint.getPivot() != null) return;
				SequenceModel seq = (SequenceModel) owner.subSequences.elementAt(effSeqIdx);
				ObjectModel object = seq.getMaster().getObjects().getObject(seq.getObject());
				if(object == null) return;
				// The pivot start value comes from the object's current pivot, or the origin if it
				// has none.
				float x = 0, y = 0, z = 0;
				PivotModel curPiv = object.getPivot();
				if(curPiv != null) {
					x = curPiv.getX();
					y = curPiv.getY();
					z = curPiv.getZ();
				}
				int numWps = owner.waypointPs.length;
				for(int wpIdx=0; wpIdx < numWps; wpIdx++) {
					WaypointModel wp = owner.waypointGrid[effSeqIdx][wpIdx];
					if(wp != null) wp.setPivot(new PivotModel(x,y,z));
				}
				o.populate(effWpIdx);
			} else if (source == addOriButton) {
				// Same steps for orientation. The start angles come from the object's orientation,
				// or zero if it has none.
				SequenceRowPanel o = this;
				WaypointModel waypoint = o.waypoint;
				int effSeqIdx = seqIdx, effWpIdx = wpIdx;
				if(waypoint == null) {
					owner.addWaypoint(effSeqIdx,
						owner.waypointPs[effWpIdx],
						owner.wpDescField.getText(),
						owner.waypointIds[effWpIdx]);
					o = owner.wpRows[effSeqIdx];
					waypoint = o.waypoint;
				}
				if(waypoint == null || waypoint.getOrientation() != null) return;
				SequenceModel seq = (SequenceModel) owner.subSequences.elementAt(effSeqIdx);
				ObjectModel object = seq.getMaster().getObjects().getObject(seq.getObject());
				if(object == null) return;
				float th = 0, ph = 0, ps = 0;
				OrientationModel curOri = object.getOrientation();
				if(curOri != null) {
					th = curOri.getTheta();
					ph = curOri.getPhi();
					ps = curOri.getPsi();
				}
				int numWps = owner.waypointPs.length;
				for(int wpIdx=0; wpIdx < numWps; wpIdx++) {
					WaypointModel wp = owner.waypointGrid[effSeqIdx][wpIdx];
					if(wp != null) wp.setOrientation(new OrientationModel(th,ph,ps));
				}
				o.populate(effWpIdx);
			} else if (source == addAlphaButton) {
				// Same steps for alpha, with a default of 1 instead of zero.
				SequenceRowPanel o = this;
				WaypointModel waypoint = o.waypoint;
				int effSeqIdx = seqIdx, effWpIdx = wpIdx;
				if(waypoint == null) {
					owner.addWaypoint(effSeqIdx,
						owner.waypointPs[effWpIdx],
						owner.wpDescField.getText(),
						owner.waypointIds[effWpIdx]);
					o = owner.wpRows[effSeqIdx];
					waypoint = o.waypoint;
				}
				if(waypoint == null || waypoint.getAlpha() != null) return;
				SequenceModel seq = (SequenceModel) owner.subSequences.elementAt(effSeqIdx);
				ObjectModel object = seq.getMaster().getObjects().getObject(seq.getObject());
				if(object == null) return;
				AlphaModel curAlpha = object.getAlpha();
				// Alpha defaults to 1 when the target object has no alpha of its own.
				float value = 1;
				if(curAlpha != null) value = curAlpha.getValue();
				int numWps = owner.waypointPs.length;
				for(int wpIdx=0; wpIdx < numWps; wpIdx++) {
					WaypointModel wp = owner.waypointGrid[effSeqIdx][wpIdx];
					if(wp != null) wp.setAlpha(new AlphaModel(value));
				}
				o.populate(effWpIdx);
			} else if (source == addFilterMatAlphaButton
				|| source == addFilterMatCurveButton) {
				// Both buttons add a filter material to each waypoint of the row that lacks one,
				// then add only the missing alpha or curve.
				SequenceRowPanel o = this;
				WaypointModel waypoint = o.waypoint;
				int effSeqIdx = seqIdx, effWpIdx = wpIdx;
				if(waypoint == null) {
					owner.addWaypoint(effSeqIdx,
						owner.waypointPs[effWpIdx],
						owner.wpDescField.getText(),
						owner.waypointIds[effWpIdx]);
					o = owner.wpRows[effSeqIdx];
					waypoint = o.waypoint;
				}
				// Unlike the other add buttons, this one needs no target object.
				if(waypoint == null) return;

				Vector sampleSelect = null;
				SequenceModel seq = (SequenceModel) owner.subSequences.elementAt(effSeqIdx);
				AlphaModel curAlpha = null;
				CurveModel curCurve = null;
				FilterMaterialModel filterMat = waypoint.getFilterMaterial();
				// The default filter alpha and curve come from the first material in this
				// waypoint's current selection, and that selection is passed to any new filter
				// material in the row. Alpha falls back to 1 when there is no such material.
				if(filterMat != null
					&& filterMat.getSelect().size() > 0)
				{
					sampleSelect = filterMat.getSelect();
					String firstMatId = ((SelectModel) sampleSelect.firstElement()).getID();
					MaterialModel firstMat = seq.getMaster().getMaterials()
						.getMaterial(firstMatId);
					// A selected ID unknown to the master leaves alpha and curve at their
					// defaults.
					if(firstMat != null) {
						curAlpha = firstMat.getAlpha();
						curCurve = firstMat.getCurve();
					}
				}

				float alphaValue = 1;
				if(curAlpha != null) alphaValue = curAlpha.getValue();

				int numWps = owner.waypointPs.length;
				for(int wpIdx=0; wpIdx < numWps; wpIdx++) {
					// waypoint is reused for each cell of the row.
					waypoint = owner.waypointGrid[effSeqIdx][wpIdx];
					if(waypoint != null) {
						filterMat = waypoint.getFilterMaterial();
						if(filterMat == null) {
							// New filter materials get the sample selection, which is null when
							// the clicked waypoint had no selection.
							filterMat = new FilterMaterialModel(waypoint,
								sampleSelect, null);
							waypoint.setFilterMaterial(filterMat);
						}
						if(source == addFilterMatAlphaButton
							&& filterMat.getAlpha() == null)
						{
							// Existing alpha values are kept; only missing ones get alphaValue.
							filterMat.setAlpha(alphaValue);
						}
						if(source == addFilterMatCurveButton
							&& filterMat.getCurve() == null)
						{
							// The new curve is built from the first material's curve, which may be
							// null.
							filterMat.setCurve(new CurveSmoothModel(curCurve));
						}
					}
				}
				o.populate(effWpIdx);
			} else if (source == selectFilterMatButton) {
				// Interactors are switched off before the dialog opens.
				owner.detachAllInteractors(null);
				WaypointModel waypoint = owner.waypointGrid[seqIdx][wpIdx];
				FilterMaterialModel filterMat = waypoint != null
					? waypoint.getFilterMaterial() : null;
				int numWps = owner.waypointPs.length;
				// If the selected cell has no filter material, the first one found in this row
				// preselects the dialog's checkboxes.
				for(int wpIdx=0; filterMat == null && wpIdx < numWps; wpIdx++) {
					waypoint = owner.waypointGrid[seqIdx][wpIdx];
					if(waypoint != null) filterMat = waypoint.getFilterMaterial();
				}
				// The row is the completion listener and the button is the context, which
				// complete() matches.
				owner.showFilterMatSelect(filterMat, this, selectFilterMatButton);
			} else if (source == translationToggle) {
				// The toggle state is the scale: null when switched off, 1 or 2 otherwise.
				Float scale = (Float) translationToggle.getState();
				if(scale == null) {
					// Switching off removes the row as a listener, detaches the interactor from
					// its target and removes it from the adapter. Without an adapter or an
					// interactor, only the combo is hidden.
					if(owner.mesonAdapter != null && translationInteractor != null) {
						translationInteractor.removeInteractor3DListener(this);
						translationInteractor.detach();
						owner.mesonAdapter.removeInteractor3D(translationInteractor);
					}
					translationMode.setVisible(false);
				} else {
					// Only one interactor toggle stays active across all rows. The others are
					// switched off first.
					owner.detachAllInteractors(translationToggle);
					// The target is the object named by this row's sub-sequence.
					SequenceModel seq = (SequenceModel) owner.subSequences.elementAt(seqIdx);
					ObjectModel target = seq.getMaster().getObjects().getObject(seq.getObject());
					if(owner.mesonAdapter != null && target != null) {
						// The interactor is created once and shared by all rows. Its mode comes
						// from the combo of the row that creates it.
						if(translationInteractor == null) {
							translationInteractor = new Int3DPositionInteractor();
							Integer mode = (Integer) translationMode.getSelectedUserItem();
							translationInteractor.setInteractorMode(mode.intValue());
						}
						// The scale and listener are set on every switch-on, since the shared
						// interactor may last have served another row.
						translationInteractor.setInteractorScale(scale.floatValue());
						translationInteractor.addInteractor3DListener(this);
						translationInteractor.attach(target);
						owner.mesonAdapter.addInteractor3D(translationInteractor);
					}
					// The mode combo is shown even when no interactor could be attached.
					translationMode.setVisible(true);
				}
			} else if (source == pivotToggle) {
				// Same on and off handling as translation, using the pivot interactor.
				Float scale = (Float) pivotToggle.getState();
				if(scale == null) {
					if(owner.mesonAdapter != null && owner.pivotInteractor != null) {
						owner.pivotInteractor.removeInteractor3DListener(this);
						owner.pivotInteractor.detach();
						owner.mesonAdapter.removeInteractor3D(owner.pivotInteractor);
					}
					pivotMode.setVisible(false);
				} else {
					owner.detachAllInteractors(pivotToggle);
					SequenceModel seq = (SequenceModel) owner.subSequences.elementAt(seqIdx);
					ObjectModel target = seq.getMaster().getObjects().getObject(seq.getObject());
					if(owner.mesonAdapter != null && target != null) {
						if(pivotInteractor == null) {
							pivotInteractor = new PositionInteractor();
							Integer mode = (Integer) pivotMode.getSelectedUserItem();
							pivotInteractor.setInteractorMode(mode.intValue());
						}
						// Position compensation is enabled only when this waypoint keys a
						// position.
						pivotInteractor.setCompensatePosition(
							waypoint.getPosition() != null);
						pivotInteractor.setInteractorScale(scale.floatValue());
						pivotInteractor.addInteractor3DListener(this);
						pivotInteractor.attach(target);
						owner.mesonAdapter.addInteractor3D(pivotInteractor);
					}
					pivotMode.setVisible(true);
				}
			} else if (source == rotationToggle) {
				// Same handling for rotation, using the rotation interactor.
				Float scale = (Float) rotationToggle.getState();
				if(scale == null) {
					if(owner.mesonAdapter != null && owner.rotationInteractor != null) {
						owner.rotationInteractor.removeInteractor3DListener(this);
						owner.rotationInteractor.detach();
						owner.mesonAdapter.removeInteractor3D(owner.rotationInteractor);
					}
					rotationMode.setVisible(false);
				} else {
					owner.detachAllInteractors(rotationToggle);
					SequenceModel seq = (SequenceModel) owner.subSequences.elementAt(seqIdx);
					ObjectModel target = seq.getMaster().getObjects().getObject(seq.getObject());
					if(owner.mesonAdapter != null && target != null) {
						if(rotationInteractor == null) {
							rotationInteractor = new RotationInteractor();
							Integer mode = (Integer) rotationMode.getSelectedUserItem();
							rotationInteractor.setInteractorMode(mode.intValue());
						}
						rotationInteractor.setInteractorScale(scale.floatValue());
						rotationInteractor.addInteractor3DListener(this);
						rotationInteractor.attach(target);
						owner.mesonAdapter.addInteractor3D(rotationInteractor);
					}
					rotationMode.setVisible(true);
				}
			}
		}

		/**
		 * Handles only OK from the filter material dialog that this row opened; the curve dialog's
		 * close passes through.
		 */
		public void complete(Object context, Object option, Object value)
		{
			if(context == selectFilterMatButton && option == KLwOptionPane.OK_OPTION) {
				Vector selectedIDs = new Vector();
				// The checkboxes are in the order showFilterMatSelect added them, and each user
				// object is a material ID.
				int num = owner.filterMatList.count();
				for(int i=0; i<num; i++) {
					ActionCheckbox checkbox = (ActionCheckbox) owner.filterMatList.get(i);
					if(checkbox.getState())
						selectedIDs.addElement(checkbox.getUserObject());
				}
				// The confirmed selection replaces the material list of every waypoint in this row
				// that already has a filter material. Waypoints without one are left unchanged.
				int numWps = owner.waypointPs.length;
				for(int wpIdx=0; wpIdx < numWps; wpIdx++) {
					WaypointModel waypoint = owner.waypointGrid[seqIdx][wpIdx];
					if(waypoint == null) continue;
					FilterMaterialModel filterMat = waypoint.getFilterMaterial();
					if(filterMat == null) continue;
					Vector select = filterMat.getSelect();
					// The selection vector is emptied and refilled, so each filter material gets
					// new SelectModel entries for the chosen IDs.
					select.removeAllElements();
					Iterator iter = selectedIDs.iterator();
					while(iter.hasNext())
						select.add(new SelectModel(filterMat,
							(String)iter.next()));
					filterMat.setDirty();
				}
				// The row is refreshed from the model, then the selected waypoint is applied to
				// the sequence again so the change takes effect.
				populate(wpIdx);
				commitEdit();
			}
		}

		/**
		 * Nothing is stored when a drag starts.
		 */
		public void interactionBegin(InteractionEvent n) {
		}

		/**
		 * Intermediate changes are not written to the model; only interactionEnd() stores the
		 * result.
		 */
		public void interactionChange(InteractionEvent n) {
		}

		/**
		 * When a drag ends, reads the target object's runtime values and writes them, rounded to
		 * the spinner units, into this row's waypoint for the interactor that reported.
		 */
		public void interactionEnd(InteractionEvent n) {
			Interactor source = n.getSource();
			SequenceModel seq = (SequenceModel) owner.subSequences.elementAt(seqIdx);
			ObjectModel target = seq.getMaster().getObjects().getObject(seq.getObject());
			ObjectRuntime targetRT =
				seq.getMaster().getObjects().getRuntime(target);
			// Runtime values are rounded to the spinner precision before being stored, so the
			// model matches what the row displays. Example: posX 1.23456 becomes 12346 fixed,
			// which is stored as 1.2346.
			if(source == translationInteractor) {
				waypoint.getPosition().set(
					fixedToPos(posToFixed(targetRT.posX)),
					fixedToPos(posToFixed(targetRT.posY)),
					fixedToPos(posToFixed(targetRT.posZ)));
			} else if (source == pivotInteractor) {
				waypoint.getPivot().set(
					fixedToPos(posToFixed(targetRT.pivX)),
					fixedToPos(posToFixed(targetRT.pivY)),
					fixedToPos(posToFixed(targetRT.pivZ)));
				// A pivot drag may also move the object's position, so the position is written
				// back too when this waypoint keys one.
				if(waypoint.getPosition() != null) {
					waypoint.getPosition().set(
						fixedToPos(posToFixed(targetRT.posX)),
						fixedToPos(posToFixed(targetRT.posY)),
						fixedToPos(posToFixed(targetRT.posZ)));
				}
			} else if (source == rotationInteractor) {
				float th = targetRT.oriTh;
				float ph = targetRT.oriPh;
				float ps = targetRT.oriPs;
				OrientationModel ori = waypoint.getOrientation();
				// Angles are rounded to tenths of a degree, the orientation spinner unit. Example:
				// 45.67 becomes 457, which is stored as 45.7.
				ori.set(
					tenthsToDegrees(degreesToTenths(th)),
					tenthsToDegrees(degreesToTenths(ph)),
					tenthsToDegrees(degreesToTenths(ps)));
			}
			// The row is refreshed so the spinners show the stored values, and then the column is
			// applied again.
			populate(wpIdx);
			commitEdit();
		}
	}
}
