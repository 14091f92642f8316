package com.brivorio.ui.lightweight;

import com.brivorio.i18n.Translator;
import com.brivorio.master.CompletionListener;
import com.brivorio.master.DimensionListener;
import com.brivorio.master.interact.Int3DPositionInteractor;
import com.brivorio.master.interact.InteractionEvent;
import com.brivorio.master.interact.Interactor3DListener;
import com.brivorio.master.interact.RotationInteractor;
import com.brivorio.master.meson.MesonAdapter;
import com.brivorio.master.model.ImagesModel;
import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.MeshModel;
import com.brivorio.master.model.ObjectModel;
import com.brivorio.master.model.SequenceModel;

import java.awt.Color;
import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.zaval.data.Item;
import org.zaval.data.Tree;
import org.zaval.lw.Drawable;
import org.zaval.lw.LwBorderLayout;
import org.zaval.lw.LwCheckbox;
import org.zaval.lw.LwFlowLayout;
import org.zaval.lw.LwImgSetRender;
import org.zaval.lw.LwLabel;
import org.zaval.lw.LwPanel;
import org.zaval.lw.LwPopupManager;
import org.zaval.lw.LwScrollPan;
import org.zaval.lw.LwSlider;
import org.zaval.lw.LwTextField;
import org.zaval.lw.LwTextRender;
import org.zaval.lw.LwToolkit;
import org.zaval.lw.LwView;
import org.zaval.lw.LwViewProvider;
import org.zaval.lw.event.LwActionEvent;
import org.zaval.lw.event.LwActionListener;
import org.zaval.lw.event.LwSelectionEvent;
import org.zaval.lw.event.LwSelectionListener;
import org.zaval.lw.tree.LwTree;

/**
 * The tree of the project's objects, shown in the main frame. Selecting an object selects it in
 * the 3D view; while the translation or rotation button above the tree is on, a handle on the
 * selected object in the 3D view moves or turns it. The popup of an object renames it, makes and
 * edits its sequences, generates its LODs and exports it as VRML. The dialogs for the scene's
 * dimensions and its texture compression defaults are kept here too.
 */
