/*
 * Builds a lightweight panel that shows each sequence of a master model as one row of controls: a
 * label or checkbox, a position slider or a "discrete" note, a waypoint combo, a percentage label
 * and, with an editor, an edit button. populate rebuilds everything from the model and creates one
 * SequenceController per sequence that has waypoints. A controller writes user changes into its
 * sequence, and currentStateChanged refreshes it when that sequence's runtime reports a change; an
 * updating flag stops the refresh from being sent back. Reordering, merging, sorting and deleting
 * each call saveState and then commitChange on an optional Undoable before repopulating, and the
 * scene, lighting and script dialogs report back through complete. A chosen script and time are
 * stored under a lock and applied later by tick.
 */
package com.brivorio.ui.lightweight;

import com.brivorio.i18n.Translator;
import com.brivorio.master.CompletionListener;
import com.brivorio.master.model.AmbientLightModel;
import com.brivorio.master.model.BookmarkModel;
import com.brivorio.master.model.DirectionalLightModel;
import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.ScriptModel;
import com.brivorio.master.model.SequenceModel;
import com.brivorio.master.model.SequencesModel;
import com.brivorio.master.model.WaypointModel;
import com.brivorio.master.runtime.CurrentStateChangeListener;
import com.brivorio.master.runtime.SequenceRuntime;

import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.Vector;

import org.zaval.lw.Drawable;
import org.zaval.lw.LwButton;
import org.zaval.lw.LwCanvas;
import org.zaval.lw.LwCheckbox;
import org.zaval.lw.LwCombo;
import org.zaval.lw.LwComponent;
import org.zaval.lw.LwConstraints;
import org.zaval.lw.LwFlowLayout;
import org.zaval.lw.LwGroup;
import org.zaval.lw.LwImgRender;
import org.zaval.lw.LwLabel;
import org.zaval.lw.LwList;
import org.zaval.lw.LwPanel;
import org.zaval.lw.LwScrollPan;
import org.zaval.lw.LwSlider;
import org.zaval.lw.LwTextRender;
import org.zaval.lw.LwToolkit;
import org.zaval.lw.LwView;
import org.zaval.lw.LwViewProvider;
import org.zaval.lw.Switchable;
import org.zaval.lw.event.LwActionEvent;
import org.zaval.lw.event.LwActionListener;
import org.zaval.lw.event.LwSelectionEvent;
import org.zaval.lw.event.LwSelectionListener;
import org.zaval.misc.Alignment;

/**
 * Listens to its own buttons, combos and groups, to model state changes and to dialog completion.
 * It also supplies the slider scale labels as an LwViewProvider.
 */
