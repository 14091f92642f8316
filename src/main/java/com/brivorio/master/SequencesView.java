package com.brivorio.master;

import com.brivorio.i18n.Translator;
import com.brivorio.master.model.FilterMaterialModel;
import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.ObjectModel;
import com.brivorio.master.model.ScriptModel;
import com.brivorio.master.model.SequenceModel;
import com.brivorio.master.model.WaypointModel;
import com.brivorio.ui.lightweight.KLwFrame;
import com.brivorio.ui.lightweight.KLwOptionPane;
import com.brivorio.ui.lightweight.KLwSequencesView;
import com.brivorio.ui.lightweight.KLwViewsView;
import com.brivorio.ui.lightweight.Undoable;
import com.brivorio.ui.lightweight.SequenceEditor;

import java.awt.Rectangle;
import java.util.Enumeration;

import org.zaval.lw.LwBorderLayout;
import org.zaval.lw.LwBorderPan;
import org.zaval.lw.LwContainer;
import org.zaval.lw.LwLabel;
import org.zaval.lw.LwScrollPan;

/**
 * Singleton window holding the views strip and the sequences list, and owning the insert and edit
 * dialogs. Only one of those dialogs is open at a time, tracked by insertOpen and editOpen.
 */
class SequencesView implements ProjectListener,
	SequenceEditor, Undoable, CompletionListener, SequencePickListener {

	private KLwFrame frame = new KLwFrame(getClass(), null, new Rectangle(0, 375, 710, 310), false);

	private KLwSequencesView sequencesView;
	private KLwViewsView viewsView;

	private SequenceModel editedSequence;
	private SequenceEditorPanel editorPanel;
	private InsertSequencePanel insertPanel;

	private boolean insertOpen, editOpen;

	private static SequencesView instance;

	/**
	 * A singleton constructor
	 */
	private SequencesView() {
		LwContainer root = frame.getRoot();
		MainFrame.getInstance().makeChildDialogish(frame);
		root.setLwLayout(new LwBorderLayout());

		// On the top, place a horizontal grid of views
		viewsView = new KLwViewsView(this, RendererView.getInstance().getViewFactory());
		viewsView.setInsets(3, 3, 3, 3);
		LwBorderPan bp = new LwBorderPan();
		bp.add(LwBorderPan.TITLE, new LwLabel(Translator.get(getClass(), "viewsTitle")));
		bp.add(LwBorderPan.CENTER, viewsView);
		root.add(LwBorderLayout.NORTH, bp);

		// In the center, place the main sequences view
		sequencesView = new KLwSequencesView(this, this);
		sequencesView.setLightingEditor(RendererView.getInstance().getLightingEditor());
		sequencesView.getSceneButton().setVisible(false);
		sequencesView.setInsets(3, 3, 3, 3);
		bp = new LwBorderPan();
		bp.add(LwBorderPan.TITLE, new LwLabel(Translator.get(getClass(), "seqsTitle")));
		bp.add(LwBorderPan.CENTER, new LwScrollPan(sequencesView));
		root.add(LwBorderLayout.CENTER, bp);

		frame.validate();
		frame.addKeyListener(ProjectController.getInstance().makeKeyListener());

		// Listeners are registered only after both views exist, because their callbacks call into
		// sequencesView and refresh().
		ProjectController.getInstance().addProjectListener(this);
		RendererView.getInstance().addSequencePickListener(this);

		// With no project loaded, this hides the frame instead of populating.
		refresh();
	}

	/**
	 * A Singleton accessor
	 *
	 * @return The singleton instance
	 */
	public static synchronized SequencesView getInstance() {
		if (instance == null) {
			instance = new SequencesView();
		}
		return instance;
	}

	/**
	 * Notify the sequences view that it's "time" - used to synchronize visual representations with
	 * the playback routines.
	 */
	public static void tickInstance() {
		// Ticks never create the window; they are dropped until something calls getInstance().
		if (instance == null) {
			return;
		}
		instance.tick();
	}

	public void makeVisible() {
		frame.makeVisible();
		refresh();
	}

	private void refresh() {
		MasterModel master = ProjectController.getInstance().getProject();

		// If we don't have a master, we don't want to be showing...
		if (master == null) {
			frame.setVisible(false);
			return;
		}

		sequencesView.populate(master);
		viewsView.populate(master);
	}

	/**
	 * Create a new Light Object
	 */
	public void insertLight() {
		sequencesView.okLights();
		saveState("insertLight");
		ProjectController.getInstance().getProject().insertLight();
		makeVisible();
		sequencesView.editLights();
	}

	/**
	 * Delete the sequence selected in the sequences view; a hidden view may hold another
	 * project's, so only a showing one is asked.
	 */
	public void deleteSequence() {
		if (frame.isShowing()) {
			sequencesView.deleteSelected();
		}
	}

	/**
	 * Activate the sequence insertion dialog box
	 */
	public void insertSequence() {
		makeVisible();

		// An open edit dialog also blocks inserting, so the two dialogs never stack.
		if (insertOpen || editOpen) {
			// If the insert or edit dialog is already open, only focus the insert panel
			if (insertPanel != null) {
				insertPanel.requestFocus();
			}
			return;
		}
		insertOpen = true;

		if (insertPanel == null) {
			insertPanel = new InsertSequencePanel();
		}
		MasterModel master = ProjectController.getInstance().getProject();
		insertPanel.populate(master);
		KLwOptionPane.showOptionDialog(
			frame.getRoot(),
			Translator.get(getClass(), "insertSequenceTitle"),
			insertPanel,
			KLwOptionPane.PLAIN_MESSAGE,
			null,
			KLwOptionPane.OK_CANCEL_OPTIONS,
			null,
			null,
			this,
			INSERT_SEQUENCE);
	}

	/**
	 * complete() compares context with == against these literals. That matches because Java
	 * interns equal string literals, so pass these exact constants as the context.
	 */
	public static final String INSERT_SEQUENCE = "INSERT_SEQUENCE",
		EDIT_SEQUENCE = "EDIT_SEQUENCE";

	/**
	 * Navigate to the sequence editing dialog for a given sequence.
	 *
	 * @param seq Sequence to edit
	 */
	public void edit(SequenceModel seq) {
		this.editedSequence = seq;

		// Record an undo step, so that the edit can be reverted if the dialog is cancelled.
		saveState("editSequence");

		createSequenceEditDialog(seq);
		// Caps the editor height at 150 below the frame. For example, a 310-high frame limits the
		// panel to 160.
		if (editorPanel.getPreferredSize().height > frame.getSize().height - 150) {
			editorPanel.setPSSize(-1, frame.getSize().height - 150);
		}

		// Set flag so that insert requests don't open another dialog
		editOpen = true;
		// Open the dialog
		makeVisible();
		KLwOptionPane.showOptionDialog(
			frame.getRoot(),
			Translator.get(getClass(), "sequenceEditorTitle"),
			editorPanel,
			KLwOptionPane.PLAIN_MESSAGE,
			null,
			KLwOptionPane.OK_APPLY_CANCEL_OPTIONS,
			null,
			null,
			this,
			EDIT_SEQUENCE);
	}

	/**
	 * Construct or reuse the sequence editor
	 *
	 * @param seq New sequence to edit
	 * @return The populated editor panel
	 */
	public SequenceEditorPanel createSequenceEditDialog(SequenceModel seq) {
		if (editorPanel == null) {
			editorPanel = new SequenceEditorPanel(RendererView.getInstance().getMesonAdapter());
		}
		editorPanel.populate(seq);
		return editorPanel;
	}

	/**
	 * Constructs a new sequence on create sequence or create set.
	 *
	 * @param obj обьект или null для фильтера / материала
	 * @param discrete  If true, create a single state.  If false, create a start and an end state.
	 * @return The new sequence
	 */
	public SequenceModel newSequence(ObjectModel obj, boolean discrete) {

		MasterModel master = ProjectController.getInstance().getProject();

		// Insert the sequence - like insertlight, we need to save the state in case we undo it.
		saveState("insertSequence");

		SequenceModel sequence = new SequenceModel(master.getSequences());

		// Every sequence starts with a first waypoint
		WaypointModel firstWp = new WaypointModel();
		firstWp.setID("wp0");
		sequence.addWaypoint(firstWp);

		if (obj != null) {    // we have an object
			sequence.setDesc(obj.getDesc());
			sequence.setObject(obj.getID());
		} else {// we're placing a filter / material on the first waypoint
			sequence.setDesc("Unnamed");
			firstWp.setFilterMaterial(new FilterMaterialModel(firstWp, null, null));
		}

		// Discrete sequences have one state with no position. Otherwise "wp0" sits at 0 and "wp1"
		// at 1.
		if (discrete) {
			firstWp.setDesc("State 1");
			firstWp.setP(null);
		} else {
			firstWp.setDesc("Start");
			firstWp.setP(new Float(0.0f));

			// Make a final state
			WaypointModel lastWp = new WaypointModel(firstWp);
			lastWp.setID("wp1");
			lastWp.setDesc("End");
			lastWp.setP(new Float(1.0f));
			sequence.addWaypoint(lastWp);
		}

		// Add the sequence and mark it dirty
		master.getSequences().getSequence().addElement(sequence);
		sequence.setDirty();

		ScriptModel initScript = master.getScripts().getScript(master.getScripts().getInit());
		if (initScript != null) {
			// Makes the init script start the new sequence at time 0 on its first waypoint.
			initScript.addAt(0.0f, sequence.getID(), firstWp.getP(), firstWp.getID());
		}

		// Refresh the view.
		commitChange();
		refresh();
		return sequence;
	}

	public void saveState(String desc) {
		ProjectController.getInstance().saveForUndo(desc, false);
	}

	public void commitChange() {
		ProjectController.getInstance().fireProjectChanged(
			ProjectChangeEvent.VIEW_CHANGED);
	}

	public void undo() {
		ProjectController.getInstance().undo();
	}

	/**
	 * Called by the rendering panel when a new object is picked.
	 *
	 * @param pickedSeq Sequence to select in the sequences view
	 */
	public void sequencePicked(String pickedSeq) {
		sequencesView.makeVisible(pickedSeq);
	}

	/**
	 * Called by ProjectController when the project changes, in case we should refresh.  Project
	 * replacement, view and object changes rebuild the view while it is showing.
	 *
	 * @param event The change event
	 */
	public void projectChanged(ProjectChangeEvent event) {
		// Changes are ignored while hidden, since makeVisible() refreshes on show.
		if (!frame.isShowing()) {
			return;
		}
		// getID() drops the high bits, so PROJECT_REPLACED_BY_UNDO also counts as PROJECT_REPLACED
		// here.
		int id = event.getID();
		if (id == ProjectChangeEvent.PROJECT_REPLACED ||
			id == ProjectChangeEvent.VIEW_CHANGED ||
			id == ProjectChangeEvent.OBJECTS_CHANGED
			) {
			refresh();
		}
	}

	/**
	 * Called when the insert or edit dialog opened here is closed or applied
	 *
	 * @param context Requesting context
	 * @param option  option selected
	 * @param value   value of the dialog
	 */
	public void complete(Object context, Object option, Object value) {
		MasterModel master = ProjectController.getInstance().getProject();

		if (EDIT_SEQUENCE == context) {

			// If the user cancelled, undo the changes
			if (option != KLwOptionPane.APPLY_OPTION && option != KLwOptionPane.OK_OPTION) {
				// Cancel or close reverts to the snapshot saved in edit(), or to the one saved
				// after the last Apply.
				ProjectController.getInstance().undo();
			} else {
				if (editedSequence != null && master != null) {
					String seqID = editedSequence.getID();

					// We need to regenerate the waypoint IDs
					editedSequence.makeDescribedIDs();

					// Mark every script acting on this sequence dirty.
					Enumeration ennum = master.getScripts().getScript().elements();
					while (ennum.hasMoreElements()) {
						ScriptModel script = (ScriptModel) ennum.nextElement();
						if (script.actsOnSequence(seqID)) {
							script.setDirty();
						}
					}
				}

				// If this is an "apply", we need to notify the system that things changed.
				if (option == KLwOptionPane.APPLY_OPTION) {
					commitChange();

					// Next set up the next frame so we can undo next time
					saveState("editSequence");
				}
			}

			// Clean up, if the dialog is closing (OK or Cancel only...)
			if (option != KLwOptionPane.APPLY_OPTION) {
				if (editorPanel != null) {
					editorPanel.populate(null);
					// editOpen is cleared only when a panel exists. The panel always exists once
					// edit() has run.
					editOpen = false;
				}
			}
			refresh();
		}

		// The insert dialog was closed
		else if (INSERT_SEQUENCE == context) {
			insertOpen = false;
			if (option == KLwOptionPane.OK_OPTION) {

				SequenceModel sequence = null;
				if (insertPanel.isObjectSequence()) {
					// The insert panel has an object selected.  Get it:
					ObjectModel obj = master.getObjects().getObject(insertPanel.getObjectID());

					// Set up the sequence parameters
					sequence = newSequence(obj, insertPanel.isDiscrete());

				} else if (insertPanel.isFilterMaterialSequence()) {
					// The insert panel has a filter / material selected
					sequence = newSequence(null, insertPanel.isDiscrete());
				}

				// Switch to edit mode on the new sequence
				if (sequence != null) {
					// The new sequence opens straight into the edit dialog, which takes its own
					// undo snapshot.
					edit(sequence);
				}
			}
		}
	}

	/**
	 * Called on every animation tick to update this view.
	 */
	public void tick() {
		sequencesView.tick();
	}
}