public class KLwObjectsView extends LwPanel
	implements LwViewProvider, LwSelectionListener, LwActionListener, CompletionListener, Interactor3DListener
{
	private Undoable				context;
	private SequenceEditor			sequenceEditor;
	private DimensionListener		dimensionListener;
	private LodGenerator			lodGenerator;
	private VrmlExporter			vrmlExporter;
	private ViewHandler				viewFactory;
	private MesonAdapter			mesonAdapter;

	private MasterModel				master;
	private Tree					tree;
	private LwTree					treeView;
	private Hashtable				objectItems = new Hashtable();
	private boolean					viewTriangleCounts;
	private ContextPopupMenu		popupMenu;
	/** The dialog open, if any; it is closed when another project is shown. */
	KLwOptionPane					optionPane;

	private MultiStateButton		translationToggle;
	private MultiStateButton		rotationToggle;
	private Int3DPositionInteractor	translationInteractor;
	private RotationInteractor		rotationInteractor;
	private boolean					interacting;

	// the texture compression defaults, and their presets (see KLwObjectsViewState)
	private LwPanel					compressionPanel;
	UserItemCombo					presetCombo;
	LwSlider						waveletQualitySlider;
	LwSlider						losslessQualitySlider;
	LwSlider						autoRescaleSlider;
	ActionCheckbox					losslessCheckbox;
	private boolean					applyingPreset;

	// the dimensions: the largest extent of the scene, in scene units, and its real size
	private LwPanel					dimensionsPanel;
	private LwLabel					extentLabel;
	LwTextField						sizeField;
	UserItemCombo					unitsCombo;
	private float					sceneExtent;

	// LOD generation of the object of the popup, or of all (null)
	private LwPanel					lodPanel;
	private LwTextField				lodFactorField;
	private LwTextField				lodCreaseField;
	private LwCheckbox				lodCylindersBox;
	private LwCheckbox				lodChildrenBox;
	private ObjectModel				lodObject;

	private static final String		TRANSPARENCY = "TRANSPARENCY", RENAME = "RENAME";

	/** Millimeters in a unit, and whether it is metric, for the dimensions dialog. */
	private static final String[]	UNITS = { "mm", "cm", "m", "in", "ft" };
	private static final float[]	UNIT_MM = { 1f, 10f, 1000f, 25.4f, 304.8f };

	public KLwObjectsView(Undoable context, SequenceEditor sequenceEditor, DimensionListener dimensionListener) {
		this.context = context;
		this.sequenceEditor = sequenceEditor;
		this.dimensionListener = dimensionListener;

		setLwLayout(new LwBorderLayout());

		// Toggle states as in the sequence editor: off, then the handle at scale 1 and 2.
		LwPanel tools = new LwPanel();
		tools.setLwLayout(new LwFlowLayout(1, 0));
		translationToggle = newToggle("translation.gif");
		rotationToggle = newToggle("rotation.gif");
		tools.add(translationToggle);
		tools.add(rotationToggle);
		add(LwBorderLayout.NORTH, tools);

		treeView = new LwTree(new Tree(new Item()));
		treeView.setViewProvider(this);
		treeView.setBackground(LwToolkit.BACK_COLOR);
		treeView.addSelectionListener(this);
		add(LwBorderLayout.CENTER, new LwScrollPan(treeView));
	}

	private MultiStateButton newToggle(String icon) {
		Image img = LwToolkit.getImage(KLwObjectsView.class, icon);
		MultiStateButton b = new MultiStateButton();
		b.addState(null, new LwImgSetRender(img, 0, 0, 26, 26, 3), new LwImgSetRender(img, 26, 0, 26, 26, 3));
		b.addState(new Float(1), new LwImgSetRender(img, 0, 26, 26, 26, 3), new LwImgSetRender(img, 26, 0, 26, 26, 3));
		b.addState(new Float(2), new LwImgSetRender(img, 0, 52, 26, 26, 3), new LwImgSetRender(img, 26, 0, 26, 26, 3));
		b.getViewMan(true).setBorder("br.raised");
		b.addActionListener(this);
		return b;
	}

	//--------------------------------------------------------------------------
	// the tree

	/**
	 * Shows the objects of the project, each under its parent. The selection is kept by the ID of
	 * the object, also across an undo, which brings a new project.
	 */
	public void populate(MasterModel m) {
		// AWT menus need a screen; without one the tree has no popup.
		if (popupMenu == null && !GraphicsEnvironment.isHeadless()) {
			popupMenu = new ContextPopupMenu();
			LwPopupManager.manager.setPopup(treeView, popupMenu);
		}
		if (optionPane != null) {
			optionPane.abort();
		}
		ObjectModel selected = getSelectedObject();
		String selectedID = selected == null ? null : selected.getID();

		master = m;
		objectItems.clear();
		if (m == null) {
			tree = new Tree(new Item());
		}
		else {
			tree = new Tree(new Item(m.getName()));
			Enumeration e = m.getObjects().getObject().elements();
			while (e.hasMoreElements()) {
				addObjectItem((ObjectModel) e.nextElement(), tree.getRoot());
			}
		}
		treeView.setModel(tree);
		select(selectedID);
		refreshTree();
	}

	private void addObjectItem(ObjectModel obj, Item parent) {
		Item item = new Item(obj);
		tree.add(parent, item);
		objectItems.put(obj.getID(), item);
		Enumeration e = obj.getObject().elements();
		while (e.hasMoreElements()) {
			addObjectItem((ObjectModel) e.nextElement(), item);
		}
	}

	/** The labels are made again from the objects. */
	public void refreshTree() {
		treeView.labelsChanged();
		repaint();
	}

	public void setViewTriangleCounts(boolean b) {
		viewTriangleCounts = b;
		refreshTree();
	}

	/**
	 * An object by its description, a private one in grey; with the triangles of it and below. The
	 * root is the project by its name as it is now.
	 */
	public LwView getView(Drawable d, Object obj) {
		Object val = ((Item) obj).getValue();
		if (val == null) {
			return new LwTextRender("-");
		}
		String text = val instanceof ObjectModel ? ((ObjectModel) val).getDesc() : obj == tree.getRoot() && master != null ? master.getName() : val.toString();
		if (viewTriangleCounts && master != null) {
			Vector objects = val instanceof ObjectModel ? ((ObjectModel) val).getObject() : master.getObjects().getObject();
			int count = countTriangles(objects);
			if (val instanceof ObjectModel) {
				count += countTriangles((ObjectModel) val);
			}
			text += "  [" + count + "]";
		}
		LwTextRender render = new LwTextRender(text);
		if (val instanceof ObjectModel && ((ObjectModel) val).isPrivate()) {
			render.setForeground(Color.gray);
		}
		return render;
	}

	/** The triangles of the objects and all below them, in the meshes shown now. */
	private static int countTriangles(Vector objects) {
		int count = 0;
		for (int i = 0; i < objects.size(); i++) {
			ObjectModel o = (ObjectModel) objects.elementAt(i);
			count += countTriangles(o) + countTriangles(o.getObject());
		}
		return count;
	}

	private static int countTriangles(ObjectModel o) {
		MeshModel mesh = o.getCurrentMesh();
		return mesh == null ? 0 : mesh.getPolyCount();
	}

	/** Selects the object with the ID, or nothing for null or an ID not in the tree. */
	public void select(String objectID) {
		treeView.select(objectID == null ? null : (Item) objectItems.get(objectID));
	}

	ObjectModel getSelectedObject() {
		Item item = treeView.getSelectedItem();
		return item != null && item.getValue() instanceof ObjectModel ? (ObjectModel) item.getValue() : null;
	}

	/** The 3D view selects the selected object, or nothing, and its handles follow it. */
	public void selected(LwSelectionEvent e) {
		if (e.getSource() == presetCombo) {
			KLwObjectsViewState preset = (KLwObjectsViewState) presetCombo.getSelectedUserItem();
			if (!applyingPreset && preset != null) {
				preset.apply();
				updateLossless();
			}
			return;
		}
		selectionChanged();
	}

	public void deselected(LwSelectionEvent e) {
		// A new selection follows the deselection of the old one and is told by selected().
		if (e.getSource() == treeView && treeView.getSelectedItem() == null) {
			selectionChanged();
		}
	}

	public void reselected(LwSelectionEvent e) {
	}

	/**
	 * The handles go first: they build the scene's runtime again, and the 3D view marks the
	 * selection on the runtime it has then.
	 */
	private void selectionChanged() {
		attachInteractors();
		ObjectModel o = getSelectedObject();
		Vector ids = new Vector();
		if (o != null) {
			ids.addElement(o.getID());
		}
		if (mesonAdapter != null) {
			mesonAdapter.setSelectedObjects(ids);
		}
	}

	//--------------------------------------------------------------------------
	// hooks

	public void setLODGenerator(LodGenerator lodGenerator) {
		this.lodGenerator = lodGenerator;
	}

	public void setVRMLExporter(VrmlExporter vrmlExporter) {
		this.vrmlExporter = vrmlExporter;
	}

	/** Called when an LOD generation has ended, maybe from its own thread. */
	public void LODGenerationDone() {
		refreshTree();
	}

	public void setViewFactory(ViewHandler viewFactory) {
		this.viewFactory = viewFactory;
	}

	/** The 3D view the selection and the handles go to. */
	public void setMesonAdapter(MesonAdapter adapter) {
		if (adapter != mesonAdapter) {
			detachInteractors();
		}
		mesonAdapter = adapter;
		selectionChanged();
	}

	//--------------------------------------------------------------------------
	// handles in the 3D view

	private void detachInteractors() {
		if (translationInteractor != null) {
			translationInteractor.detach();
			if (mesonAdapter != null) {
				mesonAdapter.removeInteractor3D(translationInteractor);
			}
		}
		if (rotationInteractor != null) {
			rotationInteractor.detach();
			if (mesonAdapter != null) {
				mesonAdapter.removeInteractor3D(rotationInteractor);
			}
		}
	}

	/**
	 * Puts the handle of each toggle that is on onto the selected object, at the toggle's scale;
	 * the others are taken off.
	 */
	private void attachInteractors() {
		detachInteractors();
		ObjectModel o = getSelectedObject();
		if (o == null || mesonAdapter == null) {
			return;
		}
		Float scale = (Float) translationToggle.getState();
		if (scale != null) {
			if (translationInteractor == null) {
				translationInteractor = new Int3DPositionInteractor();
				translationInteractor.addInteractor3DListener(this);
			}
			translationInteractor.setInteractorScale(scale.floatValue());
			translationInteractor.attach(o);
			mesonAdapter.addInteractor3D(translationInteractor);
		}
		scale = (Float) rotationToggle.getState();
		if (scale != null) {
			if (rotationInteractor == null) {
				rotationInteractor = new RotationInteractor();
				rotationInteractor.addInteractor3DListener(this);
			}
			rotationInteractor.setInteractorScale(scale.floatValue());
			rotationInteractor.attach(o);
			mesonAdapter.addInteractor3D(rotationInteractor);
		}
	}

	/**
	 * The project is saved for undo once, at the first event of a drag (the rotation handle tells
	 * no begin, only changes).
	 */
	public void interactionBegin(InteractionEvent e) {
		interactionChange(e);
	}

	public void interactionChange(InteractionEvent e) {
		if (!interacting) {
			interacting = true;
			context.saveState(e.getSource() == rotationInteractor ? "rotateObject" : "moveObject");
		}
	}

	/** The handle has given the object its new place or orientation. */
	public void interactionEnd(InteractionEvent e) {
		interacting = false;
		context.commitChange();
	}

	//--------------------------------------------------------------------------
	// the popup of an object

	/**
	 * Rename, new sequence, new states, edit sequence, generate LOD and export VRML, for the object
	 * selected when the popup opens; the last two also for the whole scene at the root.
	 */
	class ContextPopupMenu extends PopupMenu implements ActionListener {
		String menuRename = Translator.get(KLwObjectsView.class, "rename");
		String menuNewSequence = Translator.get(KLwObjectsView.class, "newSequence");
		String menuNewStates = Translator.get(KLwObjectsView.class, "newStates");
		String menuEditSequence = Translator.get(KLwObjectsView.class, "editSequence");
		String menuGenerateLOD = Translator.get(KLwObjectsView.class, "generateLOD");
		String menuExportVRML = Translator.get(KLwObjectsView.class, "exportVRML");
		ObjectModel selectedObject;

		ContextPopupMenu() {
			add(menuRename);
			add(menuNewSequence);
			add(menuNewStates);
			add(menuEditSequence);
			add(menuGenerateLOD);
			add(menuExportVRML);
			addActionListener(this);
		}

		/** Returns false, and the popup does not open, with nothing selected. */
		boolean setupSelection() {
			if (treeView.getSelectedItem() == null || master == null) {
				return false;
			}
			selectedObject = getSelectedObject();
			boolean isObject = selectedObject != null;
			setItemEnabled(menuRename, isObject);
			setItemEnabled(menuNewSequence, isObject && sequenceEditor != null);
			setItemEnabled(menuNewStates, isObject && sequenceEditor != null);
			setItemEnabled(menuEditSequence, isObject && sequenceEditor != null
				&& master.getSequences().getRelevantSequences(selectedObject.getID()).size() > 0);
			setItemEnabled(menuGenerateLOD, lodGenerator != null);
			setItemEnabled(menuExportVRML, vrmlExporter != null);
			return true;
		}

		public void show(Component c, int x, int y) {
			if (!setupSelection()) {
				return;
			}
			super.show(c, x, y);
		}

		public void actionPerformed(ActionEvent e) {
			String cmd = e.getActionCommand();
			if (menuRename.equals(cmd)) {
				optionPane = KLwOptionPane.showOptionDialog(KLwObjectsView.this, Translator.get(KLwObjectsView.class, "renameTitle"),
					Translator.get(KLwObjectsView.class, "renameMsg"), KLwOptionPane.QUESTION_MESSAGE, null,
					KLwOptionPane.OK_CANCEL_OPTIONS, KLwOptionPane.TEXT_INPUT, selectedObject.getDesc(),
					KLwObjectsView.this, RENAME);
			}
			else if (menuNewSequence.equals(cmd) || menuNewStates.equals(cmd)) {
				SequenceModel seq = sequenceEditor.newSequence(selectedObject, menuNewStates.equals(cmd));
				sequenceEditor.edit(seq);
			}
			else if (menuEditSequence.equals(cmd)) {
				sequenceEditor.edit((SequenceModel) master.getSequences().getRelevantSequences(selectedObject.getID()).firstElement());
			}
			else if (menuGenerateLOD.equals(cmd)) {
				openLODDialog(selectedObject);
			}
			else if (menuExportVRML.equals(cmd)) {
				vrmlExporter.exportVRML(selectedObject);
			}
		}

		void setItemEnabled(String label, boolean enabled) {
			for (int i = 0; i < getItemCount(); i++) {
				MenuItem item = getItem(i);
				if (label.equals(item.getLabel())) {
					item.setEnabled(enabled);
					break;
				}
			}
		}
	}

	private void renameObject(ObjectModel obj, String desc) {
		context.saveState("renameObject");
		String old = obj.getDesc();
		obj.setDesc(desc);
		master.getSequences().renameObject(obj.getID(), old, desc);
		context.commitChange();
		refreshTree();
	}

	//--------------------------------------------------------------------------
	// LOD generation

	/**
	 * The factor of the reduction (0 removes the generated LODs), cylinders, the crease angle
	 * (negative keeps the reducer's own) and whether the children are reduced too.
	 */
	private void openLODDialog(ObjectModel obj) {
		if (lodPanel == null) {
			lodPanel = new LwPanel();
			lodPanel.setLwLayout(new GridLayout2(2));
			lodPanel.add(new LwLabel(Translator.get(KLwObjectsView.class, "lodFactor")));
			lodPanel.add(lodFactorField = new LwTextField("1.0", 10));
			lodPanel.add(new LwLabel(Translator.get(KLwObjectsView.class, "lodCrease")));
			lodPanel.add(lodCreaseField = new LwTextField("-1", 10));
			lodPanel.add(new LwLabel(""));
			lodPanel.add(lodCylindersBox = new LwCheckbox(Translator.get(KLwObjectsView.class, "lodCylinders")));
			lodPanel.add(new LwLabel(""));
			lodPanel.add(lodChildrenBox = new LwCheckbox(Translator.get(KLwObjectsView.class, "lodChildren")));
			lodChildrenBox.setState(true);
		}
		lodObject = obj;
		optionPane = KLwOptionPane.showOptionDialog(this, Translator.get(KLwObjectsView.class, "generateLOD"), lodPanel,
			KLwOptionPane.PLAIN_MESSAGE, null, KLwOptionPane.OK_CANCEL_OPTIONS, null, null, this, lodPanel);
	}

	//--------------------------------------------------------------------------
	// transparency

	/**
	 * A private object is drawn with the alpha of its public object unless it has its own. Lists
	 * the private objects that have their own alpha or a fade; fades on them can be moved to their
	 * public objects.
	 */
	public void checkTransparencyOverrides() {
		if (master == null) {
			return;
		}
		StringBuffer names = new StringBuffer();
		Enumeration e = master.getObjects().collectObjects(null, true).elements();
		while (e.hasMoreElements()) {
			ObjectModel o = (ObjectModel) e.nextElement();
			if (o.getPublicObject() != o && (o.getAlpha() != null || hasFade(o))) {
				names.append(names.length() > 0 ? ", " : "").append(o.getDesc());
			}
		}
		String title = Translator.get(KLwObjectsView.class, "transparencyTitle");
		if (names.length() == 0) {
			KLwOptionPane.showMessageDialog(this, title, Translator.get(KLwObjectsView.class, "noTransparencyOverrides"),
				KLwOptionPane.INFORMATION_MESSAGE);
		}
		else if (master.getSequences().validatePublicFades(false)) {
			KLwOptionPane.showMessageDialog(this, title,
				Translator.get(KLwObjectsView.class, "transparencyOverrides", names.toString()), KLwOptionPane.WARNING_MESSAGE);
		}
		else {
			optionPane = KLwOptionPane.showOptionDialog(this, title,
				Translator.get(KLwObjectsView.class, "fixTransparencyOverrides", names.toString()), KLwOptionPane.QUESTION_MESSAGE,
				null, KLwOptionPane.YES_NO_OPTIONS, null, null, this, TRANSPARENCY);
		}
	}

	private boolean hasFade(ObjectModel o) {
		Enumeration e = master.getSequences().getFadeSequences().elements();
		while (e.hasMoreElements()) {
			if (o.getID().equals(((SequenceModel) e.nextElement()).getObject())) {
				return true;
			}
		}
		return false;
	}

	//--------------------------------------------------------------------------
	// dimensions

	/**
	 * Asks the real size of the largest extent of the scene. The project keeps the length of a
	 * scene unit in millimeters, and the 3D view measures in the unit given.
	 */
	public void editDimensions() {
		if (master == null) {
			return;
		}
		if (dimensionsPanel == null) {
			dimensionsPanel = new LwPanel();
			dimensionsPanel.setLwLayout(new GridLayout2(2));
			dimensionsPanel.add(new LwLabel(Translator.get(KLwObjectsView.class, "sceneExtent")));
			dimensionsPanel.add(extentLabel = new LwLabel(""));
			dimensionsPanel.add(new LwLabel(Translator.get(KLwObjectsView.class, "realSize")));
			LwPanel size = new LwPanel();
			size.setLwLayout(new LwFlowLayout(1, 0));
			size.add(sizeField = new LwTextField("", 12));
			sizeField.setPSSize(80, -1);
			size.add(unitsCombo = new UserItemCombo());
			for (int i = 0; i < UNITS.length; i++) {
				unitsCombo.add(UNITS[i], new Integer(i));
			}
			unitsCombo.select(0);
			dimensionsPanel.add(size);
		}
		float[] minmax = master.getSceneRuntime().getCurrentMinMax();
		sceneExtent = Math.max(minmax[3] - minmax[0], Math.max(minmax[4] - minmax[1], minmax[5] - minmax[2]));
		if (!(sceneExtent > 0) || Float.isInfinite(sceneExtent)) {
			sceneExtent = 0;
		}
		NumberFormat format = NumberFormat.getInstance();
		format.setMaximumFractionDigits(3);
		format.setGroupingUsed(false);
		extentLabel.setText(format.format(sceneExtent));
		int unit = ((Integer) unitsCombo.getSelectedUserItem()).intValue();
		sizeField.setText(format.format(sceneExtent * master.getObjects().getMillimeter() / UNIT_MM[unit]));
		optionPane = KLwOptionPane.showOptionDialog(this, Translator.get(KLwObjectsView.class, "dimensionsTitle"), dimensionsPanel,
			KLwOptionPane.PLAIN_MESSAGE, null, KLwOptionPane.OK_CANCEL_OPTIONS, null, null, this, dimensionsPanel);
	}

	/** Sets the length of a scene unit from the real size of the scene's largest extent. */
	void setDimensions(float size, int unit) {
		if (!(size > 0) || sceneExtent <= 0) {
			return;
		}
		float millimeter = size * UNIT_MM[unit] / sceneExtent;
		context.saveState("editDimensions");
		master.getObjects().setMillimeter(millimeter);
		context.commitChange();
		dimensionListener.dimensionsChanged(millimeter, unit < 3);
	}

	//--------------------------------------------------------------------------
	// texture compression defaults

	public void editCompressionDefaults() {
		if (master == null) {
			return;
		}
		if (compressionPanel == null) {
			compressionPanel = new LwPanel();
			compressionPanel.setLwLayout(new GridLayout2(2));
			presetCombo = new UserItemCombo();
			presetCombo.add(Translator.get(KLwObjectsView.class, "presetCustom"), null);
			presetCombo.add(Translator.get(KLwObjectsView.class, "presetBest"), new KLwObjectsViewState(this, 95, true, 100, 100));
			presetCombo.add(Translator.get(KLwObjectsView.class, "presetStandard"), new KLwObjectsViewState(this, 90, true, 100, 100));
			presetCombo.add(Translator.get(KLwObjectsView.class, "presetSmall"), new KLwObjectsViewState(this, 75, true, 90, 85));
			presetCombo.add(Translator.get(KLwObjectsView.class, "presetSmallest"), new KLwObjectsViewState(this, 60, false, 80, 70));
			presetCombo.addLwSelectionListener(this);
			compressionPanel.add(new LwLabel(Translator.get(KLwObjectsView.class, "preset")));
			compressionPanel.add(presetCombo);
			waveletQualitySlider = addSlider("waveletQuality");
			compressionPanel.add(new LwLabel(""));
			compressionPanel.add(losslessCheckbox = new ActionCheckbox(Translator.get(KLwObjectsView.class, "useLossless")));
			losslessCheckbox.addActionListener(this);
			losslessQualitySlider = addSlider("losslessQuality");
			autoRescaleSlider = addSlider("autoRescaleQuality");
		}
		ImagesModel images = master.getImages();
		new KLwObjectsViewState(this, Math.round(images.getDefaultQualityWavelet()), images.getDefaultUseLossless(),
			Math.round(images.getDefaultQualityLossless()), Math.round(images.getDefaultQualityAutoRescale())).apply();
		updateLossless();
		optionPane = KLwOptionPane.showOptionDialog(this, Translator.get(KLwObjectsView.class, "compressionTitle"), compressionPanel,
			KLwOptionPane.PLAIN_MESSAGE, null, KLwOptionPane.OK_CANCEL_OPTIONS, null, null, this, compressionPanel);
	}

	private LwSlider addSlider(String key) {
		LwSlider slider = new LwSlider();
		slider.setValues(0, 100, new int[] { 0, 50, 100 }, 10, 1);
		slider.setScaleStep(10);
		slider.showTitle(true);
		slider.setPSSize(200, -1);
		slider.addActionListener(this);
		compressionPanel.add(new LwLabel(Translator.get(KLwObjectsView.class, key)));
		compressionPanel.add(slider);
		return slider;
	}

	private void updateLossless() {
		losslessQualitySlider.setEnabled(losslessCheckbox.getState());
	}

	/** The settings as the controls show them. */
	KLwObjectsViewState getCompressionState() {
		return new KLwObjectsViewState(this, waveletQualitySlider.getValue(), losslessCheckbox.getState(),
			losslessQualitySlider.getValue(), autoRescaleSlider.getValue());
	}

	/** Set while a preset sets the controls, so that their actions do not pick a preset again. */
	static void setApplyingPreset(KLwObjectsView view, boolean applying) {
		view.applyingPreset = applying;
	}

	//--------------------------------------------------------------------------

	public void actionPerformed(LwActionEvent e) {
		Object src = e.getSource();
		if (src == translationToggle || src == rotationToggle) {
			selectionChanged();
		}
		else if (!applyingPreset) {
			// A control of the compression defaults: the preset these settings match, if any.
			getCompressionState().apply();
			updateLossless();
		}
	}

	public void complete(Object dialog, Object option, Object value) {
		optionPane = null;
		if (option != KLwOptionPane.OK_OPTION && option != KLwOptionPane.YES_OPTION || master == null) {
			return;
		}
		if (dialog == RENAME) {
			ObjectModel obj = popupMenu.selectedObject;
			if (obj != null && value != null && !value.equals("")) {
				renameObject(obj, value.toString());
			}
		}
		else if (dialog == TRANSPARENCY) {
			context.saveState("fixTransparency");
			master.getSequences().validatePublicFades(true);
			context.commitChange();
		}
		else if (dialog == dimensionsPanel) {
			try {
				setDimensions(Float.parseFloat(sizeField.getText().trim()),
					((Integer) unitsCombo.getSelectedUserItem()).intValue());
			}
			catch (NumberFormatException e) {
				KLwOptionPane.showMessageDialog(this, Translator.get(KLwObjectsView.class, "dimensionsTitle"),
					String.valueOf(e.getMessage()), KLwOptionPane.WARNING_MESSAGE);
			}
		}
		else if (dialog == compressionPanel) {
			KLwObjectsViewState s = getCompressionState();
			context.saveState("editCompressionDefaults");
			ImagesModel images = master.getImages();
			images.setDefaultQualityWavelet(s.waveletQ);
			images.setDefaultUseLossless(s.useLossless);
			images.setDefaultQualityLossless(s.losslessQ);
			images.setDefaultQualityAutoRescale(s.autoRescaleQ);
			context.commitChange();
		}
		else if (dialog == lodPanel) {
			try {
				lodGenerator.generateLOD(Float.parseFloat(lodFactorField.getText().trim()), lodCylindersBox.getState(),
					Float.parseFloat(lodCreaseField.getText().trim()), lodObject == null ? null : lodObject.getID(),
					lodChildrenBox.getState());
			}
			catch (NumberFormatException e) {
				KLwOptionPane.showMessageDialog(this, Translator.get(KLwObjectsView.class, "generateLOD"),
					String.valueOf(e.getMessage()), KLwOptionPane.WARNING_MESSAGE);
			}
		}
	}
}