public class KLwSequencesView extends LwPanel
implements CurrentStateChangeListener, LwSelectionListener, CompletionListener, LwViewProvider, LwActionListener
{
	public KLwSequencesView()
	{
		this(null, null);
	}
	public KLwSequencesView(Undoable history)
	{
		this(history, null);
	}
	public KLwSequencesView(SequenceEditor editor)
	{
		this(null, editor);
	}
	public KLwSequencesView(Undoable   history,
			SequenceEditor editor)
	{
		this(history, editor, false);
	}
	/**
	 * history and editor may be null: a null history skips undo bookkeeping, and a null editor
	 * drops the select checkboxes, edit buttons and reorder row. With partial and no editor, each
	 * row gets an enable checkbox instead. The buttons, merge combo, formats and constraints are
	 * created once here and reused by every populate call.
	 */
	public KLwSequencesView(Undoable   history,
			SequenceEditor editor, boolean partial)
	{
		this.editor  = editor;
		this.history = history;
		this.partial = partial;
		integerFormat = NumberFormat.getInstance();
		integerFormat.setMinimumFractionDigits(0);
		integerFormat.setMaximumFractionDigits(0);
		integerFormat.setMinimumIntegerDigits(1);
		// integerFormat prints whole numbers with one to three integer digits for the percentage
		// label. decimalFormat prints two decimals with at least two integer digits, so 3.5 prints
		// as 03.50 in the default locale's notation.
		integerFormat.setMaximumIntegerDigits(3);
		decimalFormat = NumberFormat.getInstance();
		decimalFormat.setMinimumFractionDigits(2);
		decimalFormat.setMaximumFractionDigits(2);
		decimalFormat.setMinimumIntegerDigits(2);

		labelConstraints   = new LwConstraints();
		comboConstraints   = new LwConstraints();
		headerConstraints  = new LwConstraints();
		rowConstraints     = new LwConstraints();

		// Only combos get fill 1, so they stretch across their grid cell while labels and sliders
		// keep their preferred size.
		labelConstraints .ax =
			comboConstraints .ax = 0;
		headerConstraints.ax = Alignment.RIGHT;

		rowConstraints   .ax = Alignment.LEFT;

		labelConstraints .ay =
			comboConstraints .ay =
			headerConstraints.ay =
			rowConstraints   .ay = 0;

		labelConstraints .fill =
			headerConstraints.fill =
			rowConstraints   .fill = 0;
		comboConstraints .fill = 1;

		labelConstraints .insets  = new Insets(2, 2, 2, 2);
		headerConstraints.insets =
			rowConstraints   .insets = new Insets(0, 2, 6, 2);

		// A single shared renderer that getView rewrites for every scale label of the script time
		// slider.
		timeRender = new LwTextRender("");
		timeRender.setForeground(LwToolkit.darkBlue);
		timeRender.setFont(new Font("SansSerif", Font.PLAIN, 10));

		sceneButton = new KLwButton(Translator.get(this.getClass(), "scene"));
		sceneButton.addActionListener(this);

		lightButton = new KLwButton(Translator.get(this.getClass(), "light" ));
		lightButton.addActionListener(this);

		moveUpButton = new KLwButton(Translator.get(this.getClass(), "moveUp" ));
		moveUpButton.addActionListener(this);

		moveDownButton = new KLwButton(Translator.get(this.getClass(), "moveDown"));
		moveDownButton.addActionListener(this);

		sortButton = new KLwButton(Translator.get(this.getClass(), "sort"));
		sortButton.addActionListener(this);

		// Entry 0 is a prompt with a null user item; selected treats null as "no merge" and
		// returns the combo to entry 0 after each pick.
		mergeCombo = new UserItemCombo();
		mergeCombo.add(Translator.get(this.getClass(), "mergeWithPrompt"), null);
		mergeCombo.select(0);
		mergeCombo.addLwSelectionListener(this);
	}
	public void setLightingEditor(LightingEditorListener editor)
	{
		lightingEditor = editor;
	}
	public void setMultiColumn(int maxHeight)
	{
		this.maxHeight = maxHeight;
	}
	public void setShowSceneControls(boolean showIt)
	{
		showSceneControls = showIt;
	}
	public KLwButton getSceneButton()
	{
		return sceneButton;
	}
	public KLwButton getLightButton()
	{
		return lightButton;
	}
	public void makeVisible(String seqID)
	{
		// Does nothing before the first populate or for an empty id. Only the first controller
		// whose sequence ID matches is scrolled to.
		if (seqID == null || seqID.equals("") || controllers == null) {
			return;
		}
		Enumeration en = controllers.elements();
		while (en.hasMoreElements()) {
			SequenceController controller = (SequenceController) en.nextElement();
			if (controller.sequence.getID().equals(seqID)) {
				controller.scrollIntoView();
				return;
			}
		}
	}
	/**
	 * Full rebuild from the model, called again after every change this view makes, so the
	 * selection is dropped and the move and merge controls start disabled until a row is picked.
	 * The listener is detached during the rebuild and added back at the end, and any open dialog
	 * is aborted first.
	 */
	public void populate(MasterModel master)
	{
		this.master = master;
		master.removeCurrentStateChangeListener(this);

		if (dialog != null) {
			dialog.abort();
		}

		final SequencesModel seqs  = master.getSequences();
		Vector               books = master.getBookmarks().getBookmark();
		controllers = new Vector();
		removeAll();
		setLwLayout(new LwBoxLayout(2));
		add(controlPanel = new LwPanel());
		controlPanel.setLwLayout(new LwBoxLayout());
		add(new Float(1.0f), columnPanel = new LwPanel());
		columnPanel.setLwLayout(new LwBoxLayout());

		moveUpButton  .setEnabled(false);
		moveDownButton.setEnabled(false);
		mergeCombo    .setEnabled(false);

		// The combo is rebuilt on each populate: the prompt at index 0, then one entry per
		// bookmark, then "fromScript". The prompt and "fromScript" both carry a null user item, so
		// selected tells them apart by index.
		bookmarkCombo = new UserItemCombo();
		bookmarkCombo.add(Translator.get(null, "select"), null);
		Enumeration bookEnum = books.elements();
		while (bookEnum.hasMoreElements()) {
			BookmarkModel bookmark = (BookmarkModel) bookEnum.nextElement();
			bookmarkCombo.add(bookmark.getDesc(), bookmark);
		}
		bookmarkCombo.add(Translator.get(this.getClass(), "fromScript"), null);
		bookmarkCombo.select(0);
		bookmarkCombo.addLwSelectionListener(this);
		bookmarkCombo.invalidate();
		bookmarkCombo.getList().invalidate();

		controlPanel.add(new Integer(40), new LwPanel());
		controlPanel.add(new LwLabel(Translator.get(this.getClass(), "bookmark")));
		controlPanel.add(bookmarkCombo);

		selectionGroup = new LwGroup();
		selectionGroup.addActionListener(this);
		Vector sequences = seqs.getSequence();
		int    numRows   = sequences.size();
		// With a height limit, the rows per column are (maxHeight - 52) / 27; for example, 700
		// gives 648 / 27 = 24. Without a limit, numRows is the sequence count and everything fits
		// in one column.
		if (maxHeight > 0) {
			numRows = (maxHeight - 52) / 27;
		}
		LwPanel column = null;
		// Column breaks count every sequence, including those without waypoints, which get no row.
		// A column can therefore hold fewer than numRows rows.
		for (int j = 0, len = sequences.size(); j < len; j++) {
			if (column == null || j % numRows == 0) {
				if (column != null) {
					LwPanel separator = new LwPanel();
					separator.getViewMan(true).setBorder("br.sunken");
					columnPanel.add(new Integer(2), separator);
				}
				column = new LwPanel();
				// Four cells per row (label, slider or discrete note, combo or blank, percent
				// label), plus a fifth for the edit button when an editor exists;
				// SequenceController adds exactly that many.
				column.setLwLayout(new GridLayout2((editor == null ? 4 : 5)));
				columnPanel.add(column);
			}
			SequenceModel seq = (SequenceModel) sequences.elementAt(j);
			if (seq.getWaypoint().size() > 0) {
				controllers.addElement(new SequenceController(column, seq));
			}
		}
		if (column != null) {
			final LwPanel finalColumn = column;
			// Filler width computed on demand from the enclosing scroll pane and the last column
			columnPanel.add(new Number() {
				LwComponent column = finalColumn;
				int width;
				// Walks up to the nearest LwScrollPan ancestor and takes its width minus 10 minus
				// the last column's preferred width; a pane 800 wide and a column 500 wide give
				// 290. The result is 0 when the panel is not inside a scroll pane.
				private void updateWidth()
				{
					LwComponent scrollPane;
					for (scrollPane = getLwParent();
					scrollPane != null && !(scrollPane instanceof LwScrollPan);
					scrollPane = scrollPane.getLwParent()) {
						;
					}
					if (scrollPane == null) {
						width = 0;
					}
					else {
						width = scrollPane.getSize().width - 10 - column.getPreferredSize().width;
					}
				}
				// Every accessor recomputes first, so whichever numeric form the layout reads
				// reflects the current sizes; the byte and short forms truncate by casting.
				public byte byteValue  ()
				{
					updateWidth();
					return (byte) width;
				}
				public short shortValue ()
				{
					updateWidth();
					return (short) width;
				}
				public int intValue  ()
				{
					updateWidth();
					return width;
				}
				public long longValue  ()
				{
					updateWidth();
					return width;
				}
				public float floatValue ()
				{
					updateWidth();
					return width;
				}
				public double doubleValue()
				{
					updateWidth();
					return width;
				}
			} , new LwCanvas());
		}
		// The scene button appears only when showSceneControls is set, and the light button only
		// when the model has lights.
		if (showSceneControls) {
			controlPanel.add(new Integer(20), new LwPanel());
			controlPanel.add(sceneButton);
			if (master.getObjects().hasLights()) {
				controlPanel.add(new Integer(5), new LwPanel());
				controlPanel.add(lightButton);
			}
		}
		// The enabled state is set even when the button is not placed here, because getLightButton
		// lets other code show it.
		lightButton.setEnabled(master.getObjects().hasLights());
		controlPanel.add(new Float(1.0f), new LwPanel());

		// The reorder, sort and merge row is added only with an editor, since only then do rows
		// carry select checkboxes in selectionGroup.
		if (editor != null) {
			LwPanel panel = new LwPanel();
			panel.setLwLayout(new LwBoxLayout());
			panel.add(moveUpButton  );
			panel.add(moveDownButton);
			panel.add(sortButton    );
			panel.add(new Integer(20), new LwPanel());
			panel.add(comboConstraints, mergeCombo);
			panel.add(new Float(1.0f), new LwPanel());
			add(panel);
		}
		master.addCurrentStateChangeListener(this);
	}
	/**
	 * Shows a single sequence with this panel itself as the column in a flow layout. There is no
	 * bookmark bar or filler, and no dialog is aborted. The sequence gets no row when it has no
	 * waypoints.
	 */
	public void populate(MasterModel master, String seqID)
	{
		this.master = master;
		master.removeCurrentStateChangeListener(this);

		SequenceModel seq = master.getSequences().getSequence(seqID);
		controllers = new Vector();
		removeAll();
		setLwLayout(new LwFlowLayout());
		if (seq.getWaypoint().size() > 0) {
			controllers.addElement(new SequenceController(this, seq));
		}
		master.addCurrentStateChangeListener(this);
	}
	public void deselected(LwSelectionEvent ev)
	{
	}
	public void selected(LwSelectionEvent ev)
	{
		// Merges the selected row's sequence into the chosen target only when both exist, taking
		// the undo snapshot before the change and committing after it.
		if (ev.getSource() == mergeCombo) {
			SequenceModel parent = (SequenceModel) mergeCombo.getSelectedUserItem();
			ActionCheckbox selected = (ActionCheckbox) selectionGroup.getSelected();
			if (parent != null && selected != null) {
				if (history != null) {
					history.saveState("undoMergeSequences");
				}
				((SequenceController) selected.getUserObject()).sequence.mergeInto(parent);
				if (history != null) {
					history.commitChange();
				}
				populate(master);
			}
			// Going back to the prompt lets the same target be chosen again later and still raise
			// a selection event.
			mergeCombo.select(0);
			return;
		}
		if (ev.getSource() == scriptList) {
			initScriptSlider();
			return;
		}
		if (ev.getSource() == bookmarkCombo) {
			// Index 0 is the prompt and is ignored. A bookmark entry makes that bookmark current,
			// and the null-item "fromScript" entry opens the script dialog.
			if (bookmarkCombo.getSelectedIndex() <= 0) {
				return;
			}
			BookmarkModel sel = (BookmarkModel) bookmarkCombo.getSelectedUserItem();
			if (sel != null) {
				sel.setCurrent();
			}
			else {
				// Refills the script list with only built-in or only user-defined scripts.
				// listedScripts is kept in the same order as scriptList, because the list index
				// is used to look up the model. It returns early while scripts is still null, as
				// happens when setSelected runs below on first use.
				scriptSwitch = new LwGroup() {
					public void setState(Switchable target,
							boolean    state)
					{
						super.setState(target, state);
						if (scripts == null) {
							return;
						}
						scriptList.removeAll();
						listedScripts.removeAllElements();
						boolean useBuiltIn = (getSelected() == builtInBox);
						Enumeration en = scripts.elements();
						while (en.hasMoreElements()) {
							ScriptModel scr = (ScriptModel) en.nextElement();
							if (scr.getBuiltIn() == useBuiltIn) {
								scriptList    .add(scr.getDesc());
								listedScripts.addElement(    scr);
							}
						}
						scriptCombo.invalidate();
						timeSlider .setEnabled(false);
					}
				};
				// The KLwScriptView class is loaded once into scriptViewClass and reused as the key for
				// its translations and images.
				builtInBox   = new LwCheckbox(Translator.get(scriptViewClass == null ? (scriptViewClass = classForName("com.brivorio.ui.lightweight.KLwScriptView")) : scriptViewClass, "builtIn"), 1);
				userDefinedBox = new LwCheckbox(Translator.get(scriptViewClass == null ? (scriptViewClass = classForName("com.brivorio.ui.lightweight.KLwScriptView")) : scriptViewClass, "userDefined"), 1);
				builtInBox.setSwitchManager(scriptSwitch);
				userDefinedBox.setSwitchManager(scriptSwitch);
				scriptSwitch  .setSelected(builtInBox);
				LwPanel radio = new LwPanel();
				radio.setLwLayout(new LwFlowLayout());
				radio.add(builtInBox   );
				radio.add(userDefinedBox);
				scriptCombo = new UserItemCombo();
				scriptCombo.setPSSize(200, -1);
				scriptList      = scriptCombo.getList();
				// scripts keeps every script not marked as replaced so the radio switch can
				// refilter it. listedScripts holds only the shown entries, starting with the
				// built-in ones to match the default radio choice.
				scripts         = new Vector();
				listedScripts  = new Vector();

				scriptList.addSelectionListener(this);

				Enumeration en = master.getScripts().getScript().elements();
				while (en.hasMoreElements()) {
					ScriptModel script = (ScriptModel) en.nextElement();
					if (script.isReplaced()) {
						continue;
					}
					scripts.addElement(script);
					if (script.getBuiltIn()) {
						scriptList.add(script.getDesc());
						listedScripts.addElement(script);
					}
				}
				// The slider stays disabled until a script is picked, because initScriptSlider is
				// what gives it a range for that script.
				timeSlider = new LwSlider();
				timeSlider.showTitle(true);
				timeSlider.setViewProvider(this);
				timeSlider.jumpOnPress(true);
				timeSlider.setScaleGap(-9);
				timeSlider.addActionListener(new LwActionListener() {
					public void actionPerformed(LwActionEvent e)
					{
						updateScriptTime();
					}
				});
				timeSlider.setView(0, new LwImgRender(LwToolkit.getImage(scriptViewClass == null ? (scriptViewClass = classForName("com.brivorio.ui.lightweight.KLwScriptView"))
						: scriptViewClass, "bundle.gif"), 3));
				timeSlider.setPSSize(300, -1);
				timeSlider.setInsets(2, 6, 2, 6);
				timeSlider.setEnabled(false);
				timeLabel = new LwLabel("");
				LwPanel panel = new LwPanel();
				panel.setLwLayout(new LwFlowLayout(0, 4, 2));
				panel.add(radio     );
				panel.add(scriptCombo);
				panel.add(timeSlider);
				panel.add(timeLabel );
				// The dialog passes no context, so complete only clears the dialog reference for
				// it.
				dialog = KLwOptionPane.showOptionDialog(
						this, Translator.get(this.getClass(), "chooseScript"), panel,
						KLwOptionPane.PLAIN_MESSAGE, null, KLwOptionPane.DEFAULT_OPTIONS, null, null, this, null);
			}
			// Going back to the prompt lets the same bookmark or the script entry be chosen again.
			bookmarkCombo.select(0);
		}
	}
	/**
	 * Fits the time slider to the selected script's duration, raised to at least 1.0. The value is
	 * reset to 0 and updateScriptTime runs before the range changes, so picking a script also
	 * queues a jump to the slider's start for the next tick.
	 */
	void initScriptSlider()
	{
		int index = scriptList.getSelectedIndex();
		if (index < 0) {
			return;
		}
		ScriptModel script = (ScriptModel) listedScripts.elementAt(index);
		float       dur    =               script.getDuration();
		if (dur < 1.0f) {
			dur = 1.0f;
		}
		timeSlider.setValue(0);
		updateScriptTime();
		int[] ticks = KLwScriptView.genTicks(dur);
		int maxTick = KLwScriptView.toTick(Math.max(dur, 1.0f/30.0f));
		timeSlider.setValues(0                                , maxTick,
				ticks, Math.min(maxTick - 1, KLwScriptView.toTick(1.0f)),
				1);
		timeSlider.setScaleStep(KLwScriptView.toTick(0.1f));
		timeSlider.setEnabled(true);
	}
	/**
	 * Stores the script and slider time as one pending request under the object's lock. Moves made
	 * before the next tick overwrite each other, so only the latest is applied.
	 */
	void updateScriptTime()
	{
		int index = scriptList.getSelectedIndex();
		if (index < 0) {
			return;
		}
		synchronized(this) {
			activeScript = (ScriptModel) listedScripts.elementAt(index);
			activeTime   = KLwScriptView.toTime(timeSlider.getValue());
		}
		timeLabel.setText(Translator.get(this.getClass(),
				"scriptTime",decimalFormat.format(activeTime)));
	}
	/**
	 * Applies a pending script jump at most once: unmet preconditions are primed first, then the
	 * script jumps to the stored time, and the request is cleared. The lock is shared with
	 * updateScriptTime, so the script and time are read as a pair.
	 */
	public   void tick()
	{
		synchronized(this) {
			if (activeScript != null) {
				if (!activeScript.testPreconditions()) {
					activeScript.primePreconditions();
				}
				activeScript.jumpCurrent(activeTime);
				activeScript = null;
			}
		}
	}
	/**
	 * Labels each scale mark with its tick value integer-divided by the ticks for 1.0. One
	 * renderer is returned every time with its text overwritten, so each label must be drawn
	 * before the next call.
	 */
	public LwView getView(Drawable drawable, Object obj)
	{
		Integer n = (Integer) obj;
		timeRender.getTextModel().setText(Integer.toString(n.intValue() / KLwScriptView.toTick(1.0f)));
		return timeRender;
	}
	/**
	 * The context tells the dialogs apart. For the scene editor, anything but OK reverts and OK
	 * commits. For the light button, the lighting editor is closed first; OK then drops the
	 * backups and commits, and any other option restores the saved lights.
	 */
	public void complete(Object context, Object option, Object value)
	{
		dialog = null;
		if (context instanceof KLwSceneEditor) {
			if (option != KLwOptionPane.OK_OPTION) {
				((KLwSceneEditor)context).revert();
			}
			else if (history != null) {
				history.commitChange();
			}
		}
		else if (context == lightButton) {
			lightingEditor.showLightingEditor(null, null);
			if (option == KLwOptionPane.OK_OPTION) {
				clearLightBackups();
				if (history != null) {
					history.commitChange();
				}
			}
			else {
				restoreLights();
			}
		}
	}
	public void currentStateChanged(Object source)
	{
		// Only sequence runtimes are handled, and controllers are matched to the source by
		// identity.
		if (!(source instanceof SequenceRuntime)) {
			return;
		}
		Enumeration en = controllers.elements();
		while (en.hasMoreElements()) {
			SequenceController controller = (SequenceController) en.nextElement();
			if (controller.sequence.getRuntime() == source) {
				controller.updateFromModel();
			}
		}
	}
	public void setAllSequencesEnabled(boolean state)
	{
		Enumeration en = controllers.elements();
		while (en.hasMoreElements()) {
			((SequenceController) en.nextElement()).enableToggle.setState(state);
		}
	}
	/**
	 * Ignored unless the view was built in partial mode, because only then do rows have enable
	 * checkboxes.
	 */
	public void setSequenceEnabled(String seqID, boolean state)
	{
		if (seqID == null || !partial) {
			return;
		}
		Enumeration en = controllers.elements();
		while (en.hasMoreElements()) {
			SequenceController controller = (SequenceController) en.nextElement();
			if (seqID.equals(controller.sequence.getID())) {
				controller.enableToggle.setState(state);
			}
		}
	}
	/**
	 * Outside partial mode every sequence counts as enabled; an id with no row counts as disabled.
	 */
	public boolean isSequenceEnabled(String seqID)
	{
		if (seqID == null) {
			return false;
		}
		if (!partial) {
			return true;
		}
		Enumeration en = controllers.elements();
		while (en.hasMoreElements()) {
			SequenceController controller = (SequenceController) en.nextElement();
			if (seqID.equals(controller.sequence.getID())) {
				return controller.isEnabledState();
			}
		}
		return false;
	}
	/**
	 * Returns the gaps in ticks between successive described waypoints, not their positions, and a
	 * null P counts as 0. For example, P values 0.25, 0.5 and 1.0 give 25, 25 and 50.
	 */
	public static int[] getSequenceTicks(SequenceModel seq)
	{
		Vector descVec = seq.getDescribedWaypoints();
		int[]  ticks   = new int[descVec.size()];
		int    cnt = 0, last = 0;
		Enumeration en = descVec.elements();
		while (en.hasMoreElements()) {
			WaypointModel way = (WaypointModel) en.nextElement();
			int now = (way.getP() == null ? 0 : toTick(way.getP().floatValue()));
			ticks[cnt++] = now - last;
			last = now;
		}
		return ticks;
	}
	/**
	 * Converts a position to hundredths, rounding half up for non-negative input: 0.337 gives 34
	 * and 0.333 gives 33.
	 */
	public static int toTick(float x)
	{
		return (int)(0.5f + 100.0f * x);
	}
	/**
	 * Inverse of toTick: 37 gives 0.37.
	 */
	public static float toP(int t)
	{
		return t / 100.0f;
	}
	/**
	 * Snapshots every ambient and directional light through the model copy constructors so a
	 * cancelled lighting dialog can restore them.
	 */
	private void backupLights()
	{
		ambientBackup = new Vector();
		Enumeration en = master.getObjects().getAmbientLight().elements();
		while (en.hasMoreElements()) {
			ambientBackup.addElement(new AmbientLightModel((AmbientLightModel) en.nextElement(), (AmbientLightModel) null, 0.0f));
		}
		directionalBackup = new Vector();
		en = master.getObjects().getDirectionalLight().elements();
		while (en.hasMoreElements()) {
			directionalBackup.addElement(new DirectionalLightModel((DirectionalLightModel) en.nextElement(), (DirectionalLightModel) null, 0.0f));
		}
	}
	private void clearLightBackups()
	{
		directionalBackup = ambientBackup = null;
	}
	/**
	 * Lights are matched by ID, and any that no longer exist are skipped. Intensity, and for
	 * directional lights also direction, are written back, and a state change is fired so runtimes
	 * and listeners pick up the restored values.
	 */
	private void restoreLights()
	{
		Enumeration en = ambientBackup.elements();
		while (en.hasMoreElements()) {
			AmbientLightModel light = (AmbientLightModel) en.nextElement();
			AmbientLightModel current = master.getObjects().getAmbientLight(light.getID());
			if (current != null) {
				current.setIntensity(light.getIntensity());
				master .fireCurrentStateChanged(current.getRuntime());
			}
		}
		en = directionalBackup.elements();
		while (en.hasMoreElements()) {
			DirectionalLightModel light = (DirectionalLightModel) en.nextElement();
			DirectionalLightModel current = master.getObjects().getDirectionalLight(light.getID());
			if (current != null) {
				current.setDirection(light.getX(), light.getY(), light.getZ());
				current.setIntensity(light.getIntensity());
				master .fireCurrentStateChanged(current.getRuntime());
			}
		}
		clearLightBackups();
	}
	public void actionPerformed(LwActionEvent e)
	{
		Object source = e.getSource();
		// "select" events come from selectionGroup. The move buttons follow the sequence's index
		// in the model's full list, and the merge combo lists every other displayed sequence as a
		// target.
		if (source instanceof ActionCheckbox) {
			ActionCheckbox actionBox = (ActionCheckbox) source;
			if ("select".equals(actionBox.getActionName())) {
				SequenceController sc  = (SequenceController) actionBox.getUserObject();
				int                idx = master.getSequences().getSequence().indexOf(sc.sequence);
				moveUpButton  .setEnabled(idx > 0);
				moveDownButton.setEnabled(idx < master.getSequences().getSequence().size() - 1);
				mergeCombo    .setEnabled(master.getSequences().getSequence().size() > 1);
				mergeCombo.clear();
				mergeCombo.add(Translator.get(this.getClass(), "mergeWithPrompt"), null);
				Enumeration en = controllers.elements();
				while (en.hasMoreElements()) {
					SequenceController other = (SequenceController) en.nextElement();
					if (other.sequence != sc.sequence) {
						mergeCombo.add(other.sequence.getDesc(), other.sequence);
					}
				}
				mergeCombo.select(0);
				mergeCombo.invalidate();
			}
			else if ("enable".equals(actionBox.getActionName())) {
				SequenceController sc = (SequenceController) actionBox.getUserObject();
				sc.applyEnabled();
				master.getSceneRuntime().currentStateChanged(sc.sequence.getRuntime());
			}
		}
		else if (source == moveUpButton || source == moveDownButton) {
			ActionCheckbox selected = (ActionCheckbox) selectionGroup.getSelected();
			if (selected != null) {
				SequenceController sc       = (SequenceController) selected.getUserObject();
				SequenceModel seq = sc.sequence;
				if (history != null) {
					history.saveState("undoReorderSequences");
				}
				if (source == moveUpButton) {
					sc.sequence.promote();
				}
				else {
					sc.sequence.demote();
				}
				if (history != null) {
					history.commitChange();
				}
				populate(master);
				Enumeration en = controllers.elements();
				while (en.hasMoreElements()) {
					sc = (SequenceController) en.nextElement();
					if (sc.sequence == seq) {
						selectionGroup.setSelected(sc.selectToggle);
						break;
					}
				}
			}
		}
		else if (source == sceneButton) {
			if (history != null) {
				history.saveState("undoScene");
			}
			KLwSceneEditor sceneEditor = new KLwSceneEditor(master, null);
			dialog = KLwOptionPane.showOptionDialog(
					this, Translator.get(this.getClass(), "scene"), sceneEditor,
					KLwOptionPane.PLAIN_MESSAGE, null, KLwOptionPane.OK_CANCEL_OPTIONS, null, null, this, sceneEditor);
		}
		else if (source == lightButton) {
			editLights();
		}
		else if (source == sortButton) {
			sortSequences();
		}
	}
	/**
	 * Confirms the lighting dialog from outside. It acts only while light backups exist, which is
	 * how the open dialog is known to be the lighting one.
	 */
	public void okLights()
	{
		if (dialog != null && ambientBackup != null) {
			dialog.ok();
			dialog = null;
		}
	}
	/**
	 * Aborts any other dialog, then takes the undo snapshot and the light backups before the
	 * lighting editor can change anything. The dialog's context is lightButton, which is how
	 * complete recognises it.
	 */
	public void editLights()
	{
		if (dialog != null) {
			dialog.abort();
		}
		if (history != null) {
			history.saveState("undoLight");
		}
		backupLights();
		lightingEditor.showLightingEditor(master.getObjects().getAmbientLight(), master.getObjects().getDirectionalLight());
		dialog = KLwOptionPane.showOptionDialog(this, Translator.get(this.getClass(), "light" ),
				new TooltipLabel2(Translator.get(scriptViewClass == null ? (scriptViewClass = classForName("com.brivorio.ui.lightweight.KLwScriptView")) : scriptViewClass, "lightEdit")),
				KLwOptionPane.PLAIN_MESSAGE, null,
				KLwOptionPane.OK_CANCEL_OPTIONS, null, null, this, lightButton);
	}
	private void sortSequences()
	{
		if (history != null) {
			history.saveState("undoReorderSequences");
		}
		master.getSequences().sort();
		if (history != null) {
			history.commitChange();
		}
		populate(master);
	}
	/**
	 * Deletes the sequence selected in the group, undoably; nothing when none is selected.
	 */
	public void deleteSelected()
	{
		ActionCheckbox selected = (ActionCheckbox) selectionGroup.getSelected();
		if (selected != null) {
			SequenceModel seq = ((SequenceController) selected.getUserObject()).sequence;
			if (history != null) {
				history.saveState("undoDeleteSequence");
			}
			master.getSequences().deleteSequence(seq);
			master.removeSequenceFromScripts(seq.getID());
			if (history != null) {
				history.commitChange();
			}
			populate(master);
		}
	}
	/**
	 * Turns the checked ClassNotFoundException into a NoClassDefFoundError that keeps the original
	 * as its cause.
	 */
	static Class classForName(String name)
	{
		try {
			return Class.forName(name);
		}
		catch (ClassNotFoundException e) {
			NoClassDefFoundError error = new NoClassDefFoundError();
			throw (NoClassDefFoundError) error.initCause(e);
		}
	}
	/**
	 * One sequence row: it owns the row's widgets, writes user input into the sequence, and is
	 * refreshed from it by updateFromModel.
	 */
	class SequenceController implements LwSelectionListener, LwActionListener
	{
		/**
		 * True while updateFromModel is setting widget values, so the listeners below ignore the
		 * events those settings raise.
		 */
		private boolean updating;
		SequenceModel   sequence;
		LwLabel         descLabel;
		ActionCheckbox  enableToggle, selectToggle;
		LwLabel         spacerLabel;
		LwSlider        pSlider;
		UserItemCombo   waypointCombo;
		boolean         discrete;
		Vector          waypoints;
		SequenceController(LwPanel column, SequenceModel seq)
		{
			sequence  = seq;
			// A sequence is treated as discrete when its first waypoint has no P. The waypoint
			// list must not be empty; populate only creates controllers for non-empty ones.
			discrete  = (((WaypointModel) seq.getWaypoint().firstElement()).getP() == null);
			LwComponent label;
			descLabel = new LwLabel(seq.getDesc());
			label     = descLabel;
			// With an editor, the label is a select checkbox in the shared selectionGroup. In
			// partial mode it is an enable checkbox that starts checked and reports to the view.
			// Otherwise it is a plain label.
			if (editor != null) {
				label = selectToggle = new ActionCheckbox(descLabel, 1);
				selectToggle.setInsets(0, 0, 0, 0);
				selectToggle.setActionName("select").setUserObject(this).setSwitchManager(selectionGroup);
			}
			else if (partial) {
				label = enableToggle = new ActionCheckbox(descLabel, 2);
				enableToggle.setInsets(0, 0, 0, 0);
				enableToggle.setActionName("enable").setUserObject(this);
				enableToggle.setState(true);
				enableToggle.getSwitchManager().addActionListener(KLwSequencesView.this);
			}
			column.add(rowConstraints, label);
			waypoints = seq.getDescribedWaypoints();
			if (discrete) {
				LwLabel lbl = new LwLabel(Translator.get(this.getClass(), "discrete"));
				column.add(labelConstraints, lbl);
			}
			else {
				// The slider runs from 0 to 100 ticks, with the waypoint gaps as marks and a scale
				// step of 10.
				int[] ticks = getSequenceTicks(seq);
				pSlider = new LwSlider();
				pSlider.showTitle(false);
				pSlider.showScale(false);
				try {
					pSlider.setValues(0, toTick(1.0f), ticks, toTick(1.0f) / 10, 1);
				}
				catch (Exception e) {
					e.printStackTrace();
					System.err.println(
							"param.setValues(0, " + toTick(1.0f) + ", " + ticks +
							", " + (toTick(1.0f) / 10) + ", " + (1) + ");");
				}
				pSlider.setScaleStep(toTick(1.0f) / 10);
				pSlider.addActionListener(this);
				pSlider.setPSSize(200, -1);
				column.add(labelConstraints, pSlider);
			}
			if (waypoints.size() == 0) {
				LwLabel lbl = new LwLabel("");
				column.add(labelConstraints, lbl);
			}
			else {
				// A blank entry with a null item comes first, so selecting null shows nothing.
				// Only waypoints with a non-blank description are listed.
				waypointCombo = new UserItemCombo();
				waypointCombo.add(new LwLabel(""), null);
				Enumeration en = waypoints.elements();
				while (en.hasMoreElements()) {
					WaypointModel way  = (WaypointModel) en.nextElement();
					String        desc = way .getDesc();
					if (desc != null && desc.trim().length() > 0) {
						waypointCombo.add(new LwLabel(desc), way);
					}
				}
				waypointCombo.addLwSelectionListener(this);
				column.add(comboConstraints, waypointCombo);
			}
			spacerLabel = new LwLabel("   ");
			spacerLabel.setPSSize(20, -1);
			column.add(labelConstraints, spacerLabel);
			if (editor != null) {
				LwButton edit = new KLwButton(Translator.get(this.getClass(), "edit"));
				edit.addActionListener(new LwActionListener() {
					public void actionPerformed(LwActionEvent e)
					{
						editSequence();
					}
				});
				column.add(labelConstraints, edit);
			}
			// Sets the widgets from the sequence's current state before any change event arrives.
			updateFromModel();
		}
		private boolean isEnabledState()
		{
			return !partial || enableToggle.getState();
		}
		private void applyEnabled()
		{
			boolean enabled = isEnabledState();
			if (descLabel != null) {
				descLabel.setEnabled(enabled);
			}
			if (spacerLabel != null) {
				spacerLabel.setEnabled(enabled);
			}
			if (pSlider != null) {
				pSlider.setEnabled(enabled);
			}
			if (waypointCombo != null) {
				waypointCombo.setEnabled(enabled);
			}
		}
		private void editSequence()
		{
			editor.edit(sequence);
		}
		/**
		 * Copies the current P into the slider and the percentage label. The label is padded to
		 * three characters, so 0.5 gives "50 " and 1.0 gives "100". The combo shows the waypoint
		 * whose ID matches the current one, or an ID-less waypoint whose P equals the current P.
		 * The finally block clears updating even if something throws.
		 */
		private void updateFromModel()
		{
			try {
				updating = true;
				if (pSlider != null) {
					pSlider.setValue(toTick(sequence.getCurrentP()));
					spacerLabel.setText((integerFormat.format(100.0 * sequence.getCurrentP()) + "   ").substring(0, 3));
				}
				String curID = sequence.getCurrentWaypointID();
				float  curP  = sequence.getCurrentP();
				WaypointModel sel = null;
				if (curID != null && curID.length() > 0) {
					int     cnt = 1;
					Enumeration en = waypoints.elements();
					while (en.hasMoreElements()) {
						WaypointModel wp = (WaypointModel) en.nextElement();
						if (curID.equals(wp .getID()) ||
								(wp.getID() == null && wp.getP() != null && wp.getP().floatValue() == curP)) {
							sel = wp;
							break;
						}
						cnt++;
					}
				}
				if (waypointCombo != null) {
					waypointCombo.selectByUserItem(sel);
				}
			}
			finally {
				updating = false;
			}
		}
		/**
		 * In multi-column mode this scrolls horizontally to 5 past the label's x. Otherwise it
		 * calls makeVisible with 30 minus the label's y offset within the view.
		 */
		void scrollIntoView()
		{
			LwComponent scrollPane;
			for (scrollPane = getLwParent();
			scrollPane != null && !(scrollPane instanceof LwScrollPan);
			scrollPane = scrollPane.getLwParent()) {
				;
			}
			if (scrollPane != null) {
				Point pt;
				pt = LwToolkit.getRelLocation(0, 0, KLwSequencesView.this, descLabel);
				LwScrollPan sp = (LwScrollPan) scrollPane;
				if (maxHeight > 0) {
					sp.scrollObjMoved(5 + pt.x, 0);
				}
				else {
					sp.makeVisible(0, 30 - pt.y);
				}
			}
		}
		public void deselected(LwSelectionEvent ev)
		{
		}
		/**
		 * Events raised during updateFromModel are dropped. A user pick of a real waypoint makes
		 * it current, and the blank entry changes nothing.
		 */
		public void selected(LwSelectionEvent ev)
		{
			if (updating) {
				return;
			}
			if (waypointCombo != null && ev.getSource() == waypointCombo) {
				WaypointModel sel = (WaypointModel) waypointCombo.getSelectedUserItem();
				if (sel != null) {
					sequence.setCurrentWaypoint(sel);
				}
			}
		}
		/**
		 * Converts the slider tick back to P, so 37 gives 0.37. Events raised during
		 * updateFromModel are ignored.
		 */
		public void actionPerformed(LwActionEvent e)
		{
			if (updating) {
				return;
			}
			if (pSlider != null) {
				int v = pSlider.getValue();
				sequence.setCurrentP(toP(v));
			}
		}
	}
	private Undoable               history;
	MasterModel             master;
	private SequenceEditor         editor;
	private LightingEditorListener lightingEditor;
	private KLwButton                moveUpButton, moveDownButton, sortButton;
	private UserItemCombo          mergeCombo;
	/**
	 * The controllers, in model order, for sequences that have waypoints; it is replaced on every
	 * populate.
	 */
	private Vector                 controllers;
	LwConstraints           labelConstraints, comboConstraints, headerConstraints, rowConstraints;
	NumberFormat            integerFormat, decimalFormat;
	UserItemCombo           bookmarkCombo;
	Vector                  pendingItems;
	private LwGroup                selectionGroup;
	private LwPanel                controlPanel, columnPanel;
	private KLwOptionPane            dialog = null;
	private LwTextRender           timeRender;
	private LwCombo                scriptCombo;
	private LwList                 scriptList;
	private Vector                 scripts, listedScripts;
	private LwGroup                scriptSwitch;
	private LwCheckbox              builtInBox, userDefinedBox;
	private LwSlider               timeSlider;
	private LwLabel                timeLabel;
	/**
	 * The pending script jump, consumed and reset to null by tick.
	 */
	private ScriptModel            activeScript = null;
	private float                  activeTime;
	private boolean                partial;
	private KLwButton                sceneButton, lightButton;
	/**
	 * Zero means no height limit, giving one column and vertical scrolling.
	 */
	private int                    maxHeight;
	private boolean                showSceneControls = true;
	/**
	 * Non-null only while a lighting dialog opened by editLights is unresolved.
	 */
	private Vector                 ambientBackup, directionalBackup;
	/**
	 * Loaded lazily on first use and then shared as the key for translations and images.
	 */
	static Class scriptViewClass;
}
