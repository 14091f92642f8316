/*
 * Shows the materials of a MasterModel as a tree, with each material's alternates as its children,
 * and lets the user edit the selected one through a context popup and two modal option dialogs.
 * populate() rebuilds the tree and the ID-to-node table that select() uses. The inner popup keeps
 * a copy of the selected MaterialModel, and every editor handler reads that copy, not the tree.
 * Editor widgets write changes straight into the model and fire a runtime state change;
 * suppressEvents keeps them quiet while values are loaded. Undo states are saved before a dialog
 * opens and committed or undone in complete() when it closes.
 */
package com.brivorio.ui.lightweight;

import com.brivorio.i18n.Translator;
import com.brivorio.master.CompletionListener;
import com.brivorio.master.model.ImageModel;
import com.brivorio.master.model.MasterDataSource;
import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.MaterialModel;
import com.brivorio.master.model.WebModel;
import com.brivorio.master.runtime.MaterialRuntime;
import com.brivorio.master.runtime.ObjectRuntime;

import java.awt.Component;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.zaval.data.Item;
import org.zaval.data.Tree;
import org.zaval.lw.Drawable;
import org.zaval.lw.LwBorderLayout;
import org.zaval.lw.LwLabel;
import org.zaval.lw.LwPanel;
import org.zaval.lw.LwPopupManager;
import org.zaval.lw.LwScrollPan;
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

public class KLwMaterialsView extends LwPanel
                               implements LwViewProvider,
                                          LwSelectionListener,
                                          CompletionListener,
                                          LwActionListener
{
	/**
	 * The tree model currently shown; populate() replaces it each time it runs.
	 */
	private Tree tree;
	private Item rootItem;
	private LwTree treeView;
	/**
	 * May be null; every use in this class is guarded by a null check.
	 */
	private Undoable editHistory;
    private ImageFinder imageFinder;
    /**
     * The editor's library buttons check this for null; the popup's save command does not.
     */
    private LibraryStorable materialLibrary;
    private ContextPopupMenu popupMenu;

	private MasterModel master;
	/**
	 * The dialog open for editPanel or webPanel, or null; complete() clears it and populate()
	 * aborts it.
	 */
	private KLwOptionPane optionPane = null;
	/**
	 * Maps material ID to its tree Item for top-level and alternate materials alike; with
	 * duplicate IDs the later put wins.
	 */
	private Hashtable materialItems = new Hashtable();

	/**
	 * Built once by openMaterialEditor() and reused for every later edit.
	 */
	LwPanel editPanel;
	LwTextField descField;
	UserItemCombo colorChoice;
	UserItemCombo imageChoice;
	UserItemCombo lightChoice;
	DecimalSpin ambientSpinner;
	DecimalSpin diffuseSpinner;
	DecimalSpin specularSpinner;
	DecimalSpin glossinessSpinner;
	DecimalSpin chromeSpinner;
	DecimalSpin alphaSpinner;
	UserItemCombo backfaceChoice;
	UserItemCombo wrapChoice;
	UserItemCombo compositeChoice;
	KLwButton saveLibraryButton;
	KLwButton loadLibraryButton;
	/**
	 * True while loadEditorValues() or loadWebValues() set widget values, so selected() and
	 * actionPerformed() ignore the events those setters raise.
	 */
	boolean suppressEvents;
	KLwColorChooser colorChooser;
	/**
	 * Snapshot taken when the palette entry is picked, restored by complete() if the color chooser
	 * is cancelled.
	 */
	String savedImage;
	String savedColor;
	float savedAlpha;

	/**
	 * Built once by openWebEditor() and reused.
	 */
	LwPanel webPanel;
	DecimalSpin scaleSpinner;
	UserItemCombo depthChoice;
	UserItemCombo mipmapChoice;

    private static final int SPINNER_DIGITS = 3;
    /**
     * In fixed-point units, so one step of 10 moves the model value by 0.01.
     */
    private static final int SPINNER_STEP = 10;

    // fixed-point scale used by DecimalSpin *ONLY*
    private static final int FIXED_POINT_SCALE = 1000;

    /**
     * Rounds to the nearest thousandth; for example 0.3456f * 1000 = 345.6, which gives 346.
     */
    private static int toFixedPoint(float value) {
        return Math.round(value * FIXED_POINT_SCALE);
    }

    /**
     * Float division keeps the fraction, so 346 gives 0.346f; integer division would give 0.
     */
    private static float fromFixedPoint(int value) {
        return value / (float) FIXED_POINT_SCALE;
    }

    //
    // construct an empty materials view.  Populate the view with
    // a MasterModel by calling populate().
	//
	public KLwMaterialsView (Undoable uHistory, ImageFinder uFinder, LibraryStorable uLibrary) {
		editHistory = uHistory;
        imageFinder = uFinder;
        materialLibrary = uLibrary;

		setLwLayout(new LwBorderLayout());

		// A placeholder tree gives the view a model before populate() is called.
		treeView = new LwTree (new Tree (new Item()));
		// Node labels are produced by getView() on this instance.
		treeView.setViewProvider (this);
		treeView.setBackground(LwToolkit.BACK_COLOR);
		// Tree selection events also reach selected(), where they match no editor list and end at
		// its final return.
		treeView.addSelectionListener(this);
		LwScrollPan sp = new LwScrollPan(treeView);
		add(LwBorderLayout.CENTER, sp);

        // both the popup and the LwPopupManager have a reference to the
        // treeView.  We use this reference when determining what material
        // is currently selected.
        popupMenu = new ContextPopupMenu();
	}

    // The ContextPopupMenu controls what the user can do based on the current
    // selection.  It actually contains all of the actions used to edit the
    // materials list.  The OptionPanel editor mainly allows the user to change
    // settings on the selected material.
    class ContextPopupMenu extends PopupMenu implements ActionListener {
        /**
         * Items are found by these translated labels in setItemEnabled() and actionPerformed().
         * The first four keys are looked up on the inner class, the last on the outer class, which
         * gives it the same text as the editor's save button.
         */
        String menuEdit = Translator.get (getClass(), "editMaterial");
        String menuEditWeb = Translator.get (getClass(), "editWeb");
        String menuAddAlternate = Translator.get (getClass(), "addAlternate");
        String menuGenerateSwaps = Translator.get(getClass(), "generateSwapSequence");
        String menuSaveLibrary = Translator.get (KLwMaterialsView.class, "editMaterialLibrarySave");

        // we mirror the selected value so we don't need to reacquire it for every
        // edit dialog.
        MaterialModel selectedMaterial;

        /**
         * One listener, this menu, handles all five items.
         */
        ContextPopupMenu () {
            add (menuEdit);
            add (menuEditWeb);
            add (menuAddAlternate);
            add (menuGenerateSwaps);
            add (menuSaveLibrary);
            addActionListener (this);
        }
        void clearSelection() {
            selectedMaterial = null;
        }
        /**
         * Web settings apply only to a material without alternates, with an image set, whose image
         * is not part of a composite. An image name with no entry yet counts as editable, because
         * loadWebValues() creates the entry.
         */
        private boolean canEditWeb (MaterialModel m) {
            if (m.getAlternateMaterials().size() > 0)
                return false;
            if (m.getImage() == null)
                return false;
            ImageModel im = master.getImages().getImage(m.getImage());
            if (im == null)
                return true;
            if (im.isInComposite())
                return false;
            return true;
        }
        /**
         * Copies the tree selection into selectedMaterial and enables items to match it. Returns
         * false and leaves the earlier copy in place when nothing, or a non-material node, is
         * selected.
         */
        public boolean setupSelection () {
			Item item = treeView.getSelectedItem();
			if (item == null)
				return false;
			Object o = item.getValue();
			if (!(o instanceof MaterialModel)) {
				return false;
			}
			MaterialModel obj = (MaterialModel) o;
            selectedMaterial = obj;

            // set context menu items based on current selection
			setItemEnabled (menuEdit, 0 == obj.getAlternateMaterials().size());  // can only edit materials without alternates
			setItemEnabled (menuEditWeb, canEditWeb(obj));
			// An alternate cannot get alternates of its own.
			setItemEnabled (menuAddAlternate, !obj.isAlternate());
			setItemEnabled(menuGenerateSwaps, 0 != obj.getAlternateMaterials().size()); // only for materials with alternates
			setItemEnabled(menuSaveLibrary, 0 != obj.getAlternateMaterials().size());   // only for materials with alternates

            return true;
        }
        /**
         * The menu only appears over a material node.
         */
        public void show (Component c, int x, int y) {
            if (!setupSelection())
                return;
            super.show (c, x, y);
        }
        /**
         * Each model-changing command is wrapped in saveState/commitChange so it undoes as one
         * step; the library save records no undo state. The tree is relabelled after every
         * command, including the ones that only open a dialog.
         */
        public void actionPerformed (ActionEvent e) {
            if (selectedMaterial == null) {
                return;
            }

            String cmd = e.getActionCommand();
			if (menuEdit.equals(cmd)) {
				openMaterialEditor();
			} else if (menuEditWeb.equals(cmd)) {
				openWebEditor();
			} else if (menuAddAlternate.equals(cmd)) {
                if (editHistory!=null)
                    editHistory.saveState ("undoAddAlternateMaterial");
                master.generateAlternate (selectedMaterial);
                if (editHistory!=null)
                    editHistory.commitChange ();
			} else if (menuGenerateSwaps.equals(cmd)) {
                if (editHistory!=null)
                    editHistory.saveState("undoGenerateSwapSequence");
                master.generateSwaps(selectedMaterial);
                if (editHistory != null)
                    editHistory.commitChange();
			} else if (menuSaveLibrary.equals(cmd)) {
                materialLibrary.saveToLibrary(selectedMaterial);
			}
            refreshTree ();
        }
        /**
         * Linear search by label; only the first matching item is changed.
         */
        void setItemEnabled (String itemString, boolean enabled) {
            for (int i = 0; i < getItemCount(); i++) {
                MenuItem item = getItem(i);
                if (itemString.equals(item.getLabel())) {
                    item.setEnabled(enabled);
                    break;
                }
            }
        }
    }

    //
    // this allows a user of the MaterialsView class to populate it with a different
    // MasterModel
	//
	public void populate (MasterModel m) {
        // The popup is attached here, not in the constructor, so it appears only once a model has
        // been given.
        LwPopupManager.manager.setPopup (treeView, popupMenu);

		// An open editor dialog is aborted first, while master and the selection still refer to
		// the material it was editing.
		if (optionPane != null)
			optionPane.abort();

		master = m;
        // With the copy cleared, editor handlers ignore events until a new selection is set up.
        popupMenu.clearSelection ();
		materialItems.clear();

		if (m == null) {
			tree = new Tree(rootItem = new Item());
		} else {
			tree = new Tree(rootItem = new Item(Translator.get(getClass(), "root", m.getName())));

			// Only top-level materials are listed here; addMaterialItem() adds their alternates
			// recursively.
			Enumeration enumeration = m.getMaterials().getMaterial().elements();
			while (enumeration.hasMoreElements())
				addMaterialItem((MaterialModel)enumeration.nextElement(), rootItem);
		}

		treeView.setModel(tree);
		refreshTree();
	}

	/**
	 * Depth-first. For example, material A with alternates A1 and A2 gives root -> A -> {A1, A2}
	 * and three entries in materialItems.
	 */
	private void addMaterialItem(MaterialModel material, Item root) {
		Item item = new Item(material);
		tree.add(root, item);
		materialItems.put(material.getID(), item);

		Enumeration enumeration = material.getAlternateMaterials().elements();
        while (enumeration.hasMoreElements()) {
        	MaterialModel alternate = (MaterialModel)enumeration.nextElement();
			addMaterialItem(alternate, item);
		}
	}

    //
    // called for refreshing the material list
    //
    public void refreshTree() {
        // Recomputes labels through getView(); it does not rebuild the tree structure, which only
        // populate() does.
        treeView.labelsChanged();
        repaint();
    }

    //
    // the rendering view for the materials tree
    //
	public LwView getView(Drawable d, Object obj) {
		// Nodes with no value show "-". Material nodes get a material view. Any other value, such
		// as the root's translated label, is shown with toString().
		Object val = ((Item)obj).getValue();
		if (val == null) {
			return new LwTextRender("-");
		}
		if (val instanceof MaterialModel) {
			return getMaterialView (d, (MaterialModel) val);
        }
        return new LwTextRender (val.toString ());
	}

    //
    // gets a view to display the given material inside a tree node.
    // materials with only a color are shown as a color swatch.
    //
    public static LwView getMaterialView (Drawable d, MaterialModel mat) {
		// Cases are checked in order, so a material with alternates is shown as text even when it
		// has only a color. A color-only material returns a ColorSwatch directly. An image
		// material gets text.
		LwTextRender text = null;

		if (mat == null) {
			text = new LwTextRender ("-");
		} else	if (mat.getAlternateMaterials().size() > 0) {
			text = new LwTextRender (Translator.get (KLwMaterialsView.class, "materialWithAlternates", mat.getID(), mat.getDesc()));
		} else if (mat.getImage() == null)
			return new ColorSwatch (Translator.get (KLwMaterialsView.class, "materialWithColor", mat.getID(), mat.getDesc(), mat.getColor()), mat.getColor(), 1);
		else
			text = new LwTextRender (Translator.get (KLwMaterialsView.class, "materialWithImage", mat.getID(), mat.getDesc(), mat.getImage()));

        // sets the same font as the color swatch uses
		text.setFont(ColorSwatch.FONT);
		return text;
    }

	//
    // selects a particular material with 1 parameter.  Passing in false as the 2nd parameter
    // is the same as not opening the dialog associated with that material.  Passing true as
    // the 2nd parameter opens the dialog associated with the material
	//
	public void select(String materialID, boolean forceEditorOpen) {
		// True only when the open dialog is the material editor, not the web editor.
		boolean editing = optionPane != null && optionPane.getListenerContext() == editPanel;

		// A null ID clears the tree selection but leaves the popup's copy and any open dialog
		// alone.
		if (materialID == null)
			treeView.select(null);
		else {
			// An unknown ID leaves the tree selection as it was; the steps below still run on
			// whatever setupSelection() then finds selected.
			Item item = (Item)materialItems.get(materialID);
			if (item != null)
				treeView.select(item);
			if (editing) {
                popupMenu.setupSelection();
				// Reloads the description too, so text typed for the previous material is
				// replaced.
				loadEditorValues(true);
    	    } else if (forceEditorOpen) {
                popupMenu.setupSelection();
                openMaterialEditor();
            }
        }
    }

	public void select(String materialID) {
		// Selects without opening the editor.
		select(materialID, false);
	}

    //
    // called when the user selects a particular color, image, light, backface,
    // wrap or composite mode
	//
	public void selected(LwSelectionEvent e) {
		if (suppressEvents)
			return;

        // if no material is selected, return
		MaterialModel m = popupMenu.selectedMaterial;
		if (m == null)
			return;

		Object src = e.getSource();

		// The compared lists exist only after openMaterialEditor() has built them.
		if (editPanel == null)
			return;

		// Set when the material switches between an image and a color; this adds a second state
		// change with an empty runtime array at the end.
		boolean regenGeom = false;

		if (src == colorChoice.getList()) {
			String color = (String)colorChoice.getSelectedUserItem();
			// The palette entry is the last one added by loadEditorValues(), matched here by
			// reference.
			if (color == "") {						// if "choose from palette ..."
				savedImage = m.getImage();			// save image so it can be restored on cancel
				savedColor = m.getColor();			// save color
				savedAlpha = m.getAlphaValue();		// save alpha
				// The material's own 32-bit color is re-applied only for image materials, and the
				// geometry is marked for regeneration; on cancel, complete() restores savedImage.
				if (savedImage != null) {
					m.setColor32(m.getColor32());
					regenGeom = true;
				}
				// The chooser is created once and reused. Its live color changes reach
				// actionPerformed(), and its closing reaches complete() with colorChooser as
				// context.
				if (colorChooser == null) {
					colorChooser = new KLwColorChooser (Translator.get (getClass(), "colorChooserTitle"), KLwOptionPane.OK_CANCEL_OPTIONS, 0, true);
					colorChooser.setAllowAlpha(true);
					colorChooser.setProtectAlpha(true);
					colorChooser.addLwActionListener(this);
				}
				colorChooser.setColor(m.getColor32());
				colorChooser.startDialog(this, this, colorChooser);
			} else {
                // The image is read before setColor() so that leaving an image material triggers
                // regeneration.
                String previousImage = m.getImage();
				m.setColor(color);
                if (previousImage != null)
                    regenGeom = true;
                // Passing false keeps the description the user has typed.
                loadEditorValues(false);
			}
		} else if (src == imageChoice.getList()) {
			MasterDataSource.Filename image = (MasterDataSource.Filename)imageChoice.getSelectedUserItem();
			String imagePath = null;
			// The import entry was made from an empty filename in loadEditorValues(); choosing it
			// asks imageFinder for a path, and a null result leaves the image unchanged.
			if (image.upCase =="") {
                imagePath = imageFinder.findImage();
			} else {
				imagePath = image.toString();
            }
			if (imagePath != null) {
				m.setImage(imagePath);
				regenGeom = true;
			}
			// Reloading either way puts the combo back on the model's image when nothing was
			// chosen.
			loadEditorValues(false);
        } else if (src == lightChoice.getList()) {
			m.setLight((String)lightChoice.getSelectedUserItem());
			// Switching the light model enables or disables the five lighting spinners.
			updateLightControls();
        } else if (src == backfaceChoice.getList()) {
			// Reference comparison against Boolean.TRUE, the same constant added to the combo.
			m.setBackface(backfaceChoice.getSelectedUserItem() == Boolean.TRUE);
        } else if (src == wrapChoice.getList()) {
        	Object item = wrapChoice.getSelectedUserItem();
			// For example "U" gives wrapU true and wrapV false, and "" gives both false.
			m.setWrapU(item == "UV" || item == "U");
			m.setWrapV(item == "UV" || item == "V");
        } else if (src == compositeChoice.getList()) {
			m.setComposite((String)compositeChoice.getSelectedUserItem());
        } else {
			return;
        }

		// Every handled change fires the material's runtime; regenGeom adds a second fire with an
		// empty runtime array.
		master.fireCurrentStateChanged(m.getRuntime());
		if (regenGeom)
			master.fireCurrentStateChanged(new ObjectRuntime[0]);
    }

	public void deselected(LwSelectionEvent e) {
    }

    //
    // the material editor is written on an LwPanel, which is then
    // given to the OK Dialog, which is then displayed as a modal dialog
    //
	private void openMaterialEditor() {
		// GridLayout2(2) puts each label beside its control. Spinner bounds are fixed-point:
		// -9999..9999 is -9.999..9.999, glossiness 0..999 with step 1 is 0..0.999 in steps of
		// 0.001, and alpha 0..1000 is 0..1.0.
		if (editPanel == null) {
			LwPanel panel = editPanel = new LwPanel();
			panel.setLwLayout(new GridLayout2(2));

			panel.add(new LwLabel(Translator.get(getClass(), "editMaterialDesc")));
			descField = new LwTextField("", 100);
			descField.setPSSize(150, -1);
			panel.add(descField);

			panel.add(new LwLabel(Translator.get(getClass(), "editMaterialColor")));
			colorChoice = new UserItemCombo();
			colorChoice.getList().addSelectionListener(this);
			panel.add(colorChoice);

			panel.add(new LwLabel(Translator.get(getClass(), "editMaterialImage")));
			imageChoice = new UserItemCombo();
			imageChoice.getList().addSelectionListener(this);
			panel.add(imageChoice);

			panel.add(new LwLabel(Translator.get(getClass(), "editMaterialLight")));
			lightChoice = new UserItemCombo();
			lightChoice.add(Translator.get(getClass(), "editMaterialLightNone"), MaterialModel.LIGHT_NONE);
			lightChoice.add(Translator.get(getClass(), "editMaterialLightPhong"), MaterialModel.LIGHT_PHONG);
			lightChoice.getList().addSelectionListener(this);
			panel.add(lightChoice);

			panel.add(new LwLabel(Translator.get(getClass(), "editMaterialAmbient")));
			panel.add(ambientSpinner = new DecimalSpin(SPINNER_DIGITS));
			ambientSpinner.setBound(-9999, 9999);
			ambientSpinner.setStep(SPINNER_STEP);
			ambientSpinner.addActionListener(this);

			panel.add(new LwLabel(Translator.get(getClass(), "editMaterialDiffuse")));
			panel.add(diffuseSpinner = new DecimalSpin(SPINNER_DIGITS));
			diffuseSpinner.setBound(-9999, 9999);
			diffuseSpinner.setStep(SPINNER_STEP);
			diffuseSpinner.addActionListener(this);

			panel.add(new LwLabel(Translator.get(getClass(), "editMaterialSpecular")));
			panel.add(specularSpinner = new DecimalSpin(SPINNER_DIGITS));
			specularSpinner.setBound(-9999, 9999);
			specularSpinner.setStep(SPINNER_STEP);
			specularSpinner.addActionListener(this);

			panel.add(new LwLabel(Translator.get(getClass(), "editMaterialChrome")));
			panel.add(chromeSpinner = new DecimalSpin(SPINNER_DIGITS));
			chromeSpinner.setBound(-9999, 9999);
			chromeSpinner.setStep(SPINNER_STEP);
			chromeSpinner.addActionListener(this);

			panel.add(new LwLabel(Translator.get(getClass(), "editMaterialGlossiness")));
			panel.add(glossinessSpinner = new DecimalSpin(SPINNER_DIGITS));
			glossinessSpinner.setBound(0, 999);
			glossinessSpinner.setStep(1);
			glossinessSpinner.addActionListener(this);

			panel.add(new LwLabel(Translator.get(getClass(), "editMaterialAlpha")));
			panel.add(alphaSpinner = new DecimalSpin(SPINNER_DIGITS));
			alphaSpinner.setBound(0, FIXED_POINT_SCALE);
			alphaSpinner.setStep(SPINNER_STEP);
			alphaSpinner.addActionListener(this);

			panel.add(new LwLabel(Translator.get(getClass(), "editMaterialBackface")));
			backfaceChoice = new UserItemCombo();
			backfaceChoice.add(Translator.get(getClass(), "editMaterialBackfaceHide"), Boolean.FALSE);
			backfaceChoice.add(Translator.get(getClass(), "editMaterialBackfaceShow"), Boolean.TRUE);
			backfaceChoice.getList().addSelectionListener(this);
			panel.add(backfaceChoice);

			panel.add(new LwLabel(Translator.get(getClass(), "editMaterialWrap")));
			wrapChoice = new UserItemCombo();
			wrapChoice.add(Translator.get(getClass(), "editMaterialWrapUV"), "UV");
			wrapChoice.add(Translator.get(getClass(), "editMaterialWrapU"), "U");
			wrapChoice.add(Translator.get(getClass(), "editMaterialWrapV"), "V");
			wrapChoice.add(Translator.get(getClass(), "editMaterialWrapNone"), "");
			wrapChoice.getList().addSelectionListener(this);
			panel.add(wrapChoice);

			panel.add(new LwLabel(Translator.get(getClass(), "editMaterialComposite")));
			compositeChoice = new UserItemCombo();
			compositeChoice.add(Translator.get(getClass(), "editMaterialComposite="), "=");
			compositeChoice.add(Translator.get(getClass(), "editMaterialComposite+"), "+");
			compositeChoice.add(Translator.get(getClass(), "editMaterialComposite*"), "*");
			compositeChoice.getList().addSelectionListener(this);
			panel.add(compositeChoice);

			panel.add(new LwLabel(Translator.get (getClass(), "editMaterialLibrary")));
			LwPanel subpanel = new LwPanel();
			subpanel.setLwLayout(new StackLayout(1));
			saveLibraryButton = new KLwButton(Translator.get(getClass(), "editMaterialLibrarySave"));
			saveLibraryButton.addActionListener(this);
			subpanel.add(saveLibraryButton);
			loadLibraryButton = new KLwButton(Translator.get(getClass(), "editMaterialLibraryLoad"));
			loadLibraryButton.addActionListener(this);
			subpanel.add(loadLibraryButton);
			panel.add(subpanel);
		}

		// Undo state is saved after the widgets are loaded and before the dialog opens. complete()
		// commits it on OK or undoes it otherwise, so the live widget edits roll back on cancel.
		loadEditorValues(true);
		if (editHistory!=null)
			editHistory.saveState("undoEditMaterial");

		// This instance is the completion listener and editPanel is the context that complete()
		// checks.
		optionPane = KLwOptionPane.showOptionDialog(this, Translator.get(getClass(), "editMaterialTitle"), editPanel, KLwOptionPane.PLAIN_MESSAGE, null, KLwOptionPane.OK_CANCEL_OPTIONS, null, null, this, editPanel);
	}

    private void loadEditorValues (boolean reloadDesc) {

		// Set before the try and cleared in finally, so the early return for no selection also
		// resets it.
		suppressEvents = true;

		try {
			MaterialModel m = popupMenu.selectedMaterial;
			if (m == null)
				return;

            // Selecting an alternate sets it as the swap material on its parent's runtime and
            // fires that runtime.
            if (m.isAlternate()) {
                MaterialModel parent = m.getParentMaterial();
                if (parent != null) {
                    MaterialRuntime rt = parent.getRuntime();
                    rt.setSwapMaterialID(m.getID());
                    master.fireCurrentStateChanged(rt);
                }
            }

			if (reloadDesc)
				descField.setText(m.getDesc() == null ? "" : m.getDesc());

			// The color list is rebuilt each time from the model's unique colors, with the palette
			// entry last.
			colorChoice.clear();
			Enumeration colors = master.getMaterials().getUniqueColors();
			while (colors.hasMoreElements()) {
				String color = (String)colors.nextElement();
				colorChoice.add(ColorSwatch.makeCanvas(color), color);
			}
			colorChoice.add(Translator.get(getClass(), "editMaterialColorChoose"), "");
			// The lookup uses the upper-cased color; a null color is looked up as null.
			colorChoice.selectByUserItem(m.getColor() == null ? null : m.getColor().toUpperCase());

			MasterDataSource mds = master.getDataSource();

			imageChoice.clear();
			Vector files = new Vector();

			Enumeration fileEnum = mds.listFiles();
			while (fileEnum.hasMoreElements()) {
				MasterDataSource.Filename file = (MasterDataSource.Filename)fileEnum.nextElement();
				// Only .PNG, .JPG and .GIF files are offered, checked with testExt().
				if (file.testExt(".PNG") ||
					file.testExt(".JPG") ||
					file.testExt(".GIF"))
					files.add(file);
			}

            Object filenames[] = files.toArray();
            // Sorted case-insensitively by file name.
            filenames = sortByFileName (filenames);
			for (int index = 0; index < filenames.length; index++) {
				imageChoice.add(filenames[index].toString(), filenames[index]);
			}
			imageChoice.add(Translator.get(getClass(), "editMaterialImageImport"), mds.makeFilename(""));
			// The model's image is wrapped as a Filename so it can be matched against the combo's
			// user items.
			imageChoice.selectByUserItem(mds.makeFilename(m.getImage()));


			// Wrap flags are mapped back to the same strings that wrapChoice holds.
			String uvString;
			if (m.getWrapU() && m.getWrapV())
				uvString = "UV";
			else if (m.getWrapU())
				uvString = "U";
			else if (m.getWrapV())
				uvString = "V";
			else
				uvString = "";

			lightChoice.selectByUserItem(m.getLight());
			// For example, an ambient value of 0.5 is shown as 500.
			ambientSpinner.setValue(toFixedPoint(m.getAmbient()));
			diffuseSpinner.setValue(toFixedPoint(m.getDiffuse()));
			specularSpinner.setValue(toFixedPoint(m.getSpecular()));
			glossinessSpinner.setValue(toFixedPoint(m.getGlossiness()));
			chromeSpinner.setValue(toFixedPoint(m.getChrome()));
			alphaSpinner.setValue(toFixedPoint(m.getAlphaValue()));
			backfaceChoice.selectByUserItem(new Boolean(m.getBackface()));
			wrapChoice.selectByUserItem(uvString);
			compositeChoice.selectByUserItem(m.getComposite());

			// Enable state follows the light model just selected.
			updateLightControls();
		} finally {
			suppressEvents = false;
		}
	}

    /**
     * Insertion sort: each item goes before the first element with a greater key, so items with
     * equal keys keep their input order. Returns a new array of the same length.
     */
    private Object[] sortByFileName (Object items[]) {
        Vector sortedVec = new Vector ();
        for (int i = 0; i < items.length; i++) {
            String sortKey = fileSortKey (items[i]);
            boolean inserted = false;
            // sort the list by brute force.
            for (int j = 0; j < sortedVec.size(); j++) {
                if (sortKey.compareTo (fileSortKey(sortedVec.elementAt(j))) < 0) {
                    sortedVec.insertElementAt (items[i], j);
                    inserted = true;
                    break;
                }
            }
            if (!inserted)
                sortedVec.addElement(items[i]);
        }
        Object[] sorted = new Object[items.length];
        sortedVec.copyInto (sorted);
        return sorted;
    }

    /**
     * The key is the lower-cased name, so "B.png" sorts before "c.gif".
     */
    private String fileSortKey (Object obj) {
        MasterDataSource.Filename file = (MasterDataSource.Filename)obj;
        return file.toString().toLowerCase();
    }

	/**
	 * Alpha is not tied to lighting and stays enabled.
	 */
	private void updateLightControls() {
		boolean lit = MaterialModel.LIGHT_PHONG.equals(lightChoice.getSelectedUserItem());

		ambientSpinner.setEnabled(lit);
		diffuseSpinner.setEnabled(lit);
		specularSpinner.setEnabled(lit);
		glossinessSpinner.setEnabled(lit);
		chromeSpinner.setEnabled(lit);
	}

	private void openWebEditor() {
		// Scale is bounded to 1..1000, which is 0.001..1.0. The depth entries 32, 24, 16 and -16
		// use a negative value for 16-bit without dithering.
		if (webPanel == null) {
			LwPanel panel = webPanel = new LwPanel();
			panel.setLwLayout(new GridLayout2(2));

			panel.add(new LwLabel(Translator.get(getClass(), "editWebScale")));
			scaleSpinner = new DecimalSpin(SPINNER_DIGITS);
			scaleSpinner.setBound(1, FIXED_POINT_SCALE);
			scaleSpinner.setStep(SPINNER_STEP);
			scaleSpinner.addActionListener(this);
			panel.add(scaleSpinner);

			panel.add(new LwLabel(Translator.get(getClass(), "editWebDepth")));
			depthChoice = new UserItemCombo();
			depthChoice.add(Translator.get(getClass(), "editWebDepth32"), new Integer(32));
			depthChoice.add(Translator.get(getClass(), "editWebDepth24"), new Integer(24));
			depthChoice.add(Translator.get(getClass(), "editWebDepth16dither"), new Integer(16));
			depthChoice.add(Translator.get(getClass(), "editWebDepth16noDither"), new Integer(-16));
			depthChoice.getList().addSelectionListener(this);
			panel.add(depthChoice);

			panel.add(new LwLabel(Translator.get(getClass(), "editWebMipmap")));
			mipmapChoice = new UserItemCombo();
			mipmapChoice.add(Translator.get(getClass(), "editWebMipmapOff"), "off");
			mipmapChoice.add(Translator.get(getClass(), "editWebMipmapOn"), "on");
			mipmapChoice.add(Translator.get(getClass(), "editWebMipmapBlur"), "blur");
			mipmapChoice.getList().addSelectionListener(this);
			panel.add(mipmapChoice);
		}

		loadWebValues();
		if (editHistory!=null)
			editHistory.saveState("undoEditMaterial");

        // Unlike the material editor, these widgets write nothing until complete() receives OK.
        optionPane = KLwOptionPane.showOptionDialog(this, Translator.get(getClass(), "editWebTitle"), webPanel, KLwOptionPane.PLAIN_MESSAGE, null, KLwOptionPane.OK_CANCEL_OPTIONS, null, null, this, webPanel);
	}

	private void loadWebValues() {
		suppressEvents = true;

		try {
            MaterialModel m = popupMenu.selectedMaterial;
			if (m == null)
				return;

			// getOrCreateImage() makes sure an image entry exists to hold the web settings.
			WebModel webModel = master.getImages().getOrCreateImage(m.getImage()).getWebModel();

			scaleSpinner.setValue(toFixedPoint(webModel.getScale()));
			// useAlpha gives 32; otherwise a 16-bit depth gives 16 with dither or -16 without; any
			// other depth gives 24.
			depthChoice.selectByUserItem(new Integer(webModel.getUseAlpha() ? 32 : webModel.getBitDepth() == 16 ? webModel.getDither() ? 16 : -16 : 24));
			// Mipmap off gives "off"; on with blur gives "blur", and on without blur gives "on".
			mipmapChoice.selectByUserItem(webModel.getMipmap() ? webModel.getBlur() ? "blur" : "on" : "off");
		} finally {
			suppressEvents = false;
		}
	}

	private void saveDeleteState() {
        MaterialModel m = popupMenu.selectedMaterial;
		if (m == null)
			return;

		if (editHistory!=null)
			editHistory.saveState("undoDeleteMaterial");

		if (editHistory!=null)
			editHistory.commitChange();
	}

	/**
	 * Color chooser completions are handled first and return early, leaving optionPane, which
	 * belongs to the editor underneath, unchanged.
	 */
	public void complete(Object context, Object option, Object value) {
		if (context == colorChooser) {
            MaterialModel m = popupMenu.selectedMaterial;
			if (m == null)
				return;
			// Cancel restores the palette snapshot and fires twice only if the material had an
			// image. Both paths reload the editor without the description.
			if (option == KLwOptionPane.CANCEL_OPTION) {
				m.setImage(savedImage);
				m.setColor(savedColor);
				m.setAlphaValue(savedAlpha);
				if (savedImage != null) {
					master.fireCurrentStateChanged(m.getRuntime());
					master.fireCurrentStateChanged(new ObjectRuntime[0]);
				}
			}
			loadEditorValues(false);
			return;
		}

		// Any other completion means the tracked dialog has closed.
		optionPane = null;

		// Other widgets already wrote to the model live; only the description is copied, and only
		// on OK.
		if (context == editPanel) {
			if (option == KLwOptionPane.OK_OPTION) {
                MaterialModel m = popupMenu.selectedMaterial;
				if (m != null)
					m.setDesc(descField.getText());
				if (editHistory!=null)
					editHistory.commitChange();
			} else {
				if (editHistory!=null)
					editHistory.undo();
			}
		} else if (context == webPanel) {
			// Web settings are written only on OK; cancel leaves the WebModel unchanged.
			if (option == KLwOptionPane.OK_OPTION) {
                MaterialModel m = popupMenu.selectedMaterial;
				if (m == null)
					return;

				WebModel webModel = master.getImages().getImage(m.getImage()).getWebModel();

				webModel.setScale(fromFixedPoint(scaleSpinner.getValue()));
				int depth = ((Integer)depthChoice.getSelectedUserItem()).intValue();
				// 32 gives bitDepth 32 with alpha and dither; 24 gives 32 with dither and no
				// alpha; 16 gives 16 with dither; -16 gives 16 without dither. loadWebValues()
				// maps these back to the same entries.
				webModel.setBitDepth(depth < 24 ? 16 : 32);
				webModel.setUseAlpha(depth == 32);
				webModel.setDither(depth > 0);
				Object mipmap = mipmapChoice.getSelectedUserItem();
				// Reference comparison against the literal strings added to mipmapChoice.
				webModel.setMipmap(mipmap != "off");
				webModel.setBlur(mipmap == "blur");

				if (editHistory!=null)
					editHistory.commitChange();
			}
		}

		refreshTree();
	}

	public void actionPerformed(LwActionEvent e) {
		if (suppressEvents)
			return;

        MaterialModel m = popupMenu.selectedMaterial;
		if (m == null)
			return;

		Object src = e.getSource();

		if (src == colorChooser) {
			// Live color updates from the palette chooser while its dialog is open.
			m.setColor32(colorChooser.getColor());
		} else if (src == ambientSpinner) {
			m.setAmbient(fromFixedPoint(ambientSpinner.getValue()));
		} else if (src == diffuseSpinner) {
			m.setDiffuse(fromFixedPoint(diffuseSpinner.getValue()));
		} else if (src == specularSpinner) {
			m.setSpecular(fromFixedPoint(specularSpinner.getValue()));
		} else if (src == glossinessSpinner) {
			m.setGlossiness(fromFixedPoint(glossinessSpinner.getValue()));
		} else if (src == chromeSpinner) {
			float lastChrome = m.getChrome();
			m.setChrome(fromFixedPoint(chromeSpinner.getValue()));
			// Changing chrome moves the specular spinner by the same amount; for example, specular
			// 0.2 with chrome going from 0.1 to 0.3 sets the spinner to 400, which is 0.4.
			specularSpinner.setValue(toFixedPoint(m.getSpecular() + m.getChrome() - lastChrome));
		} else if (src == alphaSpinner) {
			m.setAlphaValue(fromFixedPoint(alphaSpinner.getValue()));
        } else if (src == saveLibraryButton) {
            if (materialLibrary != null) {
                // The typed description is stored on the material before it is saved to the
                // library.
                m.setDesc (descField.getText());
                materialLibrary.saveToLibrary(m);
            }
		} else if (src == loadLibraryButton) {
            boolean isLoadDone = false;
            if (materialLibrary != null) {
                // After a successful load, the open dialog is closed through its OK path and the
                // whole tree is rebuilt by populate(). The return then skips the final fire. A
                // failed load only reloads the editor.
                if (materialLibrary.loadFromLibrary(m)) {
                    isLoadDone = true;

                    if (optionPane != null)
                        optionPane.ok();
                    populate(master);
                }
                else
                    loadEditorValues(true);
            }
            if (isLoadDone)
                return;
        }

		// Every other handled source, including the library save, ends by firing the material's
		// runtime.
		master.fireCurrentStateChanged(m.getRuntime());
	}

}
